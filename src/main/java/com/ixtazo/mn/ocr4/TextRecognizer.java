/*
 * Turns a bitmap of a card region into recognized text by cleaning it and passing it to CardOcr.
 * recognizeRegion and recognizeSpRegion crop the input, binarize it with CardRecognizer, then run
 * an erode-and-filter pass and a dilate-and-filter pass. Each pass finds external contours on a
 * processed clone and blanks the bounding box of every contour that fails size or position tests,
 * using CardOcr.blankRegion, before recognizeText reads the result. The engine name taken from the
 * Context in the constructor is shared state that switches kernel sizes, thresholds and extra
 * rules across the methods.
 */
package com.ixtazo.mn.ocr4;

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

public class TextRecognizer  {
    private BitmapEdgeScanner cropper;
    private CardRecognizer deskewer;
    private CardOcr imageCutter;

    /**
     * Dilation amount used everywhere except by engines whose name contains "Child_BfGdService" in
     * filterDilatedBlocks, which use dilateAmountSp instead.
     */
    private double dilateAmount = 2;
    private double dilateAmountSp = 3;
    private CopencvUtil opencvUtil;

    private double erodeAmount = 0;
    /**
     * Stays "" if the CardOcr constructor throws, because it is assigned after it; then none of
     * the engine-name contains() checks match.
     */
    private String engineName = "";
    /**
     * Read only by recognizeRegion, where false skips the erodeAndFilterBlocks pass.
     */
    private  boolean applyOutlinePass=true;;

    /**
     * Collaborators are built in order, with CardOcr first. On any exception the error is logged,
     * ServiceStopper2.stopAllServices is called and the object is still returned, with every field
     * after the failing step left at its default.
     */
    public TextRecognizer(String tessPath, Context c) {
        try {
            this.imageCutter = new CardOcr(tessPath,c);
            this.engineName = ServiceStopper2.getContextSimpleName(c);
            this.context_ = c;
            this.opencvUtil = new CopencvUtil();

            this.deskewer = new CardRecognizer();

            this.cropper = new BitmapEdgeScanner();



            if (engineName.contains("Child_Xl")){
                applyOutlinePass=false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);

            e.printStackTrace();

            ServiceStopper2.stopAllServices(c);

        }
    }

    private Context context_;

    /**
     * Dilates tissBitImage and blanks the regions of orgiImage whose contours fail the size checks.
     */
    public Bitmap filterDilatedBlocks(Bitmap tissBitImage, Bitmap orgiImage, String flag, double erodeAmount) {
        // Contours come from a dilated clone, so nearby strokes merge into one block, while the
        // blanking is applied to orgiImage. The shown callers pass the same bitmap for both
        // arguments.
        long startTime = System.currentTimeMillis();
        // Only tissBitImage is checked for null; orgiImage is used as given.
        if (tissBitImage == null) {
            return null;
        }
        Mat originMat;
        originMat = MatBitmapConverter.toMat(tissBitImage);
        Mat matGaryTemp = originMat.clone();
        if (engineName.contains("Child_BfGdService")) {
            // The erodeAmount parameter goes unchanged to the native call, beside the
            // engine-specific dilation amount.
            opencvUtil.jniImageCardDilate(matGaryTemp.getNativeObjAddr(), matGaryTemp.getNativeObjAddr(), dilateAmountSp, erodeAmount);

        } else {

            opencvUtil.jniImageCardDilate(matGaryTemp.getNativeObjAddr(), matGaryTemp.getNativeObjAddr(), dilateAmount, erodeAmount);

        }


        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // external contours, simple chain approximation
        Mat hierarchy = new Mat();
        // Only outermost contours are returned, so a blanked bounding box also clears anything
        // nested inside that block.
        Imgproc.findContours(matGaryTemp, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> each = contours.iterator();
        Bitmap bitmapTemp = orgiImage;
        int index = 0;
        while (each.hasNext()) {
            MatOfPoint wrapper = each.next();
            index++;
            Imgproc.drawContours(originMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments contourMoments = Imgproc.moments(wrapper);
            // When contourMoments.m00 is 0 the quotient is NaN or infinite. The int cast then yields
            // 0 for NaN and Integer.MAX_VALUE for positive infinity, which decides the centroidRow test
            // below.
            double centroidY = contourMoments.m01 / contourMoments.m00;
            int centroidRow = (int) centroidY;
            boolean filterFlag = false;

            // index - 1 is the position of wrapper in contours, so this is the bounding box of the
            // current contour.
            Rect imageloc = Imgproc.boundingRect(contours.get(index - 1));
            // In "sp" mode a block is blanked when it is too thin, too short, spans the full
            // height, or is wider than a sixth of the image. With 30 rows and 120 columns, a 25x10
            // block is blanked because 25 > 20, and a 15x10 block is kept.
            if (flag.equals("sp")) {
                // Integer division: with matGaryTemp.cols() of 100 the upper bound is 16.
                if (imageloc.width < 13 || imageloc.height < 7 || imageloc.height == matGaryTemp.rows() || imageloc.width > (matGaryTemp.cols() / 6)) {
                    filterFlag = true;
                }
                if (filterFlag) {
                    bitmapTemp = imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
                }
            } else {
                if (imageloc.width < 7 || imageloc.height < 7 || imageloc.height == matGaryTemp.rows()) {
                    filterFlag = true;
                } else if (!(imageloc.y < matGaryTemp.rows() / 2 || matGaryTemp.cols() >= 12 && matGaryTemp.cols() <= 14)) {
                    filterFlag = true;
                } else if (centroidRow < matGaryTemp.rows() / 4) {
                    filterFlag = true;
                }

                if (filterFlag) {
                    bitmapTemp = imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
                }
            }
        }
        // If no contour was blanked, the returned bitmap is orgiImage itself.
        MatBitmapConverter.releaseMats(originMat, matGaryTemp, hierarchy, contours);
        return bitmapTemp;
    }


    /**
     * Erodes the image and blanks contour regions that are too small, too wide or lie at the edges.
     */
    public Bitmap erodeAndFilterBlocks(Bitmap orgBitImage, String flag) {
        long start = System.currentTimeMillis();
        if (orgBitImage == null) {
            return null;
        }

        Mat originMat = MatBitmapConverter.toMat(orgBitImage);
        Mat matGaryTemp = originMat.clone();
        // Other engines convert to gray and invert, so dark text becomes nonzero foreground for
        // findContours.
        if (engineName.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(matGaryTemp.getNativeObjAddr(), matGaryTemp.getNativeObjAddr(), 1, 1);
        } else {
            Imgproc.cvtColor(matGaryTemp, matGaryTemp, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(matGaryTemp, matGaryTemp);

        }


        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // external contours, simple chain approximation
        Mat hierarchy = new Mat();
        Imgproc.findContours(matGaryTemp, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> each = contours.iterator();
        Bitmap bitmapTemp = orgBitImage;
        int indexVar = 0;

        while (each.hasNext()) {
            MatOfPoint wrapper = each.next();
            indexVar++;

            Imgproc.moments(wrapper);
            boolean markToFilter = false;


            Rect imageloc = Imgproc.boundingRect(contours.get(indexVar - 1));
            boolean constraintA;
            boolean constraintB;
            boolean constraintC;
            if (flag.contains("sp")) {
                boolean identityFilterWhiteClipA;
                boolean identityFilterWhiteClipB;
                boolean identityFilterWhiteClipC;

                // Example: with MyApp.scale of 2 the width limit is 160, so a block 170 wide is
                // flagged.
                if ((imageloc.width < 2 && imageloc.height < matGaryTemp.rows() / 2) || imageloc.height < 4 || imageloc.width > MyApp.scale * 80) {
                    markToFilter = true;
                } else {
                    identityFilterWhiteClipA = imageloc.x + imageloc.width == bitmapTemp.getWidth();
                    identityFilterWhiteClipB = imageloc.height == bitmapTemp.getHeight();
                    // Floating division: matGaryTemp.rows() of 26 gives 20.0, so imageloc.y of 21 or
                    // more qualifies.
                    identityFilterWhiteClipC = imageloc.y > ((double) matGaryTemp.rows() / 1.3);
                    // An edge block is blanked here and continue skips the shared test below.
                    // Flagged blocks that do not touch an edge fall through to that test.
                    if (identityFilterWhiteClipA || identityFilterWhiteClipB || identityFilterWhiteClipC) {
                        // The copy is mutable, and orgBitImage itself is never passed to
                        // blankRegion. Each blanked contour costs one more full-bitmap copy.
                        bitmapTemp = bitmapTemp.copy(bitmapTemp.getConfig(), true);
                        bitmapTemp = imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
                        continue;
                    }
                }
            }
            else {
                // Non-"sp" rules use a narrower width limit, MyApp.scale * 50, than the "sp" limit
                // of MyApp.scale * 80.
                constraintA = imageloc.width < 2;
                constraintB = imageloc.height < 4;
                constraintC = imageloc.width > MyApp.scale * 50;
                if (constraintA || constraintB || constraintC) {
                    markToFilter = true;
                } else if (imageloc.width < 2 || imageloc.height < 3) {
                    markToFilter = true;
                }
                // Because contains() is used, this also matches "Child_Zjyx_WzmkService". For
                // these engines an unflagged contour is blanked only when imageloc.y is 0.
                if (engineName.contains("Child_Zjyx_Wz")) {
                    if (markToFilter == false) {
                        if (imageloc.y == 0) {
                            markToFilter = true;
                        } else {
                            markToFilter = false;
                        }
                    }
                }
            }
            // blocks reaching the right edge, spanning the full height or lying low in the image
            boolean edgeAndBlackFilter = false;
            // Example: with 39 rows the limit is 30.0, so a block starting at y 31 is blanked
            // whatever its size.
            edgeAndBlackFilter = imageloc.x + imageloc.width == bitmapTemp.getWidth() || imageloc.height == bitmapTemp.getHeight() || imageloc.y > ((double) matGaryTemp.rows() / 1.3);
            if (markToFilter || edgeAndBlackFilter) {
                bitmapTemp = bitmapTemp.copy(bitmapTemp.getConfig(), true);
                bitmapTemp = imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
            }
        }

        MatBitmapConverter.releaseMats(originMat, matGaryTemp, hierarchy, contours);
        return bitmapTemp;
    }


    /**
     * Final text output
     */
    public String recognizeText(Bitmap bitmapThread, String flag, int checkTimess, int langFlag, int whiteCheckFlag, int cutType) {
        String text = "";

        // Arguments go through by position, so callers fill langFlag, whiteCheckFlag and cutType
        // with their own values.
        text = imageCutter.recognizeCardAlt(bitmapThread, flag, checkTimess, langFlag, whiteCheckFlag, cutType);
        // Removes only ASCII spaces; other whitespace stays.
        text = text.replace(" ", "");
        return text;
    }

    public String recognizeRegion(Bitmap originalBitmap, String cutMode,
                                  int binarizeThreshold, int checkTimes, int hasDividerFlag,
                                  int charType, double sensitivityVal, int cutType) {
        String result = "";

        Bitmap procBitmap = null;

        try {
            // Read before cropping, so the size check below uses the original width but the
            // processed height.
            int width = originalBitmap.getWidth();

            // contains() also matches "Child_Zjyx_WzmkService". For these engines the column found
            // by findDarkEdgeInRow on the middle row becomes the first coordinate passed to
            // cropRect, with the full width and height as the others.
            boolean isGlengService = this.engineName.contains("Child_Zjyx_Wz");
            if (isGlengService) {
                // 裁剪图
                int detectedCropRight = this.imageCutter.findDarkEdgeInRow(originalBitmap,
                        binarizeThreshold,
                        originalBitmap.getHeight() / 2);

                procBitmap = this.cropper.cropRect(originalBitmap, detectedCropRight, 0, width, originalBitmap.getHeight());
            } else {
                procBitmap = originalBitmap;
            }

            // Inputs 14 pixels or less in either checked dimension give an empty result without
            // running OCR.
            if ((width <= 14) || (procBitmap.getHeight() <= 14)) {
                Log.e("OCR", "s_right=" + width + "，w=" + procBitmap.getWidth() + "，h=" + procBitmap.getHeight());
                procBitmap.recycle();
                return result;
            }

            procBitmap = this.deskewer.binarize(procBitmap, binarizeThreshold);

            if (this.applyOutlinePass) {
                // 稍稍侵蚀出轮廓，去底下噪点
                procBitmap = erodeAndFilterBlocks(procBitmap,  "out");
            }
            // sensitivityVal is passed as the erode amount. cutType 4 first blanks a strip 3 rows
            // tall across the full width, and cutType values other than 1, 3, 4 and 5 blank 2 rows
            // across width - 1 and use the character-block filter.
            if ((cutType == 1) || (cutType == 3) || (cutType == 5)) {
                procBitmap = filterDilatedBlocks(procBitmap, procBitmap, cutMode, sensitivityVal);
            } else if (cutType == 4) {
                Bitmap temp = this.imageCutter.blankRegion(0, 0, procBitmap.getWidth(), 3, procBitmap);
                procBitmap = filterDilatedBlocks(temp, temp, cutMode, sensitivityVal);
            } else {
                Bitmap temp = this.imageCutter.blankRegion(0, 0, procBitmap.getWidth() - 1, 2, procBitmap);
                procBitmap = filterDilatedCharBlocks(temp, temp, cutMode, sensitivityVal);
            }

            // hasDividerFlag, charType and cutType fill the langFlag, whiteCheckFlag and cutType
            // slots of recognizeText.
            result = recognizeText(procBitmap, cutMode, checkTimes, hasDividerFlag, charType, cutType);

            result = result.replace(" ", "");
            procBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Main recognition routine
     */
    public String recognizeSpRegion(Bitmap dst, String flag,
                                    int binaryRegion, int checkTimes,
                                    int startX, int endX, double amountVar, int sideFlag, int rightChckFlag) {
        String text = "";
        Log.e("", "bina=" + binaryRegion);

        int sp_right = 0;

        Bitmap binaryPicture = null;

        try {
            // A strip 40 pixels wide and 2 tall at the top-left is blanked before any measurement.
            binaryPicture = imageCutter.blankRegion(0, 0, 40, 2, dst);

            // Defaults to the full width; when rightChckFlag is 0, findLeftEdge with a range of
            // 140 replaces it.
            sp_right = binaryPicture.getWidth();
            if (rightChckFlag == 0) {
                int sp_left_range = 140;
                sp_right = imageCutter.findLeftEdge(binaryPicture, sp_left_range);
            }

            // Example: an image 380 wide with rightChckFlag 1 gives sp_right 380, which fails 380
            // > 400 and returns "".
            if ((sp_right <= 400) || (binaryPicture.getHeight() <= 20)) {
                Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + binaryPicture.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + binaryPicture.getWidth());
                binaryPicture.recycle();
                return text;
            }

            //二值化
            binaryPicture = cropper.cropRect(binaryPicture, 0, 0, sp_right, binaryPicture.getHeight());
            binaryPicture = deskewer.binarize(binaryPicture, binaryRegion);
            // 稍稍侵蚀再去色，去底下噪点
            binaryPicture = erodeAndRemoveBlocks(binaryPicture, flag);

            // sideFlag 1 selects filterDilatedBlocks, whose "sp" rules apply when flag equals
            // "sp"; any other value uses filterDilatedCharBlocks.
            if (sideFlag == 1) {
                binaryPicture = filterDilatedBlocks(binaryPicture, binaryPicture, flag, amountVar);
            } else {
                binaryPicture = filterDilatedCharBlocks(binaryPicture, binaryPicture, flag, amountVar);
            }

            // startX, endX and sideFlag fill the langFlag, whiteCheckFlag and cutType slots.
            text = recognizeText(binaryPicture, flag, checkTimes, startX, endX, sideFlag);

            text = text.replace(" ", "");
            binaryPicture.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }//recognizeSpRegion()

    /**
     * Dilates tissBitImage and blanks the regions of orgiImage whose contours look like single-character noise.
     */
    public Bitmap filterDilatedCharBlocks(Bitmap tissBitImage, Bitmap orgiImage,
                                          String flag, double erodeAmount) {
        long startTime = System.currentTimeMillis();
        if (tissBitImage == null) {
            return null;
        }
        Mat originMat;
        originMat = MatBitmapConverter.toMat(tissBitImage);
        Mat matGaryTemp = originMat.clone();


        // Unlike filterDilatedBlocks, the dilation amount here does not depend on the engine name.
        this.opencvUtil.jniImageCardDilate(matGaryTemp.getNativeObjAddr(), matGaryTemp.getNativeObjAddr(), this.dilateAmount, erodeAmount);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // external contours, simple chain approximation
        Mat hierarchy = new Mat();
        Imgproc.findContours(matGaryTemp, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> each = contours.iterator();
        Bitmap bitmapTemp = orgiImage;
        int index = 0;
        while (each.hasNext()) {
            MatOfPoint wrapper = each.next();
            index++;
            Imgproc.drawContours(originMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments contourMoments = Imgproc.moments(wrapper);

            double m01 = contourMoments.m01;
            double m00 = contourMoments.m00;
            boolean filterFlag = false;

            Rect imageloc = Imgproc.boundingRect(contours.get(index - 1));
            // Floating division: matGaryTemp.rows() of 28 gives a limit of 8.0.
            boolean tooSmall = imageloc.width < 4 || imageloc.height < matGaryTemp.rows() / 3.5;
            // Integer division: with 28 rows a block under 14 tall and under 7 wide is blanked.
            boolean shortAndNarrow = imageloc.height < matGaryTemp.rows() / 2 && imageloc.width < 7;
            // A block as tall as the whole mat is blanked, whatever its width.
            boolean fullHeight = imageloc.height == matGaryTemp.rows();
            if (tooSmall || shortAndNarrow || fullHeight) {
                filterFlag = true;
            }

            if (filterFlag) {
                bitmapTemp = this.imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
            }
        }

        MatBitmapConverter.releaseMats(originMat, matGaryTemp, hierarchy, contours);
        return bitmapTemp;
    }


    /**
     * Erodes the image and blanks contour regions at the edges or outside the expected glyph sizes.
     */
    public Bitmap erodeAndRemoveBlocks(Bitmap orgBitImage, String flag) {
        if (orgBitImage == null) {
            return null;
        }

        Mat originMat = MatBitmapConverter.toMat(orgBitImage);
        Mat matGaryTemp = originMat.clone();

        // Same preprocessing as erodeAndFilterBlocks: native erode for "Child_Xl" engines, gray
        // plus inversion for the rest.
        if (this.engineName.contains("Child_Xl")) {
            this.opencvUtil.jniImageCardErode(matGaryTemp.getNativeObjAddr(), matGaryTemp.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(matGaryTemp, matGaryTemp, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(matGaryTemp, matGaryTemp);
        }


        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        // external contours, simple chain approximation
        Mat hierarchy = new Mat();
        Imgproc.findContours(matGaryTemp, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator<MatOfPoint> each = contours.iterator();
        Bitmap bitmapTemp = orgBitImage;
        int indexVar = 0;

        while (each.hasNext()) {
            MatOfPoint wrapper = each.next();
            // Guards the getWidth and getHeight calls below in case an earlier blankRegion call
            // gave back null.
            if (bitmapTemp == null) {
                break;
            }

            indexVar++;

            Imgproc.moments(wrapper);
            boolean markToFilter = false;


            Rect imageloc = Imgproc.boundingRect(contours.get(indexVar - 1));
            // Unlike erodeAndFilterBlocks, a low block is not blanked for its position alone; it
            // must also be small, as lowSmallBlock requires.
            boolean touchesEdge = imageloc.x + imageloc.width == bitmapTemp.getWidth() || imageloc.height == bitmapTemp.getHeight();
            // At a screenScale of 1.5 the imageloc.x threshold is 150.
            boolean thinRightBlock = imageloc.x > MyApp.scale * 100 && (imageloc.width < 2 || imageloc.height < matGaryTemp.rows() / 1.9);
            // Example: with 24 rows the limit is 20.0, and at MyApp.scale of 2 a block starting at
            // y 21 is blanked if it is under 6 wide or under 6 tall.
            boolean lowSmallBlock = imageloc.y > matGaryTemp.rows() / 1.2 && (imageloc.width < MyApp.scale * 3 || imageloc.height < MyApp.scale * 3);
            // A flag containing "sp_nb_pop" turns this size test off. Otherwise it flags
            // imageloc.width < 2, imageloc.height < 7 or imageloc.width > screenScale * 80.
            markToFilter = flag.contains("sp_nb_pop") ? false : imageloc.width < 2 || imageloc.height < 7 ? true : imageloc.width > MyApp.scale * 80 ? true : false;

            // Because of contains(), "Child_Zjyx_Wz" in the other methods also matches this engine
            // name, but this extra rule applies only here. It flags a contour with imageloc.x of
            // 0, reaching imageloc.y + imageloc.height == matGaryTemp.rows(), and taller than
            // matGaryTemp.rows() / 1.6.
            if (this.engineName.contains("Child_Zjyx_WzmkService")) {
                if (imageloc.x == 0 && imageloc.y + imageloc.height == matGaryTemp.rows() && imageloc.height > matGaryTemp.rows() / 1.6) {
                    markToFilter = true;
                }
            }


            if (thinRightBlock || lowSmallBlock || markToFilter || touchesEdge) {
                // A mutable copy is made before each blank, so orgBitImage is never handed to
                // blankRegion.
                bitmapTemp = bitmapTemp.copy(bitmapTemp.getConfig(), true);
                bitmapTemp = this.imageCutter.blankRegion(imageloc.x, imageloc.y, imageloc.width, imageloc.height, bitmapTemp);
            }
        }

        // Returns orgBitImage itself when no contour was blanked.
        MatBitmapConverter.releaseMats(originMat, matGaryTemp, hierarchy, contours);
        return bitmapTemp;
    }

}
