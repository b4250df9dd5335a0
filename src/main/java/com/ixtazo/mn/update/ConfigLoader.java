/*
 * Reads an encrypted settings file from the app's private ".dj" folder, turns it into an
 * AppConfig, and stores that in MyApp.gameRepository. It then downloads each listed resource whose
 * local size does not match the expected size. loadConfig sets the shared AppManager.commonDir,
 * which downloadResources uses to build every path. startUpdate shows a blocking progress dialog
 * and either downloads straight away with a config it is given, or loads the config first. Both
 * paths report progress through that dialog.
 */
package com.ixtazo.mn.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.util.log.XorFileCipher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;

public class ConfigLoader {
    /**
     * Tag used for android.util.Log output in downloadResources.
     */
    public static String logTag = "ck";

    public static void loadConfig(final Context context, final ProgressDialog progressDialog) {
        try {
            // Shared base folder that downloadResources later reads, so it must be set before any
            // download runs.
            AppManager.commonDir = context.getFilesDir().getAbsolutePath() + "/.dj";
            Logger.writeLog("read conf");
            final String configpaht = AppManager.commonDir + "/config_s.txt";
            File file = new File(configpaht);
            if (file.exists()) {
                try {
                    Thread.sleep(100);
                    // The file is stored encrypted, so it is decrypted at its own path, read as
                    // plain lines, then encrypted again at the same path. A decrypt failure only
                    // shows a toast and the code still tries to parse the file.
                    XorFileCipher.decryptFile(configpaht, new XorFileCipher.ProgressListener() {
                        @Override
                        public void onProgress(long bytesRead, long contentLength) {

                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "解析异常~！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    Logger.writeLog("解析异常—" + e.toString());
                }

                com.ixtazo.mn.core2.ConfigLoader cl = new com.ixtazo.mn.core2.ConfigLoader();
                // The parser's loadConfig() takes no arguments, so the lines are handed over
                // through the field before it is called.
                cl.lines = cl.readFileLines(configpaht);
                AppConfig appConfig = cl.loadConfig();
                // Later callers such as UpdateChecker.isNewVersion read the parsed config from
                // this static field.
                MyApp.gameRepository = appConfig;

                try {
                    Thread.sleep(100);
                    // Puts the file back into its encrypted form for the next launch.
                    XorFileCipher.encryptFile(configpaht, new XorFileCipher.ProgressListener() {
                        @Override
                        public void onProgress(long bytesRead, long contentLength) {

                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "解析异常~！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    Logger.writeLog("解析异常—" + e.toString());
                }

                // Downloads run only when a channel is reported.
                if (ChannelUtil.getChannel(context) != null) {
                    try {
                        // The parsed version is only logged, next to the stored one. A non-numeric
                        // configVersion throws here, which skips the download through the catch
                        // below.
                        double version = Double.parseDouble(appConfig.configVersion);
                        //配置参数版本
                        Logger.writeLog("配置版本比较—" + ConfigPrefs.getVersion(context) + "，" + version);
                        downloadResources(appConfig, context, progressDialog);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.writeLog("异常A103-" + e);
            android.util.Log.e("异常A103-", e + "");

            // On any other failure, the dialog text changes to "update failed".
            progressDialog.setMessage("更新失败");
        }
    }

    /**
     * The dialog cannot be cancelled. With a null appConfig the config is read from disk first,
     * which also sets AppManager.commonDir.
     */
    public static void startUpdate(AppConfig appConfig,final Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在更新，请稍等......");
        progressDialog.setCancelable(false);
        progressDialog.onStart();
        progressDialog.show();

        if (appConfig != null) {
            downloadResources(appConfig, context, progressDialog);
        } else {
            loadConfig(context, progressDialog);
        }

        // Handler() binds to the calling thread's Looper. The dialog closes 2000 ms after this
        // call, whatever the downloads above are doing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        }, 2000);
    }

    /*下载资源*/
    public static void downloadResources(AppConfig appConfig, final Context context,ProgressDialog progressDialog) {
        Log.e(logTag, "check files...");
        // Unboxing commonNum sits outside the try, so a null value throws to the caller.
        appConfig.commonNum.intValue();
        try {
            Thread.sleep(100);

            final ArrayList<DownloadEntry> downloads = appConfig.downloadEntries;
            int currentnum = 0;
            for (DownloadEntry eny : downloads) {
                currentnum++;
                progressDialog.setMessage("正在更新第 " + currentnum + " 个文件");
                final String furl = eny.url;
                final String fpath = eny.fileName;
                final String fname = new File(fpath).getName();
                // Extension after the last dot, for example "eng.traineddata" gives "traineddata".
                // A name with no dot yields the whole name.
                String dim = fname.substring(fname.lastIndexOf(".") + 1);

                /*如果不存在tessdata，则新建*/
                File tessdata = new File(AppManager.commonDir + "/tessdata/");
                if (!tessdata.exists()) tessdata.mkdir();

                int targetsize = 0;
                String filepath = "";
                // The size check looks under /tessdata/ for tflite and traineddata, and the
                // base directory for everything else.
                if (dim.equals("tflite")) {
                    filepath = AppManager.commonDir + "/tessdata/" + fpath;
                    targetsize = eny.size;
                } else if (dim.equals("traineddata")) {
                    filepath = AppManager.commonDir + "/tessdata/" + fpath;
                    targetsize = eny.size;
                } else {
                    filepath = AppManager.commonDir + "/" + fpath;
                    targetsize = eny.size;
                }

                // Entries whose local file already matches eny.size are skipped, so repeat runs
                // fetch only files that changed.
                if (FileUtils.isSizeChanged(filepath, targetsize)) {
                    String fileBaseDir0 = AppManager.commonDir;
                    // The download target matches the check path: both model types are
                    // written under /tessdata/.
                    if (dim.equals("tflite") || dim.equals("traineddata")) {
                        fileBaseDir0 = AppManager.commonDir + "/tessdata/";
                    }

                    // Entries whose name resolves outside the base folder are logged and skipped.
                    if (!isInsideDir(fileBaseDir0, fpath)) {
                        Logger.writeLog("资源路径无效：" + fpath);
                        continue;
                    }

                    CacheManager.clearAppCache(context);

                    final List<String> errors = new ArrayList<>();
                    //请求数据
                    OkHttpUtils.get().url(furl).build().execute(new FileCallBack(fileBaseDir0, fpath) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Logger.writeLog("资源下载失败！" + e.toString());
                            // Only model-file failures change the dialog text and record an error.
                            // Failures for other files are just logged.
                            if (dim.equals("tflite") || dim.equals("traineddata")) {
                                progressDialog.setMessage("文件下载失败，请重试！！！");
                                errors.add("a");
                            }
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            String tips = " file download：：：" + fpath;
                            Log.e("", tips);
                        }
                    });

                    // Once an error has been recorded, the method returns and the remaining
                    // entries are left unprocessed.
                    if (errors.size() > 0) {
                        return;
                    }

                }
            }
        } catch (Exception e) {
            Logger.writeLog("更新-更新字体包出错：" + e);
        }

    }

    /**
     * Resolves both paths canonically, so ".." and links are followed before comparing. For
     * example, base "/f/.dj/tessdata" with child "../x" gives "/f/.dj/x", which fails. A separator
     * is appended so that "/f/.dj/tessdata2" cannot pass as inside "/f/.dj/tessdata".
     */
    private static boolean isInsideDir(String baseDir, String child) throws IOException {
        File base = new File(String.valueOf(baseDir)).getCanonicalFile();
        File target = new File(base, child).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getPath().startsWith(basePath);
    }

}
