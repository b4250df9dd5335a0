/*
 * Draws a floating overlay that, in landscape, shows the remaining count of each of 14 card kinds
 * as small number tiles over a background strip, with a restart button on the left. loadImages
 * scales the background, logo, number strip and buttons from the screen height, and splitCards
 * cuts the strip into four square tiles. setCardType fills cardCounts, removeCard maps a card
 * value to an index and decrements it, and drawCards picks the tile matching each positive count.
 * In landscape, taps either pause the owning service's modules or ask it to reset the game. Taps
 * on the portrait logo close through handleBack, and toggle() recycles the bitmaps.
 */
package com.ixtazo.mn.yhp.card.view2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlWakenService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengSirenService;

/**
 * 横版记牌器悬浮窗。　显示每种牌的剩余数量，点击右侧切换到竖版，点击左侧重新开始。
 */
public class CardTrackerView extends ToggleOverlay {

    public final String tag = getClassName();

    /**
     * 服务名
     */
    private String serviceName = "";

    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;
    private final int STATE_DONE = 2;

    /**
     * 0：竖屏显示logo，1：横屏显示记牌器，-1：已释放
     */
    protected int displayMode = -1;
    protected int cellSize = 0; // 卡牌边长
    protected int buttonSize;  //背景图高度，按钮图片大小
    protected Bitmap logoBitmap = null; // logo竖屏图片
    protected Bitmap backgroundBitmap = null; // 背景横屏图
    /**
     * Points at logoBitmap or backgroundBitmap. It is null after toggle(), which makes the touch
     * handler fall back to default handling.
     */
    protected Bitmap currentBitmap = null;
    protected Bitmap startBitmap = null; // 开始按钮
    protected Bitmap stopBitmap = null; // 停止按钮
    protected Bitmap restartBitmap = null; // 重新开始按钮
    /**
     * Four square tiles, where index i is the image shown for a remaining count of i + 1.
     */
    protected Bitmap[] cardBitmaps = null;
    protected boolean enabled = true;
    protected long lastClickTime = 0;
    /**
     * Remaining count per kind, indexed by the mapping in removeCard.
     */
    protected int[] cardCounts;

   /**
    * Entries are joined with | by addHistory. setCardType clears both histories.
    */
   protected String leftHistory="";// 左边卡牌历史记录
    protected String rightHistory="";//右边卡牌历史记录


    /**
     * loadImages must run first, because initLayoutParams reads currentBitmap. The overlay starts
     * in logo mode 0.
     */
    public CardTrackerView(Context context) {
        super(context);
        loadImages(context);
        this.setCardType(0);
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }


    /**
     * Decodes and scales each image, recycling the decoded original only when scaleBitmap returned
     * a different object. Buttons and logo share buttonSize, the background height, so they line
     * up with the strip.
     */
    private void loadImages(Context context) {
        Resources resources = context.getResources();
        // 读取横屏背景图
        Bitmap rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsr);
        backgroundBitmap = scaleBitmap(rawBitmap, (int) (screenHeight * 0.13F), 1);
        if (!rawBitmap.equals(backgroundBitmap)) {
            rawBitmap.recycle();
        }
        buttonSize=backgroundBitmap.getHeight();

        // 读取logo图
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        logoBitmap = scaleBitmap(rawBitmap, buttonSize, 1);
        if (!rawBitmap.equals(logoBitmap)) {
            rawBitmap.recycle();
        }

        // 读取数字图  获取所有小木牌图片
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_red);
        // The number strip is scaled to 48.6% of the background height.
        Bitmap numBitmap = scaleBitmap(rawBitmap, (int) (backgroundBitmap.getHeight() * 0.486F), 1);
        if (!rawBitmap.equals(numBitmap)) {
            rawBitmap.recycle();
        }

        int width = numBitmap.getWidth() / 4;
        int height = numBitmap.getHeight();
        // cellSize is the smaller of a quarter of the strip width and the strip height, so the
        // four tiles are square and fit inside. Example: a 200x40 strip gives 50 against 40, so
        // 40.
        cellSize = width > height ? height : width;
        splitCards(numBitmap);
        // splitCards has already recycled the strip, so this check prevents a second recycle.
        if (!numBitmap.isRecycled()) {
            numBitmap.recycle();
        }

        // 读取开始按钮
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_start_20170118);
        startBitmap = scaleBitmap(rawBitmap, buttonSize, 1);
        if (!rawBitmap.equals(startBitmap)) {
            rawBitmap.recycle();
        }
        // 读取停止按钮
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_stop_20170118);
        stopBitmap = scaleBitmap(rawBitmap, buttonSize, 1);
        if (!rawBitmap.equals(stopBitmap)) {
            rawBitmap.recycle();
        }
        // 读取横屏重新开始
        rawBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(rawBitmap, buttonSize, 1);
        if (!rawBitmap.equals(restartBitmap)) {
            rawBitmap.recycle();
        }

        currentBitmap = logoBitmap;
        displayMode = 0;
        serviceName= ServiceStopper2.getContextSimpleName(context) ;
    }

    //把所有木牌分割出来放到数组中
    protected void splitCards(Bitmap rawBitmap) {
        // Tile i is cut at x = cellSize * i, so tile 0 is the leftmost quarter and shows a count
        // of 1.
        cardBitmaps = new Bitmap[4];
        for (int i = 0; i < cardBitmaps.length; i++) {
            //从rawBitmap抽出长宽为cellSize的图像
            cardBitmaps[i] = Bitmap.createBitmap(rawBitmap, cellSize * i, 0, cellSize, cellSize);
        }
        // The strip passed in is recycled here, so the caller must not draw it afterwards.
        rawBitmap.recycle();
    }

    //防止重复释放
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
    private void drawCards(Canvas canvas) {
        // Each kind with a positive count draws the tile for that count at y = cellSize and x =
        // cellSize * index + 2.6 * cellSize. With cellSize 20, index 3 lands at x 112. Counts of 0
        // or below draw nothing. Counts start at 4 at most and removeCard only lowers them, so the
        // tile index stays within the four tiles.
        if (cardBitmaps == null) {
            return;
        }
        Bitmap t1 = currentBitmap;
        if (t1 == null) {
            return;
        }
        Paint paint = new Paint();
        //偏移量
        int xOffset = (int) (cellSize * 2.6);
        if (cardCounts == null) {
            return;
        }
        //根据数量画出木牌
        for (int cardIndex = 0; cardIndex < cardCounts.length; cardIndex++) {
            if (cardCounts[cardIndex] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[cardIndex] - 1], cellSize * cardIndex + xOffset, cellSize, paint);
            }
        }
    }

    //画横屏的重新开始键
    private void drawPlayButton(Canvas canvas) {
        Bitmap  temp = restartBitmap;
        Paint paint = new Paint();
        // The restart button sits at one eleventh of the background width, at the top.
        canvas.drawBitmap(temp, backgroundBitmap.getWidth()/11, 0, paint);

    }


    public void handleBack() {

        // Same two-tap rule as the portrait overlay: a tap more than 2000 ms after the last stored
        // one only shows a toast. The closing tap also calls ServiceStopper2.stopAllServices after
        // stopSelf.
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
             ServiceStopper2.stopAllServices(this.getContext());
        }
    }

    /**
     * 设置牌类游戏类型，初始化每种牌的剩余数量
     */
    public void setCardType(int cardType) {
        // cardType is only logged. Each call creates a new 14-slot array with 0 at index 0 and 4
        // elsewhere, then clears both histories by passing "" to addHistory.
        Log.e("牌类游戏", "类型:" + cardType);
        cardCounts = new int[14];
        for (int i = 0; i < 14; i++) {
          if (i==0) {
            cardCounts[i] = 0;
           }else {
            cardCounts[i] = 4;
           }
        }
        this.addHistory("", "left");//添加至牌类游戏左边记录
        this.addHistory("", "right");//添加至牌类游戏右边记录
        refresh();
    }

    //添加至牌类游戏底部记录
    public void addHistory(String historyGap,String where){
        // Appends with | when both historyGap and the current history differ from "" under !=;
        // otherwise the gap replaces the history. Example: "33" into "" gives "33", then "45"
        // gives "33|45", and "" clears it. Any where other than left or right changes nothing but
        // still refreshes.
        if(where.equals("left")) {
            if (historyGap!=""&& leftHistory!=""){
                leftHistory=leftHistory+"|"+historyGap;
            }else{
                leftHistory=historyGap;
            }
        }
        if(where.equals("right")){
            if (historyGap!=""&& rightHistory!=""){
                rightHistory=rightHistory+"|"+historyGap;
            }else{
                rightHistory=historyGap;
            }
        }
        refresh();
    }

    @Override
    public void toggle() {
        // After super.toggle(), displayMode -1 and a null currentBitmap stop onDraw from drawing
        // cards and the touch handler from using recycled bitmaps.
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
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }


       /**
         * 移除一张牌，让它的剩余数量减一，为0时不再绘制。
         *
         * @param value 卡牌数值，最小1，最大14
         */

        public void removeCard(int value) {
            // Values outside 1 to 14 are logged and ignored.
            if (value < 1 || value > 14) {
                Log.e(tag, "illegal value:" + value);
                return;
            }
            int index = 0;

            // 14 goes to index 0, 2 to index 1 and 1 to index 2. Values 3 to 13 go to 16 - value,
            // so 3 lands at 13 and 13 at 3. The count has no lower bound; drawCards stops drawing
            // it at 0 or below.
            if (value == 14) {
                index = 0;
            } else {
                switch (value) {
                    case 1:
                        index = 2;
                        break;
                    case 2:
                        index = 1;
                        break;
                    default:
                        index = 16 - value;
                        break;
                }
            }
            cardCounts[index]--;
            refresh();
        }

    /**
     *  设置横竖屏展现图
     *
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {



        // Any exception is printed instead of thrown. This includes a null currentBitmap after
        // toggle(), where getWidth fails.
        try {
            super.onConfigurationChanged(newConfig);
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    displayMode = 0;
                    currentBitmap = logoBitmap;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    displayMode = 1;
                    currentBitmap = backgroundBitmap;
                    break;
                default:
                    break;
            }
            //传入宽 高
            initLayoutParams(
                    currentBitmap.getWidth(),
                    currentBitmap.getHeight()
            );
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception ex) {
            System.out.println("view err:" + ex);
        }
    }

    /**
     * 主要显示内容
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Cards and the restart button are drawn only in landscape mode while a bitmap is present.
        if (displayMode == 1 && currentBitmap != null) {
            drawCards(canvas);
            drawPlayButton(canvas);
           }
    }

    /**
     * 自身操作
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        //背景图宽度
        int backgroundWidth = backgroundBitmap.getWidth();
        //右切换区域
        int xright=(int) (backgroundWidth * 0.8);
        //左重置区域
        int xleft=(int) (backgroundWidth * 0.06);
        int xright2=(int) (backgroundWidth * 0.14);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                switch (displayMode) {
                    case 0:
                        // In logo mode any tap goes to the two-tap close.
                        handleBack();
                        return true;
                    case 1:
                        //右角切换

                            if (event.getX() > xright) {//切换到竖屏
                                Log.e(tag, "玩家点击了切换到竖屏"+xright+","+backgroundWidth+"，"+serviceName);
                                // The name selects the concrete service class to cast service to.
                                // An unlisted name does nothing.
                                if(serviceName.equals("Child_WlWakenService")) {
                                    ((Child_WlWakenService) service).pauseModules();
                                }else if(serviceName.equals("Child_Xlsxmj_WakengService")) {
                                    ((Child_Xlsxmj_WakengService) service).pauseModules();
                                }else if(serviceName.equals("Child_Xlsxmj_WakengSirenService")) {
                                    ((Child_Xlsxmj_WakengSirenService) service).pauseModules();
                                }else if(serviceName.equals("Child_FeiyDdz_PdkSrService")){
                                    ((Child_FeiyDdz_PdkSrService) service).pauseModules();
                                }else if(serviceName.equals("Child_Wl_WakenSiService")) {
                                    ((Child_Wl_WakenSiService) service).pauseModules();
                                }

                            }
                            //重新开始
                            if (event.getX() > xleft && event.getX() < xright2) {
                                // ClickThrottle.canReset() decides whether this tap may reset. A
                                // refused tap is only logged.
                                if(ClickThrottle.canReset()) {
                                    if (serviceName.equals("Child_WlWakenService")) {
                                        ((Child_WlWakenService) service).resetGame();
                                    } else if (serviceName.equals("Child_Xlsxmj_WakengService")) {
                                        ((Child_Xlsxmj_WakengService) service).resetGame();
                                    } else if (serviceName.equals("Child_Xlsxmj_WakengSirenService")) {
                                        ((Child_Xlsxmj_WakengSirenService) service).resetGame();
                                    } else if (serviceName.equals("Child_FeiyDdz_PdkSrService")) {
                                        ((Child_FeiyDdz_PdkSrService) service).resetGame();
                                    } else if (serviceName.equals("Child_Wl_WakenSiService")) {
                                        ((Child_Wl_WakenSiService) service).resetGame();
                                    }
                                    Log.e(tag, "玩家点击了重置");
                                }else {
                                    Log.e(tag, "玩家点击过于频繁，无法重置");
                                }
                            }

                            break;
                        case 2:
                            currentBitmap = backgroundBitmap;
                            displayMode = 1;
                            break;
                        default:
                            return super.onTouchEvent(event);
                    }

                    //传入宽 高
                    initLayoutParams(
                            currentBitmap.getWidth(),
                            currentBitmap.getHeight()
                    );

                    // updateViewLayout applies the new size, then refresh redraws.
                    windowManager.updateViewLayout(this, layoutParams);
                    refresh();
                    return true;
                }
        return super.onTouchEvent(event);
    }


}
