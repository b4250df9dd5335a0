package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;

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

/** A three-player counter on B_DdzJdService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzJdServiceTest {
    private Service service;

    @After
    public void stop() throws Exception {
        if (service != null) {
            // the user turns the phone back: the counter's capture and reader threads end
            Configuration portrait = new Configuration(service.getResources().getConfiguration());
            portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
            service.onConfigurationChanged(portrait);
            Thread.sleep(1000);
            service.onDestroy();
        }
        ScreenshotScreen.off();
    }

    @Test
    public void theHandOnTheScreenLeavesTheOtherCardsInTheCounter() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        DdzTable.paidUser();
        DdzTable.models("djl_new_bf_ddzsr");
        // 1280x720 landscape: ServiceLayoutHelper cuts Child_BfDdzService's hand from 720/1.46 to
        // 720/1.24 down, the card tops 1100 wide and more.
        DdzTable.showHand(1280, 720, 60, 1250, 500, 40);

        service = DdzTable.start("边锋掼蛋", "经典斗地主");
        assertTrue(service instanceof Child_BfDdzService);
        final Object deck = DdzTable.field(service, "deck");
        final int[] full = DdzTable.counts(deck);
        final int[] expected = DdzTable.minusHand(full);

        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
    }

    @Test
    public void theJjHandIsCountedAndTheBottomCardsAreFound() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        DdzTable.paidUser();
        DdzTable.models("djl_new_jj");
        // ServiceLayoutAdjuster's Child_JjgameDdzService at 1280x720: the hand cut from 720/1.43 to
        // 720/1.19, a strip wider than 880 read 76 rows deep from 2 below its top, its last 72
        // columns left out; past its first 260 columns the reader keeps only marks over 1/1.65 of
        // those rows (glyphs 47 px high). The bottom cards: 1280/3.2 to 1280/1.45 across, down to 720/9.
        final String hand = "EE221DCBA98765433";
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, hand, 60, 512, 1190, 208, 64, 66, 1f, 59);
        CounterRun.show(screen);

        service = DdzTable.start("JJ比赛", "经典斗地主");
        assertTrue(service instanceof Child_JjgameDdzService);
        final Object deck = DdzTable.field(service, "deck");
        final int[] full = DdzTable.counts(deck);
        final int[] expected = DdzTable.minusHand(hand, full);
        assertTrue(CounterRun.await(() -> (Boolean) DdzTable.field(service, "active")));

        CounterRun.cards(screen, "", 560, 10, 170, 60, 0, 0, 1f, 0);
        CounterRun.show(screen);
        assertTrue(CounterRun.await(() -> (Boolean) DdzTable.field(service, "ready")));
        DdzTable.waitFor(() -> java.util.Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));

        // OutReadThread cuts the plays from 1280/4.9 to 1280 - 1280/4.9 across and 720/5.0 to 720/2.05 down
        // (faces of V 185 to 250 in its mask); a face past 1/1.8 of that cut is the right seat's. It reads
        // 45 rows from 3 below the face's top (85 for a play under 180 wide) less 32 columns at its
        // right: the ranks at the cards' top-left corners.
        final int[] played = DdzTable.minusHand(hand + "88", full);
        DdzTable.showPlay(screen, hand, "88", 0xfff0f0f0, 820, 150, 145, 150, 45, 40, 38);
        DdzTable.waitFor(() -> java.util.Arrays.equals(played, DdzTable.counts(deck)));
        assertArrayEquals(played, DdzTable.counts(deck));
    }
}
