package com.ixtazo.mn.yhp.card.ocr;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.ocr9.OcrDispatcher;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.ocr.OcrEngine;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
    private static Queue<Bitmap> fullQueue = BitmapQueues.selfQueue; //手牌下牌
    private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue; //压牌
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue; // 左上角区域
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;// 右边区域
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;//弹窗区域

    private String logTag = "三代挖坑图片识别线程";

    private OcrEngine ocrEngine = null;

    private Service service;

    private String deviceInfo = "";
    private boolean isLandscape = false;
    private int horizontal = 0;
    private OcrDispatcher resultSender;
    private int sideBinThreshold = 160;


    //ocr 需要的参数
    private int binThreshold = 160;
    private double sizeMonda1 = 4.0;


    private int modeMonda3 = 1;
    private int hMonda4 = 43;
    private double ratMonda4 = 0.85;
    private double virWedge = 0.0;
    private int intExtend = 0;
    private int higHt = 35;


    public OcrThread(Context context, Service service) {
        deviceInfo = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            String dirSdcs = "djl_new_jj";
            ocrEngine = new OcrEngine(dirSdcs, context);
            resultSender = new OcrDispatcher(context, service);
            horizontal = PhoneTypeUtil.getPhoneType(context);


            Log.e(logTag, "当前手机为=" + horizontal + ",biny=" + binThreshold + ",ocr=" + dirSdcs + "," + deviceInfo + "," + hMonda4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void recognizeSelf(Bitmap bitmap) {
        String cardNo = "";
        Boolean isCrop = false;
        if (bitmap != null) {
            //系统识别卡号
            cardNo = ocrEngine.recognizeSpaced(bitmap, "sp", binThreshold, higHt, 20, 3, sizeMonda1, modeMonda3, intExtend);

            Log.e("挖坑", +cardNo.length() + "," + cardNo);

            if (deviceInfo.contains("Child_Wl_WakenSdService")) {
                if ((cardNo.length() == 14 || cardNo.length() == 18) && CardCodes.isValidSequence(cardNo)) {
                    isCrop = true;
                }
            } else if (deviceInfo.contains("Child_Wl_WakenSiService")) {
                if ((cardNo.length() == 12 || cardNo.length() == 16) && CardCodes.isValidSequence(cardNo)) {
                    isCrop = true;
                }
            } else {
                if (cardNo.length() > 15 && cardNo.length() < 21 && CardCodes.isValidSequence(
                        cardNo)) {
                    isCrop = true;
                }
            }
            if (isCrop) {
                resultSender.sendCode("self", cardNo);
            }
        }
    }

    private void recognizeSide(Bitmap bitmap, String orientation) {
        String cardNo = ocrEngine.recognizeCard(bitmap, orientation, sideBinThreshold, hMonda4, 20, 0, sizeMonda1, modeMonda3);
        if (cardNo.length() > 0 && cardNo.length() < 20 && CardCodes.isValidSequence(cardNo) && cardNo.length()
                < 17) {
            if (horizontal > 0) {
                resultSender.forwardPair(orientation, cardNo);
            } else {
                resultSender.sendPair(orientation, cardNo);
            }
        }
    }

    public void setLandscape(boolean bLandscape) {
        isLandscape = bLandscape;
        Log.e(logTag, "isLandscape=" + bLandscape);

    }


    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());


        try {
            while (isLandscape) {
                //核心代码
                // 定义开始时间
                long startTime = System.currentTimeMillis();


                Thread.sleep(35);//循环35毫秒
                if (virWedge == 0) {
                    virWedge = MyApp.scale;
                }
                if (fullQueue.size() > 0) {
                    synchronized (fullQueue) {
                        if (fullQueue.size() > 0) {
                            Bitmap bp = fullQueue.peek();
                            try {
                                if (bp.getWidth() > 500) {
                                    recognizeSelf(bp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            fullQueue.poll();
                            resultSender.recycleBitmap(bp);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bp = leftQueue.peek();
                            try {
                                recognizeSide(bp, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            leftQueue.poll();
                            resultSender.recycleBitmap(bp);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bp = rightQueue.peek();
                            try {
                                recognizeSide(bp, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            rightQueue.poll();
                            resultSender.recycleBitmap(bp);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bp = popQueue.peek();
                            try {
                                recognizeSide(bp, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popQueue.poll();
                            resultSender.recycleBitmap(bp);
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
