package com.ixtazo.mn.yhp.ocr.image.filter.cleaner;

import com.ixtazo.mn.yhp.ocr.image.filter.ContourDrawer;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ContourCleanerB {
    /**
     * Like ContourCleanerA, except the first edge test checks only rectEx.x + rectEx.width == mat.cols()
     * and the top test only a full mat.rows(). tag and filePath are not read.
     */
    public static Mat cleanContoursB(Mat mat, String tag, double xScale, String filePath) {
        Mat cloned = mat.clone();
        Core.bitwise_not(cloned, cloned);
        List<MatOfPoint> arrayList = new ArrayList<>();
        Imgproc.findContours(cloned, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (int i = 1; i <= arrayList.size(); i++) {
            Imgproc.moments(arrayList.get(i - 1));
            Rect rectEx = Imgproc.boundingRect(arrayList.get(i - 1));
            boolean isEdge;
            if (rectEx.x + rectEx.width == mat.cols() || (double) rectEx.width < 2.0d) {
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
            boolean isTruncation;
            // Fixed ratio of 1.5: with mat.rows() = 90, any rectEx.height under 60 is flagged.
            if (rectEx.height < mat.rows() / 1.5d) {
                isTruncation = true;
            } else {
                isTruncation = false;
            }
            // The under-7 override applies only while rectEx.x < 150 * xScale. With mat.rows() = 90
            // and xScale 1, a rectEx.height of 30 is kept at rectEx.x = 100 but flagged at 200.
            if (rectEx.height <= mat.rows() / 1.8d && ((double)rectEx.x<150.0d*xScale)) {
                isTruncation = (rectEx.height < 7);
            }
            if (!(isEdge || isTop || isTruncation)) {
                if (rectEx.height > mat.rows() / 2 || (double) rectEx.width < 50.0d*xScale) {
                    isTruncation =false;
                } else {
                    isTruncation = true;
                }
                // rectEx.width / rectEx.height is integer division: 40 / 10 = 4 triggers this test, but 35
                // / 10 = 3 does not.
                if (((double) rectEx.width) > 80.0d*xScale || rectEx.width /rectEx.height > 3) {
                    isTop = true;
                } else {
                    isTop = false;
                }
                if (rectEx.x + rectEx.width > mat.cols()){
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
