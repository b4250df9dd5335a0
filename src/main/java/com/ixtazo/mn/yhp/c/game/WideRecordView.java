/*
 * Shows a thin floating bar whose background switches between a landscape and a portrait bitmap
 * with the device orientation. In the expanded landscape state it prints the accumulated record
 * string, with entries joined by "-". The constructor scales the bitmaps, clears the text and
 * sizes the overlay window. onConfigurationChanged and the finger-up handler change state and
 * currentBitmap and then push new layout parameters through windowManager. After toggle recycles
 * the bitmaps, currentBitmap stays null, which turns the later handlers into no-ops or hands them
 * to the superclass.
 */
package com.ixtazo.mn.yhp.c.game;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

public class WideRecordView extends ToggleOverlay {

    public final String logTag = getClassName();//打印日志的tag

    /**
     * Possible values of state; -1 is used once toggle has released the bitmaps.
     */
    private final int collapsed = 0, expanded = 1, pending = 2;

    /**
     * 浮层状态
     * 0-portrait,收缩
     * 1-landscape,展开,显示出牌记录
     * 2-点击后切换到展开
     */
    protected int state = -1;

    protected int cellHeight;//横版背景高度，也用作竖版背景的高度
    protected int cellSize = 0;

    //背景图片资源
    protected Bitmap portraitBitmap = null;//竖版背景图片资源
    protected Bitmap landscapeBitmap = null;//横版背景图片资源
    protected Bitmap currentBitmap = null;//当前背景图片

    protected Bitmap[] bitmaps = null;

    protected long lastTime;

    /**
     * Text painted on the left, grown by addRecord and emptied by clearText.
     */
    protected String recordText;

    protected String rightRecord;

    protected int textSize;
    /**
     * Limit of 100 characters on the record, with the "-" separators excluded from the count.
     */
    private int maxLength;

    public WideRecordView(Context context) {
        super(context);
        lastTime = 0;
        recordText = "";
        rightRecord = "";
        textSize = 30;
        maxLength = 100;
        loadBitmaps(context);
        clearText();
        // Depends on loadBitmaps having set currentBitmap; the overlay opens at the landscape
        // bitmap's dimensions.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    /**
     * 加载浮层资源图片
     *
     * @param context 上下文
     */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();

        int landscapeBitmapId = R.drawable.voutcard_left_c;//横屏背景图片ID
        int portraitBitmapId = R.drawable.bg_null;//竖屏背景图片ID

        Bitmap bitmap = BitmapFactory.decodeResource(res, landscapeBitmapId);
        // The landscape bitmap is scaled with 5.5% of screenHeight, e.g. 1080 gives (int) 59.4 =
        // 59; the scaled height is kept in cellHeight and reused as the portrait bitmap's target.
        landscapeBitmap = this.scaleBitmap(bitmap, (int) (screenHeight * 0.055f), 1);
        // Skips recycling when scaleBitmap handed back the same object, otherwise the stored
        // landscape bitmap would be destroyed.
        if (!bitmap.equals(landscapeBitmap)) bitmap.recycle();
        cellHeight = landscapeBitmap.getHeight();

        bitmap = BitmapFactory.decodeResource(res, portraitBitmapId);
        portraitBitmap = this.scaleBitmap(bitmap, cellHeight, 1);
        if (!bitmap.equals(portraitBitmap)) bitmap.recycle();


        //默认横屏展开状态
        currentBitmap = landscapeBitmap;
        state = expanded;

        // Sets the font size from the screen height band in place of the default of 30, e.g. 1440
        // falls in the third band and gets 56.
        if (screenHeight <= 720) {
            textSize = 27;
        } else if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 42;
        } else if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 56;
        } else if (screenHeight > 1440) {
            textSize = 70;
        }


    }

    /**
     * 回收图片
     *
     * @param bitmap 要回收的图片，可为空
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    /**
     * 画背景
     *
     * @param canvas 画布
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    public void clearText(){
        recordText = "";
        refresh();
    }

    /**
     * 画记录
     *
     * @param canvas    画布
     * @param recordStr 要显示的记录
     */
    public void drawRecord(Canvas canvas, String recordStr, String LorR) {
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD); //加粗的效果
        paint2.setColor(Color.BLACK);//字体颜色
        paint2.setTypeface(tf);
        paint2.setStyle(Paint.Style.FILL);//绘制类型 实心
        paint2.setTextAlign(Paint.Align.LEFT);//左对齐
        paint2.setTextScaleX(0.64f);
        paint2.setTextSize(textSize);
        int textWidth;
        // The baseline is the landscape height divided by 1.4, e.g. 59 / 1.4 = 42.1, truncated to
        // 42; the x offset is one twenty-fourth of the width.
        int textHeight = (int) (landscapeBitmap.getHeight() / 1.4);
        if (LorR.equals("left")) {
            textWidth = landscapeBitmap.getWidth() / 24;
            canvas.drawText(recordStr, textWidth, textHeight, paint2);
        }

    }

    public void addRecord(String value, String who) {
        // Values for any side but "left" are dropped without a redraw.
        if (who.equals("left")) {
            // The length is measured before the new value is added, so a record with 99 non-dash
            // characters still accepts one more entry and passes 100.
            int textlLength = recordText.replace("-", "").length();
            if (value != "" && textlLength<maxLength) {
                if (recordText != "") {
                    recordText = recordText + "-" + value;
                } else {
                    recordText = value;//覆盖
                }
                refresh();
            }
        }
    }

    @Override
    public void toggle() {
        super.toggle();
        state = -1;
        // With currentBitmap null, onConfigurationChanged returns at once and onTouchEvent passes
        // events to the superclass, so the recycled bitmaps are not used.
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation outside the two cases keeps the current state and bitmap, and the window
        // is resized to it all the same.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                state = expanded;
                currentBitmap = landscapeBitmap;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                state = collapsed;
                currentBitmap = portraitBitmap;
                break;
        }
        this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);//绘制背景
        if (state == expanded) {
            drawRecord(canvas, recordText, "left");//绘制左边
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int width = landscapeBitmap.getWidth();
        int height = landscapeBitmap.getHeight();

//      触屏事件
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String log = "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY();
            Log.e(logTag, log);
            switch (state) {
                case 0:
                case 1:

                    break;
                // The pending state switches to the expanded landscape bitmap before the relayout
                // below.
                case 2:
                    currentBitmap = landscapeBitmap;
                    state = expanded;
                    break;
                // Other states, including -1, are not consumed here.
                default:
                    return super.onTouchEvent(event);
            }

            this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
            refresh();
            return true;
        }
        return super.onTouchEvent(event);
    }

}
