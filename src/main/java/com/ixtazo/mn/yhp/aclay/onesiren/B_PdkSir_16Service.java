/*
 * Tracks the cards of a 15- or 16-card-hand game by turning recognized screen text into card
 * values and feeding them to four overlay views. Full-hand reads arrive through the one-argument
 * onResult and individual plays through the two-argument one. Both only post messages, so every
 * change to the views and counters runs inside the Handler callback, in the order the messages
 * were queued. State lives in fields shared with the parent service: active and ready gate plays,
 * cardsLeft counts down, and textBuffer and prefixBuffer collect card text. A round is cleared on
 * a 10002 or 10004 message or by resetRound, and readConfig must run before initComponents.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.cardcounter.CardCounterView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;

public class B_PdkSir_16Service extends LaySanService {

    private String tag = "B_PdkSir_16Service";
    private CardCounterView cardDeck;
    private CardRecorderView handView;
    private FourLeftCardView playRecorder;
    private VoutFourRightView bombRecorder;
    /**
     * Counts down by one for each card removed from cardDeck; checkGameOver only tests it when it
     * reaches zero.
     */
    private int cardsLeft = 48;
    /**
     * Value cardsLeft returns to on each reset; readConfig sets it to 45 or 48.
     */
    private int initialCardCount = 48;
    /**
     * Variant passed to handView.resetWithVariant on every reset after a round; the 10000 case
     * passes 0 directly.
     */
    private int startState = 0;


    public void initHandler() {

        Log.e("aaaaa","aaaaaa");

        // The callback runs on the thread whose Looper the Handler binds to; onStartCommand calls
        // initHandler, so that is the service's main thread.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    // Starts a round with the hand in msg.obj and sets ignoreFlag, so the next
                    // endGame call is allowed to post 10002.
                    case 10000://开始

                        AppActions.checkCardExpiry(appContext, sourceName);

                        ignoreFlag=true;

                        String hands = (String) msg.obj;
                        prefixBuffer = hands;
                        char[] handChars = hands.toCharArray();
                        int charLen = handChars.length;

                        ArrayList<Integer> dCodes = new ArrayList<>();

                        for (int i = 0; i < handChars.length; i++) {
                            int dd = ocrEngine.toCardValue(handChars[i]);
                            dCodes.add(dd);
                        }

                        // This is empty only when the hand string was empty, since each character
                        // adds exactly one value.
                        if (dCodes.size() == 0) {
                            return false;
                        }

                        String lef = "";
                        // The first hand after a reset removes every one of its cards from the
                        // deck, and its values are kept in digitCodes for later starts.
                        if (digitCodes == null) {
                            digitCodes = dCodes;
                            Iterator iterator = digitCodes.iterator();

                            while (iterator.hasNext()) {
                                int i = (int) iterator.next();
                                lef = lef + i + " ";
                                cardDeck.removeCard(i);
                                cardsLeft--;

                            }


                        } else {

                         // drop the cards already known from the previous hand
                         for (int i = 0; i < digitCodes.size(); i++) {
                          // Each remembered value cancels at most one equal entry, because of the
                          // break. For example, remembered [3,5] against new [3,5,9] leaves [9],
                          // so only one card is removed and cardsLeft drops by one.
                          int xx = digitCodes.get(i);
                            for (int j = 0; j < dCodes.size(); j++) {
                               int dd = dCodes.get(j);
                                if (xx == dd) {
                                    // Removes by index, because j is an int, which is the intended
                                    // entry.
                                    dCodes.remove(j);
                                    break;
                                }
                            }
                        }


                            Iterator iterator = dCodes.iterator();

                            while (iterator.hasNext()) {
                                int i = (int) iterator.next();
                                lef = lef + i + " ";
                                cardDeck.removeCard(i);
                                cardsLeft--;
                            }


                            Logger.logInfo(tag, "底牌" + lef);
                        }


                        handView.resetWithVariant(true,0);
                        handView.recordCards(hands);

                        Logger.logInfo(tag,"手牌："+hands +","+hands.length());
                        Logger.writeLog(  " StartS="+hands+", "+hands.length());
                        break;


                    case 10001:

                        // msg.obj is "position,content" as built by the two-argument onResult, so
                        // the text after the first comma is the cards and the text before it is
                        // the position.
                        String text = (String) msg.obj;

                        String content = text.substring(text.indexOf(",") + 1);
                     // textBuffer keeps every played card of the round, and checkGameOver and the
                     // 10002 log read it.
                     textBuffer = textBuffer + content;
                        char[] chars = content.toCharArray();
                        ArrayList<Integer> digits = new ArrayList<>();
                        for (int i = 0; i < chars.length; i++) {
                            int dd = ocrEngine.toCardValue(chars[i]);
                            digits.add(dd);

                        }

                        String chuPai = "";
                        for (int t : digits) {
                            chuPai = chuPai + t + " ";
                            cardDeck.removeCard(t);
                            cardsLeft--;
                        }


                        handView.recordCards(content);


						String pos0 = (String) msg.obj;
						String pos2 = pos0.substring(0, pos0.indexOf(","));



						char[] chars1 = content.toCharArray();
						ArrayList<String> digits1 = new ArrayList<>();
						for (int i = 0; i < chars1.length; i++) {
							String dd = ocrEngine.toCardLabel(chars1[i]);
     						digits1.add(dd);

						}

						String chuPai1 = "";
						for (String t : digits1) {
							chuPai1 = chuPai1 + t ;
						}



						// A play from position "pop" goes to the right-hand recorder, and any
						// other position goes to the left-hand one.
						if (pos2.equals("pop")){
							bombRecorder.appendLabel(chuPai1, pos2);

						}else {
							playRecorder.appendText(chuPai1, pos2);
						}



						Logger.writeLog("C_"+pos2+"="+chuPai1+", SY="+cardsLeft);
						Logger.logInfo(tag,pos2+"?出："+chuPai1+" ，余："+cardsLeft);


                        break;


                    // Ends the round by clearing every per-round field and view, so the next
                    // stable hand read starts a fresh round.
                    case 10002://结束

                        Logger.writeLog("Over"+",  Out="+textBuffer.length()+", "+textBuffer+"\n" );
                        Logger.logInfo(tag, "牌结束啦:: " +textBuffer.length()+"，"+ textBuffer);
                        active = false;
                        ready = false;
                        ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        // Restoring from initialCardCount keeps the 15- or 16-card mode chosen by
                        // readConfig.
                        cardsLeft = initialCardCount;

                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;

                        aliasBuffer = leftBuffer = pendingText = "";
                        leftPrev2 = leftPrev = leftLast = "";
                        rightPrev2 = rightPrev = rightLast = "";


                        lastText = "";
                        cardDeck.resetCardCounts(recognizerType);
                        handView.resetWithVariant(true,startState);
                        playRecorder.clearTexts();
                        bombRecorder.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();

						AppActions.checkCardExpiry(appContext ,sourceName);

                        break;


                    case 10003:

                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;


                    case 10004:

                        Logger.writeLog("NewGetBott "+"\n\r");

                        Logger.logInfo(tag, "获取底牌:: ");
                        // Clears the round like 10002 but sets enabled and ready to true; the
                        // chained assignment copies rightLast into leftLast and then into
                        // pendingText.
                        active = false;
                        digitCodes = null;
                        cardsLeft = initialCardCount;

                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        cardDeck.resetCardCounts(recognizerType);
                        handView.resetWithVariant(true,startState);
                        playRecorder.clearTexts();
                        bombRecorder.resetLabels();

                        break;
                }
                return false;


            }
        }

        );
    }


    /**
     * Treats a string as the player's hand once the same reading has been stable, and either
     * starts a round or ends the current one.
     */
    public void onResult(String text) {

        String text2 = text.replaceAll("E","");

        // Readings of eight characters or fewer, after the E characters are removed, are ignored
        // and leave the stability buffers untouched.
        if(text2.length()<=8){
            return;
        }

        boolean seq = false;//序列

        // the same hand has to be read on consecutive frames before it counts
        if (text2.length() == resultLength) {



            // Three equal reads of the expected length are needed. The first stores it in
            // aliasBuffer, the second in leftBuffer, and the third sets seq unless it equals
            // pendingText. A differing read of the same length starts the count over.
            if (aliasBuffer.equals(text2)) {
                if (leftBuffer.equals(text2)) {
                    if (!pendingText.equals(text2)) {
                        seq = true;
                    }

                } else {
                    leftBuffer = text2;
                }
            } else {
                aliasBuffer = text2;
            }
        }

         if (seq) {
            if (!active) {
                int v = text2.length();
                resultLength = v;
                active = true;
                // Storing the hand in pendingText stops the same stable hand from setting seq
                // again on later frames.
                pendingText = text2;

             markIfE(text2);

                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = text2;
                handler.sendMessage(msg);
            } else {
                // While a round is active, a different stable hand of the same length means a new
                // deal, so the current round is ended.
                if (text2.length() == resultLength) {
                    endGame();
                }
            }
        }


        // Logs each distinct reading only once, and never logs the hand that started the round.
        if (text2.equals(pendingText) || text2.equals(lastText)) {
            return;
        }

        String dd="sanDdz—FindSP："+text2+",newLen=" + text2.length() + ",BAK="+pendingText+",oldLen="+pendingText.length();
        Log.e("提示——",dd);
        Logger.writeLog(dd);
        lastText = text2;


    }


    /**
     * Accepts one recognized play at a position and queues it as a 10001 message. Plays are
     * dropped while no round is active or not ready, and when CardRules.isNewPlay rejects it given
     * leftBuffer and the text played so far.
     */
    public void onResult(String position, String content) {


        String filtered = content.replaceAll("E","");

        if (!active) {


            return;
        }

        if (!ready) {
            return;
        }

        if(CardRules.isNewPlay(leftBuffer,textBuffer, filtered))
        {

        }
        else {

            return;
        }

        // An empty result, or one that is only whitespace after trimming, is not a play, so no
        // message is posted.
        String recognized = recognizeSwipe(position, filtered);

        if(recognized.length() == 0){
            return;
        }

        String display = recognized.trim();
        if (display.length() == 0) {
           return;
        }

        markIfE(display);

        Message msg = Message.obtain();
        msg.what = 10001;
        msg.obj = position + "," + display;
        handler.sendMessage(msg);


    }

    /**
     * Only the first call after a 10000 start posts 10002; ignoreFlag is cleared here at once, so
     * repeat calls before the handler runs are only logged.
     */
    public void endGame() {
        try {

            if (ignoreFlag) {
                ignoreFlag=false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg0 = Message.obtain();
                msg0.what = 10002;
                handler.sendMessage(msg0);
            } else {

                Log.e(tag, "gameOver = 重复 ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Ends the round only while it is active and cardsLeft has reached zero. The played text plus
     * the starting hand must also satisfy the fourteen per-value counts passed to
     * hasAllCardCounts.
     */
    public void checkGameOver()
    {
        if (!(cardsLeft == 0 && active)){
            return;
        }


        if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer,
                            4, 4, 4, 4, 4, 4, 4,
                            4, 4, 1, 1, 1, 1, 0)) {
                        endGame();
                    }
    }


    public void initComponents() {
        // The deck view is reset with recognizerType, so readConfig has to have run first.
        cardDeck = new CardCounterView(this);
        cardDeck.resetCardCounts(recognizerType);
        cardDeck.show();

        handView = new CardRecorderView(this);
        handView.show();

        playRecorder = new FourLeftCardView(this);
        playRecorder.show();

        bombRecorder = new VoutFourRightView(this);
        bombRecorder.show();
    }


    /**
     * Clears the queues and inherited state, then every round field and all four views. Unlike
     * 10002, it also empties leftBuffer and aliasBuffer, so a hand must be read stable again from
     * scratch.
     */
    public void resetRound() {

        clearAllQueues();
        resetState();


        ready = false;
        active = false;
        digitCodes = null;
        cardsLeft = initialCardCount;

        pendingText = "";
        leftBuffer = "";
        aliasBuffer = "";
        leftLast = "";

        rightPrev2 = rightPrev = rightLast = leftPrev2 = leftPrev = "";

        cardDeck.resetCardCounts(recognizerType);
        handView.resetWithVariant(true,startState);
        playRecorder.clearTexts();
        bombRecorder.resetLabels();


    }

    public void pauseModules() {
        handView.hide();
        playRecorder.hide();
        bombRecorder.hide();
        cardDeck.hide();
    }

    public void resumeModules() {
        handView.show();
        playRecorder.show();
        bombRecorder.show();
        cardDeck.show();
    }

    public void shutdown() {


        // resetRound touches all four views, and initComponents creates bombRecorder last, so it
        // stands for all of them here.
        if (bombRecorder != null) {
            resetRound();
        }


        // Releases the capture chain: reader, then virtual display, then projection.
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

        if (cardDeck != null) {
            cardDeck.toggle();
        }
        if (handView != null) {
            handView.toggle();
        }
        if (playRecorder != null) {
            playRecorder.toggle();
        }
        if (bombRecorder != null) {
            bombRecorder.dismiss();
        }

        // Drops any queued 10000 to 10004 messages so none runs against views that were just
        // toggled or dismissed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }

    }


    public void readConfig() {
        Log.e("检测跑得快类型", "" + sourceKey);

        // A source key naming fifteen cards selects 15-card hands. The card total is three times
        // the hand length: 45 for 15, 48 for 16. A null sourceKey throws here, and the exception
        // is caught in onStartCommand.
        if (sourceKey.contains("十五张")||sourceKey.contains("15张")) {
            resultLength = 15;
            recognizerType = 1;
            cardsLeft = 45;
            initialCardCount = 45;
        } else {
            resultLength = 16;
            recognizerType = 0;
            cardsLeft = 48;
            initialCardCount = 48;
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is the service itself, and the 10000 and 10002 cases pass it to
        // AppActions.checkCardExpiry.
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);





        try {

            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");

            // readConfig runs before initComponents so the deck view is reset with the
            // recognizerType for this mode.
            readConfig();
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // The views are created only on the first start, and later starts reuse them.
            if (cardDeck == null) {
                initComponents();
            }
            startForegroundCapture();


            // Each start builds a new Handler, so messages posted afterwards go through this
            // callback.
            initHandler();


            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            // Any failure during startup tears the capture down, stops the services through
            // ServiceStopper2 and writes the exception to the log.
            shutdown();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
			Logger.writeLog("—异常关闭："+e+"\n\r");
        }

        // The service asks to be restarted with START_STICKY after the system kills it.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


}
