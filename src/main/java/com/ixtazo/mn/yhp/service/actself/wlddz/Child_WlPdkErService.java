/*
 * Runs a screen-capture loop in landscape mode that calibrates the layout once and then routes
 * each frame into shared bitmap queues according to game state. The card-read and OCR workers,
 * plus a card-area cutter, run on their own threads. onConfigurationChanged sets the volatile
 * landscape flag and then calls setLandscape, which starts the loop and workers or resets game
 * state. onCreate must run first, because setLandscape dereferences the worker objects it builds.
 * Clearing landscape is the only thing that ends the capture loop.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.card.ocr.CardReadThread;
import com.ixtazo.mn.yhp.cutout.ReadOutsTask;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WlPdkErService extends DdzJdService {


    /**
     * Written on the main thread and read by the capture thread as its loop condition, hence
     * volatile.
     */
    private volatile boolean landscape = false;
    private boolean spare = false;
    private CardReadThread cardReadThread;
    private ReadOutsTask readOutsThread;
    private OcrThread ocrThread;
    private Service service;
    private Thread captureThread;
    private Thread cardWorker;
    private Thread ocrWorker;

    /**
     * Turning on starts the capture thread plus card-read and OCR workers unless they are still
     * running. Turning off resets
     * game state. Each worker gets its flag before its thread starts.
     */
    public void setLandscape(boolean isLandscape) {
        if (isLandscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        cardReadThread.setLandscape(isLandscape);
        readOutsThread.setLandscape(isLandscape);
        ocrThread.setLandscape(isLandscape);
        if (isLandscape) {
            cardWorker = WorkerThreads.startUnlessAlive(cardWorker, cardReadThread);
            ocrWorker = WorkerThreads.startUnlessAlive(ocrWorker, ocrThread);
        }
    }

    /**
     * A repeated landscape event returns early so the threads are not set up again. Every
     * non-landscape event calls setLandscape(false), even when the service is already in portrait.
     * The flag is set before setLandscape so the new CaptureLoop sees true on its first check.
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


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        // These worker objects are created once and reused by every setLandscape call, so
        // setLandscape before onCreate would hit null.
        cardReadThread = new CardReadThread(this, this);
        readOutsThread = new ReadOutsTask(this, this);
        service = this;
        ocrThread=new OcrThread(this,this);
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first lets the capture loop exit on its next check.
        if (landscape) {
            landscape = false;
            setLandscape(false);
        }
        super.onDestroy();
    }

    /**
     * True while readOutsThread is running for the current game, so it is started once per game
     * and told to stop when the game ends.
     */
    boolean readStarted = false;


    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                // Any exception, InterruptedException from sleep included, is caught below and the
                // loop continues, so only the landscape flag stops it.
                try {
                    int sleepMillis = 50;
                    Thread.sleep(sleepMillis);
                    int maxQueued = 30;
                    long capTimeStart = System.currentTimeMillis();
                    //获取截屏图片    1
                    Bitmap bitmapBase = captureFrame(0);
                    if (bitmapBase == null) {
                        continue;
                    }
                    //判断是否设置了scale比例  2
                    if (widthScale == 0 || pivotX == 0) {
                        // Until calibrated, each frame only feeds adjustLayout, and the resulting
                        // fields are pushed to both workers. The frame is then skipped, and the
                        // check repeats on every pass.
                        ServiceLayoutAdjuster.adjustLayout(bitmapBase, "Child_WlPdkErService", "jj", "jj", service);
                        cardReadThread.applyConfig(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                        readOutsThread.setParams(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                        continue;
                    }
                    if (bitmapBase != null) {
                        int bitmapHeight = bitmapBase.getHeight();
                        // Outside a game, frames go only to queue C, and a reader left from the
                        // previous game is switched off.
                        if (!active) {
                            if (readStarted) {
                                readOutsThread.setLandscape(false);
                                readStarted = false;
                            }
                            //存入图片  3
                            if (bitmapQueueC.size() < maxQueued) {
                                // Each queue holds at most maxQueued (30) frames, and a frame is dropped
                                // when the queue is full, so capture never blocks. At 50 ms per
                                // frame that is about 1.5 s of backlog.
                                bitmapQueueC.offer(bitmapBase);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                            continue;
                        } else {//开始进入游戏  清理数据
                            // On the first active frame the loop waits 400 ms, drops queued frames
                            // and sets ready. That frame is not queued but still reaches
                            // checkAutoEnd.
                            if (!ready) {
                                Thread.sleep(400);
                                clearQueues();
                                ready = true;
                            } else if (ready && active) {
                                // In this else active is already true, so this runs on every
                                // active frame after the ready one.
                                if (!readStarted) {
                                    readOutsThread.setLandscape(true);
                                    new Thread(readOutsThread).start();
                                    readStarted = true;
                                }
                                // H gets the captured bitmap and J a mutable copy, so the two
                                // consumers never share one Bitmap; the copy is made even when
                                // both queues are full.
                                Bitmap bitmapNext = bitmapBase.copy(bitmapBase.getConfig(), true);
                                if (bitmapQueueH.size() < maxQueued) {
                                    bitmapQueueH.offer(bitmapBase);
                                    synchronized (bitmapQueueH) {
                                        bitmapQueueH.notify();
                                    }
                                }
                                if (bitmapQueueJ.size() < maxQueued) {
                                    bitmapQueueJ.offer(bitmapNext);
                                    synchronized (bitmapQueueJ) {
                                        bitmapQueueJ.notify();
                                    }
                                }
                            }

                        }
                        // Runs only on active frames, because the inactive path continues before
                        // reaching it.
                        checkAutoEnd();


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
