package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlSandaiService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Sandai counter (a B_SandaiService of three players) reads its 17-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class SandaiCounterTest {
    private static final String HAND = "12345678ABCD12345";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceLayoutAdjuster's Child_WlSandaiService crop at 1280x720: from row 720/1.628 down, a strip over 1200 wide whose faces fill more than half of it
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 470, 1260, 64, 66, 56, 1f, 52);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_WlSandaiService service = CounterRun.start("微乐斗地主", "三代");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
