/*
 * Runs a polling loop that takes bitmaps from four static queues shared through BitmapQueues,
 * reads them with an OcrEngine and reports accepted card strings through a PdkServiceBridge. The
 * constructor picks a model file and thresholds from the context's simple name, then builds the
 * engine and bridge. setLandscape(true) must come before run(), since run() loops only while that
 * flag holds. Each pass sleeps 35 ms, then takes at most one bitmap per queue in a fixed order:
 * full, left, right, pop.
 */
package com.ixtazo.mn.ocr.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class LegacyOcrThread implements Runnable {
    /**
     * Static, so every instance drains the same queues as anything else using BitmapQueues; each
     * queue object is also the lock taken in run().
     */
    private static Queue<Bitmap> fullQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String logTag = "无王识别线程";
    private OcrEngine ocrEngine = null;
    private String childName = "";
    private boolean landscape = false;
    private int phoneType = 0;
    /**
     * threshold feeds recognizeRegion and spThreshold feeds recognizeHandCard; both stay at 160
     * unless a matching child name overrides them.
     */
    private int threshold = 160;
    private int spThreshold = 160;
    private double scale = 2.0d;
    private int mode = 1;
    private int offset = 43;
    private double ratio = 0.85d;
    private double screenScale = 0.0d;
    private int sampleRate = 0;
    private int cropTop = 35;
    /**
     * Passed as the last argument of the region call; zero unless a matching child name sets it.
     */
    private int cropMargin = 0;
    private Service service;
    private PdkServiceBridge reporter;

    public LegacyOcrThread(Context context, Service service) {
        this.childName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String modelFile = "djl_new_jj";
        // The else-if chain stops at the first match, and only Child_Wl_ uses equals. An exception
        // here is printed and swallowed, so ocrEngine and reporter can stay null.
        try {
            if (this.childName.equals("Child_Wl_")) {
                this.threshold = 150;
            } else if (this.childName.contains("Child_Syqhdmj_PdkService")) {
                modelFile = "wx";
                this.threshold = 165;
                this.spThreshold = 165;
                this.cropMargin = 16;
            } else if (this.childName.contains("Child_Zhongzhi_")) {
                modelFile = "djl_new_zhongzhi_pdk";
                this.spThreshold = 120;
                this.threshold = 130;
                this.cropMargin = 22;
            } else if (this.childName.contains("Child_Jj_Pdk")) {
                this.cropMargin = 25;
            } else if (this.childName.contains("Child_Dymj")) {
                modelFile = "djl_new_dtmj";
                this.threshold = 170;
                this.spThreshold = 170;
            }
            this.ocrEngine = new OcrEngine(modelFile, context);
            this.reporter = new PdkServiceBridge(context, service);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.logTag, "当前手机为=" + this.phoneType + ",biny=" + this.spThreshold + ",ocr=" + modelFile + "," + this.childName + "," + this.offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports as "self" only when CardCodes accepts the string and it has 13, 15 or 16 characters,
     * so a 14-character read is dropped; it is logged either way.
     */
    private void recognizeHandCard(Bitmap bitmap) {
        if (bitmap != null) {
            String result = this.ocrEngine.recognize(bitmap, "sp", this.spThreshold, 0, 0);
            if (CardCodes.isValidSequence(result) && (result.length() == 15 || result.length() == 16 || result.length() == 13)) {
                this.reporter.sendPdkResult("self", result);
                Log.e("手牌传送2", "result=" + result);
            }
            Log.e("手牌传送3", "result=" + result);
        }
    }

    /**
     * Accepts reads of 1 to 16 characters that CardCodes validates. The region name is the tag for
     * both the engine and the bridge, and phoneType above zero routes to forwardPlay instead of
     * dispatchPlay.
     */
    private void recognizeRegion(Bitmap bitmap, String cards) {
        String result = this.ocrEngine.recognize(bitmap, cards, this.threshold, 0, this.cropMargin);
        if (result.length() > 0 && result.length() < 17 && CardCodes.isValidSequence(result)) {
            boolean valid = result.length() < 17;
            if (valid) {
                if (this.phoneType > 0) {
                    this.reporter.forwardPlay(cards, result);
                } else {
                    this.reporter.dispatchPlay(cards, result);
                }
            }
        }
    }

    /**
     * Setting false stops run() after its current pass.
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(this.logTag, "isLandscape=" + this.landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        while (this.landscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(35L);
                // Retried every pass until MyApp.scale is nonzero, then kept.
                if (this.screenScale == 0.0d) {
                    this.screenScale = MyApp.scale;
                }
                // The size is checked again under the lock because another consumer may drain the
                // queue in between. The bitmap is peeked, read, then polled and recycled, so it
                // stays queued until its recognition ends.
                if (fullQueue.size() > 0) {
                    synchronized (fullQueue) {
                        if (fullQueue.size() > 0) {
                            Bitmap bitmap = fullQueue.peek();
                            // Narrower bitmaps are not read but are still removed and recycled.
                            if (bitmap.getWidth() > 500) {
                                recognizeHandCard(bitmap);
                            }
                            fullQueue.poll();
                            this.reporter.recycleBitmap(bitmap);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            recognizeRegion(bitmap, "left");
                            leftQueue.poll();
                            this.reporter.recycleBitmap(bitmap);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            recognizeRegion(bitmap, "right");
                            rightQueue.poll();
                            this.reporter.recycleBitmap(bitmap);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            recognizeRegion(bitmap, "pop");
                            popQueue.poll();
                            this.reporter.recycleBitmap(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, an interrupted sleep included, ends run() for good instead of
                // skipping one frame.
                System.out.println("ThreadOcr：" + e);
                e.printStackTrace();
                return;
            }
        }
    }
}
