/*
 * Help menu screen that turns each button tap into starting the matching help, feedback, news or
 * support activity.
 */
package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.view.View;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.wy.NewsActivity;
import com.ixtazo.mn.activity.wy.UsewActivity;
import com.ixtazo.mn.util.AppActions;

/**
 * Each public View method is bound as a click handler from the layout.
 */
public class UseActivity extends TitleActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use);
		setTitle("帮助");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);
	}

	public void wtfk(View v) { // 问题反馈
		AppActions.startActivityQuietly(this, FeedbackActivity.class);
	}

	public void lxkf(View v) { // 联系客服
		AppActions.startActivityQuietly(this, KefuActivity.class);
	}

	public void news(View v) { // 最新消息
		AppActions.startActivityQuietly(this, NewsActivity.class);
	}

	public void syhp(View v) { // 使用帮助
		AppActions.startActivityQuietly(this, UseforActivity.class);
	}


/**
 * Opens the page for common questions.
 */
public void jpwt(View v) {
	AppActions.startActivityQuietly(this, UsewActivity.class);
}

	public void shangtui(View v) {
		AppActions.startActivityQuietly(this, HelpActivity.class);
	}
}
