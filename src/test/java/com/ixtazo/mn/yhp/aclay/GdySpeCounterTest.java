package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The mini-program Gandengyan counter (a B_GdySpeService) reads its 5-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GdySpeCounterTest {
    private static final String HAND = "4579A";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // WlddzGdyLayout's Child_Bfgdywx_GdyService crop at 1280x720: rows 720/1.69 to 720/1.28, a hand over half
        // of it and over 580 (its startX) wide read 72 rows deep, its right 40 columns left out
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 250, 440, 760, 110, 130, 62, 1f, 51);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Bfgdywx_GdyService service = CounterRun.start("边锋干瞪眼小程序", "经典干瞪眼");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
