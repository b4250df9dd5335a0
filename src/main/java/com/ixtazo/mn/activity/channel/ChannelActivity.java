package com.ixtazo.mn.activity.channel;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.core.UserSession;

/**
 * 渠道信息：在网页中显示渠道分销会员记录（channel_fxuser）
 */
public class ChannelActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setTitle("渠道信息");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        WebView webView = (WebView) findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.postUrl(ChannelUrls.channelFxuser, ("numb=" + UserSession.getUserId(this)).getBytes());
    }
}
