/*
 * Floating card-counter overlay that shows how many of each of 14 card kinds remain. The
 * constructor decodes and scales the backgrounds, the reset button and a four-cell number sheet,
 * fills the counts, and shows the overlay in portrait mode. removeCard lowers one count and
 * redraws. In landscape, onDraw paints the background, one number cell per remaining kind and the
 * reset button; portrait paints only the small background, and a tap on it goes to exitToHome.
 * Orientation changes and taps swap currentBitmap and resize the window through initLayoutParams
 * and updateViewLayout, while toggle recycles every bitmap and leaves currentBitmap null so
 * drawing and touch handling stop.
 */
package com.ixtazo.mn.yhp.gz.view;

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
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * Relies on ToggleOverlay for service, windowManager, layoutParams, screenHeight, scaleBitmap,
 * initLayoutParams, show and refresh, all of which this class calls.
 */
public class CardCounterView extends ToggleOverlay {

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
     * 当前模式，记录当前会话的设备持有方向状态
     */
    protected int mode = -1;
    /**
     * 横屏背景的高度
     */
    protected int cardHeight;
    /**
     * 单元格尺寸
     */
    protected int cellSize = 0;
    /**
     * 每种牌的剩余数量，共14项
     */
    protected int[] counts;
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
     * 重置按钮
     */
    protected Bitmap buttonBitmap = null;
    /**
     * 切割之后的点数图集
     */
    protected Bitmap[] cellBitmaps = null;
    /**
     * 最近一次点击关闭的时间
     */
    protected long lastBackTime = 0;
    /**
     * 所属服务名
     */
    private String serviceName = "";

    public CardCounterView(Context context) {
        // loadBitmaps must run before initLayoutParams because it sets currentBitmap, whose width
        // and height size the window; initCounts also triggers a refresh before show is called.
        super(context);

        // 加载图片资源
        loadBitmaps(context);
        // 初始化计数器
        initCounts(0);
        // 初始化布局参数
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        // 显示记牌器
        show();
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
     * 回收图像
     */
    private void recycleBitmap(Bitmap b) {
        if (b == null) return;
        if (b.isRecycled()) return;
        b.recycle();
    }

    /**
     * 绘牌值
     */
    private void drawCards(Canvas canvas) {
        if (cellBitmaps == null) return;
        if (currentBitmap == null) return;
        Paint cellPaint = new Paint();
        // Number cells start 2.6 cells in from the left edge and sit one cell down, and entry a is
        // drawn a cells further right. With cellSize 20, middle is 52 and entry 3 lands at x 112,
        // y 20.
        int middle = (int) (cellSize * 2.6);
        // 绘制每种牌的剩余数量
        if (counts == null) return;
        for (int a = 0; a < counts.length; a++) {
            // A count of 1 to 4 picks cellBitmaps[0] to [3]. A count of zero or less, such as
            // entry 0, which starts at 0, draws nothing.
            if (counts[a] > 0) {
                canvas.drawBitmap(cellBitmaps[counts[a] - 1], a * cellSize + middle, cellSize, cellPaint);
            }
        }
    }

    /**
     * 绘纸牌桌的按钮
     *
     * @param canvas 主canvas
     */
    private void drawButton(Canvas canvas) {
        Bitmap bmp = buttonBitmap;
        Paint paint = new Paint();
        // The button sits on the top edge, one-eleventh of the landscape width in (about 9%),
        // which falls inside the 6% to 12% band that onTouchEvent treats as the reset tap.
        canvas.drawBitmap(bmp, landscapeBitmap.getWidth() / 11, 0, paint);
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
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
        // 缩放图片
        landscapeBitmap = scaleBitmap(bm, (int) (screenHeight * 0.128f), 1);
        // 如有必要，回收
        if (!bm.equals(landscapeBitmap))
            bm.recycle();
        // cardHeight is the landscape height after scaling toward 12.8% of screenHeight, and it is
        // reused as the scaleBitmap target for the portrait background and the reset button below.
        cardHeight = landscapeBitmap.getHeight();

        // 加载竖屏背景
        bm = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        // 缩放图片
        portraitBitmap = scaleBitmap(bm, cardHeight, 1);
        // 如有必要，回收
        if (!bm.equals(portraitBitmap))
            bm.recycle();

        // 加载横屏点数
        bm = BitmapFactory.decodeResource(res, R.drawable.num_red);
        // 缩放图片
        Bitmap landscapeBmp = scaleBitmap(bm, (int) (landscapeBitmap.getHeight() * 0.486f), 1);
        // 如有必要，回收
        if (!bm.equals(landscapeBmp))
            bm.recycle();
        // 获取切割后的小单元尺寸
        int w = landscapeBmp.getWidth() / 4, h = landscapeBmp.getHeight();
        // 缓存单元尺寸
        cellSize = w > h ? h : w;
        // 切割计数图片
        splitCells(landscapeBmp);
        // 如有必要，回收
        if (!landscapeBmp.isRecycled())
            landscapeBmp.recycle();
        // 加载重置按钮
        Bitmap recycleBm = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        // 缩放图片
        buttonBitmap = scaleBitmap(recycleBm, cardHeight, 1);
        // 如有必要，回收
        if (!recycleBm.equals(buttonBitmap))
            recycleBm.recycle();

        // 默认当前竖屏背景
        currentBitmap = portraitBitmap;
        // Starting in portrait means the constructor sizes the window to the portrait background,
        // and onDraw skips the cards and the button until a landscape configuration change
        // arrives.
        mode = MODE_PORTRAIT;
        // 服务实例名
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 返回到主页
     */
    public void exitToHome() {
        // Closing needs two taps within 2000 ms. The first only shows a hint and records the time;
        // a second tap inside that window opens HomeActivity, stops this service, then calls
        // ServiceStopper2.stopAllServices.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
        } else {
            Intent home = new Intent();
            home.setClass(service.getApplicationContext(), HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
            // context rather than from an activity.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(home);
            service.stopSelf();
            // 停止所有服务
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 将计数恢复为初始值：第0项为0，其余各项为4
     *
     * @param times 未使用
     */
    public void initCounts(int times) {
        // The times argument is ignored. Entry 0, which removeCard uses for value 14, starts at 0,
        // and entries 1 to 13 start at 4.
        counts = new int[14];
        for (int a = 0; a < 14; a++) {
            if (a == 0) {
                counts[a] = 0;
            } else {
                counts[a] = 4;
            }
        }
        // 刷新画面
        refresh();
    }

    /**
     * 将数字图集切割为一维数组
     *
     * @param numberSheet 数字图片
     */
    protected void splitCells(Bitmap numberSheet) {
        // cellSize is the smaller of a quarter of the sheet width and the sheet height, so four
        // square cells are cut left to right along the top. The sheet is recycled here, which is
        // why loadBitmaps checks isRecycled before recycling it again.
        cellBitmaps = new Bitmap[4];
        for (int a = 0; a < cellBitmaps.length; a++) {
            cellBitmaps[a] = Bitmap.createBitmap(numberSheet, a * cellSize, 0, cellSize, cellSize);
        }
        numberSheet.recycle();
    }

    @Override
    public void toggle() {
        super.toggle();
        // A mode of -1 and a null currentBitmap make onDraw draw only through the superclass and
        // make onTouchEvent defer to the superclass.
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
        recycleBitmap(buttonBitmap);
        buttonBitmap = null;
        if (cellBitmaps != null) {
            for (int a = 0; a < cellBitmaps.length; a++)
                recycleBitmap(cellBitmaps[a]);
            cellBitmaps = null;
        }
    }

    /**
     * 移除一张牌的计数，值范围应在1~14之间
     */
    public void removeCard(int val) {
        if (val < 1 || val > 14) {
            Log.e(tag, "illegal value:" + val);
            return;
        }
        // Values map to entries in reverse: 1 goes to 2, 2 to 1, 14 to 0, and any other value v to
        // 16 - v, so 3 lands on 13 and 13 on 3. For example, removeCard(5) lowers counts[11], then
        // the view redraws.
        int idx = 0;
        switch (val) {
            case 1:
                idx = 2;
                break;
            case 2:
                idx = 1;
                break;
            case 14:
                idx = 0;
                break;
            default:
                idx = 16 - val;
        }
        // 减一张牌
        counts[idx]--;
        // 重新绘制
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Orientations other than portrait and landscape leave mode and currentBitmap
            // unchanged. Any exception thrown while resizing the window is caught and printed.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mode = MODE_PORTRAIT;
                    currentBitmap = portraitBitmap;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mode = MODE_LANDSCAPE;
                    currentBitmap = landscapeBitmap;
                    break;
            }
            initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception exception) {
            System.out.println("sdview err:" + exception);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 背景
        drawBackground(canvas);
        // 牌点
        if (mode == MODE_LANDSCAPE && currentBitmap != null) {
            drawCards(canvas);
            drawButton(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // 触摸区域分界线：重置按钮位于宽度6%~12%之间，80%右侧为切换区域
        int w = landscapeBitmap.getWidth(), h = landscapeBitmap.getHeight();
        int moveUpKeyLineL = (int) (w * .06d), moveUpKeyLineR = (int) (w * .12d);
        int rightKeyLine = (int) (w * .8d);
        final int acs = event.getAction();
        // Only a finger lift counts as a tap; down and move events go to the superclass.
        if (acs != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

        switch (mode) {
            case MODE_PORTRAIT:
                exitToHome();
                return true;
            case MODE_LANDSCAPE:
                // 点击到右方，即返回竖屏
                if (event.getX() > rightKeyLine) {
                    Log.e(tag, "玩家点击了切换到竖屏" + rightKeyLine + "," + w + "，" + serviceName);
                    // The service is cast only when its simple class name is Child_GzService, so
                    // any other owning service ignores the right-hand zone.
                    if (serviceName.equals("Child_GzService")) {
                        Child_GzService sdid = (Child_GzService) this.service;
                        sdid.pauseModules();
                    }
                }
                // 点击到左侧的重置按钮
                if (event.getX() > moveUpKeyLineL && event.getX() < moveUpKeyLineR) {
                    // ClickThrottle.canReset decides whether resetGame may run now; a refused tap
                    // is only logged.
                    if (ClickThrottle.canReset()) {
                        if (serviceName.equals("Child_GzService")) {
                            Child_GzService sdid = (Child_GzService) this.service;
                            sdid.resetGame();
                        }
                        Log.e(tag, "玩家点击了重置");
                    } else {
                        Log.e(tag, "玩家点击过于频繁，无法重置");
                    }
                }
                break;
            case MODE_DEFAULT:
                // A tap in the unknown mode switches to the landscape background.
                currentBitmap = landscapeBitmap;
                mode = MODE_LANDSCAPE;
                break;
            default:
                return super.onTouchEvent(event);
        }
        // 调整大小
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        // Every handled tap resizes the window to currentBitmap and redraws, even a tap outside
        // every zone.
        windowManager.updateViewLayout(this, layoutParams);
        // 刷新页面
        refresh();
        return true;
    }
}
