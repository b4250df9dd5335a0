/*
 * Draws a floating strip that shows a bar in landscape, with digit tiles for the remaining count
 * in each of fourteen slots and a restart button, and only a logo in portrait. reset fills the
 * counts (8 for slot 0, 4 elsewhere), and decrementCount lowers the slot mapped from a card value;
 * both redraw afterwards. In landscape, taps fall into horizontal zones of the bar width that
 * collapse the strip, pause a game service, or reset it through ClickThrottle. In portrait, a
 * double tap returns to HomeActivity and stops the services. toggle recycles every bitmap.
 */
package com.ixtazo.mn.yhp.overlay.counter;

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
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;

/**
 * Overlay which tallies played cards
 */
public class CardCounterView extends ToggleOverlay {
	public final String logTag = getClassName();
	
	/** constants to reference current state */
	private final int STATE_READY = 0;
	/**
	 * STATE_READY shows the logo, STATE_LANDSCAPE shows the bar with its tiles, and STATE_SWAP is
	 * entered from the left edge of the bar and left on the next tap.
	 */
	private final int STATE_LANDSCAPE = 1;
	private final int STATE_SWAP = 2;

	/** flag to store current state */
	protected int mode = -1;

	/** width of a single tile */
	protected int tileWidth = 0;
	
	/** 画板尺寸 */
	protected int tileHeight;

	/** portrait (logo) and landscape backgrounds */
	protected Bitmap portraitBitmap = null;
	protected Bitmap landscapeBitmap = null;
	protected Bitmap currentBitmap = null;

	/** button bitmaps */
	protected Bitmap playBitmap = null;
	protected Bitmap stopBitmap = null;
	protected Bitmap restartBitmap = null;

	/** tiles showing the remaining count of a card */
	protected Bitmap[] tileBitmaps = null;

	/**
	 * Fourteen entries created by reset. A count of n is drawn with tile n-1, so counts from 1 to
	 * 8 fit the eight tiles.
	 */
	protected int[] tileCounts;
	
	/**
	 * time of the last tap, for double tap to close
	 */
	protected long lastBackPressTime = 0;
	
	/** text per side */
	protected String leftText = "";
	protected String rightText = "";
	
	/**
	 * Ctor.
	 */
	public CardCounterView(Context context) {
		super(context);
		loadBitmaps(context);
		// reset creates tileCounts, which drawTiles and decrementCount need, before the first
		// layout; its argument is only logged.
		reset(0);
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		
		show();
	}

	/** flag to enable counter */
	protected boolean enabled = true;
	
	private void loadBitmaps(Context context) {
		Resources r = context.getResources();

		int height = 0;

		/* load counter background
		 框的背景 */
		Bitmap temp = BitmapFactory.decodeResource(r, R.drawable.vhorbgsr);
		// The bar is 12.8% of the screen height, and that height also sizes the logo and the three
		// buttons.
		height = (int) (screenHeight * 0.128f);
		landscapeBitmap = scaleBitmap(temp, height, 1);
		if (!temp.equals(landscapeBitmap))
			temp.recycle();

		tileHeight = landscapeBitmap.getHeight();

		/* portrait background */
		temp = BitmapFactory.decodeResource(r, R.drawable.logo_a);
		
		portraitBitmap = scaleBitmap(temp, tileHeight, 1);
		if (!temp.equals(portraitBitmap))
			temp.recycle();

		/* build tiles from source bitmap 数字的背景*/
		temp = BitmapFactory.decodeResource(r, R.drawable.num_sj);
		Bitmap t = scaleBitmap(temp,
				(int) (landscapeBitmap.getHeight() * 0.486f), 1);
		if (!temp.equals(t))
			temp.recycle();

		// 这段代码 保证 了每个数字必是 正方形呀 判定tile宽度
		int tw = t.getWidth() / 8;
		int h = t.getHeight();
		// Takes the smaller of one eighth of the sheet width and the sheet height, e.g. a 400x48
		// sheet gives min(50, 48) = 48, so every tile is square.
		tileWidth = tw > h ? h : tw;

		splitTiles(t); // 这里 已经使图片回收了
		// The check keeps t from being recycled a second time.
		if (!t.isRecycled()) {
			t.recycle();
		}

		/* load Play Button 运行button*/
		temp = BitmapFactory.decodeResource(r, R.drawable.play_start_20170118);
		playBitmap = scaleBitmap(temp, tileHeight, 1);
		if (!temp.equals(playBitmap)) {
			temp.recycle();
		}

		/* load Stop Button */
		temp = BitmapFactory.decodeResource(r, R.drawable.play_stop_20170118);
		stopBitmap = scaleBitmap(temp, tileHeight, 1);
		if (!temp.equals(stopBitmap)) {
			temp.recycle();
		}
		
		/* load Restart Button */
		temp = BitmapFactory.decodeResource(r, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(temp, tileHeight, 1);
		if (!temp.equals(restartBitmap)) {
			temp.recycle();
		}

		// Starts in portrait with the logo; an orientation change or a tap swap switches to the
		// bar.
		currentBitmap = portraitBitmap;
		mode = STATE_READY;
		
		gameName = ServiceStopper2.getContextSimpleName(context);
	}

	private String gameName = "";
	
	/**
	 * draws border and color background
	 */
	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null)
			return;

		Paint p = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, p);
	}

	private void recycleBitmap(Bitmap bitmap) {
		if(bitmap==null){
			return ;}
		if (bitmap.isRecycled()) {
			return ;
		}
		bitmap.recycle();
	}
	
	/**
	 * draws the remaining-count tiles
	 */
	private void drawTiles(Canvas canvas) {
		if (tileBitmaps == null)
			return;

		if (currentBitmap == null)
			return;
		
		Paint p = new Paint();
		/*
		 * loop through counts, draw the tile matching each count
		 */
		int leftBase = (int) (tileWidth * 2.6);
		if(tileCounts == null)
		{
			return;
		}
		for (int i = 0; i < tileCounts.length; i++) {
			// A count of 0 or less draws nothing, and 8 draws the last tile.
			if (tileCounts[i] > 0) {
				int idx = tileCounts[i] - 1;
				canvas.drawBitmap(tileBitmaps[idx], leftBase + tileWidth
						* i, tileWidth, p);
			}
		}
	}
	
	/**
	 * draw restart button
	 */
	private void drawRestart(Canvas canvas) {
		Bitmap b = restartBitmap;

		Paint p = new Paint();
		// Drawn at 1/11 of the bar width, on the top edge.
		canvas.drawBitmap(b, landscapeBitmap.getWidth() / 11, 0, p);
	}

	/**
     * Exit on double tap.
     */
	public void exitOnDoubleTap()
	{
		long curTime = System.currentTimeMillis();
		// A tap more than two seconds after the last one only shows a hint; a second tap within
		// two seconds leaves the overlay.
		if (curTime - lastBackPressTime > 2000)
		{
			Toast.makeText(service,  "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackPressTime = curTime;
		}
		else
		{
			// 回到首页后停止服务
			Intent i = new Intent();
			i.setClass(service.getApplicationContext(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(i);
			service.stopSelf();
			// Besides stopSelf, this also has ServiceStopper2 stop the other services for this
			// context.
			ServiceStopper2.stopAllServices(this.getContext());
		}
	}
	
	public void reset(int status)
	{
		Log.e("牌类游戏", "类型:" + status);
		
		// 下标0 为 8，其他为 4
		tileCounts = new int[14];
		for(int i=0;i<tileCounts.length;i++)
		{
			if(i==0)
			{
				tileCounts[i] = 8;
			}
			else
			{
				tileCounts[i] = 4;
			}
		}
		// Passing "" replaces both side texts with an empty string before the redraw.
		addText("", "left");
		addText("", "right");
		refresh();
	}
	
	/**
	 * splits a tile sheet into individual drawables
	 */
	protected void splitTiles(Bitmap b) {
		// Cuts eight square tiles side by side starting at x = i*tileWidth, y 0. tileWidth must be
		// set before this call, and b is recycled here, so callers must not draw it afterwards.
		tileBitmaps = new Bitmap[8];
		/*
		 * loop through bitmap sheet creating a new bitmap for each individual
		 * tile
		 */
		for (int i = 0; i < tileBitmaps.length; i++) {
			tileBitmaps[i] = Bitmap.createBitmap(b, i * tileWidth, 0, tileWidth,
					tileWidth);
		}
		b.recycle();

	}
	
	/**
	 * add text
	 */
	public void addText(String text, String direction)
	{
		// An empty text, or an empty side, replaces that side's text; otherwise the text is
		// appended after '|', e.g. "A" then "B" gives "A|B".
		if(direction.equals("left"))
		{
			if((text == "") || (leftText == ""))
			{
				leftText = text;
			}
			else
			{
				leftText = leftText + "|" + text;
			}
		}
		
		if(direction.equals("right"))
		{
			if((text == "") || (rightText == ""))
			{
				rightText = text;
			}
			else
			{
				rightText = rightText + "|" + text;
			}
		}
		
		refresh();
	}
	
	/**
	 * 释放所有位图
	 */
	@Override
    public void toggle() {
    	super.toggle();
    	// Afterwards currentBitmap is null and mode is -1, so onDraw draws only the superclass and
    	// touches go to the superclass.
    	mode = -1;
    	currentBitmap = null;
    	recycleBitmap(portraitBitmap);
    	portraitBitmap = null;
    	
    	recycleBitmap(landscapeBitmap);
    	landscapeBitmap =null;
    	
    	recycleBitmap(playBitmap);
    	playBitmap = null;
    	
    	recycleBitmap(stopBitmap);
    	stopBitmap = null;
    	
    	recycleBitmap(restartBitmap);
    	restartBitmap = null;
    	
    	if(tileBitmaps != null)
    	{
    		for(int i=0;i<tileBitmaps.length;i++)
        	{
    			recycleBitmap(tileBitmaps[i]);
        	}
    		tileBitmaps = null;
    	}
    }
	
	/**
	 * decrement the count of a card value
	 */
	public void decrementCount(int number) {
		int index; // 临时保存数字对应的下标
		// Values outside 1 to 14 are logged and ignored.
		if (number < 1 || number > 14)
		{
			Log.e(logTag, "illegal value:" + number);
			return;
		}
		
		/** number = 14 对应下标 0 */  
		if(number == 14)
		{
			index = 0;
		}
		else
		{
			// 14 goes to slot 0, 2 to slot 1, 1 to slot 2, and 3 to 13 go to 16 minus the value,
			// e.g. 3 to slot 13 and 13 to slot 3, so every one of the fourteen slots is reachable.
			switch(number)
			{
				case 1:
					index = 2;
					break;
				case 2:
					index = 1;
					break;
				default: // 3-13 对应 13-3 即可
					index = 16 - number;
					break;
			}
		}
		// There is no lower bound: a count can drop below zero, and drawTiles then skips that
		// slot.
		tileCounts[index]--;

		refresh();
	}

	/**
	 * switches between landscape and portrait bitmaps when the device changes
	 * orientation.
	 */
	@Override
	protected void onConfigurationChanged(Configuration config) {
		try {
			// Any exception from the switch or the relayout is printed instead of propagating.
			super.onConfigurationChanged(config);
			/*
			 * make changes depending on orientation
			 */
			switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				mode = STATE_READY;
				currentBitmap = portraitBitmap;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				mode = STATE_LANDSCAPE;
				currentBitmap = landscapeBitmap;
				break;
			}

			// Any other orientation value keeps the current bitmap; the window is resized to
			// whichever bitmap is current.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
		} catch (Exception e) {
			System.out.println("view err:" + e);
		}
	}

	/**
	 * draws overlay
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		if (mode == STATE_LANDSCAPE && currentBitmap != null)
		{
			drawTiles(canvas);
			drawRestart(canvas);
		}
	}
	
	/**
	 * check touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null)
			return super.onTouchEvent(event);
		
		int iw = landscapeBitmap.getWidth();
		int ih = landscapeBitmap.getHeight();
		// 触摸区域按横屏背景宽度的比例计算
		int sw = (int) (iw * 0.05);
		int resetStart = (int) (iw * 0.07);
		int resetEnd = (int) (iw * 0.16);
		int switchEdge = (int)(iw*0.80);
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		else
		{
			Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:"+event.getY() 
					+ ",RawX:"+event.getRawX() + ",RawY:" + event.getRawY());
		}

		switch (mode) {
		// In portrait, any tap counts toward the double-tap close.
		case STATE_READY:
			exitOnDoubleTap();
			return true;
		case STATE_LANDSCAPE:
			if (event.getX() < sw) {
				// The window shrinks to the logo size in STATE_SWAP, and the next lift anywhere
				// restores the bar.
				currentBitmap = portraitBitmap;
				mode = STATE_SWAP;
			}
			
			if(event.getX() > switchEdge){
				Log.e(logTag, "玩家点击了切换到竖屏" + switchEdge +","+ iw+"，" + gameName);
				if (gameName.equals("Child_Wl_DdzMxService")) {
					((Child_Wl_DdzMxService) service).pauseModules();
				}
			}
			
			if(event.getX() > resetStart && event.getX()<resetEnd){
				String s;
				// ClickThrottle.canReset decides whether the reset goes through. Only the named
				// service gets resetGame, but once a reset is allowed the log line is written for
				// any game.
				if (ClickThrottle.canReset()) {
					
					if(gameName.equals("Child_Wl_DdzMxService"))
					{	((Child_Wl_DdzMxService)service).resetGame();
					}
					Logger.writeLog("玩家重置" + " \n");
					s = "玩家点击了重置";
				} else {
					s = "玩家点击过于频繁，无法重置";
				}

				Log.e(logTag, s);
			}

			break;
		case STATE_SWAP:
			currentBitmap = landscapeBitmap;
			mode = STATE_LANDSCAPE;
			break;
		default:
			return super.onTouchEvent(event);
		}
		
		// Every handled tap relayouts to the current bitmap, and this is what resizes the window
		// after a swap.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;
	}
}
