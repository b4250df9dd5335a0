/*
 * Bridges Android bitmaps and OpenCV matrices for the image filters. thresholdBitmap turns a
 * bitmap into black and white. bitmapToMat and convertToGray bring it into a single-channel Mat,
 * and matToBitmap turns a cleaned Mat back into a bitmap. Each conversion allocates a new object
 * and does not change its input.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class BitmapMatUtil {

    /**
     * 图象二值化处理
     */
    public static Bitmap thresholdBitmap(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[(y * width) + x];
                int alpha = (-16777216 & pixel) >> 24;
                // Integer luminance uses weights 77, 151 and 28, which sum to 256, so the shift
                // below scales it back to 0..255. For red 200, green 100 and blue 50 the sum is
                // 31900 and the luminance is 124, which turns black at a threshold of 128.
                int gray = (((pixel & 16711680) >> 16) * 77) + (((pixel & 65280) >> 8) * 151) + ((pixel & 255) * 28);
                int luminance = gray >> 8;
                if (luminance <= threshold) {
                    gray = 0;
                } else {
                    gray = 255;
                }
                pixels[(y * width) + x] = Color.argb(alpha, gray, gray, gray);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444);
    }

    public static Mat bitmapToMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    public static Mat convertToGray(Mat mat) {
        Mat grayMat = new Mat();
        // The thresholded image has equal colour channels, so the channel order this conversion
        // assumes does not change the gray values.
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY, 1);
        return grayMat;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        BitmapEdgeScanner.logStart(bitmap, path);
    }

    public static boolean isNotEmpty(Mat mat) {
        return mat != null && !mat.empty();
    }

    public static Bitmap matToBitmap(Mat mat) {
        // mat.cols() and mat.rows() become the new bitmap's width and height, and the bitmap is always
        // ARGB_8888.
        Bitmap createBitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, createBitmap);
        return createBitmap;
    }
}
