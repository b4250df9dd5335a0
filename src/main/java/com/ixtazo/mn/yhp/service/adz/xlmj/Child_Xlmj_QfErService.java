package com.ixtazo.mn.yhp.service.adz.xlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_QfErService;
import com.ixtazo.mn.yhp.screen.OverlayLayoutYoulemjXlmj;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.yhp.recognition2.CardRegionThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for this layout. Landscape starts a capture thread that feeds the C, H and J
 * queues to the reader threads.
 */
public class Child_Xlmj_QfErService extends B_QfErService {


    private DdzOcrThread frameWorker;
    private DdzRecognizer frameProcessor;
    private CardRegionThread cardProcessor;
    private Service service;
    boolean cardProcessorRunning = false;
    private volatile boolean capturing32 = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread frameWorkerThread;


    /**
     * Call only after onCreate has built the readers. The loop checks the field capturing32, not
     * this parameter, so set that field before calling with true. A call with true starts the three
     * threads if not still alive. The card processor is always stopped here and restarted by the loop.
     */
    public void setCapturing(boolean landscape) {
        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        frameProcessor.setLandscape(landscape);
        cardProcessor.setLandscape(false);
        frameWorker.setLandscape(landscape);
        if (landscape) {
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, frameProcessor);
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage = "bbbbb";
        // Only landscape turns capture on. Any other orientation stops it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (capturing32) {
                return;
            }
            capturing32 = true;
            debugMessage = "aaa";
        } else {
            capturing32 = false;
        }
        Log.e("aaa", debugMessage);
        setCapturing(capturing32);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        frameProcessor = new DdzRecognizer(this, this);
        frameWorker = new DdzOcrThread(this, this);
        cardProcessor = new CardRegionThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
        if (capturing32) {
            capturing32 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * Takes a frame about every 30 ms while capturing32 is true. Exceptions are printed and the
     * loop continues. Null frames are skipped.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (capturing32) {
                try {
                    Thread.sleep(30);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap == null) continue;

                    // not calibrated yet: measure the layout and configure the readers
                    if (widthScale == 0 || pivotX == 0) {
                        OverlayLayoutYoulemjXlmj.applyLayout(bitmap, "Child_Xlmj_QfErService", "jj", "jj", service);
                        frameProcessor.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
                        cardProcessor.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeHeight,
                                sizeWidth, sizeDepth, offsetY, offsetZ, intArrayData, 45, 80, 138, 170, 2);
                        continue;
                    }

                    bitmap.getHeight();

                    // Not active: the card processor is stopped, and the cropped frame goes to
                    // queue C with a wake-up.
                    if (!active) {
                        if (cardProcessorRunning) {
                            cardProcessor.setLandscape(false);
                            cardProcessorRunning = false;
                        }
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap processedBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(processedBitmap);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                    } else if (!ready) {
                        ready = true;
                        clearQueues();
                    } else {
                        if (ready && active) {
                            if (!cardProcessorRunning) {
                                cardProcessor.setLandscape(true);
                                new Thread(cardProcessor).start();
                                cardProcessorRunning = true;
                            }
                            // Queue J gets a cropped frame only below 34 remaining cards. Queue H
                            // gets the raw frame, and nothing notifies it.
                            if (remainingCards < 34 && bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap processedBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(processedBitmap);
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached only after capturing32 turns false.
            Log.i("", name + "截屏线程 stop");
        }
    }

}
