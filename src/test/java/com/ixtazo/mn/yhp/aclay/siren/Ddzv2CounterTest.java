package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The 2v2 Dou Dizhu counter (a B_Ddzv2Service) reads the 21-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class Ddzv2CounterTest {
    private static final String HAND = "6789ABCD26789ABCD2E78";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ChildCardConfig's Child_WxDdzYlService at 1280x720: rows 444-571, a hand wider than 1240,
        // read 70 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 470, 1265, 80, 58, 42, 0.8f, 46);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("wx");

        final Child_WxDdzYlService service = CounterRun.start("微信游戏", "欢乐斗地主2v2");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void destroyingTheServiceInLandscapeEndsItsCaptureLoop() throws Exception {
        CounterRun.signIn();
        CounterRun.show(CounterRun.table(1280, 720));
        CounterRun.models("wx");
        Set<Thread> before = CounterRun.captureLoops();
        Child_WxDdzYlService service = CounterRun.start("微信游戏", "欢乐斗地主2v2");
        CounterRun.assertDestroyEndsCaptureLoop(service, before);
    }
}
