/*
 * Finds played-card areas in captured frames and hands cropped card images to per-seat queues. run
 * takes each frame from the shared out-frame queue. processFrame crops it to the configured out
 * area, builds an HSV mask and cuts up to three sub-regions tagged left, right and pop.
 * scanContours keeps contours whose size and position fit the configured bounds and passes each
 * crop to trackCard. trackCard compares the crop with the previous one for that seat; once it has
 * held steady, it merges a second card row via mergeSecondRow and offers the result to the left,
 * right or pop queue. applyConfig must run first: while scale is 0, run leaves frames queued and
 * only logs.
 */
package com.ixtazo.mn.yhp.spcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.e.CardBean;
import com.ixtazo.mn.yhp.e.b.e.ServiceCardConfig;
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

public class OutsReader implements Runnable {

    /**
     * Frames are added to this queue elsewhere. run holds this queue's lock while it peeks,
     * processes and then polls the head, so a frame is not removed until its processing has
     * finished.
     */
    private static Queue<Bitmap> outBitmaps = BitmapQueues.outFrameQueue;
    private int hsvRange[]; // hsv 范围
    private static Queue<Bitmap> popBitmaps = BitmapQueues.popQueue;
    private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
    private String threadLabel = "截取出牌区域线程";  //线程信息
    private String serviceName = "";
    private boolean landscape = false;
    private ImageComparator bitmapOps = new ImageComparator();
    private CardBean regionConfig = new CardBean();
    /**
     * Read only in processFrame, where roi[0] and roi[3] drive the extra horizontal crop in
     * orientation 1. This class never assigns its entries, which start at 0.
     */
    protected int roi[] = new int[4];
    /**
     * Pixel scale taken from the config's bmpInfo[2]. Size thresholds below are given in base
     * units and multiplied by it: for example, 65 * scale with scale 1.5 gives a minimum contour
     * height of 97.5 px.
     */
    private double scale = 0;
    /**
     * Taken from bmpInfo[3]; a value above 1.12 enables the tall-block shortcut in scanContours.
     */
    private double ratio = 0;
    private float roiX = 0;
    private float roiY = 0;
    private float roiWidth = 0;
    private float roiHeight = 0;
    /**
     * sideLimit and topLimit are scaled in scanContours: a block wider than sideLimit and taller
     * than topLimit is treated as two card rows.
     */
    private float sideLimit = 0;
    private float topLimit = 0;
    private float minGap = 0;
    private float baseHeight = 0;
    private float baseWidth = 0;
    /**
     * Height in pixels of one card row (baseHeight times scale, truncated). trackCard drops crops
     * shorter than this, and mergeSecondRow cuts rows of exactly this height.
     */
    private int cardHeight = 0;
    /**
     * baseWidth times scale, truncated. In mergeSecondRow, a value of 0 or 1 turns off the strip
     * append for single-row blocks.
     */
    private int cardGap = 0;
    /**
     * Vertical offset, in base units, of the second card row inside a two-row crop; mergeSecondRow
     * scales it.
     */
    private float spanLimit = 0;


    /**
     * A score at or above this against the previous crop counts as unchanged and raises the
     * stability counter. A lower score replaces the stored image and resets the counter to 0.
     */
    private double similarity = 0.9999;   // 相似度验证
    /**
     * Passed as the background colour to the edge scans in mergeSecondRow; the constructor swaps
     * it for one service.
     */
    private int lightColor = 0xE6E4E3;
    private CopencvUtil opencvUtil;
    /**
     * Columns trimmed from the right of each crop in trackCard, and subtracted from the second
     * row's right edge in mergeSecondRow.
     */
    private int offsetY = 0;
    /**
     * Each seat keeps its own last image and counter. scanContours sets the last image to null
     * when a region has no contours, so the next block starts counting from 0.
     */
    private Bitmap lastLeft = null;
    private int leftStable = 0; // 左侧稳定计数
    private Bitmap lastRight = null;
    private int rightStable = 0; // 右侧稳定计数
    private Bitmap lastPop = null;
    private int popStable = 0; // 出牌稳定计数

    /**
     * Rows, in base units, cut from the top of each accepted contour before tracking.
     */
    private int extraTop = 0;
    private BitmapEdgeScanner bitmapCropper;
    private int orientation = 0;


    /**
     * Reads the orientation flag and the context's simple class name once; serviceName then
     * selects per-service tweaks throughout the class.
     */
    public OutsReader(Context contexty, Service ochild_Wzcy_Service) {
        orientation = UpdatePrefs.getOpenBlack(contexty);
        opencvUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(contexty);
        bitmapCropper = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")) {
            lightColor = 0xEBEBEB;
        }

    }

    /**
     * Returns the top card row of bitmap, optionally widened by a strip appended to its right. In
     * two-row mode (isLast), it finds the second row's left and right edges in the mask bitmap at
     * height spany, crops that row from bitmap and concatenates it after the first. Otherwise,
     * when cardGap exceeds 1, it appends the strip that starts 3 * scale rows above the first
     * row's bottom. An exception is printed, and whatever has been built so far is returned.
     */
    private Bitmap mergeSecondRow(Bitmap bitmap, boolean isLast, int bgColor, Bitmap allBitmap, int ofy) {
        int spany = 0;

        Bitmap bit2 = null;
        // Top strip cardHeight tall, leaving out the 2 rightmost columns.
        bit2 = bitmapCropper.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, cardHeight);
        int top = 0;
        int distance = 0;
        try {
            if (bit2 != null) {
                if (isLast) {
                    top = (int) (0 * scale);
                    // Example: spanLimit 70 and scale 1.5 give spany 105, the row where the mask
                    // is scanned and where the second row's crop begins.
                    spany = (int) (spanLimit * scale);
                    spany = spany + top;
                    int left = 0;
                    int btx = 0;
                    int right = 0;
                    btx = bitmapCropper.findRightEdge(allBitmap, bgColor, spany);
                    left = (serviceName.contains("Child_TrxxylSrDdzService")) ? bitmapCropper.findLeftEdge(allBitmap, bgColor, spany) :
                            bitmapCropper.findLeftEdge(allBitmap, bgColor, spany);
                    right = btx;
                    System.out.println("第二排：" + left + "," + btx + "," + spany + ",imgw=" + bitmap.getWidth() + ",ingh=" + bitmap.getHeight() + ",h=" + cardHeight);
                    // The edges are used only when a left edge was found, the right edge is
                    // nonzero and the span between them exceeds the scaled minimum gap.
                    if (left >= 0 && right != 0 && (right - left) > (int) (minGap * scale)) {

                        // Moves the right edge left by ofy (the columns trackCard trimmed), then
                        // adds 2 back. If that crosses the left edge, the raw edge minus 2 is used
                        // instead; e.g. btx 300 and ofy 20 give right 282.
                        right = btx - ofy + 2;
                        distance = right - left;
                        if (distance < 0) {
                            right = btx - 2;
                        }

                        // h is positive only when the image is taller than spany plus one card
                        // row, so a full second row fits below.
                        int h = bitmap.getHeight() - (cardHeight + spany);
                        distance = right - left;

                        if (distance > 0 && h > 0) {
                            Bitmap row2 = bitmapCropper.cropRect(bitmap, left, spany, right, spany + cardHeight);
                            if (serviceName.contains("Child_Zjyx_Wzsk")) {
                                // For this service the first row loses its bottom 6 rows and a
                                // different concatenation is used.
                                bit2 = bitmapCropper.cropRect(bit2, 0, 0, bit2.getWidth(), bit2.getHeight() - 6);
                                bit2 = bitmapOps.concatHorizontalAlt(bit2, row2);
                            } else
                                bit2 = bitmapOps.concatHorizontal(bit2, row2);

                            bitmapOps.recycleBitmap(row2);

                        }
                    }

                } else {
                    if (cardGap > 1) {
                        spany = 0;
                        // Strip from 3 * scale rows above the row bottom down to cardHeight +
                        // cardGap. For example, scale 2, cardHeight 120 and cardGap 40 give rows
                        // 114 to 160, appended to the right of the first row.
                        bitmap = bitmapCropper.cropRect(bitmap, 0, cardHeight - (int) (3 * scale), bitmap.getWidth(), cardHeight + cardGap);
                        bit2 = bitmapOps.concatHorizontal(bit2, bitmap);
                        bitmapOps.recycleBitmap(bitmap);

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bit2;
    }


    /**
     * Crops the frame by the ratio parameters and builds an HSV mask; only zjline "out" fills the
     * mask. Exceptions are not caught here; run prints them and drops the frame.
     */
    public void processFrame(Bitmap fullBitmap, float btytop, float bh, float btxStart, float bw, String zjline) {

        long nowtime = System.currentTimeMillis();

        // In orientation 1, the frame is first cut horizontally with roi[0] and roi[3] when either
        // roi[0] or the app-wide valuesX[2] is positive.
        if (orientation == 1 && (roi[0] > 0 || MyApp.valuesX[2] > 0)) {
            fullBitmap = bitmapCropper.cropByRatioAlt(fullBitmap, roi[0], 0, roi[3], fullBitmap.getHeight());
        }
        Bitmap cropped1 = bitmapCropper.cropByRatioAlt(fullBitmap, btxStart, btytop, bw, bh);

        Mat frame = MatBitmapConverter.toMat(cropped1);
        Mat mask = new Mat();
        // With an empty mask, cols and rows are 0, so none of the regions below is scanned.
        if (zjline.equals("out")) {

            opencvUtil.jniImageOutHsvCom(frame.getNativeObjAddr(), mask.getNativeObjAddr(),
                    hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 2300);
        }

        Rect roi2 = null;

        if (mask.cols() > 0 && mask.rows() > 0) {

            int fw = frame.cols();
            int fh = frame.rows();
            // Each region is switched on by entry 0 of its info array and placed by dividing the
            // frame size. Entries 1 and 2 give x and y as fw/n and fh/n (0 when n is 0 or less),
            // entry 3 gives the width as fw/n, and entry 4 gives the height, defaulting to the
            // rest of the frame below y. Example: fw 900 with entries {1,3,0,2,0} gives x 300, y
            // 0, width 450 and height fh.
            if (regionConfig.getFrameInfo()[0] == 1) {
                int tx = 0, ty = 0, w = 0, h = 0;
                tx = regionConfig.getFrameInfo()[1] > 0 ? (int) (fw / regionConfig.getFrameInfo()[1]) : 0;
                ty = regionConfig.getFrameInfo()[2] > 0 ? (int) (fh / regionConfig.getFrameInfo()[2]) : 0;
                w = (int) (fw / regionConfig.getFrameInfo()[3]);
                h = regionConfig.getFrameInfo()[4] > 0 ? (int) (fh / regionConfig.getFrameInfo()[4]) : fh - ty;
                roi2 = new Rect(tx, ty, w, h);
                // Frame and mask views use the same rectangle, so contour coordinates found in the
                // mask line up with pixels in the frame view.
                Mat miniMOB = new Mat(frame, roi2);
                Mat miniMTB = new Mat(mask, roi2);
                scanContours(miniMTB, miniMOB, "left");

                miniMTB.release();
                miniMOB.release();
            }
            // Same layout as above using field info; crops are tagged right.
            if (regionConfig.getFieldInfo()[0] == 1) {
                int tx = 0, ty = 0, w = 0, h = 0;
                tx = regionConfig.getFieldInfo()[1] > 0 ? (int) (fw / regionConfig.getFieldInfo()[1]) : 0;
                ty = regionConfig.getFieldInfo()[2] > 0 ? (int) (fh / regionConfig.getFieldInfo()[2]) : 0;
                w = (int) (fw / regionConfig.getFieldInfo()[3]);
                h = regionConfig.getFieldInfo()[4] > 0 ? (int) (fh / regionConfig.getFieldInfo()[4]) : fh - ty;
                roi2 = new Rect(tx, ty, w, h);

                Mat miniMTB = new Mat(mask, roi2);
                Mat miniMOB = new Mat(frame, roi2);
                scanContours(miniMTB, miniMOB, "right");
                miniMTB.release();
                miniMOB.release();
            }
            // Same layout again using slot info; crops are tagged pop.
            if (regionConfig.getSlotInfo()[0] == 1) {
                int tx = 0, ty = 0, w = 0, h = 0;
                tx = regionConfig.getSlotInfo()[1] > 0 ? (int) (fw / regionConfig.getSlotInfo()[1]) : 0;
                ty = regionConfig.getSlotInfo()[2] > 0 ? (int) (fh / regionConfig.getSlotInfo()[2]) : 0;
                w = (int) (fw / regionConfig.getSlotInfo()[3]);
                h = regionConfig.getSlotInfo()[4] > 0 ? (int) (fh / regionConfig.getSlotInfo()[4]) : fh - ty;
                roi2 = new Rect(tx, ty, w, h);

                Mat miniMTB = new Mat(mask, roi2);
                Mat miniMOB = new Mat(frame, roi2);
                scanContours(miniMTB, miniMOB, "pop");
                miniMTB.release();
                miniMOB.release();
            }

        }
        cropped1.recycle();
        frame.release();
        mask.release();
    }

    /**
     * Copies the service config into regionConfig and derives the per-frame fields from it. Pixel
     * sizes are base values times scale, truncated: cardInfo[4] of 10 with scale 1.5 gives offsetY
     * 15. processFrame reads seven entries of hsvRange, so the out HSV array must hold at least 7.
     */
    public void applyConfig(ServiceCardConfig mysConfig){

        regionConfig.applyConfig(mysConfig);
        ratio = regionConfig.getBmpInfo()[3];
        scale = regionConfig.getBmpInfo()[2];

        hsvRange = regionConfig.getOutArrHsv();
        roiX = regionConfig.getOutArea()[0];
        roiY = regionConfig.getOutArea()[1];
        roiWidth = regionConfig.getOutArea()[2];
        roiHeight = regionConfig.getOutArea()[3];
        sideLimit = regionConfig.getOutArea()[6];
        topLimit = regionConfig.getTwoOutArea()[1];
        baseHeight = regionConfig.getCardHeight();
        baseWidth = regionConfig.getBaseWidth();
        cardHeight = (int) (baseHeight * scale);
        cardGap = (int) (baseWidth * scale);

        if (regionConfig.getPlayerInfo()[1] == 1) {
            hasTop = true;

        }
        offsetY = (int) (regionConfig.getCardInfo()[4] * scale);
        extraTop = regionConfig.getCardInfo()[5];
        spanLimit = regionConfig.getTwoOutArea()[2];
    }

    private boolean hasTop = false;

    /**
     * Decides whether a crop for one seat has settled and, if so, queues it for recognition. The
     * crop is trimmed on the right by offsetY, converted with its mask to RGB565 bitmaps and
     * compared with the last crop for that direction. firstFrame is the two-row flag from
     * scanContours and is passed on to mergeSecondRow.
     */
    public void trackCard(Mat miniMOB, String direction, Mat mask,
                                          boolean firstFrame) {
        Bitmap bitmap = null;
        Bitmap mask2 = null;
        if(offsetY>0)
        {
            // The trim is skipped when it would leave 10 columns or fewer.
            if(miniMOB.cols()-offsetY>10)
            {
                Rect roi2 = new Rect(0, 0, miniMOB.cols()-offsetY, miniMOB.rows());
                miniMOB = new Mat(miniMOB, roi2);
            }
        }

        bitmap = MatBitmapConverter.
            toBitmapRgb565(miniMOB);
            mask2 = MatBitmapConverter.toBitmapRgb565(mask);

        double ssim = 0;
        // A crop too narrow or shorter than one card row is neither compared nor stored.
        if (bitmap.getWidth() <= 12 || bitmap.getHeight() < cardHeight) {
            Log.e("", "w=" + bitmap.getWidth()
                    + ",h=" + bitmap.getHeight());

            return;
        }
        // Only the branch matching direction runs. A first sighting stores the image and leaves
        // ssim at 0.
        if (direction.equals("left")) {
            if (lastLeft != null) {

                ssim = bitmapOps.similarityExact(bitmap, lastLeft);
                if (ssim < similarity) {

                    lastLeft = bitmap;
                    leftStable = 0;
                } else {

                    leftStable++;
                }
            } else {
                lastLeft = bitmap;
                leftStable = 0;
            }
        }
        if (direction.equals("right")) {
            if (lastRight != null) {

                ssim = bitmapOps.similarityExact(bitmap, lastRight);
                if (ssim < similarity) {

                    lastRight = bitmap;
                    rightStable = 0;
                } else {

                    rightStable++;
                }
            } else {
                lastRight = bitmap;
                rightStable = 0;
            }
        }

        if (direction.equals("pop")) {
            if (lastPop != null) {

                ssim = bitmapOps.similarityExact(bitmap, lastPop);
                if (ssim < similarity) {

                    lastPop = bitmap;
                    popStable = 0;
                } else {

                    popStable++;
                }
            } else {
                lastPop = bitmap;
                popStable = 0;
            }
        }
        // A first sighting (ssim 0) never gets past this check. A score between 0.80 and
        // similarity does pass, but that branch reset the counter to 0, so the queue checks below
        // reject it.
        if (ssim > 0.80) {
            float tt = (topLimit);
            double kt = scale;
            if (serviceName.contains("Child_Wzcy") || serviceName.contains("Child_Zjyx_Wzsk")) {
                tt = (topLimit);
                kt = scale;
            }


            // The queued image is the merged result; the stored last image stays as it was for the
            // next comparison.
            bitmap = mergeSecondRow(bitmap, firstFrame, lightColor, mask2, offsetY);

            if (bitmap != null) {
                // A crop is queued on every frame while its counter is between 2 and 19. So after
                // two unchanged repeats it is offered once per frame, up to 18 times, then not
                // again until the image changes.
                if (direction.equals("left") && leftStable < 20 && leftStable > 1) {
                    leftBitmaps.offer(bitmap);
                }
                if (direction.equals("right") && rightStable < 20 && rightStable > 1) {
                    rightBitmaps.offer(bitmap);
                }

                if (direction.equals("pop") && popStable < 20 && popStable > 1) {
                    popBitmaps.offer(bitmap);
                }

            } else {
                System.out.println("出牌为空");
            }


        }

        mask2.recycle();

    }

    /**
     * Finds the outer contours in a region's mask and passes each block that meets the size and
     * position rules to trackCard. Size filters use the moment area and the bounding box scaled by
     * scale. Any exception is printed, and the rest of the region is skipped.
     */
    public void scanContours(Mat miniMTB, Mat miniMOB, String direction) {
        try {
            long nowTime = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(miniMTB, contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // spant trims extraTop scaled rows from the top of each kept crop, with one extra base
            // row for one service; spanBottomt trims one scaled column from its left.
            int spant = (int) (extraTop * scale);
            int spanBottomt = (int) (1 * scale);
            if (serviceName.equals("Child_Lyfjqp_GutianService")) {
                spant = (int) ((extraTop + 1) * scale);
            }
            if (contours.size() > 0) {

                Iterator<MatOfPoint> contourIterator = contours.iterator();
                int i = 0;
                while (contourIterator.hasNext()) {
                    MatOfPoint contour = contourIterator.next();
                    // i runs one ahead of the iterator, so i - 1 indexes the current contour in
                    // contours for boundingRect and drawContours.
                    i++;

                    Moments moments = Imgproc.moments(contour);
                    // m00 is the contour's area; blocks of 1300 px or less are ignored.
                    if (moments.m00 > 1300) {
                        double contourh = moments.m01 * moments.m00;
                        double contourw = (moments.m10 * moments.m00);
                        Rect rect = Imgproc.boundingRect(contours.get(i - 1));

                        // The box must exceed 50 by 65 base units yet be smaller than the region
                        // both ways, which drops contours spanning the whole region.
                        if (rect.width > (scale * 50) && rect.height > (scale * 65)
                                && rect.width < miniMTB.cols() && rect.height < miniMTB.rows()
                        ) {

                            boolean leftTemp = true;
                            boolean rightTemp = true;


                            boolean verifyMP1 = false;
                            boolean verify3 = false;
                            int spanX = 0;
                            boolean ttrun = false;

                            // Normal acceptance requires a block wider and taller than outArea[4]
                            // and [5] and shorter than outArea[7], all scaled. The alternative is
                            // ttrun: a block wider than sideLimit and taller than topLimit,
                            // treated as two card rows.
                            leftTemp = (rect.width > (regionConfig.getOutArea()[4] * scale))
                                    && (rect.height > (regionConfig.getOutArea()[5] * scale));
                            rightTemp = rect.height < (regionConfig.getOutArea()[7] * scale);
                            ttrun = rect.width > ((sideLimit) * scale) && rect.height > ((topLimit) * scale);
                            spanX = rect.width - spanBottomt;

                            if ((leftTemp && rightTemp) || ttrun) {
                                verifyMP1 = true;

                            }
                            // When ratio exceeds 1.12, a block wider than sideLimit and taller
                            // than 130 base units is accepted as two rows whatever the checks
                            // above said.
                            if (ratio > 1.12 && (rect.width > ((sideLimit) * scale)
                                    && rect.height > ((130) * scale))) {
                                verify3 = true;
                                ttrun = true;
                                verifyMP1 = verify3;
                            }
                            boolean positionTrue = true;
                            if (direction.contains("right") || direction.contains("left")) {
                                // Left and right blocks touching the top edge are rejected when
                                // wider than sideLimit minus 50 px. Right blocks touching the left
                                // edge are rejected when at least 15 * minGap wide. Left blocks
                                // touching the right edge are rejected when narrower than
                                // sideLimit.
                                positionTrue = (rect.y == 0 && rect.width > (((sideLimit) * scale) - 50)) ? false : true;
                                if (positionTrue) {
                                    if (direction.contains("right")) {
                                        positionTrue = rect.x == 0 && rect.width >= (15 * minGap) ? false : true;
                                    } else if (direction.contains("left")) {
                                        if ((rect.x + rect.width) == miniMTB.cols() && rect.width < ((sideLimit) * scale)) {
                                            positionTrue = false;
                                        }

                                    }

                                }

                            }

                            if (verifyMP1 && positionTrue) {

                                // Filling the contour white makes the mask crop handed to
                                // trackCard solid inside the block; that crop becomes the bitmap
                                // mergeSecondRow scans for edges.
                                Imgproc.drawContours(miniMTB, contours, i - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
                                // Example: scale 2, extraTop 3 and rect (10, 0, 200, 150) give
                                // spant 6, spanBottomt 2 and a crop at (12, 6) of 198 by 144,
                                // still ending at the box's right and bottom edges.
                                Rect roi2 = new Rect(rect.x + spanBottomt, rect.y + spant, spanX, rect.height - spant);
                                Mat mat1 = new Mat(miniMOB, roi2);
                                Mat mat2 = new Mat(miniMTB, roi2);

                                trackCard(mat1, direction, mat2, ttrun);
                                mat1.release();
                            }

                        }

                    }
                }

            } else {
                // With no contours at all, the last image for this direction is cleared, so the
                // next block starts a fresh stability count.
                if (direction.contains("left")) {

                    lastLeft = null;

                }
                if (direction.contains("right")) {
                    lastRight = null;
                }
                if (direction.contains("pop")) {
                    lastPop = null;
                }
            }
            miniMOB.release();
            hierarchy.release();
            miniMTB.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * run loops only while this is true. Setting it false ends the loop after the current pass; if
     * it is false when run starts, run returns at once.
     */
    public void setLandscape(boolean land) {
        landscape = land;
        Log.e(threadLabel, "isLandscape=" + landscape);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {

            while (landscape) {

                long nowtime = System.currentTimeMillis();
                // Pauses about 39 ms per pass, even when the queue is empty.
                Thread.sleep(3 * 13);
                if (scale != 0) {
                    if (outBitmaps.size() > 0) {

                        // The size is checked again under the lock, since another thread may have
                        // emptied the queue in between.
                        synchronized (outBitmaps) {
                            if (outBitmaps.size() > 0) {

                                // The frame stays at the head until processFrame returns. An
                                // exception from processFrame is printed, and the frame is still
                                // polled and recycled.
                                Bitmap bx = outBitmaps.peek();
                                try {
                                    processFrame(
                                            bx,
                                            roiY,
                                            roiHeight, roiX, roiWidth, "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                outBitmaps.poll();
                                bitmapOps.recycleBitmap(bx);
                            }
                        }
                    }
                } else {
                    // Until applyConfig has set scale, nothing is consumed and this logs once per
                    // pass.
                    Log.e("没有获取到值", "virH=" + scale + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }

            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

}
