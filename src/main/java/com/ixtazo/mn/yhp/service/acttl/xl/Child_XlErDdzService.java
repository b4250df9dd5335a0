package com.ixtazo.mn.yhp.service.acttl.xl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzer.CardScanService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_XlErDdzService extends CardScanService {
    private static Queue<Bitmap> bitmapQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> cardQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> frameQueue = BitmapQueues.havespQueue;
    boolean workerStarted = false;
    private Service hostService;
    private SpReadThread imageWorker;
    private Thread captureThread;
    private Thread imageWorkerThread;
    private Thread frameWorkerThread;

    public void updateMode(boolean mode) {
        // 截屏线程 捕获屏幕
        if (mode) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else resetGame();


        imageWorker.setLandscape(mode);
        pointWorker.setLandscape(false);
        frameWorker.setLandscape(mode);

        if (mode) {
            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
        }
        bitmapQueue.clear();
        cardQueue.clear();
        frameQueue.clear();
    }

    private volatile boolean landscape = false;
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    // 控制截屏频率
                    // 捕获屏幕并进行处理
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureScreenBitmap();
                    if (bitmap == null) continue;
                    if (scaleY == 0 || cropLeft == 0) {
                        // 布局尚未测得：按截图计算布局并配置识别线程
                        ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_XlErDdzService", "jj", "jj", hostService);
                        imageWorker.configure(scaleY, scaleX, cropLeft, cropRight, cropTop, cropBottom, ratioL, ratioM, ratioN, ratioO, ratioP, ratioR, ratioQ, ratioS, grideX, grideY, cropScales);
                        pointWorker.setParams(scaleY, scaleX, cropLeft, cropRight, cropTop, cropBottom, ratioL, ratioM, ratioN, ratioO, ratioP, ratioR, ratioQ, ratioS, cropRegions);
                        continue;
                    }
                    bitmap.getHeight();
                    if (!roundActive) {
                        if (workerStarted) {
                            pointWorker.setLandscape(false);
                            workerStarted = false;
                        }
                        if (bitmapQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueue.offer(bitmap);
                            synchronized (bitmapQueue) {
                                bitmapQueue.notify();
                            }
                        }
                    } else if (roundActive && !roundStarted) {
                        clearScanQueues();
                        if (bitmapQueueE.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueE.offer(bitmap);
                            synchronized (bitmapQueueE) {
                                bitmapQueueE.notify();
                            }
                        }
                    } else if (roundStarted && roundActive) {
                        if (!workerStarted) {
                            pointWorker.setLandscape(true);
                            new Thread(pointWorker).start();
                            workerStarted = true;
                        }
                        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                        if (cardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            cardQueue.offer(bitmap);
                            synchronized (cardQueue) {
                                cardQueue.notify();
                            }
                        }
                        if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            frameQueue.offer(copy);
                            synchronized (frameQueue) {
                                frameQueue.notify();
                            }
                        }
                        checkRemainingCards();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    private OcrThread frameWorker;
    private PlayedCardsReader pointWorker;


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        //横竖屏更新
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
        updateMode(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        hostService = this;
        frameWorker = new OcrThread(this, this);
        imageWorker =  new SpReadThread(this, this);
        pointWorker = new PlayedCardsReader(this, this);

        // 获取当前手机可用的CPU核数
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            updateMode(false);
        }
        super.onDestroy();
    }
}
