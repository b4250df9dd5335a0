package com.ixtazo.mn.yhp.floating;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 按方向停靠层
 */
public class GravityOverlayView extends View {
    public final String className = getClassName();
    protected WindowManager windowManager;
    protected Service service;
    public int screenHeight = 0, screenWidth = 0;

    /**
     * Construction fails unless the context is a Service.
     */
    public GravityOverlayView(Context context) {
        super(context);
        if (context instanceof Service) {
            service = (Service) context;
        } else {
            throw new RuntimeException(className + " must run in a Service");
        }
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        //保证宽为较长的一边
        if (screenWidth < screenHeight) {
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }
    }


    /**
     * Example: 200x50 matched to width 300 (mode 0) gives scale 1.5, so 300x75. A mode other than
     * 0 or 1 yields a zero size, which createScaledBitmap rejects.
     */
    public Bitmap scaleBitmap(Bitmap src, int valueToBeMatch, int modeVerticalOrHorizontal) {
        int oldW = src.getWidth();
        int oldH = src.getHeight();
        float scale = 0;
        switch (modeVerticalOrHorizontal) {
            case 0: //按宽度匹配
                scale = (float) valueToBeMatch / oldW;
                break;
            case 1: //按高度匹配
                scale = (float) valueToBeMatch / oldH;
                break;
        }

        int newW = (int) (oldW * scale);
        int newH = (int) (oldH * scale);
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }


    /**
     * 背景为透明
     */
    protected WindowManager.LayoutParams layoutParams = null;

    /**
     * x is the offset from the edge that hGravity names; vGravity and hGravity are Gravity.TOP /
     * Gravity.BOTTOM and Gravity.LEFT / Gravity.RIGHT. Called again on a shown view before
     * updateViewLayout, so it rebuilds the parameters in place.
     */
    public void setLayout(int x, int vGravity, int hGravity, int width, int height) {
        layoutParams = new WindowManager.LayoutParams();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = vGravity | hGravity;
        layoutParams.x = x;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * 正在显示时隐藏
     */
    public void toggle() {
        if (isShowing()) {
            hide();
        }
    }

    protected boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    /**
     * layoutParams must be set by setLayout, or this throws. A second call while visible
     * only redraws instead of adding the view again.
     */
    public void show() {
        if (showing) {
            refresh();
            return;
        }
        if (layoutParams == null) {
            throw new RuntimeException(className + " mParams not init! you should init it!");
        }
        windowManager.addView(this, layoutParams);
        showing = true;
    }

    /**
     * This is a no-op when hidden, so removeView is never called on a view that is not attached.
     */
    public void hide() {
        if (!showing) {
            return;
        }
        windowManager.removeView(this);
        showing = false;
    }

    public void refresh() {
        invalidate();
    }

    protected String getClassName() {
        return this.getClass().toString();
    }
}
