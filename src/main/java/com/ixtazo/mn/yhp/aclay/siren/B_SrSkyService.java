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
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_SrSkyService extends LaySiService {
    private FourLeftCardView sendController;
    private VoutFourRightView playerController;
    private CardCounterView2 cardTracker;
    private CardCounterView boardView;
    private Context appContext8;
    private String logTag32 = "B_SrSkyService";
    private Handler handler;
    protected int cardLimit = 40;
    protected int remainingCards = 108;//剩余牌
    private boolean paused = false;
    private boolean roundOpen = true;
    private int initialRemaining = 108;
    private int zeroCount = 0;
    private int deckMode = 1;
    private int highlightColor = 15131875;
    private int lightColor = 16777215;
    private String gameDate;

    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext8, gameDate);
                        isPaused = true;
                        String data = (String) msg.obj;
                        lastText = data;
                        char[] toRecognize = data.toCharArray();
                        int mn = toRecognize.length;
                        ArrayList<Integer> items = new ArrayList<Integer>();
                        for (char item : toRecognize) {
                            items.add(textParser.toCardValue(item));
                        }
                        if (items.size() == 0) {
                            return false;
                        }
                        String text = "";
                        if (historyA == null) {
                            historyA = items;
                            for (int item : items) {
                                text = text + item + " ";
                                cardTracker.decrementCount(item);
                                remainingCards--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + text + ", " + items.size());
                            Logger.logInfo(logTag32, "手牌：" + text + "," + items.size());
                        } else {
                            for (int x = 0; x < historyA.size(); x++) {
                                int item = historyA.get(x);
                                for (int y = 0; y < items.size(); y++) {
                                    if (item == items.get(y)) {
                                        items.remove(y);
                                        break;
                                    }
                                }
                            }
                            for (int item : items) {
                                text = text + item + " ";
                                cardTracker.decrementCount(item);
                                remainingCards--;
                            }
                            Logger.logInfo(logTag32, "底牌" + text);
                        }
                        boardView.reset(true);
                        boardView.recordCardString(data);
                        sendController.appendText(textParser.normalizeOcrText(data), "mySp");
                        break;
                    case 10001://预测出牌
                        String predict = (String) msg.obj;
                        String wfCardStr = predict.substring(predict.indexOf(",") + 1);
                        String _key = predict.substring(0, predict.indexOf(","));
                        pendingText += wfCardStr;
                        toRecognize = wfCardStr.toCharArray();
                        items = new ArrayList<Integer>();
                        for (char item : toRecognize) {
                            items.add(textParser.toCardValue(item));
                        }
                        String wfCard = "";
                        for (int item : items) {
                            wfCard += item + " ";
                            cardTracker.decrementCount(item);
                            remainingCards--;
                        }
                        boardView.recordCardString(wfCardStr);
                        char[] chars = wfCardStr.toCharArray();
                        ArrayList<String> sets = new ArrayList<String>();
                        for (char chardd : chars) {
                            sets.add(textParser.toCardName(chardd));
                        }
                        String allCards = "";
                        for (String cr : sets) {
                            allCards += cr;
                        }

                        Logger.writeLog("：出牌—" + wfCard + "，剩余：" + remainingCards);
                        if (_key.equals("pop")) {
                            playerController.appendLabel(allCards, "pop");
                        } else {
                            sendController.appendText(allCards, _key);
                        }
                        Logger.logInfo(logTag32, _key + "?出牌：" + allCards + " ，剩余：" + remainingCards);
                        break;
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag32, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        isPaused = isReady = isStarted = isBusy = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = initialRemaining;
                        pendingText = "";
                        hasSpecialMark = false;
                        zeroCount = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();
                        cardTracker.setGameType(deckMode);
                        boardView.reset(true);
                        sendController.clearTexts();
                        playerController.resetLabels();
                        textBuffer = extraTextA = "";
                        AppActions.checkCardExpiry(appContext8, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(logTag32, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag32, "获取底牌:: ");
                        isStarted = false;
                        isReady = isCapturing = true;
                        historyA = null;
                        codeTextC = leftTextC = rightTextC;
                        remainingCards = initialRemaining;
                        pendingText = "";
                        hasSpecialMark = false;
                        cardTracker.setGameType(deckMode);
                        boardView.reset(true);
                        sendController.clearTexts();
                        playerController.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;
                    case 9999: //对家手牌
                        String text2 = (String) msg.obj;
                        extraTextB = text2;
                        toRecognize = text2.toCharArray();
                        mn = toRecognize.length;
                        items = new ArrayList<Integer>();
                        for (char item : toRecognize) {
                            items.add(textParser.toCardValue(item));
                        }
                        if (items.size() == 0) {
                            return false;
                        }
                        text = "";
                        if (historyB == null) {
                            historyB = items;
                            for (int item : items) {
                                text = text + item + " ";
                                cardTracker.decrementCount(item);
                                remainingCards--;
                            }
                            Logger.writeLog("：getPopspcards:::" + text + ", " + items.size());
                            Logger.logInfo(logTag32, "对家手牌手牌：" + text + "," + items.size());
                        }
                        boardView.reset(true);
                        boardView.recordCardString(text2);
                        sendController.appendText(textParser.normalizeOcrText(text2), "popSp");
                        break;
                }
                return false;
            }
        });
    }


    public void onResult(String card) {
        if (card.length() == 25 || card.length() == 33) {
            //同一牌码连续识别稳定后才处理
            boolean codeChange = false;
            if (codeText.equals(card)) {
                if (codeTextB.equals(card)) {
                    if (!codeTextC.equals(card)) {
                        codeChange = true;
                    }
                } else {
                    codeTextB = card;
                }
            } else {
                codeText = card;
            }
            if (codeChange) {

                if (!isStarted) {
                    textLength = card.length();
                    isStarted = true;
                    codeTextC = card;
                    markSpecial(card);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = card;
                    handler.sendMessage(message);
                    if (card.length() == 25 || card.length() == 33) {
                        prepareTurn(true);
                    }
                } else {
                    if (isLengthMatch(card, 25, 33)) {
                        if (!isCodeValid(card, 25, 33)) {
                            onGameOver();
                        }
                    }
                }
            }
            if (!card.equals(codeTextC) && !card.equals(extraTextA)) {
                String msg = "siDdz—FindSP：" + card + ",newLen=" + card.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", msg);
                Logger.writeLog(msg);
                extraTextA = card;
            }
        }
    }

    public void onData(String part, String cardText) {

        if (!CardRules.isNewPlay(lastText, pendingText, cardText)) {
            Logger.writeLog("—重复预测：牌值=" + cardText);
            Log.e("重复预测", "牌值=" + cardText);
            return;
        }
        if (cardText.length() == 5) {
            cardText = CardCodes.normalize(cardText);
        }
        if (!isPredictionAllowed(part, cardText)) {
            return;
        }
        String copy = parseSwipe(part, cardText);
        if (copy.length() > 0) {
            markSpecial(copy);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = part + "," + copy;
            handler.sendMessage(message);
        }
    }


    public void prepareTurn(boolean allDealt) {
        if (allDealt) {
            requestBottomCards();
        }
    }

    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = isBusy = true;
        }
    }

    public boolean isPredictionAllowed(String part, String cardText) {
        if (extraTextC.contains("Child_HggameYbService") || extraTextC.contains("Child_Bbzj_SkService")) {
            String checkBlank;
            if (part.equals("left")) {
                checkBlank = leftTextC;
            } else if (part.equals("right")) {
                checkBlank = rightTextC;
            } else {
                checkBlank = popTextC;
            }
            if (checkBlank.contains("E")) {
                String cardStr = checkBlank.replace("E", "");
                if (cardText.length() > 0 && cardStr.length() > 0 && cardStr.equals(cardText)) {
                    return false;
                }
            }
        }
        return true;
    }
    public void requestBottomCards() {
        try {
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void onGameOver() {
        try {
            if (isPaused) {
                roundOpen = isPaused = false;
                clearAllQueues();
                Log.e(logTag32, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(logTag32, "gameOver = 重复 ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void checkWin() {
        boolean deck = false;
        int[] counts = null;
        if (remainingCards == 0 && isStarted) {
            counts = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4};
            deck = textParser.matchesCounts(pendingText + lastText, counts);
            if (deck) {
                onGameOver();
            }
        }
    }


    public void initModules() {
        cardTracker = new CardCounterView2(this);
        cardTracker.setGameType(deckMode);
        cardTracker.show();
        boardView = new CardCounterView(this);
        boardView.show();
        sendController = new FourLeftCardView(this);
        sendController.show();
        playerController = new VoutFourRightView(this);
        playerController.show();
    }

    public void resetGame() {
        clearAllQueues();
        resetAll();
        isBusy = isStarted = isReady = false;
        historyA = historyB = null;
        remainingCards = initialRemaining;
        this.rightTextC = this.leftTextC = this.codeTextC = this.bottomTextC = "";
        cardTracker.setGameType(deckMode);
        boardView.reset(true);
        sendController.clearTexts();
        playerController.resetLabels();
    }

    public void pauseModules() {
        boardView.hide();
        sendController.hide();
        playerController.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        boardView.show();
        sendController.show();
        playerController.show();
        cardTracker.show();
    }

    public void releaseResources() {
        if (playerController != null) {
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
        if (cardTracker != null) {
            cardTracker.toggle();
        }
        if (boardView != null) {
            boardView.toggle();
        }
        if (sendController != null) {
            sendController.toggle();
        }
        if (playerController != null) {
            playerController.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext8 = this;
        Log.e(logTag32, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag32, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            this.recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            this.extraTextC = ServiceStopper2.getContextSimpleName(this);
            logDisplayInfo();
            if (cardTracker == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag32, "onStartCommand，stringVal=" + this.recognizerKey +"，gtimes="+gameDate);
        } catch (Exception ex) {
            releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ex + "");
            Logger.writeLog("—异常关闭：" + ex + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
