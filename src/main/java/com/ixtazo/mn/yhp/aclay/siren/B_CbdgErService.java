/*
 * Tracks cards in a 108-card game from recognised text and shows the counts in three on-screen
 * views, as a started service. Recognition callbacks (onResult for a 27-character hand code,
 * onData for played cards) only filter input and post numbered messages. The handler built in
 * initHandler does the real work: it decrements per-card counts, keeps a running `remaining`, and
 * refreshes the views. It shares the inherited flags (isStarted, isReady, isPaused, isBusy) with
 * the callbacks, and those flags gate each hand's order: hand seen, bottom cards requested, plays,
 * game over, reset. onStartCommand must run first, because the views and handler are only created
 * there.
 */
package com.ixtazo.mn.yhp.aclay.siren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

public class B_CbdgErService extends LaySiService {

    private CardCounterView2 tracker;
    private CardCounterView recorder;
    private PopCardPlain sync;



    private Handler handler;
    private String gameDate;
    private Context context;

    protected int deckSize = 40;
    /**
     * Starts equal to totalCards and drops by one for every card value counted, so it reaches 0
     * once all 108 cards have been seen.
     */
    protected int remaining = 108;
    private String logTag22 = "B_CbdgService";
    private boolean started = false;
    private boolean gameOpen = true;
    private int totalCards = 108;
    private int turnCount = 0;
    private int initialState = 1;
    private int highlightColor = 0xE6E4E3;
    private int textColor = 0xFFFFFF;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Handler(Callback) binds to the Looper of the thread that calls initHandler, which is
        // onStartCommand here. All counting therefore runs serially on that thread, whatever
        // thread posted the message. Returning false at the end leaves no further handling.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    case 10000:// 手牌
                        AppActions.checkCardExpiry(context, gameDate);
                        // isPaused is what lets onGameOver act, so a round can only end after a
                        // hand has been processed.
                        isPaused = true;
                        String cardStr = (String) msg.obj;
                        lastText = cardStr;
                        char[] arrChar = cardStr.toCharArray();
                        int chu = arrChar.length;// 出牌总数
                        ArrayList<Integer> arrnum = new ArrayList<Integer>();
                        for (char ch : arrChar)
                            arrnum.add(textParser.toCardValue(ch));
                        // An empty code produces no values and leaves the counts and views
                        // untouched.
                        if (arrnum.size() != 0) {
                            String m = "";
                            // The first hand of a round is counted in full and kept in historyA as
                            // the baseline.
                            if (historyA == null) {
                                historyA = arrnum;
                                for (int i : historyA) {
                                    m += i + " ";
                                    tracker.decrementCount(i);
                                    remaining--;

                                }
                                Logger.writeLog("：getSelfCARD:::" + m + ", " + arrnum.size());
                                Logger.logInfo(logTag22, "手牌：" + m + "," + arrnum.size());
                            } else {
                                // Later hand codes are compared with the baseline, and one
                                // occurrence of each baseline value is removed. Example: historyA
                                // [3,4,5] and new [3,4,5,9,9,10] leave [9,9,10], so only those
                                // three are counted. historyA itself is not updated here.
                                for (int i = 0; i < historyA.size(); i++) {
                                    int n = historyA.get(i);// 保留底牌序号
                                    for (int j = 0; j < arrnum.size(); j++) {
                                        if (n == arrnum.get(j)) {
                                            arrnum.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i : arrnum) {
                                    m += i + " ";
                                    tracker.decrementCount(i);
                                    remaining--;
                                }
                                Logger.logInfo(logTag22, "底牌" + m);
                            }
                            // The recorder is cleared before the whole hand string is recorded
                            // again, so it always reflects the latest full code rather than an
                            // accumulation.
                            recorder.reset(true);
                            recorder.recordCardString(cardStr);
                            sync.appendText(textParser.normalizeOcrText(cardStr), "mySp");
                        }
                        break;
                    case 10001:// 出牌
                        String text = (String) msg.obj;
                        // The message object is "position,cards", as built by onData, and it is
                        // split at the first comma. Example: "pop,34" gives direction "pop" and
                        // cards "34".
                        String t = text.substring(text.indexOf(",") + 1);
                        String direction = text.substring(0, text.indexOf(","));
                        // pendingText accumulates every played card of the round. checkWin and the
                        // end-of-round log read it.
                        pendingText += t;// 保留出牌
                        char[] arrPark = t.toCharArray();
                        ArrayList<Integer> existing = new ArrayList<Integer>();
                        for (char ch : arrPark)
                            existing.add(textParser.toCardValue(ch));// 出牌

                        String cc = "";
                        for (int i : existing) {
                            cc += i + " ";
                            tracker.decrementCount(i);
                            remaining--;
                        }
                        recorder.recordCardString(t);
                        char[] arrP = t.toCharArray();
                        ArrayList<String> sourceArray = new ArrayList<>();
                        for (char c : arrP) {
                            sourceArray.add(textParser.toCardName(c));
                        }
                        String hs = "";
                        for (String branch : sourceArray) {
                            hs += branch;
                        }
                        Logger.writeLog("：出牌—" + cc + "，剩余：" + remaining);
                        // Only plays from the "pop" position are appended to the text view. All
                        // directions are still counted and recorded.
                        if (direction.equals("pop")) {
                            sync.appendText(hs, "left");
                        }
                        Logger.logInfo(logTag22, direction + "?出牌：" + hs + " ，剩余：" + remaining);

                        break;
                    case 10002:// 结束
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag22, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // Clears every per-round field and restores remaining to 108. The next
                        // hand code can then be accepted, because isStarted is false and codeTextC
                        // is empty.
                        isBusy = isStarted = isReady = isPaused = false;
                        historyB = historyA = null;
                        extraTextB = lastText = "";
                        remaining = totalCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        turnCount = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();
                        tracker.setGameType(initialState);
                        recorder.reset(true);
                        sync.clearText();
                        textBuffer = extraTextA = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;

                    case 10003:// 牌值扫描
                        Logger.logInfo(logTag22, "牌值扫描:: ");
                        break;
                    case 10004:// 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag22, "获取底牌:: ");

                        // Re-arms capture for the bottom cards. isReady stays true, so
                        // requestBottomCards will not post this message again until a reset clears
                        // it.
                        isStarted = false;
                        historyA = null;
                        remaining = totalCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        isCapturing = isReady = true;
                        codeTextC = rightTextC = bottomTextC;
                        tracker.setGameType(initialState);
                        recorder.reset(true);
                        sync.clearText();
                        extraTextA = "";
                        resetSwipeState();
                        break;

                }
                return false;
            }
        });
    }


    public void onResult(String code) {
        // Codes of any length other than 27 are ignored entirely.
        if (code.length() == 27) {
            // the same code must be seen three times in a row before it is accepted
            boolean confirmed = false;
            // Tracing the same code X from a fresh state: the first call stores it in codeText,
            // the second in codeTextB, and the third confirms it because codeTextC differs. A
            // fourth X is no longer confirmed once codeTextC holds X. Any different code restarts
            // the sequence at that stage.
            if (codeText.equals(code)) {
                if (codeTextB.equals(code)) {
                    if (!codeTextC.equals(code)) {
                        confirmed = true;
                    }
                } else {
                    codeTextB = code;
                }
            } else {
                codeText = code;
            }
            if (confirmed) {
                // The first confirmed code of a round becomes the hand. A later confirmed code,
                // while isStarted is true, is only checked for validity, and a failure ends the
                // game.
                if (!isStarted) {
                    textLength = code.length();
                    isStarted = true;
                    codeTextC = code;
                    markSpecial(code);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = code;
                    handler.sendMessage(message);
                    if (code.length() == 27) {
                        prepareTurn(true);
                    }
                } else if (isLengthMatch(code, 27, 27)) {
                    if (!isCodeValid(code, 27, 27)) {
                        onGameOver();
                    }
                }
            }

            // Logs a code that differs from the accepted hand only once in a row, by remembering
            // it in extraTextA.
            if (!code.equals(codeTextC)) {
                if (!code.equals(extraTextA)) {
                    String tt = "siDdz—FindSP：" + code + ",newLen=" + code.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                    Log.e("提示——", tt);
                    Logger.writeLog(tt);
                    extraTextA = code;
                }
            }

        }
    }

    public void onData(String position, String code) {
        // CardRules.isNewPlay decides from the hand and the plays so far whether this code is new.
        // Anything else is logged as a repeat and not counted.
        if (CardRules.isNewPlay(lastText, pendingText, code)) {
            if (code.length() == 5) code = CardCodes.normalize(code);
            String c = parseSwipe(position, code);
            if (c.length() > 0) {
                markSpecial(c);
                Message message = Message.obtain();
                message.what = 10001;
                // The position is prefixed with a comma so the handler can split it back out.
                message.obj = position + "," + c;
                handler.sendMessage(message);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + code);
            Log.e("重复预测", "牌值=" + code);
        }
    }

    public void prepareTurn(boolean bottom) {
        if (bottom) {
            requestBottomCards();
        }
    }

    public void onOpponentHidden() {
        // Runs once per round. Setting isReady also blocks requestBottomCards until a reset.
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = isBusy = true;
        }
    }

    public void requestBottomCards() {
        try {
            // isReady makes this run at most once until message 10002 or resetGame clears it.
            // Thread.sleep blocks the calling thread for 1000 ms before the message is posted.
            if (!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    public void onGameOver() {


        try {
            // isPaused is set only by the hand message, so repeated calls end a round just once
            // and later calls are merely logged.
            if (isPaused) {
                gameOpen = isPaused = false;
                clearAllQueues();
                Log.e(logTag22, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);

            } else {
                Log.e(logTag22, "gameOver = 重复 ");

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    public void checkWin() {
        if (remaining == 0 && isStarted) {
            // The fourteen expected counts add up to 13 × 8 + 4 = 108, which equals totalCards.
            // The game ends only when every card seen matches those counts and remaining has
            // reached 0.
            int[] ints = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4};
            if (textParser.matchesCounts(pendingText + lastText, ints)) {
                onGameOver();
            }
        }
    }


    public void initModules() {

        // The three views are created with the service as their context and shown at once. tracker
        // starts from initialState, as it does after every reset.
        tracker = new CardCounterView2(this);
        tracker.setGameType(initialState);
        tracker.show();
        recorder = new CardCounterView(this);
        recorder.show();
        sync = new PopCardPlain(this);
        sync.show();


    }

    public void resetGame() {
        clearAllQueues();
        // Unlike the game-over message, this also clears the stored bottom and side texts, so no
        // earlier code stays confirmed.
        resetAll();
        isReady = isStarted = isBusy = false;
        historyB = historyA = null;
        remaining = totalCards;
        rightTextC = leftTextC = codeTextC = bottomTextC = "";
        tracker.setGameType(initialState);
        recorder.reset(true);
        sync.clearText();
    }

    public void pauseModules() {
        recorder.hide();
        sync.hide();
        tracker.hide();
    }

    public void resumeModules() {
        recorder.show();
        sync.show();
        tracker.show();
    }


    public void releaseResources() {
        // resetGame dereferences all three views, so it runs only when initModules has created
        // them.
        if (tracker != null) {
            resetGame();
        }
        // Each capture object is nulled after release, so calling this again from both onDestroy
        // and the error path skips work already done.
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
            recorder.toggle();
            sync.toggle();
        }
        if (handler != null) {
            // Drops pending messages so no counting runs against views after they have been
            // toggled and the game reset.
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only starting is supported. Binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(logTag22, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag22, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            // Views are created only once, so repeated start commands do not stack extra overlays,
            // whereas the handler is rebuilt on every start.
            if (tracker == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag22, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);

        } catch (Exception e) {
            // Any failure while starting releases capture and views and stops the services, with
            // the exception text as the reason.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,"" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // START_STICKY is passed in place of the received flags to the superclass, and its result
        // is returned.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

}
