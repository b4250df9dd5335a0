package com.ixtazo.mn.yhp.service.acttl.hlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DdzSrService;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.ocr.CardOcrSirThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.thread.capture.PlayCropThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HlmjDdzSirService extends B_DdzSrService {

    private Service service;

    private SpReaderThread ocrWorker;

    private PlayCropThread pixelWorker;

    private CardOcrSirThread dataWorker;

    private volatile boolean running = false;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread dataWorkerThread;

    boolean workerStarted = false; // 出牌线程是否传入了横屏

    public void setCapturing(boolean on) {
        if (on) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        ocrWorker.setLandscape(on);
        pixelWorker.setLandscape(false);
        dataWorker.setLandscape(on);
        if (on) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            dataWorkerThread = WorkerThreads.startUnlessAlive(dataWorkerThread, dataWorker);
        }

        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    private CardBean frameHolder;

    private CardRecognizer colorMatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(
                getApplicationContext());
        service = this;

        dataWorker = new CardOcrSirThread(this, this);
        ocrWorker = new SpReaderThread(this, this);

        pixelWorker = new PlayCropThread(this, this);

        System.out.println("availableProcessors max==" + Runtime.getRuntime().availableProcessors());
        frameHolder = new CardBean();
        colorMatcher = new CardRecognizer();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(55);
                    long startTime = System.currentTimeMillis();
                    Bitmap image = captureBitmap(720);
                    if (image != null) {
                        if (!frameHolder.getServiceName().equals("Child_HlmjDdzSirService")) {// 算出图片大小以及更新配置
                            TableLayoutConfig config = new TableLayoutConfig(image
                                    .getHeight(), image.getWidth(), "Child_HlmjDdzSirService");
                            frameHolder.copyFrom(config);
                            ocrWorker.updateScreenInfo(config);
                            pixelWorker.setConfig(config);
                            continue;
                        }
                        if (!isStarted) {// 没开始 等待检测参数
                            if (workerStarted) {
                                pixelWorker.setLandscape(false);
                                workerStarted = false;
                            }
                            if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueA.offer(image);
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }

                            }
                        } else { // 已经开始了

                            if (!isReady && isStarted) { // 在1.未开始出牌 检测度底牌
                                clearPartialQueues();
                                if (textParser.isColorMatch
                                        (9408399, image.getPixel(image
                                                .getWidth() / 2, (int) (image
                                                .getHeight() / 1.7)), 30)) {
                                    prepareTurn(true);
                                } else {
                                    if (bitmapQueueE.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueE.offer(image);
                                    }
                                }

                            } else if (isReady && isStarted) {  // 在2.开始出牌了 检测出牌
                                bitmapQueueE.clear();// 清空度底牌队列
                                if (!workerStarted) {
                                    pixelWorker.setLandscape(true);
                                    new Thread(pixelWorker).start();
                                    workerStarted = true;
                                }

                                Bitmap s = image.copy(image.getConfig(), true);
                                if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueF.offer(image); // 出牌检测原图
                                }

                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(s);
                                }
                                checkWin();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

}
