package com.ixtazo.mn.yhp.service.acttl.hlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.ocr.CardOcrThread;
import com.ixtazo.mn.yhp.service.acttl.regionconfig.RegionConfigurator;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HlmjDdzService extends B_DdzJdService {

    private Service service;

    private SpReadThread ocrWorker;

    private PlayedCardsReader pixelWorker;

    private CardOcrThread dataWorker;

    protected CardRecognizer colorMatcher = new CardRecognizer();

    public void setCapturing(boolean on) {
        if (on) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }
        ocrWorker.setLandscape(on);
        pixelWorker.setLandscape(false);
        dataWorker.setLandscape(on);
        if (on) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            dataWorkerThread = WorkerThreads.startUnlessAlive(dataWorkerThread, dataWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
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


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(
                getApplicationContext());
        service = this;

        dataWorker = new CardOcrThread(this, this);
        ocrWorker = new SpReadThread(this, this);

        pixelWorker = new PlayedCardsReader(this, this);

        System.out.println("availableProcessors max==" + Runtime.getRuntime().availableProcessors());
    }

    private volatile boolean running = false;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread dataWorkerThread;
    boolean workerStarted = false; // 出牌线程是否传入了横屏

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(40); // 25fps
                    long startTime = System.currentTimeMillis();
                    Bitmap image = captureFrame(720);
                    if (image != null) {
                        if (widthScale != 0d && pivotX != 0) {
                            if (!roundStarted) {
                                if (workerStarted) {
                                    pixelWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueC.offer(image);
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready && roundStarted) {// 在叫地主阶段
                                    clearQueues();
                                    if (colorMatcher.isColorMatch
                                            (9408399, image.getPixel(image
                                                    .getWidth() / 2, (int) (image
                                                    .getHeight() / 1.8)), 30)) {
                                        setGameStarted(true);
                                    } else {
                                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueG.offer(image);
                                            synchronized (bitmapQueueG) {
                                                bitmapQueueG.notify();
                                            }
                                        }
                                    }


                                } else if (ready && roundStarted) {// 在出牌阶段
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!workerStarted) {
                                        pixelWorker.setLandscape(true);
                                        new Thread(pixelWorker).start();
                                        workerStarted = true;
                                    }

                                    Bitmap s = image.copy(image.getConfig(), true);
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(image); // 出牌检测原图
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueJ.offer(s);
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    checkEndOfRound();

                                }
                            }
                        } else {
                            RegionConfigurator
                                    .configureRegion(image, "Child_HlmjDdzService", "jj", "jj", service);
                            ocrWorker.configure(widthScale,
                                    heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                            pixelWorker.setParams(
                                    widthScale,
                                    heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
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
