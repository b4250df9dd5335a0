/*
 * Screen capture pipeline that runs only while the device is in landscape. Orientation changes set
 * running and call updateRunState, which starts the capture thread and the recognizer and tracker
 * threads, and also empties the shared bitmap queues. The capture loop first sizes the layout and
 * configures the workers. After that it routes frames into inherited queues according to the
 * active and ready flags.
 */
package com.ixtazo.mn.yhp.service.actself.zhongzhi.sr;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Zhongzhi_Sr_PdkService extends B_PdkJdService{

    private Service service;
    private PdkRecognizer pdkCaptureWorker;
    private OutRegionReader ocrWorker;
    private LegacyOcrThread trackWorker;
    private volatile boolean running = false;
    boolean ocrStarted = false;
    /**
     * This is volatile so an older capture loop can see that it has been replaced: each loop keeps
     * running only while this still refers to its own thread.
     */
    private volatile Thread captureThread;
    private Thread pdkThread;
    private Thread trackThread;

    /**
     * Must be called after onCreate, because it uses all three workers. On true it always creates
     * a new capture thread, which makes any earlier loop exit through CaptureLoop's identity
     * check. The other two threads start only when they are not already alive.
     */
    public void updateRunState(boolean isRunning){
        if (isRunning) {
            captureThread = new Thread(new CaptureLoop(), "ocr");
            captureThread.start();
        } else {
            resetGame();
        }
        pdkCaptureWorker.setLandscape(isRunning);
        // The OCR worker is kept off here in both states. The capture loop turns it on once active
        // and ready are both set.
        ocrWorker.setLandscape(false);
        trackWorker.setLandscape(isRunning);

        if (isRunning){
            pdkThread = WorkerThreads.startUnlessAlive(pdkThread, pdkCaptureWorker);
            trackThread = WorkerThreads.startUnlessAlive(trackThread, trackWorker);
        }

        // The queues are cleared on start and on stop, so frames left over from an earlier run are
        // not processed.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event returns here, so no duplicate capture thread is created.
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            // Clearing running is what ends the capture loop.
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
        trackWorker = new LegacyOcrThread(this, this);
        pdkCaptureWorker = new PdkRecognizer(this, this);
        ocrWorker = new OutRegionReader(this,this);
        int N_CPUS = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + N_CPUS);
    }

    @Override
    public void onDestroy() {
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
            // Exits when running is cleared or when a newer capture thread has replaced this one.
            while (running && Thread.currentThread() == captureThread) {
                try {
                    Thread.sleep(50);
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(684);
                    if (bitmap != null) {
                        // While either value is zero, each frame only runs setup and is not
                        // queued.
                        if (widthScale == 0 || pivotX == 0) {
                            ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Zhongzhi_Sr_PdkService", "jj", "jj", service);
                            // With unequal scales, pivotX comes from the aspect ratio and rowCount
                            // is 78 in every branch. For example, 2340x1080 gives about 2.17,
                            // which takes the greater-than-2 branch, so pivotX is 1.57. Only an
                            // exact ratio of 2.0 gets 1.53.
                            if (widthScale != heightScale) {
                                double x = (double) bitmap.getWidth() / bitmap.getHeight();
                                if (x == 2) {
                                    pivotX = 1.53F;
                                    rowCount = 78;
                                }else if (x > 2) {
                                    pivotX = 1.57F;
                                    rowCount = 78;
                                }else{
                                    pivotX = 1.57F;
                                    rowCount = 78;
                                }
                            }
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1160;
                            }
                            Log.e("中至跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);
                            pdkCaptureWorker.configure(widthScale, heightScale, columnCount,rowCount, floatArrayData, 50, 0, 1);
                            ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom,offsetX, offsetZ, offsetY, sizeWidth, sizeHeight,sizeDepth, intArrayData, 30, 80, 110, 128,1);
                        } else {
                            int h = bitmap.getHeight();
                            if (active) {
                                // The first active frame only clears the queues and sets ready.
                                // That frame is dropped, and queuing starts with the next one.
                                if (!ready && active) {
                                    clearQueues();
                                    ready = true;
                                    Log.e("", "找底牌");
                                } else if (ready && active) {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    // The OCR thread starts at most once per active phase.
                                    // ocrStarted is reset when active goes false, so a later phase
                                    // starts a fresh thread.
                                    if (ocrStarted == false) {
                                        ocrWorker.setLandscape(true);
                                        new Thread(ocrWorker).start();
                                        ocrStarted = true;
                                    }
                                    // When a queue is at MAX_QUEUE_SIZE the frame is skipped
                                    // instead of blocking. J receives the crop and H the full
                                    // frame, each subject to its own size check.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                    }
                                    checkGameOver();
                                }
                            } else {
                                // Leaving the active phase switches the OCR worker off, and
                                // cropped frames go to C instead.
                                if (ocrStarted == true) {
                                    ocrWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                    bitmapQueueC.offer(bitmap);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception is only printed, including an interrupt during sleep, and
                    // the loop continues.
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
