package com.ixtazo.mn.yhp.floating;

import android.content.Context;
import android.view.Gravity;

/**
 * 浮层：ToggleOverlay 停靠在左上角
 */
public class OverlayView extends ToggleOverlay {

    public OverlayView(Context context) {
        super(context);
    }

    /**
     * 停靠在左上角
     */
    public void setLayout(int width, int height) {
        initLayoutParams(width, height);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }
}
