/*
 * A started foreground service that keeps four card-tracking overlay views in step with messages
 * describing a card game. onStartCommand reads two intent extras, logs screen metrics, builds the
 * views once, then creates a recognizer, a foreground notification and a Handler. The Handler's
 * cases handle round start, the other player's cards, the user's hand, played cards and round end.
 * Each case turns card characters into integers with CardRecognizer, removes them from the
 * remaining-card view and lowers remainingCards from totalCards. resetRound and releaseResources
 * restore the shared fields and views, and releaseResources also closes projection objects and
 * leaves foreground state.
 */
package com.ixtazo.mn.yhp.service.parents.xins.Sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.c.game.FourLeftCCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.f.landscape.CardCounterView;
import com.ixtazo.mn.yhp.c.f.landscape.CardRecorderSideView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Queue;

public class BaseMp27Service extends Service {
    /**
     * Static aliases of queues held by BitmapQueues, shared with every other holder. V and W name
     * the same queue, as do A and C, and B and D, so clearing one name empties its partner.
     */
    protected static Queue<Bitmap> bitmapQueueV  = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> bitmapQueueW   = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> bitmapQueueX   = BitmapQueues.frameQueueD;
    protected static Queue<Bitmap> bitmapQueueY   = BitmapQueues.frameQueueE;
    protected static Queue<Bitmap> bitmapQueueZ   = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> bitmapQueueA   = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueB   = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueC   = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> bitmapQueueD   = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> bitmapQueueE   = BitmapQueues.frameQueueJ;
    protected static Queue<Bitmap> bitmapQueueF   = BitmapQueues.frameQueueK;
    protected static Queue<Bitmap> bitmapQueueG   = BitmapQueues.frameQueueL;
    protected static Queue<Bitmap> bitmapQueueH   = BitmapQueues.frameQueueM;
    protected static Queue<Bitmap> bitmapQueueI   = BitmapQueues.frameQueueN;

    private int screenWidth;
    private int screenHeight;
    private Handler handler;
    private Context appContext;
    private String logTag = "BaseMp27Service";
    private ForegroundNotifier projectionHelper;
    private String execName, gDate;
    private CardRecognizer cardCodec;
    private BitmapEdgeScanner tileMapper;

    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;

    private boolean isProjecting = false;
    private String lastCards ="";
    /**
     * Reference resolution that logScreenInfo divides the real screen size by.
     */
    private int displayWidth = 720,displayHeight = 1280;
    /**
     * remainingCards starts at totalCards and loses one for each recognized card. Every reset path
     * sets it back to totalCards. tableType is passed to initCards to choose the card set drawn.
     */
    private int remainingCards = 108,totalCards = 108, roundCount = 0,tableType=0;
    private String outCardsLog = "";
    private String handCards="";
    /**
     * Null means no hand has arrived yet. The first hand message stores its values here, and later
     * hand messages are compared against them.
     */
    private ArrayList<Integer> playerCards= null;
    private String opponentCards ="";
    /**
     * Null until the first non-empty other-player message in a round; only that first message
     * lowers the counts.
     */
    private ArrayList<Integer> bottomCards = null;

    private int scoreA=0,scoreB=0;
    protected boolean isBottomPending = false, isRoundActive=false,isPlayerTurn=false, isHandReady = false, isDiscarding = false;
    private int   highlightColor=0xE6E4E3,textColor = 0xFFFFFF;
    private boolean IsLocT = true;
    /**
     * Set by logScreenInfo. widthRatio is screen height over 1280 and heightRatio is screen width
     * over 720. A 1080x2340 screen gives 1.828125 and 1.5.
     */
    protected double widthRatio = 0,heightRatio=0;

    protected float dragStartX= 0, dragStartY= 0, dragEndX= 0, dragEndY= 0, cardWidth= 0, cardHeight = 0, cardSpacing= 0, rowSpacing= 0, marginLeft= 0, marginTop= 0,scaleFactor= 0,alphaValue = 0;
    protected int leftIndex=0,rightIndex=0;

    private CardCounterView cardRenderer;
    private CardRecorderSideView handView;
    private FourLeftCCardView discardView;
    private VoutFourRightView popView;

    /**
     * Display snapshots and their previous values, blanked in groups by resetHandState and
     * resetAllState.
     */
    private String popText = "",leftText="", rightText = "",lastPlayed="",pendingOut="",handSnapshot="",discardSnapshot="",bottomText="";
    private String prevPlayed = "",prevOut = "",prevHand = "",prevDiscard = "",prevBottom = "",prevMove="",lastMove="";

    /** 清空所有bitmap队列 */
    private void clearBitmapQueues() {
        // Aliased queues get cleared twice, which leaves them just as empty.
        bitmapQueueV.clear();bitmapQueueW.clear();bitmapQueueX.clear();bitmapQueueY.clear();bitmapQueueZ.clear();bitmapQueueA.clear();bitmapQueueB.clear();
        bitmapQueueC.clear();bitmapQueueD.clear();bitmapQueueE.clear();bitmapQueueF.clear();bitmapQueueG.clear();bitmapQueueH.clear();bitmapQueueI.clear();
    }
    /**
     * 重置手牌相关状态
     * */
    private void resetHandState() {
        // Blanks only the per-hand text. prevMove, prevPlayed, lastPlayed, the flags and the card
        // lists are left as they are.
        prevHand = handSnapshot = popText = prevDiscard = discardSnapshot = leftText =prevBottom =bottomText=rightText= lastMove =prevOut = pendingOut ="";

    }
    /**
     * 完全重置状态（相对于完整一局牌状态）
     * */
    private void resetAllState() {
        // The full-game reset also blanks the move history and drops the stored hand and its logs.
        // It leaves remainingCards and the views to the caller.
        prevMove = prevPlayed = lastPlayed =prevHand = handSnapshot =popText= prevDiscard = discardSnapshot= leftText = lastMove =prevOut = pendingOut = prevBottom =bottomText= rightText ="";
        isPlayerTurn = isBottomPending =false;
        playerCards = null;handCards = outCardsLog = "";
    }
    /** 记录屏幕分辨率等信息 */
    public void logScreenInfo() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Aspect ratio rounded half-up to three places, used only for logging. For example, 2340 /
        // 1080 = 2.1666… becomes 2.167.
        double D = screenHeight / (double)screenWidth, d = new BigDecimal(D).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        widthRatio= screenHeight / (double)displayHeight;
        heightRatio = screenWidth/ (double)displayWidth;
        // One line combining the session description, tableType, both pixel sizes, both ratios and
        // the rounded aspect. It is written to the file log and the error log.
        String str =  "\u542f\u52a8\uff1a"+ SessionInfo.describe() +"\uff1a\u7c7b\u578b\u2014"+tableType+"\uff0c\u5206\u8fa8="
                + screenWidth + " , " + screenHeight + " , " + widthRatio + " , " + heightRatio + " , " + d;
        Logger.writeLog(str);
        Logger.logError("\u8bb0\u724c\u5668", str);
    }
    /** 初始化服务 */
    public void initServices() {
        cardCodec = new CardRecognizer();
        tileMapper= new BitmapEdgeScanner();
        projectionHelper = new ForegroundNotifier();
        // The notification from the helper is posted under id 1879 so the service runs in the
        // foreground.
        startForeground(1879, projectionHelper.buildNotification(this));
        // execName comes from the start intent, so it stays null if no intent has supplied it.
        AppActions.reportGameRun(execName,this, MyApp.currentGameId);
    }

    /** 初始化消息处理器 */
    public void createHandler() {

        Log.e("aaaaa","aaaaaa");

        // Handler(Callback) binds to the looper of the calling thread, here the one running
        // onStartCommand. That lets the cases touch the overlay views directly.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Round start. It clears the card lists and counters, marks the round active
                    // and the user's turn, and redraws every view for tableType.
                    case 10004:
                        //获取底牌
                        Logger.writeLog("New \u83b7\u53d6\u5e95\u724c \n\r");
                        Logger.logInfo(logTag, "\u83b7\u53d6\u5e95\u724c:: ");
                        isBottomPending = false;
                        playerCards = bottomCards = null;
                        remainingCards   = totalCards;
                        outCardsLog = "";
                        IsLocT = false;
                        isPlayerTurn = true;
                        isRoundActive = true;
                        // prevMove and prevHand both take prevDiscard's value. resetHandState
                        // below then blanks prevHand, so only prevMove keeps it.
                        prevMove = prevHand = prevDiscard;
                        cardRenderer.initCards(tableType);
                        handView.setSpringMode(true, 0);
                        discardView.clearTexts();
                        popView.resetLabels();
                        resetHandState();
                        break;
                    case 9999:
                        //对方服务消息回调

                        String Lstr = (String)msg.obj;

                        opponentCards = Lstr;
                        char cardLeft[] = Lstr.toCharArray();
                        ArrayList<Integer> finLisLeft = new ArrayList<Integer>();
                        for(char ColrrentnumLeft:cardLeft){
                            finLisLeft.add(cardCodec.toCardValue(ColrrentnumLeft));
                        }
                        // An empty string produces no values, so neither the counts nor the views
                        // change.
                        if(finLisLeft.size()!=0) {
                            // bottomCards is filled once and only cleared by the round-end message,
                            // the start message or resetRound. Later opponent messages still refresh the views but
                            // no longer lower remainingCards.
                            if(bottomCards == null){
                                bottomCards = finLisLeft;
                                String cardsLeft = "";
                                for (int value : finLisLeft) {
                                    cardsLeft = cardsLeft + value + " ";

                                    cardRenderer.removeCard(value);

                                    // One card per value, so for example three characters lower
                                    // remainingCards from 108 to 105.
                                    remainingCards--;
                                }
                                Logger.writeLog("\uff1agetPopspcards:::" + cardsLeft + ", " + finLisLeft.size());
                                //将手牌打印到控制台
                                Logger.logInfo(logTag, "\u5bf9\u5bb6\u624b\u724c\u624b\u724c\uff1a" + cardsLeft + "," + finLisLeft.size());
                            }



                            //刷新出牌面版
                            handView.recordCards(Lstr);
                            //记录牌
                            discardView.appendText(cardCodec.normalizeOcrText(Lstr), "left");
                        }
                        break;
                    // The user's hand arrives as a String of card characters. isHandReady marks
                    // that at least one hand message was seen.
                    case 10000:
                        //接收牌面发回的手牌信息
                        AppActions.checkCardExpiry(appContext, gDate);
                        isHandReady = true;
                        String Fstr = (String)msg.obj;
                        handCards = Fstr;
                        char cardChars[] = Fstr.toCharArray();
                        int   charCount = cardChars.length;
                        ArrayList<Integer> values = new ArrayList<Integer>();

                        //长度为18或19时，'E'之后的一个字符跳过
                        if(charCount == 18 || charCount == 19){

                            for(int i=0;i<charCount;i++){
                                values.add(cardCodec.toCardValue(cardChars[i]));
                                if(cardChars[i] == 'E'){
                                    i++;
                                }
                            }
                        }else{
                            // Any other length maps every character to one value.
                            for(char ch:cardChars){
                                values.add(cardCodec.toCardValue(ch));
                            }
                        }
                        if(values.size()!=0) {
                            //保存手牌数据

                            if(playerCards == null){
                                // The first hand of the round is stored, and each of its cards is
                                // taken off the remaining-card view.
                                playerCards = values;
                                String cards = "";
                                for(int value : playerCards){
                                    cards = cards +value + " ";

                                    //移除牌张渲染到剩余牌
                                    cardRenderer.removeCard(value);

                                    remainingCards--;
                                }

                            }else{
                                // Later hands drop one matching value per stored card, so only the
                                // new cards remain. With stored [3,5,5] and incoming [3,5,5,9,12],
                                // values ends as [9,12]. playerCards is not extended, so each
                                // later message is compared with the first hand.
                                for(int i=0; i< playerCards.size(); i++){
                                    int hValue = playerCards.get(i);
                                    for(int j=0; j<values.size();j++){
                                        if(hValue == values.get(j)) {
                                            values.remove(j);
                                            break;
                                        }
                                    }
                                }

                                String cards = "";
                                for(int value : values){
                                    cards = cards +value + " ";

                                    //移除牌张渲染到剩余牌
                                    cardRenderer.removeCard(value);

                                    remainingCards--;
                                }

                                Logger.logInfo(logTag, "\u5e95\u724c" + cards);
                            }
                            // The hand view is switched back to mode 0 before it records the new
                            // string.
                            handView.setSpringMode(true, 0);
                            //刷新出牌面版
                            handView.recordCards(Fstr);
                            //记录牌
                            discardView.appendText(cardCodec.normalizeOcrText(Fstr), "right");
                            //将手牌打印到控制台
                            Logger.logInfo(logTag, "\u624b\u724c\uff1a" + Fstr + "," + Fstr.length());
                            Logger.writeLog("StartS=" + Fstr + ", " + Fstr.length());

                        }
                        break;
                    // Played cards arrive as "position,cards", split at the first comma. A string
                    // without a comma makes substring(0, -1) throw.
                    case 10001:
                        //出牌
                        String cardStr = (String)msg.obj;
                        String outCards = cardStr.substring(cardStr.indexOf(",") + 1);
                        String postype = cardStr.substring(0,cardStr.indexOf(","));
                        String echoTxt = "";
                        // Only "left" and "right" plays are counted against remainingCards and
                        // appended to outCardsLog. Any other position is only displayed.
                        if(postype.equals("left") || postype.equals("right")){
                            outCardsLog = outCardsLog + outCards;

                            char playedChars[] = outCards.toCharArray();
                            ArrayList<Integer> playedValues = new ArrayList<Integer>();
                            for(char ch:playedChars){
                                playedValues.add(cardCodec.toCardValue(ch));
                            }
                            for (final int value : playedValues) {
                                echoTxt = echoTxt + value + " ";

                                //移除牌张渲染到剩余牌
                                cardRenderer.removeCard(value);

                                remainingCards--;
                            }
                            handView.recordCards(outCards);
                        }

                        // Card names come from toCardName, not from the integer values used for
                        // counting.
                        char outString[] = outCards.toCharArray();
                        ArrayList<String> poList = new ArrayList<String>();
                        for(char ch:outString){
                            poList.add(cardCodec.toCardName(ch));
                        }
                        String out = "";
                        for(String value : poList)
                            out = out + value;

                        Logger.writeLog("\uff1a\u51fa\u724c\u2014" + out + "\uff0c\u5269\u4f59\uff1a" +remainingCards);
                        // "pop" plays go to popView. Every other position goes to discardView,
                        // with the position string as its key.
                        if(postype.equals("pop")) {
                            popView.appendLabel(out, postype);
                        }else {
                            discardView.appendText(out, postype);
                        }

                        Logger.logInfo(logTag, postype + "?\u51fa\u724c\uff1a" + out + " \uff0c\u5269\u4f59\uff1a" +remainingCards);
                        break;
                    // Round end clears more than round start does: isHandReady, isDiscarding,
                    // roundCount, both card strings and lastCards. It marks the round inactive and
                    // finishes with the same expiry check as a hand message.
                    case 10002:
                        //牌局结束
                        Logger.writeLog("\uff1a\u724c\u7ed3\u675f\u5566\uff0c \u51fa\u724c\uff1a"+ outCardsLog.length() + "\uff0c" +  outCardsLog + "\n");
                        Logger.logInfo(logTag, "\u724c\u7ed3\u675f\u5566:: " + outCardsLog.length() + "\uff0c" + outCardsLog);

                        isBottomPending = isHandReady = isPlayerTurn = false;
                        isDiscarding = false;
                        playerCards = bottomCards = null;
                        opponentCards = handCards = "";
                        remainingCards    = totalCards;
                        outCardsLog  = "";
                        IsLocT = false;
                        roundCount = 0;
                        isRoundActive = false;
                        prevMove = prevPlayed = lastPlayed = "";
                        resetHandState();
                        cardRenderer.initCards(tableType);
                        handView.setSpringMode(true, 0);
                        discardView.clearTexts();
                        popView.resetLabels();
                        lastCards = "";
                        AppActions.checkCardExpiry(appContext, gDate);
                        break;
                    // Only logs; no state changes.
                    case 10003:
                        Logger.logInfo(logTag, "\u724c\u503c\u626b\u63cf:: ");
                        break;
                }

                // Returning false lets the Handler's own handleMessage run afterwards; the base
                // version does nothing.
                return false;
            }
        });
    }
    /** 初始化界面 */
    public void initViews() {
        cardRenderer= new CardCounterView(this);
        cardRenderer.initCards(tableType);
        cardRenderer.show();

        handView= new CardRecorderSideView(this);
        handView.show();

        discardView= new FourLeftCCardView(this);
        discardView.show();

        popView = new VoutFourRightView(this);
        popView.show();
    }

    /** 重置整局状态 */
    public void resetRound() {
        clearBitmapQueues();
        resetAllState();
        isPlayerTurn=false;
        isBottomPending=false;
        isDiscarding = false;
        playerCards=bottomCards = null;
        remainingCards = totalCards;
        prevBottom=prevDiscard=prevHand=prevMove=lastMove="";
        resetHandState();
        cardRenderer.initCards(tableType);
        handView.setSpringMode(true, 0);
        discardView.clearTexts();
        popView.resetLabels();
    }
    /** 回收资源 */
    public void releaseResources() {
        resetRound();
        // Releases in order: reader, then display, then projection. Each field is nulled, so a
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

        // The three side views are toggled, while the pop view is dismissed.
        cardRenderer.toggle();
        handView.toggle();
        discardView.toggle();
        popView.dismiss();
        // Dropping every pending message keeps queued cases from running against views that have
        // just been reset.
        handler.removeCallbacksAndMessages(null);
        projectionHelper.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so hand and round-end messages can pass a Context to the expiry check.
        appContext = this;

        ForegroundNotifier.startForegroundNotification(this,this);
        Log.e(logTag,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown goes through releaseResources, which also resets the round and the views.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(logTag, " onStartCommand"+ "  flags=" + flags + " startId=" + startId );


        super.onStartCommand(intent, flags, startId);
        // A null intent leaves execName and gDate with their current values; in a fresh instance
        // both are null.
        if (intent != null) {
            intent.getExtras();

            execName     = intent.getStringExtra("exec");
            gDate    = intent.getStringExtra("gdate");
        }
        logScreenInfo();
        // The handler cases use the views and cardCodec, so initViews and initServices have to run
        // before createHandler. The views are built by the first start command and kept after
        // that; each start command builds a new codec and handler, replacing the earlier ones.
        if (cardRenderer == null) {
            initViews();
        }
        initServices();
        createHandler();
        Log.e(logTag, "onStartCommand，stringVal="+execName+"，gtimes=" + gDate);
        // The base implementation returns START_STICKY outside the old compatibility mode,
        // whatever flags are passed. After being killed, the service is restarted with a null
        // intent.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

}
