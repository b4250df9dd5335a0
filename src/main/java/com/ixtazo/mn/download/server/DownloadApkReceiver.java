package com.ixtazo.mn.download.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtazo.mn.util.dtools.ToastUtils;

/**
 * 接收 UpdateService 的下载广播，提示下载状态
 */
public class DownloadApkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ACTION_START".equals(action)) {
            ToastUtils.showToast(context, "开始下载新版本");
        } else if ("ACTION_FINISHED".equals(action)) {
            ToastUtils.showToast(context, "下载完成");
        } else if ("ACTION_ERROR".equals(action) || "ACTION_CANCEL".equals(action)) {
            ToastUtils.showToast(context, "下载失败，请重试");
        }
    }
}
