package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlWakenService;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Waken counter (a B_WaKenService of three players) reads its 16-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class WaKenCounterTest {
    private static final String HAND = "12345678ABCD1234";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceLayoutAdjuster's Child_WlWakenService crop at 1280x720: from row 720/1.67 down, a strip over 1170 wide read
        // 72 rows deep, its faces more than half of that high
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 460, 1260, 100, 66, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_WlWakenService service = CounterRun.start("微乐斗地主", "经典挖坑");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aStickyRestartWithoutAnIntentDoesNotCrash() throws Exception {
        Child_WlWakenService started = CounterRun.start("微乐斗地主", "经典挖坑");
        // after the process dies, Android makes the service again and hands it a null intent
        Child_WlWakenService restarted = Robolectric.buildService(started.getClass()).create().get();
        restarted.onStartCommand(null, 0, 2);
        restarted.onDestroy();
    }

    @Test
    public void aQuickTurnToPortraitAndBackKeepsOneCaptureLoop() throws Exception {
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 460, 1260, 100, 66, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");
        Set<Thread> loops = CounterRun.captureLoops();
        final Child_WlWakenService service = CounterRun.start("微乐斗地主", "经典挖坑");
        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        Configuration portrait = new Configuration(service.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        Configuration land = new Configuration(portrait);
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        try {
            // back to landscape before the capture loop wakes from its sleep and sees the portrait
            service.onConfigurationChanged(portrait);
            service.onConfigurationChanged(land);

            Set<Thread> added = CounterRun.captureLoops();
            added.removeAll(loops);
            assertEquals("capture loops: " + added, 1, added.size());
        } finally {
            service.onConfigurationChanged(portrait);
            service.onDestroy();
        }
    }
}
