package com.ixtazo.mn.yhp.floating;

import android.content.Context;

/**
 * 左上角层：与 OverlayView 相同，停靠在左上角
 */
public class CornerOverlayView extends OverlayView {

    public CornerOverlayView(Context context) {
        super(context);
    }
}
