/*
 * Opens the SMS URL with the phone number and a timestamp appended as query parameters, through
 * AppActions; any exception is printed and shown as a long toast.
 */
package com.ixtazo.app.util.net;

import android.content.Context;

import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsReporter {
    private static final String smsUrl = ChannelUrls.smsUrl;

    public static void smsout(String phoneNum, Context context) {
        try {
            Date currentTime = new Date();//获取当前的日期
            // hh is the 12-hour clock, so 1 am and 1 pm give the same hour digits.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmss");//设置日期格式
            String date = formatter.format(currentTime);
            String url = smsUrl + "?umob=" + phoneNum + "&" + "ddh=" + date;
            AppActions.openUrlOrShowError(context, url, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showLongToast(context, "访问异常Sm01");
        }
    }
}
