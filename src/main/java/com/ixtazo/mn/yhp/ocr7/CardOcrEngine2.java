/*
 * Turns a card-region bitmap into text. recognizeText and recognizeSpText binarize the image,
 * strip edge contours with cleanCardBorders or cleanCardEdges, and erase contours whose bounding
 * boxes fail size rules with eraseNoiseBlobs or eraseSmallBlobs. They then pass the result to
 * recognizeCardAlt and remove spaces from its output. Each cleaning pass converts the bitmap to an
 * OpenCV Mat, dilates, erodes or inverts a clone, finds the outer contours and sends each rejected
 * box to blankRegion. The product tag read in the constructor selects dilation strengths, erode
 * versus invert, and whether border cleaning runs.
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
 * 卡牌 OCR 引擎
 * 負責圖像裁切、去噪、預處理，最後交給辨識器輸出文字。
 */
public class CardOcrEngine2 {
    /**
     * Every product-specific branch tests this with contains. If the constructor fails before
     * assigning it, it stays empty and all those branches are skipped.
     */
    private String productTag = "";

    private CopencvUtil opencvUtil;
    private CardRecognizer deskewer;
    private BitmapEdgeScanner cropHelper;
    private Context context;
    private CardOcr imageCropper;

    /**
     * Used by default in eraseNoiseBlobs and always in eraseSmallBlobs; spDilateFactor is used
     * only for the sp region of one product tag.
     */
    private double dilateFactor = 2.0;
    private double spDilateFactor = 3.0;
    private double offset = 0.0;

    // 是否先清除邊框雜訊（部分產品不需要）
    private boolean trimEnabled = true;

    /**
     * 建構函數，初始化 OCR 與圖像處理工具
     *
     * @param language 傳給辨識器的設定字串
     * @param context  執行環境上下文
     */
    public CardOcrEngine2(String language, Context context) {
        // Any exception is caught and logged, and all services are stopped; helper fields assigned
        // after the failing step stay null.
        try {
            imageCropper = new CardOcr(language, context);
            productTag = ServiceStopper2.getContextSimpleName(context);
            this.context = context;

            opencvUtil = new CopencvUtil();
            deskewer = new CardRecognizer();
            cropHelper = new BitmapEdgeScanner();

            // 某些產品不需先清除邊框雜訊
            if (productTag.contains("Child_bflnyxDdzService") || productTag.contains("Child_BflyqpDdzService")) {
                trimEnabled = false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * 對一般區塊進行去噪處理（塗掉不像文字的輪廓）
     *
     * @param originalBmp  用來找輪廓的影像
     * @param processedBmp 要塗掉區塊的圖像
     * @param regionType   區域類型（"sp"代表特殊區）
     * @param dilateRatio  膨脹比例
     * @return 處理後的影像
     */
    public Bitmap eraseNoiseBlobs(Bitmap originalBmp, Bitmap processedBmp, String regionType, double dilateRatio) {
        long startTime = System.currentTimeMillis();
        if (originalBmp == null) return null;

        // Contours come from workMat, a clone, so dilation leaves src alone. Rejected boxes are
        // blanked on processedBmp, which recognizeText passes as the same bitmap as originalBmp.
        Mat src = MatBitmapConverter.toMat(originalBmp);
        Mat workMat = src.clone();
        boolean isSpecialProduct = productTag.contains("Child_BfedyDdz");

        // The factor is chosen by tag and region. The first tag with an sp region gets
        // spDilateFactor (3.0). The second tag gets 3 outside sp and 4 inside it. The first tag
        // outside sp gets 4, and anything else gets dilateFactor (2.0). The sp test here uses
        // contains while the filter below uses equals, so a region such as "sp2" dilates as sp but
        // is filtered by the general rule.
        if (isSpecialProduct && regionType.contains("sp")) {
            opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), spDilateFactor, dilateRatio);
        } else {
            if (productTag.contains("Child_Zhongzhi_")) {
                if (!regionType.contains("sp")) {
                    opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 3, dilateRatio);
                } else {
                    opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 4, dilateRatio);
                }
            } else {
                if (productTag.contains("Child_BfedyDdz")) {
                    opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 4, dilateRatio);
                } else {
                    opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateFactor, dilateRatio);
                }
            }
        }

        // 尋找輪廓
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL returns only outermost contours, so holes inside strokes are not examined
        // separately; findContours treats nonzero pixels as foreground.
        Imgproc.findContours(workMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap resultBmp = processedBmp;
        // index is incremented before use, so contours.get(index - 1) is the current contour.
        int index = 0;
        for (MatOfPoint contour : contours) {
            index++;
            Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0), 1);

            Moments moments = Imgproc.moments(contour);
            // Truncated to int. If moments.m00 is 0 the division gives NaN or infinity, which casts to
            // 0 or Integer.MAX_VALUE.
            int centroidY = (int) (moments.m01 / moments.m00);
            Rect bounding = Imgproc.boundingRect(contours.get(index - 1));

            // 預設塗掉，符合文字尺寸的輪廓才保留
            boolean erase = true;
            if (regionType.equals("sp")) {
                // Kept only if at least 13 wide and 7 high, with a height not equal to workMat.rows()
                // and a width no more than workMat.cols() / 6.
                if (bounding.width >= 13 && bounding.height >= 7 && bounding.height != workMat.rows() && bounding.width <= workMat.cols() / 6) {
                    erase = false;
                }
                if (erase) {
                    resultBmp = imageCropper.blankRegion(bounding.x, bounding.y, bounding.width, bounding.height, resultBmp);
                }
            } else {
                // Because && binds tighter than ||, the position clause reads: box top above half
                // the height, or an image 12 to 14 columns wide. Example with 28 rows, 100 columns
                // and scale 1: a 10x16 box at y 4 with centroid y 12 is kept, since 4 < 14 and 12
                // >= 28 / 4 = 7. The same box at y 15 is blanked.
                if (bounding.width >= 7 && bounding.width <= (MyApp.scale * 80)
                        && bounding.height >= 7 && bounding.height != workMat.rows()
                        && (bounding.y < workMat.rows() / 2 || workMat.cols() >= 12 && workMat.cols() <= 14)
                        && centroidY >= workMat.rows() / 4) {
                    erase = false;
                }
                if (erase) {
                    resultBmp = imageCropper.blankRegion(bounding.x, bounding.y, bounding.width, bounding.height, resultBmp);
                }
            }
        }

        return resultBmp;
    }

    /**
     * 去除卡片邊框外的雜訊邊界
     *
     * @param inputBmp   原圖
     * @param regionType 區域類型
     * @return 清除後圖像
     */
    public Bitmap cleanCardBorders(Bitmap inputBmp, String regionType) {
        if (inputBmp == null) return null;

        Mat src = MatBitmapConverter.toMat(inputBmp);
        Mat workMat = src.clone();

        // The one tag is eroded through the native helper. Every other tag is converted to
        // grayscale and inverted, so dark strokes become the nonzero foreground that findContours
        // looks for.
        if (productTag.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap resultBmp = inputBmp;
        int index = 0;
        for (MatOfPoint contour : contours) {
            // If blankRegion returns null, the remaining contours are skipped and null is
            // returned.
            if (resultBmp != null) {
                index++;
                Imgproc.moments(contour);
                Rect bounding = Imgproc.boundingRect(contours.get(index - 1));

                boolean erase = false;
                // Boxes reaching the right edge or spanning the full bitmap height are erased.
                if (bounding.x + bounding.width == resultBmp.getWidth() || bounding.height == resultBmp.getHeight()) {
                    erase = true;
                }
                // Beyond 80 * scale from the left, only boxes that are thin or shorter than
                // workMat.rows() / 1.9 are erased.
                if (bounding.x > MyApp.scale * 80
                        && (bounding.width < 2 || bounding.height < workMat.rows() / 1.9)) {
                    erase = true;
                }
                // Near the bottom: with 30 rows the limit is 30 / 1.2 = 25, so a box starting
                // below y 25 is erased when either side is under 3 * scale.
                if (bounding.y > workMat.rows() / 1.2
                        && (bounding.width < 3 * MyApp.scale || bounding.height < 3 * MyApp.scale)) {
                    erase = true;
                }
                // These limits apply at any position. Boxes under 2 wide or under 7 high are
                // erased, and so is anything wider than 80 * scale.
                if (bounding.width < 2 || bounding.height < 7 || bounding.width > (MyApp.scale * 80)) {
                    erase = true;
                }

                if (erase && resultBmp != null) {
                    // blankRegion always receives a fresh mutable copy, so the bitmap passed in is
                    // never handed to it directly.
                    Bitmap temp = resultBmp.copy(resultBmp.getConfig(), true);
                    resultBmp = imageCropper.blankRegion(bounding.x, bounding.y, bounding.width, bounding.height, temp);
                }
            }
        }
        return resultBmp;
    }

    /**
     * 主辨識函式，將圖像轉為文字
     */
    public String recognizeText(Bitmap srcBmp, String regionType, int threshold, int x, int y, int w, double ratio, int cType) {
        String strOCR = "";
        try {
            // Images with either side no larger than 14 pixels are rejected, and srcBmp is
            // recycled on this path, so the caller must not reuse it after this early return.
            int idx_div_sp_right = srcBmp.getWidth();
            if (idx_div_sp_right <= 14 || srcBmp.getHeight() <= 14) {
                Log.e("OCR", "cy_right=" + idx_div_sp_right + "，w=" + srcBmp.getWidth() + "，h=" + srcBmp.getHeight());
                srcBmp.recycle();
                return strOCR;
            }

            // 初步二值化
            Bitmap CyOCR = deskewer.binarize(srcBmp, threshold);

            if (trimEnabled) {
                CyOCR = cleanCardBorders(CyOCR, "out");
            }

            if (CyOCR != null) {
                // cType picks a top strip to blank before blob filtering. Cases 1 and 4 blank 3
                // rows, case 2 blanks 1 row and the default blanks 2; cases 3 and 5 blank nothing.
                // Case 1 and the default stop one pixel short of the full width. Only the default
                // uses eraseSmallBlobs; the others use eraseNoiseBlobs.
                switch (cType) {
                    case 1:
                        CyOCR = imageCropper.blankRegion(0, 0, CyOCR.getWidth() - 1, 3, CyOCR);
                        CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                    case 2:
                        CyOCR = imageCropper.blankRegion(0, 0, CyOCR.getWidth(), 1, CyOCR);
                        CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                    case 3:
                        CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                    case 4:
                        CyOCR = imageCropper.blankRegion(0, 0, CyOCR.getWidth(), 3, CyOCR);
                        CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                    case 5:
                        CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                    default:
                        CyOCR = imageCropper.blankRegion(0, 0, CyOCR.getWidth() - 1, 2, CyOCR);
                        CyOCR = eraseSmallBlobs(CyOCR, CyOCR, regionType, ratio);
                        break;
                }

                // Spaces are stripped from the recognized text. An exception thrown before this
                // assignment returns the empty string, because the catch only prints the trace.
                strOCR = imageCropper.recognizeCardAlt(CyOCR, regionType, x, y, w, cType).replace(" ", "");
            }

            CyOCR.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strOCR;
    }

    /**
     * 處理 SP 特殊區的影像並進行 OCR
     *
     * @return 辨識結果
     */
    public String recognizeSpText(Bitmap srcBmp, String regionType, int threshold, int x, int y, int w, double ratio,
                                  int cType, int crheck) {
        String strOCR = "";
        try {
            // The top-left 40 by 2 pixels are blanked before any measurement.
            Bitmap tempCard = imageCropper.blankRegion(0, 0, 40, 2, srcBmp);

            int spRight = tempCard.getWidth();

            // With crheck 0 the right limit comes from findLeftEdge with 140; any other value
            // keeps the full width.
            if (crheck == 0) {
                spRight = imageCropper.findLeftEdge(tempCard, 140);
            }

            // The region needs more than 400 columns up to spRight and more than 20 rows.
            // Otherwise tempCard is recycled and an empty string is returned.
            if (spRight <= 400 || tempCard.getHeight() <= 20) {
                Log.e("OCR", "sp_right=" + spRight + "，ImgW=" + tempCard.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + spRight + "，ImgW=" + tempCard.getWidth());
                tempCard.recycle();
                return strOCR;
            }

            // Only columns 0 to spRight are binarized, and edges are then cleaned whatever
            // trimEnabled says.
            Bitmap CyOCR = deskewer.binarize(cropHelper.cropRect(tempCard, 0, 0, spRight, tempCard.getHeight()), threshold);
            CyOCR = cleanCardEdges(CyOCR, regionType);

            // cType 1 uses the tag-aware eraseNoiseBlobs; every other value uses eraseSmallBlobs.
            if (cType == 1) {
                CyOCR = eraseNoiseBlobs(CyOCR, CyOCR, regionType, ratio);
            } else {
                CyOCR = eraseSmallBlobs(CyOCR, CyOCR, regionType, ratio);
            }

            strOCR = imageCropper.recognizeCardAlt(CyOCR, regionType, x, y, w, cType).replace(" ", "");

            CyOCR.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strOCR;
    }

    /**
     * 清除小點干擾（只留下主要文字）
     */
    public Bitmap eraseSmallBlobs(Bitmap originalBmp, Bitmap processedBmp, String regionType, double dilateRatio) {
        long startTime = System.currentTimeMillis();
        if (originalBmp == null) return null;

        Mat src = MatBitmapConverter.toMat(originalBmp);
        Mat workMat = src.clone();
        // Unlike eraseNoiseBlobs, dilation here always uses dilateFactor, whatever the product tag
        // or region.
        opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateFactor, dilateRatio);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap resultBmp = processedBmp;
        int index = 0;
        for (MatOfPoint contour : contours) {
            index++;
            Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0), 1);

            Moments moments = Imgproc.moments(contour);
            double centroidY = moments.m01 / moments.m00;
            Rect bounding = Imgproc.boundingRect(contours.get(index - 1));

            // Kept by default. A box is erased when it is narrower than 4, shorter than
            // workMat.rows() / 3.5, or both under half of workMat.rows() in height and narrower than 7.
            // With workMat.rows() = 28 the limits are 8 and 14.
            boolean erase = false;
            if ((bounding.width < 4 || bounding.height < workMat.rows() / 3.5)
                    || (bounding.height < workMat.rows() / 2 && bounding.width < 7)) {
                erase = true;
            }

            // A box whose height equals workMat.rows() is always erased.
            if (bounding.height == workMat.rows()) {
                erase = true;
            }

            if (erase) {
                resultBmp = imageCropper.blankRegion(bounding.x, bounding.y, bounding.width, bounding.height, resultBmp);
            }
        }
        return resultBmp;
    }

    /**
     * 清除 SP 區域的邊緣干擾
     *
     * @param inputBmp   原圖
     * @param regionType 區域類型
     * @return 清除後圖像
     */
    public Bitmap cleanCardEdges(Bitmap inputBmp, String regionType) {
        if (inputBmp == null) return null;

        Mat src = MatBitmapConverter.toMat(inputBmp);
        Mat workMat = src.clone();

        // Same steps and rules as cleanCardBorders except for the left-offset threshold below.
        if (productTag.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(workMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap resultBmp = inputBmp;
        int index = 0;
        for (MatOfPoint contour : contours) {
            if (resultBmp != null) {
                index++;
                Imgproc.moments(contour);
                Rect bounding = Imgproc.boundingRect(contours.get(index - 1));

                boolean erase = false;
                if (bounding.x + bounding.width == resultBmp.getWidth() || bounding.height == resultBmp.getHeight()) {
                    erase = true;
                }
                // The left-offset rule starts at 400 * scale instead of 80 * scale. With scale 1,
                // thin or short boxes are erased only past x 400, and recognizeSpText only calls
                // this on crops wider than 400 columns.
                if (bounding.x > MyApp.scale * 400
                        && (bounding.width < 2 || bounding.height < workMat.rows() / 1.9)) {
                    erase = true;
                }
                if (bounding.y > workMat.rows() / 1.2
                        && (bounding.width < 3 * MyApp.scale || bounding.height < 3 * MyApp.scale)) {
                    erase = true;
                }
                // The width ceiling stays at 80 * scale, so any contour wider than that is erased
                // here too.
                if (bounding.width < 2 || bounding.height < 7 || bounding.width > (MyApp.scale * 80)) {
                    erase = true;
                }

                if (erase && resultBmp != null) {
                    Bitmap temp = resultBmp.copy(resultBmp.getConfig(), true);
                    resultBmp = imageCropper.blankRegion(bounding.x, bounding.y, bounding.width, bounding.height, temp);
                }
            }
        }
        return resultBmp;
    }
}
