package com.ixtazo.mn.download.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ixtazo.mn.download.UpdateService;

/**
 * 提示框
 */
public class DialogUtil {

    /**
     * 只有一个按钮的提示框，按下即关闭
     */
    public static void showDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    /**
     * 新版本下载提示：确定后由 UpdateService 下载并发出进度广播
     */
    public static void showDownloadDialog(final Context context, final String downloadUrl, String versionName) {
        new AlertDialog.Builder(context)
                .setTitle("版本更新")
                .setMessage("最新版本：" + versionName + "，是否下载？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateService.Builder.create(downloadUrl)
                                .setSendBroadcast(true)
                                .build(context);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
