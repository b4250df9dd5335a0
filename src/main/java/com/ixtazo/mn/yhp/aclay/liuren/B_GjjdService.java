/*
 * Runs as an Android service that, once started, puts five overlay views on screen and keeps a
 * running count of the cards in a 216-card game from recognized card strings. onResult takes
 * 36-character hand reads and accepts one after repeated identical reads, while onData takes
 * single plays tagged by zone. Both only post numbered messages to a Handler, and its callback
 * does the work: it subtracts cards from cardsLeft and the overlay counters, appends text to the
 * zone views and writes logs. Round state is shared between these entry points and the handler:
 * cardsLeft, ocrKey, lastKey, the per-zone strings, and flags such as ready, recognizing and
 * stopped from the base class. onStartCommand must run initComponents and initHandler before any
 * read arrives, and a round ends through endGame only after a hand has been accepted.
 */
package com.ixtazo.mn.yhp.aclay.liuren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.PopCardGj;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.ui.card.CardRecorderOverlayView;
import com.ixtazo.mn.yhp.ui.card.CardRecorderView;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_GjjdService extends LayLiuService {
    private Handler handler;

    private CardRecorderOverlayView handView;
    private CardRecorderView cardRecorder;
    private WideLeftCardView leftZone;
    private WideRightCardView rightZone;
    private PopCardGj popZone;
    private String gameDate;
    private Context context;

    protected int cardSpacing = 80;
    /**
     * Cards not yet seen this round, starting at 216. Each card value handled by message cases
     * 10000 and 10001 subtracts one, and checkEndOfRound ends the round only when this is exactly
     * zero.
     */
    protected int cardsLeft = 216;

    private String TAG = "B_GjjdService";
    private boolean isRunning = false;
    private boolean gameActive = true;
    /**
     * The value cardsLeft is restored to by resetGame and by message cases 10002 and 10004.
     */
    private int totalCards = 216;
    private int score = 0;
    private int zoneSide = 1;
    private int textColor = 15131875;
    private int bgColor = 0xFFFFFF;
    /**
     * Besides being passed to handView.initCounts, this is the starting count of every zone in
     * getRemaining, so each zone counter begins at 36 and drops by one per recorded character.
     */
    private int textSize = 36;
    /**
     * Card characters recorded per zone since the last reset; only their lengths are read, in
     * getRemaining.
     */
    private String popLeftCards = "";
    private String popRightCards = "";
    private String leftCards = "";               //左边区
    private String rightCards = "";              //右边区
    private String popCards = "";

    public void initComponents() {
        handView = new CardRecorderOverlayView(this);
        handView.initCounts(zoneSide, textSize);
        handView.show();

        cardRecorder = new CardRecorderView(this);
        cardRecorder.show();

        leftZone = new WideLeftCardView(this);
        leftZone.show();

        rightZone = new WideRightCardView(this);
        rightZone.show();

        popZone = new PopCardGj(this);
        popZone.show();
    }

    //角色类区分，剩余计算
    private String getRemaining(String type) {
        // r stays 0 for any type outside the five known keys, so such a type yields "0". Example:
        // leftCards "3345" has length 4, so "left" gives 36 - 4, returned as "32".
        int r = 0;
        if (type.equals("pop_left")) {
            r = textSize - popLeftCards.length();
        } else if (type.equals("left")) {
            r = textSize - leftCards.length();
        } else if (type.equals("pop_right")) {
            r = textSize - popRightCards.length();
        } else if (type.equals("right")) {
            r = textSize - rightCards.length();
        } else if (type.equals("pop")) {
            r = textSize - popCards.length();
        }
        return "" + r;
    }

    /**
     * The text is appended before the label is computed, so the count shown already includes this
     * play. pop_left, left, pop_right, right and pop map to the handView positions top_left,
     * bot_left, top_right, bot_right and pop; an unknown type changes nothing.
     */
    private void showPlayedCards(String text, String type) {
        if (type.equals("pop_left")) {
            popLeftCards += text;
            handView.setLabel(getRemaining(type), "top_left");
        } else if (type.equals("left")) {
            leftCards += text;
            handView.setLabel(getRemaining(type), "bot_left");
        } else if (type.equals("pop_right")) {
            popRightCards += text;
            handView.setLabel(getRemaining(type), "top_right");
        } else if (type.equals("right")) {
            rightCards += text;
            handView.setLabel(getRemaining(type), "bot_right");
        } else if (type.equals("pop")) {
            popCards += text;
            handView.setLabel(getRemaining(type), "pop");
        }
    }

    /**
     * Returns all round state and views to their start values. It dereferences every view, so
     * initComponents must have run first, which releaseResources checks through popZone.
     */
    public void resetGame() {
        clearQueues();
        resetState();
        popCards = rightCards = leftCards = popRightCards = popLeftCards = "";
        ready = false;
        recognizing = false;
        pendingFlag = false;
        pendingIndexes = null;
        pendingList = null;

        cardsLeft = totalCards;
        rightLast = "";
        leftLast = "";
        lastTextF = "";
        lastTextG = "";

        handView.initCounts(zoneSide, textSize);
        cardRecorder.reset(true);
        leftZone.clearText();
        rightZone.resetText();
        popZone.clearText();
    }

    /**
     * Only hides the overlays; counts and texts are kept, so resumeModules shows them as they
     * were.
     */
    public void pauseModules() {
        cardRecorder.hide();
        leftZone.hide();
        rightZone.hide();
        popZone.hide();
        handView.hide();
    }

    public void resumeModules() {
        cardRecorder.show();
        leftZone.show();
        rightZone.show();
        popZone.show();
        handView.show();
    }

    /**
     * Steps run in a set order: round state first, then the capture chain of image reader, virtual
     * display and media projection, each set to null so a repeated call skips it, then the
     * overlays. Pending handler messages are then removed so no queued case runs after teardown,
     * and last the foreground notification is stopped.
     */
    public void releaseResources() {
        if (popZone != null) {
            resetGame();
        }
        //关闭录屏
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
        if (handView != null) {
            handView.toggle();
        }
        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (leftZone != null) {
            leftZone.toggle();
        }
        if (rightZone != null) {
            rightZone.dismiss();
        }
        if (popZone != null) {
            popZone.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    /**
     * The counted string is ocrKey, which holds all plays so far, followed by lastKey, the
     * accepted hand. recognizing must still be true, so a hand was accepted and not yet reset.
     */
    public void checkEndOfRound() {
        // all 216 cards played: thirteen values with 16 each and one with 8
        if (cardsLeft == 0 && recognizing
                && ocrHelper.hasAllCardCounts(ocrKey + lastKey, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
            endGame();
        }
    }

    /**
     * Acts once until ready is cleared again, which case 10002 does. recognizing is cleared at
     * once, then the calling thread sleeps one second before 10004 is posted, so a call from the
     * handler's own thread blocks it for that second.
     */
    public void requestBottomCards() {
        try {
            if (!ready) {
                ready = true;
                recognizing = false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopped is set true by case 10000, so a round cannot end here before a hand was accepted;
     * clearing it makes any further call before the next hand only log a repeat.
     */
    public void endGame() {
        try {
            if (!stopped) {
                Log.e(TAG, "gameOver = " + "重复 ");
            } else {
                gameActive = false;
                stopped = false;
                clearQueues();
                Log.e(TAG, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A false argument does nothing.
     */
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    /**
     * Reads rejected by CardRules.isNewPlay are logged and dropped. Five-character reads are
     * normalized first, and filterAndRecord may shorten the text; only a non-empty remainder is
     * posted as "type,text" for case 10001.
     */
    public void onData(String type, String text) {
        String newText = "";
        if (CardRules.isNewPlay(lastKey, ocrKey, text)) {
            if (text.length() == 5) {
                text = CardCodes.normalize(text);
            }
            newText = filterAndRecord(type, text);
        } else {
            Logger.writeLog("—重复预测：牌值=" + text);
            Log.e("重复预测", "牌值=" + text);
            return;
        }
        if (newText.length() > 0) {
            Log.e("出牌", "玩家=" + type + "， 出牌" + text);
            markIfContainsE(newText);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = type + ","+ newText;
            handler.sendMessage(message);
        }
    }

    public void onResult(String cards) {
        // Only reads of exactly 36 characters, the hand length, are considered; any other length
        // is ignored.
        if (cards.length() == 36) {
            boolean newToken = false;

            // a value counts only once it has been seen three times in a row
            if (lastTextE.equals(cards)) {
                if (lastTextD.equals(cards)) {
                    if (!lastTextF.equals(cards)) {
                        newToken = true;
                    }
                } else {
                    lastTextD = cards;
                }
            } else {
                lastTextE = cards;
            }
            if (newToken) {
                // Only the first accepted hand is posted; recognizing then stays true until
                // requestBottomCards, case 10002, case 10004 or resetGame clears it.
                if (!recognizing) {
                    sampleCount = cards.length();
                    recognizing = true;
                    lastTextF = cards;
                    markIfContainsE(cards);

                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = cards;
                    handler.sendMessage(message);
                } else if (cards.equals(lastTextF)) {
                    endGame();
                }

            }
            // lastTextH remembers the last logged read, so a value that keeps repeating is written
            // once. The accepted hand equals lastTextF and is not logged here.
            if (!cards.equals(lastTextF) && !cards.equals(lastTextH)) {
                String msg = "siDdz—FindSP：" + cards + ",newLen=" + cards.length()
                        + ",BAK=" + lastTextF + ",oldLen=" + lastTextF.length();
                Log.e("提示——", "" + msg);
                Logger.writeLog(msg);
                lastTextH = cards;

            }


        }
    }

    /**
     * A Handler built from just a Callback uses the looper of the calling thread; onStartCommand
     * calls this, so the cases run on the service's main thread. Each call replaces the handler.
     * Returning false also lets Handler.handleMessage run, which is empty here.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Receives the accepted 36-character hand. Setting stopped arms endGame, and
                    // lastKey keeps the raw string for isNewPlay and checkEndOfRound.
                    case 10000: {
                        AppActions.checkCardExpiry(context, gameDate);//验证游戏时间
                        stopped = true;

                        String id = (String) msg.obj;
                        lastKey = id;
// 初始化 开始游戏

                        char[] temp = id.toCharArray();
                        int len = temp.length;
                        ArrayList<Integer> values = new ArrayList<Integer>();
                        for (char c : temp) {
                            int i = ocrHelper.toCardValue(c);
                            values.add(i);
                        }
                        if (values.size() != 0) {
                            String cards = "";
                            // First hand of the round: the whole list becomes pendingIndexes and
                            // every card is subtracted, so 36 cards take cardsLeft from 216 to
                            // 180.
                            if (pendingIndexes == null) {
                                pendingIndexes = values;
                                for (int i : pendingIndexes) {
                                    cards += "" + i + " ";
                                    handView.decrementCard(i);
                                    cardsLeft--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + cards + ", " + values.size());
                                Logger.logInfo(TAG, "手牌：" + cards + "," + values.size());
                            } else {
                                // keep only the cards not already in the known hand
                                for (int i = 0; i < pendingIndexes.size(); i++) {
                                    int n = pendingIndexes.get(i);
                                    for (int j = 0; j < values.size(); j++) {
                                        if (n == values.get(j)) {
                                            values.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i : values) {
                                    cards += "" + i + " ";
                                    handView.decrementCard(i);
                                    cardsLeft--;
                                }
                                Logger.logInfo(TAG, "底牌" + cards);
                            }
                            // The recorder is cleared and refilled from the whole hand string, not
                            // just the new cards.
                            cardRecorder.reset(true);
                            cardRecorder.inputCards(id);
                            leftZone.appendText(ocrHelper.normalizeOcrText(id), "mySp");
                        }
                        break;
                    }

                    case 10001: {
                        // obj is "type,cards" from onData; the type is the text before the first
                        // comma and the cards are everything after it.
                        String newkey = (String) msg.obj;
//玩家 ，出牌
                        String text = newkey.substring(newkey.indexOf(",") + 1);
                        String type = newkey.substring(0, newkey.indexOf(","));
                        // ocrKey builds up every posted play; isNewPlay and checkEndOfRound both
                        // read it.
                        ocrKey = ocrKey + text;
                        char[] temp = text.toCharArray();
                        ArrayList<Integer> values = new ArrayList<Integer>();
                        for (char c : temp) {
                            int i = ocrHelper.toCardValue(c);
                            values.add(i);
                        }

                        String cards = "";
                        for (int i : values) {
                            cards += "" + i + " ";
                            handView.decrementCard(i);
                            cardsLeft--;
                        }

                        cardRecorder.inputCards(text);
                        char[] temp2 = text.toCharArray();
                        ArrayList<String> names = new ArrayList<String>();
                        for (char c : temp2) {
                            String s = ocrHelper.toCardName(c);
                            names.add(s);
                        }
                        String cards2 = "";
                        for (String i : names) {
                            cards2 += i;
                        }
                        Logger.writeLog("：出牌—" + cards + "，剩余：" + cardsLeft);
                        // pop_left and left share leftZone with different tags, pop_right and
                        // right share rightZone, pop goes to popZone tagged "left", and any other
                        // type goes to rightZone with the type itself as tag.
                        if (type.equals("pop_left")) {
                            leftZone.appendText(cards2, "pop");
                        } else if (type.equals("left")) {
                            leftZone.appendText(cards2, "left");
                        } else if (type.equals("pop_right")) {
                            rightZone.appendText(cards2, "pop");
                        } else if (type.equals("right")) {
                            rightZone.appendText(cards2, "right");
                        } else if (type.equals("pop")) {
                            popZone.appendText(cards2, "left");
                        } else {
                            rightZone.appendText(cards2, type);
                        }
                        // An unknown type leaves the zone counters unchanged even though cardsLeft
                        // was already reduced above.
                        showPlayedCards(text, type);
                        Logger.logInfo(TAG, "" + type + "?出牌：" + cards2 + " ，剩余：" + cardsLeft);
                        break;
                    }
                    // Posted by endGame. Clears every per-round field so the next accepted hand
                    // starts again from 216, then repeats the expiry check; unlike resetGame it
                    // skips clearQueues, which endGame already called.
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + ocrKey.length() + "，" + ocrKey + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + ocrKey.length() + "，" + ocrKey);
                        ready = stopped = false;
                        recognizing = false;
                        pendingFlag = false;
                        pendingList = pendingIndexes = null;
                        lastKey = pendingText = "";
                        cardsLeft = totalCards;
                        ocrKey = "";
                        specialFlag = false;
                        score = 0;
                        paused = false;
                        lastTextF = lastTextD = lastTextE = "";

                        popLeftCards = popRightCards = leftCards = rightCards = popCards = "";
                        resetTextCache();
                        handView.initCounts(zoneSide, textSize);
                        cardRecorder.reset(true);
                        leftZone.clearText();
                        rightZone.resetText();
                        popZone.clearText();
                        lastOcrText = lastTextH = "";
                        AppActions.checkCardExpiry(context, gameDate);//验证游戏时间

                        break;
                    // Only logs; no method in this class posts this code.
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                    // Posted by requestBottomCards. The known hand is dropped, so the next
                    // accepted read is counted as a new hand from 216. The per-zone strings and
                    // popZone text are kept, unlike in case 10002.
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        recognizing = false;
                        pendingIndexes = null;

                        cardsLeft = totalCards;
                        ocrKey = "";
                        specialFlag = false;
                        paused = true;
                        ready = true;
                        // rightLast is copied into both leftLast and lastTextF, so a hand read
                        // equal to rightLast will not count as new in onResult.
                        lastTextF = leftLast = rightLast;
                        handView.initCounts(zoneSide, textSize);
                        cardRecorder.reset(true);
                        leftZone.clearText();
                        rightZone.resetText();
                        lastTextH = "";
                        resetTextCache();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Binding always throws, so this service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the AppActions.checkCardExpiry calls made from the handler.
        context = this;
        Log.e(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // With a null intent, as Android passes when restarting a sticky service, this throws
            // NullPointerException and the catch path below tears the service down.
            intent.getExtras();
            gameName = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logScreenInfo();
            // Views are built once per instance and reused on later starts, while initServices and
            // initHandler run on every start.
            if (handView == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + gameName + "，gtimes=" + gameDate);


        } catch (Exception e) {
            // Any failure during start releases capture and overlays, then stops all services with
            // the exception text logged.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // The base onStartCommand is called a second time here, and its result is what the system
        // receives.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // Releases capture, overlays, handler messages and the notification after the base class
        // has shut down.
        super.onDestroy();
        releaseResources();
    }
}
