/*
 * Mirrors the screen through a MediaProjection into an ImageReader, and on a background thread
 * turns each frame into a Bitmap, then reads card faces from fixed screen regions with Tesseract
 * to keep a running count of unseen cards. The frame thread has three phases, held in
 * startHandPlay and gameStart: read the player's own hand, wait for the round to start, then watch
 * the right-hand player's plays, a two-joker marker and the bottom-card layer until the round
 * ends. Results go as Message objects (what 10000 for hand or bottom cards, 10001 for a play,
 * 10002 for round end) to a Handler built in onCreate, which updates cardsLeft and tells
 * CardController which cards to remove or show. onStartCommand must run before a landscape switch
 * starts the thread, because it computes every sampling coordinate and creates imageReader and
 * controller.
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
import android.view.WindowManager;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.service.card.CardHistory;
import com.ixtazo.mn.service.card.CardRecognizer;
import com.ixtazo.mn.ui.CardController;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class JjErService extends Service {

    /**
     * Created and initialised in onCreate, used only by the frame thread, and ended in onDestroy
     * after that thread has been joined.
     */
    private TessBaseAPI ocrEngine = null;
    private String dataPath;
    /**
     * Read in onStartCommand, and treated as the portrait width, because the capture surface is
     * screenHeight wide and screenWidth tall; in a frame, x runs from 0 to screenHeight and y from
     * 0 to screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Volatile so the frame thread sees a change on its next loop; it is also read and written
     * under the service lock along with frameThread.
     */
    private volatile boolean running = false;
    /**
     * Guarded by the service lock: set when a thread starts and cleared by the thread itself when
     * it leaves its loop.
     */
    private Thread frameThread = null;
    private CardRecognizer recognizer;
    private CardHistory history;
    private CardController controller;
    private String gameName;
    private String lastCardText = "";
    /**
     * Starts at totalCards and drops by one for every card value the handler passes to
     * controller.removeCard; round resets restore it, and isGameOver receives it.
     */
    private int cardsLeft = 37;
    private int totalCards = 37;
    private int gameType = 0;
    private Handler handler;
    private String playedText = "";
    /**
     * Null until the first hand message arrives; once set, a later 10000 message is treated as the
     * hand plus bottom cards and only the difference is counted.
     */
    private ArrayList<Integer> handCards = null;
    /**
     * Design resolution that the pixel constants below are scaled from.
     */
    private int designWidth = 720;
    private int designHeight = 1280;
    private int handLengthMin = 18;
    private int handCapacity = 100;
    private int resultCode;
    private Intent data;
    /**
     * Set by cx when the bottom-card layer is gone while startHandPlay is true; it gates the
     * isGameOver check, and pcd clears it when a round starts.
     */
    private boolean bcg = false;
    /**
     * Phase flags for the frame thread: false/false reads the hand, true/false waits for the round
     * start, true/true watches plays.
     */
    private boolean startHandPlay = false;
    private boolean gameStart = false;
    private int p1Rcount = 0;
    private int leftY = 0;
    private boolean p1L = true;
    private boolean p1R = true;
    /**
     * Reference table colour; colorMatches compares sampled pixels against it with a tolerance of
     * 16 or 22.
     */
    private int bgColor = 15131875;


    //设定采样区域
    private int handLeft = 0;
    /**
     * handLeft and handRight are x bounds of the hand crop, written by findseldcard once it finds
     * the table colour on both sides.
     */
    private int handRight = 0;
    /**
     * Rows of the hand band, as fractions of screenWidth; with screenWidth 1080, handTop is 773
     * and handBottom is 867.
     */
    private int handTop = 0;
    private int handBottom = 0;
    private int centerLeft = 0;
    private int centerRight = 0;
    private int edgeMargin = 0;
    /**
     * The center values are pixel positions handed unchanged to recognizer.isGameOver.
     */
    private int centerA = 0;
    private int centerB = 0;
    private int centerY = 0;
    private int centerC = 0;
    private int centerD = 0;
    private int centerE = 0;

    //王炸检测
    private int kw1 = 0;
    /**
     * Sample coordinates for bomb, scaled from the 720 design width with integer arithmetic; with
     * screenWidth 1080, kw1 is 195 and kw3 is 858.
     */
    private int kw3 = 0;
    private int kw2 = 0;
    private int kw4 = 0;
    private int kw5 = 0;

    /**
     * Set once a joker is seen in a hand or a play, or by bomb; it stops further bomb checks until
     * the round-end message clears it.
     */
    private boolean gameOver = false;
    /**
     * Binarize threshold used for play crops; the hand crop uses 100.
     */
    private int ocrT = 150;
    private int ocrMargin = 20;
    /**
     * Pixel multiplier chosen in onStartCommand from the screen size.
     */
    private double scale = 1;
    private double average = 1;

    /**
     * Coordinates for reading played cards: p1Ltop is the row that is scanned and cropped, ltopA
     * and pxc are passed as the second-row position, and pxc is screenHeight minus p1Lleft minus
     * 399 scaled pixels.
     */
    private int p1Lleft = 0;
    private int p1Lright = 0;
    private int pxc = 0;
    private int p1Ltop = 0;
    private int ltopA = 0;
    private int p1Lbottom = 0;
    private int ltopB = 0;
    /**
     * Width of one played card; dfsd divides a span by it to get a card count.
     */
    private int ltopC = 0;
    /**
     * Height of every play crop, scaled by the width ratio p1 rather than by scale.
     */
    private int ltopW = 0;
    private int centerRow = 0;

    /**
     * Returns the phase flags, hand and count to their starting state and redraws the overlay;
     * unlike the 10002 handler it leaves playedText, gameOver, p1L and p1R as they are.
     */
    public void resetRound() {
        gameStart = false;
        startHandPlay = false;
        handCards = null;
        cardsLeft = totalCards;
        // controller is created in onStartCommand, so this relies on that having run first.
        controller.reset(gameType);

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only ever started.
        return null;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A switch to landscape starts a frame thread unless one is still running. A thread exits
        // only when running turns false or imageReader is null.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Taking the lock here pairs with the check at the top of run, so a thread that is
            // still looping is reused and not duplicated.
            synchronized (this) {
                running = true;
                if (frameThread == null) {
                    frameThread = new Thread(new FrameProcessor(), "ocr");
                    frameThread.start();
                }
            }

        } else {
            // Setting running to false is enough to stop the thread: it exits at its next loop
            // check and clears frameThread itself.
            running = false;
            resetRound();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        recognizer = new CardRecognizer();
        history = new CardHistory();

        // A Handler built without a Looper uses the calling thread's, which is the main thread
        // here, so every count update runs there one message at a time.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // For an 18 or 19 character string, any character after an 'E' is skipped, so
                    // "3E5" gives values only for '3' and 'E'; any other length maps every
                    // character.
                    case 10000://手牌与底牌
                        String s = (String) msg.obj;
                        char[] sc = s.toCharArray();
                        int l = sc.length;
                        ArrayList<Integer> al = new ArrayList<>();
                        if (l == 18 || l == 19) {
                            for (int i = 0; i < l; i++) {
                                al.add(recognizer.cardValue(sc[i]));
                                if (sc[i] == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (char c : sc) {
                                al.add(recognizer.cardValue(c));
                            }
                        }
                        // An empty reading changes nothing, and handCards stays as it was.
                        if (al.size() == 0) {
                            return false;
                        }
                        String res = "";


                        // The first reading is the player's own hand: each card is removed from
                        // the counter and cardsLeft drops once per card.
                        if (handCards == null) {
                            handCards = al;
                            for (int t : al) {
                                res += t + " ";
                                controller.removeCard(t);
                                cardsLeft -= 1;
                            }
                            DebugLog.write("：getSelfCARD:::" + res + ", " + al.size());
                            DebugLog.debug("gogogoOcrService", "手牌：" + res + "," + al.size());
                        } else {
                            // A later reading includes the hand, so one match per hand card is
                            // removed from al, leaving the new cards: hand [3,3,5] and reading
                            // [3,3,5,7,9] leave [7,9], and because only one match is removed per
                            // hand card, duplicates are counted correctly.
                            for (int i = 0; i < handCards.size(); i++) {
                                int tmp = handCards.get(i);
                                for (int j = 0; j < al.size(); j++) {
                                    if (tmp == al.get(j)) {
                                        al.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int t : al) {
                                res += t + " ";
                                controller.removeCard(t);
                                cardsLeft -= 1;
                            }
                            DebugLog.debug("gogogoOcrService", "底牌" + res);
                        }
                        break;
                    // obj has the form "position,cards", and info is everything after the first
                    // comma.
                    case 10001://出牌
                        String obj = (String) msg.obj;
                        String info = obj.substring(obj.indexOf(",") + 1);
                        DebugLog.debug("gogogoOcrService", "牌值::" + info);
                        // Collects every played character of the round for the round-end log line.
                        playedText += info;
                        char[] sa = info.toCharArray();
                        ArrayList<Integer> als = new ArrayList<>();
                        for (char c : sa) {
                            als.add(recognizer.cardValue(c));
                        }
                        String res1 = "";
                        for (int t : als) {
                            res1 += t + " ";
                            controller.removeCard(t);
                            cardsLeft -= 1;
                        }
                        String obj2 = (String) msg.obj;
                        String position = obj2.substring(0, obj2.indexOf(","));
                        char[] sb = info.toCharArray();
                        ArrayList<String> alStr = new ArrayList<>();
                        for (char c : sb) {
                            alStr.add(recognizer.cardName(c));
                        }
                        String res2 = "";
                        for (String t : alStr) {
                            res2 += t;
                        }
                        DebugLog.write("：出牌—" + res1 + "，剩余：" + cardsLeft);
                        // Only a play tagged "right" is drawn on the overlay; plscard and bomb
                        // both send that tag.
                        if (position.equals("right")) {
                            controller.showPlayed(res2, "right");
                        }
                        // A joker in a play marks gameOver, which stops the bomb check for the
                        // rest of the round.
                        if (info.indexOf("王") != -1 || info.indexOf("E") != -1) {
                            gameOver = true;
                            Log.e("gogogoOcrService", "找到王");
                        }
                        DebugLog.debug("gogogoOcrService", "" + position + "?出牌：" + res2 + " ，剩余：" + cardsLeft);
                        break;
                    // Round end resets the phases, hand, count, played log and joker flag, and
                    // redraws the overlay, so the thread goes back to reading a hand.
                    case 10002://游戏结束
                        DebugLog.write("：牌结束啦， 出牌：" + playedText.length() + "，" + playedText + "\n");
                        DebugLog.debug("gogogoOcrService", "牌结束啦:: " + playedText.length() + "，" + playedText);
                        startHandPlay = gameStart = false;
                        p1L = p1R = true;
                        handCards = null;
                        cardsLeft = totalCards;
                        playedText = "";
                        gameOver = false;
                        controller.reset(gameType);
                        break;
                    // Only logs.
                    case 10003:
                        DebugLog.debug("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                return false;
            }
        });
        // Loads the recognition data for the named language from dataPath; this must happen before
        // the frame thread calls into ocrEngine.
        dataPath = AppPaths.ocrDataPath;
        ocrEngine = new TessBaseAPI();
        ocrEngine.init(dataPath, "djljj");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Thread t;
        // running is cleared and the thread reference read under the lock, but the join happens
        // outside it, because run takes the same lock on every loop and would never finish if this
        // thread held it.
        synchronized (this) {
            running = false;
            t = frameThread;
        }
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Closed only after the join, so the frame thread cannot be inside acquireLatestImage or
        // OCR when these are released.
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
        controller.dismiss();
        Log.e("gogogoOcrService", "服务关闭");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a redelivered or restarted start the extras supply gameName; a null intent leaves the
        // earlier value.
        if (intent != null) {
            intent.getExtras();
            gameName = intent.getStringExtra("exec");
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowsManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include system bar areas, so the sizes match what the projection captures.
        windowsManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.densityDpi;


        // 获取分辨率比值(高/宽)
        double j = (double) screenHeight / screenWidth;
        //取小数点后三位
        BigDecimal b1 = new BigDecimal(j);
        double b2 = b1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        // 获取高度比值，宽度比值(当前高度/1280，当前宽度/720)
        double p2 = (double) screenHeight / designHeight;
        double p1 = (double) screenWidth / designWidth;

        // 缩放比例的问题
        if (p2 == p1 && b2 == 1.778) {
            scale = p1;
        } else {
            // Other shapes are bucketed by width: 1080x2340 gives p2 1.828 and p1 1.5, which are
            // unequal, so the width bucket gives 1.5; a width under 720 matches no bucket and
            // leaves scale as it was.
            if (screenWidth < 1080 && screenWidth >= 720) {
                scale = 1;//比例
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scale = 1.5;//比例
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scale = 2;//比例
            } else if (screenWidth >= 2160) {
                scale = 3;//比例
            }
        }

        // With scale 1.5 and screenHeight 1920, p1Lleft is 277 and p1Lright is 1920 - 277 - 58 =
        // 1585.
        p1Lleft = (int) (185 * scale);
        p1Lright = screenHeight - (int) (185 * scale) - (int) (39 * scale);
        p1Ltop = (int) (screenWidth / 6.8);
        p1Lbottom = (int) (screenWidth / 4.5);
        ltopA = (int) (screenWidth / 3.97);
        ltopB = (int) (screenWidth / 2.302);
        ltopC = (int) (43 * scale);
        ltopW = (int) (45 * p1);
        pxc = screenHeight - p1Lleft - (int) (399 * scale);
        // Starting value only; findseldcard replaces it with the measured left edge of the hand.
        handLeft = 32;
        AppReporter.report(gameName, this, MyApp.appInfo);
        handTop = (int) (screenWidth / 1.396);
        handBottom = (int) (screenWidth / 1.245);
        centerLeft = (int) (screenHeight / 2.56);
        centerRight = (int) (screenHeight / 2.37);
        edgeMargin = screenWidth / 80;
        centerRow = (int) (screenWidth / 2.335);
        centerA = (int) (screenHeight / 2 - 85 * scale);
        centerB = (int) (screenHeight / 2 + 85 * scale);
        centerY = screenHeight / 2;
        centerC = (int) (screenWidth / 1.16);
        centerD = (int) (screenWidth / 1.16);
        centerE = (int) (screenWidth / 1.136);
        // Created here, so handler messages and resetRound depend on this start having happened.
        controller = new CardController(this);
        controller.reset(gameType);
        controller.show();

        // The projection permission result is kept by the application; if the manager or
        // projection is missing, imageReader stays null and the frame thread exits on its first
        // loop.
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        data = ((MyApp) getApplication()).getResultData();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                // Landscape-sized RGBA surface that holds at most two images; the frame thread
                // takes only the newest and closes it after copying.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth,
                        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
        //判断王的标识
        kw1 = (int) (130 * screenWidth / designWidth);
        kw2 = (int) (110 * screenWidth / designWidth);
        kw2 = (int) (140 * screenWidth / designWidth);
        kw3 = (int) (572 * screenWidth / designWidth);
        kw4 = (int) (698 * screenWidth / designWidth);
        // Logs the computed sizes and coordinates.
        DebugLog.write("启动—" + gameName + "：类型—" + gameType + "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + p2 + " , " + p1 + " , " + b2);
        DebugLog.record("记牌器已启动", "游戏名称：" + gameName + "，" + gameType);
        DebugLog.record("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + p2 + " , " + p1 + " , " + b2 + " , " + j + "分辨率测试,比值：" + scale);
        DebugLog.record("参数", "左家出牌" + p1Lleft + "，右家出牌" + p1Lright + "，第一排top坐标" + p1Ltop + "，第二排top坐标" + ltopA + "，出牌宽" + ltopC + "，出牌高" + ltopW + "，右家第二排左坐标" + ltopA + "，检测出牌标识第一排" + ltopA + "，检测出牌标识第二排" + ltopA);

        // The notification's tap target.
        Intent nfIntent = new Intent(this, JjService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);

        Notification notification =
                new Notification.Builder(this)
                        .setContentTitle("大家乐助手")
                        .setContentText("正在运行中")
                        .setSmallIcon(R.drawable.icon_app)
                        .setContentIntent(pendingIntent)
                        .build();

        // Runs as a foreground service with a fixed notification id.
        startForeground(123456, notification);

        // Asks the system to restart the service with the same intent if it is killed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the "ocr" thread: each loop grabs the newest frame and dispatches it to the phase
     * handlers. It only posts Messages for count changes and never touches the counter directly.
     */
    class FrameProcessor implements Runnable {
        private int bombColor = 16701451;
        private int cardColorA = 16771078;
        private int cardColorB = 16771078;
        private int redColor = 16711680;
        private int orangeColor = 16746376;
        private boolean ra = false;
        private boolean rb = false;

        private int index1 = 0;
        private int index2 = 0;
        private int lastSpan = 0;
        private int index3 = 0;

        private int rbColor = 13354948;
        private int rcColor = 10855071;
        private int rdColor = 16777215;

        /**
         * ra2res holds the last right-hand reading and ra7g the last one sent, and together they
         * debounce plscard.
         */
        private String ra7g = "";
        private String ra7gFlag = "";
        private String ra2res = "";

        /**
         * Finds the hand's horizontal extent on the row at screenWidth / 1.263, crops the hand
         * band, runs OCR and, when the length looks like a hand, posts it as a 10000 message and
         * moves to the next phase.
         */
        private void findseldcard(Bitmap bitmap) {
            try {
                int row = (int) (screenWidth / 1.263);//传入位置
                int i = 0;
                int j = 0;
                int leftbg;
                int rightbg;
                // 从两侧同时向内扫描，找到背景色的位置
                while (true) {
                    if (i >= screenHeight) {
                        leftbg = 0;
                        rightbg = 0;
                        break;
                    }
                    if (recognizer.colorMatches(bgColor, bitmap.getPixel(i, row), 16)
                            && recognizer.colorMatches(bgColor, bitmap.getPixel(screenHeight - j, row), 16)) {
                        leftbg = i;
                        rightbg = j;
                        break;
                    }
                    i++;
                    j++;
                }
                int d = leftbg + rightbg;

                // The margins must be under half the width and at least a third of it on each
                // pass: with screenHeight 1920 and a match at 200, d is 400 and d2 is 4, so the
                // crop spans 200 to 1720; a match at 400 gives d2 2 and the frame is skipped.
                if (d < screenHeight / 2 && d > 0) {
                    int d2 = (screenHeight / d);
                    DebugLog.write("\n" + DebugLog.time() + "：findseldcard：" + "::::" + i + "::::" + j + "::::" + leftbg
                            + "::::" + rightbg + "::::" + d + "::::" + d2);
                    if (i == leftbg && j == rightbg && d2 >= 3) {
                        handLeft = i;
                        handRight = screenHeight - i;
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                Rect mSrcRect = new Rect(handLeft, handTop, handRight, handBottom);
                Paint mPaint = new Paint();

                Bitmap mBitmap = Bitmap.createBitmap(mSrcRect.width(), mSrcRect.height(), Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(mBitmap);
                Rect dstRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());


                mCanvas.drawBitmap(bitmap, mSrcRect, dstRect, mPaint);

                CardRecognizer.saveDebugImage("000CARD_s", mBitmap);

                // The crop is binarized at threshold 100 before OCR, and the engine is cleared
                // after reading so the next crop starts fresh.
                ocrEngine.setImage(recognizer.binarize(mBitmap, 100));
                String text = ocrEngine.getUTF8Text();
                DebugLog.debug("gogogoOcrService", "原始手牌" + text + "，个数" + text.length());
                ocrEngine.clear();
                mBitmap.recycle();

                // Only readings of 17 to 20 characters are treated as a hand.
                if (text.length() <= 16 || text.length() >= 21) {
                    return;
                }
                if (text.length() < 20 && text.length() > 17) {
                    lastCardText = text;
                    if (text.indexOf("E") != -1) {
                        // String.replace removes every occurrence of that character, not only the
                        // one at index 1.
                        String a1 = text.substring(1, 2);
                        if (a1.equals("2") || a1.equals("3") || a1.equals("4")) {
                            text = text.replace(a1, "");
                        }
                    }
                }
                if (text.indexOf("王") != -1 || text.indexOf("E") != -1) {
                    gameOver = true;
                    Log.e("gogogoOcrService", "找到王");
                }
                // Set before posting, so the next frame goes to pcd and does not read the same
                // hand again.
                startHandPlay = true;
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = text;
                handler.sendMessage(msg);

            } catch (Exception e) {
                DebugLog.write("\n" + DebugLog.time() + "：findseldcardError：" + e);
                Log.e("抓取手牌", "：：异常：" + e + "，" + handLeft + "," + handRight);
            }
        }

        /**
         * Watches for the round start while the hand is known: if neither hand-edge sample shows
         * the table colour, the round is treated as abandoned and reset.
         */
        private void pcd(Bitmap bitmap, int back, int backw, int back2, int backw2) {
            // 两处都不是背景色时本局流局
            int bac = bitmap.getPixel(back, back2);
            int baw = bitmap.getPixel(backw, backw2);
            if (!recognizer.colorMatches(bgColor, bac, 16) && !recognizer.colorMatches(bgColor, baw, 16)) {
                Log.i("gogogoOcrService", "流局");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
                return;
            }
            // With 1920x1080, the samples fall at (32,36), (32,81), (112,36) and (206,36); any
            // matching pair counts as the start marker.
            int sbw = screenWidth / 30;
            int sbw2 = (int) (screenWidth / 13.3);
            int tw = screenHeight / 60;
            int tw2 = screenHeight / 17;
            int tw3 = (int) (screenHeight / 9.3);

            int b2c = bitmap.getPixel(tw, sbw);
            int b2cc = bitmap.getPixel(tw, sbw2);
            int b2cw = bitmap.getPixel(tw2, sbw);
            int b2cw3 = bitmap.getPixel(tw3, sbw);
            int f1 = 0;
            int f2 = 0;
            int f3 = 0;
            if (recognizer.colorMatches(15985628, b2c, 22) && recognizer.colorMatches(15985628, b2cc, 22)) {
                f1 = 1;
            }
            if (recognizer.colorMatches(15985628, b2c, 22) && recognizer.colorMatches(15985628, b2cw, 22)) {
                f2 = 1;
            }
            if (recognizer.colorMatches(15985628, b2cw, 22) && recognizer.colorMatches(15985628, b2cw3, 22)) {
                f3 = 1;
            }
            // 左上角出现底牌区域，游戏开始
            if (f1 != 0 || f2 != 0 || f3 != 0) {
                // Clearing startHandPlay after the 1 s pause sends the next frame back to
                // findseldcard while gameStart stays true, so the hand is read again with the
                // bottom cards added and the handler counts only those extras.
                gameStart = true;
                try {
                    Thread.sleep(1000);
                    startHandPlay = false;
                    bcg = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * decWidth is the expected number of cards in the first row. Its crop runs from back to
         * backw horizontally and covers ltopW rows from back2. The second row is read only when
         * the first was accepted and decWidth2w is at least 1.
         */
        private void plscard(Bitmap bitmap, int decWidth, int back, int backw, int back2, int decWidth2w, int back2w, int backw2w, int backw2) {
            String text = "";
            Paint mPaint = new Paint();
            Rect mSrcRect;
            Rect dstRect;
            p1R = false;
            // First-row crop: from back to backw across, ltopW rows down from back2.
            mSrcRect = new Rect(back, back2, backw, back2 + ltopW);
            if (!p1R) {
                try {
                    Bitmap mBitmap = Bitmap.createBitmap(mSrcRect.width(), mSrcRect.height(), Bitmap.Config.ARGB_8888);

                    Canvas mCanvas = new Canvas(mBitmap);
                    dstRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

                    mCanvas.drawBitmap(bitmap, mSrcRect, dstRect, mPaint);

                    CardRecognizer.saveDebugImage("R1_bing，", mBitmap);

                    ocrEngine.setImage(recognizer.binarize(mBitmap, ocrT));
                    String ocrText = ocrEngine.getUTF8Text();
                    String res = recognizer.filterText(ocrText);
                    // For a single expected card, a reading with a newline, "3B" or "CB" becomes
                    // "E", and exactly "83" is dropped.
                    if (decWidth == 1) {
                        if (res.contains("\n") || res.contains("3B") || res.contains("CB")) {
                            res = "E";
                        } else if (res.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            res = "";

                        }
                    }
                    // Keeps the rightmost decWidth characters: with decWidth 3, "5789" becomes
                    // "789".
                    if (res.length() > decWidth) {
                        res = res.substring(res.length() - decWidth, res.length());
                    }
                    boolean valid = recognizer.isValidCards(res);
                    if (!valid) {
                        Log.w("gogogoOcrService", "第一排错误右牌::" + res);
                        p1R = false;
                    } else {
                        text = "" + res;
                        p1R = true;
                    }
                    ocrEngine.clear();
                    mBitmap.recycle();
                } catch (Exception e) {
                    Log.e("gogogoOcrService", "异常右派::" + decWidth + "，" + e);
                }
                if (decWidth2w >= 1 && p1R) {
                    p1R = false;
                    mSrcRect = new Rect(back2w, backw2, backw2w, backw2 + ltopW);
                    // The second row is read only when the pixel ltopC to the right of its left
                    // edge and 8 rows down shows the table colour.
                    int dor = bitmap.getPixel(ltopC + back2w, backw2 + 8);
                    //玩家出牌
                    if (recognizer.colorMatches(bgColor, dor, 16)) {
                        try {
                            Bitmap mBitmap = Bitmap.createBitmap(mSrcRect.width(), mSrcRect.height(), Bitmap.Config.ARGB_8888);

                            Canvas mCanvas = new Canvas(mBitmap);
                            dstRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

                            mCanvas.drawBitmap(bitmap, mSrcRect, dstRect, mPaint);

                            CardRecognizer.saveDebugImage("R2_ing" + backw2w + "，" + System.currentTimeMillis(), mBitmap);

                            ocrEngine.setImage(recognizer.binarize(mBitmap, ocrT));

                            String text1 = ocrEngine.getUTF8Text();
                            String res1 = recognizer.filterText(text1);
                            if (decWidth2w == 1) {
                                if (res1.contains("\n") || res1.contains("3B")) {
                                    res1 = "E";
                                } else if (res1.equals("83")) {
                                    Log.i("gogogoOcrService", "83牌废弃");
                                    res1 = "";

                                }
                            }
                            // The second row keeps its leftmost characters and must come to
                            // exactly decWidth2w valid cards to be accepted.
                            if (res1.length() > decWidth2w) {
                                res1 = res1.substring(0, decWidth2w);
                            }
                            Log.e("gogogoOcrService", "" + !recognizer.isValidCards(res1));
                            if (res1.length() == decWidth2w && recognizer.isValidCards(res1)) {
                                text += res1;
                                p1R = true;
                            } else {
                                p1R = false;
                            }
                            ocrEngine.clear();
                            mBitmap.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoOcrService", "第二排异常右派::" + decWidth2w + "，" + e);
                        }
                    } else {
                        // Without that colour, the second row only saves debug images, and the
                        // first-row text alone is still sent.
                        p1R = true;
                        Bitmap mBitmap = Bitmap.createBitmap(mSrcRect.width(), mSrcRect.height(), Bitmap.Config.ARGB_8888);
                        Canvas mCanvas = new Canvas(mBitmap);
                        dstRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

                        mCanvas.drawBitmap(bitmap, mSrcRect, dstRect, mPaint);
                        CardRecognizer.saveDebugImage("R2s_ing" + backw2w + "，" + System.currentTimeMillis(), mBitmap);
                        CardRecognizer.saveDebugImage("R2s_ing" + back2w + "，" + System.currentTimeMillis() + "a", bitmap);
                        DebugLog.write("：R2::" + mSrcRect.width() + "，" + mSrcRect.height() + decWidth2w + "，" + Integer.toHexString(bitmap.getPixel(ltopC + backw2w, backw2)));
                        Log.e("gogogoOcrService", "R2::" + mSrcRect.width() + "," + mSrcRect.height() + "，" + decWidth2w + "，" + bitmap.getPixel(ltopC + backw2w, backw2));
                    }
                }
            }

            // 连续两帧结果相同且与上次发送的不同时才发送
            if (p1R) {
                // A new reading is stored first and sent only when the next frame repeats it and
                // it differs from the last one sent: frames "55", "55", "55" store, send, then
                // skip.
                if (!ra2res.equals(text)) {
                    ra2res = text;
                } else if (ra7g.equals(text)) {
                    return;
                } else {
                    Log.i("gogogoOcrService", "原始右牌" + text + "，个数：" + text.length());
                    ra7g = text;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = "right," + text;
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * Checks three fixed pixels for the two-joker marker; a match posts "right,EE", which the
         * handler counts as two cards, and sets gameOver so it fires once.
         */
        private void bomb(Bitmap bitmap) {

            int lt1 = bitmap.getPixel(kw3, kw1);
            int lt2 = bitmap.getPixel(kw4, kw2);
            int lt3 = bitmap.getPixel(kw4, kw5);

            boolean lefta = recognizer.colorMatches(bombColor, lt1, 16) && recognizer.colorMatches(cardColorA, lt2, 16) && !gameOver;
            boolean leftb = recognizer.colorMatches(bombColor, lt1, 16) && recognizer.colorMatches(cardColorA, lt3, 16) && !gameOver;


            if (lefta || leftb) {
                Log.e("gogogoOcrService", "王炸 ");
                String pos = "right" + "," + "EE";
                gameOver = true;
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = pos;
                handler.sendMessage(msg);
            }
        }

        /**
         * Only the third pair of the start-marker samples decides here: once it no longer matches
         * after the hand is read, bcg is set and the round-end check is allowed.
         */
        private void cx(Bitmap bitmap, int back, int backw, int back2, int backw2) {
            //用于检测底牌层是否消失
            int sbw = screenWidth / 30;
            int sbw2 = (int) (screenWidth / 13.3);
            int tw = screenHeight / 60;
            int tw2 = screenHeight / 17;
            int tw3 = (int) (screenHeight / 9.3);

            int b2c = bitmap.getPixel(tw, sbw);
            int b2cc = bitmap.getPixel(tw, sbw2);
            int b2cw = bitmap.getPixel(tw2, sbw);
            int b2cw3 = bitmap.getPixel(tw3, sbw);
            if (recognizer.colorMatches(15985628, b2c, 22)) {
                recognizer.colorMatches(15985628, b2cc, 22);
            }
            if (recognizer.colorMatches(15985628, b2c, 22)) {
                recognizer.colorMatches(15985628, b2cw, 22);
            }
            int f3 = recognizer.colorMatches(15985628, b2cw, 22) && recognizer.colorMatches(15985628, b2cw3, 22) ? 1 : 0;

            if (f3 == 0 && startHandPlay) {
                bcg = true;
                Log.e("底牌", "底牌层消失");
            }

        }

        /**
         * Reads the right-hand player's played cards when the center of row p1Ltop shows the table
         * colour, scanning inward from both sides to find how wide the played cards are.
         */
        private void dfsd(Bitmap bitmap) {
            Bitmap adjusted = recognizer.adjustImage(bitmap, 1.0F, 15.0F, 2.5F);
            try {
                int centerX = screenHeight / 2;
                int leftEdge = p1Lleft;
                if (recognizer.colorMatches(bgColor, bitmap.getPixel(screenHeight / 2, p1Ltop), 22)) {
                    int bgl = 0;
                    int bgr = 0;
                    while (true) {
                        if (bgl >= screenHeight) {
                            bgr = 0;
                            bgl = 0;
                            break;
                        }
                        if (recognizer.colorMatches(bgColor, bitmap.getPixel(bgl, p1Ltop), 16)
                                && recognizer.colorMatches(bgColor, bitmap.getPixel(screenHeight - bgr, p1Ltop), 16)) {
                            break;
                        }
                        bgl++;
                        bgr++;
                    }
                    int d = bgr + bgl;
                    // With ltopC 64 on a 1920-wide frame, margins of 800 give d 1600, so plscard
                    // expects (1920 - 1600) / 64 - 1 = 4 cards, cropped from 800 to 1120;
                    // decWidth2w is 0, so no second row is read.
                    if (d > ltopC && d < screenHeight - ltopC) {
                        // 宽度连续两帧一致后再识别
                        if (lastSpan != d) {
                            lastSpan = d;
                        } else {
                            plscard(bitmap, (screenHeight - d) / ltopC - 1, bgl, screenHeight - bgl, p1Ltop,
                                    0, pxc, pxc + 0, ltopA);
                        }
                    }
                }
            } catch (Exception e) {
                // 识别失败时跳过这一帧
            }
            adjusted.recycle();
        }

        @Override
        public void run() {

            // The name is kept only for the exit log.
            String name = Thread.currentThread().getName();
            while (true) {
                // Checked under the service lock so it lines up with onConfigurationChanged and
                // onDestroy.
                synchronized (JjErService.this) {
                    if (!running) {
                        frameThread = null;
                        break;
                    }
                }
                try {
                    long start = System.currentTimeMillis();
                    // With no capture surface the loop ends at once; the frameThread clear below
                    // still runs.
                    if (imageReader == null) {
                        break;
                    }
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // A row in the buffer can be longer than the image: with width 1920,
                        // pixelStride 4 and rowStride 7744, the padding is 64 bytes, so the bitmap
                        // is made 1936 wide and then cropped back to 1920.
                        int rowPadding = rowStride - pixelStride * screenHeight;

                        Bitmap bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                        // Closing returns the buffer to the reader, which holds only two images.
                        image.close();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();


                        // Each frame runs exactly one phase, picked by startHandPlay and gameStart
                        // in that order.
                        if (startHandPlay == false) {
                            findseldcard(bitmap);
                        } else if (gameStart == false) {
                            pcd(bitmap, handLeft, handRight, handTop, handTop);
                        } else {
                            //王检测
                            if (!gameOver) {
                                bomb(bitmap);
                            }

                            //底牌检测
                            cx(bitmap, handLeft, handRight, handTop, handTop);
                            //右牌检测
                            dfsd(bitmap);

                            // Round end is checked only after the bottom-card layer is gone; the 1
                            // s pause before posting keeps the next frame from firing the check
                            // again right away.
                            if (bcg && recognizer.isGameOver(bitmap, centerA, centerC, centerB, centerD, centerY, centerE, height, width, scale, cardsLeft, bgColor)) {
                                Log.e("gogogoOcrService", "gameOver = ");
                                Thread.sleep(1000);
                                Message msg = Message.obtain();
                                msg.what = 10002;
                                handler.sendMessage(msg);
                            }

                        }
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            synchronized (JjErService.this) {
                // Cleared only when the field still refers to this thread, so a thread started
                // later is not unregistered.
                if (frameThread == Thread.currentThread()) {
                    frameThread = null;
                }
            }
            Log.i("gogogoOcrService", name + " run: out");
        }
    }
}
