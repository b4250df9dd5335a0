/*
 * Runs a landscape-only screen-capture loop that grabs a frame every 50 ms and routes whole,
 * uncropped bitmaps into shared frame queues read by recognizer workers. Orientation changes set
 * the volatile running flag and call setCapturing. That call either starts the loop and two worker
 * threads or resets the game, and it always clears frameQueue1, frameQueue6 and frameQueue8.
 * Frames go to frameQueue1 until handActive is set, to scanBottomCards until bottomCardsReady is
 * set, and then to frameQueue6 and frameQueue8 while the region worker runs. While ratioX or
 * offsetX is zero, each frame goes to layout adjustment and worker configuration instead.
 */
package com.ixtazo.mn.yhp.service.actself.ttddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_TtDdzService extends BaseDdzService {
    /**
     * Only the capture loop touches this flag. It marks that the region worker has been switched
     * on for the current hand.
     */
    boolean captureStarted = false;
    /**
     * Written by lifecycle callbacks on the main thread and polled by the loop thread. Being
     * volatile, a false write is seen at the next loop check.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread ocrWorkerThread;
    private CardReader recognizer;
    private OcrThread ocrWorker;
    private CardRegionThread resultWorker;

    private Service ownerService;
    /**
     * The game the bottom cards are looked for under (detectBottomCards); a child on another
     * platform sets its own.
     */
    protected String bottomGame = "ttddz";

    /**
     * Starts or stops a capture round. The new loop thread reads running, so running must already
     * be true or the thread ends at once. A true call starts only threads not still alive.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureLoop(), "ocr");

        } else {
            resetGame();

        }

        recognizer.setLandscape(capturing);
        // The region worker is switched off on every call. The capture loop turns it on once the
        // bottom cards are ready.
        resultWorker.setLandscape(false);
        ocrWorker.setLandscape(capturing);

        // Only a true call starts threads. A false call relies on resetGame and
        // setLandscape(false) and does not interrupt any thread.
        if (capturing) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, this.recognizer);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, this.ocrWorker);

        }


        // The queues are emptied whether starting or stopping, so frames from before this call are
        // dropped.
        this.frameQueue1.clear();
        this.frameQueue6.clear();
        this.frameQueue8.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String debugMessage;
        // Determine layout orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Extra landscape events while running return here without touching threads or queues.
            if (this.running) {
                return;
            }
            this.running = true;
            debugMessage = "aaa";
        } else {
            // Any non-landscape orientation stops the round. The loop leaves once its current
            // iteration ends.
            this.running = false;
            debugMessage = "bbb";
        }

        // Log current state.
        android.util.Log.e("aaa", debugMessage);

        // Toggle capture based on orientation.
        boolean captureState = this.running;
        setCapturing(captureState);
    }

    @Override
    public void onDestroy() {
        // A stop runs only if a round is active. running is cleared first so the loop quits at its
        // next check.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    /**
     * Producer loop that runs until running is false, sleeping 50 ms before each capture.
     */
    class ScreenCaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    Thread.sleep(50);

                    long time = System.currentTimeMillis();

                    Bitmap bitmap = captureScreen(0);

                    if (null != bitmap) {

                        // Nonzero ratioX and offsetX are taken as set-up geometry. Otherwise the
                        // frame goes to the adjustment branch below.
                        if ((ratioX != 0) && (offsetX != 0)) {
                            int mHeighpixels = bitmap.getHeight();

                            if (!handActive) {
                                // When the hand is no longer active, the region worker is switched
                                // off once and captureStarted is cleared for the next hand.
                                if (captureStarted) {
                                    resultWorker.setLandscape(false);
                                    captureStarted = false;
                                }

                                // Each queue holds at most 20 frames, and a full queue drops the
                                // new frame instead of waiting.
                                if (frameQueue1.size() < 20) {
                                    Bitmap localBitmap = bitmap;
                                    frameQueue1.offer(localBitmap);
                                    // Holding the queue's monitor is required for notify. The call
                                    // wakes one thread waiting on that queue object.
                                    synchronized (frameQueue1) {
                                        frameQueue1.notify();
                                    }
                                }
                            } else {


                                if (!bottomCardsReady) {
                                    // bottomGame selects the game passed to scanBottomCards, so a
                                    // subclass changes it without overriding this loop.
                                    // clearQueuesPartial then runs on every frame of this phase.
                                    scanBottomCards(bitmap, mHeighpixels,bottomGame);
                                    clearQueuesPartial();

                                } else if (bottomCardsReady && handActive) {

                                    if (!captureStarted) {

                                        resultWorker.setLandscape(true);
                                        // Each new hand starts another Thread on the same
                                        // resultWorker runnable after switching it on.
                                        new Thread(resultWorker).start();
                                        captureStarted = true;
                                    }

                                    // copy with true gives a separate mutable Bitmap, so
                                    // frameQueue6 gets the captured bitmap and frameQueue8 the
                                    // copy, and their readers do not share one object.
                                    Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);
                                    if (frameQueue6.size() < 20) {

                                        frameQueue6.offer(bitmap);
                                        synchronized (frameQueue6) {
                                            frameQueue6.notify();
                                        }
                                    }


                                    if (frameQueue8.size() < 20) {
                                        frameQueue8.offer(bitmap2);
                                        synchronized (frameQueue8) {
                                            frameQueue8.notify();
                                        }
                                    }

                                    // checkRoundEnd runs on every frame of this phase, even when
                                    // both queues were full.
                                    checkRoundEnd();
                                }
                            }


                        } else {
                            // getSimpleName gives the runtime class, so a subclass reports its own
                            // name here rather than this class's.
                            ServiceLayoutAdjuster.adjustLayout(bitmap, Child_TtDdzService.this.getClass().getSimpleName(), "jj", "jj", ownerService);
                            // Both workers receive the same inherited geometry. recognizer also
                            // gets sampleStartX, sampleStartY and floatParams, while resultWorker
                            // gets intParams, and this repeats each frame until the geometry is
                            // nonzero.
                            recognizer.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, sampleStartX, sampleStartY, floatParams);
                            resultWorker.setDetectParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
                        }
                    }


                } catch (Exception e) {
                    // Failures are printed per iteration so one bad frame does not end the loop.
                    e.printStackTrace();
                }
            }

            Log.i("", threadName + "截屏线程 stop");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Projection is initialised first, and the three workers are built here because
        // setCapturing calls all of them.
        initProjection(getApplicationContext());
        ownerService = this;
        this.ocrWorker = new OcrThread(this,this);
        this.recognizer = new CardReader(this,this);
        this.resultWorker = new CardRegionThread(this,this);


        // The processor count is printed only and drives nothing.
        int cpuNums = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cpuNums);
    }

}
