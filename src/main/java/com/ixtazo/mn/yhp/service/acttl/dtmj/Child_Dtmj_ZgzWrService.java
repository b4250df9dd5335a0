/*
 * Captures the screen about every 50 ms while in landscape and hands full frames to recognition
 * workers through shared frame queues. When a frame arrives and the tracker's service name is not
 * this class, the loop builds a CardConfig from that frame's height and width. It pushes the
 * config to the tracker, the card reader and the read-out worker, then skips the frame. Other
 * frames are queued by phase, with the inherited ready and running flags choosing the queues.
 * running is distinct from running17. Orientation changes drive setCapturing, which starts or
 * resets the loop and the worker threads.
 */
package com.ixtazo.mn.yhp.service.acttl.dtmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_Zgzone1Service;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardBean;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardConfig;
import com.ixtazo.mn.yhp.card.ocr4.OcrWorker;
import com.ixtazo.mn.yhp.card.ocr4.ReadOutThread;
import com.ixtazo.mn.yhp.card.ocr4.SpCardReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dtmj_ZgzWrService extends B_Zgzone1Service {
    private Service service;
    /**
     * Volatile because the main thread sets it from the orientation and destroy callbacks while
     * the capture loop thread polls it to decide when to exit.
     */
    private volatile boolean running17 = false;
    private Thread captureThread;
    private Thread recognizerThread;
    private Thread imageWorkerThread;

    private SpCardReader recognizer;
    private ReadOutThread frameWorker;
    private OcrWorker imageWorker;
    /**
     * Holds the config last applied; its service name decides whether the capture loop must load
     * parameters again.
     */
    private CardBean frameTracker;
    boolean ocrRunning = false;

    /**
     * Passing true starts the capture loop plus the card reader and OCR worker threads, keeping
     * the returned threads for later calls; passing false calls resetGame. The read-out worker is
     * always switched off here because the loop turns it on only in the running phase. Queues A, F
     * and H are cleared either way.
     */
    public void setCapturing(boolean onJdsxColor) {
        if (onJdsxColor) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ZgzCaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        recognizer.setLandscape(onJdsxColor);
        frameWorker.setLandscape(false);
        imageWorker.setLandscape(onJdsxColor);

        if (onJdsxColor) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);

        }

        frameQueueA.clear();
        frameQueueF.clear();
        frameQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("aaa", "aaa");
            // Repeated landscape events return here, so the threads are not restarted and the
            // queues are not cleared again.
            if (running17) {
                return;
            }
            running17 = true;
        } else {
            Log.e("aaa", "bbbbb");
            running17 = false;
        }

        setCapturing(running17);
    }

    @Override
    public void onDestroy() {
        // Only a session that was started gets torn down.
        if (running17) {
            running17 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initScreenCapture(getApplicationContext());
        service = this;
        frameTracker = new CardBean();
        recognizer = new SpCardReader(this, this);
        frameWorker = new ReadOutThread(this, this);
        imageWorker = new OcrWorker(this, this);

        // 获取当前设备支持的最大线程数
        int maximumPoolSize = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maximumPoolSize);

    }


    class ZgzCaptureLoop implements Runnable {
        @Override
        public void run() {
            String n = Thread.currentThread().getName();


            while (running17) {

                try {


                    Thread.sleep(50);
                    System.currentTimeMillis();

                    final Bitmap screenBitmap = captureBitmap(720);
                    if (screenBitmap != null) {

                        // 预初始化：当第一帧到达时，根据真实尺寸加载参数

                        //按需加载
                        if (!frameTracker.getServiceName().contains("Child_Dtmj_ZgzWrService")) {
                            CardConfig newParams = new CardConfig(screenBitmap.getHeight(), screenBitmap.getWidth(), "Child_Dtmj_ZgzWrService");
                            frameTracker.applyConfig(newParams);
                            recognizer.loadParams(newParams);
                            frameWorker.applyParams(newParams);
                            continue;
                        }


                        // Not ready: the read-out worker is stopped if it was started, and the
                        // full frame goes to queue A while it is below MAX_QUEUE_SIZE.
                        if (!ready) {

                            if (ocrRunning) {
                                //停止识图线程
                                frameWorker.setLandscape(false);
                                ocrRunning = false;
                            }
                            if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                frameQueueA.offer(screenBitmap);
                                // notify must be called while holding the queue's monitor,
                                // otherwise it throws IllegalMonitorStateException; it wakes one
                                // thread waiting on A.
                                synchronized (frameQueueA) {
                                    frameQueueA.notify();
                                }

                            }

                        } else {
                            // The first ready frame does a partial clear and sets running, a
                            // one-shot transition into the branch below.
                            if (!running && ready) {
                                clearQueuesPartial();
                                running = true;//是否开启还准备状态

                            } else if (running && ready) {
                                //识图器（出牌）
                                frameQueueE.clear();

                                // The read-out thread starts once per running phase; after the
                                // not-ready branch resets ocrRunning, the next running phase
                                // starts a new thread.
                                if (!ocrRunning) {
                                    frameWorker.setLandscape(true);
                                    new Thread(frameWorker).start();
                                    ocrRunning = true;
                                }

                                // The original frame goes to F and a mutable copy goes to H, so
                                // the two queues never hold the same bitmap object.
                                Bitmap cropBitmap = screenBitmap.copy(screenBitmap.getConfig(), true);
                                if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueF.offer(screenBitmap);
                                    synchronized (frameQueueF) {
                                        frameQueueF.notify();
                                    }
                                }
                                if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frameQueueH.offer(cropBitmap);
                                }

                                checkEndOfRound();
                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Logged once running17 is false and the loop has ended.
            Log.i("", n + "截屏线程 stop");

        }
    }
}
