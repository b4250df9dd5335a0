package com.ixtazo.mn.yhp.service.actself.tcy;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_TcyDdzService extends BaseDdzService {
    boolean cardFound;
    private OcrThread captureWorker;
    private CardRegionThread tapWorker;
    private CardReader scanWorker;
    private Service hostService;
    private volatile boolean running;
    private Thread captureLoopThread;
    private Thread scanThread;
    private Thread captureWorkerThread;

    public Child_TcyDdzService() {
        this.running = false;
        this.cardFound = false;
    }

    class ScreenCaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (Child_TcyDdzService.this.running) {
                try {
                    Thread.sleep(30L);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap captureScreen = Child_TcyDdzService.this.captureScreen(0);
                    if (captureScreen != null) {
                        // Layout not measured yet: derive it from this frame and hand it to the workers
                        if (Child_TcyDdzService.this.ratioX == 0.0 || Child_TcyDdzService.this.offsetX == 0.0f) {
                            ServiceLayoutAdjuster.adjustLayout(captureScreen, "Child_TcyDdzService", "jj", "jj", Child_TcyDdzService.this.hostService);
                            Child_TcyDdzService.this.scanWorker.configure(Child_TcyDdzService.this.ratioX, Child_TcyDdzService.this.ratioY, Child_TcyDdzService.this.offsetX,
                                    Child_TcyDdzService.this.offsetY, Child_TcyDdzService.this.regionWidth, Child_TcyDdzService.this.regionHeight, Child_TcyDdzService.this.paddingX,
                                    Child_TcyDdzService.this.sampleOffsetA, Child_TcyDdzService.this.sampleOffsetB, Child_TcyDdzService.this.sampleOffsetE,
                                    Child_TcyDdzService.this.sampleOffsetF, Child_TcyDdzService.this.sampleOffsetC, Child_TcyDdzService.this.sampleOffsetD,
                                    Child_TcyDdzService.this.sampleOffsetG, Child_TcyDdzService.this.sampleStartX, Child_TcyDdzService.this.sampleStartY,
                                    Child_TcyDdzService.this.floatParams);

                            Child_TcyDdzService.this.tapWorker.setDetectParams(Child_TcyDdzService.this.ratioX, Child_TcyDdzService.this.ratioY, Child_TcyDdzService.this.offsetX,
                                    Child_TcyDdzService.this.offsetY, Child_TcyDdzService.this.regionWidth, Child_TcyDdzService.this.regionHeight, Child_TcyDdzService.this.paddingX,
                                    Child_TcyDdzService.this.sampleOffsetA, Child_TcyDdzService.this.sampleOffsetB, Child_TcyDdzService.this.sampleOffsetE,
                                    Child_TcyDdzService.this.sampleOffsetF, Child_TcyDdzService.this.sampleOffsetC, Child_TcyDdzService.this.sampleOffsetD,
                                    Child_TcyDdzService.this.sampleOffsetG, Child_TcyDdzService.this.intParams);
                        } else {
                            int height = captureScreen.getHeight();
                            if (!Child_TcyDdzService.this.handActive) {
                                if (Child_TcyDdzService.this.cardFound) {
                                    Child_TcyDdzService.this.tapWorker.setLandscape(false);
                                    Child_TcyDdzService.this.cardFound = false;
                                }
                                if (Child_TcyDdzService.frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Child_TcyDdzService.frameQueue1.offer(captureScreen);
                                    synchronized (Child_TcyDdzService.frameQueue1) {
                                        Child_TcyDdzService.frameQueue1.notify();
                                    }
                                }
                            } else if (!Child_TcyDdzService.this.bottomCardsReady && Child_TcyDdzService.this.handActive) {
                                Child_TcyDdzService.this.clearQueuesPartial();
                                if (Child_TcyDdzService.frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Child_TcyDdzService.frameQueue5.offer(captureScreen);
                                    synchronized (Child_TcyDdzService.frameQueue5) {
                                        Child_TcyDdzService.frameQueue5.notify();
                                    }
                                }
                            } else if (Child_TcyDdzService.this.bottomCardsReady && Child_TcyDdzService.this.handActive) {
                                Child_TcyDdzService.frameQueue5.clear();
                                if (!Child_TcyDdzService.this.cardFound) {
                                    Child_TcyDdzService.this.tapWorker.setLandscape(true);
                                    new Thread(Child_TcyDdzService.this.tapWorker).start();
                                    Child_TcyDdzService.this.cardFound = true;
                                }
                                Bitmap copy = captureScreen.copy(captureScreen.getConfig(), true);
                                if (Child_TcyDdzService.frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Child_TcyDdzService.frameQueue6.offer(captureScreen);
                                    synchronized (Child_TcyDdzService.frameQueue6) {
                                        Child_TcyDdzService.frameQueue6.notify();
                                    }
                                }
                                if (Child_TcyDdzService.frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Child_TcyDdzService.frameQueue8.offer(copy);
                                    synchronized (Child_TcyDdzService.frameQueue8) {
                                        Child_TcyDdzService.frameQueue8.notify();
                                    }
                                }
                                Child_TcyDdzService.this.checkRoundEnd();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    public void setRunning(boolean running) {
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
            this.captureWorkerThread = WorkerThreads.startUnlessAlive(this.captureWorkerThread, this.captureWorker);
        }
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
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
        setRunning(this.running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        super.initProjection(this.getApplicationContext());
        this.hostService = this;
        this.captureWorker = new OcrThread(this, this);
        this.scanWorker = new CardReader(this, this);
        this.tapWorker = new CardRegionThread(this, this);
        System.out.println("availableProcessors max==" + Runtime.getRuntime().availableProcessors());
    }

    @Override
    public void onDestroy() {
        if (this.running) {
            this.running = false;
            this.setRunning(false);
        }
        super.onDestroy();
    }
}
