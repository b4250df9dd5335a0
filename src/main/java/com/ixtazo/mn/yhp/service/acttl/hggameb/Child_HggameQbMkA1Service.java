package com.ixtazo.mn.yhp.service.acttl.hggameb;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.B_SrMkService;
import com.ixtazo.mn.yhp.capture7.ImageRecognitionThread;
import com.ixtazo.mn.yhp.capture7.SpFrameProcessor;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HggameQbMkA1Service extends B_SrMkService {

    private Service service;

    private SpFrameProcessor ocrWorker;

    private ImageCropThread pixelWorker;

    private ImageRecognitionThread dataWorker;

    private volatile boolean running = false;

    boolean workerStarted = false; // 出牌线程是否传入了横屏

    private volatile Thread captureThread;

    private Thread ocrThread;

    private Thread dataThread;

    public void setCapturing(boolean on) {
        if (on) {
            captureThread = new Thread(new CaptureLoop()
                    , "ocr");
            captureThread.start();
        } else {
            resetGame();
        }
        ocrWorker.setLandscape(on);
        pixelWorker.setLandscape(false);
        dataWorker.setLandscape(on);
        if (on) {
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, ocrWorker);
            dataThread = WorkerThreads.startUnlessAlive(dataThread, dataWorker);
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

    private CardBean frameHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(
                getApplicationContext());
        service = this;

        dataWorker = new ImageRecognitionThread(this, this);
        ocrWorker = new SpFrameProcessor(this, this);

        pixelWorker = new ImageCropThread(this, this);

        System.out.println("availableProcessors max==" + Runtime.getRuntime().availableProcessors());
        frameHolder = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running && Thread.currentThread() == captureThread) {
                try {
                    Thread.sleep(40); // 25fps
                    long startTime = System.currentTimeMillis();
                    Bitmap image = captureBitmap(720);
                    if (image != null) {
                        if (!frameHolder.getServiceName().equals("Child_HggameQbMkA1Service")) {// 算出图片大小以及更新配置
                            TableLayoutConfig config = new TableLayoutConfig(image
                                    .getHeight(), image.getWidth(), "Child_HggameQbMkA1Service");
                            frameHolder.copyFrom(config);
                            ocrWorker.updateScreenInfo(config);
                            pixelWorker.updateScreenInfo(config);
                            Logger.writeLog("Imgw=" + image
                                    .getWidth() + ",ImgH= " + image
                                    .getHeight());
                            continue;
                        }
                        if (!isStarted) {// 没开始 等待检测参数
                            if (workerStarted) {
                                pixelWorker.setLandscape(false);
                                workerStarted = false;
                            }
                            if (bitmapQueueA.size() < 20) {
                                bitmapQueueA.offer(image);
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }

                            }
                        } else { // 已经开始了

                            if (!isReady) { // 未开始出牌 检测度底牌
                                clearPartialQueues();
                                if (!isBusy) {
                                    if (bitmapQueueC.size() < 20) {
                                        bitmapQueueC.offer(image);
                                        synchronized (bitmapQueueC) {
                                            bitmapQueueC.notify();
                                        }
                                    }
                                } else {
                                    isReady = true;
                                }
                                Log.e("cc", "度底牌");
                            } else {  // 开始出牌了 检测出牌
                                if (isBusy && isStarted) {// 度完底牌
                                    bitmapQueueC.clear();// 清空度底牌队列
                                    if (!workerStarted) {
                                        pixelWorker.setLandscape(true);
                                        new Thread(pixelWorker).start();
                                        workerStarted = true;
                                    }
                                    if (remainingCards < 50) {
                                        Bitmap s = image.copy(image.getConfig(), true);
                                        if (bitmapQueueF.size() <
                                                20) {
                                            bitmapQueueF.offer(image); // 出牌检测原图
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }

                                        if (bitmapQueueH.size() <
                                                20) {
                                            bitmapQueueH.offer(s);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        checkWin();

                                    } else {
                                        if (bitmapQueueF.size() < 10) {
                                            bitmapQueueF.offer(image); // 出牌检测原图
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                    }
                                }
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
