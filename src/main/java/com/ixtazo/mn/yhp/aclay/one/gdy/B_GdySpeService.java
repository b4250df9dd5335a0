/*
 * Tracks the cards of a card game from text readings of the screen, in a foreground service that
 * captures the display and shows three overlay views. Readings of the player's own hand arrive
 * through onSelfCards and onChoice; plays seen on the left, right and pop sides arrive through
 * onSideCards. These methods check that a reading stays the same over several frames, work out
 * which cards are new, and post numbered messages to a Handler. The Handler updates the
 * remaining-card count and the overlays, and resets them. The flags active and ready decide which
 * readings are accepted, and gameOver, scheduleReset and resetAll move the service between games.
 */
package com.ixtazo.mn.yhp.aclay.one.gdy;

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
import com.ixtazo.mn.yhp.c.game.GdyCardView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Overlay card-recorder service for one game variant; most shared state (buffers, flags, handler,
 * capture objects) lives in LaySanService and is reset here at each game boundary.
 */
public class B_GdySpeService extends LaySanService {

    /**
     * Log tag used by Logger and Log calls throughout.
     */
    private String tag = "B_GdySpeService";

    // 余牌
    private int remainingCards = 54;
    /**
     * Value remainingCards returns to on every reset; the full-count check in checkFinished adds
     * up to the same 54.
     */
    private int initialCards = 54;

    // 视图组件
    private CardRecorderPanelView cardDealer;
    /**
     * Panel that drops one card per removeCard call, so it always shows the cards not yet seen.
     */
    private CardRecorderView cardRecorder;
    /**
     * Shows card names per direction; cleared with clearTexts at each reset.
     */
    private GdyCardView handRecorder;

    // 识别流状态
    private String lastPattern = "";
    /**
     * lastPattern, secondLastPattern and thirdLastPattern form the three-reading confirmation in
     * onChoice.
     */
    private String secondLastPattern = "";
    private String thirdLastPattern = "";
    /**
     * Last own-hand reading that computeDelta compared against; empty until the first delta after
     * clearState.
     */
    private String previousInput = "";

    /**
     * Accumulates dealt cards from message 10009; emptied by clearState.
     */
    private String popHistory = "";
    private String resetHistory = "";
    /**
     * Cards that vanished from the own-hand reading, held so onSideCards can ignore one matching
     * play.
     */
    private String pendingSplit = "";

    /**
     * Strips every E only when neither of the first two characters is E. Example: "35E" becomes
     * "35", while "3E5" and "E35" come back unchanged. An empty string has no E, so it returns
     * early before any substring call.
     */
    private String removeE(String x) {
        if (!x.contains("E")) {
            return x;
        }
        boolean hasEAtFirst = x.substring(0, 1).contains("E");
        boolean hasNoEAtSecond = (x.length() <= 1) || !x.substring(1, 2).contains("E");
        if (hasEAtFirst || !hasNoEAtSecond) {
            return x;
        }
        return x.replaceAll("E", "");
    }


    /**
     * Builds the Handler that applies every message posted by the reading methods. All view and
     * counter updates for a game go through it in message order. It must be created before any
     * reading method posts, because each of them calls handler.sendMessage.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every case ends in return false, so the Handler's own handleMessage also runs
                // after the callback.
                switch (msg.what) {
                    case 10000: {
                        // 新局开始
                        com.ixtazo.mn.util.AppActions.checkCardExpiry(B_GdySpeService.this.appContext, B_GdySpeService.this.sourceName);
                        // Arms gameOver; until this is set, a call to gameOver only logs a
                        // duplicate.
                        ignoreFlag = true;

                        String hand = (String) msg.obj;
                        prefixBuffer = hand;
                        char[] chars = hand.toCharArray();
                        int len = chars.length;
                        ArrayList<Integer> digitList = new ArrayList<>();
                        for (char c : chars) {
                            int code = ocrEngine.toCardValue(c);
                            digitList.add(code);
                        }

                        // An empty hand still leaves ignoreFlag and prefixBuffer set, but it does
                        // not touch the counts.
                        if (digitList.size() == 0) {
                            break;
                        }

                        String dOut = "";

                        // First hand of a game: every card in it is taken off the panel and off
                        // remainingCards.
                        if (digitCodes == null) {
                            digitCodes = digitList;
                            for (int item : digitList) {
                                dOut = dOut + item + " ";
                                cardDealer.removeCard(item);
                                remainingCards--;
                            }
                        } else {
                            // Later hand: each stored code cancels one equal new code, so only the
                            // extra cards are counted. Example: stored [3,4,5,6,7] and new
                            // [3,4,5,6,7,8] leave [8], so remainingCards drops by 1 and the extra
                            // card is logged as bottom cards.
                            for (int i = 0; i < digitCodes.size(); i++) {
                                int vCur = (Integer) digitCodes.get(i);
                                for (int j = 0; j < digitList.size(); j++) {
                                    int vNew = digitList.get(j);
                                    if (vCur == vNew) {
                                        digitList.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int item : digitList) {
                                dOut = dOut + item + " ";
                                cardDealer.removeCard(item);
                                remainingCards--;
                            }
                            Logger.logInfo(tag, "底牌" + dOut);
                        }

                        // The recorder is rebuilt from the whole hand string, not from the delta.
                        cardRecorder.reset(true);
                        cardRecorder.recordCards(hand);

                        Logger.logInfo(tag, "手牌：" + hand + "," + hand.length());
                        Logger.writeLog(" StartS=" + hand + ", " + hand.length());
                        break;
                    }
                    case 10001: {
                        String param = (String) msg.obj;
                        // msg.obj has the form "direction,cards"; a missing comma gives indexOf
                        // -1, so subParam becomes the whole string and the substring for direction
                        // throws.
                        String subParam = param.substring(param.indexOf(",") + 1);
                        String direction = param.substring(0, param.indexOf(","));
                        // Pop plays are not counted here; they are counted through message 10009,
                        // and only their names are built and logged below.
                        if (!direction.equals("pop")) {
                            textBuffer = textBuffer + subParam;
                            char[] chars = subParam.toCharArray();
                            ArrayList<Integer> digitList = new ArrayList<>();
                            for (char c : chars) {
                                int temp = ocrEngine.toCardValue(c);
                                digitList.add(temp);
                            }

                            for (int item : digitList) {
                                cardDealer.removeCard(item);
                                remainingCards--;
                            }

                            cardRecorder.recordCards(subParam);
                        }

                        char[] chars = subParam.toCharArray();
                        ArrayList<String> cn_s = new ArrayList<>();
                        for (char c : chars) {
                            String temp = ocrEngine.toCardName(c);
                            cn_s.add(temp);
                        }

                        String cn = "";
                        for (String item : cn_s) {
                            cn = cn + item;
                        }

                        if (!direction.equals("pop")) {
                            // Only left and right plays are written to the hand view under their
                            // direction.
                            handRecorder.appendText(cn, direction);
                        }

                        Logger.writeLog("C_" + direction + "=" + cn + ", SY=" + remainingCards);
                        Logger.logInfo(tag, direction + "?出：" + cn + " ，余：" + remainingCards);

                        break;
                    }
                    case 10002: {
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + '\n');

                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);

                        // Ends the game: every per-game field goes back to its start value, the
                        // overlays are restarted, and ready is false, so scheduleReset will act
                        // again.
                        ready = false;
                        active = false;
                        ignoreFlag = false;
                        remainingCards = initialCards;

                        digitCodes = null;
                        prefixBuffer = "";
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = "";
                        leftBuffer = "";
                        pendingText = "";
                        leftPrev = "";
                        leftPrev2 = "";
                        leftLast = "";
                        rightPrev = "";
                        rightPrev2 = "";
                        rightLast = "";
                        lastText = "";
                        cardDealer.startGame(recognizerType);
                        cardRecorder.reset(true);
                        handRecorder.clearTexts();
                        resultBuffer = "";
                        resetSwipeState();
                        com.ixtazo.mn.util.AppActions.checkCardExpiry(B_GdySpeService.this.appContext, B_GdySpeService.this.sourceName);
                        break;
                    }
                    case 10003: {
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    }
                    case 10004: {
                        // Prepares for a new deal. ready and enabled become true and the counters
                        // are cleared, but active stays false until onSelfCards confirms a new
                        // hand.
                        Logger.writeLog("NewGetBott \n\r");

                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;

                        textBuffer = "";
                        hasEmark = false;

                        ready = true;
                        enabled = true;

                        // The baseline is seeded from the last right-hand reading, so
                        // onSelfCards will not confirm that same string as a new hand.
                        pendingText = rightLast;
                        leftLast = rightLast;

                        lastText = "";
                        cardDealer.startGame(recognizerType);
                        cardRecorder.reset(true);
                        handRecorder.clearTexts();
                        break;
                    }
                    case 10009: {
                        // Dealt cards posted by onChoice: always counted, recorded and shown under
                        // "pop", with no direction check.
                        String param = (String) msg.obj;
                        String subParam = param.substring(param.indexOf(",") + 1);

                        popHistory = popHistory + subParam;

                        textBuffer = textBuffer + subParam;
                        char[] chars = null;
                        chars = subParam.toCharArray();
                        ArrayList<Integer> digitList = new ArrayList<>();
                        for (char c : chars) {
                            int temp = ocrEngine.toCardValue(c);
                            digitList.add(temp);
                        }

                        for (int item : digitList) {
                            cardDealer.removeCard(item);
                            remainingCards--;
                        }

                        cardRecorder.recordCards(subParam);

                        chars = subParam.toCharArray();
                        ArrayList<String> cn_s = new ArrayList<>();
                        for (char c : chars) {
                            String temp = ocrEngine.toCardName(c);
                            cn_s.add(temp);
                        }

                        String cn = "";
                        for (String item : cn_s) {
                            cn = cn + item;
                        }

                        handRecorder.appendText(cn, "pop");

                        Logger.writeLog("Fapai=" + subParam.length() + ", " + subParam + '\n');
                        Logger.logInfo(tag, "发牌：" + subParam + " ，余：" + remainingCards);

                        break;
                    }
                    case 10010: {
                        // 猜测出王：只记牌，不计余牌
                        String param = (String) msg.obj;
                        String subParam = param.substring(param.indexOf(",") + 1);
                        String direction = param.substring(0, param.indexOf(","));
                        // msg.obj is "0,E" from onKingDetected, so the direction logged is "0" and
                        // the single card is E.
                        char[] chars = subParam.toCharArray();
                        ArrayList<Integer> digitList = new ArrayList<>();
                        for (char c : chars) {
                            int temp = ocrEngine.toCardValue(c);
                            digitList.add(temp);
                        }

                        // The card leaves the panel, but remainingCards is not decremented.
                        for (int item : digitList) {
                            cardDealer.removeCard(item);
                        }

                        cardRecorder.recordCards(subParam);

                        Logger.writeLog("C_" + direction + "=王, SY=" + remainingCards);
                        Logger.logInfo(tag, direction + "?出：王 ，余：" + remainingCards);

                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * Confirms the player's own hand from readings of five or six characters. Shorter readings
     * return at once. Longer ones skip confirmation and only reach the logging step.
     */
    public void onSelfCards(String left_s) {
        if (left_s.length() <= 4) {
            return;
        }

        boolean mode = false;

        // Trace for "34567" on three frames: frame 1 sets aliasBuffer, frame 2 sets leftBuffer,
        // and frame 3 finds both equal. If pendingText differs, mode becomes true.
        if (left_s.length() > 4 && left_s.length() < 7) {

            // 连续三帧相同才确认
            if (aliasBuffer.equals(left_s)) {
                if (leftBuffer.equals(left_s)) {
                    if (!pendingText.equals(left_s)) {
                        mode = true;
                    }
                } else {
                    leftBuffer = left_s;
                }
            } else {
                aliasBuffer = left_s;
            }

            if (mode) {
                // The first confirmed hand of a game starts it. pendingText becomes the new
                // baseline and message 10000 carries the hand.
                if (!active) {
                    resultLength = left_s.length();
                    active = true;

                    pendingText = left_s;
                    markIfE(left_s);

                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = left_s;
                    handler.sendMessage(msg);

                } else if (matchesLength(left_s, 5, 6)) {

                    // With a hand already active, a confirmed reading of matching length either
                    // counts as the same game or ends it through gameOver.
                    if (isLengthMatch(left_s, 5, 6)) {
                        Logger.writeLog("—NEWSP：SAMES\n\r");
                        android.util.Log.e("提示——", "同一局," + left_s + "," + resultLength);
                    } else {
                        gameOver();
                    }
                }

            }

        }
        // Each distinct reading that differs from the baseline is logged once, because lastText
        // remembers the last one logged.
        if (!left_s.equals(pendingText) && !left_s.equals(lastText)) {

            String ms = "sanDdz—FindSP：" + left_s + ",newLen=" + left_s.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
            android.util.Log.e("提示——", ms);
            Logger.writeLog(ms);
            lastText = left_s;
        }

    }

    /**
     * Handles own-hand readings while a game is active and ready. A reading that holds steady for
     * three calls is turned into newly added cards, and these are posted as message 10009.
     */
    public void onChoice(String direction, String left_s) {
        boolean getLeft = false;
        left_s = removeE(left_s);
        // Readings longer than two characters that start with 8 have each "82" and "83" pair
        // replaced by a single E.
        if (left_s.length() > 2 && left_s.substring(0, 1).contains("8")) {
            left_s = left_s.replaceAll("82", "E").replaceAll("83", "E");
        }
        // A reading equal to the baseline, or one that arrives before the game is active and
        // ready, does nothing.
        if (pendingText.equals(left_s) || !active || !ready) {
        } else {
            // Once computeDelta has stored a reading, it replaces pendingText as the baseline.
            // When the reading has shrunk, the missing cards are saved in pendingSplit so
            // onSideCards can drop them once.
            String compareTarget = previousInput != "" ? previousInput : pendingText;
            if (left_s.length() < compareTarget.length()) {
                pendingSplit = CardRules.diff(left_s, compareTarget);
            }
            // 连续三次相同才确认
            if (!lastPattern.equals(left_s)) {
                lastPattern = left_s;
            } else if (!secondLastPattern.equals(left_s)) {
                secondLastPattern = left_s;
            } else if (!thirdLastPattern.equals(left_s)) {
                thirdLastPattern = left_s;
                getLeft = true;
            }
        }

        if (getLeft) {
            // The result may be empty when the reading did not grow. Even then, previousInput has
            // already moved to left_s inside computeDelta.
            String temp = computeDelta(left_s);
            if (temp.length() > 0) {
                temp = temp.trim();
                if (temp.length() != 0) {
                    previousInput = left_s;

                    markIfE(temp);

                    Message msg = Message.obtain();
                    msg.what = 10009;
                    msg.obj = direction + "," + temp;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public void resetIfReady(boolean ready) {
        if (!ready) {
            return;
        }

        scheduleReset();

    }

    /**
     * Returns the cards added since the baseline, but only when the reading got longer, and
     * previousInput always moves to the new reading. After E is removed from a delta longer than
     * one card, a delta still over two cards is dropped. Example: "9E" gives "9", and "9TJ" gives
     * "".
     */
    public String computeDelta(String left_s) {
        String compareTarget  = (previousInput != "" ? previousInput : pendingText);
        String dOutput = "";

        if (left_s.length() > compareTarget.length()) {
            dOutput = CardRules.diff(compareTarget, left_s);
            if (dOutput.length() > 1) {
                dOutput = dOutput.replaceAll("E", "");
                if (dOutput.length() > 2) {
                    dOutput = "";
                }
            }
        }

        previousInput = left_s;
        return dOutput;
    }

    /**
     * Clears only the own-hand comparison state and the histories; the game flags and the views
     * are left alone.
     */
    public void clearState() {
        previousInput = "";
        thirdLastPattern = "";
        secondLastPattern = "";
        lastPattern = "";
        popHistory = "";
        resetHistory = "";
    }

    /**
     * Counts plays seen on the left, right and pop sides while a game is active and ready. A play
     * goes out as message 10001, and a possible king play is checked for as well.
     */
    public void onSideCards(String direction, String left_s) {
        boolean isCaptured = false;
        left_s = removeE(left_s);
        if (active && ready) {

            if (left_s.length() > 0) {
                // Pop readings skip CardRules.isNewPlay. Left and right readings must pass it.
                if (direction.equals("pop") || CardRules.isNewPlay(leftBuffer, textBuffer, left_s)) {
                    isCaptured = true;
                }
            }

            if (isCaptured) {
                // Only changed readings are passed on to recognizeSwipe, so a long reading that
                // has not changed is not counted twice.
                if (isChanged(direction, left_s)) {
                    String temp = recognizeSwipe(direction, left_s);
                    if (temp.length() > 0) {
                        // A play with the same card characters as the last shrink of the own hand
                        // is dropped once. pendingSplit is then cleared, so it suppresses only one
                        // play.
                        if (isSameCards(temp, pendingSplit)) {
                            temp = "";
                            pendingSplit = "";
                        }
                        temp = temp.trim();
                        if (temp.length() != 0) {

                            markIfE(temp);
                            onKingDetected(temp, direction);

                            Message msg = Message.obtain();
                            msg.what = 10001;
                            msg.obj = direction + "," + temp;
                            handler.sendMessage(msg);
                        }
                    }

                }
            }

        }

    }

    /**
     * Waits, blocking the calling thread for 1600, 1200 or 1000 ms depending on resultBuffer and
     * candidateText. It then marks the service ready and posts 10004. Nothing happens when ready
     * is already true.
     */
    public void scheduleReset() {

        try {
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }
                ready = true;

                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);

                android.util.Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a game at most once per started hand. ignoreFlag is set by message 10000 and cleared
     * here, so a second call before the next hand only logs.
     */
    public void gameOver() {
        try {
            if (ignoreFlag) {
                ignoreFlag = false;

                // The queues and the comparison state are cleared at once on this thread, while
                // the view resets wait in message 10002.
                clearState();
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

    /**
     * Ends the game only when all 54 cards have been counted and the recognised text holds four of
     * each of thirteen values plus two of the last (13×4+2=54).
     */
    public void checkFinished() {
        if (remainingCards == 0 && active) {
            if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                gameOver();
            }

        }
    }

    /**
     * Builds and shows the three overlays once; onStartCommand calls this only while cardDealer is
     * null.
     */
    public void initComponents() {
        cardDealer = new CardRecorderPanelView(this);
        cardDealer.startGame(recognizerType);
        cardDealer.show();
        cardRecorder = new CardRecorderView(this);
        cardRecorder.show();
        handRecorder = new GdyCardView(this);
        handRecorder.show();
    }

    /**
     * Full reset run on the calling thread. Unlike message 10002, it also clears the side
     * baselines and the queues, and it needs all three views to exist.
     */
    public void resetAll() {
        clearAllQueues();
        resetState();
        clearState();
        ready = false;
        active = false;
        digitCodes = null;
        remainingCards = initialCards;
        pendingText = "";
        leftBuffer = "";
        aliasBuffer = "";
        leftLast = "";
        leftPrev2 = "";
        leftPrev = "";
        rightLast = "";
        rightPrev2 = "";
        rightPrev = "";
        cardDealer.startGame(recognizerType);
        cardRecorder.reset(true);
        handRecorder.clearTexts();
    }

    /**
     * Hides and shows the overlays without touching the game state.
     */
    public void pauseModules() {
        cardRecorder.hide();
        handRecorder.hide();
        cardDealer.hide();
    }

    public void resumeModules() {
        cardRecorder.show();
        handRecorder.show();
        cardDealer.show();
    }

    @Override
    protected boolean isChanged(String direction, String cardResult) {
        // 长度不超过 9 的结果总视为有变化
        boolean changed = true;
        // Readings of up to nine characters always count as changed. For longer ones, a reading
        // equal to or contained in the last stored reading for its direction is unchanged.
        // Example: leftLast "33456789TJQ" and the reading "3456789TJQ" give false. Any other
        // direction gives false.
        if (cardResult.length() > 9) {
            changed = false;
            if (direction.equals("left")) {
                if (!leftLast.equals(cardResult) && !leftLast.contains(cardResult)) {
                    changed = true;
                    leftLast = cardResult;
                }
            } else if (direction.equals("right")) {
                if (!rightLast.equals(cardResult) && !rightLast.contains(cardResult)) {
                    changed = true;
                    rightLast = cardResult;
                }
            } else if (direction.equals("pop")) {
                if (!popLast.equals(cardResult) && !popLast.contains(cardResult)) {
                    changed = true;
                    popLast = cardResult;
                }
            }
        }
        return changed;
    }


    /**
     * Compares two strings by the set of characters they hold, and both must have the same length.
     * Example: "334" and "344" match. Two empty strings do not match, because neither loop runs
     * and same stays false.
     */
    public boolean isSameCards(String s_local, String s_remote) {
        boolean same = false;
        try {
            if (s_local.length() != s_remote.length()) {
                return same;
            }
            for (int i = 0; i < s_local.length(); i++) {
                String temp = s_remote.substring(i, i + 1);
                if (!s_local.contains(temp)) {
                    same = false;
                    return same;
                }
                same = true;
            }
            for (int i = 0; i < s_local.length(); i++) {
                String temp = s_local.substring(i, i + 1);
                if (!s_remote.contains(temp)) {
                    same = false;
                    return same;
                }
                same = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return same;
    }


    /**
     * Tears everything down for onDestroy or a failed start. The full reset runs only when all
     * three views exist, since resetAll uses each of them. Capture is released reader first, then
     * display, then projection. Finally the overlays are toggled, every pending message is
     * dropped, and the foreground state is stopped.
     */
    public void releaseResources() {
        if (cardDealer != null && cardRecorder != null && handRecorder != null) {
            resetAll();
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
        if (cardDealer != null) {
            cardDealer.toggle();
        }
        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (handRecorder != null) {
            handRecorder.toggle();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    /**
     * For left and right plays only: when CardRules guesses a king from the hand and the play
     * history, hasEmark is set and message 10010 counts one E without lowering remainingCards.
     */
    public void onKingDetected(String cardsOut, String direction) {
        if (!direction.equals("pop")) {
            if (CardRules.isKingGuess(leftBuffer, textBuffer, cardsOut, direction)) {
                hasEmark = true;
                android.util.Log.e(tag, "猜测出王");

                Message msg = Message.obtain();
                msg.what = 10010;
                msg.obj = "0,E";
                handler.sendMessage(msg);
            }

        }


    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service can be started but not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // expectedCount and appContext are set before any start command, so the handler and
        // AppActions calls have a context.
        expectedCount = 2;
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
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        String stringData = null;

        super.onStartCommand(intent, flags, startId);

        // A null intent or any failure during setup tears the service down, stops its services and
        // logs the exception.
        try {
            intent.getExtras();

            // "exec" and "gdate" extras become sourceKey and sourceName; the message handlers pass
            // sourceName to AppActions.checkCardExpiry.
            stringData = intent.getStringExtra("exec");
            sourceKey = stringData;

            String gtimes = intent.getStringExtra("gdate");
            sourceName = gtimes;

            String dfb = ServiceStopper2.getContextSimpleName(this);
            candidateText = dfb;


            logScreenInfo();

            // Repeated start commands reuse the existing overlays but start capture again and
            // replace the handler.
            if (cardDealer == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();

            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // The value returned comes from the superclass call with flags forced to 1.
        return super.onStartCommand(intent, 1, startId);
    }
}
