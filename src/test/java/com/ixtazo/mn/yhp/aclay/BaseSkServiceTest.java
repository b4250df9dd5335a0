package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Ningbo Mingkou counter (a BaseSkService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseSkServiceTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // TableLayoutConfig's Child_NbMkService at 1280x720: rows 477-600, a hand wider than 1095,
        // read 54 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 495, 1200, 85, 42, 48, 0.8f, 48);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("nbsk");
        // where the app's start check (StartupChecker) points the readers that load from AppManager
        AppManager.commonDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/.dj";

        final Child_NbMkService service = CounterRun.start("宁波游戏", "宁波明扣");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(service::isRunning));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
