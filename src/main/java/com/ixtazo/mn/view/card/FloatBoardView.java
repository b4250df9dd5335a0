/*
 * Shows a floating overlay window: a small logo in portrait, and in landscape a background strip
 * with one tile image per column, a restart icon and five text labels. The constructor decodes and
 * scales the bitmaps first, because the tile size, label positions and touch zones are fractions
 * of the landscape background's width and height. Callers change what is shown through initTiles,
 * removeTile and setLabel, which call refresh so the next onDraw uses the new counts or text.
 * Orientation changes and taps switch mode and resize the window. toggle recycles the held
 * bitmaps, after which drawing and touch handling fall back to the superclass.
 */
package com.ixtazo.mn.view.card;

import android.annotation.SuppressLint;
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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjfourService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * The drawing helpers allocate a new Paint on every onDraw, and this annotation silences the lint
 * warning about that.
 */
@SuppressLint("DrawAllocation")
public class FloatBoardView extends ToggleOverlay {
    public final String TAG = getClassName();

    private final int STATE_IDLE = 0;
    private final int STATE_OPEN = 1;
    private final int STATE_CLOSED = 2;

    /**
     * The value 0 means portrait, 1 landscape, and -1 is set after toggle. onTouchEvent also
     * handles 2 by switching to landscape. The code compares against literals, not the STATE
     * constants.
     */
    protected int mode = -1;
    /**
     * Side length of each square tile cut from the strip, also used as the y coordinate where
     * tiles are drawn.
     */
    protected int cellWidth = 0;
    /**
     * Height of the scaled landscape background. The portrait logo and the restart icon are scaled
     * to it.
     */
    protected int cellHeight;

    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap textBitmap = null;
    protected Bitmap restartBitmap = null;
    /**
     * Sixteen square images. A column whose count is k is drawn with tiles[k - 1].
     */
    protected Bitmap[] tiles = null;

    protected boolean ready = true;
    /**
     * Milliseconds of the last tap that showed the warning toast. Starting at 0 makes the first
     * tap always warn.
     */
    protected long lastBackPress = 0;

    protected String topLeftText = "";
    protected String topRightText = "";
    protected String bottomLeftText = "";
    protected String bottomRightText = "";
    protected String popText = "";
    /**
     * Fourteen per-column counts. A column at 0 or below is not drawn.
     */
    protected int[] tileCounts;

    /**
     * Tap actions reach the service only when this equals "Child_Dlgj_gjfourService", which keeps
     * the casts in onTouchEvent from failing.
     */
    private String serviceName = "";

    /**
     * 显示类型
     * 0竖屏
     * 1横屏
     */
    @SuppressLint("UseSparseArrays")
    public FloatBoardView(Context context) {
        // loadBitmaps must come first: initTiles and initLayoutParams read the bitmaps, and the
        // window starts at the size of the portrait logo that loadBitmaps selects.
        super(context);
        loadBitmaps(context);
        initTiles(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    /**
     * Each source image is scaled against the screen or background height. For a strip scaled to
     * 60 px high and 1200 px wide, w = 75, so cellWidth = min(75, 60) = 60 and each tile is a
     * 60x60 square.
     */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        //----------------------------------------------------------------------------------- 替换背景
        Bitmap tmpLand = BitmapFactory.decodeResource(res, R.drawable.vhorbg_gj_k);
        landscapeBitmap = scaleBitmap(tmpLand, (int) (screenHeight * 0.116f), 1); // 替换背景
        // scaleBitmap can hand back the same object. Recycling it then would destroy the result,
        // so the source is recycled only when a new bitmap came back.
        if (!tmpLand.equals(landscapeBitmap)) {
            tmpLand.recycle();
            Log.e(TAG, "tmp land recycle!");
        } // recycle the original
        cellHeight = landscapeBitmap.getHeight();
        Bitmap tmp5 = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(tmp5, cellHeight, 1);
        if (!tmp5.equals(portraitBitmap)) {
            tmp5.recycle();
            Log.e(TAG, "tmp portrait recycle!");
        }
        //-----------------------------------------------------------------------------------
        Bitmap textIn = BitmapFactory.decodeResource(res, R.drawable.num_four);
        Bitmap textOut = scaleBitmap(textIn, (int) (landscapeBitmap.getHeight() * 0.48f), 1);
        if (!textIn.equals(textOut)) {
            textIn.recycle();
            Log.e(TAG, "text recycle!");
        }
        int w = textOut.getWidth() / 16;
        int h = textOut.getHeight();
        // Taking the smaller value keeps sixteen square tiles inside both the strip's height and
        // width.
        cellWidth = (w > h ? h : w);
        splitTiles(textOut); // 切割的是扑克
        // splitTiles has already recycled the strip, so the check avoids recycling it twice.
        if (!textOut.isRecycled()) {
            textOut.recycle();
        } // recycle the original
        //-----------------------------------------------------------------------------------
        Bitmap tmp7 = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(tmp7, cellHeight, 1);
        if (!tmp7.equals(restartBitmap)) {
            tmp7.recycle();
            Log.e(TAG, "tmp buttonRestart recycle!");
        }
        // The view starts in portrait mode 0 until onConfigurationChanged reports the real
        // orientation.
        currentBitmap = portraitBitmap;
        mode = 0;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void drawBackground(Canvas c) {
        if (currentBitmap == null) return;
        Paint p = new Paint();
        c.drawBitmap(this.currentBitmap, 0f, 0f, p);
    }

    private void recycleBitmap(Bitmap b) {
        if (b == null) return;
        if (b.isRecycled()) return;
        b.recycle();
    }

    /**
     * Column i is drawn at x = i * cellWidth + offset + i, which leaves a 1 px gap between
     * columns. With cellWidth 60 and a background 1000 px wide, offset is 95, and column 3 with
     * count 16 draws tiles[15] at x = 278, y = 60.
     */
    private void drawTiles(Canvas c) {
        if (tiles == null) return;
        if (currentBitmap == null) return;
        Paint p = new Paint();
        int offset = (int) (landscapeBitmap.getWidth() * 0.095f);
        if (tileCounts == null) return;
        for (int i = 0; i < tileCounts.length; i++) {
            if (tileCounts[i] > 0) {
                c.drawBitmap(tiles[tileCounts[i] - 1], i * cellWidth + offset + i, cellWidth, p);
            }
        }
    }

    /**
     * The icon sits at 1/20 of the background width. onTouchEvent's reset zone lies between 6% and
     * 14% of the same width.
     */
    private void drawRestartButton(Canvas c) {
        Bitmap digitsBitmap;
        digitsBitmap = restartBitmap;
        Paint p = new Paint();
        c.drawBitmap(digitsBitmap, landscapeBitmap.getWidth() / 20, 0f, p);
    }

    public void handleBackPress() {
        long t = System.currentTimeMillis();
        // A tap more than 2000 ms after the last warning warns again and restarts the window. For
        // example, taps at t and t + 1500 exit, while a tap at t + 2500 only warns.
        if (t - lastBackPress > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPress = t;
        } else {
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. Afterwards
            // this service and the others known to ServiceStopper2 are stopped.
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * The num argument is only logged. Columns 0 and 12 start at 8, column 13 at 6, and all others
     * at 16, and all five labels are set to "0".
     */
    public void initTiles(int num) {
        Log.e("牌类游戏", "类型:" + num);
        // A new array is made on each call, so earlier removeTile decrements are dropped.
        tileCounts = new int[14];
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                tileCounts[i] = 8;
            } else if (i == 12) {
                tileCounts[i] = 8;
            } else if (i == 13) {
                tileCounts[i] = 6;
            } else {
                tileCounts[i] = 16;
            }
        }
        setLabel("0", "top_left");
        setLabel("0", "top_right");
        setLabel("0", "bot_left");
        setLabel("0", "bot_right");
        setLabel("0", "pop");

        refresh();
    }

    /**
     * Tile i is cut from x = i * cellWidth at the top edge. The min in loadBitmaps keeps 16 *
     * cellWidth within the strip width and cellWidth within its height. The strip is recycled
     * here, so callers must not use it afterwards.
     */
    protected void splitTiles(Bitmap textOut) { // 切割的是扑克
        tiles = new Bitmap[16];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] =
                    Bitmap.createBitmap(textOut, i * cellWidth, 0, cellWidth, cellWidth);
        }
        textOut.recycle();
    }

    /**
     * Each type picks a divisor, and the text is drawn at x = width / divisor and y = height /
     * 1.2. For a width of 1000, the x values are top_left 714, bot_left 769, top_right 826,
     * bot_right 877 and pop 934, all on one baseline. An unknown type draws nothing. The text size
     * is a fixed 30 px.
     */
    public void drawLabel(Canvas c, String info, String type) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        paint.setColor(Color.BLUE);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(0.75f);
        double wid = 0;
        double hif = 0;
        if (type.equals("top_left")) {
            wid = landscapeBitmap.getWidth();
            hif = 1.4;
            paint.setTextSize(30);
        } else if (type.equals("bot_left")) {
            wid = landscapeBitmap.getWidth();
            hif = 1.3;
            paint.setTextSize(30);
        } else if (type.equals("top_right")) {
            wid = landscapeBitmap.getWidth();
            hif = 1.21;
            paint.setTextSize(30);
        } else if (type.equals("bot_right")) {
            wid = landscapeBitmap.getWidth();
            hif = 1.14;
            paint.setTextSize(30);
        } else if (type.equals("pop")) {
            wid = landscapeBitmap.getWidth();
            hif = 1.07;
            paint.setTextSize(30);
        } else
            return;
        c.drawText(info, (int) (wid / hif), (int) (landscapeBitmap.getHeight() / 1.2), paint);
    }

    /**
     * An unknown type stores nothing but still triggers a refresh.
     */
    public void setLabel(String info, String type) {
        if (type.equals("top_left")) {
            topLeftText = info;
        } else if (type.equals("top_right")) {
            topRightText = info;
        } else if (type.equals("bot_left")) {
            bottomLeftText = info;
        } else if (type.equals("bot_right")) {
            bottomRightText = info;
        } else if (type.equals("pop")) {
            popText = info;
        }
        refresh();
    }

    /**
     * After this, currentBitmap is null, so onDraw, onTouchEvent and onConfigurationChanged skip
     * their own work. The draw helpers must not run, because they read landscapeBitmap.
     */
    @Override
    public void toggle() {
        super.toggle();
        mode = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(textBitmap);
        textBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                recycleBitmap(tiles[i]);
            }
            tiles = null;
        }
    }

    /**
     * Maps n to a column: 1 to 2, 2 to 1, 14 to 0, and 3–13 to 16 - n. For example, n = 5 gives
     * column 11. Counts have no lower limit, and a column at 0 or below drops out of drawTiles.
     */
    public void removeTile(int n) {
        if (n < 1 || n > 14) {
            Log.e(TAG, "illegal value:" + n);
            return;
        }
        int tmp;
        if (n == 1 || n == 2) {
            tmp = 3 - n;
        } else if (n == 14) {
            tmp = 0;
        } else {
            tmp = 16 - n;
        }
        tileCounts[tmp]--;
        refresh();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An undefined orientation keeps the current mode, but the window is still relaid.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mode = 0;
                currentBitmap = portraitBitmap; //portrait竖屏
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mode = 1;
                currentBitmap = landscapeBitmap; //landscape横屏
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawBackground(c);
        // Tiles, the restart icon and the labels are drawn only in landscape.
        if (mode == 1) {
            drawTiles(c);
            drawRestartButton(c);
            drawLabel(c, topLeftText, "top_left");
            drawLabel(c, topRightText, "top_right");
            drawLabel(c, bottomLeftText, "bot_left");
            drawLabel(c, bottomRightText, "bot_right");
            drawLabel(c, popText, "pop");
        }
    }

    /**
     * Only ACTION_UP is handled. Portrait taps go to the two-tap exit. Landscape zones are
     * fractions of the background width: for a width of 1000, x > 800 pauses the service and 60 <
     * x < 140 resets the game.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) return super.onTouchEvent(event);
        int maxWidth = landscapeBitmap.getWidth();
        int maxHeight = landscapeBitmap.getHeight();
        //调整位置
        int disX = (int) (maxWidth * 0.06);
        // Despite its name, disY is an x threshold.
        int disY = (int) (maxWidth * 0.14);
        int disW = (int) (maxWidth * 0.8);
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        Log.e(TAG, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + disW);
        switch (mode) {
            case 0: {
                handleBackPress();
                return true;
            }
            case 1: {
                Log.e(TAG, "玩家点击" + disW + "," + maxWidth + "，" + serviceName);
                if (event.getX() > disW) {
                    if (serviceName.equals("Child_Dlgj_gjfourService")) {
                        ((Child_Dlgj_gjfourService) service).pauseModules();
                    }
                    Log.e(TAG, "玩家点击了切换到竖屏");
                }
                //重启打牌位置X轴定位
                if (event.getX() > disX && event.getX() < disY) {
                    // ClickThrottle decides whether a reset is allowed now. Refused taps are only
                    // logged.
                    if (ClickThrottle.canReset()) {
                        if (serviceName.equals("Child_Dlgj_gjfourService")) {
                            ((Child_Dlgj_gjfourService) service).resetGame();
                        }
                        Log.e(TAG, "玩家点击了重置");
                    } else {
                        Log.e(TAG, "玩家点击过于频繁，无法重置");
                    }
                }
            }
            break;
            case 2: {
                // Mode 2 switches to landscape.
                currentBitmap = landscapeBitmap;
                mode = 1;
            }
            break;
            // This covers mode -1, which toggle sets.
            default:
                return super.onTouchEvent(event);
        }
        // Only modes 1 and 2 reach this point, so the window is resized to the current background.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
