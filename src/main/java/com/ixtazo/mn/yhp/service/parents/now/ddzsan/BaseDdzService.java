/*
 * Captures the device screen through a MediaProjection into an ImageReader and turns the card
 * strings recognized from those frames into the state of one card round. onHandCardsRecognized and
 * onPlayedCardsRecognized each accept a string only after several identical readings in a row,
 * then post coded Messages to a Handler. The Handler updates the overlay views, the running
 * cardsLeft count and the round flags handActive, bottomCardsReady and gameRunning. onStartCommand
 * has to run before any recognition callback, because it creates the views, the recognizer and the
 * Handler that those callbacks use. requestBottomCards and endGame also post Messages, so every
 * change to the round is applied on the Handler's thread.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzsan;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.core.Point;

public class BaseDdzService extends Service {

    /**
     * These static fields alias the queues held in BitmapQueues, so clearing one here also empties
     * it for every other user of that queue.
     */
    protected static java.util.Queue<Bitmap> frameQueue1 = BitmapQueues.spCardQueue;
    protected static java.util.Queue<Bitmap> frameQueue2 = BitmapQueues.frameQueue2;
    protected static java.util.Queue<Bitmap> frameQueue3 = BitmapQueues.frameQueue3;
    protected static java.util.Queue<Bitmap> frameQueue4 = BitmapQueues.frameQueue4;
    protected static java.util.Queue<Bitmap> frameQueue5 = BitmapQueues.dipaiQueue;
    protected static java.util.Queue<Bitmap> frameQueue6 = BitmapQueues.outFrameQueue;
    protected static java.util.Queue<Bitmap> frameQueue7 = BitmapQueues.frameQueue7;
    protected static java.util.Queue<Bitmap> frameQueue8 = BitmapQueues.havespQueue;
    protected static java.util.Queue<Bitmap> frameQueue9 = BitmapQueues.frameQueue9;
    protected static java.util.Queue<Bitmap> frameQueue10 = BitmapQueues.frameQueue10;
    protected static java.util.Queue<Bitmap> frameQueue11 = BitmapQueues.frameQueue11;
    protected static java.util.Queue<Bitmap> frameQueue12 = BitmapQueues.frameQueue12;
    protected static java.util.Queue<Bitmap> frameQueue13 = BitmapQueues.frameQueue13;
    protected static java.util.Queue<Bitmap> frameQueue14 = BitmapQueues.frameQueue14;

    /**
     * Set only by applyLayout and read by subclasses; they stay null until applyLayout is called.
     */
    protected int[] intParams;
    protected float[] floatParams;
    /**
     * Becomes true only when a hand string has been accepted and message 10000 is sent. Messages
     * 10002 and 10004 and both reset paths set it back to false.
     */
    protected boolean handActive = false;
    protected boolean bottomPhase = false;
    /**
     * Set to true by requestBottomCards just before it posts 10004, and by the 10004 handler
     * itself. Played cards are counted only while this and handActive are both true.
     */
    protected boolean bottomCardsReady = false;
    /**
     * Set to true only by the 10000 handler. endGame checks it so that 10002 is posted at most
     * once per round.
     */
    protected boolean gameRunning = false;
    /**
     * Written by logScreenInfo and applyLayout. ratioX is also overwritten by detectBottomCards
     * with bitmap height / 720, so the last writer wins.
     */
    protected double ratioY = 0;
    protected double ratioX = 0;

    protected float offsetX = 0;
    protected float offsetY = 0;

    protected float regionHeight = 0;
    protected float regionWidth = 0;

    protected float paddingX = 0;

    protected float sampleOffsetA = 0;
    protected float sampleOffsetB = 0;
    protected float sampleOffsetC = 0;
    protected float sampleOffsetD = 0;
    protected float sampleOffsetE = 0;
    protected float sampleOffsetF = 0;
    protected float sampleOffsetG = 0;

    protected int sampleStartX = 0;
    protected int sampleStartY = 0;

    private String TAG = "BaseDdzService";

    private MediaProjectionManager projectionManager = null;

    private MediaProjection mediaProjection = null;

    private VirtualDisplay virtualDisplay = null;

    private ImageReader imageReader = null;

    private int screenDensity;

    private Intent projectionData;

    private int resultCode;

    private int screenWidth;

    private int screenHeight;

    private boolean isCapturing = false;
    private String gameType = "";
    /**
     * Counts down once for each card value counted by messages 10000 and 10001. resetGame, 10002
     * and 10004 restore it from cardsTotal, and checkRoundEnd compares it with zero.
     */
    private int cardsLeft = 54; //剩余牌数
    private int cardsTotal = 54; //总牌数
    private int outCount = 0;
    private int gameMode = 0; //游戏类型
    /**
     * Holds the played-card text of every accepted play in this round, concatenated. checkRoundEnd
     * and CardRules.isNewPlay read it.
     */
    private String playedCards = "";//已出牌，对比游戏结束条件
    private String lastHandCards = "";
    /**
     * Holds the card values of the first accepted hand. It stays null until message 10000 runs.
     */
    private ArrayList<Integer> handCards = null;

    /**
     * Reference resolution used by logScreenInfo: 720 x 1280 gives ratios of 1.5 and 1.5 on a 1080
     * x 1920 screen.
     */
    private int referenceWidth = 720;
    private int referenceHeight = 1280;
    private int lastCardCount = 0;
    private int bgColor = 0xE6E4E3;
    private int textColor = 0xFFFFFF;


    private boolean hasMarker = false;

    private String leftLastCards = "";
    private String rightLastCards = "";

    /**
     * The hand debounce uses this field together with lastAcceptedInput and lastBakInput. See
     * onHandCardsRecognized.
     */
    private String lastRawInput = "";
    /**
     * Each side has three strings, last, previous and accepted, that work as a three-reading
     * debounce. See onPlayedCardsRecognized.
     */
    private String leftPrevInput = "";
    private String rightPrevInput = "";
    private String lastAcceptedInput = "";
    private String leftAccepted = "";
    private String rightAccepted = "";
    private String lastBakInput = "";

    //翻牌器操作
    private CardRecorderView handCardView;
    //左侧边上放的出牌器
    private RecordView leftTracker;

    private CardHandView playedCardView;
    //右侧边上放的出牌器
    private RightCardView rightTracker;
    //牌值扫描使用器
    private CardRecognizer cardOcr;
    //尺寸扫描使用器
    private BitmapEdgeScanner screenHelper;
    //前台服务使用器
    private ForegroundNotifier notificationHelper;
    private Context appContext;
    private String execArg;
    private String gameDate;
    /**
     * Holds the last hand string that was logged, so a string that repeats is logged only once.
     */
    private String lastFindInput = "";

    private String deviceTag = "";
    /**
     * Created in createMessageHandler. It stays null until then, so posting a message earlier
     * throws.
     */
    private Handler handler;

    //函数部分************************************************************************************************************************************************************************************

    /**
     * 清空扫描队列
     */
    private void clearCardQueues() {
        // Clears all fourteen shared queues. clearQueuesPartial keeps frameQueue3, frameQueue4 and
        // frameQueue5.
        frameQueue1.clear();
        frameQueue2.clear();
        frameQueue3.clear();
        frameQueue4.clear();
        frameQueue5.clear();
        frameQueue6.clear();
        frameQueue7.clear();
        frameQueue8.clear();
        frameQueue9.clear();
        frameQueue10.clear();
        frameQueue11.clear();
        frameQueue12.clear();
        frameQueue13.clear();
        frameQueue14.clear();
    }

    /**
     * Looks along one pixel row for a run of more than 8 pixels in a row, each within tolerance 17
     * of the target color. Position and color depend on gameType. The local handActive hides the
     * field of the same name, so the field is not changed here.
     */
    private boolean detectBottomCards(Bitmap bitmap, String gameType) {
        // Stored for requestBottomCards, which picks its delay from this value.
        this.gameType = gameType;
        int startX, startY, targetColor;
        boolean handActive = false;
        int colorStart = 0xE6E6E6;
        targetColor = colorStart;
        if (gameType.equals("wx")) {

            startX = 450;
            startY = 14;
            targetColor = 0xEEEEEE;
        } else if (gameType.equals("tyddz")) {

            startX = 450;
            startY = 9;
            targetColor = 0xEEEEEE;
        } else if (gameType.equals("qq")) {

            startX = 450;
            startY = 13;
        } else if (gameType.equals("xl")) {

            startX = 450;
            startY = 18;
        } else if (gameType.equals("ttddz")) {

            startX = 450;
            startY = 4;
            targetColor = 0xEEEEEE;
        } else if (gameType.equals("wlddz")) {

            startX = 450;
            startY = 14;
        } else {

            startX = 450;
            startY = 9;
        }
        // Coordinates are given for a frame 720 pixels high. For a 1080-high frame the ratio is
        // 1.5, so "wx" starts at (675, 21) and reads 525 pixels. If x + width goes past the bitmap
        // width, getPixels throws, and scanBottomCards catches and logs it.
        ratioX = bitmap.getHeight() / 720.0;

        Point point = new Point((int) (startX * ratioX), (int) (startY * ratioX));

        int width = (int) (350 * ratioX);
        int[] lineColors = new int[width];
        bitmap.getPixels(lineColors, 0, width, (int) point.x, (int) point.y, width, 1);

        int matchCount = 0;
        // A pixel that does not match resets the run, so 9 matching pixels must be next to each
        // other. Nine matches spread along the row are not enough.
        for (int i = 0; i < lineColors.length; i++) {

            if (cardOcr.isColorMatch(targetColor, lineColors[i], 17)) {
                matchCount++;
                if (matchCount > 8) {
                    handActive = true;
                    break;
                }
            } else {
                matchCount = 0;
            }
        }
        return handActive;
    }

    /**
     * 重置
     */
    private void resetRoundState() {
        // Resets the round's debounce strings, flags and hand data. It does not touch cardsLeft,
        // the views or the queues; resetGame and message 10002 handle those.
        lastBakInput = "";
        lastAcceptedInput = "";
        lastRawInput = "";

        leftAccepted = "";
        leftPrevInput = "";
        leftLastCards = "";

        rightAccepted = "";
        rightPrevInput = "";
        rightLastCards = "";
        bottomCardsReady = false;
        handActive = false;
        handCards = null;
        lastHandCards = "";
        playedCards = "";
    }


    /**
     * 检测是否有提示标记
     */
    private void checkEscapeMarker(String cardText) {
        if (cardText.contains("E")) hasMarker = true;
    }


    /**
     * 检测游戏到这里是否结束
     */
    public void checkRoundEnd() {
        // The required counts are thirteen 4s and one 2, which is 54 cards. So the round ends only
        // when every card has been counted down and the played text plus the hand text covers the
        // whole deck.
        if (cardsLeft == 0 && handActive && cardOcr.hasAllCardCounts(playedCards + lastHandCards, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
            endGame();
        }
    }


    /**
     * 是否已收到手牌
     */
    public boolean isHandActive() {
        return handActive;
    }

    /**
     * 初始化，插件初始化
     */
    public void initHelpers() {
        // Creates and shows the four overlays. onStartCommand calls this only while handCardView
        // is null, so repeated start commands do not stack duplicate views.
        handCardView = new CardRecorderView(this);
        handCardView.initCounts(gameMode);
        handCardView.show();

        playedCardView = new CardHandView(this);
        playedCardView.show();
        leftTracker = new RecordView(this);
        leftTracker.show();
        rightTracker = new RightCardView(this);
        rightTracker.show();
    }

    /**
     * 重置游戏
     */
    public void resetGame() {
        // Needs initHelpers to have run, because it calls methods on all four views. Several of
        // the assignments below repeat what resetRoundState has just done. cardsLeft is restored
        // here, which resetRoundState does not do.
        clearCardQueues();
        resetRoundState();
        bottomCardsReady = false;
        handActive = false;
        handCards = null;
        cardsLeft = cardsTotal;
        lastBakInput = "";
        lastAcceptedInput = "";
        lastRawInput = "";

        leftAccepted = "";
        leftPrevInput = "";
        leftLastCards = "";

        rightAccepted = "";
        rightPrevInput = "";
        rightLastCards = "";

        handCardView.initCounts(gameMode);
        playedCardView.resetCards(true);
        leftTracker.clearText();
        rightTracker.clearText();
    }

    /**
     * 暂停游戏
     */
    public void pauseModules() {

        // Hides the overlays without resetting any counts; showLandscape shows them again.
        playedCardView.hide();
        leftTracker.hide();
        rightTracker.hide();
        handCardView.hide();
    }

    /**
     * 恢复游戏
     */
    public void showLandscape() {
        playedCardView.show();
        leftTracker.show();
        rightTracker.show();
        handCardView.show();
    }

    /**
     * 释放资源
     */
    public void releaseResources() {
        // Skips the views, handler and notificationHelper that onStartCommand's setup has not
        // created yet. resetGame runs first while the views still exist.
        if (handCardView != null && playedCardView != null && leftTracker != null && rightTracker != null) {
            resetGame();
        }
        // The reader is closed before the virtual display that writes into it is released, and the
        // projection is stopped last.
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        if (handCardView != null) { handCardView.toggle(); }
        if (playedCardView != null) { playedCardView.toggle(); }
        if (leftTracker != null) { leftTracker.toggle(); }
        if (rightTracker != null) { rightTracker.dismiss(); }
        if (handler != null) { handler.removeCallbacksAndMessages(null); }
        if (notificationHelper != null) { notificationHelper.stopForegroundService(BaseDdzService.this); }
    }

    /**
     * 计算缩放
     */
    public double calcScaleRatio(Bitmap bitmap, int targetHeight) {
        // A zero targetHeight means 540. For a frame 1080 high this gives a ratio of 2.0.
        if (targetHeight == 0) {
            //默认540
            targetHeight = 540;
        }

        double ratio = (double) bitmap.getHeight() / targetHeight;
        return ratio;
    }

    /**
     * 截屏幕
     */
    public Bitmap captureScreen(int targetHeight) {

        // Returns null when initProjection has not created an imageReader, when no new frame is
        // available, or when copying throws.
        long start = System.currentTimeMillis();
        Bitmap protoShot = null;
        try {
            if (this.imageReader != null) {
                // acquireLatestImage takes the newest frame and discards older ones. The reader
                // holds at most 3 images, so each image must be closed.
                Image image = this.imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] planes = image.getPlanes();
                    Image.Plane plane = planes[0];
                    ByteBuffer buffer = plane.getBuffer();
                    int pixelStride = plane.getPixelStride();
                    // The buffer width is screenHeight, because the reader was created with width
                    // and height swapped. Example: width 2400, pixelStride 4, rowStride 9664 gives
                    // padding 64 bytes, which is 16 pixels. The bitmap is built 2416 wide and then
                    // cropped back to 2400.
                    int rowPadding = plane.getRowStride() - pixelStride * this.screenHeight;
                    protoShot = Bitmap.createBitmap((rowPadding / pixelStride + this.screenHeight), this.screenWidth, BitmapHelper.PIXEL_CONFIG);
                    protoShot.copyPixelsFromBuffer(buffer);
                    protoShot = Bitmap.createBitmap(protoShot, 0, 0, this.screenHeight, this.screenWidth);
                    } finally {
                    // Closing in finally hands the buffer back to the reader even when building
                    // the bitmap throws. Without it the reader fills up and later frames cannot be
                    // acquired.
                    image.close();
                    }

                    // 立即按因子缩放
                    if (protoShot != null && targetHeight >= 0) {
                        // 立即计算缩放比例
                        double ratio = calcScaleRatio(protoShot, targetHeight);
                        // 立即应用
                        protoShot = scaleBitmap(protoShot, ratio);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return protoShot;
    }

    /**
     * 缩放
     */
    public Bitmap scaleBitmap(Bitmap protoShot, double ratio) {
        // Only shrinks. A ratio of 1.0 or less returns the same bitmap. Example: 2400x1080 with
        // ratio 2.0 becomes 1200x540.
        if (ratio > 1.0) {
            int newW = (int) (protoShot.getWidth() / ratio), newH = (int) (protoShot.getHeight() / ratio);
            protoShot = Bitmap.createScaledBitmap(protoShot, newW, newH, true);
        }
        return protoShot;
    }

    /**
     * 初始化识别，传入识别参数
     */
    public void applyLayout(double ratioX, double ratioY,
                                     float offsetX, float offsetY,
                                     float regionWidth, float regionHeight,
                                     float paddingX,
                                     float sampleOffsetA, float sampleOffsetB,
                                     float sampleOffsetF, float sampleOffsetE,
                                     float sampleOffsetC, float sampleOffsetD,
                                     float sampleOffsetG,
                                     int sampleStartX, int sampleStartY,
                                     int[] intParams,
                                     float[] floatParams) {
        // Arguments are stored by name, not by position. The order F, E, C, D differs from the
        // order of the fields, so callers must follow the parameter list.
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
        this.paddingX = paddingX;
        this.sampleOffsetA = sampleOffsetA;
        this.sampleOffsetB = sampleOffsetB;
        this.sampleOffsetF = sampleOffsetF;
        this.sampleOffsetE = sampleOffsetE;
        this.sampleOffsetC = sampleOffsetC;
        this.sampleOffsetD = sampleOffsetD;
        this.sampleOffsetG = sampleOffsetG;
        this.sampleStartX = sampleStartX;
        this.sampleStartY = sampleStartY;

        this.intParams = intParams;
        this.floatParams = floatParams;
        System.out.println("virH" + "=" + ratioX);

        Logger.writeLog("运行：" + SessionInfo.describe() + " , " + ratioY + " , " + ratioX);
    }

    /**
     * 初始化获取屏幕信息
     */
    public void initProjection(Context context) {
        // Real metrics include the system bars. The context must be the MyApp instance, or the
        // cast below throws ClassCastException.
        Context applicationContext = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.screenDensity = displayMetrics.densityDpi;

        MyApp app = (MyApp) context;
        this.projectionManager = app.getProjectionManager();
        this.resultCode = app.getResultCode();
        this.projectionData = app.getProjectionIntent();
        // If the manager or the projection is null, no reader or display is created, and
        // captureScreen keeps returning null.
        if (this.projectionManager != null) {
            this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.projectionData);
            if (this.mediaProjection != null) {
                // Width and height are passed in swapped order, which is why captureScreen uses
                // screenHeight as the row width.
                this.imageReader = ImageReader.newInstance(this.screenHeight, this.screenWidth, 1, 3);
                this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ocr", this.screenHeight, this.screenWidth, this.screenDensity, 16, this.imageReader.getSurface(), null, null);
            }
        }
    }

    /**
     * 扫底牌
     */
    public void scanBottomCards(Bitmap bitmap, int state, String gameName) {
        // Runs detection only until the bottom cards are marked ready, which stops repeated
        // requests within a round. Exceptions, including an out-of-range read in
        // detectBottomCards, are logged and do not propagate.
        try {
            if (!bottomCardsReady && detectBottomCards(bitmap, gameName)) {
                Logger.writeLog("寻找底牌");
                requestBottomCards();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.writeLog("：Exception：" + e + "\n");

        }

    }

    /**
     * 扫手牌
     */
    public void onHandCardsRecognized(String newInput) {
        // Strings longer than 14 characters are logged. Only lengths 17 to 20 inclusive can change
        // state.
        if (newInput.length() > 14) {

            if (newInput.length() > 16 && newInput.length() < 21) {

                boolean sameStatus = false;
                // A string must arrive three times in a row. The first call stores it in
                // lastRawInput, the second in lastAcceptedInput, and the third sets sameStatus. If
                // it equals lastBakInput it is skipped, so a hand that was already accepted is not
                // sent again.
                if (lastRawInput.equals(newInput)) {
                    if (lastAcceptedInput.equals(newInput)) {
                        if (!lastBakInput.equals(newInput)) {
                            sameStatus = true;
                        }
                    } else {
                        lastAcceptedInput = newInput;
                    }
                }
                // 设置上一张输入
                lastRawInput = newInput;

                if (sameStatus) {

                    //首次收到手牌
                    if (this.handActive == false) {
                        // Stores the length of the first accepted hand. Later strings are compared
                        // with it to detect that a new round has started.
                        this.lastCardCount = newInput.length();

                        this.handActive = true;
                        //首次显示，更新
                        lastBakInput = newInput;

                        //检测E
                        checkEscapeMarker(newInput);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = newInput;
                        // Message 10000 carries the raw hand string to the Handler, which converts
                        // it to card values there.
                        handler.sendMessage(msg);

                    } else if (this.lastCardCount == newInput.length() ||
                            (newInput.length() == 17 && this.lastCardCount > 17) || (newInput.length() == 20 && this.lastCardCount == 17)) {

                        //检测到新一局开始，强制结算上次

                        if (this.lastCardCount == 20 && newInput.length() == 17) {// 检查上一张输入和这张能否匹配

                            // The one exception is 17 characters after 20: a string very similar
                            // to lastBakInput counts as the same round and is only logged.
                            if (TextSimilarity.isVerySimilar(newInput, lastBakInput)) {

                                Logger.writeLog("—NEWSP：SAMES" + "\n" + "\r");
                                Log.e("提示——", "同一局," + newInput + "," + this.lastCardCount);
                            } else {
                                endGame();
                            }
                        } else {
                            endGame();
                        }

                    }
                }
            }
            // Logging runs for every string longer than 14 characters, whatever the debounce
            // result, and each distinct string is logged once.
            if (!newInput.equals(lastBakInput) && !newInput.equals(lastFindInput)) {
                String extra = "—FindSP：" + newInput + ",newLen=" + newInput.length() + ",BAK=" + lastBakInput + ",oldLen=" + lastBakInput.length();
                Log.e("提示——", extra);
                Logger.writeLog(extra);

                lastFindInput = newInput;
            }
        }
    }

    /**
     * 扫出牌
     */
    public void onPlayedCardsRecognized(String teamName, String newInput) {

        //需要收到底牌时，收到出牌才能添加

        if (this.handActive == true && this.bottomCardsReady == true) {
            // Plays are taken only after a hand and the bottom cards are in, and only when
            // CardRules.isNewPlay accepts them against the hand text and the cards already played.
            if (CardRules.isNewPlay(lastAcceptedInput, playedCards, newInput)) {

                boolean sameStatus = false;
                if (teamName.equals("left")) {

                    // Each side needs three identical readings in a row: the first stores it in
                    // *LastCards, the second in *PrevInput, and the third accepts it. A value
                    // equal to the side's last accepted play is not accepted again until a
                    // different play has been accepted first.
                    if (leftLastCards.equals(newInput)) {
                        if (leftPrevInput.equals(newInput)) {
                            if (!leftAccepted.equals(newInput)) {
                                leftAccepted = newInput;
                                sameStatus = true;
                            }
                        } else {
                            leftPrevInput = newInput;
                        }
                    } else {
                        leftLastCards = newInput;
                    }

                } else if (teamName.equals("right")) {

                    // 判断右侧牌是否有效
                    if (rightLastCards.equals(newInput)) {
                        if (rightPrevInput.equals(newInput)) {
                            if (!rightAccepted.equals(newInput)) {
                                rightAccepted = newInput;
                                sameStatus = true;
                            }
                        } else {
                            rightPrevInput = newInput;
                        }
                    } else {
                        rightLastCards = newInput;
                    }
                }

                if (sameStatus) {
                    //移除所有的E标记
                    if (newInput.contains("E") && cardOcr.hasMarkerCount(playedCards, newInput, "E", 2)) {
                        newInput = newInput.replace("E", "");
                    }
                    if (!newInput.trim().isEmpty()) {

                        // 检测E
                        checkEscapeMarker(newInput.trim());
                        Message msg = Message.obtain();

                        msg.what = 10001;
                        // The payload format is "side,cards". The 10001 handler splits at the
                        // first comma, so the side name must not contain a comma.
                        msg.obj = teamName + "," + newInput.trim();

                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * 主动获取底牌
     */
    public void requestBottomIfReady(boolean dt) {

        // Calls requestBottomCards only when dt is true, and blocks for the same delay.
        if (dt == true) {
            requestBottomCards();
        }
    }

    /*************************************************
    继承方法
     **************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Starts the foreground notification at creation, before any start command has been
        // handled.
        ForegroundNotifier.startForegroundNotification(
                this, this);

        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Can run before onStartCommand has finished its setup; releaseResources checks each field
        // for null.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            // When the system restarts the service with a null intent, this call throws. The
            // values then come from MyApp's static fields, and if that also fails every service is
            // stopped.
            intent.getExtras();
            execArg = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
        } catch (Exception e) {
            try {
                e.printStackTrace();

                execArg = MyApp.currentGame.name;
                gameDate = MyApp.x1Value;
            } catch (Exception e1) {
                e1.printStackTrace();
                ServiceStopper2.stopAllServices(this);
                return super.onStartCommand(intent, Service.START_STICKY, startId);
            }
        }

        try {
            deviceTag = ServiceStopper2.getContextSimpleName(this);
            // 功能部分

            logScreenInfo();

            if (handCardView == null) {
                initHelpers();
            }

            // Creates a new recognizer, scanner and notifier on every start command, and calls
            // startForeground again with the same id 1879.
            initServices();

            // Each start command replaces the Handler. Messages already queued on the old one are
            // still delivered.
            createMessageHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + execArg + "，gtimes=" + gameDate);

        } catch (Exception e) {
            e.printStackTrace();
            ServiceStopper2.stopAllServices(this);
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    /*************************************************
    清空部分扫描队列
     **************************************************/
    public void clearQueuesPartial() {

        frameQueue1.clear();
        frameQueue2.clear();

        frameQueue6.clear();
        frameQueue7.clear();
        frameQueue8.clear();
        frameQueue9.clear();
        frameQueue10.clear();
        frameQueue11.clear();
        frameQueue12.clear();
        frameQueue13.clear();
        frameQueue14.clear();
    }

    public void logScreenInfo() {
        // The aspect ratio is rounded half-up to 3 decimals for the log: 2400 / 1080 = 2.2222
        // gives 2.222.
        double four = (this.screenHeight / (double) this.screenWidth);
        BigDecimal bigDecimal = new BigDecimal(four);
        four = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        ratioY = (double) screenHeight / referenceHeight;
        ratioX = (double) screenWidth / referenceWidth;

        String log = "启动：" + SessionInfo.describe() + "：类型—" + gameMode + "，分辨=" + screenWidth + " , " + screenHeight + " , " + ratioY + " , " + ratioX + " , " + four;
        Logger.writeLog(log);
        Logger.logError("记牌器", log);
    }

    /**
     * 初始化
     */
    public void initServices() {
        cardOcr = new CardRecognizer();
        screenHelper = new BitmapEdgeScanner();
        notificationHelper = new ForegroundNotifier();

        Notification notification = notificationHelper.buildNotification(this);
        startForeground(1879, notification);

        AppActions.reportGameRun(execArg, this, MyApp.currentGameId);
    }


    /**
     * 主功能，
     */
    public void createMessageHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The Handler uses the Looper of the thread that creates it. onStartCommand runs on the
        // main thread, so all message cases update the views there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: {
                        AppActions.checkCardExpiry(appContext, gameDate);
                        gameRunning = true;
                        String handInput = (String) msg.obj;
                        lastHandCards = handInput;
                        char[] handChars = handInput.toCharArray();
                        int length = handChars.length;
                        ArrayList<Integer> handValues = new ArrayList<Integer>();
                        // Hands of 18 or 19 characters skip the character after each 'E'. 'E'
                        // itself is still converted and added. All other lengths convert every
                        // character.
                        if (length != 18 && length != 19) {
                            for (char c : handChars) {
                                handValues.add(cardOcr.toCardValue(c));
                            }
                        } else {
                            // 18、19位时，E 后面一位跳过
                            for (int i = 0; i < length; i++) {
                                handValues.add(cardOcr.toCardValue(handChars[i]));
                                if (handChars[i] == 'E') {
                                    i++;
                                }
                            }
                        }
                        if (handValues.size() != 0) {
                            String cardList = "";
                            // The first accepted hand is counted in full. If a hand list already
                            // exists, each known value is removed once from the new list, and only
                            // what is left is counted. Example: known [3, 4] and new [3, 4, 5]
                            // counts only 5.
                            if (handCards == null) {
                                handCards = handValues;
                                for (int nt : handValues) {
                                    cardList = cardList + nt + " ";
                                    handCardView.decrementCount(nt);
                                    cardsLeft--;
                                }
                            } else {
                                // 去掉已记录的手牌，剩下的是底牌
                                for (int i = 0; i < handCards.size(); i++) {
                                    int known = handCards.get(i);
                                    for (int j = 0; j < handValues.size(); j++) {
                                        if (known == handValues.get(j)) {
                                            handValues.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int nt : handValues) {
                                    cardList = cardList + nt + " ";
                                    handCardView.decrementCount(nt);
                                    cardsLeft--;
                                }
                                Logger.logInfo(TAG, "底牌" + cardList);
                            }
                            // The played view is cleared before the hand string is shown, so cards
                            // from the previous display do not remain.
                            playedCardView.resetCards(true);
                            playedCardView.playCards(handInput);
                            Logger.logInfo(TAG, "手牌：" + handInput + "," + handInput.length());
                            Logger.writeLog("StartS=" + handInput + ", " + handInput.length());
                        }
                        break;
                    }
                    case 10001:

                        String input = (String) msg.obj;
                        // Everything after the first comma is the card text. Each character lowers
                        // its counter and cardsLeft by one.
                        String cards = input.substring(input.indexOf(",") + 1);
                        playedCards = playedCards + cards;

                        char[] cardChars = cards.toCharArray();

                        ArrayList<Integer> cardn = new ArrayList<Integer>();
                        for (int m = 0; m < cardChars.length; m++) {
                            int i1 = cardOcr.toCardValue(cardChars[m]);
                            cardn.add(i1);
                        }

                        String str1 = "";
                        for (int nt : cardn) {

                            str1 = str1 + nt + " ";
                            //减去已经出的牌
                            handCardView.decrementCount(nt);
                            cardsLeft--;
                        }

                        playedCardView.playCards(cards);

                        String str = (String) msg.obj;

                        String cardTeam = str.substring(0, str.indexOf(","));
                        str = "";
                        char[] cardChars1 = cards.toCharArray();

                        ArrayList<String> cardName = new ArrayList<String>();

                        for (int m = 0; m < cardChars1.length; m++) {
                            // Names are built from the same characters as the values above. Only
                            // the text sent to the side trackers uses these names.
                            String it = cardOcr.toCardName(cardChars1[m]);
                            cardName.add(it);

                        }

                        str = "";
                        for (String nt : cardName) {

                            str = str + nt;
                        }

                        //右侧的
                        if (cardTeam.equals("right")) {

                            rightTracker.appendText(str, "right");
                        }
                        //左侧的
                        if (cardTeam.equals("left")) {

                            leftTracker.addRecord(str, "left");

                        }


                        Logger.writeLog("C_" + cardTeam + "=" + str + ", SY=" + cardsLeft);
                        Logger.logInfo(TAG, cardTeam + "?出：" + str + " ，余：" + cardsLeft);


                        break;
                    case 10002:
                        // Round end: restores the counts, clears the views and all debounce
                        // strings, and clears gameType, so the next round starts again from hand
                        // detection.
                        Logger.writeLog("Over,  Out=" + playedCards.length() + ", " + playedCards + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + playedCards.length() + "，" + playedCards);
                        gameRunning = false;

                        BaseDdzService.this.bottomCardsReady = false;
                        handActive = false;
                        handCards = null;
                        lastHandCards = "";
                        cardsLeft = cardsTotal;
                        playedCards = "";
                        hasMarker = false;
                        outCount = 0;
                        bottomPhase = false;

                        lastRawInput = "";
                        lastAcceptedInput = "";

                        lastBakInput = "";

                        leftLastCards = "";
                        leftPrevInput = "";
                        leftAccepted = "";

                        rightLastCards = "";
                        rightPrevInput = "";
                        rightAccepted = "";

                        lastFindInput = "";

                        handCardView.initCounts(gameMode);
                        playedCardView.resetCards(true);
                        leftTracker.clearText();
                        rightTracker.clearText();
                        gameType = "";
                        AppActions.checkCardExpiry(appContext, gameDate);

                        //重置标记到新的开始
                        resetRoundState();

                        break;
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        // Bottom cards are about to be read: counting restarts from a full deck,
                        // and handActive is cleared so the next stable hand string is accepted as
                        // a new first hand.
                        handActive = false;
                        handCards = null;
                        cardsLeft = cardsTotal;
                        playedCards = "";
                        hasMarker = false;

                        BaseDdzService.this.bottomCardsReady = true;
                        bottomPhase = true;

                        // This chained assignment copies rightAccepted into both leftAccepted and
                        // lastBakInput.
                        lastBakInput = leftAccepted = rightAccepted;
                        lastFindInput = "";

                        handCardView.initCounts(gameMode);

                        playedCardView.resetCards(true);
                        leftTracker.clearText();
                        rightTracker.clearText();
                }
                return false;
            }
        });
    }

    /**
     * 请求底牌通知
     */
    public void requestBottomCards() {
        try {

            // The sleep runs on the calling thread before the message is posted. The delay is 1600
            // ms for "wlddz" or a deviceTag containing "Child_WlDdz", 1200 ms for "ttddz", and
            // 1000 ms otherwise.
            if (!BaseDdzService.this.bottomCardsReady) {
                // 提取底牌的逻辑
                if (gameType == "wlddz" || deviceTag.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                } else if (gameType == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }

                // The flag is set before posting, so scanBottomCards stops asking again before
                // 10004 is handled.
                BaseDdzService.this.bottomCardsReady = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getHandLength() {
        // Returns 0 until a hand is accepted, and afterwards the length of the stored hand string,
        // which can include 'E' characters.
        if (handActive) {
            return lastHandCards.length();
        }
        return 0;
    }

    /**
     * 结束游戏
     */
    public void endGame() {
        try {
            // gameRunning is set to true only by message 10000. A call made before any hand, or a
            // second call in the same round, therefore only logs. The queues are cleared on the
            // caller's thread before 10002 is posted.
            if (gameRunning) {

                gameRunning = false;
                clearCardQueues();
                Log.e(TAG, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
