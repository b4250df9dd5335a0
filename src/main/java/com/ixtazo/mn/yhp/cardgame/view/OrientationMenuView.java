/*
 * A floating overlay that acts as a card tracker: in landscape it draws a background panel with a
 * card-grid image over it, and clears one grid cell each time a card is reported; in portrait it
 * shrinks to a logo that closes the tracker on a second tap. Cards arrive as a character string
 * through parseCardString, which maps each character with charToCardValue and passes the value to
 * addCardValue. addCardValue picks a grid row, advances that row's counter in the static
 * cardCounts, and clears the matching cell through placeCard and eraseCardPixels. resetState(true)
 * reloads a fresh grid and resets the counters. After toggle recycles the bitmaps, currentBitmap
 * is null, so the touch and configuration handlers return early.
 */
package com.ixtazo.mn.yhp.cardgame.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_tsdg28Service;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_TsdgService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;
import java.util.List;

/*
 * 自定义的横竖屏菜单按钮
 * */
public class OrientationMenuView extends GravityOverlayView {
    /**
     * Log tag, taken from the class name by getClassName.
     */
    public final String tag = getClassName();
    private final int STATE_NONE = 0;// 状态

    private final int STATE_FIRST = 1;// 状态

    private final int STATE_SECOND = 2;// 状态

    /**
     * STATE_FIRST shows the panel with the grid, STATE_NONE shows the portrait logo, and -1 is the
     * value after toggle, which onTouchEvent hands to the superclass.
     */
    protected int menuMode = -1;// 菜单按钮所处的模式

    protected int pendingState = STATE_NONE;// 前置状态

    protected Bitmap logoBitmap = null;// 横竖屏游戏按钮初始位图

    protected Bitmap landscapeBitmap = null;// 横竖屏游戏按钮横屏模式位图

    protected Bitmap currentBitmap = null;// 横竖屏游戏按钮当前模式位图

    protected Bitmap cachedBitmap = null;// 缓存Bitmap

    protected Bitmap tempBitmap = null;// 横竖屏游戏按钮缓存位图

    protected Bitmap extraBitmap = null;// 横竖屏游戏按钮中转位图

    protected Bitmap cardBitmap = null;// 牌位图

    protected Bitmap[] bitmapArray = null;// 游戏按钮位图组

    protected boolean enabled = true;// 菜单按钮是否可用

    protected long lastClickTime = 0L;// 上次点击时间

    protected String label = "";// 状态

    protected String title = "";

    protected int menuWidth;

    protected int padding = 0;// 菜单偏移量

    protected int offsetX = 0;// 坐标偏移量

    protected int gravity = Gravity.TOP;// 显示位置

    protected int gravityValue = Gravity.RIGHT;// 普通显示位置

    protected double cellHeight = 0;// 格子高度

    protected double cellWidth = 0;// 格子宽度

    /**
     * Sets the size of cardCounts, but addCardValue only ever writes rows 0 to 13.
     */
    public static int cardTotal = 108;    // 牌位总数

    /**
     * Static, so the counts are shared by every instance. Each counter starts at -1, so the first
     * card in a row is incremented to 0 and clears column 0, the second clears column 1, and so
     * on.
     */
    public static int[] cardCounts = new int[cardTotal];        //各牌位剩余牌

    private boolean drawing = false;    // 绘制标志
    /**
     * Static loop counter, reused by the constructor and by resetState when they fill cardCounts.
     */
    public static int loopIndex;        //循环索引

    /**
     * Static; addCardValue leaves it holding the row chosen for the last card.
     */
    public static int suitIndex;        //花色索引

    private String gameClass = "";    //游戏标识


    /**
     * 构造
     *
     * @param context
     */
    public OrientationMenuView(Context context) {
        // loadBitmaps must run before setLayout, because it is what sets currentBitmap, whose size
        // becomes the overlay size.
        super(context);
        loadBitmaps(context);
        // With false this only redraws; the counters are reset just below instead.
        resetState(false);
        setLayout(offsetX, gravity, gravityValue, currentBitmap.getWidth(), currentBitmap.getHeight());
        loopIndex = 0;
        while (loopIndex < cardTotal) {
            cardCounts[loopIndex] = -1;
            loopIndex ++;
        }
    }

       /**
        * Maps one character to a card value. For example, '3' gives 13, which addCardValue turns
        * into row 13, because 13 % 13 is 0. 'E' leaves the value at 0. Any other character reaches
        * the default branch: a digit such as '0' parses to itself, and a non-digit makes parseInt
        * throw, which is printed, so the method returns 0.
        */
       private int charToCardValue(char ch) {
        int ret = 0;
        switch (ch) {
            case 'A':
                ret = 6;
                break;
            case 'B':
                ret = 5;
                break;
            case 'C':
                ret = 4;
                break;
            case 'D':
                ret = 3;
                break;
            case 'E':
                break;
            case '1':
                ret = 2;
                break;
            case '2':
                ret = 1;
                break;
            case '3':
                ret = 13;
                break;
            case '4':
                ret = 12;
                break;
            case '5':
                ret = 11;
                break;
            case '6':
                ret = 10;
                break;
            case '7':
                ret = 9;
                break;
            case '8':
                ret = 8;
                break;
            case '9':
                ret = 7;
                break;
            default:
                try {
                    ret = Integer.parseInt(ch + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return ret;
    }
    /**
     * 加载位图
     *
     * @param context
     */
    private void loadBitmaps(Context context) {
        // Decodes the panel, logo and card-grid images and scales them relative to the screen and
        // to one another. Each source image is recycled only when scaleBitmap returned a different
        // object, so a bitmap that is still in use is never recycled.
        Resources res = context.getResources();
        Bitmap tmpLand = BitmapFactory.decodeResource(res, R.drawable.vbg_null_four);
        // The panel is scaled against 39% of the screen height.
        landscapeBitmap = scaleBitmap(tmpLand, (int) (screenHeight * 0.39F), 1);
        if (!tmpLand.equals(landscapeBitmap)) {
            tmpLand.recycle();
        }
        menuWidth = landscapeBitmap.getWidth();
        // Used as the logo's scale target: a quarter of the panel's height.
        int logoWidth = landscapeBitmap.getHeight() / 4;
        Bitmap tmpPort = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(tmpPort, logoWidth, 1);
        if (!tmpPort.equals(logoBitmap)) {
            tmpPort.recycle();
        }
        float playHeight = (float) (landscapeBitmap.getHeight() * 0.9);
        Bitmap cards = BitmapFactory.decodeResource(res, R.drawable.vcard_four_me);
        cardBitmap = scaleBitmap(cards, (int) playHeight, 1);
        // The grid is 8 columns by 14 rows. For example, a 400 x 700 grid gives cells of 50 x 50.
        cellWidth = cardBitmap.getWidth() / 8.0;
        cellHeight = cardBitmap.getHeight() / 14.0;
        if (!cards.equals(cardBitmap)) {
            cards.recycle();
        }
        // The view starts in landscape mode, showing the panel with its grid.
        currentBitmap = landscapeBitmap;
        menuMode = STATE_FIRST;
        // The simple class name of the hosting context. onTouchEvent compares it to service class
        // names to decide which cast and call to make.
        gameClass = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 回收Bitmap
     *
     * @param bitmap
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        if (bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * 画背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Bitmap bmp = currentBitmap;
        Paint paint = new Paint();
        canvas.drawBitmap(bmp, 0, 0, paint);
    }

    /**
     * 画卡牌
     *
     * @param canvas
     */
    private void drawCardBitmap(Canvas canvas) {
        Bitmap bmp = cardBitmap;
        Paint paint = new Paint();
        // The grid is inset by 1/30 of the panel's width and 1/12 of its height, using integer
        // division.
        canvas.drawBitmap(bmp, landscapeBitmap.getWidth() / 30, landscapeBitmap.getHeight() / 12, paint);
    }

    /**
     * 返回主界面
     */
    public void returnToHome() {
        // Two taps within 2000 ms close the tracker. For example, with lastClickTime at 0, a tap
        // at 10000 shows the toast and stores 10000; a tap at 11500 is 1500 ms later, so it opens
        // HomeActivity in a new task and stops the service.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            // 停止浮动记牌器
            service.stopSelf();
        }
    }

    /**
     * 玩家卡牌增加计数
     *
     * @param card
     */
    public void addCardValue(int card) {
        // Values 54 and 53 clear the fixed cells at row 0, columns 0 and 1, without touching any
        // counter. Values 14 and 0 advance the row-0 counter. Any other value uses card % 13 as
        // the row, with remainder 0 becoming row 13. For example, 5 goes to row 5 and 26 goes to
        // row 13. The column cleared is the row's counter after the increment.
        try {
            int suit = 0;

            if (card == 54) {
                placeCard(0, 0);
            } else if (card == 53) {
                placeCard(0, 1);
            } else {
                if (card == 14 || card == 0) {
                    suit = 0;
                    suitIndex = suit;
                    cardCounts[suitIndex]++;
                    suit = suitIndex;
                } else {
                    // suitIndex is moved to 13 inside the loop, and the break exits right away, so
                    // it keeps the value 13 rather than carrying on to 14.
                    for (suitIndex = 0; suitIndex < 14; suitIndex++) {
                        if (card % 13 == suitIndex) {
                            if (suitIndex == 0) {
                                suitIndex = 13;
                            }
                            cardCounts[suitIndex]++;
                            break;
                        }
                    }
                    suit = suitIndex;
                }
                placeCard(suit, cardCounts[suit]);
            }
        } catch (Exception ex) {
            // Any exception while counting or clearing is reported only by this toast; the
            // counters keep whatever was already applied.
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化卡牌上的痕迹
     */
    public void placeCard(int row, int column) {
        // Turns a grid row and column into pixel offsets. For example, row 5, column 2 with 50 x
        // 50 cells gives sy = 250 and xy = 100. A row outside 0 to 13 leaves both offsets at 0.
        double drawableSlotY = cellHeight * row;
        double drawableSlotX = cellWidth * column;
        int xy = 0;
        int sy = 0;
        if (row >= 0 && row < 14) {
            sy = (int) drawableSlotY;
            xy = (int) drawableSlotX;
        }
        eraseCardPixels(xy, sy);
    }

    /**
     * 处理开局发牌
     *
     * @param cardStr
     */
    public void parseCardString(String cardStr) {
        // Every character is mapped first, then each value is applied in string order.
        char[] cardChars = cardStr.toCharArray();
        List<Integer> cardValues = new ArrayList<Integer>();
        int weizhi = 0;
        for (char ch : cardChars) {
            weizhi = charToCardValue(ch);
            cardValues.add(weizhi);
        }
        for (int cardValue : cardValues) {
            addCardValue(cardValue);
        }
    }

    /**
     * 重置状态
     *
     * @param onOff
     */
    public void resetState(boolean onOff) {
        // 切换界面后需重新绘制卡牌
        if (onOff) {
            // Decodes a new, unerased grid from the resources so that every cell shows again, then
            // puts all counters back to -1.
            float playHeight = (float) (landscapeBitmap.getHeight() * 0.9);
            Bitmap cards = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_four_me);
            cardBitmap = scaleBitmap(cards, (int) playHeight, 1);
            loopIndex = 0;
            suitIndex = 0;
            loopIndex = 0;
            while (loopIndex < cardTotal) {
                cardCounts[loopIndex] = -1;
                loopIndex ++;
            }
        }
        // Runs in both cases, so resetState(false) simply redraws the view.
        refresh();
    }

    /**
     * 回收位图资源
     */
    @Override
    public void toggle() {
        // Nulls currentBitmap so that onTouchEvent and onConfigurationChanged return early
        // afterwards. recycleBitmap skips bitmaps that are null or already recycled.
        super.toggle();
        menuMode = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(cachedBitmap);
        cachedBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
        recycleBitmap(cardBitmap);
        cardBitmap = null;
        if (bitmapArray != null) {
            for (int i = 0; i < bitmapArray.length; i++) {
                recycleBitmap(bitmapArray[i]);
            }
            bitmapArray = null;
        }
    }

    /**
     * 绘制卡牌
     *
     * @param x
     * @param y
     */
    public void eraseCardPixels(int x, int y) {
        // Clears one cell to transparent pixels. Columns are counted in from the right edge: with
        // a width of 400, x = 100 and a cell width of 50, i runs from 299 down to 250, and c runs
        // from y up to y + cellHeight.
        try {
            int pixel = 0;
            // x is scanned leftward from x pixels in from the right edge. Only the given column's
            // cell is set to transparent (pixel 0).
            for (int i = cardBitmap.getWidth() - x - 1; i >= cardBitmap.getWidth() - x - cellWidth; i--) {
                for (int c = y; c < y + cellHeight; c++) {
                    if (c < 0 || i >= cardBitmap.getHeight() || i < 0 || i >= cardBitmap.getWidth())
                        continue;
                    cardBitmap.setPixel(i, c, pixel);
                }
            }
            refresh();
        } catch (Exception ex) {
            // If clearing fails, the grid sizes are logged and no refresh happens.
            Log.e("超出边界", cardBitmap.getHeight() + "，" + cardBitmap.getHeight() / 14 + "，" + cardBitmap.getWidth() / 8);
        }
    }

    /**
     * 调整屏幕
     *
     * @param newConfig
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Once toggle has nulled currentBitmap, this method does nothing beyond the superclass
        // call.
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            // Landscape shows the panel at the top right.
            case Configuration.ORIENTATION_LANDSCAPE:
                menuMode = STATE_FIRST;
                currentBitmap = landscapeBitmap;
                gravity = Gravity.TOP;
                gravityValue = Gravity.RIGHT;
                offsetX = 0;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait shows the logo at the bottom left. STATE_NONE makes onDraw skip the
                // grid, and a tap goes to returnToHome.
                menuMode = STATE_NONE;
                currentBitmap = logoBitmap;
                gravity = Gravity.BOTTOM;
                gravityValue = Gravity.LEFT;
                offsetX = 0;
                break;

            // An undefined orientation keeps the current mode and bitmap, but the layout is still
            // reapplied below.
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
        setLayout(offsetX, gravity, gravityValue, currentBitmap.getWidth(), currentBitmap.getHeight());
        // The new size and gravity take effect only after the window manager receives the updated
        // params.
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 绘制
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The grid is drawn only in STATE_FIRST.
        if (menuMode == STATE_FIRST) {
            drawCardBitmap(canvas);
        }
    }

    /**
     * 触碰事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        // The split is always measured on the panel's height, whatever bitmap is showing. For
        // example, a height of 500 gives splitY = 300: a tap at y = 120 resumes modules, and a tap
        // at y = 400 moves the panel to the other side.
        int playerMenuHeight = landscapeBitmap.getHeight();
        int splitY = (int) (playerMenuHeight * 0.6);
        // Only ACTION_UP is handled here; every other action goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + splitY);
                switch (menuMode) {
                    case STATE_NONE: {
                        returnToHome();
                        return true;
                    }
                    case STATE_FIRST: {
                        if (event.getY() < splitY) {
                            // 切换为横屏模式
                            Log.e(tag, "玩家点击了切换到横屏" + splitY + "," + playerMenuHeight + "，" + gameClass);
                            // The service is cast only when the context's class name matches that
                            // service, so other hosts skip the call.
                            if (gameClass.equals("Child_Dq_TsdgService")) {
                                ((Child_Dq_TsdgService) service).resumeModules();
                            } else if (gameClass.equals("Child_Dq_Jzxlmj_tsdg28Service")) {
                                ((Child_Dq_Jzxlmj_tsdg28Service) service).resumeModules();
                            }
                        }
                        // A tap exactly at splitY matches neither branch. Below it, each
                        // tap flips the menu between the right and left sides.
                        if (event.getY() > splitY) {
                            if (offsetX == 0) {
                                offsetX = screenWidth;
                                gravityValue = Gravity.LEFT;
                            } else {
                                offsetX = 0;
                                gravityValue = Gravity.RIGHT;
                            }
                            Log.e("原始值", offsetX + "");
                        }
                        break;
                    }
                    case STATE_SECOND:
                        // Switches back to the landscape panel.
                        currentBitmap = landscapeBitmap;
                        menuMode = STATE_FIRST;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + offsetX);
                // Recomputes the layout from the current gravity and bitmap size, pushes it to the
                // window manager and redraws, whichever state branch ran.
                setLayout(0, gravity, gravityValue, currentBitmap.getWidth(), currentBitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }
}
