package com.ixtazo.mn.geometry;

import android.util.Log;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * 修正检测器找到的矩形
 */

public class RectRefiner {

    // 在两个点的y值中选取顶边的y值，都不匹配时保留原值
    public static double chooseY(double y, Point point, Point point2) {
        final double y1 = point.y;
        final double y2 = point2.y;

        // Only returns something other than y when y is 0 and both points lie below it; then the
        // smaller y wins, e.g. y=0, y1=12, y2=8 gives 8.
        if (y != y1 && y == y2) {
            y = y2;
        } else if (y == 0 && y1 > y && y2 > y) {
            y = y1 > y2 ? y2 : y1;
        } else if (y == y1) {
            y = y1;
        }

        return y;
    }

    // 把矩形校正到轮廓内
    public static Rect refineRect(Rect searchRect, MatOfPoint mainContour) {
        // A corner lying exactly on the contour edge counts as not inside, so such a rect is still
        // refined.
        if (PointTests.isRectInside(mainContour, searchRect)) {
            return searchRect;
        }

        // 4个辅助点
        Point bottomLeft = searchRect.tl();
        Point bottomRight = new Point(searchRect.br().x, searchRect.y);
        Point topLeft = new Point(searchRect.x, searchRect.br().y);
        Point topRight = searchRect.br();

        // 参考点在轮廓外时，把y向内移动对应距离
        double y1 = searchRect.y;
        // The probe x is x + width / 1.9 on the original top edge, e.g. x=100, width=200 gives
        // about 205.3.
        Point point3 = new Point(searchRect.x + searchRect.width / 1.9D, y1);
        double dist = PointTests.signedDistance(mainContour, point3);
        // A negative distance means the probe is outside, so top moves down by that distance.
        if (dist < 0) y1 += Math.abs(dist);

        // 轮廓外的角点替换为最近的轮廓点
        if (PointTests.isOutside(mainContour, bottomLeft)) {

            bottomLeft = PointTests.nearestContourPoint(mainContour, bottomLeft);
        }

        if (PointTests.isOutside(mainContour, bottomRight)) {

            bottomRight = PointTests.nearestContourPoint(mainContour, bottomRight);
        }

        if (PointTests.isOutside(mainContour, topLeft)) {

            topLeft = PointTests.nearestContourPoint(mainContour, topLeft);
        }
        if (PointTests.isOutside(mainContour, topRight)) {

            topRight = PointTests.nearestContourPoint(mainContour, topRight);
        }

        // 取包围矩形
        final double left = (bottomLeft.x == topLeft.x || bottomLeft.x < topLeft.x) ? bottomLeft.x : topLeft.x;

        final double top;
        // When the two smaller-y corners disagree, top comes from the shifted y1 rather than from
        // either corner.
        if (bottomLeft.y == bottomRight.y) {
            top = bottomLeft.y;
        } else {
            Log.e("y-y1=" + (y1), " y1=" + bottomLeft.y + ",y2=" + bottomRight.y);
            top = chooseY(y1, bottomLeft, bottomRight);
        }
        final double right = (bottomRight.x == topRight.x || bottomRight.x > topRight.x) ? bottomRight.x : topRight.x;
        final double bottom = (topLeft.y == topRight.y || topLeft.y > topRight.y) ? topLeft.y : topRight.y;

        // The casts truncate toward zero.
        return new Rect((int) left, (int) top, (int) (right - left), (int) (bottom - top));
    }
}
