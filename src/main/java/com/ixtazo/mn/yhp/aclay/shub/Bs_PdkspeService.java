/*
 * Runs as an Android service that turns recognized card text into counts on three overlay views.
 * handleSelfCards and handleRegionCards filter text from the caller and post numbered messages to
 * mainHandler: 10000 for the hand, 10001 for a played group, 10002 for round end and 10004 to
 * re-arm. The handler callback then updates sCard, the recorder and the views. sCard starts at
 * tCard and drops by one per counted card. checkEndOfRound and a repeated stable hand both lead to
 * onGameOver, which posts 10002. onStartCommand must build the views and mainHandler before any
 * handle method posts.
 */
package com.ixtazo.mn.yhp.aclay.shub;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.cardgame.view2.CardGameView;
import com.ixtazo.mn.yhp.c.game.RedCardView;
import com.ixtazo.mn.yhp.cardcounter.view.CardRecorderView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class Bs_PdkspeService extends LaySanShubService {

    private String tag = "Bs_PdkspeService";
    /**
     * Cards not yet counted this round. Each counted card lowers it by one, so it goes negative if
     * more than 54 values are counted; checkEndOfRound treats 0 and values below -4 as candidates
     * for round end.
     */
    private int sCard = 54;
    /**
     * The deck size that sCard is restored to on messages 10002 and 10004 and in resetGame;
     * resetCounters sets it to 54.
     */
    private int tCard = 54;

    private RedCardView playerView;
    private CardGameView cardRecorder;
    private CardRecorderView cardTable;

    /**
     * 初始化监听
     */

    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Each call replaces mainHandler. The message codes handled here must match those set in
        // handleSelfCards (10000), handleRegionCards (10001) and onGameOver (10002).
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // On the first hand text of a round (digitPositions null), every card becomes
                    // the stored hand and is removed from the recorder. On later hand text only
                    // the extra cards are counted, and they are logged as the bottom cards.
                    case 10000: {//扫描到手牌
                        AppActions.checkCardExpiry(appContext, extraKey);
                        ready = true;
                        String Part = (String) msg.obj;
                        // Kept so checkEndOfRound can join the hand text with lastRaw when testing
                        // for a full deck.
                        lastCleaned = Part;
                        char[] PP = Part.toCharArray();
                        int i = PP.length;
                        ArrayList arrayList = new ArrayList();
                        for (char p : PP) {
                            int a = textMatcher.toCardValue(p);
                            arrayList.add(a);
                        }
                        // Empty text returns before the views are refreshed, but ready has already
                        // been set to true.
                        if (arrayList.size() == 0) return false;
                        if (digitPositions == null) {
                            digitPositions = arrayList;
                            String a2 = "";
                            for (int aa : (ArrayList<Integer>) arrayList) {
                                a2 += aa + " ";
                                cardRecorder.decrementCount(aa);
                                sCard--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + a2 + ", " + arrayList.size());
                            Logger.logInfo(tag, "手牌：" + a2 + "," + arrayList.size());
                        } else {
                            // keep only the cards that were not already in the hand
                            for (int ii = 0; ii < digitPositions.size(); ii++) {
                                int iii = digitPositions.get(ii);
                                for (int i1 = 0; i1 < arrayList.size(); i1++) {
                                    if (iii == (int) arrayList.get(i1)) {
                                        // Breaking after the first match removes one copy per
                                        // stored value. Example: stored 3 4 5 and new 3 4 5 9 9
                                        // leaves 9 9, so sCard falls by 2.
                                        arrayList.remove(i1);
                                        break;
                                    }
                                }
                            }
                            String a2 = "";
                            for (int aa : (ArrayList<Integer>) arrayList) {
                                a2 += aa + " ";
                                cardRecorder.decrementCount(aa);
                                sCard--;
                            }
                            Logger.logInfo(tag, "底牌" + a2);
                        }

                        // The table is reset and then given the whole hand text Part, not only the
                        // cards that were new.
                        cardTable.resetWithVariant(true, typeCode);
                        cardTable.recordCards(Part);
                        break;
                    }
                    case 10001: {//牌出了几张
                        String o = (String) msg.obj;
                        // msg.obj is "side,cards" as built by handleRegionCards. Only the text after
                        // the first comma is counted, and the side before it is used for the
                        // player view.
                        String d = o.substring(o.indexOf(",") + 1);
                        // lastRaw gathers all played text in the round. isNewPlay receives it,
                        // message 10002 logs its length, and checkEndOfRound checks it for a full
                        // deck.
                        lastRaw += d;

                        char[] c = d.toCharArray();
                        ArrayList arrayList = new ArrayList();
                        for (char cc : c) {
                            arrayList.add(textMatcher.toCardValue(cc));
                        }

                        String aa = "";
                        for (int i : (ArrayList<Integer>) arrayList) {
                            aa += i + " ";
                            cardRecorder.decrementCount(i);
                            sCard--;
                        }
                        cardTable.recordCards(d);

                        String o1 = (String) msg.obj;
                        // Only "right" and "left" reach the player view; plays from any other side
                        // still lower sCard and the recorder counts.
                        String sol = o1.substring(0, o1.indexOf(","));

                        char[] d1 = d.toCharArray();
                        ArrayList arrayList1 = new ArrayList();
                        for (char aa1 : d1) {
                            String st = textMatcher.toCardName(aa1);
                            arrayList1.add(st);
                        }
                        String aa1 = "";
                        for (String a : (ArrayList<String>) arrayList1) {
                            aa1 += a;
                        }
                        Logger.writeLog("：出牌—" + aa + "，剩余：" + sCard + "");

                        if (sol.equals("right")) {
                            playerView.appendText(aa1, "right");
                        }

                        if (sol.equals("left")) {
                            playerView.appendText(aa1, "left");
                        }
                        Logger.logInfo(tag, sol + "?出牌：" + aa1 + " ，剩余：" + sCard);
                        break;
                    }
                    // Clears the per-round flags and text buffers, so the next accepted hand text
                    // is stored as a fresh hand (digitPositions null) and sCard restarts from
                    // tCard.
                    case 10002: {//本局结束
                        Logger.writeLog("：牌结束啦， 出牌：" + lastRaw.length() + "，" + lastRaw + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + lastRaw.length() + "，" + lastRaw);

                        ready = false;
                        armed = false;
                        started = false;
                        digitPositions = null;
                        lastCleaned = "";
                        sCard = tCard;
                        lastRaw = "";
                        hasExtraMarker = false;
                        modeCode = 0;
                        tracking = false;

                        codeText = "";
                        titleText = "";
                        topText = "";

                        lastMatch = "";
                        leftPrevious = "";
                        leftCurrent = "";

                        rightMatch = "";
                        rightPrevious = "";
                        rightCurrent = "";

                        footerText = "";

                        cardRecorder.setType(typeCode);
                        cardTable.resetWithVariant(true, typeCode);
                        playerView.clearTexts();
                        resetTexts();
                        AppActions.checkCardExpiry(appContext, extraKey);
                        break;
                    }
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;

                    // Sets armed and tracking but clears started. handleRegionCards ignores plays
                    // until handleSelfCards accepts a hand and posts 10000 again.
                    case 10004: {//获取底牌
                        Logger.logInfo(tag, "获取底牌:: ");
                        started = false;
                        digitPositions = null;
                        sCard = tCard;
                        lastRaw = "";
                        hasExtraMarker = false;
                        armed = true;
                        tracking = true;
                        // codeText takes rightMatch here. After that, handleSelfCards reports an
                        // update only for text that differs from it.
                        lastMatch = rightMatch;
                        codeText = lastMatch;

                        cardRecorder.setType(typeCode);
                        cardTable.resetWithVariant(true, typeCode);
                        playerView.clearTexts();
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }



    /**
     * Accepts text only when its length equals matchCount (18 after resetCounters). Identical text
     * must arrive three calls in a row (stored first in topText, then titleText) and differ from
     * codeText. Example: X, X, X with codeText empty sets ready on the third call. Once started, a
     * further stable hand of that length calls onGameOver.
     */
    public void handleSelfCards(String cleanText) {
        // This local shadows the field. The field is set by message 10000 and checked in
        // onGameOver.
        boolean ready = false;
        // the hand counts as changed only after the same text was seen on consecutive frames
        if (cleanText.length() == matchCount && cleanText.length() > 0) {
            if (topText.equals(cleanText)) {
                if (titleText.equals(cleanText)) {
                    if (!codeText.equals(cleanText)) {
                        Log.e("提示", "手牌更新");
                        ready = true;
                    }
                } else {
                    titleText = cleanText;
                }
            } else {
                topText = cleanText;
            }
        }
        if (ready) {
            if (started == false) {
                matchCount = cleanText.length();
                started = true;
                codeText = cleanText;
                final Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = cleanText;
                mainHandler.sendMessage(msg);
            } else {

                Logger.writeLog("新的手牌22：" + cleanText + ",result=" + cleanText.length() + ",SelfcardNum=" + matchCount);
                if (cleanText.length() == matchCount) {
                    onGameOver();
                }
            }
        }

        // footerText holds the last logged text, so unchanged text is logged once rather than on
        // every call.
        if (!cleanText.equals(codeText) && !cleanText.equals(footerText)) {
            Logger.writeLog("PDK-FindSP：" + cleanText + ",Len=" + cleanText.length() + ",BAK=" + codeText);
            footerText=cleanText;
        }
    }


    public void handleRegionCards(String dest,String line) {
        // Plays count only after a hand has been taken (started) and message 10004 has set armed.
        if (started && armed) {
            if (CardRules.isNewPlay(titleText, lastRaw, line)) {
                String thisVoice = matchDirectionText(dest,line);
                if (thisVoice.length() > 0) {
                    thisVoice = thisVoice.trim();
                    // Trimming can empty text that held only spaces, hence the second length
                    // check.
                    if (thisVoice.length() == 0) return;
                    flagExtraMarker(thisVoice);
                    final Message msg = Message.obtain();
                    msg.what = 10001;
                    // Side and cards are joined with a comma, which message 10001 splits at the
                    // first comma.
                    msg.obj = dest + "," + thisVoice;
                    mainHandler.sendMessage(msg);
                }
            }
        }

    }

    public void onGameOver() {
        try {
            // The ready field keeps the end from being posted twice. The first call clears it, and
            // later calls only log until message 10000 sets it again.
            if (ready) {
                ready = false;
                clearQueues();
                Log.e(tag, "gameOver = ");
                final Message msg = Message.obtain();
                msg.what = 10002;
                mainHandler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void checkEndOfRound() {
        // The full-deck test runs only while started and when sCard is exactly 0 or below -4;
        // values from -1 to -4, and positive values, skip it.
        if ((sCard == 0 || sCard < -4) && started) {
                String dt = lastRaw + lastCleaned;
                // four of each rank plus two jokers: the whole deck has been seen
                if (textMatcher.hasAllCardCounts(dt, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,  4, 4, 2)) {
                    onGameOver();
                }
            }

        }



    public void resetCounters() {
        Log.e("检测跑得快类型", launchKey + "");
        // 18 is the text length handleSelfCards needs before it accepts a hand; typeCode 0 is the
        // variant passed to both card views.
        matchCount = 18;
        typeCode = 0;

        sCard = 54;
        // tCard copies sCard here so that later resets restore 54.
        tCard = sCard;

    }


    /**
     * Creates and shows the three overlays. onStartCommand calls this only while cardRecorder is
     * null, so repeated starts reuse the same views.
     */
    public void initComponents() {
        cardRecorder = new CardGameView(this);
        cardRecorder.setType(typeCode);
        cardRecorder.show();

        cardTable = new CardRecorderView(this);
        cardTable.resetWithVariant(true,typeCode);
        cardTable.show();

        playerView = new RedCardView(this);
        playerView.show();

    }


    /**
     * Unlike message 10002, this does not itself clear lastRaw, lastCleaned, footerText or
     * hasExtraMarker.
     */
    public void resetGame() {
        clearQueues();
        resetState();
        armed = false;
        started = false;

        digitPositions = null;
        sCard = tCard;

        codeText = "";
        titleText = "";
        topText = "";

        lastMatch = "";
        leftPrevious = "";
        leftCurrent = "";

        rightMatch = "";
        rightPrevious = "";
        rightCurrent = "";

        cardRecorder.setType(typeCode);
        cardTable.resetWithVariant(true,typeCode);
        playerView.clearTexts();
    }

    public void pauseModules() {
       playerView.hide();
    }

    public void resumeModules() {
        playerView.show();
    }

    public void releaseResources() {
        // resetGame dereferences all three views, so it runs only when every one exists.
        if (cardRecorder != null && cardTable != null && playerView != null) {
            resetGame();
        }
        // The reader, display and projection are released in that order, and each is nulled so a
        // second call skips it.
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
        if (cardTable != null) {
            cardTable.toggle();
        }
        if (playerView != null) {
            playerView.dismiss();
        }
        // Dropping pending messages stops queued counts from reaching views that were just toggled
        // or dismissed.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (notificationFactory != null) {
            notificationFactory.stopForegroundService(this);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service is driven only through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because AppActions.checkCardExpiry receives appContext on messages 10000 and
        // 10002.
        appContext = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base class teardown.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        Log.i(tag, " onStartCommand  flags=" + i + " startId=" + i2);
        super.onStartCommand(intent, i, i2);
        try {
            intent.getExtras();
            // extraKey from "gdate" is later passed with appContext to AppActions.checkCardExpiry
            // on each hand and round end. A null intent throws here and falls to the catch block.
            launchKey = intent.getStringExtra("exec");
            extraKey = intent.getStringExtra("gdate");
            // resetCounters must run before initComponents, because the views are created with
            // typeCode.
            resetCounters();
            initServices();
            initDisplayInfo();
            if (cardRecorder == null) {
                initComponents();
            }
            // The handler is built after the views, so its callback can use them as soon as
            // messages arrive.
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + launchKey + "，gtimes=" + extraKey);
        } catch (Exception e) {
            // Any failure during setup releases resources, stops services through ServiceStopper2
            // and logs the exception.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // The base class is called a second time with flags fixed at 1, and that result is
        // returned; the first call's result is discarded.
        return super.onStartCommand(intent, 1, i2);
    }

}
