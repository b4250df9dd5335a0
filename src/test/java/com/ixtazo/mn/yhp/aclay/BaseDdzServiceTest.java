package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;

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

/** A counter on parents/now/ddzsan/BaseDdzService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseDdzServiceTest {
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
        // Captured at 540 high (960x540): ServiceLayoutAdjuster cuts Child_WxJjDdzService's hand
        // from 540/1.53 to 540/1.24, its card tops wider than 950 * 0.75.
        Bitmap table = DdzTable.showHand(1280, 720, 60, 1220, 480, 54);

        service = DdzTable.start("微信小程序", "街机斗地主");
        assertTrue(service instanceof Child_WxJjDdzService);
        final Object deck = DdzTable.field(service, "handCardView");
        final int[] full = DdzTable.counts(deck);
        final int[] expected = DdzTable.minusHand(full);

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));

        // The bottom cards: a run of #EEEEEE 14 rows down from x 450. Then CardRegionThread cuts the plays
        // from 1280/4.6 to 1280 - 1280/4.6 across and 720/3.46 to 720/2.25 down; a face past 1/1.8 of that
        // cut is the right seat's, read in its top 39 rows less 42 columns at its right.
        DdzTable.showPlay(table, DdzTable.HAND, "", 0xffeeeeee, 450, 4, 350, 26, 0, 0, 0);
        assertTrue(DdzTable.waitFor(() -> (Boolean) DdzTable.field(service, "bottomCardsReady")));
        final int[] played = DdzTable.minusHand(DdzTable.HAND + "88", full);
        DdzTable.showPlay(table, DdzTable.HAND, "88", Color.WHITE, 760, 215, 105, 100, 30, 36, 32);
        DdzTable.waitFor(() -> Arrays.equals(played, DdzTable.counts(deck)));
        assertArrayEquals(played, DdzTable.counts(deck));
    }
}
