/*
 * Runs a landscape screen-capture loop that calibrates layout values, then splits frames between
 * shared queues depending on whether the player's own cards are ready. A card reader and an OCR
 * worker consume the queues on their own threads, and a card-area cutter is started per game.
 * Orientation changes set the volatile landscape flag and call setLandscape, which starts the
 * threads or resets all state. onCreate builds the workers and must precede any setLandscape call.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.card.ocr.CardReadThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;
import com.ixtazo.capture.thread.CardAreaCutter;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WlPdkService extends CardRecognitionService {



    /**
     * The capture thread polls this as its loop condition while the main thread writes it, so it
     * is volatile.
     */
    private volatile boolean landscape = false;
    private boolean spare = false;
    private CardAreaCutter cardAreaCutter;
    private CardReadThread cardReadThread;
    private OcrThread ocrThread;
    private Thread captureThread;
    private Thread readWorkerThread;
    private Thread ocrWorkerThread;

    /**
     * Starts a capture thread and workers on landscape unless they are still running, and resets
     * all state otherwise. Flags are
     * set on the workers before their threads start.
     */
    public void setLandscape(boolean isLandscape) {
        if (isLandscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");

        } else {

            resetAll();
        }
        cardReadThread.setLandscape(isLandscape);
        cardAreaCutter.setLandscape(isLandscape);
        ocrThread.setLandscape(isLandscape);
        if (isLandscape) {
            readWorkerThread = WorkerThreads.startUnlessAlive(readWorkerThread, cardReadThread);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrThread);
        }
    }

    /**
     * Duplicate landscape events return early so nothing is restarted. Any other orientation
     * always goes through setLandscape(false), which runs resetAll again even if already portrait.
     * The flag is set before the call so the capture loop sees it on its first check.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        setLandscape(landscape);
    }

    private Service service;

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        // setLandscape and the capture loop both dereference these, so they must exist before the
        // first orientation change.
        cardReadThread = new CardReadThread(this, this);
        cardAreaCutter = new CardAreaCutter(this, this);
        service = this;
        ocrThread=new OcrThread(this,this);
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
    }

    @Override
    public void onDestroy() {
        // Setting the flag false first makes the capture loop leave after its current pass.
        if (landscape) {
            landscape = false;
            setLandscape(false);
        }
        super.onDestroy();
    }

    /**
     * Marks that cardAreaCutter was started for the current game, so the loop starts it once and
     * switches it off when selfCardReady drops.
     */
    boolean readStarted = false;

    class CaptureLoop implements Runnable {
        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();
            while (landscape) {
                // Exceptions, including InterruptedException from the 50 ms sleep, are caught per
                // pass and the loop keeps running. Only landscape going false stops it.
                try {
                    int sleepMillis = 50;
                    Thread.sleep(sleepMillis);
                    int maxQueued = 30;
                    long capTimeStart = System.currentTimeMillis();
                    //获取截屏图片    1
                    Bitmap bitmapBase = captureBitmap(0);
                    if (bitmapBase == null) {
                        continue;
                    }
                    //判断是否设置了scale比例  2
                    if (widthScale == 0 || virtualHeight == 0) {
                        // While widthScale or virtualHeight is still 0, the frame is used only to
                        // compute layout values, which then go to the reader (with scanWeights)
                        // and the cutter (with scanPoints). The frame itself is skipped.
                        ServiceLayoutAdjuster.adjustLayout(bitmapBase, "Child_WlPdkService", "jj", "jj", service);
                        cardReadThread.applyConfig(widthScale, heightScale, virtualHeight, virtualWidth, regionY, regionX, regionWidth, regionHeight, leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX, cropHeight, cropLeft, cropTop, scanWeights);
                        cardAreaCutter.configure(widthScale, heightScale, virtualHeight, virtualWidth, regionY, regionX, regionWidth, regionHeight, leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX, cropHeight, scanPoints);
                        continue;
                    }
                    if (bitmapBase != null) {
                        int bitmapHeight = bitmapBase.getHeight();
                        // Before the player's cards are ready, frames go to queue B only, and a
                        // running cutter from the last game is stopped.
                        if (!selfCardReady) {
                            if (readStarted) {
                                cardAreaCutter.setLandscape(false);
                                readStarted = false;
                            }
                            //存入图片  3
                            if (frameQueueB.size() < maxQueued) {
                                // Queue capped at maxQueued (30) frames. Extra frames are discarded
                                // instead of waiting.
                                frameQueueB.offer(bitmapBase);
                                synchronized (frameQueueB) {
                                    frameQueueB.notify();
                                }
                            }
                            continue;
                        } else {//开始进入游戏  清理数据
                            // The first ready frame sleeps 400 ms, clears some queues and sets
                            // leftPlayerActive, without queueing itself. checkGameEnd still runs
                            // after it.
                            if (!leftPlayerActive) {
                                Thread.sleep(400);
                                clearPartialQueues();
                                leftPlayerActive = true;
                            } else if (leftPlayerActive && selfCardReady) {
                                // Inside this else selfCardReady is true, so this runs on every
                                // later frame. A new cutter thread is started once per game, since
                                // readStarted was reset when the last game ended.
                                if (!readStarted) {
                                    cardAreaCutter.setLandscape(true);
                                    new Thread(cardAreaCutter).start();
                                    readStarted = true;
                                }
                                Bitmap bitmapNext = bitmapBase.copy(bitmapBase.getConfig(), true);
                                if (frameQueueG.size() < maxQueued) {
                                    frameQueueG.offer(bitmapBase);
                                    synchronized (frameQueueG) {
                                        frameQueueG.notify();
                                    }
                                }
                                if (frameQueueI.size() < maxQueued) {
                                    frameQueueI.offer(bitmapNext);
                                    synchronized (frameQueueI) {
                                        frameQueueI.notify();
                                    }
                                }
                            }

                        }
                        // Reached only when selfCardReady is true; the other path continues before
                        // this line.
                        checkGameEnd();


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String stopMessage = threadName + "截屏线程 stop";
            Log.i("", stopMessage);
        }
    }

}
