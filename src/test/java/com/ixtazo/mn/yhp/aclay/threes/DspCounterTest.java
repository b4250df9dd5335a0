package com.ixtazo.mn.yhp.aclay.threes;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_DspService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Ganan Dasanpian counter (a B_DspService of three players) reads its one-row 41-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DspCounterTest {
    private static final String HAND = "123456789ABCD123456789ABCD123456789ABCDEE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceCardConfig's Child_ZzGnqWx_DspService crop at 1280x720 (its dpAreas, read as the
        // hand area): rows 591-654, a hand over 1200 wide and 45-63 high, its top 44 rows read with
        // the cards' tops above its row 12 (the reader blanks tall marks that start lower, and marks
        // that touch its bottom)
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 598, 1260, 50, 29, 32, 1f, 33);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_ZzGnqWx_DspService service = CounterRun.start("中至赣南圈微信", "打三片");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.fullText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
