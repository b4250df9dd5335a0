/*
 * Reads the card-play area from captured frames. run takes each frame from a shared queue, and
 * processBitmap crops it, builds an HSV mask through native code and splits it into left and right
 * halves. scanContours then finds card-sized outlines in each half. matchCard compares each
 * outline's image with the previous one from the same side; once it has stayed the same for a few
 * frames, cropSecondRow cuts the first row (plus a second row when one is found) and offers the
 * result to the left or right output queue. Geometry comes from fields set by configure, and the
 * branches depend on the context's simple class name.
 */
package com.ixtazo.mn.yhp.sign.scan.outcard.reader;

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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class OutCardReader implements Runnable {
    /**
     * Static, so every instance shares the same frame source and output queues held by
     * BitmapQueues.
     */
    private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.outPopCards;
    /**
     * Only indices 0 and 3 are read, passed to cropRectSafe when screenMode is 1; setLandscape
     * replaces this array with the MyApp.valuesX array itself.
     */
    protected int[] blackArea = new int[4];
    private GameServiceBridge dispatcher;
    private String logTag = "pdk2出牌区域线程";
    private String childName = "";
    private boolean landscape = false;
    private ImageComparator matcher = new ImageComparator();  //比对算法类
    //阈值
    private int[] hsvThresholds = new int[7];
    private double baseScale = 0;
    private double density = 0;
    // ------------- 配置/切割参数（按屏幕密度与基准分辨率换算） -------------

    private float cropLeft = 0.0f;
    private float cropTop = 0.0f;
    private float cropHeight = 0.0f;
    private float minCardWidth = 0.0f;
    private float cutHeight = 0.0f;
    private float minCutWidth = 0.0f;
    private float cutOffsetY = 0.0f;
    private double areaMinWidth = 0;
    private double areaMinHeight = 0;
    private double areaMaxHeight = 0;
    private float cutTop = 0.0f;
    /**
     * A similarityExact score at or above this counts as the same image as the previous frame.
     */
    private double sameThreshold = 0.9999;
    /**
     * Passed to cropSecondRow as the background color for the edge search.
     */
    private int fillColor = 0xe6e4e3;
    private CopencvUtil opencvUtil;
    /**
     * Columns removed from the right of each outline in matchCard and trimmed from the second row
     * in cropSecondRow; set from configure's cutPx.
     */
    private int rightCut = 0;
    /**
     * Left inset in density-independent units; scanContours multiplies it by density.
     */
    private int insetX = 1;
    private BitmapEdgeScanner cropper; // 裁剪工具

    /**
     * Last distinct image per side and how many following frames matched it; matchCard only queues
     * a side while its count is between 2 and 14.
     */
    private Bitmap lastLeftFrame = null;   //左边区域重复帧
    private int leftStableCount = 0;
    private Bitmap lastRightFrame = null;  //右区域重复帧
    private int rightStableCount = 0;

    private Bitmap lastPopFrame = null;  //中间区域重复帧
    private int popStableCount = 0;
    private boolean enabled = false;

    /**
     * Top inset, set from configure's cutoutPx and multiplied by density in scanContours.
     */
    private int insetY = 0;
    private int screenMode = 0;   // 是否黑边屏

    public OutCardReader(Context ctx, Service son) {
        // A value of 1 turns on the black-border crop in processBitmap.
        screenMode = UpdatePrefs.getOpenBlack(ctx);
        opencvUtil = new CopencvUtil();
        // This simple class name selects the per-game branches throughout, matched with contains
        // or, in two places, equals.
        this.childName = ServiceStopper2.getContextSimpleName(ctx);
        cropper = new BitmapEdgeScanner();
        dispatcher = new GameServiceBridge(ctx, son);
    }

    /**
     * 中间区域当第一排无牌需要识别第二排内容
     *
     * @param bmp
     * @param heightLimit     像素
     * @param color           背景色
     * @param bmpM            黑白二值图
     * @param cutPx
     * @return
     */
    private Bitmap cropSecondRow(Bitmap bmp, int heightLimit, int color, Bitmap bmpM, int cutPx, String postion) {
        // Height of the first row in pixels. The first row is always cut from the top-left corner,
        // two pixels short of the full width.
        int bottom = (int) (this.cutOffsetY * this.density); // 目标基准分辨率下的 Y
        Bitmap temp1 = cropper.cropRect(bmp, 0, 0, bmp.getWidth() - 2, bottom);
        if (temp1 != null) {
            // A second row is only searched for when the image is taller than heightLimit and
            // wider than six minimum cut widths; otherwise only the first row is returned.
            boolean ok = (bmp.getHeight() > heightLimit
                    && bmp.getWidth() > (this.minCutWidth * this.density) * 6);
            if (ok) {
                // 从二值掩码上寻找边
                int top = (int) (this.cutTop * this.density);
                int left, right;
                // These games pin the left edge at 1 and search only for the right edge.
                // Child_Xlsxmj_ does the same except on the right side, where it uses the full
                // mask width as the right edge and searches for the left edge.
                if (this.childName.contains("Child_Wl")||this.childName.contains("Child_Jxqp")||this.childName.contains("Child_Xymj")) {
                    left = 1 ;
                    right = cropper.findRightEdge(bmpM, color, top);
                } else if (this.childName.contains("Child_Xlsxmj_")) {
                    if(!postion.equals("right")){
                        left = 1;
                        right = cropper.findRightEdge(bmpM, color, top);
                    }else{
                        right= bmpM.getWidth();
                        left = cropper.findLeftEdge(bmpM, color, top);
                    }
                } else if (this.childName.contains("Child_Hggame")||this.childName.contains("Child_Zhongzhi_")||this.childName.contains("Child_TyDdzWx_")) {
                    left = 1;
                    right = cropper.findRightEdge(bmpM, color, top);
                }else {
                    left = cropper.findLeftEdge(bmpM, color, top);
                    right = cropper.findRightEdge(bmpM, color, top);
                }
                System.out.println("第二排：" + left + "," + right + ",cutW=" + cutPx + ",top=" + top + ",imgw=" + bmp.getWidth() + ",ingh=" + bmp.getHeight());
                // 过滤太窄或无效
                ok &= (left >= 0 && right != 0 && (right - left) > (int) (this.minCutWidth * this.density));
                // Only this exact name appends the second row without trimming its right edge; it
                // still needs right minus cutPx plus 2 to be positive.
                if(this.childName.equals("Child_TyDdzWx_DdzService")) {
                    if (ok && (right - cutPx + 2) > 0) {
                        bottom += top;
                        Bitmap card2 = cropper.cropRect(bmp, left, top, right, bottom);
                        // The second row is appended to the right of the first, and card2 is then
                        // handed back through the dispatcher.
                        temp1 = this.matcher.concatHorizontal(temp1, card2); // 拼接
                        dispatcher.recycleBitmap(card2);
                    }
                } else {
                    if (ok && (right - cutPx + 2) > 0) {
                        bottom += top;
                        // Trims cutPx minus 2 pixels from the right only when the span stays
                        // positive and more than one minimum cut width remains to the right.
                        // Example: cutPx 20, left 100 and right 400 give right 382.
                        if ((right - left - cutPx + 2) > 0 && ((bmp.getWidth()-right)> ((this.minCutWidth * this.density) ))) {
                            right = right-cutPx+2; // 微调
                        }
                        Bitmap card2 = cropper.cropRect(bmp, left, top, right, bottom);
                        temp1 = this.matcher.concatHorizontal(temp1, card2); // 拼接
                        dispatcher.recycleBitmap(card2);
                    }
                }

            }
        }
        // Null only when the first-row crop returned null.
        return temp1;
    }

    /**
     * 输入机型参数
     *
     * @param density
     * @param baseScale
     * @param cropLeft
     * @param cropTop
     * @param cropHeight
     * @param cutOffsetY
     * @param minCutWidth
     * @param minCardWidth
     * @param cutHeight
     * @param cutTop
     * @param hsv
     */
    public void configure(double density, double baseScale, float cropLeft, float cropTop, float cropHeight, float cutOffsetY,
                          float minCutWidth, float minCardWidth, float cutHeight, float cutTop, int[] hsv,
                          int cutPx, int insetXPx, int insetYPx, int maxHeightPx, int cutoutPx) {
        // Most float geometry stays in density-independent units and is multiplied by density
        // where it is used; the three area limits below are scaled here once instead.
        this.density = density;
        this.baseScale = baseScale;

        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropHeight = cropHeight;
        this.cutOffsetY = cutOffsetY;
        this.minCutWidth = minCutWidth;
        this.minCardWidth = minCardWidth;
        this.cutHeight = cutHeight;
        this.cutTop = cutTop;
        this.hsvThresholds = hsv;
        this.rightCut = cutPx;

        this.areaMinWidth = insetXPx * this.density;
        this.areaMinHeight = insetYPx * this.density;
        this.areaMaxHeight = maxHeightPx * this.density;
        // cutoutPx is kept unscaled here; scanContours multiplies it by density.
        this.insetY = cutoutPx;

        System.out.println("ThsgReadT_pdks=virH=" + this.density);
    }

    /**
     * 扫描区域
     *
     * @param hsvMaskRoi
     * @param srcRoi
     */

    public void processRegion(int x1, int y1, int w, int h, Mat hsvMaskRoi, Mat srcRoi, String postion) {
        // ROI 为左/右半区
        Rect rect = new Rect(x1, y1, w, h);
        // Both Mats are views that share pixels with their parents, so releasing them after the
        // scan leaves the parents intact.
        final Mat sub = new Mat(srcRoi, rect); // 等价 srcRoi(rect)
        final Mat maskSub = new Mat(hsvMaskRoi, rect);
        // 2) 在子矩阵上做轮廓扫描/分类
        scanContours(maskSub, sub, postion);

        // 3) 释放
        sub.release();
        maskSub.release();
    }

    public void processBitmap(Bitmap temp1, float cutTop, float cutHeight, float cutLeft, String postion) {
        Bitmap temp;
        long start = System.currentTimeMillis();
        // The black-border crop applies when screenMode is 1 and either blackArea index 0 or
        // MyApp.valuesX index 2 is positive.
        if (this.screenMode == 1 && (this.blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
            temp = cropper.cropRectSafe(temp1, this.blackArea[0], 0, this.blackArea[3], temp1.getHeight());
        } else {
            temp = temp1;
        }
        // When called from run, cutLeft, cutTop and cutHeight are the configured cropLeft, cropTop
        // and cropHeight.
        temp1 = cropper.cropByRatio(temp, cutLeft, cutTop, 0, cutHeight);
        // 1) 读取/转换（一次性）
        Mat srcRgba = MatBitmapConverter.toMat(temp1);
        Mat hsvMask = new Mat();
        // Only "out" builds a mask. Any other position leaves hsvMask empty, which resets all
        // three counters below.
        if (postion.equals("out")) {

            // Child_Jj uses the overload without the trailing 1400 argument.
            if (this.childName.contains("Child_Jj")) {
                this.opencvUtil.jniImageOutHsvCom(srcRgba.getNativeObjAddr(), hsvMask.getNativeObjAddr(), this.hsvThresholds[0], this.hsvThresholds[1], this.hsvThresholds[2],
                        this.hsvThresholds[3], this.hsvThresholds[4], this.hsvThresholds[5], this.hsvThresholds[6]);

            } else {
                this.opencvUtil.jniImageOutHsvCom(srcRgba.getNativeObjAddr(), hsvMask.getNativeObjAddr(), this.hsvThresholds[0], this.hsvThresholds[1], this.hsvThresholds[2],
                        this.hsvThresholds[3], this.hsvThresholds[4], this.hsvThresholds[5], this.hsvThresholds[6], 1400);
            }
        }
        int w = srcRgba.cols();

        // An empty mask leaves nothing to scan, so every side's stable count starts again.
        if (!(hsvMask.cols() > 0 && hsvMask.rows() > 0)) {
            this.leftStableCount = 0;
            this.rightStableCount = 0;
            this.popStableCount = 0;
        } else {   //分左右区域
            // The right half starts at w/2 and is cols/2 wide. For an odd width such as 101, both
            // halves are 50 columns wide and the last column is skipped.
            processRegion(0, 0, srcRgba.cols() / 2, srcRgba.rows(), hsvMask, srcRgba, "left");
            processRegion(w / 2, 0, srcRgba.cols() / 2, srcRgba.rows(), hsvMask, srcRgba, "right");
        }
        temp1.recycle();
        srcRgba.release();
        hsvMask.release();
    }

    public void resetSideCounter(String postion) {
        // Uses contains, so a position naming several sides resets each of them.
        if (postion.contains("left")) {
            this.leftStableCount = 0;
        }
        if (postion.contains("right")) {
            this.rightStableCount = 0;
        }
        if (postion.contains("pop")) {
            this.popStableCount = 0;
        }
    }

    public void matchCard(Mat src, String postion, Mat hsvMaskRoi) {
        boolean m = false;
        int heightLimit = 0;
        Mat subSrcRoi = src;
        Mat srcRoi = src;  //原始色图轮廓区
        Mat maskRoi = hsvMaskRoi; //像素二值图轮廓区
        // Cropping happens only when more than ten columns remain after removing rightCut.
        // Example: a 300x200 outline with rightCut 20 and density 2 gives 280x200 for srcRoi and
        // maskRoi, and 280x198 for subSrcRoi, or 280x100 for Child_TyDdzWx_.
        if ((rightCut > 0) && ((src.cols() - rightCut) > 10)) {
            Rect rect2 = new Rect(0, 0, src.cols() - rightCut, src.rows());
            //重新切割色图区域
            srcRoi = new Mat(src, rect2);
            //重新切割像素图区域
            maskRoi = new Mat(hsvMaskRoi, rect2);
            //切去区域无效内容
            if (this.childName.contains("Child_TyDdzWx_")) {
                heightLimit = (int) (this.density * 50);
            } else {
                heightLimit = 2;
            }
            // The bottom heightLimit rows are left out of the compared image only; srcRoi keeps
            // full height for cropSecondRow.
            rect2 = new Rect(0, 0, srcRoi.cols(), srcRoi.rows() - heightLimit);
            subSrcRoi = new Mat(srcRoi, rect2);
        }

        // temp is the image compared across frames; srcM and hsvM feed cropSecondRow.
        Bitmap temp = MatBitmapConverter.toBitmapRgb565(subSrcRoi);
        Bitmap srcM = MatBitmapConverter.toBitmapRgb565(srcRoi);
        Bitmap hsvM = MatBitmapConverter.toBitmapRgb565(maskRoi);
        //将收取的图片进行处理

        if (temp.getWidth() > 10) {

            // score stays 0 when postion is none of left, right or pop, so nothing is queued.
            double score = 0d;
            //与上一张图完全注册比对，已经发现重复图，等于0.9999
            if (postion.equals("left")) {
                // Trace: a new image resets the count to 0, the next identical frame makes it 1,
                // and the third makes it 2, the first count at which it is queued. The image keeps
                // being queued through count 14, then stops until it changes.
                if (this.lastLeftFrame != null) {
                    score = this.matcher.similarityExact(temp, this.lastLeftFrame);
                    if (score < this.sameThreshold) {
                        this.leftStableCount = 0;
                        this.lastLeftFrame = temp;
                    } else {
                        this.leftStableCount += 1;
                    }
                } else {
                    this.lastLeftFrame = temp;
                    this.leftStableCount = 0;
                }
            }

            if (postion.equals("right")) {
                if (this.lastRightFrame != null) {
                    score = this.matcher.similarityExact(temp, this.lastRightFrame);
                    if (score < this.sameThreshold) {
                        this.rightStableCount = 0;
                        this.lastRightFrame = temp;
                    } else {
                        this.rightStableCount += 1;
                    }
                } else {
                    this.lastRightFrame = temp;
                    this.rightStableCount = 0;
                }
            }
            if (postion.equals("pop")) {
                if (this.lastPopFrame != null) {
                    score = this.matcher.similarityExact(temp, this.lastPopFrame);
                    if (score < this.sameThreshold) {
                        this.popStableCount = 0;
                        this.lastPopFrame = temp;
                    } else {
                        this.popStableCount += 1;
                    }
                } else {
                    this.lastPopFrame = temp;
                    this.popStableCount = 0;
                }
            }
            // For this game, while the dispatcher is not ready, an outline between 65 and 88
            // density units wide is treated as a match and queued regardless of its stable count.
            if (this.childName.contains("Child_TyDdzWx_DdzService") && !dispatcher.isReady() && ((temp.getWidth() < this.density * 88) && (temp.getWidth() > this.density * 65)) ) {
                score = 0.81;
                m = true;
            }
            // A score above 0.80 but below sameThreshold has already reset the count to 0 above,
            // so unless m is set, that frame is cut but not queued.
            if (score > 0.80 ) {
                //切除其他排
                Bitmap secondCard = cropSecondRow(srcM, (int) ((this.cutHeight + 5) * density), fillColor, hsvM, this.rightCut,postion);
                //有无效区域切除非第一排内容
                if(secondCard!=null) {
                    // Results for pop are cut but go to no queue here.
                    if (postion.equals("left")) {
                        if ((this.leftStableCount < 15 && this.leftStableCount > 1) || m) {
                            leftQueue.offer(secondCard);
                        }
                    } else if (postion.equals("right")) {
                        if ((this.rightStableCount < 15 && this.rightStableCount > 1) || m) {
                            rightQueue.offer(secondCard);
                        }
                    }
                } else{
                    System.out.println("出牌为空");
                }
            }
            // Only hsvM is recycled here, since temp may now be held as the last frame for its
            // side.
            hsvM.recycle();
        }
    }

    /*****
     * 扫描区域轮廓并过滤识别
     *
     * @param hsvMask 一次性掩码
     * @param rgba    一次性图像（用于matchCard/裁剪）
     */
    public void scanContours(Mat hsvMask, Mat rgba, String postion) {
        try {
            long start = System.currentTimeMillis();
            // 2) 轮廓扫描
            List<MatOfPoint> contours = new ArrayList<>();  //这里得到的是轮廓，从外形角度判断
            Mat hierarchy = new Mat();
            // RETR_EXTERNAL keeps only outermost outlines, so shapes inside a larger outline are
            // not listed separately.
            Imgproc.findContours(hsvMask, contours, hierarchy,
                    org.opencv.imgproc.Imgproc.RETR_EXTERNAL,
                    org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {
                int i = 0;
                for (MatOfPoint contour : contours) {
                    i++;
                    boolean ok = false;
                    // m00 is the contour's enclosed area; outlines of 1200 pixels or less are
                    // skipped.
                    double closeArea = Imgproc.moments(contour).m00;
                    if (closeArea > 1200d) {

                        // i - 1 is the index of the current contour, so this is its own bounding
                        // box.
                        Rect rect = Imgproc.boundingRect(contours.get(i - 1));
                        // These locals shadow the fields and hold the insets in pixels.
                        int insetX = (int) (this.insetX * density);
                        int insetY = (int) (this.insetY * density);
                        // With density 2, a 120x140 box passes this first gate (over 100 wide and
                        // 130 tall). It must then either fit the configured area limits or exceed
                        // minCardWidth and cutHeight.
                        ok = (rect.width > 50.0d * this.density) && (rect.height > 65.0d * this.density);
                        if (ok) {
                            boolean cardOk = ((rect.width > this.minCardWidth * this.density)) && (rect.height > this.cutHeight * density);
                            ok = ((rect.width > this.areaMinWidth) &&
                                    (rect.height > this.areaMinHeight) &&
                                    (rect.height < this.areaMaxHeight)) || cardOk;
                            if (ok) {
                                // The inset moves the top-left corner inward while the right and
                                // bottom edges stay where they were.
                                Rect rect1 = new Rect(rect.x + insetX, rect.y + insetY,
                                        rect.width - insetX, rect.height - insetY);
                                // outROI = rgba(rect1) 的浅层视图，不复制像素
                                final Mat outROI = new Mat(rgba, rect1);
                                final Mat maskOut = new Mat(hsvMask, rect1);
                                // 4) 匹配（matchCard 内将复用这些 ROI）
                                matchCard(outROI, postion, maskOut);
                                outROI.release();
                            }
                        }
                    }
                }
            } else {
                // With no outline in this half, the stable count for that side restarts.
                resetSideCounter(postion);
            }
            hierarchy.release();
            hsvMask.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        this.blackArea = MyApp.valuesX;
        Log.e(this.logTag, "isLandscape=" + landscape + ","+"black_area="+this.blackArea[0]);
    }

    @Override
    public void run() {
        Bitmap temp;
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // The loop runs only while landscape is true; setLandscape(false) ends it after the
            // current pass. An exception from processBitmap is printed and the frame still
            // removed; any other exception ends the thread.
            while (this.landscape) {
                long start = System.currentTimeMillis();
                // The 30 ms pause runs on every pass, even when frames are waiting.
                Thread.sleep(30);
                // Size is checked before taking the lock and again inside it, since the queue may
                // be emptied in between.
                if (sourceQueue.size() > 0) {
                    synchronized (sourceQueue) {
                        if (sourceQueue.size() > 0) {
                            // The frame stays at the head of the queue while it is processed and
                            // is removed only afterwards, with the lock held throughout.
                            temp = sourceQueue.peek();
                            try {
                                this.processBitmap(temp, this.cropTop, this.cropHeight, this.cropLeft, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sourceQueue.poll();
                            dispatcher.recycleBitmap(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread" + "：" + e);
            e.printStackTrace();
        }
    }
}
