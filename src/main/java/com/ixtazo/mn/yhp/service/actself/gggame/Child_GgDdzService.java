/*
 * Captures the screen in landscape and routes each frame to queues read by worker threads. Turning
 * to landscape sets the capturing flag and starts a capture loop, swipeWorker and pressWorker;
 * portrait or destruction clears the flag and resets game state. Every 45 ms the loop grabs a
 * frame. Until ratioX and offsetX are both non-zero, the frame is passed to ServiceLayoutAdjuster
 * and the current layout fields are pushed to swipeWorker and tapWorker. After that, handActive
 * and bottomCardsReady pick the target: frameQueue1, frameQueue5, or frameQueue6 plus a copy in
 * frameQueue8. The flags, queues and layout fields come from the superclass chain.
 */
package com.ixtazo.mn.yhp.service.actself.gggame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_GgDdzService extends BaseDdzService {
    /**
     * Lets the capture loop start tapWorker's thread once per bottomCardsReady phase, and disable
     * it once when handActive turns false.
     */
    boolean workerStarted = false;
    private CardReader swipeWorker;
    private CardRegionThread tapWorker;
    private OcrThread pressWorker;
    private Service service;
    /**
     * Volatile because the capture thread polls it each pass. setCapturing never writes it, so
     * callers store the flag first.
     */
    private volatile boolean capturing = false; // 控制线程是否继续运行
    private Thread captureThread;
    private Thread swipeWorkerThread;
    private Thread pressWorkerThread;

    /**
     * A true call starts the capture, scanner and OCR threads not still alive. tapWorker is started later, by
     * the capture loop.
     */
    public void setCapturing(boolean capturing) {
        // The parameter shadows the field, so the loop keeps running only while the caller has
        // left the field true.
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 启动线程
        } else {
            resetGame();
        }
        swipeWorker.setLandscape(capturing);
        // tapWorker is disabled on both start and stop; only the capture loop enables it.
        tapWorker.setLandscape(false);
        pressWorker.setLandscape(capturing);
        if (capturing) {
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker); // 启动线程
            pressWorkerThread = WorkerThreads.startUnlessAlive(pressWorkerThread, pressWorker); // 启动线程
        }
        // Only queues 1, 6 and 8 are emptied here; the capture loop clears frameQueue5 itself.
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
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
        // Clearing the field first lets the capture loop exit after its current pass before game
        // state is reset.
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
        service = this;
        // All three workers exist before any orientation event can reach setCapturing, which uses
        // them without null checks.
        pressWorker = new OcrThread(this, this);
        swipeWorker = new CardReader(this, this);
        tapWorker = new CardRegionThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (capturing) {
                try {
                    // A 45 ms pause limits the loop to about 22 captures a second.
                    Thread.sleep(45);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureScreen(0);

                    // 只有当关键参数已初始化后才开始主循环
                    if (bitmap != null) {
                        // Routing starts only when both ratioX and offsetX are non-zero. If either
                        // is zero, every frame goes to the layout branch instead.
                        if (ratioX != 0 && offsetX != 0) {
                            bitmap.getHeight();
                            if (!handActive) {
                                if (workerStarted) {
                                    tapWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                // A full queue drops the frame, so capture never waits on a
                                // reader.
                                if (frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueue1.offer(bitmap);
                                    synchronized (frameQueue1) {
                                        frameQueue1.notify();
                                    }
                                }
                            } else if (!bottomCardsReady && handActive) {
                                // While the hand is active but the bottom cards are not ready,
                                // each frame first clears part of the queues, then goes only to
                                // frameQueue5.
                                clearQueuesPartial();
                                if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueue5.offer(bitmap);
                                    synchronized (frameQueue5) {
                                        frameQueue5.notify();
                                    }
                                }
                            } else if (bottomCardsReady && handActive) {
                                // frameQueue5 is emptied on every frame of this phase, so frames
                                // from the previous phase are discarded.
                                frameQueue5.clear();
                                if (!workerStarted) {
                                    tapWorker.setLandscape(true);
                                    new Thread(tapWorker).start();
                                    workerStarted = true;
                                }
                                // The mutable copy gives frameQueue8's reader its own bitmap,
                                // separate from the one placed in frameQueue6.
                                Bitmap copy2 = bitmap.copy(bitmap.getConfig(), true);
                                if (frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueue6.offer(bitmap);
                                    synchronized (frameQueue6) {
                                        frameQueue6.notify();
                                    }
                                }
                                if (frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueue8.offer(copy2);
                                    synchronized (frameQueue8) {
                                        frameQueue8.notify();
                                    }
                                }
                                // Runs on every frame of this phase, after that frame has been
                                // queued.
                                checkRoundEnd();
                            }
                        } else {
                            // The frame is used only for layout here, not queued. Both configure
                            // calls get the fields as they stand after adjustLayout.
                            ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_GgDdzService", "jj", "jj", service);
                            swipeWorker.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX,
                                    sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, sampleStartX, sampleStartY, floatParams);
                            tapWorker.setDetectParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX,
                                    sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
                        }
                    }

                } catch (Exception e) {
                    // An exception ends only this pass; the loop goes on while capturing is true.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
