package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJsService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service. The capture loop feeds queues read by the worker, capturer and
 * sender threads.
 */
public class Child_WlDdzWxService extends B_DdzJsService {

    private Service service;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread capturerThread;
    private OcrThread capturer;
    private CardRegionThread sender;
    private CardReader worker;

    boolean sending = false;

    /**
     * Passing true starts the capture loop and the worker and capturer threads unless they are
     * still alive. Passing false resets the game.
     */
    public void setCapturing(boolean capturing) {

        if (capturing){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else {
            resetGame();
        }
        worker.setLandscape(capturing);
        // The sender always starts parked. The loop launches it only once the game is both active
        // and ready.
        sender.setLandscape(false);
        capturer.setLandscape(capturing);
        if (capturing) {
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
            capturerThread = WorkerThreads.startUnlessAlive(capturerThread, capturer);
        }
        // Clearing here keeps frames from a previous session out of the next one.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        // Capture runs only in landscape. Any other orientation stops the loop.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbbbb";
        }
        Log.e("aaa", debugMessage);
        // running must already hold the new value, because the loop reads it before capturing.
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        capturer = new OcrThread(this, this);
        worker = new CardReader(this, this);
        sender = new CardRegionThread(this, this);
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
                    // With a 50 ms pause between captures, the rate stays at or below about 20
                    // frames per second.
                    Thread.sleep(50);
                    long time = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(0);
                    if (bitmap != null) {
                        // While the scale or pivot is still zero, the frame is used only for
                        // layout calibration. The parameters are pushed to both consumers and the
                        // frame is not queued.
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_WlDdzWxService","jj","jj",service);


                            worker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth
                                    , columnCount, rowCount, floatArrayData);

                            sender.setDetectParams(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);

                            continue;
                        }
                        if (!active) {
                            // On going inactive, the sender is parked and the flag cleared, so the
                            // next ready phase starts a fresh sender thread.
                            if (sending) {
                                sender.setLandscape(false);


                                sending = false;
                            }

                            // All queues here are bounded by MAX_QUEUE_SIZE. When a queue is full,
                            // the new frame is dropped instead of blocking.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueC.offer(bitmap);
                                // notify needs the queue's own monitor and wakes a thread waiting
                                // on that queue.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else if (!ready) {
                            // Active but not ready: other queues are cleared and frames go only to
                            // queue G.
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueG.offer(bitmap);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                        } else if (ready && active) {
                            // Once ready, frames left in queue G from the previous phase are
                            // dropped.
                            bitmapQueueG.clear();
                            // The sending flag makes sure only one sender thread starts per ready
                            // phase.
                            if (!sending) {
                                sender.setLandscape(true);
                                new Thread(sender).start();
                                sending = true;
                            }
                            // Queue J gets a separate mutable copy, so neither consumer sees
                            // changes made by the other.
                            Bitmap frameCopy = bitmap.copy(bitmap.getConfig(),true);
                            if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }

                            if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                bitmapQueueJ.offer(frameCopy);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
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
