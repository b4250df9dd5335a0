package com.ixtazo.mn.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ixtazo.app.util.net.AccountApi;
import com.ixtazo.ocr.activity.app.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/**
 * A new user registered on the backend stand-in (SMS code, register) and logged in through the
 * app's own AccountApi.loginAccount, which stores the session and the user's row.
 */
public final class SignedInUser {
    private static int next = 0;

    private SignedInUser() {
    }

    /** Android's HttpURLConnection is OkHttp's, which sends a POST body without setDoOutput(true). */
    static void androidsUrlConnection() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // one factory per JVM
        }
    }

    private static String post(String url, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(url).post(form.build()).build())
                .execute().body().string();
    }

    public static String signIn() throws Exception {
        androidsUrlConnection();
        BackendServer server = SharedBackend.get();
        String phone = "1390000" + String.format("%04d", (System.nanoTime() / 1000 + next++) % 10000);
        String code = post(server.baseUrl() + "/checkcode_url", "name", phone);
        post(server.baseUrl() + "/register_url", "name", phone, "password", "pw123456", "videfy", code);

        MyApp.userId = 0;
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountApi.loginAccount(phone, "pw123456", "02:00:00:00:00:00", activity, activity, activity);
        for (int i = 0; i < 100 && !app.getSharedPreferences("userInfo", 0).getBoolean("IS_saves", false); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // the user's row (channel_info) is stored after the login answer
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return phone;
    }
}
