/*
 * Draws a floating card-tracking window: in landscape it shows a background image with a grid
 * image of card backs on top, and in portrait it shows a small logo. A string of card codes goes
 * through parseCards, which maps each character with toCardValue. recordCard then picks a grid row
 * and raises that row's static count, and markCard with eraseCardPixels clears the matching cell
 * to transparent so the background shows through. Counts live in static fields shared by all
 * instances, and the grid is only restored by resetCounts(true). After toggle recycles the
 * bitmaps, currentBitmap is null, so drawing, touches and configuration changes return early.
 */
package com.ixtazo.mn.yhp.cardtracker;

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
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;

import java.util.ArrayList;

/**
 * 记牌器悬浮窗
 */
public class CardRecorderOverlay extends GravityOverlayView {
    /**
     * Length of cardCounts; recordCard only ever indexes the first 15 entries.
     */
    public static int CARD_COUNT = 108;
    /**
     * Row chosen by the latest recordCard call; static, so shared by every instance.
     */
    public static int currentCard;
    /**
     * Per-row count of cards already marked. It starts at -1, so the first mark of a row lands in
     * column 0, the rightmost cell.
     */
    public static int[] cardCounts = new int[CARD_COUNT];
    public final String tag = getClassName();
    /**
     * Static counter reused by both reset loops.
     */
    public static int loopIndex;
    private final int MODE_CLOSED = 0;
    /**
     * Holds MODE_CLOSED or MODE_LANDSCAPE, or -1 after toggle; onDraw and onTouchEvent branch on
     * this field.
     */
    protected int orientation = -1;
    private final int MODE_LANDSCAPE = 1;
    /**
     * 当前模式
     */
    protected int state = MODE_CLOSED;
    private final int MODE_PORTRAIT = 2;
    protected Bitmap logoBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Bitmap iconBitmap = null;
    protected Bitmap cardBackBitmap = null;
    protected Bitmap[] frameBitmaps = null;
    protected int bitmapWidth;

    protected boolean visible = true;
    protected long lastTapTime = 0;
    protected String pendingText = "";
    protected String lastText = "";

    protected int topOffset = 0;

    /**
     * Tracks which side the window sits on, 0 or screenWidth, and is flipped by taps on the lower
     * part. setLayout in onTouchEvent is passed 0, so this value only decides the next gravity.
     */
    protected int xPosition = 0;
    protected int verticalGravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;
    /**
     * Size of one grid cell in cardBackBitmap pixels: 1/14 of its height and 1/8 of its width, set
     * in loadBitmaps.
     */
    protected double cellHeight = 0;
    protected double cellWidth = 0;
    private boolean initialized = false;
    private String serviceName = "";

    public CardRecorderOverlay(Context context) {

        super(context);
        loadBitmaps(context);
        resetCounts(false);

        // The size comes from currentBitmap, which loadBitmaps has set to the landscape image.
        setLayout(xPosition, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        // Every count starts at -1, so the first recordCard for a row raises it to 0 and erases
        // the rightmost column.
        for (loopIndex = 0; loopIndex < 108; loopIndex++) {
            cardCounts[loopIndex] = -1;
        }


    }

    /**
     * Maps one character of a card string to the value recordCard expects. '1' gives 2, '2' gives
     * 1, '3' to '9' give 13 down to 7, 'A' to 'D' give 6 down to 3, 'E' gives 0 and 'L' gives -2.
     * The digit '0' parses and yields -1; any other character fails the parse, prints a stack
     * trace and returns 0.
     */
    private int toCardValue(char c) {
        int result = 0;
        switch (c) {
            case '1':
                result = 2;
                break;
            case '2':
                result = 1;
                break;
            case '3':
                result = 13;
                break;
            case '4':
                result = 12;
                break;
            case '5':
                result = 11;
                break;
            case '6':
                result = 10;
                break;
            case '7':
                result = 9;
                break;
            case '8':
                result = 8;
                break;
            case '9':
                result = 7;
                break;
            case 'A':
                result = 6;
                break;
            case 'B':
                result = 5;
                break;
            case 'C':
                result = 4;
                break;
            case 'D':
                result = 3;
                break;
            case 'E':
                result = 0;
                break;
            case 'L':
                result = -2;
                break;
            default:
                try {
                    Integer.parseInt("" + c);
                    result = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return result;
    }

    /**
     * 加载图片
     */
    private void loadBitmaps(Context context) {
        // Each image is decoded, scaled by scaleBitmap, and the decoded source is recycled only
        // when a different object came back, so a returned source is never recycled. Sizes chain:
        // the landscape image comes from screenHeight times 0.39, the logo from a quarter of its
        // height, and the card grid from 0.9 of its height.
        Resources res = context.getResources();
        Bitmap tmp;
        float widthRatio = 0.39f;
        tmp = BitmapFactory.decodeResource(res, R.drawable.vbg_null_four);
        landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * widthRatio), 1);
        if (!(tmp.equals(landscapeBitmap))) {
            tmp.recycle();
        }
        bitmapWidth = landscapeBitmap.getWidth();
                /*
                加载横屏插件图
				 */


        /*
		加载LOGO图片
		 */
        int logoRatio = 4;
        tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(tmp, landscapeBitmap.getHeight() / logoRatio, 1);
        if (!(tmp.equals(logoBitmap))) {
            tmp.recycle();
        }


          /*
		加载牌背景图片
		*/
        double heightRatio = 0.9;
        tmp = BitmapFactory.decodeResource(res, R.drawable.vcard_four);
        cardBackBitmap = scaleBitmap(tmp, (int) (float) (landscapeBitmap.getHeight() * heightRatio), 1);
        // The grid is 8 columns by 14 rows; for example, a 400 by 700 grid gives cells 50 wide and
        // 50 high.
        cellWidth = cardBackBitmap.getWidth() / 8.0;
        cellHeight = cardBackBitmap.getHeight() / 14.0;
        if (!(tmp.equals(cardBackBitmap))) {
            tmp.recycle();
        }
        // The window starts in landscape mode with the landscape image until a configuration
        // change or touch alters it.
        currentBitmap = landscapeBitmap;
        orientation = MODE_LANDSCAPE;
        // serviceName is compared in onTouchEvent before service is cast.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }


    /**
     * 安全回收
     *
     * @param bitmap
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    private void drawMain(Canvas canvas) {

        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    //绘制我的牌子
    private void drawCardBack(Canvas canvas) {
        Bitmap bitmapCardBack = cardBackBitmap;
        Paint paint = new Paint();
        int rate = 30;
        int rate1 = 12;
        // The grid is drawn over the landscape image, offset by 1/30 of its width and 1/12 of its
        // height. Erased cells are transparent, so the image beneath shows through.
        canvas.drawBitmap(bitmapCardBack, landscapeBitmap.getWidth() / rate, landscapeBitmap.getHeight() / rate1, paint);

    }

    public void exitToHome() {

        // Closing needs two taps within 2000 ms. The first only shows a toast and stores its time,
        // and a second tap inside the window opens HomeActivity and stops the service. For
        // example, taps at 0 and 1500 ms exit, while taps at 0 and 2500 ms just toast again.
        long now = System.currentTimeMillis();
        if (now - lastTapTime > 2000) {
            String toastText = "再次点击关闭记牌器！";
            Toast.makeText(service, toastText, Toast.LENGTH_SHORT).show();
            lastTapTime = now;
        } else {
            Intent intent = new Intent();
            intent.setClass(
                    service.getApplicationContext(),
                    HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context such as a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            service.stopSelf();

        }
    }


    public void recordCard(int card) {

        try {


            // Codes 54 and 53 each erase a fixed cell in row 0 (columns 0 and 1) without touching
            // any count.
            if (card == 54) {
                markCard(0, 0);
            } else if (card == 53) {
                markCard(0, 1);
            } else {
                // Codes 0 and 14 are sent to row 0 explicitly, since 14 % 13 would otherwise land
                // in row 1.
                if (card == 14 || card == 0) {
                    currentCard = 0;
                    cardCounts[currentCard]++;
                    markCard(currentCard, cardCounts[currentCard]);
                } else {

                    // Other codes take row card % 13, with remainder 0 moved to row 13. For
                    // example, card 15 gives row 2, and if that row's count was -1 it becomes 0
                    // and the rightmost cell of row 2 is cleared. A negative code matches no
                    // remainder, so the loop ends with currentCard 14 and markCard falls back to
                    // the corner cell.
                    for (currentCard = 0; currentCard < 14; currentCard++) {
                        if (card % 13 != currentCard) continue;
                        if (currentCard == 0) {
                            currentCard = 13;
                        }
                        ++(cardCounts[currentCard]);
                        break;
                    }
                    markCard(currentCard, cardCounts[currentCard]);
                }
            }
        } catch (Exception e) {
            // Any exception while counting or erasing ends in this toast instead of propagating.
            Toast.makeText(getContext(),"牌值擦除异常",Toast.LENGTH_SHORT).show();
        }
    }

    public void markCard(int cardIndex, int cardCount) {
        // Converts a row index and a count into pixel offsets into cardBackBitmap. For example,
        // row 3 and count 2 with 50-pixel cells give y 150 and an offset of 100 from the right
        // edge. Rows outside 0 to 13 fall back to the corner cell.
        int row = (int) (cellHeight * cardIndex);
        int column = (int) (cellWidth * cardCount);
        if (cardIndex < 0 || cardIndex >= 14) {
            column = 0;
            row = 0;
        }
        eraseCardPixels(column, row);

    }


    public void parseCards(String cards) {
        // Values are collected first and recorded afterwards, one card per character. The negative
        // results from '0' and 'L' are dropped here.
        char[] array = cards.toCharArray();
        ArrayList<Integer> cardValues = new ArrayList<Integer>();
        for (char c : array) {
            int value = toCardValue(c);
            if (value >= 0) {
                cardValues.add(value);
            }
        }
        for (Integer value : cardValues) {
            recordCard(value);
        }
    }

    public void resetCounts(boolean doReset) {
        // With true, a freshly decoded grid replaces the erased one, all counts return to -1 and
        // currentCard to 0. With false it only redraws, as the constructor does.
        if (doReset) {
            double heightRatio2 = 0.9;
            cardBackBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_four), (int) (float) (landscapeBitmap.getHeight() * heightRatio2), 1);
            for (loopIndex = 0; loopIndex < 108; loopIndex++) {
                cardCounts[loopIndex] = -1;
            }
            currentCard = 0;
        }

        refresh();
    }


    @Override
    public void toggle() {
        // After super.toggle, every bitmap is recycled and nulled. Orientation -1 keeps onDraw
        // from reaching drawCardBack, and the null currentBitmap makes drawMain, touches and
        // configuration changes return early.
        super.toggle();
        orientation = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        this.logoBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
        recycleBitmap(cardBackBitmap);
        cardBackBitmap = null;
        if (frameBitmaps != null) {

            for (int i = 0; i < frameBitmaps.length; i++) {

                recycleBitmap(frameBitmaps[i]);

            }
            frameBitmaps = null;
        }

    }


    /**
     * Clears one cellWidth by cellHeight rectangle to transparent, counting column pixels from the
     * right edge, then calls refresh. Any exception is caught and logged with the grid dimensions.
     */
    public void eraseCardPixels(int column, int row) {
        try {


            // Columns are counted leftward from the right edge. For example, with a width of 400,
            // cellWidth of 50 and column 0, i runs from 399 down to 350.
            for (int i = cardBackBitmap.getWidth() - column - 1; i >= cardBackBitmap.getWidth() - column - cellWidth; i--) {
                for (int j = row; j < row + cellHeight; j++) {
                    if (j < 0 || i >= cardBackBitmap.getHeight() || i < 0 || i >= cardBackBitmap.getWidth()) {
                        continue;
                    }
                    cardBackBitmap.setPixel(i, j, Color.TRANSPARENT);
                }
            }
            refresh();
        } catch (Exception e) {
            Log.e("超出边界", cardBackBitmap.getHeight() + "，" + cardBackBitmap.getHeight() / 14 + "，" + cardBackBitmap.getWidth() / 8);
        }
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns early once toggle has released the bitmaps.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            // Portrait shows only the logo, anchored bottom-left, in MODE_CLOSED; landscape shows
            // the full panel at top-right. Other orientation values keep the current bitmap and
            // gravity, and the window is then resized to the chosen bitmap.
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = MODE_CLOSED;
                currentBitmap = logoBitmap;
                verticalGravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                xPosition = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = MODE_LANDSCAPE;
                currentBitmap = landscapeBitmap;
                verticalGravity = Gravity.TOP;
                horizontalGravity = Gravity.RIGHT;
                xPosition = 0;
                break;
            default:
                break;
        }
        setLayout(xPosition, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        // Applies the new layout params to the window that is already shown.
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMain(canvas);
        // Only landscape mode draws the grid; in MODE_CLOSED only the logo appears.
        if (orientation != MODE_LANDSCAPE) {
            return;
        }
        drawCardBack(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) return super.onTouchEvent(event);
        // Taps are split at 60% of the landscape image height; for example, a height of 200 gives
        // splitY 120.
        int percentWidth = 60;
        int splitY = (int) (landscapeBitmap.getHeight() * (percentWidth / 100.0));
        int action = event.getAction();
        switch (action) {
            // Only ACTION_UP is handled; every other action goes to the superclass.
            case MotionEvent.ACTION_UP:
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + splitY);

                switch (orientation) {
                    // On the portrait logo, a tap goes to the double-tap exit.
                    case MODE_CLOSED:
                        exitToHome();
                        return true;
                    case MODE_LANDSCAPE:
                        if (event.getY() < splitY) {
                            Log.e(tag, "玩家点击了切换到横屏" + splitY + "," + landscapeBitmap.getHeight() + "，" + serviceName);


                            // The simple-name check ensures service is that class before the cast.
                            if (serviceName.equals("Child_Wyiqp_DdzwrService")) {
                                ((Child_Wyiqp_DdzwrService) (service)).resumeModules();
                            }
                        }
                        float gravityMax = splitY;
                        // The lower part moves the window to the other side. From the start
                        // (RIGHT, xPosition 0), the first tap gives LEFT and screenWidth, and the
                        // next gives RIGHT and 0. A tap exactly at splitY does neither.
                        if (event.getY() > gravityMax) {
                            horizontalGravity = (xPosition == 0) ? Gravity.LEFT : Gravity.RIGHT;
                            xPosition = (xPosition == 0) ? screenWidth : 0;
                            Log.e("原始值", "" + xPosition);
                        }
                        break;
                    case MODE_PORTRAIT:
                        currentBitmap = landscapeBitmap;
                        orientation = MODE_LANDSCAPE;

                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + xPosition);
                // x is passed as 0, so the side is set only by horizontalGravity.
                setLayout(0, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                break;
            default:
                return super.onTouchEvent(event);
        }


        return true;
    }


}
