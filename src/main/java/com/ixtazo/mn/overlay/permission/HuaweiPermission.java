package com.ixtazo.mn.overlay.permission;

import android.content.Context;
import android.content.Intent;

/**
 * 华为 rom 的悬浮窗权限：判断同 AppOps，开启到 rom 自带的权限页
 */
public class HuaweiPermission {

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
        OtherRomPermission.startOrDetails(context, intent);
    }
}
