/*
 * Displays a View as a floating system window in the bottom-right corner through the application
 * WindowManager. The constructor takes a Service context only and stores the real screen
 * dimensions with width set to the longer side. Callers run initLayoutParams before show, and show
 * and hide then add or remove the view under the showing flag. scaleBitmap resizes an image to
 * match one target edge.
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
 * 下面靠右层
 */

public class BottomRightOverlay extends View {
    /**
     * Computed by field initialisation before the constructor body runs, so the exception message
     * can include it.
     */
    public final String className = getClassName();
    protected WindowManager windowManager;
    protected Service service;
    public int screenHeight = 0, screenWidth = 0;

    public BottomRightOverlay(Context context) {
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
            // Swapping ensures screenWidth is the larger value, e.g. 1440x3200 is stored as
            // 3200x1440, independent of current orientation.
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }
    }


    /**
     * Mode 0 divides the target by the old width and mode 1 by the old height, and both sides are
     * then multiplied by that scale. E.g. 120x80 with value 60 in mode 0 gives 0.5 and 60x40.
     * Unknown modes leave scale 0, and createScaledBitmap does not accept a 0x0 size.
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
        // Only API 25 satisfies the middle test and gets TYPE_PHONE. O and later get
        // TYPE_APPLICATION_OVERLAY, and N or below gets TYPE_TOAST.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // Not focusable, so the overlay never takes key events from the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Offsets are measured from the bottom-right corner, so zero keeps the window tight
        // against it.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * Mirrors whether addView has run without a removeView since.
     */
    protected boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // If the view is already attached, show skips addView and just invalidates.
        if (showing) {
            refresh();
            return;
        }
        if (layoutParams == null) {
            throw new RuntimeException(className + " mParams not init! you should init it!");
        }
        // The flag is set only after addView returns, so a throwing addView leaves the view marked
        // as hidden.
        windowManager.addView(this, layoutParams);
        showing = true;
    }

    public void hide() {
        // No removeView happens unless the view was added by show.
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
     * Gives the same result as hide, because hide already checks the flag.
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
