/*
 * Floating overlay that tracks remaining counts per card slot over a game and offers landscape
 * buttons for a restart and a switch to portrait. The constructor decodes and scales the
 * background, logo, digit and restart bitmaps, fills the slots, sizes the window to the current
 * background and shows it. After that, decrementCard lowers one slot and redraws, and onDraw adds
 * the count cells and the restart button on top of the background in landscape only. On finger
 * release, a portrait tap runs the two-tap exit. A landscape tap is routed by its x position to
 * the owning service's switchToPortrait or, when ClickThrottle allows, to its reset method. toggle
 * recycles all bitmaps, leaving drawing and touch handling inert.
 */
package com.ixtazo.mn.yhp.card.view;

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
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_PdkErJsService;

/**
 * 记牌器悬浮视图
 */
public class VerticalCardView extends ToggleOverlay {
    /**
     * Tag for this class's log lines, taken from the inherited getClassName.
     */
    public final String logTag = this.getClassName();

    private final int stateNone = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;

    // 0:竖屏, 1:横屏, 2:切换到横屏
    protected int orientation = -1;

    /**
     * Height of the scaled landscape background; the logo and restart bitmaps are scaled to match
     * it.
     */
    protected int unitHeight;
    /**
     * Side of each square count tile in pixels. It must be set before splitCells runs.
     */
    protected int cellSize = 0;
    // 组合图片
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    /**
     * Either portraitBitmap or landscapeBitmap, or null once toggle has run. Both onDraw and
     * onTouchEvent test it before doing anything.
     */
    protected Bitmap currentBitmap = null;

    /**
     * Neither startBitmap nor stopBitmap is loaded in this class, so both stay null; recycleBitmap
     * in toggle returns early on null.
     */
    protected Bitmap startBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;

    // 剩余张数图片(1~4)
    protected Bitmap[] cellBitmaps = null;
    // 每张牌的手牌数
    protected int[] slotIndexes;
    protected boolean enabled = true;
    // 连续点击返回按钮
    protected long lastBackTime = 0L;
    protected String leftLabel = "";
    protected String rightLabel = "";

    /**
     * Simple name of the creating context. onTouchEvent matches it against two service class names
     * before casting this.service.
     */
    private String serviceName = "";

    /**
     * loadBitmaps has to run first: setCardType triggers a redraw, and initLayoutParams needs
     * currentBitmap, which loadBitmaps assigns last.
     */
    public VerticalCardView(Context context) {
        super(context);

        this.loadBitmaps(context);
        this.setCardType(0);

        this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        this.show();
    }

    /**
     * Each decoded source is recycled only when scaleBitmap produced a new object, so a bitmap
     * that is still in use is never freed.
     */
    private void loadBitmaps(Context context) {
        Resources resources = context.getResources();

        Bitmap src_1;
        src_1 = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsd);

        // The target height is 12.8% of screenHeight, e.g. 1920 * 0.128 = 245.76, cast to 245.
        // Every other bitmap is sized from this result.
        this.landscapeBitmap = this.scaleBitmap(src_1, (int) (this.screenHeight * 0.128f), 1);

        if (!src_1.equals(this.landscapeBitmap)) {
            src_1.recycle();
        }

        this.unitHeight = this.landscapeBitmap.getHeight();

        src_1 = BitmapFactory.decodeResource(resources, R.drawable.logo_a);

        this.portraitBitmap = this.scaleBitmap(src_1, this.unitHeight, 1);

        if (!src_1.equals(this.portraitBitmap)) {
            src_1.recycle();
        }

        src_1 = BitmapFactory.decodeResource(resources, R.drawable.num_red);

        // Digit strip target is 48.4% of the background height, e.g. 245 * 0.484 = 118.58, cast to
        // 118.
        Bitmap src_2 = this.scaleBitmap(src_1, (int) (this.landscapeBitmap.getHeight() * 0.484f), 1);

        if (!src_1.equals(src_2)) {
            src_1.recycle();
        }
        // 单元格大小,正方形
        int totalWidth = src_2.getWidth() / 4;
        int boxHeight = src_2.getHeight();
        // The cell side is min(width / 4, height), e.g. a 520x118 strip gives min(130, 118) = 118,
        // so four square tiles always fit.
        this.cellSize = totalWidth > boxHeight ? boxHeight : totalWidth;

        this.splitCells(src_2);

        // splitCells has already recycled the strip, so this normally does nothing.
        if (!src_2.isRecycled()) {
            src_2.recycle();
        }

        src_1 = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);

        this.restartBitmap = this.scaleBitmap(src_1, this.unitHeight, 1);

        if (!src_1.equals(this.restartBitmap)) {
            src_1.recycle();
        }

        // Portrait is the initial state, with the logo as the background.
        this.currentBitmap = this.portraitBitmap;
        this.orientation = 0; // 默认竖屏
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void drawBackground(Canvas paramCanvas) {
        if (this.currentBitmap == null) {
            return;
        }

        Bitmap src = this.currentBitmap;
        Paint localPaint = new Paint();
        paramCanvas.drawBitmap(src, 0.0F, 0.0F, localPaint);
    }

    private void recycleBitmap(Bitmap paramBitmap) {
        if (paramBitmap == null) {
            return;
        }

        if (paramBitmap.isRecycled()) {
            return;
        }

        paramBitmap.recycle();
    }

    private void drawCards(Canvas paramCanvas) {
        if (this.cellBitmaps == null) {
            return;
        }

        if (this.currentBitmap == null) {
            return;
        }

        Paint localPaint = new Paint();
        // Columns start 2.6 cells from the left edge, e.g. cellSize 118 gives (int) 306.8 = 306,
        // so slot 1 is drawn at x = 424 and y = 118.
        int offset = (int) (this.cellSize * (2 + 0.6)); // 左边距
        if (this.slotIndexes == null) {
            return;
        }

        // A slot with value v shows cellBitmaps[v - 1]; slots at zero or below are skipped.
        for (int i = 0; i < this.slotIndexes.length; i++) {
            if (this.slotIndexes[i] > 0) {
                paramCanvas.drawBitmap(this.cellBitmaps[(this.slotIndexes[i] - 1)], offset + this.cellSize * i, this.cellSize, localPaint);
            }
        }
    }


    /**
     * Draws the restart image at the top edge, one ninth of the landscape width from the left,
     * e.g. 450 / 9 = 50.
     */
    private void drawRestartButton(Canvas paramCanvas) {
        Bitmap localBitmap = this.restartBitmap;
        Paint localPaint = new Paint();
        paramCanvas.drawBitmap(localBitmap, this.landscapeBitmap.getWidth() / 9, 0.0F, localPaint);
    }


    /**
     * The first tap, or any tap more than 2000 ms after the previous one, only shows a toast and
     * stores the time. A second tap within that window opens HomeActivity in a new task, stops the
     * hosting service and stops the services handled by ServiceStopper2.
     */
    public void handleBack() {
        //判断两次点击关闭功能
        long curTime = System.currentTimeMillis();
        if (curTime - this.lastBackTime > 2000) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = curTime;
            return;
        }

        Intent localIntent = new Intent();
        localIntent.setClass(this.service.getApplicationContext(), HomeActivity.class);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.service.startActivity(localIntent);
        this.service.stopSelf();

        ServiceStopper2.stopAllServices(this.getContext());
    }

    /**
     * paramInt is only logged. The 11 slots are always reset to 0, 1 and 3, then 4 for slots 3
     * through 10, both labels are cleared and the view is redrawn.
     */
    public void setCardType(int paramInt) {
        Log.e("牌类游戏", "类型:" + paramInt);
        this.slotIndexes = new int[11];

        for (int i = 0; i < 11; i++) {
            if (i == 0) {
                this.slotIndexes[i] = 0;
            } else if (i == 1) {
                this.slotIndexes[i] = 1;
            } else if (i == 2) {
                this.slotIndexes[i] = 3;
            } else {
                this.slotIndexes[i] = 4;
            }
        }

        this.addLabel("", "left");
        this.addLabel("", "right");
        this.refresh();
    }

    // 将横向图片分割为4等份
    protected void splitCells(Bitmap paramBitmap) {
        // Tile i is cut at x = cellSize * i from the top of the strip, then the strip is recycled,
        // so callers must not use it afterward.
        this.cellBitmaps = new Bitmap[4];

        for (int i = 0; i < this.cellBitmaps.length; i++) {
            this.cellBitmaps[i] = Bitmap.createBitmap(paramBitmap, this.cellSize * i, 0, this.cellSize, this.cellSize);
        }

        paramBitmap.recycle();
    }

    /**
     * When both the new piece and the current label are non-empty, the piece is appended after
     * "|"; otherwise it replaces the label, so "" clears it. A side other than "left" or "right"
     * only redraws.
     */
    public void addLabel(String paramString1, String paramString2) {
        if (paramString2.equals("left")) {
            if (paramString1 != "" && this.leftLabel != "") {
                this.leftLabel += "|" + paramString1;
            } else {
                this.leftLabel = paramString1;
            }
        }

        if (paramString2.equals("right")) {
            if (paramString1 != "" && this.rightLabel != "") {
                this.rightLabel += "|" + paramString1;
            } else {
                this.rightLabel = paramString1;
            }
        }

        this.refresh();
    }

    @Override
    public void toggle() {
        // Once the parent toggle has run, every bitmap is freed and nulled, so later draws and
        // touches see a null currentBitmap and stop early.
        super.toggle();
        this.orientation = -1;
        this.currentBitmap = null;
        this.recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;
        this.recycleBitmap(this.landscapeBitmap);
        this.landscapeBitmap = null;
        this.recycleBitmap(this.startBitmap);
        this.startBitmap = null;
        this.recycleBitmap(this.stopBitmap);
        this.stopBitmap = null;
        this.recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;

        if (this.cellBitmaps != null) {
            for (int i = 0; i < this.cellBitmaps.length; i++) {
                this.recycleBitmap(this.cellBitmaps[i]);
            }

            this.cellBitmaps = null;
        }
    }

    /**
     * 扣除对应点数的剩余张数
     *
     * @param paramInt 发生点数 [1~14]
     */
    public void decrementCard(int paramInt) {
        // Valid values are 1 to 14. 14 maps to slot 0, 1 and 2 map to slots 2 and 1, and 3 to 13
        // map to slot 16 - value, e.g. 7 to slot 9.
        if (paramInt < 1) {
            Log.e(this.logTag, "illegal value:" + paramInt);
            return;
        }

        if (paramInt > 14) {
            Log.e(this.logTag, "illegal value:" + paramInt);
            return;
        }

        int i;
        if (paramInt == 14) {
            i = 0;
        } else if (paramInt < 3) {
            i = 3 - paramInt;
        } else {
            i = 16 - paramInt;
        }

        // 3, 4 and 5 give slots 13, 12 and 11, outside the array, so they are logged and dropped.
        if (i >= this.slotIndexes.length) {
            Log.e(this.logTag, "illegal value:" + paramInt);
            return;
        }

        // No lower bound is enforced; a negative count just hides that column in drawCards.
        this.slotIndexes[i] -= 1;
        this.refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration paramConfiguration) {
        try {
            super.onConfigurationChanged(paramConfiguration);

            // Orientations other than landscape and portrait leave the state unchanged, but the
            // window is still resized below.
            switch (paramConfiguration.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    this.orientation = 1;
                    this.currentBitmap = this.landscapeBitmap;
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    this.orientation = 0;
                    this.currentBitmap = this.portraitBitmap;
                    break;
            }

            this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
            this.windowManager.updateViewLayout(this, this.layoutParams);
        } catch (Exception localThrowable) {
            // Exceptions such as the null currentBitmap after toggle are printed rather than
            // rethrown, so a rotation cannot crash the overlay.
            System.out.println("sdview err:" + localThrowable);
        }
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        this.drawBackground(paramCanvas);

        // The cells and the restart button belong to the landscape background only.
        if (orientation == 1 && currentBitmap != null) { //若横屏则显示牌
            this.drawCards(paramCanvas);
            this.drawRestartButton(paramCanvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(paramMotionEvent);
        }

        // The hit zones are fractions of the landscape width: the restart zone lies strictly
        // between 6% and 20%, and the switch zone lies beyond 80%. For example, a width of 450
        // gives 27 < x < 90 for restart and x > 360 for switch.
        int bmpWidth = this.landscapeBitmap.getWidth();
        int bmpHeight = this.landscapeBitmap.getHeight();
        int reStartLeftX = (int) ((double) bmpWidth * (0.06));
        int reStartRightX = (int) ((double) bmpWidth * (0.2));
        int xa = (int) (bmpWidth * (0.8));

        // Only the release of a touch is acted on; other actions go to the parent.
        if (paramMotionEvent.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(paramMotionEvent);
        }

        Log.e(this.logTag, "onTouchEventX:" + paramMotionEvent.getX() + ",Y:" + paramMotionEvent.getY() + ",RawX:" + paramMotionEvent.getRawX() + ",RawY:" + paramMotionEvent.getRawY());

        switch (this.orientation) {
            // In portrait any tap counts toward the two-tap exit and returns at once, without
            // relayout.
            case 0:
                this.handleBack();
                return true;

            case 1:
                if( paramMotionEvent.getX() > xa){
                    Log.e(this.logTag, "玩家点击了切换到竖屏"+xa+","+bmpWidth+"，"+serviceName );

                    // The cast is chosen by the recorded service name; an unknown name leads to no
                    // call.
                    if (serviceName.equals("ChildPdkErService")) {
                        ((ChildPdkErService)this.service).switchToPortrait();
                    }else if(serviceName.equals("Child_Jj_PdkErJsService")){
                        ((Child_Jj_PdkErJsService)this.service).switchToPortrait();
                    }
                }

                // Both zones are tested independently, but they do not overlap, so at most one
                // action runs per tap.
                if( paramMotionEvent.getX() > reStartLeftX && paramMotionEvent.getX() < reStartRightX ){ // 重新开始按钮区域
                    // ClickThrottle.canReset gates the reset. The two services expose different
                    // method names, resetGameState and resetGame.
                    if (ClickThrottle.canReset()){
                        if (serviceName.equals("ChildPdkErService")) {
                            ((ChildPdkErService) this.service).resetGameState();
                        }else if(serviceName.equals("Child_Jj_PdkErJsService")){
                            ((Child_Jj_PdkErJsService) this.service).resetGame();
                        }
                    }
                }

                break;

            // State 2 takes the landscape background and becomes state 1.
            case 2:
                this.currentBitmap = this.landscapeBitmap;
                this.orientation = 1;
                break;

            default:
                return super.onTouchEvent(paramMotionEvent);
        }

        // Every handled landscape tap resizes the window to currentBitmap and redraws, even when
        // it hit neither button.
        this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);
        this.refresh();

        return true;
    }

}
