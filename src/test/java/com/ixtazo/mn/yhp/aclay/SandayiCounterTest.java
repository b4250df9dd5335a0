package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SdyService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Sandayi counter (a B_SdyService of four players) reads its 12-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class SandayiCounterTest {
    private static final String HAND = "12345678ABCD";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // OverlayLayoutWlSdy's Child_Wl_SdyService crop at 1280x720: rows 720/1.7 to 720/1.2, a hand 901 to 1279 wide read 72
        // rows deep from its top
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 460, 1050, 120, 70, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wl_SdyService service = CounterRun.start("微乐斗地主", "三打一");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
