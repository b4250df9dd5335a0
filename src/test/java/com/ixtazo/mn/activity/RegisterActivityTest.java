package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dact.LoginActivity;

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
public class RegisterActivityTest {

    private BackendServer server;
    private String phone;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
        phone = AccountFlow.newPhone();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reg_username)).setText(phone);
        activity.findViewById(R.id.reg_vifidy_btn).performClick();
        final SharedPreferences codes = AccountFlow.app().getSharedPreferences("codeInfo", 0);
        AccountFlow.await("SMS code", () -> codes.getString("code_num", "").length() > 0);
        assertEquals(phone, codes.getString("code_pho", ""));
    }

    private void submit(String code) {
        ((EditText) activity.findViewById(R.id.reg_videfy)).setText(code);
        ((EditText) activity.findViewById(R.id.reg_password)).setText("123456");
        ((EditText) activity.findViewById(R.id.reg_passwords)).setText("123456");
        activity.regSubmit(null);
    }

    /** SMS code from checkcode_url, then register_url with it: the account exists and the login screen opens. */
    @Test
    public void registerWithTheSentCode() throws Exception {
        AccountFlow.nextStarted();
        submit(AccountFlow.app().getSharedPreferences("codeInfo", 0).getString("code_num", ""));
        AccountFlow.await("register answer", () -> "注册成功！".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = AccountFlow.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=123456");
        assertTrue(login, login.contains("<name>" + phone + "</name>"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        submit("000000");
        AccountFlow.await("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=123456");
        assertEquals("error:用户不存在", login);
    }
}
