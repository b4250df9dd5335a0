package com.ixtazo.mn.yhp.service.acttl.xymj;

import java.util.Queue;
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

/**
 * 横屏时循环截屏并按游戏阶段分发截图的服务
 */
public class Child_Xymj_PyErService extends B_PyMyService {
    private static final Queue<Bitmap> frameQueue = bitmapQueueA;
    private static final Queue<Bitmap> handFrameQueue = bitmapQueueC;
    private static final Queue<Bitmap> cardFrameQueue = bitmapQueueE;
    private static final Queue<Bitmap> gameFrameQueue = bitmapQueueF;
    private static final Queue<Bitmap> outFrameQueue = bitmapQueueH;
    boolean captureStarted = false;
    private OutAreaReader screenCapture;
    private CardBean identifier;
    private RecognitionThread ocrRunner;
    private Service service;
    private SpReader recognizer;//获取调整参数类
    private boolean landscape = false;


    public void startCapture(boolean landscape) {
        if (landscape) {
            new Thread(new CaptureLoop(), "ocr").start();
        } else {
            resetGame();//横竖屏屏切换时重置游戏
        }
        recognizer.setLandscape(landscape);
        screenCapture.setLandscape(false);
        ocrRunner.setLandscape(landscape);

        if (landscape) {
            new Thread(recognizer).start();
            new Thread(ocrRunner).start();

        }

        frameQueue.clear();
        gameFrameQueue.clear();
        outFrameQueue.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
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
                            if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueue.offer(screenshot);
                                synchronized (frameQueue) {
                                    frameQueue.notify();
                                }
                            }

                        } else {
                            if (!isReady) {
                                clearPartialQueues();
                                if (!isBusy) {
                                    if (handFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        handFrameQueue.offer(screenshot);
                                        synchronized (handFrameQueue) {
                                            handFrameQueue.notify();
                                        }
                                    }
                                } else {
                                    isReady = true;
                                }

                            } else {
                                cardFrameQueue.clear();
                                handFrameQueue.clear();
                                if (!captureStarted) {
                                    screenCapture.setLandscape(true);
                                    new Thread(screenCapture).start();
                                    captureStarted = true;
                                }
                                if (remainingCards < 24) {
                                    Bitmap screenshot2 = screenshot.copy(screenshot.getConfig(), true);
                                    if (gameFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        gameFrameQueue.offer(screenshot);
                                        synchronized (gameFrameQueue) {
                                            gameFrameQueue.notify();
                                        }
                                    }
                                    if (outFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        outFrameQueue.offer(screenshot2);
                                        synchronized (outFrameQueue) {
                                            outFrameQueue.notify();
                                        }
                                    }

                                } else {
                                    if (gameFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        gameFrameQueue.offer(screenshot);
                                        synchronized (gameFrameQueue) {
                                            gameFrameQueue.notify();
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
