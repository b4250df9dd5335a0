package com.ixtazo.mn.yhp.aclay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixtazo.mn.adapter.GameIntentRouter;
import com.ixtazo.mn.activity.PaidUser;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.ocr.activity.app.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.screen.ScreenshotScreen;

/** A counter service started as the game list starts it, on a screen that shows a drawn table. */
public final class CounterRun {
    public static final int TABLE = 0xff1e6b3a;
    /** The cards drawn on the table being made, and those on the screen now shown: the hand. */
    private static String drawn = "", hand = "";
    /** The service started last, and its overlay's counts then (the full deck); watched until the cards shown are checked. */
    private static Service running, watched;
    private static Map<String, int[]> deck;

    private CounterRun() {
    }

    /** A landscape table of w x h with nothing on it yet. */
    public static Bitmap table(int w, int h) {
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(screen).drawColor(TABLE);
        drawn = "";
        return screen;
    }

    /**
     * A white strip of card faces at (left, top) with one black character per card, pitch px apart,
     * textSize high, squeezed to narrow by in width, its baseline at baseline below the strip's top.
     */
    public static void cards(Bitmap screen, String cards, int left, int top, int width, int height,
                             int pitch, int textSize, float narrow, int baseline) {
        cards(screen, cards, Color.WHITE, left, top, width, height, pitch, textSize, narrow, baseline);
    }

    /** The same on faces of faceColor (a game whose faces are not pure white). */
    public static void cards(Bitmap screen, String cards, int faceColor, int left, int top, int width, int height,
                             int pitch, int textSize, float narrow, int baseline) {
        Canvas canvas = new Canvas(screen);
        Paint face = new Paint();
        face.setColor(faceColor);
        canvas.drawRect(left, top, left + width, top + height, face);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(textSize);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextScaleX(narrow);
        drawn += cards;
        for (int i = 0; i < cards.length(); i++) {
            canvas.drawText(String.valueOf(cards.charAt(i)), left + 6 + i * pitch, top + baseline, ink);
        }
    }

    /** The screen shows this picture; the user has granted the screen capture. */
    public static void show(Bitmap screen) throws Exception {
        File png = File.createTempFile("screen", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenshotScreen.show(png);
        shows(drawn);
        drawn = "";
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        app.setProjectionManager((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        app.setResultCode(Activity.RESULT_OK);
        app.setProjectionIntent(new Intent());
        if (!OpenCVLoader.initDebug()) {
            throw new IllegalStateException("OpenCV");
        }
    }

    /** The game's models as the backend serves them: copies of Debian's English data. */
    public static void models(String... langs) throws Exception {
        File tessdata = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".dj/tessdata");
        tessdata.mkdirs();
        for (String lang : langs) {
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                    new File(tessdata, lang + ".traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A user who bought usage time as the app sells it (PaidUser: coins, the exchange screen). */
    public static void signIn() throws Exception {
        PaidUser.buyUsageTime();
        if (new TimeLimitChecker(RuntimeEnvironment.getApplication()).isTimeValid()) {
            throw new IllegalStateException("no time bought");
        }
    }

    /** GameListAdapter's start: the router's intent with the game's extras, then the turn to landscape. */
    public static <T extends Service> T start(String platform, String game) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = GameIntentRouter.resolveGameIntent(platform, game, app);
        intent.putExtra("exec", game);
        intent.putExtra("platVal", platform);
        intent.putExtra("gdate", MyApp.x1Value);
        T service = startService(intent);
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(app.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(land);
        watch(service);
        return service;
    }

    /** The screen now shows these cards (the own hand, and any seat's play): the next await checks them off the deck. */
    static void shows(String cards) {
        hand = cards;
        watched = running;
    }

    /** Keeps the service's overlay counts as they are at its start: the deck its hand is taken from. */
    static void watch(Service service) {
        running = watched = service;
        deck = counts(service);
    }

    /** The remaining counts the service's overlay views keep: every int[] field of its windows, their children and its views. */
    private static Map<String, int[]> counts(Service service) {
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<Object> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.addAll(fields(service).values());
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (int i = 0; i < views.size(); i++) {
            Object view = views.get(i);
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
            if (view instanceof View) {
                for (Map.Entry<String, Object> field : fields(view).entrySet()) {
                    if (field.getValue() instanceof int[]) {
                        counts.put(view.getClass().getSimpleName() + "@" + System.identityHashCode(view) + "."
                                + field.getKey(), ((int[]) field.getValue()).clone());
                    }
                }
            }
        }
        return counts;
    }

    /** The owner's fields that the app's classes it is made of declare, by name. */
    private static Map<String, Object> fields(Object owner) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Class<?> c = owner.getClass(); c.getName().startsWith("com.ixtazo."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    try {
                        values.put(c.getSimpleName() + "." + f.getName(), f.get(owner));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Once the watched service has taken the cards shown (its hand, and a play): after 2 s (and up to 10 s more while it takes the hand
     * again, as after the bottom cards' reset) one of its overlay's counts must be the deck minus those cards:
     * each card value off a slot of its own as many times as the hand holds it, or, for a strip that shows
     * only the top values (E, 2, 1, D, ... in slot order), each shown value off its slot.
     */
    private static void checkSettled() throws Exception {
        Service service = watched;
        watched = null;
        if (service == null || hand.isEmpty() || deck.isEmpty()) {
            return;
        }
        int[] perCard = new int[128];
        for (char c : hand.toCharArray()) {
            perCard[c]++;
        }
        int[] want = IntStream.of(perCard).filter(n -> n != 0).sorted().toArray();
        long settled = System.currentTimeMillis() + 2000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (System.currentTimeMillis() < settled) {
                continue;
            }
            StringBuilder seen = new StringBuilder();
            Map<String, int[]> now = counts(service);
            for (Map.Entry<String, int[]> was : deck.entrySet()) {
                int[] left = now.get(was.getKey());
                if (left == null || left.length != was.getValue().length) {
                    continue;
                }
                int[] taken = new int[left.length];
                boolean top = left.length < 14;
                for (int i = 0; i < left.length; i++) {
                    taken[i] = was.getValue()[i] - left[i];
                    top = top && taken[i] == perCard["E21DCBA9876543".charAt(i)];
                }
                if (top && IntStream.of(taken).anyMatch(n -> n != 0) || IntStream.of(taken).allMatch(n -> n >= 0)
                        && Arrays.equals(want, IntStream.of(taken).filter(n -> n != 0).sorted().toArray())) {
                    return;
                }
                seen.append("\n  ").append(was.getKey()).append(": ").append(Arrays.toString(was.getValue()))
                        .append(" -> ").append(Arrays.toString(left));
            }
            if (System.currentTimeMillis() > settled + 10000) {
                throw new AssertionError("2 s to 12 s after the hand " + hand + " was taken, no overlay count was the deck"
                        + " minus it; the counts at the start and at the end:" + seen);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> T startService(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done() holds or 60 s pass; done()'s last answer. */
    public static boolean await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                checkSettled();
                return true;
            }
            Thread.sleep(50);
        }
        return done.call();
    }

    /** The overlay windows the service shows, each drawn at its own size, as pixels. */
    public static List<int[]> overlay(Service service) {
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<int[]> shots = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            int w = lp.width > 0 ? lp.width : Math.max(view.getWidth(), 1);
            int h = lp.height > 0 ? lp.height : Math.max(view.getHeight(), 1);
            view.layout(0, 0, w, h);
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(out));
            int[] px = new int[w * h];
            out.getPixels(px, 0, w, 0, 0, w, h);
            shots.add(px);
        }
        return shots;
    }

    /** How many overlay windows now look other than in before. */
    public static int changed(List<int[]> before, List<int[]> now) {
        int n = 0;
        for (int i = 0; i < Math.min(before.size(), now.size()); i++) {
            if (!Arrays.equals(before.get(i), now.get(i))) {
                n++;
            }
        }
        return n;
    }

    /** The capture loops that run now: the services start each on a thread named "ocr". */
    public static Set<Thread> captureLoops() {
        Set<Thread> loops = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && "ocr".equals(t.getName())) {
                loops.add(t);
            }
        }
        return loops;
    }

    /**
     * Checks that service, started since before was taken, runs a capture loop, and that its onDestroy ends that loop
     * within 3 s.
     */
    public static void assertDestroyEndsCaptureLoop(Service service, Set<Thread> before) throws InterruptedException {
        Set<Thread> loops = captureLoops();
        loops.removeAll(before);
        assertFalse("the turn to landscape started no capture loop", loops.isEmpty());

        service.onDestroy();

        for (Thread loop : loops) {
            loop.join(3000);
            assertFalse("the capture loop still runs after onDestroy", loop.isAlive());
        }
    }

    /**
     * Restarts a counter of type as the system restarts a sticky service after the process was killed: onCreate, then
     * a start command whose intent is null; checks that it shows its overlay again.
     */
    public static void assertStickyRestartShowsOverlay(Class<? extends Service> type) throws Exception {
        signIn();
        Service service = Robolectric.buildService(type).create().get();
        int windows = overlay(service).size();
        service.onStartCommand(null, 0, 1);
        assertTrue("no overlay after the restart", overlay(service).size() > windows);
    }
}
