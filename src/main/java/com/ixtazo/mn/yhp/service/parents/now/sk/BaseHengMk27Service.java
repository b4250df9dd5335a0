/*
 * Runs a card-tracking session as an Android foreground service. On each start command it reads
 * the run parameters and logs the capture size against a reference size. It creates the four
 * overlay views once, and it starts the foreground notification and builds a fresh main-thread
 * Handler. Recognized card strings arrive as Handler messages, whose codes select whether they are
 * the partner's hand, the bottom cards, a played hand, a round end or a new deal. Each card
 * decrements remainingCards and the overlay's per-card count. stopAll and onDestroy depend on
 * onStartCommand having built the views, helpers and handler.
 */
package com.ixtazo.mn.yhp.service.parents.now.sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.c.game.FourLeftCCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.tileoverlay.SideTileOverlayView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class BaseHengMk27Service extends Service {
    /**
     * These fourteen static queues are set once in the static block to the queue objects
     * BitmapQueues holds at class load. Clearing them here therefore empties those same shared
     * queues.
     */
    protected static Queue<Bitmap> queueOne;
    protected static Queue<Bitmap> queueTwo;
    protected static Queue<Bitmap> queueThree;
    protected static Queue<Bitmap> queueFour;
    protected static Queue<Bitmap> queueFive;
    protected static Queue<Bitmap> queueSix;
    protected static Queue<Bitmap> queueSeven;
    protected static Queue<Bitmap> queueEight;
    protected static Queue<Bitmap> queueNine;
    protected static Queue<Bitmap> queueTen;
    protected static Queue<Bitmap> queueEleven;
    protected static Queue<Bitmap> queueTwelve;
    protected static Queue<Bitmap> queueThirteen;
    protected static Queue<Bitmap> queueFourteen;
    /**
     * The tile overlay whose per-card counts are reduced by one for each recognized card and which
     * shows the left and right text lines.
     */
    private SideTileOverlayView apiUrls;
    private Context context;
    private Handler messageHandler;
    private FourLeftCCardView fourLeftView;
    private VoutFourRightView rightView;
    private CardCounterView cardCounterView;
    private CardRecognizer cardRecognizer;
    private BitmapEdgeScanner bitmapEdgeScanner;
    private ForegroundNotifier foregroundNotifier;
    private String tag = "BaseHengMk27Service";
    private String execValue;
    private String gameDate;
    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private boolean started = false;
    private String lastRecord = "";
    private int captureWidth;
    private int captureHeight;
    /**
     * The reference resolution used by logSummary: a 1080x1920 capture gives widthRatio 1.5 and
     * heightRatio 1.5.
     */
    private int refWidth = 720;
    private int refHeight = 1280;
    private int initialCards = 108;
    /**
     * Starts at initialCards and drops by one per counted card; messages 10002 and 10004 and
     * resetState put it back to initialCards.
     */
    private int remainingCards = initialCards;
    private int sequence = 0;
    private int typeCode = 0;
    private String outputCards = "";
    private String bottomText = "";
    /**
     * Holds the first non-empty bottom-card list of a round; later bottom messages are counted
     * only for the cards beyond this list.
     */
    private ArrayList<Integer> bottomValues = null;
    private String popCards = "";
    /**
     * Holds the first non-empty partner-hand list; while it is set, later partner messages are
     * displayed but not counted again.
     */
    private ArrayList<Integer> popValues = null;
    private int extraCountA = 0;
    private int extraCountB = 0;
    protected boolean popDone = false;
    protected boolean ready = false;
    protected boolean active = false;
    protected boolean bottomSeen = false;
    protected boolean finished = false;
    private int colorOff = 15131875;
    private int colorOn = 16777215;
    private boolean firstRun = true;
    /**
     * Filled by logSummary as capture size divided by the reference size.
     */
    protected double heightRatio = 0;
    protected double widthRatio = 0;
    protected float valueH = 0f;
    protected float valueI = 0f;
    protected float valueJ = 0f;
    protected float valueK = 0f;
    protected float valueL = 0f;
    protected float valueM = 0f;
    protected float valueN = 0f;
    protected float valueO = 0f;
    protected float valueP = 0f;
    protected float valueQ = 0f;
    protected float valueR = 0f;
    protected float valueS = 0f;
    protected int offsetT = 0;
    protected int offsetU = 0;

    static {
        // Copies references, not contents, so later changes to these queues are seen by every
        // holder of the same objects.
        queueOne = BitmapQueues.queueOne;
        queueTwo = BitmapQueues.queueTwo;
        queueThree = BitmapQueues.queueThree;
        queueFour = BitmapQueues.queueFour;
        queueFive = BitmapQueues.queueFive;
        queueSix = BitmapQueues.queueSix;
        queueSeven = BitmapQueues.queueSeven;
        queueEight = BitmapQueues.queueEight;
        queueNine = BitmapQueues.queueNine;
        queueTen = BitmapQueues.queueTen;
        queueEleven = BitmapQueues.queueEleven;
        queueTwelve = BitmapQueues.queueTwelve;
        queueThirteen = BitmapQueues.queueThirteen;
        queueFourteen = BitmapQueues.queueFourteen;
    }

    private String textAt = "";
    private String textAu = "";
    private String textAv = "";
    private String textAw = "";
    private String textAx = "";
    private String textAy = "";
    private String textAz = "";
    private String textAA = "";
    private String textAB = "";
    private String textAC = "";
    private String textAD = "";
    private String textAE = "";
    private String textAF = "";
    private String textAG = "";
    private String textAH = "";

    /**
     * Empties all fourteen shared bitmap queues, so frames queued before a reset are dropped.
     */
    private void clearQueues() {
        queueOne.clear();
        queueTwo.clear();
        queueThree.clear();
        queueFour.clear();
        queueFive.clear();
        queueSix.clear();
        queueSeven.clear();
        queueEight.clear();
        queueNine.clear();
        queueTen.clear();
        queueEleven.clear();
        queueTwelve.clear();
        queueThirteen.clear();
        queueFourteen.clear();
    }

    /**
     * Clears twelve of the fifteen text fields and leaves textAw, textAB and textAG as they are,
     * which lets message 10004 keep the value it copies into textAG.
     */
    private void resetTexts() {
        textAD = "";
        textAy = "";
        textAt = "";
        textAE = "";
        textAz = "";
        textAu = "";
        textAF = "";
        textAA = "";
        textAv = "";
        textAH = "";
        textAC = "";
        textAx = "";
    }

    /**
     * Clears all fifteen text fields plus the active and popDone flags and the bottom-card state.
     * It does not touch the counters, popValues or the views.
     */
    private void resetAll() {
        textAG = "";
        textAB = "";
        textAw = "";
        textAD = "";
        textAy = "";
        textAt = "";
        textAE = "";
        textAz = "";
        textAu = "";
        textAH = "";
        textAC = "";
        textAx = "";
        textAF = "";
        textAA = "";
        textAv = "";
        active = false;
        popDone = false;
        bottomValues = null;
        bottomText = "";
        outputCards = "";
    }

    /**
     * Logs the session description, the game type and the capture geometry. As a side effect it
     * sets heightRatio and widthRatio.
     */
    public void logSummary() {
        // The division is done in double, so a zero width gives NaN or Infinity instead of an
        // exception. Those values are skipped because BigDecimal cannot hold them.
        double d1 = (double) captureHeight / captureWidth;
        double d1Scaled = d1;
        if (!Double.isNaN(d1) && !Double.isInfinite(d1)) {
            BigDecimal b1 = new BigDecimal(d1);
            // Rounds half-up to three places: a 1080x2340 capture gives 2.1666… and logs 2.167.
            d1Scaled = b1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        heightRatio = (double) captureHeight / refHeight;
        widthRatio = (double) captureWidth / refWidth;
        String info = "启动：" + SessionInfo.describe()
            + "：类型—" + typeCode + "，分辨=" + captureWidth + " , "
            + captureHeight + " , " + heightRatio + " , " + widthRatio + " , " + d1Scaled;
        Logger.writeLog(info);
        Logger.logError("记牌器", info);
    }

    /**
     * Builds new helper objects on every call and promotes the service to the foreground before
     * reporting the run. stopAll later uses foregroundNotifier, so this must have run first.
     */
    public void startServices() {
        cardRecognizer = new CardRecognizer();
        bitmapEdgeScanner = new BitmapEdgeScanner();
        foregroundNotifier = new ForegroundNotifier();
        startForeground(1879, foregroundNotifier.buildNotification(this));
        AppActions.reportGameRun(execValue, this, MyApp.currentGameId);
    }

    public void createHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The Handler is built without an explicit Looper, so it binds to the thread calling
        // createHandler, which is the main thread when reached from onStartCommand. Returning
        // false from the callback lets the Handler's own handleMessage run too.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String cardStr;
                char[] cardChars;
                ArrayList<Integer> cardValues;
                int card;
                int j;
                switch (msg.what) {
                    case 9999:
                        // For 9999 the payload is the partner's hand as a string, with one
                        // character per card.
                        cardStr = (String) msg.obj;
                        popCards = cardStr;
                        cardChars = cardStr.toCharArray();
                        cardValues = new ArrayList();
                        for (char c : cardChars) {
                            card = cardRecognizer.toCardValue(c);
                            cardValues.add(Integer.valueOf(card));
                        }
                        if (cardValues.size() != 0) {
                            // Only the first non-empty partner hand of a round is counted; repeats
                            // still refresh the counter view and the left text.
                            if (popValues == null) {
                                popValues = cardValues;
                                Iterator localIterator = cardValues.iterator();
                                String str = "";
                                while (localIterator.hasNext()) {
                                    card = ((Integer) localIterator.next()).intValue();
                                    str = str + card + " ";
                                    apiUrls.reduceTileCount(card);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getPopspcards:::" + str + ", " + cardValues.size());
                                Logger.logInfo(tag, "对家手牌手牌：" + str + "," + cardValues.size());
                            }
                            cardCounterView.recordCardString(cardStr);
                            apiUrls.appendText(cardRecognizer.normalizeOcrText(cardStr), "left");
                        }
                        break;
                    case 10000:
                        // For 10000 the payload is the bottom-card string; every such message
                        // marks bottomSeen, even an empty one.
                        AppActions.checkCardExpiry(context, gameDate);
                        bottomSeen = true;
                        cardStr = (String) msg.obj;
                        bottomText = cardStr;
                        cardChars = cardStr.toCharArray();
                        j = cardChars.length;
                        cardValues = new ArrayList();
                        // Lengths 18 and 19 take the skipping path, so an 'E' consumes the next
                        // character, which is never converted.
                        if (j != 18 && j != 19) {
                            for (char c : cardChars) {
                                card = cardRecognizer.toCardValue(c);
                                cardValues.add(Integer.valueOf(card));
                            }
                        } else {
                            // an 'E' is followed by one character that is skipped
                            for (int i = 0; i < j; i++) {
                                card = cardRecognizer.toCardValue(cardChars[i]);
                                cardValues.add(Integer.valueOf(card));
                                if (cardChars[i] == 69) {
                                    i++;
                                }
                            }
                        }
                        if (cardValues.size() != 0) {
                            String str = "";
                            // The first bottom list is stored and fully counted. Later lists are
                            // reduced by it before counting, and bottomValues itself is not
                            // updated.
                            if (bottomValues == null) {
                                bottomValues = cardValues;
                                Iterator localIterator2 = cardValues.iterator();
                                while (localIterator2.hasNext()) {
                                    card = ((Integer) localIterator2.next()).intValue();
                                    str = str + card + " ";
                                    apiUrls.reduceTileCount(card);
                                    remainingCards--;
                                }
                            } else {
                                // Removes one matching entry per stored card: with stored [3,5,5]
                                // and new [3,5,5,7], the loops remove 3, 5 and 5 and only 7 is
                                // counted.
                                for (j = 0; j < bottomValues.size(); j++) {
                                    card = bottomValues.get(j).intValue();
                                    for (int k = 0; k < cardValues.size(); k++) {
                                        if (card == cardValues.get(k).intValue()) {
                                            cardValues.remove(k);
                                            break;
                                        }
                                    }
                                }
                                Iterator localIterator2 = cardValues.iterator();
                                while (localIterator2.hasNext()) {
                                    card = ((Integer) localIterator2.next()).intValue();
                                    str = str + card + " ";
                                    apiUrls.reduceTileCount(card);
                                    remainingCards--;
                                }
                                Logger.logInfo(tag, "底牌" + str);
                            }
                            // The counter view is reset before the full bottom string is recorded,
                            // so it shows this string alone.
                            cardCounterView.reset(true);
                            cardCounterView.recordCardString(cardStr);
                            apiUrls.appendText(cardRecognizer.normalizeOcrText(cardStr), "right");
                            Logger.logInfo(tag, "手牌：" + cardStr + "," + cardStr.length());
                            Logger.writeLog("StartS=" + cardStr + ", " + cardStr.length());
                        }
                        break;
                    case 10001:
                        cardStr = (String) msg.obj;
                        // For 10001 the payload is "side,cards". It must contain a comma, because
                        // the side is taken from before the first comma with substring(0, index).
                        String cardContent = cardStr.substring(cardStr.indexOf(",") + 1);
                        String side = cardStr.substring(0, cardStr.indexOf(","));
                        cardStr = "";
                        // Only "left" and "right" plays are counted and added to outputCards;
                        // other sides, such as "pop", are only displayed.
                        if (side.equals("left") || side.equals("right")) {
                            outputCards += cardContent;
                            cardChars = cardContent.toCharArray();
                            cardValues = new ArrayList();
                            for (char c : cardChars) {
                                card = cardRecognizer.toCardValue(c);
                                cardValues.add(Integer.valueOf(card));
                            }
                            Iterator localIterator3 = cardValues.iterator();
                            while (localIterator3.hasNext()) {
                                card = ((Integer) localIterator3.next()).intValue();
                                cardStr = cardStr + card + " ";
                                apiUrls.reduceTileCount(card);
                                remainingCards--;
                            }
                            cardCounterView.recordCardString(cardContent);
                        }
                        // The card characters are turned into display names and joined without
                        // separators for the log and the views.
                        String text = cardContent;
                        ArrayList<String> cardNames = new ArrayList<>();
                        cardChars = text.toCharArray();
                        j = cardChars.length;
                        card = 0;
                        while (card < j) {
                            cardNames.add(cardRecognizer.toCardName(cardChars[card]));
                            card++;
                        }
                        text = "";
                        Iterator localIterator4 = cardNames.iterator();
                        while (localIterator4.hasNext()) {
                            text = text + (String) localIterator4.next();
                        }
                        Logger.writeLog("：出牌—" + text + "，剩余：" + remainingCards);
                        // Plays from "pop" go to the right view; every other side goes to the left
                        // view with the side as its key.
                        if (side.equals("pop")) {
                            rightView.appendLabel(text, side);
                        } else {
                            fourLeftView.appendText(text, side);
                        }
                        Logger.logInfo(tag, side + "?出牌：" + text + " ，剩余：" + remainingCards);
                        break;
                    case 10002:
                        // 10002 ends a round by logging the total played characters, then clearing
                        // all per-round state and restoring remainingCards to initialCards.
                        Logger.writeLog("：牌结束啦， 出牌：" + outputCards.length() + "，" + outputCards + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + outputCards.length() + "，" + outputCards);
                        firstRun = false;
                        ready = false;
                        // The three texts that resetTexts leaves alone are cleared here first, so
                        // every text field ends up empty.
                        textAw = textAB = textAG = "";
                        resetTexts();
                        finished = active = popDone = bottomSeen = false;
                        popValues = bottomValues = null;
                        popCards = bottomText = "";
                        remainingCards = initialCards;
                        outputCards = "";
                        sequence = 0;
                        // The overlay is reapplied with the current typeCode, which resets its
                        // tile counts for the next round.
                        apiUrls.setGameType(typeCode);
                        cardCounterView.reset(true);
                        fourLeftView.clearTexts();
                        rightView.resetLabels();
                        lastRecord = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003:
                        // 10003 only logs and changes no state.
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        firstRun = false;
                        // Unlike case 10002, this leaves bottomSeen as it is. popValues is cleared,
                        // so the partner's hand is counted again against the reset counter.
                        active = ready = true;
                        popDone = false;
                        popValues = bottomValues = null;
                        remainingCards = initialCards;
                        outputCards = "";
                        // textAG takes textAE's value before resetTexts clears textAE and textAD,
                        // so the old value survives only in textAG.
                        textAG = textAD = textAE;
                        apiUrls.setGameType(typeCode);
                        cardCounterView.reset(true);
                        fourLeftView.clearTexts();
                        rightView.resetLabels();
                        resetTexts();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Creates and shows the four overlays, giving the tile overlay the game type first;
     * onStartCommand calls this only while cardCounterView is null.
     */
    public void initViews() {
        apiUrls = new SideTileOverlayView(this);
        apiUrls.setGameType(typeCode);
        apiUrls.show();
        cardCounterView = new CardCounterView(this);
        cardCounterView.show();
        fourLeftView = new FourLeftCCardView(this);
        fourLeftView.show();
        rightView = new VoutFourRightView(this);
        rightView.show();
    }

    /**
     * Returns to a fresh-round state: it drops queued frames, clears texts and flags, restores the
     * card count and resets every view. It leaves bottomSeen and ready as they are.
     */
    public void resetState() {
        clearQueues();
        resetAll();
        active = popDone = finished = false;
        bottomValues = popValues = null;
        remainingCards = initialCards;
        textAF = textAE = textAD = textAG = textAH = "";
        resetTexts();
        apiUrls.setGameType(typeCode);
        cardCounterView.reset(true);
        fourLeftView.clearTexts();
        rightView.resetLabels();
    }

    /**
     * Resets state, releases the capture chain from reader to display to projection, and hides the
     * overlays. It then drops pending messages and leaves the foreground.
     */
    public void stopAll() {
        resetState();
        // Each capture object is released only if present and then nulled, so a second stopAll
        // does not release it twice.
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
        apiUrls.toggle();
        cardCounterView.toggle();
        fourLeftView.toggle();
        rightView.dismiss();
        // A null token removes every pending message and callback, so no card message is handled
        // after the views are hidden.
        messageHandler.removeCallbacksAndMessages(null);
        foregroundNotifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Enters the foreground as soon as the service is created, before any start command
        // arrives.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // A missing intent or extras makes this throw, and the values then come from MyApp's
        // current game instead.
        try {
            intent.getExtras();
            execValue = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
        } catch (Exception e) {
            e.printStackTrace();
            execValue = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
        }
        logSummary();
        // Views survive repeated start commands; helpers and the handler are rebuilt each time,
        // while the views are built only once.
        if (cardCounterView == null) {
            initViews();
        }
        startServices();
        createHandler();
        Log.e(tag, "onStartCommand，stringVal=" + execValue + "，gtimes=" + gameDate);
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
