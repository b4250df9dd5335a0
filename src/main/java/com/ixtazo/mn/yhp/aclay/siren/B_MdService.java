/*
 * Turns recognized screen text into card-game events and keeps a running count of unplayed cards
 * shown on four overlay views. Recognition callbacks (onResult, onData, onGameOver) only filter
 * input and post numbered messages to messageHandler, and all counting and view updates happen
 * inside its callback. A stable full result posts 10000, which records the hand and later the
 * leftover bottom cards. Each new play posts 10001, and the end of a round posts 10002, which
 * resets shared state. onStartCommand must run initModules and initHandler before results arrive,
 * because the handler and the views are used without null checks.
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
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

public class B_MdService extends LaySiService {
    private Handler messageHandler;
    private Context appContext4;
    private String gameDate;

    // ═══════════════════════════════════════════
    // 配置参数
    // ═══════════════════════════════════════════
    protected int handHeight = 40;
    /**
     * Counts down by one for every card value decoded in 10000 and 10001, and is restored from
     * initialCardCount whenever a round or deal is reset.
     */
    protected int cardsRemaining = 108;

    // ═══════════════════════════════════════════
    // 状态标志
    // ═══════════════════════════════════════════
    private String logTag26 = "B_MdService";
    /**
     * The guard that onGameOver actually checks is the inherited isPaused, not this field.
     */
    private boolean paused = false;

    /**
     * Only ever set false, in onGameOver.
     */
    private boolean roundOpen = true;
    private int initialCardCount = 108;
    /**
     * Only reset in 10002 and never read in this class.
     */
    private int turnCount = 0;
    private int startStage = 1;
    private int highlightColor = 15131875;
    private int lightColor = 0x00ffffff;

    // ═══════════════════════════════════════════
    // 管理器实例
    // ═══════════════════════════════════════════
    private CardCounterView2 cardTable;
    /**
     * These four views are created together in initModules and are always reset, hidden, shown and
     * released as a group.
     */
    private CardCounterView handManager;
    private FourLeftCardView recordStore;
    private VoutFourRightView scoreTracker;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Handler(Callback) binds to the looper of the calling thread, which is the main thread
        // when this runs from onStartCommand, so all state changes below happen there. Returning
        // false also lets the Handler's own default handleMessage run.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10003:  //扫描
                        Logger.logInfo(logTag26, "牌值扫描:: ");
                        break;
                    case 10004:  //获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag26, "获取底牌:: ");
                        // Prepares a fresh deal: the hand history is cleared so the next 10000
                        // takes the first branch and records a hand. Capture and ready flags are
                        // turned on.
                        isStarted = false;
                        historyA = null;
                        cardsRemaining = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;

                        // Both codeTextC and bottomTextC take the value of rightTextC.
                        codeTextC = bottomTextC = rightTextC;
                        cardTable.setGameType(startStage);
                        handManager.reset(true);
                        recordStore.clearTexts();
                        scoreTracker.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;
                    case 10000:  //新牌局初始化

                        // Flags and lastText are set before the empty check below, so an empty
                        // result still marks the round as paused and stores the text.
                        AppActions.checkCardExpiry(appContext4, gameDate);
                        isPaused = true;
                        String str11 = (String) msg.obj;
                        lastText = str11;
                        char[] chars = str11.toCharArray();
                        int len = chars.length;
                        ArrayList<Integer> lists = new ArrayList<>();
                        for (char c : chars) {
                            int small = textParser.toCardValue(c);
                            lists.add(small);
                        }
                        // An empty result has no card values, so nothing is counted and the views
                        // are left untouched.
                        if (lists.size() == 0)break;
                        String msgs = "";
                        // With no stored hand, the values are taken as the hand itself and each
                        // one is removed from the remaining count.
                        if (historyA == null) {
                            historyA = lists;
                            for (int v : historyA) {
                                msgs += v + " ";
                                cardTable.decrementCount(v);
                                cardsRemaining--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + msgs + ", " + lists.size());
                            Logger.logInfo(logTag26, "手牌：" + msgs + "," + lists.size());
                        } else {
                            // 去掉已记录的手牌，剩下的是底牌
                            for (int j = 0; j < historyA.size(); j++) {
                                int v = historyA.get(j);
                                for (int i = 0; i < lists.size(); i++) {
                                    if (v == lists.get(i)) {
                                        lists.remove(i);
                                        break;
                                    }
                                }
                            }
                            for (int v : lists) {
                                msgs += v + " ";
                                cardTable.decrementCount(v);
                                cardsRemaining--;
                            }
                            Logger.logInfo(logTag26, "底牌" + msgs);
                        }
                        handManager.reset(true);
                        // The view is reset first, so it shows only this result's cards rather
                        // than adding them to earlier ones.
                        handManager.recordCardString(str11);
                        recordStore.appendText(textParser.normalizeOcrText(str11), "mySp");

                        break;
                    case 10001:  //出牌，obj 为 "来源,牌值"

                        // onData always builds obj as source + "," + cards, so the text before the
                        // first comma is the source and the text after it is the cards. Example:
                        // "pop,33" gives the source "pop" and the cards "33".
                        String str10 = (String) msg.obj;
                        String str2 = str10.substring(str10.indexOf(",") + 1);
                        String str3 = str10.substring(0, str10.indexOf(","));
                        // pendingText collects every played character of the round and is read by
                        // onData to reject repeats and by checkWin.
                        pendingText += str2;
                        char[] chars2 = str2.toCharArray();
                        ArrayList<Integer> lists2 = new ArrayList<>();
                        String msg2 = "";
                        for (char c : chars2) {
                            int small = textParser.toCardValue(c);
                            lists2.add(small);
                        }
                        String msgs2 = "";
                        for (int v : lists2) {
                            msgs2 += v + " ";
                            cardTable.decrementCount(v);
                            cardsRemaining--;
                        }
                        handManager.recordCardString(str2);
                        chars2 = str2.toCharArray();
                        for (char c : chars2) {
                            String s1 = textParser.toCardName(c);
                            msg2 += s1;
                        }
                        Logger.writeLog("：出牌—" + msgs2 + "，剩余：" + cardsRemaining);
                        // Plays from the "pop" source go to scoreTracker. Every other source goes
                        // to recordStore, labelled with the source string.
                        if (str3.equals("pop")) {
                            scoreTracker.appendLabel(msg2, "pop");
                        } else {
                            recordStore.appendText(msg2, str3);
                        }
                        Logger.logInfo(logTag26, str3 + "?出牌：" + msg2 + " ，剩余：" + cardsRemaining);
                        break;
                    case 10002:  //牌结束

                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag26, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // Clearing isPaused makes any further onGameOver calls in this round take
                        // the duplicate branch. Every counter, history and view is returned to its
                        // starting state for the next round.
                        isPaused = false;
                        isReady = isStarted = isBusy = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        cardsRemaining = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        turnCount = 0;
                        isCapturing = false;
                        codeTextC = codeTextB = codeText = "";
                        resetSwipeState();

                        cardTable.setGameType(startStage);
                        handManager.reset(true);
                        recordStore.clearTexts();
                        scoreTracker.resetLabels();
                        textBuffer = extraTextA = "";
                        AppActions.checkCardExpiry(appContext4, gameDate);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String inputStr) {
        // Results of any other length are ignored.
        if (inputStr.length() == 27) {
            // 同一结果连续出现三次且与当前记录不同才处理
            boolean vgRun = false;
            // Each sighting moves one slot forward: codeText takes the first one, codeTextB the
            // second, and a third fires when it differs from codeTextC. A different result only
            // overwrites codeText, so codeTextB can survive an interruption.
            if (codeText.equals(inputStr)) {
                if (codeTextB.equals(inputStr)) {
                    if (!codeTextC.equals(inputStr))
                        vgRun = true;

                } else codeTextB = inputStr;
            } else codeText = inputStr;

            if (vgRun) {
                // Once a round has started, a new stable result that differs from the recorded one
                // ends the round.
                if (isStarted) {
                    if (inputStr.length() != codeTextC.length() || !inputStr.equals(codeTextC)) {
                        onGameOver();
                    }
                } else {
                    // The first stable result starts the round, and codeTextC is set at once so
                    // repeats of it no longer fire.
                    textLength = inputStr.length();
                    isStarted = true;
                    codeTextC = inputStr;
                    markSpecial(inputStr);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = inputStr;
                    messageHandler.sendMessage(message);
                }
            }

            // extraTextA remembers the last result logged here, so the same differing result is
            // written to the log only once.
            if (!inputStr.equals(codeTextC) && !inputStr.equals(extraTextA)) {
                String ss1 = "siDdz—FindSP：" + inputStr + ",newLen=" + inputStr.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", ss1);
                Logger.writeLog(ss1);
                extraTextA = inputStr;
            }
        }

    }

    @Override
    public void onData(String source, String input) {
        boolean isOK = false;
        // Inputs of any length are checked with isNewPlay against the hand text and the cards
        // already played.
        if (input.length() > 2) {
            // isNewPlay compares the input against the hand text and the cards already played, and
            // a false result is logged as a repeat.
            isOK = CardRules.isNewPlay(lastText, pendingText, input);
        } else {
            isOK = CardRules.isNewPlay(lastText, pendingText, input);
        }
        if (isOK) {
            String parsed = parseSwipe(source, input);
            // An empty parse from parseSwipe posts nothing, so the play is neither counted nor
            // shown.
            if (parsed.length() > 0) {
                markSpecial(parsed);
                Message message = Message.obtain();
                message.what = 10001;
                message.obj = source + "," + parsed;
                messageHandler.sendMessage(message);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + input);
            Log.e("重复预测", "牌值=" + input);
        }
    }

    @Override
    public void onOpponentHidden() {
        // isBusy makes this run once per round, until 10002 or resetGame clears it.
        if (!isBusy) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = true;
            isBusy = true;
        }
    }

    @Override
    public void onGameOver() {
        try {
            // isPaused is set when 10000 is handled and cleared here, so a round sends at most one
            // 10002, however many times game over is detected.
            if (isPaused) {
                roundOpen = false;
                isPaused = false;
                clearAllQueues();
                Log.e(logTag26, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                messageHandler.sendMessage(message);
            } else Log.e(logTag26, "gameOver = 重复 ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkWin() {
        // Both conditions must hold. The parser must also confirm the expected count for each
        // value: thirteen counts of 8 plus one of 4 add up to 108, matching initialCardCount.
        if (cardsRemaining == 0 && isStarted) {
            if (textParser.hasAllCardCounts(pendingText + lastText,
                    8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4))
                onGameOver();
        }
    }

    /**
     * Creates each overlay and shows it at once. The counter table gets its game type before it is
     * shown.
     */
    @Override
    public void initModules() {
        cardTable = new CardCounterView2(this);
        cardTable.setGameType(startStage);
        cardTable.show();

        handManager = new CardCounterView(this);
        handManager.show();

        recordStore = new FourLeftCardView(this);
        recordStore.show();

        scoreTracker = new VoutFourRightView(this);
        scoreTracker.show();
    }

    @Override
    public void resetGame() {
        // The null checks below matter because releaseResources calls this from the onStartCommand
        // failure path, which can run before initModules has created the views.
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null;
        cardsRemaining = initialCardCount;
        rightTextC = leftTextC = codeTextC = bottomTextC = "";
        if (cardTable != null) cardTable.setGameType(startStage);
        if (handManager != null) handManager.reset(true);
        if (recordStore != null) recordStore.clearTexts();
        if (scoreTracker != null) scoreTracker.resetLabels();
    }

    @Override
    public void pauseModules() {
        handManager.hide();
        recordStore.hide();
        scoreTracker.hide();
        cardTable.hide();
    }

    @Override
    public void resumeModules() {
        handManager.show();
        recordStore.show();
        scoreTracker.show();
        cardTable.show();
    }

    @Override
    public void releaseResources() {
        resetGame();
        // Each capture object is nulled after release, so a second call, such as onDestroy after a
        // failed start, skips what is already gone.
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

        if (cardTable != null) cardTable.toggle();
        if (handManager != null) handManager.toggle();
        if (recordStore != null) recordStore.toggle();
        if (scoreTracker != null) scoreTracker.dismiss();
        // Dropping pending messages keeps queued 10000–10002 work from touching views that are
        // being torn down.
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);

        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service keeps itself as the context passed to AppActions.checkCardExpiry in 10000
        // and 10002.
        appContext4 = this;
        Log.e(logTag26, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseResources runs after super.onDestroy.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag26, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            // The extras "exec" and "gdate" supply the recognizer key and the date checked by
            // AppActions.checkCardExpiry.
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            // Repeated start commands reuse the existing overlays instead of creating duplicates.
            // initHandler still runs each time and replaces messageHandler.
            if (cardTable == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag26, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Any failure during startup releases capture and overlays, then stops all services
            // and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, (e + ""));
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
