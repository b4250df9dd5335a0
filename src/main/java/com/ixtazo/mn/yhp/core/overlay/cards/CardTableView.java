/*
 * Shows a floating card-tracking panel: in landscape it draws a grid image over a background and
 * erases one grid cell per recorded card by making its pixels transparent, and in portrait it
 * shrinks to a logo. recordCards turns each character into a row value with charToCardIndex.
 * recordCard picks a row and raises that row's entry in the static cardCounts array, showCardCount
 * turns the row and count into pixel offsets, and clearCountCell erases the cell and refreshes.
 * resetCounter(true) decodes a fresh grid and sets all counts back to -1. Lifting a finger exits
 * after a second tap within two seconds, resumes the starting service's modules, or moves the
 * panel to the other side of the screen.
 */
package com.ixtazo.mn.yhp.core.overlay.cards;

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
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.nceqw.Child_Nceqw_EqwService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_EqwService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

/*
 * alternate面板代码 通过擦除牌面格子图显示已出的牌
 */
public class CardTableView extends GravityOverlayView {
    // 状态常量
    private final int PORTRAIT_MODE = 0;
    /**
     * orientation holds 0 for the logo and 1 for the panel; a tap turns 2 into 1, and toggle sets
     * -1. LANDSCAPE_MODE is also the mode argument given to scaleBitmap.
     */
    private final int LANDSCAPE_MODE = 1;
    private final int HIDDEN_MODE = 2;
    public final String tag = getClassName();

    /**
     * These fields are static, so all instances share one count array and one loop cursor. The
     * constructor and resetCounter(true) both refill all 108 entries with -1.
     */
    public static int SLOT_COUNT = 108;
    public static int slotIndex = 0;
    /**
     * Row handled by the latest recordCard call, kept across calls.
     */
    public static int currentValue = 0;
    /**
     * Each row starts at -1. The first card recorded in a row raises it to 0 and erases column 0,
     * the second erases column 1, and so on. recordCard only touches slots 0 to 14.
     */
    public static int[] cardCounts = new int[SLOT_COUNT]; // 每种牌已记录的次数，-1为未记录

    protected int orientation; // 横竖屏状态量 -1
    protected int previousOrientation;

    protected int baseWidth; // 背景宽度

    protected Bitmap logoBitmap; // logo-最小
    protected Bitmap backgroundBitmap; // 主界面-大
    protected Bitmap currentBitmap; // 当前界面
    protected Bitmap overlayBitmap; // 未使用
    protected Bitmap extraBitmap; // 未使用
    protected Bitmap placeholderBitmap; // 未使用
    /**
     * clearCountCell edits these pixels in place, so erased cells stay erased until
     * resetCounter(true) replaces the bitmap.
     */
    protected Bitmap maskBitmap; // 牌面格子图，记牌时擦除对应格子
    protected Bitmap[] cardBitmaps; // 未使用

    protected boolean enabled; // 是否悬浮显示
    /**
     * Starts at 0, so the first exitToHome call always only shows the prompt.
     */
    protected long lastClickTime; // 上一次抬起的时间
    protected String statusText; // 信息
    protected String labelText;

    protected int offsetX; // 横向偏移
    protected int windowX; // 布局偏移，在0和屏幕宽度之间切换
    protected int gravityVertical; // 垂直对齐方式
    protected int gravityHorizontal; // 水平对齐方式
    protected double cellHeight; // 图片的格子尺寸，高
    protected double cellWidth; // 图片的格子尺寸，宽
    private boolean initialized; // 是否加载完毕

    /*
     * 启动记牌器的服务类名，用于确定调用哪个服务
     */
    private String serviceName;

    public CardTableView(Context context) {
        super(context);
        orientation = -1;
        previousOrientation = 0;
        logoBitmap = null;
        backgroundBitmap = null;
        currentBitmap = null; // 当前界面
        overlayBitmap = null;
        extraBitmap = null;
        placeholderBitmap = null;
        maskBitmap = null;
        cardBitmaps = null;
        enabled = true;
        lastClickTime = 0;
        statusText = "";
        labelText = "";

        offsetX = 0; // x
        windowX = 0; // 布局偏移
        gravityVertical = Gravity.TOP; // 纵向位置
        gravityHorizontal = Gravity.RIGHT; // 横向位置

        cellWidth = 0; // 图片的格子尺寸，宽
        cellHeight = 0; // 图片的格子尺寸，高
        initialized = false;

        serviceName = "";

        /*
         * 加载图片
         */
        loadBitmaps(context);

        // With false this call only refreshes; the counts are filled with -1 below.
        resetCounter(false); // 设置为起始值

        // currentBitmap is the full panel here and the gravity is top-right, so the window opens
        // at panel size in that corner.
        setLayout(windowX, gravityVertical, gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());

        // 所有计数置为-1
        slotIndex = 0;
        // Because the array is static, this also clears counts left by any earlier instance.
        while (slotIndex < 108) {
            cardCounts[slotIndex] = -1;
            slotIndex++;
        }
    }

    // 把字面值牌型转换为代码中实际对应的值
    private int charToCardIndex(char chr) {
        // Maps characters to the values recordCard expects: '3' to '9' give 13 down to 7, 'A',
        // 'B', 'C', 'D' give 6, 5, 4, 3, '2' gives 1, '1' gives 2 and 'E' gives 0.
        int ret = 0;
        switch (chr) {
            case 'A':
                ret = 6;
                break;
            case '2':
                ret = 1;
                break;
            case '3':
                ret = 13;
                break;
            case '4':
                ret = 12;
                break;
            case '5':
                ret = 11;
                break;
            case '6':
                ret = 10;
                break;
            case '7':
                ret = 9;
                break;
            case '8':
                ret = 8;
                break;
            case '9':
                ret = 7;
                break;
            case '1':
                ret = 2;
                break;
            case 'B':
                ret = 5;
                break;
            case 'C':
                ret = 4;
                break;
            case 'D':
                ret = 3;
                break;
            case 'E':
                ret = 0;
                break;
            default:
                // 上述情况未匹配到，则按数字解析
                try {
                    // Every digit except '0' is matched above, so this yields 0 for '0'. Any other
                    // character throws, the trace is printed and ret stays 0, which recordCard
                    // records like 14, in row 0.
                    ret = Integer.parseInt(chr + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return ret;
    }

    /**
     * 加载图片-读取图片资源
     */
    private void loadBitmaps(Context context) {
        Resources resources = context.getResources();

        Bitmap kjBgTemp = BitmapFactory.decodeResource(resources, R.drawable.vbg_null_eqw); // 背景
        // The background's target size is 35% of the screen height. All other sizes in this view
        // are derived from the scaled background.
        backgroundBitmap = scaleBitmap(kjBgTemp, (int) (screenHeight * 0.35f), LANDSCAPE_MODE);
        if (!kjBgTemp.equals(backgroundBitmap)) {
            kjBgTemp.recycle();
        }
        baseWidth = backgroundBitmap.getWidth();
        // A quarter of the background height is the logo's target size, so the portrait logo is
        // far smaller than the panel.
        int height = backgroundBitmap.getHeight() / 4; // 背景高度的四分之一

        Bitmap logoTemp = BitmapFactory.decodeResource(resources, R.drawable.logo_a); // 竖屏小的logo
        logoBitmap = scaleBitmap(logoTemp, height, LANDSCAPE_MODE);
        if (!logoTemp.equals(logoBitmap)) {
            logoTemp.recycle();
        }

        // 牌面格子图高度为背景高度的0.9
        float specificHeight = (float) (backgroundBitmap.getHeight() * 0.9);

        Bitmap kjBgTemp2 = BitmapFactory.decodeResource(resources, R.drawable.vcard_o_eqw); // 牌面格子图
        maskBitmap = scaleBitmap(kjBgTemp2, (int) specificHeight, LANDSCAPE_MODE);
        // The grid is 8 cells wide and 14 high. Sizes are kept as doubles, so positions are
        // truncated once rather than rounding error building up per cell.
        cellWidth = maskBitmap.getWidth() / 8.0; // 计算每个格子的宽度
        // For example, a 240 by 287 grid gives cells 30.0 wide and 20.5 high.
        cellHeight = maskBitmap.getHeight() / 14.0; // 计算每个格子的高度
        if (!kjBgTemp2.equals(maskBitmap)) {
            kjBgTemp2.recycle();
        }

        // The panel starts in landscape mode whatever the real orientation is, until
        // onConfigurationChanged reports portrait.
        currentBitmap = backgroundBitmap;
        orientation = 1; // 横屏（记牌器主面板）
        // In onTouchEvent this name decides which service class the service is cast to for
        // resumeModules.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * Skips null and already recycled bitmaps, so toggle can pass any field.
     */
    private void recycleBitmap(Bitmap _bitmap) {
        if (_bitmap == null) {
            return;
        }
        if (_bitmap.isRecycled()) {
            return;
        }
        _bitmap.recycle();
    }

    /**
     * 绘制背景(竖屏横屏替换)
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * 绘制牌面格子图
     */
    private void drawCardMask(Canvas canvas) {
        Bitmap bitmap = maskBitmap; // 此时已经缩放过
        Paint paint = new Paint();
        // The grid is drawn one thirtieth of the background width from the left and one twelfth of
        // its height from the top; a 300 by 378 background gives the offset (10, 31). onDraw calls
        // this only while orientation is 1, and toggle resets that value.
        canvas.drawBitmap(bitmap, backgroundBitmap.getWidth() / 30, backgroundBitmap.getHeight() / 12, paint);
    }

    /**
     * 退出记牌器
     */
    public void exitToHome() {
        // Same two-tap rule: a second tap within 2000 ms exits. Unlike CardCounterView.exitToHome,
        // this stops only this view's service and does not call ServiceStopper2.stopAllServices.
        long nowClickTime = System.currentTimeMillis();

        if (nowClickTime - lastClickTime > 2000) { // 距上次点击超过2秒时只提示，不退出
            Toast.makeText(service, "\u518d\u6b21\u70b9\u51fb\u5173\u95ed\u8bb0\u724c\u5668\uff01", Toast.LENGTH_SHORT).show();
            lastClickTime = nowClickTime;
            return;
        }
        // 跳转到主页
        Intent intent = new Intent();
        intent.setClass(service.getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        service.stopSelf();
    }

    /**
     * 记录一张牌（传入牌值，解析后擦除对应格子）
     *
     * @param recordValue 记牌的值
     */
    public void recordCard(int recordValue) {
        try {
            // 54 and 53 erase fixed cells in row 0, columns 0 and 1, without changing any count.
            // 14 and 0 share row 0's count.
            if (recordValue == 54) {
                showCardCount(0, 0);
            } else if (recordValue == 53) {
                showCardCount(0, 1);
            } else if (recordValue == 14 || recordValue == 0) {
                currentValue = 0;
                cardCounts[currentValue]++;
                showCardCount(currentValue, cardCounts[currentValue]);
            } else {
                // 按13取余找到对应的行
                for (currentValue = 0; currentValue < 14; currentValue++) {
                    if (recordValue % 13 == currentValue) {
                        if (currentValue == 0) { // 余数为0的放到第13行
                            currentValue = 13;
                        }
                        cardCounts[currentValue]++;
                        break;
                    }
                }

                showCardCount(currentValue, cardCounts[currentValue]);
            }
        } catch (Exception e) {
            // Any exception while recording is reported only by a toast.
            Toast.makeText(getContext(), "\u724c\u503c\u64e6\u9664\u5f02\u5e38", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据行和次数计算格子位置并擦除
     *
     * @param recordValue 行号，0~13有效
     * @param recordCount 已记录的次数
     */
    public void showCardCount(int recordValue, int recordCount) {
        int posY = 0;
        int posX = 0;
        // 根据行号确定Y位置
        double cellPosY = cellHeight * recordValue;
        // 根据次数确定X位置
        double cellPosX = cellWidth * recordCount;
        // Rows outside 0 to 13 fall back to offset (0, 0). clearCountCell measures posX from the
        // right edge, so count 0 is the rightmost column.
        if (recordValue >= 0 && recordValue < 14) {
            posY = (int) cellPosY;
            posX = (int) cellPosX;
        }
        clearCountCell(posX, posY);
    }

    /**
     * 逐字符解析并记录多张牌
     *
     * @param recordValue 记牌的字符串
     */
    public void recordCards(String recordValue) {
        // Every character is converted before any card is recorded, and each character records
        // exactly one card. An empty string records nothing, and "33A" records 13 twice and then
        // 6.
        char[] constCharArgs = recordValue.toCharArray();
        // 循环记牌
        ArrayList<Integer> allToDelete = new ArrayList<Integer>();
        for (char chr : constCharArgs) {
            allToDelete.add(charToCardIndex(chr));
        }
        for (int i : allToDelete) {
            recordCard(i);
        }
    }

    /**
     * 设置记牌初始值
     */
    public void resetCounter(boolean redrawMask) {
        // Only true restores the grid: the edited mask is replaced by a freshly decoded copy
        // scaled to the same 0.9 height, the counts go back to -1 and currentValue goes to 0. With
        // false the method only redraws.
        if (redrawMask) {
            float maskHeight = (float) (backgroundBitmap.getHeight() * 0.9);
            Resources resources = getResources(); // 重新加载牌面格子图，恢复已擦除的像素
            Bitmap kjBgTemp2 = BitmapFactory.decodeResource(resources, R.drawable.vcard_o_eqw);
            maskBitmap = scaleBitmap(kjBgTemp2, (int) maskHeight, LANDSCAPE_MODE);
            slotIndex = 0;
            currentValue = 0;
            // 所有计数置为-1
            while (slotIndex < 108) {
                cardCounts[slotIndex] = -1;
                slotIndex++;
            }
        }
        refresh(); // 刷新视图
    }

    /**
     * 回收界面所用的图片
     */
    @Override
    public void toggle() {
        // Recycles and nulls the panel bitmaps and sets orientation to -1. loadBitmaps runs only
        // from the constructor, so afterwards onDraw skips the grid, onConfigurationChanged
        // returns early and touches go to the parent.
        super.toggle();
        orientation = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(maskBitmap);
        maskBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    /**
     * 擦除记牌：把牌面格子图中对应区域的像素置为透明
     */
    public void clearCountCell(int posX, int posY) {
        // 从图片右侧向左按列擦除
        try {
            // Columns run leftward from width - posX down to width - posX - cellWidth, so only
            // the target cell is cleared. With width 240, cellWidth 30 and posX 60, columns 180
            // to 151 are cleared. For posX 0 the start value, equal to the width, fails the
            // bounds check.
            for (int i = maskBitmap.getWidth() - posX; i > (maskBitmap.getWidth() - posX - cellWidth); i--) {
                // Rows run from posY while below posY + cellHeight, so a 20.5-high cell at posY 61
                // covers rows 61 to 81.
                for (int j = posY; j < posY + cellHeight; j++) {
                    if (j >= 0 && i < maskBitmap.getHeight() && i >= 0 && i < maskBitmap.getWidth()) {
                        maskBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            // The view is redrawn once per erased cell, after all of that cell's pixels are
            // cleared.
            refresh();
        } catch (Exception e) {
            // Any failure, for example setPixel on an immutable bitmap, is only logged with the
            // mask height and the per-cell sizes, and the redraw is skipped.
            Log.e("\u8d85\u51fa\u8fb9\u754c", maskBitmap.getHeight() + "\uff0c" + maskBitmap.getHeight() / 14 + "\uff0c" + maskBitmap.getWidth() / 8);
        }
    }

    /**
     * 竖屏/横屏切换重新加载界面
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // backgroundBitmap is null after toggle, so rotation then changes nothing.
        if (backgroundBitmap == null) {
            return;
        }
        // Orientation values other than portrait and landscape keep the current state, but the
        // window is still laid out again below.
        switch (newConfig.orientation) {
            // 竖屏
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait shows only the logo at bottom left, and landscape shows the full panel
                // at top right. Both reset windowX to 0.
                orientation = 0;
                currentBitmap = logoBitmap; // 竖屏显示logo
                gravityVertical = Gravity.BOTTOM;
                gravityHorizontal = Gravity.LEFT;
                windowX = 0;
                break;
            // 横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = 1; // 横屏状态
                currentBitmap = backgroundBitmap;
                gravityVertical = Gravity.TOP;
                gravityHorizontal = Gravity.RIGHT;
                windowX = 0;
                break;
        }

        // 更新显示位置
        setLayout(windowX, gravityVertical, gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());
        // The logo and the panel differ in size, so the window is resized and moved to match the
        // new gravity.
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 绘制牌值到屏幕
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas); // 不管横屏竖屏均需绘制
        if (orientation == 1) // 横屏状态下，绘制牌面格子图
        {
            drawCardMask(canvas);
        }
    }

    /**
     * Touch事件监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // The two tap zones are split at 60% of the background height, y 226 for a 378-high
        // background. A tap exactly on that line does neither action.
        int portraitHeight = backgroundBitmap.getHeight(); // 背景图片高
        // 上下两个点击区域的分界
        int buttonYLocation = (int) (portraitHeight * 0.6);
        // Only ACTION_UP is handled, so each tap triggers one action; other events go to the
        // parent.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(this.tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + buttonYLocation);

        // 根据当前屏幕显示处理点击事件
        switch (orientation) {
            // 竖屏状态（回到主页）
            case 0:
                // In the logo state any tap goes to exitToHome, which exits only on a second tap
                // within two seconds.
                exitToHome();
                return true;
            // 横屏状态
            case 1:
                // 点击上方区域
                if (event.getY() < buttonYLocation) {
                    Log.e(this.tag, "\u73a9\u5bb6\u70b9\u51fb\u4e86\u5207\u6362\u5230\u6a2a\u5c4f" + buttonYLocation + "," + portraitHeight + "\uff0c" + serviceName);
                    // service is cast to the class named by serviceName; any other name does
                    // nothing.
                    if (serviceName.equals("Child_Wl_EqwService")) {
                        Child_Wl_EqwService eqw = (Child_Wl_EqwService) service;
                        eqw.resumeModules();
                    } else if (serviceName.equals("Child_Nceqw_EqwService")) {
                        Child_Nceqw_EqwService eqw = (Child_Nceqw_EqwService) service;
                        eqw.resumeModules();
                    }
                }
                // 点击下方区域，切换左右位置
                if (event.getY() > buttonYLocation) {
                    // windowX alternates between 0 with right alignment and screenWidth with left
                    // alignment.
                    if (windowX == 0) {
                        windowX = screenWidth;
                        gravityHorizontal = Gravity.LEFT;
                    } else {
                        windowX = 0;
                        gravityHorizontal = Gravity.RIGHT;
                    }
                    Log.e("\u539f\u59cb\u503c", windowX + "");
                }
                break;
            case 2:
                currentBitmap = backgroundBitmap;
                orientation = 1;
                break;
            // 未知状态
            default:
                return super.onTouchEvent(event);
        }

        Log.e("\u5de6\u53f3\u5207\u6362", ":::" + windowX);

        // The layout always gets x 0, so only the gravity flip above moves the panel to the other
        // side; windowX only decides which way the next flip goes.
        setLayout(0, gravityVertical, gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh(); // 刷新显示视图
        return true;
    }
}
