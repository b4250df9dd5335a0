package com.ixtazo.mn.yhp.thread.recognition;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.ocr.CardRecognizer;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class TileOcrThread implements Runnable {

    private static Queue<Bitmap> spQueue = BitmapQueues.spCardCrops;
    private static Queue<Bitmap> spNbPopQueue = BitmapQueues.popSpCrops;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadName = "图片识别线程";
    private CardRecognizer recognizer = null;
    private String deviceModel = "";
    private boolean landscape = false;
    private int deviceType = 0;
    private int tileWidth = 160;
    private int spWidth = 160;
    private int ocrOffset = 0;
    private int spOffset = 0;
    private double scale = 4;
    private int ocrMode = 1;
    private int spHeight = 20;
    private int popHeight = 30;
    private int spTop = 35;
    private int tileHeight = 35;
    private int spaceGap = 3;

    private Service service;
    private GameServiceBridge resultSender;

    public TileOcrThread(Context context, Service ser) {
        deviceModel = ServiceStopper2.getContextSimpleName(context);
        service = ser;
        String mode = "jjsk";
        if (deviceModel.contains("Child_Jxqp")) {
            mode = "djl_new_jj";
            ocrMode = 4;
            spHeight = 27;
            popHeight = 35;
            tileHeight = 35;
        }
        recognizer = new CardRecognizer(mode, context);
        resultSender = new GameServiceBridge(context, service);
        deviceType = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName, "当前手机为=" + deviceType + ",spbiny=" + spWidth);
    }

    private void recognizeHandSp(Bitmap bitmap) {

        String cards = recognizer.recognizeSpecial(bitmap, "sp_nb_pop", spWidth, spTop, 33, 0, scale, ocrMode, spOffset);
        boolean aliData = false;

        if (deviceModel.equals("Child_WzcySkService") && cards.length() >= 27) {
            aliData = true;
        }

        if (CardCodes.isValidSequence(cards)) {
            if (aliData) {
                resultSender.dispatchMkText("self", cards);
                System.out.println("双扣对家手牌：" + cards);
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + cards);
        }
    }

    private void recognizeTile(Bitmap bitmap, String playerId) {
        String cards = recognizer.recognizeText(bitmap, playerId, tileWidth, tileHeight, 40, 0, scale, ocrMode);

        if (cards.length() > 0) {
            if (CardCodes.isValidSequence(cards)) {
                if (deviceType > 0) {
                    resultSender.forwardPlayText(playerId, cards);
                } else {
                    resultSender.dispatchPlayTextWithKey(playerId, cards);
                }

            } else {
                Logger.writeLog("猜测 牌值识别重复:" + cards);
            }

        }
    }

    private void recognizeSpBottom(Bitmap bitmap) {
        // 只保留牌面字符
        String cards = recognizer.recognizeSpecial(bitmap, "sp", spWidth, popHeight, spHeight, spaceGap, scale, ocrMode, ocrOffset).replaceAll("[^ABCDE1-9]+", "");
        boolean aliData = false;
        if (deviceModel.equals("Child_JxqpHsSdService") && cards.length() >= 10 && cards.length() >= 10) {
            aliData = true;
        }

        if (CardCodes.isValidSequence(cards)) {
            if (cards.length() > 8) {
                if (aliData) {
                    resultSender.dispatchPlayText("self", cards);
                }
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + cards);
        }
    }

    public void setLandscape(boolean is) {
        landscape = is;
        Log.e(threadName, "isLandscape=" + is);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(39);

                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap bitmap = spQueue.peek();
                            if (bitmap.getWidth() > 500) {
                                recognizeSpBottom(bitmap);
                            }
                            spQueue.poll();
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                if (spNbPopQueue.size() > 0) {
                    synchronized (spNbPopQueue) {
                        if (spNbPopQueue.size() > 0) {
                            Bitmap bitmap = spNbPopQueue.peek();
                            if (bitmap.getWidth() > 500) {
                                recognizeHandSp(bitmap);
                            }
                            spNbPopQueue.poll();
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            recognizeTile(bitmap, "left");
                            leftQueue.poll();
                            resultSender.recycleBitmap(bitmap);
                        }
                    }

                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            recognizeTile(bitmap, "right");
                            rightQueue.poll();
                            resultSender.recycleBitmap(bitmap);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            recognizeTile(bitmap, "pop");
                            popQueue.poll();
                            resultSender.recycleBitmap(bitmap);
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
