/*
 * Captures the screen in a background loop while the device is in landscape, crops frames by ratio
 * and passes them to recognizer threads through shared queues. onConfigurationChanged sets running
 * and calls setCapturing. setCapturing either starts the capture, dealWorker and dealRecognizer
 * threads or calls resetGame, and then empties bitmapQueueC, bitmapQueueH and bitmapQueueJ. While
 * widthScale or pivotX is zero, the loop measures the layout and configures dealWorker and
 * dealProcessor. After that, the inherited active and ready flags decide what happens to each
 * frame: it is cropped into bitmapQueueC, or it starts a round by clearing queues, or it feeds
 * bitmapQueueJ and bitmapQueueH while dealProcessor runs.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.hzmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Hzmj_PdkService extends B_PdkJdService {

    /**
     * Loop condition of CaptureLoop. It is volatile because the main thread writes it in
     * onConfigurationChanged and onDestroy while the capture thread reads it on every pass.
     */
    private volatile boolean running = false;

    /**
     * Marks that a dealProcessor thread has been started, so the loop starts only one per round.
     * It is reset by setCapturing and whenever a frame arrives while active is false.
     */
    boolean recognizing = false;

    private Service service;


    private OcrThread dealRecognizer;
    private PdkRecognizer dealWorker;
    private OutRegionReader dealProcessor;
    private Thread captureThread;
    private Thread dealWorkerThread;
    private Thread dealRecognizerThread;

    /**
     * setLandscape works as the run switch of each worker: dealWorker and dealRecognizer follow
     * value, while dealProcessor is always switched off. dealProcessor is restarted later by the
     * loop, because recognizing is cleared alongside it.
     */
    public void setCapturing(boolean value) {

        if (value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        dealWorker.setLandscape(value);
                dealProcessor.setLandscape(false);
                recognizing = false;
        dealRecognizer.setLandscape(value);

        if (value) {
            dealWorkerThread = WorkerThreads.startUnlessAlive(dealWorkerThread, dealWorker);
            dealRecognizerThread = WorkerThreads.startUnlessAlive(dealRecognizerThread, dealRecognizer);
        }
        // The queues are cleared after the threads start, so frames captured just before this
        // point are discarded.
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
                    Thread.sleep(48);
                    long loopStart = System.currentTimeMillis();

                    // A null frame skips the rest of the pass.
                    Bitmap screenshot = captureFrame(612);

                    if (screenshot != null) {
                            // layout not measured yet: apply it and configure the workers
                            if (widthScale == 0 || pivotX == 0) {
                                // The fields read below, such as widthScale and pivotX, must be
                                // nonzero after this call; otherwise every later frame returns to
                                // this branch.
                                ServiceLayoutHelper2.applyServiceLayout(
                                        screenshot,
                                        "Child_Hzmj_PdkService",
                                        "jj",
                                        "jj",
                                        service);
                                // When sourceKey contains either marker, columnCount is overridden
                                // to 830. The override sits after the layout call so it replaces
                                // whatever that call left, and before dealWorker.configure reads
                                // the value.
                                if (sourceKey.contains("十五张")||sourceKey.contains("15张")) {
                                    columnCount = 830;
                                }

                                Log.e("跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);

                                // Both configure calls read the fields just filled in, so they
                                // must follow the layout call.
                                dealWorker.configure(
                                        widthScale, heightScale,
                                        columnCount, rowCount,
                                        floatArrayData,
                                        50, 0, 1
                                );
               dealProcessor.configure(
                            widthScale, heightScale,
                            regionRight, regionBottom,
                            offsetX, offsetZ, offsetY,
                            sizeWidth, sizeHeight, sizeDepth,
                            intArrayData,
                            30, 70, 100, 112, 1
                                );
                            } else {
                                screenshot.getHeight();
                                // Outside a round, dealProcessor is stopped once and cropped
                                // frames go to bitmapQueueC. A waiting reader is woken through
                                // that queue's monitor. The crop is made only when the queue has
                                // room, so a full queue costs no cropping.
                                if (!active) {
                                    if (recognizing) {
                                        dealProcessor.setLandscape(false);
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

                                // On the first active frame, clearQueues runs, ready becomes true
                                // and the frame is dropped.
                                if (!ready && active) {
                                    clearQueues();
                                    ready = true;
                                    Log.e("","找底牌");
                                    continue;
                                } else if (ready && active) {
                                    // bitmapQueueG is emptied on every frame of a round.
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!recognizing) {
                                        dealProcessor.setLandscape(true);
                                        // A fresh dealProcessor thread starts once per round,
                                        // because recognizing is reset whenever active goes false
                                        // or setCapturing runs.
                                        new Thread(dealProcessor).start();
                                        recognizing = true;
                                    }
                                    // bitmapQueueJ gets the crop and bitmapQueueH gets the whole
                                    // frame. Neither queue is notified, so their readers must
                                    // poll. The frame in bitmapQueueH is the same Bitmap the crop
                                    // was taken from.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(
                                                screenshot,
                                                pivotY, pivotX,
                                                regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                    }

                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(screenshot);
                                    }

                                    // Runs once per round frame, after both offers.
                                    checkGameOver();
                                }
                            }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt of the sleep, is printed and the loop
                    // continues. Only running turning false stops it.
                    e.printStackTrace();
                }
            }

            Log.i("", threadName + "截屏线程 stop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the device is in landscape and capture is already running, the method returns early
        // so threads are not started twice. Any other orientation stops capture and calls
        // resetGame again, even when capture was already off.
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
        // initProjection runs before the three workers are built. setCapturing dereferences all
        // three, so it cannot run before onCreate ends.
        initProjection(getApplicationContext());

        service = this;

        dealRecognizer = new OcrThread(this, this);
        dealWorker = new PdkRecognizer(this, this);
        dealProcessor = new OutRegionReader(this, this);

        // The processor count is only printed.
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
    }

    @Override
    public void onDestroy() {
        // Stops the pipeline only if capture was on.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

}
