/*
 * Shows a floating overlay whose landscape panel carries a grid image of 14 rows by 4 columns, and
 * erases one grid cell to transparent each time a card is recorded. parseCards turns a card string
 * into numeric values. addCard maps each value to a row and uses that row's count in the static
 * cardCounts array as the column, counted from the right edge, and eraseAt with clearRegion clears
 * that cell and refreshes. Counts start at -1, so the first card of a row clears its rightmost
 * cell, and reset(true) reloads the image and clears the counts again. Orientation changes switch
 * between a logo in portrait and the panel in landscape, and taps on the panel can resume the
 * owning service or flip the window's side.
 */
package com.ixtazo.mn.yhp.cardcounter2;

import android.content.Context;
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

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSdService;

import java.util.ArrayList;

/**
 * 记牌器牌面擦除界面
 */
public class WakenCardView extends GravityOverlayView {
    /**
     * 日志标签
     */
    public final String logTag = this.getClassName();
    /**
     * stateLeft's value 1 matches landscape mode; onDraw compares mode with it, and a mode 2 tap
     * sets mode to it.
     */
    private final int stateIdle = 0;
    private final int stateLeft = 1;
    private final int stateRight = 2;
    private boolean flipped = false;
    /**
     * 当前模式(0 竖屏 1 横屏)
     */
    protected int mode = -1;
    /**
     * 卡片尺寸与背景宽度
     */
    protected int cardWidth = 0, panelWidth;
    /**
     * 竖屏Logo
     */
    protected Bitmap logoBitmap = null;
    /**
     * 横屏背景
     */
    protected Bitmap background = null;
    /**
     * 当前背景
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap;
    protected Bitmap extraBitmap;
    protected Bitmap auxBitmap;
    /**
     * 卡片Bitmap
     */
    protected Bitmap wakenBitmap;
    /**
     * 卡片帧数组
     */
    protected Bitmap[] cardFrames = null;
    protected boolean active = true;
    /**
     * 上次点击关闭的时间戳
     */
    protected long lastClickTime = 0;
    /**
     * 左侧文字
     */
    protected String leftText = "";
    /**
     * 右侧文字
     */
    protected String rightText = "";
    /**
     * 牌总数
     */
    public static int CARD_COUNT = 54;
    /**
     * 各牌值已记录的张数(初始为 -1)
     */
    public static int[] cardCounts = new int[CARD_COUNT];
    /**
     * These are static loop and row indices shared by every instance; addCard leaves the last
     * chosen row in slotIndex.
     */
    public static int loopIndex = 0;
    public static int slotIndex = 0;
    protected int offsetX = 0;
    /**
     * 窗口横向位置
     */
    protected int xOffset = 0;
    /**
     * 布局重心
     */
    protected int gravity = Gravity.TOP;
    /**
     * 水平对齐方式
     */
    protected int alignment = Gravity.RIGHT;
    protected int spacing = 3;
    /**
     * 单元格高度
     */
    protected double cellHeight = 0;
    /**
     * 单元格宽度
     */
    protected double cellWidth = 0;
    /**
     * 服务名称
     */
    private String serviceName = "";

    /**
     * reset(false) only refreshes. The static counts are set to -1 after the window is laid out,
     * so creating a view also clears counts left by any earlier instance.
     */
    public WakenCardView(Context ctx) {
        super(ctx);
        // 加载图像
        this.loadBitmaps(ctx);
        // 加载卡片参数
        this.reset(false);
        // 初始化窗口
        this.setLayout(this.xOffset, this.gravity, this.alignment, this.currentBitmap.getWidth(),
                this.currentBitmap.getHeight());
        for (loopIndex = 0; loopIndex < 54; loopIndex++) {
            cardCounts[loopIndex] = -1;
        }
    }

    /**
     * 加载图像资源
     *
     * @param ctx 上下文
     */
    private void loadBitmaps(Context ctx) {
        Resources res = ctx.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
        // The panel is scaled against 55% of screenHeight; the decoded original is recycled only
        // when scaleBitmap returns a different object.
        this.background = this.scaleBitmap(bitmap, (int) (screenHeight * 0.55f), 1);
        if (!bitmap.equals(this.background)) {
            bitmap.recycle();
        }
        this.panelWidth = this.background.getWidth();
        // The portrait logo is scaled to a quarter of the panel height.
        int logoHeight = this.background.getHeight() / 4;
        bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        this.logoBitmap = this.scaleBitmap(bitmap, logoHeight, 1);
        if (!bitmap.equals(this.logoBitmap)) {
            bitmap.recycle();
        }
        float waveHeight = (float) (this.background.getHeight() * 0.9);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.vcard_waken_sd);
        this.wakenBitmap = this.scaleBitmap(bitmap, (int) waveHeight, 1);
        // The grid image is scaled against 90% of the panel height and split into 4 columns and 14
        // rows. A 200 by 700 image gives cells 50 wide and 50 high, kept as doubles.
        cellWidth = (this.wakenBitmap.getWidth() / 4.0);
        cellHeight = (this.wakenBitmap.getHeight() / 14.0);
        if (!bitmap.equals(this.wakenBitmap)) {
            bitmap.recycle();
        }
        // Unlike the tally view, this one starts in landscape mode 1 showing the panel.
        this.currentBitmap = this.background;
        this.mode = 1;
        this.serviceName = ServiceStopper2.getContextSimpleName(ctx);
    }

    /**
     * 释放图像
     *
     * @param bitmap 图像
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

    /**
     * 重绘背景
     *
     * @param canvas 画布
     */
    private void drawBackground(Canvas canvas) {
        if (this.currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
    }

    /**
     * 重绘记牌卡片
     *
     * @param canvas 画布
     */
    private void drawWakenCard(Canvas canvas) {
        Bitmap bitmap = this.wakenBitmap;
        Paint paint = new Paint();
        // The grid is inset by one twelfth of the panel width and height.
        canvas.drawBitmap(bitmap, this.background.getWidth() / 12, this.background.getHeight() / 12, paint);
    }


    /**
     * 结束悬浮窗和服务
     *
     */
    public void onCloseClicked() {
        // Two taps within 2000 ms open HomeActivity as a new task and stop the owning service. The
        // first tap, or one after a longer pause, only shows the toast and stores its time.
        long x = System.currentTimeMillis();
        if (x - this.lastClickTime > 2000) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            this.lastClickTime = x;
        } else {
            android.content.Intent intent = new android.content.Intent();
            intent.setClass(this.service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(intent);
            this.service.stopSelf();
        }
    }

    /**
     * 记录一张牌并擦除其在牌面图上的位置
     *
     * @param value 牌值
     */
    public void addCard(int value) {
        int offsetY = 0;
        int offsetX = 0;
        try {
            // Value 54 clears row 0, column 0, and 53 clears row 0, column 1, without touching any
            // count. Values 14 and 0 advance cardCounts[0] and use it as the column in row 0.
            if (value == 54) {
                offsetX = 0;
                offsetY = 0;
            } else if (value == 53) {
                offsetX = 0;
                offsetY = 1;
            } else if (value == 14 || value == 0) {
                slotIndex = 0;
                cardCounts[slotIndex]++;
                offsetX = slotIndex;
                offsetY = cardCounts[slotIndex];
            } else {
                // Other values pick row value % 13, with a remainder of 0 moved to row 13, then
                // advance that row's count. Value 5 the first time takes the count from -1 to 0
                // and clears row 5, column 0; values 13 and 26 both go to row 13.
                slotIndex = 0;
                for (; slotIndex < 14; slotIndex++) {
                    if (value % 13 != slotIndex) continue;
                    if (slotIndex == 0) slotIndex = 13;
                    cardCounts[slotIndex]++;
                    break;
                }
                offsetX = slotIndex;
                offsetY = cardCounts[slotIndex];
            }
            // offsetX is passed as the row and offsetY as the column. Any exception shows a toast
            // instead of propagating.
            this.eraseAt(offsetX, offsetY);
        } catch (Exception ex) {
            Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 按行列擦除单元格，行越界时擦除原点处
     *
     * @param row 行
     * @param col 列
     */
    public void eraseAt(int row, int col) {
        int lineHeight = 0, itemWidth = 0;
        // Rows outside 0 to 13 leave both offsets at 0, so the top right cell is cleared instead.
        // Otherwise the row sets the y offset and the column sets the distance from the right
        // edge: with 50-pixel cells, row 5 and column 2 give y 250 and an offset of 100.
        if (row >= 0 && row < 14) {
            lineHeight = (int) (this.cellHeight * row);
            itemWidth = (int) (this.cellWidth * col);
        }
        this.clearRegion(itemWidth, lineHeight);
    }

    /**
     * 解析牌字符串并逐张记录
     *
     * @param cardString 牌字符串
     */
    public void parseCards(String cardString) {
        // All characters are converted first and recorded afterwards, so a string of n characters
        // leads to n addCard calls.
        char[] chars = cardString.toCharArray();
        ArrayList<Integer> list = new ArrayList<>();
        for (char c : chars) {
            list.add(this.cardValueFromChar(c));
        }
        for (Integer value : list) {
            this.addCard(value);
        }
    }

    /**
     * 牌字符转牌值
     *
     * @param c 牌字符
     * @return 牌值
     */
    private int cardValueFromChar(char c) {
        int value = 0;
        // Digits and the letters A to E map to values counting down: '2' gives 1, '1' gives 2, 'D'
        // gives 3 and so on to '3' giving 13, while 'E' keeps 0.
        switch (c) {
            case '2':
                value = 1;
                break;
            case '1':
                value = 2;
                break;
            case 'E':
                break;
            case 'D':
                value = 3;
                break;
            case 'C':
                value = 4;
                break;
            case 'B':
                value = 5;
                break;
            case 'A':
                value = 6;
                break;
            case '9':
                value = 7;
                break;
            case '8':
                value = 8;
                break;
            case '7':
                value = 9;
                break;
            case '6':
                value = 10;
                break;
            case '5':
                value = 11;
                break;
            case '4':
                value = 12;
                break;
            case '3':
                value = 13;
                break;
            default:
                // Any other character is parsed as a number. '0' gives 0, and a non-numeric
                // character prints the exception and also yields 0, which addCard handles like 14.
                try {
                    value = Integer.parseInt("" + c);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return value;
    }

    /**
     * 重置牌面图与计数
     *
     * @param forceReset 是否重新加载
     */
    public void reset(boolean forceReset) {
        // Only a forced reset reloads a fresh grid image at 90% of the panel height, restoring
        // every erased cell, and puts all 54 counts back to -1; otherwise the call only refreshes.
        if (forceReset) {
            float waveHeight = (float) (this.background.getHeight() * 0.9);
            this.wakenBitmap = this.scaleBitmap(
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard_waken_sd),
                    (int) waveHeight, 1);
            slotIndex = 0;
            for (loopIndex = 0; loopIndex < 54; loopIndex++) {
                cardCounts[loopIndex] = -1;
            }
        }
        this.refresh();
    }

    @Override
    public void toggle() {
        // Afterwards the released fields are null and mode is -1, so drawing stops and touches go
        // to the superclass; onConfigurationChanged also returns early because currentBitmap is
        // null.
        super.toggle();
        this.mode = -1;
        this.currentBitmap = null;
        // 释放图像
        this.recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;
        this.recycleBitmap(this.background);
        this.background = null;
        this.recycleBitmap(this.spareBitmap);
        this.spareBitmap = null;
        this.recycleBitmap(this.extraBitmap);
        this.extraBitmap = null;
        this.recycleBitmap(this.wakenBitmap);
        this.wakenBitmap = null;
        if (cardFrames != null) {
            for (int i = 0; i < this.cardFrames.length; i++) {
                this.recycleBitmap(this.cardFrames[i]);
            }
            this.cardFrames = null;
        }
    }

    /**
     * 从右侧起将一个单元格区域置为透明
     *
     * @param startX 距右侧的偏移
     * @param endY   起始行像素
     */
    public void clearRegion(int startX, int endY) {
        try {
            // Columns count from the right edge. For example, with width 200, a 50-pixel cell and
            // startX 0, x runs from 199 down to 150 over rows endY to endY+49.
            for (int i = this.wakenBitmap.getWidth() - startX - 1; i >= this.wakenBitmap.getWidth() - startX - cellWidth; i--) {
                for (int j = endY; j < endY + cellHeight; j++) {
                    // Pixels with a negative y or an x outside the bitmap are skipped. If setPixel
                    // throws, the exception is caught and the image height, row height and column
                    // width are logged.
                    if (j < 0) continue;
                    if (i >= this.wakenBitmap.getHeight()) continue;
                    if (i < 0) continue;
                    if (i >= this.wakenBitmap.getWidth()) continue;
                    this.wakenBitmap.setPixel(i, j, Color.TRANSPARENT);
                }
            }
            // The view is refreshed once, after the whole cell is cleared.
            this.refresh();
        } catch (Exception ex) {
            Log.e("超出边界", this.wakenBitmap.getHeight() + "，" + this.wakenBitmap.getHeight() / 14 + "，" + this.wakenBitmap.getWidth() / 4);
        }
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing changes after toggle has released the bitmaps.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            // Portrait shows the logo in mode 0 with BOTTOM gravity and LEFT alignment, and
            // landscape shows the panel in mode 1 with TOP gravity and RIGHT alignment; both reset
            // xOffset to 0.
            case 1:
                this.mode = 0;
                this.currentBitmap = this.logoBitmap;
                this.gravity = Gravity.BOTTOM;
                this.xOffset = 0;
                this.alignment = Gravity.LEFT;
                break;
            case 2:
                this.mode = 1;
                this.currentBitmap = this.background;
                this.gravity = Gravity.TOP;
                this.xOffset = 0;
                this.alignment = Gravity.RIGHT;
                break;
        }
        this.setLayout(this.xOffset, this.gravity, this.alignment, this.currentBitmap.getWidth(),
                this.currentBitmap.getHeight());
        android.view.WindowManager wm = this.windowManager;
        wm.updateViewLayout(this, this.layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawBackground(canvas);
        // The grid is drawn only when mode equals stateLeft, which is 1, the landscape mode.
        if (this.mode == stateLeft) {
            this.drawWakenCard(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int height = this.background.getHeight();

        // Tap zones are fractions of the panel height: for height 600, y2 is 240 and y is 360, so
        // in mode 1 a tap in the band between them does nothing.
        int y = (int) (height * 0.6);
        int y2 = (int) (height * 0.4);

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()
                + ",RawX:" + event.getRawX() + ",RawY:"
                + event.getRawY());
        switch (this.mode) {
            case 0:
                this.onCloseClicked();
                return true;
            case 1:
                // A tap in the top 40% asks the owning service to resume its modules when
                // serviceName matches its class name.
                if (event.getY() < y2) {
                    Log.e(this.logTag, "玩家点击了切换到横屏" + y2 + "," + height + "，" + this.serviceName);
                    //游戏切换横竖屏
                    if (this.serviceName.equals("Child_Wl_WakenSdService")) {
                        ((Child_Wl_WakenSdService) this.service).resumeModules();
                    }
                }
                // xOffset alternates between 0 and screenWidth, paired with left or right
                // alignment.
                if (event.getY() > y) {
                    // A tap in the bottom 40% flips the stored xOffset and alignment.
                    if (this.xOffset == 0) {
                        this.xOffset = this.screenWidth;
                        this.alignment = Gravity.LEFT;
                    } else {
                        this.xOffset = 0;
                        this.alignment = Gravity.RIGHT;
                    }
                    Log.e("原始值", this.xOffset + "");
                }
                break;
            // Mode 2 switches to the panel and to mode 1.
            case 2:
                this.currentBitmap = this.background;
                this.mode = this.stateLeft;
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e("左右切换", ":::" + this.xOffset);
        // The layout is rebuilt with x 0, the current gravity and alignment and the current
        // bitmap's size, then the window is updated and redrawn.
        this.setLayout(0, this.gravity, this.alignment, this.currentBitmap.getWidth(),
                this.currentBitmap.getHeight());
        android.view.WindowManager wm = this.windowManager;
        wm.updateViewLayout(this, this.layoutParams);
        this.refresh();
        return true;
    }
}
