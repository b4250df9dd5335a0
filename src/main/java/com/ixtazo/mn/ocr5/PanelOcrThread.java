/*
 * Runs the same four-queue OCR loop as DdzOcrThread but uses an OcrEngine whose recognize call
 * takes a threshold, a fixed 1, and a column count or line-spacing value. The constructor picks
 * the data name, thresholds and those two values from the service's simple name, then builds the
 * engine and the CardRecognizer; run() returns at once if either is missing. The loop runs only
 * while setLandscape(true) is in effect. Each 35 ms pass takes at most one bitmap per queue,
 * recognizes it, then polls and recycles it. Accepted strings go to the handler under the labels
 * self, left, right or pop.
 */
package com.ixtazo.mn.ocr5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr11.CardRecognizer;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class PanelOcrThread implements Runnable {
    private int cropHeight = 35;
    private boolean landscape = false;
    /**
     * Last argument of recognize for the own-hand image; it stays 0 unless one of three service
     * names sets it.
     */
    private int columnCount = 0;
    /**
     * Static aliases of the shared BitmapQueues fields, the same objects DdzOcrThread uses and
     * locks.
     */
    private static Queue<Bitmap> myqueue1 = BitmapQueues.selfQueue;
    private static Queue<Bitmap> myqueue2 = BitmapQueues.leftQueue;
    private static Queue<Bitmap> myqueue3 = BitmapQueues.rightQueue;
    private static Queue<Bitmap> myqueue4 = BitmapQueues.popQueue;
    private int deviceType = 0;
    /**
     * Used for the own-hand image and, through pickThreshold, for side images; binaryThreshold
     * appears only in the constructor's log line here.
     */
    private int threshold = 160;
    private int binaryThreshold = 160;
    private double scaleFactor = 4;
    private int level = 1;
    private int mechanicFlag = 0;
    private int passes = 1;
    private int ocrQuality = 30;
    private double ratio = 0.85;
    private int widthCutoff = 0;
    /**
     * Last argument of recognize for side images; it stays 0 unless the constructor sets it.
     */
    private int lineSpacing = 0;

    private String logTag = "图片识别线程";
    private CardRecognizer resultHandler;
    private OcrEngine ocrEngine = null;

    private Service service;
    private String serviceName = "";

    /**
     * The first matching substring wins. Exceptions are printed and swallowed, leaving ocrEngine
     * or resultHandler null for run() to detect.
     */
    public PanelOcrThread(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            String ocrName = "djl_new_jj";
            if (serviceName.contains("Child_WxBfDdz_DdzService")) {
                ocrName = "djl_bfddzwx";
                threshold = 160;
                binaryThreshold = 160;
                columnCount = 22;
                lineSpacing = 10;
            } else if (serviceName.contains("Child_DatouDdz_DdzService")) {
                columnCount = 22;
                lineSpacing = 10;
            } else if (serviceName.contains("Child_clhbmj_DdzService")) {
                ocrName = "djl_xdqp";
                columnCount = 17;
                lineSpacing = 11;
            } else if (serviceName.contains("Child_Ddz92_DdzService")) {
                ocrName = "djl_92ddz";
                binaryThreshold = 140;
                threshold = 160;
            } else if (serviceName.contains("Child_PanPan_DdzService")) {
                ocrName = "djl_panpan";
                binaryThreshold = 145;
                threshold = 120;
            }
            // Ensures the named data set is present before the engine loads it.
            if (ocrEngine == null) {
                TessDataChecker.ensureTessData(ocrName, context);
                ocrEngine = new OcrEngine(ocrName, context);
            }
            resultHandler = new CardRecognizer(context, service);
            deviceType = PhoneTypeUtil.getPhoneType(context);
            Log.e(logTag,
                    "当前手机为=" + deviceType + ",biny=" + binaryThreshold + ",ocr=" + ocrName + "," + serviceName + "," + ocrQuality);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private double screenScale = 0;

    /**
     * Only narrow images from one service get 100. With MyApp.scale 3 the cut-off is 210 px, so a
     * 150 px image gets 100 and a 250 px image keeps threshold, which is 120 for that service.
     */
    private int pickThreshold(int width) {
        int val = threshold;
        if (width < (70 * MyApp.scale)) {
            if (serviceName.contains("Child_PanPan_Ddz")) {
                val = 100;
            }

        }
        return val;

    }

    /**
     * 识别自己的手牌图片，结果长度为17或20且牌面有效时才分发
     *
     */
    private void recognizeSelf(Bitmap bmp) {
        Boolean bo = false;
        if (bmp != null) {
            // Own-hand recognition passes columnCount and side recognition passes lineSpacing;
            // only valid 17- or 20-character results are dispatched.
            String str = ocrEngine.recognize(bmp, "sp", threshold, 1, columnCount);
            if (str.length() == 17 || str.length() == 20) {// 识别结果为17或20张牌的长度
                if (CardCodes.isValidSequence(str)) {
                    bo = true;
                }
            }
            if (bo) {
                resultHandler.dispatchResult("self", str);
            }
        }

    }

    /**
     * 识别左/右/出牌图片，不维护队列，直接处理
     *
     */
    private void recognizeSide(Bitmap bmp, String from) {

        // Accepts results of 1 to 20 characters that pass isValidSequence; a narrow image that
        // reads both D and B is reported as E.
        String newStr = ocrEngine.recognize(bmp, from, pickThreshold(bmp.getWidth()), 1, lineSpacing);
        boolean cardJudged = false;
        if (newStr.length() > 0 && newStr.length() < 21) { // 有牌返回结果
            if (CardCodes.isValidSequence(newStr)) {
                // 窄图中同时识别出 D 和 B 时按 E 处理
                if (bmp.getWidth() < (50 * MyApp.scale)) {
                    if (newStr.contains("D") && newStr.contains("B")) {
                        newStr = "E";
                    }
                }
                if (newStr.length() < 21)
                    cardJudged = true;
            }
        }
        if (cardJudged) {
            // Routes by device type as DdzOcrThread does: a positive value goes to forwardData,
            // anything else to dispatchData.
            if (deviceType > 0) {
                resultHandler.forwardData(from, newStr);
            } else {
                resultHandler.dispatchData(from, newStr);
            }

        }
    }

    /**
     * Variant that accepts 16 or 20 characters. run() chooses it only for a service name that this
     * constructor does not match, so that service keeps the default settings.
     */
    private void recognizeSelfWx(Bitmap bmp) {
        Boolean bo = false;
        if (bmp != null) {
            String str = ocrEngine.recognize(bmp, "sp", threshold, 1, columnCount);
            if (str.length() == 16 || str.length() == 20) {// 识别结果为16或20张牌的长度
                if (CardCodes.isValidSequence(str)) {
                    bo = true;
                }
            }
            if (bo) {
                resultHandler.dispatchResult("self", str);
            }
        }
    }

    /**
     * Must be set to true before run() starts, otherwise the loop ends immediately.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        // Stops here when construction failed part-way.
        if (ocrEngine == null || resultHandler == null) {
            Log.e(logTag, "ocrEngine or resultHandler not initialized");
            return;
        }
        try {
            // Each pass takes one bitmap per queue at most, after a 35 ms sleep.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35);
                if (screenScale == 0) {
                    screenScale = MyApp.scale;
                }
                if (myqueue1.size() > 0) {
                    synchronized (myqueue1) {
                        if (myqueue1.size() > 0) {
                            // The bitmap stays in the queue while recognition runs under the queue
                            // lock.
                            Bitmap bitmap = myqueue1.peek();
                            if (bitmap.getWidth() > 500) {
                                try {
                                    if (serviceName.contains("Child_Wl_LfDdzService")) {
                                        recognizeSelfWx(bitmap);
                                    } else {
                                        recognizeSelf(bitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Polled and recycled after the try, so a bitmap that failed
                            // recognition, or was skipped for being 500 px wide or narrower, is
                            // still removed.
                            myqueue1.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }

                if (myqueue2.size() > 0) {
                    synchronized (myqueue2) {
                        if (myqueue2.size() > 0) {
                            Bitmap bitmap = myqueue2.peek();
                            try {
                                recognizeSide(bitmap, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            myqueue2.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }

                if (myqueue3.size() > 0) {
                    synchronized (myqueue3) {
                        if (myqueue3.size() > 0) {
                            Bitmap bitmap = myqueue3.peek();
                            try {
                                recognizeSide(bitmap, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            myqueue3.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }

                if (myqueue4.size() > 0) {
                    synchronized (myqueue4) {
                        if (myqueue4.size() > 0) {
                            Bitmap bitmap = myqueue4.peek();
                            try {
                                recognizeSide(bitmap, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            myqueue4.poll();
                            resultHandler.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception outside recognition of a single bitmap, such as an interruption,
            // ends the loop and the thread; it is only printed.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
