/*
 * Runs a screen-capture loop that scales each frame to a 720 height and routes it to worker queues
 * capped at 20 items, according to round flags held in the parent service. The running flag is
 * shared: setRunning and onConfigurationChanged set it and call startWorkers, which starts the
 * capture loop and the detect and capture worker threads when it is true, and the loop ends once
 * it reads false. The first frame builds a TableLayoutConfig for frameTracker and both readers.
 * Later frames go to mainQueue before cards are dealt, to leftQueue until popDetected, and to
 * pendingQueue and handQueue during play, where recognizeWorker is started once.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.sk.BaseShuMk27_LService;
import com.ixtazo.mn.yhp.thread.ocr2.OcrThread;
import com.ixtazo.mn.yhp.thread.ocr2.ReadOutsThread;
import com.ixtazo.mn.yhp.thread.ocr2.SpReader;
import com.ixtazo.mn.yhp.e.region.CardStateBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_LymjFhSkfkbMkService extends BaseShuMk27_LService {
    private Thread captureThread;
    private Thread detectWorkerThread;
    private Thread captureWorkerThread;


    /**
     * 截屏辅助界面监测是否结束
     */
    public void setRunning(Boolean bo) {
        boolean wasRunning = running;
        // True stops the engine and false starts it, but only when the flag actually changes.
        if (running != bo) {
            running = bo;
            if (running) {
                stopEngine();
            } else {
                startEngine();
            }
        }
        // A repeated true would start another capture loop and worker threads, so it is skipped.
        if (!(wasRunning && bo)) {
            startWorkers(bo);
        }
    }


    private WindowHelper helper;
    private SpReader detectWorker;
    private ReadOutsThread recognizeWorker;
    private OcrThread captureWorker;
    /**
     * Holds the applied layout config; its service name tells CaptureLoop whether the layout is
     * already set up for this service.
     */
    private CardStateBean frameTracker;
    /**
     * Set only by CaptureLoop in this file, so recognizeWorker is started at most once per round.
     */
    boolean detectRunning = false;

    /**
     * 根据横竖屏来决定是否开启几个模块
     */
    public void startWorkers(boolean h) {
        if (h) {
            // startUnlessAlive leaves a still-alive loop in place, so a second true does not add
            // another loop.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            // False resets the parent's round state; the loop stops by itself when it reads
            // running as false.
            resetState();
        }
        detectWorker.setLandscape(h);
        // recognizeWorker always gets false here; only CaptureLoop switches it to true when play
        // begins.
        recognizeWorker.setLandscape(false);
        captureWorker.setLandscape(h);
        if (h) {
            detectWorkerThread = WorkerThreads.startUnlessAlive(detectWorkerThread, detectWorker);
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
        }
        // Cleared on every call, so frames captured before a switch are not processed afterwards.
        mainQueue.clear();
        pendingQueue.clear();
        handQueue.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int z ;
        // Landscape sets running false and any other orientation sets it true; only a true-to-true
        // change skips startWorkers, keeping the current loop and threads.
        boolean wasRunning = running;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running = false;
            Log.e("aaa", "aaa");
            z = 0;
        } else {
            running = true;
            Log.e("aaa", "bbbbb");
            z = 1;
        }

        // Passes 0 for landscape and 1 otherwise.
        WindowHelper.adjustForOrientation(z);
        if (!(wasRunning && running)) {
            startWorkers(running);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new WindowHelper(this);

        if (!WindowHelper.isShowing()) {
            WindowHelper.showSmall(this);
        } else {
            Log.e("", "出错");
        }
        initScreenCapture(getApplicationContext());
        serviceContext = this;
        // Workers must exist before startWorkers, which calls setLandscape on each of them.
        captureWorker = new OcrThread(this, this);
        detectWorker = new SpReader(this, this);
        recognizeWorker = new ReadOutsThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
        // Until a config is applied here, CaptureLoop treats each frame as a layout-setup frame.
        frameTracker = new CardStateBean();
        running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends CaptureLoop at its next check.
        running = false;
        WindowHelper.hideBig(this);

        WindowHelper.hideSmall(this);

    }
    private Service serviceContext;


    /**
     * 截屏线程
     */
    class CaptureLoop implements Runnable {


        public void run() {
            String tName = Thread.currentThread().getName();
            //判断告诉线程可以不结束继续往下走
            while (running) {
                try {
                    // Sleeping 50 ms caps capture at about 20 frames per second.
                    Thread.sleep(50);
                    // Used by the per-frame timing log below.
                    long startTime = System.currentTimeMillis();
                    Bitmap bmp = captureScreen(0);
                    if (null != bmp) {
                        // Scales the frame to a 720 height so the layout regions match frames of
                        // any screen size.
                        bmp = BitmapHelper.scaleBitmap(bmp, BitmapHelper.getScaleHeight(bmp, 720));

                        // A name mismatch means no layout has been applied yet; this frame builds
                        // the config from its height and width and gives it to frameTracker and
                        // both readers instead of being queued.
                        if (!frameTracker.getServiceName().equals("Child_LymjFhSkfkbMkService")) {
                            TableLayoutConfig ret = new TableLayoutConfig(bmp
                                    .getHeight
                                            (), bmp.getWidth(), "Child_LymjFhSkfkbMkService");
                            frameTracker.applyConfig(ret);
                            detectWorker.setRegionConfig(ret);
                            recognizeWorker.setRegionConfig(ret);

                        } else if (!cardsDealt) { //对局尚未开始 侦测扑克牌
                            // Before cards are dealt, the reader flag is set to false and
                            // detectRunning is cleared, so the next round starts a new reader
                            // thread.
                            if (detectRunning) {
                                recognizeWorker.setLandscape(false);
                                detectRunning = false;
                            }
                            Bitmap temp = bmp.copy(bmp.getConfig(), true);
                            // Frames past 20 are dropped; notify must hold the queue's monitor to
                            // wake a waiting consumer.
                            if (mainQueue.size() < 20) {
                                mainQueue.offer(bmp);
                                synchronized (mainQueue) {
                                    mainQueue.notify();
                                }
                            }
                        } else if (!roundActive) {
                            // While waiting for popDetected, queues for the other phases are
                            // cleared on each frame.
                            clearAllQueues();
                            if (!popDetected) {
                                if (leftQueue.size() < 20) {
                                    leftQueue.offer(bmp);
                                    synchronized (leftQueue) {
                                        leftQueue.notify();
                                    }
                                }
                            } else {
                                // Once popDetected is seen, setting roundActive sends the
                                // following frames to the play branch.
                                roundActive = true;
                            }
                            Log.e("cc", "度底牌");

                        } else if (popDetected && cardsDealt) {
                            clearSomeQueues();

                            // Starts recognizeWorker on a new thread once per round.
                            if (detectRunning == false) {
                                recognizeWorker.setLandscape(true);
                                //侦测扑克牌线程
                                new Thread(recognizeWorker).start();
                                detectRunning = true;
                            }

//                        步骤1:截屏之后将bitmap存到一个临时队列heip
                            Bitmap temp = bmp.copy(bmp.getConfig(), true);
                            if (pendingQueue.size() < 20) {
                                pendingQueue.offer(bmp);
                                synchronized (pendingQueue) {
                                    pendingQueue.notify();
                                }
                            }


                            if (handQueue.size() < 20) {
                                handQueue.offer(temp);
                                synchronized (handQueue) {
                                    handQueue.notify();
                                }

                            }
                            // Runs after both queues are fed for this frame.
                            checkRoundOver();
                        }
                        // The logged time covers capture, scaling and queuing for the frame, not
                        // the sleep.
                        Log.i("", tName + "截屏线程 run times: "
                                + (System.currentTimeMillis() - startTime) + "ms");

                    }
                } catch (Exception e) {
                    // An exception costs only the current frame; the loop continues while running
                    // stays true.
                    e.printStackTrace();
                }
            }
            Log.i("", tName + "截屏线程 stop");
        }
    }

}
