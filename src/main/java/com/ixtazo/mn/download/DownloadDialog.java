package com.ixtazo.mn.download;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 更新提示框：确定开始下载，取消不做处理
 */
public class DownloadDialog extends AlertDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public DownloadDialog(Context context, final ConfirmListener listener) {
        super(context);
        setTitle("提示");
        setButton(BUTTON_POSITIVE, "立即更新", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
    }
}
