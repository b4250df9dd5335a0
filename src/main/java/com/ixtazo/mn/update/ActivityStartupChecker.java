/*
 * Runs the startup check for an activity. fetchConfig downloads config_s.txt into the app's files
 * directory and, if that fails, hands over to fetchConfigFallback, which requests backupConfigUrl.
 * Each successful download calls loadConfig, which parses the file into MyApp.gameRepository and
 * compares the channel version with the config's appVersion. A newer appVersion starts an APK
 * download; otherwise the stored config version from ConfigPrefs decides whether prepareDirs,
 * checkRunningGame and setupScale run. AppManager.commonDir is static state that several methods
 * overwrite, and resetDailyData and setupScale need MyApp.gameRepository to be set first.
 */
package com.ixtazo.mn.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.mn.activity.SplashActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.core2.ConfigLoader;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.util.AppActions;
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

/**
 * Keeps the Activity as well as the Context because openSplash and the update builder need an
 * Activity, while preferences, dialogs and toasts use the Context.
 */
public class ActivityStartupChecker {
    Context context;
    Activity activity;
    String logTag = "Fikchecks";

    // ===========主配置文件远程地址=============
    // 地址由系统属性 mn.config_url 给出，缺省为本机的后端
    private String configUrl = System.getProperty("mn.config_url", "http://127.0.0.1:8765/mobile/config_as_serv.txt");
    /**
     * Field initializers run in order, so this takes the value configUrl already holds, and both
     * requests go to the same address unless one field is reassigned.
     */
    private String backupConfigUrl = configUrl;

    public ActivityStartupChecker(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    // 从 context 的 toString 中取出类名
    private String getActivityName() {
        // Relies on the default Object.toString form "package.ClassName@hash". For example
        // "com.example.CheckActivity@1a2b" yields "CheckActivity"; a string without '@' makes
        // indexOf return -1 and substring throw.
        String contextString = context.toString();

        return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));

    }

    /**
     * Called from the download callbacks once config_s.txt is on disk, and expects
     * AppManager.commonDir to be set already.
     */
    public void loadConfig() {
        String errorMessage;
        String tips;
        Context errorContext;
        try {
            Logger.writeLog("read conf");
            String configPath = AppManager.commonDir + "/config_s.txt";
            File localFile = new File(configPath);
            if (localFile.exists()) {
                ConfigLoader loader = new ConfigLoader();
                // ConfigLoader.loadConfig reads the lines field, so it has to be filled before the
                // next call.
                loader.lines = loader.readFileLines(configPath);
                AppConfig config = loader.loadConfig();
                // Stored globally because resetDailyData, setupScale and downloadCommonFiles read
                // the config from MyApp rather than taking it as a parameter.
                MyApp.gameRepository = config;
                try {
                    Thread.sleep(100);
                    // The file is encrypted in place after parsing and the progress listener is
                    // empty; a failure here only shows a toast and logs, and the parsed config is
                    // still used.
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
                // A null channel version skips every branch below and ends in showError with the
                // version-failure message.
                String channelVersionName = ChannelUtil.getChannelVersion(context);
                if (channelVersionName != null) {
                    // Both versions are compared as doubles, so "1.2" against "1.10" gives 1.2 >=
                    // 1.1 and counts as up to date. Non-numeric text throws here, outside the
                    // inner try, and ends in the outer catch as A103.
                    double channelVersion = Double.parseDouble(channelVersionName);
                    double serverVersion = Double.parseDouble(config.appVersion);
                    if (channelVersion >= serverVersion) {
                        Log.e(logTag, "app版本验证成功," + channelVersion + "，" + serverVersion);

                        try {
                            double versionCodes = Double.parseDouble(config.configVersion);
                            String localConfigText = ConfigPrefs.getVersion(context);
                            Logger.writeLog("配置版本比较—" + localConfigText + "，" + versionCodes);
                            // A stored version that isn't numeric makes parseDouble throw, and the
                            // catch below sends the user to ErrorActivity.
                            double localConfig = Double.parseDouble(localConfigText);

                            // Runs before the version gate, so the daily per-project flags are
                            // checked on every load that gets this far.
                            resetDailyData();
                            // Setup is skipped only when the stored version is nonzero and at
                            // least the server's. For example, stored 3.0 against server 2.5 skips
                            // it, while stored 2.0 against server 2.5 runs it.
                            if (localConfigText.length() != 0 && localConfig != 0.0 && localConfig >= versionCodes) {
                                if (getActivityName().equals("CheckActivity"))
                                    openSplash();//仅在CheckActivity执行
                                return;
                            }
                            // The new version is saved before setup runs, so the next launch skips
                            // setup even if the resource downloads started below fail.
                            ConfigPrefs.setVersion(config.configVersion, context);

                            // Directories are created first so that downloadCommonFiles, reached
                            // through setupScale, has a commonDir to write into.
                            prepareDirs();
                            checkRunningGame();
                            setupScale();
                            return;
                        } catch (Exception e) {
                            System.out.println(e);
                            showError(context, e.toString(), "请卸载重新安装或联系客服");
                            return;
                        }
                    } else if (channelVersion < serverVersion) {
                        Log.e(logTag, "app发现新版本" + channelVersion + "，" + serverVersion);
                        Logger.writeLog("发现新版本！" + channelVersion + "，" + serverVersion);
                        // This dialog can't be cancelled and stays up while UpdateService fetches
                        // ChannelUrls.APK_DOWNLOAD_URL; the method then returns without running
                        // setup.
                        final ProgressDialog dialog = new ProgressDialog(context);
                        dialog.setTitle("提示");
                        dialog.setMessage("发现新版本，下载中......");
                        dialog.setCancelable(false);
                        dialog.onStart();
                        dialog.show();
                        UpdateService.Builder
                                .create(ChannelUrls.APK_DOWNLOAD_URL)
                                .setIcon(12)
                                .setSendBroadcast(true)
                                .build(activity);
                    }
                    return;

                }
                // Reached only when the channel version is null.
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
            errorMessage = "异常A103";
            Logger.writeLog(errorMessage + "-" + localException);
            tips = "请卸载重新安装或联系客服";
            showError(context, errorMessage, tips);
        }
    }

    /**
     * The parameter context owns the dialog and the callbacks, while this.context supplies the
     * files directory.
     */
    public void fetchConfig(final Context context) {
        try {
            // Sets commonDir with a trailing slash, so loadConfig's path gains a double slash,
            // which File accepts.
            AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj/";
            final String url = configUrl;
            final String fileName = "config_s.txt";
            final String fileDir = AppManager.commonDir;
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setTitle("正在获取数据");
            dialog.setMessage("请耐心等待~");
            dialog.onStart();
            dialog.show();
            // The request is asynchronous, so this method returns before the file arrives; all
            // later steps start from the callbacks.
            OkHttpUtils.get()
                    .url(url)
                    .build()
                    .execute(new FileCallBack(fileDir, fileName) {
                        @Override
                        public void inProgress(float progress, long total, int id) {

                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (dialog != null)
                                dialog.dismiss();
                            Logger.writeLog("读取配置异常1—" + e);
                            fetchConfigFallback(context);
                        }

                        @Override
                        public void onResponse(File file, int id) {
                            Logger.writeLog("读取配置成功1");
                            loadConfig();
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            Logger.writeLog("getConfig读取配置异常1—" + e);
            e.printStackTrace();
            System.out.println("初始化异常1：" + e);
        }

    }

    /**
     * The tips text is the only thing passed to ErrorActivity; logMessage goes to the file log and
     * logcat.
     */
    public void showError(Context context, String logMessage, String tips) {
        ToastUtils.showLongToast(context, "出现异常*！");
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("tips", tips);
        context.startActivity(intent);
        Logger.writeLog("获取配置异常—" + logMessage);
        Log.e(this.logTag, logMessage.toString());
    }

    /**
     * For each entry, only files whose on-disk size differs from entry.size are downloaded. Names
     * ending in .traineddata are placed under commonDir/tessdata, so "eng.traineddata" goes to
     * commonDir/tessdata/eng.traineddata.
     */
    public void downloadCommonFiles(AppConfig config) {
        Log.e(this.logTag, "check commons...");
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
                        // mkdir creates only the last level, so commonDir must already exist,
                        // which prepareDirs ensures earlier in the flow.
                        tessDir.mkdir();
                    }
                } else {
                    saveDir = AppManager.commonDir;
                }
                // Skips entries whose name resolves outside saveDir, such as "../x.bin", and logs
                // the rejected name.
                if (!isInsideDir(saveDir, fileName)) {
                    Log.e(logTag, " file name rejected=" + fileName);
                    Logger.writeLog("资源路径无效！" + fileName);
                    continue;
                }
                // Downloads are started and not awaited, and a failure is only logged, so the
                // method returns while the files are still arriving.
                OkHttpUtils.get().url(url).build().execute(new FileCallBack(saveDir, fileName) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(logTag, " file download fail=" + fileName);
                        Logger.writeLog("资源下载失败！" + e.toString());
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        Log.e(logTag, " file download scus=" + fileName);
                    }
                });
            }
        }

    }

    /**
     * Compares canonical paths and adds a trailing separator, so a base of "/a/dj" does not accept
     * "/a/dj2/x". An IOException counts as outside.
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

    /**
     * The last attempt: it sets commonDir without a trailing slash, and its onError goes straight
     * to showError with no further retry.
     */
    public void fetchConfigFallback(final Context context) {
        try {
            AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj";
            final String url = backupConfigUrl;
            final String fileName = "config_s.txt";
            final String fileDir = AppManager.commonDir;
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setTitle("正在获取数据");
            dialog.setMessage("请耐心等待");
            dialog.onStart();
            dialog.show();
            OkHttpUtils.get()
                    .url(url)
                    .build()
                    .execute(new FileCallBack(fileDir, fileName) {
                        @Override
                        public void inProgress(float progress, long total, int id) {

                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (dialog != null)
                                dialog.dismiss();
                            showError(context, e.toString(), "cn访问出错，请检查网络");
                        }

                        @Override
                        public void onResponse(File file, int id) {
                            Logger.writeLog("读取配置成功2");
                            // As in fetchConfig, parsing and any splash transition happen before
                            // the dialog is dismissed.
                            loadConfig();
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            showError(context, e.toString(), "配置异常RD01");
        }

    }

    public void prepareDirs() {
        Log.e(logTag, "check dir...");
        // Overwrites commonDir with the trailing-slash form whichever fetch set it; imageDir and
        // baseDir are used as AppManager holds them.
        AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj/";
        FileUtils.ensureDirectory(AppManager.commonDir);
        FileUtils.ensureDirectory(AppManager.imageDir);
        FileUtils.ensureDirectory(AppManager.baseDir);
    }


    public void setupScale() {
        Log.e(logTag, "check...");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        MyApp.density = dm.scaledDensity;
        MyApp.density = 3;
        Log.e("scale", String.valueOf(dm.scaledDensity));
        // Runs before downloadCommonFiles; the downloads run asynchronously, so the splash switch
        // and the cache clear below don't wait for them.
        FileUtils.touchProjectFiles();
        downloadCommonFiles(MyApp.gameRepository);
        if (getActivityName().equals("CheckActivity"))
            openSplash();//仅在CheckActivity执行

        CacheManager.clearAppCache(context);
    }

    public void resetDailyData() {
        // The day key uses the yyyy-MM-dd form of the device's local date.
        String date1 = new SimpleDateFormat("yyyy-MM-dd").format(new Date());


        SharedPreferences info = context.getSharedPreferences("GameRunInfo", Context.MODE_PRIVATE);
        String todayDate = info.getString("todaydate", "");
        int setuid = info.getInt("userid", 0);

        SharedPreferences uInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userid = uInfo.getInt("usersid", 0);

        // Resets when there is no stored day, the stored day differs from today, or the stored
        // userid differs from userInfo's usersid; for example, stored 5 against current 7 resets.
        if (todayDate == "" ||
                !todayDate.equals(date1) ||
                setuid != userid) {
            SharedPreferences.Editor runedClear = info.edit();
            // The clear is committed on its own before the new values are written, so keys for
            // projects no longer in the config are dropped.
            runedClear.clear();
            runedClear.commit();
            SharedPreferences.Editor runed = info.edit();
            runed.putString("todaydate", date1);
            runed.putInt("userid", userid);
            // Needs MyApp.gameRepository set, which loadConfig does before calling here; projects
            // that share a name end up under one key.
            for (ProjectInfo p : MyApp.gameRepository.projects) {
                runed.putBoolean(p.name, false);
            }

            runed.commit();

        }
    }

    /**
     * Sleeps 800 ms on the calling thread, then starts SplashActivity and finishes the held
     * activity; any exception is only printed.
     */
    public void openSplash() {
        try {
            Thread.sleep(800);
            AppActions.startActivityAndFinish(activity, SplashActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
