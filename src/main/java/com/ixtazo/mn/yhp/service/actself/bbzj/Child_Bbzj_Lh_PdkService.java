/*
 * Runs the same orientation-driven capture session for a detector, a worker and a tracker, pacing
 * frames at 40 ms and a capture width of 648. The capture loop derives the layout from frames
 * until widthScale and pivotX are set, then configures both components. Once the layout is known,
 * frames are cropped into bounded queues according to the inherited active and ready flags.
 * setCapturing is synchronized, so concurrent start and stop calls run one at a time.
 */
package com.ixtazo.mn.yhp.service.actself.bbzj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bbzj_Lh_PdkService extends B_PdkJdService {

    /**
     * The capture loop reads this on each pass, while the lifecycle callbacks write it.
     */
    private volatile boolean running = false;
    private Service service;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread workerThread;
    private OcrThread worker;
    private PdkRecognizer detector;
    private OutRegionReader tracker;
    boolean trackerStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        // A landscape event while running is ignored, and any other orientation stops capture.
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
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
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        worker = new OcrThread(this, this);
        detector = new PdkRecognizer(this, this);
        tracker = new OutRegionReader(this, this);
        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);
    }

    @Override
    public void onDestroy() {
        // Stops only an active session, clearing running first so the loop sees it.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * A call with true starts a capture thread unless one is still alive; it runs only while
     * running is true. Both start and stop empty the queues.
     */
    public synchronized void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        // Only the capture loop turns the tracker on, once a game is both active and ready.
        detector.setLandscape(capturing);
        tracker.setLandscape(false);
        worker.setLandscape(capturing);
        if (capturing) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    // A 40 ms pause allows at most 25 passes per second.
                    Thread.sleep(40);
                    System.currentTimeMillis();
                    Bitmap bitmapS = captureFrame(648);
                    if (bitmapS == null) {
                        continue;
                    }
                    if (widthScale != 0.0 && pivotX != 0.0F) {
                        bitmapS.getHeight();
                        // There are three cases: active and ready feeds J and H, active but not
                        // ready searches once, and inactive feeds C.
                        if (active) {
                            if (ready) {
                                // Frames left in bitmapQueueG from before the ready phase are
                                // discarded.
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                if (!trackerStarted) {
                                    tracker.setLandscape(true);
                                    new Thread(tracker).start();
                                    trackerStarted = true;
                                }
                                // Unlike bitmapQueueC, bitmapQueueJ and bitmapQueueH are not notified
                                // here. When full, a frame is dropped.
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    final Bitmap bitmapX = ocrRecognizer.cropByRatio(bitmapS, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(bitmapX);
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(bitmapS);
                                }
                                // This runs on every ready frame, after both queues have been
                                // offered the frame.
                                checkGameOver();
                            } else {
                                clearQueues();
                                // This is set right after one search, so only a single frame per
                                // game goes through clearQueues. Later frames take the play
                                // branch.
                                ready = true;
                                Log.e("", "找底牌");
                            }
                        } else {
                            // Clearing the flag lets the next ready phase start a new tracker
                            // thread.
                            if (trackerStarted) {
                                tracker.setLandscape(false);
                                trackerStarted = false;
                            }
                            // Idle frames are cropped with the same region as the hand crop,
                            // bounded by MAX_QUEUE_SIZE, and a waiting consumer is woken.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                final Bitmap bitmapX = ocrRecognizer.cropByRatio(bitmapS, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(bitmapX);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        }
                    } else {
                        // layout not known yet: derive it from this frame and pass it on
                        ServiceLayoutHelper2.applyServiceLayout(bitmapS, "Child_Bbzj_Lh_PdkService", "jj", "jj", service);
                        // When sourceKey contains either marker, columnCount is forced to 900
                        // before the detector is configured, overriding the value the helper left.
                        if(sourceKey.contains("十五张")||sourceKey.contains("15张")){//15
                            columnCount=900;
                        }
                        // This branch repeats on each frame until widthScale and pivotX are both
                        // nonzero.
                        detector.configure(widthScale, heightScale, columnCount, rowCount,
                                floatArrayData, 50,0, 1);
                        tracker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 60, 88, 115, 0);
                    }
                } catch (Exception e) {
                    // Exceptions, including interrupts, are swallowed per pass, so only running
                    // ends the loop.
                    e.printStackTrace();
                }
            }
            // Logged once the loop has exited.
            Log.i("", name + "截屏线程 stop");
        }
    }
}
