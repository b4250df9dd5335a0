/*
 * Runs one worker loop that takes bitmaps from four shared queues (self, left, right and pop),
 * runs OCR on each one and passes the recognized card strings to a GameServiceBridge. The
 * constructor picks the OCR model and thresholds from the running service's simple name.
 * setLandscape(true) must be called before run(), because the loop stops as soon as landscape is
 * false. Each bitmap is processed under its queue's lock, removed only after recognition, then
 * handed to recycleBitmap.
 */
package com.ixtazo.mn.yhp.ocr;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;

import java.util.Queue;

/**
 * Same polling loop as CardOcrThread but with its own thresholds, accepted code lengths and
 * CardCodes.isValidSequence.
 */
public class CardOcrSirThread implements Runnable
{

    /**
     * These static fields take the queue objects BitmapQueues holds when this class is
     * initialized, so every instance drains the same four queues.
     */
    private static Queue<Bitmap> mainQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String logTag = "图片识别线程";
    private OcrEngine ocrEngine = null;
    private Service service;
    private GameServiceBridge resultHandler;
    private String gameServiceName = "";

    /**
     * run() loops only while this is true, and it starts false, so run() returns at once unless
     * setLandscape(true) was called first.
     */
    private boolean landscape = false;

    private int phoneType = 0;

    /**
     * Used as the recognition threshold for the left, right and pop seats, while sp_thresholdbinny
     * is used for the self hand; both are 160 unless the service name below overrides them.
     */
    private int left_thresholdbinny = 160;
    private int sp_thresholdbinny = 160;
    private int left_thresholdbinny2 = 0;
    private int sp_thresholdbinny2 = 0;
    private double to_lwscale = 4;
    private int setspace = 1;
    private int sp_thresholdbinny3_len = 30;
    private int buyingcard_len = 30;
    private int left_thresholdbinny3_len = 35;
    private int right_thresholdbinny3_len = 35;
    private int sirjj_paichu = 3;
    private int left_thresholdbinny2_num = 0;
    private int sp_thresholdbinny2_num = 0;

    public CardOcrSirThread(Context mContext, Service service)
    {
        // The simple service name chooses the OCR model and thresholds here, and decides in
        // reconizeAndSend(Bitmap) which code lengths are accepted.
        gameServiceName = com.ixtazo.cardscan.service.ServiceStopper2.getContextSimpleName(mContext);//当前服务名称
        this.service = service;
        String modelName = "djl_new_jj";
        // This test uses contains, but reconizeAndSend(Bitmap) compares with equals, so a longer
        // name that merely contains this text gets the hlmj3 model and thresholds but is checked
        // against its own exact name there.
        if(gameServiceName.contains("Child_HlmjDdzSirService"))
        {
            modelName = "djl_new_hlmj3";
            sp_thresholdbinny = 114;
            left_thresholdbinny = 140;
            sp_thresholdbinny3_len = 27;
            sp_thresholdbinny2_num = 14;
        }
        ocrEngine = new OcrEngine(modelName, mContext);
        resultHandler = new GameServiceBridge(mContext, service);
        phoneType = PhoneTypeUtil.getPhoneType(mContext);//手机类型
        Log.e(logTag, "当前手机为=" + phoneType + ",spbiny=" + sp_thresholdbinny);
    }

    /**
     * Reads the self hand with the "sp" key and strips every character outside A–E and 1–9. A code
     * is dispatched as "self" only when the service is one of the two names below, the length is
     * 25 or 33, and CardCodes.isValidSequence accepts it. Under any other service name, a valid
     * code is silently dropped and an invalid one is logged.
     */
    private void reconizeAndSend(Bitmap bmp)
    {

        // keep only card symbols
        String code = ocrEngine.recognize(bmp, "sp", sp_thresholdbinny, 1,
                sp_thresholdbinny2_num).replaceAll("[^ABCDE1-9]+", "");
        boolean isValid = false;
        if(gameServiceName.equals("Child_HlmjDdzSirService"))
        {
            if((code.length() == 25 || code.length() == 33))
                isValid = true;
        }
        else if(gameServiceName.equals("C_Xianyi_DdzSirService"))
        {
            if((code.length() == 25 || code.length() == 33))
                isValid = true;
        }
        if(CardCodes.isValidSequence(code))
        {
            // Both accepted lengths, 25 and 33, lie inside the 19–33 range, so isValid alone
            // decides here. For example, a 24-character code fails at isValid even though it would
            // pass the range check.
            if(code.length() > 18 && code.length() < 34 && isValid) resultHandler.dispatchPlayText("self", code);
        }
        else Logger.writeLog("猜测 牌值识别重复:" + code);
    }

    /**
     * Reads another seat's played cards with the seat key as the engine key. This path applies no
     * character filter and no length rule: any non-empty result that CardCodes.isValidSequence
     * accepts is sent.
     */
    private void reconizeAndSend(Bitmap bmp, String key)
    {
        String code_o = ocrEngine.recognize(bmp, key, left_thresholdbinny, 1,
                left_thresholdbinny2_num);
        if(code_o.length() > 0)
        {
            if(CardCodes.isValidSequence(code_o))
            {

                // A positive phone type sends through forwardPlayText, and zero or a negative
                // value sends through dispatchPlayTextWithKey; both receive the same key and code.
                if(phoneType > 0)
                    resultHandler.forwardPlayText(key, code_o);
                else resultHandler.dispatchPlayTextWithKey(key, code_o);

                Log.e("多家出牌：" + key, "" + code_o);
            }
            else Logger.writeLog("猜测 牌值识别重复:" + code_o);
        }
    }

    public void setLandscape(boolean isLandscape)
    {
        this.landscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try
        {
            while (landscape)
            {
                System.currentTimeMillis();
                // Every pass sleeps 39 ms, then services each queue at most once, so a queue that
                // receives frames faster than that builds up a backlog.
                Thread.sleep(39);
                if(mainQueue.size() > 0)
                {
                    synchronized (mainQueue)
                    {
                        // The size is checked again inside the lock because the unlocked check
                        // above can be stale by the time the lock is held.
                        if(mainQueue.size() > 0)
                        {
                            // The frame is peeked rather than polled, so it stays at the head
                            // until recognition finishes. Frames 500 px wide or narrower skip OCR
                            // but are still removed and recycled.
                            Bitmap bmp = mainQueue.peek();  //bitmap队列
                            if(bmp.getWidth() > 500)
                                reconizeAndSend(bmp);
                            mainQueue.poll();
                            resultHandler.recycleBitmap(bmp);
                        }
                    }
                }
                if(leftQueue.size() > 0)
                {
                    synchronized (leftQueue)
                    {
                        if(leftQueue.size() > 0)
                        {
                            Bitmap bmp = leftQueue.peek();  //bitmap队列
                            // The left, right and pop blocks follow the same peek, recognize, poll
                            // and recycle steps and differ only in their queue and key.
                            reconizeAndSend(bmp, "left");
                            leftQueue.poll();
                            resultHandler.recycleBitmap(bmp);
                        }
                    }
                }
                if(rightQueue.size() > 0)
                {
                    synchronized (rightQueue)
                    {
                        if(rightQueue.size() > 0)
                        {
                            Bitmap bmp = rightQueue.peek();  //bitmap队列
                            reconizeAndSend(bmp, "right");
                            rightQueue.poll();
                            resultHandler.recycleBitmap(bmp);
                        }
                    }
                }
                if(popQueue.size() > 0)
                {
                    synchronized (popQueue)
                    {
                        if(popQueue.size() > 0)
                        {
                            Bitmap bmp = popQueue.peek();  //bitmap队列
                            reconizeAndSend(bmp, "pop");
                            popQueue.poll();
                            resultHandler.recycleBitmap(bmp);
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
