package com.ixtazo.mn.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.ExchangeappActivity;
import com.ixtazo.mn.check.AccessChecker;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.ocr.activity.app.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.backend.SharedBackend;

/**
 * A user who bought usage time the way the app sells it: coins put on the account (the test's own
 * call on the backend stand-in, as a payment would), the balance fetched, one package exchanged on
 * the exchange screen, and the usage time fetched back from the backend.
 */
public final class PaidUser {

    private PaidUser() {
    }

    /** Returns the end of the bought usage time (MyApp.x1Value), as the game list reads it. */
    public static String buyUsageTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String phone = SignedInUser.signIn();
        SharedBackend.get().addCoins(phone, 1000);
        AccessChecker.checkCoins(app);

        ExchangeappActivity screen = Robolectric.buildActivity(ExchangeappActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_text_view);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.rb_radio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimeLimitChecker checker = new TimeLimitChecker(app);
        // isTimeValid() answers whether the usage time has run out (and keeps the answer in MyApp)
        for (int i = 0; i < 100 && checker.isTimeValid(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            checker.fetchTimeInfo();
        }
        return MyApp.x1Value;
    }
}
