package com.ixtazo.mn.activity.channel;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.core.UserSession;

/**
 * 代理申请：在网页中显示渠道建立代理页（channel_reg_dl）
 */
public class ChannelRegdlActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setTitle("代理申请");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        WebView webView = (WebView) findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.postUrl(ChannelUrls.agentUrl, ("numb=" + UserSession.getUserId(this)).getBytes());
    }
}
