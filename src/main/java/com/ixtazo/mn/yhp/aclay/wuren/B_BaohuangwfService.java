/*
 * Turns recognized card-text strings into an on-screen card tracker for a running game. onResult
 * takes whole-hand strings and passes one on only after it has repeated. onData takes per-seat
 * plays. Both post numbered messages to a Handler, which updates four overlay views and the
 * remainingCards count, which starts at 205. Message 10000 records the own hand or the cards added
 * to it, 10001 records a play, 10002 resets after a hand ends, and 10004 prepares for the next
 * hand. onStartCommand must create the views and the Handler before any result arrives, since both
 * callbacks post to messageHandler and the cases dereference the views without checks.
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
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.card.window.CardCounterWindow;
import com.ixtazo.mn.yhp.card.window.CardHandWindow;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_BaohuangwfService extends LayWuService {

    // UI相关组件
    private CardHandWindow handCards;
    private CardCounterWindow roundState;
    private WideLeftCardView leftPlayer;
    private WideRightCardView rightPlayer;

    // 配置常量
    protected int handSizeLimit = 80;
    /**
     * Counts down once for every card value marked on handCards (own hand, added cards and plays),
     * and is put back to initialCardCount on 10002, 10004 and resetGame.
     */
    protected int remainingCards = 205;

    // 日志标签
    private String TAG = "B_BaohuangwfService";

    // 服务控制标志
    private boolean started = false;
    private boolean gameRunning = true;

    // 游戏数据
    private int initialCardCount = 205;
    private int roundCount = 0;
    private int initialState = 1;

    // 颜色常量
    private int colorLight = 0xE6E4E3;
    private int colorWhite = 0xFFFFFF;

    // 处理器和应用信息
    private Handler messageHandler;
    /**
     * Read from the "gdate" extra and passed to AppActions.checkCardExpiry at the start and at the
     * end of each hand.
     */
    private String gameDate;
    private Context serviceContext;


    /**
     * Handler(Callback) binds to the Looper of the calling thread, which is onStartCommand's
     * thread here, so every view update below runs on that thread whichever thread posted the
     * message.
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        messageHandler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message receivedMsg) {

                switch (receivedMsg.what) {
                    case 10000: {
                        //手牌
                        AppActions.checkCardExpiry(serviceContext, gameDate);
                        // Setting flagAR here is what lets the next endGame post 10002.
                        flagAR = true;
                        String rawText1 = (String) receivedMsg.obj;
                        resultBuffer = rawText1;
                        char[] charArray = rawText1.toCharArray();
                        int len = charArray.length;
                        // Each character of the text becomes one card value through
                        // ocrHelper.toCardValue, so an empty string gives an empty list and the
                        // block below is skipped.
                        ArrayList<Integer> numbers1 = new ArrayList<>();
                        for (int i = 0; i < charArray.length; i++) {
                            char ch1 = charArray[i];
                            int digit1 = ocrHelper.toCardValue(ch1);
                            numbers1.add(digit1);
                        }
                        if (numbers1.size() != 0) {
                            String numStr = "";
                            // A null digitList means this is the first hand string since a reset,
                            // so the whole list is stored as the player's own cards.
                            if (digitList == null) {
                                digitList = numbers1;
                                for (int d : numbers1) {
                                    numStr += d + " ";
                                    handCards.markPlayed(d);
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + numStr + ", " + numbers1.size());
                                Logger.logInfo(TAG, "手牌：" + numStr + "," + numbers1.size());
                            } else {
                                // Removes one matching entry from the new list for each value
                                // already held, so only the added cards are left. For example,
                                // held [3,3,5] and new [3,3,3,5,7] leave [3,7], and only those are
                                // marked and counted.
                                for (int j = 0; j < digitList.size(); j++) {
                                    int mm1 = digitList.get(j);
                                    for (int k = 0; k < numbers1.size(); k++) {
                                        int mm2 = numbers1.get(k);
                                        if (mm1 == mm2) {
                                            numbers1.remove(k);
                                            break;
                                        }
                                    }
                                }
                                for (int d : numbers1) {
                                    numStr += d + " ";
                                    handCards.markPlayed(d);
                                    remainingCards--;
                                }
                                Logger.logInfo(TAG, "底牌" + numStr);
                            }
                            // The counter view is cleared and then refilled from the full new hand
                            // text, not only from the added cards.
                            roundState.resetCards(true);
                            roundState.addCardsFromText(rawText1);
                            leftPlayer.appendText(ocrHelper.normalizeOcrText(rawText1), "mySp");
                        }
                    }
                    break;
                    case 10001: {
                        String receivedRet = (String) receivedMsg.obj;
                        // The payload is "seat,cards" as built in onData. The text before the
                        // first comma is the seat, and everything after it is the played cards.
                        String key1 = receivedRet.substring(receivedRet.indexOf(",") + 1);
                        String seat = receivedRet.substring(0, receivedRet.indexOf(","));
                        textBuffer += key1;
                        char[] chars = key1.toCharArray();
                        ArrayList<Integer> array = new ArrayList<>();
                        for (int i = 0; i < chars.length; i++) {
                            int c = ocrHelper.toCardValue(chars[i]);
                            array.add(c);
                        }
                        String numStr1 = "";
                        for (int d : array) {
                            numStr1 += d + " ";
                            handCards.markPlayed(d);
                            remainingCards--;
                        }
                        // 记录出牌
                        roundState.addCardsFromText(key1);

                        char[] playedChars = key1.toCharArray();
                        ArrayList<String> names = new ArrayList<>();
                        for (int i = 0; i < playedChars.length; i++) {
                            String c2 = ocrHelper.toCardName(playedChars[i]);
                            names.add(c2);
                        }
                        String cardNames = "";
                        for (String m : names) {
                            cardNames += m;
                        }

                        Logger.writeLog("：出牌—" + numStr1 + "，剩余：" + remainingCards);

                        // "pop" and "left" are shown in the left view. "popr" is shown in the
                        // right view under the "pop" tag. Any other seat goes to the right view
                        // under its own name.
                        if (seat.equals("pop")) {
                            leftPlayer.appendText(cardNames, "pop");
                        } else if (seat.equals("left")) {
                            leftPlayer.appendText(cardNames, "left");
                        } else if (seat.equals("right")) {
                            rightPlayer.appendText(cardNames, "right");
                        } else if (seat.equals("popr")) {
                            rightPlayer.appendText(cardNames, "pop");
                        } else {
                            rightPlayer.appendText(cardNames, seat);
                        }
                        Logger.logInfo(TAG, seat + "?出牌：" + cardNames + " ，剩余：" + remainingCards);
                    }
                    break;
                    case 10002: {
                        // End of hand: the log records how many characters of plays were
                        // collected, then every per-hand flag, buffer and view is reset, so the
                        // next stable onResult is handled as a fresh hand.
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        flagAR = false;
                        ready = false;
                        running = false;
                        flagZ = false;
                        digitList = null;
                        digitListB = null;
                        resultBuffer = "";
                        extraText = "";
                        // Put back to 205 so the next hand counts down from a full deck.
                        remainingCards = initialCardCount;
                        textBuffer = "";
                        sawE = false;
                        roundCount = 0;
                        flagX = false;
                        expectedText = "";
                        prefixA = "";
                        prefixB = "";
                        resetInputState();
                        handCards.reset(initialState);
                        roundState.resetCards(true);
                        leftPlayer.clearText();
                        rightPlayer.resetText();
                        recognizedText = "";
                        extraKey = "";
                        AppActions.checkCardExpiry(serviceContext, gameDate);
                    }
                    break;
                    case 10003: {
                        Logger.logInfo(TAG, "牌值扫描:: ");
                    }
                    break;
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");

                        // Clearing running and digitList makes the next stable full-hand string be
                        // stored again as the own hand in 10000. ready stays true so
                        // requestBottomCards does not post this message twice.
                        running = false;
                        digitList = null;
                        remainingCards = initialCardCount;
                        textBuffer = "";
                        sawE = false;
                        ready = true;
                        flagX = true;
                        // expectedText takes lastRightKey, so onResult does not treat a string
                        // equal to it as new.
                        expectedText = lastKey = lastRightKey;
                        handCards.reset(initialState);
                        roundState.resetCards(true);
                        leftPlayer.clearText();
                        rightPlayer.resetText();
                        extraKey = "";

                        resetInputState();
                    }
                    break;
                }

                // Returning false lets the Handler's own handleMessage run as well, as Android's
                // Handler.Callback contract defines.
                return false;
            }
        });
    }

    @Override
    public void onResult(String cardDigits) {

        // Only strings of 40 to 45 characters, both ends included, are handled. Anything else is
        // dropped before the stability and logging steps.
        if (cardDigits.length() < 40 || cardDigits.length() > 45) {
            return;
        }
        // 同一结果连续出现才处理
        boolean isStable = false;
        // A value counts as stable on its third call in a row: the first call stores it in
        // prefixB, the second in prefixA, and the third finds both equal. It must also differ from
        // expectedText, so an already accepted hand is not posted again.
        if (prefixB.equals(cardDigits)) {
            if (prefixA.equals(cardDigits)) {
                if (!expectedText.equals(cardDigits)) {
                    isStable = true;
                }
            } else {
                prefixA = cardDigits;
            }
        } else {
            prefixB = cardDigits;
        }

        if (isStable) {

            // When no hand is being tracked, the stable string is taken as the hand and posted as
            // 10000. expectedText is updated at once so later repeats are not posted again.
            if (!running) {
                inputLength = cardDigits.length();
                running = true;//开始更新手牌
                expectedText = cardDigits;
                markEFound(cardDigits);
                Message recognized = Message.obtain();
                recognized.what = 10000;
                recognized.obj = cardDigits;
                messageHandler.sendMessage(recognized);
                if (cardDigits.length() == 27) {
                    setGameStarted(true);
                }
            } else {
                // While a hand is tracked, a stable string of the same length range that fails
                // isValidCode ends the game through endGame.
                if (matchesInputLength(cardDigits, 40, 45)) {
                    if (!isValidCode(cardDigits, 40, 45)) {
                        endGame();
                    }
                }
            }
        }

        // Logs each string that differs from the accepted hand. extraKey holds the last one
        // logged, so a run of equal readings is written only once.
        if (!cardDigits.equals(expectedText)) {
            if (!cardDigits.equals(extraKey)) {
                String srcKey = "siDdz—FindSP：" + cardDigits + ",newLen=" + cardDigits.length() + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
                Log.e("提示——", srcKey);
                Logger.writeLog(srcKey);
                extraKey = cardDigits;
            }
        }


    }

    @Override
    public void onData(String seat, String cards) {
        // 过滤重复识别的出牌
        if (CardRules.isNewPlay(resultBuffer,textBuffer,cards)) {
            // Only five-character plays are rewritten with CardCodes.normalize before
            // processInputKey sees them.
            if (cards.length() == 5) {
                cards = CardCodes.normalize(cards);
            }
            // An empty result from processInputKey means the play is not posted, and markEFound is
            // not called for it.
            String validKey = processInputKey(seat, cards);
            if (validKey.length() > 0) {
                Log.e("出牌", "玩家=" + seat + "， 出牌" + cards);
                markEFound(validKey);
                // 通知处理器,新出牌
                Message recognized = Message.obtain();
                recognized.what = 10001;
                recognized.obj = seat + "," + validKey;
                messageHandler.sendMessage(recognized);
            }
        }else{
            Logger.writeLog("—重复预测：牌值=" + cards);
            Log.e("重复预测", "牌值=" + cards);
        }


    }

    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    @Override
    public void requestBottomCards() {
        try {
            // ready guards against a second request. It stays true until 10002 or resetGame clears
            // it, so repeated calls post 10004 only once.
            if (!ready) {
                ready = true;
                running = false;
                // Blocks the calling thread for one second before 10004 is posted. running is
                // already false by then, so onResult in the meantime treats stable strings as a
                // new hand.
                Thread.sleep(1000);
                Message recognized = Message.obtain();
                recognized.what = 10004;
                messageHandler.sendMessage(recognized);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== 游戏控制方法 ====================

    public void endGame() {
        try {
            // flagAR is set by 10000 and cleared here, so a second endGame before the next hand
            // only logs a line and posts nothing.
            if (flagAR) {
                // Queues are cleared before 10002 is posted, so the reset in the handler runs
                // after the caches are emptied.
                gameRunning = false;
                flagAR = false;
                // 清除缓存
                clearAllQueues();
                Log.e(TAG, "gameOver = ");
                Message checkoutIntent = Message.obtain();
                checkoutIntent.what = 10002;
                messageHandler.sendMessage(checkoutIntent);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkEndOfRound() {
        // Ends the game only when all 205 cards are counted, a hand is running, and the combined
        // play and hand text passes hasAllCardCounts. The fourteen counts passed (5, then twelve
        // 16s, then 8) add up to 205, the same as initialCardCount.
        boolean result1 = remainingCards == 0;
        if (result1 && running) {
            if (ocrHelper.hasAllCardCounts(textBuffer + resultBuffer, 5, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
                endGame();
            }
        }
    }
    // ==================== UI与生命周期方法 ====================

    @Override
    public void initComponents() {
        // 手牌
        handCards = new CardHandWindow(this);
        // The hand view starts from initialState here, and 10002, 10004 and resetGame reset it to
        // the same value.
        handCards.reset(initialState);
        handCards.show();
        // 记牌器
        roundState = new CardCounterWindow(this);
        roundState.show();
        // 左边即玩家左侧玩家的出牌
        leftPlayer = new WideLeftCardView(this);
        leftPlayer.show();
        // 右边即玩家右侧玩家的出牌
        rightPlayer = new WideRightCardView(this);
        rightPlayer.show();
    }

    @Override
    public void resetGame() {
        // 清除缓存
        clearAllQueues();
        resetAllState();
        ready = false;
        running = false;
        flagZ = false;
        digitList = null;
        digitListB = null;
        remainingCards = initialCardCount;
        lastRightKey = "";
        lastKey = "";
        expectedText = "";
        pendingKeyA = "";

        handCards.reset(initialState);
        roundState.resetCards(true);
        leftPlayer.clearText();
        rightPlayer.resetText();
    }

    @Override
    public void pauseModules() {
        roundState.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        handCards.hide();
    }

    @Override
    public void resumeModules() {
        roundState.show();
        leftPlayer.show();
        rightPlayer.show();
        handCards.show();
    }

    @Override
    public void releaseResources() {
        // 清除全部游戏状态
        if (rightPlayer != null) {
            // resetGame dereferences all four views. rightPlayer is created last in
            // initComponents, so a non-null rightPlayer means the others exist too.
            resetGame();
        }
        // 释放MediaProjection,ImageReader,VirtualDisplay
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
        if (handCards != null) {
            handCards.toggle();
        }
        if (roundState != null) {
            roundState.toggle();
        }
        if (leftPlayer != null) {
            leftPlayer.toggle();
        }
        if (rightPlayer != null) {
            rightPlayer.dismiss();
        }
        // Drops any queued 10000–10004 messages, so none of them runs against views that have just
        // been hidden or dismissed.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);
        }
    }

    // ==================== 服务生命周期 ====================

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as the Context passed to AppActions.checkCardExpiry from inside the Handler
        // callback.
        serviceContext = this;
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
            intent.getExtras();
            // "exec" and "gdate" are read from the start intent. gameDate stays null if the extra
            // is missing.
            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // 初始化UI组件
            if (handCards == null) {
                // The views are created only on the first start, while handCards is still null.
                // Later starts reuse them, but they still run initServices and initHandler again.
                initComponents();
            }
            initServices();
            initHandler();

            Log.e(TAG, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Any failure during start-up releases the capture and views, then stops the services
            // and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

}
