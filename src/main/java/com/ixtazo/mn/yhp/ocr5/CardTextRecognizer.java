/*
 * Turns a card image into text by binarizing it, blanking contour boxes judged to be noise, and
 * passing what remains to a CardOcr engine. recognizeText runs filterNoiseBoxes when filterEnabled
 * is set, while recognizeSpText first trims the width and then runs removeNoiseBoxes. Both then
 * run filterDilatedBoxes or filterSmallBoxes before the engine reads the text. The filters share
 * one pattern: convert the bitmap to an OpenCV Mat, dilate, erode or invert a copy, find external
 * contours, and blank each rejected bounding box through CardOcr.blankRegion. Thresholds and
 * dilation factors depend on processName, which is set once in the constructor, and on
 * MyApp.scale.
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
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardTextRecognizer {
    /**
     * Name string from ServiceStopper2.getContextSimpleName. Every process-specific branch tests
     * it with contains(), so it starts as an empty string and stays empty if CardOcr construction
     * throws.
     */
    private String processName;
    private CardOcr tessEngine;
    private CardRecognizer preprocessor;
    private BitmapEdgeScanner cropper;
    private Context context;
    /**
     * Dilation factor used by filterSmallBoxes, and by filterDilatedBoxes when no process-specific
     * factor applies.
     */
    private double dilateFactor = 2.0;
    /**
     * Read only by filterDilatedBoxes, for Child_BfedyDdz processes when outPath contains "sp".
     */
    private double spDilateFactor = 3.0;
    private double baseOffset = 0.0;
    /**
     * When false, recognizeText skips filterNoiseBoxes; the constructor clears it for two service
     * names.
     */
    private boolean filterEnabled = true;
    private CopencvUtil opencvUtil;

    public CardTextRecognizer(String dataPath, Context ctx) {
        processName = "";
        // A failure leaves every field assigned after it null. recognizeText and recognizeSpText
        // then throw inside their try blocks on the first null field and return an empty string.
        try {
            tessEngine = new CardOcr(dataPath, ctx);
            processName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;
            opencvUtil = new CopencvUtil();
            preprocessor = new CardRecognizer();
            cropper = new BitmapEdgeScanner();
            if (processName.contains("Child_bflnyxDdzService") || processName.contains("Child_BflyqpDdzService")) {
                filterEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);
        }
    }

    /**
     * Returns the recognized text with all spaces removed. It returns an empty string when either
     * side of the image is 14 pixels or smaller, or when any step throws. cropType picks how many
     * top rows are blanked and which contour filter runs.
     */
    public String recognizeText(Bitmap src, String outPath, int thresholdVal, int threshR, int threshG, int threshB, double morphStrength, int cropType) {
        String result = "";
        try {
            Bitmap processed;
            int w = src.getWidth();
            // Both sides must exceed 14: a 15 by 15 bitmap passes, but a 14 by 100 one does not.
            if (w > 14 && src.getHeight() > 14) {
                // The binarized bitmap is what the filters and the engine see; src is recycled
                // only on the too-small branch.
                processed = preprocessor.binarize(src, thresholdVal);
                
                if (filterEnabled) {
                    processed = this.filterNoiseBoxes(processed, "out");
                }
                
                if (processed != null) {
                    // cropType 1 and 4 blank a 3-row top strip, 2 blanks 1 row, 3 and 5 blank
                    // nothing, and any other value blanks 2 rows. The strip is blanked before
                    // filtering, so contours are found on the image without it.
                    switch (cropType) {
                        case 1:
                            processed = tessEngine.blankRegion(0, 0, processed.getWidth() - 1, 3, processed);
                            processed = this.filterDilatedBoxes(processed, processed, outPath, morphStrength);
                            break;
                        case 2:
                            processed = tessEngine.blankRegion(0, 0, processed.getWidth(), 1, processed);
                            processed = this.filterDilatedBoxes(processed, processed, outPath, morphStrength);
                            break;
                        case 3:
                            processed = this.filterDilatedBoxes(processed, processed, outPath, morphStrength);
                            break;
                        case 4:
                            processed = tessEngine.blankRegion(0, 0, processed.getWidth(), 3, processed);
                            processed = this.filterDilatedBoxes(processed, processed, outPath, morphStrength);
                            break;
                        case 5:
                            processed = this.filterDilatedBoxes(processed, processed, outPath, morphStrength);
                            break;
                        default:
                            processed = tessEngine.blankRegion(0, 0, processed.getWidth() - 1, 2, processed);
                            // Only the default case uses filterSmallBoxes; every listed case uses
                            // filterDilatedBoxes.
                            processed = this.filterSmallBoxes(processed, processed, outPath, morphStrength);
                            break;
                    }

                    // The engine receives the same outPath that steered the filters' rules.
                    result = tessEngine.recognizeWithConfidence(processed, outPath).replace(" ", "");
                }
            } else {
                Log.e("OCR", "cy_right=" + w + "，w=" + src.getWidth() + "，h=" + src.getHeight());
                // Here src itself is assigned, so the recycle below frees the caller's bitmap.
                processed = src;
            }
            // Recycling happens inside the try, so an exception thrown earlier skips it.
            processed.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Trims the image to a detected right edge before filtering, then recognizes with
     * recognizeCardAlt, passing the colour thresholds and cropType on. Returns the text with
     * spaces stripped, or an empty string when the trimmed width is 500 or less, the height is 20
     * or less, or a step throws.
     */
    public String recognizeSpText(Bitmap src, String outPath, int thresholdVal, int threshR, int threshG, int threshB, double morphStrength, int cropType, int left) {
        String result = "";
        try {
            // 步骤1：先盖住左上角 40×2 区域
            src = tessEngine.blankRegion(0, 0, 40, 2, src);

            // 根据 left 参数决定扫描或跳过
            int sp_right = 0;
            // With left of 0 the usable width comes from findLeftEdge with 120 as its second
            // argument; any other value keeps the full bitmap width.
            if(left == 0) {
                sp_right = tessEngine.findLeftEdge(src, 120);
            } else {
                sp_right = src.getWidth();
            }

            // Example: an edge found at 480 fails here even on a 640-wide image, so nothing is
            // recognized and the failure is logged.
            if (sp_right > 500 && src.getHeight() > 20) {
                // 步骤2：剪切到 sp_right 宽度并二值化
                Bitmap cropped = cropper.cropRect(src, 0, 0, sp_right, src.getHeight());
                Bitmap binarized = preprocessor.binarize(cropped, thresholdVal);
                // 步骤3：移除噪点框
                Bitmap denoised = removeNoiseBoxes(binarized, outPath);

                // cropType 1 uses the dilated filter and every other value uses filterSmallBoxes,
                // which differs from the mapping in recognizeText.
                if (cropType == 1) {
                    src = this.filterDilatedBoxes(denoised, denoised, outPath, morphStrength);
                } else {
                    src = this.filterSmallBoxes(denoised, denoised, outPath, morphStrength);
                }

                result = tessEngine.recognizeCardAlt(src, outPath, threshR, threshG, threshB, cropType).replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + src.getWidth());

                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + src.getWidth());
            }

            // On success src is the filtered bitmap at this point; otherwise it is the bitmap
            // returned by the first blankRegion. Either way it is recycled before returning.
            src.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 膨胀后按轮廓外接矩形过滤，命中的区域在 target 上抹去
    public Bitmap filterDilatedBoxes(Bitmap src, Bitmap target, String outPath, double morphStrength) {
        System.currentTimeMillis();
        // A null src, such as a null result from a noise filter, returns null without touching
        // target.
        if (src == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(src);
        Mat grayMat = srcMat.clone();

        // 按进程类型选择膨胀系数
        boolean isDbj2 = processName.contains("Child_BfedyDdz");
        boolean isLdj2 = false;
        if(processName.contains("Child_Zhongzhi_") || processName.contains("Child_Qlmj_")) {
            isLdj2 = true;
        }
        boolean isDbj1 = processName.contains("Child_BfedyDdz");
        if (isDbj2 && outPath.contains("sp")) {
            opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), spDilateFactor, morphStrength);
        } else if (isLdj2) {
            if (!outPath.contains("sp")) {
                opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 3.0, morphStrength);
            } else {
                opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 4.0, morphStrength);
            }
        } else if (isDbj1) {
            opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 4.0, morphStrength);
        } else {
            opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateFactor, morphStrength);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outer contours, so strokes joined by the dilation yield one box
        // and holes inside them yield none.
        Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int idx = 0;
        Bitmap finalTarget = target;

        for (MatOfPoint contour : contours) {
            idx++;
            Scalar borderColor = new Scalar(0.0, 255.0, 0.0);
            Imgproc.drawContours(srcMat, contours, -1, borderColor, 1);

            Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            // This is the integer quotient of moments.m01 by moments.m00. A zero moments.m00 gives Infinity or
            // NaN, which the cast turns into Integer.MAX_VALUE or 0.
            int centroidY = (int) (m01 / moments.m00);

            // idx - 1 is the position of the current contour, so this is that contour's own
            // bounding box.
            Rect boundingRect = Imgproc.boundingRect(contours.get(idx - 1));

            boolean isClear;
            // This tests equality with "sp", while the dilation choice tested contains. An outPath
            // such as "sp1" therefore gets the "sp" dilation but the rule in the else branch.
            if (outPath.equals("sp")) {
                // A box is cleared when narrower than 13, lower than 7, exactly grayMat.rows() high,
                // or wider than grayMat.cols() / 6, e.g. wider than 100 when grayMat.cols() is 600.
                isClear = (boundingRect.width < 13 || boundingRect.height < 7 || boundingRect.height == grayMat.rows() || boundingRect.width > grayMat.cols() / 6);
                boolean belowMiddle = boundingRect.y > grayMat.rows() / 2.3;
                if (isClear) {
                    // Box coordinates come from the dilated image, so the area cleared on target
                    // can be wider than the original strokes.
                    finalTarget = tessEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finalTarget);
                }
            } else {
                // A box is kept only if its width is 7 to MyApp.valueO * 80, its height is at
                // least 7 but not grayMat.rows(), it starts in the upper half unless grayMat is 12 to 14
                // wide, and centroidY is at least grayMat.rows() / 4. Anything else is blanked.
                isClear = !((boundingRect.width >= 7 && !(boundingRect.width > MyApp.scale * 80)) && boundingRect.height >= 7 && boundingRect.height != grayMat.rows() && (boundingRect.y < grayMat.rows() / 2 || grayMat.cols() >= 12 && grayMat.cols() <= 14) && centroidY >= grayMat.rows() / 4);
                if (isClear) {
                    finalTarget = tessEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finalTarget);
                }
            }
        }

        MatBitmapConverter.releaseMats(srcMat, grayMat, hierarchy, contours);
        return finalTarget;
    }

    // 小框过滤：固定膨胀系数，清除过窄、过矮或满高的轮廓区域
    public Bitmap filterSmallBoxes(Bitmap src, Bitmap target, String outPath, double morphStrength) {
        System.currentTimeMillis();
        if (src == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(src);
        Mat grayMat = srcMat.clone();

        opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateFactor, morphStrength);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int idx = 0;
        Bitmap finalTarget = target;

        for (MatOfPoint contour : contours) {
            idx++;
            Scalar borderColor = new Scalar(0.0, 255.0, 0.0);
            Imgproc.drawContours(srcMat, contours, -1, borderColor, 1);

            Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            double m00 = moments.m00;

            Rect boundingRect = Imgproc.boundingRect(contours.get(idx - 1));

            // With grayMat.rows() of 35, these boxes are blanked: narrower than 4, under 10 high,
            // under 17.5 high and under 7 wide, or exactly 35 high.
            boolean clearByCondition = (boundingRect.width < 4 || boundingRect.height < grayMat.rows() / 3.5);
            boolean isClear = clearByCondition;

            clearByCondition = (boundingRect.height < grayMat.rows() / 2 && boundingRect.width < 7);
            isClear |= clearByCondition;

            clearByCondition = (boundingRect.height == grayMat.rows());
            isClear |= clearByCondition;

            if (isClear) {
                // blankRegion's result is assigned back to finalTarget, so later boxes are blanked
                // on that result.
                finalTarget = tessEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finalTarget);
            }
        }

        MatBitmapConverter.releaseMats(srcMat, grayMat, hierarchy, contours);
        return finalTarget;
    }

    /**
     * Finds outer contours in an eroded or inverted copy of src and blanks boxes that touch the
     * right edge, span the full height, or match the noise rules. Returns the blanked bitmap, or
     * src when no box matches.
     */
    public Bitmap filterNoiseBoxes(Bitmap src, String outPath) {
        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat gray = mat.clone();

        // Child_Xl processes erode the copy through JNI. The other path converts it to grayscale
        // and inverts it, so dark marks become the nonzero foreground that findContours traces.
        if(processName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(gray.getNativeObjAddr(), gray.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(gray, gray);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // Contours come from this initial image only, so blanking one box does not change the
        // boxes found for the rest.
        Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Bitmap out = src;

        for (MatOfPoint contour : contours) {
            // A null from blankRegion ends the pass with a null result.
            if(out == null) {
                return null;
            }
            ++index;
            Imgproc.moments(contour);

            boolean touchEdge = false;
            Rect r = Imgproc.boundingRect(contours.get(index - 1));
            // 判定是否触贴右边或占满高度
            if ((r.x + r.width == out.getWidth()) || (r.height == out.getHeight())) {
                touchEdge = true;
            }

            boolean isNoise;
            // The rules are tried in order. Boxes starting past MyApp.scale * 80 are noise if
            // under 2 wide or under rows / 1.9 high. Boxes starting below rows / 1.2 are noise if
            // either side is under scale * 3. Any box is noise if under 2 wide, under 7 high, or
            // wider than scale * 80. With scale 1 and 38 rows, a 10-high box at x 90 is noise,
            // since 10 < 20.
            if (r.x > MyApp.scale*80 && (r.width < 2 || r.height < gray.rows() / 1.9)) {
                isNoise = true;
            } else if (r.y > gray.rows() / 1.2 && (r.width < MyApp.scale*3 || r.height < MyApp.scale*3)) {
                isNoise = true;
            } else if (r.width < 2 || r.height < 7 || r.width > MyApp.scale*80) {
                isNoise = true;
            } else {
                isNoise = false;
            }

            // For this one service, boxes starting in the open x bands scale * 18 to 32 and scale
            // * 56 to 68 are also noise, and so are bottom-touching boxes under scale * 10 high.
            if(processName.contains("Child_GgDdaWx_DdaService")) {
                if ((r.x > MyApp.scale * 18 && r.x < MyApp.scale * 32) || (r.x > MyApp.scale * 56 && r.x < MyApp.scale * 68)) {
                    isNoise = true;
                }
                if ((r.y + r.height == gray.rows()) && r.height < MyApp.scale * 10) {
                    isNoise = true;
                }
            }

            if ((isNoise || touchEdge) && out != null) {
                // A mutable copy of out is blanked, so src is never handed to blankRegion and each
                // rejected box is blanked on a fresh copy.
                Bitmap bm = out.copy(out.getConfig(), true);
                out = tessEngine.blankRegion(r.x, r.y, r.width, r.height, bm);
            }
        }

        MatBitmapConverter.releaseMats(mat, gray, hierarchy, contours);
        return out;
    }

    /**
     * Runs the same pass as filterNoiseBoxes and is used by recognizeSpText. Its first rule starts
     * at MyApp.scale * 200 instead of 80, and it has its own extra rules for
     * Child_GgDdaWx_DdaService.
     */
    public Bitmap removeNoiseBoxes(Bitmap src, String outPath) {
        if (src == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(src);
        Mat gray = mat.clone();

        if(processName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(gray.getNativeObjAddr(), gray.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(gray, gray);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Bitmap out = src;

        for (MatOfPoint contour : contours) {
            if(out == null) {
                return null;
            }
            ++index;
            Imgproc.moments(contour);

            boolean touchEdge = false;
            Rect r = Imgproc.boundingRect(contours.get(index - 1));
            // 判定是否触贴右边或占满高度
            if ((r.x + r.width == out.getWidth()) || (r.height == out.getHeight())) {
                touchEdge = true;
            }

            boolean isNoise;
            // Example with scale 1: a thin box at x 150 is noise by filterNoiseBoxes' first rule
            // but not by this one, since 150 is not past 200.
            if (r.x > MyApp.scale*200 && (r.width < 2 || r.height < gray.rows() / 1.9)) {
                isNoise = true;
            } else if (r.y > gray.rows() / 1.2 && (r.width < MyApp.scale*3 || r.height < MyApp.scale*3)) {
                isNoise = true;
            } else if (r.width < 2 || r.height < 7 || r.width > MyApp.scale*80) {
                isNoise = true;
            } else {
                isNoise = false;
            }

            if(processName.contains("Child_GgDdaWx_DdaService")) {
                // For this process, these boxes are also noise: bottom-touching boxes between a
                // third and 1/1.9 of grayMat.rows() high, boxes over grayMat.rows() / 2.2 but under
                // MyApp.valueO * 38 high, and boxes starting in three fixed x bands.
                if ((r.y + r.height == gray.rows()) && r.height < gray.rows() / 1.9 && r.height > gray.rows() / 3) {
                    isNoise = true;
                } else if ((r.height > gray.rows() / 2.2 && r.height < MyApp.scale*38) || (r.x > MyApp.scale * 32 && r.x < MyApp.scale * 52) || (r.x > MyApp.scale * 86 && r.x < MyApp.scale * 102) || (r.x > MyApp.scale * 135 && r.x < MyApp.scale * 150)) {
                    isNoise = true;
                }
            }

            // As in filterNoiseBoxes, out is copied before each blanking, so the input bitmap
            // keeps its content.
            if ((isNoise || touchEdge) && out != null) {
                Bitmap bm = out.copy(out.getConfig(), true);
                out = tessEngine.blankRegion(r.x, r.y, r.width, r.height, bm);
            }
        }

        // This frees the native memory held by the Mats and contours; the returned bitmap is not
        // among them.
        MatBitmapConverter.releaseMats(mat, gray, hierarchy, contours);
        return out;
    }
}
