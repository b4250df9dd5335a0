/*
 * Keeps a running tally of cards in a round from recognized text and shows it in four overlay
 * views. onResult accepts a ten-character key string only after it reads the same string three
 * times in a row, and onData accepts a player's play; both post numbered messages to handler7. Its
 * callback lowers per-card counts in handManager, lowers remainingCards and redraws the table and
 * side views. gameOver posts 10002 to clear round state, and requestBottomCards posts 10004 to
 * prepare for new bottom cards. handler7 must exist before any of these post, so onStartCommand
 * builds the views and then calls initHandler.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.view.CardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.cardgame.view2.CardGameView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_ZgzoneService extends LayWuService {

    private String tag = "B_ZgzoneService";
    private Context appContext15;

    private CardGameView handManager;
    private CardView tableState;
    private WideLeftCardView popPlayerController;

    private WideRightCardView rightPlayerController;
    private String gameDate;
    private boolean running4 = false, gameOpen = true;

    /**
     * remainingCards starts at initialCards and drops by one for each card value handled in cases
     * 10000 and 10001. checkEndOfRound acts only when it reaches exactly zero.
     */
    private int remainingCards = 50, initialCards = 50, roundCount = 0;
    private int highlightColor = 0xE6E4E3, plainColor = 0xFFFFFF;
    private Handler handler7;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");

        // The Handler binds to the looper of the thread that calls initHandler. Called from
        // onStartCommand, that is the main thread, so every case below runs there, one message at
        // a time.
        handler7 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ArrayList t2;
                switch (msg.what) {
                    // An accepted key string arrives here. flagZ is set so that a later gameOver
                    // posts 10002, and each character is mapped to a card value.
                    case 10000:
                        AppActions.checkCardExpiry(appContext15, gameDate);
                        flagZ = true;

                        resultBuffer = (String) msg.obj;
                        char[] sss = resultBuffer.toCharArray();
                        ArrayList<Integer> intBuffer = new ArrayList<>(sss.length);
                        for (char c : sss) {
                            intBuffer.add(ocrHelper.toCardValue(c));
                        }

                        int dcCount = sss.length;


                        if (intBuffer.size() != 0) {
                            String cardText = "";
                            // The first key string of a round is taken as the player's own hand,
                            // and each of its values is subtracted from the counts.
                            if (digitList == null) {
                                digitList = intBuffer;
                                for (Integer cardValue : digitList) {
                                    cardText += cardValue + " ";
                                    handManager.decrementCount(cardValue);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + cardText + ", " + digitList.size());
                                Logger.logInfo(tag, "手牌：" + cardText + "," + digitList.size());
                            } else {
                                // 去掉已经记录过的牌，只保留新出现的
                                for (int i = 0; i < digitList.size(); i++) {
                                    int b = digitList.get(i);
                                    for (int j = 0; j < intBuffer.size(); j++) {
                                        if (b == intBuffer.get(j)) {
                                            intBuffer.remove(j);
                                            break;
                                        }

                                    }
                                }

                                for (Integer cardValue : intBuffer) {
                                    cardText += cardValue + " ";
                                    handManager.decrementCount(cardValue);
                                    remainingCards--;
                                }
                                Logger.logInfo(tag, "底牌" + cardText);
                            }
                            // The table view is cleared and then redrawn from the full key string,
                            // not just the newly counted part.
                            tableState.resetCards(true);
                            tableState.playCardString(resultBuffer);

                            popPlayerController.appendText(ocrHelper.normalizeOcrText(resultBuffer), "mySp");
                        }
                        break;
                    case 10001:
                        // msg.obj is "position,cards" as built in onData. It is split at the first
                        // comma, so the position must not contain a comma, though the cards part
                        // may.
                        String input = (String) msg.obj;
                        String extractedCards = input.substring(input.indexOf(",") + 1);
                        String position = input.substring(0, input.indexOf(","));
                        // textBuffer collects every played card character of the round.
                        // checkEndOfRound reads it and case 10002 logs it.
                        textBuffer += extractedCards;
                        char[] chars = extractedCards.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<>(chars.length);
                        for (char c : chars) {
                            cardList.add(ocrHelper.toCardValue(c));
                        }
                        String valueText = "";
                        for (Integer cardValue : cardList) {
                            valueText += cardValue + " ";
                            handManager.decrementCount(cardValue);
                            remainingCards--;
                        }

                        tableState.playCardString(extractedCards);
                        char[] sss2 = extractedCards.toCharArray();
                        t2 = new ArrayList<>(cardList.size());
                        for (char scx : sss2) {
                            t2.add(ocrHelper.toCardName(scx));
                        }

                        String playedText = "";
                        Iterator it = t2.iterator();
                        while (it.hasNext()) {
                            playedText += ((String) it.next());
                        }
                        Logger.writeLog("：出牌—" + valueText + "，剩余：" + remainingCards);
                        // "pop" and "left" go to the left view. "right" goes to the right view,
                        // "popr" goes to the right view tagged "pop", and any other position goes
                        // to the right view tagged with itself.
                        if (position.equals("pop")) {
                            popPlayerController.appendText(playedText, "pop");
                        } else if (position.equals("left")) {
                            popPlayerController.appendText(playedText, "left");
                        } else if (position.equals("right")) {
                            rightPlayerController.appendText(playedText, "right");
                        } else if (position.equals("popr")) {
                            rightPlayerController.appendText(playedText, "pop");
                        } else {
                            rightPlayerController.appendText(playedText, position);
                        }

                        Logger.logInfo(tag, position + "?出牌：" + playedText + " ，剩余：" + remainingCards);
                        break;
                    // At round end every round flag, key and buffer is cleared and remainingCards
                    // goes back to initialCards, so the next key string again takes the first-hand
                    // path.
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        flagZ = false;
                        ready = running = flagAR = false;
                        digitList = null;
                        digitListB = null;

                        resultBuffer = extraText = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        sawE = false;
                        roundCount = 0;
                        flagX = false;

                        expectedText = prefixA = prefixB = "";
                        resetInputState();
                        handManager.setType(typeCode);
                        tableState.resetCards(true);
                        popPlayerController.clearText();
                        rightPlayerController.resetText();
                        recognizedText = extraKey = "";
                        AppActions.checkCardExpiry(appContext15, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    // Getting ready for bottom cards: running is set false, so the next accepted
                    // key string takes the first-time path in onResult. expectedText takes
                    // lastRightKey, so a read equal to that key is not treated as new.
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        remainingCards = initialCards;
                        textBuffer = "";
                        sawE = false;
                        digitList = null;
                        running = false;
                        ready = flagX = true;
                        expectedText = lastKey = lastRightKey;
                        handManager.setType(typeCode);
                        tableState.resetCards(true);
                        popPlayerController.clearText();
                        rightPlayerController.resetText();
                        extraKey = "";
                        resetInputState();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 处理识别到的关键字符串
     *
     * @param cards
     */
    public void onResult(String cards) {

        // Only ten-character strings are considered. Anything else is ignored, including for the
        // log below.
        if (cards.length() == 10) {
            boolean change = false;
            // 同一字符串需连续识别到三次才算有效
            if (prefixB.equals(cards)) {
                if (prefixA.equals(cards)) {
                    if (!expectedText.equals(cards)) {//当前关键字符串是新字符串
                        change = true;
                    }
                } else {
                    prefixA = cards;
                }
            } else {
                prefixB = cards;
            }

            if (change) {
                // inputLength is always 10 here, because only ten-character strings get this far.
                // So while running, any second distinct stable key string ends the round through
                // gameOver.
                if (!running) {//第1次
                    inputLength = cards.length();
                    running = true;
                    expectedText = cards;
                    markEFound(cards);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = cards;
                    handler7.sendMessage(message);
                } else {//第2次
                    if (cards.length() == inputLength) {
                        gameOver();//牌结束啦
                    }
                }
            }
            // extraKey remembers the last unexpected string, so a string that keeps repeating is
            // logged only once.
            if (!cards.equals(expectedText) && !cards.equals(extraKey)) {
                String str_tips = "siDdz—FindSP：" + cards + ",newLen=" + cards.length()
                        + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
                Log.e("提示——", str_tips);
                Logger.writeLog(str_tips);
                extraKey = cards;
            }
        }
    }

    /**
     * 处理玩家出牌
     */
    public void onData(String position, String line) {
        // Five-character reads are normalized through CardCodes.normalize before processInputKey
        // sees them.
        if (line.length() == 5) {
            line = CardCodes.normalize(line);
        }
        String newLineT = processInputKey(position, line);
        // Nothing is posted when processInputKey returns an empty string, so repeated reads of the
        // same play change no counts.
        if (newLineT.length() > 0) {
            Log.e("出牌", "玩家=" + position + "， 出牌" + line);
            markEFound(newLineT);
            Message message = Message.obtain();
            message.what = 10001;//玩家位置+出牌数据
            // This builds the "position,cards" format that case 10001 splits apart.
            message.obj = position + "," + newLineT;
            handler7.sendMessage(message);
        }

    }

    public void setGameStarted(boolean started) {
        // A false value does nothing. It neither stops nor resets a round.
        if (started) {
            requestBottomCards();
        }
    }

    //底牌就绪
    public void requestBottomCards() {
        try {
            // The ready guard makes repeated calls do nothing until case 10002 or resetGame clears
            // ready. Case 10004 sets it true again.
            if (!ready) {
                ready = true;
                running = false;
                // The sleep blocks the calling thread for one second before the message is posted.
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;//底牌
                handler7.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 牌结束啦
     */
    public void gameOver() {
        try {
            // flagZ is set only by case 10000 and is cleared here first. So after each key string,
            // only the first gameOver posts 10002, and later calls just log a repeat.
            if (flagZ) {
                gameOpen = false;
                flagZ = false;

                // Queued input is dropped before the end message is posted, so no further plays
                // are counted for the ending round.
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler7.sendMessage(message);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void checkEndOfRound() {

        // The check runs only once all expected cards have been counted down and a round is
        // running. The played characters plus the key string must then meet the per-value counts
        // passed to hasAllCardCounts before the round ends.
        if (remainingCards == 0 && running) {
            String codeline = textBuffer + resultBuffer;
            if (ocrHelper.hasAllCardCounts(codeline, 5, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
                gameOver();
            }

        }
    }

    @Override
    public void initComponents() {
        // All four views are created together. The handManager null checks elsewhere therefore
        // stand for all four.
        handManager = new CardGameView(this);
        handManager.setType(typeCode);
        handManager.show();
        tableState = new CardView(this);
        tableState.show();
        popPlayerController = new WideLeftCardView(this);
        popPlayerController.show();
        rightPlayerController = new WideRightCardView(this);
        rightPlayerController.show();
    }

    @Override
    public void resetGame() {

        // resetGame may run before initComponents, for example through releaseResources when
        // onStartCommand fails. That is why the view calls are guarded.
        clearAllQueues();
        resetAllState();
        ready = running = flagAR = false;
        digitList = digitListB = null;

        remainingCards = initialCards;
        lastRightKey = lastKey = expectedText = pendingKeyA = "";
        if (handManager != null) {
            handManager.setType(typeCode);
            tableState.resetCards(true);
            popPlayerController.clearText();
            rightPlayerController.resetText();
        }

    }

    @Override
    public void pauseModules() {
        tableState.hide();
        popPlayerController.hide();
        rightPlayerController.hide();
        handManager.hide();
    }

    @Override
    public void resumeModules() {
        tableState.show();
        popPlayerController.show();
        rightPlayerController.show();
        handManager.show();
    }

    @Override
    public void releaseResources() {
        // Teardown resets state first. It then closes the image reader and releases the virtual
        // display before stopping the projection, so the consumers go before their source.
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
        if (handManager != null) {
            handManager.toggle();
            tableState.toggle();
            popPlayerController.toggle();
            // The right view is dismissed, while the other three are toggled.
            rightPlayerController.dismiss();
        }
        if (handler7 != null) {
            // Pending messages are removed so that no case runs after the views are gone.
            handler7.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext15 is the context passed to AppActions.checkCardExpiry in cases 10000 and
        // 10002.
        appContext15 = this;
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

            // If the system passes a null intent on a sticky restart, this call throws. The catch
            // block then releases everything and stops the services.
            intent.getExtras();

            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            stateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();
            // The views are built once, even if the service is started again. handler7 is replaced
            // on every start.
            if (handManager == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Resources are released before the services are stopped. The exception text is passed
            // along and also written to the log.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");

            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
