package com.ixtazo.mn.yhp.aclay.wuren;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Zhaguzi counter (a B_ZgzoneService of five players) reads the 10-card hand, then a seat's play, and counts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ZhaguziCounterTest {
    private static final String HAND = "12345678AB";
    private static final String PLAY = "99";

    @Test
    public void theHandThenAPlayOnTheScreenAreCountedInTheOverlay() throws Exception {
        // CardConfig's Child_Dtpq_ZgzService crop at 1280x720: rows 514-610, a hand 810-1279 wide
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 150, 540, 950, 70, 90, 40, 1f, 42);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Dtpq_ZgzService service = CounterRun.start("大同棋牌", "扎股子");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.expectedText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);

        // the left seat's play: its out area (columns 1/4 to 1 - 1/4.5, rows 1/4 to 1/1.8) at rows 1/2.2 down,
        // its left third; a card 89-99 high read 30 rows deep, less 35 columns on the right
        screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 150, 540, 950, 70, 90, 40, 1f, 42);
        CounterRun.cards(screen, PLAY, 340, 295, 110, 95, 30, 24, 1f, 25);
        CounterRun.show(screen);
        assertTrue("the play never reached the service", CounterRun.await(() -> PLAY.equals(service.textBuffer)));
    }
}
