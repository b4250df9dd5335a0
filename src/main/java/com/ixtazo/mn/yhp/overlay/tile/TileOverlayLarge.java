/*
 * Draws a floating tile-count board through TopFloatView. loadResources decodes and scales the
 * board, logo, digit-strip and restart images once, then cuts the strip into eight square digit
 * bitmaps kept in strip order. tileCounts holds fourteen remaining counts: reset fills them,
 * removeCard lowers them, and onDraw paints them as a column of digits down the board, next to
 * three text labels turned 90 degrees that showPlayedCards builds up. The state field chooses
 * between the full board and the logo. onTouchEvent and onConfigurationChanged switch
 * currentBitmap, resize the window to it and redraw. detachIfAttached recycles and nulls every
 * bitmap.
 */
package com.ixtazo.mn.yhp.overlay.tile;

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
import com.ixtazo.mn.yhp.overlay.window.edge.TopFloatView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbSkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbskService;

public class TileOverlayLarge extends TopFloatView {
    /**
     * Set from the scaled board width; the logo and restart images are scaled to this same target.
     */
    protected int tileWidth;    // 面板的宽度
    /**
     * Slots follow removeCard's mapping, not the tile numbers. Counts start at 4 or 8 and only
     * fall, so a positive count is always 1 to 8 and indexes numberBitmaps.
     */
    protected int[] tileCounts; // 14种牌的剩余数量，第一种4张，其余8张
    public final String logTag = getClassName();
    /**
     * stateHidden is the state in which the full board with counts and labels is drawn.
     */
    private final int stateHidden = 0;
    private final int stateExpanding = 1;
    private final int stateExpanded = 2;
    // 0：显示面板，1：显示logo，2：下次点击时切换
    protected int state = -1;
    /**
     * Edge length of each square digit cell, the smaller of the strip width and one eighth of its
     * height; it is also the row pitch in drawNumbers.
     */
    protected int numSize = 0;
    protected Bitmap boardBitmap = null;
    protected Bitmap logoBitmap = null;
    protected Bitmap currentBitmap = null;  // 当前显示的位图
    protected Bitmap spareBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Bitmap restartBitmap = null;
    /**
     * Eight digit cells in strip order: entry count-1 is drawn for a slot with that many left.
     */
    protected Bitmap[] numberBitmaps = null;
    protected boolean active = true;
    protected long timestamp = 0;
    protected String leftText = "";
    protected String rightText = "";
    protected String popText = "";
    /**
     * Default only; loadResources always replaces it based on screenHeight.
     */
    protected int textSize = 30;
    /**
     * Simple name of the creating context, which onTouchEvent uses to pick the reset call.
     */
    private String serviceClassName = "";

    public TileOverlayLarge(Context inContext) {
        super(inContext);
        // Must come first: it sets currentBitmap, whose size is read two lines below, and reset
        // fills tileCounts before the first show.
        loadResources(inContext);
        reset(0);
        initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        show();
    }

    private void loadResources(Context inContext) {
        Resources res = inContext.getResources();
        Bitmap tempBitmap;

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_vhorbgsk_b);
        // The board target is 10.5% of screen height; for example, a 1280-pixel screen gives 134.
        this.boardBitmap = scaleBitmap(tempBitmap, (int) (screenHeight * 0.105f), 1, "vs_vhorbgsk");
        // scaleBitmap may return its own input. Recycling that would destroy the kept image, so
        // the source is recycled only when a new bitmap came back.
        if (!tempBitmap.equals(this.boardBitmap)) {
            tempBitmap.recycle();
        }

        this.tileWidth = this.boardBitmap.getWidth();


        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_logo);
        this.logoBitmap = scaleBitmap(tempBitmap, this.tileWidth, 1, "logo_a");
        if (!tempBitmap.equals(this.logoBitmap)) {
            tempBitmap.recycle();
        }

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_num_sj_b);
        // The digit strip targets 42.6% of the board width; for example, a 200-pixel board gives
        // 85.
        Bitmap numbersBitmap = scaleBitmap(tempBitmap, (int) (this.boardBitmap.getWidth() * 0.426f), 1, "text");
        if (!tempBitmap.equals(numbersBitmap)) {
            tempBitmap.recycle();
        }

        // 单个数字的宽度，即位图的宽度
        int numWidth = numbersBitmap.getWidth();
        // 单个数字的高度=位图的高度/8
        int numHeight = numbersBitmap.getHeight() / 8;
        this.numSize = numWidth > numHeight ? numHeight : numWidth;  //得到实际的单个数字的尺寸
        Log.e("numSize", "numSize=" + this.numSize + ",numWidth=" + numWidth + ",numHeight=" + numHeight);

        // 把数字切割成单个
        splitNumbers(numbersBitmap);

        // splitNumbers has already recycled the strip, so this check keeps it from being recycled
        // twice.
        if (!numbersBitmap.isRecycled()) {
            numbersBitmap.recycle();  // 回收图片
        }

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_play_restart_1);
        this.restartBitmap = scaleBitmap(tempBitmap, this.tileWidth, 1, "RESTART");
        if (!tempBitmap.equals(this.restartBitmap)) {
            tempBitmap.recycle();
        }

        serviceClassName = ServiceStopper2.getContextSimpleName(inContext);

        // The overlay starts on the full board.
        this.currentBitmap = this.boardBitmap;
        this.state = this.stateHidden;

        //字体大小
        if (screenHeight <= 720) {
            textSize = 24;
        } else if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 38;
        } else if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 52;
        } else if (screenHeight > 1440) {
            textSize = 66;
        }
    }

    // 画上当前位图
    private void drawBoard(Canvas canvas) {
        if ((currentBitmap == null)) {
            return;
        }
        Paint paint = new Paint();
        // Drawn at the view origin; the layout is sized from this same bitmap.
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * Skips null and already recycled bitmaps so detachIfAttached can pass every field unchecked.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    // 画上数字
    private void drawNumbers(Canvas canvas) {
        if (numberBitmaps == null) {
            return;
        }
        if ((currentBitmap == null)) {
            return;
        }

        Paint paint = new Paint();
        // The digit column starts 1.4 cells below the top and 9% in from the left edge.
        int top = (int) (numSize * 1.4);
        int left = (int) (boardBitmap.getWidth() * 0.09F);

        if (tileCounts == null) {
            return;
        }

        // 画剩余的每张牌
        for (int i = 0; i < tileCounts.length; i++) {
            // A slot at or below zero draws nothing, which also keeps the index below from going
            // negative.
            if (tileCounts[i] > 0) {

                // Rows step downward by a full cell each. For example, numSize 20 gives y values
                // of 28, 48 and 68 for slots 0, 1 and 2.
                int y = numSize * i + top;

                // 画一张牌
                canvas.drawBitmap(numberBitmaps[tileCounts[i] - 1], left, y, paint);
            }
        }
    }

    public void reset(int type) {
        Log.e("牌类游戏", "类型:" + type);
        // The type is only logged. Every call restores 4 in slot 0 and 8 in each of the other
        // thirteen.
        tileCounts = new int[14];
        // 第一种4张，其余8张
        for (int i = 0; i < tileCounts.length; i++) {

            if (i == 0) {
                tileCounts[i] = 4;
            } else {
                tileCounts[i] = 8;
            }
        }
        // The empty literal adds no text, so these calls only trigger refresh; the labels are
        // cleared directly below.
        showPlayedCards("", "left");
        showPlayedCards("", "right");
        showPlayedCards("", "pop");

        this.leftText = "";
        this.rightText = "";
        this.popText = "";
        refresh();
    }

    // 把数字切割成单个
    protected void splitNumbers(Bitmap bitmap) {
        // Cuts eight numSize-square cells from the strip's left edge, cell i starting at i times
        // one eighth of the strip height, and keeps them in that order. For example, with a strip
        // height of 160, cell 3 starts at y 60.
        this.numberBitmaps = new Bitmap[8];
        for (int i = 0; i < numberBitmaps.length; i++) {
            Log.e("", "synum=" + (numberBitmaps.length - 1 - i) + ",i=" + i);
            this.numberBitmaps[i] = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 8 * i, numSize, numSize);
        }
        // The strip is recycled here, so callers must not use it after this call.
        bitmap.recycle();  // 回收图片
    }

    // 绘制旋转的文字，传递指定旋转角度
    public void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        // Rotating about the anchor and then back restores the canvas for later draws; a zero
        // angle skips both steps.
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }

    // 画上label
    public void drawLabel(Canvas canvas, String text, String position) {
        final double scaleFactor = 1.4;

        // A fresh anti-aliased, bold, black paint is built for every label on every draw, with
        // glyphs narrowed to 78% width.
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font;
        font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(font);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextScaleX(0.78f);
        int left, top;
        double sizeh = boardBitmap.getHeight();
        double sizew = boardBitmap.getWidth();


        // 上家
        if (position.equals("left")) {
            // All labels share a top at height/2.25, about 44% down the board, and are turned 90
            // degrees so they read downward. For example, on a 200-pixel-wide board the left label
            // is at x 142, the right at 76 and pop at 12.
            left = (int) (sizew / scaleFactor);
            top = (int) (sizeh / 2.25);
            drawRotatedText(canvas, text, left, top, mPaint, 90);

            // 下家
        } else if (position.equals("right")) {
            left = (int) (sizew / 2.6);
            top = (int) (sizeh / 2.25);
            drawRotatedText(canvas, text, left, top, mPaint, 90);

            // 碰杠
        } else if (position.equals("pop")) {
            left = (int) (sizew / 16);
            top = (int) (sizeh / 2.25);
            drawRotatedText(canvas, text, left, top, mPaint, 90);
        }
    }

    // 在特定侧的label文本附加一串内容
    public void showPlayedCards(String text, String position) {
        // Each side joins its entries with "-": appending "7" to "2" gives "2-7". An unknown
        // position changes nothing but still triggers refresh.
        if (position.equals("left") && text != "") {
            if (leftText != "") {
                this.leftText = this.leftText + "-" + text;
            } else {
                this.leftText = text;
            }
        }

        if (position.equals("right") && text != "") {
            if (rightText != "") {
                this.rightText = this.rightText + "-" + text;
            } else {
                this.rightText = text;
            }
        }

        if (position.equals("pop") && text != "") {
            if (this.popText != "") {
                this.popText = this.popText + "-" + text;
            } else {
                this.popText = text;
            }
        }
        refresh();
    }

    // 某张牌消一枚
    public void removeCard(int num) {
        // Only tile numbers 1 to 14 are accepted; anything else is logged and ignored.
        if ((num < 1) || (num > 14)) {
            Log.e(logTag, "illegal value:" + num);
            return;
        }

        int index = 0;

        // Maps tile numbers to slots: 14 goes to slot 0 (the four-count slot), 2 to slot 1, 1 to
        // slot 2, and 3 through 13 to slot 16-num, so 4 lands in slot 12 and 12 in slot 4. Each
        // slot is reached by exactly one number.
        switch (num) {
            case 1:
                index = 1 - num + 2;      // 2
                break;
            case 2:
                index = 1 - num + 2;       // 1
                break;
            case 14:
                index = 0;
                break;
            default:
                index = 16 - num;
                break;
        }


        // There is no lower bound; once a count drops to zero or below, drawNumbers hides that
        // row.
        tileCounts[index]--;
        refresh();
    }

    @Override
    public void detachIfAttached() {
        // Once the parent has detached the view, every bitmap is released. With currentBitmap
        // null, touches go to the parent and onDraw paints nothing.
        super.detachIfAttached();
        this.state = -1;
        this.currentBitmap = null;

        recycleBitmap(boardBitmap);
        boardBitmap = null;

        recycleBitmap(logoBitmap);
        logoBitmap = null;

        recycleBitmap(spareBitmap);
        spareBitmap = null;

        recycleBitmap(tempBitmap);
        tempBitmap = null;

        recycleBitmap(restartBitmap);
        restartBitmap = null;

        // Each digit cell is its own createBitmap result and is recycled separately.
        if (numberBitmaps != null) {
            for (int i = 0; i < numberBitmaps.length; i++) {
                recycleBitmap(numberBitmaps[i]);
            }
            numberBitmaps = null;
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Portrait restores the full board and landscape shows the logo; any other orientation
        // keeps the current image.
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.state = stateHidden;
                this.currentBitmap = this.boardBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.state = stateExpanding;
                this.currentBitmap = this.logoBitmap;
                break;
            default:
                break;
        }

        // The window is resized to whichever image is now current before the layout update is
        // pushed.
        initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Counts and labels appear only over the full board; every other state gets the image
        // alone.
        if (state == stateHidden) {
            drawBoard(canvas);
            drawNumbers(canvas);
            drawLabel(canvas, this.leftText, "left");
            drawLabel(canvas, this.rightText, "right");
            drawLabel(canvas, this.popText, "pop");
        } else {
            drawBoard(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // currentBitmap is null after detachIfAttached, so the parent handles the event.
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }

        // Touch bands are measured from the board height. For example, a 200-pixel board puts the
        // top band above y 20 and the bottom band below y 160.
        final double hideButtonPercentage = 0.8;
        final double hideButtonPercentagea = 0.1;
        double hideButton = (double) (boardBitmap.getHeight());
        // 重置按钮的边界
        int hideButtonWidth = (int) (hideButton * hideButtonPercentage);
        // 收缩按钮的边界
        int heightswidth = (int) (hideButton * hideButtonPercentagea);

        // Only a finger lift counts as a tap; down and move events go to the parent.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",hideButtonWidth=" + hideButtonWidth);
        switch (state) {
            case stateExpanding:
                this.state = stateExpanded;
                Log.e(logTag, "玩家点击伸张");
            case stateHidden:
                // 玩家点击了缩收按钮
                if (event.getY() < heightswidth) {
                    this.state = stateExpanded;
                    Log.e(logTag, "玩家点击了收缩");
                }
                // 玩家点击了重置按钮
                if (event.getY() > hideButtonWidth) {
                    // The reset is routed by the name recorded at load time and cast to that
                    // service type. A name matching none of the five does nothing but is still
                    // logged.
                    if (serviceClassName.equals("Child_NbmjgNbMkService")) {
                        Child_NbmjgNbMkService child_nbmjgnb = (Child_NbmjgNbMkService) this.service;
                        child_nbmjgnb.resetAll();
                    } else if (serviceClassName.equals("Child_LymjFhSkfkbMkService")) {
                        Child_LymjFhSkfkbMkService child_lymkfk = (Child_LymjFhSkfkbMkService) this.service;
                        child_lymkfk.resetState();
                    } else if (serviceClassName.equals("Child_NbmjgNbskService")) {
                        Child_NbmjgNbskService child_nbmjgnbsk = (Child_NbmjgNbskService) this.service;
                        child_nbmjgnbsk.resetAll();
                    } else if (serviceClassName.equals("Child_NbmjgNbFhbSkService")) {
                        Child_NbmjgNbFhbSkService child_nbmjgnbfhbsk = (Child_NbmjgNbFhbSkService) this.service;
                        child_nbmjgnbfhbsk.resetAll();
                    } else if (serviceClassName.equals("Child_NbmjgNbFhbMkService")) {
                        Child_NbmjgNbFhbMkService child_nbmjgnbfhbmk = (Child_NbmjgNbFhbMkService) this.service;
                        child_nbmjgnbfhbmk.resetAll();
                    }
                    Log.e(logTag, "玩家点击了重置");
                }
                break;
            case stateExpanded:
                // The armed tap swaps board and logo and moves into the state that matches the new
                // image.
                if (currentBitmap == this.boardBitmap) {
                    this.currentBitmap = this.logoBitmap;
                    this.state = this.stateExpanding;
                } else {
                    this.currentBitmap = this.boardBitmap;
                    this.state = this.stateHidden;
                }
                break;
            default:
                return super.onTouchEvent(event);
        }

        // Every handled tap resizes the window to the current image and redraws, even when the
        // state did not change.
        initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
