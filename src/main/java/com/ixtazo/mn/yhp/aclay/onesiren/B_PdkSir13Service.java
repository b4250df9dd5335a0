/*
 * Turns screen-recognition text from a card game into card-tracking overlays. The capture code
 * feeds hand text to updateHandCards and played-card text to updateOutCards. Those methods check
 * the text and post messages 10000 (deal), 10001 (play) or 10002 (round over) to the handler built
 * by initHandler, which must run before any message is posted. The handler runs on the thread that
 * built it and updates the four views from initTrackers, the per-round buffers and remainCount.
 * finishRound and checkRoundEnd end a round, and shutdown releases the capture objects and the
 * views.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.card.view2.CardCounterView;
import com.ixtazo.mn.yhp.card.view2.CardTrackerView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

@SuppressLint("Registered")
public class B_PdkSir13Service extends LaySanService {

    /**
     * All four overlay views are created together in initTrackers and stay null until it runs;
     * shutdown checks only discardTracker before touching all four.
     */
    private CardCounterView handTracker;
    private FourLeftCardView playRecorder;
    private VoutFourRightView discardTracker;
    private CardTrackerView dealTracker;
    private String logTag18 = "B_PdkSir13Service";
    /**
     * One is taken off for each card code removed from dealTracker in cases 10000 and 10001; it
     * returns to initialCount on 10004, 10002 and resetGame, and checkRoundEnd acts only when it
     * reaches zero.
     */
    private int remainCount = 52;
    private int initialCount = 52;
    private int unusedCount = 0;

    /** 识别开关：找到底牌区域时由 setEnabled 打开，一局结束时关闭 */
    public boolean isReady() {
        return enabled;
    }

    /** 识别线程找到底牌区域时打开 */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the handler callback can pass a Context to AppActions.checkCardExpiry.
        appContext = this;
        Log.e(logTag18, "onCreate");
    }

    //用于处理识别结果
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Built without a Looper argument, so it uses the calling thread's looper; onStartCommand
        // calls this on the service's main thread. Returning false from the callback lets
        // Handler.handleMessage run as well.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String SpiltStr;
                switch (msg.what) {
                    case 10000: // 发牌
                        //开始游戏，扫描手牌
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms finishRound, which posts 10002 only while this flag is set.
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        SpiltStr = prefixBuffer;
                        char[] prefixChars = SpiltStr.toCharArray();
                        ArrayList<Integer> initCodes = new ArrayList<>();
                        for (char ch : prefixChars) {
                            int code = ocrEngine.toCardValue(ch);
                            initCodes.add(code);
                        }

                        if (initCodes.size() != 0) {
                            String handDebug = "";
                            // On the first hand of a round, every scanned card is subtracted;
                            // later scans subtract only cards not already counted in digitCodes.
                            if (digitCodes == null) {
                                digitCodes = initCodes;
                                for (int code : digitCodes) {
                                    handDebug += (code + " ");
                                    dealTracker.removeCard(code);
                                    remainCount--;
                                }
                            } else {
                                // Each stored code cancels one equal code in the new scan.
                                // Example: digitCodes [3,3,5] and scan [3,5,5,7] leave [5,7], so
                                // remainCount drops by 2.
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int initCode = digitCodes.get(i);
                                    for (int j = 0; j < initCodes.size(); j++) {
                                        int scanCode = initCodes.get(j);
                                        //如果相等,移除该牌
                                        if (initCode == scanCode) {
                                            // Removing at j is fine only because break leaves the
                                            // inner loop at once.
                                            initCodes.remove(j);
                                            break;
                                        }
                                    }
                                }

                                for (int code : initCodes) {
                                    handDebug += (code + " ");
                                    //记牌器
                                    dealTracker.removeCard(code);
                                    remainCount--;
                                }
                                Logger.logInfo(logTag18, "底牌" + handDebug);
                            }
                            // Clears the hand view before showing the full scanned string, so old
                            // cards do not stay on screen.
                            handTracker.resetCards(true);
                            handTracker.setCards(prefixBuffer);
                            Logger.logInfo(logTag18, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());
                        }

                        break;
                    case 10004: // 获取底牌
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag18, "获取底牌:: ");
                        // Starts a fresh round: counters and buffers go back to their start
                        // values, and enabled and ready are both set so updateOutCards can act
                        // once a hand is dealt.
                        active = false;
                        digitCodes = null;
                        remainCount = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        // The chained assignment copies rightLast into leftLast and then into
                        // pendingText.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        dealTracker.setCardType(recognizerType);
                        handTracker.resetCards(true);
                        playRecorder.clearTexts();
                        discardTracker.resetLabels();

                        break;
                    case 10001: { // 出牌
                        // msg.obj is "token,cards", as built in updateOutCards. The token must not
                        // contain a comma, because the cards start after the first comma.
                        SpiltStr = (String) msg.obj;
                        int comma = SpiltStr.indexOf(",");
                        SpiltStr = SpiltStr.substring(comma + 1);
                        textBuffer = textBuffer + SpiltStr;
                        char[] cardChars = SpiltStr.toCharArray();
                        String countDebug = "";
                        ArrayList<Integer> countCodes = new ArrayList<Integer>();
                        for (char ch : cardChars) {
                            int countCode = ocrEngine.toCardValue(ch);
                            countCodes.add(countCode);
                        }

                        // Every played card is taken off the deal tracker and the remaining count,
                        // one per character.
                        for (int countCode : countCodes) {
                            countDebug += (countCode + " ");
                            dealTracker.removeCard(countCode);
                            remainCount--;
                        }
                        handTracker.setCards(SpiltStr);


                        // The token is the text before the first comma, the same split used above
                        // for the cards.
                        String pre = (String) msg.obj;
                        pre = pre.substring(0, pre.indexOf(","));

                        String valDebug2 = "";
                        char[] cardChars2 = SpiltStr.toCharArray();
                        ArrayList<String> strs = new ArrayList<>();
                        for (char ch : cardChars2) {
                            String debug = ocrEngine.toCardLabel(ch);
                            strs.add(debug);
                        }

                        for (String str : strs) {
                            valDebug2 += (str);
                        }
                        // A "pop" token sends the labels to the discard view; any other token goes
                        // to the play recorder, labelled with that token.
                        if (pre.equals("pop")) {
                            discardTracker.appendLabel(valDebug2, "pop");
                        } else {
                            playRecorder.appendText(valDebug2, pre);
                        }


                        Logger.writeLog("C_" + pre + "=" + valDebug2 + ", SY=" + remainCount);
                        Logger.logInfo(logTag18, pre + "?出：" + valDebug2 + " ，余：" + remainCount);
                        break;
                    }

                    case 10002: // 牌局结束
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag18, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);

                        // Clearing ignoreFlag makes any further finishRound call a no-op until the
                        // next 10000 message sets it again.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainCount = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        leftPrev2 = leftPrev = leftLast = "";
                        rightPrev2 = rightPrev = rightLast = "";
                        aliasBuffer = leftBuffer = pendingText = "";
                        lastText = "";
                        dealTracker.setCardType(recognizerType);
                        handTracker.resetCards(true);
                        playRecorder.clearTexts();
                        discardTracker.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();
                        // The expiry check runs at both the start and the end of each round.
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003: // 牌值扫描
                        Logger.logInfo(logTag18, "牌值扫描:: ");
                        break;


                }
                return false;
            }
        });
    }


    /**
     * Hand text counts only after all 'E' characters are stripped and more than 8 remain, and only
     * exactly 13 characters can start or end a round. Stability needs the same string on three
     * calls in a row: the first stores it in aliasBuffer, the second in leftBuffer, and the third
     * fires if it differs from pendingText. A different 13-character string restarts this
     * sequence; other lengths leave it alone.
     */
    public void updateHandCards(String text) {
        String normalized1 = text.replaceAll("E", "");
        if (normalized1.length() > 8) {
            boolean gotStable = false;
            if (normalized1.length() == 13) {
                if (aliasBuffer.equals(normalized1)) {
                    if (leftBuffer.equals(normalized1)) {
                        if (!pendingText.equals(normalized1)) {

                            gotStable = true;
                        }
                    } else {
                        leftBuffer = normalized1;
                    }
                } else {

                    aliasBuffer = normalized1;
                }
                if (gotStable) {
                    // With no round active, a stable hand starts one. While a round is active, a
                    // new stable 13-card hand of the stored length ends it.
                    if (!active) {
                        resultLength = normalized1.length();
                        active = true;
                        // Storing the hand here stops the same string from firing again on the
                        // next call.
                        pendingText = normalized1;
                        markIfE(normalized1);
                        Message newMsg = Message.obtain();
                        newMsg.what = 10000;
                        newMsg.obj = normalized1;
                        handler.sendMessage(newMsg);
                    } else if (normalized1.length() == resultLength) {
                        finishRound();
                    }
                }

            }


            // Logs only strings that differ both from the current hand and from the last string
            // logged, so a repeated read is written once.
            if (!normalized1.equals(pendingText)) {
                if (!normalized1.equals(lastText)) {
                    String log = "sanDdz—FindSP：" + normalized1 + ",newLen=" + normalized1.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                    Log.e("提示——", log);
                    Logger.writeLog(log);
                    lastText = normalized1;
                }
            }
        }

    }

    /**
     * Played-card text is used only during an active, ready round, and only when
     * CardRules.isNewPlay accepts it against the hand (leftBuffer) and everything played so far
     * (textBuffer).
     */
    public void updateOutCards(String token, String text) {
        String normalized = text.replaceAll("E", "");
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, normalized)) {
            String displayText = recognizeSwipe(token, normalized);
            // Text that is empty, or only whitespace after trimming, posts nothing.
            if (displayText.length() > 0) {
                String currentText = displayText.trim();
                if (currentText.length() != 0) {
                    markIfE(currentText);

                    Message newMsg = Message.obtain();
                    newMsg.what = 10001;
                    // Builds the "token,cards" form that case 10001 splits at the first comma.
                    newMsg.obj = token + "," + currentText;
                    handler.sendMessage(newMsg);
                }
            }
        }
    }

    public void onHandChanged(boolean clear) {

    }

    public void finishRound() {
        try {
            // Guards against ending the same round twice: only the first call after a deal queues
            // 10002, and later calls just log.
            if (ignoreFlag) {
                ignoreFlag = false;
                // Pending work is cleared before the round-over message is queued.
                clearAllQueues();
                Log.e(logTag18, "gameOver = " );
                Message newMsg = Message.obtain();
                newMsg.what = 10002;
                handler.sendMessage(newMsg);
            } else {
                Log.e(logTag18, "gameOver = 重复 " );

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void checkRoundEnd() {
        // Ends the round only when every card has been counted and the played text plus the dealt
        // hand, passed to hasAllCardCounts with a fixed list of per-value counts, matches it.
        if (remainCount == 0 && active) {
            String text = textBuffer + prefixBuffer;
            boolean over = ocrEngine.hasAllCardCounts(text, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 0);
            if (over) {
                finishRound();
            }
        }
    }

    public void initTrackers() {
        dealTracker = new CardTrackerView(this);
        // The deal tracker gets the current recognizer type, the same value the reset paths set
        // again.
        dealTracker.setCardType(recognizerType);
        dealTracker.show();

        handTracker = new CardCounterView(this);
        handTracker.show();

        playRecorder = new FourLeftCardView(this);
        playRecorder.show();

        discardTracker = new VoutFourRightView(this);
        discardTracker.show();
    }

    /**
     * Returns the round to its idle state without posting a message; unlike case 10002 it leaves
     * the view objects shown.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();
        ready = active = false;
        digitCodes = null;
        remainCount = initialCount;
        pendingText = leftBuffer = aliasBuffer = leftLast = leftPrev = leftPrev2 = rightLast = rightPrev = rightPrev2 = "";
        dealTracker.setCardType(recognizerType);
        handTracker.resetCards(true);
        playRecorder.clearTexts();
        discardTracker.resetLabels();
    }

    public void pauseModules() {
        handTracker.hide();
        playRecorder.hide();
        discardTracker.hide();
        dealTracker.hide();
    }

    public void resumeModules() {
        handTracker.show();
        playRecorder.show();
        discardTracker.show();
        dealTracker.show();
    }

    public void shutdown() {
        // Resets while the views still exist, since resetGame calls into them.
        if (discardTracker != null) {
            resetGame();
        }
        // Each capture object is nulled after release, so calling shutdown a second time (from the
        // catch in onStartCommand and again from onDestroy) skips it.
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
        if (discardTracker != null) {
            dealTracker.toggle();
            handTracker.handleBack();
            playRecorder.toggle();
            discardTracker.dismiss();
        }
        // Drops queued handler messages so no pending deal or play updates views after they are
        // dismissed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so teardown happens here and not in the superclass.
        shutdown();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag18, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            if (intent != null) {
                intent.getExtras();
                // The "exec" and "gdate" extras are read only when an intent is present; on a null
                // intent the previous values stay.
                sourceKey = intent.getStringExtra("exec");
                sourceName = intent.getStringExtra("gdate");
            }
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Repeated start commands reuse the existing views instead of creating a second set.
            if (dealTracker == null) {
                initTrackers();
            }
            startForegroundCapture();
            // Creates a new handler on every start command, after capture has started.
            initHandler();

            Log.e(logTag18, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            // Any failure during startup tears everything down and stops the services, with the
            // exception text logged.
            shutdown();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // The value returned comes from a second super call, with Service.START_STICKY passed
        // where the flags argument goes.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
