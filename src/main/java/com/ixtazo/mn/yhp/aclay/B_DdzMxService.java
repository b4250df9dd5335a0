package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.helper.PrefsHelper;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.overlay.counter.CardCounterOverlay;
import com.ixtazo.mn.yhp.overlay.counter.CardCounterView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_DdzMxService extends LaySanService {

    //剩余牌
    protected int cardsLeft = 60;
    private String logTag4 = "B_DdzMxService";
    private CardCounterOverlay handView;
    private CardCounterView cardCounter;
    private RightCardView rightSeat;
    private RecordView leftSeat;
    //总牌数
    private int initialCards = 60;
    private int retryCount = 1;

    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                RecordView recordView;
                String cardValule;
                String Isdz;
                switch (msg.what) {

                    case 10052:
                        // This reset must stay in step with the one under 10002. It clears active
                        // before calling startLandlordGame, which only proceeds when active is
                        // false.
                        Isdz = (String) msg.obj;
                        Logger.writeLog("getDz Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag4, "getDzs:: " + textBuffer.length() + "，" + textBuffer + ","+Isdz);
                        ignoreFlag = false;// 处理完毕
                        ready = false;
                        active = false;// 等待游戏开始
                        digitCodes = null;
                        prefixBuffer = "";// 重置前缀
                        // Resets the count to initialCards so the next game starts from a full
                        // deck.
                        cardsLeft = initialCards;// 重置剩余牌数
                        textBuffer = "";// 重置已出牌
                        hasEmark = false;// 重置Emark标记
                        pendingCount = 0;
                        enabled = false;
                        pendingText = "";// 待定解析字符串
                        leftBuffer = "";
                        aliasBuffer = "";
                        leftLast = "";
                        leftPrev2 = "";
                        leftPrev = "";
                        rightLast = "";
                        rightPrev2 = "";
                        rightPrev = "";
                        lastText = "";// 上个候选字符串
                        int str = recognizerType;
                        cardCounter.reset(str);
                        handView.reset(true);// 手牌重置
                        leftSeat.clearText();// 左牌重置
                        rightSeat.clearText();// 右牌重置
                        resultBuffer = "";
                        resetSwipeState();// 滑动重置
                        // Has effect only for a 22-character hand. Any other length leaves the
                        // service reset and waiting.
                        startLandlordRound(Isdz);// 以新手牌重新开局
                        break;
                    case 10000:// 初始化手牌
                        Isdz = (String) msg.obj;
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;// 允许之后的结束判断
                        prefixBuffer = Isdz;// 保存手牌
                        char[] chars = Isdz.toCharArray();// 将Isdz字符串转换为字符数组
                        int length = chars.length;
                        ArrayList<Integer> digitCodeList = new ArrayList<>();// 存储识别出的卡牌值
                        for (char c : chars) {// 对每个字符进行识别，并将结果添加到数字码列表中
                            char digit = c;
                            int digitCode = ocrEngine.toCardValue(digit);
                            digitCodeList.add(digitCode);
                        }
                        int i;
                        if (digitCodeList.size() != 0) {// 如果数字码列表不为空
                            String cardList = "";// 初始化卡牌列表字符串
                            // On the first hand message every code is counted. A second message
                            // for the same game carries the hand plus the bottom cards, so the
                            // earlier codes are removed first.
                            if (digitCodes == null) {// 首次识别，直接使用数字码列表
                                digitCodes = digitCodeList;
                                for (Integer digit : digitCodes) {
                                    i = digit;
                                    cardList = cardList + i + " ";
                                    cardCounter.decrementCount(i);// 记牌器计入
                                    cardsLeft--;// 减一张牌数
                                }
                            } else {
                                // 去掉已记录的牌，剩下的是底牌
                                for (i = 0; i < digitCodes.size(); i++) {
                                    int code = (Integer) digitCodes.get(i);
                                    for (int j = 0; j < digitCodeList.size(); j++) {
                                        if (code == ((Integer) digitCodeList.get(j)).intValue()) {
                                            digitCodeList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (Integer digit : digitCodeList) {
                                    i = digit;
                                    cardList = cardList + i + " ";
                                    cardCounter.decrementCount(i);// 记牌器计入
                                    cardsLeft--;// 减一张牌数
                                }
                                Logger.logInfo(logTag4, "底牌" + cardList);// 打印底牌信息
                            }
                            handView.reset(true);// 手牌重置
                            handView.addCards(Isdz);// 更新手牌显示
                            Logger.logInfo(logTag4, "手牌：" + Isdz + "," + Isdz.length());
                            Logger.writeLog(" FirstSp=" + Isdz + "," + Isdz.length() + ", dp=" + ready);
                        }
                        break;
                    case 10001:// 其他玩家出牌
                        Isdz = (String) msg.obj;
                        // msg.obj has the form "seat,cards". The cards are everything after the
                        // first comma, and the seat is everything before it.
                        cardValule = Isdz.substring(Isdz.indexOf(",") + 1);
                        textBuffer = textBuffer + cardValule;// 更新已出牌缓冲区
                        chars = cardValule.toCharArray();
                        digitCodeList = new ArrayList();
                        for (char c2 : chars) {// 将每个字符转换为牌值，并添加到列表中
                            digitCodeList.add(Integer.valueOf(ocrEngine.toCardValue(c2)));
                        }
                        String cardList2 = "";
                        Iterator it = digitCodeList.iterator();
                        while (it.hasNext()) {
                            int digit2 = ((Integer) it.next()).intValue();
                            cardList2 = cardList2 + digit2 + " ";
                            cardCounter.decrementCount(digit2);// 更新牌数
                            cardsLeft--;
                        }
                        handView.addCards(cardValule);// 更新手牌显示
                        String Isdz2 = (String) msg.obj;
                        String UpWa = Isdz2.substring(0, Isdz2.indexOf(","));
                        char[] s = cardValule.toCharArray();
                        // 存储每张牌的名称
                        ArrayList<String> nameList = new ArrayList<>();
                        for (char symbol : s) {
                            nameList.add(ocrEngine.toCardName(symbol));
                        }
                        String S2 = "";// 将列表中的名称拼接成一个字符串
                        Iterator<String> it2 = nameList.iterator();
                        while (it2.hasNext()) {
                            S2 = S2 + ((String) it2.next());
                        }
                        // Only "left" and "right" are drawn on a seat view. Any other seat value
                        // is still counted and logged.
                        if (UpWa.equals("right")) {// 右家出牌
                            rightSeat.appendText(S2, "right");
                        }
                        if (UpWa.equals("left")) {// 左家出牌
                            recordView = leftSeat;
                            cardValule = "left";
                            recordView.addRecord(S2, cardValule);
                        }
                        Logger.writeLog("C_" + UpWa + "=" + S2 + ", SY=" + cardsLeft);
                        Logger.logInfo(logTag4, UpWa + "?出：" + S2 + " ，余：" + cardsLeft);// 记录日志
                        break;
                    case 10002:// 游戏结束
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag4, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        ignoreFlag = false;// 处理完毕
                        ready = false;
                        active = false;// 等待游戏开始
                        digitCodes = null;// 重置数字码
                        prefixBuffer = "";// 重置前缀
                        cardsLeft = initialCards;// 重置剩余牌数
                        textBuffer = "";// 重置已出牌
                        hasEmark = false;// 重置Emark标记
                        pendingCount = 0;
                        enabled = false;
                        pendingText = "";// 待定解析字符串
                        leftBuffer = "";
                        aliasBuffer = "";
                        leftLast = "";
                        leftPrev2 = "";
                        leftPrev = "";
                        rightLast = "";
                        rightPrev2 = "";
                        rightPrev = "";
                        lastText = "";// 上个候选字符串
                        cardCounter.reset(recognizerType);// 牌数复位
                        handView.reset(true);// 手牌重置
                        leftSeat.clearText();// 左牌重置
                        rightSeat.clearText();// 右牌重置
                        resultBuffer = "";
                        resetSwipeState();// 重置
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003:
                        Logger.logInfo(logTag4, "牌值扫描:: ");// 记录日志
                        break;
                    case 10004:// 获取底牌成功
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag4, "获取底牌:: ");// 记录日志

                        active = false;// 等待游戏开始
                        digitCodes = null;// 重置数字码列表
                        cardsLeft = initialCards;// 重置剩余牌数
                        textBuffer = "";// 重置已出牌缓冲区
                        hasEmark = false;
                        ready = true;// 标记为准备就绪
                        enabled = true;
                        // Chained assignment: both pendingText and leftLast take the value of
                        // rightLast.
                        pendingText = leftLast = rightLast;// 待定解析字符串
                        lastText = "";// 上个候选字符串
                        cardCounter.reset(recognizerType);// 牌数复位
                        handView.reset(true);// 手牌重置
                        leftSeat.clearText();// 左牌重置
                        rightSeat.clearText();// 右牌重置
                        // Starts the frame timer from the moment the bottom cards are confirmed.
                        lastFrameTime = System.currentTimeMillis();// 赋初始时间
                        break;
                }
                return false;
            }
        });
    }

    public void onResult(String cardKey) {
        int matchFlag = 0;// 表示是否找到匹配
        if (cardKey.length() > 15) {// 对于长度大于15的cardKey进行检查
            // Only keys of length 19 or 22 can start or end a hand here. Longer keys that fail
            // this check still reach the duplicate log below.
            if (cardKey.length() == 19 || cardKey.length() == 22) {// 地主牌长度，优先
                if (aliasBuffer.equals(cardKey)) {
                    if (leftBuffer.equals(cardKey)) {// 检查leftBuffer是否与cardKey相同-2次一致
                        if (!pendingText.equals(cardKey)) {// 如果pendingText不等于cardKey，则设置matchFlag为1
                            matchFlag = 1;
                        }
                    } else {
                        leftBuffer = cardKey;// 否则，将leftBuffer设置为cardKey
                    }
                } else {
                    aliasBuffer = cardKey;// 前置缓存
                }
                // Acts only on the third identical read in a row. The first read fills
                // aliasBuffer, the second fills leftBuffer, and the third sets matchFlag, but only
                // if the key differs from pendingText. A hand that was already accepted is
                // therefore never processed twice.
                if (matchFlag != 0) {// 连续三次一致才处理
                    if (!active) {// 地主开局
                        resultLength = cardKey.length();
                        active = true;
                        pendingText = cardKey;
                        markIfE(cardKey);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cardKey;
                        handler.sendMessage(msg);
                        if (cardKey.length() == 20) {
                            ready = true;
                        }
                    } else if (matchesLength(cardKey, 19, 22)) {
                        if (isLengthMatch(cardKey, 19, 22)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + cardKey + "," + resultLength);
                        } else {
                            Log.e("提示—1—", "地主局," + cardKey + "," + cardKey.length());
                            if (cardKey.length() == 20) {
                                endGameWithCards(cardKey);
                            } else {
                                endGame();
                            }
                        }
                    }
                }
            }
            // Logs each new candidate once. lastText stops the same key from being logged on every
            // frame.
            if (!cardKey.equals(pendingText) && !cardKey.equals(lastText)) {//过滤重复的NewSP
                String sp = "sanDdz—FindSP：" + cardKey + ",newLen=" + cardKey.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", sp);
                Logger.writeLog(sp);
                lastText = cardKey;
            }
        }
    }

    /**
     * 识别上下家出牌
     */
    public void onData(String seat, String out) {
        // Plays are recognised only after a hand is active and the bottom cards are confirmed.
        if (!active) return;
        if (!ready) return;
        // CardRules.isNewPlay decides whether this text is a play not yet counted. Only non-blank
        // results are sent on.
        if (CardRules.isNewPlay(leftBuffer, textBuffer, out)) {
            String result = recognizeSwipeAlt(seat, out);
            if (result.length() > 0) {
                out = result.trim();
                if (out.length() != 0) {
                    markIfE(out);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = seat + "," + out;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    /**
     * 等待片刻后确认底牌
     */
    public void requestBottomCards() {
        try {
            // Runs only once per game. ready is set after the wait, so a later call skips the
            // delay. The sleep blocks the calling thread, and its length depends on resultBuffer
            // and candidateText.
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600L);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200L);
                } else if (candidateText.contains("Child_JjWx_DdzService")) {
                    Thread.sleep(2000L);
                } else {
                    Thread.sleep(1000L);
                }
                // ready is set here before the message is sent. The handler for 10004 sets it
                // again along with the other reset fields.
                ready = true;
                Message msg = Message.obtain();
                msg.what = 10004;// 获取底牌成功
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startLandlordRound(String s) {
        // Seeds aliasBuffer, leftBuffer and pendingText with the hand. Later identical reads in
        // onHandText then never reach matchFlag and cannot send 10000 a second time.
        if (!active && s.length() == 22) {
            resultLength = s.length();
            Log.e("提示—2—", "地主局," + s + "," + resultLength);
            aliasBuffer = leftBuffer = s;
            resultLength = s.length();
            active = true;
            pendingText = s;
            ready = true;
            markIfE(s);
            Message msg = Message.obtain();
            msg.what = 10000;
            msg.obj = s;
            handler.sendMessage(msg);
        }
    }

    public void endGame() {// 游戏结束
        try {
            // ignoreFlag is set only when a hand is recognised (message 10000). An end request
            // before a hand, or a second request for the same game, is only logged.
            if (this.ignoreFlag) {
                this.ignoreFlag = false;
                clearAllQueues();
                Log.e(this.logTag4, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;// 游戏结束
                this.handler.sendMessage(msg);
            } else {
                Log.e(this.logTag4, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endGameWithCards(String s) {// 游戏结束
        try {
            // Uses the same one-shot guard as endGame. It also carries the new hand so the handler
            // can restart with it after resetting.
            if (this.ignoreFlag) {
                this.ignoreFlag = false;
                clearAllQueues();
                Log.e(this.logTag4, "gameOver = dz");
                Message msg = Message.obtain();
                msg.what = 10052;// 游戏结束
                msg.obj = s;
                this.handler.sendMessage(msg);
            } else {
                Log.e(this.logTag4, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkEndOfRound() {//出牌结束
        // 剩余牌为0时结束游戏
        if (this.cardsLeft == 0 && this.active) {
            // Ends the game only when the counter reaches zero and the played cards plus the hand
            // add up to the expected totals: thirteen groups of 4 and one of 8, 13*4+8 = 60, which
            // matches initialCards. This stops a drifting counter from ending the game early.
            boolean contains = this.ocrEngine.hasAllCardCounts(this.textBuffer + this.prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8);
            if (contains) {
                endGame();
            }
        }
    }

    protected void stopWithError(String str) {
        releaseResources();
        ServiceStopper2.stopAllServicesWithLog(this, "" + str);
        Logger.writeLog("—异常关闭：" + str + "\n\r");
    }

    /**
     * Creates and shows the four overlays. hideViews and showViews assume this has already run,
     * because they do not check for null.
     */
    public void initComponents() {
        CardCounterView counterView = new CardCounterView(this);
        this.cardCounter = counterView;
        counterView.reset(recognizerType);
        counterView.show();
        CardCounterOverlay cardCounterView = new CardCounterOverlay(this);
        this.handView = cardCounterView;
        cardCounterView.show();
        RecordView recordviewa = new RecordView(this);
        this.leftSeat = recordviewa;
        recordviewa.show();
        RightCardView rightSeat1 = new RightCardView(this);
        this.rightSeat = rightSeat1;
        rightSeat1.show();
    }

    /**
     * Fields are reset first and the views second. Each view is null-checked because this can run
     * from releaseAll before initComponents.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();
        this.ready = false;
        this.active = false;// 等待游戏开始
        this.digitCodes = null;
        this.cardsLeft = this.initialCards;
        this.pendingText = "";
        this.leftBuffer = "";
        this.aliasBuffer = "";
        this.leftLast = "";
        this.leftPrev2 = "";
        this.leftPrev = "";
        this.rightLast = "";
        this.rightPrev2 = "";
        this.rightPrev = "";
        if (this.cardCounter != null) {
            this.cardCounter.reset(recognizerType);
        }
        if (this.handView != null) {
            this.handView.reset(true);
        }
        if (this.leftSeat != null) {
            this.leftSeat.clearText();
        }
        if (this.rightSeat != null) {
            this.rightSeat.clearText();
        }
    }

    public void pauseModules() {
        handView.hide();
        leftSeat.hide();
        rightSeat.hide();
        cardCounter.hide();
    }

    public void resumeModules() {
        handView.show();
        leftSeat.show();
        rightSeat.show();
        cardCounter.show();
    }

    /**
     * Game state is reset first. Capture objects are then released from reader to display to
     * projection, each field set to null so a second call is harmless.
     */
    public void releaseResources() {
        resetGame();
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        CardCounterView cardCounterView = this.cardCounter;
        if (cardCounterView != null) {
            cardCounterView.hide();
        }
        CardCounterOverlay cardCounterOverlay = this.handView;
        if (cardCounterOverlay != null) {
            cardCounterOverlay.hide();
        }
        RecordView recordView = this.leftSeat;
        if (recordView != null) {
            recordView.hide();
        }
        RightCardView rightCardView = this.rightSeat;
        if (rightCardView != null) {
            rightCardView.dismiss();
        }
        // Dropping queued messages stops handler cases from touching views after teardown.
        Handler handler2 = this.handler;
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages((Object) null);
        }
        // The notification is cancelled only if the service was started.
        if (this.started) {
            this.notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // expectedCount is fixed at 8 for this service.
        expectedCount=8;
        Log.e(this.logTag4, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        super.onStartCommand(intent, i, i2);
        try {
            // A null intent means the service was restarted without one. In that case the source
            // key and name are read from stored preferences.
            if (intent != null) {
                this.sourceKey = intent.getStringExtra("exec");
                this.sourceName = intent.getStringExtra("gdate");
            } else {
                this.sourceKey = PrefsHelper.getCurrentGameName(this);
                this.sourceName = PrefsHelper.getLastX1(this);
            }
            this.candidateText = ServiceStopper2.getContextSimpleName(this);
            // The overlays and capture are set up before the handler exists. Any message sent
            // before startMessageHandler runs would find handler unassigned.
            logScreenInfo();
            if (cardCounter == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();
            return super.onStartCommand(intent, 3, i2);
        } catch (Exception e) {
            // Any setup failure releases everything and stops the services, and the reason is
            // logged.
            stopWithError(e.toString());
            e.printStackTrace();
            return super.onStartCommand(intent, 3, i2);
        }
    }

}
