/*
 * Captures the screen repeatedly while the device is in landscape, crops each frame and hands the
 * pieces to worker threads through shared bitmap queues. Orientation changes call toggleCapture,
 * which starts or stops the capture loop and the workers and empties the queues. The first valid
 * frame fills the layout fields and configures the workers. After that, the inherited active and
 * ready flags pick which queue each frame feeds. Every queue is capped at
 * BitmapHelper.MAX_QUEUE_SIZE, and a consumer is woken by a notify on that queue's own monitor.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.jsmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 微信小程序-斗地主
 * 
 */
public class Child_Jsmj_Wx_DdzService extends B_DdzJdService {

    /**
     * The orientation callback and onDestroy write this flag, and the capture thread reads it, so
     * it is volatile. Clearing it ends the loop after its current pass.
     */
    private volatile boolean running = false;
    private Service service;
    private Thread captureThread;
    private Thread mainWorkerThread;
    private Thread sendWorkerThread;

    /**
     * 
     * @param running
     *            true 横屏时开始截屏识别
     */
    public void toggleCapture(boolean running) {

        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureLoop(), "ocr");
        } else {
            reset();
        }

        mainWorker.setLandscape(running);
        // The tap worker is always switched off here; only the capture loop switches it on, once
        // active and ready are both set.
        tapWorker.setLandscape(false);
        sendWorker.setLandscape(running);

        // 开启线程
        if (running) {
            mainWorkerThread = WorkerThreads.startUnlessAlive(mainWorkerThread, mainWorker);
            sendWorkerThread = WorkerThreads.startUnlessAlive(sendWorkerThread, sendWorker);
        }
        // The queues are cleared on both start and stop, so stale frames from an earlier session
        // are not consumed. Queue G is left alone here; the capture loop clears it itself.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Repeated landscape events while already running return early, so toggleCapture runs only
        // on a real change into landscape. Any other orientation always stops capture.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }

        this.toggleCapture(running);
    }

    private DdzOcrThread sendWorker;
    private DdzRecognizer mainWorker;
    private CardCropThread tapWorker;

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;

        sendWorker = new DdzOcrThread(this, this);
        mainWorker = new DdzRecognizer(this, this);
        tapWorker = new CardCropThread(this, this);

        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cores);
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before toggleCapture(false) so the capture loop ends.
        if (running) {
            running = false;
            toggleCapture(false);
        }
        super.onDestroy();
    }

    /**
     * Records whether the tap worker thread is running in the current ready phase. It lets the
     * thread start once, and be switched off once when active turns false.
     */
    boolean tapping = false;

    class ScreenCaptureLoop implements Runnable {
        @Override
        public void run() {
            Thread me = Thread.currentThread();
            String tname = me.getName();

            while (running) {
                try {
                    // The 60 ms pause caps capture at about 16 frames per second, before counting
                    // capture and crop time.
                    Thread.sleep(60);

                    long start = System.currentTimeMillis();
                    Bitmap originBitmap = captureFrame(0);
                    if (originBitmap == null)
                        continue;

                    // The layout fields are zero until the first captured frame. This branch
                    // derives them from that frame, configures both workers and then skips the
                    // frame, so cropping starts with the next one.
                    if (widthScale == 0 || pivotX == 0) {
                        ServiceLayoutHelper
                                .applyServiceLayout(originBitmap, "Child_Jsmj_Wx_DdzService", "jj", "jj", service);

                        // At a width of 1280 or 1920, columnCount is overridden to 960 + 90 = 1050
                        // before mainWorker is configured.
                        if (screenWidth == 1280 || screenWidth == 1920)
                            columnCount = (960 + 90);

                        // 初始化数据

                        mainWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);

                        tapWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth,
                                sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData, 45, 90, 130, 155, 1);

                        continue;
                    }

                    if (!active) {
                        if (tapping) {
                            tapWorker.setLandscape(false);
                            tapping = false;
                        }

                        // 送去识别自己-底牌+手牌
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            // Offering only while the queue is below MAX_QUEUE_SIZE means a slow
                            // consumer makes the loop drop frames rather than grow the queue.
                            Bitmap cc = ocrRecognizer.cropByRatio(originBitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(cc);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        continue;
                    }

                    // 找底牌阶段
                    if (!ready && active) {
                        // While searching, the other queues are emptied on every frame, so only
                        // queue G carries work.
                        clearQueues();
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cc = ocrRecognizer.cropByRatio(originBitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                            bitmapQueueG.offer(cc);
                            synchronized (bitmapQueueG) {
                                bitmapQueueG.notify();
                            }
                        }
                        Log.e("", "找底牌");
                        continue;
                    }

                    // 准备应战
                    if (ready && active) {
                        // 清空队列G
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }

                        // 开始横屏
                        if (!tapping) {
                            tapWorker.setLandscape(true);
                            // A new thread is started each time tapping goes from false to true.
                            // Leaving the active phase only switches the worker off.
                            new Thread(tapWorker).start();
                            tapping = true;
                        }

                        // 准备OCR对手牌
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cc = ocrRecognizer.cropByRatio(originBitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueJ.offer(cc);
                            synchronized (bitmapQueueJ) {
                                bitmapQueueJ.notify();
                            }
                        }

                        // 准备识自己牌
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            // Queue H receives the whole uncropped frame, unlike the other queues.
                            bitmapQueueH.offer(originBitmap);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();
                            }
                        }
                        checkEndOfRound();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
