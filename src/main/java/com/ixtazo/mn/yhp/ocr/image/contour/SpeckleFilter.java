/*
 * Removes specks and edge blobs from a binarized image in place. A copy is inverted so that dark
 * strokes become foreground for OpenCV's findContours, and only outer contours are taken. Each
 * bounding box is then tested against edge, size and shape rules scaled by the image size and the
 * scale factor. Rejected contours go to ContourDrawer.drawContours on the input mat, which is then
 * returned.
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

public class SpeckleFilter {

    public static Mat removeSpeckles(Mat filtered, String text, double scale) {
        Mat resultMat = filtered.clone();
        Core.bitwise_not(resultMat, resultMat);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(resultMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int matWidth = filtered.cols();
        int matHeight = filtered.rows();
        // Example for 100 rows: heightLimit is 50, and heightLimit5 is 14.0 because matHeight / 7
        // is integer division before widening to double.
        int heightLimit = matHeight / 2;
        double heightLimit5 = matHeight / 7;
        int contourCount = 0;
        boolean small = false;
        boolean thinOrFlat = false;
        for (MatOfPoint matOfPoint : contours) {
            contourCount++;
            int index = contourCount - 1;
            Rect r = Imgproc.boundingRect(contours.get(index));
            boolean b1 = r.x + r.width == matWidth || r.width > 80.0 * scale;
            boolean b2 = r.height == matHeight;
            // A box counts as a border piece if it reaches the right edge or is wider than 80 *
            // scale, spans the full height, sits on the top edge while under half height, or
            // touches the left edge while narrower than 6 * scale.
            boolean b4 = (r.y == 0 && r.height < heightLimit) || (r.x == 0 && r.width < 6.0 * scale);
            boolean b5 = b1 || b2 || b4;
            if (!b5) {
                // On 100 rows, a 55-high box is above 50 and counts as small because it is under
                // 100 / 1.7, about 58.8; a 40-high box is small only if under 14.
                small = r.height < matHeight / 1.7;
                if (r.height <= heightLimit) {
                    small = r.height < heightLimit5;
                }
            }
            if (!b5 || !small) {
                // r.width / r.height is integer division, so an 8-by-3 box gives 2 and is kept,
                // while a 9-by-3 box gives 3 and counts as flat.
                thinOrFlat = (r.width < 2.0 && r.height < heightLimit) || r.width / r.height >= 3;
            }
            if (b5 || small || thinOrFlat) {
                ContourDrawer.drawContours(filtered, contours, index);
            }
        }
        return filtered;
    }
}
