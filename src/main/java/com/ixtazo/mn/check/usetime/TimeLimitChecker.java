/*
 * Syncs and inspects the current user's usage-time record. fetchTimeInfo posts the uid to the
 * server and hands the XML reply to UsageSyncer, which stores it in the local AppUseTimeDao table.
 * isTimeValid and isOverdue then read the stored outTime or upTime and measure the minutes between
 * it and the current time with DateUtil.minutesBetween. isTimeValid also writes the stored time
 * and its result into MyApp's static fields for other code to read.
 */
package com.ixtazo.mn.check.usetime;

import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelConfig;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.usetime.AppUseTimeBean;
import com.ixtazo.mn.usetime.AppUseTimeDao;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.data.StreamUtils;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TimeLimitChecker {

	private Context context;
	private String userId;
	/**
	 * The constructor replaces this with a stored URL when ChannelConfig.isValid rejects the
	 * ChannelUrls value.
	 */
	private String apiUrl = ChannelUrls.gameGetTimeUrl;
	/**
	 * Once a fetch sets this to true, it stays true for the life of this instance.
	 */
	private boolean success = false;

	public TimeLimitChecker(Context context) {
		this.context = context;
		// The user id is read once here, so a session change after construction is not seen by
		// this instance.
		this.userId = UserSession.getUserId(context);

		if (!ChannelConfig.isValid(apiUrl)) {
			apiUrl = ChannelConfig.loadUrl(apiUrl, "gameGetTime_url", context);
		}
	}

	public boolean isRegistered() {
		AppUseTimeDao appUseTimeDao = new AppUseTimeDao(context);
		boolean userExists = appUseTimeDao.exists(userId);
		appUseTimeDao.close();
		return userExists;
	}

	public boolean isTimeValid() {
		// An unregistered user yields "0", and what minutesBetween makes of that depends on
		// DateUtil.
		String upTimeStr = getRemainingTime();
		String upCurryTime = DateUtil.currentDateTime();
		double timeOut = DateUtil.minutesBetween(upTimeStr, upCurryTime);
		MyApp.x1Value = upTimeStr;
		// The threshold is 0.1 minutes, which is six seconds.
		boolean flagW = timeOut > 0.1;
		MyApp.isExpired = flagW;
		Log.e("时长过期", "当前时间=" + DateUtil.currentDateTime());
		return flagW;
	}

	public String getRemainingTime() {
		if (isRegistered()) {
			AppUseTimeDao appUseTimeDao = new AppUseTimeDao(context);
			AppUseTimeBean appUseTimeBean = appUseTimeDao.queryByUserId(userId);
			String upTime = appUseTimeBean.getOutTime();
			appUseTimeDao.close();
			return upTime;
		}
		return "0";
	}

	public boolean isOverdue() {
		String upTimeStr = getExpireTime();
		String upCurryTime = DateUtil.currentDateTime();
		double timeOut = DateUtil.minutesBetween(upTimeStr, upCurryTime);
		// Here the threshold is 15 minutes between the stored upTime and now.
		return timeOut > 15;
	}

	public String getExpireTime() {
		if (isRegistered()) {
			AppUseTimeDao appUseTimeDao = new AppUseTimeDao(context);
			AppUseTimeBean appUseTimeBean = appUseTimeDao.queryByUserId(userId);
			String upTime = appUseTimeBean.getUpTime();
			appUseTimeDao.close();
			return upTime;
		}
		return "0";
	}

	public boolean fetchTimeInfo() {
		String str = "uid=" + userId;
		try {
			URL connectUrl = null;
			HttpURLConnection connection = null;

			connectUrl = new URL(apiUrl);
			connection = (HttpURLConnection) connectUrl.openConnection();
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			OutputStream out = connection.getOutputStream();
			DataOutputStream wr = new DataOutputStream(out);
			wr.writeBytes(str);
			wr.flush();
			wr.close();
			String receiveStr = StreamUtils.readStream(connection.getInputStream());
			Log.e("接收时长", "");

			// On an error reply, handleSessionExpired is called with a re-login message, and
			// success is left unchanged.
			if (receiveStr.toString().contains("error") == false) {
				// parseUsageXml catches its own exceptions, so success becomes true even when the
				// reply could not be parsed or stored.
				new UsageSyncer(context).parseUsageXml(receiveStr, context);
				success = true;
			} else {
				AppActions.handleSessionExpired(context, "获取数据出错，请重新登录！");
			}

			if (connection != null) {
				connection.disconnect();
			}

		} catch (Exception e) {
			// A network or I/O failure leaves success at its previous value for this instance.
			e.printStackTrace();
		}
		return success;
	}
}
