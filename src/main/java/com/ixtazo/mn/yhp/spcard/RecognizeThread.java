/*
 * Reads card values from queued images with TextRecognizer and passes valid results to the game
 * service through ServiceBridge. Each pass of run checks the own-hand queue, then the left, right
 * and pop queues, handling at most one image from each under that queue's lock and recycling it
 * afterwards. recognizeMain forwards own-hand strings that pass length and format checks.
 * recognizeSide handles the other seats and can replace a first read with a masked re-read padded
 * with E.
 */
package com.ixtazo.mn.yhp.spcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr8.TextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class RecognizeThread implements Runnable {

    private static Queue<Bitmap> mainBitmaps = BitmapQueues.selfQueue;
    private static Queue<Bitmap> secondBitmaps = BitmapQueues.secondQueue;
    private static Queue<Bitmap> popBitmaps = BitmapQueues.popQueue; // 出牌图片
    private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
    private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;


    private String threadLabel = "图片识别线程";  //线程信息

    private TextRecognizer recognizer = null;

    private String serviceName = "";
    private boolean landscape = false;
    private int phoneType = 0;

    /**
     * Width passed to the recognizer for side images: 150 for one service, otherwise 160.
     */
    private int imageWidth = 160;
    private int imageHeight = 160;
    private int cropX = 0;
    private int cropY = 0;

    private double sensitivity = 4;

    private int mode = 1;
    private Service service;

    private int threshold = 45;
    private int topMargin = 30;
    private int bottomMargin = 35;
    private int sideMargin = 35;
    private int gridSize = 3;
    private int lastWidth = 0;   // 上次结果含 E 时的图片宽度
    private ServiceBridge bridge;


    /**
     * Chooses the recognizer profile string and the side image width from the service name.
     */
    public RecognizeThread(Context contexty, Service ochild_Wzcy_Service) {

        serviceName = ServiceStopper2.getContextSimpleName(contexty);

        this.service = ochild_Wzcy_Service;

        String spfc = "djl_new_jj";
        if (serviceName.contains("Child_Lyfjqp_GutianService")) {
            imageWidth = 150;
            spfc = "djl_new_lyfjmj";
        }


        recognizer = new TextRecognizer(spfc, contexty);


        bridge = new ServiceBridge(contexty, ochild_Wzcy_Service);

        phoneType = PhoneTypeUtil.getPhoneType(contexty);
        Log.e(threadLabel, "当前手机为=" + phoneType + ",spbiny=" + imageHeight);
    }


    private void recognizeMain(Bitmap bitmap) {
        String spTestResult = "";
        spTestResult = recognizer.recognizeSpecial(bitmap, "sp", imageHeight, topMargin, threshold, gridSize, sensitivity, mode, cropX);


        // Only A to E and 1 to 9 survive, so spaces, zeros and other characters are removed before
        // validation.
        spTestResult = spTestResult.replaceAll("[^ABCDE1-9]+", "");
        boolean isComplete = false;
        // True only for that one service at exactly 41 characters, so no other service gets a hand
        // result from here; 41 also lies inside the 37 to 44 range checked below.
        isComplete = (serviceName.equals("Child_Lyfjqp_GutianService") && spTestResult.length() == 41) ? true : false;
        if (CardCodes.isValidSequence(spTestResult)) {
            if (spTestResult.length() > 36 && spTestResult.length() < 45) {
                if (isComplete) {

                    bridge.sendResult("self", spTestResult);
                }
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + spTestResult);
        }
    }

    /**
     * Reads one seat's played cards. If the service already reports E markers, or this image is as
     * wide as the last one that produced an E, the image is read again with a mask. The masked
     * read is padded with E up to the first read's length; e.g. a first read of 12345 and a masked
     * read of 123 give 123EE.
     */
    private void recognizeSide(Bitmap bitmap, String side) {
        String t1 = recognizer.recognizeWithCrop(bitmap, side, imageWidth, sideMargin, 40, 0, sensitivity, mode);

        if (t1.length() > 0) {

            if (CardCodes.isValidSequence(t1)) {

                if (bridge.getCardCount() > 0 || lastWidth == bitmap.getWidth()) {
                    String t2 = recognizer.recognizeWithMask(bitmap, bitmap, side, imageWidth, sideMargin, 40, 0, sensitivity, mode);

                    String cot = "";
                    int tc = t1.length() - t2.length();
                    if (tc > 0) {
                        for (int q = 0; q < tc; q++) {
                            cot += "E";
                        }
                    }

                    t1 = t2 + cot;

                    Logger.writeLog("验证出牌：" + side + ",t1=" + t2 + "," + tc + ",t2=" + t1 + "," + bridge.getCardCount());

                }
                if (t1.length() > 0) {

                    // Both branches end in ServiceBridge.sendCard, since relayCard only delegates
                    // to it.
                    if (phoneType > 0) {
                        bridge.relayCard(side, t1);
                    } else {
                        bridge.sendCard(side, t1);
                    }
                    // Stores the width so that an image of the same width next time triggers the
                    // masked re-read.
                    if (t1.contains("E")) lastWidth = bitmap.getWidth();
                }
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + t1);
            }

        }

    }

    public void setLandscape(boolean land) {
        landscape = land;
        Log.e(threadLabel, "isLandscape=" + landscape);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {

            while (landscape) {

                long nowtime = System.currentTimeMillis();
                // Pauses 35 ms per pass.
                Thread.sleep(3 * 13 - 4);
                if (mainBitmaps.size() > 0) {

                    synchronized (mainBitmaps) {
                        if (mainBitmaps.size() > 0) {

                            Bitmap bx = mainBitmaps.peek();
                            // Own-hand images 500 px wide or less are dropped without recognition.
                            if (bx.getWidth() > 500) recognizeMain(bx);

                            mainBitmaps.poll();
                            bridge.recycleBitmap(bx);

                        }
                    }
                }

                if (leftBitmaps.size() > 0) {

                    synchronized (leftBitmaps) {
                        if (leftBitmaps.size() > 0) {

                            // Peek, recognize, then poll and recycle. An exception from
                            // recognition escapes to the outer catch and ends run, leaving the
                            // image at the head of the queue.
                            Bitmap bx = leftBitmaps.peek();
                            recognizeSide(bx, "left");

                            leftBitmaps.poll();
                            bridge.recycleBitmap(bx);
                        }
                    }
                }

                if (rightBitmaps.size() > 0) {

                    synchronized (rightBitmaps) {
                        if (rightBitmaps.size() > 0) {

                            Bitmap bx = rightBitmaps.peek();
                            recognizeSide(bx, "right");
                            rightBitmaps.poll();
                            bridge.recycleBitmap(bx);
                        }
                    }
                }

                if (popBitmaps.size() > 0) {

                    synchronized (popBitmaps) {
                        if (popBitmaps.size() > 0) {

                            Bitmap bx = popBitmaps.peek();
                            recognizeSide(bx, "pop");
                            popBitmaps.poll();
                            bridge.recycleBitmap(bx);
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
