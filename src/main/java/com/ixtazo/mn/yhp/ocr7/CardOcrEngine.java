/*
 * Removes noise blobs from card-image bitmaps and passes the cleaned bitmap to a CardOcr instance
 * for text recognition. The entry points recognize and recognizeSp binarize with CardRecognizer
 * and may run erodeAndFilter. They blank a few top rows, then run filterContours or filterBlocks
 * (chosen by skp) and call recognizeCardAlt, stripping spaces from the result. Each filter
 * converts the bitmap to an OpenCV Mat, finds external contours, and erases or fills those whose
 * bounding boxes match size and position rules. Many thresholds depend on serviceName, which the
 * constructor reads once from the context.
 */
package com.ixtazo.mn.yhp.ocr7;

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
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Holds one CardOcr plus the image helpers and service-dependent settings. Every method reads
 * these fields and none writes them after construction.
 */
public class CardOcrEngine {

    /**
     * Stays empty if the constructor fails before assigning it, so every contains test below is
     * then false.
     */
    private String serviceName="";
    /**
     * Dilation size passed to the native dilate in filterBlocks and in filterContours when neither
     * special service rule applies; spDilateSize is used instead for the gg services when ocrname
     * contains "sp".
     */
    private double dilateSize=2.0;
    private double spDilateSize=3;
    private double margin=0;
    private Context context;
    private CardOcr otxtut;

    private CopencvUtil opencvUtil;
    private CardRecognizer imageTransformer;
    private BitmapEdgeScanner imageSpliter;
    /**
     * When false, recognize skips erodeAndFilter and goes straight from binarization to the
     * filters.
     */
    private boolean enableErode=true;

    /**
     * The CardOcr is built first, so if it throws, every later field keeps its default (null, or
     * "" for serviceName). The exception is logged and printed, and all services are stopped
     * through ServiceStopper2.
     */
    public CardOcrEngine(String S, Context mContext) {
        try {
            otxtut = new CardOcr(S, mContext);
            serviceName = ServiceStopper2.getContextSimpleName(mContext);
            context = mContext;
            opencvUtil = new CopencvUtil();
            imageTransformer = new CardRecognizer();
            imageSpliter = new BitmapEdgeScanner();

            // contains matches substrings, so any service name that includes either text also
            // disables erosion.
            if(serviceName.contains("Child_bflnyxDdzService") || serviceName.contains("Child_BflyqpDdzService")){
                enableErode=false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:"+e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(mContext);
        }
    }

    /**
     * tmat is only examined, while erasures are applied to dmat through blankRegion, and the
     * result of the last blankRegion (or dmat itself) is returned; callers here pass the same
     * bitmap for both, and a null tmat gives null.
     */
    public Bitmap filterContours(Bitmap tmat, Bitmap dmat,String ocrname,double dil) {
        System.currentTimeMillis();

        if(tmat==null){
            return null;
        }

        Mat jmat1 = MatBitmapConverter.toMat(tmat);
        Mat jmat2 = jmat1.clone();

        Bitmap outimg = dmat;

        boolean isgg=false;
        // A BfedyDdz service counts as both gg and blfed, so the sp rule below takes priority over
        // its size-4 dilation.
        if(serviceName.contains("Child_Gg")  || serviceName.contains("Child_BfedyDdz")) {
            isgg = true;
        }

        boolean isblfed =false;
        if(serviceName.contains("Child_BfedyDdz")) {
            isblfed = true;
        }

        // The dilation size is 3 for gg services when ocrname contains "sp", 4 for other BfedyDdz
        // cases, and 2 otherwise; dil is forwarded unchanged. Dilating merges nearby strokes, so
        // each glyph tends to form one external contour.
        if(isgg && ocrname.contains("sp")){
            opencvUtil.jniImageCardDilate(jmat2.getNativeObjAddr(), jmat2.getNativeObjAddr(), spDilateSize,dil);
        }else {
            if(isblfed){
                opencvUtil.jniImageCardDilate(jmat2.getNativeObjAddr(), jmat2.getNativeObjAddr(), 4, dil);
            }else {
                opencvUtil.jniImageCardDilate(jmat2.getNativeObjAddr(), jmat2.getNativeObjAddr(), dilateSize, dil);
            }
        }



        List<MatOfPoint> contoursbase = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outer boundaries, so holes inside glyphs are never tested as
        // separate blobs.
        Imgproc.findContours(jmat2, contoursbase, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        Iterator<MatOfPoint> each = contoursbase.iterator();
        // i follows the iterator, so contoursbase.get(i - 1) is the same contour as the one just
        // read.
        int i = 0;
        while (each.hasNext()) {
            MatOfPoint contour = each.next();
            i++;

            Imgproc.drawContours(jmat1, contoursbase, -1, new Scalar(0, 255, 0), 1);

            // For a contour with zero area m00 is 0, so the division gives NaN or infinity; the
            // cast turns NaN into 0, which falls in the top-quarter test below and gets the
            // contour erased.
            Moments moments = Imgproc.moments(contour);

            // vertical centre of the contour
            int centroidY =(int)( moments.m01 / moments.m00);

            Rect boundingRect = Imgproc.boundingRect(contoursbase.get(i - 1));
            // set when the contour is noise and gets erased from the output
            boolean flag_512=false;

            // Here the name must equal "sp" exactly. The blob is erased when narrower than 13,
            // shorter than 7, full height, or wider than a sixth of the image. Example: with 300
            // columns, a blob 60 wide is erased.
            if (ocrname.equals("sp")) {
                if ( (boundingRect.width < 13 || boundingRect.height < 7 || boundingRect.height == jmat2.rows() || boundingRect.width >  jmat2.cols()/6)) {
                    flag_512=true;
                }

                if (flag_512) {
                    outimg = otxtut.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, outimg);
                }



            } else {

                // The blob is erased when narrower than 7 or wider than scale*80, shorter than 7,
                // full height, or centred in the top quarter. A blob starting in the lower half is
                // also erased unless the image itself is 12 to 14 columns wide. Example: with 40
                // rows, a centroid above row 10 or a top edge at row 20 or lower removes it.
                if ((boundingRect.width < 7 || boundingRect.width > MyApp.scale*80.0 || boundingRect.height < 7 || boundingRect.height == jmat2.rows() ||
                        (  boundingRect.y >= jmat2.rows()/2  && (jmat2.cols() < 12  || jmat2.cols() > 14)) )
                        || centroidY < jmat2.rows()/4
 ) {

                    flag_512 =true;
                }

                if (flag_512) {
                    outimg = otxtut.blankRegion( boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, outimg);
                }
            }
        }

        // These Mats hold native memory, so each one is released explicitly rather than left to
        // garbage collection.
        for (MatOfPoint c : contoursbase) {
            c.release();
        }
        hierarchy.release();
        jmat2.release();
        jmat1.release();
        return outimg;
    }


    /**
     * Fills noise contours into a Mat copy of tmat and returns it as a new ARGB_8888 bitmap. It
     * returns null when tmat is null or when a service rule below discards the whole image; tmat2
     * doubles as that discard flag.
     */
    public Bitmap erodeAndFilter(Bitmap tmat, String ocrname) {
        if(tmat==null){
            return null;
        }


        Mat jmat1 = MatBitmapConverter.toMat(tmat);
        Mat jmat2 = jmat1.clone();
        Bitmap tmat2 = tmat;



        // Xl services erode the image natively. All others convert to gray and invert, so dark
        // glyphs become the white foreground that findContours traces.
        if(serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(jmat2.getNativeObjAddr(), jmat2.getNativeObjAddr(), 1, 1);
        }else{
            Imgproc.cvtColor(jmat2, jmat2, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(jmat2,jmat2);
        }

        List<MatOfPoint> contoursbase = new ArrayList<MatOfPoint>();
        Imgproc.findContours(jmat2, contoursbase, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Iterator<MatOfPoint> each = contoursbase.iterator();
        int i =0;

        while (each.hasNext()) {
            MatOfPoint contour = each.next();

            // Once a rule sets tmat2 to null, the remaining contours are skipped and null is
            // returned.
            if (tmat2 != null) {
                i++;

                Imgproc.moments(contour);

                Rect boundingRect = Imgproc.boundingRect(contoursbase.get(i - 1));

                // the contour reaches the right border or spans the full height
                boolean touchesEdge = boundingRect.x + boundingRect.width == tmat2.getWidth()
                        || boundingRect.height == tmat2.getHeight();

                boolean isoutter =false;
                // recognize passes "out" here, while recognizeSp passes its own typex, which
                // selects the non-out rule unless it contains "out".
                if(ocrname.contains("out")){
                    isoutter=true;
                }

                boolean isright = false;
                if(isoutter) {

                    // In the out case a blob is only treated as right-side noise when it starts
                    // beyond scale*80 and is also thin by the service rule below.
                    boolean isFar = boundingRect.x > MyApp.scale*80.0;
                    boolean isThin = false;


                    if(serviceName.contains("Child_BfedyDdz")){

                        // Example: with jmat2.rows() at 38, a contour that reaches the bottom and is
                        // taller than 20 discards the whole image.
                        if(boundingRect.y+boundingRect.height>=jmat2.rows() &&boundingRect.height>jmat2.rows()/1.9) {
                            tmat2 = null;
                        }else {
                            // BfedyDdzService uses a height limit relative to the image. Example:
                            // with 35 rows, blobs shorter than 10 count as thin.
                            if(serviceName.contains("Child_BfedyDdzService")) {
                                isThin = boundingRect.width < 2 || boundingRect.height < jmat2.rows()/3.5;
                            }else{
                                isThin = boundingRect.width < 2 || boundingRect.height < 6;
                            }
                        }

                    }else if(serviceName.contains("Child_Xlsxmj_DdzService")){
                        // Example: with 28 rows, a blob reaching the bottom that is taller than 20
                        // discards the image. isThin stays false here, so isright is always false
                        // for this service.
                        if(boundingRect.y+boundingRect.height>=jmat2.rows() &&boundingRect.height>jmat2.rows()/1.4) {
                            tmat2 = null;
                        }
                    }else {

                        // Example: with 38 rows, a blob shorter than 20 or narrower than 2 counts
                        // as thin.
                        isThin = boundingRect.width < 2
                                    || boundingRect.height < jmat2.rows()/1.9;

                    }

                    isright = isFar && isThin;
                }else{
                    // Without "out", the start limit is scale*100 instead of scale*80, with the
                    // same thin test as the default branch.
                    isright= boundingRect.x>MyApp.scale*100.0
                            && ((boundingRect.width<2 || boundingRect.height < jmat2.rows()/1.9));
                }
                // Flags tiny specks (under scale*3 in width or height) whose top lies in roughly
                // the lowest sixth of the image, below rows/1.2.
                boolean Higher = boundingRect.y>jmat2.rows()/1.2
                        && (boundingRect.width<MyApp.scale*3.0||boundingRect.height<MyApp.scale*3.0);

                // Flags slivers narrower than 2, blobs shorter than 7, and blobs wider than
                // scale*80, whatever their position.
                boolean isLen = boundingRect.width < 2.0
                        || boundingRect.height < 7.0
                        || boundingRect.width > MyApp.scale*80.0;


                boolean flag_512 = isright || Higher || isLen;

                // These service rules run after flag_512 is combined and can override it. For
                // BfedyDdz, blobs in the left scale*30 columns whose top lies above rows/1.6 are
                // always kept.
                if(serviceName.contains("Child_BfedyDdz")){
                    if(boundingRect.x < MyApp.scale*30.0 && boundingRect.y < jmat2.rows()/1.6) {
                        flag_512 = false;
                    }
                }else if(serviceName.contains("Child_BfedyEdyService")){
                    if(boundingRect.x < MyApp.scale*30.0 && boundingRect.y > jmat2.rows()/1.6) {
                        flag_512 = true;
                    }
                }else if(serviceName.contains("Child_Wl_")){
                    // For Wl_ services without "sp", touchesEdge is recomputed only when it was
                    // false. A blob then counts as edge noise if it meets the top or bottom row,
                    // starts inside a band set by MyApp.cardWidth, or starts far right and is
                    // shorter than scale*30.
                    if(!ocrname.contains("sp") && !touchesEdge) {
                        boolean atBorder = boundingRect.y + boundingRect.height == tmat2.getHeight() || boundingRect.y == 0;
                        boolean inMiddle = boundingRect.x > MyApp.scale * (MyApp.cardWidth / 1.65)
                                && boundingRect.x < MyApp.scale * (MyApp.cardWidth + 2.0F);
                        boolean farShort = boundingRect.x > MyApp.scale * (MyApp.cardWidth * 1.7)
                                && boundingRect.height < MyApp.scale * 30.0;
                        touchesEdge = atBorder || inMiddle || farShort;
                    }
                }else if(serviceName.contains("Child_Bfedy2Ddz") && ocrname.contains("sp") && boundingRect.y == 0){
                    touchesEdge = true;
                }

                // The fill uses the contour's index in contoursbase and paints jmat1, the
                // unprocessed copy, so the returned bitmap keeps the original pixels except the
                // filled blobs.
                if ((flag_512 || touchesEdge) && tmat2 != null) {
                    BorderCleaner.fillContour(jmat1, contoursbase, i - 1);
                }
            }
        }

        return tmat2 != null ? MatBitmapConverter.toBitmapArgb8888(jmat1) : tmat2;
    }




    /**
     * Returns an empty string when the image is 14 pixels or smaller in either dimension, when
     * erodeAndFilter discards it, or when any step throws. cc goes to binarize, and aa, bb, dd and
     * skp are forwarded to recognizeCardAlt.
     */
    public String recognize(Bitmap tmat2,String typex,int cc,int aa,int bb,int dd,double dilate,int skp) {

        String ormat="";
        try {
            int siright = tmat2.getWidth();

            if (siright > 14 && tmat2.getHeight() > 14) {

                // The binarized bitmap replaces tmat2, so all later steps and the size log work on
                // it.
                tmat2 = imageTransformer.binarize(tmat2,cc) ;

                if(enableErode) {
                    tmat2 = erodeAndFilter(tmat2, "out");
                }


                        if(tmat2!=null){

                            // skp picks the cleanup. 3 and 5 filter the whole image, 1 blanks the
                            // top 3 rows, 2 the top row, and 4 the top 3 rows at full width. Any
                            // other value blanks the top 2 rows and uses filterBlocks instead of
                            // filterContours. Blanked widths are width-1 for 1 and the default,
                            // and full width for 2 and 4.
                            if (skp == (3) ) {
                                Bitmap trimg30 = filterContours(tmat2,tmat2,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }else if(skp==(1)) {
                                Bitmap trimg30 = otxtut.blankRegion(0, 0, tmat2.getWidth()-1, 3, tmat2) ;
                                trimg30 = filterContours(trimg30,trimg30,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }else if(skp==(2)) {
                                Bitmap trimg30 = (otxtut.blankRegion(0, 0, tmat2.getWidth(), 1, tmat2));
                                trimg30 = filterContours(trimg30,trimg30,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }else if(skp==(4)) {
                                Bitmap trimg30 = otxtut.blankRegion(0, 0, tmat2.getWidth(), 3, tmat2) ;
                                trimg30 = filterContours(trimg30,trimg30,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }else if(skp==(5)) {
                                Bitmap trimg30 = filterContours(tmat2,tmat2,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }else {

                                Bitmap trimg30 =otxtut.blankRegion(0, 0, tmat2.getWidth()-1, 2, tmat2) ;
                                trimg30 = filterBlocks(trimg30,trimg30,typex,dilate) ;
                                ormat = otxtut.recognizeCardAlt(trimg30, typex,aa,bb,dd,skp).replace(" ", "");
                            }


                        }
            }else{
                // siright equals the width here, so the log shows the width twice along with the
                // height.
                Log.e("OCR", "s_right=" + siright + "，w=" + tmat2.getWidth() + "，h=" + tmat2.getHeight());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return ormat;
    }





    /**
     * Blanks a 40x2 strip at the top-left, then takes the content width from findLeftEdge, or the
     * full width when llSub is nonzero. Images at most 400 wide or 20 high are only logged.
     * Otherwise the image is cropped to that width, binarized, passed through erodeAndFilter with
     * typex, filtered, and recognized.
     */
    public String recognizeSp(Bitmap tmat2,String typex,int cc,int aa,int bb,int dd,double dilate,int skp,int llSub) {
        String ocrxxx="";

        try {
            int siright;

            int headWidth=40;
            int headHeight=2;
            int headX=0;
            int headY=0;

            tmat2 = otxtut.blankRegion(headX,headY, headWidth, headHeight, tmat2);
            if(llSub==0) {
                int threshold=140;
                if((serviceName.contains("Child_bflnyxDdz")||serviceName.contains("Child_Xlsxmj_Ddz")||serviceName.contains("Child_Qmnmgmj_Ddz"))){
                    // These three services use threshold 90 instead of 140 when findLeftEdge
                    // measures the content width.
                    threshold=90;
                }
                siright = otxtut.findLeftEdge(tmat2, threshold);
            }else{
                siright=tmat2.getWidth();
            }

            if (siright > 400 && tmat2.getHeight() > 20) {

                // The crop keeps columns 0 to siright at full height. If erodeAndFilter returns
                // null, both filters also return null.
                Bitmap trimg30 = erodeAndFilter(imageTransformer.binarize(imageSpliter.cropRect(tmat2, 0, 0, siright, tmat2.getHeight()), cc), typex);

                // skp 1 uses the contour-shape filter; every other value uses filterBlocks.
                if(skp==(1)) {
                    tmat2 = filterContours(trimg30,trimg30,typex,dilate) ;
                }else {
                    tmat2 = filterBlocks(trimg30,trimg30,typex,dilate) ;
                }
                ocrxxx = otxtut.recognizeCardAlt(tmat2, typex,aa,bb,dd,skp).replace(" ", "");

            }else
            {
                Log.e("OCR", "sp_right=" + siright + "，ImgW=" + tmat2.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + siright + "，ImgW=" + tmat2.getWidth());
            }

            // Recycles whichever bitmap tmat2 now refers to, so it must not be used after this
            // call.
            tmat2.recycle();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return ocrxxx;
    }


    /**
     * Like filterContours, but it always uses dilateSize and erases by block shape. Example: with
     * jmat2.rows() at 35, blocks shorter than 10, or shorter than 17.5 and narrower than 7, are
     * erased.
     */
    public Bitmap filterBlocks(Bitmap tmat, Bitmap dmat,String ocrname,double dil) {
        System.currentTimeMillis();

        if(tmat==null){
            return null;
        }

        Mat jmat1 = MatBitmapConverter.toMat(tmat);
        Mat jmat2 = jmat1.clone();

        // Unlike filterContours, the dilation size never depends on the service name.
        opencvUtil.jniImageCardDilate(jmat2.getNativeObjAddr(), jmat2.getNativeObjAddr(), dilateSize,dil);


        List<MatOfPoint> contoursbase = new ArrayList<MatOfPoint>();
        Imgproc.findContours(jmat2, contoursbase, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        Iterator<MatOfPoint> each = contoursbase.iterator();
        Bitmap outimg = dmat;
        int i = 0;
        while (each.hasNext()) {
            MatOfPoint contour = each.next();
            i++;

            Imgproc.drawContours(jmat1, contoursbase, -1, new Scalar(0, 255, 0), 1);

            Imgproc.moments(contour);


            Rect boundingRect = Imgproc.boundingRect(contoursbase.get(i - 1));
            // set when the block is noise and gets erased from the output
            boolean flag_512=false;

                if((boundingRect.width < 4 || boundingRect.height < jmat2.rows()/3.5)) {
                    flag_512=true;
                }

                if(boundingRect.height < jmat2.rows()/2 && boundingRect.width < 7){
                    flag_512=true;
                }


                // Full-height blocks are erased as in filterContours.
                if(boundingRect.height == jmat2.rows() ){
                    flag_512=true;
                }

                if (flag_512) {
                    outimg = otxtut.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, outimg);
                }

        }

        // If no block matched, dmat is returned unchanged.
        return outimg;
    }

}
