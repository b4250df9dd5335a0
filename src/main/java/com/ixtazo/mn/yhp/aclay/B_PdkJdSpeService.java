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
import com.ixtazo.mn.yhp.overlay.counter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

/**
 * Tracks one game of the 15- or 16-card variant: the player's hand, the bottom cards, the count of
 * cards not yet seen and the plays shown for the left and right seats.
 */
public class B_PdkJdSpeService extends LaySanService {
    private String tag = "B_PdkJdSpeService";
    private CardRecorderView handDisplay;
    private FourLeftCardView leftCards;
    private VoutFourRightView rightCards;

    /**
     * 已使用的牌
     */
    private CardCounterView cardCounter;
    /**
     * 剩余牌数
     */
    private int remainingCards = 48;
    /**
     * 每局总牌数
     */
    private int initialCards = 48;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages are posted by updateHand (10000), onCardPlayed (10001) and gameOver
                // (10002), so all counter and view updates run on the handler's thread.
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms gameOver for this game; gameOver posts 10002 only while this flag
                        // is set, so the game ends once.
                        ignoreFlag = true;
                        String droppedText = (String) msg.obj;
                        prefixBuffer = droppedText;
                        char[] chars = droppedText.toCharArray();
                        int length = chars.length;
                        ArrayList<Integer> indexList = new ArrayList<>();
                        // 18、19 位时遇到 E 跳过下一位
                        if (length == 18 || length == 19) {
                            for (int i = 0; i < length; i++) {
                                indexList.add(ocrEngine.toCardValue(chars[i]));
                                if (chars[i] == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (char ch : chars) {
                                indexList.add(ocrEngine.toCardValue(ch));
                            }
                        }
                        String cardValue = "";
                        if (indexList.size() != 0) {

                            // The first list seen in a game is stored as the hand. A later 10000
                            // in the same game is treated as hand plus bottom cards.
                            if (digitCodes == null) {
                                digitCodes = indexList;
                                for (int it : indexList) {
                                    cardValue += it + " ";
                                    cardCounter.decrementCount(it);
                                    // Each counted card lowers the remainder, so a 48-card game
                                    // reaches 0 once every card has been seen.
                                    remainingCards--;//剩余牌
                                }
                                Logger.writeLog("：getSelfCARD:::"+ cardValue +", "+indexList.size());
                                Logger.logInfo(tag, "手牌："+ cardValue+","+indexList.size());
                            } else {
                                //去除手牌，剩下的为底牌
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int data = digitCodes.get(i);
                                    for (int j = 0; j < indexList.size(); j++) {
                                        if (data == indexList.get(j)) {
                                            indexList.remove(j);
                                            break;
                                        }
                                    }
                                }

                                for (int it : indexList) {
                                    cardValue += it + " ";
                                    cardCounter.decrementCount(it);
                                    remainingCards--;//剩余牌
                                }
                                Logger.logInfo(tag, "底牌" + cardValue);
                            }
                            handDisplay.resetWithVariant(true, recognizerType);
                            handDisplay.recordCards(droppedText);
                        }
                        break;
                    case 10001:
                        String text = (String) msg.obj;
                        // msg.obj is always "side,cards" as built in onCardPlayed. The cards are
                        // the text after the first comma.
                        String cardIndex = text.substring((text.indexOf(",") + 1));
                        textBuffer += cardIndex;
                        char[] chars2 = cardIndex.toCharArray();
                        ArrayList<Integer> indexList2 = new ArrayList<>();
                        for (char ch : chars2) {
                            indexList2.add(ocrEngine.toCardValue(ch));
                        }
                        String cardValue2 = "";
                        for (int it : indexList2) {
                            cardValue2 += it + " ";
                            cardCounter.decrementCount(it);
                            remainingCards--;//剩余牌
                        }

                        handDisplay.recordCards(cardIndex);


                        String side = (String) msg.obj;
                        int i = side.indexOf(",");
                        // The side before the first comma picks the display. "right" and "pop"
                        // both go to the right view, "left" goes to the left view, and any other
                        // side is only counted.
                        String str1 = side.substring(0, i);

                        char[] playedChars = cardIndex.toCharArray();
                        ArrayList<String> strings = new ArrayList<>();
                        for (char ch : playedChars) {
                            strings.add(ocrEngine.toCardName(ch));
                        }
                        String cardValue3 ="";
                        for (String value : strings) {
                            cardValue3 += value;
                        }
                        Logger.writeLog("：出牌—"+ cardValue2 + "，剩余："+remainingCards);
                        if (str1.equals("right")) {
                            rightCards.appendLabel(cardValue3,"right");
                        }
                        if (str1.equals("pop")) {
                            rightCards.appendLabel(cardValue3,"pop");
                        }
                        if (str1.equals("left")) {
                            leftCards.appendText(cardValue3,"left");
                        }
                        Logger.logInfo(tag, str1 + "?出牌：" + cardValue3 + " ，剩余："+remainingCards);
                        break;
                    // Full end of game: clears every buffer and view, and the next hand must again
                    // be detected by updateHand before tracking resumes.
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌："+ textBuffer.length() +"，"+textBuffer+"\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() +"，"+ textBuffer);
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
                        cardCounter.reset(recognizerType);//刷新已使用的牌
                        handDisplay.resetWithVariant(true, recognizerType);//刷新手牌
                        leftCards.clearTexts();
                        rightCards.resetLabels();//下家出牌区
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        // Chained assignment: pendingText and leftPrev2 both take rightPrev2's
                        // value. Unlike 10002, ready is left true here.
                        pendingText = leftPrev2 = rightPrev2;
                        cardCounter.reset(recognizerType);//刷新已使用的牌
                        handDisplay.resetWithVariant(true, recognizerType);//刷新手牌
                        leftCards.clearTexts();
                        rightCards.resetLabels();//下家出牌区
                        break;
                }
                return false;
            }
        });
    }

    public void updateHand(String str) {
        // Any string containing 'E' is treated as empty, so it can never be taken as a hand.
        if (str.contains("E")) {
            str = "";
        }
        boolean f1 = false;
        // A hand is accepted only when its length equals resultLength and the same string arrives
        // three calls in a row. The first call sets aliasBuffer, the second sets leftBuffer, and
        // the third sets f1, provided the string differs from the last accepted hand.
        if (str.length() == resultLength) {
            if (str.length() > 0) {
                if (aliasBuffer.equals(str)) {
                    if (leftBuffer.equals(str)) {
                        if (!pendingText.equals(str)) {
                            Log.e("提示", "手牌更新");
                            f1 = true;
                        }
                    } else {
                        leftBuffer = str;
                    }
                } else {
                    aliasBuffer = str;
                }
            }
        }
        //解析到手牌 开始新的一局
        if (f1) {
            // A new stable hand while a game is active means a new deal, so the current game is
            // ended instead of being started again.
            if (!active) {
                resultLength =  str.length();
                active = true;
                pendingText = str;
                //开始游戏
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = str;
                handler.sendMessage(msg);
            } else {
                Logger.writeLog("新的手牌22："+ str+",result="+str.length()+",SelfcardNum="+resultLength);

                if (str.length() == resultLength) {
                    gameOver();
                }
            }
        }
        // Logs only when the string differs from both the current hand and the previously logged
        // one, to avoid repeating the same entry for every frame.
        if (!str.equals(pendingText) && !str.equals(lastText)) {
            String oldStr = "PDK-FindSP：" + str + ",Len=" + str.length() + ",BAK=" + pendingText;
            Logger.writeLog(oldStr);
            lastText = str;
        }
    }

    public void onCardPlayed(String side, String text) {
        // 'E' is removed from the played text before the new-play check.
        text = text.replaceAll("E", "");
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, text)) {

            String str = recognizeSwipe(side, text);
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

    public void gameOver() {
        try {
            // The ignoreFlag check makes repeated calls after the first one no-ops until the next
            // hand is parsed.
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkGameEnd() {
        // Ends the game when the remainder is exactly 0 or below -4. A value from -1 to -4 does
        // not trigger the end check.
        if (remainingCards == 0 || remainingCards < -4) {
            // The expected counts add up to 48 for type 0 and 45 for type 1, the same as
            // initialCards for the 16- and 15-card variants. The checked text joins the cards
            // played with the hand.
            if (active && (recognizerType == 0 ? ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0) :
                    ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 1, 0))) {
                gameOver();
            }
        }
    }

    /**
     * Must run before initComponents, because the views are reset with recognizerType. For 15
     * cards this gives 45 total cards, and for 16 cards it gives 48.
     */
    public void initGameType() {
        Log.e("检测跑得快类型", sourceKey + "");
        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
            resultLength = 15;
            recognizerType = 1;
        } else {
            resultLength = 16;
            recognizerType = 0;
        }
        initialCards = remainingCards = resultLength * 3;
    }

    public void initComponents() {
        cardCounter = new CardCounterView(this);
        cardCounter.reset(recognizerType);
        cardCounter.show();
        handDisplay = new CardRecorderView(this);
        handDisplay.resetWithVariant(true, recognizerType);
        handDisplay.show();
        leftCards = new FourLeftCardView(this);
        leftCards.show();
        rightCards = new VoutFourRightView(this);
        rightCards.show();
    }

    public void resetGame() {
        clearAllQueues();
        resetState();
        active = ready = false;
        digitCodes = null;
        remainingCards = initialCards;
        pendingText = "";
        leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = rightLast = rightPrev2 = rightPrev = "";
        cardCounter.reset(recognizerType);
        handDisplay.resetWithVariant(true, recognizerType);
        leftCards.clearTexts();
        rightCards.resetLabels();
    }

    public void pauseGame() {
        handDisplay.hide();
        leftCards.hide();
        rightCards.hide();
        cardCounter.hide();
    }

    public void resumeGame() {
        handDisplay.show();
        leftCards.show();
        rightCards.show();
        cardCounter.show();
    }

    /**
     * resetGame runs first, when the views exist. Each capture resource is nulled after
     * release, so a second shutdown skips them.
     */
    public void shutdown() {
        if (rightCards != null) {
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
        if (cardCounter != null) {
            cardCounter.toggle();
        }
        if (handDisplay != null) {
            handDisplay.toggle();
        }
        if (leftCards != null) {
            leftCards.toggle();
        }
        if (rightCards != null) {
            rightCards.dismiss();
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
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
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
            // Order matters: the game type sets the counts and recognizerType, and the views and
            // handler are created from them. On any exception the service shuts down and stops the
            // related services.
            initGameType();
            startForegroundCapture();
            logScreenInfo();
            if (cardCounter == null) {
                initComponents();
            }
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + strity);
        } catch (Exception e) {
            shutdown();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
