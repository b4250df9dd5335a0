package com.ixtazo.mn.ocr3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one Tesseract engine for a single language and offers edge scans on binarized bitmaps.
 * serviceTag, the simple name of the given context, selects the per-service text corrections
 * below.
 */
public class CardOcr {

    private CardRecognizer imageUtils;
    private BitmapEdgeScanner sampleSaver;
    private String language = "";
    private TessBaseAPI tessApi;
    private String serviceTag = "";
    private Context context;
    private int whiteColor = 0xFFFFFF;
    private String dataDir;

    public CardOcr(String lan, Context cxt) {
        try {
            this.serviceTag = ServiceStopper2.getContextSimpleName(cxt);
            this.context = cxt;
            imageUtils = new CardRecognizer();
            sampleSaver = new BitmapEdgeScanner();
            this.language = lan;
            // traineddata files go in the tessdata subfolder of this directory, which is where
            // checkFile looks for them.
            this.dataDir = this.context.getFilesDir().getAbsolutePath() + "/.dj/";

            // When the language file is missing, the engine is not built here. updateResources may
            // build it later from its download handler, so tessApi can stay null and every caller
            // must allow for that.
            if (!checkFile(new File(dataDir + "/tessdata"))) {
                updateResources();
            } else {
                tessApi = new TessBaseAPI();
                tessApi.init(dataDir, language);
                // page segmentation mode 7: a single text line
                tessApi.setPageSegMode(7);
            }
            // Logged whether or not tessApi was created.
            Logger.writeLog("tess_init_6");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错p8:" + e + ",lan=" + lan);
            e.printStackTrace();
            // A non-empty language points the user to resource updating; an empty one points to
            // the crash settings.
            String tips = lan.length() > 0 ? "文件缺失！请返回首页，点击'我的-更新-检测新资源'" : "闪退！请返回首页，点击'我的-帮助-闪退优化'进行设置";
            // Every service is stopped before the error screen is shown.
            ServiceStopper2.stopAllServices(cxt);
            Intent intent = new Intent(cxt, ErrorActivity.class);
            intent.putExtra("tips", tips);
            cxt.startActivity(intent);
        }
    }

    /**
     * Walks every configured download entry and fetches only those whose local size differs from
     * entry.size. Anything thrown here is logged once, and the rest of the loop is skipped.
     */
    private void updateResources() {
        try {
            AppConfig config = MyApp.gameRepository;
            Context cxt = this.context;
            int vn = config.commonNum;
            List<DownloadEntry> ds = config.downloadEntries;
            for (DownloadEntry entry : ds) {
                String downLoadUrl = entry.url;
                String filename = entry.fileName;
                String fullname = new File(filename).getName();
                // This is the text after the last dot, e.g. "abc.traineddata" gives "traineddata".
                // With no dot, lastIndexOf gives -1, so the whole name becomes the type and the
                // entry falls to the last branch.
                String type = fullname.substring(fullname.lastIndexOf(".") + 1);
                final String baseName = stripExtension(fullname);
                String savePath = dataDir + "/tessdata/";
                File f_dir = new File(savePath);
                // mkdir creates one level only. dataDir already exists here, because the
                // constructor's checkFile created dataDir/tessdata with mkdirs.
                if (!f_dir.exists()) f_dir.mkdir();
                int length = 0;
                if (type.equals("tflite")) {
                    savePath = dataDir + "/tf/" + filename;
                    length = entry.size;
                } else if (type.equals("traineddata")) {
                    savePath = dataDir + "/tessdata/" + filename;
                    length = entry.size;
                } else {
                    savePath = dataDir + "/" + filename;
                    length = entry.size;
                }

                boolean sizeChanged = FileUtils.isSizeChanged(savePath, length);
                if (sizeChanged) {
                    // The app cache is cleared once for each entry that needs downloading, before
                    // its request starts.
                    CacheManager.clearAppCache(context);
                    String path = dataDir;
                    if (type.equals("traineddata")) path = dataDir + "/tessdata/";
                    com.zhy.http.okhttp.OkHttpUtils.get()
                            .url(downLoadUrl)
                            .build()
                            .execute(new com.zhy.http.okhttp.callback.FileCallBack(path, filename) {
                                @Override
                                public void onError(okhttp3.Call call, Exception e, int id) {
                                    Logger.writeLog("tess-资源下载失败！" + e.toString());
                                }

                                @Override
                                public void onResponse(File response, int id) {
                                    // Only the file whose name without extension equals language
                                    // rebuilds the engine, e.g. "abc.traineddata" for language
                                    // "abc". Other downloads leave tessApi untouched.
                                    if (baseName.equals(language)) {
                                        tessApi = new TessBaseAPI();
                                        tessApi.init(dataDir, language);
                                        // page segmentation mode 7: a single text line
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
     * Binarizes with thresh and scans row 1 from column 1 for the first pixel that isColorMatch
     * rejects against white at tolerance 5. Returns that column minus 2, so a hit at column 1
     * gives -1. With no hit it returns width - 2, e.g. 98 for width 100. Needs a height of at
     * least 2. The binarized bitmap is recycled, so it must not be the caller's bitmap.
     */
    public int findLeftEdge(Bitmap bitmap, int thresh) {
        Bitmap channelBitmap = imageUtils.binarize(bitmap, thresh);
        int left = 0;
        for (int col = 1; col < channelBitmap.getWidth(); col++) {
            if (!imageUtils.isColorMatch(whiteColor, channelBitmap.getPixel(col, 1), 5)) {
                left = col - 2;
                break;
            } else if (col > channelBitmap.getWidth() - 3) {
                left = col;
                break;
            }
        }
        channelBitmap.recycle();
        return left;
    }

    /**
     * Same scan as findLeftEdge, starting at startCol. If startCol is the width or more, the loop
     * never runs and 0 is returned.
     */
    public int findLeftEdgeFrom(Bitmap channelBitmap, int thresh, int startCol) {
        Bitmap bitmap = imageUtils.binarize(channelBitmap, thresh);
        int left = 0;
        for (int col = startCol; col < bitmap.getWidth(); col++) {
            if (!imageUtils.isColorMatch(whiteColor, bitmap.getPixel(col, 1), 5)) {
                left = col - 2;
                break;
            } else if (col > bitmap.getWidth() - 3) {
                left = col;
                break;
            }
        }
        bitmap.recycle();
        return left;
    }

    /**
     * Same as findLeftEdgeFrom, but scans the given row, which must lie inside the bitmap.
     */
    public int findLeftEdgeInRow(Bitmap channelBitmap, int thresh, int startCol, int row) {
        Bitmap bitmap = imageUtils.binarize(channelBitmap, thresh);
        int left = 0;
        for (int col = startCol; col < bitmap.getWidth(); col++) {
            if (!imageUtils.isColorMatch(whiteColor, bitmap.getPixel(col, row), 5)) {
                left = col - 2;
                break;
            } else if (col > bitmap.getWidth() - 3) {
                left = col;
                break;
            }
        }
        bitmap.recycle();
        return left;
    }

    /**
     * Copies into a mutable ARGB_8888 bitmap and paints the rectangle l,t,w,h opaque white,
     * skipping pixels outside the source. A w or h of zero or less returns an unchanged copy. If
     * copying throws, null is returned.
     */
    public Bitmap whiteoutRegion(int l, int t, int w, int h, Bitmap bmp) {
        int x = 0;
        int y = 0;
        Bitmap res = null;
        try {
            res = bmp.copy(Bitmap.Config.ARGB_8888, true);
            for (x = l; x < l + w; x++) {
                for (y = t; y < t + h; y++) {
                    if (y < 0 || y >= bmp.getHeight() || x < 0 || x >= bmp.getWidth()) {
                    } else {
                        res.setPixel(x, y, 0xFFFFFFFF);
                    }
                }
            }
            return res;
        } catch (Exception e) {
            Log.e("超出边界", bmp.getHeight() + "," + bmp.getWidth() + "-" + l + "," + t + "," + w + "," + h + "-" + e + "-" + x + "," + y);
            return res;
        }

    }

    /**
     * Returns the engine text trimmed, or "" for a null bitmap or while tessApi is null.
     */
    public String recognize(Bitmap cardBmp, String tag) {
        String resCard = "";
        if (cardBmp != null) {
            try {
                if (tessApi != null) {
                    tessApi.setImage(cardBmp);
                    resCard = tessApi.getUTF8Text();

                    if (resCard.length() > 0) {
                        int res_c = tessApi.meanConfidence();
                        // A res_c below 70 is only logged; the text is returned whatever its
                        // value.
                        if (res_c < 70) {
                            Logger.writeLogRaw("可信度1-" + resCard + "," + res_c);
                        }
                    }
                }
                tessApi.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCard.trim();
    }

    public String recognizeCard(Bitmap cardBmp, String tag, int wfA, int wfB, int format, int needBinarize) {
        String resCard = "";
        if (cardBmp != null) {
            try {
                String resCardRaw = recognize(cardBmp, tag);
                if (resCardRaw.length() > 0) {
                    resCard = resCardRaw.replaceAll(" ", "");
                    resCard = resCardRaw.replaceAll("E", "");
                    resCard = resCard.replaceAll("$", "");
                    // Together with the E removal above, this keeps only A-Z and 1-9, so "EAB0c1"
                    // becomes "AB1".
                    resCard = resCard.replaceAll("[^A-Z1-9]+", "");
                    if (serviceTag.contains("Child_hlgc_PdkService")) {
                        resCard = resCard.replaceAll("G", "A");
                    }
                    if (resCard.length() > 0) {
                        resCard = CodeFilter.normalizeCode(resCard, serviceTag, cardBmp.getWidth(), tag);
                    }

                    // Tags containing Sp, sp or fp skip the OcrTextRules pass.
                    if (resCard.length() > 1 && !(tag.contains("Sp") || tag.contains("sp") || tag.contains("fp"))) {
                        resCard = OcrTextRules.normalizeText(serviceTag, resCard, cardBmp.getWidth());
                    }

                    // Only results of 2 to 24 characters are trimmed. wfA gives the sample size
                    // used as the expected length, wfB is the hard cap, format picks the overflow
                    // rule, and needBinarize == 1 routes through parseCardText.
                    if (resCard.length() > 1 && resCard.length() < 25) {
                        int sampleSize = imageUtils.calcSampleSize(cardBmp.getWidth(), wfA);
                        String resCard_raw = normalizeText(resCard);
                        resCard = trimToLength(resCard_raw, sampleSize, wfB, format, needBinarize);
                    }
                    Logger.writeLogRaw(tag + "-Tcr=" + resCardRaw + "，" + resCardRaw.length());
                    sampleSaver.logStart(cardBmp, "ocr/0/" + tag + "/" + resCardRaw.length() + "/" + resCardRaw + "_" + resCard.length() + "," + resCard + "/");
                }
            } catch (Exception e) {
                // Any exception stops all services and opens the error screen.
                Logger.writeLog("tess 初始化出错p9:" + e);
                e.printStackTrace();
                ServiceStopper2.stopAllServices(context);
                Intent intent = new Intent(context, ErrorActivity.class);
                intent.putExtra("tips", "缺少标识！请返回首页，点击'我的-更新-检测新资源'");
                context.startActivity(intent);
            }
        }
        return resCard;
    }

    private String normalizeText(String text) {
        String resCard = "";
        try {
            // J, Q and K are mapped before filtering, so they never reach the output. "JQ7K0"
            // becomes "BC7D". A null text returns "".
            resCard = text.replace("J", "B");
            resCard = resCard.replace("Q", "C");
            resCard = resCard.replace("K", "D");
            resCard = resCard.replaceAll("[^ABCDEJKQFRTYP1-9]+", "");
            resCard = resCard.replace(" ", "");
            resCard = resCard.replace("\n", "");
            resCard = resCard.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resCard;
    }

    /**
     * Cuts at the last dot: "a.b.traineddata" gives "a.b", "x" stays "x", and ".x" gives "". null
     * and "" are returned as given.
     */
    public String stripExtension(String str) {
        if (str == null || str.length() <= 0) {
            return str;
        }
        int index = str.lastIndexOf('.');
        if (index > -1 && index < str.length()) {
            return str.substring(0, index);
        } else return str;
    }

    public String postProcess(String resCard, int wShrinkF, int wShrinkG, int p1, int p2) {
        String result = normalizeText(resCard);
        try {
            // The match is by substring, so a fragment such as "sj" exempts any tag that contains
            // it. Exempt tags still get normalizeText.
            if (!(serviceTag.contains("Gj") || serviceTag.contains("gj") || serviceTag.contains("SjService") || serviceTag.contains("sj") || serviceTag.contains("Bh") || serviceTag.contains("Eqw") || serviceTag.contains("_Dq") || serviceTag.contains("_Py") || serviceTag.contains("_Wsk") || serviceTag.contains("_Lldq") || serviceTag.contains("skServ") || serviceTag.contains("mkServ") || serviceTag.contains("MkServ") || serviceTag.contains("SkServ"))) {
                if (wShrinkF > 1) {
                    if (result.length() > 1) {
                        result = trimToLength(result, wShrinkF, wShrinkG, p1, p2);
                        if (result.length() > 1 && result.contains("\n") && (result.contains("B") && result.contains("C") || result.contains("JQ"))) {
                            result = "E";
                        }
                        if (!resCard.equals(result) || result.contains("\n") || result.contains(" ")) {
                            Logger.writeLogRaw("识别处理1-处前：" + resCard + "处后：" + result + ",长1=" + resCard.length() + ",长2=" + result.length() + ",cardNum=" + wShrinkF + "," + wShrinkG);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String trimToLength(String value, int resLen, int maxRule, int p1, int p2) {
        String result = value;
        try {
            if (resLen > 0) {
                if (value.length() > 0) {
                    boolean hasBadChar = false;
                    if (p2 == 1) {
                        result = imageUtils.parseCardText(value, resLen);
                    }
                    // p1 sets how many characters beyond resLen are tolerated: 0 allows 10, 1
                    // allows 0, 2 and 5 allow 1, 3 allows 2, 4 allows 3. Any other value never
                    // cuts.
                    if (p1 == 0) {
                        hasBadChar = result.length() > resLen + 10;
                    } else if (p1 == 1) {
                        hasBadChar = result.length() > resLen;
                    } else if (p1 == 2) {
                        hasBadChar = result.length() > resLen + 1;
                    } else if (p1 == 5) {
                        hasBadChar = result.length() > resLen + 1;
                    } else if (p1 == 3) {
                        hasBadChar = result.length() > resLen + 2;
                    } else if (p1 == 4) {
                        hasBadChar = result.length() > resLen + 3;
                    }

                    // Over the tolerance, the text is cut to resLen itself, not to resLen plus the
                    // tolerance. With resLen 5 and p1 3, 8 characters become 5 while 7 stay 7.
                    if (hasBadChar) {
                        result = result.substring(0, resLen);
                    }

                    // A negative maxRule throws here; the exception is swallowed and the earlier
                    // result is returned.
                    if (result.length() > maxRule) {
                        result = result.substring(0, maxRule);
                    }
                }
            }
            if (!value.equals(result) || result.contains("\n") || result.contains(" ")) {
                Logger.writeLogRaw("识别处理2-处前：" + value + "处后：" + result + ",长A=" + value.length() + ",长B=" + result.length() + ",cardNum=" + resLen + "," + maxRule);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates the directory tree if needed. Returns false when creation fails or
     * language.traineddata is absent; both cases are logged.
     */
    private boolean checkFile(File dir) {
        boolean r = true;
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.writeLog("首页-资源库创建失败：" + dir);
            r = false;
        }
        if (dir.exists()) {
            String datafilePath = dir.toString() + "/" + language + ".traineddata";
            File datafile = new File(datafilePath);
            if (!datafile.exists()) {
                Log.e("TessCV", "找不到相关字体资源包" + datafilePath);
                Logger.writeLog("首页-资源包" + language + "：不存在");
                r = false;
            }
        }
        return r;
    }

    public Bitmap blankRegion(int l, int t, int w, int h, Bitmap bmp) {
        int x = 0;
        int y = 0;
        Bitmap res = null;
        try {
            res = bmp.copy(Bitmap.Config.ARGB_8888, true);
            for (x = l; x < l + w; x++) {
                for (y = t; y < t + h; y++) {
                    if (y < 0 || y >= bmp.getHeight() || x < 0 || x >= bmp.getWidth()) {
                    } else {
                        res.setPixel(x, y, 0xFFFFFFFF);
                    }
                }
            }
            return res;
        } catch (Exception e) {
            Log.e("超出边界", bmp.getHeight() + "," + bmp.getWidth() + "-" + l + "," + t + "," + w + "," + h + "-" + e + "-" + x + "," + y);
            return res;
        }
    }

    /**
     * Walks down the middle column from row 1 and returns the first row that matches white. Once
     * the row passes height - 30 without a match it returns -1, e.g. at row 71 for height 100.
     */
    public int findTopEdge(Bitmap channelBitmap, int thresh, int top) {
        Bitmap bitmap = imageUtils.binarize(channelBitmap, thresh);
        int centerCol = bitmap.getWidth() / 2;
        int edge = 0;
        for (int row = 1; row < bitmap.getWidth(); row++) {
            if (imageUtils.isColorMatch(whiteColor, bitmap.getPixel(centerCol, row), 5)) {
                edge = row;
                break;
            } else if (row > bitmap.getHeight() - 30) {
                edge = -1;
                break;
            }
        }
        bitmap.recycle();
        return edge;
    }

    /**
     * tessApi must already exist; nothing here checks for null or catches.
     */
    public String recognizeSimple(Bitmap cardBmp, String tag) {
        String resCard = "";
        if (cardBmp != null) {
            tessApi.setImage(cardBmp);
            resCard = tessApi.getUTF8Text();
            resCard = resCard.replaceAll(" ", "");
            tessApi.clear();
            if (resCard.length() > 0) {
                // CG has to be replaced before G; in the other order, "CGB" would end as "CAB"
                // instead of "AB".
                resCard = resCard.replaceAll("CG", "A");
                resCard = resCard.replaceAll("G", "A");
            }
        }
        return resCard;
    }

    /**
     * Like recognizeCard, but with per-service letter fixes, postProcess in place of trimToLength,
     * and fixKnownErrors last.
     */
    public String recognizeCardAlt(Bitmap cardBmp, String tag, int wfA, int wfB, int format, int needBinarize) {
        String resCard = "";
        if (cardBmp != null) {
            try {
                String resCardRaw = recognize(cardBmp, tag);
                if (resCardRaw.length() > 0) {
                    resCard = resCardRaw.replaceAll(" ", "");
                    resCard = resCard.replaceAll("[^A-Z1-9]+", "");

                    if (resCard.length() > 0) {
                        if (serviceTag.contains("Child_Fzssd_ThsService")) {
                            resCard = resCard.replaceAll("F", "E");
                        } else if (serviceTag.equals("Child_Fcgg_WskService")) {
                            resCard = resCard.replaceAll("F", "E");
                            resCard = resCard.replaceAll("H", "E");
                            resCard = resCard.replaceAll("G", "A");
                            // Runs after F and H become E, so "BF" ends as "EE".
                            resCard = resCard.replaceAll("BE", "EE");
                        } else if (serviceTag.contains("Child_Hggame")) {
                            resCard = resCard.replaceAll("G", "A");
                        }
                        resCard = resCard.replaceAll("$", "");
                        if (serviceTag.contains("Child_Dlbh_") || serviceTag.contains("Child_WlBh_")) {
                            resCard = resCard.replaceAll("H", "E");
                            resCard = resCard.replaceAll("S", "E");
                        } else if (serviceTag.contains("Child_yhl_Sk") && (tag.contains("Sp") || tag.contains("sp"))) {
                            resCard = resCard.replace("7C", "A");
                            resCard = resCard.replace("3C", "A");
                        }
                        if (resCard.length() > 0) {
                            resCard = CodeFilter.normalizeCode(resCard, serviceTag, cardBmp.getWidth(), tag);
                        }

                        if (resCard.length() > 1) {
                            if(!(tag.contains("Sp") || tag.contains("sp") || tag.contains("fp"))){
                                resCard = OcrTextRules.normalizeText(serviceTag, resCard, cardBmp.getWidth());
                            }
                            if (!resCard.equals(resCardRaw)) {
                                Logger.writeLogRaw(tag + "-Tct-1" + resCardRaw + "," + resCard + "," + resCard.length());
                            }
                        }

                        if (resCard.length() > 1 && resCard.length() < 25) {
                            int sampleSize = imageUtils.calcSampleSize(cardBmp.getWidth(), wfA);
                            resCard = postProcess(resCard, sampleSize, wfB, format, needBinarize);
                        }

                        resCard = fixKnownErrors(resCard);

                        Logger.writeLogRaw(tag + "-Tcr-3=" + resCardRaw + "," + resCard + "," + resCard.length());
                    }
                    Log.e("T+E" + tag, resCardRaw + "—," + resCardRaw.length() + ",bmpw=" + cardBmp.getWidth() + "," + resCard + "," + resCard.length());
                }
            } catch (Exception e) {
                Logger.writeLog("tess 初始化出错p9:" + e);
                e.printStackTrace();
                ServiceStopper2.stopAllServices(context);
                Intent intent = new Intent(context, ErrorActivity.class);
                intent.putExtra("tips", "缺少标识！请返回首页，点击'我的-更新-检测新资源'");
                context.startActivity(intent);
            }
        }
        return resCard;
    }

    /**
     * Applies only to strings over 30 characters with a Child_Dlbh_ tag. BCBCA goes first, because
     * in the reverse order "BCBCA" would become "BCAA" instead of "AAA".
     */
    public String fixKnownErrors(String resCard) {
        if (resCard.length() > 30) {
            if (serviceTag.contains("Child_Dlbh_")) {
                resCard = resCard.replaceAll("EB", "EE");
                resCard = resCard.replaceAll("BCBCA", "AAA");
                resCard = resCard.replaceAll("BCA", "AA");
            }
        }
        return resCard;
    }

    /**
     * Like findLeftEdgeInRow from column 1, but returns the column after the first non-white
     * pixel, e.g. a hit at 10 gives 11.
     */
    public int findLightEdgeInRow(Bitmap channelBitmap, int thresh, int row) {
        Bitmap bitmap = imageUtils.binarize(channelBitmap, thresh);
        int left = 0;
        for (int col = 1; col < bitmap.getWidth(); col++) {
            if (!imageUtils.isColorMatch(whiteColor, bitmap.getPixel(col, row), 5)) {
                left = col + 1;
                break;
            } else if (col > bitmap.getWidth() - 3) {
                left = col;
                break;
            }
        }
        bitmap.recycle();
        return left;
    }

    /**
     * Returns the text with doubtful positions replaced by '#'. A res_c of 80 or more keeps the
     * raw text. A one-character result with res_c below 50 is kept only when it is "E" with res_c
     * above 20; otherwise "" is returned.
     */
    public String recognizeWithConfidence(Bitmap cardBmp, String tag) {
        String resCard = "";
        if (cardBmp != null) {
            try {
                if (tessApi != null) {
                    int res_c = 0;
                    tessApi.setImage(cardBmp);
                    String resCard_raw = tessApi.getUTF8Text().trim().replaceAll("\n", "").replaceAll(" ", "");
                    int[] res_c2 = null;
                    if (resCard_raw.length() > 0) {
                        res_c = tessApi.meanConfidence();
                        if (res_c < 80) {
                            res_c2 = tessApi.wordConfidences();
                            String trainfo = "n识别：" + resCard_raw + ",len=" + resCard_raw.length() + "," + res_c + "," + Arrays.toString(res_c2);
                            Logger.writeLogRaw(trainfo);
                            Log.e("", trainfo + "");
                            if (resCard_raw.length() < 2 && res_c < 50) {
                                if (res_c > 20 && resCard_raw.equals("E")) {
                                    resCard = resCard_raw;
                                } else {
                                    resCard = "";
                                }
                            } else {
                                ResultIterator ri = tessApi.getResultIterator();
                                int loc = 0;
                                float letter_con = 0f;
                                List<Integer> pl = new ArrayList<Integer>();
                                ri.begin();
                                // iterate symbol by symbol (iterator level 4) and mark doubtful positions
                                do {
                                    letter_con = ri.confidence(4);
                                    String sym = ri.getUTF8Text(4);
                                    // Rules by letter_con: below 40 the symbol is marked unless it
                                    // is "E"; from 40 to 55 it is marked; from 56 to 69 it is
                                    // marked when its box is narrower than 5 px or shorter than
                                    // the bitmap height / 1.8; at 70 and up it is kept.
                                    if (letter_con < 40) {
                                        if (!sym.equals("E")) {
                                            pl.add(loc);
                                        }
                                    } else if (letter_con < 70) {
                                        int[] bb = ri.getBoundingBox(4);
                                        int left = bb[0], top = bb[1], right = bb[2], bottom = bb[3];
                                        int width = right - left, height = bottom - top;

                                        if (letter_con < 56) {
                                            pl.add(loc);
                                        } else {
                                            if (width < 5) {
                                                pl.add(loc);
                                            } else {
                                                // For a 36 px tall bitmap the limit is 36 / 1.8 = 20
                                                // px.
                                                if (height < cardBmp.getHeight() / 1.8) {
                                                    pl.add(loc);
                                                }
                                            }
                                        }
                                    }
                                    loc++;
                                } while (ri.next(4));
                                ri.delete();//清理内存
                                if (pl.size() > 0) {
                                    // Positions count iterator symbols but index resCard_raw,
                                    // which had spaces and newlines removed, so the two are
                                    // assumed to line up one to one.
                                    StringBuilder sb = new StringBuilder(resCard_raw);
                                    for (int i = 0; i < pl.size(); i++) {
                                        sb.replace(pl.get(i), pl.get(i) + 1, "#");
                                    }
                                    resCard = sb.toString();
                                } else {
                                    resCard = resCard_raw;
                                }
                            }
                        } else {
                            resCard = resCard_raw;
                        }
                    }
                    if (!resCard.equals(resCard_raw)) {
                        Log.e("可信度8-", "res=" + resCard + ",txt=" + resCard_raw + "," + resCard.length());
                        // Reached only when some position was marked or cleared. For this service,
                        // raw "DBDE" then becomes "FE".
                        if (serviceTag.contains("Child_Ddz92_DdzService")) {
                            if (resCard_raw.equals("DBDE")) {
                                resCard = "FE";
                            }
                        }
                    }
                }
                tessApi.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCard.trim();
    }

    /**
     * Mirror of findLightEdgeInRow: finds the first pixel that matches white and returns the
     * column after it.
     */
    public int findDarkEdgeInRow(Bitmap channelBitmap, int thresh, int row) {
        Bitmap bitmap = imageUtils.binarize(channelBitmap, thresh);
        int left = 0;
        for (int col = 1; col < bitmap.getWidth(); col++) {
            if (imageUtils.isColorMatch(whiteColor, bitmap.getPixel(col, row), 5)) {
                left = col + 1;
                break;
            } else if (col > bitmap.getWidth() - 3) {
                left = col;
                break;
            }
        }
        bitmap.recycle();
        return left;
    }
}
