/*
 * Static switches and external-storage paths; the paths are computed once when the class loads,
 * while the switches read MyApp.gameRepository on each call and fall back to fixed values when
 * that read throws.
 */
package com.ixtazo.mn.core;

import android.os.Environment;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;

/**
 * 应用核心配置管理
 * 集中管理应用的各种开关和路径配置
 */
public class AppConfig {
    
    // 目录路径常量
    public static final String zeroLogDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/0djlLog/";
    public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/djlLog/";
    public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/djlabc";
    /**
     * Lies inside logDir; rootDir is the only path without a trailing slash.
     */
    public static final String imageDir = Environment.getExternalStorageDirectory() + "/djlLog/img/";
    public static final String crashDir = Environment.getExternalStorageDirectory() + "/crashs/";
    
    /**
     * 计费开关
     */
    public static Boolean isChargeEnabled() {
        boolean b = true;
        Log.e("收费", "b=" + b);
        return b;
    }
    
    /**
     * 开关状态检查 - 判断是否包含open标志
     */
    public static Boolean isOpenFlagSet() {
        boolean result = false;
        try {
            // Substring match, so any value containing "open" counts; a null repository or switch
            // lands in the catch and returns false.
            result = MyApp.gameRepository.openSwitch.contains("open");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 微信接口测试开关
     */
    public static Boolean isNotClosed() {
        boolean shouldEnable = true;
        try {
            // Only the exact value "guanbi" disables; a null switch throws and keeps true.
            shouldEnable = !MyApp.gameRepository.wechatSwitch.equals("guanbi");
            Log.e("微信接口测试", "a=" + MyApp.gameRepository.wechatSwitch + ",b=" + shouldEnable);
        } catch (Exception e) {
            // 保持默认值true
        }
        return shouldEnable;
    }
    
    public static boolean isAlwaysEnabled() {
        return true;
    }
    
    /**
     * 核心功能开关
     */
    public static boolean isFeatureEnabled() {
        // Both string comparisons are constant true, so the result equals isChargeEnabled, which
        // returns true.
        return "1".equals("1")
                && isChargeEnabled()
                && "1".equals("1");
    }
}
