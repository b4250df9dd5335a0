package com.ixtazo.mn.yhp.aclay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.card.view.CardCounterView;

import java.util.ArrayList;

/**
 * Tracks a game with 34 total cards, counting only the plays read from the right seat.
 */
public class B_QfErService extends LaySanService {
    private String tag = "B_QfErService";

    /**
     * 已使用的牌
     */
    private CardCounterView cardView;
    /**
     * 剩余牌数
     */
    protected int remainingCards = 34;
    /**
     * 每局总牌数
     */
    private int initialCards = 34;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10001:
                        String text = (String) msg.obj;
                        String cardIndex = text.substring((text.indexOf(",") + 1));
                        // Each character of the play lowers the remainder by one, and every play
                        // is shown in the left area of the counter view whatever its side.
                        textBuffer +=cardIndex;
                        String side = (String) msg.obj;
                        int i = side.indexOf(",");
                        String str1 = side.substring(0, i);

                        char[] chars = cardIndex.toCharArray();
                        ArrayList<String> strings = new ArrayList<>();
                        for (char ch : chars) {
                            strings.add(ocrEngine.toCardName(ch));
                        }
                        String cardValue3 ="";
                        for (String value : strings) {
                            remainingCards--;
                            cardValue3 += value;
                        }
                        cardView.updateLeftValue(cardValue3,"left");
                        Logger.writeLog("C_"+str1+"="+cardValue3+", SY="+remainingCards);
                        Logger.logInfo(tag, str1 + "?出：" + cardValue3 + " ，余："+remainingCards);
                        break;
                    case 10002:
                        Logger.writeLog("Over,  Out="+ textBuffer.length() +", "+textBuffer+"\n");
                        Logger.logInfo(tag, "牌结束_qf:: " + textBuffer.length() +"，"+ textBuffer);
                        ignoreFlag = false;
                        active = ready = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = "";
                        aliasBuffer = "";
                        leftBuffer = "";
                        leftPrev2 = "";
                        leftLast = "";
                        leftPrev = "";
                        rightPrev2 = "";
                        rightLast = "";
                        rightPrev = "";
                        lastText = "";
                        cardView.setCardType(recognizerType);//刷新已使用的牌
                        resultBuffer="";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Tracking restarts at once through ensureStarted, so the next game is
                        // counted without waiting for a hand to be detected.
                        ensureStarted();
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        pendingText = leftPrev2 = rightPrev2;
                        lastText="";
                        cardView.setCardType(recognizerType);//刷新已使用的牌
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String str) {
        // 开始新的一局,找到手牌
        if (str.length() > 15) {
            if (str.length()==17 || str.length()==20){
                boolean f1=false;
                // The same string must arrive three calls in a row (aliasBuffer, then leftBuffer,
                // then f1) and differ from the current hand before it is accepted.
                if (aliasBuffer.equals(str)) {
                    if (leftBuffer.equals(str)) {
                        if (!pendingText.equals(str)) {
                            f1 = true;
                        }
                    } else {
                        leftBuffer = str;
                    }
                } else {
                    aliasBuffer = str;
                }
                if (f1){
                    if (!active){
                        resultLength = str.length();
                        active = true;
                        pendingText=str;
                        markIfE(str);
                        Message msg = Message.obtain();
                        msg.what =  10000;
                        msg.obj =str;
                        handler.sendMessage(msg);
                    }else{
                        // While active, a new stable hand ends the game only when isSpecialLength
                        // rejects it. Otherwise it is logged as the same game.
                        if (matchesLength(str,17,20)){
                            if (isLengthMatch(str,17,20)){
                                Logger.writeLog("—NEWSP：SAMES\n\r");
                                Log.e("提示——", "同一局," + str+","+resultLength);
                            }
                            else {
                                gameOver();
                            }
                        }
                    }
                }
            }
            if (!str.equals(pendingText) && !str.equals(lastText)){
                String oldStr="sanDdz—FindSP："+str+",newLen="+str.length()+",BAK="+pendingText+",oldLen="+pendingText.length();
                Log.e("提示——", oldStr);
                Logger.writeLog(oldStr);
                lastText = str;
            }
        }
    }
    @Override
    public void onData(String side, String text) {
        if (!active ||!ready)return;
        // A play containing 3, 4 or 'E' is dropped as a whole, not filtered.
        if (text.contains("3")||text.contains("4")) text="";//不识别3、4
        if (text.contains("E")) text="";//不识别大小王
        // Only the right seat's plays are counted.
        if (text.length() > 0 && side.contains("right")) {
            if (CardRules.isNewPlay(leftBuffer, textBuffer, text)) {
                String str = recognizeSwipe(side,text);
                if (str.length() > 0) {
                    str = str.trim();
                    if (str.length() != 0) {
                        markIfE(str);
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = side + "," + str;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    public void setGameStarted(boolean enable) {
        // Enabling ends any game in progress and then restarts tracking.
        if (enable){
            if (active){
                int remaining = remainingCards;
                gameOver();
            }
            ensureStarted();
        }
    }

    public void gameOver() {
        try {
            if (ignoreFlag) {
                // The game ends only if at least one card was counted. A game with no plays keeps
                // ignoreFlag set.
                if (remainingCards< initialCards) {
                    ignoreFlag = false;
                    Message msg =Message.obtain();
                    msg.what =  10002;
                    handler.sendMessage(msg);
                    clearAllQueues();
                    Log.e(tag, "gameOver=2");
                } else {
                    Log.e(tag, "gameOver = plp ");
                }
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // Unlike the 15/16-card service, any remainder of 0 or below ends the game, with no
        // card-count check.
        if (remainingCards <= 0) {
            if (active) {
                gameOver();
            }
        }
    }


    public void initComponents() {
        cardView = new CardCounterView(this);
        cardView.setCardType(recognizerType);
        cardView.show();
    }

    public void resetGame() {
        clearAllQueues();
        resetState();
        active = ready = false;
        remainingCards = initialCards;
        digitCodes=null;
        pendingText = "";
        leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = rightLast = rightPrev2 = rightPrev = "";
        cardView.setCardType(recognizerType);
        Log.e("re", "1");
        String str="";
        cardView.setRightValue(str,"right");
    }

    public void startGame() {
        active = ready = ignoreFlag = true;
        Log.e("Ver", "0");
        String str="进行";
        cardView.setRightValue(str,"right");
    }

    /**
     * Sets active, ready and ignoreFlag together only when inactive, so calling it again has no
     * effect on a running game.
     */
    public void ensureStarted() {
        if (!active ) {
            active = ready = ignoreFlag = true;
            Log.e("qsView", "0");
        }
        Log.e("spsta", "spsta="+active);
    }

    public void releaseResources() {
        if (cardView != null) {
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
        if (cardView != null) {
            cardView.toggle();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }


    //=======================================

    @Override
    public IBinder onBind(Intent arg0) {// 抽象是需要实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        expectedCount = 2;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            String strity = intent.getStringExtra("gdate");
            sourceName = strity;
            candidateText= ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // The counter view must exist before the handler can receive 10002 or 10004, because
            // both use cardView.
            if (cardView == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + strity);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
