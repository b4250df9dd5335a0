package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixtazo.mn.yhp.service.adz.xlmj.Child_Xlmj_QfErService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.screen.ScreenshotScreen;
import stubs.screen.ShadowScreenImageReader;
import stubs.screen.ShadowScreenProjection;
import stubs.screen.ShadowScreenProjectionManager;

/** A two-player Qianfen counter on B_QfErService takes the hand dealt, then counts the right seat's play off its 34 cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowScreenProjectionManager.class, ShadowScreenProjection.class, ShadowScreenImageReader.class})
public class QfErCounterTest {
    private static final String HAND = "123456789ABCDEABC";

    private Service service;

    @After
    public void stop() {
        if (service != null) {
            service.onDestroy();
        }
        ScreenshotScreen.off();
    }

    @Test
    public void theRightSeatsPlayIsCountedAfterTheHand() throws Exception {
        CounterRun.signIn();
        DdzTable.models("djl_new_jj");
        // OverlayLayoutYoulemjXlmj: the hand from 1/3.1 to 1/1.76 of the height, wider than 800; the
        // reader takes a 110-row strip and drops marks under half its height, and the strip's last 60
        // columns
        Bitmap screen = CounterRun.table(1280, 720);
        CounterRun.cards(screen, HAND, 60, 250, 1160, 150, 62, 90, 0.6f, 78);
        CounterRun.show(screen);

        service = CounterRun.start("友乐麻将", "沅江千分");
        assertTrue(service instanceof Child_Xlmj_QfErService);
        final Service counter = service;
        assertTrue(CounterRun.await(() -> (Boolean) DdzTable.field(counter, "active")
                && (Boolean) DdzTable.field(counter, "ready")));

        // the right seat plays a pair of nines on grey faces (the play reader's value band is 60 to
        // 180): right of 1/1.8 of the play area (1/8 to 7/8 of the width, 1/3.3 to 1/1.82 of the
        // height), 138 to 170 high; its reader takes 190 rows and drops marks under half of them
        Bitmap play = CounterRun.table(1280, 720);
        Canvas canvas = new Canvas(play);
        Paint grey = new Paint();
        grey.setColor(0xffafafaf);
        canvas.drawRect(820, 225, 1020, 390, grey);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(140);
        ink.setTextScaleX(0.6f);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("9", 835, 355, ink);
        canvas.drawText("9", 900, 355, ink);
        CounterRun.show(play);
        final Object view = DdzTable.field(service, "cardView");
        assertTrue(CounterRun.await(() -> "99".equals(DdzTable.field(view, "leftText"))));
        assertEquals(32, DdzTable.field(view, "remaining"));
    }
}
