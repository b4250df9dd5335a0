/*
 * Tracks a two-deck, 108-card game from screen readings, running as a started Android service that
 * draws four overlay views. Hand readings of 27 characters arrive through onResult and per-seat
 * plays through onData. Both are filtered, then posted as coded messages to one Handler, and every
 * count and view update happens in its callback. A stable hand reading starts a round (10000) and
 * then asks for the bottom cards (10004); each play (10001) lowers the per-rank counts and
 * remainingCards; game over (10002) resets the round state. onStartCommand must run initModules
 * and initHandler before any reading arrives, because both entry points use the views and
 * messageHandler.
 */
package com.ixtazo.mn.yhp.aclay.siren;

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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

/**
 * Lifecycle hooks plus the recognition callbacks; the shared flags such as isStarted, isReady,
 * isBusy and isPaused, and the text fields, come from LaySiService.
 */
public class B_CbdgService extends LaySiService {


    /**
     * Set in onCreate and passed to the expiry check on a new hand and on game over.
     */
    private Context appContext3;
    protected int  handLimit = 40;
    //原始总牌
    protected int  remainingCards = 108;

    //此服务的日志记录tag
    private String logTag23 = "B_CbdgService";
    private boolean started = false;
    private boolean roundOpen =true;
    private String gameDate;

    private VoutFourRightView cardSender;
    private FourLeftCardView soundPlayer;
    private CardCounterView2 cardTracker;
    private CardCounterView stateSync;

    /**
     * 修改初始的总牌数
     */

    private int initialCardCount = 108;
    private int turnCount=0;
    private int initialMode=1;

    private int colorNormal = 0x00e6e4e3;
    private int colorWhite = 0x00ffffff;

    public B_CbdgService() {
    }

    private Handler messageHandler;
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Created without a Looper, so it binds to the Looper of the calling thread, which is the
        // main thread when called from onStartCommand; all view updates below therefore run there.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case 10001:
                        // obj is "seat,cards" as built in onData; both substrings split at the
                        // first comma, so the seat part must not contain one.
                        String strCT = (String)message.obj;

                        //出的牌
                        String strPlayType = strCT.substring(strCT.indexOf(",")+1);
                        //出牌者
                        String strPlayerNo = strCT.substring(0,strCT.indexOf(","));
                        //累加
                        pendingText += strPlayType;
                        // Each character maps to one card value; for "seat,xy" two values are
                        // added, the tracker is decremented twice and remainingCards drops by 2.
                        char[] s=strPlayType.toCharArray();
                        String ct="";
                        ArrayList<Integer> playCards = new ArrayList<>();
                        for(char ss:s) {
                            //把新牌的值放到集合中
                            playCards.add(textParser.toCardValue(ss));
                        }

                        for (int playCard : playCards) {
                            ct+=playCard+" ";
                            cardTracker.decrementCount(playCard);
                            remainingCards--;
                        }
                        // Receives the raw characters while the loop above works on parsed values;
                        // the same play is also kept in pendingText for checkWin and end-of-round
                        // logging.
                        stateSync.recordCardString(strPlayType);

                        char[] sc=strPlayType.toCharArray();

                        ArrayList<String> chuPai = new ArrayList<>();
                        for(char ssc:sc) {
                            //把新牌的值放到集合中
                            chuPai.add(textParser.toCardName(ssc));
                        }
                        String cardVal = "";
                        for(String cp:chuPai) {
                            cardVal+=cp;
                        }
                        Logger.writeLog("：出牌—"+ct+"，剩余："+remainingCards);
                        // The seat tag "pop" is routed to the right-hand view; every other seat,
                        // including the own hand tag "mySp", goes to the left-hand view.
                        if(strPlayerNo.equals("pop")) {
                            cardSender.appendLabel(cardVal,strPlayerNo);
                        }else {
                            soundPlayer.appendText(cardVal,strPlayerNo);
                        }
                        Logger.logInfo(logTag23,strPlayerNo+"?出牌："+cardVal+" ，剩余："+remainingCards);

                        break;
                    case 10000://先排除重复牌
                        {
                            // isPaused is set here and only cleared by onGameOver or a reset,
                            // which makes each started round end at most once.
                            AppActions.checkCardExpiry(appContext3, gameDate);
                            isPaused = true;

                            String strBody = (String)message.obj;
                            // Stored as lastText so CardRules.isNewPlay and checkWin can compare
                            // against the own hand.
                            lastText = strBody;
                            char[] sb=strBody.toCharArray();
                            int	len=sb.length;
                            String ctb="";
                            //初始牌组
                            ArrayList<Integer> initialCards = new ArrayList<>();
                            for(char ssb:sb) {
                                //把新牌的值放到集合中
                                initialCards.add(textParser.toCardValue(ssb));
                            }
                            if(initialCards.size()!=0){
                                //历史值为空或无值
                                if (historyA==null) {
                                    historyA=initialCards;
                                    for (int initialCard : initialCards) {
                                        ctb+=initialCard+" ";
                                        cardTracker.decrementCount(initialCard);
                                        remainingCards--;
                                    }


                                    Logger.writeLog("：getSelfCARD:::"+ctb+", "+initialCards.size());
                                    Logger.logInfo(logTag23,"手牌："+ctb+","+initialCards.size());

                                }else{
                                    //底牌是已经存在的牌，在已存在的牌中移除
                                    for (int i=0; i<historyA.size(); i++) {
                                        int itemInner=historyA.get(i);
                                        for (int j=0; j<initialCards.size(); j++) {
                                            //新的全部列表的值和已检测的进行比对
                                            if(itemInner == initialCards.get(j)){
                                                initialCards.remove(j);
                                                break;
                                            }
                                        }
                                    }

                                    for (int initialCard : initialCards) {
                                        ctb+=initialCard+" ";
                                        cardTracker.decrementCount(initialCard);
                                        remainingCards--;
                                    }
                                    Logger.logInfo(logTag23,"底牌"+ctb);
                                }
                                // The counter view is cleared and refilled with the full current
                                // reading rather than only the extra cards.
                                stateSync.reset(true);
                                stateSync.recordCardString(strBody);
                                soundPlayer.appendText(textParser.normalizeOcrText(strBody),"mySp");

                            }
                        }
                        break;
                    case 10002:
                        // Round end: clears the capture texts, the accumulated plays and the
                        // three-reading filter, and restores the card count and views, so the next
                        // 27-character reading can start a new round.
                        Logger.writeLog("：牌结束啦， 出牌："+pendingText.length()+"，"+pendingText+"\n");
                        Logger.logInfo(logTag23,"牌结束啦:: "+pendingText.length()+"，"+pendingText);
                        isReady = false;
                        isStarted = false;
                        isBusy = false;
                        historyA=null;
                        historyB=null;
                        lastText="";
                        extraTextB="";
                        remainingCards=initialCardCount;
                        pendingText="";
                        hasSpecialMark = false;
                        turnCount=0;
                        isPaused = false;
                        isCapturing = false;

                        codeText=codeTextB=codeTextC="";
                        resetSwipeState();
                        cardTracker.setGameType(initialMode);
                        stateSync.reset(true);
                        soundPlayer.clearTexts();
                        cardSender.resetLabels();
                        textBuffer="";
                        extraTextA="";
                        AppActions.checkCardExpiry(appContext3, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(logTag23,"牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag23,"获取底牌:: ");
                        isStarted = false;
                        //递送底牌，
                        historyA=null;
                        remainingCards=initialCardCount;
                        pendingText="";
                        hasSpecialMark = false;
                        isReady = true;
                        isCapturing = true;
                        // Copies rightTextC into the filter's third slot and bottomTextC, so a
                        // stable reading equal to it is not treated as a new state.
                        codeTextC=bottomTextC=rightTextC;
                        cardTracker.setGameType(initialMode);
                        stateSync.reset(true);
                        soundPlayer.clearTexts();
                        cardSender.resetLabels();
                        extraTextA="";
                        resetSwipeState();
                    // 10004 has no break and falls into the empty default, so it ends just like
                    // the other cases.
                    default:
                }
                return false;
            }
        });
    }

    //收到新的桌面牌面
    public void onResult(String strBody) {
        // Only 27-character readings are used; any other length is ignored, including for logging.
        if(strBody.length()==27){
            //同一牌面连续出现三次才处理
            boolean whether = true;
            // A reading is acted on only when three calls in a row deliver the same text and it
            // differs from codeTextC. First call "X" stores codeText, second stores codeTextB,
            // third reaches the inner check. Any change restarts the sequence in the first or
            // second slot.
            if (codeText.equals(strBody)) {
                if (codeTextB.equals(strBody)) {
                    if (!codeTextC.equals(strBody)) {
                        //第三次，需要处理了
                        whether = true;
                    } else {
                        whether = false;
                    }
                } else {
                    codeTextB=strBody;
                    whether = false;
                }
            } else {
                codeText=strBody;
                whether = false;
            }


            if(whether){
                // The first stable reading of a round becomes codeTextC and triggers the hand
                // message and the bottom-card request.
                if (!isStarted) {
                    textLength=strBody.length();
                    isStarted = true;
                    codeTextC=strBody;

                    markSpecial(strBody);
                    Message message = Message.obtain();message.what = 10000;message.obj = strBody;messageHandler.sendMessage(message);

                    //底牌到家
                    if(strBody.length()==27){
                        prepareTurn(true);
                    }
                } else if (isLengthMatch(strBody, 27, 27)) {
                    if (!isCodeValid(strBody, 27, 27)) { onGameOver();
                    }

                }
            }

            // extraTextA holds the last logged reading, so each new differing reading is logged
            // once rather than on every frame.
            if (!strBody.equals(codeTextC)&&!strBody.equals(extraTextA) ) {
                String strText="siDdz—FindSP："+strBody+",newLen="+strBody.length()+",BAK="+codeTextC+",oldLen="+codeTextC.length();
                Log.e("提示——",strText);
                Logger.writeLog(strText);

                extraTextA=strBody;
            }
        }

    }

    //预测
    public void onData(String seat, String cards) {
        // Plays already covered by the own hand text or the accumulated play text are dropped and
        // only logged.
        if(CardRules.isNewPlay(lastText,pendingText,cards)){
            // Only 5-character plays are normalized; parseSwipe can then shrink the string, and an
            // empty result posts nothing.
            cards=cards.length()==5?CardCodes.normalize(cards):cards;
            cards=parseSwipe(seat,cards);
            if(cards.length()>0){
                markSpecial(cards);
                Message message1 = Message.obtain();
                message1.what = 10001;//标记消息的类型
                message1.obj = seat+","+cards;
                messageHandler.sendMessage(message1);
            }
        }else{
            Logger.writeLog("—重复预测：牌值="+cards);
            Log.e("重复预测","牌值="+cards);
        }
    }

    /**
     * Only the true branch does anything; onResult passes true for the 27-card hand.
     */
    public void prepareTurn(boolean isLoseControl) {
        if(isLoseControl){
            requestBottomCards();
        }
    }

    //对手牌不能见
    public void onOpponentHidden() {
        // isBusy makes this run once per round until a game-over or reset clears it; it also sets
        // isReady, which blocks a later bottom-card request.
        if(!isBusy) {
            isReady = true;
            isBusy = true;
            Logger.writeLog("—对家手牌不可见：");
        }
    }


    //延时后发送获取底牌消息
    public void requestBottomCards() {
        // isReady guards against repeated requests. The one-second sleep blocks the calling
        // thread, which is the thread delivering readings, before 10004 is posted.
        try {if (!isReady) {
            isReady = true;isStarted = false;
            Thread.sleep(1000); Message message = Message.obtain();message.what = 10004;messageHandler.sendMessage(message);}
        } catch (Exception e) { e.printStackTrace();}
    }

    public void onGameOver() {
        // Only a started round (isPaused set by 10000) posts the reset; further calls are logged
        // as repeats, so onResult and checkWin can both call this safely.
        try { if(isPaused){
            roundOpen =false;
            isPaused = false;
            clearAllQueues();
            Log.e(logTag23,"gameOver = ");
            Message message = Message.obtain();message.what = 10002;messageHandler.sendMessage(message);
        }else{Log.e(logTag23,"gameOver = 重复 ");
        }
        } catch (Exception e) { e.printStackTrace();}
    }

    /**判断是否结束*/
    public void checkWin(){
        // 13 ranks at 8 each plus 4 make 108, so this fires only when the remaining count is zero
        // and the played and hand text together cover both full decks.
        if(remainingCards==0 && isStarted &&textParser.hasAllCardCounts((pendingText+lastText),8,8,8,8,8,8,8,8,8,8,8,8,8,4)){
            onGameOver();
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////服务生命周期函数/////////////////////


    //初始化层级对象
    public void initModules() {
        // Guarded in onStartCommand by the cardTracker null check, so the overlays are built once
        // per service instance.
        cardTracker=new CardCounterView2(this);
        cardTracker.setGameType(initialMode);
        cardTracker.show();
        stateSync=new CardCounterView(this);
        stateSync.show();
        soundPlayer =new FourLeftCardView(this);
        soundPlayer.show();
        cardSender=new VoutFourRightView(this);
        cardSender.show();
    }

    //重置游戏状态
    public void resetGame() {
        // Unlike the 10002 handler, this also clears the left, right and bottom capture texts and
        // runs resetAll, but leaves pendingText and the three-reading filter as they are.
        clearAllQueues();
        resetAll();
        isReady = false;
        isStarted = false;
        isBusy = false;
        historyA=null;
        historyB=null;
        remainingCards=initialCardCount;
        rightTextC=bottomTextC=codeTextC=leftTextC="";
        cardTracker.setGameType(initialMode);
        stateSync.reset(true);
        soundPlayer.clearTexts();
        cardSender.resetLabels();
    }


    //暂停
    public void pauseModules() {
        stateSync.hide();
        soundPlayer.hide();
        cardSender.hide();
        cardTracker.hide();
    }

    //启用
    public void resumeModules() {
        stateSync.show();
        soundPlayer.show();
        cardSender.show();
        cardTracker.show();
    }



    //释放本服务层级资源
    public void releaseResources() {
        // resetGame dereferences all four views, so it runs only when every one exists, for
        // example after a failed start.
        if (cardTracker != null && stateSync != null && soundPlayer != null && cardSender != null) {
            resetGame();
        }

        // Each capture object is nulled after release, so a second call to this method skips it.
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

        // The first three views use toggle while the right-hand view is dismissed.
        if (cardTracker != null) cardTracker.toggle();
        if (stateSync != null) stateSync.toggle();
        if (soundPlayer != null) soundPlayer.toggle();
        if (cardSender != null) cardSender.dismiss();
        // Drops posted but unhandled messages so none of them reach the views after teardown.
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * 服务创建时触发
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext3 = this;
        Log.e(logTag23,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * 服务启动时触发
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag23, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            // A null intent throws here and is caught below, which releases resources and stops
            // the services.
            intent.getExtras();
            // "exec" is stored as recognizerKey and "gdate" as gameDate, which the expiry checks
            // in the handler use.
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            logDisplayInfo();
            if (cardTracker == null) {
                initModules();
            }
            initServices();
            // Runs on every start command and replaces messageHandler each time, while initModules
            // runs only once.
            initHandler();

            Log.e(logTag23,"onStartCommand，stringVal="+recognizerKey+"，gtimes="+gameDate);

        } catch (Exception ex) {
            releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + ex);
            Logger.writeLog("—异常关闭："+ex+"\n\r");
        }

        return super.onStartCommand(intent, 1, startId);
    }
}
