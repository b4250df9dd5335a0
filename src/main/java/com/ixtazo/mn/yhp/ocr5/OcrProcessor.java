/*
 * Cleans a card-region bitmap and reads text from it. Both entry points binarize the input through
 * CardRecognizer, run an erosion-style contour filter, then a dilation-style contour filter, and
 * finally pass the result to CardOcr.recognizeCardAlt, with spaces removed from the returned
 * string. Each filter finds outer contours on a processed copy and hands each unwanted bounding
 * box to blankRegion. The config string, taken once in the constructor from the context's simple
 * name, is matched by substring to choose kernels, thresholds and extra rules.
 * recognizeTextWithCheck also crops to an edge found by findLeftEdge and skips recognition when
 * the crop is too small.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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

public class OcrProcessor {
    // 私有成员变量
    private String config = "";
    /**
     * Supplies blankRegion, findLeftEdge and recognizeCardAlt; each blankRegion result is assigned
     * back, so later boxes work on the returned bitmap.
     */
    private CardOcr imageHelper;
    private Context context;
    /**
     * Native dilate and erode take the Mat native address as both source and destination, so they
     * change the Mat in place.
     */
    private CopencvUtil cvUtil;
    private CardRecognizer filter;
    private  BitmapEdgeScanner cropper;

    // 算法参数
    private double dilateKernel = 2;
    /**
     * Used only by filterDilatedBoxes when config contains Child_BfDdzsrService;
     * filterDilatedBoxesStrict always uses dilateKernel.
     */
    private double dilateKernelSpecial = 3;
    /**
     * Never reassigned in this class, so offset * 20.0 in filterDilatedBoxesStrict is 0 and that
     * test reduces to rect.height > 0.
     */
    private double offset = 0;
    /**
     * Only gates filterErodedBoxes in recognizeText; recognizeTextWithCheck runs its erosion step
     * regardless.
     */
    private boolean useFilter = true;

    /**
     * If any step throws, the fields after it keep their defaults (null for the helpers, "" for
     * config), the error is logged and ServiceStopper2.stopAllServices is called; the object is
     * still returned.
     */
    public OcrProcessor(String ocrModelPath, Context context) {
        try {
            imageHelper = new CardOcr(ocrModelPath, context);
            this.config = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            cvUtil = new CopencvUtil();
            filter = new CardRecognizer();
            cropper = new BitmapEdgeScanner();

            // Substring match, so any context name containing this text disables the erosion step
            // in recognizeText.
            if(config.contains("Child_XlDdzService")){
                useFilter = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    //膨胀识别
        public Bitmap filterDilatedBoxes(Bitmap img, Bitmap processedImage, String rec ,double mnbina) {
        // Finds outer contours in a dilated copy of img and sends each box that fails the size and
        // position rules to blankRegion on processedImage. Callers pass the same bitmap for both
        // arguments.
        System.currentTimeMillis();
        int hang = 0;
        if ( img == null ){
            return null;
        }

        Bitmap return_bitmap = processedImage;

        Mat mat, matDst, matTemp;
        // The dilation runs on the clone, so mat keeps the undilated pixels.
        mat = MatBitmapConverter.toMat(img);
        matTemp = mat.clone();

            if(config.contains("Child_BfDdzsrService")){
                cvUtil.jniImageCardDilate(matTemp.getNativeObjAddr(),matTemp.getNativeObjAddr(),dilateKernelSpecial,mnbina);
            }else{
                cvUtil.jniImageCardDilate(matTemp.getNativeObjAddr(),matTemp.getNativeObjAddr(),dilateKernel,mnbina);
            }
        matDst = new Mat();

        // 查找轮廓
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_EXTERNAL returns only outer contours, so boxes nested inside a kept box are never
        // tested on their own.
        Imgproc.findContours(matTemp, contours, matDst, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // 遍历所有轮廓
        for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext();) {
            MatOfPoint contour = iterator.next();
            //轮廓计数
            hang = hang + 1;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0),1);
            //计算轮廓矩
            Moments moments = Imgproc.moments(contour);
            double centroidY = moments.m01 / moments.m00;
            // Truncated centroid row used by the quarter-height test in the non-"sp" branch.
            int centroidRow = (int)centroidY;

            // hang starts at 1 on the first pass, so contours.get(hang-1) is the same contour as
            // the iterator's current element.
            Rect rect = Imgproc.boundingRect(contours.get(hang-1));

                // For "sp" a box is kept only when all four size tests pass; otherwise its
                // rectangle goes to blankRegion.
                boolean del = false;

                //过滤大分区域
                if(rec.equals("sp")){
                    // matTemp.cols() / 6 is integer division, so a value of 100 caps rect.width at 16.
                    if(rect.width >= 13 && rect.height >= 7 && rect.height != matTemp.rows() && rect.width <= matTemp.cols() / 6){
                        del = false;
                    }else{
                        del = true;
                    }

                    if(del)return_bitmap = imageHelper.blankRegion(rect.x, rect.y, rect.width, rect.height,return_bitmap);
                }
                else{
                    // && binds tighter than ||. With 40 rows, a box is kept when its top is above
                    // row 20 (or the image is 12 to 14 columns wide) and its centroid row is at
                    // least 10.
                    if(rect.width >= 7 && rect.height >= 7 && rect.height != matTemp.rows()
                            && (rect.y < matTemp.rows() / 2 || matTemp.cols() >= 12 && matTemp.cols() <= 14)
                            && centroidRow >= matTemp.rows() / 4 ){
                        del = false;
                    }else{
                        del = true;
                    }
                    //兼容逻辑
                    if(!del){
                        // Boxes that passed the checks above are still blanked for this service
                        // when rect.height is below 13.
                        if(config.contains("Child_BfDdzsr")){
                            // The contains check also matches Child_BfDdzsrService, the config
                            // that selects dilateKernelSpecial above.
                            if(rect.height < 13){
                                del = true;
                            }else{
                                del = false;
                            }
                        }
                    }
                    if(del)return_bitmap = imageHelper.blankRegion(rect.x, rect.y, rect.width, rect.height,return_bitmap);
                }
            }
        // Returns processedImage unchanged when no box was blanked.
        return return_bitmap;
    }

    //侵蚀识别
    public Bitmap filterErodedBoxes(Bitmap ima, String rec){

        // Finds outer contours in an eroded or inverted copy of ima and sends boxes that are too
        // small, wide and short, or touching the right edge or full height to blankRegion. rec
        // "sp" uses a 120-unit width threshold, and any other value uses 80.
        System.currentTimeMillis();
        int hang = 0;
        boolean del = false;

        if ( ima == null ){
            return null;
        }

        //通过 OpenCV 侵蚀处理
        Mat mat, matUsing, matTemp;
        mat = MatBitmapConverter.toMat(ima);
        matUsing = mat.clone();

        // Child_Xl 用 JNI 侵蚀，其余用 OpenCV 处理
        if(config.contains("Child_Xl")){
            // Every config containing Child_Xl takes the native erode with both parameters set to
            // 1; the others are converted to grey and inverted, so dark strokes become the nonzero
            // foreground that findContours traces.
            cvUtil.jniImageCardErode(matUsing.getNativeObjAddr(),matUsing.getNativeObjAddr(),1,1);
        }else{
            Imgproc.cvtColor(matUsing, matUsing, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(matUsing, matUsing);
        }
        matTemp = new Mat();

        // 寻找轮廓
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(matUsing, contours, matTemp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // ima itself is never passed to blankRegion: before each box is blanked, the current
        // bitmap is first copied to a new mutable one.
        Bitmap return_bmp = ima;

        // 遍历所有轮廓
        for(Iterator<MatOfPoint> iterator = contours.iterator();
            iterator.hasNext();) {
            MatOfPoint contour = iterator.next();

            //轮廓计数
            hang = hang + 1;

            Imgproc.moments(contour);

            Rect rect = Imgproc.boundingRect(contours.get(hang-1));

            if(rec.contains("sp")){
                // Drops specks: a box 1 pixel wide or under 3 pixels tall.
                if( rect.width < 2 || rect.height < 3){
                    del = true;
                }else{
                    del = false;
                }
                if(!del){
                    // The threshold grows with MyApp.scale. At a scale of 1.5 it is 180. mat.rows() /
                    // 1.6 is floating point, so 40 gives 25.
                    if(  rect.width > MyApp.scale * 120.0 && (rect.width < 2 || rect.height < mat.rows() / 1.6))
                    {
                        del = true;
                    }else{
                        del = false;
                    }
                }
            }else {

                if( rect.width < 2 || rect.height < 3){
                    del = true;
                }else{
                    del = false;
                }
                if(!del){
                    // Reached only when width is at least 2, so at scale 1.0 a box wider than 80
                    // and shorter than rows/1.6 is dropped.
                    if(  rect.width > MyApp.scale * 80.0 && (rect.width < 2 || rect.height < mat.rows() / 1.6))
                    {
                        del = true;
                    }else{
                        del = false;
                    }
                }
                if(!del) {
                    // For Child_Clddz_ configs, a box touching the bottom row that is shorter than
                    // scale*20 or narrower than 3 is dropped; the right-side test after it can
                    // only add a drop, not undo one.
                    if (config.contains("Child_Clddz_")) {
                        //删除底部
                        if (rect.y + rect.height == mat.rows() && (rect.height < MyApp.scale * 20.0 || rect.width < 3)) {
                            del = true;

                        } else {
                            del = false;
                        }
                        //检测右边竖杆
                        if (rect.x > MyApp.scale * 80.0 && (rect.height < 10 || rect.y > mat.rows()/2)) {
                            del = true;
                        }
                    }
                }

            }

            //加上边界极端连续消除
            boolean jjdel = false;
            // This check runs for every rec value and overrides del. A box whose rect.x + rect.width
            // equals the bitmap width, or whose rect.height equals the full height, is always blanked.
            if(rect.x + rect.width == return_bmp.getWidth() || rect.height == return_bmp.getHeight() ){
                jjdel = true;
            }

            if (del || jjdel){
                return_bmp = return_bmp.copy(return_bmp.getConfig(),true);//对原图产生副本再进行绘制
                return_bmp = imageHelper.blankRegion(rect.x, rect.y, rect.width, rect.height, return_bmp);
            }

    }
        return return_bmp;
    }

    /**
     * Returns "" and skips all processing unless both sides exceed 14 pixels, e.g. 15x15 proceeds
     * and 14x100 does not. The order is binarize, optional erosion with rec "out", a dilation
     * filter chosen by white, then recognition. mBitmap is recycled at the end, and it is bm
     * itself when the size check fails. An exception returns whatever backstring held, "" unless
     * recognition already finished.
     */
    public String recognizeText(Bitmap bm, String rec, int bina, int sp_left, int sp_top, int sp_right, double mnbina, int white){
        String backstring = "";
        try{
            Bitmap mBitmap = bm;
            if( bm.getWidth() > 14 && bm.getHeight() > 14) {

        //第一层预处理 二值化
            mBitmap = filter.binarize(mBitmap,bina);

        //侵蚀识别
        if(useFilter)
            mBitmap = filterErodedBoxes(mBitmap, "out");

        // white 1, 3 and 5 make the same call; 4 first sends the top 3 rows to blankRegion; any
        // other value sends the top 2 rows minus the last column and then uses the strict dilation
        // filter.
        if(white == 1 || white == 3){
            mBitmap = filterDilatedBoxes(mBitmap, mBitmap, rec, mnbina);
        }else if(white == 4){
            int needTop = 3;
            Bitmap pat = imageHelper.blankRegion(0, 0, mBitmap.getWidth(), needTop, mBitmap);
            mBitmap = filterDilatedBoxes(pat, pat, rec, mnbina);
        }else if(white == 5){
            mBitmap = filterDilatedBoxes(mBitmap, mBitmap, rec, mnbina);
        }else{
            int needTop = 2;
            int needright = 1;
            Bitmap pat = imageHelper.blankRegion(0, 0, mBitmap.getWidth() - needright, needTop, mBitmap);
            mBitmap = filterDilatedBoxesStrict(pat, pat, rec, mnbina);
        }
        // 调用识别函数和正则化函数识别出字符串
        backstring = imageHelper.recognizeCardAlt(mBitmap, rec, sp_left, sp_top, sp_right,white);
        //通用字符串处理
        backstring = backstring.replace(" ", "");
   }
    mBitmap.recycle();

    } catch (Exception e) {
    e.printStackTrace();
  }
    return backstring;
}


    /**
     * Sends a 40x2 strip at the top-left to blankRegion, then finds the crop width x. With zhounum
     * 0 it comes from findLeftEdge, and any other value uses the full width. Recognition runs only
     * when x > 400 and the height > 20; a 500-wide bitmap with zhounum 1 passes, and a 400-wide
     * one does not. On failure it only logs, and the current bm is recycled either way.
     */
    public String recognizeTextWithCheck(Bitmap bm, String rec, int bina, int sp_left, int sp_top, int sp_right, double mnbina, int white ,int zhounum) {
        String backstring = "";
        Log.e("","bina="+bina+"");
        try {

            // 预处理
            /*
             * 第一步：检查右边
             * */
            bm = imageHelper.blankRegion(0,0,40,2,bm);

            int sp_right_check = 130;
            int x = 0;

            // sp_right_check starts at 130 and drops to 100 for Child_Bf or
            // Child_Clddz_DdzSirService configs.
            if (zhounum == 0) {
                if(config.contains("Child_Bf")
                        || config.contains("Child_Clddz_DdzSirService")){
                    sp_right_check = 100;
                }

                //这里找一次右边线
                x = imageHelper.findLeftEdge(bm, sp_right_check);
            }
            else {
                x = bm.getWidth();
            }
            //筛选出多大的中间块进行识别
            if (x > 400 && bm.getHeight() > 20) {
                // Keeps the columns from 0 up to x at full height before binarizing.
                bm = cropper.cropRect(bm, 0, 0, x, bm.getHeight());
                // 第一层预处理 二值化
                bm = filter.binarize(bm,bina);
                // 侵蚀识别
                Bitmap pat = null;

                // This config sends the top 2 rows and one row starting 2 rows above the bottom to
                // blankRegion, then uses the strict erosion filter with rec passed through.
                if(config.contains("Child_Clddz_DdzSirService")){
                    pat = imageHelper.blankRegion(0, 0, bm.getWidth(), 2, bm);
                    pat = imageHelper.blankRegion(0, pat.getHeight()-2, pat.getWidth(), 1, pat);
                    bm = filterErodedBoxesStrict(pat, rec);
                }else{
                    bm = filterErodedBoxes(bm, rec);
                }

                // Only white 1 uses the normal dilation filter; every other value uses the strict
                // one.
                if(white == 1){
                    bm = filterDilatedBoxes(bm, bm, rec, mnbina);
                }else{
                    bm = filterDilatedBoxesStrict(bm, bm, rec, mnbina);
                }

                // 调用识别函数和正则化函数识别出字符串
                backstring = imageHelper.recognizeCardAlt(bm, rec, sp_left, sp_top, sp_right, white);
                //通用字符串处理
                backstring = backstring.replace(" ", "");

            }else{
                Log.e("OCR","sp_right="+x+"，ImgW="+bm.getWidth());
                Logger.writeLog("SpcheckErr："+"sp_right="+x+"，ImgW="+bm.getWidth());
            }
            bm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backstring;
    }

    //严格版膨胀盒子检测
    public Bitmap filterDilatedBoxesStrict(Bitmap img, Bitmap processedImage, String rec ,double mnbina) {
        // Dilates with dilateKernel for every config and sends boxes that are narrow, short
        // relative to the image, or full height to blankRegion. For Child_Clddz_DdzSirService with
        // rec "sp", it also drops narrow or short boxes on the right side.
        System.currentTimeMillis();
        int hang = 0;
        if ( img == null ){
            return null;
        }

        Bitmap return_bitmap = processedImage;

        Mat mat, matDst, matTemp;
        mat = MatBitmapConverter.toMat(img);
        matTemp = mat.clone();
        cvUtil.jniImageCardDilate(matTemp.getNativeObjAddr(),matTemp.getNativeObjAddr(),dilateKernel,mnbina);
        matDst = new Mat();
        // 查找轮廓
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(matTemp, contours, matDst, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // 遍历所有轮廓
        for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext();) {
            MatOfPoint contour = iterator.next();
            //轮廓计数
            hang = hang + 1;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0),1);
            //计算轮廓矩
            Moments moments = Imgproc.moments(contour);
            double centroidY = moments.m01 / moments.m00;

            Rect rect = Imgproc.boundingRect(contours.get(hang-1));
                // && binds tighter than ||. With 35 rows, rows/3.5 is 10.0, so any box under 10
                // tall is dropped, and rows/2 is the integer 17, so a box under 17 tall and under
                // 7 wide is dropped.
                boolean del = false;

                //删除宽度过小、高度不足 image一定比例或与 image 等高的

                if(rect.width < 4 || rect.height < matTemp.rows() / 3.5
                        || rect.height < matTemp.rows() / 2 && rect.width < 7
                        || rect.height == matTemp.rows())del = true;
                //加一层识别算法
                if(!del
                        && config.contains("Child_Clddz_DdzSirService")
                        && rec.equals("sp")){
                    boolean dela = false;
                    boolean delb = false;

                    // dela marks narrow boxes past scale*160, or any box narrower than scale*10
                    // because the offset term is 0; delb marks boxes past scale*160 that touch the
                    // bottom and are shorter than rows/1.8.
                    if((rect.x > MyApp.scale * 160.0 && rect.width < MyApp.scale * 14.0 )
                        || (rect.height > offset * 20.0 && rect.width < MyApp.scale * 10.0)){
                        dela = true;
                }
                    if((rect.x > MyApp.scale * 160.0 && rect.y + rect.height== matTemp.rows()) && rect.height < matTemp.rows()/1.8){
                        delb = true;
                    }
                    if(dela || delb){
                        del = true;
                    }
                }
                if (del) {
                    return_bitmap = imageHelper.blankRegion(rect.x, rect.y, rect.width, rect.height, return_bitmap);
                }
            }
        return return_bitmap;
    }

    //严格版侵蚀检测
    public Bitmap filterErodedBoxesStrict(Bitmap ima, String rec){

        // Preprocesses like filterErodedBoxes but does not branch on rec. It drops specks, boxes
        // wider than scale*120 that are short, and bottom or right-side boxes under
        // config-specific rules, plus the edge and full-height boxes.
        System.currentTimeMillis();
        int hang = 0;
        boolean del = false;

        if ( ima == null ){
            return null;
        }

        //通过 OpenCV 侵蚀处理
        Mat mat, matUsing, matTemp;
        mat = MatBitmapConverter.toMat(ima);
        matUsing = mat.clone();

        // Child_Xl 用 JNI 侵蚀，其余用 OpenCV 处理
        if(config.contains("Child_Xl")){
            cvUtil.jniImageCardErode(matUsing.getNativeObjAddr(),matUsing.getNativeObjAddr(),1,1);
        }else{
            Imgproc.cvtColor(matUsing, matUsing, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(matUsing, matUsing);
        }
        matTemp = new Mat();

        // 寻找轮廓
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(matUsing, contours, matTemp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap return_bmp = ima;

        // 遍历所有轮廓
        for(Iterator<MatOfPoint> iterator = contours.iterator();
            iterator.hasNext();) {
            MatOfPoint contour = iterator.next();
            //轮廓计数
            hang = hang + 1;
            Imgproc.moments(contour);

            Rect rect = Imgproc.boundingRect(contours.get(hang-1));
            del = false;
            //第一层检测
            if( rect.width < 2 || rect.height < 3){
                del = true;
            }else{
                del = false;
            }

            //第二层检测
            if(!del){
                if(  rect.width > MyApp.scale * 120.0 && (rect.width < 2 || rect.height < mat.rows() / 1.6))
                {
                    del = true;
                }else{
                    del = false;
                }
            }
            if(!del){
                // Child_Clddz_ configs drop every box touching the bottom row or under 6 tall, and
                // right-side boxes past scale*140 that are under 18 tall, under 5 wide or start in
                // the lower half. Other configs drop only bottom-touching boxes under 5 tall.
                if(config.contains("Child_Clddz_")){
                    //删除底部
                    if(rect.y + rect.height == mat.rows() || rect.height < 6){
                        del = true;
                    }else{
                        del = false;
                    }

                    //检测右边竖杆
                    if(rect.x > MyApp.scale * 140.0 && (rect.height < 18 || rect.width < 5 || rect.y > mat.rows()/2)){
                        del = true;
                    }
                }else{
                    //删除底部
                    if(rect.y + rect.height == mat.rows() && rect.height < 5){
                        del = true;
                    }
                }
            }


            //加上边界极端连续消除
            boolean jjdel = false;
            // Overrides del: a box reaching the right edge or spanning the full height is always
            // sent to blankRegion.
            if(rect.x + rect.width == return_bmp.getWidth()
                    || rect.height == return_bmp.getHeight() ){
                jjdel = true;
            }

            if (del || jjdel){
                return_bmp = return_bmp.copy(return_bmp.getConfig(),true);//对原图产生副本再进行绘制
                return_bmp = imageHelper.blankRegion(rect.x, rect.y, rect.width, rect.height, return_bmp);
            }

        }
        return return_bmp;
    }

}
