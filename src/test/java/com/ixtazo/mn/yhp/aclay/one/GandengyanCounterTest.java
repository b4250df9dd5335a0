package com.ixtazo.mn.yhp.aclay.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.aclay.CounterRun;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.template.TemplateMatcher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The JJ Gandengyan counter (a LaySanSpeService through B_Gdy2Service) reads its 5-card hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class GandengyanCounterTest {
    private static final String HAND = "4579A";

    @Test
    public void theHandOnTheScreenIsCountedInTheOverlay() throws Exception {
        // WlddzGdyLayout's Child_GdyService crop at 1280x720: from row 510 down, columns up to 1103, a hand over half of it wide
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 250, 540, 700, 160, 130, 62, 1f, 51);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj", "djl_jj_gdy");

        final Child_GdyService service = CounterRun.start("JJ比赛", "干瞪眼");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.searchKeyword)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);
    }

    @Test
    public void aLaterGameWithNoTemplateFolderOfItsOwnReadsTheDefaultOne() {
        new TemplateMatcher(Robolectric.buildService(Child_GdyService.class).get());
        TemplateMatcher later = new TemplateMatcher(Robolectric.buildService(Child_JjgameDdzService.class).get());
        assertEquals("jj/", later.assetDir);
    }
}
