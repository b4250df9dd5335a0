package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Turns recognised card text into deck counts for a 54-card game. Hand and play events are posted
 * as messages 10000–10004 and applied in the handler, so all count changes happen on the handler's
 * thread.
 */
public class DdzErService extends LaySanService {
    private String logTag9 = "B_DdzErService";
    private CardRecorderView handCardView;
    private CardHandView tableView;
    private PopCardPlain overlayHelper;
    /**
     * Starts at the full deck and drops by one per counted card. 10002, 10004 and resetGame put it
     * back to initialCards.
     */
    private int remainingCards = 54;
    private int initialCards = 54;

    /**
     * 创建消息处理器
     */
    public void setupHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the looper of the thread that calls setupHandler. Returning
        // false lets the Handler's own handleMessage run after the callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: // 接收上传手牌消息
                        AppActions.checkCardExpiry(
                                DdzErService.this.appContext, DdzErService.this.sourceName);
                        // Arms endGame. Only the first endGame call after this posts 10002, and
                        // that call clears the flag again.
                        DdzErService.this.ignoreFlag = true;
                        String CardText = (String) msg.obj;
                        // Keeps the raw hand text so checkRemainingCards can count it together
                        // with the played cards in textBuffer.
                        DdzErService.this.prefixBuffer = CardText;
                        char[] CardTextarr = CardText.toCharArray();
                        int laycArrLength = CardTextarr.length;
                        ArrayList<Integer> CardsNumList = new ArrayList<>();

                        for (char c : CardTextarr) {
                            int carda = DdzErService.this.ocrEngine.toCardValue(c);
                            CardsNumList.add(carda);
                        }

                        // Empty only for an empty text, since every character adds one value.
                        // ignoreFlag and prefixBuffer are already set at this point.
                        if (CardsNumList.size() == 0) {  //如果卡牌数组是空，则退出
                            break;
                        }

                        // The first hand of a deal becomes digitCodes and every card in it is
                        // counted.
                        if (DdzErService.this.digitCodes == null) {
                            String logs = "";
                            DdzErService.this.digitCodes = CardsNumList;

                            for (int carda : CardsNumList) {
                                logs += carda + " ";
                                DdzErService.this.handCardView.decrementCount(carda);
                                DdzErService service = DdzErService.this;
                                --service.remainingCards;
                            }
                        } else {
                            // For later hand messages, removes one matching value per entry of
                            // digitCodes, so only extra cards are counted. Example: digitCodes
                            // [3,5,5] and new [3,5,5,7,9] leave [7,9]. digitCodes is not updated
                            // here, so each later message is compared with the first hand.
                            for (int i = 0; i < DdzErService.this.digitCodes.size(); ++i) {
                                int carda = DdzErService.this.digitCodes.get(i);

                                for (int j = 0; j < CardsNumList.size(); ++j) {
                                    if (carda == CardsNumList.get(j)) {
                                        // j is an int, so this removes by index, not by value.
                                        // Only the first match goes, so duplicate values are
                                        // matched one for one.
                                        CardsNumList.remove(j);
                                        break;
                                    }
                                }
                            }

                            String logs = "";

                            for (int carda : CardsNumList) {
                                logs += carda + " ";
                                DdzErService.this.handCardView.decrementCount(carda);
                                DdzErService service = DdzErService.this;
                                --service.remainingCards;
                            }
                            Logger.logInfo(DdzErService.this.logTag9, "底牌" + logs);
                        }

                        // Clears the table view before showing the hand so no cards from the last
                        // deal remain.
                        DdzErService.this.tableView.resetCards(true);
                        DdzErService.this.tableView.playCards(CardText);
                        Logger.logInfo(DdzErService.this.logTag9, "手牌：" + CardText + "," + CardText.length());
                        Logger.writeLog(" StartS=" + CardText + ", "+ CardText.length());
                        break;
                    case 10001:
                        String originalData = (String) msg.obj;
                        // obj is "side,cards" as built by onData. The cards are everything
                        // after the first comma.
                        String CardStr = originalData.substring(originalData.indexOf(",") + 1);
                        DdzErService owner = DdzErService.this;
                        // Collects every card played this deal. CardRules.isNewPlay and
                        // checkRemainingCards read it.
                        owner.textBuffer = owner.textBuffer + CardStr;
                        char[] CardStrarr = CardStr.toCharArray();
                        ArrayList<Integer> CardsNumList1 = new ArrayList<>();

                        for (char c : CardStrarr) {
                            int hero = DdzErService.this.ocrEngine.toCardValue(c);
                            CardsNumList1.add(hero);
                        }

                        String logs = "";

                        for (int hero : CardsNumList1) {
                            logs += String.valueOf(hero) + " ";
                            DdzErService.this.handCardView.decrementCount(hero);
                            DdzErService service = DdzErService.this;
                            --service.remainingCards;
                        }

                        DdzErService.this.tableView.playCards(CardStr);
                        String Str = (String) msg.obj;
                        String team = Str.substring(0, Str.indexOf(","));
                        char[] CardKeyarr = CardStr.toCharArray();
                        ArrayList<String> AngelCards = new ArrayList<>();

                        for (char c : CardKeyarr) {
                            String dx =DdzErService.this.ocrEngine.toCardName(c);
                            AngelCards.add(dx);
                        }

                        String dxLine = "";

                        String CardLine;
                        // Joins the card names in play order with no separator.
                        for(Iterator iterator = AngelCards.iterator(); iterator.hasNext();
                                 dxLine = dxLine + CardLine) {
                            CardLine = (String)iterator.next();
                        }

                        // Only plays whose side is "pop" are appended to the left overlay; all
                        // sides are logged.
                        if (team.equals("pop")) {

                            DdzErService.this.overlayHelper.appendText(dxLine, "left");  //显示在屏幕左边
                        }
                        Logger.writeLog("C_" + team + "=" + dxLine + ", SY=" + DdzErService.this.remainingCards);
                        Logger.logInfo(DdzErService.this.logTag9, team + "?出：" + dxLine + " ，余：" + DdzErService.this.remainingCards);
                        break;
                    case 10002:
                        Logger.writeLog("Over,  Out=" + DdzErService.this.textBuffer.length() + ", " + DdzErService.this.textBuffer + "\n");
                        Logger.logInfo(DdzErService.this.logTag9, "牌结束啦:: " + DdzErService.this.textBuffer.length() + "，" + DdzErService.this.textBuffer);
                        DdzErService service = DdzErService.this;
                        DdzErService sameService = DdzErService.this;
                        // Ends the deal. ready=false lets scheduleNewHand post 10004 again, and
                        // ignoreFlag=false makes further endGame calls no-ops until the next
                        // 10000.
                        DdzErService.this.ignoreFlag = false;
                        sameService.ready = false;
                        service.active = false;
                        DdzErService.this.digitCodes = null;
                        DdzErService.this.prefixBuffer = "";
                        DdzErService.this.remainingCards = DdzErService.this.initialCards;
                        DdzErService.this.textBuffer = "";
                        DdzErService.this.hasEmark = false;
                        DdzErService.this.pendingCount = 0;
                        service = DdzErService.this;
                        DdzErService.this.enabled = false;
                        sameService = DdzErService.this;
                        DdzErService.this.pendingText = "";
                        sameService.leftBuffer = "";
                        service.aliasBuffer = "";
                        service = DdzErService.this;
                        sameService = DdzErService.this;
                        DdzErService.this.leftLast = "";
                        sameService.leftPrev2 = "";
                        service.leftPrev = "";
                        service = DdzErService.this;
                        sameService = DdzErService.this;
                        DdzErService.this.rightLast = "";
                        sameService.rightPrev2 = "";
                        service.rightPrev = "";
                        DdzErService.this.lastText = "";
                        DdzErService.this.handCardView.initCounts(DdzErService.this.recognizerType);
                        DdzErService.this.tableView.resetCards(true);
                        DdzErService.this.overlayHelper.clearText();
                        DdzErService.this.resultBuffer = "";
                        DdzErService.this.resetSwipeState();

                        AppActions.checkCardExpiry(
                                DdzErService.this.appContext, DdzErService.this.sourceName);
                        break;
                    case 10003:
                        Logger.logInfo(DdzErService.this.logTag9, "牌值扫描:: ");
                        break;
                    case 10004: //获取底牌消息
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(DdzErService.this.logTag9, "获取底牌:: ");
                        DdzErService.this.active = false;
                        DdzErService.this.digitCodes = null;
                        DdzErService.this.remainingCards = DdzErService.this.initialCards;
                        DdzErService.this.textBuffer = "";
                        DdzErService.this.hasEmark = false;
                        DdzErService target = DdzErService.this;
                        DdzErService.this.ready = true;
                        target.enabled = true;
                        // Chained assignment: leftLast and pendingText both take rightLast's
                        // value.
                        DdzErService.this.pendingText = DdzErService.this.leftLast = DdzErService.this.rightLast;
                        DdzErService.this.lastText = "";
                        // ignoreFlag and prefixBuffer are left as they are; only 10000 and 10002
                        // change them.
                        DdzErService.this.handCardView.initCounts(DdzErService.this.recognizerType);
                        DdzErService.this.tableView.resetCards(true);
                        DdzErService.this.overlayHelper.clearText();
                }

                return false;
            }
        });
    }


    public void onResult(String CardText) {

        // 第一层检查：长度过滤
        if (CardText.length() <= 15) {
            return; // 长度不足，直接退出
        }

        // 第二层检查：特殊长度和重复性处理
        boolean passFirstCheck = false;
        // Only 17- or 20-character texts can start a deal. Three consecutive equal readings are
        // needed: the first is stored in aliasBuffer, the second in leftBuffer, and the third
        // passes unless it equals pendingText.
        if (CardText.length() == 17 || CardText.length() == 20) {
            if (this.aliasBuffer.equals(CardText)) {
                if (this.leftBuffer.equals(CardText)) {
                    if (!this.pendingText.equals(CardText)) {
                        passFirstCheck = true;
                    }
                } else {
                    this.leftBuffer = CardText;
                }
            } else {
                this.aliasBuffer = CardText;
            }
        }

        // 第三层检查：新局处理
        if (passFirstCheck) {
            // Starting a deal sets pendingText, so the same text can never pass the check above
            // again during this deal.
            if (!this.active) {
                // 新局开始
                this.resultLength = CardText.length();
                this.active = true;
                this.pendingText = CardText;
                this.markIfE(CardText);

                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = CardText;
                this.handler.sendMessage(msg);
            }
            else {
                // During an active deal a passing text can end it only through the
                // checkDuplicateToken branch.
                if (matchesLength(CardText, 17, 20)) {
                    // 同一局重复
                    if (isLengthMatch(CardText, 17, 20)) {
                        Logger.writeLog("—NEWSP：SAMES\n\r");
                        Log.e("提示——", "同一局," + CardText + "," + this.resultLength);
                    }
                    else if (checkDuplicateToken(CardText, this.pendingText, 3)) {
                        this.endGame();
                    }
                }
            }
        }

        // 第四层：日志记录
        if (!CardText.equals(this.pendingText) && !CardText.equals(this.lastText)) {
            String logMessage = "sanDdz—FindSP：" + CardText + ",newLen=" +
                    CardText.length() + ",BAK=" + this.pendingText +
                    ",oldLen=" + this.pendingText.length();
            Log.e("提示——", logMessage);
            Logger.writeLog(logMessage);
            this.lastText = CardText;
        }
    }
    public void onData(String side, String ocrText) {
        // active is set by a confirmed hand and ready by scheduleNewHand/10004. Plays before both
        // are dropped.
        if (this.active && this.ready) {
            // 验证是否可以出牌
            if (CardRules.isNewPlay(this.leftBuffer, this.textBuffer, ocrText)) {
                // 获取滑牌结果
                String validCards = recognizeSwipe(side, ocrText);
                // The trim comes after the length test, so a whitespace-only result is dropped
                // too.
                if (validCards.length() > 0) {
                    validCards = validCards.trim();
                    if (validCards.length() != 0) {
                        markIfE(validCards);

                        // 发送到Handler
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = side + "," + validCards;
                        this.handler.sendMessage(msg);
                    }
                }
            }
        }
    }
    public void setGameStarted(boolean started) {
        if (started) {
            scheduleNewHand();
        }
    }
    /**
     * Runs only while ready is false. Setting ready makes later calls no-ops until 10002 or
     * resetGame clears it.
     */
    public void scheduleNewHand() {
        try {
            if (this.ready == false) {
                // 根据不同模式延迟
                if (this.resultBuffer == "wlddz" || this.candidateText.contains("Child_WlDdz")) {
                    // Blocks the calling thread for 1000–1600 ms before 10004 is posted.
                    Thread.sleep(1600L);
                } else if (this.resultBuffer == "ttddz") {
                    Thread.sleep(1200L);
                } else {
                    Thread.sleep(1000L);
                }

                // 标记准备完毕，获取底牌
                this.ready = true;
                Message msg = Message.obtain();
                msg.what = 10004;
                this.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void endGame() {
        try {
            // The guard makes repeated end detections post 10002 only once per deal.
            if (this.ignoreFlag) {
                // 第一次触发，正常结束
                this.ignoreFlag = false;
                clearAllQueues();
                Log.e(this.logTag9, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                this.handler.sendMessage(msg);
            } else {
                Log.e(this.logTag9, "gameOver = 重复 ");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    public void checkRemainingCards() {
        // 剩余牌数为零时检查是否结束
        if (this.remainingCards == 0 && this.active) {
            // Needs four of each of 13 values plus two of the last: 13 × 4 + 2 = 54, the initial
            // count. The check spans played cards plus own hand.
            if (this.ocrEngine.hasAllCardCounts(this.textBuffer + this.prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                endGame();
            }
        }
    }
    @Override
    public void checkEndOfRound() {
        checkRemainingCards();
    }
    public void initViews() {
        // 创建手牌记牌器
        this.handCardView = new CardRecorderView(this);
        this.handCardView.initCounts(this.recognizerType);
        this.handCardView.show();

        // 创建桌面牌显示
        this.tableView = new CardHandView(this);
        this.tableView.show();

        // 创建浮窗提示
        this.overlayHelper = new PopCardPlain(this);
        this.overlayHelper.show();
    }
    public void resetGame() {
        // 清空所有队列
        clearAllQueues();
        resetState();

        this.ready = false;
        this.active = false;
        this.digitCodes = null;
        this.remainingCards = this.initialCards;
        this.pendingText = "";
        this.leftBuffer = "";
        this.aliasBuffer = "";
        this.leftLast = "";
        this.leftPrev2 = "";
        this.leftPrev = "";
        this.rightLast = "";
        this.rightPrev2 = "";
        this.rightPrev = "";

        // 重置所有视图
        if (this.handCardView != null) this.handCardView.initCounts(this.recognizerType);
        if (this.tableView != null) this.tableView.resetCards(true);
        if (this.overlayHelper != null) this.overlayHelper.clearText();
    }
    public void pauseModules() {
        this.tableView.hide();
        this.overlayHelper.hide();
        this.handCardView.hide();
    }
    public void resumeModules() {
        this.tableView.show();
        this.overlayHelper.show();
        this.handCardView.show();
    }
    public void releaseResources() {
        // 先重置游戏
        resetGame();

        // 释放媒体投射相关资源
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

        // 释放各组件资源
        if (this.handCardView != null) this.handCardView.toggle();
        if (this.tableView != null) this.tableView.toggle();
        if (this.overlayHelper != null) this.overlayHelper.toggle();

        // 清空Handler消息
        if (this.handler != null) this.handler.removeCallbacksAndMessages(null);

        if (this.notifier != null) this.notifier.stopForegroundService(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.expectedCount = 2;
        this.appContext = this;
        Log.e(this.logTag9, "onCreate");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.logTag9, " onStartCommand  flags=" + flags + " startId=" + startId);
        // The result of this first call is discarded; the result of the second call, made with
        // flags set to 1, is returned.
        super.onStartCommand(intent, flags, startId);

        try {
            this.sourceKey = intent.getStringExtra("exec");
            this.sourceName = intent.getStringExtra("gdate");
            this.candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            if (handCardView == null) {
                initViews();
            }
            startForegroundCapture();
            setupHandler();
            Log.e(this.logTag9, "onStartCommand，stringVal=" + this.sourceKey + "，gtimes=" + this.sourceName);
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure stops all services instead of leaving a half-built service
            // running.
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
        }

        return super.onStartCommand(intent, 1, startId);
    }
}
