package com.ixtazo.mn.yhp.service.actself.dymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Uses the same capture-loop design as the Ddz service, except that the not-ready phase queues
 * nothing.
 */
public class Child_Dymj_PdkService extends B_PdkJdService {

    private Service service;

    private PdkRecognizer detector;
    private OutRegionReader grabber;
    private LegacyOcrThread tracker;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread trackerThread;
    boolean grabberStarted = false;

    /**
     * The loop polls the running field, not this parameter, so the field must be set first, as
     * onConfigurationChanged does.
     */
    public void setCapturing(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        detector.setLandscape(running);
        // Parked here; only the capture loop's ready phase starts the grabber.
        grabber.setLandscape(false);
        tracker.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            trackerThread = WorkerThreads.startUnlessAlive(trackerThread, tracker);
        }
        // Cleared on both start and stop so frames from the previous orientation are not consumed.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(running);
    }

    @Override
    public void onDestroy() {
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
        tracker = new LegacyOcrThread(this, this);
        detector = new PdkRecognizer(this, this);
        grabber = new OutRegionReader(this, this);


        int nCPU = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + nCPU);

    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    // Caps capture at about 20 frames a second and keeps null frames from spinning
                    // the CPU.
                    Thread.sleep(50);
                    long tt = System.currentTimeMillis();
                    Bitmap capturedFrame = captureFrame(720);


                    if (capturedFrame == null) {
                        continue;
                    }
                    int vHeight = capturedFrame.getHeight();


                    // Not yet calibrated: derive the layout from the frame's aspect ratio
                    if (widthScale == 0 || pivotX == 0) {
                        ServiceLayoutHelper2.applyServiceLayout(capturedFrame, "Child_Dymj_PdkService",
                                "jj", "jj", service);

                        // Example: 1600x720 gives 2.222, so rowCount becomes 90; 1560x720 gives
                        // 2.167, so 84. Below 2, rowCount keeps its prior value.
                        double scaleRatio = (double) capturedFrame.getWidth() / capturedFrame.getHeight();

                        if (scaleRatio >= 2.22) {
                            rowCount = 90;
                        } else if (scaleRatio >= 2) {
                            rowCount = 84;
                        }

                        // Either marker in sourceKey overrides columnCount; otherwise it keeps its
                        // prior value.
                        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                            columnCount = 910;
                        }
                        Log.e("跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);

                        detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);

                        grabber.configure(widthScale, heightScale, regionRight, regionBottom, offsetX,
                                offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 78, 106, 130, 1);

                        // This branch never sets pivotX, so calibration repeats on every frame
                        // until widthScale and pivotX are both nonzero.
                        continue;
                    }

                    if (!active) {
                        // Leaving the active phase parks the grabber and resets the flag, so a
                        // later ready phase starts a new grabber thread.
                        if (grabberStarted) {
                            grabber.setLandscape(false);
                            grabberStarted = false;
                        }
                        // The queue is bounded, so a frame is dropped when it is full and capture
                        // never blocks.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            Bitmap ocrImage = ocrRecognizer.cropByRatio(capturedFrame, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(ocrImage);
                            // notify must hold the queue's monitor, or it throws
                            // IllegalMonitorStateException.
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        continue;
                    } else if (!ready && active) {
                        clearQueues();
                        ready = true;
                        Log.e("", "找底牌");
                        continue;
                    } else if (ready && active) {
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }

                        if (!grabberStarted) {
                            grabber.setLandscape(true);
                            new Thread(grabber).start();
                            grabberStarted = true;
                        }
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            Bitmap ocrImage = ocrRecognizer.cropByRatio(capturedFrame, pivotY, pivotX, regionTop, regionLeft);

                            bitmapQueueJ.offer(ocrImage);
                        }
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(capturedFrame);
                        }
                        checkGameOver();
                    }


                } catch (Exception e) {
                    // Exceptions, including an InterruptedException from the sleep, are logged and
                    // the loop goes on; only the running field ends it.
                    e.printStackTrace();
                }
            }
        }
    }
}
