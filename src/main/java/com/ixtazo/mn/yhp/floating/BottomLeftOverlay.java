/*
 * Shows a View as a floating system window anchored at the bottom-left corner, managed through the
 * application WindowManager. Construction requires a Service context and stores the real screen
 * size with width as the longer side. The window parameters from initLayoutParams must exist
 * before show calls addView. The showing flag guards addView and removeView so each runs only once
 * per display cycle, and scaleBitmap is a resizing helper.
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
 * 下面靠左层
 */

public class BottomLeftOverlay extends View {
    /**
     * Assigned during field initialisation from the runtime class, so it is already set when the
     * constructor throws below.
     */
    public final String className = getClassName();
    protected WindowManager windowManager;
    protected Service service;
    public int screenHeight = 0, screenWidth = 0;

    public BottomLeftOverlay(Context context) {
        super(context);
        if (context instanceof Service) {
            // Any context that is not a Service ends construction with an exception before the
            // WindowManager is looked up.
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
            // Orders the two sizes so a portrait reading such as 720x1600 is stored as screenWidth
            // 1600, screenHeight 720.
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }
    }


    /**
     * Scales by one edge and keeps the proportions: mode 0 matches the width and mode 1 the
     * height. E.g. 300x600 with value 150 in mode 1 gives scale 0.25 and 75x150. Any other mode
     * keeps scale 0 and requests a 0x0 bitmap, which createScaledBitmap refuses.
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
        // O and newer take TYPE_APPLICATION_OVERLAY, API 25 alone takes TYPE_PHONE, and N or below
        // takes TYPE_TOAST.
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
        // x and y count from the bottom-left corner here, so 0,0 places the window flush in that
        // corner.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * Records whether this view is currently attached to the WindowManager; only show and hide
     * change it.
     */
    protected boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // A repeat show only redraws the view in place.
        if (showing) {
            refresh();
            return;
        }
        // initLayoutParams has to be called first; otherwise this throws and nothing is added.
        if (layoutParams == null) {
            throw new RuntimeException(className + " mParams not init! you should init it!");
        }
        windowManager.addView(this, layoutParams);
        showing = true;
    }

    public void hide() {
        // Returning early stops removeView from being called on a view that is not attached.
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
     * Equivalent to hide, whose own check already covers the case where the view is not showing.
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
