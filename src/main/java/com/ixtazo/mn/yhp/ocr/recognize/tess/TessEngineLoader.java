/*
 * Sets up a Tesseract engine for one language from app-private storage and runs recognition
 * through it. The constructor checks that a tessdata folder and the language's traineddata file
 * exist under the files directory's ".dj" folder. If they do, it initializes the engine at once;
 * if not, it starts downloading every configured resource, and the engine is created only in the
 * download callback for the matching file. Until then tessApi is null, and recognize yields ""
 * through the recognizer's null check. A setup failure stops services and opens an error screen.
 */
package com.ixtazo.mn.yhp.ocr.recognize.tess;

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
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.IOException;

public class TessEngineLoader {
    private String language = "";
    private String basePath;
    private int bgColor = 16777215;
    private String dataRoot = "";
    private Context context;
    private TessBaseAPI tessApi;

    public TessEngineLoader(String language, Context context) {
        try {
            this.dataRoot = ServiceStopper2.getContextSimpleName(context);
            this.context = context;
            this.language = language;

            // basePath already ends in a slash, so the paths built below contain a double slash.
            this.basePath = context.getFilesDir().getAbsolutePath() + "/.dj/";

            if (!checkFile(new File(this.basePath + "/tessdata"))) {
                downloadLanguageData();
            } else {
                this.tessApi = new TessBaseAPI();
                this.tessApi.init(this.basePath, this.language);
                // Page segmentation mode 7 makes Tesseract treat the image as a single line of
                // text.
                this.tessApi.setPageSegMode(7);
            }
            Logger.writeLog("tess_init_6");
        } catch (Exception e) {
            Logger.writeLog("tess 初始化出错p8:" + e + ",lan=" + language);
            e.printStackTrace();
            // The notice shown to the user depends on whether a language name was given.
            String notice = language.length() > 0 ? "文件缺失！请返回首页，点击'我的-更新-检测新资源'" : "闪退！请返回首页，点击'我的-帮助-闪退优化'进行设置";
            ServiceStopper2.stopAllServices(context);
            Intent intent = new Intent(context, ErrorActivity.class);
            intent.putExtra("tips", notice);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an activity.
            context.startActivity(intent);
        }
    }

    /**
     * Walks the configured download entries and fetches each one whose file on disk differs from
     * the listed size. An entry such as "chi_sim.traineddata" gives the extension "traineddata"
     * and the key "chi_sim"; a name with no dot gives the whole name as the extension. Exceptions
     * are logged and stop the rest of the loop.
     */
    private void downloadLanguageData() {
        try {
            AppConfig gameRepository = MyApp.gameRepository;
            Context context = this.context;
            gameRepository.commonNum.intValue();
            for (DownloadEntry downloadEntry : gameRepository.downloadEntries) {
                String url = downloadEntry.url;
                String suffix = downloadEntry.fileName;

                File entryFile = new File(suffix);
                String name = entryFile.getName();
                String subSuffix = name.substring(name.lastIndexOf(".") + 1);
                final String newKey = NameUtils.stripExtension(name);
                // The tessdata folder is made before any download, because traineddata files are
                // saved into it.
                String path2 = basePath + "/tessdata/";
                File file = new File(path2);
                if (!file.exists()) {
                    file.mkdir();
                }
                String path = "";
                int size = 0;
                // The path chosen depends on the extension: tflite files go under "tf",
                // traineddata files under "tessdata", and anything else directly under basePath.
                if (subSuffix.equals("tflite")) {
                    path = basePath + "/tf/" + suffix;
                    size = downloadEntry.size;
                } else if (subSuffix.equals("traineddata")) {
                    path = basePath + "/tessdata/" + suffix;
                    size = downloadEntry.size;
                } else {
                    path = basePath + "/" + suffix;
                    size = downloadEntry.size;
                }
                String targetDir = subSuffix.equals("traineddata") ? this.basePath + "/tessdata/" : this.basePath;
                // Entries whose name would resolve outside the target folder are logged and
                // skipped before any file is read or fetched.
                if (!isInside(targetDir, suffix)) {
                    Logger.writeLog("tess-资源路径无效：" + suffix);
                    continue;
                }
                if (FileUtils.isSizeChanged(path, size)) {
                    // The app cache is cleared before each download that has to be made.
                    CacheManager.clearAppCache(this.context);
                    String path3 = this.basePath;
                    if (subSuffix.equals("traineddata")) {
                        path3 = this.basePath + "/tessdata/";
                    }
                    com.zhy.http.okhttp.OkHttpUtils.get().url(url).build().execute(new com.zhy.http.okhttp.callback.FileCallBack(path3, suffix) {
                        @Override
                        public void onError(okhttp3.Call call, Exception e, int id) {
                            Logger.writeLog("tess-资源下载失败！" + e.toString());
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            // Only the downloaded file whose base name equals the configured
                            // language creates and initializes the engine, again with single-line
                            // mode.
                            if (newKey.equals(TessEngineLoader.this.language)) {
                                TessEngineLoader.this.tessApi = new TessBaseAPI();
                                TessEngineLoader.this.tessApi.init(TessEngineLoader.this.basePath, TessEngineLoader.this.language);
                                TessEngineLoader.this.tessApi.setPageSegMode(7);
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
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The target must
     * start with the root plus a separator: "a/b" passes, "../x" fails, and an empty name fails
     * because it resolves to the root itself. An IOException counts as outside.
     */
    private static boolean isInside(String base, String name) {
        try {
            String root = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the folder if needed, then returns false if that fails or if the language file is
     * missing; for language "eng" it looks for "eng.traineddata" in the folder.
     */
    private boolean checkFile(File dir) {
        boolean didSuccessfullyExist = true;
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.writeLog("首页-资源库创建失败：" + dir);
            didSuccessfullyExist = false;
        }
        if (dir.exists()) {
            String datafileUriString = dir.toString() + "/" + this.language + ".traineddata";
            if (!new File(datafileUriString).exists()) {
                Log.e("TessCV", "找不到相关字体资源包" + datafileUriString);
                Logger.writeLog("首页-资源包" + this.language + "：不存在");
                didSuccessfullyExist = false;
            }
        }
        return didSuccessfullyExist;
    }

    public String recognize(Bitmap cropedBitmap, String mark, String language, int offsetX, int pos) {
        String ret = "";
        try {
            // mark is passed where the recognizer takes a file name. Any exception gives "".
            return TessTextRecognizer.recognizeRegion(cropedBitmap, mark, this.tessApi, pos);
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }
}
