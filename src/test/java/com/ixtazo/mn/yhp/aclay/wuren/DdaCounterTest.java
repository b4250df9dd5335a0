package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda.Child_GgDdaWx_DdaService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Dada counter (a B_DdaService of five players) reads its 21-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdaCounterTest {
    private static final String HAND = "123456789ABCD12345678";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardConfig's Child_GgDdaWx_DdaService crop at 1280x720: rows 500-600, a hand 1100-1279 wide
        // and over 50 high, read as its top 66 rows; the reader keeps only faces 38 or more high
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 80, 505, 1150, 80, 52, 58, 1f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_GgDdaWx_DdaService service = CounterRun.start("微信小程序", "哥哥打大A");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
