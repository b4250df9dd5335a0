/*
 * Keeps a running count of dealt and played cards from recognized screen text, and refreshes a
 * counter overlay plus three floating panels with what remains. The recognition callbacks onResult
 * and onData filter their input, then post numbered messages to gameHandler, whose callback does
 * the counting and view updates on the thread that created it. Message 10004 readies a round,
 * 10000 takes the hand, 10001 records each play, and 10002 clears every counter and panel for the
 * next round. onStartCommand must run initComponents and initHandler before any message is posted,
 * and releaseResources tears down the capture objects, the views and any queued messages.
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
import com.ixtazo.mn.yhp.ui.card.CardRecorderOverlayView;
import com.ixtazo.mn.yhp.c.game.GjPopCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * 识别牌局文字，并刷新记牌悬浮视图的服务
 */
public class B_GjsixService extends LayLiuService {
    private Context appContext;//APP上下文

    protected int tableWidth = 80;
    protected int remaining = 306;
    private String logTag12 = "B_GjsixService";
    //UI相关
    private CardRecorderOverlayView handView;
    private WideLeftCardView leftPanel;
    private WideRightCardView rightPanel;
    private GjPopCardView bottomPanel;
    private boolean paused2 = false;
    private boolean gameActive = true;
    private Handler gameHandler;
    private String gameDate;// 游戏过期时间
    //牌总数、内存中默认开局数量
    private int initialRemaining = 612 / 2;
    private int turnCount = 0;
    private int boardMode = 1;
    //自定义颜色
    private int highlightColor2 = 0xE6E4E3;//浅灰色
    private int textColor = 0xFFFFFF;//白色
    /* ***** 行数、各行数量 ***** */
    private int maxLength = 204 / 4;//二副牌,4行数量

    //已用车间量
    private String popLeftCards = "";  // 已发左上
    private String popRightCards = ""; // 已发右上
    private String leftCards = "";   // 已发左下
    private String rightCards = "";   // 已发右下
    private String popCards = "";   // 已发弹出

    /**
     * 统一计算当前某行的剩余数量
     */
    private String remainingFor(String rowKey) {
        // Example: with leftCards = "AB3", the "left" row yields 51 - 3 = "48".
        int count;
        switch (rowKey) {
            case "pop_left":
                count = maxLength - popLeftCards.length();
                break;
            case "left":
                count = maxLength - leftCards.length();
                break;
            case "pop_right":
                count = maxLength - popRightCards.length();
                break;
            case "right":
                count = maxLength - rightCards.length();
                break;
            case "pop":
                count = maxLength - popCards.length();
                break;

            // An unknown row key yields "0" rather than failing.
            default:
                count = 0;
                break;
        }
        return String.valueOf(count);
    }

    /**
     * 统一处理已发牌追加+UI刷新
     */
    private void addCardsTo(String new4, String rowKey) {
        // Each known row key maps to its overlay label key, for example left becomes bot_left and
        // pop_left becomes top_left; a key outside the five cases appends nothing and leaves every
        // label unchanged.
        switch (rowKey) {
            case "pop_left":
                popLeftCards += new4;
                handView.setLabel(remainingFor(rowKey), "top_left");
                break;
            case "left":
                leftCards += new4;
                handView.setLabel(remainingFor(rowKey), "bot_left");
                break;
            case "pop_right":
                popRightCards += new4;
                handView.setLabel(remainingFor(rowKey), "top_right");
                break;
            case "right":
                rightCards += new4;
                handView.setLabel(remainingFor(rowKey), "bot_right");
                break;
            case "pop":
                popCards += new4;
                handView.setLabel(remainingFor(rowKey), "pop");
                break;
        }
    }

    public void initHandler() {
        Log.e("aaaaa","aaaaaa");

        // Handler(Callback) binds to the calling thread's Looper, so this must run on a thread
        // that has one; onStartCommand calls it on the service's main thread, and each call
        // replaces the previous handler.
        gameHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:     // 取手牌
                        AppActions.checkCardExpiry(appContext, gameDate);
                        // Marks that a hand was taken, which endGame requires before it posts
                        // 10002.
                        stopped = true;
                        String newStr = (String)msg.obj;
                        // lastKey and ocrKey are both read later by CardRules.isNewPlay and
                        // checkGameOver.
                        lastKey = newStr;
                        // 把手牌转为字符列表
                        char[] hand = newStr.toCharArray();
                        int handLen = hand.length;
                        ArrayList<Integer> handList = new ArrayList<>();
                        for (char c : hand) {
                            handList.add(ocrHelper.toCardValue(c));
                        }
                        if (handList.size()!=0) {
                            String new4 = "";
                            // The first hand of a round becomes the baseline: every value is
                            // subtracted from the overlay and from remaining, the list is kept in
                            // pendingIndexes, and the handler returns at once.
                            if(pendingIndexes==null){
                                pendingIndexes=handList;
                                // 处理
                                for (int i : handList) {
                                    new4 += i +" ";
                                    handView.decrementCard(i);
                                    remaining--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + new4+", "+handList.size());
                                Logger.logInfo(logTag12, "手牌：" + new4+","+handList.size());
                                return false;
                            }
                            //计算 handList - pendingIndexes
                            // 找出 handList 中剩余的元素（去掉与 pendingIndexes 有关的部分）
                            for (int p = 0; p < pendingIndexes.size(); p++) {
                                int value = (pendingIndexes.get(p));
                                for (int i = 0; i < handList.size(); i++) {
                                    if (value == (handList.get(i))) {
                                        // remove(int) removes by index here because i is an int,
                                        // and the break stops after the first match, so duplicate
                                        // values are removed one at a time.
                                        handList.remove(i);
                                        break;
                                    }
                                }
                            }
                            for (int i : handList) {
                                new4 += i +" ";
                                handView.decrementCard(i);
                                remaining--;
                            }
                            Logger.logInfo(logTag12,"底牌"+new4);
                        }
                        break;
                    case 10001:     // 获取出牌,传入数据(玩家,牌值)
                        //new4=玩家,牌值
                        String new4 = (String)msg.obj;
                        // onData always builds obj as player + "," + cards, so the first comma
                        // splits the seat from the cards: "left,AB" gives player "left" and newKey
                        // "AB".
                        String newKey = new4.substring(new4.indexOf(",")+1);
                        String player = new4.substring(0, new4.indexOf(","));
                        // Accumulates every played character for the round; CardRules.isNewPlay
                        // and checkEndOfRound both read it.
                        ocrKey += newKey;
                        char[] outHand = newKey.toCharArray();
                        ArrayList<Integer> outArray = new ArrayList<>();
                        for (char ch : outHand) {
                            outArray.add(ocrHelper.toCardValue(ch));
                        }
                        String new41 = "";
                        // Each recognized character lowers remaining by one and decrements its
                        // value on the overlay.
                        for (int i : outArray) {
                            new41 += i +" ";
                            handView.decrementCard(i);
                            remaining--;
                        }
                        char[] outHand1 = newKey.toCharArray();

                        ArrayList<String> outList = new ArrayList<String>();
                        for(char ch : outHand1) {
                            outList.add(ocrHelper.toCardName(ch));
                        }
                        String newC = "";
                        for(String s : outList){
                            newC += s;
                        }
                        Logger.writeLog("：出牌—" + new41 + "，剩余：" + remaining);
                        // 把别人出牌留在UI上
                        if (player.equals("pop_left")){
                            leftPanel.appendText(newC, "pop");
                        }else if(player.equals("left")){
                            leftPanel.appendText(newC, "left");
                        }else if(player.equals("pop_right")) {
                            rightPanel.appendText(newC, "pop");
                        }else if (player.equals("right")){
                            rightPanel.appendText(newC, "right");
                        }else if(player.equals("pop")){
                            bottomPanel.appendText(newC, "left");
                        }else{
                            rightPanel.appendText(newC, player);
                        }
                        // Passes the raw characters, not the names in newC, so row lengths match
                        // the number of recognized characters.
                        addCardsTo(newKey, player);

                        Logger.logInfo(logTag12, player +"?出牌："+ newC + " ，剩余："+ remaining);

                        break;
                    case 10002:     // 游戏结束
                        Logger.writeLog("：牌结束啦， 出牌："+ocrKey.length() + "，" + ocrKey+"\n");
                        Logger.logInfo(logTag12, "牌结束啦:: " + ocrKey.length() + "，" + ocrKey);
                        // ---------------- 重置状态 ----------------
                        stopped=false;
                        ready=false;
                        recognizing=false;
                        pendingFlag=false;
                        pendingIndexes=null;
                        pendingList=null;
                        lastKey="";
                        pendingText="";
                        // == 把计算变量都刷新，保证下局是干净的状态
                        remaining = initialRemaining;
                        ocrKey = "";
                        specialFlag = false;
                        turnCount = 0;
                        paused = false;

                        lastTextF = lastTextD = lastTextE = "";

                        popLeftCards = popRightCards = leftCards = rightCards = popCards = "";

                        // ---------------- 重置UI ----------------
                        resetTextCache();
                        // Resets the overlay to maxLength per row, matching the row strings
                        // emptied above.
                        handView.initCounts(boardMode, maxLength);

                        // 清空左右车间面板
                        leftPanel.clearText();
                        rightPanel.resetText();
                        bottomPanel.clearText();
                        lastOcrText = "";
                        lastTextH = "";
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    case 10003:     // 扫描中
                        Logger.logInfo(logTag12, "牌值扫描:: ");
                        break;
                    case 10004:     // 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag12, "获取底牌:: ");
                        // Clearing pendingIndexes makes the next 10000 message set a fresh
                        // baseline hand.
                        recognizing = false;
                        pendingIndexes = null;
                        remaining = initialRemaining;
                        ocrKey = "";
                        specialFlag = false;
                        ready = true;
                        paused = true;
                        // Chained assignment: leftLast takes rightLast's value first, then
                        // lastTextF takes that same value.
                        lastTextF = leftLast = rightLast;

                        // 初始化UI
                        handView.initCounts(boardMode, maxLength);
                        leftPanel.clearText();
                        rightPanel.resetText();
                        lastTextH = "";
                        resetTextCache();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 查找，并记录游戏结束字符
     * @param newStr 识别出的文字
     */
    public void onResult(String newStr) {
        // Only strings of 50 to 52 characters are treated as a hand reading.
        if (newStr.length() >= 50&& newStr.length() <= 52) {
            // A hand must be read three times in a row before key turns true: the first read
            // stores it in lastTextE, the second in lastTextD, and the third, matching both,
            // passes only if it differs from lastTextF, the last accepted hand.
            boolean key =false;
            if(lastTextE.equals(newStr)) {
                if (lastTextD.equals(newStr)) {
                    if(!lastTextF.equals(newStr)) {
                        key = true;

                    }
                } else {
                    lastTextD = newStr;
                }
            } else {
                lastTextE = newStr;
            }
            if (key) {
                // recognizing blocks a second 10000 in the same round; 10002, 10004,
                // requestBottomCards and resetGame clear it.
                if (!recognizing) {
                    sampleCount = newStr.length();
                    recognizing = true;
                    // Recording the accepted hand here stops the same text from being accepted
                    // again.
                    lastTextF =newStr;
                    markIfContainsE(lastTextF);
                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = newStr;
                    gameHandler.sendMessage(message);
                } else if(newStr.equals(lastTextF)){
                    endGame();
                }
            }
            // lastTextH holds the last logged text, so a string that repeats is logged once.
            if((!newStr.equals(lastTextF))&&!newStr.equals(lastTextH)) {
                String txt = "siDdz—FindSP：" + newStr + ",newLen=" + newStr.length() + ",BAK=" + lastTextF + ",oldLen=" + lastTextF.length();
                Log.e("提示——", txt);
                Logger.writeLog(txt);
                lastTextH = newStr;
            }
        }

    }


    /**
     * 处理玩家出牌字符串
     *
     * @param player 玩家位置
     * @param cards  牌值
     */
    public void onData(String player, String cards) {
        // Plays that CardRules.isNewPlay rejects are only logged, never counted.
        if (CardRules.isNewPlay(lastKey,ocrKey,cards)) {
            // Only five-character readings pass through CardCodes.normalize.
            if(cards.length()==5){
                cards = CardCodes.normalize(cards);
            }
            String txtRet = filterAndRecord(player,cards);
            // An empty result from filterAndRecord posts nothing.
            if (txtRet.length() > 0) {
                Log.e("出牌","玩家="+player+"， 出牌"+cards);
                markIfContainsE(txtRet);
                Message message = Message.obtain();
                message.what = 10001;
                message.obj = player+","+txtRet;
                gameHandler.sendMessage(message);
            }

        }else{
            Logger.writeLog("—重复预测：牌值="+cards);
            Log.e("重复预测", "牌值="+cards);
        }
    }

    public void setGameStarted(boolean started) {
        // Passing false does nothing.
        if (started) requestBottomCards();
    }



    /**
     * 游戏启动
     */
    public void requestBottomCards() {

        try {
            // ready is set before the one-second sleep, so a second call during the wait is
            // skipped; the sleep blocks the calling thread.
            if (!ready) {
                ready = true;
                recognizing = false;
                Thread.sleep(1000);
                Message message = Message.obtain();
                message.what = 10004;
                gameHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 游戏结束
     */
    public void endGame() {

        try {
            // The 10000 handler sets stopped and this branch clears it, so end signals after the
            // first only log until a new hand arrives.
            if (stopped) {
                gameActive = false;    // 标记已经不在游戏
                stopped = false;
                clearQueues();
                Log.e(logTag12, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                gameHandler.sendMessage(message);
            } else {
                Log.e(logTag12, "gameOver = 重复 ");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void checkEndOfRound() {
        // Ends the round only when remaining reaches zero, recognition is active, and the combined
        // ocrKey + lastKey characters satisfy hasAllCardCounts for the fourteen given counts.
        if (remaining == 0) {
            if (recognizing) {
                if(ocrHelper.hasAllCardCounts(ocrKey + lastKey, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
                    endGame();
                }

            }
        }
    }


    /**
     * 创建并显示记牌视图
     */
    public void initComponents() {
        // The handler and resetGame dereference all four views, so this must run before any
        // message is handled or a reset is requested.
        handView = new CardRecorderOverlayView(this);
        handView.initCounts(boardMode ,maxLength);
        handView.show();
        leftPanel = new WideLeftCardView(this);
        leftPanel.show();
        rightPanel = new WideRightCardView(this);
        rightPanel.show();
        bottomPanel = new GjPopCardView(this);
        bottomPanel.show();
    }

    /**
     * 重置牌局状态与视图
     */
    public void resetGame() {
        // Unlike message 10002, this runs on the caller's thread and also clears rightLast,
        // leftLast and lastTextG.
        clearQueues();
        resetState();
        popCards = rightCards = leftCards = popRightCards = popLeftCards = "";
        ready=recognizing=pendingFlag=false;
        pendingIndexes=null;
        pendingList=null;

        remaining = initialRemaining;

        rightLast = leftLast = lastTextF = lastTextG ="";

        handView.initCounts(boardMode,maxLength);
        leftPanel.clearText();
        rightPanel.resetText();
        bottomPanel.clearText();
    }

    public void pauseModules() {
        // Hides the same view instances without destroying them, so resumeModules can show them
        // again.
        leftPanel.hide();
        rightPanel.hide();
        bottomPanel.hide();
        handView.hide();
    }

    public void resumeModules() {
        leftPanel.show();
        rightPanel.show();
        bottomPanel.show();
        handView.show();
    }
    /**
     * 释放截屏资源与视图
     */
    public void releaseResources() {
        // resetGame dereferences all four views, so it runs only when every one of them exists.
        if (handView != null && leftPanel != null && rightPanel != null && bottomPanel != null) resetGame();

        // Capture objects are released reader first, then the virtual display, then the
        // projection, each set to null so a second call skips it.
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
        /* 统一清理 UI */
        if (handView != null) handView.toggle();
        if (leftPanel != null) leftPanel.toggle();
        if (rightPanel != null) rightPanel.dismiss();
        if (bottomPanel != null) bottomPanel.dismiss();
        // Drops every queued message so none runs against released views.
        if (gameHandler != null) gameHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);

    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws; the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 保存上下文
        appContext = this;
        Log.e(logTag12, "onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag12, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try{
            intent.getExtras();
            // The extras "exec" and "gdate" give gameName and the date passed to checkCardExpiry.
            gameName = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            logScreenInfo();
            // Views are built once per service instance, while initServices and initHandler run on
            // every start command.
            if (handView == null) {
                initComponents();
            }
            initServices();
            initHandler();
            Log.e(logTag12, "onStartCommand，stringVal="+gameName+"，gtimes="+gameDate);
        }
        catch(Exception e){
            // Any failure during start releases resources and stops services through
            // ServiceStopper2, logging the exception text.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

}
