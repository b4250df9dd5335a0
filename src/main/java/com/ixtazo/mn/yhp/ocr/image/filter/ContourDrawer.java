/*
 * Erases a single contour by filling it with white, in place, on the given Mat, and returns that
 * same Mat so calls can be chained.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ContourDrawer {
    public static Mat drawContours(Mat mat, List<MatOfPoint> list, int index) {
        Imgproc.drawContours(mat, list, index, new Scalar(255.0d, 255.0d, 255.0d, 255.0d), Imgproc.FILLED);
        return mat;
    }
}
