/*
 * Cleans a cropped card image for OCR and returns the recognized text with spaces removed. The
 * entry points are recognizeRegion and recognizeSpacedRegion. Each binarizes the image with
 * CardRecognizer, may run an erode-and-filter pass, runs one contour-filter pass chosen by mode,
 * and hands the result to CardOcr.recognizeCardAlt. The filter passes trace outer contours with
 * OpenCV, test each bounding rectangle against size and position rules, and erase failing
 * rectangles through CardOcr.blankRegion. serviceName is read once in the constructor and selects
 * per-service variants such as the dilation size, the erosion step and the left-edge threshold.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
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

/**
 * OCR工具类：处理Tess分割矩形轮廓
 */
public class DdzOcrProcessor {

    /**
     * Simple name of the Context, compared with contains() throughout to pick per-service
     * variants; it stays empty if the constructor throws before reading it.
     */
    private String serviceName = "";                                    // 当前运行的任务服务名
    /**
     * 图片边框形态变换（膨胀）的大小
     * */
    private double dilateSize = 2;
    /**
     * Only filterContours uses this, and only when serviceName contains Child_BfDdzsrService;
     * every other dilation in this class passes dilateSize, which is 2.
     */
    private double dilateSizeBf = 3;                                    // Child_BfDdzsrService任务单独设置的边框扩大化大小
    private double threshold = 0;

    private CopencvUtil opencvUtil;                                     // OpenCV工具类
    private CardRecognizer preprocessor;                    // 图像二值化工具类
    private BitmapEdgeScanner slicer;                           // 图片裁剪工具类
    /**
     * Every erase and the final recognition go through this object via blankRegion, findLeftEdge
     * and recognizeCardAlt.
     */
    private CardOcr tessEngine;                                             // 图像识别工具
    /**
     * Only recognizeRegion checks this flag; recognizeSpacedRegion always runs its erode pass.
     */
    private boolean preprocessEnabled = true;                   // 控制器：是否启动图片预处理
    private Context context;

    /**
     * Any exception from building CardOcr or the helpers is logged and stops all services through
     * ServiceStopper2; assignments after the failing step do not run, so those fields stay null.
     */
    public DdzOcrProcessor(String proj_dir, Context ctx){
        try{
            tessEngine = new CardOcr(proj_dir,ctx);                                                                 // 封装好的TESS操作类

            serviceName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;

            opencvUtil = new CopencvUtil();
            preprocessor = new CardRecognizer();
            slicer = new BitmapEdgeScanner();

            // 小轮询不做预处理
            if(serviceName.contains("Child_XlDdzService")) {
                // This test matches Child_XlDdzService, while the erode passes test the shorter
                // Child_Xl, which also matches any other name containing it.
                preprocessEnabled = false;
            }

            Logger.writeLog("tess init 0");
        } catch(Exception e){
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);                   // 初始化失败，停止一切服务
        }
    }

    /**
     * 对Tess初步分割的轮廓，进行轮廓判定并抹去，再次进行分割
     * @param bitmap:	输入图片
     * @param newBitmap：抹去多余轮廓的图片
     * @param identify：任务类型
     * @param minWidthThreshold 形态变换参数
     * @return 抹去多余轮廓后的图片
     */
    public Bitmap filterContours(Bitmap bitmap,Bitmap newBitmap, String identify, double minWidthThreshold){
        long stTime = System.currentTimeMillis();

        if(bitmap == null)
            return null;

        // tmp keeps the undilated pixels; only the clone is dilated, in place, since the native
        // call gets the same address as source and destination.
        Mat tmp = MatBitmapConverter.toMat(bitmap);
        Mat dilated = tmp.clone();
        // 区分边框扩大化的大小
        if(serviceName.contains("Child_BfDdzsrService")) {
            // minWidthThreshold is the orientation argument of the callers, passed straight to the
            // native dilation.
            opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSizeBf, minWidthThreshold);
        } else{
            // 形态变化原始图片
            opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSize, minWidthThreshold);
        }

        //在图片中寻找轮廓
        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        // RETR_EXTERNAL keeps only outer contours, so holes inside a glyph are not tested on their
        // own; contours come from the dilated copy while erasing happens on newBitmap.
        Imgproc.findContours(dilated, result, hi, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> item=result.iterator();

        // Each erase is applied to the result of the previous one, so erasures accumulate; both
        // callers pass the same bitmap as bitmap and newBitmap.
        Bitmap dstBitmap = newBitmap;
        int index=0;
        while(item.hasNext()) {
            MatOfPoint goal=item.next();
            // index-1 is the position of goal in result, so boundingRect below measures the
            // current contour.
            index++;
            boolean yes = false;
            Imgproc.drawContours(tmp, result, -1, new Scalar(0, 255, 0), 1);  //第四个参数是轮廓颜色，第五个是轮廓线条宽度

            Moments moments = Imgproc.moments(goal);

            double m00 = moments.m00;
            // The int cast truncates: 30/8 gives 3. A zero m00 produces Integer.MAX_VALUE, or 0
            // when the numerator is also 0.
            int centroidY =(int) (moments.m01/m00);
            Rect cfRect = Imgproc.boundingRect(result.get(index-1));

            // sp任务：不满足尺寸条件的轮廓被抹去
            if(identify.equals("sp")){
                // "sp" is matched exactly. The contour is blanked if cfRect.width < 13, cfRect.height < 7,
                // cfRect.height equals dilated.rows(), or cfRect.width exceeds dilated.cols()/6. With dilated.cols()
                // of 120 that last limit is 20.
                boolean bb = (cfRect.width < 13) || (cfRect.height < 7)
                        || (cfRect.height == dilated.rows()) || (cfRect.width > dilated.cols()/6);
                // Example with dilated.cols()=120: a contour 25 wide and 10 tall is erased because
                // 25 > 20, while one 15 wide and 10 tall is kept unless dilated is exactly 10 rows
                // tall.
                if(bb){
                    dstBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y,
                            cfRect.width, cfRect.height, dstBitmap);		// 抹去原来的图片
                }else
                    continue;
            }
            else{
                // 满足其一即抹去轮廓
                boolean bb = (cfRect.width < 7) || (cfRect.height < 7)
                        || (cfRect.height == dilated.rows())
                        || ((cfRect.y >= (dilated.rows()/2)) && ((dilated.cols() < 12) || (dilated.cols() > 14)));
                // Any listed hit, or centroidY below dilated.rows()/4, blanks the contour.
                if (bb || (centroidY<dilated.rows()/4)) yes = true;

                // Child_BfDdzsr任务：高度小于13的轮廓同样抹去
                if(!yes && serviceName.contains("Child_BfDdzsr")) {
                    // This can only add erasures: a contour that passed every general rule but is
                    // under 13 tall, such as 20 by 12, is still erased for Child_BfDdzsr services.
                    if (cfRect.height < 13)
                        yes = true;
                }

                if(yes){
                    dstBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height, dstBitmap);		// 抹去原来的图片
                }
            }
        }

        return dstBitmap;
    }

    /**
     * 对处理好的图片，进行腐蚀操作，并去除无效部分
     * @param bitmap_source:原图片
     * @param identify: 任务类型
     * @return 抹去无效轮廓后的图片
     */
    public Bitmap erodeAndFilter(Bitmap bitmap_source, String identify) {
        long stTime = System.currentTimeMillis();

        if(bitmap_source == null)
            return null;

        // 1.区分使用jniImageCardErode操作的轮询
        Mat img_source = MatBitmapConverter.toMat(bitmap_source);
        // This copy is eroded natively for Child_Xl services and otherwise converted to grayscale
        // and inverted; no dilation happens here.
        Mat dilated = img_source.clone();
        if(serviceName.contains("Child_Xl")){
            // 小轮询的白边缩小
            opencvUtil.jniImageCardErode(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), 1, 1);
        }
        else {
            Imgproc.cvtColor(dilated, dilated, Imgproc.COLOR_BGR2GRAY);
            // findContours traces non-zero pixels, so the inversion makes dark pixels the
            // foreground that gets traced.
            Core.bitwise_not(dilated, dilated);
        }

        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(dilated, result, hi, Imgproc.RETR_EXTERNAL,   //寻找轮廓
                Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> item=result.iterator();
        /**
         * a/b判断轮廓的标志，命中一个标准就执行抹除操作
         */
        Bitmap tmpBitmap = bitmap_source;
        int index = 0;
        while(item.hasNext()) {
            boolean a, b;
            MatOfPoint goal=item.next();
            index++;
            Imgproc.moments(goal);
            //获取此轮廓的外接矩形坐标
            Rect cfRect = Imgproc.boundingRect(result.get(index-1));

            // 2.判定轮廓的规则，属于"ab"其一，需要做抹除操作
            if(identify.contains("sp")){
                // The wide-contour limit is 120 times MyApp.screenScale for "sp" and 80 times for
                // other identifiers. With dilated.rows()=64 and a scale of 1, an "sp" contour wider
                // than 120 with cfRect.height under 40 is blanked.
                a = (cfRect.width < 2 || cfRect.height < 3)
                        || ((cfRect.width < 2 || cfRect.height < dilated.rows()/1.6) && (cfRect.width > 120.0*MyApp.scale));
            } else{
                // Example for identifiers without sp, such as the "out" passed by recognizeRegion:
                // with dilated.rows()=64 and MyApp.scale of 1, a contour 90 wide and 30 tall is
                // erased because 30 < 40 and 90 > 80, while one at least 2 wide, 3 tall and no
                // wider than 80 is left to the edge test.
                a = (cfRect.width < 2 || cfRect.height < 3);
                if (a || ((cfRect.width < 2 || cfRect.height < dilated.rows()/1.6) && (cfRect.width > 80.0*MyApp.scale)))
                    a = true;
            }

            // 3.处理冗余边界轮廓
            b = (cfRect.x + cfRect.width) == tmpBitmap.getWidth() || (cfRect.height == tmpBitmap.getHeight());

            // 4.对命中"ab"其一，或同时命中的，进行轮廓抹除操作
            if (a||b) {
                // b marks contours that reach the right edge or span the full height: with a
                // 200-wide bitmap, a rectangle at x=185 and 15 wide ends at 200 and is erased.
                Log.e("擦拭，aa="+a+"，bb="+b,
                        "w=" + cfRect.width + ",h=" + cfRect.height);
                // Each erase receives a mutable copy of the current bitmap, so bitmap_source
                // itself is never handed to blankRegion, and the edge test measures the latest
                // copy.
                tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height,
                        tmpBitmap.copy(tmpBitmap.getConfig(), true));		// 抹去原来的图片
            }
        }

        return tmpBitmap;
    }

    /**
     * 根据任务类型，对裁剪后的图片，调用opencv执行预处理，掩盖错误的轮廓区域
     * 同时，调用tess识别每个子区域，并返回字符串
     * @param task 任务标识
     * @param threshold 二值化阈值
     * @param s_right the x-coordinate of the right of a ROI to cut
     * @param p_top the y-coordinate of the top of a ROI to cut
     * @param p_right	the x-coordinate of the right of a ROI to cut
     * @return 识别结果，出错时为空串
     */
    public String recognizeRegion(Bitmap imgCard, String task, int threshold, int s_right, int p_top,
                                  int p_right, double orientation, int mode) {
        // Stays empty when the image is 14 pixels or less in either dimension or when a step
        // before recognition throws.
        String text = "";

        try {
            int width = imgCard.getWidth();
            Bitmap newBitmap;
            // Small images are not recognized; newBitmap is set to imgCard, so the later recycle
            // call applies to the caller's bitmap.
            if (width <= 14 || imgCard.getHeight() <= 14) {
                Log.e("OCR", "s_right=" + width + "，w=" + imgCard.getWidth() + "，h=" + imgCard.getHeight());
                newBitmap = imgCard;
            }
            else {
                // 图片二值化
                Bitmap preImg = preprocessor.binarize(imgCard, threshold);

                // 图片预处理
                if(preprocessEnabled){
                    // 腐蚀并掩盖无效区域
                    preImg = erodeAndFilter(preImg, "out");
                }

                Bitmap blanked;
                // Mode selects the contour pass: 1, 3 and 5 filter preImg directly, 4 first erases
                // the top 3 rows across the full width, and any other value erases the top 2 rows
                // over width-1 columns and uses filterContoursDilated.
                switch(mode){
                    case 1:
                    case 3:
                    case 5:
                        // preImg is both the image searched for contours and the bitmap erased.
                        newBitmap = filterContours(preImg, preImg, task, orientation);
                        break;
                    // 先掩盖顶部边缘
                    case 4:
                        blanked = tessEngine.blankRegion(0, 0, preImg.getWidth(), 3, preImg);
                        newBitmap = filterContours(blanked, blanked, task, orientation);
                        break;
                    // 先掩盖顶部边缘
                    default:
                        blanked = tessEngine.blankRegion(0, 0, preImg.getWidth()-1, 2, preImg);
                        newBitmap = filterContoursDilated(blanked, blanked, task, orientation);
                }

                // The three ROI values are forwarded unchanged, in the order s_right, p_top,
                // p_right, followed by mode; spaces in the returned text are removed.
                text = tessEngine.recognizeCardAlt(newBitmap, task, s_right, p_top, p_right, mode).replace(" ", "");
            }
            // Recycles whichever bitmap newBitmap ended at: the filtered result, or imgCard in the
            // small-image branch.
            newBitmap.recycle();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return text;
    }

    /**
     * 根据任务类型，对裁剪后的图片，调用opencv执行预处理，掩盖错误的轮廓区域
     * 同时，调用tess识别每个子区域，并返回字符串
     * @param task 任务标识
     * @param threshold 二值化阈值
     * @param s_right the x-coordinate of the right of a ROI to cut
     * @param p_top the y-coordinate of the top of a ROI to cut
     * @param p_right	the x-coordinate of the right of a ROI to cut
     * @return 识别结果，出错时为空串
     */
    public String recognizeSpacedRegion(Bitmap imgCard, String task, int threshold, int s_right, int p_top,
                                        int p_right, double orientation, int mode, int edge_choose) {
        String txt = "";
        Log.e("","bina="+threshold);
        // try catch避免裁剪出问题，导致整个程序被关闭
        try {
            // 对左上角区域做抹除处理
            Bitmap newBitmap = tessEngine.blankRegion(0, 0, 40, 2, imgCard);

            int width;
            // With edge_choose 0 the crop width comes from findLeftEdge; any other value keeps the
            // full image width.
            if(edge_choose == 0) {
                // Services whose name contains Child_Bf use threshold 100, all others 140.
                int thre = serviceName.contains("Child_Bf") ? 100 : 140;
                width = tessEngine.findLeftEdge(newBitmap, thre);
            }
            else width = newBitmap.getWidth();
            // The crop needs more than 400 columns and the image more than 20 rows; otherwise the
            // failure is logged and txt stays empty. Example: findLeftEdge returning 380 fails
            // even on an 800-wide image.
            if (width <= 400 || newBitmap.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + width + "，ImgW=" + newBitmap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + width + "，ImgW=" + newBitmap.getWidth());
            }
            else{
                // Keeps columns 0 to width of the top-left-blanked image at full height.
                Bitmap bitmap = slicer.cropRect(newBitmap, 0, 0, width, newBitmap.getHeight());
                // 图片二值化
                Bitmap preImg = preprocessor.binarize(bitmap, threshold);

                // 腐蚀并掩盖无效区域
                preImg = erodeAndFilterPlain(preImg, task);

                // Only mode 1 uses filterContours here; every other mode, including 3, 4 and 5,
                // goes to filterContoursDilated without the top-row erasing that recognizeRegion
                // applies.
                switch(mode){
                    case 1:
                        newBitmap = filterContours(preImg, preImg, task, orientation);
                        break;
                    default:
                        newBitmap = filterContoursDilated(preImg, preImg, task, orientation);
                }

                txt = tessEngine.recognizeCardAlt(newBitmap, task, s_right, p_top, p_right, mode).replace(" ", "");
            }
            // In the size-check failure branch this recycles the top-left-blanked image that
            // blankRegion returned for imgCard.
            newBitmap.recycle();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return txt;
    }


    /**
     * 对Tess初步分割的轮廓，进行轮廓判定并抹去
     * @param bitmap:	输入图片
     * @param newBitmap：抹去多余轮廓的图片
     * @param identify：任务类型
     * @param minWidthThreshold 形态变换参数
     * @return 抹去多余轮廓后的图片
     */
    public Bitmap filterContoursDilated(Bitmap bitmap,Bitmap newBitmap, String identify, double minWidthThreshold){

        long stTime = System.currentTimeMillis();

        if(bitmap == null)
            return null;

        Mat source = MatBitmapConverter.toMat(bitmap);
        Mat dilated = source.clone();
        // Unlike filterContours, the dilation size here is always dilateSize, with no
        // Child_BfDdzsrService variant.
        opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSize, minWidthThreshold);

        //在图片中寻找轮廓
        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(dilated, result, hi, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> item=result.iterator();

        // Erasures accumulate on newBitmap in contour order, as in filterContours.
        Bitmap tmpBitmap = newBitmap;
        int mask = 0;
        while(item.hasNext()) {

            MatOfPoint goal=item.next();
            mask++;
            Imgproc.drawContours(source, result, -1, new Scalar(0, 255, 0), 1);

            Moments moments = Imgproc.moments(goal);

            double m01 = moments.m01;
            double m00 = moments.m00;
            Rect cfRect = Imgproc.boundingRect(result.get(mask-1));

            // 轮廓的判定条件 :: aa(小) or bb(矮且窄) or cc(满高)
            boolean aa = (cfRect.width < 4) || (cfRect.height < (dilated.rows()/3.5));
            // rows()/3.5 is a double division but rows()/2 is an integer one. Example with
            // dilated.rows()=35: the limits are 10 and 17, so a contour 5 wide and 15 tall passes
            // aa but is erased by bb since 15 < 17 and 5 < 7.
            boolean bb = (cfRect.height < (dilated.rows()/2)) && (cfRect.width < 7);
            // A contour spanning every row is erased as well, whatever its width.
            boolean cc = (cfRect.height == dilated.rows());

            if (aa || bb || cc) {			// 满足其一即可
                tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height, tmpBitmap);
            }
        }

        return tmpBitmap;
    }

    /**
     * 对处理好的图片，进行腐蚀操作，并去除无效部分
     * @param bitmap_source:原图片
     * @param identify: 任务类型
     * @return 抹去无效轮廓后的图片
     */
    public Bitmap erodeAndFilterPlain(Bitmap bitmap_source, String identify) {
        long stTime = System.currentTimeMillis();

        if(bitmap_source == null)
            return null;

        // 1.区分使用jniImageCardErode操作的轮询
        Mat img_source = MatBitmapConverter.toMat(bitmap_source);
        Mat dilated = img_source.clone();
        // Same preparation as erodeAndFilter: native erosion for Child_Xl services, grayscale
        // inversion otherwise. recognizeSpacedRegion calls this even for Child_XlDdzService, where
        // recognizeRegion skips erosion.
        if(serviceName.contains("Child_Xl")){
            // 小轮询的白边缩小
            opencvUtil.jniImageCardErode(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), 1, 1);
        }
        else {
            Imgproc.cvtColor(dilated, dilated, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(dilated, dilated);
        }

        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(dilated, result, hi, Imgproc.RETR_EXTERNAL,   //寻找轮廓
                Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> item=result.iterator();
        /**
         * a/b判断轮廓的标志，命中一个标准就执行抹除操作
         */
        Bitmap tmpBitmap = bitmap_source;
        int index = 0;
        while(item.hasNext()) {
            boolean a, b;
            MatOfPoint goal=item.next();
            index++;
            Imgproc.moments(goal);
            //获取此轮廓的外接矩形坐标
            Rect cfRect = Imgproc.boundingRect(result.get(index-1));

            // 2.判定轮廓的规则，属于"ab"其一，需要做抹除操作
            a = (cfRect.width < 2 || cfRect.height < 3)
                    || ((cfRect.width < 2 || cfRect.height < dilated.rows()/1.6) && (cfRect.width > 120.0*MyApp.scale));

            // 3.处理冗余边界轮廓
            b = (cfRect.x + cfRect.width) == tmpBitmap.getWidth() || (cfRect.height == tmpBitmap.getHeight());

            // The rule for a matches the sp branch of erodeAndFilter but is applied for every
            // identify value: with 80 rows and scale 1, rows/1.6 is 50, so a contour 130 wide and
            // 45 tall is erased.
            if (a||b) {
                Log.e("擦拭，aa="+a+"，bb="+b,
                        "w=" + cfRect.width + ",h=" + cfRect.height);
                // As in erodeAndFilter, each erase gets a mutable copy, so the incoming bitmap is
                // not handed to blankRegion and the edge test b always measures the latest copy.
                tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height,
                        tmpBitmap.copy(tmpBitmap.getConfig(), true));		// 抹去原来的图片
            }
        }

        return tmpBitmap;
    }

}
