package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import com.ixtazo.mn.yhp.aclay.onesiren.B_PdkSirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkSirService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A four-player 12-card counter (B_PdkSirService) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkSirServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Wl_PdkSirService (PdkLayout) cuts the hand between 720/1.62 and 720/1.2 (444 to 600
        // of 720) and reads the top 72 px of a white strip wider than 840 px.
        final Child_Wl_PdkSirService service = PdkTable.start("微乐斗地主", "四人跑得快",
                PdkTable.screenshot("3456789ABCD1", 100, 1180, 480, 60), "djl_new_jj");

        // slots: jokers, 2, 1, D..3; the hand holds one of each from 1 down to 3 but the 2
        final int[] left = {2, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        PdkTable.await(() -> Arrays.equals(left, PdkTable.overlayCounts(service, B_PdkSirService.class, "deck", "cardCounts")));
        assertArrayEquals(left, PdkTable.overlayCounts(service, B_PdkSirService.class, "deck", "cardCounts"));
    }
}
