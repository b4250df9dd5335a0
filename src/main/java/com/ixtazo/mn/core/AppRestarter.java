/*
 * Brings the app back to its start screen: restartApp first fires the package's launch intent
 * directly and, only if that throws, arms an alarm for CheckActivity and ends the process.
 */
package com.ixtazo.mn.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtazo.mn.activity.CheckActivity;

/**
 * 应用重启工具类
 */
public class AppRestarter {
    
    /**
     * 重启应用程序入口
     * 首先尝试直接启动主界面，如果失败则使用定时器重启
     */
    public static void restartApp(Context context) {
        try {
            // 尝试直接启动应用主界面
            launchMainActivity(context);
        } catch (Exception e) {
            e.printStackTrace();
            
            // 如果直接启动失败，使用定时器机制重启
            scheduleRestart(context);
        }
    }
    
    /**
     * 直接启动应用主界面
     */
    public static void launchMainActivity(Context context) {
        try {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage can return null. The resulting NullPointerException is
            // printed here and rethrown to the caller.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing lets restartApp see the failure and fall back to scheduleRestart; no
            // throws clause is needed because only unchecked exceptions can reach here.
            throw e;
        }
    }
    
    /**
     * 使用定时器机制重启应用
     * 通过系统定时器在指定时间后重启
     */
    public static void scheduleRestart(Context context) {
        try {
            // 重启延迟时间（毫秒）
            final long RESTART_DELAY = 40;
            
            // 创建重启Intent
            Intent restartIntent = new Intent(context, CheckActivity.class);
            // Needed because the activity is started from the alarm, outside any existing task.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 创建PendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 
                    123456,  // requestCode
                    restartIntent, 
                    PendingIntent.FLAG_IMMUTABLE
            );
            
            // 配置和启动定时器
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Wall-clock trigger 40 ms ahead, e.g. now 1000 fires at 1040; RTC does not wake a
            // sleeping device.
            long triggerTime = System.currentTimeMillis() + RESTART_DELAY;
            // The alarm is held by AlarmManager, so it still fires after System.exit ends this
            // process.
            alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
            
            // 退出当前应用进程
            System.exit(0);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
