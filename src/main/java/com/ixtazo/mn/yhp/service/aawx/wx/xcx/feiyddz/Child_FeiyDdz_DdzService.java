/*
 * Runs a landscape-only capture loop that grabs a frame every 60 ms, crops regions from it and
 * passes them to worker threads through bounded queues. switchCapture starts or stops the capture
 * thread plus the resultWorker and recognitionWorker threads, driven by orientation changes and
 * onDestroy. Until widthScale and pivotX are both nonzero, each frame goes to
 * ScreenAdapter.applyLayout and reconfigures resultWorker and templateWorker. After that the
 * inherited active and ready flags pick a phase: a crop into queue C while inactive, a
 * floatArrayData crop into G while active but not ready, and crops into J plus full frames into H
 * once ready.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThreadAlt;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 *斗地主
 */
public class Child_FeiyDdz_DdzService extends B_DdzJdService {
    private Service service;
    private DdzRecognizer resultWorker;
    private OutReadThreadAlt templateWorker;
    private ImageOcrThread recognitionWorker;
    /**
     * Volatile because the main thread writes it while the capture thread reads it on every pass
     * to decide whether to stop.
     */
    private volatile boolean landscape = false;
    /**
     * Marks that templateWorker runs on its own thread for the current round; only the capture
     * loop reads or writes it.
     */
    boolean workerStarted = false;
    private Thread captureThread;
    private Thread resultWorkerThread;
    private Thread recognitionWorkerThread;

    /**
     * With enable true, each thread is started only if its previous one is not alive; with false,
     * round state is reset and only the workers' landscape flags change. templateWorker is
     * switched off either way because the capture loop starts it once a round is ready.
     */
    public  void  switchCapture(boolean  enable){//手动更改  方向
        if(enable){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureTask(), "ocr");
        }else{
            reset();
        }

        resultWorker.setLandscape(enable);
        templateWorker.setLandscape(false);
        recognitionWorker.setLandscape(enable);

        if (enable) {
            resultWorkerThread = WorkerThreads.startUnlessAlive(resultWorkerThread, resultWorker);
            recognitionWorkerThread = WorkerThreads.startUnlessAlive(recognitionWorkerThread, recognitionWorker);
        }
        // Queues are emptied after every switch so frames from before the change are not processed
        // afterwards.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape to landscape returns early; every change ending in portrait, portrait to
        // portrait included, calls switchCapture(false).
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
        // The workers must exist before the first orientation change, since switchCapture calls
        // setLandscape on each; the processor count is only printed.
        initProjection(getApplicationContext());
        service = this;//全局赋值;
        recognitionWorker = new ImageOcrThread(this, this);
        resultWorker = new DdzRecognizer(this, this);
        templateWorker = new OutReadThreadAlt(this, this);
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

    class DdzCaptureTask implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // Each pass sleeps 60 ms before capturing; a null frame skips the pass, and an
            // exception is printed without ending the loop.
            while (true) {
                if (landscape) {
                    try {
                        Thread.sleep(60);
                        long startTime = System.currentTimeMillis();
                        Bitmap image = captureFrame(0);
                        if (image != null) {
                            // Both values nonzero mean the layout is known; otherwise this frame
                            // is used in the else branch to adapt the layout and is not queued.
                            if (widthScale != 0.0&&pivotX!= 0.0f) {

                                // Between rounds, a running templateWorker is switched off once
                                // and the flag cleared so the next round starts a new thread.
                                if (!active) {
                                    if (workerStarted) {
                                        templateWorker.setLandscape(false);
                                        workerStarted = false;
                                    }
                                    ///抓牌数据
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
                                    if(!ready&&active){
                                        // Active but not ready: queues are cleared on every such
                                        // frame and the region from the first four floatArrayData
                                        // values is queued in G without a notify, until ready
                                        // becomes true; this loop never sets it.
                                        clearQueues();//开始找地主牌
                                        //地主牌
                                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap bitMap = ocrRecognizer.cropByRatio(image, floatArrayData[0],  floatArrayData[1],  floatArrayData[2],  floatArrayData[3] );
                                            bitmapQueueG.offer(bitMap);
                                        }
                                        Log.e("","找底牌");
                                    }else if(ready&&active) {
                                        // Once ready, leftover G crops are discarded and
                                        // templateWorker is started at most once per round.
                                        if (bitmapQueueG.size() > 0) {
                                            bitmapQueueG.clear();
                                        }

                                        if (!workerStarted ) {
                                            templateWorker.setLandscape(true);
                                            new Thread(templateWorker).start();
                                            workerStarted = true;
                                        }

                                        //识别记牌器数据
                                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            // The same region as in the inactive phase is cropped,
                                            // this time into J with a notify.
                                            Bitmap bitMap = ocrRecognizer.cropByRatio(image,pivotY, pivotX, regionTop, regionLeft);
                                            bitmapQueueJ.offer(bitMap);
                                            synchronized (bitmapQueueJ) {
                                                bitmapQueueJ.notify();
                                            }
                                        }

                                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            // H gets the full uncropped frame.
                                            bitmapQueueH.offer(image);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        //每一局结束
                                        checkEndOfRound();

                                    }
                                }

                            } else {
                                //屏幕适配
                                ScreenAdapter.applyLayout(image,"Child_FeiyDdz_DdzService","jj","jj",service);
                                // Both workers are reconfigured on every frame that reaches this
                                // branch, from the fields as they stand after applyLayout, which
                                // is given this service.
                                resultWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 70,2,2);//记牌器
                                templateWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 48, 100, 145, 165,2);///抓牌相关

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
