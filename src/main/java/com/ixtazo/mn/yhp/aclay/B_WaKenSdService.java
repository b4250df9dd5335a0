/*
 * Counts cards in a card game from text recognized on screen captures and shows the running state
 * on four overlay views. onResult waits for three identical readings of a hand and posts message
 * 10000; onData posts 10001 for each new play. endGame and checkEndOfRound post 10002 to end a
 * round, and requestBottomCards posts 10004 to reset for a new deal. One Handler applies every
 * update, using flags and buffers inherited from LaySanService, so onStartCommand has to run
 * initComponents and initHandler before any results arrive.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter2.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter2.WakenCardView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.util.ArrayList;

public class B_WaKenSdService extends LaySanService {


    //====1、业务区
    private String tag = "B_WaKenSdService";
    /**
     * Count of cards not yet seen; every card removed from cardTable lowers it by one, and
     * checkEndOfRound acts only once it reaches zero.
     */
    private int remainingCards = 46;
    /**
     * Value that remainingCards returns to in each reset path (10002, 10004 and resetGame).
     */
    private int initialCards = 46;
    private int defaultCount = 18;

    //====2、页面区
    private CardCounterView cardTable;          //数字 桌牌
    private WakenCardView cardDisplay;        //底牌 手牌
    private RecordView leftPlayer;        //左侧文字 信息记录 视图
    private RightCardView rightPlayer;        //右侧文字 信息记录 视图


    /**
     * A fresh Handler replaces the old one on every onStartCommand, and all later messages go to
     * it.
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the looper of the calling thread, which is the main thread
        // when called from onStartCommand, so the cases below never run at the same time.
        // Returning false also lets Handler.handleMessage run.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj is the hand text that onResult accepted. Setting ignoreFlag lets
                    // endGame post 10002 for this round only once.
                    case 10000://首状态过来了，设置忽略启用
                    {
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char[] cda = prefixBuffer.toCharArray();
                        int qys = cda.length;
                        String str = "";
                        ArrayList<Integer> cds = new ArrayList<Integer>();
                        for (char ch : cda) {
                            int value = ocrEngine.toCardValue(ch);
                            cds.add(value);
                        }
                        // An empty hand leaves the views unchanged. ignoreFlag and prefixBuffer
                        // are already set at this point.
                        if (cds.size() == 0) return false;
                        //====== 按照首次扫描的数据规则，存下底牌
                        if (digitCodes == null) {
                            digitCodes = cds;
                            for (int card : cds) {
                                str += card + " ";     //底牌数据
                                cardTable.removeCard(card);
                                remainingCards--;
                            }
                        } else {//===== 如果底牌不为空、那么 下面的数据处理，找出新增的牌
                            // Each stored card removes one equal value from the new list, so
                            // duplicates cancel one for one. Stored [3,3,5] and new [3,3,3,5,7]
                            // leave [3,7], and only those two are deducted.
                            for (int i = 0; i < digitCodes.size(); i++) {
                                int c = digitCodes.get(i);
                                for (int j = 0; j < cds.size(); j++) {
                                    int d = cds.get(j);
                                    if (c == d) {
                                        cds.remove(j);
                                        break;
                                    }
                                }
                            }
                            //===== 新增的牌从数字记牌器中扣除，以及记录
                            for (int card : cds) {
                                str += card + " ";
                                cardTable.removeCard(card);
                                remainingCards--;
                            }
                            Logger.logInfo(tag, "底牌" + str);
                        }
                        // The hand view is rebuilt from the full text, not from the new cards
                        // alone.
                        cardDisplay.reset(true);
                        cardDisplay.parseCards(prefixBuffer);
                        Logger.logInfo(tag, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                        Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());//测试
                    }
                    break;

                    // msg.obj has the form "role,cards", built in onData. The text is split at the
                    // first comma, so "left,ab" gives direction "left" and lay "ab".
                    case 10001: {//出牌持续消息
                        String msgs = (String) msg.obj;
                        String lay = msgs.substring(msgs.indexOf(",") + 1);
                        // textBuffer collects every played card of the round and is later checked
                        // in checkEndOfRound.
                        textBuffer += lay;

                        //===1、开始计算数字版
                        char[] cda = lay.toCharArray();
                        ArrayList<Integer> cds = new ArrayList<Integer>();
                        for (char ch : cda) {
                             int value = ocrEngine.toCardValue(ch);
                            cds.add(value);
                        }
                        String str = "";
                        for (int card : cds) {
                            str += card + " ";
                            cardTable.removeCard(card);
                            remainingCards--;
                        }
                        //===2、开始计算文字版
                        cardDisplay.parseCards(lay);
                        String direction = msgs.substring(0, msgs.indexOf(","));
                        char[] cda2 = lay.toCharArray();
                        ArrayList<String> cds2 = new ArrayList<String>();
                        for (char ch : cda2) {
                            String bb ="";
                            bb = ocrEngine.toCardName(ch);
                            cds2.add(bb);
                        }
                        String str2 = "";
                        for (String ps : cds2) {
                            str2 += ps;
                        }
                        // Only the exact strings "right" and "left" update a record view; any
                        // other role is only logged.
                        if (direction.equals("right")) {
                            rightPlayer.appendText(str2, "right");
                        }
                        if (direction.equals("left")) {
                            leftPlayer.addRecord(str2, "left");
                        }
                        Logger.writeLog("C_" + direction + "=" + str2 + ", SY=" + remainingCards);
                        Logger.logInfo(tag, direction + "?出：" + str2 + " ，余：" + remainingCards);

                    }
                    break;
                    // End of round: clears every flag and buffer, restores remainingCards to 46
                    // and redeals the table for recognizerType. After this, onData does nothing
                    // until active and ready are set again.
                    case 10002:
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        active = false;
                        ignoreFlag = false;
                        ready = false;
                        enabled = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        prefixBuffer = "";
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        pendingText = "";
                        leftBuffer = "";
                        aliasBuffer = "";
                        leftLast = "";
                        leftPrev = "";
                        leftPrev2 = "";
                        rightLast = "";
                        rightPrev = "";
                        rightPrev2 = "";
                        lastText = "";
                        cardTable.deal(recognizerType);
                        cardDisplay.reset(true);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        // The expiry check runs again here, as it does when each round starts.
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;

                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;

                    // New deal: unlike 10002, it sets ready and enabled to true and keeps
                    // ignoreFlag, prefixBuffer and the pending counters as they are.
                    case 10004:
                        Logger.writeLog("NewGetBott " + "\n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        ready = true;
                        enabled = true;
                        // The last right-hand value becomes pendingText. onResult rejects a text
                        // equal to pendingText, so that reading cannot start a round a second
                        // time.
                        leftLast = rightLast;
                        pendingText = leftLast;
                        lastText = "";
                        cardTable.deal(recognizerType);
                        cardDisplay.reset(true);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        break;
                    default:
                }
                return false;
            }
        });
    }

    /**
     * Cards text from the recognizer. Every "E" is removed first, so lengths are counted without
     * it.
     */
    public void onResult(String cards) {
        String text = cards.replaceAll("E", "");//排除E符号的影响
        if (text.length() > 13) {
            boolean qualified = false;
            // Only texts of 14 or 18 characters can qualify as a hand. Other texts longer than 13
            // characters are only logged below.
            if (text.length() == 14 || text.length() == 18) {
                // aliasBuffer and leftBuffer hold the last two readings. Reading T three times in
                // a row gives aliasBuffer=T, then leftBuffer=T, then qualified, as long as T
                // differs from pendingText.
                if (aliasBuffer.equals(text)) {
                    if (leftBuffer.equals(text)) {
                        if (!pendingText.equals(text)) {
                            qualified = true;//连续3次相同的数据 ，且和之前保持的不同。就判为备选
                        }
                    } else leftBuffer = text;
                } else aliasBuffer = text;

                if (qualified) {
                    // With no active round, the text starts one. resultLength stores its length
                    // for the checks that follow.
                    if (!active) {
                        resultLength = text.length();
                        active = true;
                        pendingText = text;
                        markIfE(text);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = text;
                        handler.sendMessage(msg);
                    } else if (matchesLength(text, 14, 18)) {
                        if (isLengthMatch(text, 14, 18)) {
                            Logger.writeLog("—NEWSP：SAMES" + "\n\r");
                            Log.e("提示——", "同一局," + text + "," + resultLength);
                        } else {//说明是新数据的一局，应该重置记录了。
                            endGame();
                        }
                    }
                }
            }
            // Each distinct text is logged once. lastText keeps the same reading from being logged
            // again on every call.
            if (!text.equals(pendingText) && !text.equals(lastText)) {
                String strf = "sanDdz—FindSP：" + text + ",newLen=" + text.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", strf);
                Logger.writeLog(strf);
                lastText = text;
            }
        }

    }

    /**
     * Text of one play from the side given by role, with "E" removed before any checks.
     */
    public void onData(String role, String neirong) {
        String caText = neirong.replaceAll("E", "");//排除E符号的影响
        // Plays are ignored until both a hand has been accepted (active) and the deal has been
        // reset (ready).
        if (!active || !ready) return;
        if (CardRules.isNewPlay(leftBuffer, textBuffer, caText)) {
            String poker = recognizeSwipe(role, caText);
            if (poker.length() > 0) {
                // A result made only of spaces passes the first length check but becomes empty
                // after trim, so nothing is sent.
                poker = poker.trim();
                if (poker.length() != 0) {
                    markIfE(poker);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = role + "," + poker;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public void setGameStarted(boolean started) {
        if (started) requestBottomCards();
    }


    /**
     * Runs only while ready is false. It blocks the calling thread for 1600, 1200 or 1000 ms,
     * depending on resultBuffer and candidateText, before posting 10004.
     */
    public void requestBottomCards() {
        try {
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")){
                    Thread.sleep(1600);
                }
               else if (resultBuffer == "ttddz") Thread.sleep(1200);
                else Thread.sleep(1000);
                // ready becomes true before the message is sent, so calls made before 10004 is
                // handled skip the wait and the repeat reset.
                ready = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ignoreFlag, set by message 10000, makes the first call post 10002. Any later call before the
     * next hand only logs a repeat.
     */
    public void endGame() {
        try {
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else Log.e(tag, "gameOver = 重复 ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 剩余牌数为0且剩余牌数据符合时，结束本局
     */
    public void checkEndOfRound() {
        // Needs both a count of zero and an active round. The combined played and hand text must
        // then pass hasAllCardCounts with the fixed counts given.
        if (remainingCards != 0 || !active) return;
        boolean ok = ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 3, 0);//地主版玩法的剩余牌数据
        if (ok) endGame();
    }

    /**
     * Creates the four overlay views and deals the table for recognizerType. onStartCommand calls
     * this only while cardTable is null.
     */
    public void initComponents() {
        cardTable = new CardCounterView(this);
        cardTable.deal(recognizerType);
        cardTable.show();
        cardDisplay = new WakenCardView(this);
        cardDisplay.show();
        leftPlayer = new RecordView(this);
        leftPlayer.show();
        rightPlayer = new RightCardView(this);
        rightPlayer.show();
    }

    /**
     * Clears the queues and the round state without going through the handler. It calls deal and
     * clear directly on the views, so they must already exist.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();
        ready = false;
        active = false;
        digitCodes = null;
        remainingCards = initialCards;
        pendingText = "";
        leftBuffer = "";
        aliasBuffer = "";
        leftLast = "";
        leftPrev = "";
        leftPrev2 = "";
        rightLast = "";
        rightPrev = "";
        rightPrev2 = "";
        cardTable.deal(recognizerType);
        cardDisplay.reset(true);
        leftPlayer.clearText();
        rightPlayer.clearText();
    }

    /**
     * Hides the overlays without clearing them; resumeModules shows the same instances again.
     */
    public void pauseModules() {
        cardDisplay.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        cardTable.hide();
    }

    public void resumeModules() {
        cardDisplay.show();
        leftPlayer.show();
        rightPlayer.show();
        cardTable.show();
    }

    public void releaseResources() {
        // resetGame is skipped unless handler and rightPlayer exist, since it calls into the
        // views.
        if (handler != null && rightPlayer != null) resetGame();
        // Releases the capture chain, imageReader, virtualDisplay and then mediaProjection,
        // setting each field to null so a second call skips it.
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
        if (cardDisplay != null) cardDisplay.toggle();
        if (leftPlayer != null) leftPlayer.toggle();
        if (rightPlayer != null) rightPlayer.dismiss();
        // Removes pending messages so no queued update reaches views that have already been
        // closed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    //====3、Android服务生命周期区
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is used later by AppActions.checkCardExpiry.
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown on destroy goes through the same release path that the start failure path uses.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Views are created only on the first start; later starts reuse them.
            if (cardTable == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception ssds) {
            releaseResources();
            ssds.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,"" + ssds);
            Logger.writeLog("—异常关闭：" + ssds + "\n\r");
        }
        // The return value comes from the superclass's onStartCommand.
        return super.onStartCommand(intent, START_STICKY, startId);
    }



///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
