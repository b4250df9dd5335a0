package com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfpdk;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * While landscape, the capture loop parses the table layout once, then queues crops and full
 * frames for the OCR, image and text workers.
 */
public class Child_Wx_BfPdkService extends B_PdkJdService {

    private OutRegionReader ocrWorker;
    private PdkRecognizer imageDetector;
    private OcrThread textWorker;

    private Service service;
    private volatile boolean running=false;
    private volatile int captureGeneration = 0;

    boolean detectorStarted = false;
    private Thread imageDetectorThread;
    private Thread textWorkerThread;

    class CaptureLoop implements Runnable {

        private final int generation = captureGeneration;

        @Override
        public void run() {

            final String name = Thread.currentThread().getName();

            while (running && generation == captureGeneration) {
                try {


                    // The 50 ms pause allows at most 20 captures per second.
                    Thread.sleep(50);
                    long begin = System.currentTimeMillis();


                    Bitmap screenBitmap = captureFrame(0);

                    if (screenBitmap == null) {
                        continue;
                    }

                    // A widthScale or pivotX of 0 means no layout yet. Each such frame re-parses
                    // the layout, reconfigures both workers and is not queued.
                    if (widthScale == 0 || pivotX == 0) {
                        // 布局尚未确定, 先按截图解析
                        ServiceLayoutHelper2.applyServiceLayout(screenBitmap, "Child_Wx_BfPdkService", "jj", "jj", service);
                        // Fifteen-card tables force columnCount to 1000 before it reaches
                        // imageDetector.configure.
                        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                            columnCount = 1000;
                        }

                        Log.e("中至跑得快", ("TOP=" + pivotX + ",H=" + rowCount + "," + columnCount));
                        imageDetector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);

                        ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 80, 106, 135, 1);

                    } else {

                        screenBitmap.getHeight();

                        if (!active) {
                            // 游戏未开始/刚结束
                            if (detectorStarted) {
                                ocrWorker.setLandscape(false);
                                detectorStarted = false;
                            }

                            // Only queue C is notified after an offer, which wakes a thread
                            // waiting on its monitor. J and H are offered without a notify.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap bitmap = ocrRecognizer.cropByRatio(screenBitmap, pivotY,
                                        pivotX, regionTop, regionLeft);

                                bitmapQueueC.offer(bitmap);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }

                        } else {


                            // The first active frame only clears the queues and sets ready. It is
                            // not queued.
                            if (!ready && active) {

                                // 刚开始
                                clearQueues();

                                ready = true;

                                Log.e("", "找底牌");

                            } else if (ready && active) {
                                // 游戏进行中
                                if (bitmapQueueG.size() > 0) {
                                    // G is emptied on every in-play frame, so nothing is left in
                                    // it during play.
                                    bitmapQueueG.clear();
                                }

                                // The OCR worker thread starts once per round. detectorStarted is
                                // reset when active drops, so the next round starts a new thread.
                                if (!detectorStarted) {
                                    ocrWorker.setLandscape(true);
                                    new Thread(ocrWorker).start();
                                    detectorStarted = true;
                                }

                                // J gets the region cropped at pivotY, pivotX, regionLeft and
                                // regionTop, while H gets the whole frame. Each is capped on its
                                // own.
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(screenBitmap, pivotY,
                                            pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(bitmap);
                                }


                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(screenBitmap);
                                }


                                checkGameOver();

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


    /**
     * The image detector and text worker start here right away. The OCR worker waits until play
     * begins, so its landscape flag is set to false at this point.
     */
    public void switchOcr(boolean share) {
        if (share) {
            captureGeneration++;
            new Thread(new CaptureLoop(), "ocr").start();
        } else {
            resetGame();
        }
        imageDetector.setLandscape(share);
        ocrWorker.setLandscape(false);
        textWorker.setLandscape(share);

        if (share) {
            imageDetectorThread = WorkerThreads.startUnlessAlive(imageDetectorThread, imageDetector);
            textWorkerThread = WorkerThreads.startUnlessAlive(textWorkerThread, textWorker);
        }

        bitmapQueueC.clear();

        bitmapQueueH.clear();

        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean wasRunning = running;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running=true;
            Log.e("aaa", "aaa");
        } else {
            running=false;
            Log.e("aaa", "bbbbb");
        }

        if (!(running && wasRunning)) {
            switchOcr(running);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;

        textWorker = new OcrThread(this, this);

        imageDetector = new PdkRecognizer(this, this);

        ocrWorker = new OutRegionReader(this, this);

        int ncpu = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + ncpu);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            switchOcr(false);
        }
        super.onDestroy();
    }
}
