/*
 * Captures card-game frames while in landscape and sends them through bounded frame queues to a
 * reader thread, an OCR thread and a played-cards reader. setRunning starts or stops everything
 * and is driven by orientation changes and onDestroy through the volatile landscape flag.
 * CaptureLoop measures the layout once from a frame, then configures detector and screenWorker
 * with the same ratios, offsets and sample points. After that the inherited handActive and
 * bottomCardsReady flags decide the queue: frameQueue1 before a hand, frameQueue5 while the bottom
 * cards are pending, then frameQueue6 and frameQueue8 together. Each offer to a queue is followed
 * by a notify on that queue.
 */
package com.ixtazo.mn.yhp.service.acttl.wbhld;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WbhldDdzService extends BaseDdzService {
    
    /**
     * The three workers are created in onCreate, so setRunning and CaptureLoop assume onCreate has
     * already run.
     */
    private SpReadThread detector;
    private OcrThread imageProcessor;
    private PlayedCardsReader screenWorker;
    private Service service;
    /**
     * Volatile because onConfigurationChanged and onDestroy write it on the main thread while
     * CaptureLoop reads it on each pass.
     */
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread imageProcessorThread;
    /**
     * Only CaptureLoop uses this. It tracks whether screenWorker was switched on and given a
     * thread in the current hand, so that happens once per hand and is undone once when the hand
     * ends.
     */
    boolean capturing = false;

    public Child_WbhldDdzService() {
    }

    /**
     * On false this resets the game and switches detector, imageProcessor and screenWorker off.
     * The capture thread stops by itself because landscape is already false when either caller
     * gets here.
     */
    public void setRunning(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();  // from base class
        }
        detector.setLandscape(running);
        // Always false here; screenWorker is switched on only from CaptureLoop once the bottom
        // cards are ready.
        screenWorker.setLandscape(false);
        imageProcessor.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, imageProcessor);
        }
        // Leftover frames are dropped on every start and stop. frameQueue5 is not cleared here,
        // but CaptureLoop clears it when play begins.
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String msg;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the first landscape event starts capture, so landscape, landscape starts it
            // once. Every non-landscape event calls setRunning(false) again.
            if (landscape) {
                return;
            }
            landscape = true;
            msg = "aaa";
        } else {
            landscape = false;
            msg = "bbbbb";
        }
        Log.e("aaa", msg);
        setRunning(landscape);
    }

    @Override
    public void onDestroy() {
        // Stops capture only if it is running, then lets the base class finish.
        if (landscape) {
            landscape = false;
            setRunning(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        imageProcessor = new OcrThread(this, this);
        detector = new SpReadThread(this, this);
        screenWorker = new PlayedCardsReader(this, this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cores);
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    // A 30 ms sleep each pass allows up to about 33 frames a second, before
                    // capture time is counted.
                    Thread.sleep(30L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureScreen(0);
                    if (bitmap != null) {
                        // Layout not measured yet: derive it from this frame and configure the workers
                        if (ratioX == 0.0 || offsetX == 0.0f) {
                            ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_WbhldDdzService", "jj", "jj", service);
                            detector.configure(ratioX, ratioY,
                                    offsetX, offsetY, regionWidth, regionHeight, paddingX,
                                    sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF,
                                    sampleOffsetC, sampleOffsetD, sampleOffsetG,
                                    sampleStartX, sampleStartY, floatParams);
                            screenWorker.setParams(ratioX, ratioY, offsetX, offsetY,
                                    regionWidth, regionHeight, paddingX,
                                    sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF,
                                    sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
                            // The frame used for measuring is not queued.
                            continue;
                        }
                        if (!handActive) {
                            // When a hand ends, screenWorker is switched off once and the flag is
                            // reset for the next hand.
                            if (capturing) {
                                screenWorker.setLandscape(false);
                                capturing = false;
                            }
                            // A full queue drops the new frame, so capture never waits on a slow
                            // reader.
                            if (frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue1.offer(bitmap);
                                // The lock is held because Java requires it for notify; one thread
                                // waiting on frameQueue1 is woken.
                                synchronized (frameQueue1) {
                                    frameQueue1.notify();
                                }
                            }
                            continue;
                        }
                        // Until the bottom cards are ready, each frame clears part of the queues
                        // and goes to frameQueue5.
                        if (!bottomCardsReady && handActive) {
                            clearQueuesPartial();
                            if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue5.offer(bitmap);
                                synchronized (frameQueue5) {
                                    frameQueue5.notify();
                                }
                            }
                            continue;
                        }
                        if (bottomCardsReady && handActive) {
                            // Frames waiting for the bottom-card step are discarded once play
                            // begins.
                            if (frameQueue5.size() > 0) {
                                frameQueue5.clear();
                            }
                            if (!capturing) {
                                screenWorker.setLandscape(true);
                                new Thread(screenWorker).start();
                                capturing = true;
                            }
                            // frameQueue6 gets the original frame and frameQueue8 gets this
                            // separate mutable copy, so the two queues never hold the same Bitmap
                            // object.
                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                            if (frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue6.offer(bitmap);
                                synchronized (frameQueue6) {
                                    frameQueue6.notify();
                                }
                            }
                            if (frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue8.offer(copy);
                                synchronized (frameQueue8) {
                                    frameQueue8.notify();
                                }
                            }
                            // Runs on every frame while the hand is active, after both queues have
                            // been offered the frame.
                            checkRoundEnd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
