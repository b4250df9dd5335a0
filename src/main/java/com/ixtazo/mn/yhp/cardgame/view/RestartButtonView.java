/*
 * A second floating overlay that works as a card-count strip. In portrait it shows a logo that
 * closes the tracker on a second tap. In landscape it shows a strip with a restart button and one
 * digit image for each of 14 slots. The counts live in slotCounts: resetCards sets every slot to 8
 * and removeCard lowers the slot for a given card value. The digit images are cut by splitCells
 * from a single number strip, so a count of n draws cell n - 1. In landscape, a tap far enough to
 * the right pauses the host service's modules, and a tap in a band near the left resets the game,
 * limited by ClickThrottle.
 */
package com.ixtazo.mn.yhp.cardgame.view;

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
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_tsdg28Service;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_TsdgService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * 悬浮窗菜单View
 */
public class RestartButtonView extends ToggleOverlay {
    /**
     * Log tag, taken from the class name by getClassName.
     */
    public final String tag = getClassName();

    private final int STATE_IDLE = 0;// 状态（闲置）

    private final int STATE_LANDSCAPE = 1;// 状态（横屏）

    private final int STATE_RESET = 2;// 状态（重置）

    /**
     * STATE_IDLE shows the portrait logo, STATE_LANDSCAPE shows the strip with counts and the
     * restart button, and -1 is the value after toggle.
     */
    protected int orientation = -1;// 圆点游戏按钮所处的模式

    /**
     * Side length of each square digit cell cut by splitCells, and also the step between the slots
     * that drawCells draws.
     */
    protected int cellSize = 0;// 格子尺寸

    protected Bitmap portraitBitmap = null;// 重置按钮位图

    protected Bitmap landscapeBitmap = null;// 游戏按钮横屏位图

    protected Bitmap currentBitmap = null;// 游戏按钮当前位图

    protected Bitmap tempBitmap = null;// 游戏按钮缓存位图

    protected Bitmap spareBitmap = null;// 游戏按钮中转位图

    protected Bitmap restartBitmap = null;// 游戏按钮重置位图

    protected Bitmap[] cellBitmaps = null;// 游戏按钮位图组

    protected boolean enabled = true;// 菜单按钮是否可用

    /**
     * Fourteen slot counts, indexed as removeCard maps them, drawn left to right by drawCells.
     */
    protected int[] slotCounts;      // 各牌位剩余计数

    protected long lastClickTime = 0L;// 上次点击时间

    protected String label = "";// 状态

    protected String title = "";// 游戏按钮提示

    protected int bitmapHeight;

    private String gameClass = "";    //游戏标记


    /**
     * 构造
     *
     * @param context
     */
    public RestartButtonView(Context context) {
        // The order matters: loadBitmaps sets currentBitmap, whose size initLayoutParams needs,
        // and resetCards creates slotCounts before the first draw.
        super(context);
        loadBitmaps(context);
        resetCards(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * 加载位图
     *
     * @param context
     */
    private void loadBitmaps(Context context) {
        // Scales the strip to 12.8% of the screen height, then scales the logo and the restart
        // image against the strip's height. The digit strip is scaled to 48.6% of that height.
        Resources res = context.getResources();
        Bitmap tmpLand = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
        landscapeBitmap = scaleBitmap(tmpLand, (int) (screenHeight * 0.128F), 1);
        if (!tmpLand.equals(landscapeBitmap)) {
            tmpLand.recycle();
            Log.e(tag, "tmp land recycle!");
        }
        bitmapHeight = landscapeBitmap.getHeight();
        Bitmap tmpPort = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(tmpPort, bitmapHeight, 1);
        if (!tmpPort.equals(portraitBitmap)) {
            tmpPort.recycle();
            Log.e(tag, "tmp portrait recycle!");
        }
        Bitmap origNums = BitmapFactory.decodeResource(res, R.drawable.num_sj);
        Bitmap tmpNums = scaleBitmap(origNums, (int) (landscapeBitmap.getHeight() * 0.486F), 1);
        if (!origNums.equals(tmpNums)) {
            origNums.recycle();
            Log.e(tag, "text recycle!");
        }
        // Picks the smaller of one-eighth of the digit strip's width and its full height. For
        // example, a 320 x 50 strip gives min(40, 50) = 40, so eight square cells always fit
        // inside the source.
        cellSize = tmpNums.getWidth() / 8 > tmpNums.getHeight() ? tmpNums.getHeight() : tmpNums.getWidth() / 8;
        splitCells(tmpNums);
        // splitCells has already recycled tmpNums, so this check keeps it from being recycled
        // twice.
        if (!tmpNums.isRecycled())
            tmpNums.recycle();
        Bitmap origRestart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(origRestart, bitmapHeight, 1);
        if (!origRestart.equals(restartBitmap)) {
            origRestart.recycle();
            Log.e(tag, "tmp buttonRestart recycle!");
        }
        // The view starts in the idle, portrait-logo state.
        currentBitmap = portraitBitmap;
        orientation = STATE_IDLE;
        gameClass = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 绘制背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Bitmap bmp = currentBitmap;
        Paint paint = new Paint();
        canvas.drawBitmap(bmp, 0, 0, paint);
    }

    /**
     * 回收Bitmap
     *
     * @param bitmap
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        if (bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * 绘制块
     *
     * @param canvas
     */
    private void drawCells(Canvas canvas) {
        // Slots start at x = 2.6 cells and y = one cell, and each slot is one cell further to the
        // right. For example, with cellSize 40, slot 0 is at x = 104 and slot 3 at x = 224. A
        // count of 0 or below draws nothing.
        if (cellBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        int positionX = (int) (cellSize * 2.6);
        int positionY = cellSize;
        if (slotCounts == null) {
            return;
        }
        for (int index = 0; index < slotCounts.length; index++) {
            if (slotCounts[index] > 0) {
                canvas.drawBitmap(cellBitmaps[slotCounts[index] - 1], positionX + cellSize * index, positionY, paint);
            }
        }
    }

    /**
     * 绘制重置按钮
     *
     * @param canvas
     */
    private void drawRestartButton(Canvas canvas) {
        Bitmap bmp = restartBitmap;
        Paint paint = new Paint();
        // The restart image is placed 1/11 of the strip's width from the left, at the top.
        canvas.drawBitmap(bmp, landscapeBitmap.getWidth() / 11, 0, paint);
    }

    /**
     * 返回主界面
     */
    public void returnToHome() {
        // Works like the other overlay's double-tap close, but on the confirming tap it also calls
        // ServiceStopper2.stopAllServices.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            // 停止浮动记牌器
            service.stopSelf();
            // 停止耗电服务
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 重置卡牌
     *
     * @param lainpaikidding
     */
    public void resetCards(int lainpaikidding) {
        // The parameter is only logged. A new 14-slot array is created each time, with every slot
        // set to 8, the largest count that has its own digit cell.
        Log.e("牌类游戏", "类型:" + lainpaikidding);
        slotCounts = new int[14];
        for (int index = 0; index < slotCounts.length; index++) {
            slotCounts[index] = 8;
        }
        refresh();
    }

    /**
     * 切割块
     *
     * @param sourceBitmap
     */
    protected void splitCells(Bitmap sourceBitmap) {
        // Cuts eight cellSize squares side by side from the top of the source, left to right. It
        // then recycles the source, so the caller must not use it afterwards.
        cellBitmaps = new Bitmap[8];
        for (int i = 0; i < cellBitmaps.length; i++)
            cellBitmaps[i] = Bitmap.createBitmap(sourceBitmap, cellSize * i, 0, cellSize, cellSize);
        sourceBitmap.recycle();
    }

    /**
     * 回收位图资源
     */
    @Override
    public void toggle() {
        // Nulls currentBitmap so that the touch and configuration handlers return early, and
        // recycles every owned bitmap, including each digit cell.
        super.toggle();
        orientation = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        if (cellBitmaps != null) {
            for (int i = 0; i < cellBitmaps.length; i++) {
                recycleBitmap(cellBitmaps[i]);
            }
            cellBitmaps = null;
        }
    }

    /**
     * 剩余牌件
     *
     * @param card
     */
    public void removeCard(int card) {
        // Maps card values 1 to 14 onto slots: 14 goes to slot 0, 1 and 2 go to slots 2 and 1, and
        // 3 to 13 go to slots 13 down to 3. For example, card 5 goes to slot 11. Any other value
        // is only logged. There is no lower limit on a count; once it reaches 0, drawCells shows
        // nothing for that slot.
        int pos = 0;
        if (card >= 1 && card <= 14) {
            if (card == 14) {
                pos = 0;
            } else if (card == 1 || card == 2) {
                pos = 3 - card;
            } else {
                pos = 16 - card;
            }
            slotCounts[pos]--;
            refresh();
        } else {
            Log.e(tag, "illegal value:" + card);
        }
    }

    /**
     * 配置界面
     *
     * @param newConfig
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Switches between the strip in landscape and the logo in portrait. An undefined
        // orientation keeps the current state, but the overlay is still resized to the current
        // bitmap.
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) {
            return;
        }
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = STATE_LANDSCAPE;
                currentBitmap = landscapeBitmap;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = STATE_IDLE;
                currentBitmap = portraitBitmap;
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 绘制
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Counts and the restart button are drawn only in landscape.
        if (orientation == STATE_LANDSCAPE) {
            drawCells(canvas);
            drawRestartButton(canvas);
        }
    }

    /**
     * 触碰事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // Touch zones are fractions of the strip's width. For example, a width of 1000 gives a
        // reset band where 70 < x < 160 and a pause zone where x > 800. The two zones do not
        // overlap, so a single tap triggers at most one of them.
        int playerMenuWidth = landscapeBitmap.getWidth();
        int playerMenuHeight = landscapeBitmap.getHeight();
        int playMinValue = (int) (playerMenuWidth * 0.07);
        int playMaxValue = (int) (playerMenuWidth * 0.16);
        int menuButtonWidth = (int) (playerMenuWidth * 0.8);
        // Only ACTION_UP is handled here; every other action goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + menuButtonWidth);
                switch (orientation) {
                    case STATE_IDLE: {
                        returnToHome();
                        return true;
                    }
                    case STATE_LANDSCAPE: {
                        Log.e(tag, "玩家点击" + menuButtonWidth + "," + playerMenuWidth + "，" + gameClass);
                        // The service is cast only when the context's class name matches that
                        // service, so other hosts skip the call.
                        if (event.getX() > menuButtonWidth) {
                            // 切换到竖屏
                            if (gameClass.equals("Child_Dq_TsdgService")) {
                                ((Child_Dq_TsdgService) service).pauseModules();
                            } else if (gameClass.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
                                ((Child_Dq_Jzxlmj_tsdg28Service) service).pauseModules();
                            }
                            Log.e(tag, "玩家点击了切换到竖屏");
                        }
                        if (event.getX() > playMinValue && event.getX() < playMaxValue) {
                            // The reset runs only if ClickThrottle allows it; otherwise the tap is
                            // only logged.
                            if (ClickThrottle.canReset()) {
                                // 重置
                                if (gameClass.equals("Child_Dq_TsdgService")) {
                                    ((Child_Dq_TsdgService) service).resetGame();
                                } else if (gameClass.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
                                    ((Child_Dq_Jzxlmj_tsdg28Service) service).resetGame();
                                }
                                Logger.writeLog("玩家重置 \n");
                                Log.e(tag, "玩家点击了重置");
                            } else {
                                Log.e(tag, "玩家点击过于频繁，无法重置");
                            }
                        }
                        break;
                    }
                    case STATE_RESET:
                        // Switches back to the landscape strip.
                        currentBitmap = landscapeBitmap;
                        orientation = STATE_LANDSCAPE;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                // Resizes the window to the current bitmap and redraws, after any state branch
                // that did not return early.
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                return true;
            }

            default:
                return super.onTouchEvent(event);

        }
    }
}
