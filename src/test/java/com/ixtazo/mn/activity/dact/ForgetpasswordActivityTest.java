package com.ixtazo.mn.activity.dact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.ixtazo.mn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

@RunWith(RobolectricTestRunner.class)
public class ForgetpasswordActivityTest {

    private BackendServer server;
    private String phone;
    private ForgetpasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
        phone = AccountFlow.newPhone();
        AccountFlow.register(server, phone, "123456");
        activity = Robolectric.buildActivity(ForgetpasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reg_username)).setText(phone);
    }

    /** pwdcheckcode_url sends the code, forget_url sets the new password. */
    @Test
    public void resetPasswordWithTheSentCode() throws Exception {
        activity.findViewById(R.id.reg_vifidy_btn).performClick();
        final SharedPreferences codes = AccountFlow.app().getSharedPreferences("codeInfo", 0);
        AccountFlow.await("SMS code", () -> codes.getString("code_num", "").length() > 0);
        ((EditText) activity.findViewById(R.id.reg_videfypass)).setText(codes.getString("code_num", ""));
        ((EditText) activity.findViewById(R.id.reg_password)).setText("654321");
        ((EditText) activity.findViewById(R.id.reg_passwords)).setText("654321");
        activity.PassOnClick(null);
        AccountFlow.await("reset answer", () -> "重置密码成功！".equals(ShadowToast.getTextOfLatestToast()));
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=654321");
        assertTrue(login, login.contains("<name>" + phone + "</name>"));
    }

    /** The screen checks the typed code against the one the server sent before asking the server. */
    @Test
    public void codeOtherThanTheSentOneIsRefusedOnTheScreen() throws Exception {
        activity.findViewById(R.id.reg_vifidy_btn).performClick();
        final SharedPreferences codes = AccountFlow.app().getSharedPreferences("codeInfo", 0);
        AccountFlow.await("SMS code", () -> codes.getString("code_num", "").length() > 0);
        ((EditText) activity.findViewById(R.id.reg_videfypass)).setText("1234");
        ((EditText) activity.findViewById(R.id.reg_password)).setText("654321");
        ((EditText) activity.findViewById(R.id.reg_passwords)).setText("654321");
        activity.PassOnClick(null);
        assertEquals("请填写正确的验证码", ShadowToast.getTextOfLatestToast());
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=123456");
        assertTrue(login, login.contains("<name>" + phone + "</name>"));
    }
}
