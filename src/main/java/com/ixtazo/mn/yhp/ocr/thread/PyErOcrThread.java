/*
 * Runs a polling loop over five shared static bitmap queues and sends accepted card strings
 * through a PlateDispatcher. Images from selfQueue go through recognizePop, which reads the "sp"
 * field, filters and may patch the last card; images from spNbPopQueue go through recognizeSp,
 * which reads the "sp_nb_pop" field; left, right and pop images go through recognizeSide. The
 * constructor tunes thresholds, sizes and the OCR model from the calling service's simple name,
 * and setLandscape(true) must be called before run(). Whether anything is sent depends on the
 * service name: recognizeSp sends only for Xymj or Cnmj services, recognizePop only for Kele or
 * Cnmj services.
 */
package com.ixtazo.mn.yhp.ocr.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr12.PlateDispatcher;
import com.ixtazo.mn.ocr4.CardOcrEngine;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.Queue;

public class PyErOcrThread implements Runnable{
    /*缓存区定义*/
    private static Queue<Bitmap> spQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.selfQueue; // 自家手牌
    private static Queue<Bitmap> spNbPopQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.spNbPopQueue;
    private static Queue<Bitmap> leftQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;//左侧牌
    private static Queue<Bitmap> rightQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;// 右侧牌
    private static Queue<Bitmap> popQueue = com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;  //自家底牌

    /*变量区域*/
    private String threadName = "图片识别线程";
    private CardOcrEngine ocrEngine = null;
    private String serviceName = "";
    private boolean landscape = false;
    private int handsetType = 0;
    private int sideBinThreshold =160; // 定义出牌场景的二值化阈值
    private int spBinThreshold = 160; // 定义手牌场景的二值化阈值
    /**
     * Set to 1 for the Kele service and passed as the last argument of recognizePop's OCR call.
     */
    private int popFlag = 0;
    private int ocrScale = 0;
    private double ocrMode = 4.0;
    private int spBlock = 1;

    private int spSize = 33;
    private int sideStep = 40;
    private int sideSize = 30;
    /**
     * Used as the card width in recognizeSide and in the Cnmj length check there; 35 for both
     * tuned services.
     */
    private int spSpacing = 30;
    private int spStep = 3;
    /*服务主进程*/
    private Service service;
    private PlateDispatcher resultSender;

    public PyErOcrThread(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        String ocrModel ="djl_new_jj";
        // Kele tuning changes thresholds, sizes and popFlag; Cnmj only switches model and spacing;
        // other names keep the defaults.
        if (serviceName.contains("Child_Kele_PyErService")){
            spBinThreshold = 130;
            sideBinThreshold = 150;
            spSize = 27;
            popFlag = 1;

            sideStep = 40;

            spSpacing = 35;

            sideSize = 26;

        }
        else if (serviceName.contains("Child_Cnmj_PyErService")){
            ocrModel = "djl_cnmj_py";
            spSpacing = 35;
        }

        /*ocr流程数据*/

        ocrEngine = new CardOcrEngine(ocrModel, context);
        resultSender = new PlateDispatcher(context, service);
        /* 检测手机类型*/
        handsetType = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName, "当前手机为=" + handsetType + ",spbiny=" + spBinThreshold);
    }

    /*自家手牌识别 识别首副牌*/
    private void recognizeSp(Bitmap image){
        String  spResult;
        if (serviceName.equals("Child_Kele_PyErService")){
            // The Kele service uses a fixed threshold of 120 here instead of spBinThreshold.
            spResult = ocrEngine.recognizeSpecialField(image,"sp_nb_pop",120, sideSize,33,0,ocrMode,spBlock,ocrScale);
        }else {
            spResult = ocrEngine.recognizeSpecialField(image,"sp_nb_pop", spBinThreshold, sideSize,33,0,ocrMode,spBlock,ocrScale);
        }
        boolean isSend=false;
        // Xymj needs at least 27 characters; longer strings are cut from the front to keep the
        // last 27, e.g. 30 characters lose the first 3.
        if (serviceName.equals("Child_Xymj_PyErService") && spResult.length()>=27){
            isSend = true;
            if (spResult.length() > 27){
                int length = spResult.length() - 27;
                if (length > 0) {
                    StringBuilder builder = new StringBuilder(spResult);
                    builder.replace(0,length,"");
                    spResult = builder.toString();
                }
                Log.e("心悦刨幺","" + spResult);
            }
        }else if (serviceName.equals("Child_Cnmj_PyErService") && spResult.length()>=25){
            isSend = true;
        }
        if (CardCodes.isValidSequence(spResult)) {
            if (isSend){
                resultSender.sendResult("self", spResult);
            }
        }else {
            // Invalid sequences are logged whatever the service.
            Logger.writeLog("猜测 牌值识别重复:" + spResult);
        }
    }
    /*识别两侧结果 统一对象*/
    private void recognizeSide(Bitmap image, String p){
        int cardlength = 40;
        int cardwidth = spSpacing;
        int rotation = 0;

        // Card length 40 and rotation 0 are fixed; the width comes from spSpacing.
        String textResult = ocrEngine.recognizeCard(image,p, sideBinThreshold,cardwidth,cardlength,rotation,ocrMode,spBlock);
        if (textResult.length() > 0) {
            if (CardCodes.isValidSequence(textResult)) {
                boolean isSend = true;
                // For Cnmj, odd-length results are checked against an estimated card count, width
                // / (spSpacing × scale); e.g. 700 px, spacing 35 and scale 2.0 give 10, so odd
                // results shorter than 8 are held back, while even lengths always pass.
                if (serviceName.contains("Child_Cnmj_PyErService") && textResult.length()%2 != 0) {
                    int offset = (int) (image.getWidth() / (spSpacing * MyApp.scale));
                    if (textResult.length() < offset-2) {
                        isSend = false;
                    }
                }

                if (isSend){
                        if (handsetType > 0) {
                            resultSender.forwardPlate(p,textResult);
                        } else {
                            resultSender.sendPlate(p,textResult);
                        }
                    }
                // Valid results are logged even when the check above held them back.
                Log.e("多家出牌：" + p, "" + textResult);
            }
            else {
                Logger.writeLog("猜测 牌值识别重复:" + textResult);
            }
        }
    }
    private void recognizePop(Bitmap image){
        String spResult ;
        // Unlike recognizeSp, the result is filtered to the characters A–E and 1–9 before any
        // check.
        spResult = ocrEngine.recognizeSpecialField(image,"sp", spBinThreshold,sideStep, spSize,spStep,ocrMode,spBlock,popFlag);
        spResult = spResult.replaceAll("[^ABCDE1-9]+", ""); // 对识别出来的结果进行过滤
        boolean isSend=false;
        // Kele requires exactly 27 characters.
        if (serviceName.equals("Child_Kele_PyErService") && spResult.length()==27){
            isSend=true;
            // When the 27th character is E it is replaced: by 5, 4 or 3, whichever is first
            // missing from the whole string, else by the 26th character; e.g. a result with no 5
            // anywhere ends in "5".
            if (spResult.substring(26,27).contains("E")){
                    String joker = spResult.substring(25, 26);
                    if (!spResult.contains("5")) {
                        joker = "5";
                    } else if (!spResult.contains("4")) {
                        joker = "4";
                    } else if (!spResult.contains("3")) {
                        joker = "3";
                    }
                    StringBuilder builder = new StringBuilder(spResult);
                    builder.replace(26, 27, joker);
                    spResult =builder.toString();
            }
        }
        // Cnmj needs at least 25 characters, but the range check below still drops results longer
        // than 33.
        if (serviceName.equals("Child_Cnmj_PyErService") && spResult.length()>=25){
            isSend = true;
        }
        if (CardCodes.isValidSequence(spResult)) {
            // Besides isSend, the length must be between 19 and 33 for the hand to be sent.
            if (spResult.length() > 18 && spResult.length() < 34){
                    if (isSend){
                        resultSender.sendHand("self", spResult);
                    }
            }
        }else {
            Logger.writeLog("猜测 牌值识别重复:" + spResult);
        }
    }

    public void setLandscape(boolean landscape) { this.landscape = landscape; Log.e(threadName, "isLandscape=" + landscape);
    }
    /*处理任务*/
    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (landscape == true) {
                long currentTime = System.currentTimeMillis();
                // Each pass sleeps 39 ms and then takes at most one image from each of the five
                // queues.
                Thread.sleep(39);
                // Size is checked before and again inside the lock, because the unlocked read may
                // be stale once the lock is held.
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap image = spQueue.peek();//获取不删除
                            // Images 500 px wide or narrower skip OCR but are still removed and
                            // recycled.
                            if (image.getWidth() > 500) {
                                try {
                                    this.recognizePop(image); // 识别自家手牌的副牌
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Removed only after recognition so the head stays put while OCR reads
                            // it; after recycling it must not be used again.
                            spQueue.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (spNbPopQueue.size() > 0) {
                    synchronized (spNbPopQueue) {
                        if (spNbPopQueue.size() > 0) {
                            Bitmap spImage = spNbPopQueue.peek();//获取不删除
                            if (spImage.getWidth() > 500) {
                                try {
                                    this.recognizeSp(spImage); // 识别自家手牌的副牌
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            spNbPopQueue.poll();//获取并删除
                            resultSender.recycleBitmap(spImage);//唯一回收一次
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap image = leftQueue.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            leftQueue.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap image = rightQueue.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            rightQueue.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap image = popQueue.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popQueue.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only an interrupt during sleep or an error outside the per-image try blocks reaches
            // here, and it ends the thread.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

}
