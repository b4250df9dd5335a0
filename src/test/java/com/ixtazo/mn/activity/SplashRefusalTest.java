package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.util.log.DesCipher;

import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.backend.SharedBackend;

/**
 * The splash screen's access check for a logged-in session: the backend stand-in knows no such
 * user, so the device check is refused, the user is logged out and sent to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRefusalTest {

    @BeforeClass
    public static void androidsUrlConnection() {
        SignedInUser.androidsUrlConnection();
    }

    @Test
    public void aRefusedCheckLogsOutToTheLoginScreen() throws Exception {
        SharedBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        MyApp.userId = 0;
        app.getSharedPreferences("userInfo", 0).edit()
                .putBoolean("IS_saves", true).putString("IS_sDes", DesCipher.encrypt("true"))
                .putInt("usersid", 99007).putString("ukpy1", DesCipher.encrypt("99007")).commit();

        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent login = null;
        for (int i = 0; i < 100 && login == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            login = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(app.getSharedPreferences("userInfo", 0).getBoolean("IS_saves", false));
    }
}
