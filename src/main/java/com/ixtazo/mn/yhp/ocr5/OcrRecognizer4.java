/*
 * Cleans and segments small card-region bitmaps with OpenCV, then hands them to CardOcr for text
 * recognition. recognizeRegion and recognizeSpan are the entry points. Each binarizes its input
 * and may run cleanContours to fill watermark-like or edge-touching contours. It then runs
 * filterCards or filterCardsAlt to blank contours whose bounding boxes fail size and position
 * rules, and finally calls recognize. The thresholds depend on the mode name and on substrings of
 * the service name read once in the constructor, and several cleanContours limits scale with
 * MyApp.scale.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OcrRecognizer4 {

    /**
     * Does the region blanking, the left-edge search and the final text recognition for every
     * method below.
     */
    private CardOcr imageTool;

    /**
     * Stays empty if the constructor fails before assigning it, so then no service-specific rule
     * matches. Most checks use contains, but recognizeSpan compares with equals.
     */
    private String serviceName = "";
    /**
     * Kernel sizes passed to the native dilation. filterCards uses 3 for Fcgg Wsk services, while
     * filterCardsAlt always uses 2.
     */
    private double dilateKernel = 2;
    private double wskDilateKernel = 3;
    private double baseMargin = 0;
    private CopencvUtil copencvUtil;
    /**
     * Read only by recognizeRegion; recognizeSpan calls cleanContours regardless of this flag.
     */
    private boolean cleanEnabled = true;
    private CardRecognizer preProcess;
    private BitmapEdgeScanner edgeDetector;
    private Context context;

    /**
     * On any exception the error is logged and every service is stopped. Fields whose assignment
     * comes after the failing step keep their defaults, so later calls may find helpers still
     * null.
     */
    public OcrRecognizer4(String traindata, Context context) {
        try {
            imageTool = new CardOcr(traindata,context);
            serviceName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            copencvUtil = new CopencvUtil();
            preProcess = new CardRecognizer();
            edgeDetector = new BitmapEdgeScanner();
            if (serviceName.contains("Child_XlDdzService")) {
                this.cleanEnabled = false;
            }
            Logger.writeLog("tess init 0");


        } catch (Exception ss) {
            Logger.writeLog("tess 初始化出错:" + ss);
            ss.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }


    /**
     * Finds contours on a dilated copy and blanks the bounding box of each rejected contour in
     * bitmapcuts. Each blankRegion result feeds the next call, so the returned bitmap carries
     * every cut. bina goes to the native dilation as its last argument. Returns null only when
     * bitmap is null.
     */
    public Bitmap filterCards(Bitmap bitmap, Bitmap bitmapcuts, String mod, double bina) {
        long s1 = System.currentTimeMillis();
        if (bitmap == null) {
            return null;
        }
        Mat image = MatBitmapConverter.toMat(bitmap);
        Mat image2 = image.clone();

        if(serviceName.contains("Child_Fcgg_WskService")){
            copencvUtil.jniImageCardDilate(image2.getNativeObjAddr(),image2.getNativeObjAddr(), wskDilateKernel, bina);
        }else{
            copencvUtil.jniImageCardDilate(image2.getNativeObjAddr(),image2.getNativeObjAddr(), dilateKernel, bina);
        }

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL returns only outer contours, so holes inside a glyph are never judged on
        // their own.
        Imgproc.findContours(image2, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> it = contours.iterator();
        Rect r2;
        int c_i = 0;
        Bitmap bbk1 = bitmapcuts;

        while (it.hasNext()) {
            MatOfPoint contour = it.next();
            c_i++;
            // 对opencv的数据进行标识做处理
            Imgproc.drawContours(image, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);

            // A zero-area contour has m00 of 0, so the division yields NaN or infinity; the int
            // cast turns these into 0 or Integer.MAX_VALUE.
            int centroidY = (int) (moments.m01 / moments.m00);

            // c_i counts iterations, so this index always selects the same contour as the
            // iterator.
            r2 = Imgproc.boundingRect(contours.get(c_i - 1));

            boolean cutContour = true;
            if (mod.equals("sp")) {
                // Keep rule in "sp" mode. With image2.cols() at 120, r2.width must lie in 13..20 and r2.height
                // be at least 7.
                if (r2.width >= 13 && (r2.height) >= 7 && r2.height != image2.rows() && r2.width <= (image2.cols() / (6))) {
                    cutContour = false;
                }
                if(this.serviceName.contains("Child_Fcgg_WskService")){
                    // Wsk service also keeps narrow contours nearly as tall as the image. With
                    // image2.rows() at 30, r2.height must be 21..29.
                    if (r2.width < 10 && r2.width > 2
                            && r2.height > (image2.rows() / 1.5) && r2.height < image2.rows()) {
                        cutContour = false;
                    }
                }
                if (cutContour) {
                    bbk1 =imageTool.blankRegion(r2.x, r2.y, r2.width, r2.height, bbk1);
                }
            } else {
                // Example with 30 rows and 100 cols: a box is kept only if it is at least 7 wide
                // and 7 high, is not 30 high, has its top above row 15 and has its centroid at row
                // 7 or lower. A 12x12 box at y 18 is cut unless cols is 12 to 14.
                if (r2.width >= 7 && (r2.height) >= 7 && (r2.height) != image2.rows() &&
                        ((r2.y < (image2.rows() / 2) || image2.cols() >= 12 && image2.cols() <= 14)
                        )
                        && (centroidY >= (image2.rows() / 4))) {
                    cutContour = false;
                }
                if(this.serviceName.contains("Child_Fcgg_WskService")){
                    // Same as the sp rule above except that a width of 2 also qualifies here.
                    if (r2.width < 10 && r2.width > 1
                          && r2.height > (image2.rows() / 1.5) && r2.height < image2.rows()) {
                        cutContour = false;
                    }
                }
                if (cutContour) {
                    bbk1 = imageTool.blankRegion(r2.x, r2.y, r2.width, r2.height, bbk1);

                }
            }

        }

        // Mats and contours hold native memory, which is freed here because the garbage collector
        // does not free it promptly.
        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        image2.release();
        image.release();
        return bbk1;
    }

    /**
     * Fills rejected contours on the unmodified Mat and converts it to a new ARGB_8888 bitmap.
     * Returns null when bitmap is null, or when an Fcgg Wsk service meets an over-wide contour in
     * non-sp mode.
     */
    public Bitmap cleanContours(Bitmap bitmap, String mod) {
        long s1 = System.currentTimeMillis();
        if (bitmap == null) {
            return null;
        }
        Bitmap cleanedImage = bitmap;
        boolean is_cutContour;
        Mat image = MatBitmapConverter.toMat(bitmap);
        Mat image2 = image.clone();

        // Any Xl service, including XlDdz, is eroded natively. The others are grayed and inverted
        // so that dark strokes become the nonzero foreground that findContours traces.
        if(serviceName.contains("Child_Xl")){
            copencvUtil.jniImageCardErode(image2.getNativeObjAddr(),image2.getNativeObjAddr(), 1, 1);
         }else{
            Imgproc.cvtColor(image2, image2, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(image2, image2);
        }

         List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(image2, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> it = contours.iterator();
        Rect r2;
        int c_i = 0;
        while (it.hasNext()) {
            MatOfPoint contour = it.next();

            c_i++;
            Imgproc.moments(contour);

            r2 = Imgproc.boundingRect(contours.get(c_i - 1));
            // true 表示需要填掉该轮廓
            boolean cutContour = true;
            // Contains, not equals: any mod name holding "sp" takes this branch here, while
            // filterCards needs the exact name "sp". Since && binds tighter than ||, this reads (A
            // && B) || C || D || (E && F); with screenScale 2, any r2.width above 160 is filled.
            if (mod.contains("sp")) {
                //宽小于2高
                // 小于2 水印处理
                cutContour = r2.width < 2 && (r2.height < (image2.rows() / 2)) || r2.height < (7) || r2.width > MyApp.scale *80 || r2.x> MyApp.scale*200&&(r2.height < (image2.rows() / 1.5));
                if(serviceName.contains("Child_Fcgg_WskService")){

                    // Example: with 40 rows, a box at y 30 and 10 high touches the bottom and is
                    // cut.
                    if(r2.height+r2.y==image2.rows()){// 底部的点
                        cutContour = true;
                    }
                }else if(serviceName.contains("Child_Xymj_WskService")){
                    // Replaces the whole rule, dropping the right-side term, so Xymj keeps tall
                    // narrow contours beyond x = scale*200.
                    cutContour = r2.width < 2 && (r2.height < (image2.rows() / 2)) || r2.height < (7) || r2.width > MyApp.scale *80;
                }

            } else {
                // 宽小于2 高小于3  水印处理
                if ((r2.width >= 2 && r2.height >= (7) || r2.width <= MyApp.scale *80) && r2.width >= 2 && r2.height >= 3) {
                    cutContour = false;
                }
                if(serviceName.contains("Child_Wl_wskService")){
                        // Example with scale 1 and 44 rows: a contour whose top lies between rows
                        // 13 and 19 and that is under 20 high is cut.
                        if(r2.y>MyApp.scale * 12&&r2.y<image2.rows() / 2.2){
                            if(r2.height<MyApp.scale * 20){
                                cutContour = true;
                            }
                        }else if(r2.width>MyApp.scale * 50&&r2.height < (image2.rows() / 3)){
                            cutContour = true;
                        }
                }else if(serviceName.contains("Child_Fcgg_WskService")){
                    // Any contour wider than scale*28 aborts the scan: nothing more is filled, the
                    // Mats are still released, and the caller gets null.
                    if(r2.width>MyApp.scale * 28){
                        cleanedImage = null;
                        break;
                    }


                    if(r2.height+r2.y==image2.rows() || r2.y==0){// 底部的点

                        cutContour = true;
                    }
                }
            }

            // 贴住右边或占满整个高度的轮廓同样填掉
            if (r2.x + r2.width == bitmap.getWidth() || r2.height == bitmap.getHeight()) {
                is_cutContour = true;
            } else {
                is_cutContour = false;
            }
            if (cutContour || is_cutContour) {
                BorderCleaner.fillContour(image, contours, c_i-1);
            }
        }
        // Conversion is skipped on abort, so the null reaches the caller.
        if(cleanedImage!=null){
            cleanedImage = MatBitmapConverter.toBitmapArgb8888(image);
        }
        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        image2.release();
        image.release();

        return cleanedImage;
    }

    /**
     * Spaces are stripped from CardOcr's text. Both callers pass their mod as value.
     */
    public String recognize(Bitmap c_bitmap, String mod_name, int s_yy, int sp, int w, int value) {
        String bama = imageTool.recognizeCardAlt(c_bitmap, mod_name, s_yy, sp, w, value);
        return bama.replace(" ", "");
    }


    /**
     * Blocks smaller than 15x15 are rejected. mod chooses the filter: 1, 3 and 5 use filterCards
     * directly, 4 first blanks the top 3 rows, and any other value blanks the top 2 rows and uses
     * filterCardsAlt. Exceptions are caught and printed, leaving the result empty if it was not
     * yet assigned.
     */
    public String recognizeRegion(Bitmap c_bitmap, String mod_name, int bina, int s_yy, int sp, int w, double dilateRatio, int mod) {
        String rec_tmp = "";
        try {

            Bitmap temp_bitmap = c_bitmap;
            int i_S_width = temp_bitmap.getWidth();
            //防止检测框过小，宽高小于15
            if (i_S_width > 14 && temp_bitmap.getHeight() > 14)  {
                temp_bitmap = preProcess.binarize(temp_bitmap, bina);
                if (cleanEnabled ) {
                    temp_bitmap = cleanContours(temp_bitmap, mod_name);
                }
                Bitmap temp_bitmapcuts;
                if (mod == 1  || mod == 3) {
                    // The same bitmap is passed as both the contour source and the blanking
                    // target.
                    temp_bitmapcuts = filterCards(temp_bitmap, temp_bitmap, mod_name, dilateRatio);
                } else if (mod == 4) {
                    Bitmap nutrition_a_v = imageTool.blankRegion(0, 0, temp_bitmap.getWidth(), 3, temp_bitmap);
                    temp_bitmapcuts = filterCards(nutrition_a_v, nutrition_a_v, mod_name, dilateRatio);
                } else if (mod == 5) {
                    temp_bitmapcuts = filterCards(temp_bitmap, temp_bitmap, mod_name, dilateRatio);
                } else {
                    Bitmap nutrition_a_v = imageTool.blankRegion(0, 0, temp_bitmap.getWidth() - 1, 2, temp_bitmap);
                    temp_bitmapcuts = filterCardsAlt(nutrition_a_v, nutrition_a_v, mod_name, dilateRatio);
                }

                rec_tmp = recognize(temp_bitmapcuts, mod_name, s_yy, sp, w, mod).replace(" ", "");
                // Only the filtered result is recycled here; the rejected branch recycles the
                // caller's input instead.
                temp_bitmapcuts.recycle();
            } else {
                Log.e("OCR", "s_right=" + i_S_width + "，w=" + c_bitmap.getWidth() + "，h=" + c_bitmap.getHeight());
                c_bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rec_tmp;
    }


    /**
     * Works on the result of blankRegion with a 40x2 area at the origin. With is_fc 0 the usable
     * width comes from findLeftEdge; otherwise the full width is used. Processing continues only
     * when that width exceeds 400 and the height exceeds 20. mod 1 selects filterCards and every
     * other value selects filterCardsAlt.
     */
    public String recognizeSpan(Bitmap c_bitmap, String mod_name, int bina, int s_yy, int sp, int w, double dilateRatio, int mod, int is_fc) {
        String rec_tmp = "";
        Log.e("", "bina=" + bina);
        try {

            final int sampleRight = 40;
            //提取样本判断空间
            Bitmap check_bitmap = imageTool.blankRegion(0, 0, sampleRight, 2, c_bitmap);
            //提取样本判断是否为空
            int sp_right = 0;

            if (is_fc == 0) {
                int ROL_sum = 140;
                // Exact match, so names that only contain this text keep the threshold of 140.
                if (serviceName.equals("Child_Fcgg_WskService")) {
                    ROL_sum = 90;
                }

                sp_right = imageTool.findLeftEdge(check_bitmap, ROL_sum);//有值时返回number
            } else {
                sp_right = check_bitmap.getWidth();
            }
            // Example: with is_fc 1, a 380-wide sample fails this check and is only logged and
            // recycled, while a 420x30 sample is cropped to its full width and recognized.
            if (sp_right > 400 && check_bitmap.getHeight() > 20) {
                //拷贝出需要的区域
                Bitmap check_bitmap_feng = edgeDetector.cropRect(check_bitmap, 0, 0, sp_right, check_bitmap.getHeight());
                check_bitmap_feng = cleanContours(preProcess.binarize(check_bitmap_feng, bina), mod_name);
                Bitmap temp_bitmapcuts;
                if(mod==1) {
                    temp_bitmapcuts = filterCards(check_bitmap_feng, check_bitmap_feng, mod_name, dilateRatio);
                }else {
                    temp_bitmapcuts = filterCardsAlt(check_bitmap_feng, check_bitmap_feng, mod_name, dilateRatio);

                }

                rec_tmp = recognize(temp_bitmapcuts, mod_name, s_yy, sp, w, mod).replace(" ", "");

                temp_bitmapcuts.recycle();
            } else {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + check_bitmap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + check_bitmap.getWidth());
                check_bitmap.recycle();
            }
        } catch (
                Exception ss)

        {
            ss.printStackTrace();
        }

        return rec_tmp;
    }


    /**
     * Differs from filterCards in ignoring both the mode name and the service. It always dilates
     * with dilateKernel and applies one keep rule to every contour.
     */
    public Bitmap filterCardsAlt(Bitmap bitmap, Bitmap bitmapcuts, String mod, double bina) {
        long s1 = System.currentTimeMillis();
        if (bitmap == null) {
            return null;
        }
        Mat image = MatBitmapConverter.toMat(bitmap);
        Mat image2 = image.clone();

        copencvUtil.jniImageCardDilate(image2.getNativeObjAddr(),image2.getNativeObjAddr(), dilateKernel, bina);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(image2, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> it = contours.iterator();
        Rect r2;
        int c_i = 0;
        Bitmap bbk1 = bitmapcuts;
        while (it.hasNext()) {
            MatOfPoint contour = it.next();
            c_i++;
            //对opencv的数据进行标识做处理
            Imgproc.drawContours(image, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            double m00 = moments.m00;

            r2 = Imgproc.boundingRect(contours.get(c_i - 1));

            boolean cutContour = true;

                // 足够宽且足够高、不是矮窄的小块、也不占满整个高度的轮廓保留
                if (r2.width >= 4 && !(r2.height < (image2.rows() / 3.5)) && !(r2.height < (image2.rows() / 2) && r2.width < 7) && r2.height != image2.rows()) {
                    cutContour = false;
                }


                // Blanked regions chain through bbk1 as in filterCards, so the result holds every
                // cut.
                if (cutContour) {
                    bbk1 = imageTool.blankRegion(r2.x, r2.y, r2.width, r2.height, bbk1);
                }

            }

        return bbk1;

    }




}
