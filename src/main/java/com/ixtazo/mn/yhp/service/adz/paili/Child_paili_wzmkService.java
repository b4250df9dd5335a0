/*
 * Service whose onBind always throws UnsupportedOperationException, so any attempt to bind to it
 * fails.
 */
package com.ixtazo.mn.yhp.service.adz.paili;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Child_paili_wzmkService extends Service {
    public Child_paili_wzmkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
