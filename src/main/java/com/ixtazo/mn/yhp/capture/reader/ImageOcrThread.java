/*
 * Runs a polling loop that drains four shared static bitmap queues (own hand, left, right and
 * "pop" captures), runs OCR on each image and forwards accepted card strings through an
 * OpenCvServiceBridge. The constructor picks binarization thresholds and the OCR model from the
 * calling service's simple name, then builds the recognizer and the bridge. setLandscape(true)
 * must be called before run(), because the loop ends at once while the flag is false. Each queue
 * is handled under its own lock as peek, recognize, poll, recycle, so an image stays at the head
 * while OCR reads it and is recycled once it has been removed.
 */
package com.ixtazo.mn.yhp.capture.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr5.TextRecognizer;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.Queue;

public class ImageOcrThread implements Runnable{
    /*缓存区定义*/
    private static Queue<Bitmap> spQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.selfQueue; // 自家手牌
    private static Queue<Bitmap> leftQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;//左侧牌
    private static Queue<Bitmap> rightQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;// 右侧牌
    private static Queue<Bitmap> popQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;  //自家底牌

    /*变量区域*/
    private String threadName = "图片识别线程";
    /**
     * Built in the constructor only after the service-specific model name is chosen; both
     * recognize methods use it.
     */
    private TextRecognizer ocrEngine = null;
    private String serviceName = "";
    /**
     * Loop condition of run(): polling continues only while this is true and stops after the pass
     * in which it was seen false.
     */
    private boolean landscape = false;
    private int handsetType = 0;
    private int sideBinThreshold =160; // 定义出牌场景的二值化阈值
    private int spBinThreshold = 160; // 定义手牌场景的二值化阈值
    private int spVariant = 0;
    private int extraFlag = 0;
    private double ocrScale = 4.0;
    private int ocrMode = 1;
    /**
     * Block parameter for own-hand OCR; the three known services raise it to 25.
     */
    private int spBlock = 20;

    private int spSize = 30;
    private int sideStep = 35;
    private int sideSize = 35;
    private int spSpacing = 3;
    /*服务主进程*/
    private Service service;
    private OpenCvServiceBridge bridge;

    public ImageOcrThread(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String ocrModel ="djl_new_jj";
        // Matched with contains, so any service name containing one of these strings gets its
        // tuning; other names keep the defaults of 160/160 and the "djl_new_jj" model.
        if (serviceName.contains("Child_Wl_sjService")){
            spBlock = 25;
            sideBinThreshold = 140;
            spBinThreshold = 145;

        }else if (serviceName.contains("Child_SjService")) {
            spBlock = 25;
            sideBinThreshold = 145;
            spBinThreshold = 145;
            ocrModel ="djl_new_hlmj3";

        }
        else if (serviceName.contains("Child_Hlsj_SjService")){
            spBlock = 25;
            sideBinThreshold = 140;
            spBinThreshold = 140;
            spVariant = 101;
        }
        ocrEngine = new TextRecognizer(ocrModel, context);
        bridge = new OpenCvServiceBridge(context, service);
        /* 检测手机类型*/
        handsetType = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName, "当前手机为=" + handsetType + ",spbiny=" + spBinThreshold);
    }

    /*自家手牌识别 识别首副牌*/
    private void recognizeSp(Bitmap image){
        // The result is stripped to the characters A–E and 1–9 only, so "A1 B2-" becomes "A1B2"
        // before the checks below.
        String spOcrResult = ocrEngine.recognizeSpText(image,"sp", spBinThreshold, spSize, spBlock, spSpacing,ocrScale,ocrMode,spVariant);
        spOcrResult = spOcrResult.replaceAll("[^ABCDE1-9]+", "");
        boolean isSend =false;
        // A hand is sent only when all three hold: exactly 25 characters, a valid sequence per
        // CardCodes, and a length between 19 and 33.
        if (spOcrResult.length() == 25) {
            isSend =true;
        }
        if (CardCodes.isValidSequence(spOcrResult)) {
            if (spOcrResult.length() > 18 && spOcrResult.length() < 34){
                if (isSend){
                    bridge.sendHandCards("self", spOcrResult); // 发送手牌
                }
            }
        }else {
            // Invalid sequences are only logged and never forwarded.
            Logger.writeLog("猜测 牌值识别重复:" + spOcrResult);
        }
    }
    /*识别两侧结果 统一对象*/
    private void recognizeSide(Bitmap image,String p){
        // Unlike the own-hand path, side results are not character-filtered; an empty string is
        // ignored.
        String sideOcrResult = ocrEngine.recognizeCardText(image,p, sideBinThreshold,sideSize,40,0,ocrScale,ocrMode);
        if (sideOcrResult.length() > 0) {
            if (CardCodes.isValidSequence(sideOcrResult)){
                    // Phones detected with a positive type use sendOutcome, others sendRecognized;
                    // in the bridge both end in the same service callback.
                    if (handsetType > 0) {
                        bridge.sendOutcome(p, sideOcrResult);
                    } else {
                        bridge.sendRecognized(p, sideOcrResult);
                    }
            Log.e("多家出牌：" + p, "" + sideOcrResult);
            }else {
                Logger.writeLog("猜测 牌值识别重复:" + sideOcrResult);
            }
        }
    }

    public void setLandscape(boolean landscape) { this.landscape = landscape; Log.e(threadName, "isLandscape=" + landscape);
    }
    /*处理任务*/
    @Override
    public void run() {
        // Renames the worker thread so its logs can be told apart.
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (landscape == true) {
                long currentTime = System.currentTimeMillis();
                // Each pass sleeps 30 ms and then takes at most one image from each queue.
                Thread.sleep(30);
                // The unlocked size check avoids taking the lock on an empty queue; it is repeated
                // inside the lock because the first read may be stale by then.
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap image = spQueue.peek();//获取不删除
                            // Images 500 px wide or narrower skip OCR but are still removed and
                            // recycled below.
                            if (image.getWidth() > 500) {
                                this.recognizeSp(image); // 识别自家手牌的副牌
                            }
                            // The image is removed only after recognition finished; once recycled
                            // it must not be used again by anyone holding a reference.
                            spQueue.poll();//获取并删除
                            bridge.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap image = leftQueue.peek();//获取不删除
                            this.recognizeSide(image, "left");
                            leftQueue.poll();//获取并删除
                            bridge.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap image = rightQueue.peek();//获取不删除
                            this.recognizeSide(image, "right");
                            rightQueue.poll();//获取并删除
                            bridge.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap image = popQueue.peek();//获取不删除
                            this.recognizeSide(image, "pop");
                            popQueue.poll();//获取并删除
                            bridge.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception escaping the loop, including an interrupt during sleep, ends the
            // thread; it is printed, not rethrown.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

}
