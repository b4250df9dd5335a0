/*
 * Reads card text from bitmaps in two pipelines, recognizeText and recognizeSpecialText. Each
 * pipeline optionally passes fixed per-game boxes to CardOcr.blankRegion, then binarizes the
 * bitmap and runs two contour passes: an edge/noise pass, then a dilation pass. Boxes that break
 * size or position rules are handed to blankRegion, and the result goes to recognizeCardAlt with
 * spaces stripped. The gameName captured by the constructor picks thresholds and extra rules in
 * every method. When construction throws, later fields stay null, and the recognize methods catch
 * the resulting exception and return an empty string.
 */
package com.ixtazo.mn.yhp.ocr7;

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
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 文本识别器
 * recognizeText识别普通区域
 * recognizeSpecialText识别特殊区域
 */
public class CardTextRecognizer2 {
    /**
     * Shared by every stage: blanking boxes, finding the right limit in recognizeSpecialText, and
     * the final recognizeCardAlt call.
     */
    private CardOcr imageCropper;
    private CardRecognizer bitmapProcessor;
    private BitmapEdgeScanner bitmapCropper;
    private CopencvUtil cvUtil;
    /**
     * Matched by substring throughout. The empty default matches no game branch, so if the
     * constructor fails before assignment, the generic thresholds apply.
     */
    private String gameName = "";
    /**
     * Dilation size used by filterDilatedContours for ordinary games, and the only size
     * dilateContours ever uses.
     */
    private double dilateSize = 2;
    /**
     * Used only when gameName contains Child_BfedyDdz and the tag contains "sp".
     */
    private double dilateSizeSpecial = 3;
    private Context context;
    private double offset = 0;
    /**
     * When false, recognizeText skips the eraseEdgeBoxes pass; the constructor clears it for two
     * game names.
     */
    private boolean trimEnabled=true;
    // 构造函数，传入本地数据路径
    public CardTextRecognizer2(String dataPath, Context context) {
        // Any exception here is logged and triggers ServiceStopper2.stopAllServices, yet the
        // object is still returned with only the fields set before the failure.
        try {
            imageCropper = new CardOcr(dataPath, context);
            // Must be set before the trimEnabled check below, which reads it.
            this.gameName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            cvUtil = new CopencvUtil();
            bitmapProcessor = new CardRecognizer();
            bitmapCropper = new BitmapEdgeScanner();
            // 以下游戏使用时禁用裁切干扰
            if (gameName.contains("Child_bflnyxDdzService") || gameName.contains("Child_BflyqpDdzService")) {
                trimEnabled=false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }

    }


    // 轮廓膨胀处理接口
    public Bitmap filterDilatedContours(Bitmap filteredBitmap, Bitmap binaryBitmap, String tag, double shakeScreen) {
        // Dilates a copy of filteredBitmap and finds its outer contours. Each contour whose
        // bounding box fails the rules for the tag is handed with binaryBitmap to blankRegion, and
        // binaryBitmap is reassigned each time. Callers pass one bitmap as both arguments, so
        // boxes found on the dilated image are applied to the same pixels. The method returns null
        // when filteredBitmap is null.
        long start = System.currentTimeMillis();
        if (filteredBitmap == null) {
            return null;
        }
        Mat imgMat = MatBitmapConverter.toMat(filteredBitmap);
        Mat dilateMat = imgMat.clone();
        // Dilation size by case: Child_BfedyDdz with a tag containing "sp" gets dilateSizeSpecial
        // (3). Zhongzhi and Qlmj games get 4 for "sp" tags and 3 otherwise. Child_BfedyDdz with
        // other tags gets 4. Every other case gets dilateSize (2). Both Bfedy flags test the same
        // substring.
        boolean dibuBeidou = gameName.contains("Child_BfedyDdz");
        boolean isSpecial = gameName.contains("Child_Zhongzhi_") || gameName.contains("Child_Qlmj_") ? true : false;
        boolean dibu32yg = gameName.contains("Child_BfedyDdz");
        if (dibuBeidou && tag.contains("sp")) {
            // Source and destination share one native address, so the dilation runs in place on
            // dilateMat, leaving imgMat untouched.
            cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), dilateSizeSpecial, shakeScreen);
        } else if (isSpecial) {
            if (tag.contains("sp")) {
                cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), 4, shakeScreen);
            } else {
                cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), 3, shakeScreen);
            }
        } else {
            if (dibu32yg) {
                cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), 4, shakeScreen);
            } else {
                cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), dilateSize, shakeScreen);
            }
        }
        List<MatOfPoint> contoursList = new ArrayList();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL lists only outermost contours, so a glyph and the holes inside it yield
        // one box.
        Imgproc.findContours(dilateMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int idx = 0;
        for (MatOfPoint contour : contoursList) {
            idx++;

            Imgproc.drawContours(imgMat, contoursList, -1, new Scalar(0, 255, 0), 1);
            // m00 is the contour area and m01/m00 its centroid row. When both are zero, 0/0 is
            // NaN, which casts to 0, so the general branch treats that contour as lying in the top
            // quarter.
            Moments mr = Imgproc.moments(contour);
            double area = mr.m00;
            double momentY = mr.m01;
            // 轮廓重心纵坐标
            int centerY = (int) (momentY / area);

            // idx counts from 1, so this is the bounding box of the current contour.
            Rect outCnt = Imgproc.boundingRect(contoursList.get(idx - 1));

            // Exact match here, while dilation used contains("sp"). A tag such as "sp1" gets the
            // special dilation but these general box rules.
            if (tag.equals("sp")) {

                boolean isCut = false;
                int n = 0;//切割标记

                // A box is blanked if it is narrower than 13, lower than 7, as tall as
                // dilateMat.rows(), or wider than a sixth of dilateMat.cols(). For example, with
                // dilateMat.cols() at 600, boxes wider than 100 go.
                if (outCnt.width < 13 || outCnt.height < 7 || outCnt.height == dilateMat.rows() || outCnt.width > dilateMat.cols() / 6)
                    n++;
                isCut = n>0 ;

                if (isCut) {
                    binaryBitmap = imageCropper.blankRegion(outCnt.x, outCnt.y, outCnt.width, outCnt.height, binaryBitmap);
                }
            } else {
                boolean isCut = false;
                int n = 0;//切割标记

                // Blanks boxes narrower or shorter than 7, wider than 80 times MyApp.scale, as
                // tall as the image, or starting in the lower half. The lower-half rule applies
                // unless the image is 12 to 14 columns wide. For example, with rows at 40 and cols
                // at 300, a box starting at y 22 is blanked.
                if (outCnt.width < 7 || outCnt.width > MyApp.scale * 80 || outCnt.height < 7 || outCnt.height == dilateMat.rows()
                        || (outCnt.y >= dilateMat.rows() / 2 && (dilateMat.cols() < 12
                        || dilateMat.cols() > 14)))
                    n++;
                // With dilateMat.rows() at 40, a contour whose centre row is above 10 is blanked.
                if (centerY < dilateMat.rows() / 4) n++;//根据重心纵坐标判断是否处于上部


                // Either rule alone is enough; n only counts the hits.
                isCut = n>0 ;

                if (isCut) {
                    binaryBitmap = imageCropper.blankRegion(outCnt.x, outCnt.y, outCnt.width, outCnt.height, binaryBitmap);
                }


            }
        }
        // Mats and MatOfPoint hold native memory that the Java heap does not track, so each one is
        // released explicitly.
        for (MatOfPoint c : contoursList) {
            c.release();
        }
        hierarchy.release();
        dilateMat.release();
        imgMat.release();
        return binaryBitmap;
    }

    /**
     * For Child_Xl games the copy is eroded natively; otherwise it is made gray and inverted so
     * that dark strokes become the foreground findContours traces. Every box matching a rule below
     * is then handed to blankRegion, and the last bitmap is returned.
     */
    public Bitmap eraseEdgeBoxes(Bitmap inputBitmap, String region) {

        if (inputBitmap == null) {

            return null;
        }
        Mat mat = MatBitmapConverter.toMat(inputBitmap);
        Mat linesMat = mat.clone();

        if (gameName.contains("Child_Xl")) {
            cvUtil.jniImageCardErode(linesMat.getNativeObjAddr(), linesMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(linesMat, linesMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(linesMat, linesMat);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(linesMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int i = 0;
        for (MatOfPoint contour : contours) {
            if (inputBitmap != null) {
                i++;
                Imgproc.moments(contour);

                Rect outCnt = Imgproc.boundingRect(contours.get(i - 1));

                // Catches boxes touching the right edge or spanning the full height. For example,
                // on a bitmap 300 wide, a box at x 280 and 20 wide matches.
                boolean condition1 = ((outCnt.x + outCnt.width == inputBitmap.getWidth()) || (outCnt.height == inputBitmap.getHeight()));
                // With MyApp.scale at 1 and 38 rows, a box starting at x 90 that is 15 high (under
                // 20) matches.
                boolean condition2 = (outCnt.x > 80 * MyApp.scale) && (outCnt.width < 2 || outCnt.height < linesMat.rows() / 1.9);
                // With linesMat.rows() at 60, this takes tiny boxes starting below row 50.
                boolean condition16=(outCnt.y >  linesMat.rows() / 1.2)&&(outCnt.width<3*MyApp.scale || outCnt.height<3*MyApp.scale);

                // A box wider than 80 times MyApp.scale matches wherever it sits.
                boolean conditionSp = ((outCnt.width < 2) || (outCnt.height < 7 || outCnt.width > MyApp.scale * 80));//小区域

                boolean allCond = condition16||condition2||conditionSp;

                // This game also blanks two fixed column bands, x 23 to 40 and 58 to 76 (times
                // MyApp.scale). Boxes not already taken are also blanked if they start below
                // rows/1.4 and reach the bottom row.
                if (gameName.contains("Child_GgDdzWx_")) {
                    boolean conditionFixLeft = (outCnt.x > MyApp.scale * 23 && outCnt.x < 40 * MyApp.scale) || (outCnt.x > 58 * MyApp.scale
                            && outCnt.x < 76 * MyApp.scale);
                    allCond = allCond || conditionFixLeft;
                    // 贴住底边的下部区域
                    if(!allCond) {
                        boolean conditionFixSS5 = (outCnt.y > linesMat.rows() / 1.4 && (outCnt.y + outCnt.height) == linesMat.rows());
                        allCond = allCond || conditionFixSS5;
                    }
                }

                // 判断是否需要抹除该区域
                if (allCond || condition1) {
                    // Bitmap.copy with mutable set to true gives a new writable bitmap, so each
                    // blanked box starts from a fresh copy rather than the caller's bitmap.
                    Bitmap newBitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
                    inputBitmap = imageCropper.blankRegion(outCnt.x, outCnt.y, outCnt.width, outCnt.height, newBitmap);
                }
            }
        }

        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        linesMat.release();
        mat.release();
        return inputBitmap;
    }

    // 文本识别接口
    public String recognizeText(Bitmap bitmap, String id, int leftFixA, int page, int count1, int count2, double shake, int leftFixB) {
        // General pipeline: per-game corner blanking, a minimum-size check, binarization with
        // leftFixA, optional edge trimming, top-strip blanking chosen by leftFixB, contour
        // filtering, then recognition. It returns "" on any exception or when the bitmap is too
        // small.
        String result = "";
        try {
            Bitmap newBitmap = bitmap;
            // Boxes are measured from the right edge and scaled by MyApp.scale. For Xymj with a
            // scale of 2 and width 400, the box is x 356, 42 wide and 22 high.
            if(gameName.contains("Child_Xymj_")){
                newBitmap=imageCropper.blankRegion(newBitmap.getWidth()-(int)(22*MyApp.scale),0,(int)(21*MyApp.scale) ,(int)(11*MyApp.scale),newBitmap );

            }else if(gameName.contains("Child_Xdqp")){
                newBitmap=imageCropper.blankRegion(newBitmap.getWidth()-(int)(18*MyApp.scale),1,(int)(18*MyApp.scale) ,(int)(7*MyApp.scale),newBitmap );
                newBitmap=imageCropper.blankRegion(newBitmap.getWidth()-(int)(16*MyApp.scale),1,(int)(16*MyApp.scale) ,(int)(8*MyApp.scale),newBitmap );
            }
            // Here the right limit is the full width, and w copies it only for the log line.
            int cy_right = newBitmap.getWidth();
            int w=cy_right;
            // Width and height must both exceed 14; otherwise nothing is recognized and result
            // stays "".
            if (cy_right > 14 && newBitmap.getHeight() > 14) {
                Bitmap  gfBitmap = bitmapProcessor.binarize(newBitmap, leftFixA);
                if (trimEnabled) {
                    gfBitmap = eraseEdgeBoxes(gfBitmap, "out");
                }
                Bitmap  fixedBitmap =gfBitmap;
                if (gfBitmap != null) {
                    // leftFixB 1 blanks the top 3 rows (width minus 1), 2 blanks the top row, and
                    // 4 blanks 3 full-width rows. Values 3 and 5 blank nothing. Any other value
                    // blanks 2 rows and uses dilateContours instead of filterDilatedContours.
                    switch (leftFixB) {
                        case 1: {
                            fixedBitmap = imageCropper.blankRegion(0, 0, gfBitmap.getWidth() - 1, 3, gfBitmap);
                            gfBitmap = filterDilatedContours(fixedBitmap, fixedBitmap, id, shake);
                            break;
                        }
                        case 2: {
                            fixedBitmap = imageCropper.blankRegion(0, 0, gfBitmap.getWidth(), 1, gfBitmap);
                            gfBitmap = filterDilatedContours(fixedBitmap, fixedBitmap, id, shake);
                            break;
                        }
                        case 3: {
                            gfBitmap = filterDilatedContours(gfBitmap, gfBitmap, id, shake);
                            break;
                        }
                        case 4: {
                            fixedBitmap = imageCropper.blankRegion(0, 0, gfBitmap.getWidth(), 3, gfBitmap);
                            gfBitmap = filterDilatedContours(fixedBitmap, fixedBitmap, id, shake);
                            break;
                        }
                        case 5: {
                            gfBitmap = filterDilatedContours(gfBitmap, gfBitmap, id, shake);
                            break;
                        }
                        default: {
                            fixedBitmap = imageCropper.blankRegion(0, 0, gfBitmap.getWidth() - 1, 2, gfBitmap);
                            gfBitmap = dilateContours(fixedBitmap, fixedBitmap, id, shake);
                            break;
                        }
                    }
                    // The id passed as tag also picks the contour rules above; leftFixB is
                    // forwarded to recognition too.
                    result = imageCropper.recognizeCardAlt(gfBitmap, id, page, count1, count2, leftFixB).replace(" ", "");
                }
                // Points the recycle below at the processed bitmap. When the size check fails, the
                // bitmap recycled is the input or its blanked result, so callers should not reuse
                // bitmap afterwards.
                newBitmap = gfBitmap;

            } else {
                Log.e("OCR", "cy_right=" + cy_right + "，w=" + w + "，h=" + newBitmap.getHeight());
            }
            newBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 第二套文本识别接口
    public String recognizeSpecialText(Bitmap bitmap, String id, int leftFixA, int page, int count1, int count2, double shake, int leftFixB, int isFullWidth) {
        // Second pipeline for wide regions: per-game top-strip blanking, a right limit from
        // findLeftEdge or the full width, and a crop to that limit. It then binarizes, runs
        // eraseNoiseBoxes, filters contours, and recognizes, returning "" on exceptions or when
        // the size check fails.
        String result = "";
        try {
            Bitmap newBitmap = bitmap;
            // Strip width for the default case (left end) and for GgDdzWx (right end); both strips
            // are 2 rows high.
            int w = 40;
            if (gameName.contains("Child_GgDdzWx_")) {
                newBitmap = imageCropper.blankRegion(newBitmap.getWidth() - w, 0, w, 2, newBitmap);
            } else if (this.gameName.contains("Child_Xymj_")){
                 newBitmap=imageCropper.blankRegion(0,0 ,20,2,newBitmap );
                 newBitmap=imageCropper.blankRegion(newBitmap.getWidth()-100,0,100,2,newBitmap );
            } else if (this.gameName.contains("Child_Kele_DdzService")) {
                newBitmap=imageCropper.blankRegion(0,0 ,(int)(50*MyApp.scale),(int)(6*MyApp.scale),newBitmap );
                newBitmap=imageCropper.blankRegion((int)(45*MyApp.scale),0,(int)(160*MyApp.scale),(int)(9*MyApp.scale),newBitmap );
                newBitmap=imageCropper.blankRegion((int)(50*MyApp.scale),0 ,(int)(30*MyApp.scale),(int)(26*MyApp.scale),newBitmap );
                newBitmap=imageCropper.blankRegion((int)(120*MyApp.scale),0,(int)(32*MyApp.scale),(int)(26*MyApp.scale),newBitmap );


            } else {
                newBitmap = imageCropper.blankRegion(0, 0, w, 2, newBitmap);
            }

            int cy_right = 0;
            // With isFullWidth at 0, findLeftEdge gets leftFix 90 for three named games, 100 for
            // Laijj (it fails the negated test), and 130 for all others. Any other isFullWidth
            // value keeps the full width.
            if(isFullWidth==0){
                int leftFix =100;
                if (gameName.contains("Child_bflnyxDdz")||gameName.contains("Child_Xlsxmj_Ddz")||gameName.contains("Child_Qmnmgmj_Ddz") ) {
                    leftFix = 90;
                }else  if (!gameName.contains("Child_Laijj_") ) {
                    leftFix = 130;
                }
                cy_right = imageCropper.findLeftEdge(newBitmap, leftFix);
            }else{
                cy_right=newBitmap.getWidth();
            }

            // For example, a limit of 380 on a 900-wide image fails and is only logged.
            if (cy_right > 400 && newBitmap.getHeight() > 20) {
                // Keeps columns 0 up to cy_right at full height, dropping everything right of the
                // limit.
                Bitmap gfBitmap = bitmapCropper.cropRect(newBitmap, 0, 0, cy_right, newBitmap.getHeight());
                gfBitmap = bitmapProcessor.binarize(gfBitmap, leftFixA);
                gfBitmap = eraseNoiseBoxes(gfBitmap, id);
                // Only leftFixB 1 uses the tag-dependent filter; every other value uses
                // dilateContours.
                if (leftFixB == 1) {
                    gfBitmap = filterDilatedContours(gfBitmap, gfBitmap, id, shake);
                } else {
                    gfBitmap = dilateContours(gfBitmap,gfBitmap,id,shake);
                }
                result = imageCropper.recognizeCardAlt(gfBitmap, id, page, count1, count2, leftFixB).replace(" ", "");
                newBitmap = gfBitmap;
            } else {
                Log.e("OCR", "sp_right=" + cy_right + "，ImgW=" + newBitmap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + cy_right + "，ImgW=" + newBitmap.getWidth());
            }
            newBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Dilates a copy with dilateSize and blanks contour boxes by three fixed rules that ignore tag
     * and game. Boxes are blanked on binaryBitmap, and the last result is returned, or null for a
     * null filteredBitmap.
     */
    public Bitmap dilateContours(Bitmap filteredBitmap, Bitmap binaryBitmap, String tag, double shakeScreen) {
        long start = System.currentTimeMillis();
        if (filteredBitmap == null) {
            return null;
        }

        Mat imgMat = MatBitmapConverter.toMat(filteredBitmap);
        Mat dilateMat = imgMat.clone();
        cvUtil.jniImageCardDilate(dilateMat.getNativeObjAddr(), dilateMat.getNativeObjAddr(), dilateSize, shakeScreen);
        List<MatOfPoint> contoursList = new ArrayList();
        Mat hierarchy = new Mat();
        Imgproc.findContours(dilateMat, contoursList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int idx = 0;
        for (MatOfPoint contour : contoursList) {
            idx++;

            Imgproc.drawContours(imgMat, contoursList, -1, new Scalar(0, 255, 0), 1);
            Moments mr = Imgproc.moments(contour);
            double momentY = mr.m01;
            double area = mr.m00;

            Rect outCnt = Imgproc.boundingRect(contoursList.get(idx - 1));

            boolean isCut = false;
            int n = 0;//切割标记

            // Any of three rules blanks a box. With dilateMat.rows() at 35, the first takes heights
            // under 10. The second takes boxes under 17.5 high and under 7 wide. The third takes
            // boxes as tall as dilateMat.rows().
            if (outCnt.width < 4 || outCnt.height < dilateMat.rows() / 3.5) n++;
            if (outCnt.height < dilateMat.rows() / 2 && outCnt.width < 7) n++;
            if (outCnt.height == dilateMat.rows()) n++;
            // n can reach 3, but any hit blanks the box once.
            isCut = n > 0;

            if (isCut) {
                binaryBitmap = imageCropper.blankRegion(outCnt.x, outCnt.y, outCnt.width, outCnt.height, binaryBitmap);
            }
        }
        return binaryBitmap;
    }

    /**
     * Same scheme as eraseEdgeBoxes, with these differences: condition2 starts at 100 times
     * MyApp.scale, condition1 sits inside allCond, the GgDdzWx bands are x 42 to 62 and 96 to 112,
     * and there is no bottom-edge rule.
     */
    public Bitmap eraseNoiseBoxes(Bitmap inputBitmap, String region) {
        if (inputBitmap == null) {
            return null;
        }
        Mat mat = MatBitmapConverter.toMat(inputBitmap);
        Mat linesMat = mat.clone();
        if (gameName.contains("Child_Xl")) {
            cvUtil.jniImageCardErode(linesMat.getNativeObjAddr(), linesMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(linesMat, linesMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(linesMat, linesMat);
        }
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(linesMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int i = 0;
        for (MatOfPoint contour : contours) {
            if (inputBitmap != null) {
                i++;
                Imgproc.moments(contour);

                Rect outCnt = Imgproc.boundingRect(contours.get(i - 1));

                // For example, on a bitmap 35 high, a box 35 high matches wherever it lies.
                boolean condition1 = ((outCnt.x + outCnt.width == inputBitmap.getWidth()) || (outCnt.height == inputBitmap.getHeight()));
                boolean condition2 = (outCnt.x > 100 * MyApp.scale) && (outCnt.width < 2 || outCnt.height < linesMat.rows() / 1.9);
                boolean condition16=(outCnt.y >  linesMat.rows() / 1.2)&&(outCnt.width<3*MyApp.scale || outCnt.height<3*MyApp.scale);
                boolean conditionSp = ((outCnt.width < 2) || (outCnt.height < 7 || outCnt.width > MyApp.scale * 80));//小区域

                boolean allCond = condition1 || condition2||condition16||conditionSp;

                if(gameName.contains("Child_GgDdzWx_")) {
                    boolean conditionFixLeft = (outCnt.x > MyApp.scale * 42 && outCnt.x < 62 * MyApp.scale) || (outCnt.x > 96 * MyApp.scale
                            && outCnt.x < 112 * MyApp.scale);
                    allCond = allCond || conditionFixLeft;
                }

                // 判断是否需要抹除该区域
                if (allCond) {
                    // Each blanked box works on a new writable copy, so the bitmap passed in is
                    // never the one handed to blankRegion.
                    Bitmap newBitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
                    inputBitmap = imageCropper.blankRegion(outCnt.x, outCnt.y, outCnt.width, outCnt.height, newBitmap);
                }
            }
        }

        for (MatOfPoint c : contours) {
            c.release();
        }
        hierarchy.release();
        linesMat.release();
        mat.release();
        return inputBitmap;
    }
}
