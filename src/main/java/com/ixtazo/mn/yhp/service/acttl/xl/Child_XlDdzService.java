package com.ixtazo.mn.yhp.service.acttl.xl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_XlDdzService extends BaseDdzService {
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
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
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
                    Thread.sleep(30);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureScreen(-1);
                    if (bitmap == null) continue;
                    if (ratioX == 0 || offsetX == 0) {
                        // 布局尚未测得：按截图计算布局并配置识别线程
                        ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_XlDdzService", "jj", "jj", hostService);
                        imageWorker.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG
                                , sampleStartX, sampleStartY, floatParams);
                        pointWorker.setParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG
                                , intParams);
                        continue;
                    }
                    if (handActive) {
                        if (!bottomCardsReady && handActive) {
                            clearQueuesPartial();

                            if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue5.offer(bitmap);
                                synchronized (frameQueue5) {
                                    frameQueue5.notify();
                                }
                            }
                        } else if (bottomCardsReady && handActive) {
                            if (frameQueue5.size() > 0)
                                frameQueue5.clear();
                            if (!workerStarted) {
                                pointWorker.setLandscape(true);
                                new Thread(pointWorker).start();
                                workerStarted = true;
                            }
                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                            if (frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue6.offer(bitmap);
                                synchronized (frameQueue6) {
                                    frameQueue6.notify();
                                }
                            }
                            if (frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue8.offer(copy);
                                synchronized (frameQueue8) {
                                    frameQueue8.notify();
                                }
                            }
                            checkRoundEnd();
                        }
                    } else {
                        if (workerStarted) {
                            pointWorker.setLandscape(false);
                            workerStarted = false;
                        }
                        if (frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            frameQueue1.offer(bitmap);
                            synchronized (frameQueue1) {
                                frameQueue1.notify();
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
