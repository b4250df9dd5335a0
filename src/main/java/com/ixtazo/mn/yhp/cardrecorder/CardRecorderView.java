package com.ixtazo.mn.yhp.cardrecorder;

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
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JJ_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

public class CardRecorderView extends GravityOverlayView {
    private final int stateOff = 0; // 竖屏：显示logo
    private final int stateOne = 1; // 横屏：显示背景与牌面
    private final int stateTwo = 2;
    private boolean initialized = false;

    protected int state = -1;

    protected Bitmap cardSheet;
    protected double cardSlotWidth = 0.0d;
    protected double cardSlotHeight = 0.0d;

    protected Bitmap currentBitmap;

    protected int cardWidth = 0;

    protected Bitmap logoBitmap = null;
    protected Bitmap backgroundBitmap = null;
    protected int backgroundWidth;
    protected Bitmap restartButton = null;
    protected Bitmap closeButton = null;

    protected Bitmap startButton = null; // 启动按钮
    protected Bitmap[] cardSheets = null;

    protected boolean clickable = true;
    protected long lastBackTime = 0;

    protected String leftPlayed = "";
    protected String rightPlayed = "";

    public final String logTag = getClassName();

    public CardRecorderView(Context context) {
        super(context);

        // loadBitmaps must run first, because setLayout reads currentBitmap. reset(false) only
        // redraws.
        loadBitmaps(context);
        reset(false);
        setLayout(windowX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

        // 牌计数全部置为-1
        for (scanIndex = 0; scanIndex < 54; scanIndex++) {
            // cardCounts is static and shared by every instance, so each new view sets all 54
            // entries back to -1. With -1, the next card of that value clears column 0.
            cardCounts[scanIndex] = -1;
        }
    }

    /**
     * Maps a scanned character to a value from 0 to 13, e.g. 'A' → 6, '3' → 13, 'E' → 0. '0'
     * parses to 0. Any other character fails to parse, prints the trace and returns 0, which
     * addCard treats like 14.
     */
    private int charToValue(char c) {
        int value = 0;
        switch (c) {
            case 'A':
                value = 6;
                break;
            case 'B':
                value = 5;
                break;
            case 'C':
                value = 4;
                break;
            case 'D':
                value = 3;
                break;
            case '1':
                value = 2;
                break;
            case '2':
                value = 1;
                break;
            case '3':
                value = 13;
                break;
            case '4':
                value = 12;
                break;
            case '5':
                value = 11;
                break;
            case '6':
                value = 10;
                break;
            case '7':
                value = 9;
                break;
            case '8':
                value = 8;
                break;
            case '9':
                value = 7;
                break;
            case 'E':
                value = 0;
                break;
            default:
                try {
                    int v = Integer.parseInt("" + c);
                    value = v;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return value;
    }

    // 加载图片
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap ob = BitmapFactory.decodeResource(res, R.drawable.vbg_null_gdys);
        // The other images are sized from this background: the logo at one sixth of its height and
        // the card sheet at 89%.
        backgroundBitmap = scaleBitmap(ob, (int) (screenHeight * 0.48f), 1);
        if (!ob.equals(backgroundBitmap)) {
            ob.recycle();
        }
        backgroundWidth = backgroundBitmap.getWidth();

        int cardHeight = backgroundBitmap.getHeight() / 6;

        Bitmap ob2 = BitmapFactory.decodeResource(res, R.drawable.logo_a); // logo图片
        logoBitmap = scaleBitmap(ob2, cardHeight, 1);
        if (!ob2.equals(logoBitmap)) {
            ob2.recycle();
        }

        float height = (float) (backgroundBitmap.getHeight() * 0.89);

        Bitmap ob3 = BitmapFactory.decodeResource(res, R.drawable.vcard_gdya);
        cardSheet = scaleBitmap(ob3, (int) height, 1);
        // The sheet is a grid of 6 columns by 13 rows, e.g. a 300×650 sheet gives 50×50 slots.
        cardSlotWidth = cardSheet.getWidth() / 6.0d;
        cardSlotHeight = cardSheet.getHeight() / 13.0d;
        if (!ob3.equals(cardSheet)) {
            ob3.recycle();
        }

        currentBitmap = backgroundBitmap;
        // Starts in stateOne with the background shown, regardless of the current orientation.
        state = stateOne;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    // 回收Bitmap图片
    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null)
            return;
        if (bmp.isRecycled())
            return;
        bmp.recycle();
    }

    // 画背景
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null)
            return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    // 画牌面
    private void drawCardSheet(Canvas canvas) {

        Paint paint = new Paint();
        // The sheet is inset by one twelfth of the background on each axis. A 960×480 background
        // places it at (80, 40).
        int eightHeight = backgroundBitmap.getHeight() / 12;
        int eightWidth = backgroundBitmap.getWidth() / 12;
        canvas.drawBitmap(cardSheet, eightWidth, eightHeight, paint);

    }

    // 将卡牌游戏器退出到home
    public void exitToHome() {
        // 关闭
        long curTime = System.currentTimeMillis();
        // lastBackTime starts at 0, so the first tap only shows the toast. A second tap within
        // 2000 ms opens HomeActivity and stops this service.
        if (curTime - lastBackTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = curTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
        }
    }

    // 每种牌值最后擦除的列，-1 表示尚未擦除
    public static int CARD_TOTAL = 54;
    /**
     * Static loop fields shared by all instances; addCard leaves valueIndex on the row it used.
     */
    public static int scanIndex, valueIndex;
    public static int[] cardCounts = new int[CARD_TOTAL];

    // 擦除牌面中对应的一张牌
    public void addCard(int params) {
        // Each card raises its row's count before clearing, so the first card of a value clears
        // column 0. 54 and 53 always clear row 0, columns 0 and 1, without counting; 14 and 0 use
        // row 0 with counting.
        try {
            // 大小王
            if (params == 54)
            {
                drawCardAt(0, 0);
            } else if (params == 53)
            {
                drawCardAt(0, 1);
            } else {
                // 其他普通牌
                if (params == 14 || params == 0)
                {
                    valueIndex = 0;
                    cardCounts[valueIndex]++;
                    drawCardAt(valueIndex, cardCounts[valueIndex]);
                } else {
                    // The row is params % 13, with remainder 0 moved to row 13: 27 → row 1, 26 →
                    // row 13. For 1..13 the loop always finds a match.
                    for (valueIndex = 0; valueIndex < 14; valueIndex++) {
                        if (params % 13 == valueIndex) {
                            if (valueIndex == 0) {
                                valueIndex = 13; // to A
                            }
                            cardCounts[valueIndex]++;
                            break;
                        }
                    }
                    drawCardAt(valueIndex, cardCounts[valueIndex]);
                }
            }
        }
        catch (Exception e)
        {
            // A failure on one card only shows a toast, so setCards still goes on with the
            // remaining cards.
            Toast.makeText(getContext(),"牌值擦除异常",Toast.LENGTH_SHORT).show();
        }


    }

    public void drawCardAt(int row, int column) {
        double temp1 = (cardSlotHeight * row);
        double temp2 = (cardSlotWidth * column);
        int height = 0;
        int width;
        // Rows outside 0..13 fall back to clearRegion(0, 0).
        if (row >= 0 && row < 14) {
            height = (int) temp1;
            width = (int) temp2;
        } else {
            width = 0;
        }

        clearRegion(width, height);
    }

    /**
     * Every character counts as one card, in order: "A3" clears one slot in row 6 and one in row
     * 13.
     */
    public void recordCards(String params) {
        char[] pokers = params.toCharArray();
        ArrayList<Integer> t = new ArrayList<Integer>();
        for (char c : pokers) {
            int v = charToValue(c);
            t.add(v);
        }

        for (Integer o : t) {
            addCard(o);
        }
    }

    // 重新加载牌面并清空计数
    public void reset(boolean resetAll) {
        // Erasing writes into cardSheet itself, so a full reset decodes the sheet again to restore
        // the cleared slots, then sets all counts back to -1.
        if (resetAll) {

            float height = (float) (backgroundBitmap.getHeight() * 0.89);
            Bitmap ob3 = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_gdya);
            cardSheet = scaleBitmap(ob3, (int) height, 1);

            valueIndex = 0;
            for (scanIndex = 0; scanIndex < 54; scanIndex++) {
                cardCounts[scanIndex] = -1;
            }
        }

        refresh();
    }

    @Override
    public void toggle() {
        // After this the bitmaps are null, so drawing is skipped and touches go to the parent.
        super.toggle();
        state = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        recycleBitmap(startButton);
        startButton = null;
        recycleBitmap(closeButton);
        closeButton = null;
        recycleBitmap(cardSheet);
        cardSheet = null;
        if (cardSheets != null) {
            for (int i = 0; i < cardSheets.length; i++) {
                recycleBitmap(cardSheets[i]);
            }
            cardSheets = null;
        }
    }

    /**
     * xPointType is an offset from the right edge, and yPointType is the top of the row. The sweep
     * starts xPointType in from the right edge and clears one slot leftward. Example: width 600,
     * slot 100 and xPointType 100 clear x 401..500. Pixels are set to 0, fully transparent.
     */
    public void clearRegion(int xPointType, int yPointType) {
        try {
            int width = cardSheet.getWidth();
            int height = cardSheet.getHeight();

            // 第一步：计算开始的坐标点
            int beginIite = width - xPointType;
            // 第二步：按单个牌格大小擦除为透明

            for (int xIte = beginIite - 1; xIte >= beginIite - cardSlotWidth; xIte--) {
                for (int yIte = yPointType; yIte < yPointType + cardSlotHeight; yIte++) {
                    if (yIte < 0 || xIte >= height) {
                        continue;
                    }
                    if (xIte < 0 || xIte >= width) {
                        continue;
                    }
                    cardSheet.setPixel(xIte, yIte, Color.TRANSPARENT);
                }
            }

            refresh();
        }
        catch (Exception e)
        {
            Log.e("超出边界",cardSheet.getHeight()+"，"+(cardSheet.getHeight()/14)+"，"+(cardSheet.getWidth()/4));
        }
    }

    protected int xOffset = 0;

    protected int windowX = 0;
    protected int verticalGravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;
    protected int cardOffset = 3;

    private String serviceName = "";

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: // 竖屏
                state = stateOff;
                currentBitmap = logoBitmap;
                // Portrait shows only the logo, with side values 80 and 3. Landscape restores 48
                // and 5, the field defaults.
                verticalGravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                windowX = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE: // 横屏
                state = stateOne;
                currentBitmap = backgroundBitmap;
                verticalGravity = Gravity.TOP;
                horizontalGravity = Gravity.RIGHT;
                windowX = 0;
                break;
        }
        setLayout(windowX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (state == stateOne) {
            drawCardSheet(canvas);
        }
    }

    // 触屏监听
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {

            return super.onTouchEvent(event);
        }
        // Tap zones split the background height. With height 500, y below 200 calls the service
        // method, y above 300 swaps sides, and the middle band only relays out.
        int height = backgroundBitmap.getHeight();
        int lowerZoneY = (int) (height * 0.6);
        int upperZoneY = (int) (height * 0.4);
        // Only ACTION_UP acts; other actions go to the parent.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

            switch (state) {
                case stateOff:
                    exitToHome();
                    return true;
                case stateOne:
                    if (event.getY() < upperZoneY) {// 上部区域：切换到横屏
                        Log.e(logTag, "玩家点击了切换到横屏" + upperZoneY + "," + height+"，"+serviceName);
                        if(serviceName.equals("Child_Wlddz_GdyService")){
                            ((Child_Wlddz_GdyService) service).resumeModules();
                        }else if(serviceName.equals("Child_Bfgdywx_GdyService")){
                            ((Child_Bfgdywx_GdyService) service).resumeModules();
                        }else if(serviceName.equals("Child_GdyService")){
                            ((Child_GdyService) service).resumeModules();
                        }else if(serviceName.equals("Child_JJ_GdyService")){
                            ((Child_JJ_GdyService) service).resumeModules();
                        }
                    }

                    // 点击底部区域，左右倒换
                    if (event.getY() > lowerZoneY) {
                        // Each bottom tap flips windowX between 0 and screenWidth, with horizontalGravity
                        // RIGHT and LEFT to match.
                        if (windowX == 0) {
                            windowX = screenWidth;
                            horizontalGravity = Gravity.LEFT;
                        } else {
                            windowX = 0;
                            horizontalGravity = Gravity.RIGHT;
                        }
                        Log.e("原始值", windowX + "");
                    }
                    break;
                case stateTwo:
                    // Any tap in stateTwo returns to stateOne.
                    currentBitmap = backgroundBitmap;
                    state = stateOne;
                    break;
                default:
                    return super.onTouchEvent(event);
            }
            Log.e("左右切换", ":::" + windowX);

            setLayout(0, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

            windowManager.updateViewLayout(this, layoutParams);
            refresh();
            return true;

        }
        return super.onTouchEvent(event);
    }
}
