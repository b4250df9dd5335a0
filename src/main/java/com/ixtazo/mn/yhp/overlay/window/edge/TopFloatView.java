/*
 * Shows this view as a system overlay window pinned to the top-left corner, created from a
 * Service. The constructor stores the window manager and the display size with screenWidth forced
 * to the longer side. initLayoutParams must run before show, which adds the window once and
 * afterwards just invalidates; hide and detachIfAttached remove it. The attached flag keeps add
 * and remove calls in step.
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

public class TopFloatView extends View {

    public final String className=getClassName();
    protected WindowManager windowManager;
    protected Service service;
    protected WindowManager.LayoutParams layoutParams=null;

    /**
     * Set by show after addView and cleared by hide after removeView; both methods check it first
     * so neither call is repeated.
     */
    protected boolean attached=false;

    public int screenWidth;
    public int screenHeight;


    public TopFloatView(Context context) {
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

        // Orders the two sizes so screenWidth is the longer one, e.g. 720x1600 becomes 1600x720.
        if(screenWidth < screenHeight){
            int a = screenWidth;
            int b = screenHeight;
            screenWidth = b;
            screenHeight = a;
        }

    }

    /**
     * Scales proportionally: direction 0 fits the height to dstSize and 1 fits the width, e.g.
     * 300x150 with dstSize 600 and direction 1 gives ratio 2 and a 600x300 result. Other
     * directions keep ratio 0, giving both sizes 0; value is only logged.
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
    public void initLayoutParams(int width,int height){
        layoutParams = new WindowManager.LayoutParams();
        // Overlay type by API level: application overlay from 26, phone on 25, toast at 24 and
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
        // Left and top gravity with x and y at 0 places the window exactly at the top-left corner.
        layoutParams.gravity= Gravity.LEFT|Gravity.TOP;

        layoutParams.x=0;
        layoutParams.y=0;
        layoutParams.width = width;
        layoutParams.height = height;

    }
    public boolean isAttached() {
        return attached;
    }

    public void show(){
        // If already on screen, show just invalidates so the same view is never added twice.
        if(attached){
            refresh();
            return;
        }
        // Adding without parameters is refused, so initLayoutParams has to come first.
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
