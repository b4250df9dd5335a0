package com.ixtazo.mn.yhp.capture2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.card.scan.text.CardTextRecognizer;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.Queue;

public class OcrThread implements Runnable {
    private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadName = "无王识别线程";
    private CardTextRecognizer ocrEngine = null;
    private String serviceName = "";
    private Service service;
    private boolean running = false;
    private int phoneType = 0;
    private int sideThreshold = 160;
    private int handThreshold = 160;
    private double scaleFactor = 4.0d;
    private int mode = 1;
    private int ocrParam = 43;
    private double confidence = 0.85d;
    private double screenWidthRatio = 0.0d;
    private int handMode = 0;
    private int handBlockSize = 35;
    private PdkServiceBridge resultReporter;

    public OcrThread(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String ocr = "djl_new_jj";
        try {
            if (this.serviceName.contains("Child_Xl")) {
                this.scaleFactor = 3.0d;
                ocr = "djl_new_xlgdmj";
                this.handThreshold = 180;
                this.sideThreshold = 180;
                this.mode = 3;
            } else if (this.serviceName.contains("Child_Dtmj")) {
                this.handThreshold = 180;
                this.sideThreshold = 180;
                ocr = "djl_new_dtmj";
                this.scaleFactor = 5.0d;
                handBlockSize = 30;
            } else if (this.serviceName.contains("PdkService")) {
                this.scaleFactor = 2.0d;
            }
            this.ocrEngine = new CardTextRecognizer(ocr, context);
            this.resultReporter = new PdkServiceBridge(context, service);
            this.phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(this.threadName, "当前手机为=" + this.phoneType + ",biny=" + this.handThreshold + ",ocr=" + ocr + "," + this.serviceName + "," + this.ocrParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recognizeHand(Bitmap hand) {
        String result2 = "";
        if (hand != null) {
            result2 = this.ocrEngine.recognizeSpecialText(hand, "sp", this.handThreshold, this.handBlockSize, 16, 3, this.scaleFactor, this.mode, this.handMode);
            if (result2.length() == 15 || result2.length() == 16 || result2.length() == 13) {
                this.resultReporter.sendPdkResult("self", result2);
                Log.e("手牌传递2", "result=" + result2);
            }
            Log.e("手牌传递3", "result=" + result2);
        }
    }

    private void recognizeSide(Bitmap image, String side) {
        String result2 = this.ocrEngine.recognizeText(image, side, this.sideThreshold, this.ocrParam, 20, 0, this.scaleFactor, this.mode);
        if (result2.length() > 0 && result2.length() < 20) {
            boolean isRank = CardCodes.isValidSequence(result2);
            boolean isSum = result2.length() < 17;
            if (isRank && isSum) {
                if (this.phoneType > 0) {
                    this.resultReporter.forwardPlay(side, result2);
                } else {
                    this.resultReporter.dispatchPlay(side, result2);
                }
            }
        }
    }

    public void setLandscape(boolean isLand) {
        this.running = isLand;
        Log.e(this.threadName, "isLandscape=" + isLand);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (true) {
                if (!this.running) {
                    break;
                }
                long now = System.currentTimeMillis();
                Thread.sleep((long) 35);
                if (this.screenWidthRatio == 0.0d) {
                    this.screenWidthRatio = MyApp.scale;
                }
                if (handQueue.size() > 0) {
                    synchronized (handQueue) {
                        if (handQueue.size() > 0) {
                            Bitmap poll = handQueue.peek();
                            if (poll.getWidth() > 500) {
                                recognizeHand(poll);
                            }
                            handQueue.poll();
                            this.resultReporter.recycleBitmap(poll);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap poll2 = leftQueue.peek();
                            recognizeSide(poll2, "left");
                            leftQueue.poll();
                            this.resultReporter.recycleBitmap(poll2);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap poll3 = rightQueue.peek();
                            recognizeSide(poll3, "right");
                            rightQueue.poll();
                            this.resultReporter.recycleBitmap(poll3);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap poll4 = popQueue.peek();
                            recognizeSide(poll4, "pop");
                            popQueue.poll();
                            this.resultReporter.recycleBitmap(poll4);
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
