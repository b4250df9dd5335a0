/*
 * Decides from the loaded remote config whether a newer app build exists, asks the user, and on
 * confirmation starts the APK download service. It reads MyApp.gameRepository, so the config must
 * have been loaded first.
 */
package com.ixtazo.mn.update;

import android.app.Activity;
import android.content.Context;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.download.DownloadDialog;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.mn.download.dialog.DialogUtil;

public class UpdateChecker {

    public static void checkUpdate(Context context, Activity activity) {
        // The dialog cannot be dismissed by back press; cancel does nothing.
        if (isNewVersion(context)) {
            DownloadDialog dialog = new DownloadDialog(context, new DownloadDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    doUpdate(context, activity);
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.setCancelable(false);
            dialog.setMessage("发现新版本，是否立即更新？");
            dialog.show();
        }
    }

    /**
     * Any failure, such as a null config, a null switch, or a version string that is not a number,
     * is caught and reported as "no new version".
     */
    public static boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        try {
            //仅当更新开关含"open"且线上版本更高时提示
            if (MyApp.gameRepository.updateSwitch.contains("open")) {

                // Versions compare as decimals, so "1.10" reads as 1.1 and ranks below "1.9".
                double onlineVersion = Double.parseDouble(MyApp.gameRepository.appVersion);
                double thisVersion = Double.parseDouble(context.getString(R.string.verbid));

                if (onlineVersion > thisVersion) {
                    isNewVersion = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNewVersion;
    }

    /**
     * Re-checks the versions itself with no try, so a bad version string throws to the caller. If
     * the online version is not higher, an "already latest" dialog is shown instead of
     * downloading.
     */
    public static void doUpdate(Context context, Activity activity) {
        double thisVersion = Double.parseDouble(context.getString(R.string.verbid));
        double onlineVersion = Double.parseDouble(MyApp.gameRepository.appVersion);

        if (onlineVersion > thisVersion) {
            UpdateService.Builder.create(ChannelUrls.APK_DOWNLOAD_URL)
                    .setIcon(12)
                    .setSendBroadcast(true)
                    .build(activity);
        } else {
            DialogUtil.showDialog(context, "提示", "当前版本已经是最新版了！！", "确定");
        }
    }

}
