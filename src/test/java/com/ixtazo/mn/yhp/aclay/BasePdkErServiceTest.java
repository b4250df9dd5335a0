package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.parents.now.card.BasePdkErService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A two-player 13-card counter without 3s, 4s and 5s (BasePdkErService) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BasePdkErServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // ChildPdkErService shrinks a frame to 540 high and cuts the hand between 540/1.42 and
        // 540/1.24 (507 to 581 of 720): a white strip wider than 880/1280 of the screen.
        final ChildPdkErService service = PdkTable.start("JJ比赛", "二人跑得快",
                PdkTable.screenshot("6789ABCD12678", 40, 1240, 520, 54), "djl_new_jj");

        // slots: jokers, 2, 1, D..6; the hand holds 6, 7 and 8 twice, the others once
        final int[] left = {0, 0, 2, 3, 3, 3, 3, 3, 2, 2, 2};
        assertTrue("hand never accepted", PdkTable.await(() -> Arrays.equals(left,
                PdkTable.overlayCounts(service, BasePdkErService.class, "cardTracker", "slotIndexes"))));
    }
}
