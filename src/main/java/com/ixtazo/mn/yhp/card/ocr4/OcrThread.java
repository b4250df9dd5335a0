package com.ixtazo.mn.yhp.card.ocr4;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr5.ImageTextExtractor;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 识别线程
 */
public class OcrThread implements Runnable {

    private String logTag = "图片识别线程";
    private ImageTextExtractor mOtickker = null;
    private String serviceName = "";
    private boolean isLandscape = false;
    private int phoneType = 0;
    private static Queue<Bitmap> selfOutBitmapQueue = BitmapQueues.selfQueue;//本家区域
    private static Queue<Bitmap> extraOutBitmapQueue = BitmapQueues.extraOutBitmapQueue;//额外参数区域

    private static Queue<Bitmap> leftOutBitmapQueue = BitmapQueues.leftQueue;//左家出牌区域
    private static Queue<Bitmap> rightOutBitmapQueue = BitmapQueues.rightQueue;//右家出牌区域
    private static Queue<Bitmap> popOutBitmapQueue = BitmapQueues.popQueue;//公共区域1
    private static Queue<Bitmap> poprOutBitmapQueue = BitmapQueues.poprQueue;//公共区域2

    private int pieceWidth = 160;//每一个牌的宽度
    private int pieceSpacing = 160;    //每一个牌的宽度间距
    private int offsetX = 0; //偏移左右
    private int offsetY = 0;//偏移高度
    private double scaleFactor = 4.0;            //放大倍数
    private int threshold = 1;

    private int charHeight = 30;        //每一张牌的高度
    private int gapX = 30;        //每一个字之间的间距X轴
    private int captureWidth = 35;
    private int captureHeight = 35;        //识别的高度
    private int charCount = 3;
    private int charSpacing = 30;//牌与牌之间的偏距

    /**
     * 初始化牌匹配参数
     *
     * @param mContext
     */
    public OcrThread(Context mContext, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(mContext);
        this.service = service;
        if (this.serviceName.contains("Child_GgDdaWx_DdaService")) {
            this.pieceSpacing = 160;
            this.pieceWidth = 150;
            this.charHeight = 24;
        }
        this.mOtickker = new ImageTextExtractor("djl_new_jj", mContext);
        this.bitmapRecovery = new ServiceBridge(mContext, service);
        this.phoneType = PhoneTypeUtil.getPhoneType(mContext);
        Log.e(logTag, "当前手机为=" + this.phoneType + ",spbiny=" + pieceSpacing);
    }

    private Service service;

    private ServiceBridge bitmapRecovery;

    /**
     * 识别本家 需要特殊设置
     */
    private void identifySelf(Bitmap bitmap) {
        String value = mOtickker.recognizeSpacedText(bitmap, "sp", pieceSpacing, gapX, charHeight, charCount, scaleFactor, threshold, offsetX).replaceAll("[^ABCDE1-9]+", "");
        if (value.length() > 0) {
            int code = 0;
            int tempLength = 20;
            int endLength = 50;
            if (this.serviceName.contains("Child_Dtpq_ZgzService") && value.length() >= 8)//当位数大于等于8的时候
            {
                code = 1;
                tempLength = 9;
                endLength = 11;
            }
            if (CardCodes.isValidSequence(value)) {
                if (value.length() >= tempLength && value.length() < endLength) {
                    bitmapRecovery.reportResult("self", value);
                }
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + value);
            }
        }
    }

    /**
     * 识别 左 右与 公共区域
     *
     * @param bitmap
     * @param type
     */
    private void identifyNormal(Bitmap bitmap, String type) {
        String value = mOtickker.recognizeRegion(bitmap, type, pieceWidth, captureHeight, 40, 0, scaleFactor, threshold);
        if (value.length() > 0) {
            if (CardCodes.isValidSequence(value)) {
                if (this.phoneType > 0) {
                    bitmapRecovery.forwardResult(type, value);
                } else {
                    bitmapRecovery.dispatchResult(type, value);
                }
                Log.e("多家出牌：" + type, "" + value);
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + value);
            }
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try{
            while (isLandscape) {
                long startTime = System.currentTimeMillis();
                Thread.sleep(39);
                if (selfOutBitmapQueue.size() > 0)//识别本家坐下的牌
                {
                    synchronized (selfOutBitmapQueue) {
                        if (selfOutBitmapQueue.size() > 0) {
                            //队列消费者:若是取出队列里的对象了，消费了就要remove这个对象。不然下次还会被消费到。
                            Bitmap tempBitmap = selfOutBitmapQueue.peek();
                            if (tempBitmap.getWidth() > 500) {
                                identifySelf(tempBitmap);
                            }
                            selfOutBitmapQueue.poll();
                            bitmapRecovery.recycleBitmap(tempBitmap);
                        }
                    }
                }
                if (leftOutBitmapQueue.size() > 0) {
                    synchronized (leftOutBitmapQueue) {
                        if (leftOutBitmapQueue.size() > 0) {
                            Bitmap tempBitmap = leftOutBitmapQueue.peek();
                            identifyNormal(tempBitmap, "left");
                            leftOutBitmapQueue.poll();
                            bitmapRecovery.recycleBitmap(tempBitmap);
                        }
                    }
                }
                if (rightOutBitmapQueue.size() > 0) {
                    synchronized (rightOutBitmapQueue) {
                        if (rightOutBitmapQueue.size() > 0) {
                            Bitmap tempBitmap = rightOutBitmapQueue.peek();
                            identifyNormal(tempBitmap, "right");
                            rightOutBitmapQueue.poll();
                            bitmapRecovery.recycleBitmap(tempBitmap);
                        }
                    }
                }

                if (popOutBitmapQueue.size() > 0) {
                    synchronized (popOutBitmapQueue) {
                        if (popOutBitmapQueue.size() > 0) {
                            Bitmap tempBitmap = popOutBitmapQueue.peek();
                            identifyNormal(tempBitmap, "pop");
                            popOutBitmapQueue.poll();
                            bitmapRecovery.recycleBitmap(tempBitmap);
                        }
                    }
                }
                if (poprOutBitmapQueue.size() > 0) {
                    synchronized (poprOutBitmapQueue) {
                        if (poprOutBitmapQueue.size() > 0) {
                            Bitmap tempBitmap = poprOutBitmapQueue.peek();
                            identifyNormal(tempBitmap, "popr");
                            poprOutBitmapQueue.poll();
                            bitmapRecovery.recycleBitmap(tempBitmap);
                        }
                    }
                }
            }
        }catch (Exception e){
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
