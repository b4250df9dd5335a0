package com.ixtazo.mn.yhp.h.k.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.aclay.helper.RuleValidator;
import com.ixtazo.mn.yhp.ocr7.TextRecognizer;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.Queue;

/**
 * spQueue here is the spCacheQueue filled by SpReader.queueIfChanged.
 */
public class OcrThread implements Runnable {
    private String logTag = "图片识别线程";
    private boolean landscape;
    private String serviceName = "";
    private BitmapEdgeScanner spProcessor = new BitmapEdgeScanner();
    private int phoneType = 0;
    private int defaultWidth = 160;
    private int binaryThreshold = 160;
    private double ocrScale = 4.0d;
    private int ocrSide = 1;
    private int ocrLevel = 1;
    private int ocrHeight = 30;
    private double minConfidence = 0.85d;
    private double lastPopWidth = 0.0d;
    private int ocrExtra = 0;
    private int ocrOffset = 35;
    private int switchWidth = 0;
    private Service service;
    private ServiceBridge bridge;

    private TextRecognizer ocrEngine;

    private static Queue<Bitmap> spQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> spfpQueue = BitmapQueues.spfpQueue;
    private static Queue<Bitmap> poprQueue = BitmapQueues.poprQueue;

    /**
     * Child_hlbymj_GdyService uses its own model and ocrHeight 22. If setup throws, ocrEngine or
     * bridge stays null and the first frame fails in run.
     */
    public OcrThread(Context context, Service service) {
        this.ocrEngine = null;
        this.landscape = false;
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String modelName = "djl_new_jj";
        try {
            if (this.serviceName.contains("Child_hlbymj_GdyService")) {
                this.ocrHeight = 22;
                this.binaryThreshold = 160;
                this.defaultWidth = 160;
                modelName = "djl_dz_hlbymj";
            }
            this.ocrEngine = new TextRecognizer(modelName, context);
            this.bridge = new ServiceBridge(context, service);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.logTag, "当前手机为=" + this.phoneType + ",biny=" + this.binaryThreshold + ",ocr=" + modelName + "," + this.serviceName + "," + this.ocrHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For Child_BfedyDdzService, width above switchWidth gives 140, otherwise 180. switchWidth
     * stays 0 here, so any positive width gives 140. Other services use defaultWidth.
     */
    private int pickCharHeight(int cropWidth) {
        int i = this.defaultWidth;
        return this.serviceName.contains("Child_BfedyDdzService") ? cropWidth > this.switchWidth ? 140 : 180 : i;
    }
    private void recognizeSp(Bitmap bitmap) {
        Boolean isValid = false;
        if (bitmap != null) {
            //识别王炸
            String raw = this.ocrEngine.recognizeSpecialText(
                    bitmap, "sp", this.binaryThreshold, this.ocrOffset, 20, 3, this.ocrScale, this.ocrSide, this.ocrExtra);
            // Only 5- or 6-character results that pass CardRules are reported.
            if ((raw.length() != 5 && raw.length() != 6) ? false : true) {
                isValid = true;
            }
            if (isValid && CardCodes.isValidSequence(raw)) {
                this.bridge.reportCard("self", raw);
            }
        }
    }
    private void recognizeAndReport(Bitmap bitmap, String scene) {
        int threshold = 0;
        Bitmap cropped = bitmap;
        // Frames taller than 70*valueO are cut to the top 52*valueO rows, minus the 2 rightmost
        // columns. For example, valueO 2.0 gives height over 140 and a crop of 104 rows.
        if (this.serviceName.contains("Child_Wlddz_GdySirService") && bitmap.getHeight() > MyApp.scale * 70.0d) {
            if (this.bridge.getRemainingCount() > 0) {
                int pos = this.spProcessor.findBottomLeftEdge(bitmap, 13532440, 1);
                if (pos > 0) {
                    int i = 1;
                    while (true) {
                        if (i > 10) {
                            break;
                        } else if (pos <= MyApp.scale * 45.0d * i) {
                            threshold = i;
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
            cropped = this.spProcessor.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, (int) (52.0d * MyApp.scale));
        }
        String result = this.ocrEngine.recognizeText(cropped, scene, pickCharHeight(cropped.getWidth()), this.ocrHeight, 20, 0, this.ocrScale, this.ocrLevel);
        if (result.length() <= 0 || result.length() >= 21 || !CardCodes.isValidSequence(result)) {
            return;
        }
        int validScore = result.length() < 21 ? 1 : 0;
        // maxLen caps the result length by width. For example, width 300, ocrHeight 30 and valueO
        // 2.0 give maxLen 5.
        int maxLen = (int) (cropped.getWidth() / (this.ocrHeight * MyApp.scale));
        if (result.length() > maxLen) {
            validScore = 0;
        }
        Log.e("gdy5 猜测牌值=" + result, "实际=" + result.length() + "，" + cropped.getWidth() + "，" + (this.ocrHeight * MyApp.scale) + "，" + maxLen);
        if (validScore != 0) {
            String cards = RuleValidator.validateRepeatedE(result);
            if (cards.length() > 0 && threshold > 0 && threshold <= cards.length()) {
                StringBuilder sb = new StringBuilder(cards);
                sb.replace(threshold - 1, threshold, "E");
                cards = sb.toString();
            }
            // A lone "E" is dropped, so nothing is sent.
            if (cards.length() == 1 && cards.contains("E")) {
                cards = "";
            }
            if (cards.length() > 0) {
                if (this.phoneType > 0) {
                    this.bridge.forwardOcrResult(scene, cards);
                } else {
                    this.bridge.sendOcrResult(scene, cards);
                }
            }
        }

    }

    private void recognizeSpfp(Bitmap bitmap) {
        if (bitmap != null) {
            String raw = this.ocrEngine.recognizeFp(bitmap, "spfp", this.binaryThreshold, this.ocrOffset, 20, 3, this.ocrScale, this.ocrSide, this.ocrExtra);
            if (raw.length() > 0) {
                this.bridge.reportOcrResult("self", raw);
            }
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(this.logTag, "isLandscape=" + this.landscape);
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        // The catch sits outside the loop, so any exception ends the thread.
        try {
            while (this.landscape) {
                System.currentTimeMillis();
                Thread.sleep(35);
                // Retried on each pass until MyApp.valueO is nonzero.
                if (this.lastPopWidth == 0.0d) {
                    this.lastPopWidth = MyApp.scale;
                }
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap cur = spQueue.peek();
                            // Widths outside 241..819 are skipped but still polled and recycled.
                            if (cur.getWidth() > 240 && cur.getWidth() < 820) {
                                recognizeSp(cur);
                            }
                            spQueue.poll();
                            this.bridge.recycleBitmap(cur);
                        }
                    }
                }
                // Left, right and pop bitmaps are polled but not recycled here, unlike the other
                // queues.
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap cur2 = leftQueue.peek();
                            recognizeAndReport(cur2, "left");
                            leftQueue.poll();
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap cur3 = rightQueue.peek();
                            recognizeAndReport(cur3, "right");
                            rightQueue.poll();
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap cur4 = popQueue.peek();
                            recognizeAndReport(cur4, "pop");
                            popQueue.poll();
                        }
                    }
                }

                if (spfpQueue.size() > 0) {
                    synchronized (spfpQueue) {
                        if (spfpQueue.size() > 0) {
                            Bitmap cur6 = spfpQueue.peek();
                            recognizeSpfp(cur6);
                            spfpQueue.poll();
                            this.bridge.recycleBitmap(cur6);
                        }
                    }
                }
                if (poprQueue.size() > 0) {
                    synchronized (poprQueue) {
                        if (poprQueue.size() > 0) {
                            bitmap = poprQueue.peek();
                            recognizeAndReport(bitmap, "popr");
                            poprQueue.poll();
                            this.bridge.recycleBitmap(bitmap);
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
