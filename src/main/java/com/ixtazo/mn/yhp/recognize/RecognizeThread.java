/*
 * Drains the hand queue and the four area queues filled by CropThread, one bitmap per queue on
 * each pass, in a fixed order with a 39 ms pause. Each bitmap is read by the text recognizer,
 * filtered by character set, length and sequence check, and sent through OcrBridge. Bitmaps are
 * removed and recycled after use, whether or not recognition succeeds.
 */
package com.ixtazo.mn.yhp.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr5.CardTextRecognizer;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.Queue;

/**
 * 识别线程，识别出牌结果
 */
public class RecognizeThread implements Runnable {
    private static Queue<Bitmap> dealQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> sideQueue = BitmapQueues.sideQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> poprQueue = BitmapQueues.poprQueue;
    
    private String threadName="图片识别线程";
    private Service service;
    private CardTextRecognizer recognizer = null;//文字识别
    private String serviceName = "";//截取识别手牌的车机名字


    private boolean running = false;//设置是横竖屏
    private int phoneType=0;//手机类型

    //识别参数：列偏移，最小块宽度，块间距容忍像素值
    private int spThreshold=160;//出牌识别的二值化阈值
    private int spBinSize=160;//小于这个点被视为黑点
    private int rowOffset=0;//识别区域行偏移多少像素
    private int colOffset=0;//识别区域列偏移多少像素
    private double scaleFactor= 4;//识别区域缩放因子
    private int minGap=1;//同一字符内允许的 最大空列数，超过此距离为两个字符
    private int binWidth=30;//块宽度
    private int widthMargin=30;//列出现黑点数阈值
    private int heightMargin=35;//宽度的像素值
    private int rightWidth=35;//右边偏移的宽度像素值
    private int lineGap=3;//行容忍的最大空白数（像素）
    private int maxLen=30;//牌码最大长度上限

    private OcrBridge resultSender;

    public RecognizeThread(Context context, Service service) {
        serviceName=ServiceStopper2.getContextSimpleName(context);
        this.service = service;

        // 组件初始化（根据服务类型调整识别参数）
        if (serviceName.contains("Child_GgDdaWx_DdaService")) {
            spBinSize=160;
            spThreshold=150;
            binWidth = 24;
        }
        // The recognizer is built once for the thread with a fixed model name.
        recognizer = new CardTextRecognizer("djl_new_jj",
                context);
        resultSender = new OcrBridge(context,this.service);
        // 检测手机类型
        phoneType = PhoneTypeUtil.getPhoneType( context);
        Log.e(threadName,"当前手机为=" + phoneType+",spbiny="+spBinSize);
    }

    /**
     * Crops narrower than 50 * MyApp.scale use 140 instead of spThreshold. With scale 2, that
     * means widths under 100.
     */
    private int widthThreshold(int width) {
        int threshold = spThreshold;
        //图片较窄时，减弱点的排除力度
        if(width<MyApp.scale*50){
            threshold=140;
        }
        return  threshold;
    }
    /**
     * 识别自己手牌
     */
    private void recognizeSelf(Bitmap loadeaBmp1) {
        String spResult = recognizer.recognizeSpText(
                loadeaBmp1,
                "sp",
                spBinSize,
                widthMargin,
                binWidth,
                lineGap,
                scaleFactor,
                minGap,
                rowOffset
        );
        //去除无用字符
        spResult=spResult.replaceAll("[^ABCDE1-9]+", "");
        //4、最终结果
        if(spResult.length()>0) {
            // Only A–E and 1–9 remain in the result. Only the one named service with a 21- or
            // 22-character valid result gets it sent; for example, 22 passes and 23 fails. For
            // other services the flag stays false, so nothing is sent.
            int minLen=20;
            int maxLen=50;
            boolean isGgddawx=false;
            if(serviceName.contains("Child_GgDdaWx_Dda")&&spResult.length()>=20){
                minLen=21;
                maxLen=23;
                isGgddawx=true;
            }
            if(CardCodes.isValidSequence(spResult)) {
                if (spResult.length() >= minLen&&spResult.length()<maxLen&&isGgddawx) {
                    resultSender.sendHandCard("self",spResult);
                }
            }else{
                // Results that fail the sequence check are only written to the log.
                Logger.writeLog("猜测 牌值识别重复:"+spResult);
            }
        }
    }
    /**
     * 识别三方出牌
     */
    private void recognizeSide(Bitmap bitmap, String posname) {
        // Side crops use the width-dependent threshold plus fixed settings 40 and 0.
        String result = recognizer.recognizeText(
                bitmap,posname,widthThreshold(bitmap.getWidth()),rightWidth,
                40,0,scaleFactor, minGap
        );
        if (result.length() > 0) {
            if(CardCodes.isValidSequence(result)){
                //4、发送出牌结果
                if (phoneType > 0) {
                    //发送结果A
                    resultSender.forwardResult(posname,result);
                } else {
                    //发送结果B
                    resultSender.sendToService(posname,result);
                }
                Log.e("多家出牌："+posname,""+result);
            }else{
                Logger.writeLog("猜测 牌值识别重复:"+result);
            }
        }
    }
    public void setRunning(boolean running) {
        this.running = running;
        Log.e(threadName,"isLandscape="+ running);
    }

    @Override
    public void run() {
        //设置线程名
        Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
        // An interrupt during sleep, or any exception outside the recognition of one image, ends
        // the loop for good. Nothing here restarts it.
        try {
            while (true) {
                if(!running){
                    break;
                }
                long startTime=System.currentTimeMillis();
                Thread.sleep(39);
                // Hand bitmaps 500 px wide or narrower are removed and recycled without
                // recognition.
                if (dealQueue.size() > 0) {
                    synchronized (dealQueue) {
                        if (dealQueue.size() > 0 ) {
                            //取出截屏图片源
                            Bitmap dealBitmap = dealQueue.peek();
                            if (dealBitmap.getWidth() > 500) {
                                try {
                                    // A recognition error is logged per image, and the bitmap is
                                    // still removed and recycled.
                                    recognizeSelf( dealBitmap);
                                } catch (Exception e) {
                                    Log.e(threadName, "识别异常", e);
                                }
                            }
                            dealQueue.poll();
                            // 识别完成后回收图片
                            resultSender.recycleBitmap(dealBitmap);
                        }
                    }
                }
                // The four area queues follow the same peek, recognize, poll and recycle order as
                // the hand queue.
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            //取出截屏图片源
                            Bitmap leftBitmap = leftQueue.peek();
                            try {
                                recognizeSide(leftBitmap,"left");
                            } catch (Exception e) {
                                Log.e(threadName, "识别异常", e);
                            }
                            leftQueue.poll();
                            // 识别完成后回收图片
                            resultSender.recycleBitmap(leftBitmap);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            //取出截屏图片源
                            Bitmap rightBitmap = rightQueue.peek();
                            try {
                                recognizeSide(rightBitmap,"right");
                            } catch (Exception e) {
                                Log.e(threadName, "识别异常", e);
                            }
                            rightQueue.poll();
                            // 识别完成后回收图片
                            resultSender.recycleBitmap(rightBitmap);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            //取出截屏图片源
                            Bitmap popBitmap = popQueue.peek();
                            try {
                                recognizeSide(popBitmap,"pop");
                            } catch (Exception e) {
                                Log.e(threadName, "识别异常", e);
                            }
                            popQueue.poll();
                            // 识别完成后回收图片
                            resultSender.recycleBitmap(popBitmap);
                        }
                    }
                }
                if (poprQueue.size() > 0) {
                    synchronized (poprQueue) {
                        if (poprQueue.size() > 0) {
                            //取出截屏图片源
                            Bitmap iWantReplace1 = poprQueue.peek();
                            try {
                                recognizeSide(iWantReplace1,"popr");
                            } catch (Exception e) {
                                Log.e(threadName, "识别异常", e);
                            }
                            poprQueue.poll();
                            // 识别完成后回收图片
                            resultSender.recycleBitmap(iWantReplace1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ThreadOcr："+e);
            e.printStackTrace();
        }
    }
}
