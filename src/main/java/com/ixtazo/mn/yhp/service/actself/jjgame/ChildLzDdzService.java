package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseLzDdzService;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildLzDdzService extends BaseLzDdzService {

    private Service hostService;
    private CardReader detectWorker;
    private CardRegionThread logicWorker;
    private OcrThread recognizeWorker;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectWorkerThread;
    private Thread recognizeWorkerThread;

    /**
     * @fun 设置是否正在截屏
     *
     */
    public void setCapturing(boolean isCapturing) {

        if (isCapturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenLoop(), "ocr");
        } else {
            resetForNewRound();
        }

        detectWorker.setLandscape(isCapturing);
        logicWorker.setLandscape(false);
        recognizeWorker.setLandscape(isCapturing);
        if (isCapturing) {
            detectWorkerThread = WorkerThreads.startUnlessAlive(detectWorkerThread, detectWorker);
            recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeWorker);
        }

        frameQueueB.clear();
        frameQueueG.clear();
        frameQueueI.clear();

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
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initScreen(this.getApplicationContext());
        hostService = this;
        recognizeWorker = new OcrThread(this, this);
        detectWorker = new CardReader(this, this);
        logicWorker = new CardRegionThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);

    }

    boolean ocrStarted = false;

    class ScreenLoop implements Runnable {

        @Override
        public void run() {

            String name = Thread.currentThread().getName();
            while (running) {
                try {

                    Thread.sleep(45);

                    long l1 = System.currentTimeMillis();
                    // 截图
                    Bitmap screemBitmap = captureScreen();

                    if (screemBitmap != null) {
                        // 屏幕参数尚未确定时先计算布局并配置各工作线程
                        if (widthScale == 0 || cropX == 0) {
                            ServiceLayoutAdjuster.adjustLayout(screemBitmap, "ChildLzDdzService",
                                    "jj",
                                    "jj", hostService);
                            detectWorker.configure(widthScale, heightScale, cropX, cropY, cropBottom, cropRight, leftMargin,
                                    topMargin, rightMargin, cardSpacing, rowSpacing, bottomMargin, lineSpacing,
                                    iconSpacing, seatLayout, seatLayoutB, floatParams);

                            logicWorker.setDetectParams(widthScale, heightScale, cropX, cropY, cropBottom, cropRight, leftMargin,
                                    topMargin, rightMargin, cardSpacing, rowSpacing, bottomMargin, lineSpacing,
                                    iconSpacing, intParams);

                        } else {
                            screemBitmap.getHeight();
                            if (!roundStarted) {
                                if (ocrStarted) {
                                    logicWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (frameQueueB.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueB.offer(screemBitmap);
                                    synchronized (frameQueueB) {
                                        frameQueueB.notify();
                                    }
                                }
                            } else if (!dealPending) {
                                clearFrameQueuesKeepFirst();
                                if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueF.offer(screemBitmap);
                                    synchronized (frameQueueF) {
                                        frameQueueF.notify();
                                    }
                                }
                            } else if (dealPending && roundStarted) {
                                frameQueueF.clear();
                                if (!ocrStarted) {
                                    logicWorker.setLandscape(true);
                                    new Thread(logicWorker).start();
                                    ocrStarted = true;
                                }
                                Bitmap frameCopy = screemBitmap.copy(screemBitmap.getConfig(), true);
                                if (frameQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueG.offer(screemBitmap);
                                    synchronized (frameQueueG) {
                                        frameQueueG.notify();
                                    }
                                }
                                if (frameQueueI.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueI.offer(frameCopy);
                                    synchronized (frameQueueI) {
                                        frameQueueI.notify();
                                    }
                                }
                                checkRoundOver();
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
