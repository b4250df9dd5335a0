/*
 * Sends automatic crash reports through two chained HTTP requests. uploadLogFile posts the current
 * day's log file to the feedback URL. Its callback then calls reportCrash, passing the server's
 * reply as the log path on success, or a placeholder on failure; a reply containing "error" ends
 * the chain instead. reportCrash gathers the stored user id, channel, device description, version
 * string and current game. sendReport URL-encodes all of it and posts it as a form to the report
 * URL. Both requests run asynchronously, and their results are only logged.
 */
package com.ixtazo.app.util.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.util.IpUtil;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import cz.msebera.android.httpclient.Header;

/*
上传用户信息的封装类
 */
public class DataReporter {
    /**
     * Captured once, when the class is initialised, so every report goes to the value
     * ChannelUrls.submitInfoUrl held at that moment.
     */
    private static final String reportUrl = ChannelUrls.submitInfoUrl;


    //使用AsyncHttpClient类上传日志数据
    public static void uploadLogFile(final Context context) {
        String cgiPath = ChannelUrls.feedbackUploadUrl;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // Only today's log is sent: the name is the current local date as yyyy-MM-dd plus .txt. It
        // is appended to AppConfig.logDir with no separator, so logDir must already end with one.
        String filename = simpleDateFormat.format(date) + ".txt";
        String fileCompletePath = AppConfig.logDir + filename;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        File logFile = null;
        try {
            logFile = new File(fileCompletePath);
            // RequestParams.put throws FileNotFoundException when the file does not exist; the
            // exception is only printed, and the post below still goes out without a file part.
            param.put("file", logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The handler runs after this method has returned; context is kept so the chained
        // reportCrash call can read preferences.
        client.post(cgiPath, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String temp = null;
                try {
                    temp = new String(response, "utf-8");
                    Log.e("ee", temp);
                    // Every double quote is removed from the reply; unless the result contains
                    // "error", it becomes the log path field of the report.
                    String result = temp.replace("\"", "");
                    if (result.indexOf("error") != -1) {

                    } else {
                        reportCrash(result, context);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // A failed upload still produces a report, with the fixed text 无 in place of a
                // server path.
                reportCrash("无", context);
            }
        });
    }


    private static void sendReport(String trueName, String userId, String macAddress, String model, String version,
                                   String text, String logpath, String result, String plats, String gameName,
                                   String wtfl, String mob, String wx, String qq,
                                   final Context appContext, final Context checkofflineinContext, final Context context) {
        //编码
        try {
            // Fields are encoded in this order; if one throws, for example URLEncoder on a null
            // value, the catch skips the rest and those fields are sent as passed.
            trueName = URLEncoder.encode(trueName, "utf-8");
            userId = URLEncoder.encode(userId, "utf-8");
            model = URLEncoder.encode(model, "utf-8");
            version = URLEncoder.encode(version, "utf-8");
            text = URLEncoder.encode(text, "utf-8");
            logpath = URLEncoder.encode(logpath, "utf-8");
            result = URLEncoder.encode(result, "utf-8");
            macAddress = URLEncoder.encode(macAddress, "utf-8");
            plats = URLEncoder.encode(plats, "utf-8");
            gameName = URLEncoder.encode(gameName, "utf-8");
            wtfl = URLEncoder.encode(wtfl, "utf-8");
            mob = URLEncoder.encode(mob, "utf-8");
            wx = URLEncoder.encode(wx, "utf-8");
            qq = URLEncoder.encode(qq, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //参数封装
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setCookieStore(new PersistentCookieStore(context));
        RequestParams params = new RequestParams();
        // uid carries the userId argument, which reportCrash fills from the stored user id.
        params.put("uid", userId);
        params.put("uname", trueName);
        params.put("uconf", model);
        params.put("uver", version);
        params.put("unote", text);
        params.put("ufilepath", logpath);
        params.put("ustatues", result);
        params.put("ip", IpUtil.getIp());
        params.put("mac", macAddress);
        params.put("plats", plats);
        params.put("games", gameName);
        params.put("wtfl", wtfl);
        params.put("mob", mob);
        params.put("wx", wx);
        params.put("qq", qq);
        // A fresh Math.random() value in [0,1) is added, so no two report bodies are identical.
        params.put("suiji", Math.random());
        httpClient.post(reportUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, byte[] response) {
                String responseString;
                Log.e("网络请求状态", "success");
                try {
                    responseString = new String(response, "utf-8");
                } catch (Exception ex) {
                    Log.e("exce", ex.toString());
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // response and headers are arrays, so concatenation logs their object identities,
                // not their contents.
                Log.e("网络请求状态：失败：", String.valueOf(statusCode) + "，" + throwable + "，" + response + "，" + headers);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRetry(int progress) {

            }
        });
    }


    //发送崩溃信息
    private static void reportCrash(String logpath, final Context checkofflineinContext) {
        String channel = ChannelUtil.getChannel(checkofflineinContext.getApplicationContext());
        SharedPreferences preferences = checkofflineinContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        MacAddressHelper macAddressHelper = new MacAddressHelper();
        // A user with no int stored under usersid in the userInfo preferences reports as "0".
        String userId = Integer.toString(preferences.getInt("usersid", 0));
        String model = DeviceInfo.getBrand() + "(" + DeviceInfo.getModel() + ")" + "/" + "android" + DeviceInfo
                .getOsVersion();
        // For example, channel c1, config version 3 and data version 7 give Vc1_C.3_V.7.
        String version = "V" + channel
                + "_C." + MyApp.gameRepository.configVersion + "_V." + MyApp.gameRepository.dataVersion;
        // Both lookups need MyApp.currentGameId to name a game in the repository that has a
        // category.
        String plats = MyApp.gameRepository.getGame(MyApp.currentGameId).category.name;
        String gameName = MyApp.gameRepository.getGame(MyApp.currentGameId).name;
        // The note, status and wtfl fields all get the fixed label 自动报错, and the name and contact
        // fields go empty. The caller's context fills all three context slots, the first as its
        // application context.
        sendReport("", userId, macAddressHelper.getMacAddress(), model, version, "自动报错", logpath, "自动报错"
                , plats, gameName, "自动报错", "", "", "", checkofflineinContext.getApplicationContext(),
                checkofflineinContext, checkofflineinContext);
    }
}
