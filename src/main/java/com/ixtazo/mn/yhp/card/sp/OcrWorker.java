/*
 * A background consumer that takes captured card images from the shared BitmapQueues, runs
 * OcrEngine on them and hands checked card strings to CardDispatcher. The player's own hand comes
 * from selfQueue, which SpReader fills with stable hand crops. The left, right and pop queues go
 * through recognizeSide instead. run visits all four queues every 39 ms and owns each bitmap it
 * takes: the bitmap is recognised while still at the head of its queue, then removed and recycled.
 * setLandscape(true) must be called before the thread starts, otherwise run returns at once.
 */
package com.ixtazo.mn.yhp.card.sp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.Queue;

public class OcrWorker implements Runnable {

    private String logTag="图片识别线程";

    //OCR识别
    private OcrEngine ocrEngine = null;
    //识别点数大小,识别范围
    private int leftRoiSize=160;
    private int spRoiSize=160;
    private int phoneType=0;
    private int spBian =0, sp_biaex=0;
    /**
     * Passed as the last OcrEngine argument for the own hand. It stays 0 except for
     * Child_Lhdzd_DzdService, which sets 20.
     */
    private int saoli=0;
    private double sf=4.0;
    private String serviceName="";
    private int mode=1;
    private int cardWidthCount1=30;
    private int cardWidthCount2=30;
    private int bottom_roixn=35;
    private int roiStep=3;

    //自己手牌图片队列
    private static Queue<Bitmap> sp_queue = BitmapQueues.selfQueue;
    //左玩家出牌序列
    private static Queue<Bitmap> sp_queue_de_left = BitmapQueues.leftQueue;
    //右玩家出牌序列
    private static Queue<Bitmap> sp_queue_de_right = BitmapQueues.rightQueue;
    //弹出界面出牌序列
    private static Queue<Bitmap> sp_queue_de_pop = BitmapQueues.popQueue;
    //检测是否继续
    private boolean isLandscape = false;

    private Service service;
    private CardDispatcher test;
    public OcrWorker(Context context, Service service) {
        serviceName=ServiceStopper2.getContextSimpleName(context);
        this.service=service;
        //初始化 识别库
        String assetFileName = "djl_new_jj";

        // The asset name selects the OCR model. Child_Lhdzd_DzdService keeps the default asset but
        // sets saoli, while C_Xianyi_Dzd27Service switches the asset.
        if (serviceName.contains("Child_Lhdzd_DzdService")){
            cardWidthCount1=27;
            saoli=20;
        }else if (serviceName.contains("C_Xianyi_Dzd27Service")){
            cardWidthCount1=27;
             assetFileName = "djl_new_xianyi2";
        }
        ocrEngine = new OcrEngine(assetFileName,context);
        test = new CardDispatcher(context, service);
        phoneType= PhoneTypeUtil.getPhoneType(context);
        Log.e(logTag,"当前手机为="+phoneType+",spbiny="+ spRoiSize);
    }
    //识别自己的手牌
    private void recognizeSelf(Bitmap outImg) {
        // Own-hand OCR uses the sp area type, a 160 px ROI size, mode 1 and the per-service saoli
        // value.
        String result = ocrEngine.recognize(outImg, "sp", spRoiSize, mode, saoli);

        boolean lengthOk=false;
        // Every character except A to E and 1 to 9 is removed before checking, e.g. "A 3,B9 "
        // becomes "A3B9".
        result=result.replaceAll("[^ABCDE1-9]+","");
        // lengthOk holds only for the two routed service names with exactly 27 characters. 27 lies
        // inside the 18 to 34 window below, so that window is always met when lengthOk holds.
        // Results for other services are never sent.
        if (serviceName.equals("Child_Lhdzd_DzdService")&&result.length()==27){
            lengthOk=true;
        }else  if (serviceName.equals("C_Xianyi_Dzd27Service")&&result.length()==27){
            lengthOk=true;
        }
        // Invalid sequences go to the log file instead of being sent. A valid sequence with the
        // wrong length is dropped without a log entry.
        boolean validSequence=CardCodes.isValidSequence(result);
        if (validSequence){
            if (result.length()>18&&result.length()<34&&lengthOk){
                test.sendResult("self", result);
            }
        }else {
            Logger.writeLog("猜测 牌值识别重复" + ":" + result);
        }
    }

    private int top_roixn=35,sideRoiOff=0;
    private void recognizeSide(Bitmap conversionLeft,String type) {
        // Side areas use leftRoiSize 160 and sideRoiOff 0. The type string serves both as the OCR
        // area and as the mode label forwarded to the service.
        String result = ocrEngine.recognize(conversionLeft, type, leftRoiSize,mode,sideRoiOff);
        if (result.length()> 0) {
            boolean validSequence=CardCodes.isValidSequence(result);
            if (validSequence){
                // Both branches end in CardDispatcher.sendCards; phoneType only changes which
                // entry point is used.
                if (phoneType>0){
                    test.relayCards(type, result);
                }else {
                    test.sendCards(type, result);
                }
                Log.e("多家出牌："+type,""+result);
            }else {
                Logger.writeLog("猜测 牌值识别重复" + ":" + result);
            }
        }
    }
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        //设置线程的名称
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // isLandscape is read once per pass, so clearing it ends the loop after the current
            // pass. The try wraps the whole loop, so any exception also ends the thread.
            while (isLandscape) {
                System.currentTimeMillis();
                Thread.sleep(39);

                Bitmap bitmapTemps = null;

                // The size is checked before locking so an empty queue is skipped without taking
                // the lock. It is checked again inside, because another thread may have drained
                // the queue in between.
                if (sp_queue.size() > 0) {
                    synchronized (sp_queue) {
                        if (sp_queue.size() > 0) {
                            // Images 500 px wide or narrower are not recognised, but they are
                            // still polled and recycled like the rest.
                            bitmapTemps = sp_queue.peek();
                            if (bitmapTemps.getWidth()> 500 ) {
                                recognizeSelf(bitmapTemps);
                            }
                            sp_queue.poll();
                            test.recycleBitmap(bitmapTemps);
                        }
                    }
                }
                if (sp_queue_de_left.size() > 0) {
                    synchronized (sp_queue_de_left) {
                        if (sp_queue_de_left.size() > 0) {
                            Bitmap bitmapTemp = sp_queue_de_left.peek();
                            recognizeSide(bitmapTemp,"left");
                            sp_queue_de_left.poll();
                            test.recycleBitmap(bitmapTemp);
                        }
                    }
                }
                if (sp_queue_de_right.size() > 0) {
                    synchronized (sp_queue_de_right) {
                        if (sp_queue_de_right.size() > 0) {
                            Bitmap bitmapTemp = sp_queue_de_right.peek();
                            recognizeSide(bitmapTemp,"right");
                            sp_queue_de_right.poll();
                            test.recycleBitmap(bitmapTemp);
                        }
                    }
                }
//              pop界面处理
                if (sp_queue_de_pop.size() > 0) {
                    synchronized (sp_queue_de_pop) {
                        if (sp_queue_de_pop.size() > 0) {
                            Bitmap bitmapTemp = sp_queue_de_pop.peek();
                            recognizeSide(bitmapTemp,"pop");
                            sp_queue_de_pop.poll();
                            test.recycleBitmap(bitmapTemp);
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
