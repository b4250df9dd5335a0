/*
 * Static helpers that move the user between screens, open web links and run background account and
 * usage checks. The link openers share one path: check the text with isValidWebUrl, build an
 * ACTION_VIEW intent (often wrapped in ChannelUrls.REDIRECT_URL with an id and the encoded link),
 * and start it through a browser chooser only if some app resolves it. Logout paths always call
 * SessionUtil.clearLoginState before starting LoginActivity. The "logtime" entry in the "djlLtime"
 * preferences is shared state: checkLoginTime reads it and calls checkLoginStatus when it is over
 * a day old, and that thread calls saveLoginTime on a success reply.
 */
package com.ixtazo.mn.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;


import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.ErrorActivity;
import com.ixtazo.mn.activity.ErrqxActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import okhttp3.Call;
import okhttp3.Response;

public class AppActions {

    /**
     * Decodes the whole stream as UTF-8 and joins the lines with no separator, so line breaks are
     * lost, then trims the ends. On any read error the partly built text is discarded and "" is
     * returned. The stream is left open for the caller.
     */
    public static String readStreamToString(InputStream in) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends the device and result fields as one form-style POST body on a new thread, so callers
     * never block. The Intent is appended through its toString, or as "null" when absent. The
     * reply is only logged, and only on HTTP 200, while every exception is printed and dropped.
     */
    public static void postReport(final int requestCode, final int resultCode, final Intent data, final String desc){
        final String url = ChannelUrls.REPORT_URL;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    String ver = DeviceInfo.getOsVersion();
                    String brands = DeviceInfo.getBrand();
                    String models = DeviceInfo.getModel();
                    int sver = android.os.Build.VERSION.SDK_INT;
                    URL url2 = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.connect();

                    String info ="ver="+ver+"&brands="+brands+"&models="+models+"&sver="+sver+"&code1="+requestCode+"&code2="+resultCode+"&data1="+data+"&data2="+desc;

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    writer.write(info);
                    writer.close();

                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        String text = readStreamToString(in);
                        Log.e("kwwl","result============="+text);
                        Log.e("kwwl","result=============");
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }




    /**
     * Finishing the caller after the start keeps Back from returning to the screen that hit the
     * error.
     */
    public static void redirectToErrorPage(Activity activity) {
        activity.startActivity(new Intent(activity, ErrqxActivity.class));
        activity.finish();
    }


    /**
     * If startActivity throws, the exception is printed and finish is skipped, so the current
     * screen stays open.
     */
    public static void startActivityAndFinish(Activity currentActivity,Class<? extends Activity> targetActivity) {
        try {
            currentActivity.startActivity(new Intent(currentActivity, targetActivity));
            currentActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * State is cleared before LoginActivity starts. The caller is not finished and no new-task
     * flag is set, so callers pass an Activity context.
     */
    public static void logoutToLogin(Context context) {
        SessionUtil.clearLoginState(context);
        Intent intentH = new Intent(context, LoginActivity.class);
        context.startActivity(intentH);
    }

    /**
     * A failed isValidWebUrl check shows a toast and stops. A valid URL that no installed app
     * resolves ends silently, with no toast.
     */
    public static void openUrlInBrowser(Context context, Activity mContext, String url) {
        try {
            if (!isValidWebUrl(context,url)) {
                ToastUtils.showLongToast(context,  "失败：网址异常~");
                return;
            }
            Intent webIntent = new Intent();
            webIntent.setAction("android.intent.action.VIEW");
            webIntent.setData(Uri.parse(url));
            if (webIntent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(Intent.createChooser(webIntent, "请选择浏览器"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same steps as logoutToLogin, followed by a fixed re-login toast.
     */
    public static void handleSessionExpired(Context context, String message) {
        SessionUtil.clearLoginState(context);
        Intent intentH = new Intent(context, LoginActivity.class);
        context.startActivity(intentH);
        ToastUtils.showLongToast(context, "使用数据异常，请重新登录！");
    }

    /**
     * Unlike logoutToLogin, this finishes mContext through startActivityAndFinish, so Back cannot
     * return to the logged-in screen, and the toast shows the caller's message.
     */
    public static void logoutAndShowMessage(Context context, String message, Activity mContext) {
        SessionUtil.clearLoginState(context);
        startActivityAndFinish(mContext,LoginActivity.class);
        ToastUtils.showLongToast(context, message);
    }

    /**
     * A link of "#" means no web address: a qq value other than "#" opens a QQ chat instead, and
     * otherwise a toast is shown. Validation runs on the raw link, but the browser gets
     * REDIRECT_URL with browserTypeInt as id and the link passed through Uri.encode, which escapes
     * its ?, & and = so they stay inside the url parameter. A null link or qq throws inside the
     * try and ends in the cannot-open toast.
     */
    public static void openLinkWithFallback(Context context, String link, String qq, int browserTypeInt) {
        try {
            String mewurl = ChannelUrls.REDIRECT_URL+"?id=" + browserTypeInt + "&url=" + Uri.encode(link);
            if (link.equals("#")) {
                if (!qq.equals("#")) {
                    ContactHelper.openQqChat(context,qq);
                    return;
                }
                ToastUtils.showLongToast(context,  "暂无网址");
            } else {
                if (AppActions.isValidWebUrl(context,link)) {
                    Intent webIntent = new Intent();
                    webIntent.setAction("android.intent.action.VIEW");
                    webIntent.setData(Uri.parse(mewurl));
                    if (webIntent.resolveActivity(context.getPackageManager())!=null){
                        Log.d("","suyan = "+webIntent.resolveActivity(context.getPackageManager()).getClassName());
                        context.startActivity(Intent.createChooser(webIntent, "请选择浏览器"));
                    }else{
                        ToastUtils.showLongToast(context, "网址错误或无浏览器");
                    }
                } else {
                    ToastUtils.showLongToast(context, "网址异常");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLongToast(context, "无法打开该页面");
        }
    }



    /**
     * Opens the URL as given, with no redirect wrapper. An invalid URL returns without any toast,
     * unlike the other openers.
     */
    public static void openUrlOrShowError(Context context, String url, int browserType) {
        try {
            if (AppActions.isValidWebUrl(context,url)) {
                Intent webIntent = new Intent();
                webIntent.setAction("android.intent.action.VIEW");
                webIntent.setData(Uri.parse(url));
                if (webIntent.resolveActivity(context.getPackageManager())!=null){
                    Log.d("","suyan = "+webIntent.resolveActivity(context.getPackageManager()).getClassName());
                    context.startActivity(Intent.createChooser(webIntent, "请选择浏览器"));
                }else{
                    ToastUtils.showLongToast(context, "网址错误或无浏览器");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLongToast(context, "无法打开该页面");
        }
    }



    /**
     * Loading about:blank first clears the previous page before the new one starts. The rec value
     * is appended after a literal ?, so url is expected to carry no query of its own.
     */
    public static void loadRecordedUrl(WebView webView, String url, String records) {
        webView.loadUrl("about:blank");
        String rUrll = url+"?rec=" + records;
        webView.loadUrl(rUrll);
    }




    /**
     * Runs a GET on a new thread with a 5-second connect timeout and gathers the body lines
     * without separators. Any failure, or a non-200 status, leaves the response empty, so neither
     * branch below fires and nothing changes.
     */
    public static void checkLoginStatus(final String urlStr, final Context context) {
        new Thread() {
            @Override
            public void run() {
                URL url = null;
                String response = "";
                try {
                    url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response += line;
                        }
                        reader.close();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The success test comes first, so a reply containing both markers counts as a
                // success and refreshes the stored login time.
                if (response.contains("success")) {
                    AppActions.saveLoginTime(context);
                } else if (response.indexOf("用户不存在") != -1) {
                    ToastUtils.showLongToast(context, "用户数据异常，请重新登录！");
                    SessionUtil.clearLoginState(context);
                    Intent intentH = new Intent();
                    intentH.setClass(context, LoginActivity.class);
                    context.startActivity(intentH);
                }
            }
        }.start();
    }

    /**
     * Sends at most one request per currentDate value, tracked as a boolean keyed by that date in
     * the GameRunInfo preferences. The request URL is the stored currentGameCount string with uid,
     * vbid and appn parameters appended, so that stored value must already be a full URL with its
     * query started.
     */
    public static void reportGameRun(String currentDate, Context context,String gameName) {

        SharedPreferences spiningGameInfo = context.getSharedPreferences("GameRunInfo", 0);
        Boolean alreadyCounted = spiningGameInfo.getBoolean(currentDate, false);

        String uid = UserSession.getUserId(context);
        SharedPreferences userLoginInfo = context.getSharedPreferences("running", 0);
        String doCn = userLoginInfo.getString("currentGameCount","");
        String dataStr = doCn+"&uid="+uid+"&vbid="+context.getString(R.string.verbid)+"&appn="+context.getString(R.string.app_name);

        String uploadUrl = dataStr;
        // The flag is committed before the request is sent and the callback ignores every outcome,
        // so a failed upload is not retried for that date.
        if (!alreadyCounted) {
            SharedPreferences.Editor editor = spiningGameInfo.edit();
            editor.putBoolean(currentDate, true);
            editor.commit();

            OkHttpUtils.get()
                    .url(uploadUrl)
                    .build()
                    .execute(new Callback() {
                        @Override
                        public void onError(Call arg0, Exception arg1, int arg2) {
                        }

                        @Override
                        public void onResponse(Object arg0, int arg1) {
                        }

                        @Override
                        public Object parseNetworkResponse(Response arg0, int arg1) {
                            return null;
                        }
                    });
        }

    }


    /**
     * Same as startActivityAndFinish, but the current screen stays open.
     */
    public static void startActivityQuietly(Activity currentActivity, Class<? extends Activity> targetActivity) {
        try {
            currentActivity.startActivity(new Intent(currentActivity, targetActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the stored logtime with now in days and triggers a server check when more than one
     * day has passed: 1.5 days triggers it, 0.8 does not. On first run the default "0" fails to
     * parse, so daysBetween treats it as epoch 0 and returns tens of thousands of days, and the
     * check runs.
     */
    public static void checkLoginTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("djlLtime", 0);
        String logTime = sharedPreferences.getString("logtime", "0");
        double daysSinceLogin = DateUtil.daysBetween(logTime, DateUtil.currentDateTime());
        if (logTime == null || logTime == "" || daysSinceLogin > 1) {
            String userId = UserSession.getUserId(context);
            String loginUrl = ChannelUrls.LOGIN_CHECK_URL+ "?usersid=" + userId;
            checkLoginStatus(loginUrl, context);
        }
        System.out.println("UserLoginTime=" + logTime + "，DayUtil.getalldate()=" + DateUtil.currentDateTime() + "，dday=" + daysSinceLogin);
    }


    /**
     * Same redirect-wrapped flow as openLinkWithFallback with id as the id parameter, but a "#"
     * url only shows the no-address toast.
     */
    public static void openUrlWithId(Context context, String url, int id) {
        try {
            String urlWithId = ChannelUrls.REDIRECT_URL + "?id=" + id + "&url=" + Uri.encode(url);
            if (url.equals("#")) {
                ToastUtils.showLongToast(context, "暂无网址");
                return;
            }
            if (AppActions.isValidWebUrl(context,url)) {
                Intent webIntent = new Intent();
                webIntent.setAction("android.intent.action.VIEW");
                webIntent.setData(Uri.parse(urlWithId));
                if (webIntent.resolveActivity(context.getPackageManager()) != null) {
                    Log.d("", "suyan = " + webIntent.resolveActivity(context.getPackageManager()).getClassName());
                    context.startActivity(Intent.createChooser(webIntent, "请选择浏览器"));
                } else {
                    ToastUtils.showLongToast(context, "网址错误或无浏览器");
                }
            } else {
                ToastUtils.showLongToast(context, "网址异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLongToast(context, "无法打开该页面");
        }
    }

    public static void openUrlFullWithFallback(Context context, String link, String qq, int id) {
        try {
            // The extra t=ful parameter is the only difference from openLinkWithFallback's
            // redirect URL; the "#" handling is the same.
            String urlWithId = ChannelUrls.REDIRECT_URL + "?id=" + id + "&url=" + Uri.encode(link)+"&t=ful";
            if (link.equals("#")) {
                if (!qq.equals("#")) {
                    ContactHelper.openQqChat(context,qq);
                    return;
                }
                ToastUtils.showLongToast(context, "暂无网址");
                return;
            }
            if (isValidWebUrl(context,link)) {
                Intent webIntent = new Intent();
                webIntent.setAction("android.intent.action.VIEW");
                webIntent.setData(Uri.parse(urlWithId));
                if (webIntent.resolveActivity(context.getPackageManager()) != null) {
                    Log.d("", "suyan = " + webIntent.resolveActivity(context.getPackageManager()).getClassName());
                    context.startActivity(Intent.createChooser(webIntent, "请选择浏览器"));
                } else {
                    ToastUtils.showLongToast(context, "网址错误或无浏览器");
                }
            } else {
                ToastUtils.showLongToast(context, "网址异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLongToast(context, "无法打开该页面");
        }
    }


    /**
     * Null or empty text fails. Otherwise the whole string must match Patterns.WEB_URL, which also
     * accepts a bare host without a scheme.
     */
    public static boolean isValidWebUrl(Context context,String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!Patterns.WEB_URL.matcher(url.toString()).matches()) {
            return false;
        }
        return true;
    }


    /**
     * Writes the current time in the yyyy-MM-dd HH:mm:ss form that DateUtil.daysBetween parses,
     * which checkLoginTime relies on. commit writes synchronously.
     */
    public static void saveLoginTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("djlLtime", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentTime = dateFormat.format(date);
        editor.putString("logtime", currentTime);
        editor.commit();
    }

    /**
     * The message travels to ErrorActivity in the tips extra. No new-task flag is set, so context
     * should be an Activity.
     */
    public static void showErrorPage(Context context, String errorMessage) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("tips", errorMessage);
        context.startActivity(intent);
    }

    /**
     * Stops all services through ServiceStopper2 before opening ErrorActivity, and sets
     * FLAG_ACTIVITY_NEW_TASK so the start also works from a non-Activity context.
     */
    public static void showCardExpired(Context context) {
        ToastUtils.showLongToast(context, "记牌器超过使用期限1！");
        Log.e("dd", "记牌器超过使用期限1");
        ServiceStopper2.stopAllServices(context);
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tips", "记牌器超过使用期限！请先购买使用时长！\n");
        context.startActivity(intent);
    }

    /**
     * Does nothing unless AppConfig.isChargeEnabled. Otherwise the deadline string must be longer
     * than one character and strictly later than the current time. An equal time, an unparsable
     * deadline or a null one all count as expired and call showCardExpired. Any exception opens
     * ErrorActivity with a fixed error tip instead.
     */
    public static void checkCardExpiry(Context context, String expiryDate) {
        try {
            if (!AppConfig.isChargeEnabled()) {
                return;
            }
            boolean isOk = false;
            if ("0".equals("1")) {
                if (expiryDate != null
                        && expiryDate.length() > 1
                        && DateUtil.isEarlierThan(DateUtil.currentDateTime(), expiryDate)) {
                    isOk = true;
                }
            } else if ("1".equals("1")) {
                if (MyApp.x1Value != null
                        && MyApp.x1Value.length() > 1
                        && DateUtil.isEarlierThan(DateUtil.currentDateTime(), MyApp.x1Value)) {
                    isOk = true;
                }
            } else {
                isOk = true;
            }
            if (!isOk) {
                showCardExpired(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(context, ErrorActivity.class);
            intent.putExtra("tips", "记牌器异常CK01！");
            context.startActivity(intent);
        }
    }




}
