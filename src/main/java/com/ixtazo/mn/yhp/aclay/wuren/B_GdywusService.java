/*
 * Tracks the cards shown in a card game as text readings arrive, updating on-screen views and a
 * running count of cards left. The public entry points onResult, onPrefixResult and onPlayed
 * filter repeated readings and post numbered messages to the Handler built in initHandler. That
 * handler updates the deck panel, the recorder view, the two player views and remainingCards.
 * State is shared with inherited fields such as running, ready, flagZ, expectedText, digitList and
 * textBuffer. onStartCommand must run initHandler before any entry point posts a message, and a
 * round ends through gameOver (message 10002) or restarts through requestBottomCards (message
 * 10004).
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightGdyView;

import java.util.ArrayList;

public class B_GdywusService extends LayWuService {
    private String TAG = "B_GdywusService";
    private CardRecorderPanelView deckHelper;
    private CardRecorderView cardRecorder;
    private FourLeftCardView leftPlayer;
    private VoutFourRightGdyView rightPlayer;
    /**
     * Starts equal to totalCards and drops by one for each card handled in messages 10000, 10001
     * and 10009. It is set back to totalCards on every reset, and checkEndOfRound only acts once
     * it reaches zero.
     */
    private int remainingCards = 54;
    private int totalCards = 54;

    /**
     * The first three fields hold the last successive readings that onPrefixResult compares to
     * confirm a result. lastPrefix is the baseline that computeResult diffs against.
     */
    private String lastFirstPart = "";
    private String lastSecondPart = "";
    private String lastThirdPart = "";
    private String lastPrefix = "";
    private String dealtCards = "";
    private String lastResult = "";


    /**
     * 去掉字符中的E；首位或第二位是E时不去掉
     */
    private String removeE(String codeChar) {
        // Strips every E only when neither of the first two characters is E. For example "57E"
        // becomes "57", while "E57" and "5E" come back unchanged. A string without E is returned
        // as is.
        if (codeChar.contains("E")) {
            boolean removeE = !codeChar.substring(0, 1).contains("E");
            if (codeChar.length() > 1) {
                removeE = codeChar.substring(1, 2).contains("E") ? false : removeE;
            }
            if (removeE) {
                codeChar = codeChar.replaceAll("E", "");
            }
        }
        return codeChar;
    }

    /**
     * Replaces the handler on every call, and onStartCommand calls it on every start. Each case
     * returns false after doing its work. Codes: 10000 hand, 10001 played cards, 10002 round end,
     * 10003 log only, 10004 bottom reset, 10009 dealt cards, 10010 single card.
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                int msgType = msg.what;

                switch (msgType) {
                    case 10000: {
                        AppActions.checkCardExpiry(appContext, appKey);
                        // gameOver only posts 10002 while flagZ is true, so a round has to be
                        // opened here before it can be closed.
                        flagZ = true;

                        String inputStr = (String) msg.obj;
                        resultBuffer = inputStr;
                        char[] arr = inputStr.toCharArray();
                        int flen = arr.length;
                        ArrayList<Integer> lstInt = new ArrayList<>();
                        for (char d : arr) {
                            int j = ocrHelper.toCardValue(d);
                            lstInt.add(j);
                        }
                        if (lstInt.size() != 0) {
                            String dipai = "";
                            // On the first hand of a round every value is removed from the deck.
                            // After that, each value of the stored list cancels one matching
                            // occurrence, so only new values are removed. For example, a stored
                            // list [3,5,5] and new values [3,5,5,7] leave [7]: one card is removed
                            // and remainingCards drops by 1. The else branch does not replace
                            // digitList.
                            if (digitList == null) {
                                digitList = lstInt;
                                for (int i : lstInt) {
                                    dipai += i + " ";
                                    deckHelper.removeCard(i);
                                    remainingCards--;
                                }
                            } else {
                                for (int ii = 0; ii < digitList.size(); ii++) {
                                    int s = digitList.get(ii);
                                    for (int j = 0; j < lstInt.size(); j++) {
                                        if (s == lstInt.get(j)) {
                                            lstInt.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i : lstInt) {
                                    dipai += i + " ";
                                    deckHelper.removeCard(i);
                                    remainingCards--;
                                }
                                Logger.logInfo(TAG, "底牌" + dipai);
                            }
                            // The recorder is cleared and then given the whole hand string, so it
                            // always reflects the latest full reading.
                            cardRecorder.reset(true);
                            cardRecorder.recordCards(inputStr);
                            Logger.logInfo(TAG, "手牌：" + inputStr + "," + inputStr.length());
                            Logger.writeLog(" StartS=" + inputStr + ", " + inputStr.length());
                        }
                        break;
                    }

                    case 10001: {
                        String inputStr2 = (String) msg.obj;
                        // msg.obj must look like "position,cards". Everything after the first
                        // comma is the cards and everything before it is the position. Without a
                        // comma, the substring(0, -1) call below throws.
                        int flen2 = inputStr2.indexOf(",") + 1;
                        String printStr = inputStr2.substring(flen2);
                        String displaypos = inputStr2.substring(0, inputStr2.indexOf(","));
                        textBuffer += printStr;
                        char[] arr = printStr.toCharArray();
                        ArrayList<Integer> arr2 = new ArrayList<>();
                        for (char d : arr) {
                            int j = ocrHelper.toCardValue(d);
                            arr2.add(j);
                        }
                        for (int i : arr2) {
                            deckHelper.removeCard(i);
                            remainingCards--;
                        }
                        cardRecorder.recordCards(printStr);
                        char[] arr2222 = printStr.toCharArray();
                        ArrayList<String> arr222 = new ArrayList<>();
                        for (char d : arr2222) {
                            String j = ocrHelper.toCardName(d);
                            arr222.add(j);
                        }

                        String ppString = "";

                        for (String e : arr222) {
                            ppString += e;
                        }
                        // Maps the position to a view and label. "pop" goes to the left view as
                        // "left", "left" goes to the left view as "right", "right" goes to the
                        // right view as "right", and "popr" goes to the right view as "pop". Any
                        // other position goes to the right view under its own name.
                        if (displaypos.equals("pop")) {
                            leftPlayer.appendText(ppString, "left");
                        } else if (displaypos.equals("left")) {
                            leftPlayer.appendText(ppString, "right");
                        } else if (displaypos.equals("right")) {
                            rightPlayer.appendLabel(ppString, "right");
                        } else if (displaypos.equals("popr")) {
                            rightPlayer.appendLabel(ppString, "pop");
                        } else {
                            rightPlayer.appendLabel(ppString, displaypos);
                        }


                        Logger.writeLog("C_" + displaypos + "=" + ppString + ", SY=" + remainingCards);
                        Logger.logInfo(TAG, displaypos + "?出：" + ppString + " ，余：" + remainingCards);
                        break;
                    }

                    case 10003: {

                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    }

                    case 10002: {
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);

                        // Clears the round flags, buffers and key fields. It then calls
                        // startGame(typeCode) on the deck panel and clears all three other views,
                        // so the next 10000 starts from a full deck.
                        running = ready = flagZ = false;
                        digitList = null;
                        resultBuffer = "";
                        remainingCards = totalCards;
                        textBuffer = "";

                        sawE = false;
                        countA = 0;
                        flagX = false;
                        lastKey = leftKeyA = leftKeyB = expectedText = prefixA = prefixB = "";
                        lastRightKey = rightKeyA = rightKeyB = extraKey = "";
                        deckHelper.startGame(typeCode);
                        cardRecorder.reset(true);
                        leftPlayer.clearTexts();
                        rightPlayer.resetLabels();


                        recognizedText = "";
                        resetInputState();
                        AppActions.checkCardExpiry(appContext, appKey);
                        break;
                    }

                    // Unlike 10002, this keeps running false but sets ready and flagX. It also
                    // copies lastRightKey into both expectedText and lastKey, so later readings
                    // are compared against that key.
                    case 10004: {
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        running = false;
                        digitList = null;
                        remainingCards = totalCards;
                        textBuffer = "";
                        sawE = false;
                        ready = true;
                        flagX = true;
                        expectedText = lastKey = lastRightKey;
                        extraKey = "";
                        deckHelper.startGame(typeCode);
                        cardRecorder.reset(true);
                        leftPlayer.clearTexts();
                        rightPlayer.resetLabels();

                        break;
                    }

                    case 10009: {

                        // Dealt cards are appended to both dealtCards and textBuffer. Each one
                        // reduces the deck and remainingCards just as played cards do, but nothing
                        // is shown in the player views.
                        String inputStr2 = (String) msg.obj;
                        int flen2 = inputStr2.indexOf(",") + 1;
                        String printStr = inputStr2.substring(flen2);
                        dealtCards += printStr;
                        textBuffer += printStr;
                        char[] arr = printStr.toCharArray();
                        ArrayList<Integer> arr2 = new ArrayList<>();
                        for (char d : arr) {
                            int j = ocrHelper.toCardValue(d);
                            arr2.add(j);
                        }
                        for (int i : arr2) {
                            deckHelper.removeCard(i);
                            remainingCards--;
                        }
                        cardRecorder.recordCards(printStr);
                        char[] arr2222 = printStr.toCharArray();
                        ArrayList<String> arr222 = new ArrayList<>();
                        for (char d : arr2222) {
                            String j = ocrHelper.toCardName(d);
                            arr222.add(j);
                        }
                        String ppString = "";
                        for (String e : arr222) {
                            ppString += e;
                        }

                        Logger.writeLog("Fapai=" + printStr.length() + ", " + printStr + "\n");
                        Logger.logInfo(TAG, "发牌：" + printStr + " ，余：" + remainingCards);
                        break;
                    }

                    case 10010: {

                        // Removes the cards from the deck panel and records them. textBuffer and
                        // remainingCards are left unchanged, and the log uses a fixed label.
                        String inputStr2 = (String) msg.obj;
                        int flen2 = inputStr2.indexOf(",") + 1;
                        String printStr = inputStr2.substring(flen2);
                        String displaypos = inputStr2.substring(0, inputStr2.indexOf(","));
                        char[] arr = printStr.toCharArray();
                        ArrayList<Integer> arr2 = new ArrayList<>();
                        for (char d : arr) {
                            int j = ocrHelper.toCardValue(d);
                            arr2.add(j);
                        }
                        for (int i : arr2) {
                            deckHelper.removeCard(i);
                        }
                        cardRecorder.recordCards(printStr);
                        Logger.writeLog("C_" + displaypos + "=王, SY=" + remainingCards);
                        Logger.logInfo(TAG, displaypos + "?出：王 ，余：" + remainingCards);
                        break;
                    }

                    default: {
                        return false;
                    }
                }
                return false;
            }
        });
    }


    public void onResult(String startText) {
        // Readings of four characters or fewer are ignored entirely.
        if (startText.length() <= 4) {
            return;
        }
        boolean hl = false;


        // A 5 or 6 character reading must arrive three times in a row to be accepted. The first
        // sets prefixB, the second sets prefixA, and the third sets hl, but only if the reading
        // differs from expectedText.
        if (startText.length() > 4 && startText.length() < 7) {
            // 连续三次识别到相同的手牌才确认
            if (prefixB.equals(startText)) {
                if (prefixA.equals(startText)) {
                    if (!expectedText.equals(startText)) {
                        hl = true;
                    }
                } else {
                    prefixA = startText;
                }
            } else {
                prefixB = startText;
            }
            if (hl) {
                // If no round is running, the confirmed reading becomes expectedText and opens the
                // round through 10000. If a round is running, the two length checks decide: when
                // both pass the reading is only logged as the same round, and when the second
                // fails the round is ended with gameOver.
                if (!running) {
                    inputLength = startText.length();
                    running = true;
                    expectedText = startText;
                    markEFound(startText);
                    Message msg4 = Message.obtain();
                    msg4.what = 10000;
                    msg4.obj = startText;
                    handler.sendMessage(msg4);
                } else {
                    if (matchesInputLength(startText, 5, 6)) {
                        if (matchesCodeLength(startText, 5, 6)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + startText + "," + inputLength);
                        } else {
                            gameOver();
                        }
                    }
                }

            }
        }

        // Any reading that is neither expectedText nor the last stray reading is logged once and
        // stored in extraKey, so repeats of it are not logged again.
        if (!startText.equals(expectedText) && !startText.equals(extraKey)) {
            String res = "sanDdz—FindSP：" + startText + ",newLen=" + startText.length() + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
            Log.e("提示——", res);
            Logger.writeLog(res);
            extraKey = startText;
            return;
        }

    }


    public void onPrefixResult(String replacePos, String rawText) {
        boolean isget = true;
        String res = removeE(rawText);
        String rst = "";
        // When the text starts with 8 and is longer than two characters, each "82" and "83" pair
        // is collapsed into a single E before the comparisons.
        if (res.substring(0, 1).contains("8") && res.length() > 2) {
            res = res.replaceAll("82", "E");
            res = res.replaceAll("83", "E");
        }
        // 连续三次识别到相同结果才处理
        if (expectedText.equals(res) || !running || !ready) {
            isget = false;
        } else {
            if (lastFirstPart.equals(res)) {
                if (lastSecondPart.equals(res)) {
                    if (!lastThirdPart.equals(res)) {
                        lastThirdPart = res;
                    } else {
                        isget = false;
                    }
                } else {
                    lastSecondPart = res;
                    isget = false;
                }
            } else {
                lastFirstPart = res;
                isget = false;
            }
        }
        if (isget) {
            // The difference is trimmed and, when not empty, posted as 10009 with
            // "position,cards". lastPrefix is moved to res so the next difference is measured from
            // this reading.
            rst = computeResult(res);
            if (rst.length() > 0) {
                rst = rst.trim();
                if (rst.length() != 0) {
                    lastPrefix = res;
                    markEFound(rst);
                    Message msg = Message.obtain();
                    msg.what = 10009;
                    msg.obj = replacePos + "," + rst;
                    handler.sendMessage(msg);
                }
            }
        }

        //判断发牌的一些问题
        Log.e("发牌检测", "fp_bak=" + lastPrefix + ",res=" + res + "，isget=" + isget + "，result=" + rst);
    }

    /**
     * Only a true argument does anything. requestBottomCards then sleeps on the calling thread
     * before returning.
     */
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    public String computeResult(String res) {
        String rst;
        // The baseline is lastPrefix, falling back to expectedText when lastPrefix is empty. If
        // res is not longer than the baseline, the diff is taken against an empty string instead.
        String baseRemoved = lastPrefix!=""?lastPrefix:expectedText;
        String c = res.length() > baseRemoved.length() ? res : "";
        rst = CardRules.diff(baseRemoved, c);
        // A result of two or more characters has its E characters removed and is discarded if more
        // than two remain. For example, "5E7" becomes "57" and is kept, while "5E78" becomes "578"
        // and returns "".
        if (rst.length() > 1) {
            rst = rst.replaceAll("E", "");
            if (rst.length() > 2) {
                rst = "";
            }
        }
        // lastPrefix is updated even when the result is empty, so every call moves the baseline
        // forward.
        lastPrefix = res;
        return rst;
    }


    /**
     * Clears the confirmation and baseline fields used by onPrefixResult and computeResult.
     * gameOver and resetGame both call it.
     */
    public void clearState() {
        lastResult = "";
        dealtCards = "";
        lastFirstPart = "";
        lastSecondPart = "";
        lastThirdPart = "";
        lastPrefix = "";
    }

    //判断出牌位置，牌型，更新play box
    public void onPlayed(String replacePos, String statr) {
        // Played text that canPlay rejects, or that processInputKey turns into an empty string,
        // posts nothing.
        if (!canPlay(replacePos, statr)) {
            return;
        }

        String rs = processInputKey(replacePos, statr);
        if (rs.length() > 0) {
            Log.e("出牌",  "玩家="+replacePos+"， 出牌"+ statr);
            markEFound(rs);
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = replacePos + "," + rs;
            handler.sendMessage(msg);
        }
    }


    /**
     * Returns at once if ready is already set. Otherwise it sleeps 1600, 1200 or 1000 ms on the
     * caller's thread, depending on recognizedText and stateText, and only then sets ready and
     * posts 10004. An interruption is caught and printed, and in that case nothing is posted.
     */
    public void requestBottomCards() {
        try {
            if (ready) {
                return;
            }
            if (recognizedText == "wlddz" || stateText.contains("Child_WlDdz")) {
                Thread.sleep(1600);
            } else {
                if (recognizedText == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }
            }
            ready = true;
            Message msg = Message.obtain();
            msg.what = 10004;
            handler.sendMessage(msg);
            Log.e("地主", "重置手牌.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected boolean canPlay(String replacePos, String st) {
        String key = "";
        String karr = "";
        // Text containing E is always accepted. Otherwise the last key stored for the position is
        // read and, if it contains E, its E characters are stripped into karr. The text is
        // rejected when it contains karr. For example, with lastKey "E33", karr is "33" and "334"
        // is rejected. Unknown positions or keys without E leave karr empty and accept.
        if (!st.contains("E")) {
            if (replacePos.equals("left")) {
                key = lastKey;
                if (key.contains("E")) {
                    karr = key.replaceAll("E", "");
                }
            } else if (replacePos.equals("right")) {
                key = lastRightKey;
                if (key.contains("E")) {
                    karr = key.replaceAll("E", "");
                }
            } else if (replacePos.equals("pop")) {
                key = lastPopKey;
                if (key.contains("E")) {
                    karr = key.replaceAll("E", "");
                }
            } else if (replacePos.equals("popr")) {
                key = lastPopRKey;
                if (key.contains("E")) {
                    karr = key.replaceAll("E", "");
                }
            }

            if (karr.length() > 0) {
                if (st.contains(karr)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void gameOver() {
        try {
            // flagZ lets only the first call after a 10000 post 10002, and later calls are just
            // logged. Confirmation state and queues are cleared before the message is posted.
            if (flagZ) {
                flagZ = false;
                clearState();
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


    public void checkEndOfRound() {
        // The count arguments add up to 13 × 4 + 2 = 54, which matches totalCards. Together with
        // remainingCards at zero, the combined hand and played text must account for the full deck
        // before gameOver runs.
        if (remainingCards == 0 && running) {
            if (ocrHelper.hasAllCardCounts(textBuffer + resultBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                gameOver();
            }
        }
    }

    public void initComponents() {
        // Builds the four views with this service as their context and shows them. onStartCommand
        // calls this only while deckHelper is null, so the views are created once per service
        // instance.
        deckHelper = new CardRecorderPanelView(this);
        deckHelper.startGame(typeCode);
        deckHelper.show();
        cardRecorder = new CardRecorderView(this);
        cardRecorder.show();
        leftPlayer = new FourLeftCardView(this);
        leftPlayer.show();
        rightPlayer = new VoutFourRightGdyView(this);
        rightPlayer.show();
    }

    public void resetGame() {
        // Does the same clearing as 10002 and 10004, but directly on the caller's thread without
        // posting a message, and it also resets the prefix fields.
        clearAllQueues();
        resetAllState();
        clearState();
        expectedText = prefixA = prefixB = lastKey = leftKeyA = leftKeyB = lastRightKey = rightKeyA = rightKeyB = "";
        ready = running = false;
        digitList = null;
        remainingCards = totalCards;
        deckHelper.startGame(typeCode);
        cardRecorder.reset(true);
        leftPlayer.clearTexts();
        rightPlayer.resetLabels();
    }

    public void pauseModules(){
        // Hides all four views without clearing them. resumeModules shows the same instances
        // again.
        cardRecorder.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        deckHelper.hide();
    }

    public void resumeModules(){
        cardRecorder.show();
        leftPlayer.show();
        rightPlayer.show();
        deckHelper.show();
    }

    public void releaseResources() {
        // rightPlayer is created last in initComponents, so a non-null value means resetGame can
        // reach all four views.
        if (rightPlayer != null) {
            resetGame();
        }
        // Each capture object is released in order and set to null, so a second call skips it.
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
        if (deckHelper != null) {
            deckHelper.toggle();
        }
        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (leftPlayer != null) {
            leftPlayer.toggle();
        }
        if (rightPlayer != null) {
            rightPlayer.dismiss();
        }
        // Pending handler messages are removed last, so nothing posted during cleanup runs
        // afterwards.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be used through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        expectedCount = 2;
        appContext = this;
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
            // A sticky restart can deliver a null intent. The call here then throws, and the catch
            // releases everything and stops the services.
            intent.getExtras();
            channelKey = intent.getStringExtra("exec");
            appKey = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            if (deckHelper == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + appKey);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // super.onStartCommand runs a second time here, with START_STICKY passed as the flags
        // argument, and its return value is the one returned.
        return super.onStartCommand(intent, START_STICKY, startId);
    }


}
