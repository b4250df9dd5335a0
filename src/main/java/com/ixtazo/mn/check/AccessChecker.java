/*
 * Static entry points that each build a one-shot checker and run its blocking network or lookup
 * call, passing its boolean result straight back to the caller.
 */
package com.ixtazo.mn.check;

import android.content.Context;

import com.ixtazo.mn.check.device.DeviceReporter;
import com.ixtazo.mn.check.usetime.TimeLimitChecker;
import com.ixtazo.mn.prefs.user.UserManager;

public class AccessChecker {

	public static boolean checkTimeLimit(Context context) {
		return new TimeLimitChecker(context).fetchTimeInfo();
	}

	public static boolean checkCoins(Context context) {
		return new UserManager(context).fetchBalance();
	}

	public static boolean checkDevice(Context context) {
		return new DeviceReporter(context).reportDevice();
	}
}
