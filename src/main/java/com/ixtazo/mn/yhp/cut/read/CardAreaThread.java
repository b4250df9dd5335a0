/*
 * Pulls captured frames from the shared out-frame queue on its own thread, finds the played-card
 * areas with an HSV mask and contour analysis, and routes each area to a left, right or pop queue
 * for recognition. run polls the out queue every 35 ms while the landscape flag is set.
 * processBitmap crops each frame, builds the mask and hands it to detectCards, which keeps large
 * contours, trims them and classifies them by centroid. saveRegion keeps one reference bitmap per
 * side, enqueues an area only after it has stayed unchanged across several frames, and can append
 * a second card row via cutSecondRow. setParams supplies the scaled thresholds, and
 * setLandscape(true) must be called before run or the loop exits at once.
 */
package com.ixtazo.mn.yhp.cut.read;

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

public class CardAreaThread implements Runnable {
    /**
     * These are shared statics from BitmapQueues; this class consumes outQueue and offers into the
     * other three, which OcrRecognizeThread drains.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    /**
     * Black-border bounds, with index 0 used as the left and index 3 as the right edge;
     * setLandscape replaces this array with MyApp.valuesX, so both names then refer to the same
     * array.
     */
    protected int[] cropRect;
    private String logTag;
    private CopencvUtil copencvUtil;

    private String channelName;

    private boolean isLandscape;

    /**
     * Used both to measure the similarity between a crop and a stored reference and to join two
     * row bitmaps side by side.
     */
    private ImageComparator tinyClassifier;
    /**
     * The seven values are passed in index order to the native HSV masking call in processBitmap.
     */
    private int[] hsvRanges;
    private BitmapEdgeScanner imageCropper;

    private double scale;
    private double shapeRatio;
    private float minWidthRatio;
    private float maxWidthRatio;
    private float minHeightRatio;
    private float cropHeightRatio;
    private float minLengthRatio;
    private float leftRatio;
    private float secondRatio;
    private float rowTopRatio;
    /**
     * Scaled in setParams. In detectCards, leftLimit is the minimum contour width, and rightLimit
     * and bottomLimit are the lower and upper bounds on contour height for the wq test.
     */
    private double leftLimit;
    private double rightLimit;
    private double bottomLimit;
    /**
     * A similarity at or above this counts as the same image as the stored reference and raises
     * that side's streak; anything below replaces the reference and resets the streak to 0.
     */
    private double similarityThreshold;
    private int targetColor;
    private int cutWidth;
    private int widthScale;
    /**
     * Each side keeps one reference bitmap and a count of consecutive matching frames. saveRegion
     * recycles a reference when it replaces it, and processBitmap resets all three streaks when
     * the mask comes out empty.
     */
    private Bitmap lastLeftBitmap;
    private int leftStreak;
    private Bitmap lastRightBitmap;
    private int rightStreak;
    private Bitmap lastPopBitmap;
    private int popStreak;
    /**
     * Middle-band contours are passed on as pop only while this is true; the constructor sets it
     * to false.
     */
    private boolean popEnabled;
    /**
     * Multiplied by scale to give both the top trim and the height reduction of each detected card
     * area, so the area's bottom edge stays in place.
     */
    private int offsetK;
    /**
     * Read from UpdatePrefs in the constructor; only the value 1 enables the black-border crop in
     * processBitmap.
     */
    private int landscapeFlag;
    /**
     * In this class only recycleBitmap is called on it.
     */
    private GameServiceBridge resultSender;
    /**
     * Stores the detection ratios unscaled, since each use multiplies them by scale, but converts
     * the pixel limits into frame pixels. For example, x1 = 100 with scale = 1.5 gives leftLimit =
     * 150. This must run before frames are processed, because the constructor leaves every ratio
     * and limit at zero.
     */
    public void setParams(double scale, double shapeRatio, float minWidthRatio, float maxWidthRatio, float minHeightRatio, float cropHeightRatio, float minLengthRatio, float leftRatio, float secondRatio, float rowTopRatio, int[] hsvRanges, int cw, int x1, int x2, int px, int k1) {
        this.scale = scale;
        this.shapeRatio = shapeRatio;
        this.minWidthRatio = minWidthRatio;
        this.maxWidthRatio = maxWidthRatio;
        this.minHeightRatio = minHeightRatio;
        this.cropHeightRatio = cropHeightRatio;
        this.minLengthRatio = minLengthRatio;
        this.leftRatio = leftRatio;
        this.secondRatio = secondRatio;
        this.rowTopRatio = rowTopRatio;
        this.hsvRanges = hsvRanges;
        cutWidth = cw;
        leftLimit = x1 * scale;
        rightLimit = x2 * scale;
        bottomLimit = px * scale;
        offsetK = k1;

        System.out.println("ThsgReadT_pdks=virH=" + scale);

    }

    /**
     * Sets the defaults, reads the black-border flag from preferences, and derives the channel
     * name from the context; later branches test that name by substring. Because widthScale starts
     * at 1, the left trim of each card area is scale pixels, rounded down.
     */
    public CardAreaThread(Context context, Service service) {
        this.logTag = "截取出牌区域线程";
        this.channelName = "";
        this.isLandscape = false;
        this.cropRect = new int[4];
        this.tinyClassifier = new ImageComparator();
        this.hsvRanges = new int[7];
        this.scale = 0.0;
        this.shapeRatio = 0.0;
        this.minWidthRatio = 0.0f;
        this.maxWidthRatio = 0.0f;
        this.minHeightRatio = 0.0f;
        this.cropHeightRatio = 0.0f;
        this.minLengthRatio = 0.0f;
        this.leftRatio = 0.0f;
        this.secondRatio = 0.0f;
        this.leftLimit = 0.0;
        this.rightLimit = 0.0;
        this.bottomLimit = 0.0;
        this.rowTopRatio = 0.0f;
        this.similarityThreshold = 0.9999;
        this.targetColor = 15131875;
        this.cutWidth = 0;
        this.widthScale = 1;
        this.lastLeftBitmap = null;
        this.leftStreak = 0;
        this.lastRightBitmap = null;
        this.rightStreak = 0;
        this.lastPopBitmap = null;
        this.popStreak = 0;
        this.popEnabled = false;
        this.offsetK = 0;
        this.landscapeFlag = 0;
        this.landscapeFlag = UpdatePrefs.getOpenBlack(context);
        this.copencvUtil = new CopencvUtil();
        this.channelName = ServiceStopper2.getContextSimpleName(context);
        this.imageCropper = new BitmapEdgeScanner();
        this.resultSender = new GameServiceBridge(context, service);
    }

    // Crops the first card row and, when a second row is found below it, appends that row on the right.
    private Bitmap cutSecondRow(Bitmap rowBitmap, int minHeight, int bgColor, Bitmap rowNoStroke, int cw, String side) {
        // The first row is cropped from the top-left corner, two pixels short of the full width
        // and cropHeightRatio * scale tall. It is returned on its own when the bitmap is too short
        // or too narrow to hold a second row.
        Bitmap firstRow = this.imageCropper.cropRect(rowBitmap, 0, 0, rowBitmap.getWidth() - 2, (int) (this.cropHeightRatio * this.scale));
        // minHeight arrives from saveRegion as (secondRatio + 5) * scale, and the width must
        // exceed nine times the scaled minimum length.
        if (firstRow != null && rowBitmap.getHeight() > minHeight && rowBitmap.getWidth() > this.minLengthRatio * this.scale * 9.0) {
            int top = (int) (this.rowTopRatio * this.scale);
            int right;
            int left;
            // The edge scans run on the mask bitmap at the second row's top. Three channels fix
            // the left edge at 1 and scan only for the right edge, Child_lddlmj uses the
            // first-column and offset scanners, and every other channel uses the generic left and
            // right scanners.
            if (!this.channelName.contains("Child_Wl") && !this.channelName.contains("Child_Jxqp") && !this.channelName.contains("Child_Xymj")) {
                if (this.channelName.contains("Child_lddlmj_DdzService")) {
                    left = this.imageCropper.findFirstColumn(rowNoStroke, bgColor, top);
                    right = this.imageCropper.findRightEdgeOffset20(rowNoStroke, bgColor, top);
                } else {
                    left = this.imageCropper.findLeftEdge(rowNoStroke, bgColor, top);
                    right = this.imageCropper.findRightEdge(rowNoStroke, bgColor, top);
                }
            } else {
                right = this.imageCropper.findRightEdge(rowNoStroke, bgColor, top);
                left = 1;
            }
            System.out.println("第二排：" + left + "," + right + ",cutW=" + cw + ",top=" + top + ",imgw=" + rowBitmap.getWidth() + ",ingh=" + rowBitmap.getHeight());
            // Example: with minLengthRatio 10, scale 2 and cw 30, the edges left 5 and right 40
            // pass, because the span 35 exceeds 20 and 40 - 30 + 2 = 12 is above 0.
            if (left >= 0 && right != 0 && right - left > (int) (this.minLengthRatio * this.scale) && right - cw + 2 > 0) {
                int bottom = top + (int) (this.cropHeightRatio * this.scale);
                Bitmap secondRow = this.imageCropper.cropRect(rowBitmap, left, top, right, bottom);
                // The joined bitmap replaces firstRow, so the caller receives one bitmap holding
                // both rows.
                firstRow = this.tinyClassifier.concatHorizontal(firstRow, secondRow);
                this.resultSender.recycleBitmap(secondRow);
            }
        }
        return firstRow;
    }


    /**
     * Only the "out" queue value builds a mask; any other value leaves mat2 empty, so the call
     * just resets the streaks. The rgb frame stays owned by the caller.
     */
    public void processBitmap(Bitmap rgb, float cropTop, float cropBottom, float cropLeft, String queue) {
        System.currentTimeMillis();
        // The black-border crop applies only when landscapeFlag is 1 and a border is known. It
        // uses cropRect[0] as left and cropRect[3] as right. Callers pass maxWidthRatio as cropTop,
        // minHeightRatio as cropBottom and minWidthRatio as cropLeft.
        Bitmap cutRgb = this.landscapeFlag == 1 && (this.cropRect[0] > 0 || MyApp.valuesX[2] > 0) ? this.imageCropper.cropRectSafe(rgb, this.cropRect[0], 0, this.cropRect[3], rgb.getHeight()) : rgb;
        // The third ratio is passed as 0, so only the left, top and bottom crops vary with the
        // caller's values.
        Bitmap bitmapCropRect = this.imageCropper.cropByRatio(cutRgb, cropLeft, cropTop, 0.0f, cropBottom);

        final Mat mat = MatBitmapConverter.toMat(bitmapCropRect);
        final Mat mat2 = new Mat();
        if (queue.equals("out")) {
            // Child_Jj channels call the overload without the trailing 1400 argument; every other
            // channel passes 1400.
            if (this.channelName.contains("Child_Jj")) {
                this.copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), this.hsvRanges[0], this.hsvRanges[1], this.hsvRanges[2], this.hsvRanges[3], this.hsvRanges[4], this.hsvRanges[5], this.hsvRanges[6]);
            } else {
                this.copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat2.getNativeObjAddr(), this.hsvRanges[0], this.hsvRanges[1], this.hsvRanges[2], this.hsvRanges[3], this.hsvRanges[4], this.hsvRanges[5], this.hsvRanges[6], 1400);
            }
        }
        // An empty mask means no card area in this frame, so every side must again build up a
        // streak before anything is enqueued.
        if (mat2.cols() > 0 && mat2.rows() > 0) {
            detectCards(mat2, bitmapCropRect, queue);
        } else {

            this.leftStreak = 0;
            this.rightStreak = 0;
            this.popStreak = 0;

        }
        bitmapCropRect.recycle();
        mat.release();
        // Only a separate border-cropped bitmap is recycled here, since the original frame is
        // recycled by run.
        if (cutRgb != rgb && cutRgb != bitmapCropRect) {
            cutRgb.recycle();
        }
    }

    /**
     * Finds the outer contours of the mask and keeps those whose moment area exceeds 1300. For the
     * out side, a contour's bounding box must also exceed 50 by 65 scaled pixels and pass either
     * the wq limits or the tq ratios. Passing boxes are trimmed and sent to saveRegion by centroid
     * position. Any exception is printed and stops processing of the remaining contours for this
     * frame.
     */
    public void detectCards(Mat mat2, Bitmap bitmap2, String side) {
        try {
            System.currentTimeMillis();
            Mat m1 = new Mat();
            Utils.bitmapToMat(bitmap2, m1);
            List<MatOfPoint> points = new ArrayList<>();
            Mat mat = new Mat();
            // RETR_EXTERNAL keeps outer contours only, and CHAIN_APPROX_SIMPLE compresses straight
            // segments.
            Imgproc.findContours(mat2, points, mat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (points.size() > 0) {
                int index = 0;
                for (MatOfPoint point : points) {
                    index++;
                    Moments moments = Imgproc.moments(point);
                    // m00 is the contour area and m10 / m00 its centroid x; for example, m00 =
                    // 2000 and m10 = 900000 give x = 450.
                    if (moments.m00 > 1300.0d) {
                        int x = (int) (moments.m10 / moments.m00);
                        double axis = moments.m01;
                        double area = moments.m00;
                        // index - 1 is the position of the current contour, so this box belongs to
                        // point.
                        Rect rect = Imgproc.boundingRect(points.get(index - 1));
                        if (side.equals("out") && rect.width > this.scale * 50.0d && rect.height > this.scale * 65.0d) {
                            boolean wq = rect.width > this.leftLimit && rect.height > this.rightLimit && rect.height < this.bottomLimit;
                            boolean tq = rect.width > this.leftRatio * this.scale && rect.height > this.secondRatio * this.scale;
                            boolean neither = !wq && !tq;
                            Log.e("wq=" + wq, "tq=" + tq);
                            if (!neither) {
                                int top = (int) (this.offsetK * this.scale);
                                int width = (int) (this.widthScale * this.scale);
                                int height = (int) (this.offsetK * this.scale);
                                boolean cut = true;
                                // On this channel, a tq box wider than cols / 1.85 is cut only
                                // when its centroid lies in the right band, and then with a fixed
                                // height reduction of 25 scaled pixels; otherwise it is skipped.
                                if (tq && this.channelName.contains("Child_GgDdzWx_") && rect.width > mat2.cols() / 1.85) {
                                    if (x > mat2.cols() / 1.8) {
                                        height = (int) (this.scale * 25.0d);
                                    } else {
                                        cut = false;
                                    }
                                }
                                if (cut) {
                                    // Trim the border offsets from the detected card area
                                    Rect rect2 = new Rect(rect.x + width, rect.y + top, rect.width - width, rect.height - height);
                                    // The colour crop and the mask crop use the same rect2, so
                                    // they stay aligned. Both are OpenCV sub-views of m1 and mat2,
                                    // and they are released right after saveRegion.
                                    Mat mat3 = new Mat(m1, rect2);
                                    Mat mat4 = new Mat(mat2, rect2);
                                    // For a 1000-column mask, a centroid x of 556 or more goes
                                    // right, 416 or less goes left, and anything between is the
                                    // pop band.
                                    if (x > mat2.cols() / 1.8) {
                                        saveRegion(mat3, "right", mat4);
                                    } else {
                                        if (x < mat2.cols() / 2.4) {
                                            saveRegion(mat3, "left", mat4);
                                        } else {
                                            if (this.popEnabled) {
                                                saveRegion(mat3, "pop", mat4);
                                            }
                                        }
                                    }
                                    mat3.release();
                                    mat4.release();
                                }
                            }
                        }
                    }
                }
            }
            m1.release();
            mat.release();
            mat2.release();
            this.resultSender.recycleBitmap(bitmap2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims the right cutWidth columns when the crop is wide enough, converts both crops to
     * RGB565, and tracks each side's stability against its reference. The first frame stores the
     * reference with streak 0, and each identical frame after it adds 1. Because offers need a
     * streak from 2 to 14, the third frame is the first one offered and the fifteenth the last,
     * giving 13 offers per unchanged region. An offered bitmap passes to its queue; anything not
     * offered is recycled here.
     */
    public void saveRegion(Mat mat, String side, Mat mat2) {
        int keepFull = 1;
        // The trim applies only when the crop exceeds cutWidth by more than 10 columns. The
        // Child_lddlmj channel keeps the full width when the crop is tall and wide enough for
        // cutSecondRow to look for a second row.
        if (this.cutWidth > 0 && mat.cols() - this.cutWidth > 10) {
            if (!this.channelName.contains("Child_lddlmj_DdzService") || mat.rows() <= ((int) ((this.secondRatio + 5.0f) * this.scale)) || mat.cols() <= this.minLengthRatio * this.scale * 9.0d) {
                keepFull = 0;
            }
            if (keepFull == 0) {
                Rect cropArea = new Rect(0, 0, mat.cols() - this.cutWidth, mat.rows());
                mat = new Mat(mat, cropArea);
                mat2 = new Mat(mat2, cropArea);
            }
        }
        Bitmap b1 = MatBitmapConverter.toBitmapRgb565(mat);
        Bitmap b2 = MatBitmapConverter.toBitmapRgb565(mat2);
        double similarity = 0.0d;
        // Crops 10 pixels wide or narrower skip both the comparison and the enqueueing.
        if (b1.getWidth() > 10) {
            if (side.equals("left")) {
                if (this.lastLeftBitmap != null) {
                    similarity = this.tinyClassifier.similarityExact(b1, this.lastLeftBitmap);
                    if (similarity < this.similarityThreshold) {
                        this.lastLeftBitmap.recycle();
                        this.lastLeftBitmap = b1;
                        this.leftStreak = 0;
                    } else {
                        this.leftStreak++;
                    }
                } else {
                    this.lastLeftBitmap = b1;
                    this.leftStreak = 0;
                }
            } else if (side.equals("right")) {
                if (this.lastRightBitmap != null) {
                    similarity = this.tinyClassifier.similarityExact(b1, this.lastRightBitmap);
                    if (similarity < this.similarityThreshold) {
                        this.lastRightBitmap.recycle();
                        this.lastRightBitmap = b1;
                        this.rightStreak = 0;
                    } else {
                        this.rightStreak++;
                    }
                } else {
                    this.lastRightBitmap = b1;
                    this.rightStreak = 0;
                }
            } else if (side.equals("pop")) {
                if (this.lastPopBitmap != null) {
                    similarity = this.tinyClassifier.similarityExact(b1, this.lastPopBitmap);
                    if (similarity < this.similarityThreshold) {
                        this.lastPopBitmap.recycle();
                        this.lastPopBitmap = b1;
                        this.popStreak = 0;
                    } else {
                        this.popStreak++;
                    }
                } else {
                    this.lastPopBitmap = b1;
                    this.popStreak = 0;
                }
            }
            // similarity stays 0 for a newly stored reference, and a changed region has its streak
            // reset to 0, so only a frame that matches its reference can reach an offer.
            if (similarity > 0.8d) {
                Bitmap rows = cutSecondRow(b1, (int) ((this.secondRatio + 5.0f) * this.scale), 15131875, b2, this.cutWidth, side);
                if (rows != null) {
                    boolean offered = false;
                    if (side.equals("left")) {
                        if (this.leftStreak < 15 && this.leftStreak > 1) {
                            offered = leftQueue.offer(rows);
                        }
                    } else if (side.equals("right")) {
                        if (this.rightStreak < 15 && this.rightStreak > 1) {
                            offered = rightQueue.offer(rows);
                        }
                    } else if (side.equals("pop") && this.popStreak < 15 && this.popStreak > 1) {
                        offered = popQueue.offer(rows);
                    }
                    // A full queue makes offer return false, and a streak outside the window never
                    // calls it, so in both cases the bitmap is still owned here.
                    if (!offered) {
                        rows.recycle();
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }
        }
        // b1 is recycled only when no side holds it as its reference.
        if (b1 != this.lastLeftBitmap && b1 != this.lastRightBitmap && b1 != this.lastPopBitmap) {
            b1.recycle();
        }
        b2.recycle();
        // Only the sub-views created by the trim are released here; the untrimmed mats are
        // released by detectCards.
        if (keepFull == 0) {
            mat.release();
            mat2.release();
        }
    }

    /**
     * Sets the run loop's condition and points cropRect at the shared MyApp.valuesX array. It must
     * be called with true before run, and calling it with false ends the loop after the current
     * pass.
     */
    public void setLandscape(boolean landscape) {
        this.isLandscape = landscape;
        this.cropRect = MyApp.valuesX;
        Log.e(this.logTag, "isLandscape=" + landscape + ",black_area=" + this.cropRect[0]);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (this.isLandscape) {
                System.currentTimeMillis();
                Thread.sleep(35L);
                if (outQueue.size() > 0) {
                    synchronized (outQueue) {
                        if (outQueue.size() > 0) {
                            Bitmap out = outQueue.peek();
                            try {
                                processBitmap(out, this.maxWidthRatio, this.minHeightRatio, this.minWidthRatio, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            outQueue.poll();
                            this.resultSender.recycleBitmap(out);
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
