package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;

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

/** A counter on parents/xins/Ddz/DdzCardTrackerService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdzCardTrackerServiceTest {
    /** A hand of four-player Dou Dizhu (two decks): the base takes 25 to 33 cards. */
    private static final String HAND = "3456789ABCD123456789ABCD1";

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
        DdzTable.models("jj_hs");
        // Captured at 720 high (1280x720): TableLayoutConfig cuts Child_SrDdzService's hand from
        // 720/1.34 to 720/1.14, its faces wider than 1255 and read 54 high.
        DdzTable.showHand(HAND, Color.WHITE, 1280, 720, 5, 1275, 540, 720, 1275, 44);

        service = DdzTable.start("JJ比赛", "四人斗地主");
        assertTrue(service instanceof Child_SrDdzService);
        final Object deck = DdzTable.field(service, "cardCounter");
        final int[] expected = minusHand(DdzTable.counts(deck));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
        assertTrue(DdzTable.onScreen(service, deck));
    }

    /** The counts after the hand is taken off, as CardCounterView2.decrementCount maps the cards. */
    private static int[] minusHand(int[] counts) {
        int[] left = counts.clone();
        for (char c : HAND.toCharArray()) {
            int m = c >= 'A' ? c - 'A' + 10 : c - '0';
            left[m <= 2 ? 4 - m : 17 - m]--;
        }
        return left;
    }
}
