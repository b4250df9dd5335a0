/*
 * Tracks a card game from recognised card strings and keeps four overlay views up to date. Screen
 * text reaches onCardsReceived and predictCard, which filter and validate it. They then post
 * numbered messages to one Handler, and that handler applies every change to the card counts and
 * the views on its own thread. Shared round flags decide which phase each message belongs to:
 * roundActive, selfTurn, myCardsReady and the card-value lists. onStartCommand must run
 * logStartInfo, initComponents and setupMessageHandler before any recognition input arrives.
 */
package com.ixtazo.mn.yhp.service.parents.xins.Ddz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.parents.ParentService;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 斗地主记牌服务
 * 识别手牌、对家手牌、底牌与出牌，并更新记牌面板
 */
public class DdzCardTrackerService extends ParentService {


    /**
     * Cards not yet seen. It starts at the same total as initialCardCount, and every resetting
     * path restores it from that field.
     */
    protected int cardsLeft = 108;
    protected String channelName = "";
    private CardCounterView2 cardCounter;

    private CardCounterView displayPanel;
    private FourLeftCardView cardPlayer;
    private VoutFourRightView actionDisplay;
    private String gameDate;
    private Context context;
    private Handler messageHandler;
    private String tag2 = "BaseSkService";

    private boolean enabled = false;
    private boolean canContinue = true;
    /**
     * 108 equals thirteen ranks of 8 plus 4, the per-rank counts that checkWin demands.
     */
    private int initialCardCount = 108;
    private int turnCount = 0;
    private int gameType = 1;
    private int panelColor = 15131875;
    private int whiteColor = 16777215;

    /**
     * 重置回合状态
     */
    private void resetRoundState() {
        // Clears every recognition buffer, including the pendingCmd/lastSent/lastRecord chain used
        // by onCardsReceived. Without this, a leftover partial match could confirm a stale string
        // in the next round.
        lastRecord = "";
        lastSent = "";
        pendingCmd = "";
        leftCurrent = "";
        leftPrevCheck = "";
        leftPrev = "";
        rightCurrent = "";
        rightPrevCheck = "";
        rightPrev = "";
        lastOpponent = "";
        lastMine = "";
        prevCmd = "";
        popCurrent = "";
        popPrevCheck = "";
        popPrev = "";
        selfTurn = false;
        roundActive = false;
        myCardValues = null;
        myCards = "";
        outCards = "";
    }

    public void setupMessageHandler() {
        Log.e("aaaaa", "aaaaaa");
        // A Handler built without a Looper binds to the calling thread's looper. onStartCommand
        // runs on the main thread, so every case below runs there, one message at a time, and
        // needs no locking between cases.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    case 10000: { // 自己手牌
                        // myCardsReady is set before the empty check, so even an unreadable string
                        // lets onGameOver fire later.
                        AppActions.checkCardExpiry(context, gameDate);
                        myCardsReady = true;
                        String selfCards = (String) msg.obj;
                        ArrayList<Integer> selfCardValues;
                        myCards = selfCards;
                        int cardCount;
                        char[] charArray = selfCards.toCharArray();
                        cardCount = charArray.length;


                        selfCardValues = new ArrayList<>();
                        for (char symbol : charArray) {
                            selfCardValues.add(cardMatcher.toCardValue(symbol));
                        }


                        // A string that maps to no values is dropped here, after myCards has
                        // already been overwritten.
                        if (!(selfCardValues.size() != 0)) {
                            return false;
                        }
                        String cardLog = "";

                        // The first own-hand message of a round is taken as the dealt hand. Any
                        // later one is compared against it to find the bottom cards.
                        if (myCardValues == null) {

                            myCardValues = selfCardValues;
                            for (int cardValue : myCardValues) {
                                cardLog = cardLog + cardValue + " ";
                                cardCounter.decrementCount(cardValue);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + cardLog + ", " + selfCardValues.size());

                            Logger.logInfo(tag2, "手牌：" + cardLog + "," + selfCardValues.size());
                        }
                        else {
                            // 去掉已记录的手牌，剩下的即为底牌
                            for (int i = 0; i < myCardValues.size(); i++) {
                                int storedCard = myCardValues.get(i);
                                for (int j = 0; j < selfCardValues.size(); j++) {
                                    if (storedCard == selfCardValues.get(j)) {
                                        selfCardValues.remove(j);
                                        break;
                                    }
                                }
                            }

                            for (int cardValue : selfCardValues) {
                                cardLog = cardLog + cardValue + " ";
                                cardCounter.decrementCount(cardValue);
                                cardsLeft--;
                            }
                            Logger.logInfo(tag2, "底牌"+cardLog);
                        }
                        // The panel is reset and refilled from the full current string, not from
                        // the difference, so it always shows the whole hand.
                        displayPanel.reset(true);
                        displayPanel.recordCardString(selfCards);
                        String resultStr = cardMatcher.normalizeOcrText(selfCards);

                        cardPlayer.appendText(resultStr, "mySp");
                    }

                    break;
                    case 9999: { // 对家手牌
                        String popSp = (String) msg.obj;
                        popCards = popSp;
                        ArrayList<Integer> popValues;
                        int len;
                        char[] sArray = popSp.toCharArray();
                        len = sArray.length;
                        popValues = new ArrayList<>();
                        // Only for 18- or 19-character strings, the character right after each 'E'
                        // is skipped by the extra i++ and is not converted. Other lengths convert
                        // every character.
                        if (len == 18 || len == 19) {
                            for (int i = 0; i < sArray.length; i++) {
                                char s = sArray[i];
                                popValues.add(cardMatcher.toCardValue(s));
                                if (s == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (char s : sArray) {
                                popValues.add(cardMatcher.toCardValue(s));
                            }
                        }


                        len = popValues.size();
                        if (!(len != 0)) {
                            return false;
                        }
                        String cardLog = "";
                        // Only the first opponent-hand string of a round is subtracted from the
                        // counts. Later ones only refresh the display, so a re-read does not count
                        // cards twice.
                        if (popCardValues == null) {
                            popCardValues = popValues;
                            for (int cardValue : popValues) {
                                cardLog = cardLog + cardValue + " ";
                                cardCounter.decrementCount(cardValue);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getPopspcards:::" + cardLog + ", " + popValues.size());
                            Logger.logInfo(tag2, "对家手牌手牌：" + cardLog + "," + popValues.size());
                        }
                        displayPanel.reset(true);
                        displayPanel.recordCardString(popSp);
                        String sp = cardMatcher.normalizeOcrText(popSp);
                        cardPlayer.appendText(sp, "popSp");
                    }

                    break;
                    case 10001: { // 出牌
                        String sp = (String) msg.obj;
                        // The payload is "seat,cards", as built in predictCard. The text before
                        // the first comma picks the target view and the rest is the played cards.
                        String wh = sp.substring(sp.indexOf(",") + 1);
                        String sr = sp.substring(0, sp.indexOf(","));
                        // outCards keeps every played character of the round. checkWin adds
                        // myCards to it to verify the full set.
                        outCards = outCards + wh;
                        char[] cs = wh.toCharArray();
                        ArrayList<Integer> cList = new ArrayList<>();
                        for (char c : cs) {
                            cList.add(cardMatcher.toCardValue(c));
                        }
                        String cardLog = "";
                        for (int cardValue : cList) {
                            cardLog = cardLog + cardValue + " ";
                            cardCounter.decrementCount(cardValue);
                            cardsLeft--;
                        }


                        displayPanel.recordCardString(wh);
                        char[] st = wh.toCharArray();
                        ArrayList<String> sList = new ArrayList<>();
                        for (char s : st) {
                            sList.add(cardMatcher.toCardName(s));
                        }
                        String sendTo = "";
                        for (String s : sList) {
                            sendTo = sendTo + s;
                        }

                        Logger.writeLog("：出牌—" + cardLog + "，剩余：" + cardsLeft);
                        // Plays from "pop" go to the right-hand label view. Any other seat name is
                        // passed to cardPlayer as its key.
                        if (sr.equals("pop")) {
                            actionDisplay.appendLabel(sendTo, "pop");
                        } else {
                            cardPlayer.appendText(sendTo, sr);
                        }
                        Logger.logInfo(tag2, sr + "?出牌：" + sendTo + " ，剩余：" + cardsLeft);
                    }

                    break;
                    case 10002: { // 牌结束
                        Logger.writeLog("：牌结束啦， 出牌：" + outCards.length() + "，" + outCards + "\n");
                        Logger.logInfo(tag2, "牌结束啦:: " + outCards.length() + "，" + outCards);



                        // Full end-of-round reset. cardsLeft goes back to initialCardCount, and
                        // both value lists go to null so the next 10000 and 9999 messages are
                        // treated as fresh deals.
                        playing = false;
                        roundActive = false;
                        selfTurn = false;
                        myCardsReady = false;
                        popCardValues = null;
                        myCardValues = null;
                        popCards = "";
                        myCards = "";
                        cardsLeft = initialCardCount;
                        outCards = "";
                        hasEMarker = false;
                        turnCount = 0;
                        bottomCardsReady = false;
                        pendingCmd = "";
                        lastSent = "";
                        lastRecord = "";
                        resetCardStrings();
                        cardCounter.setGameType(gameType);
                        displayPanel.reset(true);
                        cardPlayer.clearTexts();
                        actionDisplay.resetLabels();
                        lastCards = "";
                        lastPlayed = "";
                        AppActions.checkCardExpiry(context, gameDate);
                    }


                    break;
                    case 10003: {
                        Logger.logInfo(tag2, "牌值扫描:: " );
                    }

                    break;
                    case 10004: { // 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");

                        Logger.logInfo(tag2, "获取底牌:: " );
                        // Clears the stored hand and the counts but keeps selfTurn true. The next
                        // own-hand message then becomes a new first deal instead of a bottom-card
                        // difference.
                        roundActive = false;
                        myCardValues = null;
                        popCardValues = null;
                        cardsLeft = initialCardCount;
                        outCards = "";
                        hasEMarker = false;
                        bottomCardsReady = true;
                        selfTurn = true;
                        // rightCurrent is carried into leftCurrent and lastRecord, so the
                        // recognition filter treats that string as already recorded.
                        leftCurrent = rightCurrent;
                        lastRecord = leftCurrent;


                        cardCounter.setGameType(gameType);
                        displayPanel.reset(true);
                        cardPlayer.clearTexts();
                        actionDisplay.resetLabels();
                        lastPlayed = "";
                        resetCardStrings();
                    }

                    break;
                }
                return false;
            }
        });
    }


    public void requestBottomCards() {
        try {
            // selfTurn works as a once-per-round guard. Only resetGame and the round-end message
            // clear it, so repeated calls within a round do nothing.
            if (!selfTurn) {
                selfTurn = true;
                roundActive = false;
                // Sleeps on the caller's thread before posting 10004. The own-hand message posted
                // just before is therefore handled first.
                Thread.sleep(1000L);
                Message msg = Message.obtain();
                msg.what = 10004;
                messageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onGameOver() {
        try {

            // myCardsReady is cleared here synchronously, so a second call before the handler runs
            // logs "重复" and posts nothing.
            if (myCardsReady) {
                canContinue = false;
                myCardsReady = false;
                clearAllQueues();
                Log.e(tag2, "gameOver = " );
                Message msg = Message.obtain();
                msg.what = 10002;
                messageHandler.sendMessage(msg);
            } else {
                Log.e(tag2, "gameOver = 重复 " );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void checkWin() {
        // Requires every card to be accounted for while a round is active. The recognised strings
        // must also hold exactly the expected per-rank counts (13 ranks of 8 plus 4, totalling
        // 108) before the round is ended.
        if (cardsLeft == 0 && roundActive) {

            if (cardMatcher.hasAllCardCounts(
                    outCards + myCards, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4
            )) {
                onGameOver();
            }
        }
    }

    public boolean canContinue() {
        return canContinue;
    }


    /**
     * Creates the four overlay views once. onStartCommand calls this only while cardCounter is
     * null, and every other method here dereferences these fields.
     */
    public void initComponents() {
        cardCounter = new CardCounterView2(this);
        cardCounter.setGameType(gameType);
        cardCounter.show();


        displayPanel = new CardCounterView(this);
        displayPanel.show();
        cardPlayer = new FourLeftCardView(this);
        cardPlayer.show();
        actionDisplay = new VoutFourRightView(this);
        actionDisplay.show();

    }


    public void resetGame() {
        clearAllQueues();
        // Several fields are cleared again after resetRoundState. playing, popCardValues and
        // cardsLeft are not covered by that helper.
        resetRoundState();
        selfTurn = false;
        roundActive = false;
        playing = false;
        myCardValues = null;
        popCardValues = null;
        cardsLeft = initialCardCount;
        rightCurrent = "";
        leftCurrent = "";
        lastRecord = "";
        lastOpponent = "";
        cardCounter.setGameType(gameType);
        displayPanel.reset(true);
        cardPlayer.clearTexts();
        actionDisplay.resetLabels();
    }


    public void pauseAll() {
        displayPanel.hide();
        cardPlayer.hide();
        actionDisplay.hide();
        cardCounter.hide();

    }

    public void resumeAll() {
        displayPanel.show();
        cardPlayer.show();
        actionDisplay.show();
        cardCounter.show();
    }

    public void releaseResources() {
        // resetGame dereferences all four views, so it runs only when each one exists, for example
        // when onDestroy follows a failed start.
        if (cardCounter != null && displayPanel != null && cardPlayer != null && actionDisplay != null) {
            resetGame();
        }
        // The capture chain is torn down reader first, then virtual display, then projection. Each
        // field is nulled so a repeated call skips it.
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
        if (cardCounter != null) { cardCounter.toggle(); }
        if (displayPanel != null) { displayPanel.toggle(); }
        if (cardPlayer != null) { cardPlayer.toggle(); }
        if (actionDisplay != null) { actionDisplay.dismiss(); }
        // Drops any message still queued, so no case runs against views that have just been
        // toggled or dismissed.
        if (messageHandler != null) { messageHandler.removeCallbacksAndMessages(null); }
        if (foregroundNotifier != null) { foregroundNotifier.stopForegroundService(this); }

    }

    public void logStartInfo() {

        // Height over width, rounded to three decimals and only logged. Example: 2400 by 1080
        // gives 2.2222…, logged as 2.222.
        double widthWithRatio = (double) screenHeight / screenWidth;

        BigDecimal bd = new BigDecimal(widthWithRatio);

        double widthWithScale3 = (bd).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();


        // These two ratios are set here as a side effect and must be in place before
        // initComponents and initServices run.
        heightRatio = (double) (screenHeight) / refHeight;
        widthRatio = (double) (screenWidth) / refWidth;
        String ss = "启动：" + SessionInfo.describe() + "：类型—" + gameType +
                "，分辨=" + screenWidth + " , " + screenHeight + " , " + heightRatio
                + " , " + widthRatio + " , " + widthWithScale3;
        Logger.writeLog(ss);
        Logger.logError("记牌器", ss);

    }

    /**
     * The context parameter is the seat name, not an Android Context; it hides the field of the
     * same name. cardValue is the recognised play for that seat.
     */
    public void predictCard(String context, String cardValue) {
        // Plays that CardRules does not treat as new, given the hand and the cards already out,
        // are logged and dropped, so a play seen on several frames is counted once.
        if (!CardRules.isNewPlay(myCards, outCards, cardValue)) {
            Logger.writeLog("—重复预测：牌值=" + cardValue);
            Log.e("重复预测", "牌值=" + cardValue);
            return;
        }
        // Five-character values are rewritten through CardCodes.normalize before nextCommand sees
        // them.
        if (cardValue.length() == 5) {
            cardValue = CardCodes.normalize(cardValue);
        }
        String markedValue = nextCommand(context, cardValue);
        // An empty result from nextCommand means there is nothing to record, and no message is
        // sent.
        if (markedValue.length() > 0) {
            // Only for the service whose class name contains "Child_SrDdzService", a result
            // containing "ED" is reduced to "E" before it is marked and sent.
            if (channelName.contains("Child_SrDdzService")&&markedValue.contains("ED")){
                markedValue = "E";
            }
            markEFlag(markedValue);
            Message out = Message.obtain();
            out.what = 10001;
            out.obj = context + "," + markedValue;
            messageHandler.sendMessage(out);
        }
    }

    /**
     * isFirstDeal 为 true 时请求底牌
     */
    public void onRoundBegin(boolean isFirstDeal) {
        if (isFirstDeal) {
            requestBottomCards();
        }
    }


    public void onCardsReceived(String deckData) {


        boolean isNewCard = false;

        // 同一牌串需连续识别三次才算有效
        if (deckData.length() > 24 && deckData.length() < 34) {
            // Trace for one string X: the first call stores X in pendingCmd, the second stores it
            // in lastSent, and the third sets isNewCard unless lastRecord is already X. A
            // different string in between restarts the chain at pendingCmd.
            if (pendingCmd.equals(deckData)) {
                if (lastSent.equals(deckData)) {
                    isNewCard = !lastRecord.equals(deckData);
                } else {
                    lastSent = deckData;
                }
            } else {
                pendingCmd = deckData;
            }
        }
        if (isNewCard) {
            // canContinue turns false only when both the new string and the recorded one are
            // longer than 32 characters, that is, both 33.
            if (deckData.length() > 32 && lastRecord.length() > 32) {
                canContinue = false;
            }else {
                canContinue = true;
            }
            // The first confirmed string of a round becomes lastRecord and is sent as the own
            // hand. A 33-character string also starts the bottom-card request.
            if (!roundActive) {
                cardCount = deckData.length();
                roundActive = true;
                lastRecord = deckData;
                markEFlag(deckData);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = deckData;
                messageHandler.sendMessage(msg);
                if (deckData.length() == 33) {
                    onRoundBegin(true);
                }
            } else if (isRoundEnd(deckData, 25, 33)) {
                if (!checkSameRound(deckData, 25, 33)) {
                    onGameOver();

                }
            }
            // lastPlayed lets this log line appear once per distinct string, not once per
            // confirming call.
            if (!deckData.equals(lastRecord) && !deckData.equals(lastPlayed)) {
                String sp = "siDdz—FindSP：" + deckData + ",newLen=" + deckData.length() + ",BAK=" + lastRecord + ",oldLen=" + lastRecord.length();
                Log.e("提示——", sp);
                Logger.writeLog(sp);
                lastPlayed = deckData;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is used only through startService and
        // onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Foreground status is requested at creation, before any intent is handled.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(tag2, "onCreate");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag2, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        // channelName is the simple class name of this service instance. predictCard checks it to
        // choose its "E" handling.
        channelName = ServiceStopper2
                .getContextSimpleName(this);

        try {
            intent.getExtras();
            execCommand = intent.getStringExtra("exec");

            gameDate = intent.getStringExtra("gdate");
            // Must precede initComponents, which relies on the ratios set in logStartInfo.
            logStartInfo();
            if (cardCounter == null) {
                initComponents();
            }
            initServices();
            // The handler is rebuilt on every start command, after initServices, so all messages
            // go to the newest instance.
            setupMessageHandler();
            Log.e(tag2, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Any failure during start releases everything and stops the services, with the
            // exception text logged.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(
                    this,
                    e + ""
            );
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // Service.START_STICKY is passed in the flags position. The value returned is whatever the
        // superclass call returns.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


}
