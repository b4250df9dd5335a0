/*
 * Captures the screen on a background thread while the device is in landscape and passes each
 * frame, whole or cropped by ratio, to bounded queues that worker objects read. Orientation drives
 * the lifecycle: entering landscape sets the landscape flag and then calls setCapturing(true);
 * leaving landscape or destroying the service clears the flag, so the loop exits, and resets
 * state. The loop spends its first frame on layout setup. After that it routes frames by the
 * active, ready and remaining fields it shares with the base class, and starts the recognizer
 * thread itself once ready is set.
 */
package com.ixtazo.mn.yhp.service.actself.ddz92;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.PanelOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service. CaptureLoop grabs a frame about every 45 ms and feeds
 * bitmapQueueC, J and H for the worker threads, with the route chosen by active,
 * ready and remaining.
 */
public class Child_Ddz92_DdzService extends B_DdzJdService {

    private Service service;
    private DdzRecognizer bitmapWorker;
    private CardCropThread recognizer;

    private PanelOcrThread sender;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread bitmapWorkerThread;
    private Thread senderThread;

    /**
     * Callers must set landscape before passing true, because CaptureLoop runs only while
     * landscape holds; a loop started with the flag false exits at once. The recognizer is always
     * flagged off here, since only CaptureLoop turns it on after ready is set. The queues are
     * cleared on both start and stop, so no old frame reaches a worker.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");

        } else {
            reset();

        }

        bitmapWorker.setLandscape(capturing);

        recognizer.setLandscape(false);
        sender.setLandscape(capturing);

        if (capturing) {
            bitmapWorkerThread = WorkerThreads.startUnlessAlive(bitmapWorkerThread, bitmapWorker);
            senderThread = WorkerThreads.startUnlessAlive(senderThread, sender);

        }

        // 清除 图像 队列
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String text = "bbbbb";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event returns here, leaving the running threads and queues
            // untouched. A portrait event always reaches setCapturing(false), even when capture
            // was already off.
            if (landscape) {
                return;
            }
            landscape = true;
            text = "aaa";
        } else {
            landscape = false;
        }
        Log.e("aaa", text);
        this.setCapturing(landscape);

    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so the loop ends after its current pass.
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The workers are built here, before any orientation change can reach setCapturing, which
        // uses them without null checks.
        initProjection(getApplicationContext());

        service = this;
        sender = new PanelOcrThread(this, this);
        bitmapWorker = new DdzRecognizer(this, this);
        recognizer = new CardCropThread(this, this);

        /**
         * 获取可用核心
         */
        int max = Runtime.getRuntime().availableProcessors();// 获取可用核心

        System.out.println("availableProcessors max==" + max);
    }

    /**
     * Only the capture thread reads or writes this flag, so the recognizer thread is started once
     * per ready phase.
     */
    boolean threadStarted = false; // OCR线程启动标志

    class CaptureLoop implements Runnable {
        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    // The pause sits at the top of every pass, so a null frame or a skipped branch
                    // still waits 45 ms, which caps capture near 22 frames a second.
                    Thread.sleep(45);
                    final long t1 = System.currentTimeMillis();
                    Bitmap capture = captureFrame(720);

                    if (capture == null) {
                        continue;

                    }

                    // A zero widthScale or pivotX means the layout is not set yet. That frame is used
                    // only to compute the layout and configure the workers, then dropped.
                    if (widthScale == 0 | pivotX == 0) {

                        ServiceLayoutHelper.applyServiceLayout(capture,
                                "Child_Ddz92_DdzService", "jj",
                                "jj", service);
                        bitmapWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 66, 1, 1);
                        recognizer.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth,
                                sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData,
                                20, 60, 90, 115, -1);

                        continue;
                    }
                    if (!active) {

                        // Stops a recognizer left running from an earlier round.
                        if (threadStarted) {

                            recognizer.setLandscape(false);
                            threadStarted = false;
                        }

                        // When the queue is full the frame is dropped instead of blocking the
                        // loop. notify must hold the queue's monitor, and it wakes one thread
                        // waiting on that queue.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            /**
                             * 将截图进行过滤处理
                             */

                            Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX, regionTop, regionLeft);

                            bitmapQueueC.offer(cropped);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }

                        continue;

                    }
                    // The first active frame only clears the queues and sets ready; nothing is
                    // queued from it.
                    if (!ready) { // 如果 未检测到 底牌
                        clearQueues();

                        ready = true; // 底牌标识为已找到
                        Log.e("", "找底牌");
                        continue;
                    }
                    if (bitmapQueueG.size() > 0) {
                        bitmapQueueG.clear();
                    }

                    // 已经找到底牌
                    // 检查OCR线程是否启动
                    if (!threadStarted) {
                        recognizer.setLandscape(true);
                        // A new Thread is created each time the flag is false; the earlier thread
                        // was only flagged off.
                        new Thread(recognizer).start();
                        threadStarted = true;
                    }

                    // With remaining at 30 only the full frame goes to H; at 23 a crop also goes
                    // to J.
                    if (remaining < 24) {
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueJ.offer(cropped);
                            synchronized (bitmapQueueJ) {
                                bitmapQueueJ.notify();
                            }
                        }

                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(capture);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();

                            }
                        }
                    } else {

                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(capture);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();

                            }
                        }
                    }

                    checkEndOfRound();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
