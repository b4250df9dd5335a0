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

    private String serviceName = "";
    private double dilateSize = 2;
    private double dilateSizeAlt = 3;
    private double offset = 0;
    private boolean cropEnabled = true;
    private Context context;

    private CopencvUtil opencvUtil;
    private CardRecognizer imageFilter;
    private CardOcr bitmapCropper;
    private BitmapEdgeScanner regionCropper;

    public ImageTextExtractor(String languageTag, Context ctx) {
        try {
            bitmapCropper = new CardOcr(languageTag, ctx);
            serviceName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;
            opencvUtil = new CopencvUtil();
            imageFilter = new CardRecognizer();
            regionCropper = new BitmapEdgeScanner();
            // For this service cropEnabled stays false, so recognizeRegion never runs
            // filterWlBlobs on its images.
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
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        // Every blanking goes onto resultBmp. filteredBmp is reassigned after each blankRegion
        // call, so blanks build up across contours.
        Mat dilatedMat = srcMat.b();

        // These two services dilate with dilateSizeAlt (3). All others use dilateSize (2).
        if (serviceName.contains("Child_Zjsk_SkhService") || serviceName.contains("Child_Wx_BfGdService")) {
            opencvUtil.jniImageCardDilate(dilatedMat.o(), dilatedMat.o(), dilateSizeAlt, dilateFactor);
        } else {
            opencvUtil.jniImageCardDilate(dilatedMat.o(), dilatedMat.o(), dilateSize, dilateFactor);
        }

        List<org.opencv.core.d> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.a(dilatedMat, contours, hierarchy, 0, 2);
        Bitmap filteredBmp = resultBmp;
        int contourIdx = 0;
        boolean blobError;
        for (org.opencv.core.d contour : contours) {
            blobError = false;
            contourIdx++;
            Imgproc.a(srcMat, contours, -1, new org.opencv.core.i(0, 255, 0), 1);
            org.opencv.imgproc.a_2 contourRect = Imgproc.a((Mat) contour);
            int rectArea = (int) (contourRect.c / contourRect.a);
            org.opencv.core.h rect = Imgproc.a(contours.get(contourIdx - 1));
            // This is an exact match on "sp". erodeAndFilterBlobs uses contains("sp") instead.
            if (pattern.equals("sp")) {
                // In "sp" mode a contour is blanked if rect.c is below 13, if rect.d is below 7,
                // or if rect.c is above one sixth of dilatedMat.c().
                if (rect.c < 13 || rect.d < 7)
                    blobError = true;
                if (rect.d == dilatedMat.i())
                    blobError = true;
                if ((rect.c > (dilatedMat.c() / 6)))
                    blobError = true;
                if (blobError) {
                    filteredBmp = bitmapCropper.blankRegion(rect.a, rect.b, rect.c, rect.d, filteredBmp);
                }
            } else {
                if (rect.c < 7 || rect.d < 7)
                    blobError = true;
                if (rect.d == dilatedMat.i())
                    blobError = true;
                if (!((rect.b < (dilatedMat.i() / 2)) || dilatedMat.c() >= 12 || dilatedMat.c() <= 14))
                    blobError = true;
                if (rectArea < (dilatedMat.i() / 4))
                    blobError = true;
                if (blobError) {
                    filteredBmp = bitmapCropper.blankRegion(rect.a, rect.b, rect.c, rect.d, filteredBmp);
                }
            }
        }
        return filteredBmp;

    }

    public Bitmap erodeAndFilterBlobs(Bitmap srcBmp, String pattern) {
        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat erodedMat = srcMat.b();

        // The "Child_Xl" prefix also matches Child_XlDdzService.
        if (serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(erodedMat.o(), erodedMat.o(), 1, 1);
        } else {
            Imgproc.b(erodedMat, erodedMat, 6);
            Core.a(erodedMat, erodedMat);
        }

        List<org.opencv.core.d> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.a(erodedMat, contours, hierarchy, 0, 2);
        Bitmap finalBmp = srcBmp;
        int contourIdx = 0;
        for (org.opencv.core.d contour : contours) {
            boolean eraseBlob = false;
            contourIdx++;
            Imgproc.a((Mat) contour);
            // contours.get(contourIdx - 1) is the same element as the current loop variable.
            org.opencv.core.h rect = Imgproc.a(contours.get(contourIdx - 1));
            if (pattern.contains("sp")) {
                if (rect.c < 2 && rect.d < (erodedMat.i() / 2))
                    eraseBlob = true;
                // Thresholds scale with MyApp.screenScale. At 1.5, any rect.c above 120 is erased.
                if (rect.c > MyApp.scale * 80)
                    eraseBlob = true;
                if (rect.d < 7)
                    eraseBlob = true;
            } else {
                if (((rect.c < 2 || rect.d < 7) && (rect.c > MyApp.scale * 80)) || rect.c < 2 || rect.d < 3)
                    eraseBlob = true;
                if (serviceName.contains("Child_Wl_")) {
                    // When rect.b lies between screenScale*12 and i()/2.2, only the rect.d <
                    // screenScale*20 test applies. Otherwise the rect.c and rect.d test applies.
                    if ((rect.d > (erodedMat.i() / 2) && (rect.b + rect.d == erodedMat.i()) && (rect.c > MyApp.scale * 35)) || ((rect.b > MyApp.scale * 12 && rect.b < erodedMat.i() / 2.2) ? (rect.d < MyApp.scale * 20) : (rect.c > MyApp.scale * 50) && (rect.d < (erodedMat.i() / 3))))
                        eraseBlob = true;
                }
            }
            // A contour meeting this test is blanked even if no pattern rule marked it.
            boolean atBorder = ((rect.a + rect.c) == finalBmp.getWidth() || (rect.d) == finalBmp.getHeight());
            if (eraseBlob || atBorder) {
                // Each erase blanks a fresh mutable copy of the current bitmap, never srcBmp
                // itself. This costs one full copy per erased contour.
                Bitmap bmpCopy = finalBmp.copy(finalBmp.getConfig(), true);
                finalBmp = bitmapCropper.blankRegion(rect.a, rect.b, rect.c, rect.d, bmpCopy);
            }
        }
        return finalBmp;
    }

    // 对过滤后的图像进行 OCR 识别，返回处理好的文本
    public String recognizeText(Bitmap srcBmp, String pattern, int y, int x, int numValid, int regionType) {

        String resStr = bitmapCropper.recognizeCardAlt(srcBmp, pattern, y, x, numValid, regionType);
        // All spaces are stripped, so callers get the text with no spaces at all.
        return resStr.replace(" ", "");
    }

    public String recognizeRegion(Bitmap srcBmp, String pattern, int bitsPerPixel, int y, int x, int numValid, double dilateFactor, int regionType) {
        Bitmap bmpSrc = null;
        Bitmap filteredBmp = null;
        String resStr = "";
        try {
            int width = srcBmp.getWidth();
            // If either side is 14 or less, OCR is skipped and "" is returned.
            if (width > 14 && srcBmp.getHeight() > 14) {
                bmpSrc = imageFilter.binarize(srcBmp, bitsPerPixel);
                filteredBmp = bmpSrc;
                // filterWlBlobs ignores its pattern argument, so "out" has no effect there.
                if (cropEnabled) {
                    filteredBmp = filterWlBlobs(bmpSrc, "out");//连通域抠图
                }

                if (regionType == 1 || regionType == 3) {
                    filteredBmp = dilateAndFilterBlobs(filteredBmp, filteredBmp, pattern, dilateFactor);
                } else if (regionType == 4) {
                    // Type 4 blanks the region 0,0,width,3 before filtering. Unlisted types blank
                    // 0,0,width-1,2 and use filterDilatedBlobs.
                    Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, filteredBmp.getWidth(), 3, filteredBmp);
                    filteredBmp = dilateAndFilterBlobs(blankBmp, blankBmp, pattern, dilateFactor);
                } else if (regionType == 5) {
                    filteredBmp = dilateAndFilterBlobs(filteredBmp, filteredBmp, pattern, dilateFactor);
                } else {
                    Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, filteredBmp.getWidth() - 1, 2, filteredBmp);
                    filteredBmp = filterDilatedBlobs(blankBmp, blankBmp, pattern, dilateFactor);
                }
                resStr = recognizeText(filteredBmp, pattern, y, x, numValid, regionType);
                resStr = resStr.replace(" ", "");
            } else {
                Log.e("OCR", "s_right=" + width + "，w=" + srcBmp.getWidth() + "，h=" + srcBmp.getHeight());
                // On this path srcBmp itself is recycled, so the caller must not use it
                // afterwards.
                filteredBmp = srcBmp;
            }
            // resStr is already built, so recycling the final bitmap does not affect the result.
            // Intermediate bitmaps are left to the caller's memory.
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
            // The region 0,0,40,2 is blanked before the width check.
            Bitmap blankBmp = bitmapCropper.blankRegion(0, 0, 40, 2, srcBmp);
            int spW = blankBmp.getWidth();
            if (idx == 0) {
            	// Only idx 0 narrows the width with findLeftEdge (limit 120). For other idx values
            	// the full bitmap width is used.
            	spW = bitmapCropper.findLeftEdge(blankBmp, 120);
            }
            // OCR needs spW above 400 and height above 20. Otherwise the failure is logged and ""
            // is returned.
            if (spW > 400 && blankBmp.getHeight() > 20) {
                bmpSrc = imageFilter.binarize(regionCropper.cropRect(blankBmp, 0, 0, spW, blankBmp.getHeight()), bitsPerPixel);
                filteredBmp = bmpSrc;
                finalBmp = erodeAndFilterBlobs(filteredBmp, pattern);
                finalBmp2 = finalBmp;
                if (regionType == 1) {
                    finalBmp2 = dilateAndFilterBlobs(finalBmp, finalBmp, pattern, dilateFactor);
                } else {
                    finalBmp2 = filterDilatedBlobs(finalBmp, finalBmp, pattern, dilateFactor);
                }
                spacedText = recognizeText(finalBmp2, pattern, y, x, numValid, regionType);
                spacedText = spacedText.replace(" ", "");
                // blankBmp now points at the final output, so that is what gets recycled below.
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

    public Bitmap filterDilatedBlobs(Bitmap srcBmp, Bitmap resultBmp, String pattern, double dilateFactor) {

        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat dilatedMat = srcMat.b();
        // This always uses dilateSize, whatever the service.
        opencvUtil.jniImageCardDilate(dilatedMat.o(), dilatedMat.o(), dilateSize, dilateFactor);
        List<org.opencv.core.d> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.a(dilatedMat, contours, hierarchy, 0, 2);
        Bitmap filteredBmp = resultBmp;
        int contourIdx = 0;
        for (org.opencv.core.d contour : contours) {
            boolean blobError = false;
            contourIdx++;
            Imgproc.a(srcMat, contours, -1, new org.opencv.core.i(0, 255, 0), 1);
            org.opencv.imgproc.a_2 contourRect = Imgproc.a((Mat) contour);
            double boxWidth = contourRect.c;
            double boxHeight = contourRect.a;
            org.opencv.core.h rect = Imgproc.a(contours.get(contourIdx - 1));
            // Thresholds are relative to dilatedMat.i(). At 28, a contour is blanked if rect.d is
            // below 8, or if rect.d is below 14 and rect.c is below 7.
            if (rect.c < 4 || rect.d < dilatedMat.i() / 3.5)
                blobError = true;
            if (rect.d < dilatedMat.i() / 2 && rect.c < 7)
                blobError = true;
            // A contour whose rect.d equals i() is always blanked.
            if (rect.d == dilatedMat.i())
                blobError = true;
            if (blobError) {
                filteredBmp = bitmapCropper.blankRegion(rect.a, rect.b, rect.c, rect.d, filteredBmp);
            }
        }
        return filteredBmp;
    }

    public Bitmap filterWlBlobs(Bitmap srcBmp, String pattern) {
        System.currentTimeMillis();
        if (srcBmp == null)
            return null;
        Mat srcMat = MatBitmapConverter.toMat(srcBmp);
        Mat amplifiedMat = srcMat.b();

        if (serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(amplifiedMat.o(), amplifiedMat.o(), 1, 1);
        } else {
            Imgproc.b(amplifiedMat, amplifiedMat, 6);
            Core.a(amplifiedMat, amplifiedMat);
        }

        List<org.opencv.core.d> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.a(amplifiedMat, contours, hierarchy, 0, 2);
        Bitmap finalBmp = srcBmp;
        int contourIdx = 0;
        for (org.opencv.core.d contour : contours) {
            boolean eraseBlob = false;
            contourIdx++;
            Imgproc.a((Mat) contour);
            org.opencv.core.h rect = Imgproc.a(contours.get(contourIdx - 1));
            if (((rect.c < 2 || rect.d < 7) && (rect.c > MyApp.scale * 80)) || rect.c < 2 || rect.d < 3)
                eraseBlob = true;
            if (serviceName.contains("Child_Wl_")) {
                // This is the same Child_Wl_ rule as in erodeAndFilterBlobs, with one extra
                // branch. When rect.b + rect.d reaches i(), a contour is erased if rect.d is below
                // half of i().
                if ((rect.d > (amplifiedMat.i() / 2) && (rect.b + rect.d == amplifiedMat.i()) && (rect.c > MyApp.scale * 35)) || ((rect.b > MyApp.scale * 12 && rect.b < amplifiedMat.i() / 2.2) ? (rect.d < MyApp.scale * 20) : (rect.b + rect.d == amplifiedMat.i()) ? rect.d < (amplifiedMat.i() / 2) : ((rect.c > MyApp.scale * 50) && (rect.d < (amplifiedMat.i() / 3)))))
                    eraseBlob = true;
            }
            else if (serviceName.contains("Child_QqHlddzYlService")) {
                // For this service, a contour is erased if rect.b + rect.d equals i() and rect.d
                // is below half of i().
                if ((rect.b + rect.d == amplifiedMat.i()) && (rect.d < (amplifiedMat.i() / 2))) {
                    Log.e("x=" + rect.a, "v=" + MyApp.scale);
                    eraseBlob = true;
                }
            }

            boolean atBorder = (((rect.a + rect.c) == finalBmp.getWidth()) || ((rect.d)) == finalBmp.getHeight());
            if (eraseBlob || atBorder) {
                // As in erodeAndFilterBlobs, each erase works on a new mutable copy, so srcBmp is
                // never passed to blankRegion.
                Bitmap bmpCopy = finalBmp.copy(finalBmp.getConfig(), true);
                finalBmp = bitmapCropper.blankRegion(rect.a, rect.b, rect.c, rect.d, bmpCopy);
            }
        }
        return finalBmp;
    }
}
