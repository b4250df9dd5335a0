/*
 * Captures the screen in a loop and hands each frame to worker threads through queues capped at 20
 * items, choosing the queue by round flags held in the parent service. captureStarted is the
 * shared switch: setCapturing and onConfigurationChanged set it and call startWorkers, which
 * starts the capture loop plus the scanner and OCR threads when it is true; the loop exits once it
 * reads false. The first usable frame configures the layout, and later frames go to queue A before
 * a round, queue E until bottomCardsReady, and queues F and H during play.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.bflyrs;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzJd_ShuService;
import com.ixtazo.card.layout.service.ServiceLayoutConfigurer;
import com.ixtazo.mn.yhp.ocr11.CardOutReader;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bflyrsmj_DdzService extends B_DdzJd_ShuService {
    private Thread captureWorkerThread;
    private Thread recognizeWorkerThread;
    /**     * 截屏辅助界面监测是否结束     */
    public void setCapturing(Boolean bo) {
        // Only a real change acts: turning capture on pauses the recognizer, turning it off
        // resumes it, and startWorkers then applies the same flag.
        if (captureStarted != bo) {
            captureStarted = bo;
            if (captureStarted) {
                pauseRecognizer();
            } else {
                resumeRecognizer();
            }
            startWorkers(captureStarted);
        }

    }
    private WindowHelper helper;
    private CardScanner captureWorker;
    private CardOutReader detectWorker;
    private OcrWorker recognizeWorker;
    private Thread captureThread;
    /**
     * Set only by CaptureLoop in this file, so the reader thread is started at most once per
     * round.
     */
    boolean detectRunning = false;

    /**
     * 根据横竖屏来决定是否开启几个模块
     */
    public void startWorkers(boolean h) {
        if (h) {
            // A call with true starts a capture loop unless one is still running; loops exit on
            // their own once captureStarted turns false.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            // Resets the game state held by the parent service.
            resetGame();
        }
        captureWorker.setLandscape(h);
        // The reader always gets false here; only the capture loop switches it to true when play
        // begins.
        detectWorker.setLandscape(false);
        recognizeWorker.setLandscape(h);
        if (h) {
            // startUnlessAlive keeps a thread that is still alive, so repeated true calls do not
            // create a second scanner or OCR thread.
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeWorker);
        }
        // Cleared on every call, on or off, so frames from before the switch are not processed.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int z;
        // Landscape sets the flag false and any other orientation sets it true; only a
        // true-to-true change skips startWorkers, so portrait to portrait keeps the running loop,
        // while landscape always calls startWorkers(false).
        boolean wasStarted = captureStarted;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            captureStarted = false;
            Log.e("aaa", "aaa");
            z = 0;
        } else {
            captureStarted = true;
            Log.e("aaa", "bbbbb");
            z = 1;
        }
        // Passes 0 for landscape and 1 otherwise.
        WindowHelper.adjustForOrientation(z);
        if (!(wasStarted && captureStarted)) {
            startWorkers(captureStarted);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new WindowHelper(this);
        if (!WindowHelper.isShowing()) {
            WindowHelper.showSmall(this);
        } else {
            Log.e("", "出错");
        }
        // Screen capture must be set up before CaptureLoop calls captureScreen.
        initScreenCapture(getApplicationContext());
        serviceContext = this;

        // All three workers must exist before startWorkers runs, since it calls setLandscape on
        // each without a null check.
        recognizeWorker = new OcrWorker(this, this);
        captureWorker = new CardScanner(this, this);
        detectWorker = new CardOutReader(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
         // Capture stays off until a configuration change or setCapturing(true).
         captureStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes CaptureLoop exit at its next check.
        captureStarted = false;
        WindowHelper.hideBig(this);
        WindowHelper.hideSmall(this);

    }

    private Service serviceContext;

    /**
     * 截屏线程
     */
    class CaptureLoop implements Runnable {

        /**
         * Each pass sleeps, captures a frame and routes it by state; failed captures (null) are
         * skipped.
         */
        public void run() {
            String tName = 
            Thread.currentThread().getName();
            //判断告诉线程可以不结束继续往下走
            while (captureStarted) {
                try {
                    // The 40 ms sleep caps capture at about 25 frames per second.
                    Thread.sleep(40);
                    Bitmap bmp = captureScreen(720);
                    if (null != bmp)
                    {
                        // Zero widthScale or leftMargin means the layout is not configured yet, so
                        // this frame only configures the layout and passes its values to the
                        // scanner and reader, and is not queued.
                        if (widthScale == 0 || leftMargin== 0)
                        {
                            ServiceLayoutConfigurer.configureLayout(bmp,"Child_Bflyrsmj_DdzService","jj","jj",serviceContext);
                            captureWorker.configure(widthScale, heightScale, leftMargin, topMargin, bottomMargin, rightMargin, gridColumns, gridRows,floatValues);
                            detectWorker.setParameters(widthScale, heightScale,  cardWidth, cardHeight, cardGapX, cardOffsetX, cardScaleX, cardGapY, cardOffsetY, cardScaleY,intValues);

                        }
                        else if (!roundInProgress)    //对局尚未开始 侦测扑克牌
                        {
                            // Leaving play sets the reader flag to false and clears detectRunning,
                            // so the next round starts a new reader thread.
                            if (detectRunning) {
                                detectWorker.setLandscape(false);
                                detectRunning = false;
                            }
                            // Frames past 20 are dropped instead of blocking; notify needs the
                            // queue's monitor, so it runs inside synchronized to wake a waiting
                            // consumer.
                            if (bitmapQueueA.size() < 20) {
                                bitmapQueueA.offer(bmp);
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }
                        } else if (!bottomCardsReady) {

                            // Queues for the other phases are cleared on each frame while waiting
                            // for bottomCardsReady.
                            clearCaptureQueues();
                                if (!bottomCardsReady && bitmapQueueE.size() < 20) {
                                bitmapQueueE.offer(bmp);
                                synchronized (bitmapQueueE)
                                {
                                    bitmapQueueE.notify();
                                }

                            }
                            Log.e("cc", "度底牌");

                        }
                        else if (bottomCardsReady && roundInProgress) {
                            clearTempQueues();

                            // detectRunning keeps this to one reader thread per round.
                            if (! detectRunning) {
                                detectWorker.setLandscape(true);
                                //侦测扑克牌线程
                                new Thread(detectWorker).start();
                                detectRunning = true;
                            }
//                        步骤1:截屏之后将bitmap存到一个临时队列heip
                            Bitmap temp = bmp.copy(bmp.getConfig(), true);
                            if (bitmapQueueF.size() < 20) {
                                bitmapQueueF.offer(bmp);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }


                            if (bitmapQueueH.size() < 20) {
                                bitmapQueueH.offer(temp);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }

                            }
                            checkEndOfDeal();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", tName + "截屏线程 stop");
        }
    }

}
