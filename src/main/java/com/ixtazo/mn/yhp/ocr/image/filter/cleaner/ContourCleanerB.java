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
     * Like ContourCleanerA, except the first edge test checks only rectEx.a + rectEx.c == mat.c()
     * and the top test only a full mat.i(). tag and filePath are not read.
     */
    public static Mat cleanContoursB(Mat mat, String tag, double xScale, String filePath) {
        Mat cloned = mat.b();
        Core.a(cloned, cloned);
        List<MatOfPoint> arrayList = new ArrayList<>();
        Imgproc.findContours(cloned, arrayList, new Mat(), 0, 2);
        for (int i = 1; i <= arrayList.size(); i++) {
            Imgproc.a((Mat) arrayList.get(i - 1));
            Rect rectEx = Imgproc.boundingRect(arrayList.get(i - 1));
            boolean isEdge;
            if (rectEx.a + rectEx.c == mat.c() || (double) rectEx.c < 2.0d) {
                isEdge = true;
            } else {
                isEdge = false;
            }
            boolean isTop;
            if (rectEx.d == mat.i()) {
                isTop = true;
            } else {
                isTop = false;
            }
            boolean isTruncation;
            // Fixed ratio of 1.5: with mat.i() = 90, any rectEx.d under 60 is flagged.
            if (rectEx.d < mat.i() / 1.5d) {
                isTruncation = true;
            } else {
                isTruncation = false;
            }
            // The under-7 override applies only while rectEx.a < 150 * xScale. With mat.i() = 90
            // and xScale 1, a rectEx.d of 30 is kept at rectEx.a = 100 but flagged at 200.
            if (rectEx.d <= mat.i() / 1.8d && ((double)rectEx.a<150.0d*xScale)) {
                isTruncation = (rectEx.d < ((double) 7));
            }
            if (!(isEdge || isTop || isTruncation)) {
                if (rectEx.d > mat.i() / 2 || (double) rectEx.c < 50.0d*xScale) {
                    isTruncation =false;
                } else {
                    isTruncation = true;
                }
                // rectEx.c / rectEx.d is integer division: 40 / 10 = 4 triggers this test, but 35
                // / 10 = 3 does not.
                if (((double) rectEx.c) > 80.0d*xScale || rectEx.c /rectEx.d > 3) {
                    isTop = true;
                } else {
                    isTop = false;
                }
                if (rectEx.a + rectEx.c > mat.c()){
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
