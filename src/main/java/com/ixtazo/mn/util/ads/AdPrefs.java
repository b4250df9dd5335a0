/*
 * Stores ad rotation settings as strings in a private SharedPreferences file: a hit percentage, a
 * count of ad ids and the index last served. nextAdIndex reads all three. It uses RandomUtils to
 * decide whether an ad is shown at all, then advances the stored index round-robin over the count.
 * saveNum must hold an integer string before nextAdIndex runs, because every stored value is
 * parsed with Integer.parseInt.
 */
package com.ixtazo.mn.util.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPrefs {

    public static SharedPreferences getPrefs(Context context) {
        SharedPreferences settings = context.getSharedPreferences("fullad", context.MODE_PRIVATE);
        return settings;
    }

    //保存广告概率
    public static boolean saveAdRate(int rate, Context context) {
        String r = String.valueOf(rate);
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fadbee", r);
        return editor.commit();
    }

    //保存广告id数量
    public static boolean saveNum(String size, Context context) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("num", size);
        return editor.commit();
    }
    //获取广告概率

    public static String getAdRate(Context context) {
        SharedPreferences settings = getPrefs(context);
        String r = settings.getString("fadbee", "100");
        return r;
    }

    //保存广告当前


    public static boolean saveCurr(int currid, Context context) {
        String r = String.valueOf(currid);
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("curr", r);
        return editor.commit();
    }
    //获取广告当前

    public static String getCurr(Context context) {
        SharedPreferences settings = getPrefs(context);
        String r = settings.getString("curr", "0");
        return r;
    }

    public static String getNum(Context context) {
        SharedPreferences settings = getPrefs(context);
        String r = settings.getString("num", "0");
        return r;
    }

    //获取下一个广告id,没有则-1
    public static int nextAdIndex(Context context) {
        // The defaults are num "0" and curr "0", so until saveNum has run, size is 0 and the
        // method returns -1.
        int size = Integer.parseInt(getNum(context));
        int curr = Integer.parseInt(getCurr(context));
        int index = -1;
        if (RandomUtils.isHit(Integer.parseInt(getAdRate(context))) && size > 0) {
            if (size == 1) {
                curr = index = 0;
            } else {
                // Wraps round-robin: with size 3, curr 0 gives 1 and curr 2 gives 0. A stored curr
                // past the range, such as 5, also wraps to 0.
                if ((curr + 1) >= size) {
                    index = 0;
                } else {
                    index = curr + 1;
                }
            }
            saveCurr(index, context);

        } else {
            return -1;
        }
        return index;
    }

}
