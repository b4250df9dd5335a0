/*
 * Draws a floating window that shows a logo in portrait. In landscape it shows a background panel
 * with a digit glyph for each of fourteen remaining counts, a restart image and two text labels.
 * The constructor decodes and scales the bitmaps, resets counts through setGameType, sizes the
 * window with setLayout and shows it. reduceTileCount and appendText update state and call refresh
 * so onDraw repaints. On finger-up, the panel's right fifth pauses the game service matched by
 * simple class name, and a narrow band near the left edge resets it under ClickThrottle. On the
 * logo, a double tap closes everything. toggle frees every bitmap.
 */
package com.ixtazo.mn.yhp.tileoverlay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.floating.OverlayView;
import com.ixtazo.mn.card.state.ClickThrottle;

public class TileOverlayView extends OverlayView {
    private String gameName = "";
    public final String logTag = getClassName();

    // 0：显示Logo，1：展开记牌面板，-1：位图已释放
    protected int orientation = -1;

    /**
     * Height of the scaled background; the logo and restart images are scaled against it.
     */
    protected int tileHeight;

    /**
     * Fourteen remaining counts: slot 0 starts at 4 and the others at 8, and reduceTileCount
     * decrements them.
     */
    protected int[] tileCounts;

    /**
     * Side of each square digit glyph, also used as column width and top offset when drawing
     * counts.
     */
    protected int numSize = 0;
    protected Bitmap logoBitmap = null;
    protected Bitmap backgroundBitmap = null;
    /**
     * Drawn bitmap and window size source: logo when collapsed, background when expanded, null
     * after toggle.
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap overlayBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap restartBitmap = null;
    private final int stateIdle = 0;
    private final int stateOpen = 1;
    private final int stateRestart = 2;
    /**
     * Eight glyphs indexed by count minus one, so counts 1 to 8 are drawable.
     */
    protected Bitmap[] numberBitmaps = null;
    protected boolean active = true;
    /**
     * Time of the last confirming tap for backToHome's double tap; starting at 0 makes the first
     * tap only warn.
     */
    protected long lastClickTime = 0;
    protected String leftText = "";
    protected String rightText = "";
    protected int textSize = 30;

    /**
     * loadBitmaps must run first, because setLayout reads currentBitmap's size and onDraw needs
     * tileCounts from setGameType.
     */
    public TileOverlayView(Context context) {
        super(context);
        loadBitmaps(context);
        setGameType(0);
        setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    private void loadBitmaps(Context context) {
        // 加载背景位图
        Resources res = context.getResources();
        Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.vhorbgsknew);
        // Example: screenHeight 1080 passes (int)(1080 * 0.123) = 132 to scaleBitmap.
        backgroundBitmap = scaleBitmap(temp, (int) (screenHeight * 0.123f), 1);
        // The source is recycled only if scaleBitmap returned another bitmap; otherwise the kept
        // background would be destroyed.
        if (!temp.equals(backgroundBitmap)) temp.recycle();

        tileHeight = backgroundBitmap.getHeight();
        // 按比例缩放Logo位图
        temp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(temp, tileHeight, 1);
        if (!temp.equals(logoBitmap)) temp.recycle();
        // 按比例缩放数字位图
        Bitmap numSource = BitmapFactory.decodeResource(res, R.drawable.num_sj);
        // With a 132-pixel background the strip target is (int)(132 * 0.496) = 65.
        temp = scaleBitmap(numSource, (int) (backgroundBitmap.getHeight() * 0.496f), 1);
        if (!numSource.equals(temp)) numSource.recycle();
        // One glyph is an eighth of the strip width, capped at its height so it stays square; a
        // 400 x 60 strip gives 50.
        int tmp = temp.getWidth() / 8;
        tmp = tmp > temp.getHeight() ? temp.getHeight() : tmp;
        numSize = tmp;
        Log.e("numSize","numSize="+numSize);
        splitNumberBitmaps(temp);
        // splitNumberBitmaps has already recycled the strip, so this only prevents a second
        // recycle.
        if (!temp.isRecycled()) temp.recycle();

        temp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(temp, tileHeight, 1);
        if (!temp.equals(restartBitmap)) temp.recycle();
        // Matched against service class simple names in onTouchEvent to choose the pause and reset
        // calls.
        gameName = ServiceStopper2.getContextSimpleName(context);
        currentBitmap = logoBitmap;
        orientation = 0;

        // 不同分辨率下,leftText、rightText字体大小随screenHeight动态调整
        if (screenHeight <= 720) textSize = 30;
        // Text size grows in bands with screenHeight; 1080 gives 45 here.
        if (screenHeight > 720 && screenHeight <= 1080) textSize = 45;
        if (screenHeight > 1080 && screenHeight <= 1440) textSize = 60;
        if (screenHeight > 1440) textSize = 75;
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    /**
     * Columns start at x = 2.2 * numSize and sit exactly numSize apart with no gap. With numSize
     * 50, column 0 is at 110 and column 13 at 760, all at y = 50. Slots at zero or below stay
     * blank.
     */
    private void drawTiles(Canvas canvas) {
        if (numberBitmaps == null) return;
        if (currentBitmap == null) return;
        int startX, startY;
        Paint paint = new Paint();
        startX = (int) (numSize * 2.2);
        startY = numSize;
        if (tileCounts == null) return;
        for (int i = 0; i < tileCounts.length; ++i) {
            if (tileCounts[i] > 0) {
                Bitmap bitmap = numberBitmaps[tileCounts[i] - 1];
                int interval = numSize * i;
                int tempStartX = startX + interval;
                canvas.drawBitmap(bitmap, tempStartX, startY, paint);
            }
        }
    }

    /**
     * Draws the restart image at x = background width / 23, y = 0, so 30 for a width of 700.
     * onDraw calls it only in the expanded state, while both bitmaps are present.
     */
    private void drawRestart(Canvas canvas) {
        Bitmap bitmap = restartBitmap;
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, backgroundBitmap.getWidth() / 23, 0, paint);
    }

    /**
     * Restores every slot to its starting count and clears both labels. type appears only in the
     * log, so the counts are the same for each type.
     */
    public void setGameType(int type) {
        Log.e("牌类游戏","类型:"+type);
        tileCounts = new int[14];
        for (int i = 0; i < tileCounts.length; ++i) {
            if (i == 0) {
                tileCounts[i] = 4;
            } else{
                tileCounts[i] = 8;
            }
        }
        this.appendText("", "left");
        this.appendText("", "right");
        // Appending empty text on the right keeps the old label, so it is emptied here instead.
        rightText = "";
        refresh();
    }

    /**
     * Crops eight numSize squares along the top row at x = i * numSize and then recycles the
     * strip. numSize must be set first, and the strip must be at least 8 * numSize wide.
     */
    protected void splitNumberBitmaps(Bitmap bitmap) {
        numberBitmaps = new Bitmap[8];
        for (int i = 0; i < numberBitmaps.length; ++i) {
            numberBitmaps[i] = Bitmap.createBitmap(bitmap, i * numSize, 0, numSize, numSize);
        }
        bitmap.recycle();
    }

    /**
     * Coordinates come from backgroundBitmap's size. For 700 x 132, both labels start at x 404,
     * with the left baseline at y 55 and the right at y 120. Other side values draw nothing.
     */
    public void drawLabel(Canvas canvas, String text, String side) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        p.setColor(Color.BLACK);
        p.setTypeface(font);
        p.setStyle(Style.FILL);
        p.setTextSize(textSize);
        p.setTextAlign(Align.LEFT);
        p.setTextScaleX(0.75f);
        if (side.equals("left")) {
            canvas.drawText(text, (int) (backgroundBitmap.getWidth() / 1.73), (int) (backgroundBitmap.getHeight() / 2.4), p);
        }
        if (side.equals("right")) {
            canvas.drawText(text, (int) (backgroundBitmap.getWidth() / 1.73), (int) (backgroundBitmap.getHeight() / 1.1), p);
        }
    }

    /**
     * On the left, new text is joined with "-" only when both parts are non-empty; otherwise it
     * replaces the label, so empty text clears it. On the right, empty text changes nothing and
     * other text is appended, so "A" then "B" becomes "A-B". Empty means != against the ""
     * literal.
     */
    public void appendText(String text, String side) {
        if (side.equals("left")) {
            leftText = text != "" && leftText != "" ? leftText + "-" + text : text;
        }

        if (side.equals("right")) {
            rightText = text != "" ? (rightText != "" ? rightText + "-" + text : text) : rightText;
        }

        refresh();
    }


    /**
     * Tile 14 maps to slot 0, tiles 1 and 2 map to slots 2 and 1, and tiles 3 to 13 map to 16 -
     * tile, so tile 13 goes to slot 3 and tile 3 to slot 13. Values outside 1 to 14 are only
     * logged. A slot may go below zero, where drawTiles shows nothing.
     */
    public void reduceTileCount(int tile) {
        if (tile < 1 || tile > 14) {
            Log.e(logTag, "illegal value:" + tile);
            return;
        }
        int index = 0;
        switch (tile) {
            case 1:
            case 2:
                index = 3 - tile;
                break;
            case 14:
                index = 0;
                break;
            default:
                index = 16 - tile;
                break;
        }
        tileCounts[index]--;
        refresh();
    }

    @Override
    public void toggle() {
        // Releases all bitmaps after the base toggle. The null currentBitmap then makes
        // onConfigurationChanged, onDraw and onTouchEvent skip their own handling.
        super.toggle();
        orientation = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;

        // Glyphs are separate bitmaps from splitNumberBitmaps and are each recycled.
        if (numberBitmaps != null) {
            for (int i = 0; i < numberBitmaps.length; ++i) {
                recycleBitmap(numberBitmaps[i]);
            }
            numberBitmaps = null;
        }
    }

    /**
     * Two taps within 2000 ms are needed to close. A slower tap shows the toast and records its
     * time; a quick second tap opens HomeActivity and stops this and the other services.
     */
    public void backToHome() {
        long newClickTime = System.currentTimeMillis();
        if (newClickTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = newClickTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // The new-task flag is required when starting an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            service.stopSelf();
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Returning on a null bitmap skips resizing after toggle has released everything.
        if (currentBitmap == null) return;
        // Landscape shows the panel and portrait the logo. Other values keep the current state,
        // but the window is still resized and updated.
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = 1;
                currentBitmap = backgroundBitmap;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = 0;
                currentBitmap = logoBitmap;
                break;
            default:
                break;
        }
        setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (orientation == 1) {
            drawTiles(canvas);
            drawRestart(canvas);
            drawLabel(canvas, leftText, "left");
            drawLabel(canvas, rightText, "right");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This guard must come before reading backgroundBitmap, which is null after toggle.
        if (currentBitmap == null) return super.onTouchEvent(event);
        // Hit zones are fractions of the background width. For width 700, the reset band is 35 < x
        // < 70 and the pause zone is x > 560.
        int maxX = backgroundBitmap.getWidth();
        int maxY = backgroundBitmap.getHeight();

        int minLimit_X_rst = (int) (0.05 * maxX);
        int maxLimit_X_rst = (int) (0.10 * maxX);
        int minLimit_X = (int) (0.8 * maxX);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",hideButtonWidth="+minLimit_X);
            // Only finger-up is handled here. The pause and reset zones are tested independently
            // in state 1. State 2 returns to the panel, and the logo state routes to backToHome
            // without re-layout.
            switch (orientation) {
                case 1:
                    Log.e(this.logTag, "玩家点击" + minLimit_X + "," + maxX + "，" + gameName);
                    if (event.getX() > minLimit_X) {
                        // Each cast needs service to be an instance of the class matched by
                        // gameName.
                        if (gameName.equals("Child_NbmjgNbMkService")) {
                            ((Child_NbmjgNbMkService) service).pauseOcr();
                        }
                        else if (gameName.equals("Child_LymjFhSkfkbMkService")) {
                            ((Child_LymjFhSkfkbMkService) service).stopEngine();
                        }

                        Log.e(this.logTag, "玩家点击了切换到竖屏");
                    }
                    if (event.getX() > minLimit_X_rst && event.getX() < maxLimit_X_rst) {
                        // Reset runs only when ClickThrottle.canClick() returns true; a refused
                        // tap is logged and does nothing else.
                        if (ClickThrottle.canClick()) {//避免点击过于频繁

                            if (gameName.equals("Child_NbmjgNbMkService")) {
                                ((Child_NbmjgNbMkService) service).resetAll();
                            } else if (gameName.equals("Child_LymjFhSkfkbMkService")) {
                                ((Child_LymjFhSkfkbMkService) service).resetState();
                            }
                            Log.e(this.logTag, "玩家点击了重置");
                        } else {
                            Log.e(this.logTag, "玩家点击过于频繁，无法重置");
                        }
                    }
                    // currentBitmap is unchanged, so the re-layout below keeps the panel size.
                    break;
                case 2:
                    orientation = 1;
                    currentBitmap = backgroundBitmap;
                    break;
                case 0:
                    backToHome();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
            // Resizes the window to whatever currentBitmap now is and repaints.
            setLayout(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
            refresh();
            return true;
        }

        return super.onTouchEvent(event);
    }
}
