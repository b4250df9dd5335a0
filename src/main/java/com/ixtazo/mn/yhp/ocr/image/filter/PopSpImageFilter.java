/*
 * Binarises a bitmap and passes the binary copy to saveBitmap under "org/02/" plus fileName. It
 * then cleans the image with SpeckleFilterLoose under the tag "popsp" and converts the result back
 * to a bitmap. An exception is printed and gives a null result, and so does an empty cleaned Mat.
 */
package com.ixtazo.mn.yhp.ocr.image.filter;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.ocr.image.contour.SpeckleFilterLoose;

import org.opencv.core.Mat;

public class PopSpImageFilter {

    public static Bitmap applyPopSpFilter(String fileName
            , Bitmap original
            , int width
            , int height
            , double xScale
            , int grayThreshold) {

        Bitmap result = null;
        try {
            // 1. 图像二值化处理
            Bitmap binaryBitmap = BitmapMatUtil.thresholdBitmap(original, grayThreshold);
            // This save path and the speckle filter used below are the only differences from
            // OrgImageFilter.
            BitmapMatUtil.saveBitmap(binaryBitmap, "org/02/" + fileName + "/");

            // 2. 图像预处理
            Mat mat = BitmapMatUtil.bitmapToMat(binaryBitmap);
            Mat graySrc = BitmapMatUtil.convertToGray(mat);

            // 3. 去除噪点
            Mat cleanedMat = SpeckleFilterLoose.removeSpeckles(graySrc, "popsp", xScale);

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
