package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.xz.XzActivity;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The update page, the error page and the invite QR code page of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void loggedIn() throws Exception {
        // the stand-in announces a version newer than this build's 1.0
        System.setProperty("backend.app_version", "1.1");
        SignedInUser.signIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void updatePageShowsThisAndTheLatestVersionAndInstallsIt() throws Exception {
        XzActivity activity = Robolectric.buildActivity(XzActivity.class).setup().get();
        assertEquals("当前版本：1.0", ((TextView) activity.findViewById(R.id.apk_ver)).getText().toString());
        assertEquals("最新版本：" + MyApp.gameRepository.appVersion,
                ((TextView) activity.findViewById(R.id.apk_new_ver)).getText().toString());

        // 下载新版本: the download service fetches the package, then starts the installer on it
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        activity.downnapk(null);
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent install = null;
        for (int i = 0; i < 100 && (install = shadowOf(app).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue(new File(app.getExternalCacheDir(), "update.apk").length() > 0);
    }

    @Test
    public void errorPageShowsTheTips() {
        Intent intent = new Intent(app, ErrorActivity.class).putExtra("tips", "文件不存在！");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("文件不存在！", ((TextView) activity.findViewById(R.id.err_tip)).getText().toString());
    }

    @Test
    public void errorPageDownloadLeavesNoLoadingDialog() {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        activity.downs(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void invitePageShowsTheUsersQrCode() {
        PersonErcodeActivity activity = Robolectric.buildActivity(PersonErcodeActivity.class).setup().get();
        ImageView code = activity.findViewById(R.id.ercode_fx);
        assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
    }
}
