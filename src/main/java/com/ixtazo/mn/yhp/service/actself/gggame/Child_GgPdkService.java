/*
 * Captures the screen in landscape and routes frames to queues read by worker threads. Landscape
 * sets the capturing flag and starts a capture loop, swipeWorker and pressWorker; portrait or
 * destruction clears the flag and calls resetAll. Every 45 ms the loop grabs a frame. Until
 * widthScale and virtualHeight are both non-zero, the frame feeds ServiceLayoutAdjuster, and the
 * layout fields are pushed to swipeWorker and tapWorker. After that, selfCardReady and
 * leftPlayerActive send frames to frameQueueB, or to frameQueueG with a copy in frameQueueI. The
 * flags, queues and layout fields come from the superclass chain.
 */
package com.ixtazo.mn.yhp.service.actself.gggame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.mn.yhp.thread.crop2.CardScanner;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_GgPdkService extends CardRecognitionService {
    /**
     * Lets the capture loop start tapWorker's thread once per active phase, and disable it once
     * when selfCardReady turns false.
     */
    boolean workerStarted = false;
    private CardScanner swipeWorker;
    private CardRegionThread tapWorker;
    private OcrThread pressWorker;
    private Service service;
    /**
     * Volatile because the capture thread polls it each pass; setCapturing never writes it, so
     * callers store the flag first.
     */
    private volatile boolean capturing = false; // 控制线程是否继续运行
    private Thread captureThread;
    private Thread swipeWorkerThread;
    private Thread pressWorkerThread;
    private boolean initialized = false;

    /**
     * Starts capture and the scanner and OCR threads when true, or calls resetAll when false.
     * Unlike a start, a stop does not clear any queue here.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 启动线程
        } else {
            resetAll();
        }
        swipeWorker.setLandscape(capturing);
        // tapWorker's flag follows the argument, but its thread is started only by the capture
        // loop.
        tapWorker.setLandscape(capturing);
        pressWorker.setLandscape(capturing);

        if (capturing) {
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker); // 启动线程
            pressWorkerThread = WorkerThreads.startUnlessAlive(pressWorkerThread, pressWorker); // 启动线程
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 处理屏幕旋转
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while capturing returns early, so nothing is started
            // twice.
            if (capturing) {
                return;
            }
            capturing = true;
            Log.e("aaa", "aaa");
        } else {
            capturing = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(capturing);
    }

    @Override
    public void onDestroy() {
        // Clearing the field first lets the loop exit after its current pass before resetAll runs.
        if (capturing) {
            capturing = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        // The workers are built before any orientation event can reach setCapturing, which uses
        // them without null checks.
        swipeWorker = new CardScanner(this, this);
        tapWorker = new CardRegionThread(this, this);
        service = this;
        pressWorker = new OcrThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    /**
     * 图像捕获循环（OCR线程）
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (capturing) {
                try {
                    Thread.sleep(45);
                    System.currentTimeMillis();

                    Bitmap bitmap = captureBitmap(0);

                    if (bitmap != null) {
                        // Both widthScale and virtualHeight must be non-zero before routing; while
                        // either is zero, every frame goes to the layout branch.
                        if (widthScale != 0 && virtualHeight != 0) {
                            bitmap.getHeight();
                            if (!selfCardReady) {
                                if (workerStarted) {
                                    tapWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                // A full queue drops the frame, so capture never waits on a
                                // reader.
                                if (frameQueueB.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueB.offer(bitmap);
                                    synchronized (frameQueueB) {
                                        frameQueueB.notify();
                                    }
                                }
                            } else if (!leftPlayerActive) {
                                leftPlayerActive = true;
                                clearPartialQueues();
                            } else if (leftPlayerActive && selfCardReady) {
                                if (!workerStarted) {
                                    tapWorker.setLandscape(true);
                                    new Thread(tapWorker).start();
                                    workerStarted = true;
                                }
                                // The mutable copy gives frameQueueI's reader its own bitmap,
                                // separate from the one in frameQueueG.
                                Bitmap copy2 = bitmap.copy(bitmap.getConfig(), true);
                                if (frameQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueG.offer(bitmap);
                                    synchronized (frameQueueG) {
                                        frameQueueG.notify();
                                    }
                                }
                                if (frameQueueI.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueI.offer(copy2);
                                    synchronized (frameQueueI) {
                                        frameQueueI.notify();
                                    }
                                }
                                // Runs on every frame of the active phase, after that frame has
                                // been queued.
                                checkGameEnd();
                            }
                        } else {
                            // The frame is used only for layout here, not queued. Both worker
                            // calls receive the fields as they stand after adjustLayout.
                            ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_GgPdkService", "jj", "jj", service);
                            swipeWorker.configure(widthScale, heightScale, virtualHeight, virtualWidth, regionY, regionX, regionWidth, regionHeight, leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX, cropHeight, cropLeft, cropTop, scanWeights);
                            tapWorker.setDetectParams(widthScale, heightScale, virtualHeight, virtualWidth, regionY, regionX, regionWidth, regionHeight, leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX, cropHeight, scanPoints);
                        }
                    }
                } catch (Exception e) {
                    // An exception ends only this pass; the loop continues while capturing is
                    // true.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
