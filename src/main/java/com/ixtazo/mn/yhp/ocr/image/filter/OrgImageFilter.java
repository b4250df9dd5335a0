/*
 * Binarises a bitmap at the given gray threshold and passes the binary image to saveBitmap under a
 * path built from fileName. It then removes speckles with SpeckleFilter and converts the result
 * back to a bitmap. Returns null when any step throws or when the cleaned Mat is empty.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.ocr.image.contour.SpeckleFilter;

import org.opencv.core.Mat;

public class OrgImageFilter {

    public static Bitmap applyOrgFilter(String fileName
            , Bitmap original
            , int width
            , int height
            , double xScale
            , int grayThreshold) {

        Bitmap result = null;
        try {
            // 1. 图像二值化处理
            Bitmap binaryBitmap = BitmapMatUtil.thresholdBitmap(original, grayThreshold);
            // The image saved here is the thresholded one, before any cleaning.
            BitmapMatUtil.saveBitmap(binaryBitmap, "org/01/" + fileName + "/");

            // 2. 图像预处理
            Mat mat = BitmapMatUtil.bitmapToMat(binaryBitmap);
            Mat graySrc = BitmapMatUtil.convertToGray(mat);

            // 3. 去除噪点
            Mat cleanedMat = SpeckleFilter.removeSpeckles(graySrc, "sp", xScale);

            // 4. 滤镜结果处理
            if (BitmapMatUtil.isNotEmpty(cleanedMat)) {
                result = BitmapMatUtil.matToBitmap(cleanedMat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
