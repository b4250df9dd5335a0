package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service. One capture loop fills frame queues for the task worker,
 * capturer and action worker threads.
 */
public class Child_WlDdzService extends B_DdzJdService {
    private Service service;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread taskWorkerThread;
    private Thread capturerThread;
    private OcrThread capturer;
    private CardRegionThread actionWorker;
    private CardReader taskWorker;
    boolean sending = false;

    /**
     * Passing true starts the capture loop plus the task worker and capturer threads, unless they
     * are still alive. Passing false resets the game. Old loops stop only when running turns false.
     */
    public void setCapturing(boolean capturing) {

        if (capturing){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else {
            reset();
        }
        taskWorker.setLandscape(capturing);
        // The action worker stays parked until the loop sees the game both active and ready.
        actionWorker.setLandscape(false);
        capturer.setLandscape(capturing);
        if (capturing) {
            taskWorkerThread = WorkerThreads.startUnlessAlive(taskWorkerThread, taskWorker);
            capturerThread = WorkerThreads.startUnlessAlive(capturerThread, capturer);
        }
        // Frames from an earlier session are discarded so they are never processed.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        // Any orientation other than landscape stops capture.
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
        // running is set first because the loop started here checks it before its first frame.
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        capturer = new OcrThread(this, this);
        taskWorker = new CardReader(this, this);
        actionWorker = new CardRegionThread(this, this);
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
                    // The 50 ms pause limits capture to about 20 frames per second.
                    Thread.sleep(50);
                    long time = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(612);
                    if (bitmap != null) {
                        // Until the scale and pivot are nonzero, each frame only drives
                        // calibration. The results go to both workers before real frames are
                        // queued.
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_WlDdzService","jj","jj",service);

                            taskWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth
                                    , columnCount, rowCount, floatArrayData);

                            actionWorker.setDetectParams(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);

                            continue;
                        }
                        int height = bitmap.getHeight();
                        if (!active) {
                            // Leaving the active state parks the action worker and clears the
                            // flag, so a later ready phase starts a new thread.
                            if (sending) {
                                actionWorker.setLandscape(false);
                                sending = false;
                            }

                            // Capped at 20 frames. Extra frames are dropped rather than waiting
                            // for consumers.
                            if (bitmapQueueC.size() < 20) {
                                bitmapQueueC.offer(bitmap);
                                // Calling notify requires holding the queue's monitor. It wakes
                                // one thread waiting on this queue.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else if (!ready) {
                            // In the active-but-not-ready phase, earlier queues are cleared and
                            // frames go to queue G.
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueG.offer(bitmap);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                        } else if (ready && active) {
                            // Only one action worker thread is started per ready phase.
                            if (!sending) {
                                actionWorker.setLandscape(true);
                                new Thread(actionWorker).start();
                                sending = true;
                            }
                            // Queue J receives its own mutable copy, so its consumer and queue H's
                            // never touch the same bitmap.
                            Bitmap frameCopy = bitmap.copy(bitmap.getConfig(),true);
                            if(bitmapQueueH.size() < 20) {
                                bitmapQueueH.offer(bitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }

                            if(bitmapQueueJ.size() < 20){
                                bitmapQueueJ.offer(frameCopy);
                            }
                            checkEndOfRound();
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
