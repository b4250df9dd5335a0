/*
 * Screen for checking and fetching app updates and resource files. onCreate fills the version
 * label, asks ActivityStartupChecker to fetch config, and prepares a DownloadRequest for the APK
 * URL. It also wires a button that hands MyApp.gameRepository to
 * ActivityStartupChecker.downloadCommonFiles. checkFile instead runs downloadResources, which
 * compares local file sizes and queues downloads into commonDir or its tessdata folder.
 * requestStoragePermission reads downloadRequest, and EasyPermissions routes permission results
 * back into this class's callbacks.
 */
package com.ixtazo.mn.activity.xz;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.download.model.DownloadRequest;
import com.ixtazo.mn.download.server.DownloadApkReceiver;
import com.ixtazo.mn.update.ActivityStartupChecker;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;

/**
 * 更新活动/资源下载
 */
public class UpdateActivity extends TitleActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Built in onCreate from the current version name and the APK URL; requestStoragePermission
     * reads both values from it, so it must not run before onCreate.
     */
    DownloadRequest downloadRequest;
    /**
     * Stays null until storage permission is held, which is why onDestroy checks it before
     * unregistering.
     */
    DownloadApkReceiver downloadReceiver;
    private Button updateButton;
    private String logTag = "UpdateActivity";
    private int retryCount = 0;

    /**
     * EasyPermissions re-invokes this method itself once the storageRequestCode request is fully
     * granted, so the granted branch runs both on a direct call and after the system dialog.
     */
    @AfterPermissionGranted(storageRequestCode)
   private void   requestStoragePermission(){
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
             IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_START");
            filter.addAction("ACTION_UPDATE");
            filter.addAction("ACTION_FINISHED");
            filter.addAction("ACTION_CANCEL");
            filter.addAction("ACTION_ERROR");
            downloadReceiver = new DownloadApkReceiver();
            registerReceiver(downloadReceiver, filter);
            DialogUtil.showDownloadDialog(this, downloadRequest.getDownloadUrl(), downloadRequest.getVersionName());

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this,  "更新应用需要打开存储权限", storageRequestCode, perms);
        }
    }

    /**
     * Left empty because the granted path is handled by the annotated requestStoragePermission.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * For each DownloadEntry whose local size differs from entry.size, starts an asynchronous GET
     * that writes the body into the resource folder; the method returns before any download
     * completes.
     */
    public void downloadResources(AppConfig updateConfig, Context mContext) {
        Log.e(logTag, "check commons...");
        try {
            for (DownloadEntry entry : updateConfig.downloadEntries) {
                String url = entry.url;
                String name = entry.fileName;
                String fName = new File(name).getName();
                // Extension is the text after the last dot of the bare file name, e.g.
                // "sub/eng.traineddata" gives "traineddata"; a name with no dot yields the whole
                // name and falls to the else branch.
                String ntype = fName.substring(fName.lastIndexOf(".") + 1);
                String path = AppManager.commonDir + "/tessdata/";
                File tessdata = new File(path);
                if (!tessdata.exists()) {
                    tessdata.mkdir();
                }
                String localPath;
                int size;
                // tflite and traineddata files belong under commonDir/tessdata/, every other type
                // directly under commonDir; name is appended as given, so subfolders in it carry
                // over.
                if (ntype.equals("tflite")) {
                    localPath = AppManager.commonDir + "/tessdata/" + name;
                    size = entry.size;
                } else if (ntype.equals("traineddata")) {
                    localPath = AppManager.commonDir + "/tessdata/" + name;
                    size = entry.size;
                } else {
                    localPath = AppManager.commonDir + "/" + name;
                    size = entry.size;
                }

                // localPath is used only for this size comparison; the download target is fpath plus
                // name.
                if (FileUtils.isSizeChanged(localPath, size)) {
                    String fpath = AppManager.commonDir;
                    if (ntype.equals("tflite") || ntype.equals("traineddata")) {
                        fpath = path;
                    }
                    // Names that resolve outside fpath, such as "../x", are logged and skipped
                    // without downloading.
                    if (!isInsideDir(fpath, name)) {
                        Logger.writeLog("资源路径无效：" + name);
                        continue;
                    }
                    CacheManager.clearAppCache(mContext);
                    OkHttpUtils
                            .get()
                            .url(url)
                            .build()
                            .execute(new FileCallBack(fpath, name) {
                                @Override
                                public void onError(Call call, Exception e, int i) {
                                    Logger.writeLog("资源下载失败！" + e.toString());
                                    ToastUtils.showLongToast(mContext, "网络异常，资源下载失败！"+name);
                                }

                                @Override
                                public void onResponse(File file, int i) {
                                    Log.e(logTag," file download：：："+name);
                                }
                            });
                }
            }
        } catch (Exception e) {
            Logger.writeLog("更新-更新字体包出错：" + e);
            ToastUtils.showLongToast(this, "资源下载失败！");
        }

    }

    public void app_dw(View view) {
        AppActions.openUrlInBrowser(this, this, ChannelUrls.DOWNLOAD_PAGE_URL);
    }

    /**
     * Canonicalizes both paths, resolving ".." and links, and requires the target to lie strictly
     * under the base. The separator is appended so base "/a/tess" rejects "/a/tessx/f"; a name
     * resolving to the base itself also fails, as does any IOException.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A permanent denial opens the settings dialog, whose return arrives in onActivityResult.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(logTag, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Handle permission denials, e.g. by showing specific rationale to the user.
        // Check if the user has ever denied the requested permissions.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Some permissions have been denied and the button must link to Settings panel to change.
            // Show the 'App needs permission' dialog.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * downloadResources only queues the requests, so the label returns to its idle text before any
     * file arrives.
     */
    public void checkFile(View v) {
        updateButton.setText("更新中……");
        downloadResources(MyApp.gameRepository, this);
        updateButton.setText("检测新资源");
    }
    public final int storageRequestCode = 1001;

    /**
     * Starts the APK download through UpdateService with broadcasts enabled, without passing
     * through the permission check in requestStoragePermission.
     */
    public void downnapk(View view) {
        ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setTitle("提示");
        mDialog.setMessage("正在下载中......");
        // The dialog can be dismissed with back; nothing else in this class dismisses it.
        mDialog.setCancelable(true);
        mDialog.onStart();
        mDialog.show();
        UpdateService.Builder.create(ChannelUrls.APK_DOWNLOAD_URL)
                .setIcon(12)
                .setIcon(12)
                .setSendBroadcast(true)
                .build(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached on return from the settings screen opened in onPermissionsDenied; the toast
        // shows for any resultCode.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(this, "你已打开存储权限，可以更新应用了", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        setTitle("记牌器");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        updateButton = findViewById(R.id.btn_update_file);
        //获取版本号名称
        String versionName = ChannelUtil.getVersionName(getApplicationContext());
        // On null the label keeps its layout text, and downloadRequest below is still built with a
        // null version name.
        if (versionName == null) {
            ToastUtils.showLongToast(this, "程序异常，获取版本失败！");
        } else {
            TextView apk_ver = findViewById(R.id.apk_ver);
            // Joins app version, config version, data version and build id, e.g. 2.1, 3, 5 and "7"
            // give "版本：V2.1_3_5_T7".
            apk_ver.setText("版本：V" + versionName + "_" + MyApp.gameRepository.configVersion + "_" + MyApp.gameRepository.dataVersion +"_T"+ getString(R.string.verbid));
        }
        ActivityStartupChecker checker= new ActivityStartupChecker(this, this);
        checker.fetchConfig(this);
        downloadRequest = new DownloadRequest(versionName, "", ChannelUrls.APK_DOWNLOAD_URL, 0);

         // This button uses ActivityStartupChecker, a separate path from checkFile and
         // downloadResources.
         findViewById(R.id.btn_update_y).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 ActivityStartupChecker checker=new  ActivityStartupChecker(UpdateActivity.this,UpdateActivity.this);
                 checker.downloadCommonFiles(MyApp.gameRepository);

             }
         });
    }

    @Override
    protected void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Forwarding to EasyPermissions is what triggers onPermissionsGranted, onPermissionsDenied and
     * the re-run of requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
