package com.ixtazo.mn.util.autostart;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * 跳转到各品牌手机管家的后台清理（锁屏清理）白名单界面，没有时到应用详情页
 */
public class AutoManageHelper {

    public static void jumpStartInterface(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        ComponentName component = null;
        if (manufacturer.contains("xiaomi")) {
            component = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            component = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        } else if (manufacturer.contains("oppo")) {
            component = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
        } else if (manufacturer.contains("vivo")) {
            component = new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
        }
        AutoStartJumper.jump(context, component);
    }
}
