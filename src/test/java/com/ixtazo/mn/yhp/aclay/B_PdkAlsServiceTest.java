package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;


import com.ixtazo.mn.yhp.service.adz.szmj.Child_Szmj_PdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A B_PdkAlsService counter reads the own hand into its overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class B_PdkAlsServiceTest {

    @Test
    public void theHandOnTheScreenLeavesTheDeckInTheOverlay() throws Exception {
        // Child_Szmj_PdkService cuts the hand between 720/1.4 and 720/1.15 (514 to 626 of 720)
        // and reads a white strip wider than 1030 px.
        final Child_Szmj_PdkService service = PdkTable.start("蜀州麻将", "跑得快",
                PdkTable.screenshot(PdkTable.HAND, 50, 1230, 526, 64), "djl_new_jj");

        PdkTable.await(() -> Arrays.equals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkAlsService.class, "cardRecorder", "cardCounts")));
        assertArrayEquals(PdkTable.LEFT, PdkTable.overlayCounts(service, B_PdkAlsService.class, "cardRecorder", "cardCounts"));
    }

    @Test
    public void thePlayReaderRunsOnOneThreadOnceTheTableIsReady() throws Exception {
        // The turn to landscape starts actionRunner; the capture loop starts it again once the hand
        // is read and the table is ready. The first thread must have ended by then, or both read
        // the played cards.
        final Child_Szmj_PdkService service = PdkTable.start("蜀州麻将", "跑得快",
                PdkTable.screenshot(PdkTable.HAND, 50, 1230, 526, 64), "djl_new_jj");
        Field field = Child_Szmj_PdkService.class.getDeclaredField("actionRunnerThread");
        field.setAccessible(true);
        Thread first = (Thread) field.get(service);
        try {
            long end = System.currentTimeMillis() + 60000;
            while (!(service.ready && service.active) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertTrue("the hand was never read", service.ready && service.active);
            assertFalse("actionRunner runs on two threads", first.isAlive());
        } finally {
            service.onDestroy();
        }
    }
}
