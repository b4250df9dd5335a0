/*
 * Static helpers that read device facts from the Android framework: locale language, OS release,
 * model, brand, Bluetooth name and ANDROID_ID, plus a scan of installed packages. getDeviceSummary
 * joins brand, Bluetooth name, model and release into one line. getDeviceUuid builds a UUID from
 * the ANDROID_ID hash.
 */
package com.ixtazo.mn.util.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
    // 得到获取设备默认语言。
    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    // 返回已安装应用中包名含 jj 或 duole 的包名，以 " / " 连接
    public static String getMatchingPackages(Context context) {
        String matchPackages = "";
        try {
            PackageManager pckManager = context.getPackageManager();

            // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
            // Each match is prefixed by " / ", so a non-empty result starts with the separator,
            // and a name containing both substrings appears twice. On any exception, the matches
            // gathered so far are returned.
            List<PackageInfo> packageInfo = pckManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo pInfo : packageInfo) {
                if (pInfo.packageName.contains("jj")) {
                    matchPackages = matchPackages + " / " + pInfo.packageName;
                }
                if (pInfo.packageName.contains("duole")) {
                    matchPackages = matchPackages + " / " + pInfo.packageName;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return matchPackages;
    }

    // 安卓系统版本
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    //获取内部ID
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String aid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (aid == null)
            aid = "";

        return aid;
    }

    // 手机型号
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    // 唯一设备号
    public static String getDeviceUuid(Context context) {
        String androidId = getAndroidId(context);
        // Both halves come from the same hashCode, the high one sign-extended and the low one
        // shifted up 32 bits, so a given ANDROID_ID always yields the same UUID.
        java.util.UUID deviceUuid = new java.util.UUID(androidId.hashCode(),
                ((long) androidId.hashCode() << 32));
        return deviceUuid.toString();
    }

    // 硬件厂商
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    // 蓝牙设备名。
    public static String getBluetoothName() {
        String s = "|";
        try {
            // Returns "|" when no adapter exists, because the null dereference is caught, or when
            // getName throws.
            s = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /* 设备概要：厂商、蓝牙名、型号与系统版本。*/
    public static String getDeviceSummary() {
      return "厂商："+DeviceInfo.getBrand()+"，"+DeviceInfo.getBluetoothName()+"，型号："
              +DeviceInfo.getModel()+"，Android版本："+DeviceInfo.getOsVersion();
    }
}
