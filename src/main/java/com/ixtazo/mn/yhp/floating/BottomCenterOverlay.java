/*
 * Shows a View as a floating system window pinned to the bottom centre of the screen, added and
 * removed through the application WindowManager. The constructor accepts only a Service context
 * and records the real screen size with the longer side as width. initLayoutParams must build the
 * window parameters before show adds the view. The showing flag is the state that show, hide and
 * dismiss share so the view is never added or removed twice, and scaleBitmap resizes images to a
 * target edge.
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
 * 下面居中层
 */

public class BottomCenterOverlay extends View {
    /**
     * Filled in by field initialisation after the super constructor and before the constructor
     * body, so the error message below can already use it; it holds getClass().toString(), which
     * names the runtime class.
     */
    public final String className = getClassName();
    protected WindowManager windowManager;
    protected Service service;
    public int screenHeight = 0, screenWidth = 0;

    public BottomCenterOverlay(Context context) {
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
            // The swap makes width the longer side whatever the current rotation, e.g. real
            // metrics of 1080x2340 give screenWidth 2340 and screenHeight 1080.
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;
        }
    }


    /**
     * Keeps the aspect ratio: mode 0 scales so the width equals valueToBeMatch, mode 1 so the
     * height does. E.g. a 200x100 bitmap with value 50 in mode 0 gives scale 0.25 and a 50x25
     * result. Any other mode leaves scale at 0, which asks createScaledBitmap for a 0x0 bitmap,
     * and that call rejects it.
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

        // The int casts truncate, so 75 * 0.33 = 24.75 becomes 24.
        int newW = (int) (oldW * scale);
        int newH = (int) (oldH * scale);
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }

    /**
     * 背景为透明
     */
    protected WindowManager.LayoutParams layoutParams = null;

    /**
     * This must run before show, which throws while layoutParams is null.
     */
    public void initLayoutParams(int width, int height) {
        layoutParams = new WindowManager.LayoutParams();
        // The window type follows the SDK level: O and later use TYPE_APPLICATION_OVERLAY. The
        // middle branch, above N but below O, covers only API 25 and uses TYPE_PHONE. N and older
        // use TYPE_TOAST.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // FLAG_NOT_FOCUSABLE keeps key input going to the window behind the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // RGBA_8888 keeps an alpha channel, so areas that are not drawn stay see-through.
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With this gravity, x and y are offsets from the bottom-centre point, so zero pins the
        // window there.
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * True only between a successful addView and the matching removeView.
     */
    protected boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // Calling show while already showing does not add the view a second time; it only asks for
        // a redraw.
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
     * Behaves the same as hide, which already returns early when the view is not showing.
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
