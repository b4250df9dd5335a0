/*
 * Consumes bitmaps from five shared queues every 39 ms while the landscape flag is set. These are
 * the hand strips that SpReader enqueues, self-play frames, and the left, right and pop play
 * areas. Each frame goes through TextRecognizer using model and geometry parameters chosen from
 * the host service's name in the constructor. The text is cleaned or normalised, checked with
 * CardCodes.isValidSequence, and forwarded through ServiceBridge. Every frame is recycled once it
 * has been handled. Because the try wraps the whole loop, a single exception ends the thread.
 */
package com.ixtazo.mn.yhp.ocr.deal;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.ocr4.TextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 *
 * 图片识别线程
 */
public class DealOcrThread implements Runnable {
    // 手牌队列
    private static Queue<Bitmap> bottomQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> sideQueue = BitmapQueues.selfPlayQueue;

    private String className = "图片识别线程";
    private String serviceName = ""; // 本地服务名称
    private TextRecognizer textRecognizer = null;
    private boolean isLandscape = false;// 是否横屏 默认为竖屏
    /**
     * Width parameter for the left, right and pop regions. One service raises it to 180.
     */
    private int wW = 160;
    private int standardWidth = 160;
    private int leftCorrection = 3;
    /**
     * Last argument of the hand-strip recognition. It is 0 unless one service sets it to 1.
     */
    private int targetWidthRatio = 0;
    private double angle = 4;
    private int isDGR = 1;
    private int iteration = 20;
    /**
     * Stays 0 in the code shown and is passed to the self-play recognition.
     */
    private int kernelSize = 0;
    private int Height = 30;
    private int step = 35;

    private int topCorrection = 35;
    private int widthDescription = 40;
    private ServiceBridge bridge;
    private int deviceType; // 使用何种手机


    public DealOcrThread(Context context, Service service) {
        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        // Default recognition model. The two service-name branches below replace it and retune the
        // geometry, iteration count and the parameter passed as isDGR.
        String model = "jjsk";
        if (serviceName.contains("Child_Bf")) {
            model = "djl_new_jj";
            isDGR = 4;
            iteration = 27;
            Height = 35;
            step = 35;
        } else if (serviceName.contains("Child_Zjyx_Wzmk")) {
            angle = 1;
            standardWidth = 160;
            wW = 180;
            isDGR = 5;
            iteration = 27;
            model = "djl_new_zjyxdt_wzsk";
            targetWidthRatio = 1;
            Height = 35;
            step = 35;
            topCorrection = 26;
        }
        textRecognizer = new TextRecognizer(model, context);
        bridge = new ServiceBridge(context, service);
        deviceType = PhoneTypeUtil.getPhoneType(context);
        Log.e(className, "当前手机为=" + deviceType + ",spbiny=" + standardWidth);
    }

    /**
     * 识别自己出牌事件
     *
     * @param bitmap
     */
    private void recognizeSelfCard(Bitmap bitmap) {
        String result = "";
        // Two services shift the width by 5 px. One of them also passes the literal 4 where the
        // others pass angle.
        if (serviceName.equals("Child_HggameMkService")) {
            result = textRecognizer.recognizeSpRegion(
                    bitmap, "sp_nb_pop", (standardWidth + 5),
                    topCorrection, 33, 0, angle,
                    isDGR, kernelSize);
        } else if (serviceName.equals("Child_Zjyx_WzmkService")) {
            result = textRecognizer.recognizeSpRegion(
                    bitmap, "sp_nb_pop", (standardWidth + 5),
                    topCorrection, 30, 0, 4,
                    isDGR, kernelSize);
        } else {
            result = textRecognizer.recognizeSpRegion(
                    bitmap, "sp_nb_pop", standardWidth, topCorrection,
                    33, 0, angle, isDGR,
                    kernelSize);
        }
        boolean scanSuccess = false;
        // Only two service names can ever mark a result as successful, so results from any other
        // service are never forwarded here.
        if (serviceName.equals("Child_WlPyErService")) {
            if (result.length() >= 27) {
                scanSuccess = true;
            }
        } else if (serviceName.equals("Child_Zjyx_WzmkService")) {
            int wzmkResultLen = result.length();
            // Results are brought to 27 characters. For example, 29 characters gives count 2 and
            // drops the first two, 26 gives count -1 and adds "E" in front, and 27 is kept as is.
            if (wzmkResultLen >= 26) {
                // 结果统一为27位：多出的去掉开头，少一位则补 E
                int count = wzmkResultLen - 27;
                if (count > 0) {
                    StringBuilder resultBuilder = new StringBuilder(result);
                    result = resultBuilder.replace(0, count, "").toString();
                } else if (count == -1) {
                    result = "E" + result;
                }
                scanSuccess = true;
            }
        }

        // Validity is checked even when the scan did not succeed, so invalid strings are always
        // logged.
        boolean legal = CardCodes.isValidSequence(result);
        if (legal) {
            if (scanSuccess) {
                bridge.sendToWzmk("self", result);
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + result);
        }
    }

    /**
     * 识别多家出牌事件
     *
     * @param bitmap
     * @param side   出牌位置 left、right 或 pop
     */
    private void recognizeMultiCard(Bitmap bitmap, String side) {
        String pop = textRecognizer.recognizeRegion(bitmap, side, wW,
                step, widthDescription, 0, angle, isDGR);
        // An empty result is dropped without logging.
        if (pop.length() > 0) {
            boolean legal = CardCodes.isValidSequence(pop);
            if (legal) {
                // Both branches end in relayCardWithSource, because relayCard only delegates to
                // it.
                if (deviceType > 0) {
                    bridge.relayCard(side, pop);
                } else {
                    bridge.relayCardWithSource(side, pop);
                }
                Log.e("多家出牌：" + side, "" + pop);
            } else {
                Logger.writeLog("猜测 牌值识别重复:" + pop);
            }
        }
    }
    private void recognizeDealCard(Bitmap bitmap) {
        String result = textRecognizer.recognizeSpRegion(bitmap, "sp", standardWidth, Height,
                iteration, leftCorrection, angle, isDGR, targetWidthRatio);
        // Keeps only A–E and 1–9. For example, "A1-B 2x" becomes "A1B2".
        result = result.replaceAll("[^ABCDE1-9]+", "");
        boolean scanSuccess = false;

        if (serviceName.equals("Child_Zjyx_WzmkService")) {
            // Only one service can succeed, and only with exactly 27 characters, which also
            // satisfies the 19–33 length check below.
            if (result.length() == 27) {
                scanSuccess = true;
            }
        }
        boolean legal = CardCodes.isValidSequence(result);
        if (legal) {
            if (result.length() > 18 && result.length() < 34) {
                if (scanSuccess) {
                    bridge.relayCardResult("self", result);
                }
            }
        } else {
            Logger.writeLog("猜测 牌值识别重复:" + result);
        }
    }
    private Service service;

    public void setLandscape(boolean isLandScape) {
        isLandscape = isLandScape;
        Log.e(className, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // 设置线程名
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            while (isLandscape) {
                long timeCount = System.currentTimeMillis();
                Thread.sleep(39);
                // This is the same queue SpReader fills. Frames 500 px wide or less are skipped
                // but still polled and recycled.
                if (bottomQueue.size() > 0) {
                    synchronized (bottomQueue) {
                        if (bottomQueue.size() > 0) {
                            // The frame is peeked, processed and then polled under the lock, so
                            // the producer never sees it removed while it is still in use.
                            Bitmap bitmap = bottomQueue.peek();
                            if (bitmap.getWidth() > 500) {
                                recognizeDealCard(bitmap); // 手牌
                            }
                            bottomQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (sideQueue.size() > 0) {
                    synchronized (sideQueue) {
                        if (sideQueue.size() > 0) {
                            Bitmap bitmap = sideQueue.peek();
                            if (bitmap.getWidth() > 500) {
                                recognizeSelfCard(bitmap); // 自己出牌
                            }
                            sideQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            recognizeMultiCard(bitmap, "left");
                            leftQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            recognizeMultiCard(bitmap, "right");
                            rightQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            recognizeMultiCard(bitmap, "pop");
                            popQueue.poll();
                            bridge.recycleBitmap(bitmap);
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
