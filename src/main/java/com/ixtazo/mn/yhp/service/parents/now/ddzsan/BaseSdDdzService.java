/*
 * Reads a Dou Di Zhu round from screen captures and keeps a running card count shown in four
 * floating views. initProjection mirrors the screen into an ImageReader, and captureScreen turns
 * the newest frame into a bitmap at most 540 pixels high. Recognition code outside this class
 * passes card strings to onSelfCardsDetected, onPlayedCardsDetected, onBombDetected,
 * checkGameStart and checkGameEnd. Those methods filter out unstable readings and post numbered
 * messages to mHandler, and the handler changes the counter and the views. onStartCommand must run
 * initModules, initServices and initHandler before any detection callback, because those callbacks
 * use cardParser and mHandler.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzsan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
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
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.cardcounter.CardCounterResetView;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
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
import java.util.Queue;

/**
 * 斗地主记牌服务基类 - 斗地主系列游戏的公共游戏逻辑
 */
public class BaseSdDdzService extends Service {

    /**
     * Filled only by initProjection from the real display metrics; captureScreen and logStartup
     * read them and get zeros until then.
     */
    private int screenWidth, screenHeight, screenDensity;

    // 游戏状态标志
    protected boolean roundStarted = false; // 一局开始
    /**
     * Set true by message 10004 and false by 10002; nothing else in this class reads it.
     */
    protected boolean gameActive = false;        // 游戏状态：空闲/结束=false；进行中=true
    protected boolean waitingRound = false;     // 已开始获取底牌

    /**
     * Armed by message 10000 once the own hand is counted, and disarmed by onGameOver and message
     * 10002, so each recorded hand ends the round at most once.
     */
    protected boolean gameOverFlag = false;             // 本局结束只处理一次

    // 屏幕缩放参数
    protected double scaleY = 0.0;
    /**
     * applyLayout stores its first argument here and its second in scaleY, and logStartup later
     * overwrites both from the screen size.
     */
    protected double scaleX = 0.0;
    protected float cropX = 0.0F;
    protected float cropY = 0.0F;
    protected float cropW = 0.0F;
    protected float cropH = 0.0F;
    protected float offsetX = 0.0F;
    protected float offsetY = 0.0F;
    protected float sceneX = 0.0F;
    protected float sceneY = 0.0F;
    protected float sceneW = 0.0F;
    protected float sceneH = 0.0F;
    protected float sceneR = 0.0F;
    protected float sceneB = 0.0F;
    protected int scaleMode = 0;
    protected int scaleFlag = 0;

    // 位图队列
    protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
    /**
     * These static fields point at the shared queues in BitmapQueues, so clearing one here also
     * empties it for every other holder of that queue.
     */
    protected static Queue<Bitmap> bitmapQueueB = BitmapQueues.queueB;
    protected static Queue<Bitmap> bitmapQueueD = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueE = BitmapQueues.queueE;
    /**
     * Refers to the same queue as bitmapQueueD, just as bitmapQueueJ and bitmapQueueG share one
     * queue, so clearing either name clears both.
     */
    protected static Queue<Bitmap> bitmapQueueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueH = BitmapQueues.queueH;
    protected static Queue<Bitmap> bitmapQueueG = BitmapQueues.havespQueue;

    protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.queueI;
    protected static Queue<Bitmap> bitmapQueueJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.queueK;
    protected static Queue<Bitmap> bitmapQueueL = BitmapQueues.queueL;
    protected static Queue<Bitmap> bitmapQueueM = BitmapQueues.queueM;
    protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.queueN;

    // 模块
    private CardCounterResetView cardModule;
    private CardTallyView playerModuleA;
    private RecordView leftPlayerModule;
    private RightCardView rightPlayerModule;

    // 游戏参数

    private String execArg;
    private String gameDate;

    /**
     * 服务上下文
     */
    private Context appContext;

    // 卡片计数
    private int cardsLeft = 42;  // 剩余牌数
    /**
     * The value cardsLeft returns to when a round starts or ends; checkGameEnd waits for cardsLeft
     * to reach zero after the own hand and every play have been subtracted.
     */
    private int cardsTotal = 42;        // 总牌数

    private String logTag = "BaseSdDdzService";

    private int sceneThresholdA = 150;
    private int sceneThresholdB = 100;
    private int turnCount = 0;
    private int gameType = 0;
    private String playedCards = "";
    private String lastCardsText = "";
    /**
     * Card values of the first own hand in the round; null means no hand has been counted yet, and
     * message 10000 uses that to choose between hand and bottom-card handling.
     */
    private ArrayList<Integer> bottomCards = null;
    /**
     * Reference portrait size for logStartup: for example, a 1080 by 2340 screen gives scaleX 1.5
     * and scaleY about 1.83.
     */
    private int referenceWidth = 720;
    private int referenceHeight = 1280;
    private Handler mHandler;
    private BitmapEdgeScanner ocrHelperB;
    private CardRecognizer cardParser;
    /**
     * Length of the hand that started the round; onSelfCardsDetected compares later readings
     * against it to decide whether a new hand has been dealt.
     */
    private int selfCardNum = 0;//自己的手牌数
    // 颜色标记
    private int colorLight = 0x00e6e4e3;
    private int colorWhite = 0x00ffffff;
    private boolean bombFlag = false;     // 炸弹标记

    // 各方出牌帧间跟踪
    private String rightLastCards = "";
    /**
     * Each seat (self, left, right) has three strings: the last reading, the reading seen twice in
     * a row, and the reading already acted on; only a repeated reading that differs from the one
     * acted on is accepted.
     */
    private String leftLastCards = "";
    private String mSelfLastCards = "";
    private String leftBackupCards = "";
    private String rightBackupCards = "";
    private String selfBackupCards = "";
    private String leftPrevCards = "";
    private String rightPrevCards = "";
    private String selfPrevCards = "";
    private ForegroundNotifier mKGoregroundNotifier;

    private String gameFlavor = "";

    /**
     * 清空所有位图队列
     */
    private void clearBitmapQueues() {
        // Clears each of the fourteen queue fields; because two pairs of fields alias the same
        // queue, the call empties twelve distinct queues.
        bitmapQueueA.clear();
        bitmapQueueB.clear();
        bitmapQueueD.clear();
        bitmapQueueE.clear();
        bitmapQueueC.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
        bitmapQueueG.clear();
        bitmapQueueI.clear();
        bitmapQueueJ.clear();
        bitmapQueueK.clear();
        bitmapQueueL.clear();
        bitmapQueueM.clear();
        bitmapQueueN.clear();
    }

    // --- 重置本局的出牌跟踪状态 ---
    private void resetRoundState() {
        // Only per-round tracking fields are cleared here; bombFlag, cardsLeft and the views are
        // left unchanged.
        selfBackupCards = "";
        selfPrevCards = "";
        mSelfLastCards = "";
        leftBackupCards = "";
        leftPrevCards = "";
        leftLastCards = "";
        rightBackupCards = "";
        rightPrevCards = "";
        rightLastCards = "";
        waitingRound = false;
        roundStarted = false;
        bottomCards = null;
        lastCardsText = "";
        playedCards = "";
    }

    /**
     * 检测炸弹标记
     */
    private void markBombIfE(String cards) {
        // Any 'E' character marks the bomb as seen, so onBombDetected will not report it again in
        // this round.
        if (cards.contains("E")) {
            bombFlag = true;
        }
    }


    /**
     * 初始化显示模块
     */
    public void initModules() {
        // The counter view gets the game type before it is shown, and resetGame and the round
        // messages pass the same gameType again.
        cardModule = new CardCounterResetView(this);
        cardModule.setCardType(gameType);
        cardModule.show();

        playerModuleA = new CardTallyView(this);
        playerModuleA.show();

        leftPlayerModule = new RecordView(this);
        leftPlayerModule.show();

        rightPlayerModule = new RightCardView(this);
        rightPlayerModule.show();
    }

    // 重置所有状态
    public void resetGame() {
        // Depends on initModules having created all four views, because the last lines call
        // methods on them without null checks.
        clearBitmapQueues();
        resetRoundState();
        waitingRound = false;
        roundStarted = false;
        bottomCards = null;
        cardsLeft = cardsTotal;

        rightBackupCards = "";
        leftBackupCards = "";
        selfBackupCards = "";

        cardModule.setCardType(gameType);
        playerModuleA.setActive(true);
        leftPlayerModule.clearText();
        rightPlayerModule.clearText();
    }


    /**
     * 暂停所有显示模块
     */
    public void pauseModules() {
        playerModuleA.hide();
        leftPlayerModule.hide();
        rightPlayerModule.hide();
        cardModule.hide();
    }

    /**
     * 恢复所有显示模块
     */
    public void resumeModules() {
        playerModuleA.show();
        leftPlayerModule.show();
        rightPlayerModule.show();
        cardModule.show();
    }

    /**
     * 停止所有资源
     */
    public void stopAll() {
        resetGame();
        // Releases in order reader, virtual display, projection, so the display no longer writes
        // into a closed reader's surface.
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
        cardModule.toggle();
        playerModuleA.toggle();
        leftPlayerModule.toggle();
        rightPlayerModule.dismiss();
        // Drops pending 10000 to 10004 messages so none runs against the released views after
        // shutdown.
        mHandler.removeCallbacksAndMessages(null);
        mKGoregroundNotifier.stopForegroundService(this);
    }

    /**
     * Ratio of the frame height to 540; for example, a 1080-pixel-high landscape frame gives 2.0.
     */
    public double getScaleRatio(Bitmap bitmap) {
        double imgHeight = bitmap.getHeight();
        return imgHeight / 540;
    }

    /**
     * 按比例缩放位图
     *
     * @param originalBitmap 原始位图
     * @param scale          缩放比例
     * @return 缩放后的位图
     */
    public Bitmap scaleBitmap(Bitmap originalBitmap, double scale) {
        // Shrinks only when scale is above 1, so the result keeps the aspect ratio and is never
        // taller than about 540 pixels; a 2340 by 1080 frame at scale 2.0 becomes 1170 by 540, and
        // smaller frames are returned as they are.
        int originWidth = originalBitmap.getWidth();
        int originHeight = originalBitmap.getHeight();
        if (scale > 1) {
            int newWidth = (int) (originWidth / scale);
            int newHeight = (int) (originHeight / scale);
            return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        }
        return originalBitmap;
    }

    /**
     * 设置屏幕缩放参数
     */
    public void applyLayout(double virtualHeightRatio, double virtualWidthRatio, float cropOffsetY, float cropOffsetX, float cropHeight, float cropWidth,
                                float markerEdgeTop, float markerEdgeLeft, float edgeWidthInBitmap, float markerBottomBottom, float pixelSpacingInBitmap, float markerPixelTop, float adCropHeight, float adOffsetX, int mode,
                                int isAppliedLeftXScale, int[] rowIndices, float[] varianceThresholds) {
        // Copies the layout arguments into fields in the order given, so for example cropX
        // receives cropOffsetY and sceneW receives adCropHeight; callers must pass values in this
        // parameter order.
        this.scaleX = virtualHeightRatio;
        this.scaleY = virtualWidthRatio;
        this.cropX = (float) cropOffsetY;
        this.cropY = (float) cropOffsetX;
        this.cropH = (float) cropHeight;
        this.cropW = (float) cropWidth;
        this.offsetX = (float) markerEdgeTop;
        this.offsetY = (float) markerEdgeLeft;
        this.sceneX = (float) edgeWidthInBitmap;
        this.sceneR = (float) markerBottomBottom;
        this.sceneH = (float) pixelSpacingInBitmap;
        this.sceneY = (float) markerPixelTop;
        this.sceneW = (float) adCropHeight;
        this.sceneB = (float) adOffsetX;
        this.scaleMode = mode;
        this.scaleFlag = isAppliedLeftXScale;
        this.leftRowMap = rowIndices;
        this.leftColMap = varianceThresholds;
        System.out.println("virH=" + virtualHeightRatio);
    }

    /**
     * Held as passed by applyLayout, without copying, and read by subclasses.
     */
    protected int[] leftRowMap;

    protected float[] leftColMap;

    /**
     * 初始化投屏相关组件
     */
    public void initProjection(Context context) {
        // Real metrics include system bars, so the capture covers the full physical screen.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        MyApp app = (MyApp) context;
        mediaProjectionManager = app.getProjectionManager();
        mediaProjectionResultCode = app.getResultCode();
        mediaProjectionIntent = app.getProjectionIntent();
        if (mediaProjectionManager != null) {
            mediaProjection = mediaProjectionManager.getMediaProjection(mediaProjectionResultCode, mediaProjectionIntent);
            if (mediaProjection != null) {
                // Width and height are passed as screenHeight and screenWidth, which makes the
                // reader landscape-shaped for a portrait metric, and the buffer of three images
                // lets acquireLatestImage skip older frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
    }

    /**
     * 检测下方手牌
     * 通过帧间比较确认手牌稳定后解析
     */
    public void onSelfCardsDetected(String resultSt) {
        boolean isStable = false;
        // Only readings of 13 to 16 characters are treated as a possible own hand; other lengths
        // are only logged at the end.
        if (resultSt.length() > 12 && resultSt.length() < 17) {
            // A reading becomes stable after it matches mSelfLastCards and then selfPrevCards: for
            // a new string A the first call stores it as last, the second stores it as prev, and
            // the third sees both match and, if A differs from selfBackupCards, marks it stable.
            if (mSelfLastCards.equals(resultSt)) {
                if (selfPrevCards.equals(resultSt)) {
                    if (!selfBackupCards.equals(resultSt)) {
                        isStable = true;
                    }
                } else {
                    selfPrevCards = resultSt;
                }
            } else {
                mSelfLastCards = resultSt;
            }
            // The first stable hand of a round starts it: the hand length and text are stored and
            // message 10000 counts the cards.
            if (isStable) {
                if (!roundStarted) {
                    selfCardNum = resultSt.length();
                    roundStarted = true;
                    selfBackupCards = resultSt;
                    markBombIfE(resultSt);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = resultSt;
                    mHandler.sendMessage(msg);
                } else {
                    Logger.writeLog("新的手牌22：" + resultSt + ",result=" + resultSt.length() + ",SelfcardNum=" + selfCardNum);
                    // A stable hand while a round is running means a new deal if its length equals
                    // the starting length, or if it is 13 against a longer start or longer against
                    // a 13-card start.
                    if (selfCardNum == resultSt.length()
                            || (resultSt.length() == 13 && selfCardNum > 13) || (resultSt.length() > 13 && selfCardNum == 13)) {
                        // A 13-card reading that is very similar to the longer stored hand is
                        // taken as the same round, probably the stored hand with some cards
                        // hidden, so the round is not ended.
                        if (selfCardNum > 13 && resultSt.length() == 13 && TextSimilarity.isVerySimilar(resultSt, selfBackupCards)) {
                            Logger.writeLog("—同一局-：" + "\n\r");
                            Log.e("提示——", "同一局");
                        } else {
                            // selfBackupCards is not changed here, so the same new hand can keep
                            // coming back as stable; the gameOverFlag check in onGameOver stops
                            // repeated endings.
                            onGameOver(waitingRound);
                        }
                    }
                }
            }
        }
        if (!resultSt.equals(selfBackupCards)) {
            Logger.writeLog("FindSP：" + resultSt + ",Len=" + resultSt.length() + ",BAK=" + selfBackupCards);
        }
    }

    /**
     * 左右玩家出牌跟踪
     */
    public void onPlayedCardsDetected(String playerSide, String resultSt) {
        // Plays are counted only after message 10004 has set waitingRound and a stable own hand
        // has set roundStarted.
        if (!roundStarted || !waitingRound || resultSt.length() <= 0) return;
        boolean isStable = false;
        if (playerSide.equals("left")) {
            if (leftLastCards.equals(resultSt)) {
                if (leftPrevCards.equals(resultSt)) {
                    if (!leftBackupCards.equals(resultSt)) {
                        // Storing the accepted play as the backup stops the same play from being
                        // counted again on later frames until a different stable play is seen for
                        // that seat.
                        isStable = true;
                        leftBackupCards = resultSt;
                    }
                } else {
                    leftPrevCards = resultSt;//帧间比较-两次相同
                }
            } else {
                leftLastCards = resultSt;
            }
        } else if (playerSide.equals("right")) {
            if (rightLastCards.equals(resultSt)) {
                if (rightPrevCards.equals(resultSt)) {
                    if (!rightBackupCards.equals(resultSt)) {
                        isStable = true;
                        rightBackupCards = resultSt;
                    }
                } else {
                    rightPrevCards = resultSt;
                }
            } else {
                rightLastCards = resultSt;
            }
        }

        if (isStable) {
            String str = resultSt;
            // When the recognizer reports that this play together with the cards already played
            // holds two "E" markers, the "E" characters are removed from this play, and the marker
            // is not counted again.
            if (cardParser.hasMarkerCount(playedCards, str, "E", 2)) {
                str = str.replace("E", "");
            }
            String cardsOnly = str.trim();
            if (cardsOnly.length() != 0) {
                markBombIfE(cardsOnly);
                Message msg = Message.obtain();
                msg.what = 10001;
                // The message text has the form side,cards, for example "left,345"; message 10001
                // splits it at the first comma.
                msg.obj = playerSide + "," + cardsOnly;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 检测到王炸
     */
    public void onBombDetected(String playerSide) {
        // Reports the "EE" play at most once per round, and markBombIfE also sets the flag;
        // messages 10002 and 10004 clear it.
        if (!bombFlag) {
            bombFlag = true;
            Log.e(logTag, "王炸");
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = playerSide + ",EE";
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 检测 牌结束
     */
    public void onGameOver(boolean dirUp) {
        try {
            // The flag is true only between counting a hand in message 10000 and the next ending,
            // so a second call within the round, or a call before any hand is counted, only logs
            // and returns.
            if (!gameOverFlag) {
                Log.e(logTag, "gameOver = 重复 ");
                return;
            }
            gameOverFlag = false;
            // Empties the frame queues and waits 70 ms on the calling thread, so older frames are
            // not read as part of the next round.
            if (dirUp) {
                clearBitmapQueues();
                Thread.sleep(70);
                Log.e(logTag, "gameOver = 延时 ");
            }
            Message msg = Message.obtain();
            msg.what = 10002;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测游戏开始
     */
    public void checkGameStart(boolean detected) {
        if (detected) {
            startRound();
        }
    }

    /**
     * Lets recognition code skip looking for the bomb once one has been counted this round.
     */
    public boolean isBombed() {
        return bombFlag;
    }

    public boolean isRoundActive() {
        return roundStarted;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is started, not bound, so binding always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag, "onCreate");

        // Starts a foreground notification at creation; initServices calls startForeground again
        // with its own notification.
        ForegroundNotifier.startForegroundNotification(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopAll uses the views, handler and notifier, so it relies on onStartCommand having run
        // at least once.
        stopAll();
    }

    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {

        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);

        super.onStartCommand(paramIntent, flags, startId);

        // A sticky restart can deliver a null intent; calling getExtras on it then throws a
        // NullPointerException and the catch falls back to the values held in MyApp.
        try {

            paramIntent.getExtras();
            execArg = paramIntent.getStringExtra("exec");
            gameDate = paramIntent.getStringExtra("gdate");

        } catch (Exception localException) {
            localException.printStackTrace();
            execArg = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
        }

        gameFlavor = ServiceStopper2.getContextSimpleName(this);
        logStartup();
        // The views are created only once per service instance, so repeated start commands do not
        // stack overlays.
        if (cardModule == null) {
            this.initModules();
        }
        // The recognizer, notifier and handler are created again on each start command, which
        // replaces the earlier handler.
        this.initServices();
        this.initHandler();

        Log.e(logTag, "onStartCommand，stringVal=" + execArg + "，gtimes=" + gameDate);

        return super.onStartCommand(paramIntent, Service.START_STICKY, startId);
    }

    /**
     * Unlike clearBitmapQueues, this skips bitmapQueueC, bitmapQueueD and bitmapQueueE, so the
     * queue they refer to (dipaiQueue) and queueE keep their frames.
     */
    public void clearQueues() {
        bitmapQueueA.clear();
        bitmapQueueB.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
        bitmapQueueG.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
        bitmapQueueG.clear();

        bitmapQueueI.clear();
        bitmapQueueJ.clear();
        bitmapQueueK.clear();
        bitmapQueueL.clear();
        bitmapQueueM.clear();
        bitmapQueueN.clear();
    }

    public Bitmap captureScreen() {
        Bitmap screenshotBitmap = null;
        try {
            if (imageReader != null) {
                // Returns null when no new frame has arrived since the last call, and the method
                // then returns null too.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] imagePlanes = image.getPlanes();
                    ByteBuffer buffer = imagePlanes[0].getBuffer();
                    int pixelStride = imagePlanes[0].getPixelStride();
                    // The row stride can be larger than width times pixel size; for example, a
                    // stride of 9424 bytes for 2340 pixels at 4 bytes each gives 64 bytes of
                    // padding.
                    int rowPadding = imagePlanes[0].getRowStride() - pixelStride * screenHeight;
                    // The bitmap is widened by the padding in pixels (16 in that example) so
                    // copyPixelsFromBuffer fills it row for row, and the next line crops back to
                    // the real width.
                    screenshotBitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    screenshotBitmap.copyPixelsFromBuffer(buffer);
                    screenshotBitmap = Bitmap.createBitmap(screenshotBitmap, 0, 0, screenHeight, screenWidth);
                    } finally {
                    image.close();
                    }
                    if (screenshotBitmap != null) {
                        // Downscaling happens after the Image is closed, so the reader slot is
                        // freed before the slower resize.
                        double scale = getScaleRatio(screenshotBitmap);
                        screenshotBitmap = scaleBitmap(screenshotBitmap, scale);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshotBitmap;
    }

    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Holds the result of the user's screen-capture grant, which initProjection reads from MyApp
     * and passes to getMediaProjection.
     */
    private boolean isStartProjection = false;
    private int mediaProjectionResultCode;
    private Intent mediaProjectionIntent;

    public void logStartup() {
        // With screenWidth still zero, this ratio is not a number and BigDecimal throws, so
        // logStartup needs initProjection to have filled the screen size first.
        double resRatio = (double) screenHeight / (double) screenWidth;
        // Rounds the aspect ratio half up to three places; for example, 2340 / 1080 = 2.1666… is
        // logged as 2.167.
        double formatRatio = new BigDecimal(resRatio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Overwrites any scale stored by applyLayout with the ratio of the real screen to the 720
        // by 1280 reference.
        scaleY = (double) screenHeight / (double) referenceHeight;
        scaleX = (double) screenWidth / (double) referenceWidth;
        String formatSt = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth + " , " + screenHeight + " , " + scaleY + " , " + scaleX + " , " + formatRatio;
        Logger.writeLog("" + formatSt);
        Logger.logError("记牌器", "" + formatSt);
    }

    /**
     * 初始化识别器与前台通知
     */
    public void initServices() {
        // The recognizer must exist before any detection callback, since onPlayedCardsDetected,
        // checkGameEnd and every message that decodes cards call it.
        cardParser = new CardRecognizer();
        ocrHelperB = new BitmapEdgeScanner();
        mKGoregroundNotifier = new ForegroundNotifier();
        // Runs the service in the foreground under notification id 1879, so the system is less
        // likely to stop it while capturing.
        startForeground(1879, mKGoregroundNotifier.buildNotification(this));

        AppActions.reportGameRun(execArg, this, MyApp.currentGameId);

    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The handler is tied to the looper of the thread that creates it, normally the main
        // thread in onStartCommand, so the view updates below run there even when detection runs
        // on a worker thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext, gameDate);
                        // Arming the flag here means a round can end only after the own hand has
                        // been counted.
                        gameOverFlag = true;
                        String msgStr = (String) msg.obj;
                        lastCardsText = msgStr;
                        char[] cardChars = msgStr.toCharArray();
                        int cardLength = cardChars.length;
                        ArrayList<Integer> bottomIndices = new ArrayList<>();
                        // For 18 or 19 characters, the character after each 'E' is skipped, so "E"
                        // and the character after it count as one card.
                        if (cardLength == 18 || cardLength == 19) {// 遇到 E 时跳过其后一个字符
                            for (int i = 0; i < cardLength; i++) {
                                int cardValue = cardParser.toCardValue(cardChars[i]);
                                bottomIndices.add(cardValue);
                                if (cardChars[i] == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (char cardChar : cardChars) {
                                bottomIndices.add(cardParser.toCardValue(cardChar));
                            }
                        }
                        if (bottomIndices.size() == 0) break;
                        String bottomSt = "";
                        String cardLog;
                        // The first hand in a round removes every card from the counter; for a
                        // 13-card hand, cardsLeft drops from 42 to 29.
                        if (bottomCards == null) {//手牌
                            bottomCards = bottomIndices;
                            for (int cardVal : bottomIndices) {//手牌
                                bottomSt += cardVal + " ";
                                cardModule.removeCard(cardVal);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + bottomSt + ", " + bottomIndices.size());
                            cardLog = "手牌：" + bottomSt + "," + bottomIndices.size();
                            Logger.logInfo(logTag, cardLog);
                        } else {
                            // On a later hand, one matching value is removed from the new list for
                            // each card of the stored hand, so what is left are the bottom cards:
                            // the stored hand [3,4,5] and the new hand [3,4,5,9,9,10] leave
                            // [9,9,10].
                            for (int i = 0; i < bottomCards.size(); i++) {
                                int bottomCardToRemove = bottomCards.get(i);
                                for (int j = 0; j < bottomIndices.size(); j++) {
                                    if (bottomCardToRemove == bottomIndices.get(j)) {
                                        bottomIndices.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int cardNum : bottomIndices) {
                                bottomSt += cardNum + " ";
                                cardModule.removeCard(cardNum);
                                cardsLeft--;
                            }
                            cardLog = "底牌" + bottomSt;
                            Logger.logInfo(logTag, cardLog);
                        }

                        playerModuleA.setActive(true);
                        playerModuleA.recordCards(msgStr);
                        break;
                    case 10001://出牌检查
                        // Splits "side,cards" at the first comma; the part after it is appended to
                        // playedCards, and each card is removed from the counter and subtracted
                        // from cardsLeft.
                        String fullLeftStr = (String) msg.obj;
                        int startIndex = fullLeftStr.indexOf(",");
                        String leftCardPlayed = fullLeftStr.substring(startIndex + 1);
                        // playedCards collects every play in this round so that checkGameEnd and
                        // the 'E' check can look at the whole round.
                        playedCards = playedCards + leftCardPlayed;
                        char[] leftCardChars = leftCardPlayed.toCharArray();
                        ArrayList<Integer> leftCardArray = new ArrayList<>();
                        for (char leftCardChar : leftCardChars) {
                            leftCardArray.add(cardParser.toCardValue(leftCardChar));
                        }
                        String leftAAA = "";
                        for (int leftCardVal : leftCardArray) {
                            leftAAA += leftCardVal + " ";
                            cardModule.removeCard(leftCardVal);
                            cardsLeft--;
                        }
                        playerModuleA.recordCards(leftCardPlayed);
                        String fullRightStr = (String) msg.obj;
                        int outIndex = fullRightStr.indexOf(",");
                        String outCardString = fullRightStr.substring(0, outIndex);
                        // The card names come from the same played text as the values above, and
                        // only the side label chooses which seat's view receives them.
                        char[] rightCardChars = leftCardPlayed.toCharArray();
                        ArrayList<String> rightCardList = new ArrayList<>();
                        for (char rightCardChar : rightCardChars) {
                            rightCardList.add(cardParser.toCardName(rightCardChar));
                        }
                        String rightBBB = "";
                        for (String rightCardName : rightCardList) {
                            rightBBB += rightCardName;
                        }
                        Logger.writeLog("：出牌—" + leftAAA + "，剩余：" + cardsLeft);
                        // A side label other than left or right still changes the counter and the
                        // tally view, but neither seat view shows it.
                        if (outCardString.equals("right")) {
                            rightPlayerModule.appendText(rightBBB, "right");
                        }
                        if (outCardString.equals("left")) {
                            leftPlayerModule.addRecord(rightBBB, "left");
                        }
                        cardLog = outCardString + "?出牌：" + rightBBB + " ，剩余：" + cardsLeft;
                        Logger.logInfo(logTag, cardLog);
                        break;
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        cardLog = "牌结束啦:: " + playedCards.length() + "，" + playedCards;
                        Logger.logInfo(logTag, cardLog);
                        // Ends the round: every flag, count and seat tracker goes back to its
                        // starting value and the views are cleared, so the next stable hand starts
                        // a new round.
                        gameOverFlag = false;
                        lastCardsText = "";
                        waitingRound = false;
                        roundStarted = false;
                        bottomCards = null;
                        cardsLeft = cardsTotal;
                        playedCards = "";
                        bombFlag = false;
                        turnCount = 0;
                        gameActive = false;

                        // Chained assignment sets all three tracking strings of each seat to the
                        // same empty string.
                        mSelfLastCards = selfPrevCards = selfBackupCards = "";
                        leftLastCards = leftPrevCards = leftBackupCards = "";
                        rightLastCards = rightPrevCards = rightBackupCards = "";

                        cardModule.setCardType(gameType);
                        playerModuleA.setActive(true);
                        leftPlayerModule.clearText();
                        rightPlayerModule.clearText();
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    case 10003:
                        cardLog = "牌值扫描:: ";
                        Logger.logInfo(logTag, cardLog);
                        break;

                    case 10004:
                        Logger.writeLog("New 获取底牌" + " \n\r");
                        cardLog = "获取底牌:: ";
                        Logger.logInfo(logTag, cardLog);
                        // Opens a round in waiting state: waitingRound allows plays to be counted,
                        // while roundStarted stays false until the next stable own hand.
                        roundStarted = false;
                        bottomCards = null;
                        cardsLeft = cardsTotal;
                        playedCards = "";
                        bombFlag = false;
                        waitingRound = true;
                        gameActive = true;
                        // Both self and left backups take the current right backup value, so a
                        // right-seat play still on screen will not be accepted as stable for self
                        // or left.
                        selfBackupCards = leftBackupCards = rightBackupCards;
                        cardModule.setCardType(gameType);
                        playerModuleA.setActive(true);
                        leftPlayerModule.clearText();
                        rightPlayerModule.clearText();
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    public void startRound() {
        try {
            // The waitingRound check stops repeated start signals from posting more than one 10004
            // while a start is pending or a round is running.
            if (!waitingRound) {
                if (gameFlavor.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                }
                // Setting the flag before the one-second wait means calls that arrive during the
                // wait are ignored; the wait, and the extra 1600 ms for a service class name
                // containing Child_WlDdz, blocks the calling thread.
                waitingRound = true;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                mHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkGameEnd() {
        // The counter reaches zero only after the own hand and all played cards add up to 42; for
        // example, 13 own cards plus 29 played cards.
        if (cardsLeft == 0 && roundStarted) {
            System.out.println("(*** over ***)：" + playedCards + lastCardsText);
            // The round ends only if the played cards together with the last own-hand text also
            // pass the recognizer's per-value count check; otherwise it stays open.
            if (cardParser.hasAllCardCounts(playedCards + lastCardsText, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                onGameOver(roundStarted);
            }
        }
    }
}
