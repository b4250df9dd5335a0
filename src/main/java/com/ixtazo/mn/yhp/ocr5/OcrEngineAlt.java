/*
 * Runs the same binarize, border-clean, noise-clean and OCR chain as OcrEngine, with these
 * differences. removeSmallBoxes dilates with 5 for Child_SjService, and removeBorderBoxes blanks
 * rejected boxes on bitmap copies and has extra rules for Child_Wl_ names. recognizeRegion uses
 * removeBorderBoxes for its border step and first blanks two top-right patches for Child_Wl_, and
 * recognizeSpaced passes 130 to findLeftEdge. Each cleanup pass finds outer contours on a
 * processed copy and judges them by bounding rectangle; the two recognize methods chain the passes
 * and hand the result to recognizeText.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * OCR引擎（备选版本）
 * 
 * 包含的函数：
 * 1. OcrEngineAlt - 构造函数
 * 2. removeSmallBoxes - 按外接矩形过滤轮廓
 * 3. removeBorderBoxes - 移除边框
 * 4. recognizeText - OCR识别主方法
 * 5. recognizeRegion - 区域识别主函数
 * 6. recognizeSpaced - sp 模式识别主函数
 * 7. removeLargeBoxes - 移除细小/贯穿轮廓
 */
public class OcrEngineAlt {
    // 字段声明
    private Context context;
    /**
     * Performs the OCR plus the blankRegion and findLeftEdge helpers that every pass uses.
     */
    private CardOcr tess;
    private CopencvUtil cvUtil;
    private CardRecognizer filter;
    private BitmapEdgeScanner cropper;
    /**
     * Stays empty if the constructor fails early, which disables every name-specific branch.
     */
    private String appName = "";
    private double smallKernel = 2;
    private double largeKernel = 3;
    private double offset = 0;
    /**
     * When false, recognizeRegion skips the removeBorderBoxes step.
     */
    private boolean cropEnabled = true;

    // 构造函数区域
    public OcrEngineAlt(String dataPath, Context context) {
        // A failure is logged and stops all services, yet construction still completes with the
        // remaining fields null or default.
        try {
            this.tess = new CardOcr(dataPath, context);
            this.appName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            this.cvUtil = new CopencvUtil();
            this.filter = new CardRecognizer();
            this.cropper = new BitmapEdgeScanner();

            if (this.appName.contains("Child_XlDdzService")) {
                this.cropEnabled = false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    // 移除类函数区域
    public Bitmap removeSmallBoxes(Bitmap input, Bitmap reference, String scanMode, double kernelWidth) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // Names are tested in this order: the two BfGd names dilate with largeKernel (3),
        // Child_SjService with 5, every other name with smallKernel (2).
        if (this.appName.contains("Child_BfGdService") || this.appName.contains("Child_Wx_BfGdService")) {
            this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), this.largeKernel, kernelWidth);
        } else if (this.appName.contains("Child_SjService")) {
            this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 5, kernelWidth);
        } else {
            this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), this.smallKernel, kernelWidth);
        }

        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> contourIter = contourList.iterator();
        // Blanking accumulates on reference, one blankRegion call per rejected box.
        Bitmap resultBmp = reference;
        int counter = 0;

        while (contourIter.hasNext()) {
            MatOfPoint contour = contourIter.next();
            counter++;
            // Drawing onto origMat has no effect on the returned bitmap.
            Imgproc.drawContours(origMat, contourList, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);

            // A zero m00 gives NaN or an infinity, which the int cast turns into 0 or an int
            // extreme.
            int centroidY = (int) (moments.m01 / moments.m00);
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            boolean shouldClear;
            // Only the exact string sp selects the second rule.
            if (!scanMode.equals("sp")) {
                // Same non-sp rule as OcrEngine; the centroidY threshold uses integer division by 4.
                shouldClear = !(bbox.width >= 7) || !(bbox.height >= 7) || bbox.height == workMat.rows()
                        || !(bbox.y < workMat.rows() / 2 || workMat.cols() >= 12 && workMat.cols() <= 14)
                        || centroidY < workMat.rows() / 4;
            } else {
                // Example with 600 cols: a 120 x 20 box is cleared as wider than 100, while a 50 x
                // 20 box is kept unless it spans all rows.
                shouldClear = bbox.width < 13 || bbox.height < 7 || bbox.height == workMat.rows()
                        || bbox.width > workMat.cols() / 6;
            }

            if (shouldClear) {
                resultBmp = this.tess.blankRegion(bbox.x, bbox.y, bbox.width, bbox.height, resultBmp);
            }
        }

        return resultBmp;
    }

    /**
     * Unlike the OcrEngine version, rejected boxes are blanked on the bitmap through blankRegion
     * and the latest bitmap is returned; the Mat only serves to find contours.
     */
    public Bitmap removeBorderBoxes(Bitmap input, String cropMode) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat workMat = MatBitmapConverter.toMat(input).clone();

        if (this.appName.contains("Child_Xl")) {
            this.cvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> contourIter = contourList.iterator();
        // Starts as input and is replaced by each blanked copy, so with no rejected boxes input
        // itself is returned.
        Bitmap resultBmp = input;
        int counter = 0;

        while (contourIter.hasNext()) {
            MatOfPoint contour = contourIter.next();
            counter++;
            Imgproc.moments(contour);
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            boolean shouldErase;
            // Example for the sp rule with 40 rows and scale 1: a 1 x 25 box is kept because 25
            // reaches 20, while a 1 x 15 box and any box under 7 tall are cleared.
            if (cropMode.contains("sp")) {
                // sp mode keeps a box only if it is 2+ wide or at least half of workMat.rows() tall,
                // 7+ tall, and at most 80 * scale wide.
                shouldErase = !((!(bbox.width < 2.0) || bbox.height >= workMat.rows() / 2)
                        && !(bbox.height < 7.0)
                        && !(bbox.width > MyApp.scale * 80.0));
            } else {
                // Reduces to: keep only boxes at least 2 wide and 3 tall that are either 7 or more
                // tall or no wider than 80 * scale.
                shouldErase = !((!(bbox.width < 2.0) && !(bbox.height < 7.0) || !(bbox.width > MyApp.scale * 80.0))
                        && bbox.width >= 2 && bbox.height >= 3);
                // For a box starting between 12 * scale and workMat.rows() / 2.2, clear it if shorter
                // than 20 * scale. Any other box is cleared if wider than 50 * scale and under a
                // third of workMat.rows() tall. Boxes touching the top, starting past workMat.rows() /
                // 1.18, or narrower than 9 * scale are cleared too.
                if (this.appName.contains("Child_Wl_")) {
                    // Example with scale 1 and 44 rows: a box at y 15 lies between 12 and 20, so
                    // it is cleared if under 20 tall; a box at y 5 is cleared only if wider than
                    // 50 and under 14 tall, since 44 / 3 is integer 14.
                    if (bbox.y > MyApp.scale * 12.0 && bbox.y < workMat.rows() / 2.2
                            ? bbox.height < MyApp.scale * 20.0
                            : bbox.width > MyApp.scale * 50.0 && bbox.height < workMat.rows() / 3) {
                        shouldErase = true;
                    }
                    // Runs only for boxes still kept; y 0 means the box touches the top, and 44
                    // rows put the lower cut at 37.29.
                    if (!shouldErase && (bbox.y == 0 || bbox.y > workMat.rows() / 1.18
                            || bbox.width < MyApp.scale * 9.0)) {
                        shouldErase = true;
                    }
                }
            }

            // The edge test uses the current bitmap's size rather than input's.
            boolean isEdgeBox = bbox.x + bbox.width == resultBmp.getWidth()
                    || bbox.height == resultBmp.getHeight();

            if (shouldErase || isEdgeBox) {
                // Each blank works on a mutable copy of the current bitmap, so the bitmap passed
                // in is never the one handed to blankRegion, at the cost of one full copy per
                // erased box.
                Bitmap processedBmp = resultBmp.copy(resultBmp.getConfig(), true);
                resultBmp = this.tess.blankRegion(bbox.x, bbox.y, bbox.width, bbox.height, processedBmp);
            }
        }

        return resultBmp;
    }

    public String recognizeText(Bitmap image, String mode, int param1, int param2, int param3, int param4) {
        String result = this.tess.recognizeCardAlt(image, mode, param1, param2, param3, param4).replace(" ", "");
        return result;
    }

    public String recognizeRegion(Bitmap input, String mode, int param1, int param2, int param3,
            int param4, double kernel, int param6) {
        String resultStr = "";
        try {
            int imgWidth = input.getWidth();

            // For Child_Wl_ names, a 200 px wide bitmap gets x 180 to 199 blanked in rows 0 to 9,
            // then x 176 to 180 in rows 0 to 6; imgWidth was read before this and is used for the
            // size check.
            if (this.appName.contains("Child_Wl_")) {
                Bitmap ocf_narrow = this.tess.blankRegion(input.getWidth() - 20, 0, 20, 10, input);
                input = this.tess.blankRegion(ocf_narrow.getWidth() - 24, 0, 5, 7, ocf_narrow);
            }

            if (imgWidth > 14 && input.getHeight() > 14) {
                input = this.filter.binarize(input, param1);
                if (this.cropEnabled) {
                    // The mode out does not contain sp, so this takes the non-sp path, including
                    // the Child_Wl_ rules.
                    input = this.removeBorderBoxes(input, "out");
                }

                // Same param6 dispatch as OcrEngine: 1, 3 and 5 use removeSmallBoxes, 4 first
                // blanks 3 top rows, and any other value blanks 2 top rows and uses
                // removeLargeBoxes.
                if (param6 == 1 || param6 == 3) {
                    input = this.removeSmallBoxes(input, input, mode, kernel);
                } else if (param6 == 4) {
                    Bitmap blanked1 = this.tess.blankRegion(0, 0, input.getWidth(), 3, input);
                    input = this.removeSmallBoxes(blanked1, blanked1, mode, kernel);
                } else if (param6 == 5) {
                    input = this.removeSmallBoxes(input, input, mode, kernel);
                } else {
                    Bitmap blanked1 = this.tess.blankRegion(0, 0, input.getWidth() - 1, 2, input);
                    input = this.removeLargeBoxes(blanked1, blanked1, mode, kernel);
                }

                resultStr = this.recognizeText(input, mode, param2, param3, param4, param6).replace(" ", "");
            } else {
                Log.e("OCR", "s_right=" + imgWidth + "，w=" + input.getWidth() + "，h=" + input.getHeight());
            }
            // Recycles the last bitmap input refers to; after a failed size check that is the
            // caller's bitmap.
            input.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultStr;
    }

    public String recognizeSpaced(Bitmap input, String mode, int param1, int param2, int param3,
            int param4, double kernel, int param6, int param7) {
        String resultStr = "";
        Log.e("", "bina=" + param1);

        try {
            Bitmap blanked1 = this.tess.blankRegion(0, 0, 40, 2, input);
            // Passes 130 to findLeftEdge where OcrEngine passes 100; a nonzero param7 keeps the
            // full width.
            int searchRight = param7 == 0 ? this.tess.findLeftEdge(blanked1, 130) : blanked1.getWidth();

            if (searchRight > 400 && blanked1.getHeight() > 20) {
                blanked1 = this.filter.binarize(
                        this.cropper.cropRect(blanked1, 0, 0, searchRight, blanked1.getHeight()), param1);
                // The caller's mode decides whether the sp rules of removeBorderBoxes apply.
                blanked1 = this.removeBorderBoxes(blanked1, mode);

                if (param6 == 1) {
                    blanked1 = this.removeSmallBoxes(blanked1, blanked1, mode, kernel);
                } else {
                    blanked1 = this.removeLargeBoxes(blanked1, blanked1, mode, kernel);
                }

                resultStr = this.recognizeText(blanked1, mode, param2, param3, param4, param6).replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + searchRight + "，ImgW=" + blanked1.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + searchRight + "，ImgW=" + blanked1.getWidth());
            }
            // Skipped when an earlier step throws, since the catch only prints the trace.
            blanked1.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultStr;
    }

    public Bitmap removeLargeBoxes(Bitmap input, Bitmap reference, String scanMode, double kernelWidth) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // Dilation here always uses smallKernel, whatever appName is.
        this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), this.smallKernel, kernelWidth);

        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> contourIter = contourList.iterator();
        Bitmap resultBmp = reference;
        int counter = 0;

        while (contourIter.hasNext()) {
            MatOfPoint contour = contourIter.next();
            counter++;
            Imgproc.drawContours(origMat, contourList, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            double centroidY = moments.m01 / moments.m00;
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            // Example with 35 rows: 35 / 3.5 = 10, so boxes under 10 tall or under 4 wide are
            // cleared.
            boolean shouldClear = bbox.width < 4 || bbox.height < workMat.rows() / 3.5;

            boolean isSmall = bbox.height < workMat.rows() / 2 && bbox.width < 7;
            boolean atEdge = bbox.height == workMat.rows();
            // A 35-row box 5 wide and 15 tall is cleared by isSmall (under 17 tall and under 7
            // wide), and any box spanning every row is cleared by atEdge.
            boolean finalClear = shouldClear || isSmall || atEdge;

            if (finalClear) {
                resultBmp = this.tess.blankRegion(bbox.x, bbox.y, bbox.width, bbox.height, resultBmp);
            }
        }

        return resultBmp;
    }
}
