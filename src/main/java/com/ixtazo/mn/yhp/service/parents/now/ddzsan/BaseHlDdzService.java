/*
 * Runs as a foreground Android service that mirrors the screen into an ImageReader, turns
 * recognized card strings into per-round card-counter state and drives four overlay views from
 * that state. Recognition callbacks arrive as strings for the player's own hand and for left and
 * right plays. Each is debounced across repeated reads and then posted as a message to
 * mainHandler, whose callback alone updates counts, history and the views. A round starts with
 * message 10004, takes the hand through 10000, counts plays through 10001 and ends with 10002,
 * which resets everything. onStartCommand must run before any callback, because it creates the
 * recognizers, views and handler those callbacks use.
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
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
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

/**
 * 斗地主服务HL基类
 */

public class BaseHlDdzService extends Service {

    /**
     * Static aliases of the shared BitmapQueues, so every instance and any other user of
     * BitmapQueues sees the same queues; C and E name one queue, and H and J name another.
     */
    protected static Queue<Bitmap> queueCardsA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> queueCardsB = BitmapQueues.queueB;
    protected static Queue<Bitmap> queueCardsC = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> queueCardsD = BitmapQueues.queueE;
    protected static Queue<Bitmap> queueCardsE = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap> queueCardsF = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> queueCardsG = BitmapQueues.queueH;
    protected static Queue<Bitmap> queueCardsH = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> queueCardsI = BitmapQueues.queueI;
    protected static Queue<Bitmap> queueCardsJ = BitmapQueues.havespQueue;
    protected static Queue<Bitmap> queueCardsK  = BitmapQueues.queueK;
    protected static Queue<Bitmap> queueCardsL = BitmapQueues.queueL;
    protected static Queue<Bitmap> queueCardsM = BitmapQueues.queueM;
    protected static Queue<Bitmap> queueCardsN = BitmapQueues.queueN;
    /**
     * Empties every aliased queue, so frames captured before a reset are not processed afterwards.
     */
    private void clearQueues() {

        queueCardsA.clear();
        queueCardsB.clear();

        queueCardsC.clear();

        queueCardsD.clear();
        queueCardsE.clear();
        queueCardsF.clear();
        queueCardsG.clear();
        queueCardsH.clear();
        queueCardsI.clear();
        queueCardsJ.clear();
        queueCardsK.clear();
        queueCardsL.clear();
        queueCardsM.clear();
        queueCardsN.clear();

    }

    /**
     * 刷新
     */
    private void refreshDataForNextRound() {
        // Clears the debounce strings and round flags but leaves cardsRemaining, bombFound and the
        // views alone; restartRound resets those itself.
        previousSelfCardsBak = "";
        previousSelfCards = "";
        lastSelfCards = "";

        previousLeftCards = "";
        lastLeftCards = "";
        leftLastCards = "";

        previousRightCards = "";
        lastRightCards = "";
        rightLastCards = "";

        startSent = false;
        roundStarted = false;
        selfCards = null;
        bottomCards = "";
        playedHistory = "";

    }
    /**
     * Any 'E' anywhere in the string sets bombFound, which then stays true until message 10002 or
     * 10004 clears it.
     */
    private void checkBomb(String msg)
    {
        int lastBomb = msg.lastIndexOf("E" );
        if( lastBomb> -1 )
        {
            bombFound = true;

        }

    }

    /**
     * roundStarted is set once a hand is accepted; startSent is set once a round-start message has
     * been requested; gameRunning is set by message 10000 and lets onGameOver act only once per
     * round.
     */
    protected boolean roundStarted = false; // 是否开始有手牌
    protected boolean gameActive = false;
    protected boolean startSent = false;
    protected boolean gameRunning = false;



    /**
     * Set only through applyLayout and kept for use outside this class.
     */
    protected int[] screenWidthRatios;
    protected float[] screenHeightRatios;

    /**
     * applyLayout writes these first, but logStartupInfo later overwrites both with the ratios to
     * the 720x1280 reference.
     */
    protected double screenScaleY = 0; // 缩放比例
    protected double screenScaleX = 0; //缩放比例
    protected float virtualHeight = 0;
    protected float virtualWidth = 0;
    protected float cropWidth = 0;
    protected float cropHeight = 0;

    protected float cropX = 0; // 起始
    protected float cropY = 0; // 起始

    protected float leftCropY = 0; // 左边卡牌 Y
    protected float leftCropX = 0; // 左边卡牌x
    protected float rightCropX = 0; // 右边卡牌
    protected float rightCropY = 0; // 右边卡牌

    protected float leftCardY = 0; // 左边卡牌y
    protected float rightCardY = 0; // 右边卡牌y

    protected int screenType = 0;
    protected int screenTypeAlt = 0;

    private Context serviceContext;
    private String TAG = "BaseHlDdzService";
    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    /**
     * Receives the mirrored frames; it is created in initProjection and read by captureScreen, and
     * while it is null captureScreen returns null.
     */
    private ImageReader imageReader = null;

    private boolean captureReady = false;

    private String lastPlayedCards = ""; // 上次出牌
    /**
     * Starts at cardsTotal and drops by one for every card value counted from the hand, the bottom
     * cards or a play; checkRoundEnd looks for it reaching exactly 0.
     */
    private int cardsRemaining = 54;
    private int cardsTotal = 54;
    private int bottomCardCount = 0;
    private int gameType = 0;
    /**
     * Concatenation of every counted play string this round, used for the marker check on plays
     * and the end-of-round check.
     */
    private String playedHistory = "";
    private String bottomCards = "";
    /**
     * The hand as card values; null means no hand has been recorded yet this round, which decides
     * how message 10000 treats its input.
     */
    private ArrayList<Integer> selfCards = null;

    /**
     * Reference screen size divided into the real size in logStartupInfo.
     */
    private int referenceWidth = 720;

    private int referenceHeight = 1280;
    private int selfCardCount = 0;
    private int colorDark = 15131875;
    private int colorLight = 16777215;
    private boolean bombFound = false;

    /**
     * Debounce chain for the own hand: lastSelfCards holds the latest read, previousSelfCards the
     * second matching read, and previousSelfCardsBak the hand last accepted.
     */
    private String lastSelfCards = "";
    private String previousSelfCards = "";
    private String previousSelfCardsBak = "";

    /**
     * Debounce chain for left plays: leftLastCards is the first read, lastLeftCards the second
     * matching read, and previousLeftCards the play last reported.
     */
    private String leftLastCards = "";
    private String lastLeftCards = "";
    private String previousLeftCards = "";

    /**
     * Same three-step chain as the left side, for right plays.
     */
    private String rightLastCards = "";
    private String lastRightCards = "";
    private String previousRightCards = "";

    private String execArg;
    private String gameDate;

    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private Intent projectionIntent;
    private int projectionResultCode;

    private CardRecognizer cardDecoder;
    private BitmapEdgeScanner ocrHelper;
    private ForegroundNotifier notificationHelper;

    private CardRecorderView handTracker;
    private CardHandView cardRecorder;
    private RecordView leftPlayerTracker;
    private RightCardView rightPlayerTracker;

    /**
     * Created in initHandler on the thread that runs onStartCommand, so every state change posted
     * through it is applied in order on that thread.
     */
    private Handler mainHandler;

    /** 截图高度与参考高度之比，参考高度为0时按540计 **/
    public double getScaleRatio(Bitmap bitmap, int defaultHeight) {
        // For example, a 1080-pixel-high bitmap with defaultHeight 0 gives 1080 / 540 = 2.0.
        int height = defaultHeight;
        if (height == 0) {
            height = 540;
        }
        return bitmap.getHeight() / ((double) height);
    }

    /** 截屏 **/
    public Bitmap captureScreen(int defaultHeight) {
        Bitmap bitmap = null;

        try {
            // acquireLatestImage returns null when no new frame has arrived since the last call,
            // and in that case the method returns null.
            if (imageReader != null) {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    // Rows can be wider than the image. With screenHeight 2340, pixelStride 4 and
                    // rowStride 9472, the padding is 112 bytes, or 28 pixels, so the first bitmap
                    // is 2368 wide before cropping.
                    int rowPadding = planes[0].getRowStride() - pixelStride * screenHeight;

                    bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // The crop back to screenHeight x screenWidth drops the padding columns; width
                    // and height are swapped to match the reader created in initProjection.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                    } finally {
                    // Closing in finally returns the buffer to the reader, which holds at most
                    // three images; otherwise later acquires would fail.
                    image.close();
                    }
                    if (bitmap != null) {
                        // Downscales so that the height ends near defaultHeight, or near 540 when
                        // that is 0; any exception is printed and null is returned.
                        bitmap = scaleBitmap(bitmap, getScaleRatio(bitmap, defaultHeight));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**  根据屏幕分辨率缩放截图 **/
    public Bitmap scaleBitmap(Bitmap bitmap, double i) {
        // Only shrinks. With i = 2.0 a 2340x1080 bitmap becomes 1170x540, while a ratio of 1 or
        // less returns the same bitmap unchanged.
        if (i > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / i), (int) (bitmap.getHeight() / i), true);
        }
        return bitmap;
    }

    /** 初始化OcrScreenParam **/
    public void applyLayout(double virH, double virW, float cropHeight, float cropWidth, float leftY, float leftCY,
                                float rightY, float X, float Y, float startTop, float ocr_width, float ocrRectLeft,
                                float ocrRectU2Left, float ocrRectU2Top,
                                int screenType, int screenType2, int[] referenceWidths, float[] referenceHeights) {

        // Values are stored by position and not by parameter name: virH goes to screenScaleX, virW
        // to screenScaleY, cropHeight to virtualHeight, leftY to cropHeight and so on down the
        // list.
        this.screenScaleX = virH;
        this.screenScaleY = virW;
        this.virtualHeight = cropHeight;

        this.virtualWidth = cropWidth;


        this.cropHeight = leftY;
        this.cropWidth = leftCY;

        this.cropX = rightY;
        this.cropY = X;
        this.leftCropY = Y; // 左边卡牌
        this.leftCardY = startTop;

        this.rightCropY = ocr_width;
        this.leftCropX = ocrRectLeft;
        this.rightCropX = ocrRectU2Left; // 右
        this.rightCardY = ocrRectU2Top;

        this.screenType = screenType;
        this.screenTypeAlt = screenType2;
        this.screenWidthRatios = referenceWidths;
        this.screenHeightRatios = referenceHeights;
        System.out.println("virH=" + virH);

    }

    /**初始化
     * @param serviceContext
     */
    public void initProjection(Context serviceContext) {
        //获取手机的显示信息
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the size is that of the full physical
        // display.
        WindowManager windowManager = (WindowManager) serviceContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;       //  宽
        screenHeight = displayMetrics.heightPixels;     //  高
        screenDensity = displayMetrics.densityDpi;      //密度

        // 获取MyApp的信息
        MyApp app = ((MyApp) serviceContext);

        // The context passed in must be the MyApp application object, or the cast throws
        // ClassCastException; its projection manager, result code and intent come from an earlier
        // screen-capture permission grant.
        mediaProjectionManager = app.getProjectionManager();
        projectionResultCode = app.getResultCode();
        projectionIntent = app.getProjectionIntent();
        if (mediaProjectionManager != null) {
            // 获取媒体数据
            mediaProjection = mediaProjectionManager.getMediaProjection(projectionResultCode, projectionIntent);
            if (mediaProjection != null) {

                // Height and width are passed as the reader's width and height, giving a landscape
                // surface when the metrics are portrait; captureScreen relies on the same swap.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3); // 手机

                // The virtual display mirrors the screen into the reader's surface. While
                // mediaProjection is null, no reader exists and captures stay null.
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }


        }


    }


    // 识别自己的手牌，连续三次相同才算有效
    public void onSelfCardsRecognized(String selfCards) {
        // Only readings of 17 to 20 characters are considered; anything else only reaches the
        // diagnostic log below.
        if (selfCards.length() > 16 && selfCards.length() < 21) {
            boolean isCard = false;
            // A string is accepted on its third consecutive identical read. Read 1 sets
            // lastSelfCards, read 2 sets previousSelfCards, and read 3 sets isCard, provided the
            // string differs from the last accepted hand in previousSelfCardsBak.
            if (lastSelfCards.equals(selfCards)) {
                if (previousSelfCards.equals(selfCards)) {
                    isCard = !(previousSelfCardsBak.equals(selfCards));
                } else {
                    previousSelfCards = selfCards;
                }
            } else {
                lastSelfCards = selfCards;
            }
            if (isCard) {

                // The first accepted hand of a round records its length, becomes the backup, may
                // set bombFound and is posted as message 10000.
                if (!roundStarted) {
                    selfCardCount = selfCards.length();

                    roundStarted = true;
                    previousSelfCardsBak = selfCards;

                    checkBomb(selfCards);

                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = selfCards;
                    this.mainHandler.sendMessage(msg);
                } else {

                    Logger.writeLog("—有新手牌：" +selfCards+",result="+selfCards.length()+",SelfcardNum="+selfCardCount +"\n\r");

                    // Once a round is running, a different stable hand ends it if it has the same
                    // length as the first hand, drops from more than 17 to 17, or jumps from 17 to
                    // 20.
                    if (selfCardCount == selfCards.length() || selfCards.length() == 17 && selfCardCount > 17 || selfCards.length() == 20 && selfCardCount == 17) {
                        // A 17-card read that closely resembles the longer accepted hand is
                        // treated as the same round and only logged.
                        if (selfCardCount > 17 && selfCards.length() == 17 && TextSimilarity.isVerySimilar(selfCards, this.previousSelfCardsBak)) {
                            Logger.writeLog("—同一局-："+"\n\r");
                            Log.e("提示——", "同一局");
                        } else {
                            // previousSelfCardsBak is not updated here, so later identical reads
                            // call onGameOver again; the gameRunning check there makes those
                            // repeats do nothing but log.
                            onGameOver(startSent);
                        }
                    }
                }
            }
        }

        // Logs every reading that differs from the accepted hand, whatever its length.
        String bak = previousSelfCardsBak;
        if (!selfCards.equals(bak)) {

                Logger.writeLog("FindSP："+selfCards+",Len="+selfCards.length()+",BAK="+bak);
        }


    }

    /**
     * 左/右出牌
     */
    public void onPlayedCardsRecognized(String direction, String rawText) {
        // Plays are ignored until both a round start has been requested and a hand has been
        // accepted.
        if (!roundStarted || !startSent) {
            return;
        }
        boolean isValid = false;
        // As with the hand, a play is reported on its third identical consecutive read. Further
        // identical reads are not reported, and the same text is only reported again after another
        // play has passed the three reads, because the third field keeps the last reported value.
        if (direction.equals("left")) {
            if (leftLastCards.equals(rawText)) {
                if (lastLeftCards.equals(rawText)) {
                    if (previousLeftCards.equals(rawText)) {
                        isValid = false;
                    } else {
                        previousLeftCards = rawText;
                        isValid = true;
                    }
                } else {
                    lastLeftCards = rawText;
                    isValid = false;
                }
            } else {
                leftLastCards = rawText;
                isValid = false;
            }
        } else if (direction.equals("right")) {
            if (rightLastCards.equals(rawText)) {
                if (lastRightCards.equals(rawText)) {
                    if (previousRightCards.equals(rawText)) {
                        isValid = false;
                    } else {
                        previousRightCards = rawText;
                        isValid = true;
                    }
                } else {
                    lastRightCards = rawText;
                    isValid = false;
                }
            } else {
                rightLastCards = rawText;
                isValid = false;
            }
        }
        String cardStr;
        if (isValid) {
            // When cardDecoder.hasMarkerCount reports true for the history and this play with
            // marker 'E' and count 2, every 'E' is stripped before the play is counted.
            if (rawText.contains("E")) {
                boolean bool = cardDecoder.hasMarkerCount(playedHistory, rawText, "E", 2);
                if (bool) {
                    rawText = rawText.replace("E", "");
                }


            }
            cardStr = rawText.trim();

            // A play that was only 'E' markers and spaces becomes empty and is dropped.
            if (cardStr.length() == 0) return;

            String check = cardStr;
            checkBomb(check);

            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = direction + "," + cardStr;
            this.mainHandler.sendMessage(msg);


        }
    }

    /** 王炸出现 **/
    public void onBombDetected(String direction) {
        // Posts the "EE" play at most once per round; an earlier 'E' in an accepted hand or play
        // also sets bombFound and so blocks this.
        if (!bombFound) {
            bombFound = true;

            Log.e(TAG, "王炸");

            Message msg = Message.obtain();
            msg.what = 10001;
            msg.obj = direction + "," + "EE";
            this.mainHandler.sendMessage(msg);



        }

    }

    /**
     * A true argument asks for a round start; sendStartMessage ignores the request if one is
     * already pending.
     */
    public void onGameStateChanged(boolean bool) {
        if (bool) {
            sendStartMessage();
        }
    }
    /**
     * 游戏结束
     */
    public void onGameOver(boolean has) {
        try {
            // gameRunning is cleared before posting, so only the first call per round sends
            // message 10002; later calls only log.
            if (this.gameRunning) {
                this.gameRunning = false;
                if (has) {
                    clearQueues();
                    // The queues are cleared and the calling thread pauses 70 ms, and this happens
                    // only when a round start had been requested.
                    Thread.sleep(70);
                    Log.e(TAG, "gameOver = 延时 ");
                }
                Message msg = Message.obtain();
                msg.what = 10002;
                this.mainHandler.sendMessage(msg);
            } else {
                Log.e(TAG, "gameOver = 重复 ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**停止游戏
     */

    public void stopService() {
        // Resets round state and views first, then releases the reader, virtual display and
        // projection, each only if present, and nulls them so a second call skips them.
        restartRound();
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

        // These calls require that setupRecognizers has already created the views.
        this.handTracker.toggle();

        this.cardRecorder.toggle();
        this.leftPlayerTracker.toggle();
        this.rightPlayerTracker.dismiss();
        // Drops every pending message, so queued plays or resets posted before shutdown are not
        // applied.
        this.mainHandler.removeCallbacksAndMessages((Object) null);
        this.notificationHelper.stopForegroundService((Service) this);

    }


    /** 恢复初始状态  **/
    public void restartRound() {
        // Performs the same resets as message 10002 but synchronously on the caller's thread, and
        // leaves gameRunning and bombFound unchanged.
        clearQueues();
        refreshDataForNextRound();
        this.startSent = false;
        this.roundStarted = false;
        this.selfCards = null;
        this.cardsRemaining = this.cardsTotal;
        // refreshDataForNextRound has just set previousRightCards to "", so all three fields end
        // up empty.
        this.previousSelfCardsBak = this.previousLeftCards = this.previousRightCards;
        this.handTracker.initCounts(this.gameType);
        this.cardRecorder.resetCards(true);

        this.leftPlayerTracker.clearText();
        this.rightPlayerTracker.clearText();


    }

    /** 暂停 **/
    public void pauseModules() {
        this.cardRecorder.hide();
        this.leftPlayerTracker.hide();
        this.rightPlayerTracker.hide();
        this.handTracker.hide();
    }

    /** 恢复 **/
    public void resumeModules() {
        this.cardRecorder.show();
        this.leftPlayerTracker.show();
        this.rightPlayerTracker.show();
        this.handTracker.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only usable through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.serviceContext = (Context) this;
        // Enters the foreground as soon as the service is created; initComponents later posts a
        // second notification under its own id.
        ForegroundNotifier.startForegroundNotification(this,(Context) this);
        Log.e(TAG, "onCreate");


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        // When the intent is null, as on a sticky restart, the exception path fills execArg and
        // gameDate from MyApp instead.
        try {
            intent.getExtras();
            execArg = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
        } catch (Exception e) {
            e.printStackTrace();
            execArg = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
        }
        logStartupInfo();
        // The overlay views are created only once per service instance, because a non-null
        // handTracker marks them as present.
        if (handTracker == null) {
            setupRecognizers();
        }
        // Runs on every start command, so the recognizers and handler are replaced each time;
        // messages already queued on the old handler still run, since they share the same fields.
        initComponents();
        initHandler();

        Log.e(TAG, "onStartCommand，stringVal=" + execArg + "，gtimes=" + gameDate);
        // Service's default onStartCommand returns START_STICKY for current target SDKs, whatever
        // value is passed as flags.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * 清空部分截图队列
     */
    public void clearPartialQueues() {

        // Leaves queueCardsC, D and E untouched. Those are BitmapQueues.dipaiQueue, queueE and dipaiQueue.
        queueCardsA.clear();
        queueCardsB.clear();

        queueCardsF.clear();
        queueCardsG.clear();
        queueCardsH.clear();
        queueCardsI.clear();
        queueCardsJ.clear();
        queueCardsK.clear();
        queueCardsL.clear();
        queueCardsM.clear();
        queueCardsN.clear();
    }

    /**
     * 计算缩放比例并记录启动信息
     */

     public void logStartupInfo() {
        // The aspect ratio is used only in the log, rounded half up to three places; for example,
        // 2340 / 1080 = 2.1666… logs as 2.167. screenWidth must be nonzero, because new BigDecimal
        // throws on NaN or infinity.
        double h2 = (double) this.screenHeight / (double) this.screenWidth;
         BigDecimal bd = null;
         bd = new BigDecimal( h2 );
         bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);

         // For example, a 1080x2340 screen gives screenScaleY = 2340 / 1280 = 1.828125 and
         // screenScaleX = 1080 / 720 = 1.5.
         this.screenScaleY = this.screenHeight / (double) this.referenceHeight;

        this.screenScaleX = this.screenWidth / (double) this.referenceWidth;
        String logMessage = "启动：" + SessionInfo.describe() + "：类型—" + this.gameType + "，分辨=" + this.screenWidth + " , " + this.screenHeight + " , " + this.screenScaleY + " , " + this.screenScaleX + " , "    + bd.doubleValue() ;
        Logger.writeLog(  logMessage );
        Logger.logError("记牌器", logMessage);
    }


    public void initComponents()  {
        cardDecoder = new CardRecognizer();     // 牌面点数
        ocrHelper = new BitmapEdgeScanner();
        notificationHelper = new ForegroundNotifier();


        // Foreground notification id 1879; startForeground with the same id replaces the
        // notification on later starts.
        startForeground(1879, notificationHelper.buildNotification((Context) this) );

        AppActions.reportGameRun(execArg,this,MyApp.currentGameId);
    }

    public void initHandler() {

        Log.e("aaaaa","aaaaaa");

        // The constructor without a Looper binds to the calling thread's looper, which is the main
        // thread when called from onStartCommand.
        this.mainHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch(msg.what) {
                    // 新的系统手牌
                    case 10000:
                        // Message 10000 carries an accepted hand string; gameRunning turns on
                        // here, so a later onGameOver can end the round.
                        AppActions.checkCardExpiry(serviceContext, gameDate);

                        gameRunning = true;
                        bottomCards = (String)msg.obj;
                        char[] bottomCardChars = bottomCards.toCharArray();
                        int len = bottomCardChars.length;
                        ArrayList<Integer> card = new ArrayList<>();

                        //初始化手牌，
                        if(len == 18 || len == 19){
                            // For 18- or 19-character strings, a character following an 'E' is
                            // skipped, so "EE" yields one value; for example, 18 characters
                            // holding one "EE" produce 17 values.
                            for (int i = 0; i < len; i++) {
                                card.add(cardDecoder.toCardValue(bottomCardChars[i]));
                                if(bottomCardChars[i] == 'E'){
                                    i++;
                                }
                            }
                        }else {
                            // Every other length maps one character to one value.
                            char cardChars[] = bottomCardChars;
                            int i = bottomCardChars.length;
                            for(int value = 0; value < i; ++value) {
                                char carCard = cardChars[value];
                                card.add(cardDecoder.toCardValue(carCard));
                            }
                        }

                        if (card.size() != 0) {
                            String onlySelf ="";
                            String selfLog;
                            // The first hand of the round is stored, and each of its values is
                            // taken off the counter and off cardsRemaining.
                            if (selfCards == null) {
                                selfCards = card;
                                Iterator<Integer> iterator = card.iterator();
                                while(iterator.hasNext()) {
                                    int value = iterator.next();
                                    onlySelf = onlySelf + value + " ";       // 点数
                                    handTracker.decrementCount(value);       // 计牌器减1
                                    --cardsRemaining;
                                }

                                Logger.writeLog("：getSelfCARD:::" +onlySelf+", "+card.size()  );

                                selfLog = "手牌："+onlySelf+","+card.size();

                            } else { //底牌合并
                                // A later hand is compared as a multiset: for each stored value,
                                // one equal entry is removed (the Integer is unboxed, so values
                                // are compared). For example, 20 new values against 17 stored
                                // leave the 3 new ones, and only those are counted.
                                for (int selfSize = 0; selfSize < selfCards.size(); selfSize++) {
                                    int isOnly = selfCards.get(selfSize);
                                    for (int bomSize = 0; bomSize < card.size(); bomSize++) {
                                        if (isOnly == card.get(bomSize)) {
                                            card.remove(bomSize);
                                            break;
                                        }
                                    }
                                }
                                Iterator<Integer> iterator = card.iterator();
                                while (iterator.hasNext()) {
                                    int value = iterator.next();
                                    onlySelf = onlySelf + value + " ";
                                    handTracker.decrementCount(value);
                                    --cardsRemaining;
                                }
                                selfLog = "底牌"+onlySelf;

                            }
                            Logger.logInfo(TAG, selfLog );


                            // The hand view is redrawn from the raw string, which is also what
                            // checkRoundEnd appends to the history.
                            cardRecorder.resetCards(true);
                            cardRecorder.playCards(bottomCards);
                            return false;

                        }


                        break;


                    // 左或右牌
                    case 10001:
                        // The message is "direction,cards"; everything after the first comma is
                        // the play.
                        String cardStr = (String)msg.obj;

                        String cardName =  cardStr.substring(cardStr.indexOf(",") + 1);
                        // Plays are appended before counting, so the marker and end checks see
                        // every posted play, including the "EE" from onBombDetected.
                        playedHistory += cardName;


                        char[]  charArray = cardName.toCharArray();

                        ArrayList<Integer> cardValue = new ArrayList<>();
                        for (char index = 0; index < charArray.length; index++) {
                            char myCard = charArray[index];
                            cardValue.add(cardDecoder.toCardValue(myCard));
                        }

                        // Each character is one card here, with no 'E' pairing, so "EE" lowers
                        // cardsRemaining by two.
                        Iterator<Integer> valueIterator = cardValue.iterator();
                        String cardText ="";
                        while (valueIterator.hasNext()){
                            int value = valueIterator.next();
                            cardText +=value +" ";
                            handTracker.decrementCount(value);//左右牌也统计数量
                            --cardsRemaining;
                        }

                        cardRecorder.playCards(cardName);
                        cardStr = (String)msg.obj;

                        String playerTag = cardStr.substring(0, cardStr.indexOf(","));
                        char[] nameChars = cardName.toCharArray();
                        ArrayList<String> arcName = new ArrayList<>();
                        int nameCount = nameChars.length;

                        for(int index = 0; index < nameCount; ++index) {
                            char nameChar = nameChars[index];


                            arcName.add( cardDecoder.toCardName(nameChar));
                        }

                        // 本局牌名
                        String cardNames = "";

                        String name;
                        for(Iterator nameIterator = arcName.iterator(); nameIterator.hasNext(); cardNames = cardNames + name) {
                            name = (String)nameIterator.next();
                        }

                        Logger.writeLog(  "：出牌—" + cardText + "，剩余：" + cardsRemaining  );

                        // Only "left" and "right" reach a view; any other tag is counted and
                        // logged but not shown.
                        if (playerTag.equals("right")) {

                            rightPlayerTracker.appendText(cardNames, "right");

                        }
                        if (playerTag.equals("left")) {

                            leftPlayerTracker.addRecord(cardNames, "left");

                        }

                        Logger.logInfo(TAG, playerTag+ "?出牌：" + cardNames + " ，剩余：" + cardsRemaining );

                        break;

                    case 10002:   // 游戏结束

                        // Message 10002 logs the finished round's history and then returns every
                        // counter, flag and view to its start-of-round state.
                        Logger.writeLog(  "：牌结束啦， 出牌："+playedHistory.length()+"，"+playedHistory+"\n"  );
                        Logger.logInfo(TAG, "牌结束啦:: " +playedHistory.length()+"，"+ playedHistory);


                        // 恢复初始记牌数据
                        gameRunning = false;
                        startSent = false;
                        roundStarted = false;
                        selfCards = null;
                        bottomCards = "";
                        playedHistory = "";
                        cardsRemaining = cardsTotal;   // 剩余牌数
                        bombFound = false;
                        bottomCardCount = 0;
                        gameActive = false;

                        lastSelfCards = previousSelfCards = previousSelfCardsBak = "";
                        leftLastCards = lastLeftCards = previousLeftCards = "";
                        rightLastCards = lastRightCards = previousRightCards = "";

                        // gameType is never assigned in this class, so the counter is always reset
                        // for type 0.
                        handTracker.initCounts(gameType);

                        cardRecorder.resetCards(true);

                        leftPlayerTracker.clearText(); //显示数据
                        rightPlayerTracker.clearText(); //显示数据


                        lastPlayedCards = "";

                        //检测是否到期
                        AppActions.checkCardExpiry(serviceContext, gameDate);

                        break;
                    // Message 10003 only logs.
                    case 10003:
                        Logger.logInfo(TAG, "牌值扫描:: " );
                        break;
                    case 10004: // New 获取底牌

                        Logger.writeLog("New 获取底牌 "+"\n\r");
                        Logger.logInfo(TAG, "获取底牌:: " );

                        // Message 10004 starts a round. Because roundStarted becomes false, plays
                        // are ignored until the next hand is accepted in onSelfCardsRecognized.
                        roundStarted = false;

                        selfCards = null;

                        cardsRemaining = cardsTotal;
                        playedHistory = "";
                        bombFound = false;

                        startSent = true;
                        gameActive = true;
                        // Changing the backup lets a hand identical to the last one count again.
                        // Since lastSelfCards and previousSelfCards still hold it, a single
                        // further read of that hand is accepted.
                        previousSelfCardsBak = previousLeftCards = previousRightCards;

                        handTracker.initCounts(gameType);

                        cardRecorder.resetCards(true);
                        leftPlayerTracker.clearText(); //显示数据
                        rightPlayerTracker.clearText(); //显示数据


                }
                // Returning false lets the Handler also run handleMessage, which does nothing
                // here.
                return false;
            }
        });
    }

    /**
     * 发送开始获取底牌的消息
     */
    public void sendStartMessage() {
        try {
            //开始底牌
            if (startSent) return;

            // The flag is set on the calling thread before posting, so repeated calls queue only
            // one 10004 until a reset clears startSent.
            startSent = true;
            Message msg = Message.obtain();
            msg.what = 10004;
            this.mainHandler.sendMessage(msg);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 检测本局是否结束
     */
    public void checkRoundEnd()  {
        // Checks only when exactly 0 cards remain in a started round; a count that has gone below
        // zero never triggers it.
        if (cardsRemaining == 0 && roundStarted) {
            // Thirteen counts of 4 and one of 2 sum to 54, the value of cardsTotal; they are
            // checked against the plays plus the hand string.
            if (cardDecoder.hasAllCardCounts(this.playedHistory + this.bottomCards, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
                onGameOver(startSent);
            }
        }
    }

    /**
     * Read by subclasses to decide whether a bomb still needs reporting.
     */
    public boolean isBombFound() {
        return this.bombFound;
    }

    public boolean isRoundStarted() {
        return this.roundStarted;
    }

    /**
     * 创建记牌器与左右出牌视图
     */
    public void setupRecognizers() {
        // Creates and shows the four overlays; gameType is 0 here as everywhere else in this
        // class.
        this.handTracker = new CardRecorderView(this);
        this.handTracker.initCounts(this.gameType);
        this.handTracker.show();
        this.cardRecorder = new CardHandView(this);
        this.cardRecorder.show();
        this.leftPlayerTracker = new RecordView(this); // 左
        this.leftPlayerTracker.show();
        this.rightPlayerTracker = new RightCardView(this);   // 右
        this.rightPlayerTracker.show();
    }

}
