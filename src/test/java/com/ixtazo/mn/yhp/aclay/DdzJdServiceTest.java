package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_Jxqp_PdkErService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A two-player Pao De Kuai counter (DdzJdService) reads the own hand and then a seat's play off the screen into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DdzJdServiceTest {

    @Test
    public void theHandAndAPlayOnTheScreenLeaveTheDeckInTheOverlay() throws Exception {
        // Child_Jxqp_PdkErService shrinks a frame to 612 high and cuts the hand between 612/1.68
        // and 612/1.3 (428 to 553 of 720): a white strip wider than 1000/1280 of the screen.
        File table = PdkTable.screenshot(PdkTable.HAND, 40, 1240, 440, 60);
        final Child_Jxqp_PdkErService service = PdkTable.start("吉祥棋牌", "二人跑得快", table, "djl_new_jj");

        assertTrue("hand never accepted", PdkTable.await(() -> service.remainingCards == 48 - 16));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, DdzJdService.class, "handCardDealer", "cardCounts"));

        // OutRegionReader cuts the plays from 1280/4 to 1280 - 1280/4 across and 720/60 to 720/2.8 down;
        // a face 145 to 160 high past 1/1.8 of that cut is the right seat's. It reads the face's top 53
        // rows less 59 columns at its right: the ranks at the cards' top-left corners.
        final int[] played = PdkTable.LEFT.clone();
        played[16 - 8] -= 2;
        DdzTable.showPlay(PdkTable.table(table), PdkTable.HAND, "88", Color.WHITE, 780, 60, 170, 152, 48, 46, 40);
        assertTrue("play never counted", PdkTable.await(() -> service.remainingCards == 48 - 18));
        assertArrayEquals(played, PdkTable.overlayCounts(service, DdzJdService.class, "handCardDealer", "cardCounts"));
    }
}
