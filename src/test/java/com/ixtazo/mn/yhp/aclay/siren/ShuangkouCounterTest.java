package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_SkService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Shuangkou counter (a B_SrSkService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ShuangkouCounterTest {
    private static final String HAND = "12345678ABCD12345678ABCDE34";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // SkillLayout's Child_Bbzj_SkService crop at 1280x720: rows 493-600, a hand wider than 1050
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 510, 1200, 85, 42, 50, 0.55f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_dz_bbmj_sk3");

        final Child_Bbzj_SkService service = CounterRun.start("宝宝浙江", "双扣");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
