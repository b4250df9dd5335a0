/*
 * Runs a card-recording service: recognized text comes in through the two onResult overloads,
 * which filter and confirm it and post numbered messages to the Handler built in initHandler. That
 * handler deducts cards from the counter view, records them in the table view and the room
 * overlay, and resets state at the start and end of each round. A hand counts only after three
 * identical reads. The first confirmed hand of a round becomes the reference, and a later one of
 * the same length ends the round. onStartCommand must run configureFromExec before initComponents
 * and initHandler, so the card count and recognizer type are set before the views reset.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.res.Configuration;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.c.game.PopCardSzmj;
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

// PDK
public class B_PdkAlsService extends LaySanService {
  
    private String logTag5 = "B_PdkAlsService";
    /**
     * Cards not yet accounted for. Each deducted card lowers it by one, and checkFinished acts
     * only once it reaches zero.
     */
    private int remainingCards = 48;
    /**
     * Value remainingCards returns to at each reset. configureFromExec sets it to 45 or 48
     * together with remainingCards.
     */
    private int initialCards = 48;
 
    private CardCounterView cardRecorder;//记牌器
    private CardRecorderView tableView; // 牌局记录
    private PopCardSzmj roomManager;//房间管理类 


//-------------------------------------------------好友 左 右

    private String prevPlayLeft = "";// 已出的价值高的牌 左 右
    private String prevPlayRight = "";// 已出的价值高的牌 左 右
    private String prevPlayTop = "";// 已出的价值高的牌 左 右
    private String prevPlaySelf = "";// 已出的价值高的牌 左 右 

    private String prevCardsLeft = "";//记录之前 左侧 已出的 扑克
    private String prevCardsRight = "";//记录之前 右侧 已出的 扑克
    /**
     * Compared in onResult(dir, txt) with a swiped play. A play with the same character set is
     * dropped, and this field is cleared.
     */
    private String prevCardsTop = "";//记录之前 对面 已出的 扑克 如果相同的扑克。就不显示

//-------------------------------------------------好友 左 右

 

   // ======去掉E标记======//
    private String stripMarkerChars(String s){
        // Drops only the E characters, so the rest of a play still counts, unlike
        // onResult(String), which rejects any read containing E.
        return s.replaceAll("E","");
    }

    /**
     * Builds the Handler that applies the state changes posted by the onResult overloads,
     * scheduleReset and onGameOver. It is created on the calling thread's Looper, so when called
     * from onStartCommand the messages run one at a time on the main thread.
     */
    public void initHandler() {

        Log.e("aaaaa", "aaaaaa");

        // =====开始程序
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message m) {
                switch (m.what) {

                    case 10000:// 底牌扫描

                        AppActions.checkCardExpiry(appContext, sourceName);

                        // Arms onGameOver. Without this flag, the next end-of-round call only logs
                        // a duplicate.
                        ignoreFlag = true;

                        // --记牌器处理
                        //取出类似于 sqwwu33ttft的原始数据
                        String cardsLeftStr = (String) m.obj;
                        prefixBuffer = cardsLeftStr;

                        //拆分成字符数组
                        char[] charArray = cardsLeftStr.toCharArray();
                        int arraySize = charArray.length;//字符个数

                        //把类似于 sq qw ww wu u3 剩下的数据变成具体的数字3,4,5,6,7,8,9,10,11,12,13,1,1,2,2
                        //变成1,13,1,1,1,1,1,2,2 ，就是两个A 两个2
                        ArrayList<Integer> removeCard = new ArrayList<>();
                        // Each character maps to one card value, so a read of n characters deducts
                        // up to n cards.
                        for (char c : charArray) {//c就是每个字符比如  q w  w u ....q和w是一个牌，ww u是一个牌

                            //把每个字符，类似于 q w  w u 转换 成具体的数字
                            int i = ocrEngine.toCardValue(c);

                            removeCard.add(i);
                        }

                        String resulr = "";

                        // 看手牌
                        if (removeCard.size() != 0) {

                            // 底牌；取需要扣除的牌：遍历所有手牌
                            if (digitCodes == null) {

                                //手牌
                                digitCodes = removeCard;
                                //遍历所有需要扣除的牌比如
                                for (int k : removeCard) {

                                    resulr += k + " ";
                                    //从剩余的牌中扣除，比如剩余牌中有，扣除一个1，还有3个1
                                    cardRecorder.removeCard(k);
                                    //总剩余牌也扣除
                                    remainingCards--;
                                }

                            } else {

                                // Removes from the new read one occurrence of each card already in
                                // digitCodes, so only new cards are deducted. Example: digitCodes
                                // [3,3,5] and a read of [3,5,5,7] leave [5,7].
                                for (int k2= 0; k2 < digitCodes.size(); k2++) {

                                    int anInt = digitCodes.get(k2);

                                    for (int k1= 0; k1 < removeCard.size(); k1++) {

                                        if (anInt == removeCard.get(k1)) {
                                            removeCard.remove(k1);
                                            break;
                                        }
                                    }

                                }

                                for (int remove : removeCard) {
                                    resulr += remove + " ";
                                    cardRecorder.removeCard(remove);
                                    remainingCards--;
                                }

                                Logger.logInfo(logTag5, "底牌" + resulr);

                            }
                            // 记录底牌
                            tableView.resetWithVariant(true,recognizerType);
                            tableView.recordCards(cardsLeftStr);

                            Logger.logInfo(logTag5, "手牌：" + cardsLeftStr+","+cardsLeftStr.length());
                            String bb = " StartS=" + cardsLeftStr+", "+cardsLeftStr.length();
                            Logger.writeLog(bb);


                        }

                        break;
                    case 10001:// 出牌记录

                        //cardsbest : 方向,牌


                        String cardsbest = (String) m.obj;
                        // Payload is "direction,cards" as built in onResult(dir, txt). Text before
                        // the first comma is the direction, and the rest is the played cards.
                        String allCards = cardsbest.substring(cardsbest.indexOf(",") + 1);//
                        String fh = cardsbest.substring(0, cardsbest.indexOf(","));//left right top self
                        // A pop play is only logged. It is not added to textBuffer, not deducted,
                        // and not shown in the overlay.
                        if (!fh.equals("pop")){
                            textBuffer = textBuffer + allCards;
                            //拆分成字符数组
                            char[] charArray2 = allCards.toCharArray();

                            //把类似于 qw  ww .... 转换成数字1,13,1,1,......
                            ArrayList<Integer> removeCardList = new ArrayList<>();

                            for (char c2 : charArray2) {//c就是每个字符比如  q w  w u ....q和w是一个牌，ww u是一个牌

                                //把每个字符，类似于 q w  w u ....q和w是一个牌，ww u是一个牌 q-->13/w-->1 ...
                                removeCardList.add(ocrEngine.toCardValue(c2));
                            }

                            for (Integer removeCrad : removeCardList) {
                                //删除残余的牌
                                cardRecorder.removeCard(removeCrad);
                                remainingCards-- ;
                            }

                            // Each card is recorded only after all of its characters have been
                            // deducted from the counter.
                            tableView.recordCards(allCards);
                        }

                        //qw  ww  u3  33  tt  ft的每个字符 转换成 具体的字符串A 299
                        char[] oriArr = allCards.toCharArray();
                        ArrayList<String> showRsult = new ArrayList<>();

                        for (char c : oriArr) {//c就是每个字符比如  q w  w u ....q和w是一个牌，ww u是一个牌
                            //把每个字符，类似于 q w  w u ....q和w是一个牌，ww u是一个牌 q-->13/w-->1 ...
                            showRsult.add(ocrEngine.toCardLabel(c));
                        }



                        //循环完毕后，类似于：3-Ak-qq-22-k10-299
                        String ffff = "";
                        for (String print : showRsult) {
                            ffff = ffff + print;
                        }


                        if (!fh.equals("pop")){
                            roomManager.appendText(ffff, fh);
                        }

                        // Logs the play with the remaining count after this play's deductions.
                        Logger.writeLog("C_" + fh + "="+ffff +", SY="+remainingCards);
                        Logger.logInfo(logTag5, fh + "?出：" + ffff + " ，余："+remainingCards);

                        break;
                    case 10002:// 牌局结束


                        String aa = "Over, " +" Out="+textBuffer.length()+", " + textBuffer + "\n";
                        Logger.writeLog(aa);
                        Logger.logInfo(logTag5, "牌结束啦:: " + textBuffer.length()+"，" + textBuffer);



                        // Returns to the idle state. ready and active must both be set again (by
                        // scheduleReset and a confirmed hand) before plays are accepted.
                        active = ready = false;
                        ignoreFlag = false;

                        digitCodes = null;//底牌
                        prefixBuffer ="";//手牌
                        // Restores the variant's full deck size so the next round counts down from
                        // 45 or 48 again.
                        remainingCards = initialCards;
                        textBuffer = "";//出牌
                        hasEmark=false;//是否发现E
                        pendingCount = 0;// 出牌的次数

                        enabled =false;


                        // Clears the three-read confirmation buffers and the swipe history, so the
                        // next hand needs three fresh matching reads.
                        pendingText = leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = rightLast = rightPrev2 = rightPrev =lastText="" ;

                        //清理扑克记牌数据
                        cardRecorder.resetCardCounts(recognizerType);
                        //清理牌局记录
                        tableView.resetWithVariant(true,recognizerType);
                        //清理已出牌记录
                        roomManager.clearText();
                        resultBuffer = "";

                        resetSwipeState();//左右切牌重置

                        // Same expiry check as at the start of a round.
                        AppActions.checkCardExpiry(appContext, sourceName);

                        break;
                    case 10003:// 牌值扫描

                        Logger.logInfo(logTag5, "牌值扫描:: " );

                        break;
                    case 10004:// 获取底牌

                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag5, "获取底牌:: " );

                        // Clearing active makes the next confirmed hand in onResult(String) count
                        // as the round's first. ready and enabled let plays through.
                        active = false;

                        digitCodes=null;
                        remainingCards = initialCards;
                        textBuffer = "" ;
                        hasEmark=false;

                        ready=true;enabled=true;

                        //地主速记
                        pendingText=leftLast=rightLast;
                        lastText="";


                        // Counter, table and overlay are cleared together so they agree with the
                        // reset remainingCards.
                        cardRecorder.resetCardCounts(recognizerType);//清理扑克记牌数据
                        tableView.resetWithVariant(true,recognizerType);//清理牌局记录
                        roomManager.clearText();

                        break;

                }

                // false lets Handler.handleMessage run after this callback.
                return false;
            }
        });
    }


    // 底牌检查
    public void onResult(String cards) {

        // 包含E时视为无效
        if (cards.contains("E")) {
            // A read containing E is treated as empty. It fails the length test below and is never
            // confirmed.
            cards = "";
        }

        boolean bo = false;
        //---------------连续三次相同才认为找到手牌
        if ((cards.length() == resultLength) && (cards.length() > 0)) {
            // Confirms a read only on its third identical arrival at the expected length. The
            // first arrival fills aliasBuffer and the second fills leftBuffer. On the third, it
            // must also differ from pendingText, the last confirmed hand. Example with
            // resultLength 16: the same 16-card read three times in a row confirms it, while a
            // different read in between restarts the count.
            if (aliasBuffer.equals(cards)) {
                if (leftBuffer.equals(cards)) {
                    if (!pendingText.equals(cards)) {

                        bo = true;
                        Log.e("提示", "手牌更新");

                    }
                } else {
                    leftBuffer = cards;
                }
            } else {
                aliasBuffer = cards;
            }
        }

        //-------------------------记录第一次底牌

        if (bo ) {

            // While no round is active, a confirmed hand starts one, is stored in pendingText, and
            // goes to the handler for deduction.
            if(!active){//第一次发手牌的时候是底牌

                //每局的数量
                resultLength = cards.length();

                active = true;

                pendingText = cards;

                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = cards;
                handler.sendMessage(msg);

            }else{//接下来只有手牌

                Logger.writeLog("新的手牌22："+cards+",result="+cards.length()+",SelfcardNum="+resultLength);

                //长度不同的要过滤掉
                if(cards.length()==resultLength){
                    // A new confirmed hand of the full length during an active round is taken as
                    // the end of that round.
                    onGameOver();//每次有手牌我就认为游戏结束
                }

            }


        }

        // Logs each distinct read once, skipping repeats of the last logged read and of the
        // confirmed hand.
        if (!cards.equals(pendingText) && !cards.equals(lastText)) {
            Logger.writeLog("PDK-FindSP：" + cards + ",Len=" + cards.length() + ",BAK=" + pendingText);
            lastText = cards;
        }
    }


    /**
     * Takes a play seen from one direction and forwards it as a 10001 message, only during an
     * active, ready round with non-empty text. pop plays always pass. Other directions pass only
     * when CardRules.isNewPlay accepts them against leftBuffer and textBuffer. recognizeSwipe then
     * picks what to forward, and an empty result sends nothing.
     */
    public void onResult(String dir, String txt) {

         txt  = stripMarkerChars(txt);

        // pop方向直接处理，其他方向由规则判断是否需要记录
        if (active &&(ready)&&(txt.length()>0) && (dir.equals("pop") || CardRules.isNewPlay(leftBuffer,textBuffer,txt))) {

               String needReset = recognizeSwipe(dir,txt);

               if (needReset.length()>0) {//如果需要切牌

                   // Same characters in any order and count, for example "3q" against "q3", counts
                   // as a repeat of the top play and is not sent.
                   if (containsSameChars(needReset , prevCardsTop)){
                           needReset="";

                           prevCardsTop="";

                   }

                   // Whitespace-only results are trimmed to empty and not sent.
                   String key = needReset.trim();
                   if (key.length()!= 0) {

                       Message msg = Message.obtain();
                       msg.what = 10001;
                       msg.obj = dir + "," + key;
                       handler.sendMessage(msg);
                   }

              }

        }

    }

    /**
     * A pile on the table means a deal is under way, so reset for a new round.
     */
    public void onTableReady(boolean pileExists) {
        if (pileExists){
            scheduleReset();
        }
    }




    /**
     * Empties the stored plays for every direction except prevCardsTop, which onResult(dir, txt)
     * clears.
     */
    public void clearRecords(){

        prevPlaySelf = "";
        prevPlayTop = "";
        prevPlayRight = "";
        prevPlayLeft = "";
        prevCardsLeft="";
        prevCardsRight="";
    }
    /**
     * Returns true when the two strings have equal length and each character of either appears
     * somewhere in the other. Order and counts are ignored, so "aab" and "abb" match. Two empty
     * strings return false, because neither loop runs and the result stays false. A null input
     * throws inside the try and returns false.
     */
    public boolean containsSameChars(String A, String B) {
        try {
            if (A.length() != B.length()){
                return false;
            }

            boolean isFind = false;

            for (int i = 0; i < A.length(); i++) {
                if (!A.contains(B.substring(i, i + 1))) {
                    isFind = false;
                    break;
                }else{
                    isFind = true;
                }
            }

            for (int i = 0; i < A.length(); i++) {
                if (!B.contains(A.substring(i, i + 1))) {
                    isFind = false;
                    break;
                }else{
                    isFind = true;
                }
            }

            return isFind;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
 

    /**
     * Blocks the calling thread before posting 10004: 1200 ms when resultBuffer is "ttddz",
     * otherwise 400 ms. Setting ready afterwards makes later calls do nothing until 10002 or
     * resetGame clears it.
     */
    public void scheduleReset() {
        try{
            if (!ready) {

                if ("ttddz".equals(resultBuffer)){
                    Thread.sleep(1200);
                }else{
                    Thread.sleep(400);
                }




                ready = true;

                Message msg = Message.obtain();
                msg.what = 10004;

                handler.sendMessage(msg);

                Log.e("地主", "重置手牌.");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


    }


    /**
     * Ends a round at most once per confirmed first hand. ignoreFlag is set in handler case 10000
     * and cleared here, so repeated calls before the next round only log. Stored plays and queues
     * are cleared before 10002 is posted.
     */
    public void onGameOver() {
        try {

            if(ignoreFlag ){

                ignoreFlag = false;

                clearRecords();

                clearAllQueues();


                Log.e(logTag5, "gameOver = ");

                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);


            }else{
                Log.e(logTag5, "gameOver = 重复 ");
            }


        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Ends the round only when the count has reached zero during an active round and
     * ocrEngine.hasAllCardCounts accepts the combined played-and-hand text with the given counts.
     */
    public void checkFinished() {
        // 判断是否结束
        // ---看手牌
        if (remainingCards != 0)
            return;
        // ---看结束

        if (!active)
            return;

        int nj = 4, bf = 4, wj = 4, fj = 4, baf=4,zf=4,eef=4,sf=4,smf =4,log=4;

        if (ocrEngine.hasAllCardCounts((textBuffer + prefixBuffer),nj, bf, wj, fj,baf,zf,eef,sf,smf,log,log,nj-1,1,0)) {
            onGameOver();
        }

    }


    // 初始化相关组件
    public void initComponents() {

        // Creates and shows the three views once per service. The counter resets with
        // recognizerType, so configureFromExec must already have run.
        cardRecorder = new CardCounterView(this);//记牌器
        cardRecorder.resetCardCounts(recognizerType);
        cardRecorder.show();

        tableView = new CardRecorderView(this); // 记录表格
        tableView.show();

        roomManager = new PopCardSzmj(this);//房间管理类
        roomManager.show();//房间管理类

    }

    // 重置数据状态
    public void resetGame() {
        // Clears every buffer and view without going through the handler. It dereferences all
        // three views, so it needs initComponents to have run.
        clearAllQueues();
        resetState(); // 重置数据状态
        clearRecords();

        ready = active = false;

        digitCodes = null;//底牌
        remainingCards = initialCards;


        pendingText = leftBuffer= aliasBuffer = leftLast = leftPrev2 = leftPrev = rightLast = rightPrev2 = rightPrev = "";

        cardRecorder.resetCardCounts(recognizerType);
        tableView.resetWithVariant(true,recognizerType);
        roomManager.clearText();
    }

    // 暂停
    public void pauseModules() {

        // Hides only the overlay. The counter and table stay on screen.
        roomManager.hide();//房间管理类
    }

    // 恢复
    public void resumeModules() {

        roomManager.show();//房间管理类
    }

    // 销毁
    public void shutdown() {

        // 重置数据状态
        if (cardRecorder != null && tableView != null && roomManager != null) {
            // Resets only when all three views exist, because resetGame uses each of them.
            resetGame();
        }

        // ----关闭媒体
        if (imageReader != null) {
            // Releases capture in reverse order of use: the reader, then the virtual display
            // feeding it, then the projection.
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

        // ----关闭记牌器等
        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (tableView != null) {
            tableView.toggle();
        }
        if (roomManager != null) {
            roomManager.dismiss();
        }

        // ----清空消息队列
        if (handler != null) {
            // null removes every pending message and callback, so no queued message touches the
            // views after they are dismissed.
            handler.removeCallbacksAndMessages(null);
        }

        //通知主引擎，该引擎已经关闭
        if (notifier != null) {
            // Asks notifier to stop this service as a foreground service once it has shut down.
            notifier.stopForegroundService(this);
        }
    }

    // exe,启动的数据
    public void configureFromExec() {
        // sourceKey comes from the "exec" extra. Containing "十五张" or "15张" selects the 15-card
        // setup. Anything else, including a key with neither, gets 16 cards.
        Log.e("检测跑得快类型", "" + sourceKey);

        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
            // resultLength is the hand length onResult(String) requires before confirming a read.
            resultLength = 15;
            recognizerType = 1;
            remainingCards = 45;
            initialCards = 45;

        } else {

            resultLength = 16;
            recognizerType = 0;
            remainingCards = initialCards = 48;

        }
    }

    /** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
    public void switchToLandscape() {
        // Copies the current configuration and forces landscape, then calls onConfigurationChanged
        // directly rather than rotating the device.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        onConfigurationChanged(config);
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported. The service works only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        expectedCount = 2;
        // appContext is what the handler passes to AppActions.checkCardExpiry.
        appContext=this;

        Log.e(logTag5, "onCreate" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs shutdown after the superclass teardown, releasing capture and views, and clearing
        // queued messages.
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i(logTag5, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            //接收启动数据
            intent.getExtras();
            // The "exec" extra picks the game variant in configureFromExec. The "gdate" extra is
            // passed to the expiry check.
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);
            //根据类型设置张数
            configureFromExec();

            logScreenInfo();//打印--初始化mediaProjection

            // Views are built only on the first start, while the handler is rebuilt on every start
            // command.
            if (cardRecorder == null) {
                initComponents();//初始化相关组件
            }

            startForegroundCapture();

            initHandler();//初始化handler


            Log.e(logTag5, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {

            // Any failure during startup tears everything down, stops services through
            // ServiceStopper2 and writes the exception to the log.
            shutdown();

            e.printStackTrace();


            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            String aa = "—异常关闭：" + e + "\n\r";
            Logger.writeLog(aa);
        }

        // super.onStartCommand is called twice: once above, and again here with flags replaced by
        // 1, whose result is returned.
        return super.onStartCommand(intent, 1, startId);
    }

}
