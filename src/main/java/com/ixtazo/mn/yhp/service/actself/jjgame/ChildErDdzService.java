package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzer.CardScanService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildErDdzService extends CardScanService {

    private volatile boolean running = false;
    private volatile Thread captureThread;
    private Thread detectThread;
    private Thread recognizeThread;
    private static Queue<Bitmap> frameQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> sourceFrames = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> copiedFrames = BitmapQueues.havespQueue;
    private Service hostService;
    private CardReader detectWorker;
    private CardRegionThread logicWorker;
    private OcrThread recognizeWorker;

    /**
     * @fun 设置是否正在截屏
     *
     * @param isCapturing
     *            true 开始截屏
     */
    public void setCapturing(boolean isCapturing) {

        if (isCapturing) {
            captureThread = new Thread(new ScreenLoop(), "ocr");
            captureThread.start();
        } else {
            resetGame();
        }

        detectWorker.setLandscape(isCapturing);
        logicWorker.setLandscape(false);
        recognizeWorker.setLandscape(isCapturing);
        if (isCapturing) {
            detectThread = WorkerThreads.startUnlessAlive(detectThread, detectWorker);
            recognizeThread = WorkerThreads.startUnlessAlive(recognizeThread, recognizeWorker);
        }

        frameQueue.clear();
        sourceFrames.clear();
        copiedFrames.clear();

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
            while (running && captureThread == Thread.currentThread()) {
                try {

                    Thread.sleep(50);

                    long l1 = System.currentTimeMillis();
                    // 截图
                    Bitmap screemBitmap = captureScreenBitmap();

                    if (screemBitmap != null) {
                        // 屏幕参数尚未确定时先计算布局并配置各工作线程
                        if (scaleY == 0 || cropLeft == 0) {
                            ServiceLayoutAdjuster.adjustLayout(screemBitmap, "ChildErDdzService",
                                    "jj",
                                    "jj", hostService);
                            detectWorker.configure(scaleY, scaleX, cropLeft, cropRight, cropTop, cropBottom, ratioL,
                                    ratioM, ratioN, ratioO, ratioP, ratioR, ratioQ, ratioS,
                                    grideX, grideY, cropScales);

                            logicWorker.setDetectParams(scaleY, scaleX, cropLeft, cropRight, cropTop,
                                    cropBottom, ratioL, ratioM, ratioN, ratioO, ratioP, ratioR,
                                    ratioQ, ratioS, cropRegions);

                        } else {
                            screemBitmap.getHeight();
                            if (!roundActive) {
                                if (ocrStarted) {
                                    logicWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueue.offer(screemBitmap);
                                    synchronized (frameQueue) {
                                        frameQueue.notify();
                                    }
                                }
                            } else if (!roundStarted) {
                                clearScanQueues();
                                if (bitmapQueueE.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueE.offer(screemBitmap);
                                    synchronized (bitmapQueueE) {
                                        bitmapQueueE.notify();
                                    }
                                }
                            } else if (roundStarted && roundActive) {
                                if (!ocrStarted) {
                                    logicWorker.setLandscape(true);
                                    new Thread(logicWorker).start();
                                    ocrStarted = true;
                                }
                                Bitmap frameCopy = screemBitmap.copy(screemBitmap.getConfig(), true);
                                if (sourceFrames.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    sourceFrames.offer(screemBitmap);
                                    synchronized (sourceFrames) {
                                        sourceFrames.notify();
                                    }
                                }
                                if (copiedFrames.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    copiedFrames.offer(frameCopy);
                                    synchronized (copiedFrames) {
                                        copiedFrames.notify();
                                    }
                                }
                                checkRemainingCards();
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
