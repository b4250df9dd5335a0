package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;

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

/** A counter on parents/now/ddzsan/BaseLfDdzService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseLfDdzServiceTest {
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
        // Captured at 540 high (960x540): ServiceLayoutAdjuster cuts Child_DtmjLfDdzService's hand
        // from 540/1.42 to 540/1.15, its faces wider than 1200 * 0.75; SpReadThread trims 91 * 0.75
        // off the hand's right end, and the base takes 16 to 20 cards.
        DdzTable.showHand(DdzTable.HAND, Color.WHITE, 1280, 720, 10, 1270, 500, 580, 1170, 72);

        service = DdzTable.start("大唐麻将", "临汾斗地主");
        assertTrue(service instanceof Child_DtmjLfDdzService);
        final Object deck = DdzTable.field(service, "cardCounterView");
        final int[] expected = DdzTable.minusHand(DdzTable.counts(deck, "slotCounts"));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck, "slotCounts")));
        assertArrayEquals(expected, DdzTable.counts(deck, "slotCounts"));
        assertTrue(DdzTable.onScreen(service, deck));
    }
}
