/*
 * Resets a forgotten password by SMS code. sendCode checks the phone number, marks a code as
 * requested, asks AccountApi to send it and starts a 60-second countdown on the send button.
 * PassOnClick then checks the phone, that a code was requested, the code itself and both passwords
 * in a fixed order. It stops at the first failure with a toast, and otherwise hands the reset to
 * AccountApi. The expected phone and code come from the codeInfo preferences, which this class
 * only reads.
 */
package com.ixtazo.mn.activity.dact;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.RegisterActivity;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.PhoneNumberValidator;
import com.ixtazo.mn.util.SendCodeCountdown;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.app.util.net.AccountApi;
import com.ixtazo.app.util.net.SmsReporter;

/**
 * 找回密码（重置密码）界面。
 */
public class ForgetpasswordActivity extends TitleActivity{
	private EditText usernameInput, codeInput, passwordInput,passwordConfirmInput;
	/**
	 * Set only by sendCode and never cleared, so after one send this check passes for the rest of
	 * the screen's life.
	 */
	private boolean codeSent = false;
	/**
	 * Supplies the device identifier sent with every send-code and reset request.
	 */
	MacAddressHelper tokenProvider = new MacAddressHelper();// mac地址生成器
	public void PassOnClick(View v){

		String account = usernameInput.getText().toString();
		String vifyCode = codeInput.getText().toString();
		String password = passwordInput.getText().toString();
		String passwordConfirm = passwordConfirmInput.getText().toString();

		SharedPreferences codePreferences = getSharedPreferences("codeInfo", 
				MODE_PRIVATE);
		// Both default to empty; because the account was already required to be a non-empty valid
		// phone, nothing stored means the phone comparison below rejects.
		String code_pho = codePreferences.getString("code_pho", "");
		String code_num = codePreferences.getString("code_num", "");

		//输入检测
		if(account==null || account.trim().equals("")) 
		{
			ToastUtils.showToast(this, R.string.tip_account_empty);
			return; 
		}
		if(!PhoneNumberValidator.isValidPhone(account))
		{
			//用户名不是有效的手机号码
			ToastUtils.showToast(this, R.string.tip_account_regex_not_right);
			return;
		}
		//验证码检验
		if(!account.trim().equals(code_pho))
		{
			ToastUtils.showLongToast(this,"手机号码不一致，请重新确认");
			return;
		}
		else if(!codeSent)
		{
			ToastUtils.showLongToast(this,"请发送短信验证码");
			return;
		}

		if(vifyCode==null || vifyCode.trim().equals("")) 
		{
			ToastUtils.showToast(this, R.string.tip_code_empty);
			return; 
		}
		// The trimmed code must equal the stored code_num, and the untrimmed input must also be at
		// least 4 characters long.
		if(!vifyCode.trim().equals(code_num)||vifyCode.length() < 4 )
		{
			//检查手机验证码是否正确
			ToastUtils.showLongToast(this, "请填写正确的验证码");
			return;
		}

		//密码检验
		if(password==null || password.trim().equals("")) 
		{
			ToastUtils.showToast(this, R.string.tip_password_empty);
			return; 
		}
		if(passwordConfirm==null || passwordConfirm.trim().equals("")) 
		{
			ToastUtils.showToast(this, R.string.tip_passwords_empty);
			return; 
		}
		//密码长度必须为6到12位
		if (password.length() < 6 || password.length() > 12||TextUtils.isEmpty(password))
		{
			//您输入的密码不符合要求
			ToastUtils.showToast(this, R.string.tip_please_input_6_12_password);
			return;
		}
		if (!password.equals(passwordConfirm)) 
		{
			ToastUtils.showToast(this, R.string.tip_passwords_compare);
			return;			
		}

		//所有检验通过，发起重置密码请求
		Log.e("reg", account);
		// Reached only after every check above passed; it sends the phone, new password, code and
		// device identifier.
		AccountApi.resetPassword(account, password, vifyCode, 
				tokenProvider.getMacAddress(), getApplicationContext(), this,this);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		setTitle("重置密码");
		showBackwardView(R.string.text_back,true);
		showForwardView(R.string.btn_kefu_mdk,true);
		usernameInput = (EditText) findViewById(R.id.reg_username);
		codeInput =(EditText) findViewById(R.id.reg_videfypass);
		passwordInput = (EditText) findViewById(R.id.reg_password);
		passwordConfirmInput = (EditText) findViewById(R.id.reg_passwords);
	}

	public void regforgetOnClick(View v)
	{	
		// Opens registration and finishes this screen, so Back does not return here.
		AppActions.startActivityAndFinish(this, RegisterActivity.class);
	}
	//返回登陆
	public void regloginOnClick(View v){
		AppActions.startActivityAndFinish(this, LoginActivity.class);
	}

	//发送验证码
	public void sendCode(View view) {

		final String account = usernameInput.getText().toString();

		//输入校验和检测
		if(account==null || account.trim().equals("")) 
		{
			//用户名为空
			ToastUtils.showToast(this, R.string.tip_account_empty);
			return; 
		}
		if(!PhoneNumberValidator.isValidPhone(account))
		{
			//用户名不是有效的手机号码
			ToastUtils.showToast(this, R.string.tip_account_regex_not_right);
			return;
		}
		//发送验证码
		codeSent = true;
		AccountApi.sendVerifyCode(account, tokenProvider.getMacAddress(), 1, getApplicationContext(), this,this);
		//启动发送的倒计时
		Button btn = (Button)findViewById(R.id.reg_vifidy_btn);
		// The countdown runs for 60000 ms (60 seconds) on the send button, using the two platform
		// colors, and takes the given handler as its click action.
		new SendCodeCountdown(btn)
		.setTotalDuration(60000L).setColors(android.R.color.background_dark, android.R.color.darker_gray)
		.setClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.e("RegActivity", "验证码发送测试");
				// Reads the phone field again at each click, so it sends to whatever number is
				// typed at that moment.
				AccountApi.sendVerifyCode(usernameInput.getText().toString(), tokenProvider.getMacAddress(), 1, getApplicationContext(), 
						ForgetpasswordActivity.this,ForgetpasswordActivity.this);

			}
		}).start();

	}

	//判断验证码重置状态                              
	public void smsout(View v) {
		String account = usernameInput.getText().toString();
		//输入检测
		if(account==null||account.trim().equals("")) 
		{
			ToastUtils.showToast(this, R.string.tip_account_empty);
			return; 
		}
		// Only an empty phone is rejected here; its format is not checked before
		// SmsReporter.smsout.
		SmsReporter.smsout( account,ForgetpasswordActivity.this);
	}

}
