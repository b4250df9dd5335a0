package com.ixtazo.mn.yhp.aclay.tw;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.LaySiService;
import com.ixtazo.mn.yhp.c.game.RightCardCView;
import com.ixtazo.mn.yhp.c.game.WideRecordView;
import com.ixtazo.mn.yhp.cardcounter.view2.CardChipView;
import com.ixtazo.mn.yhp.cardcounter.view2.CardCounterView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * Turns card-recognition callbacks into handler messages and tracks cards left in play.
 * remainingCards starts at 108 and drops once per recognized card.
 */
public class B_YxdgService extends LaySiService {

    private CardChipView direccionTableView;
    private CardCounterView mainTableView;
    private WideRecordView mtLeftView;
    private RightCardCView mtRightView;
    private String tag = "B_YxdgService";
    private int originalRemainingCards = 108;
    protected int remainingCards = originalRemainingCards;
    private int lastCardSource = 1;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // State resets and view updates happen only inside this callback. Codes: 10000 hand found,
        // 10001 cards played, 10002 game over, 10003 scan (ignored), 10004 bottom cards requested,
        // 10052 landlord game over.
        mainHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                String str;
                switch (msg.what) {
                    case 10000: {
                        AppActions.checkCardExpiry(appContext, recognizerName);
                        // onGameOver and onLandlordGameOver act only while isPaused is true, so a
                        // finish is accepted only after a hand has been processed.
                        isPaused = true;
                        str = (String) msg.obj;
                        lastText = str;
                        char[] cardChars = str.toCharArray();
                        int charCount = cardChars.length;
                        ArrayList<Integer> cardList = new ArrayList<>();
                        for (char m : cardChars) {
                            cardList.add(textParser.toCardValue(m));
                        }
                        // An empty string stops here, but isPaused and lastText have already been
                        // updated.
                        if (cardList.size() == 0) break;
                        String bottomMsg = "";
                        // The first hand of a game is recorded whole. A later hand only subtracts
                        // cards not already in historyA.
                        if (historyA == null) {
                            historyA = cardList;
                            for (int k : cardList) {
                                bottomMsg += k + " ";
                                direccionTableView.removeCard(k);
                                --remainingCards;
                            }
                        } else {
                            // drop the cards already known from the previous hand, keeping only the new ones
                            for (int i = 0; i < historyA.size(); ++i) {
                                int c = (Integer) historyA.get(i);
                                for (int j = 0; j < cardList.size(); ++j) {
                                    if (c != cardList.get(j)) continue;
                                    // j is an int, so this removes by index, not by value.
                                    cardList.remove(j);
                                    break;
                                }
                            }
                            for (int k : cardList) {
                                bottomMsg += k + " ";
                                direccionTableView.removeCard(k);
                                --remainingCards;
                            }
                            Logger.logInfo(tag, "底牌" + bottomMsg);
                        }
                        // Counts are cleared before processing, so the counter shows only this
                        // string.
                        mainTableView.resetCounts(true);
                        mainTableView.processCards(str);
                        Logger.logInfo(tag, "手牌：" + str + "," + str.length());
                        Logger.writeLog(" FirstSp=" + str + "," + str.length() + ", dp=" + isReady);
                        break;
                    }
                    case 10001: {
                        String trimmed = (String) msg.obj;
                        // msg.obj has the form "seat,cards". Everything after the first comma is
                        // the played cards.
                        str = trimmed.substring(trimmed.indexOf(",") + 1);
                        pendingText = pendingText + str;
                        char[] playedChars = str.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<>();
                        for (char m : playedChars) {
                            cardList.add(textParser.toCardValue(m));
                        }
                        String played = "";
                        for (int d : cardList) {
                            played = played + d + " ";
                            direccionTableView.removeCard(d);
                            --remainingCards;
                        }
                        mainTableView.processCards(str);
                        trimmed = (String) msg.obj;
                        String seat = trimmed.substring(0, trimmed.indexOf(","));
                        char[] nameChars = str.toCharArray();
                        ArrayList<String> names = new ArrayList<>();
                        for (char s : nameChars) {
                            names.add(textParser.toCardName(s));
                        }
                        String playedNames = "";
                        for (String m : names) {
                            playedNames = playedNames + m;
                        }
                        // The record views show only the "right" and "left" seats. Any other seat
                        // still updates the counts.
                        if (seat.equals("right")) {
                            mtRightView.appendText(playedNames, "right");
                        }
                        if (seat.equals("left")) {
                            mtLeftView.addRecord(playedNames, "left");
                        }
                        Logger.writeLog("C_" + seat + "=" + playedNames + ", SY=" + remainingCards);
                        Logger.logInfo(tag, seat + "?出：" + playedNames + " ，余：" + remainingCards);
                        break;
                    }
                    case 10002:
                        Logger.writeLog("Over,  Out=" + pendingText.length() + ", " + pendingText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // The same reset runs for 10052, which also hands its cards to
                        // onLandlordCards. That call comes after isStarted is cleared, so a
                        // 40-char string can start the next game.
                        isStarted = isReady = isPaused = false;
                        historyA = null;
                        lastText = "";
                        remainingCards = originalRemainingCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        swipeCountA = 0;
                        isCapturing = false;
                        codeText = codeTextB = codeTextC = "";
                        leftTextA = leftTextB = leftTextC = "";
                        rightTextA = rightTextB = rightTextC = "";
                        extraTextA = "";
                        direccionTableView.setGameType(screenType);
                        mainTableView.resetCounts(true);
                        mtLeftView.clearText();
                        mtRightView.clearText();
                        textBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, recognizerName);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        // Returns false, the same as every other case.
                        return false;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        remainingCards = originalRemainingCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        // Setting isReady here lets onCardPlayed accept plays.
                        isReady = isCapturing = true;
                        codeTextC = leftTextC = rightTextC;
                        extraTextA = "";
                        direccionTableView.setGameType(screenType);
                        mainTableView.resetCounts(true);
                        mtLeftView.clearText();
                        mtRightView.clearText();
                        break;
                    case 10052: {
                        String gdz = (String) msg.obj;
                        Logger.writeLog("getDz Over,  Out=" + pendingText.length() + ", " + pendingText + "\n");
                        Logger.logInfo(tag, "getDzs:: " + pendingText.length() + "，" + pendingText + "," + gdz);
                        isStarted = isReady = isPaused = false;
                        historyA = null;
                        lastText = "";
                        remainingCards = originalRemainingCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        swipeCountA = 0;
                        isCapturing = false;
                        codeText = codeTextB = codeTextC = "";
                        leftTextA = leftTextB = leftTextC = "";
                        rightTextA = rightTextB = rightTextC = "";
                        extraTextA = "";
                        direccionTableView.setGameType(screenType);
                        mainTableView.resetCounts(true);
                        mtLeftView.clearText();
                        mtRightView.clearText();
                        textBuffer = "";
                        resetSwipeState();
                        onOpponentCards(gdz);
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A candidate counts only if it is longer than 30 chars. A game starts or ends only for
     * lengths 34 or 40.
     */
    @Override
    public void onResult(String candidate) {
        if (candidate.length() > 30) {
            if (candidate.length() == 34 || candidate.length() == 40) {
                boolean isNew = false;
                // The same string must arrive three times in a row. The first sets codeText, the
                // second codeTextB, and the third (while codeTextC differs) marks it new. A
                // different string restarts the sequence.
                if (codeText.equals(candidate)) {
                    if (!codeTextB.equals(candidate)) {
                        codeTextB = candidate;
                    } else if (!codeTextC.equals(candidate)) {
                        isNew = true;
                    }
                } else {
                    codeText = candidate;
                }
                if (isNew) {
                    if (!isStarted) {
                        textLength = candidate.length();
                        isStarted = true;
                        codeTextC = candidate;
                        markSpecial(candidate);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = candidate;
                        mainHandler.sendMessage(msg);
                        // A 40-char hand is ready at once. A 34-char hand waits for
                        // scheduleGetBottom to set isReady.
                        if (candidate.length() == 40) {
                            isReady = true;
                        }
                    } else if (isLengthMatch(candidate, 34, 40)) {
                        if (isCodeValid(candidate, 34, 40)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + candidate + "," + textLength);
                        } else {
                            Log.e("提示—1—", "地主局," + candidate + "," + candidate.length());
                            if (candidate.length() == 40) {
                                onLandlordGameOver(candidate);
                            } else {
                                onGameOver();
                            }
                        }
                    }
                }
            }
            // Runs for any length over 30. It logs each distinct candidate once, using extraTextA
            // to skip repeats.
            if (!candidate.equals(codeTextC) && !candidate.equals(extraTextA)) {
                String log = "sanDdz—FindSP：" + candidate + ",newLen=" + candidate.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", log);
                Logger.writeLog(log);
                extraTextA = candidate;
            }
        }
    }

    @Override
    public void onData(String seat, String candidate) {
        // Plays are ignored until a game is both started and ready and CardRules.isNewPlay accepts
        // the candidate.
        if (isStarted && isReady && CardRules.isNewPlay(codeTextB, pendingText, candidate)) {
            String text = parseSwipe(seat, candidate).trim();
            // Blank parse results post nothing.
            if (text.length() != 0) {
                markSpecial(text);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat + "," + text;
                mainHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void prepareTurn(boolean swipeToReady) {
        if (swipeToReady) {
            requestBottomCards();
        }
    }

    /**
     * Blocks the calling thread for 1000–1600 ms, depending on textBuffer and extraTextC, then
     * posts 10004.
     */
    public void requestBottomCards() {
        try {
            // Returns early if the game is already ready, so no second 10004 is posted.
            if (isReady) return;
            if (textBuffer == "wlddz" || extraTextC.contains("Child_WlDdz")) {
                Thread.sleep(1600L);
            } else if (textBuffer == "ttddz") {
                Thread.sleep(1200L);
            } else {
                Thread.sleep(1000L);
            }
            isReady = true;
            Message msg = Message.obtain();
            msg.what = 10004;
            mainHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpponentCards(String candidate) {
        // Takes effect only for a 40-char string while no game is running. It sets codeText,
        // codeTextB and codeTextC itself, so no three-sighting check is needed.
        if (!isStarted && candidate.length() == 40) {
            textLength = candidate.length();
            Log.e("提示—2—", "地主局," + candidate + "," + textLength);
            codeTextB = candidate;
            codeText = candidate;
            textLength = candidate.length();
            isStarted = true;
            codeTextC = candidate;
            isReady = true;
            markSpecial(candidate);
            Message msg = Message.obtain();
            msg.what = 10000;
            msg.obj = candidate;
            mainHandler.sendMessage(msg);
        }
    }

    @Override
    public void onGameOver() {
        try {
            // isPaused is cleared before posting, so repeated calls post 10002 only once per hand.
            if (isPaused) {
                isPaused = false;
                clearAllQueues();
                Log.e(this.tag, "gameOver = ");
                Message m = Message.obtain();
                m.what = 10002;
                mainHandler.sendMessage(m);
            } else {
                Log.e(this.tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkWin() {
        if (remainingCards == 0 && isStarted) {
            String s = pendingText + lastText;
            // Thirteen counts of 8 plus one of 4 sum to 108, the full starting total. The game
            // ends only when the seen cards match that distribution exactly.
            if (textParser.hasAllCardCounts(s, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }
    }

    /**
     * Clears queues and per-game text without touching screen capture. shutdown calls this before
     * releasing capture.
     */
    @Override
    public void resetGame() {
        this.clearAllQueues();
        this.resetAll();
        this.isReady = false;
        this.isStarted = false;
        this.historyA = null;
        this.remainingCards = originalRemainingCards;
        this.codeText = codeTextB = codeTextC = "";
        this.leftTextA = leftTextB = leftTextC = "";
        this.rightTextA = rightTextB = rightTextC = "";
        if (direccionTableView != null) direccionTableView.setGameType(screenType);
        if (mainTableView != null) mainTableView.resetCounts(true);
        if (mtLeftView != null) mtLeftView.clearText();
        if (mtRightView != null) mtRightView.clearText();
    }

    @Override
    public void initModules() {
        direccionTableView = new CardChipView(this);
        direccionTableView.setGameType(screenType);
        direccionTableView.show();
        mainTableView = new CardCounterView(this);
        mainTableView.show();
        mtLeftView = new WideRecordView(this);
        mtLeftView.show();
        mtRightView = new RightCardCView(this);
        mtRightView.show();
    }

    public void onLandlordGameOver(String c) {
        try {
            if (isPaused) {
                isPaused = false;
                clearAllQueues();
                Log.e(this.tag, "gameOver = dz");
                Message m = Message.obtain();
                m.what = 10052;
                m.obj = c;
                mainHandler.sendMessage(m);
            } else {
                Log.e(this.tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            recognizerName = intent.getStringExtra("gdate");
            extraTextC = ServiceStopper2.getContextSimpleName(this);
            // The views must exist before createHandler runs, because every message case writes to
            // them. mainHandler must exist before callbacks post to it.
            logDisplayInfo();
            if (direccionTableView == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(this.tag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + recognizerName);
        } catch (Exception e) {
            // If any startup step throws, the service tears down and stops all services.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, 3, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
        Log.e(this.tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Hides the overlays without destroying them, so resumeModules can show the same instances.
     */
    @Override
    public void pauseModules() {
        mainTableView.hide();
        mtLeftView.hide();
        mtRightView.hide();
        direccionTableView.hide();
    }

    @Override
    public void resumeModules() {
        mainTableView.show();
        mtLeftView.show();
        mtRightView.show();
        direccionTableView.show();
    }

    /**
     * Releases capture in this order: reader, then virtual display, then projection. Each is
     * nulled so a second call skips it.
     */
    @Override
    public void releaseResources() {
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
        if (direccionTableView != null) direccionTableView.detachIfAttached();
        if (mainTableView != null) mainTableView.toggle();
        if (mtLeftView != null) mtLeftView.toggle();
        if (mtRightView != null) mtRightView.dismiss();
        // Drops queued messages so none runs against the destroyed views.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }
}
