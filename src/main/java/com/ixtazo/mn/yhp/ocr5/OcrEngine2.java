/*
 * Cleans single-line card images and runs OCR on them, with kernels and thresholds picked by
 * substrings of the hosting service's simple name. recognizeLine and recognizeSpLine are the entry
 * points. Each binarizes the line, may run an erode pass (erodeSegment or erodeSegmentAlt) that
 * fills border lines and stray marks, then runs a dilate pass (dilateSegment or dilateSegmentAlt)
 * that merges glyphs into blobs and blanks blobs failing size and position checks, and finally
 * calls recognizeText. All passes share serviceName, set once in the constructor, and the CardOcr
 * helper, which both blanks regions and performs recognition.
 */
package com.ixtazo.mn.yhp.ocr5;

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
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OcrEngine2 {
    /**
     * Whitens rectangles for every cleanup pass through blankRegion, performs the actual
     * recognition, and supplies findLeftEdge to recognizeSpLine.
     */
    private CardOcr tessHelper;
    private BitmapEdgeScanner imageEnhancer;
    private CardRecognizer imageCropper;
    private CopencvUtil copencvUtil;
    /**
     * Set from the context's simple name in the constructor. Every contains check in this class
     * reads it, and it stays empty if construction fails before it is assigned.
     */
    private String serviceName="";
    private Context context;
    /**
     * False only for Child_XlDdzService; recognizeLine then skips erodeSegmentAlt and dilates the
     * binarized line directly.
     */
    private boolean useBinarize=true;
    /**
     * Builds the helpers in order. If any step throws, the error is logged and printed and every
     * service is stopped through ServiceStopper2, and fields not yet assigned stay null.
     */
    public OcrEngine2(String dataPath, Context context) {
        try {
            this.tessHelper = new CardOcr(dataPath,context);
            serviceName=ServiceStopper2.getContextSimpleName(context);
            this.context=context;
            copencvUtil = new CopencvUtil();
            imageCropper = new CardRecognizer();
            imageEnhancer = new BitmapEdgeScanner();
            // A substring match, so any service name containing this text turns off the erode
            // pass.
            if(serviceName.contains("Child_XlDdzService")){
                useBinarize=false;
            }
           Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" +e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }
    /**
     * Kernel size passed to the native dilation in dilateSegment for most services and in
     * dilateSegmentAlt for all of them; Child_Zjsk_SkhService uses dilateKernelSkh instead.
     */
    private double dilateKernel=2;
    private double dilateKernelSkh=3;
    private double reserved=0;
    /**
     * Finds blobs on a dilated copy of source and blanks, on target, each blob whose bounding box
     * fails the rule set chosen by info. A box survives only when both flags are 0. Blanking
     * results are chained, so each blankRegion call receives the bitmap returned by the previous
     * one.
     */
    public Bitmap dilateSegment(Bitmap source, Bitmap target, String info, double lineHeight) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(source);
        // Dilation and contour search work on the clone, so contour coordinates match source's
        // size while the pixels that get blanked belong to target.
        Mat workMat = srcMat.clone();
        if(serviceName.contains("Child_Zjsk_SkhService")){
            copencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(),dilateKernelSkh, lineHeight);
        }else {
            copencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateKernel, lineHeight);
        }
        List<MatOfPoint> contours = new ArrayList();
        // RETR_EXTERNAL keeps only outer contours, so a glyph with holes yields a single box.
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Iterator iterator = contours.iterator();
        Bitmap bitmap = target;
        // 按轮廓外接矩形判断，清除不符合条件的区域
        while(iterator.hasNext()) {
            MatOfPoint contour = ((MatOfPoint)iterator.next());
            index++;
            Imgproc.drawContours(srcMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(((Mat)contour));
            // m00 is a double; for a zero-area contour, 0/0 gives NaN and casts to 0, while a
            // nonzero m01 over 0 casts to Integer.MAX_VALUE.
            int centroidY=(int) (moments.m01 / moments.m00);
            Rect rec = Imgproc.boundingRect(((MatOfPoint)contours.get(index - 1)));
            if (info.equals("sp_nb_pop")) {
                int len_nb_judge = rec.width >= 13 && rec.height >= 7 ? 0 : 1;
                // cols()/6 truncates: with 125 columns the limit is 20, so a 21-wide box sets
                // xb_judge to 1 and is blanked. A box as tall as the image is blanked regardless
                // of width.
                int xb_judge = rec.height != workMat.rows() && rec.width <= workMat.cols() / 6 ? 0 : 1;
                if (serviceName.contains("Child_yhl_SkService")) {
                    // For this service len_nb_judge is recomputed, while xb_judge keeps its
                    // general value. When rec.x is exactly screenScale*120, neither side matches,
                    // so len_nb_judge is 0.
                    len_nb_judge = rec.x > MyApp.scale * 120
                            && (rec.width < 10 || rec.height < 7)
                            || (rec.x < MyApp.scale * 120
                            && (rec.width < 5
                            || rec.height < 6)) ?
                            1 : 0;
                }
               // Continuing skips blankRegion, leaving the box's pixels untouched in the bitmap.
               if (len_nb_judge == 0 && xb_judge == 0) {
                    continue;
                }
            }else if (info.equals("sp")) {
                int len_nb_judge = rec.width >= 13 && rec.height >= 7 ? 0 : 1;
                int xb_judge = rec.height != workMat.rows() && rec.width <= workMat.cols() / 6 ? 0 : 1;
                if (serviceName.contains("Child_yhl_Sk")) {
                    len_nb_judge = rec.x > MyApp.scale * 120
                            && (rec.width < 13 || rec.height < 7)
                            || (rec.x < MyApp.scale * 120
                            && (rec.width < 9
                            || rec.height < 7)) ?
                            1 : 0;
                }
                if (len_nb_judge == 0 && xb_judge == 0) {
                    continue;
                }
            } else {
                int len_nb_judge = rec.width >= 7&&rec.height >= 7?0:1;
                    // Here a box also needs its top above the middle (unless the image is 12 to 14
                    // columns wide) and a centroid at or below a quarter of the height. In a
                    // 40-row image, a box with centroidY 8 fails because 8 < 10.
                    int xb_judge = rec.height != workMat.rows() &&
                            (rec.y < workMat.rows()/2
                                    || workMat.cols()>=12
                                    && workMat.cols()<=14) && centroidY>=workMat.rows()/4?0:1;
                    // Only the width limit is relaxed for this service, from 7 to 5; the position
                    // checks in xb_judge still apply.
                    if (serviceName.contains("Child_yhl_Sk")) {
                        len_nb_judge = rec.width >= 5 && rec.height >= 7?0:1;
                    }
                    if (len_nb_judge == 0 && xb_judge == 0) {
                        continue;
                    }
                }
            // Reached for every box that fails either check.
            bitmap = tessHelper.blankRegion(rec.x, rec.y, rec.width, rec.height, bitmap);
        }
        return bitmap;
    }

    /**
     * Fills, directly in the source Mat, contours that look like thin lines, specks or frame
     * edges, then returns a new ARGB_8888 bitmap built from that Mat.
     */
    public Bitmap erodeSegment(Bitmap source, String info) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(source);
        Mat workMat = srcMat.clone();
        if(serviceName.contains("Child_Xl")){
            copencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);
        }else {
            // Grey conversion then inversion turns dark text on a light background into light
            // foreground, which findContours treats as the objects to trace.
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        List<MatOfPoint> contours = new ArrayList();
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Iterator iterator = contours.iterator();
        while(iterator.hasNext()) {
            MatOfPoint contour = ((MatOfPoint)iterator.next());
            ++index;
            Imgproc.moments(((Mat)contour));
            Rect rec = Imgproc.boundingRect(((MatOfPoint)contours.get(index - 1)));
            // index has already been incremented, so index - 1 is the current contour's position.
            // Boxes with rec.x + rec.width equal to the source width, or rec.height equal to its height,
            // are always filled.
            boolean fill = rec.width < 2 && rec.height < workMat.rows() / 2
                    || rec.height < 7 || rec.width >  MyApp.scale*80;
            fill |= rec.x +rec.width==source.getWidth()||rec.height == source.getHeight();
            if(serviceName.contains("Child_yhl_SkService")) {
            }
            // Besides the edge cases, in a 30-row image a contour 1 wide and 20 tall is not
            // filled, because 20 is not under 15, while any contour under 7 tall is filled. At
            // scale 2.0, any contour wider than 160 is filled.
            if(fill) {
               // Fills on srcMat, the unprocessed image, so the erosion or inversion used for
               // detection never reaches the output.
               BorderCleaner.fillContour(srcMat, contours, index - 1);
            }
        }
        if(source != null) {
            // Returns a new bitmap; the caller's source bitmap is not modified.
            source = MatBitmapConverter.toBitmapArgb8888(srcMat);
        }
        return source;
    }

    /**
     * Spaces are stripped from the recognized string before it is returned.
     */
    public String recognizeText(Bitmap image, String info, int s_left, int v_top, int s_right, int dilateWidth) {
        return this.tessHelper.recognizeCardAlt(image, info,
                 s_left, v_top, s_right,  dilateWidth).replace
                (" ", "");
    }
    //去掉不必要的边框线后识别
    public String recognizeLine(Bitmap line_im, String info,
                                int bina,
                                int s_left, int v_top,
                                int s_right,
                                double line_height, int dilateWidth) {
        Bitmap line_im_bina = null;
        Bitmap  line_im_bina_de = null;
        String result = "";
        try {
            if (line_im.getWidth() <= 14 || line_im.getHeight() <= 14) {
                Log.e("OCR","s_right="+line_im.getWidth()+"，w="+line_im.getWidth()
                        +"，h="+line_im.getHeight());
                line_im.recycle();
            } else {
                 // bina is passed through as the binarization setting for imageCropper.
                 line_im_bina = imageCropper.binarize(line_im, bina);
                if(useBinarize) {
                    line_im_bina_de = this.erodeSegmentAlt(line_im_bina, "out");
                }else
                    line_im_bina_de =line_im_bina;
                // dilateWidth picks both the dilate variant and any pre-blanking: 1, 3 and 5 go
                // straight to dilateSegment, 4 first whitens the top 3 rows, and any other value
                // whitens the top 2 rows (all but the last column) and uses dilateSegmentAlt.
                if(dilateWidth==1 || dilateWidth==3){
                    line_im_bina_de=dilateSegment(line_im_bina_de, line_im_bina_de, info, line_height);
                }else if(dilateWidth==4){
                    // Clears a strip along the top edge so a frame line there cannot merge with
                    // glyphs during dilation.
                    Bitmap bm = tessHelper.blankRegion(0, 0,
                            line_im_bina_de.getWidth(), 3, line_im_bina_de);
                    line_im_bina_de=dilateSegment(bm, bm, info, line_height);
                }else if(dilateWidth==5){
                    line_im_bina_de=dilateSegment(line_im_bina_de, line_im_bina_de, info, line_height);
                }else{
                    Bitmap bm = tessHelper.blankRegion(0, 0,
                            line_im_bina_de.getWidth()-1, 2, line_im_bina_de);
                    line_im_bina_de=dilateSegmentAlt(bm, bm, info, line_height);
                }
                // Only the final cleaned bitmap is recycled here. Any exception leaves result at
                // its last value, empty unless recognition already finished.
                result= recognizeText(line_im_bina_de, info, s_left, v_top, s_right, dilateWidth).replace(" ", "");
                line_im_bina_de.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    public  String recognizeSpLine(Bitmap line_im,
                                            String info,
                                            int bina,
                                            int sp_left,
                                            int v_top,
                                            int s_right,
                                            double line_height,
                                            int dilateWidth,int spAuto) {
        Log.e("", "bina=" + bina);
        String result = "";
        Bitmap line_im_bina = null;
        Bitmap space_line=null;

       try {
           // Whitens a 40×2 strip at the top-left corner before the right edge is searched.
           space_line=tessHelper.blankRegion(0, 0,
                   40, 2,
                   line_im);
           int sp_right;
           // With spAuto 0 the crop width comes from findLeftEdge with 120 as its argument; any
           // other value keeps the full width.
           if(spAuto==0) {
               sp_right = tessHelper.findLeftEdge(space_line, 120);
           }else{
               sp_right=space_line.getWidth();
           }
            // A usable width of 400 or less, or a height of 20 or less, is logged and yields an
            // empty string.
            if (sp_right<=400||space_line.getHeight()<=20) {
                Log.e("OCR","sp_right="+sp_right+"，ImgW="+space_line.getWidth()
                );
                Logger.writeLog(info+"-SpErr："+"sp_right="+sp_right+"，ImgW="+space_line.getWidth()
                );
                space_line.recycle();
            } else {
                // Keeps columns 0 to sp_right across the full height, dropping anything right of
                // the found edge.
                Bitmap line_im_bina_util_end=imageEnhancer.cropRect(space_line,0,0,sp_right,space_line.getHeight());
                line_im_bina = imageCropper.binarize(line_im_bina_util_end, bina);
                // Uses erodeSegment rather than the Alt variant, so service-specific frame-line
                // rules do not apply here.
                Bitmap line_im_bina_de = erodeSegment(line_im_bina, info);
                if (dilateWidth == 1) {
                    line_im_bina_de = dilateSegment(line_im_bina_de, line_im_bina_de, info, line_height);
                } else {
                    line_im_bina_de = dilateSegmentAlt(line_im_bina_de, line_im_bina_de, info, line_height);
                }
                result = recognizeText(line_im_bina_de, info, sp_left, v_top, s_right, dilateWidth).replace(" ", "");
                line_im_bina_de.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Uses one kernel for every service, ignores its type argument, and blanks a box when any flag
     * is 1 rather than keeping boxes that pass.
     */
    public Bitmap dilateSegmentAlt(Bitmap source, Bitmap target, String type, double mat_reco) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(source);
        Mat workMat = srcMat.clone();
        copencvUtil
                .jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateKernel, mat_reco);
        List<MatOfPoint> contours = new ArrayList();
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Iterator iterator = contours.iterator();
        Bitmap bitmap = target;
        while(iterator.hasNext()) {
            MatOfPoint contour = ((MatOfPoint)iterator.next());
            int nextIndex = index + 1;
            Imgproc.drawContours(srcMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(((Mat)contour));
            double m01=moments.m01;
            double m00=moments.m00;
            // nextIndex - 1 equals index, the current contour's position; index only advances at
            // the end of the loop body.
            Rect rec = Imgproc.boundingRect(((MatOfPoint)contours.get(nextIndex - 1)));
            // Here the flags work the other way round: any flag set to 1 sends the box to
            // blankRegion. workMat.rows()/3.5 is floating point (28 gives 8.0), while workMat.rows()/2
            // truncates (27 gives 13).
            int len_nb_judge = rec.width >= 4
                    && !(rec.height<workMat.rows()/3.5)
                    ? 0 : 1;
            int xb_judge = rec.height<workMat.rows()/2&&rec.width<7
                    ? 1 : 0;
            // A contour whose rec.height equals workMat.rows() is always blanked.
            int fullHeight = rec.height == workMat.rows() ? 1 : 0;
            // In a 30-row image rows()/3.5 is about 8.57, so an 8-tall box is blanked. A box 6
            // wide and 14 tall is blanked too, since 14 < 15 and 6 < 7.
            if(len_nb_judge!=0 || xb_judge!=0||fullHeight!=0) {
                bitmap = tessHelper.blankRegion(rec.x, rec.y, rec.width, rec.height, bitmap);
            }
            index = nextIndex;
        }
        return bitmap;
    }

    /**
     * Works like erodeSegment but with a stricter base rule and extra frame-line rules per
     * service. recognizeLine uses it unless useBinarize is false.
     */
    public  Bitmap erodeSegmentAlt(Bitmap source, String info) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(source);
        Mat workMat = srcMat.clone();
        // The service checks that follow are tried in order, so a name matching several substrings
        // gets only the first matching branch.
        if(serviceName.contains("Child_Xl")) {
            copencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);
        }else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }
        List<MatOfPoint> contours = new ArrayList();
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        Iterator iterator = contours.iterator();
        while(iterator.hasNext()) {
            MatOfPoint contour = ((MatOfPoint)iterator.next());
            ++index;
            Imgproc.moments(((Mat)contour));
            Rect rec = Imgproc.boundingRect(((MatOfPoint)contours.get(index - 1)));
            // && binds tighter than ||, so rec.width < 2 or rec.height < 3 fill on their own. rec.height below 7
            // fills only together with rec.width above screenScale*80, which is 160 at screenScale
            // 2.0.
            boolean fill = (rec.width < 2 ||
                    rec.height < 7)
                    && rec.width > MyApp.scale * 80
                    || rec.width < 2|| rec.height < 3;
            // 按服务类型追加需要清除的边框线条件
            if(serviceName.contains("Child_Wl_")) {
                // When rec.y lies between screenScale*12 and workMat.rows()/2.2, a contour fills if
                // rec.height is under screenScale*20. Otherwise it needs rec.width above screenScale*50 and
                // rec.height under a third of workMat.rows().
                boolean lineFound = (rec.height > workMat.rows() / 2 && rec.y + rec.height == workMat.rows()
                        && rec.width>MyApp.scale*35)
                        || (rec.y>MyApp.scale*12
                        &&  rec.y < workMat.rows()/2.2 ?
                        rec.height < MyApp.scale *20:
                        rec.width > MyApp.scale*50
                                && rec.height<workMat.rows()/3);
                // The first alternative catches a tall, wide contour resting on the bottom edge,
                // such as a vertical frame stroke joined to a baseline.
                fill |= lineFound;
            } else if(serviceName.contains("Child_Zjsk_SkhService")) {
                // Fills a narrow contour touching the bottom edge and shorter than half the
                // height; at scale 2.0 that means under 16 wide.
                boolean lineFound = rec.height + rec.y==workMat.rows() && rec.width<MyApp.scale*8
                        && rec.height<workMat.rows()/2;
                fill |= lineFound;
            } else if(serviceName.contains("Child_yhl_Sk")) {
                boolean lineFound = rec.height + rec.y==workMat.rows() ;
                if(lineFound&&rec.width>MyApp.scale*10) {
                    Bitmap.Config config = source.getConfig();
                    Bitmap bm=source.copy(config, true);
                    // For this service a bottom-touching contour wider than screenScale*10 is not
                    // filled. Instead source becomes the blankRegion result on a copy of source at
                    // column rec.x+rec.width-1, and that column is painted white in srcMat too. The edge
                    // checks below use that bitmap until the final conversion replaces source with
                    // the bitmap built from srcMat.
                    source=tessHelper.blankRegion(rec.x+rec.width-1, rec.y, 1, rec.height, bm);
                    Imgproc.rectangle(srcMat, new Rect(rec.x+rec.width-1, rec.y, 1, rec.height), new Scalar(255, 255, 255, 255), Core.FILLED);
                } else {
                    fill |= lineFound;
                }
            }
            // Applied after every service branch, so contours reaching the right edge or spanning
            // the full height are still filled.
            fill |= rec.x + rec.width == source.getWidth() || rec.height == source.getHeight();
            if(fill) {
                BorderCleaner.fillContour(srcMat, contours, index - 1);
            }
        }
        if(source != null) {
            // Replaces whatever source held, including the yhl_Sk copy, with a new bitmap built
            // from srcMat.
            source = MatBitmapConverter.toBitmapArgb8888(srcMat);
        }
        return source;
    }
}
