package com.ixtazo.mn.yhp.aclay.one.gdy;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.mn.yhp.c.game.GdyCardView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_GdySpe22Service extends LaySanService {
    private CardRecorderPanelView cardCounter;
    private CardRecorderView cardState;


    private String logTag14 = "B_GdySpe22Service";

    private int remainingCards = 54;
    private int initialCards = 54;
    private String recentInput1 = "";
    private String recentInput2 = "";
    private String recentInput3 = "";
    private String lastText2 = "";
    private String popHistory = "";
    private String pendingText2 = "";
    private String diffText = "";

    private GdyCardView roundRecorder;

    /**
     * Strips every "E" unless the first or second character is "E". For example "3E5" becomes
     * "35", while "E35" and "3E5E" ("E" second) stay as they are.
     */
    private String removeMarkers(String s) {
        if (s.contains("E")) {
            boolean left = s.substring(0, 1).contains("E");
            boolean right = s.length() > 1 && s.substring(1, 2).contains("E");
            if (!left && !right) {
                s = s.replaceAll("E", "");
            }
        }
        return s;
    }

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        this.handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // Opening hand. ignoreFlag is set here so that a later gameOver call takes
                    // effect once per hand.
                    case 10000:
                        AppActions.checkCardExpiry(B_GdySpe22Service.this.appContext, B_GdySpe22Service.this.sourceName);
                        B_GdySpe22Service.this.ignoreFlag = true;
                        String str = (String) message.obj;
                        B_GdySpe22Service.this.prefixBuffer = str;
                        char[] charArray = str.toCharArray();
                        int length = charArray.length;
                        ArrayList arrayList = new ArrayList();
                        for (char c : charArray) {
                            arrayList.add(Integer.valueOf(B_GdySpe22Service.this.ocrEngine.toCardValue(c)));
                        }
                        // An empty hand string returns before cardState is reset, so the previous
                        // display stays.
                        if (arrayList.size() == 0) {
                            return false;
                        }
                        String str2 = "";
                        // On the first hand message of a round every card is taken off the
                        // counter. Later messages only take off cards beyond the multiset already
                        // stored.
                        if (B_GdySpe22Service.this.digitCodes == null) {
                            B_GdySpe22Service.this.digitCodes = arrayList;
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                int intValue = ((Integer) it.next()).intValue();
                                str2 = str2 + intValue + " ";
                                B_GdySpe22Service.this.cardCounter.removeCard(intValue);
                                // remainingCards starts at initialCards (54) and falls by one per
                                // card removed. checkGameOver waits for it to reach 0.
                                B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.remainingCards - 1;
                            }
                        } else {
                            // Drop one occurrence of every already known card, only the new ones are counted
                            for (int i = 0; i < B_GdySpe22Service.this.digitCodes.size(); i++) {
                                int intValue2 = ((Integer) B_GdySpe22Service.this.digitCodes.get(i)).intValue();
                                for (int i2 = 0; i2 < arrayList.size(); i2++) {
                                    if (intValue2 == ((Integer) arrayList.get(i2)).intValue()) {
                                        arrayList.remove(i2);
                                        break;
                                    }
                                }
                            }
                            Iterator it2 = arrayList.iterator();
                            while (it2.hasNext()) {
                                int intValue3 = ((Integer) it2.next()).intValue();
                                str2 = str2 + intValue3 + " ";
                                B_GdySpe22Service.this.cardCounter.removeCard(intValue3);
                                B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.remainingCards - 1;
                            }
                            Logger.logInfo(B_GdySpe22Service.this.logTag14, "底牌" + str2);
                        }
                        B_GdySpe22Service.this.cardState.reset(true);
                        B_GdySpe22Service.this.cardState.recordCards(str);
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, "手牌：" + str + "," + str.length());
                        Logger.writeLog(" StartS=" + str + ", " + str.length());
                        return false;
                    // obj is "side,cards", split at the first comma; a message without a comma
                    // throws when side is cut out. Plays from "pop" are only logged, because dealt
                    // cards are already counted under 10009.
                    case 10001:
                        String str4 = (String) message.obj;
                        String cards = str4.substring(str4.indexOf(",") + 1);
                        String side = str4.substring(0, str4.indexOf(","));
                        if (!side.equals("pop")) {
                            B_GdySpe22Service.this.textBuffer = B_GdySpe22Service.this.textBuffer + cards;
                            char[] charArray3 = cards.toCharArray();
                            ArrayList arrayList3 = new ArrayList();
                            for (char c3 : charArray3) {
                                arrayList3.add(Integer.valueOf(B_GdySpe22Service.this.ocrEngine.toCardValue(c3)));
                            }
                            Iterator it5 = arrayList3.iterator();
                            while (it5.hasNext()) {
                                B_GdySpe22Service.this.cardCounter.removeCard(((Integer) it5.next()).intValue());
                                B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.remainingCards - 1;
                            }
                            B_GdySpe22Service.this.cardState.recordCards(cards);
                        }
                        char[] charArray4 = cards.toCharArray();
                        ArrayList arrayList4 = new ArrayList();
                        for (char c4 : charArray4) {
                            arrayList4.add(B_GdySpe22Service.this.ocrEngine.toCardName(c4));
                        }
                        String played = "";
                        Iterator it6 = arrayList4.iterator();
                        while (it6.hasNext()) {
                            played = played + ((String) it6.next());
                        }
                        if (!side.equals("pop")) {
                            B_GdySpe22Service.this.roundRecorder.appendText(played, side);
                        }
                        Logger.writeLog("C_" + side + "=" + played + ", SY=" + B_GdySpe22Service.this.remainingCards);
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, side + "?出：" + played + " ，余：" + B_GdySpe22Service.this.remainingCards);
                        return false;
                    // Round end: returns every per-hand field, buffer and view to its starting
                    // state and restores remainingCards to initialCards.
                    case 10002:
                        Logger.writeLog("Over,  Out=" + B_GdySpe22Service.this.textBuffer.length() + ", " + B_GdySpe22Service.this.textBuffer + "\n");
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, "牌结束啦:: " + B_GdySpe22Service.this.textBuffer.length() + "，" + B_GdySpe22Service.this.textBuffer);
                        B_GdySpe22Service.this.ready = false;
                        B_GdySpe22Service.this.ignoreFlag = false;
                        B_GdySpe22Service.this.active = false;
                        B_GdySpe22Service.this.digitCodes = null;
                        B_GdySpe22Service.this.prefixBuffer = "";
                        B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.initialCards;
                        B_GdySpe22Service.this.textBuffer = "";
                        B_GdySpe22Service.this.hasEmark = false;
                        B_GdySpe22Service.this.pendingCount = 0;
                        B_GdySpe22Service.this.enabled = false;
                        B_GdySpe22Service.this.aliasBuffer = "";
                        B_GdySpe22Service.this.leftBuffer = "";
                        B_GdySpe22Service.this.pendingText = "";
                        B_GdySpe22Service.this.leftLast = "";
                        B_GdySpe22Service.this.leftPrev2 = "";
                        B_GdySpe22Service.this.leftPrev = "";
                        B_GdySpe22Service.this.rightLast = "";
                        B_GdySpe22Service.this.rightPrev2 = "";
                        B_GdySpe22Service.this.rightPrev = "";
                        B_GdySpe22Service.this.lastText = "";
                        B_GdySpe22Service.this.cardCounter.startGame(B_GdySpe22Service.this.recognizerType);
                        B_GdySpe22Service.this.cardState.reset(true);
                        B_GdySpe22Service.this.roundRecorder.clearTexts();
                        B_GdySpe22Service.this.resultBuffer = "";
                        B_GdySpe22Service.this.resetSwipeState();
                        AppActions.checkCardExpiry(B_GdySpe22Service.this.appContext, B_GdySpe22Service.this.sourceName);
                        return false;
                    case 10003:
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, "牌值扫描:: ");
                        return false;
                    // New hand: clears counting state and sets ready and enabled so readings are
                    // accepted again. Unlike 10002, ignoreFlag and the hand buffers are left as
                    // they are.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, "获取底牌:: ");
                        B_GdySpe22Service.this.active = false;
                        B_GdySpe22Service.this.digitCodes = null;
                        B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.initialCards;
                        B_GdySpe22Service.this.textBuffer = "";
                        B_GdySpe22Service.this.hasEmark = false;
                        B_GdySpe22Service.this.enabled = true;
                        B_GdySpe22Service.this.ready = true;
                        B_GdySpe22Service.this.pendingText = B_GdySpe22Service.this.leftLast = B_GdySpe22Service.this.rightLast;
                        B_GdySpe22Service.this.lastText = "";
                        B_GdySpe22Service.this.cardCounter.startGame(B_GdySpe22Service.this.recognizerType);
                        B_GdySpe22Service.this.cardState.reset(true);
                        B_GdySpe22Service.this.roundRecorder.clearTexts();
                        return false;
                    // Dealt cards: counted, appended to textBuffer and popHistory, and recorded
                    // under the "pop" side. Only the part after the first comma is used.
                    case 10009:
                        String string5 = (String) message.obj;
                        String substring3 = string5.substring(string5.indexOf(",") + 1);
                        B_GdySpe22Service.this.popHistory = B_GdySpe22Service.this.popHistory + substring3;
                        B_GdySpe22Service.this.textBuffer = B_GdySpe22Service.this.textBuffer + substring3;
                        char[] charArray2 = substring3.toCharArray();
                        ArrayList arrayList2 = new ArrayList();
                        for (char c2 : charArray2) {
                            arrayList2.add(Integer.valueOf(B_GdySpe22Service.this.ocrEngine.toCardValue(c2)));
                        }
                        Iterator it3 = arrayList2.iterator();
                        while (it3.hasNext()) {
                            B_GdySpe22Service.this.cardCounter.removeCard(((Integer) it3.next()).intValue());
                            B_GdySpe22Service.this.remainingCards = B_GdySpe22Service.this.remainingCards - 1;
                        }
                        B_GdySpe22Service.this.cardState.recordCards(substring3);
                        char[] charArray5 = substring3.toCharArray();
                        ArrayList arrayList5 = new ArrayList();
                        for (char c5 : charArray5) {
                            arrayList5.add(B_GdySpe22Service.this.ocrEngine.toCardName(c5));
                        }
                        String str3 = "";
                        Iterator it4 = arrayList5.iterator();
                        while (it4.hasNext()) {
                            str3 = str3 + ((String) it4.next());
                        }
                        B_GdySpe22Service.this.roundRecorder.appendText(str3, "pop");
                        Logger.writeLog("Fapai=" + substring3.length() + ", " + substring3 + "\n");
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, "发牌：" + substring3 + " ，余：" + B_GdySpe22Service.this.remainingCards);
                        return false;
                    // Guessed card posted by onKingGuessed as "0,E". It is taken off the counter,
                    // but remainingCards is not lowered, so the logged count stays as before.
                    case 10010:
                        String string6 = (String) message.obj;
                        String substring4 = string6.substring(string6.indexOf(",") + 1);
                        String substring5 = string6.substring(0, string6.indexOf(","));
                        char[] charArray6 = substring4.toCharArray();
                        ArrayList arrayList6 = new ArrayList();
                        for (char c6 : charArray6) {
                            arrayList6.add(Integer.valueOf(B_GdySpe22Service.this.ocrEngine.toCardValue(c6)));
                        }
                        Iterator it7 = arrayList6.iterator();
                        while (it7.hasNext()) {
                            B_GdySpe22Service.this.cardCounter.removeCard(((Integer) it7.next()).intValue());
                        }
                        B_GdySpe22Service.this.cardState.recordCards(substring4);
                        Logger.writeLog("C_" + substring5 + "=王, SY=" + B_GdySpe22Service.this.remainingCards);
                        Logger.logInfo(B_GdySpe22Service.this.logTag14, substring5 + "?出：王 ，余：" + B_GdySpe22Service.this.remainingCards);
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Stops this service and then every service through ServiceStopper2, with the exception text
     * as the reason.
     */
    public void handleError(Exception e, String hint) {
        Logger.writeLog(hint + "—" + e + "\n\r");
        shutdown();
        ServiceStopper2.stopAllServicesWithLog(this, "" + e);
    }

    /**
     * A hand reading counts only at 5 or 6 characters and only on its third identical sighting in
     * a row. aliasBuffer holds the first and leftBuffer the second, so a flicker between readings
     * restarts the count.
     */
    public void onSelfCards(String value) {
        if (value.length() > 4) {
            if (value.length() > 4 && value.length() < 7) {
                boolean afterDetect;
                if (this.aliasBuffer.equals(value)) {
                    if (this.leftBuffer.equals(value)) {
                        // A third sighting that equals the hand already recorded is not treated as
                        // new.
                        afterDetect = !this.pendingText.equals(value);
                    } else {
                        this.leftBuffer = value;
                        afterDetect = false;
                    }
                } else {
                    this.aliasBuffer = value;
                    afterDetect = false;
                }
                if (afterDetect) {
                    // Only the first stable reading of a hand starts it. Later differing ones
                    // either match in length or end the game.
                    if (!this.active) {
                        this.resultLength = value.length();
                        this.active = true;
                        this.pendingText = value;
                        markIfE(value);
                        Message obtain = Message.obtain();
                        obtain.what = 10000;
                        obtain.obj = value;
                        this.handler.sendMessage(obtain);
                    } else if (matchesLength(value, 5, 6)) {
                        if (isLengthMatch(value, 5, 6)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + value + "," + this.resultLength);
                        } else {
                            gameOver();
                        }
                    }
                }
            }
            // Each differing reading is logged once. lastText keeps the same value from being
            // logged again on every scan.
            if (!value.equals(this.pendingText) && !value.equals(this.lastText)) {
                String str = "sanDdz—FindSP：" + value + ",newLen=" + value.length() + ",BAK=" + this.pendingText + ",oldLen=" + this.pendingText.length();
                Log.e("提示——", str);
                Logger.writeLog(str);
                this.lastText = value;
            }
        }
    }

    public void onChoice(String str, String str2) {
        String str3;
        String remMarkE = this.removeMarkers(str2);
        boolean confirmed = true;
        // A leading "8" on a reading longer than 2 characters has each "82" and "83" pair
        // collapsed into a single "E", so those pairs count as one card when compared with earlier
        // readings.
        if (remMarkE.substring(0, 1).contains("8") && remMarkE.length() > 2) {
            remMarkE = remMarkE.replaceAll("82", "E").replaceAll("83", "E");
        }
        // Only acts while a hand is active and ready, and only when the cleaned reading differs
        // from the hand recorded at its start.
        if (!this.pendingText.equals(remMarkE) && this.active && this.ready) {
            if (this.lastText2 != "") {
                str3 = this.lastText2;
            } else {
                str3 = this.pendingText;
            }
            // A reading shorter than its baseline stores the result of CardRules.diff in
            // diffText. onSideCards later drops one play whose characters match it and then
            // clears it.
            if (remMarkE.length() < str3.length()) {
                this.diffText = CardRules.diff(remMarkE, str3);
            }
            // Act only once the same reading was seen on consecutive scans
            if (!this.recentInput1.equals(remMarkE)) {
                this.recentInput1 = remMarkE;
                confirmed = false;
            } else if (!this.recentInput2.equals(remMarkE)) {
                this.recentInput2 = remMarkE;
                confirmed = false;
            } else if (!this.recentInput3.equals(remMarkE)) {
                this.recentInput3 = remMarkE;
            } else {
                confirmed = false;
            }
        } else {
            confirmed = false;
        }
        if (confirmed) {
            String b2 = this.extractDelta(remMarkE);
            if (b2.length() > 0) {
                String trim = b2.trim();
                if (trim.length() != 0) {
                    this.lastText2 = remMarkE;
                    this.markIfE(trim);
                    Message obtain = Message.obtain();
                    obtain.what = 10009;
                    obtain.obj = str + "," + trim;
                    this.handler.sendMessage(obtain);
                }
            }
        }
    }

    public void resetOnFlag(boolean z) {
        if (z) {
            restartHand();
        }
    }

    /**
     * Baseline is lastText2 once set, otherwise the hand start text. Only a longer reading yields
     * a delta. lastText2 always moves to the new reading, even when nothing is returned.
     */
    public String extractDelta(String str) {
        String str2 = "";
        String str3 = this.lastText2 != "" ? this.lastText2 : this.pendingText;
        // A delta of more than one character loses its "E"s and is dropped if over 2 characters
        // remain, e.g. "E89" gives "89" but "8899" gives "". A single-character delta, "E"
        // included, is returned as it is.
        if (str.length() > str3.length() && (str2 = CardRules.diff(str3, str)).length() > 1) {
            str2 = str2.replaceAll("E", "");
            if (str2.length() > 2) {
                str2 = "";
            }
        }
        this.lastText2 = str;
        return str2;
    }

    public void clearInputs() {
        this.lastText2 = "";
        this.recentInput3 = "";
        this.recentInput2 = "";
        this.recentInput1 = "";
        this.popHistory = "";
        this.pendingText2 = "";
    }

    /**
     * "pop" plays skip CardRules.isNewPlay. Other sides must pass it against the current hand
     * and played cards.
     */
    public void onSideCards(String side, String rawText) {
        String cleanText = removeMarkers(rawText);
        boolean shouldProcess;
        String swipeText;
        if (!this.active || !this.ready || cleanText.length() <= 0) {
            shouldProcess = false;
        } else if (side.equals("pop")) {
            shouldProcess = true;
        } else {
            shouldProcess = CardRules.isNewPlay(this.leftBuffer, this.textBuffer, cleanText);
        }
        if (shouldProcess && isChanged(side, cleanText)) {
            swipeText = recognizeSwipe(side, cleanText);
            if (swipeText.length() > 0) {
                // Drops a play made of the same characters as the cards that just vanished from a
                // shorter reading, and consumes diffText so only one play is dropped.
                if (containsSameChars(swipeText, this.diffText)) {
                    swipeText = "";
                    this.diffText = "";
                }
                String trimmed = swipeText.trim();
                if (trimmed.length() != 0) {
                    markIfE(trimmed);
                    onKingGuessed(trimmed, side);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = side + "," + trimmed;
                    this.handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sleeps on the calling thread (1600, 1200 or 1000 ms depending on resultBuffer and
     * candidateText) before sending 10004. Nothing happens while ready is already true.
     */
    public void restartHand() {
        try {
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }

                this.ready = true;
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
     * ignoreFlag is set only by message 10000, so after the first call per hand repeated calls
     * only log.
     */
    public void gameOver() {
        try {
            if (this.ignoreFlag) {
                this.ignoreFlag = false;
                this.clearInputs();
                this.clearAllQueues();
                Log.e(logTag14, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(logTag14, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The expected per-rank counts, thirteen 4s and one 2, add up to 54, the same as initialCards.
     * So the round ends only when recorded hand plus played cards cover the full deck.
     */
    public void checkGameOver() {
        if (remainingCards == 0 && active) {
            if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                gameOver();
            }
        }
    }

    /**
     * The views must exist before initHandler runs, since every handler case writes to them.
     */
    public void initComponents() {
        this.cardCounter = new CardRecorderPanelView(this);
        this.cardCounter.startGame(recognizerType);
        this.cardCounter.show();
        this.cardState = new CardRecorderView(this);
        this.cardState.show();
        this.roundRecorder = new GdyCardView(this);
        this.roundRecorder.show();
    }

    /**
     * Clears state and views but keeps the handler and views alive, unlike shutdown.
     */
    public void restart() {
        resetState3();
        this.cardCounter.startGame(recognizerType);
        this.cardState.reset(true);
        this.roundRecorder.clearTexts();
    }

    /**
     * Readings of up to 9 characters always pass. Longer ones pass only if they are neither equal
     * to nor contained in the last accepted reading of that side. A side other than left, right or
     * pop never passes with a long reading.
     */
    @Override
    protected boolean isChanged(String side, String value) {
        boolean result = true;

        // Short readings always pass; longer ones only when they differ from the last one of that side
        if (value.length() > 9) {
            if (side.equals("left")) {
                if (!this.leftLast.equals(value) && !this.leftLast.contains(value)) {
                    this.leftLast = value;
                    return result;
                }
            } else if (side.equals("right")) {
                if (!this.rightLast.equals(value) && !this.rightLast.contains(value)) {
                    this.rightLast = value;
                    return result;
                }
            } else if (side.equals("pop") && !this.popLast.equals(value) && !this.popLast.contains(value)) {
                this.popLast = value;
                return result;
            }
            result = false;
        }
        return result;
    }

    public void resetState3() {
        clearAllQueues();
        resetState();
        this.clearInputs();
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
    }

    public void pauseModules() {
        this.cardState.hide();
        this.roundRecorder.hide();
        this.cardCounter.hide();
    }

    /**
     * True when both strings have equal length and each character of one occurs somewhere in the
     * other; counts are not compared. "53" matches "35", "335" matches "355", "33" does not match
     * "35", and two empty strings give false.
     */
    public boolean containsSameChars(String text, String alphabet) {
        boolean result = false;

        try {
            if (text.length() != alphabet.length()) {
                return false;
            } else {
                boolean containsE = false;
                for(int i = 0; i < text.length(); ++i) {
                    String character = alphabet.substring(i, i + 1);
                    if (!text.contains(character)) {
                        return false;
                    }

                    containsE = true;
                }
                for(int i = 0; i < text.length(); ++i) {
                    String character = text.substring(i, i + 1);
                    if (!alphabet.contains(character)) {
                        return false;
                    }

                    containsE = true;
                }

                result = containsE;
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        }
    }

    public void resumeModules() {
        this.cardState.show();
        this.roundRecorder.show();
        this.cardCounter.show();
    }

    /**
     * Only non-"pop" plays can trigger the guess. hasEmark is set before the message is queued.
     */
    public void onKingGuessed(String text, String id) {
        if (!id.equals("pop") && CardRules.isKingGuess(this.leftBuffer, this.textBuffer, text, id)) {
            this.hasEmark = true;
            Log.e(this.logTag14, "猜测出王");
            Message msg = Message.obtain();
            msg.what = 10010;
            msg.obj = "0,E";
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Pending messages are dropped after the views are released, so queued cases do not run
     * against them. Any exception stops the remaining steps and is only printed.
     */
    public void shutdown() {
        try {
            resetState3();
            releaseCapture();
            this.cardCounter.toggle();
            this.cardState.toggle();
            this.roundRecorder.toggle();
            this.handler.removeCallbacksAndMessages((Object) null);
            this.notifier.stopForegroundService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.expectedCount = 2;
        this.appContext = this;
        Log.e(this.logTag14, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    /**
     * A null intent fails in the outer try. A missing "exec" extra fails at its length check in
     * the inner try. An empty one sets nothing up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.logTag14, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            this.sourceKey = intent.getStringExtra("exec");
            try {
                if (this.sourceKey.length() > 0) {
                    this.sourceName = intent.getStringExtra("gdate");
                    this.candidateText = ServiceStopper2.getContextSimpleName(this);
                    logScreenInfo();
                    if (cardCounter == null) {
                        initComponents();
                    }
                    startForegroundCapture();
                    initHandler();
                    Log.e(this.logTag14, "onStartCommand，stringVal=" + this.sourceKey + "，gtimes=" + this.sourceName);
                    Logger.writeLog("—REStart：BFGDY\n\r");
                }
            } catch (Exception e) {
                handleError(e, "异常关闭1");
                e.printStackTrace();
            }
        } catch (Exception e) {
            handleError(e, "异常关闭2");
            e.printStackTrace();
        }

        return super.onStartCommand(intent, 2, startId);
    }
}
