package com.ixtazo.mn.yhp.aclay.liuren;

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
import com.ixtazo.mn.view.card.FloatBoardView;
import com.ixtazo.mn.view.card.FloatCardView;
import com.ixtazo.mn.yhp.c.game.PopCardGj;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;

import java.util.ArrayList;

public class B_GjfourspeService extends LayLiuService {
    private Handler handler;

    private Context appContext;

    private FloatCardView handStore;
    private WideLeftCardView leftPile;
    private WideRightCardView rightPile;
    private PopCardGj topPile;
    private FloatBoardView counterView;
    private String gameDate;
    protected int scanOffsetX = 80;
    protected int remainingCards = 198;

    private String logTag11 = "B_GjfourspeService";

    private boolean running = false;
    private boolean gameActive = true;

    private int initialCardCount = 198;
    private int playedCount = 0;
    private int defaultMode = 1;

    private int topTextColor = 0xE6E4E3;
    private int whiteColor = 0xffffff;

    private String popLeftCodes = "";
    private String popRightCodes = "";
    private String leftCodes = "";
    private String rightCodes = "";
    private String popCodes = "";

    private String countPile(String pile) {
        String codes = "";
        if (pile.equals("pop_left")) {
            codes = popLeftCodes;
        } else if (pile.equals("left")) {
            codes = leftCodes;
        } else if (pile.equals("pop_right")) {
            codes = popRightCodes;
        } else if (pile.equals("right")) {
            codes = rightCodes;
        } else if (pile.equals("pop")) {
            codes = popCodes;
        }
        return "" + codes.length();
    }

    private void recordPlayed(String card, String pile) {
        if (pile.equals("pop_left")) {
            popLeftCodes = popLeftCodes + card;
            counterView.setLabel(countPile(pile), "top_left");
        } else if (pile.equals("left")) {
            leftCodes = leftCodes + card;
            counterView.setLabel(countPile(pile), "bot_left");
        } else if (pile.equals("pop_right")) {
            popRightCodes = popRightCodes + card;
            counterView.setLabel(countPile(pile), "top_right");
        } else if (pile.equals("right")) {
            rightCodes = rightCodes + card;
            counterView.setLabel(countPile(pile), "bot_right");
        } else if (pile.equals("pop")) {
            popCodes = popCodes + card;
            counterView.setLabel(countPile(pile), "pop");
        }
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: {
                        AppActions.checkCardExpiry(B_GjfourspeService.this.appContext, B_GjfourspeService.this.gameDate);
                        stopped = true;
                        String sourceText = (String) msg.obj;
                        lastKey = sourceText;
                        char[] chars = sourceText.toCharArray();
                        int length = chars.length;
                        ArrayList<Integer> ints = new ArrayList<Integer>();
                        for (char c : chars) {
                            int value = ocrHelper.toCardValue(c);
                            ints.add(value);
                        }
                        if (ints.size() == 0) {
                            return false;
                        }
                        String dgs1 = "";
                        if (pendingIndexes == null) {
                            pendingIndexes = ints;
                            for (int item1 : pendingIndexes) {
                                dgs1 = dgs1 + item1 + " ";
                                counterView.removeTile(item1);
                                --remainingCards;
                            }

                            Logger.writeLog("：getSelfCARD:::" + dgs1 + ", " + pendingIndexes.size());
                            Logger.logInfo(logTag11, "手牌：" + dgs1 + "," + pendingIndexes.size());

                        } else {
                            // 去掉已记录的手牌，剩下的即为底牌
                            for (int i = 0; i < pendingIndexes.size(); i++) {
                                int known = pendingIndexes.get(i);
                                for (int j = 0; j < ints.size(); j++) {
                                    if (known == ints.get(j)) {
                                        ints.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int item1 : ints) {
                                dgs1 = dgs1 + item1 + " ";
                                counterView.removeTile(item1);
                                --remainingCards;
                            }
                            Logger.logInfo(logTag11, "底牌" + dgs1);
                        }

                        handStore.reset(true);
                        handStore.feedCards(sourceText);
                        leftPile.appendText(ocrHelper.normalizeOcrText(sourceText), "mySp");
                    }
                    break;
                    case 10001: {
                        String list = (String) msg.obj;
                        String data = list.substring(list.indexOf(",") + 1);
                        String way1 = list.substring(0, list.indexOf(","));
                        ocrKey = ocrKey + data;

                        char[] chars = data.toCharArray();
                        ArrayList<Integer> ints = new ArrayList<Integer>();
                        for (char c : chars) {
                            int value = ocrHelper.toCardValue(c);
                            ints.add(value);
                        }
                        String dgs1 = "";
                        for (int item1 : ints) {
                            dgs1 = dgs1 + item1 + " ";
                            counterView.removeTile(item1);
                            --remainingCards;
                        }

                        handStore.feedCards(data);
                        char[] chars2 = data.toCharArray();
                        ArrayList<String> ints2 = new ArrayList<String>();
                        for (char c2 : chars2) {
                            String cSymbol = ocrHelper.toCardName(c2);
                            ints2.add(cSymbol);
                        }
                        String dgs2 = "";
                        for (String item2 : ints2) {
                            dgs2 = dgs2 + item2;
                        }
                        Logger.writeLog("：出牌—" + dgs1 + "，剩余：" + remainingCards);

                        if (way1.equals("pop_left")) {
                            leftPile.appendText(dgs2, "pop");
                        } else if (way1.equals("left")) {
                            leftPile.appendText(dgs2, "left");
                        } else if (way1.equals("pop_right")) {
                            rightPile.appendText(dgs2, "pop");
                        } else if (way1.equals("right")) {
                            rightPile.appendText(dgs2, "right");
                        } else {
                            if (way1.equals("pop")) {
                                topPile.appendText(dgs2, "left");
                            } else {
                                rightPile.appendText(dgs2, way1);
                            }
                        }
                        recordPlayed(data, way1);

                        Logger.logInfo(logTag11, way1 + "?出牌：" + dgs2 + " ，剩余：" + remainingCards);
                    }
                    break;
                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + ocrKey.length() + "，" + ocrKey + "\n");
                        Logger.logInfo(logTag11, "牌结束啦:: " + ocrKey.length() + "，" + ocrKey);
                        stopped = false;
                        ready = false;
                        recognizing = false;
                        pendingFlag = false;
                        pendingIndexes = null;
                        pendingList = null;
                        lastKey = "";
                        pendingText = "";
                        remainingCards = initialCardCount;
                        ocrKey = "";
                        specialFlag = false;
                        playedCount = 0;
                        paused = false;
                        lastTextE = lastTextD = lastTextF = "";

                        popLeftCodes = popRightCodes = leftCodes = rightCodes = popCodes = "";
                        resetTextCache();

                        counterView.initTiles(defaultMode);
                        handStore.reset(true);
                        leftPile.clearText();
                        rightPile.resetText();
                        topPile.clearText();

                        lastOcrText = lastTextH = "";
                        AppActions.checkCardExpiry(B_GjfourspeService.this.appContext, B_GjfourspeService.this.gameDate);
                    };
                    break;
                    case 10003: {
                        Logger.logInfo(logTag11, "牌值扫描:: ");
                    };
                    break;
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag11, "获取底牌:: ");
                        recognizing = false;
                        pendingIndexes = null;
                        remainingCards = initialCardCount;
                        ocrKey = "";
                        specialFlag = false;
                        ready = true;
                        paused = true;
                        lastTextF = leftLast = rightLast;
                        counterView.initTiles(defaultMode);
                        handStore.reset(true);
                        leftPile.clearText();
                        rightPile.resetText();

                        lastTextH = "";
                        resetTextCache();
                    };
                    break;
                }
                return false;
            }
        });
    }

    public void endGame() {
        try {
            if (stopped) {
                gameActive = false;
                stopped = false;
                clearQueues();
                Log.e(logTag11, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(logTag11, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String value) {
        if (!(value.length() >= 30 && value.length() <= 34)) {
            return;
        }

        // 同一文本需连续出现多次才视为有效
        boolean isTextChanged = false;
        if (lastTextE.equals(value)) {
            if (lastTextD.equals(value)) {
                if (!lastTextF.equals(value)) {
                    isTextChanged = true;
                }
            } else {
                this.lastTextD = value;
            }
        } else {
            this.lastTextE = value;
        }

        if (isTextChanged) {
            if (!recognizing) {
                this.sampleCount = value.length();
                recognizing = true;
                lastTextF = value;
                markIfContainsE(value);
                Message message = Message.obtain();
                message.what = 10000;
                message.obj = value;
                this.handler.sendMessage(message);
            } else if (ocrKey.length() > 10) {
                endGame();
            }
        }

        if (value.equals(lastTextF)) {
            return;
        }
        if (value.equals(lastTextH)) {
            return;
        }
        String cs1 = "siDdz—FindSP：" + value + ",newLen=" + value.length() + ",BAK=" + lastTextF + ",oldLen=" + lastTextF.length();
        Log.e("提示——", cs1);
        Logger.writeLog(cs1);

        lastTextH = value;
    }

    @Override
    public void onData(String card, String cardText) {
        if (!CardRules.isNewPlay(lastKey, ocrKey, cardText)) {
            Logger.writeLog("—重复预测：牌值=" + cardText);
            Log.e("重复预测", "牌值=" + cardText);
            return;
        }
        if (cardText.length() == 5) {
            cardText = CardCodes.normalize(cardText);
        }

        String ruled = filterSimple(card, cardText);
        if (ruled.length() > 0) {
            Log.e("出牌", "玩家=" + card + "， 出牌" + cardText);
            markIfContainsE(ruled);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = card + "," + ruled;
            handler.sendMessage(message);
        }
    }

    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    public void requestBottomCards() {
        try {
            if (!ready) {
                ready = true;
                recognizing = false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                this.handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkEndOfRound() {
        if (remainingCards != 0 || !recognizing) {
            return;
        }
        String allCards = ocrKey + lastKey;
        if (ocrHelper.hasAllCardCounts(allCards, 6, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
            endGame();
        }

    }

    public void initComponents() {
        counterView = new FloatBoardView(this);
        counterView.initTiles(defaultMode);
        counterView.show();

        handStore = new FloatCardView(this);
        handStore.show();

        leftPile = new WideLeftCardView(this);
        leftPile.show();

        rightPile = new WideRightCardView(this);
        rightPile.show();
        topPile = new PopCardGj(this);
        topPile.show();
    }

    public void resetGame() {
        clearQueues();
        resetState();
        popCodes = "";
        rightCodes = "";
        leftCodes = "";
        popRightCodes = "";
        popLeftCodes = "";

        ready = false;
        recognizing = false;
        pendingFlag = false;
        pendingIndexes = null;
        pendingList = null;
        remainingCards = initialCardCount;

        rightLast = "";
        leftLast = "";
        lastTextF = "";
        lastTextG = "";

        counterView.initTiles(defaultMode);
        handStore.reset(true);
        leftPile.clearText();
        rightPile.resetText();
        topPile.clearText();
    }

    public void pauseModules() {
        handStore.hide();
        leftPile.hide();
        rightPile.hide();
        topPile.hide();
        counterView.hide();
    }

    public void resumeModules() {
        handStore.show();
        leftPile.show();
        rightPile.show();
        topPile.show();
        counterView.show();
    }

    public void releaseResources() {
        if (topPile != null) {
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
        if (topPile != null) {
            counterView.toggle();
            handStore.toggle();
            leftPile.toggle();
            rightPile.dismiss();
            topPile.dismiss();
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
        this.appContext = this;
        Log.e(logTag11, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag11, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            gameName = intent.getStringExtra("exec");
            this.gameDate = intent.getStringExtra("gdate");
            logScreenInfo();
            if (counterView == null) {
                initComponents();
            }
            initServices();
            initHandler();

            Log.e(logTag11, "onStartCommand，stringVal=" + gameName + "，gtimes=" + gameDate);

        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, 1, startId);
    }
}
