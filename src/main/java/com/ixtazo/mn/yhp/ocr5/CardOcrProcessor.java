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
 * Prepares card crops for the OCR pass in tessEngine by binarizing, eroding or dilating, and
 * blanking contours. The service name read at construction picks the thresholds and which passes
 * run.
 */
public class CardOcrProcessor {

    /**
     * Every branch below tests this with contains(), so a name holding several of the tested
     * substrings takes all of those branches.
     */
    private String serviceName = "";                                        // 当前运行的任务服务名
    /**
     * 图片边框形态变换（膨胀）的大小
     * */
    private double dilateSize = 2;
    private double dilateSizeBf = 3;					// Child_BfGdService任务单独设置的边框扩大化大小
    private double threshold = 0;

    private CopencvUtil opencvUtil;						// OpenCV工具类
    private CardRecognizer preprocessor;    			// 图像二值化工具类
    private BitmapEdgeScanner slicer;           		// 图片裁剪工具类
    private CardOcr tessEngine;							// 图像识别工具
    private boolean preprocessEnabled = true;			// 控制器：是否启动图片预处理
    private Context context;

    /**
     * If any step throws, the fields assigned after it stay null and all services are stopped.
     * Later calls on this instance then throw inside their own try blocks, or directly from
     * filterContours and erodeAndFilter.
     */
    public CardOcrProcessor(String proj_dir, Context ctx){
        try{
            tessEngine = new CardOcr(proj_dir,ctx);									// 封装好的TESS操作类
            serviceName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;

            opencvUtil = new CopencvUtil();
            preprocessor = new CardRecognizer();
            slicer = new BitmapEdgeScanner();

            // 小轮询不做预处理
            if(serviceName.contains("Child_Xl")) {
                preprocessEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch(Exception e){
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);			// 初始化失败，停止一切服务
        }
    }

    /**
     * 对Tess初步分割的轮廓，进行轮廓判定并抹去，再次进行分割
     * @param bitmap:	输入图片
     * @param bitmap_new：抹去多余轮廓的图片
     * @param identify：任务标识
     * @param minWidthThreshold 形态变换参数
     * @return 抹去多余轮廓后的图片
     */
    public Bitmap filterContours(Bitmap bitmap,Bitmap bitmap_new, String identify, double minWidthThreshold){
        long stTime = System.currentTimeMillis();

        // A null input returns null. Contours are measured on a dilated image built from bitmap,
        // but erasing happens on bitmap_new, which both callers pass as the same bitmap.
        if(bitmap == null)
            return null;

        Mat tmp = MatBitmapConverter.toMat(bitmap);
        Mat img_new = tmp.clone();
        // 区分边框扩大化的大小
        if(serviceName.contains("Child_BfGdService")) {
            opencvUtil.jniImageCardDilate(img_new.getNativeObjAddr(), img_new.getNativeObjAddr(), dilateSizeBf, minWidthThreshold);
        } else{
            // 形态变化原始图片
            opencvUtil.jniImageCardDilate(img_new.getNativeObjAddr(), img_new.getNativeObjAddr(), dilateSize, minWidthThreshold);
        }
        //在图片中寻找轮廓
        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(img_new, result, hi, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> item=result.iterator();

        Bitmap tmpBitmap = bitmap_new;
        // num must be incremented before result.get(num-1), so that cfRect and goal describe the
        // same contour.
        int num=0;
        while(item.hasNext()) {
            MatOfPoint goal=item.next();
            num++;
            boolean yes = false;
            // 在原图上绘制全部轮廓
            Imgproc.drawContours(tmp, result, -1, new Scalar(0, 255, 0), 1);  //第四个参数是轮廓颜色，第五个是轮廓线条宽度

            Moments moments = Imgproc.moments(goal);
            double m01 = moments.m01;
            double m00 = moments.m00;
            // The int cast truncates: m01=30, m00=8 gives 3. If m00 is 0, m01/m00 is Infinity and casts
            // to Integer.MAX_VALUE, or becomes NaN (0/0) and casts to 0.
            int centroidY =(int) (m01/m00);

            Rect cfRect = Imgproc.boundingRect(result.get(num-1));

            // sp任务：不满足尺寸条件的轮廓被抹去
            if(identify.equals("sp")){
                // "sp" is matched exactly here, unlike the contains() test in erodeAndFilter. A
                // contour survives only if cfRect.width >= 13, cfRect.height >= 7, cfRect.height differs from
                // img_new.rows(), and cfRect.width <= img_new.cols()/6. With img_new.cols() of 120 that last
                // limit is 20.
                boolean bb = !(cfRect.width < 13) && !(cfRect.height < 7)
                        && !(cfRect.height == img_new.rows()) && (cfRect.width <= img_new.cols()/6);
                if(!bb){
                    tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y,
                            cfRect.width, cfRect.height, tmpBitmap);		// 抹去原来的图片
                }
                else
                    continue;
            } else{
                // 满足其一即抹去轮廓
                boolean aa = (cfRect.width < 7) || (cfRect.height < 7);
                boolean cc = (cfRect.height == img_new.rows());
                boolean bb = (cfRect.y >= (img_new.rows()/2)) && ((img_new.cols() < 12) ||
                        (img_new.cols() > 14));
                // Any one hit blanks the contour: cfRect.width or cfRect.height under 7, cfRect.height equal to
                // img_new.rows(), a start in the lower half unless img_new is 12 to 14 wide, or centroidY
                // below img_new.rows()/4.
                if (aa||cc||bb||(centroidY<img_new.rows()/4)) {
                    yes = true;
                }

                if(yes){
                    // Each blankRegion call receives the previous result, so the erasures
                    // accumulate in the returned bitmap.
                    tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height, tmpBitmap);		// 抹去原来的图片
                }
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
    public Bitmap erodeAndFilter(Bitmap bitmap_source, String identify) {
        long stTime = System.currentTimeMillis();

        // A null input returns null.
        if(bitmap_source == null)
            return null;

        // 1.区分使用jniImageCardErode操作的轮询
        Mat img_source = MatBitmapConverter.toMat(bitmap_source);
        Mat img_cp = img_source.clone();
        if(serviceName.contains("Child_Xl")){
            // 小轮询的白边缩小
            opencvUtil.jniImageCardErode(img_cp.getNativeObjAddr(), img_cp.getNativeObjAddr(), 1, 1);
        }
        else {
            Imgproc.cvtColor(img_cp, img_cp, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(img_cp, img_cp);
        }

        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(img_cp, result, hi, Imgproc.RETR_EXTERNAL,   //寻找轮廓
                Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> item=result.iterator();
        /**
         * a/b判断轮廓的标志，命中一个标准就执行抹除操作
         */
        Bitmap dstBitmap = bitmap_source;
        // Same rule as in filterContours: num must be incremented before result.get(num-1).
        int num = 0;
        while(item.hasNext()) {
            MatOfPoint goal=item.next();
            num++;

            Imgproc.moments(goal);
            //获取此轮廓的外接矩形坐标
            Rect cfRect = Imgproc.boundingRect(result.get(num-1));

            // 2.判定轮廓的规则，属于"ab"其一，需要做抹除操作
            boolean a = false;
            if(identify.contains("sp")){
                // Thresholds scale with MyApp.screenScale. At a scale of 1.5 the limit is 120 for
                // "sp" and 75 for other identifiers.
                a = (cfRect.width < 2 && cfRect.height < img_cp.rows()/2) || cfRect.height<4 || (cfRect.width>80.0*MyApp.scale);
                // 额外的轮廓判定
                if(serviceName.contains("Child_Zjyx_WzskService") && cfRect.x==0
                        && ((cfRect.y+cfRect.height)==img_cp.rows()) && cfRect.height>(img_cp.rows()/1.2)){
                    a = true;
                }
            } else{
                a = ((cfRect.width < 2 || cfRect.height < 4) || (cfRect.width>50.0*MyApp.scale) ||
                        (cfRect.width<2 || cfRect.height<3));
                // 贴顶的轮廓同样抹去
                if(serviceName.contains("Child_Zjyx_Wzsk")) {
                    if (!a && cfRect.y != 0) {
                        a = false;
                    } else {
                        a = true;
                    }
                }
            }

            // 3.处理冗余边界轮廓
            boolean b = false;
            // This test reads dstBitmap, which may already be an erased copy. Bitmap.copy keeps
            // the size, so the width and height tested do not change. With img_cp.rows()=78, cfRect.y
            // must exceed 60.
            if ((cfRect.x + cfRect.width) == dstBitmap.getWidth() || (cfRect.height == dstBitmap.getHeight())
                    || (cfRect.y > (img_cp.rows()/1.3))) {
                b = true;
            }

            // 4.对命中"ab"其一，或同时命中的，进行轮廓抹除操作
            if (a || b) {
                // Each erase is given a new mutable copy, and bitmap_source itself is never passed
                // to blankRegion. The cost is one full-bitmap allocation for every blanked
                // contour.
                dstBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height, dstBitmap.copy(dstBitmap.getConfig(),
                        true));		// 抹去原来的图片
            }
        }

        return dstBitmap;
    }


    /**
     * 调用tess识别每个子区域，并返回字符串
     * @param bitmap 待识别图片
     * @param identify 任务类型
     * @param mode 识别模式
     * @return 去掉空格的识别结果
     */
    public String recognize (Bitmap bitmap, String identify, int x, int y, int w, int mode){
        // 根据任务类型，输入的图片开始识别
        String tmp = tessEngine.recognizeCardAlt(bitmap, identify, x, y, w, mode);
        // Only space characters are removed. x, y and w receive s_right, p_top and p_right in that
        // order.
        tmp = tmp.replace(" ", "");
        return tmp;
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
        // Stays "" when the image is too small or when any step throws.
        String text = "";

        try {
            int width = imgCard.getWidth();
            Bitmap bitmap = imgCard;
            // 从行中暗边处裁掉左侧
            if(serviceName.contains("Child_Zjyx_Wzsk")) {
                // lf is taken from the middle row. width still holds the uncropped width, and that
                // is the value the size check below tests.
                int lf = tessEngine.findDarkEdgeInRow(imgCard, threshold, imgCard.getHeight() / 2);
                bitmap = slicer.cropRect(imgCard, lf, 0, width, imgCard.getHeight());
            }

            // A width or height of 14 or less skips OCR, and the method returns "".
            if (width <= 14 || bitmap.getHeight() <= 14) {
                Log.e("OCR", "s_right=" + width + "，w=" + bitmap.getWidth()+
                        "，h=" + bitmap.getHeight());
            }
            else {
                // 图片二值化
                Bitmap preImg = preprocessor.binarize(bitmap, threshold);
                // 图片预处理
                if(preprocessEnabled){
                    // 腐蚀并掩盖无效区域
                    preImg = erodeAndFilter(preImg, "out");
                }

                Bitmap newBitmap;
                // Modes 1, 3 and 5 filter directly. Mode 4 first blanks (0, 0, full width, 3).
                // Every other mode blanks (0, 0, width-1, 2) and then uses filterContoursDilated.
                switch(mode){
                    case 1:
                    case 3:
                    case 5:
                        // orientation is passed in as minWidthThreshold.
                        bitmap = filterContours(preImg, preImg, task, orientation);			// filter参照对象为预处理后的图片
                        break;
                    // 先掩盖顶部边缘
                    case 4:
                        newBitmap = tessEngine.blankRegion(0, 0, preImg.getWidth(), 3, preImg);
                        bitmap = filterContours(newBitmap, newBitmap, task, orientation);
                        break;
                    // 先掩盖顶部边缘
                    default:
                        newBitmap = tessEngine.blankRegion(0, 0, preImg.getWidth()-1, 2, preImg);
                        bitmap = filterContoursDilated(newBitmap, newBitmap, task, orientation);
                }

                text = recognize(bitmap, task, s_right, p_top, p_right, mode).replace(" ", "");
            }
            // This runs on both paths. On the too-small path it recycles imgCard itself, or the
            // Wzsk crop, so callers must not reuse imgCard after this call.
            bitmap.recycle();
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
            int width = newBitmap.getWidth();
            // When edge_choose is 0, width comes from findLeftEdge with a fixed 140. Any other
            // value keeps the full width.
            if(edge_choose == 0) {
                // 固定阈值查找左边缘
                int thre = 140;
                width = tessEngine.findLeftEdge(newBitmap, thre);
            }

            // A width of 400 or less, or a height of 20 or less, is logged and the method returns
            // "".
            if (width <= 400 || newBitmap.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + width + "，ImgW=" + newBitmap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + width + "，ImgW=" + newBitmap.getWidth());
            }
            else {
                Bitmap bitmap = slicer.cropRect(newBitmap, 0, 0, width, newBitmap.getHeight());
                // 图片二值化
                Bitmap preImg = preprocessor.binarize(bitmap, threshold);
                // 腐蚀、掩盖
                preImg = erodeAndFilter(preImg, task);
                switch(mode){
                    case 1:
                        newBitmap = filterContours(preImg, preImg, task, orientation);			// filter参照对象为预处理后的图片
                        break;
                    default:
                        newBitmap = filterContoursDilated(preImg, preImg, task, orientation);
                }

                txt = recognize(newBitmap, task, s_right, p_top, p_right, mode).replace(" ", "");
            }
            // Recycles the blanked image on the skip path and the filtered result otherwise.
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

        // Always uses dilateSize (2), whatever the service.
        Mat source = MatBitmapConverter.toMat(bitmap);
        Mat dilated = source.clone();
        opencvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSize, minWidthThreshold);

        //在图片中寻找轮廓
        List<MatOfPoint> result =new ArrayList<MatOfPoint>();
        Mat hi=new Mat();
        Imgproc.findContours(dilated, result, hi, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> item=result.iterator();

        Bitmap tmpBitmap = newBitmap;
        int mask = 0;
        while(item.hasNext()) {

            MatOfPoint goal=item.next();
            mask++;
            boolean yes = false;
            // 在原图上绘制全部轮廓
            Imgproc.drawContours(source, result, -1, new Scalar(0, 255, 0), 1);  //第四个参数是轮廓颜色，第五个是轮廓线条宽度

            Moments moments = Imgproc.moments(goal);

            double m01 = moments.m01;
            double m00 = moments.m00;
            Rect cfRect = Imgproc.boundingRect(result.get(mask-1));

            // 轮廓的判定条件 :: aa(小) or bb(矮且窄) or 满高
            boolean aa = (cfRect.width < 4) || (cfRect.height < (dilated.rows()/3.5));
            boolean bb = (cfRect.height < (dilated.rows()/2)) && (cfRect.width < 7);

            if (aa || bb || (cfRect.height == dilated.rows())) {			// 满足其一即可
                yes = true;
            }

            if(yes){
                tmpBitmap = tessEngine.blankRegion(cfRect.x, cfRect.y, cfRect.width, cfRect.height, tmpBitmap);		// 抹去原来的图片
            }
        }

        return tmpBitmap;
    }
}
