/*
 * Keeps a running count of the cards in one round of a card game as they are read from the screen,
 * and shows the results on four overlay panels. Recognition callbacks (updateHandCards,
 * updateOutCards, checkGameOver) decide what a read means and post numbered messages to a Handler.
 * The Handler's callback then changes the counts and the panels: 10000 records the hand, 10001
 * records a played group, 10002 ends the round, and 10004 does a partial reset. State shared
 * between the callbacks and the Handler includes remainingCount, digitCodes, textBuffer and the
 * string buffers that debounce reads. The callbacks dereference handler and the panels, so
 * onStartCommand must have created them first.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_PdkSirService
        extends LaySanService {
    /**
     * Receives the hand text and every played group through recordCards. Every reset path clears
     * it with resetWithVariant.
     */
    private CardRecorderView handPanel;
    private CardCounterView deck;

    /**
     * Drops by one for each card value removed from the deck in messages 10000 and 10001. The
     * reset paths restore it to totalCount, and checkGameOver treats zero as the point at which to
     * test for the end of the round.
     */
    private int remainingCount = 48;

    /**
     * The value that remainingCount goes back to in 10002, 10004 and resetGame.
     */
    private int totalCount = 48;

    private FourLeftCardView outPanel;
    private VoutFourRightView popPanel;

    private String tag = "B_PdkSirService";
    /**
     * Passed to handPanel.resetWithVariant by the reset paths. Message 10000 passes the literal 0
     * instead.
     */
    private int resetValue = 0;


    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the looper of the thread that calls initHandler, so every
        // case below runs one at a time on that thread. Each start of the service replaces the
        // handler.
        handler =
                new android.os.Handler(new android.os.Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case 10000: {
                                // Setting ignoreFlag arms onGameOver, so the round can end only
                                // after a hand has been recorded.
                                AppActions.checkCardExpiry(appContext, sourceName);
                                ignoreFlag = true;

                                String newHand = (String) msg.obj;
                                // Kept so that checkGameOver can append the hand to textBuffer
                                // when it checks the card counts.
                                prefixBuffer = newHand;
                                char[] train = newHand.toCharArray();
                                int trainLength = train.length;
                                ArrayList<Integer> moments = new ArrayList<>();
                                for (char digit : train) {
                                    // Converts each character to an int through ocrEngine. The
                                    // list keeps one entry per character, duplicates included.
                                    int activationTime = ocrEngine.toCardValue(digit);
                                    moments.add(activationTime);
                                }
                                if (moments.size() != 0) {
                                    String printStr = "";
                                    // The first hand of a round has every card counted as removed.
                                    // A later hand only counts the values missing from the
                                    // previous list.
                                    if (digitCodes == null) {
                                        digitCodes = moments;
                                        for (int digitCode : moments) {
                                            printStr += digitCode + " ";
                                            deck.removeCard(digitCode);
                                            remainingCount--;
                                        }
                                    } else {
                                        // only the cards not already known are new
                                        for (int i = 0; i < digitCodes.size(); i++) {
                                            int digitCode = digitCodes.get(i);
                                            // Removes only the first matching entry for each known
                                            // code, so this is a multiset difference. For example,
                                            // digitCodes [3,3,5] and moments [3,3,5,9] leave [9],
                                            // so one card is removed and remainingCount drops by
                                            // 1.
                                            for (int j = 0; j < moments.size(); j++) {
                                                int NumCode = moments.get(j);
                                                if (digitCode == NumCode) {
                                                    moments.remove(j);
                                                    break;
                                                }
                                            }
                                        }
                                        for (int digitCode : moments) {
                                            printStr += digitCode + " ";
                                            deck.removeCard(digitCode);
                                            remainingCount--;
                                        }

                                        Logger.logInfo(tag, "\u5e95\u724c" + printStr);
                                    }

                                    // Clears the hand panel before the full new hand text is
                                    // recorded, so the panel shows the current hand rather than
                                    // adding to it.
                                    handPanel.resetWithVariant(true, 0);
                                    handPanel.recordCards(newHand);
                                    Logger.logInfo(tag, "\u624b\u724c\uff1a" + newHand + "," + newHand.length());
                                    Logger.writeLog(" StartS=" + newHand + ", " + newHand.length());
                                }
                                break;
                            }
                            case 10001: {
                                String newText = (String) msg.obj;
                                // msg.obj has the form "who,cards", built by updateOutCards.
                                // Everything after the first comma is the cards, and this text is
                                // appended to textBuffer for the end-of-round checks.
                                String m = newText.substring(newText.indexOf(",") + 1);
                                newText = m;
                                textBuffer += newText;
                                char[] train = newText.toCharArray();
                                ArrayList<Integer> moments = new ArrayList<>();
                                for (char digit : train) {
                                    int activationTime = ocrEngine.toCardValue(digit);
                                    moments.add(activationTime);
                                }
                                String printStr = "";
                                for (int digitCode : moments) {
                                    printStr += digitCode + " ";
                                    deck.removeCard(digitCode);
                                    remainingCount--;
                                }
                                handPanel.recordCards(newText);
                                String face = (String) msg.obj;
                                // The player label is the text before the first comma, so a label
                                // containing a comma would be cut short here.
                                String who = face.substring(0, face.indexOf(","));
                                train = newText.toCharArray();
                                ArrayList<String> moments2 = new ArrayList<>();
                                for (char digit : train) {
                                    // Card names come from the same characters as the values
                                    // above, so the value count and the name count match.
                                    String activationTime = ocrEngine.toCardName(digit);
                                    moments2.add(activationTime);
                                }
                                String printStr2 = "";
                                Iterator<String> iterator = moments2.iterator();
                                while (iterator.hasNext()) {
                                    printStr2 += iterator.next();
                                }
                                // The label "pop" goes to popPanel. Every other label goes to
                                // outPanel, together with the label.
                                if (who.equals("pop")) {
                                    popPanel.appendLabel(printStr2, "pop");
                                } else {
                                    outPanel.appendText(printStr2, who);
                                }
                                Logger.writeLog("C_" + who + "=" + printStr2 + ", SY=" + remainingCount);
                                Logger.logInfo(tag, who + "?\u51fa\uff1a" + printStr2 + " \uff0c\u4f59\uff1a" + remainingCount);
                                break;
                            }
                            case 10002:
                                Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                                Logger.logInfo(tag, "\u724c\u7ed3\u675f\u5566:: " + textBuffer.length() + "\uff0c" + textBuffer);
                                // Full end-of-round reset. This clears the debounce buffers, the
                                // read history and enabled, so the next round has to find the hand
                                // and the enable signal again.
                                active = ready = ignoreFlag = false;
                                digitCodes = null;
                                prefixBuffer = "";
                                remainingCount = totalCount;
                                textBuffer = "";
                                hasEmark = false;
                                pendingCount = 0;
                                enabled = false;
                                aliasBuffer = leftBuffer = pendingText = "";
                                leftPrev2 = leftPrev = leftLast = "";
                                rightPrev2 = rightPrev = rightLast = "";
                                lastText = "";
                                deck.resetCardCounts(recognizerType);
                                handPanel.resetWithVariant(true, resetValue);
                                outPanel.clearTexts();
                                popPanel.resetLabels();
                                resultBuffer = "";
                                resetSwipeState();
                                AppActions.checkCardExpiry(appContext, sourceName);
                                break;
                            case 10003:
                                Logger.logInfo(tag, "\u724c\u503c\u626b\u63cf:: ");
                                break;
                            case 10004:
                                Logger.writeLog("NewGetBott \n\r");
                                Logger.logInfo(tag, "\u83b7\u53d6\u5e95\u724c:: ");
                                active = false;
                                digitCodes = null;
                                remainingCount = totalCount;
                                textBuffer = "";
                                hasEmark = false;
                                // Unlike 10002, this leaves the service ready and enabled, and it
                                // keeps aliasBuffer and leftBuffer.
                                enabled = ready = true;
                                // A chained assignment: pendingText and leftLast both take the
                                // current value of rightLast.
                                pendingText = leftLast = rightLast;
                                lastText = "";
                                deck.resetCardCounts(recognizerType);

                                handPanel.resetWithVariant(true, resetValue);
                                outPanel.clearTexts();
                                popPanel.resetLabels();

                                break;
                        }
                        // Returning false lets the Handler also run its own handleMessage after
                        // this callback.
                        return false;
                    }
                });
    }

    public void updateHandCards(String rawText) {
        // All 'E' characters are removed before any length check, so they never count as cards.
        String bullets = rawText.replaceAll("E", "");
        // Reads of 8 characters or fewer are ignored completely. Only a read of exactly 12
        // characters can start or end a round.
        if (bullets.length() > 8) {
            boolean gameStart = false;
            if (bullets.length() == 12) {
                // a hand is accepted only after the same text is read in three consecutive calls
                if (aliasBuffer.equals(bullets)) {
                    if (leftBuffer.equals(bullets)) {
                        if (!pendingText.equals(bullets)) {
                            gameStart = true;
                        }
                    } else {
                        leftBuffer = bullets;
                    }
                } else {
                    aliasBuffer = bullets;
                }

                if (gameStart) {
                    // The first stable hand starts the round. pendingText records it, so later
                    // reads of the same text do not restart it.
                    if (!active) {
                        resultLength = bullets.length();
                        active = true;
                        pendingText = bullets;
                        markIfE(bullets);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = bullets;
                        handler.sendMessage(msg);
                    } else {
                        int currentLength = bullets.length();
                        // While a round is active, a different 12-character hand that reads stably
                        // three times ends the round. resultLength was set from a 12-character
                        // read, so this length check passes.
                        if (currentLength == resultLength) {
                            onGameOver();
                        }
                    }
                }

            }
            // Logs a read only when it differs from both the recorded hand and the last logged
            // read, so each change is logged once.
            if (bullets.equals(pendingText) || bullets.equals(lastText)) {
            } else {
                Log.e("\u63d0\u793a\u2014\u2014", "sanDdz\u2014FindSP\uff1a" + bullets + ",newLen=" + bullets.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length());
                Logger.writeLog("sanDdz\u2014FindSP\uff1a" + bullets + ",newLen=" + bullets.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length());
                lastText = bullets;
            }
        }
    }


    public void updateOutCards(String face, String rawText) {

        String swipe = rawText.replaceAll("E", "");
        // Played cards are accepted only during an active, ready round, and only when
        // CardRules.isNewPlay judges the read against leftBuffer and the played text so far.
        if (!active || !ready || !CardRules.isNewPlay(leftBuffer, textBuffer, swipe)) {
            return;
        }


        String s2 = recognizeSwipe(face, swipe);
        if (s2.length() > 0) {
            String s3 = s2.trim();
            // A result made only of whitespace is dropped, so no empty play reaches message 10001.
            if (s3.length() == 0) return;
            markIfE(s3);
            Message msg = Message.obtain();
            msg.what = 10001;
            // The comma here is what message 10001 splits on to separate the player label from the
            // cards.
            msg.obj = face + "," + s3;
            handler.sendMessage(msg);
        }

    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * This can be called from updateHandCards and from checkGameOver. The ignoreFlag check makes sure
     * only the first call posts message 10002. Later calls only log.
     */
    public void onGameOver() {
        try {
            if (ignoreFlag) {
                ignoreFlag = false;
                // Queues are cleared before 10002 is posted. Once ignoreFlag is false, further
                // calls reach the else branch until the next hand sets the flag again.
                clearAllQueues();
                Log.e(tag, "gameOver = " );
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);

            } else {
                Log.e(tag, "gameOver = \u91cd\u590d ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkGameOver() {
        // every card has been seen and the counts per value are complete
        if (remainingCount == 0 && active) {
            // The played cards followed by the recorded hand. The per-value counts are passed to
            // ocrEngine as given.
            String imgNo = textBuffer + prefixBuffer;
            if (ocrEngine.hasAllCardCounts(imgNo, 4, 4, 4
                    , 4, 4, 4, 4, 4, 4, 1, 1, 1
                    , 1, 0)) {
                onGameOver();
            }
        }
    }


    public void createPanels() {
        deck = new CardCounterView(this);
        // The deck counter is reset for the current recognizerType before its first show.
        deck.resetCardCounts(recognizerType);
        deck.show();

        handPanel = new CardRecorderView(this);
        handPanel.show();

        outPanel = new FourLeftCardView(this);
        outPanel.show();

        popPanel = new VoutFourRightView(this);
        popPanel.show();
    }

    public void resetGame() {
        // Unlike 10002, this leaves textBuffer, enabled and ignoreFlag unchanged.
        clearAllQueues();
        resetState();

        ready = false; active = false;
        digitCodes = null;

        remainingCount = totalCount;
        leftLast = leftPrev2 = leftPrev = leftBuffer = aliasBuffer = pendingText = "";
        rightLast = rightPrev = rightPrev2 = "";

        deck.resetCardCounts(recognizerType);
        handPanel.resetWithVariant(true, resetValue);

        outPanel.clearTexts();
        popPanel.resetLabels();
    }


    public void pauseModules() {
        handPanel.hide();
        outPanel.hide();
        popPanel.hide();
        deck.hide();
    }

    public void resumeModules() {
        handPanel.show();
        outPanel.show();
        popPanel.show();
        deck.show();
    }

    public void releaseAll() {
        // resetGame dereferences all four panels, so it runs only when each of them exists.
        if (deck != null && handPanel != null && outPanel != null && popPanel != null) {
            resetGame();
        }

        // The capture objects are closed in the order reader, display, projection. Each one is set
        // to null so that a second call skips it.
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

        if (deck != null) deck.toggle();
        if (handPanel != null) handPanel.toggle();
        if (outPanel != null) outPanel.toggle();
        if (popPanel != null) popPanel.dismiss();

        // Removes any 10000 to 10004 messages still queued, so none of them can touch the panels
        // after teardown.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (notifier != null) notifier.stopForegroundService(this);

    }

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
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        Log.e(tag, "onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseAll();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags="+flags+ " startId="+startId);

        super.onStartCommand(intent, flags, startId);
        try {
            // A null intent throws here. The catch path then releases everything and stops the
            // services.
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();

            // Panels are created only once. A later start command reuses the existing ones.
            if (deck == null) {
                createPanels();
            }

            startForegroundCapture();

            initHandler();

            Log.e(tag, "onStartCommand\uff0cstringVal=" + sourceKey + "\uff0cgtimes=" + sourceName);

        } catch (Exception e) {
            releaseAll();

            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("\u2014\u5f02\u5e38\u5173\u95ed\uff1a" + e + "\n\r");
        }
        // The return value passed on asks the system to restart the service with START_STICKY if
        // it is killed.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
