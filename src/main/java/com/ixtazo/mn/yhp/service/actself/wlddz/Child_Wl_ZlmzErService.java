/*
 * Routes captured frames every 45 ms to recognition workers, with a generation counter so each
 * start supersedes any earlier loop. The first frames measure layout and configure ocrWorker and
 * matchWorker. While no round is active, a ratio crop goes to queue C, and once ready the crop
 * goes to J and the full frame to H. An active but not yet ready frame only clears the queues and
 * sets ready itself. Orientation changes start and stop capture, and onDestroy stops it if still
 * running.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_ZlmzErService extends DdzJdService {
    private OcrThread recognizer;
    private PdkRecognizer ocrWorker;
    private OutRegionReader matchWorker;

    private volatile boolean running = false;
    /**
     * Incremented on every start. Each frame loop records the value when it is built and exits
     * once the two differ. Example: the first start makes it 1 and the second makes it 2, so the
     * loop holding 1 stops on its next check.
     */
    private volatile int loopGeneration = 0;
    private Thread ocrWorkerThread;
    private Thread recognizerThread;
    private Service hostService;

    /**
     * Each start makes a new loop thread instead of reusing a live one; the generation check
     * retires the old loop.
     */
    public void setCapturing(boolean capturing) {
        if (!capturing) {
            resetGame();
        } else {
            // The increment comes before new ZlmzErFrameLoop(), whose field initializer then
            // captures the new value.
            loopGeneration++;
            Thread frameLoopThread = new Thread(new ZlmzErFrameLoop(), "ocr");
            frameLoopThread.start();
        }
        ocrWorker.setLandscape(capturing);
        // matchWorker stays off here; the frame loop turns it on once per round.
        matchWorker.setLandscape(false);
        recognizer.setLandscape(capturing);

        if (capturing) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    /**
     * Set when matchWorker is launched on the first ready frame, and cleared on the first inactive
     * frame after that.
     */
    boolean restartPending = false;

    class ZlmzErFrameLoop implements Runnable {
        private final int generation = loopGeneration;

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Both conditions are checked once per pass, so a stopped or superseded loop may still
            // finish one more capture.
            while (running && generation == loopGeneration) {
                try {
                    // A 45 ms pause allows at most about 22 passes per second.
                    Thread.sleep(45);
                    long ccttSystemTime = System.currentTimeMillis();

                    Bitmap croppedBitmap = captureFrame(720);
                    if (croppedBitmap != null) {

                        // no layout measured yet: apply it and configure the workers
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutHelper2.applyServiceLayout(croppedBitmap, "Child_Wl_ZlmzErService", "jj", "jj", hostService);
                            // When sourceKey contains either marker, columnCount is replaced with
                            // 1090 before the workers are configured, so ocrWorker receives the
                            // override.
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1090;
                            }
                            ocrWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);
                            matchWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 50, 95, 130, 165, 1);

                            // Logs the frame size used for this layout. The continue keeps the
                            // measuring frame out of the queues.
                            Logger.writeLog("Imgw=" + croppedBitmap.getWidth() + ",ImgH= " + croppedBitmap.getHeight());
                            continue;
                        }
                        if (!active) {
                            if (restartPending) {
                                matchWorker.setLandscape(false);
                                restartPending = false;
                            }
                            int bitmapQueueSize = bitmapQueueC.size();
                            if (bitmapQueueSize < BitmapHelper.MAX_QUEUE_SIZE) {
                                // Only the region cut by cropByRatio from pivotY, pivotX,
                                // regionTop and regionLeft goes to C, and the crop is made only
                                // when C has room.
                                Bitmap cropped = ocrRecognizer.cropByRatio(croppedBitmap, pivotY, pivotX,  regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                            continue;
                        }
                        if (!ready && active) {
                            // Because ready is set here, this branch runs for a single frame per
                            // round. The queues are cleared once, and the next frame takes the
                            // ready branch.
                            clearQueues();
                            ready = true;

                            Log.e("", "找底牌");
                            continue;
                        }
                        if (ready && active) {
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            // matchWorker gets a new thread only on the first ready frame of each
                            // round.
                            if (!restartPending) {
                                matchWorker.setLandscape(true);
                                new Thread(matchWorker).start();
                                restartPending = true;
                            }
                            // J gets a cropped frame with no notify, while H below gets the full
                            // frame plus a notify on its monitor.
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(croppedBitmap, pivotY, pivotX,  regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(croppedBitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }


                            // Runs after each ready frame, whether or not either queue had room.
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

    ;

    /**
     * Landscape starts capture once and repeated landscape events are ignored; any other
     * orientation stops the loop at its next check and resets the game.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(running);
    }

    /**
     * The workers are built after initProjection, and capture waits for a landscape change.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context app = getApplicationContext();
        initProjection(app);
        hostService = this;
        recognizer = new OcrThread(this, this);
        ocrWorker = new PdkRecognizer(this, this);
        matchWorker = new OutRegionReader(this, this);

        int maxNum = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maxNum);
    }

    /**
     * Stops capture only if it is running, clearing running before the reset.
     */
    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }
}
