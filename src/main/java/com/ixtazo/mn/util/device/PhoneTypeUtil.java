package com.ixtazo.mn.util.device;

import android.content.Context;

import com.ixtazo.mn.update.UpdatePrefs;

/**
 * 手机类型：识别线程据此在两种发送识别结果的方式之间选择，大于 0 时走另一种。
 * 取自设置（udate）里的 PhoneType，未设置时为 0。
 */
public class PhoneTypeUtil {

    public static int getPhoneType(Context context) {
        return UpdatePrefs.getPrefs(context).getInt("PhoneType", 0);
    }
}
