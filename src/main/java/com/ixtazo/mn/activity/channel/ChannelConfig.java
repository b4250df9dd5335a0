/*
 * Looks up string settings by key in the app-wide config list held by MyApp.gameRepository. It
 * also resolves URLs through a fallback chain: the caller's value, then that list, then values
 * saved through PrefStore. Every failure ends in an empty string instead of an exception.
 */
package com.ixtazo.mn.activity.channel;

import android.content.Context;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.storage.PrefStore;

public class ChannelConfig {

    /**
     * Scans the first configCount entries with no break, so a duplicated key yields the last
     * match's value. Returns "" when the repository is null or no key matches. If an exception is
     * thrown, for example because configCount is larger than the list, it returns whatever was
     * found before that point.
     */
    public static String getConfig(String keyValue){
        String getValue = "";
        try {
            if(MyApp.gameRepository != null) {
                for (int i = 0; i < MyApp.gameRepository.configCount; i++) {
                    if (MyApp.gameRepository.configList.get(i).key.equals(keyValue)) {
                        getValue = MyApp.gameRepository.configList.get(i).value;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return getValue;
    }

    /**
     * 优先使用传入的地址，其次内置配置，最后sp数据
     */
    public static String loadUrl(String httpurl, String titleurl, Context context){
        String resolveUrl="";
        try {
            if(isValid(httpurl)){
                resolveUrl=httpurl;
                return resolveUrl;
            }
            resolveUrl=ChannelConfig.getConfig(titleurl);//其次从内置配置中获取
            if(isValid(resolveUrl)){
                return resolveUrl;
            }
            // Only these five keys have a saved fallback. Any other key returns the config result
            // even when isValid rejected it, such as a one-character value.
            if(titleurl.equals("gameGetTime_url")){
                resolveUrl= PrefStore.loadGameTimeUrl(context);
            }else if(titleurl.equals("channel_info")){
                resolveUrl= PrefStore.loadChannelInfo(context);
            }else if(titleurl.equals("login_url")){
                resolveUrl= PrefStore.loadLoginUrl(context);
            }else if(titleurl.equals("checkcode_url")){
                resolveUrl= PrefStore.loadCheckCodeUrl(context);
            }else if(titleurl.equals("register_url")){
                resolveUrl= PrefStore.loadRegisterUrl(context);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resolveUrl;
    }

    public static boolean isValid(String u){
        // Anything shorter than two characters counts as missing. A null string throws here, and
        // loadUrl's catch turns that into an empty result.
        if(u!="" && u.length()>=2){
            return true;
        }else{
            return false;
        }
    }

}
