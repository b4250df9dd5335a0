/*
 * Draws a floating overlay that shows a board with a card sheet image in landscape and only a logo
 * in portrait, and erases one grid cell of the sheet for each recognized card. Recognized
 * characters go through recordCards, charToValue and recordCard. recordCard picks a row from the
 * card value and a column from that row's running count in the static cardCounts array. markCell
 * turns the row and column into pixel offsets, and eraseCell makes that rectangle transparent and
 * redraws. setActive(true) reloads the sheet and resets the counts, toggle recycles every bitmap,
 * and taps either resume a game service, move the overlay, or close it on a double tap in
 * portrait.
 */
package com.ixtazo.mn.yhp.cardcounter;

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
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiManService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;

import java.util.ArrayList;

public class CardTallyView extends GravityOverlayView {
	public final String logTag = getClassName();

	/** constants to reference current state */
	private final int STATE_READY = 0;
	/**
	 * STATE_LANDSCAPE draws the card sheet over the board, STATE_READY shows the logo and turns
	 * any tap into the double-tap close, and STATE_SWAP is handled only in onTouchEvent, where a
	 * tap brings back the board.
	 */
	private final int STATE_LANDSCAPE = 1;
	private final int STATE_SWAP = 2;
	private boolean ready = false;
	
	/** flag to store current state */
	protected int mode =-1;

	/** width of the card board background */
	protected int tileWidth = 0;

	/** 画板尺寸 */
	protected int tileHeight = 0;

	/** logo (portrait) and card board (landscape) backgrounds */
	protected Bitmap logoBitmap = null;
	protected Bitmap background = null;
	protected Bitmap currentBitmap = null;

	/** button bitmaps */
	protected Bitmap playBitmap = null;
	protected Bitmap stopBitmap = null;

	/** bitmaps contain tiles */
	protected Bitmap cardSheet = null;
	protected Bitmap[] tileBitmaps = null;

	static public int CARD_COUNT = 42;
	/**
	 * Static, so every instance shares these counts. recordCard uses indices 0 to 10 as sheet
	 * rows. Each entry is the column of the last cell erased in that row, and -1 means nothing is
	 * recorded yet, so the first card of a row erases column 0.
	 */
	static public int[] cardCounts = new int[CARD_COUNT];
	/**
	 * Static counter reused by the constructor and setActive when they clear cardCounts.
	 */
	static public int loopIndex;
	/**
	 * Row chosen by the latest recordCard call; setActive puts it back to 0.
	 */
	static public int currentSlot;
	/**
	 * time of the last tap, for double tap to close
	 */
	protected long lastBackPressTime = 0;

	/**
	 * Horizontal offset passed to setLayout. The lower touch zone flips it between 0 and
	 * screenWidth, and an orientation change sets it back to 0.
	 */
	protected int offset = 0;
	protected int verticalGravity = Gravity.TOP;
	protected int horizontalGravity = Gravity.RIGHT;

	/**
	 * Simple class name of the hosting context, set in loadBitmaps; onTouchEvent compares it with
	 * known service names before casting service.
	 */
	private String gameName = "";

	public CardTallyView(Context context) {
		super(context);
				
		// 基本的加载渲染过程
		loadBitmaps(context);
		// With false this only refreshes; the count reset is done by the loop below.
		setActive(false);

		// loadBitmaps made the board the current bitmap, so the overlay starts at board size in
		// the top-right corner.
		setLayout(offset,
				verticalGravity,
				horizontalGravity,
				currentBitmap.getWidth(), currentBitmap.getHeight());
		loopIndex = 0;
		while (loopIndex < 42)
		{
			cardCounts[loopIndex] = -1;
			loopIndex++;
		}
	}

	/**
	 * Converts a recognized card character to a card value.
	 */
	private int charToValue(char c)
	{

		// Letters and the digits 1 to 9 map through the table, e.g. '3' gives 13 and 'A' gives 6.
		// '0' reaches parseInt and gives 0. Any other character makes parseInt throw; the stack
		// trace is printed and 0 is returned, the same value that 'E' gives.
		int ret = 0;
		switch (c) {
		case '2':
			ret = 1;
			break;
		case '1':
			ret = 2;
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
			ret = 0;
			break;
		default:
			try {
				ret = Integer.parseInt(c + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private void loadBitmaps(Context context) // 加载位图
	{
		Resources r = context.getResources();

		int height = 0;

		/* load counter background
		 牌记录器的背景 点开的那个纸牌背景*/
		Bitmap temp = BitmapFactory.decodeResource(r, R.drawable.vbg_nullsd);
		
		// The board is scaled from half the screen height. Each source bitmap is recycled only
		// when scaleBitmap returned a different object, so a bitmap that is still kept is not
		// freed.
		height = (int) (screenHeight * 0.5f);
		background = scaleBitmap(temp, height, 1);
		if (!temp.equals(background)) temp.recycle();
		tileWidth = background.getWidth();
		// The logo is sized to a quarter of the board height.
		int iconSize = background.getHeight() / 4;
		
		/* portrait background logo */
		temp = BitmapFactory.decodeResource(r, R.drawable.logo_a);
		logoBitmap = scaleBitmap(temp, iconSize, 1);
		if (!temp.equals(logoBitmap)) temp.recycle();
		int iw = background.getHeight();

		/* bitmap 点开的那个纸牌   */
		temp = BitmapFactory.decodeResource(r, R.drawable.vcardsd);
		// The card sheet takes 87% of the board height; setActive repeats the same scaling when it
		// reloads the sheet.
		float f = (float) (background.getHeight() * 0.87);
		cardSheet = scaleBitmap(temp, (int) f, 1);

		// The sheet is treated as a grid of 4 columns and 11 rows; e.g. a 400x880 sheet gives
		// cells 100 wide and 80 high, which markCell and eraseCell use.
		cellWidth = cardSheet.getWidth() / 4.0;
		cellHeight = cardSheet.getHeight() / 11.0;
		if (!temp.equals(cardSheet))
			temp.recycle();

		currentBitmap = background;

		mode = STATE_LANDSCAPE;
		
		gameName = ServiceStopper2.getContextSimpleName(context);
	}

	/** 释放位图的资源 */
	private void recycleBitmap(Bitmap bitmap) 
	{
		if(bitmap==null){
			return ;}
		if (bitmap.isRecycled()) {
			return ;
		}
		bitmap.recycle();
	}
	
	/**
	 * draws border and color background
	 */
	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null)
			return;

		Paint p = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, p);
	}

	protected double cellWidth = 0;

	protected double cellHeight = 0;
	
	/**
	 * draws the card sheet
	 */
	private void drawCardSheet(Canvas canvas) {
		Paint p = new Paint();
		Bitmap b = cardSheet;
		// Inset by 1/12 of the board width and 1/10 of its height, e.g. 40 and 50 px on a 480x500
		// board.
		int left = background.getWidth() / 12;
		int top = background.getHeight() / 10;
		canvas.drawBitmap(b, left, top, p);
	}

	/**
     * Exit on double tap.
     */
	public void exitOnDoubleTap() {
		long curTime = System.currentTimeMillis();
		// A first tap, or one more than two seconds after the last, only shows a hint and stores
		// its time. A second tap within two seconds opens HomeActivity and stops the hosting
		// service.
		if (curTime - lastBackPressTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackPressTime = curTime;
		} else {
			Intent i = new Intent();
			i.setClass(service.getApplicationContext(), HomeActivity.class); // 回到首页并停止服务
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the service
			// context, not from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(i);
			service.stopSelf();
		}
	}

	/**
	 * 记录一张牌并擦除其在纸牌图上的格子
	 * 
	 * @param card 牌值
	 */
	public void recordCard(int card) {
		try {
		    // 42 and 53 erase the fixed cells 0 and 1 of row 0 without changing any count.
		    if (card == 42)
		    {
				markCell(0, 0);
			} else if (card == 53)
			{
				markCell(0, 1);
			} 
			else if (card == 0 || card == 14)
			{
				// 0 and 14 share row 0, the same row the two fixed cells use, and advance its
				// count, so repeated plays erase columns 0, 1, 2 and so on.
				currentSlot = 0;
				cardCounts[currentSlot]++;
				markCell(currentSlot, cardCounts[currentSlot]);
			} 
			else {
				// The row is the last digit of the value, and 0 maps to row 10: 3 and 13 both use
				// row 3, and 10 uses row 10. Trace for 13 with an empty row: the count goes from
				// -1 to 0, so markCell(3, 0). A negative value matches no digit, which leaves
				// currentSlot at 11 with its unchanged count, and markCell sends that to the
				// top-left cell.
				for (currentSlot = 0; currentSlot < 11; currentSlot++) {
					if ((card % 10) == currentSlot) {
						if (currentSlot == 0) {
							currentSlot = 10;
						}
					
						cardCounts[currentSlot]++;
						break;
					}
				}
				markCell(currentSlot, cardCounts[currentSlot]);
			}
		} catch (Exception e) {
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 擦除指定行列的格子，行超出范围时擦除左上角
	 * 
	 * @param row 行
	 * @param column 列
	 */
	public void markCell(int row, int column) {

		// Only the row is range-checked. A column past the last one, e.g. 4 on a 400 px sheet,
		// gives pixels left of the sheet, and eraseCell skips them. In range, row 3 and column 1
		// with 100x80 cells become cy 240 and cx 100.
		if (row < 0 || row >= 11) {
			row = 0;
			column = 0;
		} else {
			row = (int) (cellHeight * row);
			column = (int) (cellWidth * column);
		}
		// The argument order swaps here: eraseCell takes the x offset first.
		eraseCell(column, row);
	}

	/**
	 * 擦除数字（已经使擦除的数字不可见）
	 * 
	 * @param cx
	 *            距右边缘的横向偏移
	 * @param cy
	 *            纵向起点
	 */
	public void eraseCell(int cx, int cy) {
		try {

			// cx is measured from the right edge, so column 0 erases the rightmost cell, from
			// x = width - cx - 1 leftward. x values at or beyond the sheet height are skipped.
			for (int x = cardSheet.getWidth() - cx - 1; x >= cardSheet.getWidth() - cx
					- cellWidth; x--) {
				// y covers cellHeight rows from cy, e.g. 240 to 319 for 80 px cells; with cx 100
				// on a 400 px wide sheet, x runs from 299 down to 200.
				for (int y = cy; y < cy + cellHeight; y++) {
					if (y < 0)
						continue;

					if (!(x < cardSheet.getHeight()))
						continue;
					if (!(x >= 0 && x < cardSheet.getWidth()))
						continue;

					// setPixel needs a mutable bitmap. If it throws, the catch logs the sheet
					// sizes and the rest of the cell stays drawn.
					cardSheet.setPixel(x, y, Color.TRANSPARENT);
				}
			}
			// One redraw per cell, after all its pixels are cleared.
			refresh();
		} catch (Exception e) {
			Log.e("超出边界", cardSheet.getHeight() + "，"+cardSheet.getHeight()/14+"，"
					+cardSheet.getWidth()/4);
		}

	}

	/**
	 * Record data from all cards.
	 * 
	 * @param cards 识别到的牌字符
	 */
	public void recordCards(String cards) {

		// Every character is converted first and then recorded in string order; an empty string
		// records nothing.
		char[] charArray = cards.toCharArray();
		ArrayList<Integer> allCards = new ArrayList<Integer>();
		for (char item : charArray) {
			allCards.add(charToValue(item));
		}

		for (Integer card : allCards) {
			recordCard(card);
		}
	}

	/**
	 * b 为 true 时重新加载纸牌图并清空记录，然后刷新
	 * @param b
	 */
	public void setActive(boolean b) {
		// Decoding the sheet again brings back every erased cell, and all counts are then cleared;
		// with false only the refresh runs.
		if (b) {
			float f = (float) (background.getHeight() * 0.87);
			Bitmap temp = BitmapFactory.decodeResource(getResources(),
					R.drawable.vcardsd);
			cardSheet = scaleBitmap(temp, (int) f, 1);

			currentSlot = 0;
			for (loopIndex = 0; loopIndex < 42; loopIndex++) // 舍去所有记录过的，重新记录
			{
				cardCounts[loopIndex] = -1;
			}
		}
		refresh();
	}

	/**
	 * 释放所有位图
	 */
	@Override
	public void toggle() {
		// Afterwards currentBitmap is null and mode is -1, so onDraw draws nothing,
		// onConfigurationChanged returns early and touches go to the superclass.
		super.toggle();
		mode = -1;
		
		currentBitmap = null;
		recycleBitmap(logoBitmap);
		logoBitmap = null;
		recycleBitmap(background);
		background = null;
		
		
		recycleBitmap(playBitmap);
		playBitmap = null;
		
		recycleBitmap(stopBitmap);
		stopBitmap = null;
		
		recycleBitmap(cardSheet);
		cardSheet = null;
		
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
	 * Swap card table between landscape and portrait when the device changes
	 * orientation. 横竖屏的触发
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentBitmap == null) return;

		// make changes depending on orientation
		switch (newConfig.orientation) {
		// Portrait shows the logo at BOTTOM/LEFT, landscape shows the board at TOP/RIGHT. Both
		// move the overlay back to offset 0.
		case Configuration.ORIENTATION_PORTRAIT:
			mode = STATE_READY;
			currentBitmap = logoBitmap;
			verticalGravity = Gravity.BOTTOM;
			horizontalGravity = Gravity.LEFT;
			offset = 0;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mode = STATE_LANDSCAPE;
			currentBitmap = background;
			verticalGravity = Gravity.TOP;
			horizontalGravity = Gravity.RIGHT;
			offset = 0;
			break;
		}

		// Any other orientation value keeps the previous bitmap and gravity, but the layout is
		// still pushed to the window manager.
		setLayout(offset, verticalGravity, horizontalGravity, currentBitmap.getWidth(),
				currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	/**
	 * draws overlay
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		if (mode == STATE_LANDSCAPE)
		{
			drawCardSheet(canvas);
		}
	}

	/**
	 * check touch event
	 * 点击上部切换游戏横屏，点击下部左右移动位置
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null)
			return super.onTouchEvent(event);

		// Touch zones come from the board height even while the logo shows. With a 500 px board,
		// taps above y 200 resume the game, taps below 300 move the overlay, and taps in the band
		// between only relayout.
		int sh = background.getHeight();
		
		int lowerEdge = (int) (sh * 0.6);
		int upperEdge = (int) (sh * 0.4);
		// Only the finger lift is handled; other actions go to the superclass.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		else
		{
			Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:"+event.getY() 
					+ ",RawX:"+event.getRawX() + ",RawY:" + event.getRawY());
		}

		switch (mode) {
		case STATE_READY:
			exitOnDoubleTap();
			return true;
			
		case STATE_LANDSCAPE:
			if (event.getY() < upperEdge) {
				
				Log.e(logTag, "玩家点击了切换到横屏" + upperEdge +","+ sh+"，" + gameName);
				
				// service is cast to the class named by gameName, so each branch depends on the
				// overlay running inside that exact service.
				if (gameName.equals("ChildSdDdzService")) {
					((ChildSdDdzService) service).resumeModules();
				}
				else if (gameName.equals("ChildLzDdzService")) {
					((ChildLzDdzService) service).resumePanels();
				}
				else if (gameName.equals("Child_JxqpHsSdService")) {
					((Child_JxqpHsSdService) service).resumeModules();
				}
				else if (gameName.equals("Child_WlDdzWxService")) {
					((Child_WlDdzWxService) service).resumeModules();
				}
				else if (gameName.equals("Child_Wl_HongshiManService")) {
					((Child_Wl_HongshiManService) service).resumeModules();
				}
			}
			if (event.getY() > lowerEdge)
			{
				// 在左右两侧之间切换位置
				int newOffset = offset == 0? screenWidth: 0;
				offset = newOffset;
				Log.e("原始值", "" + newOffset);
			}

			break;
		case STATE_SWAP:
			currentBitmap = background;
			mode = STATE_LANDSCAPE;
			break;
		default:
			return super.onTouchEvent(event);
		}

		Log.e("左右切换", ":::" + offset);
		// Every handled tap relayouts to the current bitmap, which applies the new offset or the
		// restored board.
		setLayout(offset, verticalGravity, horizontalGravity, currentBitmap.getWidth(),
				currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;
	}
}
