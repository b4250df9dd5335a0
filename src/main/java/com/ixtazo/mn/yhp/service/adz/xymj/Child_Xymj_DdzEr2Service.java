package com.ixtazo.mn.yhp.service.adz.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for this layout. It adds queue G, which collects a separate crop while the game
 * is active but not yet ready.
 */
public class Child_Xymj_DdzEr2Service extends DdzErService {

    private DdzOcrThread frameWorker;
    private DdzRecognizer frameProcessor;
    private CardCropThread cardProcessor;
    private Service service;
    private volatile boolean capturing33 = false;
    boolean cardProcessorRunning = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread frameWorkerThread;

    /**
     * Call only after onCreate has built the readers. The loop checks the field capturing33, not
     * this parameter, so set that field before calling with true. Queue G is not cleared here. It
     * is emptied once the loop reaches the ready state.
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
            if (capturing33) {
                return;
            }
            capturing33 = true;
            debugMessage = "aaa";
        } else {
            capturing33 = false;
        }
        Log.e("aaa", debugMessage);
        setCapturing(capturing33);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        frameWorker = new DdzOcrThread(this, this);
        frameProcessor = new DdzRecognizer(this, this);
        cardProcessor = new CardCropThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
        if (capturing33) {
            capturing33 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    /**
     * Takes a frame about every 45 ms while capturing33 is true. Exceptions are printed and the
     * loop goes on. Null frames are skipped.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (capturing33) {
                try {
                    Thread.sleep(45);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(648);
                    if (bitmap == null) continue;

                    // not calibrated yet: measure the layout and configure the readers
                    if (widthScale == 0 || pivotX == 0) {
                        ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Xymj_DdzEr2Service", "jj", "jj", service);
                        frameProcessor.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 80, 2, 1);
                        cardProcessor.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth,
                                sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData, 54, 100, 142, 160, 1);
                        continue;
                    }

                    bitmap.getHeight();

                    // Not active: the card processor is stopped, and the cropped frame goes to
                    // queue C without a notify.
                    if (!active) {
                        if (cardProcessorRunning) {
                            cardProcessor.setLandscape(false);
                            cardProcessorRunning = false;
                        }
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap processedBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(processedBitmap);
                        }
                    } else if (!ready && active) {
                        clearQueues();
                        //用于把剩余底牌图片送入图像识别
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap processedBitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                            bitmapQueueG.offer(processedBitmap);
                        }
                        Log.e("", "找底牌");
                    } else {
                        if (ready && active) {
                            // Leftover G frames are dropped once ready.
                            if (bitmapQueueG.size() > 0) bitmapQueueG.clear();
                            if (!cardProcessorRunning) {
                                cardProcessor.setLandscape(true);
                                new Thread(cardProcessor).start();
                                cardProcessorRunning = true;
                            }
                            bitmap.copy(bitmap.getConfig(), true);
                            // Queue J gets the cropped frame and queue H the raw frame, each
                            // capped at MAX_QUEUE_SIZE. Nothing notifies either queue.
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap processedBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(processedBitmap);
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                            }
                            checkRemainingCards();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached only after capturing33 turns false.
            Log.i("", name + "截屏线程 stop");
        }
    }
}
