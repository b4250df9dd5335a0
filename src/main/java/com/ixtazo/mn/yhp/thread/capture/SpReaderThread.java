/*
 * Runs a polling loop that takes screenshots from shared bitmap queues, crops areas given as
 * ratios by a layout bean, filters each crop through a native HSV call, and acts on the external
 * contours found in the result. Hand crops that pass size checks become RGB565 bitmaps: the hand
 * strip is queued on the self queue while frames stay similar, and the played-cards strip goes to
 * the self-pop queue. The field spStatus moves between "Havesp" and "spcard" as contour widths
 * change, and it picks the mode used for the hand area of the next frame. updateScreenInfo must
 * run first, because run does no work while scale is still zero.
 */
package com.ixtazo.mn.yhp.thread.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ColorRowScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * All per-frame results live in instance fields (spStatus, lastSpX, popoutMode, sameFrameCount),
 * so what one frame finds steers how the next frame is handled.
 */
public class SpReaderThread implements Runnable {

    /**
     * Loop guard that run reads before each pass; setting it false ends the loop after the current
     * pass.
     */
    private boolean landscape;
    private GameServiceBridge spCallback;
    /**
     * Static aliases of the queues held by BitmapQueues, so every instance of this class reads
     * from and writes to the same queue objects.
     */
    private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> cropQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> spOutQueue = BitmapQueues.selfPopQueue;
    private static Queue<Bitmap> bobQueue = BitmapQueues.havespQueue;
    /**
     * Zero means no black-edge measurement has been taken in the current active state;
     * checkBlackEdge raises it after one measurement and resets it when checkState is false.
     */
    protected int blackEdgeCount = 0;
    /**
     * Taken from getBmpInfo()[2] and multiplied into nearly every pixel threshold below; while it
     * is 0.0, run only logs and skips processing.
     */
    private double scale;

    private String logTag = "截取手牌与王炸区域线程";

    private CardRecognizer imageFilter;
    private ImageComparator frameComparator;
    private CardBean screenInfo;

    /**
     * Previous comparison bitmap for cacheFrame, replaced on every call that has a non-null
     * bitmap1.
     */
    private Bitmap lastBitmap ;
    /**
     * Counts consecutive frames at or above similarityThreshold; it is reset by a dissimilar
     * frame, or in detectCards when checkState is false.
     */
    private int sameFrameCount;
    private double similarityThreshold;
    private String serviceName;
    /**
     * Minimum hand width read from getSpArea()[4], used both unscaled in cacheFrame and scaled in
     * detectCards.
     */
    private int spMinWidth;
    /**
     * When non-zero, it fixes the hand strip height to spWidthFix*scale instead of using the
     * contour height.
     */
    private int spWidthFix;
    /**
     * Top offset in unscaled units for the hand strip; processRegion sets it to 4 for one service.
     */
    private int spOffsetY;
    /**
     * Either "Havesp" or "spcard"; run passes it as the region type for the hand area, so it
     * selects which branch of processRegion and detectCards handles that crop.
     */
    private String spStatus;
    /**
     * Counts wide Havesp contours since the last inactive reset; while it is zero and checkState
     * is true, a spcard pass returns spStatus to Havesp.
     */
    private int spCounter ;
    private int skippedCount ;
    /**
     * Holds the width, not the x, of the last qualifying hand contour; a new width more than
     * 20*scale above it sets spFlag.
     */
    private int lastSpX ;
    private boolean spFlag;
    /**
     * popMinX and popWidth come from getPopArea()[4] and [6] and are only updated when
     * getPlayerInfo()[2] is 1.
     */
    private int popMinX ;
    private int popWidth;
    /**
     * In detectCards popOffsetY shifts the pop crop horizontally and popOffsetX shifts it
     * vertically.
     */
    private int popOffsetX ;
    private int popOffsetY;
    private String lastStatus;
    private String statusText;
    private int[] hsvRange;
    /**
     * Loaded from UpdatePrefs.getOpenBlack; only the value 1 turns on the black-edge check in
     * processRegion.
     */
    private int displayMode = 0;

    /**
     * Stays 0 until a popout contour is seen, then becomes 1 or 2 by vertical position, which
     * switches the pop handling in run for two service names.
     */
    private int popoutMode = 0;
    /**
     * Read from getBmpInfo()[1]; dispatchCrop compares it with scaled bounds to choose a trim
     * width.
     */
    private float virHeight = 0;

    private ColorRowScanner bitmapHelper;
    private CopencvUtil nativeUtil;
    private BitmapEdgeScanner cropHelper;

    /**
     * Defaults are assigned first, and then serviceName is read from the context; the pop offsets
     * and the HSV range depend on it, so they are set after it.
     */
    public SpReaderThread(Context context, Service service) {
        this.bitmapHelper = new ColorRowScanner();
        this.nativeUtil = new CopencvUtil();
        this.lastBitmap = null;
        this.sameFrameCount = 0;
        this.similarityThreshold = 0.9999;
        this.serviceName = "";
        this.landscape = false;
        this.imageFilter = new CardRecognizer();
        this.frameComparator = new ImageComparator();
        this.screenInfo = new CardBean();
        this.spOffsetY = 0;
        this.spStatus = "Havesp";
        this.spCounter = 0;
        this.scale = 0.0;
        this.spFlag = false;
        this.skippedCount = 0;
        this.lastStatus = "";
        this.statusText = "";
        this.spMinWidth = 0;
        this.spWidthFix = 0;
        this.lastSpX = 0;
        this.popMinX = 0;
        this.popWidth = 0;
        this.popOffsetX = 1;
        this.popOffsetY = 1;
        this.displayMode = 0;
        this.hsvRange = new int[6];
        this.popoutMode = 0;
        this.virHeight = 0.0f;
        this.cropHelper = new BitmapEdgeScanner();
        this.spCallback = new GameServiceBridge(context, service);
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.displayMode = UpdatePrefs.getOpenBlack(context);
        // For this service the pop crop moves two pixels inward horizontally and none vertically,
        // instead of one pixel each way.
        if (this.serviceName.equals("Child_FhMkService")) {
            this.popOffsetX = 0;
            this.popOffsetY = 2;
        }
        // Must come after serviceName is set, because the range it picks depends on that name.
        this.initHsvRange();
    }

    /**
     * Chooses between two fixed six-value arrays by exact service name; every other name gets the
     * second array.
     */
    public void initHsvRange() {
        if (this.serviceName.equals("Child_TrxxylSrDdzService")) {
            this.hsvRange = new int[]{0, 0, 160, 180, 35, 255};
        } else {
            this.hsvRange = new int[]{0, 0, 170, 180, 30, 255};
        }
    }

    /**
     * Crops the area given as ratios, converts it to a Mat, and runs the native filter chosen by
     * type and service into mat1; mat1 goes to detectCards only if the filter produced a non-empty
     * image. Only "spcard" and "Havesp" contain the substring "sp" ("popSp" has a capital S), so
     * only those use cropByRatio. Parameter order is y, height, x, width.
     */
    public void processRegion(Bitmap bitmap, float y, float height, float x, float width, String type) {
        System.currentTimeMillis();
        Bitmap bitmap1;
        if (type.contains("sp")) {
            bitmap1 = this.cropHelper.cropByRatio(bitmap, x, y, width, height);
        } else {
            bitmap1 = this.cropHelper.cropByRatioAlt(bitmap, x, y, width, height);
        }
        Mat mat = new Mat();
        // For this service and the two hand types, the crop is colour-adjusted before conversion,
        // and spOffsetY becomes 4, so later hand strips start 4*scale pixels lower.
        if (this.serviceName.contains("Child_HlmjDdzSirService") && type.contains("sp")) {
            mat = MatBitmapConverter.toMat(this.imageFilter.adjustBitmapColor(bitmap1, 1.0f, 7.0f, 3.0f));
            this.spOffsetY = 4;
        } else {
            mat = MatBitmapConverter.toMat(bitmap1);
        }
        // Runs on the unfiltered Mat, before the HSV filter replaces colours with a mask.
        if (this.displayMode == 1) {
            this.checkBlackEdge(mat, type);
        }
        Mat mat1 = new Mat();
        // Pick the native colour filter for this region type and game service
        if (type.equals("BOB")) {
            // BOB, popout and dipai use the overload with no extra arguments; the integers passed
            // in the other branches go to the native filter unchanged.
            this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
        } else if (type.equals("spcard")) {
            if (this.serviceName.equals("Child_WzcySkService") || this.serviceName.equals("Child_WzcyHkService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1, 1);
            } else if (this.serviceName.contains("Child_HlmjDdz")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2, 11, 40000);
            } else if (this.serviceName.equals("Child_HggameSkService") || this.serviceName.equals("Child_HggameMkService") || this.serviceName.contains("Child_Hggame")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1, 2);
            } else if (!this.serviceName.equals("Child_TrxxylSrDdzService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1);
            } else {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1, 2);
            }
        } else if (type.equals("popSp")) {
            if (this.serviceName.equals("Child_WzcySkService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2, 1);
            } else if (!this.serviceName.equals("Child_HggameMkService") && !this.serviceName.contains("Child_Hggame")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2);
            } else {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1, 2);
            }
        } else if (type.equals("popout")) {
            this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
        } else if (type.equals("Havesp")) {
            if (this.serviceName.equals("Child_WzcySkService") || this.serviceName.equals("Child_WzcyHkService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2, 1);
            } else if (this.serviceName.equals("Child_HlmjDdzSirService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2, 1, 60000);
            } else if (this.serviceName.equals("Child_TrxxylSrDdzService") || this.serviceName.equals("Child_HggameSkService") || this.serviceName.equals("Child_HggameMkService") || this.serviceName.contains("Child_Hggame")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1, 2);
            } else {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2);
            }
        } else if (type.equals("dipai")) {
            if (this.serviceName.equals("Child_TrxxylSrDdzService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
            } else if (this.serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
            } else if (this.serviceName.contains("Child_Hlmj")) {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
            } else {
                this.nativeUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
            }
        }
        // Detection is skipped when the filter output has no rows or columns.
        if (mat1.cols() > 0 && mat1.rows() > 0) {
            this.detectCards(mat1, bitmap1, type);
        }
        // Frees the crop and the unfiltered Mat; the filtered Mat is released at the end of
        // detectCards.
        bitmap1.recycle();
        mat.release();
    }

    // Queues the crop only while consecutive frames stay similar
    public void cacheFrame(Bitmap bitmap, Bitmap bitmap1) {
        // similarity stays 0.0 on the first call, when lastBitmap is null, so that first frame is
        // never queued.
        double similarity = 0.0;
        try {
            if (bitmap1 != null) {
                if (this.lastBitmap == null) {
                    this.lastBitmap = bitmap1;
                    this.sameFrameCount = 0;
                } else {
                    // bitmap1 is the filtered mask strip, so stability is judged on masks rather
                    // than colour images.
                    similarity = this.frameComparator.similarityExact(bitmap1, this.lastBitmap);
                    this.lastBitmap = bitmap1;
                    // Written as !(similarity < threshold), so a value equal to 0.9999, or NaN,
                    // still counts as a repeat.
                    if (!(similarity < this.similarityThreshold)) {
                        ++this.sameFrameCount;
                    } else {
                        this.sameFrameCount = 0;
                    }
                }
                // Frames are queued while similarity is above 0.9 and the run of repeats is under
                // six. A close but changed frame (for example 0.95) resets the count to 0 and is
                // queued; identical frames then raise it 1..5 and are queued, and from the sixth
                // on they are dropped until a change. The width test allows strips up to 50 pixels
                // narrower than the unscaled spMinWidth.
                if (similarity > 0.9 && this.sameFrameCount < 6 && bitmap.getWidth() > this.spMinWidth - 50) {
                    // With more than 20 entries pending, the queue is emptied instead of being
                    // added to, so the current frame is also dropped.
                    if (cropQueue.size() > 20) {
                        cropQueue.clear();
                        Log.e("", "已清除," + this.sameFrameCount);
                    } else {
                        cropQueue.offer(bitmap);
                        Log.e("", "已添加," + this.sameFrameCount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the layout into screenInfo and derives scale and widths from it; run stays idle until
     * this call sets a non-zero scale. popMinX and popWidth keep their earlier values unless
     * getPlayerInfo()[2] is 1, and scale is also published to MyApp.scale.
     */
    public void updateScreenInfo(TableLayoutConfig screenBean) {
        this.screenInfo.copyFrom(screenBean);
        this.scale = this.screenInfo.getBmpInfo()[2];
        this.spMinWidth = (int) this.screenInfo.getSpArea()[4];
        this.spWidthFix = (int) this.screenInfo.getSpArea()[6];
        if (this.screenInfo.getPlayerInfo()[2] == 1) {
            this.popMinX = (int) this.screenInfo.getPopArea()[4];
            this.popWidth = (int) this.screenInfo.getPopArea()[6];
        }
        this.virHeight = this.screenInfo.getBmpInfo()[1];
        MyApp.scale = this.scale;
        Log.e("virH", "" + this.scale);
    }

    /**
     * Finds external contours in the filtered mask and skips those with area (m00) of 300 or less.
     * By type: BOB reports a side, spcard and popSp cut strips and pass them to dispatchCrop,
     * Havesp watches widths to switch spStatus, dipai calls enableService on size and position
     * matches, and popout sets popoutMode. It releases mat and recycles the colour bitmap through
     * the bridge.
     */
    public void detectCards(Mat mat, Bitmap bitmap, String type) {
        try {
            // When checkState is false, hand tracking and popoutMode restart from zero, so the
            // next active phase begins fresh.
            if (!this.spCallback.checkState()) {
                this.spCounter = 0;
                this.spFlag = false;
                this.sameFrameCount = 0;
                this.popoutMode = 0;
            }
            System.currentTimeMillis();
            Mat mat1 = new Mat();
            // Colour copy of the crop, which spcard and popSp strips are cut from; mat is the mask
            // used for detection.
            Utils.bitmapToMat(bitmap, mat1);
            ArrayList<MatOfPoint> contours = new ArrayList<>();
            Mat mat2 = new Mat();
            // Only outer contours are returned, with compressed points.
            Imgproc.findContours(mat, contours, mat2, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int i = 0;
                for (MatOfPoint contour : contours) {
                    ++i;
                    Moments moments = Imgproc.moments(contour);
                    if (moments.m00 > 300.0) {
                        // i is increased before this line, so get(i - 1) is the contour of the
                        // current iteration.
                        Rect rect2 = Imgproc.boundingRect(contours.get(i - 1));
                        // A BOB contour needs area above 1380 and a box wider than 60*scale and
                        // taller than 40*scale. The side is right when its left edge lies past the
                        // middle column: x=400 in a 700-column mask gives right.
                        if (type.equals("BOB") && moments.m00 > 1380.0) {
                            if (rect2.width > this.scale * 60.0 && rect2.height > this.scale * 40.0) {
                                String position = rect2.x > mat.cols() / 2 ? "right" : "left";
                                this.spCallback.dispatchDealText(position, "EE");
                            }
                        } else if (type.equals("spcard") && moments.m00 > 2000.0 && rect2.width > mat.cols() / 2) {
                            if (rect2.width > this.spMinWidth * this.scale && rect2.width <= mat.cols() && rect2.height > this.scale * 50.0 && rect2.height <= mat.rows()) {
                                Rect rect1;
                                int heightField = (int) (this.spOffsetY * this.scale);
                                // The scaled margin is truncated before doubling: scale 1.5 gives
                                // (int)3.0*2 = 6, and scale 1.2 gives (int)2.4*2 = 4.
                                int marginX = (int) (this.scale * 2.0) * 2;
                                // With spWidthFix set, the strip has a fixed height and loses the
                                // margin on both sides; otherwise it keeps the contour height less
                                // the top offset and only the left edge moves in.
                                if (this.spWidthFix != 0) {
                                    rect1 = new Rect(rect2.x + marginX, rect2.y + heightField, rect2.width - marginX * 2, (int) (this.spWidthFix * this.scale));
                                } else {
                                    rect1 = new Rect(rect2.x + marginX, rect2.y + heightField, rect2.width - marginX, rect2.height - heightField);
                                }
                                // Both Mats are views that share pixels with mat1 and mat; a rect
                                // that reaches outside the image throws, and the catch at the end
                                // ends this frame's processing.
                                Mat mat3 = new Mat(mat1, rect1);
                                Mat mat4 = new Mat(mat, rect1);
                                this.dispatchCrop(mat3, mat4, "spcard");
                            } else {
                                this.spStatus = "Havesp";
                            }
                            // Even after a crop, the status returns to Havesp while no wide Havesp
                            // contour has been counted and checkState is true.
                            if (this.spCounter == 0 && this.spCallback.checkState()) {
                                this.spStatus = "Havesp";
                            }
                            this.lastSpX = rect2.width;
                        } else if (type.equals("Havesp") && rect2.width > this.scale * 200.0) {
                            ++this.spCounter;
                            if (this.spCallback.checkState()) {
                                // With scale 1.0 and a previous width of 600, a contour 625 wide
                                // sets spFlag; the switch to spcard also needs a width above
                                // spMinWidth*scale, possibly on a later frame.
                                if (rect2.width > this.lastSpX + this.scale * 20.0) {
                                    this.spFlag = true;
                                }
                                if (this.spFlag && rect2.width > this.spMinWidth * this.scale) {
                                    this.spStatus = "spcard";
                                    this.spFlag = false;
                                }
                            } else {
                                // When checkState is false, any wide contour switches straight to
                                // spcard.
                                this.spStatus = "spcard";
                                this.spFlag = false;
                            }
                            this.lastSpX = rect2.width;
                        } else if (type.equals("dipai")) {
                            if (this.serviceName.equals("Child_TrxxylSrDdzService")) {
                                boolean widthOk = rect2.width > this.scale * 30.0 && rect2.width < this.scale * 50.0;
                                boolean heightOk = rect2.height > this.scale * 28.0 && rect2.height < this.scale * 50.0;
                                if (widthOk && heightOk) {
                                    // enableService fires only when the box touches neither the
                                    // left nor the top edge, so both x and y are non-zero.
                                    boolean hasX = rect2.x != 0;
                                    boolean hasY = rect2.y != 0;
                                    Rect rect1 = new Rect(rect2.x, rect2.y, rect2.width, rect2.height);
                                    Mat sub = new Mat(mat1, rect1);
                                    if (hasX && hasY) {
                                        this.spCallback.enableService();
                                    }
                                }
                            } else if (this.serviceName.equals("Child_HlmjDdzSirService")) {
                                if (rect2.width >= this.scale * 40.0 && rect2.width < mat.cols() && rect2.height >= this.scale * 70.0) {
                                    ++this.skippedCount;
                                    this.spCallback.enableService();
                                }
                            } else if (this.serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                                boolean widthOk = rect2.width > this.scale * 40.0 && rect2.width < this.scale * 65.0;
                                boolean heightOk = rect2.height > this.scale * 40.0 && rect2.height < this.scale * 60.0;
                                if (widthOk && heightOk) {
                                    // The four windows are tested against fractions of the mask.
                                    // With 800 columns and 450 rows, beatLandlord needs x below
                                    // 25*scale and y between 100 (450/4.5) and about 290.9
                                    // (800/2.75); diHeader needs y above 450-100*scale.
                                    boolean beatLandlord = rect2.x < this.scale * 25.0 && rect2.y < mat.cols() / 2.75 && rect2.y > mat.rows() / 4.5;
                                    boolean passLandlord = rect2.x > mat.cols() - this.scale * 100.0 && rect2.y < mat.cols() / 2.75 && rect2.y > mat.rows() / 4.5;
                                    boolean leftHeader = rect2.y < this.scale * 20.0 && rect2.x > mat.cols() / 1.45 && rect2.x < mat.cols() / 1.130;
                                    boolean diHeader = rect2.y > mat.rows() - this.scale * 100.0 && rect2.x < this.scale * 25.0;
                                    Rect rect1 = new Rect(rect2.x, rect2.y, rect2.width, rect2.height);
                                    Mat sub = new Mat(mat1, rect1);
                                    if (beatLandlord || passLandlord || leftHeader || diHeader) {
                                        this.spCallback.enableService();
                                    }
                                }
                            } else if (rect2.width >= this.scale * 25.0 && rect2.width < mat.cols() && rect2.height >= this.scale * 34.0 && rect2.height <= mat.rows()) {
                                ++this.skippedCount;
                                this.spCallback.enableService();
                            } else {
                                ++this.skippedCount;
                            }
                        } else if (type.equals("popSp") && rect2.width > this.screenInfo.getPopArea()[4]) {
                            if (rect2.width > this.popMinX * this.scale && rect2.width <= mat.cols() && rect2.height > this.scale * 40.0 && rect2.height <= mat.rows()) {
                                // popW is the strip height and playCardW one card width, both
                                // scaled.
                                int popW = (int) (this.popWidth * this.scale);
                                int playCardW = (int) (this.screenInfo.getCardWidth() * this.scale);
                                int rewRectY = rect2.y;
                                // For this service the strip top moves to one row below the row
                                // that findColorRow returns for colour value 16777215, searched
                                // down the middle column from rewRectY; only a result below the
                                // contour top moves it.
                                if (this.serviceName.equals("Child_WlPyErService")) {
                                    Bitmap bitmap2 = MatBitmapConverter.toBitmapRgb565(mat);
                                    int hintY = this.bitmapHelper.findColorRow(bitmap2, 16777215, bitmap2.getWidth() / 2, rewRectY, bitmap2.getHeight());
                                    if (hintY > rewRectY) {
                                        rewRectY = hintY + 1;
                                    }
                                }
                                // For this service, a contour wider than 1050*scale uses a fixed
                                // strip height of 49*scale.
                                if (this.serviceName.equals("Child_JxqpPyErService") && rect2.width > this.scale * 1050.0) {
                                    popW = (int) (this.scale * 49.0);
                                }
                                if (this.serviceName.equals("Child_WxDdzYlService")) {
                                    // Two card rows are cut separately and joined into one image
                                    if (rect2.width > this.popMinX && rect2.height > popW * 2) {
                                        // When the contour starts right of centre, the second row
                                        // is shifted right by one card width; in both cases it is
                                        // one card narrower than the first row.
                                        int offset = rect2.x > mat.cols() / 2 ? playCardW : 0;
                                        Rect leftRect = new Rect(rect2.x + this.popOffsetY, rewRectY, rect2.width - this.popOffsetY * 2, popW);
                                        Rect rightRect = new Rect(rect2.x + this.popOffsetY + offset, rewRectY + popW, rect2.width - this.popOffsetY * 2 - playCardW, popW);
                                        Mat left = new Mat(mat1, leftRect);
                                        Mat right = new Mat(mat1, rightRect);
                                        Mat mat3 = new Mat();
                                        // The native call writes the joined rows into mat3, which
                                        // is passed as both the colour and comparison image.
                                        this.nativeUtil.jniImageCutT(left.getNativeObjAddr(), right.getNativeObjAddr(), mat3.getNativeObjAddr());
                                        this.dispatchCrop(mat3, mat3, "popSp");
                                    }
                                } else {
                                    Rect rect1;
                                    // With popWidth set, the strip has height popW and is trimmed
                                    // on both sides; otherwise it keeps the contour height less
                                    // popOffsetX.
                                    if (this.popWidth != 0) {
                                        rect1 = new Rect(rect2.x + this.popOffsetY, rewRectY + this.popOffsetX, rect2.width - this.popOffsetY * 2, popW);
                                    } else {
                                        rect1 = new Rect(rect2.x + this.popOffsetY, rewRectY + this.popOffsetX, rect2.width - this.popOffsetY, rect2.height - this.popOffsetX);
                                    }
                                    Mat mat3 = new Mat(mat1, rect1);
                                    this.dispatchCrop(mat3, mat3, "popSp");
                                }
                            }
                        } else if (type.equals("popout") && rect2.width > this.scale * 15.0 && rect2.height > this.scale * 30.0 && rect2.width < this.scale * 45.0 && rect2.height < this.scale * 50.0) {
                            // Near the top (y below 30*scale) gives mode 2, which makes run use
                            // popWidth 46; otherwise mode 1 uses the layout width.
                            if (rect2.y < this.scale * 30.0) {
                                this.popoutMode = 2;
                            } else {
                                this.popoutMode = 1;
                            }
                        }
                    }
                }
                if (type.equals("Havesp") || type.equals("spcard")) {
                    if (type.equals("Havesp") && i == 0) {
                        this.lastSpX = 0;
                    }
                    // Combines spStatus and checkState into text; lastStatus keeps the most recent
                    // distinct value.
                    this.statusText = "Check_SP：,Ishavesp=" + this.spStatus + "，SP_STA=" + this.spCallback.checkState();
                    if (!this.statusText.equals(this.lastStatus)) {
                        this.lastStatus = this.statusText;
                    }
                }
            } else if (type.equals("Havesp")) {
                // With no Havesp contours, the width memory is cleared, so the next wide contour
                // of at least 20*scale counts as a jump and sets spFlag.
                this.lastSpX = 0;
            }
            // The mask passed in is released here, so callers must not use it after this call; any
            // strips were already converted in dispatchCrop.
            mat1.release();
            mat2.release();
            mat.release();
            this.spCallback.recycleBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one measurement per active phase: the first hand-type crop after checkState turns true
     * goes through jniImageBlack, whose four output values are logged and stored in MyApp.valuesX.
     * The counter blocks repeats until checkState turns false.
     */
    public void checkBlackEdge(Mat mat, String type) {
        if (this.spCallback.checkState()) {
            if (type.contains("sp") && this.blackEdgeCount == 0) {
                int[] values = new int[]{0, 0, 0, 0};
                Mat mat1 = new Mat();
                this.nativeUtil.jniImageBlack(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), values);
                Log.e("黑边检测", "x=" + values[0] + ",w=" + values[1] + ",x1=" + values[2] + ",w1=" + values[3] + "图c=" + mat.cols() + ",图r=" + mat.rows());
                MyApp.valuesX = values;
                ++this.blackEdgeCount;
            }
        } else {
            this.blackEdgeCount = 0;
        }
    }

    /**
     * Trims the right edge of the colour strip for two service groups and converts both Mats to
     * RGB565 bitmaps. spcard goes through cacheFrame with the mask bitmap as the comparison frame,
     * and popSp goes straight to the self-pop queue.
     */
    public void dispatchCrop(Mat mat, Mat mat1, String type) {
        int cardW;
        if (this.serviceName.contains("Child_TrxxylSrDdzService")) {
            Rect rect1 = new Rect(0, 0, mat.cols() - (int) (this.scale * 74.0), mat.rows());
            mat = new Mat(mat, rect1);
        } else if (this.serviceName.contains("Child_Wzcy")) {
            // virHeight in [1601, 1607) times scale selects an 83-unit trim, otherwise 60; scale
            // 1.0 with virHeight 1604 removes 83 pixels from the right.
            if (this.virHeight >= this.scale * 1601.0 && this.virHeight < this.scale * 1607.0) {
                cardW = 83;
            } else {
                cardW = 60;
            }
            Rect rect1 = new Rect(0, 0, mat.cols() - (int) (cardW * this.scale), mat.rows());
            mat = new Mat(mat, rect1);
        }
        Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(mat);
        Bitmap bitmap1 = MatBitmapConverter.toBitmapRgb565(mat1);
        // Only strips wider than 550*scale go on; at scale 2.0 the width must exceed 1100 pixels.
        if (bitmap.getWidth() > this.scale * 550.0 && bitmap != null) {
            if (type.equals("spcard")) {
                this.cacheFrame(bitmap, bitmap1);
            } else if (type.equals("popSp")) {
                spOutQueue.offer(bitmap);
            }
        }
    }

    /**
     * Setting false makes run leave its loop after the current pass; setting true does not restart
     * a run that has already returned.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(this.logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (this.landscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(38L);
                if (this.scale != 0.0) {
                    if (spCardQueue.size() > 0) {
                        // Size is checked again inside the lock because another thread may have
                        // emptied the queue between the first check and taking the lock.
                        synchronized (spCardQueue) {
                            if (spCardQueue.size() > 0) {
                                Bitmap sp = spCardQueue.peek();
                                if (sp != null) {
                                    try {
                                        // spArea holds x, y, width and height at indices 0 to 3,
                                        // while processRegion takes y, height, x, width, hence the
                                        // reordering.
                                        this.processRegion(sp, this.screenInfo.getSpArea()[1], this.screenInfo.getSpArea()[3], this.screenInfo.getSpArea()[0], this.screenInfo.getSpArea()[2], "spcard");
                                    } finally {
                                        // Runs in finally, so a failing bitmap is still removed
                                        // and recycled and cannot block the queue.
                                        spCardQueue.poll();
                                        this.spCallback.recycleBitmap(sp);
                                    }
                                } else {
                                    Log.e("queue_sp", "bitmap is null");
                                }
                            }
                        }
                    }
                    if (popQueue.size() > 0) {
                        synchronized (popQueue) {
                            if (popQueue.size() > 0) {
                                Bitmap pop = popQueue.peek();
                                float y = 0.0f;
                                float h2 = 0.0f;
                                float x = 0.0f;
                                float w2 = 0.0f;
                                String type = "";
                                // For two service names the pop area depends on popoutMode: mode 0
                                // probes fixed ratios as "popout" until detectCards finds the
                                // marker, and later frames then crop the layout pop area as
                                // "popSp".
                                if (this.serviceName.contains("Child_WlPyErService") || this.serviceName.contains("Child_Wl2_PyErService")) {
                                    if (this.popoutMode == 0) {
                                        y = 4.0f;
                                        h2 = 1.6f;
                                        x = 8.8f;
                                        w2 = 8.8f;
                                        type = "popout";
                                    } else {
                                        if (this.popoutMode == 2) {
                                            // Mode 2 overrides the layout strip height with a
                                            // fixed 46 units.
                                            this.popWidth = 46;
                                        } else {
                                            this.popWidth = (int) this.screenInfo.getPopArea()[6];
                                        }
                                        y = this.screenInfo.getPopArea()[1];
                                        h2 = this.screenInfo.getPopArea()[3];
                                        x = this.screenInfo.getPopArea()[0];
                                        w2 = this.screenInfo.getPopArea()[2];
                                        type = "popSp";
                                    }
                                } else {
                                    y = this.screenInfo.getPopArea()[1];
                                    h2 = this.screenInfo.getPopArea()[3];
                                    x = this.screenInfo.getPopArea()[0];
                                    w2 = this.screenInfo.getPopArea()[2];
                                    type = "popSp";
                                }
                                // There is no finally here, so if processing throws, the bitmap
                                // stays at the head and is processed again on the next pass.
                                this.processRegion(pop, y, h2, x, w2, type);
                                popQueue.poll();
                                this.spCallback.recycleBitmap(pop);
                            }
                        }
                    }
                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {
                            if (dipaiQueue.size() > 0) {
                                Bitmap dipai = dipaiQueue.peek();
                                try {
                                    // The same screenshot is processed twice: first the dipai
                                    // area, then the hand area in the current spStatus mode, which
                                    // the dipai pass leaves unchanged.
                                    this.processRegion(dipai, this.screenInfo.getDpArea()[1], this.screenInfo.getDpArea()[3], this.screenInfo.getDpArea()[0], this.screenInfo.getDpArea()[2], "dipai");
                                    this.processRegion(dipai, this.screenInfo.getSpArea()[1], this.screenInfo.getSpArea()[3], this.screenInfo.getSpArea()[0], this.screenInfo.getSpArea()[2], this.spStatus);
                                } finally {
                                    dipaiQueue.poll();
                                    this.spCallback.recycleBitmap(dipai);
                                }
                            }
                        }
                    }
                    if (bobQueue.size() > 0) {
                        synchronized (bobQueue) {
                            if (bobQueue.size() > 0) {
                                Bitmap bitmap = bobQueue.peek();
                                try {
                                    // The BOB area is scanned only when isReady is false and
                                    // getCardInfo()[1] is 1; the hand area is scanned every time.
                                    if (!this.spCallback.isReady() && this.screenInfo.getCardInfo()[1] == 1) {
                                        this.processRegion(bitmap, this.screenInfo.getOutArea()[1], this.screenInfo.getOutArea()[3], this.screenInfo.getOutArea()[0], this.screenInfo.getOutArea()[2], "BOB");
                                    }
                                    this.processRegion(bitmap, this.screenInfo.getSpArea()[1], this.screenInfo.getSpArea()[3], this.screenInfo.getSpArea()[0], this.screenInfo.getSpArea()[2], this.spStatus);
                                } finally {
                                    bobQueue.poll();
                                    this.spCallback.recycleBitmap(bitmap);
                                }
                            }
                        }
                        continue;
                    }
                } else {
                    // Logs while layout data is missing; the loop keeps polling until
                    // updateScreenInfo supplies a scale.
                    Log.e("没有获取到值", "virH=" + this.scale + "," + this.screenInfo.getOutArea()[1] + "," + this.screenInfo.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }

}
