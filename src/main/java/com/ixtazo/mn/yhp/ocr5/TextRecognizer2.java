/*
 * Prepares a bitmap of a card or text strip for recognition, then returns the recognized text with
 * spaces removed. recognizeSingle and recognizeSpaced are the entry points. Each binarizes through
 * preprocessor and removes unwanted contours with filterContoursStrict, filterContours or
 * cropCharBoxes. It then drops leftover blobs with cropContours or cropContoursLoose, and hands
 * the result to recognizeText, which calls CardOcr.recognizeCardAlt. Every size and position
 * threshold is chosen by substring tests on serviceTag, which the constructor fixes once, and many
 * thresholds are multiplied by MyApp.scale.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.ocr3.CardOcr;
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

public class TextRecognizer2 {
    /**
     * Used for blankRegion, findLeftEdge and the final recognizeCardAlt call.
     */
    private CardOcr imageCropper;
    private CardRecognizer preprocessor;
    private BitmapEdgeScanner imageDumper;
    private Context appContext;
    /**
     * Simple name of the constructor's context, from ServiceStopper2. Every per-tag rule tests
     * substrings of it, so while it is empty no tag-specific branch runs.
     */
    private String serviceTag = "";
    /**
     * Read only by recognizeSingle, where it decides whether filterContoursStrict runs before
     * contour cropping.
     */
    private boolean useCrop = true;
    /**
     * First dilation argument for tags without their own case in cropContours, and always the one
     * used in cropContoursLoose.
     */
    private double defaultDilate = 2.0;
    private CopencvUtil cvUtil;
    private double minOffset = 0.0;
    /**
     * Dilation used by cropContours for the Zjsk and Wx tags instead of defaultDilate.
     */
    private double wideDilate = 3.0;

    public TextRecognizer2(String tag, Context context) {
        try {
            // If any step here throws, the fields after it keep their defaults (null helpers,
            // empty serviceTag). The catch then logs the error and stops all services, but the
            // object is still constructed.
            this.imageCropper = new CardOcr(tag, context);
            this.serviceTag = ServiceStopper2.getContextSimpleName(context);
            this.appContext = context;
            this.cvUtil = new CopencvUtil();
            this.preprocessor = new CardRecognizer();
            this.imageDumper = new BitmapEdgeScanner();
            // A substring test, so any tag containing this text also disables the strict filter in
            // recognizeSingle.
            if (this.serviceTag.contains("Child_XlDdzService")) {
                this.useCrop = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Dilates a copy of image so nearby strokes merge, finds the outer contours of the copy and
     * tests each bounding box. Boxes that fail are blanked through imageCropper.blankRegion,
     * starting from fallback rather than image, and each result feeds the next call. The returned
     * bitmap is fallback with the rejected boxes blanked.
     */
    public Bitmap cropContours(Bitmap image, Bitmap fallback, String imgtag, double dilateMul) {
        long t_time = System.currentTimeMillis();
        if (image == null) {
            return null;
        }
        Mat tmp = MatBitmapConverter.toMat(image);
        Mat cp = tmp.clone();
        // The first dilation argument depends on the tag and on whether imgtag contains "sp". For
        // Hlmj images without "sp", the fixed 3.0 replaces the caller's dilateMul.
        if (this.serviceTag.contains("Child_Bbmj_SkService") || this.serviceTag.contains("Child_Bbzj_")) {
            if (imgtag.contains("sp")) {
                this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 6.0d, dilateMul);
            } else {
                this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 4.5d, dilateMul);
            }
        } else if (this.serviceTag.contains("Child_Zjsk_SkhService") || this.serviceTag.contains("Child_Wx_BfGdService")) {
            this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), this.wideDilate, dilateMul);
        } else if (this.serviceTag.contains("Child_Hlmj_")) {
            if (imgtag.contains("sp")) {
                this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 6.0d, dilateMul);
            } else {
                this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 4.0d, 3.0d);
            }
        } else {
            this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), this.defaultDilate, dilateMul);
        }
        List<MatOfPoint> contourBuf = new ArrayList<>();
        // RETR_EXTERNAL keeps only outer contours, so a character's inner holes never produce
        // boxes of their own.
        Imgproc.findContours(cp, contourBuf, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int contIdx = 0;
        boolean shouldClear;
        Bitmap out = fallback;
        for (MatOfPoint contour : contourBuf) {
            contIdx++;
            Imgproc.drawContours(tmp, contourBuf, -1, new Scalar(0.0d, 255.0d, 0.0d), 1);
            Moments info = Imgproc.moments(contour);
            // Vertical centroid from the moments. If m00 is zero, Java turns 0/0 (NaN) into 0 and
            // a nonzero/0 (infinity) into Integer.MAX_VALUE or MIN_VALUE when casting to int.
            int centroidY = (int) (info.m01 / info.m00);
            Rect box = Imgproc.boundingRect(contourBuf.get(contIdx - 1));
            // Here imgtag must equal "sp" exactly, while the other methods only test
            // contains("sp").
            if (imgtag.equals("sp")) {
                // Clears tiny boxes, boxes spanning the full height and boxes wider than a sixth
                // of the image. With 300 columns, integer division gives a 50 px width limit.
                shouldClear = box.width < 13 || box.height < 7 || box.height == cp.rows() || box.width > cp.cols() / 6;
                if (this.serviceTag.contains("Child_Bbmj_SkService")) {
                    // For Bbmj this recomputes the test. Boxes starting left of scale*160 only
                    // need width 7 instead of 13, and the full-height and wide-box tests are added
                    // back afterwards.
                    shouldClear = box.width < 13 || box.height < 7;
                    if (box.x < MyApp.scale * 160.0d) {
                        shouldClear = box.width < 7 || box.height < 7;
                    }
                    shouldClear = shouldClear || box.height == cp.rows() || box.width > cp.cols() / 6;
                }
                if (shouldClear) {
                    out = this.imageCropper.blankRegion(box.x, box.y, box.width, box.height, out);
                }
            } else {
                // The size test is combined with clearBorder below by OR.
                shouldClear = box.width < 7 || box.height < 7;
                // A box survives this test only if it is not full height, lies in the top half (or
                // the image is 12 to 14 columns wide), and has its centroid at or below a quarter
                // of the height. With 40 rows, a box starting at y = 25 in a 30-column image is
                // cleared.
                boolean clearBorder = !(box.height != cp.rows() && (box.y < cp.rows() / 2 || cp.cols() >= 12 && cp.cols() <= 14) && centroidY >= cp.rows() / 4);
                shouldClear = shouldClear || clearBorder;
                // For Bbmj boxes left of 100 * screenScale, this replaces all earlier tests. A box
                // is kept only if its height is at least 4 and differs from cp.rows(), and it either
                // does not end at cp.rows() or is at least half as tall.
                if (this.serviceTag.contains("Child_Bbmj_SkService") && box.x < MyApp.scale * 100.0d) {
                    shouldClear = !(box.height >= 4 && (box.y + box.height != cp.rows() || box.height >= cp.rows() / 2) && box.height != cp.rows());
                }
                if (shouldClear) {
                    out = this.imageCropper.blankRegion(box.x, box.y, box.width, box.height, out);
                }
            }
        }
        return out;
    }

    /**
     * Inverts a grayscale copy so dark strokes become the foreground contours. Only Hlmj images
     * tagged "sp" get the special right-edge trimming for boxes touching the bottom. Any tag
     * clears boxes ending at the right edge or spanning the full height.
     */
    public Bitmap cropCharBoxes(Bitmap image, String imgTag) {
        long t_time = System.currentTimeMillis();
        if (image == null) {
            return null;
        }
        Mat cp = MatBitmapConverter.toMat(image).clone();
        Imgproc.cvtColor(cp, cp, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(cp, cp);
        List<MatOfPoint> contourBuf = new ArrayList<>();
        Imgproc.findContours(cp, contourBuf, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Passes image to BitmapEdgeScanner.logStart with a path built from imgTag.
        BitmapEdgeScanner.logStart(image, "ocr_a/" + imgTag + "/");
        Bitmap out = image;
        int contIdx = 0;
        for (MatOfPoint contour : contourBuf) {
            contIdx++;
            Imgproc.moments(contour);
            Rect box = Imgproc.boundingRect(contourBuf.get(contIdx - 1));
            boolean shouldClear = false;
            // Only boxes whose bottom reaches the last row enter this branch, so the repeated
            // bottom test inside is always true.
            if (imgTag.contains("sp") && this.serviceTag.contains("Child_Hlmj_") && box.y + box.height == cp.rows()) {
                if (box.width > MyApp.scale * 16.0d && box.y + box.height == cp.rows()) {
                    // width (in unscaled units) of the strip blanked at the right side of the box
                    int realW = box.width < MyApp.scale * 19.0d ? (int) (((double) box.width) - (MyApp.scale * 16.0d)) : box.width < MyApp.scale * 21.0d ? (int) (((double) box.width) - (MyApp.scale * 17.0d)) : ((double) box.y) < MyApp.scale * 5.0d ? box.width < MyApp.scale * 24.0d ? (int) (((double) box.width) - (MyApp.scale * 17.0d)) : (int) (((double) box.width) - (MyApp.scale * 24.0d)) : 2;
                    // Blanks the rightmost realW*scale columns of the box over its full height,
                    // keeping the left part.
                    out = this.imageCropper.blankRegion(box.x + (box.width - ((int) (((double) realW) * MyApp.scale))), box.y, (int) (((double) realW) * MyApp.scale), box.height, out);
                    Log.e("擦Q，x=" + box.x + "，y=" + box.y, "w=" + box.width + ",h=" + box.height);
                } else if (box.width < MyApp.scale * 14.0d && (box.y + box.height == cp.rows() || box.y == 0 || box.x + box.width == cp.cols())) {
                    shouldClear = true;
                }
                // Applies even after a right strip was trimmed above, so a box right of scale*120
                // that is shorter than rows/1.8 is then blanked whole.
                if (((double) box.x) > MyApp.scale * 120.0d && ((double) box.height) < ((double) cp.rows()) / 1.8d) {
                    shouldClear = true;
                }
            }
            // Compares with out's size. Out can differ from image only after blanking, which keeps
            // the dimensions.
            if ((box.x + box.width) == out.getWidth() || box.height == out.getHeight()) {
                shouldClear = true;
            }
            if (shouldClear) {
                // Blanks a mutable copy made by Bitmap.copy, so the bitmap already held in out is
                // not passed to blankRegion here.
                Bitmap tmpBM = out.copy(out.getConfig(), true);
                out = this.imageCropper.blankRegion(box.x, box.y, box.width, box.height, tmpBM);
            }
        }
        return out;
    }

    public String recognizeText(Bitmap bmp, String imgtag, int x, int y, int ocrScale, int mouthBlankDimen) {
        // Delegates to recognizeCardAlt and strips spaces. A null result would throw
        // NullPointerException on replace.
        return this.imageCropper.recognizeCardAlt(bmp, imgtag, x, y, ocrScale, mouthBlankDimen).replace(" ", "");
    }

    /**
     * Returns the recognized text, or "" if the image is 14 px or smaller in either dimension or
     * any step throws. On the small-image path the caller's img itself is the bitmap recycled at
     * the end.
     */
    public String recognizeSingle(Bitmap img, String imgtag, int lum, int x, int y, int ocrScale, double dilate, int mouthBlankDimen) {
        String out = "";
        try {
            int g_right = img.getWidth();
            Bitmap luminanceImage2;
            if (g_right <= 14 || img.getHeight() <= 14) {
                Log.e("OCR", "s_right=" + g_right + "，w=" + img.getWidth() + "，h=" + img.getHeight());
                luminanceImage2 = img;
            } else {
                // binarize turns the image into a black-and-white bitmap using lum.
                Bitmap luminanceImage = this.preprocessor.binarize(img, lum);
                if (this.useCrop) {
                    // The "out" tag does not affect filterContoursStrict.
                    luminanceImage = filterContoursStrict(luminanceImage, "out");
                }
                // mouthBlankDimen selects the cropping. Values 1, 3 and 5 use cropContours
                // directly. Value 4 first blanks the top 3 rows and then uses cropContours. Any
                // other value blanks the top 2 rows (except the last column) and uses
                // cropContoursLoose.
                if (mouthBlankDimen == 1 || mouthBlankDimen == 3) {
                    luminanceImage2 = cropContours(luminanceImage, luminanceImage, imgtag, dilate);
                } else {
                    Bitmap buf;
                    if (mouthBlankDimen == 4) {
                        Bitmap tmpBitmap = this.imageCropper.blankRegion(0, 0, luminanceImage.getWidth(), 3, luminanceImage);
                        luminanceImage2 = cropContours(tmpBitmap, tmpBitmap, imgtag, dilate);
                    } else if (mouthBlankDimen != 5) {
                        buf = this.imageCropper.blankRegion(0, 0, luminanceImage.getWidth() - 1, 2, luminanceImage);
                        luminanceImage2 = cropContoursLoose(buf, buf, imgtag, dilate);
                    } else {
                        luminanceImage2 = cropContours(luminanceImage, luminanceImage, imgtag, dilate);
                    }
                }
                // The space removal repeats what recognizeText already does.
                out = recognizeText(luminanceImage2, imgtag, x, y, ocrScale, mouthBlankDimen).replace(" ", "");
            }
            // Recycles only the final bitmap. The intermediate bitmaps are left to the garbage
            // collector.
            luminanceImage2.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Blanks the top two rows, finds a right bound, crops to it, binarizes, filters contours and
     * recognizes. It returns "" when the bound is 400 or less, the height is 20 or less, or any
     * step throws.
     */
    public String recognizeSpaced(Bitmap img, String imgtag, int lum, int x, int y, int ocrScale, double dilate, int mouthBlankDimen, int noLeftRecognize) {
        String out2 = "";
        Log.e("", "bina=" + lum);
        try {
            int sp_right;
            Bitmap luminanceImage;
            // Bbmj blanks nearly the full width, other tags only the first 40 columns.
            Bitmap luminanceImage2 = this.serviceTag.contains("Child_Bbmj_SkService")
                    ? this.imageCropper.blankRegion(0, 0, img.getWidth() - 1, 2, img)
                    : this.imageCropper.blankRegion(0, 0, 40, 2, img);
            if (noLeftRecognize == 0) {
                // findLeftEdge gets 60 for Hlmj and 120 otherwise. When noLeftRecognize is
                // nonzero, the full width is used instead.
                sp_right = this.imageCropper.findLeftEdge(luminanceImage2, this.serviceTag.contains("Child_Hlmj_") ? 60 : 120);
            } else {
                sp_right = luminanceImage2.getWidth();
            }
            if (sp_right <= 400 || luminanceImage2.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + luminanceImage2.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + luminanceImage2.getWidth());
            } else {
                // Keeps columns 0 to sp_right at full height before binarizing.
                luminanceImage = this.imageDumper.cropRect(luminanceImage2, 0, 0, sp_right, luminanceImage2.getHeight());
                luminanceImage2 = this.preprocessor.binarize(luminanceImage, lum);
                if (this.serviceTag.contains("Child_Hlmj_")) {
                    luminanceImage2 = cropCharBoxes(luminanceImage2, imgtag);
                }
                luminanceImage2 = filterContours(luminanceImage2, imgtag);
                // Only value 1 uses the tag-specific cropContours. Every other value uses the
                // uniform cropContoursLoose.
                if (mouthBlankDimen == 1) {
                    luminanceImage2 = cropContours(luminanceImage2, luminanceImage2, imgtag, dilate);
                } else {
                    luminanceImage2 = cropContoursLoose(luminanceImage2, luminanceImage2, imgtag, dilate);
                }
                out2 = recognizeText(luminanceImage2, imgtag, x, y, ocrScale, mouthBlankDimen).replace(" ", "");
            }
            // On the early-exit path this recycles the blanked copy from the first step, not img.
            luminanceImage2.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out2;
    }

    /**
     * This uses one dilation for every tag. It clears boxes narrower than 4, boxes shorter than
     * cp.rows() / 3.5 (for example, under 10 when cp.rows() is 35), boxes shorter than half cp.rows() and
     * narrower than 7, and boxes exactly cp.rows() tall.
     */
    public Bitmap cropContoursLoose(Bitmap image, Bitmap fallback, String imgtag, double dilateMul) {
        // Unlike cropContours, no tag or imgtag changes the rules here. Integer division applies
        // to rows/2, so with 35 rows the limit is 17.
        long t_time = System.currentTimeMillis();
        if (image == null) {
            return null;
        }
        Mat tmp = MatBitmapConverter.toMat(image);
        Mat cp = tmp.clone();
        this.cvUtil.jniImageCardDilate(cp.getNativeObjAddr(), cp.getNativeObjAddr(), this.defaultDilate, dilateMul);
        List<MatOfPoint> contourBuf = new ArrayList<>();
        Imgproc.findContours(cp, contourBuf, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap out = fallback;
        int contIdx = 0;
        for (MatOfPoint contour : contourBuf) {
            contIdx++;
            Imgproc.drawContours(tmp, contourBuf, -1, new Scalar(0.0d, 255.0d, 0.0d), 1);
            Moments info = Imgproc.moments(contour);
            double m01 = info.m01;
            double m00 = info.m00;
            Rect box = Imgproc.boundingRect(contourBuf.get(contIdx - 1));
            boolean pv = box.width < 4 || ((double) box.height) < ((double) cp.rows()) / 3.5d;
            boolean hv = box.height < cp.rows() / 2 && box.width < 7;
            boolean lv = box.height == cp.rows();
            if (pv || hv || lv) {
                // Each rejected box is blanked on the running result, which starts as fallback.
                out = this.imageCropper.blankRegion(box.x, box.y, box.width, box.height, out);
            }
        }
        return out;
    }

    /**
     * Works on tmp, the Mat made from image. Rejected contours are filled via
     * BorderCleaner.fillContour, and a new ARGB_8888 bitmap converted from tmp is returned. Xl
     * tags erode the copy. Other tags convert it to gray and invert it so dark strokes become
     * contours.
     */
    public Bitmap filterContours(Bitmap image, String imgtag) {
        long t_time = System.currentTimeMillis();
        if (image == null) {
            return null;
        }
        Mat tmp = MatBitmapConverter.toMat(image);
        Mat cp = tmp.clone();
        if (this.serviceTag.contains("Child_Xl")) {
            this.cvUtil.jniImageCardErode(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 1.0d, 1.0d);
        } else {
            Imgproc.cvtColor(cp, cp, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(cp, cp);
        }
        List<MatOfPoint> contourBuf = new ArrayList<>();
        Imgproc.findContours(cp, contourBuf, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap out = image;
        int contIdx = 0;
        for (MatOfPoint contour : contourBuf) {
            contIdx++;
            boolean shouldClear;
            Imgproc.moments(contour);
            Rect box = Imgproc.boundingRect(contourBuf.get(contIdx - 1));
            if (imgtag.contains("sp")) {
                // For "sp" images this clears thin short boxes, boxes under 7 tall and boxes wider
                // than scale*80. The Bbmj/Bbzj and Hlmj branches can only add clearing.
                shouldClear = (box.width < 2.0d && box.height < cp.rows() / 2) || box.height < 7.0d || ((double) box.width) > MyApp.scale * 80.0d;
                if (this.serviceTag.contains("Child_Bbmj_SkService") || this.serviceTag.contains("Child_Bbzj_")) {
                    if ((box.y + box.height == cp.rows() && (box.height < cp.rows() / 2 || box.width < 3)) || box.y == 0 || ((double) box.height) > MyApp.scale * 41.0d || box.width < 2.0d || box.height < 5 || (((double) box.x) > MyApp.scale * 160.0d && (box.width < 3 || ((double) box.height) < MyApp.scale * 35.0d))) {
                        shouldClear = true;
                    }
                } else if (this.serviceTag.contains("Child_Hlmj_")) {
                    if (((double) box.width) > MyApp.scale * 24.0d && box.y + box.height == cp.rows()) {
                        // blank a one-pixel column near the right edge of a wide box touching the bottom
                        out = this.imageCropper.blankRegion((box.x + box.width) - 2, 0, 1, out.getHeight(), out);
                        Imgproc.rectangle(tmp, new Rect((box.x + box.width) - 2, 0, 1, out.getHeight()), new Scalar(255.0d, 255.0d, 255.0d, 255.0d), Core.FILLED);
                    } else if (box.y + box.height == cp.rows() || box.y == 0 || (box.x + box.width) == cp.cols()) {
                        shouldClear = true;
                    }
                }
            } else {
                // This clears boxes narrower than 2, shorter than 3, or shorter than 7 while wider
                // than scale*80.
                shouldClear = !(((box.width >= 2.0d && box.height >= 7.0d) || !(((double) box.width) > MyApp.scale * 80.0d)) && box.width >= 2 && box.height >= 3);
                // For Wl, a tall wide box touching the bottom is cleared. Otherwise, by ?:
                // precedence, a box whose y lies between scale*12 and rows/2.2 is cleared if under
                // scale*20 tall. Any other box is cleared if wider than scale*50 and shorter than
                // rows/3.
                if (this.serviceTag.contains("Child_Wl_") && ((box.height > cp.rows() / 2 && box.y + box.height == cp.rows()
                        && ((double) box.width) > MyApp.scale * 35.0d) || (((double) box.y) > MyApp.scale * 12.0d && ((double) box.y) < ((double) cp.rows()) / 2.2d
                        ? ((double) box.height) < MyApp.scale * 20.0d : ((double) box.width) > MyApp.scale * 50.0d && box.height < cp.rows() / 3))) {
                    shouldClear = true;
                }
            }
            // This applies to every tag. A box reaching the last column or as tall as the image is
            // always cleared.
            if ((box.x + box.width) == out.getWidth() || box.height == out.getHeight()) {
                shouldClear = true;
            }
            if (shouldClear) {
                BorderCleaner.fillContour(tmp, contourBuf, contIdx - 1);
            }
        }
        // out only carries size checks and the Hlmj blanking. The returned bitmap is always built
        // from tmp.
        if (out != null) {
            return MatBitmapConverter.toBitmapArgb8888(tmp);
        }
        return out;
    }

    /**
     * Same erosion or inversion, contour search and fillContour step as filterContours, but each
     * tag has its own rules and imgtag plays no part. recognizeSingle calls it with useCrop set.
     */
    public Bitmap filterContoursStrict(Bitmap image, String imgtag) {
        long t_time = System.currentTimeMillis();
        if (image == null) {
            return null;
        }
        Mat tmp = MatBitmapConverter.toMat(image);
        Mat cp = tmp.clone();
        if (this.serviceTag.contains("Child_Xl")) {
            this.cvUtil.jniImageCardErode(cp.getNativeObjAddr(), cp.getNativeObjAddr(), 1.0d, 1.0d);
        } else {
            Imgproc.cvtColor(cp, cp, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(cp, cp);
        }
        List<MatOfPoint> contourBuf = new ArrayList<>();
        Imgproc.findContours(cp, contourBuf, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int contIdx = 0;
        for (MatOfPoint contour : contourBuf) {
            contIdx++;
            boolean shouldClear;
            Imgproc.moments(contour);
            Rect box = Imgproc.boundingRect(contourBuf.get(contIdx - 1));
            // The base rule is the same as in filterContours for images without "sp".
            shouldClear = !(((box.width >= 2.0d && box.height >= 7.0d) || !(((double) box.width) > MyApp.scale * 80.0d)) && box.width >= 2 && box.height >= 3);
            if (this.serviceTag.contains("Child_Wl_")) {
                if ((box.height > cp.rows() / 2 && box.y + box.height == cp.rows() && ((double) box.width) > MyApp.scale * 35.0d)
                        || (((double) box.y) > MyApp.scale * 12.0d && ((double) box.y) < ((double) cp.rows()) / 2.2d
                        ? ((double) box.height) < MyApp.scale * 20.0d : ((double) box.width) > MyApp.scale * 50.0d && box.height < cp.rows() / 3)) {
                    shouldClear = true;
                }
            } else if (this.serviceTag.contains("Child_Zjsk_SkhService")) {
                // Zjsk clears narrow boxes (under scale*8) that touch the bottom and are less than
                // half the height.
                if (box.height + box.y == cp.rows() && ((double) box.width) < MyApp.scale * 8.0d && box.height < cp.rows() / 2) {
                    shouldClear = true;
                }
            } else if (this.serviceTag.contains("Child_Bbmj_SkService")) {
                // Bbmj clears short bottom-touching boxes, top-touching boxes that are thin or
                // short, and boxes wider than scale*30.
                if ((box.y + box.height == cp.rows() && box.height < cp.rows() / 2) || (box.y == 0 && (box.width < 3 || box.height < cp.rows() / 2))
                        || ((double) box.width) > MyApp.scale * 30.0d) {
                    shouldClear = true;
                }
            } else if (this.serviceTag.contains("Child_Hlmj_")) {
                if (box.y + box.height == cp.rows()) {
                    // With scale 1 and 100 columns, a bottom-touching box is cleared if it starts
                    // past x = 60. The second test (x past column 65) is then already covered.
                    if (((double) box.x) > MyApp.scale * 60.0d || ((double) cp.cols()) > MyApp.scale * 45.0d && ((double) box.x) > ((double) cp.cols()) - (MyApp.scale * 35.0d)) {
                        shouldClear = true;
                    }
                } else if (box.y > cp.rows() / 1.5d || box.y > cp.rows() / 1.5d || ((double) box.x) > ((double) cp.cols()) - (MyApp.scale * 20.0d)) {
                    shouldClear = true;
                }
            }
            // Uses image's size, which matches tmp, so edge-touching and full-height boxes are
            // filled for every tag.
            if ((box.x + box.width) == image.getWidth() || box.height == image.getHeight()) {
                shouldClear = true;
            }
            if (shouldClear) {
                BorderCleaner.fillContour(tmp, contourBuf, contIdx - 1);
            }
        }
        if (image != null) {
            return MatBitmapConverter.toBitmapArgb8888(tmp);
        }
        return image;
    }
}
