/*
 * Erases contours that do not pass its bounding-box tests from a binary gray Mat. Each outer dark
 * shape is tested by its bounding box, and when flagged it is filled with white on the input Mat,
 * which is changed in place and returned. Shapes that touch the left or right border, span the
 * full height, or are wider than 80 * xScale are erased first. The rest are tested for touching
 * the top and for low height, and finally for being thin or lying right of the first quarter.
 */
package com.ixtazo.mn.yhp.ocr.image.filter.threshold;

import com.ixtazo.mn.yhp.ocr.image.filter.ContourDrawer;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ThresholdContourCleaner {
    public static Mat cleanContoursThreshold(Mat mat, String tag, double xScale) {
        //扫描干扰点并清除
        Mat cloned = mat.clone();
        // Inverting the copy makes the dark strokes non-zero, which findContours treats as
        // foreground. The original mat keeps its polarity, so a white fill erases a shape.
        Core.bitwise_not(cloned, cloned);
        List<MatOfPoint> arrayList = new ArrayList<>();
        Imgproc.findContours(cloned, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (int i = 1; i <= arrayList.size(); i++) {
            Rect rectEx = Imgproc.boundingRect(arrayList.get(i - 1));
            boolean isEdge;
            if (rectEx.x + rectEx.width == mat.cols() || rectEx.x==0 || ((double) rectEx.width > 80.0d * xScale)) {
                isEdge = true;
            } else {
                isEdge = false;
            }
            boolean isTop;
            if (rectEx.height == mat.rows()) {
                isTop = true;
            } else {
                isTop = false;
            }
            if (isEdge || isTop) {
                isEdge = true;
            } else {
                isEdge = false;
            }
            boolean isTruncation;
            if (isEdge) {//如果边缘或顶部
                isTruncation = true;
            } else {
                if (rectEx.y == 0) {
                    isEdge = true;
                } else {
                    isEdge = false;
                }
                // With mat.rows() = 90, a rectEx.height under 60 is flagged. At 50 or below only heights
                // under 7 stay flagged, provided rectEx.x < 200 * xScale.
                if (rectEx.height < mat.rows() / 1.5d) {
                    isTop = true;
                } else {
                    isTop = false;
                }
                // Trace with mat.rows() = 90, 400 columns and xScale 1, for a 20 by 30 box with y
                // above 0. At x = 250 the box stays flagged and is erased. At x = 100 it is
                // cleared here, then fails the final test because 100 is not above 400 / 4, so it
                // is kept.
                if (rectEx.height <= mat.rows() / 1.8d && ((double)rectEx.x<200.0d*xScale)) {
                    isTop = (rectEx.height < 7);
                }
                if (isEdge || isTop) {
                    isEdge = true;
                } else {
                    isEdge = false;
                }
                isTruncation = isEdge;
            }
            if (isTruncation) {
                isEdge = true;
            } else {
                // Last test for unflagged contours: rectEx.width < 2, or rectEx.x past a quarter of
                // cloned.cols(). Both apply only when rectEx.height is under half of cloned.rows(), using
                // integer division.
                if ((rectEx.width < 2 && rectEx.height < cloned.rows() / 2) || (rectEx.height < cloned.rows() / 2 && rectEx.x > cloned.cols() / 4)) {
                    isEdge = true;
                } else {
                    isEdge = false;
                }
            }
            if (isEdge) {
                ContourDrawer.drawContours(mat, arrayList, i - 1);
            }
        }
        return mat;
    }
}
