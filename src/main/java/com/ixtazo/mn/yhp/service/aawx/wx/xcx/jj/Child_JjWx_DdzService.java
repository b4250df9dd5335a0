/*
 * Captures the screen in a background loop while the device is in landscape and passes cropped and
 * whole frames to recognizer threads through shared queues. onConfigurationChanged sets running
 * and calls setCapturing. setCapturing either starts the capture, roundRecognizer and
 * roundProcessor threads or calls reset, and then empties bitmapQueueC, bitmapQueueH and
 * bitmapQueueJ. While widthScale or pivotX is zero, the loop applies the layout and configures
 * roundRecognizer and roundWorker. After that, the inherited active and ready flags decide what
 * happens to each frame: it is cropped into bitmapQueueC, or it triggers clearQueues and
 * setGameStarted, or it feeds bitmapQueueH, plus bitmapQueueJ while remaining is below 22, with
 * roundWorker running.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr2.OcrWorker;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.vision.reader.OutCardReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_JjWx_DdzService extends B_DdzJdService {
    /**
     * Marks that a roundWorker thread has been started, so the loop starts only one until a frame
     * with active false clears it.
     */
    boolean recognizing = false;

    /**
     * Loop condition of CaptureLoop. It is volatile because the main thread writes it and the
     * capture thread reads it on every pass.
     */
    private volatile boolean running = false;

    private Service service;

    private DdzRecognizer roundRecognizer;
    private OutCardReader roundWorker;
    private OcrWorker roundProcessor;
    private Thread captureThread;
    private Thread roundRecognizerThread;
    private Thread roundProcessorThread;

    /**
     * setLandscape works as each worker's run switch. roundRecognizer and roundProcessor follow
     * value, while roundWorker is always switched off. recognizing is left unchanged here and is
     * reset only by the capture loop's inactive branch.
     */
    public void setCapturing(boolean value) {

        if (value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }
        roundRecognizer.setLandscape(value);
                roundWorker.setLandscape(false);
        roundProcessor.setLandscape(value);

        if (value) {
            roundRecognizerThread = WorkerThreads.startUnlessAlive(roundRecognizerThread, roundRecognizer);
            roundProcessorThread = WorkerThreads.startUnlessAlive(roundProcessorThread, roundProcessor);
        }
        // The queues are emptied after the threads start, so frames captured before this point are
        // discarded.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    // Each pass sleeps 60 ms before it captures.
                    Thread.sleep(60);
                    long loopStart = System.currentTimeMillis();

                    Bitmap screenshot = captureFrame(612);
                    if (screenshot != null) {

                                // layout not measured yet: apply it and configure the workers
                                if (widthScale == 0 || pivotX == 0) {
                                    // widthScale and pivotX must be nonzero after this call;
                                    // otherwise every frame returns to this branch.
                                    ScreenAdapter.applyLayout(
                                            screenshot,
                                            "Child_JjWx_DdzService",
                                            "jj",
                                            "jj",
                                            service);
                                    roundRecognizer.configure(
                                            widthScale, heightScale,
                                            columnCount, rowCount,
                                            floatArrayData,
                                            60, 0, 1
                                    );
                                    // The middle arguments are in the order offsetX, sizeWidth,
                                    // sizeHeight, offsetY, offsetZ, sizeDepth. configure takes
                                    // them by position, so this order must match its parameters.
                                    roundWorker.configure(
                                            widthScale, heightScale,
                                            regionRight, regionBottom,
                                            offsetX, sizeWidth, sizeHeight,
                                            offsetY, offsetZ, sizeDepth,
                                            intArrayData,
                                            30, 80, 120, 155, 0
                                    );
                                } else {
                                    screenshot.getHeight();
                                    // Outside a round, roundWorker is stopped once and cropped
                                    // frames go to bitmapQueueC, whose reader is woken through the
                                    // queue's monitor. No crop is made when the queue is full.
                                    if (!active) {
                                        if (recognizing) {
                                            roundWorker.setLandscape(false);
                                            recognizing = false;
                                        }
                                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap cropped = ocrRecognizer.cropByRatio(
                                                    screenshot,
                                                    pivotY, pivotX,
                                                    regionTop, regionLeft);
                                            bitmapQueueC.offer(cropped);
                                            synchronized (bitmapQueueC) {
                                                bitmapQueueC.notify();
                                            }
                                        }
                                        continue;
                                    }

                                    // On the first active frame, clearQueues and
                                    // setGameStarted(true) run, the current value of ready is
                                    // logged, and the frame is dropped. The loop comes back here
                                    // on every frame until ready reads true.
                                    if (!ready && active) {
                                        clearQueues();
                                        setGameStarted(true);
                                        Logger.writeLog("Btm=" + ready);
                                        continue;
                                    } else if (ready && active) {
                                        // bitmapQueueG is emptied on every frame of a round.
                                        if (bitmapQueueG.size() > 0) {
                                            bitmapQueueG.clear();
                                        }
                                        if (!recognizing) {
                                            roundWorker.setLandscape(true);
                                            // A new roundWorker thread is started once per round,
                                            // when recognizing is false.
                                            new Thread(roundWorker).start();
                                            recognizing = true;
                                        }
                                        // Crops go to bitmapQueueJ only while remaining is below
                                        // 22. For example, remaining 21 queues a crop and 22 does
                                        // not. Whole frames still go to bitmapQueueH either way.
                                        if (remaining < 22) {
                                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                                Bitmap cropped = ocrRecognizer.cropByRatio(
                                                        screenshot,
                                                        pivotY, pivotX,
                                                        regionTop, regionLeft);
                                                bitmapQueueJ.offer(cropped);
                                            }
                                        }

                                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            // bitmapQueueH's reader is woken through the queue's
                                            // monitor, while bitmapQueueJ is never notified and
                                            // must be polled.
                                            bitmapQueueH.offer(screenshot);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }

                                        // Runs once per round frame, after the offers.
                                        checkEndOfRound();
                                    }
                                }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt of the sleep, is printed and the loop
                    // continues. Only running turning false ends it.
                    e.printStackTrace();
                }
            }


            Log.i("", threadName + "截屏线程 stop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the device is in landscape and capture is already running, the method returns early.
        // Any other orientation stops capture and calls reset, even when capture was already off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa" ,"bbbbb");
        }
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initProjection runs before the three workers are built. setCapturing dereferences all of
        // them, so it cannot run before onCreate ends.
        initProjection(getApplicationContext());

        service = this;

        roundProcessor = new OcrWorker(this, this);
        roundRecognizer = new DdzRecognizer(this, this);
        roundWorker = new OutCardReader(this, this);

        // The processor count is only printed.
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
    }

    @Override
    public void onDestroy() {
        // Stops the pipeline only if capture was on, so reset is skipped when it never started.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


}
