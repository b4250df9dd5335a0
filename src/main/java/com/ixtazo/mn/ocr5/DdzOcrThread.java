/*
 * Polls four shared bitmap queues (own hand, left, right and played cards) in a background loop.
 * It runs OCR on each bitmap with settings tuned per service and passes results that meet length
 * rules and CardCodes.isValidSequence to a CardRecognizer. The constructor chooses the trained
 * data name and thresholds from the running service's simple name, then builds the engine and the
 * handler; run() does nothing unless both exist. setLandscape(true) must be called before run()
 * starts, because the loop runs only while that flag is set. Each dequeued bitmap is recycled
 * through the handler, whether recognition succeeded or not.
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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.ocr7.CardTextRecognizer;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class DdzOcrThread implements Runnable {
    /**
     * Crop height passed to recognizeSpText for the own-hand image; two service names lower it to
     * 30.
     */
    private int cropHeight = 35;
    /**
     * Loop condition for run(): it is false until setLandscape(true), and clearing it ends the
     * loop after the current pass.
     */
    private boolean landscape = false;
    /**
     * The four queues are static aliases of the BitmapQueues fields, so every instance,
     * PanelOcrThread included, reads the same queues and locks the same objects.
     */
    private static Queue<Bitmap> myqueue1 = BitmapQueues.selfQueue;
    private static Queue<Bitmap> myqueue2 = BitmapQueues.leftQueue;
    private static Queue<Bitmap> myqueue3 = BitmapQueues.rightQueue;
    private static Queue<Bitmap> myqueue4 = BitmapQueues.popQueue;
    /**
     * Holds the result of PhoneTypeUtil.getPhoneType; any value above zero sends side results
     * through forwardData instead of dispatchData.
     */
    private int deviceType = 0;
    /**
     * Default threshold for side images (left, right, played), applied through pickThreshold; the
     * own-hand image uses binaryThreshold instead.
     */
    private int threshold = 160;
    private int binaryThreshold = 160;
    private double scaleFactor = 4;
    private int level = 1;
    private int mechanicFlag = 0;
    /**
     * Passed as the last argument of recognizeCardText; some services raise it to 2.
     */
    private int passes = 1;
    private int ocrQuality = 30;
    private double ratio = 0.85;
    /**
     * Cut-off compared in pickThreshold; it stays 0, so any positive width takes the first branch
     * there.
     */
    private int widthCutoff = 0;

    private String logTag = "图片识别线程";
    private CardRecognizer resultHandler;
    /**
     * Created in the constructor; it stays null if the constructor throws before that point, which
     * run() checks.
     */
    private CardTextRecognizer ocrEngine = null;

    private Service service;
    private String serviceName = "";

    /**
     * Each branch overrides only some of the defaults. The chain is else-if, so a service name
     * containing more than one key gets only the values of the first matching branch. Any
     * exception is printed and swallowed, which leaves the object unusable instead of failing
     * construction.
     */
    public DdzOcrThread(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            // Name of the trained data set the engine loads; it keeps this default when no branch
            // changes it.
            String ocrName = "djl_new_jj";
            if (serviceName.contains("Child_Xkele_DdzService")) {
                binaryThreshold = 140;
                threshold = 150;
                passes = 2;
            } else if (serviceName.contains("Child_Wx_HlqmDdzService")) {
                passes = 2;
            } else if (serviceName.contains("Child_Qmnmgmj_")) {
                ocrName = "djl_new_zjyxdt";
                level = 2;
            } else if (serviceName.contains("Child_Zhongzhi_DdzEr")) {
                ocrName = "djl_new_zhongzhi_jiujiang";
            } else if (serviceName.contains("Child_TyDdzWx_")) {
                ocrName = "djl_new_wx";
                scaleFactor = 2;
            } else if (serviceName.contains("Child_Kele_")) {
                binaryThreshold = 140;
                threshold = 150;
            } else if (serviceName.contains("Child_GgDdzWx_")) {
                binaryThreshold = 150;
                threshold = 150;
            } else if (serviceName.contains("Child_Laijj_")) {
                ocrName = "djl_new_laijiju";
                scaleFactor = 2;
                threshold = 90;
                binaryThreshold = 90;
                passes = 2;
            } else if (serviceName.contains("Child_Qlmj_")) {
                scaleFactor = 3;
            } else if (serviceName.contains("Child_Xmscmj_")) {
                ocrName = "djl_xmscmj";
                binaryThreshold = 170;
                threshold = 200;
                level = 2;
            } else if (serviceName.contains("Child_Xdqp")) {
                ocrName = "djl_xdqp";
                scaleFactor = 3;
                level = 1;
                binaryThreshold = 150;
                threshold = 150;
            } else if (serviceName.contains("Child_TtDdz")) {
                ocrName = "djl_new_wx";
                threshold = 150;
            } else if (serviceName.contains("Child_Cyddz_DdzService")) {
                ocrName = "djl_new_wx";
                threshold = 150;
            } else if (serviceName.contains("Child_Rrytmj_Service")) {
                ocrName = "djl_rrytmj";
                binaryThreshold = 80;
                threshold = 130;
            } else if (serviceName.contains("Child_CyddzWx_DdzService")) {
                ocrName = "djl_new_ttddz";
                binaryThreshold = 160;
                threshold = 160;
                scaleFactor = 3;
            } else if (serviceName.contains("Child_LzDdzqService")) {
                binaryThreshold = 160;
                threshold = 160;
                ocrQuality = 43;
            } else if (serviceName.contains("Child_Wl_LfDdzService")) {
                binaryThreshold = 150;
                threshold = 160;
                level = 4;
            } else if (serviceName.contains("Child_Dymj_DdzService")) {
                ocrName = "djl_new_dtmj";
                binaryThreshold = 160;
                threshold = 180;
                scaleFactor = 5;
                cropHeight = 30;
            } else if (serviceName.contains("Child_Jsmj_DdzService")) {
                ocrName = "djl_jsmj";
                binaryThreshold = 160;
                threshold = 160;
            } else if (serviceName.contains("Child_Zhongzhi_YgWx_DdzService")) {
                ocrName = "djl_xdqp";
            } else if (serviceName.contains("Child_Ywpq_DdzService")) {
                ocrName = "djl_jsmj";
                mechanicFlag = 11;
            } else if (serviceName.contains("Child_Jj_DdzService")) {
                ocrName = "djl_new_jj";
            } else if (serviceName.contains("Child_Qhqphn_DdzService")) {
                ocrName = "djl_new_qhqphn";
                binaryThreshold = 150;
                threshold = 150;
                scaleFactor = 3;
                passes = 2;
            } else if (serviceName.contains("Child_hlmjyq_DdzService")) {
                ocrName = "djl_dz_hlbymj";
                ocrQuality = 22;
                binaryThreshold = 160;
                threshold = 160;
            } else if (serviceName.contains("Child_Dtpq_DdzService")) {
                binaryThreshold = 160;
                threshold = 150;
                passes = 2;
            } else if (serviceName.contains("Child_hnsfmj_DdzService")) {
                ocrName = "djl_new_hnsfmj";
                binaryThreshold = 150;
            } else if (serviceName.contains("Child_Jzyl_DdzService")) {
                ocrName = "djl_new_dtmj";
                binaryThreshold = 165;
                threshold = 180;
                scaleFactor = 5;
                cropHeight = 30;
            } else if (serviceName.contains("Child_Hhddz_DdzService")) {
                ocrName = "djl_hhddz_ddz";
                binaryThreshold = 140;
                threshold = 140;
            } else if (serviceName.contains("Child_Hljjxyx_DdzService")) {
                threshold = 150;
            } else if (serviceName.contains("Child_Y17mj_DdzService")) {
                binaryThreshold = 150;
                threshold = 150;
            } else if (serviceName.contains("Child_Kdd_DdzService")) {
                threshold = 110;
            }
            if (ocrEngine == null) {
                // Makes sure the named data exists before the engine is built on it.
                TessDataChecker.ensureTessData(ocrName, context);
                ocrEngine = new CardTextRecognizer(ocrName, context);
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
     * Returns the threshold for a side image based on its width. In the second case with
     * MyApp.scale 2, the cut-off is 120 px, so a 100 px wide image gets 192 and a 300 px image
     * gets 185. All other services get the constructor's threshold.
     */
    private int pickThreshold(int width) {
        int val = threshold;
        if (serviceName.contains("Child_BfedyDdzService")) {
            val = width > widthCutoff ? 140 : 180;
        } else if (serviceName.contains("Child_Jzyl_DdzService")) {
            val = width < (60 * MyApp.scale) ? 192 : 185;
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
            // Own-hand recognition uses binaryThreshold, cropHeight, level and mechanicFlag rather
            // than the side settings; a null bitmap skips recognition entirely.
            String str = ocrEngine.recognizeSpText(bmp, "sp", binaryThreshold, cropHeight, 20, 3, scaleFactor, level,
                    mechanicFlag);
            // Any other length, including an empty result, is dropped without dispatching
            // anything.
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
        // The threshold depends on the bitmap width through pickThreshold; the other numeric
        // arguments are fixed or set per service.
        String newStr = ocrEngine.recognizeCardText(bmp, from, pickThreshold(bmp.getWidth()), ocrQuality, 20, 0,
                scaleFactor, passes);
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
            // Both routes carry the queue label (left, right or pop) together with the accepted
            // string.
            if (deviceType > 0) {
                resultHandler.forwardData(from, newStr);
            } else {
                resultHandler.dispatchData(from, newStr);
            }
        }
    }

    /**
     * Same as recognizeSelf except that it accepts a 16- or 20-character result; run() calls it
     * for only one service name.
     */
    private void recognizeSelfWx(Bitmap bmp) {
        Boolean bo = false;
        if (bmp != null) {
            String str = ocrEngine.recognizeSpText(bmp, "sp", binaryThreshold, cropHeight, 20, 3, scaleFactor, level,
                    mechanicFlag);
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
     * Can be called while run() executes; run() reads the flag once per 35 ms pass.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        // Renames the worker thread with its id so it can be told apart in logs.
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        // Guards against a constructor that failed part-way; without this check the loop would
        // throw NullPointerException on first use.
        if (ocrEngine == null || resultHandler == null) {
            Log.e(logTag, "ocrEngine or resultHandler not initialized");
            return;
        }
        try {
            // Each pass sleeps 35 ms, then takes at most one bitmap from each queue in a fixed
            // order: own hand, left, right, played.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35);
                // Caches MyApp.scale once it is nonzero; later passes leave the cached value as it
                // is.
                if (screenScale == 0) {
                    screenScale = MyApp.scale;
                }
                // The size is checked before and again inside the lock. An empty queue therefore
                // costs no locking, and another consumer cannot empty the queue between the check
                // and the peek.
                if (myqueue1.size() > 0) {
                    synchronized (myqueue1) {
                        if (myqueue1.size() > 0) {
                            // peek instead of poll keeps the bitmap in the queue while recognition
                            // runs with the queue locked, so any other code synchronizing on this
                            // queue waits until recognition finishes.
                            Bitmap bitmap = myqueue1.peek();
                            // Own-hand images 500 px wide or narrower are not recognized, but they
                            // are still removed and recycled below.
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
                            // Removal and recycling come after the try, so a bitmap whose
                            // recognition throws is still dropped and cannot block the queue.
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
                                // Left, right and played bitmaps share recognizeSide and differ
                                // only in the label passed to the handler.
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
                            // Same removal and recycling as for the other queues; the loop then
                            // returns to the sleep.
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
