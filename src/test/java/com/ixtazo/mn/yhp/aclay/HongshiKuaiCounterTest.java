package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** The fast Hongshi counter (a B_HongshiKuaiService of four players) reads its 10-card hand, then a seat's play, and counts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class HongshiKuaiCounterTest {
    private static final String HAND = "12345678AB";
    private static final String PLAY = "99";

    @Test
    public void theHandThenAPlayOnTheScreenAreCountedInTheOverlay() throws Exception {
        // HongshiLayout's Child_Wl_HongshiService crop at 1280x720: rows 720/1.7 to 720/1.24, a hand over 745 wide
        // read 70 rows deep from its top, its right 91 columns left out
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 440, 1000, 120, 85, 64, 1f, 58);
        CounterRun.signIn();
        CounterRun.show(screen);
        CounterRun.models("djl_new_jj");

        final Child_Wl_HongshiService service = CounterRun.start("微乐斗地主", "快红十");
        final List<int[]> before = CounterRun.overlay(service);

        assertTrue("the hand never reached the service", CounterRun.await(() -> HAND.equals(service.pendingText)));
        assertTrue(CounterRun.changed(before, CounterRun.overlay(service)) >= 1);

        // the right seat's play: CardAreaCutThread's out area (columns 1280/7.1 to 1280 - 1280/7.1, rows 720/9 to
        // 720/2.4) at rows 1/3.5 down, its right half; a card 110-140 high read 40 rows deep, less 45 columns
        // on the right, where this counter's OCR keeps marks 30 rows high or more
        screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 100, 440, 1000, 120, 85, 64, 1f, 58);
        CounterRun.cards(screen, PLAY, 860, 160, 140, 125, 45, 46, 1f, 38);
        CounterRun.show(screen);
        assertTrue("the play never reached the service", CounterRun.await(() -> PLAY.equals(service.rightLast)));
    }
}
