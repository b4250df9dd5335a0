/*
 * Floating overlay that shows how many cards remain in each of 14 piles and lets the user
 * collapse, reset, stop or close the tracker. The constructor loads and scales every bitmap, deals
 * the starting counts with startGame, and shows the window sized to the portrait logo. removeCard
 * lowers one pile's count, and onDraw paints the current background, adding the pile images and
 * two buttons only in modeLeft. Orientation changes and ACTION_UP taps move between modeOff,
 * modeLeft and modeRight, swapping bitmap and resizing the window to it. toggle recycles every
 * bitmap, after which drawing does nothing and touches go to the superclass.
 */
package com.ixtazo.mn.yhp.cardrecorder;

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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_Gdy22Service;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

public class CardRecorderPanelView extends ToggleOverlay {
    /**
     * Final fields with constant initializers, so onTouchEvent can use them as case labels.
     */
    private final int modeOff = 0; // 竖屏：显示logo
    private final int modeLeft = 1; // 横屏：显示牌面与按钮
    private final int modeRight = 2; // 横屏收起：显示logo

    /**
     * -1 only before loadBitmaps runs and after toggle; it falls into the default touch branch.
     */
    protected int state = -1;

    protected Bitmap bitmap;

    protected int cardWidth = 0;
    protected int cardHeight;
    /**
     * Fourteen piles, indexed in the order removeCard maps card numbers to.
     */
    protected int[] pileCounts; // 记录每堆有多少张牌

    protected Bitmap backgroundLandscape = null;
    protected Bitmap backgroundPortrait = null;
    protected Bitmap restartButton = null;
    protected Bitmap closeButton = null;

    protected Bitmap startButton = null; // 启动按钮
    /**
     * Entry k is the image drawn for a pile holding k+1 cards.
     */
    protected Bitmap[] cardBitmaps = null;

    protected boolean clickable = true;
    protected long lastBackTime = 0;

    protected String leftPlayed = "";
    protected String rightPlayed = "";

    public final String logTag = getClassName();

    public CardRecorderPanelView(Context context) {
        super(context);

        loadBitmaps(context);
        startGame(0);
        initLayoutParams(bitmap.getWidth(), bitmap.getHeight());
        show();
    }

    // 加载图片
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();
        Bitmap ob = BitmapFactory.decodeResource(res, R.drawable.vhorbg_gdy);
        // Landscape background height is 12.8% of screenHeight; the decoded original is recycled
        // only when scaleBitmap returned a different object, so a bitmap still in use is never
        // recycled.
        backgroundLandscape = scaleBitmap(ob, (int) (screenHeight * 0.128f), 1);
        if (!ob.equals(backgroundLandscape)) {
            ob.recycle();
        }
        // The logo, start, close and restart images are all scaled to this height.
        cardHeight = backgroundLandscape.getHeight();

        Bitmap ob2 = BitmapFactory.decodeResource(res, R.drawable.logo_a); // logo图片
        backgroundPortrait = scaleBitmap(ob2, cardHeight, 1);
        if (!ob2.equals(backgroundPortrait)) {
            ob2.recycle();
        }

        Bitmap ob3 = BitmapFactory.decodeResource(res, R.drawable.num_red); // 纸牌图片
        Bitmap cardSheet = scaleBitmap(ob3, (int) (backgroundLandscape.getHeight() * 0.486f), 1);
        if (!ob3.equals(cardSheet)) {
            ob3.recycle();
        }
        int cardSheetWidth = cardSheet.getWidth();
        int cardSheetHeight = cardSheet.getHeight();

        // Tiles are squares no wider than a quarter of the sheet nor taller than it, e.g. a 200x45
        // sheet gives min(50, 45) = 45, a 160x45 sheet gives 40.
        cardWidth = cardSheetWidth / 4 > cardSheetHeight * 1 ? cardSheetHeight : cardSheetWidth / 4;

        splitCards(cardSheet);
        // splitCards has already recycled the sheet, so this check avoids a second recycle.
        if (!cardSheet.isRecycled()) {
            cardSheet.recycle();
        }

        Bitmap ob4 = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
        startButton = scaleBitmap(ob4, cardHeight, 1);
        if (!ob4.equals(startButton)) {
            ob4.recycle();
        }

        Bitmap ob5 = BitmapFactory.decodeResource(res, R.drawable.play_close);
        closeButton = scaleBitmap(ob5, cardHeight, 1);
        if (!ob5.equals(closeButton)) {
            ob5.recycle();
        }

        Bitmap ob6 = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartButton = scaleBitmap(ob6, cardHeight, 1);
        if (!ob6.equals(restartButton)) {
            ob6.recycle();
        }

        // Starts in portrait mode showing the logo.
        bitmap = backgroundPortrait;
        state = modeOff;
        // Picks which service class the touch handler casts service to.
        serviceName = ServiceStopper2.getContextSimpleName(context);

    }

    // 画出桌面
    private void drawBackground(Canvas canvas) {
        if (bitmap == null)
            return;
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null)
            return;
        if (bmp.isRecycled())
            return;
        bmp.recycle();
    }

    // 画出牌
    private void drawCards(Canvas canvas) {
        if (cardBitmaps == null)
            return;
        if (bitmap == null)
            return;
        Paint paint = new Paint();
        int perSpace = cardWidth;
        // With cardWidth 20, leftSpace is 65, pile 0 is drawn at x 65 and pile 13 at x 325, all at
        // y 20.
        int leftSpace = (int) (perSpace * 3.25); // 左侧留白
        if (pileCounts == null)
            return;
        for (int i = 0; i < pileCounts.length; i++) {
            if (pileCounts[i] > 0) {
                // A pile count of 1 to 4 selects cardBitmaps[0..3]; piles at zero or below are
                // skipped.
                canvas.drawBitmap(cardBitmaps[pileCounts[i] - 1], leftSpace + perSpace * i, perSpace, paint);
            }
        }
    }

    // 画出重新开始按钮
    private void drawStartButton(Canvas canvas) {
        Bitmap bitmap = restartButton;
        Paint paint = new Paint();

        // Sits at 11.5% of the width, inside the 10%–18% reset zone in onTouchEvent.
        int ocx = (int) (backgroundLandscape.getWidth() * 0.115);

        canvas.drawBitmap(bitmap, ocx, 0, paint);
    }

    // 画出关闭按钮
    private void drawCloseButton(Canvas canvas) {
        Bitmap bitmap = closeButton;
        Paint paint = new Paint();
        // Sits at 86% of the width, inside the 80%–91% stop zone in onTouchEvent.
        canvas.drawBitmap(bitmap, (int) (backgroundLandscape.getWidth() * 0.86), 0, paint);
    }

    // 将卡牌游戏器退出到home
    public void exitToHome(){
        // 关闭
        long curTime = System.currentTimeMillis();
        // Closing needs two taps within 2000 ms; the first only shows a toast and records its
        // time.
        if(curTime - lastBackTime > 2000){
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = curTime;
        }else{
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(),HomeActivity.class);
            // NEW_TASK is required when a service, not an activity, starts an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();

            ServiceStopper2.stopAllServices(getContext());
        }
    }

    // 初始发牌
    public void startGame(int GameType) {
        // GameType is only logged; every game starts with the same counts.
        Log.e("牌类游戏", "类型:" + GameType);
        pileCounts = new int[14];
        // 第一堆2张，其余每堆4张
        for (int i = 0; i < 14; i++) {
            if (i == 0) {
                // 2 + 13 × 4 = 54 cards in total.
                pileCounts[i] = 2;
            } else {
                pileCounts[i] = 4;
            }
        }
        // Passing "" clears both played-card histories.
        appendCard("", "left");
        appendCard("", "right");
        refresh();
    }

    // 将张数图切分为4张
    protected void splitCards(Bitmap ob) {
        cardBitmaps = new Bitmap[4]; // 1张 ---- > 4张
        for (int i = 0; i < cardBitmaps.length; i++) { // 按卡宽依次截取
            // Tile i is cut from x = cardWidth × i; the min in loadBitmaps keeps all four inside
            // the sheet.
            cardBitmaps[i] = Bitmap.createBitmap(ob, cardWidth * i, 0, cardWidth, cardWidth);
        }
        ob.recycle(); // 回收掉
    }

    /**
     * Adds cards to leftPlayed or rightPlayed according to color. A non-empty entry joins the
     * existing history with "|", e.g. "3" then "5" gives "3|5", while passing "" replaces the
     * history with "". Other color values change nothing but still refresh.
     */
    public void appendCard(String cards, String color) {
        if (color.equals("left")) {
            if (cards != "" && leftPlayed != "") {
                leftPlayed = leftPlayed + "|" + cards;
            } else {
                leftPlayed = cards;
            }
        }
        if (color.equals("right")) {
            if (cards != "" && rightPlayed != "") {
                rightPlayed = rightPlayed + "|" + cards;
            } else {
                rightPlayed = cards;
            }
        }
        refresh();
    }

    @Override
    public void toggle() {
        super.toggle();
        // Once bitmap is null, onDraw draws nothing and onTouchEvent defers to the superclass.
        state = -1;
        bitmap = null;
        recycleBitmap(backgroundPortrait);
        backgroundPortrait = null;
        recycleBitmap(backgroundLandscape);
        backgroundLandscape = null;
        recycleBitmap(startButton);
        startButton = null;
        recycleBitmap(closeButton);
        closeButton = null;
        recycleBitmap(restartButton);
        restartButton = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    public void removeCard(int cardIndex) {
        int i = 0;
        // Maps 14 to pile 0, 1 and 2 to piles 2 and 1, and 3..13 to piles 13..3, e.g. 3 → 13 and
        // 13 → 3.
        if(cardIndex>=1&&cardIndex<=14){
            if(cardIndex == 14){
                i = 0;
            } else if(cardIndex==1||cardIndex==2){
                i = 3-cardIndex;
            } else {
                i = 16 - cardIndex;
            }
            pileCounts[i]--;
            refresh();
        } else {
            Log.e(logTag, "illegal value:"+cardIndex);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Other orientation values keep the current state and bitmap.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    state = modeOff;
                    bitmap = backgroundPortrait;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    state = modeLeft;
                    bitmap = backgroundLandscape;
                    break;
            }
            // Any exception here, such as a null bitmap after toggle, is only printed.
            initLayoutParams(bitmap.getWidth(), bitmap.getHeight());
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            System.out.println("view err:" + e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Collapsed and portrait modes show the logo alone.
        if (state == modeLeft && bitmap != null) {
            // 显示内容：牌、重新开始、关闭
            drawCards(canvas); // 画牌
            drawStartButton(canvas); // 画出重新开始按钮
            drawCloseButton(canvas); // 画出关闭按钮
        }
    }

    /**
     * Simple class name of the creating context, set in loadBitmaps.
     */
    private String serviceName = "";

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {


        // After toggle, touches are no longer handled here.
        if (bitmap == null) {
                return super.onTouchEvent(event);
        }
        // 按横屏背景宽度划分点击区域
        int width = backgroundLandscape.getWidth();
        // Zones are fractions of the landscape width; at width 1000: w6=60, w10=100, w18=180,
        // w30=800, w48=910, w67=935.
        int w6 = (int) (width * 0.06);
        int w10 = (int) (width * 0.10);
        int w18 = (int) (width * 0.18);
        int w30 = (int) (width * 0.80);
        int w48 = (int) (width * 0.91);
        int w67 = (int) (width * 0.935);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                switch (state) {
                    case modeOff:
                        // In portrait, any tap starts the two-tap close in exitToHome.
                        exitToHome();
                        return true;
                    case modeLeft:
                        // A tap left of w6 collapses the panel to the logo.
                        if (event.getX() < w6) {
                            bitmap = backgroundPortrait;
                            state = modeRight;
                        }
                        // A tap right of w67 pauses the matching service; the state does not
                        // change.
                        if (event.getX() > w67) {
                            Log.e(logTag, "玩家点击了切换到竖屏" + w67 + "," + width+"，"+serviceName);
                            if(serviceName.equals("Child_Bfgdywx_GdyService")){
                                ((Child_Bfgdywx_GdyService) service).pauseModules();
                            }else if(serviceName.equals("Child_Bfgdywx_Gdy22Service")){
                                ((Child_Bfgdywx_Gdy22Service) service).pauseModules();
                            }
                        }


                        // Reset runs only when ClickThrottle allows it, and each service class has
                        // its own reset call.
                        if (event.getX() > w10 && event.getX() < w18) {// 重置
                            if(ClickThrottle.canReset()){
                                if(serviceName.equals("Child_Bfgdywx_GdyService")){
                                    ((Child_Bfgdywx_GdyService) service).resetAll();
                                }else if(serviceName.equals("Child_Bfgdywx_Gdy22Service")){
                                    ((Child_Bfgdywx_Gdy22Service) service).restart();
                                }
                                Log.e(logTag, "玩家点击了重置");
                            }else{
                                Log.e(logTag, "玩家点击过于频繁，无法重置");
                            }
                        }
                        if (event.getX() > w30 && event.getX() < w48) {//停止
                            if(ClickThrottle.canReset()){
                                if(serviceName.equals("Child_Bfgdywx_Gdy22Service")){
                                    ((Child_Bfgdywx_Gdy22Service) service).stopManually();
                                    Logger.writeLog("—玩家点击了停止：" + "\n\r");
                                }
                                Log.e(logTag, "玩家点击了停止");
                                // Returning here skips the layout update and refresh below.
                                return false;
                            }else{
                                Log.e(logTag, "玩家点击过于频繁，无法停止");
                            }
                        }
                        break;
                    // Any tap on the collapsed logo expands the landscape panel again.
                    case modeRight:
                        bitmap = backgroundLandscape;
                        state = modeLeft;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }

                // Resizes the window to whichever bitmap the tap left in place, then redraws.
                initLayoutParams(bitmap.getWidth(), bitmap.getHeight());
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                return true;
            default:
                break;
        }
        return super.onTouchEvent(event);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught.
        return false;
    }
}
