package com.ixtazo.mn.yhp.cardcounter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Taps on the remaining-count strip call back into the counter service that owns it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class StripTapTest {

    private static void tap(CardRecorderView strip, float x) {
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, strip.rowHeight / 2f, 0));
        RunningCounter.idle();
    }

    @Test
    public void theResetTapGivesTheCardsBackToEveryView() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr");
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        CardRecorderView strip = RunningCounter.onScreen(CardRecorderView.class);
        CardHandView grid = RunningCounter.onScreen(CardHandView.class);
        RecordView left = RunningCounter.onScreen(RecordView.class);
        int aceY = (int) (grid.stepY * 2.5);
        int aceX = (int) (grid.cardBitmap.getWidth() - grid.stepX / 2);
        Bitmap blank = RunningCounter.render(left);
        for (int i = 0; i < 3; i++) {
            service.onResult("11112222333344445555");
        }
        RunningCounter.idle();
        for (int i = 0; i < 3; i++) {
            service.onData("left", "66");
        }
        RunningCounter.idle();
        assertEquals(0, strip.cardCounts[2]);
        assertEquals(0, grid.cardBitmap.getPixel(aceX, aceY) >>> 24);
        assertFalse(blank.sameAs(RunningCounter.render(left)));

        // the restart button lies between 7% and 16% of the strip's width
        tap(strip, strip.backgroundBitmap.getWidth() * 0.12f);

        assertEquals(4, strip.cardCounts[2]);
        assertEquals(255, grid.cardBitmap.getPixel(aceX, aceY) >>> 24);
        assertTrue(blank.sameAs(RunningCounter.render(left)));
    }

    @Test
    public void aDoubleTapOnTheLogoGoesHomeAndStopsTheCounter() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr");
        RunningCounter.turn(Configuration.ORIENTATION_PORTRAIT);
        CardRecorderView strip = RunningCounter.onScreen(CardRecorderView.class);

        tap(strip, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        tap(strip, 1);

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        boolean stopped = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopped |= Child_BfDdzService.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(stopped);
    }
}
