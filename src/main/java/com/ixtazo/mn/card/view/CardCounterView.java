/*
 * Draws a floating overlay that starts as a small logo and, in landscape, switches to a counting
 * panel. The panel shows a tile sequence, a side label, a red remaining count out of 34 and a
 * restart button. Bitmaps are decoded and scaled once in loadBitmaps. The state field (0 home, 1
 * play, -1 after toggle) then decides both what onDraw paints and how a tap is handled. Text
 * arrives through updateLeftValue and setRightValue, each ending in refresh, and play-mode taps
 * call startGame or resetGame on the hosting service, chosen by comparing serviceName with each
 * service's simple class name.
 */
package com.ixtazo.mn.card.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.floating.OverlayView;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_QfErService;
import com.ixtazo.mn.yhp.service.adz.xlmj.Child_Xlmj_QfErService;
import com.ixtazo.cardscan.service.ServiceStopper2;

public class CardCounterView extends OverlayView {
    public final String className = getClassName();

    /**
     * Values held in state; the modeReset tap branch swaps in the panel bitmap and moves to
     * modePlay.
     */
    private final int modeHome = 0;
    private final int modePlay = 1;
    private final int modeReset = 2;

    /**
     * -1 marks a view whose bitmaps were released by toggle; loadBitmaps sets 0 before the view is
     * shown.
     */
    protected int state = -1;

    protected int phase = 0;

    // 显示启动logo
    protected Bitmap logoBitmap = null;
    // 显示功能面板
    protected Bitmap cardBitmap = null;
    // 当前显示的
    protected Bitmap currentBitmap = null;

    protected Bitmap spareBitmap = null;
    protected Bitmap spareBitmap2 = null;

    // 重置按钮图标
    protected Bitmap restartBitmap = null;

    /**
     * Height of the scaled panel, reused as the target for the logo and restart icon so all three
     * share one height.
     */
    protected int cardHeight;

    // 图标缓存
    protected Bitmap[] bitmapCache = null;

    protected boolean enabled = true;

    /**
     * Starts at 0, so the first exit tap after launch is always more than 2000 ms later and only
     * shows the toast.
     */
    protected long lastExitClickTime = 0;

    /**
     * loadBitmaps must run first: setCardType refreshes and setLayout reads currentBitmap, which
     * is only non-null once the logo is loaded, so the window is first sized to the logo.
     */
    public CardCounterView(Context context) {
        super(context);
        loadBitmaps(context);
        setCardType(0);
        setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }


    private void loadBitmaps(Context context) {
        Resources res = context.getResources();

        // 功能面板高度设为屏幕高度的7.7%
        Bitmap srcbmp = BitmapFactory.decodeResource(res, R.drawable.voutcard_qfer);
        cardBitmap = scaleBitmap(srcbmp, (int) (screenHeight * 0.077f), 1);
        // The source is recycled only when scaleBitmap returned a different object; recycling it
        // when the same object comes back would destroy the bitmap just stored.
        if (!srcbmp.equals(cardBitmap)) {
            srcbmp.recycle();
            srcbmp = null;
        }
        cardHeight = cardBitmap.getHeight();

        // 显示启动logo对应的位图
        srcbmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(srcbmp, cardHeight, 1);
        if (!srcbmp.equals(logoBitmap)) {
            srcbmp.recycle();
            srcbmp = null;
        }

        // 重置按钮对应的位图
        srcbmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(srcbmp, cardHeight, 1);
        if (!srcbmp.equals(restartBitmap)) {
            srcbmp.recycle();
            srcbmp = null;
        }

        // 当前显示的为启动logo
        currentBitmap = logoBitmap;

        // 状态记录，启动logo模式
        state = 0;

        // Simple name of the hosting context; onTouchEvent compares it with the two service class
        // names to decide which cast and call to make.
        serviceName = ServiceStopper2.getContextSimpleName(context);

        // 根据屏幕的大小动态设值文字的字体大小
        int textSize;
        // Buckets text size by screen height, e.g. 1080 gives 40, 1200 gives 55 and 2000 gives 70.
        if (screenHeight <= 720) {
            textSize = 25;
        } else if (screenHeight > 720 && screenHeight <= 1080) {
            textSize = 40;
        } else if (screenHeight > 1080 && screenHeight <= 1440) {
            textSize = 55;
        } else if (screenHeight > 1440) {
            textSize = 70;
        } else {
            return;
        }
        this.textSize = textSize;
    }

    /**
     * Accepts null and already-recycled bitmaps, so toggle can release every field without
     * checking which were ever set.
     */
    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        if (bmp.isRecycled()) {
            return;
        }
        bmp.recycle();
    }

    private void drawCurrentBitmap(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint curpaint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, curpaint);
    }

    private void drawRestartButton(Canvas canvas) {
        Bitmap bmp = restartBitmap;
        Paint paint = new Paint();
        // Drawn at x = panel width / 21, e.g. 28 px on a 600 px panel, which lies inside the reset
        // tap zone of 1% to 15% of the width.
        canvas.drawBitmap(bmp, cardBitmap.getWidth() / 21, 0, paint);
    }

    protected String leftText = "", rightText = "";
    protected int textSize = 30;

    /**
     * type is only logged; every call clears both labels and puts the count back to 34, starting a
     * fresh round.
     */
    public void setCardType(int type) {
        Log.e("牌类游戏", "类型:" + type);
        leftText = rightText = "";
        updateLeftValue("", "left");
        setRightValue("", "right");
        remaining = 34;
        refresh();
    }

    public void drawRedNumber(Canvas canvas, String str) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        paint.setColor(Color.RED);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // Baseline near the bottom edge (height / 1.1), 9.5% of the width in from the left.
        canvas.drawText(str, (int) (cardBitmap.getWidth() * 0.095), (int) (cardBitmap.getHeight() / 1.1), paint);
    }

    /**
     * Tiles still unaccounted for out of a fixed 34; recomputed from leftText on every
     * updateLeftValue call.
     */
    private int remaining = 34;

    public void drawLabel(Canvas canvas, String str, String postfix) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // Squeezes glyphs to 75% width so a long sequence fits across the panel.
        paint.setTextScaleX(0.75f);
        if (postfix.equals("left")) {
            canvas.drawText(str, (int) (cardBitmap.getWidth() * 0.15), (int) (cardBitmap.getHeight() / 1.7), paint);
        }
        if (postfix.equals("right")) {
            // The right label uses a fixed 18 px size whatever the screen height, placed 60 px
            // from the right edge in the upper third.
            paint.setTextSize(18);
            canvas.drawText(str, (int) (cardBitmap.getWidth() - 60), (int) (cardBitmap.getHeight() / 3), paint);
        }
    }


    public void updateLeftValue(String newText, String postfix) {
        if (postfix.equals("left")) {
            // A non-empty value is appended after a '-' separator, e.g. "3" then "5" gives "3-5";
            // passing "", as setCardType does, clears the sequence.
            leftText = newText != "" ? (leftText != "" ? leftText + "-" + newText : newText) : newText;
        }
        // 计算剩余牌数
        remaining = 34 - leftText.replace("-", "").replace("0", "").length();
        refresh();
    }

    public void setRightValue(String newRightValue, String postfix) {
        if (postfix.equals("right")) {
            this.rightText = newRightValue;
        }
        // refresh runs even when postfix is not "right" and nothing changed.
        refresh();
    }

    @Override
    public void toggle() {
        // After the parent toggle, every bitmap is recycled and nulled and state becomes -1, so
        // onDraw paints nothing and onConfigurationChanged returns early; nothing in this class
        // reloads them.
        super.toggle();

        state = -1;

        currentBitmap = null;

        recycleBitmap(logoBitmap);
        logoBitmap = null;

        recycleBitmap(cardBitmap);
        cardBitmap = null;

        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(spareBitmap2);
        spareBitmap2 = null;

        recycleBitmap(restartBitmap);
        restartBitmap = null;

        if (bitmapCache != null) {
            for (int i = 0; i < bitmapCache.length; i++) {
                recycleBitmap(bitmapCache[i]);
            }
            bitmapCache = null;
        }
    }

    public void returnToHome() {
        // 两次点击间隔超过2秒时只提示
        long curClickTime = System.currentTimeMillis();
        // A second tap within 2000 ms falls through, e.g. taps at 10000 and 11500 ms close the
        // overlay, while 10000 and 12500 ms only show the toast twice.
        if (curClickTime - lastExitClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastExitClickTime = curClickTime;
            return;
        }

        // 打开主界面
        Intent i2 = new Intent();
        i2.setClass(service.getApplicationContext(), HomeActivity.class);
        // Needed because service is not an Activity context.
        i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(i2);
        // HomeActivity is launched before the hosting service stops itself and ServiceStopper2
        // stops the others.
        service.stopSelf();
        ServiceStopper2.stopAllServices(getContext());
    }

    // 横竖屏切换
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both are null once toggle has run; without this guard the setLayout below would
        // dereference a null currentBitmap.
        if (logoBitmap == null || cardBitmap == null) {
            return;
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: // 竖屏
                // 显示启动logo
                state = modeHome;
                currentBitmap = logoBitmap;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:// 横屏
                // 显示记牌界面
                state = modePlay;
                currentBitmap = cardBitmap;
                break;

            default:
                break;
        }

        // For any other orientation currentBitmap is kept and the window is still resized to it.
        setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCurrentBitmap(canvas);
        // Panel extras are painted only in play mode, on top of the panel bitmap.
        if (state == modePlay) {
            drawRestartButton(canvas);
            drawLabel(canvas, leftText, "left");
            drawLabel(canvas, rightText, "right");
            drawRedNumber(canvas, "" + remaining);
        }

    }

    private String serviceName = "";

    // 点击监听（按区域识别开始、重置等操作，并根据图像设置view尺寸）
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }

        // Zones are measured on the panel width even while the logo shows: for a 600 px panel,
        // reset is 6 < x < 90 and start is x > 480.
        int bw = (int) cardBitmap.getWidth();

        int left = (int) (bw * 0.01);
        int right = (int) (bw * 0.15);
        int rightZoneX = (int) (bw * 0.8);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            // Down and move events are left to the parent OverlayView.
            case MotionEvent.ACTION_MOVE: {
                return super.onTouchEvent(event);
            }

            case MotionEvent.ACTION_UP: {
                switch (state) {
                    // 点击时退出并打开主界面
                    case modeHome: {
                        // Returns early, so on this path the window is neither resized nor
                        // refreshed.
                        returnToHome();
                        return true;
                    }

                    case modePlay: {
                        // Because of short-circuit order, ClickThrottle.canClick is only called
                        // for taps inside the right zone.
                        if (event.getX() > rightZoneX && ClickThrottle.canClick()) {
                            Log.e(className, "玩家点击了开始");
                            // Any hosting service other than these two makes the tap a no-op apart
                            // from the log line.
                            if (serviceName.equals("Child_Youlemj_QfErService")) {
                                Child_Youlemj_QfErService childService = (Child_Youlemj_QfErService) service;
                                childService.startGame();
                            } else if (serviceName.equals("Child_Xlmj_QfErService")) {
                                Child_Xlmj_QfErService childService = (Child_Xlmj_QfErService) service;
                                childService.startGame();
                            }

                        }
                        if (event.getX() > left && event.getX() < right && ClickThrottle.canReset()) {
                            Log.e(className, "玩家点击了重置");
                            if (serviceName.equals("Child_Youlemj_QfErService")) {
                                Child_Youlemj_QfErService childService = (Child_Youlemj_QfErService) service;
                                childService.resetGame();
                            } else if (serviceName.equals("Child_Xlmj_QfErService")) {
                                Child_Xlmj_QfErService childService = (Child_Xlmj_QfErService) service;
                                childService.resetGame();
                            }
                            Logger.writeLog("玩家重置 \n");
                        }

                    }
                    break;

                    // 切入记牌界面
                    case modeReset: {
                        currentBitmap = cardBitmap;
                        state = modePlay;
                    }
                    break;


                    default: {
                        return super.onTouchEvent(event);
                    }

                }
                // Reached from the play and reset branches; after a reset-mode switch this resizes
                // the window from the logo to the panel.
                setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
            }
            // Every up event that reaches here is redrawn and consumed.
            refresh();
            return true;
        }

        return super.onTouchEvent(event);
    }


}
