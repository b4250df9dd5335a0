package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzErService;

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

/** A two-player counter on DdzErService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdzErServiceTest {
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
        // Captured at 540 high (960x540): Child_BflyqpDdzErService's hand is cut from 540/1.46 to
        // 540/1.24, and its card tops must be wider than 1230 * 0.75 of the 960.
        DdzTable.showHand(1280, 720, 8, 1272, 500, 52);

        service = DdzTable.start("边锋老友棋牌", "二人斗地主");
        assertTrue(service instanceof Child_BflyqpDdzErService);
        final Object deck = DdzTable.field(service, "handCardView");
        final int[] expected = DdzTable.minusHand(DdzTable.counts(deck));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
    }
}
