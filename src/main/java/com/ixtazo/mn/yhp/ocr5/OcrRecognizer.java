/*
 * Cleans up card-image crops and runs Tesseract-backed OCR on them through CardOcr. recognizeLine,
 * recognizeSpaced and recognizeSpacedIndexed binarize a crop with CardRecognizer. They then pass
 * it through filterErodedRegions and one of the two dilation filters, filterDilatedRegions or
 * filterDilatedBoxes. Each filter finds outer contours and blanks the bounding box of every
 * contour that fails its size and position rules, using CardOcr.blankRegion. The cleaned bitmap
 * then goes to CardOcr for text, or through recognizeCards for per-tile recognition. The service
 * name taken from the Context picks the dilation strength, the erosion path and whether erosion
 * runs at all.
 */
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
import com.ixtazo.mn.ocr3.ContourDetector;
import com.ixtazo.mn.ocr3.ImageRect;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 对卡牌截图做腐蚀/膨胀去噪后调用 OCR 识别
 */
public class OcrRecognizer {

    /**
     * OCR engine; besides recognizing text, it is what every filter here calls to blank a box, and
     * what recognizeSpaced uses to find a right-hand cut.
     */
    private CardOcr recognizer;
    private BitmapEdgeScanner bitmapSaver;
    private CardRecognizer imageProcessor;
    private CopencvUtil opencvUtil;
    private Context appContext;
    /**
     * Read only by recognizeLine, which skips filterErodedRegions when this is false; the
     * constructor clears it for the XlDdz service.
     */
    private boolean preprocessEnabled = true;   //广滤(erode＋blob去噪)
    private double scaleFactor = 0;
    /**
     * Passed to the JNI dilation by filterDilatedBoxes always, and by filterDilatedRegions for
     * every service outside the three BfGd names.
     */
    private double dilateScaleSmall = 2;        // 默认膨胀系数
    private double dilateScaleLarge = 3;        // BfGd 系列服务的膨胀系数
    /**
     * All checks on this name use contains(), so "Child_Xl" in filterErodedRegions also matches
     * the XlDdz service, and "Child_BfGdService" does not match "Child_Wx_BfGdService", which is
     * why that name is listed on its own.
     */
    private String serviceName = "";

    /**
     * Fields are set in order; if any step throws, the fields after it stay null, the error is
     * logged and ServiceStopper2 stops every service for this context.
     */
    public OcrRecognizer(String tessDataPath, Context context) {
        try {
            recognizer = new CardOcr(tessDataPath, context);
            serviceName = ServiceStopper2.getContextSimpleName(context);
            appContext = context;
            opencvUtil = new CopencvUtil();
            imageProcessor = new CardRecognizer();
            bitmapSaver = new BitmapEdgeScanner();

            // XlDdz 服务不做腐蚀去噪
            if (serviceName.contains("Child_XlDdzService")) {
                preprocessEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(context);
        }
    }

    /**
     * Dilates a copy of bitMap so nearby strokes merge into one blob per character, then blanks on
     * regionSrc the box of each merged blob that fails the rules for alt. Returns the updated
     * regionSrc, or null when bitMap is null; siz_k goes straight to the native dilation.
     */
    public Bitmap filterDilatedRegions(Bitmap bitMap, Bitmap regionSrc, String alt, double siz_k) {
        long yst = System.currentTimeMillis();
        if (bitMap == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(bitMap);
        // Dilation writes into this clone in place, so the contours come from the dilated pixels
        // while srcMat keeps the original ones.
        Mat grayMat = srcMat.clone();

        // A plain contains() test, so any service name holding one of these three strings dilates
        // with the larger factor of 3 instead of 2.
        if (serviceName.contains("Child_BfGdService") ||
                serviceName.contains("Child_Wx_BfGdService") ||
                serviceName.contains("Child_BfGdfbService")) {
            opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateScaleLarge, siz_k);
        } else {
            opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateScaleSmall, siz_k);
        }

        List<MatOfPoint> vectors = new ArrayList<>();
        Mat hierachy = new Mat();
        // findContours treats nonzero pixels as foreground; RETR_EXTERNAL keeps only outer
        // outlines, so holes inside a blob never become contours of their own.
        Imgproc.findContours(grayMat,vectors,hierachy,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Boxes are measured on the dilated copy of bitMap but blanked on regionSrc; every caller
        // in this file passes the same bitmap for both.
        Bitmap finMap = regionSrc;
        int index = 0;
        for (MatOfPoint vector : vectors) {
            index += 1;
            Imgproc.drawContours(srcMat, vectors, -1,	 new Scalar(0, 255, 0), 1);

            Moments moments = Imgproc.moments(vector);
            double m01 = moments.m01;
            double m00 = moments.m00;

            int st_x = 1;
            boolean isErase = false;

            // index runs from 1 in step with the loop, so this fetches the current contour.
            Rect boundingRect = Imgproc.boundingRect(vectors.get(index - 1));
            if (alt.equals("sp")) {

                // This is an exact "sp" match, whereas filterErodedRegions tests contains("sp"). A
                // box is kept only with width at least 13, height at least 7, height unequal to
                // grayMat.rows(), and width at most grayMat.cols()/6 in integer division, so cols() of 125
                // allows widths up to 20.
                if (boundingRect.width >= st_x * 13 && boundingRect.height >= st_x * 7 && boundingRect.height != grayMat.rows() && boundingRect.width <= grayMat.cols() / 6) {

                } else {
                    isErase = true;
                }

                if (isErase) {
                    finMap = recognizer.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finMap);
                }


            } else {
                // m01/m00 is the centroid row of the contour, so only contours whose centroid
                // sits at or below grayMat.rows()/4 survive. Both sides are truncated to int, so with
                // rows() of 40 the cut is row 10.
                if (boundingRect.width >= st_x * 7 && boundingRect.height >= st_x * 7 && boundingRect.height != grayMat.rows() &&
                        (boundingRect.y < grayMat.rows() / 2 || grayMat.cols() >= 12 && grayMat.cols() <= 14) &&
                        ((int) (m01 / m00) >= grayMat.rows() / 4)) {

                } else {
                    // Also reached when width or height is under 7, when the box spans every row,
                    // or when the box starts at or below rows()/2 while cols() is outside 12 to
                    // 14; e.g. with rows() of 40 and cols() of 100, a box at y 25 is erased.
                    isErase = true;
                }

                if (isErase) {
                    finMap = recognizer.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finMap);
                }
            }
        }
        // Each MatOfPoint holds native memory, so all of them are released along with the working
        // Mats.
        for (MatOfPoint contour : vectors) {
            contour.release();
        }
        hierachy.release();
        grayMat.release();
        srcMat.release();
        return finMap;
    }

    /**
     * Removes noise blobs before the dilation filters run. It finds outer contours on an eroded or
     * inverted copy and blanks every box that fails the alt rules, touches the right edge or fills
     * the full height. Blanking goes to a fresh mutable copy, so bitMap itself is never handed to
     * blankRegion.
     */
    public Bitmap filterErodedRegions(Bitmap bitMap, String alt) {
        long yst = System.currentTimeMillis();
        if (bitMap == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(bitMap);
        Mat grayMat = srcMat.clone();

        // Xl services erode natively with both parameters set to 1; all others get grayscale and
        // inversion, so dark strokes become the nonzero foreground that findContours looks for.
        if (serviceName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(grayMat.getNativeObjAddr(),grayMat.getNativeObjAddr(),1,1);

        } else {
            Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(grayMat, grayMat);
        }

        List<MatOfPoint> vectors = new ArrayList<>();
        Mat hierachy = new Mat();
        Imgproc.findContours(grayMat, vectors, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap finMap = bitMap;
        int index = 0;
        for (MatOfPoint vector : vectors) {
            index += 1;

            Moments moments = Imgproc.moments(vector);

            boolean isErase = false;
            Rect boundingRect = Imgproc.boundingRect(vectors.get(index - 1));
            // For "sp" names, erase boxes under 2 wide that are shorter than grayMat.rows()/2, boxes
            // under 7 high, and boxes wider than MyApp.scale*80, which is 120 when scale is 1.5.
            if (alt.contains("sp")) {
                if (
                        ((boundingRect.width < 2 && boundingRect.height < grayMat.rows() / 2)
                                || boundingRect.height < 7 || boundingRect.width > MyApp.scale * 80)

                ) {
                    isErase = true;
                }
            } else {
                // Reduces to: erase when width is under 2 or height under 3, or when height is
                // under 7 and width is over MyApp.scale*80; with scale 1.5 a 130x5 box is erased
                // and a 130x10 box kept.
                if (
                        (
                                ((boundingRect.width < 2 || boundingRect.height < 7) && boundingRect.width > MyApp.scale * 80)
                                        || boundingRect.width < 2 || boundingRect.height < 3)
                ) {
                    isErase = true;
                }
                // An extra check for that one service, with every threshold multiplied by
                // scaleFactor.
                if (serviceName.contains("Child_Wx_BfGdService")) {
                    if (
                            (boundingRect.height < scaleFactor * 15 && (boundingRect.width < scaleFactor * 7 || boundingRect.height < scaleFactor * 10))) {
                        isErase = true;
                    }
                }
            }
            // 贴右边缘或占满整高的区域也清除
            if (boundingRect.x + boundingRect.width == finMap.getWidth()
                    || boundingRect.height == finMap.getHeight()) {
                isErase = true;
            }

            if (isErase) {
                // A new copy is made for each erased box, so a bitmap with many rejected blobs is
                // copied once per blob.
                Bitmap newSrc = finMap.copy(finMap.getConfig(), true);
                finMap = recognizer.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, newSrc);
            }
        }
        for (MatOfPoint contour : vectors) {
            contour.release();
        }
        hierachy.release();
        grayMat.release();
        srcMat.release();
        return finMap;
    }

    /**
     * Reads the tiles of a card row in one pass. It returns their concatenated text only when
     * ContourDetector finds 25 to 34 tiles, and an empty string otherwise; siz_k is not read.
     */
    public String recognizeCards(Bitmap srcImg, String alt, int siz_k) {
        String finStr = "";

        Mat src = MatBitmapConverter.toMat(srcImg);
        // Cloned before detectRegions receives src, so the tile crops come from the pixels as they
        // were before that call.
        Mat gCopy = src.clone();
        List<ImageRect> tileList = ContourDetector.detectRegions(src, alt);

        if (tileList.size() > 24 && tileList.size() < 35) {
            // Sorting uses ImageRect's own ordering, which fixes the order in which tile texts are
            // joined.
            Collections.sort(tileList);
            finStr = recognizeRegions(gCopy, tileList, alt, "cards", MyApp.scale);
        }
        // The logged path embeds alt, the result and its length, so an empty result gives a
        // segment of "—,0".
        bitmapSaver.logStart(srcImg, "ocr_fg/" + alt + "/" + finStr + "—," + finStr.length() + "/");
        tileList.clear();
        src.release();
        gCopy.release();

        return finStr;
    }

    /**
     * Same pass as filterDilatedRegions, but with the small dilation factor for every service and
     * a single rule that ignores alt; it returns the updated regionSrc, or null for a null bitMap.
     */
    public Bitmap filterDilatedBoxes(Bitmap bitMap, Bitmap regionSrc, String alt, double siz_k) {
        long yst = System.currentTimeMillis();
        if (bitMap == null) {
            return null;
        }
        Mat srcMat = MatBitmapConverter.toMat(bitMap);
        Mat grayMat = srcMat.clone();

        opencvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(),grayMat.getNativeObjAddr(),dilateScaleSmall, siz_k);

        List<MatOfPoint> vectors = new ArrayList<>();
        Mat hierachy = new Mat();
        Imgproc.findContours(grayMat, vectors, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap finMap = regionSrc;
        int index = 0;
        for (MatOfPoint vector : vectors) {
            index += 1;
            Imgproc.drawContours(srcMat, vectors, -1,	new Scalar(0, 255, 0), 1);

            Moments moments = Imgproc.moments(vector);
            double m01 = moments.m01;
            double m00 = moments.m00;

            int st_x = 1;
            boolean isErase = false;

            Rect boundingRect = Imgproc.boundingRect(vectors.get(index - 1));

            // A box survives if its width is at least 4, its height at least grayMat.rows()/3.5 in
            // floating division, its height unequal to rows(), and, when its height is under rows()/2,
            // its width at least 7. With rows() of 35, heights must be 10 or more, and heights 10 to
            // 16 also need width 7.
            if ((boundingRect.width >= st_x * 4 && !(boundingRect.height < (grayMat.rows() / 3.5)))
                    &&
                    !(boundingRect.height < grayMat.rows() / 2 && boundingRect.width < 7 * 1)
                    && !(boundingRect.height == grayMat.rows())) {
            } else {
                isErase = true;
            }
            if (isErase) {
                finMap = recognizer.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height, finMap);
            }
        }
        for (MatOfPoint contour : vectors) {
            contour.release();
        }
        hierachy.release();
        grayMat.release();
        srcMat.release();
        return finMap;
    }

//////////////////////////////////////////////////////识别
    //////////////////////////////////////////////////识别
    ////////////////////////////////////////识别
    public String recognizeRegions(Mat greyMat, List<ImageRect> regions, String alt, String tessAlt, double scale) {
        String finStr = "";
        int numbers = regions.size();
        Mat mat1 = new Mat();
        for (int i = 0; i < numbers; i++) {
            Rect rect2 = new Rect(regions.get(i).getX(), regions.get(i).getY(), regions.get(i).getWidth(), regions.get(i).getHeight());
            // This Mat constructor makes a view on greyMat's data rather than a copy, so each tile
            // is read straight from the parent.
            mat1 = new Mat(greyMat, rect2);
            Bitmap matBitmap = MatBitmapConverter.toBitmapArgb8888(mat1);
            String str = recognizeBitmap( matBitmap, alt);
            // Spaces are dropped per tile, and tile texts are joined with no separator in list
            // order; an empty list gives "".
            str = str.replace(" ", "");
            finStr += str;
        }
        mat1.release();
        return finStr;
    }

    public String recognizeBitmap(Bitmap map, String alt) {
        // Spaces are removed from whatever the engine returns.
        return recognizer.recognizeSimple(map, alt).replace(" ", "");
    }

    /**
     * recognizeLine and recognizeSpaced pass their twoRows value as the last argument here, not a
     * measured space width.
     */
    public String recognizeText(Bitmap srcImg, String imgName, int t_bottom, int wh_flag, int sp_right, int spaceWidth) {
        return recognizer.recognizeCardAlt(srcImg, imgName, t_bottom, wh_flag, sp_right, spaceWidth).replace(" ", "");
    }

    /**
     * Binarizes, denoises and reads one text line. It returns "" for images 14 pixels or less in
     * either dimension and for any exception. The working bitmap is recycled at the end, including
     * srcImg itself on the too-small path, so callers must not reuse srcImg afterwards.
     */
    public String recognizeLine(Bitmap srcImg, String imgName, int bina, int t_bottom, int wh_flag, int sp_right, double spaceWidth, int twoRows) {
        String str = "";
        try {
            Bitmap finMap;
            int w = srcImg.getWidth();
            if (w > 14 && srcImg.getHeight() > 14) {
                //二值化
                finMap = imageProcessor.binarize(srcImg, bina);
                //过度腐蚀去噪
                if (preprocessEnabled) {
                    // "out" holds no "sp", so erosion here always applies the non-"sp" rules.
                    finMap = filterErodedRegions(finMap, "out");
                }
                //广滤去噪
                if (twoRows == 1 || twoRows == 3) {
                    // Modes 1, 3 and 5 take the same path; imgName acts as alt, so only the exact
                    // name "sp" gets the narrow-box rule.
                    finMap = filterDilatedRegions(finMap, finMap, imgName, spaceWidth);
                } else if (twoRows == 4) {
                    // Mode 4 blanks the top three rows across the full width before filtering.
                    Bitmap finMap1 = recognizer.blankRegion(0, 0, finMap.getWidth(), 3, finMap);
                    finMap = filterDilatedRegions(finMap1, finMap1, imgName, spaceWidth);
                } else if (twoRows == 5) {
                    finMap = filterDilatedRegions(finMap, finMap, imgName, spaceWidth);
                } else {
                    // Every other mode blanks the top two rows, stopping one column short of the
                    // right edge, then uses the box filter.
                    Bitmap finMap1 = recognizer.blankRegion(0, 0, finMap.getWidth() - 1, 2, finMap);
                    finMap = filterDilatedBoxes(finMap1, finMap1, imgName, spaceWidth);
                }
                str = recognizeText(finMap, imgName, t_bottom, wh_flag, sp_right, twoRows).replace(" ", "");
            } else {
                Log.e("OCR", "s_right=" + w + "，w=" + srcImg.getWidth() + "，h=" + srcImg.getHeight());
                // With a 14x30 image, width 14 is not above 14, so nothing is recognized and
                // srcImg is recycled below.
                finMap = srcImg;
            }
            finMap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }



    /**
     * Like recognizeLine, but for wide spaced rows: it trims the right side before filtering and
     * always runs erosion with imgName as alt. Any exception yields "".
     */
    public String recognizeSpaced(Bitmap srcImg, String imgName, int bina, int t_bottom, int wh_flag, int sp_right, double spaceWidth, int twoRows, int twoRows5) {
        String str = "";
        Log.e("", "bina=" + bina);
        try {
            Bitmap finMap;
            // Blanks the top two rows of the first 40 columns before the right edge is searched.
            finMap = recognizer.blankRegion(0, 0, 40, 2, srcImg);
            int rightEdge;
            // When twoRows5 is 0, CardOcr finds the cut with argument 140; otherwise the full
            // width is kept.
            if (twoRows5 == 0) {
                rightEdge = recognizer.findLeftEdge(finMap, 140);
            } else {
                rightEdge = finMap.getWidth();
            }
            // Needs more than 400 columns and more than 20 rows; e.g. with twoRows5 set and an
            // image 380 wide, it logs SpcheckErr and returns "".
            if (rightEdge > 400 && finMap.getHeight() > 20) {
                finMap = bitmapSaver.cropRect(finMap, 0, 0, rightEdge, finMap.getHeight());
                //二值化
                finMap = imageProcessor.binarize(finMap, bina);
                // Unlike recognizeLine, this ignores preprocessEnabled.
                finMap = filterErodedRegions(finMap, imgName); //过度腐蚀去噪
                if (twoRows == 1) { //广滤去噪
                    finMap = filterDilatedRegions(finMap, finMap, imgName, spaceWidth);
                } else {
                    finMap = filterDilatedBoxes(finMap, finMap, imgName, spaceWidth);
                }
                str = recognizeText(finMap, imgName, t_bottom, wh_flag, sp_right, twoRows).replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + rightEdge + "，ImgW=" + finMap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + rightEdge + "，ImgW=" + finMap.getWidth());
            }
            finMap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Same as recognizeSpaced except that it blanks only the top row of the first 40 columns and
     * ends in recognizeCards. The result is therefore empty unless 25 to 34 tiles are found;
     * indexed goes in as siz_k.
     */
    public String recognizeSpacedIndexed(Bitmap srcImg, String imgName, int bina, int t_bottom, int wh_flag, int sp_right, double spaceWidth, int twoRows, int twoRows5,int indexed) {
        String str = "";
        Log.e("", "bina=" + bina);
        try {
            Bitmap finMap;
            finMap = recognizer.blankRegion(0, 0, 40, 1, srcImg);
            int rightEdge;
            if (twoRows5 == 0) {
                rightEdge = recognizer.findLeftEdge(finMap, 140);
            } else {
                rightEdge = finMap.getWidth();
            }
            if (rightEdge > 400 && finMap.getHeight() > 20) {
                finMap = bitmapSaver.cropRect(finMap, 0, 0, rightEdge, finMap.getHeight());
                //二值化
                finMap = imageProcessor.binarize(finMap, bina);
                finMap = filterErodedRegions(finMap, imgName); //过度腐蚀去噪
                if (twoRows == 1) { //广滤去噪
                    finMap = filterDilatedRegions(finMap, finMap, imgName, spaceWidth);
                } else {
                    finMap = filterDilatedBoxes(finMap, finMap, imgName, spaceWidth);
                }
                str = recognizeCards(finMap, imgName, indexed);
            } else {
                Log.e("OCR", "sp_right=" + rightEdge + "，ImgW=" + finMap.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + rightEdge + "，ImgW=" + finMap.getWidth());
            }
            finMap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
