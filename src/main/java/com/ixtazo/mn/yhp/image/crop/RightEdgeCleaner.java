package com.ixtazo.mn.yhp.image.crop;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * 擦除触及右边缘的轮廓
 */

 public class RightEdgeCleaner{

     /**
      * Whitens the whole bounding box of every contour ending at mat1.cols(), so other pixels inside
      * that box turn white too. The boxes come from the original image, and each match copies the
      * bitmap again. With no match, the input itself is returned.
      */
     public static Bitmap eraseRightEdge(Bitmap mBitmap, int x, int y, int z) {
        long start = System.currentTimeMillis();
        if (mBitmap == null) return null;

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mat1, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int sum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            boolean isPic = false;
            {
                boolean isMargin = false;
                {
                    if ( rect.x + rect.width == mat1.cols()
                    ) {
                        isMargin = true;
                    }
                }
                isPic = isPic
                        || isMargin;
            }
            if (isPic) {
                mBitmap = BorderCleaner.whitenRect(rect.x, rect.y, rect.width, rect.height, mBitmap);
            }

        }
        for (MatOfPoint contour : contours) {
            contour.release();
        }
        hierarchy.release();
        mat1.release();
        mat.release();
        return mBitmap;
    }
}
