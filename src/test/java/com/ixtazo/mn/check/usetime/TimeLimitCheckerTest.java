package com.ixtazo.mn.check.usetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.mn.usetime.AppUseTimeBean;
import com.ixtazo.mn.usetime.AppUseTimeDao;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.ocr.activity.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The expiry rule: the usage time bought for the user ends at its out-time; once that is past,
 * MyApp.isExpired is set (the game list then refuses to start a counter) and MyApp.x1Value holds
 * the out-time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeLimitCheckerTest {
    private Context context;

    @Before
    public void signedIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MyApp.userId = 0;
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putInt("usersid", 7).putString("ukpy1", DesCipher.encrypt("7")).commit();
        MyApp.isExpired = false;
        MyApp.x1Value = null;
    }

    private void usageEndsIn(long millis) {
        String outTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millis));
        AppUseTimeBean bean = new AppUseTimeBean();
        bean.setUserId("7");
        bean.setOutTime(outTime);
        bean.setUpTime(outTime);
        AppUseTimeDao dao = new AppUseTimeDao(context);
        dao.insert(bean);
        dao.close();
    }

    @Test
    public void usageTimeEndedYesterdayIsExpired() {
        usageEndsIn(-24 * 3600 * 1000L);

        assertTrue(new TimeLimitChecker(context).isTimeValid());
        assertTrue(MyApp.isExpired);
        assertEquals(new TimeLimitChecker(context).getRemainingTime(), MyApp.x1Value);
    }

    @Test
    public void usageTimeEndingTomorrowIsNotExpired() {
        usageEndsIn(24 * 3600 * 1000L);

        assertFalse(new TimeLimitChecker(context).isTimeValid());
        assertFalse(MyApp.isExpired);
    }

    /**
     * With no usage time bought the end time is "0", which the check cannot compare, so the flag
     * stays clear; the game list reads the "0" end time as no time left and refuses the start.
     */
    @Test
    public void noUsageTimeBoughtGivesTheEndTimeZero() {
        assertFalse(new TimeLimitChecker(context).isTimeValid());
        assertFalse(MyApp.isExpired);
        assertEquals("0", MyApp.x1Value);
    }
}
