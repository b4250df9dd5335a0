/*
 * Removes unwanted marks from card-region bitmaps by contour analysis, then runs OCR on what is
 * left. recognizeRegion and recognizeSpacedText are the entry points. Each binarizes through
 * CardRecognizer and applies one or two filters: filterWlBlobs or erodeAndFilterBlobs on the raw
 * foreground, then dilateAndFilterBlobs or filterDilatedBlobs on a dilated copy. Every filter
 * finds external contours and blanks the bounding rectangle of each contour that fails size and
 * position tests, before recognizeText hands the result to CardOcr. The service name captured at
 * construction selects dilation size, erosion versus inversion, and extra rules.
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
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * OCR文字提取器：负责图像预处理、连通域分析和文字识别
 */
public class ImageTextExtractor {

    /**
     * Simple name of the constructing context; substring tests on it choose per-service variants
     * in the constructor and in the dilate, erode and Wl filters.
     */
    private String serviceName = "";
    /**
     * Dilation size for the native dilate; dilateAndFilterBlobs switches to dilateSizeAlt for two
     * named services, while filterDilatedBlobs always uses this one.
     */
    private double dilateSize = 2;
    private double dilateSizeAlt = 3;
    private double offset = 0;
    /**
     * When false, recognizeRegion skips the filterWlBlobs pass; the constructor clears it for one
     * service.
     */
    private boolean cropEnabled = true;
    private Context context;

    private CopencvUtil opencvUtil;
    private CardRecognizer imageFilter;
    /**
     * Performs both the OCR call and the rectangle blanking that every filter in this class relies
     * on.
     */
    private CardOcr bitmapCropper;
    private BitmapEdgeScanner regionCropper;

    public ImageTextExtractor(String languageTag, Context ctx) {
        try {
            // CardOcr is built first. If any step throws, the error is logged and all services are
            // stopped, and the fields assigned after the failing step stay null.
            bitmapCropper = new CardOcr(languageTag, ctx);
            serviceName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;
            opencvUtil = new CopencvUtil();
            imageFilter = new CardRecognizer();
            regionCropper = new BitmapEdgeScanner();
            if (serviceName.contains("Child_XlDdzService")) {
                cropEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(ctx);
        }
    }

    // 膨胀图像上移除过小或不规则的连通域，在结果图上清除对应区域
    public Bitmap dilateAndFilterBlobs(Bitmap srcBmp, Bitmap resultBmp, String pattern, double dilateFactor) {
        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        // Contours are found on a dilated clone, so nearby strokes merge into one blob, and each
        // blanked rectangle covers the dilated extent rather than only the original strokes.
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat dilatedMat = srcMat.clone();

        if (serviceName.contains("Child_Zjsk_SkhService") || serviceName.contains("Child_Wx_BfGdService")) {
            opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), dilateSizeAlt, dilateFactor);
        } else {
            opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), dilateSize, dilateFactor);
        }

        List<org.opencv.core.MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL returns only outer contours, so holes inside characters are never tested
        // separately.
        Imgproc.findContours(dilatedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap filteredBmp = resultBmp;
        int contourIdx = 0;
        boolean blobError;
        for (org.opencv.core.MatOfPoint contour : contours) {
            blobError = false;
            contourIdx++;
            Imgproc.drawContours(srcMat, contours, -1, new org.opencv.core.Scalar(0, 255, 0), 1);
            org.opencv.imgproc.Moments moments = Imgproc.moments(contour);
            // Vertical centroid of the contour, taken from its spatial moments as m01 divided by
            // m00 and truncated to int.
            int centroidY = (int) (moments.m01 / moments.m00);
            // contourIdx - 1 is the index of the current contour, so rect is the bounding box of
            // the contour being tested.
            org.opencv.core.Rect rect = Imgproc.boundingRect(contours.get(contourIdx - 1));
            if (pattern.equals("sp")) {
                // In "sp" mode a contour is blanked if rect.width is below 13, if rect.height is below 7,
                // or if rect.width is above one sixth of dilatedMat.cols().
                if (rect.width < 13 || rect.height < 7)
                    blobError = true;
                // In both modes, a contour as tall as the whole image is blanked.
                if (rect.height == dilatedMat.rows())
                    blobError = true;
                if ((rect.width > (dilatedMat.cols() / 6)))
                    blobError = true;
                if (blobError) {
                    // Blanking writes into the bitmap threaded through filteredBmp, which starts
                    // as resultBmp, while the tests read srcBmp; every caller in this class passes
                    // the same bitmap for both.
                    filteredBmp = bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, filteredBmp);
                }
            } else {
                if (rect.width < 7 || rect.height < 7)
                    blobError = true;
                if (rect.height == dilatedMat.rows())
                    blobError = true;
                // Because && binds tighter than ||, a contour is blanked when rect.y is at least
                // rows()/2, unless the image is 12 to 14 columns wide. With 40 rows and 200
                // columns, a contour starting at y 20 is blanked.
                if (!((rect.y < (dilatedMat.rows() / 2)) || dilatedMat.cols() >= 12 && dilatedMat.cols() <= 14))
                    blobError = true;
                // With 40 rows, any contour whose centroid lies above row 10 is blanked.
                if (centroidY < (dilatedMat.rows() / 4))
                    blobError = true;
                if (blobError) {
                    filteredBmp = bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, filteredBmp);
                }
            }
        }
        for (org.opencv.core.MatOfPoint contour : contours)
            contour.release();
        hierarchy.release();
        dilatedMat.release();
        srcMat.release();
        return filteredBmp;

    }

    public Bitmap erodeAndFilterBlobs(Bitmap srcBmp, String pattern) {
        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat erodedMat = srcMat.clone();

        // Child_Xl services erode natively. All others convert to gray and invert, so dark marks
        // become the nonzero pixels that findContours traces.
        if (serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(erodedMat.getNativeObjAddr(), erodedMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(erodedMat, erodedMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(erodedMat, erodedMat);
        }

        List<org.opencv.core.MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(erodedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap finalBmp = srcBmp;
        int contourIdx = 0;
        for (org.opencv.core.MatOfPoint contour : contours) {
            boolean eraseBlob = false;
            contourIdx++;
            Imgproc.moments(contour);
            org.opencv.core.Rect rect = Imgproc.boundingRect(contours.get(contourIdx - 1));
            if (pattern.contains("sp")) {
                if (rect.width < 2 && rect.height < (erodedMat.rows() / 2))
                    eraseBlob = true;
                // Thresholds scale with MyApp.screenScale. At 1.5, any rect.width above 120 is erased.
                if (rect.width > MyApp.scale * 80)
                    eraseBlob = true;
                if (rect.height < 7)
                    eraseBlob = true;
            } else {
                // Since a width below 2 already triggers erasure, this reduces to width < 2,
                // height < 3, or height < 7 together with width above MyApp.scale*80. At scale
                // 1.5, a 130x5 blob is erased but a 100x5 one is not.
                if (((rect.width < 2 || rect.height < 7) && (rect.width > MyApp.scale * 80)) || rect.width < 2 || rect.height < 3)
                    eraseBlob = true;
                if (serviceName.contains("Child_Wl_")) {
                    // When rect.y lies between screenScale*12 and rows()/2.2, only the rect.height <
                    // screenScale*20 test applies. Otherwise the rect.width and rect.height test applies.
                    if ((rect.height > (erodedMat.rows() / 2) && (rect.y + rect.height == erodedMat.rows()) && (rect.width > MyApp.scale * 35)) || ((rect.y > MyApp.scale * 12 && rect.y < erodedMat.rows() / 2.2) ? (rect.height < MyApp.scale * 20) : (rect.width > MyApp.scale * 50) && (rect.height < (erodedMat.rows() / 3))))
                        eraseBlob = true;
                }
            }
            // Contours touching the right edge are always removed. The second test compares only
            // the height with the full bitmap height, not the position.
            boolean atBorder = ((rect.x + rect.width) == finalBmp.getWidth() || (rect.height) == finalBmp.getHeight());
            if (eraseBlob || atBorder) {
                // blankRegion is handed a fresh mutable copy each time, so the bitmap passed in is
                // never the one given to it.
                Bitmap bmpCopy = finalBmp.copy(finalBmp.getConfig(), true);
                finalBmp = bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bmpCopy);
            }
        }
        for (org.opencv.core.MatOfPoint contour : contours)
            contour.release();
        hierarchy.release();
        erodedMat.release();
        srcMat.release();
        return finalBmp;
    }

    // 对过滤后的图像进行 OCR 识别，返回处理好的文本
    public String recognizeText(Bitmap srcBmp, String pattern, int y, int x, int numValid, int regionType) {

        // Passes the caller's position and count arguments straight to recognizeCardAlt and
        // removes every space from its text.
        String resStr = bitmapCropper.recognizeCardAlt(srcBmp, pattern, y, x, numValid, regionType);
        return resStr.replace(" ", "");
    }

    public String recognizeRegion(Bitmap srcBmp, String pattern, int bitsPerPixel, int y, int x, int numValid, double dilateFactor, int regionType) {
        Bitmap bmpSrc = null;
        Bitmap filteredBmp = null;
        String resStr = "";
        try {
            int width = srcBmp.getWidth();
            // Both sides must exceed 14 pixels; smaller images skip OCR and yield "".
            if (width > 14 && srcBmp.getHeight() > 14) {
                bmpSrc = imageFilter.binarize(srcBmp, bitsPerPixel);
                filteredBmp = bmpSrc;
                if (cropEnabled) {
                    // The pattern argument is replaced by "out" here, and filterWlBlobs does not
                    // read it anyway.
                    filteredBmp = filterWlBlobs(bmpSrc, "out");//连通域抠图
                }

                if (regionType == 1 || regionType == 3) {
                    filteredBmp = dilateAndFilterBlobs(filteredBmp, filteredBmp, pattern, dilateFactor);
                } else if (regionType == 4) {
                    // Type 4 blanks the top three rows across the full width, so the dilate pass
                    // sees them cleared.
                    Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, filteredBmp.getWidth(), 3, filteredBmp);
                    filteredBmp = dilateAndFilterBlobs(blankBmp, blankBmp, pattern, dilateFactor);
                } else if (regionType == 5) {
                    filteredBmp = dilateAndFilterBlobs(filteredBmp, filteredBmp, pattern, dilateFactor);
                } else {
                    // Any other type blanks the top two rows (width minus one) and uses
                    // filterDilatedBlobs, whose thresholds scale with image height and ignore the
                    // service.
                    Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, filteredBmp.getWidth() - 1, 2, filteredBmp);
                    filteredBmp = filterDilatedBlobs(blankBmp, blankBmp, pattern, dilateFactor);
                }
                resStr = recognizeText(filteredBmp, pattern, y, x, numValid, regionType);
                resStr = resStr.replace(" ", "");
            } else {
                Log.e("OCR", "s_right=" + width + "，w=" + srcBmp.getWidth() + "，h=" + srcBmp.getHeight());
                filteredBmp = srcBmp;
            }
            // In the small-image branch filteredBmp is srcBmp itself, so the caller's bitmap is
            // recycled. Otherwise only the last filtered bitmap is recycled.
            filteredBmp.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resStr;
    }

    public String recognizeSpacedText(Bitmap srcBmp, String pattern, int bitsPerPixel, int y, int x, int numValid, double dilateFactor, int regionType, int idx) {
        String spacedText = "";
        Bitmap bmpSrc = null;
        Bitmap filteredBmp = null;
        Bitmap finalBmp = null;
        Bitmap finalBmp2 = null;
        Log.e("", "bina=" + bitsPerPixel);
        try {
            // Blanks a 40x2 strip at the top-left corner before anything else, and all later steps
            // work on that result.
            Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, 40, 2, srcBmp);
            int spW = blankBmp.getWidth();
            // For idx 0, the crop width comes from findLeftEdge; any other idx keeps the full
            // width.
            if (idx == 0) {
            	spW = bitmapCropper.findLeftEdge(blankBmp, 120);
            }
            // The crop must be wider than 400 and taller than 20 pixels; otherwise the sizes are
            // logged and "" is returned.
            if (spW > 400 && blankBmp.getHeight() > 20) {
                // Crops from the left edge to spW at full height, then binarizes. Erosion
                // filtering runs before the dilate-based pass.
                bmpSrc = imageFilter.binarize(regionCropper.cropRect(blankBmp, 0, 0, spW, blankBmp.getHeight()), bitsPerPixel);
                filteredBmp = bmpSrc;
                finalBmp = erodeAndFilterBlobs(filteredBmp, pattern);
                finalBmp2 = finalBmp;
                // Only type 1 uses the pattern-specific dilate filter; every other type uses
                // filterDilatedBlobs.
                if (regionType == 1) {
                    finalBmp2 = dilateAndFilterBlobs(finalBmp, finalBmp, pattern, dilateFactor);
                } else {
                    finalBmp2 = filterDilatedBlobs(finalBmp, finalBmp, pattern, dilateFactor);
                }
                spacedText = recognizeText(finalBmp2, pattern, y, x, numValid, regionType);
                spacedText = spacedText.replace(" ", "");
                // Reassigning blankBmp makes the recycle below release the final filtered bitmap;
                // on the size-check failure it releases the blanked copy instead.
                blankBmp = finalBmp2;
            } else {
                Log.e("OCR", "sp_right=" + spW + "，ImgW=" + blankBmp.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + spW + "，ImgW=" + blankBmp.getWidth());
            }
            blankBmp.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return spacedText;
    }

    /**
     * Same dilate-and-blank loop as dilateAndFilterBlobs, but pattern is never read, no service
     * changes the dilation size, and the thresholds are fractions of the image height.
     */
    public Bitmap filterDilatedBlobs(Bitmap srcBmp, Bitmap resultBmp, String pattern, double dilateFactor) {

        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat dilatedMat = srcMat.clone();
        opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), dilateSize, dilateFactor);
        List<org.opencv.core.MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(dilatedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap filteredBmp = resultBmp;
        int contourIdx = 0;
        for (org.opencv.core.MatOfPoint contour : contours) {
            boolean blobError = false;
            contourIdx++;
            Imgproc.drawContours(srcMat, contours, -1, new org.opencv.core.Scalar(0, 255, 0), 1);
            org.opencv.imgproc.Moments moments = Imgproc.moments(contour);
            double m01 = moments.m01;
            double m00 = moments.m00;
            org.opencv.core.Rect rect = Imgproc.boundingRect(contours.get(contourIdx - 1));
            // Thresholds are relative to dilatedMat.rows(). At 28, a contour is blanked if rect.height is
            // below 8, or if rect.height is below 14 and rect.width is below 7.
            if (rect.width < 4 || rect.height < dilatedMat.rows() / 3.5)
                blobError = true;
            if (rect.height < dilatedMat.rows() / 2 && rect.width < 7)
                blobError = true;
            // A contour whose rect.height equals rows() is always blanked.
            if (rect.height == dilatedMat.rows())
                blobError = true;
            if (blobError) {
                filteredBmp = bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, filteredBmp);
            }
        }
        for (org.opencv.core.MatOfPoint contour : contours)
            contour.release();
        hierarchy.release();
        dilatedMat.release();
        srcMat.release();
        return filteredBmp;
    }

    /**
     * Same contour pass as the non-sp branch of erodeAndFilterBlobs; pattern is never read.
     */
    public Bitmap filterWlBlobs(Bitmap srcBmp, String pattern) {
        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat amplifiedMat = srcMat.clone();

        if (serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(amplifiedMat.getNativeObjAddr(), amplifiedMat.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(amplifiedMat, amplifiedMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(amplifiedMat, amplifiedMat);
        }

        List<org.opencv.core.MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(amplifiedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap finalBmp = srcBmp;
        int contourIdx = 0;
        for (org.opencv.core.MatOfPoint contour : contours) {
            boolean eraseBlob = false;
            contourIdx++;
            Imgproc.moments(contour);
            org.opencv.core.Rect rect = Imgproc.boundingRect(contours.get(contourIdx - 1));
            // Reduces to width < 2, height < 3, or height < 7 with width above MyApp.scale*80,
            // exactly as in erodeAndFilterBlobs.
            if (((rect.width < 2 || rect.height < 7) && (rect.width > MyApp.scale * 80)) || rect.width < 2 || rect.height < 3)
                eraseBlob = true;
            if (serviceName.contains("Child_Wl_")) {
                // This is the same Child_Wl_ rule as in erodeAndFilterBlobs, with one extra
                // branch. When rect.y + rect.height reaches rows(), a contour is erased if rect.height is below
                // half of rows().
                if ((rect.height > (amplifiedMat.rows() / 2) && (rect.y + rect.height == amplifiedMat.rows()) && (rect.width > MyApp.scale * 35)) || ((rect.y > MyApp.scale * 12 && rect.y < amplifiedMat.rows() / 2.2) ? (rect.height < MyApp.scale * 20) : (rect.y + rect.height == amplifiedMat.rows()) ? rect.height < (amplifiedMat.rows() / 2) : ((rect.width > MyApp.scale * 50) && (rect.height < (amplifiedMat.rows() / 3)))))
                    eraseBlob = true;
            }
            else if (serviceName.contains("Child_QqHlddzYlService")) {
                // For this service, a contour is erased if rect.y + rect.height equals rows() and rect.height
                // is below half of rows().
                if ((rect.y + rect.height == amplifiedMat.rows()) && (rect.height < (amplifiedMat.rows() / 2))) {
                    Log.e("x=" + rect.x, "v=" + MyApp.scale);
                    eraseBlob = true;
                }
            }

            // Same border rule as erodeAndFilterBlobs: right-edge contours and full-height
            // contours are blanked whatever the service.
            boolean atBorder = (((rect.x + rect.width) == finalBmp.getWidth()) || ((rect.height)) == finalBmp.getHeight());
            if (eraseBlob || atBorder) {
                // A new mutable copy is made for every erased contour, so a bitmap with many
                // erased blobs goes through that many copies.
                Bitmap bmpCopy = finalBmp.copy(finalBmp.getConfig(), true);
                finalBmp = bitmapCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bmpCopy);
            }
        }
        for (org.opencv.core.MatOfPoint contour : contours)
            contour.release();
        hierarchy.release();
        amplifiedMat.release();
        srcMat.release();
        return finalBmp;
    }
}
