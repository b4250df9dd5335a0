package com.ixtazo.mn.yhp.cardcounter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.Configuration;
import android.graphics.Color;

import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The full card grid of a three-seat counter: each card of the confirmed hand erases one cell of its row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class CardGridTest {

    @Test
    public void eachCardOfTheHandErasesACellOfItsRow() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr");
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        CardHandView grid = RunningCounter.onScreen(CardHandView.class);

        // the aces are row 2, the queens row 4; cells are erased from the right
        int offx = grid.backgroundBitmap.getWidth() / 12;
        int offy = grid.backgroundBitmap.getHeight() / 12;
        int firstX = (int) (grid.cardBitmap.getWidth() - grid.stepX / 2);
        int secondX = (int) (grid.cardBitmap.getWidth() - grid.stepX * 1.5);
        int queenY = (int) (grid.stepY * 4.5);
        int aceY = (int) (grid.stepY * 2.5);
        int fullQueen = RunningCounter.render(grid).getPixel(offx + firstX, offy + queenY);

        for (int i = 0; i < 3; i++) {
            service.onResult("1111222233334444C");
        }
        RunningCounter.idle();

        assertEquals(Color.TRANSPARENT, grid.cardBitmap.getPixel((int) (grid.stepX / 2), aceY));
        assertEquals(Color.TRANSPARENT, grid.cardBitmap.getPixel(firstX, queenY));
        assertNotEquals(Color.TRANSPARENT, grid.cardBitmap.getPixel(secondX, queenY));
        assertEquals(grid.backgroundBitmap.getPixel(offx + firstX, offy + queenY),
                RunningCounter.render(grid).getPixel(offx + firstX, offy + queenY));
        assertNotEquals(fullQueen, RunningCounter.render(grid).getPixel(offx + firstX, offy + queenY));
    }
}
