/*
 * Tracks one card-game round from recognized text and shows its state in four overlay views. The
 * recognition callbacks onResult and onData turn stable readings into messages posted to the
 * handler built in initHandler: 10000 for a new hand, 10001 for a play, 10002 for the end and
 * 10004 for a reset. That handler does the counting and the view updates. The remaining counter
 * starts at 40 and drops by one per card value handled, and checkEndOfRound ends the round once it
 * hits zero and the collected text passes the count check. onStartCommand must build the views and
 * the handler before any of this runs, and releaseResources tears down capture and views.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.ui.vertical.CardBoardView;
import com.ixtazo.mn.yhp.ui.vertical.PortraitCardView;

import java.util.ArrayList;

public class B_HongshiKuaiService extends LaySanService {
    private String tag = "B_HongshiKuaiService";
    //自己手牌窗口定义
    private PortraitCardView deckController;
    //玩家出牌区定义
    private FourLeftCardView stackController;
    /**
     * Receives only plays whose position text is exactly "pop"; every other position goes to
     * stackController.
     */
    private VoutFourRightView popController;
    //最上方展示区定义
    private CardBoardView handController;
    //记牌器定义
    private int  remaining = 40;
    /**
     * Restore value for remaining, used by the 10004 and 10002 messages and by resetGame.
     */
    private int initialRemaining = 40;

    public B_HongshiKuaiService(){
        // Passed to deckController.setCardType at creation and at every reset.
        recognizerType=1;
    }


    // 初始化消息处理
    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // A Handler built without a Looper binds to the current thread's Looper; built from
        // onStartCommand, messages run on the main thread, which is where every view here is
        // touched.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                String logData;
                switch (message.what) {
                    //发牌消息
                    case 10000:
                        // Expiry is checked at each new hand and again at the end of a round.
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms endGame, which posts 10002 only while this flag is set, so each
                        // dealt hand ends at most once.
                        ignoreFlag = true;
                        String argD = (String) message.obj;

                        logData = argD;
                        // The hand text is kept so that checkEndOfRound can join it with the
                        // played cards.
                        prefixBuffer = logData;

                        char[] c=argD.toCharArray();
                        int sryc=c.length;

                        ArrayList<Integer> digitCodeList =new ArrayList<>();
                        for (char ch:c ){
                            digitCodeList.add(ocrEngine.toCardValue(ch));
                        }
                            // An empty hand text stops here, but ignoreFlag and prefixBuffer have
                            // already been set.
                            if (digitCodeList.size() == 0)
                                break;
                        String digitsStr="";
                        // First hand of the round: every value is counted and the list itself is
                        // stored, so digitCodes refers to this same list object.
                        if (digitCodes==null){
                            digitCodes=digitCodeList;
                            for (int o:
                                    digitCodeList) {
                                digitsStr=digitsStr+o+" ";
                                deckController.removeCard(o);
                                remaining--;
                            }
                        }else {

                            // Later hands: each stored value cancels one equal value in the new
                            // list, by index, so only the extra cards are counted. Example: stored
                            // [3,5,5] and new [3,5,5,9,9] leave [9,9], so remaining drops by 2.
                            for (int i=0;i<digitCodes.size();i++){
                                int digit=digitCodes.get(i);
                                for (int j=0;j<digitCodeList.size();j++){
                                    if (digit==digitCodeList.get(j)){
                                        digitCodeList.remove(j);
                                        break;
                                    }
                                }
                            }

                            for (int o:
                                    digitCodeList) {
                                digitsStr=digitsStr+o+" ";
                                deckController.removeCard(o);
                                remaining--;
                            }

                            Logger.logInfo(tag, "底牌" + digitsStr);

                        }
                        // The top board is cleared and redrawn from the full hand text, not only
                        // from the extra cards.
                        handController.resetBoard(true);
                        handController.addCardsFromText(argD);
                        Logger.logInfo(tag, "手牌：" +argD+","+argD.length());
                        Logger.writeLog(" StartS="+argD + ", "+argD.length());
                        break;
                    //卡牌消息
                    case 10001:
                        String argString2 = (String) message.obj;
                        int commaIdx = argString2.indexOf(",");
                        String pos = argString2.substring(commaIdx + 1);
                        // textBuffer gathers every play of the round for the end check and the end
                        // log.
                        textBuffer = textBuffer+pos;
                        char[] ch=pos.toCharArray();
                        String  digits1="";
                        ArrayList<Integer> digitList1 =new ArrayList<>();
                        for (char c1 : ch) {
                            digitList1.add(ocrEngine.toCardValue(c1));
                        }
                        for (int o:
                                digitList1) {
                            digits1=digits1+o+" ";
                            deckController.removeCard(o);
                            // Each card lowers remaining with no floor, and checkEndOfRound only
                            // acts when it is exactly zero.
                            remaining--;
                        }
                        handController.addCardsFromText(pos);
                        String argD2 = (String) message.obj;
                        String chair = argD2.substring(0, argD2.indexOf(","));

                        StringBuilder sb = new StringBuilder();
                        char[] array = pos.toCharArray();
                        ArrayList<String> datas = new ArrayList<>();
                        for (char c1 : array) {
                            // Display labels come from toCardLabel per character and are joined
                            // with no separator.
                            datas.add(ocrEngine.toCardLabel(c1));
                        }
                        for (String data : datas) {
                            sb.append(data);
                        }
                        String display = sb.toString();
                        //左中右，出牌显示级联
                        if (chair.equals("pop")){
                            popController.appendLabel(display,"pop");
                        }else {
                            stackController.appendText(display, chair);
                        }
                        Logger.writeLog("C_"+chair+"="+display+", "+"SY="+remaining);
                        Logger.logInfo(tag,chair+"?出："+display+" ，余："+remaining);
                        break;
                    //获取底牌
                    case 10004:
                        //----发了一局新的牌
                        Logger.writeLog("NewGetBott"+" \n\r");
                        Logger.logInfo(tag,"获取底牌:: "+"");
                        // A reset clears round state but keeps prefixBuffer and sets ready and
                        // enabled true. Through the chained assignment, both pendingText and
                        // leftLast take rightLast's value.
                        active=false;
                        digitCodes=null;
                        remaining=initialRemaining;
                        textBuffer="";
                        hasEmark =false;
                        enabled =ready=true;
                        pendingText =leftLast=rightLast;
                        lastText="";
                        deckController.setCardType(recognizerType);
                        handController.resetBoard(true);

                        stackController.clearTexts();
                        popController.resetLabels();


                        break;
                    //牌值扫描
                    case 10003:
                        Logger.logInfo(tag,"牌值扫描:: "+"");
                        break;
                    //结束消息
                    case 10002:
                        Logger.writeLog("Over,  "+"Out="+textBuffer.length()+", "+textBuffer+"\n");
                        Logger.logInfo(tag,"牌结束啦:: "+textBuffer.length()+"，"+textBuffer);
                        // Clearing ready means a later requestBottomCards call is needed before
                        // another 10004 is posted.
                        active=ready=ignoreFlag=false;
                        digitCodes=null;
                        prefixBuffer="";
                        remaining=initialRemaining;
                        textBuffer="";
                        hasEmark =false;
                        pendingCount=0;
                        enabled=false;
                        leftBuffer = pendingText = aliasBuffer = "";
                        leftPrev = leftPrev2 = leftLast = "";
                        rightPrev = rightPrev2 = rightLast = "";
                        lastText = "";
                        deckController.setCardType(recognizerType);
                        handController.resetBoard(true);
                        stackController.clearTexts();
                        popController.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                }
                // Returning false lets Handler also call its own handleMessage, which does nothing
                // in the base class.
                return false;
            }
        });
    }

    //解析发牌的处理，文字，
    @Override
    public void onResult(String cardText) {
        // E characters are stripped first, so the length tests count only the remaining
        // characters.
        String cn1=cardText.replaceAll("E","");
        if (cn1.length()>9) {


            // A hand is accepted only after three identical ten-character readings in a row. The
            // first sets aliasBuffer, the second sets leftBuffer, and the third passes if it
            // differs from pendingText.
            if (cn1.length() == 10) {
                boolean zhuDg1 =false;
                if (aliasBuffer.equals(cn1)) {
                    if (leftBuffer.equals(cn1)) {
                        if (!pendingText.equals(cn1)) {
                            zhuDg1 = true;
                        }
                    } else {
                        leftBuffer = cn1;
                    }
                } else {
                    aliasBuffer = cn1;
                }
                //三张一样，开始发牌
                if (zhuDg1) {
                    //上张的地主刚开始发新牌
                    if (!active) {
                        // Setting active makes the next stable reading of a different hand end the
                        // round instead of starting one.
                        resultLength = cn1.length();
                        active = true;
                        pendingText = cn1;
                        markIfE(cn1);
                        Message msgNewCards = Message.obtain();
                        msgNewCards.what = 10000;
                        msgNewCards.obj = cn1;
                        handler.sendMessage(msgNewCards);
                    } else {


                        // A reading that reaches this point already differs from pendingText, so a
                        // new stable hand during an active round ends that round through endGame.
                        if (cn1.length() == 10) {
                            //上张的地主已经结束发牌
                            if (!cn1.equals(pendingText)){
                                endGame();
                            }

                        }

                        Logger.writeLog("新的手牌22：" + cn1 + ",result=" + cn1.length() + ",SelfcardNum=" + resultLength);
                    }
                }
            }

            // Logs once per distinct change of any reading longer than nine characters; lastText
            // suppresses repeats.
            if (!cn1.equals(pendingText) && !cn1.equals(lastText)) {
                String tipMsg = "sanDdz—FindSP：" + cn1 + ",newLen=" + cn1.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", tipMsg);
                Logger.writeLog(tipMsg);
                lastText = cn1;
            }


        }
    }


    // 对方发牌的处理
    @Override
    public void onData(String pos, String text) {
        // The characters E, 3, 4 and 5 are removed from the text before the play test.
        String pure1 = text.replaceAll("E", "").replaceAll("3", "").replaceAll("4", "").replaceAll("5", "");
        // Plays count only inside a started and readied round, and only when CardRules judges the
        // text to be new against the current hand buffer and the plays so far.
        if (active && ready&&CardRules.isNewPlay(leftBuffer, textBuffer, pure1)) {

            String finalCards = recognizeSwipe(pos, pure1);
            // An empty or blank swipe result sends nothing.
            if (finalCards.length() > 0) {
                String str34 = finalCards.trim();
                if (str34.length()!=0) {
                    markIfE(str34);
                    Message msgPlayCard = Message.obtain();
                    msgPlayCard.what = 10001;
                    // pos becomes the position part that message 10001 splits off at the first
                    // comma.
                    msgPlayCard.obj = pos+","+str34;
                    handler.sendMessage(msgPlayCard);
                }

            }

        }


    }

    // 处理手牌重置事件
    @Override
    public void setGameStarted(boolean started) {
        // Passing false does nothing, and there is no stop path here.
        if (started) {
              //地主卡片开始准备
            requestBottomCards();
        }

    }

    // 轮换发牌
    @Override
    public void requestBottomCards() {
        // 未就绪时，按游戏类型延迟后发送重置手牌的消息
        if (!ready) {
            try {
                // The delay length depends on the game type. Thread.sleep blocks the calling
                // thread for 1 to 1.6 seconds.
                if ( resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    //-- 睡眠1600毫秒
                    Thread.sleep(1600L);

                } else if ( resultBuffer == "ttddz") {

                    Thread.sleep(1200L);

                } else {
                    Thread.sleep(1000L);
                }

                // ready is set only after the delay. If the sleep throws, ready stays false and no
                // 10004 is posted.
                ready = true;
                Message msgReset = Message.obtain();
                msgReset.what = 10004;
                handler.sendMessage(msgReset);

                Log.e("地主", "重置手牌.");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    // 处理游戏结束事件
    public void endGame() {
        try {

            // ignoreFlag is set by each 10000 message and cleared here, so a second call before
            // the next hand only logs.
            if (ignoreFlag) {
                ignoreFlag = false;
                // Queues are cleared before 10002 is posted so no later recognition work runs
                // against the reset state.
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msgGameOver = Message.obtain();
                msgGameOver.what = 10002;
                handler.sendMessage(msgGameOver);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 检查是否应该结束游戏
    @Override
    public void checkEndOfRound() {
        // Runs only at exactly zero remaining in an active round. whoall joins the plays and the
        // hand text for the count check.
        if (remaining==0&&active) {

            String whoall = textBuffer + prefixBuffer;
            // The count arguments are passed to hasAllCardCounts as they stand.
            if (ocrEngine.hasAllCardCounts(whoall, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0)) {
                endGame();
            }
        }
    }

    @Override
    public void initComponents() {

        // Views are created in this order and popController last, so releaseResources treats a
        // non-null popController as proof that all four exist.
        deckController = new PortraitCardView(this);
        deckController.setCardType(recognizerType);
        deckController.show();
        handController = new CardBoardView(this);
        handController.show();


        stackController = new FourLeftCardView(this);
        stackController.show();
        popController = new VoutFourRightView(this);
        popController.show();

    }

    @Override
    public void resetGame() {
        // Unlike the 10002 message, this keeps ignoreFlag, textBuffer and lastText as they are.
        clearAllQueues();
        resetState();
        ready = active  = false;
        digitCodes = null;
        remaining=initialRemaining;
        pendingText ="";
        leftBuffer = aliasBuffer = leftLast = leftPrev2 = leftPrev = "";
        rightLast = rightPrev = rightPrev2 = "";
        deckController.setCardType(recognizerType);
        handController.resetBoard(true);

        stackController.clearTexts();
        popController.resetLabels();
    }

    @Override
    public void pauseModules() {
        // Hide and show only change visibility; the views and their contents stay intact.
        handController.hide();
        stackController.hide();
        popController.hide();
        deckController.hide();
    }

    @Override
    public void resumeModules() {
        handController.show();
        stackController.show();
        popController.show();
        deckController.show();
    }

    @Override
    public void releaseResources() {
        // Game state is reset only if initComponents ran.
        if (popController != null) {
            resetGame();
        }
        // Capture teardown runs in order: image reader, then virtual display, then projection.
        // Each is nulled so a second call skips it.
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

        if (popController != null) {
            deckController.toggle();
            handController.toggle();
            stackController.toggle();
            popController.dismiss();
        }
        // Pending messages are dropped so no queued 10000 to 10004 message touches the dismissed
        // views.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }




    /**
     * Binding is unsupported; the service works only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


     /**
     * 启动服务的时候执行
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before onStartCommand, so later calls that take appContext see this service.
        appContext = this;
        Log.e(tag, "onCreate");
    }







    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared teardown runs after super.onDestroy.
        releaseResources();

    }
    /**
     * 启动服务的时候执行
     */
    @Override
    public int onStartCommand(Intent intent, int flags2, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags2 + " startId=" + startId);
        super.onStartCommand(intent, flags2, startId);
        try {
            // A null intent throws here and falls into the catch, which releases everything and
            // stops the services.
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // Views are built once per instance, while the handler is replaced on every start
            // command.
            if (deckController == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e2) {
            releaseResources();
            e2.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e2 + "");
            Logger.writeLog("—异常关闭：" + e2 + "\n\r");

        }
        // The value returned comes from a second call to super with flags set to 1.
        return super.onStartCommand(intent, 1, startId);
    }
}
