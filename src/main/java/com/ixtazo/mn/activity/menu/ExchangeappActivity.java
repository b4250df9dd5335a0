/*
 * Shows the user's coin balance and usage expiry time, and lists the exchange offers taken from
 * MyApp.gameRepository.exchangeItems. onCreate binds the views, opens UserManager and
 * AppUseTimeDao, and builds the list adapter once. Each onResume either asks a user whose
 * isLoggedIn() is 0 to bind a phone, or starts two background loads: one for the balance and one
 * for the remaining time. Both loads update the views through runOnUiThread. They share the static
 * MyApp.needUserRefresh flag with other screens, and a successful balance fetch clears it.
 * onDestroy closes the DAO that initStores opened.
 */
package com.ixtazo.mn.activity.menu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.BindWxActivity;
import com.ixtazo.mn.activity.KefuActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.model.Layout;
import com.ixtazo.mn.check.usetime.ExchangeAppAdapter;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.mn.usetime.AppUseTimeBean;
import com.ixtazo.mn.usetime.AppUseTimeDao;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Exchange screen: shows the coin balance and the usage expiry time, and lists the exchange items
 * from MyApp.gameRepository.exchangeItems. The recharge tab is the highlighted one.
 */
public class ExchangeappActivity extends AppCompatActivity {
    private ImageButton homeButton;
    private ImageButton ucenterButton;
    private ImageButton rechargeButton;
    /**
     * Last balance string read from UserManager.loadCoins by showCoinCount; it is shown with the
     * suffix " 个".
     */
    private String uecoinCount;
    private String userId;
    private AppUseTimeDao userDatabase;
    /**
     * Row for userId that showExpireTime loaded last; each call replaces it, and it stays as it
     * was when no row exists.
     */
    private AppUseTimeBean userRecord;
    private UserManager accountRepository;
    private TextView gameNameView;
    private TextView uecoinView;
    private ImageView bannerImage;
    private TextView shareView;
    private TextView expireTimeView;
    private RelativeLayout useLayout;
    private TextView tipsView;
    private ExchangeAppAdapter exchangeAdapter;
    private ListView listView;
    /**
     * These six lists run in parallel: index i in each one describes the same exchange item,
     * because populateList appends to all six in one pass.
     */
    private List<String> titles;
    private List<String> iconUrls;
    private List<String> costs;
    private List<String> durations;
    private List<String> counts;
    private List<String> limits;
    /**
     * Snapshot of MyApp.needUserRefresh taken in refreshBalance; when true, it forces a server
     * fetch even if UpdatePrefs does not ask for one.
     */
    private boolean bypassCheck = false;

    /**
     * Html.fromHtml turns the <br/> tags into line breaks and colours the "contact support" phrase
     * red inside a single TextView.
     */
    private void showTips() {
        tipsView.setText(Html.fromHtml("1、购买乐币后，在上面【兑换】使用时长。<br/>" +
                "2、若兑换后账户余额或游戏剩余时长无变化，请记录您的账户再联系客服。<br/>" +
                "3、如遇充值问题，请点此“<font color='red'>联系客服</font>”"));
    }

    /**
     * Must run before onResume, refreshBalance, showExpireTime or populateList, because they all
     * read accountRepository, userId or userDatabase; onCreate calls it first inside its try
     * block.
     */
    private void initStores() {
        accountRepository = new UserManager(this);
        userId = accountRepository.getUserId();
        userDatabase = new AppUseTimeDao(this);
    }

    /**
     * Picks between a network fetch and the cached balance: it fetches when
     * UpdatePrefs.needsRefresh says so or the shared refresh flag is set, and otherwise it draws
     * the stored coin count straight away.
     */
    private void refreshBalance() {
        bypassCheck = MyApp.needUserRefresh;
        if (UpdatePrefs.needsRefresh(this) || bypassCheck) {
            loadBalanceAsync();
        } else {
            showCoinCount(1);
            ContactHelper.showLoadingDialog(this);
        }
    }

    /**
     * Shows a non-cancelable dialog, then calls fetchBalance on a worker thread. The dialog is
     * dismissed whatever it returns; only when it returns true is the flag cleared, on the UI
     * thread before the balance is redrawn.
     */
    private void loadBalanceAsync() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在获取用户余额，请稍等......");
        dialog.setCancelable(false);
        dialog.onStart();
        dialog.show();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean loaded = accountRepository.fetchBalance();
                    dialog.dismiss();
                    if (loaded) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyApp.needUserRefresh = false;
                                showCoinCount(0);
                            }
                        });
                    }
                    Log.e("getinfo=", loaded + "");
                }
            }).start();
        } catch (Exception ex) {
            dialog.dismiss();
            ex.printStackTrace();
        }
    }

    /**
     * Works like loadBalanceAsync, but through TimeLimitChecker; a new checker is built on each
     * call, and the worker thread captures it and the dialog.
     */
    private void loadRemainingTimeAsync() {
        ProgressDialog dialog = new ProgressDialog(this);
        TimeLimitChecker checker = new TimeLimitChecker(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在获取剩余时长，请稍等......");
        dialog.setCancelable(false);
        dialog.onStart();
        dialog.show();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread because fetchTimeInfo is a blocking call; the
                    // surrounding try only covers creating and starting the thread, not exceptions
                    // raised inside run.
                    boolean result = checker.fetchTimeInfo();
                    dialog.dismiss();
                    if (result) {
                        // isTimeValid is called only after a successful fetch, so on failure the
                        // expiry view keeps whatever showExpireTime drew last.
                        checker.isTimeValid();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showExpireTime(0);
                            }
                        });
                    }
                    Log.e("getinfo=", result + "");
                }
            }).start();
        } catch (Exception ex) {
            dialog.dismiss();
            ex.printStackTrace();
        }
    }

    public void bindmob(View view) {
    }

    /**
     * Reads the stored coin count from UserManager and writes it to the balance view; an
     * exception, such as the view not being bound yet, is printed and the old text is kept.
     */
    public void showCoinCount(int i) {
        try {
            uecoinCount = accountRepository.loadCoins();
            uecoinView.setText(uecoinCount + " 个");
        } catch (Exception ex) {
            System.out.println("异常01：" + ex);
        }
    }

    public void chongzhi(View view) {
        AppActions.startActivityQuietly(this, RechargeActivity.class);
    }

    /**
     * Reads the user's usage row from the local DAO and shows its expiry time. Nothing changes
     * when no row exists for userId.
     */
    public void showExpireTime(int i) {
        try {
            if (userDatabase.exists(userId)) {
                userRecord = userDatabase.queryByUserId(userId);
                Log.e("用户存在", i + "");
                expireTimeView.setText(userRecord.getOutTime());
                // When the current time is not earlier than the stored out time, the label becomes
                // "已过期" in red; otherwise the out time is shown in bold yellow. The setText just
                // above is always overwritten by one of these branches.
                if (!DateUtil.isEarlierThan(DateUtil.currentDateTime(), userRecord.getOutTime())) {
                    expireTimeView.setText("已过期");
                    expireTimeView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    expireTimeView.setText(userRecord.getOutTime());
                    expireTimeView.setTextColor(getResources().getColor(R.color.colorYellowbold));
                }
            }
        } catch (Exception ex) {
            System.out.println("异常00：" + ex);
        }
    }

    /**
     * godl and gofree both open a URL from ChannelUrls with id 0, and show the "无法查看" toast if
     * opening it throws.
     */
    public void godl(View view) {
        try {
            AppActions.openUrlWithId(this, ChannelUrls.agentUrl, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showLongToastText("无法查看", this);
        }
    }

    public void gofree(View view) {
        try {
            AppActions.openUrlWithId(this, ChannelUrls.freeUrl, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showLongToastText("无法查看", this);
        }
    }

    /**
     * Asks for confirmation before opening KefuActivity. Cancelling only shows a toast and stays
     * on this screen.
     */
    public void gokf(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("请记录您的账户再联系客服！");
            builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppActions.startActivityQuietly(ExchangeappActivity.this, KefuActivity.class);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtils.showLongToastText("已取消", ExchangeappActivity.this);
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void rechargeClick(View view) {
    }

    public void homeClick(View view) {
        AppActions.startActivityQuietly(this, HomeActivity.class);
    }

    public void ucenterClick(View view) {
        AppActions.startActivityQuietly(this, UcenterActivity.class);
    }

    /**
     * Swaps the tab icons so that the _1 variant marks the current tab and _0 marks the others;
     * HomeActivity uses the same convention with the home icon.
     */
    public void bindNavButtons() {
        ucenterButton = findViewById(R.id.ucenter);
        rechargeButton = findViewById(R.id.recharge);
        homeButton = findViewById(R.id.home);
        homeButton.setImageResource(R.drawable.btn_home_0);
        ucenterButton.setImageResource(R.drawable.btn_my_0);
        rechargeButton.setImageResource(R.drawable.btn_recharge_1);
    }

    /**
     * Creates the list view reference and six empty lists; it must run before populateList, which
     * appends to them.
     */
    public void initLists() {
        listView = findViewById(R.id.lv_text_view);
        titles = new ArrayList<>();
        iconUrls = new ArrayList<>();
        costs = new ArrayList<>();
        durations = new ArrayList<>();
        counts = new ArrayList<>();
        limits = new ArrayList<>();
    }

    /**
     * Turns each Layout item into list rows: top is the number of days, height the coin cost,
     * right the count, bottom the limit and label the icon URL. If the loop throws part way
     * through, the adapter is still built from the items appended so far.
     */
    public void populateList() {
        try {
            for (Layout item : MyApp.gameRepository.exchangeItems) {
                // For example, an item with top 30 and height 100 gives the title "兑换30天，需100乐币",
                // with 100 in costs and 30 in durations.
                titles.add("兑换" + item.top + "天，需" + item.height + "乐币");
                iconUrls.add(item.label);
                costs.add(item.height + "");
                durations.add(item.top + "");
                counts.add(item.right + "");
                limits.add(item.bottom + "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The login state is read once, here, so the adapter keeps the value from onCreate even if
        // binding changes it later; the activity is passed both as a Context and as the second
        // argument.
        exchangeAdapter = new ExchangeAppAdapter(titles, iconUrls, costs, durations, counts, limits,
                accountRepository.isLoggedIn(), this, this);
        listView.setAdapter(exchangeAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchangeapp);
        bindNavButtons();
        try {
            initStores();
            tipsView = findViewById(R.id.tips);
            useLayout = findViewById(R.id.usegl);
            gameNameView = findViewById(R.id.exc_gamename);
            uecoinView = findViewById(R.id.exc_uecoin);
            expireTimeView = findViewById(R.id.exe_time);
            bannerImage = findViewById(R.id.cz_banner);
            shareView = findViewById(R.id.fx_ex);
            showTips();
            initLists();
            populateList();
            // The banner is loaded into cz_banner with Glide only when exchangeBanner is set.
            if (MyApp.gameRepository.exchangeBanner != "") {
                com.bumptech.glide.Glide.with(this).load(MyApp.gameRepository.exchangeBanner).into(bannerImage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("兑换页面初始化异常：" + ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAO that initStores opened; userDatabase is not used again after this call.
        userDatabase.close();
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, so coming back from BindWxActivity checks the
        // binding again.
        super.onResume();
        // A value of 0 makes the screen show a dialog that cannot be cancelled. The user can only
        // go to BindWxActivity or return to HomeActivity, and no balance load is started.
        if (accountRepository.isLoggedIn() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setCancelable(false);
            // The user id is appended with a "P" prefix so that the user can quote it.
            builder.setMessage("检测到您当前未绑定手机号码，请先绑定手机号码，再购买！" + "P" + userId);
            builder.setPositiveButton("绑定手机", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppActions.startActivityQuietly(ExchangeappActivity.this, BindWxActivity.class);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppActions.startActivityQuietly(ExchangeappActivity.this, HomeActivity.class);
                }
            });
            builder.show();
        } else {
            // Both loads start together, each with its own non-cancelable dialog, so two progress
            // dialogs can be on screen at once.
            refreshBalance();
            loadRemainingTimeAsync();
        }
        Log.e("生命周期", "恢复");
    }
}
