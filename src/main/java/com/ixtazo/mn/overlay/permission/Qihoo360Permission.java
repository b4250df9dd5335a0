package com.ixtazo.mn.overlay.permission;

import android.content.Context;
import android.content.Intent;

/**
 * 360 rom 的悬浮窗权限：判断同 AppOps，开启到 rom 自带的权限页
 */
public class Qihoo360Permission {

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
        OtherRomPermission.startOrDetails(context, intent);
    }
}
