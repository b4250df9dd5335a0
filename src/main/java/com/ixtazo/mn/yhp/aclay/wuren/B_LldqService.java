/*
 * Counts the cards of a 108-card game as they are seen, turning recognized card strings into
 * Handler messages that update a hand counter, a table view and two side decks. onResult takes
 * 20-character hand readings and, after three identical readings in a row, posts 10000 to load the
 * hand. onData and recordMissedCards send played cards through sendCardMessage as 10001 messages
 * carrying "position,cards". requestBottomCards posts 10004 and endGame posts 10002, and both
 * reset counters and views in the handler. initHandler must run before any of these are called, so
 * onStartCommand builds the views first and then the handler.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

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
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.table.CardCounterView;
import com.ixtazo.mn.yhp.table.CardTableView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Much of its state (key strings, flags, buffers, ocrHelper, the projection objects) is inherited
 * from LayWuService and is shared between the handler callback and the public entry points.
 */
public class B_LldqService extends LayWuService {

    /**
     * Set to the service itself in onCreate and passed to the card expiry check in messages 10000
     * and 10002.
     */
    private Context appContext; // 应用上下文
    /**
     * Comes from the "gdate" intent extra on each start.
     */
    private String gameDate;

    private boolean started = false;
    /**
     * Decremented once per counted card value and restored to initialCardCount by messages 10002
     * and 10004 and by resetGame. checkEndOfRound only fires when it reaches 0.
     */
    protected int remainingCards = 108; // 剩余牌数
    private int initialCardCount = 108; // 初始牌数
    private int roundCount = 0;
    /**
     * Passed to handManager.reset every time the counter view is reset.
     */
    private int initialState = 1; // 初始状态
    private int highlightColor = 0xE6E4E3;
    private int defaultColor = 0x00FFFFFF;

    private String logTag = "B_LldqService";

    private boolean gameRunning = true; // 游戏运行状态

    /**
     * Stays null until initHandler runs, so posting before then fails.
     */
    private Handler messageHandler; // 消息处理器

    private CardCounterView handManager; // 手牌显示管理器
    private CardTableView tableManager; // 桌面牌管理器
    private WideLeftCardView leftDeck; // 左侧出牌管理器
    private WideRightCardView rightDeck; // 右侧出牌管理器

    /**
     * An empty string is ignored. Otherwise markEFound runs first and a 10001 message is posted.
     * The handler splits obj at the first comma, so position must not contain a comma, while
     * commas inside cards stay with the cards.
     */
    private void sendCardMessage(String cards, String position) {
        try {
            if (cards.length() > 0) {
                markEFound(cards);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = position + "," + cards;
                messageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Failures are only printed, so callers such as onData carry on as if the cards were
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * 辅助方法：记录漏记牌 (Record missed cards)
     *
     * @param key 点位
     */
    private void recordMissedCards(String key) {
        // For each of the four positions, resends the latest A string only when it is non-empty
        // and does not contain the last string sent for that position. The last string is updated
        // before sending, so the same cards go out once. Example: leftKeyA "ab" with lastKey "c"
        // is sent and lastKey becomes "ab". With lastKey empty nothing is sent, because any string
        // contains "".
        String cardsToSend = "";
        if (key.equals("left")) {
            if (leftKeyA.length() > 0 && !leftKeyA.contains(lastKey)) {
                Log.e("漏记=" + key, "1=" + leftKeyA + ",2=" + leftKeyB + ",3=" + lastKey);
                lastKey = leftKeyA;
                cardsToSend = leftKeyA;
            } else {
                return;
            }
        } else if (key.equals("right")) {
            if (rightKeyA.length() > 0 && !rightKeyA.contains(lastRightKey)) {
                Log.e("漏记=" + key, "1=" + rightKeyA + ",2=" + rightKeyB + ",3=" + lastRightKey);
                lastRightKey = rightKeyA;
                cardsToSend = rightKeyA;
            } else {
                return;
            }
        } else if (key.equals("pop")) {
            if (popKeyA.length() > 0 && !popKeyA.contains(lastPopKey)) {
                Log.e("漏记=" + key, "1=" + popKeyA + ",2=" + popKeyB + ",3=" + lastPopKey);
                lastPopKey = popKeyA;
                cardsToSend = popKeyA;
            } else {
                return;
            }
        } else if (key.equals("popr")) {
            if (popRKeyA.length() > 0 && !popRKeyA.contains(lastPopRKey)) {
                Log.e("漏记=" + key, "1=" + popRKeyA + ",2=" + popRKeyB + ",3=" + lastPopRKey);
                lastPopRKey = popRKeyA;
                cardsToSend = popRKeyA;
            } else {
                return;
            }
        } else {
            // Any other key returns without sending.
            return;
        }

        sendCardMessage(cardsToSend, key);
    }

    /**
     * 初始化消息处理器
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");

        // Built from onStartCommand, which Android calls on the main thread, so this callback and
        // every view update it makes run on the main thread in posting order.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // End of game: logs everything played, clears the flags, buffers and hand
                    // lists, puts remainingCards back to 108 and resets every view.
                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(logTag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // The chained assignment sets all five flags to false, including flagAR,
                        // so a later endGame only logs until a new hand arrives.
                        flagZ = sawE = running = ready = flagAR = false;

                        digitList = null;
                        digitListB = null;
                        resultBuffer = "";
                        extraText = "";
                        remainingCards = initialCardCount;
                        textBuffer = "";
                        roundCount = 0;
                        flagX = false;
                        expectedText = "";
                        prefixA = prefixB = "";
                        resetInputState();

                        // 重置显示状态
                        handManager.reset(initialState);
                        tableManager.reset(true);
                        leftDeck.clearText();
                        rightDeck.resetText();
                        recognizedText = "";
                        extraKey = "";
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    }
                    case 10003: {
                        Logger.logInfo(logTag, "牌值扫描:: ");
                        break;
                    }
                    // Bottom-card stage: clears digitList so the next 10000 counts a full hand
                    // again, and resets counters and views.
                    case 10004: {//获取底牌

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag, "获取底牌:: ");

                        running = false;
                        digitList = null;
                        remainingCards = initialCardCount;
                        textBuffer = "";
                        sawE = false;
                        // Setting ready makes further requestBottomCards calls do nothing until
                        // 10002 or resetGame clears it.
                        ready = flagX = true;
                        // Assignment runs right to left: lastKey takes lastRightKey, then
                        // expectedText takes that same value.
                        expectedText = lastKey = lastRightKey;

                        handManager.reset(initialState);
                        tableManager.reset(true);
                        leftDeck.clearText();
                        rightDeck.resetText();
                        extraKey = "";

                        resetInputState();
                        break;
                    }
                    // Loads the hand. Setting flagAR is what lets endGame act later, and
                    // resultBuffer keeps the full hand text for checkEndOfRound.
                    case 10000: {//初始化手牌
                        AppActions.checkCardExpiry(appContext, gameDate);
                        flagAR = true;
                        String resultText = (String) message.obj;
                        resultBuffer = resultText;
                        char[] charArray = resultText.toCharArray();
                        int encodedValue = charArray.length;
                        ArrayList<Integer> digitArray = new ArrayList<>();
                        for (char c : charArray) {
                            int digit = ocrHelper.toCardValue(c);
                            digitArray.add(digit);
                        }
                        // An empty string leaves the counters and views untouched.
                        if (digitArray.size() != 0) {
                            String text1 = "";
                            // The first hand after a reset counts every value and is remembered in
                            // digitList.
                            if (digitList == null) {
                                digitList = digitArray;
                                for (int d : digitArray) {
                                    text1 = text1 + d + " ";
                                    handManager.decrementCount(d);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + text1 + ", " + digitArray.size());
                                Logger.logInfo(logTag, "手牌：" + text1 + "," + digitArray.size());

                            } else {
                                // Later readings drop one occurrence of each remembered value, so
                                // only the extra cards are counted. Example: digitList [3,3,5] and
                                // new [3,3,5,7,9] leave [7,9], and remainingCards falls by 2.
                                // digitList is not updated here, so each later reading is compared
                                // with the first one.
                                for (int a : digitList) {
                                    for (int i = 0; i < digitArray.size(); i++) {
                                        if (a == digitArray.get(i)) {
                                            // remove(int) removes by index, and the break makes
                                            // each remembered value cancel at most one match.
                                            digitArray.remove(i);
                                            break;
                                        }
                                    }
                                }
                                for (int d : digitArray) {
                                    text1 = text1 + d + " ";
                                    handManager.decrementCount(d);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag, "底牌" + text1);
                            }
                            // The table is cleared and redrawn from the whole reading, so
                            // duplicate readings do not pile up.
                            tableManager.reset(true);
                            tableManager.addCards(resultText);
                            leftDeck.appendText(ocrHelper.normalizeOcrText(resultText), "mySp");
                        }
                        break;
                    }

                    // Played cards: each value lowers its count and remainingCards, the table gets
                    // the raw string, and the card names go to a deck chosen by position.
                    case 10001: {
                        String info = (String) message.obj;
                        // obj must contain a comma, otherwise substring(0, -1) throws.
                        // sendCardMessage always adds one.
                        String cards2 = info.substring(info.indexOf(",") + 1);
                        String position = info.substring(0, info.indexOf(","));
                        textBuffer = textBuffer + cards2;
                        char[] charArray = cards2.toCharArray();
                        // This local list hides the digitList field, so the remembered hand is not
                        // changed here.
                        ArrayList<Integer> digitList = new ArrayList<>();
                        for (char c : charArray) {
                            digitList.add(ocrHelper.toCardValue(c));
                        }
                        String text1 = "";
                        for (int d : digitList) {
                            text1 = text1 + d + " ";
                            handManager.decrementCount(d);
                            remainingCards--;
                        }

                        tableManager.addCards(cards2);

                        char[] charArray1 = cards2.toCharArray();
                        ArrayList<String> nameList = new ArrayList<>();
                        for (char c : charArray1) {
                            nameList.add(ocrHelper.toCardName(c));
                        }
                        String names = "";
                        Iterator<String> iterator = nameList.iterator();
                        while (iterator.hasNext()) {
                            names = names + iterator.next();
                        }
                        Logger.writeLog("：出牌—" + text1 + "，剩余：" + remainingCards);

                        // pop and left go to the left deck. right, popr (shown as "pop") and any
                        // other position go to the right deck.
                        if (position.equals("pop")) {
                            leftDeck.appendText(names, "pop");
                        } else if (position.equals("left")) {
                            leftDeck.appendText(names, "left");
                        } else if (position.equals("right")) {
                            rightDeck.appendText(names, "right");
                        } else if (position.equals("popr")) {
                            rightDeck.appendText(names, "pop");
                        } else {
                            rightDeck.appendText(names, position);
                        }

                        Logger.logInfo(logTag, position + "?出牌：" + names + " ，剩余：" + remainingCards);
                        break;
                    }
                }
                // Returning false lets the Handler also call its own handleMessage, which does
                // nothing here.
                return false;
            }
        });

    }

    /**
     * 处理检测到的卡牌
     *
     * @param cards 卡牌字符串
     */
    public void onResult(String cards) {
        // Only 20-character readings count as a hand.
        if (cards.length() != 20) {
            return;
        }

        // Debounce: prefixB holds the last reading and prefixA a reading seen twice. A reading is
        // acted on the third time in a row, and only if it differs from expectedText. Example:
        // "X","X","X" sets prefixB, then prefixA, then shouldProcess.
        boolean shouldProcess = false;
        if (prefixB.equals(cards)) {
            if (prefixA.equals(cards)) {
                if (!expectedText.equals(cards)) {
                    shouldProcess = true;
                }
            } else {
                prefixA = cards;
            }
        } else {
            prefixB = cards;
        }

        if (shouldProcess) {
            // The first stable hand starts the round and posts 10000. A different stable hand
            // while running ends the game.
            if (!running) {
                inputLength = cards.length();
                running = true;
                expectedText = cards;
                markEFound(cards);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = cards;
                messageHandler.sendMessage(msg);
            } else {
                if (cards.length() == expectedText.length() && cards.equals(expectedText)) {
                    // 相同牌，不处理
                } else {
                    endGame();
                }
            }
        }

        // Each new reading that differs from both expectedText and the last logged one is logged
        // once, and extraKey remembers it to avoid repeats.
        if (!cards.equals(expectedText) && !cards.equals(extraKey)) {
            String log = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
            Log.e("提示——", log);
            Logger.writeLog(log);
            extraKey = cards;
        }
    }

    /**
     * 处理玩家出牌
     *
     * @param playerPosition 玩家位置
     * @param cards          卡牌字符串
     */
    public void onData(String playerPosition, String cards) {
        // Five-character strings are normalized with CardCodes before processInputKey. Only a
        // non-empty result is posted.
        if (cards.length() == 5) {
            cards = CardCodes.normalize(cards);
        }

        String processedCards = processInputKey(playerPosition, cards);
        if (processedCards.length() > 0) {
            Log.e("出牌", "玩家=" + playerPosition + "， 出牌" + cards);
            sendCardMessage(processedCards, playerPosition);
        }
    }

    /**
     * 处理状态变化
     *
     * @param started 状态
     */
    public void setGameStarted(boolean started) {
        // false is ignored, and only a start triggers the bottom-card request.
        if (started) {
            requestBottomCards();
        }
    }

    /**
     * 获取底牌
     */
    public void requestBottomCards() {
        // Guarded by ready, so repeated calls before a reset post at most one 10004. The sleep
        // blocks the calling thread for one second before posting.
        try {
            if (!ready) {
                ready = true;
                running = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                messageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First resends any missed cards for the side, then clears that side's three keys when its
     * last key is shorter than 3 characters. Example: after "ab" is resent, lastKey "ab" has
     * length 2, so lastKey, leftKeyB and leftKeyA are all emptied.
     */
    public void handleCommand(String side) {
        recordMissedCards(side);
        if (side.equals("left")) {
            if (lastKey.length() < 3) {
                lastKey = "";
                leftKeyB = "";
                leftKeyA = "";
            }
        } else if (side.equals("right")) {
            if (lastRightKey.length() < 3) {
                lastRightKey = "";
                rightKeyB = "";
                rightKeyA = "";
            }
        } else if (side.equals("pop")) {
            if (lastPopKey.length() < 3) {
                lastPopKey = "";
                popKeyB = "";
                popKeyA = "";
            }
        } else if (side.equals("popr")) {
            if (lastPopRKey.length() < 3) {
                lastPopRKey = "";
                popRKeyB = "";
                popRKeyA = "";
            }
        }
    }

    /**
     * 结束游戏
     */
    public void endGame() {
        try {
            // flagAR makes ending idempotent. Only the first call clears the queues and
            // posts 10002, and later calls only log.
            if (flagAR) {
                gameRunning = flagAR = false;
                clearAllQueues();
                Log.e(logTag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                messageHandler.sendMessage(msg);
            } else {
                Log.e(logTag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查牌局是否结束
     */
    public void checkEndOfRound() {
        // All three must hold: no cards left, a round running, and the played text plus the hand
        // text matching the listed per-value counts.
        if (remainingCards == 0 && running
                && ocrHelper.hasAllCardCounts(textBuffer + resultBuffer, 5, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
            endGame();
        }
    }

    /**
     * 初始化组件
     */
    public void initComponents() {
        // Views are created with the service as context, and the counter is reset before being
        // shown.
        handManager = new CardCounterView(this);
        handManager.reset(initialState);
        handManager.show();
        tableManager = new CardTableView(this);
        tableManager.show();
        leftDeck = new WideLeftCardView(this);
        leftDeck.show();
        rightDeck = new WideRightCardView(this);
        rightDeck.show();
    }

    /**
     * 重置游戏状态
     */
    public void resetGame() {
        // Clears queues and the inherited state, then the local counters, keys and all four views,
        // without going through the handler.
        clearAllQueues();
        resetAllState();
        ready = running = flagZ = false;
        digitList = null;
        digitListB = null;
        remainingCards = initialCardCount;
        lastRightKey = lastKey = expectedText = pendingKeyA = "";
        handManager.reset(initialState);
        tableManager.reset(true);
        leftDeck.clearText();
        rightDeck.resetText();
    }

    /**
     * 暂停所有组件
     */
    public void pauseModules() {
        tableManager.hide();
        leftDeck.hide();
        rightDeck.hide();
        handManager.hide();
    }

    /**
     * 恢复所有组件
     */
    public void resumeModules() {
        tableManager.show();
        leftDeck.show();
        rightDeck.show();
        handManager.show();
    }

    /**
     * 释放所有资源
     */
    public void releaseResources() {
        // handManager being non-null shows initComponents ran, and guards both the reset and the
        // view teardown.
        if (handManager != null) {
            resetGame();
        }
        // Screen capture is released reader first, then display, then projection.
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
            tableManager.toggle();
            leftDeck.toggle();
            rightDeck.dismiss();
        }
        if (messageHandler != null) {
            // Drops every pending message so no queued 10000–10004 touches views after teardown.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only used in started form.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        Log.i(logTag, " onStartCommand  flags=" + i + " startId=" + i1);

        super.onStartCommand(intent, i, i1);
        try {
            // 获取Extras信息
            intent.getExtras();
            // Extras are read on every start, so a restart can change the channel key and game
            // date.
            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Views are created once, but initHandler runs on every start and replaces
            // messageHandler, and messages already queued on the previous Handler still reach its
            // callback.
            if (handManager == null) {
                initComponents();
            }
            initServices();
            initHandler();

            Log.e(logTag, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + gameDate);

        } catch (Exception e) {
            // Any setup failure releases resources, stops services and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        // The returned value comes from the superclass, called a second time here with
        // START_STICKY passed as the flags argument.
        return super.onStartCommand(intent, START_STICKY, i1);
    }

}
