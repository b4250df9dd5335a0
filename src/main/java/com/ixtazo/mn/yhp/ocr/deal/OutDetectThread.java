/*
 * Runs a polling loop that takes screenshot frames from a shared queue, crops the configured play
 * area, masks it with a native HSV filter and searches up to three configured sub-regions,
 * labelled left, right and pop, for large blobs. Each accepted blob is cut out and compared with
 * the previous cut for the same region. Once the same picture has repeated for a few frames, it is
 * sliced into one or two rows, joined into a single strip and offered to that region's output
 * queue. applyConfig must run first: until it sets a non-zero scale, run only logs. Per-region
 * comparison state lives in instance fields, while the input and output queues are static and
 * shared.
 */
package com.ixtazo.mn.yhp.ocr.deal;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.e.CardBeanAlt;
import com.ixtazo.mn.yhp.e.b.e.WzmkCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 截取出牌区域线程
 */
public class OutDetectThread implements Runnable {
    /**
     * Input frames. run holds this queue's lock while processing the head frame, and only
     * afterwards removes and recycles it.
     */
    private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
    /**
     * Output queues, one per region. handleSlice offers a joined strip here only while that
     * region's picture is stable.
     */
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadName = "截取出牌区域线程";
    private String deviceName = "";
    private boolean landscape = false;
    private ImageComparator imageHelper = new ImageComparator();
    private CardBeanAlt areaConfig = new CardBeanAlt();
    /**
     * Seven HSV bounds, set by applyConfig and passed in order to the native mask call.
     */
    private int[] hsvRange;
    /**
     * Scale factor from the config, by which every config size is multiplied. Zero means not
     * configured, and run then skips frames.
     */
    private double scale = 0D;
    private float roiX = 0F;
    private float roiWidth = 0F;
    private float roiY = 0F;
    private float roiHeight = 0F;
    /**
     * Unscaled width limit. A blob wider than this times scale and taller than minY times scale is
     * accepted on its own (outMax in findOutBlocks).
     */
    private float outsideLimit = 0F;
    /**
     * Also the unscaled height that a slice must exceed to be split into two rows in
     * extractOutSlice.
     */
    private float minY = 0F;
    private float minWidth = 0F;
    private float heightLimit = 0F;
    private float widthLimit = 0F;
    /**
     * Scaled height of one card row. It is the height of the first slice and the minimum slice
     * height handleSlice accepts.
     */
    private int rowHeight = 0;
    /**
     * Scaled band height added below the first row when a slice is not split into two rows; a
     * value of 0 or 1 disables it.
     */
    private int extraHeight = 0;
    private float offsetY = 0F;
    /**
     * A new picture at or above this similarity to the last one counts as unchanged and raises the
     * stable count; a lower value resets the count.
     */
    private double similarityThreshold = 0.9999;
    /**
     * Colour passed to the edge scans in extractOutSlice; the constructor replaces it for one
     * service.
     */
    private int backgroundColor = 15131875;
    private int rightMargin = 0;
    /**
     * Last picture and repeat count for each region. A count of 2 to 19 lets a slice through, and
     * findOutBlocks clears the picture when a region shows no contours.
     */
    private Bitmap lastLeftFrame = null;
    private int leftStableCount = 0;
    private Bitmap lastRightFrame = null;
    private int rightStableCount = 0;
    private Bitmap lastPopFrame = null;
    private int popStableCount = 0;
    private boolean sideOutEnabled = false;
    /**
     * Kept unscaled; findOutBlocks scales it and trims that many rows from the top of each blob.
     */
    private int topMargin = 0;
    private CopencvUtil opencvUtil;
    private BitmapEdgeScanner bitmapCropper;
    /**
     * Only [0] (left bound) and [3] (right bound) are read, in processFrame's optional horizontal
     * crop.
     */
    protected int[] cropRange = new int[4];
    /**
     * Read from UpdatePrefs at construction; the value 1 enables the horizontal crop in
     * processFrame.
     */
    private int screenMode = 0;

    /**
     * deviceName is the context's simple name, and many branches below test substrings of it.
     */
    public OutDetectThread(Context context, Service service) {
        this.screenMode = UpdatePrefs.getOpenBlack(context);
        this.opencvUtil = new CopencvUtil();
        this.deviceName = ServiceStopper2.getContextSimpleName(context);
        this.bitmapCropper = new BitmapEdgeScanner();
        if (deviceName.equals("Child_TtDdzService")) {
            backgroundColor = 15461355;
        }
    }

    /**
     * Builds the strip for one blob. The top row of height rowHeight is always taken. When the
     * blob is tall and wide enough, a second row is located by edge scans in outImgMat and joined
     * to the right of the first; otherwise an optional extra band is joined. Returns null only
     * when the first crop yields null, and an exception keeps whatever was built so far.
     */
    private Bitmap extractOutSlice(Bitmap mat,
                                   int i,
                                   int j,
                                   Bitmap outImgMat,
                                   int rightMargin) {
        // Two rows are assumed when the height exceeds i and the width exceeds six scaled card
        // widths; for example, minWidth 40 at scale 1.5 needs a width above 360.
        boolean outSuddenAppear = false;
        if ((mat.getHeight() > i) && (mat.getWidth() > minWidth * scale * 6))
            outSuddenAppear = true;
        // cropRect is called here with left, top, right and bottom values. This right edge stops 2
        // px short of the slice width.
        Bitmap firstOut = bitmapCropper.cropRect(mat, 0, 0, mat.getWidth() - 2, rowHeight);
        if (firstOut != null) {
            try {
                if (outSuddenAppear) {
                    // This local shadows the field and holds the scaled top of the second row.
                    int offsetY = (int) (this.offsetY * scale);
                    int x_1 = bitmapCropper.findLeftEdge(outImgMat, j, offsetY);
                    int x_2 = bitmapCropper.findRightEdge(outImgMat, j, offsetY);
                    int rMargin = rightMargin;
                    // Device-specific overrides of the scanned edges. Setting x_1 to 1 starts the
                    // second row at the left; setting x_2 to the first row's width with no margin
                    // extends it to the right.
                    if (deviceName.contains("Child_TrxxylSrDdzService")) {
                        if ((mat.getHeight() > scale * 135) && deviceName.contains("Child_TrxxylSrDdzService")) {
                            rMargin = 0;
                            x_2 = firstOut.getWidth();
                        }

                        x_1 = 1;
                    } else if (deviceName.contains("Child_JxqpPy")) {
                        x_1 = 1;
                    } else if (deviceName.contains("Child_Wzcy") || deviceName.contains("Child_Zjyx_Wz")) {
                        rMargin = 0;
                        x_1 = 1;
                        x_2 = firstOut.getWidth();
                    }

                    System.out.println("第二排：" + x_1 + "," + x_2 + "," + offsetY +
                            ",imgw=" + mat.getWidth() + ",ingh=" + mat.getHeight() + ",h=" + rowHeight);
                    // The scan result is used only if both edges were found and their span exceeds
                    // one scaled card width.
                    if ((x_1 >= 0) && (x_2 != 0) && (x_2 - x_1 > (int) (minWidth * scale))) {
                        // Pulls the right edge in by the margin and then adds 2 px; for example,
                        // x_1 5, x_2 200 and margin 30 give 172. If that would cross x_1, only 2
                        // px are taken off instead.
                        int adjustedRight = x_2 - rMargin + 2;
                        if (adjustedRight - x_1 < 0) x_2 -= 2;
                        else x_2 = adjustedRight;
                        // The second row is cut only when it has positive width and fits above the
                        // bottom of the slice.
                        int bottomDistance = mat.getHeight() - (rowHeight + offsetY);
                        if ((x_2 - x_1) > 0 && (bottomDistance) > 0) {
                            Bitmap secondOut = bitmapCropper.cropRect(mat, x_1, offsetY, x_2, offsetY + rowHeight);
                            if (deviceName.contains("Child_Zjyx_Wz")) {
                                // For this device, the first row loses its bottom 6 px and the
                                // alternative join is used.
                                firstOut = bitmapCropper.cropRect(firstOut, 0, 0, firstOut.getWidth(), firstOut.getHeight() - 6);
                                firstOut = imageHelper.concatHorizontalAlt(firstOut, secondOut);
                            } else
                                firstOut = imageHelper.concatHorizontal(firstOut, secondOut);
                            imageHelper.recycleBitmap(secondOut);
                        }
                    }
                } else if (extraHeight > 1) {
                    // Starts 3 scaled pixels above the end of the first row, so the two crops
                    // overlap, and runs extraHeight past it.
                    Bitmap secondOut = bitmapCropper.cropRect(mat, 0, rowHeight - (int) (scale * 3), mat.getWidth(), rowHeight + extraHeight);
                    firstOut = imageHelper.concatHorizontal(firstOut, secondOut);
                    imageHelper.recycleBitmap(secondOut);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return firstOut;
    }

    /**
     * run passes roiY, roiHeight, roiX and roiWidth into these parameters in that order, so the
     * crop call below receives roiX, roiY, roiWidth and roiHeight. The mask is built only for
     * outtype "out"; otherwise m stays empty and no region is searched.
     */
    public void processFrame(Bitmap matAll,
                             float virtualHeight,
                             float virtualWidth,
                             float virtualX,
                             float virtualY,
                             String outtype) {
        System.currentTimeMillis();
        Bitmap bitmapAll = matAll;
        // With screenMode 1, the frame is first cut horizontally between cropRange[0] and
        // cropRange[3], keeping its full height.
        if (screenMode == 1 && (cropRange[0] > 0 || MyApp.valuesX[2] > 0)) {
            bitmapAll = bitmapCropper.cropRectSafe(matAll, cropRange[0], 0, cropRange[3], matAll.getHeight());
        }
        Bitmap outImgMat = bitmapCropper.cropByRatioAlt(bitmapAll, virtualX, virtualHeight, virtualY, virtualWidth);
        Mat mat = MatBitmapConverter.toMat(outImgMat);
        Mat m = new Mat();
        // The native call writes into m the mask that findOutBlocks searches for contours; the
        // last argument is a fixed constant.
        if (outtype.equals("out"))
            opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), m.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2],
                    hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6],1450);
        if (m.cols() > 0 && m.rows() > 0) {
            int widthAll = mat.cols();
            int heightAll = mat.rows();
            // Each enabled region is given as divisors of the area: x = width / [1], y = height /
            // [2], w = width / [3], h = height / [4]. A divisor of 0 puts x or y at 0, or extends
            // h to the bottom. For example, width 900 with [1]=3 and [3]=3 gives x 300 and w 300.
            if (areaConfig.getFrameInfo()[0] == 1) {
                int piecuentX = areaConfig.getFrameInfo()[1] > 0 ? (int) (widthAll / areaConfig.getFrameInfo()[1]) : 0;
                int piecuentY = areaConfig.getFrameInfo()[2] > 0 ? (int) (heightAll / areaConfig.getFrameInfo()[2]) : 0;
                int pieceuntW = (int) (widthAll / areaConfig.getFrameInfo()[3]);
                int pieceuntH = areaConfig.getFrameInfo()[4] > 0 ? (int) (heightAll / areaConfig.getFrameInfo()[4]) : heightAll - piecuentY;
                Rect o = new Rect(piecuentX, piecuentY, pieceuntW, pieceuntH);
                Mat outImgMat_ = new Mat(mat, o);
                // These submats share pixels with mat and m, so contours that findOutBlocks fills
                // in m_ are written into m.
                Mat m_ = new Mat(m, o);
                findOutBlocks(m_, outImgMat_, "left");
                m_.release();
                outImgMat_.release();
            }
            if (areaConfig.getFieldInfo()[0] == 1) {
                int piecuentX = areaConfig.getFieldInfo()[1] > 0 ? (int) (widthAll / areaConfig.getFieldInfo()[1]) : 0;
                int piecuentY = areaConfig.getFieldInfo()[2] > 0 ? (int) (heightAll / areaConfig.getFieldInfo()[2]) : 0;
                int pieceuntW = (int) (widthAll / areaConfig.getFieldInfo()[3]);
                int pieceuntH = areaConfig.getFieldInfo()[4] > 0 ? (int) (heightAll / areaConfig.getFieldInfo()[4]) : heightAll - piecuentY;
                Rect o = new Rect(piecuentX, piecuentY, pieceuntW, pieceuntH);
                Mat m_ = new Mat(m, o);
                Mat outImgMat_ = new Mat(mat, o);
                findOutBlocks(m_, outImgMat_, "right");
                m_.release();
                outImgMat_.release();
            }
            if (areaConfig.getSlotInfo()[0] == 1) {
                int piecuentX = areaConfig.getSlotInfo()[1] > 0 ? (int) (widthAll / areaConfig.getSlotInfo()[1]) : 0;
                int piecuentY = areaConfig.getSlotInfo()[2] > 0 ? (int) (heightAll / areaConfig.getSlotInfo()[2]) : 0;
                int pieceuntW = (int) (widthAll / areaConfig.getSlotInfo()[3]);
                int pieceuntH = areaConfig.getSlotInfo()[4] > 0 ? (int) (heightAll / areaConfig.getSlotInfo()[4]) : heightAll - piecuentY;
                Rect o = new Rect(piecuentX, piecuentY, pieceuntW, pieceuntH);
                Mat m_ = new Mat(m, o);
                Mat outImgMat_ = new Mat(mat, o);
                findOutBlocks(m_, outImgMat_, "pop");
                m_.release();
                outImgMat_.release();
            }
        }
        // Only the derived images are freed here; run recycles the input frame after polling it.
        outImgMat.recycle();
        mat.release();
        m.release();
    }

    /**
     * Copies the config into areaConfig and caches its values, converting card sizes to pixels
     * with scale; for example, card height 40 at scale 1.5 gives rowHeight 60. topMargin stays
     * unscaled. sideOutEnabled is only set to true here, never back to false.
     */
    public void applyConfig(WzmkCardConfig configParams) {
        areaConfig.applyConfig(configParams);
        scale = areaConfig.getBmpInfo()[2];
        hsvRange = areaConfig.getOutArrHsv();
        roiX = areaConfig.getOutArea()[0];
        roiY = areaConfig.getOutArea()[1];
        roiWidth = areaConfig.getOutArea()[2];
        roiHeight = areaConfig.getOutArea()[3];
        outsideLimit = areaConfig.getOutArea()[6];
        minY = areaConfig.getTwoOutArea()[1];
        minWidth = areaConfig.getCardWidth();
        heightLimit = areaConfig.getCardHeight();
        widthLimit = areaConfig.getCardScale();
        rowHeight = (int) (heightLimit * scale);
        extraHeight = (int) (widthLimit * scale);
        if (areaConfig.getPlayerInfo()[1] == 1)
            sideOutEnabled = true;
        rightMargin = (int) (areaConfig.getCardInfo()[4] * scale);
        topMargin = areaConfig.getCardInfo()[5];
        offsetY = areaConfig.getTwoOutArea()[2];
    }

    /**
     * findOutBlocks passes the colour crop as maskMat and the filled mask crop as sourceMat.
     * maskBitmap below therefore holds the colour image used for comparing and slicing, and
     * sourceBitmap holds the mask given to the edge scans.
     */
    public void handleSlice(Mat maskMat,
                            String side,
                            Mat sourceMat) {
        // Trims rightMargin columns from the right only if more than 10 columns remain.
        if (rightMargin > 0) {
            if (maskMat.cols() - rightMargin > 10) {
                Rect roi = new Rect(0, 0, maskMat.cols() - rightMargin, maskMat.rows());
                maskMat = new Mat(maskMat, roi);
            }
        }
        Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(maskMat);
        Bitmap sourceBitmap = MatBitmapConverter.toBitmapRgb565(sourceMat);
        double w = 0;
        // A slice narrower than 13 px or shorter than one row is only logged.
        if (maskBitmap.getWidth() > 12 && maskBitmap.getHeight() >= rowHeight) {
            // Below the threshold, the new picture replaces the last one and the count restarts at
            // 0; otherwise the count grows. The first picture after a reset leaves w at 0, so
            // nothing is sliced for it.
            if (side.equals("left")) {
                if (lastLeftFrame != null) {
                    w = imageHelper.similarityExact(maskBitmap, lastLeftFrame);
                    if (w < similarityThreshold) {
                        lastLeftFrame = maskBitmap;
                        leftStableCount = 0;
                    } else {
                        leftStableCount++;
                    }
                } else {
                    lastLeftFrame = maskBitmap;
                    leftStableCount = 0;
                }
            }

            if (side.equals("right")) {
                if (lastRightFrame != null) {
                    w = imageHelper.similarityExact(maskBitmap, lastRightFrame);
                    if (w < similarityThreshold) {
                        lastRightFrame = maskBitmap;
                        rightStableCount = 0;
                    } else {
                        rightStableCount++;
                    }
                } else {
                    lastRightFrame = maskBitmap;
                    rightStableCount = 0;
                }
            }

            if (side.equals("pop")) {
                if (lastPopFrame != null) {
                    w = imageHelper.similarityExact(maskBitmap, lastPopFrame);
                    if (w < similarityThreshold) {
                        lastPopFrame = maskBitmap;
                        popStableCount = 0;
                    } else {
                        popStableCount++;
                    }
                } else {
                    lastPopFrame = maskBitmap;
                    popStableCount = 0;
                }
            }

            // Slicing runs whenever w exceeds 0.8. A changed picture has just reset its count to
            // 0, though, so it is not queued.
            if (w > 0.8) {
                // Height a slice must exceed to be split into two rows, with 5 units of slack
                // except on two devices.
                int i = (int) ((minY + 5) * scale);
                if (deviceName.contains("Child_Wzcy") || deviceName.contains("Child_Zjyx_Wz"))
                    i = (int) (minY * scale);
                Bitmap sliced = extractOutSlice(maskBitmap, i, backgroundColor, sourceBitmap, rightMargin);
                if (sliced != null) {
                    // Counts 2 to 19 are queued: the first copy comes from the third identical
                    // frame (count 2), and after 18 copies the region stays silent until its
                    // picture changes.
                    if (side.equals("left") && leftStableCount < 20 && leftStableCount > 1) {
                        leftQueue.offer(sliced);
                    }
                    if (side.equals("right") && rightStableCount < 20 && rightStableCount > 1) {
                        rightQueue.offer(sliced);
                    }
                    if (side.equals("pop") && popStableCount < 20 && popStableCount > 1) {
                        popQueue.offer(sliced);
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }
            // maskBitmap is not recycled because it may have been kept as the region's last
            // picture.
            sourceBitmap.recycle();
        } else {
            Log.e("", "w=" + maskBitmap.getWidth() + ",h=" + maskBitmap.getHeight());
        }

    }

    /**
     * Finds outer contours in the region's mask and sends each one that passes the size tests to
     * handleSlice. When the region has no contours, its last picture is cleared so the next
     * appearance starts over. Exceptions are printed and swallowed, so one region's failure does
     * not stop processFrame from handling the others.
     */
    public void findOutBlocks(Mat maskImage,
                              Mat sourceImage,
                              String side) {
        try {
            System.currentTimeMillis();
            List<MatOfPoint> rects = new ArrayList<MatOfPoint>();
            Mat hierarchyMat = new Mat();
            Imgproc.findContours(maskImage, rects, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (rects.size() > 0) {
                Iterator<MatOfPoint> it = rects.iterator();
                int num = 0;
                while (it.hasNext()) {
                    MatOfPoint matOfPoint = it.next();
                    // num follows the iteration, so n below is the current contour's index in
                    // rects for boundingRect and drawContours.
                    num++;
                    Moments moments = Imgproc.moments(matOfPoint);
                    // Contour area (m00) must exceed a fixed 1300 px, which is not scaled.
                    if (moments.m00 > 1300) {
                        double m01 = moments.m01;
                        double m00 = moments.m00;
                        double m10 = moments.m10;
                        double area = moments.m00;
                        int n = num - 1;
                        Rect rect = Imgproc.boundingRect(rects.get(n));
                        // The box must exceed 50 by 65 scaled pixels and be strictly smaller than
                        // the region in both directions, so a blob filling the whole region is
                        // skipped.
                        if (rect.width > (scale * 50) && rect.height > (scale * 65)
                                && rect.width < maskImage.cols() && rect.height < maskImage.rows()) {
                            boolean outArear = false;
                            // Accepted if it exceeds the outArea[4]/[5] size and is shorter than
                            // outArea[7], all scaled, or on its own if it exceeds the outsideLimit
                            // width and the minY height.
                            if (rect.width > areaConfig.getOutArea()[4] * scale && rect.height > areaConfig.getOutArea()[5] * scale) {
                                outArear = true;
                            }

                            boolean outTwoArear = false;
                            if (rect.height < areaConfig.getOutArea()[7] * scale) {
                                outTwoArear = true;
                            }

                            boolean outMax = false;
                            if (rect.width > outsideLimit * scale && rect.height > (minY) * scale) {
                                outMax = true;
                            }
                            int y_ = (int) (topMargin * scale);
                            // x_ is the scale truncated to an integer. The cut starts x_ px right
                            // of the box and loses x_ px of width, so its right edge is unchanged;
                            // for example, box (10,20,100,90) at scale 1.5 with topMargin 4 gives
                            // (11,26,99,84).
                            int x_ = (int) (1 * scale);
                            if (deviceName.contains("Child_Wx_BfGdService")) x_ = 0;
                            int w_ = rect.width - x_;

                            boolean result = false;
                            if (deviceName.contains("Child_BfGdService")) {
                                result = (outArear && outTwoArear) || outMax;
                                // For this device, a box touching the region's top edge is
                                // rejected except in the pop region.
                                if (result && rect.y == 0 && !side.equals("pop")) result = false;
                            } else {
                                Log.e("四人出牌", "outArear=" + outArear + "，" + outTwoArear + "，" + outMax);
                                result = (outArear && outTwoArear) || outMax;
                            }

                            if (result) {
                                // Fills the contour solid white in the mask before the mask crop
                                // is taken, so holes inside the blob disappear from it.
                                Imgproc.drawContours(maskImage, rects, n, new Scalar(255, 255, 255), Imgproc.FILLED);
                                Rect rect2 = new Rect(rect.x + x_, rect.y + y_, w_, rect.height - y_);
                                Mat sourceImage_ = new Mat(sourceImage, rect2);
                                handleSlice(sourceImage_, side, new Mat(maskImage, rect2));
                                sourceImage_.release();
                            }
                        }
                    }
                }
            } else {
                // With no contours, this region's last picture is forgotten, so its stable count
                // restarts on the next picture.
                if (side.contains("left"))
                    lastLeftFrame = null;
                else if (side.contains("right"))
                    lastRightFrame = null;
                else if (side.contains("pop"))
                    lastPopFrame = null;
            }
            sourceImage.release();
            hierarchyMat.release();
            maskImage.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run loops only while this is true. It must therefore be set before the thread starts, and
     * setting it to false ends the loop after the current pass.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(threadName, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // Polls about every 39 ms. An interrupt during the sleep leaves the loop through the
            // outer catch and ends the thread.
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(39);
                if (this.scale != 0) {
                    // The second size check, made inside the lock, covers a change in size between
                    // the first check and acquiring the lock.
                    if (sourceQueue.size() > 0) {//判断截图的队列是否为空，为空的话状态一直在循环
                        synchronized (sourceQueue) {
                            if (sourceQueue.size() > 0) {
                                // The frame is peeked rather than polled so it stays in the queue
                                // while processed. It is removed and recycled afterwards even if
                                // processing throws.
                                Bitmap bitmap = sourceQueue.peek();
                                try {
                                    processFrame(bitmap, roiY, roiHeight, roiX, roiWidth, "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sourceQueue.poll();
                                imageHelper.recycleBitmap(bitmap);
                            }
                        }
                    }
                } else {
                    // Logged on every pass until applyConfig supplies a non-zero scale.
                    Log.e("没有获取到值", "virH=" + this.scale + ","
                            + areaConfig.getOutArea()[1] + "," + areaConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
