/*
 * Main screen: it shows notices and a rotating banner, a search box with saved history, shortcuts
 * to other screens, and a control to stop running services. onCreate builds the banner from
 * MyApp.gameRepository and goes to CheckActivity if that fails. onStart asks for the overlay
 * permission, checks the account on a worker thread and looks for app updates. onResume makes sure
 * the user is logged in and toggles the stop control from MyApp.currentGameId. A second back press
 * within two seconds exits the app through AppManager.
 */
package com.ixtazo.mn.activity.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.CheckActivity;
import com.ixtazo.mn.activity.FeedbackActivity;
import com.ixtazo.mn.activity.UseActivity;
import com.ixtazo.mn.activity.channel.ary.ApplyActivity;
import com.ixtazo.mn.activity.plat.DingzhiActivity;
import com.ixtazo.mn.activity.dialog.DialogHelper;
import com.ixtazo.mn.activity.platform.PlatformSearch;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.activity.xz.XzActivity;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.model.FontInfo;
import com.ixtazo.mn.check.AccessChecker;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.update.UpdateChecker;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.BannerView;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.DarkModeUtils;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.overlay.permission.OverlayPermissionManager;
import com.tangguna.searchbox.library.cache.HistoryCache;
import com.tangguna.searchbox.library.callback.onSearchCallBackListener;
import com.tangguna.searchbox.library.widget.OnlySearchLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class HomeActivity extends AppCompatActivity {

    private OnlySearchLayout searchLayout;
    private LinearLayout beeLayout;
    private LinearLayout goStopLayout;
    private BannerView bannerView;
    /**
     * Receives the non-empty queries from the search box callback; it is created in onCreate
     * before initSearchBox runs.
     */
    private PlatformSearch searchHistory;
    private ImageButton homeButton;
    private ImageButton ucenterButton;
    private ImageButton rechargeButton;
    private Button goStopButton;
    List<Map<String, Object>> dataList = null;
    private boolean hasChecked = false;
    private ArrayList<String> bannerPaths = new ArrayList();
    private ArrayList<String> bannerUrls = new ArrayList();
    private ArrayList<String> bannerQqs = new ArrayList();
    /**
     * Value of the "zfpay" intent extra, read in verifyAccount; it may be null when the extra is
     * absent.
     */
    private String payFlag = "";
    public static String mainTag = "main";
    /**
     * Time of the last back press that showed the exit toast, in milliseconds; 0 means no press
     * has been recorded yet.
     */
    private long lastBackPressTime = 0L;
    /**
     * Static reference set to the current instance in onCreate.
     */
    public static HomeActivity instance;


    /**
     * Each notice is guarded by its own try, so a null or missing value in one does not stop the
     * other from being shown.
     */
    private void showNotice() {
        LinearLayout linearLayout = findViewById(R.id.hm_gx);
        TextView marq = findViewById(R.id.marq);
        TextView newapp = findViewById(R.id.newapp);
        try {
            String marqStr = MyApp.gameRepository.notice;
            // The marquee keeps its layout text unless the notice string is non-empty.
            if (marqStr.length() != 0 && marqStr != "") {
                marq.setText(marqStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String updateStr = MyApp.gameRepository.updateInfo;
            // The update panel is shown only when updateInfo has more than one character;
            // otherwise it is hidden.
            if (updateStr.length() > 1 && updateStr != "") {
                Log.e("更新=", updateStr + "");
                newapp.setText(updateStr);
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates the overlay permission request to the OverlayPermissionManager singleton on each
     * onStart.
     */
    private void initService() {
        //请求悬浮权限
        OverlayPermissionManager.getInstance().ensureOverlayPermission(this);
    }

    /**
     * Only applies on API 23 and later, where drawing over other apps needs a runtime grant; the
     * dialog opens the system settings page for this package.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("提示");
                alertDialog.setIcon(R.drawable.icon_app);
                alertDialog.setMessage("请开启应用上层显示权限");
                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        // Request code 10 is matched in onActivityResult, which prompts again
                        // while the grant is still missing.
                        startActivityForResult(intent, 10);
                    }
                });
                alertDialog.create().show();
            }
        }
    }

    /**
     * Loads the saved history and wires the four search box callbacks: the input tap shows a hint
     * dialog, a search is forwarded to PlatformSearch, history changes are saved as JSON, and
     * clearing wipes the cache.
     */
    private void initSearchBox() {
        List<String> history = HistoryCache.toArray(getApplicationContext());
        List<String> myList = Arrays.asList("".split(","));
        searchLayout.initData(history, new onSearchCallBackListener() {
            @Override
            public void Back() {//输入框搜索
                DialogHelper.showSearchHint(HomeActivity.this, "");
            }

            @Override
            public void Search(String s) {
                // Empty queries are dropped here, so PlatformSearch only receives text with at
                // least one character.
                if (s.length() > 0) {
                    searchHistory.onSearch(s);
                }
            }

            @Override
            public void SaveOldData(ArrayList<String> arrayList) {//历史搜索
                HistoryCache.saveHistory(getApplicationContext(), HistoryCache.toJsonArray(arrayList));
            }

            @Override
            public void ClearOldData() {//清空搜索
                HistoryCache.clear(getApplicationContext());
            }
        }, 1);
    }

    /**
     * Stops the services first, then recomputes visibility, so that the stop control hides once
     * MyApp.currentGameId has been cleared.
     */
    public void go_stop(View view) {
        ServiceStopper2.stopAllServices(this);
        updateGoStopVisibility();
    }

    public void godingzhi(View view) {
        AppActions.startActivityQuietly(this, DingzhiActivity.class);
    }

    public void gofx(View view) {
        AppActions.startActivityQuietly(this, ApplyActivity.class);

    }

    public void gohp(View view) {
        AppActions.startActivityQuietly(this, UseActivity.class);
    }

    public void gokf(View view) {
        try {
            ContactHelper.showContact(this, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void gowt(View view) {
        AppActions.startActivityQuietly(this, FeedbackActivity.class);
    }

    public void goxz(View view) {
        AppActions.startActivityQuietly(this, XzActivity.class);
    }

    public void homeClick(View view) {
    }

    //验证账户
    public void verifyAccount() {
        // Runs on each onStart, and only when AppConfig.isFeatureEnabled(); otherwise it just
        // logs. The dialog cannot be cancelled, and the worker thread dismisses it after all its
        // checks.
        ProgressDialog dialog = new ProgressDialog(this);
        try {
            if (AppConfig.isFeatureEnabled()) {
                dialog.setTitle("提示");
                dialog.setMessage("正在加载中，请稍等......");
                dialog.setCancelable(false);
                dialog.onStart();
                dialog.show();
                payFlag = getIntent().getStringExtra("zfpay");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int flag = 0;
                        // A forced check (flag 1) happens when another screen set
                        // MyApp.needUserRefresh, or when this activity was started with zfpay
                        // equal to "10102".
                        if (MyApp.needUserRefresh || (payFlag != null && payFlag.equals("10102"))) {
                            flag = 1;
                        }
                        TimeLimitChecker checker = new TimeLimitChecker(HomeActivity.this);
                        // Shortcut path: a registered, not overdue user with no pending update
                        // refresh and no forced check is validated locally, with no server call.
                        if (checker.isRegistered() && !checker.isOverdue() && !UpdatePrefs.needsRefresh(HomeActivity.this) && flag == 0) {
                            checker.isTimeValid();
                            Log.e("H", "距离上次检测过期时间较短");
                        } else if (checker.fetchTimeInfo()) {
                            checker.isTimeValid();
                        } else {
                            AppActions.logoutAndShowMessage(HomeActivity.this, "使用信息异常，请重新登录！", HomeActivity.this);
                        }
                        // On a forced check, the coin balance is also verified; success clears the
                        // shared refresh flag, and failure logs the user out.
                        if (flag != 0) {
                            if (AccessChecker.checkCoins(HomeActivity.this)) {
                                MyApp.needUserRefresh = false;
                            } else {
                                AppActions.logoutAndShowMessage(HomeActivity.this, "用户信息异常，请重新登录！", HomeActivity.this);
                            }
                        }
                        dialog.dismiss();
                    }
                }).start();
            } else {
                Log.e("", "不收费");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The home icon gets the _1 highlighted variant and the other tabs get _0; the beeid section
     * is shown only while AppConfig.isNotClosed() returns true.
     */
    public void bindNavButtons() {
        ucenterButton = findViewById(R.id.ucenter);
        rechargeButton = findViewById(R.id.recharge);
        homeButton = findViewById(R.id.home);
        homeButton.setImageResource(R.drawable.btn_home_1);
        ucenterButton.setImageResource(R.drawable.btn_my_0);
        rechargeButton.setImageResource(R.drawable.btn_recharge_0);
        beeLayout = findViewById(R.id.beeid);
        beeLayout.setVisibility(AppConfig.isNotClosed() ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-empty MyApp.currentGameId shows the stop layout and button and hides the search box;
     * an empty id shows the reverse, so only one of the two is ever visible.
     */
    public void updateGoStopVisibility() {
        if (!MyApp.currentGameId.equals("")) {
            goStopLayout.setVisibility(View.VISIBLE);
            goStopButton.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        } else {
            goStopLayout.setVisibility(View.GONE);
            goStopButton.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the return from the overlay settings page opened with code 10, and prompts again
     * when the grant is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    requestOverlayPermission();
                }
            }
        }
    }

    /**
     * The banner's image, link and QQ lists are filled from bannerItems. Any exception while
     * building the banner, such as a null repository or a null bannerInterval, sends the user to
     * CheckActivity instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        searchHistory = new PlatformSearch(this, this);
        goStopLayout = findViewById(R.id.go_stop_l);
        goStopButton = findViewById(R.id.go_stop_btn);
        searchLayout = findViewById(R.id.searchlayout);
        showNotice();
        bindNavButtons();
        bannerView = findViewById(R.id.h_back);
        instance = this;
        try {
            // The three banner lists are filled in the same order, so the click index selects the
            // matching link and QQ number. A key "b1.png" gives baseUrl + "/b1.png".
            for (FontInfo item : MyApp.gameRepository.bannerItems) {
                bannerPaths.add(MyApp.gameRepository.baseUrl + "/" + item.key);
                bannerUrls.add(item.value);
                bannerQqs.add(item.remark);
            }
            // The click index comes from the banner and is used in the same position in bannerUrls
            // and bannerQqs; the interval is passed as an int.
            bannerView.setOnBannerClickListener(new BannerView.OnBannerClickListener() {
                @Override
                public void onBannerClick(int index) {
                    AppActions.openLinkWithFallback(HomeActivity.this, bannerUrls.get(index), bannerQqs.get(index), index);
                }
            }).setImageUrls(bannerPaths).setInterval(MyApp.gameRepository.bannerInterval.intValue()).startAutoPlay();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppActions.startActivityAndFinish(this, CheckActivity.class);
        }
        // Runs after the try, so the search box is set up even when the banner failed.
        initSearchBox();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the first event of a held back key counts. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            long currentTime = System.currentTimeMillis();
            // Example: a press at 10000 ms shows the toast; a press at 11500 ms (1500 ms later)
            // exits; a press at 12500 ms instead (2500 ms later) shows the toast again and resets
            // the timer.
            if (currentTime - lastBackPressTime > 2000) {
                lastBackPressTime = currentTime;
                ToastUtils.showLongToast(this, "再按一次退出");
            } else {
                AppManager.exitApp();
            }
            // Returning true consumes the back key, so a single press never closes this activity
            // through the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Stops banner rotation while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        bannerView.stopAutoPlay();
    }

    /**
     * Advances the banner, checks the session, and refreshes the stop and search visibility in
     * case a service started or stopped while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bannerView.scrollToNext();
        UserSession.ensureLoggedIn(this, this);
        updateGoStopVisibility();
        DarkModeUtils.logDarkMode(this);
    }

    /**
     * Runs the overlay request, the account check and the update check each time the activity
     * becomes visible, before onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initService();
        verifyAccount();
        UpdateChecker.checkUpdate(this, this);
    }

    /**
     * The recharge tab opens the exchange screen, and upgx opens the same XzActivity as goxz.
     */
    public void rechargeClick(View view) {
        AppActions.startActivityQuietly(this, ExchangeappActivity.class);
    }

    public void ucenterClick(View view) {
        AppActions.startActivityQuietly(this, UcenterActivity.class);
    }

    public void upgx(View view) {
        AppActions.startActivityQuietly(this, XzActivity.class);
    }
}
