/*
 * Tracks cards in a card game from screen-recognition strings and shows the counts in four overlay
 * views. onResult watches full hand reads and starts a round after three identical reads in a row.
 * onData passes each accepted play to the handler as "seat,cards". requestBottomCards and endGame
 * post messages that reset state, and all of them go through the Handler built in initHandler,
 * which changes the counters, buffers and views on one thread. onStartCommand must build the views
 * before the handler, and it must build the handler before any result arrives, because every
 * message case uses both.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.card.view2.CardCounterView;
import com.ixtazo.mn.yhp.card.view2.CardTrackerView;

import java.util.ArrayList;

public class B_WaKenService extends LaySanService {

    private String logTag8 = "B_WaKenService";
    /**
     * Set to totalCards by messages 10002 and 10004 and by resetGame. It drops by one for each
     * card counted in messages 10000 and 10001, and checkEndOfRound only ends the round once it
     * reaches 0.
     */
    private int cardsLeft = 52; //Remaining cards on the table
    private int totalCards = 52;  //Total number of cards in use
    private int handSize = 20;
    private CardTrackerView cardDealer;
    private CardCounterView tableController;
    private RecordView leftSeatController;
    private RightCardView rightSeatController;




    @Override
    public void initHandler() {
        // 接收刷新数据
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the Looper of the calling thread, so messages are handled on
        // the thread that ran onStartCommand. Because all state changes happen inside
        // handleMessage, they run one after another and never in parallel.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000://手牌
                        AppActions.checkCardExpiry(appContext, sourceName);///检测是否过期
                        // Setting ignoreFlag arms endGame, which posts the end message 10002 only
                        // while this flag is true. This means a round ends at most once for each
                        // hand that is taken.
                        ignoreFlag = true;//排除重复
                        prefixBuffer = (String) msg.obj;
                        // Each character is one card, and ocrEngine turns each into an int value.
                        // The list S keeps the read order, and repeated values stay in it.
                        char[] bottomCards = prefixBuffer.toCharArray();
                        int cardNumber = bottomCards.length;
                        ArrayList<Integer> S = new ArrayList<>();
                        for (char cCard : bottomCards) {
                            int iCard = ocrEngine.toCardValue(cCard);
                            S.add(iCard);
                        }
                        if (S.size() != 0) {
                            String casStr = "";
                            if (digitCodes == null) {
                                // digitCodes holds the same list as S. S is not changed after this
                                // in this branch.
                                digitCodes = S;
                                for (int nCard : S) {
                                    casStr += nCard + " ";
                                    cardDealer.removeCard(nCard);//加入纸牌
                                    cardsLeft--;  //reduce left card
                                }
                            } else {
                                // For a later hand in the same round, each value in digitCodes
                                // removes one equal entry from S, so only cards new since the
                                // first hand get counted. For example, digitCodes [3,5,5] and S
                                // [3,5,5,7] leave S as [7], and cardsLeft drops by 1.
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int aiCard = digitCodes.get(i);
                                    for (int ni = 0; ni < S.size(); ni++) {
                                        int niCard = S.get(ni);
                                        if (aiCard == niCard) {
                                            S.remove(ni);
                                            break;
                                        }
                                    }
                                }
                                for (int nCard : S) {
                                    casStr += nCard + " ";
                                    cardDealer.removeCard(nCard);//加入纸牌
                                    cardsLeft--;  //reduce left card
                                }
                                Logger.logInfo(logTag8, "底牌" + casStr);
                            }
                            // The middle view is reset and then given the whole hand string, not
                            // just the new cards.
                            tableController.resetCards(true);//添加
                            tableController.setCards(prefixBuffer);//添加
                            Logger.logInfo(logTag8, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());
                        }

                        break;
                    case 10001://白方出牌
                        String outStrs = (String) msg.obj;
                        // msg.obj has the form "seat,cards", as built in onData. For "left,ab",
                        // OtStr becomes "ab" and XYZf becomes "left". OtStr is added to
                        // textBuffer, which onData and checkEndOfRound both read.
                        String OtStr = outStrs.substring(outStrs.indexOf(",") + 1);
                        textBuffer += OtStr;
                        char[] outStr = OtStr.toCharArray();
                        ArrayList<Integer> T = new ArrayList<>();
                        for (char cCard : outStr) {
                            int icard = ocrEngine.toCardValue(cCard);
                            T.add(icard);
                        }
                        String casStr = "";
                        for (int nCard : T) {
                            casStr += nCard + " ";
                            cardDealer.removeCard(nCard);//加入纸牌
                            cardsLeft--;
                        }
                        tableController.setCards(OtStr);
                        String CStrst = (String) msg.obj;
                        String XYZf = CStrst.substring(0, CStrst.indexOf(","));
                        char[] outStrc = OtStr.toCharArray();
                        ArrayList<String> ut = new ArrayList<>();
                        for (char cCardu : outStrc) {
                            ut.add(ocrEngine.toCardName(cCardu));
                        }
                        String casStr2 = "";
                        for (String atg : ut) {
                            casStr2 += atg;
                        }
                        // Every seat's cards are counted, but only "right" and "left" add a line
                        // to a side view.
                        if (XYZf.equals("right")) {
                            rightSeatController.appendText(casStr2, "right");//右边打牌记录
                        }
                        if (XYZf.equals("left")) {
                            leftSeatController.addRecord(casStr2, "left");//左边打牌记录
                        }
                        Logger.writeLog("C_" + XYZf + "=" + casStr2 + ", SY=" + cardsLeft);
                        Logger.logInfo(logTag8, XYZf + "?出：" + casStr2 + " ，余：" + cardsLeft);
                        break;
                    case 10002://结束
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag8, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // This is a full reset for the round. Clearing ready lets
                        // requestBottomCards wait and post 10004 again, and clearing active lets
                        // onResult start a new round.
                        ignoreFlag = ready = active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        cardsLeft = totalCards;
                        textBuffer = "";  //played cards
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = pendingText = leftBuffer = leftLast = leftPrev2 = leftPrev
                                = rightLast = rightPrev2 = rightPrev = lastText = "";
                        cardDealer.setCardType(recognizerType);//清除牌
                        tableController.resetCards(true);
                        leftSeatController.clearText();
                        rightSeatController.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);///检测是否过期
                        break;
                    case 10003:
                        Logger.logInfo(logTag8, "牌值扫描:: ");
                        break;
                    case 10004://重新的初始
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag8, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        cardsLeft = totalCards;
                        textBuffer = "";  //played cards
                        hasEmark = false;
                        // ready may already be true, because requestBottomCards sets it before
                        // posting this message. ignoreFlag is not touched here, so an armed
                        // endGame still works.
                        ready = true;//发牌完毕
                        enabled = true;//已定为游戏中
                        // Chained assignment: both take rightLast's value.
                        pendingText = leftLast = rightLast;//随时随地都同步
                        lastText = "";
                        cardDealer.setCardType(recognizerType);//清除牌
                        tableController.resetCards(true);
                        leftSeatController.clearText();
                        rightSeatController.clearText();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String cards) {
        // Every "E" is stripped before the length checks. Only reads longer than 14 characters do
        // anything, and only those of 16 to 20 characters can become a hand.
        cards = cards.replaceAll("E", "");//去除首尾
        if (cards.length() > 14) {
            // 检测所有的玩家手牌数量
            if (cards.length() > 15 && (cards.length() < 21)) {
                // Identical reads move through aliasBuffer, then leftBuffer, then the check. For
                // example, three reads "X","X","X" set aliasBuffer, then leftBuffer, then jisan,
                // unless "X" is the confirmed pendingText. A different read in between starts the
                // count again from aliasBuffer.
                boolean jisan = false;
                if (aliasBuffer.equals(cards) == true) {
                    if (leftBuffer.equals(cards)) {
                        if (!pendingText.equals(cards)) {
                            jisan = true;    // 只有第3次连续相同，且与上局不同时才刷新!
                        }
                    } else {// 只有第二次有效
                        leftBuffer = cards;
                    }
                } else {// 只有第一次有效
                    aliasBuffer = cards;
                }
                if (jisan) {
                    if (active == false) {
                        // The first stable hand of a round sets active, stores the hand in
                        // pendingText, and posts message 10000 with it.
                        resultLength = cards.length();
                        active = true;//启动游戏
                        pendingText = cards;
                        markIfE(cards); //标记设置
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cards;
                        handler.sendMessage(msg);
                    } else {///游戏中检测
                        // While a round is active, a stable new hand of 16 to 20 characters either
                        // counts as the same round and is only logged, or it ends the round
                        // through endGame.
                        if (matchesLength(cards, 16, 20)) {
                            if (isLengthMatch(cards, 16, 20)) {
                                Logger.writeLog("—NEWSP：SAMES" + "\n\r");
                                Log.e("提示——", "同一局," + cards + "," + resultLength);
                            } else {
                                endGame();
                            }
                        }
                    }
                }
            }

            //如果与已确认的手牌或上次记录的相同则不再记入
            if (!cards.equals(pendingText)) {
                if (!cards.equals(lastText)) {
                    String caCR = "sanDdz—FindSP：" + cards +
                            ",newLen=" + cards.length() + ",BAK="
                            + pendingText
                            + ",oldLen=" + pendingText.length();
                    Log.e("提示——", caCR);
                    Logger.writeLog(caCR);
                    lastText = cards;
                }
            }
        }
    }

    @Override
    public void onData(String seat, String cards) {
        // 出牌检测
        cards = cards.replaceAll("E", "");
        // A play is only considered while a round is active and its bottom cards are set.
        // CardRules.isNewPlay must also accept it against leftBuffer and the played-cards string.
        if (active && ready &&
                CardRules.isNewPlay(leftBuffer, textBuffer,
                        cards)) {//检测合理性
            String steck = recognizeSwipe(seat, cards);
            // The result is checked both before and after trim, so an empty string or one made
            // only of whitespace posts nothing.
            if (steck.length() > 0) {
                steck = steck.trim();
                if (steck.length() != 0) {
                    markIfE(steck); //标记设置
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = seat + "," + steck;
                    handler.sendMessage(msg);
                }
            }
        }

    }

    @Override
    public void setGameStarted(boolean started) {
        // Passing false does nothing. Only a start triggers the wait and the reset message.
        if (started) {//重新发牌
            requestBottomCards();
        }
    }

    @Override
    public void requestBottomCards() {
        try {
            // The wait runs on the calling thread: 1600 ms, 1200 ms or 1000 ms depending on the
            // game. Setting ready makes repeat calls do nothing until a reset clears it. An
            // interrupted sleep leaves ready false.
            if (ready == false) {
                // This sleep blocks the calling thread. If it is the handler's thread, queued
                // messages wait until the sleep ends.
                if (resultBuffer == "wlddz" || (candidateText.contains("Child_WlDdz")) == true) {
                    Thread.sleep(1600);
                } else {
                    if (resultBuffer == "ttddz") {
                        Thread.sleep(1200);
                    } else {
                        Thread.sleep(1000);
                    }
                }
                ready = true;//发牌完毕
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception ek) {
            ek.printStackTrace();
        }
    }

    /**
     * It is called from onResult and from checkEndOfRound. The queues are cleared before 10002 is
     * posted, so the reset is not followed by older queued input.
     */
    public void endGame() {
        try {
            // ignoreFlag makes this one-shot. Later calls in the same round only log "重复".
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(logTag8, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(logTag8, "gameOver = " + "重复 ");
            }
        } catch (Exception ek) {
            ek.printStackTrace();
        }

    }

    @Override
    public void checkEndOfRound() {
        // All three conditions must hold together: no cards left, a round active, and the played
        // plus hand strings passing ocrEngine.hasAllCardCounts with the count arguments shown.
        if (this.cardsLeft == 0 && this.active && ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0)) {
            endGame();
        }
    }

    @Override
    public void initComponents() {

        // The views are made in this order, with rightSeatController last. releaseResources relies
        // on that field being non-null to know that all four exist.
        this.cardDealer = new CardTrackerView(this);//发牌器
        cardDealer.setCardType(recognizerType);//显示
        cardDealer.show();
        this.tableController = new CardCounterView(this);//中间窗口
        tableController.show();
        this.leftSeatController = new RecordView(this);//左边窗口
        leftSeatController.show();
        this.rightSeatController = new RightCardView(this);//右边窗口
        rightSeatController.show();
    }

    @Override
    public void resetGame() {
        // Unlike message 10002, this runs on the calling thread at once and does not go through
        // the handler. It also leaves textBuffer and lastText as they are in this method.
        clearAllQueues();
        resetState();
        ready = active = false;
        pendingText = leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev
                = rightLast = rightPrev2 = rightPrev = "";
        digitCodes = null;
        cardsLeft = totalCards;
        cardDealer.setCardType(recognizerType); //清除上局纸牌
        tableController.resetCards(true);
        leftSeatController.clearText();
        rightSeatController.clearText();
    }

    @Override
    public void pauseModules() {
        tableController.hide();
        leftSeatController.hide();
        rightSeatController.hide();
        cardDealer.hide();
    }

    @Override
    public void resumeModules() {
        tableController.show();
        leftSeatController.show();
        rightSeatController.show();
        cardDealer.show();
    }

    @Override
    public void releaseResources() {
        // Checking rightSeatController skips the view work when initComponents never finished,
        // because all four views touched below are only set there.
        if (rightSeatController != null) {
            resetGame();
        }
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
        if (rightSeatController != null) {
            // The first three views are toggled, while the right view is dismissed instead.
            cardDealer.toggle();
            tableController.toggle();
            leftSeatController.toggle();
            rightSeatController.dismiss();
        }
        if (handler != null) {
            // Pending messages are dropped so that no message case runs against views that have
            // been released.
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only run through startService and onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
        Log.e(this.logTag8, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        Log.i(this.logTag8, " onStartCommand  flags=" + i + " startId=" + j);
        super.onStartCommand(intent, i, j);
        try {
            // A null intent throws here, and the catch then releases resources, stops the services
            // and writes the error to the log.
            intent.getExtras();
            this.sourceKey = intent.getStringExtra("exec");//执行体
            this.sourceName = intent.getStringExtra("gdate");//时间参数
            this.candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // The views are created only once across repeated start commands. The handler is
            // created after capture starts, and only if it is missing.
            if (cardDealer == null) {
                initComponents();
            }
            startForegroundCapture();
            if (handler == null) {
                initHandler();
            }
            Log.e(this.logTag8, "onStartCommand，stringVal=" + this.sourceKey + "，gtimes=" + this.sourceName);
        } catch (Exception cm) {
            releaseResources();
            cm.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + cm);
            Logger.writeLog("—异常关闭：" + cm + "\n\r");
        }
        // super.onStartCommand is called a second time here, with 1 passed in place of the
        // incoming flags, and its result is what gets returned.
        return super.onStartCommand(intent, 1, j);
    }

}
