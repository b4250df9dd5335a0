package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_ZlmzService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Zhuo Laomazi counter (a B_ZlmzJdService of three players) reads its 16-card hand and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ZlmzCounterTest {
    private static final String HAND = "12345678ABCD1234";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // OverlayLayoutXlsxmjZlmz's Child_Xlsxmj_ZlmzService crop at 1280x720: rows 720/1.45 to 720/1.24, a strip over 1200 wide
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 505, 1260, 64, 66, 56, 1f, 52);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Xlsxmj_ZlmzService service = CounterRun.start("闲来陕西麻将", "经典捉老麻子");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
