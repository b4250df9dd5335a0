/*
 * Draws a floating tile-count board through BottomFloatView. loadResources decodes and scales the
 * board, logo, digit-strip and restart images once, then cuts the strip into eight square digit
 * bitmaps. tileCounts holds fourteen remaining counts: setGameType fills them, consumeTile lowers
 * them, and onDraw paints them as digits next to three rotated text labels that appendText builds
 * up. The state field chooses between the full board and the logo. onTouchEvent and
 * onConfigurationChanged switch currentBitmap, resize the window to match it and redraw.
 * detachIfAttached recycles and nulls every bitmap, after which drawing and touch handling fall
 * back to doing nothing or to the parent.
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
import com.ixtazo.mn.yhp.overlay.window.edge.BottomFloatView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbSkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbskService;

public class TileOverlay extends BottomFloatView {
    /**
     * Set from the scaled board width and used as the target size for the logo and restart images,
     * so all three share one width basis.
     */
    protected int tileWidth;    // 面板的宽度
    /**
     * Slots follow the order that consumeTile maps tile numbers to, not the tile numbers
     * themselves. Counts start at 4 or 8 and only go down, so a positive count is always 1 to 8
     * and safely indexes numberBitmaps.
     */
    protected int[] tileCounts; // 14种牌的剩余数量，第一种4张，其余8张
    public final String logTag = getClassName();
    /**
     * Despite the name, stateHidden is the state in which the full board with counts and labels is
     * drawn.
     */
    private final int stateHidden = 0;
    private final int stateExpanding = 1;
    private final int stateExpanded = 2;
    // 0：显示面板，1：显示logo，2：下次点击时切换
    protected int state = -1;
    /**
     * Edge length of each square digit cell: the smaller of the strip width and one eighth of its
     * height. drawNumbers also uses it as the row pitch.
     */
    protected int numSize = 0;
    protected Bitmap boardBitmap = null;
    protected Bitmap logoBitmap = null;
    protected Bitmap currentBitmap = null;  // 当前显示的位图
    protected Bitmap pendingBitmap = null;
    protected Bitmap cachedBitmap = null;
    protected Bitmap restartBitmap = null;
    /**
     * Eight digit cells cut by splitNumbers; entry count-1 is drawn for a slot that has that count
     * left.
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
     * Simple name of the creating context, which onTouchEvent compares to decide whose reset
     * method to call.
     */
    private String serviceClassName = "";

    public TileOverlay(Context inContext) {
        super(inContext);
        // Must run first: it sets currentBitmap, whose size is read two lines below, and
        // setGameType then fills tileCounts before the first show.
        loadResources(inContext);
        setGameType(0);
        initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        show();
    }

    private void loadResources(Context inContext) {
        Resources res = inContext.getResources();
        Bitmap tempBitmap;

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_vhorbgsk);
        // The board target is tied to screen height; for example, a 1920-pixel screen gives a
        // scaleBitmap target of 201.
        this.boardBitmap = scaleBitmap(tempBitmap, (int) (screenHeight * 0.105f), 1, "vs_vhorbgsk");
        // scaleBitmap may return the bitmap it was given. Recycling the source in that case would
        // destroy the kept image, so the source is recycled only when it differs.
        if (!tempBitmap.equals(this.boardBitmap)) {
            tempBitmap.recycle();
        }

        this.tileWidth = this.boardBitmap.getWidth();


        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_logo);
        this.logoBitmap = scaleBitmap(tempBitmap, this.tileWidth, 1, "logo_a");
        if (!tempBitmap.equals(this.logoBitmap)) {
            tempBitmap.recycle();
        }

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_num_sj);
        // The digit strip targets 43% of the board width; for example, a 200-pixel board gives 86.
        Bitmap numbersBitmap = scaleBitmap(tempBitmap, (int) (this.boardBitmap.getWidth() * 0.43f), 1, "text");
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
        // a second time.
        if (!numbersBitmap.isRecycled()) {
            numbersBitmap.recycle();  // 回收图片
        }

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.vs_play_restart_1);
        this.restartBitmap = scaleBitmap(tempBitmap, this.tileWidth, 1, "RESTART");
        if (!tempBitmap.equals(this.restartBitmap)) {
            tempBitmap.recycle();
        }

        serviceClassName = ServiceStopper2.getContextSimpleName(inContext);

        // The overlay starts out showing the full board.
        this.currentBitmap = this.boardBitmap;
        this.state = this.stateHidden;

        //字体大小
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

    // 画上当前位图
    private void drawBoard(Canvas canvas) {
        if ((currentBitmap == null)) {
            return;
        }
        Paint paint = new Paint();
        // Drawn at the view origin; the layout is sized from this same bitmap, so the image fills
        // the view.
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * Skips null and already recycled bitmaps, so detachIfAttached can pass any field without
     * checking it first.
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
        // Digits are anchored at 55% of the board width and start at 93.5% of the board height,
        // near the bottom.
        int top = (int) (boardBitmap.getHeight() * 0.935F);

        int left = (int) (boardBitmap.getWidth() * 0.55F);

        if (tileCounts == null) {
            return;
        }

        // 画剩余的每张牌
        for (int i = 0; i < tileCounts.length; i++) {
            // A slot at or below zero draws nothing, which also keeps the array index below from
            // going negative.
            if (tileCounts[i] > 0) {

                // Rows climb upward by numSize-1 pixels each, so neighbouring digits overlap by
                // one pixel. For example, numSize 20 with top 187 gives y values of 187, 168 and
                // 149 for slots 0, 1 and 2.
                int y = top - numSize * i + i;

                // 画一张牌
                canvas.drawBitmap(numberBitmaps[tileCounts[i] - 1], left, y, paint);
            }
        }
    }

    @Override
    public void detachIfAttached() {
        // Once the parent has detached the view, every bitmap is released. With currentBitmap
        // null, onTouchEvent defers to the parent and onDraw paints nothing.
        super.detachIfAttached();
        this.state = -1;
        this.currentBitmap = null;

        recycleBitmap(boardBitmap);
        boardBitmap = null;

        recycleBitmap(logoBitmap);
        logoBitmap = null;

        recycleBitmap(pendingBitmap);
        pendingBitmap = null;

        recycleBitmap(cachedBitmap);
        cachedBitmap = null;

        recycleBitmap(restartBitmap);
        restartBitmap = null;

        // Each digit cell is a separate bitmap made by createBitmap, so each one is recycled on
        // its own.
        if (numberBitmaps != null) {
            for (int i = 0; i < numberBitmaps.length; i++) {
                recycleBitmap(numberBitmaps[i]);
            }
            numberBitmaps = null;
        }

    }

    public void setGameType(int type) {
        Log.e("牌类游戏", "类型:" + type);
        // The type is only logged. Every call restores the same full counts: 4 in slot 0 and 8 in
        // each of the other thirteen.
        tileCounts = new int[14];
        // 第一种4张，其余8张
        for (int i = 0; i < tileCounts.length; i++) {
            if (i == 0) {
                tileCounts[i] = 4;
            } else {
                tileCounts[i] = 8;
            }
        }
        // Passing the empty literal adds no text, so these calls only trigger refresh; the next
        // lines clear the labels directly.
        appendText("", "left");
        appendText("", "right");
        appendText("", "pop");

        this.leftText = "";
        this.rightText = "";
        this.popText = "";
        refresh();
    }

    // 把数字切割成单个，倒序存放
    protected void splitNumbers(Bitmap bitmap) {
        // Cuts eight numSize-square cells from the strip's left edge, each starting at i times one
        // eighth of its height, and stores cell i in slot 7-i. For example, with a strip height of
        // 160, cell 2 starts at y 40 and lands in slot 5.
        this.numberBitmaps = new Bitmap[8];
        for (int i = 0; i < numberBitmaps.length; i++) {
            int synum = numberBitmaps.length - 1 - i;
            this.numberBitmaps[synum] = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 8 * i, numSize, numSize);
        }
        // The strip is recycled here, so no caller may draw from it after this call.
        bitmap.recycle();  // 回收图片
    }

    // 绘制旋转的文字，传递指定旋转角度
    public void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        // Rotating about the text anchor and then rotating back leaves the canvas unchanged for
        // later draws; a zero angle skips both rotations.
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

        // A fresh anti-aliased, bold, black paint is built for every label on every draw, with
        // glyphs narrowed to 78% width.
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font;
        font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(font);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(textSize);//值越大字体越大
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextScaleX(0.78f);


        int left, top;
        double sizeh = boardBitmap.getHeight();
        double sizew = boardBitmap.getWidth();


        // 上家
        if (position.equals("left")) {
            // All labels share a top at height/1.77, about 56% down the board, and are turned -90
            // degrees so they read upward. For example, on a 200-pixel-wide board the left label
            // sits at x 50 and the right one at 125.
            left = boardBitmap.getWidth() / 4;
            top = (int) (sizeh / 1.77);
            drawRotatedText(canvas, text, left, top, mPaint, -90);

            // 下家
        } else if (position.equals("right")) {
            left = (int) (sizew / 1.6);
            top = (int) (sizeh / 1.77);
            drawRotatedText(canvas, text, left, top, mPaint, -90);

            // 碰杠
        } else if (position.equals("pop")) {
            left = (int) (sizew / 0.99);
            top = (int) (sizeh / 1.77);
            drawRotatedText(canvas, text, left, top, mPaint, -90);
        }
    }

    // 在特定侧的label文本附加一串内容
    public void appendText(String text, String position) {
        // Each side joins its entries with "-": appending "5" to "3" gives "3-5". An unknown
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

        if(position.equals("pop") && text != ""){
            if(this.popText != ""){
                this.popText = this.popText + "-" + text;
            }else{
                this.popText = text;
            }
        }
        refresh();
    }

    // 某张牌消一枚
    public void consumeTile(int num) {
        // Only tile numbers 1 to 14 are accepted; any other value is logged and ignored.
        if ((num < 1) || (num > 14)) {
            Log.e(logTag, "illegal value:" + num);
            return;
        }

        int index = 0;

        // Maps tile numbers to slots: 14 goes to slot 0 (the four-count slot), 2 to slot 1, 1 to
        // slot 2, and 3 through 13 to slot 16-num, so 3 lands in slot 13 and 13 in slot 3. Each
        // slot receives exactly one number.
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


        // There is no lower bound: a count can drop below zero, and drawNumbers then stops showing
        // that row.
        tileCounts[index]--;
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Portrait brings back the full board and landscape shows the logo; any other orientation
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

        // Counts and labels appear only over the full board. The logo state gets just the image,
        // and after detach drawBoard finds no bitmap.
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
        if (currentBitmap == null) {
            // currentBitmap is null after detachIfAttached, so the parent handles the event.
            return super.onTouchEvent(event);
        }

        // Touch bands are measured from the board height even while the logo is shown. For
        // example, a 200-pixel board puts the collapse band below y 160 and the reset band above y
        // 10.
        final double hideButtonPercentage = 0.8;
        final double hideButtonPercentagea = 0.05;
        double hideButton = (double) (boardBitmap.getHeight());
        // 收缩按钮的边界
        int hideButtonWidth = (int) (hideButton * hideButtonPercentage);
        // 重置按钮的边界
        int heightswidth = (int) (hideButton * hideButtonPercentagea);

        // Only a finger lift counts as a tap; down and move events go to the parent.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",hideButtonWidth=" + hideButtonWidth);
        switch (state) {
            // A tap on the logo only arms stateExpanded; the board's band checks are not run.
            case stateExpanding:
                this.state = stateExpanded;
                Log.e(logTag, "玩家点击伸张");
                break;
            case stateHidden:
                // 玩家点击了收缩按钮
                if (event.getY() > hideButtonWidth) {
                    this.state = stateExpanded;
                    Log.e(logTag, "玩家点击了收缩");
                }
                // 玩家点击了重置按钮
                if (event.getY() < heightswidth) {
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
