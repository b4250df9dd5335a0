/*
 * Keeps six strings in the private preference file ucrls under keys acd0 to acd5: the login,
 * register, check-code, forget-password and game-time URLs, plus channel info. Each value is
 * stored as Base64 text through Base64Util. Every save method encodes, commits synchronously and
 * returns the commit result, or false when anything throws. Every load method reads its key,
 * falling back to empty text, decodes it and returns the result. saveServerUrls fills all six keys
 * at once from ChannelConfig.
 */
package com.ixtazo.mn.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtazo.mn.activity.channel.ChannelConfig;

/**
 * 服务器接口地址存储
 */
public class PrefStore {

    /**
     * Every accessor goes through here, so all keys share one file; changing the name would hide
     * previously saved values.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ucrls", Context.MODE_PRIVATE);
    }

    /**
     * 保存登陆接口地址
     */
    public static boolean saveLoginUrl(String url, Context context) {
        // Starts false, so an exception before commit returns false.
        Boolean saved = false;
        try {
            String coded = Base64Util.encode(url);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd0", coded);
            // commit writes on the calling thread and returns whether the write succeeded.
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 获取登陆接口地址
     */
    public static String loadLoginUrl(Context context) {
        String loginUrl = "";
        try {
            loginUrl = getPrefs(context).getString("acd0", "");
            // If decoding throws, for example on text that is not valid Base64, loginUrl still
            // holds the raw stored text, and that is returned.
            loginUrl = Base64Util.decode(loginUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginUrl;
    }

    /**
     * 保存注册接口地址
     */
    public static boolean saveRegisterUrl(String url, Context context) {
        Boolean saved = false;
        try {
            String coded = Base64Util.encode(url);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd1", coded);
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 获取注册接口地址
     */
    public static String loadRegisterUrl(Context context) {
        String regUrl = "";
        try {
            regUrl = getPrefs(context).getString("acd1", "");
            // As with the login URL, stored text that fails to decode is returned as it was
            // stored.
            regUrl = Base64Util.decode(regUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return regUrl;
    }

    /**
     * 保存验证码接口地址
     */
    public static boolean saveCheckCodeUrl(String url, Context context) {
        Boolean saved = false;
        try {
            String coded = Base64Util.encode(url);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd2", coded);
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 获取验证码接口地址
     */
    public static String loadCheckCodeUrl(Context context) {
        String codeUrl = "";
        try {
            codeUrl = getPrefs(context).getString("acd2", "");
            codeUrl = Base64Util.decode(codeUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeUrl;
    }

    /**
     * 保存忘记密码接口地址
     */
    public static boolean saveForgetUrl(String url, Context context) {
        Boolean saved = false;
        try {
            String coded = Base64Util.encode(url);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd3", coded);
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 获取游戏交互公共接口地址
     */
    public static String loadGameTimeUrl(Context context) {
        String chanTime = "";
        try {
            chanTime = getPrefs(context).getString("acd4", "");
            // Reads acd4, the key saveGameTimeUrl writes.
            chanTime = Base64Util.decode(chanTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chanTime;
    }

    /**
     * 保存游戏交互公共接口地址
     */
    public static boolean saveGameTimeUrl(String url, Context context) {
        Boolean saved = false;
        try {
            String coded = Base64Util.encode(url);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd4", coded);
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 获取渠道信息
     */
    public static String loadChannelInfo(Context context) {
        String channel = "";
        try {
            // Channel info uses the same encoding as the URLs, under acd5.
            channel = getPrefs(context).getString("acd5", "");
            channel = Base64Util.decode(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * 保存渠道信息
     */
    public static boolean saveChannelInfo(String content, Context context) {
        Boolean saved = false;
        try {
            // Base64Util.encode needs non-null content; a null value ends in the catch, and the
            // method returns false.
            String coded = Base64Util.encode(content);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("acd5", coded);
            saved = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 一次性获取所有接口地址并存储
     */
    public static void saveServerUrls(Context context) {
        try {

            // All six values are read before any is stored, so an exception while reading leaves
            // the file untouched.
            String loginUrl = ChannelConfig.getConfig("login_url");
            String ckecodeUrl = ChannelConfig.getConfig("checkcode_url");
            String registerUrl = ChannelConfig.getConfig("register_url");
            String forgetUrl = ChannelConfig.getConfig("forget_url");
            String gameTimeUrl = ChannelConfig.getConfig("gameGetTime_url");
            String channelInfo = ChannelConfig.getConfig("channel_info");

            // Each save catches its own failures, and the results are ignored, so one failed key
            // does not stop the others.
            saveLoginUrl(loginUrl, context);
            saveRegisterUrl(registerUrl, context);
            saveCheckCodeUrl(ckecodeUrl, context);
            saveForgetUrl(forgetUrl, context);
            saveGameTimeUrl(gameTimeUrl, context);
            saveChannelInfo(channelInfo, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
