/*
 * Cleans bitmaps of unwanted marks by tracing the outer contours of non-white shapes and painting
 * selected ones white. Each method follows the same path. It converts the bitmap to a Mat, inverts
 * a grayscale clone so ink becomes foreground, and tests each contour's bounding box against
 * thresholds built from MyApp.scale, the arguments and the image size. Matches are filled through
 * fillContour or whitened through whitenRect. Boxes are measured on the clone, mat1, so erasing
 * one contour never changes which others are found or how large they are.
 */
package com.ixtazo.mn.yhp.image.crop;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BorderCleaner {
    /**
     * Returns a mutable ARGB_8888 copy with the box from (startX, startY), width by height, set to
     * white; the input bitmap is only read. Coordinates outside the bitmap are skipped, so a box
     * at startX = -3 with width 10 whitens only columns 0 to 6.
     */
    public static Bitmap whitenRect(int startX, int startY, int width, int height, Bitmap mBitmap) {
        Bitmap whiterectBitmap = null;
        int x = 0;
        int y = 0;
        try {
            whiterectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            for (x = startX; x < startX + width; x++) {
                for (y = startY; y < startY + height; y++) {
                    // The per-pixel bounds check lets callers pass boxes that run past any edge
                    // without raising.
                    if ((y >= 0 && y < mBitmap.getHeight()) && (x >= 0 && x < mBitmap.getWidth()))
                        whiterectBitmap.setPixel(x, y, Color.WHITE);
                }
            }
        } catch (Exception e) {
            // If an exception escapes the loops, this logs the bitmap size, the requested box, the
            // exception and the last x, y reached. The method then returns the copy as far as it
            // got, or null if the copy itself failed.
            Log.e("超出边界", mBitmap.getHeight() + "," + mBitmap.getWidth() + "-" + startX + "," + startY + "," + width + "," + height + "-" + e + "-" + x + "," + y);

        }
        return whiterectBitmap;
    }

    /**
     * 擦除过宽、过扁、过小或贴边的轮廓；轮廓全部被擦除时返回 null
     */

    public static Bitmap eraseNoise(Bitmap mBitmap, int x, int y) {
        long start = System.currentTimeMillis();

        // A null bitmap returns null before any OpenCV work.
        if (mBitmap == null) return null;

        // mat is the image that gets painted and converted back; mat1 is a separate clone used
        // only for detection.
        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        // After inversion, every pixel that is not pure white is non-zero, and findContours treats
        // any non-zero pixel as foreground.
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_EXTERNAL lists only outermost contours, so filling one also whitens everything
        // enclosed by it.
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // sum is a 1-based count of contours seen and doubles as index + 1; delsum counts the ones
        // erased.
        int sum = 0, delsum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            // contours.get(sum - 1) is the same contour as the loop variable.
            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            boolean isPic = false;
            {

                // With scale 1, a 100×20 box matches x1 and x2, while a 40×20 box matches only x2
                // because 40 > 36.
                boolean x1=rect.width > 80 * MyApp.scale;
                boolean x2=rect.width > rect.height * 1.8;
                boolean x3=rect.width == mBitmap.getWidth() || rect.height == mBitmap.getHeight();
                // x3 catches boxes spanning the full width or height; x4 catches slivers narrower
                // than 2 or shorter than 5 pixels.
                boolean x4=rect.width < 2 || rect.height < 5;

                if (x1 || x2
                        || x3
                        || x4
                ) {
                    isPic = true;
                }
            }
            boolean isMargin = false;
            {

                // m1 matches contours touching the top edge; m2 matches those whose box ends
                // exactly at the right edge.
                boolean m1= rect.y == 0;
                boolean m2= rect.x + rect.width == mat1.cols();
                // With mat1.cols() at 500 and scale 1, x must exceed both 200 and 100, and the height
                // must also be under mat1.rows() / 1.8.
                boolean m3= rect.x > mat1.cols() / 2.5 && rect.x > 100 * MyApp.scale && rect.height < mat1.rows() / 1.8;
                if (m1
                        || m2
                        || m3
                ) {
                    isMargin = true;
                }
            }
            boolean isDelete = isPic
                    || isMargin;

            if (isDelete) {
                // Filling happens on mat, not mat1, so later bounding boxes still come from the
                // unmodified image.
                fillContour(mat, contours, sum - 1);
                delsum++;

            }

        }
        // The result is null when every contour was erased, and also when none was found, since 0
        // - 0 is not above zero.
        if (sum - delsum > 0) {
            if (mBitmap != null) {
                return MatBitmapConverter.toBitmapArgb8888(mat);
            } else {
                return mBitmap;
            }
        } else {
            return null;
        }
    }

    /**
     * 擦除边框线等干扰轮廓；y 为高度阈值（小于 1 时按 x 取默认值），z=1 时按 x 追加擦除规则；
     * 轮廓全部被擦除时返回 null
     */
    public static Bitmap eraseMarginLines(Bitmap mBitmap, int x, int y, int z) {
        long start = System.currentTimeMillis();
        if (mBitmap == null) return null;

        // Only a y below 1 is replaced. For example, y = 0 with x = 2 becomes 20, and later
        // comparisons use y * MyApp.scale.
        if (y < 1) {
            if (x == 1) {
                y = 6;
            } else {
                y = 20;
            }
        }

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int sum = 0, delsum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);
            boolean isPic = false;
            {
                // Because && binds tighter than ||, each edge test carries its own size limit. A
                // top-touching contour needs height under half the rows, and a right-edge contour
                // needs width under 6.
                if (rect.width > 80 * MyApp.scale
                                || rect.width > rect.height * 1.8
                                || rect.width == mBitmap.getWidth() || rect.height == mBitmap.getHeight()
                                || rect.width < 2 || rect.height < 5
                                || rect.y == 0&&rect.height < mat1.rows()/2
                                || rect.x + rect.width == mat1.cols()&&rect.width<6
                ) {
                    isPic = true;
                }
            }
            boolean isMargin = false;
            {

                boolean m1= rect.y + rect.height == mat1.rows();
                boolean m2= rect.height > mat1.rows()*0.97 && rect.width < 10 * MyApp.scale;
                // mat1.rows() / 6 uses integer division. With 120 rows, a bottom-touching contour
                // 19 high is erased and one 20 high is not.
                boolean m3= rect.height < mat1.rows() / 6;
                // A contour touching the bottom only counts when it is also nearly full height and
                // narrow, or shorter than mat1.rows() / 6.
                if (
                        m1
                                && (m2
                                || m3)
                ) {
                    isMargin = true;
                }
            }
            boolean isDelete = isPic
                    || isMargin;

            // The extra rules run only when z is 1 and only on contours the base rules kept, so
            // they can add deletions but never cancel one.
            if (z == 1 && !isDelete) {
                {
                    if (x == 1) {
                        // With x = 1 and y = 6 at scale 1, any contour under 6 pixels high is
                        // erased. So is a contour touching the bottom under 5, or touching the top
                        // under 10.
                        isDelete = (rect.width < 2 && rect.height < mat1.rows() / 2) ||
                                rect.height < 5 ||
                                (rect.y == 0 && rect.height < 10 * MyApp.scale) ||//上边界
                                (rect.y + rect.height == mBitmap.getHeight() && rect.height < 5 * MyApp.scale) ||//下边界
                                rect.height < y * MyApp.scale;

                    } else {
                        // With 160 rows, a contour is erased if it is under 100 high, or if it
                        // starts below row 72.7.
                        isDelete = rect.height < mat1.rows() / 1.6 || rect.height < y * MyApp.scale ||
                                rect.y > mat1.rows() / 2.2;
                    }
                }

            }

            if (isDelete) {
                fillContour(mat, contours, sum - 1);
                delsum++;

            }

        }
        // As in eraseNoise, the result is null when no contour survives, including an image with
        // no contours.
        if (sum - delsum > 0) {
            if (mBitmap != null) {
                return MatBitmapConverter.toBitmapArgb8888(mat);
            } else {
                return mBitmap;
            }
        } else {
            return null;
        }
    }


    /**
     * 标签含 Child_Lqxx_Ddz 时，若存在较宽且与图片等高的轮廓则返回 null，否则返回原图
     */
    public static Bitmap filterByLabel(Bitmap mBitmap, int x, int y, String label) {
        long start = System.currentTimeMillis();
        if (mBitmap == null) return null;

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        int sum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            boolean isDelete = false;
            // Without the substring, every contour is still measured, but the input is returned as
            // is.
            if (label.contains("Child_Lqxx_Ddz")) {
                Log.e("yx="+label,"h="+rect.height+",w="+rect.width+",x="+rect.x+",H="+mat1.rows());
                // A contour matches only if it spans the full mat1.rows() height and is wider than 80
                // * MyApp.scale.
                isDelete = rect.width > 80 * MyApp.scale
                        && rect.height == mat1.rows()
                ;
            }
            // The first contour that is wider than 80 * MyApp.scale and exactly full height ends
            // the scan with null; later contours are not examined.
            if (isDelete) {
                return null;
            }

        }
        // The same bitmap object that was passed in is returned, not a copy.
        return mBitmap;
    }

    /**
     * 擦除高度不足图片五分之一或宽度不超过阈值的轮廓；c1 为宽度阈值，filename 含 sp 时阈值加宽
     */
    public static Bitmap eraseShortContours(Bitmap mBitmap, String filename, int c2, int c1) {
        long start = System.currentTimeMillis();
        if (mBitmap == null) return null;

        // The cast truncates toward zero. When filename contains "sp", another truncated 2 *
        // MyApp.scale is added.
        int c = (int) (c1 * MyApp.scale);
        if (filename.contains("sp")) {
            c += (int) (2 * MyApp.scale);
        }
        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();

        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        int sum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            // rows / 5 is integer division. With c1 = 3, scale 2 and no "sp", c is 6, and a
            // contour is erased when its width is at most 12 or its height is below rows / 5.
            if (rect.height < mat1.rows() / 5 || rect.width <= c * MyApp.scale)
            {
                fillContour(mat, contours, sum - 1);
            }
        }

        // Unlike eraseNoise, this returns the converted bitmap even when every contour was erased,
        // so a blank result is possible.
        if (mBitmap != null) {
            return MatBitmapConverter.toBitmapArgb8888(mat);
        } else {
            return mBitmap;
        }

    }

    /**
     * Fills the contour at 0-based index sum, including its interior, with opaque white directly
     * on mat. It returns the same Mat so calls can be chained, and callers pass sum - 1 from their
     * 1-based counter.
     */
    public static Mat fillContour(Mat mat, List<MatOfPoint> contours, int sum) {
        Imgproc.drawContours(mat,//待填区域图像
                contours,//使用点集
                sum,//使用点集的索引
                new Scalar(255, 255, 255, 255),
                Core.FILLED);
        return mat;
    }

    /**
     * 擦除位于右侧、高度较小且触及底边（或与图片等高）的轮廓
     */

    public static Bitmap eraseEdgeLines(Bitmap mBitmap, int x, int y) {
        long start = System.currentTimeMillis();

        if (mBitmap == null) return null;

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int sum = 0, delsum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            boolean isPic = false;
            {
                // With 900 columns and 150 rows, a contour must start past column 500, be under
                // 100 high, and touch the bottom or span the bitmap height.
                boolean isMargin = false;
                {

                    // A contour matches when it starts past mat1.cols() / 1.8, is shorter than
                    // mat1.rows() / 1.5, and touches the bottom or spans the bitmap height.
                    if (rect.x > mat1.cols() / 1.8
                            && rect.height < mat1.rows()/1.5
                            && (rect.y + rect.height == mat1.rows() || rect.height == mBitmap.getHeight())
                    ) {
                        isMargin = true;
                    }
                }
                isPic = isPic
                        || isMargin;
            }
            if (isPic) {
                fillContour(mat, contours, sum - 1);
                delsum++;

            }

        }
        // When no contour survives, or none was found, the unmodified input is returned rather
        // than null, discarding the erasures made on mat.
        if (sum - delsum > 0 && mBitmap != null) {
            return MatBitmapConverter.toBitmapArgb8888(mat);
        } else {
            return mBitmap;
        }
    }

    /**
     * 擦除触及底边的轮廓：较宽的只擦除其右侧宽 z 的一条，较窄的在 x=1 时整体擦除
     */

    public static Bitmap eraseBottomLines(Bitmap mBitmap, int x, int y, int z) {
        long start = System.currentTimeMillis();

        if (mBitmap == null) return null;

        // z is scaled here once, so the strip width below is in device-scaled pixels.
        z = (int) (z * MyApp.scale);

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int sum = 0;
        for (MatOfPoint contour : contours) {
            sum++;
            Imgproc.moments(contour);
            Rect rect = Imgproc.boundingRect(contours.get(sum - 1));

            {
                boolean isMargin = false;
                {

                    // Only contours whose box ends exactly at the last row count.
                    if (rect.y + rect.height == mat1.rows()
                    ) {
                        isMargin = true;
                    }
                }
                boolean isSpace = false;
                {
                    // Bottom contours wider than 10 * MyApp.scale lose only a strip; narrower ones
                    // are handled by the x branch.
                    if(rect.width > 10 * MyApp.scale){
                        isSpace=true;
                    }
                }
                if (isMargin) {
                    if(isSpace){
                    // With rect.x 40, width 30 and z 4, columns 66 to 70 are whitened, one column
                    // past the box's right edge. Each call copies the bitmap again, while boxes
                    // still come from the original mat.
                    mBitmap = whitenRect(rect.x + rect.width - z, rect.y, 1 + z, rect.height, mBitmap);}
                    else if(x==1){
                        // Narrow bottom contours are whitened whole only when x is 1; otherwise
                        // they stay.
                        mBitmap = whitenRect(rect.x, rect.y, rect.width, rect.height, mBitmap);
                    }
                }
            }
        }
        // If nothing matched, this is the input object itself.
        return mBitmap;
    }

    /**
     * 擦除触及底边（或与图片等高）的轮廓，以及高度小于 y、宽度大于 z 的轮廓
     */
    public static Bitmap eraseHeaderLines(Bitmap mBitmap, int x, int y, int z) {
        long start = System.currentTimeMillis();
        if (mBitmap == null) return null;

        Mat mat = MatBitmapConverter.toMat(mBitmap);
        Mat mat1 = mat.clone();


        Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat1, mat1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mat1, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int sum = 0, delsum = 0;
        for (MatOfPoint contour : contours) {
            sum++;

            MatOfPoint points = contours.get(sum - 1);
            Rect rect = Imgproc.boundingRect(points);

            boolean isPic = false;
            {
                boolean isMargin = false;
                {

                    // With y = 8, z = 50 and scale 1, a contour 6 high and 60 wide is erased even
                    // when it does not touch the bottom.
                    if ((rect.y + rect.height == mat1.rows() || rect.height == mBitmap.getHeight())
                            || (rect.height < y * MyApp.scale
                            && rect.width > z * MyApp.scale)
                    ) {
                        isMargin = true;
                    }
                }
                isPic = isPic
                        || isMargin;
            }
            if (isPic) {
                fillContour(mat, contours, sum - 1);
                delsum++;

            }

        }
        // The same survivor rule as eraseEdgeLines applies: if none survive, the unmodified input
        // is returned.
        if (sum - delsum > 0 && mBitmap != null) {
            return MatBitmapConverter.toBitmapArgb8888(mat);
        } else {
            return mBitmap;
        }
    }

}
