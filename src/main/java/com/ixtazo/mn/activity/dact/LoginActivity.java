/*
 * Handles phone-and-password login, plus optional WeChat sign-in, with links to registration,
 * password reset and the agreement pages. A saved IS_saves flag in the userInfo preferences skips
 * the screen: autoLogin checks it on create, restart and resume and jumps to HomeActivity. A
 * manual login must pass LoginOnClick's checks and have the agreement box ticked. The user then
 * confirms the one-device-per-day rule, and only that confirmation calls doLogin, which sends the
 * request through AccountApi. The mob_account preference is reset to "0" on create and rewritten
 * by the bind dialog before a WeChat request.
 */
package com.ixtazo.mn.activity.dact;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.RegisterActivity;
import com.ixtazo.mn.activity.XieyiActivity;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.PhoneNumberValidator;
import com.ixtazo.mn.util.WxInstallChecker;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.app.util.net.AccountApi;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 登录
 * 默认关闭三方登录，
 * 同一天只能一台设备登录提示等
 *
 */
public class LoginActivity extends TitleActivity{
	/**
	 * Holds the last IS_saves value read by autoLogin.
	 */
	private boolean isSaved = false;
	private CheckBox rememberBox;
	private EditText usernameInput,passwordInput,mobAccountInput;
	private Button loginButton;
	private String account,password;
	private IWXAPI wxApi;
	/**
	 * Loaded from userInfo in onCreate; regSubmit uses them to choose between the bind dialog and
	 * a direct WeChat login.
	 */
	private String savedAccount = "", savedNickname = "";
	private RelativeLayout thirdPartyLayout2, thirdPartyLayout3;
	private LinearLayout thirdPartyLayout1;
	/**
	 * Time of the last Back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long lastBackTime = 0;

	// 隐藏第三方登陆按钮布局
	private void hideThirdPartyLayouts(){
		AppConfig.isNotClosed().booleanValue();
		// Runs on every resume, so these layouts stay hidden whenever the screen comes back.
		thirdPartyLayout1.setVisibility(View.GONE);
		thirdPartyLayout2.setVisibility(View.GONE);
		thirdPartyLayout3.setVisibility(View.GONE);
	}

	// 自动登录，登录界面如果曾经登录成功，那么直接跳转到HomeActivity
	private void autoLogin(){
		SharedPreferences saveLoginStatusPreferences = getSharedPreferences(
				"userInfo", MODE_PRIVATE);
		// 一段时间内快速登录设置,判断是否，已经登录过
		isSaved = saveLoginStatusPreferences.getBoolean("IS_saves", false);
		// When true, HomeActivity is started and this activity finished; callers still run their
		// remaining code after this returns.
		if (isSaved)
		{
			AppActions.startActivityAndFinish(this, HomeActivity.class);
		}
	}
	// 微信登陆
	private void loginWechat(){
		// 检测是否已安装微信
		if (!WxInstallChecker.isWxInstalled(this)) {
			// 您的手机尚未安装微信，请安装后再登陆
			ToastUtils.showLongToast(this, "请先安装微信");
			return;
		}
		ToastUtils.showLongToast(this, "检测微信安装");
		// 获取微信验证授权
		SendAuth.Req req = new SendAuth.Req();
		// Asks for user-info scope; the state string comes back with WeChat's reply so the reply
		// can be matched to this request.
		req.scope = "snsapi_userinfo";
		req.state = "login_state";
		wxApi.sendReq(req);
	}
	// QQ安装检查
	private void checkQqInstalled(){
		if (!WxInstallChecker.isQqInstalled(this)) {
			// 您的手机尚未安装QQ，请安装后再登录
			ToastUtils.showLongToast(this, getString(R.string.no_install_qq));
		} else {
			// 未开放qq三方登录
			ToastUtils.showLongToast(this, getString(R.string.test_logininfo));
		}
	}
	// 打开注册界面
	private void openRegister(){
		startActivity(new Intent(this, RegisterActivity.class));
	}
	// 打开忘记密码界面
	private void openForgetPassword() {
		startActivity(new Intent(this, ForgetpasswordActivity.class));
	}
	//登录校验实现
	public void LoginOnClick(View v)
	{
		account = usernameInput.getText().toString();
		password = passwordInput.getText().toString();
		// Checks run in order: empty account, phone format, empty password, then length. Each
		// failure stops with a dialog.
		if(account == null || account.trim().length() <= 0) {
			ToastUtils.showConfirmDialog(LoginActivity.this,R.string.tip_account_empty);
			return;
		}
		if(! PhoneNumberValidator.isValidPhone(account)){
			//用户名不是有效的手机号码
			ToastUtils.showConfirmDialog(LoginActivity.this,R.string.tip_account_regex_not_right);
			return;
		}	
		if(password == null || password.trim().length() <= 0) {
			ToastUtils.showConfirmDialog(LoginActivity.this,R.string.tip_password_empty);
			return;
		}
		// Length is counted on the raw text: 5 characters is refused, 6 to 12 are accepted.
		if(password.length() < 6 || password.length() >12 ||TextUtils.isEmpty(password))
		{
			//您输入的密码不在6-12位内
			ToastUtils.showMessageDialog(this, "密码有效长度必须在6-12位内");
			return;			
		}
		// Passing validation does not log in by itself: the agreement box must be ticked, and only
		// the OK button of the confirmation dialog calls doLogin.
		if(rememberBox.isChecked()){
			showLoginConfirmDialog();
		}
		else {
			ToastUtils.showMessageDialog(this,"必须同意协议才能登录");
		}
	}
	//登录实现
	public void doLogin(){
		MacAddressHelper tokenProvider = new MacAddressHelper();
		// The button is disabled at once and re-enabled by a Handler 2000 ms later, so it cannot
		// be pressed again for two seconds, whether or not the request has finished.
		loginButton.setEnabled(false);//确保用户只点击一次，防止网络延迟等情况造成多次进入   
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {				
				loginButton.setEnabled(true);				
			}
		}, 2000);
		// Uses the account and password fields set by LoginOnClick, so doLogin must follow a
		// successful LoginOnClick.
		AccountApi.loginAccount(account, password, tokenProvider.getMacAddress(), getApplicationContext(), LoginActivity.this, LoginActivity.this);
	}
	//同一天只能一台设备登录提示
	public void showLoginConfirmDialog(){
		AlertDialog.Builder builder =new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("提示");
		builder.setMessage("同一个账户一天只能在一个设备上进行登录，确定在本设备上进行登录吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLogin();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only shows a toast; no request is sent.
				ToastUtils.showLongToastText("已取消登录", LoginActivity.this);
			}
		});
		builder.show();	
	}
	//微信绑定提示(关闭了，下面函数保留备用)
	public void showBindAccountDialog(){
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		builder.setTitle("正在进行微信登录，是否绑定手机账号：" + savedAccount); 
		final String[] choices = {"是","否"};
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(LoginActivity.this, "选择的城市为：" + choices[which], Toast.LENGTH_SHORT).show(); 
				//mob_account="1" 绑定手机账号    mob_account="0" 登录微信账号
				SharedPreferences userInfoPreferences = getSharedPreferences(
						"userInfo", MODE_PRIVATE);
				SharedPreferences.Editor autoLoginUserInfoEditor = userInfoPreferences.edit(); 
				// The first choice stores mob_account "1" and any other stores "0", and the input
				// field mirrors the stored value.
				if(choices[which]=="是")
				{//绑定手机账号
					mobAccountInput.setText("1");
					autoLoginUserInfoEditor.putString("mob_account", "1");
				} 
				else
				{			
					mobAccountInput.setText("0");
					autoLoginUserInfoEditor.putString("mob_account", "0");
				}		
				// commit writes synchronously, so the value is saved before loginWechat sends the
				// WeChat request.
				autoLoginUserInfoEditor.commit(); 
				//微信登陆
				loginWechat();
			}
		});
		builder.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		rememberBox = (CheckBox) findViewById(R.id.cbEat);
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		mobAccountInput = (EditText) findViewById(R.id.mob_account);
		loginButton = (Button) findViewById(R.id.login_button);
		thirdPartyLayout1 = (LinearLayout)findViewById(R.id.wxdl1);
		thirdPartyLayout2 = (RelativeLayout)findViewById(R.id.wxdl2);
		thirdPartyLayout3 = (RelativeLayout)findViewById(R.id.wxdl3);
		loginButton.setEnabled(true);
		setTitle("登录");
		showBackwardView(R.string.text_back,false);
		showForwardView(R.string.btn_kefu_mdk, true);

		// 实例化微信登陆api
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// 微信注册SDK
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		// Runs before the preference reads below; if the user is already logged in, the activity
		// is finishing but onCreate still runs to the end.
		autoLogin();

		SharedPreferences storeInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
		savedAccount = storeInfo.getString("account", "");
		savedNickname = storeInfo.getString("nicknames", "");
		//重置微信form表单的字段mob_account（进入绑定页面的前提条件之一,默认值0）
		SharedPreferences userInfoPreferences = getSharedPreferences(
				"userInfo", MODE_PRIVATE);
		SharedPreferences.Editor autoLoginUserInfoEditor = userInfoPreferences.edit(); 		
		// Reset to "0" each time the screen is created, so a WeChat login starts unbound unless
		// the bind dialog later sets "1".
		autoLoginUserInfoEditor.putString("mob_account", "0");
		autoLoginUserInfoEditor.commit();	
	}

	// 重写反回键，第一次提示，第二次不提示，直接退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Held-key repeats (repeat count above 0) skip this and go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// 退出App程序
			if ((System.currentTimeMillis() - lastBackTime) > 2000) {
				lastBackTime = System.currentTimeMillis();
				ToastUtils.showLongToast(this, "再按一次退出!");
			} else {
				AppManager.exitApp();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onLoginClick(View view) {
		// Dispatches the shared click handler by view ID; any other ID does nothing.
		switch (view.getId()) {
			case R.id.tv_forget_password:
				openForgetPassword();
				break;
			case R.id.tv_create_account:
				openRegister();
				break;
			case R.id.iv_wechat:
				loginWechat();
				break;
			case R.id.iv_qq:
				checkQqInstalled();
				break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		autoLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		autoLogin();
		hideThirdPartyLayouts();
	}

	public void regSubmit()
	{
		// A stored account with no stored nickname asks about binding first; any other combination
		// goes straight to WeChat login.
		if(!savedAccount.equals("") && savedNickname.equals(""))
		{
			//弹出绑定提示
			showBindAccountDialog();
		}
		else {
			//微信登录
			loginWechat();
		}
	}
	// 协议
	public void xieyi(View v){
		Intent intent = new Intent(this, XieyiActivity.class);
		startActivity(intent);
	}
	/**
	 * Opens the same agreement screen as xieyi, for a second link on the layout.
	 */
	public void xieyi2(View v){
		Intent intent = new Intent(this, XieyiActivity.class);
		startActivity(intent);
	}
}
