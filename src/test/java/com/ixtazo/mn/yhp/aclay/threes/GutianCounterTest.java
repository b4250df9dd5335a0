package com.ixtazo.mn.yhp.aclay.threes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.cardtally.TileBoardView;
import com.ixtazo.mn.yhp.service.actself.lyfjqp.Child_Lyfjqp_GutianService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The Gutian counter (a B_GutianService of three players) reads its two-row 41-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GutianCounterTest {
    private static final String TOP = "123456789ABCD12345678";
    private static final String BOTTOM = "9ABCD123456789ABCDEE";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // e/b/e ServiceCardConfig's Child_Lyfjqp_GutianService crop at 1280x720: rows 444-720 left of
        // 1066, a hand 1000-1200 wide and over 140 high, read as a 52-row top strip and the one 91 rows below
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, TOP, 20, 450, 1030, 148, 46, 40, 0.8f, 42);
        CounterRun.cards(screen, BOTTOM, 20, 541, 1030, 57, 46, 40, 0.8f, 42);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj", "djl_new_lyfjmj");

        final Child_Lyfjqp_GutianService service = CounterRun.start("老友福建棋牌", "古田三副");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> (BOTTOM + TOP).equals(service.fullText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);

        // between games the table is empty; the user taps the landscape strip's reset button
        // (6-14% of its width), and the counter deals the full deck again: 8 jokers, 12 of each
        // other value
        CounterRun.show(CounterRun.table(1280, 720));
        Field view = B_GutianService.class.getDeclaredField("cardHelper");
        view.setAccessible(true);
        TileBoardView strip = (TileBoardView) view.get(service);
        strip.dispatchConfigurationChanged(service.getResources().getConfiguration());
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                strip.getLayoutParams().width * 0.1f, strip.getLayoutParams().height / 2f, 0));
        Field counts = TileBoardView.class.getDeclaredField("tileCounts");
        counts.setAccessible(true);
        final int[] full = {8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
        CounterRun.await(() -> Arrays.equals(full, (int[]) counts.get(strip)));
        assertArrayEquals(full, (int[]) counts.get(strip));
    }
}
