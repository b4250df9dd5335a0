package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.ixtazo.mn.yhp.aclay.onesiren.B_PdkSir13Service;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A four-player 13-card counter (B_PdkSir13Service) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkSir13ServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_FeiyDdz_PdkSrService (PdkLayout) cuts the hand between 720/1.54 and 720/1.2 (468 to
        // 600 of 720) and reads the top 61 px of a white strip wider than 840 px.
        final Child_FeiyDdz_PdkSrService service = PdkTable.start("飞扬斗地主", "跑得快4人13张",
                PdkTable.screenshot("3456789ABCD12", 100, 1180, 472, 56), "djl_new_jj");

        // slots: jokers, 2, 1, D..3; the hand holds one of each
        final int[] left = {0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        assertTrue("hand never accepted", PdkTable.await(() -> Arrays.equals(left,
                PdkTable.overlayCounts(service, B_PdkSir13Service.class, "dealTracker", "cardCounts"))));
    }

    @Test
    public void aStickyRestartWithNoIntentShowsTheOverlayAgain() throws Exception {
        CounterRun.assertStickyRestartShowsOverlay(Child_FeiyDdz_PdkSrService.class);
    }
}
