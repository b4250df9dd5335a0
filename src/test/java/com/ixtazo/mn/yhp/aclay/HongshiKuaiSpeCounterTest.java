package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiSpeService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The fast Hongshi counter without 3 to 7 (a B_HongshiKuaiSpeService of four players) reads its 8-card hand (CodeFilter drops 3 to 7) and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class HongshiKuaiSpeCounterTest {
    private static final String HAND = "1289ABCD";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // HongshiLayout's Child_Wl_HongshiSpeService crop at 1280x720: rows 720/1.65 to 720/1.23, a hand over 610 wide
        // read 70 rows deep from its top, its right 91 columns left out
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 450, 1000, 120, 85, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wl_HongshiSpeService service = CounterRun.start("微乐斗地主", "快红十去34567");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
