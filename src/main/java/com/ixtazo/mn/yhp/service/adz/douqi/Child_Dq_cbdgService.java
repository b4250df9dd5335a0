/*
 * Captures the screen in a polling loop while the device is landscape and hands frames to worker
 * tasks through bounded bitmap queues. Orientation changes drive it: onConfigurationChanged sets
 * the volatile running flag and calls setRunning. setRunning either starts the capture, detect and
 * recognize threads or calls resetGame. CaptureLoop first builds a ServiceLayout from the frame
 * size and passes it to the detect and filter tasks. After that it routes each frame by the
 * inherited isStarted, isBusy and remainingCards values, and starts the filter task itself once
 * busy.
 */
package com.ixtazo.mn.yhp.service.adz.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_CbdgService;
import com.ixtazo.mn.yhp.card.layout.CardBean;
import com.ixtazo.mn.yhp.card.layout.ServiceLayout;
import com.ixtazo.mn.yhp.vision.siren.reader.OcrThread;
import com.ixtazo.mn.yhp.vision.siren.reader.OutAreaThread;
import com.ixtazo.mn.yhp.scan.hand.reader.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dq_cbdgService extends B_CbdgService {

    private Service service;
    private CardBean sessionState;//游戏数据
    private OcrThread recognizeTask;
    private SpReader detectTask;
    private OutAreaThread filterTask;
    boolean filtering = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectTaskThread;
    private Thread recognizeTaskThread;

    /**
     * Takes the new running state. True starts the capture, detect and recognize threads. Each
     * stored Thread is handed back to startUnlessAlive on the next call. False calls resetGame
     * instead. Either way the landscape flag is pushed to all three tasks and queues A, F and H
     * are emptied, so frames queued before the switch are dropped.
     */
    public void setRunning(boolean isLandscape) {
        if (isLandscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        detectTask.setLandscape(isLandscape);
        // The filter task is always switched off here; only CaptureLoop switches it on, once
        // isStarted and isBusy are both true.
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

        // The three tasks must exist before the first orientation change, because setRunning and
        // CaptureLoop use them directly.
        initDisplay(getApplicationContext());
        service = this;
        recognizeTask = new OcrThread(this, this);
        detectTask = new SpReader(this, this);
        filterTask = new OutAreaThread(this, this);

        // 获取 CPU 最大核数
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);

        // CaptureLoop compares this object's service name on every frame and rebuilds the layout
        // while it differs.
        sessionState = new CardBean();
    }

    @Override
    public void onDestroy() {
        // Clearing running first lets CaptureLoop leave its loop after the current iteration.
        // setRunning(false) then resets the tasks' landscape flags and the queues.
        if (running) {
            running = false;
            setRunning(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String tN = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50l);
                    System.currentTimeMillis();
                    // A null capture skips the frame; the sleep above still paces retries at about
                    // 50 ms.
                    Bitmap bitmap = captureBitmap(720);
                    if (bitmap == null) {
                        continue;
                    }

                    // While the stored service name differs, each frame is used only for its
                    // height and width to build the layout for the detect and filter tasks. The
                    // frame itself is never queued.
                    if (!sessionState.getServiceName().equals("Child_Dq_cbdgService")) {
                        ServiceLayout temp = new ServiceLayout(bitmap.getHeight(), bitmap.getWidth(), "Child_Dq_cbdgService");
                        sessionState.setServiceLayout(temp);

                        detectTask.applyConfig(temp);
                        filterTask.applyParams(temp);
                    } else {
                        // Before the start flag is set, frames go only to queue A, at most 10 at a
                        // time. A running filter task is switched off and filtering cleared so the
                        // busy branch can start it again.
                        if (!isStarted) {
                            if (filtering) {
                                filterTask.setLandscape(false);
                                filtering = false;
                            }

                            if (bitmapQueueA.size() < 10) {
                                bitmapQueueA.offer(bitmap);
                                // notify must be called while holding the queue's monitor, or it
                                // throws IllegalMonitorStateException. This wakes one thread
                                // waiting on bitmapQueueA.
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }
                            continue;
                        } else {
                            // When started but not busy, every frame just clears the partial
                            // queues and calls onOpponentHidden; no frame is queued and checkWin
                            // is skipped.
                            if (!isBusy) {
                                clearPartialQueues();
                                onOpponentHidden();
                                continue;
                            }
                            bitmapQueueC.clear();
                            // The filter thread is started once per busy stretch; filtering stays
                            // true until isStarted drops.
                            if (!filtering) {
                                filterTask.setLandscape(true);
                                new Thread(filterTask).start();
                                filtering = true;
                            }
                            // Below 60 remaining cards, the frame goes to F, and a mutable copy
                            // also goes to H when remainingCards is under handLimit. For example,
                            // with 20 remaining and handLimit 25 both queues get a frame; with 40
                            // only F does. Each queue is capped at 10.
                            if (remainingCards < 60) {
                                Bitmap bmp = bitmap.copy(bitmap.getConfig(), true);

                                if (bitmapQueueF.size() < 10) {
                                    bitmapQueueF.offer(bitmap);
                                    synchronized (bitmapQueueF) {
                                        bitmapQueueF.notify();
                                    }
                                }
                                if (remainingCards < handLimit && bitmapQueueH.size() < 10) {
                                    bitmapQueueH.offer(bmp);
                                }
                            } else {
                                if (bitmapQueueF.size() < 10) {
                                    bitmapQueueF.offer(bitmap);
                                    synchronized (bitmapQueueF) {
                                        bitmapQueueF.notify();
                                    }
                                }
                            }
                            // Runs after every busy frame, whether or not a queue accepted it.
                            checkWin();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is printed and the loop
                    // continues; only running turning false ends the thread.
                    e.printStackTrace();
                }
            }
            Log.i("", tN + "截屏线程 stop");
        }
    }
}
