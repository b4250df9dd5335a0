/*
 * Draws a floating panel that tracks how many copies of each of 14 ranks remain, and lets taps
 * switch between that panel and a small logo. The constructor loads and scales the images, fills
 * the counts through reset, sizes the window to currentBitmap and then shows it. playCard lowers
 * one count and addText grows a dash-joined string, and each then calls refresh. onDraw paints
 * currentBitmap, plus the count tiles and pop text only while state is MODE_HIDDEN. Touches and
 * orientation changes move state and currentBitmap together and resize the window, while
 * detachIfAttached clears state and recycles the bitmaps.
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
import com.ixtazo.mn.yhp.overlay.window.edge.BottomFloatView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;

/**
 * 记牌器浮窗
 *
 */
public class CardCountErView extends BottomFloatView {

    public final String logTag = getClassName();
    private final int MODE_HIDDEN = 0;
    private final int MODE_SHOWN = 1;
    private final int MODE_EXPANDED = 2;
    /**
     * Stays -1 until loadBitmaps sets MODE_HIDDEN, and returns to -1 after detachIfAttached; while
     * it is -1, onTouchEvent hands ACTION_UP to the superclass.
     */
    protected int state = -1;
    /**
     * Index 0 starts at 2 and indexes 1 to 13 start at 4; drawCardCounts draws index 0 lowest and
     * index 13 highest.
     */
    protected int[] cardCounts;
    /**
     * Side of one square digit tile, and also the vertical step between rows in drawCardCounts.
     */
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
    protected int textSize = 30;
    private String gameName = "";

    public CardCountErView(Context context) {
        super(context);
        loadBitmaps(context);
        reset(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * Each image is decoded and passed to scaleBitmap, and its source is recycled only when
     * scaleBitmap returned a different object, so a source that is kept as the result is not
     * recycled.
     */
    private void loadBitmaps(Context context) {
        Resources resources = context.getResources();
        Bitmap bgsrc = BitmapFactory.decodeResource(resources, R.drawable.vs_vhorbg_ddz);
        // The background is scaled against 10.5% of screenHeight; for example, a 1920 screen
        // height passes 201.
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
        Bitmap verticalNumbers = scaleBitmap(numbersSrc, (int) (bgBitmap.getWidth() * 0.43f), 1, "text");
        if (!numbersSrc.equals(verticalNumbers)) {
            numbersSrc.recycle();
        }
        // The strip holds eight digits stacked vertically, and the tile side is the smaller of its
        // width and one eighth of its height; for example, a 40x400 strip gives numHeight 50 and
        // cardSize 40.
        int numWidth = verticalNumbers.getWidth(), numHeight = verticalNumbers.getHeight() / 8;
        cardSize = numWidth > numHeight ? numHeight : numWidth;
        Log.e("numSize", "numSize=" + cardSize + ",numWidth=" + numWidth + ",numHeight=" + numHeight);
        splitNumberBitmaps(verticalNumbers);
        // splitNumberBitmaps already recycles the strip, and this check keeps it from being
        // recycled twice.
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
        // The four ranges cover every height, so the initial 30 is always replaced: up to 720
        // gives 25, 721 to 1080 gives 40, 1081 to 1440 gives 55, and above 1440 gives 70.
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
     * Layout is read from bgBitmap. This matches the screen because onDraw calls this method only
     * in MODE_HIDDEN, and every shown assignment pairs that state with bgBitmap.
     */
    private void drawCardCounts(Canvas canvas) {
        if (numberBitmaps == null) return;
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        int y = (int) (bgBitmap.getHeight() * 0.935f), x = (int) (bgBitmap.getWidth() * 0.55f);
        if (cardCounts == null) return;
        for (int i = 0; i < cardCounts.length; ++i) {
            if (cardCounts[i] > 0) {
                // Rows step upward by cardSize - 1 pixels from 93.5% of the background height;
                // with y 374 and cardSize 40, indexes 0, 1 and 2 sit at 374, 335 and 296. A count
                // of n uses tile n - 1, and counts of zero or below leave the row blank.
                int tmpY = y - cardSize * i + i;
                canvas.drawBitmap(numberBitmaps[cardCounts[i] - 1], x, tmpY, paint);
            }
        }
    }

    @Override
    public void detachIfAttached() {
        super.detachIfAttached();
        // state and currentBitmap are cleared before recycling, so drawBackground, drawCardCounts
        // and onTouchEvent see null and stop instead of reaching freed bitmaps.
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
     * Restores the starting counts, empties all three text lines and redraws; type is only logged.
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
        // These calls pass the empty literal, so they change no text and only refresh; the
        // assignments that follow do the clearing.
        addText("", "left");
        addText("", "right");
        addText("", "pop");
        leftText = "";
        rightText = "";
        popText = "";
        refresh();
    }


    /**
     * Cuts eight cardSize squares from the top of the strip downward and stores them in reverse,
     * so the top tile lands in index 7 and the bottom one in index 0. The strip is recycled here,
     * and callers must not use it afterwards.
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
     * Rotates about the text origin, draws, then rotates back by the same angle so later drawing
     * is unaffected; an angle of 0 skips both rotations.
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
     * Only the "pop" line is painted, turned -90 degrees at two thirds of the background width and
     * about 56% of its height; a 120x400 background gives x 80 and y 225. Left and right text is
     * accepted but not drawn.
     */
    public void drawPopText(Canvas canvas, String text, String textType) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextScaleX(0.78f); //缩放
        int y = (int) (bgBitmap.getHeight() / 1.77);
        if (textType.equals("pop")) {
            drawRotatedText(canvas, text, (int) (bgBitmap.getWidth() / 1.5), y, textPaint, -90.f);
        }
    }

    /**
     * Appends text to the named line and joins pieces with "-", so "3" then "5" gives "3-5". The
     * empty literal and unknown types change nothing, yet refresh runs on every call.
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
        if (textType.equals("pop") && text != "") {
            if (popText != "") {
                popText = popText + "-" + text;
            } else {
                popText = text;
            }
        }
        refresh();
    }

    /**
     * Out-of-range ranks are logged and ignored. Worked mapping: rank 1 lowers index 2, rank 2
     * lowers index 1, rank 14 lowers index 0, and rank 5 lowers 16 - 5 = 11. Counts are not
     * clamped at zero.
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
     * Portrait shows the full panel in MODE_HIDDEN and landscape shows the logo in MODE_SHOWN; any
     * other orientation keeps both unchanged. In every case the window is resized to
     * currentBitmap.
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
        // In MODE_SHOWN and MODE_EXPANDED only currentBitmap is drawn, with no counts or text.
        if (state == MODE_HIDDEN) {
            drawCardCounts(canvas);
            drawPopText(canvas, leftText, "left");
            drawPopText(canvas, rightText, "right");
            drawPopText(canvas, popText, "pop");
        }
    }


    /**
     * Only ACTION_UP is consumed; other actions go to the superclass. Thresholds use the
     * background height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int tempH = bgBitmap.getHeight();
        int tempW = bgBitmap.getWidth();
        // Both zones scale with the panel height whatever bitmap is shown; a height of 400 gives
        // setY 320 and resetY 20.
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
                        // A tap on the logo only arms MODE_EXPANDED; the position tests below
                        // are not run.
                        break;
                    // A low tap on the panel only arms MODE_EXPANDED and leaves the bitmap
                    // unchanged; the next tap switches to the logo. Taps between resetY and setY
                    // only re-layout and refresh.
                    case MODE_HIDDEN:
                        if (event.getY() > setY) {
                            state = MODE_EXPANDED;
                            Log.e(logTag, "玩家点击了收缩");
                        }
                        if (event.getY() < resetY) {
                            // The reset is forwarded only when gameName matches this service
                            // class's simple name, and then the inherited service field is cast to
                            // it.
                            if (gameName.equals("Child_BfedyDdzErService")) {
                                Child_BfedyDdzErService childBfedyDdzErService = (Child_BfedyDdzErService) service;
                                childBfedyDdzErService.resetGame();
                            }
                            Log.e(logTag, "玩家点击了重置");
                        }
                        break;
                    // Completes a two-tap switch: the bitmap flips to whichever of logo and panel
                    // is not showing, and state follows it.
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
                // Every handled ACTION_UP resizes the window to currentBitmap, redraws, and is
                // consumed.
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(CardCountErView.this, layoutParams);
                refresh();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }
}
