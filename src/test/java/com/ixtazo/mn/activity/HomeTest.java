package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.ConfigLoader;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;


/**
 * The home screen of a new user: the config's notice; the platform search finds the platform by
 * its keyword (in the test config and in the stand-in's), but with no usage time bought the expiry
 * dialog takes the place of its game list.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    private AppConfig served;

    @Before
    public void loggedIn() throws Exception {
        SignedInUser.signIn();
        // a new user's usage time ends when the account is made; the check counts it as ended
        // once that is more than 0.1 minute past
        Thread.sleep(7000);
        ChannelUrls.userInfoUrl.length();
        served = MyApp.gameRepository;
        File file = File.createTempFile("config_s", ".txt");
        try (InputStream in = getClass().getResourceAsStream("/start/config_s.txt")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ConfigLoader loader = new ConfigLoader();
        loader.lines = loader.readFileLines(file.getPath());
        MyApp.gameRepository = loader.loadConfig();
        app = RuntimeEnvironment.getApplication();
        MyApp.isExpired = false;
        MyApp.x1Value = null;
        MyApp.currentGameId = "";
    }

    @After
    public void servedConfigBack() {
        MyApp.gameRepository = served;
    }

    @Test
    public void showsTheNoticeAndASearchWithoutUsageTimeGetsTheExpiryDialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("欢迎使用记牌器", ((TextView) home.findViewById(R.id.marq)).getText().toString());
        // the account check (a worker thread) fetches the usage time: a new user has none
        for (int i = 0; i < 100 && !MyApp.isExpired; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(MyApp.isExpired);

        ViewGroup bar = (ViewGroup) ((ViewGroup) home.findViewById(R.id.searchlayout)).getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText("微乐");
        ((Button) bar.getChildAt(1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("使用时间已过期"));

        // the stand-in's own platforms are found by name too
        MyApp.gameRepository = served;
        bar = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(R.id.searchlayout)).getChildAt(0);
        for (String name : new String[] {"途游斗地主", "JJ比赛"}) {
            ((EditText) bar.getChildAt(0)).setText(name);
            ((Button) bar.getChildAt(1)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(name, message.getText().toString().contains("使用时间已过期"));
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(GameActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
