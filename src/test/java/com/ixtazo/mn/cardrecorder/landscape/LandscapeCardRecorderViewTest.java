package com.ixtazo.mn.cardrecorder.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.ixtazo.mn.cardrecorder.portrait.LandscapeCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The card grid: a card seen erases its own cell, counted from the right edge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class LandscapeCardRecorderViewTest {

    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void theSmallJokerErasesOnlyItsOwnCell() {
        LandscapeCardRecorderView view = new LandscapeCardRecorderView(Robolectric.setupService(HostService.class));
        // row 0: the big joker is the first cell from the right, the small joker the second
        int y = (int) (view.cellHeight / 2);
        int big = view.cardBitmap.getWidth() - (int) (view.cellWidth / 2);
        int small = view.cardBitmap.getWidth() - (int) (view.cellWidth * 1.5);
        assertNotEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(small, y));

        view.countCard(53);
        assertEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(small, y));
        assertNotEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(big, y));
    }

    @Test
    public void aFiveLeavesTheTwosRowOfTheNineRowGridAlone() {
        LandscapeCardView view = new LandscapeCardView(Robolectric.setupService(HostService.class));
        // the fast Hongshi grid has rows 0 to 8 (row 1 the 2s); a 5, value 11, has no row of its own
        view.showCards("5");
        assertEquals(-1, LandscapeCardView.cardCounts[1]);
    }
}
