package com.ixtazo.app.util.net;

import android.content.Context;

import com.ixtazo.mn.util.log.Logger;

/*
错误上报：写入当天日志，再上传日志
 */
public class ErrorReporter {

    public static void report(Context context, String message) {
        Logger.writeLog("错误上报：" + message);
        DataReporter.uploadLogFile(context);
    }
}
