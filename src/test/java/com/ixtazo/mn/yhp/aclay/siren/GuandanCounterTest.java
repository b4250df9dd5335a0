package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGd_GdService;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Guandan counter (a B_GdService) reads the 27-card hand, then a seat's play, off the screen and counts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GuandanCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";
    private static final String PLAY = "55";

    @Test
    public void theHandThenAPlayOnTheScreenAreCountedInTheOverlay() throws Exception {
        // ServiceCardConfig's Child_BfGd_GdService at 1280x720: rows 480-600, a hand wider than 1100,
        // read 60 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 500, 1200, 85, 42, 50, 0.55f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_bf_gd4");

        final Child_BfGd_GdService service = CounterRun.start("边锋掼蛋", "掼蛋");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);

        // the left seat's play: its out area (columns 1/7 to 6/7, rows 1/10 to 1/2.3) at rows 1/2.5 down,
        // its left 1/2.4; a card 91-129 high read 40 rows deep, less 36 columns on the right
        screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 500, 1200, 85, 42, 50, 0.55f, 50);
        CounterRun.cards(screen, PLAY, 230, 190, 130, 100, 40, 32, 1f, 34);
        CounterRun.show(screen);
        assertTrue("the play never reached the service", CounterRun.await(() -> PLAY.equals(service.pendingText)));
    }

    @Test
    public void destroyingTheServiceInLandscapeEndsItsCaptureLoop() throws Exception {
        CounterRun.signIn();
        CounterRun.show(CounterRun.table(1280, 720));
        CounterRun.models("djl_new_bf_gd4");
        Set<Thread> before = CounterRun.captureLoops();
        Child_BfGd_GdService service = CounterRun.start("边锋掼蛋", "掼蛋");
        CounterRun.assertDestroyEndsCaptureLoop(service, before);
    }
}
