/*
 * Runs a landscape-only capture loop that grabs a frame every 40 ms, crops regions from it and
 * passes them to worker threads through bounded queues. switchCapture starts or stops the capture
 * thread plus the detectionWorker and recognitionWorker threads, driven by orientation changes and
 * onDestroy. Until widthScale and pivotX are both nonzero, each frame goes to
 * PdkLayout.applyLayout and reconfigures detectionWorker and templateWorker. After that, frames
 * are cropped into queue C while inactive; once active, one frame clears the queues and sets
 * ready, and later frames go to J and H.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_PdkSir13Service;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.screen.PdkLayout;
import com.ixtazo.mn.yhp.outarea.cut.CardOcrThread;
import com.ixtazo.mn.yhp.outarea.cut.CutOutAreaThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 跑得快
 */
public class Child_FeiyDdz_PdkSrService extends B_PdkSir13Service {
    private Service service;
    private SpCardReader detectionWorker;
    private CutOutAreaThread templateWorker;
    private CardOcrThread recognitionWorker;

    /**
     * Marks that templateWorker runs on its own thread for the current round; only the capture
     * loop reads or writes it.
     */
    boolean workerStarted = false;
    private Thread captureThread;
    private Thread detectionWorkerThread;
    private Thread recognitionWorkerThread;
    /**
     * Volatile because the main thread writes it while the capture thread reads it on every pass
     * to decide whether to stop.
     */
    private volatile boolean landscape = false;//横屏



    /**
     * With enable true, each thread is started only if its previous one is not alive; with false,
     * round state is reset and only the workers' flags change. templateWorker is always switched
     * off here since the capture loop starts it once a round is ready.
     */
    public  void  switchCapture(boolean  enable){//手动更改  方向
        if(enable){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkCaptureTask(), "ocr");
        }else{
            resetGame();
        }

        detectionWorker.setLandscape(enable);
        templateWorker.setLandscape(false);
        recognitionWorker.setLandscape(enable);


        if (enable) {
            detectionWorkerThread = WorkerThreads.startUnlessAlive(detectionWorkerThread, detectionWorker);
            recognitionWorkerThread = WorkerThreads.startUnlessAlive(recognitionWorkerThread, recognitionWorker);
        }
        // Queues are emptied after every switch so frames from before the change are not processed
        // afterwards.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {//监听横竖屏数据
        super.onConfigurationChanged(newConfig);
        // Only landscape to landscape returns early; every change ending in portrait calls
        // switchCapture(false).
        boolean wasLandscape = landscape;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横竖屏判断
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        if (landscape && wasLandscape) {
            return;
        }
        switchCapture(landscape);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;//全局赋值;

        // The workers must exist before the first orientation change, since switchCapture calls
        // setLandscape on each; the processor count is only printed.
        recognitionWorker = new CardOcrThread(this, this);
        detectionWorker = new SpCardReader(this, this);
        templateWorker = new CutOutAreaThread(this, this);

        int processorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+processorCount);
    }

    @Override
    public void onDestroy() {
        // Clearing landscape first makes the capture loop break on its next pass.
        if (landscape) {
            landscape = false;
            switchCapture(false);
        }
        super.onDestroy();
    }

    class PdkCaptureTask implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // Each pass sleeps 40 ms before capturing; a null frame skips the pass, and an
            // exception is printed without ending the loop.
            while (true) {
                if (landscape) {
                    try {
                        Thread.sleep(40);
                        long startTime = System.currentTimeMillis();
                        Bitmap image = captureFrame(612);
                        if (image != null) {
                            // Both values nonzero mean the layout is known; otherwise the else
                            // branch adapts the layout on this frame and nothing is queued.
                            if (widthScale != 0.0&&pivotX!= 0.0f) {

                                if (!active) {
                                    // Between rounds, a running templateWorker is switched off
                                    // once so the next round starts a new thread.
                                    if (workerStarted) {
                                        templateWorker.setLandscape(false);
                                        workerStarted = false;
                                    }
                                    if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // The region from pivotY, pivotX, regionTop and regionLeft
                                        // is cropped and only the crop is queued; at
                                        // BitmapHelper.MAX_QUEUE_SIZE entries the frame is
                                        // dropped.
                                        Bitmap bitMap = ocrRecognizer.cropByRatio(image, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueC.offer(bitMap);
                                        synchronized (bitmapQueueC) {
                                            bitmapQueueC.notify();
                                        }
                                    }
                                } else {
                                    //找底牌
                                    if (!ready) {
                                        // The setup phase lasts a single frame: queues are cleared
                                        // and ready is set here, so the next active frame goes to
                                        // the else branch and no region is queued for this one.
                                        clearQueues();//开始找地主牌
                                        ready = true;
                                        Log.e("", "找底牌");
                                    } else {
                                        // Leftover G entries are discarded on each ready frame.
                                        if (bitmapQueueG.size() > 0) {
                                            bitmapQueueG.clear();
                                        }

                                        // templateWorker is started at most once per round.
                                        if (!workerStarted) {
                                            templateWorker.setLandscape(true);
                                            new Thread(templateWorker).start();
                                            workerStarted = true;
                                        }

                                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            // J gets the same crop as the inactive phase but
                                            // without a notify, while H below is notified.
                                            Bitmap bitMap = ocrRecognizer.cropByRatio(image,pivotY, pivotX, regionTop, regionLeft);
                                            bitmapQueueJ.offer(bitMap);
                                        }

                                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueH.offer(image);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        //每一局结束
                                        checkRoundEnd();

                                    }
                                }

                            } else {

                                // Both workers are reconfigured on every frame that reaches this
                                // branch, from the fields as they stand after applyLayout, which
                                // is given this service.
                                PdkLayout.applyLayout(image,"Child_FeiyDdz_PdkSrService","jj","jj",service);

                                detectionWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 30,2,1);//记牌器
                                templateWorker.setLayout(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 29, 68, 85, 105,-1);///抓牌相关

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            Log.i("", threadName + "截屏线程 stop");


        }
    }

}
