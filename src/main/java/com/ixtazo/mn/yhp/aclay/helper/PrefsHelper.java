package com.ixtazo.mn.yhp.aclay.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("running", Context.MODE_PRIVATE);
    }

    public static String getLastX1(Context c) {
        return getPrefs(c).getString("x1", "0");
    }

    public static String getCurrentGameName(Context c) {
        return getPrefs(c).getString("currentGameName", "0");
    }

}
