/*
 * Hosts a web page for the custom-app flow. onCreate posts the stored user id to a fixed URL and
 * configures the WebView with JavaScript enabled and a bridge named "android". The page client
 * swaps a progress bar and loading text for the WebView as pages start and finish, and routes load
 * errors to a recorded error page. Non-http links are handed to other apps, and the back key walks
 * the web history before leaving the screen.
 */
package com.ixtazo.mn.activity.plat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.util.AppActions;

/**
 * 定制App的web展示界面
 */
public class DingzhiActivity extends TitleActivity {

	private ProgressBar mPbar;
	private TextView loadingText;
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dingzhi);
		setTitle("定制");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);

		mPbar = (ProgressBar) findViewById(R.id.progressbar3);
		loadingText = (TextView) findViewById(R.id.tsy);
		mWebView = (WebView) findViewById(R.id.webview_apply);

		SharedPreferences preferences = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// A missing id defaults to 0, making the body "numb=0". For id 42 the body is "numb=42",
		// sent as the raw bytes of that string.
		int usersId = preferences.getInt("usersid", 0);

		// 准备要添加的是Post数据
		String postDate = "numb=" + usersId;
		String weburl = ChannelUrls.postUrl;
		Log.e("网址", weburl + ",postDate=" + postDate);
		mWebView.postUrl(weburl, postDate.getBytes());

		// 共Js与Android交互
		mWebView.addJavascriptInterface(this, "android");
		// The bridge added just above exposes this activity to page scripts as window.android.
		// Only methods marked @JavascriptInterface, here getClient, can be called from the page.
		mWebView.setWebChromeClient(chromeClient);
		mWebView.setWebViewClient(pageClient);

		// 支持javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 不使用缓存
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 设置支持缩放
		mWebView.getSettings().setSupportZoom(true);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
	}

	/**
	 * 回收Webview的内存
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The field is nulled after destroy so the destroyed instance is no longer referenced.
		mWebView.destroy();
		mWebView = null;
	}

	private WebViewClient pageClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			mPbar.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mPbar.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String desc,
				String failingUrl) {
			super.onReceivedError(view, errorCode, desc, failingUrl);
			// Replaces the failed page with the error page, passing it a message to show.
			AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl, "访问出错，请稍候再试！");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.i("DingzhiWeb", "拦截url:" + url);
			// Only non-web schemes are intercepted; http and https links fall through to the
			// default handling.
			if (!url.startsWith("http") && !url.startsWith("https")) {

				// A WeChat pay link is opened externally while this screen stays open.
				if (url.startsWith("weixin://wap/pay?")) {

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("DingzhiWeb", "无法打开:" + url, e);
					}

					return true;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
					// Any other scheme opens externally and closes this screen, but only if an app
					// handled it. If none did, the error is logged and the WebView still does not
					// load the link, because true is returned.
					finish();
				} catch (ActivityNotFoundException e) {
					Log.e("DingzhiWeb", "无法打开:" + url, e);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

			builder.setMessage(message).setPositiveButton("确定", null);
			builder.setCancelable(false);
			builder.create().show();
			// Confirming right after showing the dialog lets the page script continue at once
			// instead of waiting for the button.
			result.confirm();
			return true;

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mPbar.setProgress(newProgress);

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			Log.i("DingzhiWeb", "网页标题:" + title);

			// 判断android版本，低版本通过标题判断是否出错
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// Only below Android M is the title scanned for error words. For example, a title
				// containing "404" loads the error page.
				if (title.contains("404") || title.contains("500")
						|| title.contains("Error") || title.contains("找不到网页")
						|| title.contains("网页无法打开")) {
					AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl, "访问出错，请稍候再试！");
				}
			}
		}

	};

	// javascript回调java方法
	@JavascriptInterface
	public void getClient(String str) {
		Log.i("DingzhiWeb", "html调用客户端:" + str);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i("DingzhiWeb", "是否有上一个页面:" + mWebView.canGoBack());
		// Back goes to the previous web page while history exists; other keys, or back with no
		// history, use the default handling.
		if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			mWebView.goBack();// 返回上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
