/*
 * Login state checks built on the "userInfo" preferences. The user id and the login flag are each
 * stored twice, once plain and once encrypted with DesCipher, and a check passes only when the
 * decrypted copy matches. getUserId logs out on an id mismatch, and isLoggedIn needs both login
 * values. ensureLoggedIn sends the user to LoginActivity when isLoggedIn fails, and
 * openAppSettings opens this app's system settings page.
 */
package com.ixtazo.mn.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.mn.util.log.Logger;

/**
 * 用户会话管理类
 * 负责处理用户登录状态、认证和权限管理
 */
public class UserSession {
    
    /**
     * 获取用户ID并进行合法性验证
     * 包含防篡改检查机制
     */
    public static String getUserId(Context context) {
        String userId = "";
        String encryptedUserId = "";
        
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            int userIdFromPrefs = preferences.getInt("usersid", 0);
            
            // 优先使用内存中的用户ID
            userId = String.valueOf(MyApp.userId > 0 ? MyApp.userId : userIdFromPrefs);
            
            // 获取加密存储的用户ID用于校验
            String encryptedFromPrefs = preferences.getString("ukpy1", "");
            if (encryptedFromPrefs.length() > 0) {
                encryptedUserId = DesCipher.decrypt(encryptedFromPrefs);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 安全校验：比较明文ID和加密ID
        if (!userId.equals(encryptedUserId)) {
            Log.e("用户ID检测", "ukid=" + encryptedUserId + ", uuid=" + userId);
            AppActions.logoutToLogin(context);
            ToastUtils.showLongToast(context, "数据异常，请重新登录！");
        }
        
        return userId;
    }

    /**
     * 确保用户已登录
     */
    public static void ensureLoggedIn(Context context, Activity activity) {
        try {
            if (!isLoggedIn(context, activity)) {
                // The caller activity is finished and replaced by LoginActivity; an exception from
                // the check shows the error page instead.
                AppActions.startActivityAndFinish(activity, LoginActivity.class);
            }
        } catch (Exception e) {
            AppActions.showErrorPage(context, "登录异常!");
        }
    }

    /**
     * 获取本地存储的用户ID
     */
    public static String getStoredUserId(Context context) {
        String userId = "";
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // Reads only the stored int, without the MyApp.userId override or the encrypted check
            // of getUserId; returns "0" when unset.
            int userIdInt = preferences.getInt("usersid", 0);
            userId = String.valueOf(userIdInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * 检查用户是否已登录
     * 使用双重验证机制：布尔标志 + 加密状态码
     */
    public static boolean isLoggedIn(Context context, Activity activity) {
        boolean result = false;
        String encryptedStatus = "";
        
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            
            // 方法1：直接检查登录状态标志
            result = preferences.getBoolean("IS_saves", false);
            
            // 方法2：检查加密的登录状态
            String encryptedFromPrefs = preferences.getString("IS_sDes", "");
            // A failed decrypt lands in the empty catch, leaving encryptedStatus unmatched so the
            // check below fails.
            encryptedStatus = DesCipher.decrypt(encryptedFromPrefs);
            
        } catch (Exception e) {
        }
        
        // 双重验证：两种方式都返回登录状态才认为已登录
        if (result && encryptedStatus.equals("true")) {
            result = true;
        } else {
            result = false;
        }
        
        Log.e("行为", "判断登录状态");
        return result;
    }

    /**
     * 打开应用系统设置页面
     */
    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            // NEW_TASK lets a non-activity context start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // GINGERBREAD is API 9 and FROYO API 8, so exactly one branch applies on any device;
            // the older one targets the InstalledAppDetails class directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                // 兼容旧版本
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            
            context.startActivity(intent);
            
        } catch (Exception e) {
            ToastUtils.showLongToast(context, "设置失败，请手动开启悬浮窗");
            Logger.writeLog("：进入设置页面失败：" + e);
        }
    }
}
