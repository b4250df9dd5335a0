/*
 * Shows a floating tracker that draws how many cards of each of 14 kinds are still unseen. Each
 * count is drawn as a digit image cut from a strip. setDeckType fills the counts, decrementCount
 * lowers one kind per seen card, and onDraw draws the counts next to a restart button while in
 * landscape mode. In landscape mode, taps either pause the host service's modules or reset the
 * game through it, with resets limited by ClickThrottle. In portrait mode, a tap goes through a
 * two-press close that also stops every service.
 */
package com.ixtazo.mn.yhp.cardcounter4;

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
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_qdbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_qdService;

/**
 * 记牌器 悬浮窗
 */

public class CardTrackerView extends ToggleOverlay {
    /**
     * 定义类ID
     */
    public final String tag = getClassName();
    /**
     * 屏幕 悬浮窗 显示模式
     * <code>mode</code>
     * 0 竖屏
     * 1 横屏
     */
    protected int mode = -1;
    /**
     * Side length of one square digit image, in pixels; it also sets the spacing and top offset of
     * the drawn counts.
     */
    protected int cellSize = 0;
    /**
     * 图标 竖屏模式
     */
    protected Bitmap portraitBitmap = null;
    /**
     * 图标 横屏模式
     */
    protected Bitmap landscapeBitmap = null;
    /**
     * 图标
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap extraBitmap = null;
    /**
     * 重置按钮
     */
    protected Bitmap restartButtonBitmap = null;
    /**
     * 按张切分的牌
     */
    protected Bitmap[] cardBitmaps = null;
    /**
     * Unseen count per kind, with 14 entries. Index 0 starts at 8 and the others at 16.
     */
    protected int[] cardCounts;
    /**
     * 各类数据
     */
    protected boolean visible = true;
    protected long lastBackPressTime = 0;//上次点击后退的时间，用于判断
    protected String titleText = "";
    protected String hintText = "";
    /**
     * 各类常量
     */
    protected int iconSize;
    private final int modePortrait = 0;
    private final int modeLandscape = 1;
    private final int modeHidden = 2;
    //读取服务区分记牌器和倒计时
    private String serviceName = "";


    /**
     * 加载图片
     */
    private void loadBitmaps(Context ctx) {
        // Each source is recycled only when scaling returned a new object, so a bitmap that is
        // being kept is never freed.
        Resources res = ctx.getResources();
        Bitmap tmpLandscape = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr)
                , tmpPortrait = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        // The landscape panel height is based on 11.6% of the screen height; the portrait icon and
        // the restart button are sized to match it.
        landscapeBitmap = scaleBitmap(tmpLandscape, (int) (screenHeight * 0.116f), 1);
        if (!tmpLandscape.equals(landscapeBitmap)) {
            tmpLandscape.recycle();
            Log.e(tag, "tmp land recycle!");
        }
        iconSize = landscapeBitmap.getHeight();
        portraitBitmap = scaleBitmap(tmpPortrait, iconSize, 1);
        if (!tmpPortrait.equals(portraitBitmap)) {
            tmpPortrait.recycle();
            Log.e(tag, "tmp portrait recycle!");
        }

        Bitmap tmpText = BitmapFactory.decodeResource(res, R.drawable.num_four),
                tmpButtonRestart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);

        // The digit strip is scaled from 48.6% of the panel height. Each cell is the smaller of
        // 1/16 of the strip's width and its full height. For example, a 480x28 strip gives min(30,
        // 28) = 28.
        float iconcardSize = landscapeBitmap.getHeight() * 0.486f;
        Bitmap loadBmp = scaleBitmap(tmpText, (int) iconcardSize, 1);
        if (!tmpText.equals(loadBmp)) {
            tmpText.recycle();
            Log.e(tag, "text recycle!");
        }

        int cellSizeTmp = loadBmp.getWidth() / 16;
        int border = loadBmp.getHeight();
        cellSize = cellSizeTmp <= border ? cellSizeTmp : border;

        // splitCards already recycles the strip, so the isRecycled check below stops a second
        // recycle.
        splitCards(loadBmp);
        if ( !loadBmp.isRecycled()){
            loadBmp.recycle();
        }

        restartButtonBitmap = scaleBitmap(tmpButtonRestart, iconSize, 1);
        if (!tmpButtonRestart.equals(restartButtonBitmap)) {
            tmpButtonRestart.recycle();
            Log.e(tag, "tmp buttonRestart recycle!");
        }

        // The tracker starts in portrait mode, showing the small icon.
        currentBitmap = portraitBitmap;
        mode = modePortrait;
        serviceName = ServiceStopper2.getContextSimpleName(ctx);

    }

    /**
     * 删除位图
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        } else if (bitmap.isRecycled()) {
            return;
        } else {
            bitmap.recycle();
        }
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null)
            return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);

    }

    /**
     * Nothing is drawn until the digit images, the current image and the counts all exist.
     */
    private void drawCardCounts(Canvas canvas) {
        if (cardBitmaps == null)
            return;
        if (currentBitmap == null)
            return;
        Paint paint = new Paint();
        // Counts start 2.6 cells from the left edge and are drawn one cell lower. Kind i is placed
        // at cellSize*i + size. For example, with cellSize 10, kind 3 is drawn at x = 56, y = 10.
        int size = (int) (cellSize * 2.6);
        if (cardCounts == null)
            return;
        for (int i = 0; i < cardCounts.length; ++i) {
            // A count of n draws digit image n-1, so 1–16 use images 0–15. A zero or negative
            // count is not drawn.
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], cellSize * i + size, cellSize, paint);
            }
        }
    }

    //刷新按钮
    private void drawRestartButton(Canvas canvas) {
        Bitmap drawBitmap = restartButtonBitmap;
        Paint paint = new Paint();
        // The button is drawn at the top, 1/11 of the panel width from the left.
        canvas.drawBitmap(drawBitmap, (landscapeBitmap.getWidth() / 11), 0, paint);
    }

    //返回
    public void handleBackPress() {
        // A second press within 2000 ms of the first opens the home screen and stops this service
        // and all other services. A single press, or one after that window, only shows the toast
        // and records the time.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
            ServiceStopper2.stopAllServices(this.getContext());
        }
    }

    /**
     * 切片 找副牌
     */
    public void setDeckType(int restTypes) {
        // The argument is only logged: every call builds the same new array, with 8 for index 0
        // and 16 for the rest, and then redraws.
        Log.e("牌类游戏", "类型:" + restTypes);
        cardCounts = new int[14];
        for (int i = 0; i < cardCounts.length; ++i) {
            if (i != 0)
                cardCounts[i] = 16;
            else
                cardCounts[i] = 8;
        }
        refresh();
    }

    /**
     * 切分图片
     */
    protected void splitCards(Bitmap all) {
        // The strip is cut into 16 square cells from left to right, one for each count from 1 to
        // 16, and then the strip is recycled. The caller must not use it again.
        cardBitmaps = new Bitmap[16];
        for (int i = 0; i < cardBitmaps.length; ++i) {
            cardBitmaps[i] = Bitmap.createBitmap(all, cellSize * i, 0, cellSize, cellSize);
        }
        all.recycle();
    }

    /**
     * loadBitmaps must run before setDeckType and before the layout, because both the counts and
     * currentBitmap's size are needed before the view is shown.
     */
    public CardTrackerView(Context context) {
        super(context);
        loadBitmaps(context);
        setDeckType(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        this.show();
    }

    @Override
    public void toggle() {
        // Recycles and nulls every bitmap and sets mode to -1. The counts are kept, but drawing
        // and touch handling stop because of their null checks.
        super.toggle();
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
        recycleBitmap(restartButtonBitmap);
        restartButtonBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; ++i) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    /**
     * Values outside 1–14 are logged and ignored.
     */
    public void decrementCount(int type) {
        if (type < 1 || type > 14) {
            Log.e(tag, "illegal value:" + type);
            return;
        }
        int index = 0;
        if (type != 14) {
            // Maps a type to its slot: 14 goes to 0, 1 goes to 2, 2 goes to 1, and 3–13 go to 16 −
            // type, so 3 goes to 13 and 13 goes to 3. There is no lower limit; once a count
            // reaches 0 it is no longer drawn.
            index = type == 1 || type == 2 ? 3 - type : 16 - type;
        }
        cardCounts[index] -= 1;
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped after toggle; otherwise the layout is rebuilt around the image chosen for the
        // new orientation.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                mode = modePortrait;
                currentBitmap = portraitBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                mode = modeLandscape;
                currentBitmap = landscapeBitmap;
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The counts and the restart button are drawn only in landscape mode.
        switch (mode) {
            case 1://横屏
                drawCardCounts(canvas);
                drawRestartButton(canvas);
                break;
        }
    }

    //切换横竖
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap != null) {
            //触控有效区域
            int width = landscapeBitmap.getWidth()
                    , height = landscapeBitmap.getHeight();
            // Touch zones are fractions of the panel width: the restart button covers 6%–14%, and
            // anything past 80% pauses the host modules.
            int restart_left = (int) (width * 0.06)
                    , restart_right = (int) (width * 0.14)
                    , menuButtonWidth = (int) (width * 0.8);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.e(tag, "onTouchEventX:" +
                        event.getX() + ",Y:" + event.getY()
                        + ",RawX:" + event.getRawX() + ",RawY:"
                        + event.getRawY() + ",hideButtonWidth=" + menuButtonWidth);
                switch (mode) {
                    case modePortrait:
                        handleBackPress();
                        return true;
                    case modeLandscape:
                        Log.e(tag, "玩家点击" + menuButtonWidth + "," + width + "，" + serviceName);
                        //横屏点击关闭
                        if (event.getX() > menuButtonWidth) {
                            if (serviceName.equals("Child_Dlbh_qdbhService")) {
                                ((Child_Dlbh_qdbhService) service).pauseModules();
                            } else if (serviceName.equals("Child_WlBh_qdService")) {
                                ((Child_WlBh_qdService) service).pauseModules();
                            }
                            Log.e(tag, "玩家点击了切换到竖屏");
                        }

                        //按钮
                        if (event.getX() > restart_left && event.getX() < restart_right) {
                            // ClickThrottle decides whether enough time has passed; if not, the
                            // tap is only logged.
                            if (ClickThrottle.canReset()) {
                                if (serviceName.equals("Child_Dlbh_qdbhService")) {
                                    ((Child_Dlbh_qdbhService) service).resetGame();
                                } else if (serviceName.equals("Child_WlBh_qdService")) {
                                    ((Child_WlBh_qdService) service).resetGame();
                                }
                                Log.e(tag, "玩家点击了重置");
                            } else {
                                Log.e(tag, "玩家点击过于频繁，无法重置");
                            }
                        }
                        break;
                    case modeHidden:
                        //直接切换回来
                        currentBitmap = landscapeBitmap;
                        mode = modeLandscape;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                // Every handled release rebuilds the layout, updates the window and redraws.
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
