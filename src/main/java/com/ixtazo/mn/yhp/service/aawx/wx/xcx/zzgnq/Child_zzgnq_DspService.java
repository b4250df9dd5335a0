package com.ixtazo.mn.yhp.service.aawx.wx.xcx.zzgnq;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Child_zzgnq_DspService extends Service {

    public Child_zzgnq_DspService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
