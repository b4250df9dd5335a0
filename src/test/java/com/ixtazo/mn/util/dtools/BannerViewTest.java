package com.ixtazo.mn.util.dtools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The home banner scrolls by itself, and a tap pauses it only for a while. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    @Test
    public void autoplayComesBackAfterATap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView banner = new BannerView(activity);
        activity.setContentView(banner);
        banner.setImageUrls(Arrays.asList("http://127.0.0.1:8765/b0.png", "http://127.0.0.1:8765/b1.png"))
                .setInterval(1000).startAutoPlay();
        final AtomicInteger pages = new AtomicInteger();
        ((ViewPager) banner.getChildAt(0)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pages.incrementAndGet();
            }
        });

        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 50, 0));
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(pages.get() > 0);
    }
}
