package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSiService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The four-player Waken counter (a B_WaKenSirenService) reads its 12-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class WaKenSirenCounterTest {
    private static final String HAND = "12345678ABCD";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // OverlayLayoutWlWakenSi's Child_Wl_WakenSiService layout at 1280x720: the reader crops the whole frame to rows
        // 720/1.7 to 720/1.2 and takes a hand over half of it and over 750 wide, read from its top
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 460, 1050, 120, 70, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wl_WakenSiService service = CounterRun.start("微乐斗地主", "挖坑4人");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
