package com.ixtazo.mn.activity.dact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.data.UserDao;
import com.ixtazo.mn.update.UpdatePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;
    private String phone;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
        phone = AccountFlow.newPhone();
        AccountFlow.register(server, phone, "123456");
    }

    private LoginActivity logIn(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cbEat)).setChecked(true);
        activity.findViewById(R.id.login_button).performClick();
        // 同一设备登录提示：确定
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Phone and password → login_url; the user is stored, channel_info fills UserDao, HomeActivity opens. */
    @Test
    public void loginStoresUserThenOpensHome() throws Exception {
        logIn("123456");
        final SharedPreferences prefs = AccountFlow.app().getSharedPreferences("userInfo", 0);
        AccountFlow.await("login answer", () -> prefs.getInt("usersid", 0) > 0);
        final String id = String.valueOf(prefs.getInt("usersid", 0));
        assertEquals(phone, prefs.getString("account", ""));
        assertEquals(0, prefs.getInt("userscoin", -1));
        // channel_info is stored on a worker; the time of the last balance fetch is written after the row
        AccountFlow.await("channel_info", () -> UpdatePrefs.getCosdate(AccountFlow.app()) != null);
        UserDao dao = new UserDao(AccountFlow.app());
        assertTrue(dao.hasUser(id));
        dao.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = AccountFlow.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("999999");
        final Dialog progress = ShadowDialog.getLatestDialog();
        AccountFlow.await("refusal", () -> String.valueOf(shadowOf((ProgressDialog) progress).getMessage()).startsWith("登录失败"));
        assertEquals("登录失败密码错误", String.valueOf(shadowOf((ProgressDialog) progress).getMessage()));
        assertEquals(0, AccountFlow.app().getSharedPreferences("userInfo", 0).getInt("usersid", 0));
        assertFalse(AccountFlow.app().getSharedPreferences("userInfo", 0).getBoolean("IS_saves", false));
        assertNull(AccountFlow.nextStarted());
    }
}
