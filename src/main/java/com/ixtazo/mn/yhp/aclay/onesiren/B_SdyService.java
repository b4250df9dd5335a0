/*
 * Runs as an Android service that turns recognized card text into on-screen tallies and logs for a
 * game played with a 54-card deck. onResult confirms the player's hand when the same 12-character
 * string arrives on three calls in a row, then posts message 10000. onData posts message 10001 for
 * each accepted play, and onGameOver posts message 10002. The handler callback applies these
 * messages to four overlay views and a remaining-card counter. The caller side and the callback
 * share inherited state (active, ready, ignoreFlag and several text buffers), so onData does
 * nothing until message 10004 has set ready and a confirmed hand has set active.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.f.doudizhu.CardTallyView;
import com.ixtazo.mn.yhp.c.f.doudizhu.DoudizhuCardView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_SdyService  extends LaySanService {
    private CardTallyView deckTracker;
    private DoudizhuCardView handTracker;
    private FourLeftCardView playRecorder;
    private VoutFourRightView popTracker;
    private String tag = "B_SdyService";
    /**
     * Starts at 54 and drops once per card value in the hand (10000) and in each play (10001).
     * Messages 10002 and 10004 and resetGame restore it from totalCards, and checkEndOfRound acts
     * only when it is exactly 0.
     */
    private int remainingCards = 54;
    private int totalCards = 54;
    private int spareCount = 0;

    /**
     * 创建消息处理 handler，按消息更新界面
     * **/
    @Override
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Built from a Callback with no Looper argument, so it binds to the looper of the thread
        // that calls initHandler, which is onStartCommand's thread, and every case below runs
        // there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: // 开始
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // This is the flag onGameOver consumes, so only the first game-over after
                        // a hand has started can post 10002.
                        ignoreFlag = true;

                        String dz = (String) msg.obj;
                        // The raw hand text is kept so checkEndOfRound can check it together with
                        // the played cards in textBuffer.
                        prefixBuffer = dz;
                        char[] char_array = dz.toCharArray();
                        int array_len = char_array.length;
                        ArrayList<Integer> list = new ArrayList<>();
                        for (char a : char_array) {
                            list.add(ocrEngine.toCardValue(a));
                        }
                        // An empty string exits here before any tracker or counter changes, but
                        // after ignoreFlag and prefixBuffer have already been set.
                        if (list.size() == 0) {
                            return false;
                        }
                        String dz_Str = "";

                        // On the first hand of a round, every value is removed from the deck
                        // tracker and counted; on later hands, only values not already recorded
                        // are counted.
                        if(digitCodes == null){
                            digitCodes = list;
                            for (int bbb :digitCodes){
                                dz_Str+=bbb+" ";
                                deckTracker.removeCard(bbb);
                                remainingCards--;
                            }
                        }else {
                            // 去掉已记录过的牌
                            for (int j=0;j<digitCodes.size();j++){
                                int ccc_i = digitCodes.get(j);
                                for(int k=0 ;k<list.size();k++){
                                    int ccc_k = list.get(k);
                                    if(ccc_i == ccc_k){
                                        list.remove(k);
                                        break;
                                    }
                                }
                            }
                            for (int bbb :list){
                                dz_Str+=bbb+" ";
                                deckTracker.removeCard(bbb);
                                remainingCards--;
                            }
                            Logger.logInfo(tag,"底牌"+dz_Str);
                        }
                        // The hand view is rebuilt from the full raw text dz, not from the
                        // filtered list.
                        handTracker.resetCards(true);
                        handTracker.dealCardsFromText(dz);
                        Logger.logInfo(tag, "手牌：" + dz+","+dz.length());
                        Logger.writeLog(" StartS="+dz+", "+dz.length());
                        break;
                    case 10001: // 出牌
                        String exp = (String) msg.obj;
                        // msg.obj is "seat,cards" as built in onData, and the cards are everything
                        // after the first comma. The comma is required, because substring(0, -1)
                        // on the next line throws if it is missing.
                        String st = exp.substring(exp.indexOf(",") + 1);
                        // Accumulates every played card string for the round. It feeds
                        // CardRules.isNewPlay and checkEndOfRound, and its length is logged at
                        // game end.
                        textBuffer = textBuffer + st;
                        char[] str_array = st.toCharArray();
                        ArrayList<Integer> newCards = new ArrayList<>();
                        for (char a : str_array) {
                            newCards.add(ocrEngine.toCardValue(a));
                        }
                        String eatString = "";
                        for (int k :newCards){
                            eatString+=k+" ";
                            deckTracker.removeCard(k);
                            remainingCards--;
                        }

                        handTracker.dealCardsFromText(st);
                        exp = (String) msg.obj;
                        String fun = exp.substring(0, exp.indexOf(","));

                        char[] guiCHard = st.toCharArray();
                        ArrayList dd = new ArrayList();
                        for (char a : guiCHard) {
                            dd.add(ocrEngine.toCardName(a));
                        }

                        String tmpA = "";
                        for (Object o : dd) {
                            tmpA += o;
                        }
                        // A play from the seat labelled "pop" goes to popTracker; any other seat
                        // goes to playRecorder with the seat label passed alongside the card
                        // names.
                        if (fun.equals("pop"))
                            popTracker.appendLabel(tmpA, "pop");
                        else
                            playRecorder.appendText(tmpA, fun);

                        Logger.writeLog("C_"+fun+"="+tmpA+", SY="+remainingCards);
                        Logger.logInfo(tag, fun + "?出：" + tmpA+" ，余："+remainingCards);

                        break;
                    case 10002://结束
                        Logger.writeLog("Over,  Out="+textBuffer.length()+", "+textBuffer+"\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length()+"，"+textBuffer);
                        // With active and ready both false, onData ignores input. In this file
                        // only message 10004 sets ready again.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = totalCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = leftBuffer = pendingText = "";
                        leftPrev = leftPrev2 = rightLast = "";
                        rightPrev2 = rightPrev = leftLast = "";
                        lastText =  "";
                        deckTracker.setCardType(recognizerType);
                        handTracker.resetCards( true);
                        playRecorder.clearTexts();
                        popTracker.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003:  //牌值扫描
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    //===========================获取底牌 ===================================
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = totalCards;
                        textBuffer = "";
                        hasEmark = false;

                        enabled = ready = true;
                        // The chained assignment copies leftLast into rightLast and then into
                        // pendingText. After 10002 or resetGame, leftLast is "", so the next
                        // 12-character hand is not blocked by the pendingText test in onResult.
                        pendingText = rightLast = leftLast;
                        lastText =  "";
                        deckTracker.setCardType(recognizerType);
                        handTracker.resetCards( true);
                        playRecorder.clearTexts();
                        popTracker.resetLabels();
                        break;
                }
                return false;
            }
        }

        );
    }

    /**
     * 检出 手牌
     *
     * @param cardText
     */
    public void onResult(String cardText) {
        int confirmCount = 0;
        // Only strings longer than 8 characters are logged below, and only strings of exactly 12
        // characters can confirm a hand. The first call stores the text in aliasBuffer, a second
        // matching call stores it in leftBuffer, and a third matching call confirms it if it
        // differs from pendingText. A different string in between restarts the count from
        // aliasBuffer.
        if (cardText.length() > 8 )
        {
            if( cardText.length() == 12) {
                // 连续三次识别到相同手牌才确认
                if (aliasBuffer.equals(cardText)) {

                    if (this.leftBuffer.equals(cardText))
                    {

                        if (!pendingText.equals(cardText)) {
                            confirmCount = 1;

                        }
                    } else {
                        this.leftBuffer = cardText;
                    }
                } else {
                    aliasBuffer = cardText;
                }
                if (confirmCount == 1) {

                    // Setting pendingText to the confirmed text stops further identical calls from
                    // confirming it again.
                    if (!active) {
                        resultLength = cardText.length();
                        active = true;
                        pendingText = cardText;
                        markIfE(cardText);
                        Message message = Message.obtain(); // 创建一条消息
                        message.what = 10000;
                        message.obj = cardText;
                        handler.sendMessage(message); // 开牌
                    } else {
                        // resultLength only ever holds 12, so this check passes for any confirmed
                        // text. A second, different hand confirmed while active ends the round.
                        // pendingText is left unchanged, so once 10002 has cleared active, the
                        // next identical call confirms that hand and starts a new round.
                        if (cardText.length() == resultLength) {
                            onGameOver();
                        }
                    }
                }
            }
            // Each new long string is logged once: lastText suppresses back-to-back repeats, and
            // text equal to the confirmed hand is never logged.
            if (!cardText.equals(pendingText) && !cardText.equals(lastText) ) {
                String ms = "sanDdz—FindSP：" + cardText+",newLen="+cardText.length() + ",BAK=" + pendingText+ ",oldLen="+pendingText.length();
                Log.e("提示——", ms);
                Logger.writeLog(ms);
                lastText = cardText;
            }
        }
    }

    public void onData(String seat, String cards) {
        // Plays count only while both active and ready are set and CardRules.isNewPlay accepts the
        // cards against leftBuffer and textBuffer. Results that are empty or only whitespace are
        // dropped.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {
            String action = recognizeSwipe(seat, cards);
            if (action.length() > 0) {

                action = action.trim();
                if(action.length() == 0){
                    return;
                }
                markIfE(action);


                Message message = Message.obtain(); // 创建一条消息
                message.what = 10001;
                // The seat label must not contain a comma, since case 10001 splits at the first
                // comma.
                message.obj = seat + "," + action;

                handler.sendMessage(message);
            }
        }
    }

    /**
     * Has no effect; rounds start through message 10000 instead.
     */
    public void setGameStarted(boolean started) {
    }

    /**
     * 游戏结束处理
     */
    public void onGameOver() {
        try {
            // ignoreFlag works as a one-shot guard: 10000 sets it, this clears it, and any later
            // call before the next hand only logs and returns. Exceptions are caught and printed
            // rather than thrown.
            if(ignoreFlag){
                ignoreFlag = false;
            }else {
                Log.e(tag, "gameOver = 重复 ");
                return;
            }

            this.clearAllQueues();
            Log.e(tag, "gameOver = ");
            Message message = Message.obtain(); // 创建一条消息
            message.what = 10002;
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 牌已出完时结束本局
     */
    public void checkEndOfRound() {
        // Acts only when every one of the 54 counted cards has been seen during an active round.
        // It then passes the hand text plus the played text to ocrEngine.hasAllCardCounts with
        // fourteen expected counts.
        if (remainingCards == 0 && active) {

            String textStart = textBuffer+prefixBuffer;
            boolean gameOver = ocrEngine.hasAllCardCounts(textStart, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 0);

            if (gameOver) {
                onGameOver();
            }
        }
    }

    //******************************************* 初始化 重置 界面===============================================
    public void initComponents() {
        // All four views are created together with the service as context, and the deck view gets
        // recognizerType before it is first shown, just as in each reset.
        deckTracker = new CardTallyView(this);
        deckTracker.setCardType(recognizerType);
        deckTracker.show();
        handTracker = new DoudizhuCardView(this);
        handTracker.show();
        playRecorder = new FourLeftCardView(this);
        playRecorder.show();
        popTracker = new VoutFourRightView(this);
        popTracker.show();
    }

    public void resetGame() {
        clearAllQueues();
        resetState();
        // Clears both gates that onData checks, and nulls digitCodes so the next hand is counted
        // as a first hand.
        ready = active = false;
        digitCodes = null;

        remainingCards = totalCards;

        pendingText = leftBuffer = aliasBuffer = rightLast = leftPrev2 = leftPrev = leftLast = rightPrev = rightPrev2 = "";
        deckTracker.setCardType(recognizerType);
        handTracker.resetCards( true);

        playRecorder.clearTexts();
        popTracker.resetLabels();
    }

    public void pauseModules() {
        handTracker.hide();
        playRecorder.hide();
        popTracker.hide();
        deckTracker.hide();
    }

    public void resumeModules() {
        handTracker.show();
        playRecorder.show();
        popTracker.show();
        deckTracker.show();
    }

    public void releaseResources() {
        // A non-null popTracker stands for initComponents having run, since it creates all four
        // views together. This guards both resetGame, which touches the views, and the teardown
        // below.
        if (popTracker != null) {
            resetGame();
        }
        // Each capture object is nulled after release, so a second call, such as onDestroy after a
        // failed start, skips it.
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
        if (popTracker != null) {
            deckTracker.toggle();
            handTracker.toggle();
            playRecorder.toggle();
            popTracker.dismiss();
        }
        if (handler != null) {
            // Passing null drops every pending message and callback, so no queued case runs
            // against views that have just been dismissed.
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler's checkCardExpiry calls use appContext.
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int f, int s) {
        Log.i(this.tag, " onStartCommand  flags=" + f + " startId=" + s);
        super.onStartCommand(intent, f, s);
        // On a sticky restart the system may pass a null intent. Any exception in this block goes
        // to the catch, which releases resources and stops services.
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();
            // The views are created only on the first start. initHandler runs on every start and
            // replaces the handler that onResult, onData and onGameOver post to.
            if (deckTracker == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();

            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception ex) {
            this.releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ex + "");
            Logger.writeLog("—异常关闭：" + ex + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, s);
    }
}
