/*
 * Runs as a started Android service that turns recognized card strings into overlay updates and a
 * running count of cards still unaccounted for. The recognition callbacks, onResult for a
 * nine-character hand string and onData for one player's played cards, drop repeats and then post
 * numbered messages to a Handler, whose callback makes every state change and view update on the
 * thread that created it. Message 10000 records the hand, 10001 records a play, 10002 resets after
 * a round ends, and 10004 prepares for a new hand. cardsLeft, ocrKey, lastKey and pendingIndexes
 * are shared by the callbacks and the handler, so onStartCommand must build the views and the
 * handler before any callback can post.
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
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.view.CardView;
import com.ixtazo.mn.yhp.c.game.PopCardGj;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.cardgame.view2.CardGameView;

import java.util.ArrayList;

public class B_ZgzliuService extends LayLiuService {
    // —— 成员变量
    protected int cardWidth = 30;
    /**
     * Starts equal to initialCards and drops by one for each card value handled in messages 10000
     * and 10001; checkEndOfRound only looks for a finished round once it reaches 0.
     */
    protected int cardsLeft = 54;
    private String tag = "B_ZgzliuService";
    private Handler handler;
    private CardGameView handView;


    private boolean started = false;
    private boolean gameActive = true;
    private String gameDate;

    /**
     * Value that cardsLeft returns to in messages 10002 and 10004 and in resetGame.
     */
    private int initialCards = 54;


    private int turnIndex = 0;

    private int highlightColor3;


    private int textColor;

    /**
     * Base width for remainingWidth: the number it reports is this minus the length of the zone's
     * text.
     */
    private int zoneWidth ;

    /**
     * Per-zone text buffers that appendToZone adds to; they are emptied together in message 10002
     * and in resetGame.
     */
    private String popLeftText, popRightText, leftText, rightText, popText;

    /**
     * Set in onCreate and passed to the expiry check in messages 10000 and 10002.
     */
    private Context context;

    public B_ZgzliuService() {
        /**************** 自定义参数 开始 ****************/
         highlightColor3 = 0x00E6E4E3;
         textColor = 0x00FFFFFF;
         zoneWidth = 36;
        popLeftText = "";
        popRightText = "";
        leftText = "";
        rightText = "";
        popText = "";
        /**************** 自定义参数 结束 ****************/
    }
    // 计算剩余宽度
    private String remainingWidth(String player) {
        // For a known zone key the result is zoneWidth minus that zone's text length, as a string;
        // with zoneWidth 36 and leftText "ABC", "left" gives "33". The number goes negative once
        // the text is longer than 36.
        int used;
        if (player.equals("pop_left")) {
            used = zoneWidth - popLeftText.length();
        } else if (player.equals("left")) {
            used = zoneWidth - leftText.length();
        } else if (player.equals("pop_right")) {
            used = zoneWidth - popRightText.length();
        } else if (player.equals("right")) {
            used = zoneWidth - rightText.length();
        } else if (player.equals("pop")) {
            used =  zoneWidth - popText.length();
        } else {
            // Any other key reports 0.
            used = 0;
        }
        return used + "";
    }

    // 追加文本到对应区域
    private void appendToZone(String text, String player) {
        // Adds the text to the buffer for the given key and passes the updated remaining width to
        // handView under that zone's position name; a key matching none of the five changes
        // nothing.
        if (player.equals("pop_left")) {
            popLeftText += text;
            handView.setSelection(remainingWidth(player), "top_left");
        } else if (player.equals("left")) {
            leftText += text;
            handView.setSelection(remainingWidth(player), "bot_left");
        } else if (player.equals("pop_right")) {
            popRightText += text;
            handView.setSelection(remainingWidth(player), "top_right");
        } else if (player.equals("right")) {
            rightText += text;
            handView.setSelection(remainingWidth(player), "bot_right");
        } else if (player.equals("pop")) {
            popText += text;
            handView.setSelection(remainingWidth(player), "pop");
        }
    }

    /**
     * Overlay panels created and shown in initComponents; message handling, resetGame,
     * pause/resume and releaseResources all use these fields.
     */
    private CardView centerPanel;
    private WideLeftCardView topSeat;
    private WideRightCardView rightSeat;
    private PopCardGj leftSeat;

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Handler(Callback) binds to the Looper of the thread calling initHandler, here
        // onStartCommand, so the recognition callbacks only post messages and all view work runs
        // on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {

                switch (msg.what) {
                    case 10000:
                        // The expiry check runs before the hand is processed.
                        AppActions.checkCardExpiry(context,gameDate);//过期判断
                        // Arms endGame; until a hand has been handled here, endGame only logs a
                        // repeat.
                        stopped = true;
                        String hKey = (String) msg.obj;
                        lastKey = hKey;
                        char[] handChars = hKey.toCharArray();
                        int length = handChars.length;
                        String sqa = "";
                        ArrayList<Integer> listOne2 = new ArrayList<>();
                        for (char n : handChars) {
                            listOne2.add(ocrHelper.toCardValue(n));
                        }
                        if (listOne2.size() != 0) {
                            ArrayList<Integer> listTwo2;
                            // The first hand string after a reset (pendingIndexes is null) is
                            // taken whole: the list is kept as pendingIndexes and every value
                            // decrements its count and cardsLeft.
                            if (pendingIndexes == null) {
                                listTwo2 = listOne2;
                                pendingIndexes = listTwo2;
                                for (int i : pendingIndexes) {
                                    sqa += i + " ";
                                    handView.decrementCount(i);
                                    cardsLeft--;
                                }

                                Logger.writeLog("：getSelfCARD:::" + sqa + ", " + length);
                                Logger.logInfo(tag, "手牌：" + sqa + "," + length);
                            } else {
                                // A later string is handled as a multiset difference: for each
                                // kept value one equal entry is removed from the new list, so kept
                                // [3,3,5] and new [3,3,5,7,9] leave [7,9], and only those two are
                                // counted.
                                for (int i = 0; i < pendingIndexes.size(); i++) {
                                    int p = pendingIndexes.get(i);
                                    for (int j = 0; j < listOne2.size(); j++) {
                                        int q = listOne2.get(j);
                                        if (p == q) {
                                            listOne2.remove(j);
                                            break;
                                        }
                                    }
                                }
                                listTwo2 = listOne2;
                                for (int i : listTwo2) {
                                    sqa += i + " ";
                                    handView.decrementCount(i);
                                    cardsLeft--;
                                }
                                Logger.logInfo(tag, "底牌" + sqa);
                            }
                            // The centre panel is cleared and redrawn from the raw string, and
                            // topSeat gets the normalized text under the "mySp" key.
                            centerPanel.resetCards(true);
                            centerPanel.playCardString(hKey);
                            topSeat.appendText(ocrHelper.normalizeOcrText(hKey), "mySp");
                        }


                        break;
                    case 10001://出牌
                        String newCards = (String) msg.obj;
                        // msg.obj has the form "player,cards" built in onData; the split is at the
                        // first comma, so the player key cannot contain one.
                        String te2 = newCards.substring(newCards.indexOf(",") + 1);
                        String player2 = newCards.substring(0, newCards.indexOf(","));
                        String playedCards = te2;
                        // ocrKey collects every played card string for the round; onData and
                        // checkEndOfRound read it together with lastKey.
                        ocrKey += playedCards;
                        char[] playedChars = playedCards.toCharArray();
                        ArrayList<Integer> listOne22 = new ArrayList<Integer>();

                        for (char n : playedChars) {
                            listOne22.add(ocrHelper.toCardValue(n));
                        }
                        String playedIndexes = "";
                        for (int i : listOne22) {
                            playedIndexes += i + " ";
                            handView.decrementCount(i);
                            cardsLeft--;
                        }
                        centerPanel.playCardString(te2);

                        char[] qCandle = te2.toCharArray();
                        ArrayList<String> cardLabels = new ArrayList<>();
                        for (char token : qCandle) {
                            cardLabels.add(ocrHelper.toCardLabel(token));
                        }
                        String labels = "";
                        for (String label : cardLabels) {
                            labels += label;
                        }

                        Logger.writeLog("：出牌—" + playedIndexes + "，剩余：" + cardsLeft);
                        // Chooses the panel and key from the player key; a key matching none of
                        // the five named ones goes to rightSeat with the key unchanged.
                        if (player2.equals("pop_left")) {
                            topSeat.appendText(labels, "pop");
                        } else if (player2.equals("left")) {
                            topSeat.appendText(labels, "left");
                        }
                        else if (player2.equals("pop_right")) {
                            rightSeat.appendText(labels, "pop");
                        } else if (player2.equals("right")) {
                            rightSeat.appendText(labels, "right");
                        }
                        else if (player2.equals("pop")) {
                            leftSeat.appendText(labels, "left");
                        }
                        else {
                            rightSeat.appendText(labels, player2);
                        }
                        // Runs for every player key after the panel update; appendToZone ignores
                        // keys it does not know.
                        appendToZone(te2, player2);
                        Logger.logInfo(tag, player2 + "?出牌：" + labels + " ，剩余：" + cardsLeft);
                        break;
                    case 10002: // 【打完了】

                        Logger.writeLog("：牌结束啦， 出牌：" + ocrKey.length() + "，" + ocrKey + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + ocrKey.length() + "，" + ocrKey);


                        // Full reset after a round: flags, the kept hand, every text cache and the
                        // views all go back to their start state so the next hand string is again
                        // taken as a first batch.
                        stopped = pendingFlag = recognizing = ready = false;
                        pendingList = pendingIndexes = null;
                        pendingText = lastKey = "";
                        cardsLeft = initialCards;
                        specialFlag = paused = false;
                        turnIndex = 0;
                        lastTextF = lastTextD = lastTextE = ocrKey = "";
                        popLeftText = popRightText = leftText = rightText = popText = "";
                        resetTextCache();
                        handView.setType(typeCode);
                        centerPanel.resetCards(true);
                        topSeat.clearText();
                        rightSeat.resetText();
                        leftSeat.clearText();
                        lastOcrText = lastTextH = "";
                        AppActions.checkCardExpiry(context,gameDate);//过期判断
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004 : //新手牌
                        Logger.writeLog("New 获取底牌"+ " \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");


                        recognizing =  false;
                        // Clearing pendingIndexes makes the next 10000 message treat its string as
                        // the whole hand; ready and paused are set true, unlike the full reset.
                        pendingIndexes = null  ;
                        cardsLeft = initialCards;
                        ocrKey  =  "" ;
                        specialFlag = false;
                        ready = true;
                        paused = true;
                        // Chained assignment: leftLast takes rightLast's value, then lastTextF
                        // takes the same value.
                        lastTextF = leftLast = rightLast;
                        handView.setType(typeCode);
                        centerPanel.resetCards(true);
                        topSeat.clearText();
                        rightSeat.resetText();
                        lastTextH = "";
                        resetTextCache();
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too; it is not
                // overridden here.
                return false;
            }
        });
    }

    @Override
    public void onResult(String s){
        // Only nine-character strings are considered.
        if (s.length() == 9) {
            boolean flag = false;
            // Debounce: a string is acted on only once it has arrived three times in a row and
            // differs from lastTextF. The first call stores it in lastTextE, the second in
            // lastTextD, and the third sets flag.
            if (lastTextE.equals(s)) {
                if (lastTextD.equals(s)) {
                    if (!lastTextF.equals(s)) {
                        flag = true;
                    }
                } else {
                    lastTextD = s;
                }
            } else {
                lastTextE = s;
            }
            if (flag) {
                // When recognition is not yet running, the string is kept as lastTextF and posted
                // as message 10000.
                if (!recognizing) {
                    sampleCount = s.length();
                    recognizing = true;
                    lastTextF = s;
                    markIfContainsE(s);
                    Message msg3 = Message.obtain();
                    msg3.what = 10000;
                    msg3.obj = s;
                    handler.sendMessage(msg3);
                } else if (s.equals(lastTextF)) {
                    endGame();
                }
            }
            // Logs each new string that differs from the current hand once; lastTextH keeps the
            // same string from being logged again.
            if(!s.equals(lastTextF) && !s.equals(lastTextH)){
                // 不相等，存入图库
                Log.e("提示——", "siDdz—FindSP：" + s + ",newLen=" + s.length() + ",BAK="
                        + lastTextF + ",oldLen=" + lastTextF.length());
                Logger.writeLog("siDdz—FindSP：" + s + ",newLen=" + s.length() + ",BAK="
                        + lastTextF + ",oldLen=" + lastTextF.length());
                lastTextH = s;
            }

        }

    }

    @Override
    public void onData(String player, String cardText){
        // CardRules.isNewPlay decides from lastKey and ocrKey whether cardText is a new play;
        // anything else is only logged as a repeat.
        if (CardRules.isNewPlay( lastKey , ocrKey, cardText )) {
                    // Five-character results are first passed through CardCodes.normalize.
                    if (cardText.length() == 5) cardText = CardCodes.normalize(cardText);
                    String filteredCard = filterAndRecord(player, cardText);
                    // A play is posted only if filterAndRecord leaves some text.
                    if (filteredCard.length() > 0) {
                        Log.e("出牌","玩家="+player+"， 出牌"+cardText);
                        markIfContainsE(filteredCard);
                        Message msg5 = Message.obtain();
                        msg5.what = 10001;
                        // Packed as "player,cards" for the split in message 10001.
                        msg5.obj = player + "," + filteredCard;
                        handler.sendMessage(msg5);
                    }
                }else{
                    Logger.writeLog("—重复预测：牌值="+cardText);
                    Log.e("重复预测","牌值="+cardText);
                }

    }

    @Override
    public void setGameStarted(boolean started){
        if (started) {
            requestBottomCards();
        }
    }

    @Override
    public void requestBottomCards() {
        try {

            // ready keeps this from running twice; it is cleared again by message 10002 and
            // resetGame.
            if (!ready) {
                ready = true;
                recognizing = false;
                // Blocks the calling thread for one second before posting 10004.
                Thread.sleep(1000);
                Message msg1 = Message.obtain();
                msg1.what = 10004;
                handler.sendMessage(msg1);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endGame() {
        try {
            // 【打完了】
            if (stopped) {
                // gameActive and stopped are cleared and the queues emptied on the calling thread
                // before 10002 is posted, so a second call before the message is handled only logs
                // a repeat.
                gameActive = stopped = false;
                clearQueues();
                Log.e(tag, "gameOver = ");
                Message msg2 = Message.obtain();
                msg2.what = 10002;
                handler.sendMessage(msg2);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // Checked only while recognition is running and once every card has been subtracted from
        // cardsLeft.
        if (cardsLeft == 0 && recognizing) {
            // The round ends only if the combined played and hand strings pass
            // ocrHelper.hasAllCardCounts with the fixed counts given here.
            if (ocrHelper.hasAllCardCounts(ocrKey + lastKey, 16, 16, 16,
                    16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
                endGame();
            }
        }
    }

    @Override
    public void initComponents() {
        // Creates and shows the five overlays; leftSeat is made last, which releaseResources
        // relies on.
        handView = new CardGameView(this);
        handView.setType(typeCode);
        handView.show();
        centerPanel = new CardView(this );
        centerPanel.show();
        topSeat = new WideLeftCardView(this);
        topSeat.show();
        rightSeat = new WideRightCardView(this);
        rightSeat.show();

        leftSeat = new PopCardGj(this);
        leftSeat.show();
    }

    @Override
    public void resetGame() {

        // Clears the queues and base state, then the same text, flags and views that message 10002
        // resets, without touching lastKey or ocrKey.
        clearQueues();
        resetState();
        popLeftText = popRightText = leftText = rightText = popText = "";
        ready = recognizing = pendingFlag = false;
        pendingList = pendingIndexes = null;
        cardsLeft = initialCards;
        rightLast = leftLast = lastTextF = lastTextG = "";
        handView.setType(typeCode);
        centerPanel.resetCards(true);
        topSeat.clearText();
        rightSeat.resetText();
        leftSeat.clearText();
    }

    @Override
    public void pauseModules() {
        centerPanel.hide();
        topSeat.hide();
        rightSeat.hide();
        leftSeat.hide();
        handView.hide();
    }

    @Override
    public void resumeModules() {
        centerPanel.show();
        topSeat.show();
        rightSeat.show();

        leftSeat.show();
        handView.show();
    }


    @Override
    public void releaseResources() {
        // resetGame uses every panel; since leftSeat is assigned last in initComponents, a
        // non-null leftSeat means all panels exist.
        if (leftSeat != null) resetGame();
        // Each capture object is released once and set to null so a second call skips it.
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
        if (handView != null) handView.toggle();
        if (centerPanel != null) centerPanel.toggle();
        if (topSeat != null) topSeat.toggle();
        if (rightSeat != null) rightSeat.dismiss();
        if (leftSeat != null) leftSeat.dismiss();
        // Drops pending messages so none reaches the handler after the overlays are toggled or
        // dismissed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the expiry checks made from the handler.
        context = this;
        Log.e(tag , "onCreate");

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing here stops capture, overlays and the foreground notification when the service
        // is destroyed.
        releaseResources();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();
            // "exec" is kept in gameName and "gdate" in gameDate, which is later passed to the
            // expiry check.
            gameName = intent.getStringExtra("exec");
            gameDate=intent.getStringExtra("gdate");

            logScreenInfo();
            // Views are built only once, so later start commands reuse the existing overlays.
            if (handView == null) {
                initComponents();
            }
            initServices();
            // A new handler is created on every start command, after the views exist, since its
            // callback uses them straight away.
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + gameName+"，gtimes="+gameDate);
        } catch (Exception e) {
            // 初始化失败时释放资源并记录异常
            releaseResources();
            e.printStackTrace();
            // On any setup failure resources are released first, then every service is stopped
            // with the exception text and the failure is logged.
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }




}
