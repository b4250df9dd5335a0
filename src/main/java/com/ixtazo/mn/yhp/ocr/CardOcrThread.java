/*
 * Runs one worker loop that takes bitmaps from four shared queues (self, left, right and pop),
 * runs OCR on each one and passes the card strings to a GameServiceBridge. The constructor picks
 * the OCR model and thresholds from the service's simple name, and setLandscape(true) must be
 * called before run(), because the loop ends once landscape is false. Each frame is peeked and
 * recognized while its queue's lock is held, then polled and handed to recycleBitmap.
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

public class CardOcrThread implements Runnable
{

    /**
     * These static fields take BitmapQueues' queue objects when the class is initialized, so every
     * instance reads the same queues.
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
     * The loop condition in run(); since it starts false, run() exits immediately unless
     * setLandscape(true) was called first.
     */
    private boolean landscape = false;

    private int phoneType = 0;

    private int left_thresholdbinny = 160;
    private int sp_thresholdbinny = 160;
    private int left_thresholdbinny2 = 0;
    private int sp_thresholdbinny2 = 0;

    public CardOcrThread(Context mContext, Service service)
    {
        gameServiceName = com.ixtazo.cardscan.service.ServiceStopper2.getContextSimpleName(mContext);
        this.service = service;
        String modelName = "djl_new_jj";
        // Matched with contains here, while recognizeAndSendSP uses equals, so only the exact name
        // both changes the thresholds and enables the 17/20 length rule.
        if(gameServiceName.contains("Child_HlmjDdzService"))
        {
            modelName = "djl_new_hlmj3";
            sp_thresholdbinny = 140;
            left_thresholdbinny = 150;
            sp_thresholdbinny2 = 10;
        }
        ocrEngine = new OcrEngine(modelName, mContext);
        resultHandler = new GameServiceBridge(mContext, service);
        phoneType = PhoneTypeUtil.getPhoneType(mContext);//手机类型
        Log.e(logTag, "当前手机为=" + phoneType + ",spbiny=" + sp_thresholdbinny);
    }

    /**
     * Reads the self hand with the "sp" key, keeps only the characters A–E and 1–9, and dispatches
     * as "self" only for the exact Child_HlmjDdzService name with a length of 17 or 20. Any other
     * service name leaves isValid false, so nothing is sent from this method.
     */
    private void recognizeAndSendSP(Bitmap bmp)
    {
        // keep only card symbols
        String code_sp = ocrEngine.recognize(bmp, "sp", sp_thresholdbinny, 1,
                sp_thresholdbinny2).replaceAll("[^ABCDE1-9]+", "");
        boolean isValid = false;
        if(gameServiceName.equals("Child_HlmjDdzService"))
        {
            if((code_sp.length() == 17 || code_sp.length() == 20))
                isValid = true;
        }
        if(CardCodes.isValidSequence(code_sp))
        {
            // The 17–20 range already includes both accepted lengths. For example, an 18-character
            // code passes this range but was already rejected by isValid.
            if(code_sp.length() > 16 && code_sp.length() < 21 && isValid)
                resultHandler.dispatchPlayText("self", code_sp);
        }
        else Logger.writeLog("猜测 牌值识别重复:" + code_sp);
    }

    /**
     * Handles the left, right and pop seats without filtering characters or checking length. A
     * non-empty code that passes isValidSequence goes to forwardPlayText when phoneType is
     * positive, and to dispatchPlayTextWithKey otherwise.
     */
    private void reconizeAndSend(Bitmap bmp, String key)
    {
        String code_o = ocrEngine.recognize(bmp, key, left_thresholdbinny, 1,
                left_thresholdbinny2);
        if(code_o.length() > 0)
        {
            if(CardCodes.isValidSequence(code_o))
            {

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
                // A 39 ms pause before each pass, after which each queue gives up at most one
                // frame.
                Thread.sleep(39);
                if(mainQueue.size() > 0)
                {
                    synchronized (mainQueue)
                    {
                        // The size is checked again under the lock, since the unlocked check may
                        // no longer hold.
                        if(mainQueue.size() > 0)
                        {
                            // Frames no wider than 500 px are skipped for OCR but still polled and
                            // recycled, so they cannot block the head of the queue.
                            Bitmap bmp = mainQueue.peek();  //bitmap队列
                            if(bmp.getWidth() > 500) recognizeAndSendSP(bmp);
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
