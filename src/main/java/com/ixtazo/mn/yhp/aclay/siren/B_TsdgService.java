/*
 * Turns screen-recognition results into a running card count shown on four overlay views. onResult
 * takes 28-character strings and onData takes a seat with its cards. Both vet their input and then
 * post numbered messages to a Handler, which changes remainingCards and the views on the handler's
 * thread. Message 10000 records the own hand and later the added cards, 10001 records one play,
 * 10002 ends the round and 10004 prepares a new one. Inherited flags (isStarted, isPaused,
 * isReady, isBusy) decide which step may run next. onStartCommand builds the views before
 * initHandler, because every message touches them.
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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.cardgame.view.OrientationMenuView;
import com.ixtazo.mn.yhp.cardgame.view.RestartButtonView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_TsdgService extends LaySiService {

    private Handler messageHandler;
    private String gameDate;
    protected int maxHandSize = 40;
    /**
     * Goes down by one for each card taken off the tracker. It starts at totalCards (112) and is
     * reset to it, and checkWin only ends the round when it reaches zero.
     */
    protected int remainingCards = 112;
    private String TAG = "B_TsdgService";
    private boolean waiting = false;
    private boolean gameRunning = true;
    private int totalCards = 112;
    private int turnCount = 0;
    /**
     * Passed to resetCards on the hand view whenever its full card set is rebuilt.
     */
    private int gameMode = 1;
    private RestartButtonView handManager;
    private OrientationMenuView tableManager;
    private FourLeftCardView cardRecorder;
    private VoutFourRightView playerController;
    private int highlightColor = 0xE6E4E3;
    private int whiteColor = 0xFFFFFF;
    /**
     * Set to the service itself in onCreate and passed with gameDate to the expiry check.
     */
    private Context appContext9;

    @Override
    public void initHandler(){
        Log.e("aaaaa","aaaaaa");
        // The Handler uses the looper of the thread that calls initHandler, so messages are
        // handled there one at a time, in the order they were sent. Returning false also lets the
        // Handler's own handleMessage run.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 10000://初始化
                        AppActions.checkCardExpiry(appContext9,gameDate);
                        // isPaused is set here so that onGameOver will act later in the round.
                        isPaused=true;
                        lastText = (String)msg.obj;
                        ArrayList<Integer> tempList = new ArrayList<>();
                        for (char sub : lastText.toCharArray()) {
                            tempList.add(textParser.toCardValue(sub));
                        }
                        //去除已有牌，获取底牌
                        if(tempList.size()==0){
                            // An empty string leaves the tracker alone, although isPaused and
                            // lastText have already been set.
                            break;
                        }
                        String catHandStr="";
                        // On the first message the whole list is the own hand: it is kept in
                        // historyA and every card is taken off the tracker.
                        if (historyA == null) {
                            for (Integer card : tempList) {
                                catHandStr += card+" ";
                                historyA = tempList;
                                handManager.removeCard(card);
                                remainingCards--;

                            }
                            Logger.writeLog("：getSelfCARD:::"+catHandStr+", "+tempList.size());
                            Logger.logInfo(TAG, "手牌："+catHandStr+","+tempList.size());
                        } else {
                            // Later messages: each value in historyA cancels one equal entry in
                            // tempList, leaving only the new cards. For example, historyA [3,5,5]
                            // and tempList [3,5,5,9,9] leave [9,9].
                            for (int i = 0; i < historyA.size(); ++i) {
                                int curVal = historyA.get(i);
                                for (int j = 0; j < tempList.size(); ++j) {
                                    if (curVal == tempList.get(j)) {
                                        tempList.remove(j);
                                        // Stopping at the first match keeps duplicates counted, so
                                        // two equal cards in historyA remove two entries, not all
                                        // of them.
                                        break;
                                    }
                                }
                            }
                            for (Integer card : tempList) {
                                catHandStr += card+" ";
                                handManager.removeCard(card);
                                remainingCards--;
                            }
                            Logger.logInfo(TAG, "底牌"+catHandStr);
                        }
                        // The table view is cleared before it marks the full string, so nothing
                        // from earlier stays marked.
                        tableManager.resetState(true);
                        tableManager.parseCardString(lastText);
                        cardRecorder.appendText(textParser.normalizeOcrText(lastText), "mySp");
                        break;
                    case 10001://出牌
                        String msgStr = (String) msg.obj;
                        // obj is "seat,cards" as built in onData: the seat is the text before the
                        // first comma and the card codes are everything after it.
                        String tsdgCode = msgStr.substring(msgStr.indexOf(",")+1);
                        String codeText1 = msgStr.substring(0, msgStr.indexOf(","));
                        // pendingText collects every played code in the round. checkWin and the
                        // end-of-round log read it.
                        pendingText += tsdgCode;
                        ArrayList<Integer> tempList1 = new ArrayList<>();
                        for (char sub : tsdgCode.toCharArray()) {
                            tempList1.add(textParser.toCardValue(sub));
                        }
                        String cardStrA="";
                        for (Integer card : tempList1) {
                            cardStrA += card+" ";
                            handManager.removeCard(card);
                            remainingCards--;
                        }
                        //标记桌面牌
                        tableManager.parseCardString(tsdgCode);
                        ArrayList<String> tempList2 = new ArrayList<>();
                        for (char sub : tsdgCode.toCharArray()){
                            tempList2.add(textParser.toCardName(sub));
                        }
                        String cardStrB="";
                        for (String map : tempList2) {
                            cardStrB += map;
                        }

                        Logger.writeLog("：出牌—"+cardStrA+"，剩余："+ remainingCards);
                        // A seat named "pop" is shown on playerController. Every other seat goes
                        // to cardRecorder under its own seat name.
                        if(codeText1.equals("pop")){
                            playerController.appendLabel(cardStrB, "pop");
                        }else {
                            cardRecorder.appendText(cardStrB, codeText1);
                        }
                        Logger.logInfo(TAG, codeText1+"?出牌："+cardStrB+" ，剩余："+remainingCards);
                        break;
                    case 10002://结束
                        Logger.writeLog("：牌结束啦， 出牌："+pendingText.length()+"，"+pendingText+"\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + pendingText.length() +"，"+ pendingText);
                        // Clears every round flag and buffer and rebuilds the views to a full set,
                        // so the next round counts from totalCards again.
                        isReady = false;
                        isStarted = false;
                        isBusy = false;
                        isPaused = false;
                        historyA=null;
                        historyB=null;
                        lastText="";
                        extraTextB="";
                        remainingCards = totalCards;
                        pendingText = "";
                        hasSpecialMark=false;
                        turnCount=0;
                        isCapturing=false;
                        codeText=codeTextB=codeTextC="";
                        resetSwipeState();
                        handManager.resetCards(gameMode);
                        tableManager.resetState(true);
                        cardRecorder.clearTexts();
                        playerController.resetLabels();
                        textBuffer="";
                        extraTextA="";
                        AppActions.checkCardExpiry(appContext9,gameDate);
                        break;
                    case 10003://值
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    case 10004://获取底牌
                        // Starts a fresh round without clearing isPaused. isReady and isCapturing
                        // are set, and historyA is cleared so the next 10000 is treated as the own
                        // hand.
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        isStarted = false;
                        historyA=null;
                        remainingCards = totalCards;
                        pendingText = "";
                        hasSpecialMark=false;
                        isReady =true;
                        isCapturing=true;
                        codeTextC=leftTextC=rightTextC;
                        handManager.resetCards(gameMode);
                        tableManager.resetState(true);
                        cardRecorder.clearTexts();
                        playerController.resetLabels();
                        extraTextA="";
                        resetSwipeState();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String result) {
        // Only 28-character results are handled.
        if(result.length()== 28){
            boolean ss=false;
            // A new value first goes into codeText. A later matching call puts it into codeTextB,
            // and a call that matches both sets ss, unless the value already equals codeTextC. So
            // a value has to be seen three times before it acts.
            if(codeText.equals(result)){//匹配
                if (codeTextB.equals(result)) {//匹配
                    if (codeTextC.equals(result)) {//匹配

                    }else {
                        ss=true;
                    }
                } else{
                    codeTextB = result;
                }
            } else {
                codeText=result;
            }
            if(ss){
                // Before the round starts, a confirmed result becomes the own hand. It is kept in
                // codeTextC and posted as message 10000.
                if (!isStarted) {
                    textLength = result.length();
                    isStarted = true;
                    codeTextC=result;
                    markSpecial(result);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = result;
                    messageHandler.sendMessage(message);//发送信息到主线程
                    if(result.length()==27){
                        prepareTurn(true);
                    }
                } else if (isLengthMatch(result, 28, 28) && !isCodeValid(result, 28, 28)){
                    onGameOver();
                }
            }
            // Each result that differs from codeTextC is logged once. extraTextA holds the last
            // one logged, so repeats stay silent.
            if(!result.equals(codeTextC)&&!result.equals(extraTextA)){
                String msg1="siDdz—FindSP："+result+",newLen="+result.length()+",BAK="+codeTextC+",oldLen="+codeTextC.length();
                Log.e("提示——",msg1);
                Logger.writeLog(msg1);
                extraTextA=result;
            }
        }
    }

    @Override
    public void onData(String seat,String cards) {

        // A play is forwarded only when CardRules.isNewPlay accepts the cards against lastText and
        // pendingText. Otherwise it is logged as a repeat.
        boolean isCodeFactor=CardRules.isNewPlay(lastText,pendingText,cards);
        if (isCodeFactor){
            String codeFactorB = parseLongSwipe(seat,cards);
            // parseLongSwipe can return an empty string, and then nothing is posted.
            if (codeFactorB.length() > 0){
                markSpecial(codeFactorB);
                Message message = Message.obtain();
                message.what = 10001;
                // The seat comes first and the cards follow the comma, which matches how case
                // 10001 splits the string.
                message.obj = seat+","+codeFactorB;
                messageHandler.sendMessage(message);//发送信息到主线程
            }
        }else {
            Logger.writeLog("—dg重复预测：牌值="+cards);
            Log.e("dg重复预测","牌值="+cards);
        }
    }

    @Override
    public void prepareTurn(boolean shouldStart) {
        if (shouldStart) {
            requestBottomCards();
        }
    }

    @Override
    public void onOpponentHidden() {
        // Acts once, until isBusy is cleared again by message 10002 or resetGame.
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady=true;isBusy=true;
        }
    }

    @Override
    public void requestBottomCards() {
        try {
            // isReady is set before the one-second sleep, so a second call during the wait does
            // nothing. The sleep blocks the calling thread, and the 10004 message then does the
            // reset on the handler.
            if (!isReady) {
                isReady = true;isStarted=false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                messageHandler.sendMessage(message);//发送信息到主线程
            }
        } catch (Exception i){
            i.printStackTrace();
        }
    }

    @Override
    public void onGameOver() {
        try {
            // isPaused is set by message 10000 and cleared here, which makes the end run once per
            // round. A second call only logs.
            if(isPaused){
                gameRunning=false;isPaused=false;
                // Pending queues are cleared before message 10002 is posted.
                clearAllQueues();
                Log.e(TAG, "gameOver = "  );
                Message message = Message.obtain();
                message.what = 10002;
                messageHandler.sendMessage(message);
            }else {
                Log.e(TAG, "gameOver = "+"重复 "  );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void checkWin() {
        // All three conditions must hold: every card has been counted down, the round has started,
        // and hasAllCardCounts accepts pendingText plus lastText with fourteen counts of 8. 14 × 8
        // = 112, the same as totalCards.
        if (remainingCards == 0 && isStarted && textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8)){
            onGameOver();
        }
    }

    /**
     * Creates and shows the four overlay views. The hand view is filled for gameMode before it is
     * first shown.
     */
    public void initModules() {
        handManager = new RestartButtonView(this);
        handManager.resetCards(gameMode);
        handManager.show();
        tableManager = new OrientationMenuView(this);
        tableManager.show();
        cardRecorder = new FourLeftCardView(this);
        cardRecorder.show();
        playerController = new VoutFourRightView(this);
        playerController.show();
    }

    /**
     * Clears the queues and inherited state, then the round flags, the three saved strings and the
     * views, back to a full count of totalCards.
     */
    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = false;
        isStarted = false;
        isBusy = false;
        historyA = null;
        historyB = null;
        remainingCards = totalCards;
        rightTextC=leftTextC=codeTextC="";
        bottomTextC="";
        handManager.resetCards(gameMode);
        tableManager.resetState(true);
        cardRecorder.clearTexts();
        playerController.resetLabels();
    }

    public void pauseModules() {
        tableManager.hide();
        cardRecorder.hide();
        playerController.hide();
        handManager.hide();
    }

    public void resumeModules() {
        tableManager.show();
        cardRecorder.show();
        playerController.show();
        handManager.show();
    }

    public void releaseResources() {
        // resetGame touches all four views, so it runs only when playerController exists, which
        // means initModules has run.
        if (playerController != null) resetGame();
        // Each capture object is closed and set to null, so a repeated call skips it.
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

        if (handManager != null) handManager.toggle();
        if (tableManager != null) tableManager.toggle();
        if (cardRecorder != null) cardRecorder.toggle();
        if (playerController != null) playerController.dismiss();
        // Dropping pending messages stops queued updates from reaching views that have been torn
        // down.
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the handler can pass the service as a Context to the expiry check.
        appContext9 = this;
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases views, capture objects and handler messages after the parent class is
        // destroyed.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags="+flags+" startId="+startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // The "exec" and "gdate" extras fill recognizerKey and gameDate, which the expiry
            // check reads.
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            // Views are built only on the first start, but services and a new handler are set up
            // on every call.
            if (handManager == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(TAG, "onStartCommand，recognizerKey="+recognizerKey+"，gtimes="+gameDate);
        } catch (Exception e) {
            // Any failure releases everything, stops the services and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        return super.onStartCommand(intent, 1, startId);
    }
}
