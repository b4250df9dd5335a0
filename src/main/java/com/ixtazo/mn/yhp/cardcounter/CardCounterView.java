/*
 * Floating card-counter overlay that, in landscape, paints the remaining count of each card rank
 * as a digit tile over a background, and in portrait shows only a logo. The constructor loads and
 * scales the bitmaps, fills fourteen counts, sizes the window to the portrait bitmap and shows it.
 * removeCard and resetCardCounts change the counts and call refresh so onDraw repaints. Touch
 * releases and configuration changes swap between the portrait and landscape bitmaps and resize
 * the window. A portrait tap goes through the double-tap close, while a tap at the right edge in
 * landscape pauses the host service.
 */
package com.ixtazo.mn.yhp.cardcounter;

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
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

/**
 * 记牌器
 */
public class CardCounterView extends ToggleOverlay {

    /** 类名 */
    public final String logTag = this.getClassName();
    private final int stateNone = 0;
    private final int stateShown = 1;
    private final int stateHidden = 2;
    /** 当前朝向(-1:非法朝向 0:竖向 1:横向) */
    protected int orientation = -1;
    /** 一张牌的宽度(高度) */
    protected int cardWidth = 0;
    /** 竖向显示背景图片对象 */
    protected Bitmap portraitBitmap = null;
    /** 横向显示背景图片对象 */
    protected Bitmap landscapeBitmap = null;
    /** 当前显示背景图片对象 */
    protected Bitmap currentBitmap = null;
    protected Bitmap playStartBitmap = null;
    protected Bitmap playStopBitmap = null;
    protected Bitmap restartBitmap = null;
    /** 剩余张数1到4的图片 */
    protected Bitmap[] cardBitmaps = null;
    protected boolean visible = true;
    /** 退出时间 */
    protected long lastBackPressTime = 0;
    /** 左边显示 */
    protected String leftText = "";
    /** 右边显示 */
    protected String rightText = "";

    /** 每种牌剩余的张数 */
    protected int[] cardCounts;
    /** 记牌器的高度 */
    protected int cellHeight;
    /** 所在Service */
    private String serviceName = "";

    public CardCounterView(Context context) {
        super(context);
        loadBitmaps(context);
        resetCardCounts(0);
        // The window is sized to the portrait bitmap, which loadBitmaps leaves as currentBitmap.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * 加载背景扑克牌图片
     *
     * @param context Context
     */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap horb = BitmapFactory.decodeResource(res, R.drawable.horbgs_sd);
        // The landscape background's target height is 13% of screenHeight (1080 gives 140).
        // cellHeight then sets the size of the logo and the three play icons.
        landscapeBitmap = scaleBitmap(horb, (int) (screenHeight * 0.13f), 1);
        // The decoded source is recycled only when scaleBitmap produced a new object, so the
        // bitmap being kept is not destroyed.
        if (!horb.equals(landscapeBitmap)) {
            horb.recycle();
        }
        cellHeight = landscapeBitmap.getHeight();

        Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(logo, cellHeight, 1);
        if (!logo.equals(portraitBitmap)) {
            logo.recycle();
        }


        Bitmap numsSource = BitmapFactory.decodeResource(res, R.drawable.num_red);
        // The digit strip's target height is 48.4% of the landscape height, and it holds four
        // tiles, one for each count from 1 to 4.
        Bitmap nums = scaleBitmap(numsSource, (int) (landscapeBitmap.getHeight() * 0.484f), 1);
        if (!numsSource.equals(nums)) {
            numsSource.recycle();
        }

        // The tile side is a quarter of the strip width, capped at the strip height. A 240x70
        // strip gives 60, and a 400x70 strip gives 100, which is capped to 70.
        cardWidth = nums.getWidth() / 4;
        int height = nums.getHeight();
        if (cardWidth > height) {
            cardWidth = height;
        }
        splitCards(nums);
        // splitCards has already recycled nums, so this check normally does nothing.
        if (!nums.isRecycled()) {
            nums.recycle();
        }

        Bitmap start = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
        // The start, stop and restart icons are scaled to cellHeight like the logo, and toggle
        // releases them.
        playStartBitmap = scaleBitmap(start, cellHeight, 1);
        if (!start.equals(playStartBitmap)) {
            start.recycle();
        }

        Bitmap stop = BitmapFactory.decodeResource(res, R.drawable.play_stop_20170118);
        playStopBitmap = scaleBitmap(stop, cellHeight, 1);
        if (!stop.equals(playStopBitmap)) {
            stop.recycle();
        }

        Bitmap restart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(restart, cellHeight, 1);
        if (!restart.equals(restartBitmap)) {
            restart.recycle();
        }

        currentBitmap = portraitBitmap;
        orientation = 0;
        // The host's simple class name decides which service cast onTouchEvent uses.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 显示背景图片
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * 释放Bitmap
     *
     * @param bitmap 图片对象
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
     * 显示剩下的扑克牌
     *
     * @param canvas canvas
     */
    private void drawCards(Canvas canvas) {
        if (cardBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();

        // Tiles start 1.8 tile widths from the left and one tile width down, and slot i is drawn
        // at startLeft + i*cardWidth. A cardWidth of 20 gives startLeft 36 and puts slot 13 at
        // x=296.
        int startLeft = (int) (cardWidth * 1.8);
        if (cardCounts == null) {
            return;
        }
        for (int i = 0; i < cardCounts.length; i++) {
            // Counts 1 to 4 select tile count-1; a count of zero or less leaves the slot empty.
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], startLeft + i * cardWidth, cardWidth, paint);
            }
        }
    }

    /**
     * 关闭记牌器
     */
    public void closeCounter() {
        // A tap more than 2000 ms after the last recorded one only shows a hint and stores the
        // time. The next tap within 2000 ms opens the home screen, stops this service and then
        // stops all services.
        long curTime = System.currentTimeMillis();
        long intvTime = curTime - lastBackPressTime;
        //第一次点击
        if (intvTime > 2000L) {
            //提示
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPressTime = curTime;
        } else {
            //返回主界面
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched from a service
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();

            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 按牌型重置每种牌的张数
     */
    public void resetCardCounts(int cardType) {
        Log.e("牌类游戏", "类型:" + cardType);
        // There are fourteen slots, one per removeCard index: slot 0 starts at 2 and the others at
        // 4. The cardType argument is only logged.
        cardCounts = new int[14];
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                cardCounts[i] = 2;
            } else {
                cardCounts[i] = 4;
            }
        }
        // Empty text takes the replace branch of appendText, so these calls clear both texts.
        appendText("", "left");
        appendText("", "right");
        refresh();
    }

    /**
     * 切割图片
     *
     * @param image 图片
     */
    protected void splitCards(Bitmap image) {
        cardBitmaps = new Bitmap[4];
        for (int i = 0; i < cardBitmaps.length; i++) {
            // Tile i is cut as the cardWidth square at x = i*cardWidth, and the source strip is
            // recycled at the end.
            cardBitmaps[i] = Bitmap.createBitmap(image, i * cardWidth, 0, cardWidth, cardWidth);
        }
        image.recycle();
    }

    /**
     * 添加文字
     *
     * @param text      显示文字
     * @param direction 显示方向
     */
    public void appendText(String text, String direction) {
        // "A" followed by "B" gives "A|B". Empty new text or empty current text replaces the
        // stored value, and any other direction only triggers a refresh.
        if (direction.equals("left")) {
            if (text != "" && leftText != "") {
                leftText += "|" + text;
            } else {
                leftText = text;
            }
        }
        if (direction.equals("right")) {
            if (text != "" && rightText != "") {
                rightText += "|" + text;
            } else {
                rightText = text;
            }
        }

        refresh();
    }

    @Override
    public void toggle() {
        // All bitmaps are released after the superclass toggle. With currentBitmap null, onDraw
        // paints nothing and touches go to the superclass.
        super.toggle();
        //Config参数归零
        orientation = -1;
        currentBitmap = null;
        //释放资源
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(playStartBitmap);
        playStartBitmap = null;
        recycleBitmap(playStopBitmap);
        playStopBitmap = null;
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
     * 移除牌
     *
     * @param value 扑克牌值
     */
    public void removeCard(int value) {
        // Every value from 1 to 14 is accepted, because 16-value for 3 to 13 gives indices 13 down
        // to 3, which fit within the fourteen slots.
        if (value < 1 || value > 14) {
            Log.e(logTag, "illegal value:" + value);
            return;
        }

        int index = 0;
        // The mapping is 14 to slot 0, 2 to 1, 1 to 2, and 3 through 13 to slots 13 down to 3; for
        // example, value 5 gives index 11.
        switch (value) {
            case 1:
            case 2:
                index = 3 - value;
                break;
            case 14:
                index = 0;
                break;
            default:
                index = 16 - value;
                break;
        }
        // The count is not held at zero; negative counts are skipped when drawing.
        cardCounts[index]--;

        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // 检查横竖屏，选择相应的图片
            switch (newConfig.orientation) {
                // 竖向图片
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = 0;
                    currentBitmap = portraitBitmap;
                    break;
                // 横向图片
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = 1;
                    currentBitmap = landscapeBitmap;
                    break;
                default:
                    break;
            }
            // The window is resized to the chosen bitmap, and other orientations keep the current
            // one. An exception here, such as from a null currentBitmap after toggle, is only
            // printed.
            initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            System.out.println("sdview err:" + e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //显示背景
        drawBackground(canvas);
        //显示扑克牌
        if (orientation == 1) {
            drawCards(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // The flip zone is the rightmost 20% of the landscape width, so a width of 500 means
        // x>400.
        int portraitBGWidth = landscapeBitmap.getWidth();
        int portraitBGHeight = landscapeBitmap.getHeight();
        int flipThreshold = (int) (portraitBGWidth * 0.8);
        //点击事件
        int touchAction = event.getAction();
        // Only the finger-up action is handled; every other action goes to the superclass.
        switch (touchAction) {
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
        switch (orientation) {
            // In portrait, any release is a close tap and returns before the window is resized.
            case 0:
                closeCounter();
                return true;
            case 1:
                //翻转大小
                if (event.getX() > flipThreshold) {
                    Log.e(logTag, "玩家点击了切换到竖屏" + flipThreshold + "," + portraitBGWidth + "，" + serviceName);
                    // The service to pause is chosen by the host's simple class name. An unmatched
                    // name skips the pause, but the window is still resized and redrawn.
                    if (serviceName.equals("ChildSdDdzService")) {
                        ((ChildSdDdzService) service).pauseModules();
                    } else if (serviceName.equals("ChildLzDdzService")) {
                        ((ChildLzDdzService) service).pausePanels();
                    } else if (serviceName.equals("Child_JxqpHsSdService")) {
                        ((Child_JxqpHsSdService) service).pauseModules();
                    }
                }
                break;
            // State 2 switches to the landscape bitmap and sets the state to landscape.
            case 2:
                currentBitmap = landscapeBitmap;
                orientation = 1;
                break;
            default:
                return super.onTouchEvent(event);
        }
        // States 1 and 2 end by resizing the window to currentBitmap and repainting.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
