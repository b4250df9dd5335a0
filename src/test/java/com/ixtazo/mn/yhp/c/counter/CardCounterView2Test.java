package com.ixtazo.mn.yhp.c.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.ixtazo.mn.yhp.card.view.HorizontalCardView;
import com.ixtazo.mn.yhp.cardcounter.classic.CardCounterView;
import com.ixtazo.mn.yhp.ui.cardcounter.ddz.CardCounterDdzView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The remaining-count strip: each card seen lowers its column's count, and a spent column is no longer drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class CardCounterView2Test {

    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static Bitmap render(View view) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        view.layout(0, 0, lp.width, lp.height);
        Bitmap out = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void aCardSeenLowersItsCountAndASpentColumnDisappears() {
        CardCounterView2 view = new CardCounterView2(Robolectric.setupService(HostService.class));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.onConfigurationChanged(landscape);

        // value 12 is column 5, which starts with 8 cards
        int x = (int) (view.cellSize * 2.6) + view.cellSize * 5 + view.cellSize / 2;
        int y = view.cellSize + view.cellSize / 2;
        int full = render(view).getPixel(x, y);
        view.decrementCount(12);
        int seven = render(view).getPixel(x, y);
        assertNotEquals(full, seven);
        assertEquals(7, view.cardCounts[5]);

        for (int i = 0; i < 7; i++) {
            view.decrementCount(12);
        }
        int spent = render(view).getPixel(x, y);
        assertEquals(view.landBitmap.getPixel(x, y), spent);

        view.setGameType(0);
        assertEquals(full, render(view).getPixel(x, y));
    }

    @Test
    public void aThreeFourOrFiveSeenLowersItsOwnColumnOnTheClassicStrip() {
        CardCounterView view = new CardCounterView(Robolectric.setupService(HostService.class));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.dispatchConfigurationChanged(landscape);

        Bitmap full = render(view);
        view.removeCard(3);
        view.removeCard(4);
        view.removeCard(5);
        assertFalse(full.sameAs(render(view)));
    }

    @Test
    public void aThreeFourOrFiveSeenLeavesTheElevenColumnStripAsItWas() {
        HorizontalCardView view = new HorizontalCardView(Robolectric.setupService(HostService.class));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.dispatchConfigurationChanged(landscape);

        Bitmap full = render(view);
        view.decrementCard(3);
        view.decrementCard(4);
        view.decrementCard(5);
        assertTrue(full.sameAs(render(view)));
        view.decrementCard(6);
        assertFalse(full.sameAs(render(view)));
    }

    @Test
    public void aThreeSeenLeavesTheThirteenColumnGdyStripAsItWas() {
        CardCounterDdzView view = new CardCounterDdzView(Robolectric.setupService(HostService.class));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.dispatchConfigurationChanged(landscape);

        Bitmap full = render(view);
        view.removeCard(3);
        assertTrue(full.sameAs(render(view)));
        view.removeCard(4);
        assertFalse(full.sameAs(render(view)));
    }
}
