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
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Counting service for a 48- or 45-card game chosen by initCardLimit. It uses the same 10000–10004
 * message flow as the 54-card service.
 */
public class DdzJdService extends LaySanService{
    private String logTag10 = "B_DdzJdService";
    protected int leftCardsLimit = 25;
    protected int remainingCards = 48;   //这是卡牌数量
    private CardCounterView handCardDealer;
    private CardRecorderView dealerTableView;
    private PopCardPlain overlayHelper;
    private int initialCards = 48;

    /**
     * Must run before initViews and setupHandler, because views reset with recognizerType. A
     * missing "exec" extra makes sourceKey null, and the resulting NullPointerException reaches
     * the catch in onStartCommand.
     */
    public void initCardLimit() {
        Log.e("检测跑得快类型","" + this.sourceKey);
        if (!this.sourceKey.contains("十五张") && !this.sourceKey.contains("15张")) {
            // The deck is three hands: 3 × 16 = 48, or 3 × 15 = 45 for the fifteen-card variant.
            this.resultLength = 16;
            this.recognizerType = 0;
            this.initialCards = 48;
        } else {
            this.resultLength = 15;
            this.recognizerType = 1;
            this.initialCards = 45;
        }
        this.remainingCards = this.initialCards;
    }

    /**
     *创建一个处理消息的处理器，
     */
    public void setupHandler() {
        Log.e("aaaaa","aaaaaa");
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    /**
                     * 10000手牌、10001出牌
                     * 10003牌值扫描、10002游戏结束、10004获取底牌
                     */
                    case 10000: // 接收上传手牌消息
                        AppActions.checkCardExpiry(
                                DdzJdService.this.appContext, DdzJdService.this.sourceName);
                        DdzJdService.this.ignoreFlag = true;
                        String CardText = (String) msg.obj;
                        DdzJdService.this.prefixBuffer = CardText;
                        char[] CardTextarr = CardText.toCharArray();
                        int CardTextLength = CardTextarr.length;
                        ArrayList<Integer> CardsNumList = new ArrayList<>();
                        int i;
                        // Texts of 18 or 19 characters skip the character after each 'E'. The 'E'
                        // itself is still counted. Example: 18 characters with one inner 'E' give
                        // 17 values.
                        if (CardTextLength != 18 && CardTextLength != 19) {
                            for (char c : CardTextarr) {
                                int carda = DdzJdService.this.ocrEngine.toCardValue(c);
                                CardsNumList.add(carda);
                            }
                        } else {
                            for (i = 0; i < CardTextLength; ++i) {
                                int carda = DdzJdService.this.ocrEngine.toCardValue(CardTextarr[i]);
                                CardsNumList.add(carda);
                                if (CardTextarr[i] == 'E') {
                                    // Together with the loop's own ++i, this skips exactly one
                                    // character.
                                    ++i;
                                }
                            }
                        }

                        if (CardsNumList.size() == 0) {  //如果卡牌数组是空，则退出
                            break;
                        }

                        String logs = "";  //记录日志
                        // The first hand of a deal becomes digitCodes and every card is counted.
                        if (DdzJdService.this.digitCodes == null) { //数组为空，则以本次手牌初始化
                            DdzJdService.this.digitCodes = CardsNumList;

                            for (int carda : CardsNumList) {
                                logs += carda + " ";
                                DdzJdService.this.handCardDealer.removeCard(carda); //一张手牌逐次放入记牌器进行处理
                                DdzJdService.this.remainingCards--;  //每放一张，整体数值减1，

                            }

                            Logger.writeLog("：getSelfCARD:::" + logs+", "+CardsNumList.size());
                            Logger.logInfo(DdzJdService.this.logTag10, "手牌：" + logs+","+CardsNumList.size());
                        } else { //不为空时，移除新数组中在原数组中已有的值，再将剩下的值放入记牌器
                            // Later hand messages count only values beyond one match per
                            // digitCodes entry; digitCodes itself stays the first hand.
                            for (i = 0; i < DdzJdService.this.digitCodes.size(); ++i) {
                                int carda = DdzJdService.this.digitCodes.get(i);

                                for (int j = 0; j < CardsNumList.size(); ++j) {
                                    if (carda == CardsNumList.get(j)) {
                                        // Removes by index (j is an int), one match per entry.
                                        CardsNumList.remove(j);

                                        break;
                                    }
                                }
                            }

                            logs = "";

                            for (int carda : CardsNumList) {
                                logs += carda + " ";
                                DdzJdService.this.handCardDealer.removeCard(carda);

                                --DdzJdService.this.remainingCards;
                            }
                            Logger.logInfo(DdzJdService.this.logTag10, "底牌" + logs);
                        }

                        // Clears the table view with the current variant before recording the
                        // hand.
                        DdzJdService.this.dealerTableView.resetWithVariant(true, DdzJdService.this.recognizerType);
                        DdzJdService.this.dealerTableView.recordCards(CardText);
                        break;

                    case 10001:
                        String orginalCardKey = (String) msg.obj;
                        // obj is "side,cards" from onPlayDetected; the cards follow the first
                        // comma.
                        String CardStr = orginalCardKey.substring(orginalCardKey.indexOf(",") + 1);
                        DdzJdService owner = DdzJdService.this;
                        // Accumulates played cards for checkPlayJd and checkAutoEnd.
                        owner.textBuffer = owner.textBuffer + CardStr;
                        char[] CardStrarr = CardStr.toCharArray();
                        ArrayList<Integer> CardsNumList2 = new ArrayList<>();

                        for (char c : CardStrarr) {

                            int value = DdzJdService.this.ocrEngine.toCardValue(c);
                            CardsNumList2.add(value);

                        }

                        String logs2 = "";

                        for (int hero : CardsNumList2) {
                            logs2 += hero + " ";
                            DdzJdService.this.handCardDealer.removeCard(hero);
                            --DdzJdService.this.remainingCards;
                        }



                        DdzJdService.this.dealerTableView.recordCards(CardStr);
                        String Str = (String) msg.obj;
                        String team = Str.substring(0, Str.indexOf(","));
                        char[] CardKeyarr = CardStr.toCharArray();
                        ArrayList<String> AngelCards = new ArrayList<>();

                        for (char c : CardKeyarr) {
                            String dx = DdzJdService.this.ocrEngine.toCardName(c);
                            AngelCards.add(dx);
                        }

                        String dx = "";
                        String dxIndex;
                        for (Iterator iterator = AngelCards.iterator(); iterator.hasNext(); dx = dx + dxIndex) {
                            dxIndex = (String) iterator.next();
                        }
                        Logger.writeLog("：出牌—" + logs2+"，剩余："+DdzJdService.this.remainingCards);
                        // Only "pop" plays go to the left overlay; every play is logged.
                        if (team.equals("pop")) {

                            DdzJdService.this.overlayHelper.appendText(dx, "left");  //显示在屏幕左边

                        }
                        Logger.logInfo(DdzJdService.this.logTag10,  team +"?出牌：" + dx
                                + " ，剩余："

                                + DdzJdService.this.remainingCards);

                        break;

                    case 10002:
                        Logger.writeLog("："+"牌结束啦， 出牌："+ DdzJdService.this.textBuffer.length()+"，"+DdzJdService.this.textBuffer + "\n");
                        Logger.logInfo(DdzJdService.this.logTag10, "牌结束啦:: " + DdzJdService.this.textBuffer.length()+"，"+DdzJdService.this.textBuffer);
                        DdzJdService service = DdzJdService.this;
                        DdzJdService sameService = DdzJdService.this;
                        // Ends the deal. ready=false reopens 10004, and ignoreFlag=false makes
                        // repeated endGame calls no-ops.
                        DdzJdService.this.ignoreFlag = false;
                        sameService.ready = false;
                        service.active = false;
                        DdzJdService.this.digitCodes = null;
                        DdzJdService.this.prefixBuffer = "";
                        DdzJdService.this.remainingCards = DdzJdService.this.initialCards;
                        DdzJdService.this.textBuffer = "";
                        DdzJdService.this.hasEmark = false;
                        DdzJdService.this.pendingCount = 0;
                        service.enabled = false;
                        DdzJdService.this.pendingText = "";
                        sameService.leftBuffer = "";
                        service.aliasBuffer = "";
                        DdzJdService.this.leftLast = "";
                        sameService.leftPrev2 = "";
                        service.leftPrev = "";
                        DdzJdService.this.rightLast = "";
                        sameService.rightPrev2 = "";
                        service.rightPrev = "";
                        DdzJdService.this.lastText = "";
                        DdzJdService.this.handCardDealer.resetCardCounts(DdzJdService.this.recognizerType);
                        DdzJdService.this.dealerTableView.resetWithVariant(true, DdzJdService.this.recognizerType);
                        DdzJdService.this.overlayHelper.clearText();
                        DdzJdService.this.resetSwipeState();
                        AppActions.checkCardExpiry(
                                DdzJdService.this.appContext, DdzJdService.this.sourceName);
                        break;

                    case 10003:
                        Logger.logInfo(DdzJdService.this.logTag10, "牌值扫描:: ");
                        break;
                    case 10004:
                        Logger.logInfo(DdzJdService.this.logTag10, "获取底牌:: ");
                        DdzJdService.this.active = false;
                        DdzJdService.this.digitCodes = null;
                        DdzJdService.this.remainingCards = DdzJdService.this.initialCards;
                        DdzJdService.this.textBuffer = "";
                        DdzJdService.this.hasEmark = false;
                        DdzJdService target = DdzJdService.this;
                        DdzJdService.this.ready = true;
                        target.enabled = true;
                        // Chained assignment: leftLast and pendingText both take rightLast's
                        // value.
                        DdzJdService.this.pendingText = DdzJdService.this.leftLast = DdzJdService.this.rightLast;
                        DdzJdService.this.handCardDealer.resetCardCounts(DdzJdService.this.recognizerType);
                        DdzJdService.this.dealerTableView.resetWithVariant(true, DdzJdService.this.recognizerType);
                        DdzJdService.this.overlayHelper.clearText();
                }

                return false;
            }
        });
    }

    public void onResult(String CardText) {
        // Any reading with an 'E' is blanked, so it cannot pass the length check and only reaches
        // the log below.
        if (CardText.contains("E")) {
            CardText = "";
        }

        boolean isOver = false;
        // Only texts of exactly resultLength (15 or 16) count. Three consecutive equal readings
        // pass, via aliasBuffer then leftBuffer, unless the text equals pendingText.
        if (CardText.length() == this.resultLength && CardText.length() > 0) {
            if (this.aliasBuffer.equals(CardText)) {
                if (this.leftBuffer.equals(CardText)) {
                    if (!this.pendingText.equals(CardText)) {

                        Log.e("提示" ,"手牌更新");
                        isOver = true;
                    }
                } else {
                    this.leftBuffer = CardText;
                }
            } else {

                this.aliasBuffer = CardText;
            }
        }

        if (isOver) {
            // pendingText blocks this exact hand from passing again during the deal.
            if (this.active == false) {
                this.resultLength = CardText.length();
                this.active = true;
                this.pendingText = CardText;

                Message newHandMessage = Message.obtain();
                newHandMessage.what = 10000;
                newHandMessage.obj = CardText;
                this.handler.sendMessage(newHandMessage);
            } else {
                Logger.writeLog("新的手牌22：" + CardText + ",result=" + CardText.length() + ",SelfcardNum=" + this.resultLength);
                // A different full-length hand confirmed during an active deal means a new deal,
                // so the current one is ended.
                if (CardText.length() == this.resultLength) {
                    this.endGame();
                }
            }
        }

        if (!CardText.equals(this.pendingText) && !CardText.equals(this.lastText)) {
            Logger.writeLog("PDK-FindSP：" + CardText + ",Len=" + CardText.length() + ",BAK=" + this.pendingText);
            this.lastText = CardText;
        }
    }
    public void onResult(String side, String ocrText) {

        // All 'E' characters are stripped before the play checks and before the cards are sent.
        String fp = ocrText.replaceAll("E", "");

        if (this.active && this.ready) {
            if (CardRules.isNewPlay(this.leftBuffer, this.textBuffer, fp)) {

                String validCards = recognizeSwipe(side, fp);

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
    /**
     * 牌局结束，重复调用时只记录日志
     */
    public void endGame() {
        try {
            // Only the first call after a 10000 posts 10002; later calls just log.
            if (this.ignoreFlag) {
                this.ignoreFlag = false;  //如果没有结束标记，则标记结束

                clearAllQueues();//清空队列，为下次新局做准备
                Log.e(this.logTag10, "gameOver = ");
                Message se = Message.obtain();
                se.what = 10002;
                this.handler.sendMessage(se);
            } else {
                Log.e(this.logTag10, "gameOver = 重复 ");

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void checkAutoEnd() {
        // Ends when the count hits zero or has dropped below -4.
        if ((this.remainingCards == 0 || this.remainingCards < -4) && this.active) {
            boolean isOver;
            if (this.recognizerType == 0) {
                // Per-value counts: 4 × 11 + 3 + 1 = 48 for type 0 and 4 × 10 + 3 + 1 + 1 = 45 for
                // type 1, matching initialCards.
                isOver = this.ocrEngine.hasAllCardCounts(this.textBuffer + this.prefixBuffer,
                        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0);
            } else {
                isOver = this.ocrEngine.hasAllCardCounts(this.textBuffer + this.prefixBuffer,
                        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 1, 0);
            }

            if (isOver) {
                this.endGame();
            }
        }

    }

    public void initViews() {
        // 创建手牌记牌器
        this.handCardDealer = new CardCounterView(this);
        this.handCardDealer.resetCardCounts(this.recognizerType);
        this.handCardDealer.show();

        // 创建桌面牌显示
        this.dealerTableView = new CardRecorderView(this);
        this.dealerTableView.resetWithVariant(true, this.recognizerType);
        this.dealerTableView.show();

        // 创建浮窗提示
        this.overlayHelper = new PopCardPlain(this);
        this.overlayHelper.show();
    }

    public void resetGame() {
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

        this.handCardDealer.resetCardCounts(this.recognizerType);
        this.dealerTableView.resetWithVariant(true, this.recognizerType);
        this.overlayHelper.clearText();
    }
    public void pauseModules() {
        this.dealerTableView.hide();
        this.overlayHelper.hide();
        this.handCardDealer.hide();
    }
    public void resumeModules() {
        this.dealerTableView.show();
        this.overlayHelper.show();
        this.handCardDealer.show();
    }
    public void releaseResources() {
        // Resets while the views still exist, then releases capture objects and views.
        if (this.handCardDealer != null && this.dealerTableView != null && this.overlayHelper != null) {
            resetGame();
        }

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


        if (this.handCardDealer != null) {
            this.handCardDealer.toggle();
        }
        if (this.dealerTableView != null) {
            this.dealerTableView.toggle();
        }
        if (this.overlayHelper != null) {
            this.overlayHelper.toggle();
        }

        // Drops queued messages so none reach released views.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.notifier != null) {
            this.notifier.stopForegroundService(this);
        }
    }

    /** 手牌已识别时为 true，识别线程据此判断 */
    public boolean isRunning() {
        return isActive();
    }

    /** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
    public void switchToLandscape() {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        onConfigurationChanged(config);
    }

    /** 悬浮窗点击切换竖屏：按该方向走子类的横竖屏切换 */
    public void switchToPortrait() {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        onConfigurationChanged(config);
    }

    /** GameServiceBridge 的出牌结果 */
    public void onData(String seat, String cards) {
        onResult(seat, cards);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
        Log.e(this.logTag10, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.logTag10, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();
            this.sourceKey = intent.getStringExtra("exec");
            this.sourceName = intent.getStringExtra("gdate");

            // Sets resultLength, recognizerType and initialCards, which initViews and onCardsFound
            // depend on.
            this.initCardLimit();  //初始化卡牌配置
            this.startForegroundCapture();
            this.logScreenInfo();
            if (this.handCardDealer == null) {
                this.initViews();  //初始化视图控件
            }
            this.setupHandler();


            Log.e(this.logTag10, "onStartCommand，stringVal=" + this.sourceKey + "，gtimes=" + this.sourceName);
        } catch (Exception e) {

            // On any setup failure, resources are released and every service is stopped.
            this.releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog( this,""+e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        // The first call's result is discarded; the result of the second call, made with flags set
        // to 1, is returned.
        return super.onStartCommand(intent, 1, startId);
    }
}
