package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_ZhadanService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Zhadan counter (a B_ZhadanService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ZhadanCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceProfile's Child_Zhongzhi_ZhadanService at 1280x720: rows 514-610, a hand wider than
        // 1230, read 68 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 20, 520, 1250, 85, 44, 48, 0.6f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_zhongzhi_ts");

        final Child_Zhongzhi_ZhadanService service = CounterRun.start("中至游戏", "炸弹");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aStickyRestartWithNoIntentShowsTheOverlayAgain() throws Exception {
        CounterRun.assertStickyRestartShowsOverlay(Child_Zhongzhi_ZhadanService.class);
    }
}
