/*
 * Keeps a running count of the cards in a card game from recognized screen text, and shows it in
 * four overlay views. The recognizer callbacks onResult, onOpponentCards and onData filter out
 * repeated or stale readings, then post Messages whose what codes (9999 to 10004) select a case in
 * the handler built by initHandler. That handler turns each character into a card value,
 * decrements the deck tracker, lowers remainingCards and updates the views. The flags isStarted,
 * isReady, isBusy and isPaused, inherited from LaySiService, order the phases of a hand, and
 * onStartCommand must run first because it creates the views and the handler that every other path
 * uses.
 */
package com.ixtazo.mn.yhp.aclay.siren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_SrMkService extends LaySiService {
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Handler(Callback) binds to the looper of the thread that calls initHandler.
        // onStartCommand calls it on the service's main thread, so every case below runs there,
        // one message at a time. That is why the counters can be changed without locks.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // The opposite player's hand is subtracted from the deck only once, while
                    // historyB is null. A repeat reading still updates the round state and the
                    // label; it only skips the subtraction.
                    case 9999: { // 对家手牌
                        String obj = (String) message.obj;
                        extraTextB = obj;
                        char[] chars = obj.toCharArray();
                        ArrayList<Integer> cards = new ArrayList<>();
                        for (char c : chars) {
                            cards.add(Integer.valueOf(textParser.toCardValue(c)));
                        }
                        if (cards.size() != 0) {
                            String s = "";
                            if (historyB == null) {
                                historyB = cards;
                                for (Integer card : cards) {
                                    int value = card;
                                    s = s + value + " ";
                                    deckTracker.decrementCount(value);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getPopspcards:::" + s + ", " + cards.size());
                                Logger.logInfo(logTag30, "对家手牌手牌：" + s + "," + cards.size());
                            }
                            roundState.recordCardString(obj);
                            displayManager.appendLabel(textParser.normalizeOcrText(obj), "pop");
                        }
                        break;
                    }
                    // Receiving the player's own hand also sets isPaused, which is the flag
                    // onGameOver needs before it will post the end-of-game message.
                    case 10000: { // 自己手牌
                        AppActions.checkCardExpiry(context, gameDate);
                        isPaused = true;
                        String obj = (String) message.obj;
                        lastText = obj;
                        char[] chars = obj.toCharArray();
                        ArrayList<Integer> cards = new ArrayList<>();
                        for (char c : chars) {
                            cards.add(Integer.valueOf(textParser.toCardValue(c)));
                        }
                        if (cards.size() != 0) {
                            String s = "";
                            if (historyA == null) {
                                historyA = cards;
                                for (Integer card : cards) {
                                    int value = card;
                                    s = s + value + " ";
                                    deckTracker.decrementCount(value);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + s + ", " + cards.size());
                                Logger.logInfo(logTag30, "手牌：" + s + "," + cards.size());
                            } else {
                                // 去掉已记录的手牌，剩下的是底牌
                                for (int i = 0; i < historyA.size(); i++) {
                                    int value = historyA.get(i).intValue();
                                    for (int j = 0; j < cards.size(); j++) {
                                        if (value == cards.get(j).intValue()) {
                                            cards.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (Integer card : cards) {
                                    int value = card;
                                    s = s + value + " ";
                                    deckTracker.decrementCount(value);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag30, "底牌" + s);
                            }
                            // The round state is cleared before the full hand string is recorded,
                            // so it holds only the latest reading of the player's own hand.
                            roundState.reset(true);
                            roundState.recordCardString(obj);
                            handManager.appendText(textParser.normalizeOcrText(obj), "mySp");
                        }
                        break;
                    }
                    case 10001: { // 出牌
                        String obj = (String) message.obj;
                        // The message object has the form "pos,cards", and both parts are split at
                        // the first comma. For example, "left,AB" gives pos "left" and played
                        // "AB".
                        String played = obj.substring(obj.indexOf(",") + 1);
                        String pos = obj.substring(0, obj.indexOf(","));
                        // Only plays from the left or right seat are counted; any other position
                        // is dropped before it can change a counter.
                        if (!pos.equals("left") && !pos.equals("right")) {
                            break;
                        }
                        // pendingText collects every counted play in the hand, and checkWin and
                        // the end-of-game log read it.
                        pendingText = pendingText + played;
                        char[] chars = played.toCharArray();
                        ArrayList<Integer> cards = new ArrayList<>();
                        for (char c : chars) {
                            cards.add(Integer.valueOf(textParser.toCardValue(c)));
                        }
                        String values = "";
                        for (Integer card : cards) {
                            int value = card;
                            values = values + value + " ";
                            deckTracker.decrementCount(value);
                            remainingCards--;
                        }
                        roundState.recordCardString(played);
                        char[] playedChars = played.toCharArray();
                        ArrayList<String> names = new ArrayList<>();
                        for (char c : playedChars) {
                            names.add(textParser.toCardName(c));
                        }
                        String nameText = "";
                        Iterator<String> iterator = names.iterator();
                        while (iterator.hasNext()) {
                            nameText = nameText + iterator.next();
                        }
                        Logger.writeLog("：出牌—" + values + "，剩余：" + remainingCards);
                        if (!pos.equals("pop")) {
                            handManager.appendText(nameText, pos);
                        }
                        Logger.logInfo(logTag30, pos + "?出牌：" + nameText + " ，剩余：" + remainingCards);
                        break;
                    }
                    // Puts all per-hand state back to its starting values, including both saved
                    // hands and the three-reading confirmation strings, so the next hand starts
                    // with a full deck of initialCardCount cards.
                    case 10002: { // 牌局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag30, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        isPaused = false;
                        isReady = false;
                        isStarted = false;
                        isBusy = false;
                        historyA = null;
                        historyB = null;
                        lastText = "";
                        extraTextB = "";
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        roundIndex = 0;
                        isCapturing = false;
                        codeTextC = "";
                        codeTextB = "";
                        codeText = "";
                        resetSwipeState();
                        deckTracker.setGameType(deckMode);
                        roundState.reset(true);
                        handManager.clearTexts();
                        displayManager.resetLabels();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    }
                    case 10003: // 牌值扫描
                        Logger.logInfo(logTag30, "牌值扫描:: ");
                        break;
                    // Unlike 10002, this keeps historyB and extraTextB, so a partner hand already
                    // counted is not subtracted again.
                    case 10004: { // 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag30, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        // This chained assignment sets both codeTextC and leftTextC to the current
                        // value of rightTextC.
                        codeTextC = leftTextC = rightTextC;
                        deckTracker.setGameType(deckMode);
                        roundState.reset(true);
                        handManager.clearTexts();
                        displayManager.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    protected int totalCards = 36;
    /**
     * Lowered once for each counted card and set back to initialCardCount on every reset. checkWin
     * treats zero as one of its conditions for the end of a hand.
     */
    protected int remainingCards = 108;//剩余张数

    private Context context;
    private String gameDate;
    private String logTag30 = "B_SrMkService";
    private boolean hasStarted = false;
    private boolean gameRunning = true;
    private int initialCardCount = 108;  //初始牌张数
    private int roundIndex = 0;
    private int deckMode = 1;
    private CardCounterView2 deckTracker;//记牌盒对象
    private CardCounterView roundState;  //牌局信息对象
    private FourLeftCardView handManager;
    private VoutFourRightView displayManager;

    private int highlightColor = 0xe6e4e3;
    private int textColor = 0xffffff;

    private Handler messageHandler;

    public void onResult(String input) {
        // Readings of any length other than 27 are ignored.
        if (input.length() != 27) return;

        boolean shouldProcess = false;
        // A reading is acted on only after the same string has been seen three times. The first
        // sighting stores it in codeText, the second in codeTextB, and the third passes only if
        // the string differs from codeTextC, the last reading that was accepted. For example,
        // "X","X","X" triggers on the third call; a fourth "X" does not, because codeTextC is now
        // "X".
        if (codeText.equals(input)) {
            if (codeTextB.equals(input)) {
                if (!codeTextC.equals(input)) {
                    shouldProcess = true;
                }
            } else {
                codeTextB = input;
            }
        } else {
            codeText = input;
        }
        if (shouldProcess) { //  屏蔽三次之前的识别
            // The first confirmed reading of a hand is taken as the player's own hand and sent as
            // message 10000. Later confirmed readings end the game when isLengthMatch accepts them
            // and isCodeValid rejects them.
            if (!isStarted) {
                textLength = input.length();
                isStarted = true;
                /*buffer bak*/
                codeTextC = input;
                markSpecial(input);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = input;
                messageHandler.sendMessage(msg);
            } else if (isLengthMatch(input, 27, 27) && !isCodeValid(input, 27, 27)) {
                onGameOver();
            }
        }

        // Logs each reading that differs from both the accepted one and the last one logged;
        // extraTextA stops the same string from being logged again.
        if (!input.equals(codeTextC) && !input.equals(extraTextA)) {
            String log = "siDdz—FindSP：" + input + ",newLen=" + input.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
            Log.e("提示——", log);
            Logger.writeLog(log);
            extraTextA = input;
        }
    }

    public void onData(String pos, String cardCode) {
        // CardRules.isNewPlay compares the code with the own hand and the plays counted so far;
        // when it returns false, the play is dropped so it is not subtracted twice.
        if (!CardRules.isNewPlay(lastText, pendingText, cardCode)) {
            Logger.writeLog("—重复预测：牌值=" + cardCode);
            Log.e("重复预测", "牌值=" + cardCode);
            return;
        }
        if (cardCode.length() == 5) { // 5位牌值需先转换
            cardCode = CardCodes.normalize(cardCode);
        }
        // parseSwipe picks the cards to count for this seat. An empty result posts nothing.
        String selectedCard = parseSwipe(pos, cardCode);
        if (selectedCard.length() > 0) {
            markSpecial(selectedCard);
            Message cardMessage = Message.obtain();
            cardMessage.what = 10001;
            cardMessage.obj = pos + "," + selectedCard;
            messageHandler.sendMessage(cardMessage);
        }
    }

    public void prepareTurn(boolean start) {
        if (start) {
            requestBottomCards();
        }
    }

    /**
     * The isReady guard makes repeated calls post message 10004 only once until something clears
     * isReady. The one-second sleep blocks the calling thread before the message is posted.
     */
    public void requestBottomCards() {
        try {
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                messageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onOpponentCards(String input) {
        Logger.writeLog("New对家手牌：" + input + ",result=" + input.length() + ",SelfcardNum=" + textLength + "\n\r");
        // Uses the same three-sighting confirmation as onResult, with bottomTextA, bottomTextB and
        // bottomTextC in place of the code strings.
        boolean shouldProcess = false;
        if (input.length() == 27) {
            if (bottomTextA.equals(input)) {
                if (bottomTextB.equals(input)) {
                    if (!bottomTextC.equals(input)) {
                        shouldProcess = true;
                    }
                } else {
                    bottomTextB = input;
                }
            } else {
                bottomTextA = input;
            }
        }
        //屏蔽三次之前的识别
        if (!shouldProcess || isBusy) return;
        Logger.writeLog("—获取对家手牌：" + input + ",result=" + input.length() + ",SelfcardNum=" + textLength + "\n\r");
        isReady = true;
        isBusy = true;

        bottomTextC = input;
        markSpecial(input);
        Message bottomMsg = Message.obtain();
        bottomMsg.what = 9999;
        bottomMsg.obj = input;
        messageHandler.sendMessage(bottomMsg);
    }

    /**
     * isPaused is set only by message 10000 and is cleared here. So, after a hand was received,
     * only the first call posts 10002; later calls just log a repeat.
     */
    public void onGameOver() {
        try {
            if (isPaused) {
                gameRunning = false;
                isPaused = false;
                clearAllQueues();
                Log.e(logTag30, "gameOver = ");
                Message endMsg = Message.obtain();
                endMsg.what = 10002;
                messageHandler.sendMessage(endMsg);
            } else {
                Log.e(logTag30, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hand counts as finished only when no cards remain, a hand has been started, and the
     * pending plays plus the own hand pass textParser.hasAllCardCounts with the given per-value
     * counts.
     */
    public void checkWin() {
        //判断当局是否结束
        String checkText = pendingText + lastText;
        if (remainingCards == 0 && isStarted && textParser.hasAllCardCounts(checkText,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
            onGameOver();
        }
    }

    /**
     * Called only while deckTracker is null, so each view is created once per service instance.
     * The deck tracker gets its game type before it is shown.
     */
    public void initModules() { //创建各个对象
        deckTracker = new CardCounterView2(this);
        deckTracker.setGameType(deckMode);
        deckTracker.show();

        roundState = new CardCounterView(this);
        roundState.show();

        handManager = new FourLeftCardView(this);
        handManager.show();

        displayManager = new VoutFourRightView(this);
        displayManager.show();
    }

    /**
     * Clears the queues and the recognition state, and empties all four views. It reads the views
     * without null checks, so initModules must have run first.
     */
    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = false;
        isStarted = false;
        isBusy = false;

        historyA = null;
        historyB = null;
        remainingCards = initialCardCount;

        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";

        deckTracker.setGameType(deckMode);
        roundState.reset(true);
        handManager.clearTexts();
        displayManager.resetLabels();
    }

    /**
     * Hides the four overlay views without changing any counters; resumeModules shows them again.
     */
    public void pauseModules() {
        roundState.hide();
        handManager.hide();
        displayManager.hide();
        deckTracker.hide();
    }

    public void resumeModules() {
        roundState.show();
        handManager.show();
        displayManager.show();
        deckTracker.show();
    }

    public void releaseResources() {
        // resetGame reads all four views, so it runs only when every one of them exists.
        if (deckTracker != null && roundState != null && handManager != null && displayManager != null) {
            resetGame();
        }
        // Each capture object is released and then set to null, so a second call skips it.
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

        if (deckTracker != null) {
            deckTracker.toggle();
        }
        if (roundState != null) {
            roundState.toggle();
        }
        if (handManager != null) {
            handManager.toggle();
        }
        if (displayManager != null) {
            displayManager.dismiss();
        }
        if (messageHandler != null) {
            // Passing null removes every pending message and callback, so no queued update can
            // reach a view that is being torn down.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(logTag30, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag30, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // If the intent is null, this call throws a NullPointerException, which the catch
            // below turns into a full release and a stop of all services.
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            if (deckTracker == null) {
                initModules();
            }
            initServices();
            // A new handler is built on every start command and replaces the field, so messages
            // posted after this point go to the new callback.
            initHandler();
            Log.e(logTag30, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            com.ixtazo.cardscan.service.ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // Whatever the base class returns is passed on, with 1 given as the flags argument.
        return super.onStartCommand(intent, 1, startId);
    }

}
