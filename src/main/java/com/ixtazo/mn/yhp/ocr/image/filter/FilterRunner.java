/*
 * Runs the shared thresholding pipeline and then one of two contour cleaners. The bitmap is
 * binarised, turned into a gray Mat and passed to ContourCleanerA or ContourCleanerB, and the
 * result is converted back to a bitmap. Any exception is printed and swallowed, so callers get
 * null both when a step fails and when the result is empty.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.ocr.image.filter.cleaner.ContourCleanerA;
import com.ixtazo.mn.yhp.ocr.image.filter.cleaner.ContourCleanerB;

import org.opencv.core.Mat;

public class FilterRunner {
    public static Bitmap runSpFilter(String tag, Bitmap original, int width, int height, double xScale, int grayThreshold, String filePath) {
        Bitmap bitmap = null;
        try {
            // filePath reaches the cleaner, and ContourCleanerA uses it to pick its height ratio.
            Mat cleanContoursA = ContourCleanerA.cleanContoursA(BitmapMatUtil.convertToGray(BitmapMatUtil.bitmapToMat(BitmapMatUtil.thresholdBitmap(original, grayThreshold))), tag, xScale, filePath);
            if (BitmapMatUtil.isNotEmpty(cleanContoursA)) {
                bitmap = BitmapMatUtil.matToBitmap(cleanContoursA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap runOrgFilter(String tag, Bitmap original, int width, int height, double xScale, int grayThreshold, String filePath) {
        Bitmap bitmap = null;
        try {
            Mat cleanContoursB = ContourCleanerB.cleanContoursB(BitmapMatUtil.convertToGray(BitmapMatUtil.bitmapToMat(BitmapMatUtil.thresholdBitmap(original, grayThreshold))), tag, xScale, filePath);
            if (BitmapMatUtil.isNotEmpty(cleanContoursB)) {
                bitmap = BitmapMatUtil.matToBitmap(cleanContoursB);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
