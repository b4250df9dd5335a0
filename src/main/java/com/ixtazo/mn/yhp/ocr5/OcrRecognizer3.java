/*
 * Turns a cropped bitmap of card text into a recognized string. recognizeLine and
 * recognizeSpecialLine binarize the input through CardRecognizer and remove non-character contours
 * in two ways: eraseNoiseBlocks and filterNoiseBlocks fill rejected contours in an OpenCV Mat and
 * return a new ARGB_8888 bitmap, while filterDilatedBlocks and filterSmallBlocks blank rejected
 * bounding boxes through CardOcr.blankRegion. The cleaned bitmap then goes to recognizeText.
 * Thresholds change with serviceName, which the constructor takes from the Context's simple name,
 * and scale with MyApp.scale.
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

public class OcrRecognizer3 {

    /**
     * Used both for the final recognition and as the helper that blanks rectangles and finds the
     * crop edge; stays null if the CardOcr constructor throws.
     */
    private CardOcr cropper;
    /**
     * Starts empty, so every contains check below is false if construction fails before this field
     * is set.
     */
    private String serviceName = "";
    /**
     * Dilation size for the native dilate call in filterSmallBlocks and in the default branch of
     * filterDilatedBlocks.
     */
    private double dilateSize = 2.0D;
    private double defaultScale = 3.0D;
    private double defaultOffset = 0.0D;
    private Context context;
    private CopencvUtil opencvUtil;
    private CardRecognizer borderTrimmer;
    private BitmapEdgeScanner regionCropper;
    /**
     * Cleared only for Child_XlDdzService, which makes recognizeLine skip eraseNoiseBlocks.
     */
    private boolean preprocessEnabled = true;

    /**
     * Creates the OCR engine and image helpers; on any exception it logs, prints the stack trace
     * and calls ServiceStopper2.stopAllServices instead of rethrowing, so fields after the failing
     * step keep their defaults.
     */
    public OcrRecognizer3(String path, Context ctx) {

        try {
            this.cropper = new CardOcr(path, ctx);

            // All service-specific branches in this class match substrings of this name, so a name
            // containing several of them takes every matching branch.
            this.serviceName = ServiceStopper2.getContextSimpleName(ctx);
            this.context = ctx;
            this.opencvUtil = new CopencvUtil();
            this.borderTrimmer = new CardRecognizer();
            this.regionCropper = new BitmapEdgeScanner();

            if (this.serviceName.contains("Child_XlDdzService")) {
                this.preprocessEnabled = false;
            }
            Logger.writeLog("tess init 0");

        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);
        }
    }

    /**
     * Dilates a copy of src so the strokes of one glyph merge into a single outer contour, then
     * blanks the bounding box of each contour judged not to be a character on working_img_, not on
     * src. Returns the last bitmap blankRegion produced, working_img_ itself if nothing was
     * blanked, or null for a null src.
     */
    public Bitmap filterDilatedBlocks(Bitmap src, Bitmap working_img_, String part, double dilateRatio) {

        long t1 = System.currentTimeMillis();
        if (src == null) {
            return null;
        }


        Mat mat = MatBitmapConverter.toMat(src);
        // mat keeps the undilated pixels; mat1 is dilated in place (the same address as input and
        // output), so contours come from the merged shapes.
        Mat mat1 = mat.clone();
        double d = 0;
        // Bbmj_Sk and Bbzj_ services use size 4.0, or 6.1 when part contains "sp"; every other
        // service uses dilateSize. The rule branch below tests part.equals("sp"), which is
        // stricter than this contains check.
        if (this.serviceName.contains("Child_Bbmj_SkService") || this.serviceName.contains("Child_Bbzj_")) {
            if (!part.contains("sp")) {
                this.opencvUtil.jniImageCardDilate(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), 4.0, dilateRatio);
            } else {
                this.opencvUtil.jniImageCardDilate(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), 6.1, dilateRatio);
            }

        } else {
            this.opencvUtil.jniImageCardDilate(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), this.dilateSize, dilateRatio);
        }

        ArrayList<MatOfPoint> arrayList = new ArrayList();
        d = 0.0D;
        // RETR_EXTERNAL returns only outer contours, so the inner holes of letters are not judged
        // separately.
        Imgproc.findContours(mat1, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = arrayList.iterator();
        int i = 0;
        Bitmap blank_img = working_img_;
        // Blank out every contour whose bounding box does not look like a character
        while (iterator.hasNext()) {
            MatOfPoint matOfPoint = (MatOfPoint) iterator.next();
            i++;
            Imgproc.drawContours(mat, arrayList, -1, new Scalar(d, 255.0D, d), 1);
            Moments moments = Imgproc.moments(matOfPoint);
            // If moments.m00 is 0, the division yields NaN or Infinity. The cast turns these into 0
            // or Integer.MAX_VALUE.
            int centroidY = (int) (moments.m01 / moments.m00);
            ArrayList<MatOfPoint> arrayList1 = arrayList;
            // i counts iterations, so index i - 1 is the same contour as matOfPoint.
            Rect rect2 = Imgproc.boundingRect(arrayList1.get(i - 1));
            if (part.equals("sp")) {
                // Integer division: with mat1.cols() = 600, any box wider than 100 is blanked, as
                // is any box taller than it is allowed, narrower than 13 or shorter than 7.
                boolean bool = (rect2.width < 13 || rect2.height < 7 || rect2.height == mat1.rows() || rect2.width > mat1.cols() / 6) ? true : false;
                if (this.serviceName.contains("Child_Bbmj_SkService") || this.serviceName.contains("Child_Bbzj_SkService")) {
                    bool = (rect2.width < 13 || rect2.height < 7) ? true : false;
                    // With screenScale 2, contours whose rect2.x is under 320 only need rect2.width of
                    // 7 instead of 13 to be kept.
                    if (rect2.x < (MyApp.scale * 160.0D)) {
                        bool = ((rect2.width < 7 || rect2.height < 7)) ? true : false;
                    }
                    // After the size test changes, full-height and over-wide boxes are still
                    // blanked.
                    if (bool || rect2.height == mat1.rows() || rect2.width > mat1.cols() / 6) {
                        bool = true;
                    } else {
                        bool = false;
                    }
                }
                if (bool) {
                    blank_img = this.cropper.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, blank_img);
                }
                // Parts equal to "sp" never reach the general rule below.
                continue;
            }
            // A contour is kept only if it is at least 7 by 7, is not full height, starts in the
            // upper half (or the image is 12 to 14 columns wide), and has its centroid at or below
            // a quarter of the height. With 40 rows, a box starting at y = 25 in a wide image is
            // blanked, and so is one whose centroidY is 8.
            boolean bool1 = (rect2.width < 7 || rect2.height < 7) ? true : false;
            boolean bool;
            if (rect2.height != mat1.rows() && (rect2.y < mat1.rows() / 2 || mat1.cols() >= 12 && mat1.cols() <= 14) && centroidY >= mat1.rows() / 4) {
                bool = false;
            } else {
                bool = true;
            }
            if (bool1 || bool) {
                bool = true;
            } else {
                bool = false;
            }
            // For Bbmj_Sk near the left (rect2.x under screenScale * 100), this replaces the
            // earlier decision entirely. The contour is blanked if rect2.height < 4, or rect2.height ==
            // mat1.rows(), or it ends on the last row with rect2.height under half of mat1.rows().
            if (this.serviceName.contains("Child_Bbmj_SkService") && rect2.x < (MyApp.scale * 100.0D)) {
                bool = (rect2.height >= 4 && (rect2.y + rect2.height != mat1.rows() || rect2.height >= mat1.rows() / 2) && rect2.height != mat1.rows()) ? false : true;
            }
            if (bool) {
                blank_img = this.cropper.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, blank_img);
            }

        }
        return blank_img;
    }

    /**
     * Finds foreground contours on a copy and fills the rejected ones into mat through
     * BorderCleaner.fillContour, then returns mat as a new ARGB_8888 bitmap. For Xl services the
     * copy is eroded natively. Otherwise it is made gray and inverted, so dark text on a light
     * background becomes white foreground for findContours.
     */
    public Bitmap filterNoiseBlocks(Bitmap src, String part) {

        long t1 = System.currentTimeMillis();
        if (src == null) {
            return null;
        }


        Mat mat = MatBitmapConverter.toMat(src);
        Mat mat1 = mat.clone();
        if (this.serviceName.contains("Child_Xl")) {
            this.opencvUtil.jniImageCardErode(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), 1.0D, 1.0D);
        } else {
            Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(mat1, mat1);
        }

        ArrayList<MatOfPoint> arrayList = new ArrayList();

        Imgproc.findContours(mat1, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> iterator = arrayList.iterator();
        int i = 0;
        // Fill contours that are too thin, too short, too wide or touch the image border
        while (iterator.hasNext()) {
            MatOfPoint matOfPoint = iterator.next();
            i++;
            Moments moments = Imgproc.moments(matOfPoint);

            Rect rect2 = Imgproc.boundingRect(arrayList.get(i - 1));
            // With screenScale 1.5, contours whose rect2.width exceeds 120 are filled.
            boolean bool = (rect2.width < 2.0D && rect2.height < mat1.rows() / 2) || rect2.height < 7.0D || rect2.width > MyApp.scale * 80.0D ? true : false;
            // These services only add reasons to fill, never remove one. With scale 2, a contour
            // starting right of x = 320 is filled if it is narrower than 3 or shorter than 70, and
            // any contour taller than 82 or starting on row 0 is filled.
            if (this.serviceName.contains("Child_Bbmj_SkService") || this.serviceName.contains("Child_Bbzj_")) {
                if ((rect2.y + rect2.height == mat1.rows()) && ((rect2.height < mat1.rows() / 2) || (rect2.width < 3)) || rect2.y == 0 || rect2.height > (MyApp.scale * 41.0D) || rect2.width < 2.0D || rect2.height < 5
                        || ((rect2.x > (MyApp.scale * 160.0D)) && ((rect2.width < 3) || rect2.height < (MyApp.scale * 35.0D))))
                    bool = true;

            }

            // Contours that reach the right edge or span the full height are filled whatever the
            // size rules decide.
            boolean bool1 = ((rect2.x + rect2.width == src.getWidth()) || (rect2.height == src.getHeight())) ? true : false;
            if (bool || bool1) {
                if (src != null) {
                    BorderCleaner.fillContour(mat, arrayList, i - 1);
                }
            }
        }

        if (src != null) {
            Bitmap bitmap2 = MatBitmapConverter.toBitmapArgb8888(mat);
            return bitmap2;
        }
        return src;
    }

    /**
     * Delegates to cropper.recognizeCardAlt, then maps every G to A and removes spaces, so "G 12"
     * becomes "A12".
     */
    public String recognizeText(Bitmap src, String part, int screen_width, int crop_path, int light, int img_flow) {

        String str = this.cropper.recognizeCardAlt(src, part, screen_width, crop_path, light, img_flow);
        String part_code = "";
        part_code = str.replace("G", "A");
        part_code = part_code.replace(" ", "");
        return part_code;
    }

    /**
     * Returns "" for images 14 pixels or less in width or height, and also when any step throws,
     * since the exception is only printed. At the end the method recycles working_src, which in
     * the small-image branch is src itself, so callers must not reuse src after this call.
     */
    public String recognizeLine(Bitmap src, String part, int bina, int screen_width
            , int crop_path, int light, double dilateRatio, int img_flow) {
        Bitmap working_src;
        String result = "";
        try {
            int s_right = src.getWidth();
            if (s_right <= 14 || src.getHeight() <= 14) {
                Log.e("OCR", "s_right=" + s_right + "，w=" + src.getWidth() + "，h=" + src.getHeight());
                working_src = src;
            } else {
                // bina is passed straight to CardRecognizer.binarize as its threshold argument.
                Bitmap working_src1 = this.borderTrimmer.binarize(src, bina);
                Bitmap noise_bitmap;
                if (this.preprocessEnabled) {
                    noise_bitmap = eraseNoiseBlocks(working_src1, "out");
                } else {
                    noise_bitmap = working_src1;
                }
                Bitmap working_img;
                // img_flow 1, 3 and 5 go straight to filterDilatedBlocks; 4 first blanks the top 3
                // rows; any other value blanks the top 2 rows and uses filterSmallBlocks instead.
                if (img_flow == 1 || img_flow == 3) {
                    working_img = noise_bitmap;
                    working_src = filterDilatedBlocks(noise_bitmap, working_img, part, dilateRatio);
                } else if (img_flow == 4) {
                    working_img = noise_bitmap;
                    working_img = this.cropper.blankRegion(0, 0, working_img.getWidth(), 3, working_img);
                    working_src = filterDilatedBlocks(working_img, working_img, part, dilateRatio);
                } else if (img_flow != 5) {
                    working_img = noise_bitmap;
                    // Blanking rows before filtering keeps contours that touch the top edge from
                    // merging with the characters once dilated.
                    working_img = this.cropper.blankRegion(0, 0, working_img.getWidth() - 1, 2, working_img);
                    working_src = filterSmallBlocks(working_img, working_img, part, dilateRatio);
                } else {
                    working_img = noise_bitmap;
                    working_src = filterDilatedBlocks(working_img, working_img, part, dilateRatio);
                }
                result = recognizeText(working_src, part, screen_width, crop_path, light, img_flow).replace(" ", "");
            }
            working_src.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Blanks the top two rows, picks a right crop bound, and recognizes only the strip left of it.
     * A bound of 400 or less, or a height of 20 or less, is logged and returns "".
     */
    public String recognizeSpecialLine(Bitmap src, String part, int bina, int screen_width
            , int crop_path, int light, double dilateRatio, int img_flow, int user_type) {
        String car_code = "";
        Log.e("", "bina=" + bina);
        try {
            Bitmap working_src;
            if (this.serviceName.contains("Child_Bbmj_SkService")) {
                // Bbmj_Sk blanks the full width of the top two rows; other services blank only the
                // first 40 pixels.
                working_src = this.cropper.blankRegion(0, 0, src.getWidth() - 1, 2, src);
            } else {

                working_src = this.cropper.blankRegion(0, 0, 40, 2, src);
            }
            int sp_right = 0;
            // For user_type 0 the bound comes from cropper.findLeftEdge with threshold 120, or 60
            // for Hlmj_ services; any other user_type uses the full width.
            if (user_type == 0) {
                int edgeThreshold = 120;
                if (this.serviceName.contains("Child_Hlmj_")) {
                    edgeThreshold = 60;
                }

                sp_right = this.cropper.findLeftEdge(working_src, edgeThreshold);
            } else {
                sp_right = working_src.getWidth();
            }
            if (sp_right <= 400 || working_src.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + working_src.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + working_src.getWidth());
            } else {
                // The crop keeps the full height and columns 0 to sp_right, then goes through
                // binarization and filterNoiseBlocks before the block filter chosen by img_flow.
                Bitmap noise_bitmap = this.regionCropper.cropRect(working_src, 0, 0, sp_right, working_src.getHeight());
                Bitmap bitmap2 = this.borderTrimmer.binarize(noise_bitmap, bina);
                bitmap2 = filterNoiseBlocks(bitmap2, part);

                if (img_flow == 1) {
                    working_src = filterDilatedBlocks(bitmap2, bitmap2, part, dilateRatio);
                } else {
                    working_src = filterSmallBlocks(bitmap2, bitmap2, part, dilateRatio);
                }
                car_code = recognizeText(working_src, part, screen_width, crop_path, light, img_flow).replace(" ", "");
            }

            // In the rejected-size branch this recycles the blanked bitmap returned by
            // blankRegion, not a cropped one.
            working_src.recycle();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return car_code;
    }

    /**
     * Like filterDilatedBlocks, but it dilates with dilateSize for every service and applies one
     * set of size rules with no service or part branches.
     */
    public Bitmap filterSmallBlocks(Bitmap src, Bitmap working_img_, String part, double dilateRatio) {

        long t1 = System.currentTimeMillis();
        if (src == null) {
            return null;
        }


        Mat mat = MatBitmapConverter.toMat(src);
        Mat mat1 = mat.clone();
        double d = 0;
        this.opencvUtil.jniImageCardDilate(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), this.dilateSize, dilateRatio);
        ArrayList<MatOfPoint> arrayList = new ArrayList();
        d = 0.0D;
        Imgproc.findContours(mat1, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = arrayList.iterator();
        int i = 0;
        Bitmap blank_img = working_img_;
        while (iterator.hasNext()) {
            MatOfPoint matOfPoint = (MatOfPoint) iterator.next();
            i++;
            Imgproc.drawContours(mat, arrayList, -1, new Scalar(d, 255.0D, d), 1);
            Moments moments = Imgproc.moments(matOfPoint);
            double m01 = moments.m01;
            double m00 = moments.m00;
            ArrayList<MatOfPoint> arrayList1 = arrayList;
            Rect rect2 = Imgproc.boundingRect(arrayList1.get(i - 1));
            // For mat1.rows() = 35, contours with rect2.height under 10 are blanked, as are those with
            // rect2.width under 4.
            boolean bool1 = ((rect2.width < 4 || (rect2.height < mat1.rows() / 3.5D))) ? true : false;
            // With 35 rows, a box 12 high and 6 wide is blanked because 12 < 17 and 6 < 7; the
            // same box 8 wide is kept by this test.
            boolean bool2 = (rect2.height < mat1.rows() / 2 && rect2.width < 7) ? true : false;
            boolean bool3 = false;
            // A contour as tall as mat1.rows() is always blanked.
            if (rect2.height == mat1.rows()) {
                bool3 = true;
            }
            if (bool1 || bool2 || bool3) {
                blank_img = this.cropper.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, blank_img);
            }
        }
        return blank_img;
    }

    /**
     * Same preprocessing and fill mechanism as filterNoiseBlocks, with its own size and edge rules
     * and no service-specific rules. recognizeLine calls it with part "out" before block
     * filtering.
     */
    public Bitmap eraseNoiseBlocks(Bitmap src, String part) {

        long t1 = System.currentTimeMillis();
        if (src == null) {
            return null;
        }


        Mat mat = MatBitmapConverter.toMat(src);
        Mat mat1 = mat.clone();
        double d = 0;
        if (this.serviceName.contains("Child_Xl")) {
            this.opencvUtil.jniImageCardErode(mat1.getNativeObjAddr(), mat1.getNativeObjAddr(), 1.0D, 1.0D);
        } else {
            Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(mat1, mat1);
        }

        ArrayList<MatOfPoint> arrayList = new ArrayList();
        d = 0.0D;
        Imgproc.findContours(mat1, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = arrayList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            MatOfPoint matOfPoint1 = (MatOfPoint) iterator.next();
            i++;
            Moments moments = Imgproc.moments(matOfPoint1);
            MatOfPoint matOfPoint2 = matOfPoint1;

            Rect rect2 = Imgproc.boundingRect(arrayList.get(i - 1));
            // This height cut is stricter than in filterNoiseBlocks. For mat1.rows() = 34, anything
            // with rect2.height under 20 is filled.
            boolean bool1 = ((rect2.width < 2.0D) || (rect2.height < mat1.rows() / 1.7D)) ? true : false;
            // A box ending on the last column or spanning the full height is treated as border
            // residue and filled.
            boolean bool2 = ((rect2.x + rect2.width == src.getWidth()) || (rect2.height == src.getHeight())) ? true : false;
            boolean bool3 = false;
            // With screenScale 2, a rect2.width over 160 is filled.
            if (rect2.width > MyApp.scale * 80.0D) {
                bool3 = true;
            }
            if (bool1 || bool2 || bool3) {

                if (src != null) {
                    BorderCleaner.fillContour(mat, arrayList, i - 1);
                }
            }
        }

        if (src != null) {
            Bitmap bitmap2 = MatBitmapConverter.toBitmapArgb8888(mat);
            return bitmap2;
        }
        return src;
    }
}
