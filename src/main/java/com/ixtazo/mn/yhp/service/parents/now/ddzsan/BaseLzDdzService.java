/*
 * Grabs screen frames through a MediaProjection, turns recognised card strings into a running
 * count for a three-player card game, and shows the results in four overlay panels. Readings
 * arrive through onSelfCardsRead and onPlayedCards, which only accept a string once it has
 * repeated across calls, and then post Messages to the Handler built in createHandler. The handler
 * codes are 10004 (round armed), 10000 (own hand), 10001 (cards played) and 10002 (round over),
 * and they update counters, caches and panels. The flags dealPending, roundStarted and gameActive
 * set the order: startRound posts 10004, a confirmed hand posts 10000, played cards count only
 * while both round flags hold, and onGameOver posts 10002, which clears everything. onStartCommand
 * must have built the panels, helpers and handler before any reading arrives, because those paths
 * use them without null checks.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzsan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.cardcounter.CardCounterResetView;
import com.ixtazo.mn.yhp.cardcounter.CardTallyView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

/**
 * Runs only as a started service, since onBind throws. Its layout and state fields are protected,
 * so subclasses can read them directly.
 */
public class BaseLzDdzService extends Service {
    /**
     * Each field aliases a shared static queue in BitmapQueues, and the letters do not line up
     * (frameQueueB is BitmapQueues.spCardQueue, frameQueueF is BitmapQueues.dipaiQueue). Clearing
     * one here empties it for every other user of BitmapQueues.
     */
    protected static Queue<Bitmap> frameQueueB = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> frameQueueC = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> frameQueueD = BitmapQueues.frameQueueD;
    protected static Queue<Bitmap> frameQueueE = BitmapQueues.frameQueueE;
    protected static Queue<Bitmap> frameQueueF = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> frameQueueG = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> frameQueueH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueI = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> frameQueueK = BitmapQueues.frameQueueJ;
    protected static Queue<Bitmap> frameQueueL = BitmapQueues.frameQueueK;
    protected static Queue<Bitmap> frameQueueM = BitmapQueues.frameQueueL;
    protected static Queue<Bitmap> frameQueueN = BitmapQueues.frameQueueM;
    protected static Queue<Bitmap> frameQueueO = BitmapQueues.frameQueueN;

    /**
     * Set true only by the 10000 handler. onGameOver posts 10002 only while this is true, so
     * repeated end detections within one round produce a single end message.
     */
    protected boolean gameActive = false;// 游戏是否进行中标记
    private String gameDate;

    /**
     * Set when a stable hand is first confirmed. It gates onPlayedCards and checkRoundOver, and it
     * stops a second 10000 being posted for the same round.
     */
    protected boolean roundStarted = false;//是否已开始发底牌,游戏过程中标志
    /**
     * Set true by 10004 and false by 10002.
     */
    protected boolean roundPending = false;//等待接收新对局标志
    /**
     * Set by startRound before 10004 is posted, so at most one start message is sent until 10002
     * or resetRound clears it. onPlayedCards also requires it.
     */
    protected boolean dealPending = false;//等待接收新对局第一局标志
    // 区域参数变量
    protected double heightScale = 0;
    /**
     * Both scales are written by applyLayout and again by logConfig, so whichever runs last wins.
     * In logConfig a 1080x2400 screen against the 720x1280 reference gives widthScale 1.5 and
     * heightScale 1.875.
     */
    protected double widthScale = 0;
    protected float cropX=0;
    protected float cropY=0;
    protected float cropRight=0;
    protected float cropBottom=0;
    protected float leftMargin=0;
    protected float topMargin=0;
    protected float rightMargin=0;
    protected float bottomMargin=0;
    // 间隔值
    protected float lineSpacing=0;
    protected float cardSpacing=0;
    protected float rowSpacing=0;
    protected float iconSpacing=0;
    protected int seatLayout=0;
    protected int seatLayoutB=0;
    protected int[] intParams;
    protected float[] floatParams;

    private String TAG = "BaseLzDdzService";
    private MediaProjectionManager projectionManager=null;
    private MediaProjection mediaProjection=null;
    private VirtualDisplay virtualDisplay=null;
    private ImageReader imageReader=null;
    private int resultCode;
    private Intent projectionIntent;

    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    private boolean captureEnabled=false;
    /**
     * Decremented once per card value in 10000 and 10001, and reset to cardsTotal at each round
     * start and end. checkRoundOver treats zero as the possible end. 42 matches the counts
     * checkRoundOver passes to hasAllCardCounts, which are ten 4s and one 2.
     */
    private int cardsLeft = 42;//剩余手牌
    private int cardsTotal = 42;//每局初始剩余数

    private int cardLimit = 150;
    private int cardLimitB = 100;

    // 轮次
    private int roundCount=0;
    private String execCommand;//游戏名称
    private int seatType = 0;
    /**
     * Every accepted played string of this round is concatenated here, without the "who," prefix.
     * hasMarkerCount reads it to filter repeated 'E' cards, and checkRoundOver reads it for the
     * final count check.
     */
    private String playedHistory="";//本局出牌历史

    private String dealtCards="";//本局底牌
    private ArrayList<Integer> selfCardList=null;//本局手牌
    private Handler handler;

    /**
     * Baseline resolution that logConfig divides the real screen size by.
     */
    private int referenceWidth =720,referenceHeight =1280;//参考分辨率：水平,垂直
    private int selfCardNum=0;// 手牌张数
    private int bgColor=0xE6E4E3;//底牌剩余区 背景色
    private int textColor=0xFFFFFF;//底牌剩余区 文字色
    /**
     * Set when an accepted hand or played string contains 'E', or by reportKingBomb. It is cleared
     * by 10004 and 10002.
     */
    private boolean foulFlag=false;//扫王标记

    /**
     * The three-stage filter works per source. The A field holds the latest reading, B the one
     * waiting to be confirmed, and the LastCards field the last confirmed value. For the own hand
     * the roles are lastSelfCards, lastPrevCards and lastDealtCards. A value is accepted only once
     * A and B both hold it, which takes at least three calls with that string, and only if it
     * differs from the last confirmed one.
     */
    private String leftPlayedA="";//左边玩家出牌识别缓存
    private String rightPlayedA="";//右边玩家出牌识别缓存
    private String lastSelfCards="";//手牌识别缓存
    private String leftPlayedB="";//左边玩家出牌识别缓存
    private String rightPlayedB="";//右边玩家出牌识别缓存
    private String lastPrevCards="";//手牌识别缓存
    private String leftLastCards="";//左边玩家上一次确认的出牌
    private String rightLastCards="";//右边玩家上一次确认的出牌
    private String lastDealtCards="";//上一次确认的手牌

    public boolean isFoul(){
        return foulFlag;
    }
    private CardCounterResetView cardPanel;
    private CardTallyView tablePanel;
    private RecordView leftPlayer;
    private RightCardView rightPlayer;

    private CardRecognizer cardParser;
    private BitmapEdgeScanner ocrHelper;
    private ForegroundNotifier notifier;
    private Context appContext;//传递环境上下文

    /**
     * The queues are shared static objects, so this discards frames that other threads using
     * BitmapQueues have queued but not yet consumed.
     */
    private void clearFrameQueues() {
        frameQueueB.clear();
        frameQueueC.clear();
        frameQueueD.clear();
        frameQueueE.clear();
        frameQueueF.clear();
        frameQueueG.clear();
        frameQueueH.clear();
        frameQueueI.clear();
        frameQueueJ.clear();
        frameQueueK.clear();
        frameQueueL.clear();
        frameQueueM.clear();
        frameQueueN.clear();
        frameQueueO.clear();
    }

    /**
     * Clears the filter caches, the round flags and the hand data. It leaves cardsLeft, foulFlag,
     * gameActive and the panels alone.
     */
    private void resetRound() {
        // 重置本轮观测状态
        lastDealtCards = "";
        lastPrevCards = "";
        lastSelfCards = "";
        leftLastCards = "";
        rightLastCards = "";
        leftPlayedA = "";
        leftPlayedB = "";
        rightPlayedA = "";
        rightPlayedB = "";
        roundStarted = false;
        dealPending = false;
        selfCardList = null;
        dealtCards = "";
        playedHistory = "";
    }

    /**
     * Matches a capital 'E' anywhere in the string.
     */
    private void markFoulIfE(String cards) {
        if (cards.contains("E")) {
            foulFlag = true;
        }
    }

    /**
     * Each view takes this service as its context. onStartCommand calls this only while cardPanel
     * is null, so later start commands reuse the same views.
     */
    public void startPanels() {
        cardPanel = new CardCounterResetView(this);
        cardPanel.setCardType(seatType);
        cardPanel.show();
        tablePanel = new CardTallyView(this);
        tablePanel.show();
        leftPlayer = new RecordView(this);
        leftPlayer.show();
        rightPlayer = new RightCardView(this);
        rightPlayer.show();
    }

    /**
     * Needs startPanels to have run, since the panel calls at the end have no null checks.
     */
    public void resetForNewRound() {
        clearFrameQueues();
        resetRound();
        dealPending = false;
        roundStarted = false;
        selfCardList = null;
        cardsLeft = cardsTotal;
        // resetRound has just set rightLastCards to "", so this chained assignment leaves all
        // three confirmed caches empty.
        lastDealtCards = leftLastCards = rightLastCards;
        cardPanel.setCardType(seatType);
        tablePanel.setActive(true);
        leftPlayer.clearText();
        rightPlayer.clearText();
    }

    public void pausePanels() {
        tablePanel.hide();
        leftPlayer.hide();
        rightPlayer.hide();
        cardPanel.hide();
    }

    public void resumePanels() {
        tablePanel.show();
        leftPlayer.show();
        rightPlayer.show();
        cardPanel.show();
    }

    /**
     * Releases the reader, the virtual display and the projection in that order. It then closes
     * the panels, drops every pending handler message (so a queued 10002 will not run), and leaves
     * the foreground state. It dereferences the panels, handler and notifier, which are created in
     * onStartCommand.
     */
    public void stopCapture() {
        resetForNewRound();
        // 全部释放掉
        if(imageReader!=null) {
            imageReader.close();
            imageReader=null;
        }
        if(virtualDisplay!=null) {
            virtualDisplay.release();
            virtualDisplay=null;
        }
        if(mediaProjection!=null) {
            mediaProjection.stop();
            mediaProjection=null;
        }
        cardPanel.toggle();
        tablePanel.toggle();
        leftPlayer.toggle();
        rightPlayer.dismiss();
        handler.removeCallbacksAndMessages(null);
        notifier.stopForegroundService(this);

    }

    /**
     * Factor that brings a frame down to 540 pixels high. For example, a 1080-high frame gives
     * 2.0.
     */
    public double getScale(Bitmap bm) {
        return (double) bm.getHeight()/540;
    }
    /**
     * Both dimensions are divided by the same factor, so the aspect ratio is kept. For example, a
     * 2400x1080 frame with scale 2.0 becomes 1200x540. At scale 1 or below, the same Bitmap object
     * is returned unscaled.
     */
    public Bitmap scaleBitmap(Bitmap bm, double scale){
        int w = (int) (bm.getWidth() / scale);
        return scale > 1?Bitmap.createScaledBitmap(bm,w , (int) (bm.getHeight() / scale), true):bm;
    }
    /**
     * The two arrays are stored by reference, so later changes made by the caller show up here.
     */
    public void applyLayout(double virW,double virH,float cropX,float cropY,float cropBottom,float cropRight,float leftMargin,float topMargin,float rightMargin,
                                   float lineSpacing,float cardSpacing,float bottomMargin,float rowSpacing,float iconSpacing,int seatLayout,
                                   int seatLayoutB,int[] intParams,float[] floatParams){
        this.widthScale = virW;
        this.heightScale = virH;
        this.cropX=cropX;
        this.cropY=cropY;
        this.cropBottom=cropBottom;
        this.cropRight=cropRight;
        this.leftMargin=leftMargin;
        this.topMargin=topMargin;
        this.rightMargin=rightMargin;
        this.bottomMargin=bottomMargin;
        this.lineSpacing=lineSpacing;
        this.cardSpacing=cardSpacing;
        this.rowSpacing=rowSpacing;
        this.iconSpacing=iconSpacing;
        this.seatLayout=seatLayout;
        this.seatLayoutB=seatLayoutB;
        this.intParams=intParams;
        this.floatParams=floatParams;
        System.out.println("virH="+virW);
    }
    /**
     * The context must be the MyApp application object, because it is cast to get the projection
     * grant. If no manager is stored or getMediaProjection returns null, imageReader stays null
     * and captureScreen returns null.
     */
    public void initScreen(Context c){
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        screenWidth=dm.widthPixels;
        screenHeight=dm.heightPixels;
        screenDensity=dm.densityDpi;
        // 拿到存储在MyApp中的projectionManager、resultCode、projectionIntent
        projectionManager=((MyApp) c).getProjectionManager();
        resultCode=((MyApp) c).getResultCode();
        projectionIntent=((MyApp) c).getProjectionIntent();
        if(projectionManager!=null){
            // 根据projectionManager、resultCode、projectionIntent，截获一个多媒体流
            mediaProjection=projectionManager.getMediaProjection(resultCode, projectionIntent);
            if(mediaProjection!=null){
                // 将mediaProjection内的数据，经过imageReader转换成图片流
                imageReader=ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
                // 将imageReader设为输出surface
                virtualDisplay=mediaProjection.createVirtualDisplay("ocr",	screenHeight, screenWidth, screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
    }
    /**
     * @Description: 识别玩家手牌
     * @Param: [result 无序手牌]
     * @return: void
     */
    public void onSelfCardsRead(String result){
        // Only readings of 13 to 16 characters go through the filter. Readings of other lengths
        // reach only the log step at the end.
        if (result.length() > 12 && result.length() < 17) {
            boolean shouldStart=false;
            // 连续多帧识别结果相同才处理
            if (!lastSelfCards.equals(result)) {
                lastSelfCards=result;
            } else if (!lastPrevCards.equals(result)) {
                lastPrevCards=result;
            } else if (!lastDealtCards.equals(result)) {
                // Confirmed: this is the third stage of the filter, and the reading differs from
                // the last confirmed hand.
                shouldStart=true;
            }
            if (shouldStart) {
                // The first confirmed hand of a round records its length, marks the round started
                // and posts it as 10000, which is handled on the handler's thread.
                if(!roundStarted){
                    selfCardNum=result.length();//更新计牌数
                    roundStarted=true;//等底牌完成
                    lastDealtCards=result;//记录本次手牌
                    markFoulIfE(result);
                    Message msg= Message.obtain();
                    msg.what=10000;
                    msg.obj=result;//需要打印的消息
                    handler.sendMessage(msg);
                } else {
                    Logger.writeLog("新的手牌22："+result+",result="+result.length()+",SelfcardNum="+selfCardNum);
                    // 判断新手牌是否与上一局重复
                    boolean isNewRound = selfCardNum == result.length()
                            || (result.length() == 13 && selfCardNum == 16)
                            || (result.length() == 16 && selfCardNum == 13);
                    if (isNewRound) {
                        // A 13-card reading after a 16-card hand that TextSimilarity finds very
                        // close to the last confirmed hand is only logged. Every other matching
                        // case ends the round through onGameOver.
                        if (selfCardNum == 16 && result.length() == 13 && TextSimilarity.isVerySimilar(result, lastDealtCards)) {
                            Logger.writeLog("—同一局-：\n\r");
                            Log.e("提示——","同一局");
                        } else {
                            onGameOver(dealPending);//手牌变化表明新局开始
                        }
                    }
                }
            }
        }
        // Logged for every reading that differs from the confirmed hand, including readings
        // outside the length range.
        if(!result.equals(lastDealtCards)){
            Logger.writeLog("FindSP："+result+",Len="+result.length()+",BAK="+lastDealtCards);
        }
    }
    public boolean isRoundStarted(){
        return roundStarted;
    }
    /**
     * @Description: 玩家出牌
     * @Param: [who left/right, result 出的牌]
     * @return: void
     */
    public void onPlayedCards(String who,String result){
        // Played cards count only after a round is armed (dealPending) and a hand is confirmed
        // (roundStarted). Empty readings are ignored.
        if (roundStarted&&dealPending &&result.length() > 0) {
            boolean isNewCards=false;
            // who must be exactly "left" or "right". Any other value never sets isNewCards.
            if(who.equals("left")){

                // 新牌过滤
                if (!leftPlayedA.equals(result)) {
                    leftPlayedA=result;
                } else if (!leftPlayedB.equals(result)){
                    leftPlayedB=result;
                } else if (!leftLastCards.equals(result)) {
                    isNewCards=true;
                    leftLastCards=result;
                }
            }
            if(who.equals("right")){
                if (!rightPlayedA.equals(result)) {
                    rightPlayedA=result;
                } else if (!rightPlayedB.equals(result)){
                    rightPlayedB=result;
                } else if (!rightLastCards.equals(result)) {
                    isNewCards=true;
                    rightLastCards=result;
                }
            }
            if(isNewCards) {
                // 过滤重复识别的王
                if(cardParser.hasMarkerCount(playedHistory,result,"E",2)){
                    result = result.replace("E", "");
                };
                result = result.trim();
                if (result.length() != 0) {
                    markFoulIfE(result);
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    // The 10001 handler splits this at the first comma into the player and the
                    // cards.
                    msg.obj = who + "," + result;
                    handler.sendMessage(msg);
                }
            }
        }
    }
    /**
     * @Description: 扫王判断
     * @return: void
     */
    public void reportKingBomb(String winner) {
        if (!foulFlag) {
            foulFlag = true;
            Log.e(TAG,"王炸");
            Message king = Message.obtain();
            king.what = 10001;
            king.obj = winner + ",EE";
            handler.sendMessage(king);
        }
    }
    /**
     * Lets a caller pass a computed condition and start a round only when it holds.
     */
    public void startRoundIfNeeded(boolean allZero){
        if (allZero) {
            startRound();
        }
    }
    /**
     * @Description: 游戏结束：设置标记，按需清帧并延时，发送结束消息
     * @Param: [isRoundPend]
     * @return: void
     */
    public void onGameOver(boolean isRoundPend){
        try {
            if(gameActive) {
                gameActive = false;
                if(isRoundPend) {
                    clearFrameQueues();//清空帧
                    Thread.sleep(70);
                    Log.e(TAG, "gameOver = 延时 ");
                }
                Message over= Message.obtain();
                over.what=10002;
                handler.sendMessage(over);
            }else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * @Description: 启动服务
     * @Param: []
     * @return: void
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;//传递环境上下文
        // Enters the foreground from onCreate. initHelpers later calls startForeground again with
        // its own notification.
        ForegroundNotifier.startForegroundNotification(this,this);
        Log.e(TAG, "onCreate");
    }
    /**
     * @Description: 停止服务
     * @Param: []
     * @return: void
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCapture();
    }
    /**
     * @Description: 运行服务
     * @return: int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // A null intent, which a sticky restart can deliver, throws here. The catch block then
            // falls back to the static values held by MyApp.
            intent.getExtras();
            this.execCommand = intent.getStringExtra("exec");
            this.gameDate =intent.getStringExtra("gdate");
        } catch (Exception e) {
            e.printStackTrace();
            this.execCommand = MyApp.currentGame.name;
            this.gameDate = MyApp.x1Value;
        }
        // Reads screenWidth and screenHeight, which are only filled in by initScreen.
        logConfig();
        // Panels are built once, and later start commands keep the existing views.
        if (cardPanel == null) {
            startPanels();
        }
        // Each start command creates new helper objects and a new Handler. That Handler has no
        // explicit Looper, so it binds to the main thread that runs onStartCommand.
        initHelpers();
        createHandler();
        Log.e(TAG, "onStartCommand，stringVal="+execCommand+"，gtimes="+gameDate);
        // Service's default return value is START_STICKY on current targets, so the system may
        // restart the service with a null intent, which the catch block above handles.
        return
                super.onStartCommand(intent, START_STICKY, startId)
                ;
    }
    public void clearFrameQueuesKeepFirst() {
        frameQueueB.clear();
        frameQueueC.clear();
        // 不清空 D、E、F
        frameQueueG.clear();
        frameQueueH.clear();
        frameQueueI.clear();
        frameQueueJ.clear();
        frameQueueK.clear();
        frameQueueL.clear();
        frameQueueM.clear();
        frameQueueN.clear();
        frameQueueO.clear();
    }
    /**
     * acquireLatestImage skips older buffered frames. Returns null if there is no reader, no new
     * frame, or any exception.
     */
    public Bitmap captureScreen() {// 程序内截屏
        Bitmap mScreenBitmap = null;
        try {
            if (imageReader != null) {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can carry padding past the visible pixels. For example, a width of 2400
                    // with pixelStride 4 and rowStride 9664 leaves 64 bytes, so the first bitmap
                    // is 2416 wide, then it is cropped back to 2400.
                    int rowPadding = rowStride - pixelStride * screenHeight;

                    mScreenBitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    mScreenBitmap.copyPixelsFromBuffer(buffer);
                    mScreenBitmap = Bitmap.createBitmap(mScreenBitmap, 0, 0, screenHeight, screenWidth);
                    } finally {
                    // The image is closed even if conversion fails, which frees its slot among the
                    // reader's 3 images.
                    image.close();
                    }
                }
                if (mScreenBitmap != null) {
                    mScreenBitmap = scaleBitmap(mScreenBitmap, getScale(mScreenBitmap));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mScreenBitmap;
    }

    /**
     * The aspect ratio is rounded half-up to three places. For example, 2400/1080 = 2.2222 logs as
     * 2.222.
     */
    public void logConfig() {
        double resRatio = (double) screenHeight/(double) screenWidth;// 高度/宽度
        double sourceResolution = new BigDecimal(resRatio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        heightScale = (double) screenHeight/(double) referenceHeight;
        widthScale = (double) screenWidth/(double) referenceWidth;

        String msg = "启动："+ SessionInfo.describe() +"："+"类型—" + seatType +
                "，分辨=" + screenWidth + " , " + screenHeight+" , "+heightScale+" , "+widthScale+" , "+sourceResolution;
        Logger.writeLog(msg);
        Logger.logError("记牌器", msg);
    }
    public void initHelpers() {
        cardParser = new CardRecognizer();
        ocrHelper = new BitmapEdgeScanner();
        notifier = new ForegroundNotifier();
        // Runs as a foreground service with notification id 1879.
        startForeground(1879, notifier.buildNotification(this));
        AppActions.reportGameRun(execCommand, this, MyApp.currentGameId);
    }
    public void createHandler() {
        Log.e("aaaaa","aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what){
                    // Arms a new round: the counters, history and flag are reset, and dealPending
                    // and roundPending are set.
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(TAG, "获取底牌:: ");
                        roundStarted=false;//等待发底牌
                        selfCardList=null;//清空手牌列表
                        cardsLeft=cardsTotal;//每局开始为初始值
                        playedHistory="";//每局开始为空
                        foulFlag=false;
                        dealPending=true;
                        roundPending=true;
                        // lastDealtCards and leftLastCards both take the current value of
                        // rightLastCards, and rightLastCards itself is not cleared here.
                        lastDealtCards = leftLastCards = rightLastCards;
                        cardPanel.setCardType(seatType);
                        tablePanel.setActive(true);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        break;
                    }
                    // The first string of a round becomes the hand. Any later one while
                    // selfCardList is set is treated as bottom cards. In both cases each counted
                    // value is removed from cardPanel and decrements cardsLeft.
                    case 10000: {
                        AppActions.checkCardExpiry(appContext,gameDate);//检查本服务有无到期
                        gameActive = true; // 设置游戏中标记
                        dealtCards = (String) msg.obj;
                        char[] cardSet = dealtCards.toCharArray();
                        int cardLen = cardSet.length;//获取张数

                        String action = "";
                        ArrayList<Integer> selfCardsInt = new ArrayList<Integer>();
                        // For 18 or 19 characters, the character after each 'E' is skipped, so an
                        // 'E' and its following character count as one card.
                        if(cardLen==18 || cardLen==19) {// 分割含有大小王的扑克ID合集
                            for (int i = 0; i < cardLen; i++) {
                                selfCardsInt.add(cardParser.toCardValue(cardSet[i]));
                                if(cardSet[i]=='E'){
                                    i++;
                                }
                            }
                        }else {
                            for (char card : cardSet) {
                                selfCardsInt.add(cardParser.toCardValue(card));
                            }
                        }
                        // Converts nothing for an empty string and leaves the counters and panels
                        // untouched.
                        if (selfCardsInt.size() == 0) {
                            break;
                        }
                        if (selfCardList == null) {//手牌
                            selfCardList =selfCardsInt;
                            Iterator<Integer> cardItration = selfCardList.iterator();
                            while (cardItration.hasNext()) {
                                int cardValue = cardItration.next();
                                action += cardValue + " ";
                                cardPanel.removeCard(cardValue);
                                cardsLeft--;
                            }
                            Logger.writeLog("："+"getSelfCARD:::" + action + ", " + selfCardsInt.size());
                            Logger.logInfo(TAG, "手牌：" + action+","+selfCardsInt.size());
                        } else {//底牌
                            // Multiset subtraction: each hand value removes at most one equal
                            // incoming value. For example, hand [3,3,5] against incoming [3,5,7,3]
                            // leaves [7], so only 7 is counted.
                            for(int i = 0; i< selfCardList.size(); i++){
                                int cardValue = selfCardList.get(i);
                                //遍历底牌和自己手牌一样则删除
                                for (int j = 0; j < selfCardsInt.size();j++) {
                                    if (cardValue == selfCardsInt.get(j)) {
                                        selfCardsInt.remove(j);
                                        break;
                                    }
                                }
                            }

                            Iterator<Integer> cardItration = selfCardsInt.iterator();
                            while (cardItration.hasNext()) {
                                int cardValue = cardItration.next();
                                action += cardValue + " ";
                                cardPanel.removeCard(cardValue);
                                cardsLeft--;
                            }
                            Logger.logInfo(TAG, "底牌"+action);
                        }
                        tablePanel.setActive(true);
                        tablePanel.recordCards(dealtCards);
                        break;
                    }
                    // msg.obj is "who,cards". The cards are everything after the first comma.
                    case 10001: {
                        String str= ((String) msg.obj);
                        str=str.substring(str.indexOf(",")+1);
                        playedHistory += str;

                        char[] cardSet = str.toCharArray();
                        ArrayList<Integer> selfCardsInt = new ArrayList<Integer>();

                        for (char card : cardSet) {
                            selfCardsInt.add(cardParser.toCardValue(card));
                        }

                        Iterator<Integer> cardItration = selfCardsInt.iterator();
                        String action = "";
                        while (cardItration.hasNext()) {
                            int cardValue = cardItration.next();
                            action += cardValue + " ";
                            cardPanel.removeCard(cardValue);
                            // Each played card lowers the remaining count, which checkRoundOver
                            // later compares with zero.
                            cardsLeft--;
                        }
                        tablePanel.recordCards(str);
                        String who = (String) msg.obj;
                        who=who.substring(0, who.indexOf(","));

                        // 转换为牌名
                        char[] cardSet1 = str.toCharArray();
                        ArrayList<String> str1 = new ArrayList<String>();

                        for (char card : cardSet1) {
                            str1.add(cardParser.toCardName(card));
                        }
                        String msgMust="";
                        for (String gaStr : str1) {
                            msgMust+=gaStr;
                        }
                        Logger.writeLog("：出牌—" + action +"，剩余："+cardsLeft);
                        // Right plays go to RightCardView.appendText and left plays to
                        // RecordView.addRecord. Any other prefix is counted but not shown.
                        if(who.equals("right")) {
                            rightPlayer.appendText(msgMust,"right");
                        }
                        if(who.equals("left")) {
                            leftPlayer.addRecord(msgMust,"left");
                        }
                        Logger.logInfo(TAG, who+"?出牌："+ msgMust + " ，剩余：" + cardsLeft);
                        break;
                    }
                    // Full end-of-round reset. It clears all the filter caches, the flags, the
                    // round counter and the history, then refreshes the panels.
                    case 10002: {
                        Logger.writeLog("："+"牌结束啦， 出牌："+playedHistory.length()+"，"+playedHistory+"\n");
                        Logger.logInfo(TAG, "牌结束啦:: " + playedHistory.length()+"，"+playedHistory);
                        dealtCards = "";
                        gameActive=false;//游戏结束标记
                        roundStarted=false;//等待发底牌
                        dealPending=false;
                        selfCardList=null;//清空手牌列表
                        cardsLeft=cardsTotal;//每局开始为初始值
                        playedHistory="";//每局开始为空

                        foulFlag=false;
                        roundCount=0;//轮次归零
                        roundPending=false;
                        lastSelfCards=lastPrevCards=lastDealtCards
                                ="";
                        leftPlayedA=leftPlayedB=leftLastCards
                                ="";
                        rightPlayedA=rightPlayedB=rightLastCards
                                ="";

                        cardPanel.setCardType(seatType);
                        tablePanel.setActive(true);
                        leftPlayer.clearText();
                        rightPlayer.clearText();
                        AppActions.checkCardExpiry(appContext,gameDate);//检查本服务有无到期
                        break;
                    }
                    // Only logs, with no state change.
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;
                }
                return false;
            }
        });
    }
    /**
     * dealPending is set before the 1000 ms sleep, so further calls post nothing until 10002 or
     * resetRound clears it. The sleep blocks the calling thread.
     */
    public void startRound(){
        try {
            if(!dealPending) {
                dealPending = true;
                Thread.sleep(1000);
                Message start= Message.obtain();
                start.what=10004;
                handler.sendMessage(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @Description: 判断本局是否已出完
     * @Param: []
     * @return: void
     */
    public void checkRoundOver(){
        // The end is accepted only when cardsLeft is zero, a hand is confirmed, and
        // cardParser.hasAllCardCounts passes on playedHistory plus dealtCards with the fourteen
        // counts shown. Those counts sum to 42, the same as cardsTotal.
        if(cardsLeft == 0 && roundStarted) {
            System.out.println("(*** over ***)："+playedHistory+dealtCards);
            if(cardParser.hasAllCardCounts(playedHistory+dealtCards,0,0,0,4,4,4,4,4,4,4,4,4,4,2)){
                onGameOver(dealPending);
            }
        }
    }
}
