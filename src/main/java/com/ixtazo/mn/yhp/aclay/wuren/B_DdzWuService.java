/*
 * Keeps a running record of cards in a card-game round by turning recognized card strings into
 * Handler messages that update four overlay views and a countdown of unseen cards. Recognizer
 * callbacks (onResult for the own hand, onData for played cards, setGameStarted,
 * onOpponentHandHidden) filter their input and post messages 10000 to 10004, and handleMessage
 * does the actual state changes and view updates. Much of that state (running, ready, flagZ,
 * expectedText, textBuffer, digitList) is shared with the superclass. handler5 stays null until
 * initHandler runs, so onStartCommand builds the views and calls initHandler before recognition
 * can post anything.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.content.Context;
import android.content.Intent;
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
import com.ixtazo.mn.yhp.cardtracker.CardRecorderOverlay;
import com.ixtazo.mn.yhp.cardtracker.CardRecorderPanel;

import java.util.ArrayList;
import java.util.Iterator;

public class B_DdzWuService extends LayWuService {
    private String logTag36="B_DdaService";
    private Context context;

    private boolean flagX=false;

    private WideLeftCardView leftPlayerView;
    private WideRightCardView rightPlayerView;
    private CardRecorderPanel handView;
    private CardRecorderOverlay tableView;

    private boolean gameActive=true;
    private Handler handler5;
    private String gameDate;

    /**
     * Counts down by one for each card value handled in messages 10000 and 10001, and is put back
     * to cardsTotal by messages 10002 and 10004 and by resetGame; checkEndOfRound acts only once
     * it reaches zero.
     */
    protected int cardsLeft =110;
    protected int cardsTotal =110;
    protected int handSize=48;

    private int turnIndex=0;
    private int defaultState=1;
    private int highlightColor=0x00e6e4e3;
    private int normalColor=0x00ffffff;
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the Looper of the thread calling initHandler, so every case
        // below runs there in posting order; returning false lets the Handler's own empty
        // handleMessage run afterwards.
        handler5 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10003:
                        Logger.logInfo(logTag36, "牌值扫描:: ");
                        break;
                    // Starts a fresh deal: per-round fields and views are reset, ready is set so
                    // requestBottomCards will not post again, and expectedText and lastKey are
                    // restored from lastRightKey.
                    case 10004://获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag36, "获取底牌:: ");
                        running = false;
                        digitList = null;
                        cardsLeft = cardsTotal;
                        textBuffer = "";
                        sawE = false;
                        ready = true;
                        flagX = true;
                        expectedText = lastKey = lastRightKey;
                        handView.initCardCounts(defaultState);
                        tableView.resetCounts(true);
                        leftPlayerView.clearText();
                        rightPlayerView.resetText();
                        extraKey="";
                        resetInputState();
                        break;
                    // Receives a stable own-hand string from onResult; each character becomes a
                    // card value through ocrHelper.toCardValue.
                    case 10000://是否 识底牌
                        AppActions.checkCardExpiry(context,gameDate);
                        flagZ = true;
                        String bafenliu = (String) msg.obj;
                        resultBuffer = bafenliu;
                        char[] bgeshu2 = bafenliu.toCharArray();
                        int bafensum = bgeshu2.length;
                        ArrayList<Integer> belist = new ArrayList<Integer>();
                        for (char c : bgeshu2) {
                            belist.add(ocrHelper.toCardValue(c));
                        }
                        if (belist.size() != 0) {
                            String girl = "";
                            // The first hand of a round becomes the baseline in digitList, and
                            // every card in it is taken off the counter.
                            if (digitList == null) {
                                digitList = belist;
                                for (int jkhg : belist) {
                                    girl = girl + jkhg + " ";
                                    handView.removeCard(jkhg);
                                    cardsLeft--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + girl + ", " + belist.size());
                                Logger.logInfo(logTag36, "手牌：" + girl + "," + belist.size());
                            } else {
                                // On a later hand, one matching occurrence per baseline card is
                                // dropped, so only the new cards are counted. Example: baseline
                                // [3,3,5], new reading [3,3,5,7,9] leaves [7,9], and cardsLeft
                                // falls by 2.
                                for (int k = 0; k < digitList.size(); k++) {
                                    int remInt = digitList.get(k);
                                    for (int m = 0; m < belist.size(); m++) {
                                        if (remInt == (belist.get(m))) {
                                            // remove(int) removes by index, and the break makes
                                            // each baseline entry cancel at most one duplicate.
                                            belist.remove(m);
                                            break;
                                        }
                                    }
                                }
                                for (int jkhg : belist) {
                                    girl = girl + jkhg + " ";
                                    handView.removeCard(jkhg);
                                    cardsLeft--;
                                }
                                Logger.logInfo(logTag36, "底牌" + girl);

                            }
                            // The overlay is cleared and then parsed again from the whole hand
                            // string, so it shows the current hand rather than adding to earlier
                            // readings.
                            tableView.resetCounts(true);
                            tableView.parseCards(bafenliu);
                            leftPlayerView.appendText(ocrHelper.normalizeOcrText(bafenliu), "mySp");
                        }
                        break;
                    // Full end-of-round reset; both lists go back to null so the next 10000
                    // message builds a new baseline.
                    case 10002://牌局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer+ "\n");
                        Logger.logInfo(logTag36, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        ready = flagAR = running = flagZ = sawE = flagX = false;
                        resultBuffer = extraText = expectedText = prefixA = prefixB = textBuffer = "";
                        turnIndex = 0;
                        cardsLeft = cardsTotal;
                        digitList = digitListB = null;
                        resetInputState();
                        handView.initCardCounts(defaultState);
                        tableView.resetCounts(true);
                        leftPlayerView.clearText();
                        rightPlayerView.resetText();
                        recognizedText ="";
                        extraKey="";
                        AppActions.checkCardExpiry(context,gameDate);
                        break;
                    // obj is "seat,cards" as built by onData; the seat is taken before the first
                    // comma and the cards after it.
                    case 10001://出牌
                        String bafen = (String) msg.obj;
                        String fffff4 = bafen.substring(bafen.indexOf(",") + 1);
                        String playerSB = bafen.substring(0, bafen.indexOf(","));
                        // textBuffer keeps every played card of the round and is later read by
                        // checkEndOfRound.
                        textBuffer += fffff4;
                        char[] bgeshu = fffff4.toCharArray();
                        ArrayList<Integer> chulist = new ArrayList<Integer>();
                        for (char c : bgeshu) {
                            chulist.add(ocrHelper.toCardValue(c));
                        }
                        String girl = "";
                        String girl2 = "";
                        for (int jkhg : chulist) {
                            girl = girl + jkhg + " ";
                            handView.removeCard(jkhg);
                            cardsLeft--;
                        }
                        tableView.parseCards(fffff4);
                        char[] mychars = fffff4.toCharArray();
                        ArrayList<String> samelist = new ArrayList<>();
                        for (char c : mychars) {
                            samelist.add(ocrHelper.toCardName(c));
                        }
                        Iterator<String> iterator = samelist.iterator();
                        while (iterator.hasNext()) {
                            girl2 = girl2 + iterator.next();
                        }
                        Logger.writeLog("：出牌—" + girl + "，剩余：" + cardsLeft);
                        // "pop" and "left" go to the left view; "right", "popr" and every other
                        // seat go to the right view, and "popr" is shown there with the tag "pop".
                        if (playerSB.equals("pop")) {
                            leftPlayerView.appendText(girl2, "pop");
                        } else if (playerSB.equals("left")) {
                            leftPlayerView.appendText(girl2, "left");
                        } else if (playerSB.equals("right")) {
                            rightPlayerView.appendText(girl2, "right");
                        } else if (playerSB.equals("popr")) {
                            rightPlayerView.appendText(girl2, "pop");
                        } else {
                            rightPlayerView.appendText(girl2, playerSB);
                        }
                        Logger.logInfo(logTag36, playerSB + "?出牌：" + girl2 + " ，剩余：" + cardsLeft);
                        break;
                }
                return false;
            }
        });
    }


    //识别手牌
    public void onResult(String cards) {
            // Only 21- or 26-character readings are considered. A reading is stored first in
            // prefixB and, when seen again, in prefixA; it is acted on only on a third matching
            // call while it still differs from expectedText.
            boolean AR=false;
            if (cards.length() == 21 || cards.length() == 26) {
                if (!prefixB.equals(cards)) {
                    prefixB = cards;
                } else {
                    if (!prefixA.equals(cards)) {
                        prefixA = cards;
                    } else {
                        if (!expectedText.equals(cards)) {
                            AR = true;
                        }
                    }
                }
            if(AR){
                // The first accepted hand of a round records its length, marks the round running
                // and hands the string to message 10000.
                if (!running) {
                    inputLength = cards.length();
                    running = true;
                    expectedText = cards;
                            markEFound(cards);
                            Message msg = Message.obtain();
                            msg.what = 10000;
                            msg.obj = cards;
                            handler5.sendMessage(msg);
                } else {
                    // While running, a new stable reading of an allowed length that fails
                    // isValidCode ends the round.
                    if(matchesInputLength(cards, 21, 26))
                        if (!isValidCode(cards, 21, 26)) {
                            onGameOver();
                        }
                }
            }
                // Logs each distinct reading that differs from expectedText once; extraKey holds
                // the last one logged, so repeats stay silent.
                if (!cards.equals(expectedText)&&!cards.equals(extraKey)) {
                    String endYs="提示——";
                    String end = "siDdz—FindSP："+cards+",newLen="+cards.length()+",BAK="+expectedText+",oldLen="+expectedText.length();
                    Log.e(endYs,end);
                    Logger.writeLog(end);
                    extraKey=cards;
                }
            }
    }


    //出牌
    public void onData(String seat, String cards) {
        // Five-character inputs are normalized through CardCodes.normalize before processInputKey
        // sees them.
        if (cards.length() == 5) {
            cards = CardCodes.normalize(cards);
        }
        String cardtext_after = processInputKey(seat, cards);
        // An empty result from processInputKey means nothing new was played, so no message is
        // posted.
        if (cardtext_after.length() > 0) {
            Log.e("出牌", "玩家="+seat+"， 出牌"+cards);
            markEFound(cardtext_after);
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = seat + "," + cardtext_after;
            handler5.sendMessage(msg);
        }
    }


    //刷新出牌记录
    public void setGameStarted(boolean started) {
        // Only a true value asks for the bottom cards; false does nothing.
        if(started) {
        requestBottomCards();
        }
    }



    //对家手牌不可见
    public void onOpponentHandHidden() {
        // flagAR makes only the first call per round log and set ready; message 10002 and
        // resetGame clear it again.
        if (!flagAR) {
            Logger.writeLog("—对家手牌不可见：");
            ready = true;
            flagAR = true;
        }
    }

    /**
     * 获取底牌
     */
    public  void requestBottomCards() {
        // ready is set before the sleep, so a second call made while this one is waiting does not
        // post a second 10004. The sleep blocks the calling thread for one second.
        try {
            if (!ready) {
                ready = true;running = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;
                handler5.sendMessage(msg);
            }
        } catch(Exception p) {p.printStackTrace();}
    }

    /**
     * 游戏结束
     */
    public void onGameOver() {
        // flagZ is set only while message 10000 is handled, so a round can end only after a hand
        // was accepted, and only once until the next hand. The reset itself happens later, in
        // message 10002.
        try {
            if (flagZ) {
                gameActive = false;
                flagZ = false;
                clearAllQueues(); Log.e(logTag36, "gameOver = ");
                Message msg = Message.obtain(); msg.what = 10002; handler5.sendMessage(msg);
            } else Log.e(logTag36, "gameOver = 重复 ");
        } catch(Exception p) {p.printStackTrace();}
    }

    public  void checkEndOfRound() {
        // Both conditions must hold: no unseen cards remain on the counter, and the played text
        // plus the hand text passes ocrHelper.hasAllCardCounts with the given per-value counts.
        if (cardsLeft == 0&&running) {
            if (ocrHelper.hasAllCardCounts(textBuffer + resultBuffer, 5, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) onGameOver();
        }
    }

    /**
     * Each view receives the service as its context and is shown at once; onStartCommand calls
     * this only while handView is null, so a repeated start does not add duplicate overlays.
     */
    public void initComponents() {
        handView = new CardRecorderPanel(this);
        handView.initCardCounts(defaultState);
        handView.show();
        tableView = new CardRecorderOverlay(this);
        tableView.show();
        leftPlayerView = new WideLeftCardView(this);
        leftPlayerView.show();
        rightPlayerView = new WideRightCardView(this);
        rightPlayerView.show();
    }

    /**
     * Unlike message 10002, this also clears lastRightKey, lastKey and lastPopKey but leaves flagZ
     * as it is. It touches every view, so the views must already exist.
     */
    public void resetGame() {
        clearAllQueues();
        resetAllState();
        ready = running  =flagAR= false;
        digitList = digitListB = null;
        cardsLeft = cardsTotal;
        lastRightKey = lastKey = expectedText = lastPopKey = "";
        handView.initCardCounts(defaultState);
        tableView.resetCounts(true);
        leftPlayerView.clearText();
        rightPlayerView.resetText();
}


    public void pauseModules() {
        tableView.hide();
        leftPlayerView.hide();
        rightPlayerView.hide();
        handView.hide();
    }

    public void resumeModules() {
        tableView.show();
        leftPlayerView.show();
        rightPlayerView.show();
        handView.show();
    }

    /**
     * Resets the game while the views still exist, then closes the capture chain from imageReader
     * through virtualDisplay to mediaProjection. It then hides or dismisses the views and drops
     * queued handler messages, so no case runs against released objects. Capture fields are set to
     * null, so a repeated call skips them.
     */
    public void releaseResources() {
        if (rightPlayerView != null) {
            resetGame();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if(virtualDisplay!=null){
            virtualDisplay.release();
            virtualDisplay=null;
        }

        if(mediaProjection!=null){
            mediaProjection.stop();
            mediaProjection=null;
        }
        if (handView != null) {
            handView.toggle();
        }
        if (tableView != null) {
            tableView.toggle();
        }
        if (leftPlayerView != null) {
            leftPlayerView.toggle();
        }
        if (rightPlayerView != null) {
            rightPlayerView.dismiss();
        }
        if (handler5 != null) {
            handler5.removeCallbacksAndMessages(null);
        }
        if (notifHelper != null) {
            notifHelper.stopForegroundService(this);//清除通知
        }

    }


    @Override
    public IBinder onBind(Intent arg0) {
        // The service supports starting only; any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for AppActions.checkCardExpiry, which is called while messages 10000 and 10002 are
        // handled.
        context=this;
        Log.e(logTag36, "onCreate");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag36, " onStartCommand  flags=" + flags + " startId=" + startId);
        // super.onStartCommand runs here and again in the return statement, which passes
        // START_STICKY in the flags position and returns whatever the superclass returns.
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // The "exec" and "gdate" extras fill channelKey and gameDate. A null intent throws at
            // getExtras and is handled by the catch block like any other startup failure.
            channelKey = intent.getStringExtra("exec");
            gameDate=  intent.getStringExtra("gdate");
            stateText=ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();//初始化手机尺寸
            if (handView == null) {
                initComponents();//添加记牌视图
            }
            initServices(); //获取mediaProjection
            // Each start builds a new Handler and replaces the previous one, so messages still
            // queued on the old Handler are not moved to the new one.
            initHandler();//handleMessage
            Log.e(logTag36, "onStartCommand，stringVal=" + channelKey+"，gtimes="+ gameDate);
        } catch (Exception e) {
            // Any startup failure releases capture and views, then stops the services through
            // ServiceStopper2 with the exception text.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");

        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

}
