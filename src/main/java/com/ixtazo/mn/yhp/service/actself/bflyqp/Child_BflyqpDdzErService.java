package com.ixtazo.mn.yhp.service.actself.bflyqp;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.yhp.cutout.ReadOutsTask;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BflyqpDdzErService extends DdzErService {



    private Service service;
    private OcrWorker ocrWorker;
    private CardScanner frameWorker;
    private ReadOutsTask gameWorker;

    private volatile boolean running = false;
    private volatile Thread captureThread;
    private Thread frameThread;
    private Thread ocrThread;
    /**
     * Capture thread body. Each pass takes one frame and queues it for the stage given by the
     * active and ready flags.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String tName = Thread.currentThread().getName();
            while (running && captureThread == Thread.currentThread()) {
                try {
                    // The 50 ms pause caps capture at about 20 frames per second.
                    Thread.sleep(50);
                    long cur = System.currentTimeMillis();
                    Bitmap bitmap;
                    bitmap = captureFrame(0);
                    if (bitmap != null) {
                        // A zero widthScale or pivotX means layout is unset. That frame configures
                        // both workers and is not queued.
                        if (widthScale == 0 || pivotX == 0) {
                            // 布局参数未就绪时，根据截图初始化并配置各线程
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_BflyqpDdzErService", "jj", "jj", service);

                            frameWorker.configure(widthScale,
                                    heightScale,
                                    pivotX,
                                    pivotY,
                                    regionTop,
                                    regionLeft,
                                    columnCount,
                                    rowCount,
                                    floatArrayData);
                            gameWorker.setParams(widthScale, heightScale,
                                    pivotX,
                                    pivotY,
                                    regionTop,
                                    regionLeft,
                                    regionRight,
                                    regionBottom,
                                    offsetX,
                                    sizeWidth,
                                    sizeHeight,
                                    offsetY,
                                    offsetZ,
                                    sizeDepth,
                                    intArrayData);

                        } else {
                            int h = bitmap.getHeight();
                            if (!active) {
                                // When the round is no longer active, the game worker is stopped
                                // and ocrStarted cleared, so a later play phase restarts it.
                                if (ocrStarted) {
                                    gameWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                // Frames past the size limit are discarded rather than waited on,
                                // so the capture rate never depends on consumers.
                                if (bitmapQueueC.size() < 20) {
                                    bitmapQueueC.offer(bitmap);
                                    // notify() needs the queue's monitor held, or it throws
                                    // IllegalMonitorStateException.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready) {
                                    // clearQueues runs on every frame until ready turns true.
                                    clearQueues();
                                    if (bitmapQueueG.size() < MAX_QUEUE_SIZE) {
                                        bitmapQueueG.offer(bitmap);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }
                                } else {
                                    // 进入出牌阶段
                                    if (ready && active) {
                                        // ocrStarted limits the game worker to one thread per play
                                        // phase.
                                        if (!ocrStarted) {
                                            gameWorker.setLandscape(true);
                                            new Thread(gameWorker).start();
                                            ocrStarted = true;
                                        }
                                        // The copy gives queues H and J separate Bitmap objects,
                                        // so their two consumers never share one mutable image.
                                        Bitmap frameCopy = bitmap.copy(bitmap.getConfig(), true);
                                        if (bitmapQueueH.size() < 20) {
                                            bitmapQueueH.offer(bitmap);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        if (bitmapQueueJ.size() < 20) {
                                            bitmapQueueJ.offer(frameCopy);
                                            synchronized (bitmapQueueJ) {
                                                bitmapQueueJ.notify();
                                            }
                                        }
                                        checkRemainingCards();
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e) {
                    // An exception costs only the current frame, and the loop continues.
                    e.printStackTrace();
                }
            }
            // Reached only after running turns false or a newer loop replaces this one, and the
            // current pass ends.
            Log.i("", tName + "截屏线程 stop");
        }
    }

    /**
     * A true value starts a new capture thread, replacing any earlier one, and starts
     * frameWorker and ocrWorker threads unless theirs are still running. The game worker is
     * started later by the capture loop, not here.
     */
    public void setCapturing(boolean isCapturing) {

        // 捕获屏幕线程
        if (isCapturing) {
            captureThread = new Thread(new CaptureLoop(), "ocr");
            captureThread.start();
        } else {
           resetGame();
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
        // Only landscape enables capture. Any other orientation stops the loop and resets the
        // game.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbb";
        }
        Log.e("aaa", debugMessage);
        setCapturing(running);
    }
    boolean ocrStarted = false;
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        // The workers exist only after onCreate, and setCapturing dereferences all three.
        ocrWorker = new OcrWorker(this, this);
        frameWorker = new CardScanner(this, this);
        gameWorker = new ReadOutsTask(this, this);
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
