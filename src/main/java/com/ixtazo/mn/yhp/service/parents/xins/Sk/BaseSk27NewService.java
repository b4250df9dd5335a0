/*
 * A background service that mirrors the screen, reads card strings out of it and keeps a running
 * tally of a 108-card game in overlay views. Callers grab frames with captureBitmap after
 * initProjection and pass recognized text to recordSelfCards, recordOpponentCards or
 * recordTableCard. Those methods accept a string only after it has been seen on several
 * consecutive calls, then post a Message to the Handler built in initHandler. The handler's
 * callback updates counts, played cards and the views. onStartCommand must run first, because it
 * creates the views, helpers and handler that every later call uses, and checkGameOver or handler
 * message 10002 resets the round.
 */
package com.ixtazo.mn.yhp.service.parents.xins.Sk;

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
import com.ixtazo.ocr.activity.app.RunningPrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class BaseSk27NewService extends Service {
    private String tag = "BaseSk27NewService";
    private Intent projectionIntent;
    private int resultCode;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private int screenWidth, screenHeight, screenDensity;


    /**
     * Each alias points at a shared queue in BitmapQueues, so clearing one here also empties it
     * for every other holder. The numbers are not matched one to one: queue3 is
     * BitmapQueues.queue4, queue4 is queue5 and queue5 is queue3, and the same kind of crossing
     * holds for queue7 and queue8.
     */
    protected static Queue<Bitmap> queue1 = BitmapQueues.queue1;
    protected static Queue<Bitmap> queue2 = BitmapQueues.queue2;
    protected static Queue<Bitmap> queue3 = BitmapQueues.queue4;

    protected static Queue<Bitmap> queue4 = BitmapQueues.queue5;
    protected static Queue<Bitmap> queue5 = BitmapQueues.queue3;
    protected static Queue<Bitmap> queue6 = BitmapQueues.queue6;

    protected static Queue<Bitmap> queue7 = BitmapQueues.queue8;
    protected static Queue<Bitmap> queue8 = BitmapQueues.queue7;
    protected static Queue<Bitmap> queue9 = BitmapQueues.queue9;

    protected static Queue<Bitmap> queue10 = BitmapQueues.queue10;
    protected static Queue<Bitmap> queue11 = BitmapQueues.queue11;

    protected static Queue<Bitmap> queue13 = BitmapQueues.queue13;
    protected static Queue<Bitmap> queue12 = BitmapQueues.queue12;

    private BitmapEdgeScanner edgeScanner;
    private CardCounterView2 counterView;
    private FourLeftCardView leftCardView;
    private VoutFourRightView rightCardView;


    protected static Queue<Bitmap> queue14 = BitmapQueues.queue14;
    /* The children's names: hand frames before the round, full frames in it, and their copies. */
    protected static Queue<Bitmap> cardQueue = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap> mainQueue = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap> copyQueue = BitmapQueues.havespQueue;
    private Context appContext;

    /**
     * totalCards is the full deck size that remainingCards is reset to at each round boundary;
     * roundCounter is only ever reset to zero in the shown code.
     */
    private int totalCards = 108, roundCounter = 0, gameType = 1, extraCounter = 0, colorValue1 = 15131875, colorValue2 = 16777215;
    /**
     * Decremented once for every card value counted in handler messages 10000, 9999 and 10001, so
     * it reaches 0 when 108 cards have been counted.
     */
    protected int remainingCards = 108;
    protected double scaleY = 0, scaleX = 0;
    /**
     * playedCards accumulates every table string accepted through message 10001; myHand and
     * opponentHand hold the last accepted hand strings.
     */
    private String execValue, gameDate, playedCards = "", pendingText = "", myHand = "", opponentHand = "";
    /**
     * Each position has three strings: Candidate holds the first sighting, Last the second
     * matching sighting, and Snap the value most recently accepted, which blocks re-reporting the
     * same string.
     */
    private String leftCandidate = "", rightCandidate = "", popCandidate = "" , selfCandidate = "", opponentCandidate = "";
    private String leftLast = "", rightLast = "", popLast = "" , selfLast = "", opponentLast = "";
    private String leftSnap = "", rightSnap = "", popSnap = "" , selfSnap = "", opponentSnap = "";
    /**
     * myHandIndices stays null until the first hand is counted, and case 10000 uses that null to
     * choose between counting the whole hand and counting only new cards.
     */
    private ArrayList<Integer> myHandIndices = null, opponentCards = null;
    /**
     * specialCard is set whenever an accepted string contains "E" and is cleared again by messages
     * 10002 and 10004.
     */
    private boolean specialCard = true, started = false;
    /**
     * handReceived and opponentReceived gate recordTableCard; gameInProgress lets checkGameOver
     * send at most one end message per round; opponentSeen stops the partner hand from being
     * accepted twice.
     */
    protected boolean handReceived = false, gameActive = false, opponentReceived = false, gameInProgress = false, opponentSeen = false;
    private CardCounterView cardCounterView;
    private Handler handler;
    private ForegroundNotifier foregroundNotifier;
    private CardRecognizer cardRecognizer;
    /**
     * The scaling reference is a 720 by 1280 portrait layout, and logStartupInfo divides the real
     * screen size by it.
     */
    private int referenceWidth = 720, referenceHeight = 1280, selfCardCount = 0;



    /**
     * 初始化屏幕尺寸,获取投影实例
     */
    public void initProjection(Context context) {
        // getRealMetrics includes system bars, so the sizes are those of the full physical
        // display.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        // The cast means the context passed in must be the MyApp application object, or a
        // ClassCastException is thrown.
        MyApp inc = (MyApp) context;
        projectionManager = inc.getProjectionManager();
        resultCode = inc.getResultCode();
        projectionIntent = inc.getProjectionIntent();
        // If either the manager or the projection is null, imageReader stays null and
        // captureBitmap returns null on every call.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
            if (mediaProjection != null) {
                // Height is passed as width and width as height, so on a portrait-reporting
                // display each frame is landscape, screenHeight pixels wide. A maximum of 3
                // buffered images means each acquired image must be closed, or the reader stops
                // delivering frames.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }
    }

    /**
     * 获取当前屏幕位图（参数未使用）
     */
    public Bitmap captureBitmap(int mod) {
        Bitmap bitmap = null;
        try {
            if (imageReader != null) {

                // acquireLatestImage drops older queued frames and returns null when no new frame
                // has arrived since the last call.
                Image image = imageReader.acquireLatestImage();

                if (image != null) {
                  try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // A row in the buffer can be longer than the visible pixels. For example, 2340
                    // px at 4 bytes each is 9360 bytes, and a rowStride of 9376 leaves 16 bytes,
                    // which is 4 extra columns.
                    int rowPadding = rowStride - pixelStride * screenHeight;

                    // The temporary bitmap is widened by the padding so copyPixelsFromBuffer can
                    // take whole rows, then the next step crops it back to screenHeight by
                    // screenWidth.
                    bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, BitmapHelper.PIXEL_CONFIG);
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                  } finally {
                    // Closing in finally returns the buffer to the reader even when bitmap
                    // creation throws.
                    image.close();
                  }

                }
            }
        } catch (Exception ex) {
            // Any failure is only printed, and the method then returns whatever bitmap was built
            // so far, usually null.
            ex.printStackTrace();
        }
        return bitmap;

    }

    /**
     * 牌张中包含 E 时设置标记
     */
    private void checkSpecialCard(String text) {
        // Only sets the flag and never clears it; the round-reset messages 10002 and 10004 clear
        // it.
        if (text.contains("E")) {
            this.specialCard = true;
        }
    }

    /**
     * 清空位图队列
     */
    private void clearQueues() {
        // Covers queue1 to queue14 but not cardQueue, mainQueue or copyQueue.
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
        queue14.clear();
    }

    /**
     * 清空快照文本（用于重置识别状态）
     */
    private void clearRecognitionTexts() {
        // The self-hand strings are left untouched here, and callers that need them cleared do so
        // separately.
        leftSnap = leftLast = leftCandidate = rightSnap = rightLast = rightCandidate = popSnap = popLast = popCandidate = opponentSnap = opponentLast = opponentCandidate = "";
    }

    /**
     * 记录自己的手牌
     */
    public void recordSelfCards(String cardString) {
        // Strings shorter than 27 characters never count toward stability. A string becomes stable
        // on its third consecutive matching call: "X" sets the candidate, the next "X" sets the
        // last value, and the third "X" is stable if it differs from selfSnap.
        boolean stable = false;
        if (cardString.length() >= 27) {
            if (selfCandidate.equals(cardString)) {
                if (selfLast.equals(cardString)) {
                    if (!selfSnap.equals(cardString)) {
                        stable = true;
                    }
                } else {
                    selfLast = cardString;
                }
            } else {
                selfCandidate = cardString;
            }
        }
        // The first stable hand of a round is posted as message 10000 and stored in selfSnap. A
        // later stable hand that differs from selfSnap is taken as a new deal, so the current
        // round is ended instead of being recorded.
        if (stable) {
            if (!handReceived) {
                this.selfCardCount = cardString.length();
                handReceived = true;
                selfSnap = cardString;
                checkSpecialCard(cardString);
                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = cardString;
                handler.sendMessage(msg);
            } else {
                Logger.writeLog("—有新手牌：" + cardString + ",result=" + cardString.length() + ",SelfcardNum=" + selfCardCount + "\n\r");
                //出现新手牌，结束当前一局
                checkGameOver();
            }
        }
        // Logs every sighting that is not the accepted hand, including short and not-yet-stable
        // strings.
        if (!cardString.equals(selfSnap)) {
            Logger.writeLog("FindSP：" + cardString + ",Len=" + cardString.length() + ",BAK=" + selfSnap);
        }
    }

    /**
     * 记录桌面牌
     */
    public void recordTableCard(String position, String cardString) {
        boolean cardChanged = false;
        // Table plays are ignored until both hand flags are set, either by accepted hands or by
        // markOpponentHidden and message 10004.
        if (handReceived && opponentReceived) {
            // CardRules.isNewPlay decides from the hand and the cards already played whether the
            // string is worth tracking, and rejected strings only go to the log.
            if (CardRules.isNewPlay(myHand, playedCards, cardString)) {
                // Each position runs the same three-sighting check as the hands, with its own
                // strings. Snap is updated at acceptance, so the same play is not reported twice
                // while it stays on the table. Positions other than "left", "right" and "pop"
                // never set cardChanged.
                if (position.equals("left")) {
                    if (leftCandidate.equals(cardString)) {
                        if (leftLast.equals(cardString)) {
                            if (!leftSnap.equals(cardString)) {
                                leftSnap = cardString;
                                cardChanged = true;
                            }
                        } else {
                            leftLast = cardString;
                        }
                    } else {
                        leftCandidate = cardString;
                    }
                } else if (position.equals("right")) {
                    if (rightCandidate.equals(cardString)) {
                        if (rightLast.equals(cardString)) {
                            if (!rightSnap.equals(cardString)) {
                                rightSnap = cardString;
                                cardChanged = true;
                            }
                        } else {
                            rightLast = cardString;
                        }
                    } else {
                        rightCandidate = cardString;
                    }
                } else if (position.equals("pop")) {
                    if (popCandidate.equals(cardString)) {
                        if (popLast.equals(cardString)) {
                            if (!popSnap.equals(cardString)) {
                                popSnap = cardString;
                                cardChanged = true;
                            }
                        } else {
                            popLast = cardString;
                        }
                    } else {
                        popCandidate = cardString;
                    }
                }
                Log.e("27双扣", cardString + ",isRight=" + rightCandidate + ",Rightcard=" + rightLast + ",RightcardBak=" + rightSnap);
                if (cardChanged) {
                    // 含有“E”且满足计数条件时去掉“E”
                    if (cardString.contains("E") && this.cardRecognizer.hasMarkerCount(playedCards, cardString, "E", 4)) {
                        cardString = cardString.replace("E", "");
                    }
                    cardString = cardString.trim();
                    // If the string is empty after stripping and trimming, nothing is posted, but
                    // the position's Snap has already been updated.
                    if (cardString.length() != 0) {
                        checkSpecialCard(cardString);
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        // The position and cards are joined with a comma, and case 10001 splits
                        // them again at the first comma.
                        msg.obj = position + "," + cardString;
                        handler.sendMessage(msg);
                    }
                }
            } else {
                Logger.writeLog("—重复预测：牌值=" + cardString);
                Log.e("重复预测", "牌值=" + cardString);
            }
        } else {
            Log.e("27双扣", "未获得底牌");
        }
    }

    /**
     * 对家手牌不可见时设置标记
     */
    public void markOpponentHidden() {
        // Lets table tracking start when the partner hand can't be read, because it sets the same
        // two flags as an accepted partner hand without posting 9999.
        if (!opponentSeen) {
            Logger.writeLog("—对家手牌不可见：");
            this.opponentReceived = true;
            this.opponentSeen = true;
        }
    }

    /**
     * 记录对家手牌
     */
    public void recordOpponentCards(String cardString) {
        // Uses the same 27-character minimum and three-sighting rule as recordSelfCards, but
        // accepts at most one partner hand until opponentSeen is cleared. A later different hand
        // is only logged.
        boolean stable = false;
        if (cardString.length() >= 27) {
            if (opponentCandidate.equals(cardString)) {
                if (opponentLast.equals(cardString)) {
                    if (!opponentSnap.equals(cardString)) {
                        stable = true;
                    }
                } else {
                    opponentLast = cardString;
                }
            } else {
                opponentCandidate = cardString;
            }
        }
        if (stable) {
            if (!opponentSeen) {
                Logger.writeLog("—获取对家手牌：" + cardString + ",result=" + cardString.length() + ",SelfcardNum=" + selfCardCount + "\n\r");
                opponentReceived = true;
                opponentSeen = true;
                opponentSnap = cardString;
                checkSpecialCard(cardString);
                Message msg = Message.obtain();
                msg.what = 9999;
                msg.obj = cardString;
                handler.sendMessage(msg);
            }
        }
        if (!cardString.equals(opponentSnap)) {
            Logger.writeLog("Find_popSP：" + cardString + ",Len=" + cardString.length() + ",BAK=" + opponentSnap);
        }
    }

    /**
     * 清空部分位图队列
     */
    public void clearPartialQueues() {
        // Unlike clearQueues, this leaves the aliases queue3, queue4 and queue5 untouched.
        queue1.clear();
        queue2.clear();
        queue6.clear();
        queue7.clear();
        queue8.clear();
        queue9.clear();
        queue10.clear();
        queue11.clear();
        queue12.clear();
        queue13.clear();
        queue14.clear();
    }

    /**
     * 重置一轮状态
     */
    private void resetRoundState() {
        // Clears both hands and the played cards but leaves opponentSeen, opponentCards,
        // remainingCards and the views, which resetGame handles afterwards.
        selfSnap = selfLast = selfCandidate = leftSnap = leftLast = leftCandidate = rightSnap = rightLast = rightCandidate = popSnap = popLast = popCandidate = opponentSnap = opponentLast = opponentCandidate = "";
        opponentReceived = false;
        handReceived = false;
        myHandIndices = null;
        myHand = playedCards = "";
    }

    /**
     * 初始化各视图
     */
    public void initViews() {
        // Each overlay is created with this service as its context and shown at once.
        // onStartCommand calls this only while counterView is null, so repeated start commands
        // reuse the views.
        counterView = new CardCounterView2(this);
        counterView.setGameType(gameType);
        counterView.show();
        cardCounterView = new CardCounterView(this);
        cardCounterView.show();
        leftCardView = new FourLeftCardView(this);
        leftCardView.show();
        rightCardView = new VoutFourRightView(this);
        rightCardView.show();
    }

    /**
     * 记录启动信息，计算缩放比例
     */
    public void logStartupInfo() {
        // The aspect ratio is rounded half-up to three decimals for the log. For 1080 by 2340, k
        // is 2.1666… and becomes 2.167, scaleY is 2340/1280 = 1.828125 and scaleX is 1080/720 =
        // 1.5.
        double k = (double) screenHeight / screenWidth;
        BigDecimal bigDecimal = new BigDecimal(k);
        bigDecimal = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);
        k = bigDecimal.doubleValue();
        // The screen sizes are set only by initProjection. A zero width makes k NaN or infinite,
        // and new BigDecimal then throws NumberFormatException.
        scaleY = (double) screenHeight / referenceHeight;
        scaleX = (double) screenWidth / referenceWidth;
        String s = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth + " , " + screenHeight + " , " + scaleY + " , " + scaleX + " , " + k;
        Logger.writeLog(s);
        Logger.logError("记牌器", s);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Starts the foreground notification as soon as the service exists, before onStartCommand
        // runs.
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base class runs first, then projection, views, handler and notification are torn
        // down together.
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        try {
            // When the system restarts a sticky service, the intent can be null. The resulting
            // exception sends control to the catch block, which restores the game name and date
            // from saved preferences.
            intent.getExtras();
            this.execValue = intent.getStringExtra("exec");
            this.gameDate = intent.getStringExtra("gdate");
        } catch (Exception ex) {
            RunningPrefs.loadGameState(this);
            execValue = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
            ex.printStackTrace();
        }
        logStartupInfo();
        if (counterView == null) {
            initViews();
        }
        // Runs on every start command, so the recognizer, scanner and notifier are replaced each
        // time, while views are kept.
        initServices();
        // A new handler replaces the old one each time, and any messages still queued on the old
        // handler are still delivered to the old callback.
        initHandler();
        Log.e(tag, "onStartCommand，stringVal=" + execValue + "，gtimes=" + gameDate);

        // The return value comes from the base implementation, and START_STICKY is passed to it in
        // place of the received flags.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * 初始化公共服务
     */
    public void initServices() {
        cardRecognizer = new CardRecognizer();
        edgeScanner = new BitmapEdgeScanner();
        foregroundNotifier = new ForegroundNotifier();
        this.startForeground(1879, foregroundNotifier.buildNotification((Context) this));
        AppActions.reportGameRun(execValue, this, MyApp.currentGameId);
    }

    /**
     * 初始化Handler消息处理
     */
    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        // With no Looper given, the handler binds to the looper of the thread calling initHandler,
        // which is the main thread when called from onStartCommand. All record methods post here,
        // so the shared state is changed on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000: {
                        // Sets gameInProgress only when the hand message is handled, so
                        // checkGameOver does nothing until the first hand of a round has been
                        // processed.
                        AppActions.checkCardExpiry(appContext, gameDate);
                        gameInProgress = true;
                        String handCard = (String) msg.obj;
                        myHand = handCard;
                        int cardLen = handCard.toCharArray().length;
                        char[] chars = handCard.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<>();
                        // For 18- or 19-character strings, the character after each 'E' is
                        // skipped. For "3E45", the values for '3', 'E' and '5' are added and '4'
                        // is dropped. Other lengths convert every character.
                        if (cardLen == 18 || cardLen == 19) {
                            //考虑到也会有E的情况
                            for (int i = 0; i < cardLen; i++) {
                                char cardChar = chars[i];
                                int cardValue = cardRecognizer.toCardValue(cardChar);
                                cardList.add(cardValue);
                                if (cardChar == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (int i = 0; i < chars.length; i++) {
                                char cardChar = chars[i];
                                int cardValue = cardRecognizer.toCardValue(cardChar);
                                cardList.add(cardValue);
                            }
                        }
                        if (cardList.size() == 0) {
                            return false;
                        }

                        String gettableCards = "";
                        // The first hand of a round is counted in full. Otherwise, each value in
                        // myHandIndices removes one matching entry from the new list, and only the
                        // leftover cards are counted. For example, [3,4] against [3,4,4,5] leaves
                        // [4,5].
                        if (myHandIndices == null) {

                            myHandIndices = cardList;
                            for (int cardIndex : cardList) {
                                gettableCards = gettableCards + cardIndex + " ";
                                counterView.decrementCount(cardIndex);
                                remainingCards--;
                            }
                            Logger.writeLog("：getSelfCARD:::" + gettableCards + ", " + cardList.size());
                            Logger.logInfo(tag, "手牌：" + gettableCards + "," + cardList.size());
                        } else {
                            for (int i = 0; i < myHandIndices.size(); i++) {
                                int id = myHandIndices.get(i);
                                for (int j = 0; j < cardList.size(); j++) {
                                    if (id == cardList.get(j)) {
                                        cardList.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int cardIndex : cardList) {
                                gettableCards += cardIndex + " ";
                                counterView.decrementCount(cardIndex);
                                remainingCards--;
                            }
                            Logger.logInfo(tag, "底牌" + gettableCards);
                        }

                        // The counter view is reset before the new hand string is recorded, so it
                        // shows only this hand.
                        cardCounterView.reset(true);

                        cardCounterView.recordCardString(handCard);
                        leftCardView.appendText(cardRecognizer.normalizeOcrText(handCard), "mySp");
                        return false;
                    }


                    case 9999: {
                        String popString = (String) msg.obj;
                        opponentHand = popString;
                        int cardLen = popString.toCharArray().length;
                        char[] chars = popString.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<>();
                        if (cardLen == 18 || cardLen == 19) {
                            //考虑到也会有E的情况
                            for (int i = 0; i < cardLen; i++) {
                                char cardChar = chars[i];
                                int cardValue = cardRecognizer.toCardValue(cardChar);
                                cardList.add(cardValue);
                                if (cardChar == 'E') {
                                    i++;
                                }
                            }
                        } else {
                            for (int i = 0; i < chars.length; i++) {
                                char cardChar = chars[i];
                                int cardValue = cardRecognizer.toCardValue(cardChar);
                                cardList.add(cardValue);
                            }
                        }

                        if (cardList.size() == 0) {
                            return false;
                        }
                        // The partner's cards are counted only once per round, while the views are
                        // refreshed on every 9999 message.
                        if (opponentCards == null) {
                            opponentCards = cardList;
                            String gettableCards = "";
                            for (int cardIndex : cardList) {
                                gettableCards = gettableCards + cardIndex + " ";
                                counterView.decrementCount(cardIndex);
                                remainingCards--;
                            }
                            Logger.writeLog("：getPopspcards:::" + gettableCards + ", " + cardList.size());
                            Logger.logInfo(tag, "对家手牌手牌：" + gettableCards + "," + cardList.size());

                        }
                        cardCounterView.reset(true);

                        cardCounterView.recordCardString(popString);
                        leftCardView.appendText(cardRecognizer.normalizeOcrText(popString), "popSp");
                        return false;
                    }

                    case 10001: {
                        String cardPositionString = (String) msg.obj;
                        // Everything after the first comma is the card text, and the text before
                        // it is the position.
                        String cardStr = cardPositionString.substring(cardPositionString.indexOf(",") + 1);
                        playedCards += cardStr;
                        char[] chars = cardStr.toCharArray();
                        ArrayList<Integer> cardList = new ArrayList<>();
                        // Unlike the hand cases, every character is converted here, including any
                        // 'E', and each one lowers remainingCards.
                        for (int i = 0; i < chars.length; i++) {
                            char cardChar = chars[i];
                            int cardValue = cardRecognizer.toCardValue(cardChar);
                            cardList.add(cardValue);
                        }
                        String gettableCards = "";
                        for (int cardIndex : cardList) {
                            gettableCards = gettableCards + cardIndex + " ";
                            counterView.decrementCount(cardIndex);
                            remainingCards--;
                        }

                        cardCounterView.recordCardString(cardStr);

                        cardStr = (String) msg.obj;
                        String position = cardStr.substring(0, cardStr.indexOf(","));

                        // The same cards are converted a second time, to display names instead of
                        // numeric values.
                        char[] chars1 = cardStr.substring(cardStr.indexOf(",") + 1).toCharArray();
                        ArrayList<String> cardList1 = new ArrayList<>();
                        char cardChar;
                        String gettableCards1 = "";
                        for (int i = 0; i < chars1.length; i++) {
                            cardChar = chars1[i];
                            String cardName = cardRecognizer.toCardName(cardChar);
                            cardList1.add(cardName);
                        }
                        for (String cardNum : cardList1) {
                            gettableCards1 = gettableCards1 + cardNum;
                        }
                        Logger.writeLog("：出牌—" + gettableCards + "，剩余：" + remainingCards);
                        // Plays from "pop" go to the right-hand view, and all other positions go
                        // to the left-hand view.
                        if (position.equals("pop")) {

                            rightCardView.appendLabel(gettableCards1, position);
                        } else {
                            leftCardView.appendText(gettableCards1, position);
                        }
                        Logger.logInfo(tag, position + "?出牌：" + gettableCards1 + " ，剩余：" + remainingCards);
                        return false;
                    }

                    case 10002: {
                        Logger.writeLog("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + playedCards.length() + "，" + playedCards);
                        // Ends the round: clears every flag, hand, played string and recognition
                        // string, restores remainingCards to 108 and resets all three overlays, so
                        // the next stable hand starts a fresh count.
                        handReceived = opponentReceived = gameInProgress = opponentSeen = false;
                        opponentCards = myHandIndices = null;
                        myHand = opponentHand = "";
                        remainingCards = totalCards;
                        playedCards = "";
                        specialCard = false;
                        roundCounter = 0;
                        gameActive = false;
                        selfCandidate = selfLast = selfSnap = "";
                        clearRecognitionTexts();
                        counterView.setGameType(gameType);
                        cardCounterView.reset(true);
                        leftCardView.clearTexts();
                        rightCardView.resetLabels();
                        pendingText = "";
                        AppActions.checkCardExpiry(appContext, gameDate);
                        return false;
                    }


                    case 10003: {
                        Logger.logInfo(tag, "牌值扫描:: ");
                        return false;
                    }
                    case 10004: {
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        // Starts a new deal but leaves opponentReceived true and gameActive true,
                        // so table plays are accepted as soon as a hand is recorded without
                        // waiting for the partner hand.
                        handReceived = false;
                        opponentCards = myHandIndices = null;
                        remainingCards = totalCards;
                        playedCards = "";
                        specialCard = false;
                        opponentReceived = true;
                        gameActive = true;
                        // Copies rightSnap into both selfSnap and leftSnap before
                        // clearRecognitionTexts, which then empties leftSnap and rightSnap again
                        // but leaves selfSnap.
                        selfSnap = leftSnap = rightSnap;
                        clearRecognitionTexts();

                        counterView.setGameType(gameType);
                        cardCounterView.reset(true);
                        leftCardView.clearTexts();
                        rightCardView.resetLabels();

                        return false;
                    }


                }
                return false;
            }
        });

    }


    /**
     * 检查游戏是否结束，若结束则发送结束消息
     */
    public void checkGameOver() {
        try {
            // Clearing gameInProgress before sending stops a second call from posting another
            // 10002 until a new hand message sets it again. Any exception here is only printed.
            if (gameInProgress) {
                gameInProgress = false;
                clearQueues();
                Log.e(tag, "gameOver = ");
                Message gameOverMsg = Message.obtain();
                gameOverMsg.what = 10002;
                handler.sendMessage(gameOverMsg);
            } else {

                Log.e(tag, "gameOver = " + "重复 ");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 自动判断游戏是否结束（牌数齐全）
     */
    public void checkAutoGameOver() {
        // The round counts as complete only when every card has been decremented, the own hand was
        // received, and the own hand plus played cards hold 8 of each of 13 values and 4 of the
        // last one: 13 × 8 + 4 = 108.
        String allCards = playedCards + myHand;
        if (remainingCards == 0 && handReceived && cardRecognizer.hasAllCardCounts(allCards, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
            checkGameOver();
        }
    }

    public boolean isHandReceived() {
        return handReceived;
    }

    /**
     * 重置游戏状态
     */
    public void resetGame() {
        clearQueues();
        // The fields repeated below are already cleared by resetRoundState. Unlike message 10002,
        // this leaves gameInProgress, playedCards-derived counts in the views aside, and
        // specialCard unchanged.
        resetRoundState();
        selfSnap = "";
        selfLast = "";
        selfCandidate = "";
        handReceived = false;
        opponentReceived = false;
        opponentSeen = false;
        myHandIndices = null;
        opponentCards = null;
        remainingCards = totalCards;
        rightSnap = "";
        leftSnap = "";
        selfSnap = "";
        opponentSnap = "";
        // These calls need initViews to have run, otherwise they throw NullPointerException.
        counterView.setGameType(gameType);
        cardCounterView.reset(true);
        leftCardView.clearTexts();
        rightCardView.resetLabels();
    }

    public void pauseViews() {
        // Only hides the four overlays, so any tallies they hold are kept for resumeViews.
        cardCounterView.hide();
        leftCardView.hide();
        rightCardView.hide();
        counterView.hide();
    }

    public void resumeViews() {
        cardCounterView.show();
        leftCardView.show();
        rightCardView.show();
        counterView.show();
    }

    /**
     * 释放所有资源
     */
    public void releaseResources() {
        // resetGame runs first and touches the views. Views, handler and notifier must already
        // exist, which holds only after onStartCommand has run once.
        resetGame();
        // The reader, virtual display and projection are released in that order and set to null,
        // so captureBitmap returns null afterwards and a second call skips them.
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
        counterView.toggle();
        cardCounterView.toggle();
        leftCardView.toggle();
        rightCardView.dismiss();
        // Passing null removes every pending message and callback, so no queued round update
        // reaches the torn-down views.
        handler.removeCallbacksAndMessages(null);
        foregroundNotifier.stopForegroundService(this);
    }
}
