/*
 * Mirrors the screen into an ImageReader through a media projection and, while the device is in
 * landscape, runs a worker loop that reads the newest frame each pass. Each frame is cropped to a
 * region chosen by the phase flags: the own hand before a round starts, the bottom-card strip
 * while not capturing, and both players' played cards while capturing. OpenCV contours locate card
 * strips, and Tesseract reads them as text. Reader methods never touch the overlay panels; they
 * post messages 10000 (hand text), 10001 ("side,cards") and 10002 (round end) to a main-thread
 * handler, which maps characters to card values, counts down the remaining cards and resets state.
 * The loop exits at once if onStartCommand has not built the image reader.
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
import com.ixtazo.mn.service.card.ImageProcessor;
import com.ixtazo.mn.ui.BottomHandView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.SelfPanel;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import com.ixtazo.mn.util.WorkerThreads;

public class MyServiceBase extends Service {
    private String gameName;
    private String path;
    /**
     * Real display size read in onStartCommand. The reader and virtual display are built with the
     * two swapped, so a captured frame is height pixels wide and width pixels tall.
     */
    private int width;
    private int height;
    private int density;
    private int resultCode;
    private Intent resultData;
    /**
     * Created in onCreate and used only through findWhich on the capture thread; onDestroy ends it
     * only after that thread has been joined.
     */
    private TessBaseAPI ocrEngine = null;

    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;

    /**
     * Written on the main thread in onConfigurationChanged and onDestroy and read by the capture
     * loop at the top of every pass, hence volatile.
     */
    private volatile boolean isRun = false;
    private Thread captureThread = null;

    //窗口--------------------------------------------------
    private SelfPanel mSelfPanel;
    private BottomHandView bottombg;
    private LeftPanel mLeftPanel;
    private RightPanel mRightPanel;

    private CardRecognizer ocrRecognizer;
    private CardHistory cardLogUtil;
    private ImageProcessor imageProcessor;

    /**
     * Real size divided by the 720x1280 base; widthRatio scales the OCR line height and the offset
     * from the first played row to the second.
     */
    private double heightRatio = 0.0;
    private double widthRatio = 0.0;//宽的比例
    /**
     * Decremented once for every card value removed from the self panel by the 10000 and 10001
     * handlers, and restored to allCards on reset. For example, a first hand of 17 values leaves
     * 54 - 17 = 37.
     */
    private int selfCards = 54;//预期自己手牌数及剩余手牌数
    private int allCards = 54;//总预期数
    /**
     * Gray level that findWhich passes to binarize, both for the white-edge scan and for the image
     * handed to OCR.
     */
    private int binaryThreshold = 95;
    /**
     * Counts frames in a row where detectBottomCardLayer saw the layer; that method zeroes it on
     * any frame without the layer, so only an unbroken run reaches endCount.
     */
    private int isBottom = 0;//底牌层连续监测次数
    private int gameType = 0;
    private String recognizedText = "";

    private Handler handler;

    /**
     * Null until the first hand message arrives. A later hand message while it is set is reduced
     * by these values, so only the new cards are counted.
     */
    private ArrayList<Integer> selfHand = null;

    private int baseWidth = 720;
    private int baseHeight = 1280;

    //状态与状态转换
    private boolean isSatart = false;
    private boolean isOver = false;
    private boolean isCapture = false;
    private int selfColor = 0xE6E4E3;
    /**
     * White reference for every isColor test. Tolerances of 16 to 22 decide whether a sampled
     * pixel counts as white.
     */
    private int colorHigh = 0xffffff;//RGB最大值

    /**
     * Set when a play contains 王 or E, when a hand read contains them, or when a centered wide
     * contour matches in the play phase. It drops the end-of-round frame count from 8 to 2 and is
     * cleared only by the 10002 reset.
     */
    private boolean isWang = false;//发现大王小王

    //自适应分辨率
    private double scale = 1.0;
    private double yScale = 1.0;

    /**
     * Expected pixel width of one card character and height of one text line. For a 1080x2340
     * display, scale is 1.5 and widthRatio is 1.5, so the values are 64 and 70.
     */
    private int OCR_CH_WIDTH = 0;
    private int OCR_CH_HIGHT = 0;

    /**
     * On SUCCESS this callback only logs. Any other status is passed to the BaseLoaderCallback
     * default before logging. onStartCommand calls it directly with SUCCESS after a synchronous
     * initDebug.
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            String t = "";
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    t = "成功加载";
                    break;
                default:
                    super.onManagerConnected(status);
                    t = "加载失败";
                    break;
            }
            Log.i("gogogoOcrService", t);
        }
    };

    /**
     * Debounce state for each side, used by ChuPai. First and Second hold the last two differing
     * readings, and Sent holds the last text posted, so the same text is posted once and not again
     * until another text has been sent.
     */
    private String leftFirst = "";
    private String rightFirst = "";
    private String leftSent = "";
    private String rightSent = "";
    private String leftSecond = "";
    private String rightSecond = "";
    private boolean isFullS = false;

    /**
     * Returns null so the service can't be bound; it runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 横竖屏状态被监听
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        //config封装了手机最新的状态，可以通过config获取手机横竖屏状态
        super.onConfigurationChanged(config);
        // Landscape sets isRun and hands the current thread reference plus a new CaptureLoop to
        // the helper. Any other orientation clears isRun, so the loop leaves after its current
        // pass, and resets the round.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            isRun = true;
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            isRun = false;
            resetGame();
        }
    }

    /**
     * Clears isCapture, isSatart and the hand, restores the card count and resets the four panels.
     * Unlike the 10002 handler it leaves isOver, isWang and recognizedText untouched. It relies on
     * the panels created in onStartCommand.
     */
    public void resetGame() {
        isCapture = false;
        isSatart = false;
        selfHand = null;
        selfCards = allCards;
        mSelfPanel.reset(gameType);
        bottombg.reset(true);
        mLeftPanel.clear();
        mRightPanel.clear();
    }

    /**
     * Runs on the worker thread until isRun is false or there is no image reader. A null frame
     * from acquireLatestImage makes it loop again at once without waiting.
     */
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String t = Thread.currentThread().getName();
            while (isRun) {
                try {
                    long st = System.currentTimeMillis();
                    if (imageReader == null) {
                        break;
                    }
                    Image image = imageReader.acquireLatestImage();
                    if (image == null) {
                        continue;
                    }
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    // A row in the buffer can be longer than the frame width, so the bitmap is
                    // made wide enough for the padding and then cropped. For example, with a frame
                    // 2340 wide, pixelStride 4 and rowStride 9408, the padding is 48 bytes, which
                    // is 12 pixels, so the bitmap is 2352 wide and then cropped to 2340.
                    int rowStride = planes[0].getRowStride();
                    //横屏截图，宽高互换
                    int rowPadding = rowStride - pixelStride * height;

                    Bitmap bmp = Bitmap.createBitmap(height + rowPadding
                            / pixelStride, width, Bitmap.Config.ARGB_8888);

                    bmp.copyPixelsFromBuffer(buffer);
                    Bitmap originBitmap = Bitmap.createBitmap(bmp, 0, 0, height, width);
                    // Closed right after copying. The reader holds at most two images, and
                    // unclosed images would leave acquireLatestImage with nothing to return.
                    image.close();

                    int full_width = originBitmap.getWidth();
                    int full_height = originBitmap.getHeight();

                    Bitmap decodeBitmap = null, nonEqualBitmap = null;
                    // Before a round starts, this phase looks for the own hand: the crop is
                    // binarized at 100 and searched for one wide, centered strip.
                    if (!isSatart) {
                        //牌局开始
                        nonEqualBitmap = imageProcessor.cropByRatio(originBitmap, 1.4f, 1.24f, 0f);
                        decodeBitmap = ocrRecognizer.binarize(nonEqualBitmap, 100);
                        detectCards(nonEqualBitmap, decodeBitmap, "sp");//发现自己的牌

                    } else if (isCapture) {

                        // After a joker has been seen, 2 frames in a row of the bottom layer end
                        // the round; otherwise 8 are needed.
                        int endCount;
                        if (isWang) {
                            endCount = 2;
                        } else {
                            endCount = 8;
                        }

                        // This phase looks for played cards: the crop is preprocessed, and
                        // detectCards reads the contours on the left and right as the two sides'
                        // plays.
                        nonEqualBitmap = imageProcessor.cropByRatio(originBitmap, 6.5f, 2.0f, 8.0f);
                        decodeBitmap = imageProcessor.preprocess(nonEqualBitmap);
                        detectCards(nonEqualBitmap, decodeBitmap, "cp");//出牌

                        if (detectBottomCardLayer(originBitmap)) {
                            isBottom++;
                            Log.e("gogogoOcrService", "ENDNUM：" + isBottom);
                            if (isBottom < endCount) {
                                continue;
                            } else {
                                Log.e("gogogoOcrService", "监测底牌层消失");
                                // If every expected card has been counted out, the round ends at
                                // once. Otherwise a strip is checked: a white pixel at the middle
                                // of its top or bottom row only saves the image, and the round
                                // ends only when both pixels are not white.
                                if (selfCards == 0) {
                                    gameOver();
                                } else {
                                    Bitmap endsum = imageProcessor.cropByRatio(originBitmap, 1.405f, 1.243f, full_width);
                                    Bitmap bottomcheck = ocrRecognizer.cutout(endsum, 1, 4, 2.5f);
                                    int p_bitmap1 = bottomcheck.getPixel(bottomcheck.getWidth() / 2, 0);
                                    if (ocrRecognizer.isColor(colorHigh, p_bitmap1, 16)) {
                                        Log.e("gogogoOcrService", "监测结束图：上标补位");
                                        ImageProcessor.saveImage(bottomcheck, "0结束-1，" + System.currentTimeMillis() + ".png");
                                    } else {
                                        int p_bitmap2 = bottomcheck.getPixel(bottomcheck.getWidth() / 2, bottomcheck.getHeight() - 1);
                                        if (ocrRecognizer.isColor(colorHigh, p_bitmap2, 16)) {
                                            Log.e("gogogoOcrService", "监测结束图：下标补位");
                                            ImageProcessor.saveImage(bottomcheck, "0结束-2，" + System.currentTimeMillis() + ".png");
                                        } else {
                                            ImageProcessor.saveImage(bottomcheck, "0—结束，" + System.currentTimeMillis() + ".jpg");
                                            gameOver();
                                        }
                                    }
                                    endsum.recycle();
                                    bottomcheck.recycle();
                                }
                            }
                        }
                    } else {
                        // With a round started but capture not armed, this phase searches a
                        // height-based crop for the bottom-card strip; a match calls
                        // findBottomcard.
                        nonEqualBitmap = imageProcessor.cropByHeight(originBitmap, full_height, 9.0f, 8.0f);
                        decodeBitmap = imageProcessor.preprocess(nonEqualBitmap);
                        detectCards(nonEqualBitmap, decodeBitmap, "dp");
                    }
                    // All three per-frame bitmaps are recycled after the branch so native pixel
                    // memory doesn't build up across frames.
                    nonEqualBitmap.recycle();
                    decodeBitmap.recycle();
                    originBitmap.recycle();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("gogogoOcrService", t + " run: out");
        }
    }

    /**
     * Builds the recognizer helpers, a handler on the main thread and the Tesseract engine. The
     * capture thread uses all of them, so they must exist before a landscape change starts it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //卡牌识别组建----------------------------------------------
        ocrRecognizer = new CardRecognizer();
        cardLogUtil = new CardHistory();
        imageProcessor = new ImageProcessor();

        //handler主线程 子线程通讯
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ArrayList<Integer> intCards = new ArrayList<>();
                switch (msg.what) {
                    case 10000:
                        //识别底牌
                        String text = (String) msg.obj;
                        char[] charArray = text.toCharArray();
                        int length = charArray.length;

                        // Text of 18 or 19 characters is mapped one character at a time, and the
                        // character after each 'E' is skipped. For example, 19 characters with one
                        // 'E' at index 5 skip index 6 and give 18 values.
                        if (length == 18 || length == 19) {
                            for (int i = 0; i < length; i++) {
                                int c = charArray[i];
                                int cardOCR = ocrRecognizer.cardValue((char) c);
                                intCards.add(cardOCR);
                                if (c == 'E') {
                                    i = i + 1;
                                }
                            }
                        } else {
                            // Text of any other length maps every character, so its count matches
                            // the text length.
                            for (char c : charArray) {
                                int cardOCR = ocrRecognizer.cardValue(c);
                                intCards.add(cardOCR);
                            }
                        }

                        if (intCards.size() != 0) {
                            String cards = "";
                            String tb;
                            // The first hand becomes selfHand, and each value is struck from the
                            // self panel.
                            if (selfHand == null) {
                                selfHand = intCards;
                                for (int i1 : intCards) {
                                    cards += i1 + " ";
                                    mSelfPanel.removeCard(i1);
                                    selfCards--;
                                }
                                DebugLog.write("：getSelfCARD:::" + cards + ", " + intCards.size());
                                tb = "手牌：" + cards + "," + intCards.size();
                            } else {
                                //底牌扣除手牌
                                for (int i = 0; i < selfHand.size(); i++) {
                                    int ci = selfHand.get(i).intValue();
                                    for (int j = 0; j < intCards.size(); j++) {
                                        if (ci == intCards.get(j).intValue()) {
                                            intCards.remove(j);
                                            break;
                                        }
                                    }
                                }
                                for (int i1 : intCards) {
                                    cards += i1 + " ";
                                    mSelfPanel.removeCard(i1);
                                    selfCards--;
                                }
                                tb = "底牌" + cards;
                            }
                            DebugLog.print("gogogoOcrService", tb);

                            // The bottom view is cleared first, so it shows only this text rather
                            // than adding to earlier cards.
                            bottombg.reset(true);
                            bottombg.setCards(text);
                        }
                        break;
                    // The payload is "side,cards". The part after the first comma is appended to
                    // recognizedText, each character is struck from the self panel, and the side
                    // name before the comma picks which panel lists the play by card name.
                    case 10001:
                        String show = (String) msg.obj;
                        String showname = "";
                        String cards1 = show.substring(show.indexOf(",") + 1);

                        recognizedText = recognizedText + cards1;

                        char[] charArray1 = cards1.toCharArray();
                        for (char c : charArray1) {
                            int cardOCR = ocrRecognizer.cardValue(c);
                            intCards.add(cardOCR);
                        }
                        String cards = "";
                        for (int i1 : intCards) {
                            cards += i1 + " ";
                            mSelfPanel.removeCard(i1);
                            selfCards--;
                        }

                        bottombg.setCards(cards1);

                        String charArrays = (String) msg.obj;
                        String substring = charArrays.substring(0, charArrays.indexOf(","));
                        char[] charArray3 = cards1.toCharArray();

                        ArrayList<String> cardString = new ArrayList<String>();
                        for (char c : charArray3) {
                            String cards7 = ocrRecognizer.cardName(c);
                            cardString.add(cards7);
                            showname = showname + cards7;
                        }

                        DebugLog.write("：出牌—" + cards + "，剩余：" + selfCards);
                        if (substring.equals("right")) {
                            mRightPanel.addPlay(showname, "right");
                        }
                        if (substring.equals("left")) {
                            mLeftPanel.addPlay(showname, "left");
                        }
                        // A play containing 王 or E sets isWang, which shortens the end-of-round
                        // frame count in CaptureLoop.
                        if (cards1.indexOf("王") != -1 || cards1.indexOf("E") != -1) {
                            isWang = true;
                            Log.e("gogogoOcrService", "找到王");
                        }

                        DebugLog.print("gogogoOcrService", substring + "?出牌：" + showname + " ，剩余：" + selfCards);

                        break;
                    // End of round: after logging everything read this round, all phase flags, the
                    // hand, the count, the joker flag and the read text are reset, and the panels
                    // are cleared. findBottomcard relies on this running before its own posted
                    // runnable.
                    case 10002:
                        DebugLog.write("：牌结束啦， 出牌：" + recognizedText.length() + "，" + recognizedText + "\n");

                        DebugLog.print("gogogoOcrService", "牌结束啦:: " + recognizedText.length() + "，" + recognizedText);

                        //状态回归--------------------------------------------------------
                        isSatart = false;
                        isCapture = false;
                        selfHand = null;
                        selfCards = allCards;
                        recognizedText = "";
                        isWang = false;
                        isOver = false;
                        //底牌扣除--------
                        mSelfPanel.reset(gameType);
                        //清空手牌---------------
                        bottombg.reset(true);
                        //清空记牌器-----------------
                        mLeftPanel.clear();
                        mRightPanel.clear();
                        break;
                    case 10003:
                        DebugLog.print("gogogoOcrService", "牌值扫描:: ");
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

        //识别器初始化
        path = AppPaths.tessDataPath;
        ocrEngine = new TessBaseAPI();
        ocrEngine.init(path, "djljj");  //识别语言
    }

    //识别-----------------------------------------
    private String findWhich(Bitmap bitmap, int l, int r, int t, int b, String where, int row) {
        String result = "";
        try {
            if (where.equals("left") || where.equals("right")) {
                Bitmap tempBitmap = ocrRecognizer.binarize(bitmap, binaryThreshold);
                for (int i = l; i < r; i++) {
                    int pixel = tempBitmap.getPixel(i, t);
                    if (!ocrRecognizer.isColor(colorHigh, pixel, 20)) {
                        r = i;
                        break;
                    }
                }
                tempBitmap.recycle();
            }

            int w = r - l;
            int h = b - t;
            if (w > 15 && h > 15) {
                final Bitmap changeProcpre;
                Bitmap changeProcAfter = null;
                final Rect mRectF = new Rect(l, t, r, b);
                //定义画笔
                Paint mPaint = new Paint();

                changeProcAfter = Bitmap.createBitmap(mRectF.width(), mRectF.height(), Bitmap.Config.ARGB_8888);
                //创建canvas画布
                Canvas mCanvas = new Canvas(changeProcAfter);
                mCanvas.drawBitmap(bitmap, mRectF, new Rect(0, 0, changeProcAfter.getWidth(), changeProcAfter.getHeight()), mPaint);
                changeProcpre = ocrRecognizer.binarize(changeProcAfter, binaryThreshold);
                ImageProcessor.saveImage(changeProcpre, where + "|" + row + "-" + System.currentTimeMillis() + "—" + l + "-" + r + "-" + t + "-" + b + ",.png");

                ocrEngine.setImage(changeProcpre);
                result = ocrRecognizer.filterText(ocrEngine.getUTF8Text());

                // The expected card count comes from the region width and OCR_CH_WIDTH. When
                // exactly one card is expected, a newline or "3B" becomes "E" and "83" is dropped.
                int forecastNumber = ocrRecognizer.estimateCount(w, OCR_CH_WIDTH);
                if (forecastNumber > 0) {
                    if (forecastNumber == 1) {
                        if (result.contains("\n") || result.contains("3B")) {
                            result = "E";
                        } else if (result.equals("83")) {
                            Log.i("gogogoOcrService", "83牌废弃");
                            result = "";
                        }
                    }
                    if ((where.equals("left")) || where.equals("right")) {
                        // A side's read longer than 8 characters is discarded entirely.
                        if (result.length() > 8) {
                            result = "";
                        }
                    }

                    // A result with more than one character beyond the forecast is cut to the
                    // forecast. For example, a forecast of 4 turns "345678" into "3456", while a
                    // 5-character result is kept as it is.
                    if (result.length() > forecastNumber + 1) {
                        result = result.substring(0, forecastNumber);
                    }
                    Log.e("左家错误牌数", "识别：" + result + "预期：" + forecastNumber + "，实际：" + result.length());
                }

                // Cleared after each image so the next setImage starts from a fresh state.
                ocrEngine.clear();    //重置工具，清除
                changeProcpre.recycle();
            } else {
                Log.i("gogogoOcrService", "牌值区域过小");
            }
        } catch (Exception e) {
            Log.e("识别异常", "：：异常：" + e + "，" + l + "，" + r + "，" + t + "，" + b + "，");
        }
        return result;
    }

    //检测出牌
    private void ChuPai(Bitmap originBitmap, Bitmap decodeBitmap, int l, int r, int t, int b, String where, int row, int d, int n, int height2) {
        try {
            boolean isFull = false;
            if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(l, t), 16)) {
                if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(r, t), 16)) {
                    isFull = true;
                }
            }
            if (!isFull) {
                for (int i = l; i < r; i++) {//right
                    for (int j = t; j < b; j++) {//top
                        if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(i, j), 16)) {
                            l = i;//left
                            t = j;
                            b = t + OCR_CH_HIGHT;
                            isFull = true;
                            break;
                        }
                    }
                    if (isFull) {
                        break;
                    }
                }
            }

            if (!isFull) {
                return;
            }
            String result = findWhich(originBitmap, l, r, t, b, where, 1);
            if (result.length() <= 0) {
                return;
            }
            if (where.equals("left")) {
                //  第二排Left
                if (row == 2 && where.equals("left")) {
                    int cardH = t + height2 - 16;
                    int top = t + (int) (widthRatio * 67);
                    int bottom = OCR_CH_HIGHT + top;
                    Bitmap tbitmap = ocrRecognizer.cutout(originBitmap, 1.0f, 5, 3);//抠底
                    int right = 0;
                    for (int i = l; i < r; i++) {
                        int pixel2 = tbitmap.getPixel(i, cardH);
                        if (!ocrRecognizer.isColor(colorHigh, pixel2, 22)) {
                            right = i - 3;
                            ImageProcessor.saveImage(tbitmap, "-L::" + System.currentTimeMillis() + "，" + r + " || " + cardH + ".png");
                            break;
                        }
                    }
                    String cards = findWhich(originBitmap, l, right, top, bottom, where, 2);
                    Log.e("第二排Left", "left：" + l + "，right：" + right + "，top：" + top + "，bottom：" + bottom + "，cardH：" + cardH + "，" + cards);
                    if (cards.length() > 0) {
                        result = result + cards;
                    }
                    tbitmap.recycle();
                }

                //--------牌值暂存，连续三次一致才发送
                if (leftFirst.equals(result)) {
                    if (leftSecond.equals(result)) {
                        if (!leftSent.equals(result)) {
                            leftSent = result;
                            Message obtain = Message.obtain();
                            obtain.what = 10001;
                            obtain.obj = where + "," + result;
                            handler.sendMessage(obtain);
                        }
                    } else {
                        leftSecond = result;
                    }
                } else {
                    leftFirst = result;
                }
                return;
            }
            // Only "left" and "right" are handled; any other side name is dropped after the first
            // OCR.
            if (!where.equals("right")) {
                return;
            }
            //  第二排Right
            if (row == 2 && where.equals("right")) {
                Bitmap rbitmap = ocrRecognizer.cutout(originBitmap, 1.0f, 5, 3);//抠底
                int cardH = t + height2 - 16;
                int top = t + (int) (widthRatio * 67);
                int bottom = top + OCR_CH_HIGHT;
                int right = 0;
                for (int i = l; i < r; i++) {
                    int pixel2 = rbitmap.getPixel(i, cardH);
                    if (!ocrRecognizer.isColor(colorHigh, pixel2, 22)) {
                        right = i - 3;
                        ImageProcessor.saveImage(rbitmap, "-R::" + System.currentTimeMillis() + "，" + r + " || " + cardH + ".png");
                        break;
                    }
                }
                String cards = findWhich(originBitmap, l, right, top, bottom, where, 2);
                Log.e("第二排Right", "left：" + l + "，right：" + right + "，top：" + top + "，bottom：" + bottom + "，cardH：" + cardH + "，" + cards);
                if (cards.length() > 0) {
                    result = result + cards;
                }
                rbitmap.recycle();
            }

            //--------牌值暂存，连续三次一致才发送
            if (rightFirst.equals(result)) {
                if (rightSecond.equals(result)) {
                    if (!rightSent.equals(result)) {
                        rightSent = result;
                        Message obtain = Message.obtain();
                        obtain.what = 10001;
                        obtain.obj = where + "," + result;
                        handler.sendMessage(obtain);
                    }
                } else {
                    rightSecond = result;
                }
            } else {
                rightFirst = result;
            }
        } catch (Exception e) {
            DebugLog.write("\n" + DebugLog.timestamp() + "：findseldcardError：" + e);
            Log.e("抓取出牌", "：：异常：" + e + "：：" + l + "，" + r + "，" + t + "，" + b + "，");
        }

    }

    //抓取自己牌---------
    private void findSelfCard(Bitmap originBitmap, Bitmap decodeBitmap, int l, int r, int t, int b, String where) {
        boolean isFull = false;
        try {
            if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(l, t), 16)) {
                if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(r, t), 16)) {
                    if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(l, b), 16)) {
                        if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(r, b), 16)) {
                            isFull = true;
                        }
                    }
                }
            }
            if (!isFull) {
                int ll = l;
                int rr = r;
                for (int i = ll; i < height / 2; i++) {
                    if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(i, t), 16)) {
                        if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(rr, t), 16)) {
                            if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(i, b), 16)) {
                                if (ocrRecognizer.isColor(colorHigh, decodeBitmap.getPixel(rr, b), 16)) {
                                    l = i;//left
                                    r = rr;//right
                                    isFull = true;
                                    break;
                                }
                            }
                        }

                    }
                    rr--;
                }

            }
            if (isFull) {
                String result = findWhich(originBitmap, l, r, t, b, where, 1);
                int resultLength = result.length();
                if (resultLength > 16 && resultLength < 21) {
                    if (result.indexOf("王") != -1 || result.indexOf("E") != -1) {
                        isWang = true;
                        Log.e("gogogoOcrService", "找到王");
                    }
                    if (isOver) {
                        isSatart = true;
                        Message m = Message.obtain();
                        m.what = 10000;
                        m.obj = result;
                        handler.sendMessage(m);
                    } else {
                        isOver = true;
                    }

                }
            }
        } catch (Exception e) {
            DebugLog.write("\n" + DebugLog.timestamp() + "：findseldcardError：" + e);
            Log.e("抓取手牌", "：：异常：" + e);
        }
    }


    /**
     * The local width and height are those of the processed bitmap and shadow the display-size
     * fields. The bitmap is converted, blurred with a 5x5 kernel and thresholded at 60, and only
     * outer contours are found. Each contour with area above 1000 is then tested against the size
     * and centroid bounds for the given phase.
     */
    private void detectCards(Bitmap originBitmap, Bitmap destBitmap, String where) {
        int width = destBitmap.getWidth();
        int height = destBitmap.getHeight();
        Mat originMat = new Mat();
        Mat hsvMat = new Mat();
        Mat thresholdMat = new Mat();
        Mat hierarchy = new Mat();
        Utils.bitmapToMat(destBitmap, originMat);
        Imgproc.cvtColor(originMat, hsvMat, 6);             //颜色空间转换

        Imgproc.GaussianBlur(hsvMat, thresholdMat, new Size(5, 5), 0);    //高斯模糊
        Imgproc.threshold(thresholdMat, thresholdMat, 60, 255, 0);    //二值化
        List<MatOfPoint> mvContours = new ArrayList<MatOfPoint>();
        //查找轮廓
        Imgproc.findContours(thresholdMat, mvContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int num = 0;
        for (MatOfPoint contour : mvContours) {
            num++;
            Moments moments = Imgproc.moments(contour);
            double m00 = moments.m00;
            if (m00 > 1000) {
                double m10 = moments.m10;
                double m01 = moments.m01;
                // The centroid is the first moments divided by the area. For example, m00 2000 and
                // m10 300000 give x = 150.
                int x = (int) (m10 / m00);
                int y = (int) (m01 / m00);
                Scalar mScalar = new Scalar(0, 255, 0);
                //绘出轮廓
                Imgproc.drawContours(originMat, mvContours, -1, mScalar, 2);
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Utils.matToBitmap(originMat, b);

                // num - 1 is the index of the current contour, so this box belongs to the contour
                // whose moments were just taken.
                org.opencv.core.Rect boundingRect = Imgproc.boundingRect(mvContours.get(num - 1));

                // For a 1000x200 image, the hand strip must be 173 to 200 tall and wider than 769,
                // with its centroid x strictly between 476 and 526 and y strictly between 95 and
                // 105.
                if (where.equals("sp")) {
                    ImageProcessor.saveImage(b, where + "，L:" + boundingRect.width + "," + boundingRect.height + "," + boundingRect.x + "," + boundingRect.y + ",.png");
                    boolean isFullHeight = true;
                    boolean isFullWidth = true;
                    boolean isFullX = true;
                    boolean isFullY = true;
                    if (!(boundingRect.height <= height && boundingRect.height >= (int) (height / 1.15))) {
                        isFullHeight = false;
                    }
                    if (!(boundingRect.width <= width && boundingRect.width > (int) (width / 1.3))) {
                        isFullWidth = false;
                    }
                    if (!(x < (int) (width / 1.9) && x > (int) (width / 2.1))) {
                        isFullX = false;
                    }
                    if (!(y < (int) (height / 1.9) && y > (int) (height / 2.1))) {
                        isFullY = false;
                    }
                    if (isFullHeight && isFullWidth && isFullX && isFullY) {
                        // The box is trimmed 11 pixels on the right and moved 2 pixels in on the
                        // left, and its bottom is the image's last row.
                        int r = boundingRect.width + boundingRect.x - 11;//r
                        int l = boundingRect.x + 2;//L
                        int t = boundingRect.y;//t
                        int d = height - 1;
                        Log.e("gogogoOcrService", "原始" + l + "，" + r + "，" + t + "，" + d + "，");
                        Log.e(where, "宽：" + boundingRect.width + "，高：" + boundingRect.height + "，，左上角坐标（x=" + boundingRect.x + ",y=" + boundingRect.y + "）；中心点（x=" + x + "，y=" + y + "），图片宽高：" + width + "," + height + ",：：" + m00 + "—" + m01 + "—" + m10);

                        findSelfCard(originBitmap, destBitmap, l, r, t, d, "sp");
                    }
                }
                if (where.equals("dp")) {
                    boolean isFullHeight = true;
                    boolean isFullWidth = true;
                    boolean isFullX = true;
                    boolean isFullY = true;
                    if (!(boundingRect.height <= height && boundingRect.height >= (height / 2))) {
                        isFullHeight = false;
                    }
                    if (!(boundingRect.width <= width && boundingRect.width > width / 12)) {
                        isFullWidth = false;
                    }
                    if (!(x < (int) (width / 1.55) && x > (int) (width / 2.3))) {
                        isFullX = false;
                    }
                    if (!(y < (int) (height / 1.6) && y > (height / 3))) {
                        isFullY = false;
                    }
                    // A match blocks this thread inside findBottomcard until the main thread has
                    // run the reset and the re-arm.
                    if (isFullHeight && isFullWidth && isFullX && isFullY) {
                        Log.e(where, "::::::::::宽：" + boundingRect.width + "，高：" + boundingRect.height + "，，左上角坐标（x=" + boundingRect.x + ",y=" + boundingRect.y + "）；中心点（x=" + x + "，y=" + y + "），图片宽高：" + width + "," + height + ",：：" + m00 + "—" + m01 + "—" + m10);
                        findBottomcard();
                    }
                }

                if (where.equals("cp")) {
                    boolean isFullHeight = true;
                    boolean isFullWidth = true;
                    boolean isFullX = true;
                    boolean isFullY = true;
                    if (!(boundingRect.height <= height && boundingRect.height >= (height / 2))) {
                        isFullHeight = false;
                    }
                    if (!(boundingRect.width <= width / 2 && boundingRect.width > width / 8)) {
                        isFullWidth = false;
                    }
                    if (!(x < (int) (width / 1.8) && x > (int) (width / 2.2))) {
                        isFullX = false;
                    }
                    if (!(y < (int) (height / 1.8) && y > (int) (height / 2.2))) {
                        isFullY = false;
                    }
                    // A contour that is tall, a quarter to a half of the width wide and centered
                    // sets isWang only if it was not already set.
                    if (!isWang && isFullHeight && isFullWidth && isFullX && isFullY) {
                        isWang = true;
                        Log.e("gogogoOcrService", "王炸");
                    }

                    // A play box must be at least height/2.1 tall and between width/34 and width/2
                    // wide. Its centroid must sit between a quarter and 1/1.4 of the height, left
                    // of width/2.1 for the left side or right of width/1.95 for the right side.
                    boolean isMsgHeight = boundingRect.height <= height && boundingRect.height >= (int) (height / 2.1);
                    boolean isMsgWidth = boundingRect.width <= width / 2 && boundingRect.width > width / 34;
                    boolean middleMessageLeft = x < (int) (width / 2.1) && x > 0 && y < (int) (height / 1.4) && y > height / 4;    //中间消息区左
                    boolean maintopTipRight = x < (int) (width / 1.01) && x > (int) (width / 1.95) && y < (int) (height / 1.4) && y > height / 4;

                    Log.e(where, isMsgHeight + "," + isMsgWidth + "," + middleMessageLeft + "," + maintopTipRight);

                    if (isMsgHeight && isMsgWidth && middleMessageLeft) {
                        int r = boundingRect.width + boundingRect.x - (int) (scale * 11);//r
                        int l = boundingRect.x + 2;//L
                        int t = boundingRect.y + 2;//t
                        int d = t + OCR_CH_HIGHT;

                        // The ratio of the crop height to the box height decides two rows. For
                        // example, a crop 300 high and a box 240 high give 1.25, which is below
                        // 1.33. With the box at least 8 character widths wide, it is read as two
                        // rows.
                        double poLeft = (double) height / boundingRect.height;

                        //可能是两排牌
                        if (poLeft < 1.33 && (int) (boundingRect.width / OCR_CH_WIDTH) > 7) {
                            ImageProcessor.saveImage(b, where + "，L:" + boundingRect.height + "," + boundingRect.y + "," + poLeft + ".png");
                            ChuPai(originBitmap, destBitmap, l, r, t, d, "left", 2, 0, 0, boundingRect.height);
                        } else if (boundingRect.height <= (int) (height / 1.50)) {
                            ImageProcessor.saveImage(b, where + "，1L:" + boundingRect.height + "," + boundingRect.y + "," + poLeft + ".png");
                            ChuPai(originBitmap, destBitmap, l, r, t, d, "left", 1, 0, 0, 0);
                        }

                    }
                    if (isMsgHeight && isMsgWidth && maintopTipRight) {
                        int r = boundingRect.width + boundingRect.x - (int) (scale * 11);//r
                        int l = boundingRect.x + 2;//L
                        int t = boundingRect.y + 2;//t
                        int d = t + OCR_CH_HIGHT;

                        double poLeft = (double) height / boundingRect.height;

                        if (poLeft < 1.33 && (int) (boundingRect.width / OCR_CH_WIDTH) > 7) {
                            ImageProcessor.saveImage(b, where + "，R:" + boundingRect.height + "," + boundingRect.y + "," + poLeft + ".png");
                            ChuPai(originBitmap, destBitmap, l, r, t, d, "right", 2, 0, 0, boundingRect.height);
                        } else if (boundingRect.height > (int) (height / 1.50)) {
                            // A tall right box that isn't two-row skips the rest of the work for
                            // this contour.
                            continue;
                        } else {
                            ImageProcessor.saveImage(b, where + "，1R:" + boundingRect.height + "," + boundingRect.y + "," + poLeft + ".png");
                            ChuPai(originBitmap, destBitmap, l, r, t, d, "right", 1, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // Mats and contours hold native memory, so they are released on every call rather than
        // waiting for garbage collection.
        for (MatOfPoint contour : mvContours) {
            contour.release();
        }
        hierarchy.release();
        thresholdMat.release();
        hsvMat.release();
        originMat.release();
    }

    //侦测底牌层
    private boolean detectBottomCardLayer(Bitmap originBitmap) {
        Bitmap changeProcAfter = imageProcessor.cropByHeight(originBitmap, originBitmap.getHeight(), 9.0f, 3.8f);
        Bitmap changeProcpre = ocrRecognizer.cutout(changeProcAfter, 1, 4, 2.5f);
        int pixel2 = changeProcpre.getPixel(changeProcpre.getWidth() / 2, changeProcpre.getHeight() / 9);  //底牌层--下标顶端
        int pixel3 = changeProcpre.getPixel(changeProcpre.getWidth() / 2, changeProcpre.getHeight() / 25);  //底牌层--下标顶端

        if (!ocrRecognizer.isColor(colorHigh, pixel2, 16) && !ocrRecognizer.isColor(colorHigh, pixel3, 16)) {
            ImageProcessor.saveImage(changeProcpre, "-0-监测底牌层，" + System.currentTimeMillis() + ".png");
            return true;
        }
        isBottom = 0;
        return false;
    }

    private void findBottomcard() {
        try {
            Log.e("gogogoOcrService", "：：抓取底牌：");
            gameOver();
            // The 10002 reset runs on the main thread and clears isOver and isCapture. The
            // assignments below are queued behind it on the same thread, so they survive it.
            final CountDownLatch rearmed = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isOver = true;
                    isCapture = true;
                    isSatart = false;
                    rearmed.countDown();
                }
            });
            // Blocks the capture thread until the re-arm has run, so the next frame already sees
            // the new flags. An interrupt while waiting makes await throw, and the exception is
            // only logged.
            rearmed.await();
        } catch (Exception e) {
            DebugLog.write("\n" + DebugLog.timestamp() + "：findBottomcardError：" + e);
            Log.e("抓取底牌", "：：异常：" + e);
        }
    }

    /**
     * Only posts message 10002; the state reset happens later on the main thread, not inside this
     * call.
     */
    private void gameOver() {
        try {
            //是否结束 或者发底牌
            Log.e("gogogoOcrService", "gameOver = ");
            Message m = Message.obtain();
            m.what = 10002;
            handler.sendMessage(m);
        } catch (Exception e) {
            Log.e("结束", "：：异常：" + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Mira", "onStartCommand - startId = " + startId + ", Thread ID = " + Thread.currentThread().getId());

        //图像处理的OpenCV
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);//同步加载OpenCV 引擎

        if (intent != null) {
            intent.getExtras();
        }

        gameName = "斗地主";        //当前游戏名称

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;
        this.density = displayMetrics.densityDpi;
        // The aspect ratio is rounded to 3 places. A 1080x1920 display gives 1.7778, which rounds
        // to 1.778; both ratios are 1.5 there, so scale becomes 1.5.
        double brand = (double) height / width;
        BigDecimal bi = new BigDecimal(brand);//保留小数点后3位
        double roundedBrand = bi.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        this.heightRatio = (double) height / baseHeight;
        this.widthRatio = (double) width / baseWidth;

        if (widthRatio == heightRatio && roundedBrand == 1.778) {
            scale = widthRatio;
        } else if (width < 1080 && width >= 720) {
            scale = 1;
        } else if (width < 1440 && width >= 1080) {
            scale = 1.5;
        } else if (width < 2160 && width >= 1440) {
            scale = 2d;
        } else if (width >= 2160) {
            scale = 3d;
        }

        OCR_CH_WIDTH = (int) (43 * scale);
        OCR_CH_HIGHT = (int) (47 * widthRatio);


        //当前对象管理系统窗口
        mSelfPanel = new SelfPanel(this);
        mSelfPanel.reset(gameType);
        mSelfPanel.show();
        bottombg = new BottomHandView(this);
        bottombg.show();
        mLeftPanel = new LeftPanel(this);
        mLeftPanel.show();
        mRightPanel = new RightPanel(this);
        mRightPanel.show();

        //获取MediaProjectionManager,负责屏幕截图------------------------------------------------------------------------------
        mMediaProjectionManager = ((MyApp) getApplication()).getMediaProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        resultData = ((MyApp) getApplication()).getResultData();

        // Without the manager, or if the saved result code and data yield no projection, no reader
        // is made and the capture loop exits on its first pass.
        if (null != mMediaProjectionManager) {
            mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, resultData);

            if (null != mediaProjection) {
                //横屏截图，宽高互换
                imageReader = ImageReader.newInstance(height, width, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr",
                        height, width, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        }

        DebugLog.write("启动—" + gameName + "：类型—" + gameType + "获取的手机大小为—" + width + " , " + height + " , " + heightRatio + " , " + widthRatio + " , " + roundedBrand);
        DebugLog.record("记牌器已启动", "游戏名称：" + gameName + "，" + gameType);
        DebugLog.record("获取手机屏幕信息", width + " , " + height + " , " + heightRatio + " , " + widthRatio + " , " + roundedBrand + " , " + brand + "分辨率测试,比值：" + scale);

        //创建一个带图标和通知文本的通知
        Intent notificationIntent = new Intent(this, JjService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle("大家乐助手")
                .setContentText("正在运行中")
                .setSmallIcon(R.drawable.icon_app)
                .setContentIntent(pendingIntent)
                .build();

        // Runs as a foreground service with a visible notification while the screen is being
        // captured.
        startForeground(123456, notification);

        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases capture and OCR resources. The capture loop is stopped and awaited before
        // anything is released.
        isRun = false;
        WorkerThreads.interruptAndJoin(captureThread);
        captureThread = null;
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

        // Ended only after the join above, since findWhich calls the engine on the capture thread.
        if (ocrEngine != null) {
            ocrEngine.end();
            ocrEngine = null;
        }
        // The panels are created in onStartCommand, so this step assumes that method has run.
        mSelfPanel.dismiss();
        bottombg.dismiss();
        mLeftPanel.dismiss();
        mRightPanel.dismiss();

        Log.e("gogogoOcrService", "服务关闭");
    }
}
