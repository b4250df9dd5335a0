package com.ixtazo.mn.yhp.aclay;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;

import com.ixtazo.mn.activity.PaidUser;
import com.ixtazo.mn.adapter.GameIntentRouter;
import com.ixtazo.ocr.activity.app.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.screen.ScreenshotScreen;

/** A Pao De Kuai table drawn as a 1280x720 screenshot, and a counter started as the game list starts it. */
final class PdkTable {
    static final String HAND = "3456789ABCD12345";
    /** The counter's slots (jokers, 2, 1, D..3) once HAND is out of the deck: 3, 4 and 5 twice, the others once. */
    static final int[] LEFT = {2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2};

    private PdkTable() {
    }

    /** The table colour with the own hand: one white strip of card faces from y = top, a character at each card's corner. */
    static File screenshot(String hand, int left, int right, int top, int textSize) throws Exception {
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        CounterRun.shows(hand);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xff1e6b3a);
        Paint card = new Paint();
        card.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, 720, card);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(textSize);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        float step = (right - left - 30f) / hand.length();
        for (int i = 0; i < hand.length(); i++) {
            canvas.drawText(String.valueOf(hand.charAt(i)), left + 8 + i * step, top + 4 + textSize * 3 / 4, ink);
        }
        File png = File.createTempFile("pdk", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** The table a screenshot shows, to draw more cards on. */
    static Bitmap table(File screenshot) throws Exception {
        try (InputStream in = new FileInputStream(screenshot)) {
            return BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * As GameListAdapter starts a counter for a user who bought usage time: the router's intent
     * with the game's extras, the capture permission the user granted kept by MyApp, the game's
     * language files in place (a copy of Debian's English data under each name), and the phone
     * turned to landscape.
     */
    static <T extends Service> T start(String platform, String game, File screenshot, String... languages) throws Exception {
        PaidUser.buyUsageTime();
        MyApp.density = 3; // as the launcher's startup check (ActivityStartupChecker.setupScale) leaves it
        Context app = RuntimeEnvironment.getApplication();
        File tessdata = new File(app.getFilesDir(), ".dj/tessdata");
        tessdata.mkdirs();
        for (String language : languages) {
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                    new File(tessdata, language + ".traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MyApp myApp = (MyApp) app;
        myApp.setProjectionManager((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        myApp.setResultCode(Activity.RESULT_OK);
        myApp.setProjectionIntent(new Intent());
        ScreenshotScreen.show(screenshot);

        app.getSharedPreferences("running", 0).edit().putString("currentGameName", game)
                .putString("currentGameCount", game).putString("x1", MyApp.x1Value).commit();
        Intent intent = GameIntentRouter.resolveGameIntent(platform, game, app);
        intent.putExtra("exec", game).putExtra("platVal", platform).putExtra("gdate", MyApp.x1Value);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        T service = controller.get();
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        CounterRun.watch(service);
        return service;
    }

    /** The counts a base's counter overlay shows: the view in the base's field, its counts field. */
    static int[] overlayCounts(Object service, Class<?> base, String viewField, String countsField) throws Exception {
        Field view = base.getDeclaredField(viewField);
        view.setAccessible(true);
        Object overlay = view.get(service);
        Field counts = overlay.getClass().getDeclaredField(countsField);
        counts.setAccessible(true);
        return (int[]) counts.get(overlay);
    }

    /** Runs the main looper while the service's threads work, until done says so (at most 60 s). */
    static boolean await(Callable<Boolean> done) throws Exception {
        return CounterRun.await(done);
    }
}
