/*
 * Floating board overlay that strikes played cards off a card-face sheet laid out as 11 rows by 4
 * columns. addCard, or addCardsFromText after turning each character into a value through
 * charToValue, picks a row from the value, usually advances that row's count in the static
 * slotStates array, and clears the matching cell's pixels through eraseSlot and eraseRegion. The
 * static arrays and counters are shared by every instance, and resetBoard(true) reloads the sheet
 * and sets all slots back to -1. In landscape, onDraw paints the background and the sheet, while
 * portrait shows a small icon. Taps resume the owning service's modules, move the board between
 * sides of the screen, or, in portrait, lead to exitToHome.
 */
package com.ixtazo.mn.yhp.ui.vertical;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HsSdService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;
import java.util.List;

public class CardBoardView extends GravityOverlayView {
    public final String tag = getClassName();
    /**
     * 当前模式：竖屏
     */
    private final int MODE_PORTRAIT = 0;
    /**
     * 当前模式：横屏
     */
    private final int MODE_LANDSCAPE = 1;
    /**
     * 当前模式：模式未知
     */
    private final int MODE_DEFAULT = 2;
    /**
     * 卡槽记录数组的长度
     */
    public static int TOTAL_CARDS = 42;
    /**
     * 循环序号
     */
    public static int scanIndex = 0;
    /**
     * 上次记录的槽位
     */
    public static int lastSlot = 0;
    /**
     * 当前模式，记录当前会话的设备持有方向状态
     */
    protected int mode = -1;
    /**
     * 横屏背景的宽度
     */
    protected int cardWidth;
    /**
     * 单元格尺寸
     */
    protected int cellSize = 0;
    /**
     * 每个卡槽已记录的数量，初始为-1
     */
    public static int[] slotStates = new int[TOTAL_CARDS];
    /**
     * 竖屏牌桌背景
     */
    protected Bitmap portraitBitmap = null;
    /**
     * 横屏牌桌背景
     */
    protected Bitmap landscapeBitmap = null;
    /**
     * 当前背景
     */
    protected Bitmap currentBitmap = null;
    /**
     * 备用图像
     */
    protected Bitmap spareBitmap = null;
    /**
     * 备用图像
     */
    protected Bitmap extraBitmap = null;
    /**
     * 牌面图集
     */
    protected Bitmap numberSheet = null;
    /**
     * 切割之后的点数图集
     */
    protected Bitmap[] cellBitmaps = null;
    /**
     * 最近一次点击关闭的时间
     */
    protected long lastBackTime = 0;
    private boolean ready = false;
    /**
     * 水平偏移量
     */
    protected int offsetX = 0;
    /**
     * Gravity and offsetX are passed to setLayout together. onConfigurationChanged sets them to
     * top-right for landscape and bottom-left for portrait.
     */
    protected int gravityY = Gravity.TOP;
    protected int gravityX = Gravity.RIGHT;
    /**
     * 卡槽尺寸，行与列
     */
    protected double rowHeight = 0;
    /**
     * columnWidth is a quarter of the sheet width and rowHeight an eleventh of its height, giving
     * one value per column and row of the 4 by 11 grid.
     */
    protected double columnWidth = 0;
    /**
     * 所属服务名
     */
    private String serviceName = "";

    public CardBoardView(Context context) {
        // Resources load first because setLayout reads currentBitmap. resetBoard(false) only
        // refreshes, and the loop afterwards sets all 42 static slots to -1 using the static
        // scanIndex as its counter, so creating a view also wipes counts seen by any other
        // instance.
        super(context);
        // 加载资源
        loadBitmaps(context);
        // 重置记牌器
        resetBoard(false);
        // 调整尺寸
        setLayout(offsetX, gravityY, gravityX, currentBitmap.getWidth(), currentBitmap.getHeight());
        // 初始化计数
        for (scanIndex = 0; scanIndex < 42; scanIndex++) {
            // A value of -1 means nothing has been recorded, so the first card in a row raises it
            // to 0 and erases column 0.
            slotStates[scanIndex] = -1;
        }
    }

    /**
     * 将指定字符转为牌值
     *
     * @param ch 指定字符
     * @return 牌值，0表示无法识别该字符
     */
    private int charToValue(char ch) {
        // Characters map through a fixed table: '1' gives 2, '2' gives 1, '3' to '9' give 13 down
        // to 7, 'A' to 'D' give 6 down to 3, and 'E' gives 0. Any other character reaches
        // parseInt, where '0' gives 0 and a non-digit throws, is printed, and falls through to
        // return 0.
        switch (ch) {
            case '1':
                return 2;
            case '2':
                return 1;
            case '3':
                return 13;
            case '4':
                return 12;
            case '5':
                return 11;
            case '6':
                return 10;
            case '7':
                return 9;
            case '8':
                return 8;
            case '9':
                return 7;
            case 'A':
                return 6;
            case 'B':
                return 5;
            case 'C':
                return 4;
            case 'D':
                return 3;
            case 'E':
                return 0;
            default:
                try {
                    return Integer.parseInt(ch + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return 0;
    }

    /**
     * 按需加载背景图片、牌桌图片
     *
     * @param context 备用上下文对象
     */
    private void loadBitmaps(Context context) {
        // 获取所需资源
        Resources res = context.getResources();
        // 加载横屏背景
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.vbg_nullsd);
        // 缩放图片
        landscapeBitmap = scaleBitmap(bm, (int) (screenHeight * 0.5f), 1);
        // 如有必要，回收
        if (!bm.equals(landscapeBitmap))
            bm.recycle();
        // cardWidth holds the width after the landscape background is scaled toward half of
        // screenHeight, and the portrait icon target is a quarter of the landscape height.
        cardWidth = landscapeBitmap.getWidth();
        // 竖屏图标的尺寸
        int h = landscapeBitmap.getHeight() / 4;
        // 加载竖屏背景
        bm = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        // 缩放图片
        portraitBitmap = scaleBitmap(bm, h, 1);
        // 如有必要，回收
        if (!bm.equals(portraitBitmap))
            bm.recycle();

        // 加载牌面图集
        landscapeBitmap.getHeight();
        // The same 0.87 factor of the landscape height is used again in resetBoard(true), so a
        // reloaded sheet matches the grid measured here.
        float scale = (float) (landscapeBitmap.getHeight() * 0.87);
        bm = BitmapFactory.decodeResource(res, R.drawable.vcard_hs);
        // 缩放图片
        numberSheet = scaleBitmap(bm, (int) scale, 1);
        // Cell sizes come from the scaled sheet. For example, a 220 by 330 sheet gives 55-pixel
        // columns and 30-pixel rows.
        columnWidth = numberSheet.getWidth() / 4d;
        rowHeight = numberSheet.getHeight() / 11d;
        // 如有必要，回收
        if (!bm.equals(numberSheet))
            bm.recycle();

        // 默认当前背景
        currentBitmap = landscapeBitmap;
        // The board starts in landscape, so the sheet is visible as soon as it is drawn.
        mode = MODE_LANDSCAPE;
        // 服务实例名
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 回收图像
     */
    private void recycleBitmap(Bitmap b) {
        if (b == null) return;
        if (b.isRecycled()) return;
        b.recycle();
    }

    /**
     * 绘背景
     *
     * @param canvas 主canvas
     */
    private void drawBackground(Canvas canvas) {
        // Nothing is drawn once toggle has cleared currentBitmap.
        if (currentBitmap == null) return;
        Paint background2 = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, background2);
    }

    /**
     * 绘牌面图集
     *
     * @param canvas 主canvas
     */
    private void drawNumberSheet(Canvas canvas) {
        Bitmap bmp = numberSheet;
        Paint paint = new Paint();
        int lw = landscapeBitmap.getWidth(), lh = landscapeBitmap.getHeight();
        // The sheet is offset right by one-twelfth of the background width and down by one-tenth
        // of its height. Erase coordinates are relative to the sheet itself, not to this offset.
        canvas.drawBitmap(bmp, (lw / 12), (lh / 10), paint);
    }

    /**
     * 返回到主页
     */
    public void exitToHome() {
        // The first tap only shows a hint and stores the time. A second tap within 2000 ms opens
        // HomeActivity in a new task, as a service context requires, and stops the owning service.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
        } else {
            Intent home = new Intent();
            home.setClass(service.getApplicationContext(), HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(home);
            service.stopSelf();
        }
    }

    /**
     * 记录一张已出的牌，并擦除牌面图集上对应的位置
     */
    public void addCard(int val) {
        try {
            // Values 42 and 53 clear fixed cells in row 0, columns 0 and 1, without changing any
            // slot count.
            if (val == 42) {
                eraseSlot(0, 0);
            } else if (val == 53) {
                eraseSlot(0, 1);
            } else if (val == 14 || val == 0) {
                // Values 14 and 0 share row 0: the count goes up and the new count becomes the
                // column, so with slotStates[0] at -1 the first such card erases column 0.
                lastSlot = 0;
                slotStates[lastSlot]++;
                eraseSlot(lastSlot, slotStates[lastSlot]);
            } else {
                // 按个位数查找槽位，个位为0时使用第10行
                for (lastSlot = 0; lastSlot < 11; lastSlot++) {
                    // The row is the value's last digit, with 0 mapped to row 10, so 7 goes to row
                    // 7, 12 to row 2 and 10 to row 10. For a 7 with slotStates[7] at 1, the count
                    // becomes 2 and column 2 is cleared.
                    if (val % 10 == lastSlot) {
                        if (lastSlot == 0) lastSlot = 10;
                        slotStates[lastSlot]++;
                        break;
                    }
                }
                eraseSlot(lastSlot, slotStates[lastSlot]);
            }
        } catch (Exception e) {
            // Any exception while recording or erasing is reported only as a short toast, and any
            // count already incremented stays.
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 擦除一格槽位上堆叠的卡牌
     *
     * @param row 对应的卡槽的行
     * @param col 对应的卡槽的列
     */
    public void eraseSlot(int row, int col) {
        // The cell origin is row times rowHeight and column times columnWidth. With rowHeight 30
        // and columnWidth 55, row 7 column 1 starts at x 55, y 210. Rows outside 0 to 10 fall back
        // to the sheet origin.
        double ystart = rowHeight * row;
        double xstart = columnWidth * col;
        int xoff = 0, yoff = 0;
        if (row < 0 || row >= 11) {
            ystart = xstart = xoff = yoff = 0;
        } else {
            xoff = (int) xstart;
            yoff = (int) ystart;
        }
        eraseRegion(xoff, yoff);
    }

    /**
     * 逐个解析字符串字符，将其转为牌值
     *
     * @param nums 输入的数字串
     */
    public void addCardsFromText(String nums) {
        // Every character is converted before any card is recorded, then each value goes through
        // addCard in order. Unrecognised characters therefore become 0 and count as a row-0 card,
        // and an empty string records nothing.
        char[] ch = nums.toCharArray();
        List<Integer> keys = new ArrayList<>();
        for (char c : ch)
            keys.add(charToValue(c));
        for (Integer k : keys)
            addCard(k);
    }

    /**
     * 将记牌器重置并重绘
     *
     * @param clearAll 是否重新加载牌面图集并清空记录
     */
    public void resetBoard(boolean clearAll) {
        if (clearAll) {
            // With clearAll, a fresh sheet is decoded and scaled by the same 0.87 factor, which
            // restores every erased cell, and all 42 slot counts return to -1 with lastSlot at 0.
            // Without clearAll, the board is only redrawn.
            float scale = (float) (landscapeBitmap.getHeight() * 0.87);
            // 重置牌面图集
            numberSheet = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_hs), (int) scale, 1);
            // 归零统计
            for (scanIndex = 0, lastSlot = 0; scanIndex < 42; scanIndex++)
                slotStates[scanIndex] = -1;
        }
        //命令重绘
        refresh();
    }

    @Override
    public void toggle() {
        super.toggle();
        // A mode of -1 and a null currentBitmap make onDraw paint nothing of its own, make
        // onConfigurationChanged return early, and make onTouchEvent defer to the superclass.
        mode = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(numberSheet);
        numberSheet = null;
        if (cellBitmaps != null) {
            for (int a = 0; a < cellBitmaps.length; a++)
                recycleBitmap(cellBitmaps[a]);
            cellBitmaps = null;
        }
    }

    /**
     * 擦除区域
     *
     * @param x 起点坐标位置
     * @param y 起点坐标位置
     */
    public void eraseRegion(int x, int y) {
        // Because x counts in from the right edge, column 0 clears the sheet's rightmost quarter
        // and column 3 its leftmost. Rows are cleared downward from y for rowHeight pixels.
        try {
            // Clears columnWidth pixels leftward from x pixels in from the sheet's right edge.
            // With width 220, x 55 and columnWidth 55, a runs from 164 down to 110. Cleared
            // pixels are set to 0, which is fully transparent.
            for (int endA = numberSheet.getWidth() - x - 1, a = endA; a >= numberSheet.getWidth() - x - columnWidth; a--)
                for (int endB = y, b = endB; b < endB + rowHeight; b++)
                    if (b >= 0 && a < numberSheet.getHeight() && a >= 0 && a < numberSheet.getWidth())
                        numberSheet.setPixel(a, b, Color.TRANSPARENT);
            //刷新界面
            refresh();
        } catch (Exception e) {
            // On any exception the refresh is skipped, and the sheet height, a fourteenth of it
            // and a quarter of its width are logged.
            Log.e("超出边界", numberSheet.getHeight() + "，" + (numberSheet.getHeight() / 14) + "，" + (numberSheet.getWidth() / 4));
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns early after toggle, so a rotation does not touch recycled bitmaps.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                mode = MODE_PORTRAIT;
                currentBitmap = portraitBitmap;
                // Portrait pins the icon to the bottom-left and landscape pins the board to the
                // top-right. Both reset the side offset that taps may have set.
                gravityY = Gravity.BOTTOM;
                gravityX = Gravity.LEFT;
                offsetX = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mode = MODE_LANDSCAPE;
                currentBitmap = landscapeBitmap;
                gravityY = Gravity.TOP;
                gravityX = Gravity.RIGHT;
                offsetX = 0;
                break;
        }
        // 调整大小
        setLayout(offsetX, gravityY, gravityX, currentBitmap.getWidth(), currentBitmap.getHeight());
        // The new size and gravity go to setLayout, then updateViewLayout applies layoutParams to
        // the overlay window.
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 背景
        drawBackground(canvas);
        // 牌面图集
        if (mode == MODE_LANDSCAPE) {
            // The sheet is drawn only in landscape; portrait shows just the icon.
            drawNumberSheet(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // 触摸区域分界线：高度40%以上为切换区域，60%以下为左右移动区域
        int h = landscapeBitmap.getHeight();
        // Zones are measured on the landscape height. With h at 300, taps above y 120 resume the
        // service's modules and taps below y 180 move the board sideways, while taps in between do
        // neither but still cause a relayout.
        int bottomKeyLine = (int) (h * .6d), topKeyLine = (int) (h * .4d);
        final int acs = event.getAction();
        // Only the finger lift is handled; other actions go to the superclass.
        if (acs != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

        switch (mode) {
            case MODE_PORTRAIT:
                exitToHome();
                return true;
            case MODE_LANDSCAPE:
                // 点击到上方，即切换到横屏
                if (event.getY() < topKeyLine) {
                    Log.e(tag, "玩家点击了切换到横屏" + topKeyLine + "," + h + "，" + serviceName);
                    // The service is cast only after its simple class name matches one of three
                    // names, so any other owning service ignores the top zone.
                    if (serviceName.equals("Child_Wl_HongshiService")) {
                        Child_Wl_HongshiService sdid = (Child_Wl_HongshiService) this.service;
                        sdid.resumeModules();
                    } else if (serviceName.equals("Child_JxqpHsSdService")) {
                        Child_JxqpHsSdService sdid = (Child_JxqpHsSdService) this.service;
                        sdid.resumeModules();
                    } else if (serviceName.equals("Child_Xymj_HsSdService")) {
                        Child_Xymj_HsSdService sdid = (Child_Xymj_HsSdService) this.service;
                        sdid.resumeModules();
                    }
                }
                // 点击到下方，即切换左右位置
                if (event.getY() > bottomKeyLine) {
                    // offsetX alternates between 0 and screenWidth, and setLayout below applies it
                    // together with the current gravity.
                    offsetX = (offsetX == 0 ? screenWidth : 0);
                    Log.e("原始值", offsetX + "");
                }
                break;
            case MODE_DEFAULT:
                // A tap in the unknown mode switches to the landscape board.
                currentBitmap = landscapeBitmap;
                mode = MODE_LANDSCAPE;
                break;
            default:
                return super.onTouchEvent(event);
        }
        // 调整尺寸
        Log.e("左右切换", ":::" + offsetX);
        // Every handled tap re-applies the layout with the current offset and gravity and then
        // redraws.
        setLayout(offsetX, gravityY, gravityX, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        // 刷新页面
        refresh();
        return true;
    }
}
