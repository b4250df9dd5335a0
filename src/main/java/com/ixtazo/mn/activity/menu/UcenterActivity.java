/*
 * Runs the account centre screen. On creation it sets the bottom navigation images and shows
 * either a bind prompt or a member label depending on login state. When the app feature flag is
 * on, it also reads the stored user to compute a validity value that later gates the channel
 * entry. Most other handlers are layout click targets that open another activity through
 * AppActions. The session check runs again on every resume, and the database helper opened in
 * onCreate is closed in onDestroy.
 */
package com.ixtazo.mn.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.BindWxActivity;
import com.ixtazo.mn.activity.FeedbackActivity;
import com.ixtazo.mn.activity.HelpActivity;
import com.ixtazo.mn.activity.KefuActivity;
import com.ixtazo.mn.activity.PalletActivity;
import com.ixtazo.mn.activity.PersonErcodeActivity;
import com.ixtazo.mn.activity.PersoninformationActivity;
import com.ixtazo.mn.activity.UseActivity;
import com.ixtazo.mn.activity.YsetActivity;
import com.ixtazo.mn.activity.channel.ChannelActivity;
import com.ixtazo.mn.activity.channel.ChannelRegdlActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.channel.ary.ApplyActivity;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.xz.UpdateActivity;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core.AppRestarter;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.data.UserDao;
import com.ixtazo.mn.data.UserInfo;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.SessionUtil;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;

public class UcenterActivity extends AppCompatActivity {
	public static String defaultTab = "main";
	private ImageButton ucenterButton, rechargeButton, homeButton;
	private LinearLayout uctestsLayout, beeidLayout;
	private UserManager userStore;
	private String userId;
	/**
	 * Set to 1 only for stored roles "1" or "2", and only then is balance computed.
	 */
	private int channelLevel = 0;

	private UserDao userDao;
	public String userName = "";

	/**
	 * Remaining validity read by channel(). It is 1 when no expiry is stored, 0 when the expiry is
	 * "0", and otherwise the day count from now to the expiry. It stays 0 when the feature flag is
	 * off or the user has no channel role.
	 */
	private double balance = 0;
	private TextView bindTextView, userValText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ucenter);

		// Must run after setContentView, since it looks up the navigation views in the inflated
		// layout.
		bindViews();

		bindTextView = (TextView) findViewById(R.id.getBind);
		userValText = (TextView) findViewById(R.id.user_val);
		uctestsLayout = (LinearLayout) findViewById(R.id.uc_tests);
		userStore = new UserManager(this);
		userId = userStore.getUserId();
		userName = userStore.getAccount();
		// A zero login state shows the bind prompt and hides the member label; any other value
		// does the reverse.
		if (userStore.isLoggedIn() == 0) {
			bindTextView.setVisibility(View.VISIBLE);
			userValText.setVisibility(View.GONE);
		} else {
			bindTextView.setVisibility(View.GONE);
			userValText.setVisibility(View.VISIBLE);
		}
		TextView cuser_name = (TextView) findViewById(R.id.user_name);

		TextView cuser_val = (TextView) findViewById(R.id.user_val);
		cuser_val.setText("会员(" + getString(R.string.verbid) + ")");

		cuser_name.setText(userName);
		if (AppConfig.isFeatureEnabled()) {
			// 连接数据库
			userDao = new UserDao(this);
			// Users missing from the local table leave channelLevel and balance at 0.
			if (userDao.hasUser(userId)) {
				UserInfo userInfo = userDao.queryUser(userId);
				if (userInfo.getRoles().equals("1")
						|| userInfo.getRoles().equals("2")) {
					channelLevel = 1;
				}
				if(channelLevel == 1){
				    // The empty check can come first because "".equals tolerates null, and a null
				    // expiry then yields 1 through the second test. Example: an expiry of "0"
				    // gives balance 0, so channel() later shows the expired dialog.
				    if("".equals(userInfo.getExpireTime()) || userInfo.getExpireTime() == null ){
				    	balance = 1;
				    }else if(userInfo.getExpireTime() == "0" || userInfo.getExpireTime().equals("0")){
				    	balance = 0;
				    }else{
				    	balance = DateUtil.daysBetween(DateUtil.currentDateTime(),userInfo.getExpireTime());
				    }
			    }
				Log.e("用户存在", "" + userInfo.getExpireTime());
			}
			LinearLayout channelApplyLayout = (LinearLayout) findViewById(R.id.uc_channel_apply);
			LinearLayout channelLayout = (LinearLayout) findViewById(R.id.uc_channel);
			LinearLayout channelApplyDlLayout = (LinearLayout) findViewById(R.id.uc_channel_applydl);
			// These three channel entries are hidden only on the feature-enabled path; with the
			// flag off, their visibility stays as inflated.
			channelApplyLayout.setVisibility(View.GONE);
			channelLayout.setVisibility(View.GONE);
			channelApplyDlLayout.setVisibility(View.GONE);
		}
		uctestsLayout.setVisibility(View.GONE);
	}

	public void FeedbackClick(View v) {// 反馈
		AppActions.startActivityQuietly(this, FeedbackActivity.class);
	}

	public void HelpClick(View v) {// 帮助
		AppActions.startActivityQuietly(this, HelpActivity.class);
	}

	public void bindMob(View v) {
		AppActions.startActivityQuietly(this, BindWxActivity.class);
	}

	/**
	 * 底部导航
	 */
	public void homeClick(View v) {// 主页
		AppActions.startActivityQuietly(this, HomeActivity.class);
	}

	public void rechargeClick(View v) {// 充值
		AppActions.startActivityQuietly(this, ExchangeappActivity.class);
	}

	public void ucenterClick(View v) {
	}

	public void app_dw(View v) {// 下载地址
		AppActions.openUrlInBrowser(this, this, ChannelUrls.DOWNLOAD_PAGE_URL);
	}

	public void checkupdate(View v) {
		AppActions.startActivityQuietly(this, UpdateActivity.class);
	}

	public void apprestart(View v) {// 重启
		AppRestarter.restartApp(this);
	}

	public void person(View v) {// 个人信息
		AppActions.startActivityQuietly(this, PersoninformationActivity.class);
	}

	public void channel(View v) {// 渠道信息
		// Any positive balance opens the channel page. Otherwise the dialog appends the number: a
		// balance of 0 shows the message followed by "0.0", since balance is a double.
		if (balance > 0) {
			AppActions.startActivityQuietly(this, ChannelActivity.class);
		} else {
			ToastUtils.showMessageDialog(this, "身份已过期，请联系客服！" + balance);
		}
	}

	public void channelapply(View v) {// 渠道申请
		AppActions.startActivityQuietly(this, ApplyActivity.class);
	}

	public void channelapplydl(View v) {// 代理申请
		AppActions.startActivityQuietly(this, ChannelRegdlActivity.class);
	}

	public void qqmet(View v) {// 客服
		AppActions.startActivityQuietly(this, KefuActivity.class);
	}

	public void xfc(View v) {
		AppActions.startActivityQuietly(this, YsetActivity.class);
	}

	public void useHp(View v) {// 使用帮助
		AppActions.startActivityQuietly(this, UseActivity.class);
	}

	public void ewm(View v) {// 二维码
		AppActions.startActivityQuietly(this, PersonErcodeActivity.class);
	}

	public void Logout(View v) {// 退出登陆

		// Login state is cleared before switching to the login screen through
		// startActivityAndFinish.
		SessionUtil.clearLoginState(this);
		AppActions.startActivityAndFinish(this, LoginActivity.class);
	}

	// 账户中心-钱包

	public void pallet(View view) {
		// Opens the wallet only when the feature flag is on; otherwise it shows a not-yet-open
		// notice.
		if (AppConfig.isFeatureEnabled()) {
			AppActions.startActivityQuietly(this, PalletActivity.class);
		} else {
			ToastUtils.showMessageDialog(this, "暂未开放该接口！");
		}

	}

	public void pdk(View view) {
		Log.e("启动服务", "准备");
		Intent intent = new Intent(this, Child_NbMkService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("exec", "ss");
		intent.putExtra("platVal", "ss");
		intent.putExtra("gdate", "ss");
		startService(intent);
	}

	public void err(View view) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the session check on every return to the foreground, not only at creation.
		UserSession.ensureLoggedIn(this, this);
	}

	public void bindViews() {
		ucenterButton = (ImageButton) findViewById(R.id.ucenter);
		rechargeButton = (ImageButton) findViewById(R.id.recharge);
		homeButton = (ImageButton) findViewById(R.id.home);
		// Gives the centre tab its _1 image and the other two their _0 image.
		homeButton.setImageResource(R.drawable.btn_home_0);
		ucenterButton.setImageResource(R.drawable.btn_my_1);
		rechargeButton.setImageResource(R.drawable.btn_recharge_0);
		beeidLayout = (LinearLayout) findViewById(R.id.beeid);
		// The beeid block follows the same feature flag that gates the database path in onCreate.
		if (AppConfig.isFeatureEnabled()) {
			beeidLayout.setVisibility(View.VISIBLE);
		} else {
			beeidLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// userDao is created only on the feature-enabled path, so it may be null here; close
			// failures are only logged.
			if (userDao != null) {
				userDao.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
