/*
 * Tracks a card game from screen recognition results and keeps four overlay views (a
 * remaining-card counter, a play table and left and right play piles) in step with it. Recognition
 * callbacks (onResult for the player's own cards, onData for each seat's plays) check and filter
 * the strings, then post numbered messages to handler4. The handler callback does all counting and
 * view updates in order, so it is the one place that changes cardsLeft and the shared buffers. The
 * lifecycle methods create the views once, create a new handler on each start, and tear down the
 * projection, the views and the pending messages on destroy.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.table.CardCounterView;
import com.ixtazo.mn.yhp.table.CardTableView;

import java.util.ArrayList;

public class B_DdaService extends LayWuService {
    private String tag = "B_DdaService";
    private boolean paused = false;
    private boolean gameActive = true;
    /**
     * Starts at initialCardCount, drops by one for each recognized card, and goes back to
     * initialCardCount on every reset path; checkEndOfRound treats zero as a possible end of the
     * game.
     */
    private int cardsLeft = 108;
    private int initialCardCount = 108;
    private int turnCount = 0;
    private int handStyle = 1;
    private int colorLight = 0xE6E4E3;
    private int colorWhite = 0xFFFFFF;
    /**
     * Set in onCreate and passed to AppActions.checkCardExpiry when the hand arrives and when the
     * game ends.
     */
    private Context context;
    private String gameDate;
    /**
     * Built in initHandler on the thread that calls it, the start command, so each message is
     * handled in order on that thread's looper.
     */
    private Handler handler4;
    private CardCounterView hand;
    private CardTableView playLog;
    private WideLeftCardView leftPile;
    private WideRightCardView rightPile;


    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler4 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Payload is the full recognized string accepted by onResult; flagZ set here
                    // is what lets a later endGame call go through.
                    case 10000: //我方手牌
                        AppActions.checkCardExpiry(context, gameDate);
                        flagZ = true;
                        String result = (String) msg.obj;
                        resultBuffer = result;
                        char[] ch = result.toCharArray();
                        int len = ch.length;
                        ArrayList<Integer> listD = new ArrayList<>();
                        for (char letterZ : ch) {
                            int num = ocrHelper.toCardValue(letterZ);
                            listD.add(num);
                        }
                        if (listD.size() != 0) {
                            String aa = "";
                            // The first reading of a round is taken as the player's hand. Later
                            // readings also hold the bottom cards, so only the extra cards are
                            // counted.
                            if (digitList == null) {
                                digitList = listD;
                                for (int ang : listD) {
                                    aa = aa + ang + " ";
                                    hand.decrementCount(ang);
                                    cardsLeft = cardsLeft - 1;
                                }
                                Logger.writeLog("：getSelfCARD:::" + aa + ", " + listD.size());
                                Logger.logInfo(tag, "手牌：" + aa + "," + listD.size());
                            } else {
                                // 去掉已记录的手牌，剩下的是底牌
                                for (int ag = 0; ag < digitList.size(); ag++) {
                                    int aba = digitList.get(ag);
                                    for (int l = 0; l < listD.size(); l++) {
                                        if (aba == listD.get(l)) {
                                            listD.remove(l);
                                            break;
                                        }
                                    }
                                }
                                for (int ang : listD) {
                                    aa = aa + ang + " ";
                                    hand.decrementCount(ang);
                                    cardsLeft--;
                                }
                                Logger.logInfo(tag, "底牌" + aa);
                            }

                            // The table is cleared and refilled with the whole result string, not
                            // only the new cards, so a repeated reading does not stack up.
                            playLog.reset(true);
                            playLog.addCards(result);
                            String kd = ocrHelper.normalizeOcrText(result);
                            leftPile.appendText(kd, "mySp");
                        }
                        break;
                    case 10001: // 玩家出牌
                        // Payload is "seat,cards" as built by onData; the seat is cut at the first
                        // comma and the rest is the card text.
                        String prex = (String) msg.obj;
                        int sd = prex.indexOf(",");
                        String lstr = prex.substring(sd + 1);
                        // This local shadows the tag field, which is why the log call below
                        // reaches the field through B_DdaService.this.
                        String tag = prex.substring(0, sd);
                        // Every played card string is added to textBuffer, which checkEndOfRound
                        // joins with resultBuffer to check the whole deck.
                        textBuffer += lstr;

                        char[] chA = lstr.toCharArray();
                        ArrayList<Integer> listB = new ArrayList<>();
                        for (char leA : chA) {
                            int n = ocrHelper.toCardValue(leA);
                            listB.add(n);
                        }
                        String aa = "";
                        for (int ang : listB) {
                            aa = aa + ang + " ";
                            hand.decrementCount(ang);
                            cardsLeft--;
                        }
                        playLog.addCards(lstr);
                        char[] chB = lstr.toCharArray();
                        ArrayList<String> listC = new ArrayList<>();
                        for (char leA : chB) {
                            String n = ocrHelper.toCardName(leA);
                            listC.add(n);
                        }
                        String bb = "";
                        for (String ang : listC) {
                            bb = bb + ang;
                        }
                        Logger.writeLog("：出牌—" + aa + "，剩余：" + cardsLeft);
                        // The seat chooses the pile: "pop" and "left" go to the left pile, "popr"
                        // goes to the right pile marked as "pop", and any other seat goes to the
                        // right pile under its own name.
                        if (tag.equals("pop")) {
                            leftPile.appendText(bb, "pop");
                        } else if (tag.equals("left")) {
                            leftPile.appendText(bb, "left");
                        } else if (tag.equals("right")) {
                            rightPile.appendText(bb, "right");
                        } else if (tag.equals("popr")) {
                            rightPile.appendText(bb, "pop");
                        } else {
                            rightPile.appendText(bb, tag);
                        }
                        Logger.logInfo(B_DdaService.this.tag, tag + "?出牌：" + bb + " ，剩余：" + B_DdaService.this.cardsLeft);
                        break;
                    case 10002: // 游戏结束
                        // Clears every per-game flag, buffer and view so that the next full hand
                        // reading in onResult starts a fresh count.
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(B_DdaService.this.tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        running = ready = flagZ = false;
                        flagAR = false;
                        digitList = null;
                        digitListB = null;
                        resultBuffer = extraText = "";
                        cardsLeft = initialCardCount;
                        textBuffer = "";
                        sawE = false;
                        turnCount = 0;
                        flagX = false;
                        expectedText = prefixA = prefixB = "";
                        resetInputState();
                        hand.reset(handStyle);
                        playLog.reset(true);
                        leftPile.clearText();
                        rightPile.resetText();
                        recognizedText = "";
                        extraKey = "";
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(B_DdaService.this.tag, "牌值扫描:: ");
                        break;
                    // Starts a new round without a full reset: ready and flagX stay on, and
                    // expectedText takes lastRightKey, so onResult ignores a hand reading equal to
                    // it until a different result appears.
                    case 10004: //新一局
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(B_DdaService.this.tag, "获取底牌:: ");

                        B_DdaService.this.running = false;
                        B_DdaService.this.digitList = null;
                        B_DdaService.this.cardsLeft = B_DdaService.this.initialCardCount;
                        B_DdaService.this.textBuffer = "";
                        B_DdaService.this.sawE = false;
                        B_DdaService.this.ready = true;
                        B_DdaService.this.flagX = true;
                        B_DdaService.this.expectedText = B_DdaService.this.lastKey = B_DdaService.this.lastRightKey;
                        B_DdaService.this.hand.reset(B_DdaService.this.handStyle);
                        B_DdaService.this.playLog.reset(true);
                        B_DdaService.this.leftPile.clearText();
                        B_DdaService.this.rightPile.resetText();
                        B_DdaService.this.extraKey = "";
                        resetInputState();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResult(String payload) {
        // Only 21- or 22-character results are used as hand readings; any other length is dropped
        // here.
        if (payload.length() == 21 || payload.length() == 22) {

            // 连续三次识别到相同且与上次不同的结果才处理
            boolean ungBV = false;
            if (prefixB.equals(payload)) {
                if (prefixA.equals(payload)) {
                    if (!expectedText.equals(payload)) {
                        ungBV = true;
                    }
                } else {
                    prefixA = payload;
                    ungBV = false;
                }
            } else {
                prefixB = payload;
                ungBV = false;
            }

            if (ungBV) {
                // The first accepted reading starts the game and sets expectedText to it, so the
                // same reading is not taken again. Later accepted readings only get the code
                // check, and a failed check ends the game.
                if (!running) {
                    inputLength = payload.length();
                    running = true;
                    expectedText = payload;
                    markEFound(payload);
                    Message msg2 = Message.obtain();
                    msg2.what = 10000;
                    msg2.obj = payload;
                    handler4.sendMessage(msg2);
                } else if (matchesInputLength(payload, 21, 22)) {
                    if (!isValidCode(payload, 21, 22)) {
                        endGame();
                    }
                }
            }

            // Logs each new reading that differs from the accepted one just once, since extraKey
            // keeps the last value logged.
            if (!payload.equals(expectedText)) {
                if (!payload.equals(extraKey)) {

                    String aaav = "siDdz—FindSP：" + payload + ",newLen=" + payload.length() + ",BAK=" + expectedText + ",oldLen=" + expectedText.length();
                    Log.e("提示——", aaav);
                    Logger.writeLog(aaav);
                    extraKey = payload;
                }
            }

        }

    }

    @Override
    public void onData(String seat, String cards) {
        // Five-character card strings are passed through CardCodes.normalize before
        // processInputKey; other lengths go through as they are.
        if (cards.length() == 5) {
            cards = CardCodes.normalize(cards);
        }
        // An empty value means processInputKey found nothing new to report for the seat, so no
        // play message is posted.
        String val = processInputKey(seat, cards);
        if (val.length() > 0) {
            Log.e("出牌", "玩家=" + seat + "， 出牌" + cards);
            markEFound(val);
            Message msg = Message.obtain();
            msg.what = 10001;
            // The comma added here is what the 10001 case splits on to get the seat back.
            msg.obj = seat + "," + val;
            handler4.sendMessage(msg);
        }
    }

    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    @Override
    public void requestBottomCards() {
        try {
            // The ready flag makes repeated calls do nothing until a reset clears it. The
            // one-second sleep blocks the calling thread before the new-round message is posted.
            if (!ready) {
                ready = true;
                running = false;
                Thread.sleep(1000);
                Message msg2 = Message.obtain();
                msg2.what = 10004;
                handler4.sendMessage(msg2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endGame() {
        try {
            // flagZ is set only when a hand message is handled, so a second endGame before the
            // next hand only logs the repeat and posts no second game-over message.
            if (flagZ) {
                gameActive = false;
                flagZ = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg2 = Message.obtain();
                msg2.what = 10002;
                handler4.sendMessage(msg2);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // A zero count alone does not end the game: all played and hand text must also pass
        // hasAllCardCounts with the listed counts.
        if (cardsLeft == 0 && running) {
            String aa = textBuffer + resultBuffer;
            if (ocrHelper.hasAllCardCounts(aa, 5, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
                endGame();
            }
        }
    }

    @Override
    public void initComponents() {
        this.hand = new CardCounterView(this);
        hand.reset(handStyle);
        hand.show();
        this.playLog = new CardTableView(this);
        playLog.show();
        this.leftPile = new WideLeftCardView(this);
        leftPile.show();
        this.rightPile = new WideRightCardView(this);
        rightPile.show();
    }


    @Override
    public void resetGame() {
        clearAllQueues();
        resetAllState();
        ready = false;
        running = false;
        flagAR = false;
        digitList = null;
        digitListB = null;
        cardsLeft = initialCardCount;
        lastRightKey = "";
        lastKey = "";
        expectedText = "";
        pendingKeyA = "";
        hand.reset(handStyle);
        playLog.reset(true);
        leftPile.clearText();
        rightPile.resetText();
    }

    @Override
    public void pauseModules() {
        playLog.hide();
        leftPile.hide();
        rightPile.hide();
        hand.hide();
    }

    @Override
    public void resumeModules() {
        playLog.show();
        leftPile.show();
        rightPile.show();
        hand.show();
    }

    @Override
    public void releaseResources() {
        // rightPile is the last view created in initComponents, so if it is non-null all four
        // views exist for resetGame to use.
        if (rightPile != null) {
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
        if (hand != null) {
            // Three views are toggled here while the right pile is dismissed.
            hand.toggle();
        }
        if (playLog != null) {
            playLog.toggle();
        }
        if (leftPile != null) {
            leftPile.toggle();
        }
        if (rightPile != null) {
            rightPile.dismiss();
        }
        if (handler4 != null) {
            // Drops queued game messages so that none reach the views after teardown.
            handler4.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void onCreate() {  // 生成时
        super.onCreate();
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {  // 销毁时
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            Bundle exA = intent.getExtras();
            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Views are built only on the first start, while initServices and initHandler run on
            // every start, which replaces handler4 each time.
            if (hand == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + channelKey + "，gtimes=" + gameDate);

        } catch (Exception br) {
            releaseResources();
            br.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + br);
            Logger.writeLog("—异常关闭：" + br + "\n\r");
        }
        return super.onStartCommand(intent, 1, startId);

    }


}
