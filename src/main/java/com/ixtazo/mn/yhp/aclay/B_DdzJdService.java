/*
 * Tracks one card round from text read off the screen and keeps four overlay views in step with
 * it. The recognition callbacks post numbered messages to the handler built in initHandler:
 * onResult posts for the own hand, and onData and onJokerBomb post for cards played by the left
 * and right seats. All counting, buffer resets and view updates happen in that handler, on the
 * thread whose looper it was built on. The flags active, ready and roundStarted, together with
 * string buffers from the parent service, decide which callbacks may post. onStartCommand must run
 * first, since it builds the views once and builds the handler on every start.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.helper.PrefsHelper;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 向上家和下家展示出牌信息。
 */

public class B_DdzJdService extends LaySanService {

    /**
     * 剩余牌计数
     */
    private CardRecorderView deck;
    /**
     * 展示手中的牌。
     */
    private CardHandView display;
    /**
     * 左右两边的牌。
     */
    private RecordView leftSeat;
    /**
     * Overlay that receives the right seat's played cards; leftSeat receives the left seat's.
     */
    private RightCardView rightSeat;
    /**
     * Cards not yet seen this round. Each recognised card in messages 10000 and 10001 subtracts
     * one, and checkEndOfRound treats zero as a possible end.
     */
    protected int remaining = 54;
    private String tag = "B_DdzJdService";
    /**
     * Value that remaining is restored to by every reset path.
     */
    private int initialCount = 54;
    private int mode = 1;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Every state change of a round runs in this callback, so the callbacks only post codes:
        // 10000 for a confirmed hand, 10001 for a play, 10004 for new bottom cards, 10002 for the
        // end of a round, and 10052 for an end of round followed at once by a new 20-card round.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 10000:

                        AppActions.checkCardExpiry(appContext, sourceName);
                        roundStarted = true;
                        final String sp = (String) message.obj;
                        // prefixBuffer keeps the full hand so checkEndOfRound can join it with the
                        // played text.
                        prefixBuffer = sp;
                        char[] pastedText = sp.toCharArray();
                        int savedTextLength = pastedText.length;

                        ArrayList<Integer> newDigitLists = new ArrayList<>();
                        for (char pt : pastedText) {
                            // One numeric card code per character of the hand text.
                            newDigitLists.add(ocrEngine.toCardValue(pt));
                        }
                        if (newDigitLists.size() != 0) {
                            String cacheDigitString = "";
                            // First hand of the round: every card counts. Example: a 17-character
                            // hand subtracts 17, taking remaining from 54 to 37.
                            if (digitCodes == null) {
                                digitCodes = newDigitLists;
                                for (Integer data : newDigitLists) {
                                    cacheDigitString += data + " ";
                                    deck.decrementCount(data);
                                    remaining--;
                                }
                            } else {
                                // A later hand, such as 20 cards after 17, is compared with the
                                // stored one as a multiset. Each stored code removes at most one
                                // equal code from the new list, so only the added cards are left.
                                // Example: 17 stored plus 3 new leaves 3, and remaining drops from
                                // 37 to 34.
                                for (int j = 0; j < digitCodes.size(); j++) {
                                    int oldCode = digitCodes.get(j);
                                    for (int i = 0; i < newDigitLists.size(); i++) {
                                        if (oldCode == newDigitLists.get(i)) {
                                            // The break after one removal makes duplicate ranks
                                            // cancel once per copy rather than all at once.
                                            newDigitLists.remove(i);
                                            break;
                                        }
                                    }
                                }
                                for (Integer data : newDigitLists) {
                                    cacheDigitString += data + " ";
                                    deck.decrementCount(data);
                                    remaining--;
                                }
                                Logger.logInfo(tag, "底牌" + cacheDigitString);
                            }
                            // The hand view is cleared and redrawn from the full hand text, not
                            // only from the added cards.
                            display.resetCards(true);
                            display.playCards(sp);
                            Logger.logInfo(tag, "手牌：" + sp + "," + sp.length());
                            Logger.writeLog(" FirstSp=" + sp + "," + sp.length() + ", dp=" + ready);
                        }
                        break;
                    // Posted by onData and onJokerBomb for one seat's play.
                    case 10001:
                        String w = (String) message.obj;
                        // The message text is "seat,cards", as built in onData and
                        // onJokerBomb. Everything after the first comma is the cards.
                        w = w.substring(w.indexOf(",") + 1);

                        textBuffer += w;//用于检测当前牌局结束。
                        char[] chars = w.toCharArray();
                        ArrayList<Integer> codesList = new ArrayList();
                        for (char g : chars) {
                            codesList.add(ocrEngine.toCardValue(g));
                        }
                        String strGp = "";
                        // Played cards are always subtracted, whatever the seat.
                        for (Integer data : codesList) {
                            strGp += data + " ";
                            deck.decrementCount(data);
                            remaining--;

                        }
                        display.playCards(w);
                        // message.obj still holds the whole "seat,cards" text, so the seat name is
                        // read from the part before the first comma.
                        String outPos = (String) message.obj;
                        String pl = outPos.substring(0, outPos.indexOf(","));
                        chars = w.toCharArray();
                        ArrayList<String> result = new ArrayList();
                        for (char g : chars) {
                            result.add(ocrEngine.toCardName(g));
                        }
                        String all = "";
                        for (String data : result) {
                            all += data;
                        }
                        // Only the seat names "right" and "left" reach a side panel. Any other
                        // seat value still updates the counts and the hand view but neither panel.
                        if (pl.equals("right")) {
                            rightSeat.appendText(all, "right");
                        }
                        if (pl.equals("left")) {
                            leftSeat.addRecord(all, "left");
                        }

                        Logger.writeLog("C_" + pl + "=" + all + ", SY=" + remaining);
                        Logger.logInfo(tag, pl + "?出：" + all + " ，余：" + remaining);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        // New bottom cards reset the counting state but leave roundStarted and
                        // prefixBuffer as they are. They also set ready, so onData may post plays.
                        active = false;
                        digitCodes = null;
                        remaining = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        ready = enabled = true;
                        // Chained assignment: pendingText and leftLast both take rightLast's
                        // value.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        deck.initCounts(recognizerType);
                        display.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        lastFrameTime = System.currentTimeMillis();
                        break;
                    case 10002:
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Full reset, shared with 10052. Every flag is cleared, so onData and
                        // onJokerBomb post nothing until active and ready are both set again.
                        roundStarted = ready = active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        leftBuffer = aliasBuffer = pendingText = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        deck.initCounts(recognizerType);
                        display.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10052:
                        // The 20-character hand that ended the previous round.
                        String g2 = (String) message.obj;
                        Logger.writeLog("getDz Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "getDzs:: " + textBuffer.length() + "，" + textBuffer + "," + g2);
                        roundStarted = ready = active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        leftBuffer = aliasBuffer = pendingText = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        deck.initCounts(recognizerType);
                        display.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        // active was cleared just above, so startLandlordRound accepts the
                        // 20-character text and posts a fresh 10000 for it.
                        startLandlordRound(g2);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; the plain
                // Handler built here does nothing in it.
                return false;
            }
        });

    }

    @Override
    public void setMode(int i) {
        if (mode == i) return;
        mode = i;
    }
    @Override
    public void onResult(String sp) {
        // Readings of 15 characters or fewer are ignored entirely, including the logging below.
        if (sp.length() > 15) {
            boolean confirmed = false;
            // A reading counts only after the same 17- or 20-character string arrives three times
            // in a row. The first arrival sets aliasBuffer, the second sets leftBuffer, and the
            // third sets confirmed, unless the string equals pendingText. Any different 17 or 20 reading
            // restarts the sequence. Readings of 16, 18 or 19 characters leave the buffers
            // untouched.
            if (sp.length() == 17 || sp.length() == 20) {
                if (aliasBuffer.equals(sp)) {
                    if (leftBuffer.equals(sp)) {
                        if (!pendingText.equals(sp)) confirmed = true;
                    } else leftBuffer = sp;
                } else {
                    aliasBuffer = sp;
                }
                if (confirmed) {

                    // With no round yet, the confirmed reading becomes the hand. A 20-card hand
                    // also sets ready at once, so onData can post plays without waiting for
                    // requestBottomCards.
                    if (!active) {
                        resultLength = sp.length();
                        active = true;
                        pendingText = sp;
                        markIfE(sp);
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = sp;
                        handler.sendMessage(message);
                        if (sp.length() == 20) ready = true;
                    } else {
                        if (matchesLength(sp, 17, 20)) {
                            if (isLengthMatch(sp, 17, 20)) {
                                Logger.writeLog("—NEWSP：SAMES\n\r");
                                Log.e("提示——", "同一局," + sp + "," + resultLength);

                            } else {
                                Log.e("提示—1—", "地主局," + sp + "," + sp.length());
                                if (sp.length() == 20) {

                                    endRoundWithBottom(sp);
                                } else {
                                    endRound();
                                }
                            }
                        }
                    }
                }
            }


            // lastText keeps the same new reading from being logged more than once in a row.
            if (!sp.equals(pendingText) && !sp.equals(lastText)) {

                String s = "sanDdz—FindSP：" + sp + ",newLen=" + sp.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", s);
                Logger.writeLog(s);
                lastText = sp;
            }
        }
    }

    @Override
    public void onData(String seat, String cards) {
        // Plays are accepted only during an active round after ready is set, and only when
        // CardRules.isNewPlay accepts the cards against leftBuffer and textBuffer.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {
            final String newSwipeText = recognizeSwipe(seat, cards);

            if (newSwipeText.length() > 0) {
                String newItemTemp = newSwipeText.trim();
                // Text made only of spaces is dropped.
                if (newItemTemp.length() == 0) return;

                markIfE(newItemTemp);
                Message message = Message.obtain();
                message.what = 10001;
                // Seat and cards are joined with a comma; handler case 10001 splits them at the
                // first comma.
                message.obj = seat + "," + newItemTemp;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void setGameStarted(boolean started) {

        // Only a start triggers the bottom-card request; false does nothing.
        if (started) {
            requestBottomCards();
        }
    }
    @Override
    public void requestBottomCards() {
        try {
            // ready doubles as a guard. Once it is set, repeated calls do nothing until an
            // end-of-round reset or reset clears it.
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    // Sleeps on the calling thread for 1000 to 2000 ms before the reset is posted.
                    // The length is chosen from resultBuffer and candidateText.
                    Thread.sleep(1600);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200);
                } else if (candidateText.contains("Child_JjWx_DdzService")) {
                    Thread.sleep(2000);
                } else {
                    Thread.sleep(1000);
                }

                // Set before the message is posted; handler case 10004 sets it again.
                ready = true;
                Message message = Message.obtain();
                message.what = 10004;//获取底牌了。
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            // An interrupted sleep lands here before ready is set, so no 10004 is posted and ready
            // stays false.
            e.printStackTrace();
        }
    }
    @Override
    public void startLandlordRound(String text) {
        // Only a 20-card hand can start a round here. Setting leftBuffer and aliasBuffer to the
        // text makes onResult treat it as already seen.
        if (!active && text.length() == 20) {
            resultLength = text.length();
            Log.e("提示—2—", "地主局," + text + "," + resultLength);
            leftBuffer = text;
            aliasBuffer = text;
            resultLength = text.length();
            active = true;
            pendingText = text;
            ready = true;
            markIfE(text);
            Message message = Message.obtain();
            message.what = 10000;
            message.obj = text;
            handler.sendMessage(message);
        }
    }


    /**
     * Only the first call after a hand starts posts 10002. roundStarted is set in handler case
     * 10000 and cleared here, so later calls only log.
     */
    public void endRound() {
        try {

            if (roundStarted) {
                roundStarted = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);

            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same guard as endRound, but it posts 10052 with the new 20-character hand. The handler then
     * resets and starts a round from that hand.
     */
    public void endRoundWithBottom(String dz) {
        try {

            if (roundStarted) {
                roundStarted = false;
                clearAllQueues();
                Log.e(tag, "gameOver = dz");
                Message message = Message.obtain();
                message.what = 10052;
                message.obj = dz;
                handler.sendMessage(message);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void checkEndOfRound() {
        // The end check runs only while a round is active and after every card has been
        // subtracted.
        if (remaining == 0 && active) {
            // The combined played and hand text is checked against fourteen counts, thirteen 4s
            // and one 2. These sum to 54, the same as initialCount.
            if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                endRound();
            }
        }
    }

    @Override
    public void onJokerBomb(String type) {
        // hasEmark lets this post at most one 10001 per round; the 10002, 10004 and 10052 resets
        // clear it.
        if (active && ready && !hasEmark) {
            hasEmark = true;
            Log.e(tag, "出王炸" );
            Message message = Message.obtain();
            message.what = 10001;
            // The type takes the seat position in the "seat,cards" text, and the cards are "EE".
            message.obj = type + ",EE";
            handler.sendMessage(message);
        }
    }
    @Override
    public void initComponents() {
        // Card counts are seeded from recognizerType here and again on every reset.
        deck = new CardRecorderView(this);
        deck.initCounts(recognizerType);
        deck.show();

        display = new CardHandView(this);
        display.show();

        leftSeat = new RecordView(this);
        leftSeat.show();

        rightSeat = new RightCardView(this);
        rightSeat.show();
    }

    @Override
    protected void handleFatalError(String reason) {
        // Resources are released first, then the services are stopped and the reason is logged.
        releaseResources();
        ServiceStopper2.stopAllServicesWithLog(this, "" + reason);
        Logger.writeLog("—异常关闭：" + reason + "\n\r");
    }

    public void reset() {
        clearAllQueues();
        resetState();

        // Clears the same round flags and buffers as handler case 10002, but does it directly on
        // the calling thread without posting a message.
        ready = active = false;

        /**底牌为空,及本次识别到的公共牌。*/
        digitCodes = null;

        /**计数复位*/
        remaining = initialCount;

        /**上一局的牌。*/
        pendingText = "";

        leftBuffer = "";

        aliasBuffer = "";

        leftLast = "";
        leftPrev2 = "";
        leftPrev = "";

        rightLast = "";
        rightPrev2 = "";
        rightPrev = "";

        /**记录牌的变量，清空即可。*/
        if (deck != null) deck.initCounts(recognizerType);
        // Views are checked for null because reset runs through releaseResources. That can happen
        // from handleFatalError or onDestroy before initComponents has built them.
        if (display != null) display.resetCards(true);

        if (leftSeat != null) leftSeat.clearText();
        if (rightSeat != null) rightSeat.clearText();
    }

    @Override
    public void pauseModules() {
        // No null checks here: the views must already exist from initComponents.
        display.hide();
        leftSeat.hide();
        rightSeat.hide();
        deck.hide();
    }

    @Override
    public void resumeModules() {
        display.show();
        leftSeat.show();
        rightSeat.show();
        deck.show();
    }
    @Override
    public void releaseResources() {
        reset();

        // 关闭权限截屏的释放资源
        if (imageReader != null) {
            // Each capture object is set to null after release, so a repeated call skips it.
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

        if (deck != null) {
            deck.toggle();
        }

        if (display != null) {
            display.toggle();
        }

        if (leftSeat != null) {
            leftSeat.toggle();
        }

        if (rightSeat != null) {
            rightSeat.dismiss();
        }

        if (handler != null) {
            // Dropping every queued message keeps a pending 10000 or 10001 from running against
            // the reset state.
            handler.removeCallbacksAndMessages(null);
        }

        if (started) notifier.stopForegroundService(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        expectedCount = 2;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            if (intent != null) {
                // The source values come from the start intent's extras. A null intent falls back
                // to values stored in preferences.
                sourceKey = intent.getStringExtra("exec");
                sourceName = intent.getStringExtra("gdate");
            } else {
                sourceKey = PrefsHelper.getCurrentGameName(this);
                sourceName = PrefsHelper.getLastX1(this);
            }

            candidateText = ServiceStopper2.getContextSimpleName(this);
            startForegroundCapture();
            // Views are built only on the first start, while the handler is rebuilt on every
            // start.
            if (deck == null) {
                initComponents();
            }
            logScreenInfo();
            initHandler();
        } catch (Exception e) {
            // Any failure during start releases everything and stops the services.
            handleFatalError(e.toString());
            e.printStackTrace();
        }
        return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
    }
}
