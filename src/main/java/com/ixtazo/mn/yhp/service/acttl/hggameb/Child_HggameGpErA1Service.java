/*
 * Runs a screen-capture loop while the device is in landscape, crops each frame and routes it into
 * shared bitmap queues according to the active and ready flags. onCreate builds the three helpers,
 * orientation changes flip running and call toggleCapture, and toggleCapture starts or stops the
 * worker threads and empties the queues. Until widthScale and cropTop are set, each frame is
 * instead used to compute the layout and configure the helpers.
 */
package com.ixtazo.mn.yhp.service.acttl.hggameb;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_GpErService;
import com.ixtazo.mn.yhp.screen.HggameGpErLayout;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HggameGpErA1Service extends B_GpErService {
    /**
     * Marks whether captureHelper has been started for the current active phase, so it is launched
     * at most once per phase and switched off once active clears.
     */
    boolean processing = false;
    private PdkRecognizer ocrHelper;             //不牌识别
    private OutRegionReader captureHelper;        //弹窗
    private OcrThread frameProcessor;   //图片识别
    private Service appService;
    /**
     * Volatile because the main thread writes it while the capture thread polls it as its loop
     * condition.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread ocrHelperThread;
    private Thread frameProcessorThread;


    /**
     * Turning on starts the capture thread and both recognizer threads only if they are not
     * already alive; turning off calls resetGame, and the capture loop then ends on its next check
     * of running.
     */
    public void toggleCapture(boolean on) {

        if (on) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new FrameCaptureTask(), "ocr");
        } else {
            resetGame();
        }
        ocrHelper.setLandscape(on);
        // captureHelper is always switched off here; only the capture loop switches it on, once
        // active and ready are both true.
        captureHelper.setLandscape(false);
        frameProcessor.setLandscape(on);
        if (on) {
            ocrHelperThread = WorkerThreads.startUnlessAlive(ocrHelperThread, ocrHelper);
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, frameProcessor);

        }
        // Queues are emptied in both directions so frames from an earlier session are never
        // processed in the next one.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while already running returns early, so the threads are
            // not toggled twice.
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        toggleCapture(running);


    }

    @Override
    public void onCreate() {
        super.onCreate();

        initProjection(getApplicationContext());
        appService = this;
        frameProcessor = new OcrThread(this, this);
        ocrHelper = new PdkRecognizer(this, this);
        captureHelper = new OutRegionReader(this, this);
        // The processor count is only printed and does not size any thread pool.
        int processeCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processeCount);
    }

    @Override
    public void onDestroy() {
        // Stops capture only if it was running; otherwise resetGame is not called.
        if (running) {
            running = false;
            toggleCapture(false);
        }
        super.onDestroy();
    }


    class FrameCaptureTask implements Runnable {


        @Override
        public void run() {
            String currentName = Thread.currentThread().getName();

            while (running) {
                try {
                    // The 40 ms pause caps the loop at about 25 frames per second, and less once
                    // capture time is added.
                    Thread.sleep(40);

                    long ctime = System.currentTimeMillis(); //当前时间

                    Bitmap originalBitmap = captureFrame(720);//原始图片

                    // A failed capture skips the frame, and the loop still sleeps before trying
                    // again.
                    if (originalBitmap == null) continue;

                    // Zero in either value means the layout has not been computed yet, so the else
                    // branch handles the frame.
                    if (widthScale != 0 && cropTop != 0) {

                        if (!active) {            //未发牌，裁剪出发牌区域。进入截屏队列。线程
                            if (processing) {
                                captureHelper.setLandscape(false);
                                processing = false;
                            }
                            // When the queue already holds MAX_QUEUE_SIZE frames, the frame is
                            // dropped rather than waiting for space.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap frameCropped = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(frameCropped); //放入到队列中
                                // notify must hold the queue's monitor, and it wakes one consumer
                                // waiting on bitmapQueueC.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify(); //通知已经放入队列中
                                }
                            }
                        } else {
                            // Setting ready after the request means requestBottomCards runs once
                            // per round, not on every frame.
                            if (!ready) {           //等待底牌滑出消失。进入截屏队列。线程
                                if (active) {
                                    requestBottomCards();
                                    ready = true;
                                    Log.e("", "找底牌");
                                }
                            } else {                // 底牌滑出。准备识别手牌。截图领牌区域。进入截屏队列
                                if (ready && active) {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();

                                    }
                                    // Without this flag, every 40 ms frame would start a new
                                    // captureHelper thread.
                                    if (!processing) {
                                        captureHelper.setLandscape(true);
                                        new Thread(captureHelper).start();
                                        processing = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap frameCropped = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);//裁剪图片
                                        bitmapQueueJ.offer(frameCropped); //放入到队列中
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // The same frame goes to both queues: J receives the
                                        // cropped region and H the full-size bitmap.
                                        bitmapQueueH.offer(originalBitmap);//原始图片
                                    }

                                    checkEndOfRound();
                                }
                            }

                        }
                    } else {
                        // The layout is derived from this frame, and then both helpers are
                        // configured with the resulting scales, counts and offsets.
                        HggameGpErLayout.applyLayout(originalBitmap, "Child_HggameGpErA1Service", "jj", "jj", appService);
                        ocrHelper.configure(
                                widthScale,
                                heightScale,
                                columnCount,
                                rowCount,
                                floatArrayData,
                                50,
                                1,
                                1);
                        captureHelper.configure(
                                widthScale,
                                heightScale,
                                regionRight,
                                regionBottom,
                                offsetX,
                                offsetZ,
                                offsetY,
                                sizeWidth,
                                sizeHeight,
                                sizeDepth,
                                intArrayData,
                                38,75,108,125,
                                0);
                    }

                } catch (Exception e) {
                    // Exceptions are only printed, so one bad frame does not end the loop.
                    e.printStackTrace();
                }

            }
            // Reached only after running becomes false, and it logs which thread stopped.
            Log.i("", currentName + "截屏线程 stop");
        }
    }


}
