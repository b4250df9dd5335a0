/*
 * Runs the login screen. LoginOnClick validates account and password, briefly disables the login
 * button and calls ApiClient.login, while onLoginClick routes the WeChat, QQ, forgot-password and
 * create-account taps. autoLogin reads a saved flag from the "userInfo" preferences and opens
 * HomeActivity when it is set; it runs on create, restart and resume. The same preferences supply
 * savedAccount and savedNickname, which regSubmit uses to decide whether to ask about binding
 * before starting the WeChat request. Two presses of Back within two seconds exit the app.
 */
package com.ixtazo.mn.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.d.a.a.d.c_2;
import com.d.a.a.f.b_2;
import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.banner.util.AccountValidator;
import com.ixtazo.banner.util.ApiClient;
import com.ixtazo.banner.util.AppInstallChecker;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.banner.util.RequestParams;
import com.ixtazo.banner.util.ToastUtil;

/**
 * 登录界面
 *
 */
public class LoginActivity extends TitleActivity {
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;

    /**
     * Created and given the app id string in onCreate; loginWechat hands its request to it, so
     * onCreate must have run before any WeChat tap.
     */
    private b_2 wxApi;

    private EditText mobAccountInput;
    private boolean rememberLogin = false;

    /**
     * Both values are loaded from "userInfo" preferences at the end of onCreate and stay empty
     * strings when the keys are absent, which regSubmit treats as no saved data.
     */
    private String savedAccount = "";
    private String savedNickname = "";
	/**
	 *onClick 方法，用于登录
	 * @param view1 View
	 */
    public void LoginOnClick(View view1){
        String account =this.accountInput.getText().toString();
        String password =this.passwordInput.getText().toString();

        // The first failing check shows its message and returns: empty or all-space account, then
        // account format, then empty password.
        if (account == null || account.trim().length() <= 0) {
            ToastUtil.show(this, R.string.tip_account_empty);
            return;
        }
        if (!AccountValidator.isValid(account)) {
            ToastUtil.show(this, R.string.tip_account_regex_not_right);
            return;
        }
        if (password == null || password.trim().length() <= 0) {
            Toast.makeText(this, R.string.tip_password_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // Length must be 6 to 12 characters inclusive, counted without trimming. A 5-character
        // password shows the range tip and nothing is sent.
        if (password.length() < 6 || password.length() > 12 || TextUtils.isEmpty(password)) {
            ToastUtil.show(this, R.string.tip_please_input_6_12_password);
        } else {
            Log.e("login", account);
           RequestParams requestParams = new RequestParams();

           // The button stays disabled for 2000 ms via a main-thread Handler, so taps within those
           // two seconds can't start a second login. It re-enables on the timer whatever the
           // request's outcome.
           loginButton.setEnabled(false);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginButton.setEnabled(true);
                }
            }, 2000L);
            ApiClient.login(account, password, requestParams.build(), getApplicationContext(), this, this);
            }
    }
	/**
	 * 跳转至注册页面
	 */
    private void openRegister(){
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }
	/**
	 * 跳转至密码找回页面
	 */
    private void openForgetPassword(){
        Intent intent = new Intent(this, ForgetpasswordActivity.class);
        startActivity(intent);
    }
	/**
	 * 提示用户当前qq账号不可用使用其他方式登录
	 */
    private void tipQqLogin(){
        // Starts from the general tip and switches to the not-installed message only when QQ is
        // missing.
        int tipResId = R.string.test_logininfo;
        if( !AppInstallChecker.isQqInstalled(this) ){
            tipResId = R.string.no_install_qq;
        }
        ToastUtil.show(this,getString(tipResId));
    }
	/**
	 * 微信登录
	 */
    private void loginWechat(){
        // Without WeChat installed, only a toast is shown and no request is built.
        if (!AppInstallChecker.isWechatInstalled(this)) {
            ToastUtil.show(this, getString(R.string.no_install_wechat));
            return;
        }
        ToastUtil.show(this,"安装微信");
        // Fills the request with the user-info scope string and a fixed state string, then passes
        // it to wxApi.
        c_2.a_2 req = new c_2.a_2();
       req.c = "snsapi_userinfo";
        req.d = "login_state";
        wxApi.a(req);
    }
	/**
	 * 登录页面各按钮的点击事件
	 * @param view 被点击的控件
	 */
    public void onLoginClick(View view){
        // Ids not listed here fall through with no action.
        switch (view.getId()){
            case R.id.iv_wechat:
                loginWechat();
                break;
            case R.id.iv_qq:
                tipQqLogin();
                break;
            case R.id.tv_forget_password:
                openForgetPassword();
                break;
            case R.id.tv_create_account:
                openRegister();
                break;
        }
    }

    /**
     * 已保存登录状态时直接进入首页
     */
    private void autoLogin(){
        SharedPreferences preferences = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written, so a fresh install stays on this
        // screen.
        rememberLogin = preferences.getBoolean("IS_saves",false);
        if( rememberLogin ){
            AppReporter.open(this, HomeActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        mobAccountInput = (EditText)findViewById(R.id.mob_account);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setEnabled(true);
        setTitle("登录");
        setBackButton(R.string.text_back, false);
        setForwardButton(R.string.btn_forward, false);

        wxApi = com.d.a.a.f.e.a(LoginActivity.this, "YOUR_WECHAT_APP_ID", true);
        wxApi.a("YOUR_WECHAT_APP_ID");
        //验证用户是否已经登录
        autoLogin();

        SharedPreferences preferences_1 = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        savedAccount = preferences_1.getString("account","");
        savedNickname = preferences_1.getString("nicknames","");

        Log.e("兑换数据",MyApp.exchangeType+","+ MyApp.exchangeValue);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // lastBackTime starts at 0, so the first press always shows the toast and records the
            // time. A second press 1500 ms later takes the else branch and exits; one 2500 ms
            // later only resets the timer. The repeat-count check ignores auto-repeat from a held
            // key.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                lastBackTime = System.currentTimeMillis();
                ToastUtil.show(this, "再按一次退出!");
            } else {
                AppPaths.exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private long lastBackTime = 0;

    @Override
    public void onRestart(){
        super.onRestart();
        // Re-checked so that, once the flag has been saved elsewhere, returning to this screen
        // moves on to the home screen.
        autoLogin();
    }
    /**
     * resume 生命周期函数，页面加载时执行
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On first launch both onCreate and onResume call autoLogin, so the check runs twice.
        autoLogin();
    }

    /**
     * 手机号和微信是否一致选项
     */
    public void initTitleBar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The saved phone account is shown in the question so the user knows which account would
        // be bound.
        builder.setTitle("正在进行微信登录，是否绑定手机账号："+savedAccount);
        final String[] choice = new String[] {"是", "否"};
        builder.setItems(choice, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(LoginActivity.this, "选择的城市为：" + choice[which],
                        Toast.LENGTH_SHORT).show();
                // The choice goes both into the hidden mob_account field and into preferences.
                // commit writes synchronously, so the value is stored before loginWechat runs.
                SharedPreferences.Editor editor = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();

                if( choice[which]=="是" ){
                    mobAccountInput.setText("1");
                    editor.putString("mob_account", "1");
                }else{
                    mobAccountInput.setText("0");
                    editor.putString("mob_account", "0");
                }
                editor.commit();

                loginWechat();
            }
        });

        builder.show();
    }

    /**
     * 判断是否存在绑定信息
     */
    public void regSubmit(){
        // Asks about binding only when an account is saved but no nickname. Every other
        // combination, including both empty, goes straight to loginWechat.
        if( !TextUtils.isEmpty(savedAccount) && TextUtils.isEmpty(savedNickname) ){
            initTitleBar();
        }else{
            loginWechat();
        }


    }
}
