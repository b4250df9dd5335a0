package com.ixtazo.mn.yhp.aclay.siren;

import android.app.Service;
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
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_SrSkService extends LaySiService {

    private Handler handler;
    protected int maxCards = 40;
    protected int remainingCards = 108;
    private CardCounterView2 deck;
    private CardCounterView handView;
    private FourLeftCardView playerPanel;
    private VoutFourRightView popPredictor;
    private String gameDate;
    private Context context;
    private String logTag31 = "B_SrSkService";
    private boolean paused = false;
    private boolean gameActive = true;
    private int initialCards = 108;
    private int roundCount = 0;
    private int startSeat = 1;
    private int highlightColor = 15131875;
    private int textColor = 16777215;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback()  {
            @Override
            public boolean handleMessage(Message message) {
                ArrayList<Integer> parsedCards;
                switch (message.what) {
                    case 10000: {
                        AppActions.checkCardExpiry(context, gameDate);
                        isPaused = true;
                        lastText = (String) message.obj;
                        parsedCards = new ArrayList<>();
                        for (char c1 : lastText.toCharArray()) {
                            parsedCards.add(textParser.toCardValue(c1));
                        }
                        String parsedStr = "";
                        if (parsedCards.size() != 0) {
                            if (historyA == null) {
                                historyA = parsedCards;
                                for (int card : parsedCards) {
                                    parsedStr = parsedStr + card + " ";
                                    deck.decrementCount(card);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + parsedStr + ", " + parsedCards.size());
                                Logger.logInfo(logTag31, "手牌：" + parsedStr + "," + parsedCards.size());
                            } else {
                                // drop the cards already known from the hand; what remains is the bottom
                                Iterator<Integer> cardIt;
                                for (int hCard : historyA) {
                                    for (cardIt = parsedCards.iterator(); cardIt.hasNext(); ) {
                                        int curCard = cardIt.next();
                                        if (hCard == curCard) {
                                            cardIt.remove();
                                            break;
                                        }
                                    }
                                }
                                for (int card : parsedCards) {
                                    parsedStr = parsedStr + card + " ";
                                    deck.decrementCount(card);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag31, "底牌" + parsedStr);
                            }
                            handView.reset(true);
                            handView.recordCardString(lastText);
                            playerPanel.appendText(textParser.normalizeOcrText(lastText), "mySp");
                        }
                        return false;
                    }
                    case 10001: {
                        String playerSide;
                        String cardText;
                        Iterator<Integer> oc;
                        String str;
                        char[] chs;
                        String input = (String) message.obj;
                        cardText = input.substring(input.indexOf(",") + 1);
                        playerSide = input.substring(0, input.indexOf(","));
                        pendingText += cardText;
                        ArrayList<Integer> cards = new ArrayList<>();
                        str = "";
                        chs = cardText.toCharArray();
                        for (char ch : chs) {
                            cards.add(textParser.toCardValue(ch));
                        }
                        for (oc = cards.iterator(); oc.hasNext(); ) {
                            int card = (Integer) oc.next();
                            str += card + " ";
                            deck.decrementCount(card);
                            remainingCards--;
                        }
                        handView.recordCardString(cardText);

                        chs = cardText.toCharArray();
                        ArrayList<String> charOut = new ArrayList<>();
                        for (char link : chs) {
                            charOut.add(textParser.toCardName(link));
                        }
                        String cardNames = "";
                        for (Iterator<String> ct = charOut.iterator(); ct.hasNext(); ) {
                            String e = ct.next();
                            cardNames += e;
                        }
                        Logger.writeLog("：出牌—" + str + "，剩余：" + remainingCards);

                        if (playerSide.equals("pop")) {
                            popPredictor.appendLabel(cardNames, "pop");
                        } else {
                            playerPanel.appendText(cardNames, playerSide);
                        }
                        Logger.logInfo(logTag31, "" + playerSide + "?出牌：" + cardNames + " ，剩余：" + remainingCards);
                        return false;
                    }
                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag31, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        isBusy = isReady = isStarted = isPaused = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        roundCount = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();
                        deck.setGameType(startSeat);
                        handView.reset(true);
                        playerPanel.clearTexts();
                        popPredictor.resetLabels();

                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        return false;
                    }
                    case 10003: {
                        Logger.logInfo(logTag31, "牌值扫描:: ");
                        return false;
                    }
                    case 9999: {
                        extraTextB = (String) message.obj;
                        char[] cdArray = extraTextB.toCharArray();
                        int li = cdArray.length;
                        ArrayList<Integer> oppCards = new ArrayList<>();
                        char cd;
                        String str = "";
                        for (char c1 : cdArray) {
                            cd = c1;
                            oppCards.add(textParser.toCardValue(cd));
                        }
                        if (oppCards.size() != 0) {
                            if (historyB == null) {
                                historyB = oppCards;
                                for (int cd2 : oppCards) {
                                    str = str + cd2 + " ";
                                    deck.decrementCount(cd2);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getPopspcards:::" + str + ", " + oppCards.size());
                                Logger.logInfo(logTag31, "对家手牌手牌：" + str + "," + oppCards.size());
                            }
                            handView.reset(true);
                            handView.recordCardString(extraTextB);
                            playerPanel.appendText(textParser.normalizeOcrText(extraTextB), "popSp");
                            return false;
                        }else return false;
                    }
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag31, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        codeTextC = leftTextC = rightTextC;
                        deck.setGameType(startSeat);
                        handView.reset(true);
                        playerPanel.clearTexts();
                        popPredictor.resetLabels();

                        extraTextA = "";
                        resetSwipeState();
                    }
                }
                return false;
            }
        });
    }

    public void onResult(String allText) {
        if (allText.length() != 27) return;
        // the same text has to be seen three times in a row before it counts as new
        boolean isNew = false;
        if (codeText.equals(allText)) {
            if (codeTextB.equals(allText)) {
                isNew = !codeTextC.equals(allText);
            }
            else codeTextB = allText;
        }else codeText = allText;
        if(isNew) {
            if (!isStarted) {
                textLength = allText.length();
                isStarted = true;
                codeTextC = allText;
                markSpecial(allText);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = allText;
                handler.sendMessage(msg);
                if (allText.length() == 27) {
                    prepareTurn(true);
                }
            }
            else if(isLengthMatch(allText, 27, 27)&&!isCodeValid(allText, 27, 27)){
                onGameOver();
            }
        }
        if(!allText.equals(codeTextC)&&!allText.equals(extraTextA)) {
            String log = "siDdz—FindSP：" + allText + ",newLen=" + allText.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
            Log.e("提示——", log);
            Logger.writeLog(log);
            extraTextA = allText;
        }
    }
    public void onData(String seat, String text) {
        if (CardRules.isNewPlay(lastText, pendingText, text)) {
            if (text.length() == 5) text = CardCodes.normalize(text);
            if (!isCardAllowed(seat, text)) return;
            String result = parseSwipe(seat, text);
            if (result.length() > 0) {
                markSpecial(result);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat + "," + result;
                handler.sendMessage(msg);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + text);
            Log.e("重复预测", "牌值=" + text);
        }
    }
    public void prepareTurn(boolean ready) {
        if (ready) {requestBottomCards();}
    }
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isBusy = isReady = true;
        }
    }
    public void onOpponentCards(String oppText) {
        Logger.writeLog("New对家手牌：" + oppText + ",result=" + oppText.length() + ",SelfcardNum=" + textLength + "\n\r");
        boolean isSpecialCard = false;
        if (oppText.length() == 27) {
            // the same text has to be seen three times in a row before it counts as new
            boolean isNew = false;
            if (bottomTextA.equals(oppText)) {
                if (bottomTextB.equals(oppText)) {
                    isNew = !bottomTextC.equals(oppText);
                }
                else bottomTextB = oppText;
            }else bottomTextA = oppText;
            isSpecialCard = isNew;
        }
        if (isSpecialCard && !isBusy) {

            Logger.writeLog("—获取对家手牌：" + oppText + ",result=" + oppText.length() + ",SelfcardNum=" + textLength + "\n\r");
            isBusy = isReady = true;
            bottomTextC = oppText;
            markSpecial(oppText);
            Message msg = Message.obtain();
            msg.what = 9999;
            msg.obj = oppText;
            handler.sendMessage(msg);
        }
    }
    public boolean isCardAllowed(String seat, String cardValue) {
        if(extraTextC.contains("Child_HggameYbService") || extraTextC.contains("Child_Bbzj_SkService")) {
            String lastModel = "";
            if(seat.equals("left")) lastModel = leftTextC;
            else if(seat.equals("right")) lastModel = rightTextC;
            else lastModel = popTextC;

            if(lastModel.contains("E")) {
                lastModel = lastModel.replace("E","");
                if (cardValue.length() > 0&&lastModel.length() > 0 &&lastModel.equals(cardValue))
                    return false;
            }
        }return true;
    }
    public void requestBottomCards() {
        try {
            if(!isReady){
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onGameOver() {
        try {
            if(isPaused) {
                gameActive = isPaused = false;
                clearAllQueues();
                Log.e(logTag31, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            }else Log.e(logTag31, "gameOver = 重复 ");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void checkWin() {
        if(remainingCards == 0&&isStarted){
            String str = pendingText + lastText;
            if(textParser.hasAllCardCounts(str, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4))
                onGameOver();
        }
    }
    public void initModules() {
        deck = new CardCounterView2(this);
        deck.setGameType(startSeat);
        deck.show();
        handView = new CardCounterView(this);
        handView.show();
        playerPanel = new FourLeftCardView(this);
        playerPanel.show();
        popPredictor = new VoutFourRightView(this);
        popPredictor.show();
    }
    public void resetGame() {
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null;
        remainingCards = initialCards;
        rightTextC = leftTextC = codeTextC = bottomTextC = "";
        deck.setGameType(startSeat);
        handView.reset(true);
        playerPanel.clearTexts();
        popPredictor.resetLabels();
    }
    public void pauseModules() {
        handView.hide();
        playerPanel.hide();
        popPredictor.hide();
        deck.hide();
    }
    public void resumeModules() {
        handView.show();
        playerPanel.show();
        popPredictor.show();
        deck.show();
    }
    public void releaseResources() {
        if (popPredictor != null) resetGame();
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        if (deck != null) deck.toggle();
        if (handView != null) handView.toggle();
        if (playerPanel != null) playerPanel.toggle();
        if (popPredictor != null) popPredictor.dismiss();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        Log.e(logTag31, "onCreate");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag31, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            extraTextC = ServiceStopper2.getContextSimpleName(this);
            logDisplayInfo();
            if (deck == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag31, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
