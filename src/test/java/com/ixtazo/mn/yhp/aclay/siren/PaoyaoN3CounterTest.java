package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.adz.cnmj.Child_Cnmj_PyErService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The two-player Paoyao counter without threes (a B_PyMyN3Service) reads the 25-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class PaoyaoN3CounterTest {
    private static final String HAND = "456789ABCD456789ABCD45678";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardLayoutConfig's Child_Cnmj_PyErService at 1280x720: rows 573-631, a hand wider than 1260,
        // read 55 rows deep; the reader blanks glyphs that reach the strip's foot
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 8, 566, 1266, 80, 49, 40, 0.8f, 46);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_cnmj_py");

        final Child_Cnmj_PyErService service = CounterRun.start("菜鸟麻将", "二人刨幺");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
