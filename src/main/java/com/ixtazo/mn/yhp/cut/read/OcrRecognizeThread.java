/*
 * Drains the self, left, right and pop bitmap queues on its own thread, runs card-text OCR on each
 * bitmap and sends on the results that pass validation. The constructor picks an OCR model and its
 * width, scale and mode settings from the channel name. recognizeSelf handles the self queue and
 * recognizeSide the other three, and each checks the text with CardCodes before passing it to the
 * ocr11 CardRecognizer. setLandscape(true) must be called before run, because the loop runs only
 * while that flag is set.
 */
package com.ixtazo.mn.yhp.cut.read;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.recognize.card.CardRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrRecognizeThread implements Runnable {

    /**
     * dealQueue is the self queue; the left, right and pop queues are the same objects
     * CardAreaThread offers into.
     */
    private static Queue<Bitmap> dealQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String logTag = "图片识别线程";
    private CardRecognizer ocrEngine = null;

    private Service service;
    private String channelName = "";

    private boolean isLandscape = false;

    /**
     * These defaults are used by the OCR calls, and the constructor overrides some of them per
     * channel. widthThreshold stays 0, so in widthFor any positive width counts as above it.
     */
    private int phoneType = 0;
    private int baseWidth = 160;
    private int binWidth = 160;
    private double scaleFactor = 4.0;
    private int ocrVariant = 1;
    private int sideMode = 1;
    private int cropHeight = 30;
    private double confidence = 0.85;
    private double landscapeRatio = 0.0;
    private int spOffset = 0;
    private int cropTop = 35;
    private int widthThreshold = 0;

    /**
     * Sends results and recycles bitmaps; it is a different class from ocrEngine even though both
     * share the same simple name.
     */
    private com.ixtazo.mn.yhp.ocr11.CardRecognizer resultSender;

    /**
     * The else-if chain applies only the first channel substring that matches; unmatched channels
     * keep the defaults and the djl_new_jj model. Any exception is printed and swallowed, so
     * fields assigned after the failing step can stay null.
     */
    public OcrRecognizeThread(Context context, Service svc) {
        this.channelName = ServiceStopper2.getContextSimpleName(context);
        this.service = svc;
        String modelName = "djl_new_jj";
        try {
            if (this.channelName.contains("Child_Qmnmgmj_")) {
                this.ocrVariant = 2;
                modelName = "djl_new_zjyxdt";
            } else if (this.channelName.contains("Child_Zhongzhi_DdzEr")) {
                modelName = "djl_new_zhongzhi_jiujiang";
            } else if (this.channelName.contains("Child_TyDdzWx_")) {
                this.scaleFactor = 2.0;
                modelName = "djl_new_wx";
            } else if (this.channelName.contains("Child_Kele_")) {
                this.binWidth = 150;
                this.baseWidth = 150;
            } else if (this.channelName.contains("Child_GgDdzWx_")) {
                this.baseWidth = 150;
                this.binWidth = 150;
            } else if (this.channelName.contains("Child_Laijj_")) {
                this.baseWidth = 90;
                this.binWidth = 90;
                this.sideMode = 2;
                this.scaleFactor = 2.0;
                modelName = "djl_new_laijiju";
            } else if (this.channelName.contains("Child_Bfgdywx_DdzService")) {
                this.baseWidth = 170;
            } else if (this.channelName.contains("Child_Sjzmj_DdzService")) {
                this.binWidth = 140;
                this.baseWidth = 185;
                modelName = "djl_sjzmj";
            }
            this.ocrEngine = new CardRecognizer(modelName, context);

            this.resultSender = new com.ixtazo.mn.yhp.ocr11.CardRecognizer(context, svc);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.logTag, "当前手机为=" + this.phoneType + ",biny=" + this.binWidth + ",ocr=" + modelName + "," + this.channelName + "," + this.cropHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With widthThreshold at 0, a 300-pixel bitmap on the Child_BfedyDdzService channel gets 140,
     * and every other channel gets baseWidth.
     */
    private int widthFor(int width) {
        int w = this.baseWidth;
        if (this.channelName.contains("Child_BfedyDdzService")) {
            w = width > this.widthThreshold ? 140 : 180;
        }
        return w;
    }

    /**
     * Sends the text as "self" only when it is 17 or 20 characters long and CardCodes accepts it
     * as a sequence; every other result is dropped silently.
     */
    private void recognizeSelf(Bitmap bmp) {
        if (bmp != null) {
            String text = this.ocrEngine.recognizeSpText(bmp, "sp", this.binWidth, this.cropTop, 20, 3, this.scaleFactor, this.ocrVariant, this.spOffset);
            boolean valid = (text.length() == 17 || text.length() == 20) && CardCodes.isValidSequence(text);
            if (valid) {
                this.resultSender.dispatchResult("self", text);
            }
        }
    }

    /**
     * Uses the width chosen by widthFor. On one channel, the substrings 937 and 376 are rewritten
     * to 987 and 876 before validation. Text of 1 to 20 characters that CardCodes accepts is sent
     * under the given type: through forwardData when the phone type is positive and through
     * dispatchData otherwise.
     */
    private void recognizeSide(Bitmap bmp, String type) {
        String text = this.ocrEngine.recognizeCardText(bmp, type, widthFor(bmp.getWidth()), this.cropHeight, 20, 0, this.scaleFactor, this.sideMode);
        if (this.channelName.contains("Child_Bfgdywx_DdzService")) {
            text = text.replaceAll("937", "987").replaceAll("376", "876");
        }
        boolean valid = text.length() > 0 && text.length() < 21 && CardCodes.isValidSequence(text);
        boolean filtered = text.length() < 21;
        if (valid && filtered) {
            if (this.phoneType > 0) {
                this.resultSender.forwardData(type, text);
            } else {
                this.resultSender.dispatchData(type, text);
            }
        }
    }

    /**
     * Sets the run loop's condition; it must be true before run starts, and calling it with false
     * ends the loop after the current pass.
     */
    public void setLandscape(boolean landscape) {
        this.isLandscape = landscape;
        Log.e(this.logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (this.isLandscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);
                if (this.landscapeRatio == 0.0) {
                    this.landscapeRatio = MyApp.scale;
                }
                if (dealQueue.size() > 0) {
                    synchronized (dealQueue) {
                        if (dealQueue.size() > 0) {
                            Bitmap bmp = dealQueue.peek();
                            try {
                                // Self bitmaps 500 pixels wide or narrower are removed without
                                // recognition.
                                if (bmp.getWidth() > 500) {
                                    recognizeSelf(bmp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dealQueue.poll();
                            this.resultSender.recycleBitmap(bmp);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bmp = leftQueue.peek();
                            try {
                                recognizeSide(bmp, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            leftQueue.poll();
                            this.resultSender.recycleBitmap(bmp);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bmp = rightQueue.peek();
                            try {
                                recognizeSide(bmp, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            rightQueue.poll();
                            this.resultSender.recycleBitmap(bmp);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bmp = popQueue.peek();
                            try {
                                recognizeSide(bmp, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popQueue.poll();
                            this.resultSender.recycleBitmap(bmp);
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
