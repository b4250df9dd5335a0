/*
 * Shows a full-screen ad with a countdown before moving the user on, and meanwhile checks login
 * state and local resource files. On each resume, loadAd picks an ad image. If one is shown, a
 * Timer sends a tick each second to the main-thread handler, which updates the countdown and calls
 * stopCountdown when it runs out; if none is shown, openMode becomes 2 and stopCountdown runs at
 * once. stopCountdown leads to resumeAfterAd, which goes on only while the page is active.
 * checkLogin then sends logged-out users to LoginActivity and sends logged-in users through
 * checkUsage or checkUpdate, which end in openHome or in a logout with a message. Separately,
 * onStart schedules a check of the resource file count.
 */
package com.ixtazo.mn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.check.AccessChecker;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.resource.ResourceUpdater;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.ads.AdPrefs;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/*******************************************************************************************
 *   开屏广告页，同时进行用户登录状态检测和资源文件检测
 *******************************************************************************************/
public class SplashActivity extends Activity {
    private ImageView adImage;        //全屏广告图
    private TextView countdownView;  //倒计时提示
    private LinearLayout ggLayout; //广告容器
    private LinearLayout dmLayout; //广告提示容器
    /**
     * The handler shows the value and then decrements it, so from 5 it shows 5, 4, 3, 2, 1, 0 over
     * six ticks and stops once the value drops to -1.
     */
    private int countdownSeconds = 5; //广告等待时间

    /**
     * Stays -1 when no ad was picked; xq only opens an ad detail when this is 0 or more.
     */
    private int adIndex = -1; //广告拉取索引
    private Timer timer;
    /**
     * Set false in onStop and when an ad detail is opened, so a countdown that ends meanwhile does
     * not move on to login or home.
     */
    private boolean active = true; //页面是否处于前台
    /**
     * loadAd switches this to 2 when no ad image could be shown; checkLogin then runs checkUpdate
     * instead of checkUsage.
     */
    private int openMode = 1; //开启模式，1：展示广告后进入；2：未展示广告直接进入
    
    /**
     * Created on the main thread during activity construction, so Timer ticks from the background
     * thread are delivered here and views are touched only on the main thread.
     */
    private Handler messageHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                countdownView.setText(countdownSeconds > 0 ? ("" + countdownSeconds) : "0");
                countdownSeconds--;
                // Reached after the tick that displayed 0, which ends the ad and continues the
                // startup flow.
                if (countdownSeconds < 0) {
                    //关闭splashAd
                    stopCountdown();
                }
            }
        }
    };

    /**
     * In mode 2 the ad layers are hidden before the login check, because no ad image was loaded.
     */
    private void resumeAfterAd() { //广告关闭后继续执行操作
        if (active) {
            if (openMode == 2)
                hideAdLayers();
            checkLogin();
            Log.e("", "关闭3");
        }
    }

    private void startCountdown() {
        // Any earlier timer is cancelled below, so repeated resumes do not stack several timers
        // sending ticks.
        showAdLayers();
        //倒计时
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(1);
            }
        };
        // First tick after 1 ms, then one every 1000 ms, until the timer is cancelled.
        timer.schedule(task, 1, 1000);
    }

    private void showAdLayers() {
        dmLayout.setVisibility(View.VISIBLE);
        ggLayout.setVisibility(View.VISIBLE);
    }

    private void hideAdLayers() {
        dmLayout.setVisibility(View.GONE);
        ggLayout.setVisibility(View.GONE);
    }

    public void checkLogin() {//登录状态检测
        // Logged-in users go through the access checks; others are sent straight to the login
        // page, which replaces this one.
        if (UserSession.isLoggedIn(this, SplashActivity.this)) {
            if (openMode == 1) checkUsage();
            else checkUpdate();
            Log.e("", "open_load=" + openMode);
        } else { //未登录
            //直接进入主登录页面
            AppActions.startActivityAndFinish(this, LoginActivity.class);
        }
    }

    public void loadAd() {
        Bitmap bitmap;
        String url;
        boolean isAdActive = false;
        try {
            // Stores the current ad count before the next index is chosen from the stored
            // preferences.
            AdPrefs.saveNum(String.valueOf(MyApp.gameRepository.adCount), this);
            //广告拉取管理
            adIndex = AdPrefs.nextAdIndex(this);
            // A negative index means no ad this round; isAdActive stays false and the no-ad path
            // runs below.
            if (adIndex >= 0) {
                AdPrefs.saveCurr(adIndex, this);
                if (MyApp.gameRepository.adList.get(adIndex).code != null) {
                    // The image is read from the shared directory under the ad's code. If the code
                    // is null, no image is set and the no-ad path is taken.
                    url = AppManager.commonDir + "/" + MyApp.gameRepository.adList.get(adIndex).code;
                    bitmap = BitmapFactory.decodeFile(url);
                    try {
                        File file = new File(url);
                        // A missing file shows the bundled default image but still counts as no
                        // ad, so no countdown starts.
                        if (!file.exists()) { //图片不存在，加载默认图片
                            adImage.setImageResource(R.drawable.adv1);
                            isAdActive = false;
                        } else { //图片文件存在正常加载广告
                            adImage.setImageBitmap(bitmap);
                            isAdActive = true;
                        }
                    } catch (Exception e1) {
                        Log.e("", "全屏图片不存在");
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // With an ad, the countdown runs and ends the page later. Without one, openMode 2 and
        // stopCountdown move on at once: layers hidden, then checkLogin, then checkUpdate.
        if (isAdActive) startCountdown();  // 倒计时视图管理
        else {
            openMode = 2;
            stopCountdown();
        }
    }

    public void checkUpdate() {//更新资源
        // When the feature flag is off, no checks run and home opens directly.
        if (AppConfig.isFeatureEnabled()) {
            final ProgressDialog progressDialog = new ProgressDialog(getApplicationContext());
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在更新数据，请稍等......");
            progressDialog.setCancelable(false);
            progressDialog.onStart();
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // tips[1] holds the first failed check's message; it stays empty only when
                        // device, coins and time-limit checks all pass.
                        String[] tips = {"", ""};
                        if (AccessChecker.checkDevice(getApplicationContext())) {
                            if (AccessChecker.checkCoins(getApplicationContext())) {
                                if (AccessChecker.checkTimeLimit(getApplicationContext())) {
                                    Log.e("", "检测通过");
                                    if (progressDialog != null) progressDialog.dismiss();
                                    openHome();
                                } else tips[1] = "使用数据异常，请重新登录！";
                            } else tips[1] = "用户信息异常，请重新登录！";
                        } else tips[1] = "同个账号一天内只能在一台手机上登录！";
                        // A non-empty message means a check failed, so the user is logged out and
                        // shown that message instead of going home.
                        if (tips[1].length() > 0) {
                            if (progressDialog != null) progressDialog.dismiss();
                            AppActions.logoutAndShowMessage(getApplicationContext(), tips[1], SplashActivity.this);
                        }
                    }
                }).start();
            } catch (Exception e1) {
                progressDialog.dismiss();
                if (!SplashActivity.this.isFinishing()) progressDialog.dismiss();
                e1.printStackTrace();
            } finally {
                progressDialog.dismiss();
                if (!SplashActivity.this.isFinishing()) progressDialog.dismiss();
            }
        } else {//检测到不收费
            Log.e("", "不收费");
            openHome();
        }
    }

    /**
     * Handler for the skip control. It ends the countdown early and continues the same way as a
     * timeout.
     */
    public void closes(View view) {//关闭广告
        stopCountdown();
        Log.e("", "关闭1");
    }

    public void checkUsage() {//检测用户是否能进入主页
        // Same three checks, in the same order, as checkUpdate, run on a new thread, but with no
        // progress dialog.
        if (AppConfig.isFeatureEnabled()) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String[] tips = {"", ""};
                        if (AccessChecker.checkDevice(getApplicationContext())) {
                            if (AccessChecker.checkCoins(getApplicationContext())) {
                                if (AccessChecker.checkTimeLimit(getApplicationContext())) {
                                    Log.e("", "检测通过");
                                    openHome();
                                } else tips[1] = "使用数据异常，请重新登录！";
                            } else tips[1] = "用户信息异常，请重新登录！";
                        } else tips[1] = "同个账号一天内只能在一台手机上登录！";
                        if (tips[1].length() > 0) {
                            AppActions.logoutAndShowMessage(getApplicationContext(), tips[1], SplashActivity.this);
                        }
                    }
                }).start();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else { //检测到不收费
            Log.e("", "不收费");
            openHome();
        }
    }

    public void openHome() {
        // The login time is checked before HomeActivity replaces this page.
        AppActions.checkLoginTime(this);
        AppActions.startActivityAndFinish(this, HomeActivity.class);
        SplashActivity.this.finish();
    }

    public void stopCountdown() {
        // Cancels the ticks, then hands off to resumeAfterAd, which does nothing while the page is
        // inactive.
        if (timer != null) timer.cancel();
        resumeAfterAd();
        Log.e("", "关闭2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_showadfull);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        countdownView = (TextView) findViewById(R.id.tv_djs);      //广告等待时间
        adImage = (ImageView) findViewById(R.id.fuad);        //全屏广告图
        dmLayout = (LinearLayout) findViewById(R.id.line_dm);   //全屏广告提示
        ggLayout = (LinearLayout) findViewById(R.id.line_gg);   //广告容器
        // Stores the ad rate from the repository so AdPrefs can choose ad indexes in loadAd.
        AdPrefs.saveAdRate(MyApp.gameRepository.adRate, this);//广告轮次管理
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks so none is handled after the activity is gone.
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        active = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Runs on every resume, including the return from an ad detail page, so the ad pick and
        // countdown restart each time.
        loadAd();                  //广告拉取
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Delayed by 50 ms. If the file count in the tessdata folder does not match the
        // repository's expected count, a resource update is started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                boolean isw = CacheManager.checkResourceCount(getFilesDir().getAbsolutePath() + "/.dj/tessdata/", MyApp.gameRepository.commonNum);
		Log.e("文件检测",String.valueOf(isw));
                if (!isw)
                    ResourceUpdater.updateResources(MyApp.gameRepository, SplashActivity.this);
            }
        }, 50);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    public void xq(View v) {
        // Opens the current ad's link with its label and marks the page inactive, so the running
        // countdown will not move on while the detail is in front.
        if (adIndex >= 0) {
            AppActions.openUrlFullWithFallback(SplashActivity.this, MyApp.gameRepository.adList.get(adIndex).value, MyApp.gameRepository.adList.get(adIndex).label, adIndex);
            active = false;
        }
        Log.e("", "查看详情");
    }
}
