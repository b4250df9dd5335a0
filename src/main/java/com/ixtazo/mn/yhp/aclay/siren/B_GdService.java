/*
 * Runs an Android service that keeps a running count of a 108-card game from recognized screen
 * text and shows it in four overlay views. onStartCommand builds the views, the base-class
 * services and a Handler once. After that, onResult and onData turn recognized strings into
 * numbered messages. The Handler applies those messages on its looper thread: it lowers per-value
 * counts, updates the views and resets state. A hand reading must repeat three times before it
 * counts, and the isPaused flag lets onGameOver act only once per accepted hand.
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
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_GdService extends LaySiService {
    private String TAG = "B_GdService";
    private Context context;
    private CardCounterView2 handCards;      // 手牌显示
    private CardCounterView records;
    private FourLeftCardView cardRecorder;
    private VoutFourRightView turnSender;
    private boolean isStarted2 = false;
    private boolean gameRunning = true; // 游戏标记，游戏结束时设置为false
    /**
     * Drops by one for every card value deducted in the Handler and is reset from
     * initialCardCount; 108 equals the thirteen counts of 8 plus one of 4 that checkWin checks
     * for.
     */
    protected int remainingCards = 108;// 初始剩余卡片数量108
    private int initialCardCount=108;
    private int roundCount = 0; // 记录已打出的手数
    /**
     * Passed to setGameType on handCards each time the counts are reset.
     */
    private int startState = 1;
    private Handler messageHandler;
    private String gameDate;
    private int grayColor = 0xe6e4e3;
    private int whiteColor = 0xffffff;
    /**
     * Must run after initModules, because every case uses the four views without null checks. new
     * Handler(callback) binds to the looper of the calling thread, which here is onStartCommand's
     * main thread.
     */
    public void initHandler(){
        Log.e("aaaaa","aaaaaa");
 messageHandler = new Handler(new Handler.Callback() {
     @Override
     public boolean handleMessage(Message msg) {

         int type = msg.what;
         switch (type) {
             case 10001://出牌
                 // Payload built by onData as seat, a comma, then the card characters. The split
                 // uses the first comma, so "pop,3K" gives phase pop and cards 3K.
                 String combinedInput1 = (String) msg.obj;

                 // 提取左侧的类型部分
                 int commaIndex1 = combinedInput1.indexOf(",");
                 String outData = combinedInput1.substring(commaIndex1 + 1);
                 String playType = combinedInput1.substring(0, commaIndex1);

                 String cardData = outData;
                 String gamePhase = playType;
                 // pendingText collects every card string played in the hand; checkWin and the
                 // end-of-game log both read it.
                 String accumulatedText = pendingText + cardData;
                 pendingText = accumulatedText;

                 char[] cardCharArray = cardData.toCharArray();
                 ArrayList<Integer> numberList = new ArrayList<>();


                 for (char cardChar : cardCharArray) {
                     int cardValue = textParser.toCardValue(cardChar);
                     numberList.add(cardValue);
                 }

                 String cardValues = "";
                 Iterator<Integer> iterator = numberList.iterator();
                 while (iterator.hasNext()) {
                     int value = iterator.next();
                     cardValues += value + " ";
                     // Each played card lowers that value's count in the hand view and also lowers
                     // the overall total.
                     handCards.decrementCount(value);
                     remainingCards--;
                 }

                 //出牌记录
                 records.recordCardString(cardData);

                 char[] cardCharArray1 = cardData.toCharArray();
                 ArrayList<String> charList = new ArrayList<>();
                 for (char cardChar : cardCharArray1) {
                     String cardDisplay = textParser.toCardName(cardChar);
                     charList.add(cardDisplay);
                 }
                 String cardDisplayString = "";
                 Iterator<String> displayIterator = charList.iterator();
                 while (displayIterator.hasNext()) {
                     String display = displayIterator.next();
                     cardDisplayString += display;
                 }
                 Logger.writeLog("："+ "出牌—" + cardValues + "，剩余：" + remainingCards);
                 // 根据游戏阶段更新UI
                 if (gamePhase.equals("pop")) {
                     turnSender.appendLabel(cardDisplayString, gamePhase);
                 } else {
                     cardRecorder.appendText(cardDisplayString, gamePhase);
                 }
                 Logger.logInfo(TAG, gamePhase + "?出牌："+cardDisplayString+" ，剩余："+remainingCards);
                 break;
             case 10000://手牌
                 AppActions.checkCardExpiry(context, gameDate);

                 // Arms onGameOver, which acts only while isPaused is true, so one end-of-game
                 // reset follows each accepted hand.
                 isPaused = true;
                 final String rakeCardString = (String) msg.obj;
                 // Keeps the raw hand string; checkWin appends it to pendingText, and onData
                 // passes it to CardRules.isNewPlay.
                 lastText=rakeCardString;
                 char[] charArray2 = rakeCardString.toCharArray();
                 int remainingCardCount = charArray2.length;
                 ArrayList<Integer> cardIntegerList = new ArrayList<>();
                 for (char cardChar : charArray2) {
                     int cardValue = textParser.toCardValue(cardChar);
                     cardIntegerList.add(cardValue);
                 }

                   if (cardIntegerList.size() != 0) {
                    String cardString = "";
                    // First reading after a reset: the whole list becomes historyA and every card
                    // in it is deducted.
                    if (historyA == null) {
                     historyA = cardIntegerList;
                    for (Object object : cardIntegerList) {
                    int value = (int) object;
                    cardString += value + " ";
                    handCards.decrementCount(value);
                    remainingCards--;
                   }
                   Logger.writeLog("：getSelfCARD:::"+cardString + ", " + cardIntegerList.size());
                   // 如果历史数据为空，则将当前解析到的数字列表作为历史数据存储
                    Logger.logInfo(TAG, "手牌：" + cardString + "," + cardIntegerList.size());

                   } else {

                    // Later reading: removes one matching entry for each history value, leaving
                    // only the extra cards, which are deducted as bottom cards. For historyA
                    // [3,3,5] and current [3,5,5,7], the first 3 and the first 5 are removed, and
                    // 5 and 7 remain.
                    for (int i = 0; i < historyA.size(); i++) {
                    int historyValue = historyA.get(i);
                     for (int j = 0; j < cardIntegerList.size(); j++) {
                     int currentValue = cardIntegerList.get(j);
                     if (historyValue == currentValue) {
                       cardIntegerList.remove(j);
                       break;  // 只移除第一个匹配的元素，所以加入break
                    }
                  }
                   }

                    for (Object object : cardIntegerList) {
                    int value = (int) object;
                    cardString += value + " ";
                    handCards.decrementCount(value);
                    remainingCards--;
                    }
                    Logger.logInfo(TAG, "底牌" + cardString);
                   }

                        // The records view is rebuilt from the full hand string, not only from the
                        // newly deducted cards.
                        records.reset(true);
                        records.recordCardString(rakeCardString);

                   cardRecorder.appendText(textParser.normalizeOcrText(rakeCardString), "mySp");
                   }

                 break;

             case 10003:
                 Logger.logInfo(TAG, "牌值扫描:: ");
                 break;

             case 10002://重开啦
                 // Logs the length and content of everything played before that state is cleared.
                 String remainingcardinfo="：牌结束啦， 出牌："+pendingText.length()+"，"+pendingText+"\n";
                 Logger.writeLog(remainingcardinfo);
                 Logger.logInfo(TAG, "牌结束啦:: " + pendingText.length()+"，"+pendingText);
                 // Clearing isReady lets the next accepted hand trigger requestBottomCards again.
                 isBusy
                    = isPaused
                    = isStarted
                    = isReady
                         = false;
                 historyA = historyB = null;
                 lastText
                 =extraTextB
                         = "";
                 remainingCards = initialCardCount;
                 pendingText = ""; // Reset recorded cards.
                 hasSpecialMark = false; // Unmark special cards flag.
                 roundCount = 0; //手数设置为0
                 isCapturing = false;

                 codeTextC
                 =codeTextB
                         = codeText ="";

                 resetSwipeState();

                 handCards.setGameType(startState);
                 records.reset(true);
                 cardRecorder.clearTexts();
                 turnSender.resetLabels();

                 textBuffer = "";       // Clear text buffer.
                 extraTextA = "";
                 AppActions.checkCardExpiry(context, gameDate);
                 break;
             // Starts a fresh counting round. Clearing historyA means the next hand reading is
             // deducted in full, and isReady stays true, so requestBottomCards does nothing until
             // the 10002 case or resetGame clears it.
             case 10004://获取新底牌
                 Logger.writeLog("New 获取底牌 \n\r" );
                 Logger.logInfo(TAG, "获取底牌:: ");
                 isStarted = false;
                 historyA = null; // 清空出牌历史记录

                 remainingCards = initialCardCount;// 设置剩余卡片数量为初始值
                 pendingText = ""; // Reset recorded cards.
                 hasSpecialMark = false; // Unmark special cards flag.
                 isReady = true;
                 isCapturing = true;
                 // Chained assignment: leftTextC takes rightTextC, then codeTextC takes that same
                 // value, and codeTextC is what onResult compares new readings against.
                 codeTextC=leftTextC=rightTextC;

                 handCards.setGameType(startState);
                 records.reset(true);
                 cardRecorder.clearTexts();
                 turnSender.resetLabels();
                 extraTextA = "";
                 resetSwipeState();

                 break;
         } return false;
     }
 });
    }
    /**
     * Accepts only 27-character readings and acts only when the same text arrives three times in a
     * row. For a reading X, the first call stores X in codeText and the second stores it in
     * codeTextB. The third call, with both equal and codeTextC different, sets isDataprocessing. A
     * differing reading in between starts the sequence again from codeText.
     */
    public void onResult(String recognizedText) {

        if(recognizedText.length()==27){
            boolean isDataprocessing=false;//数据处理标记
            if (codeText.equals(recognizedText)){//第二次一致

                if (codeTextB.equals(recognizedText)){//第三次一致
                    if (!codeTextC.equals(recognizedText)){//预判
                        isDataprocessing=true;
                    }
                }else { //第三次不同
                    codeTextB=recognizedText;
                }

            }else { //第二次不同
                codeText=recognizedText;
            }

            if (isDataprocessing){//第三次一致

                // Not started: the stable reading becomes codeTextC and is posted as a hand
                // (10000), then prepareTurn asks for a new round.
                if (!isStarted){//前三次一致  未开始启动
                    textLength = recognizedText.length();
                    isStarted = true;
                    codeTextC=recognizedText;
                    markSpecial(recognizedText);
                    Message msg = Message.obtain();//更新底牌
                    msg.what = 10000;
                    msg.obj = recognizedText;
                    messageHandler.sendMessage(msg);
                    if(recognizedText.length()==27){
                        prepareTurn(true);//发牌数据完整准备下一次
                    }
                }else if(recognizedText.length()!=codeTextC.length()||!recognizedText.equals(codeTextC)) {
                    onGameOver();
                }

            }

            // 每个新识别结果只记录一次
            if (!recognizedText.equals(codeTextC)&&!recognizedText.equals(extraTextA)) {

                String remaininginfo="siDdz—FindSP："+recognizedText+",newLen="+recognizedText.length()+
                        ",BAK="+codeTextC+",oldLen="+codeTextC.length();
                Log.e("提示——",remaininginfo);
                Logger.writeLog(remaininginfo);
                extraTextA=recognizedText;

            }
        }

    }
    /**
     * CardRules.isNewPlay checks the cards against the hand text and the played text so far to
     * reject repeated predictions. parseSwipe then gives the part to post, and only a non-empty
     * result becomes a 10001 play.
     */
    public void onData(String seat, String cards) {
        boolean result= CardRules.isNewPlay(lastText,pendingText,cards);

        if (result){
            String remaining = parseSwipe(seat, cards);
            if (remaining.length()>0) {//正常牌数
                markSpecial(remaining);//标记
                Message msg = Message.obtain();
                msg.what = 10001;
                // The seat doubles as the phase tag, which the Handler splits off at the first
                // comma.
                msg.obj = seat + "," + remaining;

                messageHandler.sendMessage(msg);
            }
        }else {

            Logger.writeLog(  "—重复预测："+"牌值="+cards );
            Log.e("重复预测","牌值="+cards);
        }

    }

    /**
     * flag 为 true 时请求新一轮底牌
     */
    public void prepareTurn(boolean flag) {
        if(flag) {
            requestBottomCards();
        }

    }

    /**
     * 底牌获取重置
     */
    public void requestBottomCards() {
        try {

            // isReady limits this to one run per round; it stays true until the 10002 case or
            // resetGame clears it. The method also clears isStarted, which onResult has just set.
            // The one-second sleep blocks the calling thread before 10004 is posted.
            if(!isReady) {
                isReady = true;
                isStarted = false;
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;// 获取新底牌
                messageHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGameOver(){
        try {

                // isPaused is set by the 10000 case and cleared here, so a second call before the
                // next hand only logs.
                if (isPaused) {
                    gameRunning = false;
                    isPaused=false;

                    clearAllQueues();
                    Log.e(TAG, "gameOver = ");
                    Message msg = Message.obtain();
                    msg.what = 10002;
                    messageHandler.sendMessage(msg);
                } else {
                    Log.e(TAG, "gameOver = 重复 ");
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Ends the game only when the count has reached zero in a started game and
     * textParser.hasAllCardCounts finds thirteen counts of 8 plus one of 4, 108 cards in all, in
     * the combined played and hand text.
     */
    public void checkWin() {
        String cards = pendingText+lastText;
        if (remainingCards == 0&&isStarted){
            if (textParser.hasAllCardCounts(cards, 8, 8, 8, 8, 8, 8, 8,8,8,8,8,8,8,4)){
                onGameOver();
            }
        }
    }
    //初始化
    public void initModules() {
    // Creates and shows the four overlay views, which the Handler, pauseModules and resumeModules
    // use without null checks.
    handCards = new CardCounterView2(this);
    handCards.setGameType(startState);
    handCards.show();

    records = new CardCounterView(this);
    records.show();

    cardRecorder = new FourLeftCardView(this);
    cardRecorder.show();

    turnSender = new VoutFourRightView(this);
    turnSender.show();


        }
    /**
     * Checks each view for null because it can run from releaseResources before initModules has
     * created them, for example when onStartCommand fails early.
     */
    public void resetGame() {//页面重置
        clearAllQueues();//服务队列重置
        resetAll();//重置
        isReady = isStarted = isBusy = false;
        historyA=historyB=null;
        remainingCards = initialCardCount;
        leftTextC = rightTextC = codeTextC = bottomTextC = "";

        if (handCards != null) handCards.setGameType(startState);
        if (records != null) records.reset(true);
        if (cardRecorder != null) cardRecorder.clearTexts();
        if (turnSender != null) turnSender.resetLabels();

    }


    /**界面显示相关**/


    public void pauseModules() {
    // Assumes initModules has run; a view that is still null throws here.
    records.hide();
    cardRecorder.hide();
    turnSender.hide();
    handCards.hide();
        }

    public void resumeModules() {
    records.show();
    cardRecorder.show();
    turnSender.show();
    handCards.show();
        }

    /**释放服务**/
    public void releaseResources() {
    resetGame();
        // Releases the capture chain in order: the image reader, then the virtual display, then
        // the projection, clearing each field.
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
   // The three counter views are toggled, while turnSender is dismissed.
   if (handCards != null) handCards.toggle();
   if (records != null) records.toggle();
   if (cardRecorder != null) cardRecorder.toggle();

   if (turnSender != null) turnSender.dismiss();

            // Cancel runnable and future tasks.
            if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);

            // notifier and the capture fields are inherited from LaySiService.
            if (notifier != null) notifier.stopForegroundService(this);
        }


    public B_GdService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for AppActions.checkCardExpiry, which receives it along with gameDate.
        context = this;
        Log.e(TAG,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // recognizerKey and gameDate are refreshed on every start command, while the
            // isStarted2 guard builds the views, services and Handler only once.
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            logDisplayInfo();
            if (!isStarted2) {
            initModules();//初始化组件
            initServices();//初始化服务
            initHandler();
            isStarted2 = true;
            }
            Log.e(TAG,"onStartCommand，stringVal="+recognizerKey+"，gtimes="+gameDate);
        } catch (Exception e) {
            // Any failure, including a null intent, releases everything, stops the services
            // through ServiceStopper2 and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,""+e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }

        return super.onStartCommand(intent, 3, startId);

    }

}
