/*
 * Shows a floating card-counter overlay that starts as a small logo and, in its landscape state,
 * draws a background strip with a row of remaining-card counts and a restart button. The
 * constructor loads and scales every bitmap, seeds the counts, sizes the window to the logo and
 * shows it; removeCard then lowers counts one card at a time. The orientation field is the shared
 * state: 0 shows the logo, 1 the strip, and configuration changes or taps move between them and
 * re-lay out the window. toggle recycles all bitmaps, after which drawing does nothing and touches
 * go to the base class.
 */
package com.ixtazo.mn.yhp.c.f.landscape;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CtService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

public class CardCounterView extends ToggleOverlay {

    public final String logTag = getClassName();
    private final int stateNone = 0;
    private final int stateLeft = 1;

    private final int stateRight = 2;



    //控件默认方向,未旋转状态
    protected int orientation = -1;
    /**
     * Side length of one digit tile cut from the number strip, set in loadBitmaps; it is also the
     * unit used to place count tiles.
     */
    protected int cellSize = 0;
    protected Bitmap logoBitmap = null;
    protected Bitmap baseBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    /**
     * Remaining count per rank column, 14 entries; removeCard shows how card ids map to these
     * indexes.
     */
    protected int[] cardCounts;

    /**
     * Time of the last hint tap in milliseconds; starting at 0 means the first close tap always
     * only shows the hint.
     */
    protected long lastBackTime = 0L;
    protected int buttonSize;
    /**
     * Simple name of the owning context, compared in onTouchEvent to decide which service method
     * to call.
     */
    private String serviceName = "";

    public CardCounterView(Context context) {
        super(context);
        // Must run before initLayoutParams, since it sets currentBitmap to the logo whose size the
        // window takes.
        loadBitmaps(context);
        this.initCards(0);
        this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        this.show();
    }

    private void loadBitmaps(Context context) {
        Resources r =  context.getResources();

        Bitmap oriBitmap = BitmapFactory.decodeResource(r, R.drawable.vhorbgsr);
        // The background is scaled to 13% of screen height, and its height then fixes buttonSize
        // and the digit size.
        this.baseBitmap = this.scaleBitmap(oriBitmap, (int)(0.13F * (float)screenHeight), Configuration.ORIENTATION_PORTRAIT);
        // The unscaled original is recycled only when scaleBitmap returned a different object, so
        // the bitmap kept in baseBitmap is not released.
        if (!oriBitmap.equals(this.baseBitmap)) {
            oriBitmap.recycle();
        }

        this.buttonSize = this.baseBitmap.getHeight();
        Bitmap oriLogoBitmap = BitmapFactory.decodeResource(r, R.drawable.logo_a);
        this.logoBitmap = this.scaleBitmap(oriLogoBitmap, this.buttonSize, Configuration.ORIENTATION_PORTRAIT);

        if (!oriLogoBitmap.equals(this.logoBitmap)) {
            oriLogoBitmap.recycle();
        }

        Bitmap oriBmp = BitmapFactory.decodeResource(r, R.drawable.num_red);
        // Example: a 140 px background gives a digit strip height of (int)(140 * 0.486) = 68.
        Bitmap bmpTemp = this.scaleBitmap(oriBmp, (int)((float)this.baseBitmap.getHeight() * 0.486F), Configuration.ORIENTATION_PORTRAIT);


        if (!oriBmp.equals(bmpTemp)) {
            oriBmp.recycle();
        }

        int width = bmpTemp.getWidth() / 4;
        int height = bmpTemp.getHeight();
        // The strip holds four digits side by side, so a cell is the smaller of a quarter of its
        // width and its height; a 280×68 strip gives min(70, 68) = 68.
        this.cellSize = width > height ? height : width;

        //分割牌图片
        this.splitCards(bmpTemp);
        // splitCards already recycles the strip, so this check normally finds it recycled and does
        // nothing.
        if (!bmpTemp.isRecycled()) {
            bmpTemp.recycle();
        }


        Bitmap oriBmp4 = BitmapFactory.decodeResource(r, R.drawable.play_restart_20170121);
        this.restartBitmap = this.scaleBitmap(oriBmp4, this.buttonSize, Configuration.ORIENTATION_PORTRAIT);
        if (!oriBmp4.equals(this.restartBitmap)) {
            oriBmp4.recycle();
        }


        // The view opens in the logo state, orientation 0.
        this.currentBitmap = this.logoBitmap;
        this.orientation = 0;

        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void drawBackground(Canvas canvas) {
        if (this.currentBitmap != null) {
            Paint p = new Paint();

            canvas.drawBitmap(this.currentBitmap, 0.0F, 0.0F, p);
        }
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    private void drawCardCounts(Canvas canvas) {
        if (this.cardBitmaps != null && this.currentBitmap != null) {
            Paint p = new Paint();
            // Despite its name this is the horizontal start of the count row: with cellSize 68 it
            // is (int)176.8 = 176, so column 3 is drawn at x = 68*3 + 176 = 380 and y = 68.
            int y = (int) (cellSize * 2.6);

            if (cardCounts == null) {
                return;
            }
            for(int i = 0; i < this.cardCounts.length; ++i) {
                // Only counts 1 to 4 have a tile (cardBitmaps[count - 1]); zero or negative counts
                // leave the column blank.
                if (this.cardCounts[i] > 0) {
                    canvas.drawBitmap(this.cardBitmaps[this.cardCounts[i] - 1], (float)(this.cellSize * i + y), (float)this.cellSize, p);
                }
            }

        }
    }

    private void drawRestartButton(Canvas canvas) {
        Bitmap bmp = this.restartBitmap;
        Paint p = new Paint();
        // Drawn at one eleventh of the background width, which for a 500 px background is x = 45,
        // inside the 0.06 to 0.12 width band that onTouchEvent treats as reset.
        canvas.drawBitmap(bmp, (float)(this.baseBitmap.getWidth() / 11), 0.0F, p);
    }

    public void closeRecorder (){
        long currentTime = System.currentTimeMillis();
        // Closing needs two taps within 2000 ms: the first only shows a hint and stores the time,
        // a second inside that window closes.
        if (currentTime - this.lastBackTime > 2000L) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // NEW_TASK is required because the activity is started from a service context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            this.service.stopSelf();
            ServiceStopper2.stopAllServices(getContext());
        }
    }

    public void initCards(int gameType) {
        // Indexes follow removeCard's mapping: 0 jokers, 1 the 2, 2 the A, 3 K, 4 Q, then 5 to 13
        // from J down to 3. Jokers start at 0, 2/A/K/Q at 1 each and the rest at 4; gameType is
        // only logged.
        this.cardCounts = new int[14];
        Log.e("牌类游戏","春天"+gameType);

        for(int i = 0; i < 14; ++i) {
            if (i == 0) {//大小王
                this.cardCounts[i] = 0;
            } else if (i == 1) {//2
                this.cardCounts[i] = 1;
            } else if (i == 2) {//A
                this.cardCounts[i] = 1;
            } else if (i == 3) {//k
                this.cardCounts[i] = 1;
            }else if (i == 4) {//Q
                this.cardCounts[i] = 1;
            } else {
                this.cardCounts[i] = 4;
            }

        }

        this.refresh();
    }


    protected void splitCards(Bitmap bitmap) {
        // Four tiles, one per count from 1 to 4, each a cellSize square taken left to right from
        // the strip.
        this.cardBitmaps = new Bitmap[4];

        for(int i = 0; i < this.cardBitmaps.length; ++i) {
            this.cardBitmaps[i] = Bitmap.createBitmap(bitmap, i * this.cellSize, 0, this.cellSize, this.cellSize);
        }

        // The strip is recycled here, so callers must not draw it afterwards.
        bitmap.recycle();
    }

    @Override
    public void toggle() {
        // Afterwards every bitmap is recycled and nulled and orientation is -1, so onDraw draws
        // nothing and onTouchEvent defers to the base class. recycleBitmap skips null, so
        // spareBitmap and stopBitmap, which loadBitmaps leaves null, pass through without error.
        super.toggle();
        this.orientation = -1;
        this.currentBitmap = null;
        this.recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;
        this.recycleBitmap(this.baseBitmap);
        this.baseBitmap = null;
        this.recycleBitmap(this.spareBitmap);
        this.spareBitmap = null;
        this.recycleBitmap(this.stopBitmap);
        this.stopBitmap = null;

        this.recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;
        if (this.cardBitmaps != null) {
            for(int i = 0; i < this.cardBitmaps.length; ++i) {
                this.recycleBitmap(this.cardBitmaps[i]);
            }

            this.cardBitmaps = null;
        }

    }

    public void removeCard(int mCardId) {
        // Card ids run 1 to 14: 14 goes to index 0, 1 and 2 go to 3 - id (2 and 1), and 3 to 13 go
        // to 16 - id, so id 3 lands in index 13 and id 13 in index 3.
        if (mCardId >= 1 && mCardId <= 14) {
            int idx = 0;
            if (mCardId == 14) {
                idx = 0;
            } else if (mCardId == 1 || mCardId == 2) {
                idx = 3 - mCardId;
            } else {
                idx = 16 - mCardId;
            }

            // There is no lower bound, so repeated removals can push a count below zero;
            // drawCardCounts then leaves that column blank.
            --this.cardCounts[idx];
            this.refresh();
        } else {
            Log.e(this.logTag, "illegal value:" + mCardId);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Android orientation 1 is portrait and 2 is landscape: portrait shows the logo (state
            // 0), landscape the strip (state 1), and any other value keeps the current state.
            switch(newConfig.orientation) {
                case 1:
                    this.orientation = 0;
                    this.currentBitmap = this.logoBitmap;
                    break;
                case 2:
                    this.orientation = 1;
                    this.currentBitmap = this.baseBitmap;
                    break;
            }


            // If currentBitmap is null, as after toggle, the exception lands in the catch below
            // and the layout is left unchanged.
            this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
            this.windowManager.updateViewLayout(this, this.layoutParams);
        } catch (Exception var3) {
            System.out.println("sdview err:" + var3);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawBackground(canvas);
        // Counts and the restart button belong only to the strip state; the logo state shows just
        // the background.
        if (this.orientation == 1 && this.currentBitmap != null) {
            this.drawCardCounts(canvas);
            this.drawRestartButton(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        } else {
            // Hit zones are measured on the background width in every state; for w = 500 the reset
            // band is x 30 to 60 and the portrait switch starts past 400.
            int w = this.baseBitmap.getWidth();
            int h = this.baseBitmap.getHeight();
            int x1 = (int)((double)w * 0.06D);
            int x2 = (int)((double)w * 0.12D);
            int x4 = (int)((double)w * 0.8D);

            // Action 1 is ACTION_UP, so only the finger release is handled here; other actions go
            // to the base class.
            if (event.getAction() != 1) {
                return (boolean)super.onTouchEvent(event);
            } else {
                Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                switch(this.orientation) {
                    case 0:
                        // In the logo state any release counts as a close tap.
                        this.closeRecorder();
                        return true;
                    case 1:
                        //玩家点击了切换到竖屏
                        if (event.getX() > x4) {
                            // pauseModules is called only when the owner's simple name matches;
                            // any other owner only gets the log line.
                            Log.e(this.logTag, "玩家点击了切换到竖屏" + x4 + "," + w+"，"+serviceName);
                            //点击横屏按钮，切换到竖屏
                            if (serviceName.equals("Child_Wl_CtService")) {
                                ((Child_Wl_CtService) this.service).pauseModules();
                            }
                        }
                        //玩家点击了重置
                        if (event.getX() > x1 && event.getX() < x2) {
                            // Rejected taps are only logged and no reset happens.
                            if (ClickThrottle.canReset()) {
                                if (serviceName.equals("Child_Wl_CtService")) {
                                    ((com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CtService) this.service).resetGame();
                                }
                                Log.e(this.logTag, "玩家点击了重置");
                            }else{
                                Log.e(this.logTag, "玩家点击过于频繁，无法重置");
                            }
                        }

                        break;
                    case 2:
                        // State 2 leads back to the strip state.
                        this.currentBitmap = this.baseBitmap;
                        this.orientation = 1;
                        break;
                    default:
                        return (boolean)super.onTouchEvent(event);
                }

                // Every handled case except state 0 resizes the window to the current bitmap and
                // redraws, even when a strip tap hit no zone.
                this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
                this.windowManager.updateViewLayout(this, this.layoutParams);
                this.refresh();
                return true;
            }
        }
    }


}
