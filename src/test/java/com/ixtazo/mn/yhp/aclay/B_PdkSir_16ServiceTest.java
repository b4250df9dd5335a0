package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import com.ixtazo.mn.yhp.aclay.onesiren.B_PdkSir_16Service;
import com.ixtazo.mn.yhp.service.actself.baxixx.Child_Baxixx_PdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A three-player 16-card counter (B_PdkSir_16Service) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkSir_16ServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Baxixx_PdkService cuts the hand between 720/1.4 and 720/1.19 (514 to 605 of 720)
        // and reads a white strip wider than 1120 px.
        final Child_Baxixx_PdkService service = PdkTable.start("八喜休闲", "跑得快3人",
                PdkTable.screenshot(PdkTable.HAND, 40, 1240, 526, 52), "djl_new_jj");

        PdkTable.await(() -> Arrays.equals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkSir_16Service.class, "cardDeck", "cardCounts")));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkSir_16Service.class, "cardDeck", "cardCounts"));
    }
}
