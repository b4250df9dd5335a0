package com.ixtazo.mn.yhp.aclay.siren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * Tracks one card game's state from scanned card strings and drives four overlay views. All view
 * updates go through mHandler on the thread that called setupHandler.
 */
public class B_DdzSrService extends LaySiService {

    protected int remainingCards = 108;
    private Handler mHandler;
    private Context mAtx;
    private CardCounterView2 mLayerAt;
    private FourLeftCardView mLayerBt;
    private CardCounterView mLayerCt;
    private VoutFourRightView mLayerDt;


    private String gameData;
    private String logStr3 = "B_DdzSrService";


    private boolean Noplay = false, After_Wait7 = true;


    private int playCardMax_Num = 108;
    private int nowCardPlayedNum = 0;
    private int Year_smallgame = 1;


    private int colorP = 0xE6E4E3;
    private int colorV = 0xFFFFFF;


    /**
     * Must run before any scan or prediction callback posts, since they all send through mHandler.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000://处理手牌
                    {

                        AppActions.checkCardExpiry(mAtx, gameData);

                        // Arms onGameOver for this round; onGameOver clears it again.
                        isPaused = true;

                        String getSelfCard = (String) msg.obj;
                        lastText = getSelfCard;

                        char[] charsA = getSelfCard.toCharArray();
                        int strlen = charsA.length;
                        ArrayList<Integer> CardTypeA = new ArrayList<Integer>();
                        for (char key : charsA) {
                            int jVal = textParser.toCardValue(key);
                            CardTypeA.add(jVal);
                        }
                        if (CardTypeA.size() != 0) {
                            String ll_val = "";
                            // A null historyA means this is the first hand seen this round; later
                            // hands only add the cards not already held.
                            if (historyA == null) {
                                historyA = CardTypeA;
                                for (int lt : historyA) {
                                    ll_val += lt + " ";
                                    mLayerAt.decrementCount(lt);
                                    --remainingCards;
                                }
                                Logger.writeLog("：getSelfCARD:::" + ll_val + ", " + CardTypeA.size());
                                Logger.logInfo(logStr3, "手牌：" + ll_val + "," + CardTypeA.size());
                            } else {//差集得到底牌
                                // Multiset difference: each held card removes only one matching
                                // entry, so duplicate values from the 108-card pool survive. Held
                                // [3,3,5] against new [3,3,3,5,9] leaves [3,9].
                                for (int k = 0; k < historyA.size(); k++) {
                                    int remCk1 = historyA.get(k);
                                    for (int i = 0; i < CardTypeA.size(); i++) {
                                        int remCk2 = CardTypeA.get(i);
                                        if (remCk1 == remCk2) {
                                            CardTypeA.remove(i);
                                            break;
                                        }
                                    }
                                }

                                for (int lt : CardTypeA) {
                                    ll_val += lt + " ";
                                    mLayerAt.decrementCount(lt);
                                    --remainingCards;
                                }
                                Logger.logInfo(logStr3, "底牌" + ll_val);
                            }

                            mLayerCt.reset(true);
                            mLayerCt.recordCardString(getSelfCard);
                            mLayerBt.appendText(textParser.normalizeOcrText(getSelfCard), "mySp");
                        }
                    }
                    break;
                    case 10001://出牌
                    {

                        String message = (String) msg.obj;
                        // msg.obj must be "direction,cards". The prefix before the first comma
                        // picks the view, and the rest is the cards.
                        String message2 = message.substring(message.indexOf(",") + 1);
                        String message3 = message.substring(0, message.indexOf(","));

                        pendingText += message2;

                        char[] charsp = message2.toCharArray();
                        ArrayList<Integer> CardTypec = new ArrayList<Integer>();
                        String ll_val2 = "";
                        for (char key : charsp) {
                            int jVal = textParser.toCardValue(key);
                            CardTypec.add(jVal);
                        }
                        for (int g : CardTypec) {
                            ll_val2 += g + " ";
                            mLayerAt.decrementCount(g);
                            --remainingCards;
                        }


                        mLayerCt.recordCardString(message2);

                        char[] charsp2 = message2.toCharArray();
                        ArrayList<String> CardTypepk = new ArrayList<String>();

                        for (char key : charsp2) {
                            String jVal = textParser.toCardLabel(key);
                            CardTypepk.add(jVal);
                        }

                        String lls = "";
                        for (String ls : CardTypepk) {
                            lls = lls + ls;
                        }


                        Logger.writeLog("：出牌—" + ll_val2 + "，剩余：" + remainingCards);

                        // "pop" plays go to the right-hand view; every other direction goes to the
                        // left view, tagged with that direction.
                        if (message3.equals("pop")) {
                            mLayerDt.appendLabel(lls, "pop");
                        } else {
                            mLayerBt.appendText(lls, message3);
                        }

                        Logger.logInfo(logStr3, message3 + "?出牌：" + lls + " ，剩余：" + remainingCards);
                    }
                    break;
                    case 10002://出完牌
                    {

                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logStr3, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        isPaused = isReady = isStarted = isBusy = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = playCardMax_Num;
                        pendingText = "";
                        hasSpecialMark = false;
                        nowCardPlayedNum = 0;
                        isCapturing = false;

                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();


                        mLayerAt.setGameType(Year_smallgame);
                        mLayerCt.reset(true);
                        mLayerBt.clearTexts();
                        mLayerDt.resetLabels();
                        extraTextA = "";
                        textBuffer = "";


                        AppActions.checkCardExpiry(mAtx, gameData);
                    }
                    break;

                    case 10003:
                    {
                        Logger.logInfo(logStr3, "牌值扫描:: ");
                    }
                    break;
                    case 10004://开局 获取底牌
                    {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logStr3, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;


                        // A new round restarts the remaining-card count at 108 before any hand is
                        // marked.
                        remainingCards = playCardMax_Num;//获取底牌，开始新的一局，牌数重新统计

                        pendingText = "";
                        hasSpecialMark = false;

                        // Setting isReady here keeps slotOperation from posting another 10004 for
                        // the same round.
                        isReady = true;
                        isCapturing = true;
                        codeTextC = leftTextC =
                                rightTextC;

                        mLayerAt.setGameType(Year_smallgame);
                        mLayerCt.reset(true);
                        mLayerBt.clearTexts();
                        mLayerDt.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                    }
                    break;
                }
                // Returning false lets Handler.handleMessage also see the message.
                return false;
            }
        });
    }


    public void onResult(String card) {
        // Only 25- or 33-character scans are considered; any other length is ignored entirely.
        if (card.length() == 25 || card.length() == 33) {

            //防止短时间频繁回调返回相同的牌值
            boolean tm = false;

            // The same string must arrive at least three times (codeText, then
            // codeTextB, then a match on both) and differ from codeTextC
            // before it counts, so repeated callbacks for one screen are acted on once.
            if (codeText.equals(card)) {
                if (codeTextB.equals(card)) {
                    if (!codeTextC.equals(card))
                        tm = true;
                } else
                    codeTextB = card;
            } else
                codeText = card;


            if (tm) {

                if (!isStarted) {
                    textLength = card.length();
                    isStarted = true;
                    codeTextC = card;


                    markSpecial(card);
                    Message obs = Message.obtain();
                    obs.what = 10000;
                    obs.obj = card;
                    mHandler.sendMessage(obs);
                    if (card.length() == 27)
                        prepareTurn(true);
                } else {//对局中扫描到牌
                    // A full-length scan mid-game that fails isCodeValid ends the game.
                    if (isLengthMatch(card, 25, 33) && !isCodeValid(card, 25, 33)) {
                        onGameOver();
                    }
                }
            }
            // Logs each new, differing scan once; extraTextA holds the last string logged so repeats
            // are not written again.
            if (!card.equals(codeTextC) && !card.equals(extraTextA)) {

                String strstrstr222 = "siDdz—FindSP：" + card + "," + "newLen=" + card.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", strstrstr222);
                Logger.writeLog(strstrstr222);
                extraTextA = card;
            }


        }
    }

    public void onData(String direction, String pkString) {

        // A repeat of the current prediction is only logged, so cards are not marked or counted
        // twice.
        if (CardRules.isNewPlay(lastText, pendingText, pkString)) {

            // Five-character codes are normalized before parsing; other lengths pass through as
            // given.
            if (pkString.length() == 5)
                pkString = CardCodes.normalize(pkString);

            String result = parseSwipe(direction, pkString);
            // An empty parse result sends nothing and leaves the counters unchanged.
            if (result.length() > 0) {
                markSpecial(result);
                Message message = Message.obtain();
                message.what = 10001;
                message.obj = direction + "," + result;
                mHandler.sendMessage(message);

            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + pkString);
            Log.e("重复预测", "牌值=" + pkString);
        }
    }

    // 发牌事件
    public void prepareTurn(boolean direction) {
        if (direction) {
            requestBottomCards();
        }
    }

    /**
     * Acts only once until isBusy is cleared by resetGame or a game end.
     */
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = true;
            isBusy = true;
        }
    }


    //开局 获取底牌
    public void requestBottomCards() {
        try {

            // The isReady guard makes repeated deal events post 10004 only once until resetGame
            // clears it.
            if (!isReady) {
                isReady = true;
                isStarted = false;
                // Sleeps on the calling thread for one second before posting the new-round
                // message.
                Thread.sleep(1000);


                Message message2 = Message.obtain();
                message2.what = 10004;
                mHandler.sendMessage(message2);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //结束此次对局
    public void onGameOver() {
        try {
            // isPaused is set only when a hand is processed (10000), so this posts 10002 at most
            // once per game; later calls just log.
            if (isPaused) {
                After_Wait7 = false;
                isPaused = false;


                clearAllQueues();

                Log.e(logStr3, "gameOver = ");
                Message message2 = Message.obtain();
                message2.what = 10002;
                mHandler.sendMessage(message2);

            } else {
                Log.e(logStr3, "gameOver = 重复 ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //判断游戏结束
    public void checkWin() {
        if (remainingCards == 0 && isStarted == true) {
            // The counts sum to 8×13 + 4 = 108, matching playCardMax_Num, so the game ends only
            // when every card is accounted for in pendingText plus lastText.
            if (textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4))
            {
                onGameOver();
            }
        }
    }

    public void initModules() {

        //配牌器记牌
        mLayerAt = new CardCounterView2(this);
        mLayerAt.setGameType(Year_smallgame);
        mLayerAt.show();

        //选牌器记牌
        mLayerCt = new CardCounterView(this);
        mLayerCt.show();


        mLayerBt = new FourLeftCardView(this);
        mLayerBt.show();

        //出牌窗口
        mLayerDt = new VoutFourRightView(this);
        mLayerDt.show();
    }

    public void resetGame() {
        clearAllQueues();

        resetAll();
        // Clearing isReady lets the next prepareTurn(true) start a round through slotOperation.
        isReady = false;//本轮对局还未开始

        isStarted = false;
        isBusy = false;
        historyA = null;
        historyB = null;
        remainingCards = playCardMax_Num;
        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";
        mLayerAt.setGameType(Year_smallgame);

        mLayerCt.reset(true);
        mLayerBt.clearTexts();
        mLayerDt.resetLabels();
    }


    public void pauseModules() {
        mLayerCt.hide();
        mLayerBt.hide();
        mLayerDt.hide();
        mLayerAt.hide();

    }

    public void resumeModules() {
        mLayerCt.show();
        mLayerBt.show();
        mLayerDt.show();
        mLayerAt.show();
    }

    public void releaseResources() {
        // Resets state while the views still exist, before they are toggled below.
        if (mLayerAt != null && mLayerCt != null && mLayerBt != null && mLayerDt != null) {
            resetGame();
        }

        // Each capture object is nulled after release, so a second call skips what is already
        // gone.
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

        if (mLayerAt != null) mLayerAt.toggle();
        if (mLayerCt != null) mLayerCt.toggle();
        if (mLayerBt != null) mLayerBt.toggle();
        if (mLayerDt != null) mLayerDt.dismiss();
        // Drops pending game messages so none reach the views after teardown.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAtx = this;
        Log.e(logStr3, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logStr3, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameData = intent.getStringExtra("gdate");

            logDisplayInfo();
            // Views are created before the handler, and the handler before services can deliver
            // scans.
            if (mLayerAt == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logStr3, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameData);
        } catch (Exception exx) {
            // Any start-up failure tears everything down and stops all services instead of running
            // half-initialised.
            releaseResources();
            exx.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + exx);
            Logger.writeLog("—异常关闭：" + exx + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }


}
