package stubs.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.ocr.activity.app.MyApp;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

/** Helpers for the account screen tests: fresh users on the stand-in, and waiting on the main looper. */
public final class AccountFlow {

    private static final Random RANDOM = new Random();

    private AccountFlow() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone number no test has used yet. */
    public static String newPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    /** Registers a user through the stand-in's own SMS code and register answers. */
    public static void register(BackendServer server, String phone, String password) throws Exception {
        String code = post(server.baseUrl() + "/checkcode_url", "name=" + phone + "&statu=0");
        String answer = post(server.baseUrl() + "/register_url",
                "name=" + phone + "&password=" + password + "&videfy=" + code);
        assertTrue(answer, answer.equals("success"));
    }

    public static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        StringBuilder s = new StringBuilder();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            s.append(new String(buf, 0, n, "UTF-8"));
        }
        in.close();
        return s.toString();
    }

    /** Runs the main looper until the condition holds (the HTTP answers arrive on other threads). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next activity started from anywhere in the app, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clears what a previous test left in the process-wide statics. */
    public static void resetUser() {
        MyApp.userId = 0;
        MyApp.userCoins = 0;
    }
}
