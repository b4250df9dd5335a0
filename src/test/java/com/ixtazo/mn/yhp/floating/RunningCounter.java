package com.ixtazo.mn.yhp.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ixtazo.mn.activity.PaidUser;
import com.ixtazo.mn.activity.SignedInUser;
import com.ixtazo.mn.adapter.GameIntentRouter;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.ocr.activity.app.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A counter started as the game list starts it (the router's intent with exec, platVal and gdate),
 * for a user who bought usage time (or, where a test says so, one who bought none), and the overlay windows it put on the screen.
 */
public final class RunningCounter {

    private RunningCounter() {
    }

    /** A signed-in user with no usage time bought: the time check's own reading. */
    private static String noUsageTime(Context context) throws Exception {
        SignedInUser.signIn();
        new TimeLimitChecker(context).isTimeValid();
        return MyApp.x1Value;
    }

    /** The game's recognition model as the resource update stores it: here a copy of Debian's English data. */
    private static void model(Context context, String name) throws Exception {
        File tessdata = new File(context.getFilesDir(), ".dj/tessdata");
        tessdata.mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                new File(tessdata, name + ".traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static <T extends Service> T start(Class<T> service, String platform, String game, String model) throws Exception {
        return start(service, platform, game, model, true);
    }

    public static <T extends Service> T start(Class<T> service, String platform, String game, String model,
            boolean usageTimeBought) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String x1 = usageTimeBought ? PaidUser.buyUsageTime() : noUsageTime(app);
        model(app, model);
        Intent intent = GameIntentRouter.resolveGameIntent(platform, game, app);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        intent.putExtra("exec", game);
        intent.putExtra("platVal", platform);
        intent.putExtra("gdate", x1);
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        idle();
        // nothing on the way (a missing model, the usage time) stopped the counter
        assertNull(shadowOf(app).getNextStoppedService());
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWindowManagerImpl screen() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return Shadow.extract(wm);
    }

    /** The overlay window of that class on the screen. */
    public static <V extends View> V onScreen(Class<V> type) {
        for (View view : screen().getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not on the screen");
    }

    /** The overlay windows on the screen (the screens the user went through keep theirs). */
    public static int windowCount() {
        int overlays = 0;
        for (View view : screen().getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays++;
            }
        }
        return overlays;
    }

    /** The device turned: every overlay window gets the new configuration. */
    public static void turn(int orientation) {
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.orientation = orientation;
        for (View view : screen().getViews()) {
            view.dispatchConfigurationChanged(config);
        }
    }

    /** The window as the screen shows it. */
    public static Bitmap render(View view) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        view.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, lp.width, lp.height);
        Bitmap out = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }
}
