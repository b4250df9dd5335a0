package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_GdySirService;
import com.ixtazo.mn.yhp.screen.WlddzGdyLayout;
import com.ixtazo.mn.yhp.outreader.OcrThread;
import com.ixtazo.mn.yhp.ocr10.PlateCropThread;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.h.k.reader.FpReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wlddz_GdySirService extends B_GdySirService {
    private SpCardReader tableWorker;
    private OcrThread actionWorker;
    private PlateCropThread buttonWorker;
    private FpReadThread sirenWorker;
    boolean capturing17 = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread tableWorkerThread;
    private Thread actionWorkerThread;
    private Thread sirenWorkerThread;
    private Service serviceRef;

    /**
     * Every call with true starts a new capture thread plus new table, action and player worker
     * threads; every call with false goes through resetGame instead.
     */
    public void applyRunState(boolean isActive) {
        if (isActive) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        tableWorker.setLandscape(isActive);
        // The button worker always starts switched off here; the capture loop starts its thread
        // once the table is both active and ready.
        buttonWorker.setLandscape(false);
        actionWorker.setLandscape(isActive);
        sirenWorker.setLandscape(isActive);
        if (isActive) {
            tableWorkerThread = WorkerThreads.startUnlessAlive(tableWorkerThread, tableWorker);
            actionWorkerThread = WorkerThreads.startUnlessAlive(actionWorkerThread, actionWorker);
            sirenWorkerThread = WorkerThreads.startUnlessAlive(sirenWorkerThread, sirenWorker);
        }
        // The queues are emptied on each orientation switch, so frames taken in the previous
        // orientation never reach a worker.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    /**
     * 横竖屏切换判断
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String str;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. running must be set before
        // applyRunState, because the capture loop only runs while it reads true.
        if (newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running=true;
            str="aaa";
        }else{
            running=false;
            str="bbbbb";
        }
        Log.e("aaa",str);
        applyRunState(running);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        serviceRef = this;
        actionWorker=new OcrThread(this,this);
        tableWorker=new SpCardReader(this,this);
        buttonWorker=new PlateCropThread(this,  this );
        sirenWorker=new FpReadThread(this,this);
        int processors =  Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors );

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            applyRunState(false);
        }
        super.onDestroy();
    }


    // Grabs a frame every 50 ms while in landscape and feeds the worker queues.
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(612);
                    if (frame == null)
                        continue;

                    // Layout not measured yet: calibrate from this frame and configure the workers.
                    if (widthScale==0||pivotX==0) {
                        // This branch repeats on every frame until applyLayout leaves both
                        // widthScale and pivotX nonzero. The workers are configured from the
                        // fields it fills, and nothing is queued in the meantime.
                        WlddzGdyLayout.applyLayout(frame,
                                "Child_Wlddz_GdySirService", "jj",
                                "jj",
                                serviceRef);
                        tableWorker.configure(widthScale, heightScale, columnCount, rowCount,
                                floatArrayData,
                                40,
                                1,
                                1);
                        // A derived width is passed here: for example, a regionRight of 800 gives
                        // 800 / 1.6 = 500.
                        sirenWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight / 1.6f, 3.25f,
                                1.72f, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData,
                                30,
                                80,
                                110,
                                135,
                                2,
                                1,
                                1,
                                rowCount);


                        buttonWorker.setParams( widthScale, heightScale, regionRight, regionBottom,
                                offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
                                40,
                                80,
                                110,
                                130,
                                1);
                        continue;
                    }

                    frame.getHeight();
                    // While inactive, only the crop at pivotY, pivotX, regionLeft and regionTop
                    // goes to queue C, and the button worker is switched off once if it had been
                    // started.
                    if (!active) {
                        if (capturing17) {   buttonWorker.setLandscape(false);
                            capturing17 = false;
                        }
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(frame,
                                    pivotY,
                                    pivotX,
                                    regionTop,
                                    regionLeft);
                            bitmapQueueC.offer(cropped);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        continue;
                    }

                    // Until ready, each frame clears the queues and calls onRestartChanged(true),
                    // then skips checkEnd entirely.
                    if (!ready) {
                        clearQueues();

                        onRestartChanged(true);
                        Log.e("","找底牌");
                        continue;
                    }


                        if (bitmapQueueG.size()>0) {
                            bitmapQueueG.clear();
                        }
                        // capturing17 makes sure the button worker thread starts once per active
                        // period; the inactive branch clears the flag again.
                        if (!capturing17) {
                            buttonWorker.setLandscape(true);
                            new Thread(buttonWorker).start();
                            capturing17 = true;
                        }

                        // Queue Q gets a mutable copy and queue H gets the original. Neither queue
                        // is notified here, so their consumers must find these frames on their
                        // own.
                        Bitmap frame2 = frame.copy(frame.getConfig(), true);
                        if (bitmapQueueQ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueQ.offer(frame2);
                        }

                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(frame);
                        }
                    checkEndOfRound();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }

    }

}
