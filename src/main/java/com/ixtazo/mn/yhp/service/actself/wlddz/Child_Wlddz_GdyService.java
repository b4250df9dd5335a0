package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.one.gdy.B_GdyService;
import com.ixtazo.mn.yhp.screen.WlddzGdyLayout;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.outreader.OcrThread;
import com.ixtazo.mn.yhp.recognize.thread.ContourThread;
import com.ixtazo.mn.yhp.h.k.reader.FpReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wlddz_GdyService extends B_GdyService {

    private SpCardReader tableWorker;
    private OcrThread boardWorker;
    private ContourThread actionWorker;
    private FpReadThread sirenWorker;
    boolean capturing16 = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread tableThread;
    private Thread boardThread;
    private Thread sirenThread;
    private Service serviceRef;

    /**
     * Every call with true starts the capture thread plus the table, board and player worker
     * threads unless they are still alive; every call with false goes through resetAll instead.
     */
    public void applyRunState(boolean isActive) {

        if (isActive) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetAll();
        }

        tableWorker.setLandscape(isActive);
        // The action worker always starts switched off here; the capture loop starts its thread
        // once the table is both active and ready.
        actionWorker.setLandscape(false);
        boardWorker.setLandscape(isActive);
        sirenWorker.setLandscape(isActive);
        if (isActive) {
            tableThread = WorkerThreads.startUnlessAlive(tableThread, tableWorker);
            boardThread = WorkerThreads.startUnlessAlive(boardThread, boardWorker);
            sirenThread = WorkerThreads.startUnlessAlive(sirenThread, sirenWorker);
        }

        // The queues are emptied on each orientation switch, so frames taken in the previous
        // orientation never reach a worker.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String str;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. running must be set before
        // applyRunState, because the capture loop only runs while it reads true.
        if (configuration.orientation== Configuration.ORIENTATION_LANDSCAPE) {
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
        boardWorker=new OcrThread(this,this);
        tableWorker=new SpCardReader(this,this);
        actionWorker=new ContourThread(this,this);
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
                        // fields it fills, and no frame is queued in the meantime.
                        WlddzGdyLayout.applyLayout(frame,
                                "Child_Wlddz_GdyService", "jj",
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
                                100,
                                135,
                                160,
                                2,
                                1,
                                1,
                                rowCount);
                        actionWorker.setParameters(widthScale, heightScale, regionRight, regionBottom,
                                offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
                                50,
                                100,
                                135,
                                160,
                                1);
                        continue;
                    }

                    frame.getHeight();
                    // While inactive, only the crop at pivotY, pivotX, regionLeft and regionTop
                    // goes to queue C. The action worker is switched off once if it had been
                    // started.
                    if (!active) {
                        if (capturing16) {

                            actionWorker.setLandscape(false);
                            capturing16 = false;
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

                    // Here active is always true, so only ready decides the branch. Until ready,
                    // crops from the first four entries of floatArrayData build up in queue G
                    // without any notify, so that array needs at least four values.
                    if (!ready&&active) {
                        clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(frame,
                                        floatArrayData[0],
                                        floatArrayData[1],
                                        floatArrayData[2],
                                        floatArrayData[3]);
                                bitmapQueueG.offer(cropped);
                            }
                            Log.e("","找底牌");
                    } else if (ready&&active) {
                        // Queue G is emptied once ready, so crops from the not-ready phase are not
                        // consumed later.
                        if (bitmapQueueG.size()>0) {
                            bitmapQueueG.clear();
                        }
                        if (!capturing16) {

                            actionWorker.setLandscape(true);
                            new Thread(actionWorker).start();
                            capturing16 = true;
                        }

                        // Queue Q gets a mutable copy and queue H gets the original, so those two
                        // consumers never share one Bitmap object.
                        Bitmap frame2 = frame.copy(frame.getConfig(), true);
                        if (bitmapQueueQ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueQ.offer(frame2);
                            synchronized (bitmapQueueQ) {
                                bitmapQueueQ.notify();
                            }
                        }

                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(frame);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();
                            }
                        }
                    }
						// This runs for every frame past the inactive branch, including frames
						// that arrive while the table is not yet ready.
						checkWinCondition();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }

    }

}
