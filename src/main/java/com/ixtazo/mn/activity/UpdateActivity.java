/*
 * Shows the current version, checks for updates and can download the new package once storage read
 * permission is held. onCreate builds the version label, runs UpdateChecker once, prepares a
 * DownloadTask from the configured download URL and reruns the checker whenever the update button
 * is tapped. methodRequiresPermission either registers DownloadApkReceiver for five download
 * actions and starts DownloadUtil, or asks EasyPermissions for the permission under request code
 * 1001. Its annotation lets EasyPermissions call it again after a grant. onDestroy unregisters the
 * receiver only if it was registered.
 */
package com.ixtazo.mn.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.VersionUtil;
import com.ixtazo.mn.download.entity.DownloadTask;
import com.ixtazo.mn.download.server.DownloadApkReceiver;
import com.ixtazo.mn.download.service.DownloadUtil;
import com.ixtazo.mn.update.UpdateChecker;
import com.ixtazo.banner.util.ToastUtil;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 *  更新
 *
 */
public class UpdateActivity extends TitleActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * The annotation and requestPermissions use the literal 1001, so changing this field alone
     * changes neither of them.
     */
    public final int requestCode = 1001;
    private String logTag = "UpdateActivity";

    DownloadTask downloadTask;

    private int retryCount = 0;

    DownloadApkReceiver apkReceiver;

    @AfterPermissionGranted(1001)
    private void methodRequiresPermission(){
        String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE };
        // Runs the download branch only when the permission is already held; otherwise the request
        // below leads EasyPermissions back here after a grant.
        if (EasyPermissions.hasPermissions(this, perms)) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("ACTION_START");
            mIntentFilter.addAction("ACTION_UPDATE");
            mIntentFilter.addAction("ACTION_FINISHED");
            mIntentFilter.addAction("ACTION_CANCEL");
            mIntentFilter.addAction("ACTION_ERROR");

            // Registered before the download starts, so broadcasts for the start action can reach
            // it.
            apkReceiver = new DownloadApkReceiver();
            registerReceiver(apkReceiver, mIntentFilter);

            DownloadUtil.startDownload(this, downloadTask.getUrl(), downloadTask.getFileName());

        } else {
            EasyPermissions.requestPermissions(this, "更新应用需要打开存储权限", 1001, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(logTag, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Only a permanent denial leads to the app-settings dialog; any other denial is just
        // logged.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // DEFAULT_SETTINGS_REQ_CODE identifies the return from the settings screen opened by the
        // dialog above.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            //从应用设置页面返回
            Toast.makeText(this, "你已打开存储权限，可以更新应用了", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        setTitle("记牌器");
        setBackButton(R.string.text_back, true);
        setForwardButton(R.string.btn_forward, false);
        final String strVersion = VersionUtil.getVersionName(getApplicationContext());
        if( strVersion == null ){
            //版本获取失败
            ToastUtil.show(this,"程序异常，获取版本失败！");
        }else{
            TextView apk_ver = (TextView) findViewById(R.id.apk_ver);
            // For version "2.1", channel "gp" and build number 7, the label reads "版本号：V2.1_gp_7".
            apk_ver.setText("版本号：V"+strVersion + "_" + MyApp.appConfig.channel + "_"+ MyApp.appConfig.buildNo);
        }
        new UpdateChecker(UpdateActivity.this,this).checkUpdate(this);

        // Built even when the version name is null, so a later download can still read the URL.
        downloadTask = new DownloadTask(strVersion, "", MyApp.appConfig.downloadUrl, 0);

        //检查更新
        findViewById(R.id.btn_update_y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UpdateChecker(UpdateActivity.this,UpdateActivity.this).checkUpdate(UpdateActivity.this);

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if the download branch ran, and unregistering one that was
        // never registered throws, hence the null check.
        if (apkReceiver != null) {
            unregisterReceiver(apkReceiver);
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call the granted and denied callbacks and rerun the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
