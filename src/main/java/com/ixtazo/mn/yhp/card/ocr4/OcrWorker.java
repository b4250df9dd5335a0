package com.ixtazo.mn.yhp.card.ocr4;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr5.CardOcr3;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * Consumes the hand-strip OCR queue and the four side queues, and reports new readings through
 * ServiceBridge.
 */
public class OcrWorker implements Runnable {
    private static Queue<Bitmap> spQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> pendingQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> poprQueue = BitmapQueues.poprQueue;
    private String threadTag = "图片识别线程";
    private CardOcr3 ocrEngine = null;
    private String serviceName = "";
    private boolean running = false;
    private int phoneModel = 0;
    private int cropWidth = 160;
    private int spBinaryWidth = 160;
    private int ocrMode = 0;
    private int ocrFlag = 0;
    private double ocrScale = 4.0;
    private int ocrLevel = 1;
    private int minCharHeight = 30;
    private int maxCharHeight = 30;
    private int minCharWidth = 35;
    private int maxCharWidth = 35;
    private int ocrThreshold = 3;
    private int ocrPadding = 30;
    private Service service;
    private ServiceBridge serviceBridge;

    public OcrWorker(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        // The Dtmj service uses its own OCR style; every other service uses "djl_new_jj".
        String ocrStyle = this.serviceName.contains("Child_Dtmj_ZgzWrService") ? "djl_new_dtmj" : "djl_new_jj";
        this.ocrEngine = new CardOcr3(ocrStyle, context);
        this.serviceBridge = new ServiceBridge(context, service);
        this.phoneModel = PhoneTypeUtil.getPhoneType(context);
        Log.e(this.threadTag, "当前手机为=" + this.phoneModel + ",spbiny=" + this.spBinaryWidth);
    }

    private void recognizeCard(Bitmap bitmap) {
        // Everything except A–E and 1–9 is stripped, so a 0 read by the OCR never reaches the
        // length checks.
        String rawResult = this.ocrEngine.recognizeSpRight(bitmap, "sp", this.spBinaryWidth, this.maxCharHeight, this.minCharHeight, this.ocrThreshold, this.ocrScale, this.ocrLevel, this.ocrMode).replaceAll("[^ABCDE1-9]+", "");
        if (rawResult.length() > 0) {
            // accepted hand length range depends on the game service
            int minLen, maxLen;
            boolean shouldSend = true;
            // minLen is inclusive and maxLen is exclusive. Dtpq and Dtmj accept 9 or 10
            // characters, and Wyiqp accepts only 10. So a 9-character hand is sent for Dtpq but
            // not for Wyiqp. Readings shorter than 8, and any other service, are never sent.
            if (this.serviceName.contains("Child_Dtpq_ZgzService")) {
                if (rawResult.length() < 8) {
                    maxLen = 50;
                    minLen = 20;
                    shouldSend = false;
                } else {
                    maxLen = 11;
                    minLen = 9;
                }
            } else if (this.serviceName.contains("Child_Dtmj_ZgzWrService")) {
                if (rawResult.length() < 8) {
                    maxLen = 50;
                    minLen = 20;
                    shouldSend = false;
                } else {
                    maxLen = 11;
                    minLen = 9;
                }
            } else if (this.serviceName.contains("Child_Wyiqp_ZgzService") && rawResult.length() >= 8) {
                maxLen = 11;
                minLen = 10;
            } else {
                maxLen = 50;
                minLen = 20;
                shouldSend = false;
            }
            // A reading that CardRules does not treat as new is only logged, whatever its length.
            if (CardCodes.isValidSequence(rawResult)) {
                if (rawResult.length() >= minLen && rawResult.length() < maxLen && shouldSend) {
                    this.serviceBridge.reportResult("self", rawResult);
                }
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + rawResult);
            }
        }
    }

    /**
     * Side readings have no length window; any non-empty new reading is passed on.
     */
    private void recognizeSide(Bitmap bitmap, String position) {
        String rawResult = this.ocrEngine.recognize(bitmap, position, this.cropWidth, this.maxCharWidth, 40, 0, this.ocrScale, this.ocrLevel);
        if (rawResult.length() > 0) {
            if (CardCodes.isValidSequence(rawResult)) {
                // Both paths end in dispatchResult, because forwardResult delegates to it.
                if (this.phoneModel > 0) {
                    this.serviceBridge.forwardResult(position, rawResult);
                } else {
                    this.serviceBridge.dispatchResult(position, rawResult);
                }
                Log.e("多家出牌：" + position, "" + rawResult);
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + rawResult);
            }
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.running = isLandscape;
        Log.e(this.threadTag, "isLandscape=" + isLandscape);
    }

    /**
     * Loops while running is true, sleeping 39 ms per pass. The try wraps the whole loop, so one
     * exception ends this worker.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (this.running) {
                System.currentTimeMillis();
                Thread.sleep(39L);
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap bitmap = spQueue.peek();
                            // Strips 500 pixels wide or narrower are not read, but they are still
                            // polled and recycled.
                            if (bitmap.getWidth() > 500) {
                                this.recognizeCard(bitmap);
                            }
                            spQueue.poll();
                            this.serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            this.recognizeSide(bitmap, "left");
                            leftQueue.poll();
                            this.serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            this.recognizeSide(bitmap, "right");
                            rightQueue.poll();
                            this.serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            this.recognizeSide(bitmap, "pop");
                            popQueue.poll();
                            this.serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (poprQueue.size() > 0) {
                    synchronized (poprQueue) {
                        if (poprQueue.size() > 0) {
                            Bitmap bitmap = poprQueue.peek();
                            this.recognizeSide(bitmap, "popr");
                            poprQueue.poll();
                            this.serviceBridge.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("ThreadOcr：" + ex);
            ex.printStackTrace();
        }
    }
}
