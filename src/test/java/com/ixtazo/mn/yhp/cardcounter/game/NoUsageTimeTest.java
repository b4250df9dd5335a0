package com.ixtazo.mn.yhp.cardcounter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.mn.yhp.floating.RunningCounter;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A user with no usage time bought: the counter's first confirmed hand stops it and shows why. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class NoUsageTimeTest {

    @Test
    public void theFirstHandStopsTheCounterAndShowsTheExpiryScreen() throws Exception {
        Child_BfDdzService service = RunningCounter.start(Child_BfDdzService.class, "边锋掼蛋", "经典斗地主", "djl_new_bf_ddzsr", false);
        Application app = RuntimeEnvironment.getApplication();

        for (int i = 0; i < 3; i++) {
            service.onResult("1111222233334444C");
        }
        RunningCounter.idle();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        boolean stopped = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped |= Child_BfDdzService.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(stopped);
    }
}
