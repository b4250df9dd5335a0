/*
 * Shows an overlay view with three dash-joined text labels drawn over a scaled front image, laid
 * out in two left-inset rows. The constructor loads the front image and a blank back image, fixes
 * a text size from the screen height, clears the labels and sizes the window to the front image.
 * appendLabel grows one label and calls refresh, and onDraw paints the current image and, in the
 * on state only, the labels. Portrait swaps to the blank back image without labels, landscape back
 * to the front image, and dismiss releases both images.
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

public class VoutFourRightView extends BottomRightOverlay {
    public final String logTag = getClassName();
    // display states
    private final int stateOff = 0, stateOn = 1, stateFull = 2;
    /**
     * One of stateOff, stateOn or stateFull; -1 before loadBitmaps and after dismiss, which makes
     * onTouchEvent pass touches on.
     */
    protected int stage = -1;
    protected int pendingFlag = 0;
    protected int frontHeight;

    /**
     * currentBitmap only ever aliases frontBitmap, backBitmap or null; dismiss recycles the other
     * two fields.
     */
    protected Bitmap backBitmap = null, frontBitmap = null, currentBitmap = null;
    protected Bitmap[] frames = null;
    protected long lastUpdate = 0;

    /**
     * popFpText is written and drawn under the type key "left", not "pop_fp".
     */
    protected String popFpText = "", rightText = "", popText = "";
    protected int textSize = 30;
    /**
     * Compared with the label's length minus dashes before an entry is added, so a label can end a
     * little over it.
     */
    protected int maxLength = 50;

    public VoutFourRightView(Context context) {
        super(context);
        // loadBitmaps has to come first because it sets currentBitmap, which initLayoutParams
        // reads, and textSize.
        loadBitmaps(context);
        resetLabels();
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.voutcard_four_right);

        // 11.5% of the screen height, truncated: 1080 gives (int) 124.2 = 124.
        frontBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.115F), stateOn);
        // The decoded source is recycled only when scaleBitmap returned a different bitmap;
        // otherwise it is frontBitmap itself.
        if (!bitmap.equals(frontBitmap))
            bitmap.recycle();

        frontHeight = frontBitmap.getHeight();
        bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_null);

        // The blank back image uses the front image's height as its target.
        backBitmap = scaleBitmap(bitmap, frontHeight, stateOn);
        if (!bitmap.equals(backBitmap))
            bitmap.recycle();

        currentBitmap = frontBitmap;
        stage = stateOn;

        // First match wins: 1080 gives 40, 1440 gives 55 and anything above 1440 gives 70.
        if (screenHeight <= 720) {
            textSize = 25;
        } else if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 40;
        } else if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 55;
        } else if (screenHeight > 1440) {
            textSize = 70;
        }
    }

    /**
     * Null and already-recycled bitmaps are skipped, so releasing twice has no effect.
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
     * Draws one label in bold black text at 70% width; an unknown type draws nothing. Left and
     * right are inset by a 34th of the front width, e.g. 10 px on a 340-px image, while pop starts
     * at x = 1. For a 124-px image, left and pop share the baseline (int)(124 / 2.6) = 47 and
     * right sits at (int)(124 / 1.15) = 107.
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
        if (type.equals("left")) {
            canvas.drawText(text, frontBitmap.getWidth()/34, (int) (frontBitmap.getHeight() / 2.6), p);
        }
        if (type.equals("right")) {
            canvas.drawText(text, frontBitmap.getWidth()/34, (int) (frontBitmap.getHeight() / 1.15), p);
        }
        if (type.equals("pop")) {
            canvas.drawText(text, 1, (int) (frontBitmap.getHeight() / 2.6), p);
        }
    }

    /**
     * Adds num to the label chosen by type with a dash between entries, then calls refresh; e.g.
     * rightText "7" plus "9" becomes "7-9".
     */
    public void appendLabel(String num, String type) {
        if (type.equals("left")) {
            // Counting without dashes keeps the separators out of the maxLength budget: "7-9"
            // counts as 2.
            String texNum = popFpText.replace("-", "");
            if (num != "" && texNum.length() < maxLength) {
                // An empty label takes num as is, so no leading dash appears.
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
        // The stage and current image are reset before recycling so later draws and touches see no
        // image.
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
        // The constructor runs this before the first layout.
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait shows the blank back image in the off state, which hides the labels; landscape
        // restores the front image and labels. Other orientations leave both unchanged.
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
        // The window is re-sized to the chosen image and updated through the window manager.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // In the off state only the background is painted.
        if (stage == stateOn) {
            drawLabels(canvas, popFpText, "left");
            drawLabels(canvas, rightText, "right");
            drawLabels(canvas, popText, "pop");
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No current image means the view has been dismissed; the superclass handles the touch.
        if (null == currentBitmap) {
            return super.onTouchEvent(event);
        }

        int bitmapWidth = frontBitmap.getWidth();
        int bitmapHeight = frontBitmap.getHeight();
        // Only ACTION_UP is handled; every other action goes to the superclass.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
                + event.getRawY());

        // The full state falls back to the front image in the on state; off and on stay as they
        // are; any other stage is passed on.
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
        // After a handled lift the layout is updated, the view refreshed and the event consumed.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
