/*
 * Polls the screen while the device is landscape and feeds cropped or full frames to detect,
 * recognize and read-outs tasks through bounded queues. onConfigurationChanged toggles the
 * volatile running flag and calls setRunning, which starts the capture and worker threads or calls
 * resetGame. Every 60 ms CaptureLoop first computes layout values through CardLayoutHelper until
 * the inherited scaleX and cropLeft are both nonzero, and pushes them to the tasks. After that it
 * picks a queue and crop from the inherited isStarted, isReady and remainingCards values. The
 * read-outs task is started from the loop once ready and stopped when isStarted clears.
 */
package com.ixtazo.mn.yhp.service.adz.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.tw.B_YxdgService;
import com.ixtazo.mn.yhp.cardlayout.CardLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.ocr13.OcrRecognizeThread;
import com.ixtazo.mn.yhp.ocr13.ReadOutsThread;
import com.ixtazo.mn.yhp.ocr13.YxdgDetectTask;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dq_yxdgService extends B_YxdgService {

    private Service service;
    private YxdgDetectTask detectTask;
    private OcrRecognizeThread recognizeTask;
    private ReadOutsThread filterTask;
    boolean filtering = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectTaskThread;
    private Thread recognizeTaskThread;

    /**
     * True starts the capture, detect and recognize threads, handing each stored Thread back to
     * startUnlessAlive. False calls resetGame. Both paths set the landscape flags and clear queues
     * A, F and H, so stale frames are dropped. Queue E is not cleared here.
     */
    public void setRunning(boolean isLandscape) {
        if (isLandscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        detectTask.setLandscape(isLandscape);
        // The read-outs task stays off here; CaptureLoop starts it only when started and ready.
        filterTask.setLandscape(false);
        recognizeTask.setLandscape(isLandscape);
        if (isLandscape) {
            detectTaskThread = WorkerThreads.startUnlessAlive(detectTaskThread, detectTask);
            recognizeTaskThread = WorkerThreads.startUnlessAlive(recognizeTaskThread, recognizeTask);
        }

        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 检测屏幕的方向：纵向或横向
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //当前为横屏
            if (this.running) {
                return;
            }
            this.running = true;
            Log.e("aaa", "aaa");
        } else {
            //当前为竖屏
            this.running = false;
            Log.e("aaa", "bbbbb");
        }

        setRunning(this.running);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The tasks must exist before the first orientation change, since setRunning and
        // CaptureLoop use them without checks.
        initDisplay(getApplicationContext());
        service = this;
        recognizeTask = new OcrRecognizeThread(this, this);
        detectTask = new YxdgDetectTask(this, this);
        filterTask = new ReadOutsThread(this, this);

        // 获取 CPU 最大核数
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
        // Clearing running first lets CaptureLoop finish its current frame and exit;
        // setRunning(false) then resets tasks and queues.
        if (running) {
            running = false;
            setRunning(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(60l);
                    System.currentTimeMillis();
                    // A null capture skips the frame; the 60 ms sleep still paces retries.
                    Bitmap bitmap = captureBitmap(612);
                    if (bitmap == null) {
                        continue;
                    }
                    // Either value being 0 sends the frame into layout computation instead of a
                    // queue. The loop then reads the inherited layout fields straight after
                    // applyLayout and hands them, with the literal numbers as given, to the detect
                    // and read-outs tasks. This repeats on every frame until both values are
                    // nonzero.
                    if (scaleX == 0 || cropLeft == 0) {
                        // 布局参数尚未确定，先按当前截图计算并下发给各线程
                        CardLayoutHelper.applyLayout(bitmap, "Child_Dq_yxdgService", "jj", "jj", service);

                        detectTask.setParams(scaleX, scaleY, virtualWidth, virtualHeight, regionWeights,
                                60, 1, 1);
                        filterTask.setParams(scaleX, scaleY, swipeLeftX, swipeRightX, swipePopX, longPopX, longSwipeX, longLeftX, longRightX, longSwipeY, regionIndexes, 30, 70, 105, 120, 2);
                    } else {
                        // Before start, queue A receives the frame cropped to cropTop, cropLeft,
                        // cropBottom and cropRight, up to BitmapHelper.MAX_QUEUE_SIZE. A running
                        // read-outs task is switched off first.
                        if (!isStarted) {
                            if (filtering) {
                                filterTask.setLandscape(false);
                                filtering = false;
                            }

                            if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap bmp = bitmapCropper.cropByRatio(bitmap, cropTop, cropLeft, cropBottom, cropRight);

                                bitmapQueueA.offer(bmp);
                                // notify must be called while holding the queue's monitor, or it
                                // throws IllegalMonitorStateException; it wakes one waiter on
                                // bitmapQueueA.
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }
                            continue;
                        } else {
                            // Started but not ready: the partial queues are cleared and queue E
                            // gets the frame cropped by the first four regionWeights entries.
                            // regionWeights must therefore hold at least four values.
                            if (!isReady) {
                                clearPartialQueues();
                                if (bitmapQueueE.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap bmp = bitmapCropper.cropByRatio(bitmap, regionWeights[0], regionWeights[1], regionWeights[2], regionWeights[3]);

                                    bitmapQueueE.offer(bmp);
                                    synchronized (bitmapQueueE) {
                                        bitmapQueueE.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            } else {
                                // Once ready, leftover queue E frames are discarded so they are
                                // not processed after the switch.
                                if (bitmapQueueE.size() > 0) {
                                    bitmapQueueE.clear();
                                }
                                // One read-outs thread is started per ready stretch; filtering is
                                // cleared only when isStarted drops.
                                if (!filtering) {
                                    filterTask.setLandscape(true);
                                    new Thread(filterTask).start();
                                    filtering = true;
                                }
                                // Under 30 remaining cards, queue H gets the cropped frame,
                                // without a notify, and F gets the full frame. For example, 25
                                // remaining feeds both queues, while 40 feeds only F. Each queue
                                // is capped at MAX_QUEUE_SIZE.
                                if (remainingCards < 30) {
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap bmp = bitmapCropper.cropByRatio(bitmap, cropTop, cropLeft, cropBottom, cropRight);

                                        bitmapQueueH.offer(bmp);
                                    }
                                    if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }
                                } else {
                                    if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF) {
                                            bitmapQueueF.notify();
                                        }
                                    }
                                }
                                // Runs after every ready frame, whether or not the queues accepted
                                // it.
                                checkWin();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, including an interrupt during sleep, are printed and the loop
                    // continues until running is false.
                    e.printStackTrace();
                }
            }
        }
    }
}
