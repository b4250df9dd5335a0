package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkyA1Service;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The San Kou Yi counter (a B_SrSkyService) reads the 25-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class SkyCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCD2";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardPrintProfile's Child_HggameSkyA1Service at 1280x720: rows 490-605, a hand wider than 1100,
        // read 48 rows deep; the hand starts a little inside the strip
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, "", 20, 485, 1240, 90, 44, 40, 0.7f, 45);
        CounterRun.cards(screen, HAND, 34, 485, 1220, 90, 44, 40, 0.7f, 45);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_hggame");

        final Child_HggameSkyA1Service service = CounterRun.start("新哈狗游戏", "三扣一");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
