/*
 * Runs a screen-frame pipeline on an Android service while the device is in landscape.
 * onConfigurationChanged flips the volatile running flag and hands it to setCapturing, which
 * starts or resets the capture loop, the detector and the OCR worker, then empties the frame
 * queues. OcrLoop takes a frame every pass: early frames only set layout values and configure the
 * detector and tracker, and later frames are cropped and offered to the inherited queues according
 * to the inherited active and ready flags. onCreate must run first, because setCapturing and the
 * loop use the workers it builds.
 */
package com.ixtazo.mn.yhp.service.actself.xmscmj;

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

public class Child_Xmscmj_PdkService extends B_PdkJdService {

    private PdkRecognizer detector;
    private OutRegionReader tracker;
    private OcrThread ocrWorker;
    private Service service;
    /**
     * The capture loop reads this on its own thread, so it is volatile: a change made in the
     * configuration or destroy callbacks ends the loop at its next check.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread ocrWorkerThread;
    /**
     * Records whether the loop has handed the tracker a thread, so the pause and resume branches
     * act only when the active state changes.
     */
    boolean workerStarted = false;

    /**
     * The true path passes the previous thread to startUnlessAlive with a new OcrLoop. The false
     * path calls resetGame instead, and the loop itself ends once running is false.
     */
    public void setCapturing(boolean value) {
        if (value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new OcrLoop(), "ocr");
        } else {
            resetGame();
        }

        detector.setLandscape(value);
        // The tracker is switched off here for either value. Only the capture loop turns it on,
        // once the state is both ready and active.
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

        // A landscape change while already running returns early, so nothing restarts. Any other
        // orientation clears running and calls setCapturing(false) every time.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
        // Cleanup runs only if capture was running. The flag is cleared first so the loop ends at
        // its next check.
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

        // detector, tracker and ocrWorker must be non-null before setCapturing or the loop runs.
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

            // Each pass sleeps 50 ms before capturing, so at most about 20 frames a second are
            // taken. An exception in a pass is printed, and the loop goes on.
            while (running) {
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmap = Child_Xmscmj_PdkService.this.captureFrame(684);
                    if (bitmap != null) {
                        // While widthScale or pivotX is still zero, the frame only feeds
                        // applyServiceLayout, which fills the inherited fields that configure both
                        // workers. continue keeps this frame out of the queues, and this repeats
                        // until both values are non-zero.
                        if(widthScale==0|| pivotX ==0){
                            ServiceLayoutHelper2.applyServiceLayout(bitmap,"Child_Xmscmj_PdkService","jj","jj",service);
                            // If sourceKey holds either marker text, columnCount becomes 1160
                            // before the detector is configured with it.
                            if(sourceKey.contains("十五张")||sourceKey.contains("15张")){
                                columnCount=1160;
                            }
                            Log.e("跑得快","TOP="+ pivotX +",H="+rowCount+","+columnCount);
                            detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 30,0,1);
                            tracker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 20, 56, 70, 88,1);
                            continue;
                        }
                        bitmap.getHeight();
                        // The inherited flags give three states: inactive, active but not ready,
                        // and active and ready.
                        if (!active) {
                            // Target game window isn't active

                            // Pause tracking worker
                            if (workerStarted) {
                                tracker.setLandscape(false);
                                workerStarted = false;
                            }

                            // When the queue is at MAX_QUEUE_SIZE the cropped frame is dropped
                            // rather than waited for.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap resized =
                                        ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(resized);
                            }

                        } else if (!ready && active) {
                            // The first active frame only clears the queues and sets ready.
                            // Queuing starts on the next pass.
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

                            // Queue J gets the cropped frame and queue H the full bitmap, each
                            // capped at MAX_QUEUE_SIZE.
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap resized =
                                        ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(resized);
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE)
                                bitmapQueueH.offer(bitmap);

                            checkGameOver();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // END while
            // Reached after running turns false.
            Log.i("", tag + "截屏线程 stop");

        }//end run
    }
}
