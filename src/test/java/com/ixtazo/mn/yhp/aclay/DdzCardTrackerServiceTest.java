package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.thread.crop.CardRecognizer;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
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

    @Test
    public void theBottomCardsOnTheScreenAskForTheBottomCards() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        Child_SrDdzService srDdz = Robolectric.buildService(Child_SrDdzService.class).get();
        CardRecognizer detector = new CardRecognizer(srDdz, srDdz);
        // As the capture loop builds it from a 1280x720 frame. Its bottom-card area {3, 0, 3, 10}
        // is the middle third of the width, from the top to a tenth of the height.
        detector.applyConfig(new TableLayoutConfig(720, 1280, "Child_SrDdzService"));
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(20, 90, 50));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int x = 500; x < 780; x += 70) {
            canvas.drawRect(x, 6, x + 40, 66, white);
        }
        BitmapQueues.dipaiQueue.clear();
        BitmapQueues.dipaiQueue.offer(frame);

        detector.setLandscape(true);
        Thread reader = new Thread(detector);
        reader.start();
        try {
            DdzTable.waitFor(() -> (Boolean) DdzTable.field(srDdz, "selfTurn"));
        } finally {
            detector.setLandscape(false);
            reader.join();
        }
        assertTrue(BitmapQueues.dipaiQueue.isEmpty());
        assertTrue((Boolean) DdzTable.field(srDdz, "selfTurn"));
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
