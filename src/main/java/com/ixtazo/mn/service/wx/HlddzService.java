/*
 * Runs a foreground service that mirrors the screen into an ImageReader and reads a card game's
 * table from each frame using pixel colour probes and Tesseract OCR. It keeps a running count of
 * the cards still out and shows it in floating panels. onStartCommand derives every probe
 * coordinate from the screen size and a scale factor, builds the panels and starts the projection;
 * switching to landscape then starts the CardScanner thread. The scanner moves through phases held
 * in inRound, bottomReady and selfCardsReady: read the own hand, wait for the bottom cards, then
 * read the two opponents' plays and watch for the end of the round. It never touches the panels
 * itself but posts messages to a Handler built in onCreate, whose callback updates counts and
 * panels and resets the phase flags when a round ends.
 */
package com.ixtazo.mn.service.wx;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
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
import com.ixtazo.mn.panel.BottomHandView;
import com.ixtazo.mn.panel.LeftPanel;
import com.ixtazo.mn.panel.RightPanel;
import com.ixtazo.mn.panel.SelfPanel;
import com.ixtazo.mn.service.GameOverDetector;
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

public class HlddzService extends Service {
    // ==================== Handler消息 ====================
    private static final int MESSAGE_IDENTIFY = 10000;
    /**
     * The payload is a String "side,cards", where side is left, right or self; the handler splits
     * it at the first comma.
     */
    private static final int MESSAGE_PLAYER_CARDS_READY = 10001;
    /**
     * Posted both when the bottom-card edge probes both miss and when GameOverDetector reports the
     * round finished; the handler treats the two alike and resets all round state.
     */
    private static final int MESSAGE_GAME_OVER = 10002;
    /**
     * Handled only with a log line; no code in this class posts it.
     */
    private static final int MESSAGE_CARD_SCAN = 10003;

    // ==================== OCR引擎 ====================
    private TessBaseAPI ocrEngine = null;
    private String tessDataPath;

    // ==================== 屏幕捕获 ====================
    private MediaProjectionManager projectionManager = null;
    /**
     * Built in onStartCommand from the permission result stored on MyApp; it stays null when that
     * result is missing, and then no frames are captured.
     */
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    /**
     * Receives the mirrored frames; the scanner thread leaves its loop at once while this is null.
     */
    private ImageReader imageReader = null;
    private int resultCode;
    private Intent resultData;
    /**
     * Short and long sides from getRealMetrics at start. Captured frames are screenHeight wide and
     * screenWidth tall, so pixel x runs along screenHeight and y along screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDpi;

    // ==================== 线程控制 ====================
    private Handler handler;
    /**
     * Written on the main thread by onConfigurationChanged and onDestroy and read on each pass of
     * the scanner loop; volatile makes the loop see the change.
     */
    private volatile boolean running = false;
    private Thread scannerThread = null;

    // ==================== 游戏名称 ====================
    private String gameName;

    // ==================== 图像识别上下文 ====================
    private CardRecognizer cardCodec;
    private CardHistory roundTracker;

    // ==================== UI面板 ====================
    private SelfPanel selfPanel;
    private BottomHandView tableCardPanel;
    private LeftPanel leftPanel;
    private RightPanel rightPanel;

    // ==================== 游戏状态 ====================
    private int remainingCards = 54;
    /**
     * Card total a round starts from; remainingCards is reset to it after each round. It is 54 by
     * default and 42 for the two variants set up in onStartCommand.
     */
    private int initialCards = 54; // 可能为42
    /**
     * Passed to selfPanel.setMode on start and on every reset.
     */
    private int gameMode = 0; // 游戏类型
    /**
     * Concatenation of every accepted opponent play in the round, logged and cleared on game over.
     */
    private String playedCards = ""; // 已打出的牌
    /**
     * Hand from the first MESSAGE_IDENTIFY of a round; later reads subtract it to find the bottom
     * cards. Null means no hand has been taken yet this round.
     */
    private ArrayList<Integer> selfCards = null;

    // ==================== 缩放和校准 ====================
    private int refScreenWidth = 720;
    /**
     * Reference portrait size; scaleFactor and the king probe positions convert coordinates
     * measured on this size to the real screen.
     */
    private int refScreenHeight = 1280;
    private int presetSize = 18;
    private int presetLevel = 100;
    private double scaleFactor = 1.0;
    private double aspectScale = 1.0;
    /**
     * Phases: with inRound false the scanner looks for the own hand; with inRound true and
     * bottomReady false it watches for the bottom cards; with both true it reads opponents' plays
     * and checks for game over.
     */
    private boolean bottomReady = false;
    private int scanCount = 0;
    private int roundStep = 0;
    /**
     * Outcome of the latest left-player read. scanLeftCards sets it false before reading and true
     * only when the text passes isValid.
     */
    private boolean leftReady = true;

    private boolean rightReady = true;
    // ==================== 坐标参数 ====================
    // 屏幕边缘
    private int tableColor = 0xFCFCFC;
    /**
     * Card colour matched by findSelfCards along the hand row and by scanPlayerCards at the start
     * of the left player's row.
     */
    private int cardBackColor = 0xFCFCFC;
    private int leftEdge = 0;
    private int rightEdge = 0;
    /**
     * rectTop and rectBottom bound the vertical band, screenWidth/1.6 to screenWidth/1.39, that is
     * cropped for OCR of the own hand. rectTop is also the row of the two bottom-card edge probes.
     */
    private int rectTop = 0;
    private int rectBottom = 0; // 底牌区域
    /**
     * bottomProbeX, combined with bottomProbeY2 and bottomProbeY3, gives the two points that must
     * both show tableColor before the bottom cards count as shown.
     */
    private int bottomProbeX = 0;
    private int bottomProbeY1 = 0;
    private int bottomProbeY2 = 0;
    private int bottomProbeY3 = 0; // 底牌检测点
    private int centerTopY = 0;
    private int centerBottomY = 0; // 屏幕上下方边缘
    private int centerY = 0; // 屏幕中间
    private int dealAreaX = 0;
    private int dealAreaX2 = 0;
    private int dealAreaX3 = 0;
    /**
     * Two probe points for the king-bomb check, scaled from the 720-wide reference by screenWidth.
     */
    private int kingProbeY1 = 0; // 王炸检测
    private int kingProbeX1 = 0;
    private int kingProbeY2 = 0;
    private int kingProbeX2 = 0;
    private boolean kingFound = false; // 是否出牌了王炸 不识别后面的牌了
    /**
     * Binarize threshold for opponent-play crops: 150 by default, lowered to 90 for one variant.
     */
    private int ocrQuality = 150;
    private int cardPadding = 20;
    /**
     * Set when a hand read is reported. It is cleared once the bottom cards appear, which sends
     * the scanner back to re-read the hand so the handler can pick out the bottom cards, and it is
     * cleared again on game over.
     */
    private boolean inRound = false;

    /**
     * False until one hand read of 17 to 20 characters has been seen. That first read only sets
     * this flag, so a hand is reported only from the second acceptable read onward.
     */
    private boolean selfCardsReady = false;
    /**
     * X where the left player's plays start, 220 reference pixels scaled; detectKingBomb scans 150
     * pixels rightward from here.
     */
    private int leftPlayOffset = 0;
    /**
     * Mirror point for the right player: screen length minus leftPlayOffset minus 51 scaled
     * pixels. detectKingBomb scans 150 pixels leftward from here.
     */
    private int rightPlayOffset = 0;
    private int lastCardY = 0;
    /**
     * Row, a quarter of screenWidth, on which detectKingBomb looks for the side that played a
     * bomb.
     */
    private int rowOneY = 0;
    /**
     * Top row for a second row of plays, passed as the last argument to both row-scan methods.
     */
    private int rowTwoY = 0;
    private int leftProbeX = 0;
    private int probeSpanY = 0;
    /**
     * Width of one played card, 35 reference pixels scaled. It is the unit for card counting and
     * the span a played row must exceed to be read.
     */
    private int cardWidthPx = 0;
    /**
     * Crop height for a played row, scaled by w_ratio rather than scaleFactor.
     */
    private int cardHeightPx = 0;
    private int bottomSpanY = 0;

    // ==================== 工具方法 ====================

    /**
     * 重置一局游戏状态
     */
    public void resetRound() {
        // Called when leaving landscape. It clears the phase flags, hand and count, but leaves
        // kingFound, selfCardsReady, playedCards and the ready flags unchanged, unlike the
        // game-over reset in the handler.
        bottomReady = false;
        inRound = false;
        selfCards = null;
        remainingCards = initialCards;
        selfPanel.setMode(gameMode);
        tableCardPanel.setReady(true);
        // 左右家信息展示面板恢复
        leftPanel.reset();
        rightPanel.reset();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each switch to landscape starts a new scanner thread unless the previous one is still
        // alive. Leaving landscape stops it through the running flag and clears the round.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running = true;
            scannerThread = WorkerThreads.startUnlessAlive(scannerThread, new CardScanner(), "ocr"); // 开启扫描
        } else {
            running = false;
            resetRound();
        }
    }

    /**
     * Runnable for the scanner thread. Its fields start fresh with each instance, so the rows
     * scaled from scaleFactor use the value current when onConfigurationChanged creates it, and
     * the per-side memories start empty.
     */
    class CardScanner implements Runnable {
        /**
         * Colour pair probed by detectKingBomb at the two king probe points.
         */
        private int blueBackColor = 0xFED80B;
        private int whiteColor = 0xFFE806;
        private int whiteColor2 = 0xFFE806;
        private int redColor = 0xFF0000;
        private int orangeColor = 0xFF8788;

        /**
         * Left player's card count from the previous frame; a count is acted on only when two
         * frames in a row agree.
         */
        private int selfScanX = 0;
        private int selfScanY = 0;
        /**
         * The same two-frame memory, used for the right player's count.
         */
        private int leftScanX = 0;
        private int leftScanY = 0;
        private int tableBackColor = 0xCBC7C4;
        private int cardFaceColor = 0xFCFCFC;
        private int brightColor = 0xFFFFFF; // 牌亮色
        private int cyanColor = 0xFFBEFF;
        private int magentaColor = 0xFF00FF;

        /**
         * Row on which both players' plays are sampled. It is reset each frame to 180 scaled,
         * moved to 220 when the bright reference points match, and nudged by the upward probes;
         * both sides share it.
         */
        private int selfRowY = (int) (180 * scaleFactor); // 手牌取色行
        /**
         * Stays at 180 scaled and serves as the starting offset from each screen edge for both row
         * searches.
         */
        private int selfRowY2 = (int) (180 * scaleFactor); // 手牌取色行
        private int scanLeft = 0;
        private int scanRight = 0;
        private int leftCount = 0;
        private int leftStartX = 0;
        private int leftEndX = 0;
        private int rightStartX = 0;
        private int rightEndX = 0;
        private int rightCount = 0;
        private int scanIndex = 0;
        private int scanIndex2 = 0;
        /**
         * lastLeftCards holds the previous frame's accepted left text and lastLeftText the last
         * text sent, so a play goes out after two identical reads and only once.
         */
        private String lastLeftCards = "";
        private String lastRightCards = "";
        private String lastLeftText = "";
        private String lastRightText = "";

        /**
         * Finds the own hand by moving one offset inward from both screen ends along one row until
         * both pixels match cardBackColor, then crops between those points and OCRs the band. Both
         * ends use the same offset, so the hand is taken as centred. With screenHeight 1920, a
         * match at offset 200 gives cardWidth 400 and cardCount 4 and is accepted; a match at 330
         * gives 1920/660 = 2 and is rejected.
         */
        private void findSelfCards(Bitmap arg1) {
            try {
                // A y row, since frames are screenHeight wide: 675 on a 1080 short side.
                int w_center = (int) (screenWidth / 1.6);
                int tempLeft = 1;
                int tempRight = 1;
                int foundLeft;
                int foundRight;
                // 从两侧向内扫描，找到对称的卡牌背面
                while (true) {
                    // With no match across the whole width both offsets become 0, which the check
                    // below rejects.
                    if (tempLeft >= screenHeight) {
                        foundLeft = 0;
                        foundRight = 0;
                        break;
                    }
                    // 检查左侧和右侧像素是否都是卡牌背面颜色
                    if (cardCodec.matchColor(cardBackColor, arg1.getPixel(tempLeft, w_center), 16)
                            && cardCodec.matchColor(cardBackColor, arg1.getPixel(screenHeight - tempRight, w_center),
                            16)) {
                        foundLeft = tempLeft;
                        foundRight = tempRight;
                        break;
                    }
                    tempLeft++;
                    tempRight++;
                }

                // 验证左右边缘距离是否合理
                int cardWidth = foundLeft + foundRight; // 左右边缘之和
                // The offsets must be positive and their sum under half the screen length, so a
                // row with no card colour near the edges is dropped.
                if (cardWidth < screenHeight / 2 && cardWidth > 0 && foundLeft > 0 && foundRight > 0) {
                    // 屏幕宽度与边缘距离之比
                    int cardCount = screenHeight / cardWidth;
                    DebugLog.log("\n" + DebugLog.timestamp() + "：findseldcard：::::" + tempLeft + "::::"
                            + tempRight + "::::"
                            + foundLeft + "::::"
                            + foundRight + "::::" + cardWidth + "::::" + cardCount);
                    // cardCount of at least 3 keeps each edge offset at or under about a sixth of
                    // the screen length.
                    if (tempLeft == foundLeft && tempRight == foundRight && cardCount >= 3) {
                        leftEdge = tempLeft;
                        // rightEdge mirrors leftEdge; both also feed the bottom-card edge probes
                        // called from run.
                        rightEdge = screenHeight - tempLeft;
                        Rect srcRect = new Rect(leftEdge, rectTop, rightEdge, rectBottom);
                        Paint p = new Paint();

                        Bitmap bm = null;
                        bm = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
                        // 图像绘制
                        new Canvas(bm).drawBitmap(arg1, srcRect, new Rect(0, 0, bm.getWidth(), bm.getHeight()), p);
                        cardCodec.saveDebugImage("000CARD_s", cardCodec.binarize(bm, 100));
                        // The band is binarized at threshold 100 before OCR, and ocrEngine.clear
                        // after the read drops the image before the next call.
                        ocrEngine.setImage(cardCodec.binarize(bm, 100));
                        String arg2 = ocrEngine.getUTF8Text();
                        DebugLog.debug("gogogoOcrService", "原始手牌" + arg2 + "，个数" + arg2.length() + "," + leftEdge + ","
                                + rightEdge);
                        ocrEngine.clear();
                        bm.recycle();
                        // Only 17 to 20 characters count as a hand read; any other length is
                        // ignored without changing state.
                        if (arg2.length() > 16 && arg2.length() < 21) {
                            if (arg2.indexOf("王") != -1 || arg2.indexOf("E") != -1) {
                                kingFound = true;
                                Log.e("gogogoOcrService", "找到王");
                            }
                            // The first acceptable read only sets selfCardsReady; the message and
                            // inRound come from a later one.
                            if (selfCardsReady) {
                                inRound = true;
                                // 将识别的手牌结果发送到Handler处理
                                Message msg = Message.obtain();
                                msg.what = MESSAGE_IDENTIFY;
                                msg.obj = arg2;
                                handler.sendMessage(msg);
                            }
                            selfCardsReady = true;
                            // Pauses the scanner 150 ms after each accepted read.
                            Thread.sleep(150);
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log("\n" + DebugLog.timestamp() + "：findseldcardError：" + e);
                Log.e("抓取手牌", "：：异常：" + e.toString());
            }
        }

        /**
         * 底牌提取的辅助方法，包含流局判断
         *
         * @param bmp 屏幕截图Bitmap
         * @param x1 第一个采样点X坐标
         * @param x2 第二个采样点X坐标
         * @param y1 第一个采样点Y坐标
         * @param y2 第二个采样点Y坐标
         */
        private void checkBottomCards(Bitmap bmp, int x1, int x2, int y1, int y2) {
            // Both edge probes are compared with one fixed near-white colour at tolerance 22; run
            // passes leftEdge and rightEdge on row rectTop.
            int pixel1 = bmp.getPixel(x1, y1);
            int pixel2 = bmp.getPixel(x2, y2);
            boolean match1 = cardCodec.matchColor(0xFEFFFF, pixel1, 22);
            boolean match2 = cardCodec.matchColor(0xFEFFFF, pixel2, 22);
            // 两个边缘检测点
            if (!match1 && !match2) {
                // Neither edge showing card colour is taken as an aborted round and reported as
                // game over, which resets all round state.
                Log.i("gogogoOcrService", "流局");
                Message msg = Message.obtain();
                msg.what = MESSAGE_GAME_OVER;
                handler.sendMessage(msg);
            } else {
                int pixel3 = bmp.getPixel(bottomProbeX, bottomProbeY2);
                int pixel4 = bmp.getPixel(bottomProbeX, bottomProbeY3);
                boolean match3 = cardCodec.matchColor(tableColor, pixel3, 22);
                boolean match4 = cardCodec.matchColor(tableColor, pixel4, 22);

                // Both table-colour probes matching marks the bottom cards as shown. inRound is
                // then cleared so the next frame goes back to findSelfCards; with selfCardsReady
                // still set, that read goes out as a second MESSAGE_IDENTIFY, from which the
                // handler subtracts the first hand. bottomReady then keeps the scanner in the play
                // phase.
                if (match3 && match4) {
                    Log.e("底牌", "获取底牌");
                    bottomReady = true;
                    try {
                        // If the sleep is interrupted, the catch skips the reset and inRound stays
                        // set.
                        Thread.sleep(200);
                        inRound = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * 识别左家出的牌，第一排和第二排分别裁剪后识别
         */
        private void scanLeftCards(Bitmap arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8,
                                   int arg9) {
            // The arguments are the frame, the first-row count, its x range and top, then the same
            // for a second row. The first row is cropped cardHeightPx high, binarized at
            // ocrQuality, OCRed and normalized; its text is cut to the expected count and must
            // pass isValid.
            String leftPlay = "";
            Paint p = new Paint();
            leftReady = false;
            // 提取从arg3到arg4的区间
            Rect srcRect = new Rect(arg3, arg5, arg4, arg5 + cardHeightPx);
            if (!leftReady) {
                try {
                    Bitmap bm = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
                    // 图像绘制
                    new Canvas(bm).drawBitmap(arg1, srcRect, new Rect(0, 0, bm.getWidth(), bm.getHeight()), p);
                    cardCodec.saveDebugImage(
                            "L1_ing" + arg3 + "，" + arg4 + "，" + arg2 + "，" + arg5 + "，" + System.currentTimeMillis(),
                            cardCodec.binarize(bm, ocrQuality));
                    ocrEngine.setImage(cardCodec.binarize(bm, ocrQuality));
                    String ocrText = ocrEngine.getUTF8Text();
                    String arg10 = cardCodec.normalize(ocrText);
                    if (arg2 == 1) { // 如果牌数为1，可能废弃
                        if (arg10.contains("\n") || arg10.contains("3B") || arg10.contains("CB")) {
                            arg10 = "E";
                        } else if (arg10.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            arg10 = "";
                        }
                    }
                    // Extra characters are dropped from the end: count 2 with text "3344" keeps
                    // "33". A shorter text is kept as it is, unlike the second row, which needs
                    // the exact length.
                    arg10 = arg10.length() > arg2 ? arg10.substring(0, arg2) : arg10;// 过长裁剪
                    if (cardCodec.isValid(arg10)) {
                        leftPlay += arg10;
                        leftReady = true;
                    } else {
                        Log.w("gogogoOcrService", "错误左牌::" + arg10);
                        leftReady = false;
                    }
                    ocrEngine.clear();
                    bm.recycle();
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常左派::" + arg2 + "，" + e);
                }
                // The second row is read only after the first was accepted. Before reading it, a
                // table-coloured pixel is checked one card width in and 8 px down. Without it, the
                // row is taken as empty and leftReady is set.
                if (arg6 >= 1 && leftReady) {
                    leftReady = false;
                    Rect srcRect2 = new Rect(arg7, arg9, arg8, arg9 + cardHeightPx);
                    if (cardCodec.matchColor(tableColor,
                            arg1.getPixel(arg7 + cardWidthPx, arg9 + 8), 16)) {
                        try {
                            Bitmap bm = Bitmap.createBitmap(srcRect2.width(), srcRect2.height(),
                                    Bitmap.Config.ARGB_8888);
                            // 图像绘制
                            new Canvas(bm).drawBitmap(arg1, srcRect2, new Rect(0, 0, bm.getWidth(), bm.getHeight()), p);
                            cardCodec.saveDebugImage("L2_ing" + arg7 + "，" + System.currentTimeMillis(), bm);

                            ocrEngine.setImage(cardCodec.binarize(bm, ocrQuality));
                            String ocrText = ocrEngine.getUTF8Text();
                            String arg10 = cardCodec.normalize(ocrText);
                            if (arg6 == 1) { // 如果牌数为1，可能废弃
                                if (arg10.contains("\n") || arg10.contains("3B")) {
                                    arg10 = "E";
                                } else if (arg10.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    arg10 = "";
                                }
                            }
                            arg10 = arg10.length() > arg6 ? arg10.substring(0, arg6) : arg10;// 过长裁剪
                            if (arg10.length() == arg6 && cardCodec.isValid(arg10)) {
                                leftPlay += arg10;
                                leftReady = true;
                            } else {
                                leftReady = false;
                            }
                            ocrEngine.clear();
                            bm.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常左派::" + arg6 + "，" + e);
                        }
                    } else {
                        leftReady = true;
                        Bitmap bm2 = Bitmap.createBitmap(srcRect2.width(), srcRect2.height(),
                                Bitmap.Config.ARGB_8888);
                        // 图像绘制
                        new Canvas(bm2).drawBitmap(arg1, srcRect2, new Rect(0, 0, bm2.getWidth(), bm2.getHeight()), p);
                        cardCodec.saveDebugImage("L2s_ing" + arg6 + "，" + System.currentTimeMillis(), bm2);
                        cardCodec.saveDebugImage("L2_ing" + arg7 + "，" + System.currentTimeMillis() + "a", arg1);
                        DebugLog.log(
                                "：L2::" + srcRect2.width() + "，" + srcRect2.height() + arg6 + "，"
                                        + Integer.toHexString(arg1.getPixel(arg7 + cardWidthPx, arg9)));
                        Log.e("gogogoOcrService",
                                "L2::" + srcRect2.width() + "," + srcRect2.height() + "，" + arg6 + "，" + arg1.getPixel(arg7 + cardWidthPx, arg9)
                                        + "，" + arg1.getPixel(arg7, arg9 + cardHeightPx) + "，"
                                        + arg1.getPixel(arg8, arg9));
                    }
                }

            }
            // A play is sent only when this frame's text equals the previous accepted one and
            // differs from the last one sent. Reads "33", "33", "33" send once, on the second
            // frame. A frame whose read fails leaves the memory untouched, so it does not break
            // the pair.
            if (leftReady) {
                if (lastLeftCards.equals(leftPlay)) {
                    // 避免重复识别
                    if (lastLeftText.equals(leftPlay)) {
                        return;
                    }
                    Log.i("gogogoOcrService", "原始左牌" + leftPlay + "，个数：" + leftPlay.length());
                    lastLeftText = leftPlay;
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_PLAYER_CARDS_READY;
                    msg.obj = "left," + leftPlay;
                    handler.sendMessage(msg);
                    return;
                } else {
                    // A new reading only replaces the memory; the next frame must confirm it.
                    lastLeftCards = leftPlay;
                }
            }
        }

        /** 王炸检测 */
        private void detectKingBomb(Bitmap arg1) {
            // Fires at most once per round: both probe colours must match and kingFound must be
            // clear, and sending sets kingFound.
            int pixel1 = arg1.getPixel(kingProbeX1, kingProbeY1);
            int pixel2 = arg1.getPixel(kingProbeX2, kingProbeY2);
            if (cardCodec.matchColor(blueBackColor, pixel1, 16) && cardCodec.matchColor(whiteColor, pixel2, 16)
                    && !kingFound) {
                String posi = "self";
                // A table or red pixel within 150 pixels right of leftPlayOffset on rowOneY marks
                // the left player. The right scan runs afterwards and overrides it, and if neither
                // scan hits, the bomb is given to self.
                for (int i = 0; i < 150; i++) {
                    if (cardCodec.matchColor(tableColor, arg1.getPixel(leftPlayOffset + i, rowOneY), 22)
                            || cardCodec.matchColor(redColor, arg1.getPixel(leftPlayOffset + i, rowOneY), 22)) {
                        posi = "left";
                        break;
                    }
                }
                for (int i = 0; i < 150; i++) {
                    if (cardCodec.matchColor(tableColor, arg1.getPixel(rightPlayOffset - i, rowOneY), 22)
                            || cardCodec.matchColor(redColor, arg1.getPixel(rightPlayOffset - i, rowOneY), 22)) {
                        posi = "right";
                        break;
                    }
                }

                Log.e("gogogoOcrService", "王炸 ");
                // Sent as side plus "EE"; the handler counts both characters as played cards.
                String arg10 = posi + ",EE";
                kingFound = true;
                Message msg = Message.obtain();
                msg.what = MESSAGE_PLAYER_CARDS_READY;
                msg.obj = arg10;
                handler.sendMessage(msg);
            }
        }

        /**
         * 识别右家出的牌，第一排和第二排分别裁剪后识别
         */
        private void scanRightCards(Bitmap arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8,
                                    int arg9) {
            // Mirror of scanLeftCards for the right player, except for how overlong first-row text
            // is trimmed.
            String rightPlay = "";
            Paint p = new Paint();
            rightReady = false;
            // 提取从arg3到arg4的区间
            Rect srcRect = new Rect(arg3, arg5, arg4, arg5 + cardHeightPx);
            if (!rightReady) {
                try {
                    Bitmap bm = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
                    // 图像绘制
                    new Canvas(bm).drawBitmap(arg1, srcRect, new Rect(0, 0, bm.getWidth(), bm.getHeight()), p);
                    cardCodec.saveDebugImage(
                            "R1_ing" + arg3 + "，" + arg2 + "，" + arg4 + "，" + arg5 + "，" + System.currentTimeMillis() + "s",
                            cardCodec.binarize(bm, ocrQuality));
                    ocrEngine.setImage(cardCodec.binarize(bm, ocrQuality));
                    String arg10 = ocrEngine.getUTF8Text();
                    arg10 = cardCodec.normalize(arg10);
                    if (arg2 == 1) { // 如果牌数为1，可能废弃
                        if (arg10.contains("\n") || arg10.contains("3B") || arg10.contains("CB")) {
                            arg10 = "E";
                        } else if (arg10.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            arg10 = "";
                        }
                    }
                    // Overlong first-row text keeps its last count characters, where the left side
                    // keeps its first: count 2 with "3344" gives "44".
                    arg10 = arg10.length() > arg2 ? arg10.substring(arg10.length() - arg2, arg10.length()) : arg10;// 过长裁剪
                    if (cardCodec.isValid(arg10)) {
                        rightPlay += arg10;
                        rightReady = true;
                    } else {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + arg10);
                        rightReady = false;
                    }
                    ocrEngine.clear();
                    bm.recycle();
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常右派::" + arg2 + "，" + e);
                }
                if (arg6 >= 1 && rightReady) {
                    rightReady = false;
                    Rect srcRect2 = new Rect(arg7, arg9, arg8, arg9 + cardHeightPx);
                    if (cardCodec.matchColor(tableColor,
                            arg1.getPixel(arg7 + cardWidthPx, arg9 + 8), 16)) {
                        try {
                            Bitmap bm = Bitmap.createBitmap(srcRect2.width(), srcRect2.height(),
                                    Bitmap.Config.ARGB_8888);
                            // 图像绘制
                            new Canvas(bm).drawBitmap(arg1, srcRect2, new Rect(0, 0, bm.getWidth(), bm.getHeight()), p);
                            cardCodec.saveDebugImage("R2_ing" + arg8 + "，" + System.currentTimeMillis(), bm);
                            ocrEngine.setImage(cardCodec.binarize(bm, ocrQuality));
                            String arg10 = ocrEngine.getUTF8Text();
                            arg10 = cardCodec.normalize(arg10);
                            if (arg6 == 1) { // 如果牌数为1，可能废弃
                                if (arg10.contains("\n") || arg10.contains("3B")) {
                                    arg10 = "E";
                                } else if (arg10.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    arg10 = "";
                                }
                            }
                            arg10 = arg10.length() > arg6 ? arg10.substring(0, arg6) : arg10;// 过长裁剪
                            Log.e("gogogoOcrService", "" + !cardCodec.isValid(arg10));
                            if (arg10.length() == arg6 && cardCodec.isValid(arg10)) {
                                rightPlay += arg10;
                                rightReady = true;
                            } else {
                                rightReady = false;
                            }
                            ocrEngine.clear();
                            bm.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + arg6 + "，" + e);
                        }
                    } else {
                        rightReady = true;
                        Bitmap bm2 = Bitmap.createBitmap(srcRect2.width(), srcRect2.height(),
                                Bitmap.Config.ARGB_8888);
                        // 图像绘制
                        new Canvas(bm2).drawBitmap(arg1, srcRect2, new Rect(0, 0, bm2.getWidth(), bm2.getHeight()), p);
                        cardCodec.saveDebugImage("R2s_ing" + arg8 + "，" + System.currentTimeMillis(), bm2);
                        cardCodec.saveDebugImage("R2s_ing" + arg7 + "，" + System.currentTimeMillis() + "a", arg1);
                        DebugLog.log("：R2::" + srcRect2.width() + "，" + srcRect2.height() + arg6
                                + "，" + Integer.toHexString(arg1.getPixel(arg8 + cardWidthPx, arg9)));
                        Log.e("gogogoOcrService",
                                "R2::" + srcRect2.width() + "," + srcRect2.height() + "，" + arg6 + "，" + arg1.getPixel(arg8 + cardWidthPx, arg9));
                    }
                }

            }
            // The same two-frame confirmation and one-send rule as the left side, kept in
            // lastRightCards and lastRightText.
            if (rightReady) {
                if (lastRightCards.equals(rightPlay)) {
                    // 避免重复识别
                    if (lastRightText.equals(rightPlay)) {
                        return;
                    }
                    Log.i("gogogoOcrService", "原始右牌" + rightPlay + "，个数：" + rightPlay.length());
                    lastRightText = rightPlay;

                    Message msg = Message.obtain();
                    msg.what = MESSAGE_PLAYER_CARDS_READY;
                    msg.obj = "right," + rightPlay;
                    handler.sendMessage(msg);
                    return;
                } else {
                    lastRightCards = rightPlay;
                }
            }
        }

        /**
         * 扫描左右家出牌区域，计算牌数后交给左右家识别
         */
        private void scanPlayerCards(Bitmap arg1) {
            // bitmap2 is a sharpened copy used only for the colour test at a row's end. bitmap3 is
            // binarized at 100 and serves every bright-pixel test, while the left row's start is
            // found on the raw frame.
            Bitmap bitmap2 = cardCodec.sharpen(arg1, 1.0f, 15, 3.0f);
            Bitmap bitmap3 = cardCodec.binarize(arg1, 100);
            try {
                int bright1 = 188;
                int bright2 = 379;
                int bright3 = 1078;
                int bright4 = 1049;
                int brightY = 98;
                // Two pairs of reference points at y 98; if either pair is bright, the play row is
                // sampled lower, at 220 instead of 180 scaled.
                boolean onePoint1 = cardCodec.matchColor(brightColor, bitmap3.getPixel((int) (bright1 * scaleFactor),
                        (int) (brightY * scaleFactor)), 16)
                        && cardCodec.matchColor(brightColor, bitmap3.getPixel((int) (bright2 * scaleFactor),
                        (int) (brightY * scaleFactor)), 16);
                boolean onePoint2 = cardCodec.matchColor(brightColor, bitmap3.getPixel((int) (bright3 * scaleFactor),
                        (int) (brightY * scaleFactor)), 16)
                        && cardCodec.matchColor(brightColor, bitmap3.getPixel((int) (bright4 * scaleFactor),
                        (int) (brightY * scaleFactor)), 16);
                selfRowY = (int) (180 * scaleFactor);
                if (onePoint1 || onePoint2) {
                    // 检测到亮点时取色行下移
                    selfRowY = (int) (220 * scaleFactor);
                }
                boolean breaked = false;

                // 左家出牌行
                leftStartX = selfRowY2;
                while (leftStartX < screenHeight / 5) {
                    if (cardCodec.matchColor(cardBackColor, arg1.getPixel(leftStartX, selfRowY), 16)) {
                        scanLeft = leftStartX;
                        // From the hit, the column one card width in is followed upward while it
                        // stays bright. If it stays bright more than 10 scaled pixels above the
                        // row, the row moves to 5 scaled pixels below the first dark pixel: at
                        // scale 1.5 with the row at 270 and a dark pixel at 250, the row becomes
                        // 257.
                        int prevPxR = selfRowY;
                        // 向上检测亮色，必要时上移取色行
                        while (prevPxR > 150 * scaleFactor) {
                            int prevPx = bitmap3.getPixel(scanLeft + cardWidthPx, prevPxR);
                            if (!cardCodec.matchColor(brightColor, prevPx, 16)) {
                                Log.e("YP—L", selfRowY + "," + prevPxR + "," + Integer.toHexString(prevPx));
                                if ((selfRowY - prevPxR > 10 * scaleFactor)) {
                                    selfRowY = prevPxR + (int) (5 * scaleFactor);
                                }
                                break;
                            }
                            prevPxR--;
                        }
                        leftEndX = scanLeft;
                        // 向右检测亮色的右边界
                        while (leftStartX < screenHeight / 2) {
                            int pixel = bitmap3.getPixel(leftEndX, selfRowY);
                            if (!cardCodec.matchColor(brightColor, pixel, 16)) {
                                scanRight = leftEndX;
                                breaked = true;
                                break;
                            }
                            leftEndX++;
                        }
                    }
                    if (breaked) {
                        break;
                    }
                    leftStartX++;
                }
                // Ties the stored positions to this frame's search; scanLeft and scanRight keep
                // older values when nothing is found.
                if (leftStartX == scanLeft && leftStartX != 0 && leftEndX == scanRight
                        && leftEndX != 0) {
                    // A cyan or magenta pixel at the run's end selects countCardsAlt on the full
                    // span; otherwise countCards gets the span less 10 scaled pixels. Both take
                    // cardWidthPx as the unit.
                    boolean six_leftC = !(cardCodec.matchColor(cyanColor, bitmap2.getPixel(scanRight, selfRowY), 22)
                            || cardCodec.matchColor(magentaColor, bitmap2.getPixel(scanRight, selfRowY), 22));
                    leftCount = six_leftC ? cardCodec.countCards((scanRight - scanLeft - (int) (10 * scaleFactor)),
                            cardWidthPx)
                            : cardCodec.countCardsAlt((scanRight - scanLeft), cardWidthPx);
                    // 连续两次扫描到相同牌数才识别

                    if (selfScanX != leftCount) {
                        selfScanX = leftCount;
                    } else {
                        if (leftCount > 0 && (scanRight - scanLeft) > cardWidthPx) {
                            // The second-row count is 0, so only the first row is read.
                            scanLeftCards(arg1, leftCount, scanLeft + 0, scanRight - 0, selfRowY, 0, scanLeft, scanLeft,
                                    rowTwoY);
                        } else {
                            Log.e("左家牌数异常", "参照数据：" + leftCount + "，" + scanLeft + "，" + scanRight + "，" + selfRowY);
                        }
                    }
                }

                // 右家出牌行
                breaked = false;
                // The right side scans inward from the right edge of the binarized frame, up to a
                // quarter of the screen length, for the first bright pixel.
                scanIndex = selfRowY2;
                while (scanIndex < screenHeight / 4) {
                    if (cardCodec.matchColor(brightColor, bitmap3.getPixel(screenHeight - scanIndex, selfRowY), 16)) {
                        rightStartX = screenHeight - scanIndex;
                        int prevPxR = selfRowY;
                        // 向上检测亮色，必要时上移取色行
                        while (prevPxR > 150 * scaleFactor) {
                            int prevPx = bitmap3.getPixel(rightStartX, prevPxR);
                            if (!cardCodec.matchColor(brightColor, prevPx, 16)) {
                                Log.e("YP—R", selfRowY + "," + prevPxR + "," + Integer.toHexString(prevPx));
                                if ((selfRowY - prevPxR > 10 * scaleFactor)) {
                                    selfRowY = prevPxR + (int) (5 * scaleFactor);
                                }
                                break;
                            }
                            prevPxR--;
                        }
                        // From that start the scan moves left to the first non-bright pixel. A run
                        // no wider than one card does not end the search, and the outer loop tries
                        // the next offset.
                        scanIndex2 = scanIndex;
                        // 向左检测亮色的左边界
                        while (scanIndex < screenHeight / 2) {
                            int pixel = bitmap3.getPixel(screenHeight - scanIndex2, selfRowY);
                            if (!cardCodec.matchColor(brightColor, pixel, 16)) {
                                rightEndX = screenHeight - scanIndex2;
                                if (rightStartX - rightEndX > cardWidthPx) {
                                    breaked = true;
                                }
                                break;
                            }
                            scanIndex2++;
                        }

                    }
                    if (breaked) {
                        break;
                    }
                    scanIndex++;
                }
                // The same freshness check as the left side, expressed as offsets from the right
                // edge.
                if ((screenHeight - scanIndex == rightStartX && scanIndex != 0 && screenHeight - scanIndex2 == rightEndX)
                        && scanIndex2 != 0) {
                    boolean six_rightC = !(cardCodec
                            .matchColor(cyanColor, bitmap2.getPixel(rightStartX + (int) (1 * scaleFactor), selfRowY), 22)
                            || cardCodec.matchColor(magentaColor,
                            bitmap2.getPixel(rightStartX + (int) (1 * scaleFactor), selfRowY), 22));
                    rightCount = six_rightC ? cardCodec.countCards((rightStartX - rightEndX - (int) (10 * scaleFactor)),
                            cardWidthPx)
                            : cardCodec.countCardsAlt((rightStartX - rightEndX), cardWidthPx);
                    // 连续两次扫描到相同牌数才识别

                    if (leftScanX != rightCount) {
                        leftScanX = rightCount;
                    } else {
                        if (rightCount > 0 && (rightStartX - rightEndX > cardWidthPx)) {
                            // The crop starts 2 scaled pixels right of rightEndX, past the
                            // non-bright pixel that ended the run.
                            scanRightCards(arg1, rightCount, rightEndX + (int) (2 * scaleFactor), rightStartX, selfRowY, 0,
                                    rightStartX, rightStartX, rowTwoY);
                        } else {
                            Log.e("右家牌数异常", "参照数据：" + rightCount + "，" + rightStartX + "，" + rightEndX + "，" + selfRowY);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("异常", e + "");
            }

        }

        @Override
        public void run() {
            String thName = Thread.currentThread().getName();
            // Loops until running is cleared. A null imageReader ends the thread at once, and a
            // null image, meaning no new frame, makes the loop poll again without waiting.
            while (running) {
                try {
                    long lasted = System.currentTimeMillis();
                    // 使用MediaProjection + ImageReader获取屏幕图像
                    if (imageReader != null) {
                        Image image = imageReader.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows may carry padding, so the buffer is copied into a wider bitmap
                            // and then cropped. With 1920 pixels of 4 bytes and a row stride of
                            // 7744, rowPadding is 64 and bmpWidth 1936, cropped back to 1920.
                            int rowPadding = rowStride - pixelStride * screenHeight;
                            int bmpWidth = screenHeight + rowPadding / pixelStride;

                            Bitmap bitmap = Bitmap.createBitmap(bmpWidth, screenWidth, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);

                            // Closing the image hands it back to the reader, which holds at most
                            // two; acquireLatestImage fails once both are held.
                            image.close();
                            int frameWidth = bitmap2.getWidth();
                            int frameHeight = bitmap2.getHeight();
                            // 识别手牌
                            if (!inRound) {
                                findSelfCards(bitmap2);
                            }
                            // 手牌识别后抓取底牌
                            if (inRound && !bottomReady) {
                                checkBottomCards(bitmap2, leftEdge, rightEdge, rectTop, rectTop);
                            }
                            // Play phase: the king check stops once a bomb is seen, while opponent
                            // rows and game over are checked on every frame.
                            if (inRound && bottomReady) {
                                if (!kingFound) {
                                    detectKingBomb(bitmap2);
                                }
                                scanPlayerCards(bitmap2);
                                // 检测游戏结束
                                if (GameOverDetector.isGameOver(bitmap2,
                                        screenHeight, screenWidth, scaleFactor, remainingCards)) {
                                    Log.e("gogogoOcrService", "gameOver = ");
                                    // Waits one second, then posts game over; the phase flags are
                                    // cleared by the handler, not by the scanner.
                                    Thread.sleep(1000);
                                    Message msg = Message.obtain();
                                    msg.what = MESSAGE_GAME_OVER;
                                    handler.sendMessage(msg);
                                }
                            }
                            bitmap2.recycle();
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("gogogoOcrService", thName + " run: out");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cardCodec = new CardRecognizer();
        roundTracker = new CardHistory();
        // Created in onCreate on the main thread, so every message from the scanner is handled
        // there and the panels are updated from that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_IDENTIFY:// 手牌结果
                        String text = (String) msg.obj;
                        char[] charArr = text.toCharArray();
                        int length = charArr.length;
                        ArrayList<Integer> cards = new ArrayList<Integer>();
                        // A read of 18 or 19 characters skips the character after each 'E', so the
                        // pair counts as one card: 18 characters with one 'E' give 17 codes. Other
                        // lengths map one code per character.
                        if (length == 18 || length == 19) {
                            for (int i = 0; i < length; i++) {
                                cards.add(cardCodec.charToCode(charArr[i]));
                                if (charArr[i] == 'E') {
                                    i = i + 1; // 跳过'E'后面的一个字符
                                }
                            }
                        } else {
                            for (char c : charArr) {
                                cards.add(cardCodec.charToCode(c));
                            }
                        }
                        if (cards.size() != 0) {
                            String cardString = "";
                            String info;
                            // The first hand of a round is stored and each card is counted as
                            // seen: starting from 54, 17 cards leave remainingCards at 37.
                            if (selfCards == null) {
                                // 第一次扫描的结果保存到selfCards,并统计张数
                                selfCards = cards;
                                Iterator iterator = cards.iterator();
                                while (iterator.hasNext()) {
                                    int c = (int) iterator.next();
                                    cardString = cardString + c + " ";
                                    selfPanel.addCard(c);
                                    remainingCards--;
                                }
                                DebugLog.log("：getSelfCARD:::" + cardString + ", " + cards.size());
                                info = "手牌：" + cardString + "," + cards.size();
                            } else { // 底牌在第二次扫描,这边过滤掉手牌
                                // Later reads remove one matching card for each card of the stored
                                // hand, and what remains is counted as bottom cards: a 20-card
                                // read against a 17-card hand leaves 3 and remainingCards falls
                                // from 37 to 34. selfCards itself is not changed.
                                int selfSize = selfCards.size();
                                for (int i = 0; i < selfSize; ++i) {
                                    int c = (int) selfCards.get(i);
                                    int cardSize = cards.size();
                                    for (int n = 0; n < cardSize; ++n) {
                                        int card = (int) cards.get(n);
                                        if (c == card) {
                                            cards.remove(n);
                                            break;
                                        }
                                    }
                                }
                                Iterator iterator = cards.iterator();
                                while (iterator.hasNext()) {
                                    int c = (int) iterator.next();
                                    cardString = cardString + c + " ";
                                    selfPanel.addCard(c);
                                    remainingCards--;
                                }
                                // 自家底牌识别结果
                                info = "底牌" + cardString;
                            }
                            DebugLog.debug("gogogoOcrService", info);
                            // The panel gets the raw OCR text, not the codes.
                            tableCardPanel.setReady(true);
                            tableCardPanel.setCards(text);
                        }
                        break;

                    case MESSAGE_PLAYER_CARDS_READY: // 扫描到左右家出牌
                        text = (String) msg.obj;
                        // Everything after the first comma is the card text; the part before it
                        // picks the panel.
                        String substring = text.substring(text.indexOf(",") + 1);
                        DebugLog.debug("gogogoOcrService", "牌值::" + substring);
                        // While no bomb has been seen, three specific two-character reads are
                        // replaced by "EE" and kingFound is set.
                        if ((substring.equals("96") || substring.equals("91") || substring.equals("95")) && !kingFound) {
                            substring = "EE";
                            kingFound = true;
                        }
                        playedCards += substring;
                        int c2;
                        char[] charArr2 = substring.toCharArray();
                        ArrayList<Integer> cards2 = new ArrayList<Integer>();
                        for (char c : charArr2) {
                            cards2.add(cardCodec.charToCode(c));
                        }
                        String cardString2 = "";
                        Iterator iterator2 = cards2.iterator();
                        // remainingCards drops once per card in the update clause: a 3-card play
                        // lowers 34 to 31.
                        for (; iterator2.hasNext(); remainingCards--) {
                            c2 = (int) iterator2.next();
                            cardString2 = cardString2 + c2 + " ";
                            selfPanel.addCard(c2);
                        }
                        tableCardPanel.setCards(substring);
                        String text2 = (String) msg.obj;
                        text2 = text2.substring(0, text2.indexOf(","));
                        charArr2 = substring.toCharArray();
                        ArrayList<String> cards3 = new ArrayList<String>();
                        for (char c : charArr2) {
                            cards3.add(cardCodec.charToText(c));
                        }
                        String cardString3 = "";
                        for (String s : cards3) {
                            cardString3 += s;
                        }
                        DebugLog.log("：出牌—" + cardString2 + "，剩余：" + remainingCards);

                        // 更新出牌方的面板
                        if (text2.equals("left")) {
                            leftPanel.update(cardString3, "left");
                        }
                        if (text2.equals("right")) {
                            rightPanel.update(cardString3, "right");
                        }

                        // An 'E' or the king character in an accepted play stops further king-bomb
                        // probing for the round.
                        if (substring.indexOf("王") != -1 || substring.indexOf("E") != -1) {
                            kingFound = true;
                            Log.e("gogogoOcrService", "找到王");
                        }
                        DebugLog.debug("gogogoOcrService", text2 + "?出牌：" + cardString3 + " ，剩余：" + remainingCards);
                        break;

                    case MESSAGE_GAME_OVER:// 牌局结束
                        DebugLog.log("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        DebugLog.debug("gogogoOcrService", "牌结束啦:: " + playedCards.length() + "，" + playedCards);
                        // Full reset for the next round. Unlike resetRound, it also clears
                        // playedCards, kingFound and selfCardsReady and sets leftReady and
                        // rightReady back to true.
                        inRound = bottomReady = false;
                        leftReady = rightReady = true;
                        selfCards = null;
                        remainingCards = initialCards;
                        playedCards = "";
                        kingFound = false;
                        selfCardsReady = false;
                        selfPanel.setMode(gameMode);
                        tableCardPanel.setReady(true);
                        // 左右家信息展示面板恢复
                        leftPanel.reset();
                        rightPanel.reset();
                        break;

                    case MESSAGE_CARD_SCAN:// 牌值扫描
                        DebugLog.debug("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                return false;
            }
        });
        // 初始化OCR引擎
        tessDataPath = AppPaths.tessDataDir;
        // The engine is used only from the scanner thread. onDestroy ends it from the main thread
        // once that thread has stopped.
        ocrEngine = new TessBaseAPI();
        // Loads language data named "wx" from AppPaths.tessDataDir.
        ocrEngine.init(tessDataPath, "wx");
    }

    /**
     * 停止服务，释放所有资源
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scanner is stopped before the reader and the OCR engine are released, because its
        // loop reads imageReader and calls ocrEngine.
        running = false;
        WorkerThreads.interruptAndJoin(scannerThread);
        scannerThread = null;
        // 释放ImageReader + VirtualDisplay + MediaProjection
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
        if (ocrEngine != null) {
            ocrEngine.end();
            ocrEngine = null;
        }
        // 释放所有悬浮面板
        selfPanel.release();
        tableCardPanel.release();
        leftPanel.release();
        rightPanel.release();
        Log.e("gogogoOcrService", "服务关闭");
    }

    /**
     * 项目的启动加载设置
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The exec extra selects the game variant set below; with a null intent, gameName keeps
        // its previous value.
        if (intent != null) {
            intent.getExtras();
            // exec用于确定游戏名称
            gameName = intent.getStringExtra("exec");
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((android.view.WindowManager) getApplicationContext().getSystemService("window")).getDefaultDisplay()
                .getRealMetrics(displayMetrics);
        // screenHeight是长边，screenWidth是短边
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDpi = displayMetrics.densityDpi;
        // Aspect ratio rounded half-up to three decimals: 1920/1080 is 1.7777… and rounds to
        // 1.778.
        double lon = (double) screenHeight / (double) (screenWidth);
        // 保留小数点三位
        BigDecimal bigDecimal = new BigDecimal(lon);
        final double len2 = bigDecimal.setScale(3, bigDecimal.ROUND_HALF_UP).doubleValue();
        // 屏幕缩放比,得到的坐标都将乘上这一整体缩放比
        double h_ratio = screenHeight / ((double) refScreenHeight);
        double w_ratio = screenWidth / ((double) refScreenWidth);
        // Exact 16:9 screens that scale evenly from 720x1280 use that ratio, so 1080x1920 gives
        // 1.5. Other screens are bucketed by the short side: 1080x2340 also gets 1.5, and a short
        // side under 720 keeps the current scaleFactor, 1.0 at first.
        if (w_ratio == h_ratio && len2 == 1.778) {
            scaleFactor = w_ratio;
        } else {

            if (screenWidth < 1080 && screenWidth >= 720) {
                scaleFactor = 1;
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scaleFactor = 1.5;
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scaleFactor = 2;
            } else if (screenWidth >= 2160) {
                scaleFactor = 3;
            }
        }

        // Values for 1080x1920 at scale 1.5: leftPlayOffset 330, rightPlayOffset 1920 - 330 - 76 =
        // 1514, rowOneY 270, rowTwoY 272, cardWidthPx 52, cardHeightPx 66.
        leftPlayOffset = (int) (220 * scaleFactor);
        rightPlayOffset = ((screenHeight - leftPlayOffset) - (int) (51 * scaleFactor));
        rowOneY = (int) (screenWidth / 4);
        leftProbeX = (int) (screenWidth / 4.5);
        rowTwoY = (int) (screenWidth / 3.97);
        probeSpanY = (int) (screenWidth / 2.302);
        cardWidthPx = (int) (35 * scaleFactor); // 牌宽
        cardHeightPx = (int) (44 * w_ratio);
        lastCardY = (screenHeight - leftPlayOffset) - (int) (399 * scaleFactor);

        // A start value only; findSelfCards overwrites leftEdge with the measured offset.
        leftEdge = 32;
        // 识别游戏类型
        if ("闪电斗地主".equals(gameName)) {
            remainingCards = 42;
            initialCards = 42;
            gameMode = 1;
        } else if ("赖子斗地主".equals(gameName)) {
            remainingCards = 42;
            initialCards = 42;
            gameMode = 1;
            ocrQuality = 90;
        }
        AppReporter.report(gameName, this,
                MyApp.reportConfig);

        // Own-hand band and bottom probes for 1080x1920: rectTop 675, rectBottom 776, bottomProbeX
        // 1010, probe rows 18 and 90.
        rectTop = (int) (screenWidth / 1.6);
        rectBottom = (int) (screenWidth / 1.39);
        bottomProbeX = (int) (screenHeight / 1.9);
        bottomProbeY1 = (int) (screenHeight / 2.37);
        bottomProbeY2 = screenWidth / 60;
        bottomProbeY3 = screenWidth / 12;
        bottomSpanY = (int) (screenWidth / 2.335);
        // 边缘
        centerTopY = (int) ((screenHeight / 2) - (85 * scaleFactor));
        centerBottomY = (int) ((screenHeight / 2) + (85 * scaleFactor));
        centerY = screenHeight / 2;

        dealAreaX = (int) (screenWidth / 1.16);
        dealAreaX2 = (int) (screenWidth / 1.16);
        dealAreaX3 = (int) (screenWidth / 1.136);
        // 王炸
        kingProbeY1 = (130 * screenWidth) / refScreenWidth;
        kingProbeY2 = (110 * screenWidth) / refScreenWidth;
        kingProbeX1 = (572 * screenWidth) / refScreenWidth;
        kingProbeX2 = (698 * screenWidth) / refScreenWidth;

        // 显示悬浮面板
        selfPanel = new SelfPanel(this);
        selfPanel.setMode(gameMode);
        selfPanel.init();
        tableCardPanel = new BottomHandView(this);
        tableCardPanel.init();
        leftPanel = new LeftPanel(this);
        leftPanel.init();
        rightPanel = new RightPanel(this);
        rightPanel.init();

        // 用保存的授权结果构造MediaProjection
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        resultData = ((MyApp) getApplication()).getResultData();
        // Without a stored projection result no reader is made, and a scanner started later leaves
        // its loop at once.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            if (mediaProjection != null) {
                // Reader and virtual display are sized landscape, screenHeight by screenWidth at
                // the real density, so mirrored frames match the coordinates computed above. The
                // reader keeps at most two frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr",
                        screenHeight, screenWidth, screenDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        }
        DebugLog.log("启动—" + gameName + "：类型—" + gameMode + "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , "
                + h_ratio + " , "
                + w_ratio + " , " + len2);
        DebugLog.event("记牌器已启动", "游戏名称：" + gameName + "，" + gameMode);
        DebugLog.event("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + h_ratio + " , "
                + w_ratio + " , " + len2 + " , " + lon + "分辨率测试" + ',' + "比值：" + scaleFactor);
        DebugLog.event("参数", "左家出牌" + leftPlayOffset + "，右家出牌" + rightPlayOffset + "，第一排top坐标" + rowOneY + "，第二排top坐标" + rowTwoY + "，出牌宽" + cardWidthPx
                + "，出牌高" + cardHeightPx + "，右家第二排左坐标" + rowTwoY + "，检测出牌标识第一排" + rowTwoY + "，检测出牌标识第二排" + rowTwoY);
        Intent nfIntent = new Intent(this, HlddzService.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        Notification notification = new Notification.Builder(this).setContentTitle("大家乐助手")
                .setContentText("正在运行中").setSmallIcon(R.drawable.icon_app).setContentIntent(pendingIntent)
                .build(); // 设置PendingIntent
        // Keeps the service in the foreground with a running notification while it captures the
        // screen.
        startForeground(123456, notification); // 对应的 ID 不能为 0
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
