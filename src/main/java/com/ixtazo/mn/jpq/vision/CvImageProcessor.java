/*
 * Moves images between Android bitmaps and OpenCV Mats for histogram comparison, HSV filtering and
 * side-by-side joining. compareImages turns two equal-sized bitmaps into grey Mats through
 * toGrayMat and correlates their histograms. processHsv converts through MatBitmapConverter and
 * passes the native addresses of the input and output Mats to CopencvUtil JNI methods. The helper
 * objects are built once in the constructor and reused across calls.
 */
package com.ixtazo.mn.jpq.vision;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

public class CvImageProcessor {

    private CopencvUtil nativeUtil;
    private BitmapProcessor bitmapUtil;
    public CvImageProcessor() {
        nativeUtil = new CopencvUtil();
        bitmapUtil = new BitmapProcessor();
    }

    /**
     * Utils.bitmapToMat yields a four-channel Mat, and the conversion then runs in place on it,
     * leaving a single grey channel.
     */
    private Mat toGrayMat(Bitmap bmp) {
        Mat tempMat = new Mat();
        Utils.bitmapToMat(bmp, tempMat);
        Imgproc.cvtColor(tempMat, tempMat, Imgproc.COLOR_BGR2GRAY);
        return tempMat;
    }

    /**
     * Returns 0.0 when the bitmaps differ in width or height. Otherwise it returns the correlation
     * of their 1000-bin grey histograms over [0, 256), where 1.0 means identical distributions and
     * values can fall to -1. Pixel positions play no part, so the same grey levels arranged
     * differently still score 1.0.
     */
    public double compareImages(Bitmap bmp1, Bitmap bmp2) {
        double result = 0.0f;
        int w = Math.abs(bmp1.getWidth() - bmp2.getWidth());
        int h = Math.abs(bmp1.getHeight() - bmp2.getHeight());

        if (w == 0 && h == 0) {
            Mat lft = toGrayMat(bmp1);
            Mat rgt = toGrayMat(bmp2);
            Mat leftDesc = new Mat();
            Mat rightDesc = new Mat();
            MatOfFloat range = new MatOfFloat(0f, 256f);
            MatOfInt size = new MatOfInt(1000);
            Imgproc.calcHist(Arrays.asList(lft), new MatOfInt(0), new Mat(), leftDesc, size, range);
            Imgproc.calcHist(Arrays.asList(rgt), new MatOfInt(0), new Mat(), rightDesc, size, range);
            result = Imgproc.compareHist(leftDesc, rightDesc, Imgproc.HISTCMP_CORREL);
        }
        return result;
    }

    /**
     * The bitmap takes the Mat's column count as its width and its row count as its height.
     */
    public Bitmap matToBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }
    public Mat bitmapToMat(Bitmap bmp) {
        Mat rstMat = new Mat();
        Utils.bitmapToMat(bmp, rstMat);
        return rstMat;
    }

    /**
     * Picks the native routine by exact type string. BOB and dipai call jniImageHsvSp with only
     * the two Mat addresses. spcard, Havesp and out also pass hsvRange[0..5] and extra[0..1], so
     * those arrays need at least six and two entries. Any other type returns the empty output Mat
     * unchanged.
     */
    public Mat processHsv(Bitmap bmp, String type, int[] hsvRange, int[] extra) {
        Mat rgbMat = MatBitmapConverter.toMat(bmp);
        Mat hsvMat = new Mat();
        if (type.equals("BOB")) {
            nativeUtil.jniImageHsvSp(rgbMat.getNativeObjAddr(), hsvMat.getNativeObjAddr());
        }
        else if (type.equals("spcard")) {
            nativeUtil.jniImageOutHsvCom(rgbMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], extra[0], extra[1]);
        } else if (type.equals("Havesp")) {
            nativeUtil.jniImageOutHsvCom(rgbMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], extra[0], extra[1]);
        }
        else if (type.equals("out")) {
            nativeUtil.jniImageOutHsvCom(rgbMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], extra[0], extra[1]);
        } else if (type.equals("dipai")) {
            nativeUtil.jniImageHsvSp(rgbMat.getNativeObjAddr(), hsvMat.getNativeObjAddr());
        }
        return hsvMat;
    }

    /**
     * Places second to the right of first on a white canvas. The height comes from first alone, so
     * a taller second is clipped at the bottom and a shorter one leaves white below it.
     */
    public Bitmap joinBitmaps(Bitmap first, Bitmap second) {
        int width = first.getWidth() + second.getWidth();
        int height = first.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, first.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return result;
    }
}
