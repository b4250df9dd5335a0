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
import com.ixtazo.mn.cardrecorder.portrait.LandscapeCardView;
import com.ixtazo.mn.cardrecorder.portrait.PortraitCardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_HongshiKuaiSpeService extends LaySanService {
    private String tag = "B_HongshiKuaiSpeService";

    private int CardNum = 32;
    private int recMaxNum = 32;

    /** 统计数字开始 **/
    private PortraitCardRecorderView cardCounter;
    /** 统计数字结束 **/

    /** 手牌数字开始 **/
    private LandscapeCardView handTracker;
    /** 手牌数字结束 **/

    /** 对手牌数字开始 **/
    private FourLeftCardView rivalTracker;
    /** 对手牌数字结束 **/

    /** 出牌数字开始 **/
    private VoutFourRightView playTracker;
    /** 出牌数字结束 **/

    public B_HongshiKuaiSpeService() {
        // This type is passed to every cardCounter.reset call.
        recognizerType = 1;
    }


    /** 各区域识别线程开始 **/
    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 10000:
                        // 期限验证
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        // 发牌开始了 正在发自己手牌中 ...
                        String qStr = (String) message.obj;
                        prefixBuffer = qStr;
                        char[] handChars = qStr.toCharArray();
                        int cnt = handChars.length;
                        ArrayList<Integer> outList = new ArrayList<>();

                        for (char c : handChars) {
                            outList.add(ocrEngine.toCardValue(c));
                        }

                        if (outList.size() != 0) {
                            // 游戏开始 正在显示 ...SelfC[]
                            String out1 = "";
                            // The first hand read in a round is kept as digitCodes and every card
                            // in it is removed from the counter; later hand messages subtract only
                            // what was not already counted.
                            if (digitCodes == null) {
                                digitCodes = outList;
                                for (int i : outList) {
                                    out1 += i + " ";
                                    cardCounter.removeCard(i);
                                    CardNum--;
                                }
                            } else {
                                // Multiset difference: each value already in digitCodes cancels
                                // one equal entry in outList, so only newly seen cards leave the
                                // counter. Example: digitCodes [3,3,5] and outList [3,5,5,7] leave
                                // [5,7].
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int ik = digitCodes.get(i);
                                    for (int j = 0; j < outList.size(); j++) {
                                        int jk = outList.get(j);
                                        if (ik == jk) {
                                            outList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i : outList) {
                                    out1 += i + " ";
                                    cardCounter.removeCard(i);
                                    CardNum--;
                                }
                                Logger.logInfo(tag, "底牌" + out1);
                            }

                            // 显示[]
                            handTracker.reset(true);
                            handTracker.showCards(qStr);
                            // 游戏开始 手牌=
                            Logger.logInfo(tag, "手牌：" + qStr + "," + qStr.length());
                            Logger.writeLog(" StartS=" + qStr + ", " + qStr.length());
                        }
                        break;
                    case 10001:
                        String rStr = (String) message.obj;
                        // message.obj is "tag,cards" as built in onPlayRecord. The cards are the
                        // text after the first comma and the tag is the text before it, so the
                        // object must contain a comma.
                        String str = rStr.substring(rStr.indexOf(",") + 1);

                        textBuffer = textBuffer + str;
                        char[] rightChars = str.toCharArray();

                        ArrayList<Integer> lis2 = new ArrayList<>();
                        for (char c : rightChars) {
                            int value = ocrEngine.toCardValue(c);
                            lis2.add(value);
                        }

                        String stroutY = "";
                        for (int i : lis2) {
                            stroutY = stroutY + i + " ";
                            cardCounter.removeCard(i);
                            // CardNum drops once per recognised card, so it reaches 0 only after
                            // recMaxNum cards have been counted since the last reset.
                            CardNum--;
                        }

                        handTracker.showCards(str);

                        String oldstr = (String) message.obj;
                        String playerTag = oldstr.substring(0, oldstr.indexOf(","));

                        char[] strc = str.toCharArray();
                        ArrayList<String> listc = new ArrayList<>();
                        for (char chart : strc) {
                            String chartStr = ocrEngine.toCardName(chart);
                            listc.add(chartStr);
                        }

                        String strout = "";
                        for (String chartStr : listc) {
                            strout += chartStr;
                        }

                        // The tag "pop" goes to the play view, and every other tag goes to the
                        // rival view under its own name.
                        if (playerTag.equals("pop")) {
                            playTracker.appendLabel(strout, "pop");
                        } else {
                            rivalTracker.appendText(strout, playerTag);
                        }

                        Logger.writeLog("C_" + playerTag + "=" + strout + ", SY=" + CardNum);
                        Logger.logInfo(tag, playerTag + "?出：" + strout + " ，余：" + CardNum);
                        break;
                    case 10004:
                        // 获取底牌
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        // This is a per-round reset that keeps enabled and ready true. pendingText
                        // and leftLast take the last right-side value.
                        active = false;
                        digitCodes = null;
                        // The remaining-card count goes back to its start value, 32.
                        CardNum = recMaxNum;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = true;
                        ready = true;
                        // The assignment is chained, so rightLast is copied into leftLast and then
                        // into pendingText.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        cardCounter.reset(recognizerType);
                        handTracker.reset(true);
                        rivalTracker.clearTexts();
                        playTracker.resetLabels();
                        break;
                    case 10002:
                        // 全部置空
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // This is a full reset. Unlike 10004, it disables recognition and clears
                        // every buffer before the expiry check runs again.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        CardNum = recMaxNum;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        aliasBuffer = leftBuffer = pendingText = "";
                        leftPrev = leftPrev2 = leftLast = "";
                        rightPrev = rightPrev2 = rightLast = "";
                        lastText = "";
                        cardCounter.reset(recognizerType);
                        handTracker.reset(true);
                        rivalTracker.clearTexts();
                        playTracker.resetLabels();
                        candidateText = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003:
                        // 牌数扫描
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }
    /** 各区域识别线程结束**/

    /** 左边分析回调开始 **/
    @Override
    public void onResult(String mtext) {
        // "E" characters are removed before any length test, so they never count toward the
        // 8-character hand.
        mtext = mtext.replaceAll("E", "");
        if (mtext.length() > 7) {
            boolean cregign = false;
            // A round starts only on an 8-character reading that is seen three times in a row. The
            // first read sets aliasBuffer, the second sets leftBuffer, and the third, with both
            // matching and differing from pendingText, sets cregign.
            if (mtext.length() == 8) {
                if (aliasBuffer.equals(mtext)) {
                    // 发牌扫描帧数准确确认
                    if (leftBuffer.equals(mtext)) {
                        // 新牌开始
                        if (!pendingText.equals(mtext)) {
                            {
                                cregign = true;
                            }
                        }
                    } else {
                        leftBuffer = mtext;
                    }
                } else {
                    aliasBuffer = mtext;
                }
                if (cregign) {
                    if (!active) {
                        resultLength = mtext.length();
                        // 发牌开始
                        active = true;
                        // 设置新的牌组
                        pendingText = mtext;
                        // 新的手牌中
                        this.markIfE(mtext);
                        // 游戏开始
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = mtext;
                        handler.sendMessage(message);
                    } else {
                        // While a round is active, a different stable 8-character hand means a new
                        // deal, so the current round is ended first.
                        if (mtext.length() == 8) {
                            // 对方提示开新的了
                            if (!mtext.equals(pendingText)) {
                                gameOver();
                            }
                        }
                        String havea = "新的手牌22：" + mtext + ",result=" + mtext.length() + ",SelfcardNum=" + resultLength;
                        Logger.writeLog(havea + "");
                    }
                }
            }

            // lastText keeps each differing reading from being logged more than once in a row.
            if (!mtext.equals(pendingText) && !mtext.equals(lastText)) {
                String havea = "sanDdz—FindSP：" + mtext + ",newLen=" + mtext.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", havea);
                Logger.writeLog(havea + "");
                lastText = mtext;
            }
        }
    }
    /** 左边分析回调结束 **/

    /** 右边分析回调开始 **/
    @Override
    public void onData(String seat, String cards) {
        cards = cards.replaceAll("E", "");
        // 牌局开始以后
        if (!active)
            return;
        // 顺序准确
        if (!ready)
            return;
        // 规则识别
        if (!CardRules.isNewPlay(leftBuffer, textBuffer, cards))
            return;
        cards = recognizeSwipe(seat, cards);
        // 无出牌
        if (cards.length() <= 0)
            return;
        // 有出牌
        cards = cards.trim();
        // 无出牌
        if (cards.length() == 0)
            return;
        // 判断手牌
        this.markIfE(cards);
        // 手牌变化
        Message message = Message.obtain();
        message.what = 10001;
        message.obj = seat + "," + cards;
        handler.sendMessage(message);
    }
    /** 右边分析结束 **/

    /** 准备 **/
    @Override
    public void setGameStarted(boolean started) {
        if (started)
            this.prepareRound();
    }
    /** 准备 **/

    /** 游戏开始 **/
    public void prepareRound() {
        try {
            // 重置

            if (!ready) {
                if (candidateText == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600);
                } else if (candidateText == "ttddz") {
                    Thread.sleep(1200);
                } else {
                    Thread.sleep(1000);
                }
                ready = true;
                Message message = Message.obtain();
                // 获取底牌，重置
                message.what = 10004;
                handler.sendMessage(message);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /** 游戏开始 **/

    /** 游戏结束 **/
    public void gameOver() {
        try {
            // ignoreFlag is set when a hand is shown and cleared here, so only the first gameOver
            // of a round posts 10002. Later calls only log.
            if (ignoreFlag) {
                ignoreFlag = false;
                this.clearAllQueues();
                Log.e(tag, "gameOver = ");
                // 游戏结束
                Message message1 = Message.obtain();
                message1.what = 10002;
                handler.sendMessage(message1);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /** 游戏结束 **/

    /** 出完牌结束游戏 **/
    public void checkEndOfRound() {
        // 已经出完
        if (CardNum == 0 && active) {
            // 手牌确认
            if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0)) {
                gameOver();
            }
        }
    }
    /** 出完牌结束游戏 **/

    /** 控件模块加载 **/
    @Override
    public void initComponents() {
        cardCounter = new PortraitCardRecorderView(this);
        cardCounter.reset(recognizerType);
        cardCounter.show();

        handTracker = new LandscapeCardView(this);
        handTracker.show();

        rivalTracker = new FourLeftCardView(this);
        rivalTracker.show();

        playTracker = new VoutFourRightView(this);
        playTracker.show();
    }
    /** 控件模块加载 **/

    /** 重新倒计时识别 游戏结束 **/
    @Override
    public void resetGame() {
        this.clearAllQueues();
        this.resetState();
        // ready is cleared so the next setGameStarted(true) runs prepareRound again.
        ready = false;
        active = false;
        digitCodes = null;
        CardNum = recMaxNum;
        pendingText = "";
        leftBuffer = "";
        aliasBuffer = "";
        leftLast = "";
        leftPrev2 = "";
        leftPrev = "";
        rightLast = "";
        rightPrev2 = "";
        rightPrev = "";
        cardCounter.reset(recognizerType);
        handTracker.reset(true);
        rivalTracker.clearTexts();
        playTracker.resetLabels();
    }
    /** 重新倒计时识别 **/

    /** 始终置顶模块加载 **/
    @Override
    public void resumeModules() {
        handTracker.show();
        rivalTracker.show();
        playTracker.show();
        cardCounter.show();
    }
    /** 始终置顶模块加载 **/

    /** 非始终置顶模块加载 **/
    public void showViewsNormal() {
        handTracker.show();
        rivalTracker.show();
        playTracker.show();
        cardCounter.show();
    }
    /** 非始终置顶模块加载 **/

    /** 关闭服务 **/
    @Override
    public void releaseResources() {
        // Round state and views are reset before the capture objects are released.
        if (playTracker != null) {
            resetGame();
        }
        {
            // Each capture object is nulled after release, so a second closeService call skips it.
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
        }
        if (playTracker != null) {
            cardCounter.toggle();
            handTracker.toggle();
            rivalTracker.toggle();
            playTracker.dismiss();
        }
        // Queued messages are dropped so none reach the views closed above.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }
    /** 关闭服务 **/

    /** 服事初始开始 **/
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /** 服事初始结束 **/

    /** 服务重建 **/
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(tag, "onCreate");
    }
    /** 服务重建 **/

    /** 服务销毁 **/
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }
    /** 服务销毁 **/

    /** 服务初始 重置 **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand" + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {

            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            this.logScreenInfo();

            // 初始控件
            if (playTracker == null) {
                this.initComponents();
            }

            startForegroundCapture();

            initHandler();

            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception ex) {
            // A failure anywhere in setup closes the service and stops all services, and the
            // exception is logged.
            releaseResources();
            ex.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, ex + "");
            Logger.writeLog("—异常关闭：" + ex + "\n\r");
        }

        // super.onStartCommand runs a second time, here with START_STICKY in the flags argument.
        // The value returned is the superclass result.
        return super.onStartCommand(intent, START_STICKY, startId);
    }
    /** 服务初始 重置 **/
}
