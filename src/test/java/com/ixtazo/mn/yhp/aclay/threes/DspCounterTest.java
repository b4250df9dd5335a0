package com.ixtazo.mn.yhp.aclay.threes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.c.k.cardgamevertical.CardTrayVertical;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_DspService;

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

/** The Ganan Dasanpian counter (a B_DspService of three players) reads its one-row 41-card hand and a seat's play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class DspCounterTest {
    private static final String HAND = "123456789ABCD123456789ABCD123456789ABCDEE";
    private static final String PLAY = "9";

    @Test
    public void theHandIsCountedTheResetTapDealsTheTrayAgainAndTheLeftSeatsPlayIsCounted() throws Exception {
        // ServiceCardConfig's Child_ZzGnqWx_DspService crop at 1280x720 (its dpAreas, read as the
        // hand area): rows 591-654, a hand over 1200 wide and 45-63 high, its top 44 rows read with
        // the cards' tops above its row 12 (the reader blanks tall marks that start lower, and marks
        // that touch its bottom)
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 598, 1260, 50, 29, 32, 1f, 33);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_ZzGnqWx_DspService service = CounterRun.start("中至赣南圈微信", "打三片");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.fullText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);

        // the screen has turned, so the tray shows its landscape strip; the user taps its reset
        // button (6-14% of its width): the table deals again, and the hand still on the screen is
        // taken from the full deck once more, not from what was left of it
        CardTrayVertical tray = tray(service);
        tray.dispatchConfigurationChanged(service.getResources().getConfiguration());
        long now = SystemClock.uptimeMillis();
        tray.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                tray.getLayoutParams().width * 0.1f, tray.getLayoutParams().height / 2f, 0));
        final long settled = System.currentTimeMillis() + 3000;
        CounterRun.await(() -> System.currentTimeMillis() > settled);

        // 162 cards: 6 jokers, 12 of each other value; left, jokers first, then 2, A, K down to 3
        Field counts = CardTrayVertical.class.getDeclaredField("cardCounts");
        counts.setAccessible(true);
        assertArrayEquals(new int[]{4, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9}, (int[]) counts.get(tray));

        // the left seat plays a nine: OutRegionThread's cut at 1280x720 is columns 213-1066, rows 145-375, its left
        // seat the cut's columns 0-387 below its row 112; a card 69-89 high whose top 26 rows are read, its right
        // 24 columns left out. The card is the game's grey (the reader's own 0xE6E4E3): the layout's HSV range
        // stops at V 254, short of white
        screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 10, 598, 1260, 50, 29, 32, 1f, 33);
        CounterRun.cards(screen, PLAY, 0xffe6e4e3, 260, 280, 60, 80, 20, 22, 1f, 21);
        CounterRun.show(screen);
        assertTrue("the play never reached the service", CounterRun.await(() -> PLAY.equals(service.resultTextA)));
    }

    private static CardTrayVertical tray(Child_ZzGnqWx_DspService service) {
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof CardTrayVertical) {
                return (CardTrayVertical) view;
            }
        }
        throw new AssertionError("no tray on the screen");
    }
}
