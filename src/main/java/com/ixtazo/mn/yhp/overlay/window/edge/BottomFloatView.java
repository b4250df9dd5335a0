/*
 * Shows this view as a system overlay window pinned to the bottom-right corner, created from a
 * Service. The constructor records the window manager and the display size, swapped so screenWidth
 * holds the longer side. Callers must run initLayoutParams before show; show adds the window once
 * and later only redraws, while hide and detachIfAttached remove it. The attached flag keeps
 * addView and removeView paired.
 */
package com.ixtazo.mn.yhp.overlay.window.edge;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class BottomFloatView extends View {

    public final String className=getClassName();
    protected WindowManager windowManager;
    protected Service service;
    protected WindowManager.LayoutParams layoutParams=null;

    /**
     * True only between a successful addView in show and the removeView in hide, so the window
     * manager never gets a second add or a remove of a view it does not hold.
     */
    protected boolean attached=false;

    public int screenWidth;
    public int screenHeight;


    public BottomFloatView(Context context) {
        super(context);
        if(!(context instanceof Service)){
            throw new RuntimeException(className + " must run in a Service");
        }
        service=(Service)context;
        windowManager=(WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Swaps so width is the longer side whatever the orientation at creation, e.g. a 1080x2340
        // portrait reading becomes 2340x1080.
        if(screenWidth < screenHeight){
            int a = screenWidth;
            int b = screenHeight;
            screenWidth = b;
            screenHeight = a;
        }

    }

    /**
     * Keeps the aspect ratio: direction 0 makes the height dstSize and 1 makes the width dstSize,
     * so a 200x100 bitmap with dstSize 50 and direction 0 gets ratio 0.5 and becomes 100x50. Any
     * other direction leaves ratio 0 and both sizes 0; value only appears in the log line.
     */
    public Bitmap scaleBitmap(Bitmap src,int dstSize,int direction,String value) {
        int w = src.getWidth();
        int h = src.getHeight();
        float ratio = 0;
        switch (direction){
            case 0:
                ratio = (float) dstSize / (float) h;
                break;
            case 1:
                ratio = (float) dstSize / (float) w;
                break;
        }

        int max=(int)(w*ratio);
        int may=(int)(h*ratio);
        Log.e("竖版画图","w="+max+",h="+may+",val="+value);

        return Bitmap.createScaledBitmap(src,max, may, true);
    }
    public void detachIfAttached(){
        if(isAttached()){
            hide();
        }
    }
    public void initLayoutParams(int width, int height){
        layoutParams = new WindowManager.LayoutParams();
        // The window type depends on API level: application overlay from 26, phone on 25, toast at
        // 24 and below.
        if(Build.VERSION.SDK_INT>=26){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else if(Build.VERSION.SDK_INT>24){
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }else{
            layoutParams.type= WindowManager.LayoutParams.TYPE_TOAST;
        }
        // NOT_FOCUSABLE leaves key input with whatever app is underneath the overlay.
        layoutParams.flags= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.format= PixelFormat.RGBA_8888;
        layoutParams.gravity= Gravity.RIGHT|Gravity.BOTTOM;

        // With right and bottom gravity, zero offsets place the window flush in the bottom-right
        // corner.
        layoutParams.x=0;
        layoutParams.y=0;
        layoutParams.width = width;
        layoutParams.height = height;

    }
    public boolean isAttached() {
        return attached;
    }

    public void show(){
        // A second show on an attached view only redraws it rather than adding it again.
        if(attached){
            refresh();
            return;
        }
        if(layoutParams==null){
            throw new RuntimeException(className+" mParams not init! you should init it!");
        }
        windowManager.addView(this, layoutParams);
        attached=true;
    }
    public void hide(){
        if(!attached){
            return;
        }
        windowManager.removeView(this);
        attached=false;
    }
    public void refresh(){
        invalidate();
    }

    protected String getClassName() {
        return getClass().toString();
    }
}
