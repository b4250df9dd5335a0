/*
 * A Service that captures the screen through MediaProjection, finds card regions in each frame
 * with OpenCV contours, reads them with OcrEngine, and keeps overlay panels showing which of the
 * 48 cards are still unseen. onStartCommand must run first: it measures the screen, chooses the
 * scale, creates the four panels and the ImageReader. Capture only begins when
 * onConfigurationChanged sees landscape and starts FrameLoop on a worker thread. FrameLoop scans
 * the hand area until gameStarted is set, then the played-card area, through detectCards,
 * findSelfCard and findOutCard. Results reach the main-thread Handler as messages 10000 (hand),
 * 10001 (a side's play) and 10002 (round over), which update remainingCards and the panels.
 */
package com.ixtazo.mn.service.jj;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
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
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.panel.ControlPanel;
import com.ixtazo.mn.panel.HandCardView;
import com.ixtazo.mn.panel.LeftPanel;
import com.ixtazo.mn.panel.RightPanel;
import com.ixtazo.mn.service.core.CardHistory;
import com.ixtazo.mn.service.core.CardRecognizer;
import com.ixtazo.mn.service.core.ImageProcessor;
import com.ixtazo.mn.service.core.OcrEngine;
import com.ixtazo.mn.service.core.ServiceLauncher;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class JjPdkService extends Service {

    private String logTag = "OcrService";
    /**
     * Filled from the real portrait metrics in onStartCommand. The capture swaps them, so in
     * FrameLoop screenHeight is the frame width and screenWidth the frame height.
     */
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Written on the main thread by onConfigurationChanged and onDestroy and read by FrameLoop on
     * its worker thread, so volatile makes a stop visible at the next loop check.
     */
    private volatile boolean running = false;
    private Thread frameThread = null;
    private OcrEngine ocrEngine = null;
    private CardRecognizer imageFilter;
    private int resultCode;
    private Intent projectionData;
    private CardHistory configHolder;
    private Handler handler;

    private String gameName;
    /**
     * Count of cards not yet seen: one is subtracted for each card in a hand, bottom-card or
     * played-card message, and it is set back to initialCards on 10002, 10004 and restart.
     */
    private int remainingCards = 48;
    private int gameType = 0;
    /**
     * Null until the first hand message of a round; handleMessage uses null to tell the full hand
     * apart from a later read that adds the bottom cards.
     */
    private ArrayList<Integer> selfCards = null;
    /**
     * Raw OCR characters of every play this round, joined without separators; only logged and
     * cleared when 10002 arrives.
     */
    private String playedCards = "";
    /**
     * Reference resolution for mWRate and mHRate; for example, a 1080x1920 screen gives 1080/720 =
     * 1.5 and 1920/1280 = 1.5.
     */
    private int baseWidth = 720;
    private int baseHeight = 1280;
    private double mHRate = 0;
    private double mWRate = 0;
    private boolean gameStarted = false;
    private boolean waitingForCards = false;
    private boolean cardsConfirmed = false;
    /**
     * Chosen in onStartCommand from the screen size and used for cardWidth and for the pixel
     * insets in detectCards; FrameLoop forces it to 1.0 once frames are scaled down to 720 high.
     */
    private double scale = 1;
    private double scaleUnused = 1;

    private HandCardView handCardView;
    private ControlPanel selfCardPanel;
    private LeftPanel leftPlayerRecord;
    private RightPanel rightPlayerRecord;
    private ImageProcessor bitmapHelper;
    /**
     * Passed unchanged to every ocrEngine.recognize call.
     */
    private int ocrThreshold = 150;


    /**
     * Only logs whether OpenCV loaded; onCreate calls it directly after OpenCVLoader.initDebug
     * instead of waiting for an asynchronous loader.
     */
    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    Log.i(logTag, "成功加载");
                    break;
                default:
                    // Any status other than SUCCESS is handed to the base callback before it is
                    // logged.
                    super.onManagerConnected(status);
                    Log.i(logTag, "加载失败");
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound, so any bind attempt fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        // A switch to landscape starts a capture thread unless one is still alive. Any other
        // orientation stops the loop through running and resets the panels.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if (!running) {
                running = true;
                // The returned thread is stored so onDestroy can interrupt and join it.
                frameThread = WorkerThreads.startUnlessAlive(frameThread, new FrameLoop(), "ocr");
            }
        } else {
            //非横屏
            running = false;
            // The loop leaves at its next check of running; restart clears the card counts and
            // panels so the next landscape session begins with a full deck.
            restart();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // OpenCV must be initialised here, before detectCards creates any Mat on the worker
        // thread.
        OpenCVLoader.initDebug();
        loaderCallback.onManagerConnected(0);
        ocrEngine = new OcrEngine("djljj");
        imageFilter = new CardRecognizer();
        configHolder = new CardHistory();
        bitmapHelper = new ImageProcessor();
        // Created in onCreate, so messages posted from FrameLoop are handled on the service's main
        // thread, where the panels can be touched. Cases 10000, 10001 and 10003 return early.
        // 10002 and 10004 break out of the switch to the shared panel reset at the end.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    // The message holds the OCR string of the player's hand; findSelfCard only
                    // sends strings of exactly 16 characters.
                    case 10000:
                        String getSelfCard = (String) msg.obj;
                        char[] strs = getSelfCard.toCharArray();
                        int handCardLength = strs.length;
                        ArrayList<Integer> strlist = new ArrayList<Integer>();
                        // For a length of 18 or 19, the character that follows each 'E' is not
                        // converted; every other length converts each character.
                        if (handCardLength == 18 || handCardLength == 19) {
                            for (int i = 0; i < strs.length; i++) {
                                strlist.add(imageFilter.toCardValue(strs[i]));
                                if (strs[i] == 'E') {
                                    //跳过E后面的字符
                                    i += 1;
                                    continue;
                                }
                            }
                        } else {
                            for (char c : strs) {
                                strlist.add(imageFilter.toCardValue(c));
                            }
                        }
                        // An empty conversion leaves counts and panels unchanged.
                        if (strlist.size() != 0) {

                            String cards = "";
                            // On the first read every card is removed from the deck; for example,
                            // 16 cards take remainingCards from 48 to 32.
                            if (selfCards == null) {
                                selfCards = strlist;
                                for (int a : selfCards) {
                                    cards += a + " ";
                                    handCardView.removeCard(a);
                                    remainingCards -= 1;
                                }

                                DebugLog.write("：getSelfCARD:::" + cards + ", " + selfCards.size());
                                DebugLog.log(logTag, "手牌：" + cards + "," + selfCards.size());
                            } else {
                                //删除 selfCards 与 strlist 中重复的牌
                                for (int q = 0; q < selfCards.size(); q++) {
                                    int selfcard = selfCards.get(q);
                                    for (int sCard = 0; sCard < strlist.size(); sCard++) {
                                        // The break removes only one matching element per hand
                                        // card, so duplicate values are handled by count. Hand
                                        // [3,3] against a new read [3,3,3] leaves [3] as the new
                                        // bottom card.
                                        if (selfcard == strlist.get(sCard)) {
                                            strlist.remove(sCard);
                                            break;
                                        }
                                    }
                                }
                                // What is left after matching is taken as the bottom cards and
                                // removed from the deck in the same way.
                                for (int newBottom : strlist) {
                                    cards += newBottom + " ";
                                    handCardView.removeCard(newBottom);
                                    remainingCards -= 1;
                                }
                                DebugLog.log(logTag, "底牌" + cards);
                            }
                            // The control panel is cleared and then shows the raw hand string, not
                            // the converted values.
                            selfCardPanel.reset(true);
                            selfCardPanel.showCards(getSelfCard);

                        }
                        return false;
                    // The message holds "position,cards", built by findOutCard with side "left" or
                    // "right".
                    case 10001:
                        String getOutCard = (String) msg.obj;
                        // findOutCard always puts a comma in obj, so the card text after it and
                        // the side before it are both found; only the first comma matters.
                        String cards = getOutCard.substring(getOutCard.indexOf(",") + 1);
                        playedCards += cards;
                        char[] outstr = cards.toCharArray();

                        ArrayList<Integer> strlist2 = new ArrayList<Integer>();
                        for (char c : outstr) {
                            strlist2.add(imageFilter.toCardValue(c));
                        }

                        String cards_ = "";
                        for (int b : strlist2) {
                            cards_ += b + " ";
                            handCardView.removeCard(b);
                            remainingCards -= 1;
                        }

                        // The control panel shows the raw characters of the latest play from
                        // either side.
                        selfCardPanel.showCards(cards);

                        String w = (String) msg.obj;
                        String Where_ = w.substring(0, w.indexOf(","));
                        char[] where_chuPai = cards.toCharArray();
                        ArrayList<String> strlist3 = new ArrayList<String>();
                        for (char c : where_chuPai) {

                            // toCardName turns each character into display text, and the pieces
                            // are joined for the side panel.
                            strlist3.add(imageFilter.toCardName(c));
                        }
                        String where_chu = "";
                        for (String s : strlist3) {
                            where_chu += s;
                        }
                        DebugLog.write("：出牌—" + cards_ + "，剩余：" + remainingCards);
                        // Only "left" and "right" update a side panel; the play has already been
                        // counted above in both cases.
                        if (Where_.equals("right")) {
                            rightPlayerRecord.showCards(where_chu, "right");
                        }
                        if (Where_.equals("left")) {
                            leftPlayerRecord.showCards(where_chu, "left");
                        }

                        DebugLog.log(logTag, Where_ + "?" + "出牌：" + where_chu + " ，剩余：" + remainingCards);

                        return false;
                    // End of round: the counters return to a fresh deck and the break leads to the
                    // panel reset below. cardsDealt takes gameStarted's value, which was just set
                    // to false.
                    case 10002:
                        DebugLog.write("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        DebugLog.log(logTag, "牌结束啦:: " + playedCards.length() + "，" + playedCards);
                        gameStarted = false;
                        cardsDealt = gameStarted;
                        selfCards = null;
                        remainingCards = initialCards;
                        playedCards = "";
                        cardsConfirmed = false;
                        waitingForCards = false;
                        break;

                    case 10003:
                        DebugLog.log(logTag, "牌值扫描:: ");
                        return false;
                    // Same reset as 10002, except waitingForCards and cardsDealt become true, so
                    // the next 16-character hand read is sent at once without the 700 ms delay in
                    // findSelfCard.
                    case 10004:
                        DebugLog.log(logTag, "获取底牌:: ");

                        gameStarted = false;
                        selfCards = null;
                        remainingCards = initialCards;
                        playedCards = "";
                        cardsConfirmed = false;
                        waitingForCards = cardsDealt = true;
                        break;

                    default:
                        return false;
                }
                // Reached only by the break in 10002 or 10004. All four panels return to their
                // starting state for gameType.
                handCardView.reset(gameType);
                selfCardPanel.reset(true);
                leftPlayerRecord.reset();
                rightPlayerRecord.reset();
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared before the interrupt. FrameLoop catches the InterruptedException from
        // its sleep and keeps looping, so only the flag makes it leave.
        running = false;
        WorkerThreads.interruptAndJoin(frameThread);
        frameThread = null;

        // Released after the join so FrameLoop cannot acquire an image from a closed reader. After
        // that the display and the projection that feeds it are released.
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
            ocrEngine.release();
            ocrEngine = null;
        }
        // The panels are created in onStartCommand, which must have run before the service is
        // destroyed.
        handCardView.destroy();
        selfCardPanel.destroy();
        leftPlayerRecord.destroy();
        rightPlayerRecord.destroy();
        // Drops queued messages so none are handled after the panels are destroyed.
        handler.removeCallbacksAndMessages(null);
        Log.e(logTag, "服务关闭");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand " + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        Bundle extras = intent != null ? intent.getExtras() : null;
        gameName = "斗地主";
        DisplayMetrics  dm = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        densityDpi = dm.densityDpi;
        //比例
        double mRate = (double) screenHeight / (double) screenWidth;
        // The aspect ratio is rounded half up to three decimals: 1920/1080 = 1.7777... becomes
        // 1.778, the 16:9 value tested below.
        double keepDecimal = new BigDecimal(mRate).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        mHRate = (double) screenHeight / (double) baseHeight;
        mWRate = (double) screenWidth / (double) baseWidth;

        // A 1080x1920 screen passes the first test (1.5 == 1.5 and 1.778), so scale = 1.5. A
        // 1080x2340 screen fails it and falls into the 1080-1439 width range, which also gives
        // 1.5. A width under 720 that is not exact 16:9 keeps the current scale, initially 1.
        if (mWRate == mHRate && keepDecimal == 1.778 ) {//宽高缩放比一致且为16:9
            scale = mWRate;
        } else if (screenWidth < 1080 && screenWidth >= 720) {
            scale = 1.0;
        } else if (screenWidth < 1440 && screenWidth >= 1080) {
            scale = 1.5;
        } else if (screenWidth < 2160 && screenWidth >= 1440) {
            scale = 2.0;
        } else if (screenWidth >= 2160) {
            scale = 3.0;
        }


        // With scale 1.5 and mWRate 1.5 this gives cardWidth 57 and cardOffset 63. Both are
        // replaced by fixed values once FrameLoop scales frames down.
        cardWidth = (int) (38 * scale);
        cardOffset = (int) (42 * mWRate);

        handCardView = new HandCardView(this);
        handCardView.reset(gameType);
        handCardView.show();
        selfCardPanel = new ControlPanel(this);
        selfCardPanel.show();
        leftPlayerRecord = new LeftPanel(this);
        leftPlayerRecord.show();
        rightPlayerRecord = new RightPanel(this);
        rightPlayerRecord.show();
        // The projection token comes from the application object. If it is missing, imageReader
        // stays null and FrameLoop exits on its first pass.
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        projectionData = ((MyApp) getApplication()).getResultData();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionData);
            if (mediaProjection != null) {
                //宽高互换，按横屏截取
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                //横屏完整显示
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }

        DebugLog.write("启动—" + gameName + "：类型—" + gameType + "获取的手机大小为—" + screenWidth + " , " + screenHeight
                + " , " + mHRate
                + " , " + mWRate + " , " + keepDecimal + "");
        DebugLog.report("记牌器已启动", "游戏名称：" + gameName + "，" + gameType + "获取手机屏幕信息：" + screenWidth + " , " + screenHeight
                + " , " + mHRate
                + " , " + mWRate + " , " + keepDecimal + " , " + mRate + "分辨率测试,比值："
                + scale + "");
        ServiceLauncher.launch(this, JjDdzService.class, this);
        AppReporter.report(gameName, this, MyApp.appData);
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Full-deck size restored into remainingCards by every reset path.
     */
    private int initialCards = 48;

    /**
     * Defaults that onStartCommand replaces with scaled values, and FrameLoop with 43 and 47 for
     * 720-high frames. cardWidth bounds contour and OCR widths, and cardOffset is the height of
     * one row of played cards.
     */
    private int cardWidth = 0;
    private int cardOffset = 0;


    private int highLightBg = 0xE6E4E3;
    /**
     * Compared with pixels through isColorMatch with a tolerance (16 or 22), so near-white pixels
     * also count as background.
     */
    private int backgroundColor = 0xffffff;


    /**
     * Runs on the worker thread. Each pass turns the newest captured frame into a landscape bitmap
     * at most 720 pixels high, then scans either the hand area or the play area and looks for the
     * end of a round.
     */
    class FrameLoop implements Runnable {
        @Override
        public void run() {
            String tName = Thread.currentThread().getName();
            while (running) {
                try {
                    // The 25 ms pause caps the loop at about 40 passes a second, plus processing
                    // time.
                    Thread.sleep(25);
                    long startTime = System.currentTimeMillis();
                    if (imageReader != null) {
                        // Returns null when no new frame has arrived, and the pass then only logs
                        // its timing.
                        Image image = imageReader.acquireLatestImage();
                        if (image != null) {
                            final Image.Plane[] planes = image.getPlanes();
                            final ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be wider than the image. For example, 1920 pixels at 4
                            // bytes with a row stride of 7744 bytes leave 64 bytes, or 16 extra
                            // pixels, so the bitmap is made 1936 wide and cropped back to 1920.
                            int rowPadding = rowStride - pixelStride * screenHeight;

                            // create bitmap
                            Bitmap bmp = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride,
                                    screenWidth, Bitmap.Config.ARGB_8888);
                            bmp.copyPixelsFromBuffer(buffer);
                            //横屏
                            Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, screenHeight, screenWidth);
                            // The image is closed as soon as its pixels are copied, which frees
                            // one of the reader's two buffers.
                            image.close();

                            //等比例压缩到高度720
                            int width = bitmap.getWidth();
                            double height = bitmap.getHeight();
                            // A 1080-high landscape frame gives dScale 1.5 and becomes 1280x720.
                            // Frames already 720 high or less are left as they are.
                            double dScale = height / 720;
                            if (dScale > 1) {
                                width = (int) (width / dScale);
                                bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (height / dScale), true);

                                cardWidth = 43;
                                cardOffset = 47;

                                // From the first scaled frame on, every size and inset is in
                                // 720-high pixels, so the values from onStartCommand no longer
                                // apply.
                                scale = mWRate = mHRate = 1.0;
                            }

                            Bitmap scopeBitmap;
                            Bitmap invertBitmap;
                            // Until a hand is read and gameStarted is set, only the hand strip is
                            // searched. Afterwards only the played-card area is searched.
                            if (!gameStarted) {
                                //检测手牌区
                                Bitmap cropBitmap = bitmapHelper.cropBitmap(bitmap, 1.4F, 1.24F, 0.0F);
                                scopeBitmap = imageFilter.filterBitmap(cropBitmap, 1.0F, 15.0F, 3.0F);
                                invertBitmap = bitmapHelper.toHandMask(scopeBitmap);
                                detectCards(scopeBitmap, invertBitmap, "sp", 1);
                            } else {

                                //检测出牌区
                                scopeBitmap = bitmapHelper.cropBitmap(bitmap, 7.2F, 2.0F, 8.0F);
                                invertBitmap = bitmapHelper.toOutMask(scopeBitmap);
                                detectCards(scopeBitmap, invertBitmap, "cp", 2);

                                //连续3帧检测到底牌层消失后再判断是否结束
                                if (bitmapHelper.checkColor(bitmap, backgroundColor)) {
                                    ENDNUM++;
                                    Log.e(logTag, "ENDNUM：" + ENDNUM);
                                    if (ENDNUM < 3) {
                                        // Skips the end-of-round checks until the third frame in a
                                        // row.
                                        continue;
                                    }
                                    Log.e(logTag, "监测底牌层消失");
                                    // When all 48 cards have been counted, the round ends without
                                    // further checks.
                                    if (remainingCards == 0) {

                                        onGameOver();

                                    } else {
                                        Bitmap btest = bitmapHelper.cropBitmap(bitmap, 1.405F, 1.24F, width);
                                        Bitmap dstest = imageFilter.filterBitmap(btest, 1, 5, 3);
                                        // A background-coloured pixel at the middle of the top or
                                        // bottom row of the filtered hand strip keeps the round
                                        // going and saves the image. Only when neither matches
                                        // does the round end.
                                        if (imageFilter.isColorMatch(backgroundColor, dstest.getPixel(dstest.getWidth() / 2, 0), 16) == true) {
                                            Log.e(logTag, "监测结束图：上标补位");

                                            bitmapHelper.saveBitmap(dstest, "0结束-1，" + System.currentTimeMillis() + ".png");
                                        } else if (imageFilter.isColorMatch(backgroundColor, dstest.getPixel(dstest.getWidth() / 2, dstest.getHeight() - 1), 16) == true) {
                                            Log.e(logTag, "监测结束图：下标补位");

                                            bitmapHelper.saveBitmap(dstest, "0结束-2，" + System.currentTimeMillis() + ".png");
                                        } else {
                                            bitmapHelper.saveBitmap(dstest, "0—结束，" + System.currentTimeMillis() + ".jpg");
                                            onGameOver();
                                        }
                                        btest.recycle();
                                        dstest.recycle();

                                    }
                                } else {
                                    // Any frame without the background colour resets the count, so
                                    // the three frames must be consecutive.
                                    ENDNUM = 0;
                                }
                            }
                            scopeBitmap.recycle();
                            invertBitmap.recycle();
                            bitmap.recycle();

                        }
                        long endTime = System.currentTimeMillis();
                        long times = endTime - startTime;
                        Log.i(logTag, tName + " run times: " + times + "ms");
                    } else {
                        // Without an ImageReader there is nothing to capture, so the loop ends.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i(logTag, tName + " run: out");
        }
    }

    /**
     * startIndex and startIndex_1 are the left and right x, and startIndex_2 and endIndex are the
     * top and bottom y, of the hand area in the mask bitmap. When all four corners show background
     * the box is used as it is. Otherwise both sides move inward one pixel at a time until all
     * four corners match, and the search stops once left reaches screenHeight / 2. With no match
     * nothing is read.
     */
    private void findSelfCard(Bitmap src, Bitmap bitmap_invert, int startIndex, int startIndex_1, int startIndex_2, int endIndex, String position) {
        try {
            boolean isMatch = true;
            int newLeft = startIndex;
            int newRight = startIndex_1;
            //四角不全是背景色时，左右向中间收缩查找
            if (!imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(startIndex, startIndex_2), 16) || !imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(startIndex_1, startIndex_2), 16) || !imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(startIndex, endIndex), 16) || !imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(startIndex_1, endIndex), 16)) {
                isMatch = false;
                for (int left = startIndex, right = startIndex_1; left < screenHeight / 2; left++, right--) {
                    if (imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(left, startIndex_2), 16) && imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(right, startIndex_2), 16) && imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(left, endIndex), 16) && imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(right, endIndex), 16)) {

                        newLeft = left;
                        newRight = right;
                        isMatch = true;
                        break;
                    }
                }
            }
            Log.e(logTag, newLeft + "，" + newRight + "，" + isMatch);
            if (isMatch) {

                // Only a result of exactly 16 characters is used. Anything else is ignored for
                // this frame.
                String cardstring = ocrEngine.recognize(src, newLeft, newRight, startIndex_2, endIndex, position, 1, backgroundColor, cardWidth, ocrThreshold);
                //识别结果为16个字符时才处理

                if (cardstring.length() == 16) {
                    // When waitingForCards is false, the first good read only waits 700 ms on the
                    // worker thread and arms the flag. The next 16-character read sends message
                    // 10000. gameStarted is set here, on the worker thread, so the following frame
                    // already scans the play area.
                    if (waitingForCards) {

                        gameStarted = true;
                        Message handler1 = Message.obtain();
                        handler1.what = 10000;
                        handler1.obj = cardstring;
                        handler.sendMessage(handler1);


                    } else {
                        //重来
                        Thread.sleep(700);
                        waitingForCards = true;
                    }

                }
            }
        } catch (Exception e) {
            // Errors are logged and the frame is dropped. The loop continues.
            DebugLog.write("\n"+DebugLog.timestamp()+"：findseldcardError："+e);
            Log.e("抓取手牌", "：：异常：" + e);

        }
    }

    /**
     * startIndex and endIndex are the left and right x, and startIndex_2 and endIndex_2 the top
     * and bottom y, of one side's played cards. model 2 means two rows. i is the contour height,
     * used only to place the second row.
     */
    private void findOutCard(Bitmap src, Bitmap bitmap_invert, int startIndex, int endIndex, int startIndex_2, int endIndex_2, String position, int model, int noUse, int noUse_1, int i) {
        try {

            String cardstring = "";
            boolean is_matched = false;

            // If both top corners are background, the box is used as given. Otherwise the columns
            // are scanned from left to right, each from top to bottom, and the first background
            // pixel becomes the new left and top, with bottom = top + cardOffset. For example, a
            // hit at column 105, row 40 with cardOffset 47 gives left 105, top 40, bottom 87.
            if (imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(startIndex, startIndex_2), 16) && imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(endIndex, startIndex_2), 16)) {
                //两侧均为背景色
                is_matched = true;
            } else {
                for (int br = startIndex; br < endIndex; br++) {
                    for (int wt = startIndex_2; wt < endIndex_2; wt++) {
                        if ((imageFilter.isColorMatch(backgroundColor, bitmap_invert.getPixel(br, wt), 16))) {
                            is_matched = true;
                            endIndex_2 = wt + cardOffset;
                            startIndex_2 = wt;
                            break;
                        }
                    }
                    if (is_matched) {
                        startIndex = br;
                        break;
                    }

                }
            }

            if (!is_matched) {
                return;
            }

            cardstring = ocrEngine.recognize(src, startIndex, endIndex, startIndex_2, endIndex_2, position, 1, backgroundColor, cardWidth, ocrThreshold);
            // An empty read leaves lastLeftCards and lastRightCards unchanged.
            if (cardstring.length() <= 0) {
                return;
            }

            if (position.equals("left")) {
                //第二排
                if (model == 2 && position.equals("left")) {

                    // cardH is a row 16 pixels above the contour's bottom edge, and the second row
                    // starts 67*mWRate below the first. With top 40, height 150 and mWRate 1,
                    // cardH is 174, newtop 107 and newbottom 154.
                    int cardH = startIndex_2 + i - 16;
                    int newtop = startIndex_2 + (int) (67 * mWRate);
                    int newbottom = newtop + cardOffset;
                    Bitmap Dst = imageFilter.filterBitmap(src, 1, 5, 3);
                    int newright;
                    // Walks along row cardH of the filtered image until a non-background pixel is
                    // found and ends 3 pixels before it. If none is found the loop ends at
                    // endIndex and the right edge becomes 0.
                    for (newright = startIndex; newright < endIndex; newright++) {


                        if (!imageFilter.isColorMatch(backgroundColor,Dst.getPixel(newright,cardH),22)) {
                            newright = newright-3;
                            bitmapHelper.saveBitmap(Dst,"-L::" + System.currentTimeMillis() + "，" + endIndex + " || " + cardH + ".png");
                            break;
                        }
                    }
                    //未找到右边界
                    if (newright >= endIndex) {
                        newright = 0;
                    }
                    String cardstring_2 = ocrEngine.recognize(src, startIndex, newright, newtop, newbottom, position, 2, backgroundColor, cardWidth, ocrThreshold);
                    Log.e("第二排Left", "left：" + startIndex + "，right：" + newright + "，top：" + newtop + "，bottom：" + newbottom + "，cardH：" + cardH + "，" + cardstring_2);
                    if (cardstring_2.length() > 0) {
                        // The second row's characters are added after the first row's, so one
                        // message carries both rows.
                        cardstring = cardstring + cardstring_2;
                    }
                    Dst.recycle();


                }
                //连续两次识别相同且未发送过才分发
                if (lastLeftCards.equals(cardstring)) {
                    if (!lastSentLeft.equals(cardstring)) {
                        lastSentLeft = cardstring;
                        Message handler1 = Message.obtain();
                        handler1.what = 10001;
                        handler1.obj = position + "," + cardstring;
                        handler.sendMessage(handler1);
                    }
                } else
                    lastLeftCards = cardstring;
            }

            // Same two-row reading and two-frame agreement as the left side, with its own
            // lastRightCards and lastSentRight.
            if (position.equals("right")) {

                //第二排
                if (model == 2 && position.equals("right")) {
                    Bitmap Dst = imageFilter.filterBitmap(src, 1, 5, 3);
                    int cardH = startIndex_2 + i - 16;
                    int newtop = startIndex_2 + (int) (67 * mWRate);
                    int newbottom = newtop + cardOffset;
                    int newright = 0;
                    for (newright = startIndex; newright < endIndex; newright++) {

                        // Same boundary search as the left side: the first non-background pixel on
                        // row cardH, less 3, is the right edge, and 0 when none is found.
                        if (imageFilter.isColorMatch(backgroundColor,Dst.getPixel(newright,cardH), 22)) {
                            continue;
                        } else {
                            newright-=3;
                            bitmapHelper.saveBitmap(Dst,"-R::" + System.currentTimeMillis() + "，" + endIndex + " || " + cardH + ".png");
                            break;
                        }
                    }
                    //未找到右边界
                    if (newright >= endIndex) {
                        newright = 0;
                    }
                    String cardstring_3 = ocrEngine.recognize(src, startIndex, newright, newtop, newbottom, position, 2, backgroundColor, cardWidth, ocrThreshold);
                    Log.e("第二排Right", "left：" + startIndex + "，right：" + newright + "，top：" + newtop + "，bottom：" + newbottom + "，cardH：" + cardH + "，" + cardstring_3);
                    if (cardstring_3.length() > 0) {
                        cardstring = cardstring + cardstring_3;

                    }
                    Dst.recycle();

                }

                //连续两次识别相同且未发送过才分发
                if (lastRightCards.equals(cardstring)) {

                    if (!lastSentRight.equals(cardstring)) {
                        lastSentRight = cardstring;
                        Message handler1 = Message.obtain();
                        handler1.what = 10001;
                        handler1.obj = position + "," + cardstring;
                        handler.sendMessage(handler1);

                    }
                } else
                    lastRightCards = cardstring;
            }
        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.timestamp()+"：findseldcardError："+e);
            // Errors are logged with the box coordinates and the frame goes on.
            Log.e("抓取出牌", "：：异常：" + e + "：：" + startIndex + "，" + endIndex + "，" + startIndex_2 + "，" + endIndex_2 + "，");

        }
    }


    /**
     * Number of consecutive frames in which checkColor found the background colour, read by
     * FrameLoop to delay the end-of-round test.
     */
    private int ENDNUM = 0;
    /**
     * lastLeftCards and lastRightCards hold each side's previous read. lastSentLeft and
     * lastSentRight hold the last string sent to the handler, so findOutCard can require two
     * matching reads and avoid repeats.
     */
    private String lastLeftCards = "";
    private String lastRightCards = "";
    private String lastSentLeft = "";


    private String lastSentRight = "";

    private String pendingLeft = "";
    private String pendingRight = "";

    private boolean lastSpPlay = false;

    /**
     * 轮廓检测：sp 为手牌区，cp 为出牌区
     */
    private void detectCards(Bitmap srcBitmap, Bitmap invert_bitmap, String region, int mark) {
        long start = System.currentTimeMillis();
        int right = invert_bitmap.getWidth();
        int bot = invert_bitmap.getHeight();
        Mat mat = new Mat();
        Mat mat2 = new Mat();
        Mat mat3 = new Mat();
        //bitmap转mat
        Utils.bitmapToMat(invert_bitmap, mat);
        Imgproc.cvtColor(mat, mat2, Imgproc.COLOR_BGR2GRAY);
        Imgproc.erode(mat2, mat3, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(10, 10), new Point(-1, -1)), new Point(-1, -1), 1, 1, new Scalar(1));
        Imgproc.dilate(mat2, mat3, new Mat(), new Point(-1, -1), 1, 1, new Scalar(1));
        // The blur reads mat2 and writes mat3, so the threshold below works on the blurred
        // greyscale image.
        Imgproc.GaussianBlur(mat2, mat3, new Size(9, 9), 0);
        // Pixels brighter than 100 become 255 and all others become 0, which gives findContours a
        // binary image.
        Imgproc.threshold(mat3, mat3, 100, 255, Imgproc.THRESH_BINARY);

        //边缘筛选 mat3
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>(); //轮廓
        // RETR_EXTERNAL keeps only outermost contours, so shapes inside a card area are not
        // reported separately.
        Imgproc.findContours(mat3, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int i = 0;
        for (MatOfPoint contour : contours) {
            i++;
            //轮廓识别 开始
            Moments Moment = Imgproc.moments(contour);
            //轮廓面积
            double matted = (double) Moment.m00;
            double cv_sum = 10000;

            // For a contour, m00 is its area, so regions of 10000 pixels or less are skipped as
            // noise.
            if (matted <= cv_sum) {
                continue;
            }
            //轮廓中心点
            int cx = (int) (Moment.m10 / Moment.m00);
            int cy = (int) (Moment.m01 / Moment.m00);
            Scalar c = new Scalar(0, 255, 0);


            Imgproc.drawContours(mat, contours, -1, c, 2);//投射到mat上 2-轮廓厚度
            //mat转bitmap
            Bitmap Dst = Bitmap.createBitmap(right, bot, Bitmap.Config.RGB_565);
            Utils.matToBitmap(mat, Dst);


            int meiDraw = 0;
            // i was incremented at the top of the loop, so i - 1 is the index of the current
            // contour.
            Rect rect = Imgproc.boundingRect(contours.get(i - 1));
            //手牌区
            if (region.equals("sp")) {
                // A hand contour must be wider than half the strip. Its height must be at least
                // bot/1.15, its width more than right/1.4, and its centroid between right/2.2 and
                // right/1.8 across and between bot/2.2 and bot/1.8 down. For right 1000 and bot
                // 200 that means height 173 or more, width over 714, cx from 455 to 555 and cy
                // from 90 to 111.
                if (rect.width > right / 2) {

                    double Specific_1 = 1.15; //高度
                    double Specific_2 = 1.4; //宽度
                    double Specific_3 = 1.8; //X宽度从中心扩大的倍数
                    double Specific_4 = 2.2; //X宽度从中心算倍数
                    double Specific_5 = 1.8; //Y宽度从中心的扩大的倍数
                    double Specific_6 = 2.2; //Y宽度算倍数

                    boolean condition1 = rect.height <= bot && rect.height >= (int) (bot / Specific_1);
                    boolean condition2 = rect.width <= right && rect.width > (int) (right / Specific_2);
                    boolean condition3 = cx < (int) (right / Specific_3) && cx > (int) (right / Specific_4) && cy < (int) (bot / Specific_5) && cy > (int) (bot / Specific_6);
                    Log.e(region, condition1 + "," + condition2 + "," + condition3);
                    if (condition1 && condition2 && condition3) {
                        // These values go to findSelfCard in this order: meiDrawBot as left x (2
                        // px in), meiDraw as right x (11 px in), meiDrawLeft as top y and
                        // meiDrawRight as bottom y (the last row).
                        meiDraw = rect.width + rect.x - 11;
                        int meiDrawBot = rect.x + 2;
                        int meiDrawLeft = rect.y;
                        int meiDrawRight = bot - 1;
                        Log.e(region, "宽：" + rect.width + "，高：" + rect.height + "，，左上角坐标（x=" + rect.x + ",y=" + rect.y + "）；中心点（x=" + cx + "，y=" + cy + "），图片宽高：" + right + "," + bot + ",：：" + matted + "—" + Moment.m01 + "—" + Moment.m10);
                        findSelfCard(srcBitmap, invert_bitmap, meiDrawBot, meiDraw, meiDrawLeft, meiDrawRight, "sp");
                    }
                }
            }


            //出牌区
            if (region.equals("cp")) {
                //限制边缘误差
                if (rect.width >= cardWidth * 2 && rect.height >= cardOffset * 2) {

                    boolean condition1_mid = rect.height <= bot && rect.height >= (int) (bot / 2.1);//边界高值区限制范围值
                    boolean condition2_mid = rect.width <= right / 2 && rect.width > (int) (right / 34);//边界宽值区限制范围值
                    // condition3_mid needs cx below right/2.1 and condition4_mid needs cx above
                    // right/1.95. These ranges do not overlap, so each contour is read for one
                    // side at most.
                    boolean condition3_mid = cx < (int) (right / 2.1) && cx > 0 && cy < (int) (bot / 1.4) && cy > (int) (bot / 4);//左排中心点范围约束
                    boolean condition4_mid = cx < (int) (right / 1.01) && cx > (int) (right / 1.95) && cy < (int) (bot / 1.4) && cy > (int) (bot / 4);//右侧中心点范围约束

                    if (condition1_mid && condition2_mid && condition3_mid) {
                        // The insets grow with scale. After frames are scaled down, scale is 1, so
                        // they are 11 px on the right and 5 px on the left.
                        meiDraw = rect.width + rect.x - (int) (11*scale);
                        int meiDrawBot = rect.x + (int) (5*scale);
                        int meiDrawLeft = rect.y + 2;
                        int meiDrawRight = meiDrawLeft + cardOffset;
                        // Two rows are assumed when the contour covers more than about 75% of the
                        // height and holds at least 8 whole card widths; bot 300, height 240,
                        // width 400, cardWidth 43 gives 1.25 and 9. Otherwise only contours no
                        // taller than bot/1.5 are read as one row, and heights between are
                        // ignored.
                        if ((double) bot / rect.height < 1.33 && rect.width / cardWidth > 7) {
                            findOutCard(srcBitmap, invert_bitmap, meiDrawBot, meiDraw, meiDrawLeft, meiDrawRight, "left", 2, 0, 0, rect.height);
                        } else if (rect.height <= (int) (bot / 1.5)) {
                            //单排
                            findOutCard(srcBitmap, invert_bitmap, meiDrawBot, meiDraw, meiDrawLeft, meiDrawRight, "left", 1, 0, 0, 0);
                        }
                    }

                    if (condition1_mid && condition2_mid && condition4_mid) {

                        meiDraw = rect.width + rect.x - (int) (11*scale);
                        // Unlike the left side, the left inset here is a fixed 2 px.
                        int meiDrawBot = rect.x + 2;
                        int meiDrawLeft = rect.y + 2;
                        int meiDrawRight = meiDrawLeft + cardOffset;
                        if ((double) bot / rect.height < 1.33 && rect.width / cardWidth > 7) {
                            findOutCard(srcBitmap, invert_bitmap, meiDrawBot, meiDraw, meiDrawLeft, meiDrawRight, "right", 2, 0, 0, rect.height);
                        } else if (rect.height <= (int) (bot / 1.5)) {
                            //单排
                            findOutCard(srcBitmap, invert_bitmap, meiDrawBot, meiDraw, meiDrawLeft, meiDrawRight, "right", 1, 0, 0, 0);
                        }
                    }
                }
            }
            Dst.recycle();
        }
    }

    /**
     * Runs on the worker thread. It waits 200 ms and then asks the handler to end the round with
     * 10002.
     */
    private void onGameOver() {
        try {
            Thread.sleep(200);
            Log.e(logTag, "gameOver = ");
            Message handler1 = Message.obtain();
            handler1.what = 10002;
            handler.sendMessage(handler1);
        } catch (Exception e) {
            Log.e("结束", "：：异常：" + e);
        }
    }

    private boolean cardsDealt = false;

    /**
     * Called on the main thread when the screen leaves landscape. It resets the deck count, the
     * hand and the panels, but not waitingForCards, playedCards or the per-side last reads.
     */
    public void restart() {
        cardsDealt = false;
        gameStarted = false;
        selfCards = null;
        remainingCards = initialCards;
        handCardView.reset(gameType);
        selfCardPanel.reset(true);
        leftPlayerRecord.reset();
        rightPlayerRecord.reset();


    }

    /**
     * Only hides the four overlays. Capture and counting go on, and resume shows the overlays
     * again.
     */
    public void pause() {
        selfCardPanel.hide();
        leftPlayerRecord.hide();
        rightPlayerRecord.hide();
        handCardView.hide();
    }

    public void resume() {
        selfCardPanel.show();
        leftPlayerRecord.show();
        rightPlayerRecord.show();
        handCardView.show();
    }
}
