/*
 * Hosts a WebView that opens the application page by POSTing the stored user and platform IDs,
 * then keeps the user inside that site. The WebViewClient swaps the progress bar and tip text with
 * the WebView at each page start and finish, and sends load errors to a shared error page. The
 * WebChromeClient feeds load progress into the bar and shows JS alerts as native dialogs; below
 * Android M it also treats error-like page titles as failures. Links with non-http schemes leave
 * the WebView through an Intent, and the Back key walks the WebView history before closing the
 * activity.
 */
package com.ixtazo.mn.activity.channel.ary;

import android.annotation.SuppressLint;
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

public class ApplyActivity extends TitleActivity{
	private WebView webView;
	private TextView tipView;
	private ProgressBar progressBar;

	//页面加载状态与链接拦截
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			tipView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, 
				String description,	String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the failed page with the common error page through AppActions, passing the
			// message to show there.
			AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl, "访问出错，请稍候再试！");
		}

		// 非http链接交给系统处理（如微信支付），http链接继续在当前WebView中加载
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("ansen", "拦截url:" + url);
			// Anything not starting with "http" is handed to the system; returning true stops the
			// WebView from trying to load it itself.
			if (!url.startsWith("http") && !url.startsWith("https")) {
				// A WeChat payment link opens the external app while this activity stays open, so
				// the user comes back to the same page afterwards.
				if (url.startsWith("weixin://wap/pay?")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector leaves the target to normal ACTION_VIEW
					// resolution among browsable activities.
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("ansen", "无法打开:" + url, e);
					}
					// Returns true even when no app could take the link, so the WebView never
					// loads the raw scheme.
					return true;
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						startActivity(intent);
						// Other schemes close this screen after the hand-off; if no app handles
						// the link, the exception skips finish and the page stays.
						finish();
					} catch (ActivityNotFoundException e) {
						Log.e("ansen", "无法打开:" + url, e);
					}
					return true;
				}

			}
			// http and https links take the default path and keep loading inside this WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}
	};  
	//定义客户端响应  
	private WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setMessage(message).
			setPositiveButton("确定", null);
			// 不需要绑定按键事件
			// 禁止响应按back键的事件
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			// The alert is confirmed at once rather than from the dialog button, so page script
			// carries on while the dialog is still showing.
			result.confirm();// 因为没有绑定事件，需要强行confirm,否则页面会变黑显示不了内容。
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
		}

		public void onReceivedTitle(WebView view, String title) {  
			super.onReceivedTitle(view, title);
			Log.i("ansen", "网页标题:" + title);
			// From Android M on, this title check is skipped; before M, a title containing "404",
			// "500", "Error" or the browser's own not-found text counts as a failed load.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (  
					    title.contains("404") || title.contains("500") || title.contains("Error") 
					    || title.contains("找不到网页") || title.contains("网页无法打开")  )) {  
				    AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl,"访问出错，请稍候再试！");
				} 
		}  
	};

	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void getClient(String str) {
		Log.i("ansen", "html调用客户端:" + str);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		setTitle("申请分销");
		// 标题栏左右按钮
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);

		//网页加载过程中的进度条
		progressBar = (ProgressBar)findViewById(R.id.progressbar3);
		tipView = (TextView)findViewById(R.id.tsy);

		//步骤1：在xml布局中增加webview
		webView = (WebView)findViewById(R.id.webview_apply);

		//post用户ID跳转网址
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		int usersid = preferences.getInt("usersid", 0);
		int uroles = preferences.getInt("uroles", 0);
		int uagentids = preferences.getInt("uagentids", 0);
		// Each ID defaults to 0 when not stored; usersid 15 and uagentids 3 give the body
		// "numb=15&platId=3".
		String postDate = "numb="+usersid+"&platId="+uagentids;
		String webPoststr = ChannelUrls.applyUrl;
		Log.e("网址", webPoststr+",postDate="+postDate);
		// Sends that body as a POST to ChannelUrls.applyUrl, with the bytes taken in the platform
		// default charset.
		webView.postUrl(webPoststr, postDate.getBytes());
		webView.addJavascriptInterface(this,"android");

		// 步骤2：设置WebViewClient对象，作为浏览器的一大神器，运用其方法，才能对HTML浏览进行处理
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);

		//步骤3：对WebView进行配置，通过获取它的WebSettings属性实例，进行个性化配置
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);         // 支持js脚本 默认为不支持
		// Pages are always fetched from the network, never from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(true);               // 可以缩放
		webSettings.setBuiltInZoomControls(true);       // 支持缩放 也显示缩放按钮
		webSettings.setDisplayZoomControls(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying the WebView releases its native resources, and the field is cleared so the
		// dead view is not reused.
		webView.destroy();
		webView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("ansen", "是否有上一个页面:" + webView.canGoBack());
		// Back steps through pages loaded in the WebView; only at the first page does the key fall
		// through and close the activity.
		if (webView.canGoBack()==true && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
