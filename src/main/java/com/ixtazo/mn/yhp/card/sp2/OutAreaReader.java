/*
 * Runs on a background thread, taking full-screen frames from a shared queue, isolating the play
 * area and pushing crops of card blocks that stay unchanged into three output queues. run polls
 * the input queue and hands each frame to processFrame, which crops by configured ratios, builds a
 * native HSV mask and splits it into up to three sub-regions ("left", "right", "pop"). cropRegion
 * passes each sub-region to scanContours, which keeps large contours and hands them to
 * checkRegion. checkRegion counts how many consecutive frames a crop stays the same and, once
 * stable, stitches an optional second row via mergeSecondRow before queueing. setConfig must run
 * first because a zero scale blocks all work, and setLandscape(true) must be set before the thread
 * starts to keep the loop alive.
 */
package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * @Description: 提取扑克区域
 */
public class OutAreaReader implements Runnable {

    private CopencvUtil nativeUtil;
    /**
     * Horizontal trim used only when orientation is 1: index 0 is passed as the left edge and
     * index 3 as the third cropRectSafe argument; nothing in this class writes it.
     */
    protected int[] cropMargins = new int[4];

    private String logTag = "截取出牌区域线程";
    private String serviceName = "";
    private boolean landscape = false;
    private ImageComparator imageMatcher;
    private BitmapEdgeScanner bitmapCropper;
    private CardBean regionConfig;
    /**
     * The four queues are static, so every instance shares the same BitmapQueues instances;
     * sourceFrames is the input and the other three receive stitched crops for the left, right and
     * pop positions.
     */
    private static Queue<Bitmap> sourceFrames = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftFrames = BitmapQueues.leftQueue; //截取的图
    private static Queue<Bitmap> rightFrames = BitmapQueues.rightQueue; //剪裁右侧的图
    private static Queue<Bitmap> popFrames = BitmapQueues.popQueue;

    private int[] hsvRange;
    /**
     * Zero until setConfig runs; run skips all processing while it is zero, and every pixel size
     * below is a configured value multiplied by it.
     */
    private double scale = 0;
    private float cropX = 0;
    private float cropWidth = 0;
    private float cropY = 0;
    private float cropHeight = 0;
    private float popThreshold = 0;
    private float laneGap = 0; //两排间隔
    private float cardWidth = 0; //牌宽度
    private float cardHeight = 0; //牌高度
    private float cardSpacing = 0; //牌与牌间距
    private int sliceHeight = 0; //只需要截取高度
    private int overlapHeight = 0; //截取重叠高度
    private float laneOffset = 0; //空余宽度;

    /**
     * A similarity at or above this counts as the same picture as the previous crop and extends
     * the streak; anything lower resets it.
     */
    private double matchThreshold = 0.9996;

    private int frameMarker = 15131875; //对比基准数值，自己设置，即当图片右下角颜色值。
    private int rightCropWidth = 0; //右侧剪裁宽度
    /**
     * Last reference bitmap and count of identical consecutive crops for each position;
     * checkRegion compares against the bitmap and queues only while the count is in a middle band,
     * and processFrame and scanContours zero the counts when nothing is found.
     */
    private Bitmap lastLeftFrame = null;
    private int leftStreak = 0;
    private Bitmap lastRightFrame = null;
    private int rightStreak = 0;
    private Bitmap lastPopFrame = null;
    private int popStreak = 0;
    private boolean dualLane = false; //两排判断
    private int cropTopOffset = 0; //上边距
    private int orientation = 0; //横竖屏

    public OutAreaReader(Context context, Service service) {
        regionConfig = new CardBean();
        imageMatcher = new ImageComparator();
        // A value of 1 enables the margin crop in processFrame.
        orientation = UpdatePrefs.getOpenBlack(context);
        nativeUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();

        // This service uses a different marker value for the second-row edge search in
        // mergeSecondRow.
        if (serviceName.equals("Child_TtDdzService")) {
            frameMarker = 15461355;
        }
    }

    /**
     * 截取第二排数据，并且添加到第一排末尾排。
     *
     * @param sourceBitmap 第一排截取下来的数据
     * @param sliceStartY  截取第二排截取Y位置
     * @param markerY      对比基准数值，自己设置，即当图片右下角颜色值。
     * @param frameBitmap  第二排完整截图
     * @param edgeSkip     第二排最右边向左跳过，抗锯齿黑点问题
     */
    private Bitmap mergeSecondRow(final Bitmap sourceBitmap,
                                  final int sliceStartY,
                                  final int markerY, final Bitmap frameBitmap,
                                  final int edgeSkip) {

        // The first row is cut from the top of the crop down to sliceHeight, two columns short of
        // the full width; if this returns null, it is returned at once and no stitching is tried.
        Bitmap stitchedBitmap = bitmapCropper.cropRect(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 2, sliceHeight);

        /**
         * 以下是底部多截取部分数据，判断是否需要拼接
         */
        if (stitchedBitmap == null) {
            return stitchedBitmap;
        }

        try {

            // Two lanes are assumed when the crop extends below the second-row start and is wider
            // than six cards (scale 2 and card width 40 need more than 480 px). Otherwise a
            // spacing of more than 1 px appends the strip just under the first row instead.
            boolean dualCondition = (sourceBitmap.getHeight() > sliceStartY) && (sourceBitmap.getWidth() > cardWidth * scale * 6);
            boolean singleCondition = overlapHeight > 1;

            if (dualCondition) {

                // Top of the second row, taken from the configured lane offset; for example
                // laneOffset 60 at scale 2 gives 120.
                int sourceY = (int) (laneOffset * scale);

                // Both edges are searched for the marker value in the mask bitmap, not in the
                // colour crop, along row sourceY.
                int rowX = bitmapCropper.findLeftEdge(frameBitmap, markerY, sourceY);
                int rowY = bitmapCropper.findRightEdge(frameBitmap, markerY, sourceY);

                if (serviceName.contains("Child_Wl")) {
                    // For these services the left edge from the search is replaced with column 1.
                    rowX = 1;
                }

                System.out.println("第二排：" + rowX + "," + rowY + "," + sourceY + ",imgw=" + sourceBitmap.getWidth() + ",ingh=" +
                        sourceBitmap.getHeight() + ",h=" + sliceHeight);

                // The second row is taken only when both edges were found and they span more than
                // one card width, so a narrow fragment is not appended.
                if ((rowX >= 0) && (rowY != 0)) {
                    int edgeDiff = rowY - rowX;
                    int cardDiff = (int) (cardWidth * scale);
                    if (edgeDiff > cardDiff) {
                        // The right edge is moved left by edgeSkip minus 2; if that would pass the
                        // left edge, only 2 px are trimmed. For example rowX 10, rowY 400 and
                        // edgeSkip 30 give 372 and a width of 362.
                        int adjustedRowY = rowY - edgeSkip + 2;
                        if ((adjustedRowY - rowX) < 0) {
                            adjustedRowY = rowY - 2;
                        }

                        // Rows left below the second row; height 260, sourceY 120 and sliceHeight
                        // 100 leave 40, while zero or less skips the append because the crop would
                        // run past the bottom.
                        int rightRecoveryOffset = (sourceBitmap.getHeight() - (sliceHeight + sourceY));
                        int rectWidth = adjustedRowY - rowX;
                        boolean sizeValid = (rectWidth > 0 && rightRecoveryOffset > 0);
                        if (sizeValid) {

                            Bitmap rightBitmap = bitmapCropper.cropRect(sourceBitmap, rowX,
                                    sourceY, adjustedRowY, sourceY + sliceHeight);

                            // The second row is joined to the right of the first, and its
                            // temporary bitmap is freed.
                            stitchedBitmap = this.imageMatcher.concatHorizontal(stitchedBitmap, rightBitmap);
                            this.imageMatcher.recycleBitmap(rightBitmap);

                        }
                    }
                }
            } else if (singleCondition) {

                // Single-lane case: the strip starts 3*scale px above the bottom of the first row
                // and extends overlapHeight below it, across the full width, and is appended
                // horizontally.
                Bitmap secondBitmap = bitmapCropper.cropRect(sourceBitmap, 0,
                        (sliceHeight - (int) (scale * 3)),  //倒数3个像素
                        sourceBitmap.getWidth(),
                        (sliceHeight + overlapHeight));

                stitchedBitmap = this.imageMatcher.concatHorizontal(stitchedBitmap, secondBitmap);
                this.imageMatcher.recycleBitmap(secondBitmap);

            }
        } catch (Exception e) {
            // On any failure the first row, alone or as far as it was already extended, is still
            // returned.
            e.printStackTrace();
        }
        return stitchedBitmap;
    }

    /**
     * 手动裁剪，中间牌照
     */
    private void cropRegion(String position, Mat matFrame, Mat rgbFrame, int startX, int startY, int width, int height) {

        try {
            // When the region reaches or passes the right edge of the mask, its width is cut by
            // one column before the Rect is built.
            int startXAligned = startX + width;
            int adjustedWidth;

            if (startXAligned >= matFrame.cols()) { //超出屏幕
                adjustedWidth = width - 1;
            } else {
                adjustedWidth = width;
            }

            // 裁剪区域（矩形）
            Rect selected_DL = new Rect(startX, startY, adjustedWidth, height);

            // 对图像特定区域进行操作
            Mat matFrame_selected = new Mat(matFrame, selected_DL);
            // Both submats use the same Rect, so a contour found in the mask maps to the same
            // pixels in the colour image.
            Mat rgbFrame_selected = new Mat(rgbFrame, selected_DL);

            // scanContours also releases these submats before the releases below.
            this.scanContours(matFrame_selected, rgbFrame_selected, position);

            // 释放资源
            matFrame_selected.release();
            rgbFrame_selected.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HSV数值对比
     */
    public void processFrame(Bitmap bitmap, float hsvTop, float hsvRow, float cropLeft, float cropTop, String extractLeft) {

        long startTime = System.currentTimeMillis();

        Bitmap emptyAreaArbitrarily = null;

        // In orientation 1 with a left margin set (here or in MyApp.valuesX[2]), the frame is
        // first trimmed horizontally; otherwise the whole frame is used.
        if (orientation == 1 && (cropMargins[0] > 0 || MyApp.valuesX[2] > 0)) {
            emptyAreaArbitrarily = bitmapCropper.cropRectSafe(bitmap, cropMargins[0], 0, cropMargins[3], bitmap.getHeight());
        } else {
            emptyAreaArbitrarily = bitmap;
        }

        /*将全屏幕图片裁切成小块区域*/
        Bitmap bitmapA = bitmapCropper.cropByRatioAlt(emptyAreaArbitrarily, cropLeft, hsvTop, cropTop, hsvRow);

        /*Bitmap to Matrix*/
        Mat matA = MatBitmapConverter.toMat(bitmapA);

        // Receives the native HSV mask; it stays empty when extractLeft is not "out", which leads
        // to the reset branch below.
        Mat mat5 = new Mat();

        /*本地库按HSV范围处理*/
        if (extractLeft.equals("out")) {
            // hsvRange needs at least seven entries, so setConfig must already have run; the last
            // argument is a fixed constant passed through.
            nativeUtil.jniImageOutHsvCom(matA.getNativeObjAddr(), mat5.getNativeObjAddr(), hsvRange[0],
                    hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1450);
        }

        //matA是处理好数据RGB图片,c与i是图片宽高
        if (mat5.cols() > 0 && mat5.rows() > 0) {
            int matWidth = matA.cols();
            int matHeight = matA.rows();

            // Each of the three CardBean arrays defines one sub-region: index 0 enables it, 1 and
            // 2 divide the size to give start X and Y, 3 gives the width and 4 the height, and 0
            // in 1, 2 or 4 means start at 0 or run to the bottom. A 900x300 mask with {1,0,3,2,0}
            // gives x 0, y 100, width 450, height 200.
            if (regionConfig.getCardFrame()[0] == 1) {

                int startX = 0;
                if (regionConfig.getCardFrame()[1] > 0) {
                    startX = (int) (matWidth / regionConfig.getCardFrame()[1]);
                }

                int startY = 0;
                if (regionConfig.getCardFrame()[2] > 0) {
                    startY = (int) (matHeight / regionConfig.getCardFrame()[2]);
                }

                int cropWidth = (int) (matWidth / regionConfig.getCardFrame()[3]);
                int cropHeight = matHeight - startY;
                if (regionConfig.getCardFrame()[4] > 0) {
                    cropHeight = (int) (matHeight / regionConfig.getCardFrame()[4]);
                }

                cropRegion("left", mat5, matA, startX, startY, cropWidth, cropHeight);

            }

            // The right-hand region follows the same rule.
            if (regionConfig.getCardShade()[0] == 1) {

                int startX = 0;
                if (regionConfig.getCardShade()[1] > 0) {
                    startX = (int) (matWidth / regionConfig.getCardShade()[1]);
                }

                int startY = 0;
                if (regionConfig.getCardShade()[2] > 0) {
                    startY = (int) (matHeight / regionConfig.getCardShade()[2]);
                }

                int cropWidth = (int) (matWidth / regionConfig.getCardShade()[3]);
                int cropHeight = matHeight - startY;
                if (regionConfig.getCardShade()[4] > 0) {
                    cropHeight = (int) (matHeight / regionConfig.getCardShade()[4]);
                }

                cropRegion("right", mat5, matA, startX, startY, cropWidth, cropHeight);

            }

            // The pop region follows the same rule.
            if (regionConfig.getCardCorner()[0] == 1) {
                int startX = 0;
                if (regionConfig.getCardCorner()[1] > 0) {
                    startX = (int) (matWidth / regionConfig.getCardCorner()[1]);
                }

                int startY = 0;
                if (regionConfig.getCardCorner()[2] > 0) {
                    startY = (int) (matHeight / regionConfig.getCardCorner()[2]);
                }

                int cropWidth = (int) (matWidth / regionConfig.getCardCorner()[3]);
                int cropHeight = matHeight - startY;
                if (regionConfig.getCardCorner()[4] > 0) {
                    cropHeight = (int) (matHeight / regionConfig.getCardCorner()[4]);
                }

                cropRegion("pop", mat5, matA, startX, startY, cropWidth, cropHeight);
            }
        } else {
            // An empty mask means no cards in this frame, so all three streaks restart.
            leftStreak = 0;
            rightStreak = 0;
            popStreak = 0;
        }

        // Only the ratio crop and the two Mats are freed here; run recycles the input bitmap after
        // this returns.
        bitmapA.recycle();
        matA.release();
        mat5.release();
    }

    /**
     * 参数配置
     */
    public void setConfig(SkillLayout regionConfig) {
        // Copies the layout into regionConfig and caches the values the worker reads; sliceHeight
        // and overlapHeight are card height and spacing in pixels, e.g. 50 and 6 at scale 2 give
        // 100 and 12.
        this.regionConfig.applyConfig(regionConfig);
        this.scale = this.regionConfig.getBitmapInfo()[2];

        this.hsvRange = this.regionConfig.getOutArrHsv();
        this.cropX = this.regionConfig.getOutArea()[0];
        this.cropY = this.regionConfig.getOutArea()[1];
        this.cropWidth = this.regionConfig.getOutArea()[2];
        this.cropHeight = this.regionConfig.getOutArea()[3];
        this.popThreshold = this.regionConfig.getOutArea()[6];
        this.laneGap = this.regionConfig.getTwoOutArea()[1];
        this.cardHeight = this.regionConfig.getCardHeight();
        this.cardWidth = this.regionConfig.getCardWidth();
        this.cardSpacing = this.regionConfig.getRatio();
        this.sliceHeight = (int) (this.cardHeight * this.scale);
        this.overlapHeight = (int) (this.cardSpacing * this.scale);
        if (this.regionConfig.getPlayerInfo()[1] == 1) {
            dualLane = true;
        }

        // Width trimmed from the right of each crop in checkRegion, also passed as edgeSkip to
        // mergeSecondRow.
        this.rightCropWidth = (int) (this.regionConfig.getCardInfo()[4] * this.scale);

        // Rows dropped from the top of each contour box in scanContours, before scaling.
        cropTopOffset = this.regionConfig.getCardInfo()[5]; //顶部截取值
        laneOffset = this.regionConfig.getTwoOutArea()[2]; //空余宽度
    }

    /**
     * 检查扑克背景区域，确保包含有效的牌数据
     */
    public void checkRegion(Mat matA, String position, Mat rgbBackground) {

        // The right trim is applied only if what remains is still wider than one card and wider
        // than 20*scale px; otherwise the crop keeps its full width.
        if (rightCropWidth > 0) { //去掉右侧剪裁宽度
            if ((matA.cols() - rightCropWidth > cardWidth * scale)  //剩余宽度要大于一张牌
                    && (matA.cols() - rightCropWidth > scale * 20)) { //一张牌最少要多大
                Rect roi = new Rect(0, 0, matA.cols() - rightCropWidth, matA.rows());
                matA = new Mat(matA, roi);
            }
        }

        // As scanContours passes them, matA here is the colour crop and rgbBackground the filled
        // mask crop; mergeSecondRow searches the mask bitmap for edges.
        Bitmap bitmapA = MatBitmapConverter.toBitmapRgb565(matA);
        Bitmap frameBitmap = MatBitmapConverter.toBitmapRgb565(rgbBackground);
        // Stays 0.01 when there is no previous frame, so a first sighting is never stitched or
        // queued.
        double compareRow = 0.01;
        // Crops no wider than 12 px or shorter than one card are ignored and leave the streaks
        // unchanged.
        if ((bitmapA.getWidth() > 12) && (bitmapA.getHeight() >= sliceHeight)) {
            boolean isLeft = position.equals("left");
            boolean isRight = position.equals("right");
            boolean isPop = position.equals("pop");

            if (isLeft) { //对比优先，计时为是否重复
                // The comparison runs only when a previous frame exists; no previous frame or a
                // similarity below matchThreshold sets the count back to 0, and the new crop
                // always becomes the reference.
                if (lastLeftFrame == null || ((compareRow = imageMatcher.similarityExact(bitmapA, lastLeftFrame)) < matchThreshold)) {
                    leftStreak = 0;
                } else {
                    leftStreak++;
                }
                lastLeftFrame = bitmapA;

            } else if (isRight) {
                if (lastRightFrame == null || ((compareRow = imageMatcher.similarityExact(bitmapA, lastRightFrame)) < matchThreshold)) {
                    rightStreak = 0;
                } else {
                    rightStreak++;
                }
                lastRightFrame = bitmapA;
            } else if (isPop) {
                if (lastPopFrame == null || ((compareRow = imageMatcher.similarityExact(bitmapA, lastPopFrame)) < matchThreshold)) {
                    popStreak = 0;
                } else {
                    popStreak++;
                }
                lastPopFrame = bitmapA;
            }

            // Stitching happens when the crop resembles the previous one, but the result is queued
            // only while the streak is above threshold and below 13: with threshold 1 the same
            // cards are offered at each check with streak 2 through 12, and not again until they
            // change.
            if (compareRow > 0.8) {
                // The second row starts five units below laneGap, scaled: laneGap 40 at scale 2
                // gives 90.
                Bitmap stitchedBitmap = mergeSecondRow(bitmapA, (int) ((laneGap + 5) * scale), frameMarker, frameBitmap, rightCropWidth);

                int threshold = 1;
                // For this service a result narrower than 40*scale px lowers the threshold to 0,
                // so it is queued from streak 1.
                if (serviceName.contains("Child_Bbmj_SkService") && stitchedBitmap != null && stitchedBitmap.getWidth() < (scale * 40)) {
                    threshold = 0;
                }

                if (stitchedBitmap != null) {
                    if (position.equals("left")) {
                        if (leftStreak < 13 && leftStreak > threshold) {
                            Queue<Bitmap> targetQueue = leftFrames;
                            targetQueue.offer(stitchedBitmap);
                        }
                    } else if (position.equals("right")) {
                        if (rightStreak < 13 && rightStreak > threshold) {
                            Queue<Bitmap> targetQueue = rightFrames;
                            targetQueue.offer(stitchedBitmap);
                        }
                    } else if (position.equals("pop")) {
                        if (popStreak < 13 && popStreak > threshold) {
                            Queue<Bitmap> targetQueue = popFrames;
                            targetQueue.offer(stitchedBitmap);
                        }
                    }
                }
            }

            // Only the mask bitmap is freed; bitmapA is kept as the reference for the next
            // comparison.
            frameBitmap.recycle();
        }
    }

    /**
     * Finds outer contours in the mask region, treats each large one as a block of played cards,
     * cuts the same box from the colour region and passes it to checkRegion; releases both inputs,
     * and clears this position's streak when no contour exists.
     */
    public void scanContours(Mat matA, Mat rgbBackground, String position) {
        try {
            long startTime = System.currentTimeMillis();

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            // 外轮廓，简单链式近似
            Imgproc.findContours(matA, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {

                int index = 0;
                for (MatOfPoint contour : contours) {
                    index++;
                    // m00 of the contour moments is its enclosed area; anything up to 1300 px is
                    // skipped as noise, whatever the scale.
                    double area = Imgproc.moments(contour).m00;

                    if (area > 1300) {
                        int index1 = index - 1;
                        Rect rect4 = Imgproc.boundingRect(contours.get(index1));

                        // The box must exceed 50x62 at scale 1 and be smaller than the region in
                        // both directions, so a contour filling the whole region is skipped.
                        if ((rect4.width > scale * 50) && (rect4.height > scale * 62) && (rect4.width < matA.cols()) && (rect4.height < matA.rows())) {

                            // Accepted when it passes the minimum size outArea[4] by outArea[5]
                            // and stays below height outArea[7], or when it passes the pop
                            // minimums outArea[6] and laneGap, all in config units times scale.
                            boolean outArear = rect4.width > (regionConfig.getOutArea()[4] * scale) &&
                                    rect4.height > (regionConfig.getOutArea()[5] * scale); //过滤不需要的牌
                            boolean outXY = false;
                            if (rect4.height < (regionConfig.getOutArea()[7] * scale)) {
                                outXY = true;
                            }

                            boolean outPop = rect4.width > (popThreshold * scale) && rect4.height > (laneGap * scale);

                            int ekSet = (int) (cropTopOffset * scale);
                            int ekLeftAndRight = (int) (1 * scale);
                            // For this service the box is widened by one column on the left when
                            // it does not start at column 0, and left as is at column 0; otherwise
                            // it is narrowed by scale px on the left. For example x 10 gives a roi
                            // at x 9 with width plus 1.
                            if (serviceName.contains("Child_Bbmj_SkService")) {
                                if (rect4.x > 0) {
                                    ekLeftAndRight = -1;
                                } else {
                                    ekLeftAndRight = 0;
                                }
                            }

                            int reverse = rect4.width - ekLeftAndRight;

                            Log.e("四人出牌=" + position, "outArear=" + outArear + "，" + outXY + "，" + outPop);
                            if ((outArear && outXY) || outPop) {
                                // 填充轮廓
                                Imgproc.drawContours(matA, contours, index1, new Scalar(255, 255, 255), Imgproc.FILLED);

                                //取轮廓范围创建新的mat
                                Rect roi = new Rect(rect4.x + ekLeftAndRight, rect4.y + ekSet, reverse, rect4.height - ekSet);
                                // matA9 is cut from the colour region and rgbBackground2 from the
                                // mask, and checkRegion takes them in that order.
                                Mat matA9 = new Mat(rgbBackground, roi);
                                Mat rgbBackground2 = new Mat(matA, roi);

                                //判断是否重复出牌
                                checkRegion(matA9, position, rgbBackground2);

                                // 释放资源
                                matA9.release();

                            }
                        }
                    }
                }
            } else {

                // No contour at all means this region is empty, so its streak restarts.
                if (position.contains("left")) {
                    leftStreak = 0;
                }

                if (position.contains("right")) {
                    rightStreak = 0;
                }

                if (position.contains("pop")) {
                    popStreak = 0;
                }
            }

            // 释放资源
            rgbBackground.release();
            hierarchy.release();
            matA.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run loops only while this is true, so set it to true before the thread starts and to false
     * to let it stop after the current pass.
     */
    public void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (landscape) {

                long startMillis = System.currentTimeMillis();
                // Polls about every 30 ms plus processing time.
                Thread.sleep(30);

                // Until setConfig supplies a scale, frames stay in the queue and only a log line
                // is written on each pass.
                if (scale != 0) {

                    if (sourceFrames.size() > 0) {

                        synchronized (sourceFrames) {
                            if (sourceFrames.size() > 0) {
                                // The frame is peeked, processed, then removed and recycled, all
                                // while holding the lock; a failure in processFrame is caught, so
                                // the frame is still removed and the loop goes on.
                                Bitmap bitmap = sourceFrames.peek();
                                try {
                                    processFrame(bitmap, cropY, cropHeight, cropX, cropWidth, "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sourceFrames.poll();
                                imageMatcher.recycleBitmap(bitmap);
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + scale + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            // An interrupt during sleep, or any other exception that escapes, ends the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
