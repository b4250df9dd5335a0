/*
 * Cleans a bitmap and then reads its text. recognizeRegion and recognizeSpaced are the entry
 * points: each checks the image size and binarizes through CardRecognizer. Each then removes
 * frame-like contours (eraseBorderBoxes or removeBorderBoxes) and noise contours (removeSmallBoxes
 * or removeLargeBoxes), and hands the result to recognizeText. Every cleanup pass finds outer
 * contours on a processed copy of the image and judges each one by its bounding rectangle, so all
 * thresholds are pixels of that image. Several branches depend on appName, the Context's simple
 * name captured in the constructor, which also sets cropEnabled.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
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
 * OCR引擎：基于轮廓过滤的图像预处理与识别
 * 
 * 功能模块：
 * 1. OCR引擎初始化与配置
 * 2. 轮廓过滤（removeSmallBoxes - 膨胀后按外接矩形过滤）
 * 3. 边框清除（removeBorderBoxes - 形态学操作后填充轮廓）
 * 4. 细小/贯穿轮廓清除（removeLargeBoxes）
 * 5. 边框擦除（eraseBorderBoxes）
 * 6. 文字识别（recognizeText）
 * 7. 图像处理流水线（recognizeRegion）
 * 8. sp 模式识别（recognizeSpaced）
 */
public class OcrEngine {
    // ==================== 字段声明 ====================
    private Context context;
    /**
     * Does the OCR itself and the blankRegion and findLeftEdge helpers that the cleanup passes
     * rely on.
     */
    private CardOcr tess;
    private CopencvUtil cvUtil;
    private CardRecognizer filter;
    private BitmapEdgeScanner cropper;
    /**
     * Stays empty if the constructor fails before it is set, so no appName-specific branch is
     * taken then.
     */
    private String appName = "";
    /**
     * Dilation sizes passed to jniImageCardDilate; largeKernel is used only for the two app names
     * matched in removeSmallBoxes.
     */
    private double smallKernel = 2;
    private double largeKernel = 3;
    private double offset = 0;
    /**
     * When false, recognizeRegion skips the eraseBorderBoxes step.
     */
    private boolean cropEnabled = true;

    // ==================== 构造函数区域 ====================
    public OcrEngine(String dataPath, Context context) {
        // Any failure is logged and stops all services through ServiceStopper2, but the object is
        // still constructed, with the fields after the failing step left null or at their
        // defaults.
        try {
            this.tess = new CardOcr(dataPath, context);
            this.appName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            this.cvUtil = new CopencvUtil();
            this.filter = new CardRecognizer();
            this.cropper = new BitmapEdgeScanner();
            // A name containing Child_XlDdzService turns off the border erase in recognizeRegion.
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

    // ==================== 边框/图像清理类函数区域 ====================
    public Bitmap removeSmallBoxes(Bitmap input, Bitmap reference, String scanMode, double kernelWidth) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        // Contours come from workMat after the native dilate, while blanking is applied to
        // reference, not input; both callers pass the same bitmap for the two arguments.
        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // 形态学膨胀处理
        if (this.appName.contains("Child_Zjsk_SkhService") || this.appName.contains("Child_Wx_BfGdService")) {
            // The two matched names dilate with largeKernel (3); every other name uses smallKernel
            // (2).
            this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), this.largeKernel, kernelWidth);
        } else {
            this.cvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), this.smallKernel, kernelWidth);
        }

        // 轮廓检测
        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, so holes inside a shape never become
        // separate boxes.
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> contourIter = contourList.iterator();
        // Each blankRegion result feeds the next call, so clears accumulate on one bitmap; with no
        // contours, reference is returned as passed.
        Bitmap resultBmp = reference;
        int counter = 0;

        // 智能过滤轮廓
        while (true) {
            if (!contourIter.hasNext()) {
                return resultBmp;
            }
            MatOfPoint contour = contourIter.next();
            counter++;
            // Draws every contour onto origMat on each pass; origMat plays no part in the returned
            // bitmap.
            Imgproc.drawContours(origMat, contourList, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            // When m00 is 0 the double division yields NaN or an infinity, which the int cast
            // turns into 0 or an int extreme; a 0 is below rows / 4 for any image of 4 or more
            // rows, so in non-sp mode such a contour is cleared.
            int centroidY = (int) (moments.m01 / moments.m00);
            // counter - 1 is the list index of contour, so this is the bounding rectangle of the
            // same contour.
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            boolean shouldClear;
            // Only the exact string sp selects the second rule; any other mode, including one that
            // merely contains sp, takes the first.
            if (!scanMode.equals("sp")) {
                // Clears boxes under 7 px on either side, boxes whose height equals workMat.rows(),
                // boxes starting in the lower half unless workMat is 12 to 14 wide, and boxes whose
                // centroidY is below workMat.rows() / 4 (integer division, e.g. 30 / 4 = 7).
                shouldClear = !(bbox.width >= 7) || !(bbox.height >= 7) || bbox.height == workMat.rows()
                        || !(bbox.y < workMat.rows() / 2 || workMat.cols() >= 12 && workMat.cols() <= 14)
                        || centroidY < workMat.rows() / 4;
            } else {
                // sp mode: clears boxes under 13 px wide or 7 px tall, full workMat.rows() height, or
                // wider than workMat.cols() / 6 (integer, e.g. 600 / 6 = 100).
                shouldClear = bbox.width < 13 || bbox.height < 7 || bbox.height == workMat.rows()
                        || bbox.width > workMat.cols() / 6;
            }
            // Example for the non-sp rule with workMat 30 rows by 200 cols: a 10 x 12 box at y 20
            // is cleared because 20 is not below 15 and 200 is outside 12 to 14, while the same
            // box at y 5 with centroidY 11 is kept.
            if (shouldClear) {
                resultBmp = this.tess.blankRegion(bbox.x, bbox.y, bbox.width, bbox.height, resultBmp);
            }
        }
    }

    /**
     * Fills rejected outer contours in origMat through BorderCleaner.fillContour and returns
     * origMat converted to ARGB_8888, instead of blanking a bitmap as removeSmallBoxes does.
     */
    public Bitmap removeBorderBoxes(Bitmap input, String cropMode) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // 形态学腐蚀处理
        if (this.appName.contains("Child_Xl")) {
            this.cvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        // 轮廓检测
        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> contourIter = contourList.iterator();
        int counter = 0;

        while (contourIter.hasNext()) {
            MatOfPoint contour = contourIter.next();
            counter++;
            Imgproc.moments(contour);
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            boolean shouldClear;
            // Here sp is matched with contains, unlike the equals test in removeSmallBoxes.
            if (cropMode.contains("sp")) {
                if (this.appName.contains("Child_xinyao_CbdgService")) {
                    // Clears thin slivers (under 2 px wide and under half of workMat.rows() tall),
                    // short boxes (under 5 px here, under 7 px otherwise), and boxes wider than 80
                    // * MyApp.scale (scale 1.5 gives 120 px).
                    shouldClear = bbox.width < 2.0 && bbox.height < workMat.rows() / 2 || bbox.height < 5
                            || bbox.width > MyApp.scale * 80.0;
                } else {
                    // Example with 40 rows and scale 1: a 1 x 10 box is cleared (under 2 wide and
                    // under 20 tall), a 1 x 25 box is kept, and any box over 80 wide is cleared.
                    shouldClear = bbox.width < 2.0 && bbox.height < workMat.rows() / 2 || bbox.height < 7.0
                            || bbox.width > MyApp.scale * 80.0;
                }
            } else if (this.appName.contains("Child_xinyao_CbdgService")) {
                // Keeps a box only if it is at least 2 wide and 3 tall and either 7+ tall or at
                // most 80 * scale wide. This service also clears boxes shorter than 14 * scale
                // whose bottom equals workMat.rows().
                shouldClear = !((!(bbox.width < 2.0) && !(bbox.height < 7.0) || !(bbox.width > MyApp.scale * 80.0))
                        && bbox.width >= 2 && bbox.height >= 3
                        && (bbox.height + bbox.y != workMat.rows() || !(bbox.height < MyApp.scale * 14.0)));
            } else {
                // Reduces to: keep a box only if it is at least 2 wide, at least 3 tall, and
                // either 7 or more tall or no wider than 80 * scale; with scale 1 a 100 x 5 box is
                // cleared and a 100 x 10 box is kept.
                shouldClear = !((!(bbox.width < 2.0) && !(bbox.height < 7.0) || !(bbox.width > MyApp.scale * 80.0))
                        && bbox.width >= 2 && bbox.height >= 3);
            }

            // A box that reaches the right edge or spans the full height is filled whatever the
            // rule above decided.
            boolean isEdgeBox = bbox.x + bbox.width == input.getWidth()
                    || bbox.height == input.getHeight();
            if (shouldClear || isEdgeBox) {
                BorderCleaner.fillContour(origMat, contourList, counter - 1);
            }
        }
        // input cannot be null here because of the early return, so this branch always converts
        // origMat.
        return input != null ? MatBitmapConverter.toBitmapArgb8888(origMat) : input;
    }

    // ==================== OCR识别类函数区域 ====================
    public String recognizeText(Bitmap image, String mode, int param1, int param2, int param3, int param4) {
        // Spaces are stripped from the recognizer output; a null result would throw here, and both
        // callers catch that and return an empty string.
        String result = this.tess.recognizeCardAlt(image, mode, param1, param2, param3, param4).replace(" ", "");
        return result;
    }

    /**
     * Runs binarize, the optional border erase, one noise pass chosen by param6, then OCR; returns
     * an empty string for an image 14 px or smaller on either side, or on any exception.
     */
    public String recognizeRegion(Bitmap input, String mode, int param1, int param2, int param3,
                                  int param4, double kernel, int param6) {
        String resultStr = "";
        try {
            int imgWidth = input.getWidth();

            if (imgWidth > 14 && input.getHeight() > 14) {
                input = this.filter.binarize(input, param1);
                if (this.cropEnabled) {
                    input = this.eraseBorderBoxes(input, "out");
                }

                // param6 values 1, 3 and 5 all run removeSmallBoxes on the image as is; 4 first
                // blanks the top 3 rows; any other value blanks the top 2 rows, one column short
                // of the full width, and uses removeLargeBoxes.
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

                // param6 is also passed on as the last recognizer argument, so it steers
                // recognizeCardAlt as well as the cleanup choice.
                resultStr = this.recognizeText(input, mode, param2, param3, param4, param6).replace(" ", "");
            } else {
                Log.e("OCR", "s_right=" + imgWidth + "，w=" + input.getWidth() + "，h=" + input.getHeight());
            }
            // Recycles whatever bitmap input now refers to, which is the caller's own bitmap after
            // a failed size check; it is skipped when an exception was thrown first.
            input.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * Variant for spaced text: blanks a 40 x 2 strip at the top left, crops the width to
     * searchRight, and requires more than 400 px of width and more than 20 of height.
     */
    public String recognizeSpaced(Bitmap input, String mode, int param1, int param2, int param3,
                                  int param4, double kernel, int param6, int param7) {
        String resultStr = "";
        Log.e("", "bina=" + param1);

        try {
            Bitmap blanked1 = this.tess.blankRegion(0, 0, 40, 2, input);
            // With param7 0 the right limit comes from findLeftEdge with 100; any other value
            // keeps the full width.
            int searchRight = param7 == 0 ? this.tess.findLeftEdge(blanked1, 100) : blanked1.getWidth();

            if (searchRight > 400 && blanked1.getHeight() > 20) {
                blanked1 = this.filter.binarize(
                        this.cropper.cropRect(blanked1, 0, 0, searchRight, blanked1.getHeight()), param1);
                // The caller's mode goes to removeBorderBoxes here, so its sp rules apply whenever
                // mode contains sp.
                blanked1 = this.removeBorderBoxes(blanked1, mode);

                // Only param6 1 uses removeSmallBoxes; every other value uses removeLargeBoxes,
                // with no extra top-row blanking.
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
            blanked1.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * Applies the same test as the final branch of removeBorderBoxes, with no sp or app-specific
     * rule, and paints each rejected contour solid white on origMat with drawContours.
     */
    public Bitmap eraseBorderBoxes(Bitmap input, String mode) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // 形态学处理
        if (this.appName.contains("Child_Xl")) {
            this.cvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        // 轮廓检测
        List<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchyMat = new Mat();
        Imgproc.findContours(workMat, contourList, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int counter = 0;

        for (MatOfPoint contour : contourList) {
            counter++;
            Imgproc.moments(contour);
            Rect bbox = Imgproc.boundingRect(contourList.get(counter - 1));

            boolean shouldErase = !((!(bbox.width < 2.0) && !(bbox.height < 7.0)
                    || !(bbox.width > MyApp.scale * 80.0))
                    && bbox.width >= 2 && bbox.height >= 3);

            // Boxes touching the right edge or spanning the full height are always painted, as in
            // removeBorderBoxes.
            boolean isEdgeBox = bbox.x + bbox.width == input.getWidth()
                    || bbox.height == input.getHeight();

            if (shouldErase || isEdgeBox) {
                // 用白色填充该轮廓
                Imgproc.drawContours(origMat, contourList, counter - 1,
                        new Scalar(255, 255, 255), Imgproc.FILLED);
            }
        }

        return input != null ? MatBitmapConverter.toBitmapArgb8888(origMat) : input;
    }

    /**
     * Always dilates with smallKernel. Clears boxes under 4 px wide, under workMat.rows() / 3.5 tall
     * (double, e.g. 28 / 3.5 = 8), under half height and 7 wide, or at full height.
     */
    public Bitmap removeLargeBoxes(Bitmap input, Bitmap reference, String scanMode, double kernelWidth) {
        long startTime = System.currentTimeMillis();
        if (input == null) {
            return null;
        }

        Mat origMat = MatBitmapConverter.toMat(input);
        Mat workMat = origMat.clone();

        // Unlike removeSmallBoxes, the kernel here never depends on appName.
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

            // rows / 3.5 is a double division, so a 30-row image gives 8.57 and clears every box 8
            // px tall or shorter.
            boolean shouldClear = bbox.width < 4 || bbox.height < workMat.rows() / 3.5;

            // Example with 28 rows: a 6 x 10 box passes the height test (10 is not under 8) but is
            // still cleared because it is under 14 tall and under 7 wide.
            boolean isSmall = bbox.height < workMat.rows() / 2 && bbox.width < 7;
            boolean atEdge = bbox.height == workMat.rows();

            // Cleared regions are blanked in order on reference, each call receiving the previous
            // result.
            if ((shouldClear || isSmall) || atEdge) {
                resultBmp = this.tess.blankRegion(bbox.x, bbox.y, bbox.width, bbox.height, resultBmp);
            }
        }

        return resultBmp;
    }
}
