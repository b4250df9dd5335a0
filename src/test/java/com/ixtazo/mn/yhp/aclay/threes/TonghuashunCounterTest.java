package com.ixtazo.mn.yhp.aclay.threes;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.fzssd.Child_Fzssd_ThsService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Fuzhou Tonghuashun counter (a B_ThsService of three players) reads its two-row 41-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class TonghuashunCounterTest {
    private static final String TOP = "123456789ABCD12345678";
    private static final String BOTTOM = "9ABCD123456789ABCDEE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceCardConfig's Child_Fzssd_ThsService crop at 1280x720: rows 409-590, a hand 1200-1250
        // wide and over 120 high, read as its top strip and the strip 88 rows below
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, TOP, 30, 420, 1220, 150, 58, 44, 1f, 44);
        CounterRun.cards(screen, BOTTOM, 30, 508, 1220, 62, 58, 44, 1f, 44);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj", "djl_fzssd_ths");

        final Child_Fzssd_ThsService service = CounterRun.start("福州十三道", "同花顺");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> (TOP + BOTTOM).equals(service.fullText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
