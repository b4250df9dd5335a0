/*
 * Runs a polling loop that drains four shared bitmap queues from BitmapQueues (self, left, right
 * and pop), reads each image with OcrEngine and hands accepted card strings to ServiceRelay. The
 * constructor picks the trained data set and the self-hand threshold from the running service's
 * simple name. The loop runs only while landscape is true, so setLandscape(true) must be called
 * before the thread starts. Each bitmap stays at the head of its queue while it is read, and is
 * then polled and passed to ServiceRelay.recycleBitmap.
 */
package com.ixtazo.mn.yhp.outarea.cut;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.mn.yhp.recognition.ServiceRelay;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class CardOcrThread implements Runnable {

    private String logTag = "无王识别线程";

    /**
     * These are the static queue instances held by BitmapQueues, so any code using BitmapQueues
     * sees the same objects; this class only reads, removes and recycles their heads.
     */
    private static Queue<Bitmap> queueSelf = BitmapQueues.selfQueue;
    private static Queue<Bitmap> queueLeft = BitmapQueues.leftQueue;
    private static Queue<Bitmap> queueRight = BitmapQueues.rightQueue;
    private static Queue<Bitmap> queuePop = BitmapQueues.popQueue;

    private OcrEngine ocr = null;
    private String serviceName = "";
    /**
     * Loop guard for run(). It is false by default, so a thread started before setLandscape(true)
     * returns at once; setting it back to false ends the loop after the current pass.
     */
    private boolean landscape = false;

    private int mode = 0;
    /**
     * threshold is used when reading left, right and pop images, and binaryThreshold only when
     * reading the self hand.
     */
    private int threshold = 160;
    private int binaryThreshold = 160;
    private double scale = 2.0;
    private int variant = 1;
    private int cardHeight = 43;
    private double confidence = 0.85;
    private double screenScale = 0.0;
    private int offset = 0;
    private int sleepInterval = 35;
    private int rotation = 0;

    private BitmapEdgeScanner cropper = new BitmapEdgeScanner();
    private TemplateMatcher extraReader;

    private Service service;
    private ServiceRelay resultSender;

    public CardOcrThread(Context context, Service service) {
        this.extraReader = new TemplateMatcher(context);
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;

        String tessDataName = "djl_new_jj";
        try {
            // Service names containing Child_Xlhnphz_ switch to the second data set and lower the
            // self-hand threshold from 160 to 150; every other service keeps the defaults.
            if (serviceName.contains("Child_Xlhnphz_")) {
                this.variant = 2;
                this.binaryThreshold = 150;
                tessDataName = "djl_new_zjyxdt";
            }

            // If any step here throws, the exception is only printed and the later fields stay
            // unset. A null ocr makes each read fail into the per-queue catch in run(), while a
            // null resultSender ends the loop at its first recycle call.
            this.ocr = new OcrEngine(tessDataName, context);
            this.resultSender = new ServiceRelay(context, service);
            // mode later chooses between sendResult and forwardResult for side images.
            this.mode = PhoneTypeUtil.getPhoneType(context);
            Log.e(logTag, "当前手机为=" + mode + ",biny=" + binaryThreshold
                    + ",ocr=" + tessDataName + "," + serviceName + "," + cardHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the self-hand image with the fixed seat tag sp. The string is dispatched only if
     * CardCodes accepts it and it has more than 10 characters; shorter or rejected reads are only
     * logged.
     */
    private void recognizeSelfHand(Bitmap bitmap) {
        if (bitmap != null) {
            String raw = ocr.recognize(bitmap, "sp", binaryThreshold, 0, 0);
            if (CardCodes.isValidSequence(raw) && raw.length() > 10) {
                resultSender.dispatchResult("self", raw);
                Log.e("手牌传递2", "result=" + raw);
            }
            Log.e("手牌传递3", "result=" + raw);
        }
    }

    private void recognizeAndSend(Bitmap bitmap, String seat) {
        String npcCardNum = "";
        Bitmap cropped = bitmap;

        // Tall, narrow images: OCR the part above the bottom strip, read the whole image with the template matcher
        if (bitmap.getWidth() < MyApp.scale * 180.0
                && bitmap.getHeight() > MyApp.scale * 70.0) {
            // Example: with MyApp.scale 2.0 the branch takes images under 360 px wide and over 140
            // px tall, and the strip is 80 px. A 300x200 image is then read as 300x120 by OCR,
            // while the template matcher still sees all 200 rows. Outside this branch npcCardNum
            // stays empty.
            int dotHeight = (int) (40.0 * MyApp.scale);
            cropped = cropper.cropRect(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight() - dotHeight);
            npcCardNum = extraReader.matchTemplates(bitmap, "");
        }

        String result = ocr.recognize(cropped, seat, threshold, 0, rotation);
        // Accepted reads have 1 to 16 characters and pass CardCodes.isValidSequence. The
        // template-matcher text is appended only after this check, so the combined string can be
        // longer than 16.
        if (result.length() > 0 && result.length() < 17
                && CardCodes.isValidSequence(result)) {
            if (result.length() < 17) {
                result += npcCardNum;
                // mode comes from PhoneTypeUtil in the constructor: positive values use
                // sendResult, and zero or negative values use forwardResult.
                if (mode > 0) {
                    resultSender.sendResult(seat, result);
                } else {
                    resultSender.forwardResult(seat, result);
                }
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // Each pass sleeps 35 ms and then serves at most one bitmap from each queue, in the
            // order self, left, right, pop, so a backlog in one queue cannot starve the others.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);

                // screenScale is copied from MyApp.scale on the first pass only.
                if (screenScale == 0.0) {
                    screenScale = MyApp.scale;
                }

                // The unlocked size check skips locking empty queues. It is repeated under the
                // lock because the queue may have been emptied in between.
                if (queueSelf.size() > 0) {
                    synchronized (queueSelf) {
                        if (queueSelf.size() > 0) {
                            Bitmap bmp = queueSelf.peek();
                            // Self-hand images 500 px wide or narrower are not read, but they are
                            // still removed and recycled.
                            if (bmp.getWidth() > 500) {
                                try {
                                    recognizeSelfHand(bmp);
                                } catch (Exception e) {
                                    Log.e(logTag, "self: " + e);
                                }
                            }
                            // Polling only after the read keeps the bitmap at the head during OCR.
                            // Because the catch above swallows recognition errors, a failing image
                            // is still removed and recycled instead of blocking its queue.
                            queueSelf.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }

                if (queueLeft.size() > 0) {
                    synchronized (queueLeft) {
                        if (queueLeft.size() > 0) {
                            Bitmap bmp = queueLeft.peek();
                            try {
                                recognizeAndSend(bmp, "left");
                            } catch (Exception e) {
                                Log.e(logTag, "left: " + e);
                            }
                            queueLeft.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }

                if (queueRight.size() > 0) {
                    synchronized (queueRight) {
                        if (queueRight.size() > 0) {
                            Bitmap bmp = queueRight.peek();
                            try {
                                recognizeAndSend(bmp, "right");
                            } catch (Exception e) {
                                Log.e(logTag, "right: " + e);
                            }
                            queueRight.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }

                if (queuePop.size() > 0) {
                    synchronized (queuePop) {
                        if (queuePop.size() > 0) {
                            Bitmap bmp = queuePop.peek();
                            try {
                                recognizeAndSend(bmp, "pop");
                            } catch (Exception e) {
                                Log.e(logTag, "pop: " + e);
                            }
                            queuePop.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }
}
