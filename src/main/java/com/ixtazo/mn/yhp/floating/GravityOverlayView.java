package com.ixtazo.mn.yhp.floating;

import android.content.Context;

/**
 * 按方向停靠层：ToggleOverlay 停靠在 vGravity、hGravity 指的一角
 */
public class GravityOverlayView extends ToggleOverlay {

    public GravityOverlayView(Context context) {
        super(context);
    }

    /**
     * x is the offset from the edge that hGravity names; vGravity and hGravity are Gravity.TOP /
     * Gravity.BOTTOM and Gravity.LEFT / Gravity.RIGHT. Called again on a shown view before
     * updateViewLayout, so it rebuilds the parameters in place.
     */
    public void setLayout(int x, int vGravity, int hGravity, int width, int height) {
        initLayoutParams(width, height);
        layoutParams.gravity = vGravity | hGravity;
        layoutParams.x = x;
    }
}
