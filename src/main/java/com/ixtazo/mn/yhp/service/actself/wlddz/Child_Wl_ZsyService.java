/*
 * Routes captured frames every 50 ms to recognition workers, starting and stopping with
 * orientation. A newer start replaces the loop through the volatile frameLoopThread field. After
 * the first frame has measured layout and configured analyzer and ocrWorker, frames go as crops to
 * C while no round is active. The first active frame clears the queues and marks ready. Later
 * frames send a crop to J while remaining is below 28 and the full frame to H. ocrWorker is
 * launched once per round, and checkGameOver runs after each ready frame.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_ZsyService extends B_PdkJdService {
    /**
     * Set when ocrWorker is launched on the first ready frame of a round, and cleared on the next
     * inactive frame.
     */
    boolean restartPending = false;
    private PdkRecognizer analyzer;
    private LegacyOcrThread matchWorker;
    private OutRegionReader ocrWorker;
    private volatile boolean running = false;
    /**
     * Volatile so a running loop sees at once when setCapturing stores a newer thread, and then
     * leaves its while loop.
     */
    private volatile Thread frameLoopThread;
    private Thread analyzerThread;
    private Thread matchThread;
    private Service hostService;

    /**
     * Landscape starts capture once; any other orientation clears running and resets the game
     * through setCapturing(false).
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

    public void setCapturing(boolean capturing) {
        if (!capturing) {
            resetGame();
        } else {
            // The thread is stored before start, so the new loop finds itself in the field on its
            // first check, while the old loop fails that check and exits.
            frameLoopThread = new Thread(new ZsyFrameLoop(), "ocr");
            frameLoopThread.start();
        }
        analyzer.setLandscape(capturing);
        // ocrWorker stays off here; the frame loop launches it once per round.
        ocrWorker.setLandscape(false);
        matchWorker.setLandscape(capturing);

        if (capturing) {
            analyzerThread = WorkerThreads.startUnlessAlive(analyzerThread, analyzer);
            matchThread = WorkerThreads.startUnlessAlive(matchThread, matchWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    class ZsyFrameLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Example: loop A runs and setCapturing(true) stores B. On A's next check the field
            // holds B, not A, so A exits and only B keeps running.
            while (running && frameLoopThread == Thread.currentThread()) {
                try {
                    Thread.sleep(50);
                    long ccttSystemTime = System.currentTimeMillis();

                    Bitmap croppedBitmap = captureFrame(0);
                    if (croppedBitmap != null) {
                        // no layout measured yet: apply it and configure the workers
                        if (widthScale == 0 || pivotX == 0) {
                            // Until widthScale and pivotX are nonzero, every frame is spent on
                            // layout and worker setup, and the continue keeps it out of the
                            // queues.
                            ServiceLayoutHelper2.applyServiceLayout(croppedBitmap, "Child_Wl_ZsyService", "jj", "jj", hostService);
                            analyzer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 65, 1, 1);
                            ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 40, 95, 130, 165, 1);

                            continue;
                        }


                        int isLandscape = croppedBitmap.getHeight();

                        if (!active) {
                            // Switches ocrWorker off once after a round, then queues a crop in C
                            // if C has room.
                            if (restartPending) {
                                ocrWorker.setLandscape(false);
                                restartPending = false;
                            }
                            int bitmapQueueSize = bitmapQueueC.size();

                            if (bitmapQueueSize < BitmapHelper.MAX_QUEUE_SIZE) {


                                Bitmap cropped = ocrRecognizer.cropByRatio(croppedBitmap, pivotY, pivotX,  regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);

                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }

                            }
                            continue;
                        }
                        //判断是否开打
                        if (!ready && active) {
                            // Sets ready itself, so only one frame per round clears the queues and
                            // the next frame takes the ready branch.
                            clearQueues();
                            ready = true;

                            Log.e("", "找底牌");
                            continue;
                        }

                        if (ready && active) {
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }

                            // ocrWorker gets a new thread only on the first ready frame of a
                            // round.
                            if (!restartPending) {
                                ocrWorker.setLandscape(true);
                                new Thread(ocrWorker).start();
                                restartPending = true;
                            }


                            // J receives crops only while remaining, an inherited field, is below
                            // 28 and J has room; no notify follows this offer.
                            if (remaining < 28 && bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(croppedBitmap, pivotY, pivotX,  regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                            }

                            // H always gets the uncropped frame when it has room, with a notify on
                            // its monitor.
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(croppedBitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }


                            // Runs after every ready frame, whether or not either queue had room.
                            checkGameOver();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }


    }

    /**
     * The three workers are built after initProjection, and capture waits for a landscape change.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context app = getApplicationContext();
        initProjection(app);
        hostService = this;
        matchWorker = new LegacyOcrThread(this, this);
        analyzer = new PdkRecognizer(this, this);
        ocrWorker = new OutRegionReader(this, this);

        int maxNum = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maxNum);
    }

    /**
     * Stops capture only if running, clearing running first so the loop exits on its next pass.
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
