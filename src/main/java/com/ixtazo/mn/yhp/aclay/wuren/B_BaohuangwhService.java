/*
 * Keeps a running tally of a card game from recognized card strings and shows it in four floating
 * views. Recognition results come in through onResult (a full hand reading) and onData (one seat's
 * play). Both post coded messages to uiHandler, as do gameOver and requestBottomCards. The handler
 * callback updates the shared buffers, the remainingCards count and the views. initComponents and
 * initHandler must run, as onStartCommand does, before any of those methods can post. A game ends
 * through gameOver, which fires only once per hand; the 10002 message then clears the per-game
 * state for the next deal.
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
import com.ixtazo.mn.yhp.ui.game.wide.WideLeftCardView;
import com.ixtazo.mn.yhp.ui.game.wide.WideRightCardView;
import com.ixtazo.mn.yhp.cardview.CardSdView;
import com.ixtazo.mn.yhp.cardview.RotatableCardView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_BaohuangwhService extends LayWuService {
    private Context context;
    private String TAG = "B_BaohuangwhService";
    /**
     * Filled from the "gdate" start extra and passed to AppActions.checkCardExpiry when a hand is
     * read and when a game ends.
     */
    private String gameDate;
    private CardSdView cardSdView;
    private RotatableCardView rotatableCardView;
    private WideLeftCardView leftCardView;
    private WideRightCardView rightCardView;
    protected int defaultSize = 45;
    private Handler uiHandler;
    private boolean running3 = false;
    /**
     * Only ever written here and in gameOver, which sets it to false.
     */
    private boolean gameActive = true;
    /**
     * remainingCards is set back to this value by the 10002 and 10004 messages and by resetGame.
     */
    private int initialCards = 166;
    private int roundCount = 0;
    /**
     * Passed to cardSdView.startGame each time the pile view is restarted.
     */
    private int pileStyle = 1;
    /**
     * Lowered by one for each card value removed from cardSdView; checkEndOfRound needs it to be
     * exactly zero.
     */
    protected int remainingCards = 166;
    private int colorOne = 15131875;
    private int colorTwo = 16777215;

    /**
     * The Handler takes the looper of the calling thread. onStartCommand calls it on the service's
     * main thread, so every view update below runs there. A new handler replaces the old one on
     * each start command.
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // Processes recognition events: 10000 hand, 10001 played cards, 10002 game over, 10003 scan, 10004 bottom cards
        this.uiHandler = new Handler(new Handler.Callback() {
            @Override // android.os.Handler.Callback
            public boolean handleMessage(Message message) {
                int i = message.what;
                if (i == 10000) {
                    AppActions.checkCardExpiry(B_BaohuangwhService.this.context, B_BaohuangwhService.this.gameDate);
                    // Arms gameOver: it does nothing while flagZ is false, so a game can only end
                    // after a hand has been read.
                    B_BaohuangwhService.this.flagZ = true;
                    // Kept raw for onData's CardRules.isNewPlay check and for checkEndOfRound.
                    B_BaohuangwhService.this.resultBuffer = (String) message.obj;
                    char[] charArray = B_BaohuangwhService.this.resultBuffer.toCharArray();
                    int length = charArray.length;
                    ArrayList<Integer> arrayList = new ArrayList<>();
                    // One int per character, so size equals the string length; an empty string
                    // skips every update below.
                    for (char c : charArray) {
                        arrayList.add(Integer.valueOf(B_BaohuangwhService.this.ocrHelper.toCardValue(c)));
                    }
                    int size = arrayList.size();
                    if (size != 0) {
                        String str = "";
                        // A null digitList means no hand is known yet, so the whole reading counts
                        // as the player's own hand.
                        if (B_BaohuangwhService.this.digitList == null) {
                            B_BaohuangwhService.this.digitList = arrayList;
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                Integer num = (Integer) it.next();
                                str = str + num + " ";
                                B_BaohuangwhService.this.cardSdView.removeCard(num.intValue());
                                B_BaohuangwhService.this.remainingCards--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + str + ", " + size);
                            Logger.logInfo(B_BaohuangwhService.this.TAG, "手牌：" + str + "," + size);
                        } else {
                            // Drop the cards already known from the hand, one occurrence per known card
                            for (int i2 = 0; i2 < B_BaohuangwhService.this.digitList.size(); i2++) {
                                int intValue = B_BaohuangwhService.this.digitList.get(i2).intValue();
                                // Example: hand [3,5,5] and reading [3,5,5,7,9] leave [7,9]. With
                                // hand [5] and reading [5,5,5], the break removes only one 5 and
                                // leaves [5,5].
                                for (int i3 = 0; i3 < arrayList.size(); i3++) {
                                    if (intValue == arrayList.get(i3).intValue()) {
                                        // The break right after remove also keeps the shifted
                                        // indexes from being used.
                                        arrayList.remove(i3);
                                        break;
                                    }
                                }
                            }
                            // Only the leftover cards are taken off the pile, so hand cards are
                            // not counted twice.
                            for (Integer num2 : arrayList) {
                                str = str + num2 + " ";
                                B_BaohuangwhService.this.cardSdView.removeCard(num2.intValue());
                                B_BaohuangwhService.this.remainingCards--;
                            }
                            Logger.logInfo(B_BaohuangwhService.this.TAG, "底牌" + str);
                        }
                        // The rotatable view is refilled with the full reading, not just the
                        // leftover cards.
                        B_BaohuangwhService.this.rotatableCardView.resetCards(true);
                        B_BaohuangwhService.this.rotatableCardView.addCardsFromText(B_BaohuangwhService.this.resultBuffer);
                        B_BaohuangwhService.this.leftCardView.appendText(B_BaohuangwhService.this.ocrHelper.normalizeOcrText(B_BaohuangwhService.this.resultBuffer), "mySp");
                    }
                } else if (i != 10001) {
                    if (i == 10002) {
                        // textBuffer still holds every card played this game; it is logged here
                        // before being cleared.
                        Logger.writeLog("：牌结束啦， 出牌：" + B_BaohuangwhService.this.textBuffer.length() + "，" + B_BaohuangwhService.this.textBuffer + "\n");
                        Logger.logInfo(B_BaohuangwhService.this.TAG, "牌结束啦:: " + B_BaohuangwhService.this.textBuffer.length() + "，" + B_BaohuangwhService.this.textBuffer);
                        B_BaohuangwhService.this.flagZ = false;
                        B_BaohuangwhService.this.ready = false;
                        B_BaohuangwhService.this.running = false;
                        B_BaohuangwhService.this.flagAR = false;
                        B_BaohuangwhService b_BaohuangwhService = B_BaohuangwhService.this;
                        b_BaohuangwhService.digitList = null;
                        b_BaohuangwhService.digitListB = null;
                        B_BaohuangwhService.this.resultBuffer = "";
                        B_BaohuangwhService.this.extraText = "";
                        B_BaohuangwhService b_BaohuangwhService2 = B_BaohuangwhService.this;
                        // All per-game buffers and keys are cleared before the views restart, so
                        // the next reading starts from a full count.
                        b_BaohuangwhService2.remainingCards = b_BaohuangwhService2.initialCards;
                        B_BaohuangwhService.this.textBuffer = "";
                        B_BaohuangwhService.this.sawE = false;
                        B_BaohuangwhService.this.roundCount = 0;
                        B_BaohuangwhService.this.flagX = false;
                        B_BaohuangwhService.this.expectedText = "";
                        B_BaohuangwhService.this.pendingKeyB = "";
                        B_BaohuangwhService.this.pendingKeyA = "";
                        // Clears the inherited input state in the same way resetGame does.
                        B_BaohuangwhService.this.resetInputState();
                        B_BaohuangwhService.this.cardSdView.startGame(B_BaohuangwhService.this.pileStyle);
                        B_BaohuangwhService.this.rotatableCardView.resetCards(true);
                        B_BaohuangwhService.this.leftCardView.clearText();
                        B_BaohuangwhService.this.rightCardView.resetText();
                        B_BaohuangwhService.this.recognizedText = "";
                        B_BaohuangwhService.this.extraKey = "";
                        AppActions.checkCardExpiry(B_BaohuangwhService.this.context, B_BaohuangwhService.this.gameDate);
                    } else if (i == 10003) {
                        Logger.logInfo(B_BaohuangwhService.this.TAG, "牌值扫描:: ");
                    } else if (i == 10004) {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(B_BaohuangwhService.this.TAG, "获取底牌:: ");
                        B_BaohuangwhService.this.running = false;
                        B_BaohuangwhService.this.digitList = null;
                        B_BaohuangwhService.this.remainingCards = B_BaohuangwhService.this.initialCards;
                        B_BaohuangwhService.this.textBuffer = "";
                        B_BaohuangwhService.this.sawE = false;
                        // ready stays true, so requestBottomCards will not post another 10004
                        // until 10002 or resetGame clears it.
                        B_BaohuangwhService.this.ready = true;
                        B_BaohuangwhService.this.flagX = true;
                        // lastKey and expectedText both take lastRightKey. onResult never accepts
                        // a reading equal to expectedText, so that reading cannot start a new
                        // hand.
                        B_BaohuangwhService.this.expectedText = B_BaohuangwhService.this.lastKey = B_BaohuangwhService.this.lastRightKey;
                        B_BaohuangwhService.this.cardSdView.startGame(B_BaohuangwhService.this.pileStyle);
                        B_BaohuangwhService.this.rotatableCardView.resetCards(true);
                        B_BaohuangwhService.this.leftCardView.clearText();
                        B_BaohuangwhService.this.rightCardView.resetText();
                        B_BaohuangwhService.this.extraKey = "";
                        B_BaohuangwhService.this.resetInputState();
                    }
                } else {
                    // onData sends "seat,cards". Example: "left,xy" gives seat "left" and cards
                    // "xy"; everything after the first comma counts as cards.
                    String str2 = (String) message.obj;
                    String substring = str2.substring(str2.indexOf(",") + 1);
                    String substring2 = str2.substring(0, str2.indexOf(","));
                    // Adds every played card of this game; used by isNewPlay, checkEndOfRound and
                    // the 10002 log.
                    B_BaohuangwhService.this.textBuffer = B_BaohuangwhService.this.textBuffer + substring;
                    char[] charArray2 = substring.toCharArray();
                    ArrayList<Integer> arrayList2 = new ArrayList<>();
                    for (char c2 : charArray2) {
                        arrayList2.add(Integer.valueOf(B_BaohuangwhService.this.ocrHelper.toCardValue(c2)));
                    }
                    String str3 = "";
                    for (Integer num3 : arrayList2) {
                        str3 = str3 + num3 + " ";
                        B_BaohuangwhService.this.cardSdView.removeCard(num3.intValue());
                        B_BaohuangwhService.this.remainingCards--;
                    }
                    B_BaohuangwhService.this.rotatableCardView.addCardsFromText(substring);
                    char[] charArray3 = substring.toCharArray();
                    ArrayList arrayList3 = new ArrayList();
                    // Card names are joined with no separator to make the display text.
                    for (char c3 : charArray3) {
                        arrayList3.add(B_BaohuangwhService.this.ocrHelper.toCardName(c3));
                    }
                    Iterator it2 = arrayList3.iterator();
                    String str4 = "";
                    while (it2.hasNext()) {
                        str4 = str4 + ((String) it2.next());
                    }
                    Logger.writeLog("：出牌—" + str3 + "，剩余：" + B_BaohuangwhService.this.remainingCards);
                    // "pop" and "left" go to the left view. "right" and "popr" go to the right
                    // view, with "popr" shown under the tag "pop". Any other seat also goes to the
                    // right view, tagged with the seat itself.
                    if (substring2.equals("pop")) {
                        B_BaohuangwhService.this.leftCardView.appendText(str4, "pop");
                    } else if (substring2.equals("left")) {
                        B_BaohuangwhService.this.leftCardView.appendText(str4, "left");
                    } else if (substring2.equals("right")) {
                        B_BaohuangwhService.this.rightCardView.appendText(str4, "right");
                    } else if (!substring2.equals("popr")) {
                        B_BaohuangwhService.this.rightCardView.appendText(str4, substring2);
                    } else {
                        B_BaohuangwhService.this.rightCardView.appendText(str4, "pop");
                    }
                    Logger.logInfo(B_BaohuangwhService.this.TAG, substring2 + "?出牌：" + str4 + " ，剩余：" + B_BaohuangwhService.this.remainingCards);
                }
                // Returning false also runs Handler.handleMessage, which does nothing for a plain
                // Handler.
                return false;
            }
        });
    }

    public void onResult(String str) {
        // Readings of any other length are ignored completely, including the extraKey logging
        // below.
        if (str.length() >= 33 && str.length() <= 34) {
            // A reading is accepted once it was seen three times in a row and differs from the last accepted one
            boolean z = false;
            // pendingKeyA is only overwritten when pendingKeyB already matches. Example: X,X,Y,X,X
            // fires on the last X, because A still holds X after Y.
            if (this.pendingKeyB.equals(str)) {
                if (this.pendingKeyA.equals(str)) {
                    if (!this.expectedText.equals(str)) {
                        z = true;
                    }
                } else {
                    this.pendingKeyA = str;
                }
            } else {
                this.pendingKeyB = str;
            }
            if (z) {
                // While a game runs, an accepted reading is only checked with the inherited
                // matchesInputLength and isValidCode; a mismatch ends the game.
                if (this.running) {
                    if (matchesInputLength(str, 33, 34) && !isValidCode(str, 33, 34)) {
                        gameOver();
                    }
                } else {
                    this.inputLength = str.length();
                    this.running = true;
                    // Storing the reading here stops the same string from firing again.
                    this.expectedText = str;
                    markEFound(str);
                    Message obtain = Message.obtain();
                    obtain.what = 10000;
                    obtain.obj = str;
                    // The handler processes the message later, on its own thread.
                    this.uiHandler.sendMessage(obtain);
                    if (str.length() == 27) {
                        setGameStarted(true);
                    }
                }
            }
            // Any other reading is logged once and stored in extraKey, so the same stray reading
            // repeated is not logged again.
            if (str.equals(this.expectedText) || str.equals(this.extraKey)) {
                return;
            }
            String str2 = "siDdz—FindSP：" + str + ",newLen=" + str.length() + ",BAK=" + this.expectedText + ",oldLen=" + this.expectedText.length();
            Log.e("提示——", str2);
            Logger.writeLog(str2);
            this.extraKey = str;
        }
    }

    /**
     * isNewPlay compares the play against the hand and the cards played so far; anything it
     * rejects is only logged as a repeat.
     */
    public void onData(String seat, String cards) {
        if (CardRules.isNewPlay(this.resultBuffer, this.textBuffer, cards)) {
            if (cards.length() == 5) {
                cards = CardCodes.normalize(cards);
            }
            // What gets posted is the key returned by processInputKey, not the raw cards; an empty
            // key posts nothing.
            String processInputKey = processInputKey(seat, cards);
            if (processInputKey.length() > 0) {
                Log.e("出牌", "玩家=" + seat + "， 出牌" + cards);
                markEFound(processInputKey);
                Message obtain = Message.obtain();
                obtain.what = 10001;
                obtain.obj = seat + "," + processInputKey;
                this.uiHandler.sendMessage(obtain);
                return;
            }
            return;
        }
        Logger.writeLog("—重复预测：牌值=" + cards);
        Log.e("重复预测", "牌值=" + cards);
    }

    /**
     * Only true has an effect; false does nothing.
     */
    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    /**
     * The ready flag makes this a one-shot until 10002 or resetGame clears it. The sleep blocks
     * the calling thread for a second before 10004 is posted, and the catch also covers an
     * interrupt during that sleep.
     */
    public void requestBottomCards() {
        try {
            if (!this.ready) {
                this.ready = true;
                this.running = false;
                Thread.sleep(1000L);
                Message obtain = Message.obtain();
                obtain.what = 10004;
                this.uiHandler.sendMessage(obtain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call after a hand reading gets through, because it clears flagZ before
     * posting 10002; later calls just log a repeat.
     */
    public void gameOver() {
        try {
            if (this.flagZ) {
                this.gameActive = false;
                this.flagZ = false;
                // Queues are cleared before 10002 is posted, so the reset does not run with input
                // still queued.
                clearAllQueues();
                Log.e(this.TAG, "gameOver = ");
                Message obtain = Message.obtain();
                obtain.what = 10002;
                this.uiHandler.sendMessage(obtain);
                return;
            }
            Log.e(this.TAG, "gameOver = 重复 ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkEndOfRound() {
        // All three conditions must hold: no cards left, a game running, and the required counts
        // found in the played and hand strings together.
        if (this.remainingCards == 0 && this.running && this.ocrHelper.hasAllCardCounts(this.textBuffer + this.resultBuffer, 0, 0, 0, 14, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8)) {
            gameOver();
        }
    }

    /**
     * Each view gets the service as its context, and the pile is started before it is shown.
     * onStartCommand calls this only while cardSdView is null, so later starts reuse the same
     * views.
     */
    public void initComponents() {
        this.cardSdView = new CardSdView(this);
        this.cardSdView.startGame(this.pileStyle);
        this.cardSdView.show();
        this.rotatableCardView = new RotatableCardView(this);
        this.rotatableCardView.show();
        this.leftCardView = new WideLeftCardView(this);
        this.leftCardView.show();
        this.rightCardView = new WideRightCardView(this);
        this.rightCardView.show();
    }

    /**
     * Clears queues and shared state and puts the views back to a new game. Unlike the 10002
     * branch it also clears lastRightKey, lastKey and lastPopKey.
     */
    public void resetGame() {
        clearAllQueues();
        resetAllState();
        this.ready = false;
        this.running = false;
        this.flagAR = false;
        this.digitList = null;
        this.digitListB = null;
        this.remainingCards = this.initialCards;
        // With lastRightKey empty, the next 10004 sets an empty expectedText, which no 33- or
        // 34-character reading can equal.
        this.lastRightKey = "";
        this.lastKey = "";
        this.expectedText = "";
        this.lastPopKey = "";
        this.cardSdView.startGame(this.pileStyle);
        this.rotatableCardView.resetCards(true);
        this.leftCardView.clearText();
        this.rightCardView.resetText();
    }

    /**
     * Hides all four views without changing any game state; resumeModules shows them again.
     */
    public void pauseModules() {
        this.rotatableCardView.hide();
        this.leftCardView.hide();
        this.rightCardView.hide();
        this.cardSdView.hide();
    }

    public void resumeModules() {
        this.rotatableCardView.show();
        this.leftCardView.show();
        this.rightCardView.show();
        this.cardSdView.show();
    }

    public void releaseResources() {
        // Resets first, while the views still exist, because resetGame restarts them.
        resetGame();
        // Each capture object is closed and set to null, so a second call skips it.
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
        this.cardSdView.toggle();
        this.rotatableCardView.toggle();
        this.leftCardView.toggle();
        this.rightCardView.dismiss();
        if (this.uiHandler != null) {
            // Drops any queued 10000–10004 messages, so none can update released views.
            this.uiHandler.removeCallbacksAndMessages(null);
        }
        this.notifHelper.stopForegroundService(this);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Stored for the handler, which passes it to checkCardExpiry.
        this.context = this;
        Log.e(this.TAG, "onCreate");
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        // The views exist only once onStartCommand has run initComponents, and releaseResources
        // needs them.
        if (this.cardSdView != null) {
            releaseResources();
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        Log.i(this.TAG, " onStartCommand  flags=" + i + " startId=" + i2);
        super.onStartCommand(intent, i, i2);
        try {
            // A null intent is what a sticky restart delivers after the process is killed; here it
            // stops the services instead of starting a new game.
            if (intent == null) {
                ServiceStopper2.stopAllServicesWithLog(this, "闪退2");
            } else {
                this.channelKey = intent.getStringExtra("exec");
                this.gameDate = intent.getStringExtra("gdate");
                this.stateText = ServiceStopper2.getContextSimpleName(this);
                logScreenInfo();
                if (cardSdView == null) {
                    initComponents();
                }
                // initServices runs before initHandler, and both run on every start command.
                initServices();
                initHandler();
                Log.e(this.TAG, "onStartCommand，stringVal=" + this.channelKey + "，gtimes=" + this.gameDate);
            }
        } catch (Exception e) {
            // Any failure during startup releases everything and stops the services, with the
            // exception text as the reason.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }
        // Passes flag 1 to Service.onStartCommand, whose default result on current platforms is
        // START_STICKY, which leads to the null-intent case above.
        return super.onStartCommand(intent, 1, i2);
    }
}
