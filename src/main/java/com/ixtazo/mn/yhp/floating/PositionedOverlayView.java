package com.ixtazo.mn.yhp.floating;

import android.content.Context;

/**
 * 可拖动定位层：OverlayView 放在 x、y 处
 */
public class PositionedOverlayView extends OverlayView {

    public PositionedOverlayView(Context context) {
        super(context);
    }

    /**
     * x and y are measured from the top-left corner of the screen.
     */
    public void setLayout(int width, int height, int x, int y) {
        setLayout(width, height);
        layoutParams.x = x;
        layoutParams.y = y;
    }
}
