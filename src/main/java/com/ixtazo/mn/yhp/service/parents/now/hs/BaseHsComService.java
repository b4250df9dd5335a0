/*
 * Runs as a started foreground service that keeps on-screen card-counter overlays in step with
 * card strings delivered as Handler messages. onStartCommand reads the launch extras, computes
 * screen scale ratios against a 720x1280 base, builds the four overlay views once, then starts the
 * foreground notification and installs the Handler. Each card message turns characters into
 * numeric codes through CardRecognizer, removes them from CardCounterView, lowers remainingCards
 * and appends text to the panels; codes 10002 and 10004 reset the per-game state. The static
 * bitmap queues come from BitmapQueues and are emptied by resetGame, which releaseResources also
 * runs on destroy before it closes the capture objects and hides the overlays.
 */
package com.ixtazo.mn.yhp.service.parents.now.hs;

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
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Queue;

public class BaseHsComService extends Service {
    private String tag = "BaseHsComService";
    /**
     * These static fields are aliases of the queues held in BitmapQueues, so clearing one here
     * empties the same queue for any other holder of it. C and E refer to the same queue, as do H
     * and J, so clear() empties those two queues twice, which has no further effect.
     */
    protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue,bitmapQueueB= BitmapQueues.queueB,bitmapQueueC= BitmapQueues.dipaiQueue,bitmapQueueD= BitmapQueues.queueE,bitmapQueueE= BitmapQueues.dipaiQueue,bitmapQueueF= BitmapQueues.outFrameQueue,
            bitmapQueueG= BitmapQueues.queueH,bitmapQueueH= BitmapQueues.havespQueue,bitmapQueueI= BitmapQueues.queueI,bitmapQueueJ= BitmapQueues.havespQueue,bitmapQueueK= BitmapQueues.queueK,bitmapQueueL= BitmapQueues.queueL,bitmapQueueM= BitmapQueues.queueM;
    protected static Queue<Bitmap> bitmapQueueN= BitmapQueues.queueN;
    private Context context;
    private CardRecognizer cardCodec;
    private BitmapEdgeScanner screenAnalyzer;
    private CardCounterView cardTracker;
    private CardTallyView handCardPanel;
    private FourLeftCardView opponentPanel;
    private VoutFourRightView popRecord;
    private Handler handler;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private int screenWidth, screenHeight;
    private boolean capturing = false;
    /**
     * remainingCards starts at initialCards and drops by one for every card code recorded; the
     * reset paths copy initialCards back into it. targetWidth and targetHeight are the base
     * resolution that logScreenInfo divides the real screen size by. gameType is passed to every
     * resetCardCounts call.
     */
    private int targetWidth = 720, targetHeight = 1280, remainingCards = 42,
            initialCards = 42, turnIndex = 0, gameType = 1;
    private String playedCards = "", bottomCards = "";
    /**
     * A null value means no hand has been recorded yet in this game. Case 10000 uses that to tell
     * a new hand from a hand plus bottom cards.
     */
    private ArrayList<Integer> selfCards = null;//我的手牌
    private String opponentCards = "";//对家手牌
    /**
     * Null until the first 9999 message of a game is recorded. While it is non-null, later 9999
     * messages still update the panels but no longer change the tracker or remainingCards.
     */
    private ArrayList<Integer> popCards = null;//上家手牌
    private int spareCountA = 0, spareCountB = 0;
    protected boolean handReady = false;
    protected boolean bottomReady = false;//底牌
    protected boolean popTurn = false;
    protected boolean selfTurn = false; //起牌
    protected boolean gameOver = false;
    private int colorHighlight = 0xe6e4e3, colorWhite = 0xffffff;
    private ForegroundNotifier notifier;
    private String execName;
    private String gameDate;
    private boolean firstRound = true;
    private String pendingAction = "";

    protected double heightRatio = 0, widthRatio = 0;

    private String selfPlayedCards = "";

    private String opponentPlayedCards = "";

    private String popCardsText = "";

    private String selfSeenCards = "";

    private String bottomCardText = "";
    private String lastOpponentOut = "";
    private String lastSelfOut = "";
    private String popOutText = "";
    private String mySeenCards = "";
    private String gameStateText = "";
    private String lastPopCards = "";
    private String pendingPopCards = "";
    private String roundLog = "";
    private String turnCards = "";
    private String roundKey = "";
    /**
     * Called only from resetGame, so every queue is emptied whenever the game is reset or the
     * service releases its resources.
     */
    private void clear(){
        bitmapQueueA.clear();
        bitmapQueueB.clear();
        bitmapQueueC.clear();
        bitmapQueueD.clear();
        bitmapQueueE.clear();
        bitmapQueueF.clear();
        bitmapQueueG.clear();
        bitmapQueueH.clear();
        bitmapQueueI.clear();
        bitmapQueueJ.clear();
        bitmapQueueK.clear();
        bitmapQueueL.clear();
        bitmapQueueM.clear();
        bitmapQueueN.clear();
    }
    /**
     * Clears the text kept for a single round. Unlike resetAllState, it leaves turnCards,
     * mySeenCards, selfSeenCards, the hand lists and the turn flags alone; callers reset those
     * themselves.
     */
    private void resetRoundState() {
        lastPopCards = "";
        lastOpponentOut = "";
        selfPlayedCards = "";
        pendingPopCards = "";
        lastSelfOut = "";
        opponentPlayedCards = "";
        roundLog = "";
        popOutText = "";
        popCardsText = "";
        roundKey = "";
        gameStateText = "";
        bottomCardText = "";
    }

    /**
     * Wider than resetRoundState. It also drops the recorded hand, the bottom-card string, the
     * played-card history and the popTurn and handReady flags.
     */
    private void resetAllState() {
        turnCards = "";
        mySeenCards = "";
        selfSeenCards = "";
        lastPopCards = "";
        lastOpponentOut = "";
        selfPlayedCards = "";
        pendingPopCards = "";
        lastSelfOut = "";
        opponentPlayedCards = "";
        roundKey = "";
        gameStateText = "";
        bottomCardText = "";
        roundLog = "";
        popOutText = "";
        popCardsText = "";
        popTurn = false;
        handReady = false;
        selfCards = null;
        bottomCards = "";
        playedCards = "";
    }
    /**
     * Example: a 1080x2340 display gives heightRatio 2340/1280 = 1.828125 and widthRatio 1080/720
     * = 1.5. The aspect ratio is 2340/1080 = 2.1666…, which is rounded half-up to three places as
     * 2.167 for the log line only.
     */
    public void logScreenInfo() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        double aspectRatio = (double) screenHeight / screenWidth;
        BigDecimal bigDecimal = new BigDecimal(aspectRatio);
        // BigDecimal is used so that the logged aspect ratio is rounded half-up to three decimals
        // rather than printed as a long double.
        BigDecimal roundedValue = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);
        double newValue = roundedValue.doubleValue();

        // These protected ratios are for subclasses that map coordinates from the 720x1280 base
        // layout onto the real screen.
        heightRatio = (double) screenHeight / targetHeight;
        widthRatio = (double) screenWidth / targetWidth;
        String logMessage = "启动：" + SessionInfo.describe() + "：类型—" + gameType +
                "，分辨=" + screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + newValue;
        Logger.writeLog(logMessage);
        Logger.logError("记牌器", logMessage);
    }
    /**
     * Called on every onStartCommand, so the recognizer, scanner and notifier are recreated each
     * time the service is started again. startForeground must run before the system's
     * foreground-service deadline after a startForegroundService launch.
     */
    public void startForegroundService() {
        cardCodec = new CardRecognizer();
        screenAnalyzer = new BitmapEdgeScanner();
        notifier = new ForegroundNotifier();
        startForeground(1879, notifier.buildNotification(this));
        AppActions.reportGameRun(execName, this, MyApp.currentGameId);
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The single-argument Handler constructor binds to the calling thread's Looper.
        // onStartCommand runs on the main thread, so every card message is handled there and can
        // touch the overlay views directly. Returning false from the callback also lets
        // Handler.handleMessage run, and that method does nothing by default.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 9999: {// 上家手牌
                        // opponentCards keeps the raw string even if no codes are parsed and the
                        // method returns early.
                        String cards = (String) message.obj;
                        opponentCards = cards;
                        char[] cardChars = cards.toCharArray();
                        int cardCount = cardChars.length;
                        ArrayList<Integer> cardCodes = new ArrayList<>();

                        // Only a string of 18 or 19 characters is read with the 'E' rule. Example:
                        // "3E5" inside such a string yields codes for '3', 'E' and '5', and the
                        // character after 'E' is not mapped. Any other non-empty length maps every
                        // character.
                        if (cardCount == 18 || cardCount == 19) {
                            // 'E' takes two characters; the second one is skipped
                            for (int i = 0; i < cardCount; i++) {
                                cardCodes.add(cardCodec.toCardValue(cardChars[i]));
                                if (cardChars[i] == 'E') {
                                    i++;
                                }
                            }
                        } else if (cardCount != 0) {
                            for (char c : cardChars) {
                                cardCodes.add(cardCodec.toCardValue(c));
                            }
                        }
                        // An empty string, or no codes at all, ends the message here, so the
                        // panels are not updated.
                        if (cardCodes.size() == 0) return false;
                        String getPopspcards = "";
                        // Only the first list recorded per game is taken off the tracker. This
                        // stops repeated 9999 messages for the same cards from counting the cards
                        // twice.
                        if (popCards == null) {
                            popCards = cardCodes;
                            for (Integer code : popCards) {
                                getPopspcards += code + " ";
                                cardTracker.removeCard(code);
                                remainingCards--;
                            }
                            Logger.writeLog("：getPopspcards:::" + getPopspcards + ", " + cardCodes.size());
                            Logger.logInfo(tag, "对家手牌手牌：" + getPopspcards + "," + cardCodes.size());
                        }
                        // The panels are updated on every parsed message, even when the cards were
                        // already counted.
                        handCardPanel.setActive(true);
                        handCardPanel.recordCards(cards);
                        opponentPanel.appendText(cardCodec.normalizeOcrText(cards), "popSp");
                    }
                    break;
                    case 10000: {// 获取手牌
                        // selfTurn is set and bottomCards is overwritten before parsing, so both
                        // change even if the string then turns out to hold no codes.
                        AppActions.checkCardExpiry(context, gameDate);
                        selfTurn = true;
                        String cards = (String) message.obj;
                        bottomCards = cards;
                        char[] cardChars = cards.toCharArray();
                        int cardCount = cardChars.length;
                        ArrayList<Integer> cardCodes = new ArrayList<>();
                        if (cardCount == 18 || cardCount == 19) {
                            // 'E' takes two characters; the second one is skipped
                            for (int i = 0; i < cardCount; i++) {
                                cardCodes.add(cardCodec.toCardValue(cardChars[i]));
                                if (cardChars[i] == 'E') {
                                    i++;
                                }
                            }
                        } else if (cardCount != 0) {
                            for (char c : cardChars) {
                                cardCodes.add(cardCodec.toCardValue(c));
                            }
                        }
                        if (cardCodes.size() == 0) return false;
                        String getSelfCARD = "";
                        // The first non-empty 10000 message of a game is taken as the player's
                        // hand, and every code in it is counted off the tracker.
                        if (selfCards == null) {
                            selfCards = cardCodes;
                            for (Integer code : selfCards) {
                                getSelfCARD += code + " ";
                                cardTracker.removeCard(code);
                                remainingCards--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + getSelfCARD + ", " + cardCodes.size());
                            Logger.logInfo(tag, "手牌：" + getSelfCARD + "," + cardCodes.size());

                        } else {
                            // the cards not already in the hand are the bottom cards
                            for (int i = 0; i < selfCards.size(); i++) {
                                int value = selfCards.get(i);
                                for (int j = 0; j < cardCodes.size(); j++) {
                                    if (value == cardCodes.get(j)) {
                                        cardCodes.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (Integer code : cardCodes) {
                                getSelfCARD += code + " ";
                                cardTracker.removeCard(code);
                                remainingCards--;
                            }
                            Logger.logInfo(tag, "底牌" + getSelfCARD);
                        }
                        handCardPanel.setActive(true);
                        handCardPanel.recordCards(cards);
                        opponentPanel.appendText(cardCodec.normalizeOcrText(cards), "mySp");
                    }
                    break;
                    case 10001: // 出牌
                    {
                        String buffer = (String) message.obj;
                        // The message has the form "role,cards". Example: "pop,3K" gives
                        // cardsString "3K" and role "pop", and each of the two characters is
                        // counted once.
                        String cardsString = buffer.substring(buffer.indexOf(",") + 1);
                        // playedCards keeps the raw character history for the end-of-game log. Its
                        // length is the number of card characters seen this game.
                        playedCards += cardsString;
                        char[] cardChars = cardsString.toCharArray();
                        ArrayList<Integer> cardCodes = new ArrayList<>();

                        for (char c : cardChars) {
                            cardCodes.add(cardCodec.toCardValue(c));
                        }
                        String cardList = "";
                        for (Integer code : cardCodes) {
                            cardList += code + " ";
                            // Unlike cases 9999 and 10000, played cards are never checked against
                            // earlier messages, so a repeated 10001 message is counted again.
                            cardTracker.removeCard(code);
                            remainingCards--;
                        }
                        handCardPanel.recordCards(cardsString);
                        // 解析角色
                        String role = buffer.substring(0, buffer.indexOf(","));


                        // 转换为名称
                        char[] roleChars = cardsString.toCharArray();
                        ArrayList<String> namesList = new ArrayList<>();
                        for (char c : roleChars) {
                            namesList.add(cardCodec.toCardName(c));
                        }
                        String result = "";
                        for (String name : namesList) {
                            result += name;
                        }

                        Logger.writeLog("：出牌—" + cardList + "，剩余：" + remainingCards);
                        // Only the "pop" role goes to the right-hand panel; every other role goes
                        // to the left-hand panel.
                        if (role.equals("pop"))
                            popRecord.appendLabel(result, role);
                        else
                            opponentPanel.appendText(result, role);

                        Logger.logInfo(tag, role + "?出牌：" + result + " ，剩余：" + remainingCards);
                    }
                    break;
                    case 10002: {// 扑克牌结束
                        Logger.writeLog("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + playedCards.length() + "，" + playedCards);

                        // Ends the game. The hand lists go back to null so that the next 9999 and
                        // 10000 messages are taken as a fresh deal, and the count goes back to
                        // initialCards. firstRound is set to false here, and no shown code sets it
                        // back to true.
                        selfTurn = popTurn = handReady = gameOver = false;
                        popCards = selfCards = null;
                        opponentCards = bottomCards = "";
                        remainingCards = initialCards;
                        playedCards = "";
                        firstRound = false;
                        turnIndex = 0;
                        bottomReady = false;
                        selfSeenCards = mySeenCards = turnCards = "";

                        resetRoundState();

                        // The tracker and the panels are reset after the state, so the overlays
                        // show the cleared game.
                        cardTracker.resetCardCounts(gameType);
                        handCardPanel.setActive(true);
                        opponentPanel.clearTexts();
                        popRecord.resetLabels();
                        pendingAction = "";
                        // The expiry check also runs on every 10000 message, so it runs both when
                        // a hand arrives and when a game ends.
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    }
                    case 10003: {//牌值扫描
                        Logger.logInfo(tag, "牌值扫描:: ");
                    }
                    break;
                    case 10004: {//获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        handReady = false;
                        // selfCards is cleared so the next 10000 message is taken as a new hand
                        // rather than a hand plus bottom cards. popCards is cleared too, so 9999
                        // records the opponent's cards again against the reset tracker.
                        selfCards = popCards = null;
                        // Unlike case 10002, this leaves the opponentCards and bottomCards strings
                        // as they are. It also sets popTurn and bottomReady to true.
                        remainingCards = initialCards;
                        playedCards = "";
                        firstRound = false;
                        popTurn = true;
                        bottomReady = true;
                        // pendingPopCards is carried into turnCards and lastPopCards before
                        // resetRoundState clears pendingPopCards. If the order were reversed, both
                        // would be set to an empty string.
                        turnCards = lastPopCards = pendingPopCards;

                        resetRoundState();

                        cardTracker.resetCardCounts(gameType);
                        handCardPanel.setActive(true);
                        opponentPanel.clearTexts();
                        popRecord.resetLabels();
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }

        });

    }

    /**
     * Called only while cardTracker is null, so a repeated onStartCommand does not add a second
     * set of overlays. The tracker is reset for gameType before it is shown, so it starts with a
     * full count.
     */
    public void initComponents() {
        cardTracker = new CardCounterView(this);// 记牌器
        cardTracker.resetCardCounts(gameType);
        cardTracker.show();
        handCardPanel = new CardTallyView(this);
        handCardPanel.show();
        opponentPanel = new FourLeftCardView(this);
        opponentPanel.show();
        popRecord = new VoutFourRightView(this);
        popRecord.show();
    }

    //重置游戏
    public void resetGame() {
        // The shared queues are emptied first, so frames queued for the old game are dropped
        // before the counters are reset. Most of the fields set below have already been reset by
        // resetAllState. popCards, gameOver and remainingCards are reset only here.
        clear();
        resetAllState();
        popTurn = false;
        handReady = false;
        gameOver = false;
        selfCards = null;
        popCards = null;
        remainingCards = initialCards;
        pendingPopCards = "";
        lastPopCards = "";
        turnCards = "";

        roundKey = "";
        cardTracker.resetCardCounts(gameType);
        handCardPanel.setActive(true);
        opponentPanel.clearTexts();
        popRecord.resetLabels();

    }
    /**
     * resetGame runs first, so the queues and counters are cleared before the overlays are hidden.
     * Each capture object is closed only if it is non-null and is then set to null, so a second
     * call does nothing to them.
     */
    public void releaseResources() {
        resetGame();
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

        cardTracker.hide();
        handCardPanel.hide();
        opponentPanel.hide();
        popRecord.hide();
        // Passing null removes every pending message and callback, so no queued card message can
        // reach views that have already been hidden.
        handler.removeCallbacksAndMessages(null);
        notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be driven through startService and
        // onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Starts the foreground notification as soon as the service is created. The service is
        // kept as its own context for the expiry checks in the message handler.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs after super.onDestroy. It uses the overlays, the handler and the notifier
        // that onStartCommand creates.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);


        try {
            // When the system restarts a sticky service it passes a null intent, so this call
            // throws. The catch then takes the game name and date from MyApp instead of the
            // missing extras.
            intent.getExtras();
            execName = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

        } catch (Exception e) {
            e.printStackTrace();
            execName = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
        }
        // The screen ratios are recomputed on every start command.
        logScreenInfo();

        if (cardTracker == null) {
            initComponents();
        }

        startForegroundService();

        initHandler();

        Log.e(tag, "onStartCommand，stringVal=" + execName + "，gtimes=" + gameDate);
        // The returned value comes from the base implementation, which returns START_STICKY unless
        // the app targets a very old SDK. The system then recreates the service after it is
        // killed, using the null-intent path handled above.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
