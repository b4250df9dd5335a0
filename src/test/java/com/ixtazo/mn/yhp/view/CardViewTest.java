package com.ixtazo.mn.yhp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The full card grid: each card seen erases one cell of its row, and a reset brings the cells back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class CardViewTest {

    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void aCardSeenErasesItsCellAndResetRestoresIt() {
        CardView view = new CardView(Robolectric.setupService(HostService.class));
        // '9' is slot 7: row 7, the first cell from the right
        int x = view.cardBitmap.getWidth() - (int) (view.cellWidth / 2);
        int y = (int) (view.cellHeight * 7.5);
        assertNotEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(x, y));

        view.playCardString("9");
        assertEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(x, y));
        // the row above keeps its cells
        assertNotEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(x, (int) (view.cellHeight * 6.5)));

        view.resetCards(true);
        assertNotEquals(Color.TRANSPARENT, view.cardBitmap.getPixel(x, y));
    }
}
