/*
 * Runs a 108-card game tracker as an Android service, keeping count of the cards still unseen and
 * showing them in four overlay views. Screen readings arrive through onResult (the player's own
 * 27-card hand) and onData (cards a seat has played). Both turn accepted readings into Message
 * codes that initHandler's handler applies on its thread: 10000 records a hand, 10001 a play,
 * 10002 resets after a round, and 10004 prepares for new bottom cards. The isPaused flag is set
 * when a hand is recorded and cleared by onGameOver, so each round ends at most once.
 * onStartCommand must run first, because it creates the views and the handler that the other
 * methods use.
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
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_WskService extends LaySiService {
    private String logTag33 = "B_WskService";
    private boolean isPaused2;  //暂停
    private boolean gameActive;//默认游戏尚未结束。
    protected int cardHeight;
    protected int remainingCards;
    private int totalCards;// 该扑克游戏必须 108张牌
    private int handCount;
    private int initialState;//游戏类型
    private int highlightColor;
    private int textColor;
    private CardCounterView2 handDisplay;
    private CardCounterView scoreTracker;
    private FourLeftCardView playSender;
    private VoutFourRightView popController;
    private Handler messageHandler;
    private String gameDate;

    private Context appContext10;

    public B_WskService() {
        isPaused2 = false;//暂停
        gameActive = true;//默认游戏尚未结束。
        cardHeight = 40;
        // Starts at the full 108-card count and is lowered once per card seen. checkWin reads it
        // as 0 once every card has been accounted for.
        remainingCards = 108;
        totalCards = 108;
        handCount = 0;
        initialState = 1;
        highlightColor = 0xe6e4e3;
        textColor = 0xFFFFFF;
    }

    /**
     * Runs its body only once until the 10002 reset clears hasSpecialMark again. It marks the
     * tracker ready.
     */
    public void onOpponentHidden() {
        if (!hasSpecialMark) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = true;
            hasSpecialMark = true;
        }
    }


    /**
     * Only 27-character readings are considered, which is one quarter of 108 cards. A reading must
     * come in three times in a row before it counts. The first new value goes to codeText, a
     * repeat goes to codeTextB, and a third match that differs from codeTextC sets codeDuplicate.
     * codeText and codeTextB must not be null here.
     */
    public void onResult(String cards) {
        if (cards.length() == 27) {
            boolean codeDuplicate = false;
            if (codeText.equals(cards)) {
                if (codeTextB.equals(cards)) {
                    if (codeTextC.equals(cards)) {

                    } else {
                        codeDuplicate = true;
                    }
                } else {
                    codeTextB = cards;
                }
            } else {
                codeText = cards;
            }
            if (codeDuplicate) {
                // The first stable reading of a round starts it. It is stored in codeTextC and
                // handed to the handler as message 10000.
                if (!isStarted) {
                    textLength = cards.length();
                    isStarted = true;
                    codeTextC = cards;
                    markSpecial(cards);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = cards;
                    messageHandler.sendMessage(msg);
                } else {
                    // Once the round has started, a stable reading that differs from the recorded
                    // hand ends the round.
                    if (!(cards.length() == codeTextC.length() && cards.equals(codeTextC))) {
                        onGameOver();//手牌与已记录的不同，结束本局
                    }
                }
            }
            // extraTextA holds the last reading that was logged, so a changed reading is written
            // to the log once rather than on every call.
            if (!(cards.equals(codeTextC) || cards.equals(extraTextA))) {
                String msg = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", msg);
                Logger.writeLog(msg);
                extraTextA = cards;
            }
        }
    }

    /**
     * CardRules.isNewPlay compares the reading with the latest hand (lastText) and the cards
     * played so far (pendingText), which filters out repeated sightings of the same play. An empty
     * result from parseSwipe means there is nothing to post.
     */
    public void onData(String seat, String cards) {
        if (CardRules.isNewPlay(lastText, pendingText, cards)) {
            String parsedCard = parseSwipe( seat,  cards);
            if (parsedCard.length() > 0) {
                markSpecial(parsedCard);
                Message msg = Message.obtain();
                msg.what = 10001;
                // Packs the seat and the cards into "seat,cards". Case 10001 splits this at the
                // first comma, so the seat text must not contain a comma.
                msg.obj = seat + "," + parsedCard;
                messageHandler.sendMessage(msg);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + cards);
            Log.e("wsk重复预测", "牌值=" + cards);
        }
    }



    /**
     * The check on isPaused makes this idempotent. Only the first call after a hand has been
     * recorded clears the queues and posts 10002, and later calls just log a duplicate.
     */
    public void onGameOver() {
        try {
            if (isPaused) {
                gameActive = false;//游戏结束
                isPaused = false;
                clearAllQueues();
                Log.e(logTag33, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                messageHandler.sendMessage(msg);
            } else {
                Log.e(logTag33, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 本局已开始且牌已出完时，结束本局
     */
    public void checkWin() {
        // Goes ahead only when the round has started and remainingCards has reached 0.
        if (!(remainingCards != 0 || !isStarted)) {
            String allTexts = pendingText + lastText;
            // Thirteen counts of 8 plus one count of 4 add up to 108, which matches totalCards.
            // The round ends only when the combined hand and played text holds that full deck.
            if (textParser.hasAllCardCounts(allTexts, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }
    }

    /**
     * Uses the Handler constructor without a Looper argument, so the handler is bound to the
     * calling thread's Looper. Each call replaces messageHandler with a new handler.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext10, gameDate);
                        isPaused = true;
                        String translatedText = (String) msg.obj;
                        lastText = translatedText;
                        char[] handArr = translatedText.toCharArray();
                        int length = handArr.length;
                        ArrayList<Integer> sequence = new ArrayList<Integer>();
                        for (char hand : handArr) {
                            int value = textParser.toCardValue(hand);
                            sequence.add(value);
                        }
                        //获得手牌，并显示；初始化牌数
                        if (sequence.size() != 0) {
                            String cardStr = "";
                            if (historyA == null) {
                                historyA = sequence;
                                for (int card : sequence) {
                                    cardStr += card + " ";
                                    handDisplay.decrementCount(card);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + cardStr + ", " + sequence.size());
                                Logger.logInfo(logTag33, "手牌：" + cardStr + "," + sequence.size());
                            } else {//排除历史手牌后，剩下的为底牌
                                // currentHand is the same list as sequence. Each historical card
                                // removes one matching entry by value, because the int side
                                // unboxes the Integer. For example, history [3,3,5] against a
                                // reading [3,3,3,5,7] leaves [3,7], which are counted as bottom
                                // cards.
                                ArrayList<Integer> currentHand = sequence;
                                for (int i = 0; i < historyA.size(); i++) {
                                    int historyCard = historyA.get(i);
                                    for (int j = 0; j < currentHand.size(); j++) {
                                        if (historyCard == currentHand.get(j)) {
                                            currentHand.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int card : currentHand) {
                                    cardStr += card + " ";
                                    handDisplay.decrementCount(card);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag33, "底牌" + cardStr);
                            }
                            //记录手牌到分数区和出牌区
                            scoreTracker.reset(true);
                            scoreTracker.recordCardString(translatedText);
                            playSender.appendText(textParser.normalizeOcrText(translatedText), "mySp");
                        }
                        break;
                    case 10001://出牌
                        String cardLine = (String) msg.obj;
                        // Splits the "seat,cards" string made by onData at its first comma.
                        String redDown = cardLine.substring(cardLine.indexOf(",") + 1);
                        String direction = cardLine.substring(0, cardLine.indexOf(","));
                        // pendingText collects every played card for the round, and checkWin tests
                        // it for a full deck.
                        pendingText += redDown;
                        char[] scoreArr = redDown.toCharArray();
                        ArrayList<Integer> scoreSeq = new ArrayList<Integer>();
                        for (char score : scoreArr) {
                            int value = textParser.toCardValue(score);
                            scoreSeq.add(value);
                        }
                        String scoreStr = "";
                        //统计本次出牌的点数
                        for (int score : scoreSeq) {
                            scoreStr += score + " ";
                            handDisplay.decrementCount(score);//手牌统计的累减。
                            remainingCards--;//剩余牌数的累减。
                        }
                        //在分数区记录本次出牌
                        scoreTracker.recordCardString(redDown);
                        char[] allCardArr = redDown.toCharArray();
                        ArrayList<String> cardTextSeq = new ArrayList<String>();
                        for (char score : allCardArr) {
                            String text = textParser.toCardName(score);
                            cardTextSeq.add(text);
                        }
                        String allCardStr = "";
                        for (String var : cardTextSeq) {
                            allCardStr += var;
                        }
                        Logger.writeLog("：出牌—" + scoreStr + "，剩余：" + remainingCards);
                        //显示出牌文字
                        if (direction.equals("pop"))//顶部出牌单独显示
                        {
                            popController.appendLabel(allCardStr, "pop");
                        } else {
                            playSender.appendText(allCardStr, direction);
                        }
                        Logger.logInfo(logTag33, direction + "?出牌：" + allCardStr + " ，剩余：" + remainingCards);
                        break;
                    case 10002://清除所有数据，恢复界面到初始状态,准备开始下一轮
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag33, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // Clears the round flags and texts so that the next 27-card reading in
                        // onResult starts a fresh round.
                        isReady=isStarted=hasSpecialMark = isPaused = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = totalCards;
                        pendingText = "";
                        isBusy = false;
                        handCount = 0;
                        isCapturing=false;
                        codeTextB = codeTextC = codeText = "";

                        resetSwipeState();
                        handDisplay.setGameType(initialState);
                        scoreTracker.reset(true);
                        playSender.clearTexts();
                        popController.resetLabels();
                        textBuffer = extraTextA = "";
                        AppActions.checkCardExpiry(appContext10, gameDate);

                        break;
                    case 10003://牌值扫描，仅记录日志
                        Logger.logInfo(logTag33, "牌值扫描:: ");
                        break;
                    case 10004://new 获取底牌.
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag33, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        remainingCards = totalCards;
                        pendingText = "";
                        isBusy = false;
                        isCapturing=isReady=true;
                        // This chained assignment copies rightTextC into both leftTextC and
                        // codeTextC.
                        codeTextC=leftTextC=rightTextC;
                        handDisplay.setGameType(initialState);
                        scoreTracker.reset(true);
                        playSender.clearTexts();
                        popController.resetLabels();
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

    /**
     * The four views are built with this service as their argument and shown at once. pauseModules
     * and resumeModules assume this has already run.
     */
    public void initModules() {
        handDisplay = new CardCounterView2(this);
        handDisplay.setGameType(initialState);
        handDisplay.show();
        scoreTracker = new CardCounterView(this);
        scoreTracker.show();
        playSender = new FourLeftCardView(this);
        playSender.show();
        popController = new VoutFourRightView(this);
        popController.show();
    }

    /**
     * The null checks allow this to run before initModules, for example when releaseResources is
     * reached from the catch block in onStartCommand.
     */
    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = isStarted=hasSpecialMark = false;
        historyA = historyB = null;
        remainingCards = totalCards;
        rightTextC =leftTextC=codeTextC=bottomTextC = "";
        if (handDisplay != null) handDisplay.setGameType(initialState);
        if (scoreTracker != null) scoreTracker.reset(true);
        if (playSender != null) playSender.clearTexts();
        if (popController != null) popController.resetLabels();
    }

    public void pauseModules() {
        scoreTracker.hide();
        playSender.hide();
        popController.hide();

        handDisplay.hide();
    }

    public void resumeModules() {
        scoreTracker.show();
        playSender.show();
        popController.show();

        handDisplay.show();
    }

    /**
     * Each capture object is released and then set to null, so a second call skips it. Pending
     * handler messages are dropped, so no queued case runs after the views have been dismissed.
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
        if (handDisplay != null) handDisplay.toggle();
        if (scoreTracker != null) scoreTracker.toggle();
        if (playSender != null) playSender.toggle();
        if (popController != null) popController.dismiss();
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service works only as a started service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext10 = this;
        Log.e(logTag33, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag33, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // If the intent is null, this throws inside the try, and the catch path then releases
            // resources and stops the services.
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            // Views are created only once. Later start commands reuse them but still rebuild the
            // services and the handler.
            if (handDisplay == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag33, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            com.ixtazo.cardscan.service.ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // The base class's onStartCommand is called again with START_FLAG_REDELIVERY as its flags
        // argument, and whatever it returns is passed back to the system.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }
}
