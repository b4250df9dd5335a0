/*
 * Keeps a running card count for a card game from text recognition results and shows it in four
 * on-screen views. onResult takes stable hand readings and onData takes per-seat plays. Both post
 * numbered Messages to messageHandler, whose callback does all counter and display updates in one
 * place. Cases 10004, 10000 and 10001 decrement cardTracker and remainingCards once per card; case
 * 10002 resets everything after onGameOver. onStartCommand must run initModules and initHandler
 * before any result arrives, because the callback dereferences the views and senders dereference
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
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

/**
 * 淘赏牌局记牌服务：接收识别结果，更新计数与出牌显示
 */
public class B_TaoShangService extends LaySiService {
    
    private String tag = "B_TaoShangService";// 定义TAG
    private Context context;
    private Handler messageHandler; // 自定义消息传递物件-全局
    private boolean taskBusy = false;
    private boolean gameRunning = true;
    /**
     * Decremented once per recognized card in cases 10000 and 10001, and set back to initialCards
     * on a new hand, game over or reset, so it can go negative if cards are counted twice.
     */
    private int remainingCards = 108;      // 剩余牌数
    private int initialCards = 108;      // 初始牌总数
    private int playedCount = 0;
    private String gameDate;// 游戏限制-用户日期
    /**
     * Passed to cardTracker.setGameType whenever the counter is created or reset.
     */
    private int mode = 1;// 游戏模式

    private CardCounterView2 cardTracker; // 计数控件
    private FourLeftCardView cardStore; // 出牌显示区
    private VoutFourRightView popStore;
    private CardCounterView tableState; // 右侧计数控件

    private int backgroundColor = 0xe6e4e3;
    private int foregroundColor = 0xffffff;

    /**
     * 初始化工作线程
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // The Callback constructor binds to the Looper of the creating thread, which is the main
        // thread when called from onStartCommand, so every case below runs serially and can touch
        // the views directly.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message paramMessage) {
                switch (paramMessage.what) {
                    case 10000: {// 底牌获取
                        AppActions.checkCardExpiry(context, gameDate);
                        // Arms onGameOver, which only posts 10002 while isPaused is true, so a
                        // game can end only after the first hand has been counted.
                        isPaused = true; // pause
                        String sourceStr = (String) paramMessage.obj;//所谓底牌
                        lastText = sourceStr;
                        char str1[] = sourceStr.toCharArray();
                        int str1Len = str1.length;// 总牌数
                        ArrayList<Integer> doubleBreastCode = new ArrayList<Integer>();// 手牌范畴,底牌
                        // 识别代码转为牌面数值

                        for (char string : str1) {
                            int code = textParser.toCardValue(string);// 单卡牌
                            doubleBreastCode.add(code);
                        }
                        // An empty string adds no cards, so the counters and views are left
                        // untouched.
                        if (doubleBreastCode.size() != 0) {
                            String str0 = "";
                            if (historyA == null) {// 底牌
                                // The first set seen since historyA was cleared becomes the
                                // baseline, and each of its cards is counted.
                                historyA = doubleBreastCode;
                                for (int code : doubleBreastCode) {
                                    str0 += code + " ";
                                    cardTracker.decrementCount(code);// 剩余计数减一张
                                    remainingCards--;
                                }
                                Logger.writeLog("：getSelfCARD:::"+str0+", "+doubleBreastCode.size());
                                Logger.logInfo(tag, "手牌："+str0+","+doubleBreastCode.size());
                            } else {// 对比已记录的牌和当前牌，除去重复牌
                                // Removes one matching new card per recorded card, a multiset
                                // difference: history [3,5,5] against new [3,5,5,7] leaves only
                                // [7], so cards already counted are not counted again.
                                for (int i = 0; i < historyA.size(); i++) {
                                    int iloop = historyA.get(i);
                                    for (int j = 0; j < doubleBreastCode.size(); j++) {
                                        // Unboxes the Integer and compares values, so equal card
                                        // codes match even when they are different objects.
                                        if (iloop == doubleBreastCode.get(j)) {
                                            doubleBreastCode.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int code : doubleBreastCode) {// 留下的是新增的牌
                                    str0 += code + " ";
                                    cardTracker.decrementCount(code);// 剩余计数减一张
                                    remainingCards--;
                                }
                                Logger.logInfo(tag, "底牌"+str0);// 所有底牌
                            }
                            // 更新汉字打印 总计数器等等操作
                            tableState.reset(true);// 重置表格
                            // The table view is reset before the full source string is recorded,
                            // so it shows the whole current hand, not only the new cards.
                            tableState.recordCardString(sourceStr);// 记录牌值
                            cardStore.appendText(textParser.normalizeOcrText(sourceStr), "mySp");// 显示数值
                        }
                        break;
                    }
                    case 10001: {// 出牌数据和位置
                        // obj must contain a comma and is split at the first one: "pop,AB" gives
                        // seat "pop" and cards "AB". onData always builds it this way.
                        String sourceCard0 = (String) paramMessage.obj;
                        // 获取标志位与牌值
                        String markBits = sourceCard0.substring(sourceCard0.indexOf(",") + 1);// 牌值
                        String spos = sourceCard0.substring(0, sourceCard0.indexOf(",")) + "";// 标志位
                        pendingText += markBits;// 出牌顺序记录
                        char tabCode[] = markBits.toCharArray();// 牌值数字数组
                        ArrayList<Integer> warehouse = new ArrayList<Integer>();
                        // 识别代码转为牌面数值
                        for (char interval : tabCode) {
                            warehouse.add(textParser.toCardValue(interval));
                        }
                        String str2 = "";
                        for (int code : warehouse) {
                            str2 += code + " ";
                            cardTracker.decrementCount(code);// 计数统计，-1
                            remainingCards--;
                        }
                        // Counting has already subtracted these cards; the same characters are
                        // then turned into display names for the views.
                        tableState.recordCardString(markBits);// 记录牌值

                        char str3[] = markBits.toCharArray();// 牌值数字数组
                        ArrayList<String> str3i = new ArrayList<String>();
                        for (char interval : str3) {
                            str3i.add(textParser.toCardName(interval));
                        }
                        String str4 = "";
                        for (String string : str3i) {
                            str4 += string;
                        }
                        Logger.writeLog("：出牌—" + str2 + "，剩余：" + remainingCards);

                        // Cards for the seat "pop" go to the pop-up view; every other seat string
                        // is passed to cardStore as its position key.
                        if (spos.equals("pop")) {
                            popStore.appendLabel(str4, "pop");// 显示数值
                        } else {
                            cardStore.appendText(str4, spos);// 显示数值
                        }

                        Logger.logInfo(tag,  spos+"?出牌：" + str4 + " ，剩余："+ remainingCards);
                        break;
                    }
                    case 10002: {// 牌局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，"
                                + pendingText + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + pendingText.length() + "，"
                                + pendingText);

                        // Clears every recognition and flow flag, so the next stable hand reading
                        // in onResult starts a fresh game through case 10000.
                        isPaused = isReady = isStarted = isBusy = false;// 重置
                        historyA = historyB = null; // 初始化
                        lastText = extraTextB = "";// 初始化
                        remainingCards = initialCards;// 重置
                        pendingText = "";// 重置
                        hasSpecialMark = false;// 重置
                        playedCount = 0;// 重置
                        isCapturing = false;// 重置
                        codeText = codeTextB = codeTextC = "";// 重置
                        resetSwipeState();// 重置
                        cardTracker.setGameType(mode);// 设置当前游戏状态，以及重置
                        tableState.reset(true);
                        cardStore.clearTexts();
                        popStore.resetLabels();
                        textBuffer = extraTextA = "";// 重置
                        // Runs the same date check as case 10000, once a game has ended.
                        AppActions.checkCardExpiry(context, gameDate);
                        break;
                    }
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004: {// 获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        historyA = null;
                        remainingCards = initialCards;
                        pendingText = "";
                        hasSpecialMark = false;
                        isStarted = false;
                        isCapturing = isReady = true;
                        // Assignment runs right to left, so codeTextC and leftTextC both take the
                        // value of rightTextC.
                        codeTextC = leftTextC = rightTextC;
                        // Refills the counter for the current mode before new bottom cards are
                        // subtracted from it.
                        cardTracker.setGameType(mode);// 设置当前游戏状态，以及重置
                        tableState.reset(true);
                        cardStore.clearTexts();
                        popStore.resetLabels();
                        extraTextA = "";
                        resetSwipeState();// 重置
                        break;
                    }
                    default:
                        break;
                }
                // Returning false lets Handler also call its own handleMessage, which does nothing
                // by default.
                return false;
            }
        });
    }

    /**
     * 手牌识别结果回调
     */
    public void onResult(String parameterValue) {  // 手机手牌

        // 过滤掉无效牌值
        if (parameterValue.length() == 27) {
            boolean updateFlag = false;
            // 连续识别到相同结果后才提交更新
            if (codeText.equals(parameterValue)) {
                if (codeTextB.equals(parameterValue)) {
                    if (!codeTextC.equals(parameterValue)) {
                        updateFlag = true;// 提交更新
                    }
                } else {
                    codeTextB = parameterValue;
                }
            } else {
                codeText = parameterValue;
            }

            if (updateFlag) {// 提交更新
                // The first committed reading of a hand starts the game; it becomes codeTextC and
                // is posted as 10000 to be counted.
                if (!isStarted) {
                    textLength = parameterValue.length();// 手机底牌关键数值
                    isStarted = true;// 启动底层数据传递

                    codeTextC = parameterValue;// 当前牌用作上一步骤
                    markSpecial(parameterValue);// 过滤特殊牌值

                    Message msg = Message.obtain();// 开启获取底牌
                    msg.what = 10000;
                    msg.obj = parameterValue;
                    messageHandler.sendMessage(msg);
                } else if (parameterValue.length() == codeTextC.length() && parameterValue.equals(codeTextC)) {

                } else {// 牌已经提前结束

                    // After the game has started, committing a different stable reading means a
                    // new hand is showing, so the current game is closed.
                    onGameOver();// 触发牌结束
                }

            }
            // 数据错版的识别记录
            if (!parameterValue.equals(codeTextC) && !parameterValue.equals(extraTextA)) {

                // Logs each reading that differs from the committed hand only once in a row, with
                // extraTextA holding the last one logged.
                String logInfo = "siDdz—FindSP：" + parameterValue + ",newLen=" + parameterValue.length() + ",BAK="
                        + codeTextC + ",oldLen=" + codeTextC.length();
                Log.e("提示——", logInfo);
                Logger.writeLog(logInfo);
                extraTextA = parameterValue;// 记录翻译文字
            }
        }
    }

    /**
     * Only plays that CardRules.isNewPlay accepts against the bottom cards and play history are
     * parsed. A non-empty parse is posted as "seat,cards" for case 10001.
     */
    public void onData(String seat, String cards) {// 手牌出牌预测

        if (CardRules.isNewPlay(lastText, pendingText, cards)) {
            String str1 = parseSwipe(seat, cards);
            if (str1.length() > 0) {
                markSpecial(str1);
                Message msg2 = Message.obtain();// 出牌数据
                msg2.what = 10001;
                msg2.obj = seat + "," + str1;// 标志位和牌值
                messageHandler.sendMessage(msg2);
            }
        } else {
            Logger.writeLog("—重复预测：牌值="+cards);
            Log.e("重复预测","牌值="+cards);
        }
    }

    // 轮次调用
    public void prepareTurn(boolean s) {

        // Only a true flag starts bottom-card capture; false does nothing.
        if (s) {
            requestBottomCards();
        }
    }

    public void requestBottomCards() {
        try {
            // isReady is set before the wait, so calls during the one-second sleep or before case
            // 10004 runs are ignored.
            if (!isReady) {// 就防重复
                isReady = true;// 第一步骤-获取底牌活动，先置true
                isStarted = false;
                // Blocks the calling thread for one second before posting 10004; interruption is
                // caught by the handler below along with any other exception.
                Thread.sleep(1000);
                Message msg = Message.obtain();
                msg.what = 10004;// 获取底牌
                messageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 游戏结束，胜负或者和局
     */
    public void onGameOver() {
        try {
            // isPaused is set by case 10000 and cleared here before posting, so 10002 is posted
            // once per game and later calls only log.
            if (isPaused) {
                gameRunning = false;// 游戏结束标志
                isPaused = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;// 游戏结束
                messageHandler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 牌已计完且牌型完整时结束牌局
    public void checkWin() {
        // Ends the game only when the remaining count has reached zero, a game is running, and the
        // combined play and bottom text has the listed count for each of the fourteen card values.
        if (remainingCards == 0 && isStarted && textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
            onGameOver();
        }
    }

    public void initModules() {
        // Returns early if the views already exist, so repeated start commands do not add
        // duplicate windows.
        if (cardTracker != null) {
            return;
        }
        // 1、计数牌控件
        cardTracker = new CardCounterView2(this);
        cardTracker.setGameType(mode);
        cardTracker.show();

        // 2、右侧计数显示牌区控件
        tableState = new CardCounterView(this);
        tableState.show();

        // 3、出牌显示区控件
        cardStore = new FourLeftCardView(this);
        cardStore.show();
        // 4、弹出显示区控件
        popStore = new VoutFourRightView(this);
        popStore.show();

    }

    /**
     * 重置牌局，重置数据
     */
    public void resetGame() {
        // Needs initModules to have run, since the four views are dereferenced without null
        // checks.
        clearAllQueues();
        resetAll();
        isReady = isStarted = isBusy = false;
        historyA = historyB = null; // 初始化
        remainingCards = initialCards;// 重置
        leftTextC = rightTextC = codeTextC = bottomTextC = "";// 重置
        cardTracker.setGameType(mode);// 设置当前游戏状态，以及重置
        tableState.reset(true);
        cardStore.clearTexts();
        popStore.resetLabels();
    }

    public void pauseModules() {
        tableState.hide();
        cardStore.hide();
        popStore.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        tableState.show();
        cardStore.show();
        popStore.show();
        cardTracker.show();
    }

    public void releaseResources() {
        // resetGame is guarded by the same check because it uses the views.
        if (cardTracker != null) {
            resetGame();
        }
        // Each capture object is closed and nulled so a second call, such as onDestroy after a
        // failed start, skips it.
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
            tableState.toggle();
            cardStore.toggle();
            popStore.dismiss();
        }
        if (messageHandler != null) {
            // Drops queued messages so no case runs against views that have just been toggled or
            // dismissed.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // 获取传进来的数据
            intent.getExtras();
            recognizerKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");

            logDisplayInfo();
            // Views are created on the first start command, before the handler that updates them.
            initModules();
            initServices();
            initHandler();

            Log.e(tag, "onStartCommand，recognizerKey=" + recognizerKey + "，gtimes=" + gameDate);
        } catch (Exception e) {
            // Any failure during setup releases resources, stops the services and logs the
            // exception text.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }


}
