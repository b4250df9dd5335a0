package com.ixtazo.cardscan.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz.Child_GgDdzWx_DdzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/** Closing the counter stops the counter service that the game list started. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStopper2Test {

    @Test
    public void stopAllServicesStopsAStartedCounter() {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, Child_GgDdzWx_DdzService.class));

        ServiceStopper2.stopAllServices(app);

        ShadowApplication shadow = shadowOf(app);
        boolean stopped = false;
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (Child_GgDdzWx_DdzService.class.getName().equals(intent.getComponent().getClassName())) {
                stopped = true;
            }
        }
        assertTrue(stopped);
    }
}
