package com.ixtazo.mn.yhp.service.actself.dymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures screen frames and routes each one into a bitmap queue chosen by the current phase; the
 * worker threads are created in onCreate and started only in landscape.
 */
public class Child_Dymj_DdzService extends B_DdzJdService {
    private Service service;
    private DdzRecognizer detector;
    private CardCropThread grabber;
    private DdzOcrThread tracker;
    boolean grabberStarted = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread trackerThread;

    /**
     * The capture loop polls the running field, not this parameter, so callers must set the field
     * first, as onConfigurationChanged does; otherwise the new loop exits at once.
     */
    public void setCapturing(boolean running) {

        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();

        }
        detector.setLandscape(running);
        // The grabber is always parked here; only the capture loop starts it, once the ready phase
        // is reached.
        grabber.setLandscape(false);
        tracker.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            trackerThread = WorkerThreads.startUnlessAlive(trackerThread, tracker);
        }
        // Clearing on both start and stop keeps frames from the previous orientation out of the
        // new session.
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
        // Held so the inner CaptureLoop can pass the service to the layout helper.
        service = this;
        tracker = new DdzOcrThread(this, this);
        detector = new DdzRecognizer(this, this);
        grabber = new CardCropThread(this, this);

        int nCPU = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + nCPU);

    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            while (running) {
                try {
                    // Caps capture at about 20 frames a second and keeps a run of null frames from
                    // spinning the CPU.
                    Thread.sleep(50);
                    Bitmap capturedFrame = captureFrame(720);

                    if (capturedFrame == null) {
                        continue;
                    }
                    // Not yet calibrated: derive the layout from the frame's aspect ratio
                    if (widthScale == 0 || pivotX == 0) {
                        ServiceLayoutHelper.applyServiceLayout(capturedFrame, "Child_Dymj_DdzService",
                                "jj", "jj", service);

                        // Example: 1440x720 gives exactly 2.0; 1560x720 gives 2.167 (above 2.1);
                        // 1512x720 gives 2.1, which is not above 2.1 and takes the >2 branch. At
                        // ratio 2 or below, columnCount keeps its prior value.
                        double scaleRatio = (double) capturedFrame.getWidth() / capturedFrame.getHeight();

                        if (scaleRatio == 2) {
                            pivotX = 1.530f;
                            rowCount = 80;
                        } else if (scaleRatio > 2.1) {
                            pivotX = 1.525f;
                            rowCount = 85;
                            columnCount = 1020;
                        } else if (scaleRatio > 2) {
                            pivotX = 1.550f;
                            rowCount = 85;
                            columnCount = 1020;

                        } else if (scaleRatio < 2) {
                            pivotX = 1.530f;
                            rowCount = 80;
                        }

                        detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);


                        grabber.configure(widthScale, heightScale, regionRight, regionBottom, offsetX,
                                sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData, 38, 74, 105, 130, 1);


                        // The calibration frame is not processed, and calibration repeats on every
                        // frame until widthScale and pivotX are both nonzero.
                        continue;
                    }

                    if (!active) {
                        // Leaving the active phase parks the grabber and clears the flag, so a
                        // later ready phase starts a fresh grabber thread.
                        if (grabberStarted) {
                            grabber.setLandscape(false);
                            grabberStarted = false;
                        }
                        // The queues are bounded, so a frame is dropped when its queue is full and
                        // capture never blocks.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            Bitmap ocrImage = ocrRecognizer.cropByRatio(capturedFrame, pivotY, pivotX, regionTop, regionLeft);

                            bitmapQueueC.offer(ocrImage);
                            // notify must run while holding the queue's monitor, or it throws
                            // IllegalMonitorStateException.
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        continue;
                    } else if (!ready) {
                        clearQueues();
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            // This phase crops with the first four floatArrayData values instead
                            // of the pivot and region fields.
                            Bitmap ocrImage = ocrRecognizer.cropByRatio(capturedFrame, floatArrayData[0], floatArrayData[1],
                                    floatArrayData[2], floatArrayData[3]);
                            bitmapQueueG.offer(ocrImage);
                            synchronized (bitmapQueueG) {
                                bitmapQueueG.notify();
                            }

                        }
                        Log.e("", "找底牌");
                        continue;
                    } else {
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }

                        // The flag limits each ready phase to one grabber thread.
                        if (!grabberStarted) {
                            grabber.setLandscape(true);
                            new Thread(grabber).start();
                            grabberStarted = true;
                        }
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            Bitmap ocrImage = ocrRecognizer.cropByRatio(capturedFrame, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueJ.offer(ocrImage);
                            synchronized (bitmapQueueJ) {
                                bitmapQueueJ.notify();
                            }
                        }

                    }
                    // Only the ready phase gets here, because the other phases continue first, so
                    // raw frames are queued only while ready.
                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        bitmapQueueH.offer(capturedFrame);
                        synchronized (bitmapQueueH) {
                            bitmapQueueH.notify();
                        }
                    }
                    checkEndOfRound();


                } catch (Exception e) {
                    // Any exception, including an InterruptedException from the sleep, is logged
                    // and the loop goes on; only the running field ends it.
                    e.printStackTrace();
                }
            }
        }
    }
}
