/*
 * Runs the registration screen. sendCode validates the phone number, requests a code and starts a
 * 60-second resend countdown. regSubmit either asks about binding a saved WeChat identity or goes
 * straight to submitRegister. submitRegister validates the inputs in order and sends them to
 * AccountApi.registerAccount, together with the hidden WeChat fields, the spo field and the MAC
 * address from MacAddressHelper. The saved nickname, account and union id come from the "userInfo"
 * preferences read in onCreate, and codeSent must be set by sendCode before a registration is
 * accepted.
 */
package com.ixtazo.mn.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.app.util.net.AccountApi;
import com.ixtazo.mn.activity.dact.ForgetpasswordActivity;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.PhoneNumberValidator;
import com.ixtazo.mn.util.SendCodeCountdown;
import com.ixtazo.mn.util.dtools.ToastUtils;

/**
 * 注册
 *
 */
public class RegisterActivity extends TitleActivity {
    private EditText phoneInput;         //手机号
    private EditText codeInput ;         //验证码
    private EditText passwordInput ;     //密码
    private EditText confirmInput ;      //密码确认
	private EditText spoInput ;          //推卖编号
	private EditText wxAccountInput ;    //绑定的微信号状态
	private EditText wxNicknameInput ;   //绑定的微信号昵称
	private EditText wxUnionidInput ;    //绑定的微信号union_id

    /**
     * Read once in onCreate; an empty string means the key was absent.
     */
    private String savedNickname = "";
    private String savedAccount = "";
    private String savedUnionid = "";

    MacAddressHelper requestParams = new MacAddressHelper();
    private boolean codeSent = false;	//是否发送验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("注册");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        phoneInput = (EditText) findViewById(R.id.reg_username);
        codeInput = (EditText) findViewById(R.id.reg_videfy);
        passwordInput = (EditText) findViewById(R.id.reg_password);
        confirmInput = (EditText) findViewById(R.id.reg_passwords);
		wxAccountInput = (EditText) findViewById(R.id.wx_account);
		wxNicknameInput = (EditText) findViewById(R.id.wx_nickname);
		wxUnionidInput = (EditText) findViewById(R.id.wx_unid);
		spoInput = (EditText) findViewById(R.id.reg_spo);

        SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        savedNickname = preferences.getString("nicknames","");
        savedAccount = preferences.getString("account","");
        savedUnionid = preferences.getString("unionid","");

    }
    public void regSubmit(View view){

        // The dialog appears only when a WeChat nickname is saved and no phone account is.
        // Otherwise registration goes ahead with whatever the hidden WeChat fields already hold.
        if( !TextUtils.isEmpty(savedNickname) && TextUtils.isEmpty(savedAccount) ){
            initTitleBar();
        }else{
            submitRegister();
        }
    }

	/**
	 * 询问是否绑定微信账号
	 */
	public void initTitleBar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("手机账号与微信账号是独立的，是否绑定微信账号："+savedNickname);
		final String[] choice = new String[] {"是", "否"};

		builder.setItems(choice, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(RegisterActivity.this, "选择的城市为：" + choice[which],
						Toast.LENGTH_SHORT).show();

				//判断是否绑定微信号
				if( choice[which]=="是" ){
					wxAccountInput.setText("1");
					wxNicknameInput.setText(savedNickname);
					wxUnionidInput.setText(savedUnionid);

				}else{
					wxAccountInput.setText("0");

				}

				// Registration runs after either choice; cancelling the dialog without picking an
				// item calls no listener, so nothing is submitted.
				submitRegister();
			}
		});

		builder.show();
	}

	/**
	 * 注册账号
	 */
	public void submitRegister(){
		String account = phoneInput.getText().toString() ;
		String code = codeInput.getText().toString() ;
		String password = passwordInput.getText().toString() ;
		String confirm = confirmInput.getText().toString() ;
		String wx_account = wxAccountInput.getText().toString();
		String wx_unid = wxUnionidInput.getText().toString();
		String spo_no = spoInput.getText().toString();
		// Checks run in order (empty phone, phone format, code sent, empty code, empty password,
		// empty confirmation), and the first failure shows its toast and returns.
		if( account==null || account.trim().equals("") ) {
			ToastUtils.showToast(this, R.string.tip_account_empty) ;
			return ;
		}
		if(!PhoneNumberValidator.isValidPhone(account)){
			ToastUtils.showToast(this, R.string.tip_account_regex_not_right) ;
			return ;
		}
		if( !codeSent ){
			ToastUtils.showToast(this, "请发送短信验证码") ;
			return ;
		}
		if( code==null || code.trim().equals("") ) {
			ToastUtils.showToast(this, R.string.tip_code_empty) ;
			return ;
		}
		if( password==null || password.trim().equals("") ) {
			ToastUtils.showToast(this,R.string.tip_password_empty);
			return;
		}
		if( confirm==null || confirm.trim().equals("") ) {
			ToastUtils.showToast(this, R.string.tip_passwords_empty);
			return ;
		}
		// Length must be 6 to 12 characters inclusive, counted without trimming. "abc123" passes
		// on to the confirmation match, while "abc12" shows the range tip.
		if( password.length() < 6 || password.length() > 12
				|| TextUtils.isEmpty(password) ){
			ToastUtils.showToast(this, R.string.tip_please_input_6_12_password);
		}else{
			if( !password.equals(confirm) ){
				ToastUtils.showToast(this,R.string.tip_passwords_compare);
				return ;
			}
			Log.e("reg",account);
			Log.e("reg",code);
			// Argument order matters: phone, password, code, WeChat binding status, union id, spo
			// value, then the MAC address.
			AccountApi.registerAccount(account, password, code, wx_account, wx_unid,spo_no, requestParams.getMacAddress(), getApplicationContext(),
					this, this);

		}
	}
    public void regforgetOnClick(View view){
        AppActions.startActivityAndFinish(this, ForgetpasswordActivity.class);
    }
    public void regloginOnClick(View view){
        AppActions.startActivityAndFinish(this, LoginActivity.class);
    }
    /**
     * OnClick 接口，发送短信验证码
     * @param view
     */
    public void sendCode(View view){
        String account = phoneInput.getText().toString() ;
        if( account==null || account.trim().equals("") ) {
            ToastUtils.showToast(this, R.string.tip_account_empty) ;
            return ;
        }
        if(!PhoneNumberValidator.isValidPhone(account)){
            ToastUtils.showToast(this, R.string.tip_account_regex_not_right) ;
            return ;
        }
        // Set once validation passes and before the request, which unlocks submitRegister for the
        // rest of this activity's life.
        codeSent = true;
        AccountApi.sendVerifyCode(account, requestParams.getMacAddress(),0, getApplicationContext(), this,
                this);

        //发送验证码
        Button codeButton = (Button) findViewById(R.id.reg_vifidy_btn);
        SendCodeCountdown countdownButton = new SendCodeCountdown(codeButton);

        // 60000 ms gives a 60-second countdown. A resend uses the current phone text and the same
        // code-type argument 0 as the first send, without revalidating.
        countdownButton.setTotalDuration(60000L)
                .setColors(android.R.color.background_dark,android.R.color.darker_gray)
                .setClickHandler(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("RegActivity","验证码发送测试");
                        AccountApi.sendVerifyCode(phoneInput.getText().toString(),requestParams.getMacAddress(),0,
                                getApplicationContext(), RegisterActivity.this,RegisterActivity.this);
                    }
                }).start() ;
    }
}
