/*
 * Shows a notice screen, and on every resume checks whether setup may begin; a grant of request
 * 123 also re-enters that check through the @AfterPermissionGranted method. Prompts are raised
 * only by regetqx through EasyPermissions, with results routed back through
 * onRequestPermissionsResult; a denial toasts and goes to the error page. On Android 11 or later,
 * manageStorageState lets the all-files settings page open at most once per instance, and
 * setupStep keeps later resumes from repeating setup. Log cleanup is scheduled in onCreate, and
 * back must be pressed twice within 2 seconds to exit.
 */
package com.ixtazo.mn.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.update.ActivityStartupChecker;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.FileUtils;
import com.ixtazo.mn.util.device.StorageState;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Startup screen. It waits for both storage permissions, plus all-files access on Android 11+,
 * then runs setup once and hands off to ActivityStartupChecker.
 */
public class CheckActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static String LOG_TAG ="check";
    /**
     * Zero until the first back press, so that press always shows the exit toast.
     */
    private long lastBackPressTime;
    /**
     * Set to this in onCreate and used for toasts and the ActivityStartupChecker.
     */
    private Context context;
    private ScrollView noticeScroll;
    private ImageView noticeImage;
    private final int permissionRequestCode = 100;

    /**
     * Only runInitialSetup changes it, moving 0 through 1 and 2 to 3 or 4 in one call, so any
     * later call sees a nonzero value and skips setup.
     */
    private int setupStep = 0; // 0=初始，1=授权完成，2=更新配置完成，3=有新包，4=无更新

    /**
     * Checked on every resume and requested by regetqx under code 123.
     */
    public String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };


    /**
     * true shows the loading image and hides the notice scroll, false the reverse; onCreate binds
     * both views before the first call.
     */
    protected void setLoadingVisible(Boolean visible) {
        if(visible){
            this.noticeScroll.setVisibility(View.GONE);
            this.noticeImage.setVisibility(View.VISIBLE);
        } else {
            this.noticeScroll.setVisibility(View.VISIBLE);
            this.noticeImage.setVisibility(View.GONE);
        }
    }


    @AfterPermissionGranted(123)
    private void requireSomePermission() {

        // Returns silently while either storage permission is missing; the prompt itself comes
        // only from regetqx.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            return;
        }


        // ============================================
        // Android 11+ 检查并请求 MANAGE_EXTERNAL_STORAGE
        // ============================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // 只请求一次
            if (manageStorageState == 11) {
                // Moving from 11 to 12 opens the settings page at most once; if the user returns
                // without granting, each later resume returns below and setup does not run.
                manageStorageState = 12;

                boolean gotManage = Environment.isExternalStorageManager();
                if (!gotManage) {
                    // 打开本应用的存储访问设置页
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The package: URI opens this app's entry in the all-files access settings.
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    this.startActivityForResult(intent, this.manageStorageRequestCode);
                }
            }
            // Returns whether or not the page was opened, so setup waits for a resume in which the
            // grant is present.
            return;
        }


        runInitialSetup();



    }

    private void runInitialSetup() {
        this.setLoadingVisible(true);

        // ✅ 只有在 setupStep == 0 时才执行一次
        if (setupStep == 0) {
            setupStep = 1; // 标记授权已完成
            // 初始化配置
            if (setupStep == 1) {
                setupStep = 2; // 标记配置已更新
                // A state above 7 sets step 3, otherwise step 4; for example 8 gives 3 and 7 gives
                // 4, and startMainFlow runs either way.
                int configState = StorageState.getConfigState(this);

                if (configState > 7) {
                    setupStep = 3; // 标记有新包
                } else {
                    setupStep = 4; // 标记无更新
                }
                this.startMainFlow();
            }
        }
        Log.e("Chk",setupStep+"");
    }
    //权限获取成功
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.i(LOG_TAG, "获取成功的权限" + list);
    }

    // 所有文件访问权限设置页的请求码
    private int manageStorageRequestCode = 10020;
    /**
     * 11 means the all-files settings page has not been opened yet, 12 that it has.
     */
    private int manageStorageState = 11; //弹窗状态

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Any denial leaves this screen for the error page rather than prompting again.
        ToastUtils.showLongToast(this, getString(R.string.qx_sma));
        AppActions.redirectToErrorPage(this);
        Log.i(LOG_TAG, "获取失败的权限" + list);
    }

    //返回键事件
    public void exitOnBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Presses more than 2000 ms apart each show the toast; a second press within 2000 ms
        // finishes and ends the process.
        if (currentTime - lastBackPressTime > 2000) {
            ToastUtils.showLongToast(context, "再按一次退出");
            lastBackPressTime = currentTime;
        } else {
            finish();
            System.exit(0);
        }
    }
    //跳转页面
    public void startMainFlow() {
        try {
            // The Handler is created on the main thread, so the checker starts there 100 ms later;
            // the try covers only the scheduling, not the delayed work.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ActivityStartupChecker checker = new ActivityStartupChecker(context, CheckActivity.this);
                    checker.fetchConfig(CheckActivity.this);
                }
            }, 100); // 延迟0.1秒
        } catch (Exception e) {
            System.out.println("YC2");
            e.printStackTrace();
        }
    }
    //删除日志文件
    public void clearLogs() {
        try {
            // Runs on the main thread 50 ms later; an exception thrown inside run is not caught by
            // this try.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    FileUtils.deleteExpiredLogs();
                }
            }, 50); // 延迟0.05秒
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLongToast(context, "清除日志失败");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.e("page","检测页");


        context = this;
        AppManager.registerActivity(this);

        // Both views must be bound before setLoadingVisible, which uses them.
        this.noticeScroll = findViewById(R.id.xuzhi);
        this.noticeImage = findViewById(R.id.rimg);
        this.clearLogs();
        this.setLoadingVisible(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //控制返回键退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press counts; auto-repeat events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitOnBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the settings page and permission
        // dialogs, which is how setup proceeds once rights are held.
        requireSomePermission();
    }

    // ===== 用户点击“重新获取”按钮事件方法：手动重新请求权限 =====
    public void regetqx(View v) {
        // 重新发起权限请求弹窗
        EasyPermissions.requestPermissions(this, this.getString(R.string.qx_sm), 123, permissions);
    }



}
