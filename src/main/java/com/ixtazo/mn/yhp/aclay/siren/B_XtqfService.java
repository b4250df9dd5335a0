package com.ixtazo.mn.yhp.aclay.siren;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

public class B_XtqfService extends LaySiService {
    private Context appContext11;
    private VoutFourRightView actionSender;
    private FourLeftCardView playerChannel;
    private CardCounterView tableManager;
    private CardCounterView2 handTracker;
    private Handler messageHandler;
    protected int handLimit = 40;
    protected int remainingCards = 112; // 剩余牌数
    private String logTag34 = "B_XtqfService";
    private String gameDate;
    private boolean debugFlag = false, canPlay = true;
    private int initialCardCount = 112; // 总牌数
    private int turnCount = 0;
    private int initialState = 1;
    private int accentColor = 0xE6E4E3;
    private int textColor = 0xFFFFFF;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The handler runs on the looper of the thread that calls initHandler. Cases 10000 to
        // 10004 are hand, play, game end, scan and bottom cards. Returning false leaves any other
        // callback free to see the message too.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 10000: {// 本家手牌
                        AppActions.checkCardExpiry(appContext11, gameDate);
                        isPaused = true;
                        String readText = (String) message.obj;
                        lastText = readText;
                        char[] chars = readText.toCharArray();
                        int charLen = chars.length;
                        ArrayList<Integer> readCards = new ArrayList<Integer>();
                        for (char c : chars) {
                            readCards.add(textParser.toCardValue(c));
                        }
                        if (readCards.size() != 0) {
                            String logStr = "";
                            // The first reading of a round is stored as the player's own hand.
                            // historyA keeps the same list object.
                            if (historyA == null) {// 开始
                                historyA = readCards;// 本家手牌--备份
                                for (int readCard : readCards) {
                                    logStr = logStr + readCard + " ";
                                    handTracker.decrementCount(readCard);
                                    // Every counted card lowers remainingCards. Counting a 28-card
                                    // hand from 112 leaves 84.
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + logStr + ", " + readCards.size());
                                Logger.logInfo(logTag34, "手牌：" + logStr + "," + readCards.size());
                            } else {
                                // 去掉已记录的手牌，剩下的为底牌
                                for (int cardVal : historyA) {
                                    for (int j = 0; j < readCards.size(); j++) {
                                        if (cardVal == readCards.get(j)) {
                                            readCards.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int readCard : readCards) {
                                    logStr = logStr + readCard + " ";
                                    handTracker.decrementCount(readCard);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag34, "底牌" + logStr);
                            }
                            tableManager.reset(true);
                            tableManager.recordCardString(readText);
                            playerChannel.appendText(textParser.normalizeOcrText(readText), "mySp");
                        }
                    }
                    break;
                    case 10001: {// 出牌，消息格式：出牌方,牌值
                        String turnText = (String) message.obj;
                        // The format is "site,cards" and must contain a comma. Without one, the
                        // substring for the site gets an end index of -1 and throws. playCard
                        // always adds the comma.
                        String turnCode = turnText.substring(turnText.indexOf(",") + 1);
                        String turnSite = turnText.substring(0, turnText.indexOf(","));
                        // pendingText collects every played code for the round. checkWin and the
                        // end-of-game log read it.
                        pendingText = pendingText + turnCode;
                        char[] chars = turnCode.toCharArray();
                        ArrayList<Integer> usedCardValList = new ArrayList<Integer>();
                        for (char ch : chars) {
                            usedCardValList.add(textParser.toCardValue(ch));
                        }
                        String logStr = "";
                        for (int cardVal : usedCardValList) {
                            logStr = logStr + cardVal + " ";
                            handTracker.decrementCount(cardVal);
                            remainingCards--;
                        }
                        tableManager.recordCardString(turnCode);
                        char[] nameChars = turnCode.toCharArray();
                        ArrayList<String> cardNames = new ArrayList<String>();
                        for (char ch : nameChars) {
                            cardNames.add(textParser.toCardName(ch));
                        }
                        String namesStr = "";
                        for (String cardName : cardNames) {
                            namesStr = namesStr + cardName;
                        }
                        Logger.writeLog("：出牌—" + logStr + "，剩余：" + remainingCards);
                        // Plays from the "pop" site go to actionSender. Every other site goes to
                        // playerChannel.
                        if (turnSite.equals("pop")) {
                            actionSender.appendLabel(namesStr, "pop");
                        } else {
                            playerChannel.appendText(namesStr, turnSite);
                        }
                        Logger.logInfo(logTag34, turnSite + "?出牌：" + namesStr + " ，剩余：" + remainingCards);
                    }
                    break;
                    case 10002: {// 牌局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag34, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // This clears all round state so the next deal starts again from
                        // initialCardCount.
                        isBusy = isStarted = isReady = isPaused = false;
                        historyA = null;
                        historyB = null;
                        extraTextB = lastText = "";
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        turnCount = 0;
                        isCapturing = false;
                        codeText = codeTextB = codeTextC = "";
                        resetSwipeState();
                        handTracker.setGameType(initialState);
                        tableManager.reset(true);
                        playerChannel.clearTexts();
                        actionSender.resetLabels();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(appContext11, gameDate);
                    }
                    break;
                    case 10003: {
                        Logger.logInfo(logTag34, "牌值扫描:: ");
                    }
                    break;
                    case 10004: {// 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag34, "获取底牌:: ");
                        // Clearing historyA makes the next 10000 message store a fresh own hand.
                        isStarted = false;
                        historyA = null;
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        // codeTextC takes the value of rightTextC, so a deal reading equal to it
                        // is not accepted again.
                        leftTextC = rightTextC;
                        codeTextC = leftTextC;
                        handTracker.setGameType(initialState);
                        tableManager.reset(true);
                        playerChannel.clearTexts();
                        actionSender.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                    }
                    break;
                    default: {
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * 发牌 开始：同一长度为 28 的文本连续出现时才处理
     */
    public void onResult(String newText) {
        // Only 28-character readings count as a deal. A reading must match both codeText and
        // codeTextB, which takes at least three calls, and must differ from codeTextC before it is
        // accepted. A different reading only replaces codeText, so codeTextB can survive an
        // interruption.
        if (newText.length() == 28) {
            boolean isGameVarUpdateReady = false;
            if (codeText.equals(newText)) {
                if (codeTextB.equals(newText)) {
                    isGameVarUpdateReady = !codeTextC.equals(newText);
                } else {
                    codeTextB = newText;
                }
            } else {
                codeText = newText;
                isGameVarUpdateReady = false;
            }
            if (isGameVarUpdateReady) {
                // The first accepted reading starts the round. A later accepted reading of the
                // same length while started is taken as the end of the game.
                if (!isStarted) {
                    textLength = newText.length();
                    isStarted = true;
                    codeTextC = newText;
                    markSpecial(newText);

                    // The hand is processed on the handler's thread, not inside this call.
                    Message message = Message.obtain();// 命令
                    message.what = 10000;
                    message.obj = newText;
                    messageHandler.sendMessage(message);
                    if (newText.length() == 28) {
                        // This may block the caller for one second inside requestBottomCards.
                        prepareTurn(true);
                    }
                } else if (newText.length() == textLength) {
                    onGameOver();
                }
            }
            // Each new differing reading is logged only once, tracked by extraTextA.
            if (!newText.equals(codeTextC)) {

                if (!newText.equals(extraTextA)) {
                    String gogo = "siDdz—FindSP：" + newText + ",newLen=" + newText.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                    Log.e("提示——", gogo);
                    Logger.writeLog(gogo);
                    extraTextA = newText;
                }
            }
        }
    }

    /**
     * 出牌
     */
    public void onData(String seat, String cardSpots) {
        // The play is handled only when CardRules.isNewPlay returns true. Otherwise it is logged as a
        // repeated prediction and dropped.
        if (CardRules.isNewPlay(lastText, pendingText, cardSpots)) {// 重复预测
            // A five-character cardSpots is first converted with CardCodes.normalize.
            String playedText = parseSwipe(seat, cardSpots.length() == 5 ? CardCodes.normalize(cardSpots) : cardSpots);
            // An empty parse sends nothing, so no cards are counted.
            if (playedText.length() > 0) {
                markSpecial(playedText);
                Message message = Message.obtain();// 命令
                message.what = 10001;
                message.obj = seat + "," + playedText;
                messageHandler.sendMessage(message);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + cardSpots);
            Log.e("重复预测", "牌值=" + cardSpots);
        }
    }

    /**
     * 为 true 时获取底牌
     */
    public void prepareTurn(boolean ready) {
        if (ready) requestBottomCards();
    }

    /**
     * 对家手牌不可见
     */
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = isBusy = true;
        }
    }

    /**
     * 获得底牌
     */
    public void requestBottomCards() {
        try {
            // isReady is set before the sleep, so further calls in the meantime do nothing. The
            // one-second sleep blocks the calling thread.
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message message = Message.obtain();// 命令
                message.what = 10004;
                messageHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏结束
     */
    public void onGameOver() {
        try {
            // isPaused is set only when a hand is processed. This makes endGame act once per
            // round; repeat calls only log.
            if (isPaused) {
                canPlay = isPaused = false;
                clearAllQueues();
                Log.e(logTag34, "gameOver = ");
                Message message1 = Message.obtain();
                message1.what = 10002;
                messageHandler.sendMessage(message1);
            } else {
                Log.e(logTag34, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 牌已出完且牌型满足时结束游戏
     */
    public void checkWin() {
        // The end check runs only after every card is counted and the round has started. The
        // per-kind counts passed to textParser.hasAllCardCounts are thirteen 8s and one 4.
        if (remainingCards == 0 && isStarted) {
            if (textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }
    }

    /**
     * 初始化
     */
    public void initModules() {
        // The modules are created anew each time onStartCommand runs. They must exist before the
        // handler uses them.
        if (actionSender != null) {
            handTracker.toggle();
            tableManager.toggle();
            playerChannel.toggle();
            actionSender.dismiss();
        }
        handTracker = new CardCounterView2(this);
        handTracker.setGameType(initialState);
        handTracker.show();
        tableManager = new CardCounterView(this);
        tableManager.show();
        playerChannel = new FourLeftCardView(this);
        playerChannel.show();
        actionSender = new VoutFourRightView(this);
        actionSender.show();
    }

    /**
     * 重置状态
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
        if (actionSender != null) {
            handTracker.setGameType(initialState);
            tableManager.reset(true);
            playerChannel.clearTexts();
            actionSender.resetLabels();
        }
    }

    /**
     * 暂停各模块
     */
    public void pauseModules() {
        // Pausing covers the same four modules that resumeModules starts again.
        tableManager.hide();
        playerChannel.hide();
        actionSender.hide();
        handTracker.hide();
    }

    /**
     * 恢复各模块
     */
    public void resumeModules() {
        tableManager.show();
        playerChannel.show();
        actionSender.show();
        handTracker.show();
    }

    /**
     * 销毁相关资源
     */
    public void releaseResources() {
        // resetGame runs first, while the modules still exist. Capture objects are then released
        // reader first, then display, then projection, and each is nulled so a second call skips
        // it.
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
        if (actionSender != null) {
            handTracker.toggle();
            tableManager.toggle();
            playerChannel.toggle();
            actionSender.dismiss();
        }
        // This drops queued hand, play and end messages so none run after release.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only being started; binding always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext11 = this;
        Log.e(logTag34, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag34, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // recognizerKey and gameDate come from the starting intent. gameDate is later passed
            // to the expiry check.
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            initModules();
            initServices();
            initHandler();
            Log.e(logTag34, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            //出错关闭
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
