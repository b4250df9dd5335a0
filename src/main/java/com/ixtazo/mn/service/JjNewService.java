/*
 * Runs a foreground service that mirrors the screen into an ImageReader and follows a card game
 * from the frames on a background thread. It OCRs the player's own hand and the bottom cards, then
 * reads each opponent's played cards, and keeps a count of cards not yet seen. The capture thread
 * only samples pixels and runs Tesseract. Every result goes as a Message to a main-thread Handler,
 * which updates the count and four overlay panels. Round progress lives in cardsDetected,
 * handsReady and kingFound, which both threads share. onStartCommand must run before capture
 * starts, since it derives every coordinate and builds the projection and panels.
 */
package com.ixtazo.mn.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.overlay.BottomHandView;
import com.ixtazo.mn.overlay.LeftPanel;
import com.ixtazo.mn.overlay.RightPanel;
import com.ixtazo.mn.overlay.SelfPanel;
import com.ixtazo.mn.service.ocr.CardHistory;
import com.ixtazo.mn.service.ocr.CardRecognizer;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Apart from running, which is volatile, the fields below are read and written by both the capture
 * thread and the main-thread handler without locks.
 */
public class JjNewService extends Service {
    private String gameName;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * These come from the real display metrics at start. The ImageReader and VirtualDisplay are
     * then built screenHeight wide and screenWidth tall, so frame x coordinates run up to
     * screenHeight and y coordinates up to screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    /**
     * resultCode and resultData are the projection grant held by the application object. They are
     * passed unchanged to getMediaProjection.
     */
    private int resultCode;
    private Intent resultData;
    //识别框架
    private TessBaseAPI tessApi = null;
    /**
     * Directory handed to tessApi.init. It is read from AppPaths when the service is created.
     */
    private String ocrDataDir;
    /**
     * Pixel colour tests, binarizing, text cleanup and the char-to-card mapping. The capture
     * thread uses it for reading and the handler uses it for converting.
     */
    private CardRecognizer ocrHelper;
    //服务开关
    private volatile boolean running = false;
    /**
     * Kept so that a later switch to landscape can pass the previous thread to WorkerThreads, and
     * so that onDestroy can interrupt and join it.
     */
    private Thread captureThread = null;
    //牌数
    private int remainingCards = 54;
    /**
     * Either 54, or 42 for two specific game names. It is copied back into remainingCards whenever
     * a round is reset.
     */
    private int totalCards = 54;
    /**
     * Becomes 1 for the two 42-card game names and is passed to selfPanel.reset on every reset.
     */
    private int gameType = 0;
    /**
     * Concatenation of every played-card string in the round, in arrival order. Only message 10002
     * logs and clears it.
     */
    private String playedCards = "";
    /**
     * Stays null until the first hand message. A later 10000 message is then read as hand plus
     * bottom cards and diffed against this list.
     */
    private ArrayList<Integer> handCards = null;
    //以横宽分辨率标准值
    private int refWidth = 720, refHeight = 1280, cardSpacing = 18;
    private int ocrThreshold = 100;
    /**
     * cardsDetected and handsReady pick which of the three branches each frame takes in the
     * capture loop.
     */
    private boolean cardsDetected = false, handsReady = false;
    private int leftCount = 0, rightCount = 0;
    /**
     * Set by readLeftCards and readRightCards to say whether their last read was accepted. Message
     * 10002 sets both back to true.
     */
    private boolean leftValid = true, rightValid = true;
    //本地要匹配的数据
    private int highlightColor = 0xE6E4E3;
    /**
     * Horizontal bounds and vertical band of the own-hand strip. The x bounds are found by
     * detectSelfHand and the y values are set from screenWidth in onStartCommand.
     */
    private int cardLeftX = 0, cardRightX = 0, cardTopY = 0, cardBottomY = 0;
    /**
     * Passed only to isHandArranged, to test whether the hand has settled.
     */
    private int rowTopY = 0, rowBottomY = 0, cardStepX = 0;
    /**
     * These bound the area that isGameOver examines. They are centred on screenHeight/2 and spread
     * 85 px times scaleFactor either way.
     */
    private int overlayMinY = 0, kingMaxY = 0;
    private int midY = 0;
    private int bottomLeftX = 0, bottomRightX = 0, bottomWidth = 0;
    /**
     * Once true, detectKingPlay is skipped for the rest of the round. It is set by detectSelfHand,
     * detectKingPlay or a played string containing a king mark.
     */
    private boolean kingFound = false;
    /**
     * OCR binarize level for played cards. The hand strip always uses 100 instead.
     */
    private int binarizeThreshold = 150;
    private int minCardGap = 20;
    /**
     * scaleFactor sizes cards and offsets. heightScale stretches horizontal positions to screens
     * wider than the reference ratio.
     */
    private double scaleFactor = 1, heightScale = 1;
    /**
     * leftStartX is where the left opponent's played row begins, and rightStartX is where the
     * right one's ends. rightPanelX is the left edge of the right opponent's second row.
     */
    private int leftStartX = 0, rightStartX = 0, rightPanelX = 0;
    /**
     * firstRowY is fixed at start. currentRowY is reset to it every frame and may then be
     * corrected. secondRowY and lowRowY keep their last corrected values across frames.
     */
    private int firstRowY = 0, currentRowY = 0, secondRowY = 0, bottomRowX = 0, lowRowY = 0;
    /**
     * cardWidth is one played card's width and is used to turn a pixel extent into a card count.
     * cardHeight is the height of every OCR crop of played cards.
     */
    private int cardWidth = 0, cardHeight = 0, spanX = 0, leftAnchorY = 0;
    /**
     * Sampling points for the double-king check in detectKingPlay, scaled from the 720-wide
     * reference by screenWidth.
     */
    private int rightAnchorX = 0, rightAnchorY = 0, rightAnchorEndX = 0;

    /**
     * Created in onCreate, so its callback runs on the main thread. That is the only place the
     * panels are updated from frame results.
     */
    private Handler handler;
    //管理布局相关
    private BottomHandView bottomPanel;
    private LeftPanel leftPanel;
    private RightPanel rightPanel;
    private SelfPanel selfPanel;
    private CardHistory stateHolder;

    //开始抓取屏幕
    class CaptureRunnable implements Runnable {
        //王字的RGB
        private int kingColorLeft = 0xFED80B, kingColorRight = 0xFFE806;
        /**
         * Reference colours compared with colorMatches. The white, orange, red, brown and dark
         * ones together define what counts as card face when measuring a played row.
         */
        private int cardColorLight = 0xFFE806;
        private int cardColorRed = 0xFF0000;
        private int cardColorOrange = 0xFF8788;
        private boolean leftDetected = false, rightDetected = false;

        /**
         * Extents (in px) of the left opponent's first and second rows measured on the previous
         * frame. A row is OCR'd only when the current frame measures the same pair.
         */
        private int leftCardCount = 0, leftCardLast = 0;
        private int rightCardCount = 0, rightCardLast = 0;
        /**
         * Counted as card face by scanPlayedCards. Any pixel that differs from all five listed
         * colours marks the end of a played row.
         */
        private int cardColorBrown = 0xCBC7C4, cardColorDark = 0xA5A29F;
        private int cardColorWhite = 0xFFFFFF;

        /**
         * Last string actually sent to the handler for each side, used to drop repeats of a play
         * already submitted.
         */
        private String lastLeftCards = "", lastRightCards = "";
        /**
         * Reading from the previous accepted frame for each side. A string is submitted only when
         * two accepted reads in a row agree.
         */
        private String lastLeftText = "", lastRightText = "";

        /**
         * Loops until running is cleared or no ImageReader exists. Each pass turns the newest
         * frame into a bitmap and advances the round: find the hand, wait for it to settle, then
         * watch for kings, played cards and the end of the game.
         */
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // running is checked only between frames, so a stop request takes effect after the
            // current frame's work, including any one-second sleeps.
            while (running) {
                long ms = System.currentTimeMillis();
                try {
                    if (imageReader != null) {
                        // acquireLatestImage discards older queued frames. When none is ready the
                        // loop goes straight to the next pass.
                        Image image = imageReader.acquireLatestImage();
                        if (image == null) {
                            continue;
                        }
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // The row stride can exceed the visible width. For example, with
                        // screenHeight 1280, pixelStride 4 and rowStride 5184, rowPadding is 64
                        // bytes, or 16 extra pixels per row.
                        int rowPadding = rowStride - pixelStride * screenHeight;
                        // The bitmap is made as wide as a full buffer row, 1296 px in that
                        // example, so that copyPixelsFromBuffer lines up row by row.
                        Bitmap v = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                        v.copyPixelsFromBuffer(buffer);
                        //从image转为bitmap，宽度加了一些rowPadding，裁剪掉以适配C的坐标
                        Bitmap cropped = Bitmap.createBitmap(v, 0, 0, screenHeight, screenWidth);
                        // The Image is closed once its pixels are copied, which returns its buffer
                        // to the reader. The reader was created with room for only two images.
                        image.close();
                        int width = cropped.getWidth();
                        int height = cropped.getHeight();
                        Bitmap bitmap = cropped;
                        CardRecognizer.saveBitmap("00dds, " + System.currentTimeMillis(), cropped);
                        // Order of states: no hand yet goes to detectSelfHand, and hand seen but
                        // not settled goes to checkDrawGame. Once both flags are true, played
                        // cards are scanned.
                        if (!cardsDetected) {
                            detectSelfHand(bitmap);
                            //还没识别到手牌 就不会进入剩余牌的检验
                        } else if (!handsReady) {
                            //防止重复检测的主要逻辑
                            checkDrawGame(bitmap, cardLeftX, cardRightX, cardTopY, cardTopY);
                        } else {
                            if (!kingFound) {
                                //在没找到王的前提下 开始抓王
                                detectKingPlay(bitmap);
                            }
                            //扫描瞬间出牌
                            scanPlayedCards(bitmap);
                            //牌数少于24时检测是否结束
                            if (remainingCards < (24) && ocrHelper.isGameOver(bitmap, overlayMinY, bottomLeftX, kingMaxY, bottomRightX, midY, bottomWidth, screenWidth, screenHeight, scaleFactor,remainingCards, highlightColor)) {
                                // Reached only once fewer than 24 cards remain unseen and
                                // isGameOver accepts the frame.
                                Log.e("gogogoOcrService", "gameOver = ");
                                // The one-second pause runs on the capture thread, so no frames
                                // are read before 10002 resets the round on the main thread.
                                Thread.sleep(1000L);
                                Message msg = Message.obtain();
                                msg.what = 10002;
                                handler.sendMessage(msg);
                            }
                        }
                        bitmap.recycle();
                    } else {
                        // Without an ImageReader (no projection grant) the thread ends. Only
                        // another switch to landscape can start a new one.
                        break;
                    }
                } catch (Exception e) {
                    // An exception costs only the current frame. The loop carries on with the next
                    // one.
                    e.printStackTrace();
                }
            }
            Log.i("gogogoOcrService", name + " run: out");
        }


        //识别手牌
        private void detectSelfHand(Bitmap b){
            try {
                //扫描一排横线，从两头向中间寻找高亮色的点
                int highLightY = (int) (screenWidth / 1.263);
                // lefI and rigI always advance together. The loop stops at the first offset where
                // the pixel that far from the left edge and the one that far from the right edge
                // both match highlightColor.
                int lefI = 1;
                int rigI = 1;
                int leftX = 0;
                int rightX = 0;
                // If no offset matches, leftX stays 0, rouTi becomes 0 and the frame is rejected
                // below.
                while (lefI < screenHeight) {
                    if (ocrHelper.colorMatches(highlightColor, b.getPixel(lefI, highLightY),16)
                            && ocrHelper.colorMatches(highlightColor, b.getPixel(screenHeight - rigI, highLightY),16)) {
                        leftX = lefI;
                        rightX = rigI;
                        break;
                    }
                    lefI++;
                    rigI++;
                }
                //两侧空白之和小于总宽度的一半才通过检验，避免误判
                int rouTi = leftX + rightX;
                // Example: screenHeight 1280 and a match at 150 give rouTi 300. That is below 640,
                // so the check passes.
                if (rouTi < (screenHeight / 2) && rouTi > 0) {
                    // Integer ratio of the screen width to the two margins together. In the
                    // example, 1280 / 300 = 4.
                    int suSize = screenHeight / rouTi;
                        DebugLog.record("\n" + DebugLog.time() + "：findseldcard：::::"+lefI+"::::"+rigI+"::::"+ leftX + "::::" + rightX +"::::"+ rouTi + "::::" + suSize);
                    // suSize of 3 or more means the margins together take at most about a third of
                    // the width.
                    if (lefI == leftX && rigI == rightX && suSize>=3) {
                        cardLeftX = lefI;
                        // The right bound mirrors the left one, because the scan found equal
                        // margins on both sides.
                        cardRightX = (screenHeight - cardLeftX);
                        // The vertical band comes from cardTopY and cardBottomY set in
                        // onStartCommand; only the x bounds come from this frame.
                        Rect bankerRect = new Rect(cardLeftX, cardTopY, cardRightX, cardBottomY);
                        Paint paint = new Paint();
                        Bitmap bankerBit = Bitmap.createBitmap(bankerRect.width(), bankerRect.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bankerBit);
                        canvas.drawBitmap(b, bankerRect, new Rect(0, 0, bankerBit.getWidth(), bankerBit.getHeight()), paint);
                        // The hand strip is binarized at a fixed 100, unlike played cards, which
                        // use binarizeThreshold.
                        tessApi.setImage(ocrHelper.binarize(bankerBit,100));
                        String bankerStr = tessApi.getUTF8Text();
                        DebugLog.print("gogogoOcrService", "原始手牌" + bankerStr + "，个数" + bankerStr.length());
                        // tessApi is shared by every read on this thread, so each read clears it
                        // before the next setImage.
                        tessApi.clear();
                        bankerBit.recycle();
                        // Only readings of 17 to 20 characters count as a hand. Anything else
                        // leaves cardsDetected false and the next frame tries again.
                        if (bankerStr.length() > 16 && bankerStr.length() < 21) {
                            if (bankerStr.indexOf("王") != -1 || bankerStr.indexOf("E")!=-1) {
                                kingFound = true;
                                Log.e("gogogoOcrService", "找到王");
                            }
                            // From the next frame the loop runs checkDrawGame. The handler decides
                            // from handCards whether this string is the first hand or hand plus
                            // bottom cards.
                            cardsDetected = true;
                            Message msg = Message.obtain();
                            msg.what = 10000;
                            msg.obj = bankerStr;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }catch (Exception e){
                // A failure is logged and the frame is treated as not showing a hand.
                DebugLog.record("\n" + DebugLog.time() + "：findseldcardError：" + e);
                Log.e("抓取手牌","：："+"异常："+e);
            }

        }

        //防止重复检测
        private void checkDrawGame(Bitmap bmp, int leftX, int rightX, int topY, int bottomY) {
            // Both samples use topY, because the caller passes cardTopY for both topY and bottomY.
            int highLightLeftC = bmp.getPixel(leftX, topY);
            int highLightRightC = bmp.getPixel(rightX, bottomY);
            // If neither end of the hand strip still shows the highlight, the hand has gone.
            // Message 10002 then resets the whole round.
            if (!ocrHelper.colorMatches(highlightColor, highLightLeftC,16) && !ocrHelper.colorMatches(highlightColor,
                    highLightRightC,16)) {
                Log.i("gogogoOcrService", "流局");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
                return;
            }
            //检测手牌是否已就位
            if (ocrHelper.isHandArranged(bmp, cardLeftX, cardRightX, cardTopY, cardTopY
                    , rowTopY, cardStepX, rowBottomY, screenWidth, screenHeight ,highlightColor)) {
                // When the hand has settled, handsReady is set.
                handsReady = true;
                try {
                    // After a one-second pause cardsDetected is cleared, so the next frame runs
                    // detectSelfHand again with handsReady true. That second hand message arrives
                    // while handCards is set, and the handler takes its extra cards as the bottom
                    // cards. After it, both flags are true and played-card scanning starts.
                    Thread.sleep(1000);
                    cardsDetected = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //按照左侧牌数乘以特征宽度截取小图并识别:分为一排和两排
        private void readLeftCards(Bitmap bmp, int maxSize, int lSX1, int lEX1, int rowYa,
                                   int maxSizea, int lSX2, int lEX2, int rowYb) {
            //描绘的字符串
            String showedCards = "";
            // One Paint serves both crops. It is only used to copy the region out of the frame.
            Paint paintA = new Paint();
            //第一排
            leftValid = false;
            // The first-row crop spans from lSX1 to lEX1 and is cardHeight tall from rowYa. The
            // caller sets its width from the measured row extent.
            Rect rcA = new Rect(lSX1, rowYa, lEX1, rowYa + cardHeight);
            if (!leftValid) {
                try {
                    //先按照第一排识别
                    Bitmap bitA = Bitmap.createBitmap(rcA.width(), rcA.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvasA = new Canvas(bitA);
                    canvasA.drawBitmap(bmp, rcA, new Rect(0, 0, bitA.getWidth(), bitA.getHeight()), paintA);
                    CardRecognizer.saveBitmap("L1_ing" + lSX1 + "，" + System.currentTimeMillis(), bitA);
                    // Uses binarizeThreshold, which is 150 or 90 depending on the game name.
                    tessApi.setImage(ocrHelper.binarize(bitA, binarizeThreshold));
                    String leftRawA = tessApi.getUTF8Text();
                    String leftStrA = ocrHelper.cleanText(leftRawA);
                    Log.e("左左", "" + leftStrA);
                    //只出一张牌时，换行或3B、CB视为王，83丢弃
                    if (maxSize == 1) {
                        if (leftStrA.contains("\n")|| leftStrA.contains("3B")|| leftStrA.contains("CB")) {
                            leftStrA = "E";
                        } else if (leftStrA.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            leftStrA = "";
                        }
                    }
                    // The left opponent's row is read from its left edge, so extra OCR characters
                    // are cut from the end. Example: maxSize 3 and "5566" give "556".
                    if (leftStrA.length() > maxSize) {
                        leftStrA = leftStrA.substring(0, maxSize);
                    }
                    //校验
                    if (!ocrHelper.isValidCards(leftStrA)) {
                        Log.w("gogogoOcrService", "错误左牌::" + leftStrA);
                        leftValid = false;
                    } else {
                        leftValid = true;
                        showedCards = showedCards + leftStrA;
                    }
                    // The engine is cleared and the crop recycled only when no exception was
                    // thrown first.
                    tessApi.clear();
                    bitA.recycle();
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常左派::" + maxSize + "，" + e);
                }
                // The second row is read only when the first was accepted and the caller found
                // cards there. Its presence is then confirmed by the highlight color 8 px below the
                // row top, one card width in.
                if (maxSizea >= 1 && leftValid) {
                    //第二排
                    leftValid = false;
                    // The second row uses its own x range, lSX2 to lEX2, but the same cardHeight,
                    // and starts at rowYb (secondRowY).
                    Rect rcB = new Rect(lSX2, rowYb, lEX2, rowYb + cardHeight);
                    // The probe point is one cardWidth right of the row start and 8 px below its
                    // top.
                    boolean twoRowsExist = ocrHelper.colorMatches(highlightColor, bmp.getPixel(lSX2 + cardWidth, rowYb + 8),16);
                    if (twoRowsExist) {
                        try {
                            Bitmap bitB = Bitmap.createBitmap(rcB.width(), rcB.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvasB = new Canvas(bitB);
                            canvasB.drawBitmap(bmp, rcB, new Rect(0, 0, bitB.getWidth(), bitB.getHeight()), paintA);
                            CardRecognizer.saveBitmap("L2_ing" + lSX2 + "，" + System.currentTimeMillis(), bitB);
                            tessApi.setImage(ocrHelper.binarize(bitB, binarizeThreshold));
                            String leftRawB = tessApi.getUTF8Text();
                            String leftStrB = ocrHelper.cleanText(leftRawB);
                            // In the second row only a newline or "3B" turns a single card into
                            // "E". "CB" is not mapped here.
                            if (maxSizea == 1) {
                                if (leftStrB.contains("\n")|| leftStrB.contains("3B")) {
                                    leftStrB = "E";
                                } else if (leftStrB.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    leftStrB = "";
                                }
                            }
                            // Same truncation as the first row: the first maxSizea characters are
                            // kept.
                            if (leftStrB.length() > maxSizea) {
                                leftStrB = leftStrB.substring(0, maxSizea);
                            }
                            // The second row is rejected when its length is wrong or it fails
                            // validation. Only a row that passes both tests is appended.
                            if (leftStrB.length() != maxSizea || !ocrHelper.isValidCards(leftStrB)) {
                                leftValid = false;
                            } else {
                                showedCards = showedCards + leftStrB;
                                leftValid = true;
                            }
                            tessApi.clear();
                            bitB.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常左派::" + maxSizea + "，" + e);
                        }
                    } else {
                        //第二排没有标识时保存截图并记录
                        leftValid = true;
                        // Without the highlight the first-row result stands alone. The second-row
                        // crop and the full frame are saved and probe pixels are logged.
                        Bitmap bitB = Bitmap.createBitmap(rcB.width(), rcB.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvasB = new Canvas(bitB);
                        canvasB.drawBitmap(bmp, rcB, new Rect(0, 0, bitB.getWidth(), bitB.getHeight()), paintA);
                        CardRecognizer.saveBitmap("L2s_ing" + maxSizea + "，" + System.currentTimeMillis(), bitB);
                        CardRecognizer.saveBitmap("L2_ing" + lSX2 + "，" + System.currentTimeMillis()+"a", bmp);
                        DebugLog.record("：L2::" + rcB.width() + "，" + rcB.height() + maxSizea + "，" + Integer.toHexString(bmp.getPixel(lSX2 + cardWidth, rowYb)));
                        String errorMsg = "L2::" + rcB.width() + "," + rcB.height() + "，" + maxSizea + "，" + bmp.getPixel(lSX2 + cardWidth, rowYb) + "，" + bmp.getPixel(lSX2, rowYb + cardHeight) + "，" + bmp.getPixel(lEX2, rowYb);
                        Log.e("gogogoOcrService",errorMsg);
                    }
                }
            }
            //左侧校验
            if (leftValid) {
                //连续两次识别一致才提交
                if (lastLeftText.equals(showedCards)) {
                    // lastLeftCards is the last string sent. For frames reading "33", "33", "33",
                    // the second frame submits and the third is dropped. The same string can be
                    // sent again only after a different one has been submitted.
                    if (lastLeftCards.equals(showedCards)) {
                        //如果已经提交过该数据
                        return;
                    }
                    Log.i("gogogoOcrService", "原始左牌" + showedCards + "，个数：" + showedCards.length());
                    lastLeftCards = showedCards;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    // The handler splits this at the first comma: "left" picks the panel, and the
                    // rest is the card characters.
                    msg.obj = "left," + showedCards;
                    handler.sendMessage(msg);
                } else {
                    // First sighting of this string. It is remembered and confirmed or replaced on
                    // the next accepted read.
                    lastLeftText = showedCards;
                }
            }
        }

        /**
         * A double king is assumed when both anchor pixels match their king colours. The player
         * who showed it is then guessed from the first played row on each side. At most one
         * message is sent per round, because kingFound is set here.
         */
        private void detectKingPlay(Bitmap b) {
            // Sample points: for screenWidth 1080 these are (858, 195) and (1047, 165), scaled
            // from the 720 reference.
            int rightSideColor = (b.getPixel(rightAnchorX, leftAnchorY));
            int rightE = (b.getPixel(rightAnchorEndX, rightAnchorY));
            if (ocrHelper.colorMatches(kingColorLeft,rightSideColor,16) && ocrHelper.colorMatches(kingColorRight,rightE,16) && !kingFound) {
                //最上面一排左右两边需要检测
                String area = "self";
                // Up to 150 px right of leftStartX on currentRowY are searched. Highlight or red
                // there marks the left opponent.
                for (int x = 0; x < 150; x++) {
                    //左侧双王
                    if (ocrHelper.colorMatches(highlightColor, b.getPixel(leftStartX + x, currentRowY), 22)) {
                        area = "left";
                        break;
                    }
                    if (ocrHelper.colorMatches(cardColorRed, b.getPixel(leftStartX + x, currentRowY), 22)) {
                        area = "left";
                        break;
                    }
                }
                // The right-side search runs after the left one and overwrites area when it hits.
                // If neither hits, area stays "self".
                for (int x = 0; x < 150; x++) {
                    //右侧双王
                    if (ocrHelper.colorMatches(highlightColor, b.getPixel(rightStartX - x, currentRowY), 22)) {
                        area = "right";
                        break;
                    }
                    if (ocrHelper.colorMatches(cardColorRed, b.getPixel(rightStartX - x, currentRowY), 22)) {
                        area = "right";
                        break;
                    }
                }
                //大小王
                Log.e("gogogoOcrService", "王炸 ");
                // The message carries "EE" as the two king cards, so the handler counts two cards
                // off.
                area += ",EE";
                kingFound = true;
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = area;
                handler.sendMessage(msg);
            }
        }

        //按照右侧牌数乘以特征宽度截取小图并识别:分为一排和两排
        private void readRightCards(Bitmap bmp, int maxSize, int rSX1, int rEX1, int rowYa,
                                    int maxSizea, int rSX2, int rEX2, int rowYb) {
            //描绘的字符串
            String showedCards = "";
            // Mirrors readLeftCards, except that the right opponent's first row is anchored at its
            // right end, rEX1 (rightStartX).
            Paint paintA = new Paint();
            //第一排
            rightValid = false;
            // Spans from rSX1 to rEX1 and is cardHeight tall from rowYa. The caller moves rSX1
            // left by the measured extent plus a 2-px-times-scale inset.
            Rect rcA = new Rect(rSX1, rowYa, rEX1, rowYa + cardHeight);
            if (!rightValid) {
                try {
                    //先按照第一排识别
                    Bitmap bitA = Bitmap.createBitmap(rcA.width(), rcA.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvasA = new Canvas(bitA);
                    canvasA.drawBitmap(bmp, rcA, new Rect(0, 0, bitA.getWidth(), bitA.getHeight()), paintA);
                    CardRecognizer.saveBitmap("R1_ing" + rEX1 + "，" + System.currentTimeMillis(), bitA);
                    //二值化
                    tessApi.setImage(ocrHelper.binarize(bitA, binarizeThreshold));
                    String rightStr = tessApi.getUTF8Text();
                    rightStr = ocrHelper.cleanText(rightStr);
                    if (maxSize == 1) {
                        if (rightStr.contains("\n")|| rightStr.contains("3B")|| rightStr.contains("CB")) {
                            rightStr = "E";
                        } else if (rightStr.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            rightStr = "";
                        }
                    }
                    if (rightStr.length() > maxSize) {
                        // The row grows leftward from a fixed right edge, so the last maxSize
                        // characters are kept. Example: maxSize 3 and "5566" give "566".
                        rightStr = rightStr.substring(rightStr.length() - (maxSize), rightStr.length());
                    }
                    //校验
                    if (!ocrHelper.isValidCards(rightStr)) {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + rightStr);
                        rightValid = false;
                    } else {
                        rightValid = true;
                        showedCards = showedCards + rightStr;
                    }
                    tessApi.clear();
                    bitA.recycle();
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常右派::" + maxSize + "，" + e);
                }
                if (maxSizea >= 1 && rightValid) {
                    //第二排
                    rightValid = false;
                    Rect rcB = new Rect(rSX2, rowYb, rEX2, rowYb + cardHeight);
                    // Second-row presence is probed one cardWidth right of rSX2 and 8 px below
                    // rowYb, as on the left.
                    boolean twoRowsExist = ocrHelper.colorMatches(highlightColor, bmp.getPixel(rSX2 + cardWidth, rowYb + 8),16);
                    if (twoRowsExist) {
                        try {
                            Bitmap bitB = Bitmap.createBitmap(rcB.width(), rcB.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvasB = new Canvas(bitB);
                            canvasB.drawBitmap(bmp, rcB, new Rect(0, 0, bitB.getWidth(), bitB.getHeight()), paintA);
                            CardRecognizer.saveBitmap("R2_ing" + rEX2 + "，" + System.currentTimeMillis(), bitB);
                            tessApi.setImage(ocrHelper.binarize(bitB, binarizeThreshold));
                            String rightStr = tessApi.getUTF8Text();
                            rightStr = ocrHelper.cleanText(rightStr);
                            // As on the left's second row, only a newline or "3B" maps a single
                            // card to "E".
                            if (maxSizea == 1) {
                                if (rightStr.contains("\n")|| rightStr.contains("3B")) {
                                    rightStr = "E";
                                } else if (rightStr.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    rightStr = "";
                                }
                            }
                            // The second row starts at rightPanelX and grows rightward, so here
                            // the first maxSizea characters are kept.
                            if (rightStr.length() > maxSizea) {
                                rightStr = rightStr.substring(0, maxSizea);
                            }
                            Log.e("gogogoOcrService", "" + !ocrHelper.isValidCards(rightStr));
                            // The second row is accepted only with exactly maxSizea valid
                            // characters. Otherwise the whole read is rejected, first row
                            // included.
                            if (rightStr.length() != maxSizea || !ocrHelper.isValidCards(rightStr)) {
                                rightValid = false;
                            } else {
                                showedCards = showedCards + rightStr;
                                rightValid = true;
                            }
                            tessApi.clear();
                            bitB.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + maxSizea + "，" + e);
                        }
                    } else {
                        //第二排没有标识时保存截图并记录
                        rightValid = true;
                        // Without a second-row highlight the first row stands alone. The
                        // second-row crop and the full frame are saved for diagnosis.
                        Bitmap bitB = Bitmap.createBitmap(rcB.width(), rcB.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvasB = new Canvas(bitB);
                        canvasB.drawBitmap(bmp, rcB, new Rect(0, 0, bitB.getWidth(), bitB.getHeight()), paintA);
                        CardRecognizer.saveBitmap("R2s_ing" + rEX2 + "，" + System.currentTimeMillis(), bitB);
                        CardRecognizer.saveBitmap("R2s_ing" + rSX2 + "，" + System.currentTimeMillis()+"a", bmp);
                        DebugLog.record("：R2::" + rcB.width() + "，" + rcB.height() + maxSizea + "，" + Integer.toHexString(bmp.getPixel(rEX2 + cardWidth, rowYb)));
                        String errorMsg = "R2::" + rcB.width() + "," + rcB.height() + "，" + maxSizea + "，" + bmp.getPixel(rEX2 + cardWidth, rowYb);
                        Log.e("gogogoOcrService",errorMsg);
                    }
                }
            }
            //右侧校验
            if (rightValid) {
                //连续两次识别一致才提交
                if (lastRightText.equals(showedCards)) {
                    // Same two-read confirmation and repeat suppression as the left side, using
                    // lastRightText and lastRightCards.
                    if (lastRightCards.equals(showedCards)) {
                        return;
                    }
                    Log.i("gogogoOcrService", "原始右牌" + showedCards + "，个数：" + showedCards.length());
                    lastRightCards = showedCards;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    // The "right," prefix sends the cards to rightPanel in the handler.
                    msg.obj = "right," + showedCards;
                    handler.sendMessage(msg);
                } else {
                    lastRightText = showedCards;
                }
            }
        }

        /**
         * For each side, the method checks for the highlight at the row start and may correct the
         * row heights. It then measures how far card-coloured pixels run from the start on an
         * enhanced copy, turns that extent into a card count, and OCRs the row once two frames
         * agree.
         */
        private void scanPlayedCards(Bitmap b){
            // Colour tests for row extents read this enhanced copy. The highlight checks and the
            // OCR crops use the original frame b.
            Bitmap tempBit = ocrHelper.enhance(b,  1f, 15f, 4);
            try {
                //扫描第一排牌
                int leftX = (screenHeight / 2) - leftStartX;
                int rightX = (screenHeight / 2) - leftStartX;
                // currentRowY goes back to firstRowY every frame. secondRowY and lowRowY are not
                // reset, so they keep the last correction.
                int foundAtFirst = firstRowY;
                currentRowY = firstRowY;
                //第一排 左侧 标识
                if (ocrHelper.colorMatches(highlightColor, b.getPixel(leftStartX, currentRowY), 22)) {
                    //向上寻找第一排的上边界，偏移较大时修正各排坐标
                    for (int x = foundAtFirst; x > scaleFactor * 100; x--) {
                        //没到第一排
                        if (ocrHelper.colorMatches(cardColorWhite,tempBit.getPixel(leftStartX + cardWidth, x), 16)) {
                            // Still white above the row: keep moving up. The scan stops at y = 100
                            // × scaleFactor.
                            continue;
                        }
                        Log.e("YP—L", foundAtFirst + "," + x + "," + currentRowY + "," + Integer.toHexString(tempBit.getPixel(leftStartX + cardWidth, x)));
                        // The first non-white y sets the correction. Example: scale 1.5, firstRowY
                        // 200 and a hit at 180 give a gap of 20, which is more than 15.
                        // currentRowY then becomes 187, secondRowY 374 and lowRowY 467.
                        if (foundAtFirst - x > (int) (scaleFactor * 10)) {
                            currentRowY = x + (int) (scaleFactor * 5);
                            secondRowY = (int) (currentRowY * 2);
                            lowRowY = (int) (currentRowY * 2.5);
                        }
                        break;
                    }
                    //寻找出牌标志
                    int kongD = 0;
                    // ii and kongD both record the offset of the first non-card pixel from
                    // leftStartX.
                    int ii = 0;
                    // Any pixel that matches one of the five card colours counts as part of a
                    // played card. The scan stops at the first one that matches none.
                    for (int x = 0; x < leftX; x++) {
                        //遍历该区域，寻找颜色不是白的点
                        if (ocrHelper.colorMatches(cardColorWhite, (tempBit.getPixel(leftStartX + x, currentRowY)), 22)||
                                ocrHelper.colorMatches(cardColorOrange,tempBit.getPixel(leftStartX + x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorRed,tempBit.getPixel(leftStartX + x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorBrown,tempBit.getPixel(leftStartX + x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorDark,tempBit.getPixel(leftStartX + x, currentRowY),22)) {
                            continue;
                        }
                        //找到第一个查找不为白色的点
                        ii = x;
                        kongD = x;
                        break;
                    }
                    // Offset 0 (the very first pixel is not card-coloured) or no such pixel within
                    // leftX means no play on this frame.
                    if (kongD == ii && kongD != 0){
                        //按宽度换算牌数
                         kongD = ocrHelper.countLeftCards(ii, cardWidth);
                        //第一排满8张才检查第二排
                        int kongI = 0;
                        // idI holds the second row's pixel extent. It stays 0 unless the first row
                        // holds 8 or more cards.
                        int idI = 0;
                        if (kongD>=8){
                            // The second row's extent is measured at lowRowY, while readLeftCards
                            // later crops it at secondRowY.
                            for (int x = 0; x < leftX; x++) {
                                //遍历该区域，寻找颜色不是白的点
                                if (ocrHelper.colorMatches(cardColorWhite, (tempBit.getPixel(leftStartX + x, lowRowY)), 22)||
                                        ocrHelper.colorMatches(cardColorOrange,tempBit.getPixel(leftStartX + x, lowRowY),22)||
                                        ocrHelper.colorMatches(cardColorRed,tempBit.getPixel(leftStartX + x, lowRowY),22)||
                                        ocrHelper.colorMatches(cardColorBrown,tempBit.getPixel(leftStartX + x, lowRowY),22)||
                                        ocrHelper.colorMatches(cardColorDark,tempBit.getPixel(leftStartX + x, lowRowY),22)) {
                                    continue;
                                }
                                //找到第一个查找不为白色的点
                                idI = x;
                                kongI = x;
                                break;
                            }
                            if (kongI == idI && kongI != 0){
                                kongI = ocrHelper.countLeftCards(idI, cardWidth);
                            }else{
                                kongI = 0;
                            }
                        }else{
                            kongI = 0;
                        }

                        //设置边界
                        if (kongD <1){
                            // Each row's count is clamped to 0..8 before use.
                            kongD = 0;
                        }else if (kongD >8){
                            kongD = 8;
                        }
                        if (kongI <1){
                            kongI = 0;
                        }else if (kongI >8){
                            kongI = 8;
                        }
                        //连续两帧位置一致才识别
                        if (leftCardCount == ii && leftCardLast == idI){
                            // OCR runs only when this frame's extents equal the previous frame's,
                            // the first row counts at least one card, and its extent is wider than
                            // one cardWidth.
                            if ((kongD > 0) && ii > (cardWidth)) {
                                Log.e("左家出牌","" + Integer.toHexString(tempBit.getPixel(leftStartX + ii, currentRowY)));
                                //识别左家出牌
                                readLeftCards(b, kongD, leftStartX, leftStartX + ii, currentRowY, kongI, leftStartX, leftStartX + idI, secondRowY);
                            }else{
                                // Stable extents that fail the size test are only logged.
                                Log.e("左家牌数异常", "参照数据："+ii +"，"+ idI +"，"+ kongD +"，"+ kongI);
                            }
                        }else{
                            // New or changed extents are stored. The row is read on the next frame
                            // if they hold.
                            leftCardCount = ii;
                            leftCardLast = idI;
                        }
                    }
                }

                //第一排 右侧 标识
                if (ocrHelper.colorMatches(highlightColor, b.getPixel(rightStartX, currentRowY), 22)) {
                    // The right-side highlight check above uses currentRowY after any left-side
                    // correction. This upward scan again starts from firstRowY, now probing at
                    // rightStartX - cardWidth.
                    for (int x = foundAtFirst; x > scaleFactor * 100; x--) {
                        //没到第一排
                        if (ocrHelper.colorMatches(cardColorWhite,tempBit.getPixel(rightStartX - cardWidth, x), 16)) {
                            continue;
                        }
                        Log.e("YP—L", foundAtFirst + "," + x + "," + currentRowY + "," + Integer.toHexString(tempBit.getPixel(leftStartX + cardWidth, x)));
                        if (foundAtFirst - x > (int) (scaleFactor * 10)) {
                            currentRowY = x + (int) (scaleFactor * 5);
                            secondRowY = (int) (currentRowY * 2);
                            lowRowY = (int) (currentRowY * 2.5);
                        }
                        break;
                    }
                    //寻找出牌标志
                    int spanX = 0;
                    // lowestX and the local spanX, which hides the field, both hold the leftward
                    // distance from rightStartX to the first non-card pixel.
                    int lowestX = 0;
                    // Scans leftward from rightStartX, since the right opponent's first row ends
                    // at that fixed edge.
                    for (int x = 0; x < rightX; x++) {
                        //遍历该区域，寻找颜色不是白的点
                        if (ocrHelper.colorMatches(cardColorWhite,  (tempBit.getPixel(rightStartX - x, currentRowY)), 22)||
                                ocrHelper.colorMatches(cardColorOrange,tempBit.getPixel(rightStartX - x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorRed,tempBit.getPixel(rightStartX - x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorBrown,tempBit.getPixel(rightStartX - x, currentRowY),22)||
                                ocrHelper.colorMatches(cardColorDark,tempBit.getPixel(rightStartX - x, currentRowY),22)) {
                            continue;
                        }
                        spanX = x;
                        lowestX = x;
                        break;
                    }
                    // The right second row's extent, measured rightward from rightPanelX on
                    // lowRowY. It is counted with countLeftCards.
                    int spanXRightSecond = 0;
                    int lowestXRightSecond = 0;
                    if (spanX == lowestX && spanX != 0){
                        //按宽度换算牌数
                        spanX = ocrHelper.countRightCards(spanX, cardWidth);
                        //第一排满8张才检查第二排
                        if (spanX>=8){
                            // Only checked when the first row counts 8 or more, the same rule as
                            // on the left.
                            for (int x = 0; x < rightX; x++) {
                                //遍历该区域，寻找颜色不是白的点
                                if (ocrHelper.colorMatches(cardColorWhite, tempBit.getPixel(rightPanelX + x, lowRowY), 22) ||
                                        ocrHelper.colorMatches(cardColorOrange, tempBit.getPixel(rightPanelX + x, lowRowY), 22) ||
                                        ocrHelper.colorMatches(cardColorRed, tempBit.getPixel(rightPanelX + x, lowRowY), 22) ||
                                        ocrHelper.colorMatches(cardColorBrown, tempBit.getPixel(rightPanelX + x, lowRowY), 22) ||
                                        ocrHelper.colorMatches(cardColorDark, tempBit.getPixel(rightPanelX + x, lowRowY), 22)) {
                                    continue;
                                }
                                lowestXRightSecond = x;
                                spanXRightSecond = x;
                                break;
                            }
                            if (lowestXRightSecond == spanXRightSecond && lowestXRightSecond != 0) {
                                spanXRightSecond = ocrHelper.countLeftCards(lowestXRightSecond, cardWidth);
                                if (spanXRightSecond < 1) {
                                    spanXRightSecond = 0;
                                }
                            }else {
                                spanXRightSecond = 0;
                            }
                        }else{
                            spanXRightSecond = 0;
                        }

                        //设置边界
                        if (spanX <1){
                            spanX = 0;
                        }else if (spanX >8){
                            spanX = 8;
                        }
                        if (spanXRightSecond <1){
                            spanXRightSecond = 0;
                        }else if (spanXRightSecond >8){
                            spanXRightSecond = 8;
                        }
                        //连续两帧位置一致才识别
                        if (rightCardCount == lowestX && rightCardLast == lowestXRightSecond){
                            // The minimum extent here is cardWidth / 1.4. For example, cardWidth
                            // 64 gives about 45.7 px.
                            if ((spanX > 0) && lowestX > (cardWidth / 1.4)) {
                                //spanX代表右侧第一排的牌的数量
                                readRightCards(b, spanX, rightStartX - lowestX+(int) (2 * scaleFactor), rightStartX, currentRowY, spanXRightSecond, rightPanelX, rightPanelX + lowestXRightSecond, secondRowY);
                            }else{
                                // Stable extents that fail the test save the enhanced frame and
                                // log the measured values.
                                CardRecognizer.saveBitmap("10dds, "+ System.currentTimeMillis(), tempBit);
                                Log.e("右家异常", "参照数据："+lowestX +"，"+ lowestXRightSecond +"，"+ spanX +"，"+ spanXRightSecond);
                            }
                        }else{
                            // Changed extents are stored and checked again on the next frame.
                            rightCardCount = lowestX;
                            rightCardLast = lowestXRightSecond;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // The catch is empty, so an exception anywhere above ends the scan for this frame, and
            // tempBit is still recycled here.
            tempBit.recycle();
        }
    }

    /**
     * Binding returns no interface, so the service works only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Orientation decides whether frames are read at all. The capture thread is started and
     * stopped from here, not from onStartCommand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each switch to landscape starts a capture thread unless the previous one is still alive.
        // A switch away stops the loop through running and clears the round.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // running is set before the thread starts, because run checks it before reading the
            // first frame.
            running = true;
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureRunnable(), "ocr");
        } else {
            running = false;
            // resetRound clears the hand and counters but leaves kingFound, playedCards and the
            // valid flags as they were.
            resetRound();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The helper and the handler exist before any frame is read. The handler is built in this
        // callback on the main thread.
        ocrHelper = new CardRecognizer();
        stateHolder =new CardHistory();


        // Handles messages from the capture thread: 10000 carries a hand string, 10001
        // "side,cards" for a play, 10002 ends the round, and 10003 only logs.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                //回传的数据
                switch (msg.what) {
                    // A hand string is recorded as the hand the first time. While handCards is
                    // set, it is read as the hand plus the new bottom cards.
                    case 10000:
                        //检测发牌，记录手牌
                        String a = (String) msg.obj;
                        char[] array = a.toCharArray();
                        int length1 = array.length;
                        String showedCards = "";
                        ArrayList<Integer> cards = new ArrayList<>();
                        // For 18 or 19 characters, the character after each 'E' is skipped.
                        // Example: 18 characters with one 'E' that is not last yield 17 values.
                        if (length1 == 18 || length1 == 19) {
                            for (int b = 0; b < length1; b++) {
                                cards.add(ocrHelper.cardValue(array[b]));
                                if (array[b] == 'E') {
                                    b++;
                                }
                            }
                        } else {
                            for (char item : array) {
                                cards.add(ocrHelper.cardValue(item));
                            }
                        }
                        // An empty string converts to no cards and is ignored, leaving the count
                        // and panels as they were.
                        if (cards.size() != 0) {
                            // Each recognized hand card is taken off selfPanel and off
                            // remainingCards.
                            if (handCards == null) {
                                handCards = cards;
                                for (int showCard : cards) {
                                    showedCards = showedCards + showCard + " ";
                                    selfPanel.removeCard(showCard);
                                    remainingCards--;
                                }
                                DebugLog.record("：getSelfCARD:::"+ showedCards +", "+cards.size());
                                DebugLog.print("gogogoOcrService", "手牌："+ showedCards+","+cards.size());
                            } else {
                                /*
                                * 底牌：手牌已记录时再次识别，
                                * 去掉已有的牌，剩下新增的牌即为底牌
                                * */
                                int n, m;
                                // Each card already in the hand removes one equal value from the
                                // new list, leaving only the extras. Example: hand [3,4,5] and new
                                // [3,4,5,9,9,12] leave [9,9,12], so three more cards come off the
                                // count.
                                for (n = 0; n < handCards.size(); n++) {
                                    int space = handCards.get(n);
                                    for (m = 0; m < cards.size(); m++) {
                                        if (space == cards.get(m)) {
                                            cards.remove(m);
                                            break;
                                        }
                                    }
                                }
                                for (int showCard : cards) {
                                    showedCards = showedCards + showCard + " ";
                                    selfPanel.removeCard(showCard);
                                    remainingCards--;
                                }
                                DebugLog.print("gogogoOcrService", "底牌" + showedCards);
                            }
                            // Both branches end by resetting the bottom panel and showing the raw
                            // recognized string there.
                            bottomPanel.reset(true);
                            bottomPanel.showCards(a);
                        }
                        break;
                    // The text before the first comma names the side. The rest is the card
                    // characters, each converted with cardValue and counted off.
                    case 10001:
                        //记录出牌
                        String obj = (String) msg.obj;
                        String showedCard = obj.substring(obj.indexOf(",") + 1);
                        DebugLog.print("gogogoOcrService", "牌值::"+showedCard);
                        // Every play is appended for the end-of-round log, whatever side sent it.
                        playedCards = playedCards + showedCard;
                        char[] array1 = showedCard.toCharArray();
                        ArrayList<Integer> showCards1 = new ArrayList<>();
                        for (char item : array1) {
                            showCards1.add(ocrHelper.cardValue(item));
                        }
                        showedCards = "";
                        // Every played card also comes off selfPanel and remainingCards, including
                        // a "self" double king from detectKingPlay.
                        for (int showCard : showCards1) {
                            showedCards = showedCards + showCard + " ";
                            selfPanel.removeCard(showCard);
                            remainingCards--;
                        }
                        bottomPanel.showCards(showedCard);
                        // The side is "left", "right" or "self". Only left and right update an
                        // opponent panel.
                        String m = (String) msg.obj;
                        String pos = m.substring(0, m.indexOf(","));
                        char[] nameChars = showedCard.toCharArray();
                        ArrayList<String> usedCards = new ArrayList<>();
                        //把牌转换成牌名
                        for (char item : nameChars) {
                            usedCards.add(ocrHelper.cardName(item));
                        }
                        String showCards = "";
                        Iterator<String> it = usedCards.iterator();
                        while (it.hasNext()) {
                            showCards = showCards + it.next();
                        }
                        DebugLog.record("：出牌—" + showedCards + "，剩余：" + remainingCards);
                        if (pos.equals("left")) {
                            leftPanel.addCards(showCards,"left");
                        }
                        if (pos.equals("right")) {
                           rightPanel.addCards(showCards,"right");
                        }
                        //判断是否出了王
                        if (showedCard.indexOf("王") != -1 || showedCard.indexOf("E")!=-1) {
                            kingFound = true;
                            Log.e("gogogoOcrService", "找到王");
                        }
                        DebugLog.print("gogogoOcrService",pos + "?出牌：" + showCards + " ，剩余：" + remainingCards);
                        break;
                    // Both the capture loop's game-over test and checkDrawGame's lost-hand case
                    // end up here. It resets every round field, so detectSelfHand runs on the next
                    // frame.
                    case 10002:
                        //游戏结束
                        DebugLog.record("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards+"\n");
                        DebugLog.print("gogogoOcrService","牌结束啦:: "+ playedCards.length() +"，"+ playedCards);
                        cardsDetected = false;
                        handsReady = false;
                        leftValid = true;
                        rightValid = true;
                        handCards = null;
                        // The count restarts at totalCards, which is 54 or 42 depending on the
                        // game name.
                        remainingCards = totalCards;
                        playedCards = "";
                        kingFound = false;
                        selfPanel.reset(gameType);
                        bottomPanel.reset(true);
                        leftPanel.clear();
                        rightPanel.clear();
                        break;
                    // Logs only; nothing in the capture code shown sends it.
                    case 10003:
                        DebugLog.print("gogogoOcrService","牌值扫描:: ");
                        break;
                    default:
                        break;
                }
                // Returning false passes the message on to the Handler's own handleMessage, which
                // this plain Handler leaves empty.
                return false;
            }
        });
        ocrDataDir = AppPaths.dataDir;
        tessApi = new TessBaseAPI();
        // The engine is created once per service and used only from the capture thread after this.
        tessApi.init(ocrDataDir,"djljj");
    }

    /**
     * Stops capture first, then releases the reader, display, projection and OCR engine, so no
     * frame is read while they go away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // The join helps keep the capture thread from using tessApi after end() has been called
        // below.
        WorkerThreads.interruptAndJoin(captureThread);
        captureThread = null;
        // 释放资源
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (tessApi != null) {
            // Ends the Tesseract engine. tessApi is nulled afterwards.
            tessApi.end();
            tessApi = null;
        }
        //关闭布局
        selfPanel.close();
        // The panels are created in onStartCommand, so closing them here relies on that having
        // run.
        bottomPanel.close();
        leftPanel.close();
        rightPanel.close();
        Log.e("gogogoOcrService", "服务关闭");
    }

    /**
     * Reads the game name and display size, derives every coordinate used by the capture thread,
     * builds the panels and the screen projection, and goes foreground. Capture itself begins only
     * on a later switch to landscape.
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        if (intent != null) {
            intent.getExtras();
            // The game name, from the "exec" extra, picks the card total and binarize level below.
            // It is also used in logs.
            gameName = intent.getStringExtra("exec");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // Real metrics include system bars, so the frame covers the full panel.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        //分辨率比例
        double heightWidthRate1 = (double) screenHeight / screenWidth;
        // The ratio is rounded to three places so that an exact 16:9 screen compares equal to
        // 1.778.
        double heightWidthRate = new BigDecimal(heightWidthRate1).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        double altHeight = (double) screenHeight / refHeight;
        double altWidth = (double) screenWidth / refWidth;
        heightScale = altHeight;
        // Example: 1080x1920 gives altWidth = altHeight = 1.5 and a ratio of 1.778, so scaleFactor
        // is 1.5. For 1080x2340 the ratio is 2.167, so the width bands decide instead, again
        // giving 1.5. Widths below 720 that miss the first test keep the earlier scaleFactor.
        if (altWidth == altHeight && heightWidthRate == 1.778) {
            scaleFactor = altWidth;
        } else if (screenWidth < 1080 && screenWidth >= 720) {
            scaleFactor = 1.0;
        } else if (screenWidth < 1440 && screenWidth >= 1080) {
            scaleFactor = 1.5;
        } else if (screenWidth < 2160 && screenWidth >= 1440) {
            scaleFactor = 2.0;
        } else if (screenWidth >= 2160) {
            scaleFactor = 3.0;
        }
        // Horizontal offsets scale with the long side. For 2340 px, heightScale is 1.828125 and
        // leftStartX is 425.
        leftStartX = (int) (233 * heightScale);
        // Example, 1080x2340 at scale 1.5: 2340 - 425 - 58 = 1857.
        rightStartX = screenHeight - leftStartX - (int) (39 * scaleFactor);
        currentRowY = (int) (screenWidth / 5.4);
        // For screenWidth 1080: firstRowY 200, secondRowY 300, lowRowY 493.
        firstRowY = (int) (screenWidth / 5.4);
        bottomRowX = (int) (screenWidth / 4.5);
        secondRowY = (int) (screenWidth / 3.6);
        lowRowY = (int) (screenWidth / 2.19);
        // At scale 1.5, cardWidth is 64. cardHeight scales with altWidth instead, giving 67 for a
        // 1080-wide screen.
        cardWidth = (int) (43 * scaleFactor);
        cardHeight = (int) (45 * altWidth);
        // Example, 1080x2340 at scale 1.5: 2340 - 425 - 598 = 1317.
        rightPanelX = screenHeight - leftStartX - (int) (scaleFactor * 399);
        // cardLeftX is set here, but detectSelfHand overwrites it when it finds the hand strip.
        cardLeftX = 0x20;
        //适配斗地主
        if ("闪电斗地主".equals(gameName)) {
            // The two 42-card game names also get gameType 1. The second one also lowers
            // binarizeThreshold to 90.
            remainingCards = 42;
            totalCards = 42;
            gameType = 1;
        }else if ("赖子斗地主".equals(gameName)) {
            remainingCards = 42;
            totalCards = 42;
            gameType = 1;
            binarizeThreshold = 90;
        }

        //上传信息
        AppReporter.report(gameName, this, MyApp.gameId);
        // The hand strip band. For screenWidth 1080 this is y 773 to 867.
        cardTopY = (int) (screenWidth / 1.396);
        cardBottomY = (int) (screenWidth / 1.245);
        // These divide screenHeight, the frame width, and go only to isHandArranged.
        rowTopY = (int) (screenHeight / 2.56);
        rowBottomY = (int) (screenHeight / 2.37);
        cardStepX = screenWidth / 80;
        spanX = (int) (screenWidth / 2.335);
        // For screenHeight 2340 at scale 1.5 this gives 1042.5 → 1042 and 1297.5 → 1297, around a
        // mid value of 1170.
        overlayMinY = (int) ((screenHeight / 2) - scaleFactor * 85);
        kingMaxY = (int) ((screenHeight / 2) + scaleFactor * 85);
        midY = screenHeight / 2;
        // Both values are screenWidth / 1.16, so 931 for 1080, and both are passed to isGameOver.
        bottomLeftX = (int) (screenWidth / 1.16);
        bottomRightX = (int) (screenWidth / 1.16);
        bottomWidth = (int) (screenWidth / 1.136);
        selfPanel = new SelfPanel(this);
        selfPanel.reset(gameType);
        selfPanel.display();
        bottomPanel =new BottomHandView(this);
        bottomPanel.show();
        leftPanel =new LeftPanel(this);
        leftPanel.show();
        rightPanel = new RightPanel(this);
        rightPanel.show();
        // The projection needs a grant already stored in the application object. Without it no
        // reader is created and the capture thread exits as soon as it starts.
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        resultData = ((MyApp) getApplication()).getResultData();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            if (mediaProjection != null) {
                // 创建VirtualDisplay对象，来截取屏幕
                imageReader = ImageReader.newInstance(screenHeight, screenWidth,
                        PixelFormat.RGBA_8888, 2);
                // The reader and the virtual display are both screenHeight wide and screenWidth
                // tall, matching the size the capture loop expects. The reader holds at most two
                // images.
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr",
                        screenHeight, screenWidth, screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        }
        //王炸检测点
        leftAnchorY = (130 * screenWidth) / refWidth;
        // Example for screenWidth 1080: leftAnchorY 195, rightAnchorY 165, rightAnchorX 858 and
        // rightAnchorEndX 1047.
        rightAnchorY = (110 * screenWidth) / refWidth;
        rightAnchorX = (572 * screenWidth) / refWidth;
        rightAnchorEndX = (698 * screenWidth) / refWidth;
        DebugLog.record("启动—" + gameName+"：类型—" + gameType+ "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + altHeight + " , " + altWidth + " , " + heightWidthRate );
        //收集基本数据
        DebugLog.collect("记牌器已启动","游戏名称："+gameName +"，"+gameType+",GAMEID:"+MyApp.gameId);
        DebugLog.collect("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + altHeight + " , " + altWidth + " , " + heightWidthRate + " , "+heightWidthRate1 +"分辨率测试,比值："+ scaleFactor);
        DebugLog.collect("参数","左家出牌" + leftStartX + "，右家出牌" + rightStartX + "，第一排top坐标" + currentRowY + "，第二排top坐标" + secondRowY + "，出牌宽" + cardWidth + "，出牌高" + cardHeight + "，右家第二排左坐标" + secondRowY + "，检测出牌标识第一排" + secondRowY + "，检测出牌标识第二排" + secondRowY);
        // Tapping the notification opens the activity target JjService, not this service.
        Intent notifyIntent = new Intent(this, JjService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("大家乐助手")
                .setContentText("正在运行中")
                .setSmallIcon(R.drawable.icon_app)
                .setContentIntent(pendingIntent)
                .build();
        int n = 1;
        // Foreground status with a fixed notification id keeps the service running while the game
        // is in front.
        startForeground(123456, notification);
        return super.onStartCommand(intent, n, startId);
    }

    //每一局开局时恢复一些初始情况
    public void resetRound() {
        // Clears the hand and count and resets the panels. Unlike message 10002, it leaves
        // kingFound, playedCards and the valid flags unchanged.
        handsReady = false;
        cardsDetected = false;
        handCards = null;
        remainingCards = totalCards;
        selfPanel.reset(gameType);
        bottomPanel.reset(true);
        leftPanel.clear();
        rightPanel.clear();
    }
}
