package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The four-player Mingkou counter (a B_SrMkService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class MingkouCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // SkillLayout's Child_yhl_SkService at 1280x720: rows 500-590, a hand wider than 1150, read
        // 46 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 30, 510, 1220, 75, 42, 44, 0.6f, 40);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_yhl_SkService service = CounterRun.start("玉海楼茶苑", "四人明扣");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
