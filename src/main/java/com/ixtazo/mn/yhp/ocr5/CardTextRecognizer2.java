/*
 * Cleans a card-text bitmap for OCR by finding OpenCV contours on a processed copy and removing
 * those whose bounding boxes fail size and position tests, then hands the result to a CardOcr
 * engine. recognizeText and recognizeSpaced drive the same sequence: CardRecognizer.binarize, an
 * erode pass (erodeAndFilter or erodeAndRemove) that fills rejected contours on the Mat, then a
 * dilate pass (dilateAndFilter or dilateAndSplit) that blanks rejected boxes through blankRegion,
 * then OCR with spaces stripped. childType, read once from the context, and the static MyApp.scale
 * select kernel sizes and thresholds. Both entry points recycle their final bitmap and catch every
 * Exception, returning whatever text was read.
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

import org.opencv.core.Core;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardTextRecognizer2 {
    /**
     * Substring tests on this value ("Child_Zhongzhi_", "Child_Xl", "Child_Wyiqp_DdzwrService" and
     * others) pick kernel sizes and removal rules; it stays "" if the constructor throws before
     * setting it, so every such test is then false.
     */
    private String childType = "";
    private double offset = 00;
    private Context context;
    private double dilateSize = 2;
    /**
     * Used only when childType contains Child_BfedyDdz and model contains "sp".
     */
    private double dilateSizeSp = 3;
    private boolean enabled = true;
    private CardOcr tessEngine;
    private CardRecognizer trimmer;
    private BitmapEdgeScanner slicer;
    private CopencvUtil opencvUtil;

    public CardTextRecognizer2(String dataDir, Context context) {
        // Any exception leaves the fields assigned after the failing call null (tessEngine,
        // opencvUtil, trimmer, slicer among them) and stops all services through ServiceStopper2,
        // yet the constructor still completes.
        try {
            this.tessEngine = new CardOcr(dataDir, context);
            childType = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            opencvUtil = new CopencvUtil();
            trimmer = new CardRecognizer();
            slicer = new BitmapEdgeScanner();
            Logger.writeLog("tess init 0");
        } catch (Exception ex) {
            Logger.writeLog("tessone 初始化出错:" + ex);
            ex.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    public Bitmap dilateAndFilter(Bitmap srcImage, Bitmap dstImage, String model, double valueO) {
        long th = System.currentTimeMillis();
        Bitmap output = dstImage;
        if (srcImage == null) return null;
        Mat mat = MatBitmapConverter.toMat(srcImage);
        Mat filteredMat = mat.clone();
        // Both flags come only from childType, so the kernel size below depends on the service and
        // the model string, not on the image.
        boolean childzhongzhiFlag = childType.contains("Child_Zhongzhi_") || childType.contains("Child_Qlmj_");
        boolean BfedyFlag = childType.contains("Child_BfedyDdz");
        // Kernel trace: Child_BfedyDdz with model "sp1" gets dilateSizeSp 3; with another model it
        // gets 3 if Zhongzhi or Qlmj also matches, else 4. Without Bfedy, Zhongzhi/Qlmj gets 4
        // with an "sp" model and 3 otherwise, and any other service gets dilateSize 2.
        if (BfedyFlag) {
            if (model.contains("sp"))
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), dilateSizeSp, valueO);
            else if (childzhongzhiFlag)
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), 3, valueO);
            else if (BfedyFlag)
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), 4, valueO);
            else
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), dilateSize, valueO);
        } else {
            if (model.contains("sp") && childzhongzhiFlag) {
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), 4, valueO);
            } else if (childzhongzhiFlag)
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), 3, valueO);
            else if (BfedyFlag)
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), 4, valueO);
            else
                opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), dilateSize, valueO);
        }
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();
        // RETR_EXTERNAL returns only outer contours, so holes inside a merged blob never become
        // boxes of their own.
        Imgproc.findContours(filteredMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        for (MatOfPoint contour : contours) {
            index++;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            // If m00 is 0 the double division does not throw; a NaN quotient casts to 0 and an
            // infinite one to Integer.MAX_VALUE or MIN_VALUE, which then decides the rows()/4
            // test.
            int centroidY = (int) (moments.m01 / moments.m00);
            // index was incremented first, so index - 1 is the position of the current contour.
            Rect rect = Imgproc.boundingRect(contours.get(index - 1));
            // This test uses equals while the kernel choice uses contains, so a model such as
            // "sp2" gets the sp kernel but the non-sp removal rules below.
            if (model.equals("sp")) {
                // A box is cleared if narrower than 13 or shorter than 7 px, as tall as
                // filteredMat.rows(), or wider than filteredMat.cols() / 6. With cols() = 600, anything
                // over 100 wide goes.
                boolean flag = rect.width < 13 || rect.height < 7 || rect.height == filteredMat.rows() || rect.width > filteredMat.cols() / 6;
                boolean tfflag = rect.y > filteredMat.rows() / 2.3;
                if (flag) {
                    // Each blankRegion result is fed back as output, so cleared boxes accumulate
                    // on the bitmap that is returned.
                    output = tessEngine.blankRegion(rect.x, rect.y, rect.width, rect.height, output);
                }
            } else {
                // The width cap scales with MyApp.valueO: at 1.5, boxes wider than 120 are
                // cleared. centroidY is truncated to int before its comparison with filteredMat.rows() / 4.
                boolean flag = rect.width < 7 || rect.width > MyApp.scale * 80 || rect.height < 7 || rect.height == filteredMat.rows() || !(rect.y < filteredMat.rows() / 2 || filteredMat.cols() >= 12 && filteredMat.cols() <= 14) || centroidY < filteredMat.rows() / 4;
                if (flag) {
                    output = tessEngine.blankRegion(rect.x, rect.y, rect.width, rect.height, output);
                }
            }
        }
        return output;
    }

    /**
     * Contours are found on an eroded or inverted copy, but rejected ones are filled on the
     * unaltered Mat, which is returned as a new ARGB_8888 bitmap.
     */
    public Bitmap erodeAndFilter(Bitmap in,String model) {
        if (in == null) return null;
        Mat mat = MatBitmapConverter.toMat(in);

        Mat filteredMat = mat.clone();
        if (childType.contains("Child_Xl")) {
            // The Child_Xl path erodes the copy in place and skips the grayscale and inversion
            // steps used for all other services.
            opencvUtil.jniImageCardErode(filteredMat.getNativeObjAddr(),filteredMat.getNativeObjAddr(),1,1);
        } else {
            Imgproc.cvtColor(filteredMat, filteredMat, Imgproc.COLOR_BGR2GRAY);
            // Inverting makes dark pixels nonzero, and findContours treats nonzero pixels as
            // foreground.
            Core.bitwise_not(filteredMat, filteredMat);
        }
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();
        Imgproc.findContours(filteredMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        for (MatOfPoint contour : contours) {
            if (in != null) {
                    index++;
                    Imgproc.moments(contour);
                    boolean onEdge;
                    Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                    // Only the right border and full height count as edges; a box at x 0 is not
                    // onEdge.
                    if (rect.x + rect.width == in.getWidth() || rect.height == in.getHeight()) {
                        onEdge = true;
                    } else {
                        onEdge = false;
                    }
                    boolean leftNotClean;
                    // The left threshold is valueO * 80, or valueO * 120 for
                    // Child_Wyiqp_DdzwrService; at valueO 2 that is 160 or 240. Such boxes are
                    // removed only if also thin or shorter than filteredMat.rows() / 1.9.
                    leftNotClean = rect.x > MyApp.scale * 80;
                    if (childType.contains("Child_Wyiqp_DdzwrService")) {
                        leftNotClean = rect.x > MyApp.scale * 120;
                    }
                    // rows()/1.9 is a double division: with 57 rows, a height under 30 counts as
                    // short.
                    boolean top_Fewer = rect.width < 2 || (rect.height < filteredMat.rows() / 1.9);
                    boolean leftTopFlag = leftNotClean && top_Fewer;

                    // With 60 rows and scale 2, this hits boxes whose top is below row 50 and
                    // whose width or height is under 6.
                    boolean bottomFewer = (rect.y > filteredMat.rows() / 1.2) &&
                            (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3);

                    boolean bottomFlag = rect.width < 2 || rect.height < 7 || rect.width > MyApp.scale * 80;
                    boolean toRemove = bottomFewer || leftTopFlag || bottomFlag;

                    if (childType.contains("Child_Wyiqp_DdzwrService")) {
                        // For this service, a box reaching the last row but shorter than half the
                        // height, or any box starting at x 0, is removed whatever the other tests
                        // said.
                        if ((rect.y + rect.height == filteredMat.rows())){ //底部
                          if (rect.height < filteredMat.rows() / 2) toRemove = true; //底部太短，必须移除
                        }
                        if (rect.x == 0) toRemove = true;
                    }
                    if (toRemove || onEdge) {
                        // Filling on mat changes the pixels that end up in the returned bitmap;
                        // filteredMat only steers detection.
                        BorderCleaner.fillContour(mat, contours, index - 1);
                }
            }
        }
        if (in != null) {
            in = MatBitmapConverter.toBitmapArgb8888(mat);
        }
        return in;
    }

    public String recognizeText(Bitmap preProcessPic, String model, int valueP, int row, int startRow, int endRow, double valueO, int contentImgIndex) {
        String result = "";
        int width = 0;
        Bitmap noiseRemoved = null;
        try {
            width = preProcessPic.getWidth();
            // For images 14 px or smaller no OCR runs, result stays "", and the caller's bitmap
            // itself is recycled below, so callers must not reuse it.
            if (width <= 14 || preProcessPic.getHeight() <= 14) {
                Log.e("OCR", "cy_right=" + width + "，w=" + preProcessPic.getWidth() + "，h=" + preProcessPic.getHeight());
                noiseRemoved = preProcessPic;
            } else {
                noiseRemoved = trimmer.binarize(preProcessPic, valueP);
                noiseRemoved = erodeAndFilter(noiseRemoved, "out");
                if (noiseRemoved != null) {
                    Bitmap splitImage = noiseRemoved;
                    // contentImgIndex chooses how many top rows are blanked first (1 or 4: three
                    // rows, 2: one row, 3 or 5: none) before dilateAndFilter; any other value
                    // blanks two rows and uses dilateAndSplit instead.
                    switch (contentImgIndex) {
                        case 1:
                            splitImage = tessEngine.blankRegion(0, 0, noiseRemoved.getWidth() - 1, 3, noiseRemoved);
                            splitImage = dilateAndFilter(splitImage, splitImage, model, valueO);
                            break;
                        case 3:
                            splitImage = dilateAndFilter(noiseRemoved, noiseRemoved, model, valueO);
                            break;
                        case 2:
                            splitImage = tessEngine.blankRegion(0, 0, noiseRemoved.getWidth(), 1, noiseRemoved);
                            splitImage = dilateAndFilter(splitImage, splitImage, model, valueO);
                            break;
                        case 4:
                            splitImage = tessEngine.blankRegion(0, 0, noiseRemoved.getWidth(), 3, noiseRemoved);
                            splitImage = dilateAndFilter(splitImage, splitImage, model, valueO);
                            break;
                        case 5:
                            splitImage = noiseRemoved;
                            splitImage = dilateAndFilter(splitImage, splitImage, model, valueO);
                            break;
                        default:
                            splitImage = tessEngine.blankRegion(0, 0, noiseRemoved.getWidth() - 1, 2, noiseRemoved);
                            splitImage = dilateAndSplit(splitImage, splitImage, model, valueO);
                    }
                    // All spaces are stripped, so the caller receives the recognised characters
                    // run together.
                    result = tessEngine.recognize(splitImage, model).replace(" ", "");
                    noiseRemoved = splitImage;
                }
            }
            // If erodeAndFilter returned null this throws a NullPointerException, which the catch
            // below absorbs, leaving result "".
            noiseRemoved.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public String recognizeSpaced(Bitmap preProcessPic, String model, int valueP, int row, int startRow, int endRow, double valueO, int contentImgIndex, int sp_right_index) {
        String result = "";
        int sp_right = 0;
        Bitmap noiseRemoved = null;
        try {
            // The top-left 40 by 2 pixels are blanked before the edge search, so findLeftEdge sees
            // that corner as empty.
            noiseRemoved = tessEngine.blankRegion(0, 0, 40, 2, preProcessPic);
            // With sp_right_index 0 the usable width comes from findLeftEdge with 100 as its
            // second argument; any other value uses the full width.
            if (sp_right_index == 0)
                sp_right = tessEngine.findLeftEdge(noiseRemoved, 100);
            else
                sp_right = noiseRemoved.getWidth();
            // An image 480 px wide with sp_right_index 1 gives sp_right 480, fails this gate, and
            // returns "" without OCR.
            if (sp_right <= 500 || noiseRemoved.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + noiseRemoved.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + noiseRemoved.getWidth());
            } else {
                // Only columns 0 to sp_right are kept before binarizing.
                Bitmap colorImg = slicer.cropRect(noiseRemoved, 0, 0, sp_right, noiseRemoved.getHeight());
                noiseRemoved = trimmer.binarize(colorImg, valueP);
                // This uses erodeAndRemove, whose height cutoff is filteredMat.rows() / 3.5 with no
                // left-offset condition.
                noiseRemoved = erodeAndRemove(noiseRemoved, model);
                // Only contentImgIndex 1 takes dilateAndFilter here; every other value, including
                // 0, takes dilateAndSplit.
                if (contentImgIndex == 1) {
                    noiseRemoved = dilateAndFilter(noiseRemoved, noiseRemoved, model, valueO);
                } else {
                    noiseRemoved = dilateAndSplit(noiseRemoved, noiseRemoved, model, valueO);
                }
                // Unlike recognizeText, this passes the row range and contentImgIndex to
                // recognizeCardAlt.
                result = tessEngine.recognizeCardAlt(noiseRemoved, model, row, startRow, endRow, contentImgIndex).replace(" ", "");
            }
            noiseRemoved.recycle();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * This always dilates with dilateSize, regardless of service. It clears boxes narrower than 4,
     * shorter than filteredMat.rows() / 3.5, shorter than half and narrower than 7, or full height.
     * With rows() = 70, height under 20 is cleared.
     */
    public Bitmap dilateAndSplit(Bitmap srcImage, Bitmap dstImage, String model, double valueO) {
        long th = System.currentTimeMillis();
        if (srcImage == null) return null;
        Mat mat = MatBitmapConverter.toMat(srcImage);
        Mat filteredMat = mat.clone();
        // The dilation writes back into filteredMat through the same native address, so mat keeps
        // the undilated pixels.
        opencvUtil.jniImageCardDilate(filteredMat.getNativeObjAddr(), filteredMat.getNativeObjAddr(), dilateSize, valueO);
        Bitmap output = dstImage;
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();
        Imgproc.findContours(filteredMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        for (MatOfPoint contour : contours) {
            index++;
            boolean toRemove = false;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            double numerator = moments.m01;
            double denominator = moments.m00;
            Rect rect = Imgproc.boundingRect(contours.get(index - 1));
            boolean right_top = (rect.width < 4) || (rect.height < filteredMat.rows() / 3.5);
            // rows()/2 is integer division here while rows()/3.5 above is double; with 71 rows the
            // cutoffs are 35 and about 20.3.
            boolean allupp = rect.height < filteredMat.rows() / 2 && rect.width < 7;
            boolean alline = rect.height == filteredMat.rows();
            if (right_top || allupp || alline) toRemove = true;
            if (toRemove) {
                // Boxes are blanked in dstImage, not in mat, and each result is passed to the next
                // call.
                output = tessEngine.blankRegion(rect.x, rect.y, rect.width, rect.height, output);
            }
        }
        return output;
    }

    /**
     * Same pipeline as erodeAndFilter, but every contour shorter than filteredMat.rows() / 3.5 is
     * filled wherever it sits.
     */
    public Bitmap erodeAndRemove(Bitmap in,String model) {
        if (in == null) return null;
        Mat mat = MatBitmapConverter.toMat(in);

        Mat filteredMat = mat.clone();
        if (childType.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(filteredMat.getNativeObjAddr(),filteredMat.getNativeObjAddr(),1,1);

        } else {
            Imgproc.cvtColor(filteredMat, filteredMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(filteredMat, filteredMat);
        }

        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierachy = new Mat();
        Imgproc.findContours(filteredMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int index = 0;
        for (MatOfPoint contour : contours) {
            if (in != null) {
                    index++;
                    Imgproc.moments(contour);
                    boolean onEdge;
                    Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                    // As in erodeAndFilter, an edge means touching the right border or spanning
                    // the full height.
                    if (rect.x + rect.width == in.getWidth() || rect.height == in.getHeight()) {
                        onEdge = true;
                    } else {
                        onEdge = false;
                    }
                    // Without the left-offset condition of erodeAndFilter, any short contour is
                    // removed wherever it sits, including at the left of the line.
                    boolean top_Fewer = rect.width < 2 || (rect.height < filteredMat.rows() / 3.5);
                    boolean bottomFewer = (rect.y > filteredMat.rows() / 1.2) &&
                            (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3);
                    boolean bottomFlag = rect.width < 2 || rect.height < 7 || rect.width > MyApp.scale * 80;
                    boolean toRemove = bottomFewer || top_Fewer || bottomFlag;
                    if (childType.contains("Child_Wyiqp_DdzwrService")) {
                        // Unlike erodeAndFilter, x 0 forces removal only for boxes that do not
                        // reach the last row.
                        if ((rect.y + rect.height == filteredMat.rows())) { //底部
                            if (rect.height < filteredMat.rows() / 2) toRemove = true;
                        } else if (rect.x == 0) toRemove = true;
                    }
                    // The condition reduces to toRemove || onEdge.
                    if (toRemove && onEdge || toRemove || onEdge) {
                        BorderCleaner.fillContour(mat, contours, index-1);
                }
            }
        }
        if (in != null) {
            in = MatBitmapConverter.toBitmapArgb8888(mat);
        }
        return in;
    }


}
