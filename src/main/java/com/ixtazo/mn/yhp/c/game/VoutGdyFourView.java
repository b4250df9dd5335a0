/*
 * Shows an overlay view that draws three dash-joined text labels in black over a scaled front
 * image. Construction decodes the front image and a blank back image of the same target height,
 * picks a text size from the screen height, calls clear and sizes the window to the front image.
 * showCards adds entries to one label and calls refresh, and onDraw paints the current image plus
 * the labels while in the on state. Orientation changes switch between the labelled front image
 * and the blank back image, and dismiss releases both.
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

public class VoutGdyFourView extends BottomRightOverlay {
    public final String logTag = getClassName();
    // display states
    private final int stateOff = 0, stateOn = 1, stateFull = 2;
    /**
     * -1 until loadBitmaps sets the on state, and again after dismiss; onTouchEvent passes touches
     * on for -1.
     */
    protected int stage = -1;
    protected int pendingFlag = 0;
    protected int frontHeight;

    /**
     * currentBitmap is only an alias of frontBitmap, backBitmap or null, so only those two are
     * recycled.
     */
    protected Bitmap backBitmap = null, frontBitmap = null, currentBitmap = null;
    protected Bitmap[] frames = null;
    protected long lastUpdate = 0;

    /**
     * Dash-joined labels; popFpText and rightText are drawn on the same baseline near the bottom,
     * popText in the upper half.
     */
    protected String popFpText = "", rightText = "", popText = "";
    protected int textSize = 30;
    /**
     * A label is still extended while its dash-free length is below this, so the last entry may
     * take it past the cap.
     */
    protected int maxLength = 50;

    public VoutGdyFourView(Context context) {
        super(context);
        // loadBitmaps sets currentBitmap and textSize, both needed by the calls after it.
        loadBitmaps(context);
        clear();
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.voutcard_gdy_four);
        // 11.61% of the screen height, truncated: 1440 gives (int) 167.18 = 167.
        frontBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.1161F), stateOn);
        // Recycling is skipped when scaleBitmap returned its input, since that object is now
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


        // The ranges are disjoint, so one assignment runs: 720 gives 30, 1080 gives 45, 1440 gives
        // 60.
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
     * Tolerates null and already-recycled bitmaps so dismiss can run safely on either field.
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
     * Draws one label in bold black text at 70% width from x = 1; an unknown type draws nothing.
     * For a 167-px front image, pop_fp and right both use the baseline (int)(167 / 1.15) = 145 and
     * pop uses (int)(167 / 2.6) = 64.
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
            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 1.15), p);
        }
        if (type.equals("right")) {

            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 1.15), p);
        }
        if (type.equals("pop")) {

            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 2.6), p);
        }
    }

    /**
     * Adds num to the label named by type, joined by a dash, and calls refresh only when that
     * label changed; popText "2" plus "8" becomes "2-8".
     */
    public void showCards(String num, String type) {
        if (type.equals("pop_fp")) {
            // Dashes are stripped before measuring, so "2-8" counts as 2 against maxLength.
            String texNum = popFpText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                // An empty label takes num alone, with no leading dash.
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
        // The stage and current image are cleared before recycling, so later draws paint nothing
        // and touches go to the superclass.
        stage = -1;
        currentBitmap = null;
        recycleBitmap(backBitmap);
        backBitmap = null;
        recycleBitmap(frontBitmap);
        frontBitmap = null;
    }

    /**
     * Empties all three labels and calls refresh; the constructor calls it before the first
     * layout.
     */
    public void clear() {
        popFpText = "";
        rightText = "";
        popText = "";
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait switches to the blank back image in the off state, so onDraw paints no labels;
        // landscape brings back the front image and labels; other orientations change nothing.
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
        // Labels are layered over the background only in the on state.
        if (stage == stateOn) {
            drawLabels(canvas, popFpText, "pop_fp");

            drawLabels(canvas, rightText, "right");
            drawLabels(canvas, popText, "pop");
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image the touch is left to the superclass.
        if (null == currentBitmap) {
            return super.onTouchEvent(event);
        }

        int bitmapWidth = frontBitmap.getWidth();
        int bitmapHeight = frontBitmap.getHeight();
        // Only the lift of a touch is acted on.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
                + event.getRawY());

        // Only the full state changes anything, returning to the front image in the on state; off
        // and on keep their image, and any other stage is passed on.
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
        // Each handled lift re-applies the layout for the current image, refreshes and consumes
        // the event.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
