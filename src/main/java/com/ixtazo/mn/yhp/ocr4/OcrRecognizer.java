/*
 * Runs OCR on card image regions: a bitmap is binarized, cleaned of noise blobs found as OpenCV
 * contours, and handed to CardOcr.recognizeCardAlt for text. recognizeText and recognizeSpText are
 * the entry points. Each binarizes, applies a shape filter (filterBlobsByShape, or
 * filterBlobsByShapeAlt for sp), then dilateAndFilter or dilateAndFilterCompact, then recognizes.
 * The filters find blobs on a processed copy of the image and blank each rejected bounding box
 * through CardOcr.blankRegion. Most steps read serviceName, the simple name of the constructor's
 * Context, to pick kernel sizes and extra removal rules, and scale pixel limits by MyApp.scale.
 */
package com.ixtazo.mn.yhp.ocr4;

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

public class OcrRecognizer {
    /**
     * Does both the region blanking used by every filter and the final text recognition.
     */
    private CardOcr imageCropper;
    private CopencvUtil opencvUtil;
    private CardRecognizer imageRotator;
    private BitmapEdgeScanner imageHelper;
    /**
     * When false, recognizeText skips filterBlobsByShape and goes straight from binarization to
     * dilation.
     */
    private boolean preprocessEnabled;
    private Context context;
    /**
     * Kernel value 2.0 is used by services without a custom rule and always by
     * dilateAndFilterCompact; spaceDilate (3.0) applies only to Child_BfedyDdz with an sp type.
     */
    private double defaultDilate;
    private double spaceDilate;
    private double dilateOffset;
    private String serviceName;

    /**
     * Defaults are set before the try so they hold even if a helper fails to build. On any
     * exception the error is logged and all services are stopped, and fields assigned after the
     * failing call stay null.
     */
    public OcrRecognizer(String ocrConfig, Context appContext) {
        this.serviceName = "";
        this.defaultDilate = 2.0;
        this.spaceDilate = 3.0;
        this.dilateOffset = 0.0;
        this.preprocessEnabled = true;

        try {
            this.imageCropper = new CardOcr(ocrConfig, appContext);
            this.serviceName = ServiceStopper2.getContextSimpleName(appContext);
            this.context = appContext;
            this.opencvUtil = new CopencvUtil();
            this.imageRotator = new CardRecognizer();
            this.imageHelper = new BitmapEdgeScanner();

            //这两个服务跳过块筛选流程
            if(this.serviceName.contains("Child_bflnyxDdzService") || this.serviceName.contains("Child_BflyqpDdzService")) {
                this.preprocessEnabled = false;
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            ServiceStopper2.stopAllServices(appContext);
        }

    }

    /**
     * Dilates a copy of source so neighbouring strokes merge, then blanks in target the bounding
     * box of every merged blob that fails the size rule for type. Returns the last bitmap produced
     * by blankRegion, or target unchanged if nothing is removed; null source gives null.
     */
    public Bitmap dilateAndFilter(Bitmap source, Bitmap target, String type, double dilateParam) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        } else {
            Mat original = MatBitmapConverter.toMat(source);
            Mat work = original.clone();
            boolean isBfedy = this.serviceName.contains("Child_BfedyDdz");
            //部分服务使用定制的膨胀参数
            boolean isZhongzhiOrQlmj = this.serviceName.contains("Child_Zhongzhi_") || this.serviceName.contains("Child_Qlmj_");
            // Same test as isBfedy, so this branch catches Child_BfedyDdz with a non-sp type,
            // which gets kernel 4.0 unless the name also matches Zhongzhi or Qlmj.
            boolean isBfedyService = this.serviceName.contains("Child_BfedyDdz");
            // The kernel is chosen with type.contains("sp") while the filter below uses
            // type.equals("sp"), so a type such as "sp2" gets the sp kernel but the non-sp size
            // rule.
            if(isBfedy && type.contains("sp")) {
                this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), this.spaceDilate, dilateParam);
            } else if(isZhongzhiOrQlmj) {
                if(!type.contains("sp")) {
                    this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), 3.0, dilateParam);
                } else {
                    this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), 4.0, dilateParam);
                }
            } else if(isBfedyService) {
                this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), 4.0, dilateParam);
            } else {
                this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), this.defaultDilate, dilateParam);
            }

            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_EXTERNAL returns only outer contours, so holes inside a character do not become
            // separate blobs.
            Imgproc.findContours(work, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            int index = 0;

            Bitmap updated;
            // The loop update feeds each blankRegion result back in as target, so removals
            // accumulate across contours.
            for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext(); target = updated) {
                MatOfPoint contour = iterator.next();
                ++index;
                Imgproc.drawContours(original, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
                Moments moments = Imgproc.moments(contour);
                // Vertical centroid of the blob, m01 divided by its area m00; used only by the
                // non-sp rule.
                int centerY = (int)(moments.m01 / moments.m00);
                // contours.get(index - 1) is the contour from the current iteration, since index
                // is incremented once per contour.
                Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                updated = target;
                boolean remove;
                if(type.equals("sp")) {
                    // The sp rule drops blobs narrower than 13, shorter than 7, exactly work.rows()
                    // tall, or wider than work.cols()/6 with integer division (e.g. 1300 → 216).
                    remove = rect.width < 13 || rect.height < 7 || rect.height == work.rows() || rect.width > work.cols() / 6;
                } else {
                    // Keeps only blobs 7 to MyApp.scale*80 wide, at least 7 tall, not work.rows()
                    // tall, starting in the upper half unless work is 12 to 14 wide, whose centroid y
                    // is at least work.rows()/4. Everything else is blanked.
                    remove = !(rect.width >= 7 && !(rect.width > MyApp.scale * 80.0D) && rect.height >= 7 && rect.height != work.rows()
                            && (rect.y < work.rows() / 2 || work.cols() >= 12 && work.cols() <= 14) && centerY >= work.rows() / 4);
                }

                if(remove) {
                    updated = this.imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, target);
                }
            }

            return target;
        }
    }

    /**
     * Removes noise blobs from a binarized bitmap before dilation: edge-touching, too thin, too
     * short, too wide, or small ones far to the right. Contours come from an eroded copy for
     * Child_Xl, otherwise from a grayscale inverted copy so dark text becomes the white foreground
     * findContours traces.
     */
    public Bitmap filterBlobsByShape(Bitmap source, String type) {
        if(source == null) {
            return null;
        } else {
            Mat original = MatBitmapConverter.toMat(source);
            Mat work = original.clone();
            //Child_Xl 服务使用定制腐蚀
            if(this.serviceName.contains("Child_Xl")) {
                this.opencvUtil.jniImageCardErode(work.getNativeObjAddr(), work.getNativeObjAddr(), 1.0D, 1.0D);
            } else {
                Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY);
                Core.bitwise_not(work, work);
            }

            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(work, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            int index = 0;

            Bitmap updated;
            // source is reassigned to each updated bitmap, so later edge checks and the return
            // value see all earlier blanking.
            for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext(); source = updated) {
                MatOfPoint contour = iterator.next();
                if(source == null) {
                    break;
                }

                ++index;
                Imgproc.moments(contour);
                Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                // A blob reaching the right edge or spanning the full height counts as border
                // noise.
                boolean touchesEdge = rect.x + rect.width == source.getWidth() || rect.height == source.getHeight();
                boolean farRight = rect.x > MyApp.scale * 100.0D;
                // For example, a work.rows() of 38 makes any blob under 20 px "short". Combined with
                // x beyond MyApp.scale*100, such a blob is removed.
                boolean thinOrShort = rect.width < 2 || rect.height < work.rows() / 1.9D;
                boolean farRightSmall = farRight && thinOrShort;
                // With scale 1.0 and 60 rows, a blob starting below y 50 is dropped if under 3 px
                // in either dimension. Anywhere, widths under 2, heights under 7 or widths over 80
                // are dropped.
                boolean badShape = rect.y > work.rows() / 1.2D && (rect.width < MyApp.scale * 3.0D || rect.height < MyApp.scale * 3.0D) || rect.width < 2.0D || rect.height < 7.0D || rect.width > MyApp.scale * 80.0D;
                boolean remove = (badShape || farRightSmall || touchesEdge) && source != null;
                //根据服务名额外筛选块
                if(this.serviceName.contains("Child_Dlbh_")) {
                    // For Child_Dlbh_ the cut is truncated to int first, so a scale of 1.5 drops
                    // blobs under 18 tall.
                    if(rect.height < (int)(MyApp.scale * 12.0D)) {
                        remove = true;
                    }
                } else if(this.serviceName.contains("Child_WlBh_") && rect.y + rect.height == work.rows()) {
                    remove = true;
                }

                updated = source;
                if(remove) {
                    // A mutable copy is blanked, leaving the bitmap passed in untouched on the
                    // first removal.
                    updated = source.copy(source.getConfig(), true);
                    updated = this.imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, updated);
                }
            }

            return source;
        }
    }

    /**
     * Recognizes a general text field and returns it with spaces stripped, or "" for images 14 px
     * or smaller in either dimension, on failure, or when the filter yields null. mode picks how
     * many top rows are blanked before dilation and which dilation filter runs.
     */
    public String recognizeText(Bitmap source, String type, int binarizeParam, int firstOcrArg, int secondOcrArg, int thirdOcrArg, double dilateParam, int mode) {
        Bitmap result = source;
        String text = "";

        try {
            int width = source.getWidth();
            // Small images are not recognized; they are logged and saved under ocr_cp/type/width
            // for inspection.
            if(width > 14 && source.getHeight() > 14) {
                //对原图进行二值化并滤除干扰块
                source = this.imageRotator.binarize(source, binarizeParam);
                result = source;
                if(this.preprocessEnabled) {
                    result = this.filterBlobsByShape(source, "out");
                }

                if(result != null) {
                    Bitmap cropped;
                    if(mode != 1) {
                        if(mode != 3) {
                            // Modes 1 and 4 blank the top 3 rows (mode 1 stops one pixel short of
                            // the right edge), mode 2 blanks 1 row, modes 3 and 5 blank none, and
                            // any other mode blanks 2 rows and uses the compact filter.
                            if(mode == 2) {
                                cropped = this.imageCropper.blankRegion(0, 0, result.getWidth(), 1, result);
                                result = this.dilateAndFilter(cropped, cropped, type, dilateParam);
                            } else if(mode == 4) {
                                cropped = this.imageCropper.blankRegion(0, 0, result.getWidth(), 3, result);
                                result = this.dilateAndFilter(cropped, cropped, type, dilateParam);
                            } else if(mode == 5) {
                                result = this.dilateAndFilter(result, result, type, dilateParam);
                            } else {
                                cropped = this.imageCropper.blankRegion(0, 0, result.getWidth() - 1, 2, result);
                                result = this.dilateAndFilterCompact(cropped, cropped, type, dilateParam);
                            }
                        } else {
                            result = this.dilateAndFilter(result, result, type, dilateParam);
                        }
                    } else {
                        cropped = this.imageCropper.blankRegion(0, 0, result.getWidth() - 1, 3, result);
                        result = this.dilateAndFilter(cropped, cropped, type, dilateParam);
                    }

                    // mode is passed through so the recognizer can apply matching settings.
                    text = this.imageCropper.recognizeCardAlt(result, type, firstOcrArg, secondOcrArg, thirdOcrArg, mode).replace(" ", "");
                }
            } else {
                Log.e("OCR", "cy_right=" + width + "，w=" + source.getWidth() + "，h=" + source.getHeight());
                BitmapEdgeScanner.logStart(source, "ocr_cp/" + type + "/" + source.getWidth());
            }

            // Whatever result holds is recycled, which on the small-image path is the caller's
            // bitmap. A null result skips OCR, makes this call throw, and the catch returns "".
            result.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Recognizes the sp field, which must be wide: after blanking header marks it takes the region
     * left of the detected edge and requires it over 1200 px wide and the image over 20 px tall.
     * Otherwise it logs and returns "".
     */
    public String recognizeSpText(Bitmap source, String type, int binarizeParam, int firstOcrArg, int secondOcrArg, int thirdOcrArg, double dilateParam, int mode, int edgeMode) {
        String text = "";

        try {
            if(this.serviceName.contains("Child_Dlbh_")) {
                // Each branch blanks the first 40 px of the top two rows and a strip centred on
                // the middle. For a 1400 px image the default strip covers x 670 to 750,
                // Child_Dlbh_ 672 to 732, and Child_WlBh_qd 650 to 750.
                source = this.imageCropper.blankRegion(0, 0, 40, 2, source);
                source = this.imageCropper.blankRegion(source.getWidth() / 2 - 28, 0, 60, 2, source);
            } else if(this.serviceName.contains("Child_Dlgj_")) {
                source = this.imageCropper.blankRegion(0, 0, 40, 2, source);
                source = this.imageCropper.blankRegion(source.getWidth() / 2 - 30, 0, 80, 2, source);
            } else if(this.serviceName.contains("Child_WlBh_qd")) {
                source = this.imageCropper.blankRegion(0, 0, 40, 2, source);
                source = this.imageCropper.blankRegion(source.getWidth() / 2 - 50, 0, 100, 2, source);
            } else {
                source = this.imageCropper.blankRegion(0, 0, 40, 2, source);
                source = this.imageCropper.blankRegion(source.getWidth() / 2 - 30, 0, 80, 2, source);
            }

            // With edgeMode 0 the crop width comes from findLeftEdge with 130; any other value
            // keeps the full width.
            int right = edgeMode == 0?this.imageCropper.findLeftEdge(source, 130):source.getWidth();
            if(right > 1200 && source.getHeight() > 20) {
                Bitmap filtered = this.imageRotator.binarize(this.imageHelper.cropRect(source, 0, 0, right, source.getHeight()), binarizeParam);
                // Uses the Alt filter, whose far-right test starts at scale*200 instead of
                // scale*100 to suit the wide region.
                filtered = this.filterBlobsByShapeAlt(filtered, type);
                if(mode == 1) {
                    source = this.dilateAndFilter(filtered, filtered, type, dilateParam);
                } else {
                    source = this.dilateAndFilterCompact(filtered, filtered, type, dilateParam);
                }

                text = this.imageCropper.recognizeCardAlt(source, type, firstOcrArg, secondOcrArg, thirdOcrArg, mode).replace(" ", "");
            } else {
                Log.e("OCR", "sp_right=" + right + "，ImgW=" + source.getWidth());
                Logger.writeLog("SpcheckErr：sp_right=" + right + "，ImgW=" + source.getWidth());
            }

            // source is by now the processed bitmap on success, or the blanked input otherwise,
            // and is recycled either way.
            source.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Always dilates with defaultDilate regardless of service, and filters by height relative to
     * work.rows().
     */
    public Bitmap dilateAndFilterCompact(Bitmap source, Bitmap target, String type, double dilateParam) {
        long startTime = System.currentTimeMillis();
        if(source == null) {
            return null;
        } else {
            Mat original = MatBitmapConverter.toMat(source);
            Mat work = original.clone();
            this.opencvUtil.jniImageCardDilate(work.getNativeObjAddr(), work.getNativeObjAddr(), this.defaultDilate, dilateParam);
            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(work, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            int index = 0;

            Bitmap updated;
            // As in dilateAndFilter, each blankRegion result becomes target for the next contour.
            for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext(); target = updated) {
                MatOfPoint contour = iterator.next();
                ++index;
                Imgproc.drawContours(original, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
                Moments moments = Imgproc.moments(contour);
                double centerY = moments.m01 / moments.m00;
                Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                // For example, a work.rows() of 35 drops blobs under 10 tall or under 4 wide. Blobs
                // under 17 tall (integer half) and under 7 wide also go.
                boolean remove = rect.width < 4 || rect.height < work.rows() / 3.5D;
                if(rect.height < work.rows() / 2 && rect.width < 7) {
                    remove = true;
                }

                // A blob as tall as the whole image is treated as a border or bar, not a
                // character.
                if(rect.height == work.rows()) {
                    remove = true;
                }

                updated = target;
                if(remove) {
                    updated = this.imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, target);
                }
            }

            return target;
        }
    }

    /**
     * Variant of filterBlobsByShape used for the sp field; it differs only in the far-right
     * threshold and in the per-service rules below.
     */
    public Bitmap filterBlobsByShapeAlt(Bitmap source, String type) {
        if(source == null) {
            return null;
        } else {
            Mat original = MatBitmapConverter.toMat(source);
            Mat work = original.clone();
            if(this.serviceName.contains("Child_Xl")) {
                this.opencvUtil.jniImageCardErode(work.getNativeObjAddr(), work.getNativeObjAddr(), 1.0D, 1.0D);
            } else {
                Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY);
                Core.bitwise_not(work, work);
            }

            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(work, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            int index = 0;

            Bitmap updated;
            for(Iterator<MatOfPoint> iterator = contours.iterator(); iterator.hasNext(); source = updated) {
                MatOfPoint contour = iterator.next();
                if(source == null) {
                    break;
                }

                ++index;
                Imgproc.moments(contour);
                Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                boolean touchesEdge = rect.x + rect.width == source.getWidth() || rect.height == source.getHeight();
                boolean farRightSmall = rect.x > MyApp.scale * 200.0D && (rect.width < 2 || rect.height < work.rows() / 1.9D);
                boolean badShape = rect.y > work.rows() / 1.2D && (rect.width < MyApp.scale * 3.0D || rect.height < MyApp.scale * 3.0D) || rect.width < 2.0D || rect.height < 7.0D || rect.width > MyApp.scale * 80.0D;
                boolean remove = (badShape || farRightSmall || touchesEdge) && source != null;
                if(this.serviceName.contains("Child_Dlbh_")) {
                    // Dlbh drops blobs whose y + height equals work.rows(), or that start below
                    // work.rows()/3 (integer) and are at most scale*20 tall.
                    if(rect.height + rect.y == work.rows() || rect.y > work.rows() / 3 && rect.height <= (int)(MyApp.scale * 20.0D)) {
                        remove = true;
                    }
                } else if(this.serviceName.contains("Child_WlBh_") && (rect.y + rect.height == work.rows() || rect.x == 0)) {
                    remove = true;
                }

                updated = source;
                if(remove) {
                    // A copy is blanked so the incoming bitmap is not modified by the first
                    // removal.
                    updated = source.copy(source.getConfig(), true);
                    updated = this.imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, updated);
                }
            }

            return source;
        }
    }
}
