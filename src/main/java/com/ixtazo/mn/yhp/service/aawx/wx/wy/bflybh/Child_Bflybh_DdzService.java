package com.ixtazo.mn.yhp.service.aawx.wx.wy.bflybh;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzJd_ShuService;
import com.ixtazo.card.layout.service.ServiceLayoutConfigurer;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.ocr11.CardOutReader;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bflybh_DdzService extends B_DdzJd_ShuService {
    private WindowHelper screenManager;

    private  Service service;

    private CardScanner frameAnalyzer;

    private CardOutReader playProcessor;

    private OcrWorker frameWorker;

    boolean workerStarted = false;
    private Thread captureThread;
    private Thread frameAnalyzerThread;
    private Thread frameWorkerThread;

    /**
     * Acts only when the value differs from the current flag, so a repeated call starts no second
     * set of threads. Turning capture on pauses the recognizer; turning it off resumes it.
     */
    public void setCapturing(Boolean paramBoolean)
    {
        if (this.captureStarted != paramBoolean)
        {
            this.captureStarted = paramBoolean;
            if (captureStarted)
            {
                pauseRecognizer();
            } else
            {
                resumeRecognizer();
            }
            toggleWorkers(this.captureStarted);
        }
    }

    /**
     * Turning on starts the capture, analyzer and worker threads. Turning off resets the game. The
     * play processor is always stopped here because the capture loop starts it once a round's
     * bottom cards are ready. Queues A, F and H are emptied either way, so no stale frame is left.
     */
    public void toggleWorkers(boolean b)
    {
        if (b)
        {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }
        else
        {
            resetGame();
        }
        frameAnalyzer.setLandscape(b);
        playProcessor.setLandscape(false);
        frameWorker.setLandscape(b);
        if (b)
        {
            frameAnalyzerThread = WorkerThreads.startUnlessAlive(frameAnalyzerThread, frameAnalyzer);
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration)
    {
        super.onConfigurationChanged(paramConfiguration);
        Object obj;
        int i;
        boolean wasStarted = this.captureStarted;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape switches capture off and
        // adjusts the window with 0; any other orientation switches it on with 1. The flag is set
        // directly, so the recognizer is neither paused nor resumed here.
        if (paramConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.captureStarted=false;
            obj = "aaa";
            i = 0;
        }
        else
        {
            this.captureStarted=true;
            obj = "bbbbb";
            i = 1;
        }
        Log.e("aaa", (String)obj);
        this.screenManager.adjustForOrientation(i);
        if (!(wasStarted && this.captureStarted))
        {
            toggleWorkers(captureStarted);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        screenManager = new WindowHelper(this);

        if (!screenManager.isShowing()) {
            screenManager.showSmall(this);
        } else {
            Log.e("", "出错");
        }
        // Screen capture is set up here, before anything can turn captureStarted on.
        initScreenCapture(getApplicationContext());

        //create workers
        service=this;
        frameWorker = new OcrWorker(this, this);
        frameAnalyzer = new CardScanner(this, this);

        playProcessor = new CardOutReader(this, this);
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);

        // Workers exist from here on, but no thread runs until captureStarted is turned on.
        captureStarted = false;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the capture loop after its current pass.
        captureStarted=false;

        screenManager.hideBig(this);

        screenManager.hideSmall(this);

    }

    // ============ 屏幕捕获线程 ============
    class CaptureLoop implements Runnable {
        public void run() {
            String name = Thread.currentThread().getName();

            // Takes one frame per pass, at least 40 ms apart, until captureStarted is cleared.
            while (captureStarted) {
                Bitmap localBitmap;
                try {
                    Thread.sleep(40L);
                    System.currentTimeMillis();
                    localBitmap = captureScreen(720);
                    if (localBitmap != null) {
                        // A zero widthScale or leftMargin means the layout is not set yet. Such
                        // frames only configure the layout and pass it to the analyzer and play
                        // processor; nothing is queued.
                        if (widthScale == 0.0 || leftMargin == 0.0F) {
                            //调整版面位置
                            ServiceLayoutConfigurer.configureLayout(localBitmap, "Child_Bflybh_DdzService",
                                    "jj", "jj", service);

                            frameAnalyzer.configure(widthScale, heightScale, leftMargin, topMargin, bottomMargin, rightMargin, gridColumns,
                                    gridRows, floatValues);
                            playProcessor.setParameters(widthScale, heightScale, cardWidth, cardHeight, cardGapX, cardOffsetX, cardScaleX, cardGapY, cardOffsetY, cardScaleY,
                                    intValues);
                        } else if (!roundInProgress) {
                            // Outside a round, a captureStarted play processor is stopped once and frames
                            // go to queue A.
                            if (workerStarted) {
                                playProcessor.setLandscape(false);

                                workerStarted = false;
                            }


                            // Each queue holds at most 20 frames. A frame that finds its queue
                            // full is dropped rather than blocking capture.
                            if (bitmapQueueA.size() < 20) {
                                //将截图传递，并通知识别线程
                                bitmapQueueA.offer(localBitmap);
                                synchronized (bitmapQueueA) {

                                    bitmapQueueA.notify();
                                }
                            }
                        } else if (!bottomCardsReady) {
                            // The round has started but the bottom cards are not read yet. Other
                            // queues are cleared and frames go only to queue E.
                            clearCaptureQueues();
                            if (!bottomCardsReady && bitmapQueueE.size() < 20) {
                                bitmapQueueE.offer(localBitmap);
                                synchronized (bitmapQueueE) {
                                    bitmapQueueE.notify();
                                }
                            }
                            Log.e("cc", "度底牌");
                        } else if (bottomCardsReady && roundInProgress) {
                            clearTempQueues();
                            // workerStarted makes the processor thread start once per round, not
                            // once per frame.
                            if (!workerStarted) {
                                playProcessor.setLandscape(true);

                                new Thread(playProcessor).start();
                                workerStarted = true;
                            }



                            // H gets its own copy, so the F and H consumers never share one
                            // bitmap.
                            Bitmap localBitmap2 = localBitmap.copy(localBitmap.getConfig(), true);
                            if (bitmapQueueF.size() < 20) {
                                bitmapQueueF.offer(localBitmap);

                                synchronized (bitmapQueueF) {//将图片做为任务，激活图片识别线程

                                    bitmapQueueF.notify();
                                }
                            }
                            // Unlike queue A, F and H are notified only when a frame was actually
                            // added.
                            if (bitmapQueueH.size() < 20) {
                                bitmapQueueH.offer(localBitmap2);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }

                            checkEndOfDeal();//检查出牌是否结束
                        }
                    }
                } catch (Exception localInterruptedException) {
                    // Any exception, including an interrupt during sleep, is logged and the loop
                    // goes on.
                    localInterruptedException.printStackTrace();
                }
            }

            Log.i("", name + "截屏线程 stop");
        }
    }



}
