/*
 * Tracks the cards of a 54-card round by turning OCR strings into card values and driving three
 * on-screen views from them. Recognition callbacks run on the capture side: onResult waits until a
 * 17-character hand reading repeats, and onData filters play-area readings. Both post numbered
 * messages to a Handler, and its callback performs every state change: it consumes values from the
 * tile view, updates the hand and discard views, and counts down remainingCards. Message 10000
 * starts a hand and arms ignoreFlag, so that onGameOver posts 10002 only once per hand. Messages
 * 10002 and 10004 reset the shared buffers before the next round.
 */
package com.ixtazo.mn.yhp.aclay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.hggame.view.CardCounterHgView;
import com.ixtazo.mn.yhp.hggame.view.HggameTileView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_GpErService extends LaySanService{

    private String tag = "B_GpErService";

    /**
     * Drops by one for each card value consumed from the tile view. After a first 17-card hand it
     * is 54 − 17 = 37, and it is restored from initialRemainingCards on each reset.
     */
    private int remainingCards = 54;// 剩余扑克牌数量

    private int initialRemainingCards = 54; // 起始牌数

    /**
     * The three views are created together in initComponents, and most of the reset paths call
     * them, so they must exist before any message is handled.
     */
    private HggameTileView deckManager;// 公共区域管理
    private CardCounterHgView handManager;// 手牌区域管理
    private PopCardPlain discardManager;// 出牌区域管理

    /**
     * Every call builds a new Handler, so messages posted afterwards reach only this callback; the
     * handler field is all that onResult, onData and onGameOver use.
     */
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms onGameOver; until this runs, a game-over request is logged as a
                        // repeat and ignored.
                        ignoreFlag = true;
                        String acter1 = (String) msg.obj;
                        // Kept so that checkEndOfRound can count the hand together with every
                        // played card in textBuffer.
                        prefixBuffer = acter1;
                        char[] StartS = acter1.toCharArray();
                        int Startlen = StartS.length;
                        ArrayList<Integer> cardIds = new ArrayList<>();
                        for (char c : StartS) {
                            cardIds.add(ocrEngine.toCardValue(c));
                        }

                        if (cardIds.size() != 0) {
                            String idText = "";
                            // The first hand of a round is stored whole in digitCodes, and all of
                            // its values are consumed.
                            if (digitCodes == null) {
                                digitCodes = cardIds;
                                for (int i2 : cardIds) {
                                    idText = idText + i2 + " ";
                                    deckManager.consumeTile(i2);
                                    remainingCards--;
                                }
                            } else {
                                // Each stored value removes at most one equal entry, so duplicates
                                // pair off one to one: stored [3,5] with a new read of [3,3,7]
                                // leaves [3,7], and only those two are consumed.
                                for (int z1 = 0; z1 < digitCodes.size(); z1++) {
                                    int bott1 = digitCodes.get(z1);
                                    for (int b1 = 0; b1 < cardIds.size(); b1++) {
                                        if (bott1 == (int) cardIds.get(b1)) {//符合底牌的剔除
                                            cardIds.remove(b1);
                                            break;
                                        }

                                    }
                                }
                                for (int i2 : cardIds) {
                                    idText = idText + i2 + " ";
                                    deckManager.consumeTile(i2);//剔除公共牌的牌 使用次数减少，
                                    remainingCards--;
                                }
                                Logger.logInfo(tag, "底牌" + idText);

                            }
                            // The hand view is cleared before it parses the full string, so it
                            // shows this reading alone rather than adding it to the last one.
                            handManager.reset(true);
                            handManager.parseCards(acter1);
                            Logger.logInfo(tag, "手牌：" + acter1 + "," + acter1.length());
                            Logger.writeLog(" StartS=" + acter1 + ", " + Startlen);
                        }
                        break;
                    case 10001:  //出现扑克
                        String m_msg2 = (String) msg.obj;
                        // The message is "seat,cards" as built in onData; only the first comma
                        // splits it, so everything after it counts as cards.
                        String pop_mark = m_msg2.substring(m_msg2.indexOf(",") + 1);
                        // Every played card of the round builds up here, and checkEndOfRound and
                        // CardRules.isNewPlay both read the result.
                        textBuffer = textBuffer + pop_mark;//出去后牌，但要判断行为
                        char[] getOutScoutCard1 = pop_mark.toCharArray();
                        ArrayList<Integer> popCardId = new ArrayList<>();
                        for (char c : getOutScoutCard1) {
                            popCardId.add(ocrEngine.toCardValue(c));
                        }
                        String popIdText = "";
                        for (int r : popCardId) {
                            popIdText = popIdText + r + " ";
                            deckManager.consumeTile(r);
                            remainingCards--;
                        }
                        handManager.parseCards(pop_mark);
                        String fullMsg = (String) msg.obj;
                        String dev_mark_TYPE = fullMsg.substring(0, fullMsg.indexOf(","));
                        char[] ch1 = pop_mark.toCharArray();
                        ArrayList cardNames = new ArrayList();
                        for (char c : ch1) {
                            cardNames.add(ocrEngine.toCardName(c));
                        }
                        String str_list = "";
                        for (Object c : cardNames) {
                            str_list += (String) c;
                        }
                        // Only plays whose seat is exactly "pop" are shown in the discard view;
                        // other seats are still counted and logged.
                        if (dev_mark_TYPE.equals("pop")) {
                            discardManager.appendText(str_list, "left");
                        }
                        Logger.writeLog("C_" + dev_mark_TYPE + "=" + str_list + ", SY=" + remainingCards);
                        Logger.logInfo(tag, dev_mark_TYPE + "?出：" + str_list + " ，余：" + remainingCards);
                        break;
                    case 10002:
                        // End of round: the played-card text is logged, and every buffer, flag and
                        // view goes back to its starting state so the next hand starts from 54.
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        ignoreFlag = false;
                        ready = active = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialRemainingCards;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        pendingText = leftBuffer = aliasBuffer = "";
                        leftLast = leftPrev2 = leftPrev = "";
                        rightLast = rightPrev2 = rightPrev = "";
                        lastText = "";
                        deckManager.initTiles(recognizerType);
                        handManager.reset(true);
                        discardManager.clearText();
                        resultBuffer = "";

                        // Clears the swipe-recognition state that onData depends on, along with
                        // the fields reset above.
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;
                    case 10004:
                        // Starts a fresh bottom-card capture. Unlike 10002, it sets ready and
                        // enabled to true, so onData accepts plays once a hand makes the round
                        // active.
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialRemainingCards;
                        textBuffer = "";
                        hasEmark = false;
                        ready = enabled = true;
                        // pendingText takes the last right-side reading, so onResult treats a hand
                        // equal to it as already handled.
                        pendingText = leftLast = rightLast;
                        lastText = "";
                        deckManager.initTiles(recognizerType);
                        handManager.reset(true);
                        discardManager.clearText();
                        break;
                    default:
                        break;
                }
                // Returning false lets Handler.handleMessage run after this callback as well.
                return false;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // resultLength of 17 matches the hand length that onResult accepts.
        expectedCount = 2;
        appContext = this;
        resultLength = 17;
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
            // Both extras come from the starting intent. On a sticky restart the intent can be
            // null; the exception that follows is caught below.
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            // The views are built only once, so a later start command reuses them with their
            // current contents.
            if (deckManager == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();
            Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during startup stops the services rather than leaving a half-initialised
            // capture running.
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    // 检出牌：同一组17张手牌连续识别稳定后才作为新手牌处理
    public void onResult(String cards) {

        // Readings of 16 characters or more are logged, but only exactly 17 characters can start
        // or end a hand.
        if (cards.length() > 15) {
            if (cards.length() == 17) {
                boolean flag;
                // aliasBuffer always holds the previous reading, and leftBuffer is set once the
                // same reading arrives twice in a row. For X, X, X, the first call sets
                // aliasBuffer, the second sets leftBuffer, and the third passes, provided X
                // differs from pendingText.
                if (aliasBuffer.equals(cards)) {
                    if (leftBuffer.equals(cards)) {
                        flag = !(pendingText.equals(cards));
                    } else {
                        flag = false;
                        leftBuffer = cards;
                    }
                } else {
                    aliasBuffer = cards;
                    flag = false;
                }
                if (flag) {
                    // A stable hand starts the round when none is active; while one is active, a
                    // different stable 17-card hand ends it instead.
                    if (!active) {
                        resultLength = cards.length();
                        active = true;
                        pendingText = cards;

                        markIfE(cards);
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cards;
                        handler.sendMessage(msg);
                    } else {
                        Logger.writeLog("新手牌22：" + cards + ",result=" + cards.length() + ",SelfcardNum=" + resultLength);
                        if (cards.length() == resultLength) {
                            onGameOver();
                        }
                    }
                }
            }

            // lastText keeps a reading from being logged again on every frame while it stays
            // unchanged.
            if (!cards.equals(pendingText) && !cards.equals(lastText)) {
                String m = "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", "sanDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length());
                Logger.writeLog(m);
                lastText = cards;
            }
        }
    }


    // 处理出牌区域的识别结果
    public void onData(String seat, String cards) {
        // Plays are ignored until a hand has made the round active and 10004 has set ready, and
        // also when CardRules rejects the reading against the hand and the cards already played.
        if (!active || !ready || !CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {
            return;
        }
        String callbackResultCard = recognizeSwipe(seat, cards);
        // Whitespace is trimmed, and a reading that is blank after trimming posts nothing.
        if (callbackResultCard.length() > 0) {
            callbackResultCard = callbackResultCard.trim();
            if (callbackResultCard.length() != 0) {
                markIfE(callbackResultCard);

                Message msg = Message.obtain();
                msg.what = 10001;
                // Sent as "seat,cards" so that the handler can split it again at the first comma.
                msg.obj = seat + "," + callbackResultCard;
                handler.sendMessage(msg);
            }
        }
    }


    public void onGameOver() {
        try {
            // Cleared here, before the message goes out, so a second call made before 10002 is
            // handled is logged as a repeat and posts nothing.
            if (ignoreFlag) {
                ignoreFlag = false;
                // The pending queues are cleared so that readings from the finished hand cannot
                // reach the next round.
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void checkEndOfRound() {

        // A round ends only when the count has reached zero during an active hand and the combined
        // hand and played text shows thirteen counts of 4 and one of 2, which add up to 54.
        if (remainingCards == 0 && active && ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
            onGameOver();
        }
    }

    //这里初始化公共区域识别，己方手牌区域识别，出牌区域识别
    public void initComponents() {


        // The tile view starts with its full count for the current recognizerType, and each
        // consumeTile then lowers it.
        deckManager = new HggameTileView(this);
        deckManager.initTiles(recognizerType);
        deckManager.show();

        handManager = new CardCounterHgView(this);
        handManager.show();

        discardManager = new PopCardPlain(this);
        discardManager.show();


    }

    /**
     * Runs straight away on the calling thread, not through the handler, and clears the queues
     * before it resets the views.
     */
    public void resetGame() {
        clearAllQueues();
        resetState();
        ready = active = false;
        digitCodes = null;
        remainingCards = initialRemainingCards;
        pendingText = leftBuffer = aliasBuffer = "";
        leftLast = leftPrev2 = leftPrev = "";
        rightLast = rightPrev2 = rightPrev = "";
        deckManager.initTiles(recognizerType);
        handManager.reset(true);
        discardManager.clearText();
    }

    public void pauseModules() {

        // Hides all three views without touching any game state, so resumeModules shows them again
        // unchanged.
        handManager.hide();
        discardManager.hide();
        deckManager.hide();

    }

    public void resumeModules() {

        handManager.show();
        discardManager.show();
        deckManager.show();

    }

    public void releaseResources() {

        // resetGame runs first, and only when the three managers exist, because it calls into them.
        if (deckManager != null && handManager != null && discardManager != null) {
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
        if (deckManager != null) {
            // The toggle runs after resetGame, so each view changes with its contents already
            // cleared.
            deckManager.toggle();
        }
        if (handManager != null) {
            handManager.toggle();
        }
        if (discardManager != null) {
            discardManager.toggle();
        }
        if (handler != null) {
            // Drops any queued 10000–10004 messages so that none reach the views after release.
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            // The foreground notification is stopped last, after the capture resources are freed.
            notifier.stopForegroundService(this);
        }
    }

}
