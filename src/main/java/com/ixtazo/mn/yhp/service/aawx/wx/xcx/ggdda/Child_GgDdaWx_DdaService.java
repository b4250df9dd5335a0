/*
 * Captures the screen in a background loop while the device is in landscape and hands each frame
 * to worker threads through shared queues. onConfigurationChanged flips running5 and calls
 * setCapturing. setCapturing either starts the capture thread and the ocrWorker and cardWorker
 * threads or calls resetGame, and in both cases empties the queues. On the first usable frame the
 * loop builds a CardConfig from the frame size and gives it to screenInfo and two workers. After
 * that, the inherited running and ready flags decide where each frame goes: frameQueueA, a round
 * start that clears queues, or frameQueueF and frameQueueH while frameProcessor runs.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_DdaService;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardLayoutBean;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardConfig;
import com.ixtazo.mn.yhp.recognize.CropThread;
import com.ixtazo.mn.yhp.recognize.RecognizeThread;
import com.ixtazo.mn.yhp.recognize.SpCardWorker;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service whose loop sends frames to different queues depending on running
 * and ready. Capture runs only while the device is in landscape.
 */
public class Child_GgDdaWx_DdaService extends B_DdaService {

    /**
     * Loop condition of CaptureLoop. It is volatile because onConfigurationChanged and onDestroy
     * write it on the main thread while the capture thread reads it on every pass. Setting it
     * false ends the loop at its next check, after the current frame finishes.
     */
    private volatile boolean running5 = false;
    /**
     * True while a frameProcessor thread has been started and not stopped, so the loop starts only
     * one such thread. setCapturing and the capture loop both write it without volatile or
     * locking.
     */
    boolean recognizing = false;



    private Service service;
    private CardLayoutBean screenInfo;


    private CropThread frameProcessor;
    private RecognizeThread cardWorker;
    private SpCardWorker ocrWorker;

    private Thread captureThread;
    private Thread ocrThread;
    private Thread cardThread;


    /**
     * With value true, the capture thread named "ocr" is started only if it is not already alive;
     * with false, resetGame runs. In both cases frameProcessor is stopped and recognizing is
     * cleared, so the loop starts a fresh frameProcessor thread on the next round frame. The three
     * queues are emptied last.
     */
    public void setCapturing(boolean value) {

        if (value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        ocrWorker.setLandscape(value);
        frameProcessor.setRunning(false);
        recognizing = false;
        cardWorker.setRunning(value);

        if (value) {
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, ocrWorker);
            cardThread = WorkerThreads.startUnlessAlive(cardThread, cardWorker);
        }
        frameQueueA.clear();
        frameQueueF.clear();
        frameQueueH.clear();
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running5) {
                try {
                    Thread.sleep(50);
                    long loopStart = System.currentTimeMillis();

                    // A null frame skips the rest of the pass, and the loop sleeps and tries
                    // again.
                    Bitmap screenshot = captureBitmap(720);

                    if (screenshot != null) {
                        // layout for this service not applied yet: build it from the frame size
                        if (!screenInfo.getServiceName().contains(
                                "Child_GgDdaWx_DdaService")) {
                            // Height is passed before width. The frame that builds the config is
                            // never queued, so it serves only for layout.
                            CardConfig newConfig = new CardConfig(
                                    screenshot.getHeight(),
                                    screenshot.getWidth(),
                                    "Child_GgDdaWx_DdaService");
                            // For a 1152 by 2376 screen the config is rebuilt under the "_qu"
                            // name, and the CardConfig built just above is discarded.
                            if (screenWidth == 1152 && screenHeight==2376) {
                                newConfig = new CardConfig(
                                        screenshot.getHeight(),
                                        screenshot.getWidth(),
                                        "Child_GgDdaWx_DdaService_qu");
                            }

                            // screenInfo and both workers get the same config, so they agree on
                            // the layout. Later frames take the else branch once screenInfo's
                            // service name contains the class name.
                            screenInfo.copyFrom(newConfig);

                            ocrWorker.applyConfig(newConfig);
                            frameProcessor.applyConfig(newConfig);
                        } else {
                            // Outside a round, frameProcessor is stopped once and frames go only
                            // to frameQueueA. When that queue already holds MAX_QUEUE_SIZE frames,
                            // the frame is dropped.
                            if (!running) {
                                if (recognizing) {
                                    frameProcessor.setRunning(false);
                                    recognizing = false;
                                }
                                if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueA.offer(screenshot);
                                    // notify needs the monitor of frameQueueA, so it wakes a
                                    // reader waiting on that same object. Without the synchronized
                                    // block, notify throws IllegalMonitorStateException.
                                    synchronized (frameQueueA) {
                                        frameQueueA.notify();
                                    }
                                }
                                // continue goes back to the top of the loop, which still sleeps 50
                                // ms before the next capture.
                                continue;
                            }

                            // This is the first frame after running turns true. Queues are partly
                            // cleared, ready is set, and the frame itself is dropped, so queueing
                            // starts with the next frame.
                            if (!ready && running) {
                                clearQueuesPartial();
                                ready = true;
                                continue;
                            } else if (ready && running) {
                                // frameQueueE is emptied on every frame of a round.
                                frameQueueE.clear();
                                if (!recognizing) {
                                    frameProcessor.setRunning(true);
                                    // A new Thread is created each time recognizing goes from
                                    // false to true. For example, this happens once per round,
                                    // because the !running branch and setCapturing reset
                                    // recognizing.
                                    new Thread(frameProcessor).start();
                                    recognizing = true;
                                }
                                // A separate mutable copy is made, so frameQueueF and frameQueueH never
                                // share one Bitmap. The copy is made even when frameQueueH is full.
                                Bitmap clone = screenshot.copy(
                                        screenshot.getConfig(), true);
                                if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueF.offer(screenshot);
                                    synchronized (frameQueueF) {
                                        frameQueueF.notify();
                                    }
                                }

                                // Nothing is notified here, so whatever reads frameQueueH has to poll
                                // it.
                                if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueH.offer(clone);
                                }

                                // Runs once per round frame, after both offers.
                                checkEndOfRound();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt of the sleep, is printed and the loop
                    // continues. Only running5 turning false stops it.
                    e.printStackTrace();
                }
            }


            Log.i("", threadName + "截屏线程 stop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the device is in landscape and capture is already running, the method returns early,
        // so threads are not started twice. Any other orientation stops capture and calls
        // resetGame again, even when capture was already off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running5) {
                return;
            }
            running5 = true;
            Log.e("aaa", "aaa");
        } else {
            running5 = false;
            Log.e("aaa" ,"bbbbb");
        }
        setCapturing(running5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initScreenCapture runs before the workers exist. setCapturing dereferences all three
        // workers, so it cannot run before onCreate ends.
        initScreenCapture(getApplicationContext());

        service = this;

        screenInfo = new CardLayoutBean();
        ocrWorker = new SpCardWorker(this, this);
        frameProcessor = new CropThread(this, this);
        cardWorker = new RecognizeThread(this, this);

        // The processor count is only printed; nothing else uses it.
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
    }

    @Override
    public void onDestroy() {
        // The pipeline is stopped only if capture was on; otherwise setCapturing and resetGame are
        // skipped.
        if (running5) {
            running5 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

}
