/*
 * Reads text from card field images through a fixed chain of steps. Each recognize method trims or
 * crops the bitmap, binarizes it, then removes stray blobs with contour filters before handing the
 * result to the CardOcr engine. Two of the filters erode or invert a Mat and paint rejected
 * contours onto it. The other two dilate a copy and blank the bounding boxes of rejected blobs on
 * the bitmap. Every filter finds only outer contours and judges each one by its bounding
 * rectangle. The engineType string, set once in the constructor, picks the radii and rules by
 * substring match.
 */
package com.ixtazo.mn.ocr4;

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

public class CardOcrEngine {
    private CardOcr tessEngine;
    private CopencvUtil opencvUtil;
    private CardRecognizer imageTrimmer;
    private BitmapEdgeScanner imageCropper;
    private Context context;
    /**
     * Holds the name ServiceStopper2 returns for the context; each filter tests it by substring,
     * and it stays empty if the constructor fails before this assignment.
     */
    private String engineType = "";
    /**
     * Default dilation radius, used for engines other than the BfGd and Cnmj PyEr types, and
     * always used by filterDilatedContours.
     */
    private double dilateRadius = 2;
    private double bfGdDilateRadius = 3;
    private double cardOffset = 0;
    /**
     * Read only by recognizeCard; when false, the erode-and-clear pass is skipped.
     */
    private boolean applyPreprocess = true;


    /**
     * Builds the OCR engine and helpers, then turns preprocessing off for Child_Xl engines; any
     * exception is logged and all services are stopped through ServiceStopper2, leaving later
     * fields null.
     */
    public CardOcrEngine(String tessPath, Context context) {
        try {
            tessEngine = new CardOcr(tessPath, context);
            engineType = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            opencvUtil = new CopencvUtil();
            imageTrimmer = new CardRecognizer();
            imageCropper = new BitmapEdgeScanner();

            // A substring match, so any engine name containing Child_Xl turns the pass off.
            if (engineType.contains("Child_Xl")) {
                applyPreprocess = false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception err) {
            Logger.writeLog("tess 初始化出错:" + err);
            err.printStackTrace();
            // Fields not yet assigned stay null, so later calls through tessEngine or opencvUtil
            // would throw.
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Dilates a copy of bitmap so that nearby strokes merge into single blobs, then blanks each
     * blob's box on field that fails the size or position rules; callers pass the same bitmap for
     * both arguments.
     */
    public Bitmap eraseDilatedContours(Bitmap bitmap, Bitmap field, String label1, double xiuZheng) {
        System.currentTimeMillis();
        if (bitmap == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat dilated = mat.clone();
        List<MatOfPoint> contours = new ArrayList<>();
        boolean isPyErmjService = engineType.contains("Child_Cnmj_PyErService");
        // BfGd is tested first, so a name matching both BfGd and Cnmj PyEr gets the BfGd radius of
        // 3.
        if (engineType.contains("Child_BfGdService")) {
            opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), bfGdDilateRadius, xiuZheng);
        } else if (isPyErmjService) {
            // Uses contains here but equals below, so a label such as "sp_x" gets the 7.0 radius
            // yet falls through to the general rules.
            if (label1.contains("sp")) {
                opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), 7.0, xiuZheng);
            } else {
                opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), 5.6, xiuZheng);
            }

        } else {
            opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateRadius, xiuZheng);
        }

        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, so holes inside a character are never
        // judged on their own.
        Imgproc.findContours(dilated, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int m = 0;
        Bitmap mediBitmap = field;
        for (MatOfPoint contour : contours) {
            m++;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            // Vertical centroid as m01 over m00; a contour with both moments zero yields NaN,
            // which the int cast turns into 0, so that blob counts as lying in the top quarter.
            int centroidY = (int) (moments.m01 / moments.m00);
            // m has been incremented once per loop pass, so index m - 1 is the current contour.
            Rect rect2 = Imgproc.boundingRect(contours.get(m - 1));

            boolean erase = false;
            if (label1.equals("sp")) {
                if (rect2.width < 13 || rect2.height < 7) {
                    erase = true;
                }

                // A blob spanning the full image height is treated as a border line, not a
                // character.
                if (rect2.height == dilated.rows()) {
                    erase = true;
                }

                // Integer division: with 300 columns the limit is 50, so a 51-pixel-wide blob is
                // blanked.
                if (rect2.width > dilated.cols() / 6) {
                    erase = true;
                }
                if (erase) {
                    // blankRegion returns a bitmap that is fed into the next call, so the blanks
                    // accumulate on one image.
                    mediBitmap = tessEngine.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, mediBitmap);
                }
                continue;
            }
            if (rect2.width < 7 || rect2.height < 7) {
                erase = true;
            }

            if (rect2.height == dilated.rows()) {
                erase = true;
            }

            if (rect2.y < dilated.rows() / 2 && dilated.cols() < 12 && dilated.cols() > 14) {
                erase = true;
            }
            // With 40 rows the cut is 10, so a blob whose centroid sits at y 9 is blanked.
            if (centroidY < dilated.rows() / 4) {
                erase = true;
            }
            if (erase) {
                mediBitmap = tessEngine.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, mediBitmap);
            }

        }


        // Releases the native Mats and contour list; the painted Mat is never converted back, so
        // only the blanks on the bitmap reach the caller.
        MatBitmapConverter.releaseMats(mat, dilated, hierarchy, contours);
        return mediBitmap;
    }

    /**
     * Builds a foreground mask, then fills every rejected outer contour in a Mat of the input and
     * returns that Mat as a new ARGB_8888 bitmap.
     */
    public Bitmap erodeAndClearContours(Bitmap bitmap, String label) {
        System.currentTimeMillis();
        if (bitmap == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat eroded = mat.clone();
        // Child_Xl engines erode through JNI; others convert to grey and invert, so dark ink
        // becomes the white foreground that findContours traces.
        if (engineType.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(eroded.getNativeObjAddr(), eroded.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(eroded, eroded, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(eroded, eroded);
        }
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(eroded, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int m = 0;
        for (MatOfPoint contour : contours) {
            m++;
            Imgproc.moments(contour);
            Rect rect = Imgproc.boundingRect(contours.get(m - 1));
            boolean erase = false;
            // For "sp" labels, a thin sliver with width under 2 is kept when it reaches half the
            // height: with 40 rows, height 15 is cleared but height 25 is kept.
            if (label.contains("sp")) {
                if ((rect.width < 2 && rect.height < eroded.rows() / 2) || (rect.height < 4) || (rect.width > MyApp.scale * 80)) {
                    erase = true;
                }
            } else if ((rect.width < 2) || (rect.height < 4) || (rect.width > MyApp.scale * 50)) {
                erase = true;
            } else if (((rect.width < 2) || (rect.height < 3))) {
                erase = true;
            }

            boolean eraseRLeft = false;
            boolean eraseRRight = false;
            // contours touching the top edge or lying in the two side bands are dropped
            if (!label.contains("sp") && engineType.contains("Child_Cnmj_PyErService")) {
                // Both band bounds are exclusive, so at screenScale 1 a rect.x of 20 or 38 is
                // kept. Boxes with rect.y of 0 are dropped by the next test anyway.
                if (rect.y != 0) {
                    if (!(rect.x > MyApp.scale * 20 && rect.x < MyApp.scale * 38)) {
                        eraseRLeft = false;
                    } else {
                        eraseRLeft = true;
                    }
                    if (!(rect.x > MyApp.scale * 59 && rect.x < MyApp.scale * 72)) {
                        eraseRRight = false;
                    } else {
                        eraseRRight = true;
                    }
                }

                if (erase || rect.y == 0 || eraseRLeft || eraseRRight) {
                    erase = true;
                }
            }

            boolean eraseRRightBottom = false;
            // A box ending at the right edge, or one as tall as the image, is treated as border
            // residue.
            if (rect.x + rect.width == bitmap.getWidth() || rect.height == bitmap.getHeight()) {
                eraseRRightBottom = true;
            }
            // With eroded.rows() of 39, the cut is 39 / 1.3 = 30.
            if (rect.y > eroded.rows() / 1.3) {
                eraseRRightBottom = true;
            }

            if (erase || eraseRRightBottom) {
                // Fills the contour on mat, not on the mask, so the cleared area shows in the
                // returned bitmap.
                BorderCleaner.fillContour(mat, contours, m - 1);
            }
        }
        if (bitmap != null) {
            // Always reached with a non-null bitmap; the caller receives a new bitmap and the
            // input is left as it was.
            bitmap = MatBitmapConverter.toBitmapArgb8888(mat);
        }

        MatBitmapConverter.releaseMats(mat, eroded, hierarchy, contours);
        return bitmap;
    }

    /**
     * Delegates to recognizeCardAlt and strips every space from the result.
     */
    public String recognizeText(Bitmap img, String filterType, int xStart, int xEnd, int yStart, int yEnd) {
        return tessEngine.recognizeCardAlt(img, filterType, xStart, xEnd, yStart, yEnd).replace(" ", "");
    }

    /**
     * Recognizes one field and returns its text, or an empty string when the image is too small or
     * any step throws. The bitmap it is handed may be recycled.
     */
    public String recognizeCard(Bitmap bmp, String lang, int s_right, int y_taps, int x_taps, int bmp_prep, double xiuZheng, int moban) {
        String strval = "";
        try {
            int s_right1 = bmp.getWidth();
            // For Zjyx_Wz engines, the dark edge is searched along the middle row starting at
            // s_right, and everything left of it is cut off.
            if (engineType.contains("Child_Zjyx_Wz")) {
                int edgeX = tessEngine.findDarkEdgeInRow(bmp, s_right, bmp.getHeight() / 2);
                bmp = imageCropper.cropRect(bmp, edgeX, 0, s_right1, bmp.getHeight());
            }

            // s_right1 is the width before any crop, while the height check uses the current
            // bitmap.
            if (s_right1 > 14 && bmp.getHeight() > 14) {
                Bitmap mediaBitmap = imageTrimmer.binarize(bmp, s_right);
                if (applyPreprocess) {
                    mediaBitmap = erodeAndClearContours(mediaBitmap, "out");
                }

                // moban picks the dilate filter: 1, 3 and 5 go straight to eraseDilatedContours, 4
                // first blanks the top 3 rows, and any other value blanks the top 2 rows and uses
                // the softer filterDilatedContours.
                if (moban == 1 || moban == 3) {
                    mediaBitmap = eraseDilatedContours(mediaBitmap, mediaBitmap, lang, xiuZheng);
                } else if (moban == 4) {
                    Bitmap mediaBitmap2 = tessEngine.blankRegion(0, 0, mediaBitmap.getWidth(), 3, mediaBitmap);
                    mediaBitmap = eraseDilatedContours(mediaBitmap2, mediaBitmap2, lang, xiuZheng);
                } else if (moban == 5) {
                    mediaBitmap = eraseDilatedContours(mediaBitmap, mediaBitmap, lang, xiuZheng);
                } else {
                    // The blank covers width - 1 columns, so the last column of the top two rows
                    // is untouched.
                    Bitmap mediaBitmap2 = tessEngine.blankRegion(0, 0, mediaBitmap.getWidth() - 1, 2, mediaBitmap);
                    mediaBitmap = filterDilatedContours(mediaBitmap2, mediaBitmap2, lang, xiuZheng);
                }

                strval = recognizeText(mediaBitmap, lang, y_taps, x_taps, bmp_prep, moban).replace(" ", "");
                // the processed bitmap is the one released below
                bmp = mediaBitmap;
            } else {
                Log.e("OCR", "s_right=" + s_right1 + "，w=" + bmp.getWidth() + "，h=" + bmp.getHeight());
            }
            bmp.recycle();

        } catch (Exception err) {
            err.printStackTrace();
        }
        return strval;
    }

    /**
     * Reads a wide special field: clears a 40 by 2 strip at the top left, finds or fixes the right
     * limit, crops, binarizes with bin_theh, then applies erodeAndFilterContours and a dilate
     * filter before recognition.
     */
    public String recognizeSpecialField(Bitmap bmp, String type, int bin_theh, int x_taps, int bmp_prep, int y_taps, double xiuZheng, int moban, int fixW) {
        String strval = "";
        try {

            Log.e("Py", "bina=" + bin_theh + ",spnum=" + bmp_prep);
            int spRight = 0;
            // The cleared strip also serves as the working copy that is cropped, filtered and
            // finally recycled.
            Bitmap bitmap2 = tessEngine.blankRegion(0, 0, 40, 2, bmp);
            // With fixW of 0 the limit comes from findLeftEdge with 120 as its second argument;
            // otherwise the whole width is kept.
            if (fixW == 0) {
                spRight = tessEngine.findLeftEdge(bitmap2, 120);//查找左边界
            } else {
                spRight = bitmap2.getWidth();
            }


            // Only fields wider than 400 and taller than 20 pixels are read; anything smaller is
            // logged and yields an empty string.
            if (spRight > 400 && bitmap2.getHeight() > 20) {
                bitmap2 = imageCropper.cropRect(bitmap2, 0, 0, spRight, bitmap2.getHeight());
                bitmap2 = imageTrimmer.binarize(bitmap2, bin_theh);
                //侵蚀
                bitmap2 = erodeAndFilterContours(bitmap2, type);
                // moban 1 uses the stricter eraseDilatedContours; any other value uses
                // filterDilatedContours.
                if (moban == 1) {
                    bitmap2 = eraseDilatedContours(bitmap2, bitmap2, type, xiuZheng);
                } else {
                    bitmap2 = filterDilatedContours(bitmap2, bitmap2, type, xiuZheng);
                }
                strval = recognizeText(bitmap2, type, x_taps, bmp_prep, y_taps, moban).replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + spRight + "，ImgW=" + bitmap2.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + spRight + "，ImgW=" + bitmap2.getWidth());
            }
            bitmap2.recycle();

        } catch (Exception err) {
            err.printStackTrace();
        }
        return strval;
    }


    /**
     * Dilates a copy with the default radius, whatever the engine, and blanks on field the boxes
     * of blobs that are thin, short or full-height.
     */
    public Bitmap filterDilatedContours(Bitmap bitmap, Bitmap field, String label1, double xiuZheng) {
        System.currentTimeMillis();
        Bitmap mediaBitmap;
        if (bitmap == null) {
            return null;
        }

        int m = 0;
        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat dilated = mat.clone();
        List<MatOfPoint> contours = new ArrayList<>();

        opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateRadius, xiuZheng);

        Mat hierarchy = new Mat();
        Imgproc.findContours(dilated, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        mediaBitmap = field;
        for (MatOfPoint contour : contours) {
            m++;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
            Imgproc.moments(contour);
            Rect rect2 = Imgproc.boundingRect(contours.get(m - 1));


            boolean erase = false;
            // With dilated.rows() of 35 the cut-off is 35 / 3.5 = 10, so a box with rect2.height under 10
            // is blanked.
            if (rect2.width < 4 || rect2.height < dilated.rows() / 3.5) {
                erase = true;
            }
            // With 35 rows, a box 12 tall and 5 wide is under 17.5 and under 7, so it is blanked.
            if (rect2.height < dilated.rows() / 2 && rect2.width < 7) {
                erase = true;
            }
            if (rect2.height == dilated.rows()) {
                erase = true;
            }
            if (erase) {
                mediaBitmap = tessEngine.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, mediaBitmap);
            }
        }


        MatBitmapConverter.releaseMats(mat, dilated, hierarchy, contours);
        return mediaBitmap;
    }

    /**
     * Erodes or inverts a copy the same way as erodeAndClearContours, paints rejected contours
     * white on the original Mat, and returns a new bitmap, or null for null input.
     */
    public Bitmap erodeAndFilterContours(Bitmap bmp, String field) {
        int m = 0;
        Bitmap resultBitmap = null;
        if (bmp == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(bmp);
        Mat eroded = mat.clone();
        if (engineType.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(eroded.getNativeObjAddr(), eroded.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(eroded, eroded, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(eroded, eroded);
        }
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(eroded, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            if (bmp != null) {
                m++;
                Imgproc.moments(contour);
                Rect rect = Imgproc.boundingRect(contours.get(m - 1));
                boolean erase = false;
                // Boxes touching the right edge or spanning the full height are always dropped.
                if (rect.x + rect.width == bmp.getWidth() || rect.height == bmp.getHeight()) {
                    erase = true;
                }
                // Past x of 100 times MyApp.scale, tiny specks are dropped: width under 2 or
                // height under 5.
                if (rect.x > MyApp.scale * 100 && (rect.width < 2 || rect.height < 5)) {
                    erase = true;
                }
                // With 48 rows the cut is 40, so a box at y 41 narrower or shorter than 3 times
                // MyApp.scale is dropped.
                if (rect.y > eroded.rows() / 1.2 && (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3)) {
                    erase = true;
                }
                // sp_nb_pop fields use their own limits, stricter for Kele PyEr engines; other
                // fields drop boxes narrower than 2, shorter than 5, or wider than 80 times
                // MyApp.scale.
                if (field.contains("sp_nb_pop")) {
                    if (engineType.contains("Child_Kele_PyErService")) {
                        if (rect.width < 4 || rect.height < 8 || rect.width > MyApp.scale * 80) {
                            erase = true;
                        }
                    } else {
                        if ((rect.width < 2 || rect.height < 3) || (rect.width > MyApp.scale * 80)) {
                            erase = true;
                        }
                    }
                } else if ((rect.width < 2 || rect.height < 5)) {
                    erase = true;

                } else if (rect.width > MyApp.scale * 80) {
                    erase = true;
                }
                // Cnmj PyEr engines add their own rules. For sp_nb_pop fields, the height band
                // between 15 and 24 times MyApp.scale is removed, with both bounds exclusive. For
                // other fields, blobs resting on the bottom edge that are taller than half the
                // rows are removed.
                if (engineType.contains("Child_Cnmj_PyErService")) {
                    if (field.contains("sp_nb_pop")) {
                        if (rect.height > MyApp.scale * 15 && rect.height < MyApp.scale * 24) {
                            erase = true;
                        }
                    } else {
                        if (rect.y + rect.height == eroded.rows() && rect.height > eroded.rows() / 2) {
                            erase = true;
                        }
                    }

                    // Applies to every field on this engine: any box smaller than 9 by 20 times
                    // MyApp.scale is dropped.
                    if (rect.width < MyApp.scale * 9 && rect.height < MyApp.scale * 20) {
                        erase = true;
                    }
                }
                if (erase == true) {//剔除
                    // FILLED with white erases the whole blob area on the original image, not only
                    // its outline.
                    Imgproc.drawContours(mat, contours, m - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
                }
            }
        }
        if (bmp != null) {
            resultBitmap = MatBitmapConverter.toBitmapArgb8888(mat);
        }


        MatBitmapConverter.releaseMats(mat, eroded, hierarchy, contours);
        return resultBitmap;

    }


}
