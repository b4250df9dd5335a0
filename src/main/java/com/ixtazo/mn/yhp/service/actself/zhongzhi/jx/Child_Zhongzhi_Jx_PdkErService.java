package com.ixtazo.mn.yhp.service.actself.zhongzhi.jx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.yhp.popdetect.OutAreaReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Zhongzhi_Jx_PdkErService extends DdzJdService {
    private LegacyOcrThread screenGrabber;
    private PdkRecognizer frameWorker;
    private OutAreaReader trackWorker;
    private Service service;
    boolean workerStarted = false;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread screenGrabberThread;

    private int sleepMillis = 35;


    public void setCapturing(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else {
            resetGame();
        }
        frameWorker.setLandscape(running);
        trackWorker.setLandscape(false);
        screenGrabber.setLandscape(running);

        if (running) {
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
            screenGrabberThread = WorkerThreads.startUnlessAlive(screenGrabberThread, screenGrabber);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();


    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa","aaa");
        } else {
            landscape = false;
            Log.e("aaa","bbbbb");
        }
        setCapturing(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(sleepMillis);
                    System.currentTimeMillis();
                    int frameTimeout = 684;
                    Bitmap bitmap = captureFrame(frameTimeout);
                    if (bitmap != null) {
                        if (widthScale != 0 && pivotX != 0) {
                            bitmap.getHeight();


                            if(!active){
                                if (workerStarted) {
                                    trackWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap mBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(mBitmap);
                                }
                                continue;
                            }

                            if (!ready && active) {

                                clearQueues();
                                ready = true;
                                Log.e("", "找底牌");

                                continue;
                            }
                            if (ready&&active) {

                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                if (!workerStarted) {
                                    trackWorker.setLandscape(true);
                                    new Thread(trackWorker).start();
                                    workerStarted = true;

                                }

                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap mBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);

                                    bitmapQueueJ.offer(mBitmap);
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                    bitmapQueueH.offer(bitmap);
                                }



                                checkAutoEnd();
                            }
                            continue;


                        } else {
                            ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Zhongzhi_Jx_PdkErService", "jj", "jj", service);
                        }
                        // Pick the top offset and row height from the frame's aspect ratio
                        if (widthScale != heightScale) {
                            double a = bitmap.getWidth() * 1.000 / bitmap.getHeight();
                            if(a==2){
                                pivotX=1.53f;
                                rowCount = 78;
                            }else if(a>2){
                                pivotX=1.57f;
                                rowCount = 78;

                            }else{
                                pivotX=1.57f;
                                rowCount = 78;

                            }
                        }
                        if(sourceKey.contains("十五张") ||sourceKey.contains("15张")){
                            columnCount = 1160;
                            sleepMillis = 27;
                        }
                        Log.e("中至跑得快", "TOP=" + pivotX + ",H=" + rowCount+","+columnCount);
                        frameWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
                        trackWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 80, 110, 128, 1, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i("", name+"截屏线程 stop");
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        screenGrabber = new LegacyOcrThread(this, this);
        frameWorker = new PdkRecognizer(this, this);
        trackWorker = new OutAreaReader(this, this);

        int mAvailableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + mAvailableProcessors);
    }

}
