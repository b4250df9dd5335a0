package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_qdService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Qingdao Baohuang counter (a B_BaohuangqdService) reads its two-row 43-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaohuangqdCounterTest {
    private static final String TOP = "123456789ABCD123456789";
    private static final String BOTTOM = "9ABCD123456789ABCDAEE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardConfig's Child_WlBh_qdService crop at 1280x720: rows 390-590, a hand 900-1260 wide and
        // over 140 high, read as its top 60 rows and the 60 rows from 80 below, the cards over 32
        // high (43-44 cards, no card more than four times, at most two jokers)
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, TOP, 40, 400, 1200, 160, 50, 48, 1f, 44);
        CounterRun.cards(screen, BOTTOM, 40, 480, 1200, 80, 50, 48, 1f, 44);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_WlBh_qdService service = CounterRun.start("微乐斗地主", "青岛保皇");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> (TOP + BOTTOM).equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
