/*
 * Reads the application's current configuration uiMode and prints it to Logcat. It writes a note
 * to the app log only when the whole value equals 33. Any exception is caught and printed.
 */
package com.ixtazo.mn.util.dtools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;

public class DarkModeUtils {

    public static void logDarkMode(Context context) {
        try {
            Resources resources = context.getApplicationContext().getResources();
            Configuration configuration = resources.getConfiguration();
            int ui = configuration.uiMode;
            if (ui == 33) {
                Logger.writeLogRaw("***已开启暗黑模式，建议先关闭***");
            }
            Log.e("手机显示模式=", "ui=" + ui);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
