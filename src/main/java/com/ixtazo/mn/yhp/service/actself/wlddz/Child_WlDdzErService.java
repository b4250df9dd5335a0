package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.cutout.ReadOutsTask;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service that runs only while the device is in landscape. One capture loop fills
 * frame queues, and the worker, capturer and sender threads consume them.
 */
public class Child_WlDdzErService extends DdzErService {

    private Service service;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread capturerThread;
    private OcrThread capturer;
    private ReadOutsTask sender;
    private CardReader worker;

    boolean sending = false;

    /**
     * Passing true starts the capture loop and the worker and capturer threads unless they are
     * still alive. Passing false resets the game. An old loop ends only once running is false.
     */
    public void setCapturing(boolean capturing) {

        if (capturing){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else {
            resetGame();
        }
        worker.setLandscape(capturing);
        // The sender is always parked here. The capture loop starts it only when the game is both
        // active and ready.
        sender.setLandscape(false);
        capturer.setLandscape(capturing);
        if (capturing) {
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
            capturerThread = WorkerThreads.startUnlessAlive(capturerThread, capturer);
        }
        // Drop frames left from a previous session so that consumers never process stale screens.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        // Landscape starts capture, and every other orientation stops it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbb";
        }
        Log.e("aaa", debugMessage);
        // running must be assigned before this call, because the new loop exits at once if it
        // reads false.
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        capturer = new OcrThread(this, this);
        worker = new CardReader(this, this);
        sender = new ReadOutsTask(this, this);
        int max = Runtime.getRuntime().availableProcessors();  //核心数
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    // This pause caps capture at about 20 frames per second (1000 / 50), and fewer
                    // when the capture itself is slow.
                    Thread.sleep(50);
                    long time = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(612);
                    if (bitmap != null) {
                        // A zero scale or pivot means the layout is not measured yet. This frame
                        // is used only to calibrate, both consumers get the new parameters, and
                        // the frame is then skipped.
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_WlDdzErService","jj","jj",service);


                            worker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth
                                    , columnCount, rowCount, floatArrayData);

                            sender.setParams(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);

                            continue;
                        }
                        int height = bitmap.getHeight();
                        if (!active) {
                            // When the game goes inactive, park the sender and clear the flag so
                            // the next ready phase starts a new sender thread.
                            if (sending) {
                                sender.setLandscape(false);
                                sending = false;
                            }

                            // The queue holds at most 20 frames. When consumers lag, new frames
                            // are dropped instead of blocking capture.
                            if (bitmapQueueC.size() < 20) {
                                bitmapQueueC.offer(bitmap);
                                // notify must hold the queue's monitor. It wakes a thread waiting
                                // on that same queue.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else if (!ready) {
                            // While active but not ready, the other queues are cleared and frames
                            // go only to queue G.
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueG.offer(bitmap);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                        } else if (ready && active) {
                            // The sender thread starts once per ready phase, and the sending flag
                            // prevents a second start.
                            if (!sending) {
                                sender.setLandscape(true);
                                new Thread(sender).start();
                                sending = true;
                            }
                            // A separate mutable copy goes to queue J, so the H and J consumers
                            // never share one bitmap.
                            Bitmap frameCopy = bitmap.copy(bitmap.getConfig(),true);
                            if(bitmapQueueH.size() < 20) {
                                bitmapQueueH.offer(bitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }

                            if(bitmapQueueJ.size() < 20){
                                bitmapQueueJ.offer(frameCopy);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
                            }
                            checkRemainingCards();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
