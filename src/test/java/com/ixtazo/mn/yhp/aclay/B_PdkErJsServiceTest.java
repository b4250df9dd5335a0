package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_PdkErJsService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A 13-card two-player counter (B_PdkErJsService, a 36-card deck of 6 to A) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkErJsServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Jj_PdkErJsService shrinks a frame to 540 high and cuts the hand between 720/1.41
        // and 720/1.2 (511 to 600 of 720): a white strip wider than 890/1280 of the screen.
        final Child_Jj_PdkErJsService service = PdkTable.start("JJ比赛", "二人跑得快13张",
                PdkTable.screenshot("6789ABCD16789", 100, 1180, 520, 52), "djl_new_jj");

        // slots: jokers, 2, 1, D..6 of 0, 1, 3 and 4s; the hand holds 6 to 9 twice, the others once
        final int[] left = {0, 1, 2, 3, 3, 3, 3, 2, 2, 2, 2};
        assertTrue("hand never accepted", PdkTable.await(() -> Arrays.equals(left,
                PdkTable.overlayCounts(service, B_PdkErJsService.class, "recorder", "slotIndexes"))));
    }
}
