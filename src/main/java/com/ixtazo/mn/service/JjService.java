/*
 * Mirrors the screen through a media projection into an ImageReader and, on a worker thread, scans
 * each landscape frame for the player's own hand, the cards the left and right opponents put down,
 * a king-pair marker and the end of a round. Recognition samples pixel colours at positions scaled
 * from the screen size and passes cropped, binarized regions to one Tesseract instance. Results
 * travel as messages (10000 hand, 10001 side play, 10002 round over) to a Handler on the main
 * thread, which updates the remaining-card count and the four overlay panels. onCreate builds the
 * helpers, handler and OCR engine, onStartCommand computes all geometry, panels and capture, and
 * the worker is started only from onConfigurationChanged when the orientation turns landscape.
 * Flags such as handReady, playReady and kingFound are shared: the worker and the handler both
 * write them.
 */
package com.ixtazo.mn.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.service.helper.CardHistory;
import com.ixtazo.mn.service.helper.CardRecognizer;
import com.ixtazo.mn.ui.BottomHandView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.SelfPanel;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Foreground service whose fields hold the layout measured once in onStartCommand plus the
 * per-round state that the ScreenWorker reads each frame and the handler rewrites on each message.
 */
public class JjService extends Service {
    /**
     * Projection grant fetched from the application object in onStartCommand and handed with
     * resultCode to getMediaProjection.
     */
    private Intent projectionIntent;
    private Handler handler;
    private BottomHandView deckPanel;
    private LeftPanel leftPanel;
    private RightPanel rightPanel;
    private SelfPanel handPanel;
    private int resultCode;
    private int screenWidth;
    private int screenHeight;
    private int screenDpi;
    private String dataPath;
    private String gameName;
    /**
     * Created and initialised in onCreate, used by the worker for every OCR call, and ended in
     * onDestroy after the worker has been joined.
     */
    private TessBaseAPI tessApi = null;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    /**
     * Stays null when no projection could be obtained; the worker loop leaves as soon as it sees
     * null here.
     */
    private ImageReader imageReader = null;
    /**
     * Written on the main thread and read by the worker at the top of every loop pass, which is
     * why it is volatile; clearing it lets the current frame finish before the loop ends.
     */
    private volatile boolean running = false;
    private Thread workerThread = null;
    /**
     * Counts down by one for every card value the handler processes in 10000 and 10001 and is
     * reset to cardsTotal on 10002 or resetGame; 54 by default and 42 for the two named games.
     */
    private int cardsLeft = 54;
    private int cardsTotal = 54;
    /**
     * Handed to the hand panel on start and every reset; 1 for the two named games, otherwise 0.
     */
    private int gameType = 0;
    private CardRecognizer imageHelper;
    /**
     * Collects the raw card characters of every side play in a round so 10002 can log them, then
     * is cleared.
     */
    private String playedText = "";
    private CardHistory screenHelper;
    /**
     * Null until the first successful hand read; a later read is diffed against it so only the
     * extra cards are counted.
     */
    private ArrayList<Integer> handCards = null;

    /**
     * Reference layout; the scale ratio and the king probe points are the design-space numbers
     * multiplied by the real size divided by these.
     */
    private int designWidth = 720;
    private int designHeight = 1280;
    private int cardBufferSize = 18;
    private int cardBufferLimit = 100;

    /**
     * Together these drive the worker: handReady false means look for the hand, handReady true
     * with playReady false means wait for play to begin, and both true means track side plays,
     * kings and game over.
     */
    private boolean handReady = false;
    private boolean playReady = false;

    private int leftRetries = 0;
    private int rightRetries = 0;

    /**
     * Outcome of the most recent side read; each readLeftPlay or readRightPlay overwrites it and
     * 10002 sets both back to true.
     */
    private boolean leftValid = true;
    private boolean rightValid = true;


    /**
     * RGB of the table background without alpha; most probes compare pixels against it with a
     * tolerance of 16 or 22 through isColorMatch.
     */
    private int backgroundColor = 0xE6E4E3;
    /**
     * Crop of the player's hand; findHandCards replaces selLeft and sets selRight before handReady
     * can become true, so checkReady samples the measured edges.
     */
    private int selLeft = 0;
    private int selRight = 0;
    private int selTop = 0;
    private int selBottom = 0;

    /**
     * Band handed to isPlayReady to decide that the bidding is over and play has started.
     */
    private int playTop = 0;
    private int playBottom = 0;
    private int playInset = 0;
    /**
     * Probe positions handed to isGameOver; computed once in onStartCommand.
     */
    private int overTopY = 0;
    private int overBottomY = 0;
    private int overMidY = 0;
    private int overLeftX = 0;
    private int overRightX = 0;
    private int overCenterX = 0;
    /**
     * Two probe points whose colours mark a king pair on screen, scaled from 720-wide design
     * coordinates.
     */
    private int kingTopY = 0;
    private int kingLeftX = 0;
    private int kingBottomY = 0;
    private int kingRightX = 0;

    /**
     * Once true, checkKing is skipped; it is set by a hand read containing 王 or E, by any side
     * play containing them, or by checkKing itself, and cleared by 10002.
     */
    private boolean kingFound = false;
    /**
     * Binarization threshold for side-play crops; lowered to 90 for one named game, while the hand
     * crop uses a fixed 100.
     */
    private int ocrThreshold = 150;
    private int ocrMargin = 20;
    /**
     * Pixel multiplier chosen in onStartCommand; it scales the play-area offsets, card width and
     * game-over band.
     */
    private double scaleRatio = 1.0;
    private double scaleRatioB = 1.0;

    /**
     * x positions inside the captured frame, which is screenHeight wide, so they are measured
     * against screenHeight.
     */
    private int leftPlayX = 0;
    private int rightPlayX = 0;
    private int rightHandX = 0;

    /**
     * y positions of the opponents' first and second rows, derived from screenWidth because the
     * captured frame is screenWidth tall.
     */
    private int rowTopA = 0;
    private int rowTopB = 0;
    private int rowTopC = 0;
    private int rowTopD = 0;
    /**
     * Size of one played card: the width follows scaleRatio while the height follows the exact
     * width ratio scaleRatioW.
     */
    private int playWidth = 0;
    private int playHeight = 0;
    private int spare = 0;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Entering landscape starts a new worker unless the previous one is still alive. Any other
        // orientation clears running, so the loop stops after its current frame, and the game
        // state is reset.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running = true;
            // The returned thread is kept so a later landscape change can reuse it and onDestroy
            // can interrupt and join it.
            workerThread = WorkerThreads.startUnlessAlive(workerThread, new ScreenWorker(), "ocr");
        } else {
            running = false;
            resetGame();
        }
    }

    /**
     * Clears hand and play state and empties the side panels, like message 10002 but leaving
     * playedText, kingFound and the valid flags untouched; called on the main thread when leaving
     * landscape.
     */
    public void resetGame() {
        playReady = false;
        handReady = false;
        handCards = null;
        cardsLeft = cardsTotal;
        handPanel.setGameType(gameType);
        deckPanel.setActive(true);
        leftPanel.clear();
        rightPanel.clear();
    }

    /**
     * Hides the four overlays without releasing them; release happens only in onDestroy.
     */
    public void hidePanels() {
        deckPanel.hide();
        leftPanel.hide();
        rightPanel.hide();
        handPanel.hide();
    }

    /**
     * Must run before onStartCommand and the worker, since both use the recognizer, the handler
     * and the OCR engine built here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        imageHelper = new CardRecognizer();
        screenHelper = new CardHistory();
        // A Handler built with only a callback binds to the creating thread's looper, here the
        // main thread, so all panel updates run there while the worker only posts messages.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Hand result: the whole OCR string from findHandCards, first for the dealt
                    // hand and later for the hand after play begins.
                    case 10000: {
                        String handStr = (String) msg.obj;
                        char[] hand = handStr.toCharArray();
                        int len = hand.length;
                        ArrayList<Integer> validCards = new ArrayList<>();

                        // With 18 or 19 characters each 'E' also consumes the next character, so
                        // "EE" yields one value: an 18-character string holding one "EE" gives 17
                        // values; other lengths map one value per character.
                        if (len == 18 || len == 19) {
                            for (int i = 0; i < len; i++) {
                                int value = imageHelper.charToValue(hand[i]);
                                validCards.add(value);
                                if (hand[i] == 'E') {
                                    i = i + 1;
                                }
                            }
                        } else {
                            for (char c : hand) {
                                int value = imageHelper.charToValue(c);
                                validCards.add(value);
                            }
                        }

                        // An empty string produces no values and changes nothing.
                        if (validCards.size() != 0) {
                            String log = "";
                            // First read of a round: every value is kept as the reference hand,
                            // shown and subtracted from the count.
                            if (handCards == null) {
                                handCards = validCards;
                                for (int i : handCards) {
                                    log = log + i + " ";
                                    handPanel.addCard(i);
                                    cardsLeft--;
                                }
                                DebugLog.write("：getSelfCARD:::" + log + ", " + validCards.size());
                                log = "手牌：" + log + "," + validCards.size();
                            } else {
                                // Multiset difference: each reference value removes only its first
                                // match, so duplicates survive; reference [3,3,5] against a read
                                // of [3,3,3,5,9] leaves [3,9], and only those are counted as added
                                // cards.
                                for (int i = 0; i < handCards.size(); i++) {
                                    int value = handCards.get(i);
                                    for (int j = 0; j < validCards.size(); j++) {
                                        int value2 = validCards.get(j);
                                        if (value == value2) {
                                            validCards.remove(j);
                                            break;
                                        }
                                    }
                                }

                                for (int i : validCards) {
                                    log = log + i + " ";
                                    handPanel.addCard(i);
                                    cardsLeft--;
                                }
                                log = "底牌" + log;
                            }
                            DebugLog.trace("gogogoOcrService", log);
                            // The raw OCR string, not the converted values, goes to the deck
                            // panel.
                            deckPanel.setActive(true);
                            deckPanel.showCards(handStr);
                        }
                        break;
                    }
                    // Side play: obj is "side,cards", sent by readLeftPlay, readRightPlay or
                    // checkKing.
                    case 10001: {
                        String sideCards = (String) msg.obj;
                        // Drops everything up to the first comma, so "left,556" becomes "556";
                        // each character then lowers cardsLeft by one.
                        sideCards = sideCards.substring(sideCards.indexOf(",") + 1);
                        DebugLog.trace("gogogoOcrService", "牌值::" + sideCards);
                        playedText = playedText + sideCards;
                        char[] cardChars = sideCards.toCharArray();
                        ArrayList<Integer> cardValues = new ArrayList<>();

                        for (char c : cardChars) {
                            int value = imageHelper.charToValue(c);
                            cardValues.add(value);
                        }
                        String valueLog = "";
                        for (int value : cardValues) {
                            valueLog = valueLog + value + " ";
                            handPanel.addCard(value);
                            cardsLeft--;
                        }

                        deckPanel.showCards(sideCards);

                        //直接读取字符串
                        String side = (String) msg.obj;
                        // Recovers the side name before the comma to pick a panel.
                        int idx = side.indexOf(",");
                        side = side.substring(0, idx);
                        cardChars = sideCards.toCharArray();
                        ArrayList<String> playedCards = new ArrayList<>();
                        for (char c : cardChars) {
                            String name = imageHelper.charToName(c);
                            playedCards.add(name);
                        }
                        String output = "";
                        for (String s : playedCards) {
                            output = output + s;
                        }
                        DebugLog.write("：出牌—" + valueLog + "，剩余：" + cardsLeft);
                        // Only "left" and "right" reach a panel; a "self" play from checkKing is
                        // counted but shown on neither.
                        if (side.equals("left")) {
                            leftPanel.addCards(output, "left");
                        }
                        if (side.equals("right")) {
                            rightPanel.addCards(output, "right");
                        }
                        // Any play holding 王 or E marks the kings as seen so the worker stops
                        // probing for them.
                        if (sideCards.indexOf("王") != -1 || sideCards.indexOf("E") != -1) {
                            kingFound = true;
                            Log.e("gogogoOcrService", "找到王");
                        }
                        DebugLog.trace("gogogoOcrService", side + "?出牌：" + output + " ，剩余：" + cardsLeft);

                        break;
                    }
                    // Round over: clears the same state as resetGame plus the accumulated play
                    // text, king flag and both valid flags.
                    case 10002: {
                        DebugLog.write("：牌结束啦， 出牌：" + playedText.length() + "，" + playedText + "\n");
                        DebugLog.trace("gogogoOcrService", "牌结束啦:: " + playedText.length() + "，" + playedText);
                        handReady = playReady = false;
                        leftValid = rightValid = true;
                        handCards = null;
                        cardsLeft = cardsTotal;
                        playedText = "";
                        kingFound = false;
                        handPanel.setGameType(gameType);
                        deckPanel.setActive(true);
                        leftPanel.clear();
                        rightPanel.clear();
                        break;
                    }
                    // Only logs; no state changes.
                    case 10003: {
                        DebugLog.trace("gogogoOcrService", "牌值扫描:: ");
                        break;
                    }
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing here.
                return false;
            }
        });

        // The engine loads its trained data from the app's data path under the given language
        // name; every later OCR call depends on this succeeding.
        dataPath = AppPaths.dataPath;
        tessApi = new TessBaseAPI();
        tessApi.init(dataPath, "djljj");
    }

    /**
     * Teardown order matters: the worker is stopped first so it cannot touch the reader or the OCR
     * engine after they are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the join so the loop condition fails and the thread can end.
        running = false;
        WorkerThreads.interruptAndJoin(workerThread);
        workerThread = null;
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (null != mediaProjection) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (null != tessApi) {
            tessApi.end();
            tessApi = null;
        }
        // The panels are created in onStartCommand, so this assumes the service was started at
        // least once.
        handPanel.release();
        deckPanel.release();
        leftPanel.release();
        rightPanel.release();
        Log.e("gogogoOcrService", "服务关闭");
    }

    /**
     * Measures the screen, derives every probe position, applies per-game settings, shows the
     * overlays, opens the screen capture and enters the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a restart with no intent the previous gameName is kept, null on a fresh instance.
        if (intent != null) {
            intent.getExtras();
            gameName = intent.getStringExtra("exec");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // Real metrics include the system bars, so positions match the full mirrored frame.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDpi = metrics.densityDpi;
        // Long side over short side rounded to three places half-up: 1920/1080 = 1.7777… becomes
        // 1.778.
        double scaleRaito = screenHeight / (double) screenWidth;
        BigDecimal bigDecimal = new BigDecimal(scaleRaito);//保留3位小数，4舍5入
        double roundedRatio = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        double scaleRatioH = screenHeight / (double) designHeight;
        double scaleRatioW = screenWidth / (double) designWidth;
        // Exact 16:9 at a clean multiple of 720x1280 uses the exact ratio: 1080x1920 gives 1.5.
        // Other shapes use width buckets: 1440x3040 gives 2.0, and widths below 720 keep the
        // previous value.
        if (scaleRatioW == scaleRatioH && roundedRatio == 1.778) {
            scaleRatio = scaleRatioW;
        } else {
            if (screenWidth < 1080 && screenWidth >= 720) {
                scaleRatio = 1.0;
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scaleRatio = 1.5;
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scaleRatio = 2.0;
            } else if (screenWidth >= 2160) {
                scaleRatio = 3.0;
            }
        }

        // At scaleRatio 1.5 and screenHeight 1920: leftPlayX = 277 and rightPlayX = 1920 - 277 -
        // 58 = 1585.
        leftPlayX = (int) (185 * scaleRatio); //截取出牌时左侧起点
        rightPlayX = screenHeight - leftPlayX - (int) (39 * scaleRatio);  //截取出牌时右侧起点
        // For a 1080 width: rowTopA 172, rowTopC 240, rowTopB 272, rowTopD 469.
        rowTopA = (int) (screenWidth / (double) 6.25);   //第一排top
        rowTopC = (int) (screenWidth / (double) 4.5);    //第一排结束
        rowTopB = (int) (screenWidth / (double) 3.97);   //第二排开始top
        rowTopD = (int) (screenWidth / (double) 2.302);  //第二排检测top

        // At 1080x1920 both ratios are 1.5, giving playWidth 64 and playHeight 67.
        playWidth = (int) (43 * scaleRatio);  // 出牌的宽度
        playHeight = (int) (45 * scaleRatioW);  // 出牌的高度
        // Start of the right opponent's second row: 1920 - 277 - 598 = 1045 at scaleRatio 1.5.
        rightHandX = screenHeight - leftPlayX - (int) (399 * scaleRatio);  //截取右侧第二排起点

        // Provisional left edge; findHandCards replaces it with the measured edge of the hand.
        selLeft = 32;
        // gameName comes from the "exec" extra, and is null after a restart with no intent. The
        // two named games use 42 cards and game type 1, and 赖子斗地主 also lowers the OCR
        // threshold to 90.
        if ("闪电斗地主".equals(gameName)) {
            cardsLeft = 42;
            cardsTotal = 42;
            gameType = 1;
        } else if ("赖子斗地主".equals(gameName)) {
            cardsLeft = 42;
            cardsTotal = 42;
            gameType = 1;
            ocrThreshold = 90;
        }
        // For a 1080 width the hand band runs from y 773 to y 867.
        selTop = (int) (screenWidth / 1.396);     //截取手牌顶部
        selBottom = (int) (screenWidth / 1.245);  //截取手牌底部

        // For 1920 and 1080: playTop 750, playBottom 810, playInset 13, spare 462.
        playTop = (int) (screenHeight / 2.56);
        playBottom = (int) (screenHeight / 2.37);
        playInset = (screenWidth / 80);      //出牌左右边距宽度
        spare = (int) (screenWidth / 2.335);

        // For 1920x1080 at 1.5: y band 832 to 1087 around 960, x 931 for both edges and 950 for
        // the centre.
        overTopY = (int) ((screenHeight / 2) - (85 * scaleRatio));  //判断结束top
        overBottomY = (int) ((screenHeight / 2) + (85 * scaleRatio));  //判断结束bottom
        overMidY = screenHeight / 2;  //判断结束中间top
        overLeftX = (int) (screenWidth / 1.16);  //判断结束left
        overRightX = (int) (screenWidth / 1.16);   //判断结束right
        overCenterX = (int) (screenWidth / 1.136);  //判断结束centerX

        // Each start command creates and shows a new set of panels; the hand panel gets the game
        // type first so its counts fit the deck.
        handPanel = new SelfPanel(JjService.this);
        handPanel.setGameType(gameType);
        handPanel.show();
        deckPanel = new BottomHandView(JjService.this);
        deckPanel.show();
        leftPanel = new LeftPanel(JjService.this);
        leftPanel.show();
        rightPanel = new RightPanel(JjService.this);
        rightPanel.show();

        // The projection grant lives in the application object; without a manager or projection no
        // reader is created and the worker exits on its first pass.
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        projectionIntent = ((MyApp) getApplication()).getProjectionIntent();
        if (null != projectionManager) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
            if (null != mediaProjection) {
                // Frames are screenHeight wide and screenWidth tall, a landscape frame built from
                // metrics read in portrait; two buffers let acquireLatestImage drop stale frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth,
                        screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }

        //判断王
        kingTopY = 130 * screenWidth / designWidth;
        // Integer arithmetic in design space: for a 1080 width the probes are (858, 195) and
        // (1047, 165).
        kingBottomY = 110 * screenWidth / designWidth;
        kingLeftX = 572 * screenWidth / designWidth;
        kingRightX = 698 * screenWidth / designWidth;

        AppReporter.report(gameName, this, MyApp.reportKey);
        DebugLog.write("启动—" + gameName + "：类型—" + gameType + "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + scaleRatioH + " , " + scaleRatioW + " , " + roundedRatio);
        DebugLog.event("记牌器已启动", "游戏名称：" + gameName + "，" + gameType);
        DebugLog.event("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + scaleRatioH + " , " + scaleRatioW + " , " + roundedRatio + " , " + scaleRaito + "分辨率测试,比值：" + scaleRatio);
        DebugLog.event("参数", "左家出牌" + leftPlayX + "，右家出牌" + rightPlayX + "，第一排top坐标" + rowTopA + "，第二排top坐标" + rowTopB + "，出牌宽" + playWidth + "，出牌高" + playHeight + "，右家第二排左坐标" + rowTopB + "，检测出牌标识第一排" + rowTopB + "，检测出牌标识第二排" + rowTopB);
        // The ongoing notification keeps the service in the foreground while capture runs.
        Intent notificationIntent = new Intent(this, JjService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        startForeground(123456, new Notification.Builder(this)
                .setContentTitle("大家乐助手")
                .setContentText("正在运行中")
                .setSmallIcon(R.drawable.icon_app)
                .setContentIntent(pendingIntent)
                .build());
        // Passes START_FLAG_REDELIVERY to the base implementation and returns whatever it decides.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /**
     * Worker loop run on its own thread: grabs the newest frame, hands it to the step matching the
     * current round state, and keeps per-side memory so a reading is reported only after it
     * repeats.
     */
    class ScreenWorker implements Runnable {

        // 王炸标识左右两处的取色
        private int selfLeftColor = 0xFED80B;
        private int selfRightColor = 0xFFE806;
        private int handColor = 0xFFE806;
        /**
         * Together with whiteColor, leftPlayColor and rightPlayColor these are the five colours
         * the side scans treat as belonging to a played card.
         */
        private int kingColor = 0xFF0000;
        private int playColor = 0xFF8788;

        private boolean leftFlag = false;
        private boolean rightFlag = false;

        /**
         * The scan offsets seen on the previous detection for each side; OCR runs only when the
         * new offsets equal these.
         */
        private int leftIndex = 0;
        private int leftCount = 0;
        private int rightIndex = 0;
        private int rightCount = 0;

        /**
         * Card-face colours used only by the side-play scans.
         */
        private int leftPlayColor = 0xCBC7C4;
        private int rightPlayColor = 0xA5A29F;
        private int whiteColor = 0xFFFFFF;

        /**
         * lastXPlay is the last string reported for a side and xCurrent the last string read; a
         * play is sent only when two reads agree and differ from the last report. 10002 does not
         * clear them.
         */
        private String lastLeftPlay = "";
        private String lastRightPlay = "";
        private String leftCurrent = "";
        private String rightCurrent = "";

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String tName = currentThread.getName();
            // When no frame is ready the pass does nothing and the loop tries again.
            while (running) {
                try {
                    long st = System.currentTimeMillis();
                    // A null reader means capture never started, so the thread ends.
                    if (!(null == imageReader)) {
                        Image image = imageReader.acquireLatestImage();
                        if (null != image) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be padded: rowStride 7712 with pixelStride 4 and width 1920
                            // gives 32 padding bytes, so the buffer is copied into a 1928-wide
                            // bitmap.
                            int rowPadding = rowStride - pixelStride * screenHeight;

                            Bitmap bmp = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                            bmp.copyPixelsFromBuffer(buffer);
                            // Crops the padding off so coordinates match the screen.
                            Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, screenHeight, screenWidth);

                            // Closing right after the copy frees one of the reader's two buffers
                            // for the next frame.
                            image.close();

                            int iWidth = bitmap.getWidth();
                            int iHeight = bitmap.getHeight();
                            CardRecognizer.saveDebugImage("00dds, " + System.currentTimeMillis(), bitmap);

                            // Dispatch on round state: find the hand, then track plays, otherwise
                            // wait for play to begin.
                            if (!handReady) {
                                findHandCards(bitmap);
                            } else if (playReady) {
                                if (!kingFound) {
                                    checkKing(bitmap);
                                }

                                detectSideCards(bitmap);
                                // The end-of-round probe runs only once fewer than 24 cards
                                // remain; after a one-second pause the handler is told to reset.
                                if (cardsLeft < 24 && imageHelper.isGameOver(bitmap, overTopY, overLeftX, overBottomY, overRightX, overMidY, overCenterX, screenWidth, screenHeight, scaleRatio, cardsLeft, backgroundColor)) {
                                    Log.e("gogogoOcrService", "gameOver = ");
                                    Thread.sleep(1000);
                                    Message msg = Message.obtain();
                                    msg.what = 10002;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                checkReady(bitmap, selLeft, selRight, selTop, selTop);
                            }
                            bitmap.recycle();
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("gogogoOcrService", tName + " run: out");
        }

        /**
         * Finds the horizontal extent of the hand, OCRs that band and, if the character count
         * looks like a full hand, posts it as message 10000.
         */
        private void findHandCards(Bitmap bitmap) {
            try {
                // Probe row just below the hand band: y 855 for a 1080 width.
                int ptFindHandCard = (int) (screenWidth / 1.263);
                int left = 0;
                int right = 0;
                int handLeft = 0;
                int handRight = 0;
                // Walks inward from both edges at once and stops at the first offset where both
                // the left and mirrored right pixels are background.
                for (; left < screenHeight; ++left, ++right) {
                    if (imageHelper.isColorMatch(backgroundColor, bitmap.getPixel(left, ptFindHandCard), 16)
                            && imageHelper.isColorMatch(backgroundColor, bitmap.getPixel(screenHeight - right, ptFindHandCard), 16)) {
                        handLeft = left;
                        handRight = right;
                        break;
                    }
                }

                // Both margins are equal, so for an offset of 200 on a 1920 frame sWidth is 400,
                // below 960, and handCount 4 passes the check; a scan that finds nothing leaves
                // sWidth 0 and is skipped.
                int sWidth = handLeft + handRight;
                if (sWidth < screenHeight / 2 && sWidth > 0) {
                    int handCount = screenHeight / sWidth;
                    DebugLog.write("\n" + DebugLog.timestamp() + "：findseldcard" + "：::::" + left + "::::" + right + "::::" + handLeft + "::::" + handRight + "::::" + sWidth + "::::" + handCount);
                    if (left == handLeft && right == handRight && handCount >= 3) {
                        selLeft = left;
                        selRight = screenHeight - left;
                        Rect selRect = new Rect(selLeft, selTop, selRight, selBottom);
                        Paint paint3 = new Paint();
                        Bitmap selBmp3 = Bitmap.createBitmap(selRect.width(), selRect.height(), Bitmap.Config.ARGB_8888);
                        Canvas selCanvas3 = new Canvas(selBmp3);
                        selCanvas3.drawBitmap(bitmap, selRect, new Rect(0, 0, selBmp3.getWidth(), selBmp3.getHeight()), paint3);

                        // The hand crop is thresholded at a fixed 100 rather than ocrThreshold.
                        Bitmap selResult = imageHelper.binarize(selBmp3, 100);
                        tessApi.setImage(selResult);
                        String selCard = tessApi.getUTF8Text();  //如果识别没有毛病的话手牌为17个左右
                        DebugLog.trace("gogogoOcrService", "原始手牌" + selCard + "，个数" + selCard.length());
                        tessApi.clear();
                        selBmp3.recycle();
                        // Only 17 to 20 characters count as a hand; other readings are dropped and
                        // the next frame tries again.
                        if (selCard.length() > 16 && selCard.length() < 21) {
                            if (selCard.indexOf("王") != -1 || selCard.indexOf("E") != -1) {
                                kingFound = true;
                                Log.e("gogogoOcrService", "找到王");
                            }

                            // Set before posting so the next frame moves on to checkReady instead
                            // of reading the hand again.
                            handReady = true;
                            Message msg = Message.obtain();
                            msg.what = 10000;
                            msg.obj = selCard;
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.write("\n" + DebugLog.timestamp() + "：findseldcardError：" + e);
                Log.e("抓取手牌", "：：异常：" + e);
            }
        }

        /**
         * Waits for play to start; if both hand corners stop showing background it treats the
         * round as void and resets.
         */
        private void checkReady(Bitmap bitmap, int leftX, int rightX, int leftY, int rightY) {
            int leftPixel = bitmap.getPixel(leftX, leftY);
            int rightPixel = bitmap.getPixel(rightX, rightY);
            // Both probe pixels differing from the background sends 10002, which clears handReady
            // and returns the worker to finding the hand.
            if (!imageHelper.isColorMatch(backgroundColor, leftPixel, 16) && !imageHelper.isColorMatch(backgroundColor, rightPixel, 16)) {
                Log.i("gogogoOcrService", "流局");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
                return;
            }
            if (imageHelper.isPlayReady(bitmap, selLeft, selRight, selTop, selTop, playTop, playInset, playBottom, screenWidth, screenHeight, backgroundColor)) {
                playReady = true;
                try {
                    // After a one-second pause handReady is cleared so the next frame reads the
                    // hand again; the handler diffs that read against the first and counts only
                    // the added cards.
                    Thread.sleep(1000);
                    handReady = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Finds how far each opponent's played cards extend, derives card counts for up to two
         * rows, and OCRs them once the same extent shows on two detections in a row.
         */
        private void detectSideCards(Bitmap p1Bmp) {
            // Colour scans use this enhanced copy, while the gate pixels and the OCR crops use the
            // original frame.
            Bitmap aa = imageHelper.enhance(p1Bmp, 1.0f, 15f, 2.5f);
            CardRecognizer.saveDebugImage("10dds, " + System.currentTimeMillis(), aa);
            try {
                // Scan limit from the play start to mid-screen: 960 - 277 = 683 on a 1920 frame.
                int range = screenHeight / 2 - leftPlayX;
                Log.e("检测左", Integer.toHexString(p1Bmp.getPixel(leftPlayX, rowTopA)) + "," + leftPlayX + "," + rowTopA);
                // Left side is checked only when its start pixel shows background.
                if (imageHelper.isColorMatch(backgroundColor, p1Bmp.getPixel(leftPlayX, rowTopA), 22)) {
                    int k = 0;
                    // 越过牌面颜色，停在第一个不属于出牌的像素
                    for (; k < range; ++k) {
                        if (!imageHelper.isColorMatch(whiteColor, aa.getPixel(leftPlayX + k, rowTopA), 22) && !imageHelper.isColorMatch(playColor, aa.getPixel(leftPlayX + k, rowTopA), 22) && !imageHelper.isColorMatch(kingColor, aa.getPixel(leftPlayX + k, rowTopA), 22) && !imageHelper.isColorMatch(leftPlayColor, aa.getPixel(leftPlayX + k, rowTopA), 22) && !imageHelper.isColorMatch(rightPlayColor, aa.getPixel(leftPlayX + k, rowTopA), 22)) {
                            break;
                        }
                    }
                    // An offset of 0 means no card at the start and an offset equal to range means
                    // the cards never ended; both are skipped.
                    if (k != range && k != 0) {
                        int index1 = k;
                        int left1Count = imageHelper.measureLeft(index1, playWidth);
                        int index2 = 0;
                        int left2Count = 0;

                        // A second row is looked for only when the first row holds 8 or more
                        // cards.
                        if (left1Count >= 8) {
                            int j = 0;
                            for (; j < range; ++j) {
                                if (!imageHelper.isColorMatch(whiteColor, aa.getPixel(leftPlayX + j, rowTopD), 22) && !imageHelper.isColorMatch(playColor, aa.getPixel(leftPlayX + j, rowTopD), 22) && !imageHelper.isColorMatch(kingColor, aa.getPixel(leftPlayX + j, rowTopD), 22) && !imageHelper.isColorMatch(leftPlayColor, aa.getPixel(leftPlayX + j, rowTopD), 22) && !imageHelper.isColorMatch(rightPlayColor, aa.getPixel(leftPlayX + j, rowTopD), 22)) {
                                    break;
                                }
                            }
                            if (j != range && j != 0) {
                                index2 = j;
                                left2Count = imageHelper.measureLeft(index2, playWidth);
                            }
                        }

                        //左侧牌数 absLess 不超过8
                        int absLess = 0;
                        if (left1Count < 1) {
                            absLess = 0;
                        } else if (left1Count > 8) {
                            absLess = 8;
                        } else {
                            absLess = left1Count;
                        }

                        // Second-row count is clamped to 0 to 8 like the first.
                        if (left2Count < 1) {
                            left2Count = 0;
                        } else if (left2Count > 8) {
                            left2Count = 8;
                        }

                        // Requires the same first-row offset and second-row offset as the previous
                        // detection, so a play still being animated is not read.
                        if (leftIndex == k && leftCount == index2) {
                            // The first row must be wider than one card, more than 64 pixels at
                            // scaleRatio 1.5.
                            if (absLess > 0 && k > playWidth) {
                                Log.e("左家出牌", "" + Integer.toHexString(aa.getPixel(leftPlayX + k, rowTopA)));
                                // First row spans leftPlayX to leftPlayX+k at rowTopA; the second
                                // spans leftPlayX to leftPlayX+index2 at rowTopB, although its
                                // extent was measured at rowTopD.
                                readLeftPlay(p1Bmp, absLess, leftPlayX, leftPlayX + k, rowTopA, left2Count, leftPlayX, leftPlayX + index2, rowTopB);
                            } else {
                                Log.e("左家牌数异常", "参照数据：" + k + "，" + index2 + "，" + absLess + "，" + left2Count);
                            }
                        } else {
                            leftIndex = k;
                            leftCount = index2;
                        }
                    }
                }

                // Right side mirrors the left: the first row is scanned leftward from rightPlayX.
                if (imageHelper.isColorMatch(backgroundColor, p1Bmp.getPixel(rightPlayX, rowTopA), 22)) {
                    int k = 0;
                    for (; k < range; ++k) {
                        if (!imageHelper.isColorMatch(whiteColor, aa.getPixel(rightPlayX - k, rowTopA), 22) && !imageHelper.isColorMatch(playColor, aa.getPixel(rightPlayX - k, rowTopA), 22) && !imageHelper.isColorMatch(kingColor, aa.getPixel(rightPlayX - k, rowTopA), 22) && !imageHelper.isColorMatch(leftPlayColor, aa.getPixel(rightPlayX - k, rowTopA), 22) && !imageHelper.isColorMatch(rightPlayColor, aa.getPixel(rightPlayX - k, rowTopA), 22)) {
                            break;
                        }
                    }
                    if (k != range && k != 0) {
                        int index1 = k;
                        int right1Count = imageHelper.measureRight(index1, playWidth);
                        int index2 = 0;
                        int right2Count = 0;
                        if (right1Count >= 8) {
                            int j = 0;
                            // The right second row is scanned rightward from rightHandX and
                            // counted with measureLeft.
                            for (; j < range; ++j) {
                                if (!imageHelper.isColorMatch(whiteColor, aa.getPixel(rightHandX + j, rowTopD), 22) && !imageHelper.isColorMatch(playColor, aa.getPixel(rightHandX + j, rowTopD), 22) && !imageHelper.isColorMatch(kingColor, aa.getPixel(rightHandX + j, rowTopD), 22) && !imageHelper.isColorMatch(leftPlayColor, aa.getPixel(rightHandX + j, rowTopD), 22) && !imageHelper.isColorMatch(rightPlayColor, aa.getPixel(rightHandX + j, rowTopD), 22)) {
                                    break;
                                }
                            }
                            if (j != range && j != 0) {
                                index2 = j;
                                right2Count = imageHelper.measureLeft(index2, playWidth);
                                if (right2Count < 1) {
                                    right2Count = 0;
                                }
                            }
                        }
                        //右侧牌数 absLess 不超过8
                        int absLess = 0;
                        if (right1Count < 1) {
                            absLess = 0;
                        } else if (right1Count > 8) {
                            absLess = 8;
                        } else {
                            absLess = right1Count;
                        }

                        if (right2Count < 1) {
                            right2Count = 0;
                        } else if (right2Count > 8) {
                            right2Count = 8;
                        }

                        // Same two-detection check; the width limit is playWidth/1.4, about 45.7
                        // at 64, so k must be at least 46.
                        if (rightIndex == k && rightCount == index2) {
                            if (absLess > 0 && k > playWidth / 1.4) {
                                // The crop's left edge moves 2*scaleRatio pixels right of the
                                // measured edge, 3 pixels at 1.5.
                                readRightPlay(p1Bmp, absLess, rightPlayX - k + (int) (2 * scaleRatio), rightPlayX, rowTopA, right2Count, rightHandX, rightHandX + index2, rowTopB);
                            } else {
                                CardRecognizer.saveDebugImage("10dds, " + System.currentTimeMillis(), aa);
                                Log.e("右家异常", "参照数据：" + k + "，" + index2 + "，" + absLess + "，" + right2Count);
                            }
                        } else {
                            rightIndex = k;
                            rightCount = index2;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // The enhanced copy is recycled even after an exception, since exceptions in the scan
            // are swallowed.
            aa.recycle();
        }

        /**
         * Detects a king pair by two marker pixels, guesses which side played it and posts
         * "side,EE" as a side play.
         */
        private void checkKing(Bitmap bp) {
            int p1 = bp.getPixel(kingLeftX, kingTopY);
            int p2 = bp.getPixel(kingRightX, kingBottomY);
            // Both marker pixels must match their colours within tolerance 16.
            if (imageHelper.isColorMatch(selfLeftColor, p1, 16) && imageHelper.isColorMatch(selfRightColor, p2, 16)) {
                if (!kingFound) {
                    String side = "self";
                    // Starts as "self"; a background or king-coloured pixel within 150 pixels of a
                    // start point assigns that side, and a right-side hit overrides a left one.
                    for (int i = 0; i < 150; ++i) {
                        if (imageHelper.isColorMatch(backgroundColor, bp.getPixel(leftPlayX + i, rowTopA), 22) || imageHelper.isColorMatch(kingColor, bp.getPixel(leftPlayX + i, rowTopA), 22)) {
                            side = "left";
                            break;
                        }
                    }
                    for (int i = 0; i < 150; ++i) {
                        if (imageHelper.isColorMatch(backgroundColor, bp.getPixel(rightPlayX - i, rowTopA), 22) || imageHelper.isColorMatch(kingColor, bp.getPixel(rightPlayX - i, rowTopA), 22)) {
                            side = "right";
                            break;
                        }
                    }
                    Log.e("gogogoOcrService", "王炸 ");
                    // The two E characters make the handler count two cards.
                    String sideCards = side + "," + "EE";
                    kingFound = true;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = sideCards;
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * OCRs the left opponent's first row and, if wanted, second row, validates both, and
         * reports the combined string only after two matching reads.
         */
        private void readLeftPlay(Bitmap bp, int count1, int srcX1, int srcX2, int srcY, int count2, int srcX3, int srcX4, int srcY2) {
            StringBuilder sideCards = new StringBuilder();
            Paint paint = new Paint();
            Bitmap playBmp = null;
            Canvas playCanvas = null;
            Bitmap binarizeBmp = null;
            Bitmap playBmp2 = null;
            Canvas playCanvas2 = null;
            Bitmap binarizeBmp2 = null;
            String playResult = "";
            String playResult2 = "";
            // Cleared here, so the first-row read runs on every call.
            leftValid = false;
            Rect playRect = new Rect(srcX1, srcY, srcX2, srcY + playHeight);
            if (!leftValid) {
                try {
                    playBmp = Bitmap.createBitmap(playRect.width(), playRect.height(), Bitmap.Config.ARGB_8888);
                    playCanvas = new Canvas(playBmp);
                    playCanvas.drawBitmap(bp, playRect, new Rect(0, 0, playBmp.getWidth(), playBmp.getHeight()), paint);
                    // Thresholded at ocrThreshold, 150 by default or 90 for one named game.
                    binarizeBmp = imageHelper.binarize(playBmp, ocrThreshold);
                    tessApi.setImage(binarizeBmp);
                    String rawResult = tessApi.getUTF8Text();
                    playResult = imageHelper.cleanOcr(rawResult);
                    Log.e("左左", "" + playResult);
                    // A single card gets special handling: some readings are replaced by "E" and a
                    // reading of exactly "83" is dropped.
                    if (count1 == 1) {
                        if (playResult.contains("\n") || playResult.contains("3B") || playResult.contains("CB")) {
                            playResult = "E";
                        } else if (playResult.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            playResult = "";
                        }
                    }
                    // Keeps the leftmost count1 characters: "5567" with a count of 3 becomes
                    // "556".
                    if (playResult.length() > count1) {
                        playResult = playResult.substring(0, count1);
                    }
                    // A reading that fails validation leaves leftValid false, so nothing is
                    // reported this time.
                    if (!imageHelper.isValidCards(playResult)) {
                        Log.w("gogogoOcrService", "错误左牌::" + playResult);
                        leftValid = false;
                    } else {
                        sideCards.append(playResult);
                        leftValid = true;
                    }
                    tessApi.clear();

                    playBmp.recycle();
                } catch (Exception ex) {
                    Log.e("gogogoOcrService", "异常左派::" + count1 + "，" + ex);
                }
                // Needs a second-row count and an accepted first row; leftValid is cleared again
                // until this row passes.
                if (count2 >= 1 && leftValid) {
                    leftValid = false;
                    Rect playRect2 = new Rect(srcX3, srcY2, srcX4, srcY2 + playHeight);
                    // The second row is OCR'd only if the first was accepted and a pixel one card
                    // width in (8 px down) shows background.
                    if (imageHelper.isColorMatch(backgroundColor, bp.getPixel(playWidth + srcX3, srcY2 + 8), 16)) {
                        try {
                            playBmp2 = Bitmap.createBitmap(playRect2.width(), playRect2.height(), Bitmap.Config.ARGB_8888);
                            playCanvas2 = new Canvas(playBmp2);
                            playCanvas2.drawBitmap(bp, playRect2, new Rect(0, 0, playBmp2.getWidth(), playBmp2.getHeight()), paint);
                            CardRecognizer.saveDebugImage("L2_ing" + srcX3 + "，" + System.currentTimeMillis(), playBmp2);
                            binarizeBmp2 = imageHelper.binarize(playBmp2, ocrThreshold);
                            tessApi.setImage(binarizeBmp2);
                            String rawResult2 = tessApi.getUTF8Text();
                            playResult2 = imageHelper.cleanOcr(rawResult2);
                            if (count2 == 1) {
                                if (playResult2.contains("\n") || playResult2.contains("3B")) {
                                    playResult2 = "E";
                                } else if (playResult2.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    playResult2 = "";
                                }
                            }
                            // Truncated from the start and then required to match count2 exactly.
                            if (playResult2.length() > count2) {
                                playResult2 = playResult2.substring(0, count2);
                            }
                            if (playResult2.length() != count2 || !imageHelper.isValidCards(playResult2)) {
                                leftValid = false;
                            } else {
                                sideCards.append(playResult2);
                                leftValid = true;
                            }
                            tessApi.clear();
                            playBmp2.recycle();
                        } catch (Exception ex) {
                            Log.e("gogogoOcrService", "第二排异常左派::" + count2 + "，" + ex);
                        }
                    } else {
                        // With no background at the probe, the first-row result stands alone and
                        // the crop and full frame are saved for debugging.
                        leftValid = true;
                        playBmp2 = Bitmap.createBitmap(playRect2.width(), playRect2.height(), Bitmap.Config.ARGB_8888);
                        playCanvas2 = new Canvas(playBmp2);
                        playCanvas2.drawBitmap(bp, playRect2, new Rect(0, 0, playBmp2.getWidth(), playBmp2.getHeight()), paint);
                        CardRecognizer.saveDebugImage("L2s_ing" + count2 + "，" + System.currentTimeMillis(), playBmp2);

                        CardRecognizer.saveDebugImage("L2_ing" + srcX3 + "，" + System.currentTimeMillis() + "a", bp);
                        DebugLog.write("：L2::" + playRect2.width() + "，" + playRect2.height() + count2 + "，" + Integer.toHexString(bp.getPixel(playWidth + srcX3, srcY2)));
                        Log.e("gogogoOcrService", "L2::" + playRect2.width() + "," + playRect2.height() + "，" + count2 + "，" + bp.getPixel(playWidth + srcX3, srcY2) + "，" + bp.getPixel(srcX3, playHeight + srcY2) + "，" + bp.getPixel(srcX4, srcY2));
                    }
                }
            }

            // Report rule: "556" read on one call is stored, read again on the next it is sent
            // once, and later identical reads are not sent again.
            if (leftValid) {
                String side = "left";
                String currentLeft = sideCards.toString();
                if (leftCurrent.equals(currentLeft)) {
                    if (!lastLeftPlay.equals(currentLeft)) {
                        Log.i("gogogoOcrService", "原始左牌" + currentLeft + "，个数：" + currentLeft.length());
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        lastLeftPlay = currentLeft;
                        msg.obj = side + "," + currentLeft;
                        handler.sendMessage(msg);
                    }
                } else {
                    leftCurrent = currentLeft;
                }
            }
        }

        /**
         * Same flow as readLeftPlay for the right opponent, except that a long first-row reading
         * keeps its rightmost characters.
         */
        private void readRightPlay(Bitmap bp, int count1, int srcX1, int srcX2, int srcY, int count2, int srcX3, int srcX4, int srcY2) {
            StringBuilder sideCards = new StringBuilder();
            Paint paint = new Paint();
            Bitmap playBmp = null;
            Canvas playCanvas = null;
            Bitmap binarizeBmp = null;
            Bitmap playBmp2 = null;
            Canvas playCanvas2 = null;
            Bitmap binarizeBmp2 = null;
            String playResult = "";
            String playResult2 = "";
            rightValid = false;
            Rect playRect = new Rect(srcX1, srcY, srcX2, srcY + playHeight);
            if (!rightValid) {
                try {
                    playBmp = Bitmap.createBitmap(playRect.width(), playRect.height(), Bitmap.Config.ARGB_8888);
                    playCanvas = new Canvas(playBmp);
                    playCanvas.drawBitmap(bp, playRect, new Rect(0, 0, playBmp.getWidth(), playBmp.getHeight()), paint);
                    binarizeBmp = imageHelper.binarize(playBmp, ocrThreshold);
                    tessApi.setImage(binarizeBmp);
                    playResult = tessApi.getUTF8Text();
                    playResult = imageHelper.cleanOcr(playResult);
                    if (count1 == 1) {
                        if (playResult.contains("\n") || playResult.contains("3B") || playResult.contains("CB")) {
                            playResult = "E";
                        } else if (playResult.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            playResult = "";
                        }
                    }
                    // Keeps the last count1 characters: "5567" with a count of 3 becomes "567".
                    if (playResult.length() > count1) {
                        playResult = playResult.substring(playResult.length() - count1, playResult.length());
                    }
                    if (!imageHelper.isValidCards(playResult)) {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + playResult);
                        rightValid = false;
                    } else {
                        sideCards.append(playResult);
                        rightValid = true;
                    }
                    tessApi.clear();
                    playBmp.recycle();
                } catch (Exception ex) {
                    Log.e("gogogoOcrService", "异常右派::" + count1 + "，" + ex);
                }

                // Second row follows the left-side rules: kept from its first characters and
                // required to match count2 exactly.
                if (count2 >= 1 && rightValid) {
                    rightValid = false;
                    Rect playRect2 = new Rect(srcX3, srcY2, srcX4, srcY2 + playHeight);
                    if (imageHelper.isColorMatch(backgroundColor, bp.getPixel(playWidth + srcX3, srcY2 + 8), 16)) {
                        try {
                            playBmp2 = Bitmap.createBitmap(playRect2.width(), playRect2.height(), Bitmap.Config.ARGB_8888);
                            playCanvas2 = new Canvas(playBmp2);
                            playCanvas2.drawBitmap(bp, playRect2, new Rect(0, 0, playBmp2.getWidth(), playBmp2.getHeight()), paint);
                            CardRecognizer.saveDebugImage("R2_ing" + srcX4 + "，" + System.currentTimeMillis(), playBmp2);
                            binarizeBmp2 = imageHelper.binarize(playBmp2, ocrThreshold);
                            tessApi.setImage(binarizeBmp2);
                            playResult2 = tessApi.getUTF8Text();
                            playResult2 = imageHelper.cleanOcr(playResult2);
                            if (count2 == 1) {
                                if (playResult2.contains("\n") || playResult2.contains("3B")) {
                                    playResult2 = "E";
                                } else if (playResult2.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    playResult2 = "";
                                }
                            }

                            if (playResult2.length() > count2) {
                                playResult2 = playResult2.substring(0, count2);
                            }
                            Log.e("gogogoOcrService", "" + (!imageHelper.isValidCards(playResult2)));
                            if (playResult2.length() != count2 || !imageHelper.isValidCards(playResult2)) {
                                rightValid = false;
                            } else {
                                sideCards.append(playResult2);
                                rightValid = true;
                            }

                            tessApi.clear();
                            playBmp2.recycle();
                        } catch (Exception ex) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + count2 + "，" + ex);
                        }
                    } else {
                        // As on the left, the first row is reported alone and debug images are
                        // saved.
                        rightValid = true;
                        playBmp2 = Bitmap.createBitmap(playRect2.width(), playRect2.height(), Bitmap.Config.ARGB_8888);
                        playCanvas2 = new Canvas(playBmp2);
                        playCanvas2.drawBitmap(bp, playRect2, new Rect(0, 0, playBmp2.getWidth(), playBmp2.getHeight()), paint);
                        CardRecognizer.saveDebugImage("R2s_ing" + srcX4 + "，" + System.currentTimeMillis(), playBmp2);

                        CardRecognizer.saveDebugImage("R2s_ing" + srcX3 + "，" + System.currentTimeMillis() + "a", bp);
                        DebugLog.write("：R2::" + playRect2.width() + "，" + playRect2.height() + count2 + "，" + Integer.toHexString(bp.getPixel(playWidth + srcX4, srcY2)));
                        Log.e("gogogoOcrService", "R2::" + playRect2.width() + "," + playRect2.height() + "，" + count2 + "，" + bp.getPixel(playWidth + srcX4, srcY2));
                    }
                }
            }
            // Reported only when two consecutive reads agree and differ from the last report.
            if (rightValid) {
                String side = "right";
                String currentRight = sideCards.toString();
                if (rightCurrent.equals(currentRight)) {
                    if (!lastRightPlay.equals(currentRight)) {
                        Log.i("gogogoOcrService", "原始右牌" + currentRight + "，个数：" + currentRight.length());
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        lastRightPlay = currentRight;
                        msg.obj = side + "," + currentRight;
                        handler.sendMessage(msg);
                    }
                } else {
                    rightCurrent = currentRight;
                }
            }
        }
    }
}
