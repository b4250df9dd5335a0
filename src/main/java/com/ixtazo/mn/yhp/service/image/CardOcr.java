/*
 * Reads card-value text from small screenshot bitmaps by preparing them with OpenCV and passing
 * them to Tesseract. Each public entry point (recognizeCard, recognizeCardWithFlash,
 * recognizeOutCard, recognizeSpaceCard) crops and binarizes its input and can strip border
 * contours. It then hands the image to recognizeByContours or recognizeByDilation, which whiten
 * rejected contours and call recognizeText and recognizeWithTess. postProcessNumber then trims the
 * raw text to the expected card characters. The constructor must leave tessApi initialised, either
 * directly or when the asynchronous download finishes; until then recognition yields empty text.
 * serviceName picks per-service thresholds throughout, and cardWidthLimit is shared mutable state
 * that the border cleaners can lower.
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
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardOcr {
    /**
     * Horizontal dilation amount passed to the native dilation. recognizeByContours uses
     * dilateXSpecial instead for "Child_Gg" services when the flag contains "sp".
     */
    private final double dilateX = 2.0;
    private final double dilateXSpecial = 3.0;
    /**
     * Opaque-free RGB white, compared through isColorMatch with a small distance to find where
     * non-white content begins on a binarized scan row.
     */
    private final int whiteColor = 0xffffff;

    /**
     * Stays null if the traineddata file was missing at construction. It is then assigned later
     * from the download callback, once the matching language file arrives.
     */
    private TessBaseAPI tessApi;
    private boolean flag = false;

    private CardRecognizer imageHelper;
    private BitmapEdgeScanner cropHelper;
    private CopencvUtil cvUtil;
    /**
     * Used to stop services and start the error activity, and passed to the cache clearer during
     * downloads.
     */
    private Context context;

    private String language = "";
    private String tessDataDir;
    private String serviceName = "";

    /**
     * Contours wider than this value times MyApp.density are treated as noise. It is 80 by default
     * and 44 for the service names listed in the constructor. Any call to cleanBorders or
     * removeBorderContours with "out" sets it to 40, and that value stays for every later call on
     * this instance.
     */
    private int cardWidthLimit = 80;

    /**
     * Reads the service name from the context and checks for <language>.traineddata under
     * AppManager.commonDir/tessdata. Any exception here stops all services and opens the reinstall
     * error screen, so a failed construction is not silent.
     */
    public CardOcr(String languageData, Context ctx) {
        try {
            serviceName = ServiceStopper2.getContextSimpleName(ctx);
            context = ctx;
            cvUtil = new CopencvUtil();
            imageHelper = new CardRecognizer();
            cropHelper = new BitmapEdgeScanner();
            language = languageData;
            tessDataDir = AppManager.commonDir;
            File dir = new File(tessDataDir + "/tessdata");
            // When the data file is absent, the download runs asynchronously and tessApi is left
            // null. Recognition calls made before the download callback runs return empty strings.
            if (!checkFile(dir))
                downloadTessData();
            else {
                tessApi = new TessBaseAPI();
                tessApi.init(tessDataDir, language);
                // Page segmentation mode 7 makes Tesseract treat the whole image as a single text
                // line, which matches one row of cards.
                tessApi.setPageSegMode(7);
            }

            // These services get a narrower maximum contour width (44 instead of 80), so wide
            // blobs are discarded sooner.
            if (serviceName.equals("ChildSdDdzService") || serviceName.equals("ChildLzDdzService") || serviceName.equals("Child_JjDdzService")
                    || serviceName.equals("ChildHlDdzService") || serviceName.contains("ChildPdk") || serviceName.equals("ChildErDdzService"))
                cardWidthLimit = 44;
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错:" + e);
            e.printStackTrace();
            showReinstallError();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy with the given rectangle set to -1, which is opaque white;
     * the input bitmap is left unchanged. If copying throws, the catch logs the rectangle and null
     * is returned.
     */
    private Bitmap whiteOutRegion(int startX, int startY, int width, int height, Bitmap bitmap) {
        int col = 0;
        int row = 0;
        Bitmap newBitmap = null;
        try {
            newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            for (col = startX; col < startX + width; col++) {
                for (row = startY; row < startY + height; row++) {
                    // Pixels outside the bitmap are skipped, so callers may pass rectangles that
                    // run past an edge. For example, startX = width-1 with length width-1 changes
                    // only the last column.
                    if (row >= 0 && row < bitmap.getHeight() && col >= 0 && col < bitmap.getWidth())
                        newBitmap.setPixel(col, row, -1);
                }
            }
        } catch (Exception e) {
            Log.e("超出边界", bitmap.getHeight() + "," + bitmap.getWidth() + "-" + startX + "," + startY + "," + width + "," + height + "-" + e + "-" + col + "," + row);
        }

        return newBitmap;
    }

    /**
     * Goes through every configured download entry and fetches only those whose local file size
     * differs from entry.size, clearing the app cache first. Files ending in traineddata go to
     * commonDir/tessdata/ and all others go to commonDir. Errors are only logged, so tessApi can
     * remain null.
     */
    private void downloadTessData() {
        Log.e("TessCV", "tesscheck commons...");
        try {
            AppConfig appConfig = MyApp.gameRepository;
            Context mContext = context;
            int newVersion = appConfig.commonNum.intValue();
            for (final DownloadEntry entryServer : appConfig.downloadEntries) {
                String outFile;
                final String serverUrl = entryServer.url;
                String path = entryServer.fileName;
                File file = new File(path);
                String fileName = file.getName();
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                String localFileName = path;
                final String baseName = stripExtension(fileName);
                String targetDir = AppManager.commonDir + "/tessdata/";
                File dir = new File(targetDir);
                // mkdir creates only the final directory, so it does nothing if commonDir itself
                // is missing.
                if (!dir.exists()) dir.mkdir();
                if (extension.equals("traineddata")) {
                    outFile = AppManager.commonDir + "/tessdata/" + localFileName;
                } else {
                    outFile = AppManager.commonDir + "/" + localFileName;
                }

                if (FileUtils.isSizeChanged(outFile, entryServer.size)) {
                    CacheManager.clearAppCache(mContext);
                    if (!extension.equals("traineddata"))
                        targetDir = AppManager.commonDir;
                    com.zhy.http.okhttp.OkHttpUtils.get().url(serverUrl).build().execute(new com.zhy.http.okhttp.callback.FileCallBack(targetDir, localFileName) {
                        @Override
                        public void onError(okhttp3.Call e1, Exception e, int i) {
                            Logger.writeLog("tess-资源下载失败！" + e.toString());
                        }

                        @Override
                        public void onResponse(File file, int i) {
                            // Runs when a download completes. Only the file whose name without
                            // extension equals the configured language creates and initialises
                            // tessApi. Example: "abc.traineddata" triggers initialisation when
                            // language is "abc".
                            if (baseName.equals(language)) {
                                tessApi = new TessBaseAPI();
                                tessApi.init(tessDataDir, language);
                                tessApi.setPageSegMode(7);
                                Log.e("occ", "ocr init");
                            }
                        }
                    });
                }
            }
        } catch (Exception e2) {
            Logger.writeLog("tess-更新字体包出错：" + e2);
        }
    }

    /**
     * Creates the directory if needed. Returns true only when the directory exists and contains
     * <language>.traineddata; otherwise it logs and returns false.
     */
    private boolean checkFile(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs())
                Logger.writeLog("首页-资源库创建失败：" + dir);
        }
        if (!dir.exists())
            return false;
        String datafile = dir.toString() + "/" + language + ".traineddata";
        File file = new File(datafile);
        if (!file.exists()) {
            Log.e("TessCV", "找不到相关字体资源包" + datafile);
            Logger.writeLog("首-资源包" + language + "：不存在");
            return false;
        }
        Log.e("TessCV", "找到资源包");
        return true;
    }

    /**
     * Runs Tesseract, then removes spaces and '#' markers. Flags containing "Sp", "sp" or "fp"
     * return at that point. Otherwise, unless the service name contains SrDdz or srDdz, the text
     * is filtered and checked by RuleValidator. A null bitmap yields "".
     */
    private String recognizeText(Bitmap newBitmap, String flag1) {
        String thisResult = "";
        if (newBitmap == null)
            return thisResult;
        try {
            thisResult = recognizeWithTess(newBitmap, flag1);
            thisResult = thisResult.replaceAll(" ", "");
            thisResult = thisResult.replaceAll("$", "");
            thisResult = thisResult.replaceAll("#", "");
            if (flag1.contains("Sp") || flag1.contains("sp") || flag1.contains("fp")) {

            } else {
                if (!serviceName.contains("SrDdz") && !serviceName.contains("srDdz")) {
                    // Keeps only uppercase letters and digits 1-9, so a zero is dropped too.
                    // Example: "10J-Q" becomes "1JQ".
                    thisResult = thisResult.replaceAll("[^A-Z1-9]+", "");
                    thisResult = thisResult.replaceAll("$", "");
                    if (thisResult.length() > 0) {
                        // Services whose names contain Pdk/pdk or Ddz/ddz use the first rule and
                        // all others use the third. This is applied only when filtering left
                        // something.
                        thisResult = (serviceName.contains("Pdk") || serviceName.contains("pdk")) || (serviceName.contains("Ddz") || serviceName.contains("ddz")) ?
                                RuleValidator.validateFirstRule(thisResult) : RuleValidator.validateThirdRule(thisResult);
                    }
                }

                if (thisResult.length() > 0)
                    Logger.writeLog(flag1 + "-Tcr=" + thisResult + "，" + thisResult.length());

            }
        } catch (Exception e) {
            // A recognition failure re-checks the data file. If it has gone missing, services are
            // stopped and the reinstall screen is shown.
            e.printStackTrace();
            File dir = new File(tessDataDir + "/tessdata");
            if (!checkFile(dir)) showReinstallError();
        }

        return thisResult;
    }


    /**
     * Removes noise blobs before OCR. It converts the image to grayscale and inverts it so dark
     * glyphs become foreground for findContours, then whitens the bounding box of each outer
     * contour judged to be noise. It returns the input bitmap itself when nothing is removed, and
     * null for null input.
     */
    public Bitmap cleanBorders(Bitmap bitmap, String str) {
        int oldJCount = 0;
        Bitmap newBitmap;
        if (bitmap == null) return null;
        org.opencv.core.Mat bmpMat = MatBitmapConverter.toMat(bitmap).clone();
        Imgproc.cvtColor(bmpMat, bmpMat, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(bmpMat, bmpMat);
        newBitmap = bitmap;
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();
        Imgproc.findContours(bmpMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // Passing "out" lowers the shared width limit to 40 for this and every later call on this
        // instance.
        if (str.equals("out"))
            cardWidthLimit = 40;

        for (MatOfPoint cnt : contours) {
            oldJCount++;
            Imgproc.moments(cnt);

            // Same contour as cnt, fetched by index.
            Rect rect = Imgproc.boundingRect(contours.get(oldJCount - 1));
            // Removes blobs that touch the right edge while starting in the top 3 rows, and any
            // blob as tall as the image.
            boolean isRight = (rect.x + rect.width == newBitmap.getWidth()) && (rect.y < 3);
            isRight = (rect.height == newBitmap.getHeight()) || isRight;
            // Removes blobs touching the bottom edge that are thin or short. With density 2, that
            // means narrower than 16 px or shorter than 10 px.
            boolean isBottom = (rect.y + rect.height == bmpMat.rows()) && ((rect.width < (8.0 * MyApp.density) || rect.height < (5.0 * MyApp.density)));
            // Removes blobs that start right of 80*density and are shorter than rows/1.6. For 48
            // rows, that is blobs shorter than 30 px.
            boolean isMiddle = (rect.x > 80 * MyApp.density) && (rect.height < bmpMat.rows() / 1.6);
            boolean isMidSmall = (rect.width < 2.0) || rect.height < 4;
            isMidSmall = isMidSmall || rect.width > cardWidthLimit * MyApp.density;
            isBottom = isBottom || isMiddle || isMidSmall;
            // Despite the name, this tests blobs starting in the bottom sixth (y > rows/1.2) that
            // are under 3*density in either dimension.
            boolean isTopRight = (rect.y > bmpMat.rows() / 1.2) && ((rect.width < 3.0 * MyApp.density) || (rect.height < 3.0 * MyApp.density));
            isBottom = isBottom || isTopRight;
            boolean isTopLeft = false;
            // Two services add a height cut-off, removing any blob shorter than a quarter (or
            // rows/4.5) of the image.
            if (serviceName.contains("child_QqHlddzService")) {
                isTopLeft = rect.height < (bmpMat.rows() / 4);
            } else if (serviceName.contains("ChildWxhl")) {
                isTopLeft = rect.height < (bmpMat.rows() / 4.5);
            }

            if (isBottom || isRight || isTopLeft) {
                // Each removal works on a fresh copy, so the caller's bitmap is never painted.
                newBitmap = newBitmap.copy(newBitmap.getConfig(), true);
                newBitmap = whiteOutRegion(rect.x, rect.y, rect.width, rect.height, newBitmap);
            }
        }
        return newBitmap;
    }

    /**
     * Dilates a clone of newBitmap with the native call so nearby strokes merge into one contour
     * per card. It finds outer contours on the dilated clone, whitens the boxes of rejected ones
     * in bitmap2, and OCRs bitmap2. Callers pass the same bitmap for both arguments.
     */
    public String recognizeByContours(Bitmap newBitmap, Bitmap bitmap2, String flag, double startAngle) {
        long timeStamp = System.currentTimeMillis();

        if (newBitmap == null) return "";
        org.opencv.core.Mat bmpMat = MatBitmapConverter.toMat(newBitmap);
        org.opencv.core.Mat cloneBmpMat = bmpMat.clone();
        int k = 0;

        if (serviceName.contains("Child_Gg") && flag.contains("sp")) {
            cvUtil.jniImageCardDilate(cloneBmpMat.getNativeObjAddr(), cloneBmpMat.getNativeObjAddr(), dilateXSpecial, startAngle);
        } else {
            cvUtil.jniImageCardDilate(cloneBmpMat.getNativeObjAddr(), cloneBmpMat.getNativeObjAddr(), dilateX, startAngle);
        }
        List<org.opencv.core.MatOfPoint> contours = new ArrayList<org.opencv.core.MatOfPoint>();
        org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();
        Imgproc.findContours(cloneBmpMat,
                contours,
                hierarchy,
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap newBitmap2 = bitmap2;
        for (org.opencv.core.MatOfPoint cnt : contours) {
            k++;
            Imgproc.drawContours(bmpMat, contours, -1, new Scalar(0, 255, 0), 1);
            boolean isRemoved = false;
            Moments mr = Imgproc.moments(cnt);
            // Vertical centroid, m01/m00. For a zero-area contour both are 0, so the result is
            // NaN, which casts to 0 and fails the rows/4 test below.
            int ratio = (int) (mr.m01 / mr.m00);
            Rect rect = Imgproc.boundingRect(contours.get(k - 1));
            // With "sp", blobs are dropped if narrower than 13, shorter than 7, full height, or
            // wider than a sixth of the image. For Child_Gg, blobs starting below rows/2.3 are
            // dropped as well.
            if (flag.equals("sp")) {
                isRemoved = (rect.width < 13) || (rect.height < 7) || (rect.height == cloneBmpMat.rows());
                isRemoved = isRemoved || (rect.width > cloneBmpMat.cols() / 6);
                boolean isLow = rect.y > cloneBmpMat.rows() / 2.3;
                if (serviceName.contains("Child_Gg")) {
                    isRemoved = isRemoved || isLow;
                }
            } else {
                isRemoved = (rect.width < 7) || (rect.height < 7) || (rect.height == cloneBmpMat.rows());
                // && binds tighter than ||, so a blob is kept only if it starts above the middle
                // row or the image is 12-14 columns wide. Example: rows 40, y 25 and cols 100
                // means the blob is removed.
                boolean isPercent = !(rect.y < cloneBmpMat.rows() / 2 || cloneBmpMat.cols() >= 12 && cloneBmpMat.cols() <= 14);
                isRemoved = isRemoved || isPercent;
                // Also drops blobs whose centroid sits in the top quarter. With 40 rows, a
                // centroid y of 8 is below 10, so the blob is removed.
                isPercent = ratio < (cloneBmpMat.rows() / 4);
                isRemoved = isRemoved || isPercent;
            }

            if (isRemoved) {
                newBitmap2 = whiteOutRegion(rect.x, rect.y, rect.width, rect.height, newBitmap2);
            }
        }

        String imageText = "";

        String ret = recognizeText(newBitmap2, flag);
        imageText = ret;
        return imageText;
    }


    /**
     * Requires both dimensions above 14 px. It binarizes with the given threshold and applies
     * service-specific border cleaning, then runs the pipeline selected by mode. The text is
     * shortened by postProcessNumber, using a length bound that calcSampleSize derives from width
     * and ratioVal. The nType argument is not used here; 0 or 1 is passed instead. Any exception
     * yields "".
     */
    public String recognizeCard(Bitmap bitmap, String flag, int threshold, int ratioVal, int cardLength, int nType, double startAngle, int mode) {

        String imageText = "";
        try {
            Bitmap newBitmap;
            int wo = bitmap.getWidth();
            if (wo > 14 && bitmap.getHeight() > 14) {
                newBitmap = imageHelper.binarize(bitmap, threshold);
                boolean b_Jj = serviceName.contains("Child_JjDdzService") || serviceName.contains("ChildHlDdzService") || serviceName.contains("ChildSdDdzService") || serviceName.contains("Child_LzDdzqService");
                if (serviceName.contains("Child_Wl")) {
                    // Because of clipping, only the last column is whitened. For a width of 100,
                    // columns 99 to 197 are requested but only 99 exists.
                    newBitmap = whiteOutRegion(newBitmap.getWidth() - 1, 0, newBitmap.getWidth() - 1, newBitmap.getHeight(), newBitmap);
                }

                if (b_Jj) {
                    newBitmap = cleanBorders(newBitmap, "out");
                } else if (serviceName.contains("ChildWxhl") || serviceName.contains("child_QqHlddzService")) {
                    newBitmap = cleanBorders(newBitmap, "out");
                } else if (newBitmap.getWidth() > 80 * MyApp.density && !serviceName.contains("Child_SrDdzService")
                        && !serviceName.contains("Child_SkService")
                        && !serviceName.contains("Child_NbMkService")
                        && !serviceName.contains("Child_FhMkService")) {
                    newBitmap = removeBorderContours(newBitmap, flag);
                }

                if (newBitmap != null) {
                    // mode picks the pipeline and how many top rows are whitened first. mode 1
                    // whitens 3 rows, 4 whitens 3, 15 whitens 1, 3 whitens none, and all others
                    // whiten 2. 1, 3, 4 and 15 use contour filtering; all others use dilation
                    // filtering. Except for mode 4, the last column is left untouched.
                    String ret;
                    if (mode == 1) {
                        newBitmap = whiteOutRegion(0, 0, newBitmap.getWidth() - 1, 3, newBitmap);
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else if (mode == 3) {
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else if (mode == 4) {
                        newBitmap = whiteOutRegion(0, 0, newBitmap.getWidth(), 3, newBitmap);
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else if (mode == 15) {
                        newBitmap = whiteOutRegion(0, 0, newBitmap.getWidth() - 1, 1, newBitmap);
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else {
                        newBitmap = whiteOutRegion(0, 0, newBitmap.getWidth() - 1, 2, newBitmap);
                        ret = recognizeByDilation(newBitmap, newBitmap, flag, startAngle);
                    }

                    imageText = ret.replace(" ", "");
                    if (imageText.length() > 0) {
                        int scale = 0;
                        scale = newBitmap.getWidth();
                        scale = imageHelper.calcSampleSize(scale, ratioVal);

                        if (serviceName.equals("Child_WxJjDdzService")) {
                            // Integer division: when the width is less than twice ratioVal, the
                            // bound is forced to 1 with nType 1. For example, width 50 and
                            // ratioVal 30 give 1, so the result is cut to 1 character.
                            if (newBitmap.getWidth() / ratioVal <= 1) {
                                imageText = postProcessNumber(imageText, 1, cardLength, 1, mode);
                            } else {
                                imageText = postProcessNumber(imageText, scale, cardLength, 0, mode);
                            }
                        } else {
                            imageText = postProcessNumber(imageText, scale, cardLength, 0, mode);
                        }
                    }
                }
            } else {
                Log.e("OCR", "right=" + wo + "，w=" + bitmap.getWidth() + "，h=" + bitmap.getHeight());
                newBitmap = bitmap;
            }
            // In the too-small branch newBitmap is the caller's bitmap, so that bitmap is recycled
            // here and must not be used afterwards.
            newBitmap.recycle();
            newBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageText;
    }


    /**
     * The first scan is done only when the width exceeds minWidth. It crops between pixels
     * on row 1 that are close to the reference colour (distance 25). The start scan backs off 2 px
     * from the first match.
     */
    public String recognizeCardWithFlash(Bitmap bitmap, String flag, int threshold, int ratioVal, int cardLength, int nType, double startAngle, int mode, int minWidth) {

        String imageText = "";
        try {
            Bitmap newBitmap;
            int wo = bitmap.getWidth();
            if (wo > minWidth) {
                int maxDistance = 25;
                int scanRow = 1;
                int endX = 0;
                // The test i > width-3 already holds at i = width-1, so this loop stops on its
                // first pass with endX = width-1 whatever the colour.
                for (int i = bitmap.getWidth() - 1; i > 0; i--) {
                    int color = bitmap.getPixel(i, scanRow);
                    if (imageHelper.isColorMatch(15000804, color, maxDistance) || i > bitmap.getWidth() - 3) {
                        endX = i;
                        break;
                    }
                }
                int startX = 0;
                // Finds the first pixel from x = 1 that matches the reference colour and starts 2
                // px before it, which gives -1 for a match at x = 1. If none matches, startX
                // becomes width-1.
                for (int i = 1; i < bitmap.getWidth(); i++) {
                    int color = bitmap.getPixel(i, scanRow);
                    if (imageHelper.isColorMatch(15000804, color, maxDistance)) {
                        startX = i - 2;
                        break;
                    }
                    if (i > bitmap.getWidth() - 2) {
                        startX = i;
                        break;
                    }
                }
                Log.e("检测闪电手牌", "L=" + startX + ",R=" + endX);
                if (startX > 0 || (endX > 0 && endX != bitmap.getWidth() && endX > startX)) {
                    newBitmap = cropHelper.cropRect(bitmap, startX, 0, endX, bitmap.getHeight());
                } else {
                    newBitmap = bitmap;
                }
            } else {
                newBitmap = bitmap;
            }

            // A second scan on a copy binarized at 140 finds where text ends on row 1. endX is 2
            // px before the first non-white pixel, or near the right edge if the row is all white.
            Bitmap newBitmapTemp = imageHelper.binarize(newBitmap, 140);
            int maxDistance = 5;
            int scanRow = 1;
            int endX = 0;
            for (int i = scanRow; i < newBitmapTemp.getWidth(); i++) {
                int color = newBitmapTemp.getPixel(i, scanRow);
                if (!imageHelper.isColorMatch(whiteColor, color, maxDistance)) {
                    endX = i - 2;
                    break;
                }
                if (i > newBitmapTemp.getWidth() - 3) {
                    endX = i;
                    break;
                }
            }
            // Only strips wider than 300 px and taller than 20 px are read; anything else is
            // logged and yields "".
            if (endX > 300 && newBitmap.getHeight() > 20) {
                newBitmap = cropHelper.cropRect(newBitmap, 0, 0, endX, newBitmap.getHeight());
                newBitmap = imageHelper.binarize(newBitmap, threshold);
                if (!serviceName.contains("Child_SrDdzService")
                        && !serviceName.contains("Child_SkService")
                        && !serviceName.contains("Child_NbMkService")
                        && !serviceName.contains("Child_FhMkService")) {
                    newBitmap = removeBorderContours(newBitmap, flag);
                }
                if (newBitmap != null) {
                    String ret;
                    if (mode == 1) {
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else {
                        ret = recognizeByDilation(newBitmap, newBitmap, flag, startAngle);
                    }

                    imageText = ret.replace(" ", "");
                    if (imageText.length() > 0) {
                        int scale = newBitmap.getWidth();
                        scale = imageHelper.calcSampleSize(scale, ratioVal);
                        // Unlike recognizeCard, the caller's nType is passed through here.
                        imageText = postProcessNumber(imageText, scale, cardLength, nType, mode);
                    }
                }
            } else {
                Logger.writeLog("sp-errw=" + newBitmap.getWidth() + ",right=" + endX);
            }

            // Both the temporary and the working bitmap are recycled. When no crop happened,
            // newBitmap is the caller's bitmap.
            newBitmapTemp.recycle();
            newBitmapTemp = null;

            newBitmap.recycle();
            newBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageText;
    }

    /**
     * Returns the text before the last '.', such as "abc" for "abc.traineddata". Null, empty or
     * dot-less names are returned unchanged.
     */
    public String stripExtension(String fullName) {
        if (fullName != null && fullName.length() > 0) {
            int lastIndex = fullName.lastIndexOf('.');
            if (lastIndex > -1 && lastIndex < fullName.length()) {
                return fullName.substring(0, lastIndex);
            }
        }
        return fullName;
    }

    /**
     * Normalises OCR text to card symbols and bounds its length. It returns the mapped text
     * untouched when the service name contains Gj/gj, when scale is 0 or less, or when nothing is
     * left after filtering.
     */
    public String postProcessNumber(String s, int scale, int cardLength, int nType, int mode) {
        String orginalS = "";
        String sNum = "";
        boolean flag = false;
        try {
            // Maps J to B, Q to C and K to D, so face cards are represented by single letters from
            // the kept set.
            sNum = s.replace("J", "B");
            sNum = sNum.replace("Q", "C");
            sNum = sNum.replace("K", "D");
            // Each run of characters outside the kept set, including newlines, becomes one space,
            // and trim removes spaces at the ends.
            sNum = sNum.replaceAll("[^ABCDEJKQFRTYP1-9]+", " ");
            sNum = sNum.trim();
            if (!serviceName.contains("Gj") && !serviceName.contains("gj") && scale > 0 && sNum.length() > 0) {
                if (mode == 1)
                    sNum = imageHelper.parseCardText(sNum, scale);

                flag = false;
                // nType sets how far the text may exceed scale before it is cut: 0 allows 10
                // extra, 1 none, 2 one, 3 two and 4 three. Any other nType never cuts. Example:
                // scale 8 with nType 2 cuts a 10-character string to 8.
                if (nType == 0) {
                    flag = sNum.length() > scale + 10;
                } else if (nType == 1)
                    flag = sNum.length() > scale;
                else if (nType == 2)
                    flag = (sNum.length() > scale + 1);
                else if (nType == 3)
                    flag = (sNum.length() > scale + 2);
                else if (nType == 4)
                    flag = (sNum.length() > scale + 3);

                if (flag)
                    sNum = sNum.substring(0, scale);

                // Text longer than cardLength is cut to cardLength-1 characters, so cardLength 5
                // turns "ABCDEF" into "ABCD". With cardLength 0 the substring throws and the catch
                // returns the text as it was at that point.
                if (sNum.length() > cardLength) {
                    sNum = sNum.substring(0, cardLength - 1);
                }

                // A multi-line result containing both B and C, or "JQ", collapses to the single
                // symbol "E".
                if (sNum.contains("\n") && ((sNum.contains("B") && sNum.contains("C")) || sNum.contains("JQ"))) {
                    sNum = "E";
                }
                orginalS = s;
                if (!orginalS.equals(sNum) || sNum.contains("\n") || sNum.contains(" ")) {
                    Log.e("牌值识别处理3", "处理前：" + orginalS + "处理后：" + sNum + ",长度=" + s.length() + ",cardCut=" + flag + ",cardNum=" + scale);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sNum;
    }

    /**
     * Stops every service and opens ErrorActivity with a reinstall message. FLAG_ACTIVITY_NEW_TASK
     * is required because the context may not be an Activity.
     */
    public void showReinstallError() {
        ServiceStopper2.stopAllServices(context);
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("tips", "缺少标识！请卸载重装或联系客服");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same contour-whitening approach as cleanBorders, but with separate rules for Pdk services
     * and for all others. It returns the input itself when nothing is removed, and null for null
     * input.
     */
    public Bitmap removeBorderContours(Bitmap bitmap, String str) {

        int oldJCount = 0;
        Bitmap newBitmap;
        if (bitmap == null) return null;
        org.opencv.core.Mat bmpMat = MatBitmapConverter.toMat(bitmap).clone();
        Imgproc.cvtColor(bmpMat, bmpMat, Imgproc.COLOR_BGR2GRAY);
        Core.bitwise_not(bmpMat, bmpMat);
        newBitmap = bitmap;
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();
        Imgproc.findContours(bmpMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Callers in this class pass their recognition flag, so the shared limit drops to 40 only
        // when that flag is "out".
        if (str.equals("out"))
            cardWidthLimit = 40;

        for (MatOfPoint cnt : contours) {
            oldJCount++;
            Imgproc.moments(cnt);
            Rect rect = Imgproc.boundingRect(contours.get(oldJCount - 1));

            boolean isRight = (rect.x + rect.width == newBitmap.getWidth()) && (rect.y < 3);
            isRight =  (rect.height == newBitmap.getHeight())||isRight;
            boolean isBottom;
            if (serviceName.contains("pdk") || serviceName.contains("Pdk")) {
                // For Pdk services, every blob shorter than rows/1.58 is removed wherever it lies.
                // For 60 rows, that means anything under about 38 px, along with tiny blobs and
                // those wider than cardWidthLimit*density.
                isBottom = (rect.y > bmpMat.rows() / 1.2) && ((rect.width < 3.0 * MyApp.density) || (rect.height < 3.0 * MyApp.density));
                boolean isMiddle = ((rect.width < 2) || (rect.height < bmpMat.rows() / 1.58));
                boolean isMidSmall = rect.width < 2.0 || rect.height < 4;

                isMidSmall = isMidSmall || rect.width > cardWidthLimit * MyApp.density;
                isBottom = isBottom || isMiddle || isMidSmall;
            } else {
                // For other services the short-blob rule applies only right of 80*density, widened
                // to 115*density for Child_Wl with an "sp" flag.
                int rightLimit=80;
                if (serviceName.contains("Child_Wl")&&str.contains("sp")){
                    rightLimit=rightLimit+35;
                }
                boolean isMiddle = (rect.x > rightLimit * MyApp.density) && ((rect.width < 2) || (rect.height < bmpMat.rows() / 1.58));

                boolean isMidSmall = rect.width < 2.0 || rect.height < 4;
                isBottom = isMiddle || isMidSmall;
                boolean isTopRight = (rect.y > bmpMat.rows() / 1.2) && ((rect.width < 3.0 * MyApp.density) || (rect.height < 3.0 * MyApp.density));
                isBottom = isBottom || isTopRight;
                isMidSmall = rect.width > cardWidthLimit * MyApp.density;
                isBottom = isBottom || isMidSmall;
            }

            boolean isTopLeft = false;
            // ChildWxhl also removes surviving blobs that start in the bottom sixth and reach the
            // bottom edge.
            if (!isBottom && serviceName.contains("ChildWxhl")) {
                isTopLeft = rect.y > (bmpMat.rows() / 1.2) && (rect.y + rect.height == bmpMat.rows());
            }

            if (isBottom || isRight || isTopLeft) {
                newBitmap = newBitmap.copy(newBitmap.getConfig(), true);
                newBitmap = whiteOutRegion(rect.x, rect.y, rect.width, rect.height, newBitmap);
            }
        }
        return newBitmap;
    }

    /**
     * Dilates a clone with dilateX for every service, finds outer contours and whitens rejected
     * ones in bitmap2 before OCR. A blob is rejected if it is narrower than 4 or shorter than
     * rows/3.5, narrow (under 7) and under half height, or full height.
     */
    public String recognizeByDilation(Bitmap newBitmap, Bitmap bitmap2, String flag, double startAngle) {
        long timeStamp = System.currentTimeMillis();

        if (newBitmap == null) return "";
        org.opencv.core.Mat bmpMat = MatBitmapConverter.toMat(newBitmap);
        org.opencv.core.Mat cloneBmpMat = bmpMat.clone();
        int k = 0;

        cvUtil.jniImageCardDilate(cloneBmpMat.getNativeObjAddr(), cloneBmpMat.getNativeObjAddr(), dilateX, startAngle);
        List<org.opencv.core.MatOfPoint> contours = new ArrayList<org.opencv.core.MatOfPoint>();
        org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();
        Imgproc.findContours(cloneBmpMat,
                contours,
                hierarchy,
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Bitmap newBitmap2 = bitmap2;
        for (org.opencv.core.MatOfPoint cnt : contours) {
            k++;
            Imgproc.drawContours(bmpMat, contours, -1, new Scalar(0, 255, 0), 1);
            boolean isRemoved = false;
            Moments mr = Imgproc.moments(cnt);
            double mrH = mr.m01;
            double mrW = mr.m00;
            Rect rect = Imgproc.boundingRect(contours.get(k - 1));

            boolean isDessert = false;
            // Example with 35 rows: the cut-off is 10, so a 9 px tall blob is removed. A 15 px
            // blob that is 5 px wide is also removed because 15 < 17 and 5 < 7.
            boolean isMiddle = (rect.width < 4) || (rect.height < (cloneBmpMat.rows() / 3.5));
            isDessert = (rect.height < (cloneBmpMat.rows() / 2) && (rect.width < 7));
            isDessert = isDessert || rect.height == cloneBmpMat.rows();
            isRemoved = isMiddle || isDessert;
            if (isRemoved) {
                newBitmap2 = whiteOutRegion(rect.x, rect.y, rect.width, rect.height, newBitmap2);
            }
        }

        String imageText = recognizeText(newBitmap2, flag);
        return imageText;
    }

    /**
     * Reads a row of cards whose right end is found on the bottom pixel row. Recognition runs only
     * when the crop point lies within the last 9 columns or no background pixel is found, and the
     * height exceeds 14.
     */
    public String recognizeOutCard(Bitmap bitmap, String flag, int threshold, int ratioVal, int cardLength, int nType, double startAngle, int mode) {
        String imageText = "";
        int thisX = 1;
        int backgroundColor = 3370773;
        int color;
        Bitmap newBitmap = bitmap;
        try {
            int maxDistance = 16;
            int right = bitmap.getWidth();
            // Images no wider than three times ratioVal skip the scan and keep their full width,
            // which always passes the check below.
            if (right > ratioVal * 3) {
                right = 0;
                for (int w = thisX; w < bitmap.getWidth(); w++) {
                    color = bitmap.getPixel(w, bitmap.getHeight() - 1);
                    // Example for width 200: a match at w = 195 gives right = 193 > 190, so the
                    // image is read. A match at w = 150 gives 148, so it is skipped and logged.
                    if (imageHelper.isColorMatch(backgroundColor, color, maxDistance)) {
                        right = w - 2;
                        break;
                    }
                    if (w > bitmap.getWidth() - 3) {
                        right = w;
                        break;
                    }
                }
            }

            if (right > bitmap.getWidth() - 10 && bitmap.getHeight() > 14) {
                newBitmap = cropHelper.cropRect(bitmap, 0, 0, right, bitmap.getHeight());
                newBitmap = imageHelper.binarize(newBitmap, threshold);
                String ret;
                if (mode == 1) {
                    ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                } else {
                    ret = recognizeByDilation(newBitmap, newBitmap, flag, startAngle);
                }

                imageText = ret.replace(" ", "");
                if (imageText.length() > 0) {
                    int maxLen = newBitmap.getWidth();
                    maxLen = imageHelper.calcSampleSize(maxLen, ratioVal);
                    imageText = postProcessNumber(imageText, maxLen, cardLength, nType, mode);
                }
            } else {
                Log.e("OCR-out", "right=" + right + "，ImgW=" + bitmap.getWidth() + "," + threshold);
            }
            // In the skipped branch newBitmap is the caller's bitmap, which is recycled here.
            newBitmap.recycle();
            newBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageText;
    }

    /**
     * Gets the whole-line text with spaces and newlines removed. At mean confidence 80 or higher
     * the text is accepted as is. Otherwise low-confidence symbols are marked with '#' and removed
     * at the end.
     */
    public String recognizeWithTess(Bitmap src, String flag) {
        if (src == null) return "";
        String imageText = "";
        try {
            if (tessApi != null) {
                tessApi.setImage(src);
                String t = tessApi.getUTF8Text();
                t = t.trim();
                t = t.replaceAll("\n", "");
                t = t.replaceAll(" ", "");
                if (t.length() > 0) {
                    int conf = tessApi.meanConfidence();
                    // A single character below confidence 50 is accepted only if it is "E" and
                    // confidence is above 20; otherwise the result is empty.
                    if (conf < 80) {
                        String info = "A识别结果：" + t + ",个数" + t.length() + "," + conf + "," + Arrays.toString(tessApi.wordConfidences());
                        Logger.writeLogRaw(info);
                        Log.e("", "" + info);
                        if (t.length() < 2 && conf < 50) {
                            if (conf > 20 && t.equals("E")) {
                                imageText = t;
                            }
                        } else {
                            // Level 4 is Tesseract's symbol level, so each iteration checks one
                            // character, and i is meant to match that character's index in t.
                            ResultIterator ri = tessApi.getResultIterator();
                            List<Integer> wrongNum = new ArrayList<Integer>();
                            float confi = 0;
                            int i = 0;
                            ri.begin();
                            do {
                                confi = ri.confidence(4);
                                String text = ri.getUTF8Text(4);
                                // Below 40 every symbol except "E" is dropped. Between 40 and 69 a
                                // symbol is dropped if its confidence is under 56, its box is
                                // narrower than 5 px, or it is shorter than the image height/1.8.
                                if (confi < 40) {
                                    if (!text.equals("E"))
                                        wrongNum.add(i);
                                } else if (confi < 70) {
                                    int[] info2 = ri.getBoundingBox(4);
                                    int left = info2[0];
                                    int top = info2[1];
                                    int width = info2[2] - info2[0];
                                    int height = info2[3] - info2[1];
                                    if (confi < 56 || width < 5 || height < src.getHeight() / 1.8) {
                                        wrongNum.add(i);
                                    }
                                    Log.e("D可信-" + i, text + "，比例=" + confi + "，坐标（" + left + "," + top + "," + width + "," + height + "）");
                                }
                                i++;
                            } while (ri.next(4));
                            ri.delete();
                            if (wrongNum.size() > 0) {
                                // low-confidence positions are masked and stripped below
                                StringBuilder buf = new StringBuilder(t);
                                // Example: t = "ABC" with symbol 1 marked becomes "A#C", and the
                                // final '#' removal gives "AC".
                                for (int j = 0; j < wrongNum.size(); j++) {
                                    buf.replace(wrongNum.get(j), wrongNum.get(j) + 1, "#");
                                }
                                imageText = buf.toString();
                            } else {
                                imageText = t;
                            }
                        }
                    } else {
                        imageText = t;
                    }
                }
                if (!imageText.equals(t)) {
                    Log.e("A可信度8-", "res=" + imageText + ",txt=" + t);
                }
            }
            // When tessApi is null this call throws, and the catch makes the method return an
            // empty string.
            tessApi.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageText = imageText.replaceAll("#", "");
        imageText = imageText.trim();
        return imageText;
    }

    /**
     * Finds the right end of the card strip on row 1 of a copy binarized at 130, then processes it
     * as recognizeCardWithFlash does after its crop. It requires a strip wider than 300 px and
     * taller than 20 px; otherwise it logs and returns "".
     */
    public String recognizeSpaceCard(Bitmap bitmap, String flag, int threshold, int ratioVal, int cardLength, int nType, double startAngle, int mode) {
        String imageText = "";
        try {
            Bitmap newBitmap = bitmap;
            Bitmap newBitmapTemp = imageHelper.binarize(bitmap, 130);
            int maxDistance = 5;
            int scanRow = 1;
            int right = 0;
            // The scan starts at x = scanRow, which is 1. Example: the first dark pixel at x = 420
            // gives right = 418.
            for (int w = scanRow; w < newBitmapTemp.getWidth(); w++) {
                int color = newBitmapTemp.getPixel(w, scanRow);
                if (!imageHelper.isColorMatch(whiteColor, color, maxDistance)) {
                    right = w - 2;
                    break;
                }
                if (w > newBitmapTemp.getWidth() - 3) {
                    right = w;
                    break;
                }
            }
            if (right > 300 && bitmap.getHeight() > 20) {
                newBitmap = cropHelper.cropRect(bitmap, 0, 0, right, bitmap.getHeight());
                newBitmap = imageHelper.binarize(newBitmap, threshold);
                if (!serviceName.contains("Child_SrDdzService")
                        && !serviceName.contains("Child_SkService")
                        && !serviceName.contains("Child_NbMkService")
                        && !serviceName.contains("Child_FhMkService")) {
                    newBitmap = removeBorderContours(newBitmap, flag);
                }
                if (newBitmap != null) {
                    String ret;
                    if (mode == 1) {
                        ret = recognizeByContours(newBitmap, newBitmap, flag, startAngle);
                    } else {
                        ret = recognizeByDilation(newBitmap, newBitmap, flag, startAngle);
                    }
                    imageText = ret.replace(" ", "");
                    if (imageText.length() > 0) {
                        int scale = 0;
                        scale = newBitmap.getWidth();
                        scale = imageHelper.calcSampleSize(scale, ratioVal);
                        imageText = postProcessNumber(imageText, scale, cardLength, nType, mode);
                    }
                }
            } else {
                Logger.writeLog("Spwidth Err=" + right + "，ImgW=" + bitmap.getWidth());
                Log.e("OCR", "right=" + right + "，ImgW=" + bitmap.getWidth());
            }
            newBitmapTemp.recycle();
            newBitmapTemp = null;
            // In the rejected branch newBitmap is the caller's bitmap, so the caller's bitmap is
            // recycled too.
            newBitmap.recycle();
            newBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageText;
    }
}
