/*
 * Turns recognized card text into running card counts shown in four overlay views, and runs as a
 * started Android service. Text arrives through onResult, which carries the player's own
 * 27-character hand, and onData, which carries a play by a role. Each of these posts a numbered
 * message to the handler. The handler's callback then updates the shared round state, most of it
 * held in fields inherited from LaySiService, and refreshes the views. onStartCommand must run
 * initModules and initHandler before any text arrives, because onResult and onData both use the
 * handler and the views.
 */
package com.ixtazo.mn.yhp.aclay.siren;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_ZhadanService extends LaySiService {
    private String tag = "B_ZhadanService";
    private boolean running = false;
    private boolean gameActive = true;
    /**
     * Drops by one for every card decoded and is restored to handSize at round start and end;
     * checkWin's expected counts of thirteen eights plus one four add up to the same 108.
     */
    private int remainingCards = 108;
    private int handSize = 108;
    private Handler handler;
    private int counter = 0;
    private int mode = 1;
    private CardCounterView2 cardTracker;
    private CardCounterView boardView;
    private VoutFourRightView tableSync;
    private FourLeftCardView playerSeat;
    private String gameDate;
    private Context context;

    private int colorHighlight = 15131875;
    private int colorWhite = 16777215;

    /**
     * Handler(Callback) without a Looper binds to the calling thread's looper, so every callback
     * below runs on the thread that last called this method; onStartCommand calls it on every
     * start, replacing the previous handler.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 10000:// 底牌
                        // Called with the date extra taken from the starting intent; it runs again
                        // at round end.
                        AppActions.checkCardExpiry(context, gameDate);

                        // onGameOver only proceeds while isPaused is true, so a round can be ended
                        // only after a hand has been processed here.
                        isPaused = true;
                        lastText = (String) message.obj;
                        char[] chars = lastText.toCharArray();
                        int len = chars.length;
                        ArrayList<Integer> poker = new ArrayList<Integer>();
                        for (char temp : chars) {
                            // Each character maps to one card value, so poker has one entry per
                            // character of the text.
                            poker.add(textParser.toCardValue(temp));
                        }

                        String bb = "";
                        if (poker.size() != 0) {

                            // The first accepted hand is stored in historyA and every card is
                            // counted; a later hand in the same round counts only cards not
                            // already in historyA.
                            if (historyA == null) {
                                historyA = poker;

                                for (Integer temp : poker) {
                                    bb += "" + temp + " ";
                                    cardTracker.decrementCount(temp);

                                    remainingCards--;

                                }
                                Logger.writeLog("：getSelfCARD:::" + bb + ", " + poker.size());
                                Logger.logInfo(tag, "手牌：" + bb + "," + poker.size());

                            } else {

                                // drop the cards already known from the first hand
                                for (int i = 0; i < historyA.size(); i++) {
                                    int one = historyA.get(i);
                                    for (int j = 0; j < poker.size(); j++) {
                                        if (one == poker.get(j)) {
                                            poker.remove(j);
                                            break;
                                        }
                                    }
                                }

                                for (Integer temp : poker) {
                                    bb += "" + temp + " ";
                                    cardTracker.decrementCount(temp);
                                    remainingCards--;
                                }

                                Logger.logInfo(tag, "底牌" + bb);

                            }

                            // The board is cleared and then fed the whole raw text, not only the
                            // newly counted cards.
                            boardView.reset(true);
                            boardView.recordCardString(lastText);
                            playerSeat.appendText(textParser.normalizeOcrText(lastText), "mySp");
                        }
                        break;

                    case 10001:// 出牌 角色+1

                        String codeLabel = (String) message.obj;
                        // The message object is built by onData as "role,cards"; the split is at
                        // the first comma, so the role must not contain one.
                        String action = codeLabel.substring(codeLabel.indexOf(",") + 1);
                        String role = codeLabel.substring(0, codeLabel.indexOf(","));
                        // pendingText collects every card played this round; onData's new-play
                        // check and checkWin both read it.
                        pendingText = pendingText + action;

                        char[] cards = action.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<Integer>();
                        for (char temp : cards) {
                            cardList.add(textParser.toCardValue(temp));
                        }
                        String cc = "";
                        for (Integer temp : cardList) {
                            cc += "" + temp + " ";
                            cardTracker.decrementCount(temp);
                            remainingCards--;
                        }

                        boardView.recordCardString(action);


                        char[] actionsCode = action.toCharArray();
                        ArrayList<String> labels = new ArrayList<String>();
                        for (char one : actionsCode) {
                            labels.add(textParser.toCardLabel(one));
                        }
                        StringBuffer label = new StringBuffer();
                        for (String one : labels) {
                            label.append(one);
                        }

                        Logger.writeLog("：出牌—" + cc + "，"
                                + "剩余：" + remainingCards);

                        // Plays tagged "pop" go to the right-hand view, and every other role goes
                        // to the left-hand seat view.
                        if (role.equals("pop")) {
                            tableSync.appendLabel(label.toString(), "pop");
                        } else {
                            playerSeat.appendText(label.toString(), role);
                        }

                        Logger.logInfo(tag, role + "?出牌：" + label.toString() + " ，剩余：" + remainingCards);

                        break;
                    case 10002:// 结束

                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);


                        // Ending a round clears every flag, including isReady, so that
                        // requestBottomCards can post a new-round message again.
                        isStarted = false;
                        isReady = false;
                        isPaused = false;
                        isBusy = false;

                        // 重置

                        historyA = null;
                        historyB = null;
                        lastText = "";
                        extraTextB = "";
                        // Restores the countdown to the full count so the next hand starts from
                        // 108.
                        remainingCards = handSize;
                        pendingText = "";
                        hasSpecialMark = false;
                        counter = 0;
                        isCapturing = false;


                        codeTextB = "";
                        codeTextC = "";
                        codeText = "";
                        resetSwipeState();


                        // Applying the mode again to the tracker restarts its counts for the next
                        // round.
                        cardTracker.setGameType(mode);
                        boardView.reset(true);
                        playerSeat.clearTexts();
                        tableSync.resetLabels();

                        textBuffer = "";
                        extraTextA = "";


                        AppActions.checkCardExpiry(context, gameDate);

                        break;
                    case 10003:// 扫描

                        Logger.logInfo(tag, "牌值扫描:: ");

                        break;
                    // Prepares a new round without accepting a hand yet; historyA is cleared so
                    // the next accepted hand is treated as the first.
                    case 10004: {// 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        isStarted = false;

                        historyA = null;
                        remainingCards = handSize;

                        pendingText = "";//更新出牌
                        hasSpecialMark = false;
                        isReady = true;

                        isCapturing = true;

                        // A chained assignment: codeTextC and leftTextC both take rightTextC's
                        // current value.
                        codeTextC = leftTextC = rightTextC;


                        cardTracker.setGameType(mode);
                        boardView.reset(true);
                        playerSeat.clearTexts();
                        tableSync.resetLabels();


                        extraTextA = "";


                        resetSwipeState();

                        break;
                    }
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // Handler leaves empty.
                return false;
            }
        });
    }


    /**
     * Only 27-character labels are considered. For label X, with all texts empty, call 1 sets
     * codeText=X, call 2 sets codeTextB=X, and call 3 finds X unless codeTextC already equals X.
     * Once X is accepted it is stored in codeTextC, so further reads of X do not fire again.
     */
    public void onResult(String codeLabel) {
        boolean hasFindZhadan = false;

        if (codeLabel.length() == 27) {

            // a hand counts once the same text was read three times in a row
            if (codeText.equals(codeLabel)) {

                if (!codeTextB.equals(codeLabel)) {
                    this.codeTextB = codeLabel;
                } else {
                    if (!codeTextC.equals(codeLabel)) {
                        hasFindZhadan = true;
                    }

                }
            } else {
                this.codeText = codeLabel;

            }

            if (hasFindZhadan) {//手牌准备

                if (!isStarted) {
                    textLength = codeLabel.length();
                    isStarted = true;

                    codeTextC = codeLabel;
                    markSpecial(codeLabel);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = codeLabel;
                    handler.sendMessage(message);
                } else if (codeLabel.length() != codeTextC.length() || !codeLabel.equals(codeTextC)) {
                    onGameOver();
                }
            }

            // Logs each label that differs from the accepted hand only once per change, because
            // extraTextA remembers the last label logged.
            if (!codeLabel.equals(codeTextC) && !codeLabel.equals(extraTextA)) {
                String str = "siDdz—FindSP：" + codeLabel + ",newLen=" + codeLabel.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", str);
                Logger.writeLog(str);
                extraTextA = codeLabel;
            }
        }
    }

    /**
     * CardRules.isNewPlay compares the label against the hand and the plays so far; a play it
     * rejects is only logged, and an empty parseSwipe result posts nothing.
     */
    public void onData(String role, String newLabel) {

        boolean vCard = com.ixtazo.card.layout.CardRules.isNewPlay(lastText, pendingText, newLabel);
        if (vCard) {
            String parsed = parseSwipe(role, newLabel);
            if (parsed.length() > 0) {
                markSpecial(parsed);

                Message message = Message.obtain();
                message.what = 10001;
                message.obj = role + "," + parsed;
                handler.sendMessage(message);

            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + newLabel);
            Log.e("重复预测", "牌值=" + newLabel);
        }
    }

    public void prepareTurn(boolean restartFlag) {
        // 新的一轮

        if (restartFlag) {
            requestBottomCards();

        }

    }

    /**
     * The isReady guard makes repeat calls do nothing until a round end or resetGame clears it.
     */
    public void requestBottomCards() {

        try {

            if (!isReady) {

                isReady = true;
                isStarted = false;


                // Blocks the calling thread for one second before posting the new-round message;
                // any exception, including an interrupt, is only printed.
                Thread.sleep((long) (1000));

                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Guarded by isPaused, which only the hand message sets, so each accepted hand can end at most
     * one round; later calls are logged as repeats.
     */
    public void onGameOver() {

        // 结束
        try {
            if (isPaused) {

                gameActive = false;
                isPaused = false;
                // The queues are cleared before the end message is posted, so the handler resets a
                // round with nothing still queued.
                clearAllQueues();


                Log.e(tag, "gameOver = ");

                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {

                Log.e(tag, "gameOver = " + "重复 ");
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs only once the countdown hits zero in a started round, then confirms that the hand and
     * the plays together contain the full expected count of every card.
     */
    public void checkWin() {
        if (remainingCards == 0 && isStarted) {
            if (textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
                onGameOver();
            }
        }
    }

    /**
     * Each view takes the service as its context and is shown as soon as it is built; tableSync is
     * built last.
     */
    public void initModules() {
        cardTracker = new CardCounterView2(this);
        cardTracker.setGameType(mode);
        cardTracker.show();

        boardView = new CardCounterView(this);
        boardView.show();

        playerSeat = new FourLeftCardView(this);
        playerSeat.show();

        tableSync = new VoutFourRightView(this);
        tableSync.show();

    }

    /**
     * Resets the same state as the round-end message, but synchronously on the calling thread, and
     * it also clears the captured text fields.
     */
    public void resetGame() {

        clearAllQueues();
        resetAll();


        isReady = false;
        isStarted = false;
        isBusy = false;

        historyA = null;
        historyB = null;

        remainingCards = handSize;

        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";

        cardTracker.setGameType(mode);
        boardView.reset(true);
        playerSeat.clearTexts();
        tableSync.resetLabels();

    }

    public void pauseModules() {
        boardView.hide();
        playerSeat.hide();
        tableSync.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        boardView.show();
        playerSeat.show();
        tableSync.show();
        cardTracker.show();
    }


    public void releaseResources() {

        // tableSync is created last in initModules, so a non-null value means the other views that
        // resetGame uses were created before it.
        if (tableSync != null) resetGame();

        // Each capture object is nulled after it is released, so a second call, such as from
        // onDestroy after a failed start, skips it.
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

        if (cardTracker != null) cardTracker.toggle();
        if (boardView != null) boardView.toggle();
        if (playerSeat != null) playerSeat.toggle();
        if (tableSync != null) tableSync.dismiss();

        // Dropping every pending message keeps queued callbacks from touching views that were just
        // closed.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (notifier != null) notifier.stopForegroundService(this);
    }

    /**
     * Binding always throws, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the checkCardExpiry calls made from the handler.
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * A null intent, as after a sticky restart, keeps the previous extras. The views are built
     * only when cardTracker is still null, while services and the handler are set up again on
     * every start. Any failure releases everything and stops the services.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            if (intent != null) {
                intent.getExtras();
                recognizerKey = intent.getStringExtra("exec");
                gameDate = intent.getStringExtra("gdate");
            }

            logDisplayInfo();
            if (cardTracker == null) {
                initModules();
            }
            initServices();
            initHandler();

            Log.e(tag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception err) {
            releaseResources();

            err.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + err);
            Logger.writeLog("—异常关闭：" + err + "\n\r");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
