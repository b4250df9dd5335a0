/*
 * Runs a background loop that turns queued screen bitmaps into card text. While the landscape flag
 * is true, each pass sleeps 35 ms, then takes at most one bitmap from each of three shared queues
 * (self, left, right). It runs OCR on the bitmap, checks the text, and hands valid text to a
 * ResultDispatcher before removing and recycling the bitmap. setLandscape(true) must be called
 * before run(); otherwise the loop ends at once.
 */
package com.ixtazo.mn.yhp.ocr.dispatch;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr7.CardOcrEngine2;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
    /**
     * The queue references are static aliases of the BitmapQueues fields, so every instance of
     * this class drains the same three queues.
     */
    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private String threadName ="图片识别线程";
    private CardOcrEngine2 ocrEngine = null;
    private String deviceTag="";
    private boolean landscape = false;
    private int handMode = 0;
    private int leftBinary = 160;
    private int spBinary = 160;
    private double  ocrScale = 4;
    private int spMode = 1;
    private int leftMode= 1;
    private int leftThreshold =30;
    private double matchRatio = 0.85;
    private double screenScale = 0;
    private int spOffset =0;
    private int spHeight = 35;
    private int spDirection = 0;

    private Service service;
    private ResultDispatcher resultDispatcher;

    public OcrThread(Context context,Service service) {
        deviceTag= ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            // spBinary and leftBinary are set to the values they already hold, so for a context
            // whose simple name contains ChildLzDdzService only leftThreshold changes, from 30 to
            // 43.
            if(deviceTag .contains("ChildLzDdzService")){
                spBinary =160;
                leftBinary =160;
                leftThreshold =43;
            }

            // If any step in this block throws, the exception is printed and the fields after it
            // keep their defaults. For example, ocrEngine can stay null.
            ocrEngine = new CardOcrEngine2("djl_new_jj", context);
            resultDispatcher = new ResultDispatcher(context,service);
            // handMode later picks between dispatchResultDirect and dispatchResult in
            // recognizeRegion.
            handMode= PhoneTypeUtil.getPhoneType(context);
            Log.e(threadName,"当前手机为="+handMode+",biny="+spBinary+",ocr=djl_new_jj,"+deviceTag+","+leftThreshold);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void recognizeSelf(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String spText = ocrEngine.recognizeSpText(bitmap, "sp", spBinary, spHeight, 20, 3, ocrScale, spMode, spOffset);
        // Text passes when it is 13 to 20 characters long and CardCodes accepts it. It must also
        // be at least 15 characters, unless the tag contains "Sd" or "Lz". A 14-character result
        // is dispatched for a tag containing "Lz" and dropped for other tags. The ">10" test is
        // already implied by ">12".
        boolean isValid = spText.length()>12 &&spText.length()<21 && CardCodes.isValidSequence(spText) &&spText.length() > 10 && (spText.length() >= 15||deviceTag .contains("Sd")||deviceTag .contains("Lz") ) ;
        if (isValid) {
            resultDispatcher.dispatchLongResult("self", spText);
        }

    }
    private void recognizeRegion(Bitmap bitmap, String position) {
        String result = ocrEngine.recognizeText(bitmap, position, leftBinary, leftThreshold, 20, 0, ocrScale, leftMode);
        // Region text passes when it is 1 to 20 characters long and CardCodes accepts it as a card
        // sequence.
        boolean isValid = result.length()>0&&result.length()<21&&CardCodes.isValidSequence(result) &&result.length()<21;
        if (isValid) {
            // In ResultDispatcher both branches end in dispatchResult, so handMode does not change
            // what is delivered.
            if (handMode > 0) {
                resultDispatcher.dispatchResultDirect(position, result);
            } else {
                resultDispatcher.dispatchResult(position, result);
            }
        }
    }
    /**
     * run() reads this flag once per pass, so setting it to false stops the loop after the pass in
     * progress.
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(threadName,"isLandscape="+isLandscape);
    }

    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (landscape) {
                System.currentTimeMillis();
                // Each pass handles at most one bitmap per queue, so each queue is drained at
                // roughly one bitmap per 35 ms plus OCR time.
                Thread.sleep(35);
                if(screenScale==0){
                    screenScale = MyApp.scale;
                }
                // 处理 self 队列
                if (selfQueue.size() > 0) {
                    // The size is checked again under the lock, because another thread may have
                    // emptied the queue between the unlocked check and acquiring the lock.
                    synchronized (selfQueue) {
                        if (selfQueue.size() > 0) {
                            Bitmap bitmap = selfQueue.peek();
                            // Bitmaps 500 pixels wide or narrower skip OCR but are still polled
                            // and recycled, so they do not block the queue.
                            if(bitmap.getWidth()>500){
                                recognizeSelf(bitmap);
                            }
                            // The bitmap stays at the head of the queue during OCR and is removed
                            // only afterwards. It is recycled after removal, so no queued bitmap
                            // is already recycled.
                            selfQueue.poll();
                            resultDispatcher.recycleBitmap(bitmap);
                        }
                    }
                }
                // 处理左侧队列
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            recognizeRegion(bitmap, "left");
                            leftQueue.poll();
                            resultDispatcher.recycleBitmap(bitmap);
                        }
                    }
                }
                // 处理右侧队列
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            recognizeRegion(bitmap, "right");
                            rightQueue.poll();
                            resultDispatcher.recycleBitmap(bitmap);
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
