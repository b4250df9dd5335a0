/*
 * Logs the user out locally: marks isLogin false, drops loginData, empties the userInfo
 * preferences, stops all services and resets MyApp.counterH and counterI.
 */
package com.ixtazo.mn.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.ConfigPrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;

public class SessionUtil {

    public static void clearLoginState(Context context) {
        ConfigPrefs.putPreference(context, "isLogin", false);
        ConfigPrefs.removePreference(context, "loginData");
        SharedPreferences.Editor editor = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IS_saves", false);
        // On commit the clear is applied before the put, so IS_saves stays stored as false.
        editor.clear();
        editor.commit();
        ServiceStopper2.stopAllServices(context);
        MyApp.counterH = 0;
        MyApp.counterI = 0;
    }


}
