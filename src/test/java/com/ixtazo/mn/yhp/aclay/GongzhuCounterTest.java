package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The JJ Gongzhu counter (a B_GzService of four players) reads its 13-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GongzhuCounterTest {
    private static final String HAND = "12345678ABCD1";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // GzLayout's Child_GzService crop at 1280x720: rows 720/1.6 to 720/1.2, a hand 961 to 1279 wide read 72 rows
        // deep from its top
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 460, 1050, 120, 70, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_GzService service = CounterRun.start("JJ比赛", "拱猪");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
