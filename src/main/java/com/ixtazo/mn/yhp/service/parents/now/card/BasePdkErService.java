/*
 * Android service that receives recognized card strings for the player's own hand and for the left
 * and right opponents' plays. It filters out unstable readings and forwards accepted ones as
 * Message codes to a Handler, which updates four overlay views and a running count of cards not
 * yet seen. Screen frames come from a MediaProjection virtual display mirrored into an
 * ImageReader, and static Bitmap queues are shared through BitmapQueues. onStartCommand fixes the
 * game variant first, then builds helpers, views and the handler. The boolean flags and comparison
 * strings carry state between recognition calls and Handler messages, and the game-over and
 * bottom-card messages reset them.
 */
package com.ixtazo.mn.yhp.service.parents.now.card;

import android.content.res.Configuration;
import android.app.Notification;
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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.card.view.HorizontalCardView;
import com.ixtazo.mn.yhp.card.view.PdkCardCounterView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class BasePdkErService extends Service {
    protected static Queue<Bitmap> bitmapQueueA	=BitmapQueues.spCardQueue ;
    protected static  Queue<Bitmap> bitmapQueueB= BitmapQueues.spCardQueue;
    protected static  Queue<Bitmap> bitmapQueueC=BitmapQueues.frameQueueD;
    protected static  Queue<Bitmap> bitmapQueueD=BitmapQueues.frameQueueE;
    protected static  Queue<Bitmap> bitmapQueueE=BitmapQueues.dipaiQueue;
    protected static  Queue<Bitmap> bitmapQueueF=BitmapQueues.outFrameQueue;
    protected static  Queue<Bitmap> bitmapQueueG=BitmapQueues.havespQueue;
    protected static  Queue<Bitmap> bitmapQueueH=BitmapQueues.havespQueue;
    protected static  Queue<Bitmap> bitmapQueueI=BitmapQueues.havespQueue;
    protected static  Queue<Bitmap> bitmapQueueJ=BitmapQueues.frameQueueJ;
    protected static  Queue<Bitmap> bitmapQueueK=BitmapQueues.frameQueueK;
    protected static  Queue<Bitmap> bitmapQueueL=BitmapQueues.frameQueueL;
    protected static  Queue<Bitmap> bitmapQueueM=BitmapQueues.frameQueueM;
    protected static  Queue<Bitmap> bitmapQueueN=BitmapQueues.frameQueueN;

    /**
     * Set when the first stable full hand is accepted. Until then onPlayedCardsDetected ignores
     * every input and checkGameOverCondition returns early; the game-over and bottom-card messages
     * clear it.
     */
    protected      boolean handReady=false;  //发好牌的标记
    private Context appContext;
    protected      boolean bottomCardsDealt=false; //底牌获取的标记
    protected      boolean handDone=false;  //底牌在手、牌已发完、
    /**
     * Set when a 10000 message is handled. onGameOver only acts while it is true, so repeated end
     * detections post a single 10002 message.
     */
    protected      boolean gameRunning=false; //游戏 在进行中标记
    protected double screenScaleY=0;
    protected double screenScaleX=0;
    protected float cropX=0, cropY=0;
    protected float cropWidth=0, cropHeight=0;
    protected float cutLeft=0, cutRight=0, cutTop=0, cutBottom=0;
    protected float rowSpacing=0, cardSpacing=0, cutSpacing=0, rowOffset=0;
    protected int regionWidthPx=0, regionHeightPx=0;
    protected int[] scanRegionOffsets;
    protected float[] scanRegionScales;

    private String TAG = "BasePdkErService";
    private MediaProjectionManager projectionManager = null;
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private Handler messageHandler;
    private int resultCode;
    private Intent projectionIntent;
    private boolean capturing = false;
    /**
     * Starts at cardsTotal and drops by one for every card value counted from hand, bottom-card or
     * played messages. It can go below zero, and it is restored to cardsTotal on game over, on
     * message 10004 and in resetGameState.
     */
    private int cardsLeft=36;
    private int cardsTotal =36;//牌张数量
    private  int playedCount=0; //玩家出牌的数量
    private int gameType =0;
    private String playedHistory  ="",bottomCards="";  //所出历史牌组合、底牌
    private ArrayList<Integer> selfCardValues=null;
    /**
     * logStartupInfo divides the screen size by the reference size to get the scale factors.
     * selfCardCount is the exact length a hand reading must have to be accepted: 13 by default and
     * 15 in the fifteen-card variant.
     */
    private int referenceWidth=720,referenceHeight=1280,selfCardCount=13;

    private CardRecognizer cardParser;  //切牌器
    private HorizontalCardView cardTracker; //顶部牌显示视图
    private PdkCardCounterView statusView;  //头像上方的  记牌器
    private RecordView leftSeat; //左边玩家 记录
    private RightCardView rightSeat; //右边玩家 记录
    private BitmapEdgeScanner cardRules;
 private  ForegroundNotifier overlayHelper; //前台服务通知


    private int colorPrimary=0xE6E4E3,colorSecondary= 0xFFFFFF;
    private boolean firstRound=true;
    /**
     * For each source the last, previous and backup strings form a three-step filter: a reading is
     * forwarded only after it has arrived three times and differs from the backup of the last
     * forwarded value.
     */
    private String leftLastCards="",rightLastCards="",lastSelfCards="";
    private  String selfCardsBackup="",leftPrevCards="",rightPrevCards="",lastRecognizedCards="";
    private  String leftCardsBackup="",rightCardsBackup="";
    /**
     * Returns how many times taller the bitmap is than the target height, with 0 meaning a target
     * of 540. For example, a 1080-pixel-high bitmap with sTimes 0 gives 1080 / 540 = 2.0, which
     * scaleBitmap then uses as the divisor.
     */
    public   double getHeightRatio(Bitmap bitmap, int sTimes){
         sTimes = (sTimes == 0 ? 540 : sTimes);   //未指定目标高度时按 540 计算
        double scale = (double) bitmap.getHeight() / sTimes;  //获取缩放比例，如果不大于1，则不进行压缩
        return scale;
    }

    /**
     * Because of the aliases, the fourteen clear calls empty eleven distinct queues, including C,
     * D and E, which clearPartialQueues keeps.
     */
    private void clearBitmapQueues() {
        bitmapQueueA.clear(); bitmapQueueB.clear(); bitmapQueueC.clear(); bitmapQueueD.clear();
        bitmapQueueE.clear(); bitmapQueueF.clear(); bitmapQueueG.clear(); bitmapQueueH.clear();
        bitmapQueueI.clear(); bitmapQueueJ.clear(); bitmapQueueK.clear(); bitmapQueueL.clear();
        bitmapQueueM.clear(); bitmapQueueN.clear();
    }

    /**
     * Clears the three-step filter strings for all sources, along with the hand flags, the
     * own-hand values, the bottom cards and the play history. It does not touch cardsLeft,
     * gameRunning or the views.
     */
    private void resetRoundState() {
        selfCardsBackup = ""; lastRecognizedCards = ""; lastSelfCards = "";
        leftCardsBackup = ""; leftPrevCards = ""; leftLastCards = "";
        rightCardsBackup = ""; rightPrevCards = ""; rightLastCards = "";
        handDone = false; handReady = false; selfCardValues = null;
        bottomCards = ""; playedHistory = "";
    }

    /**
     * Returns null when there is no reader, when no new frame is ready, or when an exception is
     * caught and printed. The reader was created with screenHeight as its width and screenWidth as
     * its height, so the same swap is used here.
     */
    public  Bitmap captureScreenBitmap(int scaleHeight){
        Image image =null;
        Bitmap bitmap=null;
        try {
            //获取图片
            if(imageReader!=null) {
               image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer byteBuffer = planes[0].getBuffer();
                    //获取 图片的填充
                    int pixelStride = planes[0].getPixelStride();
                    // Rows can carry padding. Row stride minus the pixel bytes of one row gives
                    // the extra bytes, and dividing by pixelStride gives the extra pixels. For
                    // example, with 2340 pixels, pixelStride 4 and rowStride 9376, padding is 16
                    // bytes, the first bitmap is 2344 wide, and the crop on the next lines trims
                    // it back to 2340.
                    int width = planes[0].getRowStride() - pixelStride * screenHeight;
                    bitmap = Bitmap.createBitmap(screenHeight + width / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmap.copyPixelsFromBuffer(byteBuffer);
                    // 裁剪多余的部分
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                    } finally {
                    // Closing in finally returns the buffer to the reader, which holds at most
                    // three images; otherwise acquireLatestImage would stop yielding frames once
                    // they are all held.
                    image.close();
                    }

                    if (bitmap != null) {
                        //根据原来高度
                        bitmap = scaleBitmap(bitmap, getHeightRatio(bitmap, scaleHeight));

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Only shrinks: for a scale above 1 each side is divided by it, so 2340x1080 at scale 2.0
     * becomes 1170x540. For a scale of 1 or less the same bitmap is returned, even though the new
     * size was computed.
     */
    public Bitmap scaleBitmap(Bitmap src, double scale) {
        int newWidth = (int)((double) src.getWidth() / scale);
        int newHeight = (int)((double) src.getHeight() / scale);
        if(scale>1) {
            src = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        }
        return src;
    }
    /**
     * Stores layout values in the protected fields under different names: virH goes to
     * screenScaleX, virW to screenScaleY, cardWidth to cardSpacing, cardHeight to cutBottom,
     * cardGap to cutSpacing and singleHeight to rowOffset. Both arrays are kept by reference.
     * logStartupInfo later overwrites the two scale fields.
     */
    public void applyLayout(double virH, double virW,
                                     float cardShowX, float cardShowY, float cardShowHeight, float cardShowWidth,
                                     float leftBorder, float topBorder, float rightBorder, float rowHeight,
                                     float cardWidth, float cardHeight, float cardGap, float singleHeight,
                                     int playerWidth, int playerHeight,
                                     int[] offsetRanges, float[] sizePercentages) {
        screenScaleX = virH;
        screenScaleY = virW;
        cropX = cardShowX;
        cropY = cardShowY;
        cropHeight = cardShowHeight;
        cropWidth = cardShowWidth;
        cutLeft = leftBorder;
        cutTop = topBorder;
        cutRight = rightBorder;
        rowSpacing = rowHeight;
        cardSpacing = cardWidth;
        cutBottom = cardHeight;
        cutSpacing = cardGap;
        rowOffset = singleHeight;
        regionWidthPx = playerWidth;
        regionHeightPx = playerHeight;
        scanRegionOffsets = offsetRanges;
        scanRegionScales = sizePercentages;
        System.out.println("virH=" + virH); ;
    }
    /**
     * The context is cast to MyApp, so a context of any other type throws ClassCastException. The
     * MyApp object supplies the projection manager and the permission result code and Intent. If
     * it has no manager, or no projection is granted, imageReader stays null and
     * captureScreenBitmap returns null.
     */
    public void initScreenCapture(Context context){
        WindowManager wm=(WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        densityDpi = displayMetrics.densityDpi;
        MyApp myapp=(MyApp)context;
        projectionManager =myapp.getProjectionManager();
              resultCode=myapp.getResultCode();
              projectionIntent=myapp.getProjectionIntent();
if(projectionManager!=null){
    mediaProjection=projectionManager.getMediaProjection(resultCode,projectionIntent);
    if(mediaProjection!=null) {
        // Width and height are passed swapped (height first), so the capture surface is
        // landscape-shaped for a portrait-reporting display. The virtual display mirrors the
        // screen into this reader's surface.
        imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
        virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

}
    }






    /**
     * Readings containing 'E' become empty, and only readings exactly selfCardCount long go
     * through the filter. The first arrival of a string sets lastSelfCards, the second sets
     * lastRecognizedCards, and the third commits it if it differs from selfCardsBackup; for
     * example "A","A","A" commits on the third call.
     */
    public void onSelfCardsDetected(String s) {
            Message msg;
            if (s.contains("E")) s = "";
            if (s.length() == selfCardCount && s.length() > 0) {

                boolean commit = false;
                if (lastSelfCards.equals(s)) {
                    if (lastRecognizedCards.equals(s)) {
                        if (!selfCardsBackup.equals(s)) {
                            Log.e("提示", "手牌更新");
                            commit = true;
                        }
                    } else {
                        lastRecognizedCards = s;
                    }
                } else {
                    lastSelfCards = s;
                }

                if (commit) {
                    // The first committed hand sets handReady and the backup and sends 10000. Once
                    // a hand is ready, a different stable full hand is taken to mean a new deal,
                    // so the current game is ended instead.
                    if (!handReady) {
                        selfCardCount = s.length();
                        handReady = true;
                        selfCardsBackup = s;
                        msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = s;
                        messageHandler.sendMessage(msg);
                    } else {
                        Logger.writeLog("新的手牌22：" + s + ",result=" + s.length() + ",SelfcardNum=" + selfCardCount);
                        if (s.length() == selfCardCount) {
                            onGameOver();
                        }
                    }
                }
            }

        // Logs every reading that differs from the accepted hand, including ones blanked because
        // of 'E' or rejected for their length.
        if (!s.equals(selfCardsBackup)) {
            Logger.writeLog("FindSP：" + s + ",Len=" + s.length() + ",BAK=" + selfCardsBackup);
        }

    }

    /**
     * Does nothing until a hand is ready or when the reading is empty. Left readings are cut to
     * ten characters before filtering. Each side has its own three-step filter, and a type other
     * than "left" or "right" never commits. A committed play is sent as 10001 with obj
     * "type,cards", which the handler splits at the first comma.
     */
    public void onPlayedCardsDetected(String type, String cards) {
            Message msg = null;
            cards = cards.trim();
            if (cards.contains("E")) cards = "";
            if (cards.length() <= 0 || !handReady) return;
            boolean commit = false;

            if (type.equals("left")) {
                if (cards.length() > 10) cards = cards.substring(0, 10);
                System.out.println("二人跑得快-剩余牌：" + cards);
                if (leftLastCards.equals(cards)) {
                    if (leftPrevCards.equals(cards)) {
                        if (!leftCardsBackup.equals(cards)) {
                            leftCardsBackup = cards;
                            commit = true;
                        }
                    } else {
                        leftPrevCards = cards;
                    }
                } else {
                    leftLastCards = cards;
                }
            } else if (type.equals("right")) {
                if (rightLastCards.equals(cards)) {
                    if (rightPrevCards.equals(cards)) {
                        if (!rightCardsBackup.equals(cards)) {
                            rightCardsBackup = cards;
                            commit = true;
                        }
                    } else {
                        rightPrevCards = cards;
                    }
                } else {
                    rightLastCards = cards;
                }
            }

            if (commit) {
                msg = Message.obtain();
                msg.what = 10001;
                msg.obj = type + "," + cards;
                messageHandler.sendMessage(msg);
            }

    }

    // 清空除 C、D、E 以外的图片队列
    public void clearPartialQueues() {
        bitmapQueueA.clear(); bitmapQueueB.clear(); bitmapQueueF.clear(); bitmapQueueG.clear();
        bitmapQueueH.clear(); bitmapQueueI.clear(); bitmapQueueJ.clear(); bitmapQueueK.clear();
        bitmapQueueL.clear(); bitmapQueueM.clear(); bitmapQueueN.clear();
    }

    /**
     * Reads the screen size fields filled by initScreenCapture. The aspect ratio is rounded to
     * three places with HALF_UP, so 2340/1080 ≈ 2.16667 becomes 2.167. The scale factors overwrite
     * any from applyLayout; on a 1080x2340 screen they are 1080/720 = 1.5 and 2340/1280 =
     * 1.828125.
     */
    public void logStartupInfo(){

        double pp= (double)screenHeight/screenWidth; //显示技术比例
        BigDecimal b  =   new BigDecimal(pp);
        pp     =   b.setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();
        screenScaleY =(double)screenHeight/referenceHeight;   // 此参数计算
        screenScaleX =(double)screenWidth/referenceWidth;
        String starUp="启动："+SessionInfo.describe()+"：类型—"+gameType+"，分辨="+screenWidth+" , "+screenHeight+" , "+screenScaleY+" , "+screenScaleX+" , "+pp;
        Logger.writeLog(starUp); Logger.logError("记牌器",starUp);
    }
    /**
     * Needs execCommand to be set, because the run report is passed that value. It also promotes
     * the service to the foreground with notification id 1879.
     */
    public void initHelpers(){
                    cardParser=new CardRecognizer();

         cardRules=new BitmapEdgeScanner();
        overlayHelper=new ForegroundNotifier();
        Notification notification = overlayHelper.buildNotification((Context)this);
        startForeground(1879, notification);
        AppActions.reportGameRun(execCommand,this, MyApp.currentGameId);
    }
    /**
     * Filled from the "exec" and "gdate" Intent extras in onStartCommand. execCommand selects the
     * game variant, and gameDate is passed to the expiry checks in the handler.
     */
    private  String execCommand,gameDate;
    /** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
    public void switchToLandscape() {
        // Works on a copy so the resources' live configuration is not changed. The call goes
        // straight to onConfigurationChanged, not through the system.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        onConfigurationChanged(config);
    }

    /** 悬浮窗点击切换竖屏：按该方向走子类的横竖屏切换 */
    public void switchToPortrait() {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        onConfigurationChanged(config);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the Handler callback can pass this service as a Context to the expiry check.
        appContext=this;
        ForegroundNotifier.startForegroundNotification(this,this);
        Log.e(TAG, "onCreate");
    }
    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases capture objects, overlays, pending messages and the foreground state through
        // releaseResources.
        releaseResources();
    }
    /**
     * Called by the system every time a client explicitly starts the Service by calling Context#startService, providing the arguments it supplied and a unique integer token representing the start request.  Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId){
        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // Here is where the service will handle the commands
        // passed in as intents
        int first=1;
        // Any exception here, including a null Intent or a missing "exec" extra, releases
        // resources and stops the services through ServiceStopper2. checkGameType must run before
        // initTrackers so the top view gets the right card type. The null check creates the
        // overlays only once across repeated starts, but the Handler is replaced on every start.
        try {
            intent.getExtras();
            execCommand = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            checkGameType();
            initHelpers();
            logStartupInfo();
            if (cardTracker == null) {
                initTrackers();
            }
            createMessageHandler();
            Log.e(TAG, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);
        }catch(Exception e){
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this,e+"");
            Logger.writeLog("—异常关闭："+e+"\n\r");
        }
        // The base Service chooses the returned start mode itself, so the flags argument of 1 does
        // not change the result.
        return super.onStartCommand(intent, first, startId);
    }

    /**
     * Throws NullPointerException when execCommand is null. A command containing "十五张" switches to
     * the fifteen-card variant: 15 cards per hand, 45 in total, and gameType 1. Otherwise the
     * defaults of 13, 36 and gameType 0 stay.
     */
    public void checkGameType(){
        String isOnframe="检测跑得快类型";
        Log.e(isOnframe, execCommand + "");
        if(execCommand.contains("十五张")){
            selfCardCount = 15;
            gameType = 1;
            cardsLeft=cardsTotal = 45;}

    }public void createMessageHandler(){
        Log.e("aaaaa", "aaaaaa");
        // Built without an explicit Looper, so it uses the Looper of the calling thread, which is
        // the main thread when called from onStartCommand; all view updates below therefore run
        // there. Codes: 10000 is the hand or bottom cards, 10001 a play, 10002 game over, 10003 a
        // log line only, and 10004 bottom cards taken.
        messageHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 10000:                             // 手牌与底牌
                    {
                        AppActions.checkCardExpiry(appContext, gameDate);
                        gameRunning = true; //游戏 在进行中标记
                        String cards = (String) msg.obj;
                        bottomCards = cards;
                        char[] chars=cards.toCharArray();
                        int length = chars.length;
                        ArrayList<Integer> cardValues = new ArrayList<>();
                        // For strings of 18 or 19 characters, the character right after an 'E' is
                        // skipped, while the 'E' itself is still converted. Other lengths convert
                        // every character.
                        if (length==18 || length==19){
                            for (int i=0; i< length; i++){
                                cardValues.add(cardParser.toCardValue(chars[i]));
                                if (chars[i]=='E') i++;
                            }
                        }else {
                            for (char aChar : chars) {
                                cardValues.add(cardParser.toCardValue(aChar));
                            }
                        }
                        if (cardValues.size()!=0) {
                            // The first 10000 message of a game is the own hand: every value is
                            // subtracted from the tracker and from cardsLeft. Any later 10000
                            // message is treated as hand plus bottom cards: one matching entry per
                            // own card is removed first, so only the new cards are counted. For
                            // example, own [3,4,5] and incoming [3,4,5,9,9] leave [9,9], and
                            // cardsLeft drops by 2.
                            if (selfCardValues==null) {
                                selfCardValues=cardValues;

                                String cardstr="";
                                for (int c: cardValues){
                                    cardstr+=c+" ";
                                    cardTracker.decrementCard(c);
                                    --cardsLeft;
                                }
                                Logger.writeLog("：getSelfCARD:::"+cardstr+", "+cardValues.size());
                                Logger.logInfo(TAG, "手牌："+cardstr+","+cardValues.size());
                            }else { //如果自己手牌与底牌，有相同的，则去掉
                                for (int selfCard : selfCardValues){
                                    for (int bi=0; bi<cardValues.size(); bi++){
                                        if (selfCard==cardValues.get(bi)){
                                            cardValues.remove(bi);
                                            break;
                                        }
                                    }
                                }
                                String cardstr="";
                                for (int c: cardValues){
                                    cardstr+=c+" ";
                                    cardTracker.decrementCard(c);
                                    cardsLeft--;
                                }
                                Logger.logInfo(TAG, "底牌"+cardstr);
                            }
                            // countCards gets the full received string, not the filtered value
                            // list.
                            statusView.setFlipped(true);
                            statusView.countCards(cards);
                        }

                    }
                    break;
                    case 10001:        // 正常出牌
                    {
                        // obj has the form "side,cards". Everything after the first comma is the
                        // cards, which are appended to playedHistory for the end-of-game check and
                        // subtracted one by one from the tracker and cardsLeft.
                        String msgtxt = (String) msg.obj;
                        int movEnd = msgtxt.indexOf(",");
                        String cards = msgtxt.substring(movEnd + 1);
                        playedHistory =playedHistory+ cards;
                        char[] chars=cards.toCharArray();
                        ArrayList<Integer> cardValues = new ArrayList<>();
                        for (char aChar : chars) {
                            cardValues.add(cardParser.toCardValue(aChar));
                        }
                        String cardstr="";
                        for (int c: cardValues){
                            cardstr+=c+" ";
                            cardTracker.decrementCard(c);
                            cardsLeft--;
                        }
                        statusView.countCards(cards);

                        msgtxt = (String) msg.obj;
                        movEnd = msgtxt.indexOf(",");
                        String location = msgtxt.substring(0, movEnd);
                        char[] ch = cards.toCharArray();
                        ArrayList<String> cardNames = new ArrayList<>();
                        for (char aChar : ch) {
                            cardNames.add(cardParser.toCardName(aChar));
                        }
                        String caNames="";
                        for (String c: cardNames){ caNames+=c;}
                        Logger.writeLog("：出牌—"+cardstr+"，剩余："+cardsLeft);
                        // Right plays go to the right view through appendText, and left plays go
                        // to the left view through addRecord.
                        if (location.equals("right")) {
                            rightSeat.appendText(caNames, "right");
                        }
                        if (location.equals("left")) {
                            leftSeat.addRecord(caNames, "left");
                        }
                        Logger.logInfo(TAG, location+"?出牌："+caNames+" ，剩余："+cardsLeft);
                    }
                    break;
                    case 10002:        // 牌局结束

                        // Restores the per-game state: flags, the own hand, the filter strings,
                        // history and cardsLeft. It resets the tracker to the current variant and
                        // clears both seat views, so the next stable hand starts a new game.
                        Logger.writeLog("：牌结束啦， 出牌："+playedHistory.length()+"，"+playedHistory+"\n");
                        Logger.logInfo(TAG, "牌结束啦:: "+playedHistory.length()+"，"+playedHistory);
                        gameRunning = false;//游戏 在进行中标记
                        handReady=handDone=false;
                        selfCardValues=null;
                        bottomCards="";
                        cardsLeft =cardsTotal;
                        playedHistory="";firstRound = false; playedCount=0;
                        bottomCardsDealt=false;
                        lastSelfCards=lastRecognizedCards=selfCardsBackup="";
                        leftLastCards=leftPrevCards=leftCardsBackup="";
                        rightLastCards=rightPrevCards=rightCardsBackup="";
                        cardTracker.setCardType(gameType);
                        statusView.setFlipped(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: ");
                        break;

                    case 10004:
                        Logger.logInfo(TAG, "获取底牌:: ");
                        // Unlike game over, this marks the hand as done and the bottom cards as
                        // dealt while clearing handReady, so played cards are ignored until a new
                        // hand is accepted. The chained assignment sets all three backups to the
                        // right side's backup value.
                        handReady=false;
                        selfCardValues=null;
                        cardsLeft =cardsTotal;
                        playedHistory="";
                        firstRound = false;
                        handDone=bottomCardsDealt=true;
                        selfCardsBackup=leftCardsBackup=rightCardsBackup;
                        cardTracker.setCardType(gameType);
                        statusView.setFlipped(true);
                        leftSeat.clearText();
                        rightSeat.clearText();
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing unless overridden.
                return false;
            }
        });
    }




    /**
     * The gameRunning guard makes end detections after the first one only log. The queues are
     * emptied before the reset message is posted, and any exception, such as a missing Handler, is
     * caught and printed.
     */
    public void onGameOver() {
        try {
            if(gameRunning) {
                gameRunning = false;
                clearBitmapQueues();
                Log.e(TAG, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                messageHandler.sendMessage(msg);
            }else{
                Log.e(TAG, "gameOver = 重复 ");
            }
        }catch(Exception  e){
            e.printStackTrace();
        }
    }
    public void checkGameOverCondition(){
        // Runs only once a hand is ready. The history plus the bottom cards is checked against a
        // fixed per-variant list of counts, and the game ends only when hasAllCardCounts returns
        // true.
        if(cardsLeft==0 || cardsLeft<-4){ //可以出牌的最小值是 - 4 ，比如出牌是4，5，6，7， 。8这样的话剩余牌就是 - 4
            if(!handReady) return;
            boolean allZero;
            if(gameType==0) {
                   allZero= cardParser.hasAllCardCounts(playedHistory + bottomCards,
                        0,0,0,4,4,4,4,4,4,4,4,3,1,0);
            }else{
                   allZero= cardParser.hasAllCardCounts(playedHistory + bottomCards,
                        0,0,0,4,4,4,4,4,4,4,3,1,1,0);
            }
            if(allZero)
                 onGameOver();

        }
    }

    public boolean isGameStarted() {
        // The game counts as started once a stable hand has been committed.
        return handReady;
    }

    public void initTrackers(){
        // Each overlay is built with this service as its Context and shown right away. The top
        // view gets the card type first, so checkGameType must already have run.
        cardTracker=new HorizontalCardView(this);  //顶部牌显示视图
        cardTracker.setCardType(gameType);
        cardTracker.show();
        statusView=new PdkCardCounterView(this);  //头像上方的  记牌器
        statusView.setFlipped(true);
        statusView.show();
        leftSeat=new RecordView(this); //左边玩家 记录
        leftSeat.show();
        rightSeat=new RightCardView(this); //右边玩家 记录(出牌)
        rightSeat.show();


    }
    public void resetGameState(){
        clearBitmapQueues();
        resetRoundState();
        handDone=handReady=false;
        selfCardValues=null;
        cardsLeft =cardsTotal;
        selfCardsBackup=leftCardsBackup=rightCardsBackup;
        cardTracker.setCardType(gameType);
        statusView.setFlipped(true);
        leftSeat.clearText();
        rightSeat.clearText();


    }

    /**
     * Hides the four overlays without destroying them; resumeTrackers shows them again. Both need
     * initTrackers to have run.
     */
    public void pauseTrackers() {
        statusView.hide();
        leftSeat.hide();
        rightSeat.hide();
        cardTracker.hide();
    }

    public void resumeTrackers() {
        statusView.show();
        leftSeat.show();
        rightSeat.show();
        cardTracker.show();
    }
    public void releaseResources(){
        // The game state is reset only when all four overlays exist. Capture objects are released
        // reader first, then the virtual display, then the projection. Pending Handler messages
        // are dropped so no queued hand, play or reset runs after release, and the foreground
        // notification is stopped last.
        if(cardTracker!=null&&statusView!=null&&leftSeat!=null&&rightSeat!=null){resetGameState();}
        if(imageReader!=null){imageReader.close(); imageReader=null;}
        if(virtualDisplay!=null){virtualDisplay.release(); virtualDisplay=null;}
        if(mediaProjection!=null){mediaProjection.stop(); mediaProjection=null;}
        if(cardTracker!=null){cardTracker.toggle();}     //显示盒关闭
        if(statusView!=null){statusView.toggle();} //各个角色的 头像
        if(leftSeat!=null){leftSeat.toggle();}  //出牌1
        if(rightSeat!=null){rightSeat.dismiss();} //出牌2
        if(messageHandler!=null){messageHandler.removeCallbacksAndMessages(null);}
      if(overlayHelper!=null){overlayHelper.stopForegroundService(this);}
    }
}
