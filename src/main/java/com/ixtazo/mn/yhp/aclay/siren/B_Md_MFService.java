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
import java.util.Iterator;

public class B_Md_MFService extends LaySiService {
    private CardCounterView2 recordBoard;       // 记牌器
    private CardCounterView handView;
    private FourLeftCardView deckController;
    private VoutFourRightView turnController;

    private Context appContext5;
    private String gameDate;
    protected int timeoutSeconds = 30;
    protected int cardsLeft = 108;
    private Handler uiHandler;
    private String logTag27 = "B_Md_MFService";

    private boolean started = false;
    private boolean gameActive = true;
    private int initialCardCount = 108;
    private int turnCounter = 0;
    private int defaultMode = 1;
    private int textColor = 0xE6E4E3;
    private int highlightColor = 0xFFFFFF;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext5 = this;
        Log.e(logTag27, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag27, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");

            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            if (recordBoard == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag27, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);

        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }


    public void initModules() {
        recordBoard = new CardCounterView2(this);
        recordBoard.setGameType(defaultMode);
        recordBoard.show();
        handView = new CardCounterView(this);
        handView.show();
        deckController = new FourLeftCardView(this);
        deckController.show();
        turnController = new VoutFourRightView(this);
        turnController.show();
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000://自己手牌
                        AppActions.checkCardExpiry(appContext5, gameDate);
                        isPaused = true;
                        String myCards = (String) msg.obj;
                        lastText = myCards;
                        char[] cs = myCards.toCharArray();
                        int len = cs.length;
                        ArrayList<Integer> spcards = new ArrayList<>();
                        for (char item : cs) {
                            int c = textParser.toCardValue(item);
                            spcards.add(c);
                        }
                        if (spcards.size() != 0) {
                            //处理进入记牌器
                            if (historyA == null) {
                                historyA = spcards;
                                String logs = "";
                                for(int x : spcards){
                                    logs+= x+" ";
                                    recordBoard.decrementCount(x);
                                    cardsLeft--;
                                }
                                Logger.writeLog("：getSelfCARD:::"+logs+", "+spcards.size());
                                Logger.logInfo(logTag27,"手牌："+logs+","+spcards.size());
                            }else{
                                for(int j=0;j<historyA.size();j++){
                                    int pend = historyA.get(j);
                                    for(int k=0;k<spcards.size();k++){
                                        if(pend == spcards.get(k)){
                                            spcards.remove(k);
                                            break;
                                        }
                                    }
                                }
                                String logs = "";
                                for(int x : spcards){
                                    logs+= x+" ";
                                    recordBoard.decrementCount(x);
                                    cardsLeft--;
                                }
                                Logger.logInfo(logTag27,"底牌"+logs);
                            }
                            handView.reset(true);
                            handView.recordCardString(myCards); //手牌
                            deckController.appendText(textParser.normalizeOcrText(myCards), "mySp");  //手牌
                        }
                        break;
                    case 9999: //对家手牌
                        String bottomTexts = (String) msg.obj;
                        extraTextB = bottomTexts;
                        char[] bottoms = bottomTexts.toCharArray();
                        int size = bottoms.length;
                        ArrayList<Integer> bottomCards = new ArrayList<>();
                        for (char item : bottoms) {
                            int c = textParser.toCardValue(item);
                            bottomCards.add(c);
                        }
                        if (bottomCards.size() != 0) {
                            if(historyB == null) {
                                historyB = bottomCards;
                                String logs = "";
                                for(int x : bottomCards){
                                    logs+= x+" ";
                                    recordBoard.decrementCount(x);
                                    cardsLeft--;
                                }
                                Logger.writeLog("：getPopspcards:::"+logs+", "+bottomCards.size());
                                Logger.logInfo(logTag27,"对家手牌手牌："+logs+","+bottomCards.size());
                            }
                            handView.recordCardString(bottomTexts); //存临时卡记牌器

                            String cardshow = textParser.normalizeOcrText(bottomTexts);
                            turnController.appendLabel(cardshow, "pop");
                        }
                        break;

                    case 10001: // 左右出牌
                        String cardString = (String) msg.obj;
                        String mymsgs = cardString.substring(cardString.indexOf(",") + 1);
                        String netaleText = cardString.substring(0, cardString.indexOf(","));
                        if (netaleText.equals("left") || netaleText.equals("right")) {
                            pendingText += mymsgs;
                            char[] boxTexts = mymsgs.toCharArray();
                            ArrayList<Integer> outCards = new ArrayList<>();
                            for (char item : boxTexts) {
                                int c = textParser.toCardValue(item);
                                outCards.add(c);
                            }
                            String logs = "";
                            for(int x : outCards){
                                logs+= x+" ";
                                recordBoard.decrementCount(x);
                                cardsLeft--;
                            }
                            handView.recordCardString(mymsgs); //存临时卡记牌器

                            char[] cards = mymsgs.toCharArray();
                            ArrayList<String> players = new ArrayList<>();
                            for (char item : cards) {
                                String c = textParser.toCardLabel(item);
                                players.add(c);
                            }
                            String cardshow="";
                            for(String s:players){
                                cardshow +=s;
                            }
                            Logger.writeLog("：出牌—"+logs+"，剩余："+cardsLeft);
                            if(!netaleText.equals("pop"))
                                deckController.appendText(cardshow, netaleText);
                            Logger.logInfo(logTag27, netaleText + "?出牌：" + cardshow + " ，剩余：" + cardsLeft);
                        }
                        break;
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌："+pendingText.length()+"，"+pendingText+"\n");
                        Logger.logInfo(logTag27, "牌结束啦:: "+pendingText.length()+"，"+pendingText);
                        isPaused = false;
                        isReady = false;
                        isStarted = false;
                        isBusy = false;
                        historyA = null;
                        historyB = null;
                        lastText  = "";
                        extraTextB = "";
                        cardsLeft = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        turnCounter = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();
                        recordBoard.setGameType(defaultMode);
                        handView.reset(true);
                        deckController.clearTexts();
                        turnController.resetLabels();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(appContext5,gameDate);
                        break;
                    case 10003://手牌扫描
                        Logger.logInfo(logTag27, "牌值扫描:: ");
                        break;
                    case 10004:// 新开局
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag27, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        cardsLeft = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        leftTextC = rightTextC;
                        codeTextC = leftTextC;
                        recordBoard.setGameType(defaultMode);
                        handView.reset(true);
                        deckController.clearTexts();
                        turnController.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;
                }
                return false;
            }
        });
    }


    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = false;
        isStarted = false;
        isBusy = false;
        historyA = null;
        historyB = null;
        cardsLeft = initialCardCount;
        leftTextC  = rightTextC = codeTextC = bottomTextC = "";
        if (recordBoard != null) recordBoard.setGameType(defaultMode);
        if (handView != null) handView.reset(true);
        if (deckController != null) deckController.clearTexts();
        if (turnController != null) turnController.resetLabels();

    }

    public void pauseModules() {
        handView.hide();
        deckController.hide();
        turnController.hide();
        recordBoard.hide();
    }

    public void resumeModules() {
        handView.show();
        deckController.show();
        turnController.show();
        recordBoard.show();
    }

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


        if (recordBoard != null) recordBoard.toggle();

        if (handView != null) handView.toggle();
        if (deckController != null) deckController.toggle();
        if (turnController != null) turnController.dismiss();
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public void onOpponentCards(String recvString) {
        Logger.writeLog("New对家手牌：" + recvString + ",result=" + recvString.length()+",SelfcardNum="+textLength+"\n\r");
        boolean press = false;
        if (recvString.length() == 27) {
            if (bottomTextA.equals(recvString)) {
                if (bottomTextB.equals(recvString)) {
                    if (!bottomTextC.equals(recvString))
                        press = true;
                } else {
                    bottomTextB = recvString;
                }
            } else {
                bottomTextA = recvString;
            }
        }
        if (press) {
            if (!isBusy) {
                Logger.writeLog("—获取对家手牌：" + recvString + ",result=" + recvString.length()+",SelfcardNum="+textLength+"\n\r");
                isReady = true;
                isBusy = true;
                bottomTextC = recvString;
                markSpecial(recvString);
                //发消息--对家
                Message message = Message.obtain();
                message.what = 9999;
                message.obj = recvString;
                uiHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onData(String name, String curCard) {

        if (CardRules.isNewPlay(lastText, pendingText, curCard)) {
            String character;
            if(curCard.length()==5){
                curCard = CardCodes.normalize(curCard);
            }
             character = parseSwipe(name,curCard);
            if (character.length() > 0) {
                markSpecial(character);
                Message message = Message.obtain();
                message.what = 10001;
                message.obj = name + ',' +character;
                uiHandler.sendMessage(message);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + curCard);
            Log.e("重复预测", "牌值=" + curCard);
        }
    }

    @Override
    public void onGameOver() {
        try {
            if (isPaused) {
                gameActive = false;   //切换状态,停止，
                isPaused = false;
                clearAllQueues();
                Log.e(logTag27, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                uiHandler.sendMessage(message);
            } else {
                Log.e(logTag27, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String recvString) {
        boolean press = false;
        if (recvString.length() == 27) {
            if (codeText.equals(recvString)) {
                if (codeTextB.equals(recvString)) {
                    if (!codeTextC.equals(recvString))
                        press = true;
                } else {
                    codeTextB = recvString;
                }
            } else {
                codeText = recvString;
            }
        }
        if (press) {
            if (!isStarted) {    //获取手牌
                textLength = recvString.length();
                isStarted = true;  //标记识别是否开始结束
                codeTextC = recvString;
                markSpecial(recvString);   //标记特殊翻译
                Message message = Message.obtain();
                message.what = 10000;
                message.obj = recvString;
                uiHandler.sendMessage(message);
            } else if (isLengthMatch(recvString, 27, 27)) {  //开局追帧
                if (!isCodeValid(recvString, 27, 27)) {
                    onGameOver();
                }
            }
        }
        if (recvString.length() == 27) {
            if (!recvString.equals(codeTextC) && !recvString.equals(extraTextA)) {
                String loginfo = "siDdz—FindSP：" + recvString + ",newLen=" + recvString.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", loginfo);
                Logger.writeLog(loginfo);
                extraTextA = recvString;
            }
        }
    }

    public void checkWin() {
        if (cardsLeft == 0) {
            if (isStarted && textParser.matchesCounts(pendingText + lastText, new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4})) {
                onGameOver();
            }
        }
    }


}
