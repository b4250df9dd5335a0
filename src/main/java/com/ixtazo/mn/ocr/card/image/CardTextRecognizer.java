/*
 * Turns a cropped bitmap into a short string of the letters A to E and digits 1 to 9 by cleaning
 * the image and passing it to the TessOcr engine. The entry points are recognizeSegment and
 * recognizeWide. Each binarizes the crop, then fills contours that touch the edges or fail size
 * rules (removeBorders or removeBordersAlt). It next whites out leftover blobs with eraseNoise or
 * eraseNoise2, reads the text through recognizeRegion and normalizes it with correctText. Many
 * thresholds branch on appTag, the simple name of the constructing Context, and scale with
 * MyApp.scale.
 */
package com.ixtazo.mn.ocr.card.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.ocr.TessOcr;
import com.ixtazo.mn.imaging.RegionWhiteout;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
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
     * Set first in the constructor; if that throws, it stays null, and the recognize calls fail
     * inside the try blocks of recognizeSegment and recognizeWide, which then return an empty
     * string.
     */
    private TessOcr textEngine;
    private Context context;
    /**
     * Every tag rule tests this with contains, so a short tag also matches longer ones: both
     * Child_Wl_ and Child_Wl_DdzMxService match the name Child_Wl_DdzMxService.
     */
    private String appTag = "";
    private CopencvUtil opencvUtil;
    /**
     * Passed as the size argument of the native dilate in eraseNoise and eraseNoise2.
     */
    private double dilateSize = 2.0;

    private double spaceSize = 3.0;
    private double noiseThreshold = 0.0;
    private CardRecognizer imageProcessor;
    private BitmapEdgeScanner segmenter;
    /**
     * When false, recognizeSegment skips removeBorders; the constructor clears it for two tags.
     */
    private boolean filterEnabled = true;

    /**
     * Steps run in order, and a failure at any step logs the error and calls
     * ServiceStopper2.stopAllServices(ctx); fields set after the failing step keep their defaults.
     */
    public CardTextRecognizer(String lang, Context ctx) {
        try {
            textEngine = new TessOcr(lang, ctx);
            appTag = ServiceStopper2.getContextSimpleName(ctx);
            this.context = ctx;
            opencvUtil = new CopencvUtil();
            imageProcessor = new CardRecognizer();
            segmenter = new BitmapEdgeScanner();
            if (appTag.contains("Child_bflnyxDdzService") || appTag.contains("Child_BflyqpDdzService")) {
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
     * Dilates a copy of scan so nearby strokes merge, then finds its outer contours and whites out
     * in aim the bounding box of each contour that breaks the rules for type. Callers here pass
     * the same bitmap as scan and aim. Returns the last whiteout result, aim if nothing was
     * cleared, or null when scan is null.
     */
    public Bitmap eraseNoise(Bitmap scan, Bitmap aim, String type, double line) {
        System.currentTimeMillis();
        if (scan == null) {
            return null;
        }
        Mat source = MatBitmapConverter.toMat(scan);
        Mat grayImg = source.clone();

        // The native dilate writes back into grayImg, since source and destination addresses are
        // the same; line is passed through unchanged.
        opencvUtil.jniImageCardDilate(grayImg.getNativeObjAddr(), grayImg.getNativeObjAddr(), dilateSize, line);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL returns outer contours only, so holes inside a glyph are never tested as
        // separate blobs.
        Imgproc.findContours(grayImg, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap fin = aim;
        int j = 0;
        for (MatOfPoint cont : contours) {
            j++;
            Imgproc.drawContours(source, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(cont);
            // For a contour of zero area m00 is 0, so the division gives NaN or infinity, which
            // the int cast turns into 0 or an extreme int.
            int centroidY = (int) (moments.m01 / moments.m00);

            // j counts loop passes, so contours.get(j - 1) is the current cont.
            Rect br = Imgproc.boundingRect(contours.get(j - 1));

            boolean t1, t2;
            // In "sp" mode a box is cleared if it is narrower than 13, shorter than 7, exactly
            // full height, or wider than cols() / 6; with 120 columns, any width above 20 is
            // cleared.
            if (type.equals("sp")) {
                t1 = br.width < 13 || br.height < 7
                        || br.height == grayImg.rows() || br.width > grayImg.cols() / 6;
                if (t1) {
                    fin = RegionWhiteout.whiteout(br.x, br.y, br.width, br.height, fin);
                }
                // Extra rule for one tag: with MyApp.scale 1.5, any box under 30 px high is also
                // cleared.
                if (appTag.contains("Child_JjWx_DdzService") && br.height < MyApp.scale * 20.0) {
                    fin = RegionWhiteout.whiteout(br.x, br.y, br.width, br.height, fin);
                }
            } else {
                // Boxes narrower or shorter than 7 px, wider than 80 * MyApp.scale, or exactly rows()
                // high are cleared.
                t1 = br.width < 7 || br.width > 80 * MyApp.scale || br.height < 7
                        || br.height == grayImg.rows();
                // A box is kept only if its centroid is at or below rows() / 4, and it either
                // starts in the upper half or the image is 12 to 14 px wide. With 40 rows,
                // centroidY must be at least 10 and br.y under 20.
                t2 = !((br.y < grayImg.rows() / 2 || grayImg.cols() >= 12 && grayImg.cols() <= 14) && centroidY >= grayImg.rows() / 4);
                if (t1 || t2) {
                    fin = RegionWhiteout.whiteout(br.x, br.y, br.width, br.height, fin);
                }
            }
        }

        // Frees the native Mats and contour points; the result is fin, so nothing drawn on source
        // reaches the caller.
        MatBitmapConverter.releaseMats(source, grayImg, hierarchy, contours);
        return fin;
    }

    /**
     * Builds a foreground mask, finds outer contours and fills in source each contour that reaches
     * the right edge, spans the full height, or meets t1, t2, t3 or the tag rule. The result is a
     * new ARGB_8888 bitmap made from source, or null for a null scan.
     */
    public Bitmap removeBorders(Bitmap scan, String type) {
        if (scan == null) {
            return null;
        }
        Mat source = MatBitmapConverter.toMat(scan);
        Mat contourMat = source.clone();

        // Child_Xl tags use a native erosion of the copy as the mask. Others convert BGR to gray
        // and invert it, so dark strokes become the nonzero foreground that findContours traces.
        if (appTag.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(contourMat.getNativeObjAddr(), contourMat.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(contourMat, contourMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(contourMat, contourMat);
        }
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(contourMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int j = 0;
        for (MatOfPoint cont : contours) {
            if (scan != null) {
                j++;
                Imgproc.moments(cont);
                Rect br = Imgproc.boundingRect(contours.get(j - 1));
                // contours touching the right or full height edge are always filled
                boolean flag3 = (br.x + br.width == scan.getWidth()) || (br.height == scan.getHeight());
                // Contours starting right of 280 * scale for Child_Wl_DdzMxService, or 80 * scale
                // for every other tag, count as far right.
                boolean farRight = appTag.contains("Child_Wl_DdzMxService")
                        ? br.x > MyApp.scale * 280.0 : br.x > MyApp.scale * 80.0;
                boolean t1, t2, t3;
                // t1 matches small specks in the band below rows() / 1.2. If rows() is 60, that is y
                // above 50.
                t1 = br.y > contourMat.rows() / 1.2 && (br.width < 3 * MyApp.scale || br.height < 3 * MyApp.scale);
                // With 60 rows, a far-right contour shorter than about 31.6 px is removed.
                t2 = farRight && (br.width < 2 || br.height < contourMat.rows() / 1.9);
                // Thin or short pieces, and anything wider than 80 * scale, are removed whatever
                // their position.
                t3 = br.width < 2 || br.height < 7 || br.width > 80 * MyApp.scale;
                boolean remove = t1 || t2 || t3;
                // a low strip sitting on the bottom edge is removed as well
                if (!remove && appTag.contains("ChildWxhlDdzService") && br.height + br.y == contourMat.rows()
                        && br.height < contourMat.rows() / 3.5) {
                    remove = true;
                }
                if ((remove || flag3) && scan != null) {
                    // Index j - 1 tells fillContour which entry of contours to paint.
                    BorderCleaner.fillContour(source, contours, j - 1);
                }
            }

        }

        // Rebuilding from source carries every fill into the returned bitmap.
        Bitmap result = scan == null ? scan : MatBitmapConverter.toBitmapArgb8888(source);
        MatBitmapConverter.releaseMats(source, contourMat, hierarchy, contours);
        return result;
    }

    public String recognizeRegion(Bitmap image, String cls, int x, int y, int w, int h) {
        // The whole bitmap and cls go to the engine; every space is removed from its text.
        String res = textEngine.recognize(image, cls);
        res = res.replace(" ", "");
        return res;
    }

    /**
     * Whites out a tag-specific top-right patch and returns "" when either side is 14 px or less.
     * Otherwise it binarizes at threshold, optionally strips borders, clears a top strip and
     * filters noise as type selects, then reads and normalizes the text. Any exception yields "".
     */
    public String recognizeSegment(Bitmap part, String cls, int threshold, int x, int y, int w, double line, int type) {
        Bitmap cleared = part;
        String result = "";
        try {
            String cardN = "";
            if (this.appTag.contains("Child_Xymj_")) {
                // Child_Xymj_ clears a 17 px wide patch starting 18 px from the right edge, 11 *
                // scale high, at the top.
                cleared = RegionWhiteout.whiteout(part.getWidth() - 18, 0, 17, (int) (11 * MyApp.scale), part);
            } else {
                if (appTag.contains("Child_Xdqp")) {
                    // Child_Xdqp clears two overlapping top-right patches from y = 1; at scale 1
                    // they are 18 x 7 and then 16 x 8.
                    int h = (int) (18 * MyApp.scale);

                    cleared = RegionWhiteout.whiteout(part.getWidth() - h, 1, h, (int) (7 * MyApp.scale), part);

                    h = (int) (16 * MyApp.scale);
                    cleared = RegionWhiteout.whiteout(cleared.getWidth() - h, 1, h, (int) (8 * MyApp.scale), cleared);


                } else {
                    if (appTag.contains("Child_Wl_")) {
                        cleared = RegionWhiteout.whiteout(part.getWidth() - (int) (15 * MyApp.scale), 2, (int) (15 * MyApp.scale), (int) (8 * MyApp.scale), part);
                    } else {
                        if (this.appTag.contains("Child_FeiyDdz_Ddz")) {
                            int h = (int) (5 * MyApp.scale);
                            cleared = RegionWhiteout.whiteout(part.getWidth() - (int) (20 * MyApp.scale), 0, (int) (20 * MyApp.scale), h, part);
                            cleared = RegionWhiteout.whiteout(cleared.getWidth() - (int) (16 * MyApp.scale), h, (int) (16 * MyApp.scale), (int) (6 * MyApp.scale), cleared);
                        }
                    }
                }
            }
            // Checked after the corner whiteout, so a 14 x 40 crop returns "" without reaching the
            // engine.
            if (cleared.getWidth() <= 14 || cleared.getHeight() <= 14) {
                cardN = "";
            } else {
                cleared = this.imageProcessor.binarize(cleared, threshold);
                if (filterEnabled) {
                    cleared = this.removeBorders(cleared, "out");
                }

                // removeBorders returns null only for a null input.
                if (cleared != null) {
                    // Types 1 and 4 clear the top 3 rows (type 1 leaves the last column), type 2
                    // the top row, and 3 and 5 no strip; all five use eraseNoise. Any other value
                    // clears 2 rows and uses eraseNoise2.
                    switch (type) {
                        case 1:
                            cleared = RegionWhiteout.whiteout(0, 0, cleared.getWidth() - 1, 3, cleared);
                            cleared = eraseNoise(cleared, cleared, cls, line);
                            break;
                        case 2:
                            cleared = RegionWhiteout.whiteout(0, 0, cleared.getWidth(), 1, cleared);
                            cleared = eraseNoise(cleared, cleared, cls, line);
                            break;
                        case 3:
                            cleared = eraseNoise(cleared, cleared, cls, line);
                            break;
                        case 4:
                            cleared = RegionWhiteout.whiteout(0, 0, cleared.getWidth(), 3, cleared);
                            cleared = eraseNoise(cleared, cleared, cls, line);
                            break;
                        case 5:
                            cleared = eraseNoise(cleared, cleared, cls, line);
                            break;
                        default:
                            cleared = RegionWhiteout.whiteout(0, 0, cleared.getWidth() - 1, 2, cleared);
                            cleared = eraseNoise2(cleared, cleared, cls, line);
                            break;
                    }


                    // type is passed in the h slot of recognizeRegion.
                    String text = recognizeRegion(cleared, cls, x, y, w, type);
                    text = text.replace(" ", "");

                    String type1 = "";
                    // Only Child_Qyyl_DdzService gets the "out" mode of correctText; all other
                    // tags use the default mode.
                    if (this.appTag.contains("Child_Qyyl_DdzService")) {
                        type1 = "out";
                    }
                    cardN = correctText(text, type1);
                }
            }
            result = cardN;
            // If no tag patch ran and the size check failed, cleared is still part, so the
            // caller's bitmap is recycled.
            cleared.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 宽图
    public String recognizeWide(Bitmap part, String cls, int threshold, int x, int y, int w, double line, int type,
            int ImgW) {
        // Only crops wider than 400 and taller than 20 are processed. They are binarized, cleaned
        // with removeBordersAlt, filtered by eraseNoise for type 1 or eraseNoise2 otherwise, then
        // read and normalized in the default mode. Smaller crops are logged and give "".
        String result = "";
        try {
            Bitmap cleared = null;
            String cardN = "";

            int spRight = part.getWidth();
            if (spRight > 400 && part.getHeight() > 20) {
                cleared = this.imageProcessor.binarize(part, threshold);
                cleared = this.removeBordersAlt(cleared, cls);
                if (type == 1) {
                    cleared = eraseNoise(cleared, cleared, cls, line);
                } else {
                    cleared = eraseNoise2(cleared, cleared, cls, line);
                }
                String text = recognizeRegion(cleared, cls, x, y, w, type);
                text = text.replace(" ", "");
                cardN = correctText(text, "");
            } else {
                Log.e("OCR_33", "sp_right=" + spRight
                        + "，ImgW=" + part.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + spRight
                        + "，ImgW=" + part.getWidth());
                // On this path the recycle below frees the caller's bitmap.
                cleared = part;
            }

            result = cardN;
            cleared.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps look-alike characters into the expected set, applies tag fixes for the mode, then keeps
     * only A to E and 1 to 9. Trace for "G10#J": removing # gives "G10J", G becomes A, J becomes B
     * for "A10B", and the final filter drops 0, giving "A1B".
     */
    public String correctText(String text, String string) {
        String str = text;
        if (appTag.contains("Child_Qyyl_DdzService")) {
            // Turning "(" into a backtick first lets the next line collapse "E(J" into A.
            str = str.replaceAll("\\(", "`");
            str = str.replaceAll("E`J", "A");
        }
        str = str.replaceAll("#", "");
        str = str.replaceAll("$", "");
        // Runs before the tag fixes, so those fixes only ever see A, E, B, C and D in place of G,
        // F, J, Q and K.
        str = str.replaceAll("G", "A");
        str = str.replaceAll("F", "E");
        str = str.replace("J", "B");
        str = str.replace("Q", "C");
        str = str.replace("K", "D");


        // "out" is tested first, so a mode holding both "out" and "sp" takes this branch.
        if (string.contains("out")) {
            if (appTag.contains("Child_Qyyl_DdzService")) {
                // Order matters: "EBE" becomes "BBB" before the shorter "EB" rule runs, and "E0l0"
                // is checked only after "E0" rewrites have run.
                str = str.replaceAll("BC", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("EBE", "BBB");
                str = str.replaceAll("EB", "BB");
                str = str.replaceAll("BE", "BB");
                str = str.replaceAll("I0", "A");
                str = str.replaceAll("B0", "A");
                str = str.replaceAll("AE", "AA");
                str = str.replaceAll("E0l0", "AA");
                str = str.replaceAll("AAC98", "AA998");
                str = str.replaceAll("B987", "BA987");
                str = str.replaceAll("AC87", "A987");
                str = str.replaceAll("399", "999");

            }
        } else if (string.contains("sp")) {
            if (appTag.contains("Child_Gmmj_DdzService")) {
                // Only the first pattern found in this chain is rewritten, at every occurrence;
                // "4889" becomes "4339", and "48" rules are skipped once "488" matched.
                if (str.contains("488")) {
                    str = str.replaceAll("488", "433");
                } else if (str.contains("48")) {
                    str = str.replaceAll("48", "43");
                } else if (str.contains("388")) {
                    str = str.replaceAll("388", "338");
                } else if (str.contains("38")) {
                    str = str.replaceAll("38", "33");
                }
            }
            if (appTag.contains("Child_Qyyl_DdzService")) {
                str = str.replaceAll("BC", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("EBE", "BBB");
                str = str.replaceAll("EB", "BB");
            }
        } else {
            if (this.appTag.contains("Child_PanPan_DdzService")) {
                // Only the exact string "P" maps to 9; a P inside a longer string is dropped by
                // the final filter.
                if (str.equals("P")) {
                    str = "9";
                }
            }
            if (appTag.contains("Child_Qyyl_DdzService")) {
                str = str.replaceAll("BC", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("E0", "A");
                str = str.replaceAll("EBE", "BBB");
                str = str.replaceAll("EB", "BB");
                str = str.replaceAll("BE", "BB");
                str = str.replaceAll("I0", "A");
                str = str.replaceAll("B0", "A");
                str = str.replaceAll("AE", "AA");
                str = str.replaceAll("E0l0", "AA");
                str = str.replaceAll("399", "999");
            }
        }
        // The class also removes 0, lowercase letters and punctuation, so trim has nothing left to
        // strip.
        str = str.replaceAll("[^ABCDE1-9]+", "").trim();
        return str;
    }

    /**
     * Same dilate and contour pass as eraseNoise, with rules that do not depend on type. With 35
     * rows, t1 clears heights under 10 (35 / 3.5), and t2 clears heights under 17 (integer 35 / 2)
     * when also under 7 wide.
     */
    public Bitmap eraseNoise2(Bitmap scan, Bitmap aim, String type, double line) {
        System.currentTimeMillis();
        if (scan == null) {
            return null;
        }
        Mat source = MatBitmapConverter.toMat(scan);
        Mat grayImg = source.clone();

        opencvUtil.jniImageCardDilate(grayImg.getNativeObjAddr(), grayImg.getNativeObjAddr(), dilateSize, line);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(grayImg, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap fin = aim;
        int j = 0;
        for (MatOfPoint cont : contours) {
            j++;
            Imgproc.drawContours(source, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(cont);

            double m01 = moments.m01;
            double m00 = moments.m00;
            Rect br = Imgproc.boundingRect(contours.get(j - 1));


            boolean t1, t2, t3;
            // A box is cleared if it is under 4 px wide or shorter than rows() / 3.5, if it is both
            // under half of rows() high and under 7 px wide, or if it is exactly rows() high.
            t1 = br.width < 4 || br.height < grayImg.rows() / 3.5;
            t2 = br.height < grayImg.rows() / 2 && br.width < 7;
            t3 = br.height == grayImg.rows();
            if (t1 || t2 || t3) {
                fin = RegionWhiteout.whiteout(br.x, br.y, br.width, br.height, fin);
            }
        }
        MatBitmapConverter.releaseMats(source, grayImg, hierarchy, contours);
        return fin;
    }

    /**
     * Variant of removeBorders used by recognizeWide. It uses the same mask, edge test, t1 and t3,
     * with a per-tag x limit for t2, and leaves other contours to tag rules that set remove in
     * each branch.
     */
    public Bitmap removeBordersAlt(Bitmap scan, String type) {
        if (scan == null) {
            return null;
        }
        Mat source = MatBitmapConverter.toMat(scan);
        Mat contourMat = source.clone();

        if (appTag.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(contourMat.getNativeObjAddr(), contourMat.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(contourMat, contourMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(contourMat, contourMat);
        }

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(contourMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int j = 0;
        for (MatOfPoint cont : contours) {
            if (scan != null) {
                j++;
                Imgproc.moments(cont);
                Rect br = Imgproc.boundingRect(contours.get(j - 1));
                // contours touching the right or full height edge are always filled
                boolean flag3 = (br.x + br.width == scan.getWidth()) || (br.height == scan.getHeight());
                int tem2 = 0;
                // Base x limits are 180 for Child_Jj, 550 for Child_Wl_DdzMxService, 150 for other
                // Child_Wl_ and 100 otherwise; at scale 2, a Child_Jj contour must start beyond x
                // 360 for t2.
                if (appTag.contains("Child_Jj")) {
                    tem2 = 180;
                } else if (appTag.contains("Child_Wl_")) {
                    tem2 = appTag.contains("Child_Wl_DdzMxService") ? 550 : 150;
                } else {
                    tem2 = 100;
                }
                boolean t1, t2, t3;

                t1 = br.y > contourMat.rows() / 1.2 && (br.width < 3 * MyApp.scale || br.height < 3 * MyApp.scale);
                t2 = br.x > tem2 * MyApp.scale && (br.width < 2 || br.height < contourMat.rows() / 1.9);
                t3 = br.width < 2 || br.height < 7 || br.width > 80 * MyApp.scale;
                // A contour that fails t1, t2 and t3 is removed only by the tag rules below. For
                // other tags it stays, except Child_Qyyl_DdzService, which drops pieces shorter
                // than half of rows().
                boolean remove = true;
                if (t1 || t2 || t3) {
                    remove = true;
                } else if (appTag.contains("Child_Wl_")) {
                    // Child_Wl_ removes only contours that start at column 0.
                    remove = br.x == 0;
                } else if (appTag.contains("Child_Jj")) {
                    // Child_Jj removes anything at column 0. Left of 260 * scale it tests height
                    // and position; further right it removes pieces shorter than rows() / 1.65,
                    // which is 40 for 66 rows.
                    if (br.x == 0) {
                        remove = true;
                    } else if (br.x < 260 * MyApp.scale) {
                        // t1 is reused here as the local removal flag.
                        t1 = br.height < 18 * MyApp.scale;
                        if (br.y == 0) {
                            t1 = true;
                        }
                        if (br.height < contourMat.rows() / 2) {
                            // With 60 rows, a piece shorter than 30 is removed if its top lies
                            // strictly between 12 and 25, or if it is shorter than about 17.1.
                            if (br.y > contourMat.rows() / 5 && br.y < contourMat.rows() / 2.4)
                                t1 = true;
                            if (br.height < contourMat.rows() / 3.5)
                                t1 = true;
                            // wide pieces near the left side are removed regardless
                            remove = t1 || (br.x < 100 * MyApp.scale && br.width > 34 * MyApp.scale);
                        } else {
                            remove = t1;
                        }
                    } else {
                        remove = br.height < contourMat.rows() / 1.65;
                    }
                } else {
                    remove = appTag.contains("Child_Qyyl_DdzService") && br.height < contourMat.rows() / 2;
                }
                if ((remove || flag3) && scan != null) {
                    // Index j - 1 addresses the current contour for the fill.
                    BorderCleaner.fillContour(source, contours, j - 1);
                }
            }

        }

        // As in removeBorders, the result is rebuilt from source so every fill is kept.
        Bitmap result = scan == null ? scan : MatBitmapConverter.toBitmapArgb8888(source);
        MatBitmapConverter.releaseMats(source, contourMat, hierarchy, contours);
        return result;
    }

}
