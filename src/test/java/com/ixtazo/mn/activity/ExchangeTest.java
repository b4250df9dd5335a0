package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.ExchangeappActivity;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.AccountFlow;


/**
 * Exchanging coins for usage time: the config's exchange items are listed; a new user (phone
 * bound, no coins) is told to recharge, and nothing is exchanged; with coins the package's days are
 * bought and the usage time is no longer expired.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    private Application app;

    @Before
    public void newUserWithNoCoins() throws Exception {
        SignedInUser.signIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void withoutCoinsTheExchangeAsksForARecharge() {
        ExchangeappActivity activity = Robolectric.buildActivity(ExchangeappActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_text_view);
        shadowOf(list).populateItems();
        assertEquals(MyApp.gameRepository.exchangeItems.size(), list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.rb_radio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("乐币不足"));
    }

    @Test
    public void withCoinsTheExchangeBuysUsageTime() throws Exception {
        String end = PaidUser.buyUsageTime();

        assertTrue(end.compareTo(DateUtil.currentDateTime()) > 0);
        assertFalse(new TimeLimitChecker(app).isTimeValid());
        assertFalse(MyApp.isExpired);
    }

    @Test
    public void aRefusedBalanceFetchLeavesNoLoadingDialog() throws Exception {
        // a session the backend does not know: channel_info and the usage time answer "error"
        MyApp.userId = 999998;
        app.getSharedPreferences("userInfo", 0).edit()
                .putInt("usersid", 999998).putString("ukpy1", DesCipher.encrypt("999998")).commit();
        MyApp.needUserRefresh = true;
        try {
            Robolectric.buildActivity(ExchangeappActivity.class).setup();

            AccountFlow.await("the loading dialogs to close", () -> {
                int shown = 0;
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof ProgressDialog && d.isShowing()) {
                        shown++;
                    }
                }
                return shown == 0;
            });
        } finally {
            MyApp.needUserRefresh = false;
        }
    }

    @Test
    public void anUnknownGameStillRefreshesTheSignedInUsersBalance() throws Exception {
        MyApp.needUserRefresh = true;
        Intent intent = new Intent(app, ExchangeActivity.class).putExtra("gameId", "999");
        Robolectric.buildActivity(ExchangeActivity.class, intent).setup();

        AccountFlow.await("the balance refresh", () -> !MyApp.needUserRefresh);
    }
}
