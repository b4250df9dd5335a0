package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.mn.activity.dact.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.backend.AccountFlow;
import stubs.backend.SharedBackend;

/**
 * The splash screen's access check for a logged-in session: the account was checked in from
 * another phone today, so the device check is refused, the user is logged out and sent to the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRefusalTest {

    @Test
    public void aRefusedCheckLogsOutToTheLoginScreen() throws Exception {
        SignedInUser.signIn();
        AccountFlow.nextStarted(); // the home screen the login opened
        Application app = RuntimeEnvironment.getApplication();
        AccountFlow.post(SharedBackend.get().baseUrl() + "/device_url",
                "uid=" + app.getSharedPreferences("userInfo", 0).getInt("usersid", 0) + "&andid=another-phone");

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
