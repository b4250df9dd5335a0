package com.ixtazo.mn.overlay.permission;

import android.os.Build;

/**
 * 判断手机 rom 类型
 */
public class RomType {

    public static boolean isMiui() {
        return getSystemProperty("ro.miui.ui.version.name").length() > 0;
    }

    public static boolean isMeizu() {
        return Build.DISPLAY.toLowerCase().contains("flyme") || Build.MANUFACTURER.equalsIgnoreCase("meizu");
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.toUpperCase().contains("HUAWEI");
    }

    public static boolean is360() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        return manufacturer.contains("QIKU") || manufacturer.contains("360");
    }

    /**
     * 以上之外的 rom
     */
    public static boolean isOtherRom() {
        return !isMiui() && !isMeizu() && !isHuawei() && !is360();
    }

    private static String getSystemProperty(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class).invoke(null, name);
            return value == null ? "" : value.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
