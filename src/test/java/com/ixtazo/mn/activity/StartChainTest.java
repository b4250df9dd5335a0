package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.backend.BackendServer;

/**
 * A first start as a new user: CheckActivity (storage granted) downloads the config from the
 * backend stand-in and parses it into MyApp.gameRepository, then SplashActivity finds nobody
 * logged in and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private BackendServer backend;
    private ShadowApplication app;

    @Before
    public void backendUp() throws Exception {
        // the common files the config lists: a small stand-in for each traineddata file
        File tessdata = File.createTempFile("small", ".traineddata");
        Files.write(tessdata.toPath(), new byte[64]);
        System.setProperty("backend.tessdata", tessdata.getAbsolutePath());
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
    public void firstStartLoadsTheConfigAndEndsAtLogin() throws Exception {
        Robolectric.buildActivity(CheckActivity.class).setup();

        Intent splash = nextStarted();
        assertNotNull(splash);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNotNull(MyApp.gameRepository);
        assertEquals(backend.baseUrl(), MyApp.gameRepository.baseUrl);

        Robolectric.buildActivity(SplashActivity.class, splash).setup();

        Intent login = nextStarted();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void withoutStoragePermissionNoConfigIsFetched() throws Exception {
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyApp.gameRepository = null;

        Robolectric.buildActivity(CheckActivity.class).setup();

        assertEquals(null, nextStartedWithin(10));
        assertEquals(null, MyApp.gameRepository);
    }

    private Intent nextStartedWithin(int ticks) {
        for (int i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return app.getNextStartedActivity();
    }
}
