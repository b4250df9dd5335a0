/*
 * Floating overlay showing how many cards of each of 14 ranks remain, drawn as digit tiles over a
 * landscape background. reset fills the counts, markPlayed lowers one rank, and onDraw picks a
 * tile for each rank from its count. In portrait the window shows only the logo, and a double tap
 * closes everything. In landscape, touch zones either pause the hosting service's modules or, when
 * ClickThrottle allows, reset its game. The constructor builds the bitmaps, counts and layout,
 * then shows the window in MODE_CLOSE.
 */
package com.ixtazo.mn.yhp.card.window;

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
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_wfbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_wfService;

public class CardHandWindow extends ToggleOverlay {

    /**
     * 打印输出时的标记
     */
    public final String logTag = getClassName();

    private final int MODE_CLOSE = 0;

    private final int MODE_FLIP = 1;

    private final int MODE_RESET = 2;

    protected int mode = -1;

    /**
     * Height of the scaled landscape background, used as the target size for the logo and the
     * restart button.
     */
    protected int bitmapHeight;

    protected Bitmap portraitBitmap = null;

    protected Bitmap landscapeBitmap = null;

    protected Bitmap currentBitmap = null;

    protected Bitmap spareBitmap = null;

    protected Bitmap extraBitmap = null;

    protected Bitmap restartBitmap = null;

    protected Bitmap[] cardBitmaps = null;

    /**
     * Side of each square digit tile: the smaller of one sixteenth of the scaled strip's width and
     * the strip's height.
     */
    protected int cellSize = 0;

    protected boolean enabled = true;

    protected long lastClickTime = 0;

    protected String text = "";

    protected String pendingText = "";

    /**
     * Remaining cards per rank, 14 entries indexed as markPlayed maps values. A count n draws tile
     * n-1, so drawable counts are 1 to 16.
     */
    protected int[] cardCounts;

    private String serviceName = "";

    /**
     * loadBitmaps must run first because it sets currentBitmap, which initLayoutParams reads;
     * reset then fills the counts before the window is shown.
     */
    public CardHandWindow(Context service) {
        super(service);
        loadBitmaps(service);
        reset(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * The background target is 11.6% of screenHeight. The logo and restart button are scaled to
     * its height and the digit strip to 48.6% of it, and each source is recycled only when
     * scaleBitmap returned a different bitmap.
     */
    private void loadBitmaps(Context service) {
        Resources res = service.getResources();
        Bitmap newBitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
        //横屏背景图片
        landscapeBitmap = scaleBitmap(newBitmap, (int) (screenHeight * 0.116f), 1);
        if (!newBitmap.equals(landscapeBitmap)) {
            newBitmap.recycle();
            Log.e(logTag, "tmp land recycle!");
        }
        bitmapHeight = landscapeBitmap.getHeight();

        Bitmap tmpPortrait = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        this.portraitBitmap = scaleBitmap(tmpPortrait, bitmapHeight, 1);
        if (!tmpPortrait.equals(portraitBitmap)) {
            tmpPortrait.recycle();
            Log.e(logTag, "tmp portrait recycle!");
        }

        Bitmap mutableBitmap = BitmapFactory.decodeResource(res, R.drawable.num_four);
        Bitmap extra = scaleBitmap(mutableBitmap, (int) (landscapeBitmap.getHeight() * 0.486f), 1);
        if (!mutableBitmap.equals(extra)) {
            mutableBitmap.recycle();
            Log.e(logTag, "text recycle!");
        }
        // For a strip 320 wide and 30 high, width is 20, so cellSize is 20 and all 16 tiles fit
        // across.
        int width = extra.getWidth() / 16;
        int height = extra.getHeight();
        cellSize = width > height ? height : width;
        splitCardBitmaps(extra);
        // splitCardBitmaps already recycles the strip, so this check avoids a second recycle.
        if (!extra.isRecycled()) {
            extra.recycle();
        }

        Bitmap tmpButtonRestart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(tmpButtonRestart, bitmapHeight, 1);
        if (!tmpButtonRestart.equals(restartBitmap)) {
            tmpButtonRestart.recycle();
            Log.e(logTag, "tmp buttonRestart recycle!");
        }
        currentBitmap = this.portraitBitmap;
        mode = MODE_CLOSE;
        //顺手记录使用的是哪一个游戏
        serviceName = ServiceStopper2.getContextSimpleName(service);
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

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
     * 根据每一项手牌的数量绘制自己的记牌画面，从左到右依次绘制
     *
     * @param canvas
     */
    private void drawCards(Canvas canvas) {
        // Ranks are drawn left to right starting 2.6 cells in, one cell apart and one cell down.
        // With cellSize 20, rank 3 lands at x 112, y 20. Counts of 0 or less draw nothing.
        if (cardBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        int offset = (int) (cellSize * 2.6);
        if (cardCounts == null) {
            return;
        }
        for (int i = 0; i < cardCounts.length; i++) {
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], offset + cellSize * i, cellSize, paint);
            }
        }
    }

    private void drawRestartButton(Canvas canvas) {
        Bitmap restart = this.restartBitmap;
        Paint paint = new Paint();
        // The icon's left edge at one eleventh of the background width falls inside the 6% to 14%
        // band that onTouchEvent treats as restart.
        canvas.drawBitmap(restart, landscapeBitmap.getWidth() / 11, 0, paint);
    }

    /**
     * Same two-tap rule as the counter window, within 2000 ms, but the second tap also asks
     * ServiceStopper2 to stop all services.
     */
    public void handleCloseRequest() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
        } else {
            Intent main = new Intent();
            main.setClass(service.getApplicationContext(), HomeActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(main);
            service.stopSelf();
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * cardType is only logged. Each call replaces the array: rank 0 starts at 8, rank 13 at 5 and
     * the other twelve at 16, 205 cards in all.
     */
    public void reset(int cardType) {
        Log.e("牌类游戏", "类型:" + cardType);
        cardCounts = new int[14];
        for (int index = 0; index < 14; index++) {
            if (index == 0) {
                cardCounts[index] = 8;
            } else if (index == 13) {
                cardCounts[index] = 5;
            } else {
                cardCounts[index] = 16;
            }
        }
        refresh();
    }

    /**
     * Cuts cellSize squares from the top row of the strip, left to right, then recycles the strip,
     * so the caller must not use it afterwards.
     */
    protected void splitCardBitmaps(Bitmap bitmap) {
        cardBitmaps = new Bitmap[16];
        for (int index = 0; index < cardBitmaps.length; index++) {
            cardBitmaps[index] = Bitmap.createBitmap(bitmap, cellSize * index, 0, cellSize, cellSize);
        }
        bitmap.recycle();
    }

    /**
     * Drops all bitmaps and sets mode to -1 but keeps cardCounts. With currentBitmap null,
     * drawing, touch and configuration handling fall back to defaults.
     */
    @Override
    public void toggle() {
        super.toggle();
        this.mode = -1;
        this.currentBitmap = null;
        this.recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;
        this.recycleBitmap(this.landscapeBitmap);
        this.landscapeBitmap = null;
        this.recycleBitmap(this.spareBitmap);
        this.spareBitmap = null;
        this.recycleBitmap(this.extraBitmap);
        this.extraBitmap = null;
        this.recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;
        if (this.cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; i++) {
                this.recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }

    /**
     * Values outside 1 to 14 are only logged. 1 and 2 map to ranks 2 and 1, 14 to rank 0, and 3 to
     * 13 to ranks 13 down to 3, so 3 lowers rank 13 and 13 lowers rank 3. Counts have no lower
     * limit, and drawCards skips any rank at 0 or below.
     */
    public void markPlayed(int cardValue) {
        if (cardValue < 1 || cardValue > 14) {
            Log.e(logTag, "illegal value:" + cardValue);
        } else {
            int index = 0;
            switch (cardValue) {
                case 1:
                case 2:
                    index = 3 - cardValue;
                    break;
                case 14:
                    index = 0;
                    break;
                default:
                    index = 16 - cardValue;
                    break;
            }
            cardCounts[index] -= 1;
            refresh();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) return;
        // Portrait switches to the logo in MODE_CLOSE and landscape to the background in
        // MODE_FLIP. The window is resized to the chosen bitmap either way.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                mode = MODE_CLOSE;
                currentBitmap = portraitBitmap;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                mode = MODE_FLIP;
                currentBitmap = landscapeBitmap;
                break;
            }
            default:
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(CardHandWindow.this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (mode == MODE_FLIP) {
            drawCards(canvas);
            drawRestartButton(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int imageWidth = landscapeBitmap.getWidth();
        int imageHeight = landscapeBitmap.getHeight();
        //按钮的响应区域按图片宽度的比例计算
        int restartLeftX = (int) ((double) imageWidth * 0.06);
        int restartRightX = (int) ((double) imageWidth * 0.14);
        int hideButtonWidth = (int) ((double) imageWidth * 0.80);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()//
                        + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);
                switch (mode) {
                    //竖屏状态下点击关闭记牌器
                    case MODE_CLOSE: {
                        handleCloseRequest();
                        return true;
                    }
                    case MODE_FLIP: {
                        Log.e(logTag, "玩家点击" + hideButtonWidth + "," + imageWidth + "，" + serviceName);
                        // The hosting service is cast only when serviceName matches its simple
                        // name, and other hosts get no call.
                        if (event.getX() > hideButtonWidth) {
                            if (serviceName.equals("Child_Dlbh_wfbhService")){
                                ((Child_Dlbh_wfbhService) service).pauseModules();
                            }else if (serviceName.equals("Child_WlBh_wfService")){
                                ((Child_WlBh_wfService) service).pauseModules();
                            }
                            Log.e(logTag, "玩家点击了切换到竖屏");
                        }
                        if (event.getX() > restartLeftX && event.getX() < restartRightX) {
                            // ClickThrottle.canReset gates the reset; a tap it refuses is only
                            // logged.
                            if (ClickThrottle.canReset()) {
                                if (serviceName.equals("Child_Dlbh_wfbhService")){
                                    ((Child_Dlbh_wfbhService) service).resetGame();
                                }else if (serviceName.equals("Child_WlBh_wfService")){
                                    ((Child_WlBh_wfService) service).resetGame();
                                }
                                Log.e(logTag, "玩家点击了重置");
                            } else {
                                Log.e(logTag, "玩家点击过于频繁，无法重置");
                            }
                        }
                    }
                    break;
                    case MODE_RESET: {
                        currentBitmap = landscapeBitmap;
                        mode = MODE_FLIP;
                        break;
                    }
                    default:
                        return super.onTouchEvent(event);
                }
                // All handled branches except MODE_CLOSE resize to currentBitmap, update the
                // window and redraw.
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(CardHandWindow.this, layoutParams);
                refresh();
                return true;
            default:
                break;
        }
        // Events other than ACTION_UP go to the superclass.
        return super.onTouchEvent(event);
    }

}
