/*
 * Shows a recharge screen under the shared title bar. It fills the user name from the private
 * "userInfo" preferences and preselects the WeChat payment option.
 */
package com.ixtazo.mn.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;

/**
 * 充值类
 */
public class RechargeActivity extends TitleActivity {

	public static String defaultTab = "main";

	// 用户名
	public String userName = " 匿名";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		setTitle("充值");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);

		// 初始化用户信息
		SharedPreferences preferences = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// An empty stored account falls back to the "nicknames" entry. If both are empty the label
		// is blank, because the " 匿名" initial value has already been overwritten.
		userName = preferences.getString("account", "");
		if ("".equals(userName))
			userName = preferences.getString("nicknames", "");
		((TextView) findViewById(R.id.rec_username)).setText(userName);

		RadioGroup payrg = (RadioGroup) this.findViewById(R.id.pay_rg);
		RadioButton wx_rb = (RadioButton) this.findViewById(R.id.wx_rb);
		RadioButton zfb_rb = (RadioButton) this.findViewById(R.id.zfb_rb);
		// WeChat is checked by default each time the screen is created.
		wx_rb.setChecked(true);
	}

	public void rechargeClick(View v) {
		Intent intent = new Intent();
		// Starts another instance of this same activity from the application context.
		intent.setClass(getApplicationContext(), RechargeActivity.class);
		startActivity(intent);
	}
	
	public void ChargeOnClick(View view){
		
	}
	
}
