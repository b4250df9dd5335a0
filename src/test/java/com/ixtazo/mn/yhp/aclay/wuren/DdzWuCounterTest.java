package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The five-player Dou Dizhu counter (a B_DdzWuService) reads a 21-card hand with no wild card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdzWuCounterTest {
    private static final String HAND = "123456789ABCD12345678";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardConfig's Child_Wyiqp_DdzwrService crop at 1280x720: rows 526-610, a hand 1100-1279
        // wide and over 50 high, read as its top 70 rows less 40 px on the right
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 80, 530, 1150, 76, 52, 40, 1f, 42);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wyiqp_DdzwrService service = CounterRun.start("网易棋牌", "5人斗地主");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
