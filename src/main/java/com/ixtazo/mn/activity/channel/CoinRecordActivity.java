/*
 * Shows the signed-in user's coin log as a web page. onCreate appends the user id to
 * ChannelUrls.coinLog and loads it into a WebView with JavaScript on and caching off. The
 * WebViewClient toggles the progress bar, swaps failed loads for ChannelUrls.errPageUrl and hands
 * non-http links to other apps. The WebChromeClient feeds load progress and turns JavaScript
 * alerts into native dialogs. The back key steps through page history before leaving, and the
 * activity itself is exposed to page scripts as "android".
 */
package com.ixtazo.mn.activity.channel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.util.AppActions;

/**
 * 渠道金币记录
 */
public class CoinRecordActivity extends TitleActivity {

    private ProgressBar progressBar;
    private WebView webView;


    /**
     * 供js调用的安卓函数
     */
    @JavascriptInterface
    public void getClient(String str) {
        // Page scripts reach this as android.getClient(...) through the interface registered in
        // onCreate. It only logs the string.
        Log.i("ansen", "html调用客户端:" + str);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl, "访问出错，请稍候再试！");
        }

        /*** 拦截url*/
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Log.i("ansen", "拦截url:" + url);
            // Any URL beginning with "http" also covers "https" and stays in the WebView. Anything
            // else, such as a custom scheme, goes to an external app.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                //用intent打开非http链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves only the data Uri and the BROWSABLE
                // category for resolution, so the link opens in whichever app handles that scheme.
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                    // The screen closes only when an app was found; without one the page stays.
                    // Returning true in both cases keeps the WebView from trying to load the
                    // scheme itself.
                    finish();
                } catch (ActivityNotFoundException e) {
                    Log.w("ansen", "no app for url:" + url, e);
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        // 扩展支持alert事件
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(view
                    .getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            builder.create().show();
            // The result is confirmed at once, so the page script resumes without waiting for the
            // user to close the dialog. Returning true stops WebView from showing its own alert.
            result.confirm();
            return true;
        }

        // 获取网页标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("ansen", "网页标题:" + title);

            // Title matching runs only below Android M and is a plain substring test. A title such
            // as "Order 5001" contains "500" and also redirects to the error page.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                    AppActions.loadRecordedUrl(view, ChannelUrls.errPageUrl, "访问出错，请稍候再试！");
                }
            }
        }

        // 加载进度回调
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress( newProgress);
        }
    };

    /**
     * 初始化webview和配置
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_record);
        setTitle("乐币明细");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        progressBar = (ProgressBar) findViewById(R.id.progressbar_fxuser);
        webView = (WebView) findViewById(R.id.webview_fxuser);
        // Integer.valueOf throws NumberFormatException if the stored user id is not a plain
        // integer, such as an empty string. For id "1234" the loaded page is coinLog +
        // "?numb=1234".
        int numb=Integer.valueOf(UserSession.getUserId(this));
        String weburl=ChannelUrls.coinLog+"?numb="+numb;
        Log.e("weburl",""+weburl);
        webView.loadUrl(weburl);
        webView.addJavascriptInterface(this, "android");
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);//支持javascript
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown, and the field is cleared so
        // the activity no longer references the destroyed view.
        webView.destroy();
        webView = null;
    }


    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("ansen", "是否有上一个页面:" + webView.canGoBack());
        // Only the back key with page history is consumed. Any other key, or back on the first
        // page, falls through so the activity can close.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
