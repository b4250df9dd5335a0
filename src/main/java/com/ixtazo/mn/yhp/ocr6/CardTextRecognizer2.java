/*
 * Prepares card-image bitmaps for text recognition and runs OCR on them. recognizeLine and
 * recognizeSpLine are the entry points. Each one binarizes the image through CardRecognizer,
 * strips unwanted connected regions with removeBlobs or eraseBorderBlobs, filters what is left
 * with filterBlobs or filterBlobsSimple, then passes the result to CardOcr.recognizeCardAlt and
 * removes spaces from the text. Each region pass converts the bitmap to an OpenCV Mat, prepares a
 * working copy by dilating, eroding or gray-inverting it, takes outer contours and tests each
 * bounding box against size and position rules. Those thresholds switch on substrings of the
 * service name, which the constructor reads once. The entry points catch exceptions, so callers
 * get an empty string, or whatever result was already set, instead of an exception.
 */
package com.ixtazo.mn.yhp.ocr6;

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
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * OCR识别管理类
 */

public class CardTextRecognizer2 {
    private CopencvUtil opencvUtil;
    private CardRecognizer scaler;
    private CardOcr processor;//ocr识别
    private BitmapEdgeScanner cropper;
    private Context context;
    /**
     * Simple name of the owning context, read once in the constructor; every service-specific
     * branch tests substrings of it, and it stays empty if setup fails before it is set.
     */
    private String serviceName = "";
    /**
     * Default dilation passed to jniImageCardDilate: filterBlobs uses it when no service branch
     * matches, and filterBlobsSimple uses it on every call.
     */
    private double dilateSize = 2.0;//白色膨胀的程度(值越大，白色范围越大)
    /**
     * Read only by filterBlobs, for Child_XlmjW services when type contains "sp".
     */
    private double spDilateSize = 3.0;//SP白色膨胀的程度(值越大，白色范围越大)
    private double baseOffset = 0.0;
    /**
     * When false, recognizeLine skips the removeBlobs/eraseBorderBlobs step; the constructor
     * clears it for two named services.
     */
    private boolean needsTrim = true;

    /**
     * Any exception during setup is logged and stops all services through ServiceStopper2; fields
     * not yet assigned stay null, so later calls that reach them throw NullPointerException.
     */
    public CardTextRecognizer2(String language, Context context) {
        try {
            processor = new CardOcr(language, context);
            serviceName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            opencvUtil = new CopencvUtil();
            // 初始化依赖
            scaler = new CardRecognizer();
            cropper = new BitmapEdgeScanner();
            if (serviceName.contains("Child_bflnyxDdzService") || serviceName.contains("Child_BflyqpDdzService")) {
                needsTrim = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Finds outer contours on a dilated copy of inputBitmap and passes each box that meets the
     * size rules to processor.blankRegion, chaining the returned bitmap so every edit builds on
     * outputBitmap; callers here pass the same bitmap as both arguments, and d is forwarded as the
     * last dilate argument.
     */
    public Bitmap filterBlobs(Bitmap inputBitmap, Bitmap outputBitmap, String type, double d) {
        // 前置校验
        System.currentTimeMillis();
        if (inputBitmap == null) {
            return null;
        }
        // source keeps the unmodified pixels; only workMat is dilated and searched for contours.
        Mat source = MatBitmapConverter.toMat(inputBitmap);
        Mat workMat = source.clone();

        // The first matching service test picks the dilation: Child_XlmjW with an "sp" type uses
        // 3.0, Child_Xlmj_QfErService 4.0, Child_Qlmj_Pdk 4.0 or 5.0 and Child_Zhongzhi_ 6.0 or
        // 10.0 (non-sp or sp), and anything else uses dilateSize; a Child_XlmjW name with a non-sp
        // type falls through to the later tests.
        double dilateValue;
        if (serviceName.contains("Child_XlmjW") && type.contains("sp")) {
            dilateValue = spDilateSize;
            // 会更新 workMat
            opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
        } else if (serviceName.contains("Child_Xlmj_QfErService")) {
            dilateValue = 4.0;
            // 会更新 workMat
            opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
        } else if (serviceName.contains("Child_Qlmj_Pdk")) {
            if (!type.contains("sp")) {
                dilateValue = 4.0;
                // 会更新 workMat
                opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
            } else {
                dilateValue = 5.0;
                // 会更新 workMat
                opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
            }
        } else if (serviceName.contains("Child_Zhongzhi_")) {
            if (!type.contains("sp")) {
                dilateValue = 6.0;
                // 会更新 workMat
                opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
            } else {
                dilateValue = 10.0;
                // 会更新 workMat
                opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
            }
        } else {
            dilateValue = dilateSize;
            // 会更新 workMat
            opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateValue, d);//dilate  这里是白色部分加粗
        }
        List<MatOfPoint> contoursList = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, so holes inside a character do not produce
        // separate boxes.
        Imgproc.findContours(workMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Rect box = null;
        int idx = 0;
        Bitmap bit = outputBitmap;

        for (MatOfPoint cont : contoursList) {
            boolean toDel = false;
            idx++;
            Imgproc.drawContours(source, contoursList, -1, new Scalar(0, 255, 0), 1);
            Moments mr = Imgproc.moments(cont);
            boolean maskFlag;
            // If m00 is 0 the double division gives NaN or an infinity, which the int cast turns
            // into 0 or an Integer limit; 0 fails the non-sp centroid test.
            int centroidY = (int) (mr.m01 / mr.m00);
            // idx counts iterations from 1, so contoursList.get(idx - 1) is the same contour as
            // cont.
            box = Imgproc.boundingRect(contoursList.get(idx - 1));

            // Box rules use type.equals, while the dilation choice used type.contains, so a longer
            // type that contains "sp" gets sp dilation but the non-sp box rules below.
            if (type.equals("sp")) {
                // An sp box passes with a width from 13 up to cols/6 (integer division), a height
                // of at least 7 and less than the full height; with 120 columns the width range is
                // 13 to 20.
                if ((box.width >= 13 && box.height >= 7 && box.height != workMat.rows() && box.width <= (workMat.cols()) / 6)) {
                    toDel = false;
                } else {
                    toDel = true;
                }
                maskFlag = box.y > (double) workMat.rows() / 2.3 ? true : false;
                if (!toDel) {
                    // Only boxes that pass the test reach blankRegion; the others leave bit
                    // unchanged.
                    bit = processor.blankRegion(box.x, box.y, box.width, box.height, bit);
                }
            } else {
                // Non-"sp" boxes need a width of 7 to 80dp, a height of at least 7 but less than
                // the full height, a start in the upper half unless workMat is 12 to 14 wide, and
                // centroidY of at least a quarter of the rows, using integer division.
                if ((box.width >= 7 && box.width <= 80 * MyApp.density && box.height >= 7 && box.height != workMat.rows() && (box.y < workMat.rows() / 2 || workMat.cols() >= 12 && workMat.cols() <= 14) && centroidY >= (workMat.rows()) / 4)) {
                    toDel = false;
                } else {
                    toDel = true;
                }
                // Example with density 2 and a 40-row, 200-column workMat: a box needs a width
                // from 7 to 160, a height from 7 to 39, y below 20 and a centroid row of at least
                // 10 to reach blankRegion.
                if (!toDel) {
                    bit = processor.blankRegion(box.x, box.y, box.width, box.height, bit);
                }
            }
        }
        return bit;
    }


    /**
     * Flags contours as removeBlobs does, but passes flagged ones to BorderCleaner.fillContour on
     * the source Mat and converts that Mat to a new ARGB_8888 bitmap; returns null for a null
     * input or when an abort rule fires.
     */
    public Bitmap eraseBorderBlobs(Bitmap bitmap, String colorMode) {
        if (bitmap == null) {
            return null;
        }
        // 16dp in pixels; boxes shorter than this are flagged as noise.
        double heightThreshold = 16 * MyApp.density;
        Mat source = MatBitmapConverter.toMat(bitmap);
        Mat workMat = source.clone();
        // Child_Xl services erode once with a size-1 kernel; others convert BGR to gray and
        // invert, so dark strokes become the bright foreground that findContours traces.
        if (serviceName.contains("Child_Xl")) {
            double iterations = 1;
            double kernelSize = 1;
            opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), iterations, kernelSize);  //erode//这里是腐蚀
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }
        List<MatOfPoint> contoursList = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Rect box = null;
        int idx = 0;
        Bitmap bit = bitmap;
        for (MatOfPoint cont : contoursList) {
            if (bitmap != null) {
                idx++;
                Imgproc.boundingRect(cont);
                box = Imgproc.boundingRect(contoursList.get(idx - 1));
                boolean toDel = false;
                boolean maskFlag;
                boolean hasPoint;
                // For Child_Xlmj_QfErService, a box that reaches the bottom row, is wider than
                // 20dp and spans more than rows/2 (integer division) but less than rows/1.1 makes
                // the method return null, which makes recognizeLine skip OCR.
                if (serviceName.contains("Child_Xlmj_QfErService")
                        && (box.y + box.height == workMat.rows() && (box.width > 20 * MyApp.density)
                        && box.height > (workMat.rows() / 2) && box.height < (workMat.rows() / 1.1))) {
                    bit = null;
                    break;
                } else {
                    // Boxes that end at the bitmap's right edge or are as tall as the bitmap are
                    // handled like flagged boxes, even when the size rules would keep them.
                    hasPoint = (box.x + box.width == bitmap.getWidth() || box.height == bitmap.getHeight()) ? true : false;//(如果点的位置跟原图相同)就标记为去除的区域。
                    // Example with 40 rows and density 2: a kept box needs a width from 2 to 100,
                    // a y of at most 33.3 and a height of at least 21.05 (40/1.9) and at least 32,
                    // so here the 32-pixel noise threshold decides.
                    if (box.width >= 2 && !(box.height < workMat.rows() / 1.9) && !(box.y > workMat.rows() / 1.2)) {
                        toDel = false;
                    } else {
                        toDel = true; // 太短太窄的区域就去掉
                    }
                    maskFlag = ((box.width < 2) || (box.height < heightThreshold)) ? true : false;//去掉多余噪音
                    boolean m1 = (box.width > (50 * MyApp.density)) ? true : false;//宽度过大的区域就去掉
                    boolean m2 = false;
                    // QfEr services also flag boxes under 36dp tall or under 6 pixels wide.
                    if (serviceName.contains("Child_Xlmj_QfErService")){
                        if (box.height < (36 * MyApp.density) || box.width < 6) {
                            m2 = true;
                        }
                    }
                    toDel = (toDel || maskFlag || m1 || m2);//以上条件符合其中一个，即可标记为删除。
                    if (toDel || hasPoint) {//是否是要删除的Rect区域
                        // In "out" mode, a flagged box that ends at workMat's right column aborts
                        // with null; hasPoint flags boxes at the bitmap's right edge, so any such
                        // box aborts when both widths match.
                        if (colorMode.contains("out")&&(box.x + box.width == workMat.cols())){
                            bit = null;
                            break;
                        }
                        if (bitmap != null) {
                            // All contours were found before the loop, so filling one here does
                            // not change which boxes are tested next.
                            BorderCleaner.fillContour(source, contoursList, idx - 1);
                        }
                    }
                }
            }
        }
        // source is converted only when no abort happened; it carries every fill made in the loop.
        if (bit != null) {
            // 转换回Bitmap
            bit = MatBitmapConverter.toBitmapArgb8888(source);
        }
        return bit;
    }

    // 文字识别
    public String recognizeLine(Bitmap bitmap, String type, int topOffset, int bottomOffset, int leftOffset, int rightOffset, double dilateStrength, int filterMULine) {
        // Stays empty unless OCR runs; any exception below is printed and the last value set is
        // returned.
        String will_result = "";
        try {
            int s_right = bitmap.getWidth();
            int op = 14;
            // Images 14 pixels or smaller in either dimension are only logged and yield an empty
            // string.
            if (s_right > op && bitmap.getHeight() > op) {
                Bitmap tempBitmap = bitmap;
                // topOffset is used only for this binarization; the binarized bitmap replaces the
                // input from here on.
                tempBitmap = scaler.binarize(bitmap, topOffset);
                if (needsTrim) {
                    if (serviceName.contains("Child_Xlmj_QfErService")) {
                        // QfEr services get a 3-pixel blankRegion column every 40dp before
                        // eraseBorderBlobs: with density 2 and a width of 250, distance is 80 and
                        // 250/80 is 3, so columns start at x = 80 and x = 163; the loop bound
                        // rereads the width from each returned bitmap.
                        int distance = (int) (40 * MyApp.density);
                        int gap = 3;
                        // 每隔固定宽度插入分隔列
                        for (int d = 1; d < tempBitmap.getWidth() / distance; d++) {
                            tempBitmap = processor.blankRegion(distance * d + gap * (d - 1), 0, gap, tempBitmap.getHeight() - 1, tempBitmap);
                        }
                        tempBitmap = eraseBorderBlobs(tempBitmap, "out");
                    } else {
                        // In "out" mode removeBlobs returns null when a flagged box ends at the
                        // right edge, which skips OCR below.
                        tempBitmap = removeBlobs(tempBitmap, "out");
                    }
                }
                // A null from the trimming step skips recognition and leaves the empty string.
                if (tempBitmap != null) {
                    // The top strip passed to blankRegion is 3 rows for mode 1, 1 for mode 2, 3 (a
                    // literal) for mode 4 and 2 for mode 0 or any other value; modes 3 and 5 blank
                    // no strip.
                    int filterRegionHeight = 1;
                    if (filterMULine==0) {
                        filterRegionHeight = 2;
                    } else if (filterMULine==5) {
                        filterRegionHeight = 1;
                    } else if (filterMULine==1) {
                        filterRegionHeight = 3;
                    } else if (filterMULine==2) {
                        filterRegionHeight = 1;
                    } else if (filterMULine==3) {
                        filterRegionHeight = 3;
                    } else if (filterMULine==4) {
                        filterRegionHeight = 3;
                    } else {
                        filterRegionHeight = 2;
                    }
                    Bitmap tempFilterBitmap;
                    // Modes 1 to 5 finish with filterBlobs and every other value with
                    // filterBlobsSimple; mode 1 and the default branch pass width - 1 as the strip
                    // width, modes 2 and 4 the full width.
                    if (filterMULine==5) {
                        tempFilterBitmap = tempBitmap;
                        tempFilterBitmap = filterBlobs(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                    } else {
                        int x = 0;
                        int right = tempBitmap.getWidth() - 1;
                        if (filterMULine==1) {
                            right = tempBitmap.getWidth() - 1;
                            tempFilterBitmap = processor.blankRegion(x, 0, right, filterRegionHeight, tempBitmap);
                            tempFilterBitmap = filterBlobs(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                        } else if (filterMULine==2) {
                            tempFilterBitmap = processor.blankRegion(x, 0, tempBitmap.getWidth(), filterRegionHeight, tempBitmap);
                            tempFilterBitmap = filterBlobs(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                        } else if (filterMULine==3) {
                            tempFilterBitmap = tempBitmap;
                            tempFilterBitmap = filterBlobs(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                        } else if (filterMULine==4) {
                            tempFilterBitmap = processor.blankRegion(x, 0, tempBitmap.getWidth(), 3, tempBitmap);
                            tempFilterBitmap = filterBlobs(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                        } else {
                            tempFilterBitmap = processor.blankRegion(x, 0, right, filterRegionHeight, tempBitmap);
                            tempFilterBitmap = filterBlobsSimple(tempFilterBitmap, tempFilterBitmap, type, dilateStrength);
                        }
                    }
                    // filterMULine is forwarded, so CardOcr receives the same mode value.
                    will_result = processor.recognizeCardAlt(tempFilterBitmap, type, bottomOffset, leftOffset, rightOffset, filterMULine);//文字识别
                    will_result = will_result.replace(" ", "");
                }
            } else {
                Log.e("OCR", "s_right=" + s_right + "，w=" + bitmap.getWidth() + "，h=" + bitmap.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return will_result;
    }

    /**
     * Finds a right bound spRight, passes the rectangle 0, 0, spRight, height of the blankRegion
     * result to cropper.cropRect, then binarizes, removes blobs, filters and runs OCR; posType 0
     * gets the bound from findLightEdgeInRow on the last row for Child_Xlsxmj_Wakeng services, or
     * from findLeftEdge otherwise, both with 120, and any other posType uses the full width.
     */
    public String recognizeSpLine(Bitmap originalBitmap, String type, int topOffset, int bottomOffset, int leftOffset, int rightOffset, double dilateStrength, int argMULine, int posType) {
        String result = "";
        try {
            Bitmap cropped = processor.blankRegion(0, 0, 40, 2, originalBitmap);
            int spRight;
            if (posType==0) {
                if (serviceName.contains("Child_Xlsxmj_Wakeng")) {
                    spRight = processor.findLightEdgeInRow(cropped, 120, cropped.getHeight() - 1);
                } else {
                    spRight = processor.findLeftEdge(cropped, 120);
                }
            } else {
                spRight = cropped.getWidth();
            }
            // Example: a 600-wide, 30-row image with posType 1 passes (600 > 400, 30 > 20); a
            // 400-wide one is only logged, and the result stays empty.
            if (spRight > 400 && cropped.getHeight() > 20) {
                Bitmap scaledBitmap = scaler.binarize(cropper.cropRect(cropped, 0, 0, spRight, cropped.getHeight()), topOffset);
                // type serves as the color mode here, so a type containing "out" enables the null
                // abort in removeBlobs, and "sp" enables the wider Child_Dtmj width limit.
                Bitmap trimmedBitmap = removeBlobs(scaledBitmap, type);

                // Only argMULine 1 selects filterBlobs; in recognizeLine, modes 2 to 5 also use
                // it.
                if (argMULine==1) {
                    cropped = filterBlobs(trimmedBitmap, trimmedBitmap, type, dilateStrength);
                } else {
                    cropped = filterBlobsSimple(trimmedBitmap, trimmedBitmap, type, dilateStrength);
                }
                result = processor.recognizeCardAlt(cropped, type, bottomOffset, leftOffset, rightOffset, argMULine);
                result = result.replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + spRight + "，ImgW=" + cropped.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + spRight + "，ImgW=" + cropped.getWidth());
            }
            // cropped holds the filtered bitmap after OCR, or the blankRegion result when the
            // bounds check failed; if it is null, the NullPointerException is caught and result
            // keeps its value.
            cropped.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contour pass as filterBlobs, but it always dilates with dilateSize, has no service or
     * type rules (type is unused) and passes the boxes that match the erase rules to blankRegion.
     */
    public Bitmap filterBlobsSimple(Bitmap inputBitmap, Bitmap outputBitmap, String type, double dilateStrength) {
        System.currentTimeMillis();
        if (inputBitmap == null) {
            return null;
        }
        Mat source = MatBitmapConverter.toMat(inputBitmap);
        Mat workMat = source.clone();
        opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateSize, dilateStrength);//dilate  这里是白色部分加粗

        List<MatOfPoint> contoursList = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Rect box = null;
        int contourIndex = 0;
        Bitmap bit = outputBitmap;

        for (MatOfPoint cont : contoursList) {
            boolean shouldErase = false;
            contourIndex++;
            Imgproc.drawContours(source, contoursList, -1, new Scalar(0, 255, 0), 1);
            Imgproc.boundingRect(cont);
            box = Imgproc.boundingRect(contoursList.get(contourIndex - 1));

            // Example with 42 rows: a box is erased if it is narrower than 4, shorter than 12
            // (42/3.5), shorter than 21 and narrower than 7, or exactly 42 tall.
            boolean ex2 = (box.width < 4);
            boolean ex3 = (box.height < (workMat.rows()) / 3.5);
            shouldErase = (ex2 || ex3);
            boolean ex5 = (box.height < workMat.rows() / 2) && (box.width < 7);//去掉多余噪音
            boolean ex6 = (box.height == (workMat.rows()));//去掉与图像等高的区域
            shouldErase = (shouldErase || ex5 || ex6);

            if (shouldErase) {
                bit = processor.blankRegion(box.x, box.y, box.width, box.height, bit);
            }
        }
        return bit;
    }

    /**
     * Flags contours by the same size and edge rules as eraseBorderBlobs, then erases each flagged
     * box by copying the current result into a new mutable bitmap and passing that copy to
     * blankRegion; returns null for a null input or when "out" mode meets a flagged box at the
     * right column.
     */
    public Bitmap removeBlobs(Bitmap bitmap, String colorMode) {
        if (bitmap == null) {
            return null;
        }
        double heightThreshold = 16 * MyApp.density;
        Mat source = MatBitmapConverter.toMat(bitmap);
        Mat workMat = source.clone();
        if (serviceName.contains("Child_Xl")) {
            double iterations = 1;
            double kernelSize = 1;
            opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), iterations, kernelSize);  //erode//这里是腐蚀
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }
        List<MatOfPoint> contoursList = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Rect box = null;
        int idx = 0;
        Bitmap result = bitmap;

        for (MatOfPoint cont : contoursList) {
            if (result == null) {
                continue;
            }

            idx++;
            Imgproc.boundingRect(cont);
            box = Imgproc.boundingRect(contoursList.get(idx - 1));
            boolean hasPoint = (box.x + box.width == result.getWidth() || box.height == result.getHeight()) ? true : false;//(如果点的位置跟原图相同)就标记为去除的区域。
            boolean toDel =  ((box.width >=2) && !(box.height < (workMat.rows()) / 1.9) && !(box.y > (workMat.rows()) / 1.2)) ? false : true;// 太短太窄的区域就去掉
            // Example with density 3 and 60 rows: heightThreshold is 48, so a kept box needs a
            // height of at least 48 (above 60/1.9 ≈ 31.6), a y of at most 50 and a width from 2 to
            // 150.
            boolean maskFlag = ((box.width < 2) || (box.height < heightThreshold)) ? true : false;//去掉多余噪音
            boolean m1 = box.width > 50*MyApp.density? true : false;//宽度过大的区域就去掉
            // For Child_Dtmj services in sp mode, the width limit rises to 56dp.
            if (colorMode.contains("sp")) {
                if (serviceName.contains("Child_Dtmj")) {
                    m1 = box.width > 56*MyApp.density? true : false;//宽度过大的区域就去掉
                }
            }
            toDel = (toDel || maskFlag || m1);//以上条件符合其中一个，即可标记为删除。

            // Child_Wl_HongshiService also treats boxes that touch the bottom row or are under
            // 30dp tall as edge boxes to erase.
            if (serviceName.contains("Child_Wl_HongshiService")) {
                if (hasPoint || (box.y + box.height == result.getHeight()) || box.height < 30*MyApp.density) {
                    hasPoint = true;
                }
            }

            if (toDel || hasPoint) {//是否是要删除的Rect区域
                // Checked before the copy, so an abort returns null without copying the bitmap for
                // that box.
                if (colorMode.contains("out")&&(box.x + box.width == workMat.cols())){
                    result = null;
                    break;
                }
                if (result != null) {
                    Bitmap maskedBitmap = result;
                    maskedBitmap = maskedBitmap.copy(maskedBitmap.getConfig(),true);
                    result = processor.blankRegion(box.x, box.y, box.width, box.height, maskedBitmap);
                }
            }
        }
        return result;
    }
}
