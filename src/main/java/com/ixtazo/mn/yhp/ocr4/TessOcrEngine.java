/*
 * Cleans a screen crop and runs text recognition on it through CardOcr, returning the recognized
 * string with spaces removed. The constructor builds the helpers and reads a gameCode string from
 * the Context. gameCode, preprocessEnabled and the dilation factors are the shared state that
 * later picks per-game thresholds. recognizeText binarizes, then applies removeNoiseBoxes, blanks
 * a top strip and runs a contour filter. recognizeSpecial blanks the top, crops, binarizes, then
 * applies eraseBorderNoise and a contour filter. Each cleaning step finds external contours with
 * OpenCV, passes every box judged as noise to blankRegion, feeds each result into the next step,
 * and the final bitmap goes to recognizeCardAlt.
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
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * TessOcrEngine 是 Tess-two 识别引擎的门面层（Facade）。
 *
 * <p>调用方通过 {@link #recognizeText} / {@link #recognizeSpecial} 完成识别，
 * {@link #filterContours} / {@link #filterTextBoxes} / {@link #removeNoiseBoxes} /
 * {@link #eraseBorderNoise} 为识别前的轮廓清理步骤。</p>
 */
public class TessOcrEngine {

    /** 扩张系数（普通路径）。 */
    private double dilateFactor  = 2.0;
    /** 扩张系数（Child_BfedyDdz 的 sp 路径）。 */
    private double dilateFactorSp = 3.0;
    /** 预留基准补偿（未使用）。 */
    private double baseOffset    = 0.0;

    /** 当前 Context。 */
    private Context context;

    /** OpenCV 底层工具（JNI 原子操作）。 */
    private CopencvUtil opencvUtil;
    /** 图像预处理工具（二值化等）。 */
    private CardRecognizer imageScaler;
    /** 图像裁剪工具。 */
    private BitmapEdgeScanner imageUtil;
    /** Tess-two 识别包装器。 */
    private CardOcr tessWrapper;

    /** 是否启用 removeNoiseBoxes（部分游戏需关闭）。 */
    private boolean preprocessEnabled = true;
    /** 当前游戏 gameCode（用于多组参数判断）。 */
    private String  gameCode = "";


    /**
     * 构造函数：初始化 Tess-two OCR 引擎。
     *
     * @param dataDir 识别包装器的初始化参数
     * @param appCtx  提供 gameCode 判断所需的 Context
     */
    public TessOcrEngine(String dataDir, Context appCtx) {
        // Fields are assigned in order, so if CardOcr's constructor throws, gameCode stays "" and
        // every helper stays null; recognizeText and recognizeSpecial then throw
        // NullPointerException inside their own try blocks and return "".
        try {
            tessWrapper  = new CardOcr(dataDir, appCtx);
            // gameCode is always matched with contains(), so any name holding one of the listed
            // substrings gets that game's thresholds.
            gameCode     = ServiceStopper2.getContextSimpleName(appCtx);
            context      = appCtx;
            opencvUtil   = new CopencvUtil();
            imageScaler  = new CardRecognizer();
            imageUtil    = new BitmapEdgeScanner();

            // 部分游戏禁用 removeNoiseBoxes
            if (gameCode.contains("Child_bflnyxDdzService")
                    || gameCode.contains("Child_BflyqpDdzService")) {
                // With this flag false, recognizeText passes the binarized bitmap straight to the
                // strip blanking and contour filter, skipping removeNoiseBoxes.
                preprocessEnabled = false;
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tessone 初始化出错:" + e);
            e.printStackTrace();
            // On a setup failure all services are stopped through ServiceStopper2, but the
            // constructor still returns normally with the fields set so far.
            ServiceStopper2.stopAllServices(appCtx);
        }
    }

    /**
     * 对输入 Bitmap 执行 Tess-two OCR 识别。
     *
     * @param data_bmp    输入 Bitmap（宽或高不超过 14 时直接 recycle）
     * @param imgPath     传给轮廓筛选与识别的标识
     * @param stringCount 二值化参数
     * @param a           透传给 recognizeCardAlt
     * @param b           透传给 recognizeCardAlt
     * @param c           透传给 recognizeCardAlt
     * @param d           轮廓筛选时的扩张参数
     * @param keycode     选择边缘抹除与筛选方式（1~5，其余走 filterTextBoxes）
     * @return 识别到的字符串（去除空格），失败返回空串
     */
    public String recognizeText(Bitmap data_bmp, String imgPath, int stringCount,
                                int a, int b, int c, double d,
                                int keycode) {
        // Stays "" unless recognition is reached, so too-small input, a null cleaned bitmap or any
        // exception all yield an empty result.
        String data_return = "";
        try {
            int width = data_bmp.getWidth();
            Bitmap bmp_xy2;
            // Both sides must exceed 14 pixels; a 14x40 crop skips recognition and its bitmap is
            // recycled below.
            if (width > 14 && data_bmp.getHeight() > 14) {
                Bitmap bmp_b_out = imageScaler.binarize(data_bmp, stringCount);
                Bitmap bmp_b;
                // 轮廓清理（部分游戏关闭）
                bmp_b = preprocessEnabled ? removeNoiseBoxes(bmp_b_out, "out") : bmp_b_out;
                bmp_xy2 = bmp_b;
                if (bmp_xy2 != null) {
                    // 按 keycode 先抹去边缘区域，再做轮廓筛选
                    if (keycode != 1) {
                        if (keycode != 3) {
                            if (keycode != 2) {
                                if (keycode != 4) {
                                    if (keycode != 5) {
                                        Bitmap bmp_xy2_1 = tessWrapper.blankRegion(0, 0, bmp_xy2.getWidth() - 1, 2, bmp_xy2);
                                        bmp_xy2 = filterTextBoxes(bmp_xy2_1, bmp_xy2_1, imgPath, d);
                                    } else {
                                        bmp_xy2 = filterContours(bmp_xy2, bmp_xy2, imgPath, d);
                                    }
                                } else {
                                    Bitmap bmp_xy2_4 = tessWrapper.blankRegion(0, 0, bmp_xy2.getWidth(), 3, bmp_xy2);
                                    bmp_xy2 = filterContours(bmp_xy2_4, bmp_xy2_4, imgPath, d);
                                }
                            } else {
                                Bitmap bmp_xy2_2 = tessWrapper.blankRegion(0, 0, bmp_xy2.getWidth(), 1, bmp_xy2);
                                bmp_xy2 = filterContours(bmp_xy2_2, bmp_xy2_2, imgPath, d);
                            }
                        } else {
                            bmp_xy2 = filterContours(bmp_xy2, bmp_xy2, imgPath, d);
                        }
                    } else {
                        Bitmap bmp_xy2_3 = tessWrapper.blankRegion(0, 0, bmp_xy2.getWidth() - 1, 3, bmp_xy2);
                        bmp_xy2 = filterContours(bmp_xy2_3, bmp_xy2_3, imgPath, d);
                    }
                    // Tess-two 识别
                    data_return = tessWrapper.recognizeCardAlt(bmp_xy2, imgPath, a, b, c, keycode).replace(" ", "");
                }

            } else {
                Log.e("OCR","cy_right="+width+"，w="+data_bmp.getWidth()+"，h="+data_bmp.getHeight());
                // The caller's own bitmap is assigned here, so the recycle below frees it and the
                // caller must not draw or reuse it afterwards.
                bmp_xy2 = data_bmp;
            }
            // In the recognition branch this recycles the last bitmap of the chain, the one given
            // to recognizeCardAlt.
            bmp_xy2.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data_return;
    }

    /**
     * 单图裁剪 + 预处理 + 识别，封装完整的 OCR 单次流程。
     *
     * @param data_bmp              输入原始 Bitmap
     * @param imgPath               调试图保存路径与识别标识
     * @param stringCount           二值化参数
     * @param a                     透传给 recognizeCardAlt
     * @param b                     透传给 recognizeCardAlt
     * @param c                     透传给 recognizeCardAlt
     * @param d                     轮廓筛选时的扩张参数
     * @param keycode               1 走 filterContours，其余走 filterTextBoxes
     * @param removeLeftBackground  为 0 时用 findLeftEdge 计算有效宽度，否则取整幅宽度
     * @return 识别结果字符串
     */
    public String recognizeSpecial(Bitmap data_bmp, String imgPath, int stringCount, int a, int b, int c, double d,
                                   int keycode, int removeLeftBackground) {
        String data_return = "";
        try {
            Bitmap bmp_b_out;
            // 先抹去边缘区域
            if (gameCode.contains("Child_Dlgj_")) {
                // For Child_Dlgj_ two strips 2 rows high are blanked, sized by MyApp.scale: one
                // from x 0 that is 40*scale wide, and one 120*scale wide starting 40*scale left of
                // the centre. With scale 1.5 and width 1600, they cover x 0 to 60 and x 740 to
                // 920.
                bmp_b_out = tessWrapper.blankRegion(0, 0, (int) (MyApp.scale * 40), 2, data_bmp);
                bmp_b_out = tessWrapper.blankRegion(bmp_b_out.getWidth() / 2 - (int) (MyApp.scale * 40), 0, (int) (MyApp.scale * 120), 2, bmp_b_out);
            } else {
                // Other games blank a fixed 40-pixel, 2-row strip at the top left, with no
                // scaling.
                bmp_b_out = tessWrapper.blankRegion(0, 0, 40, 2, data_bmp);
            }
            // With removeLeftBackground 0, findLeftEdge with argument 100 gives the usable width;
            // any other value uses the whole width.
            int cy_right = removeLeftBackground == 0 ? tessWrapper.findLeftEdge(bmp_b_out, 100) : bmp_b_out.getWidth();
            // Only images wider than 1200 usable pixels and taller than 20 are recognized; for
            // example removeLeftBackground 1 on a 1080-wide bitmap fails here and returns "".
            if (cy_right > 1200 && bmp_b_out.getHeight() > 20) {
                // Keeps columns 0 to cy_right at full height before binarizing, dropping
                // everything right of the found edge.
                bmp_b_out = imageUtil.cropRect(bmp_b_out, 0, 0, cy_right, bmp_b_out.getHeight());
                bmp_b_out = imageScaler.binarize(bmp_b_out, stringCount);
                BitmapEdgeScanner.logStart(bmp_b_out, "ocr_sP0/" + imgPath + "-" + bmp_b_out.getWidth());
                // This path uses eraseBorderNoise, not removeNoiseBoxes, so preprocessEnabled has
                // no effect here.
                bmp_b_out = eraseBorderNoise(bmp_b_out, imgPath);
                // Unlike recognizeText, keycode here only picks the filter and no extra strip is
                // blanked.
                if (keycode == 1) {
                    bmp_b_out = filterContours(bmp_b_out, bmp_b_out, imgPath, d);
                } else {
                    bmp_b_out = filterTextBoxes(bmp_b_out, bmp_b_out, imgPath, d);
                }
                data_return = tessWrapper.recognizeCardAlt(bmp_b_out, imgPath, a, b, c, keycode).replace(" ", "");
            } else {
                BitmapEdgeScanner.logStart(bmp_b_out, "ocr_sp_0/" + imgPath + "-" + bmp_b_out.getWidth());
				Log.e("OCR", "sp_right=" + cy_right + "，ImgW=" + bmp_b_out.getWidth());
				Logger.writeLog("SpcheckErr："+"sp_right=" + cy_right + "，ImgW=" + bmp_b_out.getWidth());
            }
            bmp_b_out.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data_return;
    }

    /**
     * 轮廓筛选 - 通用路径：按固定扩张系数膨胀后，抹去噪点轮廓所在区域。
     *
     * @param bmpb_img_original 提取轮廓所用的 Bitmap
     * @param bmpb_img          结果的起点 Bitmap（噪点区域在其上被抹去）
     * @param imgPath           识别标识（此处未使用）
     * @param scaleFact         扩张参数（传给 JNI 调用）
     * @return 处理后的 Bitmap
     */
    public Bitmap filterTextBoxes(Bitmap bmpb_img_original, Bitmap bmpb_img, String imgPath, double scaleFact) {
        // bmpb_img_original supplies the shapes and bmpb_img receives the blanks; both callers
        // pass the same bitmap for both arguments.
        long start_time = System.currentTimeMillis();
        Bitmap img_result = bmpb_img;
        if (bmpb_img_original == null) return null;

        Mat imgOriginal    = MatBitmapConverter.toMat(bmpb_img_original);
        // Dilation runs on a clone, so nearby strokes merge into one box for measuring while
        // imgOriginal keeps its shape; blanks are applied to img_result, never to the dilated Mat.
        Mat img            = imgOriginal.clone();
        opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), dilateFactor, scaleFact);

        List<MatOfPoint>  contours  = new ArrayList<>();
        Mat hierarchy = new Mat();

        int fillaaa = 0;
        // 只取外轮廓（0），简单链近似（2）
        Imgproc.findContours(img, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            fillaaa++;
            Imgproc.drawContours(imgOriginal, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            int centroidY = (int) (moments.m01 / moments.m00);
            // fillaaa counts iterations from 1, so contours.get(fillaaa - 1) is the same contour
            // as the loop variable.
            Rect rrt = Imgproc.boundingRect(contours.get(fillaaa - 1));
            int contoursThrvooo = 0;

            // 噪点条件：宽度过小、高度过小或高度占满整幅
            if (!(rrt.width < 4 || rrt.height < img.rows() / 3.5) && !(rrt.height < img.rows() / 2 && rrt.width < 7)
                    && rrt.height != img.rows()) {
                contoursThrvooo = 0;
            } else {
                contoursThrvooo = 1;
            }
            if (contoursThrvooo == 1) {
                // Each blank feeds the next iteration, so all noise boxes accumulate on one chain
                // of bitmaps returned at the end.
                img_result = tessWrapper.blankRegion(rrt.x, rrt.y, rrt.width, rrt.height, img_result);
            }
        }
        //以下为结果输出
        return img_result;
    }

    /**
     * 轮廓筛选 - 按游戏类型选择扩张系数，抹去不符合尺寸条件的轮廓区域。
     *
     * @param bmpb_img_original 提取轮廓所用的 Bitmap
     * @param bmpb_img          结果的起点 Bitmap（噪点区域在其上被抹去）
     * @param imgPath           识别标识（"sp" 时使用另一组尺寸条件）
     * @param scaleFact         扩张参数
     * @return 处理后的 Bitmap
     */
    public Bitmap filterContours(Bitmap bmpb_img_original, Bitmap bmpb_img, String imgPath, double scaleFact) {
        long start_time = System.currentTimeMillis();
        Bitmap img_result = bmpb_img;
        if (bmpb_img_original == null) return null;

        Mat imgOriginal    = MatBitmapConverter.toMat(bmpb_img_original);
        Mat img            = imgOriginal.clone();
        boolean isDdzInfo         = gameCode.contains("Child_BfedyDdz");
        boolean isBifaQpInfo      = gameCode.contains("Child_Zhongzhi_")
                || gameCode.contains("Child_Qlmj_");
        boolean isBifaYdwInfo     = gameCode.contains("Child_BfedyDdz");

        // 根据游戏类型选择扩张系数
        if (isDdzInfo && imgPath.contains("sp")) {
            opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), dilateFactorSp, scaleFact);
        } else if (isBifaQpInfo) {
            // sp 用 4.0，其余用 3.0
            if (!imgPath.contains("sp")) {
                opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), 3.0, scaleFact);
            } else {
                opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), 4.0, scaleFact);
            }
        } else if (isBifaYdwInfo) {
            opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), 4.0, scaleFact);
        } else {
            opencvUtil.jniImageCardDilate(img.getNativeObjAddr(), img.getNativeObjAddr(), dilateFactor, scaleFact);
        }
        List<MatOfPoint>  contours  = new ArrayList<>();
        Mat hierarchy = new Mat();

        int fillaaa = 0;
        // 只取外轮廓（0），简单链近似（2）
        Imgproc.findContours(img, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            fillaaa++;
            Imgproc.drawContours(imgOriginal, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);
            // For a zero-area contour m00 and m01 are 0, the division gives NaN and the int cast
            // yields 0, so wrongRatio then holds for any image at least 4 rows tall.
            int centroidY = (int) (moments.m01 / moments.m00);
            Rect rrt = Imgproc.boundingRect(contours.get(fillaaa - 1));
            int contoursThrvooo = 0;

            // 默认模式（非 sp）：过滤噪点
            if (!imgPath.equals("sp")) {
                // With scale 1, boxes narrower than 7, wider than 80 or shorter than 7 are noise.
                boolean tooSmall = rrt.width < 7 || rrt.width > MyApp.scale * 80 || rrt.height < 7;
                // Unless img is 12 to 14 wide, a box starting in the lower half also counts as
                // wrongHeight, besides rrt.height == img.rows().
                boolean wrongHeight = rrt.height == img.rows()
                        || !(rrt.y < img.rows() / 2
                        || img.cols() >= 12
                        && img.cols() <= 14);
                // Marks boxes whose centre of mass lies in the top quarter; with 40 rows a
                // centroid at y 9 is under 10 and the box is blanked.
                boolean wrongRatio = centroidY < img.rows() / 4;

                if (!(tooSmall || wrongHeight || wrongRatio)) {
                    contoursThrvooo = 0; // 保留
                } else {
                    contoursThrvooo = 1; // 填充（噪点）
                }
            } else {
                // sp 模式：只保留尺寸合适的连通域
                boolean sizeOk = rrt.width >= 13 && rrt.height >= 7 && rrt.height != img.rows()
                        && rrt.width <= img.cols() / 6;
                boolean cardBottom = rrt.y > img.rows() / 2.3;
                if (!sizeOk) {
                    contoursThrvooo = 1; // 填充（噪点）
                }
            }

            if (contoursThrvooo == 1) {
                img_result = tessWrapper.blankRegion(rrt.x, rrt.y, rrt.width, rrt.height, img_result);
            }
        }
        //以下为结果输出
        return img_result;
    }

    /**
     * 抹去贴边及尺寸异常的噪点轮廓（recognizeText 的预处理）。
     */
    public Bitmap removeNoiseBoxes(Bitmap bmpb_img_original, String imgPath) {
        if (bmpb_img_original == null) return null;
        Mat img = MatBitmapConverter.toMat(bmpb_img_original).clone();

        // For Child_Xl the JNI erode replaces the gray step; otherwise the image becomes
        // one-channel gray and is inverted so dark strokes turn into the nonzero pixels
        // findContours traces.
        if (gameCode.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(img.getNativeObjAddr(), img.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(img, img);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // No dilation happens here, so each box bounds one undilated connected shape.
        Imgproc.findContours(img, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap img_result = bmpb_img_original;
        int fillaaa = 0;
        for (MatOfPoint contour : contours) {
            // If blankRegion ever returns null, the remaining contours are skipped and null is
            // returned.
            if (img_result == null) continue;
            fillaaa++;
            Imgproc.moments(contour);
            Rect rrt = Imgproc.boundingRect(contours.get(fillaaa - 1));
            // Measured against the bitmap's width and height, while the size tests below use the
            // Mat's rows.
            boolean touchesRight = rrt.x + rrt.width == img_result.getWidth()
                    || rrt.height == img_result.getHeight();
            // This size test applies only when rrt.x exceeds 80*scale; eraseBorderNoise uses
            // 200*scale instead.
            boolean matchesBmbStart = rrt.x > MyApp.scale * 80;
            // With 60 rows, rows/1.9 is about 31.6, so past x = 80*scale any box shorter than 32
            // counts as noise.
            boolean tooSmall = rrt.width < 2 || rrt.height < img.rows() / 1.9;
            boolean sizeNoisy = matchesBmbStart && tooSmall;
            // With scale 1 and 60 rows, a box starting below y 50 that is under 3 wide or under 3
            // high is noise.
            boolean bottomSmall = (rrt.y > img.rows() / 1.2)
                    && (rrt.width < MyApp.scale * 3 || rrt.height < MyApp.scale * 3);
            boolean smallBlob = rrt.width < 2 || rrt.height < 7 || rrt.width > MyApp.scale * 80;
            boolean defaultNoise = bottomSmall || sizeNoisy || smallBlob;

            // Child_Dlgj_ 额外判断
            boolean isDdzInfo = gameCode.contains("Child_Dlgj_");
            // With scale 1.5 the band is 3 < y < rows/1.8; a box at y 2 with height 17 is marked
            // because (int)(12*1.5) is 18, and any box wider than 45 is marked.
            if (isDdzInfo) {
                // Inside the band 2*scale < rrt.y < img.rows()/1.8, the test needs rrt.height above
                // 10*scale and below 4*scale, which cannot both hold when scale > 0. So only boxes
                // outside the band can be marked here, by rrt.height < (int)(12*scale).
                boolean fbuehuieNoise =
                        ((rrt.y > MyApp.scale * 2 && rrt.y < img.rows() / 1.8)
                                ? (rrt.height > MyApp.scale * 10 && rrt.height < MyApp.scale * 4)
                                : rrt.height < (int) (12 * MyApp.scale));
                if (fbuehuieNoise) defaultNoise = true;

                // For Child_Dlgj_, any box with rrt.width over (int)(30*scale) is also noise.
                if (rrt.width > (int) (30 * MyApp.scale)) defaultNoise = true;
            }

            // Boxes that are not noise and neither reach the right edge nor span the full height
            // are kept unchanged.
            if (!(defaultNoise || touchesRight)) continue;
            if (img_result != null) {
                // Each blank works on a new mutable copy from Bitmap.copy, so the bitmap passed in
                // is never handed to blankRegion, and earlier copies are not recycled here.
                Bitmap fillFbuehui = img_result.copy(img_result.getConfig(), true);
                img_result = tessWrapper.blankRegion(rrt.x, rrt.y, rrt.width, rrt.height, fillFbuehui);
            }
        }
        return img_result;
    }

    /**
     * 抹去贴边及尺寸异常的噪点轮廓（recognizeSpecial 的预处理）。
     */
    public Bitmap eraseBorderNoise(Bitmap bmpb_img_original, String imgPath) {
        // Same steps as removeNoiseBoxes; it differs in the far-right threshold and in the
        // Child_Dlgj_ rule, which here blanks boxes by their position near the bottom instead of
        // by height and width.
        if (bmpb_img_original == null) return null;
        Mat img = MatBitmapConverter.toMat(bmpb_img_original).clone();

        if (gameCode.contains("Child_Xl")) {
            opencvUtil.jniImageCardErode(img.getNativeObjAddr(), img.getNativeObjAddr(), 1.0, 1.0);
        } else {
            Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
            Core.bitwise_not(img, img);
        }

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(img, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Bitmap img_result = bmpb_img_original;
        int fillaaa = 0;
        for (MatOfPoint contour : contours) {
            if (img_result == null) continue;
            fillaaa++;
            Imgproc.moments(contour);
            Rect rrt = Imgproc.boundingRect(contours.get(fillaaa - 1));
            boolean touchesRight = rrt.x + rrt.width == img_result.getWidth()
                    || rrt.height == img_result.getHeight();
            // With scale 1 and 60 rows, a box starting past x 200 that is under 2 wide or under
            // about 31.6 high is noise.
            boolean farRightSmall = rrt.x > MyApp.scale * 200
                    && (rrt.width < 2 || rrt.height < img.rows() / 1.9);
            boolean bottomSmall = (rrt.y > img.rows() / 1.2)
                    && (rrt.width < MyApp.scale * 3 || rrt.height < MyApp.scale * 3);
            boolean smallBlob = rrt.width < 2 || rrt.height < 7 || rrt.width > MyApp.scale * 80;
            boolean defaultNoise = bottomSmall || farRightSmall || smallBlob;

            // Child_Dlgj_：触底或位于下部的轮廓视为噪点
            if (gameCode.contains("Child_Dlgj_")
                    && (rrt.height + rrt.y == img.rows() || rrt.y > img.rows() / 1.6)) {
                // For Child_Dlgj_, a box whose rrt.y + rrt.height equals img.rows(), or whose rrt.y
                // exceeds img.rows()/1.6 (50 when img.rows() is 80), is blanked.
                defaultNoise = true;
            }

            if (!(defaultNoise || touchesRight)) continue;
            if (img_result != null) {
                // Same copy-then-blank step as in removeNoiseBoxes, so the input bitmap stays
                // untouched by this method.
                Bitmap fillFbuehui = img_result.copy(img_result.getConfig(), true);
                img_result = tessWrapper.blankRegion(rrt.x, rrt.y, rrt.width, rrt.height, fillFbuehui);
            }
        }
        return img_result;
    }

}
