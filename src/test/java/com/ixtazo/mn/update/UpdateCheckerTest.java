package com.ixtazo.mn.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.ixtazo.mn.R;
import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen's update check: the config's app version against this build's version
 * (R.string.verbid, "1.0"), only while the config's update switch is open.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static AppConfig config(String appVersion, String updateSwitch) {
        AppConfig cfg = new AppConfig();
        cfg.appVersion = appVersion;
        cfg.updateSwitch = updateSwitch;
        return cfg;
    }

    @After
    public void clear() {
        MyApp.gameRepository = null;
    }

    @Test
    public void aNewerVersionInTheConfigAsksToUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        MyApp.gameRepository = config("1.1", "open");

        UpdateChecker.checkUpdate(activity, activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void theSameVersionIsNotNew() {
        MyApp.gameRepository = config("1.0", "open");
        assertFalse(UpdateChecker.isNewVersion(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void aClosedSwitchHidesANewerVersion() {
        MyApp.gameRepository = config("1.1", "close");
        assertFalse(UpdateChecker.isNewVersion(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void noConfigIsNoUpdate() {
        assertFalse(UpdateChecker.isNewVersion(Robolectric.buildActivity(Activity.class).get()));
    }
}
