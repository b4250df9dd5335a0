/*
 * A started service that turns recognized card strings into a running count of cards not yet seen,
 * and shows them on four views. The recognition callbacks onResult, onOpponentCards and onData
 * accept a string, in the first two cases only after three identical reads. They then post message
 * codes 9999, 10000, 10001, 10002 or 10004 to a single Handler, whose callback updates the counter
 * view, remainingCards and the text displays. onStartCommand must run initModules and initHandler
 * before any callback fires, because the callbacks use the views and the handler without null
 * checks. Game-over and bottom-card messages reset state inherited from LaySiService so that
 * counting restarts from 108.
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
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

public class B_SkqbService extends LaySiService {

    /**
     * Gets one decrementCount call per recognized card, and setGameType(initialMode) on every
     * reset.
     */
    private CardCounterView2 cardCounter;

    private CardCounterView handDisplay;

    /**
     * Receives card text tagged with a seat key ("popSp", "mySp" or the seat given to onData), and
     * is cleared on every reset.
     */
    private FourLeftCardView playerInfo;

    /**
     * Shows only plays from seat "pop". It is built last in initModules, so onStartCommand treats
     * a non-null value as proof that all four views exist.
     */
    private VoutFourRightView cardDisplay;

    private String tag = "B_SkqbService";

    private boolean running = false;

    // 游戏状态标记
    private boolean gameActive = true;

    // 牌库统计
    protected int remainingCards = 27 * 4;

    /**
     * Equals 27 * 4, the value remainingCards starts from. Every reset restores remainingCards
     * from it, and each deducted card lowers it by one: a 27-card hand and then a 3-card play
     * leave 108 - 30 = 78.
     */
    private int initialCardCount = 108;

    private int playCount = 0;

    // 游戏类型标识
    private int initialMode = 1;

    private int grayColor = 15131875;

    private int whiteColor = 16777215;

    // 组件初始化
    public void initModules() {
        // Each view is created with this service as its context and is shown at once; the game
        // type is set before the counter is shown.
        cardCounter = new CardCounterView2(this);
        cardCounter.setGameType(initialMode);
        cardCounter.show();
        handDisplay = new CardCounterView(this);
        handDisplay.show();
        playerInfo = new FourLeftCardView(this);
        playerInfo.show();
        cardDisplay = new VoutFourRightView(this);
        cardDisplay.show();
    }

    // =============== Handler处理机制 ===============
    private Handler handler = null;

    // =============== 服务生命周期管理 ===============

    private Context context = null;

    /**
     * Taken from the "gdate" extra and passed to AppActions.checkCardExpiry when messages 10000
     * and 10002 are handled.
     */
    private String gameDate;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected, so the service is driven only through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the AppActions.checkCardExpiry calls made inside the handler callback.
        context = this;
        Log.e(tag, "onCreate");
    }

    protected int cardLimit = 40;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // Any setup exception releases views and capture objects, then stops all services. A null
        // intent on restart throws at the next line and takes this path.
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            logDisplayInfo();

            // The views are built once per service instance, but initServices and initHandler run
            // on every start command, so each start replaces the handler.
            if (cardDisplay == null) {
                initModules();
            }

            initServices();//初始化服务
            initHandler();//初始化消息机制
            Log.e(tag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // Calls the parent onStartCommand a second time, now with flags set to 1, and returns that
        // result.
        return super.onStartCommand(intent, 1, startId);
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // A Handler made without a Looper binds to the current thread's looper, which is the main
        // thread in onStartCommand. Messages posted from the recognition callbacks are therefore
        // handled there, one at a time.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 9999:
                        // 对家手牌
                        String popLog = "";

                        String getPopspcard = (String) msg.obj;
                        extraTextB = getPopspcard;

                        // Each character becomes one card value, so a 27-character string yields
                        // 27 values.
                        char[] getPopspcards = getPopspcard.toCharArray();

                        ArrayList<Integer> popSps = new ArrayList<Integer>();
                        for (char c : getPopspcards) {
                            popSps.add(textParser.toCardValue(c));
                        }

                        // 牌数验证
                        if (popSps.size() == 0) {
                            break;
                        }
                        // 更新缓存和计数
                        if (historyB == null) {
                            historyB = popSps;

                            for (int card : popSps) {
                                popLog += card + " ";
                                cardCounter.decrementCount(card);
                                remainingCards--;
                            }
                            // 记录日志
                            Logger.writeLog("：getPopspcards:::" + popLog + ", " + popSps.size());
                            Logger.logInfo(tag, "对家手牌手牌：" + popLog + "," + popSps.size());
                        }

                        handDisplay.reset(true);
                        handDisplay.recordCardString(getPopspcard);
                        playerInfo.appendText(textParser.normalizeOcrText(getPopspcard), "popSp");
                        break;
                    case 10000:
                        // 自己手牌与底牌
                        String logm = "";

                        AppActions.checkCardExpiry(context, gameDate);

                        // Marks that a hand has been taken; onGameOver posts 10002 only while this
                        // is true.
                        isPaused = true;
                        String getSelfCard = (String) msg.obj;
                        lastText = getSelfCard;

                        char[] getSelfCards = getSelfCard.toCharArray();

                        ArrayList<Integer> mySps = new ArrayList<Integer>();
                        for (char c : getSelfCards) {
                            mySps.add(textParser.toCardValue(c));
                        }

                        // 牌数验证
                        if (mySps.size() == 0) {
                            break;
                        }
                        // 更新缓存和计数
                        if (historyA == null) {
                            // The first confirmed hand of the round is stored and every card in it
                            // is deducted.
                            historyA = mySps;

                            for (int card : mySps) {
                                logm += card + " ";
                                cardCounter.decrementCount(card);
                                remainingCards--;
                            }
                            // 记录日志
                            Logger.writeLog("：getSelfCARD:::" + logm + ", " + mySps.size());
                            Logger.logInfo(tag, "手牌：" + logm + "," + mySps.size());
                        } else {
                            // 去掉原有手牌，剩下的即为底牌
                            for (int index = 0; index < historyA.size(); index++) {
                                int num2 = historyA.get(index);
                                for (int m = 0; m < mySps.size(); m++) {
                                    int num1 = mySps.get(m);
                                    if (num2 == num1) {
                                        mySps.remove(m);
                                        break;
                                    }
                                }
                            }

                            for (int card : mySps) {
                                logm += card + " ";
                                cardCounter.decrementCount(card);
                                remainingCards--;
                            }
                            Logger.logInfo(tag, "底牌" + logm);
                        }

                        // The displays always show the full string, whichever branch ran above.
                        handDisplay.reset(true);
                        handDisplay.recordCardString(getSelfCard);
                        playerInfo.appendText(textParser.normalizeOcrText(getSelfCard), "mySp");
                        break;
                    case 10001:
                        // 出牌处理
                        String getPopsp = (String) msg.obj;
                        // The object is "seat,cards" as built by onData, split at the first comma:
                        // "pop,AK" gives seat "pop" and cards "AK". A string with no comma gives
                        // index -1, and substring(0, -1) throws.
                        int index = getPopsp.indexOf(",");
                        String popsps = getPopsp.substring(index + 1);

                        String pops = getPopsp.substring(0, index);

                        // Collects every played card string for the round; CardRules.isNewPlay,
                        // checkWin and the game-over log read it.
                        pendingText = pendingText + popsps;

                        char[] getPopspArr = popsps.toCharArray();
                        ArrayList<Integer> popSp = new ArrayList<Integer>();
                        String loggetPopspArr = "";

                        for (char c : getPopspArr) {
                            popSp.add(textParser.toCardValue(c));
                        }

                        // Played cards are deducted directly, with no matching against any stored
                        // hand.
                        for (int num : popSp) {
                            loggetPopspArr += num + " ";
                            // 更新计数
                            cardCounter.decrementCount(num);
                            remainingCards--;
                        }

                        handDisplay.recordCardString(popsps);
                        char[] xsCards = popsps.toCharArray();
                        ArrayList<String> xscardArrList = new ArrayList<>();
                        for (char card : xsCards) {
                            xscardArrList.add(textParser.toCardName(card));
                        }
                        String xscardA = "";
                        for (String ca : xscardArrList) {
                            xscardA += ca;
                        }
                        Logger.writeLog("：出牌—" + loggetPopspArr + "，剩余：" + remainingCards);

                        // Plays from seat "pop" go to cardDisplay; every other seat goes to
                        // playerInfo under its own key.
                        if (pops.equals("pop")) {
                            cardDisplay.appendLabel(xscardA, "pop");
                        } else {
                            playerInfo.appendText(xscardA, pops);
                        }
                        Logger.logInfo(tag, pops + "?出牌：" + xscardA + " ，剩余：" + remainingCards);
                        break;
                    case 10002:
                        // 游戏结束清理

                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);

                        // Clears the round's flags and texts. With historyA and historyB null, the
                        // next 9999 and 10000 deduct again, and empty codeText fields restart the
                        // three-read confirmation in onResult.
                        isPaused = false;
                        isReady = isBusy = isCapturing = false;

                        isStarted = false;

                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        playCount = 0;
                        codeTextB = codeTextC = codeText = "";
                        resetSwipeState();

                        cardCounter.setGameType(initialMode);
                        handDisplay.reset(true);
                        playerInfo.clearTexts();
                        cardDisplay.resetLabels();

                        textBuffer = extraTextA = "";

                        // Expiry is checked again once a round has ended.
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;

                    case 10004:
                        // 获取底牌

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        // The bottom-card phase clears only the self hand and restores the total,
                        // while historyB and isBusy are kept. So the next 10000 deducts the whole
                        // hand again from 108.
                        isStarted = false;
                        historyA = null;  //手牌
                        remainingCards = initialCardCount;

                        pendingText = "";
                        hasSpecialMark = false;


                        // With isReady true, requestBottomCards posts nothing more until 10002 or
                        // resetGame clears it.
                        isReady = isCapturing = true;
                        // codeTextC takes rightTextC's value, which changes the string onResult
                        // treats as already handled.
                        leftTextC = codeTextC = rightTextC;


                        cardCounter.setGameType(initialMode);
                        handDisplay.reset(true);
                        playerInfo.clearTexts();
                        cardDisplay.resetLabels();
                        extraTextA = "";

                        resetSwipeState();

                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }



    public void onResult(String s) {


        int curLen = s.length();
        boolean isBlackRegion = false;
        // A 27-character read is confirmed on its third identical arrival, unless it equals
        // codeTextC. For reads s, s, s: the first sets codeText, the second sets codeTextB, and
        // the third confirms.
        if (s.length() == 27) {
            // 连续识别到相同且未处理过的手牌才确认
            if (codeText.equals(s)) {
                if (codeTextB.equals(s)) {
                    if (!codeTextC.equals(s)) {
                        isBlackRegion = true;
                    }
                } else {
                    codeTextB = s;
                }
            } else {
                codeText = s;
            }
            if (isBlackRegion) {
                // The first confirmation of a round posts 10000 and then calls prepareTurn on this
                // thread. A later confirmed read of the same length ends the round through
                // onGameOver. Setting codeTextC stops the same string from confirming twice.
                if (!isStarted) {
                    textLength = s.length();// 记录手牌长度
                    isStarted = true;
                    codeTextC = s;

                    markSpecial(s);

                    //刷新UI
                    Message msg1 = Message.obtain();
                    msg1.what = 10000;
                    msg1.obj = s;
                    handler.sendMessage(msg1);
                    if (s.length() == 27) {
                        prepareTurn(true);
                    }
                } else if (s.length() == textLength) {
                    onGameOver();
                }
            }

            // Logs each new unconfirmed string once; extraTextA holds the one last logged.
            if (!s.equals(codeTextC)) {
                if (!s.equals(extraTextA)) {
                    Log.e("提示——", "siDdz—FindSP：" + s + ",newLen=" + curLen + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length());
                    Logger.writeLog("siDdz—FindSP：" + s + ",newLen=" + curLen + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length());
                    extraTextA = s;
                }
            }
        }
    }

    /**
     * CardRules.isNewPlay compares cards with lastText and pendingText. Accepted cards go through
     * parseSwipe, and only a non-empty result is posted as "seat,cards".
     */
    public void onData(String seat, String cards) {
        if (CardRules.isNewPlay(lastText, pendingText, cards)) {
            String s3 = parseSwipe(seat, cards);
            if (s3.length() > 0) {
                markSpecial(s3);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat + "," + s3;
                handler.sendMessage(msg);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + cards);
            Log.e("重复预测", "牌值=" + cards);
        }
    }

    /**
     * Only a true flag leads on to the bottom-card request.
     */
    public void prepareTurn(boolean flag) {
        if (flag) {
            requestBottomCards();
        }
    }

    /**
     * Setting isBusy here stops onOpponentCards from posting 9999, and isReady stops
     * requestBottomCards from posting 10004, until a reset clears them.
     */
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = true;
            isBusy = true;
        }
    }

    public void onOpponentCards(String s) {
        // 对家手牌按序检测

        int curLen = s.length();
        Logger.writeLog("New对家手牌：" + s + ",result=" + curLen + ",SelfcardNum=" + textLength + "\n\r");
        boolean isBlackRegion = false;
        // Uses the same three-read confirmation as onResult, with bottomTextA, bottomTextB and
        // bottomTextC. Reads of any other length never confirm.
        if (s.length() == 27) {
            if (bottomTextA.equals(s)) {
                if (bottomTextB.equals(s)) {
                    if (!bottomTextC.equals(s)) {
                        isBlackRegion = true;
                    }
                } else {
                    bottomTextB = s;
                }

            } else {
                bottomTextA = s;
            }
        }
        if (isBlackRegion) {
            // isBusy allows at most one 9999 message per round. Message 10002 and resetGame clear
            // it; 10004 does not.
            if (!isBusy) {
                Logger.writeLog("—获取对家手牌：" + s + ",result=" + curLen + ",SelfcardNum=" + textLength + "\n\r");
                isReady = true;
                isBusy = true;
                bottomTextC = s;
                markSpecial(s);

                Message msg = Message.obtain();
                msg.what = 9999;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        }
    }

    public void requestBottomCards() {
        // 底牌确认

        try {
            // Runs only once per round. The 1-second sleep blocks the thread that called onResult,
            // and 10004 is queued after the 10000 posted just before it, so the hand is deducted
            // before the total is reset.
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);

                Message msgbury = Message.obtain();
                msgbury.what = 10004;
                handler.sendMessage(msgbury);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGameOver() {
        // 游戏结束

        try {
            // isPaused becomes true only while a 10000 message is handled, so this posts 10002 at
            // most once per hand. If it runs before that message is handled, it only logs a
            // repeat.
            if (this.isPaused) {
                gameActive = false;
                this.isPaused = false;

                // Queues are cleared before the reset message is posted.
                clearAllQueues();

                Log.e(tag, "gameOver = ");
                Message msgbury = Message.obtain();
                msgbury.what = 10002;
                handler.sendMessage(msgbury);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkWin() {
        // 牌已出完时结束本局

        if (remainingCards == 0 && isStarted) {
            if (textParser.hasAllCardCounts(pendingText + lastText
                    , 8, 8, 8,
                    8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }

    }

    /**
     * Runs on the calling thread, not through the handler. Unlike 10002, it also empties
     * rightTextC, leftTextC, codeTextC and bottomTextC.
     */
    public void resetGame() {
        // 游戏重置
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null;
        remainingCards = initialCardCount;
        rightTextC = leftTextC = codeTextC = bottomTextC = "";

        cardCounter.setGameType(initialMode);
        handDisplay.reset(true);
        playerInfo.clearTexts();
        cardDisplay.resetLabels();
    }

    public void pauseModules() {
        // 隐藏控制

        handDisplay.hide();
        playerInfo.hide();
        cardDisplay.hide();
        cardCounter.hide();
    }

    public void resumeModules() {
        // 显示控制

        handDisplay.show();
        playerInfo.show();
        cardDisplay.show();
        cardCounter.show();
    }

    /**
     * Called from both onStartCommand's catch block and onDestroy, so it has to work whether or
     * not setup finished.
     */
    public void releaseResources() {
        // 服务销毁

        if (cardCounter != null && handDisplay != null && playerInfo != null && cardDisplay != null) {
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

        if (cardCounter != null) {
            cardCounter.toggle();
        }
        if (handDisplay != null) {
            handDisplay.toggle();
        }
        if (playerInfo != null) {
            playerInfo.toggle();
        }
        // The first three views are toggled, while cardDisplay is dismissed.
        if (cardDisplay != null) {
            cardDisplay.dismiss();
        }

        // Drops queued messages so no handler case touches views after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The parent's teardown runs first, and then this service's views, capture objects and
        // handler are released.
        releaseResources();
    }
}
