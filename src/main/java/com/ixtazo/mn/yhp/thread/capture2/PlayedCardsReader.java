/*
 * Reads screen frames from the shared out-frame queue, cuts out the played-card area, finds
 * card-sized blobs and passes each one, as a cropped picture, to a left, right or middle queue.
 * run() polls the input queue every 35 ms while the landscape flag is set. processFrame crops the
 * frame and builds an HSV mask through CopencvUtil. detectCards picks contours on that mask and
 * sorts them by centroid x, and collectCards trims each piece, compares it with the last piece on
 * that side and stitches a possible second row with cutPlayedCards before enqueuing. Per-service
 * tuning comes from the service's simple class name, in the constructor and in setParams; scale
 * and the crop sizes stay zero until setParams runs, and setLandscape(true) must precede run() or
 * the loop exits at once.
 */
package com.ixtazo.mn.yhp.thread.capture2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * One instance keeps per-side state across frames, so the same instance should handle every frame
 * of a session.
 */
public class PlayedCardsReader implements Runnable {

    /**
     * Static queues shared through BitmapQueues: outQueue is read by run(), and the other three
     * receive the cut played-card bitmaps for the left, right and middle ("pop") areas.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private String tag = "截取出牌区域线程";
    private String serviceName = "";
    /**
     * Loop flag for run(); it is changed only through setLandscape.
     */
    private boolean isLandscape = false;

    private BitmapEdgeScanner cropper;// 图片裁剪
    private GameServiceBridge bitmapRecycler;// 回收
    private CopencvUtil opencvUtil;
    private ImageComparator imageComparer = new ImageComparator();

    // hsv参数
    private int[] hsvParams = new int[7];
    /**
     * Read only in collectCards for one service, where its equality with scale picks the smaller
     * right-side trim.
     */
    private double baseScale = 0.0;// 基准缩放比=
    /**
     * Multiplier for every pixel constant in this class (for example 50 * scale as a minimum
     * contour width); it is 0 until setParams runs, which makes all those scaled thresholds 0.
     */
    private double scale = 0.0;// 缩放比=
    private float leftEdge = 0.0f;// 左边界
    private float rightEdge = 0.0f;
    private float topEdge = 0.0f;
    private float bottomEdge = 0.0f;
    /**
     * run() passes cropY, cropHeight and cropWidth into processFrame, which forwards them to
     * cropByRatio in an order that depends on the service.
     */
    private float cropWidth = 0.0f;// 裁剪的宽度
    private float cropY = 0.0f;// 裁剪开始的y坐标
    private float cropHeight = 0.0f;// 裁剪高度
    /**
     * Scaled by scale in detectCards as a base size test; minBlockHeight + 5 also sets the height
     * a piece must exceed before cutPlayedCards looks for a second row.
     */
    private float minBlockWidth = 0.0f;// 最小图块宽度
    private float minBlockHeight = 0.0f;// 最小图块高度
    /**
     * In cutPlayedCards, minWidth * scale is the minimum second-row width, and a piece must be
     * wider than it (six times it for most services) before a second row is searched.
     */
    private float minWidth = 0.0f;// 最小宽度
    /**
     * Unscaled height of each row strip cut in cutPlayedCards.
     */
    private float areaHeight = 0.0f;
    /**
     * Unscaled y where cutPlayedCards starts the second row and the edge scans.
     */
    private float topOffset = 0.0f;

    /**
     * collectCards treats a piece as unchanged when similarityExact with the stored piece is at or
     * above this value; below it the piece replaces the stored one and the stable count restarts.
     */
    private double similarityThreshold = 0.9999;// 值越大越严格
    /**
     * Background colour given to the edge scans in cutPlayedCards.
     */
    private int cutColor = 0xe6e4e3;
    /**
     * Columns trimmed from the right of each piece in collectCards and reused as offsetX in
     * cutPlayedCards; it stays 0 unless setParams matches the service, and with 0 no trim is done.
     */
    private int cutWidth = 0;

    /**
     * insetX and insetY are multiplied by scale and moved in from each card rectangle's left and
     * top edges in detectCards.
     */
    private int insetX = 1;// 单张牌内缩X像素
    /**
     * Last distinct piece per side and the number of following frames that matched it;
     * collectCards stops enqueuing a side once its count reaches 20.
     */
    private Bitmap lastLeft = null;
    private int leftStableCount = 0;
    private Bitmap lastRight = null;
    private int rightStableCount = 0;
    private Bitmap lastPop = null;
    private int popStableCount = 0;

    /**
     * When true, centroids in the middle band go to the pop queue; otherwise they are dropped.
     */
    private boolean isErDdz = false;
    private int insetY = 0;// 单张牌内缩Y像素

    /**
     * Replaced by MyApp.valuesX in setLandscape; entries 0 and 3 bound the black-border crop in
     * processFrame.
     */
    protected int[] blackArea = new int[4];
    /**
     * Read once from UpdatePrefs.getOpenBlack and not changed afterwards.
     */
    private int displayMode = 0;// 为 1 时过滤黑边区域

    /**
     * Reads the black-border setting, then picks the insets, the two-player flag and the
     * background colour from the simple class name of the context. The checks run in order, so a
     * name caught by an earlier branch never reaches a later one; for example
     * "Child_TcyPdkService" gets insetX 2 and insetY 0 before any contains test. A name that
     * matches nothing gets insetY 3 and keeps insetX 1.
     */
    public PlayedCardsReader(Context context, final Service server) {
        displayMode = UpdatePrefs.getOpenBlack(context);
        opencvUtil = new CopencvUtil();

        serviceName = ServiceStopper2.getContextSimpleName(context);
        cropper = new BitmapEdgeScanner(); // 图片剪裁 初始化
        bitmapRecycler = new GameServiceBridge(context, server);
        if (serviceName.equals("ChildWxhlDdzService") || serviceName.equals("Child_TyDdzService")) {
            insetY = 2;
        } else if (serviceName.equals("Child_HnPdkService") || serviceName.equals("Child_DlPdkService") || serviceName.equals("Child_TtDdzService") || serviceName.equals("Child_WxTtDdzService") || serviceName.equals("Child_WlDdzService") || serviceName.equals("Child_WlPdkService") || serviceName.equals("Child_WxJjDdzService")) {
            insetY = 1;
        } else if (serviceName.equals("Child_TcyPdkService") || serviceName.equals("Child_TcyDdzService")) {
            insetY = 0;
            insetX = 2;
        } else if (serviceName.contains("Child_Gg")) {
            insetY = 1;
            insetX = 2;
        } else if (serviceName.contains("Child_Xl") || serviceName.contains("Child_Dtmj")) {
            insetY = 2;
            insetX = 2;
        } else if (serviceName.contains("Child_WxBfDdzHyDdzsanrService") || serviceName.contains("Child_Xdqp")) {
            insetY = 1;
            insetX = 2;
        } else {
            insetY = 3;
        }

        if (serviceName.equals("ChildErDdzService") || serviceName.equals("Child_XlErDdzService") || serviceName.equals("Child_JxqpErDdzService")) {
            isErDdz = true;
        }
        if (serviceName.equals("Child_TtDdzService")) {
            cutColor = 0xebebeb;// 天天出牌背景色
        }
    }

    /**
     * 手牌区域分析剪裁出牌区 返回出牌区Bitmap
     */
    private Bitmap cutPlayedCards(Bitmap param, int blackHeight, int color, Bitmap param2, int offsetX) {
        Bitmap bitmap = null;
        // The first strip is the piece's top band, from x 0 to two pixels short of the right edge
        // and areaHeight * scale tall; it is returned alone when no second row is found.
        bitmap = cropper.cropRect(param, 0, 0, param.getWidth() - 2, (int) (areaHeight * scale));

        // A second row is searched only when the piece is taller than blackHeight and wide enough:
        // wider than minWidth * scale for the two named services, six times that for the rest.
        // Example with scale 1, minWidth 20 and minBlockHeight 100: a 100 by 200 piece passes for
        // the two named services (100 > 20, 200 > 105) but not for others, which need a width
        // above 120.
        if (bitmap != null && ((serviceName.equals("ChildPdkErService") || serviceName.equals("Child_GgPdkService")) ? param.getHeight() > blackHeight && param.getWidth() > minWidth * scale : param.getHeight() > blackHeight && param.getWidth() > minWidth * scale * 6)) {
            // x1 starts at 1 and x2 at 0, so a branch that leaves x2 at 0 skips the second row.
            int x1 = 1, x2 = 0;
            int top = (int) (topOffset * scale);
            if (serviceName.contains("Child_Xl")) {
                // The mask is scanned from y = 130 * scale down, and the contour found there on
                // the top edge supplies the row's left bound and width.
                int dx = (int) (scale * 130);
                Bitmap rectSafe = cropper.cropRect(param2, 0, dx, param2.getWidth() - 2, param2.getHeight());
                int[] arr = findCardRange(rectSafe);
                x1 = arr[0];
                x2 = arr[0] + arr[1];

                rectSafe.recycle();
            } else if (serviceName.contains("Child_Dtmj") || serviceName.contains("Child_Jxqp") || serviceName.contains("Child_Xymj") || serviceName.contains("Child_Hlmj")) {
                // These services keep x1 at 1 and scan only for the right edge.
                x2 = cropper.findRightEdge(param2, color, top);
            } else {
                x1 = cropper.findLeftEdge(param2, color, top);// 去除左边界像素
                x2 = cropper.findRightEdge(param2, color, top);// 去除右边界像素
            }
            System.out.println("第二排：" + x1 + "," + x2 + ",cutW=" + offsetX + ",top=" + top + ",imgw=" + param.getWidth() + ",ingh=" + param.getHeight());
            // x1 must be non-negative and x2 non-zero; the {0, 0} that findCardRange returns when
            // nothing matches therefore yields no second row.
            if (x1 >= 0 && x2 != 0) {
                int w = x2 - x1;// 自动适应宽度
                if (w > (int) (minWidth * scale)) {
                    // k is the right bound with offsetX trimmed, plus 2. Example: x1 10, x2 400
                    // and offsetX 50 give w 390 and k 352, so the row runs from 10 to 352 unless a
                    // condition below keeps the full 400.
                    int k = x2 - offsetX + 2;
                    if (k > 0) {
                        Bitmap rowBitmap;
                        // The full width up to x2 is kept for child_QqHlddzService, when w -
                        // offsetX + 2 is not positive, or when the space right of x2 is at most
                        // minWidth * scale.
                        if (serviceName.equals("child_QqHlddzService") || w - offsetX + 2 <= 0 || param.getWidth() - x2 <= minWidth * scale) {
                            rowBitmap = cropper.cropRect(param, x1, top, x2, (top + (int) (areaHeight * scale)));
                        } else {
                            rowBitmap = cropper.cropRect(param, x1, top, k, (top + (int) (areaHeight * scale)));
                        }
                        // The second row is joined to the right of the first strip, and the row
                        // bitmap goes to the recycler afterwards.
                        bitmap = imageComparer.concatHorizontal(bitmap, rowBitmap);
                        bitmapRecycler.recycleBitmap(rowBitmap);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Converts the mask to grey and finds outer contours; OpenCV treats every non-zero pixel as
     * foreground. A contour counts when its bounding box is wider than 50 * scale and taller than
     * 20 * scale, starts at y 0, and either starts at x 0 or spans the full width. The last such
     * box wins and is returned as {x, width}; with none, {0, 0} is returned.
     */
    private int[] findCardRange(Bitmap param) {
        Mat mat = new Mat();
        Utils.bitmapToMat(param, mat);

        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        int[] min = new int[2];

        // 寻找轮廓
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(mat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);// 直接返回包络的特征点
        // 再查看边缘大小，过滤边缘过小的不可能是牌的内容边框
        if (contours.size() > 0) {
            int j = 0;
            Iterator<MatOfPoint> iterator = contours.iterator();
            while (iterator.hasNext()) {
                MatOfPoint mat2d = iterator.next();
                j += 1;
                Imgproc.moments(mat2d);

                Rect m;
                m = Imgproc.boundingRect(contours.get(j - 1));// 外接矩形
                if (m.width > scale * 50 && m.height > scale * 20 && m.y == 0) {
                    if (m.x == 0 || m.width == param.getWidth()) {
                        min = new int[]{m.x, m.width};
                    }
                }
            }
        }
        mat.release();
        return min;
    }

    /**
     * Stores the geometry and HSV values, then picks cutWidth for the service. Parameter names
     * differ from the fields: topOffset goes to topEdge, topOffset2 to topOffset, and cropRight,
     * cropTop and cropBottom to cropWidth, cropY and cropHeight. hsv is stored by reference and
     * needs at least seven entries, since processFrame reads indexes 0 to 6.
     */
    public void setParams(double scaleRatio, double baseScaleRatio, float leftOffset, float rightOffset, float bottomOffset, float topOffset, float cropRight, float cropTop, float cropBottom, float areaHeight, float minWidth, float minBlockW, float minBlockH, float topOffset2, int[] hsv) {
        scale = scaleRatio;
        baseScale = baseScaleRatio;
        leftEdge = leftOffset;
        rightEdge = rightOffset;
        this.bottomEdge = bottomOffset;
        this.topEdge = topOffset;
        cropWidth = cropRight;
        cropY = cropTop;
        cropHeight = cropBottom;
        this.areaHeight = areaHeight;
        this.minWidth = minWidth;
        minBlockWidth = minBlockW;
        minBlockHeight = minBlockH;
        this.topOffset = topOffset2;
        hsvParams = hsv;

        System.out.println("ThsgReadT_pdks=" + "virH=" + scale);

        // The branches are tried in order, so earlier or narrower names win: Child_WlPdkService
        // gets 58 * scale before the broader Child_Wl branch could give 74 * scale. A name that
        // matches no branch leaves cutWidth unchanged. Example: scale 1.5 with 64 gives (int) 96.0
        // = 96.
        if (serviceName.equals("child_QqHlddzService")) {
            cutWidth = (int) (45 * scale);
        } else if (serviceName.equals("Child_JxqpPdkService") || serviceName.contains("Child_WlPdkService")) {
            cutWidth = (int) (58 * scale);
        } else if (serviceName.contains("Child_Xl") || serviceName.equals("Child_WxTtDdzService")) {
            cutWidth = (int) (50 * scale);
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            cutWidth = (int) (54 * scale);
        } else if (serviceName.equals("Child_TtDdzService") || serviceName.equals("Child_WxJjDdzService")) {
            cutWidth = (int) (42 * scale);
        } else if (serviceName.contains("Child_Wl") || serviceName.contains("Child_Xymj") || serviceName.contains("Child_Jxqp")) {
            cutWidth = (int) (74 * scale);
        } else if (serviceName.contains("ChildDdz") || serviceName.contains("ChildSdDdz") || serviceName.contains("ChildHlDdz") || serviceName.contains("ChildLzDdz")) {
            cutWidth = (int) (64 * scale);
        } else if (serviceName.contains("Child_DlPdk")) {
            cutWidth = (int) (32 * scale);
        } else if (serviceName.contains("Child_Tcy")) {
            cutWidth = (int) (47 * scale);
        } else if (serviceName.contains("Child_GgDdz")) {
            cutWidth = (int) (55 * scale);
        } else if (serviceName.contains("ChildErDdzService") || serviceName.contains("Child_Hlmj")) {
            cutWidth = (int) (60 * scale);
        } else if (serviceName.contains("Child_Dtmj")) {
            cutWidth = (int) (44 * scale);
        } else if (serviceName.contains("Child_WxBfDdzHyDdzsanrService")) {
            cutWidth = (int) (40 * scale);
        } else if (serviceName.contains("Child_XdqpDdzService")) {
            cutWidth = (int) (45 * scale);
        }


    }

    /**
     * 截取出牌区域并查找牌
     */
    public void processFrame(Bitmap inBit, float param2, float param, float param3, String param4) {
        long start = System.currentTimeMillis();
        // 过滤黑屏区域
        if (displayMode == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
            // With black-border filtering on and a border known, the frame is first cut using
            // blackArea[0] and blackArea[3] as horizontal bounds, and all later steps work on the
            // cut frame.
            inBit = cropper.cropRectSafe(inBit, blackArea[0], 0, blackArea[3], inBit.getHeight());
        }


        Bitmap cropByRatio;

        // ChildPdkErService passes the ratios to cropByRatio in a different order from every other
        // service.
        if (serviceName.equals("ChildPdkErService")) {
            cropByRatio = cropper.cropByRatio(inBit, 0, param2, param3, param);
        } else {
            cropByRatio = cropper.cropByRatio(inBit, param3, param2, 0, param);
        }
        Mat mat = MatBitmapConverter.toMat(cropByRatio); // Bitmap -> Mat
        Mat mat2 = new Mat();
        // HSV 过滤出牌区域
        if (param4.equals("out")) {
            if (serviceName.equals("child_QqHlddzService")) {
                opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6]);
            } else if (serviceName.contains("Child_XymjDdz")) {
                opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1400);
            } else if (serviceName.contains("Child_Jxqp") || serviceName.contains("Child_Xdqp")) {
                opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1400);
            } else {
                opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6]);
            }
        }
        if (mat2.cols() > 0 && mat2.rows() > 0) {
            // 查找可能的方块
            detectCards(mat2, cropByRatio, param4);
        }
        cropByRatio.recycle();
        mat.release();
    }


    /**
     * 内容 查找牌
     */
    public void detectCards(Mat param, Bitmap param2, String param3) {
        long start = System.currentTimeMillis();
        try {

            Mat mat = new Mat();
            // Colour copy of the cropped frame, from which the card pictures are cut; the mask
            // only decides where to cut.
            Utils.bitmapToMat(param2, mat);// Bitmap 转 Mat
            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
            Mat mat2 = new Mat();

            // RETR_EXTERNAL keeps only outer contours, so shapes nested inside a card are not
            // counted on their own.
            Imgproc.findContours(param, contours, mat2, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);// 查找轮廓
            if (contours.size() > 0) {

                // Contours whose zeroth moment (area) is 1300 pixels or less are skipped; this
                // limit is not scaled.
                double areaTh = 1300;
                Iterator<MatOfPoint> iterator = contours.iterator();
                int index = 0;//查找个数
                while (iterator.hasNext()) {
                    MatOfPoint mat2d = iterator.next();
                    index++;
                    boolean isValid = false;
                    Moments contourMoments = Imgproc.moments(mat2d);// 轮廓矩
                    if (contourMoments.m00 > areaTh) {
                        // 重心的x坐标
                        int wb = (int) (contourMoments.m10 / contourMoments.m00);

                        // index counts contours from 1, so index - 1 is the current contour.
                        Rect m = Imgproc.boundingRect(contours.get(index - 1));
                        // Only "out" pieces can be valid, and only when the box is larger than 50
                        // * scale by 65 * scale.
                        if (param3.equals("out") && (m.width > scale * 50 && m.height > scale * 65)) {
                            //宽度和高度、满足任何一个
                            if (
                                    m.width > (minBlockWidth * scale)
                                            &&
                                            m.height > (minBlockHeight * scale)
                            ) {

                                // This first result is then fed into the per-service test below,
                                // where it is ORed with a size window for that service.
                                isValid = true;
                            }
                            // The names are tested in order; each branch accepts a box inside its
                            // width and height window (height capped too) or one that passed the
                            // minBlock test. DlPdk and WxJjDdz use 70/85/155, the HnPdk, TtDdz,
                            // WxTtDdz and TcyDdz group uses 60/80/155, and names matching nothing
                            // use 85/114/160. Example for Child_TyDdzService at scale 1: an 80 by
                            // 120 box passes, since its width is over 70 and its height lies
                            // between 100 and 155.
                            isValid = !(serviceName.contains("Child_DlPdkService") || serviceName.contains("Child_WxJjDdzService")) ?
                                    (!(serviceName.contains("Child_HnPdkService") || serviceName.contains("Child_TtDdzService") || serviceName.contains("Child_WxTtDdzService") || serviceName.contains("Child_TcyDdzService")) ?
                                            serviceName.contains("child_QqHlddzService") ? (
                                                    (m.width > scale * 60 && m.height > scale * 80 && m.height < scale * 150)
                                                            ||
                                                            isValid)
                                                    : serviceName.contains("Child_TyDdzService") ?
                                                    (
                                                            (m.width > scale * 70 && m.height > scale * 100 && m.height < scale * 155)
                                                                    ||
                                                                    isValid
                                                    )
                                                    : serviceName.contains("Child_Xl") ?
                                                    (
                                                            (m.width > scale * 70 && m.height > scale * 95 && m.height < scale * 150)
                                                                    ||
                                                                    isValid

                                                    )
                                                    : serviceName.contains("Child_WlDdzService") ?
                                                    (
                                                            (m.width > scale * 95 && m.height > scale * 130 && m.height < scale * 160)
                                                                    ||
                                                                    isValid

                                                    )
                                                    : serviceName.contains("Child_GgPdkService") ?
                                                    (
                                                            (m.width > scale * 60 && m.height > scale * 75 && m.height < scale * 155)
                                                                    ||
                                                                    isValid
                                                    )
                                                    : serviceName.contains("Child_Dtmj") ?
                                                    (
                                                            (m.width > scale * 75 && m.height > scale * 114 && m.height < scale * 146)
                                                                    ||
                                                                    isValid
                                                    )
                                                    : (serviceName.contains("Child_Xymj") || serviceName.contains("Child_Jxqp")) ?
                                                    (
                                                            (m.width > scale * 100 && m.height > scale * 130 && m.height < scale * 165)
                                                                    ||
                                                                    isValid
                                                    )

                                                    : serviceName.contains("Child_Wbhld") ?
                                                    (
                                                            (m.width > scale * 110 && m.height > scale * 120 && m.height < scale * 150)
                                                                    ||
                                                                    isValid
                                                    )
                                                    : serviceName.contains("Child_WxBfDdzHyDdzsanrService") ?
                                                    (
                                                            (m.width > scale * 80 && m.height > scale * 100 && m.height < scale * 150)
                                                                    ||
                                                                    isValid

                                                    )
                                                    : serviceName.contains("Child_XdqpDdzService") ?
                                                    (
                                                            (m.width > scale * 75 && m.height > scale * 110 && m.height < scale * 150)
                                                                    ||
                                                                    isValid
                                                    )
                                                    :
                                                    (
                                                            (m.width > scale * 85 && m.height > scale * 114 && m.height < scale * 160)
                                                                    ||
                                                                    isValid
                                                    )
                                            : ((m.width > scale * 60 && m.height > scale * 80 && m.height < scale * 155) || isValid)
                                    ) : (((m.width > scale * 70 && m.height > scale * 85 && m.height < scale * 155) || isValid));

                        }
                        if (isValid) {
                            // 内缩
                            int yi = (int) (insetY * scale);
                            int xi = (int) (insetX * scale);
                            int inlayX = m.x + xi;
                            int inlayY = m.y + yi;
                            int inlayW = m.width - xi;
                            int inlayH = m.height - yi;

                            {
                                Rect rect = new Rect(inlayX,// 左顶点x坐标
                                        inlayY, // 左顶点y坐标
                                        inlayW, // 宽
                                        inlayH);// 高
                                // 注意，ROI从原图截出，则处理完ROI即结束了，本质并不是改变原图的局部，要去掉原图中的内容需要复制
                                Mat mat1 = new Mat(mat, rect);// 截取原图上的
                                // The same rectangle on the mask gives the card's mask piece, so
                                // the colour and mask pieces stay aligned in collectCards.
                                Mat roi = new Mat(param, rect);// 获取mask
                                // wb is the contour's centroid x from m10/m00. With cols() at 1080,
                                // centroids above 600 (1080/1.8) go to "right" and those below 450
                                // (1080/2.4) go to "left". The band between goes to "pop" only for
                                // two-player services; otherwise it is dropped.
                                String s = wb > (param.cols() / 1.8) ? "right" : (wb < param.cols() / 2.4) ? "left" : isErDdz ? "pop" : "";
                                if (!s.equals("")) {
                                    collectCards(mat1, s, roi);
                                }
                                // mat1 is released once collectCards has returned.
                                mat1.release();
                            }

                        }
                    }
                }
            }
            // The mask and bitmap passed in end with release() and recycleBitmap here. Callers should
            // not use them after this call.
            mat.release();
            mat2.release();
            param.release();
            bitmapRecycler.recycleBitmap(param2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one card's colour piece and mask piece from detectCards together with its side, and
     * keeps the per-side last piece and stable count that decide whether a cut is enqueued.
     */
    public void collectCards(Mat param, String param3, Mat param2) {
        // The right-side trim happens only when cutWidth was set for this service and more than 10
        // of cols() would remain. With cutWidth 0 the piece is used whole.
        if (cutWidth > 0 && param.cols() - cutWidth > 10) {// cutWidth用于去除右侧多余部分
            // For Child_Wl services, pieces narrower than 100 * scale are kept whole.
            boolean flag = true;
            if (serviceName.contains("Child_Wl")) {
                if (param.cols() < scale * 100) {
                    flag = false;
                }
            }
            if (serviceName.equals("Child_XdqpDdzService")) {
                // For Child_XdqpDdzService cutWidth is reset on every call: 20 * scale when the
                // piece is wider than 400 * scale and baseScale equals scale, otherwise 45 *
                // scale. The new value stays in the field and is also used by cutPlayedCards.
                if (param.cols() > (scale * 400) && baseScale == scale) {
                    cutWidth = (int) (20 * scale);
                } else {
                    cutWidth = (int) (45 * scale);
                }
            }

            if (flag) {
                Rect rect = new Rect(0,// 左顶点x坐标
                        0, // 左顶点y坐标
                        param.cols() - cutWidth, // 宽
                        param.rows());// 高
                Mat mat = new Mat(param, rect);
                // The mask is cut by the same rectangle, so both pieces keep the same width.
                param2 = new Mat(param2, rect);

                param = mat;
            }
        }
        // Both pieces become RGB565 bitmaps; mBitmap is compared and cut, while bitmap (the mask)
        // drives the edge scans.
        Bitmap mBitmap = MatBitmapConverter.toBitmapRgb565(param);
        Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(param2);
        double similarity = 0;
        // Pieces 10 pixels wide or less are skipped entirely.
        if (mBitmap.getWidth() > 10) {
            if (param3.equals("left")) {

                // The first piece on a side is stored with similarity left at 0, so it is never
                // cut on that frame.
                if (lastLeft != null) {
                    similarity = imageComparer.similarityExact(mBitmap, lastLeft);
                    if (similarity < similarityThreshold) {

                        lastLeft = mBitmap;
                        leftStableCount = 0;
                    } else {
                        leftStableCount++;
                    }
                } else {
                    lastLeft = mBitmap;
                    leftStableCount = 0;
                }
            }
            if (param3.equals("right")) {

                if (lastRight != null) {
                    similarity = imageComparer.similarityExact(mBitmap, lastRight);
                    if (similarity < similarityThreshold) {

                        lastRight = mBitmap;
                        rightStableCount = 0;
                    } else {
                        rightStableCount++;
                    }
                } else {
                    lastRight = mBitmap;
                    rightStableCount = 0;
                }
            }
            if (param3.equals("pop")) {

                if (lastPop != null) {
                    similarity = imageComparer.similarityExact(mBitmap, lastPop);
                    if (similarity < similarityThreshold) {

                        lastPop = mBitmap;
                        popStableCount = 0;
                    } else {
                        popStableCount++;
                    }
                } else {
                    lastPop = mBitmap;
                    popStableCount = 0;
                }
            }

            // Only pieces more than 0.8 similar to the stored one are cut. Trace: the first frame
            // is stored, gives 0 and is skipped; a nearly equal second frame gives at least
            // 0.9999, count 1, and is cut; a changed frame at 0.95 replaces the stored piece,
            // count 0, and is cut; one at 0.5 replaces it but is skipped.
            if (similarity > 0.8) {

                // blackHeight is (minBlockHeight + 5) * scale, and the mask bitmap is the source
                // for the edge scans.
                Bitmap cutPlayedBit = cutPlayedCards(mBitmap, (int) ((minBlockHeight + 5) * scale), cutColor, bitmap, cutWidth);
                if (cutPlayedBit != null) {
                    if (param3.equals("left")) {// stableCount 是连续相同画面的次数，小于20时才入队
                        if (leftStableCount < 20) {
                            leftQueue.offer(cutPlayedBit);
                        }

                    }
                    if (param3.equals("right")) {
                        if (rightStableCount < 20) {
                            rightQueue.offer(cutPlayedBit);
                        }
                    }

                    if (param3.equals("pop")) {
                        if (popStableCount < 20) {
                            popQueue.offer(cutPlayedBit);
                        }
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }
            // The mask bitmap is recycled here; mBitmap is not, since it may be held in lastLeft,
            // lastRight or lastPop.
            bitmap.recycle();
        }
    }

    /**
     * Sets the loop flag for run() and points blackArea at the shared MyApp.valuesX array, so
     * later changes to that array are seen by processFrame. Setting the flag to false ends run()
     * after its current pass.
     */
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
        blackArea = MyApp.valuesX;
        Log.e(tag, "isLandscape=" + isLandscape + ",black_area=" + blackArea[0]);

    }

    @Override
    public void run() {
        // Each pass sleeps 35 ms and then handles at most one frame.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (isLandscape) {

                long start = System.currentTimeMillis();
                Thread.sleep(35);

                Bitmap cropBitmap = null;
                if (outQueue.size() > 0) {
                    // The size is checked again inside the lock because the queue may change
                    // between the first check and entering the lock.
                    synchronized (outQueue) {
                        // 读取上一张
                        if (outQueue.size() > 0) {
                            // The frame is peeked, processed, and only then polled and recycled,
                            // all while holding the lock; exceptions from processFrame are caught
                            // so that the poll and recycle still happen.
                            cropBitmap = outQueue.peek();
                            try {
                                processFrame(cropBitmap, cropY, cropHeight, cropWidth, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            outQueue.poll();
                            bitmapRecycler.recycleBitmap(cropBitmap);

                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception that escapes the loop, such as an interrupt during sleep, is printed
            // and ends the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
