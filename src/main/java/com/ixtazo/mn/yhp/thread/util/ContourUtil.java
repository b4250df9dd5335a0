package com.ixtazo.mn.yhp.thread.util;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Bounds of the white part of a strip cut from a binary card mask.
 */
public class ContourUtil {

    /**
     * The bounding box of the non-zero pixels of mask: {x / scale, y / scale, width, height}, x and
     * y in layout units (the caller multiplies them by scale again), width and height in pixels.
     * A mask with no white pixel gives {0, 0, cols, rows}. The box is the same for a strip cut at
     * the left ("left") or the right edge of a card.
     */
    public static int[] computeBounds(Mat mask, double scale, String direction) {
        Mat points = new Mat();
        Core.findNonZero(mask, points);
        if (points.empty()) {
            return new int[]{0, 0, mask.cols(), mask.rows()};
        }
        Rect box = Imgproc.boundingRect(points);
        points.release();
        return new int[]{(int) (box.x / scale), (int) (box.y / scale), box.width, box.height};
    }
}
