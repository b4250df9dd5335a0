/*
 * Runs as a started Android service that keeps four overlay views in step with card strings read
 * from the screen and with cards played by each seat. onResult and onData filter incoming strings
 * and post numbered messages to the Handler built in initHandler, and its callback applies the
 * matching changes to the counters and overlays on the main thread's looper. requestBottomCards
 * posts the round-start reset, the first stable string in onResult posts the own-hand message, and
 * gameOver posts the end-of-round reset. Many fields it uses, such as textBuffer, running and
 * ready, belong to the superclass and are shared with it. onStartCommand must run first, because
 * it builds the views and the Handler that every later call relies on.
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
import com.ixtazo.mn.yhp.view.CardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.overlay.tile.TileOverlayLarge;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_Zgzone1Service extends LayWuService {
    private String logTag = "B_Zgzone1Service";

    private boolean enabled = false;

    private boolean roundOpen = true;
    /**
     * remainingCards starts at totalCards and drops by one for each card value removed from
     * handManager. It goes back to totalCards on the end-of-round message, the bottom-card message
     * and resetGame, and checkEndOfRound needs it to reach exactly 0.
     */
    private int remainingCards = 50, totalCards = 50, turnCount = 0;


    private int lightColor = 15131875, whiteColor = 16777215;
    /**
     * The four overlay views stay null until initComponents runs, which is why releaseResources
     * checks each one before using it.
     */
    private CardView deckManager;
    private WideLeftCardView leftPile;
    private WideRightCardView rightPile;
    private TileOverlayLarge handManager;

    /**
     * Holds the "gdate" start extra, which is passed to AppActions.checkCardExpiry after a round
     * ends and when the own hand is recognized.
     */
    private String gameDate;
    private Context context;
    private Handler handler;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The Handler is built with no Looper argument, so it uses the looper of the thread
        // calling initHandler, here the main thread through onStartCommand. Returning false at the
        // end of the callback lets Handler.handleMessage also run for each message.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // End of round: clears every per-round flag, buffer and key, restores
                    // remainingCards, resets the four views and then runs the expiry check. The
                    // chained assignments set all listed fields to the same value.
                    case 10002:
                        Logger.writeLog("\uff1a牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(logTag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        flagZ = ready = running = flagAR = false;
                        digitList = digitListB = null;
                        resultBuffer = extraText = "";
                        remainingCards = totalCards;
                        textBuffer = "";
                        sawE = false;
                        turnCount = 0;
                        flagX = false;
                        prefixB = prefixA = expectedText = "";
                        resetInputState();
                        handManager.reset(typeCode);
                        deckManager.resetCards(true);
                        leftPile.clearText();
                        rightPile.resetText();
                        recognizedText = extraKey = "";
                        AppActions.checkCardExpiry(context, gameDate);

                        break;
                    case 10003: Logger.logInfo(logTag, "牌值扫描:: "); break;
                    // Start of round: sets ready and flagX and carries lastRightKey into
                    // expectedText and lastKey. Because onResult only acts on strings that differ
                    // from expectedText, a screen still showing that earlier string does not start
                    // the round.
                    case 10004: {
                        //=====获取底牌=====
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag, "获取底牌:: ");
                        running = false;
                        digitList = null;
                        remainingCards = totalCards;
                        textBuffer = "";
                        sawE = false;
                        ready = true;
                        flagX = true;
                        expectedText = lastKey = lastRightKey;
                        handManager.reset(typeCode);
                        deckManager.resetCards(true);
                        leftPile.clearText();
                        rightPile.resetText();
                        extraKey = "";
                        resetInputState();
                        break;
                    }
                    // First stable string of a round: the first time, digitList is null and every
                    // value counts as the own hand. On a later message, one copy of each hand
                    // value is removed from the new list, and the values left over are counted as
                    // bottom cards.
                    case 10000: {
                        //=====识别到自己的牌=====
                        AppActions.checkCardExpiry(context, gameDate);
                        flagZ = true;
                        resultBuffer = (String) message.obj;
                        char[] cardChars = resultBuffer.toCharArray();
                        int cardCount = cardChars.length;
                        ArrayList<Integer> cardValues = new ArrayList<Integer>();
                        for (char cardChar : cardChars) {
                            cardValues.add(ocrHelper.toCardValue(cardChar));
                        }
                        if (cardValues.size() != 0) {
                            String cardStr = "";
                            if (digitList == null) {
                                digitList = cardValues;
                                for (int cardValue : cardValues) {
                                    cardStr += cardValue + " ";
                                    handManager.removeCard(cardValue);
                                    remainingCards--;
                                }

                                Logger.writeLog("：getSelfCARD:::" + cardStr + ", " + cardValues.size());
                                Logger.logInfo(logTag, "手牌：" + cardStr + "," + cardValues.size());
                            } else {
                                // Example: hand [3,5,7] and new values [3,5,7,9,9]. Each hand
                                // value removes only its first match, because of the break, so
                                // [9,9] is left. Those two values are removed from handManager and
                                // remainingCards drops by 2.
                                for (int i = 0; i < digitList.size(); i++) {
                                    int digit = digitList.get(i);
                                    for (int j = 0; j < cardValues.size(); j++) {
                                        int value = cardValues.get(j);
                                        if (digit == value) {
                                            cardValues.remove(j);
                                            break;
                                        }
                                    }
                                }
                                //移除自己手牌后，拿到的是 底牌
                                for (int cardValue : cardValues) {
                                    cardStr += cardValue + " ";
                                    handManager.removeCard(cardValue);
                                    remainingCards--;
                                }

                                Logger.logInfo(logTag, "底牌" + cardStr);
                            }
                            // In either branch, the deck view is reset and then shown the whole
                            // recognized string, not only the leftover cards.
                            deckManager.resetCards(true);
                            deckManager.playCardString(resultBuffer);
                            String lastCardText = ocrHelper.normalizeOcrText(resultBuffer);
                            leftPile.appendText(lastCardText, "mySp");
                        }
                        break;
                    }
                    // Payload built by onData as "seat,cards". The seat is the text before the
                    // first comma and the cards are everything after it. The cards are added to
                    // textBuffer, which checkEndOfRound later counts.
                    case 10001: {
                        //=====玩家出牌，格式：位置,牌=====
                        String cardWithType = (String) message.obj;
                        String cardOnly = cardWithType.substring(cardWithType.indexOf(",") + 1);
                        String playerPos = cardWithType.substring(0, cardWithType.indexOf(","));
                        textBuffer += cardOnly;
                        char[] cardChars = cardOnly.toCharArray();
                        ArrayList<Integer> cardIds = new ArrayList<Integer>();
                        for (char cardChar : cardChars) {
                            cardIds.add(ocrHelper.toCardValue(cardChar));
                        }
                        String cardLog = "";
                        for (int cardId : cardIds) {
                            cardLog += cardId + " ";
                            handManager.removeCard(cardId);
                            remainingCards--;
                        }
                        deckManager.playCardString(cardOnly);

                        char[] chars = cardOnly.toCharArray();
                        ArrayList<String> cardNames = new ArrayList<String>();
                        for (char cardChar : chars) {
                            cardNames.add(ocrHelper.toCardName(cardChar));
                        }
                        String cardNameStr = "";
                        for (String name : cardNames) {
                            cardNameStr += name;
                        }

                        Logger.writeLog("：出牌—" + cardLog + "，剩余：" + remainingCards);
                        // Routing: "pop" and "left" go to leftPile with those tags. "right" goes
                        // to rightPile tagged "right", and "popr" goes to rightPile tagged "pop".
                        // Any other seat goes to rightPile with the seat text as its tag.
                        if (playerPos.equals("pop")) {
                            leftPile.appendText(cardNameStr, "pop");
                        } else if (!playerPos.equals("left")) {
                            if (playerPos.equals("right")) {
                                rightPile.appendText(cardNameStr, "right");
                            } else if (!playerPos.equals("popr")) {
                                rightPile.appendText(cardNameStr, playerPos);
                            } else {
                                rightPile.appendText(cardNameStr, "pop");
                            }
                        } else {
                            leftPile.appendText(cardNameStr, "left");
                        }
                        Logger.logInfo(logTag, playerPos + "?出牌：" + cardNameStr + " ，剩余：" + remainingCards);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }


    public void onResult(String cards) {
        // Only 10-character strings are looked at. A string must be read once into prefixB, again
        // into prefixA, and a third time before isEnd can be set. Example: reading X, X, X with
        // expectedText different from X sets isEnd on the third call, and an unrelated string in
        // between only replaces prefixB.
        if (cards.length() == 10) {
            // 连续三次识别结果相同且与上次结果不同时才处理
            boolean isEnd = false;
            if (prefixB.equals(cards)) {
                if (prefixA.equals(cards)) {
                    if (!expectedText.equals(cards)) {
                        isEnd = true;
                    }
                } else {
                    prefixA = cards;
                }
            } else {
                prefixB = cards;
            }
            if (isEnd) {
                // The first accepted string of a round marks running and stores itself as
                // expectedText, so the same string cannot fire twice. It then posts the own-hand
                // message.
                if (!running) {// 行动开始
                    inputLength = cards.length();
                    running = true;
                    expectedText = cards;

                    markEFound(cards);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = cards;
                    handler.sendMessage(message);
                } else {
                    // While a round is running, a different stable string with the same length as
                    // the one that started the round ends it.
                    if (cards.length() == inputLength) {// 游戏结束
                        gameOver();
                    }
                }
            }
            // Logs each new 10-character string once. extraKey remembers the last one logged, so
            // repeats of it are skipped until another string arrives.
            if (!cards.equals(expectedText) && !cards.equals(extraKey)) {
                String log = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
                Log.e("提示——", log);
                Logger.writeLog(log);
                extraKey = cards;
            }
        }
    }

    public void onData(String seat, String key) {
        // Five-character keys are converted by CardCodes before processInputKey reads them. An
        // empty result from processInputKey means nothing is posted.
        if (key.length() == 5) {  //五位长度时先做转换
            key = CardCodes.normalize(key);
        }
        String cards = processInputKey(seat, key);
        if (cards.length() > 0) {
            // The log shows the raw key, while the message carries the cards returned by
            // processInputKey.
            Log.e("出牌", "玩家=" + seat + "， 出牌" + key);
            markEFound(cards);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = seat + "," + cards;
            handler.sendMessage(message);
        }
    }

    public void setGameStarted(boolean started) {
        // Only a true value does anything; passing false leaves the state as it is.
        if (started) {
            requestBottomCards();
        }
    }

    public void requestBottomCards() {
        try {
            // Setting ready before the sleep means repeated calls post the start message only
            // once. The message sets ready again, so later calls do nothing until the end-of-round
            // message or resetGame clears it.
            if (!ready) {
                ready = true;
                running = false;
                // Blocks the calling thread for one second before posting the start-of-round
                // message.
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gameOver() {
        try {
            // flagZ is set only when the own hand is recognized. Clearing it here means only the
            // first gameOver call in a round posts the end-of-round message, and later calls just
            // log.
            if (flagZ) {
                roundOpen = false;
                flagZ = false;
                clearAllQueues();
                Log.e(logTag, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(logTag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkEndOfRound() {
        // The round ends only when every card has been counted, a round is running, and the played
        // cards plus the own-hand string pass hasAllCardCounts with the listed per-value counts.
        if (remainingCards == 0 && running && ocrHelper.hasAllCardCounts(textBuffer + resultBuffer, 4, 4, 4, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
            gameOver();
        }
    }

    /**
     * Called only when handManager is null, so the views are built once per service instance.
     * handManager gets typeCode before it is shown.
     */
    public void initComponents() {
        handManager = new TileOverlayLarge(this);
        handManager.reset(typeCode);
        handManager.show();

        deckManager = new CardView(this);
        deckManager.show();

        leftPile = new WideLeftCardView(this);
        leftPile.show();

        rightPile = new WideRightCardView(this);
        rightPile.show();
    }

    /**
     * Unlike the start-of-round message, this also clears lastKey and lastRightKey, so no earlier
     * string is carried into the next round.
     */
    public void resetGame() {
        clearAllQueues();
        resetAllState();

        ready = running = flagAR = false;
        digitList = digitListB = null;
        remainingCards = totalCards;
        lastKey = lastRightKey = expectedText = "";
        pendingKeyA = "";

        handManager.reset(typeCode);
        deckManager.resetCards(true);
        leftPile.clearText();
        rightPile.resetText();
    }

    public void pauseModules() {
        deckManager.hide();
        leftPile.hide();
        rightPile.hide();
        handManager.hide();
    }

    public void resumeModules() {
        deckManager.show();
        leftPile.show();
        rightPile.show();
        handManager.show();
    }

    /**
     * resetGame uses all four views, so it runs only when each exists. Each capture object is
     * released and then set to null, so a second call skips it.
     */
    public void releaseResources() {
        if (handManager != null && deckManager != null && leftPile != null && rightPile != null) {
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

        if (handManager != null) { handManager.detachIfAttached(); }
        if (deckManager != null) { deckManager.toggle(); }
        if (leftPile != null) { leftPile.toggle(); }
        if (rightPile != null) { rightPile.dismiss(); }
        // Removing the queued messages stops a pending message from running its callback against
        // views that were just torn down.
        if (handler != null) { handler.removeCallbacksAndMessages(null); }
        if (notifHelper != null) { notifHelper.stopForegroundService(this); }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only being started; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored for AppActions.checkCardExpiry, which runs inside the Handler callback.
        context = this;
        Log.e(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();
            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();

            // The views are created only on the first start, but initServices and initHandler run
            // on every start command, so each one installs a new Handler.
            if (handManager == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(logTag, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Any exception during setup releases what was built, stops the services through
            // ServiceStopper2 with the exception text, and writes it to the log file.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
