/*
 * Removes specks and border blobs the same way as the stricter speckle filter, with one
 * difference: the small-height cut-off for boxes up to half the image height is matHeight / 6
 * rather than / 7. On 100 rows that is 16 instead of 14, so a 15-high box is removed here but kept
 * by the stricter filter. The input mat is changed in place and returned.
 */
package com.ixtazo.mn.yhp.ocr.image.contour;

import com.ixtazo.mn.yhp.ocr.image.filter.ContourDrawer;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class SpeckleFilterLoose {

    public static Mat removeSpeckles(Mat filtered, String text, double scale) {
        Mat resultMat = filtered.clone();
        Core.bitwise_not(resultMat, resultMat);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(resultMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int matWidth = filtered.cols();
        int matHeight = filtered.rows();
        int heightLimit = matHeight / 2;
        double heightLimit4 = matHeight / 6;
        int contourCount = 0;
        boolean small = false;
        boolean thinOrFlat = false;
        for (MatOfPoint matOfPoint : contours) {
            contourCount++;
            int index = contourCount - 1;
            Rect r = Imgproc.boundingRect(contours.get(index));
            boolean b1 = r.x + r.width == matWidth || r.width > 80.0 * scale;
            boolean b2 = r.height == matHeight;
            // Edge test: the box sits on the top edge while under half the height, or touches the
            // left edge while narrower than 6 * scale.
            boolean b3 = (r.y == 0 && r.height < heightLimit) || (r.x == 0 && r.width < 6.0 * scale);
            boolean b5 = b1 || b2 || b3;
            if (!b5) {
                // Boxes taller than half the height count as small below matHeight / 1.7, the same
                // as in the stricter filter.
                small = r.height < matHeight / 1.7;
                if (r.height <= heightLimit) {
                    small = r.height < heightLimit4;
                }
            }
            if (!b5 || !small) {
                // The width/height ratio uses integer division; for example, 6 by 2 gives 3 and
                // counts as flat.
                thinOrFlat = (r.width < 2.0 && r.height < heightLimit) || r.width / r.height >= 3;
            }
            if (b5 || small || thinOrFlat) {
                ContourDrawer.drawContours(filtered, contours, index);
            }
        }
        return filtered;
    }
}
