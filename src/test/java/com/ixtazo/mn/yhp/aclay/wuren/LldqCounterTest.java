package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_LldqService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Lvliang Daqi counter (a B_LldqService of five players) reads its 20-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class LldqCounterTest {
    private static final String HAND = "123456789ABCD1234567";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // SxlldqCardLayout's Child_Sxlldq_LldqService crop at 1280x720: rows 467-600, a hand 1200-1279
        // wide and over 50 high, read as its top 67 rows; past x 200 the reader keeps only faces over
        // 35 high
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 20, 480, 1240, 80, 58, 58, 1f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Sxlldq_LldqService service = CounterRun.start("吕梁打七", "吕梁打七");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
