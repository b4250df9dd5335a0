/*
 * Prepares a card-region bitmap for OCR and reads its text. recognize and recognizeWithWidth
 * binarize the input through CardRecognizer and run filterBoxes to fill unwanted outer contours.
 * They then run filterContours or dilateAndFilter, which pass stray contour boxes to
 * CardOcr.blankRegion, and hand the result to CardOcr.recognizeCard with spaces removed. Each
 * filter converts the bitmap to an OpenCV Mat, finds contours on a clone of it, and releases its
 * Mats before returning. Dilation sizes and the contour rules depend on the scene string and on
 * gameTag, which is read from the Context in the constructor.
 */
package com.ixtazo.mn.yhp.ocr6;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Holds one CardOcr and the image helpers, all built once in the constructor and shared by every
 * call; no method writes any field after construction.
 */
public class CardTextRecognizer {
    private CardOcr imageHelper;
    private CopencvUtil opencvUtil;
    private CardRecognizer preprocessor;
    private BitmapEdgeScanner cropper;
    private Context context;
    /**
     * Defaults to empty, so if CardOcr fails before this is assigned, every contains check still
     * runs and returns false.
     */
    private String gameTag = "";
    /**
     * Dilation size for tags with no specific size in filterContours, and the only size
     * dilateAndFilter uses.
     */
    private double dilateSize = 2f;
    /**
     * Used in filterContours only when gameTag has Child_Gg or Child_BfedyDdz and the scene
     * contains sp.
     */
    private double spDilateSize = 3;
    private double baseOffset = 0;
    /**
     * When false, recognize skips its filterBoxes pass with scene out; the constructor clears it
     * for two tags.
     */
    private boolean outerFilterEnabled = true;

    public CardTextRecognizer(String apkName,Context context) {
        try {
            imageHelper = new CardOcr(apkName,context);//通过 CardOcr 对象实现扫盘
            gameTag = ServiceStopper2.getContextSimpleName(context);

            this.context = context;
            opencvUtil = new CopencvUtil();
            preprocessor = new CardRecognizer();
            cropper = new BitmapEdgeScanner();
            if (gameTag.contains("Child_bflnyxDdzService") || gameTag.contains("Child_BflyqpDdzService")) {
                outerFilterEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            // Any exception during setup is logged and all services are stopped; the object is
            // still returned with whichever fields were already set.
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Dilates a copy of the binary image so broken strokes join, then finds its outer contours.
     * Each contour whose box fails the size or position test is passed to blankRegion, and the
     * results are chained starting from b_ori. The dilation size depends on gameTag and on the
     * scene: for example, Child_Bbzj_Lh_Pdk uses 7 when the scene contains sp and 4 otherwise.
     * Returns null at once for a null b.
     */
    public Bitmap filterContours(Bitmap b, Bitmap b_ori, String scene, double offsetX) {
        long start = System.currentTimeMillis();
        if (b == null) return null;
        Mat imgSrc = MatBitmapConverter.toMat(b); //二值化后的图片
        Mat cutMat = imgSrc.clone(); //拷贝一个mat
        //先膨胀,将断开的文字连接起来
        if((gameTag.contains("Child_Gg")||gameTag.contains("Child_BfedyDdz"))&& scene.contains("sp")){
            opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), spDilateSize, offsetX);
        }else{
            boolean isPphyzp = gameTag.contains("Child_pphyzp_PdkService");
            boolean isbfedy = gameTag.contains("Child_BfedyDdz");
            boolean isQlmjPdk = gameTag.contains("Child_Qlmj_Pdk") || gameTag.contains("Child_Xxcnmj_Pdk") || gameTag.contains("Child_Ttkxfjmj_PdkService");
            boolean isBbzjPdk = gameTag.contains("Child_Bbzj_Lh_Pdk");
            boolean isZzWxPdk = gameTag.contains("Child_Zhongzhi_") || gameTag.contains("Child_ZzGnqWx_");
            boolean ishnsfmj = gameTag.contains("Child_hnsfmj_PdkService");

            // Tags are tested in this order, so a tag matching more than one pattern takes the
            // size of the first branch it matches.
            if(ishnsfmj){
                if(scene.contains("sp"))opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 6, offsetX);
                else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 4, offsetX);
            }else if(isPphyzp){
                if(scene.contains("sp"))opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 6, offsetX);
                else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 4.5, offsetX);
            }else{
                if(isbfedy)opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 4, offsetX);
                else if(isQlmjPdk){
                    if(scene.contains("sp"))opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 5, offsetX);
                    else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 4, offsetX);
                }
                else if(isBbzjPdk){
                    if(scene.contains("sp"))opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 7, offsetX);
                    else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 4, offsetX);
                }
                else if(isZzWxPdk){
                    if(scene.contains("sp"))opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 10, offsetX);
                    else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), 6, offsetX);
                }
                else opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), dilateSize, offsetX);
            }

        }

        Bitmap b_return = b_ori;
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only the outermost contours, so holes inside a character do not get
        // boxes of their own.
        Imgproc.findContours(cutMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int  i = 0;
        for (MatOfPoint mp : contours) {
            i = i + 1;
            Imgproc.drawContours(imgSrc, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(mp);
            double m01 = moments.m01;
            double m00 = moments.m00;
            // centroidY is the contour's vertical centre of mass and is read only by the non-sp
            // rule. For a zero-area contour, m00 is 0 and the int cast of the quotient gives 0 for
            // NaN, so such a contour falls in the top quarter.
            int centroidY = (int) (m01 / m00);
            // The box comes from cutMat, the dilated copy, so the region passed to blankRegion
            // covers the grown outline, not just the original pixels.
            final Rect shell = Imgproc.boundingRect(contours.get(i-1));
            boolean b_condition_filter = true;
            if(scene.equals("sp")) {
                // For sp, a box is passed on when it is narrower than 13, shorter than 7, as tall
                // as the image, or wider than cols/6. With 600 columns the integer division gives
                // 100, so a box 101 wide is passed.
                boolean b_filter = shell.width < 13 || shell.height < 7 || shell.height == cutMat.rows() || shell.width > cutMat.cols() / 6 ;
                boolean b_lower = shell.y > cutMat.rows() / 2.3;
                if(b_filter) b_return = imageHelper.blankRegion(shell.x,shell.y,shell.width,shell.height,b_return);
            }else {
                // Outside sp, a box is passed on when it is narrower than 7, wider than
                // 80*MyApp.scale, shorter than 7 or full height. It is also passed when it starts
                // in the lower half while the image width is not 12 to 14, or when its centroid
                // lies in the top quarter. For example, with 40 rows and 300 columns, a box at
                // y=20 is passed because 20 >= 40/2 and 300 > 14.
                b_condition_filter=shell.width < 7 || shell.width > 80 * MyApp.scale || shell.height < 7 || shell.height == cutMat.rows() || (shell.y >= cutMat.rows() / 2 && (cutMat.cols()<12 || cutMat.cols()>14)) || centroidY < (cutMat.rows() / 4);
                if(b_condition_filter)
                    b_return = imageHelper.blankRegion(shell.x,shell.y,shell.width,shell.height,b_return);
            }
        }
        MatBitmapConverter.releaseMats(imgSrc, cutMat, hierarchy, contours);
        return b_return;
    }

    /**
     * Fills selected outer contours in the binary image and returns a new ARGB_8888 bitmap built
     * from the filled Mat, or null when a game rule rejects the whole image. A contour is filled
     * when it is thin, short or low, when a per-game ctl rule marks it, or, failing those, when it
     * touches the right edge or spans the full height. For example, with 38 rows, bc_condition
     * marks boxes shorter than 20 or starting below y=31.67.
     */
    public Bitmap filterBoxes(Bitmap b, String scene) {
        if (b == null) return null;
        double offsetX = 1f;//腐蚀的强度
        double offsetY = 1f;
        int dilate_stable = 6;
        // With MyApp.scale at 1.5 this is 24, so contours with shell.height below 24 are filtered
        // through baobiao_condition.
        double min_height = 16f*MyApp.scale;
        Mat imgSrc = MatBitmapConverter.toMat(b); //二值化后的图片
        Mat cutMat = imgSrc.clone(); //拷贝一个mat
        Bitmap b_return = b;

        boolean isxlmj = gameTag.contains("Child_Xl");
        //先腐蚀,将黏上的边去掉
        if(isxlmj)
            opencvUtil.jniImageCardErode(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), offsetX, offsetY);
        else{
            // Tags without Child_Xl skip erosion; after the cvtColor step the copy is inverted, so
            // its dark areas become the nonzero pixels that findContours traces.
            Imgproc.cvtColor(cutMat,cutMat, dilate_stable);
            Core.bitwise_not(cutMat,cutMat);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat a_Hole_info = new Mat();
        Imgproc.findContours(cutMat, contours, a_Hole_info, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int ctl = 0;
        for (MatOfPoint mp : contours) {
            if(b == null) break;
            ctl = ctl + 1;
            Moments moments = Imgproc.moments(mp);
            //判断控制标号
            boolean ctl_condition_type1 = false;
            boolean ctl_condition_type2 = false;
            boolean ctl_condition_type3 = false;
            // Boxes are measured on the processed copy, but filling is applied to imgSrc, the
            // unprocessed Mat, by contour index.
            final Rect shell = Imgproc.boundingRect(contours.get(ctl - 1));
            //是否接触右边界或占满高度
            boolean is_contact_boundary = shell.x + shell.width == b.getWidth() ||  shell.height == b.getHeight() ? true : false;
            //宽度,高度十分小
            boolean baobiao_condition = shell.width < 2 || shell.height < min_height ? true : false;
            //长方形类似的长宽
            boolean bc_condition = shell.width < 2 || shell.height < cutMat.rows() / 1.9 || shell.y > cutMat.rows() / 1.2 ? true : false;
            //宽度过大时默认标记，下面按游戏覆盖
            ctl_condition_type1 = shell.width > 50 * MyApp.scale;
            // In an sp scene, the listed tags replace the default width test, and tags not listed
            // keep width > 50*MyApp.scale. Child_Zjpdk_PdkService and Child_Ttkxfjmj_PdkService
            // mark only contours that start at x = 0.
            if(scene.contains("sp")){
                if(gameTag.contains("Child_Dtmj")) {
                    //宽度大于56时标记
                    if (shell.width > 56 * MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_Xmscmj_")) {
                    if (shell.width > 60 * MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_Zjpdk_PdkService")) {
                    //如果在最左边，记录
                    if (shell.x == 0) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_Yylsmj_LmzService")){
                    if(shell.width > 68*MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_hnxhpmj_PdkService")){
                    if(shell.width > 56*MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_Ttkxfjmj_PdkService")){
                    //如果在最左边，记录
                    if (shell.x == 0) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_qspdk_PdkService")){
                    if(shell.width > 60*MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("Child_Szmj_PdkService")){
                    if(shell.width>65*MyApp.scale) ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }else if(gameTag.contains("C_Xianyi_PdkService")){
                    // C_Xianyi_PdkService marks contours touching either the left or the right
                    // edge, in both sp and other scenes.
                    if(shell.x == 0 || shell.x+shell.width == cutMat.cols())ctl_condition_type1 = true;
                    else ctl_condition_type1 = false;
                }

            }else{
                // Outside sp, Child_GegePdkwx, Child_pphyzp and Child_Mddmj only ever set the flag
                // to true, so the default width test still applies for them; the other listed tags
                // replace it.
                if(gameTag.contains("Child_Xmscmj_Pdk")) {
                    // For Child_Xmscmj_Pdk, a contour that touches the bottom and is wider than
                    // 35*MyApp.scale rejects the image; with scale 1.5, that is any bottom contour
                    // wider than 52.5.
                    ctl_condition_type1 = shell.x == 0 && shell.height > b.getHeight()/1.1;
                    ctl_condition_type2 = shell.y + shell.height == b.getHeight();
                    ctl_condition_type3 = shell.width > 35 * MyApp.scale;
                    //贴底且较宽时整张图片作废
                    if (ctl_condition_type2 && ctl_condition_type3) return null;
                }else if(gameTag.contains("Child_Bjd_")){
                    ctl_condition_type1 = shell.y + shell.height == b.getHeight();
                }else if(gameTag.contains("Child_GegePdkwx_PdkService")){
                    if (shell.y + shell.height == b.getHeight()){
                        // A bottom-touching contour taller than half the image rejects the whole
                        // image; a shorter one is only marked.
                        if(shell.height > (b.getHeight() / 2)) return null;
                        ctl_condition_type1 = true;
                    }
                }else if(gameTag.contains("Child_pphyzp_PdkService")){
                    // Child_pphyzp rejects the image for a contour at x = 0 wider than
                    // 30*MyApp.scale. It also rejects one touching the bottom that is taller than
                    // height/1.2 and wider than 15*MyApp.scale.
                    if(shell.x==0 && shell.width>30*MyApp.scale) return null;
                    if(shell.y+shell.height == b.getHeight()){
                        if(shell.height> (b.getHeight()/1.2) && shell.width>15*MyApp.scale) return null;
                        ctl_condition_type1 = true;
                    }
                }else if(gameTag.contains("Child_Mddmj_PdkService")){
                    if( shell.height + shell.y == b.getHeight() || shell.height<24*MyApp.scale ||(shell.width<10*MyApp.scale && shell.y<5*MyApp.scale && shell.x>200*MyApp.scale)){
                        ctl_condition_type1 = true;
                    }
                }else if(gameTag.contains("C_Xianyi_PdkService")){
                   ctl_condition_type1 = shell.x == 0 || shell.x+shell.width == cutMat.cols();
                }
            }



            //为真时该轮廓需要处理
            boolean bolContourFilter = bc_condition || baobiao_condition || ctl_condition_type1;

            if(gameTag.contains("Child_Xmscmj_Pdk")){
                // Child_Xmscmj_Pdk also marks anything starting below height/2.8; with a height of
                // 56, that is any y above 20.
                bolContourFilter = bolContourFilter || shell.y >b.getHeight()/2.8;
            }

            // The boundary widening for these two tags runs only when no other rule has marked the
            // contour, since it matters only for the skip test below.
            if (!bolContourFilter) {
                //部分游戏额外放宽接触边界的判断
                if(gameTag.contains("Child_Wl_HongshiService")){
                    is_contact_boundary = is_contact_boundary || shell.y + shell.height == b.getHeight() || shell.height<30*MyApp.scale ? true:false;
                }else if(gameTag.contains("Child_Xxcnmj_Pdk")){
                    is_contact_boundary = is_contact_boundary || shell.y>cutMat.rows() / 7 || shell.height<18*MyApp.scale?true:false;
                }
            }
            //既不需要处理也不接触边，跳过
            if (!bolContourFilter && !is_contact_boundary)  continue;
            // For scene out with Child_WxTtDdz_PdkService, a contour touching the right edge stops
            // the loop and the method returns null, dropping any fills already made.
            if(scene.contains("out")){
                if(gameTag.contains("Child_WxTtDdz_PdkService")){
                    if(shell.x+shell.width == cutMat.cols()){
                        b_return = null;
                        break;//接触右边时整张图片作废
                    }
                }
            }
            if(b != null){
                // The index ctl-1 matches mp's position in contours, because ctl counts loop
                // iterations from 1.
                BorderCleaner.fillContour(imgSrc, contours, ctl-1);
            }

        }
        // b_return only signals rejection here; the returned bitmap is built from imgSrc, not
        // taken from b.
        if(b_return != null)b_return = MatBitmapConverter.toBitmapArgb8888(imgSrc);
        MatBitmapConverter.releaseMats(imgSrc, cutMat, a_Hole_info, contours);
        return b_return;
    }

    /**
     * Images not wider and taller than 14 pixels get no recognition. The line value picks the
     * pre-step: 1, 2, 4 and any value outside 1 to 5 first pass a top strip of 3, 1, 3 and 2 rows
     * to blankRegion, and 3 and 5 skip the strip. Values outside 1 to 5 then use dilateAndFilter
     * instead of filterContours. Exceptions are printed and swallowed, so the caller gets whatever
     * text was set, often empty.
     */
    public String recognize(Bitmap b, String scene, int whiteL, int offestX, int offestY, int wx, double offsetX, int line) {
        String ret = "";
        try {
            int i = b.getWidth();
            Bitmap b_gray_cutBoun;
            if (i > 14 && b.getHeight()>14) {
                Bitmap b_gray;
                //点阵图转二值图
                b_gray = preprocessor.binarize(b, whiteL);
                Bitmap b_gray_cutBoun_light;
                // filterBoxes may return null to reject the image, and recognition is then
                // skipped.
                if(outerFilterEnabled) b_gray = filterBoxes(b_gray,"out");
                b_gray_cutBoun = b_gray;

                if(b_gray != null) {
                    switch (line) {
                        case 1:
                            b_gray_cutBoun_light = imageHelper.blankRegion(0, 0, b_gray.getWidth() - 1, 3, b_gray);
                            b_gray_cutBoun = filterContours(b_gray_cutBoun_light, b_gray_cutBoun_light, scene, offsetX);
                            break;
                        case 2:
                            b_gray_cutBoun_light = imageHelper.blankRegion(0, 0, b_gray.getWidth(), 1, b_gray);
                            b_gray_cutBoun = filterContours(b_gray_cutBoun_light, b_gray_cutBoun_light, scene, offsetX);
                            break;
                        case 3:
                            b_gray_cutBoun = filterContours( b_gray, b_gray, scene, offsetX);
                            break;
                        case 4:
                            b_gray_cutBoun_light = imageHelper.blankRegion(0, 0, b_gray.getWidth(), 3, b_gray);
                            b_gray_cutBoun = filterContours(b_gray_cutBoun_light, b_gray_cutBoun_light, scene, offsetX);
                            break;
                        case 5:
                            b_gray_cutBoun = filterContours( b_gray, b_gray, scene, offsetX);
                            break;
                        default:
                            b_gray_cutBoun_light = imageHelper.blankRegion(0, 0, b_gray.getWidth() - 1, 2, b_gray);
                            b_gray_cutBoun = dilateAndFilter(b_gray_cutBoun_light, b_gray_cutBoun_light, scene, offsetX);
                    }
                    // Spaces are removed from the recognized text before it is returned.
                    ret = imageHelper.recognizeCard(b_gray_cutBoun, scene, offestX, offestY, wx , line).replace(" ", "");

                }
            }else {
                Log.e("OCR", "s_right=" + i + "，w=" + b.getWidth() + "，h=" + b.getHeight());
                b_gray_cutBoun = b;
            }
            // For images of 14 pixels or less, this recycles the caller's own b.
            b_gray_cutBoun.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //先按右侧文字边界裁剪，再过滤并识别
    public String recognizeWithWidth(Bitmap b, String scene, int whiteL, int offestX, int offestY, int wx, double offsetX,
                                     int line,int noWide) {
        String ret = "";
        try {
            Bitmap b_gray_cutBoun,b_gray_cutBoun_light;
            // The top-left 40 by 2 strip is passed to blankRegion before the edge search, and that
            // result is also the image that gets cropped.
            b_gray_cutBoun_light = imageHelper.blankRegion(0, 0, 40, 2, b);

            int sp_right; //右侧文字边界
            //noWide为0时查找右边界，否则直接使用整张图宽度
            if(noWide==0){
                // The second argument differs by tag (120 by default, 70 and 90 for two tags) and
                // is passed as it stands.
                if (gameTag.contains("Child_Xlsxmj_Wakeng")) {
                    sp_right = imageHelper.findLightEdgeInRow(b_gray_cutBoun_light, 120, b_gray_cutBoun_light.getHeight() - 1);
                }else if (gameTag.contains("Child_Rrytmj_PdkService")){
                    sp_right = imageHelper.findLeftEdge(b_gray_cutBoun_light,70);
                } else if (gameTag.contains("Child_Hjd_")){
                    sp_right =imageHelper.findLeftEdge(b_gray_cutBoun_light,90);
                }else {
                    sp_right = imageHelper.findLeftEdge(b_gray_cutBoun_light,120) ;
                }
            }else{
                sp_right = b_gray_cutBoun_light.getWidth();
            }

            // Recognition runs only when the boundary is past 400 and the image is taller than 20;
            // otherwise the values are logged and an empty string is returned. Even with noWide
            // set, a 380-pixel-wide image fails this test.
            if (sp_right > 400 && b_gray_cutBoun_light.getHeight()>20) {
                b_gray_cutBoun = preprocessor.binarize(cropper.cropRect(b_gray_cutBoun_light, 0, 0, sp_right, b_gray_cutBoun_light.getHeight()), whiteL);
                // Unlike recognize, which always uses scene out here, this passes the caller's
                // scene; a null from filterBoxes makes the next filter return null too.
                b_gray_cutBoun = filterBoxes(b_gray_cutBoun, scene);
                if(line==1){
                    b_gray_cutBoun_light = filterContours(b_gray_cutBoun, b_gray_cutBoun, scene, offsetX);
                }else{
                    b_gray_cutBoun_light = dilateAndFilter(b_gray_cutBoun, b_gray_cutBoun, scene, offsetX);
                }
                ret = imageHelper.recognizeCard(b_gray_cutBoun_light, scene, offestX, offestY, wx , line).replace(" ", "");
            }else {
                Log.e("OCR-W", "sp_right=" + sp_right + "，ImgW=" + b_gray_cutBoun_light.getWidth());
                Logger.writeLog("SpcheckErr："+"sp_right="+sp_right+"，ImgW="+b_gray_cutBoun_light.getWidth());
            }
            // Recycles whichever bitmap this variable holds last: the filtered image when
            // recognition ran, otherwise the blanked input.
            b_gray_cutBoun_light.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Works like filterContours, but the dilation size is always dilateSize whatever the tag. Each
     * outer contour of the dilated copy that is thin, short, small or full height has its box
     * passed to blankRegion, with results chained starting from b_ori. Returns null at once for a
     * null b.
     */
    public Bitmap dilateAndFilter(Bitmap b, Bitmap b_ori, String scene, double offsetX) {
        long start = System.currentTimeMillis();
        if (b == null) return null;
        Mat imgSrc = MatBitmapConverter.toMat(b); //二值化后的图片
        Mat cutMat = imgSrc.clone(); //拷贝一个mat
        opencvUtil.jniImageCardDilate(cutMat.getNativeObjAddr(), cutMat.getNativeObjAddr(), dilateSize, offsetX);

        Bitmap b_return = b_ori;
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(cutMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int  i = 0;
        for (MatOfPoint mp : contours) {
            i = i + 1;
            Imgproc.drawContours(imgSrc, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(mp);
            double m01 = moments.m01;
            double m00 = moments.m00;
            final Rect shell = Imgproc.boundingRect(contours.get(i-1));
            //宽度小于4，或高度小于总高的1/3.5
            boolean bc_condition = shell.width < 4 || shell.height < cutMat.rows() / 3.5 ? true : false;
            //高度不足一半且宽度小于7
            boolean baby_condition = shell.height < cutMat.rows() / 2 && shell.width < 7 ? true : false;
            //占满整个高度
            boolean is_contact_boundary = shell.height == cutMat.rows() ? true : false;
            // Any one of the three conditions blanks the contour's region. With cutMat.rows() at 35,
            // the bc_condition cut-off for shell.height is 10.
            boolean identifier = bc_condition || baby_condition || is_contact_boundary ;
            // With 35 rows, a box 6 wide and 15 tall clears bc_condition because 6 >= 4 and 15 >=
            // 10. baby_condition still catches it, since 15 < 35/2 = 17 by integer division and 6
            // < 7.
            if (identifier)
                b_return = imageHelper.blankRegion(shell.x,shell.y,shell.width,shell.height,b_return);
        }
        MatBitmapConverter.releaseMats(imgSrc, cutMat, hierarchy, contours);
        return b_return;
    }




}
