/*
 * Runs a foreground Android service that keeps a running count for an 84-card game from recognized
 * card strings and shows it on four overlay views. Input arrives through onHandCardsReceived,
 * sendPlayedCards and onBottomReady. These filter it and post numbered messages to one Handler,
 * whose callback does all per-card counting. Message 10000 records the own hand, 9999 the opposite
 * player's hand, 10001 a play, 10004 the bottom cards, and 10002 clears the round. onStartCommand
 * has to run before any input arrives, because it builds the views and the Handler that every
 * input path posts to.
 */
package com.ixtazo.mn.yhp.service.parents.xins.Ddz;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.ParentService;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BasesSrDdzSdService extends ParentService {

    private Handler handler;
    private String logTag = "BaseSkService";//日志标签
    private Context context;
    private boolean started = false;
    private boolean shortHandFlag = true;
    private CardCounterView2 cardTracker;//记牌器视图
    private String gameDate;//传递过来的时间
    /**
     * Drops by one for each card counted from hands, bottom cards and plays. checkWinCondition
     * reads zero as every card accounted for. Cases 10002 and 10004 and restartGame set it back to
     * initialCards.
     */
    private int cardsLeft = 84;//剩余扑克牌数量
    private int initialCards = 84;
    private int turnCount = 0;
    private com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView tableRecorder;//桌上的牌
    private FourLeftCardView playerSync;//上家，下家手牌
    private VoutFourRightView roundController;
    /**
     * Passed to the tracker's setGameType whenever a round starts or is cleared; nothing in this
     * class changes it from 1.
     */
    private int dealMode = 1;
    private int colorA = 15131875;
    private int whiteColor = 0xffffff;

    /**
     * Blanks the recognition history inherited from ParentService. The next hand string must then
     * pass the three-read check from scratch and cannot be rejected as a repeat of lastRecord.
     */
    private void resetState() {
        //清空所有记录的牌串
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

    /**
     * onStartCommand calls this only while cardTracker is null; pause, resume, restart and
     * shutdown all assume these four views exist.
     */
    public void startModules() {
        cardTracker = new CardCounterView2(this);
        cardTracker.setGameType(dealMode);
        cardTracker.show();
        tableRecorder = new com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView(this);
        tableRecorder.show();

        playerSync = new FourLeftCardView(this);
        playerSync.show();

        roundController = new VoutFourRightView(this);
        roundController.show();
    }

    /**
     * Returns to the pre-round state without posting a message. Pending queues are cleared first
     * so no stale recognition feeds the new round; then card lists, flags and the count are reset
     * and the views are cleared.
     */
    public void restartGame() {
        //重新开始一局
        clearAllQueues();

        resetState();
        selfTurn = false;
        roundActive = false;  //不在记牌的过程裡面
        playing = false;

        myCardValues = null;
        popCardValues = null;

        cardsLeft = initialCards;
        rightCurrent = "";

        leftCurrent = "";
        lastRecord = "";
        lastOpponent = "";

        cardTracker.setGameType(dealMode);

        tableRecorder.reset(true);
        playerSync.clearTexts();
        roundController.resetLabels();
    }

    public void pauseModules() {
        tableRecorder.hide();
        playerSync.hide();
        roundController.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        tableRecorder.show();
        playerSync.show();
        roundController.show();

        cardTracker.show();
    }

    /**
     * Capture resources are released reader first, then virtual display, then projection. Each is
     * nulled so a second call skips it. Pending Handler messages are dropped so no queued card
     * work touches the views after they are dismissed.
     */
    public void shutdown() {
        restartGame();
        //释放截屏的资源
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
        cardTracker.toggle();
        tableRecorder.toggle();
        playerSync.toggle();
        roundController.dismiss();
        handler.removeCallbacksAndMessages(null);  //清除未处理的消息
        foregroundNotifier.stopForegroundService(this);
    }

    /**
     * Also recomputes heightRatio and widthRatio, the screen size relative to refHeight and
     * refWidth, before writing them to both logs.
     */
    public void logStats() {  //记录日志
        double ratio = (double) screenHeight / screenWidth;
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so a 2340 by 1080 screen gives 2.1666...
        // and logs 2.167.
        BigDecimal bigDecimal = new BigDecimal(ratio).setScale(3, 4);
        double roundedRatio = bigDecimal.doubleValue();

        heightRatio = (double) screenHeight / refHeight;
        widthRatio = (double) screenWidth / refWidth;

        String logMessage = "启动：" + SessionInfo.describe() + "：类型—" + dealMode + "，分辨=" +
                screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + roundedRatio;
        Logger.writeLog(logMessage);
        Logger.logError("记牌器", logMessage);
    }

    /**
     * nextCommand works out, from the position and the raw recognized string, which cards are
     * newly played. An empty result posts nothing. The body is position, comma, cards, and case
     * 10001 splits on the first comma, so positionChar must not contain one.
     */
    public void sendPlayedCards(String positionChar, String rawString) {
        String playedCards = nextCommand(positionChar, rawString);
        if (playedCards.length() > 0) {
            markEFlag(playedCards);
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = positionChar + "," + playedCards;
            handler.sendMessage(msg);
        }
    }

    /**
     * A false argument does nothing; repeated true calls are stopped inside requestBottomCards by
     * its selfTurn guard.
     */
    public void onBottomReady(boolean isReady) {
        //通知获取底牌
        if (isReady) {
            requestBottomCards();
        }
    }

    // 手牌不超过26张时为true
    public boolean canContinue() {
        return shortHandFlag;
    }

    /**
     * Accepts a hand only after the same string arrives on three calls in a row. The first call
     * stores it in pendingCmd, the second in lastSent, and the third passes if it differs from
     * lastRecord, the hand already taken. Reading A, A, A accepts A on the third call; A, A, B, B,
     * B accepts B only on the fifth.
     */
    public void onHandCardsReceived(String handCardData) {
        Logger.writeLog("New手牌：" + handCardData + ",result=" + handCardData.length() + ",SelfcardNum=" + cardCount + "\n\r");
        boolean validHandData = false;
        //同一手牌需连续出现三次才算有效
        if (handCardData.length() > 18 && handCardData.length() < 28) {
            if (pendingCmd.equals(handCardData)) {
                if (this.lastSent.equals(handCardData)) {
                    if (!lastRecord.equals(handCardData)) {//不是同一局
                        validHandData = true;
                    }
                } else {
                    this.lastSent = handCardData;
                }
            } else {
                pendingCmd = handCardData;
            }
        }
        // Runs for every string, including ones rejected above, so any read longer than 26
        // characters turns canContinue false.
        if (handCardData.length() > 26) {
            shortHandFlag = false;
        } else {
            shortHandFlag = true;
        }
        if (validHandData) {
            // The first accepted hand of a round fixes cardCount and lastRecord and sets
            // roundActive. After that, accepted hands are only compared against it, not recorded.
            if (!roundActive) {//开始
                Logger.writeLog("—获取手牌：" + handCardData + ",result=" + handCardData.length() + ",SelfcardNum=" + cardCount + "\n\r");
                cardCount = handCardData.length();
                roundActive = true;
                lastRecord = handCardData;//标记上一将手牌
                markEFlag(handCardData);

                Message msg2 = Message.obtain();
                msg2.what = 10000;
                msg2.obj = handCardData;
                handler.sendMessage(msg2);
            } else {
                Logger.writeLog("—有新手牌：" + handCardData + ",result=" + handCardData.length() + ",SelfcardNum=" + cardCount + "\n\r");
                // A new hand ends the round if it has the recorded length, if it has 19 cards
                // while more than 19 were recorded, or if it has 27 while 19 were recorded.
                // cardCount is not updated on this path.
                if (cardCount == handCardData.length() || (handCardData.length() == 19 && cardCount > 19) || (handCardData.length() == 27 && cardCount == 19)) {
                    // For a drop from 27 to 19 cards, BitmapHelper.isEqual against lastRecord
                    // decides. When it returns true the round goes on; every other match of the
                    // outer test ends the round.
                    if (cardCount == 27 && handCardData.length() == 19) {
                        boolean sameRound_h = BitmapHelper.isEqual(handCardData, lastRecord);
                        if (sameRound_h) {//同一局
                            Logger.writeLog("—同一局-：\n\r");
                            Log.e("提示——", "同一局");
                        } else {
                            endGame();//下一局
                        }
                    } else {
                        endGame();//下一局
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The foreground notification starts here and is stopped only in shutdown.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    //当启动service
    //初始化配置
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // getExtras and getStringExtra throw only when intent is null, as on a sticky restart. In
        // that case exec and the date fall back to MyApp's current game name and stored value.
        try {
            intent.getExtras();
            execCommand = intent.getStringExtra("exec");//在前面的基类中
            gameDate = intent.getStringExtra("gdate");
        } catch (Exception e) {
            e.printStackTrace();
            execCommand = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
        }
        logStats();
        // Views survive repeated start commands; only the first one builds them.
        if (cardTracker == null) {
            startModules();
        }
        initServices();
        // The Handler is rebuilt on every start command. It binds to the calling thread's Looper,
        // the main thread for onStartCommand, so all message cases run there.
        initHandler();

        Log.e(logTag, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);
        // super.onStartCommand already ran once above; this call passes START_STICKY instead of
        // the received flags, and its result is returned.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000://自己手牌
                        AppActions.checkCardExpiry(context, gameDate);
                        myCardsReady = true;//自己手牌获取了
                        String myCardsStr = (String) msg.obj;
                        myCards = myCardsStr;
                        char[] MyCharArray = myCardsStr.toCharArray();
                        int MylineLength = MyCharArray.length;
                        String MyLineString = "";
                        ArrayList<Integer> myCurr = new ArrayList<>();
                        for (char cc : MyCharArray) {
                            int cardValue = cardMatcher.toCardValue(cc);
                            myCurr.add(cardValue);
                        }

                        // An empty hand string leaves the counts and views untouched, though
                        // myCards and myCardsReady were already set above.
                        if (myCurr.size() == 0) {
                            return false;
                        }

                        // The first hand of a round is counted in full; a later one is matched
                        // against it and only the surplus is counted. Known 3 3 5 and new 3 3 5 7
                        // 9 leave 7 9 as bottom cards. myCardValues keeps the first hand.
                        if (myCardValues == null) {
                            myCardValues = myCurr;

                            for (int cardVal : myCardValues) {
                                MyLineString += cardVal + " ";
                                cardTracker.decrementCount(cardVal);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + MyLineString + ", " + myCardValues.size());
                            Logger.logInfo(logTag, "手牌：" + MyLineString + "," + myCurr.size());
                        } else {
                            for (int i = 0; i < myCardValues.size(); i++) {
                                int element = myCardValues.get(i);

                                for (int j = 0; j < myCurr.size(); j++) {
                                    //不用 contains，因为要移除已记录的牌
                                    int element2 = myCurr.get(j);
                                    if (element == element2) {
                                        // remove(j) takes an int index here and drops one
                                        // occurrence per known card, so duplicates cancel only as
                                        // many copies as the first hand held.
                                        myCurr.remove(j);
                                        break;
                                    }
                                }
                            }
                            //底牌
                            for (int cardVal : myCurr) {
                                MyLineString += cardVal + " ";
                                cardTracker.decrementCount(cardVal);
                                cardsLeft--;
                            }
                            Logger.logInfo(logTag, "底牌" + MyLineString);
                        }
                        // The table view is cleared and redrawn with the whole hand string on
                        // every own-hand message.
                        tableRecorder.reset(true);
                        tableRecorder.recordCardString(myCardsStr);
                        playerSync.appendText(cardMatcher.normalizeOcrText(myCardsStr), "mySp");
                        break;
                    case 9999://对家手牌信息
                        String datastring = (String) msg.obj;
                        popCards = datastring;

                        char[] charArray = datastring.toCharArray();
                        int lineLength = charArray.length;
                        String lineString = "";

                        ArrayList<Integer> curr = new ArrayList<>();
                        for (char c : charArray) {
                            int cardValue = cardMatcher.toCardValue(c);
                            curr.add(cardValue);
                        }
                        if (curr.size() == 0) {
                            return false;
                        }
                        // Only the first opposite-hand message of a round is counted. Later ones
                        // are redrawn but never decremented, since this case does no surplus
                        // matching.
                        if (popCardValues == null) {
                            popCardValues = curr;
                            for (int cardVal : popCardValues) {
                                lineString += cardVal + " ";
                                cardTracker.decrementCount(cardVal);
                                cardsLeft--;
                            }

                            Logger.writeLog("：getPopspcards:::" + lineString + ", " + curr.size());
                            Logger.logInfo(logTag, "对家手牌手牌：" + lineString + "," + curr.size());
                        }
                        tableRecorder.reset(true);
                        tableRecorder.recordCardString(datastring);
                        playerSync.appendText(cardMatcher.normalizeOcrText(datastring), "popSp");
                        break;
                    case 10001://出牌
                        String DeskMess = (String) msg.obj;
                        // Splits the body built by sendPlayedCards at its first comma. A position
                        // of pop goes to roundController; any other position goes to playerSync
                        // under that tag.
                        String onDeskCards = DeskMess.substring(DeskMess.indexOf(",") + 1);//对应的牌
                        String local = DeskMess.substring(0, DeskMess.indexOf(","));//local，pop ，my

                        // Collects every card played this round, so checkWinCondition can add the
                        // own hand to it.
                        outCards = outCards + onDeskCards;
                        char[] cArray = onDeskCards.toCharArray();
                        ArrayList<Integer> curr2 = new ArrayList<>();
                        for (char c : cArray) {
                            int cardValue = cardMatcher.toCardValue(c);
                            curr2.add(cardValue);
                        }
                        String commaSL = "";
                        for (int cardVal : curr2) {
                            commaSL += cardVal + " ";
                            cardTracker.decrementCount(cardVal);
                            cardsLeft--;
                        }
                        tableRecorder.recordCardString(onDeskCards);
                        // Display names come from toCardName, separate from the numeric values
                        // used for counting, and are joined with no separator.
                        char[] cArray2 = onDeskCards.toCharArray();
                        ArrayList<String> curr22 = new ArrayList<>();
                        for (char c : cArray2) {
                            String cname = cardMatcher.toCardName(c);
                            curr22.add(cname);
                        }
                        String lineStringABC = "";
                        for (String cardName : curr22) {
                            lineStringABC += cardName;
                        }
                        Logger.writeLog("：出牌—" + commaSL + "，剩余：" + cardsLeft);
                        if (local.equals("pop")) {
                            roundController.appendLabel(lineStringABC, "pop");
                        } else {
                            playerSync.appendText(lineStringABC, local);
                        }
                        Logger.logInfo(logTag, local + "?出牌：" + lineStringABC + " ，剩余：" + cardsLeft);
                        break;
                    case 10002://数据清理
                        Logger.writeLog("：牌结束啦， 出牌：" + outCards.length() + "，" + outCards + "\n");
                        Logger.logInfo(logTag, "牌结束啦:: " + outCards.length() + "，" + outCards);
                        // Clears everything a round builds up, including pendingCmd, lastSent and
                        // lastRecord. The next hand must then pass the three-read check again.
                        roundActive = selfTurn = myCardsReady = playing = false;

                        //重新开始一局
                        popCardValues = myCardValues = null;
                        popCards = myCards = "";
                        cardsLeft = initialCards;
                        outCards = "";
                        hasEMarker = false;
                        turnCount = 0;
                        bottomCardsReady = false;
                        pendingCmd = lastSent = lastRecord = "";
                        resetCardStrings();
                        cardTracker.setGameType(dealMode);
                        tableRecorder.reset(true);//清空屏幕
                        playerSync.clearTexts();
                        roundController.resetLabels();
                        lastCards = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003://牌值扫描
                        Logger.logInfo(logTag, "牌值扫描:: ");
                        break;
                    case 10004://底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag, "获取底牌:: ");

                        // Card lists and the count are reset so that case 10000 counts the own
                        // hand that follows in full, bottom cards included.
                        roundActive = false;//不在记牌的过程裡面
                        myCardValues = null;//自己手牌重新置空
                        popCardValues = null;

                        cardsLeft = initialCards;
                        outCards = "";
                        hasEMarker = false;
                        bottomCardsReady = true;
                        selfTurn = true;
                        // Chained assignment: lastRecord and leftCurrent both take rightCurrent's
                        // value.
                        lastRecord = leftCurrent = rightCurrent;
                        cardTracker.setGameType(dealMode);
                        tableRecorder.reset(true);//清空屏幕
                        playerSync.clearTexts();
                        roundController.resetLabels();
                        resetCardStrings();

                        break;
                }
                return false;
            }
        });
    }

    /**
     * Returns at once while selfTurn is set, so repeats are ignored until a reset clears it. It
     * sleeps one second on the calling thread before posting 10004. If that sleep is interrupted,
     * the catch is reached and nothing is posted, though selfTurn stays set.
     */
    public void requestBottomCards() {
        try {
            if (selfTurn) {
                return;//防止过度开启
            }
            selfTurn = true;
            roundActive = false;//不在记牌的过程裡面
            Thread.sleep(1000);//延迟
            Message msg2 = Message.obtain();
            msg2.what = 10004;
            handler.sendMessage(msg2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proceeds only if an own hand was recorded since the last reset, since only case 10000 sets
     * myCardsReady. The flag is cleared before 10002 is posted, so a second call in the same round
     * returns early.
     */
    public void endGame() {//下一局开始
        try {
            if (!myCardsReady) {
                Log.e(logTag, "gameOver = 重复 ");
                return;
            }
            myCardsReady = false;
            clearAllQueues();
            Log.e(logTag, "gameOver = ");
            Message msg2 = Message.obtain();
            msg2.what = 10002;
            handler.sendMessage(msg2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The required counts sum to 84, matching initialCards. The round ends only when the count has
     * reached zero while a round is active and the played cards plus the own hand pass that check.
     */
    public void checkWinCondition() {
        if (cardsLeft == 0 && roundActive) {
            String allMyCards = outCards + myCards;
            if (cardMatcher.hasAllCardCounts(allMyCards, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                endGame();
            }
        }
    }
}
