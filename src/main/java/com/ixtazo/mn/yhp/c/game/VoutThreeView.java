/*
 * Shows a toggleable overlay view that draws three dash-joined text labels in stacked rows over a
 * scaled front image. The constructor loads the front image and a blank back image, picks a text
 * size from the screen height, clears the labels and sizes the window to the front image.
 * appendLabel adds an entry to one label and calls refresh, and onDraw paints the current image
 * plus, in the on state, the labels. Orientation changes swap between the labelled front image and
 * the blank back image; toggle releases both images, after which configuration changes are
 * ignored.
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
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

public class VoutThreeView extends ToggleOverlay {
    public final String logTag = getClassName();
    // display states
    private final int stateOff = 0, stateOn = 1, stateFull = 2;
    /**
     * One of stateOff, stateOn or stateFull, or -1 before loadBitmaps and after toggle; -1 makes
     * onTouchEvent pass touches on.
     */
    protected int stage = -1;
    protected int pendingFlag = 0;
    protected int frontHeight;

    /**
     * currentBitmap only aliases frontBitmap, backBitmap or null, so toggle recycles just those
     * two.
     */
    protected Bitmap backBitmap = null, frontBitmap = null, currentBitmap = null;
    protected Bitmap[] frames = null;
    protected long lastUpdate = 0;

    /**
     * popFpText is written and drawn under the type key "left".
     */
    protected String popFpText = "", rightText = "", popText = "";
    protected int textSize = 28;
    /**
     * Checked against the dash-free length before an entry is added, so a label can end slightly
     * past 88.
     */
    protected int maxLength = 88;

    public VoutThreeView(Context context) {
        super(context);
        // loadBitmaps runs first because it sets currentBitmap, whose size initLayoutParams reads,
        // and textSize.
        loadBitmaps(context);
        resetLabels();
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    private void loadBitmaps(Context context) {

        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vout_three);
        // 11.6% of the screen height, truncated: 1080 gives (int) 125.28 = 125.
        frontBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.116F), stateOn);
        // The source is recycled only if scaleBitmap returned a different bitmap; otherwise it is
        // frontBitmap.
        if (!bitmap.equals(frontBitmap))
            bitmap.recycle();

        frontHeight = frontBitmap.getHeight();
        bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_null);
        backBitmap = scaleBitmap(bitmap, frontHeight, stateOn);
        if (!bitmap.equals(backBitmap))
            bitmap.recycle();

        currentBitmap = frontBitmap;
        stage = stateOn;

        // First matching range wins: 720 gives 26, 1080 gives 39, 1440 gives 52, higher gives 65.
        if (screenHeight <= 720) {
            textSize = 26;
        } else if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 39;
        } else if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 52;
        } else if (screenHeight > 1440) {
            textSize = 65;
        }
    }

    /**
     * Skips null and already-recycled bitmaps, so toggle can release either field in any state.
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
        canvas.drawBitmap(currentBitmap, 0, 0, new Paint());
    }

    /**
     * Empties all labels and calls refresh; the constructor calls it before the first layout.
     */
    public void resetLabels() {
        popFpText = "";
        rightText = "";
        popText = "";
        refresh();
    }

    /**
     * Draws one label in bold black text at 75% width, inset by a 25th of the front width, e.g. 20
     * px on a 500-px image; an unknown type draws nothing. For a 125-px image, left sits at 125 /
     * 4 = 31, pop at (int)(125 / 1.6) = 78 and right at (int)(125 / 1.02) = 122.
     */
    public void drawLabels(Canvas canvas, String text, String type) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        p.setColor(Color.BLACK);
        p.setTypeface(font);
        p.setStyle(Style.FILL);
        p.setTextAlign(Align.LEFT);
        p.setTextScaleX(0.75F);
        p.setTextSize(textSize);


        if (type.equals("left")) {
            canvas.drawText(text, frontBitmap.getWidth() / 25, frontBitmap.getHeight() / 4, p);
        }
        if (type.equals("right")) {
            canvas.drawText(text, frontBitmap.getWidth() / 25, (int) (frontBitmap.getHeight() / 1.02), p);
        }
        if (type.equals("pop")) {
            canvas.drawText(text, frontBitmap.getWidth() / 25, (int) (frontBitmap.getHeight() / 1.6), p);
        }
    }

    /**
     * Adds num to the one label matched by the else-if chain, dash-joined, then calls refresh;
     * left "5" plus "6" becomes "5-6".
     */
    public void appendLabel(String num, String type) {
        if (type.equals("left")) {
            // Dashes are removed before counting, so "5-6" counts as 2 against maxLength.
            String texNum = popFpText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                // The first entry is stored alone, with no leading dash.
                if (popFpText != "") {
                    popFpText = popFpText + "-" + num;
                } else {
                    popFpText = num;
                }
                refresh();
            }
        } else if (type.equals("right")) {
            String texNum = rightText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                if (rightText != "") {
                    rightText = rightText + "-" + num;
                } else {
                    rightText = num;
                }
                refresh();
            }
        } else if (type.equals("pop")) {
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
    public void toggle() {
        super.toggle();
        // After the superclass toggle, the stage and current image are cleared before the images
        // are recycled, so draws paint nothing and touches go to the superclass.
        stage = -1;
        currentBitmap = null;
        recycleBitmap(backBitmap);
        backBitmap = null;
        recycleBitmap(frontBitmap);
        frontBitmap = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Once toggle has released the images there is nothing to swap or size, so the method
        // stops here.
        if (frontBitmap == null) {
            return;
        }
        // Portrait shows the blank back image in the off state, hiding the labels; landscape
        // restores the front image and labels; other orientations change nothing.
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
        // Re-size the window to the current image and apply it.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Labels are painted over the background only in the on state.
        if (stage == stateOn) {
            drawLabels(canvas, popFpText, "left");
            drawLabels(canvas, rightText, "right");
            drawLabels(canvas, popText, "pop");
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null image means the view has been toggled off; the superclass handles the touch.
        if (null == currentBitmap) {
            return super.onTouchEvent(event);
        }

        int bitmapWidth = frontBitmap.getWidth();
        int bitmapHeight = frontBitmap.getHeight();
        // Only ACTION_UP is handled here.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
                + event.getRawY());

        // The full state returns to the front image in the on state, off and on keep their image,
        // and any other stage is passed on.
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
