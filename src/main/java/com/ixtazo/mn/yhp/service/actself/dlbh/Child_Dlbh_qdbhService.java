/*
 * Captures a frame about every 50 ms while the device is in landscape and feeds bounded queues
 * read by a detector, a reader and a control worker, all built in onCreate. Entering landscape
 * sets the flag and then calls setCapturing(true), which starts the loop, the detector thread and
 * the control thread. Leaving landscape or destroying the service clears the flag and resets the
 * game. Each pass first makes sure a CardConfig sized to the frame has been applied. It then
 * routes the frame by the running and ready fields, and starts the reader thread itself once play
 * is under way.
 */
package com.ixtazo.mn.yhp.service.actself.dlbh;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangqdService;
import com.ixtazo.mn.yhp.cardmodel.CardBean;
import com.ixtazo.mn.yhp.cardmodel.CardConfig;
import com.ixtazo.mn.yhp.capture9.ControlWorker;
import com.ixtazo.mn.yhp.capture9.OutRegionReader;
import com.ixtazo.mn.yhp.capture9.SpDetector;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dlbh_qdbhService extends B_BaohuangqdService {

    private Service service;
    private SpDetector worker;
    private OutRegionReader recognizer;
    private ControlWorker sender;
    private CardBean matcher;
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread senderThread;
    boolean ocrStarted = false;

    /**
     * landscape must be true before this is called with true, since the loop runs only while it
     * holds. The reader is flagged off here because the loop starts it later, once ready is set.
     */
    public void setCapturing(boolean capturing) {//截屏启停
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();// 重置状态
        }
        worker.setLandscape(capturing);           // 检测线程
        recognizer.setLandscape(false);
        sender.setLandscape(capturing);

        if (capturing) {
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
            senderThread = WorkerThreads.startUnlessAlive(senderThread, sender);
        }

        // 清空队
        frameQueueA.clear();
        frameQueueF.clear();
        frameQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String text = "bbbbb";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Repeated landscape events return early, so running threads are not restarted and the
            // queues keep their frames.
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
        // Only a running capture is stopped; clearing the flag ends the loop after its current
        // pass.
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initScreenCapture(getApplicationContext());
        service = this;
        matcher = new CardBean();
        worker = new SpDetector(this, this);
        recognizer = new OutRegionReader(this, this);
        sender = new ControlWorker(this, this);

        int max = Runtime.getRuntime().availableProcessors();// 获取可用核心
        System.out.println("availableProcessors max==" + max);
    }

    class CaptureLoop implements Runnable {// 截屏线程
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (landscape) {
                try {
                    Thread.sleep(50);
                    final long currentTime = System.currentTimeMillis();
                    Bitmap frame = captureBitmap(720);//截屏

                    if (frame == null)
                        continue;
                    // Until the matcher reports this class name, each frame is only measured: its
                    // height and width build a CardConfig for the matcher, detector and reader,
                    // and the frame itself is dropped.
                    if (!matcher.getServiceName().equals("Child_Dlbh_qdbhService")) {
                        CardConfig config = new CardConfig(frame.getHeight(), frame.getWidth(), "Child_Dlbh_qdbhService");

                        matcher.applyConfig(config);
                        worker.updateParams(config);
                        recognizer.setParams(config);


                        continue;
                    }

                    // ========== 阶段1: 等待启动信号 ==========
                    if (!running) {
                        // A reader left on from a previous round is flagged off before frames go
                        // to A.
                        if (ocrStarted) {
                            recognizer.setLandscape(false);
                            ocrStarted = false;
                        }
                        if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            frameQueueA.offer(frame);//截图
                            synchronized (frameQueueA) {
                                frameQueueA.notify();
                            }
                        }
                        continue;
                    }

// ========== 阶段2: 等待初始化 ==========
                    if (!ready && running) {
                        // running is already true at this point, so this branch handles the first
                        // running frame. It clears part of the queues, sets ready and queues
                        // nothing.
                        clearQueuesPartial();// 清理队列
                        ready = true;
                    } else if (ready && running) {// ========== 阶段3: 游戏运行中 ==========
                        frameQueueE.clear();// 清理队列
                        // The reader gets a new Thread each time ocrStarted is false, and only
                        // this loop touches that flag.
                        if (!ocrStarted) {
                            recognizer.setLandscape(true);
                            new Thread(recognizer).start();
                            ocrStarted = true;
                        }
                        // The copy is made before the original goes to F, so H later receives a
                        // bitmap separate from the one F's consumer holds.
                        Bitmap frameCopy = frame.copy(frame.getConfig(), true);

                        if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            frameQueueF.offer(frame);//截图
                            synchronized (frameQueueF) {
                                frameQueueF.notify();
                            }
                        }

                        // ========== 检查是否需要进入结束阶段 ==========
                        if (remainingCards < threshold3) {
                            // H receives the copy without notify, and checkEndOfRound runs on
                            // every such pass even when H is full.
                            if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueueH.offer(frameCopy);
                            }
                            checkEndOfRound();
                        }
                    }

                } catch (Exception e) {
                    // Failures are printed and the loop continues; the stop line is logged once
                    // landscape clears.
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
