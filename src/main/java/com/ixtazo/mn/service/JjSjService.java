/*
 * Tracks the cards played in a round by reading the screen with OCR and counting them into
 * on-screen panels. When started, the service measures the display, derives a scale factor and
 * pixel coordinates for the card rows, creates the overlay panels, and mirrors the screen into an
 * ImageReader through a MediaProjection. Each switch to landscape starts a background scan thread
 * that grabs frames, finds the left player's played-card strip, runs Tesseract on it and posts the
 * text to a main-thread Handler. The Handler turns the text into card codes, feeds them to the
 * hand tracker, lowers the remaining-card count and updates the left or right panel. Capture
 * objects and the OCR engine are shared between threads under scanLock.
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
import com.ixtazo.mn.ui.HandCardTracker;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Foreground service that owns the capture pipeline, the OCR engine and the overlay panels; its
 * coordinate fields are filled once in onStartCommand and only read afterwards.
 */
public class JjSjService extends Service {

    /**
     * Cleared on reset and at round end.
     */
    private boolean roundEnded;
    private TessBaseAPI ocrEngine = null;
    private CardRecognizer imageProcessor;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private Handler handler;
    private CardHistory templateStore;
    /**
     * Written on the main thread (configuration changes, destroy) and read by the scan loop, so
     * volatile makes a stop request visible on the next loop check.
     */
    private volatile boolean capturing = false;
    /**
     * Identity of the current scan thread; a loop whose own thread is no longer stored here exits,
     * so only the newest thread keeps scanning.
     */
    private volatile Thread scanThread = null;
    /**
     * The scan loop holds this lock for its whole run, so onDestroy, which also takes it, waits
     * until the loop has left before closing the reader, projection and OCR engine.
     */
    private final Object scanLock = new Object();
    private String tessDataPath;
    private int remainingCards = 108;// 默认 开局108 每走一张自减一张


    private int gameType = 0;
    private int totalCards = 108; // 总共牌数
    private ControlPanel tableState; // 桌子遮罩
    private LeftPanel leftPanel; // 左家遮罩
    private RightPanel rightPanel; // 右家遮罩
    private String playedHistory = ""; // 出牌记录
    private HandCardTracker handTracker; // 读牌器
    private ArrayList<Integer> ownHand = null; // 自己手牌列表


    private int referenceWidth = 720;// 测试分辨率
    private int referenceHeight = 1280;
    private int cardLength = 18;

    private int compressQuality = 100;
    private boolean roundActive = false;
    private boolean leftEnabled = true; // 默认可以监听左
    private boolean rightEnabled = true; // 默认可以监听右
    private int bgColorMask = 15131875;
    private int handLeftX = 0;
    private int handRightX = 0;
    private int handTopLeftX = 0;
    private int handTopRightX = 0;
    private int rowY1 = 0;
    private int rowY2 = 0;
    private int tileSpacing = 0;
    private int centerBandTop = 0;
    private int centerBandBottom = 0;
    private int screenCenterY = 0;
    private int leftScanX = 0;
    private int rightScanX = 0;
    private int centerScanX = 0;
    private int leftSlotX = 0;
    private int leftSlotY = 0;
    private int rightSlotX = 0;
    private int rightSlotY = 0;
    private boolean discardPending = false;
    private int similarityThreshold = 150;
    private int sampleStep = 20;
    private double scaleFactor = 1; // 这里是最终 统一计算的动态比值 自适应 分辨率 关键
    private double layoutScale = 1;

    private int leftOutX = 0;
    private int rightOutX = 0;
    private int rightHandX = 0;
    private int extraOffsetH = 0;
    private int extraOffsetI = 0;
    private int extraOffsetJ = 0;
    private int firstRowTop = 0;
    private int secondRowTop = 0;
    private int scanRowY = 0;
    private int thirdRowTop = 0;

    private int outCardWidth = 0; // 牌宽
    private int outCardHeight = 0; // 牌高

    private int resultCode; // 授权码
    private Intent projectionData; // 授权返回 Intent
    private int screenWidth; // 手机宽度
    private int screenHeight; // 手机高度
    private int screenDensity; // 屏幕密度
    private String gameName; // 当前游戏名称

    private int handCenterX = 0; // 手牌 中间位置

    /**
     * Returns per-round state to its starting values and clears the left and right panels; unlike
     * the round-end message it keeps playedHistory, discardPending and the left/right enable
     * flags.
     */
    public void resetRound() {// 一局 的数据 重置
        roundEnded = false;
        roundActive = false;
        this.ownHand = null;
        this.remainingCards = totalCards;
        handTracker.setGameType(gameType);
        tableState.setReady(true);
        leftPanel.clear();
        rightPanel.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // 状态的改变
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation; // 屏幕方向
        switch (orientation) {
            // Orientation value 2 is landscape. Each switch to landscape starts a new scan thread,
            // which loops while capturing stays true and no newer scan thread has replaced it.
            case 2:
                capturing = true; // 横屏开始检测
                scanThread = new Thread(new LeftHandScanner(), "ocr");
                scanThread.start(); // 开启工作线程
                break;
            default:
                // Any non-landscape orientation stops the scan loop at its next check and clears
                // the round, so rotating back to portrait abandons the counts.
                capturing = false;
                resetRound();
                break;
        }
    }

    @Override
    public void onCreate() { // 这里初始化
        super.onCreate();
        imageProcessor = new CardRecognizer();
        templateStore = new CardHistory();
        // Created without an explicit Looper inside onCreate, so it uses the main thread's looper;
        // all counters and panel calls below therefore run on the main thread even though messages
        // come from the scan thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) { // 读牌 消息提醒
                String msgText = "";
                int currCardName;
                String line = "";
                String line1 = "";
                switch (msg.what) {
                    // Deal message: the text of a hand is mapped character by character to card
                    // codes through codeOf.
                    case 10000:// 发牌
                        String cardString = (String) msg.obj;
                        char[] cardChars = cardString.toCharArray();
                        int length = cardChars.length;
                        ArrayList<Integer> row = new ArrayList<>();
                        // For an 18- or 19-character string, the character following an 'E' is
                        // skipped, so "E" plus its next character yield one code; for example
                        // "3E45" gives three codes, for 3, E and 5.
                        if (length == 18 || length == 19) {
                            for (int i = 0; i < length; i++) {
                                currCardName = imageProcessor.codeOf(cardChars[i]);// 牌
                                row.add(currCardName);// 添加
                                if (cardChars[i] == 'E') {
                                    i += 1;
                                }
                            }
                        } else {
                            for (char ch : cardChars) {
                                currCardName = imageProcessor.codeOf(ch);// 牌
                                row.add(currCardName);// 添加
                            }
                        }
                        // Nothing recognised means no state change and no panel update.
                        if (row.size() == 0) {
                            return false;
                        }
                        // The first deal of a round is taken as the player's own hand: every card
                        // goes to the tracker and lowers remainingCards, e.g. 17 cards take 108
                        // down to 91.
                        if (ownHand == null) {
                            ownHand = row;
                            String tmpF = "";
                            for (int cardNmae : row) {
                                tmpF += cardNmae + " ";
                                handTracker.addCard(cardNmae);
                                remainingCards--;// 减少一张
                            }
                            DebugLog.info("：getSelfCARD:::" + tmpF + ", " + row.size());
                            line = "手牌：" + tmpF + "," + row.size();
                        } else {
                            // On a later deal, one matching entry is removed from the new row for
                            // each card already in the own hand, leaving the extra cards; for
                            // example ownHand [3,5,5] and row [3,5,5,9] leave [9], which is then
                            // counted once.
                            for (int i = 0; i < ownHand.size(); i++) {// 初始牌值
                                int initCurrcard = ownHand.get(i);// 当前值
                                for (int j = 0; j < row.size(); j++) {
                                    if (initCurrcard == row.get(j)) { // 删除相同
                                        row.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int cardNmae : row) {
                                line1 += cardNmae + " ";
                                handTracker.addCard(cardNmae);
                                remainingCards--; // 减少一张
                            }
                            line = "底牌" + line1;
                        }
                        DebugLog.debug("gogogoOcrService", line);
                        tableState.setReady(true);
                        tableState.setText(cardString);
                        return false;
                    // Played-cards message: obj has the form "side,cards", e.g. "left,334"; the
                    // part after the first comma is appended to the round history and each
                    // character is counted.
                    case 10001:// 出牌 检测
                        String strText = (String) msg.obj;
                        strText = strText.substring(strText.indexOf(",") + 1);
                        playedHistory += strText; // 合成每局 出牌记录
                        char[] chars = strText.toCharArray();
                        ArrayList<Integer> integerArrayList = new ArrayList<>();
                        for (char c : chars) {
                            int i = imageProcessor.codeOf(c);
                            integerArrayList.add(i);
                        }
                        for (int cardNmae : integerArrayList) {
                            msgText += cardNmae + " ";
                            handTracker.addCard(cardNmae);
                            remainingCards--; // 减少一张
                        }
                        tableState.setText(strText);
                        // The side prefix is read again from the unmodified obj to decide which
                        // panel shows the card names built with symbolOf; a prefix other than
                        // "left" or "right" updates neither panel.
                        String s1 = (String) msg.obj;
                        String type = s1.substring(0, s1.indexOf(",")); // 左右牌值类型
                        char[] chars1 = strText.toCharArray(); // 牌
                        ArrayList<String> cardNameList = new ArrayList<>();
                        for (char c : chars1) { // 循环
                            cardNameList.add(imageProcessor.symbolOf(c));
                        }
                        String nameStr = "";
                        for (String s : cardNameList) { // 拼接牌名
                            nameStr += s;
                        }
                        DebugLog.info("：出牌—" + msgText + "，剩余：" + remainingCards);
                        if (type.equals("left")) {
                            leftPanel.playCards(nameStr, "left");
                        }
                        if (type.equals("right")) {
                            rightPanel.playCards(nameStr, "right");
                        }
                        DebugLog.debug("gogogoOcrService", type + "?出牌：" + nameStr + " ，剩余：" + remainingCards);
                        return false;
                    // Round-end message: resets everything resetRound does and also clears the
                    // history, the pending-discard flag and re-enables both side listeners.
                    case 10002:// 牌结束
                        DebugLog.info("：牌结束啦， 出牌：" + playedHistory.length() + "，" + playedHistory + "\n");
                        DebugLog.debug("gogogoOcrService", "牌结束啦:: " + playedHistory.length() + "，" + playedHistory);
                        roundActive = roundEnded = false;
                        leftEnabled = true;// 默认可以监听左
                        rightEnabled = true;// 默认可以监听右
                        ownHand = null;
                        remainingCards = totalCards;// 默认 开局108 每走一张自减一张
                        playedHistory = "";// 出牌记录
                        discardPending = false;
                        handTracker.setGameType(gameType);
                        tableState.setReady(true);
                        leftPanel.clear();
                        rightPanel.clear();
                        return false;
                    case 10003://可以检测  出牌了
                        DebugLog.debug("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                return false;
            }
        });
        // The engine is loaded from the app's data directory with the "jj" language data; it is
        // used only by the scan thread and ended in onDestroy.
        tessDataPath = AppPaths.dataDir;
        ocrEngine = new TessBaseAPI();
        ocrEngine.init(tessDataPath, "jj");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before taking the lock so a running scan loop stops and releases scanLock
        // instead of blocking this call forever.
        capturing = false;
        synchronized (scanLock) {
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
        if (ocrEngine != null) {
            ocrEngine.end();
            ocrEngine = null;
        }
        }
        // The overlays are released outside the lock because the scan thread never touches them
        // directly; they are only used from the main-thread handler.
        handTracker.release();
        tableState.release();
        leftPanel.release();
        rightPanel.release();
        Log.e("gogogoOcrService", "服务关闭");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getExtras();
            // The game name is reported to AppReporter and shown in logs.
            gameName = intent.getStringExtra("exec"); // 获取主程序类型名称
        }
        Display defaultDisplay = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bars, so the sizes match what the projection captures.
        defaultDisplay.getRealMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.screenDensity = metrics.densityDpi;

        // Height-to-width ratio rounded to three places, so a 16:9 screen gives exactly 1.778.
        double bl = (double) screenHeight / screenWidth;
        double b2 = new BigDecimal(bl).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        double bl2 = (double) screenHeight / referenceHeight;
        double bl3 = (double) screenWidth / referenceWidth;

        // When both sides scale equally from 720x1280 and the screen is 16:9, the width ratio is
        // used directly: 1080x1920 gives 1.5, 1440x2560 gives 2.
        if (bl2 == bl3 && b2 == 1.778) { // 与测试分辨率同比例时直接按宽度比缩放
            scaleFactor = bl3;
        } else {
            // Otherwise the width picks a fixed step: 1080x2340 falls in the 1080 to 1439 range
            // and gets 1.5. Widths below 720 match no branch and keep the previous value,
            // initially 1.
            if (this.screenWidth < 1080 && this.screenWidth >= 720) { // 分辨率比
                scaleFactor = 1;// 比值
            } else if (this.screenWidth < 1440 && this.screenWidth >= 1080) {
                scaleFactor = 1.5;// 比值
            } else if (this.screenWidth < 2160 && this.screenWidth >= 1440) {
                scaleFactor = 2;// 比值
            } else if (this.screenWidth >= 2160) {
                scaleFactor = 3;// 比值
            }
        }
        DebugLog.event("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " +
                bl2 + " , " + bl3 + " , " + b2 + " , " + bl);
        DebugLog.event("分辨率测试", "比值：" + scaleFactor);
        // In the landscape frame the x axis runs along screenHeight, so the left player's strip
        // starts at 333 reference pixels and the right one mirrors it from the far edge; at scale
        // 1.5 on a 1920 frame these are 499 and 1421.
        leftOutX = (int) (scaleFactor * 333); // 左家出牌
        rightOutX = screenHeight - leftOutX;// 右家出牌
        // Row tops are fractions of screenWidth, which is the frame's height in landscape; 1080 /
        // 3.72 gives 290.
        firstRowTop = (int) (screenWidth / 3.72);// 第一排top坐标
        scanRowY = (int) (screenWidth / 2.45);
        secondRowTop = (int) (screenWidth / 4.05);// 第二排top坐标
        thirdRowTop = (int) (screenWidth / 2.41);
        // Card width follows the stepped scale factor, while card height uses the exact width
        // ratio, so the two can differ on non-16:9 screens.
        outCardWidth = (int) (scaleFactor * 30); // 牌宽 统一计算
        outCardHeight = (int) (bl3 * 33);// 牌高 统一计算
        rightHandX = rightOutX - (int) (scaleFactor * 361);
        DebugLog.info("获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " +
                bl2 + " , " + bl3 + " , " + b2);
        DebugLog.info("启动—左家出牌" + leftOutX +
                "，右家出牌" + rightOutX +
                "，第一排top坐标" + firstRowTop +
                "，第二排top坐标" + secondRowTop +
                "，出牌宽" + outCardWidth +
                "，出牌高" + outCardHeight +
                "，右家第二排左坐标" + secondRowTop +
                "，检测出牌标识第一排" + secondRowTop +
                "，检测出牌标识第二排" + secondRowTop);
        DebugLog.event("参数", "左家出牌" + leftOutX +
                "，右家出牌" + rightOutX +
                "，第一排top坐标" + firstRowTop +
                "，第二排top坐标" + secondRowTop +
                "，出牌宽" + outCardWidth +
                "，出牌高" + outCardHeight +
                "，右家第二排左坐标" + secondRowTop +
                "，检测出牌标识第一排" + secondRowTop +
                "，检测出牌标识第二排" + secondRowTop);

        handLeftX = 32;
        AppReporter.register(gameName, this, MyApp.reportKey);
        DebugLog.event("记牌器已启动", "游戏名称：" + gameName + "，" + gameType);

        handTopLeftX = (int) (screenWidth / 1.445);
        handTopRightX = (int) (screenWidth / 1.290);
        rowY1 = (int) (screenHeight / 2.56);
        rowY2 = (int) (screenHeight / 2.37);
        tileSpacing = screenWidth / 80;
        handCenterX = (int) (screenWidth / 2.335);
        // A band 85 reference pixels above and below the middle of screenHeight, e.g. 960 ± 127 at
        // scale 1.5.
        centerBandTop = (int) (screenHeight / 2 - scaleFactor * 85);
        centerBandBottom = (int) (screenHeight / 2 + scaleFactor * 85);
        screenCenterY = screenHeight / 2;
        leftScanX = (int) (screenWidth / 1.16);
        rightScanX = (int) (screenWidth / 1.16);
        centerScanX = (int) (screenWidth / 1.136);
        // The overlays are built here, not in onCreate, so the handler and resetRound assume
        // onStartCommand has run before any message or rotation arrives.
        handTracker = new HandCardTracker(this);
        handTracker.setGameType(gameType);
        handTracker.init();
        tableState = new ControlPanel(this);
        tableState.init();
        leftPanel = new LeftPanel(this);
        leftPanel.init();
        rightPanel = new RightPanel(this);
        rightPanel.init();
        this.projectionManager = ((MyApp) getApplication()).getProjectionManager();
        this.resultCode = ((MyApp) getApplication()).getResultCode();
        this.projectionData = ((MyApp) getApplication()).getProjectionData();
        // Without a projection manager or a granted projection no reader is created, and the scan
        // loop exits at once because imageReader stays null.
        if (this.projectionManager != null) {
            this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.projectionData);
            if (this.mediaProjection != null) {
                // 横屏采集，宽高对调
                this.imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ocr",
                        screenHeight,
                        screenWidth,
                        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
        // Slot positions are reference coordinates scaled by the screen-width ratio using integer
        // arithmetic, e.g. 130 * 1080 / 720 = 195.
        leftSlotX = (130 * screenWidth) / referenceWidth; // 左牌这里下确定点
        rightSlotX = (110 * screenWidth) / referenceWidth;
        leftSlotY = (572 * screenWidth) / referenceWidth;
        rightSlotY = (698 * screenWidth) / referenceWidth;
        DebugLog.info("启动—" + gameName + "：类型—" + gameType);
        DebugLog.info("手机大小：宽—" + screenWidth + "，长—" + screenHeight + "，手牌位置：左—" + handLeftX + "，右—" + handRightX +
                "，上—" + handTopLeftX + "，右—" + handTopRightX +
                "出牌数据：宽—" + outCardWidth + "，高—" + outCardHeight +
                "，左家：左—" + leftOutX + "，上—" + firstRowTop +
                "，右家—" + rightOutX + "，右—" + secondRowTop);
        Intent intent2 = new Intent(this, JjService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("大家乐助手")
                .setContentText("正在运行中")
                .setSmallIcon(R.drawable.icon_app)
                .setContentIntent(pendingIntent).build();
        // 参数一：唯一的通知标识；参数二：通知消息。
        startForeground(123456, notification);
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * Scan task started on each switch to landscape; its fields keep state between frames of one
     * thread only.
     */
    class LeftHandScanner implements Runnable {// 左家扫描

        private boolean scanActive = false;
        private boolean loopRunning = false;
        private int retryCount = 0;
        private int idleCount = 0;
        private int emptyFrames = 0;
        private int maxScan = 0;
        /**
         * Last left-side text sent to the handler, used to avoid posting the same play twice.
         */
        private String lastLeftHand = "";
        /**
         * Previous recognition result; a play is posted only after two consecutive frames agree.
         */
        private String pendingLeftCards = "";

        /**
         * Decides whether the left player has cards on the table and, if so, finds how far the
         * white card strip reaches along the first row.
         */
        public void scanLeftHand(Bitmap bitmap) { // 左家检测出牌
            Bitmap enhance = imageProcessor.enhance(bitmap, 1.0f, 10.0f, 2.5f);// 补光
            Bitmap binarizedBmp = CardRecognizer.binarize(enhance);
            // The strip can run at most to the middle of the frame; at 1920 wide and leftOutX 499
            // that is 461 pixels.
            int i = (screenHeight / 2) - leftOutX; // 屏幕中间线 - 第一排出牌左边
            int leftPixel = binarizedBmp.getPixel(leftOutX, firstRowTop);// 获取出牌坐标第一个 Pixel
            String leftPixStr = Integer.toHexString(leftPixel);// 转16进制颜色

            String text = "";
            Log.e("左家 出牌", "检测中");
            // A near-white pixel (tolerance 22) at the strip's start after binarising means a card
            // is present there.
            boolean onlyNear = imageProcessor.isColorNear(0xFFFFFF, leftPixel, 22);
            if (onlyNear) { // 开始判断
                Log.e("左家 出牌", "识别中");
                Paint paint = new Paint();
                Rect startRect = new Rect(leftOutX, firstRowTop, rightOutX, firstRowTop + outCardHeight);
                Bitmap dstBmp = Bitmap.createBitmap(startRect.width(), startRect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(dstBmp);
                canvas.drawBitmap(binarizedBmp, startRect, new Rect(0, 0, dstBmp.getWidth(), dstBmp.getHeight()), paint);
                imageProcessor.saveDebug("0L_ing," + leftPixStr + "，", dstBmp);
                int offset = 0; // 开始扫描
                int lastOffset = 0;
                // Walks right along the first row while pixels stay white; offset ends at the
                // first non-white pixel, or at the limit if every pixel was white.
                for (int x = 0; x < i; x++) {
                    lastOffset = offset;
                    int currPixel = binarizedBmp.getPixel(leftOutX + offset, firstRowTop);
                    boolean isWhite = imageProcessor.isColorNear(0xFFFFFF, currPixel, 22);
                    if (isWhite) {
                        offset++;
                    } else {
                        break;
                    }
                }
                int endColor = binarizedBmp.getPixel(leftOutX + offset, scanRowY);// 判断 offset 结束色
                String endColorStr = Integer.toHexString(endColor);// 转16进制颜色
                // An offset of zero means no strip, and an offset reaching the limit means the
                // strip never ended before the middle, so neither case is recognised.
                if (offset != i && offset != 0) { // 是否有牌
                    this.recognizeSegment(binarizedBmp, leftOutX, offset, "左");
                }
                Log.e("左家 出牌", endColorStr + "，" + offset + "，" + lastOffset);
            } else {
                text = "" + leftPixStr;
                Log.e("左家没有 出牌", text);
            }
        }

        /**
         * Crops the strip of the given length from the first row, runs OCR on it and posts the
         * result once it is stable.
         */
        public void recognizeSegment(Bitmap sourceBitmp, int startX, int offset, String direction) {
            Paint paint = new Paint();
            // The crop is outCardHeight tall starting at firstRowTop, and offset wide starting at
            // startX.
            Rect startRect = new Rect(startX, firstRowTop, startX + offset, (firstRowTop + outCardHeight));
            Bitmap dstBmp = Bitmap.createBitmap(startRect.width(), startRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBmp);
            canvas.drawBitmap(sourceBitmp, startRect, new Rect(0, 0, dstBmp.getWidth(), dstBmp.getHeight()), paint);
            imageProcessor.saveDebug("左家 ," + offset + "，" + System.currentTimeMillis() + "s", dstBmp);
            // The crop is passed to the engine as JPEG bytes at compressQuality (100 by default).
            ocrEngine.a(imageProcessor.compressJpeg(dstBmp, compressQuality));
            String cardString = ocrEngine.getUTF8Text();// 识别结果
            String trim = imageProcessor.cleanText(cardString);
            DebugLog.debug("gogogoOcrService", "左家出牌" + cardString + "，" + "个数" + cardString.length());
            // The engine's result is cleared after every crop so the next call starts without
            // leftover text.
            ocrEngine.clear();
            dstBmp.recycle(); // 释放

            // 连续两次识别结果相同才发送
            if (this.pendingLeftCards.equals(trim)) {
                if (lastLeftHand.equals(trim)) {
                    Log.e("L222222：：" + trim, "bak:" + lastLeftHand);
                } else {
                    Log.i("gogogoOcrService", "原始左牌" + trim + "，个数：" + trim.length());
                    lastLeftHand = trim;
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = "left," + trim;
                    handler.sendMessage(message);
                }
            } else {
                this.pendingLeftCards = trim;
            }
            Log.e("—————————", startX + ", " + offset + ", " + firstRowTop);
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();// 获取当前线程名称
            // Runs until capturing turns false, a newer scan thread replaces it, or the reader is
            // gone. A frame is processed only when a new image is available.
            synchronized (scanLock) {
            // The lock is held for the whole loop, so a newly started scan thread waits here until
            // the old one sees it was replaced and exits.
            while (capturing && scanThread == Thread.currentThread()) {
                System.currentTimeMillis();
                if (imageReader == null) { // 检测 imageReader 是否存在
                    break;
                }
                // Returns null when no new frame has arrived, in which case the loop simply checks
                // again.
                Image image = imageReader.acquireLatestImage(); // 获取手机图像
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded past the visible width; with a 1280-wide frame, 4 bytes
                    // per pixel and a 5184-byte row stride the padding is 64 bytes, so the bitmap
                    // is made 1296 pixels wide to match the buffer layout.
                    int rowPadding = rowStride - pixelStride * screenHeight;
                    Bitmap bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    // The padded columns are cropped off so coordinates match the screen, and the
                    // image is closed so the reader can reuse its buffer.
                    Bitmap subBmp = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                    image.close();
                    int bmpWidth = subBmp.getWidth();
                    int bmpHeight = subBmp.getHeight();
                    imageProcessor.saveDebug("0dds，" + screenWidth + "，" + screenHeight + "，" + bmpWidth + "，" + bmpHeight, subBmp);
                    // Only the left player's strip is checked on each frame.
                    scanLeftHand(subBmp);
                    subBmp.recycle();
                }
            }
            }
            // Logged once the loop has ended and scanLock is released.
            Log.i("gogogoOcrService", name + " run: out");
        }


    }
}
