package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The JJ Shuangkou counter (a BaseSk1Service) reads the 21-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseSk1ServiceTest {
    private static final String HAND = "23456789ABCD23456789A";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // TableLayoutConfig's Child_SkService at 1280x720: rows 518-600, a hand wider than 1100,
        // read 51 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 528, 1200, 68, 52, 48, 0.8f, 46);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("jjsk");
        // where the app's start check (StartupChecker) points the readers that load from AppManager
        AppManager.commonDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/.dj";

        final Child_SkService service = CounterRun.start("JJ比赛", "双扣");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(service::isSelfReady));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aStickyRestartWithNoIntentShowsTheOverlayAgain() throws Exception {
        // After the system kills the process it restarts the sticky counter: onCreate, then a
        // start command whose intent is null.
        CounterRun.signIn();
        Child_SkService service = Robolectric.buildService(Child_SkService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertFalse("no overlay after the restart", CounterRun.overlay(service).isEmpty());
    }
}
