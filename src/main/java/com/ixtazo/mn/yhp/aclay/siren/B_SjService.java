/*
 * Tracks the cards in one card game from recognized screen text and shows the counts in four
 * overlay views. Recognition callbacks (onResult for 25-character hand strings, onData and
 * onPlayerPass for each side's plays) run off the main thread and hand results to a main-thread
 * Handler through message codes 10000 (own hand), 10001 (a play), 10002 (game over) and 10004 (a
 * fresh deal). The handler parses each card string, lowers the per-card count in cardDeck and the
 * remainingCards total, and updates the table and side views. onStartCommand must create the
 * handler before any callback arrives, and releaseResources tears down screen capture, the
 * overlays and pending messages.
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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_SjService extends LaySiService {
    protected int maxMissCount = 30;
    // 剩余牌数
    protected int remainingCards = 108;
    
    private String logTag = "B_SjService";
    private boolean debugMode = false;
    private FourLeftCardView cardTracker;
    private VoutFourRightView roundController;
    private boolean gameActive = true;
    private String gameDate;
    private CardCounterView2 cardDeck;
    // 主线程Handler
    private Handler handler;
    private CardCounterView tableState;
    private Context appContext;
    /**
     * 108 matches checkWin's expected totals: thirteen counts of 8 plus one of 4 is 104 + 4 = 108.
     */
    private int initialCardCount = 108;
    private int passCount = 0;
    private int deckStyle = 1;
    /**
     * Neither color field is read anywhere in this class.
     */
    private int titleColor = 0xe6e4e3;
    private int textColor = 0xffffff;
    
    /**
     * Packs the side and the card text into one string, "side,cards", because the handler splits
     * it at the first comma, so the side name must not contain a comma. For example ("3JJ",
     * "left") becomes "left,3JJ". Empty text sends nothing, and a null handler throws inside the
     * try and is only printed.
     */
    private void sendPlayed(String code, String role) {
        try {
            if (code.length() > 0) {
                // 标记特殊牌
                markSpecial(code);
                // 发送显示
                Message message = Message.obtain();
                message.what = 10001;
                message.obj = role + "," + code;
                handler.sendMessage(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recovers a play that was not yet sent for one side: the side's A text counts as new when it
     * is non-empty and does not contain the C text, and C then takes A's value so the same play is
     * not sent twice. When C is empty, String.contains always returns true, so nothing is sent.
     * Any side other than left, right or pop is ignored.
     */
    private void recordPlayedSide(String side) {
        String playedCard = "";
        if (side.equals("left")) {
            if (leftTextA.length() > 0 && leftTextA.contains(leftTextC) == false) {
                Log.e("漏记=" + side, "1=" + leftTextA + ",2=" + leftTextB + ",3=" + leftTextC);
                playedCard = leftTextA;
                leftTextC = leftTextA;
            }
        } else if (side.equals("right")) {
            if (rightTextA.length() > 0 && rightTextA.contains(rightTextC) == false) {
                Log.e("漏记=" + side, "1=" + rightTextA + ",2=" + rightTextB + ",3=" + rightTextC);
                playedCard = rightTextA;
                rightTextC = rightTextA;
            }
        } else if (side.equals("pop")) {
            if (popTextA.length() > 0 && popTextA.contains(popTextC) == false) {
                Log.e("漏记=" + side, "1=" + popTextA + ",2=" + popTextB + ",3=" + popTextC);
                playedCard = popTextA;
                popTextC = popTextA;
            }
        }
        if (playedCard.length() > 0) {
            sendPlayed(playedCard, side);
        }
    }
    
    // 在主线程处理子线程发来的消息
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // A Handler built from a Callback with no Looper binds to the calling thread's Looper;
        // onStartCommand runs on the main thread, so the overlay views are updated there. Each
        // call replaces the previous handler.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String content;
                switch (msg.what) {
                    case 10001:
                        content = (String) msg.obj;
                        // After the split, the local named role holds the card text and koukong
                        // holds the side; for "left,3JJ" these are "3JJ" and "left".
                        String role = content.substring(content.indexOf(",") + 1);
                        String koukong = content.substring(0, content.indexOf(","));
                        pendingText += role;
                        // 转牌值
                        char[] chars = role.toCharArray();
                        ArrayList<Integer> cardInts = new ArrayList<>();
                        for (char c : chars) {
                            cardInts.add(textParser.toCardValue(c));
                        }

                        String cardIdxText = "";

                        // Each character counts as one card, so "3JJ" lowers remainingCards by 3
                        // and lowers cardDeck's count once for each decoded value.
                        for (int kux : cardInts) {
                            cardIdxText += kux + " ";
                            cardDeck.decrementCount(kux);
                            remainingCards--;
                        }
                        // 出牌—更新桌面
                        tableState.recordCardString(role);
                        // 牌值转义
                        chars = role.toCharArray();
                        ArrayList<String> cardStrs = new ArrayList<>();
                        for (char c : chars) {
                            cardStrs.add(textParser.toCardName(c));
                        }
                        String cardText = "";
                        for (String sas : cardStrs) {
                            cardText += sas;
                        }
                        Logger.writeLog("：出牌—" + cardIdxText + "，剩余：" + remainingCards);

                        // Plays from "pop" go to the top view; every other side goes to the side
                        // tracker, keyed by the side name.
                        if (koukong.equals("pop")) {
                            roundController.appendLabel(cardText, "pop");
                        } else {
                            cardTracker.appendText(cardText, koukong);
                        }

                        Logger.logInfo(logTag, koukong + "?出牌：" + cardText + " ，剩余：" + remainingCards);
                        break;
                    case 10004:
                        // Starts a new deal without clearing isBusy or historyB: the hand history
                        // and remainingCards are reset, the views are cleared, and capture is
                        // armed again by setting isReady and isCapturing.
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag, "获取底牌:: ");
                        isStarted = false;
                        historyA = null;
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        isReady = isCapturing = true;
                        // The chained assignment gives both codeTextC and leftTextC the current
                        // value of rightTextC.
                        codeTextC = leftTextC = rightTextC;
                        cardDeck.setGameType(deckStyle);
                        tableState.reset(true);
                        cardTracker.clearTexts();
                        roundController.resetLabels();
                        extraTextA = "";
                        resetSwipeState();
                        break;
                    case 10000:
                        AppActions.checkCardExpiry(appContext, gameDate);
                        // isPaused marks that a hand has been received; onGameOver acts only while
                        // it is true.
                        isPaused = true;
                        content = (String) msg.obj;
                        lastText = content;
                        char[] chars1 = content.toCharArray();
                        ArrayList<Integer> cardInts2 = new ArrayList<>();
                        for (char c : chars1) {
                            cardInts2.add(textParser.toCardValue(c));
                        }
                        // Text that decodes to no cards returns early, so the counts and views
                        // keep their previous state.
                        if (cardInts2.size() == 0) {
                            return false;

                        }
                        String cardIdxText2 = "";
                        // The first hand seen becomes historyA, and all of its cards are removed
                        // from the remaining counts.
                        if (historyA == null) {
                            historyA = cardInts2;
                            //添加到数量
                            for (int kx : historyA) {
                                cardIdxText2 += kx + " ";
                                cardDeck.decrementCount(kx);
                                remainingCards--;
                            }

                            Logger.writeLog("：getSelfCARD:::" + cardIdxText2 + ", " + cardInts2.size());
                            Logger.logInfo(logTag, "手牌：" + cardIdxText2 + "," + cardInts2.size());
                        } else {
                            // On a later hand, one copy of each value already in historyA is
                            // removed, so only the cards not seen before are counted. For example,
                            // historyA [3,3,5] with a new read of [3,3,5,7,9] leaves [7,9], and
                            // remainingCards drops by 2.
                            for (int i = 0; i < historyA.size(); i++) {
                                int a = historyA.get(i);
                                for (int j = 0; j < cardInts2.size(); j++) {
                                    int b = cardInts2.get(j);
                                    if (a == b) {
                                        cardInts2.remove(j);
                                        break;
                                    }
                                }
                            }
                            //添加到数量
                            for (int kux : cardInts2) {
                                cardIdxText2 += kux + " ";
                                cardDeck.decrementCount(kux);
                                remainingCards--;
                            }
                            Logger.logInfo(logTag, "底牌" + cardIdxText2);
                        }
                        // The table view is rebuilt from the full hand text, not only from the new
                        // cards.
                        tableState.reset(true);
                        tableState.recordCardString(content);
                        cardTracker.appendText(textParser.normalizeOcrText(content), "mySp");
                        break;
                    case 10002:
                        // Full end-of-game reset: every flag, stored text, history and counter
                        // goes back to its start value, so the next 25-character read can begin a
                        // new game.
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        isPaused = isStarted = false;

                        isReady = isCapturing = isBusy = false;
                        historyA = historyB = null;
                        lastText = extraTextB = "";
                        remainingCards = initialCardCount;
                        pendingText = "";
                        hasSpecialMark = false;
                        passCount = 0;
                        codeText = codeTextB = codeTextC = "";


                        resetSwipeState();

                        // 初始化手牌
                        cardDeck.setGameType(deckStyle);
                        // 重置底牌
                        tableState.reset(true);
                        cardTracker.clearTexts();
                        roundController.resetLabels();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(appContext, gameDate);


                        break;
                    case 10003:
                        Logger.logInfo(logTag, "牌值扫描:: ");

                        break;
                }
                return false;
            }
        });

    }

    // 识别到的手牌数据
    public void onResult(String card) {
        // Only strings of exactly 25 characters count as a hand; any other length is ignored.
        if (card.length() == 25) {
            boolean hasTwo = false;
            // Confirms a value across repeated reads. The first read of X sets codeText, the next
            // matching read sets codeTextB, and a read that matches both while differing from
            // codeTextC sets hasTwo. For a fresh X read three times in a row, hasTwo is true on
            // the third read.
            if (codeText.equals(card)) {
                if (codeTextB.equals(card) == false) {
                    codeTextB = card;
                } else {
                    if (codeTextC.equals(card) == false) {
                        hasTwo = true;
                    }
                }
            } else {
                codeText = card;
            }
            if (hasTwo == true) {
                // The first confirmed hand starts the game and is saved in codeTextC. After that
                // the same value no longer sets hasTwo, and a confirmed, different value ends the
                // game instead.
                if (isStarted == false) {
                    //新的一局
                    textLength = card.length();
                    isStarted = true;
                    codeTextC = card;
                    markSpecial(card);
                    // 发送显示
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = card;
                    handler.sendMessage(message);
                } else if (card.length() != codeTextC.length() || card.equals(codeTextC) == false) {
                    onGameOver();
                }
            }
            // extraTextA holds the last unmatched value that was logged, so a repeated mismatch is
            // written to the log only once.
            if (card.equals(codeTextC) == false && card.equals(extraTextA) == false) {
                String log = "siDdz—FindSP：" + card + ",newLen=" + card.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", log);
                Logger.writeLog(log);
                extraTextA = card;
            }

        }
    }

    // 某方出牌的预测值，非重复时发送
    public void onData(String role, String card) {
        // CardRules.isNewPlay compares the prediction with the hand text and the plays sent so
        // far; only a new play goes through parseSwipe, and an empty result sends nothing.
        if (CardRules.isNewPlay(lastText, pendingText, card)) {
            String textPlayed = parseSwipe(role, card);
            if (textPlayed.length() > 0) {
                sendPlayed(textPlayed, role);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + card);
            Log.e("重复预测", "牌值=" + card);
        }
    }

    // 对家手牌不可见
    public void onOpponentHidden() {
        // Runs once per game: isBusy stays true until the 10002 handler or resetGame clears it.
        if (isBusy != true) {
            Logger.writeLog("—对家手牌不可见：");
            isReady = isBusy = true;
        }
    }

    //出牌歸零
    public void onPlayerPass(String side) {
        // Any play still held for the side is sent before its texts may be cleared.
        recordPlayedSide(side);

        if (side.equals("left")) {
            // Only short entries are cleared: a C text of "55" empties all three fields, while
            // "555" keeps them.
            if (leftTextC.length() < 3) {
                leftTextC = leftTextB = leftTextA = "";
            }
        } else if (side.equals("right")) {
            if (rightTextC.length() < 3) {
                rightTextC = rightTextB = rightTextA = "";
            }
        } else if (side.equals("pop")) {
            if (popTextC.length() < 3) {
                popTextC = popTextB = popTextA = "";
            }
        }

    }

    // 结束本局
    public void onGameOver() {
        try {
            // isPaused guards against repeated calls. The first call clears it and posts 10002,
            // and later calls only log until a new hand sets it again.
            if (isPaused) {
                isPaused = gameActive = false;
                clearAllQueues();
                Log.e(logTag, "gameOver = ");

                // 通知主线程
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(logTag, "gameOver = " + "重复 ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkWin() {
        // The game ends only when every card has been counted and the combined played text and
        // hand text hold the full deck composition (thirteen counts of 8 and one of 4, 108 cards).
        if (remainingCards == 0) {
            if (isStarted) {
                if (textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8,
                        8, 8, 8, 8, 8, 8, 8, 4)) {
                    onGameOver();
                }
            }
        }
    }

    // 初始化模块
    public void initModules() {
        // 手牌
        cardDeck = new CardCounterView2(this);
        // The overlays are created only when cardDeck is null, so each service instance builds
        // them once; they are dereferenced without null checks elsewhere, so this must run before
        // any message is handled.
        cardDeck.setGameType(deckStyle);
        cardDeck.show();

        // 桌面
        tableState = new CardCounterView(this);
        tableState.show();

        // 左右侧
        cardTracker = new FourLeftCardView(this);
        cardTracker.show();
        // 上方
        roundController = new VoutFourRightView(this);
        roundController.show();

    }

    // 重置
    public void resetGame() {
        // Unlike the 10002 handler, this keeps isPaused, pendingText and the A/B side texts, and
        // clears capture state through resetAll.
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = null;
        historyB = null;
        remainingCards = initialCardCount;
        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";
        cardDeck.setGameType(deckStyle);
        tableState.reset(true);
        cardTracker.clearTexts();
        roundController.resetLabels();
    }

    // 暂停
    public void pauseModules() {
        tableState.hide();
        cardTracker.hide();
        roundController.hide();
        cardDeck.hide();
    }

    // 恢复
    public void resumeModules() {
        tableState.show();
        cardTracker.show();
        roundController.show();
        cardDeck.show();
    }

    // 释放资源
    public void releaseResources() {
        // resetGame dereferences all four views, so it runs only when every one of them exists.
        if (cardDeck != null && tableState != null && cardTracker != null && roundController != null) {
            resetGame();
        }
        // Each capture object is set to null after release, so a second call (for example from
        // onDestroy after a failed start) does not release it again.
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
        if (cardDeck != null) {
            cardDeck.toggle();
        }
        if (tableState != null) {
            tableState.toggle();
        }
        if (cardTracker != null) {
            cardTracker.toggle();
        }
        if (roundController != null) {
            roundController.dismiss();
        }
        // Removing every callback and message stops queued updates from reaching views that have
        // just been toggled or dismissed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();

            // The extras from the starting intent supply the recognizer key and the date passed to
            // AppActions.checkCardExpiry. A null intent throws here, and the catch shuts the
            // services down.
            this.recognizerKey = intent.getStringExtra("exec");
            this.gameDate = intent.getStringExtra("gdate");
            logDisplayInfo();
            if (cardDeck == null) {
                initModules();
            }

            // initServices runs before initHandler, so the handler field is set only after it
            // returns; a callback that fires in between finds it unset.
            initServices();
            // 主线程响应
            initHandler();
            Log.e(logTag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception ex) {
            // On any start failure, resources are released first, then all services are stopped
            // and the exception is logged.
            releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + ex);
            Logger.writeLog("—异常关闭：" + ex + "\n\r");
        }
        // The returned start mode comes from calling the base class again with
        // START_FLAG_REDELIVERY passed as the flags.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }


}
