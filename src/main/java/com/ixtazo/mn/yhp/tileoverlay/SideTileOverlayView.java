/*
 * Draws a floating panel of remaining per-slot counts over other apps. In portrait it shows only a
 * logo; in landscape it shows a background strip with one digit glyph for each of fourteen slots
 * and two text labels. The constructor decodes and scales every bitmap, resets the counts, sizes
 * the window and shows it. reduceTileCount and appendText change state and call refresh so onDraw
 * repaints. Finger-up on the logo asks for a double tap before closing everything, and on the
 * panel's right fifth it pauses the game service whose simple class name matched at construction.
 * toggle frees every bitmap, after which this class draws and handles nothing.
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
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhMkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPyErService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcySkService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

public class SideTileOverlayView extends ToggleOverlay {
    private String gameName = "";
    public final String logTag = getClassName();

    // 0：显示Logo，1：展开记牌面板，-1：位图已释放
    protected int orientation = -1;

    /**
     * Height of the scaled background strip; the logo and restart images are scaled against it in
     * loadBitmaps.
     */
    protected int tileHeight;

    /**
     * Fourteen remaining counts filled by setGameType: index 0 starts at 4 and the rest at 8.
     * reduceTileCount maps tile values onto these slots.
     */
    protected int[] tileCounts;

    /**
     * Side in pixels of each square digit glyph cut from the number strip; it is also the column
     * width and the top offset in drawTiles.
     */
    protected int numSize = 0;
    protected Bitmap logoBitmap = null;
    protected Bitmap backgroundBitmap = null;
    /**
     * The bitmap that is drawn and that sets the window size: logoBitmap when collapsed,
     * backgroundBitmap when expanded, and null after toggle.
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap overlayBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap restartBitmap = null;
    private final int stateIdle = 0;
    private final int stateOpen = 1;
    private final int stateRestart = 2;
    /**
     * Eight glyphs; entry n-1 is drawn for a count of n, so only counts 1 to 8 have a glyph.
     */
    protected Bitmap[] numberBitmaps = null;
    protected boolean active = true;
    /**
     * Time of the last confirming tap in backToHome; it starts at 0, so the first tap always only
     * shows the toast.
     */
    protected long lastClickTime = 0;
    protected String leftText = "";
    protected String rightText = "";
    protected int textSize = 30;

    /**
     * Order matters: loadBitmaps must set currentBitmap before its size is read for the window,
     * and setGameType must fill tileCounts before anything draws.
     */
    public SideTileOverlayView(Context context) {
        super(context);
        loadBitmaps(context);
        setGameType(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    private void loadBitmaps(Context context) {
        // 加载背景位图
        Resources res = context.getResources();
        Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.vhorbgsk);

        // Example: screenHeight 1080 passes (int)(1080 * 0.125) = 135 to scaleBitmap.
        backgroundBitmap = scaleBitmap(temp, (int) (screenHeight * 0.125f), 1);
        // The decoded source is recycled only when scaleBitmap handed back a different bitmap;
        // recycling the same object would destroy the one just kept.
        if (!temp.equals(backgroundBitmap)) temp.recycle();

        tileHeight = backgroundBitmap.getHeight();
        // 按比例缩放Logo位图
        temp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(temp, tileHeight, 1);
        if (!temp.equals(logoBitmap)) temp.recycle();
        // 按比例缩放数字位图
        Bitmap numSource = BitmapFactory.decodeResource(res, R.drawable.num_sj);
        // Example: a 135-pixel background gives a target of (int)(135 * 0.484) = 65 for the number
        // strip.
        temp = scaleBitmap(numSource, (int) (backgroundBitmap.getHeight() * 0.484f), 1);
        if (!numSource.equals(temp)) numSource.recycle();
        // The strip holds eight glyphs side by side, so one glyph is an eighth of the width,
        // capped at the strip height to stay square; a 400 x 60 strip gives numSize 50.
        int tmp = temp.getWidth() / 8;
        tmp = tmp > temp.getHeight() ? temp.getHeight() : tmp;
        numSize = tmp;
        splitNumberBitmaps(temp);
        // splitNumberBitmaps already recycles its argument, so this check only keeps the strip
        // from being recycled twice.
        if (!temp.isRecycled()) temp.recycle();

        temp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(temp, tileHeight, 1);
        if (!temp.equals(restartBitmap)) temp.recycle();
        // Compared with service class simple names in onTouchEvent to choose which pause method to
        // call.
        gameName = ServiceStopper2.getContextSimpleName(context);
        currentBitmap = logoBitmap;
        orientation = 0;

        // 不同分辨率下,leftText、rightText字体大小随screenHeight动态调整
        if (screenHeight <= 720) textSize = 35;
        // Text size steps up with screenHeight; 1080 falls in this band and gives 50.
        if (screenHeight > 720 && screenHeight <= 1080) textSize = 50;
        if (screenHeight > 1080 && screenHeight <= 1440) textSize = 65;
        if (screenHeight > 1440) textSize = 80;
    }

    /**
     * Draws nothing once toggle has nulled currentBitmap.
     */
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
     * Columns run left to right from x = 1.5 * numSize, each numSize wide plus one extra pixel per
     * column. With numSize 50, column 0 is at 75, column 1 at 126 and column 13 at 738, all at y =
     * 50. Slots at zero or below are left blank.
     */
    private void drawTiles(Canvas canvas) {
        if (numberBitmaps == null) return;
        if (currentBitmap == null) return;
        int startX, startY;
        Paint paint = new Paint();
        startX = (int) (numSize * 1.5);
        startY = numSize;
        if (tileCounts == null) return;
        for (int i = 0; i < tileCounts.length; ++i) {
            if (tileCounts[i] > 0) {
                Bitmap bitmap = numberBitmaps[tileCounts[i] - 1];
                int interval = numSize * i;
                int tempStartX = startX + interval + i;
                canvas.drawBitmap(bitmap, tempStartX, startY, paint);
            }
        }
    }

    /**
     * Closing needs two taps within 2000 ms. A slower tap only shows the toast and restarts the
     * window; a quick second tap opens HomeActivity, then stops this service and, through
     * ServiceStopper2, the others.
     */
    public void backToHome() {
        long newClickTime = System.currentTimeMillis();
        if (newClickTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = newClickTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // A new-task flag is needed because the activity is started from a service context
            // rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            service.stopSelf();
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    @Override
    public void toggle() {
        // After the base toggle, every bitmap is dropped. Orientation -1 makes
        // onConfigurationChanged return early, and the null currentBitmap makes onDraw and
        // onTouchEvent skip their own work.
        super.toggle();
        this.orientation = -1;
        this.currentBitmap = null;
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

        // splitNumberBitmaps created each glyph separately, so each is recycled on its own.
        if (numberBitmaps != null) {
            for (int i = 0; i < numberBitmaps.length; ++i) {
                recycleBitmap(numberBitmaps[i]);
            }
            numberBitmaps = null;
        }
    }

    /**
     * Resets all fourteen slots to their starting counts and clears both labels. type is only
     * logged, so every type gets the same counts.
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
        // appendText with empty text keeps the existing right label, so the label is cleared
        // directly here.
        rightText = "";
        refresh();
    }

    /**
     * Cuts eight numSize squares from the top row at x = i * numSize (0, 50 … 350 for numSize 50),
     * then recycles the strip. numSize must already be set, and the strip must be at least 8 *
     * numSize wide.
     */
    protected void splitNumberBitmaps(Bitmap bitmap) {
        numberBitmaps = new Bitmap[8];
        for (int i = 0; i < numberBitmaps.length; ++i) {
            numberBitmaps[i] = Bitmap.createBitmap(bitmap, i * numSize, 0, numSize, numSize);
        }
        bitmap.recycle();
    }

    /**
     * Positions are fractions of the background, not of the current bitmap. With a 700 x 135
     * background, both labels start at x 397, left on baseline y 56 and right on baseline y 122.
     * Any side other than "left" or "right" draws nothing.
     */
    public void drawLabel(Canvas canvas, String text, String side) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        p.setColor(Color.BLACK);
        p.setTypeface(font);
        p.setStyle(Style.FILL);
        p.setTextSize(textSize);
        p.setTextAlign(Align.LEFT);
        p.setTextScaleX(0.78f);
        if (side.equals("left")) {
            canvas.drawText(text, (int) (backgroundBitmap.getWidth() / 1.76), (int) (backgroundBitmap.getHeight() / 2.4), p);
        }
        if (side.equals("right")) {
            canvas.drawText(text, (int) (backgroundBitmap.getWidth() / 1.76), (int) (backgroundBitmap.getHeight() / 1.1), p);
        }
    }

    /**
     * Left side: text joins the label with "-" only when both are non-empty; otherwise it replaces
     * the label, so empty text clears it. Right side: empty text leaves the label as it is,
     * otherwise it is joined, so "A" then "B" gives "A-B". Emptiness is tested with != against the
     * "" literal.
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
     * Maps tile values 1 to 14 onto slots: 14 goes to slot 0, 1 and 2 swap into slots 2 and 1, and
     * 3 to 13 run backwards into slots 13 to 3 via 16 - tile, so tile 5 lands in slot 11. Counts
     * have no floor at zero; drawTiles only hides slots at zero or below.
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
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (orientation == -1) return;
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.orientation = 1;
                this.currentBitmap = backgroundBitmap;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                this.orientation = 0;
                this.currentBitmap = logoBitmap;
                break;
            default:
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (orientation == 1) {
            drawTiles(canvas);
            drawLabel(canvas, leftText, "left");
            drawLabel(canvas, rightText, "right");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // This check has to come before the background reads below, because after toggle those
        // bitmaps are null.
        if (currentBitmap == null) return super.onTouchEvent(event);
        int cardWidth = backgroundBitmap.getWidth();
        int maxY = backgroundBitmap.getHeight();
        int minLimit_X = (int) (0.8 * cardWidth);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",hideButtonWidth="+minLimit_X);
            switch (orientation) {
                case 0:
                    backToHome();
                    return true;
                case 1: {
                    Log.e(logTag, "玩家点击了切换到竖屏"+ minLimit_X + "," + cardWidth + "，" + gameName);
                    if (event.getX() > minLimit_X) {
                        // Each cast needs service to be an instance of the class named by
                        // gameName. Child_NbMkService is tested in its own if, and the rest in one
                        // else-if chain.
                        if (gameName.equals("Child_NbMkService")) {
                            ((Child_NbMkService)service).pauseComponents();
                        }
                        if (gameName.equals("Child_FhMkService")) {
                            ((Child_FhMkService) service).pauseModules();
                        } else if (gameName.equals("Child_WxDdzYlService")) {
                            ((Child_WxDdzYlService) service).pauseModules();
                        } else if (gameName.equals("Child_WzcySkService")) {
                            ((Child_WzcySkService) service).pauseModules();
                        } else if (gameName.equals("Child_HggameMkService")) {
                            ((Child_HggameMkService) service).pauseModules();
                        } else if (gameName.equals("Child_JxqpPyErService")) {
                            ((Child_JxqpPyErService) service).pauseComponents();
                        }
                        Log.e(logTag, "玩家点击了切换到竖屏");
                    }
                    // currentBitmap is left unchanged here, so the re-layout below keeps the panel
                    // size.
                    break;
                }
                // State 2 goes back to the expanded panel.
                case 2:
                    this.orientation = 1;
                    this.currentBitmap = backgroundBitmap;
                    break;
                default:
                    return super.onTouchEvent(event);
            }
            initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
            refresh();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
