/*
 * Keeps a screen-capture loop running during a card-game round and distributes frames among
 * inherited bitmap queues according to the base service's round flags. Orientation changes and
 * setCapturing both end in updateWorkers, which launches or stops the capture, CardScanner and
 * OcrWorker threads and then empties the shared queues. Until widthScale and leftMargin are
 * non-zero, CaptureLoop only calibrates layout through ServiceLayoutConfigurer. After that it
 * routes frames to queue E before the bottom cards are ready, to F and H after, and to A between
 * rounds. onCreate has to run before any of this, since it creates the overlay helper and the
 * workers.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzJd_ShuService;
import com.ixtazo.card.layout.service.ServiceLayoutConfigurer;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.yhp.ocr11.CardOutReader;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BfedyEdyService extends B_DdzJd_ShuService {

    private CardScanner ocrWorker;
    private CardOutReader captureWorker;
    private OcrWorker frameWorker;
    private WindowHelper controller;
    private ServiceLayoutConfigurer frameHelper;


    /**
     * True from the first ready-bottom-cards frame of a round until the first frame outside a
     * round, which limits CardOutReader to one new thread per round.
     */
    boolean workerStarted = false;
    private Service appService;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread frameWorkerThread;




    /**
     * 切换运行状态
     * @param isRunning 是否运行
     */
    public void setCapturing(Boolean isRunning) {
        // An unchanged state returns at once, so repeated calls restart nothing. Pause or resume
        // of the recognizer always precedes updateWorkers.
        if (captureStarted != isRunning) {
            captureStarted = isRunning;
            if (captureStarted) {
                pauseRecognizer();
            } else {
                resumeRecognizer();
            }
            updateWorkers(captureStarted);
        }
    }

    /**
     * Starting relaunches each of the capture, CardScanner and OcrWorker threads only if
     * startUnlessAlive finds it not alive. Stopping calls resetGame, and CaptureLoop quits on its
     * own because captureStarted is false.
     */
    public void updateWorkers(boolean start) {
        if (start) {
            // 启动捕获线程
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        ocrWorker.setLandscape(start);
        // Always false here; CaptureLoop turns CardOutReader on at the start of each round.
        captureWorker.setLandscape(false);
        frameWorker.setLandscape(start);
        if (start) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
        }

        // Emptied after the state switch so stale frames from before it are discarded.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape always stops capture and any other orientation starts it. pauseRecognizer and
        // resumeRecognizer are not called on this path.
        boolean wasStarted = captureStarted;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.adjustForOrientation(0);
            captureStarted = false;
            Log.e("aaa", "aaa");
        } else {
            controller.adjustForOrientation(1);
            captureStarted = true;
            Log.e("aaa", "bbbbb");
        }

        // Bypassed only when capture was on and remains on; turning to landscape always calls
        // updateWorkers(false), which resets the game.
        if (!(wasStarted && captureStarted)) {
            updateWorkers(captureStarted);
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();
        controller = new WindowHelper(this);
        // Shows the small overlay only when nothing is showing yet, and otherwise just logs.
        if (!controller.isShowing()) {
            controller.showSmall(this);
        } else {
            Log.e("", "出错");
        }
        initScreenCapture(getApplicationContext());
        appService = this;
        frameWorker = new OcrWorker(this,this);
        ocrWorker = new CardScanner(this,this);
        captureWorker = new CardOutReader(this,this);


        // Printed only.
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
        frameHelper = new ServiceLayoutConfigurer();
        // Capture stays off until setCapturing(true) or a non-landscape configuration change.
        captureStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // CaptureLoop stops at its next loop check; the worker threads are not waited for.
        captureStarted = false;

        controller.hideBig(this);
        controller.hideSmall(this);
    }

    /**
     * Each pass waits 40 ms, then captures and routes one frame while captureStarted stays true.
     * Exceptions are printed, and the next pass continues.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String threadName = currentThread.getName();
            while (captureStarted) {
                try {
                    Thread.sleep(40L);
                    long currentTime = System.currentTimeMillis();

                    Bitmap roundBmp = captureScreen(720);
                    if (roundBmp != null) {
                        // A zero in either value means no layout yet: the frame only feeds
                        // configureLayout, the inherited fields go to both readers, and no queue
                        // receives it.
                        if (widthScale == 0 || leftMargin == 0) {
                            ServiceLayoutConfigurer.configureLayout(roundBmp, Child_BfedyEdyService.class.getSimpleName(), "jj", "jj",appService);
                            ocrWorker.configure(widthScale, heightScale, leftMargin, topMargin,bottomMargin, rightMargin, gridColumns, gridRows, floatValues);
                            captureWorker.setParameters(widthScale, heightScale, cardWidth, cardHeight, cardGapX, cardOffsetX, cardScaleX, cardGapY, cardOffsetY, cardScaleY, intValues);
                        } else {
                            if (roundInProgress) {
                                if (bottomCardsReady) {
                                    if (bottomCardsReady && roundInProgress) {
                                        clearTempQueues();
                                        if (!workerStarted) {
                                            captureWorker.setLandscape(true);
                                            new Thread(captureWorker).start();
                                            workerStarted = true;
                                        }
                                        // The original goes to F and a separate copy to H, so the
                                        // two consumers never hold the same Bitmap.
                                        Bitmap bitmapCopy = roundBmp.copy(roundBmp.getConfig(), true);
                                        // Queues hold at most 20 frames, and extra frames are
                                        // dropped. notify wakes one thread waiting on that queue.
                                        if (bitmapQueueF.size() < 20) {
                                            bitmapQueueF.offer(roundBmp);
                                            synchronized(bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                        if (bitmapQueueH.size() < 20) {
                                            bitmapQueueH.offer(bitmapCopy);
                                            synchronized(bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        checkEndOfDeal();
                                    }
                                } else {
                                    // Bottom cards are still pending: capture queues are cleared
                                    // and only queue E receives the frame, capped at 20.
                                    clearCaptureQueues();
                                    if (!bottomCardsReady && bitmapQueueE.size() < 20) {
                                        bitmapQueueE.offer(roundBmp);
                                        synchronized(bitmapQueueE) {
                                            bitmapQueueE.notify();
                                        }
                                    }
                                    Log.e("cc", "度底牌");
                                }
                            } else {
                                // Between rounds the reader is switched off once so that a new
                                // CardOutReader thread starts next round. The frame goes to queue
                                // A.
                                if (workerStarted) {
                                    captureWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                Bitmap mixBmp = roundBmp.copy(roundBmp.getConfig(), true);
                                if (bitmapQueueA.size() < 20) {
                                    bitmapQueueA.offer(roundBmp);
                                    synchronized(bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            Log.i("", threadName + "截屏线程 stop");
        }
    }



}
