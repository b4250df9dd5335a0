package com.ixtazo.mn.yhp.aclay.siren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.service.actself.hlsj.Child_Hlsj_SjService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Shengji counter (a B_SjService) reads the 25-card hand off the screen and counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class ShengjiCounterTest {
    private static final String HAND = "23456789ABCD23456789ABCDE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // cardlayout ServiceCardConfig's Child_Hlsj_SjService at 1280x720: rows 463-600, a hand wider
        // than 1100, read 52 rows deep
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 40, 490, 1200, 85, 44, 46, 0.8f, 44);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Hlsj_SjService service = CounterRun.start("欢乐升级", "升级");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.lastText)));
        assertEquals(HAND, service.lastText);
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
        // Once settled, the strip shows its full deck minus the hand.
        final long settled = System.currentTimeMillis() + 3000;
        CounterRun.await(() -> System.currentTimeMillis() > settled);
        assertArrayEquals(new int[]{4, 3, 6, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, strip(service));
    }

    /** What the count strip (CardCounterView2) shows left of each value: jokers, 2, A, K down to 3. */
    private static int[] strip(Service service) throws Exception {
        Field counts = CardCounterView2.class.getDeclaredField("cardCounts");
        counts.setAccessible(true);
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof CardCounterView2) {
                return (int[]) counts.get(view);
            }
        }
        throw new AssertionError("no count strip on the screen");
    }
}
