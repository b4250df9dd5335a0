package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_LfDdzService;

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

/** A three-player counter on B_DdzLfService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzLfServiceTest {
    /** Linfen Dou Dizhu deals 16 cards; the hand reader takes 16 or 20. */
    private static final String HAND = "123456789ABCDEAB";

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
        // 1280x720 landscape, taken at 960x540: ServiceLayoutHelper cuts Child_Wl_LfDdzService's hand from
        // 1/1.63 to 1/1.24 of the height down, the card tops wider than 1100 of 1280.
        // The hand reader leaves the strip's last 70 columns out, so the faces run on past the last card.
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 460, 1260, 260, 66, 56, 1f, 50);
        CounterRun.show(screen);

        service = DdzTable.start("微乐斗地主", "临汾斗地主");
        assertTrue(service instanceof Child_Wl_LfDdzService);
        final Object deck = DdzTable.field(service, "deckView");
        final int[] full = DdzTable.counts(deck, "slotCounts");
        final int[] expected = DdzTable.minusHand(HAND, full);

        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck, "slotCounts")));
        assertArrayEquals(expected, DdzTable.counts(deck, "slotCounts"));
    }
}
