/*
 * Shows a floating card-counting panel: a grid image is scaled to the screen, and each counted
 * card makes one grid cell transparent. The row is the card kind and the column is how many of
 * that kind have been seen. Card codes come in through countCards or countCard, go to
 * showCardCell, and then to clearRegion, which edits vcardBitmap and calls refresh. Taps and
 * orientation changes swap between a landscape panel and a portrait icon, re-lay out the window,
 * and can close the service. The static cardCounts array is shared by every instance and is reset
 * whenever one is built.
 */
package com.ixtazo.mn.yhp.cardcounter4;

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
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_qdbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_qdService;

import java.util.ArrayList;

/**
 * 记牌器 悬浮窗
 */

public class CardCounterView extends GravityOverlayView {
    /**
     * 屏幕 悬浮窗 显示模式
     * <code>mode</code>
     * 0 竖屏
     * 1 横屏
     */
    protected int displayMode = -1;
    protected int offset = 0;
    protected int menuWidth;
    /**
     * 图标 竖屏模式
     */
    protected Bitmap portraitBitmap = null;
    /**
     * 图标 横屏模式
     */
    protected Bitmap landscapeBitmap = null;
    /**
     * 图标
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Bitmap cardBitmap = null;
    /**
     * 静态 竖图背景
     */
    protected Bitmap vcardBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    protected boolean enabled = true;
    protected long lastBackPressTime = 0;//上次点击后退的时间，用于判断
    /**
     * 各类名称
     */
    protected String title = "";
    protected String subtitle = "";
    /**
     * 各类间隔与偏移量
     */
    protected int padding, offsetX = 0, gravity = Gravity.TOP, horizontalGravity = Gravity.RIGHT;

    /**
     * 高度和宽度的基值计算比例
     */
    protected double cellHeight = 0.0;
    protected double cellWidth = 0.0;
    /**
     * 定义类ID
     */
    public final String logTag = getClassName();
    public static int cardKinds = 216;
    public static int[] cardCounts = new int[cardKinds];
    private final int stateNormal = 0;
    private final int stateLandscape = 1;
    private final int stateHidden = 2;

    /**
     * Kept static, so these fields are shared across instances; cardIndex is also reused as the
     * loop counter for resets.
     */
    public static int currentCard;
    public static int cardIndex;

    //读取服务区分记牌器和倒计时
    private boolean refreshing = false;
    /**
     * Simple class name of the hosting context; onTouchEvent compares it to choose which service
     * type to cast to.
     */
    private String serviceName = "";

    /**
     * Order matters: loadBitmaps must set currentBitmap before setLayout reads its size. Counts
     * start at -1 so the first count of a kind brings it to 0, which is grid column 0.
     */
    public CardCounterView(Context ctx) {
        super(ctx);
        loadBitmaps(ctx);
        reload(false);
        setLayout(offsetX, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());


        for (cardIndex = 0; cardIndex < cardKinds; cardIndex++) {
            cardCounts[cardIndex] = -1;
        }

    }

    //删除位图
    private void recycleBitmap(Bitmap bitmap) {
        // A null or already recycled bitmap is skipped, so calling this again on the same bitmap
        // does no harm.
        if (bitmap == null)
            return;
        else if (bitmap.isRecycled())
            return;
        else
            bitmap.recycle();
    }

    /**
     * Each resource is decoded and scaled, and the decoded source is recycled only when
     * scaleBitmap returned a different object; otherwise the kept bitmap itself would be freed.
     */
    private void loadBitmaps(Context ctx) {
        Resources res = ctx.getResources();
        Bitmap tmpLandscape = BitmapFactory.decodeResource(res, R.drawable.vbg_null_fourp)
                , tmpPortrait = BitmapFactory.decodeResource(res, R.drawable.logo_a)
                , tmpStatic = BitmapFactory.decodeResource(res, R.drawable.vcard_fourp);
        // The landscape panel height is based on 20% of the screen height, and the other images
        // are sized from this panel.
        landscapeBitmap = scaleBitmap(tmpLandscape, (int) (screenHeight * 0.2f), 1);
        if (!tmpLandscape.equals(landscapeBitmap)) {
            tmpLandscape.recycle();
        }
        menuWidth = landscapeBitmap.getWidth();
        // The portrait icon is sized from a quarter of the panel height.
        int iconSize = landscapeBitmap.getHeight() / 4;
        portraitBitmap = scaleBitmap(tmpPortrait, iconSize, 1);
        if (!tmpPortrait.equals(portraitBitmap)) {
            tmpPortrait.recycle();
        }
        // The count grid is sized from 90% of the panel height and split into 16 columns by 14
        // rows. For example, a 320x280 grid gives cells of 20x20.
        float num = (float) (landscapeBitmap.getHeight() * 0.9);
        vcardBitmap = scaleBitmap(tmpStatic, (int) num, 1);
        cellWidth = vcardBitmap.getWidth() / 16.0;
        cellHeight = vcardBitmap.getHeight() / 14.0;
        if (!tmpStatic.equals(vcardBitmap)) {
            tmpStatic.recycle();
        }
        // The view starts in landscape mode, showing the panel.
        currentBitmap = landscapeBitmap;
        displayMode = 1;
        serviceName = ServiceStopper2.getContextSimpleName(ctx);
    }


    /**
     * Skipped after toggle, which nulls currentBitmap.
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null)
            return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    //绘制记牌图
    private void drawButton(Canvas canvas) {
        Bitmap drawBitmap = vcardBitmap;
        Paint paint = new Paint();
        // Draws the grid inset from the panel's top-left by 1/30 of its width and 1/12 of its
        // height.
        canvas.drawBitmap(drawBitmap, (landscapeBitmap.getWidth() / 30), (landscapeBitmap.getHeight() / 12), paint);
    }

    //返回
    public void handleBackPress() {
        // Closing takes two presses within 2000 ms. The first press only shows a toast and records
        // its time. Because lastBackPressTime starts at 0, the first press always lands in that
        // branch. For example, presses at t and t+1500 close the counter, but t and t+2500 only
        // show the toast twice.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, not from an Activity.
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
        }
    }


    /**
     * Maps one code character to a grid row from 0 to 13. 'E' and '0' give 0. Letters A–D and
     * digits 1–9 use the fixed table below. Any other character fails parseInt, so the error is
     * printed and 0 is used.
     */
    private int cardValueOf(char c) {
        int index;
        switch (c) {
            case 'A':
                index = 6;
                break;
            case 'B':
                index = 5;
                break;
            case 'C':
                index = 4;
                break;
            case 'D':
                index = 3;
                break;
            case 'E':
                index = 0;
                break;
            case '1':
                index = 2;
                break;
            case '2':
                index = 1;
                break;
            case '3':
                index = 13;
                break;
            case '4':
                index = 12;
                break;
            case '5':
                index = 11;
                break;
            case '6':
                index = 10;
                break;
            case '7':
                index = 9;
                break;
            case '8':
                index = 8;
                break;
            case '9':
                index = 7;
                break;
            default:
                try {
                    index = Integer.parseInt("" + c);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    index = 0;
                }
        }
        return index;
    }

    //核心方法 去牌
    public void countCard(int value) {
        try {
            // Codes 54 and 53 clear fixed cells (row 0, column 0 and row 0, column 1) without
            // changing any count.
            if (value == 54) {
                showCardCell(0, 0);
                return;
            }
            if (value == 53) {
                showCardCell(0, 1);
                return;
            }
            // Both 0 and 14 count as kind 0.
            if (value == 14 || value == 0) {
                currentCard = 0;
                cardCounts[currentCard]++;
            } else {
                // Any other value is reduced modulo 13, and a remainder of 0 becomes row 13. For
                // example, 27 % 13 = 1 goes to row 1, and 13 % 13 = 0 goes to row 13. A negative
                // value never matches, so the loop ends with currentCard at 14.
                for (currentCard = 0; currentCard < 14; currentCard++) {
                    if (value % 13 == currentCard) {
                        if (currentCard == 0)
                            currentCard = 13;
                        cardCounts[currentCard]++;
                        break;
                    }
                }
            }
            // The new count is used as the column. With counts starting at -1, the first card of a
            // kind clears column 0, the second clears column 1, and so on.
            showCardCell(currentCard, cardCounts[currentCard]);
        } catch (Exception ex) {
            // Any failure here, such as an index past the array or a recycled grid, is shown as a
            // toast instead of being thrown.
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示单牌
     */
    public void showCardCell(int row, int col) {
        // The column becomes the x offset and the row the y offset, both in pixels. A row outside
        // 0–13 falls back to offset 0,0, which clears the top-right cell.
        double x = cellWidth * col
                , y = cellHeight * row;
        int tx = 0
                , ty = 0;
        if (row >= 0 && row < 14) {
            tx = (int) x;
            ty = (int) y;
        }
        clearRegion(tx, ty);
    }

    /**
     * 切片 执行除牌
     */
    public void countCards(String cards) {
        // Every character is converted first and then counted in order. Since cardValueOf returns
        // at most 13, this path never reaches the 53 and 54 cases.
        char[] cs = cards.toCharArray();
        ArrayList<Integer> intos = new ArrayList<Integer>();
        for (char c : cs) {
            intos.add(cardValueOf(c));
        }
        for (Integer into : intos) {
            countCard(into);
        }
    }

    /**
     * 清空记牌大图
     */
    public void reload(boolean force) {
        // With force, a fresh grid is decoded and every count is reset to -1, so all cells show
        // again. This needs landscapeBitmap, which toggle sets to null. Without force, it only
        // redraws.
        if (force) {
            float num = (float) (landscapeBitmap.getHeight() * 0.9);
            vcardBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_fourp), (int) num, 1);
            cardIndex = 0;
            currentCard = 0;
            for (cardIndex = 0; cardIndex < cardKinds; cardIndex++) {
                cardCounts[cardIndex] = -1;
            }
        }
        refresh();
    }

    @Override
    public void toggle() {
        // After the superclass toggles, every bitmap is recycled and nulled, and displayMode
        // becomes -1. Later draws, touches and configuration changes then skip their bitmap work
        // through the currentBitmap null checks.
        super.toggle();
        displayMode = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
        recycleBitmap(vcardBitmap);
        vcardBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; ++i) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }


    /**
     * Clears one cell of pixels, cellWidth wide leftward from x pixels in from the right edge, and
     * from y down one cell height. For example, with width 200, cellWidth 20 and x 40, i runs from
     * 159 down to 140. Cells cleared earlier stay transparent.
     */
    public void clearRegion(int x, int y) {
        try {
            // The whole scan is inside try: any exception, such as setPixel on an immutable
            // bitmap, is logged with the grid size and refresh is skipped.
            for (int i = vcardBitmap.getWidth() - x - 1; i >= vcardBitmap.getWidth() - x - cellWidth; i--) {
                for (int j = y; j < y + cellHeight; j++) {
                    // Pixels outside the bitmap are skipped, so a cell at the edge is clipped
                    // instead of making setPixel throw.
                    if (j >= 0 && j < vcardBitmap.getHeight() && i >= 0 && i < vcardBitmap.getWidth()) {
                        vcardBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            refresh();
        } catch (Exception ex) {
            Log.e("超出边界", vcardBitmap.getHeight() + "，" + vcardBitmap.getHeight() / 14 + "，" + vcardBitmap.getWidth() / 8);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After toggle, currentBitmap is null and nothing is re-laid out.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            // Portrait shows the small icon at the bottom-left, and landscape shows the panel at
            // the top-right. Other orientations keep the current fields but still re-apply the
            // layout.
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                displayMode = 0;
                currentBitmap = portraitBitmap;
                gravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                offsetX = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                displayMode = 1;
                currentBitmap = landscapeBitmap;
                gravity = Gravity.TOP;
                horizontalGravity = Gravity.RIGHT;
                offsetX = 0;
                break;
        }
        setLayout(offsetX, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The grid is drawn over the background only in landscape mode, value 1.
        switch (displayMode) {
            case 1://横屏
                drawButton(canvas);
                break;
        }
    }

    //切换横竖
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap != null) {
            //触控有效区域
            int height = landscapeBitmap.getHeight()
                    , splitY = (int) (height * 0.6);
            // Only ACTION_UP is handled here; other actions go to the superclass.
            if (event.getAction() == MotionEvent.ACTION_UP) {


                Log.e(logTag, "onTouchEventX:" +
                        event.getX() + ",Y:" + event.getY()
                        + ",RawX:" + event.getRawX() + ",RawY:"
                        + event.getRawY() + ",MenuButtonWidth=" + splitY);
                switch (displayMode) {
                    case 0://竖屏
                        handleBackPress();
                        return true;
                    case 1:
                        //横屏点击关闭
                        if (event.getY() < splitY) {
                            Log.e(logTag, "玩家点击了切换到横屏" + splitY + "," + height + "，" + serviceName);
                            // The string check chooses the cast, so the service is only cast to a
                            // type that matches its simple name.
                            if (serviceName.equals("Child_Dlbh_qdbhService")) {
                                ((Child_Dlbh_qdbhService) service).resumeModules();
                            } else if (serviceName.equals("Child_WlBh_qdService")) {
                                ((Child_WlBh_qdService) service).resumeModules();
                            }
                        }
                        if (event.getY() > splitY) {
                            //切换横屏左右
                            if (offsetX == 0) {
                                offsetX = screenWidth;
                                horizontalGravity = Gravity.LEFT;
                            } else {
                                offsetX = 0;
                                horizontalGravity = Gravity.RIGHT;
                            }
                            Log.e("原始值", "" + offsetX);
                        }
                        break;
                    // Mode 2 goes straight back to landscape mode with the panel.
                    case 2:
                        //直接切换回来
                        currentBitmap = landscapeBitmap;
                        displayMode = 1;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + offsetX);
                // The side is carried by horizontalGravity. offsetX only records which side is
                // currently in use, so 0 is always passed here.
                setLayout(0, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
                // Every handled release re-applies the layout and redraws, even when nothing
                // changed.
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
