package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;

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

/** A three-player counter on B_DdzJsService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzJsServiceTest {
    /** The fast game plays without the 3s, 4s and 5s: 13 cards a hand. */
    private static final String HAND = "126789ABCDEAB";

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
        // 1280x720 landscape, taken at 960x540: ServiceLayoutAdjuster cuts Child_WlDdzWxService's hand from
        // 1/1.628 of the height down, a strip more than 945 of 1280 wide read 70 rows deep; the reader
        // wipes short marks past the first cards, so the characters stand over two thirds of that.
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 470, 1260, 250, 66, 70, 1f, 60);
        CounterRun.show(screen);

        service = DdzTable.start("微乐斗地主", "极速斗地主");
        assertTrue(service instanceof Child_WlDdzWxService);
        final Object deck = DdzTable.field(service, "cardTracker");
        final int[] full = DdzTable.counts(deck);
        final int[] expected = DdzTable.minusHand(HAND, full);

        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
    }
}
