package com.ixtazo.mn.yhp.h.h.ocr;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.cardlayout.child.CardLayoutBean;
import com.ixtazo.mn.yhp.cardlayout.child.ChildCardConfig;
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

public class OutReadThread implements Runnable {
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private int[] hsvRange;
    protected int[] offsets = new int[4];
    private CopencvUtil cvUtil;
    private String logTag = "截取出牌区域线程";
    private String serviceName = "";
    private boolean running = false;
    private BitmapEdgeScanner bitmapCropper;
    private ImageComparator imageComparer = new ImageComparator();
    private CardLayoutBean regionConfig = new CardLayoutBean();

    private double scale = 0.0;
    private float leftBound = 0.0F, rightBound = 0.0F, topBound = 0.0F, bottomBound = 0.0F;
    private float spareRatio = 0.0F;
    private float rowOffset = 0.0F;
    private float minWidth = 0.0F;
    private float rowHeightRatio = 0.0F;
    private float extraHeightRatio = 0.0F;
    private int rowHeight = 0;
    private int extraHeight = 0;
    private float secondRowOffset = 0.0F;
    private double similarityThreshold = 0.9999;
    private int backgroundColor = 0xe6e4e3;
    private int trimRight = 0;

    private Bitmap lastLeftFrame = null;
    private int leftStreak = 0;
    private Bitmap lastRightFrame = null;
    private int rightStreak = 0;
    private Bitmap lastPopFrame = null;
    private int popStreak = 0;

    private boolean hasCropMargin = false;
    private int minMarginX = 0;
    private int screenOrientation = 0;

    /**
     * Builds the output from the frame's top row and, when the frame is big enough, a second row
     * appended to its right. On an exception, the partly built result is returned.
     */
    private Bitmap processSecondRow(Bitmap frame, int minHeight, int color, Bitmap secondRow, int trim) {
        // A second row needs the frame taller than minHeight and wider than six card widths.
        boolean hasSecond =
                frame.getHeight() > minHeight && frame.getWidth() > minWidth * scale * 6;
        Bitmap result = bitmapCropper.cropRect(frame, 0, 0, frame.getWidth() - 2, rowHeight);
        if (result == null) {
            return result;
        }
        try {

            if (hasSecond) {
                int top = (int) (secondRowOffset * scale);
                // Edges are scanned in secondRow, the binary mask, along row top.
                int left = bitmapCropper.findLeftEdge(secondRow, color, top);
                int right = bitmapCropper.findRightEdge(secondRow, color, top);
                if (serviceName.contains("Child_Wl")) {
                    left = 1;
                }
                System.out.println(
                        "第二排：" + left + "," + right + "," + top + "," + "imgw=" + frame.getWidth()
                                + ",ingh=" +
                                frame.getHeight() + ",h=" + rowHeight);
                if (left >= 0 && right != 0) {
                    if (right - left > (int) (minWidth * scale)) {
                        // Pull the right edge in by the trim, unless that would pass the left edge
                        int trimmedRight = right - trim + 2;
                        if (trimmedRight - left < 0) {
                            right -= 2;
                        } else {
                            right = trimmedRight;
                        }
                        int bottomGap = frame.getHeight() - (rowHeight + top);
                        // The second row is skipped when it would reach the bottom of the frame.
                        if (right - left > 0 && bottomGap > 0) {
                            Bitmap secondImage =
                                    bitmapCropper.cropRect(frame, left, top, right, top + rowHeight);
                            result = imageComparer.concatHorizontal(result, secondImage);
                            imageComparer.recycleBitmap(secondImage);
                        }
                    }
                }
            } else {
                if (extraHeight <= 1) {
                    return result;
                }
                // Without a second row, an extraHeight strip is appended, starting 3*scale above
                // the end of the first row, so the two overlap. An extraHeight of 0 or 1 leaves
                // only the first row.
                int y = rowHeight - (int) (scale * 3);
                Bitmap secondImage =
                        bitmapCropper.cropRect(frame, 0, y, frame.getWidth(), rowHeight + extraHeight);
                result = imageComparer.concatHorizontal(result, secondImage);
                imageComparer.recycleBitmap(secondImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The same rect cuts both mats, so source and target must be the same size. Width and height
     * are clamped to stop one pixel short of target's edge. For example, 1000 columns with x 600
     * and width 500 gives width 399. x and y are not clamped.
     */
    private void cropRegion(String name, Mat source, Mat target, int x, int y, int width,
                            int height) {
        if (x + width >= target.cols()) {
            width = target.cols() - x - 1;
        }

        if (y + height >= target.rows()) {
            height = target.rows() - y - 1;
        }

        Rect rect = new Rect(x, y, width, height);
        Mat sourceCrop = new Mat(source, rect);
        Mat targetCrop = new Mat(target, rect);
        findOutRegions(sourceCrop, targetCrop, name);
        sourceCrop.release();
        targetCrop.release();
    }

    public void processFrame(Bitmap bitmap, float top, float bottom, float left, float right,
                             String region) {
        long startTime = System.currentTimeMillis();

        // Trim the side offsets when enabled
        if (screenOrientation == 1 && (offsets[0] > 0 || MyApp.valuesX[2] > 0)) {
            bitmap = bitmapCropper.cropRectSafe(bitmap, offsets[0], 0,
                    offsets[3], bitmap.getHeight());
        }

        // Crop the region by ratio
        Bitmap croppedBitmap = bitmapCropper.cropByRatioAlt(bitmap, left, top, right, bottom);
        Mat colorMat = MatBitmapConverter.toMat(croppedBitmap);
        Mat binaryMat = new Mat();

        // Apply HSV color extraction for "out"
        if (region.equals("out")) {
            cvUtil.jniImageOutHsvCom(colorMat.getNativeObjAddr(), binaryMat.getNativeObjAddr(),
                    hsvRange[0], hsvRange[1], hsvRange[2],
                    hsvRange[3], hsvRange[4], hsvRange[5],
                    hsvRange[6],
                    1450
            );
        }

        // Check if binaryMat has valid data
        if (binaryMat.cols() <= 0 || binaryMat.rows() <= 0) {
            // Only the "out" region fills binaryMat. Any other name, or an empty HSV result, lands
            // here and resets all three streaks.
            leftStreak = rightStreak = popStreak = 0;
            croppedBitmap.recycle();
            colorMat.release();
            binaryMat.release();
            return;
        }

        // Calculate source dimensions based on the color image
        int srcWidth = colorMat.cols();
        int srcHeight = colorMat.rows();

        // Crop the left area
        if (regionConfig.getPlayerArea()[0] == 1.0) {
            int x = (int) (regionConfig.getPlayerArea()[1] > 0 ?
                    srcWidth / regionConfig.getPlayerArea()[1] : 0);
            int y = (int) (regionConfig.getPlayerArea()[2] > 0 ?
                    srcHeight / regionConfig.getPlayerArea()[2] : 0);
            int width = (int) (srcWidth / regionConfig.getPlayerArea()[3]);
            int height = regionConfig.getPlayerArea()[4] > 0 ?
                    (int) (srcHeight / regionConfig.getPlayerArea()[4]) : (srcHeight - y);

            cropRegion("left", binaryMat, colorMat, x, y, width, height);
        }

        // Crop the right area
        if (regionConfig.getCardArea()[0] == 1.0) {
            int x = (int) (regionConfig.getCardArea()[1] > 0 ?
                    srcWidth / regionConfig.getCardArea()[1] : 0);
            int y = (int) (regionConfig.getCardArea()[2] > 0 ?
                    srcHeight / regionConfig.getCardArea()[2] : 0);
            int width = (int) (srcWidth / regionConfig.getCardArea()[3]);
            int height = regionConfig.getCardArea()[4] > 0 ?
                    (int) (srcHeight / regionConfig.getCardArea()[4]) : (srcHeight - y);

            cropRegion("right", binaryMat, colorMat, x, y, width, height);
        }

        // Crop the pop area
        if (regionConfig.getBmpArea()[0] == 1.0) {
            int x = (int) (regionConfig.getBmpArea()[1] > 0 ?
                    srcWidth / regionConfig.getBmpArea()[1] : 0);
            int y = (int) (regionConfig.getBmpArea()[2] > 0 ?
                    srcHeight / regionConfig.getBmpArea()[2] : 0);
            int width = (int) (srcWidth / regionConfig.getBmpArea()[3]);
            int height = regionConfig.getBmpArea()[4] > 0 ?
                    (int) (srcHeight / regionConfig.getBmpArea()[4]) : (srcHeight - y);

            cropRegion("pop", binaryMat, colorMat, x, y, width, height);
        }

        croppedBitmap.recycle();
        colorMat.release();
        binaryMat.release();
    }

    public void updateConfig(ChildCardConfig config) {
        regionConfig.applyConfig(config);
        scale = regionConfig.getBmpInfo()[2];
        hsvRange = regionConfig.getOutArrHsv();
        leftBound = regionConfig.getOutArea()[0];
        topBound = regionConfig.getOutArea()[1];
        rightBound = regionConfig.getOutArea()[2];
        bottomBound = regionConfig.getOutArea()[3];
        spareRatio = regionConfig.getOutArea()[6];
        rowOffset = regionConfig.getTwoOutArea()[1];
        rowHeightRatio = regionConfig.getCardHeight();
        minWidth = regionConfig.getCardWidth();
        extraHeightRatio = regionConfig.getScale();
        // Row sizes are in pixels. For example, card height 100 at scale 1.5 gives rowHeight 150.
        rowHeight = (int) (rowHeightRatio * scale);
        extraHeight = (int) (extraHeightRatio * scale);
        // hasCropMargin is only ever set here and is never cleared by a later config.
        if (regionConfig.getPlayerInfo()[1] == 1) {
            hasCropMargin = true;
        }
        trimRight = (int) (regionConfig.getCardInfo()[4] * scale);
        // This is stored unscaled and multiplied by scale where it is used.
        minMarginX = regionConfig.getCardInfo()[5];
        secondRowOffset = regionConfig.getTwoOutArea()[2];
    }

    public void setLandscape(boolean landscape) {
        running = landscape;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    /**
     * Called with the colour crop as region and the binary mask as colorRegion. A crop is queued
     * only while its streak of near-exact repeats is between 2 and 11. A region that stays still
     * is sent at most ten times, then ignored until it changes.
     */
    public void emitRegion(Mat region, String name, Mat colorRegion) {
        int flag = 1;
        if (serviceName.contains("Child_Wl")) {
            if (region.cols() < scale * 85) {
                flag = 0;
            }
        }

        if (flag != 0) {
            // The trim is applied only if what remains is wider than both one card width and
            // 20*scale. Child_Wl crops under 85*scale are never trimmed.
            if (trimRight > 0) {
                if (region.cols() - trimRight > minWidth * scale) {
                    if (region.cols() - trimRight > 20 * scale) {
                        Rect trimRect = new Rect(0, 0, region.cols() - trimRight, region.rows());
                        region = new Mat(region, trimRect);
                    }
                }
            }
        }
        Bitmap regionBitmap = MatBitmapConverter.toBitmapRgb565(region);
        Bitmap colorBitmap = MatBitmapConverter.toBitmapRgb565(colorRegion);
        // This stays 0.01 when there is no previous frame, so a first sighting never passes the
        // 0.8 test below.
        double similarity = 0.01;

        // Crops 12 px wide or less, or shorter than one row, are skipped and leave the streaks
        // unchanged.
        if (regionBitmap.getWidth() > 12 && regionBitmap.getHeight() >= rowHeight) {
            // Count how many frames in a row the region stayed the same
            if (name.equals("left")) {
                if (lastLeftFrame != null && !((similarity =
                        imageComparer.similarityExact(regionBitmap, lastLeftFrame)) <
                        similarityThreshold)) {
                    ++leftStreak;
                } else {
                    leftStreak = 0;
                }
                lastLeftFrame = regionBitmap;
            } else if (name.equals("right")) {
                if (lastRightFrame != null && !((similarity =
                        imageComparer.similarityExact(regionBitmap, lastRightFrame)) <
                        similarityThreshold)) {
                    ++rightStreak;
                } else {
                    rightStreak = 0;
                }
                lastRightFrame = regionBitmap;
            } else if (name.equals("pop")) {
                if (lastPopFrame != null && !((similarity =
                        imageComparer.similarityExact(regionBitmap, lastPopFrame)) <
                        similarityThreshold)) {
                    ++popStreak;
                } else {
                    popStreak = 0;
                }
                lastPopFrame = regionBitmap;
            }

            // Any similarity under 0.9999 has already reset the streak, so only near-exact repeats
            // get queued.
            if (similarity > 0.8D) {
                int minHeight = (int) ((rowOffset + 5.0F) * scale);
                Bitmap processedBitmap =
                        this.processSecondRow(regionBitmap, minHeight, backgroundColor, colorBitmap,
                                this.trimRight);
                if (processedBitmap != null) {
                    if (name.equals("left")) {
                        if (leftStreak < 12 && leftStreak > 1) {
                            leftQueue.offer(processedBitmap);
                        }
                    } else if (name.equals("right")) {
                        if (rightStreak < 12 && rightStreak > 1) {
                            rightQueue.offer(processedBitmap);
                        }
                    } else if (name.equals("pop")) {
                        if (popStreak < 12 && popStreak > 1) {
                            popQueue.offer(processedBitmap);
                        }
                    }
                }
            }

            colorBitmap.recycle();
        }
    }

    public void findOutRegions(Mat binary, Mat colorMat, String region) {
        try {
            long startTime = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            // Find contours
            Imgproc.findContours(binary, contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {
                int contourIndex = 0;
                for (MatOfPoint contour : contours) {
                    ++contourIndex;
                    Moments contourMoments = Imgproc.moments(contour);

                    // m00 is the contour area. Contours of 1300 px or less are dropped before any
                    // scale-based test.
                    if (contourMoments.m00 > 1300.0D) {
                        double firstMomentX = contourMoments.m10;
                        double area = contourMoments.m00;

                        Rect boundingRect =
                                Imgproc.boundingRect(contours.get(contourIndex - 1));

                        // Boxes must exceed 50x65 scaled and be strictly smaller than the mask, so
                        // a contour filling the whole region is ignored.
                        if (boundingRect.width > scale * 50
                                && boundingRect.height > scale * 65
                                && boundingRect.width < binary.cols()
                                && boundingRect.height < binary.rows()) {

                            // condition1 needs a box larger than getOutArea()[4] by [5].
                            // condition2 needs it shorter than [7]. condition3 needs it wider than
                            // [6] and taller than rowOffset. All limits are times scale. A contour
                            // passes with (1 and 2) or 3, and also needs condition4.
                            boolean condition1 =
                                    boundingRect.width > regionConfig.getOutArea()[4] * scale &&
                                            boundingRect.height > regionConfig.getOutArea()[5] * scale;
                            boolean condition2 =
                                    boundingRect.height < regionConfig.getOutArea()[7] * scale;
                            boolean condition3 =
                                    boundingRect.width > spareRatio * scale && boundingRect.height > rowOffset * scale;

                            // minMarginX is applied as a top margin. offsetX drops 1*scale at the
                            // left while width shrinks by the same amount, so the crop's right
                            // edge stays on the box.
                            int offsetY = (int) (minMarginX * scale);
                            int offsetX = (int) (1 * scale);
                            int width = boundingRect.width - offsetX;
                            boolean condition4 = true;

                            // Apply service-specific filtering
                            if (serviceName.contains("Child_Wl_")) {
                                if (boundingRect.y == 0) {
                                    if (!region.contains("pop")) {
                                        // A contour touching the top must be wider than 220*scale,
                                        // or it is dropped. A white top edge is looked for near
                                        // the box's right side for "right" and near its left side
                                        // otherwise. If one is found, the crop top moves down past
                                        // it and the height limit is lifted.
                                        if (boundingRect.width > scale * 220) {
                                            Bitmap bitmap =
                                                    MatBitmapConverter.toBitmapRgb565(binary);
                                            int checkX =
                                                    region.contains("right") ? boundingRect.x + boundingRect.width - 2 * offsetX : boundingRect.x + 2 * offsetX;
                                            int edgeY = bitmapCropper.findTopColorEdge(bitmap,
                                                    0xffffff, checkX);
                                            if (edgeY > 0) {
                                                offsetY += edgeY;
                                                if (!condition2) {
                                                    condition2 = true;
                                                }
                                            }
                                            // Wider boxes are cut to 400*scale. For "right" the
                                            // crop keeps the rightmost 400*scale.
                                            if (boundingRect.width > scale * 400) {
                                                if (region.contains("right")) {
                                                    offsetX = boundingRect.width - (int) (scale * 400);
                                                }
                                                width = (int) (scale * 400);
                                            }
                                        } else {
                                            condition4 = false;
                                        }
                                    } else {
                                        if (!((boundingRect.x != 0 || !region.contains("right")) &&
                                                (!region.contains("left") ||
                                                        boundingRect.x + boundingRect.width != binary.cols()))) {
                                            condition2 = false;
                                        }
                                    }
                                } else if (region.contains("pop")) {
                                    // A narrow pop contour touching the left or right edge fails
                                    // condition2. A wide one touching the bottom, with conditions
                                    // 2 and 3 both false, gets condition2 back, which leaves the
                                    // decision to condition1.
                                    if (boundingRect.width < scale * 300) {
                                        if (boundingRect.x == 0 ||
                                                boundingRect.x + boundingRect.width == binary.cols()) {
                                            condition2 = false;
                                        }
                                    } else if (boundingRect.y + boundingRect.height ==
                                            binary.rows() && !condition2 && !condition3) {
                                        condition2 = true;
                                    }
                                }
                            }

                            Log.e("四人出牌=" + region,
                                    "outArear=" + condition1 + "，" + condition2 + "，" + condition3);

                            if ((condition1 && condition2 || condition3) && condition4) {
                                // Fill contour and crop
                                Imgproc.drawContours(binary, contours, contourIndex - 1,
                                        new Scalar(255, 255, 255), Imgproc.FILLED);
                                Rect cropRect = new Rect(boundingRect.x + offsetX,
                                        boundingRect.y + offsetY, width, boundingRect.height - offsetY);
                                Mat colorCrop = new Mat(colorMat, cropRect);
                                Mat binaryCrop = new Mat(binary, cropRect);
                                // The colour crop goes in as emitRegion's region, and the filled
                                // binary mask as its colorRegion.
                                emitRegion(colorCrop, region, binaryCrop);
                                colorCrop.release();
                            }
                        }
                    }
                }
            } else {
                // No contours clears the last frame, so the streak restarts at the next sighting.
                if (region.contains("left")) {
                    lastLeftFrame = null;
                } else if (region.contains("right")) {
                    lastRightFrame = null;
                } else if (region.contains("pop")) {
                    lastPopFrame = null;
                }
            }

            // This releases the Mats it was given, including the ones the caller passed in.
            colorMat.release();
            hierarchy.release();
            binary.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {
            // running starts false and only setLandscape sets it, so run() returns at once unless
            // that was called with true first. An exception from processFrame is printed and the
            // frame still removed; any other exception ends the loop and the thread.
            while (running) {
                long startTime = System.currentTimeMillis();
                // Each pass sleeps 39 ms, so at most about 25 frames per second are taken, however
                // many are queued.
                Thread.sleep(39L);

                // scale stays 0 until updateConfig supplies a nonzero getBmpInfo()[2]. Until then
                // every pass only logs.
                if (scale != 0.0D) {
                    if (outQueue.size() > 0) {
                        // The size is checked again inside the lock. The frame is only peeked
                        // while it is processed, then polled and recycled, so it stays in the
                        // queue until processFrame returns.
                        synchronized (outQueue) {
                            if (outQueue.size() > 0) {
                                Bitmap bitmap = outQueue.peek();
                                // The bounds go in right, bottom, left, top order, matching the
                                // parameter list.
                                try {
                                    processFrame(bitmap, topBound, bottomBound, leftBound, rightBound,
                                            "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                outQueue.poll();
                                imageComparer.recycleBitmap(bitmap);
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值",
                            "virH=" + scale + "," + regionConfig.getOutArea()[1] + "," +
                                    regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

    public OutReadThread(Context context, Service service) {
        screenOrientation = UpdatePrefs.getOpenBlack(context);
        cvUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")) {
            backgroundColor = 0xebebeb;
        }
    }
}
