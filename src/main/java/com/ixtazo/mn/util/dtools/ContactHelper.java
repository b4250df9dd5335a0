/*
 * Offers ways to reach customer service. showContact opens the in-app KefuActivity when
 * AppConfig.isOpenFlagSet() is true, and otherwise shows an AlertDialog with service hours and
 * ids. One dialog button copies the WeChat id to the clipboard with a toast. The other opens a QQ
 * chat through the mqqwpa URI scheme after checking that QQ is installed. Exceptions from opening
 * the activity or building the contact dialog are caught and printed, not rethrown.
 */
package com.ixtazo.mn.util.dtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.ixtazo.mn.activity.KefuActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.WxInstallChecker;

public class ContactHelper {

    /**
     * Builds the dialog but does not show it; the caller must call show(). Only a positive button
     * is set, and listener receives its clicks.
     */
    public static Dialog createDialog(Context context, int iconId, String title,
                                      String message, String ok, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(iconId);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(ok, listener);
        return dialog.create();
    }

    public static void openContactService(final Activity activity) {
        try {
            AppActions.startActivityQuietly(activity, KefuActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示联系客服对话框
     */
    public static void showContactDialog(final Context context) {
        try {
            String wechatId = "wechat_service_demo";
            // A non-empty serviceWechat from MyApp.gameRepository replaces the default id, while
            // null or empty keeps it. copyId is a final copy so the anonymous button listener can
            // read it.
            String wechatStr = MyApp.gameRepository.serviceWechat;
            if (!TextUtils.isEmpty(wechatStr))
                wechatId = wechatStr;
            final String copyId = wechatId;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            String title = "联系客服";
            builder.setTitle(title);
            // The text shows wechatId, the same value the copy button puts on the clipboard.
            String msg = "在线时间：9:00至17:00" + "(工作日)\n客服QQ：123456789" + "\n客服微信：" + wechatId;
            builder.setMessage(msg);
            builder.setPositiveButton("复制微信号", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    copyToClipboard(copyId, context);

                }
            });
            builder.setNegativeButton("联系客服QQ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    qqmet(context);
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示联系客服的方法
     */
    public static void showContact(Context context, Activity activity) {
        if (AppConfig.isOpenFlagSet()) {
            openContactService(activity);
        } else {
            showContactDialog(context);
        }
    }

    /**
     * 开启QQ聊天
     */
    public static void openQqChat(Context context, String qq) {
        // Without QQ installed the user only gets a toast. Otherwise the mqqwpa chat URI for the
        // given number is opened with ACTION_VIEW.
        boolean hasInstalledQQ = WxInstallChecker.isQqInstalled(context);
        if (!hasInstalledQQ) {
            ToastUtils.showLongToast(context, "请先安装QQ");
        } else {
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * 复制文字到粘贴板
     */
    public static void copyToClipboard(String strCode, Context context) {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip;
        String text = strCode;
        // The clip carries no label, only the plain text.
        myClip = ClipData.newPlainText(null, text);
        myClipboard.setPrimaryClip(myClip);
        ToastUtils.showLongToastText("复制成功", context);
    }

    /**
     * 显示加载进度条
     */
    public static void showLoadingDialog(Context context) {
        // 创建ProgressDialog对象
        ProgressDialog progressDialog = new ProgressDialog(context);
        // 设置ProgressDialog 标题
        progressDialog.setTitle("提示");
        // 设置ProgressDialog 提示信息
        progressDialog.setMessage("正在加载中，请稍候一会儿...");
        // Back presses and outside taps cannot dismiss it; the posted Runnable closes it after
        // 2000 ms.
        progressDialog.setCancelable(false);
        progressDialog.onStart();
        // 显示
        progressDialog.show();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        }, 2000);
    }

    public static void qqmet(final Context context) {
        // 检测是否安装QQ
        boolean hasInstalledQQ = WxInstallChecker.isQqInstalled(context);
        if (!hasInstalledQQ) {
            ToastUtils.showLongToast(context, "请先安装QQ");
        } else {
            // Same flow as openQqChat, with a fixed number in place of a parameter.
            String qq = "123456789";
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

}
