/*
 * Runs the landscape capture-and-recognition pipeline for this card game. Each switch to landscape
 * starts a loop that grabs a frame about every 40 ms. The first usable frame loads the layout. It
 * also configures the worker and out-region detector, and raises columnCount for fifteen-card
 * variants. After that, frames go to the inherited queues according to the active and ready flags,
 * and this loop sets ready by itself one frame after active turns on. The runnables built in
 * onCreate must exist before any orientation change, since updateRunState uses them directly.
 */
package com.ixtazo.mn.yhp.service.actself.hnsfmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_hnsfmj_PdkService extends B_PdkJdService {

    private Service service;
    /**
     * Volatile because the capture loop reads it as its exit condition while lifecycle callbacks
     * write it.
     */
    private volatile boolean landscape = false;
    private OcrThread processor ;
    private PdkRecognizer worker ;
    private OutRegionReader detector;
    /**
     * Volatile so a running loop sees a replacement thread and stops.
     */
    private volatile Thread captureThread;
    private Thread workerThread;
    private Thread processorThread;

    public void updateRunState(boolean newState) {
        //直接通过landscape 来判断横竖屏是否已经完成
        if (newState) {
            // Only one loop is started per transition into landscape, because repeated landscape
            // events return early in onConfigurationChanged.
            captureThread = new Thread(new PdkCaptureTask(),"ocr");
            captureThread.start();
        } else {
            resetGame();
            //状态清空
        }
        worker.setLandscape(newState);
        // The detector stays off until the capture loop reaches the active and ready state.
        detector.setLandscape(false);
        processor.setLandscape(newState);
        if (newState) {
            // The worker and processor are started only on entry to landscape. Their stored thread
            // references are passed back in on the next transition.
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
            processorThread = WorkerThreads.startUnlessAlive(processorThread, processor);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }
    /****
     * 注意这里 .横屏成功后,截图线程会一直执行。先屏蔽截图终端。然后借助图片池线程。找到底牌，然后后在开启循环截图线程。
     *
     */
    boolean taskStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Skipping a repeated landscape event avoids a second capture loop. Portrait events
            // always reach updateRunState(false).
            if (this.landscape) {
                return;
            }
            this.landscape = true;
            Log.e("aaa", "aaa");
        } else {
            this.landscape = false;
            Log.e("aaa", "bbbbb");
        }
        this.updateRunState(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        processor = new OcrThread(this, this.service);
        worker = new PdkRecognizer(this, this.service);
        detector = new OutRegionReader(this, this.service);
        int nProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + nProcessors);
    }

    @Override
    public void onDestroy() {
        // Setting landscape false ends the capture loop. Nothing is reset if the service is
        // destroyed in portrait.
        if (this.landscape) {
            this.landscape = false;
            this.updateRunState(false);
        }
        super.onDestroy();
    }

    class PdkCaptureTask implements Runnable {

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String threadName = currentThread.getName();

            // Frames are polled every 40 ms plus capture time, until landscape turns false
            // or a newer capture loop replaces this one.
            while (landscape && currentThread == captureThread) {
                try {
                    Thread.sleep(40);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap captureFrame = null;
                    captureFrame = captureFrame(0);
                    if (captureFrame != null) {
                        if (widthScale == 0 || pivotX == 0) {
                            // 布局参数尚未初始化,先加载布局并配置识别线程
                            ServiceLayoutHelper2.applyServiceLayout(captureFrame, "Child_hnsfmj_PdkService", "jj", "jj", service);
                            // Frames whose sourceKey names a fifteen-card variant get columnCount
                            // 1000 before the worker is configured with it.
                            if(sourceKey.contains("十五张")||sourceKey.contains("15张")){
                                columnCount=1000;
                            }
                            Log.e("lmz","TOP="+pivotX+",H="+rowCount+","+columnCount);
                            worker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
                            detector.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 76, 115, 145, 0);
                        } else {

                            int height = captureFrame.getHeight();
                            // Not active: region crops are queued to C and consumers are woken. An
                            // earlier detector run is switched off once.
                            if (!active) {
                                if (taskStarted) {
                                    detector.setLandscape(false);
                                    taskStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                    Bitmap bitmap = ocrRecognizer.cropByRatio(captureFrame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(bitmap);
                                    // Holding the queue monitor is required for notify.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                // This branch runs only when active is true. On the first active
                                // frame, the queues are cleared and ready is set here. The next
                                // frame then takes the second branch and starts feeding J and H.
                                if(!ready&&active){
                                    clearQueues();
                                    ready = true;
                                    Log.e("", "找底牌");
                                }else if(ready&&active){
                                    if(bitmapQueueG.size()>0){
                                        bitmapQueueG.clear();
                                    }
                                    if(!taskStarted){
                                        detector.setLandscape(true);
                                        // A new detector thread is created each time taskStarted
                                        // is false, and no reference to it is stored.
                                        new Thread(detector).start();
                                        taskStarted = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap bitmap = ocrRecognizer.cropByRatio(captureFrame, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(bitmap);
                                    }

                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // H gets the full frame, while J gets the region crop.
                                        bitmapQueueH.offer(captureFrame);
                                    }
                                    checkGameOver();
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    // Exceptions only skip the current frame. Interrupts during sleep are
                    // swallowed too, so the loop keeps running.
                    e.printStackTrace();
                }
            }
            // Reached only after landscape turns false or a newer capture loop has started.
            Log.i("", threadName + "截屏线程 stop");
        }

    }

}
