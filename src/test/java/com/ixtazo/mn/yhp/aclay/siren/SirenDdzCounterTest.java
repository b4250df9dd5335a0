package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzsrService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The four-player Dou Dizhu counter (a B_DdzSrService) reads the 25-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class SirenDdzCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceProfile's Child_BfDdzsrService at 1280x720: rows 491-562, a hand wider than 1100, read
        // 48 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 498, 1200, 60, 44, 42, 0.8f, 42);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_bf_ddzsr");

        final Child_BfDdzsrService service = CounterRun.start("边锋掼蛋", "四人斗地主");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
