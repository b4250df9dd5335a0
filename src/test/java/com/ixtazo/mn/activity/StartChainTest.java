package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.model.DownloadEntry;
import com.ixtazo.mn.update.ActivityStartupChecker;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.backend.BackendServer;

/**
 * A first start as a new user: CheckActivity (storage granted) downloads the config from the
 * backend stand-in and parses it into MyApp.gameRepository and the common files it lists, then
 * SplashActivity shows the full-screen ad (the stand-in's backend.fullad), counts down, finds
 * nobody logged in and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartChainTest {
    private BackendServer backend;
    private ShadowApplication app;

    @Before
    public void backendUp() throws Exception {
        // the common files the config lists: a small stand-in for each traineddata file
        File tessdata = File.createTempFile("small", ".traineddata");
        Files.write(tessdata.toPath(), new byte[64]);
        System.setProperty("backend.tessdata", tessdata.getAbsolutePath());
        System.setProperty("backend.fullad", "true");
        backend = new BackendServer(0);
        backend.start();
        System.setProperty("mn.config_url", backend.baseUrl() + BackendServer.CONFIG_PATH);
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        // Environment.isExternalStorageManager() looks up the external storage directory
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    @After
    public void backendDown() {
        backend.stop();
        System.clearProperty("mn.config_url");
        System.clearProperty("backend.tessdata");
        System.clearProperty("backend.fullad");
        MyApp.gameRepository = null;
    }

    /** Runs the main looper until the screen starts another activity, at most 20 s. */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void firstStartLoadsTheConfigShowsTheAdAndEndsAtLogin() throws Exception {
        Robolectric.buildActivity(CheckActivity.class).setup();

        Intent splash = nextStarted();
        assertNotNull(splash);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNotNull(MyApp.gameRepository);
        assertEquals(backend.baseUrl(), MyApp.gameRepository.baseUrl);
        // the ad's image is the last common file; the start saves it directly under commonDir
        DownloadEntry image = MyApp.gameRepository.downloadEntries.get(MyApp.gameRepository.commonNum - 1);
        File ad = new File(AppManager.commonDir, MyApp.gameRepository.adList.get(0).code);
        for (int i = 0; i < 100 && ad.length() != image.size; i++) {
            Thread.sleep(100);
        }
        assertEquals(image.size.longValue(), ad.length());

        long shown = System.currentTimeMillis();
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_gg).getVisibility());
        assertEquals(96, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.fuad)).getDrawable())
                .getBitmap().getWidth());

        Intent login = nextStarted();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // 5 s counted down to 0 before the login screen
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_djs)).getText().toString());
        assertTrue(System.currentTimeMillis() - shown >= 4500);

        // 详情 on the ad opens its page in a browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Web");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        Robolectric.buildActivity(SplashActivity.class, splash).setup().get().findViewById(R.id.fuad).performClick();
        Intent page = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(backend.baseUrl() + "/use_news", Uri.parse(page.getDataString()).getQueryParameter("url"));
        // a link with parameters of its own reaches the redirect whole
        MyApp.gameRepository.adList.get(0).value = backend.baseUrl() + "/use_news?a=1&b=2";
        Robolectric.buildActivity(SplashActivity.class, splash).setup().get().findViewById(R.id.fuad).performClick();
        page = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(backend.baseUrl() + "/use_news?a=1&b=2", Uri.parse(page.getDataString()).getQueryParameter("url"));
    }

    /** Paused and resumed during its countdown, the splash still opens the login screen once. */
    @Test
    public void splashResumedDuringTheCountdownOpensLoginOnce() throws Exception {
        Robolectric.buildActivity(CheckActivity.class).setup();
        Intent splash = nextStarted();
        DownloadEntry image = MyApp.gameRepository.downloadEntries.get(MyApp.gameRepository.commonNum - 1);
        File ad = new File(AppManager.commonDir, MyApp.gameRepository.adList.get(0).code);
        for (int i = 0; i < 100 && ad.length() != image.size; i++) {
            Thread.sleep(100);
        }
        Robolectric.buildActivity(SplashActivity.class, splash).setup().pause().resume();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void withoutStoragePermissionNoConfigIsFetched() throws Exception {
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyApp.gameRepository = null;

        Robolectric.buildActivity(CheckActivity.class).setup();

        assertEquals(null, nextStartedWithin(10));
        assertEquals(null, MyApp.gameRepository);
    }

    /** A start on the same day after another user signed in clears the day's run flags. */
    @Test
    public void anotherUserTheSameDayStartsWithTheDayCleared() {
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferences runs = application.getSharedPreferences("GameRunInfo", 0);
        MyApp.gameRepository = new AppConfig();
        application.getSharedPreferences("userInfo", 0).edit().putInt("usersid", 5).commit();
        new ActivityStartupChecker(application, null).resetDailyData();
        runs.edit().putBoolean("经典斗地主", true).commit();

        application.getSharedPreferences("userInfo", 0).edit().putInt("usersid", 7).commit();
        new ActivityStartupChecker(application, null).resetDailyData();

        assertFalse(runs.getBoolean("经典斗地主", false));
    }

    private Intent nextStartedWithin(int ticks) {
        for (int i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return app.getNextStartedActivity();
    }
}
