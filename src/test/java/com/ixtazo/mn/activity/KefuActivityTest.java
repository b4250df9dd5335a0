package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixtazo.mn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/** The user centre's web pages load their address from the config. */
@RunWith(RobolectricTestRunner.class)
public class KefuActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
    }

    @Test
    public void kefuLoadsTheConfiguredPage() {
        KefuActivity activity = Robolectric.buildActivity(KefuActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webviewkefu);
        assertEquals(server.baseUrl() + "/kefu_url", shadowOf(web).getLastLoadedUrl());
    }

    /** A chat link of an app that is not installed leaves the support page open. */
    @Test
    public void chatLinkWithoutItsAppKeepsThePage() {
        KefuActivity activity = Robolectric.buildActivity(KefuActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webviewkefu);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mqqwpa://im/chat?uin=1"));
        assertFalse(activity.isFinishing());
    }
}
