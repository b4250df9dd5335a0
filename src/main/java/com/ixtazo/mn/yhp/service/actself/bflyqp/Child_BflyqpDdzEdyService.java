package com.ixtazo.mn.yhp.service.actself.bflyqp;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BflyqpDdzEdyService extends B_DdzJdService {

    private Service service;
    private DdzOcrThread ocrWorker;
    private DdzRecognizer frameWorker;
    private CardCropThread gameWorker;
    boolean ocrStarted = false;

    private volatile boolean running = false;

    private volatile CaptureLoop currentLoop;
    private Thread frameThread;
    private Thread ocrThread;

    /**
     * Capture thread body. It polls the screen until running turns false and sends each frame to a
     * queue chosen by the active and ready flags.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().getName();
            while (running && currentLoop == this) {
                try {
                    // The 50 ms pause caps capture at about 20 frames per second, plus the time
                    // the capture itself takes.
                    Thread.sleep(50);
                    long cur = System.currentTimeMillis();
                    Bitmap bitmap;
                    bitmap = captureFrame(720);
                    if (bitmap != null) {
                        // The frame that triggers layout setup is only measured and never queued.
                        // Queuing starts on the next pass.
                        if (widthScale == 0 || pivotX == 0) {
                            // 布局参数未就绪时，根据截图初始化并配置各线程
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_BflyqpDdzEdyService", "jj", "jj", service);

                            frameWorker.configure(widthScale,
                                    heightScale,
                                    columnCount,
                                    rowCount,
                                    floatArrayData,
                                    60,
                                    1,
                                    1);
                            gameWorker.configure(widthScale, heightScale,
                                    regionRight,
                                    regionBottom,
                                    offsetX,
                                    sizeWidth,
                                    sizeHeight,
                                    offsetY,
                                    offsetZ,
                                    sizeDepth,
                                    intArrayData, 44, 86, 125, 142, 1);

                        } else {
                            int h = bitmap.getHeight();
                            if (!active) {
                                // Leaving the active phase stops the game worker and clears
                                // ocrStarted, so the next play phase starts a fresh thread.
                                if (ocrStarted) {
                                    gameWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                // Once a queue holds MAX_QUEUE_SIZE items, new frames are dropped
                                // instead of waiting, so a slow consumer cannot stall capture.
                                if (bitmapQueueC.size() < MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(cropped);
                                    // notify() must be called while holding the queue's monitor,
                                    // otherwise it throws IllegalMonitorStateException.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready) {
                                    clearQueues();
                                    if (bitmapQueueG.size() < MAX_QUEUE_SIZE) {
                                        // This crop reads floatArrayData[0..3]. A shorter array
                                        // throws here, and the catch below skips the frame.
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,
                                                floatArrayData[0],
                                                floatArrayData[1],
                                                floatArrayData[2],
                                                floatArrayData[3]);
                                        bitmapQueueG.offer(cropped);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("", "找底牌");
                                } else {
                                    // 进入出牌阶段
                                    if (bitmapQueueG.size() > 0) {
                                        // Drops frames left over from the bottom-card phase so
                                        // they are not read during play.
                                        bitmapQueueG.clear();
                                    }
                                    // Without ocrStarted, every frame of the play phase would
                                    // start another game worker thread.
                                    if (!ocrStarted) {
                                        gameWorker.setLandscape(true);
                                        new Thread(gameWorker).start();
                                        ocrStarted = true;
                                    }
                                    if (bitmapQueueJ.size() < MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    if (bitmapQueueH.size() < MAX_QUEUE_SIZE) {
                                        // Queue H gets the full uncropped frame, while J above
                                        // gets the cropped region.
                                        bitmapQueueH.offer(bitmap);
                                    }
                                    checkEndOfRound();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching on each pass keeps the loop alive after a failed frame, and the
                    // next pass tries again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each true call starts a new capture thread plus frameWorker and ocrWorker threads. The game
     * worker stays off until the loop reaches the play phase.
     */
    public void setCapturing(boolean isCapturing) {

        // 捕获屏幕线程
        if (isCapturing) {
            currentLoop = new CaptureLoop();
            new Thread(currentLoop, "ocr").start();
        } else {
            reset();
        }
        frameWorker.setLandscape(isCapturing);
        gameWorker.setLandscape(false);
        ocrWorker.setLandscape(isCapturing);

        if (isCapturing) {
            frameThread = WorkerThreads.startUnlessAlive(frameThread, frameWorker);
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, ocrWorker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 捕获屏幕线程
        String debugMessage;
        // Capture runs only in landscape. Leaving it sets running to false, and the loop exits
        // after its current pass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbbbb";
        }
        Log.e("aaa", debugMessage);
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        // The workers are built here, so setCapturing must not run before onCreate.
        ocrWorker = new DdzOcrThread(this, this);
        frameWorker = new DdzRecognizer(this, this);
        gameWorker = new CardCropThread(this, this);
        int nNum = Runtime.getRuntime().availableProcessors( );
        System.out.println("availableProcessors max=="+nNum);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

}
