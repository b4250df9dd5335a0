/*
 * Tracks the app's activities in one static list so they can be closed together: registerActivity
 * drops entries already finishing before adding the new one, and exitApp asks each listed activity
 * to finish, then ends the process.
 */
package com.ixtazo.mn.core2;

import android.app.Activity;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 将所有Activity放到List中，通过循环遍历，finish()所有Activity，然后杀死进程。
 * 
 */
public class AppManager {
	
	
	public static String baseDir = "/jpq";
	public static String commonDir = "/jpq/common";
	public static String imageDir = "/jpq/image";

	/**
	 * Static; finished activities are dropped from it when a new activity is registered.
	 */
	public static List<Activity> activities = new LinkedList<Activity>();

	/**
	 * 退出所有的activity
	 */
	public static void exitApp() {
		for (Activity activity : activities) {
			Log.e("exit", activity.getLocalClassName());
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * 注册activity
	 */
	public static void registerActivity(Activity newActivity) {
		// Pruning goes through the iterator's remove, because removing from the list inside a
		// for-each loop would throw ConcurrentModificationException.
		Iterator<Activity> it = activities.iterator();
		while (it.hasNext()) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(newActivity);
	}
}
