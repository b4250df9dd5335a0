package com.ixtazo.mn.yhp.cardcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The flip tap on a counter's tracker asks its service to switch to portrait, which puts its windows away until it switches back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class FlipTapTest {

    @Test
    public void theFlipTapPutsTheWindowsAwayAndTheSwitchBackShowsThemAsTheyWere() throws Exception {
        Child_WlDdzWxService service = RunningCounter.start(Child_WlDdzWxService.class, "微乐斗地主", "极速斗地主", "djl_new_jj");
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        CardCounterResetView tracker = RunningCounter.onScreen(CardCounterResetView.class);
        // the tracker, the hand grid and the two seat panels
        assertEquals(4, RunningCounter.windowCount());
        Bitmap before = RunningCounter.render(tracker);

        long now = SystemClock.uptimeMillis();
        tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                tracker.landscapeBitmap.getWidth() * 0.9f, tracker.landscapeBitmap.getHeight() / 2f, 0));
        RunningCounter.idle();
        assertEquals(0, RunningCounter.windowCount());

        service.resumeModules();
        assertEquals(4, RunningCounter.windowCount());
        assertTrue(before.sameAs(RunningCounter.render(tracker)));
    }
}
