package com.ixtazo.mn.yhp.overlay.spe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;

/**
 * 竖屏记牌服务的悬浮窗：小窗是记牌器图标，点击展开为大窗(关闭按钮)；
 * 大窗两次点击间隔不到2秒时回到主界面并停止所有记牌服务，否则收回小窗。
 * 竖屏(1)时显示，横屏(0)时隐藏。
 */
public class WindowHelper {
    private static ImageView smallWindow;
    private static ImageView bigWindow;
    private static long lastCloseClickTime = 0;

    public WindowHelper(Service service) {
    }

    public static boolean isShowing() {
        return smallWindow != null || bigWindow != null;
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static WindowManager.LayoutParams layoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }

    public static void showSmall(final Context context) {
        if (smallWindow != null) {
            return;
        }
        smallWindow = new ImageView(context);
        smallWindow.setImageResource(R.drawable.logo_a);
        smallWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSmall(context);
                showBig(context);
            }
        });
        windowManager(context).addView(smallWindow, layoutParams());
    }

    private static void showBig(final Context context) {
        if (bigWindow != null) {
            return;
        }
        bigWindow = new ImageView(context);
        bigWindow.setImageResource(R.drawable.play_close);
        bigWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - lastCloseClickTime > 2000) {
                    Toast.makeText(context, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
                    lastCloseClickTime = now;
                    hideBig(context);
                    showSmall(context);
                    return;
                }
                Intent intent = new Intent(context.getApplicationContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ServiceStopper2.stopAllServices(context);
            }
        });
        windowManager(context).addView(bigWindow, layoutParams());
    }

    public static void hideSmall(Context context) {
        if (smallWindow != null) {
            windowManager(context).removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void hideBig(Context context) {
        if (bigWindow != null) {
            windowManager(context).removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * 0 横屏：隐藏悬浮窗；1 竖屏：显示
     */
    public static void adjustForOrientation(int mode) {
        int visibility = mode == 0 ? View.GONE : View.VISIBLE;
        if (smallWindow != null) {
            smallWindow.setVisibility(visibility);
        }
        if (bigWindow != null) {
            bigWindow.setVisibility(visibility);
        }
    }
}
