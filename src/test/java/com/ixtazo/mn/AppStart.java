package com.ixtazo.mn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtazo.mn.activity.CheckActivity;
import com.ixtazo.mn.activity.dact.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * Starts the app the way Android does, in Robolectric: the backend stand-in up on this machine,
 * MyApp made from the manifest, the launcher activity started and the main looper run; each
 * screen that the code opens is followed until one waits for the user. Each screen is printed
 * (its activity and the texts it shows) and saved as target/screens/NN_Activity.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(0);
        backend.start();
        System.setProperty("mn.config_url", backend.baseUrl() + BackendServer.CONFIG_PATH);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File("target/screens");
        dir.mkdirs();
        try {
            List<String> seen = new ArrayList<>();
            Activity screen = Robolectric.buildActivity(CheckActivity.class).setup().get();
            for (int n = 1; ; n++) {
                Intent next = runUntilNext(app);
                show(n, screen, dir);
                seen.add(screen.getClass().getSimpleName());
                if (next == null) {
                    break;
                }
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            assertEquals(LoginActivity.class.getSimpleName(), seen.get(seen.size() - 1));
        } finally {
            backend.stop();
        }
    }

    /** Runs the main looper (and lets the worker threads run) until a screen is started; null after 20 s. */
    private static Intent runUntilNext(ShadowApplication app) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(int n, Activity screen, File dir) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("screen " + n + ": " + screen.getClass().getName());
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String t : texts) {
            System.out.println("    " + t);
        }
        int w = 720;
        int h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d_%s.png", n, screen.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + png.getPath());
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
