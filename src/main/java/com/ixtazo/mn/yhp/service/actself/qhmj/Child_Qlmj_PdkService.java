package com.ixtazo.mn.yhp.service.actself.qhmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

/**
 * 情怀麻将跑得快记牌服务，与同族 B_PdkJdService 子类相同：横屏时截屏，手牌区域交给 PdkRecognizer，
 * 出牌区域交给 OutRegionReader，识别由 OcrThread 完成
 */
public class Child_Qlmj_PdkService extends B_PdkJdService {
    private Service service;
    private OcrThread imageWorker;
    private OutRegionReader clickWorker;
    private PdkRecognizer worker;

    private boolean landscape = false;
    boolean clickerRunning = false;

    public void setCapturing(boolean running) {
        if (running) {
            new Thread(new ScreenLoop(), "ocr").start();//截屏识别牌线程
        } else {
            resetGame();
        }

        worker.setLandscape(running);
        clickWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running) {
            new Thread(worker).start();
            new Thread(imageWorker).start();
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//设置为横屏
            landscape = true;
        } else {//设置为竖屏
            landscape = false;
        }
        setCapturing(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        imageWorker = new OcrThread(this, this);
        worker = new PdkRecognizer(this, this);
        clickWorker = new OutRegionReader(this, this);
    }

    class ScreenLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(50);
                    Bitmap bmp = captureFrame(684);
                    if (bmp == null)
                        continue;
                    if (widthScale == 0 || pivotX == 0) {//首次截图时初始化布局参数
                        ServiceLayoutHelper2.applyServiceLayout(bmp, "Child_Qlmj_PdkService", "jj", "jj", service);
                        worker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 40, 0, 1);
                        clickWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData, 20, 72, 90, 116, 1);
                        continue;
                    }

                    if (!active) {
                        if (clickerRunning) {
                            clickWorker.setLandscape(false);
                            clickerRunning = false;
                        }
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap hand = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionLeft, regionTop);
                            bitmapQueueC.offer(hand);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                    } else if (!ready) {
                        clearQueues();
                        ready = true;
                        Log.e("", "找底牌");
                    } else {
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }
                        if (!clickerRunning) {
                            clickWorker.setLandscape(true);
                            new Thread(clickWorker).start();
                            clickerRunning = true;
                        }
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueJ.offer(ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionLeft, regionTop));
                        }
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(bmp);
                        }
                        checkGameOver();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
