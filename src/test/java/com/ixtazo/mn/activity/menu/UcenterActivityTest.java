package com.ixtazo.mn.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtazo.mn.activity.SignedInUser;
import com.ixtazo.mn.activity.dact.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountFlow;
import stubs.backend.SharedBackend;

@RunWith(RobolectricTestRunner.class)
public class UcenterActivityTest {

    @Before
    public void setUp() throws Exception {
        SharedBackend.get();
        AccountFlow.resetUser();
        SignedInUser.signIn();
    }

    /** Log out from the user centre: the session is cleared and the login screen opens. */
    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        UcenterActivity activity = Robolectric.buildActivity(UcenterActivity.class).setup().get();
        AccountFlow.nextStarted();
        activity.Logout(null);
        SharedPreferences prefs = AccountFlow.app().getSharedPreferences("userInfo", 0);
        assertFalse(prefs.getBoolean("IS_saves", false));
        assertEquals("", prefs.getString("account", ""));
        Intent next = AccountFlow.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
