package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;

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

/** A three-player counter on B_DdzMxService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzMxServiceTest {
    /** The no-shuffle game deals 19 cards from 60; the hand reader takes 19 or 22. */
    private static final String HAND = "123456789ABCDEABCD3";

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
        // 1280x720 landscape, taken at 1088x612: ScreenAdapter cuts Child_Wl_DdzMxService's hand from
        // 1/1.63 to 1/1.22 of the height down, the card tops wider than 1200 of 1280.
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 460, 1260, 260, 62, 56, 1f, 50);
        CounterRun.show(screen);

        service = DdzTable.start("微乐斗地主", "免洗斗地主");
        assertTrue(service instanceof Child_Wl_DdzMxService);
        final Object deck = DdzTable.field(service, "cardCounter");
        final int[] full = DdzTable.counts(deck, "tileCounts");
        final int[] expected = DdzTable.minusHand(HAND, full);

        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck, "tileCounts")));
        assertArrayEquals(expected, DdzTable.counts(deck, "tileCounts"));
    }
}
