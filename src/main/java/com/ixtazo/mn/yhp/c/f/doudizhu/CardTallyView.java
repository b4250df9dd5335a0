/*
 * Shows a floating Doudizhu card tally that tracks how many copies of each of 14 ranks remain and
 * draws them as number frames over a landscape background strip. The constructor loads and scales
 * all bitmaps, fills the counts with setCardType and sizes the window to the current bitmap. After
 * that, each removeCard call decrements one rank and refreshes. Orientation changes switch between
 * a small logo (mode 0) and the strip (mode 1), and onDraw adds the cards and the restart button
 * only in mode 1. Taps on the logo go through a double-tap close, taps on the strip can pause or
 * reset the owning service, and toggle releases the bitmaps.
 */
package com.ixtazo.mn.yhp.c.f.doudizhu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SdyService;

/**
 * 斗地主记牌器界面
 */
public class CardTallyView extends ToggleOverlay {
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
    /**
     * 当前模式(0 竖屏 1 横屏)
     */
    protected int mode = -1;
    /**
     * 各牌剩余张数
     */
    protected int[] cardCounts;
    /**
     * 单个卡片边长与横屏背景高度
     */
    protected int cardWidth = 0, cardHeight;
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
    /**
     * 开始按钮
     */
    protected Bitmap startBitmap;
    /**
     * 停止按钮
     */
    protected Bitmap stopBitmap;
    /**
     * 重新开始按钮
     */
    protected Bitmap restartBitmap;
    /**
     * 卡片帧数组
     */
    protected Bitmap[] cardBitmaps = null;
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
     * 服务名称
     */
    private String serviceName = "";

    /**
     * Order matters: loadBitmaps sets currentBitmap to the logo and mode to 0, which
     * initLayoutParams needs for the window size, and setCardType fills cardCounts and clears both
     * side texts before the window is shown.
     */
    public CardTallyView(Context ctx) {
        super(ctx);
        // 加载图像
        this.loadBitmaps(ctx);
        // 加载卡片参数
        this.setCardType(0);
        // 初始化并展示窗口
        this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        this.show();
    }

    /**
     * 加载图像资源
     *
     * @param ctx 上下文
     */
    private void loadBitmaps(Context ctx) {
        Resources res = ctx.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
        // The background strip is scaled against 12.8% of screenHeight. The decoded original is
        // recycled only when scaleBitmap returns a different object, and the same keep-or-recycle
        // check follows every decode below.
        this.background = this.scaleBitmap(bitmap, (int) (screenHeight * 0.128f), 1);
        if (!bitmap.equals(this.background)) {
            bitmap.recycle();
        }
        // cardHeight is the strip's height, so the logo and all three buttons are scaled to the
        // same height as the strip.
        this.cardHeight = this.background.getHeight();
        Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        this.logoBitmap = this.scaleBitmap(logo, this.cardHeight, 1);
        if (!logo.equals(this.logoBitmap)) {
            logo.recycle();
        }
        Bitmap numbers = BitmapFactory.decodeResource(res, R.drawable.num_red);
        // The number image holds four frames side by side and is scaled against 48.6% of the strip
        // height.
        Bitmap scaledNumbers = this.scaleBitmap(numbers, (int) (this.background.getHeight() * 0.486f), 1);
        if (!numbers.equals(scaledNumbers)) {
            numbers.recycle();
        }
        // 卡片边长取单帧宽度与高度中的较小者
        int frameWidth = scaledNumbers.getWidth() / 4;
        int frameHeight = scaledNumbers.getHeight();
        // For a scaled number image 200 wide and 46 high, each frame is 50 wide, so cardWidth is
        // 46 and every frame is cut as a 46 by 46 square.
        this.cardWidth = frameWidth > frameHeight ? frameHeight : frameWidth;
        // splitCards needs cardWidth already set and recycles the scaled image itself, so the
        // isRecycled check below keeps it from being recycled a second time.
        this.splitCards(scaledNumbers);
        if (!scaledNumbers.isRecycled()) {
            scaledNumbers.recycle();
        }
        Bitmap start = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
        this.startBitmap = this.scaleBitmap(start, this.cardHeight, 1);
        if (!start.equals(this.startBitmap)) {
            start.recycle();
        }
        Bitmap stop = BitmapFactory.decodeResource(res, R.drawable.play_stop_20170118);
        this.stopBitmap = this.scaleBitmap(stop, this.cardHeight, 1);
        if (!stop.equals(this.stopBitmap)) {
            stop.recycle();
        }
        Bitmap restart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        this.restartBitmap = this.scaleBitmap(restart, this.cardHeight, 1);
        if (!restart.equals(this.restartBitmap)) {
            restart.recycle();
        }
        // The view starts in portrait mode 0 showing the logo. serviceName is later compared with
        // a service class name to decide which service method a tap may call.
        this.currentBitmap = this.logoBitmap;
        this.mode = 0;
        this.serviceName = ServiceStopper2.getContextSimpleName(ctx);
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
     * 重绘卡片
     *
     * @param canvas 画布
     */
    private void drawCards(Canvas canvas) {
        if (this.cardBitmaps == null) {
            return;
        }
        if (this.currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        // Cards start 2.6 card widths from the left, one card width apart, all at y equal to
        // cardWidth; with cardWidth 20, index 3 lands at x 112.
        int offset = (int) (this.cardWidth * 2.6);
        if (this.cardCounts == null) {
            return;
        }
        for (int i = 0; i < this.cardCounts.length; i++) {
            // A rank at 0 or below is not drawn; a count of 1 to 4 picks frame count-1 from the
            // four split frames.
            if (this.cardCounts[i] > 0) {
                canvas.drawBitmap(this.cardBitmaps[this.cardCounts[i] - 1], this.cardWidth * i + offset,
                        this.cardWidth, paint);
            }
        }
    }

    /**
     * 重绘重新开始按钮
     *
     * @param canvas 画布
     */
    private void drawRestartButton(Canvas canvas) {
        Bitmap bitmap = this.restartBitmap;
        Paint paint = new Paint();
        // The restart button sits one eleventh of the strip width from the left, on the top edge.
        canvas.drawBitmap(bitmap, this.background.getWidth() / 11, 0, paint);
    }

    /**
     * 关闭记牌器悬浮窗
     */
    public void confirmClose() {
        // Closing needs two taps within 2000 ms. A tap at 10000 shows the toast and stores the
        // time, and a tap at 11500 then opens HomeActivity as a new task, stops the owning service
        // and calls stopAllServices. A second tap after more than 2000 ms only restarts the wait.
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
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 设置牌类
     *
     * @param type 牌类 0=普通 1=闪电/赖子斗地主
     */
    public void setCardType(int type) {
        Log.e("牌类游戏", "类型:" + type);
        // Every call rebuilds all 14 counts: index 0 starts at 2 and indices 1 to 13 at 4, 54
        // cards in total.
        this.cardCounts = new int[14];
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                this.cardCounts[i] = 2;
            } else {
                this.cardCounts[i] = 4;
            }
        }
        // Type 1 then zeroes indices 11, 12 and 13, leaving 42 cards; any other type keeps the
        // standard counts.
        if (type == 1) {
            Log.e("牌类游戏", "类型: 闪电/赖子斗地主");
            for (int i = 0; i < 14; i++) {
                if (i == 0) {
                    this.cardCounts[i] = 2;
                } else if (i == 11) {
                    this.cardCounts[i] = 0;
                } else if (i == 12) {
                    this.cardCounts[i] = 0;
                } else if (i == 13) {
                    this.cardCounts[i] = 0;
                } else {
                    this.cardCounts[i] = 4;
                }
            }
        }
        // Both side texts are cleared through appendSideText with empty strings; each of those
        // calls refreshes, and so does the final call.
        appendSideText("", "left");
        appendSideText("", "right");
        this.refresh();
    }

    /**
     * 拆离卡牌帧
     *
     * @param bitmap 图像
     */
    protected void splitCards(Bitmap bitmap) {
        // Four square frames of side cardWidth are cut left to right from the top of the image.
        // The source is recycled afterwards, so callers must not use it again.
        this.cardBitmaps = new Bitmap[4];
        for (int i = 0; i < this.cardBitmaps.length; i++) {
            this.cardBitmaps[i] = Bitmap.createBitmap(bitmap, this.cardWidth * i, 0, this.cardWidth, this.cardWidth);
        }
        bitmap.recycle();
    }

    /**
     * 添加侧边文字
     *
     * @param text 文字
     * @param pos  位置
     */
    public void appendSideText(String text, String pos) {
        // Empty text or an empty stored text, both compared by reference with the literal,
        // replaces the stored value. Otherwise the new text is joined with a bar, so 'A' then 'B'
        // gives 'A|B'. A pos other than left or right changes nothing but still refreshes.
        if (pos.equals("left")) {
            if (text == "" || this.leftText == "") {
                this.leftText = text;
            } else {
                this.leftText += "|" + text;
            }
        }
        if (pos.equals("right")) {
            if (text == "" || this.rightText == "") {
                this.rightText = text;
            } else {
                this.rightText += "|" + text;
            }
        }
        this.refresh();
    }

    @Override
    public void toggle() {
        // Afterwards every bitmap field is null and mode is -1, so onDraw draws nothing and
        // onTouchEvent hands events to the superclass.
        super.toggle();
        this.mode = -1;
        this.currentBitmap = null;
        // 释放图像
        this.recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;
        this.recycleBitmap(this.background);
        this.background = null;
        this.recycleBitmap(this.startBitmap);
        this.startBitmap = null;
        this.recycleBitmap(this.stopBitmap);
        this.stopBitmap = null;
        this.recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;
        // Each split frame is released before the array is dropped.
        if (cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; i++) {
                this.recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }

    /**
     * 移除卡牌
     *
     * @param value 牌值(1~14)
     */
    public void removeCard(int value) {
        // Values outside 1 to 14 are logged and ignored.
        if (value < 1 || value > 14) {
            Log.e(this.logTag, "illegal value:" + value);
            return;
        }
        // Values map to count indices in reverse: 1 goes to 2, 2 goes to 1, 14 goes to 0, and 3 to
        // 13 go to 16 minus the value, so 5 becomes 11 and 13 becomes 3.
        int offset = 0;
        switch (value) {
            case 1:
            case 2:
                offset = 3 - value;
                break;
            case 14:
                offset = 0;
                break;
            default:
                offset = 16 - value;
                break;
        }
        // The decrement has no lower limit; drawCards skips any count at 0 or below.
        this.cardCounts[offset]--;
        this.refresh();
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Orientation 1 (portrait) shows the logo in mode 0, and orientation 2 (landscape) shows
        // the strip in mode 1. Any other value keeps the current bitmap, the window is resized to
        // it, and any exception here is only printed.
        try {
            super.onConfigurationChanged(newConfig);
            switch (newConfig.orientation) {
                case 1:
                    this.mode = 0;
                    this.currentBitmap = this.logoBitmap;
                    break;
                case 2:
                    this.mode = 1;
                    this.currentBitmap = this.background;
                    break;
            }
            this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
            android.view.WindowManager wm = this.windowManager;
            wm.updateViewLayout(this, this.layoutParams);
        } catch (Exception e) {
            System.out.println("view err:" + e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawBackground(canvas);
        // Cards and the restart button are drawn only when mode equals stateLeft, which is 1, the
        // landscape mode.
        if (this.mode == stateLeft && this.currentBitmap != null) {
            this.drawCards(canvas);
            this.drawRestartButton(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // Tap zones are fractions of the strip width; for a width of 500, x0 is 30, x1 is 70 and
        // x2 is 400.
        int width = this.background.getWidth();
        int height = this.background.getHeight();

        int x0 = (int) (width * 0.06);
        int x1 = (int) (width * 0.14);
        int x2 = (int) (width * 0.8);

        // Only a finger lift acts; other actions go to the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()
                    + ",RawX:" + event.getRawX() + ",RawY:"
                    + event.getRawY());
            switch (this.mode) {
                // In portrait mode a tap on the logo starts or completes the double-tap close.
                case 0:
                    this.confirmClose();
                    return true;
                case 1:
                    // A tap in the right 20% of the strip asks the owning service to pause its
                    // modules, but only when serviceName matches that service's class name.
                    if (event.getX() > x2) {
                        Log.e(this.logTag, "玩家点击了切换到竖屏" + x2 + "," + width + "，" + this.serviceName);
                        //业务服务切换横竖屏
                        if (this.serviceName.equals("Child_Wl_SdyService")) {
                            ((Child_Wl_SdyService) this.service).pauseModules();
                        }
                    }
                    // A tap between 6% and 14% of the width resets the game when
                    // ClickThrottle.canReset allows it; a rejected tap is only logged.
                    if (event.getX() > x0 && event.getX() < x1) {
                        // 业务服务重置
                        String log = "";
                        if (ClickThrottle.canReset()) {
                            if (this.serviceName.equals("Child_Wl_SdyService")) {
                                ((Child_Wl_SdyService) this.service).resetGame();
                            }
                            Logger.writeLog("玩家重置 \n");
                            log = "玩家点击了重置";
                        } else {
                            log = "玩家点击过于频繁，无法重置";
                        }
                        Log.e(this.logTag, log);
                    }
                    break;
                // Mode 2 switches to the strip and to mode 1.
                case 2:
                    this.currentBitmap = this.background;
                    this.mode = this.stateLeft;
                    break;
                default:
                    return super.onTouchEvent(event);
            }
            // After any handled tap the window is resized to the current bitmap and redrawn.
            this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
            android.view.WindowManager wm = this.windowManager;
            wm.updateViewLayout(this, this.layoutParams);
            this.refresh();
            return true;
        }
        return super.onTouchEvent(event);
    }

}
