/*
 * Floating overlay that keeps a count for each of fourteen slots and draws those counts as number
 * tiles over a landscape background strip, with a logo shown in portrait. Construction decodes and
 * scales the bitmaps, fills the counts through dealCards, sizes the window to the logo and shows
 * it. onConfigurationChanged swaps between idle (logo only) and landscape (strip plus tiles), and
 * removeCard decrements one slot and redraws. In landscape, a tap on the right fifth of the strip
 * asks the hosting service to pause, choosing the call by the service's simple class name. toggle
 * releases all bitmaps, after which the handlers stop responding.
 */
package com.ixtazo.mn.yhp.c.l.cardgamehorizontal;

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
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

public class CardTrayHorizontal extends ToggleOverlay {
    public final String logTag = getClassName();

    /**
     * State codes read by onDraw and onTouchEvent; loadBitmaps starts at 0 (idle, portrait), and
     * toggle leaves -1 once the bitmaps are released.
     */
    private final int stateIdle = 0;
    private final int stateLandscape = 1;
    private final int stateRestart = 2;
    protected int state = -1;

    /**
     * Side of one square tile, the smaller of an eighth of the number strip's width and its
     * height; drawCards uses it for tile spacing and for the vertical offset.
     */
    protected int cardSize = 0;
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    /**
     * A null value marks the bitmaps as released, and every handler that draws or resizes checks
     * it first.
     */
    protected Bitmap currentBitmap = null; // 当前界面
    protected Bitmap spareBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap restartButtonBitmap = null;
    /**
     * Eight tiles from one number strip, where tile k shows the count k+1, so counts from 1 to 8
     * are the drawable range.
     */
    protected Bitmap[] cardBitmaps = null;

    /**
     * Remaining count per slot, fourteen entries, indexed through the value-to-slot mapping in
     * removeCard.
     */
    protected int[] cardCounts;

    /**
     * Height of the scaled landscape strip, also used as the target size for the logo and the
     * restart button.
     */
    protected int landscapeHeight;

    protected boolean active = true;
    protected String label = "";
    protected String note = "";

    public CardTrayHorizontal(Context service) {
        super(service);
        // loadBitmaps has to run first because initLayoutParams reads the size of currentBitmap,
        // and dealCards fills cardCounts before the first draw.
        loadBitmaps(service);
        dealCards(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    private void loadBitmaps(Context context) {

        Resources res = context.getResources();
        Bitmap tmp;

        tmp = BitmapFactory.decodeResource(res, R.drawable.horbgs);
        // The source is recycled only when scaleBitmap returned a different object, because
        // recycling the returned bitmap would break landscapeBitmap.
        this.landscapeBitmap = scaleBitmap(tmp, (int) (this.screenHeight * 0.13f), 1);
        if (!tmp.equals(landscapeBitmap)) {
            tmp.recycle();
            Log.e(this.logTag, "tmp land recycle!");
        }
        this.landscapeHeight = this.landscapeBitmap.getHeight();

        tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        this.portraitBitmap = scaleBitmap(tmp, this.landscapeHeight, 1);
        if (!tmp.equals(portraitBitmap)) {
            tmp.recycle();
            Log.e(this.logTag, "tmp portrait recycle!");
        }

        tmp = BitmapFactory.decodeResource(res, R.drawable.num_sj);
        // The number strip is scaled to 0.484 of the strip height so the tile row fits inside the
        // background.
        Bitmap text = scaleBitmap(tmp, (int) (this.landscapeBitmap.getHeight() * 0.484f),
                1);
        if (!tmp.equals(text)) {
            tmp.recycle();
            Log.e(this.logTag, "text recycle!");
        }
        int cardWidth = text.getWidth() / 8;
        int cardHeight = text.getHeight();
        // Example: a strip of 320 by 30 gives cardWidth 40 and cardHeight 30, so cardSize is 30.
        this.cardSize = cardWidth > cardHeight ? cardHeight : cardWidth;
        // splitCards already recycles the strip, so the isRecycled check keeps it from being
        // recycled twice.
        splitCards(text);
        if (!text.isRecycled()) {
            text.recycle();
        }

        tmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        this.restartButtonBitmap = scaleBitmap(tmp, this.landscapeHeight, 1);
        if (!tmp.equals(this.restartButtonBitmap)) {
            tmp.recycle();
            Log.e(this.logTag, "tmp buttonRestart recycle!");
        }
        // The overlay opens in the idle state with the logo as the window content.
        this.currentBitmap = this.portraitBitmap;
        this.state = 0;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void drawBackground(Canvas canvas) {
        if (this.currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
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

    private void drawCards(Canvas canvas) {
        if (this.cardBitmaps == null) {
            return;
        }
        if (this.currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        // Tiles begin 1.8 tiles from the left edge; with cardSize 30, start is 54 and slot 2 is
        // drawn at x=114, y=30.
        int start = (int) (this.cardSize * 1.8);
        if (this.cardCounts == null) {
            return;
        }
        for (int i = 0; i < this.cardCounts.length; i++) {
            // Only positive counts are drawn, and a count above eight would index past
            // cardBitmaps.
            if (this.cardCounts[i] > 0) {
                canvas.drawBitmap(this.cardBitmaps[this.cardCounts[i] - 1],
                        start + this.cardSize * i, this.cardSize, paint);
            }
        }
    }

    private String serviceName = "";

    protected long lastBackPressTime = 0;

    public void exitGame() {
        long currentTime = System.currentTimeMillis();
        // A first tap only shows a toast and stores its time; a second tap within 2000 ms opens
        // the home screen and stops the services.
        if (currentTime - this.lastBackPressTime > 2000) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = currentTime;
        } else {

            // 关闭当前service
            Intent intent = new Intent();
            intent.setClass(this.service.getApplicationContext(), HomeActivity.class);
            // Starting an activity from a service context requires NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(intent);
            this.service.stopSelf();
            ServiceStopper2.stopAllServices(this.getContext());
        }
    }

    public void dealCards(int cardNumber) {

        // Slot 0 is reset to 4 and slots 1 to 13 to 8, whatever the argument is.
        this.cardCounts = new int[14];
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                this.cardCounts[i] = 4;
            } else {
                this.cardCounts[i] = 8;
            }
        }
        refresh();
    }

    protected void splitCards(Bitmap bitmap) {
        this.cardBitmaps = new Bitmap[8];
        for (int i = 0; i < this.cardBitmaps.length; i++) {
            // Tile i is the square at x = cardSize * i; cardSize is at most an eighth of the strip
            // width, so all eight fit.
            this.cardBitmaps[i] = Bitmap.createBitmap(bitmap, this.cardSize * i, 0, this.cardSize,
                    this.cardSize);
        }
        bitmap.recycle();
    }

    @Override
    public void toggle() {
        super.toggle();
        // After this, onDraw has nothing to draw and the touch and configuration handlers return
        // early, because nothing in this class reloads the bitmaps.
        this.state = -1;
        this.currentBitmap = null;
        recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;
        recycleBitmap(this.landscapeBitmap);
        this.landscapeBitmap = null;
        recycleBitmap(this.spareBitmap);
        this.spareBitmap = null;
        recycleBitmap(this.extraBitmap);
        this.extraBitmap = null;
        recycleBitmap(this.restartButtonBitmap);
        this.restartButtonBitmap = null;

        if (this.cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; i++) {
                recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }

    public void removeCard(int value) {
        // Value 14 maps to slot 0, 2 to slot 1 and 1 to slot 2, while 3 to 13 map through 16 -
        // value to slots 13 down to 3; for example, value 10 lands in slot 6.
        if (value < 1 || value > 14) {
            Log.e(this.logTag, "illegal value:" + value);
            return;
        }
        int index = 0;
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
        // A count may go negative, and such a slot is simply not drawn.
        this.cardCounts[index]--;
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The overlay ignores orientation changes after its bitmaps are released.
        if (currentBitmap == null) return;

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.state = this.stateLandscape;
                this.currentBitmap = this.landscapeBitmap;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                this.state = this.stateIdle;
                this.currentBitmap = this.portraitBitmap;
                break;
            // Other orientations leave the state and bitmap unchanged, but the window is still
            // resized to the current bitmap.
            default:
                break;
        }
        initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        // The overlay is sized to the current bitmap, so its new layout is pushed to the window
        // manager.
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    /**
     * 绘图事件
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBackground(canvas);

        // Tiles are drawn only in landscape; portrait shows the logo alone.
        if (this.state == this.stateLandscape) {
            // 绘制牌组
            drawCards(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // The pause region is measured against the landscape strip width; with width 1000, taps at
        // x above 800 count as pause taps.
        int width = this.landscapeBitmap.getWidth();
        int height = this.landscapeBitmap.getHeight();
        int hideButtonWidth = (int)(width*0.8);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()
                        + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth="+hideButtonWidth);
                // Only ACTION_UP reaches this switch, and other actions go to the superclass.
                switch (this.state) {
                    case stateIdle:
                        // In portrait a tap feeds the double-tap close logic and returns before
                        // any relayout.
                        exitGame();
                        return true;
                    case stateLandscape: {
                        Log.e(this.logTag, "玩家点击了切换到竖屏" + hideButtonWidth + "," + width +"，"+serviceName);
                        // Each supported service has its own pause method, so the simple name
                        // chosen in loadBitmaps picks both the cast and the call; a name that
                        // matches none of them pauses nothing, and the state stays landscape.
                        if (event.getX() > hideButtonWidth) {
                            // 恢复到竖屏状态
                            if (serviceName.equals("Child_SkService")) {
                                Child_SkService skscps = (Child_SkService) service;
                                skscps.pauseComponents();
                            }else if (serviceName.equals("Child_SrDdzService")) {
                                Child_SrDdzService srddscps = (Child_SrDdzService) service;
                                srddscps.pauseAll();
                            }else if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                               Child_WxBfDdzHyDdzsirService srddscps = (Child_WxBfDdzHyDdzsirService) service;
                                srddscps.pauseModules();
                            }
                            Log.e(this.logTag, "玩家点击了切换到竖屏");
                        }
                    }
                    break;

                    case stateRestart: {
                        // 恢复到横屏状态
                        this.state = this.stateLandscape;
                        this.currentBitmap = this.landscapeBitmap;
                        break;
                    }
                    default:
                        return super.onTouchEvent(event);
                }
                // Every ACTION_UP path that has not returned ends here: the window is resized to
                // the current bitmap, the layout is applied and the view is redrawn.
                this.initLayoutParams(this.currentBitmap.getWidth(),
                        this.currentBitmap.getHeight());// 重新设置菜单的宽度和高度
                this.windowManager.updateViewLayout(CardTrayHorizontal.this, this.layoutParams);// 修改布局
                refresh();
                break;

            default:
                return super.onTouchEvent(event);
        }

        return true;
    }
}
