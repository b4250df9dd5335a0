package com.ixtazo.mn.yhp.h.k.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.h.hlbymj.CardLayout;
import com.ixtazo.mn.yhp.e.b.h.hlbymj.HlbymjCardLayout;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Reads the played-card area for up to four regions (left, right, pop, popr). Each region keeps
 * its own stable counter and output queue.
 */
public class OutAreaReadThread implements Runnable {

    private static Queue<Bitmap>    outInputQueue     = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap>    leftQueue         = BitmapQueues.leftQueue;
    private static Queue<Bitmap>    rightQueue        = BitmapQueues.rightQueue;
    private static Queue<Bitmap>    popQueue          = BitmapQueues.popQueue;
    private static Queue<Bitmap>    poprQueue         = BitmapQueues.poprQueue;

    private String                  logTag            = "截取出牌区域线程";
    private String                  serviceName       = "";
    private boolean                 isLandscape       = false;

    protected int[] cropBounds = new int[4];
    private BitmapEdgeScanner bitmapCropper;
    private ImageComparator bitmapComparator = new ImageComparator();

    private CardLayout regionConfig        = new CardLayout();

    private double virtualScale                 = 0;
    private float cropTopRatio                  = 0;
    private float cropLeftRatio                 = 0;
    private float cropYRatio                    = 0;
    private float cropXRatio                    = 0;
    private float cropWRatio                    = 0;

    private float cardHeightRatio               = 0;
    private float minWidthRatio                 = 0;
    private float cardHeight                    = 0;
    private float cardWidth                     = 0;

    private int heightPx                        = 0;
    private int widthPx                         = 0;

    private float popLimit                      = 0;

    private int[] outHsvParams;

    private double outSimilarityThreshold       = 0.9999;
    private int outBackgroundColor              = 15131875;

    private int outOffset                       = 0;

    private Bitmap lastLeftFrame      = null;
    private int leftStableCount       = 0;
    private Bitmap lastRightFrame     = null;
    private int rightStableCount      = 0;
    private Bitmap lastPopFrame       = null;
    private int popStableCount        = 0;
    private Bitmap lastPoprFrame      = null;
    private int poprStableCount       = 0;

    private CopencvUtil copencvUtil;

    private boolean landscapeFlag     = false;

    private int outMargin             = 0;

    private int orientation           = 0;

    /**
     * Orientation decides later whether frames are pre-cropped by cropBounds.
     */
    public OutAreaReadThread(Context context, Service service){
        orientation = UpdatePrefs.getOpenBlack(context);
        copencvUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();
        if(serviceName.equals("Child_TtDdzService")){
            outBackgroundColor = 15461355;
        }
    }

    /**
     * Returns the top strip of heightPx rows and, when a second row is found, appends it to the
     * right. On early exit or exception the top strip alone comes back.
     */
    private Bitmap cropSecondRow(Bitmap bmp, int cardTotalHeight, int bgColor, Bitmap maskBitmap, int offset){
        Bitmap bitmap = bitmapCropper.cropRect(bmp, 0, 0, bmp.getWidth() - 2, heightPx);
        if(bitmap == null){
            return bitmap;
        }
        int imgw = bmp.getWidth();
        int imgh = bmp.getHeight();
        try {
            int rightShift = 0;
            // Second-row search needs the image taller than cardTotalHeight and wider than seven
            // minimum card widths.
            if(imgh > cardTotalHeight && imgw > minWidthRatio * virtualScale * 7){
                int gapTop = (int) (popLimit * virtualScale);
                int gapLeft = bitmapCropper.findLeftEdge(maskBitmap, bgColor, gapTop);
                int gapRight = bitmapCropper.findRightEdge(maskBitmap, bgColor, gapTop);
                if(serviceName.contains("Child_Wl") || serviceName.contains("Child_JxqpPy")){
                    rightShift = offset;
                    gapLeft = 1;
                }else if(serviceName.contains("Child_Wzcy")){
                    gapLeft = 1;
                    gapRight = bitmap.getWidth();
                }else{
                    rightShift = offset;
                }
                System.out.println("第二排：" + gapLeft + "," + gapRight + "," + gapTop + ",imgw=" + imgw + ",ingh=" + imgh + ",h=" + heightPx);
                // No usable edges or too narrow a span means there is no second row.
                if(gapLeft < 0 || gapRight == 0 || gapRight - gapLeft <= (int) (minWidthRatio * virtualScale)){
                    return bitmap;
                }
                // Trims rightShift from the right edge, e.g. gapRight 300, offset 60 gives 242. If
                // that would pass gapLeft, only 2 columns are trimmed.
                int shiftedRight = gapRight - rightShift + 2;
                if(shiftedRight - gapLeft < 0){
                    gapRight -= 2;
                }else{
                    gapRight = shiftedRight;
                }
                int h = (int) imgh - (heightPx + gapTop);
                int w = gapRight - gapLeft;

                if(w <= 0 || h <= 0){
                    return bitmap;
                }

                // The band runs from gapTop down heightPx rows, so it matches the top strip height
                // for the horizontal join.
                Bitmap cropRest = bitmapCropper.cropRect(bmp, gapLeft, gapTop, gapRight, heightPx + gapTop);
                bitmap = bitmapComparator.concatHorizontal(bitmap, cropRest);		//顶牌条+第二排图片合并一个组图
                bitmapComparator.recycleBitmap(cropRest);
            }else{
                if(widthPx > 1){
                    // The fallback band starts 3 scaled pixels above the strip's bottom and
                    // extends widthPx rows below it, across the full width.
                    int ih = heightPx - (int) (3 * virtualScale);
                    int h = heightPx;
                    int w = bmp.getWidth();
                    Bitmap cropRest = bitmapCropper.cropRect(bmp, 0, ih, w, h + widthPx);
                    bitmap = bitmapComparator.concatHorizontal(bitmap, cropRest);
                    bitmapComparator.recycleBitmap(cropRest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The first Mat given here is the one contours are searched in. The width is clamped to end
     * one column inside the image, e.g. cols 1000, x 600, width 500 gives 399. The height is not
     * clamped.
     */
    private void processRegion(String regionType, Mat colorImage, Mat binaryImage, int cropX, int cropY, int regionWidth, int regionHeight){
        int cropWidth = cropX + regionWidth < colorImage.cols() ? regionWidth : colorImage.cols() - cropX - 1;
        Rect cropRegion = new Rect(cropX, cropY, cropWidth, regionHeight);
        Mat colorRoi = new Mat(colorImage, cropRegion);
        Mat binaryRoi = new Mat(binaryImage, cropRegion);
        scanContours(colorRoi, binaryRoi, regionType);
        colorRoi.release();
        binaryRoi.release();
    }

    public void detectOutCards(Bitmap sourceBitmap, float ratioY, float ratioHeight, float ratioX, float ratioWidth, String region){
        try {
            long startTime = System.currentTimeMillis();
            // With orientation 1, a horizontal pre-crop is taken from cropBounds[0] with width
            // cropBounds[3].
            if(orientation == 1){
                if(cropBounds[0] > 0 || MyApp.valuesX[2] > 0){
                    int offsetLeft = cropBounds[0];
                    int regionWidth = cropBounds[3];
                    sourceBitmap = bitmapCropper.cropRectSafe(sourceBitmap, offsetLeft, 0, regionWidth, sourceBitmap.getHeight());
                }
            }
            sourceBitmap = bitmapCropper.cropByRatioAlt(sourceBitmap, ratioX, ratioY, ratioWidth, ratioHeight);
            Mat colorMat = MatBitmapConverter.toMat(sourceBitmap);
            Mat thresholdMat = new Mat();
            if(region.equals("out")){
                if(serviceName.contains("Child_GgDdaWx_DdaService")){
                    copencvUtil.jniImageOutHsvCom(colorMat.getNativeObjAddr(), thresholdMat.getNativeObjAddr(), (int) outHsvParams[0], (int) outHsvParams[1],(int) outHsvParams[2],(int) outHsvParams[3],
                            (int) outHsvParams[4],(int) outHsvParams[5], outHsvParams[6], 1600);
                }else{
                    copencvUtil.jniImageOutHsvCom(colorMat.getNativeObjAddr(), thresholdMat.getNativeObjAddr(), (int) outHsvParams[0], (int) outHsvParams[1],(int) outHsvParams[2],(int) outHsvParams[3],
                            (int) outHsvParams[4],(int) outHsvParams[5], outHsvParams[6], 1600);
                }
            }
            // An empty threshold result resets all four stable counters together.
            if(thresholdMat.cols() <= 0 || thresholdMat.rows() <= 0){
                leftStableCount = 0;
                rightStableCount = 0;
                popStableCount = 0;
                poprStableCount = 0;
            }else{
                int matWidth = colorMat.cols();
                int matHeight = colorMat.rows();
                // Layout arrays are read as [enabled, x divisor, y divisor, width divisor, height
                // divisor]. A zero x or y divisor starts at 0, and a zero height divisor runs to
                // the bottom. For example, width 1000 with divisors 4 and 2 gives x 250 and width
                // 500.
                if(regionConfig.getDataArea()[0] == 1){
                    int regionX = regionConfig.getDataArea()[1] > 0 ? (int) (matWidth / regionConfig.getDataArea()[1]) : 0;
                    int regionY = regionConfig.getDataArea()[2] > 0 ? (int) (matHeight / regionConfig.getDataArea()[2]) : 0;
                    int regionWidth = (int) (matWidth / regionConfig.getDataArea()[3]);
                    int regionHeight = regionConfig.getDataArea()[4] > 0 ? (int) (matHeight / regionConfig.getDataArea()[4]) : matHeight - regionY;
                    processRegion("left", thresholdMat, colorMat, regionX, regionY, regionWidth, regionHeight);
                }
                if(regionConfig.getBodyArea()[0] == 1){
                    int regionX = regionConfig.getBodyArea()[1] > 0 ? (int) (matWidth / regionConfig.getBodyArea()[1]) : 0;
                    int regionY = regionConfig.getBodyArea()[2] > 0 ? (int) (matHeight / regionConfig.getBodyArea()[2]) : 0;
                    int regionWidth = (int) (matWidth / regionConfig.getBodyArea()[3]);
                    int regionHeight = regionConfig.getBodyArea()[4] > 0 ? (int) (matHeight / regionConfig.getBodyArea()[4]) : matHeight - regionY;
                    processRegion("right", thresholdMat, colorMat, regionX, regionY, regionWidth, regionHeight);
                }
                if(regionConfig.getBottomArea()[0] == 1){
                    int regionX = regionConfig.getBottomArea()[1] > 0 ? (int) (matWidth / regionConfig.getBottomArea()[1]) : 0;
                    int regionY = regionConfig.getBottomArea()[2] > 0 ? (int) (matHeight / regionConfig.getBottomArea()[2]) : 0;
                    int regionWidth = (int) (matWidth / regionConfig.getBottomArea()[3]);
                    int regionHeight = regionConfig.getBottomArea()[4] > 0 ? (int) (matHeight / regionConfig.getBottomArea()[4]) : matHeight - regionY;
                    processRegion("pop", thresholdMat, colorMat, regionX, regionY, regionWidth, regionHeight);
                }
                if(regionConfig.getHeadArea()[0] == 1){
                    int regionX = regionConfig.getHeadArea()[1] > 0 ? (int) (matWidth / regionConfig.getHeadArea()[1]) : 0;
                    int regionY = regionConfig.getHeadArea()[2] > 0 ? (int) (matHeight / regionConfig.getHeadArea()[2]) : 0;
                    int regionWidth = (int) (matWidth / regionConfig.getHeadArea()[3]);
                    int regionHeight = regionConfig.getHeadArea()[4] > 0 ? (int) (matHeight / regionConfig.getHeadArea()[4]) : matHeight - regionY;
                    processRegion("popr", thresholdMat, colorMat, regionX, regionY, regionWidth, regionHeight);
                }
            }
            // colorMat, thresholdMat and the cropped bitmap are freed here.
            sourceBitmap.recycle();
            colorMat.release();
            thresholdMat.release();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must be applied before run() does any work; a zero screen scale keeps the loop only logging.
     * Card sizes are converted to pixels once here.
     */
    public void applyRegionConfig(HlbymjCardLayout layoutConfig){
        regionConfig.applyConfig(layoutConfig);
        virtualScale = regionConfig.getBmpInfo()[2];
        outHsvParams = regionConfig.getOutArrHsv();
        cropTopRatio = regionConfig.getOutArea()[0];
        cropYRatio = regionConfig.getOutArea()[1];
        cropLeftRatio = regionConfig.getOutArea()[2];
        cropXRatio = regionConfig.getOutArea()[3];
        cropWRatio = regionConfig.getOutArea()[6];
        cardHeightRatio = regionConfig.getTwoOutArea()[1];
        cardHeight = regionConfig.getCardHeight();
        cardWidth = regionConfig.getCardWidth();
        minWidthRatio = regionConfig.getCardWidth();
        heightPx = (int) (cardHeight * virtualScale);
        widthPx = (int) (cardWidth * virtualScale);
        if(regionConfig.getPlayerInfo()[1] == 1){
            landscapeFlag = true;
        }
        outOffset = (int) (regionConfig.getCardInfo()[4] * virtualScale);
        outMargin = regionConfig.getCardInfo()[5];
        popLimit = regionConfig.getTwoOutArea()[2];
    }

    /**
     * The first Mat becomes the compared and queued image and the third becomes the mask for edge
     * search. A cut is queued only while its counter is 2 to 9, at most 8 times per unchanged run.
     */
    public void processCandidate(Mat colorRoi, String regionType, Mat binaryRoi){
        if(this.outOffset > 0){
            if(colorRoi.cols() - this.outOffset > 10){
                Rect cropRect = new Rect(0, 0, colorRoi.cols() - this.outOffset, colorRoi.rows());
                colorRoi = new Mat(colorRoi, cropRect);
            }
        }
        Bitmap bmp = MatBitmapConverter.toBitmapRgb565(colorRoi);
        Bitmap binaryBitmap = MatBitmapConverter.toBitmapRgb565(binaryRoi);
        double similarity = 0;
        if (bmp.getWidth() > 10) {
            if(regionType.equals("left")){
                // Left, right and pop always store the newest frame, so each frame is compared
                // with the one just before it.
                if (lastLeftFrame != null) {
                    similarity = bitmapComparator.similarityExact(bmp, lastLeftFrame);
                    if(similarity < this.outSimilarityThreshold){
                        leftStableCount = 0;
                    }else{
                        leftStableCount++;
                    }
                } else {
                    leftStableCount = 0;
                }
                lastLeftFrame = bmp;
            }else if(regionType.equals("right")){
                if (lastRightFrame != null) {
                    similarity = bitmapComparator.similarityExact(bmp, lastRightFrame);
                    if(similarity < this.outSimilarityThreshold){
                        rightStableCount = 0;
                    }else{
                        rightStableCount++;
                    }
                } else {
                    rightStableCount = 0;
                }
                lastRightFrame = bmp;
            }else if(regionType.equals("pop")){
                if (lastPopFrame != null) {
                    similarity = bitmapComparator.similarityExact(bmp, lastPopFrame);
                    if(similarity < this.outSimilarityThreshold){
                        popStableCount = 0;
                    }else{
                        popStableCount++;
                    }
                } else {
                    popStableCount = 0;
                }
                lastPopFrame = bmp;
            }else if(regionType.equals("popr")){
                if (lastPoprFrame != null) {
                    similarity = bitmapComparator.similarityExact(bmp, lastPoprFrame);
                    if(similarity < this.outSimilarityThreshold){
                        lastPoprFrame = bmp;
                        poprStableCount = 0;
                    }else{
                        poprStableCount++;
                    }
                } else {
                    poprStableCount = 0;
                }
                lastPoprFrame = bmp;
            }
            if(similarity > 0.80){
                // Height threshold for the second-row search, e.g. ratio 100 at scale 1.5 gives
                // 157 rows.
                double rowCount = 5 + cardHeightRatio;
                rowCount *= virtualScale;
                Bitmap cardTopRow = cropSecondRow(bmp, (int) rowCount, outBackgroundColor, binaryBitmap, outOffset);
                if(cardTopRow != null){
                    if(regionType.equals("left")){
                        if(leftStableCount < 10 && leftStableCount > 1){
                            leftQueue.offer(cardTopRow);
                        }
                    }else if(regionType.equals("right")){
                        if(rightStableCount < 10 && rightStableCount > 1){
                            rightQueue.offer(cardTopRow);
                        }
                    }else if(regionType.equals("pop")){
                        if(popStableCount < 10 && popStableCount > 1){
                            popQueue.offer(cardTopRow);
                        }
                    }else if(regionType.equals("popr")){
                        if(poprStableCount < 10 && poprStableCount > 1){
                            poprQueue.offer(cardTopRow);
                        }
                    }
                }
            }
            // Only the mask bitmap is recycled; bmp may now be held as a last frame or inside a
            // queued image.
            binaryBitmap.recycle();
        }
    }

    /**
     * Contours of 1000 pixels or fewer are skipped. Kept ones must exceed 50x65 scaled pixels and
     * fit inside the region.
     */
    public void scanContours(Mat colorRegion, Mat binaryRegion, String regionType) {
        try {
            long startTime = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchyMat = new Mat();
            Imgproc.findContours(colorRegion, contours, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int index = 0;
                for (MatOfPoint contour : contours) {
                    index++;

                    Moments info = Imgproc.moments(contour);
                    if (info.m00 <= 1000) {
                        continue;
                    }
                    Rect boundRect = Imgproc.boundingRect(contours.get(index - 1));

                    if (boundRect.width > 50 * virtualScale
                            && boundRect.height > 65 * virtualScale && boundRect.width < colorRegion.cols() && boundRect.height <= colorRegion.rows()
                            ) {

                        boolean isRight = false, isTop = false, isOut = false, via = false;

                        if (boundRect.width > regionConfig.getOutArea()[4] * virtualScale && boundRect.height > regionConfig.getOutArea()[5] * virtualScale) {
                            isRight = true;
                        }
                        if (boundRect.height < regionConfig.getOutArea()[7] * virtualScale) {
                            isTop = true;
                        }
                        if (boundRect.width > cropWRatio * virtualScale && boundRect.height > cardHeightRatio * virtualScale) {
                            via = true;
                        }

                        // A contour qualifies if it is above the size minimums and below the
                        // height cap, or if it passes the separate card-size test alone.
                        isOut = (isRight && isTop);
                        if((isOut || via)){
                            int offsetT = (int) (outMargin * virtualScale);
                            int offsetW = (int) (1 * virtualScale);
                            int roiY = boundRect.y + offsetT;
                            int roiX = boundRect.x + offsetW;
                            int w = boundRect.width - offsetW;
                            int h = boundRect.height - offsetT;
                            // For this service the cut starts one pixel left of the box where the
                            // region allows, while the width is still reduced by offsetW.
                            if(serviceName.contains("Child_hlbymj_GdyService")){
                                roiX = Math.max(0, boundRect.x - 1);
                            }
                            // Filling must come before the cut so the mask handed on shows the
                            // whole blob solid.
                            Imgproc.drawContours(colorRegion, contours, index - 1, new Scalar(255, 255, 255), Imgproc.FILLED);	//将该轮廓填充为白色
                            Rect roiRect = new Rect(roiX, roiY, w, h);
                            Mat roiBinary = new Mat(binaryRegion, roiRect);
                            processCandidate(roiBinary, regionType, new Mat(colorRegion, roiRect));
                            roiBinary.release();
                        }
                    }
                }
            }
            // This releases the region Mats passed in by processRegion, so they must not be used
            // after this call.
            binaryRegion.release();
            hierarchyMat.release();
            colorRegion.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape2) {
        isLandscape = isLandscape2;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            while (isLandscape){
                long startTime = System.currentTimeMillis();
                // Sleeps 39 ms per pass and handles at most one frame per pass.
                Thread.sleep(39);
                if(virtualScale != 0){
                    if (outInputQueue.size() > 0) {
                        synchronized (outInputQueue){
                            if(outInputQueue.size() > 0){
                                Bitmap sourceBitmap = outInputQueue.peek();
                                detectOutCards(sourceBitmap, cropYRatio, cropXRatio, cropTopRatio, cropLeftRatio, "out");
                                outInputQueue.poll();
                                bitmapComparator.recycleBitmap(sourceBitmap);
                            }
                        }
                    }
                }else{
                    Log.e("没有获取到值", "virH=" + virtualScale + "," + regionConfig.getOutArea()[1] + "," + regionConfig.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
