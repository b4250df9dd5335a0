/*
 * Checks whether the app may draw over other apps and, if not, asks the user in a dialog before
 * opening the matching settings screen. ensureOverlayPermission is the entry point: checkByRom
 * decides, and on failure requestByRom picks a request flow. Below API 23 both check and request
 * are dispatched by RomType, and every check ends in OtherRomPermission.checkPermission. From API
 * 23 on, the check calls Settings.canDrawOverlays through reflection and the request opens the
 * platform overlay settings page. Every request flow shares one confirmation dialog whose buttons
 * report back through a PermissionCallback.
 */
package com.ixtazo.mn.overlay.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;

public class OverlayPermissionManager {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile OverlayPermissionManager instance;
    /**
     * The single dialog held by the singleton; showPermissionDialog dismisses it before building
     * another, so at most one prompt is on screen.
     */
    private Dialog dialog;

    public static OverlayPermissionManager getInstance() {
        if (instance == null) {
            synchronized (OverlayPermissionManager.class) {
                if (instance == null) {
                    instance = new OverlayPermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Receives true from the positive button and false from the negative one.
     */
    private interface PermissionCallback {
        void onResult(boolean isOk);
    }

    private void requestOverlayPermission(final Context context, final PermissionCallback callback) {
        showPermissionDialog(context, "您的手机没有授予应用上层显示权限，请开启后再试", callback);
    }

    private void showPermissionDialog(final Context context, String message, final PermissionCallback callback) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Inside the click handlers, dialog is the clicked DialogInterface, not this field; each
        // handler calls back before dismissing, and the negative one shows a toast first.
        dialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton("现在去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("暂不开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtils.showLongToast(context, "必须开启悬浮窗才能正常使用！");
                        callback.onResult(false);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public static void openOverlaySettings(final Context context) throws IllegalAccessException, NoSuchFieldException {
        Class clazz = Settings.class;
        // The action string is read by reflection, so this throws NoSuchFieldException where the
        // constant is absent, and callers must handle it.
        Field field = clazz.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");

        Intent intent = new Intent(field.get(null).toString());
        // NEW_TASK lets a non-Activity context start the settings screen, and the package: URI
        // points it at this app's own entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    // ------ 核心  ----------------------------------------------------
    private boolean checkByRom(Context context) {

        // Below API 23 the first matching ROM type wins; if none match, or on API 23 and later,
        // the check falls through to checkOverlayByApi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (RomType.isMiui()) {
                return checkMiuiPermission(context);
            } else if (RomType.isMeizu()) {
                return checkMeizuPermission(context);
            } else if (RomType.isHuawei()) {
                return checkHuaweiPermission(context);
            } else if (RomType.is360()) {
                return check360Permission(context);
            } else if (RomType.isOtherRom()) {
                return checkOtherRomPermission(context);
            }
        }

        return checkOverlayByApi(context);
    }

    /**
     * 判断华为rom的悬浮窗权限
     *
     * @param context 上下文
     * @return true表示有悬浮窗权限，反之亦然
     */
    private boolean checkHuaweiPermission(Context context) {
        return OtherRomPermission.checkPermission(context);
    }

    /**
     * 判断miui rom的悬浮窗权限
     *
     * @param context 上下文
     * @return true表示有悬浮窗权限，反之亦然
     */
    private boolean checkMiuiPermission(Context context) {
        return OtherRomPermission.checkPermission(context);
    }

    /**
     * 判断魅族rom的悬浮窗权限
     *
     * @param context 上下文
     * @return true表示有悬浮窗权限，反之亦然
     */
    private boolean checkMeizuPermission(Context context) {
        return OtherRomPermission.checkPermission(context);
    }

    /**
     * 判断360rom的悬浮窗权限
     *
     * @param context 上下文
     * @return true表示有悬浮窗权限，反之亦然
     */
    private boolean check360Permission(Context context) {
        return OtherRomPermission.checkPermission(context);
    }

    private boolean checkOtherRomPermission(Context context) {
        return OtherRomPermission.checkPermission(context);
    }

    /**
     * 6.0以后判断悬浮窗权限
     *
     * @param context 上下文
     * @return true表示有悬浮窗权限，反之亦然
     */
    private boolean checkOverlayByApi(Context context) {

        // This ROM type skips the API check on every Android version.
        if (RomType.isMeizu()) {
            return checkMeizuPermission(context);
        }


        // Starts true, so below API 23, or when the reflective call throws, permission is treated
        // as granted.
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class clazz = Settings.class;
                // canDrawOverlays is static, hence the null receiver passed to invoke.
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * 进入设置悬浮窗权限界面
     *
     * @param context 上下文
     */
    private void requestByRom(Context context) {
        // Mirrors checkByRom, so a device below API 23 that matches no ROM type gets no prompt at
        // all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (RomType.isMiui()) {
                requestMiui(context);
            } else if (RomType.isMeizu()) {
                requestMeizu(context);
            } else if (RomType.isHuawei()) {
                requestHuawei(context);
            } else if (RomType.is360()) {
                requestFor360(context);
            } else if (RomType.isOtherRom()) {
                requestOtherRom(context);
            }
        } else {
            requestAndroidM(context);
        }
    }

    private void requestFor360(final Context context) {
        requestOverlayPermission(context, new PermissionCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    // Only the positive button reaches the ROM helper; a refusal is just logged.
                    Qihoo360Permission.applyPermission(context);
                } else {
                    Log.e("FloatWindowManager", "ROM:360, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private void requestHuawei(final Context context) {
        requestOverlayPermission(context, new PermissionCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    HuaweiPermission.applyPermission(context);
                } else {
                    Log.e("FloatWindowManager", "ROM:huawei, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private void requestMeizu(final Context context) {
        requestOverlayPermission(context, new PermissionCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    MeizuPermission.applyPermission(context);
                } else {
                    Log.e("FloatWindowManager", "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private void requestMiui(final Context context) {
        requestOverlayPermission(context, new PermissionCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    MiuiPermission.applyPermission(context);
                } else {
                    Log.e("FloatWindowManager", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    private void requestOtherRom(final Context context) {
        requestOverlayPermission(context, new PermissionCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    OtherRomPermission.applyPermission(context);
                } else {
                    Log.e("FloatWindowManager", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }

    /**
     * 通用 rom 权限申请
     *
     * @param context 上下文
     */
    private void requestAndroidM(final Context context) {
        // The same ROM test as in checkOverlayByApi comes first, so that device uses its own flow
        // on any version.
        if (RomType.isMeizu()) {
            requestMeizu(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On the positive button openOverlaySettings runs; its reflection exceptions are
            // logged, not rethrown.
            requestOverlayPermission(context, new PermissionCallback() {
                @Override
                public void onResult(boolean isOk) {
                    if (isOk) {
                        try {
                            openOverlaySettings(context);
                        } catch (Exception e) {
                            Log.e("FloatWindowManager", Log.getStackTraceString(e));
                        }
                    } else {
                        Log.d("FloatWindowManager", "user manually refuse OVERLAY_PERMISSION");
                    }
                }
            });
        }
    }

    /**
     * 判断悬浮窗权限，未开启时申请
     *
     * @param context 上下文
     */
    public void ensureOverlayPermission(Context context) {
        // The request is asynchronous: this returns as soon as the dialog is shown, while the
        // permission is still off.
        if (checkByRom(context)) {
            Logger.writeLog("wind open");
        } else {
            Logger.writeLog("Rom-悬浮窗未开启");
            requestByRom(context);
        }
    }
}
