package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.channel.CoinRecordActivity;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/** The coin record page loads the user's records from the configured address. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
    }

    @Test
    public void coinRecordLoadsTheUsersRecords() throws Exception {
        SignedInUser.signIn();
        CoinRecordActivity activity = Robolectric.buildActivity(CoinRecordActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview_fxuser);
        assertEquals(ChannelUrls.coinLog + "?numb=" + MyApp.userId, shadowOf(web).getLastLoadedUrl());
        MyApp.userId = 0;
    }
}
