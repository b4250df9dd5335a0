/*
 * Runs as a foreground service that mirrors the screen through MediaProjection into an
 * ImageReader, keeps a running card count from recognized card strings and shows it in four
 * overlay views. Callers pass recognized text to handleSelfCards, handlePlayedCards and
 * handlePopCards, which wait for repeated identical readings and then post messages 9999, 10000 or
 * 10001 to a Handler. The Handler callback turns each character into a card value, lowers the
 * table counts and remainingCards, and updates the overlays. finishRound posts 10002 to clear
 * per-round state, and 10004 prepares a round by setting ready so that plays are accepted.
 * onStartCommand must run before the handle methods, since it creates the overlays, recognizer and
 * Handler they use, and setupProjection must run before captureBitmap.
 */
package com.ixtazo.mn.yhp.service.parents.xins.Py;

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
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.overlay.counter.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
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
 * Holds round state shared between the handle methods and the Handler callback that applies
 * accepted readings. Of the protected geometry fields, only scaleH and scaleW are assigned here,
 * by logScreenInfo.
 */
public class BasePyMpService extends Service {
    private String TAG;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private boolean running;
    private String pendingOutput;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private int baseWidth;
    private int baseHeight;
    /**
     * Cards not yet accounted for. It starts at initialCards and drops by one for every value
     * counted from the hand, the pop reading and left or right plays. 10002, 10004 and resetState
     * set it back to initialCards, and checkRoundEnd waits for it to reach exactly 0.
     */
    protected int remainingCards;
    private int initialCards;
    private int turnCount;
    private int gameType;
    private String accumulatedPlay;
    private String lastRecognized;
    /**
     * Values of the first hand counted this round. Null means no hand has been counted, so the
     * next 10000 message counts every card instead of only the new ones.
     */
    private ArrayList<Integer> selfCards;
    private String lastPopText;
    /**
     * Values from the first accepted pop reading. While it is null, a 9999 message lowers the
     * counts. After that, 9999 only refreshes the views.
     */
    private ArrayList<Integer> bottomCards;
    private int selfCardNum;
    private int extraCount;
    protected boolean roundStarted;
    protected boolean bottomFetched;
    protected boolean ready;
    protected boolean gameRunning;
    protected boolean popHandled;
    private int colorA;
    private int colorB;
    /**
     * Set by updateEndFlag when a text holds 'E'. Cleared only by the 10002 and 10004 messages.
     */
    private boolean endFlag;
    protected double scaleH, scaleW;
    protected float cropX1, cropY1, cropX2, cropY2;
    protected float cropX3, cropY3, cropX4, cropY4;
    protected float cropX5, cropY5, cropX6, cropY6;
    protected int countA, countB;
    private Intent projectionData;
    private int resultCode;
    /**
     * Static references into BitmapQueues, so every instance shares these queues with other code
     * using BitmapQueues. queueC and queueE both point to dipaiQueue, and queueH and queueJ both
     * point to havespQueue, so clearing one of a pair clears the other.
     */
    protected static Queue<Bitmap> queueA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> queueB = BitmapQueues.queueB;
    protected static Queue<Bitmap> queueC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> queueD = BitmapQueues.queueE;
    protected static Queue<Bitmap> queueE = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> queueF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> queueG = BitmapQueues.queueH;
    protected static Queue<Bitmap> queueH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> queueI = BitmapQueues.queueI;
    protected static Queue<Bitmap> queueJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> queueK = BitmapQueues.queueK;
    protected static Queue<Bitmap> queueL = BitmapQueues.queueL;
    protected static Queue<Bitmap> queueM = BitmapQueues.queueM;
    protected static Queue<Bitmap> queueN = BitmapQueues.queueN;
    private Handler handler;
    private ForegroundNotifier notificationHelper;
    private CardRecognizer recognizer;
    private BitmapEdgeScanner ocrHelper;
    private Context appContext;
    private String execArg;
    private String gdate;

    /**
     * Clears all fourteen references. The two aliased queues are simply cleared twice.
     */
    private void clearQueues() {
        queueA.clear();
        queueB.clear();
        queueC.clear();
        queueD.clear();
        queueE.clear();
        queueF.clear();
        queueG.clear();
        queueH.clear();
        queueI.clear();
        queueJ.clear();
        queueK.clear();
        queueL.clear();
        queueM.clear();
        queueN.clear();
    }

    /**
     * Empties the three-stage debounce strings of the left, right and pop play sides and of the
     * pop-hand scan. Identical readings can then be accepted again in the next round. The
     * self-hand strings lastSelf and selfCache are kept.
     */
    private void resetRoundText() {
        leftCache = "";
        prevLeft = "";
        lastLeft = "";
        rightCache = "";
        prevRight = "";
        lastRight = "";
        popCache = "";
        prevPop = "";
        lastPop = "";
        popCacheSource = "";
        lastRightAlt = "";
        lastPopScan = "";
    }

    /**
     * Also clears the self-hand strings, ready, roundStarted, selfCards and the accumulated text.
     * remainingCards, bottomCards and popHandled are left as they are; resetState sets those
     * separately.
     */
    private void resetGameState() {
        selfCache = "";
        lastPlayedAlt = "";
        lastSelf = "";
        leftCache = "";
        prevLeft = "";
        lastLeft = "";
        rightCache = "";
        prevRight = "";
        lastRight = "";
        popCacheSource = "";
        lastRightAlt = "";
        lastPopScan = "";
        popCache = "";
        prevPop = "";
        lastPop = "";
        ready = false;
        roundStarted = false;
        selfCards = null;
        lastRecognized = "";
        accumulatedPlay = "";
    }

    /**
     * Latches endFlag once any text holds 'E'; this method never clears it.
     */
    private void updateEndFlag(String text) {
        if (text.contains("E")) {
            endFlag = true;
        }
    }

    /**
     * All three conditions must hold. The listed counts are thirteen 8s and one 4, summing to 108,
     * the same as initialCards. They are checked against every accepted left/right play plus the
     * last hand text.
     */
    public void checkRoundEnd() {
        if (remainingCards == 0 && roundStarted && recognizer.hasAllCardCounts(accumulatedPlay + lastRecognized,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
            finishRound();
        }
    }

    public boolean isRoundActive() {
        return roundStarted;
    }

    private CardCounterView tableView;
    private com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView handView;
    private FourLeftCCardView deskView;
    private VoutFourRightView popView;

    /**
     * Creates the four overlays. tableView is reset to gameType before it is shown, and popView is
     * refreshed rather than shown. resetState, pauseComponents, resumeComponents and releaseAll
     * dereference these views, so this must run first.
     */
    public void initComponents() {
        tableView = new CardCounterView(this);
        tableView.reset(gameType);
        tableView.show();
        handView = new com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView(this);
        handView.show();
        deskView = new FourLeftCCardView(this);
        deskView.show();
        popView =new VoutFourRightView(this);
        popView.refresh();

    }

    /**
     * A full reset that also empties every queue, the debounce strings and all four overlays.
     * Unlike message 10002, it leaves gameRunning, endFlag and turnCount untouched.
     */
    public void resetState() {
        clearQueues();
        resetGameState();

        ready = false;
        roundStarted = false;
        popHandled = false;
        selfCards = null;
        bottomCards = null;
        remainingCards = initialCards;
        popCache = "";
        rightCache = "";
        leftCache = "";
        selfCache = "";
        popCacheSource = "";
        resetRoundText();
        tableView.reset(gameType);
        handView.reset(true);
        deskView.clearTexts();
        popView.resetLabels();
    }

    /**
     * Hides three overlays; popView is refreshed here, as in resumeComponents, rather than hidden.
     */
    public void pauseComponents() {
        handView.hide();
        deskView.hide();
        popView.refresh();
        tableView.hide();

    }

    /**
     * Shows again the overlays hidden by pauseComponents.
     */
    public void resumeComponents() {
        handView.show();
        deskView.show();
        popView.refresh();
        tableView.show();

    }

    /**
     * Resets state while the views still exist, then closes the ImageReader before releasing the
     * VirtualDisplay that draws into its surface, and stops the projection last. Removing all
     * Handler callbacks drops queued messages so none of them runs after the overlays are
     * dismissed. It needs both initComponents and createHandler to have run.
     */
    public void releaseAll() {
        resetState();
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
        tableView.toggle();
        handView.toggle();
        deskView.toggle();
        popView.dismiss();
        handler.removeCallbacksAndMessages(null);
        notificationHelper.stopForegroundService(BasePyMpService.this);
    }

    /**
     * Returns null when there is no reader, no new frame, or any exception. The frame is laid out
     * screenHeight wide and screenWidth tall, matching setupProjection. Row padding widens the
     * temporary bitmap, which is then cropped back. For example, with screenHeight 2400,
     * pixelStride 4 and rowStride 9664: rowPadding is 64, temp is 2416, and the result is 2400 by
     * screenWidth. The image is closed in finally so the reader, which holds at most 3 images,
     * does not run out.
     */
    public Bitmap captureBitmap(int period) {
        Image image = null;
        Bitmap result = null;
        try {
            if (imageReader != null) {
                image = imageReader.acquireLatestImage();
                if (image != null) {
                  try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowPadding = planes[0].getRowStride() - pixelStride * screenHeight;
                    int temp = screenHeight + rowPadding / pixelStride;
                    Bitmap bitmap = Bitmap.createBitmap(temp, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmap.copyPixelsFromBuffer(buffer);
                    result = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                  } finally {
                    image.close();
                  }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The context must be a MyApp, since it is cast and supplies the projection manager, result
     * code and permission intent. Width and height are swapped for both the reader and the virtual
     * display, so frames arrive with the real height as their width.
     */
    public void setupProjection(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        MyApp app = (MyApp) context;
        projectionManager = app.getProjectionManager();
        resultCode = app.getResultCode();
        projectionData = app.getProjectionIntent();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionData);
            if (mediaProjection != null) {
                imageReader = ImageReader.newInstance(screenHeight, screenWidth,
                        PixelFormat.RGBA_8888, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth,
                        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        }
    }

    /**
     * Only 27-character readings can count; others are just logged when they differ from
     * selfCache. Example: the same 27-character string arrives twice while selfCache is empty. The
     * first call stores it in lastSelf, and the second sets changed.
     */
    public void handleSelfCards(String cards) {
        boolean changed = false;
        // A hand counts only after the same full reading was seen twice and differs from the stored one
        if (cards.length() == 27) {
            if (lastSelf.equals(cards)) {
                if (!selfCache.equals(cards)) {
                    changed = true;
                }
            } else {
                lastSelf = cards;
                changed = false;
            }
        }
        // The first accepted hand starts the round and posts 10000. A different accepted hand
        // during a round ends it instead. selfCache is not updated in that case, so repeats of
        // that hand call finishRound again, which only logs while gameRunning is false.
        if (changed) {
            if (!roundStarted) {
                selfCardNum = cards.length();
                roundStarted = true;
                selfCache = cards;
                updateEndFlag(cards);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = cards;
                handler.sendMessage(msg);
            } else {
                Logger.writeLog("—有新手牌：" + cards + ",result=" + cards.length()
                        + ",SelfcardNum=" + selfCardNum + "\n\r");
                finishRound();
            }
        }
        if (!cards.equals(selfCache)) {
            Logger.writeLog("FindSP：" + cards + ",Len=" + cards.length() + ",BAK=" + selfCache);
        }
    }

    /**
     * Debounce state for each reading source. last* holds the newest reading, prev* holds a
     * reading seen twice in a row, and the *Cache fields hold the last reading accepted and sent.
     * handlePopCards uses popCacheSource and lastPopScan; handleSelfCards uses lastSelf and
     * selfCache.
     */
    private String lastLeft = "";
    private String lastRight = "";
    private String lastPop = "";
    private String lastSelf = "";
    private String lastPopScan = "";
    private String prevLeft = "";
    private String prevRight = "";
    private String prevPop = "";

    private String lastPlayedAlt = "";
    private String lastRightAlt = "";
    private String leftCache = "";
    private String rightCache = "";
    private String popCache = "";
    private String selfCache = "";
    private String popCacheSource = "";

    /**
     * Ignored until roundStarted and ready both hold; in this class, ready is set only by message
     * 10004. Example: "55" arriving three times sets lastLeft, then prevLeft, and on the third
     * call is accepted. Because the cache keeps the accepted text, a side cannot report the same
     * string twice in a row. An unknown side changes no state and sends nothing.
     */
    public void handlePlayedCards(String side, String cards) {
        if (roundStarted && ready) {
            // A play is accepted only after three identical readings that differ from the last accepted one
            boolean changed = false;
            if (side.equals("left")) {
                if (lastLeft.equals(cards)) {
                    if (prevLeft.equals(cards)) {
                        if (!leftCache.equals(cards)) {
                            leftCache = cards;
                            changed = true;
                        }
                    } else {
                        prevLeft = cards;
                    }
                } else {
                    lastLeft = cards;
                }
            } else if (side.equals("right")) {
                if (lastRight.equals(cards)) {
                    if (prevRight.equals(cards)) {
                        if (!rightCache.equals(cards)) {
                            rightCache = cards;
                            changed = true;
                        }
                    } else {
                        prevRight = cards;
                        changed = false;
                    }
                } else {
                    lastRight = cards;
                    changed = false;
                }
            } else if (side.equals("pop")) {
                if (lastPop.equals(cards)) {
                    if (prevPop.equals(cards)) {
                        if (!popCache.equals(cards)) {
                            popCache = cards;
                            changed = true;
                        }
                    } else {
                        prevPop = cards;
                    }
                } else {
                    lastPop = cards;
                }
            }
            // The hasMarkerCount call sees accumulatedPlay before this play is added to it, which
            // happens later in the 10001 case.
            if (changed) {
                if (cards.contains("E")) {
                    // When hasMarkerCount holds for the play so far plus this one, every 'E' is
                    // removed from this play before it is sent.
                    if (recognizer.hasMarkerCount(accumulatedPlay, cards, "E", 4)) {
                        cards = cards.replace("E", "");
                    }
                }
                // When trimming leaves nothing, the method returns without a message. The cache
                // already holds the reading, so it is not retried.
                cards = cards.trim();
                if (cards.length() == 0) {
                    return;
                }
                updateEndFlag(cards);
                Message msg = Message.obtain();
                msg.what = 10001;
                // Sent as "side,cards". The 10001 case splits at the first comma, which falls
                // after the side name.
                msg.obj = side + "," + cards;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Needs two identical readings of at least 25 characters that differ from popCacheSource. It
     * is accepted at most once per round through popHandled. If the round has not started,
     * popCacheSource stays unchanged, so the same reading is accepted on a later call once
     * roundStarted holds.
     */
    public void handlePopCards(String cards) {
        boolean changed = false;
        if (cards.length() >= 25) {
            if (lastPopScan.equals(cards)) {
                if (!popCacheSource.equals(cards)) {
                    changed = true;
                }
            } else {
                lastPopScan = cards;
            }
        }
        if (changed) {
            if (!popHandled && roundStarted) {
                popHandled = true;
                popCacheSource = cards;
                updateEndFlag(cards);
                Message msg = Message.obtain();
                msg.what = 9999;
                msg.obj = cards;
                handler.sendMessage(msg);
            }
        }
        if (!cards.equals(popCacheSource)) {
            Logger.writeLog("Find_popSP：" + cards + ",Len=" + cards.length() + ",BAK=" + popCacheSource);
        }
    }

    /**
     * endFlag starts true, while 10002 and 10004 later reset it to false. baseWidth and baseHeight
     * are the reference sizes used by logScreenInfo.
     */
    public BasePyMpService() {
        TAG = "BasePyMpService";
        projectionManager = null;
        mediaProjection = null;
        virtualDisplay = null;
        imageReader = null;
        running = false;
        pendingOutput = "";
        baseWidth = 720;
        baseHeight = 1280;
        remainingCards = 108;
        initialCards = 108;
        turnCount = 0;
        gameType = 0;
        accumulatedPlay = "";
        lastRecognized = "";
        selfCards = null;
        lastPopText = "";
        bottomCards = null;
        selfCardNum = 0;
        extraCount = 0;
        roundStarted = false;
        bottomFetched = false;
        ready = false;
        gameRunning = false;
        popHandled = false;
        colorA = 0xE6E4E3;
        colorB = 0xFFFFFF;
        endFlag = true;
        scaleH = 0.000D;
        scaleW = 0.000D;
        cropX1 = 0.000F;
        cropY1 = 0.000F;
        cropX2 = 0.000F;
        cropY2 = 0.000F;
        cropX3 = 0.000F;
        cropY3 = 0.000F;
        cropX4 = 0.000F;
        cropY4 = 0.000F;
        cropX5 = 0.000F;
        cropY5 = 0.000F;
        cropX6 = 0.000F;
        cropY6 = 0.000F;
        countA = 0;
        countB = 0;
        lastLeft = "";
        lastRight = "";
        lastPop = "";
        lastSelf = "";
        lastPopScan = "";
        prevLeft = "";
        prevRight = "";
        prevPop = "";
        lastPlayedAlt = "";
        lastRightAlt = "";
        leftCache = "";
        rightCache = "";
        popCache = "";
        selfCache = "";
        popCacheSource = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Enters the foreground as soon as the service is created, before any start command is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAll();
    }

    /**
     * A null intent or missing extras make the try block throw. Execution then falls back to
     * MyApp.currentGame.name and MyApp.x1Value. Overlays are created only once per instance.
     * initServices and createHandler run on every start, replacing the recognizer, notifier and
     * Handler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            execArg = intent.getStringExtra("exec");
            gdate = intent.getStringExtra("gdate");
        } catch (Exception ex) {
            ex.printStackTrace();
            execArg = MyApp.currentGame.name;
            gdate = MyApp.x1Value;
        }
        logScreenInfo();
        if (tableView == null) {
            initComponents();
        }
        initServices();
        createHandler();
        Log.e(TAG, "onStartCommand，stringVal=" + execArg
                + "，gtimes=" + gdate);
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /**
     * Clears every queue except C, D and E.
     */
    public void clearQueuesB() {
        queueA.clear();
        queueB.clear();
        queueF.clear();
        queueG.clear();
        queueH.clear();
        queueI.clear();
        queueJ.clear();
        queueK.clear();
        queueL.clear();
        queueM.clear();
        queueN.clear();
    }

    /**
     * Clears A, C, D and E; C and E are the same queue, and A is also cleared by clearQueuesB.
     */
    public void clearQueuesC() {
        queueA.clear();
        queueC.clear();
        queueD.clear();
        queueE.clear();
    }

    /**
     * The ratio is rounded half-up to three places for the log only. With screenWidth 1080 and
     * screenHeight 2400, the ratio logs as 2.222, scaleH as 1.875 (2400/1280) and scaleW as 1.5
     * (1080/720).
     */
    public void logScreenInfo() {
        double ratio = (double) screenHeight / screenWidth;
        BigDecimal bd = new BigDecimal(ratio);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        ratio = bd.doubleValue();
        scaleH = (double) screenHeight / baseHeight;
        scaleW = (double) screenWidth / baseWidth;
        String info = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth + " , " + screenHeight
                + " , " + scaleH + " , " + scaleW + " , " + ratio;
        Logger.writeLog(info);
        Logger.logError("记牌器", info);
    }

    /**
     * Calls startForeground again, with the notification built by the new helper, each time a
     * start command arrives.
     */
    public void initServices() {
        recognizer = new CardRecognizer();
        ocrHelper = new BitmapEdgeScanner();
        notificationHelper = new ForegroundNotifier();
        startForeground(1879, notificationHelper.buildNotification(this));
        AppActions.reportGameRun(execArg, this,MyApp.currentGameId);
    }

    /**
     * The Handler is built without a Looper, so it uses the Looper of the calling thread, the main
     * thread in onStartCommand. Every case below therefore runs there, one message at a time.
     */
    public void createHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Counts the pop cards only while bottomCards is null, so only the first pop
                    // reading of a round lowers the counts.
                    case 9999:
                        String popOCR = (String) msg.obj;
                        lastPopText = popOCR;
                        char[] popChars = popOCR.toCharArray();
                        ArrayList<Integer> popList = new ArrayList<>();
                        for (char c : popChars) {
                            popList.add(recognizer.toCardValue(c));
                        }
                        if (popList.size() == 0) {
                            return false;
                        }
                        // popStr and the other string builders below are used only for logging.
                        String popStr = "";
                        if (bottomCards == null) {
                            bottomCards = popList;
                            for (int val : bottomCards) {
                                popStr = popStr + val + " ";
                                tableView.decrementCount(val);
                                remainingCards--;
                            }
                            Logger.writeLog("：getPopspcards:::" + popStr + ", " + bottomCards.size());
                            Logger.logInfo(TAG, "对家手牌手牌：" + popStr + "," + bottomCards.size());
                        }
                        handView.recordCardString(popOCR);
                        tableView.addText(recognizer.normalizeOcrText(popOCR), "left");
                        break;

                    case 10000:
                        // The expiry check runs on every hand message. gameRunning becomes true
                        // here, which is the only way finishRound can post 10002.
                        AppActions.checkCardExpiry(appContext, gdate);
                        gameRunning = true;
                        String selfOCR = (String) msg.obj;
                        lastRecognized = selfOCR;
                        char[] selfChars = selfOCR.toCharArray();
                        int len = selfChars.length;
                        ArrayList<Integer> selfList = new ArrayList<>();
                        // Lengths 18 and 19 take the 'E'-skipping path; for other lengths, every
                        // character becomes a value.
                        if (len == 18 || len == 19) {
                            for (int i = 0; i < len; i++) {
                                selfList.add(recognizer.toCardValue(selfChars[i]));
                                // the character after an 'E' belongs to it and is skipped
                                if (selfChars[i] == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (char c : selfChars) {
                                selfList.add(recognizer.toCardValue(c));
                            }
                        }
                        if (selfList.size() == 0) {
                            return false;
                        }
                        String selfStr = "";
                        if (selfCards == null) {
                            selfCards = selfList;
                            for (int val : selfCards) {
                                selfStr = selfStr + val + " ";
                                tableView.decrementCount(val);
                                remainingCards--;
                            }
                        } else {
                            // Takes a multiset difference, removing one matching new value for
                            // each stored value so that only added cards are counted. Example:
                            // stored [3,4,5] and new [3,4,5,9,9] leave [9,9], which lowers
                            // remainingCards by two.
                            for (int i = 0; i < selfCards.size(); i++) {
                                int val = selfCards.get(i);
                                for (int j = 0; j < selfList.size(); j++) {
                                    if (val == selfList.get(j)) {
                                        selfList.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int val : selfList) {
                                selfStr = selfStr + val + " ";
                                tableView.decrementCount(val);
                                remainingCards--;
                            }
                            Logger.logInfo(TAG, "底牌" + selfStr);
                        }
                        handView.reset(true);
                        handView.recordCardString(selfOCR);
                        tableView.addText(recognizer.normalizeOcrText(selfOCR), "right");
                        Logger.logInfo(TAG, "手牌：" + selfOCR + "," + selfOCR.length());
                        Logger.writeLog("StartS=" + selfOCR + ", " + selfOCR.length());
                        break;

                    case 10001: {
                        String opResult = (String) msg.obj;
                        // Splits at the first comma, so everything after the side name is kept as
                        // the card text.
                        String cards = opResult.substring(opResult.indexOf(",") + 1);
                        String side = opResult.substring(0, opResult.indexOf(","));
                        String cardStr = "";
                        // Only left and right plays lower the counts and extend accumulatedPlay;
                        // pop plays are only logged and shown on popView.
                        if (side.equals("left") || side.equals("right")) {
                            accumulatedPlay = accumulatedPlay + cards;
                            char[] cardChars = cards.toCharArray();
                            ArrayList<Integer> cardList = new ArrayList<>();
                            for (char c : cardChars) {
                                cardList.add(recognizer.toCardValue(c));
                            }
                            for (int val : cardList) {
                                cardStr = cardStr + val + " ";
                                tableView.decrementCount(val);
                                remainingCards--;
                            }
                            handView.recordCardString(cards);
                        }
                        char[] printChars = cards.toCharArray();
                        ArrayList<String> printList = new ArrayList<>();
                        for (char c : printChars) {
                            printList.add(recognizer.toCardName(c));
                        }
                        String printStr = "";
                        for (String s : printList) {
                            printStr = printStr + s;
                        }
                        Logger.writeLog("：出牌—" + printStr + "，剩余：" + remainingCards);
                        if (side.equals("pop")) {
                            popView.appendLabel(printStr, side);
                        } else {
                            deskView.appendText(printStr, side);
                        }
                        Logger.logInfo(TAG, side + "?出牌：" + printStr + " ，剩余：" + remainingCards);
                        break;
                    }

                    // Ends the round by returning every flag, list and string to its start value
                    // and clearing all overlays. The next hand can then start a new round through
                    // handleSelfCards.
                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + accumulatedPlay.length() + "，" + accumulatedPlay + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + accumulatedPlay.length() + "，" + accumulatedPlay);
                        roundStarted = ready = gameRunning = false;
                        popHandled = false;
                        bottomCards = selfCards = null;
                        lastPopText = lastRecognized = "";
                        remainingCards = initialCards;
                        accumulatedPlay = "";
                        endFlag = false;
                        turnCount = 0;
                        bottomFetched = false;
                        lastSelf = lastPlayedAlt = selfCache = "";
                        resetRoundText();
                        tableView.reset(gameType);
                        handView.reset(true);
                        deskView.clearTexts();
                        popView.resetLabels();
                        pendingOutput = "";
                        AppActions.checkCardExpiry(appContext, gdate);
                        break;
                    }

                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;

                    // Prepares a new round. ready and bottomFetched become true, so
                    // handlePlayedCards starts accepting plays once a hand sets roundStarted.
                    // resetRoundText at the end clears the side caches again.
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        roundStarted = false;
                        bottomCards = selfCards = null;
                        remainingCards = initialCards;
                        accumulatedPlay = "";
                        endFlag = false;
                        ready = bottomFetched = true;
                        selfCache = leftCache = rightCache;
                        tableView.reset(gameType);
                        handView.reset(true);
                        deskView.clearTexts();
                        popView.resetLabels();
                        resetRoundText();
                    }
                    break;
                }

                return false;
            }
        });
    }

    /**
     * Clears gameRunning before posting, so any further call before the next 10000 message only
     * logs a duplicate. The queues are cleared at once, while the state reset waits for the 10002
     * message on the Handler.
     */
    public void finishRound() {
        try {
            if (gameRunning) {
                gameRunning = false;
                clearQueues();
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
