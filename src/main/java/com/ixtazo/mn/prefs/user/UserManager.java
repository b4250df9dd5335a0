/*
 * Keeps the current user's account and coin balance. fetchBalance posts the user id to the channel
 * URL. saveUserInfo parses the XML reply into a UserInfo row, upserts it through UserDao and
 * stamps the fetch time in UpdatePrefs. loadCoins later reads the coins back from that row.
 * setCoins writes a balance both to the "userInfo" preferences and to MyApp.userCoins, so the
 * stored and in-memory values stay in step. The user id is read once from UserSession when the
 * object is built, so seeing a different user needs a new instance.
 */
package com.ixtazo.mn.prefs.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtazo.mn.activity.channel.ChannelConfig;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.data.StreamUtils;
import com.ixtazo.mn.data.UserDao;
import com.ixtazo.mn.data.UserInfo;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.RandomStringUtil;
import com.ixtazo.mn.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 余额监测与获取
public class UserManager {
    /**
     * Read once at construction and used both as the only POST field and as the DAO lookup key.
     */
    private String userId;
    private SharedPreferences userPrefs;
    Context context;
    /**
     * Starts as ChannelUrls.userInfoUrl, and the constructor replaces it with the URL loaded under
     * "channel_info" when ChannelConfig rejects it.
     */
    private String channelUrl =ChannelUrls.userInfoUrl;

    public UserManager(Context context) {
        this.context = context;

        this.userId = UserSession.getUserId(context);
        // The same "userInfo" file that setCoins writes and that isLoggedIn and getAccount read.
        userPrefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        if (!ChannelConfig.isValid(channelUrl)) {
            channelUrl = ChannelConfig.loadUrl(channelUrl, "channel_info", context);
        }

    }

    public String getUserId() {
        return userId;
    }



    public void setCoins(String coins) {
        // 余额
        SharedPreferences.Editor editor = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        // coins must be a decimal integer string; anything else throws NumberFormatException here,
        // before either the preference or MyApp.userCoins changes.
        editor.putInt("userscoin", Integer.valueOf(coins));
        editor.commit();

        // 转储
        MyApp.userCoins = Integer.parseInt(coins);
    }


    public void saveUserInfo( String result, Context v) {

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes());
            DocumentBuilderFactory domFact = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFact.newDocumentBuilder();
            Document doc = domBuilder.parse(in);
            Element root = doc.getDocumentElement();
            NodeList records = root.getElementsByTagName("data");
            String user_id = "", agent_id = "", agent_levelid = "";
            String parent_userid = "", agent_name = "", credits0 = "";
            String money_able = "", money_post = "", money_geted = "";
            String exptime = "", pay_bzj = "";
            // Each data element overwrites the same locals, so with several records only the last
            // is saved; with none, every field stays empty and a row keyed by the empty id is
            // still written.
            for (int i = 0; i < records.getLength(); i++) {

                Element record = (Element) records.item(i);
                // A missing child tag makes item(0) null and throws into the catch below, so one
                // absent field aborts the whole save and shows the error page.
                user_id = record.getElementsByTagName("user_id").item(0).getTextContent();
                agent_id = record.getElementsByTagName("id").item(0).getTextContent();
                agent_levelid = record.getElementsByTagName("agent_levelid").item(0).getTextContent();
                parent_userid = record.getElementsByTagName("parent_userid").item(0).getTextContent();
                agent_name = record.getElementsByTagName("agent_name").item(0).getTextContent();
                credits0 = record.getElementsByTagName("credits0").item(0).getTextContent();
                money_able = record.getElementsByTagName("money_able").item(0).getTextContent();
                money_post = record.getElementsByTagName("money_post").item(0).getTextContent();
                money_geted = record.getElementsByTagName("money_geted").item(0).getTextContent();
                exptime = record.getElementsByTagName("exptime").item(0).getTextContent();
                pay_bzj = record.getElementsByTagName("pay_bzj").item(0).getTextContent();

            }
            // 1. 数据存储


            UserDao userDao = new UserDao(v);
            UserInfo userInfo = new UserInfo();

            userInfo.setUserId(user_id);
            userInfo.setAgentId(agent_id);
            userInfo.setRoles(agent_levelid);
            userInfo.setAgentName(agent_name);
            userInfo.setElderId(parent_userid);
            userInfo.setCoins(credits0);
            userInfo.setMons(money_able);
            userInfo.setMonPost(money_post);
            userInfo.setMonGet(money_geted);
            userInfo.setExpireTime(exptime);
            userInfo.setBail(pay_bzj);

            // Upsert keyed by user_id, so repeated fetches for one user update a single row
            // instead of adding duplicates.
            if(userDao.hasUser(user_id))
                userDao.update(userInfo);
            else userDao.insertUser(userInfo);


            String curDate =  DateUtil.currentDateTime();
            // needsRefresh and getCosdateHours measure from this timestamp, and it is written only
            // after the row is stored.
            UpdatePrefs.setCosdate(curDate, v);

            userDao.close();
        }
        catch (Exception e) {
            Logger.writeLog("获取用户信息异常—"+e);
            AppActions.showErrorPage(v,"获取用户信息异常");
        }
    }

    // 已保存账号时返回1，否则返回0
    public int isLoggedIn() {
        String account = userPrefs.getString("account", "");
        return account != "" && account != null ? 1 : 0;
    }

    /**
     * When no account is stored, the first call generates a temporary id and persists it as NameHg
     * in UpdatePrefs, and later calls reuse it; "未知名" is returned only if the result is still
     * empty.
     */
    public String getAccount() {
        String account = userPrefs.getString("account", "");
        if(account=="") {
            if(UpdatePrefs.getNameHg(context)=="") {
                account = RandomStringUtil.generateTempId();
                UpdatePrefs.setNameHg(account,context);
            }else {
                account = UpdatePrefs.getNameHg(context);
            }
        }
        if(account.length()<1) account="未知名";
        return account;
    }

    public String loadCoins() {// 从数据库读取余额并保存
        String coins = "";
        // 通过用户ID查询用户信息
        String uid = getUserId();
        UserDao userDao = new UserDao(context);
        if(userDao.hasUser(uid)) {
            UserInfo userInfo = userDao.queryUser(uid);
            // Debug output only; the minutes since the last fetch do not change the value
            // returned.
            Log.e("用户存在", ",当前时间："+ DateUtil.currentDateTime() +"，最近一次获取余额时间："+ UpdatePrefs.getCosdate(context)+",相差小时："+ DateUtil.minutesBetween(UpdatePrefs.getCosdate(context), DateUtil.currentDateTime()));
            coins = userInfo.getCoins();
        }
        userDao.close();
        // Copies the database value into the preferences and into MyApp.userCoins.
        setCoins(coins);
        return coins;
    }


    /**
     * A blocking network call with 8-second connect and read timeouts, so on Android it must run
     * off the main thread. Any exception, including a timeout, yields false.
     */
    public  boolean fetchBalance() {
        StringBuilder builder = new StringBuilder();

        builder.append("userid="+userId);

        HttpURLConnection connection = null;
        DataOutputStream os;

        boolean isSuccess = false;
        try {
            URL url = new URL(channelUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);

            OutputStream os1 = connection.getOutputStream();
            os =  new DataOutputStream(os1);
            os.writeBytes(builder.toString());
            os.flush();
            os.close();

            InputStream in = connection.getInputStream();
            String result = StreamUtils.readStream(in);
            Log.e("接收余额","");

            // A reply containing "error" anywhere routes to the session-expired handler.
            // saveUserInfo catches its own failures, so true means only that the reply had no
            // "error" text.
            if(result.indexOf("error")==-1){
                // 1. 把获得的信息存储到数据库中
                saveUserInfo(result,context);
                isSuccess = true;

            }
            else{
                AppActions.handleSessionExpired(context, "获取数据出错，请重新登录！");
            }

            if(connection!=null){
                connection.disconnect();
                // 关闭连接防止内存泄露
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
}
