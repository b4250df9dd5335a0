/*
 * Tracks a three-seat landlord card game from recognized card text and shows the state in four
 * overlay views. onResult takes whole-hand strings of 16 or 20 characters, and onData takes one
 * seat's play. Each posts a numbered message to the Handler built in initHandler: 10000 takes a
 * hand, 10001 records a play, 10002 and 10052 end a round, and 10004 resets for bottom cards. The
 * callback updates the views, remainingCards and the inherited text buffers. Round state such as
 * active, ready, ignoreFlag, pendingText and digitCodes is shared between the callers and the
 * callback through fields of LaySanService.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.cardrecorder.landscape.CardCounterView;
import com.ixtazo.mn.cardrecorder.landscape.LandscapeCardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.util.ArrayList;

/**
 * Service that owns the four overlays and reacts to hand, play and round-end events from the
 * recognition code in its base class.
 */
public class B_DdzLfService extends LaySanService {

    private String TAG = "B_DdzLfService";

    /**
     * Overlay for the player's own hand, refilled from the hand string and extended with each
     * recorded play.
     */
    private LandscapeCardRecorderView handView;
    /**
     * Overlay counting unseen cards; each recognized card value is removed from it once, and
     * startGame restores it at each reset.
     */
    private CardCounterView deckView;
    /**
     * Play record for the seat named "left"; the seat named "right" uses rightView.
     */
    private RecordView leftView;
    private RightCardView rightView;

    /**
     * Lowered by one for every card value removed from deckView and set back to initialCards on
     * every reset; checkEndOfRound only tests the round end when this reaches 0.
     */
    private int remainingCards = 52;
    private int initialCards = 52;
    private int stage = 1;

    @Override
    public void initHandler() {
        Log.e( "aaaaa", "aaaaaa" );
        // Created without an explicit Looper, so messages run on the thread that calls
        // initHandler, one at a time. Returning false leaves each message open for Handler's own
        // handleMessage as well.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        // Sets ignoreFlag so the next gameOver or gameOverWithDz call for this
                        // hand posts its message, and stores the hand in prefixBuffer for
                        // checkEndOfRound.
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        String currentText = (String) msg.obj;
                        prefixBuffer = currentText;
                        char[] cardNames = currentText.toCharArray();
                        int i = cardNames.length;
                        ArrayList<Integer> cardValues = new ArrayList<>();

                        for (char cardName : cardNames) {
                            cardValues.add(ocrEngine.toCardValue(cardName));
                        }
                        if (cardValues.size() != 0) {
                            String myS = "";
                            // The first hand of a round is stored in digitCodes, and all of its
                            // values are taken off the deck.
                            if (digitCodes == null) {
                                digitCodes = cardValues;
                                for (int value : cardValues) {
                                    myS += value + " ";
                                    deckView.removeCard(value);
                                    remainingCards--;
                                }

                            } else {
                                // drop the cards already known, leaving the bottom cards
                                for (int i1 = 0; i1 < digitCodes.size(); i1++) {
                                    // Each known value removes at most one matching entry, so
                                    // duplicates are handled by count. For example, known [3,3,5]
                                    // and new [3,3,5,9] leave [9], which is then the only value
                                    // removed from the deck, and remainingCards drops by one.
                                    // digitCodes itself is left unchanged.
                                    int num = digitCodes.get(i1);
                                    for (int i2 = 0; i2 < cardValues.size(); i2++) {
                                        int nnn = cardValues.get(i2);
                                        if (num == nnn) {
                                            cardValues.remove(i2);
                                            break;
                                        }
                                    }
                                }
                                for (int value : cardValues) {
                                    myS += value + " ";
                                    deckView.removeCard(value);
                                    remainingCards--;
                                }
                                Logger.logInfo(TAG, "底牌" + myS);
                            }
                            // The hand view is always rebuilt from the full string, even when only
                            // the extra cards were counted.
                            handView.resetCards(true);
                            handView.addCardsFromString(currentText);
                            Logger.writeLog(" FirstSp=" + currentText + "," + currentText.length() + ", dp=" + ready);

                        }
                        break;
                    case 10001:
                        String output = (String) msg.obj;
                        // msg.obj has the form "seat,cards" as built in onData, and everything
                        // after the first comma is the played cards.
                        String cleanedText = output.substring(
                                output.indexOf(",") + 1
                        );
                        // textBuffer collects every played card of the round, and checkEndOfRound
                        // later counts it together with prefixBuffer.
                        textBuffer = textBuffer + cleanedText;
                        char[] textparts = cleanedText.toCharArray();
                        ArrayList<Integer> prcss = new ArrayList<>();
                        for (char part : textparts) {
                            prcss.add(ocrEngine.toCardValue(part));
                        }
                        String yyss = "";

                        for (int value : prcss) {
                            yyss += value + " ";
                            deckView.removeCard(value);
                            remainingCards--;
                        }

                        handView.addCardsFromString(cleanedText);
                        String playersV = (String) msg.obj;
                        // Splits at the same first comma. Only "right" and "left" go to a view,
                        // and any other seat name is only logged.
                        String playerName = playersV.substring(0, playersV.indexOf(","));
                        char[] prtsttt = cleanedText.toCharArray();
                        ArrayList<String> cardNamesArray = new ArrayList<>();
                        for (char cardName : prtsttt) {
                            cardNamesArray.add(ocrEngine.toCardName(cardName));
                        }
                        String TapCards = "";

                        for (String card : cardNamesArray) {
                            TapCards += card;
                        }
                        if (playerName.equals("right")) {
                            rightView.appendText(TapCards, "right");
                        }

                        if (playerName.equals("left")) {
                            leftView.addRecord(TapCards, "left");
                        }

                        Logger.writeLog("C_" + playerName + "=" + TapCards + ", SY=" + remainingCards);
                        Logger.logInfo(TAG, playerName + "?出：" + TapCards + " ，余：" + remainingCards);
                        break;
                    case 10002:
                    case 10052:
                        // 10052 ends the round and starts a new one with the given landlord cards
                        String vVvString = "";
                        if (msg.what == 10052) {
                            vVvString = (String) msg.obj;
                            Logger.writeLog("getDz Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                            Logger.logInfo(TAG, "getDzs:: " + textBuffer.length() + "，" + textBuffer + "," + vVvString);
                        } else {
                            Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                            Logger.logInfo(TAG, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        }
                        // Clears ignoreFlag, so later gameOver calls are ignored until a new hand
                        // arrives through 10000.
                        ignoreFlag = false;
                        ready = false;
                        active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = "";
                        leftBuffer = "";
                        aliasBuffer = "";
                        leftLast = "";
                        leftPrev2 = "";
                        leftPrev = "";
                        rightLast = "";
                        rightPrev2 = "";
                        rightPrev = "";
                        lastText = "";

                        // The views are reset after the fields, so that they start the new round
                        // with an empty record.
                        deckView.startGame(recognizerType);
                        handView.resetCards(true);
                        leftView.clearText();
                        rightView.clearText();
                        resultBuffer = "";
                        resetSwipeState();

                        // For 10052, active is already false at this point, so startLandlordRound
                        // goes ahead when the string has 20 characters and posts a fresh 10000 for
                        // it.
                        if (msg.what == 10052) {
                            startLandlordRound(vVvString);
                        } else {
                            AppActions.checkCardExpiry(appContext, sourceName);
                        }
                        break;
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        // Prepares for the bottom cards without touching ignoreFlag. ready and
                        // enabled are set to true, and rightLast is copied into both pendingText
                        // and leftLast.
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        ready = true;
                        enabled = true;
                        pendingText = leftLast = rightLast;
                        lastText = "";

                        deckView.startGame(recognizerType);
                        handView.resetCards(true);
                        leftView.clearText();
                        rightView.clearText();
                        // Records when this reset happened in lastFrameTime.
                        lastFrameTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });
    }


    @Override
    public void onResult(String cards) {
        Boolean isNewStad = false;
        // Only strings longer than 15 characters count. Only lengths 16 and 20 can start or end a
        // hand, but longer strings still reach the logging at the end.
        if (cards.length() > 15) {
            if (cards.length() == 16 || cards.length() == 20) {
                // a hand counts as new only after it was seen three times in a row
                if (!aliasBuffer.equals(cards)) {
                    aliasBuffer = cards;
                } else if (!leftBuffer.equals(cards)) {
                    leftBuffer = cards;
                } else {
                    // After three equal readings, a string that matches pendingText is the hand
                    // already taken and is not new again.
                    if (!pendingText.equals(cards)) {
                        isNewStad = true;
                    }
                    ;
                }
                if (isNewStad) {
                    // With no hand taken, a new string becomes the hand. Its length is kept in
                    // resultLength, and a 20-character hand sets ready, since it already includes
                    // the bottom cards.
                    if (!active) {
                        resultLength = cards.length();
                        active = true;
                        pendingText = cards;
                        markIfE(cards);
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = cards;
                        handler.sendMessage(message);
                        if (cards.length() == 20) {
                            ready = true;
                        }
                    } else if (resultLength == cards.length() || cards.length() == 16 && resultLength == 20 || cards.length() == 20 && resultLength == 16) {
                        // A 16-card string after a 20-card hand counts as the same round when
                        // TextSimilarity judges it similar. Otherwise a similarity strictly
                        // between 0.75 and 0.8 with at least 20 cards left is ignored, and any
                        // other value ends the round. For example, 0.78 with 30 left is ignored,
                        // while 0.7 ends the round.
                        if (resultLength == 20 && cards.length() == 16) {
                            if (TextSimilarity.isSimilar(cards, pendingText)) {
                                Logger.writeLog("—NEWSP：SAMES" + "\n\r");
                                Log.e("提示——", "同一局," + cards + "," + resultLength);
                            } else {
                                float inn = TextSimilarity.similarity(cards, pendingText);
                                if (inn < 0.8 && inn > 0.75 && remainingCards >= 20) {
                                } else {
                                    gameOver();
                                }
                                Logger.writeLog("—NEWSP_DZ：" + inn + "," + remainingCards + "\n\r");
                            }
                        } else {
                            Log.e("提示—1—", "地主局," + cards + "," + cards.length());
                            // A new 20-card string ends the round and starts a landlord round with
                            // it through 10052. A 16-card one ends the round through 10002.
                            if (cards.length() == 20) {
                                gameOverWithDz(cards);
                            } else {
                                gameOver();
                            }

                        }
                    }
                }

            }
            // lastText stops the same reading from being logged again on consecutive calls.
            if (!cards.equals(pendingText) && !cards.equals(lastText)) {
                String stst = "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", stst);
                Logger.writeLog(stst);
                lastText = cards;
            }
        }
    }


    @Override
    public void onData(String seat, String card) {
        // Plays are recorded only after a hand has been taken (active) and the bottom cards are
        // expected (ready). They also must pass CardRules.isNewPlay against the hand and the
        // text recorded so far.
        if (active) {
            if (ready) {
                if (CardRules.isNewPlay(leftBuffer, textBuffer, card)) {
                    // recognizeSwipe turns the raw seat reading into played cards. An empty or
                    // whitespace-only result posts nothing.
                    String j = recognizeSwipe(seat, card);
                    if (j.length() > 0) {
                        String kk = j.trim();
                        if (kk.length() != 0) {
                            markIfE(kk);
                            Message message = Message.obtain();
                            message.what = 10001;
                            // The "seat,cards" format is what case 10001 splits at its first
                            // comma.
                            message.obj = seat + "," + kk;
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            // Only a start triggers the bottom-card request, and a stop does nothing.
            requestBottomCards();
        }
    }

    @Override
    public void requestBottomCards() {
        try {
            // The guard lets only one request through until a reset clears ready. The sleep blocks
            // the calling thread, and its length is chosen from resultBuffer and candidateText:
            // 1600 ms, 1200 ms, or 1000 ms otherwise.
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600L);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200L);
                } else {
                    Thread.sleep(1000L);
                }
                // ready is set before posting 10004, which sets it again on the handler thread.
                ready = true;
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startLandlordRound(String cards) {
        // Acts only when no hand is taken and the string has exactly 20 characters, and does
        // nothing otherwise.
        if (!active) {
            if (cards.length() == 20) {
                resultLength = cards.length();
                Log.e("提示—2—", "地主局," + cards + "," + resultLength);
                // Seeding aliasBuffer, leftBuffer and pendingText with the hand makes onResult see
                // it as already confirmed, so the same readings do not start it a second time.
                leftBuffer = cards;
                aliasBuffer = cards;
                resultLength = cards.length();
                active = true;
                pendingText = cards;
                ready = true;
                markIfE(cards);
                Message message = Message.obtain();
                message.what = 10000;
                message.obj = cards;
                handler.sendMessage(message);
            }
        }
    }

    public void gameOver() {
        try {
            // ignoreFlag is set by message 10000 and cleared here, so only the first call per hand
            // posts 10002. Later calls only log.
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(TAG, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gameOverWithDz(String dzs) {
        try {
            if (ignoreFlag) {
                ignoreFlag = false;
                // Like gameOver, but it posts 10052 carrying the new 20-card hand so the handler
                // can start the next round with it.
                clearAllQueues();
                Log.e(TAG, "gameOver = dz");
                Message message = Message.obtain();
                message.what = 10052;
                message.obj = dzs;
                handler.sendMessage(message);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void checkEndOfRound() {
        // Runs the count check only once every card has been removed from the counter while a hand
        // is taken.
        if (remainingCards == 0 && active) {
            // Checks the played cards plus the own hand against 14 expected counts, twelve of 4
            // and then two of 2, which total 52 and match initialCards.
            boolean isOver = ocrEngine.hasAllCardCounts(
                    textBuffer + prefixBuffer,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2
            );
            if (isOver) {
                gameOver();
            }
        }
    }

    @Override
    public void initComponents() {
        // Builds all four overlays. onStartCommand calls this only while deckView is null, so
        // later start commands reuse the existing views.
        deckView = new CardCounterView(this);
        deckView.startGame(recognizerType);
        deckView.show();

        handView = new LandscapeCardRecorderView(this);
        handView.show();

        leftView = new RecordView(this);
        leftView.show();

        rightView = new RightCardView(this);
        rightView.show();
    }

    @Override
    public void resetGame() {
        // Clears the same round fields as message 10002, but runs on the caller's thread, also
        // calls resetState, and leaves ignoreFlag and textBuffer alone.
        clearAllQueues();
        resetState();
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

        deckView.startGame(recognizerType);
        handView.resetCards(true);
        leftView.clearText();
        rightView.clearText();
    }

    @Override
    public void pauseModules() {
        handView.hide();
        leftView.hide();
        rightView.hide();
        deckView.hide();
    }

    @Override
    public void resumeModules() {
        handView.show();
        leftView.show();
        rightView.show();
        deckView.show();
    }

    @Override
    public void releaseResources() {
        // rightView is created last in initComponents, so a non-null value means all four views
        // exist.
        if (rightView != null) {
            resetGame();
        }

        // Each capture object is released and set to null, so a second call, for example from
        // onDestroy, skips it.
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

        if (rightView != null) {
            deckView.toggle();
            handView.toggle();
            leftView.toggle();
            rightView.dismiss();
        }
        // Drops queued messages so none of them runs against the views that were just dismissed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base class uses appContext, for example when checkCardExpiry runs in the handler.
        appContext = B_DdzLfService.this;
        expectedCount = 2;
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            // A null intent throws here, and the catch then stops the services through
            // ServiceStopper2.
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            // sourceName is the value later passed to AppActions.checkCardExpiry.
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();
            if (deckView == null) {
                initComponents();
            }
            // Capture is started before initHandler runs, and every start command replaces handler
            // with a new one.
            startForegroundCapture();
            initHandler();

            Log.e(TAG, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceStopper2.stopAllServices(this);
        }
        // Returns whatever the base class returns, with START_STICKY passed in the flags argument.
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
