package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_PyMyService;
import com.ixtazo.mn.yhp.ocr12.OutAreaReader;
import com.ixtazo.mn.yhp.ocr12.RecognitionThread;
import com.ixtazo.mn.yhp.ocr12.SpReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.card.layout2.CardBean;
import com.ixtazo.mn.yhp.card.layout2.CardLayoutConfig;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 横屏时循环截屏并按游戏阶段分发截图的服务
 */
public class Child_Xymj_PyErService extends B_PyMyService {
    boolean captureStarted = false;
    private OutAreaReader screenCapture;
    private CardBean identifier;
    private RecognitionThread ocrRunner;
    private Service service;
    private SpReader recognizer;//获取调整参数类
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread ocrRunnerThread;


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

        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();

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
        initDisplay(getApplicationContext());
        service = Child_Xymj_PyErService.this;
        identifier = new CardBean();
        recognizer = new SpReader(this, this);//获取调整参数类

        screenCapture = new OutAreaReader(this, this);

        ocrRunner = new RecognitionThread(this, this);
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
                    Thread.sleep(55);
                    Bitmap screenshot = captureBitmap(720);
                    if (screenshot != null) {
                        if (!identifier.getServiceName().equals("Child_Xymj_PyErService")) {
                            CardLayoutConfig config = new CardLayoutConfig(screenshot.getHeight(),
                                    screenshot.getWidth(), "Child_Xymj_PyErService");

                            identifier.loadConfig(config);
                            //加载目标区域
                            recognizer.updateRegions(config);

                            //加载托管参数类
                            screenCapture.setConfig(config);
                            continue;
                        }

                        if (!isStarted) {
                            if (captureStarted) {
                                screenCapture.setLandscape(false);
                                captureStarted = false;
                            }
                            if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueA.offer(screenshot);
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }

                        } else {
                            if (!isReady) {
                                clearPartialQueues();
                                if (!isBusy) {
                                    if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueC.offer(screenshot);
                                        synchronized (bitmapQueueC) {
                                            bitmapQueueC.notify();
                                        }
                                    }
                                } else {
                                    isReady = true;
                                }

                            } else {
                                bitmapQueueE.clear();
                                bitmapQueueC.clear();
                                if (!captureStarted) {
                                    screenCapture.setLandscape(true);
                                    new Thread(screenCapture).start();
                                    captureStarted = true;
                                }
                                if (remainingCards < 24) {
                                    Bitmap screenshot2 = screenshot.copy(screenshot.getConfig(), true);
                                    if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueF.offer(screenshot);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(screenshot2);
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }

                                } else {
                                    if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueF.offer(screenshot);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }
                                }
                                checkWin();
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
