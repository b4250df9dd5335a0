package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.yhp.service.actself.syqhdmj.Child_Syqhdmj_PdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A B_PdkJdService counter reads the own hand off the screen and counts it out of the deck. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkJdServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Syqhdmj_PdkService at 1280x720 cuts the hand between 720/1.39 and 720/1.16 and
        // reads the top 58 px of the white strip, which must be wider than 1100 px.
        final Child_Syqhdmj_PdkService service = PdkTable.start("上燕秦皇岛麻将", "跑得快",
                PdkTable.screenshot(PdkTable.HAND, 50, 1230, 530, 40), "wx");

        assertTrue("hand never accepted", PdkTable.await(() -> service.remaining == 48 - 16));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkJdService.class, "cardRecorder", "cardCounts"));
    }
}
