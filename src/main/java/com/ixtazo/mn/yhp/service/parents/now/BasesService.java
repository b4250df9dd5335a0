/*
 * Card-tracking service built on ParentService. onStartCommand reads the "exec" and "gdate"
 * extras, logs the screen ratios, creates the four overlay trackers once, builds the recognizer
 * and the foreground notification, and then creates the Handler. The Handler's callback handles
 * round events by message code. 10004 and 10002 reset round state, 10000 and 9999 record hands,
 * and 10001 records a played group. Each card value counted is taken off the card tray and off
 * remainingCards, which starts at 108. resetGame clears the round; releaseResources, called from
 * onDestroy, also tears down capture and the overlays.
 */
package com.ixtazo.mn.yhp.service.parents.now;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.ParentService;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardTrayHorizontal;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BasesService extends ParentService {

    private CardTrayHorizontal cardCounter;
    private CardCounterView cardPanel;
    private FourLeftCardView playRecorder;
    private VoutFourRightView popRecorder;
    private Handler handler;

    private Context appContext;
    private String logTag = "BaseSkService";//日志标签

    private boolean started=false;
    /**
     * Counts down from 108 as cards are seen, and is set back to totalCards by each reset.
     */
    private int remainingCards = 108;
    private int totalCards = 108;

    private int turnIndex = 0;
    private String gameDate;
    private int gameType = 1;//游戏类型

    private int highlightColor = 0xe6e4e3;//特殊颜色
    private int whiteColor = 0xFFFFFF;//白色

    //接收信息
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {


                switch (msg.what) {

                    //获取底牌
                    case 10004: {
                        // Bottom cards: clears the counted hands and played cards and redeals the
                        // tray, so the next 10000 message counts the full hand again. It also sets
                        // bottomCardsReady and selfTurn.
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(logTag, "获取底牌:: ");
                        roundActive = false;
                        myCardValues = null;//本方手牌置空
                        popCardValues = null;
                        remainingCards = totalCards;//剩余牌108
                        outCards = "";
                        hasEMarker = false;
                        bottomCardsReady = true;
                        selfTurn = true;
                        // Chained assignment: leftCurrent and lastRecord both get rightCurrent.
                        // resetCardStrings below clears leftCurrent again, so only lastRecord
                        // keeps the right region's last accepted cards for checkSameRound to
                        // compare against.
                        lastRecord =leftCurrent=rightCurrent;
                        cardCounter.dealCards(gameType);//重新发牌
                        cardPanel.reset(true);//清空记牌器
                        playRecorder.clearTexts();//清空出牌区域
                        popRecorder.resetLabels();//清空弹出区域
                        resetCardStrings();
                        break;
                    }


                    //牌局结束
                    case 10002: {

                        // Round end: a fuller reset than 10004. It also clears both hand strings,
                        // turnIndex, bottomCardsReady, the pending and sent commands and
                        // lastCards, then runs the expiry check against gameDate.
                        Logger.writeLog("：牌结束啦， 出牌：" + outCards.length() + "，" + outCards+"\n");
                        Logger.logInfo(logTag, "牌结束啦:: " + outCards.length() + "，" + outCards);

                        playing = false;
                        roundActive = false;//游戏结束
                        selfTurn = false;//不是自己出牌的
                        myCardsReady = false;//手牌
                        popCardValues = myCardValues = null;//本方手牌置空
                        popCards = myCards = "";//本方手牌置空
                        remainingCards = totalCards;//剩余牌108
                        outCards = "";
                        hasEMarker = false;
                        turnIndex = 0;
                        bottomCardsReady = false;
                        pendingCmd = lastSent = lastRecord = "";
                        resetCardStrings();
                        cardCounter.dealCards(gameType);//重新发牌
                        cardPanel.reset(true);//清空记牌器
                        playRecorder.clearTexts();//清空出牌区域
                        popRecorder.resetLabels();//清空弹出区域
                        lastCards = "";
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    }

                    //牌值扫描
                    case 10003: {
                        Logger.logInfo(logTag, "牌值扫描:: ");
                        break;
                    }

                    //本方手牌
                    case 10000: {
                        AppActions.checkCardExpiry(appContext, gameDate);
                        myCardsReady = true;

                        String recvData = (String) msg.obj;

                        myCards = recvData;//我的手牌


                        String thisValue = "";
                        char[] thisChars = recvData.toCharArray();
                        int thisl = thisChars.length;
                        ArrayList<Integer> thisArray = new ArrayList<>();
                        // For 18 or 19 characters, an 'E' is converted and the character after it
                        // is skipped, so a 19-character string with one 'E' gives 18 values.
                        // Strings of other lengths convert every character.
                        if (thisl == 18 || thisl == 19) {
                            for (int index = 0; index < thisl; ++index) {
                                int thisVal = cardMatcher.toCardValue(thisChars[index]);
                                thisArray.add(thisVal);
                                if (thisChars[index] == 'E') {
                                    ++index;
                                }
                            }
                        } else {
                            for (char thisChar : thisChars) {
                                int thisVal = cardMatcher.toCardValue(thisChar);
                                thisArray.add(thisVal);
                            }
                        }

                        // With no values, the callback returns false early. myCards and
                        // myCardsReady are already updated, but the tray, counters and panels stay
                        // as they were.
                        if (thisArray.size() == 0) {
                            return false;
                        }

                        // First hand of the round: every value is taken off the tray and off
                        // remainingCards.
                        if (myCardValues == null) {
                            myCardValues = thisArray;
                            for (int val : thisArray) {
                                thisValue += val + " ";
                                cardCounter.removeCard(val);
                                --remainingCards;
                            }

                            Logger.writeLog("：getSelfCARD:::" + thisValue+ ", " + thisArray.size());
                            Logger.logInfo(logTag, "手牌：" + thisValue + "," + thisArray.size());

                        } //底牌了-手牌+底牌
                        else {

                            //和上次比较--去除交集
                            for (int lastIndex = 0; lastIndex < myCardValues.size(); ++lastIndex) {
                                int lastVal = myCardValues.get(lastIndex);
                                for (int thisIndex = 0; thisIndex < thisArray.size(); ++thisIndex) {
                                    int thisVal = thisArray.get(thisIndex);
                                    if (lastVal == thisVal) {
                                        // remove(int) removes by index, and the break lets each
                                        // previous value cancel at most one new entry.
                                        thisArray.remove(thisIndex);
                                        break;
                                    }
                                }
                            }

                            // Only the leftovers are counted. Example: a previous hand [3, 4, 5]
                            // and a new one [3, 4, 5, 9, 9] leave [9, 9], so remainingCards drops
                            // by 2.
                            for (int val : thisArray) {
                                thisValue += val + " ";
                                cardCounter.removeCard(val);
                                --remainingCards;
                            }

                            Logger.logInfo(logTag, "底牌" + thisValue);

                        }

                        // The panel is rebuilt from the whole received string, not only from the
                        // new cards.
                        cardPanel.reset(true);//清空
                        cardPanel.recordCardString(recvData);//记录
                        playRecorder.appendText(cardMatcher.normalizeOcrText(recvData), "mySp");
                        break;
                    }

                    //对家手牌
                    case 9999: {

                        String recvData = (String) msg.obj;
                        popCards = recvData;

                        String popValue = "";
                        char[] chars = recvData.toCharArray();
                        int charsLen = chars.length;
                        ArrayList<Integer> values = new ArrayList<>();
                        if (charsLen == 18||charsLen==19) {
                           for(int index=0;index<charsLen;++index){
                               values.add(cardMatcher.toCardValue(chars[index]));
                               if(chars[index]=='E'){
                                   ++index;
                               }
                           }
                        } else {
                            for (char singleChar : chars) {
                                int cardValue = cardMatcher.toCardValue(singleChar);
                                values.add(cardValue);
                            }
                        }
                        if (values.size() == 0) {
                            return false;
                        }
                        // Only the first pop hand of a round is counted; later ones only refresh
                        // the panels. popCardValues is cleared by 10004, 10002 and resetGame.
                        if (popCardValues == null) {
                            popCardValues = values;
                            for (int cardValue : values) {
                                popValue += cardValue + " ";
                                cardCounter.removeCard(cardValue);
                                --remainingCards;
                            }

                            Logger.writeLog("：getPopspcards:::" + popValue+ ", " + values.size() );
                            Logger.logInfo(logTag, "对家手牌手牌：" + popValue + "," + values.size());

                        }
                        cardPanel.reset(true);
                        cardPanel.recordCardString(recvData);//记录
                        playRecorder.appendText(cardMatcher.normalizeOcrText(recvData), "popSp");
                        break;
                    }

                    //出牌，格式为“位置,牌”
                    case 10001: {

                        // msg.obj has the form "position,cards"; for "left,55" the position is
                        // "left" and the cards are "55". The string has to contain a comma, or the
                        // position substring(0, -1) throws.
                        String voutCard = (String) msg.obj;
                        voutCard = voutCard.substring(voutCard.indexOf(",") + 1);
                        String position = ((String) msg.obj).substring(0, ((String) msg.obj).indexOf(","));

                        //记录出去的牌---总量统计
                        outCards += voutCard;

                        // Unlike the hand messages, here every character counts as one card, with
                        // no 'E' skipping; outCards above is what nextCommand checks the "E" count
                        // against.
                        char[] voutCards = voutCard.toCharArray();//牌value
                        ArrayList<Integer> voutArray = new ArrayList<>();
                        for (char voutChar : voutCards) {
                            int voutVal = cardMatcher.toCardValue(voutChar);
                            voutArray.add(voutVal);
                        }

                        //记牌过程--日志记录
                        String voutValue = "";
                        for (int val : voutArray) {
                            voutValue += val + " ";
                            cardCounter.removeCard(val);
                            --remainingCards;
                        }

                        cardPanel.recordCardString(voutCard);//记录

                        char[] cards = voutCard.toCharArray();
                        ArrayList<String> cardStrs = new ArrayList<>();
                        for (char m : cards) {
                            String name = cardMatcher.toCardName(m);
                            cardStrs.add(name);
                        }

                        String cardNames = "";
                        for (String name : cardStrs) {
                            cardNames += name;
                        }

                        Logger.writeLog("：出牌—" + voutValue + "，剩余：" + remainingCards);

                        // The "pop" position goes to the right overlay; any other position goes to
                        // the left overlay, with the position as its key.
                        if (position.equals("pop")) {
                            popRecorder.appendLabel(cardNames, "pop");
                        } else {
                            playRecorder.appendText(cardNames, position);
                        }

                        Logger.logInfo(logTag, position + "?出牌：" + cardNames + " ，剩余：" + remainingCards);

                        break;

                    }

                }
                // Returning false lets Handler.handleMessage run as well, and the plain Handler's
                // version does nothing.
                return false;
            }
        });

    }

    /**
     * Each overlay gets this service as its Context, and the tray is dealt for gameType before it
     * is shown. onStartCommand calls this only while cardCounter is null.
     */
    public void initTrackers() {
        cardCounter = new CardTrayHorizontal(this);
        cardCounter.dealCards(gameType);
        cardCounter.show();

        cardPanel = new CardCounterView(this);
        cardPanel.show();

        playRecorder = new FourLeftCardView(this);
        playRecorder.show();

        popRecorder = new VoutFourRightView(this);
        popRecorder.show();
    }

    /**
     * Needs initTrackers to have run, since it redeals and clears all four overlays. hasEMarker
     * and bottomCardsReady are left as they are.
     */
    public void resetGame() {

        clearAllQueues();
        clearRoundState();

        selfTurn = false;
        roundActive = false;//游戏结束
        playing=false;
        myCardValues = null;
        popCardValues=null;
        remainingCards = totalCards;//剩余牌108
        rightCurrent=leftCurrent=lastRecord=lastOpponent="";

        cardCounter.dealCards(gameType);//重新发牌
        cardPanel.reset(true);//清空记牌器
        playRecorder.clearTexts();//清空出牌区域
        popRecorder.resetLabels();//弹出清空
    }

    /**
     * First resets the round. It then closes the reader, releases the virtual display and stops
     * the projection, nulling each, so a later captureScreen returns null. Finally it hides the
     * overlays, drops pending handler messages and leaves the foreground, so initTrackers and
     * initHandler must have run.
     */
    public void releaseResources() {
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

        cardCounter.toggle();
        cardPanel.toggle();
        playRecorder.toggle();
        popRecorder.dismiss();
        handler.removeCallbacksAndMessages(null);
        foregroundNotifier.stopForegroundService(this);
    }


    /**
     * Clears everything resetCardStrings clears, plus the pending, sent and record commands,
     * selfTurn and roundActive, the own hand and outCards.
     */
    private void clearRoundState() {
        pendingCmd = lastSent = lastRecord = "";

        leftCurrent = "";
        leftPrevCheck = "";
        leftPrev = "";

        rightCurrent = "";
        rightPrevCheck = "";
        rightPrev = "";

        lastOpponent = "";
        lastMine = "";

        prevCmd = "";

        popCurrent = "";
        popPrevCheck = "";
        popPrev = "";

        selfTurn = false;
        roundActive = false;
        myCardValues = null;
        myCards = "";

        outCards = "";

    }

    public void logStartupInfo() {
        // Both screen fields must be set: with both at 0 the ratio is NaN and new BigDecimal
        // throws NumberFormatException. Example: 2340 / 1080 = 2.1666 rounds to 2.167.
        double aspectRatio = (double) screenHeight / screenWidth;
        double calcScale = new BigDecimal(aspectRatio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        heightRatio = (double) screenHeight / refHeight;
        widthRatio = (double) screenWidth / refWidth;
        String sessionInfo = "启动：" + SessionInfo.describe() +"：类型—"+gameType+ "，分辨=" + screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + calcScale;
        Logger.writeLog(sessionInfo);
        Logger.logError("记牌器", sessionInfo);
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is the context that checkCardExpiry later receives; the foreground
        // notification is posted as soon as the service is created.
        appContext = this;
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down capture, the overlays and the handler; see releaseResources for what has to
        // exist first.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent; exec and gdate then keep their earlier values.
        if (intent != null) {
            intent.getExtras();
            execCommand = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
        }

        // Trackers and cardMatcher must exist before initHandler, because its cases use them. Each
        // start call builds cardMatcher anew; the trackers only the first.
        logStartupInfo();
        if (cardCounter == null) {
            initTrackers();
        }
        initServices();
        initHandler();

        Log.e(logTag, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);

        // The returned value comes from Service's default, which is START_STICKY on current
        // targets; the START_STICKY argument here only fills the flags parameter.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


}
