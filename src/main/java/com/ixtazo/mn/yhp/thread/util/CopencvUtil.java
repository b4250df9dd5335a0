package com.ixtazo.mn.yhp.thread.util;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Range;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's image functions, called with Mat native addresses (Mat.getNativeObjAddr()).
 * Sources are frames from Utils.bitmapToMat (RGBA, CV_8UC4).
 *
 * HSV masks: the destination gets a CV_8UC1 mask, 255 where the pixel's H, S and V lie in
 * [min, max] (H 0-180, S and V 0-255) and 0 elsewhere; the callers run findContours on it.
 * mode 2 closes the mask (dilate then erode) so that the pieces of one card join; other modes
 * keep it as is. Where a minimum area is given, blobs smaller than it are dropped, and when none
 * is left the destination stays as the caller passed it (empty), which the callers test with
 * cols() and rows().
 */
public class CopencvUtil {

    /** White card faces: any hue, low saturation, high value. */
    private static final int[] CARD_WHITE = {0, 0, 170, 180, 30, 255};

    private static final double MATCH_THRESHOLD = 0.8;

    // ---- masks with the range given by the caller: (hMin, sMin, vMin, hMax, sMax, vMax, mode[, minArea]);
    // without minArea every call writes the mask

    public void jniImageOutHsvCom(long src, long dst, int h1, int s1, int v1, int h2, int s2, int v2, int mode, int minArea) {
        hsvMask(src, dst, h1, s1, v1, h2, s2, v2, mode, 3, minArea);
    }

    public void jniImageOutHsvCom(long src, long dst, int h1, int s1, int v1, int h2, int s2, int v2, int mode) {
        hsvMask(src, dst, h1, s1, v1, h2, s2, v2, mode, 3, 0);
    }

    // ---- white card faces (hand, bottom cards, played cards) with the range built in:
    // (src, dst[, mode[, kernel[, minArea]]]), mode 1 where none is given

    /** kernel: the side of the closing kernel that mode 2 uses. */
    public void jniImageHsvSp(long src, long dst, int mode, int kernel, int minArea) {
        hsvMask(src, dst, CARD_WHITE[0], CARD_WHITE[1], CARD_WHITE[2], CARD_WHITE[3], CARD_WHITE[4],
                CARD_WHITE[5], mode, kernel, minArea);
    }

    public void jniImageHsvSp(long src, long dst, int mode, int kernel) {
        jniImageHsvSp(src, dst, mode, kernel, 0);
    }

    public void jniImageHsvSp(long src, long dst, int mode) {
        jniImageHsvSp(src, dst, mode, 3, 0);
    }

    public void jniImageHsvSp(long src, long dst) {
        jniImageHsvSp(src, dst, 1, 3, 0);
    }

    public void jniImageOutHsvZhadan(long src, long dst, int mode, int minArea) {
        jniImageHsvSp(src, dst, mode, 3, minArea);
    }

    /** Played-card faces ("fp"): blobs under 1400 px times the screen scale are dropped. */
    public void jniImgSpSzPdks(long src, long dst, double scale) {
        jniImageHsvSp(src, dst, 1, 3, (int) (1400 * scale));
    }

    /** The white mask, and in xRange the left and right x of its white pixels ({0, 0} when none). */
    public void jniImgSpFj(long src, long dst, int[] xRange) {
        jniImageHsvSp(src, dst);
        Mat mask = mat(dst);
        Mat colMax = new Mat();
        Core.reduce(mask, colMax, 0, Core.REDUCE_MAX);
        int left = -1;
        int right = -1;
        for (int x = 0; x < colMax.cols(); x++) {
            if (colMax.get(0, x)[0] > 0) {
                if (left < 0) {
                    left = x;
                }
                right = x;
            }
        }
        xRange[0] = Math.max(left, 0);
        xRange[1] = Math.max(right, 0);
        colMax.release();
    }

    // ---- OCR preprocessing

    /**
     * Dark characters on a light card become white on black (gray, inverted, binarized at 128),
     * then dilated with a square kernel of size x scale pixels (at least 1), so that the strokes
     * of one character join into one contour.
     */
    public void jniImageCardDilate(long src, long dst, double size, double scale) {
        Mat out = inverseBinary(mat(src));
        Imgproc.dilate(out, out, kernel(size, scale));
        out.copyTo(mat(dst));
        out.release();
    }

    /** As jniImageCardDilate, but eroded: thin noise goes. A kernel of 1 only inverts and binarizes. */
    public void jniImageCardErode(long src, long dst, double size, double scale) {
        Mat out = inverseBinary(mat(src));
        Imgproc.erode(out, out, kernel(size, scale));
        out.copyTo(mat(dst));
        out.release();
    }

    // ---- black borders

    /**
     * The black bands left and right of the picture (columns whose every pixel is darker than 20 in
     * gray). bounds gets {left band width, = x where the picture starts; x where the picture ends;
     * right band width; picture width}; dst gets the picture without the bands.
     */
    public void jniImageBlack(long src, long dst, int[] bounds) {
        Mat in = mat(src);
        Mat gray = toGray(in);
        Mat colMax = new Mat();
        Core.reduce(gray, colMax, 0, Core.REDUCE_MAX);
        int cols = colMax.cols();
        int left = 0;
        while (left < cols && colMax.get(0, left)[0] < 20) {
            left++;
        }
        int right = 0;
        while (right < cols - left && colMax.get(0, cols - 1 - right)[0] < 20) {
            right++;
        }
        if (left == cols) {
            // all black: no picture to find bands around
            left = 0;
            right = 0;
        }
        bounds[0] = left;
        bounds[1] = cols - right;
        bounds[2] = right;
        bounds[3] = cols - left - right;
        in.colRange(left, cols - right).copyTo(mat(dst));
        gray.release();
        colMax.release();
    }

    // ---- joining two crops

    /**
     * The two crops side by side, each centred vertically, on black; the height is the taller one's.
     * Crops of different types leave dst as it was.
     */
    public void jniImageCutT(long src1, long src2, long dst) {
        Mat a = mat(src1);
        Mat b = mat(src2);
        if (a.type() != b.type()) {
            return;
        }
        int h = Math.max(a.rows(), b.rows());
        Mat out = Mat.zeros(h, a.cols() + b.cols(), a.type());
        int y1 = (h - a.rows()) / 2;
        a.copyTo(out.colRange(new Range(0, a.cols())).rowRange(y1, y1 + a.rows()));
        int y2 = (h - b.rows()) / 2;
        b.copyTo(out.colRange(new Range(a.cols(), out.cols())).rowRange(y2, y2 + b.rows()));
        out.copyTo(mat(dst));
        out.release();
    }

    // ---- suit template matching

    /**
     * How many times the template appears in the image, in gray (normalized correlation above
     * 0.8; each match is masked out before the next is looked for). result gets the response map
     * of the first search. id names the template (101-104 the suits); flag is unused.
     */
    public static int imgtemp3(long src, long template, long result, int id, int flag) {
        Mat img = toGray(mat(src));
        Mat tpl = toGray(mat(template));
        int count = countMatches(img, tpl, mat(result));
        img.release();
        tpl.release();
        return count;
    }

    /** As imgtemp3, in colour (R, G, B). */
    public static int imgtempcolor(long src, long template, long result, int id, int flag) {
        Mat img = toRgb(mat(src));
        Mat tpl = toRgb(mat(template));
        int count = countMatches(img, tpl, mat(result));
        img.release();
        tpl.release();
        return count;
    }

    private static int countMatches(Mat img, Mat tpl, Mat result) {
        if (tpl.empty() || img.empty() || tpl.rows() > img.rows() || tpl.cols() > img.cols()) {
            return 0;
        }
        Mat work = img.clone();
        int count = 0;
        boolean first = true;
        // a hand has at most 20 cards
        while (count < 20) {
            Mat response = new Mat();
            Imgproc.matchTemplate(work, tpl, response, Imgproc.TM_CCOEFF_NORMED);
            if (first) {
                response.copyTo(result);
                first = false;
            }
            Core.MinMaxLocResult best = Core.minMaxLoc(response);
            response.release();
            if (best.maxVal <= MATCH_THRESHOLD) {
                break;
            }
            count++;
            // paint the match white so the next search finds another one
            Imgproc.rectangle(work, best.maxLoc,
                    new Point(best.maxLoc.x + tpl.cols() - 1, best.maxLoc.y + tpl.rows() - 1),
                    new Scalar(255, 255, 255, 255), -1);
        }
        work.release();
        return count;
    }

    // ---- helpers

    /**
     * The caller's Mat at a native address. A Mat made with new Mat(addr) deletes its native object
     * when it is finalized, which would free the caller's Mat under it; so each wrapper is kept.
     */
    private static final Map<Long, Mat> WRAPPERS = new HashMap<>();

    private static synchronized Mat mat(long addr) {
        Mat m = WRAPPERS.get(addr);
        if (m == null) {
            m = new Mat(addr);
            WRAPPERS.put(addr, m);
        }
        return m;
    }

    private static void hsvMask(long src, long dst, int h1, int s1, int v1, int h2, int s2, int v2,
                                int mode, int kernel, int minArea) {
        Mat rgb = toRgb(mat(src));
        Mat hsv = new Mat();
        Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);
        Mat mask = new Mat();
        Core.inRange(hsv, new Scalar(h1, s1, v1), new Scalar(h2, s2, v2), mask);
        if (mode == 2) {
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE,
                    Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(Math.max(kernel, 1), Math.max(kernel, 1))));
        }
        if (minArea <= 0 || keepLargeBlobs(mask, minArea)) {
            mask.copyTo(mat(dst));
        }
        rgb.release();
        hsv.release();
        mask.release();
    }

    /** Clears the blobs of the mask smaller than minArea; false when none is left. */
    private static boolean keepLargeBlobs(Mat mask, int minArea) {
        List<MatOfPoint> contours = new ArrayList<>();
        Mat copy = mask.clone();
        Mat hierarchy = new Mat();
        Imgproc.findContours(copy, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        copy.release();
        hierarchy.release();
        Mat keep = Mat.zeros(mask.size(), CvType.CV_8UC1);
        boolean any = false;
        for (int i = 0; i < contours.size(); i++) {
            if (Imgproc.contourArea(contours.get(i)) >= minArea) {
                Imgproc.drawContours(keep, contours, i, new Scalar(255), Imgproc.FILLED);
                any = true;
            }
        }
        Core.bitwise_and(mask, keep, mask);
        keep.release();
        for (MatOfPoint c : contours) {
            c.release();
        }
        return any;
    }

    private static Mat inverseBinary(Mat src) {
        Mat gray = toGray(src);
        Imgproc.threshold(gray, gray, 127, 255, Imgproc.THRESH_BINARY_INV);
        return gray;
    }

    private static Mat kernel(double size, double scale) {
        int k = Math.max(1, (int) Math.round(size * scale));
        return Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(k, k));
    }

    /** A new gray Mat from an RGBA, RGB or gray one. */
    private static Mat toGray(Mat src) {
        Mat gray = new Mat();
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
        } else if (src.channels() == 3) {
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2GRAY);
        } else {
            src.copyTo(gray);
        }
        return gray;
    }

    /** A new RGB Mat from an RGBA, RGB or gray one. */
    private static Mat toRgb(Mat src) {
        Mat rgb = new Mat();
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB);
        } else if (src.channels() == 1) {
            Imgproc.cvtColor(src, rgb, Imgproc.COLOR_GRAY2RGB);
        } else {
            src.copyTo(rgb);
        }
        return rgb;
    }
}
