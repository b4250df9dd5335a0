/*
 * Runs OCR on card images from shared bitmap queues and forwards cleaned-up card strings to the
 * service through OcrBridge. The polling loop in run takes at most one image per queue per pass.
 * Images from selfQueue go through recognizeSelf, and the left, right and pop images that
 * OutRegionThread queues go through recognizeRegion. The constructor picks the recognizer model
 * name and tuning numbers from the service name. setLandscape must set the flag true before run
 * starts, or the loop exits at once.
 */
package com.ixtazo.mn.yhp.handcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr8.TessRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class RecognitionThread implements Runnable {
    private Service service;
    private String threadTag = "图片识别线程";
    /**
     * Images from selfQueue go to recognizeSelf; the other three queues are filled by
     * OutRegionThread and go to recognizeRegion.
     */
    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> spareQueue = BitmapQueues.spareQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;//左边家
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;//右边家
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private boolean landscape = false;
    /**
     * Read from PhoneTypeUtil. A value above 0 sends region results through forwardResult instead
     * of dispatch, and both end the same way in OcrBridge.
     */
    private int sameSuitCount = 0;//同花顺模式
    private int outBinSize = 160;
    private int spBinSize = 160;
    private TessRecognizer recognizer = null;
    private int scanMode = 0;
    private String gameName = "";
    private OcrBridge bridge;
    private int gapPixels = 0;
    private double scale = 4;
    private int mode = 1;
    private int tileSize = 30;
    private int rowStep = 30;
    private int spareStep = 35;
    private int cropStep = 35;
    private int cropMargin = 3;

    public RecognitionThread(Context context, Service service) {
        gameName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        // Default model name and tuning values. Child_Fzssd_ThsService replaces the model name,
        // spBinSize, tileSize, rowStep, cropStep, scale and mode, and these are passed unchanged
        // to TessRecognizer.
        String fileName = "djl_new_jj";
        if (gameName.contains("Child_Fzssd_ThsService")) {
            fileName = "djl_fzssd_ths";
            outBinSize = 160;
            spBinSize = 150;

            //系数
            tileSize = 45;
            rowStep = 40;
            cropStep = 25;

            scale = 3.5;
            mode = 2;
        }

        recognizer = new TessRecognizer(fileName, context);
        bridge = new OcrBridge(context, service);

        sameSuitCount = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadTag, "同花顺=" + sameSuitCount + ",spbiny=" + spBinSize + ",outbiny=" + outBinSize);
    }

    /**
     * 自己手牌
     */
    private void recognizeSelf(Bitmap bitmap) {
        String spValue = recognizer.recognizeSpecialText(bitmap, "sp", spBinSize, rowStep,
                tileSize, cropMargin, scale, mode, scanMode);
        spValue = spValue.replaceAll("[^ABCDE1-9]+", "");//只保留ABCDE和1-9
        boolean status = false;
        // Only Child_Fzssd_ThsService can set status, so for other games a self result is never
        // passed on. The string must end at exactly 41 characters. A longer one has every "82"
        // turned into "E": 43 characters with two such pairs become 41 and pass, while one pair
        // leaves 42 and fails.
        if (gameName.equals("Child_Fzssd_ThsService")) {
            if (spValue.length() >= 41) {
                if (spValue.length() > 41) {
                    CharSequence target = "82";
                    CharSequence replacement = "E";
                    spValue=spValue.replace(target,replacement);

                }

                if(spValue.length()==41){
                    status=true;
                }else{
                    status=false;
                }
            }else{
                status=false;
            }

        }
        // CardCodes.isValidSequence must also accept the string; the 39 to 43 length window is
        // already narrowed to 41 by status.
        if (CardCodes.isValidSequence(spValue)) {
            if (spValue.length() > 38 && spValue.length() < 44&&status) {
                bridge.passResult("self", spValue);
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + spValue);
        }
    }

    /**
     * @param bitmap 图像区域
     *               识别其他玩家的出牌
     */
    private void recognizeRegion(Bitmap bitmap, String location) {
        // Region OCR uses outBinSize and cropStep with fixed 40 and 0 arguments, unlike
        // recognizeSelf.
        String value = recognizer.recognizeText(bitmap, location, outBinSize, cropStep, 40, 0,
                scale, mode);
        if (value.length() > 0) {
            CardCodes.isValidSequence(value);
            if (value.length() > 2) {
                if (gameName.contains("Child_Fzssd_ThsService")) {
                    // For results of three or more characters without DA5 or 5AD, the first one or
                    // two characters are rewritten based on the first three. A33 becomes E33, A3B
                    // becomes EEB, 33A becomes EEA, and 333 is left as is.
                    if (!value.contains("DA5") && !value.contains("5AD")) {
                        String firstVal = value.substring(0, 1);
                        String secondVal = value.substring(1, 2);
                        String thirdVal = value.substring(2, 3);

                        if (!firstVal.equals(secondVal)) {
                            if (secondVal.equals(thirdVal)) {
                                firstVal = "E";
                                StringBuilder sb = new StringBuilder(value);
                                sb.replace(0, 1, firstVal);
                                value = sb.toString();
                            } else if (!secondVal.equals(thirdVal)) {
                                firstVal = "EE";
                                StringBuilder sb = new StringBuilder(value);
                                sb.replace(0, 2, firstVal);
                                value = sb.toString();
                            }


                        } else if (firstVal.equals(secondVal)) {
                            if (!secondVal.equals(thirdVal)) {
                                firstVal = "EE";
                                StringBuilder sb = new StringBuilder(value);
                                sb.replace(0, 2, firstVal);
                                value = sb.toString();
                            }
                        }
                    }
                }
            }

            if (value.length() > 0) {
                if (sameSuitCount > 0) {
                    //同花顺出牌
                    bridge.forwardResult(location, value);
                } else {
                    bridge.dispatch(location, value);
                }
            }

            // Every nonempty result is logged with its location, whether or not it was rewritten.
            Log.e("多家出牌：" + location, "" + value);
        } else {
            //无法识别的内容
            Logger.writeLog("猜测 牌值识别重复:" + value);
        }
    }

    /**
     * Must be true before run starts; setting it false ends the loop after the current pass.
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(threadTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // Each pass sleeps 39 ms and then takes at most one bitmap from each queue in turn:
            // self, left, right, pop. The loop ends when landscape turns false or an exception
            // escapes.
            while (landscape) {
                //延时
                long startMillis = System.currentTimeMillis();
                Thread.sleep(39);

                if (selfQueue.size() > 0) {
                    synchronized (selfQueue) {
                        // The size is checked again under the lock so peek does not return null.
                        // Self images 500 px wide or less are skipped but still removed and
                        // recycled.
                        if (selfQueue.size() > 0) {
                            Bitmap bitmapOrg = selfQueue.peek();
                            //再次检测大小
                            if (bitmapOrg.getWidth() > 500) {
                                recognizeSelf(bitmapOrg);
                            }
                            selfQueue.poll();
                            bridge.recycleBitmap(bitmapOrg);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmapOrg = leftQueue.peek();
                            // The image is recognized while still at the head of the locked queue,
                            // then removed and recycled through the bridge.
                            recognizeRegion(bitmapOrg, "left");
                            leftQueue.poll();
                            //释放图片
                            bridge.recycleBitmap(bitmapOrg);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmapOrg = rightQueue.peek();
                            recognizeRegion(bitmapOrg, "right");
                            rightQueue.poll();
                            bridge.recycleBitmap(bitmapOrg);
                        }
                    }
                }
                //popQueue
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmapOrg = popQueue.peek();
                            recognizeRegion(bitmapOrg, "pop");
                            popQueue.poll();
                            //释放图片
                            bridge.recycleBitmap(bitmapOrg);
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
