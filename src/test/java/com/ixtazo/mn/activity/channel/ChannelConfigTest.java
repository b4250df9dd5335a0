package com.ixtazo.mn.activity.channel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.util.storage.PrefStore;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {

    /** The stand-in's config, parsed by core2/ConfigLoader, gives every [SiteeN] URL to ChannelUrls. */
    @Test
    public void siteTableOfTheServedConfigGivesTheUrls() throws Exception {
        BackendServer server = SharedBackend.get();
        assertEquals(server.baseUrl() + "/login_url", ChannelConfig.getConfig("login_url"));
        assertEquals(server.baseUrl() + "/channel_info", ChannelUrls.userInfoUrl);
        assertEquals(server.baseUrl() + "/checkcode_url", ChannelUrls.sendCodeUrl0);
        assertEquals(server.baseUrl() + "/userLoginLog_url", ChannelUrls.LOGIN_CHECK_URL);
    }

    @Test
    public void unknownKeyGivesEmpty() throws Exception {
        SharedBackend.get();
        assertEquals("", ChannelConfig.getConfig("no_such_key"));
    }

    /** loadUrl: the given address first, then the config, then the address saved in the preferences. */
    @Test
    public void loadUrlFallsBackToConfigThenToSavedAddress() throws Exception {
        BackendServer server = SharedBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://given", ChannelConfig.loadUrl("http://given", "login_url", context));
        assertEquals(server.baseUrl() + "/login_url", ChannelConfig.loadUrl("", "login_url", context));

        AppConfig repository = MyApp.gameRepository;
        MyApp.gameRepository = null;
        try {
            PrefStore.saveLoginUrl("http://saved/login", context);
            assertEquals("http://saved/login", ChannelConfig.loadUrl("", "login_url", context));
        } finally {
            MyApp.gameRepository = repository;
        }
    }
}
