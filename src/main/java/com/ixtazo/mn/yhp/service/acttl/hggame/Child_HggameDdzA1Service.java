/*
 * Captures the screen about every 65 ms while in landscape and feeds cropped and full frames to
 * recognition workers through shared bitmap queues. onCreate builds the three workers. Orientation
 * changes flip the running flag and call setCapturing, which starts or resets the capture loop and
 * the recognizer and image worker threads. Until widthScale and pivotX are set, each frame is used
 * to load layout parameters and configure the recognizer and crop thread. Afterwards the inherited
 * active and ready flags choose between the C-queue crop, the bottom-card crop into G and the play
 * phase.
 */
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

public class Child_HggameDdzA1Service extends B_DdzJdService {
    private Service service;
    /**
     * Volatile because the main thread writes it from the orientation and destroy callbacks while
     * the capture loop thread reads it to decide when to exit.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread imageWorkerThread;

    private DdzRecognizer recognizer;
    private OcrRecognitionThread imageWorker;
    private CardCropThread ocrWorker;
    /**
     * Records whether the crop thread has been started, so the ready branch starts it only once
     * until the not-active branch switches it off.
     */
    boolean ocrRunning = false;

    /**
     * Passing true starts the capture loop and the recognizer and image worker threads, keeping
     * the returned threads for later calls; passing false calls reset. The crop thread is always
     * switched off here because the loop turns it on only in the ready phase. Queues C, H and J
     * are cleared either way.
     */
    public void setCapturing(boolean onJdsxColor) {
        if (onJdsxColor) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzA1CaptureLoop(), "ocr");
        } else {
            reset();
        }
        recognizer.setLandscape(onJdsxColor);
        ocrWorker.setLandscape(false);
        imageWorker.setLandscape(onJdsxColor);

        if (onJdsxColor) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);

        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("aaa", "aaa");
            // Repeated landscape events return here without restarting threads or clearing queues.
            if (running) {
                return;
            }
            running = true;
        } else {
            Log.e("aaa", "bbbbb");
            running = false;
        }
        // Any non-landscape orientation reaches this call with false, so it resets even when
        // nothing was running.
        setCapturing(running);
    }

    @Override
    public void onDestroy() {
        // Only a session that was started gets torn down.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;

        imageWorker = new OcrRecognitionThread(this, this);
        recognizer = new DdzRecognizer(this, this);
        ocrWorker = new CardCropThread(this, this);


        // 获取当前设备支持的最大线程数
        int maximumPoolSize = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maximumPoolSize);


    }

    class DdzA1CaptureLoop implements Runnable {
        @Override
        public void run() {
            String n = Thread.currentThread().getName();


            // The volatile flag is checked on each pass; exceptions in one pass are caught below
            // so capture continues.
            while (running) {

                try {


                    // A 65 ms pause between captures caps the loop at about 15 frames per second,
                    // fewer once capture and crop time is added.
                    Thread.sleep(65);
                    System.currentTimeMillis();

                    final Bitmap screenBitmap = captureFrame(720);
                    if (screenBitmap != null) {

                        // Zero widthScale or pivotX means no layout yet. The else branch loads it
                        // from this frame without queuing anything.
                        if (widthScale != 0 && pivotX != 0) {
                            screenBitmap.getHeight();

                            // Not active: the crop thread is stopped if started, and cropped
                            // frames go to C; a full queue drops the frame.
                            if (!active) {
                                if (ocrRunning) {
                                    //停止识图线程
                                    ocrWorker.setLandscape(false);
                                    ocrRunning = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // 割图
                                    Bitmap gbmp = ocrRecognizer.cropByRatio(screenBitmap,  pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(gbmp);
                                }
                            } else {
                                // This branch does not set ready, so on every frame while active
                                // and not ready it clears the queues and crops again. The crop
                                // uses the first four floatArrayData values instead of the pivot
                                // and region fields.
                                if (!ready && active) {
                                    //准备就绪
                                    //清空
                                    clearQueues();
                                    //直接割底图

                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // 割图
                                        Bitmap gbmp = ocrRecognizer.cropByRatio(screenBitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(gbmp);
                                    }

                                    Log.e("", "找底牌");


                                } else if (ready && active) {
                                    //识图器（出牌）
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }

                                    // Starts a new crop thread only when none was marked as
                                    // running.
                                    if (!ocrRunning) {
                                        ocrWorker.setLandscape(true);
                                        Thread ocrT = new Thread(ocrWorker);
                                        ocrT.start();
                                        ocrRunning = true;
                                    }

                                    // J gets the crop and H gets the uncopied full frame, each
                                    // only while below MAX_QUEUE_SIZE.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap gbmp = ocrRecognizer.cropByRatio(screenBitmap,  pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(gbmp);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(screenBitmap);
                                    }

                                    checkEndOfRound();
                                }

                            }


                        } else {

                            // 比例未设定：按截图加载布局参数，再配置识别线程
                            LayoutParamsConfigurator.applyLayoutParams(screenBitmap, "Child_HggameDdzA1Service", "jj", "jj", service);
                            // Both workers are configured from the fields right after the layout
                            // loads, and this repeats on every frame while widthScale or pivotX is
                            // zero; rowCount and columnCount are passed as loaded.
                            recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 10, 1, 1);
                            ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 20, 75, 114, 136, 1);


                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Logged once the flag is false and the loop has ended.
            Log.i("", n + "截屏线程 stop");

        }
    }
}
