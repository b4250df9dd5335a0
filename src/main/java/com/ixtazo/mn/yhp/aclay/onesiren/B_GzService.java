/*
 * Tracks the cards of one card game from text read off the screen, and shows what is left in four
 * overlay views. onResult confirms a 13-card hand and onData detects new plays. Both post coded
 * messages (10000–10004) to a Handler built in initHandler, and the Handler's callback updates the
 * shared counters, buffers and views. A hand ends when checkGameOver posts 10002, which resets
 * state for the next hand. onStartCommand builds the views and the handler, and releaseResources
 * tears them down.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.app.Service;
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
import com.ixtazo.mn.yhp.gz.view.GzBoardView;
import com.ixtazo.mn.yhp.gz.view.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_GzService extends LaySanService {
    protected int cardsPerHand = 32;
    private String logTag17 = "B_GzService";
    /**
     * Starts at 52 and drops by one for each card value removed from handTracker. It is reset from
     * initialCards whenever a hand ends or restarts.
     */
    protected int remainingCards = 52;
    private int initialCards = 52;
    /**
     * Passed to cardDisplay.setSeason on every reset. Only the first hand message (10000) uses a
     * literal 0 instead.
     */
    private int startIndex = 0;
    private GzBoardView cardDisplay;
    private FourLeftCardView playRecorder;
    private VoutFourRightView popController;
    private CardCounterView handTracker;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Handler(Callback) binds to the Looper of the calling thread. initHandler runs from
        // onStartCommand, which is on the service's main thread, so all view updates below happen
        // there whatever thread posted the message. Calling it again replaces the handler, and
        // messages already queued on the old one are not moved across.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: {
                        // 识别到手牌
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms checkGameOver, so that exactly one 10002 is sent per recognised
                        // hand.
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char[] chars = prefixBuffer.toCharArray();
                        int outNum = chars.length;
                        // Each character of the message becomes one card value, so a 13-character
                        // hand yields 13 entries.
                        ArrayList<Integer> list = new ArrayList<>();
                        for (char aChar : chars) {
                            list.add(ocrEngine.toCardValue(aChar));
                        }
                        int len = list.size();
                        if (len != 0) {
                            String str2 = "";
                            // When no earlier values are stored, this is the first read of the
                            // hand. Every value is removed from the tracker, so 13 cards take
                            // remainingCards from 52 to 39.
                            if (digitCodes == null) {
                                digitCodes = list;
                                for (int num : list) {
                                    str2 += num + " ";
                                    handTracker.removeCard(num);
                                    remainingCards--;
                                }
                            } else {
                                int other;
                                int code;
                                int size1 = digitCodes.size();
                                // Removes from the new list one occurrence of each stored value,
                                // leaving only the extra cards. For example, stored [3,5,5] and
                                // new [3,5,5,7] leave [7], so only one card is deducted. The break
                                // makes a duplicate value consume only one match.
                                for (int i = 0; i < size1; i++) {
                                    code = digitCodes.get(i);
                                    for (int j = 0; j < list.size(); j++) {
                                        other = list.get(j);
                                        if (code == other) {
                                            list.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int num : list) {
                                    str2 += num + " ";
                                    handTracker.removeCard(num);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag17, "底牌" + str2);
                            }
                            cardDisplay.setSeason(true, 0);
                            cardDisplay.playCards(prefixBuffer);
                            Logger.logInfo(logTag17, "手牌：" + prefixBuffer + "," + outNum);
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + outNum);
                        }
                        break;
                    }
                    case 10001: {
                        // 出牌，消息格式为 "位置,牌"
                        String msg1 = (String) msg.obj;
                        int intliOut = msg1.indexOf(",");
                        String bomb = msg1.substring(intliOut + 1);
                        // Accumulates every played card character of the hand. checkEndOfRound and
                        // the 10002 log read this buffer.
                        textBuffer += bomb;
                        char[] chars = bomb.toCharArray();
                        ArrayList<Integer> list = new ArrayList<>();
                        for (char aChar : chars) {
                            list.add(ocrEngine.toCardValue(aChar));
                        }
                        String omName1 = "";
                        for (int num : list) {
                            omName1 += num + " ";
                            handTracker.removeCard(num);
                            remainingCards--;
                        }
                        cardDisplay.playCards(bomb);
                        String msg2 = (String) msg.obj;
                        String omName = msg2.substring(0, msg2.indexOf(","));
                        chars = bomb.toCharArray();
                        ArrayList dres = new ArrayList();
                        // This second pass maps the same characters to display names rather than
                        // values, and concatenates them into result.
                        for (char aChar : chars) {
                            dres.add(ocrEngine.toCardName(aChar));
                        }
                        String result = "";
                        Iterator iterator = dres.iterator();
                        while (iterator.hasNext()) {
                            result += (String) iterator.next();
                        }
                        // Plays from "pop" go to popController, and every other seat is appended
                        // to playRecorder under its own name.
                        if (omName.equals("pop")) {
                            popController.appendLabel(result, "pop");
                        } else {
                            playRecorder.appendText(result, omName);
                        }
                        Logger.writeLog("C_" + omName + "=" + result + ", SY=" + remainingCards);
                        Logger.logInfo(logTag17, omName + "?出：" + result + " ，余：" + remainingCards);
                        break;
                    }
                    case 10002: {
                        // 牌局结束
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag17, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Clears every per-hand flag and buffer, so the next 13-card reading that
                        // passes onResult is treated as a fresh hand.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = leftBuffer = pendingText = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        // Refills the tracker before the views are cleared, so the next hand's
                        // deductions start from a full count.
                        handTracker.initCounts(recognizerType);
                        cardDisplay.setSeason(true, startIndex);
                        playRecorder.clearTexts();
                        popController.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();

                        AppActions.checkCardExpiry(appContext, sourceName);

                        break;
                    }
                    case 10003: {
                        // 牌值扫描
                        Logger.logInfo(logTag17, "牌值扫描:: ");
                        break;
                    }
                    case 10004: {
                        // 获取底牌
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag17, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        // The chained assignment copies rightLast into both leftLast and
                        // pendingText, so pendingText no longer matches a previous hand unless
                        // rightLast did.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        handTracker.initCounts(recognizerType);
                        cardDisplay.setSeason(true, startIndex);
                        playRecorder.clearTexts();
                        popController.resetLabels();
                        break;
                    }
                }
                // Returning false tells the Handler the callback did not consume the message.
                return false;
            }
        });
    }

    /**
     * Strips every 'E' first, so length checks count only real card characters. A reading must be
     * longer than 8 characters to be logged. It must be exactly 13 characters to be considered a
     * hand.
     */
    public void onResult(String text) {
        boolean valid;
        String noE = text.replaceAll("E", "");
        int len = noE.length();
        if (len > 8) {
            if (len == 13) {
                // 连续三次识别结果相同才确认为新手牌
                if (!aliasBuffer.equals(noE)) {
                    aliasBuffer = noE;
                    valid = false;
                } else if (!leftBuffer.equals(noE)) {
                    leftBuffer = noE;
                    valid = false;
                } else {
                    valid = !pendingText.equals(noE);
                }
                if (valid) {
                    // While no hand is active, a confirmed reading starts one. When a hand is
                    // active, a different confirmed 13-card reading is taken as a new deal and
                    // ends the current hand instead.
                    if (!active) {
                        resultLength = noE.length();
                        active = true;
                        pendingText = noE;
                        markIfE(noE);
                        Message m = Message.obtain();
                        m.what = 10000;
                        m.obj = noE;
                        handler.sendMessage(m);
                    } else {
                        // resultLength was set from a 13-character reading, so this holds for
                        // every reading that reaches it.
                        if (noE.length() == resultLength) {
                            checkGameOver();
                        }
                    }
                }
            }

            // Logs each new distinct reading once. lastText suppresses repeats, and the held hand
            // is never logged.
            if (!noE.equals(pendingText) && !noE.equals(lastText)) {
                String msg = "sanDdz—FindSP：" + noE + ",newLen=" + noE.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", msg);
                Logger.writeLog(msg);
                lastText = noE;
            }
        }
    }

    public void onData(String position, String text) {
        String noE = text.replaceAll("E", "");

        // Plays are reported only after a hand is confirmed (active) and ready is set. The 10004
        // message sets ready, and a reset clears it. CardRules.isNewPlay must also accept the
        // reading against leftBuffer and the cards played so far.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, noE)) {
            String newPart = recognizeSwipe(position, noE);
            if (newPart.length() > 0) {
                String trimmed = newPart.trim();
                // Whitespace-only results from recognizeSwipe are dropped, so no empty play
                // reaches the handler.
                if (trimmed.length() != 0) {
                    markIfE(trimmed);
                    Message m = Message.obtain();
                    m.what = 10001;
                    m.obj = position + "," + trimmed;
                    handler.sendMessage(m);
                }
            }
        }
    }

    public void setGameStarted(boolean started) {
    }


    public void checkGameOver() {
        try {
            // The flag is set only by message 10000. The first call after a hand posts 10002 and
            // clears the flag. Later calls only log a repeat until the next hand is recognised.
            if (ignoreFlag) {
                ignoreFlag = false;
                // Queues are cleared before 10002 is posted, so readings taken before the end of
                // the hand are not processed after the reset.
                clearAllQueues();
                Log.e(logTag17, "gameOver = ");
                Message m = Message.obtain();
                m.what = 10002;
                handler.sendMessage(m);
            } else {
                Log.e(logTag17, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears a seat's three history strings only when its latest text is shorter than 3
     * characters. Longer text is kept. Any orientation other than "left", "right" or "pop" is
     * ignored.
     */
    public void clearPending(String orientation) {
        if (orientation.equals("left")) {
            if (leftLast.length() < 3) {
                leftLast = "";
                leftPrev2 = "";
                leftPrev = "";
            }
        } else if (orientation.equals("right")) {
            if (rightLast.length() < 3) {
                rightLast = "";
                rightPrev2 = "";
                rightPrev = "";
            }
        } else if (orientation.equals("pop")) {
            if (popLast.length() < 3) {
                popLast = "";
                popPrev2 = "";
                popPrev = "";
            }
        }
    }

    public void checkEndOfRound() {
        // Combines all played card characters with the current hand's characters, so the count
        // check covers every card seen this hand.
        String usheet = textBuffer + prefixBuffer;
        if (remainingCards == 0) {
            if (active) {
                // The hand ends only after all 52 deductions, while a hand is active, and when
                // hasAllCardCounts accepts the combined text against this fixed list of counts.
                if (ocrEngine.hasAllCardCounts(usheet, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 0)) {
                    checkGameOver();
                }
            }
        }
    }


    /**
     * Creates the four overlay views and shows each one. handTracker is filled for the current
     * recognizerType before it appears.
     */
    public void initComponents() {
        handTracker = new CardCounterView(this);
        handTracker.initCounts(recognizerType);
        handTracker.show();

        cardDisplay = new GzBoardView(this);
        cardDisplay.show();

        playRecorder = new FourLeftCardView(this);
        playRecorder.show();

        popController = new VoutFourRightView(this);
        popController.show();
    }

    public void resetGame() {
        // Queues are cleared before state is reset, so no reading queued earlier is applied to the
        // fresh counters.
        clearAllQueues();

        resetState();

        // Clearing ready and active blocks onData until a new hand is confirmed and 10004 sets
        // ready again.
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
        handTracker.initCounts(recognizerType);
        cardDisplay.setSeason(true, startIndex);
        playRecorder.clearTexts();
        popController.resetLabels();
    }

    /**
     * Only hides the views. State and counters are kept, so resumeModules shows them unchanged.
     */
    public void pauseModules() {
        cardDisplay.hide();
        playRecorder.hide();
        popController.hide();
        handTracker.hide();
    }

    public void resumeModules() {
        cardDisplay.show();
        playRecorder.show();
        popController.show();
        handTracker.show();
    }




    public void releaseResources() {
        // resetGame uses all four views, so the reset runs only when each one exists, for example
        // after initComponents succeeded.
        if (handTracker != null && cardDisplay != null && playRecorder != null && popController != null) {
            resetGame();
        }

        // Capture objects are released reader first, then the virtual display, then the
        // projection. Each one is nulled, so a second call skips it.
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

        if (handTracker != null) {
            handTracker.toggle();
        }
        if (cardDisplay != null) {
            cardDisplay.toggle();
        }
        if (playRecorder != null) {
            playRecorder.toggle();
        }
        if (popController != null) {
            popController.dismiss();
        }

        // Dropping all pending messages keeps handler cases from running against views that were
        // just closed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is passed to AppActions.checkCardExpiry in the 10000 and 10002 cases.
        appContext = this;
        Log.e(logTag17, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag17, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // The "exec" and "gdate" extras are stored for later use. sourceName is passed to
            // checkCardExpiry.
            sourceKey = intent.getStringExtra("exec");

            sourceName = intent.getStringExtra("gdate");

            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();

            // Views are created only on the first start. Later start commands reuse them but
            // rebuild the handler.
            if (handTracker == null) {
                initComponents();
            }
            startForegroundCapture();

            initHandler();
            Log.e(logTag17, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
