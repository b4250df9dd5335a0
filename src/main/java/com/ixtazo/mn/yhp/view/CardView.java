/*
 * Floating overlay that shows a card sheet and blanks one cell for each card reported as played,
 * so the sheet shows what is left. The constructor loads and scales the background, logo and sheet
 * bitmaps, then sizes the window. playCardString maps characters to values, and playCard turns
 * each value into a row (slot) and a column (how many of that slot were seen so far) using the
 * static cardState array. markCard and eraseCardArea then make that cell transparent. Taps switch
 * modes, resume the owning service, flip the overlay's side, or close the service. After toggle
 * frees the bitmaps, drawing, touch and configuration handling skip their work.
 */
package com.ixtazo.mn.yhp.view;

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
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_ZgzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_ZgzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_ZgzWrService;

import java.util.ArrayList;

public class CardView extends GravityOverlayView {
    // 调试用标签
    public final String tag = this.getClassName();
    // 册册数 
    public static int totalCards = 54;
    // 位图常用参数
    private final int MODE_IDLE = 0;
    private final int MODE_PLAY = 1;
    private final int MODE_PAUSE = 2;
    private boolean ready = false;
    protected int mode = -1;// 现在模式
    protected int counter = 0;// 计数器
    protected int viewWidth;// 自定义View宽度

    // 位图
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap reserveBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap unusedBitmap = null;
    // 册底位图
    protected Bitmap cardBitmap = null;
    // 位图帧
    protected Bitmap[] bitmapFrames = null;
    // 是否可用
    protected boolean enabled = true;
    protected long lastBackPressTime = 0;
    // 当前文本
    protected String text = "";
    protected String extraText = "";
    // x轴偏移 
    protected int offsetX = 0;
    // 布局标记
    protected int xOffset = 0;
    // 方向模式： 48上-靠左，80下-靠左，53上-靠右，85下-靠右
    protected int gravity = Gravity.TOP;
    protected int gravityMode = Gravity.RIGHT;
    protected int unusedCount = 3;
    protected double cellHeight = 0;
    protected double cellWidth = 0;

    // 构造函数
    public CardView(Context context) {
        super(context);
        // 加载册册背景
        loadBitmaps(context);
        // 重置册册
        resetCards(false);

        // 设置布局大小
        setLayout(xOffset, gravity, gravityMode, currentBitmap.getWidth(),
                currentBitmap.getHeight());
        // Sets all 54 counts to -1 so a slot's first card increments to column 0. cardState is
        // static, so this also clears counts left by any earlier instance.
        for (loopIndex = 0; loopIndex < 54; loopIndex++) {
            cardState[loopIndex] = -1;
        }
    }

    /**
     * 生命周期与显示
     */
    // 加载常用位图
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        // !!!首次加载空画布效果图
        Bitmap aBnullmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
        // 缩放至手机屏幕高度的0.55倍
        int nh = (int) (screenHeight * 0.55f);
        // The original is recycled only when scaleBitmap returned a different object, so the
        // bitmap kept for display is never freed.
        landscapeBitmap = scaleBitmap(aBnullmap, nh, 1);
        if (!aBnullmap.equals(landscapeBitmap)) {
            aBnullmap.recycle();
        }
        viewWidth = landscapeBitmap.getWidth();
        // !!!竖屏logo效果图
        Bitmap aBlogoA = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        // The portrait logo is a quarter of the scaled background's height.
        portraitBitmap = scaleBitmap(aBlogoA, landscapeBitmap.getHeight() / 4, 1);// 缩放至高度的1/4，避免太大
        // 回收A
        if (!aBlogoA.equals(portraitBitmap))
            aBlogoA.recycle();

        // !!!加载册底
        nh = (int) (float) (landscapeBitmap.getHeight() * 0.9);
        // The sheet is 0.9 of the background height and is split into 4 columns by 14 rows: a
        // 400x700 sheet gives cells 100 wide and 50 high, which markCard multiplies by column and
        // row.
        Bitmap cardA = BitmapFactory.decodeResource(res, R.drawable.vcard);
        cardBitmap = scaleBitmap(cardA, nh, 1);
        // 格子大小间距
        cellWidth = cardBitmap.getWidth() / 4.0;
        cellHeight = cardBitmap.getHeight() / 14.0;
        // 回收册底
        if (!cardA.equals(cardBitmap))
            cardA.recycle();
        // 设置默认当前为本图
        currentBitmap = landscapeBitmap;
        // 默认为播放模式
        mode = MODE_PLAY;

        // onTouchEvent compares this simple name to choose which service class to cast service to
        // before calling resumeModules.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private String serviceName = "";

    // 释放位图
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        else if (bitmap.isRecycled())
            return;
        else
            bitmap.recycle();
    }

    // 绘制当前内容
    private void drawCurrent(Canvas canvas) {
        if (currentBitmap == null)
            return;
        // 创建画笔
        Paint paint = new Paint();
        // 在画布上画位图
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    // 绘制册册 
    private void drawCardBack(Canvas canvas) {

        Bitmap card = cardBitmap;
        Paint paint = new Paint();
        // The sheet is inset by one twelfth of the background's width and height: a 600x1200
        // background places it at (50, 100).
        int left = landscapeBitmap.getWidth() / 12;
        int top = landscapeBitmap.getHeight() / 12;
        canvas.drawBitmap(card, left, top, paint);
    }

    // 销毁自定义View
    @Override
    public void toggle() {
        // Setting mode to -1 and currentBitmap to null makes onDraw, onTouchEvent and
        // onConfigurationChanged skip their work, so they never touch the bitmaps recycled below.
        super.toggle();
        // 重置缓冲状态，停止读取效果图
        mode = -1;
        currentBitmap = null;

        recycleBitmap(portraitBitmap);
        portraitBitmap = null;

        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;

        recycleBitmap(reserveBitmap);
        reserveBitmap = null;

        recycleBitmap(spareBitmap);
        spareBitmap = null;

        recycleBitmap(cardBitmap);
        cardBitmap = null;

        if (bitmapFrames != null) {
            for (int i = 0; i < bitmapFrames.length; i++) {
                recycleBitmap(bitmapFrames[i]);
            }
            bitmapFrames = null;
        }
    }

    // 配置更改，默认方向设定，竖屏、横屏
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After toggle, currentBitmap is null, so no layout update is attempted.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                // 强制隐藏
                mode = MODE_IDLE;
                // Portrait shows only the logo at bottom-left and enters idle mode, in which taps
                // go to closeCardService.
                currentBitmap = portraitBitmap;
                gravity = Gravity.BOTTOM;
                gravityMode = Gravity.LEFT;
                xOffset = 0;
                break;

            case Configuration.ORIENTATION_LANDSCAPE: //横屏
                mode = MODE_PLAY;
                currentBitmap = landscapeBitmap;
                gravity = Gravity.TOP;
                gravityMode = Gravity.RIGHT;
                xOffset = 0;
                break;
            default:
                break;
        }
        // The window takes the size of the chosen bitmap, so it shrinks to the logo in portrait
        // and grows back in landscape.
        setLayout(xOffset, gravity, gravityMode, currentBitmap.getWidth(),
                currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 处理绘制控件必须重写该方法,绘制瞬间前被调用
        drawCurrent(canvas);// 绘制当前内容
        if (mode == MODE_PLAY)
            drawCardBack(canvas);// 绘制册册 
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null)
            return super.onTouchEvent(event);
        int backgroundHeight = landscapeBitmap.getHeight();
        // Tap zones come from the background height: with height 1000, y<400 resumes the service
        // and y>600 flips the side. Taps between those heights only relayout and redraw.
        int horizontalY = (int) (backgroundHeight * 0.6);
        int portraitY = (int) (backgroundHeight * 0.4);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                switch (mode) {
                    case MODE_PAUSE:
                        currentBitmap = landscapeBitmap;
                        mode = MODE_PLAY;
                        break;

                    case MODE_PLAY:
                        if (event.getY() < portraitY) {
                            Log.e(tag, "玩家点击了切换到横屏" + portraitY + "," + backgroundHeight + "，" + serviceName);
                            // 旋转到横屏
                            if (serviceName.equals("Child_Dtpq_ZgzService")) {
                                ((Child_Dtpq_ZgzService) service).resumeModules();
                            } else if (serviceName.equals("Child_Jzyl_ZgzService")) {
                                ((Child_Jzyl_ZgzService) service).resumeModules();
                            } else if (serviceName.equals("Child_Dtmj_ZgzWrService")) {
                                ((Child_Dtmj_ZgzWrService) service).resumeModules();
                            } else if (serviceName.equals("Child_Wyiqp_ZgzService")) {
                                ((Child_Wyiqp_ZgzService) service).resumeModules();
                            }
                        }

                        // xOffset alternates between 0 and screenWidth, and gravityMode alternates
                        // between RIGHT and LEFT along with it.
                        if (event.getY() > horizontalY) {
                            // 计算偏移值,左右切换
                            if (xOffset == 0) {
                                xOffset = screenWidth;
                                gravityMode = Gravity.LEFT;
                            } else {
                                xOffset = 0;
                                gravityMode = Gravity.RIGHT;
                            }
                            Log.e("原始值", xOffset + "");
                        }
                        break;
                    case MODE_IDLE:
                        closeCardService();
                        // Returns before the relayout so a tap on the idle logo changes nothing
                        // but the close prompt.
                        return true;
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + xOffset);
                setLayout(0, gravity, gravityMode, currentBitmap.getWidth(),
                        currentBitmap.getHeight());
                // Applies the updated layoutParams to the window before refresh redraws the
                // contents.
                windowManager.updateViewLayout(this, layoutParams);

                refresh();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 游戏业务功能
     */
    public void closeCardService() {
        // 双击关闭服务
        long clickTime = System.currentTimeMillis();
        // A first tap, or one more than 2000 ms after the last, only shows the hint and records
        // the time. A second tap within 2000 ms opens HomeActivity and stops the service.
        if ((clickTime - lastBackPressTime) > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackPressTime = clickTime;
        } else {
            // 返回主页
            Intent intent2 = new Intent();
            intent2.setClass(service.getApplicationContext(),
                    HomeActivity.class);
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent2);
            // 停止掉当前服务
            service.stopSelf();
        }
    }

    // 字符转牌值
    private int charToValue(char value) {
        // Ranks map in reverse order: '1' gives 2, '2' gives 1, and '3' through 'D' give 13 down
        // to 3. The result is later used directly as a row by playCard.
        int iVal = 0;
        switch (value) {
            case '1':
                iVal = 2;
                break;
            case '2':
                iVal = 1;
                break;
            case '3':
                iVal = 13;
                break;
            case '4':
                iVal = 12;
                break;
            case '5':
                iVal = 11;
                break;
            case '6':
                iVal = 10;
                break;
            case '7':
                iVal = 9;
                break;
            case '8':
                iVal = 8;
                break;
            case '9':
                iVal = 7;
                break;
            case 'A':
                iVal = 6;
                break;
            case 'B':
                iVal = 5;
                break;
            case 'C':
                iVal = 4;
                break;
            case 'D':
                iVal = 3;
                break;
            // 借用E表示王
            case 'E':
                // The joker 'E' keeps 0, which playCard sends to row 0.
                break;
            default:
                // The only digit left is '0', which parses to 0. Every other character fails to
                // parse, so all unlisted characters also return 0 and land in the joker row.
                try {
                    iVal = Integer.parseInt("" + value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return iVal;
    }

    // 切牌
    public static int[] cardState = new int[totalCards]; // 定义54张，标准的，其它的可以自定义多少张
    public static int loopIndex = 0;
    public static int currentSlot = 0; // 当前槽

    public void playCard(int src) {
        try {
            // 通过数字值，切牌(0-14)
            if (src == 54) {
                markCard(0, 0);
            } else if (src == 53) {
                markCard(0, 1);
            } else if (src == 14 || src == 0) {
                // 0 and 14 advance the row-0 count and erase that column, so the first such card
                // goes from -1 to column 0.
                currentSlot = 0; // 借用E表示王
                cardState[currentSlot]++;
                markCard(currentSlot, cardState[currentSlot]);
            } else {

                // 计算放到哪个槽位，摆出哪个数字牌
                for (currentSlot = 0; currentSlot < 14; currentSlot++) {
                    // The row is src mod 13, with remainder 0 moved to row 13: src 5 gives row 5,
                    // and src 13 or 26 gives row 13. The count for that row is incremented before
                    // erasing.
                    if (src % 13 == currentSlot) {
                        if (currentSlot == 0) {
                            currentSlot = 13;
                        }

                        cardState[currentSlot]++;
                        break;
                    }
                }
                markCard(currentSlot, cardState[currentSlot]);

            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }

    // 按槽位和张数擦除对应格子
    public void markCard(int tmpI, int tmpJ) {
        // The row index sets the top edge and the count sets the offset from the right edge. With
        // cellHeight 50, cellWidth 100 and a 400-wide sheet, markCard(3, 1) clears rows 150–199 in
        // columns 299 down to 200.
        double cellH = cellHeight * tmpI;
        double cellW = cellWidth * tmpJ;

        int xx = 0;
        int baseX = 0;
        // Row indexes outside 0–13 fall back to (0, 0), the top-right cell.
        if (tmpI < 0 || tmpI >= 14) {
            xx = 0;
        } else {
            xx = (int) cellH;
            baseX = (int) cellW;
        }
        eraseCardArea(baseX, xx);
    }

    public void playCardString(String aCardStr) {
        // All characters are converted first, then played in order. An empty string erases
        // nothing.
        char[] chArr = aCardStr.toCharArray();
        ArrayList<Integer> aCard = new ArrayList<Integer>();
        for (char ch : chArr) {
            aCard.add(charToValue(ch));
        }
        for (Integer card : aCard) {
            playCard(card.intValue());
        }
    }

    // 重置册册
    public void resetCards(boolean isReset) {
        // Only true loads a fresh sheet, restoring the erased cells, and resets all counts and the
        // slot. The constructor passes false, which only redraws.
        if (isReset) {
            // 重置册册
            int nh = (int) (float) (landscapeBitmap.getHeight() * 0.9);
            cardBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.vcard), nh, 1);

            currentSlot = 0;
            for (loopIndex = 0; loopIndex < 54; loopIndex++) {
                cardState[loopIndex] = -1;
            }
        }
        // 强制重绘
        refresh();
    }

    // 擦除已打牌区域
    public void eraseCardArea(int baseX, int xx) {
        try {

            // Clears one cell leftwards from baseX pixels in from the right edge. With width 400,
            // cellWidth 100 and baseX 100, x runs 299 down to 200.
            for (int i = cardBitmap.getWidth() - baseX - 1; i >= (cardBitmap.getWidth() - baseX - cellWidth); i--) {
                for (int j = xx; j < (xx + cellHeight); j++) {
                    if (j >= (0) && i < (cardBitmap.getHeight())
                            && i >= (0) && i < (cardBitmap.getWidth())) {
                        // onDraw paints the background before the sheet, so the background shows
                        // through each transparent cell.
                        cardBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            // 强制重绘
            refresh();
        } catch (Exception e) {
            // Exceptions from erasing are only logged with the sheet height, row height and column
            // width. Any cells already cleared stay cleared, and no refresh follows.
            Log.e("超出边界", (cardBitmap.getHeight()) + "，" + (cardBitmap.getHeight() / 14) + "，" + (cardBitmap.getWidth() / 4));
        }
    }
}
