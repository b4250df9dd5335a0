/*
 * Shows a floating card counter that starts as a small logo and, once the device is in landscape,
 * draws the remaining count of each of 14 card kinds as digit tiles over a background, with a
 * restart button. The constructor loads and scales all bitmaps, fills the counts and shows the
 * view. removeCard lowers one count and refreshes, and onDraw reads cardCounts to pick the tiles.
 * Lifting a finger either exits after a second tap within two seconds, or pauses or restarts the
 * service that started the overlay, chosen by that service's simple class name. After toggle
 * recycles the bitmaps, null checks turn drawing, touches and rotation into no-ops or pass them to
 * the parent.
 */
package com.ixtazo.mn.yhp.cardcounter.classic;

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
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_QqHlddzYlService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzSirService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/*
 * Classic面板代码 显示牌的剩余数量
 */
public class CardCounterView extends ToggleOverlay {
    // 状态常量
    private final int stateNone = 0; // 当前用不到了
    /**
     * orientation does not use these constants: it holds -1 after toggle, 0 for the logo, 1 for
     * the landscape counter and 2, which a tap turns into 1. statePortrait is only the mode
     * argument given to scaleBitmap.
     */
    private final int statePortrait = 1;
    private final int stateLandcape = 2;
    public final String tag = getClassName();

    /**
     * Holds 14 kinds: the joker slot starts at 4 and every other slot at 8. A value n from 1 to 8
     * is drawn with tile n-1, and a value of zero or less draws nothing.
     */
    protected int[] cardCounts; // 记牌数组，每个位置存该种牌的剩余张数，对应cardBitmaps中的第(张数-1)张图片
    protected int orientation; // 横竖屏状态量
    /**
     * Side of one square digit tile. It is also the column pitch and the top offset used in
     * drawCards.
     */
    protected int cellWidth; // 图片的格子宽度
    /**
     * Landscape background height after scaling; the logo and the restart button are scaled with
     * it as their target size.
     */
    protected int baseHeight; // 基础高度，固定为横屏背景的高度

    protected Bitmap portraitBitmap; // 竖屏界面
    protected Bitmap landcapeBitmap; // 横屏记牌界面
    protected Bitmap currentBitmap; // 当前界面

    protected Bitmap spareBitmap; // 未使用
    protected Bitmap textBitmap; // 未使用
    protected Bitmap restartButtonBitmap; // 重开按钮
    protected Bitmap[] cardBitmaps; // 剩余张数的数字图片
    protected boolean enabled; // 是否悬浮显示
    /**
     * Starts at 0, so the first exitToHome call always only shows the prompt.
     */
    protected long lastClickTime; // 上一次点击的时间
    protected String labelText; // 显示的值
    protected String statusText; // 信息

    /*
     * 启动记牌器的服务类名，用于确定调用哪个斗地主服务
     */
    private String serviceName;

    /**
     * 初始化视图
     */
    public CardCounterView(Context context) {
        super(context);
        orientation = -1;
        cellWidth = 0;
        portraitBitmap = null;
        landcapeBitmap = null;
        currentBitmap = null;
        spareBitmap = null;
        textBitmap = null;
        restartButtonBitmap = null;
        cardBitmaps = null;
        enabled = true;
        lastClickTime = 0;
        labelText = "";
        statusText = "";
        serviceName = "";

        /*
         * 加载图片
         */
        loadBitmaps(context);
        resetCounts(0); // 设置为起始值
        // currentBitmap is the portrait logo at this point, so the overlay window first opens at
        // the logo's size; loadBitmaps must run before this line.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());

        show(); // 显示
    }

    /**
     * 加载图片-读取图片资源
     *
     * @param context 上下文
     */
    private void loadBitmaps(Context context) {
        Resources resources = context.getResources();

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsd); // 横屏背景
        // The target size is 12.8% of the screen height, so a height of 1080 gives (int)138.24 =
        // 138.
        landcapeBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.128f), statePortrait);
        // 缩放生成了新图时回收原图
        if (!bitmap.equals(landcapeBitmap)) {
            bitmap.recycle();
            Log.e(tag, "tmp land recycle!");
        }
        baseHeight = landcapeBitmap.getHeight();

        Bitmap bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.logo_a); // 竖屏logo
        portraitBitmap = scaleBitmap(bitmap2, baseHeight, statePortrait);
        // 缩放生成了新图时回收原图
        if (!bitmap2.equals(portraitBitmap)) {
            bitmap2.recycle();
            Log.e(tag, "tmp portrait recycle!");
        }

        Bitmap bitmap3 = BitmapFactory.decodeResource(resources, R.drawable.num_sj); // 数字图片
        // The digit strip is scaled to 48.4% of the landscape height, so 138 gives (int)66.79 =
        // 66.
        Bitmap bitmap32 = scaleBitmap(bitmap3, (int) (landcapeBitmap.getHeight() * 0.484f), statePortrait);
        if (!bitmap3.equals(bitmap32)) {
            bitmap3.recycle();
            Log.e(tag, "text recycle!");
        }
        // The strip holds 8 tiles side by side. Taking the smaller of one eighth of the width and
        // the height keeps each tile square and inside the strip: a 560x66 strip gives min(70, 66)
        // = 66.
        int fixX = bitmap32.getWidth() / 8; // 计算每个格子的宽度
        int fixY = bitmap32.getHeight(); // 图片的高度
        // 格子取宽高中较小的一个
        cellWidth = fixX > fixY ? fixY : fixX;
        // 把整张图片切分到数组中
        splitCards(bitmap32);
        // splitCards has already recycled the strip, so this check prevents a second recycle.
        if (!bitmap32.isRecycled()) {
            bitmap32.recycle();
        }

        Bitmap bitmap5 = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121); // 重开按钮
        restartButtonBitmap = scaleBitmap(bitmap5, baseHeight, statePortrait);
        // 缩放生成了新图时回收原图
        if (!bitmap5.equals(restartButtonBitmap)) {
            bitmap5.recycle();
            Log.e(tag, "tmp buttonRestart recycle!");
        }
        // The view starts in the logo state whatever the real orientation is, until
        // onConfigurationChanged reports landscape.
        currentBitmap = portraitBitmap;
        orientation = 0; // 竖屏
        // In onTouchEvent this name decides which service class the service is cast to for pause
        // and restart.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 绘制背景(竖屏横屏替换)
     */
    private void drawBackground(Canvas canvas) {
        // Null after toggle, so nothing is drawn then.
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * Skips null and already recycled bitmaps, so toggle can pass any field, set or not.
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
     * 绘制记牌视图的牌值
     * 读取cardCounts记牌数组里面的值，显示对应的数字图片
     */
    private void drawCards(Canvas canvas) {
        if (cardBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        // Digits start 2.7 cells from the left and one cell down. With cellWidth 66, startX is
        // (int)178.2 = 178 and kind i is drawn at x 178 + 66*i.
        int startX = (int) (cellWidth * 2.7); // 横向起始坐标
        int startY = cellWidth; // 纵向起始坐标
        if (cardCounts == null) {
            return;
        }
        for (int i = 0; i < cardCounts.length; i++) {
            if (cardCounts[i] > 0) // 大于0才绘制
            {
                // A count n selects tile n-1, so only counts from 1 to 8 index the 8 tiles; for
                // example 8 remaining draws cardBitmaps[7].
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], startX + i * cellWidth, startY, paint);
            }
        }
    }

    /**
     * 绘制重开按钮
     */
    private void drawRestartButton(Canvas canvas) {
        Bitmap bitmap = restartButtonBitmap;
        Paint paint = new Paint();
        // The button is drawn one ninth of the landscape width from the left, x 111 for a
        // 1000-pixel panel. onTouchEvent takes taps between 6% and 14% of that width as restart.
        canvas.drawBitmap(bitmap, landcapeBitmap.getWidth() / 9, 0, paint);
    }

    /**
     * 退出记牌器
     */
    public void exitToHome() {
        // Needs two taps within two seconds: taps 1500 ms apart exit, while taps 2500 ms apart
        // only show the prompt again and restart the timing.
        long nowClickTime = System.currentTimeMillis();
        if (nowClickTime - lastClickTime > 2000) { // 距上次点击超过2秒时只提示，不退出
            Toast.makeText(service, "\u518d\u6b21\u70b9\u51fb\u5173\u95ed\u8bb0\u724c\u5668\uff01", Toast.LENGTH_SHORT).show();
            lastClickTime = nowClickTime;
            return;
        }
        // 跳转到主页
        Intent intent = new Intent();
        intent.setClass(service.getApplicationContext(), HomeActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        service.stopSelf();
        ServiceStopper2.stopAllServices(getContext());
    }

    /**
     * 设置记牌初始值
     */
    public void resetCounts(int cardCounts6) {
        // A new array replaces the old one on every call, so all earlier removals are dropped.
        cardCounts = new int[14];
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                cardCounts[i] = 4; // 大小王共4张
            } else {
                cardCounts[i] = 8; // 其余每种8张
            }
        }
        refresh(); // 刷新视图
    }

    /**
     * 按格子宽度把整张数字图片切分成8张
     */
    protected void splitCards(Bitmap bitmap) {
        // Tile i is cut at x = i*cellWidth from the top edge; with cellWidth 66 the tiles start at
        // 0, 66, ..., 462.
        cardBitmaps = new Bitmap[8];
        for (int i = 0; i < cardBitmaps.length; i++) {
            cardBitmaps[i] = Bitmap.createBitmap(bitmap, i * cellWidth, 0, cellWidth, cellWidth);
        }
        // The source strip is recycled here, so callers must not use it after this call.
        bitmap.recycle();
    }

    /**
     * 回收界面所用的图片
     */
    @Override
    public void toggle() {
        // Besides the parent's toggle, every bitmap is recycled and nulled and orientation becomes
        // -1. Only the constructor calls loadBitmaps, so after this onDraw, onTouchEvent and
        // onConfigurationChanged take their null or default paths.
        super.toggle();
        orientation = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landcapeBitmap);
        landcapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(textBitmap);
        textBitmap = null;
        recycleBitmap(restartButtonBitmap);
        restartButtonBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    /**
     * 移除某张牌(根据牌值1~14)，并刷新视图
     * 14放到cardCounts[0]，1和2分别放到cardCounts[2]和cardCounts[1]，其余放到cardCounts[16-牌值]
     */
    public void removeCard(int cardIndex) {
        if (cardIndex < 1 || cardIndex > 14) {
            Log.e(tag, "illegal value:" + cardIndex);
            return;
        }
        int arrayIndex = 0;
        // For example, value 5 goes to slot 11, which is drawn at startX + 11*cellWidth. Value 14
        // goes to the joker slot, which is drawn leftmost.
        switch (cardIndex) {
            case 14:
                arrayIndex = 0;
                break;
            case 1:
            case 2:
                arrayIndex = 3 - cardIndex;
                break;
            default:
                arrayIndex = 16 - cardIndex;
        }
        // When a count reaches 0 it stops being drawn, because drawCards skips values that are not
        // above 0.
        cardCounts[arrayIndex]--;
        refresh();
    }

    /**
     * 竖屏/横屏切换重新加载界面
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // currentBitmap is null after toggle, so rotation then does nothing.
        if (currentBitmap == null) return;
        // Orientation values other than portrait and landscape keep the current state, but the
        // window is still laid out again below.
        switch (newConfig.orientation) {
            // 竖屏
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = 0; // 竖屏
                currentBitmap = portraitBitmap;
                break;
            // 横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = 1; // 横屏
                currentBitmap = landcapeBitmap;
                break;
        }
        // 更新显示位置
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        // The logo and the landscape panel differ in size, so the window is resized to the new
        // bitmap.
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 绘制牌值到屏幕
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (orientation == 1) { // 横屏状态下，绘制记牌界面
            drawCards(canvas);
            drawRestartButton(canvas); // 绘制重开按钮
        }
    }

    /**
     * Touch事件监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Null after toggle; touches then go to the parent.
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // All hit zones are fractions of the landscape width. For a width of 1000, restart takes x
        // strictly between 60 and 140 and pause takes x above 800, so the two zones never overlap.
        int landcapeWidth = landcapeBitmap.getWidth(); // 横界面图片宽
        landcapeBitmap.getHeight();
        // 重开按钮的横向区域
        int buttonMinSize = (int) (landcapeWidth * 0.06);
        int buttonMaxSize = (int) (landcapeWidth * 0.14);

        int hideButtonWidth = (int) (landcapeWidth * 0.8);
        // Only ACTION_UP is handled, so each tap triggers one action; down and move events go to
        // the parent.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Log.e(tag,
                "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
                        + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);
        // 根据当前屏幕显示处理点击事件
        switch (orientation) {
            // 竖屏状态（回到主页并关闭记牌器）
            case 0:
                // In the logo state any tap goes to exitToHome, which exits only on a second tap
                // within two seconds.
                exitToHome();
                return true;
            // 横屏状态
            case 1:
                // 点击右侧区域
                if (event.getX() > hideButtonWidth) {
                    // service is cast to the class named by serviceName; any other name does
                    // nothing.
                    if (serviceName.equals("Child_Wl_DdzSirService")) {
                        Child_Wl_DdzSirService sir = (Child_Wl_DdzSirService) service;
                        sir.pauseModules();
                    } else if (serviceName.equals("Child_WxDdzYlService")) {
                        Child_WxDdzYlService yl = (Child_WxDdzYlService) service;
                        yl.pauseModules();
                    } else if (serviceName.equals("Child_QqHlddzYlService")) {
                        Child_QqHlddzYlService yl = (Child_QqHlddzYlService) service;
                        yl.pauseModules();
                    }
                }
                // 横屏点击重开按钮
                if (event.getX() > buttonMinSize && event.getX() < buttonMaxSize
                        && ClickThrottle.canReset()) {
                    if (serviceName.equals("Child_Wl_DdzSirService")) {
                        Child_Wl_DdzSirService sir = (Child_Wl_DdzSirService) service;
                        sir.resetGame();
                    } else if (serviceName.equals("Child_WxDdzYlService")) {
                        Child_WxDdzYlService yl = (Child_WxDdzYlService) service;
                        yl.resetGame();
                    } else if (serviceName.equals("Child_QqHlddzYlService")) {
                        Child_QqHlddzYlService yl = (Child_QqHlddzYlService) service;
                        yl.resetGame();
                    }
                    Log.e(tag, "\u73a9\u5bb6\u91cd\u7f6e" + hideButtonWidth + "," + landcapeWidth + "\uff0c" + serviceName);
                }
                break;
            case 2:
                currentBitmap = landcapeBitmap;
                orientation = 1;
                break;
            // 未知状态
            default:
                return super.onTouchEvent(event);
        }
        // Both landscape cases reach this point: the window is resized to the current bitmap and
        // redrawn.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh(); // 刷新显示视图
        return true;
    }
}
