/*
 * Checks whether the app may post notifications and helps the user turn them on.
 * isNotificationEnabled picks a check by API level: a reflective call to the notification service
 * from Android 8.0, a reflective AppOps query from 4.4 to 7.1, and true below 4.4.
 * requestNotificationPermission shows a dialog only when that check fails, and its confirm button
 * calls openAppSettings, which builds a settings Intent per API level. showNoPlatformDialog is
 * separate: its button sends the given activity to HomeActivity.
 */
package com.ixtazo.mn.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.util.AppActions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationPermission {

    /**
     * context builds the dialog, while activity is captured for the click listener, which starts
     * HomeActivity through AppActions.startActivityQuietly when 确定 is pressed.
     */
    public static void showNoPlatformDialog(Context context, final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("暂未获取到相关平台");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppActions.startActivityQuietly(activity, HomeActivity.class);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 判断通知权限是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isNotificationEnabled(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        //检测是否开启
        manager.areNotificationsEnabled();
        int i = Build.VERSION.SDK_INT;
        // Example: on API 23 the outer test passes and the inner one fails, so the AppOps path is
        // used. On API 18 neither runs and true is returned.
        if (i >= Build.VERSION_CODES.KITKAT) {
            if (i >= Build.VERSION_CODES.O) {
                return areNotificationsEnabled(context);
            } else {
                return isOpNotificationAllowed(context);
            }
        }
        return true;
    }

    /*
     * 提示开启权限弹框
     */
    public static void requestNotificationPermission(final Context context) {
        // Nothing is shown when notifications are already enabled, so repeated calls only prompt
        // while they are off.
        if (!isNotificationEnabled(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setIcon(R.drawable.icon_app);
            builder.setMessage("请开启通知栏权限");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(context);
                }
            });

            // Cancel only dismisses the dialog.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            builder.create().show();
        }
    }

    private static boolean isOpNotificationAllowed(Context context) {
        int uid;
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        boolean result = false;
        uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by reflection; the field is
            // static, so the argument passed to get is ignored. The op counts as allowed only if
            // the call returns MODE_ALLOWED. Any reflective failure leaves result false, so this
            // path then reports notifications as off.
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = (Integer) opPostNotificationValue.get(Integer.class);
            result = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 判断通知权限是否开启
     *
     * @param context
     * @return true 表示开启
     */
    private static boolean areNotificationsEnabled(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getService and areNotificationsEnabledForPackage are reached by reflection with
            // setAccessible. Any failure falls into the catch, which reports notifications as on,
            // the opposite default from isOpNotificationAllowed.
            Method sServiceField = mNotificationManager.getClass().getDeclaredMethod("getService");
            sServiceField.setAccessible(true);
            Object sService = sServiceField.invoke(mNotificationManager);

            Method method = sService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            method.setAccessible(true);
            return (boolean) method.invoke(sService, pkg, uid);
        } catch (Exception e){
            return true;
        }
    }

    /**
     *  直接打开通知权限
     */
    public static void openAppSettings(Context context) {

        Intent origIntent = new Intent();
        // From 8.0 the app details page is opened, and 5.0–7.1 use the notification settings
        // action with app_package and app_uid extras. 4.4 opens the details page by package URI.
        // Older versions fall back to the details page (2.3 and up) or the InstalledAppDetails
        // activity (2.2 and below).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            origIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            origIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            origIntent.setData(uri);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This branch and the 4.4 branch add no FLAG_ACTIVITY_NEW_TASK, so here the context
            // must be one that can start an activity without a new task, such as an Activity.
            origIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            origIntent.putExtra("app_package", context.getPackageName());
            origIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            origIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            origIntent.addCategory(Intent.CATEGORY_DEFAULT);
            origIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        else {
            origIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                origIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                origIntent.setData(uri);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                origIntent.setAction(Intent.ACTION_VIEW);
                origIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                origIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
        }

        context.startActivity(origIntent);
    }
}
