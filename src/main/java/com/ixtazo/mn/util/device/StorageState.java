/*
 * Derives a numeric startup state from three inputs: whether the app's Config.xml or userInfo.xml
 * preference files exist, the stored user ID, and a time marker read from the djlLtime
 * preferences.
 */
package com.ixtazo.mn.util.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtazo.mn.core.UserSession;

import java.io.File;

public class StorageState {
 
	/***
	 * 根据配置文件、用户ID与时间标记判断启动状态：
			 *  1 --默认（出错时）
			 *  2 --用户ID大于100
			 *  3 --时间标记校验未通过
			 *  9 --无配置文件
			 *  10 --用户ID不大于100
			 * */
	public static int getConfigState(Context con) {
		int b = 1;//默认为未创建config
		try {
			String path = con.getFilesDir().getAbsolutePath();
			// Steps up from the files directory to the app data directory, so /data/data/pkg/files
			// gives /data/data/pkg and the XML paths point into its shared_prefs.
			String last = path.substring(path.lastIndexOf("/"));
			path =path.substring(0, path.lastIndexOf("/"));
			if(!last.contains("files"))
				path = path.replace("/files", "");
			File dir = new File(path + "/shared_prefs/Config.xml");
			File dir2 = new File(path + "/shared_prefs/userInfo.xml");
			
			if (!dir.exists() && !dir2.exists()) {
				b = 9;  //预处理无信息存储
			} else {
				String uid = UserSession.getStoredUserId(con);
				if(Integer.parseInt(uid)>100) {
					b=2;
				} else {
					b=10;
				}
			}
			// Only 9 and 10 are rechecked; a failed marker turns them into 3, while 2 is returned
			// as is. If parseInt throws, b stays 1.
			if(b>7) {
				//验证时间控制
				if(!isLogTimeValid(con))
					b = 3;
			}
			
			Log.e("SharedPref", "b=" + b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public static boolean isLogTimeValid(Context con) {
		boolean isCheckOk;
		try {
			SharedPreferences sharedPreferences = con.getSharedPreferences("djlLtime",
					Context.MODE_PRIVATE);
			// A missing key yields the default "pk", so only a different stored value fails the
			// check.
			String logtime = sharedPreferences.getString("logtime", "pk");
			//等于pk是未修改的状态——即正常状态
			isCheckOk = logtime.equals("pk");
		} catch (Exception e) {
			e.printStackTrace();
			isCheckOk = false;
		}
		return isCheckOk;
	}
}
