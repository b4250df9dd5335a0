/*
 * Reads card images from four shared queues and turns them into card strings by OCR. run loops
 * every 35 ms while the landscape flag is set, taking at most one bitmap per queue per pass: the
 * own-hand queue goes to recognizeSelf, the left, right and pop queues to recognizeSide. Results
 * are kept only if CardCodes.isValidSequence accepts them, and are handed to ServiceRelay; every
 * bitmap is recycled after its turn, matched or not.
 */
package com.ixtazo.mn.yhp.recognition;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/*图片识别*/
public class CardRecognizeThread implements Runnable {

    /**
     * The left, right and pop queues are filled by CardCropThread; this thread recycles whatever
     * it takes from them.
     */
    private static Queue<Bitmap> cardQueue = BitmapQueues.selfQueue;  //自己的牌集合
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String threadTag = "图片识别线程";

    private CardTextRecognizer ocrEngine = null;

    private String serviceName = "";
    private boolean landscape = false;
    private Service service;
    private int deviceType = 0;

    /**
     * 识别宽
     */
    private int cardWidth = 160;
    /**
     * 二值化参数
     */
    private int binaryLimit = 160;
    private double scale = 4;
    private int channelMode = 1;
    /**
     * Passed as the last argument of ocrEngine.recognize in recognizeSide.
     */
    private int lineMode = 1;
    /**
     * 单个字符宽度
     */
    private int charWidth = 30;

    private double matchThreshold = 0.85;
    private double screenScale = 0;
    /**
     * 偏移量
     */
    private int offset = 0;
    private int cropHeight = 35;

    private int retryCount = 0;

    private ServiceRelay relay;

    /**
     * Child_Wl services switch to 35-pixel characters and a 140-pixel recognition width. Setup
     * exceptions are printed and construction continues.
     */
    public CardRecognizeThread(Context context, Service service) {
        this.serviceName = ServiceStopper2.getContextSimpleName(context);

        this.service = service;

        try {
            if (serviceName.contains("Child_Wl")) {
                charWidth = 35;
                cardWidth = 140;
            }

            // 初始化 OCR 引擎
            ocrEngine = new CardTextRecognizer("djl_new_jj", context);

            relay = new ServiceRelay(context, service);

            deviceType = PhoneTypeUtil.getPhoneType(context);

            Log.e(threadTag, "当前手机为=" + deviceType + ",biny=" + binaryLimit + ",ocr=djl_new_jj," + serviceName + "," + charWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores the bitmap width and always returns the configured cardWidth.
     */
    private int getCardWidth(int srcWidth) {
        return cardWidth;
    }

    /**
     * 自己的图片识别
     */
    private void recognizeSelf(Bitmap bmp) {
        Boolean haveExecResult = false;

        if (bmp != null) {
            // Own-hand OCR uses mode "sp", the binarisation limit and cropHeight 35; only a result
            // that passes isValidSequence is dispatched.
            String result = ocrEngine.recognizeWithWidth(bmp, "sp", binaryLimit,
                    cropHeight, 20, 3, scale, channelMode, offset);

            haveExecResult = CardCodes.isValidSequence(result);
            if (haveExecResult) {
                relay.dispatchResult("self", result);
            }
        }
    }

    /**
     * 图片识别 各方向位置
     *
     * @param bmp
     * @param position
     */
    private void recognizeSide(Bitmap bmp, String position) {
        // The bitmap width is not used for the recognition width; getCardWidth returns cardWidth.
        String result = ocrEngine.recognize(bmp, position,
                getCardWidth(bmp.getWidth()), charWidth,
                20, 0,
                scale, lineMode);

        // Accepts 1 to 20 characters that also pass CardCodes.isValidSequence.
        if (result.length() > 0 && result.length() < 21 && CardCodes.isValidSequence(result)) {
            boolean haveResult = result.length() < 21;
            // Rejects results longer than the image can hold: a 300-pixel bitmap with charWidth 30
            // and MyApp.scale 1 allows at most 10 characters.
            if (result.length() > (bmp.getWidth() / (charWidth * MyApp.scale))) {
                haveResult = false;
                Log.e("猜测牌值识别出错=" + result, "实际=" + result.length() + "，"
                        + bmp.getWidth() / (charWidth * MyApp.scale));
            }

            // In ServiceRelay both sendResult and forwardResult end in forwardResult.
            if (haveResult) {
                if (deviceType > 0) {
                    relay.sendResult(position, result);
                } else {
                    relay.forwardResult(position, result);
                }
            }
        }
    }

    /**
     * 设置横竖屏（根据手机的横竖屏）
     *
     * @param isLandscape
     */
    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        Log.e(threadTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            // Exits immediately unless setLandscape(true) was called before the thread started.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(35);

                // Takes MyApp.scale once it becomes nonzero and keeps it afterwards.
                if (screenScale == 0) {
                    screenScale = MyApp.scale;
                }

                if (cardQueue.size() > 0) {
                    //自己手牌图片识别
                    synchronized (cardQueue) {
                        if (cardQueue.size() > 0) {
                            Bitmap bmp = cardQueue.peek();
                            // Own-hand images 500 pixels wide or less are removed and recycled
                            // without OCR.
                            if (bmp.getWidth() > 500) {
                                recognizeSelf(bmp);
                            }

                            cardQueue.poll();
                            relay.recycleBitmap(bmp);
                        }
                    }//end synchronized
                }

                if (leftQueue.size() > 0) { //左图
                    synchronized (leftQueue) {
                        // Rechecked under the lock because the unlocked size check can be stale;
                        // peek keeps the bitmap queued until OCR finishes.
                        if (leftQueue.size() > 0) {
                            Bitmap bmp = leftQueue.peek();
                            //识别
                            recognizeSide(bmp, "left");

                            leftQueue.poll();   //移除队首元素
                            // Recycled through the relay, so a bitmap must not be used by its
                            // producer after it has been offered.
                            relay.recycleBitmap(bmp);
                        }
                    }
                }

                if (rightQueue.size() > 0) {  //右图
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bmp = rightQueue.peek();
                            recognizeSide(bmp, "right");

                            rightQueue.poll();
                            relay.recycleBitmap(bmp);
                        }
                    }
                }

                if (popQueue.size() > 0) {  //中图
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bmp = popQueue.peek();
                            recognizeSide(bmp, "pop");

                            popQueue.poll();
                            relay.recycleBitmap(bmp);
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
