/*
 * Tracks the cards of a card game from recognized screen text. Hand text arrives through onResult
 * and per-side play text through onData. Both post numbered messages to the Handler built in
 * initHandler, which does the bookkeeping: 10000 starts a round, 10001 records a play, 10002 and
 * 10004 reset round state, and 10003 only logs. Shared fields such as active, ready, ignoreFlag,
 * digitCodes and remainingCount carry state between these steps. onStartCommand must run first,
 * since it builds the views, starts capture and creates the handler that the posting methods use;
 * releaseResources undoes this when the service is destroyed.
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
import com.ixtazo.mn.yhp.cardcounter.CardCounterResetView;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.util.ArrayList;

/**
 * Fields used here but not declared here, such as handler, ocrEngine, the text buffers and the
 * capture objects, come from LaySanService.
 */
public class B_DdzJsService extends LaySanService {


    private CardCounterResetView cardTracker;       // 卡牌计数/重置视图

    private String logTag2 = "B_DdzJdService";

    //---------------------------------------------
    private CardTallyView handView;                 // 手牌显示视图

    private RecordView leftView;                    // 左侧玩家出牌记录

    private RightCardView rightView;                // 右侧玩家出牌记录

    /**
     * Goes down by one for each card passed to cardTracker.removeCard; checkEndOfRound acts only
     * once it reaches 0.
     */
    private int remainingCount = 42;                // 剩余未出的牌数

    /**
     * Value that remainingCount is restored to by messages 10002 and 10004 and by resetGame.
     */
    private int initialCount = 42;                  // 每局开始时的牌数


    //----------------------------------------------------



    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Built without a Looper argument, so messages run on the thread that called initHandler;
        // onStartCommand calls it, and service callbacks run on the main thread.
        handler =new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what){

                    case 10000: // 新的一局

                        AppActions.checkCardExpiry(appContext,sourceName);

                        // Arms handleGameOver for this round; it is set before the empty-list
                        // check below, so it is armed even when that check returns.
                        ignoreFlag =true ;//防止同一局多次触发
                        String si= (String) msg.obj ;
                        prefixBuffer = si ;
                        ArrayList<Integer> newList =new ArrayList<>();
                        for(char c :si.toCharArray()){
                            newList.add(ocrEngine.toCardValue(c));
                        }
                        // An empty hand returns early and skips the view update and logging below.
                        if(newList.size()==0){
                            return false ;
                        }
                        String s="";
                        // The first hand of a round counts every card as dealt. Later hands count
                        // only the cards not already in digitCodes.
                        if(digitCodes==null){
                            digitCodes =newList ;
                            for(int i:newList){
                                s+=i +" ";
                                cardTracker.removeCard(i);
                                remainingCount--;
                            }
                        }
                        else {
                            // 去掉已记录过的牌，只保留新增的底牌
                            for(int i=0;i<digitCodes.size();i++){
                                // Removes one matching entry per stored code, so duplicates are
                                // handled pairwise. Example: digitCodes [1,2,3] and newList
                                // [1,2,3,5,6] leave [5,6], and remainingCount drops by 2.
                                int code= digitCodes.get(i);
                                for(int j=0;j<newList.size();j++){
                                    if(code==newList.get(j).intValue()){
                                        newList.remove(j);
                                        break;
                                    }
                                }
                            }
                            //----
                            for(int i:newList){
                                s+=i +" ";
                                cardTracker.removeCard(i);
                                remainingCount--; //减底牌
                            }
                            Logger.logInfo(logTag2, "底牌"+s);
                        }


                        //--------------------------
                        handView.setActive(true);
                        handView.recordCards(si);

                        Logger.logInfo(logTag2,   "手牌：" + si+","+si.length());
                        Logger.writeLog(" StartS="+si+", "+si.length());
                        break ;
                    case 10001 :  // 玩家出牌

                        // msg.obj has the form "side,cards" as built in onData. For "left,AB", s2
                        // is "AB" and p3 below is "left".
                        String p=(String)msg.obj;
                        int b = p.indexOf(",");
                        String s2 = p.substring(b + 1);
                        // textBuffer gathers every played card of the round; checkEndOfRound and
                        // the 10002 log read it.
                        textBuffer += s2 ;
                        ArrayList<Integer> newList2 =new ArrayList<>();
                        for(char c :s2.toCharArray()){
                            newList2.add(ocrEngine.toCardValue(c));
                        }
                        String p2="";
                        //--牌编号数值
                        for(int i:newList2){
                            p2 += i +" ";
                            cardTracker.removeCard(i);
                            remainingCount--;
                        }
                        //--出牌-记录
                        handView.recordCards(s2);


                        String p3=(String)msg.obj;
                        p3=p3.substring(0,p3.indexOf(","));

                        ArrayList<String> newPv =new ArrayList<>();
                        for(char c :s2.toCharArray()){
                            newPv.add(ocrEngine.toCardLabel(c));
                        }
                        //--牌面文字
                        String p4="";
                        for(String label:newPv){
                            p4 += label;
                        }


                        // Only "right" and "left" update a record view. Any other side still
                        // reduces the counts above.
                        if(p3.equals("right")){
                            rightView.appendText(p4,"right");
                        }


                        if(p3.equals("left")){
                            leftView.addRecord(p4,"left");
                        }


                        Logger.writeLog( "C_"+p3+"="+p4+", SY="+remainingCount );
                        Logger.logInfo(logTag2,   p3+"?出："+p4+" ，余："+remainingCount);
                        break ;

                    case 10002 : // 本局结束
                        Logger.writeLog("Over" +",  Out="+ textBuffer.length() +", "+textBuffer+"\n");
                        Logger.logInfo(logTag2, "牌结束啦:: "+textBuffer.length()+"，"+textBuffer);

                        // Clearing active makes the next agreed hand in onResult start a new round
                        // with message 10000.
                        active = false ;
                        ignoreFlag = false ;

                        // A null digitCodes makes the next 10000 treat its whole hand as new
                        // cards.
                        digitCodes =null ;
                        prefixBuffer ="" ;
                        remainingCount =initialCount ;
                        textBuffer ="" ;


                        hasEmark =false ;
                        aliasBuffer =pendingText =leftBuffer  ="" ;

                        ready =false ;
                        pendingCount =0 ;

                        enabled =false ;


                        leftLast=leftPrev2=leftPrev ="" ;
                        rightLast=rightPrev2=rightPrev ="" ;

                        lastText ="" ;
                        cardTracker.setCardType(recognizerType);

                        handView.setActive(true);
                        leftView.clearText();
                        rightView.clearText();

                        resultBuffer ="" ;
                        resetSwipeState();

                        AppActions.checkCardExpiry(appContext,sourceName);


                        break ;

                    case 10003:
                        Logger.logInfo(logTag2, "牌值扫描:: ");

                        break ;

                    case 10004: // 获取底牌
                        Logger.writeLog("NewGetBott "+"\n\r");
                        Logger.logInfo(logTag2, "获取底牌:: ");
                        active = false ;
                        digitCodes = null ;
                        remainingCount =initialCount ;
                        textBuffer ="" ;


                        hasEmark =false ;

                        ready =true ;
                        enabled =true ;



                        // In a chained assignment leftLast takes rightLast's value first, then
                        // pendingText takes the same value.
                        pendingText =leftLast =rightLast  ;
                        lastText ="" ;

                        cardTracker.setCardType(recognizerType);

                        handView.setActive(true);
                        leftView.clearText();
                        rightView.clearText();
                        break ;

                    default:
                        break ;
                }

                return false;
            }
        });

    }



    //---------------------------
    // 识别到的屏幕手牌文字
    //---------------------------
    public void onResult(String scanText) {

        // Every '3', '4' and '5' character is removed before any check, so lengths count only the
        // rest. For example, "33456789" becomes "6789".
        String minText = scanText.replaceAll("3","")
                .replaceAll("4","")
                .replaceAll("5","");

        if (minText.length() > 10) {

            boolean match = false;

            // Text of length 13 or 16 must be read the same in three calls in a row. The first
            // call stores it in aliasBuffer, the second in leftBuffer, and the third sets match if
            // it differs from pendingText.
            if ( minText.length()==13 || minText.length()==16 ) {
                // 连续多次识别到相同手牌，且与当前局不同时才处理
                if (aliasBuffer.equals(minText)) {
                    if (leftBuffer.equals(minText)) {
                        if (!pendingText.equals(minText)) {
                            match = true;
                        }
                    } else {
                        leftBuffer = minText;
                    }
                } else {
                    aliasBuffer = minText;
                }

                if (match) {
                    // When no round is active, the agreed text becomes pendingText and starts the
                    // round through message 10000.
                    if (active == false) {
                        resultLength = minText.length();
                        active = true;
                        pendingText = minText ;//收起来，留着再判断
                        markIfE(minText);

                        Message message =Message.obtain() ;
                        message.what =10000;
                        message.obj =minText ;
                        handler.sendMessage(message);
                    }

                    else{

                        // In an active round, the two length helpers decide whether the text is
                        // logged as the same round or ends it through handleGameOver.
                        if(matchesLength(minText,13,16)){

                            if(isLengthMatch(minText,13,16)){
                                Logger.writeLog( "—NEWSP：SAMES"+"\n\r");
                                Log.e( "提示——","同一局,"+minText+","+resultLength);
                            }else {
                                handleGameOver(); // 结束
                            }

                        }

                    }



                }
            }

            // lastText stops the same unmatched text from being logged again on each scan.
            if ( !minText.equals( pendingText) && ! minText.equals( lastText)  ) {
                String c="sanDdz—FindSP："+minText+",newLen="+minText.length()
                        +",BAK="+pendingText+",oldLen="+pendingText.length();
                Log.e( "提示——",c);
                Logger.writeLog(c);
                lastText = minText ;
            }

        }

    }


    //---------------------------
    // 玩家出牌
    //---------------------------
    public void onData(String side, String text) {


        String minText = text.replaceAll("3","")
                .replaceAll("4","")
                .replaceAll("5","");


        // Plays count only in an active round, after ready is set, and when CardRules.isNewPlay
        // accepts the text against leftBuffer and textBuffer.
        if (active) {

            if ( !ready || CardRules.isNewPlay(leftBuffer,textBuffer,minText) ==false ) {
                return ;
            }



            String pending =recognizeSwipe(side,minText);

            if(pending.length()>0){

                String sb = pending.trim();

                // Whitespace-only results are dropped, so no empty play reaches message 10001.
                if (sb.length() == 0) {
                    return;
                }

                //标注可能疑问的牌值
                markIfE(sb);


                Message message =Message.obtain() ;
                message.what =10001;
                // The side goes before the first comma, which message 10001 splits on.
                message.obj =side+","+sb ;
                handler.sendMessage(message);

            }
        }


    }


    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    // 延迟后请求获取底牌
    public void requestBottomCards()
    {
        try
        {
            // The wait happens only once per round, because ready stays true until a reset clears
            // it. The delay is 1600 ms for the "wlddz" or "Child_WlDdz" case, 1200 ms for "ttddz",
            // and 1000 ms otherwise. Thread.sleep blocks the calling thread for that time.
            if (this.ready == false) {
                if ( resultBuffer!="wlddz"&&!candidateText.contains("Child_WlDdz") )
                {

                    if ( resultBuffer== "ttddz" )
                    {
                        Thread.sleep(1200L);
                    }
                    else
                    {

                        Thread.sleep(1000L);
                    }
                }
                else {
                    Thread.sleep(1600L);
                }

                // ready is set before message 10004 is posted, and 10004 sets it again.
                this.ready = true;

                Message msg =Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
            }
        }
        catch (Exception ep) {
            ep.printStackTrace();
        }
    }



    //---------------------------

    public void handleGameOver() {

        try {

            // ignoreFlag is set by message 10000, so only the first call after a round starts
            // posts 10002. Later calls just log until the next round.
            if (ignoreFlag) {
                ignoreFlag = false;


                clearAllQueues();


                Log.e(logTag2, "gameOver = ");


                Message msg =Message.obtain();
                msg.what =10002;
                handler.sendMessage(msg) ;


            } else {
                Log.e(logTag2, "gameOver = 重复 ");

            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    // 牌已出完且已出的牌凑齐整副牌时结束本局
    public void checkEndOfRound() {
        // Nothing happens until every counted card has been removed while a round is active.
        if ( remainingCount !=0 || !active) {
            return ;
        }


        // Checks the played text together with the stored hand text against a fixed list of
        // per-value counts, and ends the round only if they match.
        boolean c=ocrEngine.hasAllCardCounts(textBuffer +prefixBuffer,0,0,0, 4,4,4,4,
                4,4,4,4,4,4,2);
        //===========================================

        if (c) {
            handleGameOver();
        }
    }

    //---------------------------
    // 创建各显示模块
    //---------------------------
    public void initComponents() {


        // Runs only when cardTracker is null, as checked in onStartCommand, so the views are
        // created once per service instance.
        cardTracker = new CardCounterResetView(this);
        cardTracker.setCardType(recognizerType);
        cardTracker.show();

        // 手牌显示
        handView = new CardTallyView(this);
        handView.show();

        // 左侧出牌记录
        leftView = new RecordView(this);
        leftView.show();

        // 右侧出牌记录
        rightView = new RightCardView(this);
        rightView.show();


    }


    //------------------------------------------------
    // 重置本局状态
    public void resetGame() {

        // Same reset as message 10002 but done directly, without the handler, and it also clears
        // ready.
        clearAllQueues();

        resetState();

        ready =false ;
        active = false ;

        digitCodes =null ;
        remainingCount =initialCount ;

        pendingText =leftBuffer  =aliasBuffer ="" ;

        leftLast=leftPrev2=leftPrev ="" ;
        rightLast=rightPrev2=rightPrev ="" ;
        cardTracker.setCardType(recognizerType);

        handView.setActive(true);

        leftView.clearText();
        rightView.clearText();
    }




    //---------------------------
    // 隐藏各显示模块
    public void pauseModules() {

        handView.hide();
        leftView.hide();
        rightView.hide();
        cardTracker.hide();
    }


    //---------------------------
    // 重新显示各显示模块
    public void resumeModules() {

        handView.show();
        leftView.show();
        rightView.show();
        cardTracker.show();
    }
    //--------------------------------------------



    // 释放截屏资源并关闭各显示模块
    public void releaseResources() {
        // resetGame uses all four views, so it runs only when each of them exists.
        if (cardTracker != null && handView != null && leftView != null && rightView != null) {
            resetGame();
        }

        // Each capture object is set to null after release, so a second call skips it.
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


        if (cardTracker != null) {
            cardTracker.toggle();
        }
        if (handView != null) {
            handView.toggle();
        }
        if (leftView != null) {
            leftView.toggle();
        }
        if (rightView != null) {
            rightView.dismiss();
        }

        if (handler != null) {
            // Removes any queued round messages so none run after the views are gone.
            handler.removeCallbacksAndMessages(null);
        }


        if (notifier != null) {
            notifier.stopForegroundService(this);
        }



    }




    //==============================================================================================
    //==============================================================================================
    //--系统----
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        appContext =this ;

        Log.e(logTag2, "onCreate");


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleans up capture, views and queued messages when the service ends.
        releaseResources();
    }
    //---------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag2, " onStartCommand  flags=" + flags + " startId="+ startId);

        super.onStartCommand(intent, flags, startId);


        try {

            // A null intent makes this line throw; the catch below then stops the services.
            intent.getExtras();
            sourceKey =intent.getStringExtra("exec");

            sourceName =intent.getStringExtra("gdate");
            candidateText =ServiceStopper2.getContextSimpleName(this);


            logScreenInfo();
            // On a repeated start command the existing views are kept.
            if (cardTracker == null) {
                initComponents();
            }
            startForegroundCapture();


            //------------------------
            initHandler();
            Log.e(logTag2, "onStartCommand，stringVal="+sourceKey+"，gtimes="+sourceName);
        } catch (Exception ep) {
            ep.printStackTrace();
            ServiceStopper2.stopAllServices(this);

        }


        // The superclass result is returned, with START_STICKY passed in place of the incoming
        // flags.
        return super.onStartCommand(intent, START_STICKY, startId);

    }



}
