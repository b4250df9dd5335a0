/*
 * Floating card-counter overlay that, in landscape, shows how many of each card rank remain plus a
 * restart icon, and in portrait shows only a logo. The constructor loads and scales every bitmap,
 * fills the counts, sizes the window to the portrait bitmap and shows it. Callers lower counts
 * through removeCard or refill them through setCardType, and each calls refresh so onDraw
 * repaints. Touch releases and configuration changes swap between the portrait and landscape
 * bitmaps and resize the window; a release can also close the counter, pause the host service or
 * ask it to reset. toggle releases all bitmaps, after which touches fall through to the
 * superclass.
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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiManService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * 记牌器
 */
public class CardCounterResetView extends ToggleOverlay {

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

    public CardCounterResetView(Context context) {
        super(context);
        loadBitmaps(context);
        setCardType(0);
        // The window is sized to the portrait bitmap, because loadBitmaps leaves that bitmap as
        // currentBitmap.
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
        Bitmap horb = BitmapFactory.decodeResource(res, R.drawable.vhorbgsd);
        // The landscape background sets the scale for everything else: its target height is 12.8%
        // of screenHeight (1080 gives 138), and cellHeight copies its resulting height.
        landscapeBitmap = scaleBitmap(horb, (int) (screenHeight * 0.128f), 1);
        // The source is recycled only when scaleBitmap returned a different object; if the same
        // bitmap came back, recycling it would destroy the one being kept.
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
        // The digit strip is scaled to 48.4% of the landscape height and holds four tiles side by
        // side, one for each remaining count from 1 to 4.
        Bitmap nums = scaleBitmap(numsSource, (int) (landscapeBitmap.getHeight() * 0.484f), 1);
        if (!numsSource.equals(nums)) {
            numsSource.recycle();
        }

        // Each tile is square: a quarter of the strip width, capped at the strip height. A 200x60
        // strip gives 50, and a 320x60 strip gives 80, which is capped to 60.
        cardWidth = nums.getWidth() / 4;
        int height = nums.getHeight();
        if (cardWidth > height) {
            cardWidth = height;
        }
        splitCards(nums);
        // splitCards has already recycled nums, so this check normally skips a second recycle.
        if (!nums.isRecycled()) {
            nums.recycle();
        }

        Bitmap restart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(restart, cellHeight, 1);
        if (!restart.equals(restartBitmap)) {
            restart.recycle();
        }

        // The overlay starts in portrait state, which matches the window size the constructor sets
        // next.
        currentBitmap = portraitBitmap;
        orientation = 0;
        // The simple class name of the hosting context is kept so that onTouchEvent can choose
        // which service type to cast to.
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

        // Tiles start 2.6 tile widths from the left and sit one tile width below the top, and slot
        // i is drawn at startLeft + i*cardWidth. With cardWidth 20, startLeft is 52 and slot 3
        // lands at x=112.
        int startLeft = (int) (cardWidth * 2.6);
        if (cardCounts == null) {
            return;
        }
        for (int i = 0; i < cardCounts.length; i++) {
            // A count of zero or less draws nothing; counts 1 to 4 select tile count-1.
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], startLeft + i * cardWidth, cardWidth, paint);
            }
        }
    }

    /**
     * 重置按钮
     *
     * @param canvas canvas
     */
    private void drawRestartButton(Canvas canvas) {

        Bitmap bitmap = restartBitmap;
        int startTop = 0;
        Paint paint = new Paint();
        // The icon's left edge is placed at a ninth of the landscape width (about 0.11), which
        // lies inside the 0.06-0.2 reset band that onTouchEvent checks.
        canvas.drawBitmap(bitmap, landscapeBitmap.getWidth() / 9, startTop, paint);
    }

    /**
     * 关闭记牌器
     */
    public void closeCounter() {
        // Closing takes a double tap. A tap more than 2000 ms after the last recorded one only
        // shows a hint and records the time; a second tap within 2000 ms opens the home screen and
        // stops the services.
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
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();

            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 按牌型重置每种牌的张数
     */
    public void setCardType(int cardType) {
        Log.e("牌类游戏", "类型:" + cardType);
        // There are eleven slots, one for each index removeCard can produce (0 to 10). Slot 0
        // starts at 2 and the others at 4, and cardType is only logged.
        cardCounts = new int[11];
        for (int i = 0; i < 11; i++) {
            if (i == 0) {
                cardCounts[i] = 2;
            } else {
                cardCounts[i] = 4;
            }
        }
        // An empty string takes the replace branch in appendText, so these two calls clear both
        // texts.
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
        // Tile i is the cardWidth square taken at x = i*cardWidth, y = 0 of the strip. The strip
        // is recycled afterwards, so callers must not use it again.
        cardBitmaps = new Bitmap[4];
        for (int i = 0; i < cardBitmaps.length; i++) {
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
        // Non-empty text is joined to the existing text with a bar, so "A" followed by "B" gives
        // "A|B". Empty new text, or empty current text, replaces the stored value. A direction
        // other than left or right changes nothing but still triggers a refresh.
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
        // After the superclass toggle, every bitmap is released and currentBitmap is set to null.
        // From then on onDraw paints nothing and onTouchEvent defers to the superclass.
        super.toggle();
        //Config参数归零
        orientation = -1;
        currentBitmap = null;
        //释放资源
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        // loadBitmaps in this class does not load playStartBitmap or playStopBitmap; recycleBitmap
        // handles the null.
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
        // Values 3, 4 and 5 are rejected along with anything outside 1 to 14, because the default
        // mapping 16-value would turn them into 13, 12 and 11, past the eleven slots.
        if (value < 1 || value > 14 || value == 3 || value == 4 || value == 5) {
            Log.e(logTag, "illegal value:" + value);
            return;
        }

        int index = 0;
        // The mapping is 14 to slot 0, 2 to 1, 1 to 2, and 6 through 13 to slots 10 down to 3; for
        // example, value 6 gives 16-6=10.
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
        // The count is not held at zero. Extra removals make it negative, and drawCards skips
        // negative counts.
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
                    // Only portrait and landscape change the state; any other orientation keeps
                    // the current bitmap and only re-applies the window size.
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
            // The window is resized to the chosen bitmap. After toggle, currentBitmap is null, and
            // the resulting exception is caught and printed below.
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
        if (orientation == 1 && currentBitmap != null) {
            drawCards(canvas);
            drawRestartButton(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // Hit zones are measured on the landscape width: the flip zone is beyond 0.8 and the reset
        // zone lies between 0.06 and 0.2. For a width of 500, that means x>400 and 30<x<100.
        int portraitBGWidth = landscapeBitmap.getWidth();
        int portraitBGHeight = landscapeBitmap.getHeight();
        int flipThreshold = (int) (portraitBGWidth * 0.8);
        int endThreshold = (int) (portraitBGWidth * 0.2);
        int startThreshold = (int) (portraitBGWidth * 0.06);
        //点击事件
        int touchAction = event.getAction();
        // Only ACTION_UP is handled here; every other action goes to the superclass.
        switch (touchAction) {
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
        switch (orientation) {
            // In portrait state, any release counts as a close tap and returns without resizing
            // the window.
            case 0:
                closeCounter();
                return true;
            case 1:
                //翻转大小
                if (event.getX() > flipThreshold) {
                    Log.e(logTag, "玩家点击了切换到竖屏" + flipThreshold + "," + portraitBGWidth + "，" + serviceName);
                    // The host service is cast according to its simple class name; a name that
                    // matches none of these does nothing.
                    if (serviceName.equals("ChildSdDdzService")) {
                        ((ChildSdDdzService) service).pauseModules();
                    } else if (serviceName.equals("ChildLzDdzService")) {
                        ((ChildLzDdzService) service).pausePanels();
                    } else if (serviceName.equals("Child_JxqpHsSdService")) {
                        ((Child_JxqpHsSdService) service).pauseModules();
                    } else if (serviceName.equals("Child_WlDdzWxService")) {
                        ((Child_WlDdzWxService) service).pauseModules();
                    } else if (serviceName.equals("Child_Wl_HongshiManService")) {
                        ((Child_Wl_HongshiManService) service).pauseModules();
                    }
                }
                //点击重置
                if (event.getX() > startThreshold && event.getX() < endThreshold) {
                    // ClickThrottle.canReset limits how often a reset can happen; when it refuses,
                    // only a log line is written.
                    if (ClickThrottle.canReset()) {
                        if (serviceName.equals("ChildSdDdzService")) {
                            ((ChildSdDdzService) service).resetGame();
                        } else if (serviceName.equals("ChildLzDdzService")) {
                            ((ChildLzDdzService) service).resetForNewRound();
                        } else if (serviceName.equals("Child_JxqpHsSdService")) {
                            ((Child_JxqpHsSdService) service).resetGame();
                        } else if (serviceName.equals("Child_WlDdzWxService")) {
                            ((Child_WlDdzWxService) service).resetGame();
                        } else if (serviceName.equals("Child_Wl_HongshiManService")) {
                            ((Child_Wl_HongshiManService) service).resetGame();
                        }
                        Log.e(logTag, "玩家点击了重置");
                    } else {
                        Log.e(logTag, "玩家点击过于频繁，无法重置");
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
        // Taps handled in states 1 and 2 end by resizing the window to currentBitmap and
        // repainting.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
