/*
 * Blanks unwanted blobs out of a card screenshot and then reads the remaining characters.
 * recognizeCard and recognizeSpaced are the entry points: they blank fixed strips, binarize the
 * region, and pass it through cropSideRegions and then cropCharContours or cropCharContoursAlt.
 * Each filter finds outer contours, takes their bounding rects, and erases with blankRegion those
 * whose size or position fails rules chosen by gameTag and a call flag. The final bitmap goes to
 * recognizeCardAlt, and spaces are stripped from the text. gameTag and isSpecialGame are fixed in
 * the constructor and steer the per-game branches.
 */
package com.ixtazo.mn.yhp.thread.ocr;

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

/**
 * OCR 处理引擎: 对截图区域进行二值化, 按轮廓擦除杂点后识别文字
 */
public class OcrEngine {

    /**
     * All game checks are substring tests with contains, so "Child_Jxqp" also matches
     * "Child_JxqpHs" and "Child_JxqpPy", and "Child_Xl" matches "Child_XlDdzService"; the order of
     * each else-if chain decides which rule set wins.
     */
    private String gameTag = "";
    private double dilateStrength = 2.0;     // 膨胀参数
    /**
     * Used only when gameTag contains "Child_Gg" and callFlag contains "sp"; every other dilation
     * uses dilateStrength.
     */
    private double spDilateStrength = 3.0;    // sp 模式下的膨胀参数
    private double baseOffset = 0.0;
    /**
     * When true, recognizeCard runs cropSideRegions with "out" before the character filter, and
     * that call can yield null.
     */
    private boolean isSpecialGame = false;

    /**
     * Supplies blankRegion, findLeftEdge and recognizeCardAlt, so it does both the erasing and the
     * final text reading.
     */
    private CardOcr bitmapCropper;
    private Context context;
    private CopencvUtil opencvUtil;
    private CardRecognizer scaler;
    private BitmapEdgeScanner regionCropper;

    /**
     * If any helper fails to build, the exception is logged and ServiceStopper2.stopAllServices
     * runs, but the object is still returned, and fields not yet assigned stay null.
     */
    public OcrEngine(String lang, Context context) {
        try {
            this.bitmapCropper = new CardOcr(lang, context);
            this.gameTag = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            this.opencvUtil = new CopencvUtil();
            this.scaler = new CardRecognizer();
            this.regionCropper = new BitmapEdgeScanner();

            if (this.gameTag.contains("Child_XlDdzService") || this.gameTag.contains("Child_Jxqp")
                    || this.gameTag.contains("Child_Xymj") || this.gameTag.contains("Child_Dtmj")
                    || this.gameTag.contains("Child_Xdqp") || this.gameTag.contains("Child_Hlmj")) {
                // 这些游戏在识别前需先擦除边缘区域
                this.isSpecialGame = true;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Contours are found on a dilated copy of sourceBitmap, but blanking is applied to destBitmap,
     * so sourceBitmap only supplies geometry; every caller here passes the same bitmap for both.
     * fixeConst goes straight to the native dilation, and a null source yields null.
     */
    public Bitmap cropCharContours(Bitmap sourceBitmap, Bitmap destBitmap, String callFlag, double fixeConst) {
        System.currentTimeMillis();
        if (sourceBitmap == null) {
            return null;
        }
        Mat sourceMat = MatBitmapConverter.toMat(sourceBitmap);
        // The dilation runs in place on the clone, so sourceMat keeps the undilated pixels.
        Mat grayMat = sourceMat.clone();

        // This test uses contains("sp") while the rule branch below uses equals("sp"), so a flag
        // such as "sp1" gets the stronger dilation but the non-sp rules.
        if (this.gameTag.contains("Child_Gg") && callFlag.contains("sp")) {
            this.opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), spDilateStrength, fixeConst);
        } else {
            this.opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateStrength, fixeConst);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        // Only outer contours are found, so holes inside a glyph never yield rects of their own.
        Mat hierarchy = new Mat();
        Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // Each blankRegion result replaces bitmap, so erasures accumulate across contours and the
        // last result is returned.
        Bitmap bitmap = destBitmap;
        int i = 0;
        // 逐个轮廓判断, 不符合字符特征的区域从目标图中擦除
        for (MatOfPoint contour : contours) {
            // i runs one ahead of the list index, so contours.get(i - 1) is the same contour as
            // the loop variable.
            i++;

            Imgproc.drawContours(sourceMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            // Truncated to int before the comparison with grayMat.rows() / 4 below.
            int ratio = (int) (moments.m01 / moments.m00);
            Rect rect = Imgproc.boundingRect(contours.get(i - 1));

            if (callFlag.equals("sp")) {
                // Rects narrower than 13 px, lower than 7 px, spanning the full grayMat.rows(), or
                // wider than grayMat.cols() / 6 are blanked. For example, with grayMat.cols() at 300
                // anything wider than 50 goes.
                boolean isNotB = rect.width < 13 || rect.height < 7
                        || rect.height == grayMat.rows()
                        || rect.width > grayMat.cols() / 6;

                // The rect's top lies below grayMat.rows() / 2.3. With 46 that is y above 20. Only
                // Child_Dtmj uses it.
                boolean isCard0 = rect.y > grayMat.rows() / 2.3;
                // Child_Dtmj additionally blanks rects whose top touches row 0 or lies in the
                // lower part.
                if (this.gameTag.contains("Child_Dtmj")) {
                    isNotB = isNotB || isCard0 || rect.y == 0;
                } else if (this.gameTag.contains("Child_WxBfDdzHyDdz")) {
                    // Rescues rects 13 to 20 scaled wide and 52 to 58 scaled high. For example,
                    // with scale 1 and grayMat.cols() at 60, a 15 x 55 rect exceeds the width
                    // limit of 10 but is kept.
                    boolean isTurn1 = rect.width >= MyApp.scale * 13.0 && rect.width < MyApp.scale * 20.0
                            && rect.height > MyApp.scale * 52.0 && rect.height < MyApp.scale * 58.0;
                    if (isTurn1) {
                        isNotB = false;
                    }
                } else if (this.gameTag.contains("Child_Hlmj")) {
                    // Thin tall strokes are kept whatever the base test said. With scale 1.0 that
                    // means width 3 to 7 and height above grayMat.rows() / 1.5.
                    boolean mrule0 = (rect.width >= MyApp.scale * 3.0 && rect.width <= MyApp.scale * 7.0
                            && rect.height > grayMat.rows() / 1.5);
                    if (mrule0) {
                        isNotB = false;
                    }
                }

                if (isNotB) {
                    bitmap = this.bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bitmap);
                }
            } else {
                // Blanks rects narrower than 7, wider than 80 scaled, lower than 7, or at full
                // height. It also blanks rects whose top is not in the upper half, unless cols is
                // 12 to 14, and rects whose centroid row is under rows / 4. Since && binds tighter
                // than ||, the cols test only excuses the position rule. With rows 40, a rect at y
                // 25 or with centroid row 8 is blanked.
                boolean isNotCheng = rect.width < 7 || rect.width > MyApp.scale * 80.0 || rect.height < 7
                        || rect.height == grayMat.rows()
                        || !(rect.y < grayMat.rows() / 2 || grayMat.cols() >= 12 && grayMat.cols() <= 14)
                        || ratio < grayMat.rows() / 4;

                if (this.gameTag.contains("Child_Dtmj")) {
                    // Child_Dtmj also drops anything under 14 high, whatever else the test said.
                    isNotCheng = rect.height < 14 || isNotCheng;
                } else if (this.gameTag.contains("Child_Hlmj")) {
                    // Same thin, tall stroke rescue as in the sp branch, applied after the base
                    // test.
                    boolean mrule0 = (rect.width >= MyApp.scale * 3.0 && rect.width <= MyApp.scale * 7.0
                            && rect.height > grayMat.rows() / 1.5);
                    if (mrule0) {
                        isNotCheng = false;
                    }
                }

                if (isNotCheng) {
                    bitmap = this.bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bitmap);
                }
            }
        }
        // Frees the native memory of every Mat and contour created above; the returned Bitmap is
        // separate from them.
        MatBitmapConverter.releaseMats(sourceMat, grayMat, hierarchy, contours);
        return bitmap;
    }

    /**
     * Builds a binary mask from sourceBitmap, finds outer contours, and blanks rects that touch
     * the edges or fail per-game rules. Each blank is applied to a fresh mutable copy, so
     * sourceBitmap itself is never handed to blankRegion. Returns null for a null source and in
     * two game-specific cases below.
     */
    public Bitmap cropSideRegions(final Bitmap sourceBitmap, String callFlag) {
        List<MatOfPoint> contours;
        if (sourceBitmap == null) {
            return null;
        }
        Mat sourceMat = MatBitmapConverter.toMat(sourceBitmap);

        // Child_Xl, which includes Child_XlDdzService, uses the native erode in place; others take
        // gray and invert it, because findContours traces nonzero pixels and dark strokes must
        // become foreground.
        if (this.gameTag.contains("Child_Xl")) {
            this.opencvUtil.jniImageCardErode(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), 1.0d, 1.0d);
        } else {
            Imgproc.cvtColor(sourceMat, sourceMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(sourceMat, sourceMat);
        }

        contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(sourceMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // 区域的最小宽高, Child_XlDdzService 下按屏幕比例重新设定
        double minWidth = 2.0;
        int i = 0;
        // minWidth and minHeight live outside the loop, but only the Child_XlDdzService branch
        // rewrites them, so other branches always see 2.0 and 7.0.
        double minHeight = 7.0;
        // 对应区域的位置
        Rect rect;

        Bitmap bitmap = sourceBitmap;
        for (MatOfPoint contour : contours) {
            i++;
            Imgproc.moments(contour);
            rect = Imgproc.boundingRect(contours.get(i - 1));

            // 区域贴住右边缘、与截图等高或高度不足时直接擦除
            boolean isTurn1 = rect.x + rect.width == bitmap.getWidth()
                    || rect.height == bitmap.getHeight() || rect.height < sourceMat.rows() / 1.8;

            // The per-game rules run only when isTurn1 is false. For example, with 36 rows, 36 /
            // 1.8 = 20, so any rect under 20 high is already blanked.
            boolean isNotB = false;
            if (!isTurn1) {
                // At scale 1.5 the minima become 4.5 wide and 10.5 high.
                if (this.gameTag.contains("Child_XlDdzService")) {
                    minWidth = MyApp.scale * 3.0;
                    minHeight = MyApp.scale * 7.0;
                    isNotB = rect.width < minWidth || rect.height < minHeight
                            || (rect.width < baseOffset * 10.0 && rect.height > bitmap.getHeight() * 0.8);
                } else if (this.gameTag.contains("Child_Jxqp") && callFlag.contains("out")) {
                    boolean mTurn0 = rect.x > MyApp.scale * 30.0 && rect.x < MyApp.scale * 45.0;
                    boolean mTurn1 = rect.x > MyApp.scale * 70.0 && rect.x < MyApp.scale * 85.0;
                    boolean mTurn2 = rect.x > MyApp.scale * 115.0 && rect.x < MyApp.scale * 130.0;
                    boolean mTurn = mTurn0 || mTurn1 || mTurn2;
                    if (this.gameTag.contains("Child_JxqpHs")) {
                        boolean isTurn3 = rect.x > MyApp.scale * 130.0
                                && (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0);
                        // Child_JxqpHs also blanks small rects, both sides under 22 scaled, near
                        // the top.
                        boolean isTurn4 = rect.y < MyApp.scale * 5.0
                                && (rect.height < MyApp.scale * 22.0 && rect.width < MyApp.scale * 22.0);
                        isNotB = rect.width < minWidth || rect.height < minHeight || isTurn3 || isTurn4;
                    } else {
                        boolean isTurn3 = rect.x > MyApp.scale * 130.0
                                && (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0);
                        isNotB = rect.width < minWidth || rect.height < minHeight || isTurn3;
                    }

                    isNotB = mTurn ? (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0) : isNotB;
                    // && binds tighter than ||, so this reads as four separate reasons to blank:
                    // far right and shorter than 30 scaled, far right and touching the bottom of
                    // sourceMat.rows(), touching the top edge, or touching the left edge.
                    isNotB = isNotB || (rect.x > MyApp.scale * 150.0 && rect.height < MyApp.scale * 30.0)
                            || rect.x > MyApp.scale * 150.0 && rect.y + rect.height == sourceMat.rows()
                            || rect.y == 0 || rect.x == 0;

                    if (this.gameTag.contains("Child_JxqpPy")) {
                        // Far right of 150 scaled, a rect survives only if it is at least 35
                        // scaled high and at most 35 scaled wide; rects near the top that are
                        // 22–23 wide are blanked as well.
                        boolean isTurn5 = rect.x > MyApp.scale * 150.0
                                && ((rect.y < 6 && rect.width >= 22 && rect.width <= 23)
                                || rect.height < MyApp.scale * 35.0 || rect.width > MyApp.scale * 35.0);

                        isNotB = isNotB || isTurn5;
                    }
                } else if (this.gameTag.contains("Child_Xymj")) {
                    // Child_Xymj with "out" repeats the Child_Jxqp band rules without the Hs and
                    // Py extras.
                    if (callFlag.contains("out")) {
                        boolean isTurn3 = rect.x > MyApp.scale * 30.0 && rect.x < MyApp.scale * 45.0;
                        boolean isTurn4 = rect.x > MyApp.scale * 70.0 && rect.x < MyApp.scale * 85.0;
                        boolean isTurn5 = rect.x > MyApp.scale * 115.0 && rect.x < MyApp.scale * 130.0;
                        boolean mTurn = isTurn3 || isTurn4 || isTurn5;

                        boolean isTurn6 = rect.x > MyApp.scale * 130.0
                                && (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0);
                        isNotB = rect.width < minWidth || rect.height < minHeight || isTurn6;
                        isNotB = mTurn ? (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0) : isNotB;
                        isNotB = isNotB || (rect.x > MyApp.scale * 150.0 && rect.height < MyApp.scale * 30.0)
                                || rect.x > MyApp.scale * 150.0 && rect.y + rect.height == sourceMat.rows()
                                || rect.y == 0 || rect.x == 0;

                        if (this.gameTag.contains("Child_Xymj_SandaiService")) {
                            // Returns null from the whole method when a rect ends on the last row
                            // and is taller than half the rows; with 40 rows, a 25-high rect
                            // ending at row 40 triggers this.
                            if (rect.y + rect.height == sourceMat.rows() && rect.height > sourceMat.rows() / 2) {
                                return null;
                            }
                        }
                    } else {
                        // Near the bottom, beyond rows / 1.2 (30 for 36 rows), tiny specks are
                        // blanked; right of 120 scaled, short or hairline rects are blanked too.
                        boolean isTurn6 = rect.y > sourceMat.rows() / 1.2
                                && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);
                        boolean isTurn7 = rect.x > MyApp.scale * 120.0
                                && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                        boolean isTurn8 = rect.width < minWidth || rect.height < minHeight
                                || rect.width > MyApp.scale * 80.0;
                        isNotB = isTurn6 || isTurn7 || isTurn8;
                    }
                } else if (this.gameTag.contains("Child_Wl")) {
                    // Child_Wl follows the same rules as Child_Xymj, without the null return.
                    if (callFlag.contains("out")) {
                        boolean isTurn3 = rect.x > MyApp.scale * 30.0 && rect.x < MyApp.scale * 45.0;
                        boolean isTurn4 = rect.x > MyApp.scale * 70.0 && rect.x < MyApp.scale * 85.0;
                        boolean isTurn5 = rect.x > MyApp.scale * 115.0 && rect.x < MyApp.scale * 130.0;
                        boolean mTurn = isTurn3 || isTurn4 || isTurn5;

                        boolean isTurn6 = rect.x > MyApp.scale * 130.0
                                && (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0);
                        isNotB = rect.width < minWidth || rect.height < minHeight || isTurn6;
                        isNotB = mTurn ? (rect.width < MyApp.scale * 7.0 || rect.height < MyApp.scale * 7.0) : isNotB;
                        isNotB = isNotB || (rect.x > MyApp.scale * 150.0 && rect.height < MyApp.scale * 30.0)
                                || rect.x > MyApp.scale * 150.0 && rect.y + rect.height == sourceMat.rows()
                                || rect.y == 0 || rect.x == 0;
                    } else {
                        boolean mrule1 = rect.y > sourceMat.rows() / 1.2
                                && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);
                        boolean mrule2 = rect.x > MyApp.scale * 120.0
                                && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                        boolean mrule3 = rect.width < minWidth || rect.height < minHeight
                                || rect.width > MyApp.scale * 80.0;
                        isNotB = mrule1 || mrule2 || mrule3;
                    }
                } else if (this.gameTag.contains("Child_Hlmj")) {
                    // The "out" and other paths differ only in the hairline width (2 versus 3).
                    // The non-out path also blanks tall rects that end on the bottom row.
                    if (callFlag.contains("out")) {
                        // 排除右下角区域的提示
                        boolean mrule1 = rect.y > sourceMat.rows() / 1.2
                                && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);
                        boolean mrule2 = rect.x > MyApp.scale * 80.0
                                && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                        boolean mrule3 = rect.width < minWidth || rect.height < minHeight
                                || rect.width > MyApp.scale * 80.0;
                        isNotB = mrule1 || mrule2 || mrule3;
                    } else {
                        // 排除右下角区域的提示
                        boolean mrule1 = rect.y > sourceMat.rows() / 1.2
                                && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);
                        boolean mrule2 = rect.x > MyApp.scale * 80.0
                                && (rect.width < 3 || rect.height < sourceMat.rows() / 1.9);
                        boolean mrule3 = rect.width < minWidth || rect.height < minHeight
                                || rect.width > MyApp.scale * 80.0
                                || (rect.y + rect.height == bitmap.getHeight() && rect.height > sourceMat.rows() / 2);
                        isNotB = mrule1 || mrule2 || mrule3;
                    }
                } else if (this.gameTag.contains("Child_Dtmj")) {
                    if (callFlag.contains("out")) {
                        // Blanks rects under 5 high or wider than 37 scaled, short rects in the
                        // 19–37 band or right of 55, and rects right of 50 that end on the bottom
                        // row.
                        boolean mrule1 = rect.height < 5 || rect.width > MyApp.scale * 37.0;
                        boolean mrule2 = ((rect.x > MyApp.scale * 19.0 && rect.x < MyApp.scale * 37.0)
                                || rect.x > MyApp.scale * 55.0) && rect.height < MyApp.scale * 20.0;
                        boolean mrule3 = rect.x > MyApp.scale * 50.0 && rect.y + rect.height == sourceMat.rows();
                        // 特定宽度的截图中出现贴底区域时整张图作废
                        if (((sourceMat.cols() < MyApp.scale * 240.0 && sourceMat.cols() > MyApp.scale * 208.0)
                                || (sourceMat.cols() < MyApp.scale * 300.0 && sourceMat.cols() > MyApp.scale * 275.0))
                                && mrule3) {
                            // Both flags are cleared so no copy of the now-null bitmap is
                            // attempted at the blank step below.
                            isTurn1 = false;
                            bitmap = null;
                            isNotB = false;
                        } else {
                            isNotB = mrule1 || mrule2 || mrule3;
                        }
                    } else {
                        // Without "out", Child_Dtmj keeps every rect that passed isTurn1.
                        isNotB = false;
                    }
                } else if (this.gameTag.contains("Child_Xdqp")) {
                    // Same shape as the default rules, but the hairline test starts at x 90
                    // scaled.
                    boolean isTurn8 = rect.y > sourceMat.rows() / 1.2
                            && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);
                    boolean isTurn9 = rect.x > MyApp.scale * 90.0
                            && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                    boolean isTurn10 = rect.width < minWidth || rect.height < minHeight
                            || rect.width > MyApp.scale * 80.0;
                    isNotB = isTurn8 || isTurn9 || isTurn10;
                } else {
                    // 排除右下角区域的提示
                    boolean isTurn8 = rect.y > sourceMat.rows() / 1.2
                            && (rect.width < MyApp.scale * 3.0 || rect.height < MyApp.scale * 3.0);

                    boolean isTurn9 = rect.x > MyApp.scale * 80.0
                            && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                    boolean isTurn10 = rect.width < minWidth || rect.height < minHeight
                            || rect.width > MyApp.scale * 80.0;
                    // Child_Jxqp with "out" was handled above, so this only moves the right-side
                    // threshold to 100 scaled for Jxqp flags containing "sp".
                    if (this.gameTag.contains("Child_Jxqp") && callFlag.contains("sp")) {
                        isTurn9 = rect.x > MyApp.scale * 100.0
                                && (rect.width < 2 || rect.height < sourceMat.rows() / 1.9);
                    }
                    isNotB = isTurn8 || isTurn9 || isTurn10;
                }
            }

            if (isTurn1 || isNotB) {
                // The mutable copy is made before each blank, so every erased rect produces a new
                // bitmap.
                Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                bitmap = this.bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, copy);
            }
        }

        // The contours are released one by one here, and then the hierarchy and the mask.
        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        sourceMat.release();
        return bitmap;
    }

    /**
     * Returns "" when the bitmap is 14 px or less in either dimension, when an exception occurs,
     * or when recognition is skipped because of a null bitmap. area2 picks the preprocessing: 1
     * blanks the top 3 rows (width minus 1), 4 blanks the full-width top 3 rows, 3 and 5 blank
     * nothing, and any other value blanks the top 2 rows and uses cropCharContoursAlt.
     */
    public String recognizeCard(Bitmap orginbitmap, String str, int mThreshold, int mWidth, int mHeight, int area1, double area3, int area2) {
        String str2 = "";
        try {
            int s_right = orginbitmap.getWidth();
            Bitmap bitmap = orginbitmap;

            if (this.gameTag.contains("Child_Xymj") || this.gameTag.contains("Child_Wl")) {
                int diffX = 40;
                int diffY = 2;
                // Erases a 40 x 2 corner at the top right before any size check.
                Bitmap bitmap_twiceDiff = this.bitmapCropper.blankRegion(orginbitmap.getWidth() - diffX, 0, diffX, diffY, orginbitmap);
                bitmap = bitmap_twiceDiff;
            }

            // s_right holds the width taken before the corner blank, while the height comes from
            // the current bitmap.
            if (s_right <= 14 || bitmap.getHeight() <= 14) {
                Log.e("OCR", "s_right=" + s_right + "，w=" + bitmap.getWidth() + "，h=" + bitmap.getHeight());
            } else {
                bitmap = this.scaler.binarize(bitmap, mThreshold);
                if (this.gameTag.contains("Child_Xdqp")) {
                    int extraW = bitmap.getWidth() - (int) (MyApp.scale * 9.0);
                    // The strip starts 9 scaled from the right edge; for example, width 120 at
                    // scale 1 gives x 111, starting at row 1 and 9 scaled high.
                    bitmap = this.bitmapCropper.blankRegion(extraW, 1, bitmap.getWidth() - 2, (int) (MyApp.scale * 9.0), bitmap);
                } else if (this.gameTag.contains("Child_Jxqp") || this.gameTag.contains("Child_Xymj") || this.gameTag.contains("Child_Wl")) {
                    // Erases the rightmost column from row 1 down.
                    bitmap = this.bitmapCropper.blankRegion(bitmap.getWidth() - 1, 1, bitmap.getWidth() - 1, bitmap.getHeight() - 1, bitmap);
                }

                if (this.isSpecialGame) {
                    bitmap = cropSideRegions(bitmap, "out");
                }

                // isSpecialGame 的情况下结果可能为 null
                if (bitmap != null) {
                    // Child_Xdqp skips the area2 switch and the top-strip blanking.
                    if (this.gameTag.contains("Child_Xdqp")) {
                        bitmap = cropCharContours(bitmap, bitmap, str, area3);
                    } else {
                        if (area2 == 1) {
                            Bitmap bitmap_crop = this.bitmapCropper.blankRegion(0, 0, bitmap.getWidth() - 1, 3, bitmap);
                            bitmap = cropCharContours(bitmap_crop, bitmap_crop, str, area3);
                        } else if (area2 == 3) {
                            bitmap = cropCharContours(bitmap, bitmap, str, area3);
                        } else if (area2 == 4) {
                            Bitmap bitmap_crop = this.bitmapCropper.blankRegion(0, 0, bitmap.getWidth(), 3, bitmap);
                            bitmap = cropCharContours(bitmap_crop, bitmap_crop, str, area3);
                        } else if (area2 == 5) {
                            bitmap = cropCharContours(bitmap, bitmap, str, area3);
                        } else {
                            Bitmap bitmap_crop = this.bitmapCropper.blankRegion(0, 0, bitmap.getWidth() - 1, 2, bitmap);
                            bitmap = cropCharContoursAlt(bitmap_crop, bitmap_crop, str, area3);
                        }
                    }
                    // Spaces are removed from the recognizer's output before it is returned.
                    str2 = this.bitmapCropper.recognizeCardAlt(bitmap, str, mWidth, mHeight, area1, area2).replace(" ", "");
                }
            }
            bitmap.recycle();
        } catch (Exception e) {
            // Any exception is printed and swallowed, so callers receive the "" initialised above.
            e.printStackTrace();
        }
        return str2;
    }

    // identityFlag 为 0 时按灰度阈值查找边界, 否则使用整幅宽度
    public String recognizeSpaced(Bitmap ImgBmp, String callFlag, int mThreshold, int mWidth, int mHeight, int area1, double area3, int area2, int identityFlag) {
        // Stays "" when the edge check fails or an exception is thrown.
        String str2 = "";
        try {
            // s_right first serves as the 40 px width of the corner blank, and later holds the
            // right edge of the crop.
            int s_right = 40;
            int diffY = 2;
            Bitmap bitmap_twiceDiff = this.bitmapCropper.blankRegion(0, 0, s_right, diffY, ImgBmp);
            Bitmap bitmap_crop = bitmap_twiceDiff;
            Bitmap bitmaps0;
            // Child_Wl also erases the matching 40 x 2 corner at the top right.
            if (this.gameTag.contains("Child_Wl")) {
                Bitmap bitmap_crop2 = this.bitmapCropper.blankRegion(bitmap_twiceDiff.getWidth() - s_right, 0, s_right, diffY, bitmap_twiceDiff);
                bitmap_crop = bitmap_crop2;
            }
            if (identityFlag == 0) {
                int xline = 140;
                if (this.gameTag.contains("Child_Hlmj") || this.gameTag.contains("Child_bflnyxDdz")) {
                    xline = 85;
                }
                // xline is 140, or 85 for Child_Hlmj and Child_bflnyxDdz; findLeftEdge's result
                // becomes the right boundary of the crop.
                s_right = this.bitmapCropper.findLeftEdge(bitmap_crop, xline);
            } else {
                s_right = bitmap_crop.getWidth();
            }

            // Requires a right edge beyond 400 and a height over 20; for example, an edge at 380
            // logs SpcheckErr and returns "".
            if (s_right <= 400 || bitmap_crop.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + s_right + "，ImgW=" + bitmap_crop.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + s_right + "，ImgW=" + bitmap_crop.getWidth());
            } else {
                // Crops from x 0 to the found edge at full height, then binarizes the crop with
                // the caller's threshold.
                Bitmap srcBmp = this.regionCropper.cropRect(bitmap_crop, 0, 0, s_right, bitmap_crop.getHeight());
                Bitmap destBmp = this.scaler.binarize(srcBmp, mThreshold);
                // The caller's callFlag selects the cropSideRegions rules; then area2 1 picks
                // cropCharContours, and any other value picks the looser Alt filter.
                bitmaps0 = cropSideRegions(destBmp, callFlag);
                if (area2 == 1) {
                    bitmap_crop = cropCharContours(bitmaps0, bitmaps0, callFlag, area3);
                } else {
                    bitmap_crop = cropCharContoursAlt(bitmaps0, bitmaps0, callFlag, area3);
                }

                str2 = this.bitmapCropper.recognizeCardAlt(bitmap_crop, callFlag, mWidth, mHeight, area1, area2).replace(" ", "");
            }
            // Recycles whichever bitmap the chain ended with.
            bitmap_crop.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str2;
    }

    /**
     * Looser filter that always uses dilateStrength. It blanks rects narrower than 4, lower than
     * grayMat.rows() / 3.5, both lower than half and narrower than 7, or full height. With
     * grayMat.rows() at 35, anything under 10 high is blanked, and so is anything under 17.5 high and
     * under 7 wide.
     */
    public Bitmap cropCharContoursAlt(Bitmap sourceBitmap, Bitmap destBitmap, String callFlag, double centerConst) {
        System.currentTimeMillis();
        if (sourceBitmap == null) {
            return null;
        }
        Mat sourceMat = MatBitmapConverter.toMat(sourceBitmap);
        Mat grayMat = sourceMat.clone();

        // Unlike cropCharContours, this never switches to spDilateStrength, whatever the gameTag
        // or flag.
        this.opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateStrength, centerConst);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap bitmap = destBitmap;
        int i = 0;
        for (MatOfPoint now_contour : contours) {
            i++;
            // Each pass draws onto sourceMat, which is only released and never returned.
            Imgproc.drawContours(sourceMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(now_contour);

            double w = moments.m01;
            double h = moments.m00;
            Rect rect2 = Imgproc.boundingRect(contours.get(i - 1));

            // rows / 3.5 is a double division, so no rounding happens; with 28 rows, the limit is
            // exactly 8.
            boolean isTurn1 = rect2.width < 4 || (rect2.height < grayMat.rows() / 3.5);
            boolean rule2 = (rect2.height < grayMat.rows() / 2 && rect2.width < 7);
            boolean rule3 = rect2.height == grayMat.rows();

            boolean isNotB = isTurn1 || rule2 || rule3;
            if (isNotB) {
                bitmap = this.bitmapCropper.blankRegion(rect2.x, rect2.y, rect2.width, rect2.height, bitmap);
            }
        }
        // Native Mats and contours are freed before returning; the blanked bitmap is independent
        // of them.
        MatBitmapConverter.releaseMats(sourceMat, grayMat, hierarchy, contours);
        return bitmap;
    }
}
