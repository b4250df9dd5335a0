/*
 * Runs a polling loop over four shared static bitmap queues (own-hand card captures, left, right
 * and "pop"), running OCR on each image and sending accepted card strings through a
 * PlateDispatcher. The constructor tunes thresholds and padding from the calling service's simple
 * name and builds the engine and dispatcher inside a try block, so a failure there is only printed
 * and leaves later fields unset. setLandscape(true) must be called before run(). Each image is
 * handled under its queue's lock as peek, recognize, poll, recycle, and every recognize call has
 * its own try so one failing image does not stop the loop.
 */
package com.ixtazo.mn.yhp.ocr.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.ocr12.PlateDispatcher;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.Queue;

public class DjlOcrThread implements Runnable{
    /*缓存区定义*/
    private static Queue<Bitmap> spBitmaps = com.ixtazo.mn.yhp.thread.util.BitmapQueues.spCardQueue; // 自家手牌
    private static Queue<Bitmap> leftBitmaps = com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;//左侧牌
    private static Queue<Bitmap> rightBitmaps = com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;// 右侧牌
    private static Queue<Bitmap> popBitmaps = com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;  //自家底牌

    /*变量区域*/
    private String threadName = "无王识别线程";
    private OcrEngine ocrEngine = null;
    private String serviceName = "";
    private boolean landscape = false;
    private int handsetType = 0;
    private int sideBinThreshold =160; // 定义出牌场景的二值化阈值
    private int spBinThreshold = 160; // 定义手牌场景的二值化阈值
    /**
     * Only appears in the constructor's log line.
     */
    private int popThreshold = 43;
    /**
     * Copied from MyApp.scale on the first pass where it is still 0, and retried each pass until
     * it becomes nonzero.
     */
    private double screenScale = 0.0;
    private int sidePadding =0;
    /**
     * The exact length an own-hand result needs to be sent; it is 27 both by default and for the
     * Kele service.
     */
    private int expectedLength = 27;
    /*服务主进程*/
    private Service service;
    private PlateDispatcher resultSender;

    public DjlOcrThread(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        try {
            // Any service name containing this string gets the tuned thresholds and a side padding
            // of 10; all others keep 160/160 and no padding.
            if (serviceName.contains("Child_Kele_PyService")){
                sideBinThreshold = 145;
                spBinThreshold = 130;
                sidePadding = 10;
                expectedLength = 27;
            }
            // If anything above throws, the engine stays null and each recognize call then throws,
            // which run() catches per image.
            ocrEngine = new OcrEngine("djl_new_jj", context);
            resultSender = new PlateDispatcher(context, service);
            /* 检测手机类型*/
            handsetType = PhoneTypeUtil.getPhoneType(context);
            Log.e(threadName, "当前手机为=" + handsetType + ",biny=" + spBinThreshold + ",ocr="+"djl_new_jj"+"," + serviceName +","+popThreshold);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*自家手牌识别*/
    private void recognizeSp(Bitmap image){
        if (image != null) {
            String spResult = ocrEngine.recognize(image,"sp", spBinThreshold,1,0);
            if (CardCodes.isValidSequence(spResult)){
                // For a Kele service, a 26-character result from an image 1231–1249 px wide has
                // its last character repeated, e.g. "…7X" becomes "…7XX", giving 27 characters so
                // it matches expectedLength.
                if (serviceName.contains("Child_Kele_Py") && spResult.length()==26 && image.getWidth()>1230 && image.getWidth()<1250) {
                    spResult = spResult + spResult.substring(25, 26);
                }
                // Shorter or longer valid results are not sent, only logged below.
                if (spResult.length()==expectedLength) {
                    resultSender.sendHand("self", spResult);
                    Log.e("手牌传递2", "result=" + spResult);
                }
            }
            // Logs every result with its length, including invalid ones.
            Log.e("手牌传递3", "result=" + spResult + "," + spResult.length());
        }
    }
    /*识别两侧结果 统一对象*/
    private void recognizeSide(Bitmap image,String p){
        String textResult = ocrEngine.recognize(image,p, sideBinThreshold,1,sidePadding);
        // Only results of 1 to 16 characters are considered; longer ones are dropped silently.
        if (textResult.length() > 0 && textResult.length() < 17) {
            if (CardCodes.isValidSequence(textResult)) {
                if (textResult.length() < 17){
                    // Phones with a positive detected type use forwardPlate, others sendPlate.
                    if (handsetType > 0) {
                        resultSender.forwardPlate(p,textResult);
                    } else {
                        resultSender.sendPlate(p,textResult);
                    }
                }
            }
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
                // Each pass sleeps 35 ms and then takes at most one image from each queue.
                Thread.sleep(35);
                if (this.screenScale == 0) {
                    this.screenScale = MyApp.scale;
                }
                // Size is checked before and again inside the lock, because the first unlocked
                // read may be stale once the lock is held.
                if (spBitmaps.size() > 0) {
                    synchronized (spBitmaps) {
                        if (spBitmaps.size() > 0) {
                            Bitmap image = spBitmaps.peek();//获取不删除
                            // Images 500 px wide or narrower skip OCR but are still removed and
                            // recycled.
                            if (image.getWidth() > 500) {
                                // Exceptions from OCR are caught here so the image is still polled
                                // and recycled and the loop keeps running.
                                try {
                                    this.recognizeSp(image); // 识别自家手牌的副牌
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Removed only after recognition so the head stays in place while OCR
                            // reads it; after recycling it must not be used.
                            spBitmaps.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (leftBitmaps.size() > 0) {
                    synchronized (leftBitmaps) {
                        if (leftBitmaps.size() > 0) {
                            Bitmap image = leftBitmaps.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "left");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            leftBitmaps.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (rightBitmaps.size() > 0) {
                    synchronized (rightBitmaps) {
                        if (rightBitmaps.size() > 0) {
                            Bitmap image = rightBitmaps.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "right");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            rightBitmaps.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
                if (popBitmaps.size() > 0) {
                    synchronized (popBitmaps) {
                        if (popBitmaps.size() > 0) {
                            Bitmap image = popBitmaps.peek();//获取不删除
                            try {
                                this.recognizeSide(image, "pop");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popBitmaps.poll();//获取并删除
                            resultSender.recycleBitmap(image);//唯一回收一次
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached for an interrupt during sleep or an error outside the per-image try blocks;
            // the thread then ends.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

}
