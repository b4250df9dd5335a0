/*
 * Drives the password-reset screen. sendCode checks the account, requests a verification code and
 * turns the code button into a 60-second countdown. PassOnClick validates all four inputs before
 * calling ApiClient.resetPassword. The codeSent flag links the two, so a reset is refused until
 * sendCode has passed its checks at least once on this instance. Both handlers read the EditText
 * fields bound in onCreate, which must run first.
 */
package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtazo.mn.R;
import com.ixtazo.banner.util.AccountValidator;
import com.ixtazo.banner.util.ApiClient;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.banner.util.CountdownButton;
import com.ixtazo.banner.util.RequestParams;
import com.ixtazo.banner.util.ToastUtil;

public class ForgetpasswordActivity extends TitleActivity{
	private EditText accountInput ;
	private EditText codeInput ;
	private EditText passwordInput ;
	private EditText confirmInput ;
	RequestParams requestParams = new RequestParams();
	/**
	 * Set only by sendCode and never cleared, so one successful validation there unlocks
	 * PassOnClick for the rest of this activity's life.
	 */
	private boolean codeSent = false;	//是否发送验证码
	public void PassOnClick(View view){
		String account = accountInput.getText().toString() ;
		String code = codeInput.getText().toString() ;
		String password = passwordInput.getText().toString() ;
		String confirm = confirmInput.getText().toString() ;
		// The checks run in a fixed order, and the first failure shows its toast and returns; text
		// made only of spaces counts as empty.
		if( account==null || account.trim().equals("") ) {
			ToastUtil.show(this, R.string.tip_account_empty) ;
			return ;
		}
		if(!AccountValidator.isValid(account)){
			ToastUtil.show(this, R.string.tip_account_regex_not_right) ;
			return ;
		}
		if( !codeSent ){
			ToastUtil.show(this, "请发送短信验证码") ;
			return ;
		}
		if( code==null || code.trim().equals("") ) {
			ToastUtil.show(this, R.string.tip_code_empty) ;
			return ;
		}
		if( password==null || password.trim().equals("") ) {
			ToastUtil.show(this,R.string.tip_password_empty);
			return;
		}
		if( confirm==null || confirm.trim().equals("") ) {
			ToastUtil.show(this, R.string.tip_passwords_empty);
			return ;
		}
		// Length is counted on the untrimmed text and must be 6 to 12 inclusive. "abc12" (5
		// characters) or a 13-character password shows the range tip, while "abc123" goes on to
		// the match check.
		if( password.length() < 6 || password.length() > 12
				|| TextUtils.isEmpty(password) ){
			ToastUtil.show(this, R.string.tip_please_input_6_12_password);
		}else{
			if( !password.equals(confirm) ){
				ToastUtil.show(this,R.string.tip_passwords_compare);
				return ;
			}
			Log.e("reg",account);
			Log.e("reg",code);
			ApiClient.resetPassword(account, password, code, requestParams.build(), getApplicationContext(),
					this, this);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		setTitle("重置密码");
		setBackButton(R.string.text_back, true);
		setForwardButton(R.string.btn_forward, false);
		accountInput = (EditText) findViewById(R.id.reg_username);
		codeInput = (EditText) findViewById(R.id.reg_videfy);
		passwordInput = (EditText) findViewById(R.id.reg_password);
		confirmInput = (EditText) findViewById(R.id.reg_passwords);
	}
	public void regforgetOnClick(View view){
		AppReporter.open(this, RegisterActivity.class);
	}
	public void regloginOnClick(View view){
		AppReporter.open(this, LoginActivity.class);
	}

	public void sendCode(View view){
		String account = accountInput.getText().toString() ;
		if( account==null || account.trim().equals("") ) {
			ToastUtil.show(this, R.string.tip_account_empty) ;
			return ;
		}
		if(!AccountValidator.isValid(account)){
			ToastUtil.show(this, R.string.tip_account_regex_not_right) ;
			return ;
		}
		// The flag is set as soon as validation passes, before the request call is made.
		codeSent = true;
		ApiClient.sendCode(account, requestParams.build(),1, getApplicationContext(), this,
				this);

		//发送验证码
		Button codeButton = (Button) findViewById(R.id.reg_vifidy_btn);
		CountdownButton countdownButton = new CountdownButton(codeButton);

		// 60000 ms gives a 60-second countdown. The listener resends with whatever account text is
		// in the field when tapped, using the same code-type argument 1, without repeating the
		// validation above.
		countdownButton.setDuration(60000L)
				.setColors(android.R.color.background_dark,android.R.color.darker_gray)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("RegActivity","验证码发送测试");
						ApiClient.sendCode(accountInput.getText().toString(),requestParams.build(),1,
								getApplicationContext(), ForgetpasswordActivity.this,ForgetpasswordActivity.this);
					}
				}).start() ;

	}
}
