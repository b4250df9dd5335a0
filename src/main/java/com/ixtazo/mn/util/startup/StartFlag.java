/*
 * Stores one boolean start flag under SAVE_START in the private NB_FIRST_START preferences,
 * written asynchronously with apply().
 */
package com.ixtazo.mn.util.startup;

import android.content.Context;

public class StartFlag {
    final static String MY_PREFERENCES_NAME = "NB_FIRST_START";
    final static String SAVE_START = "SAVE_START";
    public static void setStarted(Context context ,boolean isStatus){
        context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(SAVE_START, isStatus).apply();
    }
}
