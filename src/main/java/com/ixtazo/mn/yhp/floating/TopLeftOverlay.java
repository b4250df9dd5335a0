/*
 * Places a View in a floating system window at the top-left corner through the application
 * WindowManager. Unlike the bottom overlays, it stores the real screen size with width as the
 * shorter side. The constructor requires a Service context, and initLayoutParams must run before
 * show adds the window. The showing flag keeps show, hide and dismiss from adding or removing the
 * view more than once, and scaleBitmap fits images to one target edge.
 */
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
 * 上面靠左层
 */

public class TopLeftOverlay extends View {
    /**
     * Set by field initialisation ahead of the constructor body, so the exception below can
     * already use it.
     */
    public final String className = getClassName();
    protected WindowManager windowManager;
    protected Service service;
    public int screenHeight = 0, screenWidth = 0;

    public TopLeftOverlay(Context context) {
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
        //保证宽为较短的一边
        if (screenWidth > screenHeight) {
            // The swap keeps width as the smaller side, e.g. a landscape reading of 2400x1080 is
            // stored as screenWidth 1080, screenHeight 2400.
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }
    }


    /**
     * Mode 0 scales so the width matches valueToBeMatch, and mode 1 does the same for the height,
     * keeping the proportions. E.g. 50x200 with value 100 in mode 1 gives 0.5 and 25x100. Any
     * other mode keeps scale 0, which yields a 0x0 request that createScaledBitmap rejects.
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

    public void initLayoutParams(int width, int height) {
        layoutParams = new WindowManager.LayoutParams();
        // API 26 and up use TYPE_APPLICATION_OVERLAY, API 25 uses TYPE_PHONE, and 24 and below use
        // TYPE_TOAST.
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
        // x and y are measured from the top-left corner here, so zero puts the window exactly
        // there.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * Changed only by show and hide, and true exactly while the view is attached.
     */
    protected boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // A repeat call redraws the view instead of attaching it again.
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

    /**
     * Has the same effect as hide, because hide already ignores a view that is not showing.
     */
    public void dismiss() {
        if (isShowing()) {
            hide();
        }
    }

    protected String getClassName() {
        return this.getClass().toString();
    }
}
