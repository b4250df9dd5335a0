/*
 * Runs as an Android service that turns text readings of cards into game state: onSelfCards,
 * onChoice and onSideCards filter repeated or unchanged readings and post numbered messages to the
 * Handler built in initHandler. That Handler subtracts cards from a 54-card counter, records them,
 * and shows them in four views. A hand starts when a 5- or 6-character self reading is seen three
 * times in a row (10000). Dealt extras come through onChoice (10009), plays through onSideCards
 * (10001) and a guessed king through onKingGuessed (10010). endGame (10002) and scheduleReset
 * (10004) clear the buffers and flags inherited from LaySanService.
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
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.FourSelfCardView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_GdyService extends LaySanService {

     private String logTag13 = "B_GdyService";
      private CardRecorderView handController;
      private CardRecorderPanelView cardCounter;
      /**
       * Cards not yet seen this game. It starts at 54 and drops by one per card in messages 10000,
       * 10001 (non-"pop" only) and 10009. Game end, hand reset and resetAll restore it from
       * totalCount.
       */
      private int remainingCount = 54;
      private int totalCount = 54;
      /**
       * Side plays go to outputController under their side key. Own ("pop") plays and dealt cards
       * ("pop_fp") go to popController.
       */
      private FourLeftCardView outputController;
      private FourSelfCardView popController;
      /**
       * Confirmation slots for onChoice. A reading must fill lastFpCandidate, then
       * prevFpCandidate, then prevFpCandidate2 on consecutive calls before it is accepted;
       * clearDetectState empties all three.
       */
      private String lastFpCandidate = "";
      private String prevFpCandidate = "";
      private String prevFpCandidate2 = "";
      /**
       * Last reading passed to matchBottomCards; it is the baseline for the next diff and also
       * feeds the debug log in onChoice.
       */
      private String lastFpResult = "";
      /**
       * Concatenation of every card posted by message 10009 since the last clearDetectState.
       */
      private String dealtCards = "";
    private String pendingCards = "";

    // Drops the "E" marker unless it sits in one of the first two positions.
    private String stripSpecialMarker(String text) {
        // The contains check guarantees at least one character, so substring(0, 1) cannot throw.
        // Example: "AEB" becomes "AB", while "EAB" and "AEBE" are returned unchanged.
        if (text.contains("E")) {
            boolean firstIsE = text.substring(0, 1).contains("E");
            boolean secondIsE = text.length() > 1 && text.substring(1, 2).contains("E");
            if (!firstIsE && !secondIsE) {
                text = text.replaceAll("E", "");
            }
        }
        return text;
    }

    /**
     * The Handler is created without an explicit Looper, so it binds to the calling thread's
     * Looper; onStartCommand calls this on the service's main thread. Each handled case ends in
     * return false.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 10000 carries the raw hand string. 10001, 10009 and 10010 carry "key,cards",
                // split at the first comma.
                int what = message.what;
                switch (what) {
                    case 10000:
                        AppActions.checkCardExpiry(B_GdyService.this.appContext, B_GdyService.this.sourceName);
                        // Arms endGame: only after a hand has been posted here will the next
                        // endGame call reset the game.
                        B_GdyService.this.ignoreFlag = true;
                        String strData = (String) message.obj;
                        // The raw hand is kept so checkWinCondition can count it together with
                        // textBuffer.
                        B_GdyService.this.prefixBuffer = strData;
                        char[] dizhus = strData.toCharArray();
                        int sum = dizhus.length;
                        String cusDiZhu = "";
                        ArrayList<Integer> diZhuData = new ArrayList<>();
                        for (char dz : dizhus) {
                            diZhuData.add(Integer.valueOf(B_GdyService.this.ocrEngine.toCardValue(dz)));
                        }
                        // An empty hand string gives no codes, so nothing is subtracted or
                        // recorded and the outer break ends the case.
                        if (diZhuData.size() != 0) {
                            // On the first hand of a game, the codes are stored and every one is
                            // removed from the counter.
                            if (B_GdyService.this.digitCodes == null) {
                                B_GdyService.this.digitCodes = diZhuData;
                                for (int i : diZhuData) {
                                    cusDiZhu = cusDiZhu + i + " ";
                                    B_GdyService.this.cardCounter.removeCard(i);
                                    B_GdyService.this.remainingCount--;
                                }
                            } else {
                                // For a later hand, one occurrence of each stored code is removed
                                // from the new codes, so only cards beyond the first hand are
                                // subtracted. Example: stored [3,5,5] and new [3,5,5,7,9] leaves
                                // [7,9], and remainingCount drops by 2. digitCodes is not replaced
                                // in this branch.
                                for (int balace = 0; balace < B_GdyService.this.digitCodes.size(); balace++) {
                                    int diZhuCode = B_GdyService.this.digitCodes.get(balace);
                                    for (int card2log = 0; card2log < diZhuData.size(); card2log++) {
                                        if (diZhuCode == diZhuData.get(card2log)) {
                                            // card2log is an int, so this removes by index.
                                            // Breaking after the first match removes at most one
                                            // occurrence per stored code and avoids stepping over
                                            // the shifted list.
                                            diZhuData.remove(card2log);
                                            break;
                                        }
                                    }
                                }
                                for (int i : diZhuData) {
                                    cusDiZhu = cusDiZhu + i + " ";
                                    B_GdyService.this.cardCounter.removeCard(i);
                                    B_GdyService.this.remainingCount--;
                                }
                                Logger.logInfo(B_GdyService.this.logTag13, "底牌" + cusDiZhu);
                            }
                            // The recorder is cleared and then given the whole hand string, not
                            // only the newly subtracted cards.
                            B_GdyService.this.handController.reset(true);
                            B_GdyService.this.handController.recordCards(strData);
                            Logger.logInfo(B_GdyService.this.logTag13, "手牌：" + strData + "," + strData.length());
                            String card2log2 = " StartS=" + strData;
                            Logger.writeLog(card2log2 + ", " + strData.length());
                            break;
                        }
                        break;
                    case 10001:
                        String strData2 = (String) message.obj;
                        String pushCards = strData2.substring(strData2.indexOf(",") + 1);
                        String userKey = strData2.substring(0, strData2.indexOf(","));
                        // Own ("pop") plays are only displayed. The own hand was already
                        // subtracted when 10000 was handled, so subtracting those plays again
                        // would count them twice.
                        if (!userKey.equals("pop")) {
                            B_GdyService.this.textBuffer = B_GdyService.this.textBuffer + pushCards;
                            char[] tbCards = pushCards.toCharArray();
                            ArrayList<Integer> tbCardCodes = new ArrayList();
                            for (char c : tbCards) {
                                tbCardCodes.add(Integer.valueOf(B_GdyService.this.ocrEngine.toCardValue(c)));
                            }
                            for (int i2 : tbCardCodes) {
                                B_GdyService.this.cardCounter.removeCard(i2);
                                B_GdyService.this.remainingCount--;
                            }
                            B_GdyService.this.handController.recordCards(pushCards);
                        }
                        // Each character is mapped to its display name and the names are
                        // concatenated for the view.
                        char[] cardFormat = pushCards.toCharArray();
                        ArrayList<String> cards2str = new ArrayList();
                        for (char c : cardFormat) {
                            cards2str.add(B_GdyService.this.ocrEngine.toCardName(c));
                        }
                        Iterator<String> it = cards2str.iterator();
                        String cards2strTemp = "";
                        while (it.hasNext()) {
                            cards2strTemp = cards2strTemp + it.next();
                        }
                        if (userKey.equals("pop")) {
                            B_GdyService.this.popController.appendText(cards2strTemp, "pop");
                        } else {
                            B_GdyService.this.outputController.appendText(cards2strTemp, userKey);
                        }
                        Logger.writeLog("C_" + userKey + "=" + cards2strTemp + ", SY=" + B_GdyService.this.remainingCount);
                        Logger.logInfo(B_GdyService.this.logTag13, userKey + "?出：" + cards2strTemp + " ，余：" + B_GdyService.this.remainingCount);
                        break;
                    case 10002:
                        // Game end resets every per-game field. ready and active become false, so
                        // onChoice and onSideCards ignore input until scheduleReset and a new self
                        // reading restore them.
                        Logger.writeLog("Over,  Out=" + B_GdyService.this.textBuffer.length() + ", " + B_GdyService.this.textBuffer + "\n");
                        Logger.logInfo(B_GdyService.this.logTag13, "牌结束啦:: " + B_GdyService.this.textBuffer.length() + "，" + B_GdyService.this.textBuffer);
                        B_GdyService.this.active = false;
                        B_GdyService.this.ready = false;
                        B_GdyService.this.ignoreFlag = false;
                        B_GdyService.this.digitCodes = null;
                        B_GdyService.this.prefixBuffer = "";
                        B_GdyService.this.remainingCount = B_GdyService.this.totalCount;
                        B_GdyService.this.textBuffer = "";
                        B_GdyService.this.hasEmark = false;
                        B_GdyService.this.pendingCount = 0;
                        B_GdyService.this.enabled = false;
                        B_GdyService.this.leftBuffer = "";
                        B_GdyService.this.aliasBuffer = "";
                        B_GdyService.this.pendingText = "";
                        // Chained assignment: leftLast and leftPrev2 both become empty, and the
                        // next line clears leftPrev; the right side is handled the same way.
                        B_GdyService.this.leftPrev2 = B_GdyService.this.leftLast = "";
                        B_GdyService.this.leftPrev = "";
                        B_GdyService.this.rightPrev2 = B_GdyService.this.rightLast = "";
                        B_GdyService.this.rightPrev = "";
                        B_GdyService.this.lastText = "";
                        // The counter is restarted with the same recognizerType used in
                        // initHelpers, returning it to a full deck.
                        B_GdyService.this.cardCounter.startGame(B_GdyService.this.recognizerType);
                        B_GdyService.this.handController.reset(true);
                        B_GdyService.this.outputController.clearTexts();
                        B_GdyService.this.popController.clearText();
                        B_GdyService.this.resultBuffer = "";
                        B_GdyService.this.resetSwipeState();
                        AppActions.checkCardExpiry(B_GdyService.this.appContext, B_GdyService.this.sourceName);
                        break;
                    case 10003:
                        Logger.logInfo(B_GdyService.this.logTag13, "牌值扫描:: ");
                        break;
                    case 10004:
                        // Hand reset posted by scheduleReset. Unlike 10002, it sets enabled and
                        // ready to true and leaves ignoreFlag alone. It still clears active, so
                        // the next confirmed self reading posts 10000 again.
                        String log2 = "NewGetBott \n\r";
                        Logger.writeLog(log2);
                        Logger.logInfo(B_GdyService.this.logTag13, "获取底牌:: ");
                        B_GdyService.this.active = false;
                        B_GdyService.this.digitCodes = null;
                        B_GdyService.this.remainingCount = B_GdyService.this.totalCount;
                        B_GdyService.this.textBuffer = "";
                        B_GdyService.this.hasEmark = false;
                        B_GdyService.this.enabled = true;
                        B_GdyService.this.ready = true;
                        // Assignment runs right to left: leftLast takes rightLast's value, and
                        // pendingText takes that same value.
                        B_GdyService.this.pendingText = B_GdyService.this.leftLast = B_GdyService.this.rightLast;
                        B_GdyService.this.lastText = "";
                        B_GdyService.this.cardCounter.startGame(B_GdyService.this.recognizerType);
                        B_GdyService.this.handController.reset(true);
                        B_GdyService.this.outputController.clearTexts();
                        B_GdyService.this.popController.clearText();
                        break;
                    default:
                        // The nested switch handles 10009 and 10010; any other code returns false
                        // straight away.
                        switch (what) {
                            case 10009:
                                String infos2 = (String) message.obj;
                                String cards2 = infos2.substring(infos2.indexOf(",") + 1);
                                // Dealt cards go into both dealtCards and textBuffer, so
                                // checkWinCondition counts them.
                                B_GdyService.this.dealtCards = B_GdyService.this.dealtCards + cards2;
                                B_GdyService.this.textBuffer = B_GdyService.this.textBuffer + cards2;
                                char[] tbCards2 = cards2.toCharArray();
                                ArrayList<Integer> card2log3 = new ArrayList();
                                for (char memt : tbCards2) {
                                    card2log3.add(Integer.valueOf(B_GdyService.this.ocrEngine.toCardValue(memt)));
                                }
                                for (int xc : card2log3) {
                                    B_GdyService.this.cardCounter.removeCard(xc);
                                    B_GdyService.this.remainingCount--;
                                }
                                B_GdyService.this.handController.recordCards(cards2);
                                char[] cardFormat2 = cards2.toCharArray();
                                ArrayList<String> cards2str2 = new ArrayList();
                                for (char c2 : cardFormat2) {
                                    cards2str2.add(B_GdyService.this.ocrEngine.toCardName(c2));
                                }
                                String cards2str2Temp = "";
                                for (String str2 : cards2str2) {
                                    cards2str2Temp = cards2str2Temp + str2;
                                }
                                // Dealt cards are shown in the own view under the "pop_fp" tag,
                                // separate from own plays tagged "pop".
                                B_GdyService.this.popController.appendText(cards2str2Temp, "pop_fp");
                                Logger.writeLog("Fapai=" + cards2.length() + ", " + cards2 + "\n");
                                Logger.logInfo(B_GdyService.this.logTag13, "发牌：" + cards2 + " ，余：" + B_GdyService.this.remainingCount);
                                break;
                            case 10010:
                                // Posted by onKingGuessed with payload "0,E", so userKey2 is "0".
                                // The cards leave the counter and are recorded, but remainingCount
                                // and textBuffer are not changed.
                                String infos3 = (String) message.obj;
                                String pushCards2 = infos3.substring(infos3.indexOf(",") + 1);
                                String userKey2 = infos3.substring(0, infos3.indexOf(","));
                                char[] cardFormat3 = pushCards2.toCharArray();
                                ArrayList<Integer> tbCards3 = new ArrayList<>();
                                for (char c3 : cardFormat3) {
                                    tbCards3.add(Integer.valueOf(B_GdyService.this.ocrEngine.toCardValue(c3)));
                                }
                                for (int i3 : tbCards3) {
                                    B_GdyService.this.cardCounter.removeCard(i3);
                                }
                                B_GdyService.this.handController.recordCards(pushCards2);
                                Logger.writeLog("C_" + userKey2 + "=王, SY=" + B_GdyService.this.remainingCount);
                                Logger.logInfo(B_GdyService.this.logTag13, userKey2 + "?出：王 ，余：" + B_GdyService.this.remainingCount);
                                break;
                            default:
                                return false;
                        }
                }
                return false;
            }
        });
    }

    /**
     * Only readings of length 5 or 6 can start a hand, and only after three consecutive identical
     * readings. Example: "ABCDE" first fills aliasBuffer, then leftBuffer, and the third copy is
     * accepted if it is not already pendingText.
     */
    public void onSelfCards(String cards) {
        boolean chaGetDdzDiZhu;
        if (cards.length() > 4) {
            // Inside the outer length check, this leaves only lengths 5 and 6 eligible.
            if (cards.length() <= 4 || cards.length() >= 7) {
                chaGetDdzDiZhu = false;
            } else if (this.aliasBuffer.equals(cards)) {
                if (this.leftBuffer.equals(cards)) {
                    // Once both buffers match, every further identical reading counts as stable
                    // unless it is the hand already taken.
                    chaGetDdzDiZhu = !this.pendingText.equals(cards);
                } else {
                    this.leftBuffer = cards;
                    chaGetDdzDiZhu = false;
                }
            } else {
                this.aliasBuffer = cards;
                chaGetDdzDiZhu = false;
            }
            if (chaGetDdzDiZhu) {
                // A new stable reading during an active hand is checked with matchesLength and
                // isLengthMatch. It is either logged as the same game or ends the game.
                if (this.active) {
                    if (matchesLength(cards, 5, 6)) {
                        if (isLengthMatch(cards, 5, 6)) {
                            String logA = "—NEWSP：SAMES\n\r";
                            Logger.writeLog(logA);
                            Log.e("提示——", "同一局," + cards + "," + this.resultLength);
                        } else {
                            endGame();
                        }
                    }
                } else {
                    // The first stable hand is stored as pendingText, so later copies of it are no
                    // longer stable, and then 10000 is posted.
                    this.resultLength = cards.length();
                    this.active = true;
                    this.pendingText = cards;
                    markIfE(cards);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = cards;
                    this.handler.sendMessage(msg);
                }
            }
            // This branch only logs. lastText stops the same differing reading from being logged
            // again on every call.
            if (!cards.equals(this.pendingText) && !cards.equals(this.lastText)) {
                String logA2 = "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + this.pendingText + ",oldLen=" + this.pendingText.length();
                Log.e("提示——", logA2);
                Logger.writeLog(logA2);
                this.lastText = cards;
            }
        }
    }

    public void onChoice(String key, String cards) {
        boolean isNew = true;
        String cls = stripSpecialMarker(cards);
        // After the marker is stripped, a reading that starts with "8" and is longer than 2 has
        // each "82" and "83" replaced by "E".
        if (cls.substring(0, 1).contains("8") && cls.length() > 2) {
            cls = cls.replaceAll("82", "E").replaceAll("83", "E");
        }
        // A dealt hand is only taken once the same reading has been seen repeatedly.
        if (this.pendingText.equals(cls) || !this.active || !this.ready) {
            isNew = false;
        } else if (this.lastFpCandidate.equals(cls)) {
            if (!this.prevFpCandidate.equals(cls)) {
                this.prevFpCandidate = cls;
                isNew = false;
            } else if (this.prevFpCandidate2.equals(cls)) {
                isNew = false;
            } else {
                this.prevFpCandidate2 = cls;
            }
        } else {
            this.lastFpCandidate = cls;
            isNew = false;
        }
        String fp = "";
        if (isNew) {
            // matchBottomCards already sets lastFpResult to cls, so the later assignment sets the
            // same value.
            fp = matchBottomCards(cls);
            // The length check comes before trimming, so a whitespace-only result is dropped after
            // the trim.
            if (fp.length() > 0 && (fp = fp.trim()).length() != 0) {
                this.lastFpResult = cls;
                markIfE(fp);
                Message msg = Message.obtain();
                msg.what = 10009;
                msg.obj = key + "," + fp;
                this.handler.sendMessage(msg);
            }
        }
        String msg2 = "fp_bak=" + this.lastFpResult + ",res=" + cls + "，isget=" + isNew + "，result=" + fp;
        Log.e("发牌检测", msg2);
    }

    /**
     * Only force == true does anything; false is a no-op.
     */
    public void setOcrEnabled(boolean force) {
        if (force) {
            scheduleReset();
        }
    }

    // Returns the cards newly added since the previous reading, or "" when the difference is implausible.
    public String matchBottomCards(String cards) {
        // The baseline is the previous reading from matchBottomCards, or pendingText (the hand
        // taken at 10000) when none is stored.
        String cmpStr = this.lastFpResult != "" ? this.lastFpResult : this.pendingText;
        String fpResult = "";
        // Only a reading longer than the baseline is compared. An equal or shorter one passes ""
        // to CardRules.diff.
        if (cards.length() > cmpStr.length()) {
            fpResult = cards;
        }
        String keyName = CardRules.diff(cmpStr, fpResult);
        // After "E" is removed, a result longer than two characters is discarded. Example: "abE"
        // gives "ab", while "abc" gives "".
        if (keyName.length() > 1) {
            keyName = keyName.replaceAll("E", "");
            if (keyName.length() > 2) {
                keyName = "";
            }
        }
        // The baseline advances on every call, even when the result is discarded.
        this.lastFpResult = cards;
        return keyName;
    }

    /**
     * Called from endGame and resetAll, so a new game starts without confirmation history or dealt
     * cards.
     */
    public void clearDetectState() {
        this.lastFpResult = "";
        this.prevFpCandidate2 = "";
        this.prevFpCandidate = "";
        this.lastFpCandidate = "";
        this.dealtCards = "";
        this.pendingCards = "";
    }

    /**
     * Readings are ignored unless a hand is active and ready. Because onKingGuessed runs before
     * the send, its 10010 message is queued ahead of this play's 10001.
     */
    public void onSideCards(String key, String cards) {
        String fpResult = "";
        String cls = stripSpecialMarker(cards);
        if (this.active && this.ready && cls.length() > 0) {
            // Own plays skip the validity check; other sides must pass CardRules.isNewPlay.
            boolean isNew = key.equals("pop") || CardRules.isNewPlay(this.leftBuffer, this.textBuffer, cls);
            if (isNew && isChanged(key, cls)) {
                // The result of recognizeSwipe is trimmed. Only a non-empty result is marked,
                // checked for a king and posted.
                fpResult = recognizeSwipe(key, cls);
                if (fpResult.length() > 0 && (fpResult = fpResult.trim()).length() != 0) {
                    markIfE(fpResult);
                    onKingGuessed(fpResult, key);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = key + "," + fpResult;
                    this.handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sleeps on the calling thread for 1600, 1200 or 1000 ms, chosen from resultBuffer and
     * candidateText, then posts 10004. Nothing happens if ready is already true.
     */
    public void scheduleReset() {
        try {
            if (!this.ready) {
              if (this.resultBuffer == "wlddz" || this.candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600L);
                } else if (this.resultBuffer == "ttddz") {
                    Thread.sleep(1200L);
                } else {
                    Thread.sleep(1000L);
                }
                // ready is set here before 10004 runs, so calls that arrive while the message is
                // pending skip the sleep.
                this.ready = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                this.handler.sendMessage(msg);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts once per hand: ignoreFlag is set by 10000 and cleared here, so a repeated call only
     * logs.
     */
    public void endGame() {
        try {
            if (this.ignoreFlag) {
                this.ignoreFlag = false;
                clearDetectState();
                clearAllQueues();
                Log.e(this.logTag13, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                this.handler.sendMessage(msg);
            } else {
                Log.e(this.logTag13, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The thirteen 4s and the single 2 passed to hasAllCardCounts sum to 54, matching totalCount.
     * The check covers textBuffer and the hand in prefixBuffer together.
     */
    public void checkWinCondition() {
        if (this.remainingCount == 0 && this.active && this.ocrEngine.hasAllCardCounts(this.textBuffer + this.prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
            endGame();
        }
    }

    /**
     * All four views are created together. Most handler cases and resetAll use them, so this must
     * run before any message is handled.
     */
    public void initHelpers() {
        this.cardCounter = new CardRecorderPanelView(this);
        this.cardCounter.startGame(this.recognizerType);
        this.cardCounter.show();
        this.handController = new CardRecorderView(this);
        this.handController.show();
        this.outputController = new FourLeftCardView(this);
        this.outputController.show();
        this.popController = new FourSelfCardView(this);
        this.popController.show();
    }

    /**
     * Does what 10002 does, but immediately on the calling thread. It also runs clearAllQueues,
     * resetState and clearDetectState.
     */
    public void resetAll() {
        clearAllQueues();
        resetState();
        clearDetectState();
        this.ready = false;
        this.active = false;
        this.digitCodes = null;
        this.remainingCount = this.totalCount;
        this.pendingText = "";
        this.leftBuffer = "";
        this.aliasBuffer = "";
        this.leftLast = "";
        this.leftPrev2 = "";
        this.leftPrev = "";
        this.rightLast = "";
        this.rightPrev2 = "";
        this.rightPrev = "";
        this.cardCounter.startGame(this.recognizerType);
        this.handController.reset(true);
        this.outputController.clearTexts();
        this.popController.clearText();
    }

    /**
     * Hides the four views; resumeModules shows them again without touching game state.
     */
    public void pauseModules() {
        this.handController.hide();
        this.outputController.hide();
        this.popController.hide();
        this.cardCounter.hide();
    }

    public void resumeModules() {
        this.handController.show();
        this.outputController.show();
        this.popController.show();
        this.cardCounter.show();
    }


    // Short readings always pass; longer ones pass only when they differ from the side's last reading.
    @Override
    protected boolean isChanged(String channel, String recordText2) {
        if (recordText2.length() <= 9) {
            return true;
        }
        if (channel.equals("left")) {
            // contains also rejects a reading that is part of the last one. Example: with leftLast
            // "ABCDEFGHIJK", "BCDEFGHIJK" (10 characters) returns false.
            if (this.leftLast.equals(recordText2) || this.leftLast.contains(recordText2)) {
                return false;
            }
            this.leftLast = recordText2;
            return true;
        } else if (channel.equals("right")) {
            if (this.rightLast.equals(recordText2) || this.rightLast.contains(recordText2)) {
                return false;
            }
            this.rightLast = recordText2;
            return true;
        } else if (!channel.equals("pop")) {
            return false;
        } else {
            if (this.popLast.equals(recordText2) || this.popLast.contains(recordText2)) {
                return false;
            }
            this.popLast = recordText2;
            return true;
        }
    }
    /**
     * Own plays never trigger a guess. A positive CardRules.isKingGuess sets hasEmark and posts
     * 10010 with payload "0,E".
     */
    public void onKingGuessed(String szText, String flagkey) {
        if (!flagkey.equals("pop") && CardRules.isKingGuess(this.leftBuffer, this.textBuffer, szText, flagkey)) {
            this.hasEmark = true;
            Log.e(this.logTag13, "猜测出王");
            Message message = Message.obtain();
            message.what = 10010;
            message.obj = "0,E";
            this.handler.sendMessage(message);
        }
    }

    public void releaseResources() {
        // popController is non-null only after initHelpers has created all four views. resetAll
        // needs them, so it runs here before they are dismissed.
        if (this.popController != null) {
            resetAll();
        }
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        if (this.popController != null) {
            this.cardCounter.toggle();
            this.handController.toggle();
            this.outputController.toggle();
            this.popController.dismiss();
        }
        // Passing null removes every pending callback and message, so no queued case runs after
        // teardown.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.notifier != null) {
            this.notifier.stopForegroundService(this);
        }
    }

    /**
     * Any bind attempt throws, so the service runs only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // expectedCount is set before any start command arrives, and appContext is the service
        // itself, which AppActions.checkCardExpiry receives.
        this.expectedCount =2;
        this.appContext = this;
        Log.e(this.logTag13, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.logTag13, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // The "exec" and "gdate" extras become sourceKey and sourceName. sourceName is later
            // passed to AppActions.checkCardExpiry.
            this.sourceKey = intent.getStringExtra("exec");
            this.sourceName = intent.getStringExtra("gdate");
            this.candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // The views are created only on the first start, but initHandler runs on every start
            // and replaces the Handler.
            if (cardCounter == null) {
                initHelpers();
            }
            startForegroundCapture();
            initHandler();
            Log.e(this.logTag13, "onStartCommand，stringVal=" + this.sourceKey + "，gtimes=" + this.sourceName);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, 1, startId);
    }
}
