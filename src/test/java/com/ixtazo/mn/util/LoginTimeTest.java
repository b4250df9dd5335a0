package com.ixtazo.mn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/**
 * AppActions.checkLoginTime → userLoginLog_url, for a login more than a day old: a known user's
 * login time is renewed, an unknown one is logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTimeTest {

    private static final String OLD = "2026-01-01 08:00:00";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
    }

    private void loggedInAs(int id) throws Exception {
        AccountFlow.app().getSharedPreferences("userInfo", 0).edit()
                .putBoolean("IS_saves", true).putInt("usersid", id).putString("ukpy1", DesCipher.encrypt(String.valueOf(id))).commit();
        AccountFlow.app().getSharedPreferences("djlLtime", 0).edit().putString("logtime", OLD).commit();
    }

    @Test
    public void knownUserGetsLoginTimeRenewed() throws Exception {
        String phone = AccountFlow.newPhone();
        AccountFlow.register(server, phone, "123456");
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=123456");
        int id = Integer.parseInt(login.replaceAll(".*<id>(\\d+)</id>.*", "$1"));
        loggedInAs(id);
        final SharedPreferences times = AccountFlow.app().getSharedPreferences("djlLtime", 0);
        AppActions.checkLoginTime(AccountFlow.app());
        AccountFlow.await("login time", () -> !OLD.equals(times.getString("logtime", OLD)));
        assertNotEquals(OLD, times.getString("logtime", OLD));
    }

    @Test
    public void unknownUserIsLoggedOut() throws Exception {
        loggedInAs(999999);
        // the splash screen runs the check with itself as the context
        AppActions.checkLoginTime(Robolectric.buildActivity(Activity.class).setup().get());
        final Intent[] started = new Intent[1];
        AccountFlow.await("login screen", () -> (started[0] = AccountFlow.nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertFalse(AccountFlow.app().getSharedPreferences("userInfo", 0).getBoolean("IS_saves", false));
        MyApp.userId = 0;
    }
}
