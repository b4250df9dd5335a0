/*
 * Runs the same 35 ms polling loop as the dispatch OcrThread, but also drains a fourth pop queue
 * and delivers results through a CardRecognizer. For tags containing Child_HggameDdz, it uses a
 * different OCR model and thresholds. It also matches two image templates against the bitmap and
 * puts one "E" in front of the text for each match. The templates are loaded lazily on first use
 * and cached in fields. setLandscape(true) must be called before run(), and the loop stops at the
 * first exception.
 */
package com.ixtazo.mn.yhp.ocr.layout;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr7.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.ocr11.CardRecognizer;

import java.util.Queue;

import org.opencv.core.Mat;

public class OcrRecognitionThread implements Runnable {
    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadName ="图片识别线程";
    private OcrEngine ocrEngine = null;
    private String deviceTag="";
    private boolean landscape = false;
    private int handMode = 0;
    private int defaultBinary = 160;
    private int spBinary = 160;
    private double  ocrScale = 4.0;
    private int spMode = 1;
    private int outMode= 1;
    private int spThreshold =30;
    private double matchRatio = 0.85;
    private double screenScale = 0;
    private int spOffset =0;
    private int spHeight = 35;
    private int spDirection = 0;
    /**
     * This field is created first and outside the try, so it exists even if OCR engine setup
     * fails.
     */
    private CardRecognizer resultDispatcher;
    private Context context;
    /**
     * These stay null until first needed. Once loaded, each is kept for the life of the thread.
     */
    private Mat spTemplateE1 = null;
    private Mat spTemplateE2 = null;
    private Mat outTemplateE1 = null;
    private Mat outTemplateE2 = null;
    private Service service;

    public OcrRecognitionThread(Context context,Service service) {
        resultDispatcher = new CardRecognizer(context,service);
        deviceTag= ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        String defaultOcr = "djl_new_jj";
        try {

            // Hggame tags lower the binarization thresholds, use ocrScale 2 and spMode 2, and load
            // the "djl_hggame" model instead of the default.
            if(deviceTag .contains("Child_HggameDdz")){
                spBinary =125;
                defaultBinary =130;
                spThreshold =25;
                ocrScale=2;
                spMode=2;
                defaultOcr = "djl_hggame";
            }

            ocrEngine = new OcrEngine(defaultOcr, context);
            handMode= PhoneTypeUtil.getPhoneType(context);
            Log.e(threadName,"当前手机为="+handMode+",biny="+spBinary+",ocr="+defaultOcr+","+deviceTag+","+spThreshold);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only a tag containing Child_BfedyDdzService changes the threshold. spDirection is 0 and is
     * never reassigned, so any positive width gives 140, and width 0 gives 180. Other tags use
     * defaultBinary: 160, or 130 for Hggame.
     */
    private int binaryForWidth(int width) {
        int branch = defaultBinary;
        if (deviceTag.contains("Child_BfedyDdzService")) {
            if (width>spDirection){
                branch = 140;
            }else {
                branch = 180;
            }
        }
        return branch;
    }


    private void recognizeSelf(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        String spText = ocrEngine.recognizeSpecial(bitmap, "sp", spBinary, spHeight, 20, 3, ocrScale, spMode, spOffset);
        // Template matching runs only for Hggame tags, and only when the OCR text is already
        // longer than 14 characters.
        if(deviceTag .contains("Child_HggameDdz")  &&spText.length() >14 ){
            // Both templates load together, and only once MyApp.scale is positive. While the scale
            // is still 0, they remain null for that call.
            if(MyApp.scale>0&&spTemplateE1==null){
                // The A1 and ErA1 tags use a different second template from the other Hggame tags.
                // The first template file is the same for all of them.
                if(deviceTag .contains("Child_HggameDdzA1")||deviceTag .contains("Child_HggameDdzErA1")){
                    spTemplateE1 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_ddz_sp_e1.png");
                    spTemplateE2 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_ddz_sp_e2.png");
                }else {
                    spTemplateE1 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_ddz_sp_e1.png");
                    spTemplateE2 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_sp_mb_e2.png");
                }

           }
            boolean mb1=TemplateMatchHelper.containsMatch(spTemplateE1, bitmap,"SP_E1");
            boolean mb2=TemplateMatchHelper.containsMatch(spTemplateE2, bitmap,"SP_E2");
            // Each matching template adds one "E" to the front, so 0 to 2 are added. A
            // 15-character OCR result with both matches becomes 17 characters.
            String hg="";
            if(mb1){
                hg=hg+"E";
            }
            if(mb2){
                hg=hg+"E";
            }
            spText=hg+spText;
        }
        // Only exact lengths 17 or 20 pass. An 18-character result is dropped even if the card
        // codes are valid.
        boolean isValid = (spText.length() ==17 || spText.length() ==20) && CardCodes.isValidSequence(spText) ;
        if (isValid) {
            resultDispatcher.dispatchResult("self", spText);
        }

    }
    private void recognizeRegion(Bitmap bitmap, String position) {
        String result = ocrEngine.recognize(bitmap, position, binaryForWidth(bitmap.getWidth()), spThreshold, 20, 0, ocrScale, outMode);
        // This applies only to narrow bitmaps, width below MyApp.scale*100 (below 200 pixels at
        // scale 2.0), and only while getRemaining() is positive.
        if(deviceTag .contains("Child_HggameDdz")  &&bitmap.getWidth()<MyApp.scale*100  &&resultDispatcher.getRemaining()>0){
            // "Child_HggameDdzErA1" does not contain "Child_HggameDdzA1", so only the A1 tag uses
            // the ddz_out templates here, and ErA1 uses the mb ones. Each template is loaded
            // separately when null, with no check that the scale is positive.
            if(deviceTag .contains("Child_HggameDdzA1")){
                if(outTemplateE1==null){
                    outTemplateE1 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_ddz_out_e1.png");
                }
                if(outTemplateE2==null){
                    outTemplateE2 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_ddz_out_e2.png");
                }
            }else {
                if(outTemplateE1==null){
                    outTemplateE1 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_out_mb_e1.png");
                }
                if(outTemplateE2==null){
                    outTemplateE2 =TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context, "hg/hg_out_mb_e2.png");
                }
            }
            Boolean mb1=TemplateMatchHelper.containsMatch(outTemplateE1, bitmap,"OUT_E1");
            Boolean mb2=TemplateMatchHelper.containsMatch(outTemplateE2, bitmap,"OUT_E2");
            String hg="";
            if(mb1){
                hg=hg+"E";
            }
            if(mb2){
                hg=hg+"E";
            }
            // Any template match throws away the OCR text, so the result becomes "E" or "EE"
            // alone.
            if(mb1||mb2){
                result="";
            }
            result=hg+result;
            Log.e("哈狗E",""+result+"");
       }
        // The same 1-to-20-character check as the self path, so an "E"-only result is delivered
        // only if CardCodes accepts it.
        boolean isValid = result.length()>0&&result.length()<21&&CardCodes.isValidSequence(result) &&result.length()<21;
        if (isValid) {
            // handMode from PhoneTypeUtil picks forwardData or dispatchData on the CardRecognizer.
            if (handMode > 0) {
                resultDispatcher.forwardData(position, result);
            } else {
                resultDispatcher.dispatchData(position, result);
            }
        }
    }
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(threadName,"isLandscape="+isLandscape);
    }

    /**
     * The queues are served in a fixed order each pass (self, left, right, pop), taking at most
     * one bitmap from each.
     */
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35);
                if(screenScale==0){
                    screenScale = MyApp.scale;
                }
                // 处理 self 队列
                if (selfQueue.size() > 0) {
                    synchronized (selfQueue) {
                        if (selfQueue.size() > 0) {
                            Bitmap bitmap = selfQueue.peek();
                            // Bitmaps 500 pixels wide or narrower skip OCR but are still removed
                            // and recycled.
                            if(bitmap.getWidth()>500){
                                recognizeSelf(bitmap);
                            }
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
                // 处理 pop 队列
                if (popQueue.size() > 0) {
                    // As with the other queues, the size is re-checked under the lock, and the
                    // bitmap is removed only after recognition and then recycled.
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            recognizeRegion(bitmap, "pop");
                            popQueue.poll();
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
