package com.ixtazo.mn.yhp.service.actself.dlgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_DlPdkErService extends B_PdkJdService {

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread bitmapWorkerThread;
    private Service service;
    private OutRegionReader cardWorker;
    private OcrThread bitmapWorker;
    private PdkRecognizer ocrWorker;
    boolean ocrRunning = false;


    /**
     * A call with true starts the capture loop, ocrWorker and bitmapWorker threads not still alive.
     * The loop runs until landscape turns false, so the caller must set that field first.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            // Only the portrait path resets the game state. Entering landscape keeps what was
            // already known.
            resetGame();
        }

        ocrWorker.setLandscape(capturing);
        // Always off here. The capture loop turns cardWorker on and starts it once the bottom
        // phase has been found.
        cardWorker.setLandscape(false);
        bitmapWorker.setLandscape(capturing);

        if (capturing) {
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
            bitmapWorkerThread = WorkerThreads.startUnlessAlive(bitmapWorkerThread, bitmapWorker);
        }

        // Frames queued under the previous orientation are dropped on every switch.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                return;
            }
            // Must be set before setCapturing, because the new capture loop checks this flag
            // before its first frame.
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        initProjection(getApplicationContext());


        service = this;
        // All workers must exist before the first orientation change, since setCapturing calls
        // them without null checks.
        bitmapWorker = new OcrThread(Child_DlPdkErService.this, Child_DlPdkErService.this);
        ocrWorker = new PdkRecognizer(Child_DlPdkErService.this, Child_DlPdkErService.this);
        cardWorker = new OutRegionReader(Child_DlPdkErService.this, Child_DlPdkErService.this);


        int ncpu = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + ncpu);
    }


    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();

            while (landscape) {
                try {
                    // A 50 ms pause caps capture at about 20 frames per second, before counting
                    // capture time.
                    Thread.sleep(50);
                    long capStart = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(684);
                    if (bitmap == null) {
                        continue;
                    }
                    // Regions not measured yet: measure them from this frame and configure the workers
                    if (widthScale == 0 || pivotX == 0) {
                        ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_DlPdkErService", "jj", "jj", service);

                        if (widthScale != heightScale) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                        }

                        // Either spelling of the fifteen-card text switches columnCount to 930.
                        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                            columnCount = 930;

                        }
                        Log.e("中至跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);

                        ocrWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
                        cardWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
                                30, 80, 110, 120, 1);

                        continue;
                    }
                    if (!active) {
                        // Leaving the bottom phase stops cardWorker and clears the flag, so it is
                        // started again on the next entry.
                        if (ocrRunning) {
                            cardWorker.setLandscape(false);
                            ocrRunning = false;
                        }
                        // The queue is bounded. When it is full the frame is dropped rather than
                        // blocking capture.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);

                            bitmapQueueC.offer(cropped);
                        }
                        continue;
                    }
                    if (!ready && active) {
                        // The first bottom-phase frame only clears stale partial results. Frames
                        // are queued from the next one on.
                        clearQueues();
                        ready = true;
                        Log.e("", "找底牌");

                    } else if (ready && active) {

                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }
                        // The ocrRunning guard starts only one cardWorker thread per bottom phase.
                        if (!ocrRunning) {
                            cardWorker.setLandscape(true);
                            new Thread(cardWorker).start();
                            ocrRunning = true;
                        }
                        Bitmap newBitmap2 = bitmap.copy(bitmap.getConfig(), true);

                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped3 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueJ.offer(cropped3);
                        }
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(bitmap);
                        }
                        checkGameOver();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
