package com.ixtazo.mn.ocr3;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 己方底牌轮廓检测工具。
 * <p>
 * 对输入图像执行形态学处理 → findContours → boundingRect，
 * 筛选出高度超过阈值的区域作为"己方底牌"候选。
 * 不绑定 Activity，仅依赖 OpenCV。
 * </p>
 */
public class ContourDetector {

    /**
     * 在 Mat 上进行形态学处理/轮廓提取，找到己方底牌区域
     *
     * @param mat 输入图像，会被原地修改
     * @return 高度满足条件的区域列表
     */
    public static List<ImageRect> detectRegions(Mat mat, String tag) {

        Core.bitwise_not(mat, mat);
        Imgproc.dilate(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 4)),
                new Point(-1, -1), 1);
        List<MatOfPoint> contours = new ArrayList<>();

        Mat hierarchy = new Mat();
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        // 只检测外围轮廓
        Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        //存放筛选出的区域
        List<ImageRect> coordinates = new ArrayList<>();
        List<String> decodes = new ArrayList<>();

        int count = 0;
        for (MatOfPoint ma1 : contours) {
            // count advances with the loop, so contour is always the same element as ma1.
            MatOfPoint contour = contours.get(count);

            Rect bound = Imgproc.boundingRect(contour); //矩形边框
            // 只保留高度超过图像高度 1/1.8 的轮廓
            if (bound.height > mat.rows() / 1.8) {
                // left moves one pixel left only when bound.x > 1. The third value grows by 2
                // unless bound.x + bound.width is within 2 of mat.cols(); e.g. x=10, width=5, mat.cols()=100
                // gives 9 and 7.
                int left = bound.x > 1 ? bound.x - 1 : bound.x;
                int right = (bound.x + bound.width < mat.cols() - 2) ? bound.width + 2
                        : bound.width;

                coordinates.add(new ImageRect(left, 0, right, mat.rows()));

            }

            count++;
        }

        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        return coordinates;
    }
}
