/*
 * Finds the outer contours in an OpenCV image and returns the top y coordinate of the bounding box
 * of the last contour whose area is above 1300, or 0 if none qualifies. measureRegion cuts a
 * narrow vertical strip from a source image, to the left or right within a given rectangle
 * depending on the type string, and passes that strip to measureContourOffset. Any other type
 * returns 0 without scanning. Exceptions inside the contour search are printed and swallowed, so a
 * failed search also returns 0.
 */
package com.ixtazo.mn.yhp.detect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ContourScanner {

    /// ///////////////////////////////////////////////////// 检测边界 + 计算偏移 //////////////////////////////////////////////////////////
    public static int measureContourOffset(Mat matx, String type) {
        // Stays 0 when no contour passes the area check or when findContours throws.
        int xxOffset = 0;
        try {

            long sParTime2 = System.currentTimeMillis();

            // 存放每一次回调处理的点容器
            List<MatOfPoint> mContourList = new ArrayList<>();
            Mat matxx = new Mat(); // 轮廓层级
            // RETR_EXTERNAL and CHAIN_APPROX_SIMPLE mean nested
            // contours are dropped and straight runs are stored as end points.
            Imgproc.findContours(matx, mContourList, matxx, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE); // 查找外轮廓

            // 多个点容器的list集合，相当于找到了多个边缘
            if (mContourList.size() > 0) {
                // Incremented before the area check so that get(tmpZindex - 1) is always the
                // current cp itself.
                int tmpZindex = 0;
                for (MatOfPoint cp : mContourList) {
                    // 点容器的总面积
                    double minArrea = Imgproc.moments(cp).m00;
                    tmpZindex++;

                    // 限制检测点容器最小的面积，忽略轮廓面积尺寸小的，到达理想尺寸后，开始计算偏移
                    if (minArrea > 1300) {
                        // 计算包裹点容器的最小矩形
                        Rect aRect = Imgproc.boundingRect(mContourList.get(tmpZindex - 1));

                        // 计算偏移，取最后一个满足面积的轮廓
                        xxOffset = aRect.y;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xxOffset;
    }

    /// ///////////////////////////////////////////////////// 截取区域 + 计算偏移 //////////////////////////////////////////////////////////
    public static int measureRegion(Mat SrcImg, Rect regionRect, String regionType) {
        Mat matZoomChangeAll = new Mat();
        int xxOffset = 0;
        if (regionType.contains("left")) {
            // 排除其它区域干扰，分割出一部分小区域来，避免检测到别的地方
            int tempX = regionRect.x - 5 < 1 ? Math.max(regionRect.x - 1, 0) : regionRect.x - 5;
            // The strip is half the rectangle's width and leaves out the bottom two rows. A strip
            // reaching outside SrcImg makes OpenCV throw here, outside measureContourOffset's try.
            Rect aRectNew = new Rect(tempX, 0, regionRect.width / 2, SrcImg.rows() - 2); // 缩小高度
            matZoomChangeAll = new Mat(SrcImg, aRectNew);
        } else if (regionType.contains("right")) {
            // 排除其它区域干扰，分割出一部分小区域来，避免检测到别的地方
            Rect aRectNew = new Rect(regionRect.x + regionRect.width / 2, 0, regionRect.width / 3, SrcImg.rows() - 2); // 缩小高度
            // The right strip starts at the rectangle's middle and is one third of its width wide:
            // x=100 and width=90 give columns 145 to 174.
            matZoomChangeAll = new Mat(SrcImg, aRectNew);
        } else {
            return xxOffset;
        }
        // 计算该区域偏移位置
        xxOffset = ContourScanner.measureContourOffset(matZoomChangeAll, regionType);
        return xxOffset;
    }

}
