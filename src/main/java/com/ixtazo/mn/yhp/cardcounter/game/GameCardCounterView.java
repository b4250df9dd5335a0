/*
 * Shows a floating card-counter overlay for several game services: a small logo in portrait, and
 * in landscape a background strip with a row of remaining-card counts. The constructor loads and
 * scales every bitmap, seeds the counts for a full deck, sizes the window to the logo and shows
 * it. removeCard lowers one count per card, and appendCards keeps '|'-joined card records for the
 * left and right sides. The orientation field is the shared state that onDraw,
 * onConfigurationChanged and onTouchEvent read and change, and toggle recycles all bitmaps so the
 * view stops drawing.
 */
package com.ixtazo.mn.yhp.cardcounter.game;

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
import com.ixtazo.mn.jpq.servce.BaseDdzJdService;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsanrService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

public class GameCardCounterView extends ToggleOverlay {

    public final String logTag = getClassName();
    private final int stateNone = 0;
    private final int stateLeft = 1;
    private final int stateRight = 2;
    //控件默认方向,未旋转状态
    protected int orientation = -1;
    /**
     * Side length of one digit tile, set in loadBitmaps and used to place every count tile.
     */
    protected int cellSize = 0;
    protected Bitmap logoBitmap = null;
    protected Bitmap baseBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap startBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    /**
     * Remaining count per rank column, 14 entries, indexed as described in removeCard.
     */
    protected int[] cardCounts;
    protected boolean showCards = true;
    /**
     * Time of the last hint tap in milliseconds; starting at 0 means the first close tap only
     * shows the hint.
     */
    protected long lastBackTime = 0L;
    protected int buttonSize;
    /**
     * Left-side card record, '|'-separated, cleared by initCards through appendCards.
     */
    protected String leftCards = "";
    protected String rightCards = "";
    /**
     * Simple name of the owning context; onTouchEvent matches it to pick which service to pause.
     */
    private String serviceName = "";

    public GameCardCounterView(Context context) {
        super(context);
        // Must run before initLayoutParams, since it sets currentBitmap to the logo whose size the
        // window takes.
        loadBitmaps(context);
        this.initCards(0);
        this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
        this.show();
    }

    private void loadBitmaps(Context context) {
        Resources r = context.getResources();
        Bitmap oriBitmap = BitmapFactory.decodeResource(r, R.drawable.horbgs);
        //屏幕的0.13f
        this.baseBitmap = this.scaleBitmap(oriBitmap, (int) (0.13F * (float) screenHeight), Configuration.ORIENTATION_PORTRAIT);
        // The unscaled original is recycled only when scaleBitmap returned a different object, so
        // the kept bitmap is not released.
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
        // Example: a 140 px background gives a digit strip height of (int)(140 * 0.484) = 67.
        Bitmap bmpTemp = this.scaleBitmap(oriBmp, (int) ((float) this.baseBitmap.getHeight() * 0.484F), Configuration.ORIENTATION_PORTRAIT);
        if (!oriBmp.equals(bmpTemp)) {
            oriBmp.recycle();
        }

        int width = bmpTemp.getWidth() / 4;
        int height = bmpTemp.getHeight();
        // The strip holds four digits side by side, so a cell is the smaller of a quarter of its
        // width and its height; a 280×67 strip gives min(70, 67) = 67.
        this.cellSize = width > height ? height : width;
        this.splitCards(bmpTemp);
        // splitCards already recycles the strip, so this check normally finds it recycled and does
        // nothing.
        if (!bmpTemp.isRecycled()) {
            bmpTemp.recycle();
        }

        Bitmap oriBmp2 = BitmapFactory.decodeResource(r, R.drawable.play_start_20170118);
        this.startBitmap = this.scaleBitmap(oriBmp2, this.buttonSize, Configuration.ORIENTATION_PORTRAIT);
        if (!oriBmp2.equals(this.startBitmap)) {
            oriBmp2.recycle();
        }

        Bitmap oriBmp3 = BitmapFactory.decodeResource(r, R.drawable.play_stop_20170118);
        this.stopBitmap = this.scaleBitmap(oriBmp3, this.buttonSize, Configuration.ORIENTATION_PORTRAIT);
        if (!oriBmp3.equals(this.stopBitmap)) {
            oriBmp3.recycle();
        }

        Bitmap oriBmp4 = BitmapFactory.decodeResource(r, R.drawable.play_restart_20170121);
        this.restartBitmap = this.scaleBitmap(oriBmp4, this.buttonSize, Configuration.ORIENTATION_PORTRAIT);
        if (!oriBmp4.equals(this.restartBitmap)) {
            oriBmp4.recycle();
        }

        // The view opens in the logo state, orientation 0.
        this.currentBitmap = this.logoBitmap;
        this.orientation = 0;

        // Read once here; onTouchEvent compares it by exact, case-sensitive name.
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


    //渲染绘制卡牌数数据
    private void drawCardCounts(Canvas canvas) {
        if (this.cardBitmaps != null && this.currentBitmap != null) {
            Paint p = new Paint();
            // Despite its name this is the horizontal start of the count row: with cellSize 67 it
            // is (int)120.6 = 120, so column 13 is drawn at x = 67*13 + 120 = 991 and y = 67.
            int y = (int) (cellSize * 1.8);

            if (cardCounts == null) {
                return;
            }
            for (int i = 0; i < this.cardCounts.length; ++i) {
                // Only counts 1 to 4 have a tile (cardBitmaps[count - 1]); the jokers' starting
                // count of 2 uses tile 1, and zero or negative counts leave the column blank.
                if (this.cardCounts[i] > 0) {
                    canvas.drawBitmap(this.cardBitmaps[this.cardCounts[i] - 1],

                            this.cellSize * i + y, this.cellSize, p);
                }
            }

        }
    }

    public void closeRecorder() {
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
        Log.e("牌类游戏", "类型:" + gameType);
        this.cardCounts = new int[14];

        //初始化绘制的数据
        for (int i = 0; i < 14; ++i) {
            //大小王都只有2张
            if (i == 0) {
                // Index 0 holds both jokers, so a full deck is 2 + 13 * 4 = 54 cards.
                this.cardCounts[i] = 2;
            } else {
                this.cardCounts[i] = 4;
            }
        }

        //绘制闪电斗地主专用逻辑数据
        if (gameType == 1) {
            // gameType 1 rebuilds the table with indexes 11, 12 and 13 at zero; by removeCard's
            // mapping these are card ids 5, 4 and 3, leaving 2 + 10 * 4 = 42 cards. Any other
            // gameType keeps the full deck.
            Log.e("牌类游戏", "类型: 闪电/赖子斗地主");
            for (int i = 0; i < 14; ++i) {
                //大小王都只有2张
                if (i == 0) {
                    this.cardCounts[i] = 2;
                } else if (i == 11) {
                    this.cardCounts[i] = 0;
                } else if (i == 12) {
                    this.cardCounts[i] = 0;
                } else if (i == 13) {
                    this.cardCounts[i] = 0;
                } else {
                    this.cardCounts[i] = 4;
                }
            }
        }


        // Passing empty strings resets both side records, because appendCards replaces rather than
        // joins when the addition is empty.
        this.appendCards("", "left");
        this.appendCards("", "right");
        this.refresh();
    }


    protected void splitCards(Bitmap bitmap) {
        // Four tiles, one per count from 1 to 4, each a cellSize square taken left to right from
        // the strip.
        this.cardBitmaps = new Bitmap[4];

        for (int i = 0; i < this.cardBitmaps.length; ++i) {
            this.cardBitmaps[i] = Bitmap.createBitmap(bitmap, i * this.cellSize, 0, this.cellSize, this.cellSize);
        }

        // The strip is recycled here, so callers must not draw it afterwards.
        bitmap.recycle();
    }

    public void appendCards(String newCards, String position) {
        if (position.equals("left")) {
            // A non-empty addition to a non-empty record is joined with '|': "34" then "55" gives
            // "34|55". Otherwise the record is replaced, so an empty addition clears it.
            if (newCards != "" && this.leftCards != "") {
                this.leftCards += "|" + newCards;
            } else {
                this.leftCards = newCards;
            }
        }

        // A position other than "left" or "right" changes nothing and only refreshes.
        if (position.equals("right")) {
            if (newCards != "" && this.rightCards != "") {
                this.rightCards += "|" + newCards;
            } else {
                this.rightCards = newCards;
            }
        }

        this.refresh();
    }

    @Override
    public void toggle() {
        // Afterwards every bitmap is recycled and nulled and orientation is -1, so onDraw draws
        // nothing and onTouchEvent defers to the base class.
        super.toggle();
        this.orientation = -1;
        this.currentBitmap = null;
        this.recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;
        this.recycleBitmap(this.baseBitmap);
        this.baseBitmap = null;
        this.recycleBitmap(this.startBitmap);
        this.startBitmap = null;
        this.recycleBitmap(this.stopBitmap);
        this.stopBitmap = null;
        this.recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;
        if (this.cardBitmaps != null) {
            for (int i = 0; i < this.cardBitmaps.length; ++i) {
                this.recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }

    //对外提供的方法，需要删除牌的时候用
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
            switch (newConfig.orientation) {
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
            //这里才是更新的地方
            this.windowManager.updateViewLayout(this, this.layoutParams);//动态刷新界面
        } catch (Exception var3) {
            System.out.println("view err:" + var3);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawBackground(canvas);
        // Only the strip state draws the count row; this view draws no buttons over the
        // background.
        if (this.orientation == 1) {//横屏

            this.drawCardCounts(canvas);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        } else {
            // Hit zones are measured on the background width in every state; for w = 500 the
            // portrait switch zone starts past x = 400.
            int w = this.baseBitmap.getWidth();
            int h = this.baseBitmap.getHeight();
            int x4 = (int) ((double) w * 0.8D);
            //Action_Down  表示按下
            //Action_Move  表示移动
            //Action_Up  表示离开
            //Action_Cancel  表示上一次手势取消。
            if (event.getAction() != MotionEvent.ACTION_UP) {
                // Down, move and cancel events are passed to the base class as they are.
                return (boolean) super.onTouchEvent(event);
            } else {
                Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                switch (this.orientation) {
                    case 0:
                        // In the logo state any release counts as a close tap.
                        this.closeRecorder();
                        return true;
                    case 1:

                        //玩家点击了切换到竖屏
                        if (event.getX() > x4) {
                            // Thirteen service names are checked in turn, and the cast happens
                            // only after a name matches; an unlisted owner gets only the log line.
                            Log.e(this.logTag, "玩家点击了切换到竖屏" + x4 + "," + w+"，"+serviceName);
                            //点击横屏按钮，切换到竖屏
                            if (serviceName.equals("Child_JjDdzService")) {
                                ((Child_JjDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("ChildHlDdzService")) {
                                ((ChildHlDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("ChildWxhlDdzService")) {
                                ((ChildWxhlDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_TyDdzService")) {
                                ((Child_TyDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("child_QqHlddzService")) {
                                ((child_QqHlddzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_TtDdzService")) {
                                ((Child_TtDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_WlDdzService")) {
                                ((Child_WlDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_WxTtDdzService")) {
                                ((Child_WxTtDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_TcyDdzService")) {
                                ((Child_TcyDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_GgDdzService")) {
                                ((Child_GgDdzService) this.service).pauseModules();
                            } else if (serviceName.equals("Child_WxJjDdzService")) {
                                ((Child_WxJjDdzService) this.service).pauseModules();
                            }else if (serviceName.equals("BaseDdzJdService")) {
                                ((BaseDdzJdService) this.service).pauseModules();
                            }
                            else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
                                ((Child_WxBfDdzHyDdzsanrService) this.service).pauseModules();
                            }
                        }


                        // Breaking here rather than returning means any strip tap, even outside
                        // the switch zone, still resizes and redraws below.
                        break;
                    case 2:
                        // State 2 leads back to the strip state.
                        this.currentBitmap = this.baseBitmap;
                        this.orientation = 1;

                        break;
                    default:
                        return (boolean) super.onTouchEvent(event);
                }

                // Every handled case except state 0 resizes the window to the current bitmap and
                // redraws.
                this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
                this.windowManager.updateViewLayout(this, this.layoutParams);
                this.refresh();
                return true;
            }
        }
    }


}
