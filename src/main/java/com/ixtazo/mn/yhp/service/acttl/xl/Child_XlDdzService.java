package com.ixtazo.mn.yhp.service.acttl.xl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.mn.yhp.thread.capture2.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.capture2.SpReadThread;

public class Child_XlDdzService extends BaseDdzService {
    boolean workerStarted = false;
    private Service hostService;
    private SpReadThread imageWorker;

    public void updateMode(boolean mode) {
        // 截屏线程 捕获屏幕
        if (mode) {
            new Thread(new CaptureLoop(), "ocr").start();
        } else resetGame();


        imageWorker.configure(mode);
        pointWorker.setLandscape(false);
        frameWorker.setLandscape(mode);

        if (mode) {
            new Thread(imageWorker).start();
            new Thread(frameWorker).start();
        }
        lobbyQueue.clear();
        frameQueue.clear();
        copyQueue.clear();
    }

    private boolean landscape = false;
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
                        imageWorker.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, areaLeft, areaTop, areaRight, areaBottom, blockWidth, blockHeight, blockGap
                                , sampleStartX, sampleStartY, floatParams);
                        pointWorker.setParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, areaLeft, areaTop, areaRight, areaBottom, blockWidth, blockHeight, blockGap
                                , intParams);
                        continue;
                    }
                    if (handActive) {
                        if (!bottomCardsReady && handActive) {
                            clearQueuesPartial();

                            if (bottomCardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bottomCardQueue.offer(bitmap);
                                synchronized (bottomCardQueue) {
                                    bottomCardQueue.notify();
                                }
                            }
                        } else if (bottomCardsReady && handActive) {
                            if (bottomCardQueue.size() > 0)
                                bottomCardQueue.clear();
                            if (!workerStarted) {
                                pointWorker.setLandscape(true);
                                new Thread(pointWorker).start();
                                workerStarted = true;
                            }
                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                            if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue.offer(bitmap);
                                synchronized (frameQueue) {
                                    frameQueue.notify();
                                }
                            }
                            if (copyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                copyQueue.offer(copy);
                                synchronized (copyQueue) {
                                    copyQueue.notify();
                                }
                            }
                            checkRoundEnd();
                        }
                    } else {
                        if (workerStarted) {
                            pointWorker.setLandscape(false);
                            workerStarted = false;
                        }
                        if (lobbyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            lobbyQueue.offer(bitmap);
                            synchronized (lobbyQueue) {
                                lobbyQueue.notify();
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
}
