/*
 * Checks that the OCR language data file is present under the app's ".dj/tessdata" folder. If it
 * is missing, running services are stopped and an error screen tells the user how to fetch the
 * files again.
 */
package com.ixtazo.mn.update;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.io.File;

public class TessDataChecker {
    /**
     * lang is the name without the extension. Returns true only if .dj/tessdata/lang.traineddata
     * exists; the file's size and content are not checked.
     */
    public static boolean hasTraineddata(String lang,Context context) {
        String tdPath = context.getFilesDir().getAbsolutePath() + "/.dj/tessdata/"+lang+".traineddata";
        boolean hastd = false;

        File f = new File(tdPath);
        if(f.exists()){
            hastd = true;
        }else {
            // A missing file is logged with its full path to help diagnosis.
            Logger.writeLog("TS—FAIL-1："+tdPath);
        }

        return hastd;
    }

    /**
     * Call this before OCR work that needs the language file. On failure it does not throw; it
     * hands control to ErrorActivity instead.
     */
    public static void ensureTessData(String lang,Context context){
        if(!hasTraineddata(lang,context)){
            ServiceStopper2.stopAllServices(context);
            Intent i = new Intent(context, ErrorActivity.class);
            // NEW_TASK is required because the context passed in may not be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // User-facing tip suggesting the "file update" action or the update menu on the home
            // screen.
            i.putExtra("tips", "缺少相关文件！可尝试以下解决方案：\n 1、点击“文件更新”；\n2、请返回首页，点击'我的-更新-检测新资源'");
            context.startActivity(i);
        }else {
            Logger.writeLog("TS—OK");
        }
    }


}
