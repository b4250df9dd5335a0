/*
 * Reads card-game frames from the screen while the device is in landscape and passes them to three
 * worker objects through bounded bitmap queues. onConfigurationChanged sets the volatile landscape
 * flag and calls setCapturing. setCapturing either starts the CaptureLoop, detector and
 * imageProcessor threads, or resets the game and clears the queues. CaptureLoop first measures the
 * layout from one frame and configures the workers. After that it sorts each frame by the
 * inherited active and ready flags: frames before a hand go to bitmapQueueC, one frame triggers a
 * clearing step, and later frames go to bitmapQueueJ and bitmapQueueH while screenWorker runs.
 * onCreate must run first, because the other methods use the workers it builds.
 */
package com.ixtazo.mn.yhp.service.acttl.jxqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Jxqp_PdkErService extends DdzJdService {
    
    /**
     * The three workers are built once in onCreate and reused across every start and stop.
     * detector and imageProcessor keep threads stored in fields, while screenWorker gets a new
     * Thread each time a hand becomes ready.
     */
    private PdkRecognizer detector;
    private OcrThread imageProcessor;
    private OutRegionReader screenWorker;
    /**
     * Kept so CaptureLoop can pass the service to the layout helper.
     */
    private Service service;
    /**
     * The main thread writes this in the lifecycle callbacks and CaptureLoop reads it as its loop
     * condition, so it is volatile. Clearing it ends the capture thread after its current pass.
     */
    private volatile boolean landscape = false;
    /**
     * Only CaptureLoop uses this. It records whether screenWorker has been switched on for the
     * current hand, so screenWorker is started once per hand and switched off once when the hand
     * ends.
     */
    boolean capturing28 = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread imageProcessorThread;

    public Child_Jxqp_PdkErService() {
    }

    /**
     * With running false this calls resetGame but does not stop the capture thread directly. Both
     * callers clear landscape first, so CaptureLoop leaves its loop by itself.
     */
    public void setCapturing(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();  // from base class
        }
        detector.setLandscape(running);
        // screenWorker is switched off here in both directions; only CaptureLoop switches it on,
        // once a hand is ready.
        screenWorker.setLandscape(false);
        imageProcessor.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, imageProcessor);
        }
        // Clearing the queues drops frames left over from the previous session, so a restart does
        // not work on old images.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String msg;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event returns early, so the threads are not started twice. For
            // example, portrait, landscape, landscape starts capture once. Any other orientation
            // stops and resets every time, even when capture is already off.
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
        setCapturing(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        imageProcessor = new OcrThread(this, this);
        detector = new PdkRecognizer(this, this);
        screenWorker = new OutRegionReader(this, this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cores);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Each pass sleeps 50 ms before capturing, so the loop handles fewer than 20 frames a
            // second.
            while (landscape) {
                try {
                    Thread.sleep(50L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(612);
                    if (bitmap != null) {
                        // Layout not measured yet: derive it from this frame and configure the workers
                        if (widthScale == 0.0 || pivotX == 0.0f) {
                            ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Jxqp_PdkErService", "jj", "jj", service);
                            // If sourceKey contains either of these texts, columnCount is set to
                            // 900 before it is passed to detector.configure.
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 900;
                            }
                            detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
                            screenWorker.configure(widthScale, heightScale, regionRight, regionBottom,
                                    offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth,
                                    intArrayData, 50, 100, 145, 160, 1);
                            // The frame used for measuring is not queued; routing starts with the
                            // next pass.
                            continue;
                        }
                        bitmap.getHeight();
                        if (!active) {
                            // When the hand is over, screenWorker is switched off once and the
                            // flag is reset so the next hand can start it again.
                            if (capturing28) {
                                screenWorker.setLandscape(false);
                                capturing28 = false;
                            }
                            // When the queue is full the frame is dropped instead of waiting, so a
                            // slow consumer never blocks capture.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                            }
                            continue;
                        }
                        // Runs once at the start of a hand: it clears the queues from the previous
                        // phase, sets ready, and skips this frame.
                        if (!ready && active) {
                            clearQueues();
                            ready = true;
                            Log.e("", "找底牌");
                            continue;
                        }
                        if (ready && active) {
                            // bitmapQueueG is emptied on every frame while the hand is in play.
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            if (!capturing28) {
                                screenWorker.setLandscape(true);
                                new Thread(screenWorker).start();
                                capturing28 = true;
                            }
                            bitmap.copy(bitmap.getConfig(), true);
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                // bitmapQueueH gets the uncropped frame, while bitmapQueueJ gets a
                                // cropped image of the same frame.
                                bitmapQueueH.offer(bitmap);
                            }
                            checkAutoEnd();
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
