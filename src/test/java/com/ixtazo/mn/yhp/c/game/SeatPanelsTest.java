package com.ixtazo.mn.yhp.c.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The played-card panels of the two other seats: a play read three times over shows on its seat's panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class SeatPanelsTest {

    private static int dark(Bitmap panel) {
        int dark = 0;
        for (int y = 0; y < panel.getHeight(); y++) {
            for (int x = 0; x < panel.getWidth(); x++) {
                int c = panel.getPixel(x, y);
                if (Color.alpha(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void aPlayReadThreeTimesShowsOnItsSeatsPanel() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr");
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        RecordView left = RunningCounter.onScreen(RecordView.class);
        RightCardView right = RunningCounter.onScreen(RightCardView.class);
        int leftBlank = dark(RunningCounter.render(left));
        int rightBlank = dark(RunningCounter.render(right));

        // the landlord's hand of 20 cards, so plays are read at once
        for (int i = 0; i < 3; i++) {
            service.onResult("11112222333344445555");
        }
        RunningCounter.idle();
        for (int i = 0; i < 3; i++) {
            service.onData("left", "66");
            service.onData("right", "D");
        }
        RunningCounter.idle();

        assertEquals("66", left.recordText);
        assertEquals("K", right.rightText);
        assertTrue(dark(RunningCounter.render(left)) > leftBlank);
        assertTrue(dark(RunningCounter.render(right)) > rightBlank);
    }
}
