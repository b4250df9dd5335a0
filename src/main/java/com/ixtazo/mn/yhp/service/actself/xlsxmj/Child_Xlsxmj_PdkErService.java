package com.ixtazo.mn.yhp.service.actself.xlsxmj;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.HandCardDetector;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-bound like the sibling services. Queue C gets cropped frames, and a single frame
 * switches into the ready phase.
 */
public class Child_Xlsxmj_PdkErService extends B_PdkJdService {
    private Service hostService;
    private HandCardDetector primaryWorker;
    private com.ixtazo.mn.yhp.h.f.ae.cardscan.OutCardCutter secondaryWorker;
    private com.ixtazo.mn.yhp.ocr9.OcrThread tertiaryWorker;
    boolean workerStarted = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread primaryWorkerThread;
    private Thread tertiaryWorkerThread;

    /**
     * A true call starts the capture loop and primary and tertiary threads not still alive.
     */
    public void setCapturing(boolean enabled) {
        if (enabled) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            this.resetGame();
        }

        this.primaryWorker.setLandscape(enabled);
        // Stopped unconditionally. The capture loop alone decides when it runs, and workerStarted
        // records that.
        this.secondaryWorker.setLandscape(false);
        this.tertiaryWorker.setLandscape(enabled);
        if (enabled) {
            primaryWorkerThread = WorkerThreads.startUnlessAlive(primaryWorkerThread, this.primaryWorker);
            tertiaryWorkerThread = WorkerThreads.startUnlessAlive(tertiaryWorkerThread, this.tertiaryWorker);
        }

        // Cleared on both transitions so no earlier frames are processed.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String message;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. running is assigned before setCapturing
        // because the new loop tests it immediately.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            message = "aaa";
        } else {
            this.running = false;
            message = "bbbbb";
        }

        Log.e("aaa", message);
        this.setCapturing(this.running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initProjection(this.getApplicationContext());
        this.hostService = this;
        this.tertiaryWorker = new com.ixtazo.mn.yhp.ocr9.OcrThread(this, this);
        this.primaryWorker = new HandCardDetector(this, this);
        this.secondaryWorker = new com.ixtazo.mn.yhp.h.f.ae.cardscan.OutCardCutter(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    // Captures frames while in landscape and feeds them to the recognition queues
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    // A 55 ms pause keeps capture near 18 frames per second.
                    Thread.sleep(55);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(720);
                    if (frame != null) {
                        Log.e("检测图高", frame.getHeight() + "");
                        // Until widthScale and pivotX are non-zero, each frame goes to layout
                        // setup below.
                        if (widthScale != 0.0D && pivotX != 0.0F) {
                            if (!active) {
                                if (workerStarted) {
                                    secondaryWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                // The size check caps the queue at MAX_QUEUE_SIZE. Excess frames
                                // are discarded.
                                if (bitmapQueueC.size() < MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(cropped);

                                }
                                continue;
                            }
                            // The first active frame clears the queues, sets ready and is skipped.
                            // Only later frames are queued.
                            if (!ready && active) {
                                clearQueues();
                                ready = true;
                                Log.e("", "找底牌");
                                continue;
                            }
                            if (ready && active) {
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }

                                // workerStarted ensures one secondary thread per active phase. It
                                // is reset when activity ends.
                                if (!workerStarted) {
                                    secondaryWorker.setLandscape(true);
                                    new Thread(secondaryWorker).start();
                                    workerStarted = true;
                                }

                                frame.copy(frame.getConfig(), true);
                                // J holds the cropped region while H holds the full frame.
                                if (bitmapQueueJ.size() < MAX_QUEUE_SIZE) {
                                    Bitmap bitmap=  ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(bitmap);
                                }
                                if (bitmapQueueH.size() < MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(frame);
                                }
                                checkGameOver();
                            }
                            continue;
                        }
                        ServiceLayoutHelper2.applyServiceLayout(frame, "Child_Xlsxmj_PdkErService", "jj", "jj",hostService);
                        // Both workers get the same layout values. Only the final array differs:
                        // floats for primary, ints for secondary.
                        primaryWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                        secondaryWorker.applyConfig(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                    }
                } catch (Exception e) {
                    // Errors abandon only the current frame. The loop continues while running
                    // stays true.
                    e.printStackTrace();
                }

            }

            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
