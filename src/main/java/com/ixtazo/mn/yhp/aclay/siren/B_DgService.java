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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter2.CardRecorderDouqiView;

import java.util.ArrayList;

public class B_DgService extends LaySiService {

    protected int maxHandSize = 40;
    protected int remainingCards = 108;
    private Handler messageHandler;
    private CardRecorderDouqiView cardCounter;
    private CardCounterView recordStore;
    private FourLeftCardView deckController;
    private VoutFourRightView handController;
    private String tag = "B_CbdgService";
    private boolean isDealing = false;
    private boolean autoStart = true;
    private int initialCards = 108;
    private int deckIndex = 0;
    private int mode = 1;

    private int highlightColor = 15131875;
    private int backgroundColor = 16777215;
    private String gameDate;

    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(context, gameDate);
                        isPaused = true;
                        String cardText = (String) msg.obj;
                        lastText = cardText;
                        char[] numbers = cardText.toCharArray();
                        int currentNum = numbers.length;

                        ArrayList<Integer> cardValues = new ArrayList<>();
                        for (char n : numbers) {
                            cardValues.add(textParser.toCardValue(n));
                        }

                        if (cardValues.size() != 0) {

                            String a1 = "";
                            if (historyA == null) {
                                historyA = cardValues;
                                for (int num : cardValues) {
                                    a1 += num + " ";
                                    cardCounter.decrementCount(num);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + a1 + ", " + cardValues.size());
                                Logger.logInfo(tag, "手牌：" + a1 + "," + cardValues.size());
                            } else {

                                // drop the already known hand cards, what is left are the bottom cards
                                for (int i = 0; i < historyA.size(); i++) {
                                    int valueInHistory = historyA.get(i);

                                    for (int k = 0; k < cardValues.size(); k++) {
                                        if (valueInHistory == cardValues.get(k)) {
                                            cardValues.remove(k);
                                            break;
                                        }
                                    }
                                }

                                for (int num : cardValues) {
                                    a1 += num + " ";
                                    cardCounter.decrementCount(num);
                                    remainingCards--;
                                }
                                Logger.logInfo(tag, "底牌" + a1);
                            }
                            recordStore.reset(true);
                            recordStore.recordCardString(cardText);
                            deckController.appendText(textParser.normalizeOcrText(cardText), "mySp");
                        }

                        break;
                    case 10001:

                        String msgs = (String) msg.obj;
                        String newPlay = msgs.substring(msgs.indexOf(",") + 1);
                        String swipe = msgs.substring(0, msgs.indexOf(","));

                        pendingText += newPlay;
                        char[] e1 = newPlay.toCharArray();
                        ArrayList<Integer> e2 = new ArrayList<>();
                        for (char value : e1) {
                            e2.add(textParser.toCardValue(value));
                        }
                        String e3 = "";
                        for (int card : e2) {
                            e3 += card + " ";
                            cardCounter.decrementCount(card);
                            remainingCards--;
                        }
                        recordStore.recordCardString(newPlay);
                        char[] e4 = newPlay.toCharArray();
                        ArrayList<String> e5 = new ArrayList<>();
                        for (char value : e4) {
                            e5.add(textParser.toCardName(value));
                        }
                        String e6 = "";
                        for (String name : e5) {
                            e6 += name;
                        }

                        Logger.writeLog("：出牌—" + e3 + "，剩余：" + remainingCards);
                        if (swipe.equals("pop")) {
                            handController.appendLabel(e6, "pop");
                        } else {
                            deckController.appendText(e6, swipe);
                        }
                        Logger.logInfo(tag, swipe + "?出牌：" + e6 + " ，剩余：" + remainingCards);
                        break;

                    case 10002:

                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);

                        isPaused = false;
                        isReady = false;
                        isStarted = false;
                        isBusy = false;
                        historyA = null;
                        historyB = null;
                        lastText = "";
                        extraTextB = "";
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        deckIndex = 0;
                        isCapturing = false;
                        codeTextC = "";
                        codeTextB = "";
                        codeText = "";

                        resetSwipeState();
                        cardCounter.setGameType(mode);
                        recordStore.reset(true);
                        deckController.clearTexts();
                        handController.resetLabels();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(context, gameDate);

                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        isStarted = false;
                        historyA = null;
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        codeTextC = leftTextC = rightTextC;

                        cardCounter.setGameType(mode);
                        recordStore.reset(true);
                        deckController.clearTexts();
                        handController.resetLabels();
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {

            intent.getExtras();

            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            logDisplayInfo();

            initModules();
            initServices();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e1) {
            releaseResources();
            e1.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e1);
            Logger.writeLog("—异常关闭：" + e1 + "\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onResult(String cards) {

        if (cards.length() == 27 || cards.length() == 28) {

            boolean b1 = false;

            // a hand is accepted once the same text was read three times in a row
            // and differs from the last accepted one
            if (codeText.equals(cards)) {
                if (codeTextB.equals(cards)) {
                    if (!codeTextC.equals(cards)) {
                        b1 = true;
                    }
                } else {
                    codeTextB = cards;
                }
            } else {
                codeText = cards;
            }
            if (b1) {

                if (!isStarted) {
                    textLength = cards.length();
                    isStarted = true;
                    codeTextC = cards;
                    markSpecial(cards);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = cards;
                    messageHandler.sendMessage(msg);

                    if (cards.length() == 27 || cards.length() == 28) {
                        prepareTurn(true);
                    }
                } else if (isLengthMatch(cards, 27, 28)) {
                    if (!isCodeValid(cards, 27, 28)) {
                        onGameOver();

                    }
                }

            }

            if (!cards.equals(codeTextC) && !cards.equals(extraTextA)) {
                String bbs = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", bbs);
                Logger.writeLog(bbs);
                extraTextA = cards;
            }
        }
    }

    @Override
    public void onData(String seat, String value) {
        if (CardRules.isNewPlay(lastText, pendingText, value)) {

            if (value.length() == 5) {
                value = CardCodes.normalize(value);
            }

            String t1 = parseSwipe(seat, value);

            if (t1.length() > 0) {
                markSpecial(t1);

                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat + "," + t1;
                messageHandler.sendMessage(msg);
            }

        } else {
            String bbs = "—重复预测：牌值=" + value;
            Logger.writeLog(bbs);
            Log.e("重复预测", "牌值" + "=" + value);
        }
    }

    @Override
    public void prepareTurn(boolean isReady) {
        if (isReady) {
            requestBottomCards();
        }
    }

    @Override
    public void onOpponentHidden() {
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = true;
            isBusy = true;
        }
    }

    public void requestBottomCards() {
        try {
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);

                Message m = Message.obtain();
                m.what = 10004;
                messageHandler.sendMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGameOver() {
        try {
            if (isPaused) {
                autoStart = false;
                isPaused = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");

                Message m = Message.obtain();
                m.what = 10002;
                messageHandler.sendMessage(m);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkWin() {
        if (remainingCards == 0 && isStarted) {
            if (textParser.hasAllCardCounts(pendingText + lastText,
                    8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }
    }


    public void initModules() {
        if (handController != null) {
            return;
        }
        cardCounter = new CardRecorderDouqiView(this);
        cardCounter.setGameType(mode);
        cardCounter.show();
        recordStore = new CardCounterView(this);
        recordStore.show();
        deckController = new FourLeftCardView(this);
        deckController.show();
        handController = new VoutFourRightView(this);
        handController.show();


    }

    public void resetGame() {
        clearAllQueues();

        resetAll();
        isReady = false;
        isStarted = false;
        isBusy = false;
        historyA = null;
        historyB = null;
        remainingCards = initialCards;
        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";

        if (cardCounter != null) cardCounter.setGameType(mode);
        if (recordStore != null) recordStore.reset(true);
        if (deckController != null) deckController.clearTexts();
        if (handController != null) handController.resetLabels();
    }

    public void pauseModules() {
        recordStore.hide();
        deckController.hide();
        handController.hide();
        cardCounter.hide();
    }

    public void resumeModules() {
        recordStore.show();
        deckController.show();
        handController.show();
        cardCounter.show();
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

        if (cardCounter != null) cardCounter.toggle();
        if (recordStore != null) recordStore.toggle();
        if (deckController != null) deckController.toggle();
        if (handController != null) handController.dismiss();
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);

        if (notifier != null) notifier.stopForegroundService(this);
    }

}
