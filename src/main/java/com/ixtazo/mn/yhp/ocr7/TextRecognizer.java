/*
 * Prepares card-image bitmaps for text recognition and returns the recognized string with spaces
 * removed. Each of the three recognize methods follows the same steps: it passes a small region to
 * CardOcr.blankRegion, binarizes with CardRecognizer.binarize, then runs a contour-based cleanup
 * (cleanImage or erodeAndFilter) followed by filterBoxes or dilateFilter, and finally calls
 * recognizeCardAlt. Every cleanup finds external contours with OpenCV, takes each contour's
 * bounding rectangle and decides per box from thresholds that are scaled by MyApp.scale and chosen
 * by substrings of serviceTag. If a cleanup returns null, recognition is abandoned and an empty
 * string is returned. The constructor fills every field, and no later method writes one.
 */
package com.ixtazo.mn.yhp.ocr7;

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

/**
 * Because fields are only written in the constructor, calls on one instance do not affect one
 * another through instance state.
 */
public class TextRecognizer {

    private CardOcr imageTool;
    private CopencvUtil cvUtil;
    private Context context;
    private CardRecognizer rotator;
    private BitmapEdgeScanner cropper;
    /**
     * Starts as an empty string so that, if the constructor throws before assigning it, every
     * contains() check on it stays false.
     */
    private String serviceTag = "";
    /**
     * Cleared only for contexts whose tag contains "Child_bflnyxDdzService"; when false,
     * recognizeText skips cleanImage.
     */
    private boolean rotateOutput = true;
    /**
     * dilateSize is used by the default branch of filterBoxes and by dilateFilter. erodeSize is
     * used only by filterBoxes, for Bfedy tags with an "sp" flag, where it is passed to the dilate
     * call.
     */
    private double dilateSize = 2;
    private double erodeSize = 3;
    private double offset = 0;

    /**
     * Builds the helpers and derives serviceTag from ctx. If any step throws, the error is logged,
     * stopAllServices is called and the constructor still returns, so fields after the failing
     * step stay null and later calls that use them throw.
     */
    public TextRecognizer(String yuyan, Context ctx) {
        super();
        try {
            imageTool = new CardOcr(yuyan, ctx);

            serviceTag = ServiceStopper2.getContextSimpleName(ctx);

            context = ctx;
            cvUtil = new CopencvUtil();
            rotator = new CardRecognizer();
            cropper = new BitmapEdgeScanner();


            if (this.serviceTag.contains("Child_bflnyxDdzService")) {
                rotateOutput = false;
            }
            Logger.writeLog("tess init 0");

        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);
        }
    }

    /**
     * Dilates a copy of src, then finds contours. Boxes that pass the size rules for the given
     * flag are kept, and every other box is passed to blankRegion on dstBitmap, one box after
     * another. When there are no contours, dstBitmap is returned unchanged.
     */
    public Bitmap filterBoxes(Bitmap src, Bitmap dstBitmap, String flag,
                              double fuc09) {

        System.currentTimeMillis();

        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat matGray = mat.clone();
        // The dilation size is picked with flag.contains("sp"), so "spfp" gets the "sp" sizes
        // here. The box rules below, however, use equals.
        boolean isBfedy = serviceTag.contains("Child_BfedyDdz");
        if (isBfedy && flag.contains("sp")) {
            cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), erodeSize, fuc09);

        } else if (serviceTag.contains("Child_Zhongzhi_")) {
            if (flag.contains("sp")) {
                cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), 4, fuc09);
            } else {
                cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), 3, fuc09);
            }

        } else if (serviceTag.contains("Child_hlbymj_GdyService")) {

            if (flag.contains("sp")) {
                cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), 9, fuc09);
            } else {
                cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), 6.1, fuc09);
            }

        } else if (isBfedy) {
            cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), 4, fuc09);

        } else {
            cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), dilateSize,
                    fuc09);
        }

        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // mode 0: outer contours only, method 2: simple chain approximation
        Imgproc.findContours(matGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Iterate through the contours and extract information
        int i = 0;
        Bitmap bitmap = dstBitmap;
        for (MatOfPoint contour : contours) {
            i++;
            // 绘制边界
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0),
                    1); // 绿色绘制轮廓
            org.opencv.imgproc.Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            double m00 = moments.m00;
            // A contour with zero area has m00 of 0. The double division then gives infinity or
            // NaN, and the int cast turns that into Integer.MAX_VALUE or 0.
            int centroidY = (int) (m01 / m00);

            // i was just incremented, so contours.get(i - 1) is the current contour.
            Rect rt = Imgproc.boundingRect(contours.get(i - 1));
            boolean b = false;
            if (flag.equals("sp")) {
                // Kept boxes are at least 13 by 7 and not matGray.rows() high, with width at most
                // matGray.cols() / 6 (integer division, so 300 gives 50).
                if (rt.width >= 13
                        && rt.height >= 7
                        && rt.height != matGray
                            .rows()
                        && rt.width <= matGray.cols() / 6) {
                    b = true;
                }
                if (b)
                    continue;
            } else if (flag.equals("spfp")) {
                // With MyApp.scale at 1.0, a box is kept when it is 13 to 60 wide and at least 26
                // high, and it is not as high as the whole image.
                if (rt.width >= 13
                        && rt.height >= MyApp.scale * 26
                        && rt.height != matGray
                            .rows()
                        && rt.width <= MyApp.scale * 60) {
                    b = true;
                }
                if (b)
                    continue;
            } else {

                // Parsed as y-in-upper-half OR (image width from 12 to 14). For example, with 40
                // rows and 200 columns, a 20 by 15 box at y 10 with centroid 17 is kept, because
                // 10 < 20 and 17 >= 10.
                if (rt.width >= 7 && rt.width <= MyApp.scale * 80
                        && rt.height >= 7 && rt.height != matGray
                        .rows()
                        && (rt.y < matGray.rows() / 2 || matGray
                        .cols() >= 12 && matGray
                        .cols() <= 14)
                        && centroidY >= matGray
                        .rows() / 4) {
                    continue;
                }
            }

            // blank out every box that was not kept above
            bitmap = imageTool.blankRegion(
                    rt.x,
                    rt.y,
                    rt.width,
                    rt.height,
                    bitmap);

        }
        return bitmap;

    }

    /**
     * Draws over unwanted contours on a matrix copy and returns a new ARGB_8888 bitmap built from
     * it. It returns null either when src is null or when a Wlddz_Gdy tag finds a large box in the
     * wrong place. The flag argument is not read.
     */
    public Bitmap cleanImage(Bitmap src, String flag) {
        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat matBorder = mat.clone();

        int value = 6;


        // Tags containing "Child_Xl" use the native erode on the copy. All other tags convert
        // colour and invert the copy before contours are searched.
        if (serviceTag.contains("Child_Xl")) {

            cvUtil.jniImageCardErode(matBorder.getNativeObjAddr(),
                    matBorder.getNativeObjAddr(), 1, 1);

        } else {

            Imgproc.cvtColor(matBorder, matBorder,
                    value);
            Core.bitwise_not(matBorder, matBorder);

        }

        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(matBorder, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        boolean isGdy = false;
        boolean isShort = false;
        boolean isSmall = false;
        boolean isLeft = false;
        boolean isRight = false;
        boolean isSlope = false;

        boolean b7 = serviceTag.contains("Child_Wlddz_GdyService");
        int eleY = 6;

        boolean b8 = serviceTag.contains("Child_Bfgdywx_GdyService");
        boolean b82 = serviceTag.contains("Child_Bfgdywx_Gdy22Service");

        boolean b9 = serviceTag.contains("Child_GdyService");

        boolean b10 = serviceTag.contains("Child_Wlddz_GdySirService") || serviceTag.contains("Child_Wlddz_GdyWuService");

        boolean b11 = serviceTag.contains("Child_JJ_GdyService");

        // eleY is the highest allowed top edge; maxSmallY is the minimum height before scaling.
        // For Wlddz_Gdy with matBorder.rows() of 120, eleY becomes 20.
        int maxSmallY = 18;
        // The branches are checked in order, so a tag matching b7 never reaches the b9 or b11
        // limits. A tag matching none of them gets eleY 5 and maxSmallY 20.
        if (b7) {
            maxSmallY = 26;
            eleY = matBorder.rows() / 6;
        } else if (b8 || b82) {
            // the default limits apply
        } else if (b9) {
            eleY = 10;
        } else if (b10) {
            maxSmallY = 26;
            eleY = matBorder.rows() / 6;
        } else if (b11) {
            eleY = 10;
        } else {
            eleY = 5;
            maxSmallY = 20;
        }

        int minSmallX = 3;

        // Iterate through the contours and extract information
        int i = 0;
        Bitmap bitmap = src;
        // The flags are reset for each box, so a box's result never carries over to the next one.
        for (MatOfPoint contour : contours) {
            if (src == null) {
                break;
            }
            i++;
            Imgproc.moments(contour);

            Rect rt = Imgproc.boundingRect(contours.get(i - 1));
            isGdy = false;
            isShort = false;
            isSmall = false;
            isLeft = false;
            isRight = false;
            isSlope = false;

            // A box counts as short when it is lower than matBorder.rows() / heightRatio, e.g. 60 /
            // 1.6 gives 37.5.
            double heightRatio = 1.6;
            if (serviceTag.contains("Child_GdyService")
                    || serviceTag.contains("Child_JJ_GdyService")) {
                heightRatio = 1.7;
                // For these two tags, a box whose bottom edge lies on the last row is always
                // treated as a candidate.
                if ((rt.y + rt.height) == matBorder.rows()) {
                    isGdy = true;
                }
            }


            if ((rt.x + rt.width) == src.getWidth()) {
                isRight = true;
            }

            // A box that touches x 0, or spans the full height of the image, is set as isLeft.
            if (rt.x == 0 || rt.height == src.getHeight()) {
                isLeft = true;
            }

            if (rt.width < 5 || rt.height < matBorder.rows() / heightRatio) {
                isShort = true;
            }
            // With eleY 5, maxSmallY 20 and MyApp.scale 1.5, a box at y 3 escapes this test only
            // if it is at least 4.5 wide and 30 high.
            if (rt.y > eleY || rt.width < minSmallX * MyApp.scale || rt.height < maxSmallY * MyApp.scale) {
                isSmall = true;
            }
            if (rt.width < 2 || rt.height < 7 || rt.width > MyApp.scale * 80) {
                isSlope = true;
            }
            // For hlbymj tags, boxes taller than scale * 19 have isSmall and isShort computed
            // again with a width limit of scale * 2, which replaces the earlier results.
            if (serviceTag.contains("Child_hlbymj_GdyService") && rt.height > MyApp.scale * 19) {

                if (rt.y > eleY || rt.width < MyApp.scale * 2 || rt.height < maxSmallY * MyApp.scale) {
                    isSmall = true;
                } else {
                    isSmall = false;
                }
                if (rt.width < MyApp.scale * 2 || rt.height < matBorder.rows() / heightRatio) {
                    isShort = true;
                } else {
                    isShort = false;
                }
            }
            // A box is handled when any size flag holds or when it touches the right edge, the
            // left edge or, for the Gdy tags, the bottom edge.
            boolean isGo = (isShort || isSmall || isSlope);
            if (isGo || isRight || isLeft || isGdy) {

                if (rt.height > 15 && rt.width > 15) {
                    // ey is the integer vertical centre of the box; for example, y 40 and height
                    // 30 give 55.
                    int ey = (rt.y + rt.y + rt.height) / 2;
                    boolean isELS = false;
                    boolean isES = false;
                    if (b7) {
                        // Rejects boxes centred outside the middle band or touching the top or
                        // left edge; for matBorder.rows() of 150 the band is 60 to 100.
                        if (ey >= matBorder.rows() / 1.5
                                || ey <= matBorder.rows() / 2.5
                                || rt.y == 0 || rt.x == 0) {
                            isELS = true;
                        }

                        // With MyApp.scale at 1.0, any b7 box from 16 to 37 high that reaches this
                        // point also sets isES.
                        if (rt.height < MyApp.scale * 38) {
                            isES = true;
                        }
                    }


                    // A null bitmap stops the loop and makes cleanImage return null, so
                    // recognizeText skips recognition and returns an empty string.
                    if (isELS || isES) {
                        bitmap = null;
                        break;
                    }
                }
                // Fills the current contour in mat rather than in a bitmap; the changes become
                // visible only when mat is converted after the loop.
                if (bitmap != null) {
                    BorderCleaner.fillContour(mat, contours, i - 1);
                }
            }

        }
        if (bitmap != null) {
            bitmap = MatBitmapConverter.toBitmapArgb8888(mat);
        }

        return bitmap;

    }

    /**
     * Rejects images 14 pixels or smaller on either side. Otherwise it blanks a small corner
     * region, binarizes, optionally runs cleanImage, applies the box filter chosen by crop, and
     * returns the recognized text. Any exception leaves the result as an empty string.
     */
    public String recognizeText(Bitmap src, String flag, int cfk, int tessMode, int min, int max, double fuc09,
                                int crop) {
        String value = "";
        try {
            int width = src.getWidth();
            int h = src.getHeight();

            int crop_X = 0;
            int crop_Y = 0;
            int crop_W = 5;
            int crop_H = 1;

            if (width <= 14 || h <= 14) {
                Log.e("OCR", "cy_right=" + width + "，w=" + src.getWidth() + "，h=" + src.getHeight());
                return value;
            }

            // For example, with MyApp.scale at 1.0 and a 200-wide image, w2 is 14 and the first
            // region starts at x 186. If bitmap2 is also 200 wide, the second region is 13 by 2 at
            // (180, 4).
            if (serviceTag.contains("Child_GgDdzWx_")) {
                int w2 = (int) (MyApp.scale * 14);
                int x2 = width - w2;
                int y2 = 0;
                int h2 = src.getHeight() / 2;
                Bitmap bitmap2 = imageTool.blankRegion(x2, y2, w2 - 1, h2, src);

                crop_X = bitmap2.getWidth() - w2 - 6;
                crop_Y = (int) (MyApp.scale * 4);
                crop_W = w2 - 1;
                crop_H = 2;
                src = imageTool.blankRegion(crop_X, crop_Y, crop_W, crop_H, bitmap2);
            } else {
                src = imageTool.blankRegion(crop_X, crop_Y, crop_W, crop_H, src);
            }
            Bitmap bt = rotator.binarize(src, cfk);
            // When cleanImage returns null, the block below is skipped and value stays empty.
            bt = rotateOutput ? cleanImage(bt, "out") : bt;
            if (bt != null) {
                // Cases 3 and 5 filter the image directly. Cases 1, 2 and 4 first blank a top
                // strip (width - 1 by 3, width by 1, width by 3). Any other value blanks a width -
                // 1 by 2 strip and uses dilateFilter instead of filterBoxes.
                switch (crop) {
                    case 3:
                        bt = filterBoxes(bt, bt, flag, fuc09);
                        break;
                    case 1:
                        bt = imageTool.blankRegion(0, 0, bt.getWidth() - 1, 3, bt);
                        bt = filterBoxes(bt, bt, flag, fuc09);
                        break;
                    case 2:
                        bt = imageTool.blankRegion(0, 0, bt.getWidth(), 1, bt);
                        bt = filterBoxes(bt, bt, flag, fuc09);
                        break;
                    case 4:
                        bt = imageTool.blankRegion(0, 0, bt.getWidth(), 3, bt);
                        bt = filterBoxes(bt, bt, flag, fuc09);
                        break;
                    case 5:
                        bt = filterBoxes(bt, bt, flag, fuc09);
                        break;
                    default:
                        bt = imageTool.blankRegion(0, 0, bt.getWidth() - 1, 2, bt);
                        bt = dilateFilter(bt, bt, flag, fuc09);
                }
                value = imageTool.recognizeCardAlt(bt, flag, tessMode, min, max, crop).replace(" ", "");
            }

        } catch (Exception e) {
            // A null src fails at getWidth and ends up here as well. value is assigned only by the
            // final call, so the method returns an empty string.
            e.printStackTrace();
        }
        return value;

    }

    /**
     * Like recognizeFp, but it blanks a 40 by 2 corner region, uses a sum of 100 for Laijj tags,
     * and demands a right edge above 240. It uses filterBoxes only when crop is 1.
     */
    public String recognizeSpecialText(Bitmap src, String flag, int cfk, int tessMode, int min, int max,
                                       double fuc09, int crop, int temp_cfk) {

        String value = "";
        try {
            // 先去掉右边不需要的图片
            int crop_X = 0;
            int crop_Y = 0;
            int crop_W = 40;
            int crop_H = 2;

            Bitmap dstBitmap = imageTool.blankRegion(crop_X, crop_Y, crop_W,
                    crop_H, src);

            int sp_right = 0;

            int sum = serviceTag.contains("Child_Laijj_") ? 100 : 120;


            // When temp_cfk is nonzero, the edge search is skipped and the whole width is kept.
            sp_right = temp_cfk == 0 ? imageTool.findLeftEdge(dstBitmap, sum)
                    : dstBitmap.getWidth();


            // For example, an image whose detected edge is 240 or less, or which is 20 pixels high
            // or less, is logged and yields an empty string.
            if (sp_right <= 240 || dstBitmap.getHeight() <= 20) {
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW="
                        + dstBitmap.getWidth());
                return value;
            }

            Bitmap temp = cropper.cropRect(dstBitmap, 0, 0, sp_right,
                    dstBitmap.getHeight());

            Bitmap bt = rotator.binarize(temp, cfk);
            // A null result means a box touched a forbidden edge under an "fp" flag, so
            // recognition is skipped.
            bt = erodeAndFilter(bt, flag);
            if (bt == null) {
                return value;
            }
            switch (crop) {
                case 1:
                    bt = filterBoxes(bt, bt, flag, fuc09);
                    break;
                default:
                    bt = dilateFilter(bt, bt, flag, fuc09);
            }

            value = imageTool.recognizeCardAlt(bt, flag, tessMode, min, max, crop).replace(" ", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;

    }

    /**
     * Blanks boxes narrower than 4 or lower than matGray.rows() / 3.5 (70 gives 20), boxes lower than
     * half that height and narrower than 7, and full-height boxes.
     */
    public Bitmap dilateFilter(Bitmap src, Bitmap dstBitmap, String flag,
                               double fuc09) {

        System.currentTimeMillis();

        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat matGray = mat.clone();

        // Always uses dilateSize, whatever serviceTag or flag holds; the flag argument is not
        // read.
        cvUtil.jniImageCardDilate(matGray.getNativeObjAddr(), matGray.getNativeObjAddr(), dilateSize,
                fuc09);


        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(matGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Iterate through the contours and extract information
        int i = 0;
        Bitmap bitmap = dstBitmap;
        for (MatOfPoint contour : contours) {
            i++;
            // 绘制边界
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0),
                    1); // 绿色绘制轮廓
            org.opencv.imgproc.Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            double m00 = moments.m00;

            Rect rt = Imgproc.boundingRect(contours.get(i - 1));
            boolean isWidth = false;
            boolean isHW = false;
            boolean isHigh = false;
            if (rt.width < 4 || rt.height < matGray.rows() / 3.5) {
                isWidth = true;
            }

            if (rt.height < matGray.rows() / 2 && rt.width < 7) {
                isHW = true;
            }
            if (rt.height == matGray.rows()) {
                isHigh = true;
            }

            if (isWidth || isHW || isHigh) {
                bitmap = imageTool.blankRegion(
                        rt.x,
                        rt.y,
                        rt.width,
                        rt.height,
                        bitmap);
            }

        }
        return bitmap;

    }

    /**
     * Removes unwanted contour boxes from src by calling blankRegion on a fresh mutable copy of
     * the bitmap for each box. It returns null when an "fp" flag finds a large box touching the
     * top or left edge, or, for Child_GdyService, the bottom edge.
     */
    public Bitmap erodeAndFilter(Bitmap src, String flag) {
        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat matBorder = mat.clone();

        int value = 6;


        if (serviceTag.contains("Child_Xl")) {

            cvUtil.jniImageCardErode(matBorder.getNativeObjAddr(),
                    matBorder.getNativeObjAddr(), 1, 1);

        } else {

            Imgproc.cvtColor(matBorder, matBorder,
                    value);
            Core.bitwise_not(matBorder, matBorder);

        }

        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(matBorder, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        boolean isSmall = false;
        boolean isLeft = false;
        boolean isRight = false;
        boolean isSlope = false;
        boolean isL = false;




        boolean b7 = serviceTag.contains("Child_Wlddz_GdyService");
        boolean b8 = serviceTag.contains("Child_Bfgdywx_GdyService");
        boolean b82 = serviceTag.contains("Child_Bfgdywx_Gdy22Service");
        // fuc05 is the x-position limit for the narrow-or-short test, and fuc06 is the width limit
        // for low wide boxes; Bfgdywx tags use 150 and 40 instead of 100 and 80.
        int fuc05 = 100;
        int fuc06 = 80;
        if (b7) {
            // the default limits apply
        } else if (b8 || b82) {
            fuc05 = 150;
            fuc06 = 40;
        }

        // Iterate through the contours and extract information
        int i = 0;
        Bitmap bitmap = src;
        for (MatOfPoint contour : contours) {
            if (bitmap == null) {
                break;
            }
            i++;
            Imgproc.moments(contour);

            Rect rt = Imgproc.boundingRect(contours.get(i - 1));
            isSmall = false;
            isLeft = false;
            isRight = false;
            isSlope = false;
            isL = false;


            // With matBorder.rows() of 66, the limits are 55 and 30.
            double ayWidth = matBorder.rows() / 1.2;


            double xWidth = matBorder.rows() / 2.2;


            // A box that reaches the right edge, or spans the full height, is always blanked.
            if ((rt.x + rt.width) == bitmap.getWidth()
                    || rt.height == bitmap.getHeight()) {
                isRight = true;
            }


            // With fuc05 100, MyApp.scale 1.0 and 57 rows, a box starting at x 120 that is 25 high
            // is marked, since 25 < 30.
            if (rt.x > fuc05 * MyApp.scale
                    && (rt.width < 2 || rt.height < matBorder.rows() / 1.9)) {
                isLeft = true;
            }



            if (rt.y > ayWidth && (rt.width < MyApp.scale * 3 || rt.height < MyApp.scale * 3)) {
                isSmall = true;
            }
            if (rt.width < 2 || rt.height < 7 || rt.width > MyApp.scale * 80) {
                isSlope = true;
            }

            // With 66 rows, MyApp.scale 1.0 and Bfgdywx limits, boxes starting below y 30 that are
            // wider than 40 are marked.
            if (rt.y > xWidth && rt.width > fuc06 * MyApp.scale) {
                isL = true;
            }



            boolean isGo = (isLeft || isSmall || isSlope || isL);


            // These checks run only for boxes taller than 20 and wider than 15. A return here
            // discards all blanking done so far, and the caller then returns an empty string.
            if (flag.contains("fp")) {

                boolean isReturn = false;
                if (rt.height > 20 && rt.width > 15) {

                    if (rt.y == 0 || rt.x == 0) {
                        isReturn = true;
                    }

                    // For Bfgdywx tags, a large box that starts in the lower half and is taller
                    // than scale * 24 is forced to be blanked.
                    if (b8 || b82) {
                        if (rt.y > matBorder.rows() / 2
                                && rt.height > MyApp.scale * 24) {
                            isGo = true;
                        }
                    }

                    if (serviceTag.contains("Child_GdyService")) {
                        if ((rt.y + rt.height) == matBorder
                                .rows()) {
                            isReturn = true;
                        }
                    }
                }



                if (isReturn) {
                    return null;
                }

            }

            // With MyApp.scale at 1.0, hlbymj boxes are blanked if they touch the bottom row.
            // Boxes lower than 34 are also blanked if they are wider than 18, narrower than 6,
            // lower than 10, or between 24 and 33 high.
            if (serviceTag.contains("Child_hlbymj_GdyService")) {

                if ((rt.height + rt.y) == matBorder
                        .rows()) {
                    isGo = true;
                }

                if (rt.height < MyApp.scale * 34) {
                    if (rt.width > MyApp.scale * 18
                            || rt.width < MyApp.scale * 6) {
                        isGo = true;
                    }
                    if (rt.height < MyApp.scale * 10) {
                        isGo = true;
                    }
                    if (rt.height < MyApp.scale * 33
                            && rt.height > MyApp.scale * 24) {
                        isGo = true;
                    }
                }
            }
            if (isGo || isRight) {

                if (bitmap != null) {
                    // The copy is made before blankRegion, so src itself is not handed to
                    // blankRegion.
                    Bitmap copy = bitmap.copy(bitmap.getConfig(), true);

                    bitmap = imageTool.blankRegion(
                            rt.x,
                            rt.y,
                            rt.width,
                            rt.height,
                            copy);
                } else {
                    break;

                }

            }

        }

        return bitmap;

    }

    /**
     * Blanks a 10 by 2 corner region, finds the right edge with sum 120 unless temp_cfk is
     * nonzero, crops to it, binarizes, runs erodeAndFilter and one box filter, and returns the
     * recognized text. Any failure yields an empty string.
     */
    public String recognizeFp(Bitmap src, String flag, int cfk, int tessMode, int min, int max,
                              double fuc09, int crop, int temp_cfk) {
        String value = "";
        try {
            // 先去掉右边不需要的图片
            int crop_X = 0;
            int crop_Y = 0;
            int crop_W = 10;
            int crop_H = 2;
            Bitmap dstBitmap = imageTool.blankRegion(crop_X, crop_Y, crop_W,
                    crop_H, src);

            int sum = 120;


            int sp_right = temp_cfk == 0 ? imageTool.findLeftEdge(dstBitmap, sum)
                    : dstBitmap.getWidth();
            // For Child_GdyService tags, an edge more than 30 pixels short of the width is set to
            // 0, which forces the early return. For example, an edge of 260 on a 300-wide image is
            // below 270.
            if (serviceTag.contains("Child_GdyService")
                    && sp_right < dstBitmap.getWidth() - 30) {
                sp_right = 0;
            }
            // The minimum edge here is 50, against 240 in recognizeSpecialText.
            if (sp_right <= 50 || dstBitmap.getHeight() <= 20) {
                Logger.writeLog("SpcheckErr：fp_right=" + sp_right + "，ImgW="
                        + dstBitmap.getWidth());
                return value;
            }

            Bitmap temp = cropper.cropRect(dstBitmap, 0, 0, sp_right,
                    dstBitmap.getHeight());

            Bitmap bt = rotator.binarize(temp, cfk);
            bt = erodeAndFilter(bt, flag);
            if (bt == null) {
                return value;
            }
            // crop 1 selects filterBoxes; every other value selects dilateFilter.
            switch (crop) {
                case 1:
                    bt = filterBoxes(bt, bt, flag, fuc09);
                    break;
                default:
                    bt = dilateFilter(bt, bt, flag, fuc09);
            }
            value = imageTool.recognizeCardAlt(bt, flag, tessMode, min, max, crop).replace(" ", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;

    }

}
