package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class BindWxActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
    }

    /** Fills the bind screen with the phone, the SMS code the backend sent and the password, and submits it. */
    private static void bind(String phone, String password) throws Exception {
        BindWxActivity activity = Robolectric.buildActivity(BindWxActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reg_username)).setText(phone);
        activity.findViewById(R.id.reg_vifidy_btn).performClick();
        final SharedPreferences codes = AccountFlow.app().getSharedPreferences("codeInfo", 0);
        AccountFlow.await("SMS code", () -> codes.getString("code_num", "").length() > 0);
        ((EditText) activity.findViewById(R.id.reg_videfy)).setText(codes.getString("code_num", ""));
        ((EditText) activity.findViewById(R.id.reg_password)).setText(password);
        ((EditText) activity.findViewById(R.id.reg_passwords)).setText(password);
        activity.regSubmit(null);
        AccountFlow.await("bind answer", () -> "绑定成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A WeChat identity saved on the device is bound to a phone account through register_url. */
    @Test
    public void bindPhoneToTheSavedWechatIdentity() throws Exception {
        String phone = AccountFlow.newPhone();
        String unionid = "u" + phone;
        AccountFlow.app().getSharedPreferences("userInfo", 0).edit()
                .putString("nicknames", "wx").putString("unionid", unionid).commit();
        bind(phone, "123456");
        assertEquals(LoginActivity.class.getName(), AccountFlow.nextStarted().getComponent().getClassName());
        String wx = AccountFlow.post(server.baseUrl() + "/wxlogin_url", "unionid=" + unionid);
        assertTrue(wx, wx.contains("<name>" + phone + "</name>"));
    }

    /** The password may have 6 to 12 characters, as the screen's tip and the sign-in screen say. */
    @Test
    public void bindTakesAnEightCharacterPassword() throws Exception {
        String phone = AccountFlow.newPhone();
        AccountFlow.app().getSharedPreferences("userInfo", 0).edit().putString("unionid", "u" + phone).commit();
        bind(phone, "12345678");
        String login = AccountFlow.post(server.baseUrl() + "/login_url", "name=" + phone + "&passw=12345678");
        assertTrue(login, login.contains("<name>" + phone + "</name>"));
    }

    /** WeChat sign-in goes through the WeChat SDK, which finds no WeChat here. */
    @Test
    public void wechatSignInReportsWechatMissing() {
        PersoninformationActivity activity = Robolectric.buildActivity(PersoninformationActivity.class).setup().get();
        activity.bindwx(null);
        assertEquals(activity.getString(R.string.no_install_wechat), ShadowToast.getTextOfLatestToast());
    }
}
