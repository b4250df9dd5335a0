package com.ixtazo.app.util.net;

import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.util.device.DeviceInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/*
状态上报：平台搜索词（cn_seach_url），分辨率与实际显示大小不一致（cn_fbl_url）
 */
public class StatusReporter {

    public static void sendStatusReport(Context context, String name, int searchType) {
        String uid = String.valueOf(context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("usersid", 0));
        try {
            name = URLEncoder.encode(name, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(ChannelUrls.cnSeachUrl, "uid=" + uid + "&name=" + name + "&type=" + searchType);
    }

    public static void sendResultReport(Context context, String size1, String size2) {
        String uid = String.valueOf(context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("usersid", 0));
        post(ChannelUrls.cnFblUrl, "uid=" + uid + "&size1=" + size1 + "&size2=" + size2
                + "&brands=" + DeviceInfo.getBrand() + "&models=" + DeviceInfo.getModel());
    }

    private static void post(final String url, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("utf-8"));
                    out.close();
                    Log.e("status", url + "，" + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
