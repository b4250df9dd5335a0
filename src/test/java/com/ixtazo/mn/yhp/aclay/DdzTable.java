package com.ixtazo.mn.yhp.aclay;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.view.WindowManager;

import com.ixtazo.mn.activity.PaidUser;
import com.ixtazo.mn.adapter.GameIntentRouter;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.ocr.activity.app.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.screen.ScreenshotScreen;

/** A Dou Dizhu table drawn as a screenshot, and a counter started on it as the game list starts it. */
final class DdzTable {
    static final String HAND = "123456789ABCDEABC";

    private DdzTable() {
    }

    /** A user who bought usage time on the backend stand-in, as the app sells it. */
    static void paidUser() throws Exception {
        MyApp.x1Value = PaidUser.buyUsageTime();
    }

    /**
     * Debian's English model under each name the service's readers load, where the start chain's
     * check (ActivityStartupChecker) keeps the models, with the text scale it sets.
     */
    static void models(String... langs) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".dj/tessdata");
        AppManager.commonDir = dir.getParent();
        MyApp.density = 3;
        dir.mkdirs();
        // the tesseract stand-in asks for Debian's tsv and hocr output configs in this tessdata
        new File(dir, "configs").mkdirs();
        for (String config : new String[]{"tsv", "hocr"}) {
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/configs/" + config).toPath(),
                    new File(dir, "configs/" + config).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String lang : langs) {
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                    new File(dir, lang + ".traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A green table of width x height with the hand's white card faces from faceTop down to the
     * bottom edge between left and right, each card's character along the top of the faces; the
     * table, to draw more on.
     */
    static Bitmap showHand(int width, int height, int left, int right, int faceTop, int textSize) throws Exception {
        Bitmap table = hand(width, height, left, right, faceTop, textSize);
        show(table);
        return table;
    }

    /** The same with another hand on faces of another colour (a game whose faces are not pure white). */
    static void showHand(String cards, int faceColor, int width, int height, int left, int right, int faceTop, int textSize) throws Exception {
        show(hand(cards, faceColor, width, height, left, right, faceTop, height, right, textSize));
    }

    /** The faces only down to faceBottom, the characters spread from left to textRight (a reader that trims the hand's right end). */
    static void showHand(String cards, int faceColor, int width, int height, int left, int right, int faceTop, int faceBottom,
                         int textRight, int textSize) throws Exception {
        show(hand(cards, faceColor, width, height, left, right, faceTop, faceBottom, textRight, textSize));
    }

    /** The same table on a phone held upright: the game's picture turned a quarter left. */
    static void showHandUpright(int width, int height, int left, int right, int faceTop, int textSize) throws Exception {
        Bitmap table = hand(width, height, left, right, faceTop, textSize);
        android.graphics.Matrix quarterLeft = new android.graphics.Matrix();
        quarterLeft.postRotate(-90);
        show(Bitmap.createBitmap(table, 0, 0, width, height, quarterLeft, true));
    }

    private static Bitmap hand(int width, int height, int left, int right, int faceTop, int textSize) {
        return hand(HAND, Color.WHITE, width, height, left, right, faceTop, height, right, textSize);
    }

    private static Bitmap hand(String cards, int faceColor, int width, int height, int left, int right, int faceTop, int faceBottom,
                               int textRight, int textSize) {
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        CounterRun.shows(cards);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0xff1e6b3a);
        Paint face = new Paint();
        face.setColor(faceColor);
        canvas.drawRect(left, faceTop, right, faceBottom, face);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(textSize);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        float step = (textRight - left - textSize) / (float) cards.length();
        for (int i = 0; i < cards.length(); i++) {
            canvas.drawText(String.valueOf(cards.charAt(i)), left + textSize / 2f + i * step, faceTop + textSize * 0.9f, ink);
        }
        return shot;
    }

    /**
     * A seat's play drawn on the table: faces of faceColor at (left, top), width x height, one black
     * character per card, pitch apart, textSize high, its baseline at baseline below the faces' top. The
     * screen then shows the table, and the cards on it are those shown before and the play.
     */
    static void showPlay(Bitmap table, String shown, String cards, int faceColor, int left, int top, int width, int height,
                         int pitch, int textSize, int baseline) throws Exception {
        CounterRun.cards(table, cards, faceColor, left, top, width, height, pitch, textSize, 1f, baseline);
        show(table);
        CounterRun.shows(shown + cards);
    }

    private static void show(Bitmap shot) throws Exception {
        File png = File.createTempFile("table", ".png");
        png.deleteOnExit();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenshotScreen.show(png);
    }

    /**
     * What GameListAdapter does for a paid user's start: the capture permission kept in MyApp, the
     * router's service for the platform and game, the extras exec, platVal and gdate; then the game
     * turns the screen (landscape unless given).
     */
    static Service start(String platform, String game) {
        return start(platform, game, Configuration.ORIENTATION_LANDSCAPE);
    }

    static Service start(String platform, String game, int orientation) {
        Context app = RuntimeEnvironment.getApplication();
        MyApp myApp = (MyApp) app;
        myApp.setProjectionManager((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        myApp.setResultCode(Activity.RESULT_OK);
        myApp.setProjectionIntent(new Intent());
        Intent intent = GameIntentRouter.resolveGameIntent(platform, game, app);
        intent.putExtra("exec", game);
        intent.putExtra("platVal", platform);
        intent.putExtra("gdate", MyApp.x1Value);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = orientation;
        service.onConfigurationChanged(turned);
        CounterRun.watch(service);
        return service;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (the service's handler) until the condition holds, 60 s at most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return CounterRun.await(condition);
    }

    /** Whether the view is one of the overlay windows the service put on the screen. */
    static boolean onScreen(Service service, Object view) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(view);
    }

    /** A field of the service or its bases, e.g. its remaining-count view. */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                // the base declares it
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The remaining counts a counter view shows, one per card slot. */
    static int[] counts(Object view) throws Exception {
        return counts(view, "cardCounts");
    }

    /** The same, for a counter view that keeps its slot counts under another name. */
    static int[] counts(Object view, String name) throws Exception {
        return ((int[]) field(view, name)).clone();
    }

    /** The slot counts after the hand's cards are taken off the given counts, as decrementCount maps them. */
    static int[] minusHand(int[] counts) {
        return minusHand(HAND, counts);
    }

    static int[] minusHand(String cards, int[] counts) {
        int[] left = counts.clone();
        for (char c : cards.toCharArray()) {
            int m = c >= 'A' ? c - 'A' + 10 : c - '0';
            left[m == 14 ? 0 : m <= 2 ? 3 - m : 16 - m]--;
        }
        return left;
    }
}
