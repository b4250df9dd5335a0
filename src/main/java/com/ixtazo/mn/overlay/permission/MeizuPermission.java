package com.ixtazo.mn.overlay.permission;

import android.content.Context;
import android.content.Intent;

/**
 * 魅族 flyme rom 的悬浮窗权限：判断同 AppOps，开启到 rom 自带的权限页
 */
public class MeizuPermission {

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
        intent.putExtra("packageName", context.getPackageName());
        OtherRomPermission.startOrDetails(context, intent);
    }
}
