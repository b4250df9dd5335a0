package com.ixtazo.mn.yhp.cardcounter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.Configuration;

import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The remaining-count strip of a three-seat counter: the hand it is given takes its cards off the strip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class RemainingStripTest {

    @Test
    public void aConfirmedHandTakesItsCardsOffTheStrip() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr");
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        CardRecorderView strip = RunningCounter.onScreen(CardRecorderView.class);

        // aces are slot 2, queens slot 4, threes slot 13; the hand holds all four aces and one queen
        int y = strip.cellSize + strip.cellSize / 2;
        int ace = (int) (strip.cellSize * 2.6d) + 2 * strip.cellSize + strip.cellSize / 2;
        int queen = (int) (strip.cellSize * 2.6d) + 4 * strip.cellSize + strip.cellSize / 2;
        int four = RunningCounter.render(strip).getPixel(queen, y);

        String hand = "1111222233334444C";
        for (int i = 0; i < 3; i++) {
            service.onResult(hand);
        }
        RunningCounter.idle();

        assertEquals(0, strip.cardCounts[2]);
        assertEquals(3, strip.cardCounts[4]);
        assertEquals(strip.backgroundBitmap.getPixel(ace, y), RunningCounter.render(strip).getPixel(ace, y));
        assertNotEquals(four, RunningCounter.render(strip).getPixel(queen, y));
    }
}
