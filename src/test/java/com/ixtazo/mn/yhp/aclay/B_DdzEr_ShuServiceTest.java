package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.res.Configuration;

import com.ixtazo.mn.yhp.restart.ServiceStarter;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;

import java.util.Arrays;
import java.util.Set;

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

/** A portrait two-player counter on aclay/shu/B_DdzEr_ShuService reads the hand on the screen and takes it off the remaining cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_DdzEr_ShuServiceTest {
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
        // The phone is upright and the game lies across it: the capture turns each frame back to
        // 1280x720, where ServiceLayoutHelper cuts the two-player hand from 720/1.41 to 720/1.18, over 950 wide.
        DdzTable.showHandUpright(1280, 720, 60, 1220, 515, 48);

        service = DdzTable.start("边锋老友二打一(微信网页)", "二人斗地主", Configuration.ORIENTATION_PORTRAIT);
        assertTrue(service instanceof Child_BfedyDdzErService);
        final Object deck = DdzTable.field(service, "engine");
        final int[] expected = DdzTable.minusHand(DdzTable.counts(deck));

        DdzTable.waitFor(() -> Arrays.equals(expected, DdzTable.counts(deck)));
        assertArrayEquals(expected, DdzTable.counts(deck));
    }

    @Test
    public void startingCaptureAgainKeepsOneCaptureLoop() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        DdzTable.paidUser();
        DdzTable.models("djl_new_jj");
        DdzTable.showHandUpright(1280, 720, 60, 1220, 515, 48);
        service = DdzTable.start("边锋老友二打一(微信网页)", "二人斗地主", Configuration.ORIENTATION_PORTRAIT);
        Set<Thread> loops = CounterRun.captureLoops();

        // ServiceStarter's start, on the service that already captures since the turn to portrait
        new ServiceStarter(service).start();

        Set<Thread> added = CounterRun.captureLoops();
        added.removeAll(loops);
        assertTrue("another capture loop started: " + added, added.isEmpty());
    }
}
