/*
 * Shows toasts and simple dialogs. It reuses one static short Toast and one static long Toast, so
 * a new message replaces the shown text instead of queueing. Calls from other threads are reposted
 * to the main looper and rerun there, and a null context is ignored. Dialogs go through DialogUtil
 * with a fixed title and button text.
 */
package com.ixtazo.mn.util.dtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixtazo.mn.download.dialog.DialogUtil;

public class ToastUtils {

    /**
     * Each Toast is created with the context of the first call and kept in a static field. Later
     * calls only change its text, so that first context stays referenced.
     */
    private static Toast shortToast;
    private static Toast longToast;

    public static void showToast(Context context, int messageId) {

        String message = context.getResources().getString(messageId);
        showShortToast(message, context);
    }

    /**
     * The String overload shows a LENGTH_LONG toast, while the resource-id overload above shows a
     * short one.
     */
    public static void showToast(Context context, String message) {

        showLongToastText(message, context);
    }

    public static void showShortToast(final String message, final Context context) {

        if (null == context) {
            return;
        }
        // 子线程调用时转到主线程显示
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showShortToast(message, context);
                }
            });
            return;
        }
        if (null == shortToast) {
            shortToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            shortToast.setText(message);
        }

        shortToast.show();
    }

    public static void showConfirmDialog(Context context, int messageId) {

        String message = context.getResources().getString(messageId);
        DialogUtil.showDialog(context, "提示", message, "确定");
    }

    /**
     * Goes to showShortToast, so the toast is LENGTH_SHORT and shares the short Toast instance.
     */
    public static void showLongToast(Context context, String message) {

        showShortToast(message, context);
    }

    public static void showLongToastText(final String toastMessage, final Context context) {

        if (null == context) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLongToastText(toastMessage, context);
                }
            });
            return;
        }
        if (null == longToast) {
            longToast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
        } else {
            longToast.setText(toastMessage);
        }
        longToast.show();

    }

    public static void showMessageDialog(Context context, String message) {

        DialogUtil.showDialog(context, "提示", message, "确定");
    }
}
