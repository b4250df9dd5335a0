/*
 * Turns recognised card text from screen capture into a running card tally for one round, shown in
 * four overlay views. onResult accepts a 10- or 11-character hand only after it repeats, onData
 * forwards each new play, and restartHand and gameOver request a restart or the end of a round.
 * Each of these only posts a numbered message; the handler built in initHandler makes every tally
 * and view update. That handler shares remaining, digitCodes, textBuffer, prefixBuffer and the
 * flags active, ready and ignoreFlag with the callers that decide when to post. onStartCommand
 * must create the views and the handler before anything is posted, and releaseResources undoes
 * both along with the capture objects.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter.CardCounterResetView;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_HongshiManService extends LaySanService {

    private CardTallyView handController;
    private FourLeftCardView playerController;
    private VoutFourRightView popController;
    private CardCounterResetView cardCounter;

    private String tag = "B_HongshiManService";

    // 剩余未出现的牌数
    private int remaining = 42;
    /**
     * Value that remaining returns to at every reset. Each card value removed from cardCounter
     * lowers remaining by one, and checkEndOfRound acts only once it reaches zero: an 11-card hand
     * leaves 31, and 31 played cards then bring it to 0.
     */
    private int initialRemaining = 42;


    public B_HongshiManService() {
        // recognizerType is handed to cardCounter.setCardType on creation and after every reset,
        // so the counter always returns to the same type.
        recognizerType = 1;
    }


    /**
     * Builds a Handler with no explicit Looper, so it binds to the calling thread's looper; called
     * from onStartCommand, it and every view update below run on the main thread. It is rebuilt on
     * each start command, and nothing may post to handler before the first call.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                StringBuilder text = null;
                StringBuilder codeLog = null;
                ArrayList<Integer> codes = null;
                String cardName = null;

                switch (msg.what) {

                    // A stable hand posted by onResult. Setting ignoreFlag arms gameOver so it
                    // posts the end-of-round message once for this hand.
                    case 10000:// 新的手牌
                        AppActions.checkCardExpiry(appContext, sourceName);

                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;

                        // Each character maps to one card value through ocrEngine; when the text
                        // is empty the list stays empty and nothing below runs.
                        char[] chars = prefixBuffer.toCharArray();
                        int len = chars.length;
                        codes = new ArrayList<Integer>();
                        for (char c : chars) {
                            int code = ocrEngine.toCardValue(c);
                            codes.add(code);
                        }

                        if (codes.size() != 0) {
                            codeLog = new StringBuilder();
                            // On the first hand since a reset, the whole list is kept as
                            // digitCodes and every card in it is removed from the tally.
                            if (digitCodes == null) {
                                digitCodes = codes;
                                for (int i : digitCodes) {
                                    codeLog.append(i).append(" ");
                                    cardCounter.removeCard(i);
                                    remaining--;
                                }
                            } else {
                                // A later hand removes only cards not already counted: each stored
                                // code deletes one matching entry, so duplicates are handled as a
                                // multiset. For example, digitCodes [3, 3, 5] and new codes [3, 5,
                                // 7, 3] leave [7], so remaining drops by one.
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int code = digitCodes.get(i);
                                    for (int j = 0; j < codes.size(); j++) {
                                        if (code == codes.get(j)) {
                                            codes.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i : codes) {
                                    codeLog.append(i).append(" ");
                                    cardCounter.removeCard(i);
                                    remaining--;
                                }
                                Logger.logInfo(tag, "底牌" + codeLog.toString());
                            }

                            // The hand text is recorded even when the difference above leaves
                            // nothing new.
                            handController.setActive(true);
                            handController.recordCards(prefixBuffer);
                            Logger.logInfo(tag, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());
                        }
                        break;


                    case 10001:// 出牌了
                        // The payload is seat, comma, cards. Everything after the first comma is
                        // the card text, so a comma inside the seat name would move part of the
                        // seat into the cards.
                        text = new StringBuilder((String) msg.obj);
                        cardName = text.substring(text.indexOf(",") + 1);
                        // textBuffer keeps every card played this round; checkEndOfRound and the
                        // end-of-round log read it.
                        textBuffer = textBuffer + cardName;
                        chars = cardName.toCharArray();
                        codes = new ArrayList<Integer>();
                        for (char c : chars) {
                            int code = ocrEngine.toCardValue(c);
                            codes.add(code);
                        }
                        codeLog = new StringBuilder();
                        // Every played card is removed from the tally with no deduplication,
                        // unlike the hand case.
                        for (int i : codes) {
                            codeLog.append(i).append(" ");
                            cardCounter.removeCard(i);
                            remaining--;
                        }
                        handController.recordCards(cardName);

                        text = new StringBuilder((String) msg.obj);
                        String playerName = text.substring(0, text.indexOf(","));
                        // A second pass converts the same characters to display names, joined
                        // without separators, for the seat's overlay.
                        chars = cardName.toCharArray();
                        String[] cardNames = new String[chars.length];
                        for (int i = 0; i < cardNames.length; i++) {
                            cardNames[i] = ocrEngine.toCardName(chars[i]);
                        }
                        text = new StringBuilder();
                        for (String name : cardNames) {
                            text.append(name);
                        }
                        // The seat "pop" goes to popController; any other seat name is passed to
                        // playerController.
                        if (playerName.equals("pop")) {
                            popController.appendLabel(text.toString(), "pop");
                        } else {
                            playerController.appendText(text.toString(), playerName);
                        }

                        Logger.writeLog("C_" + playerName + "=" + text + ", SY=" + remaining);
                        Logger.logInfo(tag, playerName + "?出：" + text + " ，余：" + remaining);
                        break;


                    case 10002:// 牌局结束
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);

                        // Ends the round. Clearing active and ready stops onData from forwarding
                        // and lets restartHand run again; every buffer and the tally return to
                        // their starting state.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;

                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = rightLast = leftPrev = rightPrev = leftPrev2 = rightPrev2 = "";
                        lastText = "";

                        cardCounter.setCardType(recognizerType);

                        handController.setActive(true);
                        playerController.clearTexts();
                        popController.resetLabels();

                        resultBuffer = "";

                        resetSwipeState();

                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;


                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;

                    // Posted by restartHand, which has already set ready. Unlike 10002 it leaves
                    // ignoreFlag and prefixBuffer untouched and sets enabled and ready.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        active = false;
                        digitCodes = null;
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        // Chained assignment: leftLast takes rightLast's value, then pendingText
                        // takes the same value.
                        pendingText = leftLast = rightLast;
                        lastText = "";

                        cardCounter.setCardType(recognizerType);

                        handController.setActive(true);
                        playerController.clearTexts();
                        popController.resetLabels();
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which this
                // anonymous Handler does not override.
                return false;
            }
        });
    }

    /**
     * Accepts a hand only after the same 10- or 11-character string arrives three calls in a row.
     * The first call stores it in aliasBuffer, the second in leftBuffer, and the third is valid if
     * it differs from pendingText. Any other string in between restarts the count by replacing
     * aliasBuffer, and strings of 9 characters or fewer are ignored.
     */
    public void onResult(String cards) {
        if (cards.length() > 9) {
            boolean valid = false;
            if (cards.length() == 10 || cards.length() == 11) {
                if (aliasBuffer.equals(cards)) {
                    if (leftBuffer.equals(cards)) {
                        if (!pendingText.equals(cards)) {
                            valid = true;
                        }
                    } else {
                        leftBuffer = cards;
                    }
                } else {
                    aliasBuffer = cards;
                }
            }

            if (valid) {
                // With no round active, a valid hand starts one; pendingText then stops the same
                // string from being accepted again.
                if (!active) {
                    resultLength = cards.length();
                    active = true;
                    pendingText = cards;
                    markIfE(cards);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = cards;
                    handler.sendMessage(msg);
                } else {
                    // During an active round, a new stable hand that differs from pendingText ends
                    // that round through gameOver; this call does not post the new hand itself.
                    if ((cards.length() == 10 || cards.length() == 11) &&
                            !cards.equals(pendingText)) {
                        gameOver();
                    }
                    Logger.writeLog("新的手牌22：" + cards + ",result=" + cards.length() +
                            ",SelfcardNum=" + resultLength);
                }
            }

            // Logs a string once when it differs from the current hand; lastText suppresses
            // repeats of the same string.
            if (!cards.equals(pendingText) && !cards.equals(lastText)) {
                String msg = "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() +
                        ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", msg);
                Logger.writeLog(msg);
                lastText = cards;
            }
        }
    }

    /**
     * Forwards a play only while both active (a hand was accepted) and ready (a restart was
     * requested) hold, and only when CardRules.isNewPlay accepts it against leftBuffer and the
     * cards already played. An empty or whitespace-only result from recognizeSwipe posts nothing.
     */
    public void onData(String seat, String cards) {
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {
            String cardStr = recognizeSwipe(seat, cards);
            if (cardStr.length() > 0) {
                cardStr = cardStr.trim();
                if (cardStr.length() != 0) {
                    markIfE(cardStr);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = seat + "," + cardStr;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * false is ignored; only true triggers restartHand.
     */
    public void setGameStarted(boolean started) {
        if (started) {
            restartHand();
        }
    }

    /**
     * Runs only while ready is false. It sleeps the calling thread for 1600, 1200 or 1000 ms
     * depending on resultBuffer and candidateText, then sets ready before posting 10004, so
     * further calls do nothing until 10002 or resetGame clears ready. An interrupted sleep skips
     * both steps.
     */
    public void restartHand() {
        try {
            if (!ready) {
                if ("wlddz".equals(resultBuffer) || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600L);
                } else if ("ttddz".equals(resultBuffer)) {
                    Thread.sleep(1200L);
                } else {
                    Thread.sleep(1000L);
                }
                ready = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ignoreFlag is set by each new hand, so exactly one 10002 gets through per hand; later calls
     * only log.
     */
    public void gameOver() {
        try {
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



    @Override
    public void checkEndOfRound() {
        // True only when remaining is 0 and a round is active.
        if (!(remaining != 0 || !active)) {
            // The hand and the played text are checked together against a fixed list of per-card
            // counts before the round is closed.
            if (this.ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 0, 0, 0, 4, 4, 4,
                    4, 4, 4, 4, 4, 4, 4, 2)) {
                gameOver();
            }
        }
    }

    /**
     * Creates the four overlay views and shows them. onStartCommand calls this only while
     * cardCounter is null, so later start commands reuse the views.
     */
    public void initComponents() {
        cardCounter = new CardCounterResetView(this);
        cardCounter.setCardType(recognizerType);
        cardCounter.show();

        handController = new CardTallyView(this);
        handController.show();

        playerController = new FourLeftCardView(this);
        playerController.show();

        popController = new VoutFourRightView(this);
        popController.show();
    }

    /**
     * Resets state directly rather than through the handler, so it takes effect at once; unlike
     * 10004, it also clears ready.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();

        ready = active = false;
        digitCodes = null;
        remaining = initialRemaining;
        pendingText = leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = "";
        rightLast = rightPrev2 = rightPrev = "";

        cardCounter.setCardType(recognizerType);

        handController.setActive(true);
        playerController.clearTexts();
        popController.resetLabels();
    }

    public void pauseModules() {
        handController.hide();
        playerController.hide();
        popController.hide();
        cardCounter.hide();
    }

    public void resumeModules() {
        handController.show();
        playerController.show();
        popController.show();
        cardCounter.show();
    }

    /**
     * Returns at once when popController is null, that is, before initComponents has created it.
     * Each capture object is nulled after release, so a second call skips it.
     */
    public void releaseResources() {
        if (popController == null) {
            return;
        }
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

        cardCounter.toggle();
        handController.toggle();
        playerController.toggle();
        popController.dismiss();
        // Drops every message still queued, so no posted hand or play reaches views that were just
        // toggled or dismissed.
        handler.removeCallbacksAndMessages(null);

        notifier.stopForegroundService(this);
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is later passed to AppActions.checkCardExpiry on each new hand and at each
        // round end.
        appContext = this;

        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        // A null intent or any failure during setup releases resources and stops the services
        // instead of leaving a half-built service running.
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            // sourceName is the value passed to checkCardExpiry.
            sourceName = intent.getStringExtra("gdate");

            // candidateText feeds the choice of delay in restartHand.
            candidateText = ServiceStopper2.getContextSimpleName(this);
            // 打印屏幕信息
            logScreenInfo();

            // 全部初始化
            if (cardCounter == null) {
                initComponents();
            }
            // initHandler runs after capture starts and after the views exist, since the handler's
            // callbacks use the views.
            startForegroundCapture();
            initHandler();

            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);

        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");

        }

        // The base onStartCommand is called a second time here, with flags replaced by 1, and its
        // result is returned.
        return super.onStartCommand(intent, 1, startId);
    }
}
