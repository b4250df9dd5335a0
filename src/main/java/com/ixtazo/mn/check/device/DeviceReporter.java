/*
 * Sends the user id and device details (brand, model, OS version, Android id) as a form POST to
 * the device-check URL. Success is judged only by the reply text. The request runs on the calling
 * thread and blocks for up to the 8-second connect and read timeouts.
 */
package com.ixtazo.mn.check.device;

import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.data.StreamUtils;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.ixtazo.mn.util.dtools.ToastUtils;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceReporter {

	public Context context;

	public DeviceReporter(Context context) {
		this.context = context;
	}

	public boolean reportDevice() {

		String uid = "uid=" + UserSession.getUserId(context);
		String brands = "brands=" + DeviceInfo.getBrand();
		String models = "models=" + DeviceInfo.getModel();
		String andnum = "andnum=" + DeviceInfo.getOsVersion();
		String andid = "andid=" + DeviceInfo.getAndroidId(context);
		String apiUrl = ChannelUrls.deviceCheckUrl;

		boolean success = false;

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
			// Values are joined without URL encoding, e.g.
			// "uid=7&brands=X&models=Y&andnum=9&andid=abc". writeBytes keeps only the low byte of
			// each char, so the values are expected to be plain ASCII.
			String str = uid + "&" + brands + "&" + models + "&" + andnum + "&" + andid;
			OutputStream out = connection.getOutputStream();
			DataOutputStream wr = new DataOutputStream(out);
			wr.writeBytes(str);
			wr.flush();
			wr.close();
			String reString = StreamUtils.readStream(connection.getInputStream());
			Log.e("接收设备检测", reString + "");
			// Any reply that does not contain "error" anywhere counts as success. Otherwise the
			// text after the first colon is shown as a long toast.
			if (reString.indexOf("error")==-1) {
				success = true;
			} else {
				// the server answers "error:<message>"
				String[] strSplit = reString.split(":");
				ToastUtils.showLongToast(context, strSplit[1]+"");
			}

			if (connection != null) {
				connection.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

}
