/*
 * Fetches the configuration file from a primary address, or from a fallback address, into the
 * app's files directory. It then runs the version checks on it: an older installed app starts an
 * APK download, a new config version refreshes directories and common resources, and otherwise the
 * flow continues to the splash screen. downloadConfig and downloadConfigFallback set the shared
 * AppManager.commonDir and call checkConfig on success. checkConfig loads the file into
 * MyApp.gameRepository for resetDailyPrefs and downloadCommonFiles. Every failure is routed to
 * showError, which opens ErrorActivity.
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
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.core2.ConfigLoader;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.util.log.XorFileCipher;
import com.ixtazo.mn.util.storage.PrefStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;

/**
 * 更新提示
 */
public class UpdateChecker2 {
    String logTag = "Fikchecks";
    Activity activity;
    Context context;
    /**
     * Primary source of config_s.txt, requested by downloadConfig.
     */
    private String configUrl = "http://config.example/jpq_mobiles/t_sea/config_as_serv.txt";
    /**
     * Initialized from configUrl, so downloadConfigFallback requests the same address unless this
     * field is changed.
     */
    private String backupConfigUrl = configUrl;

    public UpdateChecker2(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Returns the text between the last dot and the "@" of the context's toString, e.g.
     * "CheckActivity" from "com.a.b.CheckActivity@1f3c"; without "@" substring throws.
     */
    private String getContextClassName() {
        String simpleName = this.context.toString();
        return simpleName.substring(simpleName.lastIndexOf(".") + 1, simpleName.indexOf("@"));
    }

    /**
     * Canonical resolution follows ".." and links, and the target must sit strictly below the
     * base, so "../x" under files/.dj fails. An IOException also counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String fileName) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 检测配置
     */
    public void checkConfig() {
        try {
            Thread.sleep(30);
            Logger.writeLog( "read conf");
            // The path comes from AppManager.commonDir, so one of the download methods, or some
            // other setter of commonDir, must run first; with commonDir null the path becomes
            // "null/config_s.txt".
            String lSour = AppManager.commonDir  + "/config_s.txt";
            File lFile = new File(lSour);
            Context context;
            String errMsg;
            String errTip;

            if (lFile.exists()) {
                // The downloaded file is parsed as received, with no decrypt step, and becomes
                // MyApp.gameRepository before anything else reads it.
                ConfigLoader configLoader = new ConfigLoader();
                configLoader.lines = configLoader.readFileLines(lSour);
                AppConfig gameRepository = configLoader.loadConfig();

                MyApp.gameRepository = gameRepository;
                PrefStore.saveServerUrls(this.context);

                try {
                    Thread.sleep(100);
                    // Encrypts the freshly read file at that path; a failure here only toasts and
                    // logs, and the version checks still run.
                    XorFileCipher.encryptFile(lSour, new XorFileCipher.ProgressListener() {
                        @Override
                        public void onProgress(long processedBytes, long totalBytes) {
                        }
                    });

                } catch (Exception e) {
                    Toast.makeText(this.context, "解析异常~！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    Logger.writeLog( "解析异常—" + e.toString());
                }
                String currentVersion = ChannelUtil.getChannelVersion(this.context);
                // Only this null-version case and the missing-file case reach showError at the
                // end; every other branch returns.
                if (currentVersion == null) {
                    context  = this.context;
                    errMsg = "程序异常，获取版本失败！";
                    errTip = "程序异常，获取版本失败！";
                } else {
                    // Versions compare as doubles: installed "1.5" against a config appVersion of
                    // "1.6" takes the update branch, while equal values take the verified branch.
                    double oldVersion = Double.parseDouble(currentVersion);
                    double currentVersion2 = Double.parseDouble(gameRepository.appVersion);
                    if (oldVersion >= currentVersion2) {
                        Log.e(this.logTag, "app版本验证成功," + oldVersion + "，" + currentVersion2);
                        try {
                            double newConfigVersion = Double.parseDouble(gameRepository.configVersion);
                            String oldConfigVersionStr = ConfigPrefs.getVersion(this.context);
                            Logger.writeLog( "配置版本比较—" + oldConfigVersionStr + "，" + newConfigVersion);
                            double oldConfigVersion = Double.parseDouble(oldConfigVersionStr);
                            // Runs before the config-version decision, so the daily flags are
                            // reset on every branch that follows.
                            resetDailyPrefs();

                            // A stored config version of 0, or one below the new value (3.0
                            // against 3.1), triggers the refresh; otherwise only a CheckActivity
                            // host continues to the splash.
                            if (oldConfigVersionStr.length() == 0 || oldConfigVersion == 0.0d || !(oldConfigVersion >= newConfigVersion)) {
                                prepareDirs();
                                checkRunningState();

                                setupDisplayAndLaunch();
                                // Stored only after the refresh steps finish. If
                                // setupDisplayAndLaunch or an earlier step throws, the catch below
                                // shows an error and the old version stays, so the next check
                                // treats the config as new again.
                                ConfigPrefs.setVersion(gameRepository.configVersion, this.context);
                                return;
                            } else if  (getContextClassName().equals("CheckActivity")) {
                                startSplash();
                                return;
                            } else {
                                return;
                            }
                        } catch (Exception e2) {
                            System.out.println(e2);
                            showError(this.context, e2.toString(), "请卸载重新安装或联系客服");
                            return;
                        }
                    } else if (oldVersion < currentVersion2) {
                        Log.e(this.logTag, "app发现新版本" + oldVersion + "，" + currentVersion2);
                        Logger.writeLog( "发现新版本！" + oldVersion + "，" + currentVersion2);
                        // A newer app version shows a non-cancelable progress dialog and hands the
                        // APK URL to UpdateService, ending the check without starting the splash.
                        ProgressDialog dialog2 = new ProgressDialog(this.context);
                        dialog2.setTitle("提示");
                        dialog2.setMessage("已发现新版本，正在下载中......");
                        dialog2.setCancelable(false);
                        dialog2.onStart();
                        dialog2.show();

                        UpdateService.Builder.create(ChannelUrls.APK_DOWNLOAD_URL)
                                .setIcon(12)
                                .setSendBroadcast(true)
                                .build(activity);
                        return;
                    } else {
                        return;
                    }
                }
            } else {
                context  = this.context;
                errMsg = "文件不存在！";
                errTip = "文件不存在！";
            }
            showError(context,errMsg,errTip);
        } catch (Exception e3) {
            // Catches anything not handled above, such as an unparsable app version, and reports
            // the fixed code A103.
            e3.printStackTrace();
            Logger.writeLog( "异常A103-" + e3);
            Log.e("异常A103-", "" + e3);
            showError(this.context, "异常A103", "请卸载重新安装或联系客服");
        }
    }

    /**
     * 下载配置
     *
     * @param context 应用程序上下文
     */
    public void downloadConfig(final Context context) {

        try {
            // Sets commonDir to files/.dj/ before the request, so the checkConfig run on success
            // reads the file from the folder FileCallBack saved it into.
            String lDest = AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj/";
            String url = this.configUrl;
            OkHttpUtils.get().url(url).build().execute(new FileCallBack(lDest, "config_s.txt") {
                @Override
                public void inProgress(float f,long j, int i) {
                }

                @Override
                public void onError(Call call, Exception obj, int i) {
                    // A failed primary download goes straight to the fallback; only the fallback's
                    // own failure reaches showError.
                    Logger.writeLog("读取配置异常1—" + obj);
                    UpdateChecker2.this.downloadConfigFallback(context);
                }

                @Override
                public void onResponse(File obj, int i) {
                    Logger.writeLog( "读取配置成功1");
                    // A successful download re-enters checkConfig, so the whole version decision
                    // runs on the fresh file.
                    UpdateChecker2.this.checkConfig();
                }
            });
        } catch (Exception e) {
            // Errors thrown while starting the request are only logged and printed; no fallback
            // and no error screen follow.
            Logger.writeLog( "getConfig读取配置异常1—" + e);
            e.printStackTrace();
            System.out.println("初始化异常1：" + e);
        }
    }

    /**
     * 显示错误信息
     */
    public void showError(Context context , String errmsg  , String errtips) {
        // Only errtips is shown on ErrorActivity, through the "tips" extra; errmsg is only logged.
        ToastUtils.showLongToast(context, "出现异常*！");
        Intent showWindow = new Intent(context, ErrorActivity.class);
        showWindow.putExtra("tips", errtips);
        context.startActivity(showWindow);

        Logger.writeLog("获取配置异常—" + errmsg);
        Log.e(this.logTag, errmsg.toString());
    }

    /**
     * 下载游戏的公共资源
     *
     * @param config 应用程序的配置信息
     */
    public void downloadCommonFiles(AppConfig config) {
        // Queues an asynchronous download for every entry whose local file fails the size check,
        // and returns before any of them completes; outcomes are only logged.
        Log.e(this.logTag, "check commons...");
        Context context = this.context;

        int i = 1;
        int length = config.commonNum.intValue();
        for (DownloadEntry next : config.downloadEntries) {
            String url = next.url;
            final String fileName = next.fileName;
            String destStr = AppManager.commonDir;
            //文件位置
            String substring = fileName.substring(fileName.lastIndexOf(".") + i);
            if (substring.equals("traineddata")) {
                destStr = AppManager.commonDir  + "/tessdata/";
            }

            // Only when FileUtils.isSizeChanged reports a mismatch with next.size at the chosen
            // destination is the file fetched.
            if (FileUtils.isSizeChanged(destStr + "/" + fileName, next.size.intValue())) {
                File file = new File(fileName);
                String name = file.getName();
                String substringx = name.substring(name.lastIndexOf(".") + 1);
                // The folder is derived again from the bare file name, and tessdata is created
                // when absent because FileCallBack writes into destStrx.
                String destStrx = AppManager.commonDir;
                if (substringx.equals("traineddata")) {
                    destStrx = AppManager.commonDir  + "/tessdata/";
                    File file2 = new File(destStrx);
                    if (!file2.exists()) {
                        file2.mkdir();
                    }
                }

                // Names that would resolve outside the target folder are logged and skipped
                // instead of downloaded.
                if (!isInsideDir(destStrx, fileName)) {
                    Log.e(this.logTag, " file path invalid=" + fileName);
                    continue;
                }

                OkHttpUtils.get().url(url).build().execute(new FileCallBack(destStrx, fileName) {
                    @Override
                    public void onError(Call call, Exception obj, int i) {
                        Log.e(UpdateChecker2.this.logTag, " file download fail=" + fileName);
                        Logger.writeLog("资源下载失败！" + obj.toString());
                    }

                    @Override
                    public void onResponse(File obj, int i) {
                        Log.e(UpdateChecker2.this.logTag, " file_download scus=" + fileName);
                    }
                });
            }
        }
    }

    /**
     * 检测程序是否在运行
     */
    public void checkRunningState() {
        SharedPreferences settings = this.context.getSharedPreferences("running", Context.MODE_PRIVATE);
        String runningFlag = "true";
        if (settings.getString("running", "false").equals(runningFlag)) {
            String currExecName = settings.getString("currentGameExec", "");
        }
    }

    /**
     * 下载配置2
     */
    public void downloadConfigFallback(final Context context) {

        try {
            // Second attempt, saving into files/.dj without a trailing slash; checkConfig then
            // reads files/.dj/config_s.txt, the same file. A failure here shows the network error
            // screen, so the chain stops after at most two requests.
            String lDest = AppManager.commonDir = this.context.getFilesDir().getAbsolutePath() + "/.dj";
            String url = this.backupConfigUrl;
            OkHttpUtils.get().url(url).build().execute(new FileCallBack(lDest, "config_s.txt") {
                @Override
                public void inProgress(float f,long j, int i) {
                }

                @Override
                public void onError(Call call, Exception obj, int i) {
                    UpdateChecker2.this.showError(context, obj.toString(),"cn访问出错，请检查网络");
                }

                @Override
                public void onResponse(File obj, int i) {
                    Logger.writeLog( "读取配置成功2");
                    UpdateChecker2.this.checkConfig();
                }
            });
        } catch (Exception e) {
            // Errors while starting the fallback request also open the error screen, with code
            // RD01.
            showError(context, e.toString(),"配置异常RD01");
        }
    }

    /**
     * 准备配置目录
     */
    public void prepareDirs() {
        Log.e(this.logTag, "check dir...");
        // Resets commonDir to files/.dj/ and ensures it, AppManager.imageDir and
        // AppManager.baseDir exist.
        AppManager.commonDir  = this.context.getFilesDir().getAbsolutePath() + "/.dj/";
        FileUtils.ensureDirectory(AppManager.commonDir );
        FileUtils.ensureDirectory(AppManager.imageDir);
        FileUtils.ensureDirectory(AppManager.baseDir);
    }

    /**
     * 设置显示并启动应用程序
     */
    public void setupDisplayAndLaunch() {
        // Starts the asynchronous common-file downloads, goes to the splash only for a
        // CheckActivity host, then clears the app cache without waiting for the downloads.
        Log.e(this.logTag, "check...");
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getApplicationContext().getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
        MyApp.density = metrics.scaledDensity;
        MyApp.density = 3.0f;

        Log.e("scale", String.valueOf(metrics.scaledDensity));
        FileUtils.touchProjectFiles();
        downloadCommonFiles(MyApp.gameRepository);

        if(getContextClassName().equals("CheckActivity")){
            startSplash();
        }
        CacheManager.clearAppCache(this.context);
    }

    public void resetDailyPrefs() {

        // Today's yyyy-MM-dd string is compared with the stored "todaydate", and the userInfo
        // "usersid" with the stored "userid"; a missing id reads as 0. MyApp.gameRepository must
        // be loaded, as its projects are iterated.
        String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences gamePrefs = this.context.getSharedPreferences("GameRunInfo", 0);
        String lastDate = gamePrefs.getString("todaydate", "");
        int lastUserId = gamePrefs.getInt("userid", 0);

        SharedPreferences userInfoXml = this.context.getSharedPreferences("userInfo", 0);
        int userId = userInfoXml.getInt("usersid", 0);

        // A date from an earlier day or a different user triggers the reset. The clear is
        // committed first, so only the date, the user id and one false flag per project name
        // remain.
        if (lastDate == "" || (!lastDate.equals(nowDate)) || lastUserId != userId) {
            SharedPreferences.Editor editor00 = gamePrefs.edit();
            editor00.clear();
            editor00.commit();


            SharedPreferences.Editor editor2 = gamePrefs.edit();
            editor2.putString("todaydate", nowDate);
            editor2.putInt("userid", userId);

            for (ProjectInfo projInfo : MyApp.gameRepository.projects) {
                editor2.putBoolean(projInfo.name, false);
            }
            editor2.commit();

        }
    }

    public void startSplash() {
        try {
            // Waits 100 ms, then starts SplashActivity from the stored activity and finishes it;
            // exceptions are only printed.
            Thread.sleep(100);
            AppActions.startActivityAndFinish(activity, SplashActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
