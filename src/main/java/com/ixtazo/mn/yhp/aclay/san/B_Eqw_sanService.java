package com.ixtazo.mn.yhp.aclay.san;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.LaySiService;
import com.ixtazo.mn.yhp.core.overlay.cards.CardTableView;
import com.ixtazo.mn.yhp.core.overlay.cards.DeckController;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * Extends LaySiService and tracks the card state of one round. The recognition callbacks only post
 * numbered messages, and the handler applies the state changes. On each start, controllers are
 * built before the handler, so no message can reach a null controller.
 */
public class B_Eqw_sanService extends LaySiService {
    protected int startLimit = 40;
    protected int remaining = 92;

    private Handler messageHandler;

    private DeckController deckController;
    private CardTableView tableView;
    private FourLeftCardView predictor;

    private String logTag20 = "B_Eqw_sanService";

    private boolean busy = false;

    private boolean gameActive = true;

    private int initialRemaining = 92;
    private String gameDate;
    private Context appContext2;

    private int outCount = 0;
    private int idleState = 1;
    private int highlightColor = 0xE6E4E3;
    private int whiteColor = 0xffffff;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext2 = this;
        Log.e(logTag20, "onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag20, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // Any failure during setup releases everything and stops all services, so a half-built
        // service does not keep running.
        try {

            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            this.logDisplayInfo();

            if (deckController == null) {
                initModules();
            }
            initServices();
            initHandler();
            Log.e(logTag20, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);

        } catch (Exception ex) {
            this.releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ex + "");
            Logger.writeLog("—异常关闭：" + ex + "\n\r");

        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    /**
     * 添加message监听器
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The handler is built without an explicit Looper, so messages run on the thread that
        // calls onStartCommand, one at a time.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // The first message of a round stores the full list as the own hand. A later
                    // message holds the hand plus the bottom cards.
                    case 10000://自己手牌及底牌
                        AppActions.checkCardExpiry(appContext2, gameDate);
                        isPaused = true;
                        lastText = (String) msg.obj;
                        char[] mChars = lastText.toCharArray();
                        int msize = mChars.length;
                        ArrayList<Integer> ar_golds = new ArrayList<>();
                        for (char chData : mChars) {
                            ar_golds.add(textParser.toCardValue(chData));
                        }
                        // An empty list returns early, so the table and predictor are not
                        // refreshed.
                        if (ar_golds.size() != 0) {
                            String curCard = "";
                            if (historyA == null) {
                                historyA = ar_golds;
                                for (int i : ar_golds) {
                                    curCard += i + " ";
                                    deckController.markCardPlayed(i);
                                    remaining--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + curCard + ", " + ar_golds.size());
                                Logger.logInfo(logTag20, "手牌：" + curCard + "," + ar_golds.size());
                            } else {
                                //去掉已记录的手牌，剩下的是底牌
                                for (int j = 0; j < historyA.size(); j++) {
                                    int ky = historyA.get(j);
                                    for (int k = 0; k < ar_golds.size(); k++) {
                                        int kyi = ar_golds.get(k);
                                        if (ky == kyi) {
                                            ar_golds.remove(k);
                                            break;
                                        }
                                    }
                                }
                                // Every marked card lowers remaining by one. The end-of-round
                                // check waits for remaining to reach zero.
                                for (int i : ar_golds) {
                                    curCard += i + " ";
                                    deckController.markCardPlayed(i);
                                    remaining--;
                                }
                                Logger.logInfo(logTag20, "底牌" + curCard);
                            }
                            tableView.resetCounter(true);
                            tableView.recordCards(lastText);
                            predictor.appendText(textParser.normalizeOcrText(lastText), "mySp");

                        } else {
                            return false;
                        }
                        break;
                    case 9999:  //对家手牌
                        extraTextB = (String) msg.obj;
                        char[] tChars = extraTextB.toCharArray();
                        int ksize = tChars.length;
                        ArrayList<Integer> align_gold = new ArrayList<>();
                        for (char chData : tChars) {
                            align_gold.add(textParser.toCardValue(chData));
                        }
                        if (align_gold.size() != 0) {
                            String curCard = "";
                            // Only the first message is recorded and counted. Later ones only
                            // refresh the view.
                            if (historyB == null) {
                                historyB = align_gold;
                                for (int i : align_gold) {
                                    curCard += i + " ";
                                    deckController.markCardPlayed(i);
                                    remaining--;
                                }
                                Logger.writeLog("：getPopspcards:::" + curCard + ", " + align_gold.size());
                                Logger.logInfo(logTag20, "对家手牌手牌：" + curCard + "," + align_gold.size());
                            }
                            tableView.resetCounter(true);
                            tableView.recordCards(extraTextB);
                            predictor.appendText(textParser.normalizeOcrText(extraTextB), "popSp");

                        } else {
                            return false;
                        }
                        break;


                    case 10004: //玩家获取底牌

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag20, "获取底牌:: ");
                        // Clears the per-round counters before the bottom cards arrive, so they
                        // are counted against a fresh total.
                        isStarted = false;
                        historyA = null;
                        remaining = initialRemaining;
                        pendingText = "";
                        hasSpecialMark = false;

                        isCapturing = true;
                        isReady = true;
                        codeTextC = leftTextC = rightTextC;
                        deckController.setGameType(idleState);
                        tableView.resetCounter(true);

                        predictor.clearTexts();
                        extraTextA = "";
                        resetSwipeState();
                        break;

                    case 10002: //牌局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
                        Logger.logInfo(logTag20, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
                        // Clears all round state, including both stored hands, so the next 10000
                        // message is taken as a new hand.
                        isBusy = isStarted = isReady = isPaused = false;
                        historyB = historyA = null;
                        extraTextB = lastText = "";
                        remaining = initialRemaining;
                        pendingText = "";
                        hasSpecialMark = false;
                        outCount = 0;
                        isCapturing = false;
                        codeText = codeTextB = codeTextC = "";
                        resetSwipeState();
                        deckController.setGameType(idleState);
                        tableView.resetCounter(true);

                        predictor.clearTexts();
                        textBuffer = "";
                        extraTextA = "";
                        AppActions.checkCardExpiry(appContext2, gameDate);
                        break;

                    case 10001: //出牌
                        // The obj format is "position,cards" and is split at the first comma. With
                        // no comma, substring(0, -1) throws.
                        String newCombin = (String) msg.obj;
                        String  numberStr = newCombin.substring(newCombin.indexOf(",") + 1);
                        String  keyCards = newCombin.substring(0, newCombin.indexOf(","));

                        pendingText += numberStr;
                        char[] tenChar = numberStr.toCharArray();
                        ArrayList<Integer> tempBan = new ArrayList<>();
                        for (char chData : tenChar) {
                            tempBan.add(textParser.toCardValue(chData));
                        }
                        String curCard = "";
                        for (int i : tempBan) {
                            curCard += i + " ";
                            deckController.markCardPlayed(i);
                            remaining--;

                        }
                        tableView.recordCards(numberStr);
                        ArrayList<String> charList = new ArrayList<String>();
                        for (char c : numberStr.toCharArray()) {
                            charList.add(textParser.toCardName(c));
                        }
                        String strCard = "";
                        for (String str : charList) {
                            strCard = strCard + str;
                        }
                        Logger.writeLog("：出牌—" + curCard+"，剩余："+remaining );
                        // Plays from "pop" are counted and shown but never passed to the
                        // predictor.
                        if (!keyCards.equals("pop")) {
                            predictor.appendText(strCard,keyCards);
                        }
                        Logger.logInfo(logTag20, keyCards+"?出牌：" + strCard + " ，剩余："+remaining);
                        break;

                    case 10003: //牌值扫描
                        Logger.logInfo(logTag20, "牌值扫描:: ");
                        break;

                }

                return false;
            }
        });
    }

    /**
     * Only texts of exactly 28 characters are considered.
     */
    public void onResult(String currentText) {
        if ((currentText.length() == 28)) {
            boolean isLong = false;
            //同一结果连续识别三次后才处理
            if ((codeText.equals(currentText))) {
                if ((this.codeTextB.equals(currentText))) {
                    if (!(codeTextC.equals(currentText))) {
                        isLong = true;
                    }
                } else {
                    this.codeTextB = currentText;
                }
            } else {
                codeText = currentText;
            }
            if (isLong) {
                // The first stable text starts a round. Any other stable 28-character text seen
                // while a round is running ends it.
                if (!isStarted) {//新开局
                    textLength = currentText.length();
                    isStarted = true;
                    codeTextC = currentText;
                    markSpecial(currentText);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = currentText;
                    messageHandler.sendMessage(message);
                    // Always true here, because the method returns early for any other length.
                    if (currentText.length() == 28) {
                        this.prepareTurn(true);
                    }
                } else if (currentText.length() != codeTextC.length() || !currentText.equals(codeTextC)) {
                    onGameOver();
                }
            }

            // Each distinct unexpected text is logged once, because extraTextA remembers the last
            // one logged.
            if (!currentText.equals(codeTextC) && !currentText.equals(extraTextA)) {
                String wrlog = "siDdz—FindSP：" + currentText + ",newLen=" + (currentText.length()) + ",BAK=" + codeTextC
                        + ",oldLen=" + codeTextC.length();
                Log.e("提示——", wrlog);
                Logger.writeLog(wrlog);
                extraTextA = currentText;
            }
        }
    }

    public void onData(String viewPos, String codeInfo) {
        // Repeated detections of the same play are dropped, so a card is never counted twice.
        if ((CardRules.isNewPlay(lastText, pendingText, codeInfo))) {
            // Five-card plays are normalized before combining.
            String newCombin = parseSwipe(viewPos, codeInfo.length() == 5 ? CardCodes.normalize(codeInfo) : codeInfo);

            if (newCombin.length() > 0) {
                markSpecial(newCombin);

                Message message = Message.obtain();
                message.what = 10001;
                message.obj = viewPos + "," + newCombin;
                messageHandler.sendMessage(message);
            }
        } else {
            Logger.writeLog("—重复预测：牌值=" + codeInfo);
            Log.e("重复预测", "牌值=" + codeInfo);
        }

    }


    public void prepareTurn(boolean hasFailed) {
        if (hasFailed) {
            requestBottomCards();
        }
    }


    public void requestBottomCards() {
        // isReady makes this run once per round. Message 10004 sets it again, and only 10002 or
        // resetGame clears it.
        try {
            if (!isReady) {
                isReady = true;
                isStarted = false;
                // Blocks the calling thread for a second before the bottom-cards message is
                // posted.
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                messageHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetPosition(String viewPos) {

        if (viewPos.equals("left")) {
            // Only short texts of fewer than 3 characters are cleared. Longer ones are kept.
            if (leftTextC.length() < 3) {
                leftTextC = "";
                leftTextB = "";
                leftTextA = "";
            }
        } else if (viewPos.equals("right")) {
            if (rightTextC.length() < 3) {
                rightTextC = "";
                rightTextB = "";
                rightTextA = "";
            }
        } else if (viewPos.equals("pop")) {
            if (popTextC.length() < 3) {
                popTextC = "";
                popTextB = "";
                popTextA = "";
            }
        }
    }


    public void onGameOver() {
        try {
            // isPaused is set when the own hand arrives and cleared here, so message 10002 is sent
            // at most once per round.
            if (isPaused) {
                gameActive = false;
                isPaused = false;
                clearAllQueues();
                Log.e(logTag20, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                messageHandler.sendMessage(message);
            } else {
                Log.e(logTag20, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkWin() {
        //没有牌了
        if ((remaining == 0) && (isStarted)) {
            String turnCards = pendingText + lastText;
            if (textParser.hasAllCardCounts(turnCards, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {

                onGameOver();
            }

        }
    }

    public void initModules() {
        deckController = new DeckController(this);

        deckController.setGameType(idleState);

        deckController.show();

        tableView = new CardTableView(this);
        tableView.show();


        predictor = new FourLeftCardView(this);
        predictor.show();


    }

    /**
     * Must run while the controllers are still live, because it calls setGameType, refresh and
     * reset on them.
     */
    public void resetGame() {
        clearAllQueues();
        resetAll();

        this.isReady = false;
        this.isStarted = false;
        this.isBusy = false;
        historyA = null;
        historyB = null;


        this.remaining = initialRemaining;

        rightTextC = "";
        leftTextC = "";
        codeTextC = "";
        bottomTextC = "";

        deckController.setGameType(idleState);
        tableView.resetCounter(true);

        predictor.clearTexts();
    }

    public void pauseModules() {

        tableView.hide();
        predictor.hide();
        deckController.hide();

    }

    public void resumeModules() {
        tableView.show();

        predictor.show();
        deckController.show();
    }

    public void releaseResources() {
        // Resets the game before the controllers are released, because resetGame still uses them.
        if (predictor != null) {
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

        if (predictor != null) {
            deckController.toggle();


            tableView.toggle();

            predictor.toggle();
        }

        // Drops pending messages, so none runs against the released controllers.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }

    }

}
