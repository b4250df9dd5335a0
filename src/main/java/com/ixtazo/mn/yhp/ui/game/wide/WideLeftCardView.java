/*
 * Presents a wider, shorter card bitmap as a floating overlay and writes three dash-joined labels
 * onto it, two on the bottom line and one on the top. The constructor loads and scales the card
 * and bg_null bitmaps, chooses a font size from the screen height, clears the labels and sizes the
 * window. appendText grows a label and redraws; configuration changes swap bitmaps and resize the
 * window. toggle() releases both bitmaps, after which drawing, layout and touch handling stop
 * using them.
 */
package com.ixtazo.mn.yhp.ui.game.wide;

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

public class WideLeftCardView extends ToggleOverlay {
    public final String tag = this.getClassName();

    private final int stateIdle = 0;
    private final int stateShown = 1;
    private final int stateFlipped = 2;

    /**
     * -1 once toggle() has released the bitmaps, 0 for the bg_null bitmap, 1 for the card with
     * labels. onTouchEvent maps 2 back to 1.
     */
    protected int orientation = -1;
    protected int phase = 0;
    protected int cardHeight;

    protected Bitmap portraitBitmap = null;
    protected Bitmap cardBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap[] frames = null;

    protected long timestamp = 0;

    protected String leftText = "";
    protected String rightText = "";
    protected String popText = "";

    protected int textSize = 24;
    /**
     * Allows twice as many dash-free characters per label as the four-label cards, checked before
     * each append.
     */
    protected int maxLength = 100;

    public WideLeftCardView(Context context) {
        super(context);
        // Runs before initLayoutParams, which needs currentBitmap's size. If loading fails inside
        // the catch, currentBitmap stays null and that call throws.
        this.loadBitmaps(context);
        this.clearText();
        this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    private void loadBitmaps(Context context) {
        try {
            Resources resources = context.getResources();

            Bitmap temp = BitmapFactory.decodeResource(resources, R.drawable.voutcard_w_left);
            // 9.2% of screen height, truncated: 1080 * 0.092 = 99.36 gives 99.
            cardBitmap = this.scaleBitmap(temp, (int)(screenHeight*0.092f), 1);

            // Keep the source alive when scaleBitmap returned it unchanged, since it is then
            // cardBitmap itself.
            if (!temp.equals(cardBitmap)) {
                temp.recycle();
            }

            cardHeight = cardBitmap.getHeight();

            temp = BitmapFactory.decodeResource(resources, R.drawable.bg_null);
            portraitBitmap = this.scaleBitmap(temp, cardHeight, 1);

            if (!temp.equals(portraitBitmap)) {
                temp.recycle();
            }

            currentBitmap = cardBitmap;
            this.orientation = 1;

            //根据屏幕尺寸设置字体大小
            if(this.screenHeight <= 720){
                // Tiers: up to 720 gives 26, up to 1080 gives 36, up to 1440 gives 54, and above
                // that 68.
                textSize = 26;

            }else if(this.screenHeight > 720 && this.screenHeight <= 1080){
                textSize = 36;

            }else if(this.screenHeight > 1080 && this.screenHeight <= 1440){
                textSize = 54;

            }else if(this.screenHeight > 1440){
                textSize = 68;
            }

        } catch (Exception e) {
            // Only printed; a failure before the tiers leaves textSize at 24.
            e.printStackTrace();
        }
    }

    /**
     * Ignores null and already-recycled bitmaps, so toggle() can release both fields in any state.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if(bitmap == null){
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    private void drawCurrent(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }

        Paint paint = new Paint();

        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    public void clearText(){
        this.leftText = "";
        this.rightText = "";
        this.popText = "";
        this.refresh();
    }

    //绘制文字
    public void drawLabel(Canvas canvas, String text, String side){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        paint.setColor(Color.BLACK);// 设置黑色
        paint.setTypeface(font);
        paint.setStyle(Paint.Style.FILL);// 设置实心
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(0.6f);
        paint.setTextSize(this.textSize);

        if(side.equals("left")){
            // Left label sits on the bottom line: 99 / 1.16 = 85.3 gives baseline 85, starting at
            // width/30.
            canvas.drawText(text, cardBitmap.getWidth()/30, (int)(cardBitmap.getHeight()/1.16), paint);
        }
        if(side.equals("right")){
            // Right label uses almost the same bottom baseline (99 / 1.15 gives 86) but starts at
            // half width, so the two labels share the lower strip.
            canvas.drawText(text, cardBitmap.getWidth()/2, (int)(cardBitmap.getHeight()/1.15), paint);
        }
        if(side.equals("pop")){
            // Pop label is the top line: 99 / 2.6 gives baseline 38, at the same x as the left
            // label.
            canvas.drawText(text, cardBitmap.getWidth()/30, (int)(cardBitmap.getHeight()/2.6), paint);
        }
    }

    /**
     * Appends with a dash separator once a label has content, e.g. "ab" then "cd" gives "ab-cd".
     * The 100-character cap ignores dashes and is checked before appending. An unknown side
     * changes nothing.
     */
    public void appendText(String text, String side){
        if(side.equals("left")){
            String tmp = this.leftText.replace("-","");
            if(text != "" && tmp.length() < this.maxLength){
                if (this.leftText != ""){
                    this.leftText += ("-" + text);
                }else{
                    this.leftText = text;
                }
                this.refresh();
            }
        }
        if(side.equals("right")){
            String tmp = this.rightText.replace("-","");
            if(text != "" && tmp.length() < this.maxLength){
                if (this.rightText != ""){
                    this.rightText += ("-" + text);
                }else{
                    this.rightText = text;
                }
                this.refresh();
            }
        }
        if(side.equals("pop")){
            String tmp = this.popText.replace("-","");
            if(text != "" && tmp.length() < this.maxLength){
                if (this.popText != ""){
                    this.popText += ("-" + text);
                }else{
                    this.popText = text;
                }
                this.refresh();
            }
        }
    }

    /**
     * Clears orientation and currentBitmap after the superclass toggle and before recycling, so
     * later draws, configuration changes and touches skip the released bitmaps.
     */
    @Override
    public void toggle() {
        super.toggle();

        this.orientation = -1;
        this.currentBitmap = null;

        recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;

        recycleBitmap(this.cardBitmap);
        this.cardBitmap = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After toggle() there is no bitmap to size the window to.
        if (currentBitmap == null) return;


        // Portrait shows the bg_null bitmap without labels and landscape the card. Other values
        // keep the current bitmap but still resize the window.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.orientation = 0;
                this.currentBitmap = this.portraitBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.orientation = 1;
                this.currentBitmap = this.cardBitmap;
                break;
        }

        this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawCurrent(canvas);
        // Label coordinates come from the card bitmap, so text is drawn only in card mode.
        if(this.orientation == 1){
            this.drawLabel(canvas, leftText, "left");
            this.drawLabel(canvas, rightText, "right");
            this.drawLabel(canvas, popText, "pop");
        }
    }

    /**
     * Acts on ACTION_UP only while bitmaps exist. Modes 0 and 1 re-fit the window, mode 2 restores
     * the card, and the tap is consumed; everything else goes to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        }

        this.cardBitmap.getWidth();
        this.cardBitmap.getHeight();

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

        switch (orientation) {
            case 0:
            case 1:
                break;
            case 2:
                currentBitmap = this.cardBitmap;
                orientation = 1;
                break;
            default:
                return super.onTouchEvent(event);
        }

        this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);

        this.refresh();
        return true;
    }

}
