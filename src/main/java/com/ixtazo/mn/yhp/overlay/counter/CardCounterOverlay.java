/*
 * Floating card-counter window that draws a background image and, in landscape, a grid image of 14
 * rows by 4 columns whose cells are erased pixel by pixel as cards are reported. Reported text
 * goes to addCards, which maps each character with cardValueOf. countCard then picks a row and
 * bumps that row's counter in deckCounts, and markCard turns row and counter into pixel offsets.
 * eraseCells clears those pixels and calls refresh. deckCounts, loopIndex and tempIndex are
 * static, so all instances share them, and toggle recycles the images, after which the
 * configuration and touch handlers do no work of their own.
 */
package com.ixtazo.mn.yhp.overlay.counter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;

import java.util.ArrayList;

/**
 * @类说明 记牌器悬浮窗
 */
public class CardCounterOverlay extends GravityOverlayView {

    /*
     * 日志标记
     */
    public final String tag = this.getClassName();
    private final int modeNone = 0;
    private final int modeHalf = 1;
    private final int modeFull = 2;

    /**
     * Besides 0 and 1, orientation is -1 after toggle has released the images, and onTouchEvent
     * also handles a value of 2 by switching back to landscape.
     */
    protected int orientation = -1; // 当前屏幕方向；1横屏，0竖屏
    protected int state = 0;

    private boolean dragging = false;

    /**
     * The bitmaps below are recycled in toggle; currentBitmap only ever points at portraitBitmap
     * or landscapeBitmap, so it is cleared there rather than recycled.
     */
    protected Bitmap portraitBitmap = null; // 竖屏图
    protected Bitmap landscapeBitmap = null; // 横屏图
    protected Bitmap currentBitmap = null; // 当前图片
    protected Bitmap cachedBitmap = null; // 缓冲图
    protected Bitmap overlayBitmap = null; // 备用图
    protected Bitmap tempBitmap = null; // 备用图
    protected Bitmap cardsBitmap = null; // 牌面图
    protected Bitmap[] cardBitmaps = null; // 牌面图组

    //布尔类型数据
    protected boolean initialized = true;

    protected long lastBackPressTime = 0; // 上次点击关闭的时间(用于双击退出判断)
    //要在后面绘制的文字集合
    protected String leftText = "";
    protected String rightText = "";

    /**
     * deckSize only sizes deckCounts; the loops that reset the counters use the literal 54, so the
     * two have to stay in step.
     */
    public static int deckSize = 54;

    private String currentGameName = "";
    /**
     * One counter per grid row; -1 means no card of that row has been seen, so the first card
     * raises it to 0 and erases column 0 of that row.
     */
    public static int[] deckCounts = new int[deckSize];
    /**
     * These are shared static loop variables used by the constructor, reset and countCard, not
     * per-instance state.
     */
    public static int loopIndex = 0; // 循坏计数器
    public static int tempIndex = 0; // 临时计数器
    /**
     * 浮窗偏移
     **/
    protected int xOffset = 0;
    protected int yOffset = 0;
    protected int bgWidth;
    protected int verticalGravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;
    /*
     * 单元格的列数
     */
    protected int columnCount = 3;
    /*
     * 单元格的尺寸
     */
    protected double rowStep = 0; // 每行高度

    protected double columnStep = 0; // 每列宽度

    /**
     * 构造器
     */
    public CardCounterOverlay(Context service) {
        super(service); // 上下文
        this.loadImages(service); // 加载图片
        // reset(false) only redraws; the counters are set to -1 by the loop below, which also
        // wipes counts left by an earlier instance because the array is static.
        this.reset(false); // 刷新显示
        // The window is sized to the landscape background, which loadImages made the current
        // image.
        this.setLayout(xOffset, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight()); // 设置窗口布局
        for (loopIndex = 0; loopIndex < 54; loopIndex++)
            deckCounts[loopIndex] = -1;
    }

    /**
     * 返回value对应的数字
     */
    private int cardValueOf(final char v) {
        // Maps one character of the reported text to a card value for countCard: '1' gives 2, '2'
        // gives 1, '3' to '9' give 13 down to 7, and 'A' to 'D' give 6 down to 3. 'E' keeps 0, '0'
        // parses to 0, and any other character throws NumberFormatException, which is printed and
        // also leaves 0, so every unknown character is counted as value 0.
        int value = 0;
        switch (v) {
            case '1':
                value = 2;
                break;
            case '2':
                value = 1;
                break;
            case '3':
                value = 13;
                break;
            case '4':
                value = 12;
                break;
            case '5':
                value = 11;
                break;
            case '6':
                value = 10;
                break;
            case '7':
                value = 9;
                break;
            case '8':
                value = 8;
                break;
            case '9':
                value = 7;
                break;
            case 'A':
                value = 6;
                break;
            case 'B':
                value = 5;
                break;
            case 'C':
                value = 4;
                break;
            case 'D':
                value = 3;
                break;
            case 'E':
                break;
            default:
                try {
                    value = Integer.parseInt("" + v);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return value;
    }

    /**
     * 加载图片
     */
    private void loadImages(Context service) {

        Resources r = service.getResources();

        // The landscape background is scaled to 55% of screen height and sets the scale for the
        // rest: the portrait logo gets a quarter of its height and the grid 90% of it.
        Bitmap originalLandscapeBitmap = BitmapFactory.decodeResource(r, R.drawable.vbg_null);//横屏背景
        this.landscapeBitmap = scaleBitmap(originalLandscapeBitmap, (int) (this.screenHeight * 0.55f), 1);
        // The decoded original is recycled only when scaleBitmap returned a different object, so a
        // bitmap that is still in use is never recycled; each load below repeats this check.
        if (!originalLandscapeBitmap.equals(this.landscapeBitmap)) {//非同一个图片的时候，那么原先图片回收掉
            originalLandscapeBitmap.recycle();
        }
        this.bgWidth = this.landscapeBitmap.getWidth();
        int frameHeight = this.landscapeBitmap.getHeight() / 4;

        Bitmap originalPortraitBitmap = BitmapFactory.decodeResource(r, R.drawable.logo_a);
        this.portraitBitmap = scaleBitmap(originalPortraitBitmap, frameHeight, 1);
        if (!originalPortraitBitmap.equals(this.portraitBitmap)) {
            originalPortraitBitmap.recycle();
        }

        float height = (float) (this.landscapeBitmap.getHeight()*0.9);
        Bitmap originalCardsBitmap = BitmapFactory.decodeResource(r, R.drawable.v_card1_e8);
        this.cardsBitmap = scaleBitmap(originalCardsBitmap, (int) (height), 1);
        // The grid is split into 4 columns and 14 rows; for example a 360 by 700 pixel grid gives
        // columnStep 90 and rowStep 50, the cell size that markCard and eraseCells use.
        this.columnStep = this.cardsBitmap.getWidth() / 4.0; //列宽
        this.rowStep = this.cardsBitmap.getHeight() / 14.0; //行高
        if (!originalCardsBitmap.equals(this.cardsBitmap)) {
            originalCardsBitmap.recycle();
        }

        //设置当前图片
        this.currentBitmap = this.landscapeBitmap;
        // The overlay starts in landscape, so onDraw draws the grid straight away.
        this.orientation = 1;


        //获取当前服务名称
        currentGameName=ServiceStopper2.getContextSimpleName(service);
    }

    /*
     * 回收图片
     */
    private void recycleBitmap(Bitmap bitmap) {
        // Skips null or already recycled bitmaps, so toggle can run over fields that were never
        // loaded or were released before.
        if (null == bitmap)
            return;
        if (bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * 绘制底板
     */
    private void drawBackground(Canvas canvas) {
        if (null == this.currentBitmap)
            return;
        Paint paint2 = new Paint();
        canvas.drawBitmap(this.currentBitmap, 0, 0, paint2);//画底图背景
    }

    /*
     * 绘制牌面
     */
    private void drawCardBitmap(Canvas canvas) {
        Bitmap bitmap = this.cardsBitmap;
        Paint paint = new Paint();

        // The grid is drawn inset from the background's top-left corner by one twelfth of its
        // width and height; eraseCells works in the grid's own pixels, so this offset plays no
        // part there.
        int x = landscapeBitmap.getWidth() / 12;
        int y = landscapeBitmap.getHeight() / 12;
        canvas.drawBitmap(bitmap, x, y, paint);
    }

    /**
     * 返回游戏主页
     */
    public void handleClose() {
        long current = System.currentTimeMillis();
        // 双击退出
        if (current - this.lastBackPressTime > 2000) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = current;
        } else {
            Intent it = new Intent();
            it.setClass(this.service.getApplicationContext(), HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than from an activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(it);
            this.service.stopSelf();
        }
    }

    /** 记录一张牌 **/
    public void countCard(final int value) {
        try {
            // Values 54 and 53 go straight to fixed cells in row 0, columns 0 and 1, without
            // touching deckCounts.
            if (value == 54) {
                this.markCard(0, 0);
            } else if (value == 53) {
                this.markCard(0, 1);
            } else {
                // Values 14 and 0 share row 0 and its counter; 0 is also what cardValueOf returns
                // for 'E' and for unknown characters.
                if (value == 14 || value == 0) {
                    tempIndex = 0;
                    deckCounts[tempIndex]++;
                    this.markCard(tempIndex, deckCounts[tempIndex]);
                } else {
                    // The row is value % 13, with a remainder of 0 moved to row 13. For example,
                    // value 2 gives row 2, whose counter goes from -1 to 0 so column 0 is erased,
                    // and value 13 gives row 13.
                    for (tempIndex = 0; tempIndex < 14; tempIndex++) {
                        if (value % 13 != tempIndex)
                            continue;
                        if (tempIndex == 0)
                            tempIndex = 13;
                        deckCounts[tempIndex]++;
                        break;
                    }
                    // markCard gets the counter after the increment, so the nth card of a row
                    // erases column n-1.
                    this.markCard(tempIndex, deckCounts[tempIndex]);
                }
            }
        } catch (Exception ex) {
            // Any exception during counting is reported only as a short toast; counters already
            // incremented stay as they are.
            Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /** 擦除指定牌值和张数对应的格子 **/
    public void markCard(final int row, final int count) {
        int columnOffset = 0;
        int rowOffset = 0;
        double y = 0;
        double x = 0;
        // Converts row and counter to pixels; with rowStep 50 and columnStep 90, row 2 and count 1
        // give rowOffset 100 and columnOffset 90. A row outside 0 to 13 leaves both offsets at 0,
        // so the top-right cell is erased instead.
        y = this.rowStep * row;
        x = this.columnStep * count;
        if (row >= 0 && row < 14) {
            rowOffset = (int) y;
            columnOffset = (int) x;
        }
        this.eraseCells(columnOffset, rowOffset); // 涂毁单元格
    }

    /** 记录字符串中的所有牌 **/
    public void addCards(String cardText) {
        // 初始化
        char[] chars = cardText.toCharArray();
        ArrayList<Integer> cards = new ArrayList<Integer>();
        int cardValue = 0;
        // 获取数字
        for (char value : chars) {
            // Every character is converted before any is counted, so a string of n characters
            // always leads to n countCard calls, unknown characters included.
            cardValue = cardValueOf(value);
            cards.add(Integer.valueOf(cardValue));
        }
        // 遍历数字
        for (Integer cardInteger : cards)
            this.countCard(cardInteger.intValue());
    }

    /** 重置牌面并刷新 **/
    public void reset(boolean reloadCards) {
        // With reloadCards the grid is decoded and scaled again, restoring every erased cell, and
        // all counters go back to -1; without it only a redraw happens.
        if (reloadCards) {//重置牌
            float height = (float) (this.landscapeBitmap.getHeight()*0.9);
            Bitmap originalCardsBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.v_card1_e8);//原始图像
            this.cardsBitmap = scaleBitmap(originalCardsBitmap, (int) (height), 1);
            loopIndex = 0;
            tempIndex = 0;
            for (loopIndex = 0; loopIndex < 54; loopIndex++)
                deckCounts[loopIndex] = -1;
        }
        this.refresh(); // 刷新
    }

    /*
     * 释放图片资源
     */
    @Override
    public void toggle() {
        // After the parent's toggle all images are released and orientation becomes -1, so onDraw
        // paints nothing of its own and the configuration and touch handlers return early on the
        // null currentBitmap.
        super.toggle();
        //回收图片
        this.orientation = -1;
        this.currentBitmap = null;
        recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;
        recycleBitmap(this.landscapeBitmap);
        this.landscapeBitmap = null;
        recycleBitmap(this.cachedBitmap);
        this.cachedBitmap = null;
        recycleBitmap(this.overlayBitmap);
        this.overlayBitmap = null;
        recycleBitmap(this.cardsBitmap);
        this.cardsBitmap = null;
        if (this.cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; i++)
                recycleBitmap(this.cardBitmaps[i]);
            this.cardBitmaps = null;
        }
    }

    /**
     * 将指定的行列全部擦除
     **/
    public void eraseCells(int startColumn, int startRow) {
        try {
            // Columns are counted from the right edge: startColumn 0 clears the rightmost
            // columnStep pixels. For example, width 360, columnStep 90 and startColumn 90 walk c
            // from 269 down to 180.
            for (int c = this.cardsBitmap.getWidth() - startColumn - 1; c >= this.cardsBitmap.getWidth() - startColumn - columnStep; c--) {
                // Rows run downward from startRow for rowStep pixels.
                for (int r = startRow; r < startRow + rowStep; r++) {
                    if (r < 0 || c >= this.cardsBitmap.getHeight() || c < 0 || c >= this.cardsBitmap.getWidth()) {
                        continue;
                    }
                    // setPixel writes into cardsBitmap itself, so erased cells stay erased until
                    // reset(true) reloads the image.
                    this.cardsBitmap.setPixel(c, r, Color.TRANSPARENT);
                }
            }
            // refresh runs once after the whole cell is cleared, not once per pixel.
            this.refresh();
        } catch (Exception ex) {
            // Any exception from the pixel loop is only logged with the grid's height and cell
            // sizes, and the cell may be left partly erased.
            Log.e("超出边界", this.cardsBitmap.getHeight() + "，" + this.cardsBitmap.getHeight() / 14 + "，" + this.cardsBitmap.getWidth() / 4);
        }
    }

    // ============================================ 覆写方法 ============================================ //

    /**
     * 屏幕方向改变
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); // 父类处理程序自处理
        // Once toggle has released the images, only the parent's handling runs.
        if (currentBitmap == null) return;

        // 更改了横竖屏
        switch (newConfig.orientation) {
            // Portrait shows only the small logo, docked at the bottom left.
            case Configuration.ORIENTATION_PORTRAIT:// 竖屏
                this.orientation = 0;
                this.currentBitmap = this.portraitBitmap;
                this.verticalGravity = Gravity.BOTTOM;
                this.horizontalGravity = Gravity.LEFT;
                this.xOffset = 0;
                break;

            // Landscape shows the full background docked at the top right; both branches reset
            // xOffset, which undoes any side switch made in onTouchEvent.
            case Configuration.ORIENTATION_LANDSCAPE:// 横屏
                this.orientation = 1;
                this.currentBitmap = this.landscapeBitmap;
                this.verticalGravity = Gravity.TOP;
                this.horizontalGravity = Gravity.RIGHT;
                this.xOffset = 0;

                break;
        }
        // 更新窗口
        setLayout(this.xOffset, verticalGravity, horizontalGravity, this.currentBitmap.getWidth(), this.currentBitmap.getHeight()); // 设置大小
        this.windowManager.updateViewLayout(this, layoutParams); // 更新窗口显示
    }

    /**
     * 绘图处理
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // 父类处理程序自处理
        this.drawBackground(canvas); // 绘制背景
        // The grid is drawn only in landscape; in portrait just the logo appears.
        if (this.orientation == 1)// 横屏状态需要绘制牌面
        {
            this.drawCardBitmap(canvas); // 绘制牌面
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == this.currentBitmap)
            return super.onTouchEvent(event);
        // Tap zones are measured against the landscape background's height. A tap above 40% falls
        // in the top zone and one below 60% in the bottom zone, while the band between does
        // nothing; for example, height 600 gives mid_min 240 and mid 360.
        int height = this.landscapeBitmap.getHeight();
        int mid = (int) (height * 0.6); // 下方点击区域的起点
        int mid_min = (int) (height * 0.4); // 上方点击区域的终点
        // 只处理手指抬起事件
        switch (event.getAction()) {
            // Downs and moves go to the parent, so a tap acts only once, when the finger lifts.
            case MotionEvent.ACTION_UP:// 监听到手指抬起事件
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e(this.tag,"onTouchEventX:"+event.getX()+",Y:"+event.getY()+",RawX:"+event.getRawX()+",RawY:"+event.getRawY());
        // 点击切换处理
        switch (this.orientation) {
            // In portrait every tap goes to the double-tap close.
            case 0:
                this.handleClose();
                return true;
            case 1://这里面是横屏的时候才进
                if (event.getY() < mid_min) {
                    Log.e(this.tag, "玩家点击了切换到横屏" + mid_min + "," + height + "，" + currentGameName);
                    // The hosting service is cast only when its simple class name, read in
                    // loadImages, matches this name.
                    if (currentGameName.equals("Child_Wl_DdzMxService")) {
                        ((Child_Wl_DdzMxService) this.service).resumeModules();
                    }

                }
                if (event.getY() > mid) {
                    // Toggles between the right side (xOffset 0, gravity RIGHT) and the left side
                    // (xOffset screenWidth, gravity LEFT); setLayout below is passed 0 as the
                    // offset, so the side change takes effect through horizontalGravity.
                    if (this.xOffset == 0) {//在左右两侧之间切换
                        this.xOffset = screenWidth;
                        this.horizontalGravity = Gravity.LEFT;
                    } else {
                        this.xOffset = 0;
                        this.horizontalGravity = Gravity.RIGHT;
                    }
                    Log.e("原始值", "" + this.xOffset);
                }
                break;
            case 2:
                // A value of 2 switches back to the landscape image.
                this.currentBitmap = this.landscapeBitmap;
                this.orientation = 1;
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e("左右切换", ":::" + this.xOffset);
        // Both handled orientations end here: the window is laid out again with the current image
        // size and gravity, then redrawn.
        this.setLayout(0, verticalGravity, horizontalGravity, this.currentBitmap.getWidth(), this.currentBitmap.getHeight()); // 设置浮动窗显示尺寸参数
        this.windowManager.updateViewLayout(this, this.layoutParams); // 更新浮动窗显示
        this.refresh();
        return true;
    }
}
