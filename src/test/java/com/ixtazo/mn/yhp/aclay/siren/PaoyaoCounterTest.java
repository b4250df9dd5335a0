package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.ocr12.SpReader;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyErService;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The two-player Paoyao counter (a B_PyMyService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class PaoyaoCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardLayoutConfig's Child_Kele_PyErService at 1280x720: rows 514-626, a hand wider than 1240,
        // read 66 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 530, 1260, 85, 42, 48, 0.8f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Kele_PyErService service = CounterRun.start("科乐斗地主", "二人刨幺");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aPoppedHandCropGoesToThePopupReadersQueue() {
        Child_Kele_PyErService service = Robolectric.buildService(Child_Kele_PyErService.class).get();
        assertTrue(OpenCVLoader.initDebug());
        Mat crop = new Mat(60, 800, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        synchronized (BitmapQueues.spNbPopQueue) {
            int queued = BitmapQueues.spNbPopQueue.size();
            new SpReader(service, service).dispatchRegion(crop, crop, "popSp");
            assertEquals(queued + 1, BitmapQueues.spNbPopQueue.size());
        }
    }
}
