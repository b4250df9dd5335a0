/*
 * Runs a screen-capture loop that sorts each captured frame into worker queues according to the
 * game state held by the base service. Turning the device to landscape starts the frame loop and
 * two long-lived workers, and any other orientation switches them off and resets the game. Each
 * frame first serves layout measurement. After that it goes to queue C while no round is active,
 * to queue G while active but not ready, and to queues H and J once ready. The bottom-card worker
 * is also started once per round, tracked by restartPending.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_WaKenSirenService;
import com.ixtazo.mn.yhp.screen.OverlayLayoutWlWakenSi;
import com.ixtazo.mn.yhp.card.ocr.CardReadThread;
import com.ixtazo.mn.yhp.card.ocr.OcrThread;
import com.ixtazo.mn.yhp.card.cut.CardAreaCutter;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_WakenSiService extends B_WaKenSirenService {

    private OcrThread frameAnalyzer;
    private CardReadThread ocrWorker;
    private CardAreaCutter bottomCardWorker;
    private volatile boolean running = false;
    private Service hostService;
    private Thread frameLoopThread;
    private Thread ocrWorkerThread;
    private Thread frameAnalyzerThread;

    /**
     * Turning on starts the frame loop plus the OCR and analyzer threads unless they are still
     * alive, and turning off resets
     * the game. The bottom-card worker is switched off either way because the frame loop starts it
     * once per round. Queues C, H and J are emptied in both cases so a restarted worker sees no
     * stale frame.
     */
    public void setCapturing(boolean capturing) {
        if (!capturing) {
            // Stopping resets the game first; the worker flags and queues below are then switched
            // off and cleared in the same call.
            resetGame();
        } else {
            //开启
            frameLoopThread = WorkerThreads.startUnlessAlive(frameLoopThread, new WakenSiFrameLoop(), "ocr");
        }
        ocrWorker.setLandscape(capturing);
        bottomCardWorker.setLandscape(false);
        frameAnalyzer.setLandscape(capturing);

        //开启屏幕线程
        if (capturing) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            frameAnalyzerThread = WorkerThreads.startUnlessAlive(frameAnalyzerThread, frameAnalyzer);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    /**
     * Set when the frame loop launches the bottom-card worker on a ready, active frame, and
     * cleared on the next inactive frame. This gives that worker one new thread per round rather
     * than one per frame.
     */
    boolean restartPending = false;

    /**
     * Every pass sleeps, captures, and routes the frame by the inherited active and ready flags.
     * Once a branch handles the frame, the remaining checks are skipped.
     */
    class WakenSiFrameLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Checked once per pass, so after running turns false the loop can still finish one
            // more sleep and capture before it ends.
            while (running) {
                try {
                    // A 55 ms pause caps the loop at about 18 passes per second (1000 / 55), and
                    // fewer once capture time is added.
                    Thread.sleep(55);
                    long ccttSystemTime = System.currentTimeMillis();
                    Bitmap croppedBitmap = captureFrame(0);
                    // A null frame skips the whole pass, and the loop tries again after the next
                    // pause.
                    if (croppedBitmap != null) {
                        // no layout measured yet: apply it and configure the workers
                        if (widthScale == 0 || pivotX == 0) {
                            // If widthScale or pivotX is still zero after applyLayout, every later
                            // frame comes back into this branch and nothing is queued. The
                            // continue keeps the measuring frame out of the queues.
                            OverlayLayoutWlWakenSi.applyLayout(croppedBitmap, "Child_Wl_WakenSiService", "jj", "jj", hostService);
                            ocrWorker.applyConfig(widthScale, heightScale, pivotX, pivotY,
                                    regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                            bottomCardWorker.configure(widthScale, heightScale,
                                    regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
                                    39, 80, 110, 125, 1);
                            continue;
                        }
                        // Idle stage: if the bottom-card worker was launched last round, it is
                        // switched off once, and then the frame is handed to queue C.
                        if (!active) {
                            if (restartPending) {
                                bottomCardWorker.setLandscape(false);
                                restartPending = false;
                            }
                            int bitmapQueueSize = bitmapQueueC.size();
                            // When C already holds MAX_QUEUE_SIZE frames, this one is dropped, so
                            // the capture loop never waits on a slow consumer.
                            if (bitmapQueueSize < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueC.offer(croppedBitmap);
                                // Java requires holding the queue's monitor to call notify,
                                // otherwise it throws IllegalMonitorStateException. The call wakes
                                // one thread waiting on that same queue object.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                            continue;
                        }
                        // Here active is already true. The queues are cleared on every such pass,
                        // and the frame goes to G for the bottom-card search until ready becomes
                        // true.
                        if (!ready && active) {
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueG.offer(croppedBitmap);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                            Log.e("", "找底牌");
                            continue;
                        }
                        if (ready && active) {
                            // Frames left in G from the search stage are discarded once the round
                            // is ready.
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            // Starts the bottom-card worker on a fresh thread only on the first
                            // ready frame of a round. restartPending then blocks further starts
                            // until the idle branch clears it.
                            if (!restartPending) {
                                bottomCardWorker.setLandscape(true);
                                new Thread(bottomCardWorker).start();
                                restartPending = true;
                            }
                            // H receives the original bitmap and J a mutable copy, so the two
                            // queues never hold the same Bitmap object.
                            Bitmap copyBit = croppedBitmap.copy(croppedBitmap.getConfig(), true);
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(croppedBitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueJ.offer(copyBit);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
                            }
                            // Runs after every ready frame, whether or not either queue had room.
                            checkEndOfRound();
                        }

                    }
                } catch (Exception e) {
                    // Catching Exception also catches InterruptedException, so interrupting the
                    // thread does not end the loop; only running does.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }

    }

    ;

    /**
     * Landscape starts capture only once, because a repeated landscape event while running returns
     * early and starts no second loop. Any other orientation clears running, which ends the frame
     * loop at its next check, and setCapturing(false) resets the game.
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
     * initProjection runs before the three workers are built, and each worker receives this
     * service twice. Nothing starts here; capture waits for a landscape configuration change.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context app = getApplicationContext();
        initProjection(app);
        hostService = this;
        frameAnalyzer = new OcrThread(this, this);
        ocrWorker = new CardReadThread(this, this);
        bottomCardWorker = new CardAreaCutter(this, this);

        int maxNum = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maxNum);
    }

    /**
     * The running check keeps a service that never reached landscape from resetting the game on
     * destroy. Clearing running first lets the frame loop exit on its next pass.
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
