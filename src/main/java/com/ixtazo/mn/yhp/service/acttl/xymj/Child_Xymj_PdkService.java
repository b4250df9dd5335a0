package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 横屏时循环截屏并按游戏阶段分发截图的服务
 */
public class Child_Xymj_PdkService extends B_PdkJdService {
    private volatile boolean landscape = false;
    boolean captureStarted = false;
    private Service service;
    private PdkRecognizer recognizer;
    private OutRegionReader screenCapture;
    private OcrThread ocrRunner;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread ocrRunnerThread;

    /**
     * 开始横竖屏截屏线程
     */
    public void startCapture(boolean landscape) {
        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();//横竖屏屏切换时重置游戏
        }
        recognizer.setLandscape(landscape);
        screenCapture.setLandscape(false);
        ocrRunner.setLandscape(landscape);

        if (landscape) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            ocrRunnerThread = WorkerThreads.startUnlessAlive(ocrRunnerThread, ocrRunner);

        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {//竖屏
            landscape = false;
            Log.e("aaa", "bbbbb");

        }
        startCapture(landscape);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = Child_Xymj_PdkService.this;

        ocrRunner = new OcrThread(this, this);
        recognizer = new PdkRecognizer(this, this);//获取调整参数类

        screenCapture = new OutRegionReader(this, this);

        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);

    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            startCapture(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(50);
                    long startTime = System.currentTimeMillis();
                    Bitmap screenshot = captureFrame(720);
                    if (screenshot != null) {
                        if (widthScale == 0.0 || pivotX == 0) {
                            ServiceLayoutHelper2.applyServiceLayout(screenshot, "Child_Xymj_PdkService", "jj", "jj", service);

                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1010;
                            }

                            //调整目标区域
                            recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);

                            //调整托管区域
                            screenCapture.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ,
                                    offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 95, 140, 160, 1);
                            continue;

                        }

                        if (!active) {
                            if (captureStarted) {
                                screenCapture.setLandscape(false);
                                captureStarted = false;
                            }
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap zoom = ocrRecognizer.cropByRatio(screenshot, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(zoom);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }

                        } else {
                            if (!ready && active) {
                                clearQueues();
                                ready = true;
                                Log.e("", "找底牌");
                            } else if (ready && active) {

                                if (bitmapQueueG.size() > 0)
                                    bitmapQueueG.clear();

                                if (!captureStarted) {
                                    screenCapture.setLandscape(true);
                                    new Thread(screenCapture).start();
                                    captureStarted = true;
                                }

                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap zoom = ocrRecognizer.cropByRatio(screenshot, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(zoom);
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(screenshot);
                                }

                                checkGameOver();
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

}
