package com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DgService;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.mn.yhp.capture6.OutAreaThread;
import com.ixtazo.mn.yhp.ocr.card.sp.SpReader;
import com.ixtazo.mn.yhp.capture6.TemplateOcrWorker;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-reading service for this layout. While landscape it captures frames and routes them by
 * game and play state.
 */
public class Child_DouqiWx_CydgService extends B_DgService {

    /**
     * True while the capture loop has outAreaThread running, so it is started once per playing
     * round.
     */
    boolean outAreaStarted = false;
    private TemplateOcrWorker templateOcrWorker;
    private SpReader spReader;
    private OutAreaThread outAreaThread;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread spReaderThread;
    private Thread templateOcrThread;
    private CardBean cardBean;
    private Service service;

    class CydgCaptureLoop implements Runnable {
        /**
         * 循环截屏，按对局状态把画面分发到各识别队列；配置与当前服务不符时先按截图尺寸重新配置
         */
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running  ) {
                try {
                    // A 50 ms pause limits capture to about 20 frames per second.
                    Thread.sleep(50L);
                    long getImgTime = System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(720);
                    if (bitmap != null) {
                        // When cardBean carries another service's name, the config is rebuilt from
                        // this frame, height first then width. That frame is used only for setup.
                        if (!cardBean.getServiceName().equals("Child_DouqiWx_CydgService")) {
                            CardConfig cardConfig = new CardConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_DouqiWx_CydgService");
                            cardBean.applyConfig(cardConfig);
                            spReader.setParams(cardConfig);
                            outAreaThread.applyConfig(cardConfig);
                        } else {

                            if (!isStarted) {
                                if (outAreaStarted) {
                                    outAreaThread.setLandscape(false);
                                    outAreaStarted = false;
                                }
                                // Frames are dropped once 10 are waiting.
                                if (bitmapQueueA.size() < 10) {
                                    bitmapQueueA.offer(bitmap);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                                // Partner and bid checks are skipped while not in a game.
                                continue;
                            }
                            if (!isBusy) {
                                clearPartialQueues();
                                onOpponentHidden();
                            } else {
                                // Frames left from bidding are cleared once play begins.
                                bitmapQueueC.clear();
                                if (!outAreaStarted) {
                                    outAreaThread.setLandscape(true);
                                    new Thread(outAreaThread).start();
                                    outAreaStarted = true;
                                }
                                if (remainingCards < 60) {
                                    // A separate mutable copy is made for bitmapQueueH, while
                                    // bitmapQueueF keeps the captured bitmap.
                                    Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
                                    if (bitmapQueueF.size() < 10) {
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }
                                    if (remainingCards < maxHandSize) {
                                        if (bitmapQueueH.size() < 10) {
                                            bitmapQueueH.offer(newBitmap);
                                        }
                                    }
                                } else {
                                    if (bitmapQueueF.size() < 10) {
                                        bitmapQueueF.offer(bitmap);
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
            // Logged once running is false and the loop has ended.
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    /**
     * Landscape starts the capture loop, spReader and templateOcrWorker. outAreaThread is always
     * disabled here and is restarted by the loop during play. Both directions clear the queues.
     */
    public void applyOrientation(boolean landscape) {
        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CydgCaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        spReader.setLandscape(landscape);
        outAreaThread.setLandscape(false);
        templateOcrWorker.setLandscape(landscape);
        if (landscape) {
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, spReader);
            templateOcrThread = WorkerThreads.startUnlessAlive(templateOcrThread, templateOcrWorker);
        }
        //清空对列
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running is set before applyOrientation so the new loop passes its while check, or the
        // old one exits.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa","aaa");
        } else {
            running = false;
            Log.e("aaa","bbbbb");
        }
        applyOrientation(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service = this;
        templateOcrWorker = new TemplateOcrWorker(this,this);
        spReader = new SpReader(this,this);
        outAreaThread = new OutAreaThread(this,this);
        cardBean = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            applyOrientation(false);
        }
        super.onDestroy();
    }
}
