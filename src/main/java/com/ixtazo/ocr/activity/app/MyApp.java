package com.ixtazo.ocr.activity.app;

import android.app.Application;

/**
 * 应用入口：保存各界面与识别服务共用的静态状态。
 */
public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
