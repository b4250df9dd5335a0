/*
 * Shows an overlay view that draws up to three dash-joined text labels over a scaled front image.
 * The constructor decodes and scales the front image and a blank back image, picks a text size
 * from the screen height, clears the labels and sizes the window to the front image. Callers add
 * entries through appendLabel, which rebuilds one label and calls refresh; onDraw paints the
 * current image and, only in the on state, the labels. Orientation changes swap between the front
 * image with labels and the blank back image, and dismiss releases both images.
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
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.BottomRightOverlay;

public class VoutFourRightGdyView extends BottomRightOverlay {
    public final String logTag = getClassName();
    // display states
    private final int stateOff = 0, stateOn = 1, stateFull = 2;
    /**
     * Holds stateOff, stateOn or stateFull; it is -1 before loadBitmaps runs and after dismiss,
     * and onTouchEvent then hands touches to the superclass.
     */
    protected int stage = -1;
    protected int pendingFlag = 0;
    /**
     * Scaled front height, passed as the target height when the back image is scaled.
     */
    protected int frontHeight;

    /**
     * currentBitmap always points at frontBitmap, backBitmap or null, so it is never recycled on
     * its own; dismiss releases the other two.
     */
    protected Bitmap backBitmap = null, frontBitmap = null, currentBitmap = null;
    protected Bitmap[] frames = null;
    protected long lastUpdate = 0;

    /**
     * Dash-joined labels, emptied by resetLabels and grown by appendLabel; popFpText is drawn in
     * red at mid-height, rightText near the bottom and popText in the upper half.
     */
    protected String popFpText = "", rightText = "", popText = "";
    protected int textSize = 30;
    /**
     * Cap on a label's length counted without dashes; it is checked before adding, so at 49
     * characters adding "10" still gives 51.
     */
    protected int maxLength = 50;

    public VoutFourRightGdyView(Context context) {
        super(context);
        // loadBitmaps must run first: it sets currentBitmap, whose size initLayoutParams reads
        // below, and textSize.
        loadBitmaps(context);
        resetLabels();
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.voutcard_four_right_gdy);
        // Target height is 11.61% of the screen height, truncated: a 1080-px screen gives (int)
        // 125.39 = 125.
        frontBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.1161F), stateOn);
        // Recycle the decoded source unless scaleBitmap handed back the same bitmap, which is now
        // in use as frontBitmap.
        if (!bitmap.equals(frontBitmap))
            bitmap.recycle();

        frontHeight = frontBitmap.getHeight();
        bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_null);
        backBitmap = scaleBitmap(bitmap, frontHeight, stateOn);
        if (!bitmap.equals(backBitmap))
            bitmap.recycle();

        currentBitmap = frontBitmap;
        stage = stateOn;


        // The four ranges do not overlap, so exactly one applies: 1080 falls in (720, 1080] and
        // gives 45, 2560 gives 75.
        if (screenHeight <= 720) {
            textSize = 30;
        }
        if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 45;
        }
        if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 60;
        }
        if (screenHeight > 1440) {
            textSize = 75;
        }
    }

    /**
     * Skips null and already-recycled bitmaps so dismiss can release either field in any state.
     */
    private void recycleBitmap(Bitmap bm) {
        if (bm == null) {
            return;
        }

        if (bm.isRecycled()) {
            return;
        }
        bm.recycle();
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        // Drawn at the view's top-left corner.
        canvas.drawBitmap(currentBitmap, 0, 0, new Paint());
    }

    /**
     * Draws one label in bold black text squeezed to 70% width at x = 1, with a baseline picked by
     * type; an unknown type draws nothing. For a 125-px front image, pop sits at (int)(125 / 2.6)
     * = 48, pop_fp at 125 / 2 = 62 and right at (int)(125 / 1.15) = 108.
     */
    public void drawLabels(Canvas canvas, String text, String type) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        p.setColor(Color.BLACK);
        p.setTypeface(font);
        p.setStyle(Style.FILL);
        p.setTextAlign(Align.LEFT);
        p.setTextScaleX(0.7F);
        p.setTextSize(textSize);
        if (type.equals("pop_fp")) {
            // pop_fp gets its own paint with the same settings but red.
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pp.setColor(Color.RED);
            pp.setTypeface(font);
            pp.setStyle(Style.FILL);
            pp.setTextAlign(Align.LEFT);
            pp.setTextScaleX(0.7F);
            pp.setTextSize(textSize);
            canvas.drawText(text, 1, frontBitmap.getHeight() / 2, pp);
        }
        if (type.equals("right")) {
            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 1.15), p);
        }
        if (type.equals("pop")) {
            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 2.6), p);
        }
    }

    /**
     * Appends num to the label picked by type, dash-joined, and calls refresh only when that label
     * changed; popFpText "3-4" plus "5" becomes "3-4-5".
     */
    public void appendLabel(String num, String type) {
        if (type.equals("pop_fp")) {
            // Dashes are removed before counting, so "3-4-5" counts as 3 against maxLength.
            String texNum = popFpText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                // The first entry is stored with no leading dash.
                if (popFpText != "") {
                    popFpText = popFpText + "-" + num;
                } else {
                    popFpText = num;
                }
                refresh();
            }
        }

        if (type.equals("right")) {
            String texNum = rightText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                if (rightText != "") {
                    rightText = rightText + "-" + num;
                } else {
                    rightText = num;
                }
                refresh();
            }
        }
        if (type.equals("pop")) {
            String texNum = popText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                if (popText != "") {
                    popText = popText + "-" + num;
                } else {
                    popText = num;
                }
                refresh();
            }
        }


    }

    @Override
    public void dismiss() {
        super.dismiss();
        // currentBitmap is cleared before the images are recycled, so drawBackground draws nothing
        // and onTouchEvent passes touches on.
        stage = -1;
        currentBitmap = null;
        recycleBitmap(backBitmap);
        backBitmap = null;
        recycleBitmap(frontBitmap);
        frontBitmap = null;
    }

    public void resetLabels() {
        popFpText = "";
        rightText = "";
        popText = "";
        // The constructor calls this before the window is first laid out.
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait shows the blank back image in the off state, so onDraw skips the labels;
        // landscape restores the front image with labels. Any other orientation keeps the current
        // stage and image.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                stage = stateOff;
                currentBitmap = backBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                stage = stateOn;
                currentBitmap = frontBitmap;
                break;
        }
        // Resize the window to the now-current image and push the new params to the window
        // manager.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Labels are painted only in the on state, on top of the background.
        if (stage == stateOn) {
            drawLabels(canvas, popFpText, "pop_fp");

            drawLabels(canvas, rightText, "right");
            drawLabels(canvas, popText, "pop");
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no current image, touches go to the superclass.
        if (null == currentBitmap) {
            return super.onTouchEvent(event);
        }

        int bitmapWidth = frontBitmap.getWidth();
        int bitmapHeight = frontBitmap.getHeight();
        // Only a finger lift is handled here; downs and moves go to the superclass.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
                + event.getRawY());

        // Off and on keep their image, the full state drops back to the front image in the on
        // state, and any other stage such as -1 is passed on.
        switch (stage) {
            case stateOff:
            case stateOn:
                break;
            case stateFull: {
                currentBitmap = frontBitmap;
                stage = stateOn;
            }
            break;
            default:
                return super.onTouchEvent(event);
        }
        // Each handled lift re-sizes the window to the current image, refreshes and consumes the
        // event.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
