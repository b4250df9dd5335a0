/*
 * Floating card counter that keeps a remaining count per rank and draws it as digit images over a
 * landscape background, together with a restart button. The constructor loads and scales the
 * bitmaps, fills the counts through deal, sizes the window and shows it, starting collapsed with
 * the portrait bitmap. removeCard lowers one rank's count and triggers a redraw. Rotating to
 * landscape expands the view; rotating to portrait collapses it. In the collapsed state a tap runs
 * the two-tap close. In the expanded state, taps on the right part pause the service's modules and
 * taps in a narrow left zone reset the game, both only when serviceName matches
 * Child_Wl_WakenSdService, which keeps the casts of service valid.
 */
package com.ixtazo.mn.yhp.cardcounter2;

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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSdService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * 三人挖坑极速模式记牌器浮层
 */
public class CardCounterView extends ToggleOverlay {

    public final String logTag = getClassName();//打印日志的tag

    /**
     * Values held by state; toggle sets -1, which the touch handler leaves to the superclass.
     */
    private final int collapsed = 0, expanded = 1, pending = 2;

    /**
     * 浮层状态
     * 0-portrait,收缩
     * 1-landscape,展开,可以显示记牌器数字
     * 2-点击后切换到展开
     */
    protected int state = -1;

    protected int cellHeight;//横版背景高度，也用作竖版背景和按钮的高度
    protected int cellSize = 0;//一个数字资源正方形的边长

    //背景图片资源
    protected Bitmap portraitBitmap = null;//竖版背景图片资源
    protected Bitmap landscapeBitmap = null;//横版背景图片资源
    protected Bitmap currentBitmap = null;//当前背景图片

    //按钮图片资源
    protected Bitmap startBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;

    //数字资源
    protected Bitmap[] numberBitmaps = null;//数字资源数组，下标i对应数字i+1
    /**
     * Fourteen counts indexed as described in deal; drawNumbers only copes with values up to 4,
     * the number of digit images.
     */
    protected int[] cardCounts;//剩余牌数
    /**
     * Time of the first close tap, in milliseconds; starting at 0 makes the first tap always show
     * the warning.
     */
    protected long lastClickTime;
    //记牌器状态
    protected boolean enabled = true;
    protected String leftRecord;//左边记录
    protected String rightRecord;//右边记录
    /**
     * Simple class name of the hosting context, compared against a fixed name before service is
     * cast.
     */
    private String serviceName = "";//当前服务的类名

    public CardCounterView(Context context) {
        super(context);
        lastClickTime = 0;
        leftRecord = "";
        rightRecord = "";
        loadBitmaps(context);
        deal(0);
        // Must run after loadBitmaps sets currentBitmap; the window starts at the portrait
        // bitmap's size.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * 加载浮层资源图片
     *
     * @param context 上下文
     */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();

        int landscapeBitmapId = R.drawable.vhorbgsr;//横屏背景图片ID
        int portraitBitmapId = R.drawable.logo_a;//竖屏背景图片ID
        int numBitmapId = R.drawable.num_red;//数字图片ID
        int startBitmapId = R.drawable.play_start_20170118;//开始按钮
        int stopBitmapId = R.drawable.play_stop_20170118;//停止按钮
        int restartBitmapId = R.drawable.play_restart_20170121;//重置按钮

        Bitmap bitmap = BitmapFactory.decodeResource(res, landscapeBitmapId);
        // The landscape background is scaled with 12.8% of screenHeight, e.g. 1080 gives (int)
        // 138.24 = 138; that height becomes cellHeight and the scale target for the portrait
        // bitmap and the three buttons.
        landscapeBitmap = this.scaleBitmap(bitmap, (int) (screenHeight * 0.128f), 1);
        if (!bitmap.equals(landscapeBitmap)) bitmap.recycle();
        cellHeight = landscapeBitmap.getHeight();

        bitmap = BitmapFactory.decodeResource(res, portraitBitmapId);
        portraitBitmap = this.scaleBitmap(bitmap, cellHeight, 1);
        if (!bitmap.equals(portraitBitmap)) bitmap.recycle();

        bitmap = BitmapFactory.decodeResource(res, numBitmapId);
        // The digit strip is scaled with 48.6% of the landscape height, e.g. 138 gives 67; if the
        // strip is then 268 by 67, a quarter of the width is 67 and cellSize is 67, the smaller of
        // the two sides.
        Bitmap newBmp = this.scaleBitmap(bitmap, (int) (landscapeBitmap.getHeight() * 0.486f), 1);
        if (!bitmap.equals(newBmp)) bitmap.recycle();
        int w = newBmp.getWidth() / 4;
        int h = newBmp.getHeight();
        cellSize = (w > h) ? h : w;
        splitNumbers(newBmp);
        // splitNumbers already recycles the strip, so this check normally skips the second
        // recycle.
        if (!newBmp.isRecycled()) newBmp.recycle();

        bitmap = BitmapFactory.decodeResource(res, startBitmapId);
        startBitmap = this.scaleBitmap(bitmap, cellHeight, 1);
        if (!bitmap.equals(startBitmap)) bitmap.recycle();

        bitmap = BitmapFactory.decodeResource(res, stopBitmapId);
        stopBitmap = this.scaleBitmap(bitmap, cellHeight, 1);
        if (!bitmap.equals(stopBitmap)) bitmap.recycle();

        bitmap = BitmapFactory.decodeResource(res, restartBitmapId);
        restartBitmap = this.scaleBitmap(bitmap, cellHeight, 1);
        if (!bitmap.equals(restartBitmap)) bitmap.recycle();

        //默认竖屏收缩状态
        currentBitmap = portraitBitmap;
        state = collapsed;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 画背景
     *
     * @param canvas 画布
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * 回收图片
     * @param bitmap 要回收的图片，可为空
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    /**
     * 画剩余牌数
     *
     * @param canvas 画布
     */
    private void drawNumbers(Canvas canvas) {
        if (numberBitmaps == null) return;
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        // Digits start 2.6 cells from the left edge, one cell apart and one cell down, e.g.
        // cellSize 67 puts index 3 at x = 174 + 201 = 375, y = 67.
        int numRight = (int) (cellSize * 2.6);

        if (cardCounts == null) {
            return;
        }

        for (int i = 0; i < cardCounts.length; i++) {
            // Counts of zero or below, including those pushed negative by extra removeCard calls,
            // draw nothing; a count of n draws image n - 1.
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(numberBitmaps[cardCounts[i] - 1], numRight + (cellSize * i), cellSize, paint);
            }
        }
    }

    /**
     * 绘制重置按钮
     *
     * @param canvas 画布
     */
    private void drawRestartButton(Canvas canvas) {
        Bitmap bm = restartBitmap;
        Paint paint = new Paint();
        // Drawn at one eleventh of the landscape width, e.g. 1000 gives x = 90, which lies inside
        // the reset touch zone of 60 to 140.
        canvas.drawBitmap(bm, landscapeBitmap.getWidth() / 11, 0, paint);
    }

    /**
     * 关闭记牌器，两秒内再次点击才生效
     */
    public void closeCounter() {
        long nowTime = System.currentTimeMillis();
        // A tap more than 2000 ms after the last recorded one only warns and restarts the window;
        // a second tap within it opens HomeActivity in a new task and stops this service and then
        // all services.
        if (nowTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = nowTime;
            return;
        }
        Intent i = new Intent();
        i.setClass(service.getApplicationContext(), HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//新任务
        service.startActivity(i);//返回主页面
        service.stopSelf();//停止自身服务
        ServiceStopper2.stopAllServices(this.getContext());//停止所有服务
    }

    /**
     * 重置剩余牌数
     *
     * @param style 类型，仅用于日志
     */
    public void deal(int style) {
        Log.e("牌类-三人挖坑极速", "类型:" + style);
        //下标0对应牌值14，1对应2，2对应A，3~13对应牌值13~3
        cardCounts = new int[14];//默认0
        // Ranks at index 0 and A start at 0, 2 and 3 at 3, and the other ten ranks at 4, giving 46
        // cards in total.
        for (int i = 0; i < cardCounts.length; i++) {
            if (i == 0) {//14
                cardCounts[i] = 0;
            } else if (i == 1) {//2
                cardCounts[i] = 3;
            } else if (i == 2) {//A
                cardCounts[i] = 0;
            } else if (i == 13) {//3
                cardCounts[i] = 3;
            } else {
                cardCounts[i] = 4;
            }
        }
        // Passing the empty literal takes the overwrite branch of addRecord, which clears both
        // side records.
        addRecord("", "left");
        addRecord("", "right");
        refresh();
    }

    /**
     * 删减一张牌
     *
     * @param value 牌值1~14
     */
    public void removeCard(int value) {
        int position;
        // Values map to indices as 14 to 0, 2 to 1, 1 to 2 and 3 to 13 through 16 - value, e.g. 13
        // to 3; values outside 1 to 14 are logged and ignored.
        if (value >= 1 && value <= 14) {
            if (value == 14) {
                position = 0;//记牌器数组下标
            } else if (value == 1 || value == 2) {
                position = 3 - value;//A,2
            } else {
                position = 16 - value;
            }
        } else {
            Log.e(logTag, "illegal value:" + value);
            return;
        }

        // The count is not floored at zero, so repeated removals can go negative; drawNumbers then
        // hides that rank.
        cardCounts[position] -= 1;
        refresh();//重绘
    }

    /**
     * 分割数字图片到数组内
     *
     * @param bitmap 横向排列4个正方形数字的图片
     */
    protected void splitNumbers(Bitmap bitmap) {
        int numCount = 4;
        numberBitmaps = new Bitmap[numCount];
        for (int i = 0; i < numberBitmaps.length; i++) {
            // Cuts square cells of side cellSize from left to right, so the strip must be at least
            // 4 cells wide and one cell high.
            numberBitmaps[i] = Bitmap.createBitmap(bitmap, cellSize * i, 0, cellSize, cellSize);
        }
        bitmap.recycle();
    }

    /**
     * 添加记录
     *
     * @param value 记录的牌点数
     * @param who   左边还是右边
     */
    public void addRecord(String value, String who) {
        if (who.equals("left")) {
            // A non-empty value is joined to an existing record with "|"; an empty value, or an
            // empty existing record, replaces the record outright.
            if (value != "" && leftRecord != "") {
                leftRecord = leftRecord + "|" + value;
            } else {
                leftRecord = value;//覆盖
            }
        }
        if (who.equals("right")) {
            if (value != "" && rightRecord != "") {
                rightRecord = rightRecord + "|" + value;
            } else {
                rightRecord = value;//覆盖
            }
        }
        refresh();
    }

    @Override
    public void toggle() {
        super.toggle();
        state = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(startBitmap);
        startBitmap = null;
        recycleBitmap(stopBitmap);
        stopBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        // Returning here when the digit array is already gone still leaves all five single bitmaps
        // released above.
        if (numberBitmaps == null) return;
        for (int i = 0; i < numberBitmaps.length; i++) {
            recycleBitmap(numberBitmaps[i]);
        }
        numberBitmaps = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // After toggle the chosen bitmap is null, so getWidth throws and the exception is caught
        // and printed here instead of propagating.
        try {
            super.onConfigurationChanged(newConfig);
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    state = collapsed;
                    currentBitmap = portraitBitmap;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    state = expanded;
                    currentBitmap = landscapeBitmap;
                    break;
            }
            this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception error) {
            System.out.println("view err:" + error);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);//绘制背景
        // Digits and the restart button appear only in the expanded state; the button is painted
        // last so it covers any digits beneath it.
        if (state == expanded && currentBitmap != null) {
            drawNumbers(canvas);//绘制数字，要把数字绘制到按钮背后
            drawRestartButton(canvas);//绘制重置按钮
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int width = landscapeBitmap.getWidth();
        int height = landscapeBitmap.getHeight();
        // Touch zones scale with the landscape width, e.g. 1000 gives a reset zone from 60 to 140
        // exclusive and a pause zone beyond 800.
        double lowXRange = width * 0.06;
        double hightXRange = width * 0.14;
        int lowX = (int) lowXRange;
        int hightX = (int) hightXRange;

        double changeOrientationRangeD = width * 0.8;
        int changeOrientationRange = (int) changeOrientationRangeD;//切换宽屏窄屏点击范围

//      触屏事件
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String log = "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY();
            Log.e(logTag, log);
            switch (state) {
                // A collapsed tap only runs the two-tap close and returns without changing the
                // layout.
                case 0://收缩
                    closeCounter();
                    return true;
                case 1:
                    // The pause check and the reset check are independent, but their zones do not
                    // overlap, so one tap triggers at most one of them.
                    if (event.getX() > changeOrientationRange) {
                        Log.e(logTag, "玩家点击了切换到竖屏" + changeOrientationRange + "," + width + "，" + serviceName);
                        // The cast is reached only when serviceName matches, so service is
                        // expected to be that service type.
                        if (serviceName.equals("Child_Wl_WakenSdService")) {
                            ((Child_Wl_WakenSdService) service).pauseModules();
                        }
                    }

                    if (event.getX() > lowX && event.getX() < hightX) {
                        // ClickThrottle decides whether a reset may happen now; a refused tap is
                        // only logged.
                        if (ClickThrottle.canReset()) {
                            if (serviceName.equals("Child_Wl_WakenSdService")) {
                                ((Child_Wl_WakenSdService) service).resetGame();
                            }
                            Logger.writeLog("玩家重置 \n");
                            Log.e(logTag, "玩家点击了重置");
                        } else {
                            Log.e(logTag, "玩家点击过于频繁，无法重置");
                        }
                    }

                    break;
                // The pending state expands to the landscape bitmap before the relayout below.
                case 2:
                    currentBitmap = landscapeBitmap;
                    state = expanded;
                    break;
                default:
                    return super.onTouchEvent(event);
            }

            // Runs after the expanded-state and pending cases, so the window and drawing always
            // match currentBitmap after a handled tap.
            this.initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
            refresh();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
