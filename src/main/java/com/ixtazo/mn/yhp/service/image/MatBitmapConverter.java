/*
 * Converts between OpenCV Mat and Android Bitmap through OpenCV's Utils, sizing each new bitmap to
 * the Mat's columns by rows in either RGB_565 or ARGB_8888. releaseMats frees the native memory
 * held by the source Mat, the working copy, the hierarchy and every contour. It must come after
 * the last use of any of those Mats.
 */
package com.ixtazo.mn.yhp.service.image;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

import java.util.List;

public class MatBitmapConverter {
    public static Bitmap toBitmapRgb565(Mat bm) {
        Bitmap resultBitmap = Bitmap.createBitmap(bm.cols(), bm.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(bm, resultBitmap);
        return resultBitmap;
    }

    public static Mat toMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    public static Bitmap toBitmapArgb8888(Mat bm) {
        Bitmap resultBitmap = Bitmap.createBitmap(bm.cols(), bm.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bm, resultBitmap);
        return resultBitmap;
    }

    /**
     * Releases the native memory of one contour pass: the source Mat, its working copy, the
     * hierarchy and each contour.
     */
    public static void releaseMats(Mat srcMat, Mat workMat, Mat hierarchy, List<MatOfPoint> contours) {
        srcMat.release();
        workMat.release();
        hierarchy.release();
        for (MatOfPoint contour : contours) {
            contour.release();
        }
    }
}
