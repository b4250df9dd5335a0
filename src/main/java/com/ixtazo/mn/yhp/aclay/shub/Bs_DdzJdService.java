/*
 * Keeps a running count of a 54-card game by turning recognised card strings into card values and
 * feeding them to three overlay views. onResult accepts a hand of 17 or 20 cards once it has been
 * read the same way three times in a row, and onData accepts each seat's played cards. Neither
 * updates the views directly: each posts a numbered message to mainHandler, and the switch in
 * initHandler does all counting and resetting on the handler's thread. The flags ready, started
 * and armed gate which calls are acted on, and cases 10002, 10004 and 10052 put them back for the
 * next round. onStartCommand must run initComponents and initHandler before any message is posted.
 */
package com.ixtazo.mn.yhp.aclay.shub;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.cardgame.view2.CardGameView;
import com.ixtazo.mn.yhp.c.game.RedCardView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class Bs_DdzJdService extends LaySanShubService   {

    private String logTag21 = "Bs_DdzJdService";
    /**
     * Starts at 54 and loses one for every card value the handler counts; checkEndOfRound treats
     * zero as the point to verify the round.
     */
    protected int cardsLeft = 54;
    /**
     * Value that cardsLeft is restored to by every reset path.
     */
    private int initialCardCount = 54;
    private int roundCounter = 1;
    private CardGameView tracker;
    private CardRecorderView display;
    private RedCardView table;



    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The one-argument Handler constructor binds to the calling thread's Looper, so this must
        // run on a thread with a Looper. onStartCommand runs on the main thread, and messages are
        // then handled in the order they were posted.
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                String cardStr;
                switch (message.what) {
                    // Hand message, posted from onResult or onLandlordFound. Setting ready here is
                    // what later lets finishRound and finishRoundWithBottom act.
                    case 10000:
                        AppActions.checkCardExpiry(appContext, extraKey);
                        ready = true;
                        cardStr = (String) message.obj;
                        lastCleaned = cardStr;
                        char[] digitChars = cardStr.toCharArray();
                        int digitCount = digitChars.length;
                        ArrayList<Integer> digitList = new ArrayList();
                        for (char pc : digitChars) {
                            digitList.add(textMatcher.toCardValue(pc));
                        }
                        if (digitList.size() != 0) {
                            String rands = "";
                            // The first hand of a round is counted in full. For example, 17 chars
                            // give 17 decrements, so cardsLeft goes from 54 to 37.
                            if (digitPositions == null) {
                                digitPositions = digitList;
                                for (int r : digitList) {
                                    rands = rands + r + " ";
                                    tracker.decrementCount(r);
                                    cardsLeft--;
                                }
                            } else {
                                // drop the cards already known from the first read; what is left are the bottom cards
                                for (int gb = 0; gb < digitPositions.size(); gb++) {
                                    int findd = digitPositions.get(gb);
                                    for (int i = 0; i < digitList.size(); i++) {
                                        if (findd == digitList.get(i)) {
                                            digitList.remove(i);
                                            break;
                                        }
                                    }
                                }

                                for (int r : digitList) {
                                    rands = rands + r + " ";
                                    tracker.decrementCount(r);
                                    cardsLeft--;
                                }
                                Logger.logInfo(logTag21, "底牌" + rands);
                            }

                            // The recorder view is reset and given the whole string, not just the
                            // new cards, on both the first read and the bottom read.
                            display.resetWithVariant(true,typeCode);
                            display.recordCards(cardStr);

                            Logger.logInfo(logTag21, "手牌：" + cardStr + "," + cardStr.length());
                            Logger.writeLog(" " + "FirstSp=" + cardStr + "," + cardStr.length() + ", dp=" + armed);
                        }
                        break;
                    // Play message: obj is "seat,cards". Everything after the first comma is the
                    // played cards, and everything before it is the seat.
                    case 10001:
                        String firstCards = (String) message.obj;
                        String tempcard0 = firstCards.substring(firstCards.indexOf(",") + 1);
                        // lastRaw collects every played card of the round. CardRules.isNewPlay
                        // and checkAutoEnd read it.
                        lastRaw = lastRaw + tempcard0;
                        char[] dcStr = tempcard0.toCharArray();

                        ArrayList<Integer> intDcStr = new ArrayList();
                        for (char ct : dcStr) {
                            intDcStr.add(textMatcher.toCardValue(ct));
                        }


                        String s = "";
                        // Each played card is counted once. A second message carrying the same
                        // cards would count them again, so onData filters repeats through
                        // CardRules.isNewPlay before posting.
                        for (int r : intDcStr) {
                            s = s + r + " ";
                            tracker.decrementCount(r);
                            cardsLeft--;

                        }

                        display.recordCards(tempcard0);

                        String ACT = ((String) message.obj).substring(0, ((String) message.obj).indexOf(","));
                        char[] bu_get = tempcard0.toCharArray();
                        ArrayList<String> Tag = new ArrayList();
                        for (char cAct : bu_get) {
                            Tag.add(textMatcher.toCardLabel(cAct));
                        }

                        String logAct = "";
                        for (String ks : Tag) {
                            logAct = logAct + ks;
                        }
                        // Only the seats "right" and "left" are shown on the table view. Any other
                        // seat is still counted and logged.
                        if (ACT.equals("right")) {
                           table.appendText(logAct,"right");
                        }
                        if (ACT.equals("left")) {
                        table.appendText(logAct,"left");
                        }

                        Logger.writeLog("C_" + ACT + "=" + logAct + ", SY=" + cardsLeft);
                        Logger.logInfo(logTag21, ACT + "?出：" + logAct + " ，余：" + cardsLeft);

                        break;
                    // Game-over message: clears every per-round flag, text and counter, then
                    // resets all three views. Clearing ready also means a second game-over is
                    // ignored until a new hand arrives.
                    case 10002:
                        Logger.writeLog("Over, " + " Out=" + lastRaw.length() + ", " + lastRaw + "\n");
                        Logger.logInfo(logTag21, "牌结束啦:: " + lastRaw.length() + "，" + lastRaw);
                        ready = started = armed =false;
                        digitPositions = null;
                        lastCleaned = "";
                        cardsLeft = initialCardCount;
                        lastRaw = "";
                        hasExtraMarker = false;
                        modeCode = 0;
                        tracking = false;
                        titleText = topText = codeText = "";
                        leftCurrent = leftPrevious = lastMatch ="";
                        rightCurrent = rightPrevious = rightMatch  ="";
                        footerText = "";
                        tracker.setType(typeCode);
                        display.resetWithVariant(true,typeCode);
                        table.clearTexts();
                        lastText ="";
                            resetTexts();

                        AppActions.checkCardExpiry(appContext, extraKey);
                        break;
                    case 10003:
                        Logger.logInfo(logTag21, "牌值扫描:: ");
                        break;

                    // Begins a bottom-card capture. The counters are cleared, but ready stays as
                    // it is, armed and tracking become true, and lastCaptureTime records when the
                    // capture started.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag21, "获取底牌:: ");
                        started = false;
                        digitPositions = null;
                        cardsLeft = initialCardCount;
                        lastRaw = "";
                        hasExtraMarker = false;
                        armed = tracking = true;
                        // Chained assignment: lastMatch takes rightMatch, then codeText takes that
                        // same value.
                        codeText = lastMatch = rightMatch;
                        footerText = "";
                        tracker.setType(typeCode);
                        display.resetWithVariant(true,typeCode);
                        table.clearTexts();
                        lastCaptureTime = System.currentTimeMillis();
                        break;

                    // Game-over that carries a new 20-card hand. It runs the same reset as 10002
                    // and then calls onLandlordFound. Because started is now false, a 20-char
                    // string starts the next round at once.
                    case 10052:

                        cardStr = (String) message.obj;
                        Logger.writeLog("getDz "

                                + "Over, " + " Out="
                                + lastRaw.length()

                                + ", " + lastRaw + "\n");
                        Logger.logInfo(logTag21, "getDzs:: "
                                + lastRaw.length() + "，" + lastRaw + ","+cardStr);
                        ready = started = armed = false;
                        digitPositions = null;
                        lastCleaned = "";
                        cardsLeft = initialCardCount;
                        lastRaw = "";
                        hasExtraMarker = false;
                        modeCode = 0;
                        tracking = false;
                        titleText = topText = codeText = "";
                        leftCurrent = leftPrevious = lastMatch = "";
                        rightCurrent = rightPrevious = rightMatch = "";
                        footerText = "";
                        tracker.setType(typeCode);
                        display.resetWithVariant(true,typeCode);
                        table.clearTexts();
                        lastText = "";
                        resetTexts();
                        onLandlordFound(cardStr);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well. The base
                // Handler's version does nothing.
                return false;
            }
        });
    }



    /**
     * Receives a recognised hand string. Strings of 15 chars or fewer are ignored, and only
     * lengths 17 and 20 can start or end a round.
     */
    public void onResult(String cards) {


        if (cards.length() > 15) {
            if (cards.length() == 17 || cards.length() == 20) {
                boolean doubleCheck = false;

                // a hand is only taken once it has been read the same way three times and differs from the last one handled
                if (topText.equals(cards)) {
                    if (titleText.equals(cards)) {
                        if (!codeText.equals(cards)) {
                            doubleCheck = true;
                        }
                    }
                    titleText = cards;
                } else {
                    topText = cards;

                }


                if (doubleCheck) {
                    // When no round is running, a confirmed hand starts one and is posted as
                    // message 10000. A 20-card hand also sets armed so that plays are accepted
                    // immediately.
                    if (!started) {
                        matchCount = cards.length();

                        started = true;
                        codeText = cards;
                        flagExtraMarker(cards);

                        Message work55 = Message.obtain();
                        work55.what = 10000;
                        work55.obj = cards;

                        mainHandler.sendMessage(work55);
                        if (cards.length() == 20) {
                            armed = true;
                        }
                    } else {
                        // During a round, a confirmed hand that passes isValidCode is logged only.
                        // One that fails ends the round, and a 20-card reading is passed on as the
                        // next round's hand.
                        if (matchesLength(cards, 17, 20)) {
                            if (isValidCode(cards, 17, 20)) {
                                Logger.writeLog("—NEWSP：SAMES" + "\n\r");
                                Log.e("提示——", "同一局," + cards + "," + matchCount);
                            } else {


                                Log.e("提示—1—", "地主局," + cards + "," + cards.length());
                                if (cards.length() == 20) {
                                    finishRoundWithBottom(cards);
                                } else {
                                    finishRound();
                                }
                            }

                        }
                    }


                }
            }

            // Logs each distinct reading once. footerText remembers the last one logged, so
            // repeats of it are skipped.
            if (!cards.equals(codeText) && !cards.equals(footerText)) {
                String pjd = "sanDdz—FindSP：" + cards + "," + "newLen=" + cards.length() + ",BAK=" + codeText + "," + "oldLen=" + codeText.length();
                Log.e("提示——", pjd);
                Logger.writeLog(pjd);
                footerText = cards;


            }

        }

    }


    /**
     * Accepts plays only while a round is started and armed, and only when CardRules.isNewPlay
     * says they are new against titleText and lastRaw. An empty or all-whitespace result from
     * matchDirectionText posts nothing.
     */
    public void onData(String seat, String played) {
        if (started && armed && CardRules.isNewPlay(titleText, lastRaw, played)) {

            String outText = matchDirectionText(seat, played);

            if (outText.length() > 0) {
                outText = outText.trim();
                if (outText.length() != 0) {
                    flagExtraMarker(outText);
                    Message w = Message.obtain();

                    w.what = 10001;

                    w.obj = seat + "," + outText;

                    mainHandler.sendMessage(w);

                }


            }
        }
    }



    /**
     * Sleeps on the calling thread before arming, for 1600, 1200 or 1000 ms depending on lastText
     * and resultA. After that it posts 10004. If armed is already set, the call does nothing.
     */
    public void requestBottomCards() {
        try {
            if (!armed) {
                if (lastText == "wlddz" || resultA.contains("Child_WlDdz")) {
                    Thread.sleep(1600);

                } else if (lastText == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }


                armed = true;
                Message w33 = Message.obtain();
                w33.what = 10004;
                mainHandler.sendMessage(w33);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a round straight from a 20-card hand, without waiting for three matching reads. It
     * fills titleText, topText and codeText so that onResult sees the hand as already handled.
     */
    public void onLandlordFound(String codedInput3) {
        if (!started && codedInput3.length() == 20) {
            matchCount = codedInput3.length();
            Log.e("提示—2—", "地主局," + codedInput3 + "," + matchCount);
            titleText = codedInput3;
            topText = codedInput3;
            matchCount = codedInput3.length();

            started = true;
            codeText = codedInput3;
            armed = true;

            flagExtraMarker(codedInput3);

            Message z22 = Message.obtain();
            z22.what = 10000;
            z22.obj = codedInput3;
            mainHandler.sendMessage(z22);
        }
    }

    /**
     * The ready flag makes the end of a round happen only once. Later calls only log until message
     * 10000 sets ready again. clearQueues runs before game-over is posted.
     */
    public void finishRound() {
        try {
            if (ready) {
                ready = false;
                clearQueues();
                Log.e(logTag21, "gameOver = ");
                Message w2 = Message.obtain();

                w2.what = 10002;
                mainHandler.sendMessage(w2);

            } else {
                Log.e(logTag21, "gameOver = 重复 ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same guard as finishRound. It also forwards the 20-card string so that case 10052 can begin
     * the next round with it.
     */
    public void finishRoundWithBottom(final String cardStr2) {
        try {
            if (ready) {
                ready = false;
                clearQueues();
                Log.e(logTag21, "gameOver = dz");
                Message work2 = Message.obtain();

                work2.what = 10052;
                work2.obj = cardStr2;
                mainHandler.sendMessage(work2);
            } else {
                Log.e(logTag21, "gameOver = 重复 ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the round only when the count reaches zero and the played cards plus the last hand
     * contain exactly the expected mix. The fourteen counts are thirteen 4s and one 2, which add
     * up to 54, the same as initialCardCount.
     */
    public void checkEndOfRound() {
        if (cardsLeft == 0) {
            if (started) {
                if (textMatcher.hasAllCardCounts(lastRaw + lastCleaned, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                    finishRound();
                }
            }
        }

    }

    /**
     * Creates and shows the three views. onStartCommand calls this only while tracker is null, so
     * a repeated start does not stack more overlays.
     */
    public void initComponents() {
        tracker = new CardGameView(this);
        tracker.setType(typeCode);
        tracker.show();
        display = new CardRecorderView(this);
        display.show();
        table = new RedCardView(this);
        table.show();

    }

    /**
     * Clears the round state without going through the handler. It calls all three views, which is
     * why releaseResources checks that they exist first.
     */
    public void resetGame() {
        clearQueues();
        resetState();
        armed = started = false;
        digitPositions = null;
        cardsLeft = initialCardCount;
        titleText = topText = codeText = "";
        leftCurrent = leftPrevious = lastMatch = "";
        rightCurrent = rightPrevious = rightMatch = "";
        tracker.setType(typeCode);
        display.resetWithVariant(true,typeCode);
        table.clearTexts();

    }

    /**
     * Only the table view is hidden and shown again. tracker and display stay as they are.
     */
    public void pauseModules() {
        table.hide();
    }

    public void resumeModules() {
        table.show();
    }

    /**
     * Stops the capture chain in the order image reader, virtual display, media projection, and
     * sets each to null so a repeated call skips it. The views are closed next. Pending handler
     * messages are removed so none run against closed views.
     */
    public void releaseResources() {


            if (tracker != null && display != null && table != null) {
                resetGame();
            }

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

            if (tracker != null) {
                tracker.toggle();
            }
            if (display != null) {
                display.toggle();
            }
            if (table != null) {
                table.dismiss();
            }

            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
        if (notificationFactory != null) {
            notificationFactory.stopForegroundService(this);
        }

    }

    /**
     * The service is only started, never bound; binding to it throws
     * UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is later used by AppActions.checkCardExpiry in the handler.
        appContext = this;
        scanState = 2;
        Log.e(logTag21, "onCreate");
    }

    /**
     * super.onDestroy runs first, and the overlays and capture resources are then released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Reads the "exec" and "gdate" extras before setup, because extraKey is passed to
        // AppActions.checkCardExpiry by the handler.
        try {
            intent.getExtras();
            launchKey = intent.getStringExtra("exec");
            extraKey = intent.getStringExtra("gdate");

            resultA = ServiceStopper2.getContextSimpleName(this);

            initDisplayInfo();
            if (tracker == null) {
                initComponents();
            }

            initServices();

            // A new handler is built on every start command and replaces the previous mainHandler.
            initHandler();

            Log.e(logTag21, "onStartCommand，stringVal=" + launchKey + "，gtimes=" + extraKey);
        } catch (Exception ef) {

            releaseResources();
            ef.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ef + "");
            Logger.writeLog("—异常关闭：" + ef + "\n\r");
        }

        // The value returned is the one from super.onStartCommand, called with flags 3.
        return super.onStartCommand(intent, 3, startId);
    }

}
