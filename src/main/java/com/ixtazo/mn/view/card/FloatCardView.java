/*
 * Shows a floating overlay that, in landscape, draws a background plus a 16-column by 14-row sheet
 * of card images and erases one cell for each reported card. feedCards turns code characters into
 * values with charToValue. scoreCard turns each value into a row and a per-row count kept in the
 * static cardCounts array. placeCard and clearCell then make that cell transparent and refresh.
 * reset(true) reloads the sheet and sets the counts back to -1, so erased cells reappear. Taps and
 * orientation changes switch between landscape and a small portrait logo and move the window
 * between screen corners through gravity values.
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
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjfourService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

/**
 * The drawing helpers allocate a new Paint on every onDraw, and this annotation silences that lint
 * warning.
 */
@SuppressLint("DrawAllocation")
public class FloatCardView extends GravityOverlayView {
    public final String TAG = getClassName();

    private final int STATE_IDLE = 0;
    private final int STATE_OPEN = 1;
    private final int STATE_CLOSED = 2;

    /**
     * The value 1 means landscape and 0 portrait. loadBitmaps sets 1, and toggle sets -1.
     */
    protected int mode = -1;
    protected int lastMode = 0;
    /**
     * Width of the scaled landscape background.
     */
    protected int cellWidth;

    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap spareBitmap2 = null;
    protected Bitmap spareBitmap3 = null;
    protected Bitmap digitsBitmap = null;
    protected Bitmap[] frames = null;

    protected boolean ready = true;
    protected long lastBackPress = 0;

    protected String text1 = "";
    protected String text2 = "";

    protected int yOffset = 0;
    protected int xOffset = 0;
    protected int gravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;

    /**
     * These are static, so every instance shares the counts and cursors.
     */
    public static int totalCards = 216;
    /**
     * The first entries are per-row counters for scoreCard. Each starts at -1, so the first card
     * of a row lands in column 0.
     */
    public static int[] cardCounts = new int[totalCards];
    public static int index;
    public static int cursor;

    /**
     * Size of one sheet cell in pixels, kept as doubles: the sheet height divided by 14 and its
     * width divided by 16.
     */
    protected double digitHeight = 0;
    protected double digitWidth = 0;
    private boolean touching = false;
    private String serviceName = "";

    /**
     * 显示类型
     * 0竖屏
     * 1横屏
     */
    @SuppressLint("UseSparseArrays")
    public FloatCardView(Context context) {
        // loadBitmaps must run before setLayout, which reads currentBitmap. reset(false) only
        // refreshes. The loop reuses the static index, which ends at totalCards.
        super(context);
        loadBitmaps(context);
        reset(false);
        setLayout(xOffset, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        for (index = 0; index < totalCards; index++) {
            cardCounts[index] = -1;
        }
    }

    /**
     * The digits 1–9 and the letters A–D map to 2, 1, 13, 12, …, 7, 6, 5, 4, 3, and 'E' maps to 0.
     * '0' parses to 0. Any other character fails to parse, prints a stack trace and returns 0, so
     * the result is always 0–13.
     */
    private int charToValue(char ch) {
        int val = 0;
        switch (ch) {
            case '1':
                val = 2;
                break;
            case '2':
                val = 1;
                break;
            case '3':
                val = 13;
                break;
            case '4':
                val = 12;
                break;
            case '5':
                val = 11;
                break;
            case '6':
                val = 10;
                break;
            case '7':
                val = 9;
                break;
            case '8':
                val = 8;
                break;
            case '9':
                val = 7;
                break;
            case 'A':
                val = 6;
                break;
            case 'B':
                val = 5;
                break;
            case 'C':
                val = 4;
                break;
            case 'D':
                val = 3;
                break;
            case 'E':
                break;
            default:
                try {
                    val = Integer.parseInt(ch + "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
        return val;
    }

    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        //-----------------------------------------------------------------------------------
        Bitmap tmp = BitmapFactory.decodeResource(res, R.drawable.vbg_null_fourp);
        // The background is scaled against 20% of the screen height, and the other images are
        // sized from it.
        landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * 0.2f), 1); // 替换背景
        if (!tmp.equals(landscapeBitmap)) {
            tmp.recycle();//垃圾回收
        } // recycle the original
        cellWidth = landscapeBitmap.getWidth();
        int tileHeight = landscapeBitmap.getHeight() / 4;
        //说明：将整个牌桌分为4层，logo_a 独占第一层
        //-----------------------------------------------------------------------------------
        Bitmap tmp2 = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(tmp2, tileHeight, 1);
        if (!tmp2.equals(portraitBitmap)) {
            tmp2.recycle();
        }
        //-----------------------------------------------------------------------------------
        float digitHeightY = (float) (landscapeBitmap.getHeight() * 0.9);
        Bitmap tmp6 = BitmapFactory.decodeResource(res, R.drawable.vcard_four_gjs);
        digitsBitmap = scaleBitmap(tmp6, (int) digitHeightY, 1);
        // For a sheet scaled to 320x280, a cell is 20.0 by 20.0.
        digitWidth = digitsBitmap.getWidth() / 16.0;
        digitHeight = digitsBitmap.getHeight() / 14.0;
        if (!tmp6.equals(digitsBitmap)) {
            tmp6.recycle();
        }
        //-----------------------------------------------------------------------------------
        currentBitmap = landscapeBitmap;
        mode = 1;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void recycleBitmap(Bitmap b) {
        if (b == null) return;
        if (b.isRecycled()) return;
        b.recycle();
    }

    private void drawBackground(Canvas c) {
        if (currentBitmap == null) return;
        Paint p = new Paint();
        c.drawBitmap(this.currentBitmap, 0f, 0f, p);
    }

    /**
     * The sheet is drawn at (width / 30, height / 12) of the background.
     */
    private void drawDigits(Canvas c) {
        Bitmap digitsBitmap;
        int bandWidth = landscapeBitmap.getWidth() / 30;
        int dis2 = landscapeBitmap.getHeight() / 12;
        digitsBitmap = this.digitsBitmap;
        Paint p = new Paint();
        c.drawBitmap(digitsBitmap, bandWidth, dis2, p);
    }

    //两次点击之间不超过2秒时退出当前界面
    public void handleBackPress() {
        // The first tap always warns, because lastBackPress starts at 0. A second tap within 2000
        // ms opens HomeActivity as a new task, which a service context requires, and stops the
        // service.
        long t = System.currentTimeMillis();
        if (t - lastBackPress > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPress = t;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
        }
    }

    /**
     * The value 54 clears row 0 column 0, and 53 clears row 0 column 1; neither is counted. The
     * values 0 and 14 count in row 0. Any other value uses row cardVal % 13, with 0 turned into
     * 13. For example, the first 13 moves cardCounts[13] from -1 to 0 and clears (13, 0). Any
     * exception only shows a toast.
     */
    public void scoreCard(int cardVal) {
        try {
            if (cardVal == 54) //大王
            {
                placeCard(0, 0);
            } else if (cardVal == 53) //小王
            {
                placeCard(0, 1);
            } else if (cardVal == 14 || cardVal == 0) {
                cursor = 0;
                cardCounts[cursor] += 1;
                placeCard(cursor, cardCounts[cursor]);
            } else {
                // The static cursor doubles as the loop index, and it is left holding the chosen
                // row.
                for (cursor = 0; cursor < 14; cursor++) {
                    if (cardVal % 13 != cursor) {
                        continue;
                    } else {
                        if (cursor == 0) {
                            cursor = 13;
                        }
                        cardCounts[cursor] += 1;
                        break;
                    }
                }
                placeCard(cursor, cardCounts[cursor]);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * i is the row and j the column, counted from the right edge by clearCell. With 20 px cells,
     * placeCard(5, 2) clears from y = 100 and 40 px in from the right. A row outside 0–13 falls
     * back to cell (0, 0).
     */
    public void placeCard(int i, int j) {
        double verc = i * digitHeight;
        double hotc = j * digitWidth;
        int vc = 0;
        int hc = 0;
        if (i >= 0 && i < 14) {
            vc = (int) verc;
            hc = (int) hotc;
        } else {
            vc = 0;
            hc = 0;
        }

        clearCell(hc, vc);
    }

    /**
     * holeCards must not be null, and an empty string changes nothing. Characters are scored in
     * order; for example, "13A" gives the values 2, 13 and 6, which clear cells in rows 2, 13 and
     * 6.
     */
    public void feedCards(String holeCards) {
        char[] card_chars = holeCards.toCharArray();
        ArrayList<Integer> card_values = new ArrayList<>();
        for (char c : card_chars) {
            card_values.add(charToValue(c));
        }
        for (int val : card_values) {
            scoreCard(val);
        }
    }

    /**
     * With force, a fresh sheet is decoded so erased cells come back, and all counts return to -1.
     * This needs landscapeBitmap, so it can't run after toggle. Without force, it only refreshes.
     */
    public void reset(boolean force) {
        if (force) {
            float digitHeightY = (float) (landscapeBitmap.getHeight() * 0.9);
            Bitmap digitsBitmapTmp;
            digitsBitmapTmp = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_four_gjs);
            digitsBitmap = scaleBitmap(digitsBitmapTmp, (int) digitHeightY, 1);
            index = 0;
            cursor = 0;
            for (index = 0; index < totalCards; index++) {
                cardCounts[index] = -1;
            }
        }
        refresh();
    }

    /**
     * Afterwards, currentBitmap is null, so drawing, touch and orientation handling skip their own
     * work.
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
        recycleBitmap(spareBitmap2);
        spareBitmap2 = null;
        recycleBitmap(digitsBitmap);
        digitsBitmap = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                recycleBitmap(frames[i]);
            }
            frames = null;
        }
    }

    /**
     * hc is counted from the right edge of the sheet. For example, with width 160, digitWidth 10
     * and hc 0, columns 150 to 159 are cleared. The bounds check skips any i or j outside the
     * sheet.
     */
    public void clearCell(int hc, int vc) {
        // setPixel throws on an immutable bitmap. In that case the error is logged, and no refresh
        // happens.
        try {
            for (int i = digitsBitmap.getWidth() - hc - 1; i >= digitsBitmap.getWidth() - hc - digitWidth; i--) {
                for (int j = vc; j < vc + digitHeight; j++) {
                    if (j >= 0 && j < digitsBitmap.getHeight() && i >= 0 && i < digitsBitmap.getWidth()) {
                        digitsBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            refresh();
        } catch (Exception ex) {
            Log.e("超出边界", digitsBitmap.getHeight() + "，" + digitsBitmap.getHeight() / 14 + "，" + digitsBitmap.getWidth() / 8);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) return;
        // Portrait anchors the window bottom-left and landscape top-right, and both clear xOffset.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mode = 0;
                currentBitmap = portraitBitmap;
                gravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                xOffset = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mode = 1;
                currentBitmap = landscapeBitmap;
                horizontalGravity = Gravity.RIGHT;
                gravity = Gravity.TOP;
                xOffset = 0;
                break;
        }
        setLayout(xOffset, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawBackground(c);
        // The card sheet is drawn only in landscape.
        if (mode == 1) {
            drawDigits(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) return super.onTouchEvent(event);
        int maxHeight = landscapeBitmap.getHeight();
        // Taps in the upper 60% of the background height request the landscape switch. Taps below
        // that toggle xOffset between 0 and screenWidth, along with the horizontal gravity. A tap exactly at
        // disY does neither.
        int disY = (int) (maxHeight * 0.6);
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        Log.e(TAG, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + disY);
        // Only ACTION_UP gets here. In mode 0, taps go to the two-tap exit.
        switch (mode) {
            case 0: {
                handleBackPress();
                return true;
            }
            case 1: {
                if (event.getY() < disY) {
                    Log.e(TAG, "玩家点击了切换到横屏" + disY + "," + maxHeight + "，" + serviceName);
                    // The cast runs only when the service name matches.
                    if (serviceName.equals("Child_Dlgj_gjfourService")) {
                        ((Child_Dlgj_gjfourService) service).resumeModules();
                    }
                }
                if (event.getY() > disY) {
                    //左右移动
                    if (xOffset == 0) {
                        xOffset = screenWidth;
                        horizontalGravity = Gravity.LEFT;
                    } else {
                        xOffset = 0;
                        horizontalGravity = Gravity.RIGHT;
                    }
                    Log.e("原始值", "" + xOffset);
                }
            }
            break;
            case 2: {
                // Mode 2 switches to landscape.
                currentBitmap = landscapeBitmap;
                mode = 1;
            }
            break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e("左右切换", ":::" + xOffset);
        // The x offset passed here is 0, so the side the window sits on comes only from
        // horizontalGravity. xOffset is only stored.
        setLayout(0, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
