/*
 * Floating overlay that tracks played cards by erasing cells from a card sheet image of 16 columns
 * and 14 rows. Cards arrive as ints through addCard, or as characters through addCardsFromText,
 * which maps each one with charToValue. addCard picks a row and bumps that row's entry in the
 * static cardCounts array, and markCardAt turns row and count into pixels for eraseCardArea.
 * Because cardCounts and cycleIndex are static, every instance in the process shares one set of
 * counts. Orientation changes swap between a logo that closes the window on a double tap and the
 * background with the card sheet, whose touch regions call back into the hosting service.
 */
package com.ixtazo.mn.yhp.card.window;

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
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_wfbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_wfService;

import java.util.ArrayList;

/**
 * 记牌器窗口
 */
public class CardCounterWindow extends GravityOverlayView {

    /**
     * 打印输出时使用的tag
     */
    public final String logTag = getClassName();

    /**
     * 计数数组的长度
     */
    public static int cardTypeCount = 205;
    /**
     * 重置计数数组时使用的索引
     */
    public static int index = 0;

    /**
     * Per-row count of recorded cards, where -1 means none yet, so the first increment lands on
     * column 0; addCard uses row numbers as the indices.
     */
    public static int[] cardCounts = new int[cardTypeCount];

    /**
     * 记牌时定位到的行索引
     */
    public static int cycleIndex = 0;

    /**
     * loadBitmaps has to run before setLayout because it is what sets currentBitmap.
     * resetCards(false) only triggers a redraw, so the counts are filled with -1 below instead.
     */
    public CardCounterWindow(Context service) {
        super(service);
        this.loadBitmaps(service);
        this.resetCards(false);
        this.setLayout(positionX, gravity, marginBottom,//
                currentBitmap.getWidth(),//
                currentBitmap.getHeight());
        index = 0;
        // Walks the static index over all 205 slots, which also clears counts left by any earlier
        // instance.
        while (index < 205) {
            cardCounts[index] = -1;
            index++;
        }
    }

    /**
     * Besides the base toggle, drops every bitmap and sets mode to -1. With currentBitmap null,
     * onDraw draws nothing and the touch and configuration handlers fall back to default
     * behaviour.
     */
    @Override
    public void toggle() {
        super.toggle();
        this.mode = -1;
        this.currentBitmap = null;
        this.recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;
        this.recycleBitmap(this.backgroundBitmap);
        this.backgroundBitmap = null;
        this.recycleBitmap(this.spareBitmap);
        this.spareBitmap = null;
        this.recycleBitmap(this.tempBitmap);
        this.tempBitmap = null;
        this.recycleBitmap(this.cardBitmap);
        this.cardBitmap = null;
        if (this.cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; i++) {
                this.recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }

    /**
     * MODE_CLOSE shows the logo and a tap asks to close; MODE_FLIP shows the background and card
     * sheet; in MODE_RESET a tap switches back to MODE_FLIP.
     */
    private final int MODE_CLOSE = 0;
    private final int MODE_FLIP = 1;
    private final int MODE_RESET = 2;

    /**
     * Stays -1 until loadBitmaps runs and again after toggle, and no touch branch handles that
     * value.
     */
    protected int mode = -1;

    protected int subState = 0;

    protected int bitmapWidth;

    protected Bitmap logoBitmap = null;

    protected Bitmap backgroundBitmap = null;

    protected Bitmap currentBitmap = null;

    protected Bitmap spareBitmap = null;

    protected Bitmap tempBitmap = null;

    protected Bitmap extraBitmap = null;

    protected Bitmap cardBitmap = null;

    protected Bitmap[] cardBitmaps = null;

    protected boolean enabled = true;

    protected long lastClickTime = 0;

    protected int count = 0;

    protected String lastText = "";

    protected String pendingText = "";

    protected int positionX = 0;

    protected int gravity = Gravity.TOP;

    protected int marginBottom = 5;

    /**
     * Pixel size of one card sheet cell, set in loadBitmaps from the sheet's height over 14 rows
     * and width over 16 columns; kept as doubles so rounding happens only in markCardAt.
     */
    protected double cellHeight = 0;

    protected double cellWidth = 0;

    private boolean busy = false;

    /**
     * Simple name of the hosting service, compared in onTouchEvent to choose which service type to
     * cast to.
     */
    private String serviceName = "";

    /**
     * Scales the background with a target of 20% of screenHeight, then derives the logo at a
     * quarter of the background height and the card sheet at 90% of it. With a 200-pixel-high
     * background the targets are 50 and 180, and a sheet of 160 by 180 gives cells of 10 by about
     * 12.86.
     */
    private void loadBitmaps(Context service) {
        Resources res = service.getResources();
        //背景图片
        Bitmap tempBackBitmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null_fourp);
        //图片的缩放倍数
        backgroundBitmap = scaleBitmap(tempBackBitmap, (int) (screenHeight * 0.20f), 1);
        // scaleBitmap may return its input unchanged, so the source is recycled only when a
        // different bitmap came back; otherwise the kept bitmap would be destroyed. The same
        // pattern follows below.
        if (!tempBackBitmap.equals(backgroundBitmap)) {
            tempBackBitmap.recycle();
        }
        bitmapWidth = backgroundBitmap.getWidth();
        int newHeight = backgroundBitmap.getHeight() / 4;
        Bitmap tmpLogo = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(tmpLogo, newHeight, 1);
        if (!tmpLogo.equals(logoBitmap)) {
            tmpLogo.recycle();
        }
        newHeight = (int) (float) (backgroundBitmap.getHeight() * 0.9);
        Bitmap extra = BitmapFactory.decodeResource(res, R.drawable.vcard_four_wf);
        cardBitmap = scaleBitmap(extra, newHeight, 1);
        // 16 columns and 14 rows; the row count matches the 14-row limit in markCardAt.
        cellWidth = cardBitmap.getWidth() / 16.0;
        cellHeight = cardBitmap.getHeight() / 14.0;
        if (!extra.equals(cardBitmap)) {
            extra.recycle();
        }
        currentBitmap = backgroundBitmap;
        // The window starts in MODE_FLIP with the background shown, whatever the current
        // orientation.
        this.mode = MODE_FLIP;
        //顺手记录使用的是哪一个游戏
        serviceName = ServiceStopper2.getContextSimpleName(service);
    }

    /**
     * 指定位图回收
     *
     * @param bitmap
     */
    private void recycleBitmap(Bitmap bitmap) {
        // Tolerates null and already recycled bitmaps, so toggle can pass every field without
        // checks.
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * Only called in MODE_FLIP. It needs cardBitmap and backgroundBitmap loaded and places the
     * sheet 1/30 of the background width from the left and 1/12 of its height from the top.
     */
    private void drawCardIcon(Canvas canvas) {
        Bitmap icon = this.cardBitmap;
        Paint paint = new Paint();
        canvas.drawBitmap(icon, backgroundBitmap.getWidth() / 30, backgroundBitmap.getHeight() / 12, paint);
    }

    /**
     * Closing needs two taps within 2000 ms: the first only shows a toast and stores its time, the
     * second opens HomeActivity and stops the hosting service. Since lastClickTime starts at 0,
     * the first tap always shows the toast. A second tap 1500 ms later closes; one 2500 ms later
     * just restarts the wait.
     */
    public void handleCloseRequest() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
        } else {
            Intent main = new Intent();
            main.setClass(service.getApplicationContext(), HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an activity.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(main);
            service.stopSelf();
        }
    }

    /**
     * 记录一张牌并擦除记牌器上对应的位置。
     * 53和54对应第0行的两个位置，14和0记在第0行，其余牌值按对13取余定位到行。
     *
     * @param card
     */
    public void addCard(int card) {
        try {
            // 54 and 53 go straight to row 0, columns 0 and 1, without touching any count.
            if (card == 54) {
                markCardAt(0, 0);
            } else if (card == 53) {
                markCardAt(0, 1);
            } else if (card == 14 || card == 0) {
                // 14 and 0 share row 0. Its count goes from -1 to 0 for the first such card, so
                // that card lands in column 0 and the next in column 1.
                cycleIndex = 0;
                cardCounts[cycleIndex] += 1;
                markCardAt(cycleIndex, cardCounts[cycleIndex]);
            } else {
                // Searches for the row equal to card % 13, and a remainder of 0 becomes row 13: 5
                // goes to row 5, 27 to row 1 and 13 to row 13. The row's count is bumped before
                // erasing, so its n-th card erases column n-1.
                cycleIndex = 0;
                while (cycleIndex < 14) {
                    if (card % 13 == cycleIndex) {
                        if (cycleIndex == 0) {
                            cycleIndex = 13;
                        }
                        cardCounts[cycleIndex] += 1;
                        break;
                    }
                    cycleIndex++;
                }
                // cycleIndex is static and still holds the last row used after the call.
                markCardAt(cycleIndex, cardCounts[cycleIndex]);
            }
        } catch (Exception e) {
            // Any exception while recording only shows a toast, and a count already bumped stays
            // bumped.
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将x和y映射到卡牌图片上的像素位置，调用eraseCardArea()进行清除
     *
     * @param x
     * @param y
     */
    public void markCardAt(int x, int y) {

        //纵向按牌值分行
        double cardPX = cellHeight * x;
        //横向按已记录的张数分列
        double cardPY = cellWidth * y;

        //传递的参数是要删除的方格的位置，乘以cell的宽高之后
        //就已经是转换过的像素值了。
        int cardX = 0;
        // Rows outside 0 to 13 leave both pixel values at 0.
        int cardY = 0;

        //只有在卡牌图片的行数范围内才换算位置，单位像素
        if (x >= 0 && x < 14) {
            // Row x scales cellHeight into a pixel y, and column y scales cellWidth into a pixel
            // x. With cells of 10 by 12.86, row 5 column 2 gives cardY 64 and cardX 20.
            cardY = (int) cardPX;
            cardX = (int) cardPY;
        }
        //调用删除方格的方法
        eraseCardArea(cardX, cardY);
    }

    /**
     * Converts every character first, then records the values in order. An empty string records
     * nothing, and a null one throws on toCharArray.
     */
    public void addCardsFromText(String text) {
        char[] chars = text.toCharArray();
        ArrayList<Integer> cardList = new ArrayList<Integer>();
        for (char c : chars) {
            int card = charToValue(c);
            cardList.add(card);
        }
        for (int c : cardList) {
            addCard(c);
        }
    }

    /**
     * 计算字符所表示的牌在游戏中的牌值
     * 如果是不知名牌就会返回0
     *
     * @param c
     * @return
     */
    private int charToValue(char c) {
        // 0 is both the value of 'E' and the fallback for characters no case covers, and addCard
        // puts 0 on row 0.
        int value = 0;
        switch (c) {
            // Letters and digits map in reverse order: 'A' to 'D' give 6 down to 3, '1' and '2'
            // give 2 and 1, and '3' to '9' give 13 down to 7. So "3A" records 13 then 6, on rows
            // 13 and 6.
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
            case 'E':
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
            default:
                // Reached only by characters without a case. parseInt succeeds for other digit
                // characters; for anything else the exception is printed and value stays 0.
                try {
                    value = Integer.parseInt(c + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return value;
    }

    /**
     * 重置记牌器。参数为true时重新载入牌面图片并清空计数，之后刷新画面。
     *
     * @param boo 是否重新载入牌面图片并清空计数
     */
    public void resetCards(boolean boo) {
        // With true, decodes a fresh card sheet at 90% of the background height, which brings back
        // every erased cell, and sets all counts back to -1. This needs backgroundBitmap loaded,
        // which toggle clears. With false it only redraws.
        if (boo) {
            int newHeight = (int) (float) (backgroundBitmap.getHeight() * 0.9);
            Bitmap extra = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_four_wf);
            cardBitmap = scaleBitmap(extra, newHeight, 1);
            cycleIndex = 0;
            for (index = 0; index < 205; index++) {
                cardCounts[index] = -1;
            }
        }
        //刷新画面
        refresh();
    }

    /**
     * 擦除记牌器指定坐标的内容。这个方法会将指定的区域清除
     * 而不是指定的内容
     *
     * @param cardx
     * @param cardy
     */
    public void eraseCardArea(int cardx, int cardy) {
        //从距卡牌图片右边缘cardx处开始向左遍历
        try {
            // Columns are counted from the right edge: with a sheet 160 wide, cellWidth 10 and
            // cardx 20, i runs from 139 down to 130, so column 0 is the rightmost cell. Rows run
            // from cardy to just under cardy plus cellHeight.
            for (int i = cardBitmap.getWidth() - cardx - 1; i >= cardBitmap.getWidth() - cardx - cellWidth; i--) {
                for (int j = cardy; j < cardy + cellHeight; j++) {
                    //只处理图片范围内的像素
                    if (j >= 0 && j < cardBitmap.getHeight() && i >= 0 && i < cardBitmap.getWidth()) {
                        cardBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            //刷新记牌器画面
            refresh();
        } catch (Exception e) {
            // Any exception is only logged, so the redraw above is skipped in that case.
            Log.e("超出边界", cardBitmap.getHeight() + "，" + cardBitmap.getHeight() / 14 + "，" + cardBitmap.getWidth() / 8);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A null currentBitmap means toggle has dropped the bitmaps, so nothing is laid out.
        if (currentBitmap == null) return;
        // Portrait shows the logo docked at the bottom in MODE_CLOSE; landscape shows the
        // background at the top in MODE_FLIP. Other orientations keep the current state but still
        // re-apply the layout.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                mode = MODE_CLOSE;
                currentBitmap = logoBitmap;
                gravity = Gravity.BOTTOM;
                marginBottom = 3;
                positionX = 0;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                mode = MODE_FLIP;
                currentBitmap = backgroundBitmap;
                gravity = Gravity.TOP;
                marginBottom = 5;
                positionX = 0;
                break;
            }
            default:
                break;
        }
        setLayout(positionX, gravity, marginBottom,//
                currentBitmap.getWidth(),//
                currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * The background or logo is always drawn; the card sheet is added on top only in MODE_FLIP.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (mode == MODE_FLIP) {
            drawCardIcon(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int imageHeight = backgroundBitmap.getHeight();
        // The threshold is 60% of the background height and is compared with the touch Y; a
        // 200-pixel background gives 120.
        int hideButtonWidth = (int) (imageHeight * 0.6);
        switch (event.getAction()) {
            // Only ACTION_UP is handled, so a tap acts once, on release.
            case MotionEvent.ACTION_UP:
                Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()//
                        + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + hideButtonWidth);
                switch (mode) {
                    case MODE_CLOSE: {
                        handleCloseRequest();
                        return true;
                    }
                    case MODE_FLIP: {
                        // A touch above the threshold resumes the hosting service's modules. The
                        // cast is made only when serviceName matches that service's simple name,
                        // and other hosts get no call.
                        if (event.getY() < hideButtonWidth) {
                            Log.e(logTag, "玩家点击了切换到横屏" + hideButtonWidth + "," + imageHeight + "，" + serviceName);
                            if (serviceName.equals("Child_Dlbh_wfbhService")){
                                ((Child_Dlbh_wfbhService) service).resumeModules();
                            }else if (serviceName.equals("Child_WlBh_wfService")){
                                ((Child_WlBh_wfService) service).resumeModules();
                            }
                        }
                        // Below the threshold, positionX flips between 0 and screenWidth and
                        // marginBottom between 5 and 3. A Y exactly at the threshold does neither.
                        if (event.getY() > hideButtonWidth) {
                            if (positionX == 0) {
                                positionX = screenWidth;
                                marginBottom = 3;
                            } else {
                                positionX = 0;
                                marginBottom = 5;
                            }
                            Log.e("原始值", "" + positionX);
                        }
                    }
                    break;
                    case MODE_RESET: {
                        currentBitmap = backgroundBitmap;
                        mode = MODE_FLIP;
                        break;
                    }
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + positionX);
                // Every handled branch except MODE_CLOSE ends here: the layout is re-applied with
                // the current gravity, margin and bitmap size, pushed to the window manager and
                // redrawn.
                setLayout(0, gravity, marginBottom,//
                        currentBitmap.getWidth(),//
                        currentBitmap.getHeight());
                windowManager.updateViewLayout(CardCounterWindow.this, layoutParams);
                refresh();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

}
