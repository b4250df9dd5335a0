/*
 * Runs a started service that mirrors the screen into an ImageReader through MediaProjection. A
 * background loop turns each landscape frame into a bitmap, finds card-shaped contours with OpenCV
 * and reads them with the OCR engine. From those reads it tracks the user's hand, the bottom cards
 * and the cards the left and right players put down. The phase is chosen from handFound and
 * bottomRevealed: first the hand, then the bottom cards, then the hand again and finally plays.
 * The capture thread only posts coded Messages; the Handler built in onCreate handles them on the
 * main looper, where it converts card text to values, updates the overlay panels and cardsLeft,
 * and resets round state. onStartCommand must run first, because it creates the reader, the panels
 * and the scale factors; switching to landscape starts the loop and switching to portrait stops
 * it.
 */
package com.ixtazo.mn.service.wx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import com.ixtazo.mn.service.support.CardHistory;
import com.ixtazo.mn.service.support.CardRecognizer;
import com.ixtazo.mn.service.support.ImageProcessor;
import com.ixtazo.mn.service.support.OcrEngine;
import com.ixtazo.mn.service.support.ServiceLauncher;
import com.ixtazo.mn.ui.BottomHandView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.SelfPanel;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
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

public class WxHlDdzService extends Service {
    // 截图屏幕相关
    private MediaProjectionManager projectionManager = null;
    /**
     * The projection, virtual display and reader are created together in onStartCommand and
     * released in onDestroy; of the three, the capture loop reads only imageReader.
     */
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Read from the real display metrics in onStartCommand; the reader and the capture loop use
     * screenHeight as the frame width and screenWidth as its height.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    /**
     * Loop condition of CaptureLoop; it is volatile because it is written on the main thread and
     * read on the capture thread.
     */
    private volatile boolean capturing = false;
    private volatile Thread captureThread = null;

    /**
     * Copied from the application object each time onStartCommand runs, then passed to
     * getMediaProjection.
     */
    private int projectionResultCode;
    private Intent projectionIntent;
    private ImageProcessor bitmapTool;

    // 识别核心对象
    private String tag = "OcrService";
    private OcrEngine ocrEngine = null;
    private CardRecognizer imageFilter;

    // 游戏数据
    private int cardsLeft = 54;
    /**
     * The value cardsLeft returns to on every reset; each recognized card decrements cardsLeft
     * once.
     */
    private int totalCards = 54;


    /**
     * Passed unchanged to every OCR call.
     */
    private int ocrThreshold = 150;
    private String gameName;
    /**
     * Counts consecutive play-phase frames on which matchesTarget was true; the end-of-round
     * checks run only once it reaches endIndex.
     */
    private int endCount = 0;
    private CardHistory resultCache;
    /**
     * Passed to SelfPanel.setMode on start and on every reset.
     */
    private int gameType = 0;
    /**
     * Concatenated text of every play reported in the current round; message 10002 logs it and
     * clears it.
     */
    private String playedCards = "";
    /**
     * Card values of the user's hand. It stays null until the first hand message arrives; the null
     * test in message 10000 decides whether the text is treated as the hand or as the bottom
     * cards.
     */
    private ArrayList<Integer> selfCards = null;

    /**
     * Reference portrait size that the scale factors divide by; a 1080 by 1920 screen gives
     * widthScale and heightScale of 1.5.
     */
    private int baseWidth = 720;
    private int baseHeight = 1280;
    private double heightScale = 0;
    private double widthScale = 0;
    /**
     * CaptureLoop tests handFound first and bottomRevealed second. Because message 10004 clears
     * handFound, the hand is read again after the bottom cards, and plays are scanned only after
     * that.
     */
    private boolean handFound = false;
    /**
     * Set by the first hand read with a valid length, so the box is taken from the next valid
     * read; message 10004 leaves this true, so after it the first valid read is accepted.
     */
    private boolean candidateSeen = false;
    private boolean bottomRevealed = false;

    //常态边框颜色
    private int bgColor = 15131875;
    //取色
    private int targetColor = 16777215;
    /**
     * Left and right x bounds and top y of the hand box, recorded by scanHand; the bottom-card
     * phase checks the pixels at these positions to see whether the hand is still on screen.
     */
    private int handLeft = 0;
    private int handRight = 0;
    private int handTop = 0;
    /**
     * Set once a king character appears in a hand or a play. It stops two-character normalization
     * in scanRecognized, disables the king-pair contour check and lowers the end-of-round frame
     * count from 8 to 2.
     */
    private boolean kingFound = false;

    /**
     * Chosen from the screen width in onStartCommand and forced to 1 once the capture loop
     * downscales a frame; it scales cardWidth and the right-edge trim of play boxes.
     */
    private double uiScale = 1;
    private double spareScale = 1;
    /**
     * Both are derived from the scales in onStartCommand and reset to 35 and 44 by the capture
     * loop when it downscales. cardWidth goes to the OCR calls and divides play box widths;
     * cardSpacing sets the height of each OCR strip.
     */
    private int cardWidth = 0;
    private int cardSpacing = 0;
    // 界面管理器
    private SelfPanel handManager;
    private BottomHandView cardRecorder;
    private LeftPanel leftPlayer;
    private RightPanel rightPlayer;
    // 事件处理
    private Handler handler;
    /**
     * 加载OpenCV的回调接口
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int i) {
            if (i == 0) { //0 表示加载成功
                Log.i(tag, "成功加载");
            } else { //其他情况，按照基类方法走
                super.onManagerConnected(i);
                Log.i(tag, "加载失败");
            }
        }
    };
    /**
     * Per-side OCR history used by scanRecognized's debounce; none of these strings is cleared by
     * resetRound, message 10002 or message 10004.
     */
    private String leftLabel = "";
    private String rightLabel = "";
    private String sentLeftResult = "";
    private String sentRightResult = "";
    private String lastLeftResult = "";
    private String lastRightResult = "";
    private boolean paused = false;

    /**
     * getPixel takes x first, so startY and endY are the left and right x bounds of the box and
     * startX and endX are its top and bottom y. Any exception, including an out-of-range pixel, is
     * logged and abandons only this contour.
     */
    private void scanHand(Bitmap screenBitmap, Bitmap edgeBitmap, int startY, int endY, int startX, int endX, String labelStr) {
        try {
            boolean cornersMatch;
            // The box is accepted as given when all four corners match targetColor within
            // tolerance 16 on edgeBitmap.
            if (!imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(startY, startX), 16)
                    || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(endY, startX), 16)
                    || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(startY, endX), 16)
                    || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(endY, endX), 16)) {
                // Otherwise both vertical sides move one pixel inward per pass until all four
                // corners match, and the narrowed box is used; if the left side reaches
                // screenHeight / 2 first, the contour is rejected.
                int row = startY;
                int col = endY;
                while (true) {
                    if (row < screenHeight / 2) {
                        if (!imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(row, startX), 16)
                                || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(col, startX), 16)
                                || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(row, endX), 16)
                                || !imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(col, endX), 16)) {
                            row++;
                            col--;
                        } else {
                            startY = row;
                            endY = col;
                            cornersMatch = true;
                            break;
                        }
                    } else {
                        cornersMatch = false;
                        break;
                    }
                }
            } else {
                cornersMatch = true;
            }

            if (cornersMatch) {
                // 识别手牌
                String ocrText = ocrEngine.recognize(screenBitmap, startY, endY, startX, endX, labelStr, 1, targetColor, cardWidth, ocrThreshold);

                // Only reads of 17 to 20 characters count as a hand; shorter or longer text is
                // ignored and candidateSeen is left unchanged.
                if (ocrText.length() > 16 && ocrText.length() < 21) {
                    if (ocrText.indexOf("王") != -1 || ocrText.indexOf("E") != -1) {
                        kingFound = true;
                        Log.e(tag, "找到王");
                    }
                    // The first valid read only arms candidateSeen, so the box comes from a second
                    // valid read, which may be on a later frame.
                    if (!candidateSeen) {
                        candidateSeen = true;
                    } else {
                        // Stored for the bottom-card phase, which tests the pixels at these
                        // positions to decide whether the round has ended.
                        handLeft = startY;
                        handRight = endY;
                        handTop = startX;

                        // Set here on the capture thread before posting, so the next frame already
                        // moves on to bottom-card detection.
                        handFound = true;

                        Log.e("手牌坐标", handLeft + "," + handRight + "," + handTop);
                        Message msg = Message.obtain();
                        // 10000 carries the raw hand text; the handler turns it into card values.
                        msg.what = 10000;
                        msg.obj = ocrText;
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            String log = "\n" + DebugLog.callerInfo() + "：findseldcardError：" + e;
            DebugLog.log(log);
            Log.e("抓取手牌", "：：异常：" + e);
        }
    }

    /**
     * Reads one opponent's played cards and posts message 10001 with obj "left,text" or
     * "right,text". As in scanHand, startY and endY are x bounds and startX and endX are y bounds.
     * n is 2 when the caller found a box large enough for two rows, and cardRefH is then that
     * box's height.
     */
    private void scanRecognized(Bitmap screenBitmap, Bitmap edgeBitmap, int startY, int endY, int startX, int endX, String labelStr, int n, int totalCards, int cardRefH, int cardWidth) {

        try {
            boolean rowFound = false;
            // If both left corners already match, the box is used as given.
            if (imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(startY, startX), 16)
                    && imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(endY, startX), 16)) {
                rowFound = true;
            } else {
                // 逐列向下查找第一个边框色像素，确定出牌区域
                for (int x = startY; x < endY; x++) {
                    // Otherwise columns are scanned left to right, each from top to bottom. The
                    // first matching pixel becomes the new left and top edge, and the bottom is
                    // set one cardSpacing below it; with no match the method returns without
                    // reading anything.
                    for (int y = startX; y < endX; y++) {
                        if (imageFilter.matchesColor(targetColor, edgeBitmap.getPixel(x, y), 16)) {
                            endX = cardSpacing + y;
                            startX = y;
                            rowFound = true;
                            break;
                        }
                    }
                    if (rowFound) {
                        startY = x;
                        break;
                    }
                }
            }

            if (!rowFound) {
                return;
            }
            String ocrText = ocrEngine.recognizeRow(screenBitmap, startY, endY, startX, endX, labelStr, 1, targetColor, this.cardWidth, ocrThreshold);
            // Empty text means nothing was read, and the debounce state is left unchanged.
            if (ocrText.length() <= 0) {
                return;
            }
            // Until a king has been seen, a two-character read goes through normalize.
            if (!kingFound && ocrText.length() == 2) {
                ocrText = imageFilter.normalize(ocrText);
            }
            if (labelStr.equals("left")) {
                // targetX is a probe row 16 pixels above the bottom of the caller's box. left2 and
                // right2 bound a second strip that starts 67 times widthScale below the top edge
                // and is one cardSpacing tall. For example, startX 100, cardRefH 560, widthScale 1
                // and cardSpacing 44 give targetX 644, left2 167 and right2 211.
                if (n == 2 && labelStr.equals("left")) {
                    float thresholdVal = 5.0F;
                    int colorThreshold = 22;
                    int targetX = cardRefH + startX - 16;
                    int left2 = startX + (int) (widthScale * 67);
                    int right2 = left2 + cardSpacing;
                    Bitmap enhancedBitmap = imageFilter.enhance(screenBitmap, 1.0F, thresholdVal, 3.0F);

                    // The second row's right end is found by walking right along row targetX on
                    // the enhanced frame until a pixel differs from targetColor beyond tolerance
                    // 22, then stepping back 3 pixels; if every pixel matches, rightX stays 0.
                    int rightX = 0;
                    for (int x = startY; x < endY; x++) {
                        if (!imageFilter.matchesColor(targetColor, enhancedBitmap.getPixel(x, targetX), colorThreshold)) {
                            rightX = x - 3;
                            ImageProcessor.saveDebugImage(enhancedBitmap, "-L::" + System.currentTimeMillis() + "，" + endY + " || " + targetX + ".png");
                            break;
                        }
                    }
                    // The second row is read from the unenhanced frame, passing 2 where the
                    // first-row read passes 1, and is appended to the first row's text.
                    String leftOcrText = ocrEngine.recognize(screenBitmap, startY, rightX, left2, right2, labelStr, 2, targetColor, this.cardWidth, ocrThreshold);
                    Log.e("第二排Left", "left：" + startY + "，right：" + rightX + "，top：" + left2 + "，bottom：" + right2 + "，cardH：" + targetX + "，" + leftOcrText);
                    if (leftOcrText.length() > 0) {
                        ocrText = ocrText + leftOcrText;
                    }

                    enhancedBitmap.recycle();
                }
                // A text that differs from the previous read is only stored. When the same text is
                // read twice in a row it is posted, but only if it differs from the text last
                // posted for this side, so an identical text is not posted again until a different
                // one has been.
                if (lastLeftResult.equals(ocrText)) {
                    if (!sentLeftResult.equals(ocrText)) {
                        sentLeftResult = ocrText;
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = labelStr + "," + ocrText;
                        handler.sendMessage(msg);
                    }
                } else {
                    lastLeftResult = ocrText;
                }
            }

            // Follows the same steps as the left side, using the right-side history fields.
            if (labelStr.equals("right")) {
                if (n == 2 && labelStr.equals("right")) {
                    float thresholdVal = 5.0F;
                    int colorThreshold = 22;
                    Bitmap enhancedBitmap = imageFilter.enhance(screenBitmap, 1.0F, thresholdVal, 3.0F);
                    int topY = cardRefH + startX - 16;
                    int topX = startX + (int) (widthScale * 67);
                    int bottomX = topX + cardSpacing;

                    int rightX = 0;
                    for (int x = startY; x < endY; x++) {
                        if (!imageFilter.matchesColor(targetColor, enhancedBitmap.getPixel(x, topY), colorThreshold)) {
                            rightX = x - 3;
                            ImageProcessor.saveDebugImage(enhancedBitmap, "-R::" + System.currentTimeMillis() + "，" + endY + " || " + topY + ".png");
                            break;
                        }
                    }
                    String rightOcrText = ocrEngine.recognize(screenBitmap, startY, rightX, topX, bottomX, labelStr, 2, targetColor, this.cardWidth, ocrThreshold);
                    Log.e("第二排Right", "left：" + startY + "，right：" + rightX + "，top：" + topX + "，bottom：" + bottomX + "，cardH：" + topY + "，" + rightOcrText);
                    if (rightOcrText.length() > 0) {
                        ocrText = ocrText + rightOcrText;
                    }

                    enhancedBitmap.recycle();
                }
                // Returns early when this stable text was already posted for the right side.
                if (lastRightResult.equals(ocrText)) {
                    if (sentRightResult.equals(ocrText)) {
                        return;
                    }
                    sentRightResult = ocrText;
                    Message msg = Message.obtain();
                    msg.what = 10001;
                    msg.obj = labelStr + "," + ocrText;
                    handler.sendMessage(msg);
                } else {
                    lastRightResult = ocrText;
                }
            }
        } catch (Exception e) {
            // A failure here, such as a pixel outside the bitmap, abandons only this contour, and
            // scanFrame goes on with the next one.
            String errorStr = "\n" + DebugLog.callerInfo() + "：findseldcardError：" + e;
            DebugLog.log(errorStr);
            Log.e("抓取出牌", "：：异常：" + e + "：：" + startY + "，" + endY + "，" + startX + "，" + endX + "，");
        }
    }

    /**
     * 在bitmap2Recognize中查找轮廓，按类型识别手牌、底牌或出牌
     *
     * @param screenBitmap     屏幕截图
     * @param bitmap2Recognize 待识别的纸牌图
     * @param sideTag          识别类型：sp 手牌，dp 底牌，cp 出牌
     */
    private void scanFrame(Bitmap screenBitmap, Bitmap bitmap2Recognize, String sideTag, int cardCount) {
        System.currentTimeMillis();
        int width = bitmap2Recognize.getWidth();
        int height = bitmap2Recognize.getHeight();
        // Both input bitmaps are recycled at the end of this method, so callers must not use them
        // afterwards.
        Mat mat = new Mat();
        Mat grayMat = new Mat();
        Mat binaryMat = new Mat();
        Utils.bitmapToMat(bitmap2Recognize, mat);
        Imgproc.cvtColor(mat, grayMat, 6);
        Imgproc.erode(grayMat, binaryMat, Imgproc.getStructuringElement(0, new Size(11.0, 11.0), new Point(-1.0, -1.0)),
                new Point(-1.0, -1.0), 1, 1, new Scalar(1.0));
        Imgproc.dilate(grayMat, binaryMat, new Mat(), new Point(-1.0, -1.0), 1, 1, new Scalar(1.0));
        // binaryMat is built here from grayMat: a 9 by 9 Gaussian blur, then a binary threshold at
        // 100 that sets brighter pixels to 255 and the rest to 0; the contours are traced on this
        // mask.
        Imgproc.GaussianBlur(grayMat, binaryMat, new Size(9.0, 9.0), 0.0);
        Imgproc.threshold(binaryMat, binaryMat, 100.0, 255.0, 0);
        List<MatOfPoint> contours = new ArrayList<>();
        // Mode 0 keeps only outer contours, and method 2 compresses straight runs to their end
        // points.
        Imgproc.findContours(binaryMat, contours, new Mat(), 0, 2);
        int index = 0;
        for (MatOfPoint contour : contours) {
            index++;
            Moments moment = Imgproc.moments(contour);
            // Contours with an area (m00) of 500 or less are ignored; each phase then applies its
            // own higher minimum.
            if (moment.m00 > 500.0) {
                // 中心点
                int nx = (int) (moment.m10 / moment.m00);
                // The centroid (nx, ny) is the first moments divided by the area.
                int ny = (int) (moment.m01 / moment.m00);
                // Every contour is drawn in green on mat; the copy in outputBitmap is used only
                // for debug image saves.
                Imgproc.drawContours(mat, contours, -1, new Scalar(0.0, 255.0, 0.0), 2);
                Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Utils.matToBitmap(mat, outputBitmap);

                //矩形框
                Rect select = Imgproc.boundingRect(contours.get(index - 1));
                // Hand box rules: area over 10000, height at least height / 1.15, width over width
                // / 1.3, and a centroid between 1/2.2 and 1/1.8 of each side. For a 1560 by 720
                // mask this means height 626 or more, width over 1200, nx from 710 to 865 and ny
                // from 328 to 399.
                if (sideTag.equals("sp") && moment.m00 > 10000.0) {  //手牌
                    boolean spTopFlag = select.height <= height && select.height >= (int) (height / 1.15);
                    boolean spHeightFlag = select.width <= width && select.width > (int) (width / 1.3);
                    boolean spCenterPointFlag = nx < (int) (width / 1.8) && nx > (int) (width / 2.2)
                            && ny < (int) (height / 1.8) && ny > (int) (height / 2.2);
                    if (spTopFlag && spHeightFlag && spCenterPointFlag) {
                        // 手牌X结束位置
                        int nstartY = select.width + select.x - 11;
                        // 手牌X起始位置
                        int nendY = select.x + 2;
                        // 手牌Y位置
                        int headY = select.y;
                        Log.e(sideTag, "宽：" + select.width + "，高：" + select.height
                                + "，，左上角坐标（x=" + select.x + ",y=" + select.y
                                + "）；中心点（x=" + nx + "，y=" + ny
                                + "），图片宽高：" + width + "," + height + ",：："
                                + moment.m00 + "—" + moment.m01 + "—" + moment.m10);
                        // The box passed on spans x from 2 pixels inside the left edge to 11
                        // inside the right edge, and y from the contour's top to the last row of
                        // the mask.
                        scanHand(screenBitmap, bitmap2Recognize, nendY, nstartY, headY, height - 1, "sp");
                    }
                }
                // 尝试识别底牌
                if (sideTag.equals("dp") && moment.m00 > 1500.0) {    //底牌
                    Log.e(tag, "抓取底牌");
                    // Bottom-card box rules: area over 1500, height at least half the mask, width
                    // over width / 12, nx between width / 2.3 and width / 1.55, and ny between
                    // height / 3 and height / 1.6.
                    boolean dpTopFlag = select.height <= height && select.height >= height / 2;
                    boolean dpHeightFlag = select.width <= width && select.width > width / 12;
                    boolean dpCenterPointFlag = nx < (int) (width / 1.55) && nx > (int) (width / 2.3)
                            && ny < (int) (height / 1.6) && ny > height / 3;
                    Log.e(sideTag, dpTopFlag + "," + dpHeightFlag + "," + dpCenterPointFlag + "," + screenBitmap.getHeight() + "，" + screenBitmap.getWidth());

                    //如果手牌位置匹配不到边框线，判定本局结束
                    if (!imageFilter.matchesColor(targetColor, screenBitmap.getPixel(handLeft, handTop), 16)
                            && !imageFilter.matchesColor(targetColor, screenBitmap.getPixel(handRight, handTop), 16)) {
                        // If neither stored hand position on screenBitmap still matches
                        // targetColor, the round is taken as over. This check runs for every
                        // contour that passes the area limit, so one frame can post 10002 more
                        // than once.
                        notifyGameOver();
                    } else {
                        if (dpTopFlag && dpHeightFlag && dpCenterPointFlag) {
                            ImageProcessor.saveDebugImage(outputBitmap, sideTag + "，L1:" + select.width + "," + select.height + "," + select.x + "," + select.y + ",.png");
                            Log.e(sideTag, "::::::::::宽：" + select.width + "，高：" + select.height
                                    + "，，左上角坐标（x=" + select.x + ",y=" + select.y
                                    + "）；中心点（x=" + nx + "，y=" + ny
                                    + "），图片宽高：" + width + "," + height
                                    + ",：：" + moment.m00 + "—" + moment.m01 + "—" + moment.m10);
                            // A matching box posts 10004, which the handler uses to leave the
                            // bottom-card phase.
                            notifyBottomCards();
                        }
                        Log.e(sideTag, "—宽：" + select.width + "，高：" + select.height
                                + "，，左上角坐标（x=" + select.x + ",y=" + select.y
                                + "）；中心点（x=" + nx + "，y=" + ny
                                + "），图片宽高：" + width + "," + height + ",：："
                                + moment.m00 + "—" + moment.m01 + "—" + moment.m10);
                    }
                }
                // 出牌检测
                if (sideTag.equals("cp") && moment.m00 > 7000.0) {
                    // King-pair rules: area over 7000, height at least height / 1.55, width over
                    // width / 12 and at most width / 7, and a central centroid. The check runs
                    // only until kingFound is set, and a match is posted as a right-side play of
                    // "EE".
                    boolean kingTopFlag = select.height <= height && select.height >= (int) (height / 1.55);
                    boolean kingWidthFlag = select.width <= width / 7 && select.width > width / 12;
                    boolean cpCenterPointFlag = nx < (int) (width / 1.8) && nx > (int) (width / 2.2)
                            && ny < (int) (height / 1.8) && ny > (int) (height / 2.2);
                    if (!kingFound && kingTopFlag && kingWidthFlag && cpCenterPointFlag) {
                        kingFound = true;
                        Log.e(tag, "王炸");
                        String kingMsg = "right" + ",EE";
                        kingFound = true;
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = kingMsg;
                        handler.sendMessage(msg);
                    }

                    // 左右出牌区域判断
                    boolean playTopFlag = select.height <= height && select.height >= (int) (height / 2.1);
                    // Play boxes must be at least height / 2.1 tall and between width / 34 and
                    // width / 2 wide. The centroid's x picks the side: left below width / 2.1,
                    // right between width / 1.95 and width / 1.01, with ny between height / 4 and
                    // height / 1.4 for both.
                    boolean playWidthFlag = select.width <= width / 2 && select.width > width / 34;
                    boolean leftCenterFlag = nx < (int) (width / 2.1) && nx > 0
                            && ny < (int) (height / 1.4) && ny > height / 4;
                    boolean rightCenterFlag = nx < (int) (width / 1.01) && nx > (int) (width / 1.95)
                            && ny < (int) (height / 1.4) && ny > height / 4;
                    if (playTopFlag && playWidthFlag && leftCenterFlag) {
                        // 左
                        int rightXM = select.width + select.x - (int) (11.0 * uiScale);
                        // The box is trimmed by 2 pixels at the left and top and by 11 times
                        // uiScale at the right; the first strip is one cardSpacing tall.
                        int leftXM = select.x + 2;
                        int topXM = select.y + 2;
                        int endXM = topXM + cardSpacing;
                        // A box taller than about three quarters of the mask (ratio under 1.33)
                        // and more than 7 card widths wide by integer division is read as two
                        // rows. A box no taller than height / 1.5 is read as one row, and any
                        // other box is skipped. With height 720 and cardWidth 35, two rows need at
                        // least 542 pixels of height and 280 of width; one row allows at most 480
                        // of height.
                        double standard = (double) height / select.height;
                        if (standard < 1.33 && select.width / cardWidth > 7) {
                            ImageProcessor.saveDebugImage(outputBitmap, sideTag + "，L:" + select.height + "," + select.y + "," + standard + ".png");
                            scanRecognized(screenBitmap, bitmap2Recognize, leftXM, rightXM, topXM, endXM, "left", 2, 0, select.height, cardWidth);
                        } else if (select.height <= (int) (height / 1.5)) {
                            ImageProcessor.saveDebugImage(outputBitmap, sideTag + "，1L:" + select.height + "," + select.y + "," + standard + ".png");
                            scanRecognized(screenBitmap, bitmap2Recognize, leftXM, rightXM, topXM, endXM, "left", 1, 0, 0, 0);
                        }
                    }
                    if (playTopFlag && playWidthFlag && rightCenterFlag) {
                        // 右
                        int rightXM = select.width + select.x - (int) (11.0 * uiScale);
                        int leftXM = select.x + 2;
                        int topXM = select.y + 2;
                        int endXM = topXM + cardSpacing;
                        double standard = (double) height / select.height;
                        if (standard < 1.33 && select.width / cardWidth > 7) {
                            scanRecognized(screenBitmap, bitmap2Recognize, leftXM, rightXM, topXM, endXM, "right", 2, 0, select.height, cardWidth);
                        } else if (select.height <= (int) (height / 1.5)) {
                            scanRecognized(screenBitmap, bitmap2Recognize, leftXM, rightXM, topXM, endXM, "right", 1, 0, 0, 0);
                        }
                    }
                }
                outputBitmap.recycle();
            }
        }

        // Native Mats and contour points are released here instead of being left to garbage
        // collection.
        mat.release();
        grayMat.release();
        binaryMat.release();
        for (MatOfPoint contour : contours) {
            contour.release();
        }

        screenBitmap.recycle();
        bitmap2Recognize.recycle();
    }

    /**
     * Posts 10004 (bottom cards found) with no payload; all state changes for it happen in the
     * handler on the main thread.
     */
    private void notifyBottomCards() {
        try {
            Message msg = Message.obtain();
            msg.what = 10004;
            handler.sendMessage(msg);
        } catch (Exception e) {
            String error = "\n" + DebugLog.callerInfo() + "：findBottomcardError：" + e;
            DebugLog.log(error);
            Log.e("抓取底牌", "：：异常：" + e);
        }
    }

    /**
     * Waits 200 ms on the calling thread, the capture thread, before posting 10002, so the frame
     * loop stalls for that long on every call.
     */
    private void notifyGameOver() {
        try {
            Thread.sleep(200L);
            Log.e(tag, "gameOver = ");
            Message msg = Message.obtain();
            msg.what = 10002;
            handler.sendMessage(msg);
        } catch (Exception e) {
            Log.e("结束", "：：异常：" + e);
        }
    }

    /**
     * 截图线程，循环获取手机截图
     */

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            // Repeats while capturing is true, about every 20 ms plus processing time; it also
            // ends when imageReader is null, and an exception only skips the current frame.
            String threadName = Thread.currentThread().getName();
            while (WxHlDdzService.this.capturing) {
                try {
                    //等待20毫秒
                    Thread.sleep(20L);
                    //记录循环开始时的时间点
                    long startTime = System.currentTimeMillis();

                    //获取屏幕截图源码
                    if (imageReader != null) {
                        // acquireLatestImage drops older queued frames; null means no new frame
                        // has arrived, so the loop sleeps and polls again.
                        Image image = imageReader.acquireLatestImage();
                        if (image == null) {
                            continue;
                        }
                        // image转成bitmap
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Buffer rows can be longer than the visible width, and rowPadding is the
                        // extra bytes per row. For example, width 1920 with pixelStride 4 and
                        // rowStride 7744 gives 64 bytes, so the bitmap is made 1936 pixels wide,
                        // filled, then cropped back to 1920.
                        int rowPadding = rowStride - pixelStride * WxHlDdzService.this.screenHeight;

                        Bitmap screenBitmap = Bitmap.createBitmap(WxHlDdzService.this.screenHeight + rowPadding / pixelStride, WxHlDdzService.this.screenWidth, android.graphics.Bitmap.Config.ARGB_8888);
                        screenBitmap.copyPixelsFromBuffer(buffer);
                        screenBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, WxHlDdzService.this.screenHeight, WxHlDdzService.this.screenWidth);
                        // Closing the Image returns its buffer to the reader, which holds at most
                        // 2 images.
                        image.close();

                        int mWidth = screenBitmap.getWidth();
                        int mHeight = screenBitmap.getHeight();

                        // Frames taller than 720 are scaled to height 720 with the aspect ratio
                        // kept, and the size fields switch to the 720 reference: cardWidth 35,
                        // cardSpacing 44, all scales 1. A 2340 by 1080 frame gives ratio 1.5 and
                        // becomes 1560 by 720. These field values persist for later frames.
                        double arfratio = (double) screenBitmap.getHeight() / 720.0D;
                        if (arfratio > 1.0D) {
                            mWidth = (int) ((double) screenBitmap.getWidth() / arfratio);
                            mHeight = (int) ((double) screenBitmap.getHeight() / arfratio);
                            screenBitmap = Bitmap.createScaledBitmap(screenBitmap, mWidth, mHeight, true);
                            WxHlDdzService.this.cardWidth = 35;
                            WxHlDdzService.this.cardSpacing = 44;
                            WxHlDdzService.this.uiScale = WxHlDdzService.this.widthScale = WxHlDdzService.this.heightScale = 1.0D;
                        }

                        Bitmap edgeBitmap;
                        Bitmap binarizedBitmap;
                        // 尝试识别手牌
                        if (!WxHlDdzService.this.handFound) {
                            // Hand phase: the contrast-adjusted, enhanced frame and its binary
                            // mask are scanned with the sp rules.
                            Bitmap tempBitmap = WxHlDdzService.this.bitmapTool.adjust(screenBitmap, 1.6F, 1.4F, 0.0F);
                            edgeBitmap = WxHlDdzService.this.imageFilter.enhance(tempBitmap, 1.0F, 15.0F, 3.0F);
                            binarizedBitmap = WxHlDdzService.this.bitmapTool.binarize(edgeBitmap);
                            WxHlDdzService.this.scanFrame(edgeBitmap, binarizedBitmap, "sp", 1);
                            // 底牌识别
                        } else if (!WxHlDdzService.this.bottomRevealed) {
                            // Bottom-card phase: contours come from an edge image of the frame,
                            // while the pixel checks run on a separately enhanced and binarized
                            // copy.
                            edgeBitmap = WxHlDdzService.this.bitmapTool.adjust(screenBitmap, (float) mHeight, 9.0F, 2.5F);
                            binarizedBitmap = WxHlDdzService.this.bitmapTool.detectEdges(edgeBitmap);
                            Bitmap tempBitmap = WxHlDdzService.this.bitmapTool.adjust(screenBitmap, 1.6F, 1.4F, 0.0F);
                            Bitmap edgeBitmap2 = WxHlDdzService.this.imageFilter.enhance(tempBitmap, 1.0F, 15.0F, 3.0F);
                            Bitmap cardBitmap = WxHlDdzService.this.bitmapTool.binarize(edgeBitmap2);
                            WxHlDdzService.this.scanFrame(cardBitmap, binarizedBitmap, "dp", 1);
                            tempBitmap.recycle();
                            cardBitmap.recycle();
                            // 出牌识别
                        } else {
                            //未识别到王时 endIndex=8，已识别到王时 endIndex=2
                            int endIndex = !WxHlDdzService.this.kingFound ? 8 : 2;
                            // Play phase: after the cp scan, matchesTarget on the frame is counted
                            // over consecutive frames, and any frame where it is false resets the
                            // count to 0.
                            Bitmap tempBitmap = WxHlDdzService.this.bitmapTool.adjust(screenBitmap, 4.8F, 2.0F, 8.0F);
                            edgeBitmap = WxHlDdzService.this.imageFilter.enhance(tempBitmap, 1.0F, 15.0F, 3.0F);
                            binarizedBitmap = WxHlDdzService.this.bitmapTool.binarize(edgeBitmap);
                            WxHlDdzService.this.scanFrame(edgeBitmap, binarizedBitmap, "cp", 2);
                            if (!WxHlDdzService.this.bitmapTool.matchesTarget(screenBitmap, WxHlDdzService.this.targetColor)) {
                                WxHlDdzService.this.endCount = 0;
                            } else {
                                WxHlDdzService.this.endCount++;
                                Log.e(WxHlDdzService.this.tag, "ENDNUM：" + WxHlDdzService.this.endCount);
                                if (WxHlDdzService.this.endCount < endIndex) {
                                    // Below the threshold, the end-of-round checks wait for more
                                    // frames.
                                    continue;
                                }

                                Log.e(WxHlDdzService.this.tag, "监测底牌层消失");
                                // With no cards left to account for, the round ends at once.
                                // Otherwise the middle pixels of the top and bottom rows of a
                                // further enhanced copy decide, and the round ends only when
                                // neither matches targetColor.
                                if (WxHlDdzService.this.cardsLeft == 0) {
                                    WxHlDdzService.this.notifyGameOver();
                                } else {
                                    Bitmap p3 = WxHlDdzService.this.bitmapTool.adjust(screenBitmap, 1.6F, 1.4F, mWidth);
                                    Bitmap p4 = WxHlDdzService.this.imageFilter.enhance(p3, 1.0F, 5.0F, 3.0F);
                                    if (!WxHlDdzService.this.imageFilter.matchesColor(WxHlDdzService.this.targetColor, p4.getPixel(p4.getWidth() / 2, 0), 16)) {
                                        if (!WxHlDdzService.this.imageFilter.matchesColor(WxHlDdzService.this.targetColor, p4.getPixel(p4.getWidth() / 2, p4.getHeight() - 1), 16)) {
                                            ImageProcessor.saveDebugImage(p4, "0—结束，" + System.currentTimeMillis() + ".jpg");
                                            WxHlDdzService.this.notifyGameOver();
                                        } else {
                                            Log.e(WxHlDdzService.this.tag, "监测结束图：下标补位");
                                        }
                                    } else {
                                        Log.e(WxHlDdzService.this.tag, "监测结束图：上标补位");
                                    }

                                    p3.recycle();
                                    p4.recycle();
                                }
                            }
                        }

                        // In the hand and play phases these bitmaps were already recycled inside
                        // scanFrame; recycling them again has no effect.
                        edgeBitmap.recycle();
                        binarizedBitmap.recycle();
                        screenBitmap.recycle();
                    } else {
                        // Without a reader there is nothing to capture, so the thread ends.
                        break;
                    }
                } catch (Exception e) {
                    //异常处理
                    e.printStackTrace();
                }
            }
            Log.i(WxHlDdzService.this.tag, threadName + " run: out");
        }
    }

    /**
     * 重置所有数据，用于重新开始
     */
    public void resetRound() {
        // Returns to the hand phase and refills cardsLeft. Unlike message 10002, it keeps
        // kingFound, candidateSeen and playedCards, and the panel calls need onStartCommand to
        // have created the panels.
        this.bottomRevealed = false;
        this.handFound = false;
        this.selfCards = null;
        this.cardsLeft = this.totalCards;

        this.handManager.setMode(gameType);
        this.cardRecorder.setActive(true);

        this.leftPlayer.refresh();
        this.rightPlayer.refresh();
    }

    /**
     * Pauses the three card panels and hides the hand panel; startAll reverses both.
     */
    public void pauseAll() {
        this.cardRecorder.pause();
        this.leftPlayer.pause();
        this.rightPlayer.pause();
        this.handManager.hide();
    }

    public void startAll() {
        this.cardRecorder.resume();
        this.leftPlayer.resume();
        this.rightPlayer.resume();
        this.handManager.show();
    }

    /**
     * The service is used only as a started service, and any bind attempt throws.
     */
    @Override public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 2 is landscape. Each switch to landscape starts a new capture thread unless the previous
        // one is still alive, and portrait stops the loop and resets the round.
        if (newConfig.orientation == 2) {
            //切换横屏，开启截屏服务
            this.capturing = true;
            // capturing is set before the thread starts because CaptureLoop exits as soon as it
            // reads false.
            this.captureThread = WorkerThreads.startUnlessAlive(this.captureThread, new CaptureLoop(), "ocr");
        } else {
            //切换至竖屏，关闭截屏服务
            this.capturing = false;
            // The running loop finishes its current frame and exits, and the round state is reset
            // so the next landscape session begins at the hand phase.
            this.resetRound();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // 加载OpenCV的库

        OpenCVLoader.initDebug();
        // The loader callback is called directly with 0, which only logs that loading succeeded.
        this.openCvLoader.onManagerConnected(0);

        // These recognition helpers last for the whole service; ocrEngine is released in
        // onDestroy.
        this.ocrEngine = new OcrEngine("wx");
        this.imageFilter = new CardRecognizer();
        this.resultCache = new CardHistory();
        this.bitmapTool = new ImageProcessor();

        //创建事件处理器
        this.handler = new Handler(new Handler.Callback() {
            // Runs on the main looper because the Handler is created in onCreate. Codes: 10000 is
            // hand or bottom text, 10001 is a "side,cards" play, 10002 is round over and 10004 is
            // bottom cards found. Returning false lets Handler.handleMessage run as well, and only
            // 10002 and 10004 reach the panel refresh after the switch.
            @Override public boolean handleMessage(Message msg) {
                String lStr;    //日志内容

                //判断事件类型
                switch (msg.what) {
                    //用户自己的牌，添加自己手牌
                    case 10000: {
                        String ocrText = (String) msg.obj;

                        char[] ocrCharArr = ocrText.toCharArray();
                        //识别的牌数
                        int ocrLength = ocrCharArr.length;
                        //牌值
                        ArrayList<Integer> ocrIntArr = new ArrayList<>();

                        // For text of 18 or 19 characters, the character after each 'E' is
                        // skipped, so an 'E' and its follower yield one value, that of 'E'; other
                        // lengths convert every character.
                        if (ocrLength != 18 && ocrLength != 19) {
                            for (char card : ocrCharArr) {
                                //按顺序截取每一个字判断牌的码值，加入识别的牌队列
                                int cardInt = imageFilter.toValue(card);
                                ocrIntArr.add(cardInt);
                            }
                        } else {
                            for (int i = 0; i < ocrLength; i++) {
                                int cardInt = imageFilter.toValue(ocrCharArr[i]);
                                ocrIntArr.add(cardInt);

                                if (ocrCharArr[i] == 'E') {
                                    i++;
                                }
                            }
                        }

                        // If nothing was converted, the message is dropped.
                        if (ocrIntArr.size() == 0) {
                            return false;
                        }

                        //序列化日志
                        String oneLog = "";

                        // The first hand message becomes the user's hand; each card goes to the
                        // hand panel and lowers cardsLeft.
                        if (selfCards == null) {
                            //没有记录过手牌的情况下
                            selfCards = ocrIntArr;

                            //添加到手牌管理器
                            for (int card2 : ocrIntArr) {
                                oneLog += card2 + " ";
                                handManager.addCard(card2);

                                cardsLeft--;
                            }

                            lStr = "：getSelfCARD:::" + oneLog + ", " + ocrIntArr.size();
                            DebugLog.log(lStr);

                            lStr = "手牌：" + oneLog + "," + ocrIntArr.size();
                        } else {
                            //记录过手牌，计算去除牌库已知牌后的底牌
                            //从识别结果中去除自己的手牌
                            for (int i = 0; i < selfCards.size(); i++) {
                                // Later text has the stored hand removed as a multiset, with each
                                // hand card removing one equal value. For example, hand [3, 3, 5]
                                // and text values [3, 3, 3, 5, 9] leave [3, 9], which are added as
                                // bottom cards.
                                int card1 = selfCards.get(i);

                                for (int j = 0; j < ocrIntArr.size(); j++) {
                                    int card2 = ocrIntArr.get(j);

                                    if (card1 == card2) {
                                        ocrIntArr.remove(j);
                                        break;
                                    }
                                }
                            }


                            //添加至手牌管理器
                            for (int card2 : ocrIntArr) {
                                oneLog += card2 + " ";
                                handManager.addCard(card2);

                                cardsLeft--;
                            }

                            lStr = "底牌" + oneLog;
                        }

                        DebugLog.debug(tag, lStr);
                        //更新UI
                        cardRecorder.setActive(true);
                        // The panel receives the raw OCR text, not the values.
                        cardRecorder.setCards(ocrText);
                        return false;
                    }

                    case 10001: {
                        String playText = (String) msg.obj;
                        // obj has the form "side,cards", and everything after the first comma is
                        // the card text. Each played card is counted into the hand panel and
                        // cardsLeft, and the card names are shown on that side's panel.
                        String allText = playText.substring(playText.indexOf(",") + 1);
                        playedCards += allText;

                        char[] ocrPlay = allText.toCharArray();
                        ArrayList<Integer> playCardArr = new ArrayList<>();
                        for (char card : ocrPlay) {
                            int cardInt = imageFilter.toValue(card);
                            playCardArr.add(cardInt);
                        }

                        String oneLog1 = "";

                        for (int card : playCardArr) {
                            oneLog1 += card + " ";
                            handManager.addCard(card);

                            cardsLeft--;
                        }

                        cardRecorder.setCards(allText);

                        playText = (String) msg.obj;
                        String playLocate = playText.substring(0, playText.indexOf(","));
                        ocrPlay = allText.toCharArray();
                        ArrayList<String> toNameArr = new ArrayList<>();
                        for (char card : ocrPlay) {
                            String cardName = imageFilter.toName(card);
                            toNameArr.add(cardName);
                        }

                        String recordPlayCard = "";
                        for (String card : toNameArr) {
                            recordPlayCard += card;
                        }

                        lStr = "：出牌—" + oneLog1 + "，剩余：" + cardsLeft;
                        DebugLog.log(lStr);

                        //判断是向左玩家显示牌还是向右玩家显示牌
                        if (playLocate.equals("right")) {
                            rightPlayer.playCards(recordPlayCard, "right");
                        }

                        if (playLocate.equals("left")) {
                            leftPlayer.playCards(recordPlayCard, "left");
                        }

                        // A king character in a play also sets kingFound, which shortens the
                        // end-of-round wait.
                        if (allText.indexOf("王") != -1 || allText.indexOf("E") != -1) {
                            kingFound = true;
                            Log.e(tag, "找到王");
                        }


                        lStr = playLocate + "?出牌：" + recordPlayCard + " ，剩余：" + cardsLeft;
                        DebugLog.debug(tag, lStr);
                        return false;
                    }

                    case 10002:
                        //汇总数据
                        lStr = "：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n";
                        DebugLog.log(lStr);
                        DebugLog.debug(tag, "牌结束啦:: " + playedCards.length() + "，" + playedCards);

                        //重置数据
                        handFound = bottomRevealed = false;
                        // Full reset to the hand phase with kingFound and candidateSeen cleared,
                        // followed by the shared refresh below.
                        selfCards = null;
                        cardsLeft = totalCards;
                        playedCards = "";
                        kingFound = false;
                        candidateSeen = false;
                        break;

                    case 10003:
                        //识别到牌值
                        DebugLog.debug(tag, "牌值扫描:: ");
                        return false;

                    case 10004:
                        DebugLog.debug(tag, "获取底牌:: ");

                        // handFound is cleared so the next frames read the hand again, and because
                        // candidateSeen stays true the first valid read is accepted. With
                        // bottomRevealed set, the loop then moves to plays, and counting restarts
                        // from totalCards.
                        handFound = false;
                        selfCards = null;
                        cardsLeft = totalCards;
                        playedCards = "";
                        kingFound = false;
                        candidateSeen = bottomRevealed = true;
                        break;

                    default:
                        return false;
                }


                // Shared tail for 10002 and 10004: reapplies the game mode and refreshes the
                // overlays.
                handManager.setMode(gameType);
                cardRecorder.setActive(true);

                leftPlayer.refresh();
                rightPlayer.refresh();

                return false;
            }
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // capturing is cleared and the capture thread stopped before the reader, display and
        // projection are released, since the loop reads imageReader.
        this.capturing = false;
        WorkerThreads.interruptAndJoin(this.captureThread);
        this.captureThread = null;

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            // 终止录屏
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (ocrEngine != null) {
            ocrEngine.release();
            ocrEngine = null;
        }

        handManager.release();
        cardRecorder.release();
        leftPlayer.release();
        rightPlayer.release();
        // Drops any queued recognition messages so that none runs against the released panels.
        handler.removeCallbacksAndMessages(null);
        Log.e(tag, "服务关闭");
    }

    /**
     * Can run more than once; each run rereads the metrics and recreates the panels and the
     * projection, releasing the earlier ones first.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            intent.getExtras();
        }
        this.gameName = "斗地主";
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        //获取宽度的分辨率
        this.screenWidth = metrics.widthPixels;
        //获取高度的分辨率
        this.screenHeight = metrics.heightPixels;
        //获取屏幕像素的密度
        this.screenDensity = metrics.densityDpi;
        //获取屏幕的 高:宽 的比值
        double arcratio = (double) this.screenHeight / (double) this.screenWidth;
        //对屏幕的 高:宽 的比值,四舍五入保存3位小数点
        double arcratio2 = (new BigDecimal(arcratio)).setScale(3, 4).doubleValue();

        //定位区域比较
        this.heightScale = (double) this.screenHeight / (double) this.baseHeight;
        // For example, a 1080 by 2340 screen gives widthScale 1.5 and heightScale about 1.83;
        // since the two differ, the width buckets below pick uiScale 1.5.
        this.widthScale = (double) this.screenWidth / (double) this.baseWidth;

        // arcratio2 is the height-to-width ratio rounded half up to 3 decimals, so 1920 / 1080 =
        // 1.7777… becomes 1.778. With equal scales, a 1080 by 1920 screen therefore takes uiScale
        // directly from widthScale, 1.5.
        if (this.widthScale == this.heightScale && arcratio2 == 1.778D) {
            this.uiScale = widthScale;
        } else if (this.screenWidth < 1080 && this.screenWidth >= 720) {
            this.uiScale = 1.0D;
        } else if (this.screenWidth < 1440 && this.screenWidth >= 1080) {
            this.uiScale = 1.5D;
        } else if (this.screenWidth < 2160 && this.screenWidth >= 1440) {
            this.uiScale = 2.0D;
        } else if (this.screenWidth >= 2160) {
            this.uiScale = 3.0D;
        }

        // For example, uiScale 1.5 and widthScale 1.5 give cardWidth 52 and cardSpacing 66. A
        // width under 720 that fails the 16:9 test matches no branch above and keeps the previous
        // uiScale, which is 1 at first.
        this.cardWidth = (int) (35 * this.uiScale);
        this.cardSpacing = (int) (44.0D * this.widthScale);


        // Panels from an earlier start are released before new ones replace them; the four are
        // always created together here, so checking one of them is enough.
        if (this.handManager != null) {
            this.handManager.release();
            this.cardRecorder.release();
            this.leftPlayer.release();
            this.rightPlayer.release();
        }
        this.handManager = new SelfPanel(this);
        this.handManager.setMode(gameType);
        this.handManager.show();

        this.cardRecorder = new BottomHandView(this);
        this.cardRecorder.resume();

        this.leftPlayer = new LeftPanel(this);
        this.leftPlayer.resume();

        this.rightPlayer = new RightPanel(this);
        this.rightPlayer.resume();

        // 获取权限，截取视频
        this.projectionManager = ((MyApp) this.getApplication()).getProjectionManager();
        // The projection grant is stored on the application object; without a manager no capture
        // is set up, and the capture loop exits on its null reader.
        this.projectionResultCode = ((MyApp) this.getApplication()).getProjectionResultCode();
        this.projectionIntent = ((MyApp) this.getApplication()).getProjectionIntent();

        if (this.projectionManager != null) {
            if (this.virtualDisplay != null) {
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
            // Any previous projection is stopped before a new one is requested.
            if (this.mediaProjection != null) {
                this.mediaProjection.stop();
            }
            // The old reader is closed only after the new one exists.
            ImageReader oldReader = this.imageReader;
            // 获取录屏权限
            this.mediaProjection = this.projectionManager.getMediaProjection(this.projectionResultCode, this.projectionIntent);
            // The reader is sized screenHeight by screenWidth, the landscape frame the capture
            // loop expects, and keeps up to 2 images.
            if (this.mediaProjection != null) {
                // 根据屏幕宽高，生成ImageReader，PixelFormat.RGBA_8888表示颜色通道个数和大小
                this.imageReader = android.media.ImageReader.newInstance(this.screenHeight, this.screenWidth, 1, 2);
                if (oldReader != null) {
                    oldReader.close();
                }

                //参数一表示虚拟屏幕名称，
                //参数二、三表示虚拟屏幕的宽高，
                //参数四表示屏幕像素密度，单位为dpi
                //参数五表示虚拟屏幕属性，
                //参数六表示虚拟屏幕的渲染Surface，
                //参数七表示虚拟屏幕的callback
                //参数八表示虚拟屏幕的运行的线程
                this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ocr", this.screenHeight, this.screenWidth, this.screenDensity, 16, this.imageReader.getSurface(), null, null);
            }
        }


        String toastMsg = "启动—" + this.gameName + "：类型—" + this.gameType + "获取的手机大小为—" + this.screenWidth + " , " + this.screenHeight + " , " + this.heightScale + " , " + this.widthScale + " , " + arcratio2;
        DebugLog.log(toastMsg);
        toastMsg = "游戏名称：" + this.gameName + "，" + this.gameType + "获取手机屏幕信息：" + this.screenWidth + " , " + this.screenHeight + " , " + this.heightScale + " , " + this.widthScale + " , " + arcratio2 + " , " + arcratio + "分辨率测试,比值：" + this.uiScale;
        DebugLog.event("记牌器已启动", toastMsg);
        ServiceLauncher.launch(this, WxHlDdzService.class, this);
        AppReporter.report(this.gameName, this, MyApp.channel);
        // The value returned is the base Service default; the flags argument passed here does not
        // change it.
        return super.onStartCommand(intent, 1, startId);
    }
}
