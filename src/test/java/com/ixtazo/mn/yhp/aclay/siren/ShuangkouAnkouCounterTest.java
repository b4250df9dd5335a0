package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.card.sp2.GameServiceBridge;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SkhService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The hidden-hand Shuangkou counter (a B_SkqbService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ShuangkouAnkouCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // SkillLayout's Child_Wl_SkhService at 1280x720: rows 467-571, a hand wider than 1240,
        // read 68 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 477, 1260, 85, 42, 48, 0.8f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_wl_sk");

        final Child_Wl_SkhService service = CounterRun.start("微乐斗地主", "双扣暗扣");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aHandReadOffThePopAreaIsHandedToTheService() {
        Child_Wl_SkhService service = Robolectric.buildService(Child_Wl_SkhService.class).get();
        new GameServiceBridge(service, service).submitResultHand("self", HAND);
        assertEquals(HAND, service.bottomTextA);
    }
}
