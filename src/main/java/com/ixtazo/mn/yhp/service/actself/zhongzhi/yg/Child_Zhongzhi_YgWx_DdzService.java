/*
 * Screen capture pipeline that runs while the device is in landscape and feeds frames to a
 * recognizer, a tracker and an OCR worker through inherited bitmap queues. Orientation changes set
 * running and call updateRunState, which starts the capture, recognizer and tracker threads unless
 * they are alive, and empties queues C, H and J. The capture loop configures the workers until the
 * layout fields are set. After that, depending on the active and ready flags, it fills queue G,
 * queues J and H, or queue C, and wakes a waiting thread after each cropped frame it queues.
 */
package com.ixtazo.mn.yhp.service.actself.zhongzhi.yg;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Zhongzhi_YgWx_DdzService extends B_DdzJdService {
    private Service service;
    boolean ocrStarted = false;
    /**
     * This is volatile because the capture thread polls it as its loop condition, while lifecycle
     * callbacks change it from another thread.
     */
    private volatile boolean running = false;
    private DdzOcrThread ddzTrackWorker;
    private DdzRecognizer ddzCaptureWorker;
    private CardCropThread ddzOcrWorker;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread trackWorkerThread;

    /**
     * Must be called after onCreate, because it uses all three workers. A live capture thread is
     * reused rather than duplicated. On false it calls reset.
     */
    public void updateRunState(boolean isRunning){
        if (isRunning) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        } else {
            reset();
        }
        ddzCaptureWorker.setLandscape(isRunning);
        // The OCR worker stays off here; the capture loop starts it once active and ready are both
        // set.
        ddzOcrWorker.setLandscape(false);
        ddzTrackWorker.setLandscape(isRunning);

        if (isRunning){
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, ddzCaptureWorker);
            trackWorkerThread = WorkerThreads.startUnlessAlive(trackWorkerThread, ddzTrackWorker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while already running returns early, so the threads are
            // not started again.
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        updateRunState(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        service = this;

        ddzTrackWorker = new DdzOcrThread(this,this);
        ddzCaptureWorker = new DdzRecognizer(this,this);
        ddzOcrWorker = new CardCropThread(this,this);
        int N_CPUS = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + N_CPUS);
    }

    @Override
    public void onDestroy() {
        // Stops only when running, so destroying the service in portrait skips a second reset.
        if (running) {
            running = false;
            updateRunState(false);
        }
        super.onDestroy();
    }

    /**
     * 截屏线程
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // There is no thread identity check, so only clearing running ends this loop.
            while (running) {
                try {
                    Thread.sleep(50);
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(612);
                    if (bitmap != null) {
                        // While either value is zero, each frame reconfigures both workers and is
                        // not queued.
                        if (widthScale == 0 || pivotX==0) {
                            ServiceLayoutHelper.applyServiceLayout(bitmap,"Child_Zhongzhi_YgWx_DdzService","jj","jj",service);
                            ddzCaptureWorker.configure(widthScale, heightScale, columnCount,rowCount, floatArrayData, 60,1,1);
                            ddzOcrWorker.configure(widthScale, heightScale, regionRight, regionBottom,offsetX, offsetZ, offsetY, sizeWidth, sizeHeight,sizeDepth, intArrayData, 40, 76, 105, 128,1);
                        } else {
                            int h = bitmap.getHeight();
                            if (active) {
                                // While ready is false, every active frame clears the queues,
                                // crops using the first four floatArrayData values, and puts the
                                // result in G. This branch leaves ready unchanged.
                                if (!ready) {
                                    clearQueues();
                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1],floatArrayData[2],floatArrayData[3]);
                                        bitmapQueueG.offer(bitmap);
                                        // notify must be called while holding the queue's monitor,
                                        // otherwise it throws IllegalMonitorStateException. It
                                        // wakes one thread waiting on that queue.
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify(); // 通知等待的线程
                                        }
                                    }
                                    Log.e("", "找底牌");
                                } else {
                                    // Once ready, queue G is emptied, since it is no longer
                                    // filled.
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    // The OCR thread starts once per active phase; ocrStarted is
                                    // reset when active goes false.
                                    if (ocrStarted == false) {
                                        ddzOcrWorker.setLandscape(true);
                                        new Thread(ddzOcrWorker).start();
                                        ocrStarted = true;
                                    }
                                    // A full queue causes the frame to be skipped rather than
                                    // blocking. J gets the crop and H the uncropped frame.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify(); // 通知等待的线程
                                        }
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                    }
                                    checkEndOfRound();
                                }
                            } else {
                                // Leaving the active phase turns the OCR worker off so that the
                                // next phase starts a new thread. Crops now go to C.
                                if (ocrStarted == true) {
                                    ddzOcrWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                    bitmapQueueC.offer(bitmap);
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify(); // 通知等待的线程
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception, including an interrupted sleep, is printed and the loop
                    // continues.
                    e.printStackTrace();
                }
            }
        }
    }
}
