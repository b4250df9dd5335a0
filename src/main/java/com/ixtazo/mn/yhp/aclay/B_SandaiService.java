/*
 * Turns recognized card strings into round state and on-screen overlays for a three-player game.
 * onResult confirms a full hand only after the same string has been seen on repeated calls, and
 * onData filters individual plays; both post coded messages to the handler built in initHandler.
 * The handler does the actual work: it marks cards in cardTracker, lowers remainingCount, and
 * fills or clears the four overlay views. Round flags and text buffers inherited from
 * LaySanService are shared by every method here, and checkEndOfRound and gameOver close a round.
 * onStartCommand must create the views and the handler before any result is posted.
 */
package com.ixtazo.mn.yhp.aclay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.card.view3.CardPanelView;
import com.ixtazo.mn.yhp.card.view3.CardTallyView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

//斗地主(三带服务)
public class B_SandaiService extends LaySanService {
    private String logTag7 = "B_SandaiService";


    private CardTallyView handPanel;
    private RecordView leftPanel;
    private RightCardView rightPanel;
    private CardPanelView cardTracker;

    /**
     * Lowered by one for every card value marked as played, and restored from initialCount when a
     * round ends or the bottom cards are requested; checkEndOfRound acts only when it reaches
     * zero.
     */
    private int remainingCount = 51;
    private int initialCount = 51;

    public B_SandaiService() {
    }

    /**
     * Must run before onResult or onData post anything, since both call handler.sendMessage.
     * Handler(Callback) binds to the calling thread's Looper, so messages are handled on the
     * thread that ran onStartCommand.
     */
    public void initHandler(){
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by onResult with a confirmed 17-character hand. ignoreFlag is set
                    // here so that gameOver acts only once per started round.
                    case 10000:
                        AppActions.checkCardExpiry(appContext,sourceName);
                        ignoreFlag = true;
                        String Hands = (String) msg.obj;
                        prefixBuffer = Hands;
                        String played = "";
                        char[] chars = Hands.toCharArray();
                        int length = chars.length;
                        ArrayList<Integer> arr = new ArrayList<>();
                        for (char c : chars) {
                            arr.add(ocrEngine.toCardValue(c));
                        }
                        if (arr.size() != 0) {
                            played = "";
                            // On the first hand of a round every value is marked. On later hands,
                            // one occurrence of each stored value is removed and only the
                            // leftovers are marked: stored [3,5,5] and new [3,5,7] leave [7].
                            if (digitCodes == null) {
                                // Keeps this same list object, so the values stay the reference
                                // for later hands until a reset sets digitCodes to null.
                                digitCodes = arr;//原底牌
                                Iterator iterator = arr.iterator();

                                while (iterator.hasNext()) {
                                    int f = (int) iterator.next();
                                    played += f + " ";
                                    cardTracker.markPlayed(f);
                                    --remainingCount;
                                }

                            } else {
                                for (int i = 0; i < digitCodes.size(); ++i) {
                                    int i1 = digitCodes.get(i);
                                    for (int i2 = 0; i2 < arr.size(); i2++) {
                                        if (i1 == arr.get(i2)) {
                                            // The index is an int, so remove deletes by position;
                                            // the break ensures each stored value cancels at most
                                            // one new value.
                                            arr.remove(i2);
                                            break;
                                        }
                                    }
                                }
                                Iterator iterator = arr.iterator();

                                while (iterator.hasNext()) {
                                    int f = (int) iterator.next();
                                    played += f + " ";
                                    cardTracker.markPlayed(f);
                                    --remainingCount;
                                }
                                Logger.logInfo(logTag7, "底牌" + played);
                            }
                            // Whatever branch ran, the hand panel is rebuilt from the raw hand
                            // characters.
                            handPanel.resetCards(true);
                            handPanel.addCards(Hands);



                            Logger.logInfo(logTag7, "手牌："+Hands+","+Hands.length());
                            Logger.writeLog(" StartS="+Hands+", "+Hands.length());
                        }
                        break;
                    // msg.obj is built by onData as "seat,cards": for "left,3K", s is "3K" and
                    // side is "left". The played cards are appended to textBuffer, which
                    // checkEndOfRound later counts.
                    case 10001:
                        String text = (String)msg.obj;
                        String s = text.substring(text.indexOf(",")+1);
                        textBuffer +=s;
                        char[] cc = s.toCharArray();
                        Iterator valueIterator = (new ArrayList<Integer>() {{
                            char[] source = cc;
                            int count = source.length;

                            for(int k = 0; k < count; ++k) {
                                char c = source[k];
                                this.add(ocrEngine.toCardValue(c));
                            }

                        }}).iterator();

                        String  ma = "";
                        while(valueIterator.hasNext()) {
                            int result = (int)valueIterator.next();
                            ma += result + " ";
                            cardTracker.markPlayed(result);
                            --remainingCount;
                        }

                        handPanel.addCards(s);

                        String text1 = (String)msg.obj;
                        String direction = text1.substring(0,text1.indexOf(","));
                        final String side = direction;//方向////左中右
                        char[] playedChars = s.toCharArray();


                        Iterator nameIterator = (new ArrayList<String>() {{
                            char[] source = playedChars;
                            int count = source.length;

                            for(int k = 0; k < count; ++k) {
                                char c = source[k];
                                this.add(ocrEngine.toCardName(c));
                            }

                        }}).iterator();

                        String resultStr = "";
                        while(nameIterator.hasNext()) {
                            String result = (String)nameIterator.next();
                            resultStr += result;
                        }

                        // Only the "right" and "left" seats get an overlay entry; any other seat
                        // is only logged.
                        if(side.equals("right"))   rightPanel.appendText(resultStr,"right");

                        if(side.equals("left"))    leftPanel.addRecord(resultStr,"left");
                        Logger.writeLog("C_"+side+"="+resultStr+", SY="+remainingCount);
                        Logger.logInfo(logTag7, side+"?出："+resultStr+" ，余："+remainingCount);


                        break;
                    // Posted by gameOver. It returns every flag and text buffer to the idle state
                    // and clears all views. Clearing ignoreFlag makes further gameOver calls
                    // no-ops until the next hand message arrives.
                    case 10002:

                        Logger.writeLog("Over,  Out="+textBuffer.length()+", "+textBuffer+"\n");
                        Logger.logInfo(logTag7, "牌结束啦:: "+textBuffer.length()+"，"+textBuffer);
                        ignoreFlag = false;
                        ready = active = false;
                        digitCodes = null;
                        prefixBuffer = "";

                        remainingCount = initialCount;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = leftBuffer = pendingText= "";
                        lastText =  leftLast = leftPrev2 = leftPrev= "";
                        rightLast = rightPrev2 = rightPrev= "";



                        cardTracker.resetHands(recognizerType);
                        handPanel.resetCards(true);
                        leftPanel.clearText();
                        rightPanel.clearText();
                        resultBuffer = "";

                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext,sourceName);




                        break;
                    case 10003:
                        Logger.logInfo(logTag7, "牌值扫描:: ");
                        break;
                    // Posted by requestBottomCards to prepare a new round. ready and enabled
                    // become true while active stays false, so onData still ignores plays until
                    // onResult confirms a hand. The chained assignment sets both pendingText and
                    // leftLast to rightLast.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag7, "获取底牌:: ");
                        active = false;digitCodes = null;remainingCount = initialCount;
                        textBuffer = "";hasEmark = false;
                        ready=true;enabled = true;pendingText = leftLast = rightLast;
                        lastText = "";

                        cardTracker.resetHands(recognizerType);
                        handPanel.resetCards(true);
                        leftPanel.clearText();
                        rightPanel.clearText();

                        break;
                }
                // Returning false also passes the message on to Handler.handleMessage, which does
                // nothing here.
                return false;
            }
        });
    }





    /**
     * Strings are checked with every "E" removed, and only those longer than 14 characters are
     * considered; only exactly 17 can start a round.
     */
    public void onResult(String cards) {
        String newHands = cards.replaceAll("E","");

        if(newHands.length()>14){

            // A hand needs three confirmations. The first call stores it in aliasBuffer, the
            // second stores it in leftBuffer, and the third confirms it, but only if it differs
            // from the current pendingText. A different string in between replaces aliasBuffer and
            // restarts the count.
            if(newHands.length()==17) {//2次
                boolean confirmed = false;
                if (aliasBuffer.equals(newHands)) {
                    if (leftBuffer.equals(newHands)) {
                        if (!pendingText.equals(newHands)) confirmed = true;//判断"3次"

                    }else{//"2次"
                        leftBuffer = newHands;
                    }
                } else{//"1次"
                    aliasBuffer = newHands;
                }

                if (confirmed){
                    // A confirmed hand starts a round when none is active. While a round is
                    // active, the same hand is only logged, and a different one ends the round
                    // through gameOver.
                    if(!active){
                        resultLength = newHands.length();
                        active = true;
                        pendingText = newHands;
                        markIfE(newHands);

                        Message msg1 = Message.obtain();
                        msg1.what = 10000;
                        msg1.obj = newHands;
                        handler.sendMessage(msg1);
                    }else{
                        if(newHands.equals(pendingText)&&newHands.length()==pendingText.length()){
                            Logger.writeLog("—NEWSP：SAMES"+"\n\r");
                            Log.e("提示——", "同一局,"+newHands+","+resultLength);
                        }else gameOver();
                    }
                }

            }
            // lastText keeps an unchanged string from being logged again on every call.
            if(!newHands.equals(pendingText)&&!newHands.equals(lastText)) {
                String showLog = "sanDdz—FindSP："+newHands+",newLen="+newHands.length()+",BAK="+pendingText+",oldLen="+pendingText.length();
                Log.e("提示——", showLog);
                Logger.writeLog(showLog);
                lastText = newHands;
            }
        }
    }

    //出牌
    public void onData(String seat, String cards) {

        // Plays are dropped unless a round is both active and ready, and unless
        // CardRules.isNewPlay accepts them against leftBuffer and the played text so far.
        String xx = cards.replaceAll("E","");

        if (!active || !ready) return;
        if (!CardRules.isNewPlay(leftBuffer, textBuffer, xx)) return;
        String hand = recognizeSwipe(seat, xx);


        // Only a result that is still non-blank after trimming is posted, as "seat,cards", for the
        // handler to split.
        if (hand.length()>0){
            hand = hand.trim(); //去掉首尾空白
            if (hand.trim().length()==0) return;

            markIfE(hand);
            Message msg2 = Message.obtain();
            msg2.what = 10001;
            msg2.obj =seat+","+hand;
            handler.sendMessage(msg2);
        }
    }

    /**
     * Only a true value does anything; a false value is ignored.
     */
    public void setGameStarted(boolean started) {

        if (started){
            requestBottomCards();
        }
    }

    /**
     * Blocks the calling thread for a delay chosen by resultBuffer before posting the bottom-card
     * message. ready is set first, so calls made after the sleep do nothing until a reset clears
     * ready.
     */
    public void requestBottomCards(){
        try{
            if(!ready){
                if(resultBuffer=="wlddz"){
                    Thread.sleep(1600);
                }
                else if(resultBuffer=="ttddz"){
                    Thread.sleep(1200);
                }
                else{
                    Thread.sleep(1000);
                }

                ready=true;

                Message msg = Message.obtain();
                msg.what = 10004;

                handler.sendMessage(msg);
            }

        }catch (Exception  e){ e.printStackTrace();
        }
    }

    //结束啦
    public  void gameOver(){
        try{
            if(ignoreFlag){
                ignoreFlag = false;
                clearAllQueues();
                Log.e(logTag7,"gameOver = " );
                Message msg4 = Message.obtain();
                msg4.what = 10002;
                handler.sendMessage(msg4);
            }
            else Log.e(logTag7,"gameOver = 重复 " );
        }catch (Exception e){ e.printStackTrace();}
    }

    /**
     * When the count reaches zero during an active round, the played text plus the starting hand
     * is checked against the per-rank counts given to hasAllCardCounts. The round is ended only if
     * that check passes.
     */
    public void checkEndOfRound(){
        if(remainingCount==0&&active){
            String account = textBuffer+prefixBuffer;

            if(ocrEngine.hasAllCardCounts(account, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0)){
                gameOver();
            }
        }
    }


    /**
     * After this runs, cardTracker is non-null, which is what onStartCommand tests to skip
     * repeated setup.
     */
    public void initComponents(){
        cardTracker = new CardPanelView(this);
        cardTracker.resetHands(recognizerType);
        cardTracker.show();

        handPanel = new CardTallyView(this);
        handPanel.show();


        leftPanel = new RecordView(this);
        leftPanel.show();


        rightPanel = new RightCardView(this);
        rightPanel.show();


    }

    //重置游戏
    public void resetGame() {
        // Does the same clearing as the end-of-round message, but runs at once on the caller's
        // thread. It also leaves ready false, so requestBottomCards can run again.
        clearAllQueues();
        resetState();
        ready = false; active = false;digitCodes = null;remainingCount = initialCount;
        pendingText = leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = rightLast = rightPrev2 = rightPrev =  "";

        cardTracker.resetHands(recognizerType);
        handPanel.resetCards(true);
        leftPanel.clearText();
        rightPanel.clearText();
    }

    public void pauseModules() {
        handPanel.hide();
        leftPanel.hide();
        rightPanel.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        handPanel.show();
        leftPanel.show();
        rightPanel.show();
        cardTracker.show();
    }

    public void releaseResources() {
        // A null rightPanel means initComponents never ran, so there is nothing to release.
        if (rightPanel == null) return;

        resetGame();
        // Capture objects are released and set to null before the views are removed. Pending
        // handler messages are dropped afterwards, so none can reach views that are already gone.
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


        cardTracker.toggle();
        handPanel.toggle();
        leftPanel.toggle();
        rightPanel.dismiss();




        handler.removeCallbacksAndMessages(null);
        notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the started form of the service is supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     注意：这个只会开一次的，再次进来不会走这个事件
     * */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag7, "onCreate");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(logTag7, " onStartCommand  flags="+flags+" startId="+startId);
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();
            // Both extras may be null; sourceName is passed to AppActions.checkCardExpiry at the
            // start and end of each round.
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            logScreenInfo();
            // Runs the one-time setup only on the first start command: views first, then capture,
            // then the handler, which must exist before results arrive.
            if (cardTracker == null) {
                initComponents();
                startForegroundCapture();
                initHandler();
            }
            Log.e(logTag7, "onStartCommand，stringVal="+sourceKey+"，gtimes="+sourceName);
        }catch (Exception e){
            // Any failure during startup tears everything down, stops the services through
            // ServiceStopper2, and logs the exception.
            releaseResources();
            e.printStackTrace();

            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        // The return value comes from a second call to the superclass, and that call is given
        // START_STICKY.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
