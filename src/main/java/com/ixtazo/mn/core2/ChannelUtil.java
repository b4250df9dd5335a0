package com.ixtazo.mn.core2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixtazo.mn.R;

/**
 * 渠道与版本
 */
public class ChannelUtil {

	/**
	 * 渠道名：清单 application 的 meta-data "CHANNEL"，没有时为 null
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 本渠道包的版本号（R.string.verbid），与配置的 appVersion 比较
	 */
	public static String getChannelVersion(Context context) {
		return context.getString(R.string.verbid);
	}

	/**
	 * 安装包的 versionName，取不到时为 null
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
