package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;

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

/** A three-player counter on B_DdzLzService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzLzServiceTest {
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
        // 1280x720 landscape, taken at 960x540: ServiceLayoutHelper cuts Child_LzDdzqService's hand from
        // 1/1.435 to 1/1.2 of the height down, the card tops wider than 1140 of 1280.
        DdzTable.showHand(1280, 720, 10, 1270, 500, 56);

        service = DdzTable.start("JJ比赛", "赖子斗地主全牌张");
        assertTrue(service instanceof Child_LzDdzqService);
        final Object deck = DdzTable.field(service, "deck");
        final int[] full = DdzTable.counts(deck);
        final int[] expected = DdzTable.minusHand(full);

        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
    }
}
