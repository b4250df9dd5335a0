/*
 * Keeps a running count of the cards in a game that have not yet been seen, and shows them in four
 * overlay views. The counts are driven by Handler messages whose payloads are recognized card
 * strings: 9999 carries the other hand, 10000 the user's own hand, 10001 a play tagged with a
 * side, 10004 a new deal and 10002 the end of a round. onStartCommand reads the launch extras,
 * computes the screen scales, builds the overlays on the first start only, goes foreground and
 * then creates the handler. The handler cases share cardsLeft, selfValues, popValues, popstr and
 * the round flags. resetState and release put that state back to its starting values and tear
 * everything down.
 */
package com.ixtazo.mn.yhp.service.parents.now.cardcounter;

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
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.tileoverlay.SideTileOverlayView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Queue;

public class BaseSrDdz1Service extends Service {
    /**
     * Set true by a 10004 deal and false by 10002, clearAllRun and resetState.
     */
    protected boolean isRunning = false;
    /**
     * Cleared by 10002, 10004, clearAllRun and resetState.
     */
    protected boolean waitingForDeal = false;
    /**
     * True between a 10004 deal and the 10002 round end.
     */
    protected boolean roundActive = false;
    /**
     * Set when a 10000 own-hand message arrives and cleared at round end (10002); 10004 leaves it
     * as it is.
     */
    protected boolean selfCardsReady = false;

    /**
     * Cleared by 10002 and resetState.
     */
    protected boolean popPending = false;



    // 相对基准分辨率的缩放比例
    protected double mWScale = 0;
    /**
     * Both scales stay 0 until logStartupInfo divides the device size by refWidth x refHeight.
     */
    protected double mHScale = 0;


    /**
     * These static fields hold the queue objects BitmapQueues had when this class was initialized,
     * and the names do not match in order: queue2 and queue3 take BitmapQueues.queue3 and queue4,
     * queue4 takes queue2, and queue6 and queue7 are swapped. clearQueues empties all fourteen.
     */
    protected static Queue<Bitmap> queue0 = BitmapQueues.queue0, queue1 = BitmapQueues.queue1,
            queue2 = BitmapQueues.queue3, queue3 = BitmapQueues.queue4, queue4 = BitmapQueues.queue2,
            queue5 = BitmapQueues.queue5, queue6 = BitmapQueues.queue7, queue7 = BitmapQueues.queue6,
            queue8 = BitmapQueues.queue8, queue9 = BitmapQueues.queue9,queue10 = BitmapQueues.queue10,queue11=BitmapQueues.queue11,queue12 = BitmapQueues.queue12,queue13 = BitmapQueues.queue13;

    protected float a_start = 0, b_start = 0, c_start = 0, d_start = 0, e_start = 0, f_start = 0, g_start = 0,
            j_start = 0, k_start = 0, l_start = 0, m_start = 0, n_start = 0;

    protected int h_start = 0, i_start = 0;

    /**
     * Pixel size from the display metrics, set in logStartupInfo.
     */
    private int mDeviceWidth, mDeviceHeight;
    private Handler mHandler;
    private SideTileOverlayView mCardCountFallView;
    private CardCounterView mPlayerPillView;
    private FourLeftCardView mLeftPillView;
    private VoutFourRightView mRightPillView;
    private CardRecognizer mCardRecognizer;
    private BitmapEdgeScanner mEdgeDetector;
    private ForegroundNotifier mForegroundNotifier;
    private String appKey;
    private String gcrtm, logtg = "BaseSrDdz1Service";
    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private boolean isVirtual = false;
    private String logstr = "";
    /**
     * refWidth x refHeight is the reference resolution the scales are taken against; cardsLeft starts at cardSum.
     */
    private int refWidth = 720, refHeight = 1280, cardsLeft = 84, cardSum = 84, brepnum = 0, gameType = 0;
    // 记录出过的牌
    private String popstr = "";
    /**
     * Raw string from the most recent 10000 message.
     */
    private String selfCards = "";//我手中的牌
    /**
     * Own-hand card values. Null means the next 10000 counts its whole hand, not just the
     * difference from the previous one.
     */
    private ArrayList<Integer> selfValues = null;
    /**
     * Raw string from the most recent 9999 message.
     */
    private String popCards = "";

    /**
     * Null means the next non-empty 9999 message is counted. Any other value means later 9999
     * messages only refresh the text.
     */
    private ArrayList<Integer> popValues = null;
    private int typething4a = 0;
    private int typething4b = 0;

    private int mp_col = 15131875;
    private int mp_col_me = 16777215;
    /**
     * Starts true and is set false by both 10002 and 10004.
     */
    private boolean firstDeal = true;//是否第一次发牌

    private String rightkeep = "", leftkeep = "", popkeep = "", bottomcart = "",bottomcart0="";
    private String rightkeep1 = "", leftkeep1 = "", popkeep1 = "", bottomcart1="";
    private String lastcards = "";
    private String sbighc = "",lastlr="",lastbot="",lastpop="",preBigcart="";

    /**
     * Drops any bitmaps still waiting in the shared queues; resetState calls this before clearing
     * the counters.
     */
    private void clearQueues() {
        queue0.clear();
        queue1.clear();
        queue2.clear();
        queue3.clear();
        queue4.clear();
        queue5.clear();
        queue6.clear();
        queue7.clear();
        queue8.clear();
        queue9.clear();
        queue10.clear();
        queue11.clear();
        queue12.clear();
        queue13.clear();
    }

    /**
     * Clears the per-round text buffers but leaves lastpop, bottomcart and bottomcart1 untouched.
     * That is why 10002 clears those three itself, and why lastpop survives the call in 10004.
     */
    private void clearFourTextsRun() {
        sbighc = "";
        rightkeep1 = "";
        rightkeep = "";
        lastlr = "";
        leftkeep1 = "";
        leftkeep = "";
        lastbot = "";
        popkeep1 = "";
        popkeep = "";
        preBigcart = "";
        lastcards = "";
        bottomcart0 = "";
    }

    //所有字符串
    private void clearAllRun() {
        // Unlike clearFourTextsRun, this also clears lastpop and the bottom-card strings, and it
        // resets the running flags, the own hand and popstr. It does not touch popValues,
        // popPending, cardsLeft or the views.
        lastpop = "";
        bottomcart1 = "";
        bottomcart = "";
        sbighc = "";
        rightkeep1 = "";
        rightkeep = "";
        lastlr = "";
        leftkeep1 = "";
        leftkeep = "";
        preBigcart = "";
        lastcards = "";
        bottomcart0 = "";
        lastbot = "";
        popkeep1 = "";
        popkeep = "";
        isRunning = false;
        waitingForDeal = false;
        selfValues = null;
        selfCards = "";
        popstr = "";
    }

    /**
     * Scales the device against the 720x1280 reference. For a 1080x2340 screen, mWScale is 1.5,
     * mHScale is 1.828125, and the height/width ratio 2.1666… is rounded half-up to 2.167. That
     * rounded ratio only appears in the log.
     */
    public void logStartupInfo() {
        mDeviceWidth = getResources().getDisplayMetrics().widthPixels;
        mDeviceHeight = getResources().getDisplayMetrics().heightPixels;
        double screenRatio = (double) mDeviceHeight / mDeviceWidth;
        BigDecimal beidata = new BigDecimal(screenRatio);
        screenRatio = beidata.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        mHScale = (double) mDeviceHeight / refHeight;
        mWScale = (double) mDeviceWidth / refWidth;
        String descf = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + mDeviceWidth + " , " + mDeviceHeight + " , " + mHScale + " , " + mWScale + " , " + screenRatio;
        Logger.writeLog(descf);
        Logger.logError("记牌器",descf);
    }

    /**
     * Creates a fresh recognizer, edge scanner and notifier on every call, then promotes the
     * service to the foreground with the new notification. appKey must already be read from the
     * intent, because it is passed to reportGameRun.
     */
    public void startCoreServices() {
        mCardRecognizer = new CardRecognizer();
        mEdgeDetector = new BitmapEdgeScanner();
        mForegroundNotifier = new ForegroundNotifier();
        startForeground(1879, mForegroundNotifier.buildNotification(this));
        AppActions.reportGameRun(appKey, this, MyApp.currentGameId);
    }

    /**
     * Each call replaces mHandler. The Callback constructor binds it to the calling thread's
     * Looper, which is the main thread when called from onStartCommand. Messages are therefore
     * handled one at a time there, so the shared counters need no locking. Every branch returns
     * false.
     */
    public void initHandler() {
       
        Log.e("aaaaa","aaaaaa");
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what){
                    case 9999:{
                        // Each character maps to one card value through toCardValue, so a string
                        // of n characters reduces n tile counts on the first pass.
                        String ts = (String) message.obj;
                        popCards = ts;
                        char[] cah = ts.toCharArray();
                        ArrayList<Integer> atmp = new ArrayList<>();
                        for (char chh : cah) {
                            atmp.add(mCardRecognizer.toCardValue(chh));
                        }

                        // An empty string changes nothing, including popCards-based views.
                        if(atmp.size() == 0) {
                            return false;
                        }

                        String msstrb = "";
                        // Counts are reduced only the first time; later 9999 messages only update
                        // the text views. popValues is cleared by 10002, 10004 and resetState.
                        if (popValues == null) {
                            popValues = atmp;
                            for (Integer ta : atmp) {
                                msstrb += ta + " ";
                                mCardCountFallView.reduceTileCount(ta);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getPopspcards:::" + msstrb + ", " + atmp.size());

                            Logger.logInfo(logtg,"对家手牌手牌："+msstrb+","+atmp.size());
                        }
                        // The views are updated on every 9999 message, even when the counts above
                        // were skipped.
                        mPlayerPillView.recordCardString(ts);
                        mCardCountFallView.appendText(mCardRecognizer.normalizeOcrText(ts),"left");
                        return false;
                    }
                    case 10000:{
                        // The expiry check runs before the hand is processed, using the gdate
                        // extra.
                        AppActions.checkCardExpiry(appContext, gcrtm);
                        selfCardsReady = true;
                        String ts = (String) message.obj;
                        selfCards = ts;
                        char[] cah = ts.toCharArray();
                        int tl = cah.length;
                        final ArrayList<Integer> atmp = new ArrayList<>();
                        if (tl == 18 || tl == 19) {
                            // 18/19 位时 'E' 后面的一位跳过
                            for (int i = 0; i < tl; i++) {
                                atmp.add(mCardRecognizer.toCardValue(cah[i]));
                                if (cah[i] == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (int i = 0; i < cah.length; i++) {
                                atmp.add(mCardRecognizer.toCardValue(cah[i]));
                            }
                        }

                        // An empty hand leaves every counter and view unchanged.
                        if(atmp.size() == 0) {
                            return false;
                        }

                        String tscs = "";
                        // The first hand after selfValues is cleared is taken whole. 10004 and 10002
                        // clear selfValues, so the next 10000 starts a fresh hand.
                        if (selfValues == null) {
                            selfValues = atmp;
                            for (Integer ta : atmp) {
                                tscs += ta + " ";
                                mCardCountFallView.reduceTileCount(ta);
                                cardsLeft--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + tscs + ", " + atmp.size());
                            Logger.logInfo(logtg,"手牌："+tscs+","+atmp.size());
                        } else {
                            // Multiset difference: each held value removes at most one equal entry
                            // from atmp. For example, selfValues [3,3,5] and atmp [3,3,3,5,9] leave
                            // [3,9]. Only those newly seen cards are counted, so the hand is not
                            // decremented twice.
                            for (int len = 0; len < selfValues.size(); len++) {
                                int tpc = selfValues.get(len);
                                for (int ii = 0; ii < atmp.size(); ii++) {
                                    if (tpc == atmp.get(ii)) {
                                        atmp.remove(ii);
                                        break;
                                    }
                                }
                            }
                            for (Integer ta : atmp) {
                                tscs += ta + " ";
                                mCardCountFallView.reduceTileCount(ta);
                                cardsLeft--;
                            }
                            Logger.logInfo(logtg,"底牌"+tscs);
                        }
                        // The view is reset before recording, so it shows only the latest hand
                        // string.
                        mPlayerPillView.reset(true);
                        mPlayerPillView.recordCardString(ts);
                        mCardCountFallView.appendText(mCardRecognizer.normalizeOcrText(ts),"right");
                        return false;
                    }
                    case 10001:{
                        String ts = (String) message.obj;
                        // The payload must look like "side,cards". For "pop,abc", side is "pop"
                        // and cards is "abc". Without a comma, the substring for side throws.
                        int tpos = ts.indexOf(",");
                        String cards = ts.substring(tpos + 1);
                        String side = ts.substring(0, ts.indexOf(","));
                        String msstrb = "";
                        // Only "left" and "pop" reduce tile counts, cardsLeft and popstr; every side
                        // is still logged and shown.
                        if(side.equals("left")||side.equals("pop")){
                            popstr += cards;
                            char[] cah = cards.toCharArray();
                            ArrayList<Integer> atmp = new ArrayList<>();
                            for(char chh:cah){
                                atmp.add(mCardRecognizer.toCardValue(chh));
                            }
                            for(Integer ta:atmp){
                                msstrb += ta+" ";
                                mCardCountFallView.reduceTileCount(ta);
                                cardsLeft--;
                            }
                            mPlayerPillView.recordCardString(cards);
                        }

                        // Card names come from toCardName and are built for every side, including
                        // those whose counts were not reduced above.
                        char[] cah = cards.toCharArray();
                        ArrayList<String> pc = new ArrayList<>();
                        for (char chh : cah) {
                            pc.add(mCardRecognizer.toCardName(chh));
                        }
                        String outText = "";
                        for (String ta : pc) {
                            outText += ta;
                        }

                        Logger.writeLog("：出牌—" + outText + "，剩余：" + cardsLeft);
                        // "pop" plays go to the right-hand view; "left" and any other side go to
                        // the left-hand view.
                        if (side.equals("pop")) {
                            mRightPillView.appendLabel(outText, side);
                        }else{
                            mLeftPillView.appendText(outText, side);
                        }
                        Logger.logInfo(logtg,side+"?出牌："+outText+" ，剩余："+cardsLeft);
                        return false;
                    }
                    case 10002:{
                        // popstr holds every "left" and "pop" card played this round, so its
                        // length is the number of those cards.
                        Logger.writeLog("：牌结束啦， 出牌："+popstr.length()+"，"+popstr+"\n");

                        Logger.logInfo(logtg,"牌结束啦:: "+popstr.length()+"，"+popstr);
                        selfCardsReady = false;
                        // Round end clears every per-round flag so the next deal is treated as a
                        // new game; firstDeal stays false from here on.
                        waitingForDeal=isRunning=popPending=false;
                        popValues=selfValues=null;
                        popCards=selfCards="";
                        // cardsLeft counts cards not yet seen and drops by one per recognized card, so
                        // it restarts at cardSum (84).
                        cardsLeft=cardSum;
                        popstr="";
                        firstDeal=false;
                        brepnum=0;
                        roundActive=false;
                        bottomcart=bottomcart1=lastpop="";
                        clearFourTextsRun();
                        // The views are reset so the next deal starts with full tile counts and
                        // empty play lists.
                        mCardCountFallView.setGameType(gameType);
                        mPlayerPillView.reset(true);
                        mLeftPillView.clearTexts();
                        mRightPillView.resetLabels();
                        logstr = "";
                        // Rechecks expiry at each round end, as well as on each own hand.
                        AppActions.checkCardExpiry(appContext, gcrtm);
                        return false;
                    }
                    case 10003:{
                        // Only logs; no counter or view changes.
                        Logger.logInfo(logtg,"牌值扫描:: ");
                        return false;
                    }
                    case 10004:{
                        // Starts a new deal. Like 10002, it clears both hands, popstr and
                        // cardsLeft. Unlike 10002, it sets isRunning and roundActive true and
                        // keeps selfCardsReady, brepnum and the bottom-card strings.
                        Logger.writeLog("New 获取底牌" + " \n\r");
                        Logger.logInfo(logtg,"获取底牌:: ");
                        waitingForDeal = false;
                        selfValues = popValues = null;
                        cardsLeft=cardSum;
                        popstr = "";
                        firstDeal=false;isRunning=roundActive=true;
                        // clearFourTextsRun below empties sbighc and lastlr again, so only lastpop
                        // keeps the previous lastlr value.
                        lastpop = sbighc = lastlr;
                        mCardCountFallView.setGameType(gameType);
                        mPlayerPillView.reset(true);
                        mLeftPillView.clearTexts();
                        mRightPillView.resetLabels();
                        clearFourTextsRun();
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called only while mCardCountFallView is null, so repeated start commands do not stack more
     * overlays.
     */
    public void initOverlays(){
        // The tile view receives gameType so it starts from the matching set of counts.
        mCardCountFallView = new SideTileOverlayView(this);
        mCardCountFallView.setGameType(gameType);
        mCardCountFallView.show();

        mPlayerPillView = new CardCounterView(this);
        mPlayerPillView.show();
        mLeftPillView = new FourLeftCardView(this);
        mLeftPillView.show();
        mRightPillView = new VoutFourRightView(this);
        mRightPillView.show();
    }
    /**
     * Runs clearAllRun and then also clears popValues, popPending and the overlay views, which
     * clearAllRun leaves as they are.
     */
    public void resetState(){
        clearQueues();
        clearAllRun();
        isRunning = false;
        waitingForDeal = false;
        popPending = false;
        selfValues = null;
        popValues = null;
        // cardsLeft goes back to cardSum, matching the restart in 10002 and 10004.
        cardsLeft = cardSum;
        preBigcart = lastpop = sbighc = lastlr = "";
        mCardCountFallView.setGameType(gameType);
        mPlayerPillView.reset(true);
        mLeftPillView.clearTexts();
        mRightPillView.resetLabels();
    }
    /**
     * Needs the overlays, notifier and handler that onStartCommand creates, or these calls throw.
     * Each capture object is released and then nulled, so a second call skips it. Removing pending
     * callbacks and messages stops queued card messages from running against views that are being
     * closed.
     */
    public void release(){
        resetState();
        if(imageReader!=null){
            imageReader.close();
            imageReader =null;
        }
        if(virtualDisplay!=null){
            virtualDisplay.release();
            virtualDisplay =null;
        }
        if(mediaProjection!=null){
            mediaProjection.stop();
            mediaProjection =null;
        }
        mCardCountFallView.toggle();
        mPlayerPillView.toggle();
        mLeftPillView.toggle();
        mRightPillView.dismiss();
        // A null token removes every pending message and callback on this handler.
        mHandler.removeCallbacksAndMessages(null);
        mForegroundNotifier.stopForegroundService(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Set to the service itself in onCreate and passed to checkCardExpiry.
     */
    private Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext  = this;
        // The service goes foreground here, before any start command is handled; startCoreServices
        // does it again with its own notifier.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(logtg, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Teardown goes through release, which also resets all counters.
        super.onDestroy();
        release();
    }

    /**
     * Each start command builds a new recognizer and a new handler; the overlays are built by the
     * first one only. logStartupInfo() runs first so the scales are set before the overlays are created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logtg, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        // On a sticky restart the intent can be null. appKey and gcrtm then keep whatever values
        // they already hold.
        if (intent != null) {
            intent.getExtras();
            appKey = intent.getStringExtra("exec");

            gcrtm = intent.getStringExtra("gdate");
        }

        logStartupInfo();
        if (mCardCountFallView == null) {
            initOverlays();
        }
        startCoreServices();
        initHandler();

        Log.e(logtg, "onStartCommand，stringVal=" + appKey + "，gtimes=" + gcrtm);
        // START_STICKY is passed in the flags argument, which the base method ignores. Its return
        // value is the base class's own restart mode.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


}
