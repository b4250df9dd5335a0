/*
 * Binarises a bitmap and passes it to saveBitmap under "org/sp/01/" plus fileName. It then erases
 * unwanted contours with ThresholdContourCleaner and converts the cleaned Mat back to a bitmap.
 * Returns null if a step throws or the result is empty.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.ocr.image.filter.threshold.ThresholdContourCleaner;

import org.opencv.core.Mat;

public class SpImageFilter {

    public static Bitmap applySpFilter(String fileName
            , Bitmap original
            , int width
            , int height
            , double xScale
            , int grayThreshold) {

        Bitmap result = null;
        try {
            // 1. 图像二值化处理
            Bitmap binaryBitmap = BitmapMatUtil.thresholdBitmap(original, grayThreshold);
            // Unlike the other filters, this path has no trailing slash after fileName.
            BitmapMatUtil.saveBitmap(binaryBitmap, "org/sp/01/" + fileName);

            // 2. 图像预处理
            Mat mat = BitmapMatUtil.bitmapToMat(binaryBitmap);
            Mat graySrc = BitmapMatUtil.convertToGray(mat);

            // 3. 去除噪点
            Mat cleanedMat = ThresholdContourCleaner.cleanContoursThreshold(graySrc, "sp", xScale);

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
