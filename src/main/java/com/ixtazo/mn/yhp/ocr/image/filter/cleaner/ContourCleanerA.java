package com.ixtazo.mn.yhp.ocr.image.filter.cleaner;

import com.ixtazo.mn.yhp.ocr.image.filter.ContourDrawer;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ContourCleanerA {
    /**
     * Fills each flagged outer contour with white directly in mat and returns it. Contours are
     * searched on a separate Mat, so drawing into mat does not affect the search.
     */
    public static Mat cleanContoursA(Mat mat, String tag, double xScale, String filePath) {
        Mat cloned = mat.clone();
        Core.bitwise_not(cloned, cloned);
        List<MatOfPoint> arrayList = new ArrayList<>();
        // Mode 0 (RETR_EXTERNAL) keeps only the outermost contours, and method 2
        // (CHAIN_APPROX_SIMPLE) compresses straight runs.
        Imgproc.findContours(cloned, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Paths containing this marker get a lower height cutoff: with mat.rows() = 100 the limit is
        // about 61 instead of about 64.5.
        double maxScale = filePath.contains("Child_JjWx_DdzService") ? 1.64D : 1.55D;
        for (int i = 1; i <= arrayList.size(); i++) {
            Rect rectEx = Imgproc.boundingRect(arrayList.get(i - 1));
            boolean isEdge = false;

            boolean isTop = false;
            boolean isTruncation = false;

            if (rectEx.x + rectEx.width != mat.cols() && rectEx.x != 0 && (!((double) rectEx.width < 2.0d))) {
                isEdge = false;
            } else {
                isEdge = true;
            }
            if (rectEx.height != mat.rows() && rectEx.y != 0) {
                isTop = false;
            } else {
                isTop = true;
            }
            if (rectEx.height < mat.rows() / maxScale) {
                isTruncation = true;
            } else {
                isTruncation = false;
            }
            // At or below mat.rows() / 1.8 only heights under 7 stay flagged. With mat.rows() = 100, a
            // rectEx.height of 58 is flagged but 30 is not.
            if (rectEx.height <= mat.rows() / 1.8d) {
                isTruncation = (rectEx.height < 7);
            }
            if (!(isEdge || isTop || isTruncation)) {//既不是边缘也不是顶部或截断时，再按宽度和右边界判断
                // Second test for unflagged contours; mat.rows() / 2 is integer division here. With
                // xScale 1, a contour is filled if rectEx.height is at most half and rectEx.width is at
                // least 50, or if rectEx.width exceeds 80.
                if (rectEx.height > mat.rows() / 2 || (double) rectEx.width < 50.0d * xScale) {
                    isTruncation = false;
                } else {
                    isTruncation = true;
                }
                if (((double) rectEx.width) > 80.0d * xScale) {
                    isTop = true;
                } else {
                    isTop = false;
                }
                if (rectEx.x + rectEx.width >= mat.cols() ) {
                    isEdge = true;
                } else {
                    isEdge = false;
                }
                if (!isTruncation && !isTop && !isEdge) {
                    isEdge = false;
                } else {
                    isEdge = true;
                }
            } else {
                isEdge = true;
            }
            if (isEdge) {
                ContourDrawer.drawContours(mat, arrayList, i - 1);
            }
        }
        return mat;
    }
}
