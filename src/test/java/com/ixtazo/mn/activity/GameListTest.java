package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * The game list of a platform from the config; a logged-in user with no usage time bought is
 * refused the start of a counter, and no counter service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    private Application app;

    @Before
    public void loggedInWithoutUsageTime() throws Exception {
        SignedInUser.signIn();
        app = RuntimeEnvironment.getApplication();
        MyApp.x1Value = null;
        MyApp.currentGameId = "";
    }

    @Test
    public void startWithoutUsageTimeIsRefused() {
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("platformId", "1").putExtra("platformName", "JJ比赛");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.gameList);
        shadowOf(list).populateItems();
        assertEquals(MyApp.gameRepository.findGamesByPlatform("1").size(), list.getAdapter().getCount());

        View row = list.getChildAt(0);
        row.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("超过使用期限"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", MyApp.currentGameId);
    }
}
