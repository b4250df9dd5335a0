/*
 * Reads text from bitmaps with Tesseract after cleaning them up with OpenCV. recognizeCard is the
 * entry point. It loads size bounds for the region type, binarizes the bitmap, blanks contours
 * whose boxes fall outside those bounds, runs single-line OCR and reduces the text to card letters
 * and digits. The engine is created in the constructor when the language data is already on disk,
 * or later in a download callback from updateTessData; until then tessApi is null. Region bounds
 * are cached in fields on first use and shared by later calls.
 */
package com.ixtazo.mn.jpq.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class TessRecognizer {
    private BitmapProcessor bitmapUtil;
    private CvImageProcessor cvUtil;
    private CopencvUtil jniUtil;
    private Context appContext;

    private TessBaseAPI tessApi;

    private String language = "";
    private String dataPath;
    private String appId = "";
    /**
     * Bounds for types containing sp, read once from MyApp.sensorValuesS times scale; a zero
     * spMinX means they have not been loaded yet.
     */
    private float spMinX = 0;
    private float spMinY = 0;
    private float spMaxX = 0;
    private float spMaxY = 0;

    /**
     * Bounds for every other type, read from MyApp.sensorValuesT times scale; a zero outMinX means
     * they have not been loaded yet.
     */
    private float outMinX = 0;
    private float outMinY = 0;
    private float outMaxX = 0;
    private float outMaxY = 0;
    /**
     * scale is assigned only when the sp bounds load. cardLength is recomputed on every
     * loadRegionBounds call and later serves as the divisor in computeSampleSize.
     */
    private float scale = 0;
    private int cardLength = 0;

    public TessRecognizer(String lang, Context context) {
        try {
            bitmapUtil = new BitmapProcessor();
            cvUtil = new CvImageProcessor();
            appId = ServiceStopper2.getContextSimpleName(context);
            appContext = context;
            jniUtil = new CopencvUtil();
            language = lang;

            dataPath = AppManager.commonDir;
            File tessFile = new File(dataPath + "/tessdata");
            // When the data file is missing, updateTessData downloads it asynchronously and
            // creates the engine in its callback. OCR attempted before that callback runs has no
            // engine.
            if (!checkFile(tessFile)) {
                updateTessData();
            } else {
                tessApi = new TessBaseAPI();
                tessApi.init(dataPath, language);
                // Mode 7 makes Tesseract treat the whole image as one line of text.
                tessApi.setPageSegMode(7);
            }
            Logger.writeLog("tess init 0");
        } catch (Exception e) {
            Log.e("TessCV", "tess 初始化出错:" + e);
            Logger.writeLog("tess-ERR:" + e);
        }
    }

    /**
     * Sets the image, reads the UTF-8 text and clears the engine so the next image starts fresh,
     * then removes spaces. A null bitmap yields an empty string, and type is not used.
     */
    private String ocrBitmap(Bitmap bmpPic, String type) {
        String result = "";
        if (null != bmpPic) {
            tessApi.setImage(bmpPic);
            result = tessApi.getUTF8Text();
            tessApi.clear();
            result = result.replaceAll(" ", "");
        }
        return result;
    }

    /**
     * For each download entry, a file ending in traineddata is checked under tessdata and any
     * other file under the common directory. When FileUtils.isSizeChanged reports a mismatch with
     * the expected size, the app cache is cleared and the file is fetched asynchronously into that
     * directory. A new engine is built only when the fetched file's base name equals the language.
     * Failures are logged and not rethrown.
     */
    private void updateTessData() {
        Log.e("TessCV", "tesscheck commons...");
        try {
            AppConfig rcs = MyApp.gameRepository;
            Context context = appContext;
            int appSelected = rcs.commonNum.intValue();
            for (DownloadEntry resEntry : rcs.downloadEntries) {
                String strUrl = resEntry.url;
                String resName = resEntry.fileName;
                int size;
                File tempFile = new File(resName);
                String tempName = tempFile.getName();
                // For a name without a dot, lastIndexOf gives -1, so the whole name becomes the
                // extension.
                String fileType = tempName.substring(tempName.lastIndexOf(".") + 1);
                String baseName = stripExtension(tempName);
                String path = AppManager.commonDir + "/tessdata/";
                File pathDir = new File(path);
                // mkdir creates only the last directory, so commonDir itself must already exist.
                if (!pathDir.exists()) {
                    pathDir.mkdir();
                }
                String docRootName;
                if (fileType.equals("traineddata")) {
                    docRootName = AppManager.commonDir + "/tessdata/" + resName;
                    size = resEntry.size;
                } else {
                    docRootName = AppManager.commonDir + "/" + resName;
                    size = resEntry.size;
                }
                if (FileUtils.isSizeChanged(docRootName,size)) {
                    CacheManager.clearAppCache(appContext);
                    com.zhy.http.okhttp.OkHttpUtils.get().url(strUrl).build().execute(
                            new com.zhy.http.okhttp.callback.FileCallBack(
                            fileType.equals("traineddata") ? AppManager.commonDir + "/tessdata/" : AppManager.commonDir, resName) {
                        @Override
                        public void onError(okhttp3.Call e, Exception e1, int i) {
                            Logger.writeLog("tess-资源下载失败！" + e1.toString());
                        }

                        @Override
                        public void onResponse(File file, int i) {
                            if (baseName.equals(language)) {
                                tessApi = new TessBaseAPI();
                                tessApi.init(dataPath, language);
                                tessApi.setPageSegMode(7);
                                Log.e("occ", "ocr init");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.writeLog("tess-更新字体包出错：" + e);
        }
    }

    /**
     * Types containing sp take bounds from sensorValuesS times MyApp.valueP, which also becomes
     * scale, and cardLength is scale * 40, for example 80 at a scale of 2. Other types multiply
     * sensorValuesT by the scale left by an earlier sp load. Before any sp load, scale is 0, so
     * every out bound and cardLength are 0, and since outMinX stays 0 the bounds are read again on
     * the next call.
     */
    private void loadRegionBounds(String type) {
        if (type.contains("sp")) {
            if (spMinX == 0) {
                scale = MyApp.valueP;
                spMinX = MyApp.sensorValuesS[0] * scale;
                spMaxX = MyApp.sensorValuesS[1] * scale;
                spMinY = MyApp.sensorValuesS[2] * scale;
                spMaxY = MyApp.sensorValuesS[3] * scale;
                cardLength = (int) (scale * 40);
            } else {
                cardLength = (int) (scale * 40);
            }
        } else {
            if (outMinX == 0) {
                outMinX = MyApp.sensorValuesT[0] * scale;
                outMaxX = MyApp.sensorValuesT[1] * scale;
                outMinY = MyApp.sensorValuesT[2] * scale;
                outMaxY = MyApp.sensorValuesT[3] * scale;
                cardLength = (int) (MyApp.valueU * scale);
            } else {
                cardLength = (int) (MyApp.valueU * scale);
            }
        }
    }

    /**
     * Creates the directory if it is missing. Returns false when the directory cannot be created
     * or when <language>.traineddata is absent from it, and the constructor then starts a
     * download.
     */
    private boolean checkFile(File dir) {
        boolean loaded = true;
        if (!dir.exists() && !dir.mkdirs()) {
            loaded = false;
            Logger.writeLog("首页-资源库创建失败："+dir);
        }
        if (dir.exists()) {
            String datafilePath = dir.toString() + "/" + language + ".traineddata";
            File datafile = new File(datafilePath);
            if (!datafile.exists()) {
                Log.e("TessCV", "找不到相关字体资源包" + datafilePath);
                loaded = false;
                Logger.writeLog("首页-资源包" + language + "：不存在");
            }
        }
        return loaded;
    }

    public String recognizeRegions(Bitmap source, Bitmap orgBmp, String type) {
        Mat srcMat = cvUtil.bitmapToMat(source);
        Mat rltMat = srcMat.clone();
        srcMat.clone();
        Mat colorMat = srcMat.clone();
        Imgproc.cvtColor(rltMat, rltMat, Imgproc.COLOR_BGRA2GRAY);
        // With THRESH_OTSU the value 150 is ignored, because Otsu's method picks the threshold
        // from the histogram.
        Imgproc.threshold(rltMat, rltMat, 150, 255, Imgproc.THRESH_OTSU);
        // findContours traces non-zero pixels, so inverting the image turns dark text into the
        // foreground.
        Core.bitwise_not(rltMat, rltMat);
        Mat elementMat = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 5));
        // Dilating and then eroding with the same 3x5 kernel closes small gaps, so the strokes of
        // one character merge into one contour.
        Imgproc.dilate(rltMat, rltMat, elementMat, new Point(-1, -1), 1);
        Imgproc.erode(rltMat, rltMat, elementMat, new Point(-1, -1), 1);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(rltMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0));
        MatOfInt hullInt = new MatOfInt();

        int contIdx = 0;
        for (MatOfPoint contour : contours) {
            Moments cvMoments = Imgproc.moments(contour);
            Rect cvRect1 = Imgproc.boundingRect(contours.get(contIdx));
            boolean hasName = false;
            // The bounding box must lie strictly between the cached minimum and maximum sizes. The
            // contour's m10 moment, its area times its centroid's x, must also exceed 600 for out
            // or 2000 for sp. An area of 30 centred at x 50 gives 1500, which passes out but not
            // sp. A type containing both words uses the out test, and a type with neither keeps
            // every contour.
            if (type.contains("out")) {
                if (cvRect1.width > outMinX && cvRect1.height > outMinY && cvRect1.width < outMaxX && cvRect1.height < outMaxY && cvMoments.m10 > 600) {
                    hasName = true;
                }
            } else if (type.contains("sp")) {
                if (cvRect1.width > spMinX && cvRect1.height > spMinY && cvRect1.width < spMaxX && cvRect1.height < spMaxY && cvMoments.m10 > 2000) {
                    hasName = true;
                }
            } else {
                hasName = true;
            }
            if (hasName) {
                Imgproc.boundingRect(contours.get(contIdx)).size();
                Imgproc.convexHull(contour, hullInt);
                Point[] contourPts = contour.toArray();
                int[] indexInts = hullInt.toArray();
                List<Point> ptHullList = new ArrayList<Point>();
                for (int index : indexInts) {
                    ptHullList.add(contourPts[index]);
                }
                MatOfPoint2f cvHullPoints = new MatOfPoint2f();
                cvHullPoints.fromList(ptHullList);

                Imgproc.arcLength(cvHullPoints, false);
            } else {
                // Rejected contours are filled white on the colour copy that OCR reads, so only
                // the accepted blobs remain as text.
                Scalar color = new Scalar(0xFF, 0xFF, 0xFF);
                Imgproc.drawContours(colorMat, contours, contIdx, color, Imgproc.FILLED);
            }
            contIdx++;
        }

        Bitmap bmpRstCut = cvUtil.matToBitmap(colorMat);
        return ocrBitmap(bmpRstCut, type);
    }

    /**
     * loadRegionBounds must run first, because the contour filter and cardLength read the values
     * it sets. threshold goes to binarize, and the binarized bitmap is passed as both arguments.
     * cardCut is the width over cardLength minus one; width 400 with cardLength 80 gives 4, which
     * normalizeCardNumber uses as the length limit.
     */
    public String recognizeCard(Bitmap bmpPic, String type, int threshold, int cardNum, int places, int placeCopy) {
        loadRegionBounds(type);
        Bitmap source = bitmapUtil.binarize(bmpPic, threshold);
        String tmpText = recognizeRegions(source, source, type);
        String result = tmpText.replace(" ", "");
        if (result.length() > 0) {
            int cardCut = bitmapUtil.computeSampleSize(source.getWidth(), cardLength);
            result = normalizeCardNumber(result, cardCut, cardNum, places, placeCopy);
        }
        return result;
    }

    /**
     * Cuts at the last dot, so eng.traineddata becomes eng. A name without a dot comes back
     * unchanged, and null gives null.
     */
    public String stripExtension(String str) {
        if (str == null)
            return null;
        int pos = str.lastIndexOf('.');
        if (pos == -1)
            return str;
        if (pos > -1 && pos < str.length())
            str = str.substring(0, pos);
        return str;
    }

    /**
     * J, Q and K become B, C and D. Every run of other characters then collapses to one space, and
     * the ends are trimmed. places sets how far the text may run past cardCut before it is cut to
     * cardCut characters: 10 for 0, none for 1, and 1, 2 and 3 for places 2 to 4; any other value
     * never cuts. For example, with cardCut 4 and places 2, ABCDEF has 6 > 5 characters and
     * becomes ABCD.
     */
    public String normalizeCardNumber(String strRcg, int cardCut, int cardNum, int places, int placeCopy) {
        String rcgResult = "";
        try {

            rcgResult = strRcg.replace("J", "B");
            rcgResult = rcgResult.replace("Q", "C");
            rcgResult = rcgResult.replace("K", "D");
            rcgResult = rcgResult.replaceAll("[^ABCDEJKQFRTYP1-9]+", " ");
            rcgResult = rcgResult.trim();
            if (cardCut > 0 && rcgResult.length() > 0) {
                boolean hasUnknown;
                if (places == 0) {
                    hasUnknown = rcgResult.length() > (cardCut + 10);
                } else if (places == 1) {
                    hasUnknown = rcgResult.length() > (cardCut);
                } else if (places == 2) {
                    hasUnknown = rcgResult.length() > (cardCut + 1);
                } else if (places == 3) {
                    hasUnknown = rcgResult.length() > (cardCut + 2);
                } else if (places == 4) {
                    hasUnknown = rcgResult.length() > (cardCut + 3);
                } else {
                    hasUnknown = false;
                }
                if (hasUnknown) {
                    rcgResult = rcgResult.substring(0, cardCut);
                }
                // Text longer than cardNum keeps cardNum - 1 characters, so cardNum 3 turns ABCD
                // into AB. A cardNum of 0 throws here, and the catch returns the text as it stood.
                if (rcgResult.length() > cardNum) {
                    rcgResult = rcgResult.substring(0, cardNum - 1);
                }
                if (rcgResult.contains("\n")
                        && (rcgResult.contains("B") && rcgResult.contains("C") || rcgResult.contains("JQ"))) {
                    rcgResult = "E";
                }

                // Logs only when cleanup changed the text or left a space or line break in it.
                if (strRcg.equals(rcgResult) && rcgResult.contains("\n") == false && rcgResult.contains(" ") == false) {

                } else {
                    Log.e("牌值识别处理0", "处理前：" + strRcg + "" + "处理后：" + rcgResult + ",长度="
                            + strRcg.length() + ",cardCut=" + hasUnknown + ",cardNum=" + cardNum);
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return rcgResult;
    }

}
