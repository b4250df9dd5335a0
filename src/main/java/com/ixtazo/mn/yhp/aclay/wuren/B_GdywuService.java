/*
 * Tracks a card game from recognized card text. The onResult, onChoice and onSideCards entry
 * points debounce or filter strings of card characters and post numbered messages to a Handler.
 * The Handler's callback converts each character with ocrHelper, removes cards from the deck
 * panel, decrements remainingCount and updates the hand, left and right views. Message 10000
 * starts a hand, 10001 records a seat's play, 10009 records dealt cards, 10004 resets for bottom
 * cards and 10002 resets after gameOver. Flags such as running, ready, flagZ and expectedText are
 * shared between the entry points and the callback, so the order of messages decides which branch
 * each later read takes.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.app.Service;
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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightGdyView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;

import java.util.ArrayList;

public class B_GdywuService extends LayWuService {

    // ==================== 成员变量 ====================

    /** 日志标签 */
    private String tag = "B_GdywuService";

    /** 剩余牌数 */
    private int remainingCount = 54;

    /** 总牌数 */
    private int totalCount = 54;

    /**
     * Panel of unseen cards. removeCard is called once per card value, and startGame(typeCode) is
     * called on creation and on every reset.
     */
    private CardRecorderPanelView deck;
    private CardRecorderView handView;
    private FourLeftCardView leftPlayer;
    private VoutFourRightGdyView rightPlayer;

    /**
     * candidate1 to candidate3 hold consecutive equal reads for the three-read debounce in
     * onChoice.
     */
    private String candidate1 = "";

    private String candidate2 = "";

    /**
     * candidate3 also keeps the last confirmed string, so further identical reads do not confirm
     * it again until a different string has been confirmed.
     */
    private String candidate3 = "";

    /**
     * Baseline that the next confirmed read is diffed against in extractResult; resetState clears
     * it.
     */
    private String lastResult = "";
    /** 已发牌累计串 */
    private String dealtCards = "";

    private String pendingBuffer = "";

    /**
     * Removes every E only when the code contains an E that is neither its first nor its second
     * character. For example, "5E7" becomes "57", while "E57", "5E" and "5EE" come back unchanged.
     */
    private String stripWildcard(String code) {
        if (code.contains("E") && !code.substring(0, 1).contains("E") && (code.length() <= 1 || !code.substring(1, 2).contains("E"))) {
            return code.replaceAll("E", "");
        }
        return code;
    }
    // ==================== 方法 ====================

    public void initHandler(){

        Log.e("aaaaa", "aaaaaa");
        // The Handler binds to the calling thread's Looper. onStartCommand, which Android runs on
        // the main thread, calls initHandler, so view updates happen there, and each call replaces
        // the previous handler.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String obj;
                switch (msg.what) {
                    // Hand-start message posted by onResult; obj is the confirmed hand string.
                    case 10000:
                        obj = (String) msg.obj;
                        AppActions.checkCardExpiry(appContext, appKey);
                        // flagZ marks a hand in progress, so gameOver posts 10002 at most once per
                        // hand.
                        flagZ=true;
                        String code=obj;
                        // resultBuffer keeps the hand for the full-deck count in checkEndOfRound.
                        resultBuffer=code;
                        char[] chars = code.toCharArray();
                        int len = chars.length;
                        ArrayList<Integer> cardList = new ArrayList<>();

                        for (char ch : chars) {
                            cardList.add(ocrHelper.toCardValue(ch));
                        }
                        if (cardList.size()==0){
                            break;
                        }
                        StringBuilder text2 = new StringBuilder();
                        // On the first read of a hand, every value is taken from the deck.
                        // digitList keeps that first list and is not replaced afterwards, so every
                        // later read is compared with the first one.
                        if (digitList == null) {
                            digitList = cardList;
                            for (int val : cardList) {
                                text2.append(val).append(" ");
                                deck.removeCard(val);
                                remainingCount--;
                            }
                        } else {
                            // 移除与旧列表重复的项
                            for (int i = 0; i < digitList.size(); i++) {
                                int keep = digitList.get(i);
                                for (int j = 0; j < cardList.size(); j++) {
                                    if (keep == cardList.get(j)) {
                                        cardList.remove(j);
                                        break;
                                    }
                                }
                            }
                            // 处理新出现的牌
                            for (int val : cardList) {
                                text2.append(val).append(" ");
                                deck.removeCard(val);
                                remainingCount--;
                            }
                            Logger.logInfo(tag, "底牌" + text2.toString());
                        }

                        // The hand view is cleared and then given the whole code, not just the new
                        // cards.
                        handView.reset(true);
                        handView.recordCards(code);
                        Logger.logInfo(tag, "手牌：" + code+","+code.length());
                        Logger.writeLog(" StartS=" + code+", "+code.length());
                        break;
                    // obj is "seat,cards"; the text before the first comma is the seat.
                    case 10001:
                        String hs = (String) msg.obj;

                        String fast = hs.substring(hs.indexOf(",") + 1);
                        String qc = hs.substring(0, hs.indexOf(","));
                        // Cards from seat "pop" are only displayed. Every other seat, including
                        // "popr", also adds them to textBuffer, removes them from deck, lowers
                        // remainingCount and records them in the hand view.
                        if (!qc.equals("pop")) {
                            textBuffer += fast;
                            char[] chars2 = fast.toCharArray();
                            ArrayList<Integer> timer1 = new ArrayList<Integer>();
                            for (char c : chars2) {
                                timer1.add(ocrHelper.toCardValue(c));
                            }
                            for (int tm : timer1) {
                                deck.removeCard(tm);
                                remainingCount--;
                            }
                            handView.recordCards(fast);
                        }

                        char[] chars2 = fast.toCharArray();
                        ArrayList<String> timer1 = new ArrayList<>();
                        for (char c : chars2) {
                            timer1.add(ocrHelper.toCardLabel(c));
                        }
                        StringBuilder text1 = new StringBuilder();
                        for (String str : timer1) {
                            text1.append(str);
                        }

                        // Routes by seat. "pop" and "left" both go to the left view, keyed "left"
                        // and "right" respectively. "right", "popr" and any other seat go to the
                        // right view, and the last case uses the seat name itself as the key.
                        if (qc.equals("pop")) {
                            leftPlayer.appendText(text1.toString(), "left");
                        } else if (qc.equals("left")) {
                            leftPlayer.appendText(text1.toString(), "right");
                        } else if (qc.equals("right")) {
                            rightPlayer.appendLabel(text1.toString(), "right");
                        } else if (qc.equals("popr")) {
                            rightPlayer.appendLabel(text1.toString(), "pop");
                        } else {
                            rightPlayer.appendLabel(text1.toString(), qc);
                        }
                        Logger.writeLog("C_" + qc + "=" + text1.toString() + ", SY=" + remainingCount);
                        Logger.logInfo(tag, qc + "?出：" + text1.toString() + " ，余：" + remainingCount);
                        break;
                    // End-of-hand message from gameOver. It clears recognition and debounce state,
                    // restores counters and views, and checks card expiry as 10000 does.
                    case 10002:
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        flagZ=false;
                        ready=false;
                        running=false;
                        digitList=null;
                        sawE=false;
                        resultBuffer = "";
                         textBuffer = "";
                        countA=0;
                        remainingCount = totalCount;
                        flagX=false;
                        expectedText="";
                        prefixA = "";prefixB = "";
                        lastKey = "";leftKeyB = "";leftKeyA = "";
                        lastRightKey = "";rightKeyB = "";rightKeyA = "";
                        extraKey = "";
                        deck.startGame(typeCode);
                        handView.reset(true);
                        leftPlayer.clearTexts();
                        rightPlayer.resetLabels();
                        recognizedText="";
                        resetInputState();
                        AppActions.checkCardExpiry(appContext, appKey);

                        break;
                    case 10003:
                        //识别牌值
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    // Bottom-card reset, similar to 10002 but setting ready and flagX. It seeds
                    // expectedText and lastKey with lastRightKey, so that string cannot confirm as
                    // a new hand in onResult. Clearing running lets the next confirmed hand post
                    // 10000 again.
                    case 10004:
                        //获取底牌
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        running=false;
                        digitList=null;
                        remainingCount = totalCount;
                        textBuffer = "";
                        sawE=false;
                        ready=true;
                        flagX=true;
                        expectedText=lastRightKey;
                        lastKey=lastRightKey;
                        extraKey="";
                        deck.startGame(typeCode);
                        handView.reset(true);
                        leftPlayer.clearTexts();
                        rightPlayer.resetLabels();
                        break;
                    // obj is "source,cards" from onChoice, and only the part after the first comma
                    // is used.
                    case 10009:
                        //发牌
                        String hsc = (String) msg.obj;

                        String xkl = hsc.substring(hsc.indexOf(",") + 1);
                        // Dealt cards accumulate in dealtCards and in textBuffer, which
                        // checkEndOfRound counts.
                        dealtCards += xkl;
                        textBuffer += xkl;
                        char[] chars3 = xkl.toCharArray();
                        ArrayList<Integer> t3 = new ArrayList<Integer>();
                        for (char c : chars3) {
                            t3.add(ocrHelper.toCardValue(c));
                        }
                        for (int tm : t3) {
                            deck.removeCard(tm);
                            remainingCount--;
                        }
                        handView.recordCards(xkl);
                        char[] chars4 = xkl.toCharArray();
                        ArrayList<String> tx1 = new ArrayList<>();
                        for (char c : chars4) {
                            tx1.add(ocrHelper.toCardLabel(c));
                        }
                        StringBuilder txn1 = new StringBuilder();
                        for (String str : tx1) {
                            txn1.append(str);
                        }

                        Logger.writeLog("Fapai=" + xkl.length() + ", " + xkl + "\n");
                        Logger.logInfo(tag, "发牌：" + xkl + " ，余：" + remainingCount);
                        break;
                    // obj is "seat,cards". Cards are removed from the deck and recorded, but
                    // remainingCount is left unchanged and the logs show the play as 王.
                    case 10010:
                        String zout = (String) msg.obj;

                        String yic = zout.substring(zout.indexOf(",") + 1);
                        String whc = zout.substring(0, zout.indexOf(","));
                        char[] chars1 = yic.toCharArray();
                        ArrayList<Integer> im2 = new ArrayList<Integer>();
                        for (char c : chars1) {
                            im2.add(ocrHelper.toCardValue(c));
                        }
                        for (int tm : im2) {
                            deck.removeCard(tm);
                        }
                        handView.recordCards(yic);

                        Logger.writeLog("C_" + whc + "=王, SY=" + remainingCount);
                        Logger.logInfo(tag, whc + "?出：王 ，余：" + remainingCount);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }
    // ==================== OCR结果处理 ====================

    /**
     * 处理识别到的手牌字符串（判断新局开始或本局结束）
     *
     * @param code 识别到的字符串
     */
    public  void onResult(String code){
        // Reads of four characters or fewer are dropped, and are not logged below either.
        if(code.length()<=4){
            return;
        }
        // Only 5- or 6-character reads can confirm a hand.
        if(code.length()>4&&code.length()<7){
            boolean isRobert=false;
            // 连续三次读到相同字符串且与上次确认结果不同才确认
            if(prefixB.equals(code)){
                if(prefixA.equals(code)){
                    if(!expectedText.equals(code)){
                        isRobert=true;
                    }
                }else {
                    prefixA = code;
                }
            }else {
                prefixB = code;
            }
            if (isRobert){
                // When no hand is running, the read becomes the new hand, and storing it in
                // expectedText stops repeated reads of it from confirming again.
                if (running==false){
                    inputLength = code.length();
                    running = true;
                    expectedText=code;
                    markEFound(code);
                    Message msg = Message.obtain();//发送一个消息给 handler执行
                    msg.what = 10000;
                    msg.obj = code;
                    handler.sendMessage(msg);

                }else {
                    // While a hand runs, a different confirmed string is checked by
                    // matchesInputLength. matchesCodeLength then decides between logging it as the
                    // same hand and calling gameOver.
                    if (matchesInputLength(code, 5, 6)) {
                        if (matchesCodeLength(code, 5, 6)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + code + "," + inputLength);
                        } else {
                            gameOver();
                        }
                    }
                }
            }
        }
        // extraKey remembers the last differing string, so each new string is logged once rather
        // than on every read.
        if (!code.equals(expectedText)&&!code.equals(extraKey) ){
            String log1 = "sanDdz—FindSP：" + code + ",newLen="+code.length()+",BAK=" +expectedText+",oldLen="+expectedText .length();
            Log.e("提示——", log1);
            Logger.writeLog(log1);
            extraKey=code;
        }
    }


    public void onChoice(String source, String code) {
        // Any E markers are handled first. Then, for codes starting with 8 and longer than 2,
        // every "82" or "83" pair becomes E; for example, "8234" becomes "E34".
        code = stripWildcard(code);
        if (code.substring(0, 1).contains("8") && code.length() > 2) {
            code = code.replaceAll("82", "E").replaceAll("83", "E");
        }

        boolean confirmed = false;
        // Reads are ignored unless the hand is both running and ready, and also when the read
        // equals the hand string itself.
        if (expectedText.equals(code) || !running || !ready) {
        } else if (candidate1.equals(code)) {
            if (candidate2.equals(code)) {
                if (!candidate3.equals(code)) {
                    candidate3 = code;
                    confirmed = true;
                }
            } else {
                candidate2 = code;
            }
        } else {
            candidate1 = code;
        }

        String processed = "";
        if (confirmed) {
            // extractResult already updates lastResult. The trimmed result must still be non-empty
            // before 10009 is posted as "source,cards".
            processed = extractResult(code);
            if (processed.length() > 0) {
                processed = processed.trim();
                if (processed.length() != 0) {
                    lastResult = code;
                    markEFound(processed);
                    Message msg = Message.obtain();
                    msg.what = 10009;
                    msg.obj = source + "," + processed;
                    handler.sendMessage(msg);
                }
            }
        }

        Log.e("发牌检测", "fp_bak=" + lastResult + ",res=" + code + "，isget=" + confirmed + "，result=" + processed);
    }

    public void setGameStarted(boolean started) {
        // Only true does anything, by triggering requestBottomCards.
        if (started) {
            requestBottomCards();
        }
    }

    /**
     * 与上次结果比较，取出新增的牌
     */
    public String extractResult(String code) {
        String previous;
        if (lastResult != "") {
            previous = lastResult;
        } else {
            previous = expectedText;
        }
        // A code no longer than the baseline is diffed against an empty string instead of itself.
        String result = CardRules.diff(previous, code.length() > previous.length() ? code : "");
        // Results of two or more characters lose their E markers and are dropped if still longer
        // than 2. For example, "E7Q" gives "7Q", but "789" gives "".
        if (result.length() > 1) {
            result = result.replaceAll("E", "");
            if (result.length() > 2) {
                result = "";
            }
        }
        // lastResult is updated even when the result is empty, so the next read is diffed against
        // this one.
        lastResult = code;
        return result;
    }

    public void resetState() {
        // Clears the extractResult baseline, the onChoice debounce and the dealt-card strings;
        // gameOver and resetGame call it.
        lastResult = "";
        candidate3 = "";
        candidate2 = "";
        candidate1 = "";
        dealtCards = "";
        pendingBuffer = "";
    }

    public void onSideCards(String seat, String cards) {
        // Five-character plays pass through CardCodes.normalize first. processInputKey then yields
        // the part to record, and only a non-empty result posts 10001 as "seat,cards".
        if(cards.length()==5){
            cards=CardCodes.normalize(cards);
        }
        String processed=processInputKey(seat,cards);
        if (processed.length() > 0) {
            Log.e("出牌", "玩家=" + seat + "， 出牌" + cards);
            markEFound(processed);
            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = seat + "," + processed;
            handler.sendMessage(msg);
        }
    }

    public void requestBottomCards() {
        try {
            // Acts only while ready is false. It waits 1600, 1200 or 1000 ms, chosen from
            // recognizedText and stateText, on the calling thread before setting ready and posting
            // 10004.
            if (!ready) {
                if (recognizedText == "wlddz"||stateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                } else if(recognizedText == "ttddz"){
                    Thread.sleep(1200);
                }else {
                    Thread.sleep(1000);
                }
                ready = true;
                Message message = Message.obtain();
                message.what = 10004;
                //发消息重置手牌
                handler.sendMessage(message);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 标记游戏结束，发送游戏结束消息
     */

    public void gameOver() {
        try {
            // flagZ is set by message 10000 and cleared here, so only the first gameOver of a hand
            // posts 10002; later calls just log.
            if (flagZ) {
                flagZ=false;
                resetState();
                // Pending queue entries are cleared before the end message, so reads from the
                // finished hand are not processed after it.
                clearAllQueues();
                //游戏结束,通知开启新局
                Log.e(tag, "gameOver = "  );
                Message message = Message.obtain();
                message.what = 10002;
                //发个游戏结束消息，重置游戏状态
                handler.sendMessage(message);
            }else {
                Log.e(tag, "gameOver = 重复 "  );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void checkEndOfRound() {
        // Ends the hand only when no cards remain and textBuffer plus resultBuffer contain the
        // counts passed. Those counts are four each for thirteen values and two for one value, 54
        // cards in all, the same as totalCount.
        if (remainingCount == 0 && running) {
            if (ocrHelper.hasAllCardCounts(textBuffer + resultBuffer,4,4,4,4,4,4,4,4,4,4,4,4,4,2)) {
                gameOver();
            }
        }
    }
    public void initComponents() {
        // The four views are created and shown once per service, since onStartCommand calls this
        // only while deck is null. The handler callback uses them without null checks.
        this.deck = new CardRecorderPanelView(this);
        deck.startGame(typeCode);
        deck.show();
        handView = new CardRecorderView(this);
        handView.show();
        leftPlayer = new FourLeftCardView(this);
        leftPlayer.show();
        rightPlayer = new VoutFourRightGdyView(this);
        rightPlayer.show();
    }

    // ==================== 游戏状态管理 ====================

    public void resetGame() {
        // Resets queues, debounce keys, counters and views directly on the caller's thread instead
        // of posting a message; releaseResources calls it during teardown.
        clearAllQueues();
        resetAllState();
        resetState();
        ready = false;
        running =false;
        digitList=null;
        remainingCount = totalCount;
        expectedText="";
        prefixA = "";prefixB = "";
        lastKey = "";leftKeyB = "";leftKeyA = "";
        lastRightKey = "";rightKeyB = "";rightKeyA = "";
        deck.startGame(typeCode);
        handView.reset(true);
        leftPlayer.clearTexts ();
        rightPlayer.resetLabels();
    }

    public void pauseModules() {
        // Hides the same four views that resumeModules shows again, so both need initComponents to
        // have run.
        handView.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        deck.hide();
    }

    public void resumeModules() {
        handView.show();
        leftPlayer.show();
        rightPlayer.show();
        deck.show();
    }

    public void releaseResources() {
        // rightPlayer is the last view created in initComponents, and its presence gates resetGame
        // here.
        if (rightPlayer != null) {
            resetGame();
        }
        // Capture objects are released in the order reader, display, projection. Each is set to
        // null, so a repeated call skips it.
        if (imageReader!=null){
            imageReader.close();
            imageReader =null;
        }
        if (virtualDisplay!=null){
            virtualDisplay.release();
            virtualDisplay=null;
        }
        if (mediaProjection!=null){
            mediaProjection.stop();
            mediaProjection=null;
        }
        if (deck != null) deck.toggle();
        if (handView != null) handView.toggle();
        if (leftPlayer != null) leftPlayer.toggle();
        if (rightPlayer != null) rightPlayer.dismiss ();
        // A null token removes every pending message and callback, so no queued message reaches
        // the torn-down views.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (notifHelper != null) notifHelper.stopForegroundService(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        expectedCount=2;
        // appContext is passed to checkCardExpiry in messages 10000 and 10002.
        appContext=this;
        Log.e(tag, "onCreate" );

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand "+" flags="+flags+" startId="+startId );
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();
            // The "exec" and "gdate" extras become channelKey and appKey, and appKey is passed to
            // checkCardExpiry.
            channelKey = intent.getStringExtra("exec");
            appKey = intent.getStringExtra("gdate");

            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Views are built once, while initServices and initHandler run on every start command,
            // replacing the handler.
            if (deck == null) {
                initComponents();
            }
            initServices();
            initHandler();

            Log.e(tag, "onStartCommand，stringVal="+channelKey+"，gtimes="+appKey);
        } catch (Exception e) {
            // Any setup failure releases resources and stops the services, logging the exception
            // text.
            releaseResources();

            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e+"");
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        // super.onStartCommand is called again here with Service.START_STICKY in the flags
        // argument, and its result is returned.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
