/*
 * Shows this view as a system overlay window along the top edge, shifted right by a fraction of
 * the screen width, created from a Service. Screen size comes from the real display metrics and is
 * swapped so screenWidth is the longer side. initLayoutParams must be called before show; show
 * adds the window once and later only invalidates, and hide or detachIfAttached take it down,
 * guarded by the attached flag.
 */
package com.ixtazo.mn.yhp.overlay.window.offset;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class TopOffsetFloatView extends View {

    public final String className=getClassName();
    protected WindowManager windowManager;
    protected Service service;
    protected WindowManager.LayoutParams layoutParams=null;

    protected boolean attached=false;

    public int screenWidth;
    public int screenHeight;


    public TopOffsetFloatView(Context context) {
        super(context);
        if(!(context instanceof Service)){
            throw new RuntimeException(className + " must run in a Service");
        }
        service=(Service)context;
        windowManager=(WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics count the whole display area, so the offset computed in initLayoutParams is
        // based on the full width.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Forces screenWidth to be the longer dimension, e.g. 1080x2400 becomes 2400x1080.
        if(screenWidth < screenHeight){
            int a = screenWidth;
            int b = screenHeight;
            screenWidth = b;
            screenHeight = a;
        }
    }

    /**
     * Directions here are the opposite of the edge views: 0 fits the width to dstSize and 1 fits
     * the height. For example 400x200 with dstSize 100 and direction 0 gives ratio 0.25 and
     * 100x50. Other directions leave ratio 0 and both sizes 0.
     */
    public Bitmap scaleBitmap(Bitmap src,int dstSize,int direction) {
        int w = src.getWidth();
        int h = src.getHeight();
        float ratio = 0;
        switch (direction){
            case 0:
                ratio = (float) dstSize / (float) w;
                break;
            case 1:
                ratio = (float) dstSize / (float) h;
                break;
        }

        int max=(int)(w*ratio);
        int may=(int)(h*ratio);

        return Bitmap.createScaledBitmap(src,max, may, true);
    }
    public void initLayoutParams(int width,int height){
        layoutParams = new WindowManager.LayoutParams();
        // Window type follows API level: application overlay from 26, phone on 25, toast at 24 and
        // below.
        if(Build.VERSION.SDK_INT>=26){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else if(Build.VERSION.SDK_INT>24){
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }else{
            layoutParams.type= WindowManager.LayoutParams.TYPE_TOAST;
        }
        layoutParams.flags= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format= PixelFormat.RGBA_8888;
        layoutParams.gravity= Gravity.LEFT|Gravity.TOP;

        // Offsets the window from the left by screenWidth divided by 2.3, truncated; with
        // screenWidth 2400 that is 1043 pixels.
        layoutParams.x=(int)(screenWidth/2.3);
        layoutParams.y=0;
        layoutParams.width = width;
        layoutParams.height = height;
    }
    public boolean isAttached() {
        return attached;
    }

    public void show(){
        // Showing an attached view only redraws it, so addView runs once per attach.
        if(attached){
            refresh();
            return;
        }
        // Without initLayoutParams there are no window parameters, so show throws instead of
        // adding.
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
    public void detachIfAttached(){
        if(isAttached()){
            hide();
        }
    }

    protected String getClassName() {
        return getClass().toString();
    }
}
