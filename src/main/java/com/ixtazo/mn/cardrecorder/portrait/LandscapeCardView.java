/*
 * Shows a landscape overlay card panel and crosses out one grid cell each time a card is recorded.
 * Card characters pass through cardValueOf, addCard and highlightCell, and reach eraseRegion,
 * which clears pixels in cardBitmap. onDraw paints that bitmap over the background. The static
 * cardCounts array holds, for each row, how many cells have been crossed out. Rotation switches
 * between the panel and a logo, and taps on the panel resume the owning service or slide the
 * window sideways. After toggle recycles the bitmaps, drawing stops and taps fall through to the
 * base class.
 */
package com.ixtazo.mn.cardrecorder.portrait;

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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiSpeService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HskuaiService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

public class LandscapeCardView extends GravityOverlayView {

    //region variables
    public final String tag = getClassName();

    /**
     * 竖屏态，显示logo，点击退出
     */
    private final int stateIdle = 0;

    /**
     * 激活态，显示牌面图
     */
    private final int stateActive = 1;

    /**
     * 待激活态，点击后切换到激活态
     */
    private final int stateSelect = 2;

    private boolean ready = false;

    /**
     * 当前显示状态
     */
    protected int mode = -1;

    /**
     * 各牌值的记录次数，初始为-1
     */
    public static int maxCards = 32;
    /**
     * Static and reused as a loop counter by the constructor and reset, so after either one it
     * holds maxCards.
     */
    public static int index = 0;
    public static int currentValue = 0;
    /**
     * Static, so every instance shares these counts. Each new view sets them back to -1, which
     * makes the first increment yield column 0.
     */
    public static int[] cardCounts = new int[maxCards];

    /**
     * 背景图的宽度
     */
    protected int cardWidth;

    /**
     * 每一个单元格的实际像素大小
     */
    protected int cellSize = 0;
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    /**
     * Points at landscapeBitmap or portraitBitmap, or is null after toggle; draw, touch and layout
     * code check it first.
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap cardBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    protected long lastClickTime = 0;
    /**
     * Horizontal window offset; onTouchEvent flips it between 0 and screenWidth, and rotation
     * resets it to 0.
     */
    protected int offset = 0;
    protected int gravityV = Gravity.TOP;
    protected int gravityH = Gravity.RIGHT;

    protected double rowHeight = 0;//每一行的实际像素高度
    protected double colWidth = 0;//每一列的实际像素

    /**
     * Simple class name of the owning context; onTouchEvent compares it to pick the service
     * subclass to cast to.
     */
    private String serviceName = "";
    //endregion

    //region constructors & initializer

    public LandscapeCardView(Context context) {
        super(context);
        // Bitmaps must exist before setLayout, which reads currentBitmap's size.
        initBitmaps(context);
        reset(false);
        setLayout(offset, gravityV, gravityH, currentBitmap.getWidth(), currentBitmap.getHeight());
        // Runs after layout, so counts start at -1 even if an earlier instance left them changed.
        for (index = 0; index < maxCards; index++) {
            cardCounts[index] = -1;
        }
    }

    /**
     * 加载起始和背景图
     */
    private void initBitmaps(Context context) {
        final Resources resources = context.getResources();

        //背景图
        final Bitmap sf = BitmapFactory.decodeResource(resources, R.drawable.vbg_null_hss);
        // The background is scaled toward 40% of screenHeight, and its size drives every other
        // size in this view.
        landscapeBitmap = scaleBitmap(sf, (int) (screenHeight * 0.4f), 1);
        // scaleBitmap may hand back the source itself, so the source is only recycled when a new
        // bitmap came back.
        if (!sf.equals(landscapeBitmap)) sf.recycle();

        cardWidth = landscapeBitmap.getWidth();
        // The logo is a quarter as tall as the scaled background.
        final int logoHeight = landscapeBitmap.getHeight() / 4;

        //logo
        final Bitmap lg = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(lg, logoHeight, 1);
        if (!lg.equals(portraitBitmap)) lg.recycle();

        //牌面图
        landscapeBitmap.getHeight();
        // The card grid is 87% as tall as the background, which leaves room for the top offset
        // that drawCardImage adds.
        final float cardHeight = (float) (landscapeBitmap.getHeight() * 0.87);
        final Bitmap rc = BitmapFactory.decodeResource(resources, R.drawable.vcard_hss);
        cardBitmap = scaleBitmap(rc, (int) cardHeight, 1);
        // The grid has 4 columns and 9 rows. A 360x720 card image gives colWidth 90 and rowHeight
        // 80.
        colWidth = (double) cardBitmap.getWidth() / 4;
        rowHeight = (double) cardBitmap.getHeight() / 9;
        if (!rc.equals(cardBitmap)) rc.recycle();
        currentBitmap = landscapeBitmap;
        mode = stateActive;

        // Later compared against service class names to decide which subclass to cast to.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }
    //endregion

    //region draw functions
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        final Paint mpaint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, mpaint);
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null) return;
        if (bmp.isRecycled()) return;
        bmp.recycle();
    }

    /**
     * 绘制牌面图
     */
    private void drawCardImage(Canvas canvas) {

        final Bitmap c1stMap = cardBitmap;

        final Paint mpaint = new Paint();
        // The card image sits inset by a twelfth of the background's width and a tenth of its
        // height; with a 480x600 background that is (40, 60).
        int mleft = (landscapeBitmap.getWidth() / 12);//计算左右偏移像素
        int mtop = (landscapeBitmap.getHeight() / 10);//计算顶部偏移像素

        canvas.drawBitmap(
                c1stMap,
                mleft, mtop, mpaint);
    }
    //endregion

    //region private methods
    private int cardValueOf(char cv) {
        // Maps a card character to the value addCard expects. 'E' maps to 0, the letters 'D' to
        // 'A' map to 3 to 6, and the digits '9' to '3' map to 7 to 13. '2' and '1' are swapped to
        // 1 and 2.
        int result = 0;//0
        switch (cv) {
            case 'E':
                result = 0;
                break;
            case 'D':
                result = 3;
                break;
            case 'C':
                result = 4;
                break;
            case 'B':
                result = 5;
                break;
            case 'A':
                result = 6;
                break;
            case '9':
                result = 7;
                break;
            case '8':
                result = 8;
                break;
            case '7':
                result = 9;
                break;
            case '6':
                result = 10;
                break;
            case '5':
                result = 11;
                break;
            case '4':
                result = 12;
                break;
            case '3':
                result = 13;//13
                break;
            case '2':
                result = 1;//1
                break;
            case '1':
                result = 2;//2
                break;
            default:
                // Only '0' reaches here as a digit and parses to 0. Any other character makes
                // parseInt throw, and the value stays 0.
                try {
                    result = Integer.parseInt("" + cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return result;
    }
    //endregion

    //region override

    /**
     * 退出游戏
     */
    public void exitGame() {
        //这里的技巧是两次点击才退出
        final long curTime = System.currentTimeMillis();
        // The first tap, or any tap more than 2 seconds after the last one, only shows a hint and
        // stores the time. A second tap within 2 seconds exits.
        if (curTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = curTime;
            return;
        }
        final Intent it = new Intent();
        it.setClass(service.getApplicationContext(), HomeActivity.class);
        // The service is not an Activity, so starting one from it needs a new task.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(it);
        service.stopSelf();
    }

    /**
     * 记录一张牌并擦除对应格子，42和53分别对应(0,0)和(0,1)
     */
    public void addCard(int cardNum) {

        try {


            // 42 and 53 do not touch cardCounts, so recording either one again erases the same
            // cell.
            if (cardNum == 42) {
                highlightCell(0, 0);
            } else if (cardNum == 53) {
                highlightCell(0, 1);
            } else {
                //非42、53的时候，按个位数找到对应的行
                if (cardNum > 0 && cardNum < 9) {
                    // 1 to 8 each have their own row. Example: 3 increments row 3. 0 and 9 to 13,
                    // which the 9-row image has no row for, use row 0.
                    for (currentValue = 0; currentValue < 9; currentValue++) {
                        if (cardNum % 10 == currentValue) {
                            if (currentValue == 0) {
                                currentValue = 10;
                            }
                            cardCounts[currentValue]++;//累加牌数
                            break;
                        }
                    }
                } else {
                    currentValue = 0;
                    cardCounts[currentValue]++;//累加牌数
                }
                // Uses the incremented count as the column. The second 3 that is recorded raises
                // cardCounts[3] from 0 to 1 and erases row 3, column 1.
                highlightCell(currentValue, cardCounts[currentValue]);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }

    }

    public void highlightCell(int cellTypeIndex, int cnt) {//行号决定纵向位置，计数决定横向位置，行号不在0-8时擦除起点为(0,0)
        double xCrop = 0;//在宽度上需要裁剪的宽度
        double yCrop = 0;//在高度上还需要裁剪的高度
        // Converts grid coordinates to pixels. Row 3 and count 1 with rowHeight 80 and colWidth 90
        // give mtop 240 and mleft 90.
        double mtop = cellTypeIndex * rowHeight;//纵向偏移
        double mleft = cnt * colWidth;//横向偏移

        if (cellTypeIndex >= 0 && cellTypeIndex < 9) {
            xCrop = mleft;//在宽度上需要裁剪的
            yCrop = mtop;//在高度上还需要裁剪的
        }

        // The doubles are truncated to whole pixels here.
        eraseRegion((int) xCrop, (int) yCrop);
    }

    public void showCards(String cards) {
        // Converts every character before recording any card. "D7" gives 3 and 9, which erase a
        // cell in row 3 and then one in row 0.
        final char[] cps = cards.toCharArray();
        final java.util.List<Integer> cs = new ArrayList<>();
        for (char cp : cps) {
            final int cn = cardValueOf(cp);
            cs.add(cn);
        }
        for (final int cc : cs) {
            addCard(cc);
        }
    }

    public void reset(boolean ready) {
        // Reloading from the resource brings back the cells that were erased. This needs
        // landscapeBitmap, so it must not run after toggle.
        if (ready) {
            //重新加载牌面图
            final float cardHeight = (float) (landscapeBitmap.getHeight() * 0.87);
            // The new bitmap replaces the old reference without recycling it.
            cardBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_hss), (int) cardHeight, 1);
            for (index = 0, currentValue = 0; index < maxCards; index++) {
                cardCounts[index] = -1;
            }
        }
        refresh();
    }

    /**
     * 释放所有位图
     */
    @Override
    public void toggle() {
        super.toggle();
        // mode -1 matches no state, so onDraw draws only the base layer and onTouchEvent passes
        // taps to the base class.
        mode = -1;

        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(cardBitmap);
        cardBitmap = null;

        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }

    }

    public void eraseRegion(int mleft, int mtop) {
        try {
            // The column mleft pixels in from the right edge is cleared, colWidth pixels wide.
            // Width 360, mleft 90 and colWidth 90 clear x from 180 to 269.
            for (int i = cardBitmap.getWidth() - mleft - 1; i >= cardBitmap.getWidth() - mleft - colWidth; i--) {
                for (int j = mtop; j < mtop + rowHeight; j++) {
                    // Skips out-of-range pixels, so cells near the edges are erased only partly
                    // instead of failing.
                    if (j < 0 || i >= cardBitmap.getHeight() || i < 0 || i >= cardBitmap.getWidth()) continue;
                    cardBitmap.setPixel(i, j, Color.TRANSPARENT);
                }
            }
            refresh();
        } catch (Exception e) {

            // A row below the bitmap's bottom makes setPixel throw. This path only logs sizes and
            // skips refresh.
            Log.e("超出边界", "" + cardBitmap.getHeight() + "，" + (cardBitmap.getHeight() / 14) + "，" + (cardBitmap.getWidth() / 4));
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientations keep the previous mode and bitmap.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mode = stateActive;
                currentBitmap = landscapeBitmap;
                gravityV = Gravity.TOP;
                gravityH = Gravity.RIGHT;
                offset = 0;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mode = stateIdle;
                currentBitmap = portraitBitmap;
                gravityV = Gravity.BOTTOM;
                gravityH = Gravity.LEFT;
                offset = 0;
                break;
        }

        // After toggle both bitmaps are null, so the window layout is left unchanged.
        if (currentBitmap == null) return;
        setLayout(offset, gravityV, gravityH, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, this.layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The card grid is drawn on top of the background only in the active state.
        if (mode == stateActive && currentBitmap != null) {
            drawCardImage(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }

        // Hit zones come from the background's height even in the logo state, where only the mode
        // matters.
        int h = landscapeBitmap.getHeight();

        //上方40%为切换区域，下方40%为左右切换区域
        int r3 = (int) (h * 0.40);
        // The middle 20% of the height does nothing but still relays out the window. With h 400,
        // r3 is 160 and r4 is 240.
        int r4 = (int) (h * 0.60);

        //只允许点击完成才后相应点击事件
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Only the finger lift counts as a tap, so one gesture triggers one action.
            return super.onTouchEvent(event);
        }

        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

        // Idle shows the logo, where taps lead toward exit. Select returns to the panel, and
        // active handles the hit zones.
        switch (mode) {
            case stateIdle:
                exitGame();
                return true;
            case stateSelect:

                mode = stateActive;
                currentBitmap = landscapeBitmap;

                break;
            case stateActive:

                if (event.getY() < r3) {
                    Log.e(tag, "玩家点击了切换到横屏" + r3 + "," + h + "，" + serviceName);

                    // The class name was checked first, so the cast matches the service's actual
                    // type.
                    if (serviceName.equals("Child_Xymj_HskuaiService")) {
                        Child_Xymj_HskuaiService ser = (Child_Xymj_HskuaiService) service;
                        ser.resumeModules();
                    } else if (serviceName.equals("Child_Wl_HongshiSpeService")) {
                        Child_Wl_HongshiSpeService ser = (Child_Wl_HongshiSpeService) service;
                        ser.resumeModules();
                    }
                }

                if (event.getY() > r4) {
                    // Each tap in the bottom zone moves the window between offset 0 and a full
                    // screenWidth away.
                    offset = offset == 0 ? screenWidth : 0;
                    Log.e("原始值", offset + "");
                }

                break;
            default:
                return super.onTouchEvent(event);
        }

        Log.e("左右切换", ":::" + offset);
        // Every path that does not return early applies the new offset and gravity and redraws.
        setLayout(offset, gravityV, gravityH, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, this.layoutParams);
        refresh();
        return true;
    }

    //endregion
}
