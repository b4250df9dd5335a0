/*
 * Consumes the card images queued by the capture threads, runs OCR on each and sends accepted text
 * through OcrBridge to the owning service. run() drains the self, left, right and pop queues in
 * that order, at most one image from each per 35 ms pass. Each image stays at the head of its
 * queue under the queue lock until it is recognised, then is removed and recycled. Text is kept
 * only when CardCodes accepts it and, for side positions, when its length fits the image width.
 */
package com.ixtazo.mn.yhp.cardscan3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/*
* 截图结果OCR识别子线程，
* */
public class OcrThread implements Runnable {

    private String threadName = "图片识别线程";

    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;

    private CardTextRecognizer ocrRecognizer = null;

    private String serviceName = "";

    private boolean isLandscape = false;
    private Service service;

    private OcrBridge bridge;

    public OcrThread(Context context, Service service) {

        serviceName = ServiceStopper2.getContextSimpleName(context);

        this.service = service;

        try {

            // These override the field defaults even though the fields are declared below, because
            // field initializers run before the constructor body.
            if (serviceName.contains("Child_Wl")) {
                charHeight = 35;
                maxWidth = 140;
            }

            ocrRecognizer = new CardTextRecognizer("djl_new_jj", context);

            bridge = new OcrBridge(context, service);

            // A device type above 0 routes side results through sendOutput instead of sendResult.
            deviceType = PhoneTypeUtil.getPhoneType(context);

            Log.e(threadName, "当前手机为=" + deviceType + ",biny=" + binaryHeight + ",ocr=" + "djl_new_jj" + "," + serviceName + "," + charHeight);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int deviceType = 0;
    private int maxWidth = 160;


    /**
     * 自定义选择字宽大小
     */
    private int chooseWidth(int initw) {

        // Returns maxWidth except for Child_BfedyDdzService, where wide images get 140 and narrow
        // ones 180. thresholdX stays 0 in this class, so any positive width gets 140.
        int chooseWidth = maxWidth;

        if (serviceName.contains("Child_BfedyDdzService")) {
            if (initw > thresholdX) {
                chooseWidth = 140;
            } else {
                chooseWidth = 180;
            }
        }

        return chooseWidth;
    }

    private void recognizeSelf(Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        Boolean isParintLog = false;

        // Uses the "sp" position with the binaryHeight, cropHeight, scaleFactor, detectLevel and
        // offsetY settings. Text is forwarded only if CardCodes accepts it, and sendSelfResult
        // also drops strings of 4 characters or fewer.
        String results = ocrRecognizer.recognizeWithWidth(bitmap, "sp", binaryHeight, cropHeight, 20, 3, scaleFactor, detectLevel, offsetY);

        // Only strings accepted by CardCodes.isValidSequence are forwarded.
        if (CardCodes.isValidSequence(results)) {
            isParintLog = true;
        }


        if (isParintLog) {
            bridge.sendSelfResult("self", results);
        }

    }


    private int binaryHeight = 160;

    private double scaleFactor = 4;

    private int detectLevel = 1;

    private int detectLevelAlt = 1;

    private int charHeight = 30;

    private double matchThreshold = 0.85;

    private double virH = 0;

    private int offsetY = 0;

    private int cropHeight = 35;

    private int thresholdX = 0;

    /*识别显示的牌*/
    private void recognizeSide(Bitmap bitmap, String positon) {


        // Side images use the chosen width, charHeight and detectLevelAlt.
        String results = ocrRecognizer.recognize(bitmap,positon,chooseWidth(bitmap.getWidth()),charHeight,20,0,scaleFactor,detectLevelAlt);

        // Accepts 1 to 20 characters that pass CardCodes.isValidSequence.
        if (results.length() > 0 && results.length() < 21&& CardCodes.isValidSequence(results)) {

            boolean isPrintLog = true;

            if (results.length()>=21){
                isPrintLog=false;
            }

            double dw=MyApp.scale;

            // Rejects text with more characters than the image can hold. Width 420, charHeight 35
            // and scale 2 allow 420/70 = 6 characters, so a 7-character result is only logged.
            if (results.length()>(bitmap.getWidth()/(charHeight*dw))){
                isPrintLog=false;
                Log.e("猜测牌值识别出错="+results,"实际="+results.length()+"，"+(bitmap.getWidth()/(charHeight*dw)));
            }

            if (isPrintLog) {

                // Both branches reach OcrBridge.sendResult, since sendOutput only delegates to it.
                if (deviceType > 0) {
                    bridge.sendOutput(positon, results);
                } else {
                    bridge.sendResult(positon, results);
                }


            }
        }
    }

    /**
     * Must be true before run() starts; the loop checks it before each pass and exits when it is
     * false.
     */
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
        Log.e(threadName, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

        try {

            while (isLandscape) {

                long current = System.currentTimeMillis();

                Thread.sleep(35);

                // virH copies MyApp.scale once that value is non-zero; recognizeSide reads
                // MyApp.scale directly.
                if (virH == 0) {
                    virH = MyApp.scale;
                }


                if (selfQueue.size() > 0) {
                    synchronized (selfQueue) {
                        if (selfQueue.size() > 0) {
                            Bitmap bt = selfQueue.peek();

                            // Self images 500 pixels wide or less are not recognised but are still
                            // removed and recycled.
                            if (bt.getWidth() > 500) {
                                recognizeSelf(bt);
                            }
                            selfQueue.poll();
                            bridge.recycleBitmap(bt);
                        }
                    }
                }


                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bleft = leftQueue.peek();

                            recognizeSide(bleft, "left");
                            leftQueue.poll();
                            bridge.recycleBitmap(bleft);
                        }
                    }

                }


                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {

                            Bitmap bright = rightQueue.peek();

                            recognizeSide(bright, "right");
                            rightQueue.poll();
                            bridge.recycleBitmap(bright);
                        }
                    }

                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {

                            Bitmap bpop = popQueue.peek();
                            recognizeSide(bpop, "pop");
                            popQueue.poll();
                            bridge.recycleBitmap(bpop);
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop and the thread.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }

}
