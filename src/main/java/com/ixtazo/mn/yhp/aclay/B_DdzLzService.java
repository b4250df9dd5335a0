/*
 * Tracks a Dou Dizhu (斗地主) round from screen recognition. onResult confirms the player's 17- or
 * 20-card hand, and onData filters and recognizes each seat's play; both post integer-coded
 * messages to a Handler whose callback updates the card-count view, the hand view and the left and
 * right seat views. The count lives in shared state: remainingCards, textBuffer (cards played so
 * far) and prefixBuffer (the hand), updated by the handler callback and reset by resetGame. The
 * flags active, ready and ignoreFlag gate which inputs are taken. A round starts when a hand is
 * posted as 10000 and plays arrive as 10001; a changed hand or a full 54-card count ends it
 * through 10002 or 10052, which reset everything.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.util.ArrayList;

/**
 * 斗地主记牌服务
 */
public  class B_DdzLzService extends LaySanService {
    private String tag = "B_DdzLzService";

    private com.ixtazo.mn.yhp.cardcounter.game.CardHandView handManager;         // 手牌识别管理器
    private RecordView leftSeat;                  // 左侧座位牌管理器
    private RightCardView rightSeat;               // 右侧座位牌管理器
    private com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView deck;         // 主牌区域管理器
    /**
     * Cards not yet seen. It starts at 54, drops by one for each card value recognized in the
     * 10000 and 10001 handlers, and is restored from initialCards on each reset; checkEndOfRound
     * acts only when it is exactly 0.
     */
    private int remainingCards = 54;                        // 剩余牌数
    /**
     * Reset value for remainingCards, used by the 10002, 10052 and 10004 handlers and by
     * resetGame.
     */
    private int initialCards = 54;                 // 初始总牌数
    private int playerCount = 1;

    // 初始化消息处理器
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Each call replaces handler with a new Handler. The Callback-only constructor binds to
        // the calling thread's Looper, so initHandler must run on a thread that has one;
        // onStartCommand runs on the main thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    // Hand confirmed by onResult or startLandlordRound. Each character of the hand
                    // string becomes a card value, and ignoreFlag is set so a later end-of-round
                    // call is accepted once.
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        String fp ="";
                        prefixBuffer = (String) msg.obj;
                        char[] chars = prefixBuffer.toCharArray();
                        int charLength = chars.length;
                        ArrayList<Integer> idsSetTemp = new ArrayList<>();

                        for (char aChar : chars) {
                            int id = ocrEngine.toCardValue(aChar);
                            idsSetTemp.add(id);
                        }

                        // The list is empty only for an empty string; ignoreFlag stays set even
                        // then.
                        if (idsSetTemp.size() == 0) {
                            break;
                        }
                        // First hand of the round: every card in it is taken off the deck counts.
                        // Example: a 17-card hand leaves remainingCards at 54 - 17 = 37.
                        if(digitCodes == null){
                            digitCodes = idsSetTemp;
                            for (int id : digitCodes) {
                                fp = fp+id+" ";
                                deck.decrementCount(id);
                                remainingCards --;

                            }
                        }else {
                            // 遍历 digitCodes 中的每个 id，如果与 idsSetTemp 中的某个 id 相同，则从 idsSetTemp 中删除该 id
                            for (int i = 0; i < digitCodes.size(); i++) {
                                int digitId = digitCodes.get(i);
                                for (int j = 0; j < idsSetTemp.size(); j++) {
                                    int idTemp = idsSetTemp.get(j);
                                    if (digitId == idTemp) {
                                        idsSetTemp.remove(j);
                                        break;
                                    }
                                }
                                // 如果在 idsSetTemp 中没有找到与当前 digitId 相同的 id，则不需要进行任何操作
                            }

                            // After one matching occurrence is removed for each id in digitCodes,
                            // only the extra cards remain. A 17-card hand that grows to 20
                            // subtracts just the three new cards, so 37 becomes 34. digitCodes
                            // itself is not updated here.
                            for (int id : idsSetTemp) {
                                fp = fp+id+" ";
                                deck.decrementCount(id);
                                remainingCards --;

                            }

                            Logger.logInfo(tag, "底牌"+fp);
                        }
                        // The hand view is cleared before the whole string is played into it, so
                        // it shows the latest hand and does not add to the earlier one.
                        handManager.resetCards(true);

                        // 添加日志输出处理结果
                        handManager.playCards(prefixBuffer);
                        Logger.logInfo(tag,"手牌："+prefixBuffer+","+prefixBuffer.length());

                        Logger.writeLog(" FirstSp="+prefixBuffer+","+prefixBuffer.length()+", dp="+ ready);
                        break;
                    // A play posted by onData as "playerId,cards". Both splits use the first
                    // comma, so the cards come after it and the seat before it, and playerId must
                    // contain no comma.
                    case 10001:
                        String he = (String) msg.obj;
                        String person = he.substring(he.indexOf(",")+1);
                        // textBuffer collects every card string played in the round;
                        // checkEndOfRound and CardRules.isNewPlay read it.
                        textBuffer += person;
                        char[] chars0 = person.toCharArray();
                        ArrayList<Integer> idsSet = new ArrayList<>();

                        for (char aChar : chars0) {
                            int id = ocrEngine.toCardValue(aChar);
                            idsSet.add(id);
                        }

                        String fp1= "";
                        for (int id : idsSet) {
                            fp1 = fp1+id+" ";
                            deck.decrementCount(id);
                            remainingCards --;

                        }
                        handManager.playCards(person);

                        String he1 = (String) msg.obj;
                        String person1 = he1.substring(0, he1.indexOf(","));
                        char[] chars1 = person.toCharArray();
                        ArrayList<String> idsSet1 = new ArrayList<>();

                        // The same characters are converted a second time, now to display names,
                        // and joined into fp2 for the seat views and the logs.
                        for (char aChar : chars1) {
                            String id =ocrEngine.toCardName(aChar);
                            idsSet1.add(id);
                        }
                        String fp2 = "";
                        for (String id : idsSet1) {
                            fp2 = fp2+id;

                        }

                        // Only "right" and "left" reach a seat view. Any other playerId still
                        // counts against the deck but is shown nowhere.
                        if(person1.equals("right")){
                            rightSeat.appendText(fp2,"right");
                        }

                        if(person1.equals("left")){
                            leftSeat.addRecord(fp2,"left");
                        }

                        // 添加日志输出处理结果
                        Logger.writeLog("C_"+person1+"="+fp2+", SY="+remainingCards);
                        Logger.logInfo(tag, person1+"?出："+fp2+" ，余："+remainingCards);

                        break;
                    // Round over, posted by onGameOver. It logs the cards played, then returns
                    // every flag, buffer and view to its start state so the next confirmed hand
                    // begins a fresh count; checkCardExpiry runs after the reset.
                    case 10002:

                        Logger.writeLog("Over,  Out="+textBuffer.length()+", "+textBuffer+"\n");
                        Logger.logInfo(tag, "牌结束啦:: "+textBuffer.length()+"，"+textBuffer);

                        ignoreFlag = false;
                        ready = false;
                        active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        deck.initCounts(recognizerType);
                        handManager.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);

                        break;

                    // This does the same reset as 10002, then starts the next round from the
                    // 20-card hand. The reset must come first, because onLandlordStart returns
                    // early while active is still true.
                    case (10052):
                        // fg is the 20-card hand posted by onGameOverWithBottom.
                        String fg  = (String)msg.obj;

                        Logger.writeLog("getDz Over,  Out="+textBuffer.length()+", "+textBuffer+"\n");
                        Logger.logInfo(tag, "getDzs:: "+textBuffer.length()+"，"+textBuffer+","+fg);

                        ignoreFlag = false;
                        ready = false;
                        active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        deck.initCounts(recognizerType);
                        handManager.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        resultBuffer = "";
                        resetSwipeState();
                        // After the reset digitCodes is null, so the 10000 message this posts
                        // subtracts all 20 cards, leaving 34.
                        startLandlordRound(fg);

                        break;
                    // Only logs; no state changes.
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");

                        break;
                    // Posted by requestBottomCards. It clears counts and views for a new round and
                    // sets digitCodes to null, so the next hand message subtracts its full hand.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer ="";
                        hasEmark = false;
                        // Unlike the end-of-round reset, this leaves ready and enabled set, so
                        // plays are accepted right away.
                        ready = true;
                        enabled =true;
                        // Chained assignment: leftLast takes rightLast's value, and pendingText
                        // takes that same value.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        deck.initCounts(recognizerType);
                        handManager.resetCards(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        // lastFrameTime records the moment of this reset.
                        lastFrameTime = System.currentTimeMillis();
                        break;



                }
                // Returning false lets the Handler go on to its own handleMessage, which is empty
                // for a plain Handler.
                return false;
            }
        });
    }


    /* *
     * 处理识别到的手牌字符串
     * @param fullMessage 识别到的手牌
     */
    public void onResult(String fullMessage) {

        // Strings of 15 characters or fewer are ignored completely, including by the logging at
        // the end.
        if (fullMessage.length() > 15) {
            // 检测是否为新一局的开始（卡片数量特征判断）
            if (fullMessage.length() == 17|| fullMessage.length() == 20) {
                boolean triggerAction = false;

                // 连续多次识别到相同手牌才触发
                if (aliasBuffer.equals(fullMessage)) {
                    if (leftBuffer.equals(fullMessage)) {
                        if (!pendingText.equals(fullMessage)) {
                            triggerAction = true;  // 满足动作触发条件的，执行
                        }
                    }else{
                        leftBuffer = fullMessage;
                    }
                }else{
                    aliasBuffer = fullMessage;
                }

                if(triggerAction){
                    // No round is running, so this hand starts one.
                    if(!active){
                        resultLength = fullMessage.length();

                        active = true;
                        pendingText = fullMessage;

                        markIfE(fullMessage);
                        Message msg2 = Message.obtain();
                        msg2.what = 10000;
                        msg2.obj = fullMessage;
                        handler.sendMessage(msg2);
                        // A 20-card hand lets plays be accepted at once; a 17-card hand leaves
                        // ready as it was until requestBottomCards sets it.
                        if (fullMessage.length() == 20) {
                            ready = true;
                        }


                    }else {

                        // A round is running and a different confirmed hand appeared. The
                        // base-class length checks against 17 and 20 decide whether it belongs to
                        // the same round. If not, the round ends through onGameOverWithBottom for
                        // a 20-card hand, which also starts the next round, or else through
                        // onGameOver.
                        if (matchesLength(fullMessage, 17, 20)) {

                            if (isLengthMatch(fullMessage, 17, 20)) {
                                Logger.writeLog("—NEWSP：SAMES\n\r");
                                Log.e("提示——", "同一局," + fullMessage + "," + resultLength);
                            } else {
                                Log.e("提示—1—", "地主局," + fullMessage + "," + fullMessage.length());

                                if (fullMessage.length() == 20) {

                                    onGameOverWithBottom(fullMessage);

                                }else{
                                    // 本局结束
                                    onGameOver();
                                }
                            }
                        }
                    }
                }


            }

            // Logs each newly seen hand string once: lastText stops repeats, and a string equal to
            // pendingText is not logged.
            if (!fullMessage.equals(pendingText) && !fullMessage.equals(lastText)) {
                String sp ="sanDdz—FindSP："+fullMessage+",newLen="+fullMessage.length()+",BAK="+pendingText+",oldLen="+pendingText.length();
                Log.e("提示——",sp);
                Logger.writeLog(sp);
                lastText = fullMessage;

            }



        }
    }

    // 处理出牌事件
    public void onData(String playerId, String cardData) {
        // 基础过滤条件：
        // 1. 游戏必须已启动（active=true）
        // 2. 当前处于活动状态（ready=true）
        if(!active || !ready ){
            // Plays that arrive before a round starts, or before ready is set, are dropped.
            return;
        }
        // 核心拦截逻辑：
        // - 长度为4且四张相同: 直接放行
        // - 其他: 与历史记录对比
        boolean shouldProceed = true;

        if(cardData.length() == 4){
            // 分割单张牌
            String card0 = cardData.substring(0, 1);
            String card1 = cardData.substring(1,2);
            String card2 = cardData.substring(2,3);
            String card3 = cardData.substring(3,4);

            // 检查是否四张相同
            boolean isTriple = card0.equals(card1) && card1.equals(card2);
            // Together the two flags are true only when all four characters match. Example: "7777"
            // skips the history check and goes straight to recognition, while "7778" is compared
            // by CardRules.isNewPlay against leftBuffer and textBuffer.
            boolean isQuad = card2.equals(card3);

            if(!isTriple || !isQuad){
                shouldProceed = CardRules.isNewPlay(leftBuffer,textBuffer,cardData);
            }
        }else{
            // 对比历史记录
            shouldProceed = CardRules.isNewPlay(leftBuffer,textBuffer,cardData);
        }


        if(!shouldProceed){
            Log.e("laizi","重复 = "+cardData);
            return;
        }

        // 调用识别方法
        String recognizedCards = recognizeSwipe(playerId,cardData);

        // 有效性检查
        if (recognizedCards.length() > 0) {
            String originalCode = recognizedCards.trim();
            if (originalCode.length() == 0) {
                return;
            }
            // 标记特殊牌标识
            markIfE(originalCode);

            // 发送消息到处理队列
            Message msg2 = Message.obtain();
            msg2.what = 10001;
            // This is the format the 10001 handler parses: seat id, comma, then cards.
            msg2.obj = playerId +","+originalCode;
            handler.sendMessage(msg2);


        }
    }


    /**
     * 游戏状态改变处理
     */
    public void setGameStarted(boolean started){

        // Only true acts; false leaves the state unchanged.
        if (started) {

            requestBottomCards();
        }

    }


    public void requestBottomCards() {
        try {
            // Blocks the calling thread for one second before ready is set and 10004 is posted. An
            // interrupt lands in the catch, and then neither happens.
            Thread.sleep(1000L);
            // 延后获取底牌
            ready = true; // 启动游戏

            Message msg2 = Message.obtain();
            // The 10004 handler sets ready again and also sets enabled, after resetting the
            // counts.
            msg2.what =  10004;
            handler.sendMessage(msg2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // 处理底牌数据
    public  void startLandlordRound(String bottomCards){

        // An active round is never replaced here. Callers that end a round must clear active
        // first, as the 10052 handler does.
        if (active){
            return;
        }

        // Only a 20-card hand is taken. Seeding aliasBuffer, leftBuffer and pendingText with it
        // stops onNewPlay from accepting the same hand again.
        if(bottomCards.length() == 20){
            resultLength = bottomCards.length();
            Log.e("提示—2—","地主局,"+bottomCards+","+resultLength);
            leftBuffer = bottomCards;
            aliasBuffer = bottomCards;
            resultLength = bottomCards.length();
            active = true;
            pendingText = bottomCards;

            ready = true;

            markIfE(bottomCards);

            // 构建消息
            Message msg2 = Message.obtain();
            // State is set here, before the 10000 message is handled, so onResult calls made in
            // between already see active as true.
            msg2.what = 10000;
            msg2.obj = bottomCards;
            handler.sendMessage(msg2);
        }

    }

    // 处理游戏结束对局
    public void onGameOver() {
        try{
           // ignoreFlag makes this one-shot per hand: the 10000 handler sets it and this clears
           // it, so repeated end detections before the next hand only log a duplicate.
           if(ignoreFlag){
                ignoreFlag = false;
                clearAllQueues();

                // 构建消息
                Log.e(tag,"gameOver = " );
                Message msg2 = Message.obtain();
                msg2.what = 10002;
                handler.sendMessage(msg2);

           }else{
               Log.e(tag,"gameOver = 重复 " );
           }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // 处理游戏结束对局
    public void onGameOverWithBottom(String bottomCards) {
        try{
            // Same guard and same flag as onGameOver, so only one of the two end paths fires per
            // hand.
            if(ignoreFlag){
                ignoreFlag = false;
                clearAllQueues();

                // 构建消息
                Log.e(tag,"gameOver = " +"dz");
                Message msg2 = Message.obtain();
                msg2.what = 10052;
                msg2.obj = bottomCards;
                handler.sendMessage(msg2);

            }else{
                Log.e(tag,"gameOver = 重复 " );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }





    // 检查剩余牌是否已全部出完
    public void checkEndOfRound() {
        // Only an exact 0 during a running round triggers the check.
        if (remainingCards == 0 && active) {
            // 检查已出牌与手牌是否凑齐整副牌
            boolean isDizhuCards = ocrEngine.hasAllCardCounts(textBuffer+prefixBuffer,4,4,4,4,4,4,4,4,4,4,4,4,4,2);
            if (isDizhuCards) {
                // 游戏结束
                onGameOver();
            }
        }
    }


    public void initComponents() {
        // 初始化各牌区管理器，传入识别类型参数
        deck = new CardRecorderView(this);
        // Counts are set up from recognizerType before the view is shown; the reset paths call
        // initCounts with the same value.
        deck.initCounts(recognizerType);
        deck.show();
        handManager = new CardHandView(this);
        handManager.show();
        leftSeat = new RecordView(this);
        leftSeat.show();
        rightSeat = new RightCardView(this);
        rightSeat.show();
    }

    // 重置游戏状态变量
    public void resetGame() {

        // Unlike the 10002 handler, this leaves textBuffer, prefixBuffer, ignoreFlag and lastText
        // unchanged, and it runs directly on the caller's thread, not through the handler.
        clearAllQueues();
        clearQueues();

        ready = false;
        active  = false;
        digitCodes = null;
        remainingCards = initialCards;
        // Chained assignment gives all nine fields the same empty string.
        pendingText =leftBuffer=aliasBuffer=leftLast =leftPrev2=leftPrev =rightLast =rightPrev2=rightPrev = "";

        // 清除并刷新牌区显示
        deck.initCounts(recognizerType);
        handManager.resetCards(true);
        leftSeat.clearText();
        rightSeat.clearText();
    }

    public void pauseModules() {
        // 暂停各个组件的功能
        handManager.hide();
        leftSeat.hide();
        rightSeat.hide();
        deck.hide();
    }

    public void resumeModules() {
        // 恢复各个组件的功能
        handManager.show();
        leftSeat.show();
        rightSeat.show();
        deck.show();
    }

    public void releaseResources() {
        // resetGame dereferences all four views, so it runs only when every one of them exists.
        if (deck != null && handManager != null && leftSeat != null && rightSeat != null) {
            resetGame();
        }

        // Capture is released in this order: image reader, then virtual display, then media
        // projection. Each field is set to null so a second call skips it.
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

        if (deck != null) {
            deck.toggle();
        }
        if (handManager != null) {
            handManager.toggle();
        }
        if (leftSeat != null) {
            leftSeat.toggle();
        }
        if (rightSeat != null) {
            // The right seat view is dismissed, while the other three views are toggled.
            rightSeat.dismiss();
        }

        if (handler != null) {
            // A null token removes every pending callback and message, so queued 10000 or 10001
            // posts are not processed after teardown.
            handler.removeCallbacksAndMessages(null);
        }

        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws here, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is the context later passed to AppActions.checkCardExpiry.
        appContext = this;
        expectedCount =2;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        // releaseResources runs after super.onDestroy.
        super.onDestroy();

        // 清理资源
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags="+flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
        // With a null intent this line throws, so the catch below releases resources and stops the
        // services.
        intent.getExtras();
        sourceKey = intent.getStringExtra("exec");
        // sourceName, from the "gdate" extra, is later passed to checkCardExpiry in the 10000 and
        // 10002 handlers.
        sourceName = intent.getStringExtra("gdate");
        candidateText = ServiceStopper2.getContextSimpleName(this);


            logScreenInfo();
            // Views are built once per service instance. Later start commands reuse them but still
            // restart capture and replace the handler.
            if (deck == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();

        Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
    }catch (Exception e){
        // On any failure during start, resources are released, all services are stopped and the
        // error is written to the log.
        releaseResources();
        e.printStackTrace();
        ServiceStopper2.stopAllServices(this);
        Logger.writeLog("—异常关闭："+e+"\n\r");
    }

        // The value returned comes from a second call into the base onStartCommand, with
        // START_STICKY passed in the flags position.
        return super.onStartCommand(intent, START_STICKY, startId);
    }



}
