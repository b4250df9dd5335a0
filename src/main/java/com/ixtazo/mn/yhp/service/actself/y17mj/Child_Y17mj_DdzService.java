package com.ixtazo.mn.yhp.service.actself.y17mj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.ReadOutThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Y17mj_DdzService extends B_DdzJdService {
    private DdzOcrThread swipeWorker;
    private ReadOutThread tapWorker;
    private DdzRecognizer ocrWorker;

    boolean running = false;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread swipeWorkerThread;
    private Service service;

    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new OcrLoop(), "ocr");
        } else {
            reset();
        }
        ocrWorker.setLandscape(capturing);
        tapWorker.setLandscape(false);
        swipeWorker.setLandscape(capturing);
        if (capturing) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {//竖屏
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        swipeWorker = new DdzOcrThread(this, this);
        ocrWorker = new DdzRecognizer(this, this);
        tapWorker = new ReadOutThread(this, this);

        /* 获取设备最大处理器(内核)数量 */
        int nuberOfcores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + nuberOfcores);
    }


    /**
     * 循环任务
     */
    class OcrLoop implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(55);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap != null) {
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Y17mj_DdzService", "jj", "jj", service);
                            ocrWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 57, 1, 1);
                            tapWorker.setVar(widthScale, heightScale,
                                    regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth,
                                    sizeHeight, sizeDepth, intArrayData, 30, 60, 80, 100, 0);
                        } else {
                            if (!active) {
                                if (running) {
                                    tapWorker.setLandscape(false);
                                    running = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap1 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop,
                                            regionLeft);
                                    bitmapQueueC.offer(bitmap1);
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready) {
                                    clearQueues();
                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap bitmap1 = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(bitmap1);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("", "找底牌");
                                } else {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!running) {
                                        tapWorker.setLandscape(true);
                                        new Thread(tapWorker).start();
                                        running = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap bitmap1 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop,
                                                regionLeft);
                                        bitmapQueueJ.offer(bitmap1);
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    checkEndOfRound();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
