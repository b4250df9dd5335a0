/*
 * Runs as a foreground Android service that mirrors the screen through MediaProjection into an
 * ImageReader, reads card glyphs from landscape frames with Tesseract, and keeps overlay panels
 * showing which cards have been seen. onCreate builds the OCR engine and a main-thread Handler.
 * onStartCommand then derives every screen coordinate from the display size and creates the panels
 * and the capture pipeline. A switch to landscape starts an OcrWorker thread, which finds the
 * player's own hand once per round, then watches both opponents' play areas and posts confirmed
 * reads as Messages. The Handler applies those messages on the main thread, updating
 * remainingCards, playedCards and the panels, and resets round state when the worker reports game
 * over.
 */
package com.ixtazo.mn.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.service.ocr.CardHistory;
import com.ixtazo.mn.service.ocr.CardRecognizer;
import com.ixtazo.mn.ui.ControlPanel;
import com.ixtazo.mn.ui.HandCardView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Owns the capture objects, the single TessBaseAPI instance and every layout coordinate; OcrWorker
 * reads these fields directly, so onStartCommand has to fill them before a landscape change starts
 * the worker.
 */
public class JjPdkService extends Service {

    /**
     * Message codes posted by OcrWorker to messageHandler: MSG_GET_PLAYER_CARD carries the raw
     * hand text, MSG_GET_PLAY carries "left,<cards>" or "right,<cards>", and MSG_ROUND_END carries
     * nothing.
     */
    private static final int MSG_GET_PLAYER_CARD = 10000;
    private static final int MSG_GET_PLAY = 10001;
    private static final int MSG_ROUND_END = 10002;
    /**
     * The handler only writes a log line for this code.
     */
    private static final int MSG_ROUND_SCAN = 10003;

    //==============================ocr 识别服务相关======================================
    private TessBaseAPI ocrEngine = null;
    /**
     * Taken from the "exec" extra; on a sticky restart with a null intent the previous value is
     * kept, then it is passed to AppReporter and written to the logs.
     */
    private String execName;                        //游戏执行名
    private String tessDataPath;
    /**
     * Supplies colour matching, binarisation, text cleanup, card counting and card-value mapping
     * to both the worker and the Handler.
     */
    private CardRecognizer imageHelper;            //识别器
    /**
     * Created in onCreate on the main thread, so every message from the worker is handled on the
     * main thread, where the panels may be touched.
     */
    private Handler messageHandler;

    /**
     * Overlay panels created in onStartCommand; resetRound, the Handler and onDestroy all call
     * them without a null check.
     */
    private HandCardView roundPanel;
    private ControlPanel controlPanel;
    private LeftPanel leftPanel;
    private RightPanel rightPanel;


    //===================================手牌 信息===============================================
    private int screenWidth; //屏幕 宽度
    /**
     * Metrics are read from the default display at start; the capture surface is sized
     * screenHeight by screenWidth, so screenHeight serves as the frame's x range and screenWidth
     * as its y range in every coordinate below.
     */
    private int screenHeight; //屏幕 高度
    private int screenDensity;//屏幕  密度
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;

    /**
     * Permission result stored by MyApp; getMediaProjection needs both the result code and this
     * intent.
     */
    private Intent projectionIntent;
    private int projectionResultCode;

    /**
     * Volatile because the worker thread polls it while the main thread sets it in
     * onConfigurationChanged and onDestroy.
     */
    private volatile boolean running = false;
    private Thread ocrThread = null;
    /**
     * Decremented once for every card marked on roundPanel, restored from initialCards on each
     * reset, and passed to isGameOver on every frame after the hand is found.
     */
    private int remainingCards = 48;                //剩余牌数
    private int initialCards = 48;                //初始牌数
    private int gameType = 0;                        //游戏类型
    /**
     * Concatenation of every card string reported through MSG_GET_PLAY in the current round;
     * logged and emptied at MSG_ROUND_END.
     */
    private String playedCards = "";                //已出的牌汇总
    /**
     * The first decoded hand of the round; null means no hand is recorded yet, and later hand
     * messages are compared against it.
     */
    private ArrayList<Integer> selfCards = null;

    /**
     * Reference resolution: when the screen has exactly these proportions, scale becomes
     * screenWidth / refWidth, and the rowOffset fields are scaled from refWidth.
     */
    private int refWidth = 720;                        //参照设备 宽度
    private int refHeight = 1280;                    //参照设备 高度
    private int cardSpacing = 18;
    /**
     * Threshold for binarising the hand crop in findSelfCards; opponent crops use ocrThreshold
     * instead.
     */
    private int cardThreshold = 100;                 //裁剪二值化  阈值
    /**
     * Set by the worker once a 16-character hand read has been sent; while it is false the worker
     * only looks for the hand, and both resetRound and MSG_ROUND_END clear it.
     */
    private boolean selfCardsFound = false;
    private boolean roundStarted = false;
    /**
     * Set inside scanLeftCards and scanRightCards; they end true only when every row attempted for
     * that side was accepted, and only then does the two-frame confirmation step run.
     */
    private boolean leftDone = true;
    private boolean rightDone = true;

    /**
     * Reference colour passed to colorMatches whenever a probe pixel is tested for lying on the
     * table background.
     */
    private int backgroundColor = 15131875;    //背景颜色

    /**
     * Horizontal bounds of the hand crop, found by findSelfCards; the right bound mirrors the left
     * one about the frame centre.
     */
    private int selfCardLeft = 0;
    private int selfCardRight = 0;
    /**
     * Vertical bounds of the hand crop, computed as fractions of screenWidth, which is the frame
     * height.
     */
    private int cardTop = 0;
    private int cardBottom = 0;
    private int leftRegionTop = 0;
    private int leftRegionBottom = 0;
    private int cardWidthHint = 0;
    /**
     * Probe coordinates handed to isGameOver together with the screen size, scale, remainingCards
     * and backgroundColor.
     */
    private int leftPlayX = 0;
    private int rightPlayX = 0;
    private int midY = 0;
    private int leftRowX = 0;
    private int rightRowX = 0;
    private int rowEndX = 0;
    private int rowOffsetA = 0;
    private int rowOffsetB = 0;
    private int rowOffsetC = 0;
    private int rowOffsetD = 0;
    private boolean gameEnded = false;
    /**
     * Binarisation threshold for every opponent play crop.
     */
    private int ocrThreshold = 150;                    //ocr裁剪二值化阈值
    private int ocrMargin = 20;
    private int cardSizeHint = 0;


    private CardHistory cardTemplate;
    /**
     * Pixel distances written for the reference device, such as 180, 85, 38 and 361 in
     * onStartCommand, are multiplied by this factor.
     */
    private double scale = 1;//比值
    private double scaleRatio = 1;
    /**
     * playAreaOffset is the distance from the left edge to the left opponent's play area;
     * rightPlayArea is the same distance measured from the right edge, and rightRegionStart is
     * where the right opponent's second-row scan begins.
     */
    private int playAreaOffset = 0;
    private int rightPlayArea = 0;
    private int rightRegionStart = 0;
    /**
     * rowTopY is the y of the first row of played cards, secondRowY the top used for cropping the
     * second row, and secondRowBottomY the y at which second-row edges are scanned.
     */
    private int rowTopY = 0;
    private int secondRowY = 0;
    private int thirdRowY = 0;
    private int secondRowBottomY = 0;
    /**
     * cardHeightOffset is the step passed to countCards and the minimum run length a play must
     * exceed; cardHeight is the crop height of one row.
     */
    private int cardHeightOffset = 0;
    private int cardHeight = 0;

    //===============================初始化======================================================

    public JjPdkService() {
    }

    /**
     * Returns to a no-hand state when the device leaves landscape; unlike MSG_ROUND_END it keeps
     * playedCards, leftDone, rightDone and gameEnded, and it needs the panels created by
     * onStartCommand.
     */
    public void resetRound() {
        roundStarted = false;
        selfCardsFound = false;
        selfCards=null;
        remainingCards = initialCards;
        roundPanel.reset(gameType);
        controlPanel.refresh(true);
        leftPanel.clear();
        rightPanel.clear();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each switch to landscape starts a fresh worker unless the previous one is still alive.
        // Any other orientation clears running, so the worker loop ends after its current frame.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running = true;
            // The thread that WorkerThreads returns is stored so a later orientation change and
            // onDestroy act on the current worker.
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, new OcrWorker(), "ocr");
        } else {
            running = false;
            // Clearing the hand and counters here means a later return to landscape begins by
            // searching for a new hand.
            resetRound();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers live as long as this service instance and are shared by the Handler and the
        // worker.
        imageHelper = new CardRecognizer();
        cardTemplate = new CardHistory();

        // The callback runs on the main looper, so every field it changes is written on the main
        // thread while the worker reads some of them, such as selfCardsFound and remainingCards.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_GET_PLAYER_CARD:
                        // Every character of the hand text stands for one card and is mapped to an
                        // integer by cardValue.
                        String originalSelfCards = (String) msg.obj;
                        char[] hCard = originalSelfCards.toCharArray();
                        int cardCount = hCard.length;
                        ArrayList<Integer> values = new ArrayList<>();

                        // For reads of 18 or 19 characters, the extra i++ skips the character that
                        // follows each 'E', so an 'E' and its follower yield a single value; other
                        // lengths map every character.
                        if (cardCount == 18 || cardCount == 19) {
                            for (int i = 0; i < cardCount; i++) {
                                values.add(imageHelper.cardValue(hCard[i]));
                                if (hCard[i] == 'E') {
                                    i++;
                                    continue;
                                }
                            }
                        } else {
                            for (char card : hCard) {

                                values.add(imageHelper.cardValue(card));
                            }
                        }
                        // An empty read changes nothing and leaves the panels as they are.
                        if (values.size() != 0) {
                            // The first read of a round becomes the stored hand, and each of its
                            // cards is marked and subtracted from remainingCards.
                            if (selfCards == null) {
                                selfCards = values;
                                String str = "";
                                for (int v : values) {
                                    str += v + " ";
                                    roundPanel.markCard(v);
                                    remainingCards--;
                                }
                                DebugLog.write("：getSelfCARD:::" + str + ", " + values.size());
                                DebugLog.log("gogogoOcrService", "手牌：" + str + "," + values.size());

                            } else {
                                // Later reads are diffed against the stored hand: each stored
                                // value removes one equal entry from values, so only the extra
                                // cards remain; for example, hand [3, 4, 5] and read [3, 5, 9]
                                // leave [9], which is then marked.
                                for (int i = 0; i < selfCards.size(); i++) {
                                    int playedCard = selfCards.get(i);
                                    for (int j = 0; j < values.size(); j++) {
                                        if (playedCard == values.get(j)) {
                                            values.remove(j);
                                            break;
                                        }
                                    }
                                }
                                String str = "";
                                for (int v : values) {
                                    str += v + " ";
                                    roundPanel.markCard(v);
                                    remainingCards--;
                                }
                                DebugLog.log("gogogoOcrService", "底牌" + str);
                            }
                            // The control panel is refreshed and then shown the raw text, not the
                            // decoded values.
                            controlPanel.refresh(true);
                            controlPanel.showCards(originalSelfCards);

                        }
                        break;
                    case MSG_GET_PLAY:

                        // The payload is "place,cards", and everything after the first comma is
                        // the card string; "left,ABC" gives results "ABC" and place "left".
                        String cardData = (String) msg.obj;
                        String results = cardData.substring(cardData.indexOf(",") + 1);
                        // Kept only for the round-end log and cleared in MSG_ROUND_END.
                        playedCards += results;
                        char[] cards = results.toCharArray();
                        ArrayList<Integer> cardValues = new ArrayList<>();
                        // Each played card is marked once and lowers remainingCards by one, so a
                        // three-card play lowers it by three.
                        for (char card : cards) {

                            cardValues.add(imageHelper.cardValue(card));
                        }
                        String xiaoHua = "";
                        for (int v : cardValues) {
                            xiaoHua += v + " ";
                            roundPanel.markCard(v);
                            remainingCards--;
                        }
                        controlPanel.showCards(results);

                        String play_info = (String) msg.obj;
                        String place = play_info.substring(0, play_info.indexOf(","));
                        char[] playedChars = results.toCharArray();
                        ArrayList<String> playList = new ArrayList<>();
                        // cardMark gives the display string for each card, and these are joined
                        // with no separator for the opponent panel.
                        for (char card : playedChars) {
                            playList.add(imageHelper.cardMark(card));
                        }
                        String playMark = "";


                        for (String v : playList) {
                            playMark += v;
                        }
                        DebugLog.write("：出牌—" + xiaoHua + "，剩余：" + remainingCards);//游戏信息导出

                        // Only "left" and "right" have panels; any other place is logged and
                        // otherwise ignored.
                        if (place.equals("left")) {
                            leftPanel.addPlay(playMark, "left");
                        }

                        if (place.equals("right")) {
                            rightPanel.addPlay(playMark, "right");
                        }
                        DebugLog.log("gogogoOcrService", place + "?出牌：" + playMark + " ，剩余：" + remainingCards);
                        break;

                    // Full reset after game over: besides what resetRound clears, it restores
                    // leftDone and rightDone and empties playedCards.
                    case MSG_ROUND_END:
                        DebugLog.write("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        DebugLog.log("gogogoOcrService", "牌结束啦:: " + playedCards.length() + "，" + playedCards);

                        selfCardsFound = false;
                        roundStarted = false;
                        leftDone = true;
                        rightDone = true;
                        selfCards = null;
                        remainingCards = initialCards;
                        playedCards = "";
                        gameEnded = false;

                        roundPanel.reset(gameType);
                        controlPanel.refresh(true);
                        leftPanel.clear();
                        rightPanel.clear();
                        break;

                    case MSG_ROUND_SCAN:
                        DebugLog.log("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing in a
                // plain Handler.
                return false;
            }
        });

        tessDataPath = AppPaths.tessDataDir;

        // One engine serves every OCR call made by the worker; init loads the named traineddata
        // from tessDataPath, and onDestroy ends it.
        ocrEngine = new TessBaseAPI();
        ocrEngine.init(tessDataPath, "djljj");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker is stopped and joined before the reader, display, projection and engine it
        // uses are released, so no frame is processed against closed objects.
        running = false;
        WorkerThreads.interruptAndJoin(ocrThread);
        ocrThread = null;

        // Capture objects are released in the reverse order of their creation: reader, virtual
        // display, then projection.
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

        // Ended only after the join above, because findSelfCards and the scan methods call it for
        // as long as the worker runs.
        if (ocrEngine != null) {
            ocrEngine.end();
            ocrEngine = null;
        }
        // These calls need onStartCommand to have created the panels.
        roundPanel.dismiss();
        controlPanel.dismiss();
        leftPanel.dismiss();
        rightPanel.dismiss();

        Log.e("gogogoOcrService", "服务关闭");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts the sticky service the intent is null, so execName keeps its
        // earlier value.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        execName = intent != null ? intent.getStringExtra("exec") : execName;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        // getRealMetrics reports the full display including system bar areas, so the capture size
        // matches the whole mirrored screen.
        defaultDisplay.getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.densityDpi;

        // f1 is height over width rounded to three decimals; 1280 / 720 gives 1.778.
        double scaleHeight = (double) screenHeight / (double) screenWidth;
        BigDecimal b = new BigDecimal(scaleHeight);
        double f1 = b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        double scaleHeight_ = (double) screenHeight / refHeight;
        double scaleWidth_ = (double) screenWidth / refWidth;
        // An exact match of the reference proportions sets scale to screenWidth / 720; otherwise
        // it comes from width buckets. For 1080x1920 both ratios are 1.5 and f1 is 1.778, so scale
        // is 1.5; for 1080x2340 f1 is 2.167, so the bucket gives 1.5; widths below 720 match no
        // bucket and keep the previous scale.
        if (scaleHeight_ != scaleWidth_ || f1 != 1.778) {

            if (screenWidth < 1080 && screenWidth >= 720) {
                scale = 1.0;
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scale = 1.5;
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scale = 2.0;
            } else if (screenWidth >= 2160) {
                scale = 3.0;
            }

        } else {
            scale = scaleWidth_;
        }

        // With 1080x1920 and scale 1.5, playAreaOffset is 270 and rightPlayArea is 1650.
        playAreaOffset = (int) (180 * scale);
        rightPlayArea = screenHeight - playAreaOffset;
        // Row y values are fractions of screenWidth because that is the frame height; for 1080
        // they give rowTopY 163, thirdRowY 240, secondRowY 266 and secondRowBottomY 448.
        rowTopY = (int) (screenWidth / 6.6);
        thirdRowY = (int) (screenWidth / 4.5);
        secondRowY = (int) (screenWidth / 4.05);
        secondRowBottomY = (int) (screenWidth / 2.41);
        // At scale 1.5 cardHeightOffset is 57; cardHeight uses the exact width ratio, so it is 63
        // for width 1080 even when scale came from a bucket.
        cardHeightOffset = (int) (38 * scale);
        cardHeight = (int) (42 * scaleWidth_);
        // Continuing the 1920 example: 1650 minus (int) 541.5 gives 1109.
        rightRegionStart = rightPlayArea - (int) (361 * scale);
        // Starting value only; findSelfCards overwrites it once the hand edge is found.
        selfCardLeft = 32;
        AppReporter.report(execName, this, MyApp.appConfig);
        // For width 1080 the hand crop runs from y 773 to y 867.
        cardTop = (int) (screenWidth / 1.396);
        cardBottom = (int) (screenWidth / 1.245);
        // These are fractions of screenHeight, the frame's x range.
        leftRegionTop = (int) (screenHeight / 2.56);
        leftRegionBottom = (int) (screenHeight / 2.37);
        // For width 1080 cardWidthHint is 13 and cardSizeHint is 462.
        cardWidthHint = screenWidth / 80;
        cardSizeHint = (int) (screenWidth / 2.335);
        // screenHeight / 2 is integer division before the scaled 85 is subtracted; 1920 at scale
        // 1.5 gives 832 and 1087, with midY at 960.
        leftPlayX = (int) (screenHeight / 2 - 85 * scale);
        rightPlayX = (int) (screenHeight / 2 + 85 * scale);
        midY = screenHeight / 2;
        // leftRowX and rightRowX share one value; for width 1080 they are 931 and rowEndX is 950.
        leftRowX = (int) (screenWidth / 1.16);
        rightRowX = (int) (screenWidth / 1.16);
        rowEndX = (int) (screenWidth / 1.136);

        //初始牌默认状态
        roundPanel = new HandCardView(this);
        // Panels are created and shown before capture starts, so the Handler has targets for the
        // first message.
        roundPanel.reset(gameType);
        roundPanel.show();

        controlPanel = new ControlPanel(this);
        controlPanel.show();

        leftPanel = new LeftPanel(this);
        leftPanel.show();

        rightPanel = new RightPanel(this);
        rightPanel.show();

        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        projectionResultCode = ((MyApp) getApplication()).getResultCode();
        projectionIntent = ((MyApp) getApplication()).getResultIntent();
        // Capture is set up only when the app holds a projection grant; otherwise imageReader
        // stays null and the worker leaves its loop on the first pass.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionIntent);
            if (mediaProjection != null) {
                // Reader and virtual display are both sized screenHeight by screenWidth; two
                // buffers let acquireLatestImage drop stale frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr",
                        screenHeight, screenWidth, screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        }
        // 按参照宽度 720 适配
        rowOffsetA = screenWidth * 130 / refWidth;
        // Integer arithmetic multiplies before dividing; at width 1080 rowOffsetA is 195,
        // rowOffsetC 165, rowOffsetB 858 and rowOffsetD 1047.
        rowOffsetC = screenWidth * 110 / refWidth;

        rowOffsetB = screenWidth * 572 / refWidth;
        rowOffsetD = screenWidth * 698 / refWidth;

        DebugLog.write("启动—" + execName + "：类型—" + gameType + "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + scaleHeight_ + " , " + scaleWidth_ + " , " + f1);//游戏信息
        DebugLog.report("记牌器已启动", "游戏名称：" + execName + "，" + gameType);//启动信息导出
        DebugLog.report("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + scaleHeight_ + " , " + scaleWidth_ + " , " + f1 + " , " + scaleHeight + "分辨率测试,比值：" + scale);//手机信息
        DebugLog.report("参数", "左家出牌" + playAreaOffset + "，" + "右家出牌" + rightPlayArea + "，" + "第一排top坐标" + rowTopY + "，第二排top坐标" + secondRowY + "，" + "出牌宽" + cardHeightOffset + "，出牌高" + cardHeight + "，" + "右家第二排左坐标" + secondRowY+ "，" + "检测出牌标识第一排" + secondRowY + "，" +  "检测出牌标识第二排" + secondRowY);//参数导出

        // Tapping the notification fires this intent through PendingIntent.getActivity.
        Intent controlintent = new Intent(this, JjService.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, controlintent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("大家乐助手").setContentText("正在运行中").
                        setSmallIcon(R.drawable.icon_app).setContentIntent(pendingIntent).build();
        // Running in the foreground keeps the capture service alive while the notification is
        // shown.
        startForeground(123456, notification);

        // Service's default implementation supplies the return value; on current targets it is
        // START_STICKY, so after being killed the service is recreated with a null intent, which
        // the checks above handle.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Capture-and-recognise loop run on the thread started in onConfigurationChanged; its fields
     * persist across frames of that thread and hold the measurements and texts used for two-frame
     * confirmation.
     */
    class OcrWorker implements Runnable {

        private boolean leftSeen = false;
        private boolean rightSeen = false;
        /**
         * Edge positions measured on the previous frame; a crop is read only when a new frame
         * measures the same values again.
         */
        private int lastLeftCount = 0;                //左家第一排位置
        private int lastRightCount = 0;                //左家第二排位置
        private int lastLeftX = 0;                    //右家第一排位置
        private int lastRightX = 0;                   //右家第二排位置
        /**
         * Last card string actually sent per side; a reading equal to it is not sent again until
         * game over clears it.
         */
        private String lastLeftText = "";
        private String lastRightText = "";
        /**
         * Previous accepted reading per side; a reading is sent only when it equals this one, so
         * it has to appear in two consecutive reads.
         */
        private String pendingLeftText = "";              //准备
        private String pendingRightText = "";            //准备区


        @Override
        public void run() {
            String name = Thread.currentThread().getName();

            // running is checked once per pass, so a change takes effect after the current frame.
            while (running) {
                // Any exception in a pass, including InterruptedException from the sleep below, is
                // swallowed and the loop continues while running is true; after onDestroy clears
                // running, the next check ends it.
                try {
                    Image image = null;
                    Bitmap bitmap = null;
                    long time = System.currentTimeMillis();
                    if (imageReader != null) {
                        // acquireLatestImage returns null when no new frame is ready; the pass is
                        // then skipped by continue and the reader is polled again at once.
                        image = imageReader.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows may carry padding beyond the pixels: with width 1920,
                            // pixelStride 4 and rowStride 7744 the padding is 64 bytes, so the
                            // bitmap is made 1936 wide, copyPixelsFromBuffer consumes whole rows,
                            // and the second createBitmap crops back to 1920.
                            int rowPadding = (rowStride - pixelStride * screenHeight);

                            bitmap = Bitmap.createBitmap(screenHeight + (rowPadding / pixelStride),
                                    screenWidth,
                                    Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                            // Closing returns the buffer to the reader, which holds at most two
                            // images.
                            image.close();

                        } else {
                            continue;
                        }

                        image = null;
                    } else {
                        // 没有截屏源时结束识别线程
                        break;
                    }

                    int bitmap_w = bitmap.getWidth();
                    int bitmap_h = bitmap.getHeight();

                    // The hand search may set selfCardsFound during this pass, in which case the
                    // opponents are scanned on the same frame.
                    if (!selfCardsFound) {
                        findSelfCards(bitmap);
                    }

                    if (selfCardsFound) {
                        scanOpponentCards(bitmap);

                        if (imageHelper.isGameOver(bitmap, leftPlayX, leftRowX, rightPlayX, rightRowX, midY, rowEndX, screenWidth, screenHeight, scale, remainingCards, backgroundColor)) {
                            Log.e("gogogoOcrService", "gameOver = ");
                            // Waits one second before posting the round end; clearing lastLeftText
                            // and lastRightText lets a next-round play equal to the last one be
                            // reported.
                            Thread.sleep(1000);
                            Message message = Message.obtain();
                            message.what = MSG_ROUND_END;
                            messageHandler.sendMessage(message);
                            lastLeftText = "";
                            lastRightText = "";
                        }
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                } catch (Exception e) {
                    // 本帧识别失败，继续下一帧
                }
            }

            Log.i("gogogoOcrService", name + " run: out");

        }

        /**
         * Locates the player's hand from a background probe at both ends of one row, crops the
         * band between them, and accepts the OCR text only when it has exactly 16 characters.
         */
        private void findSelfCards(Bitmap bitmap) {
            try {
                // At scale 1.5 pixelLen is 117, and for width 1080 the probe row posY is 855.
                int pixelLen = (int) (78 * scale);
                int posY = (int) (screenWidth / 1.263);
                int left = 1;
                int right = 1;
                int leftX = 0;
                int rightX = 0;
                // left and right start at 1 and advance together, so they stay equal; the search
                // stops at the first position where both probes match the background, or at
                // mid-frame.
                while (left < screenHeight / 2) {
                    // 右侧检测点距屏幕右边缘的距离
                    int edge = right - pixelLen;
                    // While right is at most pixelLen the right probe sits at x = screenHeight -
                    // 2; beyond that it is screenHeight - (right - pixelLen), so at scale 1.5 and
                    // right 200 it reads x 1837 on a 1920-wide frame.
                    if (edge <= 0) {
                        edge = 2;
                    }

                    if (imageHelper.colorMatches(backgroundColor, bitmap.getPixel(left, posY), 16) &&
                            imageHelper.colorMatches(backgroundColor, bitmap.getPixel(screenHeight - edge, posY), 16)) {
                        leftX = left;
                        rightX = right;
                        break;
                    }

                    left++;
                    right++;
                }

                // Because leftX equals rightX, offset is twice the found position, and zero means
                // no match; with screenHeight 1920 and leftX 200, offset is 400 and ratio is 4.
                int offset = (leftX + rightX);
                if (offset < screenHeight / 2 && offset > 0) {
                    int ratio = screenHeight / offset;
                    DebugLog.write("\n" + DebugLog.now() + "：findseldcard：::::" + left + "::::" + right + "::::" + leftX + "::::" + rightX + "::::" + offset + "::::" + ratio);

                    // left equals leftX only after the break, and any offset below half the width
                    // already gives a ratio of at least 2.
                    if (left == leftX && right == rightX && ratio >= 2) {
                        selfCardLeft = leftX;
                        // The crop is symmetric about the frame centre, using leftX for both
                        // margins.
                        selfCardRight = screenHeight - leftX;
                        Rect rect = new Rect(selfCardLeft, cardTop, selfCardRight, cardBottom);
                        final Paint paint = new Paint();
                        Bitmap handsCard = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(handsCard);
                        canvas.drawBitmap(bitmap, rect, new Rect(0, 0, handsCard.getWidth(), handsCard.getHeight()), paint);

                        // The crop is binarised with cardThreshold before OCR; clear frees the
                        // engine's image before the scan methods use it.
                        ocrEngine.setImage(imageHelper.binarize(handsCard, cardThreshold));
                        String originalText = ocrEngine.getUTF8Text();
                        DebugLog.log("gogogoOcrService", "原始手牌" + originalText + "，" + "个数" + originalText.length());
                        ocrEngine.clear();
                        handsCard.recycle();


                        // Any other length leaves selfCardsFound false, so the next frame retries
                        // the whole search.
                        if (originalText.length() == 16) {
                            selfCardsFound = true;
                            Message message = Message.obtain();
                            message.what = MSG_GET_PLAYER_CARD;
                            message.obj = originalText;
                            messageHandler.sendMessage(message);
                        }

                    }
                }

            } catch (Exception e) {
                // On error selfCardsFound stays false, so the next frame tries again.
                DebugLog.write("\n" + DebugLog.now() + "：findseldcardError：" + e);
                Log.e("抓取手牌", "：：异常：" + e + "，" + selfCardLeft + "," + selfCardRight);
            }
        }


        /**
         * Measures the run of played cards in each opponent area, turns it into per-row card
         * counts, and starts OCR for a side only when its measurements repeat on two consecutive
         * frames.
         */
        private void scanOpponentCards(Bitmap bitmap) {

            // Edge scans read this adjusted copy, while background checks and OCR crops use the
            // raw bitmap.
            Bitmap pictureProcess = imageHelper.adjustImage(bitmap, 1.0f, 15.0f, 2.5f);
            try {
                // Both scans are bounded by half the width minus the offset, 690 pixels for 1920
                // at scale 1.5.
                int leftlength = screenHeight / 2 - playAreaOffset;
                int rightlength = screenHeight / 2 - playAreaOffset;
                // The left area is examined only when the pixel at its outer edge on the first row
                // matches the background within 22.
                if (imageHelper.colorMatches(backgroundColor, bitmap.getPixel(playAreaOffset, rowTopY), 22)) {
                    int leftPos = 0;
                    int left = 0;
                    // Walks right from playAreaOffset until a pixel matches none of the four
                    // listed colours within tolerance 22; that distance is the first-row run
                    // length.
                    while (left < leftlength) {
                        if (!imageHelper.colorMatches(0x00ffffff, pictureProcess.getPixel(playAreaOffset + left, rowTopY), 22)
                                && !imageHelper.colorMatches(0x00ff0000, pictureProcess.getPixel(playAreaOffset + left, rowTopY), 22)
                                && !imageHelper.colorMatches(0x00cbc7c4, pictureProcess.getPixel(playAreaOffset + left, rowTopY), 22)
                                && !imageHelper.colorMatches(0x00a5a29f, pictureProcess.getPixel(playAreaOffset + left, rowTopY), 22)) {
                            leftPos = left;
                            break;
                        }
                        ++left;
                    }
                    // Holds only when the loop broke at a non-zero distance; a scan that reached
                    // the bound leaves leftPos at 0.
                    if (left == leftPos && leftPos != 0) {
                        int leftFirstRow = imageHelper.countCards(leftPos, cardHeightOffset);//牌数
                        int rightFirstPos = 0;
                        int rightFirstRow = 0;
                        // A first row counted at 8 or more may continue onto a second row, whose
                        // edge is then measured at secondRowBottomY from the same start.
                        if (leftFirstRow >= 8) {
                            int right = 0;
                            while (right < leftlength) {
                                if (!imageHelper.colorMatches(0x00ffffff, pictureProcess.getPixel(playAreaOffset + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00ff0000, pictureProcess.getPixel(playAreaOffset + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00cbc7c4, pictureProcess.getPixel(playAreaOffset + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00a5a29f, pictureProcess.getPixel(playAreaOffset + right, secondRowBottomY), 22)) {
                                    rightFirstPos = right;
                                    break;
                                }
                                ++right;
                            }
                            if (right == rightFirstPos && right != 0) {
                                rightFirstRow = imageHelper.countCards(rightFirstPos, cardHeightOffset);
                            }
                        }
                        // Counts are clamped to 0..8 per row before use.
                        if (leftFirstRow < 1) {
                            leftFirstRow = 0;
                        }
                        if (leftFirstRow > 8) {
                            leftFirstRow = 8;
                        }
                        if (rightFirstRow < 1) {
                            rightFirstRow = 0;
                        }
                        if (rightFirstRow > 8) {
                            rightFirstRow = 8;
                        }

                        // 连续两帧位置一致时才识别
                        if (lastLeftCount == leftPos && lastRightCount == rightFirstPos) {
                            // leftPos must exceed cardHeightOffset, so a run shorter than one step
                            // is logged and not read.
                            if (leftFirstRow > 0 && leftPos > cardHeightOffset) {
                                scanLeftCards(bitmap, leftFirstRow, playAreaOffset, playAreaOffset + leftPos, rowTopY, rightFirstRow, playAreaOffset, playAreaOffset + rightFirstPos, secondRowY);
                            } else {
                                Log.e("左家牌数异常", "参照数据：" + leftPos + "，" + rightFirstPos + "，" + leftFirstRow + "，" + rightFirstRow);
                            }
                        } else {
                            // New measurements are stored, and reading waits for a following frame
                            // that measures the same values.
                            lastLeftCount = leftPos;
                            lastRightCount = rightFirstPos;
                        }
                    }
                }

                // The right area is mirrored: its probe sits at rightPlayArea and its first-row
                // scan walks leftward.
                if (imageHelper.colorMatches(backgroundColor, bitmap.getPixel(rightPlayArea, rowTopY), 22)) {
                    int leftPos = 0;
                    int left = 0;
                    // Skips pixels that match any of the four colours and stops at the first that
                    // matches none, giving the same run length as the left-side test.
                    while (left < rightlength) {
                        if (imageHelper.colorMatches(0x00ffffff, pictureProcess.getPixel(rightPlayArea - left, rowTopY), 22)
                                || imageHelper.colorMatches(0x00ff0000, pictureProcess.getPixel(rightPlayArea - left, rowTopY), 22)
                                || imageHelper.colorMatches(0x00cbc7c4, pictureProcess.getPixel(rightPlayArea - left, rowTopY), 22)
                                || imageHelper.colorMatches(0x00a5a29f, pictureProcess.getPixel(rightPlayArea - left, rowTopY), 22)) {
                            ++left;
                            continue;
                        }
                        leftPos = left;
                        break;
                    }
                    if (left == leftPos && leftPos != 0) {
                        int leftFirstRow = imageHelper.countCards(leftPos, cardHeightOffset);//牌数
                        int rightFirstPos = 0;
                        int rightFirstRow = 0;
                        // The right opponent's second row is scanned rightward from
                        // rightRegionStart instead of from the play-area edge.
                        if (leftFirstRow >= 8) {
                            int right = 0;
                            while (right < rightlength) {
                                if (!imageHelper.colorMatches(0x00ffffff, pictureProcess.getPixel(rightRegionStart + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00ff0000, pictureProcess.getPixel(rightRegionStart + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00cbc7c4, pictureProcess.getPixel(rightRegionStart + right, secondRowBottomY), 22)
                                        && !imageHelper.colorMatches(0x00a5a29f, pictureProcess.getPixel(rightRegionStart + right, secondRowBottomY), 22)) {
                                    rightFirstPos = right;
                                    break;
                                }
                                ++right;
                            }
                            if (right == rightFirstPos && right != 0) {
                                rightFirstRow = imageHelper.countCards(rightFirstPos, cardHeightOffset);
                                if (rightFirstRow < 1) {
                                    rightFirstRow = 0;
                                }
                            }
                        }

                        if (leftFirstRow < 1) {
                            leftFirstRow = 0;
                        }
                        if (leftFirstRow > 8) {
                            leftFirstRow = 8;
                        }
                        if (rightFirstRow < 1) {
                            rightFirstRow = 0;
                        }
                        if (rightFirstRow > 8) {
                            rightFirstRow = 8;
                        }
                        if (lastLeftX == leftPos && lastRightX == rightFirstPos) {
                            if (leftFirstRow > 0 && leftPos > cardHeightOffset) {
                                // The first-row crop spans from rightPlayArea - leftPos + (int)(2
                                // * scale), which is 3 pixels in at scale 1.5, to rightPlayArea.
                                scanRightCards(bitmap, leftFirstRow, rightPlayArea - leftPos + (int) (scale * 2), rightPlayArea, rowTopY, rightFirstRow, rightRegionStart, rightRegionStart + rightFirstPos, secondRowY);
                            } else {
                                Log.e("右家异常", "参照数据：" + leftPos + rightFirstPos + leftFirstRow + rightFirstRow);
                            }
                        } else {
                            lastLeftX = leftPos;
                            lastRightX = rightFirstPos;
                        }
                    }
                }

            } catch (Exception e) {
                // 本帧识别失败，忽略
            }
        }

        //获取左家 出牌
        private void scanLeftCards(Bitmap bitmap, int leftFirstRow, int leftPos1, int leftPos2, int rowHeight1, int rightFirstRow, int rightPos1, int rightPos2, int rowHeight2) {
            // Reads the left opponent's play: leftFirstRow, leftPos1, leftPos2 and rowHeight1
            // describe the first row, and rightFirstRow, rightPos1, rightPos2 and rowHeight2
            // describe the second row; leftCard collects the accepted text of both rows.
            String leftCard = "";
            final Paint paint = new Paint();

            // Cleared first so it ends true only if every row attempted in this call is accepted.
            leftDone = false;
            Rect nredRect = new Rect(leftPos1, rowHeight1, leftPos2, rowHeight1 + cardHeight);
            if (!leftDone) {
                try {
                    Bitmap touzhiBitmap = Bitmap.createBitmap(nredRect.width(), nredRect.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(touzhiBitmap);

                    canvas.drawBitmap(bitmap, nredRect, new Rect(0, 0, touzhiBitmap.getWidth(), touzhiBitmap.getHeight()), paint);
                    ocrEngine.setImage(imageHelper.binarize(touzhiBitmap, ocrThreshold));
                    String originalText = ocrEngine.getUTF8Text();
                    String processedText = imageHelper.cleanText(originalText);
                    // Single-card rule for the first row: a read containing a newline, "3B" or
                    // "CB" becomes "E", and exactly "83" becomes an empty string.
                    if (leftFirstRow == 1) {
                        if (processedText.contains("\n") || processedText.contains("3B") || processedText.contains("CB")) {
                            processedText = "E";
                        } else {
                            if (processedText.equals("83")) {
                                Log.i("gogogoOcrService", "83牌废弃");
                                processedText = "";
                            }
                        }
                    }

                    // Longer reads are cut to the measured count, keeping the first characters, so
                    // "ABCD" with a count of 3 becomes "ABC".
                    if (processedText.length() > leftFirstRow) {
                        processedText = processedText.substring(0, leftFirstRow);
                    }

                    // A rejected read leaves leftDone false, so nothing is confirmed or sent this
                    // frame.
                    if (!imageHelper.isValidCards(processedText)) {
                        Log.w("gogogoOcrService", "错误左牌::" + processedText);
                        leftDone = false;

                    } else {
                        leftCard += processedText;
                        leftDone = true;
                        ocrEngine.clear();
                        touzhiBitmap.recycle();
                    }
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常左派::" + leftFirstRow + "，" + e);
                }

                // The second row is read only after the first row was accepted; leftDone is
                // cleared again so this row must pass too.
                if (rightFirstRow >= 1 && leftDone) {
                    leftDone = false;
                    Rect redRect = new Rect(rightPos1, rowHeight2, rightPos2, rowHeight2 + cardHeight);
                    //通过第一点假设牌坐标
                    if (imageHelper.colorMatches(backgroundColor, bitmap.getPixel(rightPos1 + cardHeightOffset, rowHeight2 + 8), 16)) {
                        try {
                            Bitmap thredBitmap = Bitmap.createBitmap(redRect.width(), redRect.height(), Bitmap.Config.ARGB_8888);
                            Canvas thredCanvas = new Canvas(thredBitmap);

                            thredCanvas.drawBitmap(bitmap, redRect, new Rect(0, 0, thredBitmap.getWidth(), thredBitmap.getHeight()), paint);

                            // Saves the crop under a label built from its x position and the
                            // current time.
                            imageHelper.saveBitmap("L2_ing" + rightPos1 + "，" + System.currentTimeMillis(), thredBitmap);


                            ocrEngine.setImage(imageHelper.binarize(thredBitmap, ocrThreshold));
                            String originalText = ocrEngine.getUTF8Text();
                            String processedText = imageHelper.cleanText(originalText);

                            // The second-row single-card rule maps only a newline or "3B" to "E".
                            if (rightFirstRow == 1) {
                                if (processedText.contains("\n") || processedText.contains("3B")) {
                                    processedText = "E";
                                } else {
                                    if (processedText.equals("83")) {
                                        Log.i("gogogoOcrService", "83牌废弃");
                                        processedText = "";
                                    }
                                }
                            }

                            if (processedText.length() > rightFirstRow) {
                                processedText = processedText.substring(0, rightFirstRow);
                            }

                            // A read is accepted only when it has exactly the measured length
                            // and passes isValidCards.
                            if (processedText.length() == rightFirstRow) {
                                if (!imageHelper.isValidCards(processedText)) {

                                    leftDone = false;

                                } else {
                                    leftCard += processedText;
                                    leftDone = true;
                                }
                            } else {
                                leftDone = false;
                            }

                            ocrEngine.clear();
                            thredBitmap.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常左派::" + rightFirstRow + "，" + e);
                        }
                    } else {
                        // When the probe fails, the crop is saved and logged and leftDone stays
                        // false.
                        Bitmap thredBitmap = Bitmap.createBitmap(redRect.width(), redRect.height(), Bitmap.Config.ARGB_8888);
                        Canvas thredCanvas = new Canvas(thredBitmap);

                        thredCanvas.drawBitmap(bitmap, redRect, new Rect(0, 0, thredBitmap.getWidth(), thredBitmap.getHeight()), paint);

                        imageHelper.saveBitmap("L2s_ing" + rightFirstRow + "，" + System.currentTimeMillis(), thredBitmap);
                        DebugLog.write("：" + "L2" + "::" + redRect.width() + "，" + redRect.height() + rightFirstRow + "，" + Integer.toHexString(bitmap.getPixel(rightPos1 + cardHeightOffset, rowHeight2)));
                        Log.e("gogogoOcrService", "L2::" + redRect.width() + "," + redRect.height() + "，" + rightFirstRow + "，" + bitmap.getPixel(rightPos1 + cardHeightOffset, rowHeight2) + "，" + bitmap.getPixel(rightPos1, rowHeight2 + cardHeight) + "，" + bitmap.getPixel(rightPos2, rowHeight2));
                    }
                }
            }


            // Two-frame confirmation: a first accepted "ABC" is stored as pending, an equal read
            // on a later call sends "left,ABC" and records it as lastLeftText, and further equal
            // reads send nothing.
            if (leftDone) {
                if (pendingLeftText.equals(leftCard)) {

                    if (lastLeftText.equals(leftCard)) {
                        // 已发送过的牌，不重复发送
                    } else {
                        Log.i("gogogoOcrService", "原始左牌" + leftCard + "，个数：" + leftCard.length());

                        lastLeftText = leftCard;
                        //发出牌结果
                        Message message = Message.obtain();
                        message.what = MSG_GET_PLAY;
                        message.obj = "left," + leftCard;
                        messageHandler.sendMessage(message);
                    }
                } else {
                    // A differing read replaces the pending text and will be sent only if the next
                    // accepted read repeats it.
                    pendingLeftText = leftCard;
                }
            }
        }

        //获取右家 出牌
        private void scanRightCards(Bitmap bitmap, int rightFirstRow, int rightPos1, int rightPos2, int rowHeight1, int leftFirstRow, int leftPos1, int leftPos2, int rowHeight2) {
            // Reads the right opponent's play with the names reversed: rightFirstRow, rightPos1,
            // rightPos2 and rowHeight1 describe the first row, and leftFirstRow, leftPos1,
            // leftPos2 and rowHeight2 describe the second row.
            String rightCard = "";
            final Paint paint = new Paint();
            rightDone = false;
            // The first-row crop spans the run measured leftward from rightPlayArea.
            Rect nredRect = new Rect(rightPos1, rowHeight1, rightPos2, rowHeight1 + cardHeight);

            if (!rightDone) {
                try {
                    Bitmap touzhiBitmap = Bitmap.createBitmap(nredRect.width(), nredRect.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(touzhiBitmap);

                    canvas.drawBitmap(bitmap, nredRect, new Rect(0, 0, touzhiBitmap.getWidth(), touzhiBitmap.getHeight()), paint);
                    ocrEngine.setImage(imageHelper.binarize(touzhiBitmap, ocrThreshold));
                    String originalText = ocrEngine.getUTF8Text();
                    String processedText = imageHelper.cleanText(originalText);
                    // Same single-card rule as the left first row: newline, "3B" or "CB" give "E",
                    // and "83" gives an empty string.
                    if (rightFirstRow == 1) {
                        if (processedText.contains("\n") || processedText.contains("3B") || processedText.contains("CB")) {
                            processedText = "E";
                        } else {
                            if (processedText.equals("83")) {
                                Log.i("gogogoOcrService", "83牌废弃");
                                processedText = "";
                            }
                        }
                    }

                    if (processedText.length() > rightFirstRow) {
                        // 只保留末尾的牌
                        Log.e("右家错误牌数", "预期：" + rightFirstRow + "，实际：" + processedText.length() + "，" + processedText);
                        // For example "ABCD" with a count of 3 keeps "BCD".
                        processedText = processedText.substring(processedText.length() - rightFirstRow, processedText.length());
                    }

                    if (!imageHelper.isValidCards(processedText)) {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + processedText);
                        rightDone = false;

                    } else {

                        rightCard += processedText;
                        rightDone = true;
                        ocrEngine.clear();
                        touzhiBitmap.recycle();
                    }
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常右派::" + rightFirstRow + "，" + e);
                }

                // The second row is attempted only after the first row was accepted, and rightDone
                // must be earned again.
                if (leftFirstRow >= 1 && rightDone) {
                    rightDone = false;
                    Rect redRect = new Rect(leftPos1, rowHeight2, leftPos2, rowHeight2 + cardHeight);

                    // Same background probe as on the left: one step into the row and 8 pixels
                    // below its top, within tolerance 16.
                    if (imageHelper.colorMatches(backgroundColor, bitmap.getPixel(leftPos1 + cardHeightOffset, rowHeight2 + 8), 16)) {
                        try {
                            Bitmap thredBitmap = Bitmap.createBitmap(redRect.width(), redRect.height(), Bitmap.Config.ARGB_8888);
                            Canvas thredCanvas = new Canvas(thredBitmap);

                            thredCanvas.drawBitmap(bitmap, redRect, new Rect(0, 0, thredBitmap.getWidth(), thredBitmap.getHeight()), paint);
                            imageHelper.saveBitmap("R2_ing" + leftPos2 + "，" + System.currentTimeMillis(), thredBitmap);

                            ocrEngine.setImage(imageHelper.binarize(thredBitmap, ocrThreshold));
                            String originalText = ocrEngine.getUTF8Text();
                            String processedText = imageHelper.cleanText(originalText);

                            if (leftFirstRow == 1) {
                                if (processedText.contains("\n") || processedText.contains("3B")) {
                                    processedText = "E";
                                } else {
                                    if (processedText.equals("83")) {
                                        Log.i("gogogoOcrService", "83牌废弃");
                                        processedText = "";
                                    }
                                }
                            }
                            // Keeps the first leftFirstRow characters.
                            if (processedText.length() > leftFirstRow) {
                                processedText = processedText.substring(0, leftFirstRow);
                            }


                            // Logs whether the read is invalid before the length check runs.
                            Log.e("gogogoOcrService", "" + !imageHelper.isValidCards(processedText));
                            // The second row must have exactly the measured length, so "AB" for a
                            // count of 3 is rejected.
                            if (processedText.length() == leftFirstRow) {

                                if (!imageHelper.isValidCards(processedText)) {

                                    rightDone = false;

                                } else {
                                    rightCard += processedText;
                                    rightDone = true;
                                }
                            } else {

                                rightDone = false;
                            }

                            ocrEngine.clear();
                            thredBitmap.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + leftFirstRow + "，" + e);
                        }
                    } else {
                        // When the probe fails, the crop is saved and logged and rightDone stays
                        // false.
                        Bitmap thredBitmap = Bitmap.createBitmap(redRect.width(), redRect.height(), Bitmap.Config.ARGB_8888);
                        Canvas thredCanvas = new Canvas(thredBitmap);

                        thredCanvas.drawBitmap(bitmap, redRect, new Rect(0, 0, thredBitmap.getWidth(), thredBitmap.getHeight()), paint);

                        imageHelper.saveBitmap("R2s_ing" + leftPos2 + "，" + System.currentTimeMillis(), thredBitmap);
                        DebugLog.write("：R2::" + redRect.width() + "，" + redRect.height() + leftFirstRow + "，" + Integer.toHexString(bitmap.getPixel(cardHeightOffset + leftPos2, rowHeight2)));
                        Log.e("gogogoOcrService", "R2::" + redRect.width() + "," + redRect.height() + "，" + leftFirstRow + "，" + bitmap.getPixel(cardHeightOffset + leftPos2, rowHeight2));
                    }
                }
            }

            // Same two-frame confirmation as the left side, sending "right,<cards>" once per
            // distinct confirmed reading.
            if (rightDone) {
                if (pendingRightText.equals(rightCard)) {

                    if (lastRightText.equals(rightCard)) {
                        // 已发送过的牌，不重复发送
                    } else {
                        Log.i("gogogoOcrService", "原始右牌" + rightCard + "，个数：" + rightCard.length());
                        lastRightText = rightCard;

                        //发出牌结果
                        Message message = Message.obtain();
                        message.what = MSG_GET_PLAY;
                        message.obj = "right," + rightCard;
                        messageHandler.sendMessage(message);
                    }


                } else {
                    pendingRightText = rightCard;
                }
            }
        }


    }
}
