/*
 * Draws a floating overlay that shows a grid image of cards and erases one cell of it for each
 * card reported as played. loadImages scales the background, logo and grid bitmaps from the screen
 * height and derives a 14-row by 4-column cell size. setCards turns a string into values through
 * parseCardValue, addCard picks a row and a per-row column from the static cardCounts array, and
 * placeCard and clearArea make that cell transparent before refresh(). Orientation changes swap
 * between the logo and the grid background. Taps on the background either resume the owning
 * service's modules or flip the overlay between sides, and toggle() recycles the bitmaps so later
 * handlers stop at the null currentBitmap.
 */
package com.ixtazo.mn.yhp.card.view2;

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
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlWakenService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengSirenService;

import java.util.ArrayList;

/**
 * 竖版记牌器悬浮窗。　在记牌图上擦除已出的牌，点击上方切换到横版，点击下方在左右两侧之间移动。
 */
public class CardCounterView extends GravityOverlayView {

    public final String tag = getClassName();

    /**
     * 服务名
     */
    private String serviceName = "";

    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;
    private final int STATE_DONE = 2;

    private boolean initialized = false;

    /**
     * 0：竖屏显示logo，1：横屏显示记牌器，-1：已释放
     */
    protected int displayMode = -1;
    protected int cellSize = 0;
    protected int viewWidth;  //背景图宽度
    protected Bitmap logoBitmap = null; // logo竖屏图片
    protected Bitmap backgroundBitmap = null; // 背景横屏图
    /**
     * Bitmap drawn by drawBackground and used for the window size. It points at backgroundBitmap
     * or logoBitmap rather than holding its own pixels, and null means the view was released.
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap startBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;
    /**
     * Grid image whose pixels clearArea overwrites with transparent. resetCards(true) replaces it
     * with a newly decoded copy, which brings erased cells back.
     */
    protected Bitmap cardBitmap = null; //记牌图
    protected Bitmap[] cardImages = null;
    protected boolean enabled = true;
    /**
     * Time of the last first tap, read by handleBack to detect a second tap within 2000 ms.
     */
    protected long lastClickTime = 0;
    protected String leftHistory = "";
    protected String rightHistory = "";
    protected int marginX = 0;

    /**
     * Alternates between 0 and screenWidth in the bottom touch zone.
     */
    protected int offsetX = 0;

    protected int verticalGravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;

    public static int cardCount =54;
    protected int columns = 3;
    /**
     * Cell size of the grid image, set in loadImages as height/14 and width/4. It is kept as a
     * double so row * rowHeight is cast to int only once, in placeCard.
     */
    protected double rowHeight = 0;
    protected double columnWidth = 0;
    public static int loopIndex;
    public static int cursor;
    /**
     * Static, so it is shared by every instance of this class. Each slot holds the last used
     * column of its row, with -1 meaning none yet, so the first card of a row lands in column 0.
     * addCard only touches indexes 0 to 13 of the 54 slots.
     */
    public static  int[] cardCounts = new int[cardCount];


    /**
     * loadImages must run first, because setLayout below reads currentBitmap's size and resetCards
     * relies on the loaded bitmaps.
     */
    public CardCounterView(Context context) {
        super(context);
        //加载图片
        loadImages(context);
        //刷新
        resetCards(false);
        //初始化新布局
        setLayout(offsetX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        //给卡牌状态初始化，全部-1
        for (loopIndex = 0; loopIndex < 54; loopIndex++) {
            cardCounts[loopIndex] = -1;
        }
    }


    /**
     * Maps one character to the row value used by addCard: '3' to '9' give 13 down to 7, 'A' to
     * 'D' give 6 down to 3, '1' gives 2 and '2' gives 1. 'E' leaves 0. Any other character reaches
     * the default branch, where '0' parses to 0 and a non-digit throws, prints the stack trace and
     * also yields 0.
     */
    private int parseCardValue(char character) {
        int value = 0;
        switch (character) {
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
            default:
                try {
                    value = Integer.parseInt(character + "");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
        }
        return value;
    }

    /**
     * Decodes and scales three images, recycling each decoded original only when scaleBitmap
     * returned a different object, so a returned original stays usable. The logo is sized from a
     * quarter of the background height and the grid from 90% of it. The grid's width/4 and
     * height/14 become columnWidth and rowHeight. The view starts in mode 1 with the background
     * shown.
     */
    private void loadImages(Context context) {
        Resources resources = context.getResources();
        // 读取背景图
        Bitmap rawBitmap = BitmapFactory.decodeResource(resources,
                R.drawable.vbg_null);
        backgroundBitmap = scaleBitmap(rawBitmap, (int) (screenHeight * 0.55F), 1);
        if (!rawBitmap.equals(backgroundBitmap)) {
            rawBitmap.recycle();
        }
        viewWidth=backgroundBitmap.getWidth();

        int maxWidth = backgroundBitmap.getHeight() / 4;

        // 读取logo图
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        logoBitmap = scaleBitmap(rawBitmap, maxWidth, 1);
        if (!rawBitmap.equals(logoBitmap)) {
            rawBitmap.recycle();
        }

        // 读取空牌
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.vcard_waken);
        cardBitmap =scaleBitmap(rawBitmap,(int) (float) (backgroundBitmap.getHeight()*0.9), 1);//获取存放扑克牌的透明背景图片
        columnWidth =cardBitmap.getWidth()/4.0;
        rowHeight=cardBitmap.getHeight()/14.0;

        if (!rawBitmap.equals(cardBitmap)) {
            rawBitmap.recycle();
        }
        currentBitmap = backgroundBitmap;
        displayMode = 1;
        // onTouchEvent compares this name to pick the service class to cast to.
        serviceName= ServiceStopper2.getContextSimpleName(context) ;
  }

    /**
     * Skips null and already recycled bitmaps, so toggle can pass every field without checks.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }


    //画出横屏和竖屏背景图
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    //画内容图
    private void drawCardImage(Canvas  canvas) {
        Bitmap  temp = cardBitmap;
        Paint paint = new Paint();
        // The grid is inset by one twelfth of the background's width and height.
        canvas.drawBitmap(temp, backgroundBitmap.getWidth()/12, backgroundBitmap.getHeight()/12, paint);
    }


    //再次点击时关闭记牌器并返回首页
    public void handleBack() {

        // Needs two taps within 2000 ms. A first tap, or one after the window has passed, shows a
        // toast and stores the time. A second tap opens HomeActivity and stops the service.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context.
        long now = System.currentTimeMillis();
        long serialTime = now - lastClickTime;
        if (serialTime > 2000) {
            Toast.makeText(service , "再次点击关闭记牌器！" , Toast.LENGTH_SHORT).show();
            lastClickTime = now;
            return;
        } else {
            //关闭前启动起始页面
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
        }
    }

    /**
     * 记录一张已出的牌，并擦除记牌图上对应的位置
     */
    public void addCard(int value) {
        // Value 54 goes to row 0, column 0 and value 53 to row 0, column 1, without changing
        // cardCounts. Values 14 and 0 use row 0 with its own count. Other values use value % 13 as
        // the row, and the incremented cardCounts entry becomes the column. Example: the first 5
        // gives row 5, cardCounts[5] goes from -1 to 0, so the cell is (5, 0); a second 5 gives
        // (5, 1). A negative value matches no row and clears row 0, column 0. Any exception shows
        // a toast.
        try {
            int row=0;
            int column=0;
            if (value == 54) {
                placeCard(row, column);
            } else if (value == 53) {
                placeCard(row, column + 1);
            } else {
                if (value == 14 || value == 0) {
                    cursor =0;
                    cardCounts[cursor]++;
                    row = cursor;
                    column = cardCounts[cursor];
                } else {
                    for (cursor = 0; cursor < 14; cursor++) {
                        if (value % 13 == cursor) {
                            if (cursor==0){
                            // A remainder of 0 (13, 26, 39, 52) maps to the last row. The break
                            // right after stops the loop from running on with the changed cursor.
                            cursor=13;
                            }
                            cardCounts[cursor]++;
                            row = cursor;
                            column=cardCounts[cursor];
                            break;
                        }
                    }
                }
                placeCard(row, column);
            }
        }catch (Exception exception){
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 按行列擦除记牌图上对应的区域，行越界时擦除起始位置的区域
     */
    public void placeCard(int row,int column) {
        //得到间隔高宽(double)
        double top=row *rowHeight;
        // With rowHeight 20 and columnWidth 30, row 5 and column 1 give top 100 and left 30.
        double left=column * columnWidth;

        int choosedTop=0;
        int choosedleft=0;

            // A row outside 0 to 13 leaves both offsets at 0. clearArea measures left from the
            // right edge, so the top-right cell is cleared instead.
            if (row >= 0 && row < 14) {
                choosedTop=(int)top;
                choosedleft=(int)left;
            }

        this.clearArea(choosedleft,choosedTop);//除去牌值

    }

    /**
     * 批量记录已出的牌
     */
    public void setCards(String str){
        // Parses every character first, then records the values in string order. An empty string
        // records nothing.
        char[] cardArray = str.toCharArray();//将牌值分割成字符数组
        ArrayList<Integer> values = new ArrayList<Integer>();
        for (char character : cardArray) {
            values.add(parseCardValue(character));
        }
        for (Integer value : values) {
            addCard(value);
        }
    }

    /**
     * With all false, only refresh() runs. With true, the grid is decoded and scaled again, which
     * restores every erased cell, and all 54 counts return to -1 so each row starts again at
     * column 0.
     */
    public void resetCards(boolean all){
        /*获取扑克牌的背景图片*/
        if(all) {
            Bitmap  bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard_waken);
            cardBitmap =scaleBitmap(bitmap,(int) (float) (backgroundBitmap.getHeight()*0.9), 1);//创建记牌器背景图片
            //统计每个卡位置的数量复位
            loopIndex=0;
            cursor =0;
            for (loopIndex = 0; loopIndex < 54; loopIndex++) {
                cardCounts[loopIndex] = -1;
            }
        }
        refresh();
    }

    /**
     * 隐藏组件 在销毁前 清除所有的bmp对象
     */
    @Override
    public void toggle() {
        // After super.toggle(), displayMode -1 and a null currentBitmap make
        // onConfigurationChanged and onTouchEvent return early instead of using recycled bitmaps.
        super.toggle();
        displayMode = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        recycleBitmap(startBitmap);
        startBitmap = null;
        recycleBitmap(stopBitmap);
        stopBitmap = null;
        recycleBitmap(cardBitmap);
        cardBitmap = null;
        if (cardImages != null) {
            for (int i = 0; i < cardImages.length; i++) {
                recycleBitmap(cardImages[i]);
            }
            cardImages = null;
        }
    }

    /**
     * 除去区域
     * @param left 距右边的偏移
     * @param top 距顶部的偏移
     */
    public void clearArea( int left,int top){
        // left is measured from the right edge: x runs from width-left-1 down to
        // width-left-columnWidth, and y runs from top for rowHeight pixels. Example: width 120,
        // columnWidth 30 and left 30 clear x from 89 down to 60. Negative coordinates are skipped.
        // If setPixel throws, the error is logged with the bitmap's sizes and refresh() does not
        // run.
        try{
            //从右向左横向循环，纵向循环
            for (int x =cardBitmap.getWidth()-left-1; x >=cardBitmap.getWidth()-left- columnWidth; x--) {
                for (int j =  top; j < top+rowHeight; j++) {
                    if (j >= 0 && x < cardBitmap.getHeight() && x >= 0 && x < cardBitmap.getWidth()) {
                        //将制定高宽的像素点设置无色
                        cardBitmap.setPixel(x, j, Color.TRANSPARENT);
                    }
                }
            }
            refresh();
        }catch(Exception e){
            Log.e("超出边界",cardBitmap.getHeight()+"，"+cardBitmap.getHeight()/14+"，"+cardBitmap.getWidth()/4);
        }
    }

    /**
     * 横竖屏切换
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // currentBitmap is null once toggle() has released the bitmaps.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            // Portrait shows the logo at the bottom-left and landscape shows the grid at the
            // top-right. Both reset the side offset to 0.
            case Configuration.ORIENTATION_PORTRAIT:
                displayMode = 0;
                currentBitmap = logoBitmap;

                verticalGravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                offsetX = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                displayMode = 1;
                currentBitmap = backgroundBitmap;

                verticalGravity = Gravity.TOP;
                horizontalGravity = Gravity.RIGHT;
                offsetX = 0;
                break;
            default:
                break;
        }
        //传入偏移量、对齐方式、宽、高
        setLayout(
                offsetX,
                verticalGravity,
                horizontalGravity,
                currentBitmap.getWidth(),
                currentBitmap.getHeight()
        );
        // The new size and gravity take effect only when the window manager receives the updated
        // layoutParams.
        windowManager.updateViewLayout(this, layoutParams);

    }


    /**
     * 主要显示内容
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // In logo mode only the logo is drawn.
        if (displayMode == 1) {
            drawCardImage(canvas);
        }
    }


    /**
     * 自身操作
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        } else {
            //背景图高度
            int backgroundHeight = backgroundBitmap.getHeight();
            //下切换区域
            int ytop = (int) (backgroundHeight * 0.6);
            //上切换区域
            int ytop2 = (int) (backgroundHeight * 0.4);
            switch (event.getAction()) {
                // Only the release of a touch acts, so one tap triggers once.
                case MotionEvent.ACTION_UP:
                    Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                    switch (displayMode) {
                        case 0:
                            // In logo mode any tap goes to the two-tap close.
                            handleBack();
                            return true;
                        case 1:
                            if (event.getY() < ytop2) {//切换到横屏
                                Log.e(tag, "玩家点击了切换到横屏"+ytop2+","+backgroundHeight+"，"+serviceName);
                                // The name selects the concrete service class to cast service to.
                                // An unlisted name does nothing.
                                if(serviceName.equals("Child_WlWakenService")) {
                                    ((Child_WlWakenService) service).resumeModules();
                                }else if(serviceName.equals("Child_Xlsxmj_WakengService")) {
                                    ((Child_Xlsxmj_WakengService) service).resumeModules();
                                }else if(serviceName.equals("Child_Xlsxmj_WakengSirenService")) {
                                    ((Child_Xlsxmj_WakengSirenService) service).resumeModules();
                                }else if(serviceName.equals("Child_FeiyDdz_PdkSrService")){
                                    ((Child_FeiyDdz_PdkSrService) service).resumeModules();
                                }else if(serviceName.equals("Child_Wl_WakenSiService")) {
                                    ((Child_Wl_WakenSiService) service).resumeModules();
                                }
                            }
                            if (event.getY() > ytop) {//左右角切换

                                // offsetX and the gravity change together, moving the overlay
                                // between the right and left sides.
                                if (offsetX == 0) {
                                    offsetX = screenWidth;
                                    horizontalGravity = Gravity.LEFT;
                                } else {
                                    offsetX = 0;
                                    horizontalGravity = Gravity.RIGHT;
                                }
                                Log.e("原始值", (offsetX) + "");
                            }
                            break;
                        case 2:
                            currentBitmap = backgroundBitmap;
                            displayMode = 1;
                            break;
                        default:
                            return super.onTouchEvent(event);
                    }

                    Log.e("左右切换", ":::" + (offsetX));

                    //传入偏移量、对齐方式、宽、高
                    setLayout(
                            0,
                            verticalGravity,
                            horizontalGravity,
                            currentBitmap.getWidth(),
                            currentBitmap.getHeight()
                    );
                    // setLayout receives offset 0, so the side depends on horizontalGravity alone.
                    // updateViewLayout applies the layout and refresh redraws.
                    windowManager.updateViewLayout(this, layoutParams);
                    refresh();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

}
