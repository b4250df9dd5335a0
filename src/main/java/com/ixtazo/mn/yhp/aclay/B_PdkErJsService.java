/*
 * Tracks a card game from recognized screen text and keeps a count of the cards still unseen. The
 * two onResult overloads clean each card string, confirm the player's own hand or filter out
 * repeated plays, and post numbered messages to the Handler built in initHandler; that handler
 * updates remainingCards and three overlay views. Message 10000 records the own hand (on a later
 * hand, only its extra cards), 10001 records one seat's play, 10002 resets after a game ends and
 * 10004 resets for a new deal. Flags such as active, ready and ignoreFlag, the text buffers and
 * remainingCards are shared by the recognition callbacks and the handler. onStartCommand must run
 * before any result arrives, since it creates the views and the handler.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.res.Configuration;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.card.view.PdkCardCounterView;
import com.ixtazo.mn.yhp.card.view.VerticalCardView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_PdkErJsService extends LaySanService {

    /**
     * Starts at totalCards and drops by one for each card value recorded from the own hand or from
     * a play; checkAllCardsPlayed looks for zero, and messages 10002 and 10004 and resetGame set
     * it back to 36.
     */
    private int remainingCards = 36;
    private final int totalCards = 36;

    private VerticalCardView recorder;
    private PopCardPlain infoPanel;
    private PdkCardCounterView cardPanel;

    private String tag = "B_PdkErJsService";

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Messages run in posting order on the looper of the thread that builds this Handler;
        // returning false also lets the Handler's own handleMessage run, which does nothing for a
        // plain Handler.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        // Runs for each confirmed hand, and again at game over in 10002, with
                        // appContext from onCreate and sourceName from the start intent.
                        AppActions.checkCardExpiry(appContext, sourceName);

                        // Arms gameOver: while this is false, a gameOver call only logs a
                        // duplicate and posts nothing.
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char[] handChars = prefixBuffer.toCharArray();
                        int handCount = handChars.length;
                        ArrayList<Integer> handValues = new ArrayList<Integer>();
                        for (char c : handChars) {
                            handValues.add(ocrEngine.toCardValue(c));
                        }

                        if (handValues.size() != 0) {

                            String handText = "";
                            // digitCodes is null on the first hand after a reset, so every value
                            // counts; otherwise it holds the earlier hand and only the extra cards
                            // are counted.
                            if (digitCodes == null) {
                                digitCodes = handValues;
                                for (int value : handValues) {
                                    handText += value + " ";
                                    recorder.decrementCard(value);
                                    remainingCards -= 1;
                                }
                            } else {
                                // Only the cards not already in the previous hand are the bottom cards
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int known = digitCodes.get(i);
                                    for (int j = 0; j < handValues.size(); j++) {
                                        int current = handValues.get(j);
                                        if (known == current) {
                                            // remove(j) takes an int, so it removes by index; the
                                            // break keeps one known value from matching more than
                                            // one card.
                                            handValues.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int value : handValues) {
                                    handText += value + " ";
                                    recorder.decrementCard(value);
                                    remainingCards -= 1;
                                }
                                Logger.logInfo(tag, "底牌" + handText);
                            }
                            // The counter view gets the full hand string in both branches, not
                            // just the new cards.
                            cardPanel.setFlipped(true);
                            cardPanel.countCards(prefixBuffer);
                            Logger.logInfo(tag, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());
                        }
                        break;
                    case 10001:
                        // Message text is "<seat>,<cards>"
                        String played = (String) msg.obj;
                        // Everything after the first comma is the cards, so the seat part must not
                        // contain a comma.
                        played = played.substring(played.indexOf(",") + 1);
                        // textBuffer collects every play of the game; CardRules.isNewPlay,
                        // checkAllCardsPlayed and the game-over log all read it.
                        textBuffer = textBuffer + played;
                        char[] playedChars = played.toCharArray();
                        ArrayList<Integer> playedValues = new ArrayList<Integer>();
                        for (char c : playedChars) {
                            playedValues.add(ocrEngine.toCardValue(c));
                        }
                        String playedText = "";
                        for (int value : playedValues) {
                            playedText += value + " ";
                            recorder.decrementCard(value);
                            remainingCards -= 1;
                        }
                        cardPanel.countCards(played);

                        String message = (String) msg.obj;
                        String seat = message.substring(0, message.indexOf(","));
                        char[] nameChars = played.toCharArray();
                        ArrayList<String> cardNames = new ArrayList<String>();
                        for (char c : nameChars) {
                            cardNames.add(ocrEngine.toCardName(c));
                        }
                        String namesText = "";
                        for (String name : cardNames) {
                            namesText += name;
                        }
                        // Only plays from the seat named pop reach the info panel, on its left
                        // side.
                        if (seat.equals("pop")) {
                            infoPanel.appendText(namesText, "left");
                        }
                        Logger.writeLog("C_" + seat + "=" + namesText + ", SY=" + remainingCards);

                        Logger.logInfo(tag, seat + "?出：" + namesText + " ，余：" + remainingCards);
                        break;
                    case 10002:
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Clears everything the hand used, so onResult no longer forwards plays
                        // and a new hand must pass the three-read confirmation again.
                        ready = active = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = totalCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        leftBuffer = aliasBuffer = pendingText = "";
                        leftPrev = leftPrev2 = leftLast = "";
                        rightPrev = rightPrev2 = rightLast = "";

                        lastText = "";
                        recorder.setCardType(recognizerType);
                        cardPanel.setFlipped(true);
                        infoPanel.clearText();
                        resultBuffer = "";
                        resetSwipeState();

                        AppActions.checkCardExpiry(appContext, sourceName);

                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = totalCards;
                        textBuffer = "";
                        hasEmark = false;
                        // Unlike 10002, the confirmation buffers are kept and pendingText takes
                        // leftLast's value; ready becomes true, so plays are accepted once the
                        // next hand is confirmed and active is set.
                        pendingText = rightLast = leftLast;
                        ready = enabled = true;

                        lastText = "";
                        recorder.setCardType(recognizerType);
                        cardPanel.setFlipped(true);
                        infoPanel.clearText();
                        break;
                }
                return false;
            }
        });
    }

    public void onResult(String cards) {

        // The characters 3, 4 and 5 are dropped before any length check, so the 13 below counts
        // only the characters that remain.
        cards = cards.replaceAll("3", "").replaceAll("4", "").replaceAll("5", "");
        // Readings of ten characters or fewer are ignored entirely, including by the log below.
        if (cards.length() > 10) {

            if (cards.length() == 13) {
                // A hand counts once it was read the same three times in a row and differs from the current one
                boolean confirmed = false;
                // Trace for a hand X: the first read sets aliasBuffer to X, the second sets
                // leftBuffer to X, and the third finds both equal and confirms, provided
                // pendingText is not already X; a differing read in between only replaces
                // aliasBuffer.
                if (aliasBuffer.equals(cards)) {
                    if (leftBuffer.equals(cards)) {
                        if (!pendingText.equals(cards)) {
                            confirmed = true;
                        }
                    } else {
                        leftBuffer = cards;
                    }
                } else {
                    aliasBuffer = cards;
                }
                if (confirmed) {
                    // A confirmed hand starts a new one while none is active; while one is active,
                    // a confirmed hand of the recorded length ends the game instead.
                    if (!active) {
                        resultLength = cards.length();
                        active = true;
                        // pendingText then keeps this same reading from confirming again.
                        pendingText = cards;
                        markIfE(cards);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cards;
                        handler.sendMessage(msg);
                    } else {
                        Logger.writeLog("新的手牌22：" + cards + ",result=" + cards.length() + ",SelfcardNum=" + resultLength);
                        if (cards.length() == resultLength) {
                            gameOver();
                        }
                    }
                }
            }

            // Logs each distinct reading once: lastText suppresses repeats and pendingText
            // suppresses the current hand.
            if (!cards.equals(pendingText) && !cards.equals(lastText)) {
                String message = "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + pendingText + ",oldLen="
                        + pendingText.length();
                Log.e("提示——", message);
                Logger.writeLog(message);
                lastText = cards;
            }
        }

    }

    public void onResult(String seat, String cards) {
        cards = cards.replaceAll("3", "").replaceAll("4", "").replaceAll("5", "");
        // Plays are ignored until a hand is active and ready is set, which message 10004 does.
        if (active && ready) {
            // leftBuffer, the twice-read hand from the single-argument onResult, and textBuffer,
            // all plays so far, go with the new reading to CardRules.isNewPlay as a gate.
            if (CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {

                String swiped = recognizeSwipe(seat, cards);
                // A result made only of spaces passes this check but is dropped after trim.
                if (swiped.length() > 0) {

                    swiped = swiped.trim();
                    if (swiped.length() != 0) {
                        markIfE(swiped);
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        // The seat goes first because the handler splits on the first comma.
                        msg.obj = seat + "," + swiped;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    public void gameOver() {

        try {
            // ignoreFlag is cleared before posting, so repeated calls for the same finished hand
            // post 10002 only once until 10000 sets the flag again.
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

    public void checkAllCardsPlayed() {
        // The listed counts add up to 36, matching totalCards; the check runs over every played
        // card followed by the own hand.
        if (remainingCards == 0 && active
                && ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0)) {
            gameOver();
        }

    }

    public void initViews() {
        // Each view takes this service as its context; recorder gets recognizerType here and again
        // on every reset.
        recorder = new VerticalCardView(this);
        recorder.setCardType(recognizerType);
        recorder.show();

        cardPanel = new PdkCardCounterView(this);
        cardPanel.show();

        infoPanel = new PopCardPlain(this);
        infoPanel.show();
    }

    public void resetGame() {
        // Unlike message 10002, this runs on the caller's thread and does not itself clear
        // textBuffer, prefixBuffer or ignoreFlag.
        clearAllQueues();
        resetState();
        ready = active = false;
        digitCodes = null;
        remainingCards = totalCards;
        leftBuffer = aliasBuffer = pendingText = "";
        leftPrev = leftPrev2 = leftLast = "";
        rightPrev = rightPrev2 = rightLast = "";

        recorder.setCardType(recognizerType);
        cardPanel.setFlipped(true);
        infoPanel.clearText();
    }

    public void pauseModules() {
        // Only hides the three overlays; game state is not touched.
        cardPanel.hide();
        infoPanel.hide();
        recorder.hide();
    }

    public void resumeModules() {
        cardPanel.show();
        infoPanel.show();
        recorder.show();
    }

    public void release() {
        // resetGame uses all three views without null checks, so it runs only once they and the
        // handler exist.
        if (recorder != null && cardPanel != null && infoPanel != null && handler != null) {
            resetGame();
        }
        // Each capture object is closed and set to null, so a second release call skips it.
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
        if (recorder != null) {
            recorder.toggle();
        }
        if (cardPanel != null) {
            cardPanel.toggle();
        }
        if (infoPanel != null) {
            infoPanel.toggle();
        }
        if (handler != null) {
            // A null token removes every pending callback and message, so no queued 10000 to 10004
            // runs after release.
            handler.removeCallbacksAndMessages(null);
        }

        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    /** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
    public void switchToLandscape() {
        // A copy is changed so the current Configuration object stays as it is;
        // onConfigurationChanged is then called directly rather than by a real rotation.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        onConfigurationChanged(config);
    }

    /** 悬浮窗点击切换竖屏：按该方向走子类的横竖屏切换 */
    public void switchToPortrait() {
        // Same as switchToLandscape, with the portrait value.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        onConfigurationChanged(config);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // appContext is what checkCardExpiry receives in messages 10000 and 10002.
        appContext = this;

        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        // 服务每次启动的时候调用
        super.onStartCommand(intent, flags, startId);

        // Any exception here, including one from a null intent, stops all services instead of
        // leaving a half-started capture.
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            // sourceName is later passed to checkCardExpiry.
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);
            startForegroundCapture();
            // Views are created only on the first start, so repeated start commands add no
            // overlays; initHandler still builds a new Handler each time.
            if (recorder == null) {
                initViews();
            }
            logScreenInfo();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceStopper2.stopAllServices(this);
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
