package com.ixtazo.mn.yhp.service.acttl.xkele;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardRegionThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

public class Child_Xkele_DdzService extends B_DdzJdService {
    boolean workerStarted = false;
    private Service hostService;
    private DdzOcrThread imageWorker;

    public void updateMode(boolean mode) {
        // 截屏线程 捕获屏幕
        if (mode) {
            new Thread(new CaptureLoop(), "ocr").start();
        } else reset();


        ocrWorker.setLandscape(mode);
        pointWorker.setLandscape(false);
        imageWorker.setLandscape(mode);

        if (mode) {
            new Thread(ocrWorker).start();
            new Thread(imageWorker).start();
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
                    Thread.sleep(45);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(0);
                    if (bitmap == null) continue;
                    if (screenScaleX == 0 || cropTop == 0) {
                        // 布局尚未测得：按截图计算布局并配置识别线程
                        ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Xkele_DdzService", "jj", "jj", hostService);
                        ocrWorker.setParameters(screenScaleX, screenScaleY, sampleWidth, sampleHeight, intParams, 50, 1, 1);
                        pointWorker.setParameters(screenScaleX, screenScaleY, areaLeft, areaTop, areaRight, areaBottom, blockWidth, blockHeight, gapWidth, gapHeight, colorParams, 42, 95, 138, 165, 1);
                        continue;
                    }
                    bitmap.getHeight();
                    if (paused) {
                        if (!bottomCardsReady) {
                            clearQueues();

                            if (bottomCardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropSet1 = bitmapCropper.cropBitmap(bitmap,
                                        intParams[0], intParams[1], intParams[2], intParams[3]);
                                bottomCardQueue.offer(cropSet1);
                            }
                            Log.e("", "找底牌");
                        } else {
                            if (bottomCardQueue.size() > 0)
                                bottomCardQueue.clear();
                            if (!workerStarted) {
                                pointWorker.setLandscape(true);
                                new Thread(pointWorker).start();
                                workerStarted = true;
                            }
                            if (copyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropSet2 = bitmapCropper.cropBitmap(bitmap,
                                        cropLeft, cropTop, cropRight, cropBottom);
                                copyQueue.offer(cropSet2);
                            }
                            if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue.offer(bitmap);
                            }
                            checkEndOfRound();
                        }
                    } else {
                        if (workerStarted) {
                            pointWorker.setLandscape(false);
                            workerStarted = false;
                        }
                        Bitmap cropSet1 = bitmap;
                        if (lobbyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            cropSet1 = bitmapCropper.cropBitmap(bitmap, cropLeft, cropTop, cropRight, cropBottom);
                            lobbyQueue.offer(cropSet1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    private CardRegionThread pointWorker;
    private DdzRecognizer ocrWorker;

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
        imageWorker =  new DdzOcrThread(this, this);
        ocrWorker = new DdzRecognizer(this, this);
        pointWorker = new CardRegionThread(this, this);

        // 获取当前手机可用的CPU核数
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

}
