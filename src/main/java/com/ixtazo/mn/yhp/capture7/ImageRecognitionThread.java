/*
 * Runs a polling loop that takes screenshot bitmaps from five shared queues, turns each into a
 * card string through OCR plus template matching, and forwards accepted strings to the game
 * service through GameServiceBridge. The constructor picks region sizes, thresholds and the
 * recognizer model from the context's name, and decides which template set later calls load. Each
 * loop pass handles at most one bitmap per queue. It holds that queue's lock while recognizing,
 * dequeuing and recycling, so any other code synchronizing on the same queue waits meanwhile. The
 * loop runs only while the flag set through setLandscape is true.
 */
package com.ixtazo.mn.yhp.capture7;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ocr5.CardOcrProcessor;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

import org.opencv.core.Mat;

public class ImageRecognitionThread implements Runnable {
    /**
     * Loop condition. It is false by default, so run returns at once unless setLandscape(true) was
     * called before it started.
     */
    private boolean running;
    /**
     * Static aliases of the shared BitmapQueues. Each queue object is also the monitor the loop
     * locks while it processes that queue's head.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> nbQueue = BitmapQueues.nbQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadName = "图片识别线程";
    private int phoneType = 0;
    private CardOcrProcessor recognizer = null;
    private String gameName = "";
    /**
     * Region width for recognizeOut, while regionWidthAlt serves recognizeSp and recognizePop.
     * Both drop from 160 to 130 for Hggame names.
     */
    private int regionWidth = 160;
    private int regionWidthAlt = 160;
    private int offsetY = 0;
    private int threshold = 0;
    private double scale = 4.0;
    private int mode = 1;
    private TemplateMatcher templateMatcher;
    private int spThreshold = 30;
    private int spHeight = 30;
    private int popHeight = 35;
    private int outHeight = 35;
    private int spMode = 3;
    private BitmapEdgeScanner imageCropper = new BitmapEdgeScanner();
    private Context context;
    private Service service;
    /**
     * The four template Mats start null and are loaded lazily on first need. They are then reused
     * for the life of this instance, since gameName never changes.
     */
    private Mat spTemplateE1 = null;  // 哈狗模板 - E1
    private Mat spTemplateE2 = null;  // 哈狗模板 - E2
    private Mat outTemplateE1 = null; // OUT区域模板 - E1
    private Mat outTemplateE2 = null; // OUT区域模板 - E2
    /**
     * Chooses the sk template files over the default ones in both recognizeSp and recognizeOut.
     * The Lb service has its own out templates instead.
     */
    private boolean isSkType = false;
    private GameServiceBridge bridge;

    public ImageRecognitionThread(Context context, Service service) {
        this.gameName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;

        String recognizerName = "djl_new_jj";
        templateMatcher = new TemplateMatcher(context);

        // 判断当前使用的是哪个游戏
        if (gameName.contains("Child_Hggame")) {
            scale = 4.0;
            regionWidthAlt = 130;
            regionWidth = 130;
            mode = 0;
            spThreshold = 33;
            offsetY = 0;
            recognizerName = "djl_hggame";
            spHeight = 39;
            outHeight = 35;
        }

        // Created after the tuning block so it receives the recognizer name chosen above.
        recognizer = new CardOcrProcessor(recognizerName, context);
        // Building the bridge here initializes OpenCV before any template Mat is loaded in the
        // recognize methods.
        bridge = new GameServiceBridge(context, service);
        phoneType = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName, "当前手机为=" + phoneType + ",spbiny=" + regionWidthAlt);

        // 这些服务使用 sk 系列的 E 模板
        isSkType = gameName.contains("Child_HggameSkA1Service") || gameName.contains("Child_HggameMkA1Service") ||
                gameName.contains("Child_HggameSkyA1Service") || gameName.contains("Child_HggameQbSkA1Service") ||
                gameName.contains("Child_HggameQbMkA1Service");

    }

    /**
     * Reads a hand from an nb-queue bitmap. Only Hggame names containing Mk can have it normalized
     * to 27 characters and sent through sendHandCards.
     */
    private void recognizePop(Bitmap bitmap) {
        int nbWidth = 0;
        // True only when the name contains both Child_Hggame and Mk; this gates both the padding
        // and the sending below.
        boolean inputFor = gameName.contains("Child_Hggame") && gameName.contains("Mk");
        String cardValue;

        // Child_Zjyx_WzmkService gets a region 5 pixels wider, threshold 30 and a fixed scale of
        // 4. Every other name uses the tuned width, threshold 33 and the field scale.
        if (!inputFor && gameName.equals("Child_Zjyx_WzmkService")) {
            nbWidth = regionWidthAlt + 5;
            cardValue = recognizer.recognizeSpacedRegion(
                    bitmap, "sp_nb_pop",
                    nbWidth, popHeight,
                    30, 0,
                    4, mode, threshold);
        } else {
            nbWidth = regionWidthAlt;
            cardValue = recognizer.recognizeSpacedRegion(
                    bitmap, "sp_nb_pop",
                    nbWidth, popHeight,
                    33, 0,
                    scale, mode, threshold);
        }

        boolean isRecognized = true;
        // Normalization needs inputFor, at least 23 characters and a bitmap wider than 690 scaled
        // pixels. For example, 24 characters become EEE plus those 24, 26 get one E, and 30 are
        // cut to 27 by CardRules.fitLength.
        if (inputFor && cardValue.length() >= 23 && bitmap.getWidth() > MyApp.scale*690) {
            // 补足或截取为 27 位
            if (cardValue.length() > 27) {
                cardValue = CardRules.fitLength(cardValue, 27);
            } else if (cardValue.length() == 26) {
                cardValue = "E" + cardValue;
            } else if (cardValue.length() == 25) {
                cardValue = "EE" + cardValue;
            } else if (cardValue.length() == 24) {
                cardValue = "EEE" + cardValue;
            } else if (cardValue.length() == 23) {
                cardValue = "EEEE" + cardValue;
            }
        } else if (gameName.equals("Child_Wl_SkhService") && cardValue.length() >= 27) {
            // 截取后 27 位
            int keep = 27;
            if (cardValue.length() > keep) {
                // Keeps only the tail. A 30-character result gives removeLen 3, and characters 0
                // to 2 are deleted.
                int removeLen = cardValue.length() - keep;
                if (removeLen > 0) {
                    // 从第 0 位开始删除 removeLen 个字符，保留尾部 27 位
                    StringBuilder sb = new StringBuilder(cardValue);
                    sb.replace(0, removeLen, "");
                    cardValue = sb.toString();
                }
            }
        } else {
            // Every other case is still validated below but is never sent.
            isRecognized = false;
        }

        // A sequence CardCodes rejects is logged and dropped before any sending happens.
        if(!CardCodes.isValidSequence(cardValue))
        {
            Logger.writeLog("猜测 牌值识别重复:" + cardValue);
            return;
        }

        //通知服务已识别
        if(isRecognized)
        {
            bridge.sendHandCards("self", cardValue);
        }
    }

    /**
     * Reads cards shown in the left, right or pop region and forwards them with the region name as
     * direction. Exceptions are printed and swallowed here, so a bad bitmap from these queues does
     * not end the loop.
     */
    private void recognizeOut(Bitmap bitmap, String pos) {
        try {
            String wb = "";

            // A narrow but tall bitmap (under 180 and over 70 scaled pixels) loses its bottom 40
            // scaled pixels before OCR. With scale 2, a 300x200 bitmap becomes 300x120.
            if(bitmap.getWidth() < 180 * MyApp.scale && bitmap.getHeight() > 70*MyApp.scale)
            {
                int cropPx = (int) (40 * MyApp.scale);
                int newHeight = bitmap.getHeight() - cropPx;
                Bitmap cropped = imageCropper.cropRect(bitmap,
                        0, 0,
                        bitmap.getWidth(), newHeight);

                // 模板匹配使用裁剪前的图片
                wb = templateMatcher.matchTemplates(bitmap, "");
                bitmap = cropped;
            }

            // 图像识别
            String cardValue = recognizer.recognizeRegion(
                    bitmap, pos,
                    regionWidth, outHeight,
                    40, 0,
                    scale, mode
            );

            //哈狗还有剩余王
            if (gameName.contains("Child_Hggame") && bridge.getRemainingCount() > 0) {
                String preE = "";

                if(isSkType){
                    if ( outTemplateE1 == null)
                        outTemplateE1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"hg/hg_sk_out_e1.jpg");
                    if (outTemplateE2 == null)
                        outTemplateE2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"hg/hg_sk_out_e2.jpg");
                }
                else if(gameName.contains("Child_HggameLbA1Service")) {
                    if (outTemplateE1 == null)
                        outTemplateE1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, "hg/hg_lb_out_e1.jpg");
                    if (outTemplateE2 == null)
                        outTemplateE2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context, "hg/hg_lb_out_e2.jpg");
                }
                else{
                    if (outTemplateE1 == null)
                        outTemplateE1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"hg/hg_out_mb_t_e1.png");
                    if (outTemplateE2 == null)
                        outTemplateE2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"hg/hg_out_mb_t_e2.png");
                }

                int e1_count = TemplateMatchHelper.countMatches(outTemplateE1, bitmap, "OUT_E1");
                int e2_count = TemplateMatchHelper.countMatches(outTemplateE2, bitmap, "OUT_E2");

                // A count of 1 adds E and 2 adds EE; any other count adds nothing. For example,
                // e1=2 and e2=1 put EEE in front of the OCR text.
                if(e1_count == 1){preE = "E"; }
                else if (e1_count == 2){preE = "EE"; }
                if(e2_count == 1){preE += "E"; }
                else if (e2_count == 2){preE += "EE"; }

                cardValue = preE + cardValue;
                Log.e("哈狗E",cardValue+"");
            }

            //不是空牌才发送
            if(cardValue.length() > 0)
            {
                // Validation runs before wb is appended, so only the recognized card text is
                // checked.
                if(!CardCodes.isValidSequence(cardValue))
                {
                    Logger.writeLog("猜测 牌值识别重复:" + cardValue);
                    return;
                }

                // 附加模板匹配结果
                cardValue = cardValue + wb;

                // Both branches reach the service the same way, because sendRoundCards delegates
                // to sendCardsTo.
                if (phoneType > 0) {
                    bridge.sendRoundCards(pos, cardValue);
                } else {
                    bridge.sendCardsTo(pos, cardValue);
                }

                Log.e("多家出牌：" + pos, "" + cardValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sp bitmap into a string and, for Hggame names, prefixes template-detected E
     * characters. It forwards only an exact 27-character result through dispatchResult.
     */
    private void recognizeSp(Bitmap bitmap) {
        String cardValue = recognizer.recognizeSpacedRegion(
                bitmap, "sp",
                regionWidthAlt, spHeight,
                spThreshold, spMode,
                scale, mode, offsetY
        );
        // 去除非牌值字符
        cardValue = cardValue.replaceAll("[^ABCDE1-9]+", "");
        // 哈狗模板处理
        String preE = "";
        // E templates are matched only for Hggame names, and only when more than 22 characters
        // survived the character filter.
        if (gameName.contains("Child_Hggame") && cardValue.length() > 22) {
            // Loading waits for a positive MyApp.scale and happens once, keyed on spTemplateE1
            // still being null. Both templates are then reused.
            if(MyApp.scale > 0 && spTemplateE1 == null) {
                if(isSkType) {
                    spTemplateE1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_sp_e1.jpg");
                    spTemplateE2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_sp_e2.jpg");
                }else{
                    spTemplateE1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,this.context,"hg/hg_sp_mb_t_e1.png");
                    spTemplateE2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,this.context,"hg/hg_sp_mb_t_e2.png");
                }
            }

            int e1_count = TemplateMatchHelper.countMatches(spTemplateE1, bitmap, "SP_E1");
            int e2_count = TemplateMatchHelper.countMatches(spTemplateE2, bitmap, "SP_E2");

            if(e1_count == 1){preE = "E"; }
            else if (e1_count == 2){preE = "EE"; }
            if(e2_count == 1){preE += "E"; }
            else if (e2_count == 2){preE += "EE"; }

            cardValue = preE + cardValue;
            Log.e("哈狗="+cardValue.length(),cardValue+","+preE);

            // A 26-character result, one short of the 27 required below, is logged together with
            // the bitmap width and both match counts.
            if(cardValue.length() == 26){
                Logger.writeLog("哈狗猜测:"+cardValue+",w="+bitmap.getWidth()+",e1="+e1_count+",e2="+e2_count);
            }
        }

        boolean isRecognized = false;
        // 宽图时补足缺失的 E
        if (gameName.equals("Child_HggameYbService") || gameName.contains("Child_Hggame")) {
            // On bitmaps at least 1065 scaled pixels wide, short results are padded: 26 characters
            // get E and 25 get EE. Shorter strings stay unpadded and cannot reach 27.
            if (bitmap.getWidth() >= 1065*MyApp.scale) {
                if (cardValue.length() == 26 ) {
                    cardValue = "E" + cardValue;
                } else if (cardValue.length() == 25 ) {
                    cardValue = "EE" + cardValue;
                }
            }
            if (cardValue.length() == 27 ) {
                isRecognized = true;
            }
        }

        // Rejected sequences are logged and dropped even when they were marked recognized.
        if(!CardCodes.isValidSequence(cardValue))
        {
            Logger.writeLog("猜测 牌值识别重复:" + cardValue);
            return;
        }

        // The string must be 19 to 33 characters long, and isRecognized must also be set, before
        // dispatching.
        if(cardValue.length() > 18 && cardValue.length() < 34)
        {
            // 通知服务已识别
            if (isRecognized) {
                bridge.dispatchResult("self", cardValue);
            }
        }
    }

    /**
     * This landscape flag is the loop's running flag. Passing false stops run after its current
     * pass, and passing true after the loop has ended does not restart it.
     */
    public void setLandscape(boolean isLandscape) {
        this.running = isLandscape;
        Log.e(threadName, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // Renames the executing thread with its id, so each run is told apart in thread listings.
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

        try {
            while (running) {
                System.currentTimeMillis();
                // Paces each pass at about 39 ms. An interrupt during the sleep lands in the outer
                // catch and ends the loop.
                Thread.sleep(39);

                // Size is checked once outside the lock to skip locking empty queues, then again
                // inside because the queue can change between the two checks.
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if(spQueue.size() > 0){
                            Bitmap bitmap = spQueue.peek();
                            // Bitmaps 500 pixels wide or narrower skip recognition but are still
                            // polled and recycled.
                            if(bitmap.getWidth() > 500) {
                                recognizeSp(bitmap);
                            }
                            // The head is peeked, processed, then polled and recycled, so the
                            // bitmap stays valid for the whole recognition.
                            spQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }

                if (nbQueue.size() > 0) {
                    synchronized (nbQueue) {
                        if (nbQueue.size() > 0) {
                            Bitmap bitmap = nbQueue.peek();
                            if (bitmap.getWidth() > 500) {
                                recognizePop(bitmap);
                            }
                            nbQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                // The left, right and pop queues have no width filter and all go to recognizeOut,
                // each tagged with its own direction.
                if (leftQueue.size() > 0) {
                    synchronized (leftQueue) {
                        if (leftQueue.size() > 0) {
                            Bitmap bitmap = leftQueue.peek();
                            recognizeOut(bitmap, "left");
                            leftQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
                if (rightQueue.size() > 0) {
                    synchronized (rightQueue) {
                        if (rightQueue.size() > 0) {
                            Bitmap bitmap = rightQueue.peek();
                            recognizeOut(bitmap, "right");
                            rightQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }

                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            recognizeOut(bitmap, "pop");
                            popQueue.poll();
                            bridge.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception escaping recognizeSp or recognizePop, which have no catch of their own,
            // ends the loop for good.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }
    }
}
