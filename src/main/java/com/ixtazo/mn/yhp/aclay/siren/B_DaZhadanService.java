/*
 * Keeps a running count of the cards in a 108-card game from recognized screen text and shows it
 * in four overlay views. Recognition callbacks (onResult, onData, onOpponentHidden, onGameOver) do
 * not touch the views; they post numbered messages to a Handler whose callback updates the
 * counters and views: 10000 for a hand or bottom cards, 10001 for a play, 10002 for the end of a
 * game. onStartCommand must run before any callback, because it creates the views once and builds
 * the handler they all post to. releaseResources undoes this, freeing the capture objects,
 * dropping queued messages and stopping the foreground notifier.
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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;

import java.util.ArrayList;

public class B_DaZhadanService extends LaySiService {

    private CardCounterView2 cardBoard;
    private CardCounterView roundState;
    private FourLeftCardView cardSender;
    private VoutFourRightView remoteLink;
    private String gameDate;
    private Handler handler;
    private Context context;
    private String tag = "B_DaZhadanService";
    private boolean running = false;
    private boolean accepting = true;
    /**
     * Restored to initialCards at game end and on every reset, and lowered by one for each parsed
     * card; checkWin acts only when it reaches exactly zero.
     */
    protected int remainingCards = 108;
    /**
     * sortMode is passed to cardBoard.setGameType on every reset, so the board is re-laid out with
     * the same mode each time.
     */
    private int initialCards = 108,passCount = 0,sortMode = 1;
    private int highlightColor = 15131875,whiteColor = 0xFFFFFF;

    /**
     * The Handler constructor without a Looper binds to the calling thread's looper;
     * onStartCommand calls this on the service's main thread, so every view update below runs
     * there, in posting order. Each start replaces the previous handler.
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Prepares a fresh capture: raises isCapturing, clears the stored hand,
                    // restores the full count and empties all four views.
                    case 10004: // 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag,"获取底牌:: ");
                        isReady = true;
                        isStarted = false;
                        isCapturing = true;
                        codeTextC = leftTextC = rightTextC;
                        historyA = null;
                        remainingCards = initialCards;
                        extraTextA = pendingText = "";
                        hasSpecialMark = false;
                        cardBoard.setGameType(sortMode);
                        roundState.reset(true);
                        cardSender.clearTexts();
                        remoteLink.resetLabels();
                        resetSwipeState();
                        break;
                    // The first message of a game, when historyA is null, is stored as the hand
                    // and every card is deducted. Later messages carry hand plus bottom cards, so
                    // the hand is subtracted first. Example: historyA [3,5,5] and a new list
                    // [3,5,5,5,9] leave [5,9], and only those two are deducted.
                    case 10000: // 手牌与底牌
                        AppActions.checkCardExpiry(context, gameDate);
                        isBusy = true;
                        String bottomCards = (String) msg.obj;
                        lastText = bottomCards;
                        char[] bottomChars = bottomCards.toCharArray();
                        ArrayList<Integer> bottomCardList = new ArrayList<>();
                        for (char c : bottomChars) {
                            bottomCardList.add(textParser.toCardValue(c));
                        }
                        // An empty string yields an empty list, so nothing is deducted and the
                        // views keep their contents.
                        if (bottomCardList.size() != 0) {
                            String cardInfo = "";
                            if (historyA == null) {
                                historyA = bottomCardList;
                                for (int card : bottomCardList) {
                                    cardInfo += card + " ";
                                    cardBoard.decrementCount(card);
                                    remainingCards--;
                                }
                                String logMsg = "：getSelfCARD:::" + cardInfo + ", " + bottomCardList.size();
                                Logger.writeLog(logMsg);
                                Logger.logInfo(tag,"手牌：" + cardInfo + "," + bottomCardList.size());
                            } else {
                                for (int i = 0; i < historyA.size(); i++) {
                                    int oldCard = historyA.get(i);
                                    for (int j = 0; j < bottomCardList.size(); j++) {
                                        // The break removes only the first match, so duplicate
                                        // values are cancelled one for one rather than all at
                                        // once.
                                        if (oldCard == bottomCardList.get(j)) {
                                            bottomCardList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int card : bottomCardList) {
                                    cardInfo += card + " ";
                                    cardBoard.decrementCount(card);
                                    remainingCards--;
                                }
                                Logger.logInfo(tag,"底牌" + cardInfo);
                            }
                            // roundState is cleared and then given the whole string, not just the
                            // newly found bottom cards.
                            roundState.reset(true);
                            roundState.recordCardString(bottomCards);
                            cardSender.appendText(textParser.normalizeOcrText(bottomCards),
                                    "mySp");
                        }
                        break;
                    // msg.obj is built by onData as seat plus comma plus cards, so the text before
                    // the first comma lands in action and the rest in cards.
                    case 10001: // 出牌
                        String info = (String) msg.obj;
                        String cards = info.substring(info.indexOf(",") + 1);
                        String action = info.substring(0, info.indexOf(","));
                        // pendingText collects every played card of the game; onData passes it to
                        // CardRules.isNewPlay, and checkWin joins it with lastText for the final
                        // tally.
                        pendingText += cards;
                        char[] cardChars = cards.toCharArray();
                        ArrayList<Integer> cardNums = new ArrayList<>();
                        for (char c : cardChars) {
                            cardNums.add(textParser.toCardValue(c));
                        }
                        String numStr = "";
                        for (int num : cardNums) {
                            numStr += num + " ";
                            cardBoard.decrementCount(num);
                            remainingCards--;
                        }
                        roundState.recordCardString(cards);
                        char[] displayChars = cards.toCharArray();
                        ArrayList<String> displayStrs = new ArrayList<>();
                        for (char c : displayChars) {
                            displayStrs.add(textParser.toCardLabel(c));
                        }
                        String displayStr = "";
                        for (String s : displayStrs) {
                            displayStr += s;
                        }
                        String logMsg = "：出牌—" + numStr + "，剩余：" + remainingCards;
                        Logger.writeLog(logMsg);
                        // Plays tagged "pop" go to remoteLink, and every other tag goes to
                        // cardSender with the tag as its label.
                        if(action.equals("pop")){
                            remoteLink.appendLabel(displayStr, action);
                        }else{
                            cardSender.appendText(displayStr, action);
                        }
                        Logger.logInfo(tag,action + "?出牌："  + displayStr + " ，剩余：" + remainingCards);
                        break;
                    // Clears every flag, history and text field, so the next confirmed reading in
                    // onResult starts a new game.
                    case 10002: // 结束
                        Logger.writeLog("：牌结束啦， 出牌："+pendingText.length()+"，"+pendingText+"\n");
                        Logger.logInfo(tag,"牌结束啦:: "+pendingText.length()+"，"+pendingText);
                        isBusy = isReady = isStarted = isBusy = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        passCount = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();
                        cardBoard.setGameType(sortMode);
                        roundState.reset(true);
                        cardSender.clearTexts();
                        remoteLink.resetLabels();
                        textBuffer = extraTextA = "";
                        // The expiry check runs again with gameDate, as it does at the start of
                        // each hand.
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003: // 牌值扫描
                        Logger.logInfo(tag,"牌值扫描:: ");
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String cards) {
        // Only results of exactly 27 characters are considered; any other length is ignored
        // without logging.
        if (cards.length() == 27) {
                // 同一牌面连续识别三次且与已确认牌面不同时才处理
                boolean isFlipped;
                // Trace for a new reading X: the first call stores it in codeText, the second in
                // codeTextB, and the third finds both equal, so isFlipped is true if X differs
                // from codeTextC. Any differing reading in between restarts this chain.
                if (codeText.equals(cards)) {
                    if (codeTextB.equals(cards)) {
                        if (codeTextC.equals(cards)) {
                            isFlipped = false;
                        } else {
                            isFlipped = true;
                        }
                    } else {
                        codeTextB = cards;
                        isFlipped = false;
                    }
                } else {
                    codeText = cards;
                    isFlipped = false;
                }
                if (isFlipped) {
                    // The first confirmed reading of a game starts it: it is stored in codeTextC
                    // and posted as message 10000. Once a game has started, a different confirmed
                    // reading ends it through onGameOver.
                    if (!isStarted) {
                        textLength = cards.length();
                        isStarted = true;
                        codeTextC = cards;
                        markSpecial(cards);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cards;
                        handler.sendMessage(msg);
                    } else {
                        if (cards.length() != codeTextC.length() || !cards.equals(codeTextC)) {
                            onGameOver();
                        }
                    }
                }
                // Each reading that differs from the confirmed one is logged only once; extraTextA
                // holds the last one logged to suppress repeats.
                if (!cards.equals(codeTextC)) {
                    if (!cards.equals(extraTextA)) {
                        String s = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK="
                                + codeTextC + ",oldLen=" + codeTextC.length();
                        Log.e("提示——", s);
                        Logger.writeLog(s);
                        extraTextA = cards;
                    }
                }
        }
    }

    @Override
    public void onData(String seat, String cards) {
        // A play counts only if CardRules.isNewPlay accepts it against lastText and pendingText;
        // otherwise it is only logged as a repeat.
        boolean shouldProcess = CardRules.isNewPlay(lastText, pendingText, cards);
        if (shouldProcess) {
            String action = parseSwipe(seat, cards);
            // An empty result from parseSwipe posts nothing.
            if(action.length()>0){
                markSpecial(action);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat + "," + action;
                handler.sendMessage(msg);
            }
        } else {
            String message = "—重复预测：牌值=" + cards;
            Logger.writeLog(message);
            Log.e("重复预测", "牌值=" + cards);
        }
    }

    @Override
    public void onOpponentHidden() {
        // Raises isBusy only if it is not already raised, which lets a later onGameOver act.
        if (!isBusy) {
            String s = "—对家手牌不可见：";
            Logger.writeLog(s);
            isReady = true;
            isBusy = true;
        }
    }

    @Override
    public void onGameOver() {
        try {
            // isBusy is cleared before the 10002 message is posted, so a second call in the same
            // game only logs "重复" and posts nothing more.
            if (isBusy) {
                accepting = false; isBusy = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkWin() {
        // Ends the game once the count reaches zero and the joined text holds 8 of each of
        // thirteen values plus 4 of one more, 108 cards in all.
        if (remainingCards == 0 && isStarted) {
            String allCards = pendingText + lastText;
            boolean isWin4 = textParser.hasAllCardCounts(allCards, 8, 8, 8, 8,8, 8, 8, 8,8, 8, 8, 8,8,4);
            if (isWin4) {
                onGameOver();
            }
        }
    }

    @Override
    public void initModules() {
        // Every view gets the service as its context; onStartCommand calls this only while
        // cardBoard is null, so the views are built once per instance.
        cardBoard = new CardCounterView2(this);
        cardBoard.setGameType(sortMode);
        cardBoard.show();
        roundState = new CardCounterView(this);
        roundState.show();
        cardSender = new FourLeftCardView(this);
        cardSender.show();
        remoteLink = new VoutFourRightView(this);
        remoteLink.show();
    }

    @Override
    public void resetGame() {
        // Queues are cleared before the fields are reset, so no queued work runs against the
        // cleared state.
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null;
        remainingCards = initialCards;
        leftTextC = bottomTextC = rightTextC = codeTextC = "";
        cardBoard.setGameType(sortMode);
        roundState.reset(true);
        cardSender.clearTexts();
        remoteLink.resetLabels();
    }

    @Override
    public void pauseModules() {
        roundState.hide();
        cardSender.hide();
        remoteLink.hide();
        cardBoard.hide();
    }

    @Override
    public void resumeModules() {
        roundState.show();
        cardSender.show();
        remoteLink.show();
        cardBoard.show();
    }

    @Override
    public void releaseResources() {
        // resetGame calls into all four views, so it runs only when every one exists, as after
        // initModules.
        if (cardBoard != null && roundState != null && cardSender != null && remoteLink != null) {
            resetGame();
        }
        // The capture chain is released reader first, then virtual display, then projection, and
        // each field is nulled so a repeated call skips it.
        if (imageReader != null) { imageReader.close();imageReader = null;}
        if (virtualDisplay != null) { virtualDisplay.release();virtualDisplay = null;}
        if (mediaProjection != null) { mediaProjection.stop(); mediaProjection = null;}
        if (cardBoard != null) cardBoard.toggle();
        if (roundState != null) roundState.toggle();
        if (cardSender != null) cardSender.toggle();
        if (remoteLink != null) remoteLink.dismiss();
        // Removing all callbacks and messages keeps a queued 10000–10004 message from reaching
        // views that have just been closed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    /**
     * Binding throws, so the service can only be used through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and repeats the cleanup onStartCommand does on failure.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // A null intent, as on a sticky restart, makes intent.getExtras() throw, which sends
        // control to the catch block; there resources are released and all services are stopped
        // with the error logged.
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            if (cardBoard == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // super.onStartCommand runs a second time here, with START_STICKY passed in the flags
        // argument, and its result is what the method returns.
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
