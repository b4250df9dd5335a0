package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixtazo.mn.adapter.GameIntentRouter;
import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.adz.xinyao.Child_xinyao_CbdgService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Chibi Dagun counter (a B_CbdgService) reads the 27-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class CbdgCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE23";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // ServiceLayout's Child_xinyao_CbdgService at 1280x720: rows 459-600, a hand wider than 1240,
        // read 66 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 480, 1260, 100, 42, 48, 0.8f, 50);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_xinyao_CbdgService service = CounterRun.start("星耀", "赤壁打滚");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void startingTheCounterAgainKeepsOneSetOfOverlays() throws Exception {
        CounterRun.signIn();
        CounterRun.show(CounterRun.table(1280, 720));
        CounterRun.models("djl_new_jj");
        Child_xinyao_CbdgService service = CounterRun.start("星耀", "赤壁打滚");
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();

        // GameListAdapter's start again, on the service that is still running
        Intent again = GameIntentRouter.resolveGameIntent("星耀", "赤壁打滚", app);
        again.putExtra("exec", "赤壁打滚");
        again.putExtra("platVal", "星耀");
        service.onStartCommand(again, 0, 2);

        assertEquals(shown, windows.getViews().size());
    }
}
