/*
 * Loads ChannelUrls.kefuUrl in a WebView with JavaScript on and the cache off. The WebViewClient
 * hands non-HTTP links to other apps and shows or hides the progress bar around each load. The
 * WebChromeClient feeds load progress to that bar and turns JavaScript alerts into native dialogs.
 * The back key walks the web history before leaving, and page scripts can call getClient through
 * the object exposed as "android".
 */
package com.ixtazo.mn.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;

public class KefuActivity extends TitleActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kefu);
        setTitle("客服");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        progressBar = (ProgressBar) findViewById(R.id.progressbar1);
        webView = (WebView) findViewById(R.id.webviewkefu);
        webView.loadUrl(ChannelUrls.kefuUrl);

        // Exposes this activity to page scripts as window.android; from API 17 on, only methods
        // marked @JavascriptInterface, here getClient, can be called.
        webView.addJavascriptInterface(this,"android");
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        // LOAD_NO_CACHE sends every load to the network, so the page is never served from cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);//缩放
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons are
        // hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }
     private WebViewClient webViewClient = new WebViewClient(){
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             Log.e("webpage", "拦截url:" + url);
             // Links with other schemes, such as tel: or mailto:, go to whichever app handles
             // them, and this page closes once that app starts.
             if (!url.startsWith("http") && !url.startsWith("https")) {
                 Log.e("2", "拦截url:");
                 Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
                 try {
                     startActivity(intent);
                     KefuActivity.this.finish();
                 } catch (ActivityNotFoundException e) {
                     Log.e("webpage", "no activity for url:" + url);
                 }
                 // Returns true even when no app handles the link, so the WebView never tries to
                 // load a scheme it cannot display.
                 return true;
             }
             Log.e("1", "拦截url:");
             // HTTP and HTTPS links get the default result, so they load inside this WebView.
             return super.shouldOverrideUrlLoading(view, url);
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
             progressBar.setVisibility(View.VISIBLE);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
             progressBar.setVisibility(View.GONE);
         }
     };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("webpage","网页标题:"+title);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定",null);
            builder.setCancelable(false);
            builder.create().show();
            // The alert is confirmed as soon as the dialog shows, so page scripts resume without
            // waiting for the user; returning true suppresses the WebView's own dialog.
            result.confirm();
            return true;
        }
    };
    @JavascriptInterface
    public void getClient(String str){
        // Only logs the string passed from the page.
        Log.i("webpage","html调用客户端:"+str);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super and the field is nulled, so the page's resources
        // are released with the activity.
        webView.destroy();
        webView=null;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("webpage","是否有上一个页面:"+webView.canGoBack());
        // Back moves through the page history first; when there is no earlier page, it falls
        // through to the default handling and leaves.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
