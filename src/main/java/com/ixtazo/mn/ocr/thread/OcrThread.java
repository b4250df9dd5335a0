/*
 * Polls four static bitmap queues shared through BitmapQueues, reads each bitmap with a
 * CardTextRecognizer and reports accepted card strings through a PdkServiceBridge. The constructor
 * matches the context's simple name against a long list to choose a model file, thresholds, scale
 * and mode, then builds the recognizer and bridge. run() loops only while the landscape flag is
 * true, so setLandscape(true) must be called first. Every 35 ms it takes at most one bitmap from
 * each queue in a fixed order: full, left, right, then pop. Full-queue bitmaps go to hand reading;
 * the rest go to region reading tagged with their queue's name.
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
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
    /**
     * Static, so all instances and the producers that fill BitmapQueues share these queues; each
     * queue object is also the lock used in run().
     */
    private static Queue<Bitmap> fullQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String logTag = "无王识别线程";
    private CardTextRecognizer ocrEngine = null;
    private String childName = "";
    private boolean landscape = false;
    private int phoneType = 0;
    /**
     * threshold applies to left, right and pop regions and spThreshold to the hand; both default
     * to 160 and are replaced per child name.
     */
    private int threshold = 160;
    private int spThreshold = 160;
    /**
     * Passed to both recognizer calls together with mode; several child names raise it to 3.0 or
     * lower it to 1.0.
     */
    private double scale = 2.0d;
    private int mode = 1;
    /**
     * Fixed at 43 and passed only to the region call.
     */
    private int offset = 43;
    private double ratio = 0.85d;
    private double screenScale = 0.0d;
    /**
     * shift and cropTop are fixed at 0 and 35 and passed only to the hand call.
     */
    private int shift = 0;
    private int cropTop = 35;
    private Service service;
    private PdkServiceBridge reporter;

    public OcrThread(Context context, Service service) {
        this.childName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String modelFile = "djl_new_jj";
        // The chain uses contains and stops at the first match, so a name matching two entries
        // gets only the earlier one; names matching none keep the defaults and the djl_new_jj
        // model. An exception anywhere in this block is printed and swallowed, so ocrEngine and
        // reporter can remain null.
        try {
            if (this.childName.contains("Child_Wx_BfPdkService")) {
                this.scale = 3.0d;
            } else if (this.childName.contains("Child_Qmnmgmj_")) {
                modelFile = "djl_new_zjyxdt";
                this.mode = 2;
            } else if (this.childName.contains("Child_Zhongzhi_")) {
                modelFile = "djl_new_zhongzhi_pdk";
                this.spThreshold = 150;
            } else if (this.childName.contains("Child_TyDdzWx_")) {
                modelFile = "djl_new_wx";
                this.scale = 3.0d;
                this.threshold = 150;
            } else if (this.childName.contains("Child_Xymj_")) {
                this.threshold = 150;
            } else if (this.childName.contains("Child_DlPdk")) {
                this.scale = 2.0d;
                this.mode = 15;
            } else if (this.childName.contains("Child_WxTtDdz_Pdk")) {
                modelFile = "djl_new_ttddz";
                this.scale = 3.0d;
                this.threshold = 170;
                this.spThreshold = 170;
            } else if (this.childName.contains("Child_Dtmj")) {
                modelFile = "djl_new_dtmj";
                this.threshold = 165;
            } else if (this.childName.contains("Child_Jxqp")) {
                this.threshold = 150;
            } else if (this.childName.contains("Child_Qlmj_")) {
                this.threshold = 150;
                this.spThreshold = 160;
            } else if (this.childName.contains("Child_Xmscmj_")) {
                modelFile = "djl_xmscmj";
                this.threshold = 210;
                this.spThreshold = 170;
                this.mode = 2;
            } else if (this.childName.contains("Child_Xxcnmj_Pdk")) {
                modelFile = "djl_xxcnmj";
                this.scale = 3.0d;
                this.threshold = 150;
                this.spThreshold = 140;
                this.mode = 2;
            } else if (this.childName.contains("Child_Bbzj_Lh_PdkService")) {
                modelFile = "djl_new_zhongzhi_pdk";
                this.scale = 3.0d;
                this.threshold = 150;
                this.mode = 2;
            } else if (this.childName.contains("Child_Zjpdk_PdkService")) {
                modelFile = "djl_new_ttddz";
                this.scale = 3.0d;
                this.threshold = 160;
                this.mode = 2;
            } else if (this.childName.contains("Child_GegePdkwx_PdkService")) {
                modelFile = "djl_new_gg";
                this.scale = 3.0d;
                this.threshold = 140;
            } else if (this.childName.contains("Child_hlgc_PdkService")) {
                modelFile = "djl_new_zhongzhi_pdk";
            } else if (this.childName.contains("Child_Rrytmj_PdkService")) {
                modelFile = "djl_rrytmj";
                this.spThreshold = 80;
                this.threshold = 130;
            } else if (this.childName.contains("Child_Bjdmjq_PdkService")) {
                modelFile = "djl_xdqp";
                this.spThreshold = 150;
            } else if (this.childName.contains("Child_Yylsmj_LmzService")) {
                this.spThreshold = 150;
            } else if (this.childName.contains("Child_hnsfmj_PdkService")) {
                modelFile = "djl_new_hlmj3";
                this.spThreshold = 150;
            } else if (this.childName.contains("Child_pphyzp_PdkService")) {
                modelFile = "djl_new_hlmj3";
                this.spThreshold = 150;
                this.threshold = 150;
            } else if (this.childName.contains("Child_Ttkxfjmj_PdkService")) {
                modelFile = "djl_fcgg_wsk";
                this.spThreshold = 160;
                this.threshold = 160;
            } else if (this.childName.contains("Child_Mddmj_PdkService")) {
                this.spThreshold = 150;
                this.threshold = 140;
            } else if (this.childName.contains("Child_Zjyx_")) {
                this.scale = 1.0d;
                this.spThreshold = 170;
                this.threshold = 190;
                this.mode = 5;
                modelFile = "djl_new_zjyxdt_wzsk";
            } else if (this.childName.contains("Child_Qq_PdkService")) {
                modelFile = "wx";
                this.spThreshold = 160;
                this.threshold = 180;
            } else if (this.childName.contains("Child_qspdk_PdkService")) {
                this.spThreshold = 150;
            } else if (this.childName.contains("Child_ZzGnqWx_Pdk")) {
                modelFile = "djl_new_zhongzhi_pdk";
                this.spThreshold = 145;
                this.threshold = 145;
            } else if (this.childName.contains("Child_Hjd_PdkService")) {
                this.scale = 1.0d;
                this.spThreshold = 140;
                this.threshold = 160;
                this.mode = 3;
            } else if (this.childName.contains("Child_Bjdwx_PdkService")) {
                modelFile = "djl_xdqp";
                this.spThreshold = 150;
            }
            // Built only after the chain, so it always gets the model file the match chose.
            this.ocrEngine = new CardTextRecognizer(modelFile, context);
            this.reporter = new PdkServiceBridge(context, service);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.logTag, "当前手机为=" + this.phoneType + ",biny=" + this.spThreshold + ",ocr=" + modelFile + "," + this.childName + "," + this.offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the hand with spThreshold and reports it as "self" only when CardCodes accepts it and
     * its length is 13, 15 or 16; for example a 12-character read is discarded without logging.
     */
    private void recognizeHandCard(Bitmap bitmap) {
        if (bitmap != null) {
            String result = this.ocrEngine.recognizeWithWidth(bitmap, "sp", this.spThreshold, this.cropTop, 16, 3, this.scale, this.mode, this.shift);
            if (CardCodes.isValidSequence(result) && (result.length() == 15 || result.length() == 16 || result.length() == 13)) {
                this.reporter.sendPdkResult("self", result);
            }
        }
    }

    /**
     * Reads one region and reports reads of 1 to 16 characters that CardCodes validates; an empty
     * result fails before isValidSequence runs.
     */
    private void recognizeRegion(Bitmap bitmap, String cards) {
        int t = this.threshold;
        // For child names containing Child_ZzGnqWx_PdkService, wide bitmaps use 140 instead of the
        // configured 145. With MyApp.scale at 2.0 the limit is 640 px, so a 700 px bitmap uses 140
        // and a 600 px one keeps 145.
        if (this.childName.contains("Child_ZzGnqWx_PdkService") && ((double) bitmap.getWidth()) > 320.0d * MyApp.scale) {
            t = 140;
        }
        String result = this.ocrEngine.recognize(bitmap, cards, t, this.offset, 20, 0, this.scale, this.mode);
        if (result.length() > 0 && result.length() < 17 && CardCodes.isValidSequence(result)) {
            boolean valid = result.length() < 17;
            if (valid) {
                // phoneType above zero sends the result through forwardPlay, otherwise through
                // dispatchPlay, with the region name as the tag.
                if (this.phoneType > 0) {
                    this.reporter.forwardPlay(cards, result);
                } else {
                    this.reporter.dispatchPlay(cards, result);
                }
            }
        }
    }

    /**
     * Setting false ends run() after the pass in progress; the flag is checked only at the top of
     * each loop.
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(this.logTag, "isLandscape=" + this.landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        // Returns at once if landscape is still false when run() starts.
        while (this.landscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(35L);
                // Copies MyApp.scale the first time it is nonzero and keeps retrying until then.
                if (this.screenScale == 0.0d) {
                    this.screenScale = MyApp.scale;
                }
                // The unlocked size check avoids taking the lock when the queue is empty; the
                // second check under the lock covers another consumer emptying it first. The
                // bitmap is read while still at the head, then polled and handed to recycleBitmap.
                if (fullQueue.size() > 0) {
                    synchronized (fullQueue) {
                        if (fullQueue.size() > 0) {
                            Bitmap bitmap = fullQueue.peek();
                            // Bitmaps 500 px wide or narrower skip recognition but are still
                            // removed and recycled.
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
                // Any exception, an interrupted sleep included, ends the thread rather than
                // dropping just one frame.
                System.out.println("ThreadOcr：" + e);
                e.printStackTrace();
                return;
            }
        }
    }
}
