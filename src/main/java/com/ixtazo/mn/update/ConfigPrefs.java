/*
 * Stores the app version in the "Config" preferences under "cvers", encrypted with DesCipher, and
 * provides generic put and remove helpers over a separate "share_date" file. The version helpers
 * write with commit, which blocks until the value is saved; the generic helpers use apply, which
 * writes in the background.
 */
package com.ixtazo.mn.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtazo.mn.util.log.DesCipher;

// Config中加密存储版本号，share_date中存储通用键值
public class ConfigPrefs {

    // 获取版本号，长度大于10时按加密值解密
    public static String getVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE);
        String version = prefs.getString("cvers", "0");
        String decrypt = version;
        // Values of ten characters or fewer, such as the default "0", are returned as stored;
        // longer ones are treated as ciphertext, and a failed decrypt yields "".
        if(version.length()>10){
            try {
                decrypt= DesCipher.decrypt(version);
            } catch (Exception e) {
                decrypt = "";
            }
        }
        return decrypt;
    }


    // 存储加密的版本号
    public static void setVersion(String version, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE).edit();
        String en= "";
        try {
            // If encryption fails, en stays "" and that is what gets stored, so getVersion then
            // returns "" rather than the previous version.
            en= DesCipher.encrypt(version);
        } catch (Exception e) {}

        // 存储加密后的版本号
        editor.putString("cvers", en);
        editor.commit();
    }


    /**
     * 删除sharedPreference
     * @param key 键
     */
    public static void removePreference(Context context, String key){
        SharedPreferences sp = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 保存数据到sharedPreference
     * @param key 键
     * @param object 值
     */
    public static void putPreference(Context context, String key, Object object){
        //获取对象类的简单名称
        String type = object.getClass().getSimpleName();
        // The branch is chosen by the value's simple class name: types other than the five below,
        // such as Double, are silently not stored, and a null object throws at getClass above.
        SharedPreferences sp = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if("String".equals(type)){
            editor.putString(key, (String) object);
        }else if("Integer".equals(type)){
            editor.putInt(key, (Integer) object);
        }else if("Boolean".equals(type)){
            editor.putBoolean(key, (Boolean) object);
        }else if("Float".equals(type)){
            editor.putFloat(key, (Float) object);
        }else if("Long".equals(type)){
            editor.putLong(key, (Long) object);
        }
        editor.apply();
    }

}
