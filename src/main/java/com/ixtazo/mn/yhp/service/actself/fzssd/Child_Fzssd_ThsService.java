/*
 * Captures the screen while the device is in landscape, and routes each frame to queues that
 * worker threads read. Turning to landscape sets the capturing flag and calls setCapturing, which
 * starts a capture loop, swipeWorker and captureWorker. Turning back, or destroying the service,
 * clears the flag, resets game state and empties the queues. The loop grabs a frame every 50 ms
 * and builds a ServiceCardConfig from the first frames' size. After that it sends frames to
 * bitmapQueueA outside a round, and to bitmapQueueF and bitmapQueueG during one. The queues,
 * running, ready, remainingCards and maxLength come from the superclass chain and are shared with
 * the workers.
 */
package com.ixtazo.mn.yhp.service.actself.fzssd;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.threes.B_ThsService;
import com.ixtazo.mn.yhp.card.layout.preset.second.CardBean;
import com.ixtazo.mn.yhp.card.layout.preset.second.ServiceCardConfig;
import com.ixtazo.mn.yhp.handcard.OutRegionThread;
import com.ixtazo.mn.yhp.handcard.RecognitionThread;
import com.ixtazo.mn.yhp.handcard.SpReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Fzssd_ThsService extends B_ThsService {
    /**
     * Lets the capture loop enable pressWorker and start its thread once per round, and disable it
     * once when the round ends; in the code shown, only CaptureLoop reads or writes it.
     */
    boolean workerStarted = false;
    private SpReadThread swipeWorker;
    private OutRegionThread pressWorker;
    private RecognitionThread captureWorker;
    private Service service;
    /**
     * Volatile because the capture thread polls it on every pass. setCapturing never writes it, so
     * callers must set it before calling, as onConfigurationChanged and onDestroy do.
     */
    private volatile boolean capturing = false; // 控制线程是否继续运行
    private Thread captureThread;
    private Thread swipeWorkerThread;
    private Thread captureWorkerThread;
    /**
     * Empty after onCreate. The capture loop compares its service name with this class's name to
     * decide whether the frame-size config still has to be built.
     */
    private CardBean imageHolder;

    /**
     * Starts or stops one capture session. A true call starts the capture thread and
     * reader threads that are not still alive.
     */
    public void setCapturing(boolean capturing) {
        // The parameter shadows the field, so how long the loop runs depends on the value the
        // caller stored in the field beforehand.
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 启动线程
        } else {
            resetGame();
        }
        swipeWorker.setLandscape(capturing);
        // pressWorker is disabled on both start and stop; only the capture loop enables it, once a
        // round is ready.
        pressWorker.setLandscape(false);
        captureWorker.setLandscape(capturing);

        if (capturing) {
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker); // 启动线程
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker); // 启动线程
        }
        // Emptying the queues on start and on stop keeps frames from an earlier session away from
        // the readers.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueG.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 处理屏幕旋转
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while already capturing returns early, so nothing is
            // started twice and the queues are not cleared mid-session.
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
        // Only acts when capturing. Clearing the field first lets the loop exit after its current
        // pass, then setCapturing(false) resets game state.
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
        this.imageHolder = new CardBean();
        // The workers are built here, before any orientation event can reach setCapturing, which
        // calls them without null checks.
        swipeWorker = new SpReadThread(this, this);
        pressWorker = new OutRegionThread(this, this);
        captureWorker = new RecognitionThread(this, this);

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
                    // A 50 ms pause limits the loop to about 20 captures a second.
                    Thread.sleep(50);
                    System.currentTimeMillis();

                    Bitmap bitmap = captureScreen(720);

                    if (bitmap != null) {
                        // While the holder's name differs from this service's, frames only build
                        // layout config. A 1600×720 frame, for example, gives
                        // ServiceCardConfig(720, 1600, …), height first. The frame itself is not
                        // queued.
                        if (!imageHolder.getServiceName().equals("Child_Fzssd_ThsService")) {
                            ServiceCardConfig config = new ServiceCardConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_Fzssd_ThsService");
                            imageHolder.fillFrom(config);

                            swipeWorker.updateRegion(config, 88);
                            pressWorker.loadConfig(imageHolder);
                        } else {
                            // Outside a round, pressWorker is stopped once and frames go only to
                            // bitmapQueueA.
                            if (!running) {
                                if (workerStarted) {
                                    pressWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                // When the queue is at MAX_QUEUE_SIZE the frame is dropped, so the
                                // capture loop never blocks on a slow reader.
                                if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueA.offer(bitmap);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // The first frame after running turns true only empties every
                                // queue and sets ready. That frame is dropped, and the round
                                // starts from empty queues.
                                if (!ready && running) {
                                    clearAllQueues();
                                    ready = true;
                                } else if (ready && running) {
                                    // bitmapQueueC is emptied on every frame while a round is
                                    // running.
                                    bitmapQueueC.clear();
                                    // pressWorker gets a new Thread on the first ready frame of
                                    // each round; workerStarted stops later frames from launching
                                    // another.
                                    if (!workerStarted) {
                                        pressWorker.setLandscape(true);
                                        new Thread(pressWorker).start();
                                        workerStarted = true;
                                    }

                                    // A mutable copy goes to the second queue so its reader never
                                    // shares a bitmap with bitmapQueueF's reader.
                                    if (remainingCards < maxLength) {
                                        Bitmap retryBitmap = bitmap.copy(bitmap.getConfig(), true);
                                        if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueF.offer(bitmap);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueG.offer(retryBitmap);
                                            synchronized (bitmapQueueG) {
                                                bitmapQueueG.notify();
                                            }
                                        }
                                    } else if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }

                                    // Runs on every ready frame of a round, after that frame has
                                    // been queued.
                                    checkEndOfRound();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends only the current pass; the loop keeps running while
                    // capturing is true.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
