package com.ixtazo.mn.yhp.ddz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.overlay.tile.TileOverlay;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The float window of a portrait counter (overlay/window's bottom float view): a confirmed hand's cards leave its column. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h2400dp-port-mdpi")
public class FloatCountViewTest {

    @Test
    public void aConfirmedHandTakesItsCardsOffTheFloatWindow() throws Exception {
        Child_BfedyDdzService service = RunningCounter.start(Child_BfedyDdzService.class, "边锋老友二打一(微信网页)", "经典斗地主", "djl_new_bfedy");
        CardCountView window = RunningCounter.onScreen(CardCountView.class);

        // slot 0 (jokers) is at the bottom and each slot above it one glyph higher: aces are slot 2, queens slot 4
        int x = (int) (window.bgBitmap.getWidth() * 0.55f) + window.cardSize / 2;
        int bottom = (int) (window.bgBitmap.getHeight() * 0.935f) + window.cardSize / 2;
        int aceY = bottom - 2 * (window.cardSize - 1);
        int queenY = bottom - 4 * (window.cardSize - 1);
        Bitmap full = RunningCounter.render(window);

        for (int i = 0; i < 3; i++) {
            service.onResult("1111222233334444C");
        }
        RunningCounter.idle();

        Bitmap shown = RunningCounter.render(window);
        assertEquals(0, window.cardCounts[2]);
        assertEquals(3, window.cardCounts[4]);
        assertEquals(window.bgBitmap.getPixel(x, aceY), shown.getPixel(x, aceY));
        assertNotEquals(full.getPixel(x, aceY), shown.getPixel(x, aceY));
        assertNotEquals(full.getPixel(x, queenY), shown.getPixel(x, queenY));
    }

    private static void tapTopEdgeOfTheLogo(View window) {
        RunningCounter.turn(Configuration.ORIENTATION_LANDSCAPE);
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        RunningCounter.idle();
    }

    @Test
    public void aTapOnTheTopEdgeOfTheLogoKeepsTheCounts() throws Exception {
        Child_BfedyDdzService service = RunningCounter.start(Child_BfedyDdzService.class, "边锋老友二打一(微信网页)", "经典斗地主", "djl_new_bfedy");
        CardCountView window = RunningCounter.onScreen(CardCountView.class);
        for (int i = 0; i < 3; i++) {
            service.onResult("1111222233334444C");
        }
        RunningCounter.idle();

        tapTopEdgeOfTheLogo(window);
        assertEquals(0, window.cardCounts[2]);
    }

    @Test
    public void aTapOnTheTopEdgeOfTheTwoPlayerLogoKeepsTheCounts() throws Exception {
        Child_BfedyDdzErService service = RunningCounter.start(Child_BfedyDdzErService.class, "边锋老友二打一(微信网页)", "二人斗地主", "djl_new_bfedy");
        CardCountErView window = RunningCounter.onScreen(CardCountErView.class);
        for (int i = 0; i < 3; i++) {
            service.onResult("1111222233334444C");
        }
        RunningCounter.idle();

        tapTopEdgeOfTheLogo(window);
        assertEquals(0, window.cardCounts[2]);
    }

    @Test
    public void aTapOnTheTopEdgeOfTheTileLogoKeepsTheCounts() throws Exception {
        RunningCounter.start(Child_NbmjgNbMkService.class, "宁波麻将馆(微信)", "宁波奉化明扣", "djl_new_wxnbmjg");
        TileOverlay window = RunningCounter.onScreen(TileOverlay.class);
        Bitmap full = RunningCounter.render(window);
        // the first kind's count is drawn at 55% of the width and 93.5% of the height, 43% of the width wide
        int x = (int) (full.getWidth() * 0.75f);
        int y = (int) (full.getHeight() * 0.935f + full.getWidth() * 0.2f);
        for (int i = 0; i < 4; i++) {
            window.consumeTile(14);
        }

        tapTopEdgeOfTheLogo(window);
        RunningCounter.turn(Configuration.ORIENTATION_PORTRAIT);
        assertNotEquals(full.getPixel(x, y), RunningCounter.render(window).getPixel(x, y));
    }
}
