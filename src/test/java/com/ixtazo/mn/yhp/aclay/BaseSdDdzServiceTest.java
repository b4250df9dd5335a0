package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ScreenshotScreen;
import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A counter on parents/now/ddzsan/BaseSdDdzService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class BaseSdDdzServiceTest {
    /** A hand of the 42-card game (no 3, 4 or 5): the reader drops those and the base takes 13 to 16 cards. */
    private static final String HAND = "6789ABCD26789AB";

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
        // Captured at 540 high (960x540): ServiceLayoutAdjuster cuts ChildSdDdzService's hand from
        // 540/1.43 to 540/1.19, its faces wider than 880 * 0.75 and grey (CardReader keeps 180-250).
        DdzTable.showHand(HAND, 0xffe4e4e4, 1280, 720, 40, 1240, 500, 76);

        service = DdzTable.start("JJ比赛", "闪电斗地主");
        assertTrue(service instanceof ChildSdDdzService);
        final Object deck = DdzTable.field(service, "cardModule");
        final int[] expected = DdzTable.minusHand(HAND, DdzTable.counts(deck));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
        assertTrue(DdzTable.onScreen(service, deck));
    }

    @Test
    public void aHandWiderThanTheLimitPlus80LosesItsRightEdge() {
        assertTrue(OpenCVLoader.initDebug());
        double scale = MyApp.scale;
        CardReader reader = new CardReader(RuntimeEnvironment.getApplication(), null);
        // At virH 2 a limit of 400 is 800 wide: a hand 1000 wide passes 800 + 80*2 and loses 46*2 at its right.
        reader.configure(2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 400, 0, new float[6]);
        MyApp.scale = scale;
        BitmapQueues.selfQueue.clear();
        reader.enqueueFrame(new Mat(100, 1000, CvType.CV_8UC4, new Scalar(255, 255, 255, 255)), "spcard");
        assertEquals(908, BitmapQueues.selfQueue.poll().getWidth());
    }
}
