/*
 * Decides whether a thresholded image holds a row of three evenly spaced cards. containsCardRow
 * finds the outer contours and keeps those whose area and density-scaled bounding box are large
 * enough. It then hands the rectangles to isEvenlySpaced, which accepts only exactly three
 * rectangles sharing one top edge with equal horizontal gaps. Both methods are static and keep no
 * state between calls.
 */
package com.ixtazo.mn.yhp.vision.detect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRowDetector {

    //三个矩形在同一行且间距相等
    public static boolean isEvenlySpaced(List<Rect> cardRects){
        // The result is true only for exactly three rectangles, in list order, with the same y and
        // equal gaps (next left edge minus previous right edge); for example x=10,w=40, then
        // x=60,w=40, then x=110 gives gaps 10 and 10.
        int size = cardRects.size();
        int w, h, y;
        boolean w_res = false,h_res = false,y_res=false,interval_res = false;
        if(size==3){
            w = cardRects.get(1).width;
            if(cardRects.get(0).width==w && w==cardRects.get(2).width){
                w_res = true;
            }
            h = cardRects.get(1).height;
            if(cardRects.get(0).height==h && h==cardRects.get(2).height){
                h_res = true;
            }
            y = cardRects.get(1).y;
            if(cardRects.get(0).y==y && y==cardRects.get(2).y){
                y_res = true;
            }
            int distance1 = cardRects.get(1).x-cardRects.get(0).x-cardRects.get(0).width;
            int distance2 = cardRects.get(2).x-cardRects.get(1).x-cardRects.get(1).width;
            if(distance1==distance2){
                interval_res = true;
            }

            return y_res&&interval_res;
        }
        return false;
    }

    public static boolean containsCardRow(Mat images, double density)
    {
        // Any exception, including one from OpenCV, is printed and leaves the result false.
        boolean res = false;
        try{
            System.currentTimeMillis();
            // findContours runs on a copy, so the caller's mask is not the Mat handed to it.
            Mat img_output = images.clone();

            //查找出所有的轮廓
            List<MatOfPoint> image_contours = new ArrayList<MatOfPoint>();
            //轮廓的具体结构
            Mat hierarchy=new Mat();

            //这里传入的参数cv2.RETR_EXTERNAL表示只检测外轮廓
            //cv2.CHAIN_APPROX_SIMPLE表示压缩水平方向，垂直方向，对角线方向的元素，只保留该方向的终点坐标
            //返回的list中每个元素都是图像中的一个轮廓
            Imgproc.findContours(img_output, image_contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            List<Rect> rectList = new ArrayList<Rect>();
            if(image_contours.size()>0){
                int index = 0;
                for(MatOfPoint contour : image_contours){
                    index ++;
                    Moments moments = Imgproc.moments(contour);
                    // The contour area (zeroth moment) must exceed 1300 pixels before its box is
                    // measured.
                    if(moments.m00>1300){
                        // index was incremented first, so index-1 is the position of the current
                        // contour.
                        Rect r = Imgproc.boundingRect(image_contours.get(index-1));
                        // The minimum box is 50 by 65 scaled by density; at density 2 a box must
                        // be wider than 100 and taller than 130.
                        double minW = 50*density,minH = 65*density;
                        if(r.width>minW && r.height>minH){
                            rectList.add(new Rect(r.x,r.y,r.width,r.height));
                        }
                    }
                }
            }

            // With no qualifying boxes the check is skipped; any count other than three makes
            // isEvenlySpaced return false.
            if(rectList.size()>0) res = isEvenlySpaced(rectList);

            img_output.release();
            hierarchy.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }
}
