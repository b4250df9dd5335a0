/*
 * Runs a foreground Android service that mirrors the screen into an ImageReader through
 * MediaProjection, turns frames into downscaled bitmaps, and tracks one round of a card game from
 * recognized card strings. Recognized strings come in through handleSelfCards, handleOutCard and
 * handleBomb, which filter and debounce them and post numbered messages to messageHandler. The
 * Handler callback updates the card counter overlay, the played-card panel and the left and right
 * record views, and counts down remainingCards. A round ends through onGameOver, which empties the
 * shared static bitmap queues and posts message 10002 to reset all state. initMessageHandler must
 * have run, as onStartCommand does, before any handle method posts, and releaseResources tears
 * down the projection, overlays and pending messages.
 */
package com.ixtazo.mn.yhp.service.parents.now.card;

import android.content.res.Configuration;
import android.annotation.SuppressLint;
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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

/**
 * Every queue field aliases a static queue in BitmapQueues, so clearing one here empties it for
 * every other holder of that queue too.
 */
@SuppressLint({"NewApi", "WrongConstant"})
public class CardRecognitionService extends Service {

    protected static Queue<Bitmap> frameQueueB = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> frameQueueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> frameQueueD = BitmapQueues.frameQueueD;
    protected static Queue<Bitmap> frameQueueE = BitmapQueues.frameQueueE;
    protected static Queue<Bitmap> frameQueueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> frameQueueG = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> frameQueueH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueI = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueJ = BitmapQueues.frameQueueJ;
    protected static Queue<Bitmap> frameQueueK = BitmapQueues.frameQueueK;
    protected static Queue<Bitmap> frameQueueL = BitmapQueues.frameQueueL;
    protected static Queue<Bitmap> frameQueueM = BitmapQueues.frameQueueM;
    protected static Queue<Bitmap> frameQueueN = BitmapQueues.frameQueueN;
    protected static Queue<Bitmap> frameQueueO = BitmapQueues.frameQueueO;
    // Set once a full hand is accepted in handleSelfCards; handleOutCard and checkGameEnd do
    // nothing until it is true.
    protected boolean selfCardReady = false;
    protected boolean rightPlayerActive = false;
    protected boolean leftPlayerActive = false;
    protected boolean gameStarted = false;
    // applyLayout overwrites all the scale and region values, and logScreenInfo recomputes
    // heightScale and widthScale from the screen size, so whichever runs last wins.
    protected double heightScale = 0F;
    protected double widthScale = 0F;
    protected float virtualHeight = 0;
    protected float virtualWidth = 0;
    protected float regionX = 0F;
    protected float regionY = 0F;
    protected float regionWidth = 0F;
    protected float regionHeight = 0F;
    protected float leftRegionX = 0F;
    protected float leftRegionY = 0F;
    protected float rightRegionX = 0F;
    protected float rightRegionY = 0F;
    protected float cropWidth = 0F;
    protected float cropHeight = 0F;
    protected int cropLeft = 0;
    protected int cropTop = 0;
    protected int[] scanPoints;
    protected float[] scanWeights;
    private String TAG = "BasePdkService";
    private Context appContext;
    private String execTag;
    private String gameDate;
    private CardRecognizer cardParser;
    private ForegroundNotifier notificationHelper;
    private BitmapEdgeScanner chipDetector;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private Handler messageHandler;
    private boolean projectionStarted = false;
    // Starts at totalCards (48, or 45 after checkGameType picks the fifteen-card variant) and
    // drops by one for every card value removed in the Handler; checkGameEnd reads it.
    private int remainingCards = 48;
    private int totalCards = 48;
    private int outCount = 0;
    private int gameType = 0;//游戏类型，0=16张，1=15张
    // Concatenation of every played card string seen in message 10001; it is passed to
    // CardRules.isNewPlay and, with the hand, to hasAllCardCounts.
    private String outHistory = "";
    private String selfCardText = "";
    private ArrayList<Integer> selfCardList = null;
    // Reference resolution: logScreenInfo divides the real screen size by these, so a 1080x1920
    // screen gives 1.5 for both scales.
    private int baseWidth = 720;
    private int baseHeight = 1280;
    // The exact length a hand string must have to be accepted: 16 by default, 15 after
    // checkGameType.
    private int selfCardNum = 16;
    private int colorA = 15131875;
    private int colorB = 16777215;

    // Filled from MyApp in initProjection and handed to getMediaProjection.
    private Intent projectionData;
    private int projectionResultCode;
    private boolean firstRound = true;

    // Debounce strings per player: Last holds the latest reading, Prev is set when a reading
    // repeats Last, and PrevLast (selfBak for the own hand) holds the last accepted value. A
    // reading is accepted when it equals both Last and Prev and differs from the accepted one, so
    // readings X, X, X accept X on the third call.
    private String leftLast = "";
    private String rightLast = "";
    private String selfLast = "";
    private String leftPrev = "";
    private String rightPrev = "";
    private String selfPrev = "";
    private String leftPrevLast = "";
    private String rightPrevLast = "";
    private String selfBak = "";


    private CardCounterView cardTracker;      // 记牌器
    private CardRecorderView cardOutputPanel;  // 出牌存储
    private RecordView leftTracker; // 已出左边显示
    private RightCardView rightTracker;   // 已出右边显示

    // Empties all fourteen queue names; called from onGameOver and resetAll so frames from a
    // finished round are not processed in the next.
    private void clearFrameQueues() {
        frameQueueB.clear();
        frameQueueC.clear();
        frameQueueD.clear();
        frameQueueE.clear();
        frameQueueF.clear();
        frameQueueG.clear();
        frameQueueH.clear();
        frameQueueI.clear();
        frameQueueJ.clear();
        frameQueueK.clear();
        frameQueueL.clear();
        frameQueueM.clear();
        frameQueueN.clear();
        frameQueueO.clear();
    }

    // Clears the debounce strings and hand data only; remainingCards and the overlays are reset by
    // resetAll or message 10002.
    private void resetRoundState() {
        selfBak = "";
        selfPrev = "";
        selfLast = "";
        leftPrevLast = "";
        leftPrev = "";
        leftLast = "";
        rightPrevLast = "";
        rightPrev = "";
        rightLast = "";
        leftPlayerActive = false;
        selfCardReady = false;
        selfCardList = null;
        selfCardText = "";
        outHistory = "";
    }

    // Divides the bitmap height by the target height, with 0 falling back to 540; a 1080-high
    // bitmap with target 0 gives 2.0.
    public double getScaleRatio(Bitmap bitmap, int targetHeight) {
        if (targetHeight == 0) {
            targetHeight = 540;
        }
        return ((double) bitmap.getHeight()) / ((double) targetHeight);
    }

    @SuppressLint("WrongConstant")
    public Bitmap captureBitmap(int targetHeight) {
        Bitmap bitmap = null;
        Image image;
        Image.Plane[] planes;
        ByteBuffer buffer;
        int pixelStride;
        int rowPadding;
        try {
            if (this.imageReader != null) {
                image = this.imageReader.acquireLatestImage();
                Bitmap paddedBitmap;
                if (image != null) {
                    try {
                    planes = image.getPlanes();
                    buffer = planes[0].getBuffer();
                    pixelStride = planes[0].getPixelStride();
                    // Extra bytes at the end of each row: with rowStride 7712, pixelStride 4 and
                    // width 1920 this is 32 bytes, so the padded bitmap is 1928 pixels wide.
                    rowPadding = planes[0].getRowStride() - (pixelStride * this.screenHeight);
                    paddedBitmap = Bitmap.createBitmap((rowPadding / pixelStride) + this.screenHeight, this.screenWidth, BitmapHelper.PIXEL_CONFIG);
                    paddedBitmap.copyPixelsFromBuffer(buffer);
                    // Crops back to the real frame size, dropping the padding columns that
                    // copyPixelsFromBuffer needed.
                    bitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, this.screenHeight, this.screenWidth);
                    } finally {
                    // Closing in finally returns the image to the reader even if bitmap creation
                    // throws; the reader holds at most three images, and acquireLatestImage fails
                    // once all are held.
                    image.close();
                    }
                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, getScaleRatio(bitmap, targetHeight));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Only shrinks: a ratio above 1 divides both sides with truncation, so 1920x1080 at 2.0
    // becomes 960x540, while a ratio of 1 or less returns the same bitmap unchanged.
    public Bitmap scaleBitmap(Bitmap bitmap, double ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ratio > 1.0d) {
            return Bitmap.createScaledBitmap(bitmap, (int) (width / ratio), (int) (height / ratio), true);
        }
        return bitmap;
    }

    // The parameter order differs from the field order, so callers must follow the signature
    // position by position; the two arrays are stored by reference, not copied.
    public void applyLayout(double widthScale, double heightScale, float virtualHeight, float virtualWidth, float regionY, float regionX, float regionWidth, float regionHeight, float leftRegionX, float cropWidth, float rightRegionY, float leftRegionY, float rightRegionX, float cropHeight, int cropLeft, int cropTop, int[] scanPoints, float[] scanWeights) {
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        this.virtualHeight = virtualHeight;
        this.virtualWidth = virtualWidth;
        this.regionY = regionY;
        this.regionX = regionX;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
        this.leftRegionX = leftRegionX;
        this.cropWidth = cropWidth;
        this.rightRegionY = rightRegionY;
        this.leftRegionY = leftRegionY;
        this.rightRegionX = rightRegionX;
        this.cropHeight = cropHeight;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.scanPoints = scanPoints;
        this.scanWeights = scanWeights;
        System.out.println("virH=" + widthScale);
    }

    // Reads the real display size and density, then builds the projection from the grant held by
    // MyApp; the context must be a MyApp or the cast throws ClassCastException.
    public void initProjection(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.screenDensity = displayMetrics.densityDpi;
        MyApp myApp = (MyApp) context;
        mediaProjectionManager = myApp.getProjectionManager();
        projectionResultCode = myApp.getResultCode();
        projectionData = myApp.getProjectionIntent();
        // If the manager or the projection is null, imageReader stays null and captureBitmap
        // returns null for every call.
        if (mediaProjectionManager != null) {
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(projectionResultCode, projectionData);
            this.mediaProjection = mediaProjection;
            if (mediaProjection != null) {
                // The reader gets screenHeight as width and screenWidth as height, matching the
                // virtual display below and the crop in captureBitmap.
                imageReader = ImageReader.newInstance(this.screenHeight, this.screenWidth, 1, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, 16, imageReader.getSurface(), null, null);
            }
        }
    }

    // Any reading containing "E" becomes empty, and only readings of exactly selfCardNum
    // characters go through the debounce. The first accepted hand marks the hand ready, stores it
    // in selfBak and posts message 10000. A different full-length hand accepted while a hand is
    // already ready is handed to onGameOver instead, ending the round.
    public void handleSelfCards(String cards) {
        if (cards.contains("E")) {
            cards = "";
        }
        boolean changed = false;
        // The length check against a positive value keeps an empty reading from matching when
        // selfCardNum is 0.
        if (cards.length() == this.selfCardNum && cards.length() > 0) {
            if (selfLast.equals(cards)) {
                if (selfPrev.equals(cards)) {
                    if (!selfBak.equals(cards)) {
                        Log.e("提示", "手牌更新");
                        changed = true;
                    }
                } else {
                    selfPrev = cards;
                }
            } else {
                selfLast = cards;
            }
            if (changed) {
                if (!selfCardReady) {
                    selfCardNum = cards.length();
                    selfCardReady = true;
                    selfBak = cards;
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = cards;
                    messageHandler.sendMessage(message);
                } else {
                    Logger.writeLog("新的手牌22：" + cards + ",result=" + cards.length() + ",SelfcardNum=" + this.selfCardNum);
                    if (cards.length() == selfCardNum) {
                        onGameOver();
                    }
                }
            }
        }
        // Logs every reading that differs from the accepted hand, empty ones included.
        if (!cards.equals(selfBak)) {
            Logger.writeLog("FindSP：" + cards + ",Len=" + cards.length() + ",BAK=" + selfBak);
        }
    }

    // Trims the reading, drops failed reads containing "E", debounces per player like the hand,
    // and posts message 10001 with the text "player,cards". Player names other than "left" and
    // "right" pass the filters but post nothing.
    public void handleOutCard(String player, String cards) {
        boolean changed = false;
        String trimmed = cards.trim();
        if (trimmed.contains("E")) {
            trimmed = "";
        }
        // A 3-card reading contained in that player's last accepted 4-card play is discarded, so
        // with last play "7778" a reading of "777" becomes empty.
        if (player.equals("left") && leftPrevLast.length() == 4 && trimmed.length() == 3 && leftPrevLast.contains(trimmed)) {
            trimmed = "";
        }
        if (player.equals("right") && rightPrevLast.length() == 4 && trimmed.length() == 3 && rightPrevLast.contains(trimmed)) {
            trimmed = "";
        }
        if (trimmed.length() > 0) {
            // Plays rejected by CardRules.isNewPlay for the current hand and history are ignored,
            // as is everything before a hand has been accepted.
            if (!CardRules.isNewPlay(selfCardText, trimmed, outHistory) || !this.selfCardReady) {
                return;
            }
            if (player.equals("left")) {
                if (this.leftLast.equals(trimmed)) {
                    if (this.leftPrev.equals(trimmed)) {
                        if (!this.leftPrevLast.equals(trimmed)) {
                            this.leftPrevLast = trimmed;
                            changed = true;
                        }
                    } else {
                        this.leftPrev = trimmed;
                    }
                } else {
                    this.leftLast = trimmed;
                }
                if (changed) {
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = player + "," + trimmed;
                    messageHandler.sendMessage(message);
                }
            } else if (player.equals("right")) {
                if (rightLast.equals(trimmed)) {
                    if (rightPrev.equals(trimmed)) {
                        if (!rightPrevLast.equals(trimmed)) {
                            rightPrevLast = trimmed;
                            changed = true;
                        }
                    } else {
                        rightPrev = trimmed;
                    }
                } else {
                    rightLast = trimmed;
                }
                if (changed) {
                    Message rightMessage = Message.obtain();
                    rightMessage.what = 10001;
                    rightMessage.obj = player + "," + trimmed;
                    messageHandler.sendMessage(rightMessage);
                }
            }
        } else {
            // Reached for empty, failed or discarded readings.
            Log.e("检测出牌错误", "" + trimmed);
        }
    }

    // Unlike handleOutCard there is no debounce or hand-ready check; a play approved by
    // CardRules.isNewPlay is posted at once in the same "player,cards" form.
    public void handleBomb(String player, String cards) {
        if (CardRules.isNewPlay(selfCardText, cards, outHistory)) {
            Log.e("player=" + player, "炸弹，result=" + cards);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = player + "," + cards;
            messageHandler.sendMessage(message);
        }
    }

    // Leaves D, E and F alone, but because G shares outFrameQueue with F that queue is still
    // emptied.
    public void clearPartialQueues() {
        frameQueueB.clear();
        frameQueueC.clear();
        frameQueueG.clear();
        frameQueueH.clear();
        frameQueueI.clear();
        frameQueueJ.clear();
        frameQueueK.clear();
        frameQueueL.clear();
        frameQueueM.clear();
        frameQueueN.clear();
        frameQueueO.clear();
    }

    // Computes the scale factors against 720x1280 and the aspect ratio rounded to three places;
    // rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 1080x2340 gives 2.167.
    public void logScreenInfo() {

        double ratio = (1.0d * ((double) this.screenHeight)) / ((double) this.screenWidth);
        double doubleValue = new BigDecimal(ratio).setScale(3, 4).doubleValue();
        this.heightScale = ((double) this.screenHeight) / ((double) this.baseHeight);
        this.widthScale = ((double) this.screenWidth) / ((double) this.baseWidth);
        String info = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth + " , " + screenHeight + " , " + heightScale + " , " + widthScale + " , " + doubleValue;
        Logger.writeLog(info);
        Logger.logError("记牌器", info);
    }

    // Creates fresh recognizer, scanner and notifier objects and promotes the service to the
    // foreground; onStartCommand calls this on every start, so each start replaces them.
    public void initServices() {
        cardParser = new CardRecognizer();
        chipDetector = new BitmapEdgeScanner();
        notificationHelper = new ForegroundNotifier();
        startForeground(1879, notificationHelper.buildNotification(this));
        AppActions.reportGameRun(execTag, this, MyApp.currentGameId);
    }

    /** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
    public void switchToLandscape() {
        // Copies the current configuration so only the orientation differs, then calls
        // onConfigurationChanged directly; no real system configuration change happens.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        onConfigurationChanged(config);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the Handler, which passes it to AppActions.checkCardExpiry.
        appContext = this;
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // A null intent, as a sticky restart delivers, throws here and takes the catch path.
            intent.getExtras();
            this.execTag = intent.getStringExtra("exec");
            this.gameDate = intent.getStringExtra("gdate");
            checkGameType();
            initServices();
            logScreenInfo();
            if (cardTracker == null) {
                initComponents();
            }
            initMessageHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + this.execTag + "，gtimes=" + this.gameDate);
        } catch (Exception e) {
            // Any failure during start releases projection and overlays, stops the services
            // through ServiceStopper2 and writes the exception to the log.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            String errorLog = "—异常关闭：" + e + "\n\r";
            Logger.writeLog(errorLog);
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    // Switches to the fifteen-card variant when execTag contains "十五张"; nothing switches it back,
    // so a later start without that text keeps 15 and 45.
    public void checkGameType() {
        Log.e("检测跑得快类型", "" + this.execTag);
        if (this.execTag.contains("十五张")) {
            this.selfCardNum = 15;
            this.gameType = 1;
            this.remainingCards = 45;
            this.totalCards = 45;
        }
    }

    // The Handler is bound to the looper of the calling thread, so messages posted from the handle
    // methods run there in order; returning false leaves each message unconsumed by the callback.
    public void initMessageHandler() {
        Log.e("aaaaa", "aaaaaa");
        messageHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // New hand: the text becomes selfCardText, each character is mapped to a card
                    // value and the values are taken off the counter.
                    case 10000:
                        AppActions.checkCardExpiry(appContext, gameDate);
                        gameStarted = true;
                        String selfCards = (String) message.obj;
                        selfCardText = selfCards;
                        char[] selfChars = selfCards.toCharArray();
                        int length = selfChars.length;
                        ArrayList<Integer> selfValues = new ArrayList<>();
                        // For 18 or 19 characters an 'E' makes the loop skip the character after
                        // it; other lengths map every character.
                        if (length == 18 || length == 19) {
                            for (int n = 0; n < length; n++) {
                                selfValues.add(cardParser.toCardValue(selfChars[n]));
                                if (selfChars[n] == 'E') {
                                    n++;
                                }
                            }
                        } else {
                            for (char c : selfChars) {
                                selfValues.add(cardParser.toCardValue(c));
                            }
                        }
                        String selfValueText = "";
                        if (selfValues.size() != 0) {
                            // On the first hand of a round every value is removed from the
                            // counter, so a 16-card hand takes remainingCards from 48 to 32.
                            if (selfCardList == null) {
                                selfCardList = selfValues;
                                Iterator<Integer> handIterator = selfValues.iterator();//手牌
                                while (handIterator.hasNext()) {
                                    int handValue = handIterator.next();
                                    selfValueText = selfValueText + handValue + " ";
                                    cardTracker.removeCard(handValue);//记牌器减一
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + selfValueText + ", " + selfValues.size());
                                Logger.logInfo(TAG, "手牌：" + selfValueText + "," + selfValues.size());
                            } else {
                                // On a later hand one matching occurrence per known card is
                                // removed, leaving only the new cards: known [3,4,5] against
                                // [3,4,5,9] leaves [9], which alone is counted.
                                for (int known = 0; known < selfCardList.size(); known++) {
                                    int knownValue = selfCardList.get(known);
                                    for (int index = 0; index < selfValues.size(); index++) {
                                        if (knownValue == selfValues.get(index)) {
                                            selfValues.remove(index);
                                            break;
                                        }
                                    }
                                }
                                Iterator<Integer> bottomIterator = selfValues.iterator();
                                while (bottomIterator.hasNext()) {
                                    int bottomValue = bottomIterator.next();
                                    selfValueText = selfValueText + bottomValue + " ";
                                    cardTracker.removeCard(bottomValue);
                                    remainingCards--;
                                }
                                Logger.logInfo(TAG, "底牌" + selfValueText);
                            }
                            // The panel is reset and then given the full hand string; when no
                            // values were produced the panel is not touched.
                            cardOutputPanel.resetWithVariant(true, gameType);
                            cardOutputPanel.recordCards(selfCards);
                            break;
                        }
                        break;
                    // Played cards: the part after the first comma is appended to outHistory, each
                    // card is removed from the counter and remainingCards, and the names go to the
                    // right or left record view by the part before the comma.
                    case 10001:
                        String outMessage = (String) message.obj;
                        String playedCards = outMessage.substring(outMessage.indexOf(",") + 1);
                        outHistory += playedCards;
                        char[] playedChars = playedCards.toCharArray();
                        ArrayList<Integer> playedValues = new ArrayList<>();
                        for (char c : playedChars) {
                            playedValues.add(cardParser.toCardValue(c));
                        }
                        String playedValueText = "";
                        Iterator<Integer> playedIterator = playedValues.iterator();
                        while (playedIterator.hasNext()) {
                            int playedValue = playedIterator.next();
                            playedValueText = playedValueText + playedValue + " ";
                            cardTracker.removeCard(playedValue);
                            remainingCards--;
                        }
                        cardOutputPanel.recordCards(playedCards);
                        String playerMessage = (String) message.obj;
                        String player = playerMessage.substring(0, playerMessage.indexOf(","));
                        char[] nameChars = playedCards.toCharArray();
                        ArrayList<String> cardNames = new ArrayList<>();
                        for (char c : nameChars) {
                            cardNames.add(cardParser.toCardName(c));
                        }
                        String nameText = "";
                        Iterator<String> nameIterator = cardNames.iterator();
                        while (nameIterator.hasNext()) {
                            nameText = nameText + nameIterator.next();
                        }
                        String outLog = "：出牌—" + playedValueText + "，剩余：" + remainingCards;
                        Logger.writeLog(outLog);
                        if (player.equals("right")) {
                            rightTracker.appendText(nameText, "right");
                        }
                        if (player.equals("left")) {
                            leftTracker.addRecord(nameText, "left");
                        }
                        String outInfo = player + "?出牌：" + nameText + " ，剩余：" + remainingCards;
                        Logger.logInfo(TAG, outInfo);
                        break;
                    // End of round: every flag, debounce string, count and overlay returns to the
                    // start state for the current variant.
                    case 10002:
                        String endLog = "：牌结束啦， 出牌：" + outHistory.length() + "，" + outHistory + "\n";
                        Logger.writeLog(endLog);
                        Logger.logInfo(TAG, "牌结束啦:: " + outHistory.length() + "，" + outHistory);
                        gameStarted = false;
                        selfCardReady = false;
                        // selfCardReady was cleared on the line before, so both flags end false.
                        leftPlayerActive = selfCardReady;
                        selfCardList = null;
                        selfCardText = "";
                        remainingCards = totalCards;
                        outHistory = "";
                        firstRound = false;
                        outCount = 0;
                        rightPlayerActive = false;
                        selfLast = selfPrev = selfBak = "";
                        leftLast = leftPrev = leftPrevLast = "";
                        rightLast = rightPrev = rightPrevLast = "";
                        cardTracker.resetCardCounts(gameType);
                        cardOutputPanel.resetWithVariant(true, gameType);
                        leftTracker.clearText();
                        rightTracker.clearText();
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    case 10003:
                        String scanLog = "牌值扫描:: ";
                        Logger.logInfo(TAG, scanLog);
                        break;
                    // Fresh deal: hand data and counts reset like at round end, but both side
                    // players are marked active and gameStarted is left unchanged.
                    case 10004:
                        String bottomLog = "获取底牌:: ";
                        Logger.logInfo(TAG, bottomLog);
                        selfCardReady = false;
                        selfCardList = null;
                        remainingCards = totalCards;
                        outHistory = "";
                        firstRound = false;

                        leftPlayerActive = true;
                        rightPlayerActive = leftPlayerActive;

                        // selfBak and leftPrevLast take rightPrevLast's current value instead of
                        // being cleared, so a hand reading equal to it is not accepted by the
                        // debounce.
                        selfBak = leftPrevLast = rightPrevLast;
                        cardTracker.resetCardCounts(gameType);
                        cardOutputPanel.resetWithVariant(true, gameType);
                        leftTracker.clearText();
                        rightTracker.clearText();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    // Only the first call after a hand is accepted posts 10002, because gameStarted is set true
    // only in message 10000 and is cleared here before posting, so later calls only log.
    public void onGameOver() {
        try {
            if (gameStarted) {
                gameStarted = false;
                clearFrameQueues();
                Log.e(TAG, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                messageHandler.sendMessage(message);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fires only when remainingCards is exactly 0 or below -4 and a hand is ready; values from -1
    // to -4 do not trigger.
    public void checkGameEnd() {
        int remaining = remainingCards;
        if ((remaining == 0 || remaining < -4) && selfCardReady) {
            // The per-rank lists sum to 48 for the sixteen-card variant and 45 for the
            // fifteen-card one, matching totalCards, and are checked against the played cards plus
            // the own hand.
            if (gameType == 0 ? cardParser.hasAllCardCounts(outHistory + selfCardText,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0) : cardParser.hasAllCardCounts(outHistory + selfCardText,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 1, 0)) {
                onGameOver();
            }
        }
    }

    public boolean isSelfCardReady() {
        return selfCardReady;
    }

    // Creates the four overlays, resets the counter for the current gameType and shows them;
    // onStartCommand calls this only while cardTracker is still null.
    public void initComponents() {
        this.cardTracker = new CardCounterView(this);
        this.cardTracker.resetCardCounts(gameType);
        this.cardTracker.show();
        this.cardOutputPanel = new CardRecorderView(this);
        this.cardOutputPanel.resetWithVariant(true, gameType);
        this.cardOutputPanel.show();
        this.leftTracker = new RecordView(this);
        this.leftTracker.show();
        this.rightTracker = new RightCardView(this);
        this.rightTracker.show();
    }

    // Clears queues, round state and counts and resets every overlay; like message 10004 it copies
    // rightPrevLast into selfBak and leftPrevLast, and it leaves gameStarted and rightPlayerActive
    // as they are. All four overlays must exist.
    public void resetAll() {
        clearFrameQueues();
        resetRoundState();
        leftPlayerActive = false;
        selfCardReady = false;
        selfCardList = null;
        remainingCards = totalCards;
        selfBak = leftPrevLast = rightPrevLast;
        selfCardText = "";
        outHistory = "";
        cardTracker.resetCardCounts(gameType);
        cardOutputPanel.resetWithVariant(true, gameType);
        leftTracker.clearText();
        rightTracker.clearText();
    }

    // Hides all four overlays without resetting any count or state.
    public void pauseComponents() {
        cardOutputPanel.hide();
        leftTracker.hide();
        rightTracker.hide();
        cardTracker.hide();
    }

    // Shows the four overlays again with whatever they held when hidden.
    public void resumeComponents() {
        cardOutputPanel.show();
        leftTracker.show();
        rightTracker.show();
        cardTracker.show();
    }

    // Resets state only when all four overlays exist, since resetAll uses each of them. The reader
    // is closed before the virtual display is released and the projection stopped, and each
    // reference is nulled so a second call skips those steps.
    public void releaseResources() {
        if (cardTracker != null && cardOutputPanel != null && leftTracker != null && rightTracker != null) {
            resetAll();
        }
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
        if (cardTracker != null) { cardTracker.toggle(); }
        if (cardOutputPanel != null) { cardOutputPanel.toggle(); }
        if (leftTracker != null) { leftTracker.toggle(); }
        if (rightTracker != null) { rightTracker.dismiss(); }
        // Drops pending messages so a queued hand or play cannot update views that are being
        // removed.
        if (messageHandler != null) { messageHandler.removeCallbacksAndMessages(null); }
        if (notificationHelper != null) { notificationHelper.stopForegroundService(this); }
    }
}
