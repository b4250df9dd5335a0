package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ScreenshotScreen;
import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A counter on parents/now/ddzsan/BaseHlDdzService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseHlDdzServiceTest {
    private Service service;

    @After
    public void stop() {
        if (service != null) {
            service.onDestroy();
        }
        ScreenshotScreen.off();
    }

    @Test
    public void theHandOnTheScreenLeavesTheOtherCardsInTheCounter() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        DdzTable.paidUser();
        DdzTable.models("djl_new_jj");
        // Captured at 540 high (960x540): ServiceLayoutAdjuster cuts ChildHlDdzService's hand from
        // 540/1.43 to 540/1.19, its faces wider than 1130 * 0.75; the base takes 17 to 20 cards.
        DdzTable.showHand(1280, 720, 40, 1240, 500, 76);

        service = DdzTable.start("JJ比赛", "欢乐斗地主");
        assertTrue(service instanceof ChildHlDdzService);
        final Object deck = DdzTable.field(service, "handTracker");
        final int[] expected = DdzTable.minusHand(DdzTable.counts(deck));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
        assertTrue(DdzTable.onScreen(service, deck));
    }
}
