package com.ixtazo.mn.yhp.service.actself.syqhdmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Syqhdmj_PdkService extends B_PdkJdService {
    boolean cardFound;
    private LegacyOcrThread captureWorker;
    private OutRegionReader tapWorker;
    private PdkRecognizer scanWorker;
    private Service hostService;
    private volatile boolean running;
    private Thread captureLoopThread;
    private Thread scanThread;
    private Thread captureThread;

    public Child_Syqhdmj_PdkService() {
        this.running = false;
        this.cardFound = false;
    }

    class ScreenCaptureLoop implements Runnable {
        @Override
        public void run() {
            while (Child_Syqhdmj_PdkService.this.running) {
                try {
                    Thread.sleep(50L);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap captureFrame = captureFrame(720);
                    if (captureFrame != null) {
                        // Layout not measured yet: derive it from this frame and hand it to the workers
                        if (Child_Syqhdmj_PdkService.this.widthScale == 0.0 || Child_Syqhdmj_PdkService.this.pivotX == 0.0f) {
                            ServiceLayoutHelper2.applyServiceLayout(captureFrame, "Child_Syqhdmj_PdkService", "jj", "jj", Child_Syqhdmj_PdkService.this.hostService);
                            if (Child_Syqhdmj_PdkService.this.sourceKey.contains("十五张") || Child_Syqhdmj_PdkService.this.sourceKey.contains("15张")) {
                                Child_Syqhdmj_PdkService.this.columnCount = 920;
                            }
                            Log.e("跑得快", "TOP=" + Child_Syqhdmj_PdkService.this.pivotX + ",H=" + Child_Syqhdmj_PdkService.this.rowCount + "," + Child_Syqhdmj_PdkService.this.columnCount);
                            Child_Syqhdmj_PdkService.this.scanWorker.configure(Child_Syqhdmj_PdkService.this.widthScale, Child_Syqhdmj_PdkService.this.heightScale, Child_Syqhdmj_PdkService.this.columnCount, Child_Syqhdmj_PdkService.this.rowCount, Child_Syqhdmj_PdkService.this.floatArrayData, 30, 1, 1);
                            Child_Syqhdmj_PdkService.this.tapWorker.configure(Child_Syqhdmj_PdkService.this.widthScale, Child_Syqhdmj_PdkService.this.heightScale, Child_Syqhdmj_PdkService.this.regionRight, Child_Syqhdmj_PdkService.this.regionBottom, Child_Syqhdmj_PdkService.this.offsetX, Child_Syqhdmj_PdkService.this.offsetZ, Child_Syqhdmj_PdkService.this.offsetY, Child_Syqhdmj_PdkService.this.sizeWidth, Child_Syqhdmj_PdkService.this.sizeHeight, Child_Syqhdmj_PdkService.this.sizeDepth, Child_Syqhdmj_PdkService.this.intArrayData,
                                    28, 60, 75, 115,1
                            );
                            Logger.writeLog("Imgw=" + captureFrame.getWidth() + ",ImgH= " + captureFrame.getHeight());
                        } else if (!Child_Syqhdmj_PdkService.this.active) {
                            if (Child_Syqhdmj_PdkService.this.cardFound) {
                                Child_Syqhdmj_PdkService.this.tapWorker.setLandscape(false);
                                Child_Syqhdmj_PdkService.this.cardFound = false;
                            }
                            if (Child_Syqhdmj_PdkService.this.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = Child_Syqhdmj_PdkService.this.ocrRecognizer.cropByRatio(captureFrame, Child_Syqhdmj_PdkService.this.pivotY, Child_Syqhdmj_PdkService.this.pivotX, Child_Syqhdmj_PdkService.this.regionTop, Child_Syqhdmj_PdkService.this.regionLeft);
                                Child_Syqhdmj_PdkService.this.bitmapQueueC.offer(cropped);
                                synchronized (Child_Syqhdmj_PdkService.this.bitmapQueueC) {
                                    Child_Syqhdmj_PdkService.this.bitmapQueueC.notify();
                                }
                            }
                        } else if (!Child_Syqhdmj_PdkService.this.ready && Child_Syqhdmj_PdkService.this.active) {
                            Child_Syqhdmj_PdkService.this.clearQueues();
                            Child_Syqhdmj_PdkService.this.ready = true;
                            Log.e("", "找底牌");
                        } else if (Child_Syqhdmj_PdkService.this.ready && Child_Syqhdmj_PdkService.this.active) {
                            if (Child_Syqhdmj_PdkService.this.bitmapQueueG.size() > 0) {
                                Child_Syqhdmj_PdkService.this.bitmapQueueG.clear();
                            }
                            if (!Child_Syqhdmj_PdkService.this.cardFound) {
                                Child_Syqhdmj_PdkService.this.tapWorker.setLandscape(true);
                                new Thread(Child_Syqhdmj_PdkService.this.tapWorker).start();
                                Child_Syqhdmj_PdkService.this.cardFound = true;
                            }
                            if (Child_Syqhdmj_PdkService.this.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Child_Syqhdmj_PdkService.this.bitmapQueueJ.offer(Child_Syqhdmj_PdkService.this.ocrRecognizer.cropByRatio(captureFrame, Child_Syqhdmj_PdkService.this.pivotY, Child_Syqhdmj_PdkService.this.pivotX, Child_Syqhdmj_PdkService.this.regionTop, Child_Syqhdmj_PdkService.this.regionLeft));
                            }
                            if (Child_Syqhdmj_PdkService.this.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Child_Syqhdmj_PdkService.this.bitmapQueueH.offer(captureFrame);
                            }
                            Child_Syqhdmj_PdkService.this.checkGameOver();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", Thread.currentThread().getName() + "截屏线程 stop");
        }
    }

    public void setCapturing(boolean running) {
        if (running) {
            this.captureLoopThread = WorkerThreads.startUnlessAlive(this.captureLoopThread, new ScreenCaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        this.scanWorker.setLandscape(running);
        this.tapWorker.setLandscape(false);
        this.captureWorker.setLandscape(running);
        if (running) {
            this.scanThread = WorkerThreads.startUnlessAlive(this.scanThread, this.scanWorker);
            this.captureThread = WorkerThreads.startUnlessAlive(this.captureThread, this.captureWorker);
        }
        this.bitmapQueueC.clear();
        this.bitmapQueueH.clear();
        this.bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            debugMessage = "aaa";
        } else {
            this.running = false;
            debugMessage = "bbbbb";
        }
        Log.e("aaa", debugMessage);
        setCapturing(this.running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        this.hostService = this;
        this.captureWorker = new LegacyOcrThread(this, this);
        this.scanWorker = new PdkRecognizer(this, this);
        this.tapWorker = new OutRegionReader(this, this);
        System.out.println("availableProcessors max==" + Runtime.getRuntime().availableProcessors());
    }

    @Override
    public void onDestroy() {
        if (this.running) {
            this.running = false;
            this.setCapturing(false);
        }
        super.onDestroy();
    }
}
