package com.ixtazo.mn.overlay.permission;

import android.content.Context;
import android.content.Intent;

/**
 * 小米 miui rom 的悬浮窗权限：判断同 AppOps，开启到 rom 自带的权限页
 */
public class MiuiPermission {

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        OtherRomPermission.startOrDetails(context, intent);
    }
}
