/*
 * Captures the screen in a background loop while in landscape and sends frames to card readers
 * through static bitmap queues from the base class. onConfigurationChanged sets running and calls
 * setRunning, which starts a new capture thread and the spCardReader and ocrThread threads, or
 * resets the game, then empties queues A, F and J. The loop measures the layout once and passes it
 * to both readers, then moves through three phases using the inherited isStarted and isReady
 * flags. outCardReader gets its own thread, launched by the loop once per ready phase.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.san.B_Eqw_sanService;
import com.ixtazo.mn.yhp.card.reader.OcrThread;
import com.ixtazo.mn.yhp.card.reader.OutCardReader;
import com.ixtazo.mn.yhp.card.reader.SpCardReader;
import com.ixtazo.mn.yhp.cardlayout.CardLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_EqwService extends B_Eqw_sanService {

    /**
     * Set by the rotation and destroy callbacks, polled by the capture loop every pass; false ends
     * every capture loop.
     */
    private volatile boolean running = false;

    private SpCardReader spCardReader;
    private OutCardReader outCardReader;
    private OcrThread ocrThread;


    private Service mService;

    boolean threadStarted = false;

    /**
     * Volatile because each loop compares it with its own thread; setRunning overwrites it on
     * every start.
     */
    private volatile Thread captureThread;
    private Thread spReaderThread;
    private Thread ocrReaderThread;


    /**
     * 启动停止设置
     */
    public void setRunning(boolean status) {
        if (status) {
            // A new capture thread is started on every start call; any older loop sees
            // captureThread no longer equals its own thread and exits at its next check.
            captureThread = new Thread(new CaptureLoop(), "ocr");
            captureThread.start();
        } else {
            this.resetGame();
        }
        spCardReader.setLandscape(status);
        // outCardReader is turned off on start as well as stop; only the capture loop turns it on
        // in the ready phase.
        outCardReader.setLandscape(false);
        ocrThread.setLandscape(status);
        if (status) {
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, spCardReader);
            ocrReaderThread = WorkerThreads.startUnlessAlive(ocrReaderThread, ocrThread);
        }

        // A, F and J are cleared on start and stop so frames from an old session are not read; G
        // is emptied by the capture loop.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueJ.clear();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated landscape events while running return early; leaving landscape sets running
        // false and calls setRunning(false).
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
        setRunning(running);
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // Both tests must hold: running, and being the newest capture thread, so only one loop
            // keeps queueing frames after a restart.
            while (running && captureThread == Thread.currentThread()) {
                try {
                    Thread.sleep(50);
                    long e_time = System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(684);
                    // continue still goes back through the loop test, so the next pass sleeps 50
                    // ms again before capturing.
                    if (bitmap == null) continue;
                    // Both scaleX and cropLeft must be non-zero before any frame is queued;
                    // otherwise the layout is measured again on this frame.
                    if (scaleX != 0 && cropLeft != 0) {
                        Bitmap tempBitmap;
                        int h = bitmap.getHeight();
                        // When not started, a cropped frame goes to A, the detector is switched
                        // off if it was on, and the rest of the pass is skipped.
                        if (!isStarted) {
                            if (threadStarted) {
                                outCardReader.setLandscape(false);
                                threadStarted = false;
                            }
                            // Queues are bounded by MAX_QUEUE_SIZE; a frame arriving at a full
                            // queue is dropped instead of waited on.
                            if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                tempBitmap = bitmapCropper.cropByRatio(bitmap, cropTop, cropLeft, cropRight, cropBottom);
                                bitmapQueueA.offer(tempBitmap);
                            }
                            continue;
                        }
                        // The first started frame only trims the queues and sets isReady itself,
                        // so from the next frame on the ready path runs.
                        if (!isReady) {
                            clearPartialQueues();
                            isReady = true;
                            Log.e("", "找底牌");
                            continue;
                        }
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }
                        // A new Thread object is needed each ready phase, as a Thread can only be
                        // started once; the same outCardReader Runnable is reused.
                        if (!threadStarted) {
                            outCardReader.setLandscape(true);
                            new Thread(outCardReader).start();
                            threadStarted = true;
                        }
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            tempBitmap = bitmapCropper.cropByRatio(bitmap, cropTop, cropLeft, cropRight, cropBottom);
                            bitmapQueueJ.offer(tempBitmap);
                        }
                        // F receives the uncropped frame itself, while J gets a crop of it.
                        if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueF.offer(bitmap);
                        }
                        // checkWin runs on every ready frame, whether or not either queue took the
                        // frame.
                        checkWin();
                    } else {
                        // Layout not measured yet: measure it and pass the regions to the readers
                        CardLayoutHelper.applyLayout(bitmap, "Child_Wl_EqwService", "jj", "jj", mService);
                        Log.e("eqw", "TOP=" + cropLeft + ",H=" + virtualHeight + "," + virtualWidth);
                        spCardReader.setParams(scaleX, scaleY, virtualWidth, virtualHeight, regionWeights, 50, 0, 1);
                        outCardReader.setParams(scaleX, scaleY, swipeLeftX, swipeRightX, swipePopX, longLeftX, longRightX, longSwipeX, longPopX, longSwipeY, regionIndexes, 50, 95, 142, 160, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.i("", threadName + "截屏线程 stop");
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Display setup comes first; the three readers must exist before any rotation event, since
        // setRunning uses them without null checks.
        initDisplay(getApplicationContext());
        mService = this;
        ocrThread = new OcrThread(this, this);
        spCardReader = new SpCardReader(this, this);
        outCardReader = new OutCardReader(this, this);

        int physicalProcessorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + physicalProcessorCount);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setRunning(false);
        }
        super.onDestroy();
    }

}
