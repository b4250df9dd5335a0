/*
 * Polls four shared bitmap queues (own hand, left, right and the played-card area) every 35 ms
 * while the landscape flag is set. It runs text recognition on the bitmap at the head of each
 * queue, filters the text by length and validity, and forwards it through a GameServiceBridge. The
 * constructor picks the recognizer model name, binarization thresholds and scale factor from the
 * context's simple name, and updateThreshold can later change the thresholds from MyApp.scale.
 * setLandscape(true) must come before run, because the loop exits as soon as the flag is false.
 */
package com.ixtazo.mn.yhp.thread.readout;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.card.scan.text.CardTextRecognizer;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

// 跑得快识别线程：轮询各队列中的截图并做文字识别
public class OcrThread implements Runnable {
    /**
     * References to the shared BitmapQueues objects. run also locks on these same objects, so a
     * producer locking a queue waits while its head is being recognized.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String logTag = "跑得快识别线程";

    private CardTextRecognizer ocrEngine = null;
    private String deviceModel = "";
    private boolean landscape = false;
    private int handMode = 0;
    /**
     * cardBinyThreshold is used for left, right and pop recognition, and binyThreshold for the own
     * hand. Both start at 160 and are changed by the constructor and by updateThreshold.
     */
    private int cardBinyThreshold = 160;
    private int binyThreshold = 160;
    private double scaleFactor = 4.0;
    private int ocrLevel = 1;

    private int charSize = 43;
    private double confidenceRatio = 0.85;

    /**
     * 0.0 means the scale has not been read yet. run and updateThreshold copy MyApp.scale in while
     * this is still 0.0, so it keeps updating until MyApp.scale becomes nonzero.
     */
    private double screenScale = 0.0;
    private int spOffset = 0;
    private int cropHeight = 35;
    private GameServiceBridge resultSender;
    private Service service;

    /**
     * Exceptions are caught and printed here, so a failure leaves ocrEngine or resultSender null.
     * The first use of that field in run then throws, and run's outer catch ends the thread.
     */
    public OcrThread(Context context, Service service) {
        String ocrName = "djl_new_jj";

        deviceModel = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            // The first matching branch wins. For example, "Child_XlPdkService" takes the Child_Xl
            // branch (scale 3.0, level 3, thresholds 180), not the PdkService branch.
            if (deviceModel.contains("Child_Xl")) {
                scaleFactor = 3.0;
                ocrName = "djl_new_xlgdmj";
                ocrLevel = 3;
                binyThreshold = 180;
                cardBinyThreshold = 180;
            } else if (deviceModel.contains("Child_Dtmj")) {
                ocrName = "djl_new_dtmj";
                binyThreshold = 180;
                cardBinyThreshold = 180;
                scaleFactor = 5.0;
                cropHeight = 30;
            } else if (deviceModel.contains("PdkService")) {
                scaleFactor = 2.0;
            }

            ocrEngine = new CardTextRecognizer(ocrName, context);

            resultSender = new GameServiceBridge(context, service);
            // A positive handMode makes recognizeSide use forwardPlayText; zero or a negative
            // value makes it use dispatchPlayTextWithKey.
            handMode = PhoneTypeUtil.getPhoneType(context);
            Log.e(logTag, "当前手机为=" + handMode + ",biny=" + binyThreshold + ",ocr=" + ocrName + "," + deviceModel + "," + charSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 识别自己的手牌，仅用于跑得快类服务
    private void recognizeSp(Bitmap spBitmap) {
        String result = "";
        // Only service names containing "Pdk" or "pdk" read the own hand; for any other name,
        // queued hand bitmaps are discarded by run without recognition.
        if (!deviceModel.contains("Pdk") && !deviceModel.contains("pdk")) {
            return;
        }
        if (spBitmap != null) {
            result = ocrEngine.recognizeSpecialText(spBitmap, "sp",
                    binyThreshold, 35, 16, 3,
                    scaleFactor, ocrLevel, spOffset);
            // Only text of length 13, 15 or 16 is sent under the key "self"; any other length is
            // dropped silently.
            if (result.length() == 15 || result.length() == 16 || result.length() == 13) {
                resultSender.dispatchPlayText("self", result);
            }
        }
    }

    // 识别左、右家或出牌区域的牌
    private void recognizeSide(Bitmap bitmap, String key) {
        String sideCard = "";
        // The character size passed is charSize, 43.
        sideCard = ocrEngine.recognizeText(bitmap, key, cardBinyThreshold, charSize + 0, 20, 0, scaleFactor, ocrLevel);
        // A result is forwarded only if it is 1 to 16 characters long and passes
        // CardCodes.isValidSequence.
        if (sideCard.length() <= 0 || sideCard.length() >= 20) {
            return;
        }
        if (!CardCodes.isValidSequence(sideCard)) {
            return;
        }
        if (sideCard.length() >= 17) {
            return;
        }
        // The same key ("left", "right" or "pop") is used for recognition and for forwarding.
        if (handMode > 0) {
            resultSender.forwardPlayText(key,sideCard);
        } else {
            resultSender.dispatchPlayTextWithKey(key, sideCard);
        }
    }

    public void updateThreshold() {
        // Both thresholds are rewritten on every non-empty pass over the hand queue, and only for
        // names containing Child_XlPdkService.
        if (screenScale == 0.0) {
            screenScale = MyApp.scale;
        }
        if (screenScale > 0.0) {
            if (deviceModel.contains("Child_XlPdkService")) {
                if (binyThreshold != 190 || binyThreshold != 175) {
                    // A scale outside [0.99, 1.0] gives 190, for example 1.5 or 0.9. A scale of
                    // 0.995 or 1.0 gives 170.
                    if (screenScale > 1.0 || screenScale < 0.99) {
                        binyThreshold = 190;
                        cardBinyThreshold = 190;
                    } else {
                        binyThreshold = 170;
                        cardBinyThreshold = 170;
                    }
                }
            }
        }
        Log.e("", "biny=" + binyThreshold + "," + screenScale);
    }

    public void setLandscape(boolean landscape1) {
        landscape = landscape1;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // The flag is checked once per pass, so clearing it stops the thread after the current
            // pass. If it is false when run starts, the thread ends at once.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);

                if (screenScale == 0.0) {
                    screenScale = MyApp.scale;
                }

                // The size check outside the lock skips locking empty queues. It is repeated
                // inside the lock because another thread may empty the queue in between.
                if (spQueue.size() > 0) {
                    updateThreshold();
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap sp = spQueue.peek();
                            // Bitmaps 500 px wide or narrower are not recognized but are still
                            // removed and recycled.
                            if (sp.getWidth() > 500) {
                                recognizeSp(sp);
                            }
                            // The head is removed only after recognition, so it stays in the queue
                            // while it is being read.
                            spQueue.poll();
                            resultSender.recycleBitmap(sp);
                        }
                    }
                }

                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap left = leftQueue.peek();
                            recognizeSide(left, "left");
                            leftQueue.poll();
                            resultSender.recycleBitmap(left);
                        }
                    }
                }

                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap right = rightQueue.peek();
                            recognizeSide(right, "right");
                            rightQueue.poll();
                            resultSender.recycleBitmap(right);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap pop = popQueue.peek();
                            recognizeSide(pop, "pop");
                            popQueue.poll();
                            resultSender.recycleBitmap(pop);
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
