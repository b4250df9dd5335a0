package com.ixtazo.mn.yhp.aclay.threes;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.cardtally.TileBoardView;
import com.ixtazo.mn.yhp.c.game.VoutThreeView;

import java.util.ArrayList;

/**
 * Service that turns recognized card text into handler messages and keeps a count of unseen cards,
 * starting from initialCards (164) and going down by one per card code seen.
 */
public class B_ThsService extends LayThreeService {

    /**
     * Reset to initialCards on messages 10002 and 10004 and in resetRound; every other change is a
     * decrement of one per card code.
     */
    protected int maxLength = 40, remainingCards = 164;
    private String TAG = "B_ThsService";
    private Handler handler;
    private boolean flag = false, running2 = true;
    private TileBoardView cardHand;
    private CardTallyView display;
    private VoutThreeView predictor;
    private Context context;
    private String gameDate;
    private int initialCards = 164, turnCount = 0, handSize = 1, colorStart = 0xE6E4E3, colorEnd = 0xFFFFFF;


    public void initHandler() {
        Log.e( "aaaaa", "aaaaaa" );
        // This Handler has no explicit Looper, so it uses the looper of the thread that calls
        // initHandler; onStartCommand calls it, and that runs on the main thread.
        handler = new Handler( new Handler.Callback() {

            @Override
            public boolean handleMessage(Message arg0) {
                String cards;
                String gain;
                ArrayList<Integer> codes = null;
                char[] cList;
                VoutThreeView view = null;
                // 10000 is the own hand, 9999 the second position, 10001 a play as
                // "direction,cards", 10002 the end of a round, 10003 only logs, 10004 a new deal.
                switch (arg0.what) {
                    case 10000:// 位置一，手牌
                        AppActions.checkCardExpiry(context, gameDate);
                        autoDetect = true;
                        gain = arg0.obj.toString();
                        resultTextB = gain;
                        cList = gain.toCharArray();
                        codes = new ArrayList<Integer>();
                        for (char cTmp : cList) {
                            codes.add(textRecognizer.toCardValue(cTmp));
                        }
                        // Empty text gives no codes and skips the tally and labels, but the expiry
                        // check and resultTextB have already been updated.
                        if (codes.size() == 0) {
                            return false;
                        }
                        String resultText2 = "";
                        // The first 10000 of a round stores the whole hand and deducts it all;
                        // later ones deduct only the cards not matched in codeList. For example,
                        // stored [3,3,5] and new [3,3,5,7,9] deduct only 7 and 9, so
                        // remainingCards drops by 2.
                        if (codeList == null) {
                            codeList = codes;
                            for (Integer i : codes) {
                                resultText2 += i + " ";
                                cardHand.removeTile(i);
                                remainingCards--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + resultText2 + ", " + codes.size());
                            Logger.logInfo(TAG, "手牌：" + resultText2 + "," + codes.size());
                        } else {
                            for (int i = 0; i < codeList.size(); i++) {
                                int tmp = codeList.get(i);
                                for (int j = 0; j < codes.size(); j++) {
                                    if (tmp == codes.get(j)) {
                                        // Removing at j and breaking keeps the index valid and
                                        // matches each stored code to at most one new code, so
                                        // duplicate ranks are counted separately.
                                        codes.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (Integer i : codes) {
                                resultText2 += i + " ";
                                cardHand.removeTile(i);
                                remainingCards--;
                            }
                            Logger.logInfo(TAG, "底牌" + resultText2);
                        }
                        display.setActive(true);
                        display.recordCards(gain);
                        view = predictor;
                        cards = textRecognizer.normalizeOcrText(gain);
                        view.appendLabel(cards, "mySp");
                        break;
                    case 9999://位置二
                        gain = arg0.obj.toString();
                        textC = gain;
                        cList = gain.toCharArray();
                        codes = new ArrayList<Integer>();
                        for (char cTmp : cList) {
                            codes.add(textRecognizer.toCardValue(cTmp));
                        }

                        if (codes.size() == 0) {
                            return false;
                        }
                        String resultText = "";
                        // Only the first 9999 of a round deducts cards; later ones still refresh
                        // the tally and the "popSp" label.
                        if (codeList2 == null) {
                            codeList2 = codes;
                            for (Integer i : codes) {
                                resultText += i + " ";
                                cardHand.removeTile(i);
                                remainingCards--;
                            }
                            Logger.writeLog("：getPopspcards:::" + resultText + ", " + codes.size());
                            Logger.logInfo(TAG, "对家手牌手牌：" + resultText + "," + codes.size());
                        }


                        display.setActive(true);
                        display.recordCards(gain);
                        view = predictor;
                        cards = textRecognizer.normalizeOcrText(gain);
                        view.appendLabel(cards, "popSp");

                        break;
                    case 10002://结束
                        Logger.writeLog("：牌结束啦， 出牌：" + resultTextA.length() + "，" + resultTextA + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + resultTextA.length() + "，" + resultTextA);
                        // Round state is cleared before the views are reset, so the board, tally
                        // and labels start again from initialCards.
                        autoDetect = ready = running = flagB = false;
                        codeList = codeList2 = null;
                        resultTextB = textC = "";
                        remainingCards = initialCards;
                        resultTextA = "";
                        hasEMarker = false;
                        turnCount = 0;
                        scanning = false;
                        fullText = lastText = centerText = "";
                        resetTexts();
                        cardHand.initTiles(handSize);
                        display.setActive(true);
                        predictor.resetLabels();
                        textLeft = textB = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003://有扑克出现
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        running = false;
                        codeList = null;
                        remainingCards = initialCards;
                        resultTextA = "";
                        hasEMarker = false;
                        ready = scanning = true;
                        fullText = leftCurrent = rightCurrent;
                        cardHand.initTiles(handSize);
                        display.setActive(true);
                        predictor.resetLabels();
                        textB = "";
                        resetTexts();
                        break;
                    case 10001://数据进入
                        String str = arg0.obj.toString();
                        // The text must contain a comma, or substring(0, -1) throws. It is split
                        // at the first comma, so the direction cannot contain one.
                        String direction = str.substring(0, str.indexOf(","));
                        String outCards = str.substring(str.indexOf(",") + 1);
                        // resultTextA collects every card played this round; checkGameOver counts
                        // cards from it.
                        resultTextA = resultTextA + outCards;
                        char[] cList2 = outCards.toCharArray();
                        ArrayList<Integer> outCodeList = new ArrayList<Integer>();
                        for (char cTmp : cList2) {
                            int code = textRecognizer.toCardValue(cTmp);
                            outCodeList.add(code);
                        }
                        String outResultText = "";
                        for (Integer i : outCodeList) {
                            outResultText += i + " ";
                            cardHand.removeTile(i);
                            remainingCards--;
                        }
                        display.recordCards(outCards);

                        ArrayList<String> arrList = new ArrayList<String>();
                        char[] outCharList = outCards.toCharArray();
                        for (char cTmp : outCharList) {
                            String tmpStr = textRecognizer.toCardLabel(cTmp);
                            arrList.add(tmpStr);
                        }
                        String outNames = "";
                        for (String cTmp : arrList) {
                            outNames += cTmp;
                        }

                        Logger.writeLog("：出牌—" + outResultText + "，剩余：" + remainingCards);
                        predictor.appendLabel(outNames, direction);
                        Logger.logInfo(TAG, direction + "?出牌：" + outNames + " ，剩余：" + remainingCards);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * 处理识别出的手牌文本，连续三次相同才视为新牌
     * @param cards
     */
    public void onResult(String cards) {
        // Only 41-character texts are handled.
        if (cards.length() == 41) {
            boolean newCardText = false;
            // A text counts as new only on its third call in a row, and only if it differs from
            // fullText. With A, A, A, the first call sets centerText, the second sets
            // lastText and the third sets newCardText.
            if (centerText.equals(cards)) {
                if (lastText.equals(cards)) {
                    if (!fullText.equals(cards)) {
                        newCardText = true;
                    }
                } else {
                    lastText = cards;
                }
            } else {
                centerText = cards;
            }
            if (newCardText) {
                // The first new text of a round sends the hand as 10000. While running, a later
                // new text that passes checkLength but fails checkFormat ends the game.
                if (!running) {
                    charLength = cards.length();
                    running = true;
                    fullText = cards;
                    markEMarker(cards);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = cards;
                    handler.sendMessage(msg);
                    if (cards.length() == 27) {
                        setGameStarted(true);
                    }
                } else {
                    if (checkLength(cards, 41, 41) && !checkFormat(cards, 41, 41)) {
                        finishGame();
                    }
                }
            }

            // Logs once per distinct text: it must differ from both fullText and the last logged
            // text, textB.
            if (!cards.equals(fullText) && !cards.equals(textB)) {
                String str = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + fullText + ",oldLen=" + fullText.length();
                Log.e("提示——", str);
                Logger.writeLog(str);
                textB = cards;
            }
        }
    }

    /**
     * 这是预测
     * @param direction
     * @param cardValue
     */
    public void onData(String direction, String cardValue) {
        //分析
        boolean flag = CardRules.isNewPlay(resultTextB, resultTextA, cardValue);
        // A play is sent only when CardRules reports it as new, canPlay allows it and
        // handleDirection returns cards.
        if (flag) {
            if (canPlay(direction, cardValue)) {
                String cards = handleDirection(direction, cardValue);
                if (cards.length() > 0) {
                    markEMarker(cards);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = direction + "," + cards;
                    handler.sendMessage(msg);
                }
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + cardValue);
        }
    }


    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    public void requestBottomCards() {
        try {
            // The ready flag lets this run once until 10002 or resetRound clears it. The sleep
            // blocks the calling thread for one second before 10004 is sent.
            if (!ready) {
                ready = true;
                running = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasEMark(String text) {
        int indexLandlord = text.indexOf("E");
        boolean hasMark = indexLandlord != -1;
        return hasMark;
    }

    public boolean notContained(String check, String target) {
        // An empty check string always counts as not contained, so an empty previous block never
        // blocks a play.
        return check.length() <= 0 || !target.contains(check);
    }

    public void finishGame() {
        try {
            if (autoDetect) {
                // Only the first call per game sends 10002; later calls just log until a 10000
                // sets autoDetect again.
                running2 = false;
                autoDetect = false;
                clearAllQueues();
                Log.e(TAG, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cards containing "E" are always allowed. Otherwise a known direction whose current text has
     * "E" refuses cards that contain that text with "E" removed. For example, leftCurrent "34E"
     * and cards "345" give false. Any other direction gives false.
     */
    public boolean canPlay(String direction, String newCards) {
        boolean canPlay = Boolean.TRUE;
        boolean blockEndsWithMark = hasEMark(newCards);
        if (!blockEndsWithMark) {
            String refinedCards = newCards.replace("E", "");
            switch (direction) {
                case "left":
                    if (hasEMark(leftCurrent)) {
                        canPlay = notContained(leftCurrent.replace("E", ""), refinedCards);
                    } else {
                        canPlay = Boolean.TRUE;
                    }
                    break;
                case "right":
                    if (hasEMark(rightCurrent)) {
                        canPlay = notContained(rightCurrent.replace("E", ""), refinedCards);
                    } else {
                        canPlay = Boolean.TRUE;
                    }
                    break;
                case "pop":
                    if (hasEMark(popCurrent)) {
                        canPlay = notContained(popCurrent.replace("E", ""), refinedCards);
                    } else {
                        canPlay = Boolean.TRUE;
                    }
                    break;
                default:
                    canPlay = Boolean.FALSE;
                    break;
            }
        }
        return canPlay;
    }

    public void checkEndOfRound() {
        if (remainingCards == 0) {
            if (running) {
                // Thirteen counts of 12 plus one of 8 add up to 164, equal to initialCards, so the
                // game ends only when every card has been seen in the played and own text.
                if (textRecognizer.hasAllCardCounts(resultTextA + resultTextB, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 8)) {
                    finishGame();
                }
            }
        }
    }

    public void initComponents() {
        cardHand = new TileBoardView(this);
        cardHand.initTiles(handSize);
        cardHand.show();
        display = new CardTallyView(this);
        display.show();
        predictor = new VoutThreeView(this);
        predictor.show();
    }

    public void resetGame() {
        clearAllQueues();
        resetAll();
        ready = false;
        running = false;
        flagB = false;
        codeList = null;
        codeList2 = null;
        remainingCards = initialCards;
        rightCurrent = "";
        leftCurrent = "";
        fullText = "";
        textA = "";
        if (cardHand != null) {
            cardHand.initTiles(handSize);
        }
        if (display != null) {
            display.setActive(true);
        }
        if (predictor != null) {
            predictor.resetLabels();
        }
    }

    public void pauseModules() {
        display.hide();
        predictor.hide();
        cardHand.hide();
    }

    public void resumeModules() {
        display.show();
        predictor.show();
        cardHand.show();
    }

    public void releaseResources() {
        resetGame();
        // Capture objects are released reader first, then the virtual display, then the
        // projection, and each is nulled so a second shutdown skips it.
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
        if (cardHand != null) {
            cardHand.toggle();
        }
        if (display != null) {
            display.toggle();
        }
        if (predictor != null) {
            predictor.toggle();
        }
        // Drops pending messages 9999 to 10004 so none reach the handler after shutdown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (resultNotifier != null) {
            resultNotifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // A null intent throws here and takes the catch path, which shuts the service down.
            intent.getExtras();
            configKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            eCount = 8;
            logDeviceInfo();
            if (cardHand == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + configKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");

            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
