/*
 * Provides a floating card-count overlay whose full panel lists 14 remaining counts and two
 * vertical text lines, and which taps can shrink to a logo. Construction loads and scales every
 * image, lets reset fill the counts, then sizes the window from currentBitmap and shows it, so
 * loadBitmaps must run first. playCard and addText update the counts and the left and right
 * strings and call refresh, and onDraw paints them only in MODE_HIDDEN. onTouchEvent and
 * onConfigurationChanged change state and currentBitmap as a pair and resize the window, and a tap
 * at the top of the panel asks one of two game services to reset.
 */
package com.ixtazo.mn.yhp.ddz.view;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdz3Service;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzService;

/**
 * 记牌器浮窗
 *
 */
public class CardCountView extends com.ixtazo.mn.yhp.overlay.window.edge.BottomFloatView {

    public final String logTag = getClassName();
    private final int MODE_HIDDEN = 0;
    private final int MODE_SHOWN = 1;
    private final int MODE_EXPANDED = 2;
    /**
     * Starts at -1, becomes MODE_HIDDEN (0) in loadBitmaps, and goes back to -1 on detach;
     * onTouchEvent handles only 0, 1 and 2.
     */
    protected int state = -1;
    /**
     * Slot 0 begins at 2 and slots 1 to 13 begin at 4; slot 0 is drawn lowest on the panel.
     */
    protected int[] cardCounts;
    protected int cardSize = 0;
    protected int bgWidth;
    protected Bitmap bgBitmap = null;
    protected Bitmap logoBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] numberBitmaps = null;
    protected boolean visible = true;
    protected long lastTime = 0;
    protected String leftText = "";
    protected String rightText = "";
    protected String popText = "";
    /**
     * Replaced in loadBitmaps by a screen-height bucket whose ranges cover every height, so 30 is
     * not used once construction finishes.
     */
    protected int textSize = 30;
    private String gameName = "";

    public CardCountView(Context context) {
        super(context);
        loadBitmaps(context);
        reset(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * Sets up the bitmaps the draw and touch code rely on, plus gameName, textSize and the
     * starting state; the constructor needs currentBitmap from here before calling
     * initLayoutParams.
     */
    private void loadBitmaps(Context context) {
        Resources resources = context.getResources();
        Bitmap bgsrc = BitmapFactory.decodeResource(resources, R.drawable.vs_vhorbg_ddz);
        // The background is scaled against 10.5% of screenHeight, and bgWidth then drives the
        // logo, restart and digit sizes; a 1080 screen height passes 113.
        bgBitmap = scaleBitmap(bgsrc, (int) (screenHeight * 0.105f), 1, "vs_vhorbgsk");
        if (!bgsrc.equals(bgBitmap)) {
            bgsrc.recycle();
        }
        bgWidth = bgBitmap.getWidth();
        Bitmap logoSrc = BitmapFactory.decodeResource(resources, R.drawable.vs_logo);
        logoBitmap = scaleBitmap(logoSrc, bgWidth, 1, "logo_a");
        if (!logoSrc.equals(logoBitmap)) {
            logoSrc.recycle();
        }
        Bitmap numbersSrc = BitmapFactory.decodeResource(resources, R.drawable.vs_num_one);
        // The digit strip is scaled against 43% of the background width.
        Bitmap verticalNumbers = scaleBitmap(numbersSrc, (int) (bgBitmap.getWidth() * 0.43f), 1, "text");
        if (!numbersSrc.equals(verticalNumbers)) {
            numbersSrc.recycle();
        }
        int numWidth = verticalNumbers.getWidth(), numHeight = verticalNumbers.getHeight() / 8;
        // Digits are square, so the tile side is the smaller of the strip width and one eighth of
        // its height; a 36x320 strip gives numHeight 40 and cardSize 36.
        cardSize = numWidth > numHeight ? numHeight : numWidth;
        Log.e("numSize", "numSize=" + cardSize + ",numWidth=" + numWidth + ",numHeight=" + numHeight);
        splitNumberBitmaps(verticalNumbers);
        // The strip was already recycled inside splitNumberBitmaps, and this check prevents a
        // second recycle.
        if (!verticalNumbers.isRecycled()) {
            verticalNumbers.recycle();
        }

        Bitmap restartSrc = BitmapFactory.decodeResource(resources, R.drawable.vs_play_restart_1);
        restartBitmap = scaleBitmap(restartSrc, bgWidth, 1, "RESTART");
        if (!restartSrc.equals(restartBitmap)) {
            restartSrc.recycle();
        }
        gameName = ServiceStopper2.getContextSimpleName(context);
        currentBitmap = bgBitmap;
        state = 0;
        // For example, a 1080 screen height gets 40 and a 1600 screen height gets 70.
        if (screenHeight <= 720) {
            textSize = 25;
        }
        if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 40;
        }
        if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 55;
        }
        if (screenHeight > 1440) {
            textSize = 70;
        }
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    /**
     * Reads layout from bgBitmap, which matches the screen because onDraw calls this only in
     * MODE_HIDDEN, and that state is always paired with bgBitmap.
     */
    private void drawCardCounts(Canvas canvas) {
        if (numberBitmaps == null) return;
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        int y = (int) (bgBitmap.getHeight() * 0.935f), x = (int) (bgBitmap.getWidth() * 0.55f);
        if (cardCounts == null) return;
        for (int i = 0; i < cardCounts.length; ++i) {
            if (cardCounts[i] > 0) {
                // Each higher slot is drawn cardSize - 1 pixels further up, so neighbouring tiles
                // overlap by one row; a base of 280 and cardSize 36 give 280, 245 and 210. A slot
                // value of n picks numberBitmaps[n - 1], and zero or negative values leave the row
                // blank.
                int tmpY = y - cardSize * i + i;
                canvas.drawBitmap(numberBitmaps[cardCounts[i] - 1], x, tmpY, paint);
            }
        }
    }

    @Override
    public void detachIfAttached() {
        super.detachIfAttached();
        // Clearing state and currentBitmap first makes the draw helpers and onTouchEvent stop on
        // null rather than touch recycled bitmaps.
        state = -1;
        currentBitmap = null;
        recycleBitmap(bgBitmap);
        bgBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        if (numberBitmaps != null) {
            for (int i = 0; i < numberBitmaps.length; ++i) {
                recycleBitmap(numberBitmaps[i]);
            }
            numberBitmaps = null;
        }
    }

    /**
     * The type argument is only logged; each call restores the starting counts and empties the
     * text lines before refresh.
     */
    public void reset(int type) {
        Log.e("牌类游戏", "类型:" + type);
        cardCounts = new int[14];
        for (int i = 0; i < 14; ++i) {
            if (i == 0) {
                cardCounts[i] = 2;
            } else {
                cardCounts[i] = 4;
            }
        }
        // Passing the empty literal leaves each line unchanged and just refreshes; the clearing
        // happens in the assignments that follow.
        addText("", "left");
        addText("", "right");
        addText("", "pop");
        leftText = "";
        rightText = "";
        popText = "";
        refresh();
    }


    /**
     * Tile i from the top of the strip goes to index 7 - i, so index 0 holds the bottom tile; the
     * strip itself is recycled at the end.
     */
    protected void splitNumberBitmaps(Bitmap numbers) {
        numberBitmaps = new Bitmap[8];
        for (int i = 0; i < numberBitmaps.length; ++i) {
            int tmp = numberBitmaps.length - i - 1;
            numberBitmaps[tmp] = Bitmap.createBitmap(numbers, 0, cardSize * i, cardSize, cardSize);
        }
        numbers.recycle();
    }

    /**
     * The inverse rotation restores the canvas for later draws, and an angle of 0 applies no
     * rotation.
     */
    public void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }


    /**
     * Paints the left or right line rotated -90 degrees around (setX, y); any other type,
     * including "pop", returns before drawing. With a 100x300 background, y is 169, left x is 40
     * and right x is 83.
     */
    public void drawPopText(Canvas canvas, String text, String textType) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextScaleX(0.78f); //缩放
        int y = (int) (bgBitmap.getHeight() / 1.77);
        int setX;
        if (textType.equals("left")) {
            setX = (int) (bgBitmap.getWidth() / 2.5);
        } else if (textType.equals("right")) {
            setX = (int) (bgBitmap.getWidth() / 1.2);
        } else {
            return;
        }
        drawRotatedText(canvas, text, setX, y, textPaint, -90.f);
    }

    /**
     * Joins new pieces onto the left or right line with "-", so "A" then "B" becomes "A-B". The
     * empty literal and other types, including "pop", change nothing, yet refresh always runs.
     */
    public void addText(String text, String textType) {
        if (textType.equals("left") && text != "") {
            if (leftText != "") {
                leftText = leftText + "-" + text;
            } else {
                leftText = text;
            }
        }
        if (textType.equals("right") && text != "") {
            if (rightText != "") {
                rightText = rightText + "-" + text;
            } else {
                rightText = text;
            }
        }
            refresh();
    }

    /**
     * Rank 1 lowers slot 2, rank 2 lowers slot 1, rank 14 lowers slot 0, and ranks 3 to 13 lower
     * slot 16 - rank (rank 3 gives 13, rank 13 gives 3). Ranks outside 1 to 14 are logged and
     * dropped, and counts are not clamped at zero.
     */
    public void playCard(int rank) {
        if (rank < 1 || 14 < rank) {
            Log.e(logTag, "illegal value:" + rank);
            return;
        }
        int index;
        switch (rank) {
            case 1:
            case 2:
                index = 3 - rank;
                break;
            case 14:
                index = 0;
                break;
            default:
                index = 16 - rank;
                break;
        }
        --cardCounts[index];
        refresh();
    }

    /**
     * Portrait gives the panel in MODE_HIDDEN and landscape gives the logo in MODE_SHOWN; any
     * other value keeps both. The window is then resized to the current bitmap.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                state = MODE_HIDDEN;
                currentBitmap = bgBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                state = MODE_SHOWN;
                currentBitmap = logoBitmap;
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Only the full panel carries counts and text; the logo and an armed MODE_EXPANDED show
        // just currentBitmap.
        if (state == MODE_HIDDEN) {
            drawCardCounts(canvas);
            drawPopText(canvas, leftText, "left");
            drawPopText(canvas, rightText, "right");
            drawPopText(canvas, popText, "pop");
        }
    }


    /**
     * Acts on ACTION_UP only, and consumes it when state is 0, 1 or 2; other actions, state -1 or
     * a null currentBitmap go to the superclass. With a background height of 300, a tap below y
     * 240 arms a collapse and one above y 15 requests a reset.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int tempH = bgBitmap.getHeight();
        int tempW = bgBitmap.getWidth();
        int setY = (int) (tempH * 0.8);
        int resetY = (int) (tempH * 0.05);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",hideButtonWidth=" + setY);
                switch (state) {
                    case MODE_SHOWN:
                        state = MODE_EXPANDED;
                        Log.e(logTag, "玩家点击伸张");
                        // A tap on the logo only arms MODE_EXPANDED; the positions below are not
                        // checked.
                        break;
                    // A low tap only arms MODE_EXPANDED, and the panel stays until the next tap
                    // flips it to the logo. Taps between the two zones just re-layout and refresh.
                    case MODE_HIDDEN:
                        if (event.getY() > setY) {
                            state = MODE_EXPANDED;
                            Log.e(logTag, "玩家点击了收缩");
                        }
                        if (event.getY() < resetY) {
                            // Only when gameName matches one of the two service classes' simple
                            // names is the inherited service cast and reset; any other name is
                            // only logged.
                            if (gameName.equals("Child_BfedyDdzService")) {
                                Child_BfedyDdzService childBfedyDdzService = (Child_BfedyDdzService) service;
                                childBfedyDdzService.resetGame();
                            }else if (gameName.equals("Child_BfedyDdz3Service")) {
                                Child_BfedyDdz3Service childBfedyDdzService3 = (Child_BfedyDdz3Service) service;
                                childBfedyDdzService3.resetGame();
                            }
                            Log.e(logTag, "玩家点击了重置");
                        }
                        break;
                    // Second tap of a switch: the bitmap toggles between panel and logo, and state
                    // moves to match.
                    case MODE_EXPANDED:
                        if (currentBitmap == bgBitmap) {
                            currentBitmap = logoBitmap;
                            state = MODE_SHOWN;
                        } else {
                            currentBitmap = bgBitmap;
                            state = MODE_HIDDEN;
                        }
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                // Each handled tap resizes the window to the current bitmap and redraws before
                // returning true.
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(CardCountView.this, layoutParams);
                refresh();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }
}
