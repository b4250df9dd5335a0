package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_ZgzWrService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The five-player Zhaguzi counter without the sixes (a B_Zgzone1Service) reads its 10-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class Zgzone1CounterTest {
    private static final String HAND = "12345789AB";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // CardConfig's Child_Dtmj_ZgzWrService crop at 1280x720: rows 507-626, a hand 670-1279 wide
        // and over 50 high, read as its top 80 rows, the cards past x 80 over 42 high
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 150, 515, 950, 90, 90, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_dtmj");

        final Child_Dtmj_ZgzWrService service = CounterRun.start("大唐麻将", "5人扎股子去6");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }
}
