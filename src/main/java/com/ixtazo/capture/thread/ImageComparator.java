package com.ixtazo.capture.thread;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;

import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Compares bitmaps by size and by grey-level histogram correlation, and joins images side by side;
 * every similarity method returns 0 on a size mismatch or on any exception.
 */
public class ImageComparator {

	private BitmapEdgeScanner saver=new BitmapEdgeScanner();
	
	public void saveBitmap(Bitmap bitmap, String fileName) {
		saver.logStart(bitmap, fileName);
    }

    /**
     * Bitmap转Mat
     * @param bitmap 输入要转换的图片
     * @return 返回转换成的Mat型图片
     */
    private Mat toMat(Bitmap bitmap){
        // A bitmap of width 0 yields null rather than an empty Mat.
        if (bitmap.getWidth() > 0) {
            Mat matInputClient = new Mat();
            Utils.bitmapToMat(bitmap, matInputClient);
            Imgproc.cvtColor(matInputClient, matInputClient, Imgproc.COLOR_BGR2GRAY);
            return matInputClient;
        }
        return null;
    }

    /**
     * Mat转Bitmap后保存
     * @param matrix 输入要转换的图片
     * @param fileName 保存的文件名
     */
    public void saveMat(Mat matrix,String fileName) {
        //参数    1-图片宽度,2-图片高度, 3-Bitmap.Config.RGB_565或Bitmap.Config.ARGB_8888
        if(matrix.cols()>0 && matrix.rows()>0) {
            // cols() is passed as the width and rows() as the height; the method does nothing unless
            // both are positive.
            Bitmap mBitmap = Bitmap.createBitmap(matrix.cols(), matrix.rows(), Bitmap.Config.RGB_565);
            //将位图信息写进此Bitmap
            Utils.matToBitmap(matrix, mBitmap);
            saveBitmap(mBitmap,fileName);
        }
    }

    /**
     *  Mat 水平拼接
     */
    public Mat concatAligned(Mat src1, Mat src2) throws Exception {
        // The type() values must match before any output is allocated, so a mismatch throws without
        // side effects.
        if (src1.type() != src2.type()) {
            throw new Exception("concat:两个图像数据的类型不同！");
        }
        long t = System.currentTimeMillis();
        // The output takes the summed widths and the taller input's height, e.g. 100x60 and 80x100
        // give 180x100.
        double w = src1.size().width + src2.size().width; //计算合并后图像的尺寸
        //Size類別中有包含寬與高，寬就是width，高就是height。
        Size dst1 = src1.size().height > src2.size().height ? src1.size() : src2.size();

        double h=dst1.height;
        Mat dst = Mat.zeros((int) h, (int) w, src1.type());

        Mat sub_dst1 = dst.colRange(new Range(0, src1.cols()));
        //纵向居中合并
        int y1 = (int) (sub_dst1.size().height - src1.rows()) / 2;
        Mat updateSubMat = sub_dst1.rowRange(y1, y1 + src1.rows());

        Mat sub_dst2 = dst.colRange(new Range(src1.cols(), dst.cols()));
        //纵向居中合并
        int y2 = (int) (sub_dst2.size().height - src2.rows()) / 2;
        Mat updateSubMat2 = sub_dst2.rowRange(y2, y2 + src2.rows());

        src1.copyTo(updateSubMat);//合并图像
        src2.copyTo(updateSubMat2);//合并图像

        return dst;
    }

    /**
     * 回收Bitmap
     * @param bitmap 需要进行处理的图像
     */
    public void recycleBitmap(Bitmap bitmap){

        //判断传递进来的bitmap是否为空，为空则返回
        if (bitmap == null) {
            return;
        }


        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public Bitmap concatHorizontal(Bitmap a,Bitmap b){
        // Width and config come from a and height from a as well, so with a 100x40 and b 60x50 the
        // result is 160x40 and b loses its bottom 10 rows; a shorter b leaves white below it.
        Bitmap result =Bitmap.createBitmap(a.getWidth() + b.getWidth(), a.getHeight(), a.getConfig());
        Canvas canvas = new Canvas(result);
        // Fills first so any area neither bitmap covers stays white rather than transparent or
        // black.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(a, 0, 0, null);
        canvas.drawBitmap(b, a.getWidth(), 0, null);
        return result;
    }

    public Bitmap concatHorizontalAlt(Bitmap a,Bitmap b){
        // Same join, but the result takes b's height and config, so it is a that gets cropped or
        // padded.
        Bitmap result =Bitmap.createBitmap(a.getWidth() + b.getWidth(), b.getHeight(), b.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(a, 0, 0, null);
        canvas.drawBitmap(b, a.getWidth(), 0, null);
        return result;
    }

    /** 尺寸完全相同时返回1，否则返回0 */
    public double sizeMatchScore(Bitmap a, Bitmap b){
        double result = 0.0d;
        // A null argument throws inside the try and still returns 0.
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            if(width==0 && y==0) {
                result=1;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 尺寸完全相同时比较灰度直方图的相关性，否则返回0 */
    public double similarityExact(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            if(width==0 && y==0) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                // 1000 bins over [0,256) makes each bin 0.256 wide; only channel 0 is counted and
                // the empty mask means the whole image.
                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                // Method 0 is correlation, which lies between -1 and 1, so a returned 0 can mean a
                // size mismatch, an exception or uncorrelated histograms.
                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();

                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 宽高相差不超过1时比较灰度直方图的相关性，否则返回0 */
    public double similarityTol1(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            // The tolerance is inclusive on each axis: 100x50 against 101x51 passes here, 100x50
            // against 102x50 does not.
            if(width<=1 && y<=1) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();
                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 宽高相差不超过2时比较灰度直方图的相关性，否则返回0 */
    public double similarityTol2(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            // Inclusive tolerance of 2 per axis; otherwise identical to similarityTol1.
            if(width<=2 && y<=2) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();

                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 宽高相差不超过3时比较灰度直方图的相关性，否则返回0 */
    public double similarityTol3(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            // Inclusive tolerance of 3 per axis.
            if(width<=3 && y<=3) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();

                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 宽高相差不超过6时比较灰度直方图的相关性，否则返回0 */
    public double similarityTol6(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            // Inclusive tolerance of 6 per axis.
            if(width<=6 && y<=6) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();

                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /** 宽高相差不超过10时比较灰度直方图的相关性，否则返回0 */
    public double similarityTol10(Bitmap a,Bitmap b){
        double result=0;
        try {

            int width = Math.abs(a.getWidth() - b.getWidth());
            int y = Math.abs(a.getHeight() - b.getHeight());
            // Inclusive tolerance of 10 per axis.
            if(width<=10 && y<=10) {
                Mat hist1 = toMat(a);
                Mat hist2 = toMat(b);
                Mat histNew1 = new Mat();
                Mat histNew2 = new Mat();

                MatOfFloat ranges = new MatOfFloat(0.0f, 256.0f);
                MatOfInt histSize = new MatOfInt(1000);

                Imgproc.calcHist(Arrays.asList(hist1),
                        new MatOfInt(0),
                        new Mat(),
                        histNew1,//hist1
                        histSize,
                        ranges);
                Imgproc.calcHist(Arrays.asList(hist2),
                        new MatOfInt(0),
                        new Mat(),
                        histNew2,//hist2
                        histSize,
                        ranges);

                double dis = Imgproc.compareHist(histNew1,
                        histNew2,
                        0);
                hist1.release();
                hist2.release();
                histNew1.release();
                histNew2.release();

                result = dis;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
