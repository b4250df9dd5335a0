/*
 * Tracks the cards of a three-seat Run Fast round from screen text in a background service, shown
 * in four overlay views. onStartCommand picks the 15- or 16-card variant, starts capture, builds
 * the views and a Handler. The two onResult callbacks filter OCR strings and post numbered
 * messages to that Handler, which does every counter, log and view update. Shared fields such as
 * active, ready, ignoreFlag, digitCodes, textBuffer and remaining carry one round from the first
 * stable hand read until gameOver posts message 10002, which clears them for the next round.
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
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.util.ArrayList;

/**
 * 跑得快记牌服务类
 * 继承自 LaySanService，专门处理跑得快游戏的识别和记牌
 */
public class B_PdkJdService extends LaySanService {
    
    // ==================== 成员变量 ====================
    
    /** 标签用于日志输出 */
    private String tag = "B_DdzJdService";
    
    // ==================== 视图组件 ====================
    
    /** 牌数视图 */
    private CardCounterView cardRecorder;
    
    /** 桌面牌面显示视图 */
    private CardRecorderView tableView;
    
    /** 左侧玩家出牌文字视图 */
    private RecordView leftPlayer;
    
    /** 右侧玩家出牌文字视图 */
    private RightCardView rightPlayer;
    
    // ==================== 游戏状态变量 ====================
    
    /** 剩余牌数 */
    protected int remaining = 48;
    
    /** 初始牌数（根据游戏类型设置） */
    private int initialRemaining = 48;

    /**
     * Builds a new Handler on each onStartCommand, replacing any earlier one. Messages are posted
     * from onResult, gameOver and possibly the base class, so all view and counter work runs in
     * this callback.
     */
    public void createHandler() {
        Log.e("aaaaa", "aaaaaa");
        // 使用匿名 Handler 处理消息
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // A stable hand has been read. ignoreFlag arms gameOver so it can post the
                    // end-of-round message once, and prefixBuffer keeps the raw hand string for
                    // checkGameOver.
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        String SelfCodeStr = (String) msg.obj;
                        prefixBuffer = SelfCodeStr;

                        char[] SelfLocalChars = SelfCodeStr.toCharArray();
                        int iSelfLocalChars = SelfLocalChars.length;
                        ArrayList<Integer> CodesSelface = new ArrayList<Integer>();
                        for (int i = 0; i < SelfLocalChars.length; i++) {
                            int number = ocrEngine.toCardValue(SelfLocalChars[i]);
                            CodesSelface.add(number);
                        }

                        if (CodesSelface.size() != 0) {
                            String str = "";
                            // digitCodes is null from the start of a round until the first hand,
                            // so that first read is counted in full.
                            if (digitCodes == null) {
                                //保存原始ID值
                                digitCodes = CodesSelface;

                                for (int value : CodesSelface) {
                                    str += value + " ";

                                    cardRecorder.removeCard(value);
                                    remaining--;
                                }

                                Logger.writeLog("：getSelfCARD:::" + str + ", " + CodesSelface.size());
                                Logger.logInfo(tag, "手牌：" + str + "," + CodesSelface.size());
                            } else {
                                //比较不同的项
                                for (int i0 = 0; i0 < digitCodes.size(); i0++) {
                                    int i0val = digitCodes.get(i0);
                                    for (int i1 = 0; i1 < CodesSelface.size(); i1++) {
                                        if (i0val == CodesSelface.get(i1)) {
                                            CodesSelface.remove(i1);
                                            break;
                                        }
                                    }
                                }

                                for (int value : CodesSelface) {
                                    str += value + " ";
                                    cardRecorder.removeCard(value);
                                    remaining--;
                                }
                                Logger.logInfo(tag, "底牌" + str);
                            }

                            // The table view is cleared and refilled with the whole raw hand
                            // string, not just the new cards.
                            tableView.resetWithVariant(true, recognizerType);
                            tableView.recordCards(SelfCodeStr);
                        }
                        break;
                    case 10001:
                        // The message object has the form "direction,cards" built in the
                        // two-argument onResult. Everything after the first comma is the played
                        // cards, and they are appended to textBuffer to build the round's full
                        // play history.
                        String codeStr = (String) msg.obj;
                        String playDirection = codeStr.substring(codeStr.indexOf(",") + 1);
                        textBuffer = textBuffer + playDirection;

                        char[] nowLocalChars = playDirection.toCharArray();

                        ArrayList<Integer> myCardAr1S = new ArrayList<Integer>();
                        for (char i : nowLocalChars) {
                            int number = ocrEngine.toCardValue(i);
                            myCardAr1S.add(number);
                        }
                        String strS = "";
                        for (int value : myCardAr1S) {
                            strS = strS + value + " ";
                            cardRecorder.removeCard(value);
                            remaining--;
                        }
                        tableView.recordCards(playDirection);

                        String boo = (String) msg.obj;
                        // The direction before the comma chooses the view. Only "left" and "right"
                        // are shown; any other value is just counted and logged.
                        String left = boo.substring(0, boo.indexOf(","));

                        char[] nowLocalChars1S = playDirection.toCharArray();

                        ArrayList<String> myCardAr1SS1 = new ArrayList<String>();
                        for (char i : nowLocalChars1S) {
                            myCardAr1SS1.add(ocrEngine.toCardName(i));
                        }
                        String strS11 = "";
                        for (String value : myCardAr1SS1) {
                            strS11 = strS11 + value;
                        }

                        Logger.writeLog("：出牌—" + strS + "，剩余：" + remaining);

                        if (left.equals("right")) {
                            rightPlayer.appendText(strS11, "right");
                        }

                        if (left.equals("left")) {
                            leftPlayer.addRecord(strS11, "left");
                        }

                        Logger.logInfo(tag, left + "?出牌：" + strS11 + " ，剩余：" + remaining);
                        break;
                    // End of round: every round field goes back to its start value and every view
                    // is cleared. Because ready and active become false, plays are ignored until
                    // another hand is read.
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        ignoreFlag = false;
                        ready = false;
                        active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        cardRecorder.resetCardCounts(recognizerType);
                        tableView.resetWithVariant(true, recognizerType);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    // Only logged; no state changes.
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    // Clears counters and views like 10002, but sets ready and enabled to true, so
                    // plays can be taken once a hand is read. The chained assignment copies
                    // rightLast into both leftLast and pendingText.
                    case 10004:
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        ready = true;
                        enabled = true;
                        pendingText = leftLast = rightLast;
                        cardRecorder.resetCardCounts(recognizerType);
                        tableView.resetWithVariant(true, recognizerType);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        break;
                }
                return false;
            }
        });
    }

    // ==================== OCR识别方法 ====================

    public void onResult(String result) {
        if (result.contains("E")) {
            result = "";
        }

        boolean valid = false;
        if (result.length() == resultLength && result.length() > 0) {
            // Three-stage filter. The first new value fills aliasBuffer, a repeat fills
            // leftBuffer, and a third equal read is valid if it differs from pendingText, the last
            // accepted hand. A read of X, X, Y restarts the stages from Y.
            if (!aliasBuffer.equals(result)) {
                aliasBuffer = result;
            } else if (!leftBuffer.equals(result)) {
                leftBuffer = result;
            } else if (!pendingText.equals(result)) {
                valid = true;
                android.util.Log.e("提示", "手牌更新");
            }
        }

        if (valid) {
            if (!active) {
                // valid already requires the length to equal resultLength, so this keeps the same
                // value.
                resultLength = result.length();
                active = true;
                pendingText = result;
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = result;
                handler.sendMessage(msg);
            } else {
                Logger.writeLog("新的手牌22：" + result + ",result=" + result.length() + ",SelfcardNum=" + resultLength);
                if(result.length() == resultLength){
                    gameOver();
                }
            }
        }

        // Writes each new raw reading to the log once, skipping repeats and the current hand.
        if (!result.equals(pendingText)
                && !result.equals(lastText)) {
            Logger.writeLog("PDK-FindSP：" + result + ",Len=" + result.length() + ",BAK=" + pendingText);
            lastText = result;
        }
    }

    /**
     * Takes one OCR reading of a player's play area. It is posted as message 10001 only if a hand
     * is active, ready has been set by message 10004, CardRules.isNewPlay accepts the value
     * against the buffers and the base class's isChanged and recognizeSwipe give non-blank text.
     */
    public void onResult(String direction, String cardValue) {
        cardValue = cardValue.replaceAll("E", "");
        // 手牌已识别时才处理出牌
        if (!active) return;
        if (!ready) return;
        // leftBuffer holds the confirmed hand text here, and textBuffer holds the plays so far.
        if (!CardRules.isNewPlay(leftBuffer, textBuffer, cardValue)) return;

        if (isChanged(direction, cardValue)) {
            String type = recognizeSwipe(direction, cardValue);
            if (type.length() > 0) {
                type = type.trim();
                if (type.length() == 0) return;

                markIfE(type);

                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = direction + "," + type;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Requests the end-of-round reset. ignoreFlag is set when a hand is taken and cleared here, so
     * repeated calls in one round only log "repeated". Queues are cleared before the message is
     * posted.
     */
    public void gameOver() {
        try {
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(tag, "gameOver = " );
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 " );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the round once remaining reaches 0, or drops below -4 after extra counts, and the
     * played cards plus the hand match the full per-rank count profile for the variant. The two
     * profiles differ only in their later positions, selected by recognizerType.
     */
    public void checkGameOver() {
        if (remaining == 0 || remaining < -4) {
            if (active) {
                boolean ret;
                if (recognizerType == 0) {
                    ret = ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0);
                } else {
                    ret = ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 1, 0);
                }
                if (ret) {
                    gameOver();
                }
            }
        }
    }

    /**
     * sourceKey comes from the "exec" intent extra. A value containing "十五张" or "15张" selects
     * 15-card hands, variant 1 and 45 cards (3 × 15); anything else selects 16-card hands, variant
     * 0 and 48 cards (3 × 16).
     */
    public void detectGameType() {
        Log.e("检测跑得快类型", sourceKey + "");
        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
            resultLength = 15;
            recognizerType = 1;
            remaining = 45;
            initialRemaining = 45;
        } else {
            resultLength = 16;
            recognizerType = 0;
            remaining = 48;
            initialRemaining = 48;
        }
    }

    /** 初始化所有视图组件 */
    public void initHelpers() {
        // Called only while cardRecorder is null, so the four views are built once per service
        // instance, using the recognizerType already set by detectGameType.
        cardRecorder = new CardCounterView(this);
        cardRecorder.resetCardCounts(recognizerType);
        cardRecorder.show();

        tableView = new CardRecorderView(this);
        tableView.resetWithVariant(true, recognizerType);
        tableView.show();

        leftPlayer = new RecordView(this);
        leftPlayer.show();

        rightPlayer = new RightCardView(this);
        rightPlayer.show();
    }

    /** 重置游戏状态 */
    public void resetGame() {
        // Unlike message 10002, this leaves textBuffer, ignoreFlag and hasEmark as they are; it
        // clears the queues and the hand-tracking fields through base-class resetState.
        clearAllQueues();
        resetState();
        ready = false;
        active = false;
        digitCodes = null;
        remaining = initialRemaining;
        pendingText = leftBuffer = aliasBuffer = "";
        leftLast = leftPrev2 = leftPrev = "";
        rightLast = rightPrev2 = rightPrev = "";

        cardRecorder.resetCardCounts(recognizerType);
        tableView.resetWithVariant(true, recognizerType);
        leftPlayer.clearText();
        rightPlayer.clearText();
    }

    /**
     * Only hides the four views; no tracking state changes.
     */
    public void pauseModules() {
        tableView.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        cardRecorder.hide();
    }

    public void resumeModules() {
        tableView.show();
        leftPlayer.show();
        rightPlayer.show();
        cardRecorder.show();
    }

    /** 清理资源 */
    public void releaseResources() {
        // rightPlayer is the last view made in initHelpers, so a non-null value means all four
        // exist for resetGame to use.
        if (rightPlayer != null) {
            resetGame();
        }

        // Screen capture is torn down reader first, then the virtual display, then the projection.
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

        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (tableView != null) {
            tableView.toggle();
        }
        if (leftPlayer != null) {
            leftPlayer.toggle();
        }
        if (rightPlayer != null) {
            rightPlayer.dismiss();
        }
        // Drops every pending message so no queued play or reset runs after the views are toggled
        // off.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    /**
     * The service runs only as a started service; binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        try {
            intent.getExtras();

            // The "exec" extra decides the variant; the "gdate" extra is passed to
            // AppActions.checkCardExpiry.
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");

            // detectGameType has to run before initHelpers and capture, because view resets and
            // hand-length checks read its values.
            detectGameType();
            startForegroundCapture();
            logScreenInfo();
            if (cardRecorder == null) {
                initHelpers();
            }
            createHandler();

            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            // Any failure while starting tears down capture and views, then stops services and
            // logs the exception text.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        return super.onStartCommand(intent, 1, startId);
    }
}
