package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_TaoshangService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Taoshang counter (a B_TaoShangService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class TaoshangCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceProfile's Child_Zhongzhi_TaoshangService at 1280x720: rows 514-610, a hand wider
        // than 1260, read 48 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 5, 524, 1270, 80, 42, 40, 0.8f, 42);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_zhongzhi_ts");

        final Child_Zhongzhi_TaoshangService service = CounterRun.start("中至游戏", "讨赏");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
