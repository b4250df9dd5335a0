/*
 * Help screen that shows a web page in a WebView with a progress bar, and offers buttons that send
 * the user to system settings for battery optimization, auto-start and cleanup exemptions. Page
 * load events from the WebViewClient show and hide the bar, and the WebChromeClient feeds it
 * progress and turns script alerts into native dialogs. The activity is also exposed to page
 * scripts under the name "android". The back key walks the web history before leaving the screen.
 */
package com.ixtazo.mn.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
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
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.util.autostart.AutoManageHelper;
import com.ixtazo.mn.util.autostart.AutoStartJumper;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;

public class UseforActivity extends TitleActivity {
	/**
	 * Destroyed and set to null in onDestroy, so it must not be used after that.
	 */
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usefor);
		setTitle("使用帮助");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);
		progressBar = findViewById(R.id.progressbar);
		webView =  findViewById(R.id.webview);
		// The help page address comes from the channel URL constants.
		webView.loadUrl(ChannelUrls.HELP_URL);
		//在Android中使用addJavascriptInterface接口，使js注入当前activity
		webView.addJavascriptInterface(this, "android");

		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
		webSettings.setSupportZoom(true);//支持缩放
		webSettings.setBuiltInZoomControls(true);
		//不显示缩放按钮
		webSettings.setDisplayZoomControls(false);
	}


	/**
	 * H5调用Android方法
	 */
	@JavascriptInterface
	public void getClient(String str) {                //将h5页面的代码通过@JavascriptInterface标注并暴露给js

		// Called by page scripts through the "android" interface; it only logs the passed string.
		Log.i("ansen", "html调用客户端:" + str);
	}


	/**
	 * Field initializers run when the activity is constructed, so both clients exist before
	 * onCreate attaches them.
	 */
	private WebViewClient webClient = new WebViewClient() {//与webView绑定

		// Returning true cancels the load; only this exact address, including the trailing slash,
		// is blocked, and every other URL is left to the default handling.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {//即将加载新的url时回调
			Log.i("ansen", "拦截url:" + url);
			if (url.equals("http://www.google.com/")) {//先拦截加载的地址
				Toast.makeText(UseforActivity.this, "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
				//表示拦截
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}


		/**
		 * 网页刚开始加载时调用
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown at each page start and hidden at finish, so redirects and new pages each show
			// the bar again.
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * 网页加载完成时调用
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {

		// newProgress runs from 0 to 100 and is passed straight to the bar.
		@Override
		public void onProgressChanged(WebView view, int newProgress) { //显示网页加载进度
			progressBar.setProgress(newProgress);
		}

		/**
		 * 网页的标题
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			Log.i("ansen", "网页标题:" + title);
		}


		/**
		 * 拦截window的alert弹窗
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The dialog is shown and the result confirmed at once, so the page script continues
			// without waiting for the tap; returning true stops the default alert.
			final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setMessage(message).setPositiveButton("确定", null);
			builder.setCancelable(false);
			builder.create().show();
			result.confirm();
			return true;
		}


	};
	/**
	 *  检查电池优化是否已被忽略
	 */
	public void ignoreBatteryOptimization(View v) {
		// The battery optimization query needs API 23 or higher; older versions only get a notice.
		// Any failure is logged and shown in a toast.
		try {
			String message ;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

				boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(getPackageName());
				//  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
				if (!hasIgnored) {
					// Asks the system to exempt this package only when it is not already exempt.
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}else{
					 message = "您已经开启“忽略电池优化”！";
					ToastUtils.showLongToast(this,message);
				}
			} else {
				 message = "暂不支持该版本！";
				ToastUtils.showLongToast(this,message);
			}
		} catch (Exception e) {
			Logger.writeLog("\n：ignoreBatteryOptimizationError：" + e);
			ToastUtils.showLongToast(this,"开启失败！" +e);
		}
	}


	/**
	 *  小米机型跳转自启动管理界面
	 */
	public void jumpBaimd(View v) {
		//   小米：应用自启--开启
		if (Build.MANUFACTURER.equals("Xiaomi")){
			// Runs only when the manufacturer string equals "Xiaomi" exactly; on other devices the
			// tap does nothing.
			Intent intent = new Intent();
			intent.setAction("miui.intent.action.OP_AUTO_START");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
		}
	}

	/**
	 * 跳转清理管家
	 */
	public void jumpClearInterface(View v) {
		// Kept final so the dialog button listener can pass the activity to the helper.
		final Activity activity = this;
		try {
			final  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("是否跳转设置忽略自动清理界面");
			dialog.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					AutoManageHelper.jumpStartInterface(activity);
				}
			});
			dialog.setNegativeButton("暂时不设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * 跳转自启界面
	 */
	public void jumpStartInterface(View v) {
		// Same confirm dialog pattern as the cleanup jump, but it leads to the auto-start settings
		// helper.
		final Activity activity = this;
		try {
			final  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("是否跳转设置自启动界面");
			dialog.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					AutoStartJumper.jumpStartInterface(activity);
				}
			});
			dialog.setNegativeButton("暂时不设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.create().show();
		} catch (Exception e) {
		}
	}


	/**
	 * Frees the WebView's resources when the screen closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
		webView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs for every key. Only Back with web history available is consumed; every other key
		// goes to the default handling, so Back without history leaves the screen.
		Log.i("ansen","是否有上一个页面:"+webView.canGoBack());
		// 改写物理按键——返回的逻辑  
		if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack();// 返回前一个页面  
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}



}
