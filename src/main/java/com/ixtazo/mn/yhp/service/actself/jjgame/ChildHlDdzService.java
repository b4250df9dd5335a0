package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseHlDdzService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildHlDdzService extends BaseHlDdzService {

    private Service hostService;
    private CardReader detectWorker;
    private CardRegionThread logicWorker;
    private OcrThread recognizeWorker;
    private volatile boolean running = false;
    private volatile Thread captureThread;
    private Thread detectThread;
    private Thread recognizeThread;

    /**
     * @fun 设置是否正在截屏
     *
     */
    public void setCapturing(boolean isCapturing) {

        if (isCapturing) {
            captureThread = new Thread(new ScreenLoop(), "ocr");
            captureThread.start();
        } else {
            restartRound();
        }

        detectWorker.setLandscape(isCapturing);
        logicWorker.setLandscape(false);
        recognizeWorker.setLandscape(isCapturing);
        if (isCapturing) {
            detectThread = WorkerThreads.startUnlessAlive(detectThread, detectWorker);
            recognizeThread = WorkerThreads.startUnlessAlive(recognizeThread, recognizeWorker);
        }

        queueCardsA.clear();
        queueCardsF.clear();
        queueCardsH.clear();

    }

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

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        hostService = this;
        recognizeWorker = new OcrThread(this, this);
        detectWorker = new CardReader(this, this);
        logicWorker = new CardRegionThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    boolean ocrStarted = false;

    class ScreenLoop implements Runnable {

        @Override
        public void run() {

            String name = Thread.currentThread().getName();
            while (running && Thread.currentThread() == captureThread) {
                try {

                    Thread.sleep(40);

                    long l1 = System.currentTimeMillis();
                    // 截图
                    Bitmap screemBitmap = captureScreen(0);

                    if (screemBitmap != null) {
                        // 屏幕参数尚未确定时先计算布局并配置各工作线程
                        if (screenScaleX == 0 || virtualHeight == 0) {
                            ServiceLayoutAdjuster.adjustLayout(screemBitmap, "ChildHlDdzService",
                                    "jj",
                                    "jj", hostService);
                            detectWorker.configure(screenScaleX, screenScaleY, virtualHeight, virtualWidth, cropHeight,
                                    cropWidth, cropX, cropY, leftCropY, rightCropY, leftCardY, leftCropX, rightCropX,
                                    rightCardY, screenType, screenTypeAlt, screenHeightRatios);

                            logicWorker.setDetectParams(screenScaleX, screenScaleY, virtualHeight, virtualWidth, cropHeight,
                                    cropWidth, cropX, cropY, leftCropY, rightCropY, leftCardY, leftCropX, rightCropX,
                                    rightCardY, screenWidthRatios);

                        } else {
                            screemBitmap.getHeight();

                            if (!roundStarted) {
                                if (ocrStarted) {
                                    logicWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (queueCardsA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    queueCardsA.offer(screemBitmap);
                                    synchronized (queueCardsA) {
                                        queueCardsA.notify();
                                    }
                                }
                            } else if (!startSent) {
                                clearPartialQueues();
                                if (queueCardsE.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    queueCardsE.offer(screemBitmap);
                                    synchronized (queueCardsE) {
                                        queueCardsE.notify();
                                    }
                                }
                            } else if (startSent && roundStarted) {
                                queueCardsE.clear();
                                if (!ocrStarted) {
                                    logicWorker.setLandscape(true);
                                    new Thread(logicWorker).start();
                                    ocrStarted = true;
                                }
                                Bitmap frameCopy = screemBitmap.copy(screemBitmap.getConfig(), true);
                                if (queueCardsF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    queueCardsF.offer(screemBitmap);
                                    synchronized (queueCardsF) {
                                        queueCardsF.notify();
                                    }
                                }
                                if (queueCardsH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    queueCardsH.offer(frameCopy);
                                    synchronized (queueCardsH) {
                                        queueCardsH.notify();
                                    }
                                }
                                checkRoundEnd();
                            }

                        }

                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

}
