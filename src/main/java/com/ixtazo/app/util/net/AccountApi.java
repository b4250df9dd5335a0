/*
 * Sends account, login and coin requests to endpoints taken from ChannelUrls with AsyncHttpClient,
 * then turns the plain-text replies into stored preferences, MyApp statics and screen changes.
 * Every public method has the same shape: show a ProgressDialog on activityContext, URL-encode the
 * text inputs, build RequestParams, post, and in the response handler treat any reply that
 * contains "error" as a failure whose message is the text after the first colon. Successful logins
 * go through saveLoginData, which parses the XML reply and may start postFormAsync on its own
 * thread. Flows that leave for another screen start it first and then call d(), which finishes the
 * activities registered in AppManager.
 */
package com.ixtazo.app.util.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.data.StreamUtils;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.update.ConfigPrefs;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.IpUtil;
import com.ixtazo.mn.util.SessionUtil;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.ixtazo.mn.util.device.StorageState;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.DesCipher;
import com.ixtazo.mn.util.log.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import cz.msebera.android.httpclient.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each public method takes three contexts with separate jobs: activityContext only hosts the
 * ProgressDialog or error dialog, context only backs the PersistentCookieStore, and thisContext
 * receives preference writes, toasts and startActivity calls, which is why every launch that uses
 * it adds FLAG_ACTIVITY_NEW_TASK. All methods are static and keep no state of their own between
 * calls; shared state lives in SharedPreferences, the cookie store and MyApp fields.
 */
public class AccountApi {

    /**
     * The endpoint constants are copied from ChannelUrls once, when this class is initialised, so
     * later changes to those fields are not seen by the methods below.
     */
    private static final String loginUrl = ChannelUrls.loginUrl;//登录
    private static final String wechatLoginUrl = ChannelUrls.wechatLoginUrl;
    private static final String registerUrl = ChannelUrls.registerUrl;
    /**
     * sendVerifyCode posts to this URL when rule is 0 and to sendCodeUrl1 when rule is 1.
     */
    private static final String sendCodeUrl0 = ChannelUrls.sendCodeUrl0;

    private static final String sendCodeUrl1 = ChannelUrls.sendCodeUrl1;
    private static final String resetPasswordUrl = ChannelUrls.resetPasswordUrl;
    private static final String submitInfoUrl = ChannelUrls.submitInfoUrl;
    /**
     * Both submitCoinExchange and submitCoinExchangeAlt post to this same endpoint and differ only
     * in the fields they send.
     */
    private static final String coinExchangeUrl = ChannelUrls.coinExchangeUrl;
    private static final String extraUrl = ChannelUrls.extraUrl;

    /**
     * Posts a coin exchange and, on success, lowers the locally stored coin balance, waits two
     * seconds, then opens HomeActivity and finishes the registered activities. The parameters map
     * to form fields: pid is platid, kid is gameid, levels is level, gnm is gamename, kill is
     * discord, lisc is balance, coins is money, bappercent is org_day, duandai is zs_day, ordayd
     * is pay_coin, and ips is sent as mac.
     */
    public static void submitCoinExchange(final int pid, final int kid, int uid, String ips,
                                          final int levels, String gnm, final int kill, final int lisc,
                                          final int coins, final int bappercent, final int duandai,
                                          final int ordayd, final Context thisContext, final Context activityContext, Context context) {

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("发送");
        dialog.setMessage("正在加载中，请稍等......");
        // The dialog can be cancelled by the user, but cancelling does not stop the request; the
        // handler still calls setMessage and dismiss on it when the reply arrives.
        dialog.setCancelable(true);
        dialog.onStart();
        dialog.show();

        // URLEncoder throws NullPointerException on a null argument; the catch only prints it, so
        // if gnm is null, ips stays unencoded. RequestParams form-encodes values again when
        // posting, so after the server decodes the form it still sees percent escapes from this
        // step.
        try {
            gnm = URLEncoder.encode(gnm, "utf-8");
            ips = URLEncoder.encode(ips, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // PersistentCookieStore keeps cookies in the app's SharedPreferences, so a session cookie
        // set by the login endpoint is sent again here and by the other methods that install the
        // store.
        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("platid", pid);
        params.put("gameid", kid);
        params.put("uid", uid);
        params.put("level", levels);
        params.put("gamename", gnm);
        params.put("discord", kill);
        params.put("balance", lisc);
        params.put("money", coins);
        params.put("org_day", bappercent);
        params.put("zs_day", duandai);
        params.put("pay_coin", ordayd);
        params.put("ip", IpUtil.getIp());//IP地址
        params.put("mac", ips);
        // A new random double goes into every request, so no two request bodies are identical even
        // when all the other fields repeat.
        params.put("suiji", Math.random());

        // The log line lists the fields being sent, including uid and balance, under the
        // "coin_url" tag.
        Log.e("coin_url", coinExchangeUrl + "，uid=" + uid + "，platid=" + pid + "，gameid=" + kid + "，level=" + levels + "，balance=" + lisc + "，discord=" + kill + "，money=" + coins + "，org_day=" + bappercent + "，zs_day=" + duandai);
        // AsyncHttpResponseHandler delivers its callbacks through the Looper of the thread that
        // created it, normally the UI thread here, which is why the dialog and toasts can be
        // touched directly inside them.
        client.post(coinExchangeUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "utf-8");
                    // The server signals failure in the body, not the HTTP status: any reply
                    // containing "error" anywhere, even inside a longer word, takes the else
                    // branch.
                    if (result.indexOf("error") == -1) {
                        dialog.setMessage("提交成功......");
                        SharedPreferences.Editor editor = thisContext.getSharedPreferences("userInfo", 0).edit();
                        // The new balance is computed here rather than read from the server: with
                        // lisc 500 and coins 120 the stored "userscoin" becomes 380. commit writes
                        // synchronously before needUserRefresh is raised.
                        editor.putInt("userscoin", lisc - coins);
                        editor.commit();
                        // Raising this static flag tells other screens that read it that the
                        // cached user data is stale.
                        MyApp.needUserRefresh = true;
                        // The success text stays visible for 2000 ms before the dialog closes and
                        // the screen changes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Records the current date and time through UpdatePrefs as the
                                // time of the last exchange.
                                UpdatePrefs.setExdat(DateUtil.currentDateTime(), thisContext);
                                Intent intent = new Intent();
                                intent.setClass(thisContext, HomeActivity.class);
                                // The "zfpay" extra with this value is passed on to HomeActivity;
                                // HomeActivity decides what it means.
                                intent.putExtra("zfpay", "10102");
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                thisContext.startActivity(intent);
                                // d() runs only after startActivity, so the new HomeActivity is
                                // already on its way when the old activities are finished.
                                d();
                            }
                        }, 2000);
                    } else {
                        // For a reply such as "error:balance too low", keys[1] is "balance too
                        // low". A reply with no colon makes keys[1] throw
                        // ArrayIndexOutOfBoundsException, which the catch below turns into the
                        // generic failure toast.
                        String[] keys = result.split(":");
                        // Waits one second on the callback thread before closing the dialog and
                        // showing the server's message.
                        Thread.sleep(1000);
                        dialog.dismiss();
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                    }
                } catch (Exception e) {
                    Log.e("exce", e.toString());
                    ToastUtils.showLongToast(thisContext, "提交失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // onFailure covers transport errors and non-success HTTP statuses; the message
                // stays on screen for 2500 ms and no local state is changed.
                dialog.setMessage("提交失败，您的网络出现故障.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 2500);
                Log.e("网络请求状态：失败：", String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    /**
     * Same flow as submitCoinExchange, including the local balance update and the move to
     * HomeActivity. It sends bappercent as orgexchange and duandai as realexchange instead of
     * org_day and zs_day, has no pay_coin field, and writes no request log line.
     */
    public static void submitCoinExchangeAlt(int pid, int kid, int uid, String ips,
                                             int levels, String gnm, int kill, int lisc,
                                             int coins, int bappercent, int duandai,
                                             Context thisContext, final Context activityContext, Context context) {

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("发送");
        dialog.setMessage("正在加载中，请稍等......");
        dialog.setCancelable(true);
        dialog.onStart();
        dialog.show();

        try {
            gnm = URLEncoder.encode(gnm, "utf-8");
            ips = URLEncoder.encode(ips, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("platid", pid);
        params.put("gameid", kid);
        params.put("uid", uid);
        params.put("level", levels);
        params.put("gamename", gnm);
        params.put("discord", kill);
        params.put("balance", lisc);
        params.put("money", coins);
        params.put("orgexchange", bappercent);
        params.put("realexchange", duandai);
        params.put("ip", IpUtil.getIp());//IP地址
        params.put("mac", ips);
        params.put("suiji", Math.random());

        client.post(coinExchangeUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        dialog.setMessage("提交成功......");
                        SharedPreferences.Editor editor = thisContext.getSharedPreferences("userInfo", 0).edit();
                        // Same derived balance as in submitCoinExchange: balance 500 minus money
                        // 120 stores 380.
                        editor.putInt("userscoin", lisc - coins);
                        editor.commit();
                        MyApp.needUserRefresh = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                UpdatePrefs.setExdat(DateUtil.currentDateTime(), thisContext);
                                Intent intent = new Intent();
                                intent.setClass(thisContext, HomeActivity.class);
                                intent.putExtra("zfpay", "10102");
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                thisContext.startActivity(intent);
                                d();
                            }
                        }, 2000);
                    } else {
                        String[] keys = result.split(":");
                        Thread.sleep(1000);
                        dialog.dismiss();
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                    }
                } catch (Exception e) {
                    Log.e("exce", e.toString());
                    ToastUtils.showLongToast(thisContext, "提交失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("提交失败，您的网络出现故障.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 2500);
                Log.e("网络请求状态：失败：", String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    /**
     * Requests a verification code for phone. rule is sent as "statu" and also chooses the
     * endpoint; on success the phone and the whole reply body are saved under "codeInfo" for later
     * comparison by other screens.
     */
    public static void sendVerifyCode(String phone, String mac, final int rule, final Context thisContext, final Context activityContext, Context context) {

        try {
            phone = URLEncoder.encode(phone, "utf-8");
            mac = URLEncoder.encode(mac, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The copy is taken after encoding, so "code_pho" stores the URL-encoded phone: for
        // example "+86 138" is stored as "%2B86+138".
        final String thisPhone = phone;
        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("提示");
        dialog.setMessage("正在发送验证码");
        dialog.onStart();
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("name", phone);
        params.put("statu", rule);
        params.put("mac", mac);
        params.put("suiji", Math.random());
        String baseUrl = "";
        // Only rules 0 and 1 pick an endpoint; any other value posts to the initial baseUrl.
        if (rule == 0) {
            baseUrl = sendCodeUrl0;
        } else if (rule == 1) {
            baseUrl = sendCodeUrl1;
        }

        client.post(baseUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                // Unlike the login flows, the dialog closes as soon as any reply arrives, before
                // the body is inspected.
                dialog.dismiss();
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        // 请求成功
                        SharedPreferences.Editor editor = thisContext
                                .getSharedPreferences("codeInfo", Context.MODE_PRIVATE)
                                .edit();
                        editor.putString("code_pho", thisPhone);
                        // The entire success body is stored as "code_num", not a parsed field, so
                        // whatever the endpoint returns on success becomes the stored value.
                        editor.putString("code_num", result);
                        editor.commit();

                        ToastUtils.showLongToast(thisContext, "正在发送验证码，请注意查收");
                    } else {
                        String[] keys = result.split(":");
                        // A server-side refusal is shown in a modal dialog on activityContext
                        // instead of a toast, so the user must confirm it.
                        DialogUtil.showDialog(activityContext, "提示", keys[1], "确定");
                    }
                } catch (Exception e) {
                    Log.e("err_checkcode", e.toString());
                    ToastUtils.showLongToast(thisContext, "验证码发送失败！请联系客服！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.dismiss();
                Log.e("err", String.valueOf(statusCode));
                // A status of 0 carries no HTTP response code, as on a connection failure, so it
                // gets the network message; any real status gets the general one.
                if (statusCode == 0) {
                    ToastUtils.showLongToast(thisContext, "网络异常，验证码发送失败！");
                } else {
                    ToastUtils.showLongToast(thisContext, "验证码发送失败！");
                }
            }
        });
    }

    /**
     * Posts an already encoded form body on a new plain thread and, when the reply does not
     * contain "error", hands it to UserManager.saveUserInfo. It returns immediately; the caller
     * gets no result or callback, and nothing waits for the thread.
     */
    private static void postFormAsync(final String formUrl, final String thisParams, final Context thisContext) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL mURL = new URL(formUrl);
                    conn = (HttpURLConnection) mURL.openConnection();
                    // The Content-Type must match the body: thisParams is written as-is, so the
                    // caller must pass a form-encoded string such as "userid=42".
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Connecting and reading each have their own 8000 ms limit, so a slow server
                    // can hold the thread for up to about 16 seconds before the catch is reached.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    // DataOutputStream.writeBytes keeps only the low byte of each char, so the
                    // body must be ASCII; the only caller sends "userid=" followed by digits.
                    dos.writeBytes(thisParams);
                    dos.flush();
                    dos.close();

                    InputStream is = conn.getInputStream();
                    // The whole reply is read into one string before the same "error" substring
                    // test used by the async handlers.
                    String jsonStr = StreamUtils.readStream(is);
                    if (jsonStr.indexOf("error") == -1) {
                        UserManager manager = new UserManager(thisContext);
                        manager.saveUserInfo(jsonStr, thisContext);
                    } else {
                        ToastUtils.showLongToast(thisContext, "访问出错！");
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Logs in with a name and password plus device details; on success saveLoginData stores the
     * session and, after two seconds, HomeActivity opens and the registered activities are
     * finished. A refused login shows the server's reason in the dialog for five seconds; a
     * network failure leaves the dialog up for ten.
     */
    public static void loginAccount(String name, String password, String mac,
                                    final Context thisContext, final Context activityContext, Context context) {
        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("登录");
        dialog.setMessage("正在加载中，请稍等......");
        dialog.setCancelable(true);
        dialog.onStart();
        dialog.show();

        // The raw name is kept before encoding so saveLoginData receives it unchanged; the encoded
        // copy is only for the request.
        final String loginName = name;
        try {
            name = URLEncoder.encode(name, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
            mac = URLEncoder.encode(mac, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("passw", password);
        params.put("mac", mac);
        params.put("suiji", Math.random());
        // Brand, model, OS version and Android ID are sent with every login.
        params.put("brands", DeviceInfo.getBrand());
        params.put("models", DeviceInfo.getModel());
        params.put("andnum", DeviceInfo.getOsVersion());
        params.put("andid", DeviceInfo.getAndroidId(thisContext));
        // The 5000 ms timeout applies to this client only; redirects are not followed, so any
        // redirect reply from the login endpoint goes to the handler unchanged.
        client.setTimeout(5000);
        client.setEnableRedirects(false);
        client.post(loginUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                Log.e("网络请求状态", "sucs");
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        // saveLoginData runs before the success text is set; if it throws, for
                        // example on a missing or non-numeric field, the catch shows the failure
                        // toast and HomeActivity is not started.
                        saveLoginData(result, thisContext, loginName);
                        dialog.setMessage("登录成功，请稍等......");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(thisContext, HomeActivity.class);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                thisContext.startActivity(intent);
                                d();
                            }
                        }, 2000);
                    } else {
                        // Given "error:wrong password", keys[1] is "wrong password" and is
                        // appended to the dialog text; a reply with no colon falls through to the
                        // failure toast.
                        String[] keys = result.split(":");
                        dialog.setMessage("登录失败" + keys[1]);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 5000);
                    }
                } catch (Exception e) {
                    ToastUtils.showLongToast(thisContext, "登录失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The network failure text stays visible for 10 seconds before the dialog closes.
                dialog.setMessage("登录失败，网络故障……\n请尝试重启手机或联系客服！");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 10000);
                // The error report and error page are reached only when loginUrl has no
                // characters; for any non-empty URL the dialog text is the only feedback.
                if (loginUrl.length() <= 0) {
                    ErrorReporter.report(thisContext, "Login-" + error.toString());
                    AppActions.showErrorPage(thisContext, "登录失败，请尝试重启手机！");
                }
            }
        });
    }

    /**
     * Resets the password for name using the verification code; on success LoginActivity opens so
     * the user can sign in with the new password. Server refusals are shown as a toast and written
     * to Logger with the full reply.
     */
    public static void resetPassword(String name, String password, String code,
                                     String mac, final Context thisContext, final Context activityContext, Context context) {

        try {
            name = URLEncoder.encode(name, "utf-8");

            password = URLEncoder.encode(password, "utf-8");

            code = URLEncoder.encode(code, "utf-8");

            mac = URLEncoder.encode(mac, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This dialog is not marked cancelable, unlike the login and exchange dialogs.
        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("提示");
        dialog.setMessage("请耐心等待");
        dialog.onStart();
        dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("login_name", name);
        params.put("password", password);
        params.put("videfy", code);
        params.put("mac", mac);
        params.put("suiji", Math.random());

        client.post(resetPasswordUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                // The dialog closes as soon as a reply arrives, before the body is checked.
                dialog.dismiss();
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        ToastUtils.showLongToast(thisContext, "重置密码成功！");
                        Intent intent = new Intent();
                        intent.setClass(thisContext, LoginActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(intent);
                    } else {
                        String[] keys = result.split(":");
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                        Logger.writeLog("重置密码失败::" + result);
                    }
                } catch (Exception e) {
                    Log.e("exce", e.toString());
                    ToastUtils.showLongToast(thisContext, "重置密码失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("网络故障...请重试");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1500);
                // Logger.writeLog keeps the status and error for network failures, while
                // success-path refusals are logged in the else branch above.
                Logger.writeLog("重置密码失败！" + String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    /**
     * Registers a new account with name, password and SMS code, optionally linking a WeChat
     * account, unionid and sponsor. On success it opens LoginActivity rather than logging in
     * directly, so no session data is stored by this method.
     */
    public static void registerAccount(String name, String password, String phoneCode, String wxAccount, String wxUnionid,
                                       String sponsorId, String mac, final Context thisContext, final Context activityContext, Context context) {
        // Only name, password, phoneCode and mac are encoded here; wxAccount, wxUnionid and
        // sponsorId are posted exactly as given.
        try {
            name = URLEncoder.encode(name, "utf-8");

            password = URLEncoder.encode(password, "utf-8");

            phoneCode = URLEncoder.encode(phoneCode, "utf-8");

            mac = URLEncoder.encode(mac, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("正在注册");
        dialog.setMessage("请耐心等待");
        dialog.onStart();
        dialog.show();

        // Device identifiers are read once on the calling thread and sent with the registration.
        final String vcode = DeviceInfo.getDeviceUuid(thisContext);
        final String aid = DeviceInfo.getAndroidId(thisContext);
        final String models = DeviceInfo.getModel();//设备型号
        // inpt is 1 by default and becomes 2 when StorageState.isLogTimeValid returns true.
        boolean usedBySeven = StorageState.isLogTimeValid(thisContext);
        int so = 1;
        if (usedBySeven) {
            so = 2;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams requestParams = new RequestParams();
        requestParams.put("name", name);
        requestParams.put("password", password);
        requestParams.put("videfy", phoneCode);
        requestParams.put("wx_account", wxAccount);
        requestParams.put("unionid", wxUnionid);
        requestParams.put("sponsorid", sponsorId);
        requestParams.put("mac", mac);
        requestParams.put("suiji", Math.random());
        requestParams.put("vcode", vcode);
        requestParams.put("aid", aid);
        requestParams.put("models", models);
        requestParams.put("inpt", so);

        // RequestParams keeps one value per key, so this second put of "inpt" replaces the first
        // with the same value.
        requestParams.put("inpt", so);
        // "appstore" is always sent with an empty value.
        requestParams.put("appstore", "");

        client.post(registerUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                dialog.dismiss();
                try {
                    String result = new String(responseBody, "utf-8");
                    // Success means only that the body lacks "error"; the reply itself is not
                    // stored or parsed.
                    if (result.indexOf("error") == -1) {
                        ToastUtils.showLongToast(thisContext, "注册成功！");
                        Intent intent = new Intent();
                        intent.setClass(thisContext, LoginActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(intent);
                    } else {
                        String[] keys = result.split(":");
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                        Logger.writeLog("注册失败:" + result);
                    }
                } catch (Exception e) {
                    ToastUtils.showLongToast(thisContext, "注册失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("网络故障...请重试");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1500);
                Logger.writeLog("注册失败！" + String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });

    }

    /**
     * Logs in with a WeChat profile instead of a password and, on success, stores the session
     * through saveLoginData and opens HomeActivity after 1.5 s. A refusal or a network failure
     * sends the user back to LoginActivity and finishes the registered activities. No cookie store
     * is installed on this client, so stored cookies are neither sent nor updated.
     */
    public static void wechatLogin(String forward, String wechatId, String name, String sex,
                                   String province, String city, String country,
                                   String headImgUrl, String unionid, final Context thisContext, final Context activityContext) {

        // The enc copies are encoded below while name itself stays raw, because the raw name is
        // passed to saveLoginData when the reply arrives.
        String encNickname = name;
        String encSex = sex;
        String encProvince = province;
        String encCity = city;
        String encCountry = country;
        String encHeadImgUrl = headImgUrl;
        String encUnionid = unionid;

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("微信登录");
        dialog.setMessage("请耐心等待");
        dialog.onStart();
        dialog.show();
        try {
            forward = URLEncoder.encode(forward, "utf-8");
            wechatId = URLEncoder.encode(wechatId, "utf-8");
            encNickname = URLEncoder.encode(encNickname, "utf-8");
            encSex = URLEncoder.encode(encSex, "utf-8");
            encProvince = URLEncoder.encode(encProvince, "utf-8");
            encCity = URLEncoder.encode(encCity, "utf-8");
            encCountry = URLEncoder.encode(encCountry, "utf-8");
            encHeadImgUrl = URLEncoder.encode(encHeadImgUrl, "utf-8");
            encUnionid = URLEncoder.encode(encUnionid, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String vcode = DeviceInfo.getDeviceUuid(thisContext);
        String aid = DeviceInfo.getAndroidId(thisContext);
        String models = DeviceInfo.getModel();//设备型号
        // Same inpt rule as registerAccount: 1 by default, 2 when StorageState.isLogTimeValid
        // returns true.
        boolean usedBySeven = StorageState.isLogTimeValid(thisContext);
        int so = 1;
        if (usedBySeven) {
            so = 2;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("reg_type", forward);
        params.put("openid", wechatId);
        params.put("nickname", encNickname);
        params.put("sex", encSex);
        params.put("wx_province", encProvince);
        params.put("wx_city", encCity);
        params.put("wx_country", encCountry);
        params.put("headimgurl", encHeadImgUrl);
        params.put("unionid", encUnionid);

        // Device fields are sent twice under different keys; "models" is put again further down
        // with the same DeviceInfo.getModel() value, and the later put replaces this one.
        params.put("login_ip", IpUtil.getIp());//IP地址
        params.put("suiji", Math.random());
        params.put("brands", DeviceInfo.getBrand());
        params.put("models", DeviceInfo.getModel());
        params.put("andnum", DeviceInfo.getOsVersion());
        params.put("andid", DeviceInfo.getAndroidId(thisContext));

        // Reads the account and mob_account left in "userInfo" by an earlier login, so a device
        // that has signed in with a password sends those values with the WeChat login; on a first
        // login both are empty strings.
        SharedPreferences settings = thisContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String mobile = settings.getString("account", "");
        String mob_account = settings.getString("mob_account", "");

        params.put("mobile", mobile);
        params.put("mob_account", mob_account);

        params.put("vcode", vcode);
        params.put("aid", aid);
        params.put("models", models);
        params.put("inpt", so);

        client.post(wechatLoginUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        // The dialog keeps its first message here; it only closes when the delayed
                        // launch runs 1500 ms later.
                        saveLoginData(result, thisContext, name);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(thisContext, HomeActivity.class);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                thisContext.startActivity(intent);
                                d();
                            }
                        }, 1500);
                    } else {
                        // On a refusal the user sees the server's reason and is returned to
                        // LoginActivity at once, and the reply is written to Logger.
                        dialog.dismiss();
                        String[] keys = result.split(":");
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                        Intent intent = new Intent();
                        intent.setClass(thisContext, LoginActivity.class);
                        thisContext.startActivity(intent);
                        d();
                        Logger.writeLog("微信登录失败00：" + result);
                    }
                } catch (Exception e) {
                    Log.e("exce", e.toString());
                    ToastUtils.showLongToast(thisContext, "微信登录失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("网络故障...请重试");
                // After a network failure the message shows for 1500 ms, then LoginActivity opens
                // and the registered activities are finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(thisContext, LoginActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(intent);
                        d();
                    }
                }, 1500);
                Logger.writeLog("微信登录失败！" + String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    /**
     * Submits a user feedback form: account is sent as uid, userName as uname, deviceConf as
     * uconf, version as uver, note as unote, logFile as ufilepath, smoothness as ustatues,
     * category as wtfl, and the contact fields as mob, wx and qq. On success it returns to
     * HomeActivity after 1.5 s.
     */
    public static void submitUserInfo(String userName, String account, String mac,
                                      String deviceConf, String version, String note, String logFile,
                                      String smoothness, String platform, String game, String category, String mobile,
                                      String wechat, String qq, final Context thisContext, final Context activityContext, Context context) {

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("发送");
        dialog.setMessage("正在加载中，请稍等......");
        dialog.setCancelable(true);
        dialog.onStart();
        dialog.show();

        // Fields are encoded in order; a null argument stops the sequence at that point, leaving
        // it and every later field unencoded.
        try {
            userName = URLEncoder.encode(userName, "utf-8");
            account = URLEncoder.encode(account, "utf-8");
            deviceConf = URLEncoder.encode(deviceConf, "utf-8");
            version = URLEncoder.encode(version, "utf-8");
            note = URLEncoder.encode(note, "utf-8");
            logFile = URLEncoder.encode(logFile, "utf-8");
            smoothness = URLEncoder.encode(smoothness, "utf-8");
            mac = URLEncoder.encode(mac, "utf-8");
            platform = URLEncoder.encode(platform, "utf-8");
            game = URLEncoder.encode(game, "utf-8");
            category = URLEncoder.encode(category, "utf-8");
            mobile = URLEncoder.encode(mobile, "utf-8");
            wechat = URLEncoder.encode(wechat, "utf-8");
            qq = URLEncoder.encode(qq, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("uid", account);
        params.put("uname", userName);
        params.put("uconf", deviceConf);
        params.put("uver", version);
        params.put("unote", note);
        params.put("ufilepath", logFile);
        params.put("ustatues", smoothness);
        params.put("ip", IpUtil.getIp());//IP地址
        params.put("mac", mac);
        params.put("plats", platform);
        params.put("games", game);
        params.put("wtfl", category);
        params.put("mob", mobile);
        params.put("wx", wechat);
        params.put("qq", qq);
        params.put("suiji", Math.random());

        client.post(submitInfoUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "utf-8");
                    // As in the other methods, any reply without "error" counts as accepted and
                    // nothing from it is stored.
                    if (result.indexOf("error") == -1) {
                        dialog.setMessage("提交成功......");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(thisContext, HomeActivity.class);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                thisContext.startActivity(intent);
                                d();
                            }
                        }, 1500);
                    } else {
                        String[] keys = result.split(":");
                        // Waits one second on the callback thread before closing the dialog and
                        // showing the server's reason.
                        Thread.sleep(1000);
                        dialog.dismiss();
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                    }
                } catch (Exception e) {
                    Log.e("exce", e.toString());
                    ToastUtils.showLongToast(thisContext, "提交失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("提交失败，您的网络出现故障.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 2500);
                Log.e("网络请求状态：失败：", String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    /**
     * Parses a login reply and writes the session into preferences and MyApp. The reply must be
     * XML whose root holds "data" elements, each with id, name, credits0, exp, wc_nickname,
     * wc_unionid, password, roles, sponsorid and agent_id children. Any exception other than the
     * four caught parse errors propagates to the calling onSuccess, whose catch shows the failure
     * toast.
     */
    private static void saveLoginData(String xmlData, Context thisContext, String mark) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        InputStream stream = new ByteArrayInputStream(xmlData.getBytes());

        // All fields start as empty strings, so a reply with no "data" element leaves them empty
        // and the Integer.valueOf calls below throw NumberFormatException.
        String agenId = "";
        String sponsorId = "";
        String roleId = "";
        String psValue = "";
        String unionId = "";
        String showName = "";
        String userlev = "";
        String userCoin = "";
        String accountName = "";
        String accountId = "";

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations where the parser supports the feature
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element element = document.getDocumentElement();
            Log.i("test", "根标签：" + element.getNodeName());
            // Each pass overwrites every field, so when the reply holds several "data" elements
            // only the last one is kept.
            NodeList userNodes = element.getElementsByTagName("data");
            for (int x = 0; x < userNodes.getLength(); x++) {
                Node userNode = userNodes.item(x);
                Element userElement = (Element) userNode;

                // A missing child tag makes item(0) return null and the chained call throw
                // NullPointerException; that is not among the catches below, so it propagates to
                // the caller before any preference is written.
                accountId = ((Element) userElement.getElementsByTagName("id").item(0)).getTextContent();
                // Only the name is URL-decoded; the other values are stored as they appear in the
                // XML.
                accountName = URLDecoder.decode(((Element) userElement.getElementsByTagName("name").item(0)).getTextContent(), "utf-8");
                userCoin = ((Element) userElement.getElementsByTagName("credits0").item(0)).getTextContent();
                userlev = ((Element) userElement.getElementsByTagName("exp").item(0)).getTextContent();
                showName = ((Element) userElement.getElementsByTagName("wc_nickname").item(0)).getTextContent();
                unionId = ((Element) userElement.getElementsByTagName("wc_unionid").item(0)).getTextContent();
                psValue = ((Element) userElement.getElementsByTagName("password").item(0)).getTextContent();
                roleId = ((Element) userElement.getElementsByTagName("roles").item(0)).getTextContent();
                sponsorId = ((Element) userElement.getElementsByTagName("sponsorid").item(0)).getTextContent();
                agenId = ((Element) userElement.getElementsByTagName("agent_id").item(0)).getTextContent();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // The login time and isLogin flag are written before the numeric parsing below, so if
        // those conversions throw, isLogin stays true even though "userInfo" is never committed.
        AppActions.saveLoginTime(thisContext);
        ConfigPrefs.putPreference(thisContext, "isLogin", true);
        ConfigPrefs.putPreference(thisContext, "loginData", "<r>");
        SharedPreferences.Editor editor = thisContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        editor.putString("account", accountName);
        editor.putString("nicknames", showName);
        editor.putString("unionid", unionId);

        // The flag, password, account name and account id are stored only in DesCipher-encrypted
        // form; if encryption fails, all four become empty strings, the error page opens, and the
        // editor is still committed with those empty values.
        String is_saves = "";
        String pyd = "";
        String ukpy = "";
        String ukpy1 = "";
        try {
            is_saves = DesCipher.encrypt("true");
            pyd = DesCipher.encrypt(psValue);
            ukpy = DesCipher.encrypt(accountName);
            ukpy1 = DesCipher.encrypt(accountId);
        } catch (Exception e) {
            pyd = "";
            is_saves = "";
            ukpy = "";
            ukpy1 = "";
            AppActions.showErrorPage(thisContext, "登录异常PRO01");
        }

        editor.putString("ukpy1", ukpy1);
        editor.putString("pyd", pyd);
        // Each Integer.valueOf throws NumberFormatException on an empty or non-numeric value,
        // which aborts before commit, so either all of these keys are written or none of them are.
        editor.putInt("sponid", Integer.valueOf(sponsorId));
        editor.putInt("uagentids", Integer.valueOf(agenId));
        editor.putInt("uroles", Integer.valueOf(roleId));
        editor.putInt("usersid", Integer.valueOf(accountId));
        editor.putString("realname", ukpy);
        editor.putString("reallevel", userlev);
        editor.putInt("userscoin", Integer.valueOf(userCoin));

        editor.putBoolean("IS_saves", true);
        editor.putString("IS_sDes", is_saves);
        editor.commit();

        // The static balance and user id are set only after the commit has succeeded, so they
        // match what was stored.
        MyApp.userCoins = Integer.parseInt(userCoin);
        MyApp.userId = Integer.parseInt(accountId);

        // When AppConfig.isAlwaysEnabled is true, the user info is fetched again in the
        // background; with an account id of 42 the posted body is "userid=42".
        boolean isalways = AppConfig.isAlwaysEnabled();
        if (isalways) {
            final String params = "userid=" + accountId;
            postFormAsync(ChannelUrls.userInfoUrl, params, thisContext);
        }
    }

    /**
     * Binds a WeChat account to a name and password by posting to the registration endpoint with a
     * verification code. Unlike registerAccount it sends no device identifiers and no inpt or
     * appstore fields.
     */
    public static void bindAccount(String name, String psw, String verifyCode, String wxAccount, String wxUnionid, String sponsorId,
                                   String mac, final Context thisContext, final Context activityContext, Context context) {
        // wxAccount, wxUnionid and sponsorId are sent without this extra encoding, as in
        // registerAccount.
        try {
            name = URLEncoder.encode(name, "utf-8");
            psw = URLEncoder.encode(psw, "utf-8");
            verifyCode = URLEncoder.encode(verifyCode, "utf-8");
            mac = URLEncoder.encode(mac, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ProgressDialog dialog = new ProgressDialog(activityContext);
        dialog.setTitle("正在绑定");
        dialog.setMessage("请耐心等待");
        dialog.onStart();
        dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(context));

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("password", psw);
        params.put("videfy", verifyCode);
        params.put("wx_account", wxAccount);
        params.put("unionid", wxUnionid);
        params.put("sponsorid", sponsorId);
        params.put("mac", mac);
        params.put("suiji", Math.random());

        // The bind request goes to registerUrl; the endpoint tells a bind from a registration by
        // the fields it receives.
        client.post(registerUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                dialog.dismiss();
                try {
                    String result = new String(responseBody, "utf-8");
                    if (result.indexOf("error") == -1) {
                        // Clears the stored login through SessionUtil before opening
                        // LoginActivity, so the user must sign in again after binding.
                        SessionUtil.clearLoginState(thisContext);
                        ToastUtils.showLongToast(thisContext, "绑定成功！");
                        Intent intent = new Intent();
                        intent.setClass(thisContext, LoginActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisContext.startActivity(intent);
                    } else {
                        String[] keys = result.split(":");
                        ToastUtils.showLongToast(thisContext, "" + keys[1]);
                        Logger.writeLog("绑定失败:" + result);
                    }
                } catch (Exception e) {
                    ToastUtils.showLongToast(thisContext, "绑定失败！");
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.setMessage("网络故障...请重试");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1500);
                Logger.writeLog("绑定失败！" + String.valueOf(statusCode) + "，" + error + "，" + responseBody + "，" + headers);
            }
        });
    }

    // 跳转新界面后结束已登记的界面
    private static void d() {
        // finish() only schedules each activity to close; this loop does not remove entries from
        // AppManager.activities.
        for (Activity activity : AppManager.activities) {
            activity.finish();
        }
    }
}
