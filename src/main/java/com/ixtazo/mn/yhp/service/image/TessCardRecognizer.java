/*
 * Reads card values from small card-strip bitmaps with Tesseract. Each entry point binarizes the
 * bitmap, finds outer outlines with OpenCV and paints stray ones white, then runs OCR on the rest
 * as a single text line and normalizes the text. recognizeCard and recognizeSpCard choose the
 * cleanup route from the service name and cardType. They go through recognizeWithDilate or
 * recognizeWithDilateAlt, both of which end in recognizeText, and they trim the result in
 * formatCardNumber. The engine is built in the constructor when <lang>.traineddata already exists,
 * or later in a download callback. maxWidthUnit is shared mutable state that the constructor and
 * both contour cleaners can change and cleanContoursBorder reads.
 */
package com.ixtazo.mn.yhp.service.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.helper.RuleValidator;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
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
 * Methods use the shared tessApi and maxWidthUnit fields without any synchronization.
 */
public class TessCardRecognizer {

    /**
     * Null until the language file is found at construction or arrives through the download
     * callback. recognizeText dereferences it inside its try block, so calls made before then end
     * in its catch and return an empty string.
     */
    private TessBaseAPI tessApi;
    private String serviceName = "";
    private BitmapEdgeScanner imageCropper;
    /**
     * Reference colour that recognizeSpCard passes to isColorMatch while scanning for the right
     * edge.
     */
    private int whiteValue = 16777215;
    private CardRecognizer imageFilter;
    private String lang = "";
    /**
     * Kernel sizes for the native dilation. dilateSizeSp is used only by recognizeWithDilate for
     * Child_Gg services with a type containing sp; every other dilation uses dilateSize.
     */
    private double dilateSize = 2;
    private double dilateSizeSp = 3;
    private Context context;
    private boolean enabled = false;
    private String dataDir;
    private CopencvUtil cvUtil;
    /**
     * Width limit in units of MyApp.scale: cleanContoursBorder whitens any outline wider than
     * maxWidthUnit * scale. It is 80 by default, 44 for the services listed in the constructor,
     * and 40 once either contour cleaner gets "out", a change that lasts for all later calls.
     */
    private int maxWidthUnit = 80;

    public TessCardRecognizer(String text, Context context) {
        try {
            serviceName = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            cvUtil = new CopencvUtil();
            imageFilter = new CardRecognizer();
            imageCropper = new BitmapEdgeScanner();
            // lang must be set before checkFile runs, because checkFile looks for
            // <lang>.traineddata.
            lang = text;
            dataDir = AppManager.commonDir;

            // checkFile also creates the tessdata directory when it is absent. When the language
            // file is missing, the engine stays null and downloadTrainedData starts asynchronous
            // downloads whose callback builds the engine later.
            if (!checkFile(new File(dataDir + "/tessdata"))) {
                downloadTrainedData();
            } else {
                tessApi = new TessBaseAPI();
                tessApi.init(dataDir, lang);
                // Page segmentation mode 7 makes Tesseract treat the whole image as one line of
                // text.
                tessApi.setPageSegMode(7);
            }

            if (serviceName.equals("ChildSdDdzService") || serviceName.equals("ChildLzDdzService")
                    || serviceName.equals("Child_JjDdzService") || serviceName.equals("ChildHlDdzService")
                    || serviceName.contains("ChildPdk") || serviceName.equals("ChildErDdzService")) {
                maxWidthUnit = 44;//最大宽度
            }

            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            showMissingTipsError();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy with the rectangle painted opaque white; writes go only to
     * the copy. Pixels outside the bitmap are skipped, so rectangles may overhang the edge: in a
     * 100-pixel-wide image, x=99 with w=99 whitens only column 99. If copying or a write throws,
     * the catch logs the bounds and returns whatever copy exists, which is null when the copy
     * itself failed.
     */
    private Bitmap whiteOutRect(int x, int y, int w, int h, Bitmap bitmap) {
        Bitmap temp = null;
        int i = 0;
        int j = 0;
        try {
            temp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            for (i = x; i < x + w; i++) {
                for (j = y; j < y + h; j++) {
                    //抹掉区域(白色)
                    if (j >= 0 && j < bitmap.getHeight() && i >= 0 && i < bitmap.getWidth())
                        temp.setPixel(i, j, 0xFFFFFFFF);
                }
            }
            return temp;
        } catch (Exception e) {
            Log.e("超出边界", "" + bitmap.getHeight() + "," + bitmap.getWidth() + "-" + x + "," + y + "," + w + "," + h + "-" + e + "-" + i + "," + j);
            return temp;
        }
    }

    //更新(若存在旧的资源包)、下载(若不存在)
    private void downloadTrainedData() {
        // For each configured entry, compares the local file size with the entry's size and
        // downloads only when FileUtils reports a change. Downloads run asynchronously, and the
        // method returns without waiting for them.
        Log.e("TessCV", "tesscheck commons...");

        try {
            AppConfig appConfig = MyApp.gameRepository;
            Context context = this.context;
            appConfig.commonNum.intValue();
            for (DownloadEntry entrySet : appConfig.downloadEntries) {
                String downloadPath = entrySet.url;
                String fileName = entrySet.fileName;
                // Only the last path component decides the suffix and base name; the save location
                // still uses the full fileName.
                File file = new File(fileName);
                String filename = file.getName();
                // The suffix is the text after the last dot; a name without a dot makes the whole
                // name the suffix.
                String suffix = filename.substring(filename.lastIndexOf(".") + 1);
                // The callback captures this value to tell whether the finished file is the
                // language file the engine needs.
                final String baseName = stripExtension(filename);
                //相关语言文件存放于tessdata目录下
                String tessPath = AppManager.commonDir + "/tessdata/";
                File tessDirectory = new File(tessPath);

                if (!tessDirectory.exists()) {
                    tessDirectory.mkdir();
                }

                String realFile;
                int realSize;
                // Files ending in traineddata go under commonDir/tessdata/, and all others go
                // directly into commonDir.
                if (suffix.equals("traineddata")) {
                    realFile = AppManager.commonDir + "/tessdata/" + fileName;
                    realSize = entrySet.size;
                } else {
                    realFile = AppManager.commonDir + "/" + fileName;
                    realSize = entrySet.size;
                }
                if (FileUtils.isSizeChanged(realFile, realSize)) {
                    // Any size change clears the app cache through CacheManager before the
                    // download starts.
                    CacheManager.clearAppCache(this.context);//清掉缓存
                    String saveDir = suffix.equals("traineddata") ? tessPath : AppManager.commonDir;

                    com.zhy.http.okhttp.OkHttpUtils.get().url(downloadPath).build().execute(new com.zhy.http.okhttp.callback.FileCallBack(saveDir, fileName) {

                        @Override
                        public void onError(okhttp3.Call call, Exception exception, int i) {
                            // A failed download is only logged; if it was the language file,
                            // tessApi stays null.
                            Logger.writeLog("tess-资源下载失败！" + exception.toString());
                        }

                        @Override
                        public void onResponse(File downloaded, int i) {
                            // Only the file whose base name equals lang rebuilds the engine, using
                            // the same single-line mode as the constructor.
                            if (baseName.equals(lang)) {
                                tessApi = new TessBaseAPI();
                                tessApi.init(dataDir, lang);
                                tessApi.setPageSegMode(7);
                                Log.e("occ", "ocr init");
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            // An exception for one entry ends the loop, so the remaining entries are not checked.
            Logger.writeLog("tess-更新字体包出错：" + e);
        }
    }

    /**
     * Runs OCR and returns the text with spaces removed; a null bitmap gives an empty string.
     * Types containing Sp, sp or fp get only that space removal. For other types, tessApi.clear()
     * and the logging run, and unless the service name contains SrDdz the text is filtered and
     * passed to RuleValidator: the first rule for Pdk/Ddz services and the second rule otherwise.
     */
    private String recognizeText(Bitmap bitmap, String typeName) {
        String cardString = "";

        if (bitmap != null) {
            try {
                tessApi.setImage(bitmap);
                cardString = tessApi.getUTF8Text();
                cardString = cardString.replaceAll(" ", "");
                cardString = cardString.replaceAll("$", "");//$作为尾部的锚字节
                if (!typeName.contains("Sp") && !typeName.contains("sp") && !typeName.contains("fp")) {
                    if (!serviceName.contains("SrDdz") && !serviceName.contains("srDdz")) {
                        // Keeps only capital letters and the digits 1 to 9, so an OCR result of "A
                        // 10K" becomes "A1K" because the 0 is dropped too.
                        cardString = cardString.replaceAll("[^A-Z1-9]+", "");
                        cardString = cardString.replaceAll("$", "");
                        if (cardString.length() > 0) {
                            if (serviceName.contains("Pdk") || serviceName.contains("pdk") || serviceName.contains("Ddz") || serviceName.contains("ddz")) {
                                cardString = RuleValidator.validateFirstRule(cardString);
                            } else {
                                cardString = RuleValidator.validateSecondRule(cardString);
                            }
                        }
                    }
                    tessApi.clear();
                    if (cardString.length() > 0) {
                        Logger.writeLog(typeName + "-Tcr=" + cardString + "，" + cardString.length());
                        Log.e("类型=" + typeName, cardString + "—," + cardString.length());
                    }
                }
            } catch (Exception e) {
                // A failure is printed, for example when the engine is still null before a
                // download completes. The error screen appears only if the language file is still
                // absent.
                e.printStackTrace();
                if (!checkFile(new File(dataDir + "/tessdata"))) {
                    showMissingTipsError();
                }
            }
        }
        return cardString;
    }

    //检查字体资源是否存在
    private boolean checkFile(File file) {
        // Creates the directory when it is missing, then returns true only when <lang>.traineddata
        // sits inside it. A directory that cannot be created gives false.
        boolean isEnabled = false;

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Logger.writeLog("首页-资源库创建失败：" + file);
            }
        }

        if (file.exists()) {
            String path = file.toString() + "/" + lang + ".traineddata";
            File trainedFile = new File(path);

            if (!trainedFile.exists()) {
                Log.e("TessCV", "找不到相关字体资源包" + path);
                Logger.writeLog("首页-资源包" + lang + "：不存在");
            } else {
                isEnabled = true;
                Log.e("TessCV", "找到资源包");
            }
        }
        return isEnabled;
    }

    //清除杂点-轮廓连通域
    public Bitmap clearNoiseContours(Bitmap image, String typeName) {
        // Paints edge-hugging outer outlines white in the colour image and returns them as a new
        // ARGB_8888 bitmap; null input gives null.
        if (image == null) return null;

        Mat mat = MatBitmapConverter.toMat(image);
        Mat binMat = mat.clone();

        Imgproc.cvtColor(binMat, binMat, Imgproc.COLOR_BGR2GRAY);
        // Inverting makes dark strokes nonzero, because findContours traces nonzero pixels as
        // foreground. RETR_EXTERNAL keeps only outermost outlines.
        Core.bitwise_not(binMat, binMat);//黑白反转
        List<MatOfPoint> contours = new ArrayList<>();
        Mat temp = new Mat();
        Imgproc.findContours(binMat, contours, temp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // This method never reads maxWidthUnit, but the value 40 stays in effect for later
        // cleanContoursBorder calls.
        if (typeName.equals("out")) {
            maxWidthUnit = 40;
        }
        int pos = 0;

        for (MatOfPoint contour : contours) {
            pos++;
            Imgproc.moments(contour);

            // pos - 1 is the index of the current contour, so this is its bounding box.
            Rect ctRect = Imgproc.boundingRect(contours.get(pos - 1));
            //注：左右轮廓条框 like ||| 检测：碰边、右轮廓边框。x,y,w,h
            boolean mark0 = ctRect.x + ctRect.width == image.getWidth() && ctRect.y < 3 || ctRect.height == image.getHeight();
            boolean mark1 = false;

            // For Child_SrDdzService, also flags small marks near the top centre: x within 30
            // pixels of the middle column, height under 10 and y under 5.
            if (serviceName.contains("Child_SrDdzService")) {//单独分离气泡清除
                int cx = binMat.cols() / 2;
                boolean srCoords = (ctRect.x > cx - 30) && (ctRect.x < cx + 30);//点x的分布范围
                boolean srDdz = srCoords && (ctRect.height < 10) && (ctRect.y < 5);//点y值(高)
                mark1 = srDdz;
            }

            if (mark1 || mark0) {
                Scalar color = new Scalar(255, 255, 255);
                // The fill goes onto mat, not onto the inverted binMat, so the output keeps the
                // original pixels with white patches.
                Imgproc.drawContours(mat, contours, pos - 1, color, -1);//-1填充轮廓内部
            }

        }
        image = image != null ? MatBitmapConverter.toBitmapArgb8888(mat) : image;
        return image;
    }

    //过滤(抹白)右侧|下侧碎片数字
    public String recognizeWithDilate(Bitmap byteBmp, Bitmap cropped, String typeName, double edge) {
        long start = System.currentTimeMillis();
        // Outlines are found on a dilated copy of byteBmp so the strokes of one character merge
        // into one outline, but the whitening is applied to cropped. Both callers pass the same
        // bitmap for both arguments, and the coordinates line up only while the two have the same
        // size.
        if (byteBmp == null) return "";

        Mat originalMat = MatBitmapConverter.toMat(byteBmp);

        //膨胀方式(字符加粗)
        Mat dilated = originalMat.clone();

        // Child_Gg services with a type containing sp use dilateSizeSp (3), and everything else
        // uses dilateSize (2). Source and destination are the same native Mat, so the dilation
        // happens in place.
        if (serviceName.contains("Child_Gg") && (typeName.contains("sp"))) {
            cvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSizeSp, edge);
        } else {
            cvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSize, edge);
        }

        List<MatOfPoint> contours = new ArrayList<>();//创建边框链表数组容器

        Mat temp = new Mat();

        //轮廓(牌面有粘连废点)
        Imgproc.findContours(dilated, contours, temp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int pos = 0;

        Bitmap newImg = cropped;
        for (MatOfPoint contour : contours) {
            pos++;

            //为要绘制的轮廓而设计。
            Imgproc.drawContours(originalMat, contours, -1, new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(contour);// 计算轮廓的矩
            // A zero-area contour gives 0/0, which is NaN and casts to 0, so it fails the centerY
            // test and is whitened whenever dilated.rows() is 4 or more.
            int centerY = (int) (moments.m01 / moments.m00);//轮廓重心的y坐标

            Rect ctRect = Imgproc.boundingRect(contours.get(pos - 1));
            // Only a type exactly equal to "sp" takes this branch; other types that contain sp use
            // the keep rule below.
            if (typeName.equals("sp")) {
                // Flags boxes narrower than 13 or shorter than 7 pixels, boxes of full height, and
                // boxes wider than a sixth of the width in integer division. With 100 columns, a
                // width of 17 or more is flagged.
                boolean mark0 = ctRect.width < 13 || ctRect.height < 7 || ctRect.height == dilated.rows() || ctRect.width > dilated.cols() / 6;
                // With dilated.rows() of 46, 46/2.3 is 20.0, so Child_Gg also whitens contours that
                // start below y=20.
                boolean mark1 = ctRect.y > dilated.rows() / 2.3;
                if (serviceName.contains("Child_Gg")) mark0 = mark0 || mark1;
                if (mark0) {
                    // whiteOutRect returns a fresh copy each time, so newImg collects every
                    // whitened region while cropped keeps its pixels.
                    newImg = whiteOutRect(ctRect.x, ctRect.y, ctRect.width, ctRect.height, newImg);           //抹掉区域(白色)
                }
            } else {
                // An outline survives only if it is at least 7x7 and not full height. It must also
                // start in the upper half, or the image must be 12 to 14 columns wide, and its
                // centroid must be at or below a quarter of the height. With 40 rows, a box
                // starting at y=25 is whitened, and so is one whose centroid is above y=10.
                boolean keep = ctRect.width >= 7 && ctRect.height >= 7 && ctRect.height != dilated.rows()
                        && (ctRect.y < dilated.rows() / 2 || dilated.cols() >= 12 && dilated.cols() <= 14)
                        && centerY >= dilated.rows() / 4;
                if (!keep) {
                    newImg = whiteOutRect(ctRect.x, ctRect.y, ctRect.width, ctRect.height, newImg);            //抹掉区域(白色)
                }
            }
        }
        String cardString = recognizeText(newImg, typeName);

        return cardString;
    }

    //识别牌编号数据
    public String recognizeCard(Bitmap image, String typeName, int threshold, int dwX, int w, int dWidth, double edge, int cardType) {
        // Returns an empty string when either dimension is 14 or less, when OCR yields nothing, or
        // when any step throws. dWidth is not used here; w becomes formatCardNumber's width limit
        // and cardType becomes its index.
        String cardString = "";
        try {
            int xs;

            int width = image.getWidth();// 图片宽度

            if ((width > 14) && (image.getHeight() > 14)) {
                image = imageFilter.binarize(image, threshold);//二值化图像

                if (serviceName.contains("Child_Wl")) {//抹掉边界
                    // x is the last column and the width runs past the edge, so whiteOutRect's
                    // clipping whitens exactly the rightmost column.
                    image = whiteOutRect(image.getWidth() - 1, 0, image.getWidth() - 1, image.getHeight(), image);//抹掉边界
                }
                // Contour denoising runs only for Child_SrDdzService and only when the image is
                // wider than 80 * MyApp.scale.
                if (image.getWidth() > (MyApp.scale * 80.0) && serviceName.contains("Child_SrDdzService")) {
                    image = clearNoiseContours(image, typeName);//清除杂色点-轮廓连通域、粘连
                }
                if (image != null) {
                    String recognized;
                    // cardType decides how many top rows are whitened: 3 for types 1 and 4, none
                    // for type 3, 1 for type 15, and 2 for any other value. A width of width-1
                    // leaves the last column as it was, while type 4 covers the full width. Only
                    // the fallback branch uses recognizeWithDilateAlt.
                    if (cardType == 1) {
                        image = whiteOutRect(0, 0, image.getWidth() - 1, 3, image);//抹掉顶部边缘
                        recognized = recognizeWithDilate(image, image, typeName, edge);
                    } else if (cardType == 3) {
                        recognized = recognizeWithDilate(image, image, typeName, edge);
                    } else if (cardType == 4) {
                        image = whiteOutRect(0, 0, image.getWidth(), 3, image);
                        recognized = recognizeWithDilate(image, image, typeName, edge);
                    } else if (cardType == 15) {
                        image = whiteOutRect(0, 0, image.getWidth() - 1, 1, image);//抹掉顶部边缘
                        recognized = recognizeWithDilate(image, image, typeName, edge);
                    } else {
                        image = whiteOutRect(0, 0, image.getWidth() - 1, 2, image);//抹掉顶部边缘
                        recognized = recognizeWithDilateAlt(image, image, typeName, edge);
                    }
                    recognized = recognized.replace(" ", "");
                    if (recognized.length() > 0) {
                        // xs, computed by calcSampleSize from the width and dwX, is passed to
                        // formatCardNumber as cN.
                        xs = imageFilter.calcSampleSize(image.getWidth(), dwX);
                        if (serviceName.equals("Child_WxJjDdzService")) {
                            // For Child_WxJjDdzService, an image less than twice dwX wide in
                            // integer division goes through cN 1 with mode 1, which cuts the
                            // result to at most one character. A dwX of 0 throws here, and the
                            // catch returns the empty string.
                            cardString = (image.getWidth() / dwX) > 1 ? formatCardNumber(recognized, xs, w, 0, cardType) : formatCardNumber(recognized, 1, w, 1, cardType);
                        } else {
                            cardString = formatCardNumber(recognized, xs, w, 0, cardType);
                        }
                    }
                }
            } else {
                Log.e("OCR", "right=" + width + "，w=" + image.getWidth() + "，h=" + image.getHeight());
            }
            // Recycles whatever bitmap image refers to at this point. When the size check failed,
            // that is the caller's own bitmap.
            image.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardString;
    }

    /**
     * Cuts at the last dot: "eng.traineddata" gives "eng", a name without a dot comes back
     * unchanged, and ".hidden" gives an empty string.
     */
    public String stripExtension(String str) {
        if (str == null) return null;
        int pos = str.lastIndexOf('.');
        if (pos > -1 && pos < str.length()) {
            return str.substring(0, pos);
        }
        return str;
    }

    /**
     * Maps J, Q and K to B, C and D, turns each run of characters outside the allowed set into a
     * single space and trims, so "AJ,QK" becomes "AB CD". Services whose name contains Gj or gj
     * get only this mapping. For other services with cN above 0 and non-empty text, an index of 1
     * first passes the text through parseCardText, and then mode and dWidth limit the length.
     */
    public String formatCardNumber(String text, int cN, int dWidth, int mode, int index) {
        String newPokers = "";
        try {
            newPokers = text.replace("J", "B");
            newPokers = newPokers.replace("Q", "C");
            newPokers = newPokers.replace("K", "D");
            newPokers = newPokers.replaceAll("[^ABCDEJKQFRTYP1-9]+", " ");//去掉牌值字符之外的其它字符
            newPokers = newPokers.trim();//去掉首尾的空格

            if (!(serviceName.contains("Gj") || serviceName.contains("gj"))) {
                if (cN > 0 && newPokers.length() > 0) {
                    if (index == 1) {
                        newPokers = imageFilter.parseCardText(newPokers, cN);
                    }
                    boolean cardCut = false;
                    // mode sets how far the length may exceed cN before it is cut to cN: mode 0
                    // allows 10 extra, 1 none, 2 one, 3 two, 4 three, and other modes never cut.
                    // Example: with cN 3, mode 1 turns "A2345" into "A23", while mode 0 keeps it
                    // because 5 is not above 13.
                    if (mode == 0) {
                        if (newPokers.length() > cN + 10) {
                            cardCut = true; //剪切牌面，数字太长是错误的
                        }
                    } else if (mode == 1) {
                        if (newPokers.length() > cN) {
                            cardCut = true; //剪切牌面，数字太长是错误的
                        }
                    } else if (mode == 2) {
                        if (newPokers.length() > cN + 1) {
                            cardCut = true; //剪切牌面，数字太长是错误的
                        }
                    } else if (mode == 3) {
                        if (newPokers.length() > cN + 2) {
                            cardCut = true; //剪切牌面，数字太长是错误的
                        }
                    } else if (mode == 4) {
                        if (newPokers.length() > cN + 3) {
                            cardCut = true; //剪切牌面，数字太长是错误的
                        }
                    }
                    if (cardCut) {
                        newPokers = newPokers.substring(0, cN);
                    }
                    // Text longer than dWidth is cut to dWidth - 1 characters, so dWidth 4 turns
                    // "A2345" into "A23". A dWidth of 0 makes substring throw, and the catch
                    // returns the text as it stood.
                    if (newPokers.length() > dWidth) {
                        newPokers = newPokers.substring(0, dWidth - 1);
                    }

                    if (newPokers.contains("\n") && (newPokers.contains("B") && newPokers.contains("C") || newPokers.contains("JQ"))) {
                        newPokers = "E"; //王炸代码、王炸数字
                    }
                    // Logs only when the text changed or still holds a newline or space.
                    if (!text.equals(newPokers) || newPokers.contains("\n") || newPokers.contains(" ")) {
                        Log.e("牌值识别处理3", "处理前：" + text + "处理后：" + newPokers + "," + "长度=" + text.length() + ",cardCut=" + cardCut + ",cardNum=" + cN);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newPokers;
    }

    /**
     * Stops the services through ServiceStopper2, then opens ErrorActivity with the message under
     * the "tips" extra. FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
     */
    public void showMissingTipsError() {
        ServiceStopper2.stopAllServices(context);//停止所有服务
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("tips", "缺少标识！请卸载重装或联系客服");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //清理轮廓算法
    public Bitmap cleanContoursBorder(Bitmap bitmap, String mode) {
        // Paints small fragments and border strokes white, using the outer outlines of the
        // inverted grayscale image, and returns the result. When nothing is flagged, the input
        // bitmap itself is returned. A mode of "out" sets maxWidthUnit to 40 for this call and all
        // later ones.
        if (bitmap == null) return null;
        Mat mat = MatBitmapConverter.toMat(bitmap).clone();
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(mat, mat);//黑白反转
        List<MatOfPoint> contours = new ArrayList<>();
        Mat temp = new Mat();
        Imgproc.findContours(mat, contours, temp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        if (mode.equals("out")) {
            maxWidthUnit = 40;
        }
        int p = 0;
        for (MatOfPoint contour : contours) {
            p++;
            Imgproc.moments(contour);
            Rect curRect = Imgproc.boundingRect(contours.get(p - 1));
            //注：左右轮廓条框 like ||| 检测：碰边、右轮廓边框。x,y,w,h
            boolean mark0 = curRect.x + curRect.width == bitmap.getWidth() && curRect.y < 3 || curRect.height == bitmap.getHeight();
            boolean mark1 = false;
            // For Pdk services, a box is whitened if it lies below rows/1.2 and is under 3*scale
            // in width or height, or is under 2 wide, or is shorter than rows/1.58, or is under 4
            // tall, or is wider than maxWidthUnit*scale. With 38 rows, rows/1.58 is about 24.05,
            // so every outline 24 pixels tall or less is removed.
            if (serviceName.contains("pdk") || serviceName.contains("Pdk")) {
                boolean myY = curRect.y > mat.rows() / 1.2 && (curRect.width < MyApp.scale * 3.0 || curRect.height < MyApp.scale * 3.0);
                boolean boX = false;
                boX = curRect.width < 2 || curRect.height < mat.rows() / 1.58;
                boolean baDdz = boX;
                boolean co0 = (curRect.width < 2) || (curRect.height < 4);//碎片小于2像素
                if (curRect.width > maxWidthUnit * MyApp.scale) {
                    co0 = true;//大图抹掉
                }
                mark1 = myY || baDdz || co0;
            } else {
                // Other services use the same bottom, fragment and width tests, but the
                // short-or-thin test applies only to boxes that start right of OLeft*scale. OLeft
                // is 80, or 115 for Child_Wl with a mode containing sp.
                boolean mark2 = curRect.y > mat.rows() / 1.2 && (curRect.width < MyApp.scale * 3.0 || curRect.height < MyApp.scale * 3.0);
                int OLeft = 80;
                if (serviceName.contains("Child_Wl") && (mode.contains("sp"))) {
                    OLeft = 115;
                }
                boolean mark3 = curRect.x > OLeft * MyApp.scale && (curRect.width < 2 || curRect.height < mat.rows() / 1.58);
                boolean mark4 = (curRect.width < 2) || (curRect.height < 4);//碎片小于2像素
                if (curRect.width > maxWidthUnit * MyApp.scale) {
                    mark4 = true;//大图抹掉
                }
                mark1 = mark2 || mark3 || mark4;
            }

            if (mark1 || mark0) {
                Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
                // The whitened copy replaces bitmap, so each later contour is painted on top of
                // the earlier ones.
                bitmap = whiteOutRect(curRect.x, curRect.y, curRect.width, curRect.height, mutableBitmap);//抹掉区域(白色)
            }
        }
        return bitmap;
    }

    /**
     * Same pipeline as recognizeWithDilate, but it always uses dilateSize and a size-relative
     * filter. An outline is whitened when it is under 4 wide, shorter than rows/3.5, shorter than
     * rows/2 in integer division while under 7 wide, or exactly full height. With 35 rows, heights
     * up to 9 always go, and heights up to 16 go when the width is under 7.
     */
    public String recognizeWithDilateAlt(Bitmap byteBmp, Bitmap cropped, String typeName, double edge) {
        long start = System.currentTimeMillis();

        if (byteBmp == null) return "";

        Mat mat = MatBitmapConverter.toMat(byteBmp);
        Mat dilated = mat.clone();

        cvUtil.jniImageCardDilate(dilated.getNativeObjAddr(), dilated.getNativeObjAddr(), dilateSize, edge);
        List<MatOfPoint> contours = new ArrayList<>();//创建边框链表数组容器
        Mat temp = new Mat();
        Imgproc.findContours(dilated, contours, temp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int position = 0;
        Bitmap newImg = cropped;

        for (MatOfPoint contour : contours) {
            position++;
            Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
            Imgproc.moments(contour);// 计算轮廓的矩
            Rect curRect = Imgproc.boundingRect(contours.get(position - 1));
            //已知curRect的边长
            boolean mark2 = (curRect.width < 4) || (curRect.height < dilated.rows() / 3.5);
            boolean mark3 = (curRect.height < dilated.rows() / 2) && (curRect.width < 7);
            boolean mark4 = (curRect.height == dilated.rows());
            if (mark2 || mark3 || mark4) {
                newImg = whiteOutRect(curRect.x, curRect.y, curRect.width, curRect.height, newImg);   //抹掉区域(白色)
            }
        }
        String cardString = recognizeText(newImg, typeName);
        return cardString;
    }

    // 先找右边界，再裁剪识别
    public String recognizeSpCard(Bitmap image, String typeName, int threshold, int dwX, int w, int dWidth, double edge, int cardType) {
        // Finds where the card row ends by scanning row 1 of a copy binarized at 130, keeps the
        // part left of that point, then cleans and recognizes it like recognizeCard. w is passed
        // to formatCardNumber as its width limit and dWidth as its mode.
        int xs;
        String cardString = "";
        int right;

        try {
            Bitmap cropped = image;
            Bitmap binary = imageFilter.binarize(image, 130);//二值化图像
            right = 1;
            // Starting at x=1, the scan stops at the first pixel that isColorMatch does not accept
            // as white within tolerance 5, then backs off 2 pixels. If no such pixel is found,
            // right stops at width-2. In a 400-pixel image whose first dark pixel is at x=350,
            // right is 348.
            while (true) {  // 从左至右识别
                if (right >= binary.getWidth()) {
                    right = 0;  //找不到右边界right=0
                    break;
                }
                if (!imageFilter.isColorMatch(whiteValue, binary.getPixel(right, 1), 5)) {
                    right -= 2;//调节滑块，采集结果right坐标点右边不含白色像素
                    break;
                }
                if (right > binary.getWidth() - 3) { // 接近最右侧时停止
                    break;
                }
                right++;
            }
            // Narrow results fall to the else branch and return an empty string; this includes a
            // dark pixel at x=1, which gives right -1.
            if ((right > 300) && (image.getHeight() > 20)) { // 右边界>300且高>20
                cropped = imageCropper.cropRect(image, 0, 0, right, image.getHeight());//抠出右边界左侧区域
                cropped = imageFilter.binarize(cropped, threshold);

                // These four services skip cleanContoursBorder. All others get its fragment
                // filter, which can also change maxWidthUnit.
                if (!(serviceName.contains("Child_SrDdzService") || serviceName.contains("Child_SkService") || serviceName.contains("Child_NbMkService")
                        || serviceName.contains("Child_FhMkService"))) {
                    cropped = cleanContoursBorder(cropped, typeName);//清除轮廓(干扰色)
                }

                if (cropped != null) {
                    String recognized;
                    if (cardType == 1) {
                        recognized = recognizeWithDilate(cropped, cropped, typeName, edge);
                    } else {
                        recognized = recognizeWithDilateAlt(cropped, cropped, typeName, edge);
                    }
                    recognized = recognized.replace(" ", "");
                    if (recognized.length() > 0) {
                        xs = imageFilter.calcSampleSize(cropped.getWidth(), dwX);
                        cardString = formatCardNumber(recognized, xs, w, dWidth, cardType);
                    }
                }
            } else {
                Logger.writeLog("Spwidth Err=" + right + "，ImgW=" + image.getWidth());
                Log.e("OCR", "right=" + right + "，ImgW=" + image.getWidth());
            }
            // Both bitmaps are recycled. When the crop was skipped, cropped is still the caller's
            // image, so that bitmap is recycled too.
            binary.recycle();
            cropped.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardString;
    }
}
