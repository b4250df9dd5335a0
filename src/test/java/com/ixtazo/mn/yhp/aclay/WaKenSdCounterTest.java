package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSdService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The quick three-player Waken counter (a B_WaKenSdService) reads its 18-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class WaKenSdCounterTest {
    private static final String HAND = "123456789ABCD12345";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceLayoutAdjuster's Child_Wl_WakenSdService crop at 1280x720: from row 720/1.68 down, the hand's
        // faces read as one strip; OcrThread takes a hand of 14 or 18 cards
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 460, 1260, 100, 66, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wl_WakenSdService service = CounterRun.start("微乐斗地主", "三人挖坑极速");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
