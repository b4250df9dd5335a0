/*
 * Grabs screen frames on a worker loop while the device is in landscape and routes them, cropped
 * or whole, to reader objects through static bitmap queues shared with the base class. Rotation
 * callbacks set the volatile running flag and call setCapturing, which starts the capture loop and
 * the two reader threads or resets state and empties queues. The loop measures the screen layout
 * once, passing the resulting regions to the scanner and card detector, then chooses a queue for
 * each frame from the inherited active and ready flags. The card detector thread is launched by
 * the loop once per ready phase and switched off when active drops.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr2.OcrWorker;
import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.readout.OutReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_DdzService extends B_DdzJdService {
    /**
     * Set on the main thread and polled by the capture loop every pass, hence volatile; turning it
     * false ends the loop.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread scannerThread;
    private Thread bottomCardScannerThread;
    /**
     * Only the capture loop reads and writes it; it stops the loop from launching more than one
     * detector thread per ready phase.
     */
    boolean threadStarted = false;
    private Service mService;
    private DdzRecognizer scanner;
    private OutReadThread cardDetector;
    private OcrWorker bottomCardScanner;

    public void setCapturing(boolean status) {
        boolean enabled;
        if (status) {
            // The previous thread reference goes back into the helper each time, and whatever it
            // returns is kept for the next call.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
            // enabled always ends up equal to status on both branches.
            enabled = status;
        } else {
            // Stopping only resets state; no thread is interrupted, so the capture loop ends
            // through running being false.
            this.reset();
            enabled = status;
        }
        this.scanner.setLandscape(enabled);
        // The detector is forced off whatever status is; it is turned on solely by the capture
        // loop in the ready phase.
        this.cardDetector.setLandscape(false);
        this.bottomCardScanner.setLandscape(status);
        if (status) {
            scannerThread = WorkerThreads.startUnlessAlive(scannerThread, this.scanner);
            bottomCardScannerThread = WorkerThreads.startUnlessAlive(bottomCardScannerThread, this.bottomCardScanner);
        }
        // C, H and J are emptied on both start and stop so old frames never reach a new session; G
        // is emptied by the capture loop instead.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If already running, a further landscape event returns without touching the threads.
        // Example: portrait to landscape starts capture, a second landscape event is ignored, and
        // a later portrait event stops it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            Log.e("aaa", "aaa");
        } else {
            this.running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(this.running);
    }

    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // The 50 ms sleep comes before each capture, keeping the rate at about 20 frames a
            // second at most; a null frame is skipped.
            while (Child_Wl_DdzService.this.running) {
                try {
                    Thread.sleep(50L);
                    long t = System.currentTimeMillis();
                    Bitmap bitmap = Child_Wl_DdzService.this.captureFrame(612);
                    if (bitmap != null) {
                        // No frame is queued until both widthScale and pivotX are non-zero; if
                        // they remain zero, measuring is retried on every frame.
                        if (Child_Wl_DdzService.this.widthScale == 0.0d || Child_Wl_DdzService.this.pivotX == 0.0f) {
                            // Layout not measured yet: measure it and pass the regions to the readers
                            ScreenAdapter.applyLayout(bitmap, "Child_Wl_DdzService", "jj", "jj", Child_Wl_DdzService.this.mService);
                            Child_Wl_DdzService.this.scanner.configure(Child_Wl_DdzService.this.widthScale, Child_Wl_DdzService.this.heightScale, Child_Wl_DdzService.this.columnCount, Child_Wl_DdzService.this.rowCount, Child_Wl_DdzService.this.floatArrayData, 70, 2, 2);
                            Child_Wl_DdzService.this.cardDetector.configure(Child_Wl_DdzService.this.widthScale, Child_Wl_DdzService.this.heightScale, Child_Wl_DdzService.this.regionRight, Child_Wl_DdzService.this.regionBottom, Child_Wl_DdzService.this.offsetX, Child_Wl_DdzService.this.sizeWidth, Child_Wl_DdzService.this.sizeHeight, Child_Wl_DdzService.this.offsetY, Child_Wl_DdzService.this.offsetZ, Child_Wl_DdzService.this.sizeDepth, Child_Wl_DdzService.this.intArrayData, 50, 100, 140, 160, 1);
                        } else {
                            int height = bitmap.getHeight();
                            // Inactive frames go to C, active frames before ready to G, and ready
                            // ones to J and H; since this branch takes every inactive frame, the
                            // later active checks are always true.
                            if (!Child_Wl_DdzService.this.active) {
                                // Leaving the active state turns the detector off and clears the
                                // flag, so the next ready phase starts a fresh detector thread.
                                if (Child_Wl_DdzService.this.threadStarted) {
                                    Child_Wl_DdzService.this.cardDetector.setLandscape(false);
                                    Child_Wl_DdzService.this.threadStarted = false;
                                }
                                // Queues are bounded by MAX_QUEUE_SIZE; a frame arriving at a full
                                // queue is dropped, never waited on.
                                if (Child_Wl_DdzService.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap tmpBitmap = Child_Wl_DdzService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzService.this.pivotY, Child_Wl_DdzService.this.pivotX, Child_Wl_DdzService.this.regionTop, Child_Wl_DdzService.this.regionLeft);
                                    Child_Wl_DdzService.bitmapQueueC.offer(tmpBitmap);
                                    // The monitor must be held to call notify, else Java throws
                                    // IllegalMonitorStateException; this wakes one consumer
                                    // waiting on the queue object.
                                    synchronized (Child_Wl_DdzService.bitmapQueueC) {
                                        Child_Wl_DdzService.bitmapQueueC.notify();
                                    }
                                }
                            } else if (!Child_Wl_DdzService.this.ready && Child_Wl_DdzService.this.active) {
                                // Other queues are cleared before each search frame; the crop uses
                                // floatArrayData[0] to [3], and an array under four entries
                                // throws, which the catch absorbs.
                                Child_Wl_DdzService.this.clearQueues();
                                if (Child_Wl_DdzService.bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap roiBitmap = Child_Wl_DdzService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzService.this.floatArrayData[0], Child_Wl_DdzService.this.floatArrayData[1], Child_Wl_DdzService.this.floatArrayData[2], Child_Wl_DdzService.this.floatArrayData[3]);
                                    Child_Wl_DdzService.bitmapQueueG.offer(roiBitmap);
                                    synchronized (Child_Wl_DdzService.bitmapQueueG) {
                                        Child_Wl_DdzService.bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            } else if (Child_Wl_DdzService.this.ready && Child_Wl_DdzService.this.active) {
                                if (Child_Wl_DdzService.bitmapQueueG.size() > 0) {
                                    Child_Wl_DdzService.bitmapQueueG.clear();
                                }
                                if (!Child_Wl_DdzService.this.threadStarted) {
                                    Child_Wl_DdzService.this.cardDetector.setLandscape(true);
                                    // Each ready phase needs a new Thread object because a Thread
                                    // cannot be started twice; the same cardDetector Runnable
                                    // keeps its state across phases.
                                    new Thread(Child_Wl_DdzService.this.cardDetector).start();
                                    Child_Wl_DdzService.this.threadStarted = true;
                                }
                                // J is fed only while remaining is below 25; for example at 30
                                // remaining, only H receives frames.
                                if (Child_Wl_DdzService.this.remaining < 25 && Child_Wl_DdzService.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap tmpBitmap2 = Child_Wl_DdzService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzService.this.pivotY, Child_Wl_DdzService.this.pivotX, Child_Wl_DdzService.this.regionTop, Child_Wl_DdzService.this.regionLeft);
                                    Child_Wl_DdzService.bitmapQueueJ.offer(tmpBitmap2);
                                    synchronized (Child_Wl_DdzService.bitmapQueueJ) {
                                        Child_Wl_DdzService.bitmapQueueJ.notify();
                                    }
                                }
                                if (Child_Wl_DdzService.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H is given the full captured frame, not a copy.
                                    Child_Wl_DdzService.bitmapQueueH.offer(bitmap);
                                    synchronized (Child_Wl_DdzService.bitmapQueueH) {
                                        Child_Wl_DdzService.bitmapQueueH.notify();
                                    }
                                }
                                Child_Wl_DdzService.this.checkEndOfRound();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // The projection is initialised first, and the three readers must be built before any
        // rotation callback, since setCapturing uses them directly.
        initProjection(getApplicationContext());
        this.mService = this;
        this.bottomCardScanner = new OcrWorker(this, this);
        this.scanner = new DdzRecognizer(this, this);
        this.cardDetector = new OutReadThread(this, this);
        int physicalProcessorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + physicalProcessorCount);
    }

    @Override
    public void onDestroy() {
        // Only a running service is torn down, so a service destroyed before reaching landscape
        // skips the reset.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }
}
