/*
 * Captures screen frames on an Android service while the device is in landscape and routes them to
 * recognition workers. onConfigurationChanged sets the volatile running flag and calls
 * setCapturing, which starts the capture loop, the detector and the OCR worker threads, or resets
 * the game, and then clears the frame queues. The loop configures the detector and tracker from
 * layout values taken from early frames. After that it crops each frame and queues it by the
 * inherited active and ready flags. onCreate has to build the workers before any of this runs.
 */
package com.ixtazo.mn.yhp.service.actself.xxcnmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xxcnmj_PdkService extends B_PdkJdService {

    private PdkRecognizer detector;
    private OutRegionReader tracker;
    private OcrThread ocrWorker;
    private Service service;
    /**
     * volatile because the capture loop polls it on its own thread while callbacks change it.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread ocrWorkerThread;
    /**
     * Lets the loop start or pause the tracker only on a change of the active state.
     */
    boolean workerStarted = false;

    /**
     * Starting keeps whatever startUnlessAlive returns for each thread. Stopping calls resetGame,
     * and the loop ends by itself once running is false.
     */
    public void setCapturing(boolean value) {
        if (value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new OcrLoop(), "ocr");
        } else {
            resetGame();
        }

        detector.setLandscape(value);
        // This call always turns the tracker off. The loop turns it back on in the ready and
        // active state.
        tracker.setLandscape(false);
        ocrWorker.setLandscape(value);

        if (value) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }

        // Clear the frame queues
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A second landscape change while running does nothing. A portrait change stops
            // capture every time it arrives.
            if (this.running) {
                return;
            }
            this.running = true;
            Log.e("aaa", "aaa");
        } else {
            this.running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(running);
    }

    @Override
    public void onDestroy() {
        // running is cleared before setCapturing(false), so the loop stops on its next check.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initProjection(getApplicationContext());
        service = this;


        // setCapturing dereferences these three workers, so they must exist first.
        ocrWorker = new OcrThread(this, this);
        detector = new PdkRecognizer(this, this);
        tracker = new OutRegionReader(this, this);
        int i =Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+i);

    }

    class OcrLoop implements Runnable {
        @Override
        public void run() {
            String tag = Thread.currentThread().getName();

            while (running) {
                try {
                    // There is a 50 ms pause per pass, and an exception only skips that pass.
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmap = Child_Xxcnmj_PdkService.this.captureFrame(612);
                    if (bitmap != null) {
                        // Until widthScale and pivotX are both non-zero, frames are used only to
                        // compute layout and configure the workers, and none are queued.
                        if(widthScale==0|| pivotX ==0){
                            ServiceLayoutHelper2.applyServiceLayout(bitmap,"Child_Xxcnmj_PdkService","jj","jj",service);
                            // Either marker in sourceKey sets columnCount to 900, which the
                            // detector then receives.
                            if(sourceKey.contains("十五张")||sourceKey.contains("15张")){
                                columnCount=900;
                            }
                            detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50,0,1);
                            tracker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 62, 98, 120,0);
                            continue;
                        }
                        bitmap.getHeight();
                        // In the inactive state the tracker is paused once, and cropped frames go
                        // to queue C while it is below MAX_QUEUE_SIZE.
                        if (!active) {
                            // Target game window isn't active

                            // Pause tracking worker
                            if (workerStarted) {
                                tracker.setLandscape(false);
                                workerStarted = false;
                            }

                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap resized =
                                        ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(resized);
                            }

                        } else if (!ready && active) {
                            // The change to ready clears the queues and queues nothing from this
                            // frame.
                            clearQueues();
                            ready = true;
                            Log.e("", "找底牌");
                        } else if (ready && active) {
                            // Make sure these aren't accumulating
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            // Resume tracking worker
                            if (!workerStarted) {
                                tracker.setLandscape(true);
                                new Thread(tracker).start();
                                workerStarted = true;
                            }

                            // Queue J takes the cropped frame and queue H the uncropped one. A
                            // full queue drops the frame.
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap resized =
                                        ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(resized);
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE)
                                bitmapQueueH.offer(bitmap);

                            // Runs on every ready and active pass after the frame is queued.
                            checkGameOver();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // END while
            // Logged when the loop ends after running becomes false.
            Log.i("", tag + "截屏线程 stop");

        }//end run
    }
}
