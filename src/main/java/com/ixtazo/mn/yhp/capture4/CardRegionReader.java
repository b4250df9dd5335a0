/*
 * Runs as a background loop that takes screenshots from a shared frame queue, crops the table
 * area, masks it by an HSV range in native code and finds card-sized contours in the mask. Each
 * contour is sorted by its centroid into a left, right or middle ("pop") band, trimmed, and
 * compared with the previous crop of the same band. Only crops that stay nearly identical across
 * consecutive frames are passed to the matching output queue, sometimes extended with a second
 * row. configure must supply scale and geometry before frames are processed, and
 * setLandscape(true) must be called before run or the loop exits at once; the streak counters and
 * last-seen bitmaps are state shared by processFrame, detectCards and enqueueCrop on the reader
 * thread.
 */
package com.ixtazo.mn.yhp.capture4;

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
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRegionReader implements Runnable {
    /**
     * Input and output queues are static aliases of the shared BitmapQueues instances, so every
     * reader instance polls and fills the same queues; run locks sourceQueue itself while it uses
     * a frame.
     */
    private static Queue<android.graphics.Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
    private static Queue<android.graphics.Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<android.graphics.Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<android.graphics.Bitmap> popQueue = BitmapQueues.popQueue;
    /**
     * Replaced by MyApp.valuesX in setLandscape; processFrame uses index 0 as the crop start
     * column and passes index 3 as the third cropRectSafe argument.
     */
    protected int[] blackArea = new int[4];
    private String logTag = "截取出牌区域线程";
    private String gameName = "";
    private boolean landscape = false;
    private ImageComparator imageMatcher = new ImageComparator();
    private int[] hsvRange = new int[7];
    private double unitHeight = 0.0D;
    private double scale = 0.0D;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private float cropWidth = 0.0F;
    private float minLeft = 0.0F;
    private float popWidth = 0.0F;
    private float cardWidth = 0.0F;
    private float cardHeight = 0.0F;
    /**
     * rightEdge, minBottom and maxBottom are stored already multiplied by scale in configure,
     * unlike the other geometry fields, which are multiplied at each use.
     */
    private double rightEdge = 0.0D;
    private double minBottom = 0.0D;
    private double maxBottom = 0.0D;
    private float cardTop = 0.0F;
    /**
     * A similarity at or above this counts as the same crop as the last one on that side and
     * extends its streak; anything lower resets the streak to 0.
     */
    private double matchThreshold = 0.9999D;
    private int bgColor = 15131875;
    private int cropWidthLimit = 0;
    private int marginPx = 1;
    private Bitmap lastLeft = null;
    /**
     * Per-side state: the last crop bitmap and how many frames in a row matched it. A crop is
     * queued only while its streak is 1 to 14.
     */
    private int leftStreak = 0;
    private Bitmap lastRight = null;
    private int rightStreak = 0;
    private Bitmap lastPop = null;
    private int popStreak = 0;
    /**
     * Starts false; while false, contours whose centroid falls in the middle band are dropped in
     * detectCards.
     */
    private boolean popEnabled = false;
    private CopencvUtil opencvUtil;
    private int bottomMargin = 0;
    private int deviceType = 0;
    private BitmapEdgeScanner bitmapCutter;
    private GameServiceBridge frameSaver;

    public CardRegionReader(Context ctx, Service service) {
        // gameName is later matched by substring to pick per-game crop rules, so a name containing
        // several keys takes the first branch that matches.
        this.deviceType = UpdatePrefs.getOpenBlack(ctx);
        this.opencvUtil = new CopencvUtil();
        this.gameName = ServiceStopper2.getContextSimpleName(ctx);
        this.bitmapCutter = new BitmapEdgeScanner();
        this.frameSaver = new GameServiceBridge(ctx, service);
    }

    // 截取首排，若存在第二排则按游戏规则截取第二排并与首排拼接
    private android.graphics.Bitmap cropSecondRow(android.graphics.Bitmap src, int maxTopOffset, int edgeColor, android.graphics.Bitmap checkedBmp, int cutWidth, String position) {
        // The first row spans the full width less 2 pixels and one scaled card height from the
        // top; if this crop is null the method returns null without trying a second row.
        android.graphics.Bitmap firstRow = this.bitmapCutter.cropRect(src, 0, 0, src.getWidth() - 2, (int)(this.cardHeight * this.scale));
        if (firstRow != null) {
            // A second row is assumed only when the image is taller than maxTopOffset and wider
            // than six scaled cards, e.g. cardWidth 40 at scale 1.5 needs more than 360 pixels.
            boolean hasSecondRow = src.getHeight() > maxTopOffset && src.getWidth() > this.cardWidth * this.scale * 6.0D;
            if (hasSecondRow) {
                int left = 0; int right = 0;
                // Row of the mask bitmap at which the left and right edges are scanned.
                int col = (int)(this.cardTop * this.scale);
                // Games split into those whose second row starts at column 1 and ends at the
                // scanned right edge, those where position "right" scans the left edge and runs to
                // full width, three that take column 1 to full width, and a default that scans
                // both edges.
                if (this.gameName.contains("Child_Wl") || this.gameName.contains("Child_Jj_") || this.gameName.contains("Child_Jxqp") || this.gameName.contains("Child_Xymj")) {
                    left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                } else if (this.gameName.contains("Child_Jzyl_DdzService")) {
                    if (!position.equals("right")) {
                        left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                    } else {
                        left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col); right = checkedBmp.getWidth();
                    }
                } else if (this.gameName.contains("Child_Xlsxmj_")) {
                    if (!position.equals("right")) {
                        left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                    } else {
                        left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col); right = checkedBmp.getWidth();
                    }
                } else if (!this.gameName.contains("Child_Hggame") && !this.gameName.contains("Child_Zhongzhi_") && !this.gameName.contains("Child_TyDdzWx_") && !this.gameName.contains("Child_Kele_") && !this.gameName.contains("Child_JjWx_DdzService")) {
                    if (this.gameName.contains("Child_GgDdzWx_")) {
                        if (position.equals("right")) {
                            left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col); right = checkedBmp.getWidth();
                        } else {
                            left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                        }
                    } else if (this.gameName.contains("Child_Wx_HlqmDdzService")) {
                        if (position.equals("right")) {
                            left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col); right = checkedBmp.getWidth();
                        } else {
                            left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                        }
                    } else if (this.gameName.contains("Child_Wyiqp_DdzService") || this.gameName.contains("Child_Dymj_DdzService") || this.gameName.contains("Child_Hhddz_DdzService")) {
                        left = 1; right = checkedBmp.getWidth();
                    } else if (this.gameName.contains("Child_WxBfDdz_DdzService")) {
                        if (position.equals("right")) {
                            left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col); right = checkedBmp.getWidth();
                        } else {
                            left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                        }
                    } else {
                        left = this.bitmapCutter.findLeftEdge(checkedBmp, edgeColor, col);
                        right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col);
                    }
                } else { left = 1; right = this.bitmapCutter.findRightEdge(checkedBmp, edgeColor, col); }
                System.out.println("第二排：" + left + "," + right + ",cutW=" + cutWidth + ",top=" + col + ",imgw=" + src.getWidth() + ",ingh=" + src.getHeight());
                // The row is used only if the left edge is not negative, the right edge is nonzero
                // and the span exceeds one scaled card width.
                if (left >= 0 && right != 0 && right - left > (int)(this.cardWidth * this.scale)) {
                    // tailWidth removes the trimmed width from the right edge, e.g. right 500 and
                    // cutWidth 120 give 382; nothing is appended when it is 0 or less.
                    int tailWidth = right - cutWidth + 2;
                    if (tailWidth > 0) {
                        int bottom = col + (int)(this.cardHeight * this.scale);
                        android.graphics.Bitmap secondRow;
                        // tailWidth is passed only outside the three listed games, when the span
                        // still exceeds cutWidth and more than one card width remains right of the
                        // edge; otherwise the scanned right edge is passed.
                        if (!this.gameName.equals("Child_TyDdzWx_DdzService") && !this.gameName.contains("Child_Wyiqp_DdzService") && !this.gameName.contains("Child_Hhddz_DdzService") && right - left - cutWidth + 2 > 0 && src.getWidth() - right > this.cardWidth * this.scale) {
                            secondRow = this.bitmapCutter.cropRect(src, left, col, tailWidth, bottom);
                        } else {
                            secondRow = this.bitmapCutter.cropRect(src, left, col, right, bottom);
                        }
                        // The second row is joined to the right of the first, giving one strip;
                        // the separate second-row bitmap is then recycled.
                        firstRow = this.imageMatcher.concatHorizontal(firstRow, secondRow);
                        this.frameSaver.recycleBitmap(secondRow);
                    }
                }
            }
        }
        return firstRow;
    }

    /**
     * With scale left at 0 every scaled threshold is 0. Width and height arguments are unscaled;
     * right, bMin and bMax are scaled here, and bottomOffset becomes the margin used to trim
     * contour rectangles.
     */
    public void configure(double scale, double unitHeight, float x, float y, float crop, float cardH, float cardW, float left, float pop, float cardTop, int[] hsv, int widthLimit, int right, int bMin, int bMax, int bottomOffset) {
        this.scale = scale;
        this.unitHeight = unitHeight;
        this.offsetX = x;
        this.offsetY = y;
        this.cropWidth = crop;
        this.cardHeight = cardH;
        this.cardWidth = cardW;
        this.minLeft = left;
        this.popWidth = pop;
        this.cardTop = cardTop;
        this.hsvRange = hsv;
        this.cropWidthLimit = widthLimit;
        this.rightEdge = right * scale;
        this.minBottom = bMin * scale;
        this.maxBottom = bMax * scale;
        this.bottomMargin = bottomOffset;
        System.out.println("Log_ddz=virH=" + scale);
    }

    public void processFrame(android.graphics.Bitmap frame, float top, float bottom, float left, String direction) {
        System.currentTimeMillis();

        // With deviceType 1 and either blackArea[0] or MyApp.valuesX[2] above 0, the frame is
        // first cut by cropRectSafe starting at column blackArea[0], full height.
        android.graphics.Bitmap source = this.deviceType == 1 && (this.blackArea[0] > 0 || MyApp.valuesX[2] > 0) ?
            this.bitmapCutter.cropRectSafe(frame, this.blackArea[0], 0, this.blackArea[3], frame.getHeight()) : frame;

        // From run, left, top and bottom are offsetX, offsetY and cropWidth, passed on as ratios
        // to cropByRatio.
        android.graphics.Bitmap croppedRegion = this.bitmapCutter.cropByRatio(source, left, top, 0.0F, bottom);

        Mat srcMat = MatBitmapConverter.toMat(croppedRegion);
        Mat dstMat = new Mat();
        // Only the "out" direction produces a mask; for any other direction dstMat stays empty and
        // the streaks are reset below. The Child_Jj and Child_LzDdzqService games use the call
        // without the last number, others pass 1500 or 1400.
        if (direction.equals("out")) {
            if (this.gameName.contains("Child_Jj") || this.gameName.contains("Child_LzDdzqService")) {
                this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], this.hsvRange[6]);
            } else if (this.gameName.contains("Child_Rrytmj_Service")) {
                this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], this.hsvRange[6], 1500);
            } else if (this.gameName.contains("Child_Bbzj_DdzService")) {
                this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], this.hsvRange[6], 1500);
            } else {
                this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], this.hsvRange[6], 1400);
            }
        }
        if (dstMat.cols() > 0 && dstMat.rows() > 0) {
            detectCards(dstMat, croppedRegion, direction);
        } else {
            // An empty mask means no card area in this frame, so all three streaks restart and the
            // next match must begin a new run.
            this.leftStreak = 0; this.rightStreak = 0; this.popStreak = 0;
        }
        // detectCards has already released the mask; the color region and source Mat are released
        // here.
        croppedRegion.recycle();
        srcMat.release();
    }

    public void detectCards(Mat mat, android.graphics.Bitmap src, String position) {
        try {
            System.currentTimeMillis();
            Mat coin = new Mat();
            // coin holds the color pixels; each card crop is cut from it while the aligned mask
            // crop comes from mat.
            Utils.bitmapToMat(src, coin);
            List<MatOfPoint> contours = new ArrayList<>();
            Mat cata = new Mat();
            // Only outer contours are kept, so shapes inside a card region do not become separate
            // candidates.
            Imgproc.findContours(mat, contours, cata, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int idx = 0;
                for (MatOfPoint contour : contours) {
                    ++idx;
                    Moments moments = Imgproc.moments(contour);
                    int centerX;
                    // Contours with area (m00) of 1300 pixels or less are skipped; centerX is the
                    // centroid column.
                    if (moments.m00 > 1300.0D) {
                        centerX = (int)(moments.m10 / moments.m00);
                        Rect bound = Imgproc.boundingRect(contours.get(idx - 1));
                        // Only "out" regions larger than 50 by 65 scaled pixels are considered.
                        if (position.equals("out") && bound.width > this.scale * 50.0D && bound.height > this.scale * 65.0D) {
                            boolean wq = false; boolean tq = false;
                            // wq accepts a region wider than rightEdge with height between
                            // minBottom and maxBottom; tq accepts one wider than minLeft and
                            // taller than popWidth, both scaled. Either one suffices.
                            if (bound.width > this.rightEdge && bound.height > this.minBottom && bound.height < this.maxBottom) wq = true;
                            if (bound.width > this.minLeft * this.scale && bound.height > this.popWidth * this.scale) tq = true;
                            // For this game a narrower region, 50 scaled pixels up to rightEdge
                            // wide, is also accepted when its height is in the wq range.
                            if (this.gameName.contains("Child_Wx_HlqmDdzService") && !wq && bound.height > this.minBottom && bound.height < this.maxBottom && bound.width > this.scale * 50.0D && bound.width < this.rightEdge) {
                                wq = true;
                            }
                            boolean inRange = wq || tq;
                            Log.e("wq=" + wq, "tq=" + tq);
                            if (inRange) {
                                // The rectangle moves right by leftMargin and down by topMargin
                                // while its width and height shrink by leftMargin and rightMargin;
                                // as rightMargin equals topMargin, the right and bottom edges stay
                                // put unless rightMargin is changed below.
                                int topMargin = (int)(this.bottomMargin * this.scale);
                                int leftMargin = (int)(this.marginPx * this.scale);
                                int rightMargin = (int)(this.bottomMargin * this.scale);
                                boolean add = true;
                                // For this game a tq region wider than cols/1.85 is kept only when
                                // its centroid lies in the right band, and its height is then cut
                                // by 25 scaled pixels; otherwise it is dropped.
                                if (tq && this.gameName.contains("Child_GgDdzWx_") && bound.width > mat.cols() / 1.85D) {
                                if (centerX > mat.cols() / 1.8D) { rightMargin = (int)(this.scale * 25.0D); add = true; } else add = false;
                                }
                                if (add) {
                                    // rect2 must lie inside both Mats, since OpenCV throws on an
                                    // out-of-range submatrix; the catch below then skips the
                                    // remaining contours of this frame.
                                    Rect rect2 = new Rect(bound.x + leftMargin, bound.y + topMargin, bound.width - leftMargin, bound.height - rightMargin);
                                    Mat matCard = new Mat(coin, rect2);
                                    Mat matCharacter = new Mat(mat, rect2);
                                    String side;
                                    // Bands by centroid: with an 1800-column mask, centerX above
                                    // 1000 is right, below 750 is left, and 750 to 1000 is pop.
                                    if (centerX > mat.cols() / 1.8D) { side = "right"; enqueueCrop(matCard, side, matCharacter); }
                                    else if (centerX < mat.cols() / 2.4D) { side = "left"; enqueueCrop(matCard, side, matCharacter); }
                                    else if (this.popEnabled) { side = "pop"; enqueueCrop(matCard, side, matCharacter); }
                                    matCard.release();
                                }
                            }
                        }
                    }
                }
            }
            // Releases the color Mat, hierarchy and mask and recycles the source bitmap, so
            // callers must not use src after this call.
            coin.release(); cata.release(); mat.release();
            this.frameSaver.recycleBitmap(src);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void enqueueCrop(Mat mat, String direction, Mat coin) {
        Mat matPositivePointT = mat;
        Mat matCharacter = coin;
        Mat matPointDatas;
        // Trimming cropWidthLimit columns off the right needs the crop to exceed the limit by more
        // than 10 columns; e.g. limit 120 needs over 130.
        if (this.cropWidthLimit > 0 && matPositivePointT.cols() - this.cropWidthLimit > 10) {
            boolean isOk = true;
            // Child_Wl crops under 100 scaled pixels keep their full width.
            if (this.gameName.contains("Child_Wl") && matPositivePointT.cols() < this.scale * 100.0D) {
                isOk = false;
            } else if (this.gameName.contains("Child_Xdqp_Ddz") && matPositivePointT.cols() > this.cardWidth * 10.0F * this.scale) {
                // For Child_Xdqp_Ddz crops wider than ten cards, trimming happens only if the
                // width is within 8 pixels of a whole number of cards: card width 40 and 450
                // columns give fullWidth 440 and remainder 10, so trimming is skipped.
                int limit = (int)(this.cardWidth * this.scale);
                int fullWidth = limit * (matPositivePointT.cols() / limit);
                isOk = !(matPositivePointT.cols() % fullWidth > 8);
            }
            if (isOk) {
                // The same rectangle is applied to the color and mask crops so they stay aligned.
                Rect cropRect = new Rect(0, 0, matPositivePointT.cols() - this.cropWidthLimit, matPositivePointT.rows());
                matPointDatas = new Mat(matPositivePointT, cropRect);
                matPositivePointT = matPointDatas;
                matCharacter = new Mat(coin, cropRect);
            }
        } else if (!(!this.gameName.contains("Child_Wx_HlqmDdzService") || !(matPositivePointT.cols() < this.rightEdge) || !(matPositivePointT.cols() > (int)(this.cardWidth * this.scale) + 2))) {
            Rect cropRect = new Rect(0, 0, (int)(this.cardWidth * this.scale) + 2, matPositivePointT.rows());
            matPointDatas = new Mat(matPositivePointT, cropRect);
            matPositivePointT = matPointDatas;
            matCharacter = new Mat(coin, cropRect);
        }
        android.graphics.Bitmap cardBmp = MatBitmapConverter.toBitmapRgb565(matPositivePointT);
        android.graphics.Bitmap characterBmp = MatBitmapConverter.toBitmapRgb565(matCharacter);
        double ssim = 0.0D;
        // Crops 10 pixels wide or less are ignored without touching the streak state.
        if (cardBmp.getWidth() > 10) {
            if (direction.equals("left")) {
                if (this.lastLeft == null) {
                    this.leftStreak = 0;
                } else {
                    // The new crop becomes the last bitmap whatever the result, so the streak
                    // counts consecutive unchanged frames.
                    ssim = this.imageMatcher.similarityExact(cardBmp, this.lastLeft);
                    if (ssim < this.matchThreshold) {
                        this.leftStreak = 0;
                    } else {
                        ++this.leftStreak;
                    }
                }
                this.lastLeft = cardBmp;
            } else if (direction.equals("right")) {
                if (this.lastRight == null) {
                    this.rightStreak = 0;
                } else {
                    ssim = this.imageMatcher.similarityExact(cardBmp, this.lastRight);
                    if (ssim < this.matchThreshold) {
                        this.rightStreak = 0;
                    } else {
                        ++this.rightStreak;
                    }
                }
                this.lastRight = cardBmp;
            } else if (direction.equals("pop")) {
                if (this.lastPop == null) {
                    this.popStreak = 0;
                } else {
                    ssim = this.imageMatcher.similarityExact(cardBmp, this.lastPop);
                    if (ssim < this.matchThreshold) {
                        this.popStreak = 0;
                    } else {
                        ++this.popStreak;
                    }
                }
                this.lastPop = cardBmp;
            }
            // ssim stays 0 when there was no earlier crop, so a first sighting on a side is not
            // queued; a value between 0.8 and the threshold resets the streak, so it is not queued
            // either. An unchanged image is offered on its second frame and on each of the next
            // thirteen.
            if (ssim > 0.8D) {
                int maxTopOffset = (int)((this.popWidth + 5.0F) * this.scale);
                // The mask bitmap is used for edge scanning, and cropWidthLimit as the cut width.
                android.graphics.Bitmap crop = cropSecondRow(cardBmp, maxTopOffset, 15131875, characterBmp, this.cropWidthLimit, direction);
                if (crop != null) {
                    if (direction.equals("left")) {
                        if (this.leftStreak < 15 && this.leftStreak > 0) {
                            leftQueue.offer(crop);
                        }
                    } else if (direction.equals("right")) {
                        if (this.rightStreak < 15 && this.rightStreak > 0) {
                            rightQueue.offer(crop);
                        }
                    } else if (direction.equals("pop") && this.popStreak < 15 && this.popStreak > 0) {
                        popQueue.offer(crop);
                    }
                }
            }
            // Only the mask bitmap is recycled here; cardBmp is kept as the side's last crop.
            characterBmp.recycle();
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        // blackArea now refers to the same array as MyApp.valuesX, so later changes to that array
        // are seen by processFrame.
        this.blackArea = MyApp.valuesX;
        Log.e(this.logTag, "isLandscape=" + isLandscape + ",black_area=" + this.blackArea[0]);
    }

    /**
     * 横屏标志为真时循环读取截图队列，识别出牌区域。
     **/
    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (this.landscape) {
                System.currentTimeMillis();
                // Polls about every 35 ms. The landscape flag is only checked between frames. An
                // exception from processFrame is printed and the frame still removed; any other
                // exception ends the loop and the thread for good.
                Thread.sleep(35L);
                android.graphics.Bitmap source;
                // The size check outside the lock skips locking when the queue is empty; it is
                // repeated inside because the frame may be gone by the time the lock is held.
                if (sourceQueue.size() > 0) {
                    synchronized (sourceQueue) {
                        if (sourceQueue.size() > 0) {
                            // The frame stays at the head while it is processed and is removed and
                            // recycled afterwards, all under the queue lock.
                            source = sourceQueue.peek();
                            try {
                                processFrame(source, this.offsetY, this.cropWidth, this.offsetX, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sourceQueue.poll();
                            this.frameSaver.recycleBitmap(source);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
