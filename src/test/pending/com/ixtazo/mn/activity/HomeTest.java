package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.backend.SharedBackend;

/**
 * The home screen of a logged-in user: the config's notice, and the platform search, whose one
 * match opens that platform's game list.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    private AppConfig served;

    @Before
    public void loggedIn() throws Exception {
        SharedBackend.get();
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
        app.getSharedPreferences("userInfo", 0).edit()
                .putBoolean("IS_saves", true).putString("IS_sDes", DesCipher.encrypt("true"))
                .putInt("usersid", 7).putString("ukpy1", DesCipher.encrypt("7")).commit();
        MyApp.isExpired = false;
        MyApp.currentGameId = "";
    }

    @After
    public void servedConfigBack() {
        MyApp.gameRepository = served;
    }

    @Test
    public void showsTheNoticeAndSearchOpensThePlatformsGames() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("欢迎使用记牌器", ((TextView) home.findViewById(R.id.marq)).getText().toString());

        ViewGroup bar = (ViewGroup) ((ViewGroup) home.findViewById(R.id.searchlayout)).getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText("微乐");
        ((Button) bar.getChildAt(1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent games = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (GameActivity.class.getName().equals(next.getComponent().getClassName())) {
                games = next;
            }
        }
        assertNotNull(games);
        assertEquals("12", games.getStringExtra("platformId"));
    }
}
