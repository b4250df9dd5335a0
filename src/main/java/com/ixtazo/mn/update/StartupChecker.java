/*
 * Loads the locally stored config_s.txt for callers that have only a Context, with no network
 * fetch and no activity navigation. loadConfig decrypts the file, parses it into
 * MyApp.gameRepository and encrypts it again, then compares the stored config version with the
 * config's configVersion. When the stored version is behind, it saves the new one and runs
 * prepareDirs, checkRunningGame and setupScale, and setupScale starts the resource downloads.
 * There is no app-version update check here, and errors open ErrorActivity through showError.
 */
package com.ixtazo.mn.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.core2.ConfigLoader;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.util.log.XorFileCipher;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;

public class StartupChecker {
    String tag = "SERV";

    Context context;

    public StartupChecker(Context context) {
        this.context = context;
    }

    /**
     * Can run on its own because it sets AppManager.commonDir itself rather than relying on an
     * earlier fetch.
     */
    public void loadConfig() {
        String errorMessage;
        String tips;
        Context errorContext;
        try {
            AppManager.commonDir = context.getFilesDir().getAbsolutePath() + "/.dj";
            Logger.writeLog("read conf");
            String configPath = AppManager.commonDir + "/config_s.txt";
            File localFile = new File(configPath);
            ConfigLoader loader;
            if (localFile.exists()) {
                try {
                    Thread.sleep(100);
                    // 先解密配置文件再读取
                    XorFileCipher.decryptFile(configPath, new XorFileCipher.ProgressListener() {
                        @Override
                        public void onProgress(long progress, long total) {
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "解析异常~！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    Logger.writeLog("解析异常—" + e.toString());
                }
                loader = new ConfigLoader();
                // The lines field must be filled before loader.loadConfig reads it.
                loader.lines = loader.readFileLines(configPath);
                AppConfig config = loader.loadConfig();
                MyApp.gameRepository = config;
                try {
                    Thread.sleep(100);
                    // 再次加密（恢复）
                    XorFileCipher.encryptFile(configPath, new XorFileCipher.ProgressListener() {
                        @Override
                        public void onProgress(long progress, long total) {
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "解析异常~！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    Logger.writeLog("解析异常—" + e.toString());
                }
                // The channel version is only checked for null and never compared with appVersion;
                // null ends in showError.
                if (ChannelUtil.getChannelVersion(context) != null) {
                    try {
                        double versionCodes = Double.parseDouble(config.configVersion);
                        String localConfigText = ConfigPrefs.getVersion(context);
                        Logger.writeLog("配置版本比较—" + localConfigText + "，" + versionCodes);
                        // A stored version that isn't numeric throws and reaches the catch below,
                        // which opens ErrorActivity.
                        double localConfig = Double.parseDouble(localConfigText);
                        resetDailyData();
                        // Setup runs only when the stored version is missing, zero or lower. For
                        // example, stored 2.0 against config 2.5 runs it, and stored 3.0 returns.
                        if (localConfigText.length() != 0 && localConfig != 0.0 && localConfig >= versionCodes) {
                            return;
                        }
                        // Saved before setup, so a later call skips setup even if downloads fail.
                        ConfigPrefs.setVersion(config.configVersion, context);
                        prepareDirs();
                        checkRunningGame();
                        setupScale();
                        return;
                    } catch (Exception e) {
                        System.out.println(e);
                        showError(context, e.toString(), "请卸载重新安装或联系客服");
                        return;
                    }
                }
                errorContext = context;
                errorMessage = "程序异常，获取版本失败！";
                tips = "程序异常，获取版本失败！";
            } else {
                errorContext = context;
                errorMessage = "文件不存在！";
                tips = "文件不存在！";
            }
            showError(errorContext, errorMessage, tips);
        } catch (Exception localException) {
            localException.printStackTrace();
            errorMessage = "异常A103";
            Logger.writeLog(errorMessage + "-" + localException);
            Log.e(errorMessage + "-", "" + localException);
            tips = "请卸载重新安装或联系客服";
            showError(context, errorMessage, tips);
        }
    }

    /**
     * Only tips reaches ErrorActivity; logMessage goes to the file log and logcat under tag.
     */
    public void showError(Context context, String logMessage, String tips) {
        ToastUtils.showLongToast(context, "出现异常*！");
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("tips", tips);
        context.startActivity(intent);
        Logger.writeLog("获取配置异常—" + logMessage);
        Log.e(this.tag, logMessage.toString());
    }

    /**
     * Downloads each entry whose local size differs from entry.size; .traineddata files go under
     * commonDir/tessdata. The requests run asynchronously and a failure is only logged.
     */
    public void downloadCommonFiles(AppConfig config) {
        Log.e(this.tag, "check commons...");
        Context ownerContext = this.context;
        config.commonNum.intValue();
        for (DownloadEntry entry : config.downloadEntries) {
            String url = entry.url;
            String fileName = entry.fileName;
            String checkDir = AppManager.commonDir;
            if (fileName.substring(fileName.lastIndexOf(".") + 1).equals("traineddata")) {
                checkDir = AppManager.commonDir + "/tessdata/";
            }
            if (FileUtils.isSizeChanged(checkDir + "/" + fileName, entry.size.intValue())) {
                String name = new File(fileName).getName();
                String saveDir;
                if (name.substring(name.lastIndexOf(".") + 1).equals("traineddata")) {
                    saveDir = AppManager.commonDir + "/tessdata/";
                    File tessDir = new File(saveDir);
                    if (!tessDir.exists()) {
                        tessDir.mkdir();
                    }
                } else {
                    saveDir = AppManager.commonDir;
                }
                // Rejects names that resolve outside saveDir, such as "../x", and continues with
                // the next entry.
                if (!isInsideDir(saveDir, fileName)) {
                    Log.e(tag, " file name rejected=" + fileName);
                    Logger.writeLog("资源路径无效！" + fileName);
                    continue;
                }
                OkHttpUtils.get().url(url).build().execute(new FileCallBack(saveDir, fileName) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(tag, " file download fail=" + fileName);
                        Logger.writeLog("资源下载失败！" + e.toString());
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        Log.e(tag, " file download scus=" + fileName);
                    }
                });
            }
        }
    }

    /**
     * Uses canonical paths with a trailing separator so that a sibling directory with a longer
     * name does not pass; an IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void checkRunningGame() {
        SharedPreferences preferences = this.context.getSharedPreferences("running", Context.MODE_PRIVATE);
        if (preferences.getString("running", "false").equals("true")) {
            preferences.getString("currentGameExec", "");
        }
    }

    public void prepareDirs() {
        Log.e(this.tag, "check dir...");
        // Replaces the commonDir set in loadConfig with the trailing-slash form.
        AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj/";
        FileUtils.ensureDirectory(AppManager.commonDir);
        FileUtils.ensureDirectory(AppManager.imageDir);
        FileUtils.ensureDirectory(AppManager.baseDir);
    }


    /**
     * Unlike the activity variant, it opens no splash screen and only starts the resource
     * downloads, then clears the app cache.
     */
    public void setupScale() {
        Log.e(this.tag, "check...");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        MyApp.density = dm.scaledDensity;
        MyApp.density = 3;
        Log.e("scale", String.valueOf(dm.scaledDensity));
        FileUtils.touchProjectFiles();

        downloadCommonFiles(MyApp.gameRepository);
        CacheManager.clearAppCache(context);
    }

    /**
     * Clears GameRunInfo and writes today's yyyy-MM-dd date, the current usersid and a false flag
     * per project whenever the day or the user changes. It needs MyApp.gameRepository to be set,
     * which loadConfig does first.
     */
    public void resetDailyData() {
        String date1 = new SimpleDateFormat("yyyy-MM-dd").format(new Date());


        SharedPreferences info = context.getSharedPreferences("GameRunInfo", Context.MODE_PRIVATE);
        String todayDate = info.getString("todaydate", "");
        int setuid = info.getInt("userid", 0);

        SharedPreferences uInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userid = uInfo.getInt("usersid", 0);

        if (todayDate == "" ||
                !todayDate.equals(date1) ||
                setuid != userid) {
            SharedPreferences.Editor runedClear = info.edit();
            runedClear.clear();
            runedClear.commit();
            SharedPreferences.Editor runed = info.edit();
            runed.putString("todaydate", date1);
            runed.putInt("userid", userid);
            for (ProjectInfo p : MyApp.gameRepository.projects) {
                runed.putBoolean(p.name, false);
            }

            runed.commit();

        }
    }
}
