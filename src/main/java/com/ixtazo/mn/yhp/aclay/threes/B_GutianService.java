package com.ixtazo.mn.yhp.aclay.threes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.cardtally.TileBoardView;
import com.ixtazo.mn.yhp.c.game.VoutThreeView;

import java.util.ArrayList;

public class B_GutianService  extends LayThreeService  {

    private String gameDate;

    private boolean timerRunning = false; //定时器runnable
    private boolean gameActive = true;
    private final String logTag35 = B_GutianService.class.getSimpleName();
    private int remaining = 164; //剩余牌数
    /**
     * 164 = 13 × 12 + 8, which matches the counts checked in checkGameOver.
     */
    private final int totalCards = 164; //总牌数

    private int roundCount = 0;
    private int startMode = 1;
    private int colorDark = 15131875;
    private int colorLight = 16777215;

    private Context appContext;

    private TileBoardView cardHelper;  //手牌图标提示控件
    private CardTallyView stateHelper;  //计数提示控件
    private VoutThreeView roundHelper;  //出牌提示控件


    private Handler messageHandler; //消息handler，用于子线程与主线程通信

    /**
     * 初始化消息handler，子线程可以使用该handler发送消息，用于和主线程通信
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");

        // Handler(Callback) binds to the looper of the calling thread. initHandler runs from
        // onStartCommand, so every case below runs on the main thread and may touch the views.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 10003:
                        Logger.logInfo(logTag35, "牌值扫描:: ");
                        break;

                    case 10004:  //初始化

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag35, "获取底牌:: ");

                        running = false;
                        codeList = null;  //把已选手牌清空
                        remaining = totalCards;

                        resultTextA =  "";
                        hasEMarker = false; //防重复标识
                        ready = true; //准备开始游戏，扫描底牌
                        scanning = true; //扫描底牌;
                        // A chained assignment: fullText and leftCurrent both take the value of
                        // rightCurrent.
                        fullText = leftCurrent = rightCurrent;

                        cardHelper.initTiles(startMode);
                        stateHelper.setActive(true); //初始化牌统计控件
                        roundHelper.resetLabels(); //初始化本局位置控件

                        textB = "";
                        resetTexts();
                        break;

                    case 10001:  //正常出牌记录显示


                        // obj must be "direction,codes" with a comma. For example, "left,AB" gives
                        // direction "left" and round "AB". Without a comma, substring(0, -1)
                        // throws.
                        String tmpTxt = (String)msg.obj;
                        String vRound = tmpTxt.substring(tmpTxt.indexOf(",") + 1);
                        String vDirection = tmpTxt.substring(0, tmpTxt.indexOf(","));
                        resultTextA += vRound;

                        char[] cc3 = vRound.toCharArray();
                        ArrayList<Integer> codeList3 = new ArrayList<Integer>();
                        for(char c : cc3) {
                            codeList3.add(textRecognizer.toCardValue(c));
                        }

                        String spCards3 = "";

                        for( int value : codeList3) {
                            spCards3 += value + " ";
                            cardHelper.removeTile(value);
                            // One decrement per card character. remaining has no floor, and
                            // checkGameOver tests for exactly 0.
                            remaining--;
                        }

                        stateHelper.recordCards(vRound);

                        //标识出牌扑克牌
                        char[] cc4 = vRound.toCharArray();
                        ArrayList<String> codeList4 = new ArrayList<String>();
                        for(char c : cc4)   {    codeList4.add(textRecognizer.toCardLabel(c));  }
                        String spCards4 = "";
                        for( String value : codeList4) {
                            spCards4 += value;
                        }

                        Logger.writeLog("：出牌—" + spCards3 + "，剩余：" + remaining);

                        roundHelper.appendLabel(spCards4, vDirection); //显示出牌到UI
                        Logger.logInfo(logTag35, vDirection + "?出牌：" + spCards4 + " ，剩余：" + remaining);

                        break;

                    case 10002:  //牌结束提示
                        Logger.writeLog("：牌结束啦， 出牌："+ resultTextA.length() + "，"+ resultTextA + "\n");
                        Logger.logInfo(logTag35, "牌结束啦:: " + resultTextA.length() + "，"+ resultTextA);

                        // Clearing ready here lets the next scheduleNewRound post 10004 again.
                        // Clearing running lets the next accepted string be read as a new own
                        // hand.
                        flagB =  running = ready = autoDetect = false;  //防重复进入
                        codeList = codeList2 = null;
                        resultTextA = resultTextB = textC = "";

                        remaining = totalCards;
                        hasEMarker = false; //防重复标识
                        roundCount = 0; //重置提示框第几局
                        scanning = false;//扫描底牌
                        fullText = lastText = centerText = "";
                        resetTexts();//重置变量值

                        cardHelper.initTiles(startMode);
                        stateHelper.setActive(true);
                        roundHelper.resetLabels();

                        textA = textB = "";
                        AppActions.checkCardExpiry(appContext, gameDate);

                        break;

                    /*************  自己手牌   ****************************/
                    case 10000:
                        AppActions.checkCardExpiry(appContext, gameDate);
                        // Set even when the hand turns out empty. gameOver acts only while this is
                        // true, so one 10000 message allows one 10002.
                        autoDetect = true;
                        String msgCards2 = (String)msg.obj;
                        resultTextB = msgCards2;

                        char[] cc = msgCards2.toCharArray();
                        // This local list hides the field of the same name, so the field is
                        // reached through B_GutianService.this.codeList.
                        ArrayList<Integer> codeList = new ArrayList<Integer>();
                        for(char c : cc)
                        {
                            codeList.add(textRecognizer.toCardValue(c));
                        }


                        if (codeList.size() == 0) {
                            break;
                        }else {
                            String spCards2 = "";
                            // The first non-empty hand is kept and counted in full. Later hands
                            // count only the codes beyond it.
                            if (B_GutianService.this.codeList == null) {
                                B_GutianService.this.codeList = codeList;
                                for (int value : codeList) {
                                    spCards2 += value + " ";
                                    cardHelper.removeTile(value);
                                    remaining--;
                                }

                                Logger.writeLog("：getSelfCARD:::"  + spCards2 + ", "+codeList.size());
                                Logger.logInfo(logTag35, "手牌："  + spCards2 + ","+codeList.size());
                            }else{
                                //剔除已记录的手牌
                                for (int i = 0; i< B_GutianService.this.codeList.size(); i++){
                                    int vItem = B_GutianService.this.codeList.get(i);
                                    for (int j = 0; j < codeList.size(); j++) {
                                        if (vItem == (codeList.get(j))) {
                                            codeList.remove(j);
                                            break;

                                        }
                                    }
                                }
                                for (int value : codeList) {
                                    spCards2 += value + " ";
                                    cardHelper.removeTile(value);
                                    remaining--;
                                }
                                Logger.logInfo(logTag35, "底牌"  + spCards2);
                            }

                            stateHelper.setActive(true); //初始化牌统计控件
                            stateHelper.recordCards(msgCards2);

                            roundHelper.appendLabel(textRecognizer.normalizeOcrText(msgCards2), "mySp"); //显示我出牌到UI
                        }

                        break;


                    /**********   对家手牌   *******************/
                    case 9999:
                        String msgCards1 = (String)msg.obj;
                        textC = msgCards1;
                        char[] cc1 = msgCards1.toCharArray();
                        ArrayList<Integer> codeList1 = new ArrayList<Integer>();
                        for(char c : cc1) {
                            codeList1.add(textRecognizer.toCardValue(c));
                        }
                        if (codeList1.size() == 0) {
                            break;
                        } else {
                            String spCards1 = "";
                            // Only the first non-empty partner hand is counted. Later ones refresh
                            // the tally and label but leave remaining and the tiles unchanged.
                            if (codeList2 == null) {
                                codeList2 = codeList1;
                                for(int value : codeList1) {
                                    spCards1 += value + " ";
                                    cardHelper.removeTile(value);
                                    remaining--;
                                }

                                Logger.writeLog("：getPopspcards:::" + spCards1 + ", " + codeList1.size());
                                Logger.logInfo(logTag35, "对家手牌手牌："  + spCards1 + ","+codeList1.size());
                            }
                            stateHelper.setActive(true);
                            stateHelper.recordCards(msgCards1);

                            roundHelper.appendLabel(textRecognizer.normalizeOcrText(msgCards1), "popSp"); //显示对家出牌到UI
                        }

                        break;

                }

                // Returning false lets Handler.handleMessage also see the message after this
                // callback.
                return false; //没有消息返回
            }
        });

    }


    /************************************************************************* 接口重写&接口实现  ****************************************************************************************/

    /*******************
     * 接口返回扑克牌  *
     *******************/
    @Override
    public void onResult(String vCard) {

        // A string is accepted only on its third consecutive arrival: the first sets centerText,
        // the second sets lastText, and the third sets isCard, provided it differs from fullText.
        // Any different string in between restarts the count, so one-frame glitches are ignored.
        if (vCard.length() == 41) {

            boolean isCard = false;
            if (centerText.equals(vCard))  {
                if (lastText.equals(vCard) && !fullText.equals(vCard)) {

                    isCard = true;
                }else{
                    lastText = vCard;//去除延迟\AB数据\缓存
                }
            } else
            {
                centerText = vCard;//去除延迟\AB数据\缓存
            }

            if (isCard) {
                // The first accepted string after a reset is treated as the own hand (message
                // 10000). Setting running makes later accepted strings go to the end-of-game check
                // instead.
                if (!running) {

                    charLength = vCard.length();
                    running = true;
                    fullText = vCard;
                    markEMarker(vCard);

                    Message msgStart = Message.obtain();
                    msgStart.what = 10000;
                    msgStart.obj = vCard;
                    messageHandler.sendMessage(msgStart);

                    if (vCard.length() == 27) {
                        setGameStarted(true);
                    }

                } else if (checkLength(vCard, 41, 41)) {

                    //标志判断是否牌结束
                    if (!checkFormat(vCard, 41, 41)) {
                        gameOver(); //游戏结束
                    }
                }
            }


            // textB holds the last string that differed from fullText, so a run of the same
            // unmatched string is logged once, not on every arrival.
            if (vCard.equals(fullText) || vCard.equals(textB)) {


            } else{

                Log.e("提示——", "siDdz—FindSP：" + vCard + ",newLen=" + vCard.length() + ",BAK=" + fullText + ",oldLen=" + fullText.length());
                Logger.writeLog("siDdz—FindSP：" + vCard + ",newLen=" + vCard.length() + ",BAK=" + fullText + ",oldLen=" + fullText.length());
                textB = vCard;
            }

        }

    }


    /*******************
     * 接口输出位置号  *
     *******************/
    @Override
    public void onData(String direction, String pokerCode) {



        //自己与对家重复剔除
        if (CardRules.isNewPlay(resultTextB, resultTextA, pokerCode))
        {
            if (canPlay(direction, pokerCode))
            {
                String vZPcode = handleDirection(direction, pokerCode);
                // An empty result from handleDirection sends nothing. The code is marked before
                // the message is posted.
                if (vZPcode.length() > 0)
                {
                    markEMarker(vZPcode); //标志已处理号
                    Message msgLeft = Message.obtain();
                    msgLeft.what = 10001;
                    msgLeft.obj = direction + "," + vZPcode;
                    messageHandler.sendMessage(msgLeft);
                }

            }

        }else{
            Logger.writeLog("—重复预测：牌值=" + pokerCode);
        }

    }


    /******************
     * 接口返回牌结束
     *****************/
    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards(); //返回底牌
        }
    }


    /************
     * 获取底号 *
     ************/
    //判断底牌识别
    @Override
    public void requestBottomCards() {
        try {
            // ready makes this a one-shot until message 10002 or resetState clears it, so repeated
            // end signals post only one 10004.
            if (!ready) {
                ready = true;
                running = false;
                // Blocks whichever thread called this for one second before the reset message is
                // posted.
                Thread.sleep(1000);
                Message msgB = Message.obtain();
                msgB.what = 10004;
                messageHandler.sendMessage(msgB);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean containsE(String card) {
        return card.indexOf("E") != -1;
    }

    public boolean notContains(String card1, String card2) {
        // True when card1 is empty, so an E-only current string never blocks a code.
        return ((card1.length() <= 0) || (!card2.contains(card1)));
    }

    //牌结束标志
    public void gameOver() {
        try {
            if (autoDetect) {
                gameActive = false;
                autoDetect = false;
                clearAllQueues();
                Log.e(logTag35, "gameOver = ");
                Message endMsg = Message.obtain();
                endMsg.what = 10002;
                messageHandler.sendMessage(endMsg);
            } else{
                Log.e(logTag35, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //自己和对家是否可要的判断
    public boolean canPlay(String direction, String pokerCode) {
        // A code containing E always passes. Otherwise it passes unless that direction's current
        // string holds E and its E-free part is a non-empty substring of the code. Example:
        // leftCurrent "ABE" with code "XABY" is rejected. A direction other than left, right or
        // pop is rejected.
        if (!containsE(pokerCode))
        {
            String cleanCode = pokerCode.replace("E","");
            if (direction.equals("left")) {
                if (containsE(leftCurrent))
                {
                    return notContains(leftCurrent.replace("E",""), cleanCode);
                }

            } else if (direction.equals("right")){
                if (containsE(rightCurrent))
                {
                    return notContains(rightCurrent.replace("E",""), cleanCode);
                }
            } else if (direction.equals("pop")){
                if (containsE(popCurrent))
                {
                    return notContains(popCurrent.replace("E",""), cleanCode);
                }
            } else{
                return false;
            }

        }

        return true;
    }

    @Override
    public void checkEndOfRound() {
        if (remaining == 0 && running) {

            // Thirteen counts of 12 plus one of 8 add up to 164, the same as totalCards. The end
            // is signalled only when the combined own and played strings hold exactly those counts
            // and remaining is exactly 0.
            if ( textRecognizer.hasAllCardCounts((this.resultTextA + this.resultTextB), 12, 12, 12, 12, 12, 12,
                    12, 12,12,12,12,12,12, 8)) {
                gameOver();
            }

        }
    }

    @Override
    public void initComponents() {
        cardHelper = new TileBoardView(this);
        cardHelper.initTiles(startMode); //初始化牌控件
        cardHelper.show(); //在窗口中显示出来

        stateHelper = new CardTallyView(this);
        stateHelper.show();

        roundHelper = new VoutThreeView(this);
        roundHelper.show();
    }

    @Override
    public void resetGame() {
        clearAllQueues();
        resetAll();
        ready = flagB = running = false;
        codeList = codeList2 = null;
        remaining = totalCards;
        leftCurrent = rightCurrent = fullText = textA = "";

        if (cardHelper != null) cardHelper.initTiles(startMode);
        if (stateHelper != null) stateHelper.setActive(true); //初始化牌统计控件
        if (roundHelper != null) roundHelper.resetLabels(); //初始化本局位置控件
    }

    @Override
    public void pauseModules() {
        stateHelper.hide(); //最小化控件
        roundHelper.hide();
        cardHelper.hide(); //隐藏本服务控件
    }

    @Override
    public void resumeModules() {
        stateHelper.show();
        roundHelper.show();
        cardHelper.show(); //显示牌提示控件
    }

    @Override
    public void releaseResources() {
        // resetState halts recognition before the capture objects are closed below.
        resetGame();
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

        if (cardHelper != null) cardHelper.toggle();
        if (stateHelper != null) stateHelper.toggle();
        if (roundHelper != null) roundHelper.toggle();
        // Drops queued messages so no case runs after the views are toggled or dismissed.
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (resultNotifier != null) resultNotifier.stopForegroundService(this);

    }




    /**********************  serivce 特有函数  *****************************/
    @Override
    public IBinder onBind (Intent intent)
    {
        // Binding is not supported. The service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Kept for checkCardExpiry calls made from the handler.
        this.appContext = this;

        Log.e(logTag35,"onCreate");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(logTag35, " onStartCommand  flags=" + flags + " startId=" + startId);

        super.onStartCommand(intent, flags, startId);

        try {


            intent.getExtras();
            configKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            eCount = 8;

            logDeviceInfo();  //输出手机及编译信息

            // Helpers are built before the handler exists, so no handler case can reach a null
            // view.
            if (cardHelper == null) {
                initComponents();
            }

            initServices();


            initHandler();

            Log.e(logTag35, "onStartCommand，stringVal=" + configKey + "，gtimes=" + gameDate);


        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");

        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return super.onStartCommand(intent,Service.START_STICKY, startId);
    }

    /**********************  serivce 特有函数 退出  *****************************/


}
