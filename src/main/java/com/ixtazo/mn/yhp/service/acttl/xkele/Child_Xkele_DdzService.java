package com.ixtazo.mn.yhp.service.acttl.xkele;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xkele_DdzService extends B_DdzJdService {
    boolean workerStarted = false;
    private Service hostService;
    private DdzOcrThread imageWorker;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread imageWorkerThread;

    public void updateMode(boolean mode) {
        // 截屏线程 捕获屏幕
        if (mode) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else reset();


        ocrWorker.setLandscape(mode);
        pointWorker.setLandscape(false);
        imageWorker.setLandscape(mode);

        if (mode) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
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
                    Thread.sleep(45);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(0);
                    if (bitmap == null) continue;
                    if (widthScale == 0 || pivotX == 0) {
                        // 布局尚未测得：按截图计算布局并配置识别线程
                        ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Xkele_DdzService", "jj", "jj", hostService);
                        ocrWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);
                        pointWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 42, 95, 138, 165, 1);
                        continue;
                    }
                    bitmap.getHeight();
                    if (active) {
                        if (!ready) {
                            clearQueues();

                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropSet1 = ocrRecognizer.cropByRatio(bitmap,
                                        floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(cropSet1);
                            }
                            Log.e("", "找底牌");
                        } else {
                            if (bitmapQueueG.size() > 0)
                                bitmapQueueG.clear();
                            if (!workerStarted) {
                                pointWorker.setLandscape(true);
                                new Thread(pointWorker).start();
                                workerStarted = true;
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropSet2 = ocrRecognizer.cropByRatio(bitmap,
                                        pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(cropSet2);
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                            }
                            checkEndOfRound();
                        }
                    } else {
                        if (workerStarted) {
                            pointWorker.setLandscape(false);
                            workerStarted = false;
                        }
                        Bitmap cropSet1 = bitmap;
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            cropSet1 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(cropSet1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    private CardCropThread pointWorker;
    private DdzRecognizer ocrWorker;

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
        imageWorker =  new DdzOcrThread(this, this);
        ocrWorker = new DdzRecognizer(this, this);
        pointWorker = new CardCropThread(this, this);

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
