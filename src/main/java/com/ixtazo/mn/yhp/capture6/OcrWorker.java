/*
 * Runs a polling loop that turns captured bitmaps into card strings and hands them to the owning
 * Service. The constructor picks the OCR engine type and thresholds from the service's simple
 * class name, then builds an OcrEngine and a ResultRouter. While landscape is true, each pass
 * sleeps 35 ms and then takes at most one bitmap from each of four shared static queues in a fixed
 * order: self, left, right, pop. Each bitmap is recognized while still at the head of its locked
 * queue, then polled and recycled.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrWorker implements Runnable {
    /**
     * Static references to the BitmapQueues queues, so every worker instance reads the same queue
     * objects; the run loop locks on each queue object while handling its head.
     */
    private static Queue<Bitmap> mainQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private Service service;
    private String threadName = "无王识别线程";
    private OcrEngine ocrEngine = null;
    private String serviceName = "";
    /**
     * Loop condition for run. It is read once per pass, so clearing it stops the worker after the
     * current pass, and run returns at once if it is false when the thread starts.
     */
    private boolean landscape = false;
    private int phoneType = 0;

    /**
     * Binarization threshold for the left, right and pop images; binaryThreshold below is used
     * only for the self image.
     */
    private int threshold = 160;
    private int binaryThreshold = 160;
    private double scale = 2.0;
    private int sideMode = 1;
    private int logCode = 43;
    private double matchRatio = 0.85;
    /**
     * Set from MyApp.scale on the first pass and then kept.
     */
    private double scaleFactor = 0.0;
    private int mode = 0;
    private int sleepMs = 35;
    private ResultRouter router;
    /**
     * Passed as the last argument to recognize for side images; it is 10 for the four matched
     * services and 0 otherwise.
     */
    private int spareCount = 0;

    public OcrWorker(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String engineType = "djl_new_jj";

        try {
            // The check uses contains, so any name holding the substring matches.
            // "Child_DouqiWx_CydgService" matches none of these branches and keeps the defaults
            // "djl_new_jj" and 160/160.
            if (this.serviceName.contains("Child_Dydg_dgsrService")) {
                engineType = "djl_douqi";
                this.threshold = 150;
                this.binaryThreshold = 125;
                this.spareCount = 10;
            } else if (this.serviceName.contains("Child_Dq_TsdgService")) {
                engineType = "djl_douqi";
                this.threshold = 150;
                this.binaryThreshold = 125;
                this.spareCount = 10;
            } else if (this.serviceName.contains("Child_DouqiWx_Cydg1Service")) {
                engineType = "djl_douqi";
                this.threshold = 150;
                this.binaryThreshold = 150;
                this.spareCount = 10;
            } else if (this.serviceName.contains("Child_Dq_CydgErService")) {
                engineType = "djl_douqi";
                this.threshold = 150;
                this.binaryThreshold = 140;
                this.spareCount = 10;
            }

            // Anything thrown from here on is caught below and leaves the remaining fields at
            // their defaults: ocrEngine and router null, phoneType 0.
            this.ocrEngine = new OcrEngine(engineType, context);
            this.router = new ResultRouter(context, service);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.threadName, "当前手机为=" + this.phoneType + ",biny=" + this.binaryThreshold + ",ocr=" + engineType + "," +
                    this.serviceName + "," + this.logCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recognizeSpCards(Bitmap spImage) {
        if (spImage != null) {
            String result = this.ocrEngine.recognize(spImage, "sp", this.binaryThreshold, 1, 0);

            // Only an exact 27-character valid sequence is delivered. That also satisfies
            // ResultRouter.deliverResult's length > 20 check.
            if (CardCodes.isValidSequence(result) && result.length() == 27) {
                this.router.deliverResult("self", result);
                Log.e("手牌传递2", "result=" + result);
            }
            // Logs every recognition, including rejected ones.
            Log.e("手牌传递3", "result=" + result);
        }
    }

    private void recognizeSideCards(Bitmap image, String direction) {
        String result = this.ocrEngine.recognize(image, direction, this.threshold, 1, this.spareCount);

        // Accepts valid strings of 1 to 16 characters, so an empty result is never routed.
        if (result.length() > 0 && result.length() < 17 && CardCodes.isValidSequence(result)) {
            boolean isValid = result.length() < 17;
            if (isValid) {
                // phoneType comes from PhoneTypeUtil. Both branches currently end in
                // ResultRouter.deliverCommand, because forwardCommand only delegates to it.
                if (this.phoneType > 0) {
                    this.router.forwardCommand(direction, result);
                } else {
                    this.router.deliverCommand(direction, result);
                }
            }
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(this.threadName, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // Names the thread with its id, so concurrent workers can be told apart in logs.
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (this.landscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);

                if (this.scaleFactor == 0.0) {
                    this.scaleFactor = MyApp.scale;
                }

                // The size check outside the lock skips locking an empty queue. It is repeated
                // inside the lock because another consumer of the same static queue may have
                // emptied it in between.
                if (mainQueue.size() > 0) {
                    synchronized (mainQueue) {
                        if (mainQueue.size() > 0) {
                            Bitmap image = mainQueue.peek();
                            // Self images 500 px wide or less are dropped without OCR, but they
                            // are still polled and recycled.
                            if (image.getWidth() > 500) {
                                recognizeSpCards(image);
                            }
                            // The bitmap is polled only after recognition and recycled after that.
                            // It must not be used after this point, and anything still holding it
                            // will see a recycled bitmap.
                            mainQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap image = leftQueue.peek();
                            recognizeSideCards(image, "left");
                            leftQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap image = rightQueue.peek();
                            recognizeSideCards(image, "right");
                            rightQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap image = popQueue.peek();
                            recognizeSideCards(image, "pop");
                            popQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
