/*
 * Cleans binarized card text-line bitmaps and reads text from them through CardOcr. recognizeLine
 * and recognizeSpecialField binarize with CardRecognizer and erase unwanted contours with
 * removeBorderBlobs or removeSmallBlobs. They then run filterDilatedBlobs or filterNoiseBlobs and
 * hand the result to cropAndTrimText, which strips spaces. Each filter finds contours on a
 * dilated, eroded or inverted copy and blanks their bounding boxes through CardOcr.blankRegion.
 * The service name read in the constructor picks the dilation size, erosion versus gray inversion,
 * the extra Wl rules and whether border cleanup runs.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.ArrayList;
import java.util.Iterator;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * The filter methods read the fields set in the constructor but never write them, so calls share
 * no state beyond that configuration.
 */
public class OcrRecognizer2
{
    /**
     * Each dilate or erode call gets the same native address for input and output, so its result
     * is written back into the Mat it read.
     */
    private CopencvUtil opencvUtil;
    private CardOcr cardOcr;
    private CardRecognizer cardRecognizer;
    private BitmapEdgeScanner edgeScanner;
    /**
     * Simple name of the creating context, tested by substring to select per-service processing.
     */
    private String serviceName = "";
    /**
     * Dilation size for most services, and the only one filterNoiseBlobs uses; wideDilateSize
     * replaces it only in filterDilatedBlobs for the BfGd services.
     */
    private double dilateSize = 2.0D;
    private double wideDilateSize = 3.0D;
    private double offset = 0.0D;
    private Context context;
    /**
     * When false, recognizeLine skips removeBorderBlobs after binarizing.
     */
    private boolean removeBorders = true;

    /**
     * Builds the OCR engine and helpers for the given context. Any exception is logged and stops
     * all services through ServiceStopper2, leaving every field assigned after the failing step
     * null.
     */
    public OcrRecognizer2(String ocrConfig, Context appContext)
    {
        try
        {
            this.cardOcr = new CardOcr(ocrConfig, appContext);
            // Read after CardOcr is built, so a failure there leaves serviceName empty and skips
            // the service checks below.
            this.serviceName = ServiceStopper2.getContextSimpleName(appContext);
            this.context = appContext;
            this.opencvUtil = new CopencvUtil();
            this.cardRecognizer = new CardRecognizer();
            this.edgeScanner = new BitmapEdgeScanner();
            // the Xl Ddz service skips the border cleanup step
            if (this.serviceName.contains("Child_XlDdzService"))
                this.removeBorders = false;
            Logger.writeLog("tess init 0");
        }
        catch (Exception exception)
        {
            Logger.writeLog("tess 初始化出错:" + exception);
            exception.printStackTrace();
            ServiceStopper2.stopAllServices(appContext);
        }
    }

    // Dilates the source, finds its contours and erases every contour that does not look like a character from target.
    public Bitmap filterDilatedBlobs(Bitmap source, Bitmap target, String mode, double dilateParam)
    {
        System.currentTimeMillis();
        Bitmap result = target;
        int index = 0;
        // A null source gives null even when target is not null.
        if (source == null)
            return null;
        Mat sourceMat = MatBitmapConverter.toMat(source);
        // Contours come from this dilated clone, so nearby strokes merge into one box before sizes
        // are judged; sourceMat only receives outline drawings.
        Mat dilatedMat = sourceMat.clone();
        // the BfGd services use a wider dilation
        if ((this.serviceName.contains("Child_BfGdService")) || (this.serviceName.contains("Child_Wx_BfGdService")))
            this.opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.wideDilateSize, dilateParam);
        else
            this.opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.dilateSize, dilateParam);
        ArrayList contours = new ArrayList();
        // RETR_EXTERNAL keeps only outer contours, so holes inside characters never become
        // separate boxes to erase.
        Imgproc.findContours(dilatedMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = contours.iterator();
        while (iterator.hasNext())
        {
            MatOfPoint contour = (MatOfPoint)iterator.next();
            index++;
            Imgproc.drawContours(sourceMat, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
            org.opencv.imgproc.Moments contourStats = Imgproc.moments(contour);
            // Centroid row of the contour. A zero-area contour has an m00 of zero, and the double
            // division then gives NaN or an infinity, which the int cast turns into 0 or an int
            // limit.
            int centroidY = (int)(contourStats.m01 / contourStats.m00);
            // index counts iterations from 1, so contours.get(index - 1) is the contour just taken
            // from the iterator.
            Rect rect = Imgproc.boundingRect((MatOfPoint)contours.get(index - 1));
            int remove;
            // In "sp" mode a box survives only if it is at least 13 wide, at least 7 tall, not
            // exactly dilatedMat.rows() tall, and no wider than dilatedMat.cols() / 6.
            if (mode.equals("sp"))
            {
                // For example, with a 40 by 300 dilated image, a box 20 wide and 30 tall is kept,
                // while one 60 wide is erased because 300 / 6 is 50.
                remove = 1;
                if ((rect.width >= 13) && (rect.height >= 7) && (rect.height != dilatedMat.rows()) && (rect.width <= dilatedMat.cols() / 6))
                    remove = 0;
                if (remove != 0)
                {
                    // Boxes are measured on the dilated source but blanked in result, which starts
                    // as target, so each erase builds on the bitmap returned by the previous one.
                    Bitmap erased = this.cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, result);
                    result = erased;
                }
            }
            else
            {
                // With 40 rows, a box kept here must be at least 7 by 7. It must start above row
                // 20 unless the image is 12 to 14 columns wide, and its centroid must lie at row
                // 10 or further down.
                remove = 1;
                // In the other modes a box also needs centroidY to reach at least dilatedMat.rows() / 4.
                if ((rect.width >= 7) && (rect.height >= 7) && (rect.height != dilatedMat.rows())
                        && ((rect.y < dilatedMat.rows() / 2) || (dilatedMat.cols() >= 12) && (dilatedMat.cols() <= 14))
                        && (centroidY >= dilatedMat.rows() / 4))
                    remove = 0;
                if (remove != 0)
                {
                    Bitmap erased = this.cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, result);
                    result = erased;
                }
            }
        }
        // Target comes back unchanged when no contour is erased.
        return result;
    }

    // Binarizes a copy of the bitmap and erases contours that are too small, too wide or touch the edges.
    public Bitmap removeSmallBlobs(Bitmap bitmap, String mode)
    {
        System.currentTimeMillis();
        if (bitmap == null)
            return null;
        Mat sourceMat = MatBitmapConverter.toMat(bitmap);
        // Contours are found on this clone; the bitmap itself only changes through blankRegion.
        Mat workMat = sourceMat.clone();
        // Xl services erode the clone instead. Other services convert it to gray and invert it, so
        // dark text becomes the nonzero foreground that findContours traces.
        if (this.serviceName.contains("Child_Xl"))
            this.opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1.0D, 1.0D);
        else
        {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }
        ArrayList contours = new ArrayList();
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = contours.iterator();
        Bitmap result = bitmap;
        int index = 0;
        while (iterator.hasNext())
        {
            MatOfPoint contour = (MatOfPoint)iterator.next();
            int remove;
            index++;
            Imgproc.moments(contour);
            Rect rect = Imgproc.boundingRect((MatOfPoint)contours.get(index - 1));
            // Matches any mode containing "sp", unlike filterDilatedBlobs, which needs mode to
            // equal it.
            if (mode.contains("sp"))
            {
                // Keeps a box at least 7 tall and no wider than MyApp.scale * 80; a box narrower
                // than 2 must also reach half the rows. With 30 rows, a 1 pixel stroke 15 tall
                // survives, but one 10 tall is erased.
                if (((!(rect.width < 2.0D)) || (rect.height >= workMat.rows() / 2)) && (!(rect.height < 7.0D))
                        && (!(rect.width > MyApp.scale * 80.0D)))
                    remove = 0;
                else
                    remove = 1;
            }
            else
            {
                // This reduces to keeping boxes at least 2 wide and 3 tall; a box wider than
                // MyApp.scale * 80 must also be at least 7 tall.
                remove = (((!(rect.width < 2.0D)) && (!(rect.height < 7.0D))) || (!(rect.width > MyApp.scale * 80.0D)))
                        && (rect.width >= 2) && (rect.height >= 3) ? 0 : 1;
                // A Wl service still erases a box taller than half the rows that ends on the
                // bottom row and is wider than MyApp.scale * 35. With its top between MyApp.scale
                // * 12 and rows / 2.2, a box is erased when shorter than MyApp.scale * 20.
                // Otherwise it is erased when wider than MyApp.scale * 50 and shorter than a third
                // of the rows.
                if (this.serviceName.contains("Child_Wl_")
                        && (((rect.height > workMat.rows() / 2) && (rect.y + rect.height == workMat.rows()) && (rect.width > MyApp.scale * 35.0D))
                        || ((rect.y > MyApp.scale * 12.0D) && (rect.y < workMat.rows() / 2.2D) ? rect.height < MyApp.scale * 20.0D
                        : (rect.width > MyApp.scale * 50.0D) && (rect.height < workMat.rows() / 3))))
                    remove = 1;
            }
            // contours touching the right edge or spanning the full height are always erased
            int touchesEdge = 0;
            // A box ending exactly at the right edge counts, but one touching only the left, top
            // or bottom edge does not unless it is full height.
            if ((rect.x + rect.width == result.getWidth()) || (rect.height == result.getHeight()))
                touchesEdge = 1;
            if ((remove == 0) && (touchesEdge == 0))
                continue;
            // Each erase works on a mutable copy of the previous result, so the caller's bitmap is
            // never passed to blankRegion, and every erased contour costs one full bitmap copy.
            Bitmap copy = result.copy(result.getConfig(), true);
            Bitmap erased = this.cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, copy);
            result = erased;
        }
        return result;
    }

    /**
     * Runs recognizeCardAlt with the given region and layout and removes every space from its
     * text.
     */
    public String cropAndTrimText(Bitmap bitmap, String mode, int left, int top, int right, int layout)
    {
        String text = this.cardOcr.recognizeCardAlt(bitmap, mode, left, top, right, layout);
        return text.replace(" ", "");
    }

    /**
     * Binarizes a line image with threshold, cleans it according to layout and returns the
     * recognized text without spaces. On any exception it prints the trace and returns the text
     * set so far, which is usually empty.
     */
    public String recognizeLine(Bitmap bitmap, String mode, int threshold, int left, int top, int right, double dilateParam, int layout)
    {
        String text = "";
        Bitmap processed;
        try
        {
            int width = bitmap.getWidth();
            // Images 14 pixels or smaller in either dimension are not recognized; they are only
            // logged, and the caller's own bitmap is then recycled below.
            if ((width > 14) && (bitmap.getHeight() > 14))
            {
                Bitmap source = bitmap;
                processed = this.cardRecognizer.binarize(source, threshold);
                // Edge-touching and noise contours are removed first unless the constructor
                // disabled this for the service.
                if (this.removeBorders)
                    processed = removeBorderBlobs(processed, "out");
                // Layouts 1, 3 and 5 go straight to filterDilatedBlobs, and layout 4 first blanks
                // the top 3 rows. Any other layout blanks a 2-row strip one column short of the
                // width and uses filterNoiseBlobs instead.
                if ((layout == 1) || (layout == 3))
                    processed = filterDilatedBlobs(processed, processed, mode, dilateParam);
                else if (layout == 4)
                {
                    Bitmap cleaned = processed;
                    Bitmap topCleared = this.cardOcr.blankRegion(0, 0, processed.getWidth(), 3, cleaned);
                    processed = filterDilatedBlobs(topCleared, topCleared, mode, dilateParam);
                }
                else if (layout == 5)
                    processed = filterDilatedBlobs(processed, processed, mode, dilateParam);
                else
                {
                    Bitmap cleaned = processed;
                    Bitmap topCleared = this.cardOcr.blankRegion(0, 0, cleaned.getWidth() - 1, 2, cleaned);
                    processed = filterNoiseBlobs(topCleared, topCleared, mode, dilateParam);
                }
                text = cropAndTrimText(processed, mode, left, top, right, layout).replace(" ", "");
            }
            else
            {
                Log.e("OCR", "s_right=" + width + "，w=" + bitmap.getWidth() + "，h=" + bitmap.getHeight());
                processed = bitmap;
            }
            // Only the final processed bitmap is recycled here, after its text has been read.
            processed.recycle();
            return text;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return text;
    }

    /**
     * Reads a special field by blanking a corner, measuring the usable width, then cropping,
     * binarizing, cleaning and recognizing it. Returns an empty string when the width is 400 or
     * less or the height is 20 or less.
     */
    public String recognizeSpecialField(Bitmap bitmap, String mode, int threshold, int left, int top, int right, double dilateParam, int layout, int useFullWidth)
    {
        String text = "";
        Log.e("", "bina=" + threshold);
        Bitmap processed;
        try
        {
            int rightEdge = 40;
            // rightEdge serves first as the blank width, so the top 2 rows of the first 40 columns
            // are cleared before the width is measured.
            Bitmap cleared = this.cardOcr.blankRegion(0, 0, rightEdge, 2, bitmap);
            processed = cleared;
            // With useFullWidth 0, the width comes from findLeftEdge with 140; any other value
            // takes the whole bitmap width.
            if (useFullWidth == 0)
            {
                int foundEdge = this.cardOcr.findLeftEdge(cleared, 140);
                rightEdge = foundEdge;
            }
            else
            {
                rightEdge = cleared.getWidth();
            }
            // For example, a 600 by 30 bitmap with useFullWidth 1 passes and is cropped to 600 by
            // 30, while one measured at 350 wide is only logged.
            if ((rightEdge > 400) && (cleared.getHeight() > 20))
            {
                Bitmap cropSource = cleared;
                int cropX = 0;
                int cropY = 0;
                int cropWidth = rightEdge;
                int cropHeight = cleared.getHeight();
                Bitmap cropped = this.edgeScanner.cropRect(cropSource, cropX, cropY, cropWidth, cropHeight);
                processed = this.cardRecognizer.binarize(cropped, threshold);
                // removeSmallBlobs receives mode, so "sp" modes get its rule that keeps thin
                // strokes reaching half the height.
                processed = removeSmallBlobs(processed, mode);
                // Only layout 1 uses filterDilatedBlobs; unlike recognizeLine, every other layout
                // goes to filterNoiseBlobs without blanking rows first.
                if (layout == 1)
                    processed = filterDilatedBlobs(processed, processed, mode, dilateParam);
                else
                    processed = filterNoiseBlobs(processed, processed, mode, dilateParam);
                text = cropAndTrimText(processed, mode, left, top, right, layout).replace(" ", "");
            }
            else
            {
                Log.e("OCR", "sp_right=" + rightEdge + "，ImgW=" + cleared.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + rightEdge + "，ImgW=" + cleared.getWidth());
            }
            // On the rejected path, processed is still the bitmap returned by the first
            // blankRegion call, so that one is recycled.
            processed.recycle();
            return text;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return text;
    }

    // Dilates the source and erases contours that are too small, short and narrow, or span the full height from target.
    public Bitmap filterNoiseBlobs(Bitmap source, Bitmap target, String mode, double dilateParam)
    {
        System.currentTimeMillis();
        Bitmap result = target;
        int index = 0;
        if (source == null)
            return null;
        Mat sourceMat = MatBitmapConverter.toMat(source);
        Mat dilatedMat = sourceMat.clone();
        // Always uses dilateSize, with no wider setting for the BfGd services.
        this.opencvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.dilateSize, dilateParam);
        ArrayList contours = new ArrayList();
        Imgproc.findContours(dilatedMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = contours.iterator();
        while (iterator.hasNext())
        {
            MatOfPoint contour = (MatOfPoint)iterator.next();
            int remove = 1;
            index++;
            Imgproc.drawContours(sourceMat, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
            org.opencv.imgproc.Moments contourStats = Imgproc.moments(contour);
            double numerator = contourStats.m01;
            double denominator = contourStats.m00;
            Rect rect = Imgproc.boundingRect((MatOfPoint)contours.get(index - 1));
            // For example, when dilatedMat.rows() is 35, a box must be at least 10 tall and 4 wide.
            // Boxes under half that height must also be at least 7 wide.
            int tooSmall = (rect.width >= 4) && (!(rect.height < dilatedMat.rows() / 3.5D)) ? 0 : 1;
            // rows / 2 uses integer division, so with 35 rows the limit is 17.
            int shortAndNarrow = (rect.height < dilatedMat.rows() / 2) && (rect.width < 7) ? 1 : 0;
            // A box as tall as the whole image is always erased.
            int fullHeight = rect.height == dilatedMat.rows() ? 1 : 0;
            // Unlike filterDilatedBlobs, there is no position or centroid test, so a box's place
            // in the line never decides its fate.
            if ((tooSmall == 0) && (shortAndNarrow == 0) && (fullHeight == 0))
                remove = 0;
            if (remove != 0)
            {
                // Erases accumulate in result, which starts as target, while sizes are measured on
                // the dilated source.
                Bitmap erased = this.cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, result);
                result = erased;
            }
        }
        return result;
    }

    // Binarizes a copy of the bitmap and erases contours that are noise or touch the edges.
    public Bitmap removeBorderBlobs(Bitmap bitmap, String mode)
    {
        System.currentTimeMillis();
        if (bitmap == null)
            return null;
        Mat sourceMat = MatBitmapConverter.toMat(bitmap);
        Mat workMat = sourceMat.clone();
        // Same preprocessing as removeSmallBlobs: Xl services erode, other services convert to
        // gray and invert.
        if (this.serviceName.contains("Child_Xl"))
            this.opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1.0D, 1.0D);
        else
        {
            Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(workMat, workMat);
        }
        ArrayList contours = new ArrayList();
        Imgproc.findContours(workMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Iterator iterator = contours.iterator();
        Bitmap result = bitmap;
        int index = 0;
        while (iterator.hasNext())
        {
            MatOfPoint contour = (MatOfPoint)iterator.next();
            index++;
            Imgproc.moments(contour);
            Rect rect = Imgproc.boundingRect((MatOfPoint)contours.get(index - 1));
            // Same keep rule as the non-"sp" branch of removeSmallBlobs, applied to every mode: at
            // least 2 wide and 3 tall, and at least 7 tall when wider than MyApp.scale * 80.
            int remove = (((!(rect.width < 2.0D)) && (!(rect.height < 7.0D))) || (!(rect.width > MyApp.scale * 80.0D)))
                    && (rect.width >= 2) && (rect.height >= 3) ? 0 : 1;
            // For Wl services, the same bottom-anchored, band-height and wide-short tests as in
            // removeSmallBlobs erase boxes the size rule kept.
            if (this.serviceName.contains("Child_Wl_")
                    && (((rect.height > workMat.rows() / 2) && (rect.y + rect.height == workMat.rows()) && (rect.width > MyApp.scale * 35.0D))
                    || ((rect.y > MyApp.scale * 12.0D) && (rect.y < workMat.rows() / 2.2D) ? rect.height < MyApp.scale * 20.0D
                    : (rect.width > MyApp.scale * 50.0D) && (rect.height < workMat.rows() / 3))))
                remove = 1;
            // contours touching the right edge or spanning the full height are always erased
            int touchesEdge = 0;
            // Only the right edge and full height count, so a box touching only the left or top
            // edge may survive.
            if ((rect.x + rect.width == result.getWidth()) || (rect.height == result.getHeight()))
                touchesEdge = 1;
            if ((remove == 0) && (touchesEdge == 0))
                continue;
            // Each erase copies the current result first, leaving the caller's bitmap out of
            // blankRegion.
            Bitmap copy = result.copy(result.getConfig(), true);
            Bitmap erased = this.cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, copy);
            result = erased;
        }
        return result;
    }
}
