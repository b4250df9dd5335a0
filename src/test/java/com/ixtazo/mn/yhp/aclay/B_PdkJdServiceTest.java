package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ixtazo.mn.yhp.service.actself.pppdk.Child_Pppdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_Qq_PdkService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A B_PdkJdService counter reads the own hand and then a seat's play off the screen and counts them out of the deck. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkJdServiceTest {

    @Test
    public void theHandAndAPlayOnTheScreenLeaveTheDeckInTheOverlay() throws Exception {
        // Child_Qq_PdkService shrinks a frame to 540 high and cuts the hand between 720/1.6 and
        // 720/1.32: a white strip wider than 900/1280 of the screen, read 66 rows deep less 65
        // columns at its right.
        File table = PdkTable.screenshot(PdkTable.HAND, 20, 1260, 460, 50);
        final Child_Qq_PdkService service = PdkTable.start("QQ游戏", "跑得快3人", table, "wx");

        assertTrue("hand never accepted", PdkTable.await(() -> service.remaining == 48 - 16));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkJdService.class, "cardRecorder", "cardCounts"));

        // OutRegionReader cuts the plays from 1280/4.8 to 1280 - 1280/4.8 across and 720/5.7 to 720/2.25
        // down; a face 100 to 130 high past 1/1.8 of that cut is the right seat's. It reads the face's top
        // 53 rows less 40 columns at its right: the ranks at the cards' top-left corners.
        final int[] played = PdkTable.LEFT.clone();
        played[16 - 8] -= 2;
        DdzTable.showPlay(PdkTable.table(table), PdkTable.HAND, "88", Color.WHITE, 780, 160, 150, 115, 45, 44, 38);
        assertTrue("play never counted", PdkTable.await(() -> service.remaining == 48 - 18));
        assertArrayEquals(played, PdkTable.overlayCounts(service, B_PdkJdService.class, "cardRecorder", "cardCounts"));
    }

    @Test
    public void aPlayOnThePppdkTableIsCountedOutOfTheDeck() throws Exception {
        // Child_Pppdk_PdkService keeps a frame 720 high and cuts the hand between 720/1.73 and
        // 720/1.24: a white strip wider than 1100/1280 of the screen, read 46 rows deep.
        File table = PdkTable.screenshot(PdkTable.HAND, 20, 1260, 440, 44);
        final Child_Pppdk_PdkService service = PdkTable.start("皮皮跑得快", "跑得快", table, "wx", "jj");
        try {
            assertTrue("hand never accepted", PdkTable.await(() -> service.remaining == 48 - 16));

            // OutRegionReader cuts the plays from 1280/12 to 1280 - 1280/12 across and 720/8.5 to
            // 720/2.4 down; on a 16:9 screen a face wider than 95 and 120 to 150 high is a play,
            // past 1/1.8 of that cut the right seat's, read by its top 32 rows (the layout's card
            // corner), the out-card reader's strip height.
            final int[] played = PdkTable.LEFT.clone();
            played[16 - 8] -= 2;
            DdzTable.showPlay(PdkTable.table(table), PdkTable.HAND, "88", Color.WHITE, 820, 130, 150, 135, 40, 30, 27);
            assertTrue("play never counted", PdkTable.await(() -> service.remaining == 48 - 18));
            assertArrayEquals(played, PdkTable.overlayCounts(service, B_PdkJdService.class, "cardRecorder", "cardCounts"));
        } finally {
            service.onDestroy();
        }
    }
}
