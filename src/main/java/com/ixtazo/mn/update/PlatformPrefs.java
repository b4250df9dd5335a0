/*
 * Tracks the current platform id in two places: MyApp.currentPlatId in memory and "platid" in the
 * "curpt" preferences. savePlatId writes both, and resolvePlatId reads memory first and falls back
 * to disk.
 */
package com.ixtazo.mn.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;

public class PlatformPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("curpt", Context.MODE_PRIVATE);
    }

    public static boolean savePlatId(String platid, String loc, Context ctx, String pName1) {

        MyApp.currentPlatId = platid;
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putString("platid", platid);
        // Returns commit's result, so false means the disk write failed even though the in-memory
        // id has already changed.
        Boolean wrtResult = editor.commit();

        Logger.writeLog(loc+"_1："+platid+"，pname="+pName1+"，mid="+MyApp.currentPlatId+"\n");
        return wrtResult;
    }



    public static String getPlatId(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        String platid = prefs.getString("platid", "");
        return platid;
    }

    public static String resolvePlatId(Context mx) {
        String platId = "";
        try {
            // The in-memory id wins unless it is empty or "0"; if it is null, the length call
            // throws, the exception is caught and "" is returned.
            platId =(MyApp.currentPlatId.length() > 0 && !MyApp.currentPlatId.equals("0"))
                    ? MyApp.currentPlatId
                    : getPlatId(mx);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return platId;
    }

}
