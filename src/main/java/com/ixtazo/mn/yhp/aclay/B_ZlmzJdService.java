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
 * Service that follows one game from screen text: it counts the player's own hand, the bottom
 * cards and the cards played by left and right, and shows them in four overlay views. All game
 * state is changed inside the handler messages.
 */
public class B_ZlmzJdService extends LaySanService {
    private String tag = "B_ZlmzJdService";



    private RightCardView rightPlayer; //右家
    private CardCounterView handManager;
    private CardRecorderView tableView; // 记牌器
    private RecordView leftPlayer; // 上家出了什么牌 左侧
    /**
     * Counts down by one for every card counted. detectGameType sets it to 48 or 45, and it can go
     * below zero.
     */
    private int remainingCards = 48; // 剩余牌数
    private int initialCards = 48;// 初始化

    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the looper of the calling thread, which is the thread running
        // onStartCommand, so each message case runs there one at a time. Returning false still
        // passes the message on to Handler.handleMessage.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    //开始
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char[] cardHistory = prefixBuffer.toCharArray();
                        int lenGth = cardHistory.length;
                        ArrayList<Integer> cardlist = new ArrayList<Integer>();
                        // For 18 or 19 characters, the character right after each 'E' is skipped:
                        // its own value is not added.
                        if (lenGth == 18 || lenGth == 19) {
                            for (int id = 0; id < lenGth; id++) {
                                cardlist.add(ocrEngine.toCardValue(cardHistory[id]));
                                if (cardHistory[id] == 'E') {
                                    id = id + 1;
                                }
                            }
                        } else {
                            for (char code : cardHistory) {
                                int card = ocrEngine.toCardValue(code);
                                cardlist.add(card);
                            }
                        }
                        if (cardlist.size() != 0) {
                            String selfCARD = "";
                            // The first non-empty list is taken as the hand. Any later one is
                            // compared against it to find the bottom cards.
                            if (digitCodes == null) {
                                digitCodes = cardlist;
                                for (int card : cardlist) {
                                    selfCARD = selfCARD + card + " ";
                                    handManager.removeCard(card);
                                    remainingCards = remainingCards - 1;
                                }
                                Logger.writeLog("：getSelfCARD:::" + selfCARD + ", " + cardlist.size());
                                Logger.logInfo(tag, "手牌：" + selfCARD + "," + cardlist.size());
                            } else {
                                //手牌去掉多余，剩下的
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int c1 = digitCodes.get(i);
                                    for (int j = 0; j < cardlist.size(); j++) {
                                        int c2 = cardlist.get(j);
                                        if (c1 == c2) {
                                            cardlist.remove(j);
                                            break;
                                        }
                                    }
                                }
                                //底牌
                                for (int card : cardlist) {
                                    selfCARD = selfCARD + card + " ";
                                    handManager.removeCard(card);
                                    remainingCards = remainingCards - 1;
                                }
                                Logger.logInfo(tag, "底牌" + selfCARD);
                            }
                            // The recorder is cleared and then filled from the whole prefixBuffer,
                            // so resending the hand does not count it twice there.
                            tableView.resetWithVariant(true, recognizerType);
                            tableView.recordCards(prefixBuffer);
                        }
                        break;
                    //其他人出牌
                    case 10001:
                        String cardText12 = (String) msg.obj;
                        // obj is "side,codes", as built in onCardPlayed. textBuffer keeps every
                        // played code until 10002 and feeds checkGameOver.
                        String cardCodes = cardText12.substring(cardText12.indexOf(",") + 1);
                        textBuffer = textBuffer + cardCodes;
                        String cardStringVal = "";
                        char[] cardHex = cardCodes.toCharArray();
                        ArrayList<Integer> cardArray = new ArrayList<>();
                        for (char charCode : cardHex) {
                            int intCode = ocrEngine.toCardValue(charCode);
                            cardArray.add(intCode);
                        }
                        for (int card : cardArray) {
                            cardStringVal = cardStringVal + card + " ";
                            handManager.removeCard(card);
                            remainingCards = remainingCards - 1;
                        }
                        tableView.recordCards(cardCodes);
                        String name2 = (String) msg.obj;
                        // 获取出牌人
                        String mat = name2.substring(0, name2.indexOf(","));
                        char[] cardHex2 = cardCodes.toCharArray();
                        ArrayList<String> name = new ArrayList<String>();
                        for (char ch : cardHex2) {//将字符转换为字符串便于显示
                            String cardName = ocrEngine.toCardName(ch);
                            name.add(cardName);
                        }
                        String cardStr = "";
                        for (String card : name) {
                            cardStr = cardStr + card;
                        }
                        Logger.writeLog("：出牌—" + cardStringVal + "，剩余：" + remainingCards);
                        // Only "left" and "right" are shown. Cards from any other side are still
                        // counted.
                        if (mat.equals("left")) {
                            leftPlayer.addRecord(cardStr, "left");
                        }
                        if (mat.equals("right")) {
                            rightPlayer.appendText(cardStr, "right");
                        }
                        Logger.logInfo(tag, mat + "?出牌：" + cardStr + " ，剩余：" + remainingCards);
                        break;
                    //牌结束
                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Clearing ignoreFlag makes further gameOver calls no-ops until the next
                        // 10000 sets it again.
                        ignoreFlag = false;
                        ready = false;
                        active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        handManager.resetCardCounts(recognizerType);
                        tableView.resetWithVariant(true, recognizerType);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);

                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    //获取底牌
                    case 10004:
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        // ready becomes true only here, and onCardPlayed ignores plays until it
                        // does.
                        ready = true;
                        enabled = true;
                        pendingText = leftLast = rightLast;
                        handManager.resetCardCounts(recognizerType);
                        tableView.resetWithVariant(true, recognizerType);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        break;

                }
                return false;
            }
        });
    }

    /**
     * 记牌-开始
     * 1. 手牌加入集合，加到记录牌
     *
     * @param str 手牌变化
     */
    public void onResult(String str) {
        // Any reading that contains 'E' becomes empty and fails the length check below.
        str = str.contains("E") ? "" : str;
        boolean handChange = false;
        // Debounce: the same full-length string must be read three times with no different
        // full-length reading in between. The first reading fills aliasBuffer, the second fills
        // leftBuffer, and the third is accepted if it differs from pendingText. Readings of any
        // other length are ignored.
        if (str.length() == resultLength && str.length() > 0) {
            boolean remember = aliasBuffer.equals(str);
            if (remember) {
                remember = leftBuffer.equals(str);
                if (remember) {
                    if (!pendingText.equals(str)) {
                        handChange = true;
                        Log.e("提示", "手牌更新");
                    }
                } else {
                    leftBuffer = str;
                }
            } else {
                aliasBuffer = str;
            }
        }
        if (handChange) {
            if (!active) {
                resultLength = str.length();  // 当前手牌数
                active = true;
                pendingText = str;
                Message message = Message.obtain();
                message.what = 10000;
                message.obj = str;
                handler.sendMessage(message);// 开始手牌更新
            } else {
                Logger.writeLog("新的手牌22：" + str + ",result=" + str.length() + ",SelfcardNum=" + resultLength);
                if (str.length() == resultLength) {
                    gameOver();
                }
            }
        }
        // Logs only when the reading changes, not on every frame.
        if (!str.equals(pendingText) && !str.equals(lastText)) {
            Logger.writeLog("PDK-FindSP：" + str + ",Len=" + str.length() + ",BAK=" + pendingText);
            lastText = str;
        }

    }

    public void onCardPlayed(String mat, String text) {
        //取出表面数字
        text = text.replaceAll("E", "");
        // Plays before 10004 (ready) or before the hand is taken (active) are dropped.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, text)) {
            String cardName = recognizeSwipe(mat, text);
            if (cardName.length() > 0) {
                cardName = cardName.trim();
                if (cardName.length() != 0) {
                    markIfE(cardName);
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = mat+","+cardName;
                    handler.sendMessage(message);
                }
            }
        }
    }

    public void gameOver() {
        try {
            // Only the first call after a hand start posts 10002, so repeated end signals reset
            // once.
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkGameOver() {
        // Checks only when the count reaches 0 or drops below -4, which leaves room for extra or
        // misread cards.
        if (remainingCards == 0 || remainingCards < -4) {
            if (active) {
                boolean finished;
                if (recognizerType == 0) {
                    // The 14 counts add up to 48 (11×4+3+1). The other set adds up to 45
                    // (10×4+3+1+1). Each matches initialCards for its type.
                    finished = ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 0);

                } else {
                    finished = ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 1, 1, 0);
                }
                if (finished) {
                    gameOver();
                }
            }
        }

    }

    public void detectGameType() {
        Log.e("检测跑得快类型", "" + sourceKey);
        // 15 or 16 cards each for self, left and right gives 45 or 48 cards. A null sourceKey
        // throws here and is handled by the catch in onStartCommand.
        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
            resultLength = 15;
            recognizerType = 1;
            int r = 45;
            remainingCards = r;
            initialCards = r;
        } else {
            resultLength = 16;
            recognizerType = 0;
            int r = 48;
            remainingCards = r;
            initialCards = r;
        }
    }

    /**
     * Must run after detectGameType, because the views are reset with recognizerType.
     */
    public void initPlayers() {
        handManager = new CardCounterView(this);
        handManager.resetCardCounts(recognizerType);
        handManager.show();
        tableView = new CardRecorderView(this);
        tableView.resetWithVariant(true, recognizerType);
        tableView.show();
        leftPlayer = new RecordView(this);
        leftPlayer.show();
        rightPlayer = new RightCardView(this);
        rightPlayer.show();
    }

    /**
     * Counts are restored to initialCards, so detectGameType must have run before this.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();
        ready = false;
        active = false;
        digitCodes = null;
        remainingCards = initialCards;
        pendingText = leftBuffer = aliasBuffer = "";
        leftLast = leftPrev2 = leftPrev = "";
        rightLast = rightPrev2 = rightPrev = "";
        handManager.resetCardCounts(recognizerType);
        tableView.resetWithVariant(true, recognizerType);
        leftPlayer.clearText();
        rightPlayer.clearText();
    }

    public void pauseGame() {
        tableView.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        handManager.hide();
    }

    public void resumeGame() {
        tableView.show();
        leftPlayer.show();
        rightPlayer.show();
        handManager.show();
    }

    /**
     * resetGame still uses the views, so it runs before they are removed. Messages still pending
     * are dropped after the views go.
     */
    public void releaseResources() {
        if (rightPlayer != null) {
            resetGame();
        }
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

        if (handManager != null) {
            handManager.toggle();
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
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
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
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            // Order matters: the game type sets recognizerType and the counts that initPlayers
            // uses, and the handler is created last.
            detectGameType();//游戏类型
            startForegroundCapture(); // 前台启动
            logScreenInfo();  //输出分辨率信息
            if (handManager == null) {
                initPlayers(); //初始化
            }
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" +sourceName);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
