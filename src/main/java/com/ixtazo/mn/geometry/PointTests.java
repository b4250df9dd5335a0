package com.ixtazo.mn.geometry;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * 几何测试
 *
 * 是否在轮廓外部或内部
 */

public class PointTests {

    // 是否在轮廓外部
    public static boolean isOutside(MatOfPoint mainContour, Point p) {
        // Without distance measurement the test returns only +1, 0 or -1, so a point on the edge
        // is not outside.
        return Imgproc.pointPolygonTest(new MatOfPoint2f(mainContour.toArray()), p, false) < 0;
    }

    // 判断矩形是否在轮廓内部
    public static boolean isRectInside(MatOfPoint mainContour, Rect rect) {
        boolean result;

        Point rectCoord0 = new Point(rect.x, rect.y);
        Point rectCoord1 = new Point(rect.x, rect.y + rect.height);
        Point rectCoord2 = new Point(rect.x + rect.width, rect.y);
        Point rectCoord3 = new Point(rect.x + rect.width, rect.y + rect.height);

        double r0 = signedDistance(mainContour, rectCoord0);
        double r1 = signedDistance(mainContour, rectCoord1);
        double r2 = signedDistance(mainContour, rectCoord2);
        double r3 = signedDistance(mainContour, rectCoord3);

        // All four must be strictly positive; a corner on the contour edge makes the rect not
        // inside.
        result = r0 > 0 && r1 > 0 && r2 > 0 && r3 > 0;

        return result;
    }

    // 获得某点到轮廓的距离
    public static double signedDistance(MatOfPoint mainContour, Point rectCoord4) {
        // Positive inside, negative outside, zero on the edge; the magnitude is the distance to
        // the nearest edge.
        return Imgproc.pointPolygonTest(new MatOfPoint2f(mainContour.toArray()), rectCoord4, true);
    }

    // 找到距离p最近的轮廓上的点
    public static Point nearestContourPoint(MatOfPoint mainContour, Point p) {
        // 循环整个轮廓
        double distance = Double.MAX_VALUE;
        Point result = null;

        // Only stored vertices are compared, not points along edges; ties keep the first; an empty
        // contour returns null.
        for (Point coord : mainContour.toList()) {
            double dist = Math.sqrt(Math.pow(coord.x - p.x, 2) + Math.pow(coord.y - p.y, 2));
            if (dist < distance) {
                distance = dist;
                result = coord;
            }
        }
        return result;
    }
}
