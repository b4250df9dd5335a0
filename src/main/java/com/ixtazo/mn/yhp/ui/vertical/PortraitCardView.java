/*
 * Shows a short landscape header overlay with remaining-card counts for 11 slots, drawn as number
 * tiles, plus a restart button. In portrait it shrinks to a logo. initBitmaps sizes everything
 * from the header height and cuts a number strip into 4 tiles. setCardType fills slotCounts,
 * removeCard decrements a slot, and drawSlots paints one tile per slot whose count is still
 * positive. Rotation switches between logo and panel. Taps exit from the logo, or pause or reset
 * the owning service from the panel, picking the service subclass by its class name. toggle
 * recycles every bitmap, after which drawing and taps fall back to the base class.
 */
package com.ixtazo.mn.yhp.ui.vertical;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HsSdService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * 记牌器悬浮窗
 */
public class PortraitCardView extends ToggleOverlay {

    // region variables
    public final String tag = getClassName();

    /**
     * 竖屏态，显示logo，点击退出
     */
    private final int stateIdle = 0;

    /**
     * 激活态，显示记牌面板
     */
    private final int stateActive = 1;

    /**
     * 待激活态，点击后切换到激活态
     */
    private final int stateSelect = 2;
    /**
     * 当前显示状态
     */
    protected int mode = -1;
    /**
     * 每一个单元格的实际像素大小
     */
    protected int cellSize = 0;
    /**
     * 头部高度
     */
    protected int headerHeight;
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    /**
     * Eleven slots; setCardType puts at most 4 in each, and removeCard only lowers them, which
     * keeps drawSlots' tile index within 0 to 3.
     */
    protected int[] slotCounts;
    protected boolean enabled = true;
    protected long lastClickTime = 0;
    protected String leftLabel = "";
    protected String rightLabel = "";

    private String serviceName = "";
    // endregion

    // region constructors & initializer
    public PortraitCardView(Context context) {
        super(context);
        initBitmaps(context);
        setCardType(0);
        // The view starts in the idle state, so the window is first sized to the logo.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * 加载起始和背景图
     */
    private void initBitmaps(Context context) {
        Resources resources = context.getResources();
        //背景图
        Bitmap sf = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsd);
        // The header is scaled toward 12.8% of screenHeight, and headerHeight, the logo and the
        // restart button follow from its height.
        landscapeBitmap = scaleBitmap(sf, (int) (screenHeight * 0.128f), 1);
        if (!sf.equals(landscapeBitmap)) sf.recycle();

        headerHeight = landscapeBitmap.getHeight();

        //logo
        Bitmap lg = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        // scaleBitmap may return its source unchanged, so each source is recycled only when a new
        // bitmap was made.
        portraitBitmap = scaleBitmap(lg, headerHeight, 1);
        if (!lg.equals(portraitBitmap)) lg.recycle();

        //四个红色的数字
        Bitmap rc = BitmapFactory.decodeResource(resources, R.drawable.num_red);
        //需要把这个图片扩招成每个数字比较好看的样子
        Bitmap numBitmap = scaleBitmap(rc, (int) (landscapeBitmap.getHeight() * 0.484f), 1);
        // cellSize is the smaller of a quarter of the strip's width and its height. A 200x48 strip
        // gives min(50, 48) = 48, so 4 square tiles always fit.
        if (!rc.equals(numBitmap)) rc.recycle();
        //这里要把数字图拆分成四份
        cellSize = numBitmap.getWidth() / 4 > numBitmap.getHeight() ? numBitmap.getHeight() : numBitmap.getWidth() / 4;

        // sliceCards needs cellSize set first and recycles the strip itself.
        sliceCards(numBitmap);
        // The guard stops a second recycle, since sliceCards has already freed the strip.
        if (!numBitmap.isRecycled()) numBitmap.recycle();

        //重启按钮
        Bitmap rs = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(rs, headerHeight, 1);
        if (!rs.equals(restartBitmap)) rs.recycle();

        currentBitmap = portraitBitmap;
        mode = stateIdle;

        serviceName = ServiceStopper2.getContextSimpleName(context);
    }
    // endregion

    // region draw functions
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        final Paint mpaint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, mpaint);
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null) return;
        if (bmp.isRecycled()) return;
        bmp.recycle();
    }

    /**
     * 绘制每个位置剩余牌数的数字图案
     */
    private void drawSlots(Canvas canvas) {

        if (cardBitmaps == null) return;
        if (currentBitmap == null) return;

        final Paint mpaint = new Paint();
        // Slot tiles start 2.6 cells from the left and one cell down, and slot i sits i cells
        // further right.
        int mleft = (int) (2.6 * cellSize);//计算左右偏移像素
        int mtop = cellSize;//计算顶部偏移像素

        if (slotCounts == null) return;

        for (int i = 0; i < slotCounts.length; i++) {
            // Counts of zero or below are skipped. A count of 2 in slot 3 draws tile 1 at x = 5.6
            // cells.
            if (slotCounts[i] > 0) {
                canvas.drawBitmap(
                        cardBitmaps[slotCounts[i] - 1], //which part
                        i * cellSize + mleft, mtop, mpaint);
            }
        }
    }

    private void drawRestartButton(Canvas canvas) {
        Bitmap rs = restartBitmap;
        final Paint mpaint = new Paint();
        // Drawn at a ninth of the width, about 11%, which falls inside the 6% to 18% band that
        // onTouchEvent treats as reset.
        canvas.drawBitmap(rs, landscapeBitmap.getWidth() / 9, 0, mpaint);
    }
    // endregion

    /**
     * 退出游戏
     */
    public void exitGame() {
        //这里的技巧是两次点击才退出
        final long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = curTime;
            return;
        }
        Intent it = new Intent();
        it.setClass(service.getApplicationContext(), HomeActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(it);
        service.stopSelf();
        // Unlike the plain service stop above, this also stops the other services that
        // ServiceStopper2 tracks.
        ServiceStopper2.stopAllServices(getContext());
    }

    /**
     * 重置各位置的剩余牌数并清空标签
     */
    public void setCardType(int mtype) {

        // The type is only logged; every call builds the same slot layout.
        Log.e("牌类游戏", "类型:" + mtype);

        // A new array replaces the old one. Slot 0 starts at 0 and counts only fall, so its tile
        // is never drawn.
        slotCounts = new int[11];
        for (int i = 0; i < slotCounts.length; i++) {
            //位置0初始为0，其余位置各4张
            if (i == 0) {
                slotCounts[i] = 0;
            } else {
                slotCounts[i] = 4;
            }
        }

        appendLabel("", "left");
        appendLabel("", "right");
        refresh();
    }

    /**
     * 把数字图片拆分成四份，分别代表数字1到4
     */
    protected void sliceCards(Bitmap bmp) {

        // Tile i is the square at x = i * cellSize on the strip's top row.
        cardBitmaps = new Bitmap[4];

        for (int i = 0; i < cardBitmaps.length; i++) {
            cardBitmaps[i] = Bitmap.createBitmap(
                    bmp, (cellSize * i), 0, cellSize, cellSize);
        }

        // The caller must not use bmp after this.
        bmp.recycle();
        //回收用于生成子图的父图

    }

    public void appendLabel(String label, String pos) {
        // A non-empty label is joined onto existing text with '|'. The empty literal that
        // setCardType passes resets the text. Any other pos only triggers a redraw.
        if (pos.equals("left")) {
            if (label != "" && leftLabel != "")
                leftLabel += "|" + label;
            else leftLabel = label;
        }
        if (pos.equals("right")) {
            if (label != "" && rightLabel != "")
                rightLabel += "|" + label;
            else rightLabel = label;
        }
        refresh();
    }

    /**
     * 释放所有位图
     */
    @Override
    public void toggle() {

        super.toggle();
        // mode -1 matches no state, so nothing but the base layer is drawn and taps go to the base
        // class.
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
        recycleBitmap(restartBitmap);
        restartBitmap = null;

        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    /**
     * 按照牌型数字去除数组中的数字，如果剩的牌是0，就不画了
     */
    public void removeCard(int cardNum) {

        //牌不在1-14的范围内，或为3、4、5时忽略
        if (cardNum < 1 || cardNum > 14 || cardNum == 3 || cardNum == 4 || cardNum == 5) {
            Log.e(tag, "illegal value:" + cardNum);
            return;
        }

        //14对应位置0，1和2对应位置2和1，其余对应16-cardNum
        int index = 0;
        // 14 maps to slot 0, 1 and 2 map to slots 2 and 1, and 6 to 13 map to 16 - cardNum, so 13
        // is slot 3 and 6 is slot 10.
        if (cardNum == 14) {
            index = 0;
        } else {
            index = 16 - cardNum;
            switch (cardNum) {
                case 1:
                case 2:
                    index = 3 - cardNum;
                    break;
                default:
                    break;
            }
        }

        // Counts are not clamped and can go below zero; drawSlots simply skips those slots.
        slotCounts[index]--;
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Other orientations keep the previous mode and bitmap.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    mode = stateActive;
                    currentBitmap = landscapeBitmap;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    mode = stateIdle;
                    currentBitmap = portraitBitmap;
                    break;
            }
            // After toggle currentBitmap is null, and the exception this raises is printed by the
            // catch below.
            initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, this.layoutParams);
        } catch (Exception e) {
            System.out.println("sdview err:" + e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (mode == stateActive && currentBitmap != null) {
            // Number tiles and the restart button appear only in the active panel.
            drawSlots(canvas);
            drawRestartButton(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }

        int w = landscapeBitmap.getWidth();
        int h = landscapeBitmap.getHeight();

        //点击重置按钮 6%-18%
        //按钮点击区域判定，高度暂不限制
        int r1 = (int) (0.06 * w);
        // Zones are fractions of the header's width. With w 1000, a tap at x between 60 and 180
        // resets, and a tap at x above 800 pauses.
        int r2 = (int) (0.18 * w);

        //点击切换按钮区域判定
        int r3 = (int) (w * 0.80);

        //只允许点击完成才后相应点击事件
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Only the finger lift counts as a tap, so one gesture acts once.
            return super.onTouchEvent(event);
        }

        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

        switch (mode) {
            case stateIdle:

                exitGame();

                return true;
            case stateSelect:

                mode = stateActive;
                currentBitmap = landscapeBitmap;

                break;
            case stateActive:

                // Checked separately from the reset zone below; the two bands do not overlap, so
                // one tap triggers at most one of them.
                if (event.getX() > r3) {
                    Log.e(tag, "玩家点击了切换到竖屏" + r3 + "," + w + "，" + serviceName);

                    // The class name was compared first, so each cast matches the service's type.
                    if (serviceName.equals("Child_Wl_HongshiService")) {
                        Child_Wl_HongshiService service2 = (Child_Wl_HongshiService) service;
                        service2.pauseModules();
                    } else if (serviceName.equals("Child_JxqpHsSdService")) {
                        Child_JxqpHsSdService service2 = (Child_JxqpHsSdService) service;
                        service2.pauseModules();
                    } else if (serviceName.equals("Child_Xymj_HsSdService")) {
                        Child_Xymj_HsSdService service2 = (Child_Xymj_HsSdService) service;
                        service2.pauseModules();
                    }
                }

                if (event.getX() > r1 && event.getX() < r2) {
                    // ClickThrottle decides whether enough time has passed. Refused taps are only
                    // logged.
                    if (ClickThrottle.canClick()) {

                        if (serviceName.equals("Child_Wl_HongshiService")) {
                            Child_Wl_HongshiService service2 = (Child_Wl_HongshiService) service;
                            service2.resetGame();
                        } else if (serviceName.equals("Child_JxqpHsSdService")) {
                            Child_JxqpHsSdService service2 = (Child_JxqpHsSdService) service;
                            service2.resetGame();
                        } else if (serviceName.equals("Child_Xymj_HsSdService")) {
                            Child_Xymj_HsSdService service2 = (Child_Xymj_HsSdService) service;
                            service2.resetGame();
                        }

                        Log.e(tag, "玩家点击了重置");
                    } else {
                        Log.e(tag, "玩家点击过于频繁，无法重置");
                    }
                }

                break;
            default:
                return super.onTouchEvent(event);
        }

        // Every path that does not return early resizes the window to the current bitmap and
        // redraws.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, this.layoutParams);
        refresh();
        return true;
    }

    // endregion
}
