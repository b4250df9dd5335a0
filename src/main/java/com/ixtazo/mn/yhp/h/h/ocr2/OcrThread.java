package com.ixtazo.mn.yhp.h.h.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.mn.yhp.capture6.ResultRouter;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 无王牌局的图片识别线程
 */
public class OcrThread implements Runnable {

    // 线程标签
    private String threadLabel = "无王识别线程";

    // OCR识别引擎
    private OcrEngine engine = null;

    // 关联的服务名称
    private String serviceName = "";

    // 横竖屏标识
    private boolean landscape = false;

    // 手机类型
    private int phoneType = 0;

    // 各区域OCR阈值参数
    private int ocrThreshold = 160;
    private int binaryThreshold = 160;
    private int spThreshold = 43;

    // 屏幕缩放比例
    private double screenScale = 0;

    // OCR检测参数
    private int ocrParam = 0;

    // 自家手牌期望长度
    private int expectedLength = 27;

    // 截牌任务队列（自家、左、右、底牌）
    private static Queue<Bitmap> topQueue = BitmapQueues.topQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    // 当前运行的服务
    private Service service;

    // 结果发送器
    private ResultRouter resultSender;

    public OcrThread(Context context,Service _service){
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = _service;
        try {//下面一段为分配识别类型
            String ocrMinName = "djl_new_jj";
            if (this.serviceName.contains("Child_Dq_TsdgService")) {
                this.ocrThreshold = 150;
                this.binaryThreshold = 140;
                ocrParam = 10;
                expectedLength = 28;
                ocrMinName = "djl_douqi";
            }else if (this.serviceName.contains("Child_Dq_Jzxlmj_tsdg28Service")) {
                this.ocrThreshold = 150;
                this.binaryThreshold = 140;
                ocrParam = 10;
                expectedLength = 28;
                ocrMinName = "djl_douqi";
            }
            engine = new OcrEngine(ocrMinName,context);
            resultSender = new ResultRouter(context,_service);
            phoneType = PhoneTypeUtil.getPhoneType(context);
            Log.e(threadLabel, "当前手机为=" + phoneType + ",biny=" + binaryThreshold + ",ocr=" + ocrMinName + "," + this.serviceName + "," + this.spThreshold);
        }catch(Exception e) {e.printStackTrace();}
    }
    /** 自家手牌识别*/
    private void recognizeSelfHand(Bitmap bmp) {
        if(bmp != null) {
            String result = engine.recognize(bmp, "sp", binaryThreshold, 1, 0);
            /*判断手牌长度*/
            if(CardCodes.isValidSequence(result)) {
                if(result.length() == expectedLength) {
                    resultSender.deliverResult("self", result);
                    Log.e("手牌传递2", "result=" + result);
                }
            }
            Log.e("手牌传递3", "result=" + result+","+result.length());
        }
    }
    /** 切牌的识别与发送 */
    private void recognizeSide(Bitmap bmp,String part) {
        String result = engine.recognize(bmp, part, this.ocrThreshold, 1, ocrParam);
        if(result.length() > 0) {
            if(result.length() < 17) {
                if(CardCodes.isValidSequence(result)) {
                    boolean flag = result.length() < 17;
                    if(flag) {
                        // 按手机类型选择发送方式
                        if(phoneType > 0) {
                            resultSender.forwardCommand(part, result);
                        }else {
                            resultSender.deliverCommand(part, result);
                        }
                    }
                }
            }
        }
    }


    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(threadLabel, "isLandscape=" + landscape);
    }


    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while(landscape) {
                long startTime = System.currentTimeMillis();
                Thread.sleep(35);

                // 缩放比例
                if(screenScale == 0) screenScale = MyApp.scale;

                // 自家手牌识别
                if(topQueue.size() > 0) {
                    synchronized(topQueue) {
                        if(topQueue.size() > 0) {
                            Bitmap bmp = topQueue.peek();
                            if(bmp.getWidth() > 500) {
                                recognizeSelfHand(bmp);
                            }
                            topQueue.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }

                // 左边家识别
                if(leftQueue.size() > 0) {
                    synchronized(leftQueue) {
                        if(leftQueue.size() > 0) {
                            Bitmap bmp = leftQueue.peek();
                            recognizeSide(bmp,"left");
                            leftQueue.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }
                // 右边家识别
                if(rightQueue.size() > 0) {
                    synchronized(rightQueue) {
                        if(rightQueue.size() > 0) {
                            Bitmap bmp = rightQueue.peek();
                            recognizeSide(bmp,"right");
                            rightQueue.poll();
                            resultSender.recycleBitmap(bmp);
                        }
                    }
                }
                //底牌牌识别
                if(popQueue.size() > 0) {
                    synchronized(popQueue) {
                        if(popQueue.size() > 0) {
                            Bitmap bmp = popQueue.peek();
                            recognizeSide(bmp,"pop");
                            popQueue.poll();
                            resultSender.recycleBitmap(bmp);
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
