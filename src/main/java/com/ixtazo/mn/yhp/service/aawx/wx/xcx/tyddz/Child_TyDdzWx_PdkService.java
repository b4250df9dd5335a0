package com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service for the fifteen/sixteen-card variant. The pipeline is the same as the Ddz
 * service: landscape turns capture on, and frames are routed into bounded queues.
 */
public class Child_TyDdzWx_PdkService extends B_PdkJdService {

    private OutRegionReader frameSender;

    private Service service;

    boolean ocrStarted = false;

    private OcrThread dataWorker;

    private PdkRecognizer recognizer;

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        dataWorker = new OcrThread(this,this);
        recognizer = new PdkRecognizer(this,this);
        frameSender = new OutRegionReader(this,this);
        int count = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + count);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    private boolean running = false;

    private Thread captureThread;

    private Thread recognizerThread;

    private Thread dataWorkerThread;

    private synchronized boolean keepCapturing() {
        if (running) {
            return true;
        }
        captureThread = null;
        return false;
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

    /**
     * Starts or stops capture and both workers together, and calls resetGame on stop. The C, H and
     * J queues are emptied on every switch.
     */
    public synchronized void setCapturing(boolean shouldCapture) {
        if (shouldCapture) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        recognizer.setLandscape(shouldCapture);
        // The sender starts out of landscape mode. The capture loop enables it only after the
        // round is ready.
        frameSender.setLandscape(false);
        dataWorker.setLandscape(shouldCapture);
        if (shouldCapture) {
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            dataWorkerThread = WorkerThreads.startUnlessAlive(dataWorkerThread, dataWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    class CaptureLoop implements  Runnable{

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (keepCapturing()) {
                try {
                    // A 52 ms pause caps capture at about 19 frames per second (1000 / 52).
                    Thread.sleep(52);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(0);
                    if (bitmap != null) {
                        if (widthScale == 0 || pivotX == 0) {
                            // Layout not measured yet: derive it from this frame and configure the workers
                            ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_TyDdzWx_PdkService", "jj","jj",service);
                            // Fifteen-card variant
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1000;
                            }
                            // This is configured after columnCount may have been overridden above,
                            // so the fifteen-card value reaches the recognizer.
                            recognizer.configure(widthScale, heightScale,
                                    columnCount, rowCount,
                                    floatArrayData,
                                    30, 1, 1);
                            frameSender.configure(widthScale, heightScale,
                                    regionRight, regionBottom,
                                    offsetX, offsetZ, offsetY,
                                    sizeWidth, sizeHeight, sizeDepth,
                                    intArrayData,
                                    20, 80, 110,130,
                                    2);
                            // The measuring frame is not routed. Routing starts with the next
                            // capture.
                            continue;
                        } else {
                            bitmap.getHeight();
                        }

                        if (active) {
                            if (!ready) {
                                clearQueues();
                                // ready is set on the first active frame. From the next frame on,
                                // frames go straight to J and H.
                                ready = true;
                                Log.e("", "找底牌");
                            } else {
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                // This guard keeps the sender thread to a single start per ready
                                // phase. The flag is reset when the round becomes inactive.
                                if (!ocrStarted) {
                                    frameSender.setLandscape(true);
                                    new Thread(frameSender).start();
                                    ocrStarted = true;
                                }
                                // Each queue is capped at MAX_QUEUE_SIZE, and frames are dropped
                                // when it is full.
                                if (bitmapQueueJ.size() < MAX_QUEUE_SIZE) {
                                    Bitmap subBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY,
                                        pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(subBitmap);
                                }
                                if (bitmapQueueH.size() < MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(bitmap);
                                }

                                checkGameOver();
                            }

                        } else {
                            if (ocrStarted) {
                                frameSender.setLandscape(false);
                                ocrStarted = false;
                            }
                            if (bitmapQueueC.size() < MAX_QUEUE_SIZE) {
                                Bitmap subBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY,
                                        pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(subBitmap);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception skips only this frame, and capture continues while `running` is
                    // true.
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
