package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.adz.hlbymj.Child_hlbymj_GdyService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Baiyin Gandengyan counter (a B_GdywuService) reads its 5-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GdywuCounterTest {
    private static final String HAND = "4579A";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // HlbymjCardLayout's Child_hlbymj_GdyService crop at 1280x720: rows 720/1.45 to 720/1.2, a hand
        // 386 to 853 wide and over 50 high, read 60 rows deep, its right 40 columns left out; the glyphs
        // start over 18 rows down, so that the reader's 36-pixel dilation leaves each short of the 60 rows
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 250, 510, 700, 80, 130, 48, 1f, 56);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj", "djl_dz_hlbymj");

        final Child_hlbymj_GdyService service = CounterRun.start("胡乐白银麻将", "干瞪眼");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
