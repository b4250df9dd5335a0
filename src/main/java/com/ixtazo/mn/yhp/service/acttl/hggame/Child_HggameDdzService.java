package com.ixtazo.mn.yhp.service.acttl.hggame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.ocr.layout.LayoutParamsConfigurator;
import com.ixtazo.mn.yhp.ocr.layout.OcrRecognitionThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HggameDdzService extends B_DdzJdService {

    class DdzCaptureLoop implements Runnable {

        public void run() {
            String currentThread = Thread.currentThread().getName();
            while (Child_HggameDdzService.this.running == true) {
                try {
                    Thread.sleep(65);
                    System.currentTimeMillis();

                    Bitmap bitmapImage = captureFrame(720);
                    if (bitmapImage != null) {
                        // 设置参数
                        if (widthScale == 0.0 || pivotX == 0) {

                            LayoutParamsConfigurator.applyLayoutParams(bitmapImage, "Child_HggameDdzService", "jj",
                                    "jj", Child_HggameDdzService.this.service);

                            frameDetector.configure(widthScale, heightScale, columnCount,
                                    rowCount, floatArrayData, 10, 1, 1);

                            touchController.configure(widthScale, heightScale, regionRight,
                                    regionBottom, offsetX, sizeWidth, sizeHeight,
                                    offsetY, offsetZ, sizeDepth, intArrayData, 20, 75, 110, 125, 1);

                        } else {
                            bitmapImage.getHeight();

                            if (active == false) {
                                if (actionActive == true) {
                                    touchController.setLandscape(false);

                                    actionActive = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap copy = ocrRecognizer.cropByRatio(bitmapImage,
                                            pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(copy);
                                }

                            } else if (ready == false && active == true) {
                                clearQueues();
                                // 找底牌
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap copy = ocrRecognizer.cropByRatio(bitmapImage, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                    bitmapQueueG.offer(copy);
                                }
                                Log.e("", "找底牌");

                            } else if (ready == true && active == true) {
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                if (actionActive == false) {
                                    touchController.setLandscape(true);
                                    new Thread(touchController).start();
                                    actionActive = true;
                                }

                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap copy = ocrRecognizer.cropByRatio(bitmapImage, pivotY, pivotX,
                                            regionTop, regionLeft);
                                    bitmapQueueJ.offer(copy);
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(bitmapImage);

                                }

                                checkEndOfRound();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.i("", currentThread + "截屏线程 stop");

        }
    }

    private DdzRecognizer frameDetector;
    private CardCropThread touchController;
    private OcrRecognitionThread tableWatcher;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameDetectorThread;
    private Thread tableWatcherThread;
    boolean actionActive = false;
    private Service service;

    public void setCapturing(boolean run) {
        if (run) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
        } else {
            reset();
        }
        frameDetector.setLandscape(run);
        touchController.setLandscape(false);

        tableWatcher.setLandscape(run);
        if (run) {
            frameDetectorThread = WorkerThreads.startUnlessAlive(frameDetectorThread, frameDetector);
            tableWatcherThread = WorkerThreads.startUnlessAlive(tableWatcherThread, tableWatcher);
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
        initProjection(this.getApplicationContext());

        this.service = this;

        tableWatcher = new OcrRecognitionThread(this, this);
        frameDetector = new DdzRecognizer(this, this);
        touchController = new CardCropThread(this, this);
        int cpuNums = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cpuNums);

    }

}
