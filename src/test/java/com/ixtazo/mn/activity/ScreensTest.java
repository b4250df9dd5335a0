package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.xz.XzActivity;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The update page, the error page and the invite QR code page of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void loggedIn() throws Exception {
        SignedInUser.signIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void updatePageShowsThisAndTheLatestVersion() {
        XzActivity activity = Robolectric.buildActivity(XzActivity.class).setup().get();
        assertEquals("当前版本：1.0", ((TextView) activity.findViewById(R.id.apk_ver)).getText().toString());
        assertEquals("最新版本：" + MyApp.gameRepository.appVersion,
                ((TextView) activity.findViewById(R.id.apk_new_ver)).getText().toString());
    }

    @Test
    public void errorPageShowsTheTips() {
        Intent intent = new Intent(app, ErrorActivity.class).putExtra("tips", "文件不存在！");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("文件不存在！", ((TextView) activity.findViewById(R.id.err_tip)).getText().toString());
    }

    @Test
    public void invitePageShowsTheUsersQrCode() {
        PersonErcodeActivity activity = Robolectric.buildActivity(PersonErcodeActivity.class).setup().get();
        ImageView code = activity.findViewById(R.id.ercode_fx);
        assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
    }
}
