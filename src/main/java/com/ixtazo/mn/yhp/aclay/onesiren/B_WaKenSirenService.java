package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.card.view2.CardCounterView;
import com.ixtazo.mn.yhp.card.view2.CardTrackerView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * Scan service for one card layout. Scan results arrive through handleScan and handlePlayerCard,
 * and every tracker update is posted to the handler so updates apply in the order the scans were
 * posted.
 */
public class B_WaKenSirenService extends LaySanService {

    private String logTag19 = "B_WaKenSirenService";
    /**
     * Drops by one for each card code removed from deckTracker. It goes back to initialCards on
     * 10002, on 10004 and in resetGame. checkRoundEnd only fires when this is exactly 0.
     */
    private int remainingCards = 52;
    private int initialCards = 52;
    private int maxLength = 16;


    private CardTrackerView deckTracker;
    private CardCounterView handTracker;
    private FourLeftCardView cardRecorder;
    private VoutFourRightView popTracker;

    @Override
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                String cardsSeq;
                ArrayList<Integer> codeList = new ArrayList<>();
                switch (message.what) {
                    // 10000 is a hand read. The first read of a round stores its codes as
                    // digitCodes and removes them all from the deck. A later read removes only
                    // codes beyond the stored ones. Each stored code cancels at most one new
                    // entry, so duplicates are counted one by one: stored [3,3,5] and new
                    // [3,3,3,5,7] leave [3,7] to remove.
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms onGameOver, which posts 10002 only while this flag is true.
                        ignoreFlag = true;
                        cardsSeq = (String) message.obj;
                        prefixBuffer = cardsSeq;

                        char[] chars = prefixBuffer.toCharArray();
                        int totalChars = chars.length;
                        for (char ch : chars) {
                            codeList.add(ocrEngine.toCardValue(ch));
                        }
                        if (codeList.size() != 0) {
                            String newCodes = "";
                            if (digitCodes == null) {
                                digitCodes = codeList;
                                for (int code : codeList) {
                                    newCodes += code + " ";
                                    deckTracker.removeCard(code);
                                    remainingCards--;
                                }
                            } else {
                                for (int i = 0; i < digitCodes.size(); i++) {
                                    int myCode = digitCodes.get(i);
                                    for (int j = 0; j < codeList.size(); j++) {
                                        if (myCode == codeList.get(j)) {
                                            codeList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int code : codeList) {
                                    newCodes += code + " ";
                                    deckTracker.removeCard(code);
                                    remainingCards--;
                                }
                                Logger.logInfo(logTag19, "底牌" + newCodes);
                            }
                            // The hand view is rebuilt from the whole scanned string, not just the
                            // newly removed codes.
                            handTracker.resetCards(true);
                            handTracker.setCards(prefixBuffer);
                            Logger.logInfo(logTag19, "手牌：" + prefixBuffer + "," + prefixBuffer.length());
                            Logger.writeLog(" StartS=" + prefixBuffer + ", " + prefixBuffer.length());
                        }
                        break;
                    case 10001:
                        //识别其他出牌
                        cardsSeq = (String) message.obj;
                        // obj is "position,cards". The cards are whatever follows the first comma,
                        // and the position is whatever comes before it.
                        String tag = cardsSeq.substring(cardsSeq.indexOf(",") + 1);
                        // Collects every played card of the round. checkRoundEnd and the 10002 log
                        // read it; 10002 and 10004 clear it.
                        textBuffer = textBuffer + tag;
                        chars = tag.toCharArray();
                        for (char ch : chars) {
                            codeList.add(ocrEngine.toCardValue(ch));
                        }
                        String newCodes = "";
                        for (int code : codeList) {
                            newCodes += code + " ";
                            deckTracker.removeCard(code);
                            remainingCards--;
                        }
                        handTracker.setCards(tag);
                        cardsSeq = (String) message.obj;
                        String uid = cardsSeq.substring(0, cardsSeq.indexOf(","));
                        chars = tag.toCharArray();
                        ArrayList<String> names = new ArrayList<String>();
                        for (char ch : chars) {
                            names.add(ocrEngine.toCardName(ch));
                        }
                        String allStrs = "";
                        for (String name : names) {
                            allStrs += name;
                        }
                        // Plays from "pop" go to popTracker. Any other position goes to
                        // cardRecorder, keyed by that position.
                        if (uid.equals("pop")) {
                            popTracker.appendLabel(allStrs, "pop");
                        } else {
                            cardRecorder.appendText(allStrs, uid);
                        }

                        Logger.writeLog("C_" + uid + "=" + allStrs + ", SY=" + remainingCards);
                        Logger.logInfo(logTag19, uid + "?出：" + allStrs + " ，余：" + remainingCards);
                        break;
                    case 10003:
                        Logger.logInfo(logTag19, "牌值扫描:: ");
                        break;
                    case 10002:
                        Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
                        Logger.logInfo(logTag19, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Clears round state, so the next 10000 starts from a full deck with
                        // digitCodes null and counts as the first hand read.
                        ignoreFlag = active = ready = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remainingCards = initialCards;
                        textBuffer = "";
                        pendingCount = 0;
                        hasEmark = enabled = false;
                        pendingText = "";
                        rightLast = "";
                        rightPrev = "";
                        rightPrev2 = "";
                        leftLast = "";
                        leftPrev = "";
                        leftPrev2 = "";
                        leftBuffer = "";
                        aliasBuffer = lastText = "";
                        deckTracker.setCardType(recognizerType);
                        handTracker.resetCards(true);
                        cardRecorder.clearTexts();
                        popTracker.resetLabels();
                        resultBuffer = "";
                        resetSwipeState();
                        AppActions.checkCardExpiry(appContext, sourceName);
                        break;
                    // 10004 re-arms a hand read without ending the round. Unlike 10002, it keeps
                    // ignoreFlag and prefixBuffer. It sets ready and enabled, and seeds
                    // pendingText and leftLast from rightLast.
                    case 10004:
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo(logTag19, "获取底牌:: ");
                        active = false;
                        digitCodes = null;
                        remainingCards = initialCards;
                        textBuffer = "";
                        hasEmark = false;
                        lastText = "";
                        enabled = ready = true;
                        pendingText = rightLast;
                        leftLast = pendingText;
                        deckTracker.setCardType(recognizerType);
                        handTracker.resetCards(true);
                        cardRecorder.clearTexts();
                        popTracker.resetLabels();
                        break;
                }
                return false;
            }
        });

    }


    /////////////////////////////////////////////////////////////////
    // handleScan: 处理斗地主手牌扫描识别结果
    /////////////////////////////////////////////////////////////////
    @Override
    public void onResult(String cards) {
        // "E" is stripped before the length checks. Only 12 to 16 other characters count as a
        // hand; longer strings are only logged.
        String scanned = cards.replaceAll("E", "");
        if (scanned.length() > 11) {
            if (scanned.length() > 11 && scanned.length() < 17) {
                boolean triggered = false;
                // A string triggers only on its third consecutive read. The first read stores it
                // in aliasBuffer and the second in leftBuffer. It keeps triggering until it equals
                // pendingText.
                if (aliasBuffer.equals(scanned)) {
                    if (leftBuffer.equals(scanned)) {
                        triggered = !pendingText.equals(scanned);
                    } else {
                        leftBuffer = scanned;
                    }
                } else {
                    aliasBuffer = scanned;
                }
                if (triggered) {
                    // With no active round, the hand starts one. With a round active,
                    // isLengthMatch decides whether it is logged as the same round or ends the
                    // game.
                    if (!active) {
                        resultLength = scanned.length();
                        active = true;
                        pendingText = scanned;
                        markIfE(scanned);
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = scanned;
                        handler.sendMessage(message);
                    } else if (matchesLength(scanned, 12, 16)) {
                        if (isLengthMatch(scanned, 12, 16)) {
                            Logger.writeLog("—NEWSP：SAMES\n\r");
                            Log.e("提示——", "同一局," + scanned + "," + resultLength);
                        } else {
                            onGameOver();
                        }
                    }
                }
            }
            // Logs only when the string differs from both pendingText and lastText, so repeated
            // frames log once.
            if (!scanned.equals(pendingText) && !scanned.equals(lastText)) {
                String msg = "sanDdz—FindSP：" + scanned + ",newLen=" + scanned.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
                Log.e("提示——", msg);
                Logger.writeLog(msg);
                lastText = scanned;
            }
        }
    }

    // handlePlayerCard: 处理出手牌变更事件，提取文本并发送消息
    @Override
    public void onData(String position, String cardsText) {
        String str = cardsText.replaceAll("E", "");
        // Plays count only after a hand read has set active and something has set ready.
        // CardRules.isNewPlay must also accept the play against leftBuffer and textBuffer.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, str)) {
            String newStr = recognizeSwipe(position, str);
            if (newStr.length() > 0) {
                String trimmed = newStr.trim();
                if (trimmed.length() != 0) {
                    markIfE(trimmed);
                    Message message = Message.obtain();
                    message.what = 10001;
                    // The handler splits at the first comma, so position must not contain one.
                    message.obj = position + "," + trimmed;
                    handler.sendMessage(message);
                }
            }

        }
    }

    // onResetRequest: 触发重置手牌扫描
    @Override
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    // scheduleReset: 延时后发送重置手牌消息
    @Override
    public void requestBottomCards() {
        try {
            // Only runs while not ready. The wait blocks the calling thread for 1.0 to 1.6 s,
            // depending on resultBuffer and candidateText. ready is set before 10004 is posted, so
            // later calls return at once until ready is cleared again.
            if (!ready) {
                if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
                    Thread.sleep(1600L);
                } else if (resultBuffer == "ttddz") {
                    Thread.sleep(1200L);
                } else {
                    Thread.sleep(1000L);
                }
                ready = true;
                Message message = Message.obtain();
                message.what = 10004;
                handler.sendMessage(message);
                Log.e("地主", "重置手牌.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    // onGameOver: 处理游戏结束，清理状态并发送结束消息
    public void onGameOver() {
        try {
            // Game over is one-shot per hand read. The flag is cleared here and set again only by
            // 10000; a second call before that is logged as a repeat.
            if (ignoreFlag) {
                ignoreFlag = false;
                clearAllQueues();
                Log.e(logTag19, "gameOver = ");
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else {
                Log.e(logTag19, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // All three must hold: no cards remain, a round is active, and the played plus hand text
        // has the given counts.
        if (remainingCards == 0 && active && ocrEngine.hasAllCardCounts((textBuffer + prefixBuffer),
                4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0)) {
            onGameOver();
        }

    }

    @Override
    public void initComponents() {
        deckTracker = new CardTrackerView(this);
        deckTracker.setCardType(recognizerType);
        deckTracker.show();
        handTracker = new CardCounterView(this);
        handTracker.show();
        cardRecorder = new FourLeftCardView(this);
        cardRecorder.show();
        popTracker = new VoutFourRightView(this);
        popTracker.show();
    }

    @Override
    public void resetGame() {
        clearAllQueues();
        resetState();

        // Clearing ready makes handlePlayerCard ignore plays until scheduleReset or 10004 sets it
        // again.
        ready = active = false;
        digitCodes = null;
        remainingCards = initialCards;
        pendingText = leftBuffer = aliasBuffer = "";
        rightLast = "";
        leftPrev2 = "";
        leftPrev = "";
        leftLast = "";
        rightPrev2 = "";
        rightPrev = "";
        deckTracker.setCardType(recognizerType);
        handTracker.resetCards(true);
        cardRecorder.clearTexts();
        popTracker.resetLabels();

    }

    @Override
    public void pauseModules() {
        handTracker.hide();
        cardRecorder.hide();
        popTracker.hide();
        deckTracker.hide();
    }

    @Override
    public void resumeModules() {
        handTracker.show();
        cardRecorder.show();
        popTracker.show();
        deckTracker.show();
    }

    @Override
    public void releaseResources() {
        // Round state is reset while the trackers still exist, because resetGame updates them.
        if (deckTracker != null && handTracker != null && cardRecorder != null && popTracker != null) {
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
        if (deckTracker != null) {
            deckTracker.toggle();
        }
        if (handTracker != null) {
            handTracker.toggle();
        }
        if (cardRecorder != null) {
            cardRecorder.toggle();
        }
        if (popTracker != null) {
            popTracker.dismiss();
        }
        // Queued messages are dropped so none update the views after they are dismissed.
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
        Log.e(logTag19, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag19, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            // scheduleReset reads candidateText to choose its longer delay.
            candidateText = ServiceStopper2.getContextSimpleName(this);
            logScreenInfo();
            if (deckTracker == null) {
                initComponents();
            }
            startForegroundCapture();
            initHandler();

            Log.e(logTag19, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
        } catch (Exception e) {// 出异常直接停止服务
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, e + "");
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
