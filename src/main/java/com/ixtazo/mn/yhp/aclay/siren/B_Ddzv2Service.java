/*
 * Turns card text recognized from the screen into updates on four overlay views during a card
 * game, and resets them between rounds. The recognition callbacks onResult, onData,
 * onOpponentHidden and onGameOver check the input, then post Messages with codes 10000 to 10004 to
 * messageHandler. The handler removes cards from the counter view, lowers cardsLeft, feeds the
 * recorder overlay and appends text to the side views. The flags and text fields such as isPaused,
 * isStarted, codeText, pendingText and historyA are inherited from LaySiService and shared between
 * callbacks and handler. onStartCommand must build the views and the handler before any callback
 * posts, and releaseResources tears the capture objects and views down.
 */
package com.ixtazo.mn.yhp.aclay.siren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter.classic.CardCounterView;
import com.ixtazo.mn.yhp.cardtracker.CardRecorderOverlay;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_Ddzv2Service extends LaySiService {
    protected int maxHandSize = 40;
    /**
     * Goes down by one for each card code removed in cases 10000 and 10001, for example from 84 to
     * 81 after a three-card play. Cases 10002 and 10004 and resetGame set it back to
     * initialCardCount, and checkWin acts only when it reaches 0.
     */
    protected int cardsLeft = 84;
    private String logTag25 = "B_Ddzv2Service";

    private Handler messageHandler;
    private CardCounterView handCards;
    private CardRecorderOverlay roundState;
    private FourLeftCardView playerRecord;
    private VoutFourRightView timerController;
    private String gameDate;
    private Context context;

    private boolean gameRunning = true;
    /**
     * The value cardsLeft is restored to on every reset path.
     */
    private int initialCardCount = 84;

    private int roundState_ = 0; //状态参数
    /**
     * Passed to handCards.resetCounts each time the counter view is reset.
     */
    private int defaultMode = 1;
    private int highlightColor = 0xE6E4E3;
    private int textColor = 0xffffff;


    /**
     * Builds a new Handler on each call, and onStartCommand calls it on every start. The Handler
     * has no explicit Looper, so messages run on the thread that calls this method, which for
     * onStartCommand is the service's main thread.
     */
    public void initHandler() { // 初始化消息处理器
        Log.e("aaaaa", "aaaaaa");
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // Posted by onResult once a hand text is confirmed. isPaused and lastText are
                    // set before the empty check, so an all-empty text still marks the round as
                    // paused but changes no counts.
                    case 10000:
                        AppActions.checkCardExpiry(B_Ddzv2Service.this.context, B_Ddzv2Service.this.gameDate);
                        isPaused = true;
                        lastText = (String) message.obj;
                        ArrayList<Integer> cardList = new ArrayList();
                        for (char card : lastText.toCharArray()) {
                            cardList.add(textParser.toCardValue(card));
                        }
                        if (cardList.size() == 0) {
                            return false;
                        }
                        String selfCardsPrint = "";
                        // With no earlier hand stored, the whole list is taken as the own hand and
                        // each card is removed from the counter.
                        if (historyA == null) {
                            historyA = cardList;

                            String cardString = "";
                            for (int cardCode : cardList) {
                                cardString = cardString + cardCode + " ";
                                handCards.removeCard(cardCode);
                                cardsLeft--;
                            }
                            selfCardsPrint = selfCardsPrint + cardString;

                            Logger.writeLog("：getSelfCARD:::" + selfCardsPrint + ", " + cardList.size());
                            Logger.logInfo(logTag25, "手牌：" + selfCardsPrint + "," + cardList.size());
                        } else {
                            // On a later hand, one matching entry is removed for each stored card,
                            // leaving only the new cards. Example: historyA [3,4,5] and a new list
                            // [3,4,5,9,9] leave [9,9], which are logged as bottom cards. historyA
                            // itself is not updated in this branch.
                            for (int i = 0; i < historyA.size(); i++) {
                                int cardCode = historyA.get(i);
                                for (int j = 0; j < cardList.size(); j++) {
                                    if (cardCode == cardList.get(j)) {
                                        cardList.remove(j);
                                        break;
                                    }
                                }
                            }

                            String cardBottomString = "";
                            for (int cardCode : cardList) {
                                cardBottomString += cardCode + " ";
                                handCards.removeCard(cardCode);
                                cardsLeft--;
                            }
                            Logger.logInfo(logTag25, "底牌" + cardBottomString);
                        }
                        // The recorder is cleared and then parses the full lastText, so it
                        // reflects the whole hand, not only the new cards.
                        roundState.resetCounts(true);
                        roundState.parseCards(lastText);
                        String leftRecord = textParser.normalizeOcrText(lastText);

                        playerRecord.appendText(leftRecord, "mySp");

                        break;

                    // The object is "role,cards", as built by onData. The text after the first
                    // comma holds the cards and the text before it names who played. For example
                    // "pop,345" gives recordWho "pop" and leftPlayText "345".
                    case 10001:
                        String leftPlayText = (String) message.obj;
                        leftPlayText = leftPlayText.substring(leftPlayText.indexOf(",") + 1);
                        String recordWho = (String) message.obj;
                        recordWho = recordWho.substring(0, recordWho.indexOf(","));

                        // Gathers every played text of the round. onData uses it to reject
                        // repeats, and checkWin uses it to count cards.
                        pendingText += leftPlayText;

                        ArrayList<Integer> leftCardList = new ArrayList<>();
                        for (char card : leftPlayText.toCharArray()) {
                            leftCardList.add(textParser.toCardValue(card));
                        }

                        String cardString = "";
                        for (int cardCode : leftCardList) {
                            cardString += cardCode + " ";
                            handCards.removeCard(cardCode);
                            cardsLeft--;
                        }

                        // Unlike case 10000, the recorder is not reset here, so each play adds to
                        // its counts.
                        roundState.parseCards(leftPlayText);
                        ArrayList<String> cardNames = new ArrayList<>();
                        for (char card : leftPlayText.toCharArray()) {
                            cardNames.add(textParser.toCardName(card));
                        }
                        // leftPlayText is reused from here on to hold the readable card names
                        // joined together.
                        leftPlayText = "";
                        for (String name : cardNames) {
                            leftPlayText += name;
                        }
                        Logger.writeLog("：出牌—" + cardString + "，剩余：" + cardsLeft);

                        // Plays tagged "pop" go to the right-hand label view, and any other role
                        // goes to the left view under that role.
                        if (recordWho.equals("pop")) {
                            timerController.appendLabel(leftPlayText, "pop");
                        } else {
                            playerRecord.appendText(leftPlayText, recordWho);
                        }
                        Logger.logInfo(logTag25, recordWho + "?出牌：" + leftPlayText + " ，剩余：" + cardsLeft);

                        break;

                    case 10003:
                        Logger.logInfo(logTag25, "牌值扫描:: ");
                        break;


                    // Posted by onGameOver. It clears every round flag and text, both histories
                    // and the counts, resets all four views, and repeats the expiry check.
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag25, "牌结束啦:: " + pendingText.length() + "，" + pendingText);

                        isPaused = isStarted = isReady = isCapturing = isBusy = hasSpecialMark = false;
                        pendingText = extraTextA = lastText = codeText = codeTextB = codeTextC = extraTextB = "";
                        roundState_ = 0;
                        historyA = null;
                        historyB = null;
                        cardsLeft = initialCardCount;
                        resetSwipeState();
                        handCards.resetCounts(defaultMode);
                        roundState.resetCounts(true);
                        playerRecord.clearTexts();
                        timerController.resetLabels();
                        textBuffer = "";
                        AppActions.checkCardExpiry(B_Ddzv2Service.this.context, B_Ddzv2Service.this.gameDate);
                        break;

                    // A lighter reset for a new deal. It leaves isPaused alone, sets isReady and
                    // isCapturing, and copies rightTextC into both leftTextC and codeTextC as the
                    // comparison base for onResult.
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag25, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        cardsLeft = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;

                        isReady = true;
                        isCapturing = true;
                        codeTextC = leftTextC = rightTextC;
                        handCards.resetCounts(defaultMode);
                        roundState.resetCounts(true);
                        playerRecord.clearTexts();
                        timerController.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;

                }
                // Every case returns false, including the early exit for an empty hand.
                return false;
            }
        });
    }

    /**
     * Only 21-character texts are considered. Trace for a new text X: the first call stores it in
     * codeText, the second identical call stores it in codeTextB, and the third sets confirmed
     * when X differs from codeTextC.
     */
    public void onResult(String codeText) {
        if (codeText.length() != 21) return;
        // Only act once the same text was read in two consecutive passes and differs from the stored hand
        boolean confirmed = false;
        if (!this.codeText.equals(codeText)) {
            this.codeText = codeText;
        } else if (!codeTextB.equals(codeText)) {
            codeTextB = codeText;
        } else if (!codeTextC.equals(codeText)) {
            confirmed = true;
        }
        if (confirmed) {
            // The first confirmed text starts the round, becomes codeTextC and is posted as code
            // 10000. After that, any confirmed text that differs from codeTextC in length or
            // content ends the game.
            if (!isStarted) {
                textLength = codeText.length();
                isStarted = true;
                codeTextC = codeText;
                markSpecial(codeText);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = codeText;
                messageHandler.sendMessage(msg);
            } else if (codeText.length() != codeTextC.length()) {
                onGameOver();
            } else if (!codeText.equals(codeTextC)) {
                onGameOver();
            }
        }
        // Logs each text that differs from codeTextC once. extraTextA holds the last logged text
        // so repeats stay quiet until a reset clears it.
        if (!codeText.equals(codeTextC)) {
            if (!codeText.equals(extraTextA)) {
                String str = "siDdz—FindSP：" + codeText + "," + "newLen=" + codeText.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", str);
                Logger.writeLog(str);
                extraTextA = codeText;
            }
        }
    }

    /**
     * Drops a play that CardRules.isNewPlay reports as already seen in lastText or pendingText.
     * Otherwise it posts parseSwipe's result prefixed with the role and a comma, which case 10001
     * splits on. An empty parse result posts nothing.
     */
    public void onData(String role, String playedCards) {
        boolean isNew;
        // Plays of more than two characters and shorter plays are checked for repeats by the same
        // rule, isNewPlay, against lastText and pendingText.
        if (playedCards.length() > 2) {
            isNew = CardRules.isNewPlay(lastText, pendingText, playedCards);
        } else {
            isNew = CardRules.isNewPlay(lastText, pendingText, playedCards);
        }
        if (!isNew) {
            Logger.writeLog("—重复预测：牌值=" + playedCards);
            Log.e("重复预测", "牌值=" + playedCards);
            return;
        }
        String content = parseSwipe(role, playedCards);
        if (content.length() > 0) {
            markSpecial(content);
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = role + "," + content;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Acts only while isBusy is false. Later calls do nothing until case 10002 or resetGame clears
     * isBusy.
     */
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = isBusy = true;
        }
    }

    /**
     * isPaused is set only by case 10000, so this posts 10002 only after a hand was processed. It
     * also clears isPaused, so a second call from onResult or checkWin in the same round only
     * logs.
     */
    public void onGameOver() {
        try {
            if (isPaused) {
                gameRunning = false;
                isPaused = false;
                clearAllQueues();
                Log.e(logTag25, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                messageHandler.sendMessage(msg);
            } else {
                Log.e(logTag25, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both a zero count and a started round before the per-value card counts over all played
     * and hand text are checked.
     */
    public void checkWin() {
        if (cardsLeft != 0) return;
        if (!isStarted) return;
        if (textParser.hasAllCardCounts(pendingText + lastText, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
            onGameOver();
        }
    }

    /**
     * onStartCommand calls this only while handCards is null, so repeated starts do not add
     * duplicate overlays.
     */
    @Override
    public void initModules() {
        handCards = new CardCounterView(this);
        handCards.resetCounts(defaultMode);
        handCards.show();
        roundState = new CardRecorderOverlay(this);
        roundState.show();
        playerRecord = new FourLeftCardView(this);
        playerRecord.show();
        timerController = new VoutFourRightView(this);
        timerController.show();
    }

    /**
     * The null checks let this run before initModules has built the views, as on the failure path
     * of onStartCommand.
     */
    @Override
    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null;
        cardsLeft = initialCardCount;
        rightTextC = leftTextC = codeTextC = bottomTextC = "";
        if (handCards != null) handCards.resetCounts(defaultMode);
        if (roundState != null) roundState.resetCounts(true);
        if (playerRecord != null) playerRecord.clearTexts();
        if (timerController != null) timerController.resetLabels();
    }

    /**
     * Unlike resetGame, this has no null checks and needs initModules to have run first.
     */
    @Override
    public void pauseModules() {
        roundState.hide();
        playerRecord.hide();
        timerController.hide();
        handCards.hide();
    }

    @Override
    public void resumeModules() {
        roundState.show();
        playerRecord.show();
        timerController.show();
        handCards.show();
    }

    /**
     * Each capture object is set to null after it is freed, so a second call, for example from
     * onDestroy after a failed start, skips it. Removing all callbacks and messages stops queued
     * updates from reaching the dismissed views.
     */
    @Override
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
        if (handCards != null) handCards.toggle();
        if (roundState != null) roundState.toggle();
        if (playerRecord != null) playerRecord.toggle();
        if (timerController != null) timerController.dismiss();
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    /**
     * Binding is rejected, so the service is only driven through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Stored for the AppActions.checkCardExpiry calls inside the handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(logTag25, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Reads the "exec" extra into recognizerKey and the "gdate" extra into gameDate, which is
     * passed to the expiry checks. Any exception, including a null intent, releases everything and
     * stops the services with a log entry.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag25, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            if (handCards == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag25, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
