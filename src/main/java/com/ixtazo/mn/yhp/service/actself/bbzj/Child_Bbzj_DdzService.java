/*
 * Turns a landscape orientation into an OCR capture session and any other orientation into its
 * end. A capture loop grabs a frame every 60 ms and hands work to a detector, a worker and a
 * tracker that run on their own threads. While the inherited layout fields are still zero, the
 * loop derives them and configures the detector and tracker. After that it crops frames into
 * bounded queues, chosen by the active and ready flags. Only the volatile running flag stops the
 * loop, and setCapturing must follow any change to it.
 */
package com.ixtazo.mn.yhp.service.actself.bbzj;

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

public class Child_Bbzj_DdzService extends B_DdzJdService {

    /**
     * Written by the main-thread callbacks and read by the capture loop on every pass. It is
     * volatile so that a false is seen promptly and the loop exits after its current iteration.
     */
    private volatile boolean running = false;
    private Service service;
    private DdzOcrThread worker;
    private DdzRecognizer detector;
    private CardCropThread tracker;
    boolean trackerStarted = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread workerThread;

    /**
     * With false, reset() runs in place of a thread start. Either way the detector and worker get
     * the flag, the tracker is switched off, and queues C, H and J are emptied, so frames from one
     * session never reach the next.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            // A call with true starts a capture thread unless one is still alive. That thread runs
            // only while running is true, so running must be set before this call.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }
        detector.setLandscape(capturing);
        tracker.setLandscape(false);
        worker.setLandscape(capturing);
        if (capturing) {
            // A thread is started only if the previous one is gone, so repeated calls with true
            // reuse live threads.
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        // Landscape while already running returns early, so a repeated landscape event never
        // restarts capture. Example: going from portrait to landscape sets running true and calls
        // setCapturing(true), and going back sets it false and calls setCapturing(false).
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbbbb";
        }
        Log.e("aaa", debugMessage);
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        // The components are built here, so setCapturing must not run before onCreate.
        worker = new DdzOcrThread(this, this);
        detector = new DdzRecognizer(this, this);
        tracker = new CardCropThread(this, this);
        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);
    }

    @Override
    public void onDestroy() {
        // Running is cleared before setCapturing so the loop leaves on its next check.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(60);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap == null) {
                        continue;
                    }
                    // A zero widthScale or pivotX means the layout is not known yet. Such frames go to
                    // the layout branch below and never reach a queue.
                    if (widthScale != 0.0 && pivotX != 0.0F) {
                        // Active and ready feeds J and H, active but not ready feeds G, and
                        // inactive feeds C.
                        if (active) {
                            if (ready) {
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                // The tracker thread is started once per round; trackerStarted is
                                // cleared when active turns false.
                                if (!trackerStarted) {
                                    tracker.setLandscape(true);
                                    new Thread(tracker).start();
                                    trackerStarted = true;
                                }
                                // A full queue drops the frame instead of blocking, so capture
                                // never waits on a consumer. The notify call needs the queue's
                                // monitor and wakes one thread waiting on it.
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    final Bitmap bitmapX = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(bitmapX);
                                    synchronized (bitmapQueueJ) {
                                        bitmapQueueJ.notify();
                                    }
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // The full, uncropped frame goes here, while bitmapQueueJ gets
                                    // only the hand region.
                                    bitmapQueueH.offer(bitmap);
                                    synchronized (bitmapQueueH) {
                                        bitmapQueueH.notify();
                                    }
                                }
                                checkEndOfRound();
                            } else {
                                // In this phase the crop uses the first four entries of
                                // floatArrayData, not the pivot and region fields, so that array
                                // needs at least four values.
                                clearQueues();
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    final Bitmap bitmapX = ocrRecognizer.cropByRatio(bitmap,
                                            floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                    bitmapQueueG.offer(bitmapX);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            }
                        } else {
                            // Clearing the flag lets the next ready phase start a fresh tracker
                            // thread.
                            if (trackerStarted) {
                                tracker.setLandscape(false);
                                trackerStarted = false;
                            }
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                final Bitmap bitmapX = ocrRecognizer.cropByRatio(bitmap,
                                        pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(bitmapX);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        }
                    } else {
                        // layout not known yet: derive it from this frame and pass it on
                        ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Bbzj_DdzService", "jj", "jj", service);
                        // The top check reads widthScale and pivotX again on the next pass, so
                        // this branch repeats every frame until both are nonzero.
                        detector.configure(widthScale, heightScale, columnCount, rowCount,
                                floatArrayData, 60, 1, 1);
                        tracker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 45, 85, 120, 148, 1);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is caught here, so only
                    // clearing running ends the loop.
                    e.printStackTrace();
                }
            }
        }
    }

}
