package com.ixtazo.mn.yhp.service.aawx.wx.xcx.cyddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * While landscape, the capture loop parses the table layout, then queues crops and full frames for
 * the OCR, image and text workers.
 */
public class Child_CyddzWx_DdzService extends B_DdzJdService {


    private CardCropThread ocrWorker;
    private DdzRecognizer imageDetector;
    private DdzOcrThread textWorker;

    private Service service;
    private volatile boolean running=false;
    boolean detectorStarted = false;
    private Thread captureThread;
    private Thread imageDetectorThread;
    private Thread textWorkerThread;

    class CaptureLoop implements Runnable {

        @Override
        public void run() {

            final String name = Thread.currentThread().getName();

            while (running) {

                try {


                    // The 60 ms pause plus capture time keeps the loop below about 16 frames per
                    // second.
                    Thread.sleep(60);
                    long begin = System.currentTimeMillis();

                    Bitmap screenBitmap = captureFrame(612);

                    if (screenBitmap == null) {
                        continue;
                    }

                    // A widthScale or pivotX of 0 means the layout is still unknown. Each such
                    // frame re-parses it, reconfigures both workers and is not queued.
                    if (widthScale == 0 || pivotX == 0) {

                        // 布局尚未确定, 先按截图解析
                        ServiceLayoutHelper.applyServiceLayout(screenBitmap, "Child_CyddzWx_DdzService", "jj", "jj",service);

                        imageDetector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);

                        ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ,offsetY,sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 76, 105, 128, 1);

                    } else {

                        screenBitmap.getHeight();

                        if (!active) {
                            // 游戏未开始/刚结束
                            if (detectorStarted) {
                                ocrWorker.setLandscape(false);
                                detectorStarted = false;
                            }

                            // Only queue C is notified after an offer, which wakes any thread
                            // waiting on its monitor.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap bitmap = ocrRecognizer.cropByRatio(screenBitmap, pivotY,
                                        pivotX, regionTop, regionLeft);

                                bitmapQueueC.offer(bitmap);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }

                        } else  {


                            // While ready is false, every active frame clears the queues. It then
                            // sends the crop from floatArrayData[0..3] to G and notifies it. An
                            // array shorter than four entries throws, and the catch below swallows
                            // it.
                            if (!ready) {
                                // 刚开始
                                clearQueues();
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(screenBitmap,
                                            floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                    bitmapQueueG.offer(bitmap);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");

                            } else {
                                // 游戏进行中
                                if (bitmapQueueG.size() > 0) {
                                    // During play, G is emptied on every frame.
                                    bitmapQueueG.clear();
                                }

                                // The OCR worker thread starts once per round. Its flag is reset
                                // when active drops.
                                if (!detectorStarted) {
                                    ocrWorker.setLandscape(true);
                                    new Thread(ocrWorker).start();
                                    detectorStarted = true;
                                }

                                // J gets the cropped region and H the whole frame. Each drops the
                                // frame when it reaches MAX_QUEUE_SIZE.
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(screenBitmap, pivotY,
                                            pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(bitmap);
                                }


                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(screenBitmap);
                                }


                                // This runs after the offers, so the current frame is already in J
                                // and H.
                                checkEndOfRound();

                            }
                        }
                    }
                } catch (Exception e) {

                    // Any exception, including an interrupted sleep, is printed and the loop keeps
                    // going while running is true.
                    e.printStackTrace();

                }
            }

            Log.i("", name + "截屏线程 stop");
        }
    }


    /**
     * The image detector and text worker start here at once, while the OCR worker waits for play.
     * Queues C, H and J are emptied whether capture starts or stops.
     */
    public void switchOcr(boolean share) {
        if (share) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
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
        // Only landscape sets running. A switch to portrait ends the capture loop at its next
        // check and resets the game.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running=true;
            Log.e("aaa", "aaa");
        } else {
            running=false;
            Log.e("aaa", "bbbbb");
        }

        switchOcr(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;

        textWorker = new DdzOcrThread(this, this);


        imageDetector = new DdzRecognizer(this, this);

        ocrWorker = new CardCropThread(this, this);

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
