/*
 * Runs the landscape screen-recognition pipeline for this game layout. Each switch to landscape
 * starts a capture loop that grabs a frame about every 60 ms. The loop crops regions into the
 * inherited bitmap queues, which the worker, processor and detector runnables consume. The first
 * usable frame only loads the layout and configures the worker and detector. Later frames are
 * routed by the inherited active and ready flags. onCreate must build the three runnables before
 * any orientation change, because updateRunState calls into them straight away.
 */
package com.ixtazo.mn.yhp.service.actself.hnsfmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_hnsfmj_DdzService extends B_DdzJdService {

    /**
     * Volatile because the main thread writes it and the capture loop reads it as its exit
     * condition.
     */
    private volatile boolean landscape = false;
    private DdzOcrThread processor ;
    private DdzRecognizer worker ;
    private CardCropThread detector;
    private Service service;
    /**
     * Each capture loop compares itself with this field. Replacing it makes any older loop leave
     * at its next check.
     */
    private volatile Thread captureThread;
    private Thread workerThread;
    private Thread processorThread;
    private Thread detectorThread;

    /**
     * Runs on every orientation change except a repeated landscape one. true starts the capture
     * thread, worker and processor. false resets state. The queues are emptied either way, so no
     * frame from the previous orientation is consumed.
     */
    public void updateRunState(boolean newState) {
        //直接通过landscape 来判断横竖屏是否已经完成
        if (newState) {
            // A fresh capture thread is made on each transition into landscape. Repeated landscape
            // events never reach here, so only one loop is meant to run at a time.
            captureThread = new Thread(new DdzCaptureTask(), "ocr");
            captureThread.start();
        } else {
            reset();
            //状态清空
        }
        worker.setLandscape(newState);
        // The detector is always switched off here. Only the capture loop turns it on, once the
        // ready state is reached.
        detector.setLandscape(false);
        processor.setLandscape(newState);
        if (newState) {
            // The returned thread is stored so that the next landscape transition passes it back
            // in.
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
            processorThread = WorkerThreads.startUnlessAlive(processorThread, processor);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    /**
     * 注意这里 .横屏成功后,截图线程会一直执行。先屏蔽截图终端。然后借助图片池线程。找到底牌，然后后在开启循环截图线程。
     */
    boolean taskStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A duplicate landscape event returns early so a second capture loop is not started.
            // Portrait events are not filtered, so each one resets state again.
            if (this.landscape) {
                return;
            }
            this.landscape = true;
            Log.e("aaa", "aaa");
        } else {
            this.landscape = false;
            Log.e("aaa", "bbbbb");
        }

        updateRunState(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        // service was just set to this, so both constructor arguments are the same object.
        processor = new DdzOcrThread(this, this.service);
        worker = new DdzRecognizer(this, this.service);
        detector = new CardCropThread(this, this.service);
        int nProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + nProcessors);
    }

    @Override
    public void onDestroy() {
        // Clearing landscape first makes the capture loop exit at its next check. A service
        // destroyed in portrait skips the reset.
        if (this.landscape) {
            this.landscape = false;
            this.updateRunState(false);
        }
        super.onDestroy();
    }

    class DdzCaptureTask implements Runnable {

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String threadName = currentThread.getName();
            while (landscape && currentThread == captureThread) {
                try {
                    // The loop sleeps 60 ms, plus capture time, between frames.
                    Thread.sleep(60);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap captureFrame = captureFrame(720);
                    if (captureFrame != null) {
                        // A zero scale or pivot means the layout is not loaded yet. The frame that
                        // triggers loading is used only for configuration and goes into no queue.
                        if (widthScale == 0 || pivotX == 0) {
                            // 布局参数尚未初始化,先加载布局并配置识别线程
                            ServiceLayoutHelper.applyServiceLayout(captureFrame, "Child_hnsfmj_DdzService", "jj",
                                    "jj", service);
                            worker.configure(widthScale, heightScale,
                                    columnCount, rowCount, floatArrayData, 60, 1,1);
                            detector.configure(
                                    widthScale, heightScale, regionRight,
                                    regionBottom, offsetX, sizeWidth,
                                    sizeHeight, offsetY, offsetZ, sizeDepth,
                                    intArrayData, 34, 70, 102, 140,1);
                        } else {
                            int height = captureFrame.getHeight();
                            // Not active: region crops go to queue C. The detector is turned off
                            // once if it had been started.
                            if (!active) {
                                if (taskStarted) {
                                    detector.setLandscape(false);
                                    taskStarted = false;
                                }
                                // Queues are bounded. When full, the frame is dropped instead of
                                // blocking the capture loop.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(
                                            captureFrame, pivotY, pivotX,
                                            regionTop, regionLeft);
                                    bitmapQueueC.offer(bitmap);
                                    // notify must be called while holding the queue's monitor,
                                    // otherwise it throws IllegalMonitorStateException.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                                continue;
                            }

                            if (!ready) {
                                // Active but not ready: every such frame empties the queues and
                                // then feeds a crop into queue G. The crop uses the first four
                                // floatArrayData values.
                                clearQueues();
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // floatArrayData needs at least four elements. Otherwise the
                                    // exception is caught below and that frame is skipped.
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(
                                            captureFrame,
                                            floatArrayData[0], floatArrayData[1],
                                            floatArrayData[2], floatArrayData[3]);
                                    bitmapQueueG.offer(bitmap);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            } else {
                                // Once ready, G is no longer filled, so any leftover crops are
                                // discarded.
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                // taskStarted makes the detector start once per active period. It
                                // is reset in the not-active branch.
                                if (!taskStarted) {
                                    detector.setLandscape(true);
                                    detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
                                    taskStarted = true;
                                }

                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bitmap = ocrRecognizer.cropByRatio(
                                            captureFrame, pivotY, pivotX,
                                            regionTop, regionLeft);
                                    // Unlike C and G, queue J is filled without a notify.
                                    bitmapQueueJ.offer(bitmap);
                                }

                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H receives the whole uncropped frame, not a region.
                                    bitmapQueueH.offer(captureFrame);
                                }

                                checkEndOfRound();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any per-frame exception is printed and the loop continues. This includes an
                    // interrupt during sleep, so interrupting the thread does not stop it.
                    e.printStackTrace();
                }
            }

        }

    }

}
