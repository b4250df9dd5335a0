/*
 * Tracks the cards of one game round from text recognized on screen and shows the result in four
 * overlay views. onResult accepts the hand string only after repeated identical readings, and
 * onData accepts play strings. Both post numbered messages to handler2, whose callback lowers
 * remainingCards, updates the card views and logs. endGame and requestBottomCards post the reset
 * messages. Counters and flags such as remainingCards, digitList, textBuffer, resultBuffer,
 * running, ready and flagZ are shared between the posting methods and the callback. onStartCommand
 * must run initComponents and initHandler before any reading arrives, since both posting paths use
 * handler2 and the views.
 */
package com.ixtazo.mn.yhp.aclay.wuren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.cardcounter4.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter4.CardTrackerView;
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs only as a started service: onBind throws, and onStartCommand reads its settings from the
 * intent extras.
 */
public class B_BaohuangqdService extends LayWuService {

    private  String TAG = "B_BaohuangqdService";

    /**
     * The four views are null until initComponents runs, which is why resetGame and
     * releaseResources check them for null.
     */
    private CardTrackerView cardDeck;
    private CardCounterView cardRecord;
    private WideLeftCardView leftSeatPlayer;
    private WideRightCardView rightSeatPlayer;
    /**
     * Rebuilt by initHandler on every onStartCommand; onResult, onData, requestBottomCards and
     * endGame all call sendMessage on it, so they must not run before the first start command.
     */
    private Handler handler2;
    /**
     * Taken from the "gdate" extra and passed to AppActions.checkCardExpiry when a hand arrives
     * and when a round ends.
     */
    private String gameDate;
    /**
     * Set to the service itself in onCreate.
     */
    private Context context;
    private boolean paused = false;

    //---------------------------------------游戏参数----------------------------------------------------------》》》》》》》》》

    private boolean roundActive = true;
    /**0设置,系统初始*/
    private int initialCardCount =216;
    /**0设置,剩余牌数*/
    protected int remainingCards = 216;
    /**
     * Only reset to 0 at the end of a round.
     */
    private int turnCount = 0;
    /**0设置,牌盒类型*/
    private int startMode = 1;
    private int colorNormal =15131875;
    private int colorWhite = 16777215;

    protected int threshold3 = 80;
    //---------------------------------------游戏参数----------------------------------------------------------《《《《《《《
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Built without an explicit Looper, so it binds to the calling thread; onStartCommand runs
        // on the main thread, so the callback can update the views. Each case handles one message
        // code posted from the methods below.
        handler2 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    // The first 10000 after a reset stores its cards as the hand in digitList. Any
                    // later 10000 while digitList is set is treated as hand plus extra cards: each
                    // hand value removes one equal value, and only the leftovers are counted.
                    // Example: digitList [3,3,5] and a new reading [3,3,5,7,9] leave [7,9], so
                    // remainingCards drops by 2.
                    case 10000: {
                        AppActions.checkCardExpiry(context,gameDate);
                        // Arms endGame, which does nothing while flagZ is false.
                        flagZ =true;
                        //手牌
                        String vlin = (String) msg.obj;
                        // Keeps the latest hand string; CardRules.isNewPlay in onData and
                        // checkEndOfRound both read it.
                        resultBuffer = vlin;
                        char[] arqr = vlin.toCharArray();
                        int qrlen = arqr.length;
                        ArrayList<Integer> cardNumList = new ArrayList<Integer>();
                        char[] chars = arqr;
                        int count = chars.length;
                        for (int idx = 0; idx < count; ++idx) {
                            char c = chars[idx];
                            cardNumList.add(ocrHelper.toCardValue(c));
                        }
                        // A reading that yields no characters updates nothing, not even the views.
                        if (cardNumList.size() != 0) {
                            String cardSrc = "";
                            if (digitList == null) {
                                // The same list is kept, so later readings are compared against
                                // exactly these values.
                                digitList = cardNumList;
                                Iterator dl = cardNumList.iterator();
                                while (dl.hasNext()) {
                                    int card = (Integer) dl.next();
                                    cardSrc += card + " ";
                                    cardDeck.decrementCount(card);
                                    remainingCards--;//游戏参数
                                }


                                Logger.writeLog("：getSelfCARD:::" + cardSrc + ", " + cardNumList.size());
                                Logger.logInfo(TAG, "手牌：" + cardSrc + "," + cardNumList.size());
                            } else {

                                // 去掉已记录的手牌，剩下的即为底牌
                                for (int i = 0; i < digitList.size(); i++) {
                                    int dc = digitList.get(i);
                                    for (int j = 0; j < cardNumList.size(); j++) {
                                        if (dc == cardNumList.get(j)) {
                                            // j is an int, so this removes by index; the break
                                            // removes only one copy per hand card, so duplicates
                                            // are matched one for one.
                                            cardNumList.remove(j);
                                            break;
                                        }
                                    }
                                }


                                Iterator restIterator = cardNumList.iterator();
                                while (restIterator.hasNext()) {
                                    int card = (Integer) restIterator.next();
                                    cardSrc += card + " ";
                                    cardDeck.decrementCount(card);
                                    remainingCards--;//游戏参数
                                }



                                Logger.logInfo(TAG, "底牌" + cardSrc);
                            }

                            // The views get the whole string, not just the leftovers, while the
                            // deck count above only lost the new cards.
                            cardRecord.reload(true);
                            cardRecord.countCards(vlin);
                            leftSeatPlayer.appendText(ocrHelper.normalizeOcrText(vlin), "mySp");
                        }

                        break;
                    }
                    // msg.obj is "pos,cards" as built in onData; the player is everything before
                    // the first comma and the cards everything after it.
                    case 10001: {
                        //出牌
                        String str = (String) msg.obj;
                        String cc = str.substring(str.indexOf(",") + 1);//牌值
                        String pk = str.substring(0, str.indexOf(","));//出牌玩家

                        //======for循环 记牌====↓====
                        textBuffer += cc;
                        String nums = "";
                        char[] chars = cc.toCharArray();
                        int count = chars.length;
                        List<Integer> numlist = new ArrayList<Integer>();

                        for (int idx = 0; idx < count; idx++) {
                            char c = chars[idx];
                            numlist.add(ocrHelper.toCardValue(c));
                        }

                        Iterator dl = numlist.iterator();
                        while (dl.hasNext()) {
                            int card = (int) dl.next();
                            nums += card + " ";
                            cardDeck.decrementCount(card);
                            remainingCards--;//游戏参数
                        }

                        // Each played card lowers remainingCards by one, so a play of three
                        // characters subtracts 3.
                        cardRecord.countCards(cc);
                        //======for循环 记牌====↑====

                        char[] chars2 = cc.toCharArray();
                        List<String> numlist2 = new ArrayList<String>();

                        for (char c : chars2) {
                            numlist2.add(ocrHelper.toCardName(c));
                        }

                        String cnls = "";
                        Iterator iterator = numlist2.iterator();
                        while (iterator.hasNext()) {
                            String card = (String) iterator.next();
                            cnls += card;
                        }



                        Logger.writeLog("：出牌—" + nums + "，剩余：" + remainingCards);
                        // "pop" and "left" go to the left view, while "right", "popr" and any
                        // other player go to the right view; "popr" is shown there under the "pop"
                        // tag.
                        if (pk.equals("pop")) {
                            leftSeatPlayer.appendText(cnls, "pop");
                        } else if (pk.equals("left")) {
                            leftSeatPlayer.appendText(cnls, "left");
                        } else if (pk.equals("right")) {
                            rightSeatPlayer.appendText(cnls, "right");
                        } else if(pk.equals("popr")){
                            rightSeatPlayer.appendText(cnls, "pop");
                        }else {
                            rightSeatPlayer.appendText(cnls, pk);
                        }
                        Logger.logInfo(TAG, pk + "?出牌：" + cnls + " ，剩余：" + remainingCards);

                        break;
                    }

                    // Ends the round: clears every flag, buffer and key back to the start state
                    // and refreshes the views, so the next valid hand reading starts a new round.
                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + textBuffer.length() + "，" + textBuffer + "\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        ready = running = flagAR =  flagZ =false ;
                        // With digitList null, the next 10000 is recorded as a new hand.
                        digitList = digitListB = null;
                        resultBuffer =  extraText ="";
                        remainingCards = initialCardCount;
                        textBuffer = expectedText = prefixA = prefixB  = "";
                        turnCount = 0;
                        flagX =sawE  = false;
                        resetInputState();
                        cardDeck.setDeckType(startMode);
                        cardRecord.reload(true);
                        leftSeatPlayer.clearText();
                        rightSeatPlayer.resetText();
                        recognizedText = extraKey = "";

                        AppActions.checkCardExpiry(context,gameDate);
                        break;
                    }
                    // Posted by requestBottomCards: clears the count and views like 10002, but
                    // sets ready and flagX and copies lastRightKey into expectedText and lastKey
                    // instead of clearing them.
                    case 10004: {
                        //准备
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        running  =false;
                        ready = true;
                        digitList = null;
                        remainingCards = initialCardCount;
                        textBuffer = "";
                        sawE = false;
                        flagX = true;
                        expectedText = lastKey = lastRightKey;
                        cardDeck.setDeckType(startMode);
                        cardRecord.reload(true);
                        leftSeatPlayer.clearText();
                        rightSeatPlayer.resetText();
                        extraKey =  "";
                        resetInputState();
                        break;
                    }
                    // Only logs; the break after the block ends the case.
                    case 10003: {
                        Logger.logInfo(TAG, "牌值扫描:: ");
                    }
                    break;
                    default:
                        break;
                }

                // Returning false lets the Handler's own handleMessage run after the callback.
                return false;
            }
        });
    }




    /**
     * Only readings of length 43 or 44 are considered; anything else is dropped before any state
     * changes.
     */
    public void onResult(String cardDataA){
        if (cardDataA.length() < 43 || cardDataA.length() > 44) {
            return ;
        }

        // 同一结果需连续识别到才算有效
        boolean isValid;
        // A reading becomes valid once both prefixB and prefixA hold it and it differs from
        // expectedText. From a clean start, reading X three times in a row gives: first call
        // stores prefixB, second stores prefixA, third is valid.
        if (prefixB.equals(cardDataA)) {
            if (this.prefixA.equals(cardDataA)) {
                if (!this.expectedText.equals(cardDataA)){
                    isValid = true;
                } else {
                    isValid = false;
                }
            } else {
                this.prefixA = cardDataA;
                isValid = false;
            }
        } else {
            prefixB = cardDataA;
            isValid = false;
        }

        if(isValid){
            // While not running, a valid reading starts the round: expectedText stops the same
            // string from firing again, and 10000 records it as the hand. While running, a new
            // valid reading ends the round if it passes matchesInputLength and fails isValidCode.
            if(!running){
                inputLength = cardDataA.length();
                running = true;
                expectedText = cardDataA ;
                markEFound(cardDataA);
                Message msg1 = Message.obtain();
                msg1.what = 10000;
                msg1.obj = cardDataA;
                handler2.sendMessage(msg1);
                if(cardDataA.length() ==27){
                    setGameStarted(true);
                }
            } else {
                if(matchesInputLength(cardDataA, 43, 44) && !isValidCode(cardDataA, 43, 44)){
                    endGame();
                }
            }
        }

        // Logs each reading that differs from both the accepted string and the last logged one, so
        // a string repeated many times is logged once.
        if (!cardDataA.equals(this.expectedText) && !cardDataA.equals(this.extraKey)) {
            String stepText = "siDdz—FindSP：" + cardDataA + ",newLen=" + cardDataA.length() + ",BAK=" + expectedText + ",oldLen=" + this.expectedText.length();
            Log.e("提示——", stepText);
            Logger.writeLog(stepText);
            this.extraKey = cardDataA;
        }
    }

    /**
     * A play is handled only when CardRules.isNewPlay reports it as new; repeats are only logged.
     * A five-character play is first normalized through CardCodes, and nothing is posted if
     * processInputKey returns an empty string.
     */
    public void onData(String pos, String cards){
        boolean b =  CardRules.isNewPlay( resultBuffer, textBuffer,cards);
        if(b){
            if(cards.length() ==5){
                cards = CardCodes.normalize(cards);
            }
            String validText = processInputKey(pos, cards);
            if(validText.length()>0){
                Log.e("出牌", "玩家=" + pos + "， 出牌" + cards);
                markEFound(validText);
                Message msg2 = Message.obtain();
                msg2.what = 10001;
                msg2.obj = pos + "," + validText;
                handler2.sendMessage(msg2);
            }
        }else {

            String repeat = "—重复预测：牌值="+cards;
            Logger.writeLog(repeat);
            Log.e("qdbh重复预测", "牌值="+cards);
        }
    }

    /**
     * Only true triggers anything; false is ignored.
     */
    public void setGameStarted(boolean started){
        if(started){
            requestBottomCards();
        }
    }

    /**
     * The ready flag limits this to one 10004 until something clears ready. The sleep blocks the
     * calling thread for one second before posting, and any exception there is printed and
     * swallowed.
     */
    public void requestBottomCards(){
        try {
            if(!ready){
                ready = true;
                running = false;
                Thread.sleep(1000);
                Message msg3 = Message.obtain();
                msg3.what = 10004;
                handler2.sendMessage(msg3);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * flagZ is set by each hand message, so only the first endGame after a hand posts 10002; later
     * calls only log.
     */
    public void endGame(){
        try {
            if (flagZ){
                roundActive = false;
                flagZ =false;
                clearAllQueues();
                Log.e(TAG, "gameOver = ");
                Message msg3 = Message.obtain();
                msg3.what = 10002;
                handler2.sendMessage(msg3);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }






    /**
     * Ends the round only when remainingCards is zero, a round is running, and the played text
     * plus hand text pass hasAllCardCounts. Its fourteen counts add up to 216, the same as
     * initialCardCount.
     */
    public void checkEndOfRound(){
        String d = textBuffer + resultBuffer;
        if(this.remainingCards == 0 && this.running && this.ocrHelper.hasAllCardCounts(d, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)){
            endGame();
        }
    }



    /**
     * Called from onStartCommand only while cardDeck is null, so the views are built once per
     * service instance.
     */
    public void initComponents(){
        this.cardDeck = new CardTrackerView(this);
        this.cardDeck.setDeckType(this.startMode);
        this.cardDeck.show();
        this.cardRecord = new CardCounterView(this);
        this.cardRecord.show();
        this.leftSeatPlayer = new WideLeftCardView(this);
        this.leftSeatPlayer.show();
        this.rightSeatPlayer = new WideRightCardView(this);
        this.rightSeatPlayer.show();
    }

    /**
     * Safe to call before initComponents, which matters because releaseResources calls it on the
     * failed-start path.
     */
    public void resetGame(){
        clearAllQueues();
        this.resetAllState();
        this.ready = false;
        running = false;
        flagAR = false;
        digitList = null;
        digitListB = null;
        remainingCards = initialCardCount;
        lastRightKey = lastKey = expectedText = pendingKeyA = "";
        if (cardDeck != null) cardDeck.setDeckType(this.startMode);
        if (cardRecord != null) cardRecord.reload(true);
        if (leftSeatPlayer != null) leftSeatPlayer.clearText();
        if (rightSeatPlayer != null) rightSeatPlayer.resetText();
    }

    /**
     * No null checks here, so this and resumeModules require initComponents to have run.
     */
    public void pauseModules(){
        cardRecord.hide();
        leftSeatPlayer.hide();
        rightSeatPlayer.hide();
        cardDeck.hide();
    }

    public void resumeModules(){
        cardRecord.show();
        leftSeatPlayer.show();
        rightSeatPlayer.show();
        cardDeck.show();
    }

    /**
     * Resets game state first, then frees the capture objects. Each field is nulled after release,
     * so a second call, for example from onDestroy after a failed start, skips them. Removing all
     * callbacks and messages stops queued 10000 to 10004 messages from touching the views
     * afterwards.
     */
    public void releaseResources(){
        this.resetGame();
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
        if (cardDeck != null) cardDeck.toggle();
        if (cardRecord != null) cardRecord.toggle();
        if (leftSeatPlayer != null) leftSeatPlayer.toggle();
        if (rightSeatPlayer != null) rightSeatPlayer.dismiss();
        if (handler2 != null) handler2.removeCallbacksAndMessages(null);
        if (this.notifHelper != null) this.notifHelper.stopForegroundService(this);
    }






    /**
     * Binding is not supported; clients must use startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The service itself becomes the context used for the expiry checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        Log.e(TAG, "onCreate");
    }
    /**
     * Calling releaseResources here stops capture and the foreground notification with the
     * service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseResources();
    }

    /**
     * Any exception during setup, including a null intent, releases everything, stops the services
     * through ServiceStopper2 and logs the cause. super.onStartCommand runs twice; the value of
     * the second call, made with flags 1, is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG," onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent,flags,startId);
        try {
            channelKey = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            stateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();

            // Views survive repeated start commands, but initServices and initHandler run again
            // each time.
            if (cardDeck == null) {
                initComponents();
            }
            initServices();
            initHandler();



            Log.e(TAG, "onStartCommand，stringVal=" + channelKey + "，gtimes="+gameDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }

        return super.onStartCommand(intent,1,startId);//flags
    }
}
