package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;

/**
 * 用户协议：在网页中显示用户协议（user_xieyi）
 */
public class XieyiActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setTitle("用户协议");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        WebView webView = (WebView) findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ChannelUrls.userXieyi);
    }
}
