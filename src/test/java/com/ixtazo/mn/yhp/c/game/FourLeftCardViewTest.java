package com.ixtazo.mn.yhp.c.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The played-card panel of a seat, as a counter service shows it over the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class FourLeftCardViewTest {

    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static int darkPixels(View view) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        view.layout(0, 0, lp.width, lp.height);
        Bitmap out = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        int dark = 0;
        // the panel's frame is dark too: count inside it only
        int m = Math.max(4, out.getHeight() / 20);
        for (int y = m; y < out.getHeight() - m; y++) {
            for (int x = m; x < out.getWidth() - m; x++) {
                int c = out.getPixel(x, y);
                if (Color.alpha(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void showsThePlayedCardsAndClearsThemOnReset() {
        HostService service = Robolectric.setupService(HostService.class);
        FourLeftCardView view = new FourLeftCardView(service);
        view.show();
        assertTrue(view.isShowing());
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());

        assertEquals(0, darkPixels(view));
        view.appendText("9A", "left");
        view.appendText("D", "pop");
        assertTrue(darkPixels(view) > 0);

        view.clearTexts();
        assertEquals(0, darkPixels(view));
    }

    @Test
    public void hideKeepsWhatShowNeedsAndDestroyReleasesIt() {
        HostService service = Robolectric.setupService(HostService.class);
        FourLeftCardView view = new FourLeftCardView(service);
        view.show();
        view.appendText("9A", "left");
        view.hide();
        assertFalse(view.isShowing());
        view.show();
        assertTrue(view.isShowing());
        assertTrue(darkPixels(view) > 0);

        view.toggle();
        assertFalse(view.isShowing());
        assertEquals(null, view.currentBitmap);
    }

    @Test
    public void aTurnAfterDestroyLeavesTheReleasedPanelAlone() {
        com.ixtazo.mn.yhp.ui.game.four.FourLeftCardView view =
                new com.ixtazo.mn.yhp.ui.game.four.FourLeftCardView(Robolectric.setupService(HostService.class));
        view.show();
        view.toggle();

        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        view.dispatchConfigurationChanged(portrait);
        assertFalse(view.isShowing());
    }
}
