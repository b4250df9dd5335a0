/*
 * Runs as a foreground service that mirrors the screen into an ImageReader and reads card regions
 * from each frame with Tesseract OCR on a worker thread, keeping a count of cards not yet seen in
 * a round. The worker moves through three stages per round, driven by handDetected and
 * bottomCardFound: read the own hand, wait for the bottom cards, then read both opponents' played
 * rows while watching for the rocket and the round's end. Results travel as Handler messages to
 * the thread that ran onCreate, which updates remainingCards and four overlay panels.
 * onStartCommand must run before a worker starts, since it sets the geometry, panels and capture
 * chain.
 */
package com.ixtazo.mn.activity.xf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

import com.ixtazo.mn.common.AppConfig;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.ui.BottomHandView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.SelfPanel;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class OcrService extends Service {

    private static final String cardDirectory = AppConfig.cardDirectory;

    private String tessDataPath;
    /**
     * Filled from the real display metrics in onStartCommand. Captured frames are screenHeight
     * pixels wide and screenWidth tall, so x positions below derive from screenHeight and y
     * positions from screenWidth; for example bottomMidX is screenHeight / 2.
     */
    private int screenWidth, screenHeight, screenDensity, resultCode;
    private Intent resultData;
    /**
     * Created in onCreate without a Looper argument, so it dispatches on the thread that runs
     * onCreate; the worker posts all its results through it rather than touching the panels
     * itself.
     */
    private Handler handler;

    /**
     * Overlay panels built and shown in onStartCommand; resetRound, the message handler and
     * onDestroy call them without null checks, so they need onStartCommand to have run first.
     */
    private SelfPanel selfView;
    private BottomHandView bottomView;
    private LeftPanel leftView;
    private RightPanel rightView;

    private String gameName;
    /**
     * One OCR engine, initialised in onCreate and ended in onDestroy; every region read on the
     * worker sets an image, takes the text and clears it.
     */
    private TessBaseAPI tessApi = null;
    /**
     * Capture chain set up in onStartCommand: the projection mirrors the screen into
     * virtualDisplay, whose surface belongs to imageReader. If any link is missing, imageReader
     * stays null and a worker leaves its loop at once.
     */
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;

    /**
     * Written on the main thread and read in the worker loop, hence volatile. workerThread names
     * the one worker allowed to keep looping; a worker that finds another thread stored here
     * stops.
     */
    private volatile boolean running = false;
    private volatile Thread workerThread = null;
    /**
     * Starts at 54, or 42 for the two game names checked in onStartCommand. Each recognised card
     * value in messages 10000 and 10001 lowers it by one, and a reset restores it from
     * initialCards.
     */
    private int remainingCards = 54;
    private int initialCards = 54;
    private int gameType = 0;
    /**
     * Concatenates the card text of every 10001 message in a round; it is only logged at game over
     * and emptied there.
     */
    private String playedText = "";
    /**
     * Null until the first hand reading of a round. Later hand readings subtract it card by card,
     * so only the cards added since then are counted.
     */
    private ArrayList<Integer> selfCards = null;

    private int baseWidth = 720;
    private int baseHeight = 1280;
    private int minCardLength = 18;
    private int binarizeThreshold = 100;
    /**
     * Stage flags shared by worker and handler. With handDetected false the worker reads the hand;
     * with it true and bottomCardFound false it looks for the bottom cards; with both true it
     * reads played cards. A game-over message clears both.
     */
    private boolean handDetected = false;
    private boolean bottomCardFound = false;

    private int prevLeftCount = 0;
    private int prevRightCount = 0;
    /**
     * Set by readLeftRow and readRightRow to whether the last read of that side was accepted; the
     * game-over message sets both back to true.
     */
    private boolean leftDone = true;
    private boolean rightDone = true;

    /**
     * Reference color of a card face, compared within a tolerance by colorMatches; the hand
     * search, the bottom-card check, the second-row probes and the rocket side test all use it.
     */
    private int cardColor = 0xE6E4E3;
    /**
     * Horizontal ends of the own-hand strip; onStartCommand gives handLeftX a starting value and
     * findSelfCards sets both once the hand edges are found.
     */
    private int handLeftX = 0;
    private int handRightX = 0;
    /**
     * Set in onStartCommand. topRowTop and topRowBottom bound the hand strip vertically;
     * secondRowTop and secondRowBottom are used as x positions, and cardStep as the y position, of
     * two pixels checkBottomCard only logs.
     */
    private int topRowTop = 0;
    private int topRowBottom = 0;
    private int secondRowTop = 0;
    private int secondRowBottom = 0;
    private int cardStep = 0;

    /**
     * Probe points for checkGameOver, placed 85 scaled pixels either side of the horizontal center
     * in the lower part of the frame.
     */
    private int bottomLeftX = 0;
    private int bottomRightX = 0;
    private int bottomMidX = 0;
    private int bottomLeftY = 0;
    private int bottomRightY = 0;
    private int bottomProbeY = 0;

    /**
     * Two probe points for detectRocket, scaled from the 720-pixel base width. rocketFound keeps
     * the rocket from being posted more than once per round; only the game-over message clears it.
     */
    private int kingProbeY = 0;
    private int kingProbeX = 0;
    private int kingProbeY2 = 0;
    private int kingProbeX2 = 0;
    private boolean rocketFound = false;

    /**
     * Binarize threshold for played-card rows; onStartCommand lowers it to 90 for one game name.
     */
    private int ocrThreshold = 150;
    private int handTopOffset = 20;

    /**
     * Chosen in onStartCommand: the exact width ratio to 720 on proportional 16:9 screens,
     * otherwise a step from the screen width. It scales offsets such as leftCardsX and cardWidth.
     */
    private double scaleFactor = 1.0;
    private double scaleFactorAlt = 1.0;

    /**
     * Geometry of the opponents' played rows, set in onStartCommand. leftCardsX and rightCardsX
     * are equal distances in from the left and right edges, cardRowY and secondCardRowY are the
     * tops of the first and second rows, sideRowY is where the second row's width is measured, and
     * cardWidth and cardHeight size one card.
     */
    private int leftCardsX = 0;
    private int rightCardsX = 0;
    private int rightEdgeX = 0;
    private int cardRowY = 0;
    private int secondCardRowY = 0;
    private int thirdRowY = 0;
    private int sideRowY = 0;
    private int cardWidth = 0;
    private int cardHeight = 0;
    private int bottomRowY = 0;

    private boolean unusedFlag = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every change into landscape starts a new worker thread, which waits for the previous
        // one to end at its next loop check. Leaving landscape sets running to false, which ends
        // every worker at its next loop check, and clears the round.
        // resetRound needs the panels from onStartCommand to exist.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            running = true;
            // The worker is built before workerThread is replaced, so its previousWorker field
            // captures the older thread and its run waits for it; storing the new thread
            // afterwards is what makes the older loop find it is no longer current.
            Thread t = new Thread(new OcrWorker(), "ocr");
            workerThread = t;
            t.start();
            return;
        }
        running = false;
        resetRound();
    }

    /**
     * Maps one OCR character to a numeric card value: digits parse as themselves and 'A' to 'E'
     * give 10 to 14. Any other character, such as a newline left in the OCR text, makes parseInt
     * throw and yields 0, so "3E\n" maps to 3, 14, 0.
     */
    private int charToCardValue(char card) {
        try {
            switch (card) {
                case 'A': return 10;
                case 'B': return 11;
                case 'C': return 12;
                case 'D': return 13;
                case 'E': return 14;
                default: return Integer.parseInt("" + card);
            }
        } catch (Exception err) {
            err.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps one OCR character to the label shown on the side panels: '1' shows as A, 'A' as 10, 'B'
     * to 'D' as J, Q and K, 'E' as the joker character, and anything else as itself, so "1AE"
     * becomes "A10王".
     */
    private String charToCardText(char card) {
        try {
            switch (card) {
                case '1': return "A";
                case 'A': return "10";
                case 'B': return "J";
                case 'C': return "Q";
                case 'D': return "K";
                case 'E': return "王";
                default: return "" + card;
            }
        } catch (Exception err) {
            err.printStackTrace();
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Handles the worker's messages on the thread that ran onCreate, so counts and panels
        // change on one thread. Returning false lets Handler's own handleMessage run afterwards,
        // which does nothing here because it is not overridden.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: // self hand cards
                        String rawCards = (String) msg.obj;
                        char[] cardChars = rawCards.toCharArray();
                        int cardCount = cardChars.length;
                        ArrayList<Integer> cardValues = new ArrayList<>();
                        int val;

                        // For readings of 18 or 19 characters each 'E' also skips the character
                        // after it, so a joker pair read as two 'E's counts as a single 14: "3EE4"
                        // gives 3, 14, 4. Readings of other lengths map every character.
                        if (cardCount == 18 || cardCount == 19) {
                            for (int i = 0; i < cardCount; i++) {
                                val = charToCardValue(cardChars[i]);
                                cardValues.add(val);
                                if (cardChars[i] == 'E') i++;
                            }
                        } else {
                            for (char ch : cardChars) {
                                val = charToCardValue(ch);
                                cardValues.add(val);
                            }
                        }

                        // An empty reading changes nothing, not even the panels.
                        if (cardValues.size() == 0) break;

                        String logText = "";
                        // The first reading of a round becomes selfCards, and every value is
                        // struck from selfView and from the count.
                        if (selfCards == null) {
                            selfCards = cardValues;
                            for (int cv : cardValues) {
                                logText += (cv + " ");
                                selfView.removeCard(cv);
                                remainingCards--;
                            }
                            DebugLog.write("\uff1agetSelfCARD:::" + logText + ", " + cardValues.size());
                            DebugLog.debug("gogogoOcrService", "手牌：" + logText + "," + cardValues.size());
                        } else {
                            // filter already-known cards
                            for (int i = 0; i < selfCards.size(); i++) {
                                int known = selfCards.get(i);
                                for (int j = 0; j < cardValues.size(); j++) {
                                    if (known == cardValues.get(j)) {
                                        cardValues.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int cv : cardValues) {
                                logText += (cv + " ");
                                selfView.removeCard(cv);
                                remainingCards--;
                            }
                            DebugLog.debug("gogogoOcrService", "底牌" + logText);
                        }

                        // Both branches end by refreshing bottomView with the raw reading.
                        bottomView.update(true);
                        bottomView.showCards(rawCards);
                        break;

                    case 10001: // play cards update
                        String playMsg = (String) msg.obj;
                        // The message has the form "side,cards", with side left, right or self;
                        // the text after the first comma is the cards. For example "left,33" plays
                        // two 3s and lowers remainingCards by two.
                        String playCards = playMsg.substring(playMsg.indexOf(",") + 1);
                        DebugLog.debug("gogogoOcrService", "牌值::" + playCards);
                        playedText = playedText + playCards;

                        char[] playChars = playCards.toCharArray();
                        ArrayList<Integer> playValues = new ArrayList<>();
                        for (char ch : playChars) {
                            val = charToCardValue(ch);
                            playValues.add(val);
                        }

                        String playLogText = "";
                        for (int pv : playValues) {
                            playLogText += (pv + " ");
                            selfView.removeCard(pv);
                            remainingCards--;
                        }

                        bottomView.showCards(playCards);

                        // Only left and right reach a side panel; a "self" message from
                        // detectRocket updates the count and bottomView but no side panel.
                        String playSide = playMsg.substring(0, playMsg.indexOf(","));
                        char[] sideChars = playCards.toCharArray();
                        ArrayList<String> sideCardNames = new ArrayList<>();
                        for (char sc : sideChars) {
                            String name = charToCardText(sc);
                            sideCardNames.add(name);
                        }

                        String sideCardText = "";
                        for (String sname : sideCardNames) {
                            sideCardText += sname;
                        }

                        DebugLog.write("\uff1a出牌—" + playLogText + "，剩余：" + remainingCards);
                        DebugLog.debug("gogogoOcrService", "出牌：" + playLogText + " ，剩余：" + remainingCards);

                        if (playSide.equals("left")) {
                            leftView.showCards(sideCardText, "left");
                        }
                        if (playSide.equals("right")) {
                            rightView.showCards(sideCardText, "right");
                        }
                        DebugLog.debug("gogogoOcrService", playSide + "?" + "出牌：" + sideCardText);
                        break;

                    case 10002: // game over
                        DebugLog.write("\uff1a牌结束啦，" + " 出牌：" + playedText.length() + "，" + playedText + "\n");
                        DebugLog.debug("gogogoOcrService", "牌结束啦:: " + playedText.length() + "，" + playedText);

                        // Starts a new round: the worker returns to reading the hand, rows count
                        // as accepted again, and the count returns to initialCards. Unlike
                        // resetRound, this also empties playedText and clears rocketFound.
                        handDetected = false;
                        bottomCardFound = false;
                        leftDone = true;
                        rightDone = true;
                        selfCards = null;
                        remainingCards = initialCards;
                        playedText = "";
                        rocketFound = false;
                        selfView.setGameType(gameType);
                        bottomView.update(true);
                        leftView.clear();
                        rightView.clear();
                        break;

                    case 10003:
                        DebugLog.debug("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                return false;
            }
        });

        // Tesseract is set up once per service with the data path from AppPaths and the "jj"
        // language data; the worker reuses this instance for every frame until onDestroy ends it.
        tessDataPath = AppPaths.tessDataPath;
        tessApi = new TessBaseAPI();
        tessApi.init(tessDataPath, "jj");
    }

    /**
     * Clears the hand and bottom-card stages and the count and resets the panels, leaving
     * playedText, rocketFound, leftDone and rightDone as they were. Needs the panels from
     * onStartCommand.
     */
    public void resetRound() {
        bottomCardFound = false;
        handDetected = false;
        selfCards = null;
        remainingCards = initialCards;
        selfView.setGameType(gameType);
        bottomView.update(true);
        leftView.clear();
        rightView.clear();
    }

    private static void saveDebugBitmap(String name, Bitmap bmp) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker is stopped and joined before the capture chain and OCR engine are released,
        // so no frame is being read from imageReader or passed to tessApi while they close.
        // Clearing workerThread also fails the worker's loop test.
        running = false;
        Thread worker = workerThread;
        workerThread = null;
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Released from the reader outward: reader, virtual display, then projection, with each
        // field nulled afterwards.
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
        if (tessApi != null) {
            tessApi.end();
            tessApi = null;
        }
        // Assumes onStartCommand has created the panels.
        selfView.dismiss();
        bottomView.dismiss();
        leftView.dismiss();
        rightView.dismiss();
        Log.e("gogogoOcrService", "服务关闭");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The game name comes from the "exec" extra; without an intent or that extra, the default
        // card count is kept.
        if (intent != null) {
            intent.getExtras();
            gameName = intent.getStringExtra("exec");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full display size without subtracting system decorations.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;

        double ratio = (double) screenHeight / (double) screenWidth;
        // setScale(3, 4) rounds to three decimals half up, so 1280 / 720 = 1.7777... becomes
        // 1.778, the value the check below expects.
        double ratioRounded = new BigDecimal(ratio).setScale(3, 4).doubleValue();
        double heightRatio = (double) screenHeight / (double) baseHeight;
        double widthRatio = (double) screenWidth / (double) baseWidth;

        // Exact proportional screens use their width ratio: 1080x1920 gives 1.5 for both ratios
        // and 1.778, so scaleFactor is 1.5. Other screens take a step from the width, so
        // 1080x2340, with a height ratio near 1.83, also gets 1.5, while widths below 720 keep the
        // current value.
        if (widthRatio == heightRatio && ratioRounded == 1.778) {
            scaleFactor = widthRatio;
        } else {
            if (screenWidth < 1080 && screenWidth >= 720) {
                scaleFactor = 1.0;
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scaleFactor = 1.5;
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scaleFactor = 2.0;
            } else if (screenWidth >= 2160) {
                scaleFactor = 3.0;
            }
        }

        DebugLog.info("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + ratioRounded + " , " + ratio);
        DebugLog.info("分辨率测试", "比值：" + scaleFactor);

        // Worked for 1080x1920 with scaleFactor 1.5: leftCardsX 277, rightCardsX 1643, cardRowY
        // 172, secondCardRowY 272, sideRowY 469, cardWidth 64, cardHeight 67 and rightEdgeX 1045.
        // rightCardsX mirrors leftCardsX across the frame width.
        leftCardsX = (int) (scaleFactor * 185);
        rightCardsX = screenHeight - leftCardsX;
        cardRowY = (int) (screenWidth / 6.25);
        thirdRowY = (int) (screenWidth / 4.5);
        secondCardRowY = (int) (screenWidth / 3.97);
        sideRowY = (int) (screenWidth / 2.302);
        cardWidth = (int) (scaleFactor * 43);
        cardHeight = (int) (widthRatio * 45);
        rightEdgeX = rightCardsX - (int) (scaleFactor * 399);

        DebugLog.write("获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + ratioRounded);
        DebugLog.write("启动—左家出牌" + leftCardsX + "，右家出牌" + rightCardsX + "，第一排top坐标" + cardRowY + "，第二排top坐标" + secondCardRowY + "，出牌宽" + cardWidth + "，出牌高" + cardHeight + "，右家第二排左坐标" + secondCardRowY + "，检测出牌标识第一排" + secondCardRowY + "，检测出牌标识第二排" + secondCardRowY);
        DebugLog.info("参数", "左家出牌" + leftCardsX + "，右家出牌" + rightCardsX + "，第一排top坐标" + cardRowY + "，第二排top坐标" + secondCardRowY + "，出牌宽" + cardWidth + "，出牌高" + cardHeight + "，右家第二排左坐标" + secondCardRowY + "，检测出牌标识第一排" + secondCardRowY + "，检测出牌标识第二排" + secondCardRowY);

        // Starting value only; findSelfCards replaces it once the hand edges are found.
        handLeftX = 32; // hardcoded

        // Both named games start with 42 cards and game type 1; only the second lowers the
        // played-row threshold.
        if ("闪电斗地主".equals(gameName)) {
            remainingCards = 42;
            initialCards = 42;
            gameType = 1;
        } else if ("赖子斗地主".equals(gameName)) {
            remainingCards = 42;
            initialCards = 42;
            gameType = 1;
            ocrThreshold = 90;
        }

        DebugLog.info("记牌器已启动", "游戏名称：" + gameName + "，" + gameType);

        // For 1080x1920: the hand strip runs from y 773 to 867, cardStep is 13, and the two logged
        // probes sit at x 750 and 810.
        topRowTop = (int) (screenWidth / 1.396);
        topRowBottom = (int) (screenWidth / 1.245);
        secondRowTop = (int) (screenHeight / 2.56);
        secondRowBottom = (int) (screenHeight / 2.37);
        cardStep = screenWidth / 80;
        bottomRowY = (int) (screenWidth / 2.335);
        // With 1080x1920 and scaleFactor 1.5 these give probes at x 832 and 1087, both at y 931,
        // and a middle probe at (960, 950).
        bottomLeftX = (int) (screenHeight / 2 - scaleFactor * 85);
        bottomRightX = (int) (screenHeight / 2 + scaleFactor * 85);
        bottomMidX = screenHeight / 2;
        bottomLeftY = (int) (screenWidth / 1.16);
        bottomRightY = (int) (screenWidth / 1.16);
        bottomProbeY = (int) (screenWidth / 1.136);

        // Panels are created here rather than in onCreate, so anything that touches them needs
        // this method to have run.
        selfView = new SelfPanel(this);
        selfView.setGameType(gameType);
        selfView.show();
        bottomView = new BottomHandView(this);
        bottomView.show();
        leftView = new LeftPanel(this);
        leftView.show();
        rightView = new RightPanel(this);
        rightView.show();

        // The projection permission result is taken from the application object. The capture frame
        // is screenHeight wide and screenWidth tall, with room for two images in the reader;
        // without a manager or projection, imageReader stays null and workers end immediately.
        MyApp myApp = (MyApp) getApplication();
        projectionManager = myApp.getProjectionManager();
        resultCode = myApp.getResultCode();
        resultData = myApp.getResultData();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            if (mediaProjection != null) {
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }

        // Integer math multiplies before dividing, so on a 1080-pixel width the probes land at
        // (858, 195) and (1047, 165).
        kingProbeY = 130 * screenWidth / baseWidth;
        kingProbeY2 = 110 * screenWidth / baseWidth;
        kingProbeX = 572 * screenWidth / baseWidth;
        kingProbeX2 = 698 * screenWidth / baseWidth;

        DebugLog.write("启动—" + gameName + "：类型—" + gameType);
        DebugLog.write("手机大小：宽—" + screenWidth + "，长—" + screenHeight + "，手牌位置：左—" + handLeftX + "，右—" + handRightX + "，上—" + topRowTop + "，右—" + topRowBottom + "出牌数据：宽—" + cardWidth + "，高—" + cardHeight + "，左家：左—" + leftCardsX + "，上—" + cardRowY + "，右家—" + rightCardsX + "，右—" + secondCardRowY);

        Intent notificationIntent = new Intent(this, OcrService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("示例记牌器")
                .setContentText("正在运行中")
                .setSmallIcon(com.ixtazo.mn.R.drawable.icon_app)
                .setContentIntent(pendingIntent)
                .build();
        // Runs in the foreground with this notification under id 123456.
        startForeground(123456, notification);

        return super.onStartCommand(intent, 1, startId);
    }


    /**
     * Frame loop for one landscape session. Each instance keeps its own memory of the last
     * measured row widths and last readings per side, so a new worker starts those from zero while
     * the round flags on the service carry over.
     */
    class OcrWorker implements Runnable {

        /**
         * Read when the worker is constructed, which onConfigurationChanged does before storing
         * the new thread, so this is the worker being replaced.
         */
        private final Thread previousWorker = workerThread;
        private boolean leftDetected = false;
        private boolean rightDetected = false;
        /**
         * lastLeftCount and lastRightCount hold the left player's first- and second-row widths in
         * pixels from the previous frame; lastLeftX and lastRightX hold the right player's. A side
         * is read only when both of its widths repeat.
         */
        private int lastLeftCount = 0;
        private int lastRightCount = 0;
        private int lastLeftX = 0;
        private int lastRightX = 0;
        /**
         * lastLeftSent holds the newest accepted reading waiting for confirmation and lastLeftText
         * the reading last posted; the right-side pair works the same way.
         */
        private String lastLeftText = "";
        private String lastRightText = "";
        private String lastLeftSent = "";
        private String lastRightSent = "";

        // sends msg id 10000 - self cards
        private void findSelfCards(Bitmap bitmap) {
            int srcPixel = cardColor;
            int serrie = 16;
            DebugLog.write("\uff1afindselfcard—");
            try {
                // Scans one row from both frame edges inward at the same rate until both ends show
                // card color, so the hand is found as a strip centered in the frame. For a 1080
                // height the row is y 855.
                int topOffset = (int) (screenWidth / 1.263);
                int x = 0;
                int right = 0;
                int left;
                int rightFound;
                while (true) {
                    if (x >= screenHeight) {
                        left = 0;
                        rightFound = 0;
                        break;
                    }
                    boolean leftMatch = colorMatches(srcPixel, bitmap.getPixel(x, topOffset), serrie);
                    if (leftMatch && colorMatches(srcPixel, bitmap.getPixel(screenHeight - right, topOffset), serrie)) {
                        left = x;
                        rightFound = right;
                        break;
                    }
                    x++;
                    right++;
                }
                // Since x and right advance together, left equals rightFound and total is twice
                // the margin. With width 1920, a margin of 200 gives total 400 and ratio 4 and is
                // accepted; a margin of 300 gives ratio 3 and returns without logging. No match at
                // all leaves total 0 and logs that the search goes on.
                int total = left + rightFound;
                int centerX = screenHeight / 2;

                if (total < centerX && total > 0) {
                    int ratio = screenHeight / total;
                    if (x == left && right == rightFound && ratio > 3) {
                        // The hand edges are kept symmetric about the center.
                        handLeftX = x;
                        handRightX = screenHeight - x;

                        Rect strRect = new Rect(handLeftX, topRowTop, handRightX, topRowBottom);
                        Paint paint = new Paint();
                        Bitmap cropped = Bitmap.createBitmap(strRect.width(), strRect.height(), Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas = new android.graphics.Canvas(cropped);
                        Rect dstRect = new Rect(0, 0, cropped.getWidth(), cropped.getHeight());
                        canvas.drawBitmap(bitmap, strRect, dstRect, paint);

                        saveDebugBitmap("000CARD_s", cropped);
                        // The hand strip always uses threshold 100, not ocrThreshold.
                        Bitmap binarized = binarize(cropped, 100);
                        tessApi.setImage(binarized);
                        String raw = tessApi.getUTF8Text();
                        DebugLog.debug("gogogoOcrService", "原始手牌" + raw + "，个数" + raw.length());
                        tessApi.clear();
                        cropped.recycle();

                        // Accepts 17 to 20 characters of raw text, whitespace included.
                        // handDetected is set here on the worker before the message is handled, so
                        // the bottom-card check can start in this same frame.
                        if (raw.length() > 16 && raw.length() < 21) {
                            handDetected = true;
                            Message msg = Message.obtain();
                            msg.what = 10000;
                            msg.obj = raw;
                            handler.sendMessage(msg);
                        }
                    }
                    return;
                }
                DebugLog.write("\n" + DebugLog.time() + "\uff1afindseldcardError\uff1afinding\u2026\u2026");
            } catch (Exception e) {
                DebugLog.write("\n" + DebugLog.time() + "\uff1afindseldcardError：" + e);
                Log.e("抓取手牌", "\uff1a\uff1a异常：" + e);
            }
        }

        // sends msg id 10002 - game over
        private void checkGameOver(Bitmap bitmap, int p1, int p2, int p3, int p4, int p5, int p6) {
            int color1 = 3776235;
            int tolerance = 16;
            int color2 = 16036149;
            int colorAlt1 = 6246737;

            int sx = (int) (screenWidth / 1.18);
            int sy = (int) (screenWidth / 1.125);
            int sz = screenWidth - (int) (scaleFactor * 10);

            // p1 to p6 arrive as bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, bottomMidX
            // and bottomProbeY; px5 reads the same x as px4 at scaleFactor * 10 above the bottom
            // edge.
            int px1 = bitmap.getPixel(p1, p2);
            int px2 = bitmap.getPixel(p3, p4);
            int px3 = bitmap.getPixel(sx, sy);
            int px4 = bitmap.getPixel(p5, p6);
            int px5 = bitmap.getPixel(p5, sz);

            boolean match1 = colorMatches(color1, px1, tolerance) && colorMatches(color2, px2, tolerance);
            boolean match2 = colorMatches(15637533, px4, tolerance);
            boolean match3 = colorMatches(colorAlt1, px4, tolerance);
            boolean match4 = colorMatches(3021589, px5, tolerance) || colorMatches(4996394, px5, tolerance) || colorMatches(1447186, px5, tolerance);

            // Any one pattern ends the round. It may post on several frames before the handler
            // runs, but once 10002 is handled handDetected is false and this check stops until the
            // next round reaches its last stage. remainingCards only changes the log text.
            if (match1 || match2 || match3 || match4) {
                if (remainingCards == 0) {
                    Log.e("gogogoOcrService", "gameOver ==正常记牌 ");
                }
                Log.e("gogogoOcrService", "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            }
        }

        // sends msg id 10002 when the round is drawn; marks the bottom cards as shown
        private void checkBottomCard(Bitmap bitmap, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
            // Probe offsets, worked for 1080x1920: x 960, 907 and 1021 at y 13, and x 960 at y 80.
            // The offY values are x positions and the offX values y positions, as getPixel takes x
            // first.
            int offX1 = screenWidth / 80;
            int offX2 = (int) (screenWidth / 13.5);
            int offY1 = (int) (screenHeight / 2);
            int offY2 = (int) (screenHeight / 2.115);
            int offY3 = (int) (screenHeight / 1.88);

            int px1 = bitmap.getPixel(offY1, offX1);
            int px2 = bitmap.getPixel(offY2, offX1);
            int px3 = bitmap.getPixel(offY3, offX1);
            int px4 = bitmap.getPixel(offY1, offX2);
            // px5 and px6 are the two hand ends at topRowTop; pl and pr, at secondRowTop and
            // secondRowBottom with y cardStep, appear only in the logs.
            int px5 = bitmap.getPixel(p1, p3);
            int px6 = bitmap.getPixel(p2, p4);
            int pl = bitmap.getPixel(p5, p6);
            int pr = bitmap.getPixel(p7, p6);

            int colorLeft = cardColor;
            int colorRight = cardColor;
            int tolerance = 16;

            boolean isFlow = false;

            // When neither hand end shows card color a game-over message is posted; the method
            // still goes on to the bottom-card test in the same call.
            if (!colorMatches(colorLeft, px5, tolerance)) {
                if (!colorMatches(colorRight, px6, tolerance)) {
                    Log.i("gogogoOcrService", "流局");
                    isFlow = true;
                }
            }

            if (isFlow) {
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            }

            DebugLog.write("\n" + DebugLog.time() + "\uff1abottomcard_findselfcards\uff1aLeft 0x" + Integer.toHexString(pl) + " right = 0x" + Integer.toHexString(pr));

            // && binds tighter than ||, so either the pair px1 and px4 or the pair px2 and px3
            // must match.
            if (colorMatches(15985628, px1, tolerance) && colorMatches(15985628, px4, tolerance)
                    || colorMatches(cardColor, px2, tolerance) && colorMatches(cardColor, px3, tolerance)) {
                Log.i("gogogoOcrService", "底牌到位");
                // Clearing handDetected after a 200 ms pause sends the next frame back to
                // findSelfCards; that reading includes the bottom cards, and the handler's
                // subtraction counts only them.
                bottomCardFound = true;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handDetected = false;
                return;
            }
            Log.e("寻找底牌", "No");
            DebugLog.write("\n" + DebugLog.time() + "\uff1abottomcard_findNo：Left 0x" + Integer.toHexString(pl) + " right = 0x" + Integer.toHexString(pr));
            Log.e("底牌", Integer.toHexString(px1) + "，" + Integer.toHexString(px4) + "，" + Integer.toHexString(px2) + "，" + Integer.toHexString(px3));
        }

        // OCR of the left player's played cards (up to two rows) - sends msg id 10001
        private void readLeftRow(Bitmap bitmap, int cardCount, int s1, int e1, int t1,
                                 int cardCount2, int s2, int e2, int t2) {
            // s1, e1 and t1 give row one's left edge, right edge and top; s2, e2 and t2 do the
            // same for row two, and each row is cardHeight tall. cardCount and cardCount2 come
            // from scanSideCards and cap the OCR text length.
            String leftMerged = "";
            Paint bgColor = new Paint();
            leftDone = false;

            Rect rect1 = new Rect(s1, t1, e1, t1 + cardHeight);
            if (!leftDone) {
                try {
                    Bitmap cropped = Bitmap.createBitmap(rect1.width(), rect1.height(), Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(cropped);
                    Rect dstRect = new Rect(0, 0, cropped.getWidth(), cropped.getHeight());
                    canvas.drawBitmap(bitmap, rect1, dstRect, bgColor);
                    Bitmap binarized = binarize(cropped, ocrThreshold);
                    tessApi.setImage(binarized);
                    String raw = tessApi.getUTF8Text();
                    // Drops '$' and spaces but keeps newlines, the same steps as stripOcrNoise.
                    String filtered = raw.replace('$', ' ');
                    String trimmed = filtered.replaceAll(" ", "");

                    // For a single card, a newline or the pairs 3B or CB are taken as a joker 'E',
                    // and an exact "83" is thrown away, leaving an empty reading.
                    if (cardCount == 1) {
                        if (trimmed.contains("\n") || trimmed.contains("3B") || trimmed.contains("CB")) {
                            trimmed = "E";
                        } else if (trimmed.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            trimmed = "";
                        }
                    }

                    // Over-long readings keep the first cardCount characters of the stripped OCR
                    // text.
                    if (trimmed.length() > cardCount) {
                        trimmed = trimmed.substring(0, cardCount);
                    }

                    // The pattern also matches an empty string, so a row whose text was fully
                    // stripped or discarded counts as accepted with nothing added.
                    if (isValidCards(trimmed)) {
                        leftMerged = leftMerged + trimmed;
                        leftDone = true;
                        tessApi.clear();
                        cropped.recycle();
                    } else {
                        Log.w("gogogoOcrService", "错误左牌::" + trimmed);
                        leftMerged = "";
                        leftDone = false;
                    }
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常左派::" + cardCount + "，" + e);
                }

                // Row 2 is read only if row 1 was accepted and the pixel one card width in and 8 px
                // down shows card color. Otherwise, leftDone stays false and nothing is posted this
                // frame.
                if (cardCount2 >= 1 && leftDone) {
                    leftDone = false;
                    Rect rect2 = new Rect(s2, t2, e2, t2 + cardHeight);

                    int pixelOnRow2 = bitmap.getPixel(s2 + cardWidth, t2 + 8);
                    int pixelExpected = cardColor;

                    if (colorMatches(pixelExpected, pixelOnRow2, 16)) {
                        try {
                            Bitmap cropped2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                            android.graphics.Canvas canvas2 = new android.graphics.Canvas(cropped2);
                            Rect dstRect2 = new Rect(0, 0, cropped2.getWidth(), cropped2.getHeight());
                            canvas2.drawBitmap(bitmap, rect2, dstRect2, bgColor);
                            saveDebugBitmap("L2_ing" + s2 + "，" + System.currentTimeMillis(), cropped2);
                            Bitmap binarized2 = binarize(cropped2, ocrThreshold);
                            tessApi.setImage(binarized2);
                            String raw2 = tessApi.getUTF8Text();
                            String filtered2 = raw2.replace('$', ' ');
                            String trimmed2 = filtered2.replaceAll(" ", "");

                            if (cardCount2 == 1) {
                                if (trimmed2.contains("\n") || trimmed2.contains("3B")) {
                                    trimmed2 = "E";
                                } else if (trimmed2.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    trimmed2 = "";
                                }
                            }

                            if (trimmed2.length() > cardCount2) {
                                trimmed2 = trimmed2.substring(0, cardCount2);
                            }

                            // Row 2 is accepted when its length equals the expected count and
                            // its characters are valid cards.
                            if (trimmed2.length() == cardCount2 && isValidCards(trimmed2)) {
                                leftMerged = leftMerged + trimmed2;
                                leftDone = true;
                            } else {
                                leftDone = false;
                            }

                            tessApi.clear();
                            cropped2.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常左派::" + cardCount2 + "，" + e);
                        }
                    } else {
                        Bitmap cropped2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas2 = new android.graphics.Canvas(cropped2);
                        Rect dstRect2 = new Rect(0, 0, cropped2.getWidth(), cropped2.getHeight());
                        canvas2.drawBitmap(bitmap, rect2, dstRect2, bgColor);
                        saveDebugBitmap("L2s_ing" + cardCount2 + "，" + System.currentTimeMillis(), cropped2);
                        DebugLog.write("\uff1aL2::" + rect2.width() + "，" + rect2.height() + cardCount2 + "，" + Integer.toHexString(bitmap.getPixel(s2 + cardWidth, t2)));
                        Log.e("gogogoOcrService", "L2::" + rect2.width() + "," + rect2.height() + "，" + cardCount2 + "，" + bitmap.getPixel(s2 + cardWidth, t2) + "，" + bitmap.getPixel(s2, t2 + cardHeight) + "，" + bitmap.getPixel(e2, t2));
                    }
                }

                // a reading is sent only after it was seen twice in a row
                if (leftDone) {
                    // Trace: a first "34" only becomes lastLeftSent; the same "34" next frame is
                    // posted as "left,34" and stored in lastLeftText; later "34" frames return at
                    // once. The same reading is posted again only after a different reading has
                    // itself been posted.
                    if (lastLeftSent.equals(leftMerged)) {
                        if (lastLeftText.equals(leftMerged)) {
                            return;
                        }
                        Log.i("gogogoOcrService", "原始左牌" + leftMerged + "，个数：" + leftMerged.length());
                        lastLeftText = leftMerged;
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = "left," + leftMerged;
                        handler.sendMessage(msg);
                        return;
                    }
                    lastLeftSent = leftMerged;
                }
            }
        }

        // OCR of the right player's played cards (up to two rows) - sends msg id 10001
        private void readRightRow(Bitmap bitmap, int cardCount, int s1, int e1, int endX,
                                  int cardCount2, int s2, int e2, int endX2) {
            String rightMerged = "";
            Paint bgColor = new Paint();
            rightDone = false;

            // endX and endX2 are the tops of the two rows and are used as y values.
            Rect rect1 = new Rect(s1, endX, e1, endX + cardHeight);
            if (!rightDone) {
                try {
                    Bitmap cropped = Bitmap.createBitmap(rect1.width(), rect1.height(), Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(cropped);
                    Rect dstRect = new Rect(0, 0, cropped.getWidth(), cropped.getHeight());
                    canvas.drawBitmap(bitmap, rect1, dstRect, bgColor);
                    Bitmap binarized = binarize(cropped, ocrThreshold);
                    tessApi.setImage(binarized);
                    String raw = tessApi.getUTF8Text();
                    String filtered = raw.replace('$', ' ');
                    String trimmed = filtered.replaceAll(" ", "");

                    if (cardCount == 1) {
                        if (trimmed.contains("\n") || trimmed.contains("3B") || trimmed.contains("CB")) {
                            trimmed = "E";
                        } else if (trimmed.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            trimmed = "";
                        }
                    }

                    // Row one keeps the last cardCount characters here, where readLeftRow keeps
                    // the first: "3456" with cardCount 3 gives "456".
                    if (trimmed.length() > cardCount) {
                        trimmed = trimmed.substring(trimmed.length() - cardCount);
                    }

                    if (isValidCards(trimmed)) {
                        rightMerged = rightMerged + trimmed;
                        rightDone = true;
                        tessApi.clear();
                        cropped.recycle();
                    } else {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + trimmed);
                        rightMerged = "";
                        rightDone = false;
                    }
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常右派::" + cardCount + "，" + e);
                }

                if (cardCount2 >= 1 && rightDone) {
                    rightDone = false;
                    Rect rect2 = new Rect(s2, endX2, e2, endX2 + cardHeight);

                    // Row two is read only when the pixel one card width right of s2 and 8 pixels
                    // down shows card color; s2 is rightEdgeX from scanSideCards.
                    int pixelOnRow2 = bitmap.getPixel(s2 + cardWidth, endX2 + 8);
                    int pixelExpected = cardColor;

                    if (colorMatches(pixelExpected, pixelOnRow2, 16)) {
                        try {
                            Bitmap cropped2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                            android.graphics.Canvas canvas2 = new android.graphics.Canvas(cropped2);
                            Rect dstRect2 = new Rect(0, 0, cropped2.getWidth(), cropped2.getHeight());
                            canvas2.drawBitmap(bitmap, rect2, dstRect2, bgColor);
                            saveDebugBitmap("R2_ing" + e2 + "，" + System.currentTimeMillis(), cropped2);
                            Bitmap binarized2 = binarize(cropped2, ocrThreshold);
                            tessApi.setImage(binarized2);
                            String raw2 = tessApi.getUTF8Text();
                            String filtered2 = raw2.replace('$', ' ');
                            String trimmed2 = filtered2.replaceAll(" ", "");

                            if (cardCount2 == 1) {
                                if (trimmed2.contains("\n") || trimmed2.contains("3B")) {
                                    trimmed2 = "E";
                                } else if (trimmed2.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    trimmed2 = "";
                                }
                            }

                            if (trimmed2.length() > cardCount2) {
                                // Keeps the first cardCount2 characters.
                                int keep = cardCount2;
                                trimmed2 = trimmed2.substring(0, keep);
                            }

                            Log.e("gogogoOcrService", "" + !isValidCards(trimmed2));

                            if (trimmed2.length() == cardCount2 && isValidCards(trimmed2)) {
                                rightMerged = rightMerged + trimmed2;
                                rightDone = true;
                            } else {
                                rightDone = false;
                            }

                            tessApi.clear();
                            cropped2.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + cardCount2 + "，" + e);
                        }
                    } else {
                        Bitmap cropped2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas2 = new android.graphics.Canvas(cropped2);
                        Rect dstRect2 = new Rect(0, 0, cropped2.getWidth(), cropped2.getHeight());
                        canvas2.drawBitmap(bitmap, rect2, dstRect2, bgColor);
                        saveDebugBitmap("R2s_ing" + e2 + "，" + System.currentTimeMillis(), cropped2);
                        DebugLog.write("\uff1aR2::" + rect2.width() + "，" + rect2.height() + cardCount2 + "，" + Integer.toHexString(bitmap.getPixel(e2 + cardWidth, endX2)));
                        Log.e("gogogoOcrService", "R2::" + rect2.width() + "," + rect2.height() + "，" + cardCount2 + "，" + bitmap.getPixel(e2 + cardWidth, endX2));
                    }
                }
            }

            // a reading is sent only after it was seen twice in a row
            if (rightDone) {
                // Same confirmation rule as readLeftRow, with this side's own pair of remembered
                // readings.
                if (lastRightSent.equals(rightMerged)) {
                    if (lastRightText.equals(rightMerged)) {
                        return;
                    }
                    Log.i("gogogoOcrService", "原始右牌" + rightMerged + "，个数：" + rightMerged.length());
                    lastRightText = rightMerged;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = "right," + rightMerged;
                    handler.sendMessage(msg);
                    return;
                }
                lastRightSent = rightMerged;
            }
        }

        // measures the played card rows of both players each frame and reads them once the size is stable
        private void scanSideCards(Bitmap bitmap) {
            int tolerance = 22;

            int color1 = 0xFFFFFF;
            int color2 = 0xFF0000;
            int color3 = 0xCBC7C4;
            int color4 = 0xA5A29F;

            // The filtered copy serves only the width scans; OCR and the second-row probes in
            // readLeftRow and readRightRow still read the unfiltered frame.
            Bitmap filtered = applyColorFilter(bitmap, 1.0f, 15.0f, 3.0f);

            try {
                // Both limits equal the distance from a side's start to the frame center, since
                // rightCardsX is screenHeight minus leftCardsX, so neither scan crosses the
                // middle.
                int leftMeasure = screenHeight / 2 - leftCardsX;
                int rightMeasure = screenHeight / 2 - leftCardsX;

                int i = 0;
                int leftWidth = 0;
                // Walks right from leftCardsX along cardRowY while the filtered pixel matches one
                // of the four reference colors within 22; the offset of the first other pixel is
                // the row width.
                while (i < leftMeasure) {
                    int leftEdge = filtered.getPixel(leftCardsX + i, cardRowY);
                    boolean match1 = colorMatches(color1, leftEdge, tolerance);
                    boolean match2 = colorMatches(color2, leftEdge, tolerance);
                    boolean match3 = colorMatches(color3, leftEdge, tolerance);
                    boolean match4 = colorMatches(color4, leftEdge, tolerance);
                    boolean stop = !(match1 || match2 || match3 || match4);
                    if (stop) {
                        leftWidth = i;
                        break;
                    }
                    i++;
                }

                // True only when a stop was found after at least one matching pixel: a first pixel
                // that fails gives width 0, and a row that never stops before the center leaves
                // leftWidth at 0 as well.
                if (i == leftWidth && i != 0) {
                    int leftCount = cardsInRow(leftWidth);
                    int leftCount2 = 0;
                    int leftWidth2 = 0;
                    // Eight or more cards on row one means row two is measured too, along sideRowY
                    // from the same start.
                    if (leftCount >= 8) {
                        int j = 0;
                        while (j < leftMeasure) {
                            int leftEdge2 = filtered.getPixel(leftCardsX + j, sideRowY);
                            boolean m1 = colorMatches(color1, leftEdge2, tolerance);
                            boolean m2 = colorMatches(color2, leftEdge2, tolerance);
                            boolean m3 = colorMatches(color3, leftEdge2, tolerance);
                            boolean m4 = colorMatches(color4, leftEdge2, tolerance);
                            boolean stop2 = !(m1 || m2 || m3 || m4);
                            if (stop2) {
                                leftWidth2 = j;
                                break;
                            }
                            j++;
                        }
                        if (j == leftWidth2 && j != 0) {
                            leftCount2 = cardsInRow(leftWidth2);
                        }
                    }

                    if (leftCount < 1) leftCount = 0;
                    if (leftCount > 8) leftCount = 8;
                    if (leftCount2 < 1) leftCount2 = 0;
                    if (leftCount2 > 8) leftCount2 = 8;

                    if (!leftDetected) {
                        // Reads only when both widths repeat the previous frame's, so a row still
                        // changing on screen is skipped: widths 300 then 300 trigger a read, while
                        // 300 then 340 only record 340.
                        if (lastLeftCount == leftWidth && lastRightCount == leftWidth2) {
                            // Row one must be wider than one card, the same bound below which
                            // cardsInRow returns 0.
                            if (leftCount > 0 && leftWidth > cardWidth) {
                                readLeftRow(bitmap, leftCount, leftCardsX, leftCardsX + leftWidth, cardRowY,
                                        leftCount2, leftCardsX, leftCardsX + leftWidth2, secondCardRowY);
                            } else {
                                Log.e("左家牌数异常", "参照数据：" + leftWidth + "，" + leftWidth2 + "，" + leftCount + "，" + leftCount2);
                            }
                        } else {
                            lastLeftCount = leftWidth;
                            lastRightCount = leftWidth2;
                        }
                    }
                } else {
                    leftDetected = false;
                }

                int k = 0;
                int rightWidth = 0;
                // Walks left from rightCardsX, so the right row's width is measured from its right
                // edge.
                while (k < rightMeasure) {
                    int rightEdge = filtered.getPixel(rightCardsX - k, cardRowY);
                    boolean m1 = colorMatches(color1, rightEdge, tolerance);
                    boolean m2 = colorMatches(color2, rightEdge, tolerance);
                    boolean m3 = colorMatches(color3, rightEdge, tolerance);
                    boolean m4 = colorMatches(color4, rightEdge, tolerance);
                    if (!(m1 || m2 || m3 || m4)) {
                        rightWidth = k;
                        break;
                    }
                    k++;
                }

                if (k == rightWidth && k != 0) {
                    int rightCount = cardsInRow(rightWidth);
                    int rightCount2 = 0;
                    int rightWidth2 = 0;
                    if (rightCount >= 8) {
                        int l = 0;
                        while (l < rightMeasure) {
                            // The right side's row two is measured rightward from rightEdgeX
                            // rather than from rightCardsX.
                            int rightEdgeVal = filtered.getPixel(rightEdgeX + l, sideRowY);
                            boolean m1 = colorMatches(color1, rightEdgeVal, tolerance);
                            boolean m2 = colorMatches(color2, rightEdgeVal, tolerance);
                            boolean m3 = colorMatches(color3, rightEdgeVal, tolerance);
                            boolean m4 = colorMatches(color4, rightEdgeVal, tolerance);
                            boolean stop = !(m1 || m2 || m3 || m4);
                            if (stop) {
                                rightWidth2 = l;
                                break;
                            }
                            l++;
                        }
                        if (l == rightWidth2 && l != 0) {
                            rightCount2 = cardsInRow(rightWidth2);
                        }
                    }

                    if (rightCount < 1) rightCount = 0;
                    if (rightCount > 8) rightCount = 8;
                    if (rightCount2 < 1) rightCount2 = 0;
                    if (rightCount2 > 8) rightCount2 = 8;

                    if (!rightDetected) {
                        // A stable right reading returns from the method; otherwise the widths are
                        // stored for the next frame.
                        if (lastLeftX == rightWidth && lastRightX == rightWidth2) {
                            if (rightCount > 0 && rightWidth > cardWidth) {
                                // Row one starts rightWidth left of rightCardsX, moved 2 scaled
                                // pixels inward, which is 3 at scaleFactor 1.5.
                                int offset = (int) (scaleFactor * 2);
                                readRightRow(bitmap, rightCount, rightCardsX - rightWidth + offset, rightCardsX,
                                        cardRowY, rightCount2, rightEdgeX, rightEdgeX + rightWidth2, secondCardRowY);
                                return;
                            }
                            Log.e("右家异常", "参照数据：" + rightWidth + rightWidth2 + rightCount + rightCount2);
                            return;
                        }
                        lastLeftX = rightWidth;
                        lastRightX = rightWidth2;
                    }
                } else {
                    rightDetected = false;
                }
            } catch (Exception e) {
                // the frame is skipped
            }
        }

        /**
         * Estimates a count from a row width: widths up to one card give 0, otherwise width /
         * cardWidth minus one, at least 1. With cardWidth 64: 64 gives 0, 100 gives 1, 200 gives 2
         * and 600 gives 8.
         */
        private int cardsInRow(int totalPixels) {
            int result;
            if (totalPixels <= cardWidth) {
                result = 0;
            } else {
                int calc = totalPixels / cardWidth;
                calc--;
                if (calc > 0) {
                    result = calc;
                } else {
                    result = 1;
                }
            }
            return result;
        }

        /**
         * Compares red, green and blue separately with strict bounds and ignores alpha. With a
         * reference red of 100 and threshold 16, red values 85 to 115 pass and 84 or 116 fail.
         */
        private boolean colorMatches(int refPixel, int testPixel, int threshold) {
            boolean withinRed = Color.red(testPixel) < Color.red(refPixel) + threshold
                && Color.red(testPixel) > Color.red(refPixel) - threshold;

            boolean withinGreen = Color.green(testPixel) < Color.green(refPixel) + threshold
                && Color.green(testPixel) > Color.green(refPixel) - threshold;

            boolean withinBlue = Color.blue(testPixel) < Color.blue(refPixel) + threshold
                && Color.blue(testPixel) > Color.blue(refPixel) - threshold;

            return withinRed && withinGreen && withinBlue;
        }

        /**
         * Only '$' and spaces are removed; newlines and other characters stay, so "3 $A\n" becomes
         * "3A\n".
         */
        private String stripOcrNoise(String raw) {
            String step1 = raw.replace('$', ' ');
            String step2 = step1.replaceAll(" ", "");
            return step2;
        }

        /**
         * Whole-string match against digits and A to E, so "3AE" passes, "3F" and any text with a
         * newline fail, and the empty string passes.
         */
        private boolean isValidCards(String s) {
            String allowed = "[A-E0-9]*";
            if (!Pattern.compile(allowed).matcher(s).matches()) {
                return false;
            }
            return true;
        }

        private void detectRocket(Bitmap bitmap) {
            int rocketMin = 16701451;
            int rocketMax = 16771078;

            int sample1 = bitmap.getPixel(kingProbeX, kingProbeY);
            int sample2 = bitmap.getPixel(kingProbeX2, kingProbeY2);

            // Both probe pixels must match their reference colors within 16 for the rocket to
            // count.
            boolean minMatch = colorMatches(rocketMin, sample1, 16);
            boolean maxMatch = colorMatches(rocketMax, sample2, 16);
            boolean both = minMatch && maxMatch;

            if (both) {
                // Posted once per round. The side is the one whose played row shows card color
                // within 150 pixels of its start; the right test runs second, so it wins if both
                // match, and if neither matches the side stays "self".
                if (!rocketFound) {
                    String side = "self";
                    for (int m = 0; m < 150; m++) {
                        if (colorMatches(cardColor, bitmap.getPixel(leftCardsX + m, cardRowY), 22)) {
                            side = "left";
                            break;
                        }
                    }
                    for (int n = 0; n < 150; n++) {
                        if (colorMatches(cardColor, bitmap.getPixel(rightCardsX - n, cardRowY), 22)) {
                            side = "right";
                            break;
                        }
                    }

                    Log.e("gogogoOcrService", "王炸 ");
                    // The handler maps "EE" to two values of 14, taking both jokers off the count.
                    String msgData = side + ",EE";
                    rocketFound = true;

                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = msgData;
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * Draws src through one combined matrix into a new bitmap of the same size: a hue rotation
         * by alpha degrees, then saturation scaled by beta, then red, green and blue multiplied by
         * gamma with alpha kept. scanSideCards passes 1, 15 and 3, so colors are strongly
         * saturated and tripled, with channels clamped at 255.
         */
        public Bitmap applyColorFilter(Bitmap src, float alpha, float beta, float gamma) {
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(result);
            Paint paint = new Paint();

            ColorMatrix rotateM = new ColorMatrix();
            rotateM.setRotate(0, alpha);
            rotateM.setRotate(1, alpha);
            rotateM.setRotate(2, alpha);

            ColorMatrix saturateM = new ColorMatrix();
            saturateM.setSaturation(beta);

            ColorMatrix scaleM = new ColorMatrix();
            scaleM.setScale(gamma, gamma, gamma, 1);

            ColorMatrix combined = new ColorMatrix();
            combined.postConcat(rotateM);
            combined.postConcat(saturateM);
            combined.postConcat(scaleM);

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(combined);
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(src, 0, 0, paint);

            return result;
        }

        /**
         * Returns a new black-and-white bitmap and leaves bmp unchanged; each pixel's alpha is
         * carried over.
         */
        private Bitmap binarize(Bitmap bmp, int threshold) {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);

            int row = 0;
            while (row < h) {
                int col = 0;
                while (col < w) {
                    int idx = row * w + col;
                    int pixel = pixels[idx];
                    int alpha = pixel & 0xFF000000;
                    int red = (pixel & 0x00FF0000) >> 16;
                    int green = (pixel & 0x0000FF00) >> 8;
                    int blue = pixel & 0x000000FF;
                    // BT.601 luminance: (R*77 + G*151 + B*28) >> 8
                    int luma = (red * 77 + green * 151 + blue * 28) >> 8;
                    // Pure red (255,0,0) gives luma 76 and turns black at threshold 100; white
                    // gives 255 and stays white.
                    int bin = luma <= threshold ? 0 : 255;
                    pixels[idx] = Color.argb(alpha >> 24, bin, bin, bin);
                    col++;
                }
                row++;
            }

            Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            return result;
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Waits for the replaced worker to finish so the two do not use tessApi at the same
            // time; if interrupted while waiting, this worker ends without looping.
            if (previousWorker != null) {
                try {
                    previousWorker.join();
                } catch (InterruptedException e) {
                    return;
                }
            }

            // Continues only while the service runs and this thread is still the stored worker; a
            // newer worker or onDestroy ends it at the next pass.
            while (running && workerThread == Thread.currentThread()) {
                long start = System.currentTimeMillis();
                if (imageReader == null) break;

                // acquireLatestImage skips to the newest frame; null means no new frame yet, and
                // the loop tries again straight away.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buf = planes[0].getBuffer();
                    int pixStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may carry padding past the visible width, so the bitmap is made wide
                    // enough for the whole buffer and then cropped. With width 1920, pixel stride
                    // 4 and row stride 7744, padding is 64 bytes and the first bitmap is 1936
                    // pixels wide.
                    int rowPadding = rowStride - pixStride * screenHeight;

                    Bitmap raw = Bitmap.createBitmap(screenHeight + rowPadding / pixStride, screenWidth, Bitmap.Config.ARGB_8888);
                    raw.copyPixelsFromBuffer(buf);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    raw.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, screenHeight, screenWidth);
                    // Closing the image after copying returns it to the reader, which holds at
                    // most two.
                    image.close();

                    int bmpW = bitmap.getWidth();
                    int bmpH = bitmap.getHeight();

                    // Stages are tested in round order on the same frame, so when findSelfCards
                    // sets handDetected the bottom-card check also runs on this frame.
                    if (!handDetected) {
                        findSelfCards(bitmap);
                    }

                    if (handDetected && !bottomCardFound) {
                        checkBottomCard(bitmap, handLeftX, handRightX, topRowTop, topRowTop, secondRowTop, cardStep, secondRowBottom);
                    }

                    if (handDetected && bottomCardFound) {
                        detectRocket(bitmap);
                        scanSideCards(bitmap);
                        checkGameOver(bitmap, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, bottomMidX, bottomProbeY);
                    }

                    bitmap.recycle();
                }
            }

            Log.i("gogogoOcrService", name + " run: out");
        }
    }
}
