/*
 * Captures the screen on a background loop while the device is in landscape and hands each frame,
 * cropped or whole, to reader objects through the shared static bitmap queues. Rotation drives
 * everything: onConfigurationChanged flips the volatile running flag and calls setCapturing, which
 * starts the capture loop and reader threads or resets them. On each frame the loop first makes
 * sure the screen layout fields are measured, then picks a queue from the inherited active and
 * ready flags. The card detector runs on its own thread, which the loop launches once per ready
 * phase and switches off when active drops.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr2.OcrWorker;
import com.ixtazo.mn.yhp.aclay.B_DdzMxService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.readout.OutReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_DdzMxService extends B_DdzMxService {
    private OutReadThread cardDetector;
    private OcrWorker bottomCardScanner;
    private Service mService;
    private DdzRecognizer scanner;
    /**
     * Written on the main thread by the rotation and destroy callbacks and read by the capture
     * loop on every pass, hence volatile; setting it false is what ends the loop.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread scannerThread;
    private Thread bottomCardScannerThread;
    /**
     * Touched only by the capture loop; true while a detector thread launched by the ready branch
     * should be running, so at most one is started per ready phase.
     */
    boolean threadStarted = false;

    public void setCapturing(boolean status) {
        if (status) {
            // The stored reference is passed back in each time, so the helper sees the thread from
            // the previous start rather than nothing.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            // Stopping interrupts no thread; it resets game state, and running, already false when
            // this comes from the callbacks, makes the capture loop leave at its next check.
            resetGame();
        }
        this.scanner.setLandscape(status);
        // The card detector is switched off on start as well as on stop; only the capture loop
        // turns it on, once both ready and active hold.
        this.cardDetector.setLandscape(false);
        this.bottomCardScanner.setLandscape(status);
        if (status) {
            scannerThread = WorkerThreads.startUnlessAlive(scannerThread, this.scanner);
            bottomCardScannerThread = WorkerThreads.startUnlessAlive(bottomCardScannerThread, this.bottomCardScanner);
        }
        // Clearing on both start and stop keeps frames from a previous session away from the
        // readers; queue G is not cleared here, the capture loop empties it on entering the ready
        // phase.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A repeated landscape event while already running returns early, so threads are not
        // started twice. Example: portrait to landscape sets running true and starts capture, a
        // second landscape event is ignored, and back to portrait sets it false and calls
        // setCapturing(false).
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

    @Override
    public void onDestroy() {
        // Tears down only while capturing, so a service that never reached landscape skips the
        // reset.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override // java.lang.Runnable
        public void run() {
            String name = Thread.currentThread().getName();
            // Each pass sleeps 50 ms before capturing, capping the loop at about 20 frames a
            // second less capture time; a null frame just falls through to the next pass.
            while (Child_Wl_DdzMxService.this.running) {
                try {
                    Thread.sleep(50L);
                    long t = System.currentTimeMillis();
                    Bitmap bitmap = Child_Wl_DdzMxService.this.captureFrame(612);
                    if (bitmap != null) {
                        // While either field is still zero no frame reaches any queue; if
                        // measuring leaves them zero, this branch repeats on every frame.
                        if (Child_Wl_DdzMxService.this.widthScale == 0.0d || Child_Wl_DdzMxService.this.pivotX == 0.0f) {
                            // Layout not measured yet: measure it and pass the regions to the readers
                            ScreenAdapter.applyLayout(bitmap, "Child_Wl_DdzMxService", "jj", "jj", Child_Wl_DdzMxService.this.mService);
                            Child_Wl_DdzMxService.this.scanner.configure(Child_Wl_DdzMxService.this.widthScale, Child_Wl_DdzMxService.this.heightScale, Child_Wl_DdzMxService.this.columnCount, Child_Wl_DdzMxService.this.rowCount, Child_Wl_DdzMxService.this.floatArrayData, 70, 2, 2);
                            Child_Wl_DdzMxService.this.cardDetector.configure(Child_Wl_DdzMxService.this.widthScale, Child_Wl_DdzMxService.this.heightScale, Child_Wl_DdzMxService.this.regionRight, Child_Wl_DdzMxService.this.regionBottom, Child_Wl_DdzMxService.this.offsetX, Child_Wl_DdzMxService.this.sizeWidth, Child_Wl_DdzMxService.this.sizeHeight, Child_Wl_DdzMxService.this.offsetY, Child_Wl_DdzMxService.this.offsetZ, Child_Wl_DdzMxService.this.sizeDepth, Child_Wl_DdzMxService.this.intArrayData, 50, 100, 140, 160, 1);
                        } else {
                            int height = bitmap.getHeight();
                            // Frames are routed by state: inactive to C, active but not ready to
                            // G, active and ready to J and H. The active tests in the later
                            // branches always hold, since every inactive frame takes this first
                            // branch.
                            if (!Child_Wl_DdzMxService.this.active) {
                                // When active drops, the detector is switched off and the flag
                                // cleared so the next ready phase launches a new detector thread.
                                if (Child_Wl_DdzMxService.this.threadStarted) {
                                    Child_Wl_DdzMxService.this.cardDetector.setLandscape(false);
                                    Child_Wl_DdzMxService.this.threadStarted = false;
                                }
                                // A full queue drops the frame instead of blocking, so a slow
                                // reader never stalls capture.
                                if (Child_Wl_DdzMxService.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap tmpBitmap = Child_Wl_DdzMxService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzMxService.this.pivotY, Child_Wl_DdzMxService.this.pivotX, Child_Wl_DdzMxService.this.regionTop, Child_Wl_DdzMxService.this.regionLeft);
                                    Child_Wl_DdzMxService.bitmapQueueC.offer(tmpBitmap);
                                    // notify must run while holding the queue's monitor or Java
                                    // throws IllegalMonitorStateException; it wakes one thread
                                    // waiting on that same queue object.
                                    synchronized (Child_Wl_DdzMxService.bitmapQueueC) {
                                        Child_Wl_DdzMxService.bitmapQueueC.notify();
                                    }
                                }
                            } else if (!Child_Wl_DdzMxService.this.ready && Child_Wl_DdzMxService.this.active) {
                                // Leftover frames from the other phases are discarded first; the
                                // crop box is the first four entries of floatArrayData, so a
                                // shorter array throws and the catch skips the frame.
                                Child_Wl_DdzMxService.this.clearQueues();
                                if (Child_Wl_DdzMxService.bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap roiBitmap = Child_Wl_DdzMxService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzMxService.this.floatArrayData[0], Child_Wl_DdzMxService.this.floatArrayData[1], Child_Wl_DdzMxService.this.floatArrayData[2], Child_Wl_DdzMxService.this.floatArrayData[3]);
                                    Child_Wl_DdzMxService.bitmapQueueG.offer(roiBitmap);
                                    synchronized (Child_Wl_DdzMxService.bitmapQueueG) {
                                        Child_Wl_DdzMxService.bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            } else if (Child_Wl_DdzMxService.this.ready && Child_Wl_DdzMxService.this.active) {
                                if (Child_Wl_DdzMxService.bitmapQueueG.size() > 0) {
                                    Child_Wl_DdzMxService.bitmapQueueG.clear();
                                }
                                if (!Child_Wl_DdzMxService.this.threadStarted) {
                                    Child_Wl_DdzMxService.this.cardDetector.setLandscape(true);
                                    // A new Thread object is made each ready phase, since a Thread
                                    // can only be started once; the Runnable is the same
                                    // cardDetector, so its fields carry over between phases.
                                    new Thread(Child_Wl_DdzMxService.this.cardDetector).start();
                                    Child_Wl_DdzMxService.this.threadStarted = true;
                                }
                                // Cropped frames reach J only while fewer than 25 cards remain; at
                                // 25 or more, only H gets frames.
                                if (Child_Wl_DdzMxService.this.cardsLeft < 25 && Child_Wl_DdzMxService.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap tmpBitmap2 = Child_Wl_DdzMxService.this.ocrRecognizer.cropByRatio(bitmap, Child_Wl_DdzMxService.this.pivotY, Child_Wl_DdzMxService.this.pivotX, Child_Wl_DdzMxService.this.regionTop, Child_Wl_DdzMxService.this.regionLeft);
                                    Child_Wl_DdzMxService.bitmapQueueJ.offer(tmpBitmap2);
                                    synchronized (Child_Wl_DdzMxService.bitmapQueueJ) {
                                        Child_Wl_DdzMxService.bitmapQueueJ.notify();
                                    }
                                }
                                if (Child_Wl_DdzMxService.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H gets the uncropped captured frame itself, not a copy.
                                    Child_Wl_DdzMxService.bitmapQueueH.offer(bitmap);
                                    synchronized (Child_Wl_DdzMxService.bitmapQueueH) {
                                        Child_Wl_DdzMxService.bitmapQueueH.notify();
                                    }
                                }
                                Child_Wl_DdzMxService.this.checkEndOfRound();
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
        // Projection is set up before the readers are built, and all three readers must exist
        // before any rotation event, because setCapturing calls them without null checks.
        initProjection(getApplicationContext());
        this.mService = this;
        this.bottomCardScanner = new OcrWorker(this, this);
        this.scanner = new DdzRecognizer(this, this);
        this.cardDetector = new OutReadThread(this, this);
        int physicalProcessorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + physicalProcessorCount);
    }
}
