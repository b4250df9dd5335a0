/*
 * Runs the same polling loop as OcrWorker over the shared self, left, right and pop queues, with
 * extra steps for services whose name contains "Child_DouqiWx_CydgService". For those, OpenCV
 * template matching counts marker images in the bitmap and puts one "L" per match (at most two) in
 * front of the OCR string. This happens before the length and validity checks. Templates are
 * loaded lazily from app assets, scaled by MyApp.scale, and cached in Mat fields for the life of
 * the worker. Each recognition is wrapped in its own try block, so a failing image is still polled
 * and recycled and the loop goes on.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

import org.opencv.core.Mat;

public class TemplateOcrWorker implements Runnable {
    private static Queue<Bitmap> mainQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private Service service;
    private String threadName = "无王识别线程";
    private OcrEngine ocrEngine = null;
    private ResultRouter router;

    private String serviceName = "";
    private boolean landscape = false;
    private int phoneType = 0;
    /**
     * Passed to recognize for side images; 10 for the matched service, 0 otherwise.
     */
    private int spareCount = 0;

    private int threshold = 160;
    private int binaryThreshold = 160;
    private double scale = 2.0;
    private int mode = 1;
    private int logCode = 43;
    private double matchRatio = 0.85;
    private double scaleFactor = 0.0;
    private int cropOffset = 0;
    private int sleepMs = 35;

    /**
     * Self-hand template, loaded only once MyApp.scale is positive. Until then it stays null, and
     * that null is what countLooseMatches receives.
     */
    private Mat spTemplate = null;
    /**
     * Side-image templates. They are loaded on first use with no check on MyApp.scale, and the lai
     * template is tried only when the E template gives no prefix.
     */
    private Mat outTemplateE = null;
    private Mat outTemplateLai = null;
    private Context context;

    public TemplateOcrWorker(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        
        String engineType = "djl_new_jj";
        try {
            // Only this service changes the defaults. The check uses contains, so
            // "Child_DouqiWx_Cydg1Service" does not match here.
            if (this.serviceName.contains("Child_DouqiWx_CydgService")) {
                engineType = "djl_douqi";
                this.threshold = 150;
                this.binaryThreshold = 145;
                this.spareCount = 10;
            }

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

            // The prefix step only runs after the raw OCR string is valid, and the prefixed string
            // is not re-validated.
            if (CardCodes.isValidSequence(result)) {
                if (this.serviceName.contains("Child_DouqiWx_CydgService")) {
                    // Only raw lengths 25 to 27 get a prefix. For example, 26 + "L" gives 27 and
                    // is delivered, while 27 + "LL" gives 29 and is not.
                    if (result.length() > 24 && result.length() < 28) {
                        if (MyApp.scale > 0.0 && this.spTemplate == null) {
                            this.spTemplate = TemplateMatchHelper.loadScaledTemplate(
                                MyApp.scale, this.context, "dq/dq_sp_lai.png");
                        }

                        // One "L" per wildcard card found by template matching
                        String laiPrefix = "";
                        int matchCount = TemplateMatchHelper.countLooseMatches(this.spTemplate, spImage, "SP_E1");
                        // Any count other than 1 or 2, including 0 or 3, adds no prefix.
                        if (matchCount == 1) {
                            laiPrefix = "L";
                        } else if (matchCount == 2) {
                            laiPrefix = "LL";
                        }
                        result = laiPrefix + result;
                        Log.e("斗棋赖子=" + result.length(), result + "," + laiPrefix);
                    }
                }

                // Accepts 27 or 28 characters. A prefixed 25-character string ("LL" + 25) also
                // lands on 27.
                if (result.length() == 27 || result.length() == 28) {
                    this.router.deliverResult("self", result);
                    Log.e("手牌传递2", "result=" + result);
                } else if (result.length() > 28) {
                    result.length();
                }
            }
            // Logs the final string, with any prefix, whether or not it was delivered.
            Log.e("手牌传递3", "result=" + result);
        }
    }

    private void recognizeSideCards(Bitmap image, String direction) {
        String result = this.ocrEngine.recognize(image, direction, this.threshold, 1, this.spareCount);

        // The prefix step needs at least two recognized characters, the matching service, and an
        // image wider than the recognized count accounts for.
        if (result.length() > 1 && this.serviceName.contains("Child_DouqiWx_CydgService") &&
                this.isWidthRatioExceeded(image.getWidth(), 24, result.length())) {

            String laiPrefix = "";
            if (this.outTemplateE == null) {
                this.outTemplateE = TemplateMatchHelper.loadScaledTemplate(
                    MyApp.scale, this.context, "dq/dq_out_e.png");
            }
            if (this.outTemplateLai == null) {
                this.outTemplateLai = TemplateMatchHelper.loadScaledTemplate(
                    MyApp.scale, this.context, "dq/dq_out_lai.png");
            }

            // Both template searches pass the same "OUT_E1" tag.
            int matchCount = TemplateMatchHelper.countLooseMatches(this.outTemplateE, image, "OUT_E1");
            if (matchCount == 1) {
                laiPrefix = "L";
            } else if (matchCount == 2) {
                laiPrefix = "LL";
            }

            // laiPrefix still holds its starting literal only when the E template gave neither 1
            // nor 2 matches, so only then is the lai template tried.
            if (laiPrefix == "") {
                matchCount = TemplateMatchHelper.countLooseMatches(this.outTemplateLai, image, "OUT_E1");
                if (matchCount == 1) {
                    laiPrefix = "L";
                } else if (matchCount == 2) {
                    laiPrefix = "LL";
                }
            }

            // The prefix is added before the checks below, so each "L" counts toward the
            // 16-character limit and must pass isValidSequence.
            result = laiPrefix + result;
            Log.e("斗棋赖子T=" + result.length(), result + "," + laiPrefix);
        }

        if (result.length() > 0 && result.length() < 17 && CardCodes.isValidSequence(result)) {
            boolean isValid = result.length() < 17;
            if (isValid) {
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

    // True when the image is wider than the recognized card count accounts for
    public boolean isWidthRatioExceeded(int width, int unit, int threshold) {
        // For example, width 480 at scale 2.0 gives 480 / 48 = 10; with 8 recognized characters,
        // 10 > 8 returns true. If MyApp.scale is 0, the division gives Infinity, the int cast
        // gives Integer.MAX_VALUE, and the result is true.
        return (int)(width / (unit * MyApp.scale)) > threshold;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

        try {
            while (this.landscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);

                if (this.scaleFactor == 0.0) {
                    this.scaleFactor = MyApp.scale;
                }

                if (mainQueue.size() > 0) {
                    synchronized (mainQueue) {
                        if (mainQueue.size() > 0) {
                            Bitmap image = mainQueue.peek();
                            // A failure on one image is printed here instead of ending the loop,
                            // so the poll and recycle below still run.
                            try {
                                if (image.getWidth() > 500) {
                                    recognizeSpCards(image);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mainQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap image = leftQueue.peek();
                            try {
                                recognizeSideCards(image, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            leftQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap image = rightQueue.peek();
                            try {
                                recognizeSideCards(image, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            rightQueue.poll();
                            router.recycleBitmap(image);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap image = popQueue.peek();
                            try {
                                recognizeSideCards(image, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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
