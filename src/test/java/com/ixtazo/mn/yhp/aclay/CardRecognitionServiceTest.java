package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import com.ixtazo.mn.yhp.service.actself.hngame.Child_HnPdkService;
import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A CardRecognitionService counter reads the own hand off the screen into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class CardRecognitionServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_HnPdkService shrinks a frame to 648 high and cuts the hand between 648/1.67 and
        // 648/1.28 (431 to 562 of 720): a white strip wider than 1100/1280 of the screen.
        final Child_HnPdkService service = PdkTable.start("湖南跑得快", "跑得快",
                PdkTable.screenshot(PdkTable.HAND, 40, 1240, 440, 58), "num");

        assertTrue("hand never accepted", PdkTable.await(() -> Arrays.equals(PdkTable.LEFT,
                PdkTable.overlayCounts(service, CardRecognitionService.class, "cardTracker", "cardCounts"))));
    }
}
