/*
 * Same polling pattern as the other reader thread, but it uses CardTextRecognizer for OCR and
 * OcrServiceDispatcher for delivery and bitmap recycling. The constructor picks the trained data
 * and thresholds from substrings of the service's simple name, and checks the data set before
 * building the recognizer. run() takes at most one bitmap per pass from each of the shared self,
 * left, right and pop queues. It reads self-hand images with recognizeWide and side images with
 * recognizeSegment, and forwards accepted strings through the dispatcher. The loop lives only
 * while landscape is true, so setLandscape(true) must come first.
 */
package com.ixtazo.mn.yhp.readout;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.ocr.card.image.CardTextRecognizer;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class ImageOcrThread implements Runnable {

    private String logTag = "图片识别线程";

    /**
     * These are shared static queues from BitmapQueues. This class synchronizes on each queue
     * object while it reads and then removes the head.
     */
    private static Queue<Bitmap> queueSelf = BitmapQueues.selfQueue;
    private static Queue<Bitmap> queueLeft = BitmapQueues.leftQueue;
    private static Queue<Bitmap> queueRight = BitmapQueues.rightQueue;
    private static Queue<Bitmap> queuePop = BitmapQueues.popQueue;

    private CardTextRecognizer ocr = null;
    private String serviceName = "";
    private boolean landscape = false;

    private BitmapEdgeScanner cropper = new BitmapEdgeScanner();

    private int mode = 0;
    /**
     * threshold goes to recognizeSegment for side images and binaryThreshold to recognizeWide for
     * the self hand. Both start at 160 and are changed per service in the constructor.
     */
    private int threshold = 160;
    private int binaryThreshold = 160;
    /**
     * scale, variant, variant2, minHeight, offset and sleepInterval are passed unchanged to
     * CardTextRecognizer; of these, only variant is changed by the constructor.
     */
    private double scale = 4.0;
    private int variant = 1;
    private int variant2 = 1;
    private int minHeight = 30;
    private double confidence = 0.85;
    private double screenScale = 0.0;
    private int offset = 0;
    private int sleepInterval = 35;

    private Context context;
    private TemplateMatcher extraReader;
    private int pendingCount = 0;

    private OcrServiceDispatcher dispatcher;
    private Service service;

    public ImageOcrThread(Context context, Service service) {
        this.extraReader = new TemplateMatcher(context);
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        String tessDataName = "djl_new_jj";
        try {
            if (serviceName.contains("Child_WxBfDdz_Ddz2")) {
                tessDataName = "djl_bfddzwx";
                threshold = 160;
                binaryThreshold = 160;
            } else if (serviceName.contains("Child_Gmmj_Ddz")) {
                threshold = 155;
                binaryThreshold = 155;
            } else if (!serviceName.contains("Child_Rmqpttmj_DdzService")) {
                if (serviceName.contains("Child_Qmnmgmj_")) {
                    this.variant = 2;
                    tessDataName = "djl_new_zjyxdt";
                } else if (serviceName.contains("Child_Qyyl_DdzService")) {
                    this.threshold = 150;
                    this.binaryThreshold = 145;
                    tessDataName = "djl_qyyl";
                }
            } else {
                tessDataName = "djl_rmqp_ttmj";
                threshold = 155;
                binaryThreshold = 155;
            }

            if (ocr == null) {
                // The data check for a name runs before the recognizer for that same name is
                // built.
                TessDataChecker.ensureTessData(tessDataName, context);
                ocr = new CardTextRecognizer(tessDataName, context);
            }
            dispatcher = new OcrServiceDispatcher(context, service);
            mode = PhoneTypeUtil.getPhoneType(context);
            Log.e(logTag, "当前手机为=" + mode + ",biny=" + binaryThreshold
                    + ",ocr=" + tessDataName + "," + serviceName + "," + minHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A self-hand read is accepted only at exactly 17 or 20 characters that CardCodes validates;
     * other lengths are dropped silently. Exceptions are not caught here, so one thrown during OCR
     * reaches run()'s outer catch and stops the loop.
     */
    private void recognizeSelfHand(Bitmap bitmap) {
        boolean success = false;
        if (bitmap != null) {
            String cardStr = ocr.recognizeWide(bitmap, "sp", binaryThreshold,
                    sleepInterval, 20, 3, scale, variant, offset);
            int len = cardStr.length();
            if ((len == 17 || len == 20) && CardCodes.isValidSequence(cardStr)) {
                success = true;
            }
            if (success) {
                dispatcher.dispatchResult("self", cardStr);
            }
        }
    }

    private void recognizeAndSend(Bitmap bitmap, String seat) {
        try {
            String appendResult = "";
            // dotHeight is the height limit, in unscaled units, for the tall-image branch: 70, or
            // 65 for Child_Qyyl_DdzService. Example: at MyApp.scale 2.0 the branch needs an image
            // under 360 px wide and over 140 px (or 130 px) tall. It then drops the bottom 80 px
            // before OCR.
            int dotHeight = 70;
            if (serviceName.contains("Child_Qyyl_DdzService")) {
                dotHeight = 65;
            }
            int threshold2 = (int) (dotHeight * MyApp.scale);
            boolean recycle = false;

            Bitmap targetBmp = bitmap;
            String result = "";

            // Tall, narrow images: OCR the part above the bottom strip, read the whole image with the template matcher
            if (bitmap.getWidth() < MyApp.scale * 180.0
                    && bitmap.getHeight() > threshold2) {
                // recycle marks targetBmp as a new bitmap owned by this method. The original
                // bitmap belongs to run(), which recycles it through the dispatcher.
                recycle = true;
                int dotHeight2 = (int) (40.0 * MyApp.scale);
                targetBmp = cropper.cropRect(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight() - dotHeight2);
                result = this.ocr.recognizeSegment(targetBmp, seat, threshold,
                        this.minHeight, 20, 0, scale, variant2);
                appendResult = this.extraReader.matchTemplates(bitmap, "");
            } else {
                result = this.ocr.recognizeSegment(bitmap, seat, threshold,
                        this.minHeight, 20, 0, scale, variant2);
            }

            // Accepted reads have 1 to 20 characters and pass CardCodes.isValidSequence.
            if (result.length() > 0 && result.length() < 21
                    && CardCodes.isValidSequence(result)) {
                // For narrow images, under 50 units wide (100 px at scale 2.0), a read that
                // contains both D and B is replaced outright by E before the template text is
                // appended.
                if (bitmap.getWidth() < MyApp.scale * 50.0
                        && result.contains("D")
                        && result.contains("B")) {
                    result = "E";
                }
                int resultLen = result.length();
                if (resultLen < 21) {
                    result += appendResult;
                    // Both paths end in sendCardDetail, because forwardResult only delegates to
                    // it; mode therefore does not change what is delivered from here.
                    if (mode > 0) {
                        dispatcher.forwardResult(seat, result);
                    } else {
                        dispatcher.sendCardDetail(seat, result);
                    }
                }
            }

            if (recycle && targetBmp != null) {
                targetBmp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as recognizeSelfHand, but accepts 16 or 20 characters instead of 17 or 20. run() uses
     * it only when the service name contains Child_Wl_LfDdzService.
     */
    private void recognizeSelfHandWx(Bitmap bitmap) {
        boolean success = false;
        if (bitmap != null) {
            String cardStr = ocr.recognizeWide(bitmap, "sp", binaryThreshold,
                    sleepInterval, 20, 3, scale, variant, offset);
            int len = cardStr.length();
            if ((len == 16 || len == 20) && CardCodes.isValidSequence(cardStr)) {
                success = true;
            }
            if (success) {
                dispatcher.dispatchResult("self", cardStr);
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // Each pass sleeps 35 ms and then takes at most one bitmap from each queue, in the
            // order self, left, right, pop. Sizes are checked before locking to skip empty queues,
            // and again under the lock because they may have changed.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);

                if (screenScale == 0.0) {
                    screenScale = MyApp.scale;
                }

                if (queueSelf.size() > 0) {
                    synchronized (queueSelf) {
                        if (queueSelf.size() > 0) {
                            Bitmap bmp = queueSelf.peek();
                            // Self-hand images 500 px wide or narrower are skipped without OCR,
                            // but they are still removed and recycled.
                            if (bmp.getWidth() > 500) {
                                if (serviceName.contains("Child_Wl_LfDdzService")) {
                                    recognizeSelfHandWx(bmp);
                                } else {
                                    recognizeSelfHand(bmp);
                                }
                            }
                            // The bitmap stays at the head while it is read and is polled only
                            // afterwards. The dispatcher recycles it unless it is already
                            // recycled.
                            queueSelf.poll();
                            dispatcher.recycleBitmap(bmp);
                        }
                    }
                }

                if (queueLeft.size() > 0) {
                    synchronized (queueLeft) {
                        if (queueLeft.size() > 0) {
                            Bitmap bmp = queueLeft.peek();
                            recognizeAndSend(bmp, "left");
                            queueLeft.poll();
                            dispatcher.recycleBitmap(bmp);
                        }
                    }
                }

                if (queueRight.size() > 0) {
                    synchronized (queueRight) {
                        if (queueRight.size() > 0) {
                            Bitmap bmp = queueRight.peek();
                            recognizeAndSend(bmp, "right");
                            queueRight.poll();
                            dispatcher.recycleBitmap(bmp);
                        }
                    }
                }

                if (queuePop.size() > 0) {
                    synchronized (queuePop) {
                        if (queuePop.size() > 0) {
                            Bitmap bmp = queuePop.peek();
                            recognizeAndSend(bmp, "pop");
                            queuePop.poll();
                            dispatcher.recycleBitmap(bmp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

    /**
     * Call with true before starting the thread so run() loops, and with false to stop it after
     * the current pass.
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }
}
