/*
 * Android service that follows one 54-card hand from recognized screen text and mirrors it on four
 * overlay views. onResult waits for a 5–6 character reading to repeat before taking it as the
 * hand. onData diffs stable readings of that hand to find newly dealt cards, and onSideCards
 * accepts plays reported per seat. Each of them only posts a coded Message; the handler built in
 * initHandler applies it to the counter, recorder and text views and to remainingCount. gameOver
 * and checkEndOfRound end a hand through message 10002, and resetHandDelayed starts the next one
 * through 10004.
 */
package com.ixtazo.mn.yhp.aclay.one.gdy;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.one.LaySanSpeService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.ui.cardcounter.ddz.CardCounterDdzView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.FourSelfCardView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_Gdy2Service extends LaySanSpeService {


    /**
     * removeCard is called on this overlay for every card value counted, so it shows what is still
     * unaccounted for; it is null until initComponents runs.
     */
    private CardCounterDdzView cardCounterView;
    /**
     * Recorder view that is reset and refilled with the whole hand text on message 10000, then fed
     * the raw characters of every counted play.
     */
    private CardRecorderView horizontalCardView;
    /**
     * Text view for plays from seats other than "pop", fed readable card names.
     */
    private FourLeftCardView fourLeftCardView;
    /**
     * Text view for "pop" plays and for dealt cards, which are tagged "pop_fp".
     */
    private FourSelfCardView fourSelfCardView;
    private String tag = B_Gdy2Service.class.getSimpleName();
    /**
     * Cards not yet seen this hand. Each counted card decrements it, resets put it back to
     * totalCount, and checkEndOfRound treats zero as the end of the 54-card deck.
     */
    private int remainingCount = 54;
    private int totalCount = 54;
    /**
     * Three-stage stability filter in onData: a reading must fill firstCandidate, then
     * secondCandidate, then thirdCandidate on consecutive calls before it passes once.
     */
    private String firstCandidate = "";
    private String secondCandidate = "";
    private String thirdCandidate = "";
    /**
     * Baseline that computeDiff compares the next reading against; it is replaced by every reading
     * passed to computeDiff.
     */
    private String lastInput = "";
    /**
     * All dealt cards accepted this hand, appended in message 10009.
     */
    private String dealtText = "";
    private String unusedText = "";

    // 第一位和第二位都不是 E 时去掉所有 E
    private String stripE(String text) {
        // Example: "3E5" becomes "35", while "E35" and "3EE" are returned unchanged because an E
        // sits in the first or second place. contains("E") guarantees the text is non-empty before
        // substring(0, 1).
        if (text.contains("E")) {
            boolean startsWithE = text.substring(0, 1).contains("E");
            boolean secondIsE = false;
            if (text.length() > 1) {
                secondIsE = text.substring(1, 2).contains("E");
            }
            if (!startsWithE && !secondIsE) {
                text = text.replaceAll("E", "");
            }
        }
        return text;
    }

    @Override
    public void setGameStarted(boolean shouldReset) {
        // resetHandDelayed sleeps on the caller's thread before posting 10004, so while no hand is
        // ready a reset request blocks the caller for 1000 to 1600 ms.
        if (shouldReset){
            resetHandDelayed();
        }
    }


    @Override
    public void onResult(String newText) {

        // Readings of four characters or fewer are ignored entirely, including for logging.
        if (newText.length() > 4) {
            if (newText.length() > 4 && newText.length() < 7) {
                boolean isGotKeyword = false;
                // Needs the same text on repeated calls: the first sets titleText, the second sets
                // prevText, and the third finds both equal and counts as a keyword unless it
                // already is searchKeyword. An interleaved reading only replaces titleText, so
                // prevText may still hold the text when it returns.
                if (titleText.equals(newText)){
                    if (prevText.equals(newText)){
                        if (!searchKeyword.equals(newText)){
                            isGotKeyword = true;
                        }
                    }else {
                        prevText = newText;
                    }
                }else {
                    titleText = newText;
                }

                if (isGotKeyword){
                    // First keyword of a hand: it becomes searchKeyword and is sent as message
                    // 10000, which counts the hand's cards.
                    if (!isRunning) {
                        matchedLength = newText.length();
                        isRunning = true;//预游戏中

                        searchKeyword = newText;
                        checkMarker(newText);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = newText;
                        handler.sendMessage(msg);
                    } else {//已经进入游戏后

                        // Once running, a new keyword whose length check passes but which is not
                        // an exact match is taken as a different hand and ends the current one
                        // through gameOver.
                        if (isLengthMatch(newText, 5, 6)) {
                            if (isExactMatch(newText, 5, 6)) {

                                Logger.writeLog("—NEWSP：SAMES\n\r");
                                Log.e("提示——", "同一局,"+newText+","+matchedLength);

                            } else {
                                //不是同一局，重置游戏数据
                                gameOver();
                            }
                        }
                    }
                }
            }

            //控制台输出
            if (!newText.equals(searchKeyword) && !newText.equals(extraText)) {
                String logMsg = "sanDdz—FindSP：" + newText + ",newLen=" + newText.length()
                        + ",BAK=" + searchKeyword + ",oldLen=" + searchKeyword.length();
                Log.e("提示——", logMsg);
                Logger.writeLog(logMsg);
                extraText = newText;
            }
        }
    }

    @Override
    public void onData(String seat, String raw) {

        raw=stripE(raw);
        if (raw.substring(0, 1).contains("8")&&raw.length()>2){
            raw=raw.replaceAll("82","E");
            raw=raw.replaceAll("83","E");
        }

        // Nothing is accepted until a hand is running and resetHandDelayed has marked it ready,
        // and the unchanged hand text itself never counts as new.
        boolean isNewInput = !searchKeyword.equals(raw) && isRunning && isReady;

        // 连续多帧相同才放行
        if (isNewInput) {
            // Trace for a reading "X": call one stores it in firstCandidate and rejects it, call
            // two stores it in secondCandidate and rejects it, call three stores it in
            // thirdCandidate and lets it through, and later calls are rejected because
            // thirdCandidate already holds it. An interleaved reading only overwrites
            // firstCandidate, so the other two keep their values.
            boolean isEarTriple = firstCandidate.equals(raw);
            if (!isEarTriple) {
                firstCandidate = raw;
                isNewInput = false;
            } else {
                boolean isTripleCandidate = secondCandidate.equals(raw);
                if (isTripleCandidate) {
                    boolean isNoTriple = !thirdCandidate.equals(raw);
                    if (isNoTriple) {//尚未处理过，放行
                        thirdCandidate = raw;
                    } else {
                        isNewInput = false;
                    }
                } else {
                    secondCandidate = raw;
                    isNewInput = false;
                }
            }
        }

        if (isNewInput) {
            // computeDiff also moves the baseline to raw, so each accepted reading is diffed
            // against the one before and a card is not reported twice.
            String diff = computeDiff(raw);
            if (diff.length() > 0) {
                String sanitized = diff.trim();
                if (sanitized.length() != 0) {
                    lastInput = raw;

                    checkMarker(sanitized);

                    Message msg = Message.obtain();
                    msg.what = 10009;
                    // Payload is "seat,cards"; handler case 10009 uses only the part after the
                    // first comma.
                    msg.obj = seat + "," + sanitized;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public String computeDiff(String raw) {
        // Baseline is the last reading, falling back to the hand text stored by onResult when no
        // reading has been kept since clearCachedText.
        String lastInput = this.lastInput != "" ? this.lastInput : searchKeyword;
        // A reading no longer than the baseline is diffed against an empty string, so cards only
        // count when the text grows.
        String change = raw.length() > lastInput.length() ? raw : "";
        String diff = CardRules.diff(lastInput, change);
        // Results of two or more characters lose their E characters and are dropped if more than
        // two remain: "E5" yields "5", "567" yields "", and a single character, even "E", is kept
        // as is.
        if (diff.length() > 1) {
            diff=diff.replaceAll("E", "");
            if (diff.length()>2){
                diff="";
            }
        }

        // Updated even when the diff is empty or dropped, so the next call compares against this
        // reading.
        this.lastInput = raw;
        return diff;
    }


    public void onSideCards(String card, String text) {

        // Plays are ignored until a hand is running and ready, and empty texts never count.
        if (isRunning && isReady && text.length() > 0) {

            // A "pop" play skips the CardRules.isNewPlay check. Every play still has to pass
            // checkDirection.
            boolean isNewPlay = card.equals(
                    "pop") || CardRules.isNewPlay(prevText, recognizedText, text);
            if (isNewPlay) {
                // checkDirection compares the text with the current text held for that seat, so a
                // repeat of the seat's last play is rejected.
                boolean isNeedValid=checkDirection(card, text);
                if (isNeedValid){
                    // recordDirectionText returns the characters to count for this play; an empty
                    // or blank result posts nothing.
                    String rawChars = recordDirectionText(card, text);//当前输入记录
                    if (rawChars.length() > 0) {
                        String sanitized = rawChars.trim();
                        if (sanitized.length() != 0) {
                            checkMarker(sanitized);
                            // checkKingGuess posts its own message 10010 before this play's 10001
                            // is sent, so the handler applies the guess first.
                            checkKingGuess(sanitized, card);
                            Message msg = Message.obtain();
                            msg.what = 10001;
                            msg.obj = card + "," + sanitized;
                            handler.sendMessage(msg);
                        }
                    }
                }

            }
        }
    }

    protected boolean checkDirection(String path, String newText) {
        // Only the seats "left", "right" and "pop" are known; any other seat, or empty text, is
        // rejected.
        if (newText.length() > 0) {
            String prev;
            if (path.equals("left")) {
                prev = leftCurrent;
            } else if (path.equals("right")) {
                prev = rightCurrent;
            } else if (path.equals("pop")) {
                prev = popCurrent;
            } else {
                return false;
            }
            return isNewPlay(prev, newText);
        }
        return false;
    }

    protected boolean isNewPlay(String prevText, String newText) {
        // A play is new when it differs from the previous text, is not contained in it, and either
        // stripLetters gives different results or both have equal length. Example: previous "55E"
        // and new "55" fails because "55E" contains "55".
        return !prevText.equals(newText)
                && !prevText.contains(newText)
                && (!stripLetters(prevText).equals(stripLetters(newText)) || newText.length() == prevText.length());
    }

    public void checkKingGuess(String newText, String keyword) {
        // Own "pop" plays never trigger a guess. When CardRules.isKingGuess agrees, hasMarker is
        // set and message 10010 carries "0,E": seat 0 and the single card E.
        if (!keyword.equals("pop")) {
            boolean willGuess = CardRules.isKingGuess(prevText, recognizedText, newText, keyword);
            if (willGuess) {
                hasMarker = true;
                Log.e(tag, "猜测出王");
                Message msg = Message.obtain();
                msg.what = 10010;
                msg.obj = "0"+ ",E";
                handler.sendMessage(msg);
            }
        }
    }


    @Override
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // The Handler(Callback) constructor binds to the calling thread's Looper; onStartCommand
        // runs on the main thread, so every view update below runs there in posting order.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String str;
                String keyword;
                switch (msg.what) {
                    case 10000:

                        //服务检查
                        AppActions.checkCardExpiry(appContext, appKey);

                        // isPaused marks a hand in progress; gameOver does nothing until it is
                        // set.
                        isPaused = true;
                        detectedText = (String) msg.obj;
                        char[] chars = detectedText.toCharArray();
                        ArrayList<Integer> currentIndexes = new ArrayList<>();
                        for (char ch : chars) {
                            int value = ocrManager.toCardValue(ch);


                            currentIndexes.add(value);
                        }

                        int numIndexes = currentIndexes.size();
                        if (numIndexes != 0) {
                            String index = "";

                            // With no earlier hand every card is counted. When matchedIndexes is
                            // still set (only 10002, 10004 and resetGame clear it), one occurrence
                            // of each stored value is removed first and only the rest is counted:
                            // stored [3,4,5] and current [3,4,5,9] count just 9, logged as 底牌.
                            if (matchedIndexes == null) {
                                matchedIndexes = currentIndexes;
                                for (int value : currentIndexes) {
                                    index = index + value + " ";
                                    cardCounterView.removeCard(value);
                                    remainingCount--;
                                }
                            } else {
                                for (int i = 0; i < matchedIndexes.size(); ++i) {
                                    int index1 = (Integer) matchedIndexes.get(i);
                                    for (int j = 0; j < currentIndexes.size(); ++j) {
                                        if (index1 == currentIndexes.get(j)) {
                                            currentIndexes.remove(j);
                                            break;
                                        }
                                    }
                                }

                                for (int value : currentIndexes) {
                                    index = index + value + " ";
                                    cardCounterView.removeCard(value);
                                    remainingCount--;
                                }
                                Logger.logInfo(tag, "底牌"+ index);
                            }

                            // Both branches reset the recorder and refill it with the whole hand
                            // text, not just the new cards.
                            horizontalCardView.reset(true);
                            horizontalCardView.recordCards(detectedText);
                            Logger.logInfo(tag, "手牌：" + detectedText + "," + detectedText.length());
                            Logger.writeLog(" StartS="+detectedText+", "+detectedText.length());
                        }

                        break;
                    case 10001:
                        keyword = (String) msg.obj;
                        // Seat and cards are split on the first comma, so a seat name must not
                        // contain one.
                        String card = keyword.substring(keyword.indexOf(",") + 1);
                        str = keyword.substring(0, keyword.indexOf(","));
                        // Cards from "pop" are shown but not counted: they are not added to
                        // recognizedText, removed from the counter or subtracted from
                        // remainingCount.
                        if (!str.equals("pop")) {
                            recognizedText = recognizedText + card;
                            char[] chars1;
                            chars = card.toCharArray();
                            chars1 = chars;
                            ArrayList<Integer> ar = new ArrayList<>();
                            for (char ch : chars1) {
                                ar.add(ocrManager.toCardValue(ch));
                            }
                            for (int value : ar) {
                                cardCounterView.removeCard(value);
                                remainingCount--;
                            }
                            horizontalCardView.recordCards(card);
                        }


                        char[] chars3;
                        chars = card.toCharArray();
                        chars3 = chars;
                        // Joins the toCardName result for each character into the text shown in
                        // the seat's view.
                        ArrayList<String> playedList = new ArrayList<>();
                        for (char ch : chars3) {
                            playedList.add(ocrManager.toCardName(ch));
                        }
                        String played = "";
                        Iterator<String> it = playedList.iterator();
                        while (it.hasNext()) {
                            String str2 = it.next();
                            played = played + str2;
                        }

                        if (str.equals("pop")) {
                            fourSelfCardView.appendText(played, "pop");
                        } else {
                            fourLeftCardView.appendText(played, str);
                        }

                        Logger.writeLog("C_" + str + "=" + played + ", SY="+remainingCount);
                        Logger.logInfo(tag, str + "?出："+played + " ，余："+remainingCount);

                        break;
                    case 10002:
                        Logger.writeLog("Over, " + " Out=" + recognizedText.length() + ", " + recognizedText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + recognizedText.length() + "，" + recognizedText);

                        // Ends the hand: flags, hand text, counts and per-seat texts go back to
                        // their start values and the views are cleared before resetState runs.
                        isRunning = false;
                        isReady = false;
                        isPaused = false;
                        matchedIndexes = null;
                        detectedText = "";
                        remainingCount = totalCount;
                        recognizedText = "";
                        hasMarker = false;
                        modeIndex = 0;
                        isStarted = false;
                        searchKeyword = prevText = titleText = "";//近似相等串
                        leftCurrent = leftPrev = leftLast = "";//左
                        rightCurrent = rightPrev = rightLast = "";
                        extraText = "";

                        cardCounterView.setCardType(serviceType);
                        horizontalCardView.reset(true);
                        fourLeftCardView.clearTexts();
                        fourSelfCardView.clearText();

                        pendingText = "";

                        resetState();

                        //服务检查
                        AppActions.checkCardExpiry(appContext, appKey);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        // Starts a new hand: isReady and isStarted are set, but isRunning stays
                        // false, so onData and onSideCards accept nothing until onResult posts
                        // 10000 again. prevText and titleText are kept.
                        isRunning = false;

                        matchedIndexes = null;

                        remainingCount = totalCount;
                        recognizedText = "";
                        hasMarker = false;

                        isStarted = true;
                        isReady = true;
                        searchKeyword = leftCurrent = rightCurrent = "";//近似相等串 左 右
                        extraText = "";

                        cardCounterView.setCardType(serviceType);
                        horizontalCardView.reset(true);
                        fourLeftCardView.clearTexts();
                        fourSelfCardView.clearText();
                        break;
                    case 10009:
                        keyword = (String) msg.obj;
                        String card2 = keyword.substring(keyword.indexOf(",") + 1);
                        // Dealt cards are counted like other players' plays, kept in dealtText and
                        // recognizedText, and shown in the self view with tag "pop_fp".
                        dealtText = dealtText + card2;
                        recognizedText = recognizedText + card2;
                        char[] chars2;
                        char[] chars1 = card2.toCharArray();
                        chars2 = chars1;
                        ArrayList<Integer> ar2 = new ArrayList<>();
                        for (char ch : chars2) {
                            ar2.add(ocrManager.toCardValue(ch));
                        }
                        for (int value : ar2) {
                            cardCounterView.removeCard(value);
                            remainingCount--;
                        }
                        horizontalCardView.recordCards(card2);


                        char[] chars5;
                        chars1 = card2.toCharArray();
                        chars5 = chars1;
                        ArrayList<String> playedList1 = new ArrayList<>();
                        for (char ch : chars5) {
                            playedList1.add(ocrManager.toCardName(ch));
                        }
                        String played2 = "";
                        Iterator<String> it2 = playedList1.iterator();
                        while (it2.hasNext()) {
                            String str3 = it2.next();
                            played2 = played2 + str3;
                        }
                        fourSelfCardView.appendText(played2, "pop_fp");

                        Logger.writeLog("Fapai=" + card2.length() + ", " + card2 + "\n");
                        Logger.logInfo(tag, "发牌：" + card2 + " ，余：" + remainingCount);


                        break;
                    case 10010:
                        // The guessed card is removed from the counter and recorded, but
                        // remainingCount and recognizedText are left unchanged.
                        keyword = (String) msg.obj;
                        String value2 = keyword.substring(keyword.indexOf(",") + 1);
                        String direction = keyword.substring(0, keyword.indexOf(","));
                        char[] ar3;
                        chars2 = value2.toCharArray();
                        ar3 = chars2;
                        ArrayList<Integer> values = new ArrayList<>();
                        for (char ch : ar3) {
                            values.add(ocrManager.toCardValue(ch));
                        }
                        for (int position : values) {
                            cardCounterView.removeCard(position);
                        }
                        horizontalCardView.recordCards(value2);
                        Logger.writeLog("C_" + direction + "=王, SY="+remainingCount);
                        Logger.logInfo(tag, direction + "?出：王 ，余："+remainingCount);
                    // Case 10010 has no break and continues here; the handler returns false for
                    // every message either way.
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    public void clearCachedText() {
        // Clears the onData filter and the computeDiff baseline, so the next reading is diffed
        // against searchKeyword again.
        lastInput = "";
        thirdCandidate = "";//近似相等串
        secondCandidate = "";//近似相等串
        firstCandidate = "";//近似相等串
        dealtText = "";
        unusedText = "";
    }

    public void resetHandDelayed() {
        try {
            // Does nothing once a hand is ready. The wait is 1600 ms when pendingText is "wlddz"
            // or bufferedText names Child_WlDdz, 1200 ms for "ttddz", and 1000 ms otherwise. If
            // the sleep throws, isReady stays false and no 10004 is posted.
            if (!isReady) {
                if (pendingText=="wlddz"||bufferedText.contains("Child_WlDdz")){
                    Thread.sleep(1600);
                }
                else if (pendingText == "ttddz") {
                    Thread.sleep(1200);
                } else {

                    Thread.sleep(1000);
                }
                isReady = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
                Log.e("地主", "重置手牌.");

            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void gameOver() {
        try {
            // isPaused is cleared first, so a second call before the next 10000 only logs the
            // repeat and posts nothing.
            if (isPaused) {
                isPaused = false;

                clearCachedText();
                // Cached text and queues are cleared here on the calling thread, while the rest of
                // the reset waits for message 10002.
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            }else {
                Log.e(tag, "gameOver = " +  "重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {

        // The hand is over when remainingCount reaches zero and recognizedText plus the hand text
        // hold 4 of each of 13 values and 2 of the last: 13 × 4 + 2 = 54, the same as totalCount.
        if (remainingCount==0&&isRunning&&ocrManager.hasAllCardCounts(recognizedText+detectedText, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)){
            gameOver();
        }
    }

    @Override
    public void initComponents() {
        // dismissViews runs first, so views from an earlier start are handled before new ones
        // replace the fields.
        dismissViews();
        cardCounterView = new CardCounterDdzView(this);
        cardCounterView.setCardType(serviceType);
        cardCounterView.show();
        horizontalCardView = new CardRecorderView(this);
        horizontalCardView.show();
        fourLeftCardView = new FourLeftCardView(this);
        fourLeftCardView.show();
        fourSelfCardView = new FourSelfCardView(this);
        fourSelfCardView.show();
    }

    private void dismissViews() {
        // Null checks let this run before initComponents has created any view, as releaseResources
        // may.
        if (cardCounterView != null) {
            cardCounterView.toggle();
        }
        if (horizontalCardView != null) {
            horizontalCardView.toggle();
        }
        if (fourLeftCardView != null) {
            fourLeftCardView.toggle();
        }
        if (fourSelfCardView != null) {
            fourSelfCardView.dismiss();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so expectedCount and appContext are set before
        // helpers and handler are built.
        expectedCount = 6;
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseResources also resets the game and stops the foreground notification.
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();

            // Extras "exec" and "gdate" fill serverUrl and appKey; appKey is passed to
            // AppActions.checkCardExpiry at each hand start and end.
            serverUrl = intent.getStringExtra("exec");
            appKey = intent.getStringExtra("gdate");
            bufferedText = ServiceStopper2.getContextSimpleName(this);

            logDisplayInfo();

            // The views are created first because the handler's cases use them, and initHandler
            // runs last so the handler exists for the callbacks that post to it.
            initComponents();
            initHelpers();

            initHandler();


            Log.e(tag, "onStartCommand，stringVal=" + serverUrl+"，gtimes="+appKey);

        } catch (Exception e) {
            // Any failure, including a null intent, releases resources, stops all services through
            // ServiceStopper2 and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public void resetGame() {
        // Needs initComponents to have run, since the views are used without null checks;
        // releaseResources calls it only once fourSelfCardView exists.
        clearAllQueues();
        resetAllState();
        clearCachedText();
        isReady = false;
        isRunning = false;
        matchedIndexes = null;
        remainingCount = totalCount;
        searchKeyword = prevText = titleText = "";//近似相等串
        leftCurrent = leftPrev = leftLast = "";//左
        rightCurrent = rightPrev = rightLast = "";

        cardCounterView.setCardType(serviceType);
        horizontalCardView.reset(true);
        fourLeftCardView.clearTexts();
        fourSelfCardView.clearText();
    }

    @Override
    public void pauseModules() {
        // Hides all four overlays without clearing them; resumeModules shows the same instances
        // again.
        horizontalCardView.hide();
        fourLeftCardView.hide();
        fourSelfCardView.hide();
        cardCounterView.hide();
    }

    @Override
    public void resumeModules() {
        horizontalCardView.show();
        fourLeftCardView.show();
        fourSelfCardView.show();
        cardCounterView.show();
    }

    @Override
    public void releaseResources() {
        // Each capture object is closed and set to null, so a second call skips it.
        if (fourSelfCardView != null) {
            resetGame();
        }
        if (null != imageReader) {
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
        dismissViews();
        if (handler != null) {
            // Removing every pending message stops queued hand updates from reaching views that
            // were just dismissed.
            handler.removeCallbacksAndMessages(null);
        }
        if (notificationHelper != null) {
            notificationHelper.stopForegroundService(this);
        }
    }


}
