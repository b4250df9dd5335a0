/*
 * Captures the screen while the device is in landscape and feeds frames to recognition workers.
 * Orientation callbacks flip the volatile capturing10 flag and call setCapturing, which starts or
 * resets the capture thread, recognizer and swipe worker and empties the shared queues.
 * CaptureTask measures the layout from the first usable frame. After that it routes cropped or
 * whole frames into inherited queues by the inherited active and ready flags, and the workers
 * consume those queues. The tap worker runs on a new thread each round: the loop starts it once
 * ready and switches it off when active drops.
 */
package com.ixtazo.mn.yhp.service.actself.kdd;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Kdd_DdzService extends B_DdzJdService {

    private DdzOcrThread swipeWorker;

    private DdzRecognizer recognizer;

    /**
     * Unlike the other two workers it has no stored thread, because the capture loop wraps it in a
     * new Thread each time a round becomes ready.
     */
    private CardCropThread tapWorker;
    private Service serviceRef;
    /**
     * Volatile because the main-thread lifecycle callbacks write it while CaptureTask reads it as
     * its loop condition. Clearing it ends the loop after the pass in progress.
     */
    private volatile boolean capturing10 = false;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread swipeWorkerThread;
    /**
     * Read and written only by CaptureTask in this class, so the tap worker is started at most
     * once until active drops.
     */
    boolean clickStarted = false;

    /**
     * Turns capture on or off. A call with true starts the capture thread, recognizer
     * and swipe workers not still alive. The tap worker is only switched off here; the capture loop starts it once
     * the round is ready.
     */
    public void setCapturing(boolean flag) {
        if (flag) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");
        } else {
            // Every caller in this class clears capturing10 before calling with false, so the
            // capture thread exits by itself. Only the inherited reset runs here.
            reset();
        }

        recognizer.setLandscape(flag);
        tapWorker.setLandscape(false);
        swipeWorker.setLandscape(flag);
        if (flag) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker);
        }
        // Cleared on both start and stop so frames from an earlier session are not consumed after
        // a restart. Queue G is left to the capture loop.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A repeated landscape callback returns early, so threads are not restarted. Any other
        // orientation always stops and resets, even if capture was already off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (capturing10) {
                return;
            }
            capturing10 = true;
            Log.e("aaa", "aaa");
        } else {
            capturing10 = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(capturing10);
    }

    @Override
    public void onDestroy() {
        // Workers are stopped only if capture is running, and always before the base class tears
        // the service down.
        if (capturing10) {
            capturing10 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * Each pass sleeps, grabs a frame and hands it to one stage: layout measuring, waiting (queue
     * C), not ready (queue G), or in-round (queues J and H). Any exception is printed and the loop
     * goes on, so one bad frame does not stop capture.
     */
    class CaptureTask implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (capturing10) {
                try {
                    // The sleep sits inside the try, so an interrupt is caught and printed and
                    // does not end the loop. Only capturing10 does.
                    Thread.sleep(60L);
                    long start = System.currentTimeMillis();
                    Bitmap capture = captureFrame(720);
                    if (capture != null) {
                        // If either value is zero, no layout has been applied yet, so the frame
                        // goes to the layout branch below instead of the queues.
                        if (widthScale != 0 && pivotX != 0) {
                            int captureHeight = capture.getHeight();
                            if (!active) {
                                // Leaving the round switches the tap worker off once and clears
                                // the flag, so the next ready state starts a fresh worker thread.
                                if (clickStarted) {
                                    tapWorker.setLandscape(false);
                                    clickStarted = false;
                                }
                                // Each queue is capped at MAX_QUEUE_SIZE. When a queue is full the
                                // frame is dropped rather than waited on, so the loop never blocks
                                // on a slow consumer.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(cropped);
                                    // notify must hold the queue's monitor, or it throws
                                    // IllegalMonitorStateException. It wakes one thread waiting on
                                    // bitmapQueueC.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready) {
                                    clearQueues();
                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // This stage crops with the four floatArrayData values
                                        // instead of the pivot and region fields the other stages
                                        // use.
                                        Bitmap cropped = ocrRecognizer.cropByRatio(capture, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(cropped);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("", "找底牌");
                                } else {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!clickStarted) {
                                        tapWorker.setLandscape(true);
                                        new Thread(tapWorker).start();
                                        clickStarted = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(capture);
                                    }
                                    // Runs on every ready frame, even when both queues were full.
                                    checkEndOfRound();
                                }
                            }
                        } else {
                            // Layout not measured yet: derive it from this frame and configure the workers
                            ServiceLayoutHelper.applyServiceLayout(capture, "Child_Kdd_DdzService", "jj", "jj", serviceRef);
                            recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);
                            tapWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 60, 80, 102, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        serviceRef = this;
        // The workers are created here but not started. setCapturing(true) starts the recognizer
        // and swipe worker, and the capture loop starts the tap worker.
        swipeWorker = new DdzOcrThread(this, this);
        recognizer = new DdzRecognizer(this, this);
        tapWorker = new CardCropThread(this, this);

        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }
}
