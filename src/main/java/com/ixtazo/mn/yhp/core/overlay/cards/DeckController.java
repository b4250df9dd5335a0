/*
 * A floating overlay that counts 14 card ranks. It shows a portrait icon, or a landscape strip
 * with the remaining counts, a restart button and tap zones. Construction loads and scales the
 * images, resets the counts and shows the window. markCardPlayed removes one card of a value and
 * triggers a redraw, and onDraw paints the background and, in landscape mode, the counts and the
 * button. Orientation changes swap the background and resize the window; finger lifts exit, pause,
 * reset or shrink depending on mode; toggle frees every bitmap and leaves the panel inert.
 */
package com.ixtazo.mn.yhp.core.overlay.cards;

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
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.nceqw.Child_Nceqw_EqwService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_EqwService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

public class DeckController extends ToggleOverlay {
	public  final String tag = this.getClassName();
	
	/** 未展开 */
    private final int stateIdle = 0;
    /** 展开 */
    private final int stateShown = 1;
    /** 展开并切换到横屏 */
    private final int stateSwitch = 2;

    
    /** 面板模式：0竖屏（仅图标），1横屏展开，2放大显示。 */
    protected int mode = -1;
    /** 各单牌的剩余数量 */
    protected int[] cardCounts;

    /** 单元格大小，随平台的不同而不同，但恒为正方形单元格。 */
    protected int cellSize = 0;
    /** 横屏底图的高度 */
    protected int baseHeight;
    /** 竖屏、横屏背景位图 */
    protected Bitmap portraitBitmap = null,  landBitmap = null;
    /** 当前背景位图 */
    protected Bitmap currentBitmap = null;
    /** 其它位图及重新发牌按钮 */
    protected Bitmap spareBitmap = null, overlayBitmap = null, buttonRestart;
    /** 用于显示剩余牌数目的字库的分割图片 */
    protected Bitmap[] cellBitmaps = null;

    protected boolean ready = true;

    /** 上次点击退出的时间 */
    protected long lastExitTime = 0;

    protected String label = "";
    protected String subtitle = "";

	/**
	 * Simple class name of the hosting context. It decides which of two service classes the touch
	 * handler casts to; any other name skips pause and reset.
	 */
	private String serviceName = "";

	/**
     * 构造方法，加载位图并显示面板
     */
    public DeckController(Context context) {
		// loadBitmaps must come before initLayoutParams because it assigns currentBitmap;
		// setGameType(0) supplies counts for the first landscape draw.
		super(context);
		loadBitmaps(context);

        setGameType(0);

        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
	}
    
    /** 加载位图 */
    private void loadBitmaps(Context context) {
        Resources res = context.getResources();

        // 横屏位图
        Bitmap source = BitmapFactory.decodeResource(res, R.drawable.vhorbg_eqw);
        // The strip takes 13% of screenHeight; 1080 gives (int)140.4 = 140 pixels, and the icon,
        // digits and button are all scaled from it.
        landBitmap = scaleBitmap(source, (int) (screenHeight * 0.13f), 1);
        //回收临时位图
        if (!source.equals(landBitmap)) {
			source.recycle();
			Log.e(tag, "tmp land recycle!");
		}
        // 竖屏位图
        baseHeight = landBitmap.getHeight();
        source = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(source, baseHeight, 1);
        if (!source.equals(portraitBitmap)) {
			source.recycle();
			Log.e(tag, "tmp portrait recycle!");
		}

        // 文本位图
        source = BitmapFactory.decodeResource(res, R.drawable.num_sj);
        // 横屏底图高度乘以0.486后得到该数字位图要显示的高度
        Bitmap scaled = scaleBitmap(source, (int) (landBitmap.getHeight() * 0.486f), 1);
      //回收临时位图
        if (!source.equals(scaled)) {
			source.recycle();
			Log.e(tag, "text recycle!");
		}
        // Example: a 360x68 digit strip gives cellW 45 and cellH 68, so cellSize is 45. The tiles
        // are cut square at that size.
        int cellW = scaled.getWidth() / 8;//对异形扑克图片，拆分的是8个接近正方形的图片，该部分可改进
        int cellH = scaled.getHeight();
        cellSize = cellW > cellH ? cellH : cellW;
        //对scaled定制化分割
        splitTiles(scaled);
      //回收scaled
        if (!scaled.isRecycled()) {
        	scaled.recycle();
        }

       // 重新发牌按钮
        source = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        buttonRestart = scaleBitmap(source, baseHeight, 1);
        if (!source.equals(buttonRestart)) {
			source.recycle();
			Log.e(tag, "tmp buttonRestart recycle!");
		}
        // 当前竖屏模式
        currentBitmap = portraitBitmap;
        // The panel starts in icon mode; landscape mode begins only when onConfigurationChanged
        // reports it.
        mode = 0;
      //得到当前活动的Service的类简单名称
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * 绘制背景位图
     * 
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * Tolerates null and already recycled bitmaps, so toggle can release every field
     * unconditionally.
     */
    private void recycleBitmap(Bitmap b) {
        if (b == null) {
            return;
        }
        if (b.isRecycled()) {
            return;
        }
        b.recycle();
    }

    /**
     * 绘制数字
     * 
     * @param canvas
     */
    private void drawCards(Canvas canvas) {

        if (cellBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }

        Paint paint = new Paint();

        // 只显示还有剩余的牌。
        int startX = (int) (cellSize * 2.6);
        if (cardCounts == null) {
        	return;
        }
        // Slot i is drawn at x = startX + cellSize*i, y = cellSize, using tile count-1. With
        // cellSize 45, startX is 117 and slot 2 is at x 207; empty or negative slots are skipped.
        for (int i = 0; i < cardCounts.length; i++) {
        	if (cardCounts[i] > 0) {
        		canvas.drawBitmap(cellBitmaps[cardCounts[i] - 1], startX + cellSize * i, cellSize, paint);
        	}
        }
    }

    /**
     * 绘制重新发牌按钮
     * 
     * @param canvas
     */
    private void drawRestartButton(Canvas canvas) {
        Bitmap buttonBitmap = buttonRestart;
        Paint paint = new Paint();
        // The button is drawn at one eleventh of the strip width. It is drawn only in mode 1,
        // which holds only while the bitmaps are loaded.
        canvas.drawBitmap(buttonBitmap, landBitmap.getWidth() / 11, 0, paint);
    }

    /** 两次点击间隔不超过2秒时退出记牌器 */
    public void exitGame() {
        long currentTime = System.currentTimeMillis();
        // Because lastExitTime starts at 0, the first tap always shows the hint; a second tap
        // within 2000 ms exits.
        if (currentTime - lastExitTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastExitTime = currentTime;
        } else {
        	Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // NEW_TASK lets a service context start the activity. The home screen opens before
            // this service and the others are stopped.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

        	service.stopSelf();
        	ServiceStopper2.stopAllServices(getContext());
        }
    }

    /**
     * 根据游戏类型重置各牌的剩余数量。
     * 
     * @param gameType
     *            游戏类型编码，仅用于日志。
     */
    public void setGameType(int gameType) {
    	Log.e("牌类游戏", "类型:"+gameType);
    	// A fresh 14-slot array: slot 0 starts at 4 and slots 1..13 at 8. Via markCardPlayed's
    	// mapping, value 14 has four copies and values 1 to 13 have eight.
    	cardCounts = new int[14];
    	for (int i = 0; i < cardCounts.length; i++) {
			if (i == 0) {
				cardCounts[i] = 4;
			}
			else {
				cardCounts[i] = 8;
			}
		}
    	this.refresh();
    }
    
    /**
     * 对异形扑克图片，拆分的是8个接近正方形的图片，该部分可做定制化调整
     * @param bmp
     */
    protected void splitTiles(Bitmap bmp) {
    	// 获得单元图片记牌的数组
        cellBitmaps = new Bitmap[8];

        for (int i = 0; i < cellBitmaps.length; i++) {
            // Tile i is cut at x = cellSize*i from the strip's top and means i+1 cards remain;
            // eight tiles cover counts 1..8.
            cellBitmaps[i] = Bitmap.createBitmap(bmp, cellSize * i, 0,
                    cellSize, cellSize);
        }
        //回收bmp
        bmp.recycle();
	}

	/** 切换时释放所有位图 */
    @Override
    public void toggle() {
        // After release, mode -1 and a null currentBitmap stop all drawing, send touches to the
        // parent and make orientation changes a no-op.
        super.toggle();
        mode = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landBitmap);
        landBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        recycleBitmap(buttonRestart);
        buttonRestart = null;
        if (cellBitmaps != null) {
            for (int i = 0; i < cellBitmaps.length; i++) {
                recycleBitmap(cellBitmaps[i]);
            }
            cellBitmaps = null;
        }
    }
    
    /**
	 * 出牌去牌。从剩余牌数中减去一张牌。
	 * @param cardValue 牌值，范围1~14
	 */
	public void markCardPlayed(int cardValue) {
		// Values outside 1..14 are logged and dropped, so the index always stays within 0..13.
		if ((cardValue < 1) || (cardValue > 14)) {
			Log.e(tag, "illegal value:"+cardValue);
			return;
		}
		int index = 0;
		// Slots descend by value: 14 goes to 0, 2 to 1 and 1 to 2, and values 3..13 go to 16 -
		// value (3 to 13, 13 to 3). Each of the 14 slots is used once.
		switch (cardValue) {
		case 1:
		case 2:
			index = 3 - cardValue;
			break;
		case 14:
			index = 0;
			break;
		default:
			index = 16 - cardValue;
		}
		// Counts can go below zero; drawCards simply leaves such slots blank.
		cardCounts[index] -= 1;
		this.refresh();
	}

    /** 方向改变时调用此方法 */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After toggle both bitmaps are null, and continuing would read the size of a null
        // background.
        if (portraitBitmap == null || landBitmap == null) {
            return;
        }

        // An undefined orientation keeps the previous mode and background but the window is still
        // resized.
        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // 竖屏模式
            mode = 0;
            currentBitmap = portraitBitmap;
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            // 横屏模式
            mode = 1;
            currentBitmap = landBitmap;
            break;
        }

        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    /** 绘制背景，横屏模式下绘制剩余牌数和重新发牌按钮 */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Only mode 1 shows counts and the restart button; the other modes show the background
        // alone.
        if (mode == 1) {
        	drawCards(canvas);
        	drawRestartButton(canvas);
		}
    }

    /** 触屏方法 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// A null currentBitmap means toggle ran and landBitmap is gone, so the parent handles the
    	// event.
    	if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}
    	
    	int width = landBitmap.getWidth();
    	int height = landBitmap.getHeight();
    	//点击重置按钮响应区域
    	int clickStartFromLeft = (int) (width * 0.06d);//左侧边框占宽度6%
    	int clickEndFromLeft = (int) (width * 0.14d);//左侧边框占宽度14%
    	
    	//点击切换按钮响应区域
    	int hideButtonWidth = (int) (width * 0.80d);//右侧20%为切换竖屏按钮
    	// Only ACTION_UP reaches the mode logic; every other action goes to the parent.
    	switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        	Log.e(tag,"onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",hideButtonWidth="+hideButtonWidth);
            break;
        default:
            // 让默认的方法来触发
            return super.onTouchEvent(event);
         }
    	
        
        // Mode 0 treats the lift as an exit tap and returns early, mode 1 checks the zones and
        // mode 2 returns to the landscape strip.
        switch (mode) {
        case 0:
            // 退出游戏。
            this.exitGame();
            return true;
        case 1:
        	Log.e(tag, "玩家点击" + hideButtonWidth + "," + width + "，"+serviceName);
        	// A lift in the right fifth only tells the matching service to pause its modules; the
        	// panel's mode does not change here.
        	if (event.getX() > hideButtonWidth) {/**右侧20%区域点击切换到竖屏*/
        		//切换服务到竖屏模式
        		if (serviceName.equals("Child_Wl_EqwService")) {
            		((Child_Wl_EqwService)service).pauseModules();
            	}
            	else if (serviceName.equals("Child_Nceqw_EqwService")) {
                	((Child_Nceqw_EqwService) service).pauseModules();
                }
        		Log.e(tag, "玩家点击了切换到竖屏");
        	}
        	// Checked independently of the switch zone, and the ranges cannot overlap.
        	// ClickThrottle.canReset() gates the reset; a refusal only logs.
        	if (event.getX() > clickStartFromLeft && event.getX() < clickEndFromLeft) {/**左侧6%~14%区域点击可响应重置*/
        		//重新开始
        		if (ClickThrottle.canReset()) {
            		if (serviceName.equals("Child_Wl_EqwService")) {
                		((Child_Wl_EqwService)service).resetGame();
                	}
                	else if (serviceName.equals("Child_Nceqw_EqwService")) {
                    	((Child_Nceqw_EqwService) service).resetGame();
                    }
                    Log.e(tag, "玩家点击了重置");
                }
            	else {
                    Log.e(tag, "玩家点击过于频繁，无法重置");
            	}
            	
        	}
            break;
        case 2:
            // 缩小显示
            currentBitmap = landBitmap;
            mode = 1;
            break;
        default:
            // 让默认的方法来触发
            return super.onTouchEvent(event);
        }

        // Modes 1 and 2 end here: the window takes currentBitmap's size, is redrawn and the event
        // counts as consumed.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();

        return true;
    }

}
