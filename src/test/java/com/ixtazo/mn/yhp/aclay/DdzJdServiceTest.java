package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_Jxqp_PdkErService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A two-player Pao De Kuai counter (DdzJdService) reads the own hand off the screen into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdzJdServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Jxqp_PdkErService shrinks a frame to 612 high and cuts the hand between 612/1.68
        // and 612/1.3 (428 to 553 of 720): a white strip wider than 1000/1280 of the screen.
        final Child_Jxqp_PdkErService service = PdkTable.start("吉祥棋牌", "二人跑得快",
                PdkTable.screenshot(PdkTable.HAND, 40, 1240, 440, 60), "djl_new_jj");

        assertTrue("hand never accepted", PdkTable.await(() -> service.remainingCards == 48 - 16));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, DdzJdService.class, "handCardDealer", "cardCounts"));
    }
}
