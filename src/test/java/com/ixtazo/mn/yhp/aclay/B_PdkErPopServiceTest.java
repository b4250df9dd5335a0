package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtazo.mn.yhp.c.f.paodekuai.PaodekuaiCardView;
import com.ixtazo.mn.yhp.popdetect.DealOcrWorker;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkErService;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A two-player counter without 3s and 4s (B_PdkErPopService) reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkErPopServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Xmscmj_PdkErService at 1280x720 cuts the hand between 720/1.48 and 720/1.2 and
        // reads the top 70 px of a white strip wider than 1170 px.
        final Child_Xmscmj_PdkErService service = PdkTable.start("熊猫四川麻将", "跑得快2人去34",
                PdkTable.screenshot("56789ABCD1256789", 40, 1240, 496, 56), "djl_xmscmj");

        // slots: 2, 1, D..5 of 1, 3 and 4s; the hand holds 5 to 9 twice, the others once
        final int[] left = {0, 2, 3, 3, 3, 3, 2, 2, 2, 2, 2};
        assertTrue("hand never accepted", PdkTable.await(() -> Arrays.equals(left,
                PdkTable.overlayCounts(service, B_PdkErPopService.class, "cardManager", "cardCounts"))));

        // between games the table is empty; the user taps the landscape strip's reset button
        // (6-18% of its width), and the counter deals the full deck again: one 2, three As, four of
        // each other value
        CounterRun.show(CounterRun.table(1280, 720));
        Field view = B_PdkErPopService.class.getDeclaredField("cardManager");
        view.setAccessible(true);
        PaodekuaiCardView strip = (PaodekuaiCardView) view.get(service);
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        strip.dispatchConfigurationChanged(landscape);
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                strip.getLayoutParams().width * 0.1f, strip.getLayoutParams().height / 2f, 0));
        final int[] full = {1, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        PdkTable.await(() -> Arrays.equals(full,
                PdkTable.overlayCounts(service, B_PdkErPopService.class, "cardManager", "cardCounts")));
        assertArrayEquals(full, PdkTable.overlayCounts(service, B_PdkErPopService.class, "cardManager", "cardCounts"));
    }

    @Test
    public void aStickyRestartWithNoIntentShowsTheOverlayAgain() throws Exception {
        CounterRun.assertStickyRestartShowsOverlay(Child_Xmscmj_PdkErService.class);
    }

    @Test
    public void aPlayedCardCropIsRecycledOnceItIsRead() throws Exception {
        Child_Xmscmj_PdkErService service = Robolectric.buildService(Child_Xmscmj_PdkErService.class).get();
        DealOcrWorker worker = new DealOcrWorker(service, service);
        Bitmap crop = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        BitmapQueues.popQueue.add(crop);
        worker.setLandscape(true);
        new Thread(worker).start();
        assertTrue("the crop was never recycled", PdkTable.await(crop::isRecycled));
        worker.setLandscape(false);
    }
}
