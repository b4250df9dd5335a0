/*
 * Shows a floating card-tracking panel in landscape, where each played card erases one cell of a
 * 4-column by 14-row grid, and a small logo in portrait. initBitmaps scales the background, the
 * logo and the grid once. addCards turns a string into values with cardValueOf, addCard picks a
 * row and that row's next count, highlightSlot turns them into pixel offsets, and clearRegion
 * makes that cell transparent and redraws. Row counts are static, so all instances share them and
 * each new instance sets them back to -1. After toggle recycles the bitmaps, the draw, touch and
 * orientation handlers skip their own work.
 */
package com.ixtazo.mn.yhp.c.f.portrait;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_AsService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

/**
 * wl桌面浮窗
 */
public class SpringCardCounterView extends GravityOverlayView{

	public final String logTag = getClassName();

	/**
	 * orientation holds modeLandscape after init and in landscape, modeDefault in portrait, and -1
	 * after toggle; onDraw and onTouchEvent branch on it.
	 */
	private final int modeDefault = 0;
	private final int modeLandscape = 1;
	private final int modePortrait = 2;
	protected int orientation;
	protected int layoutMode;

	protected Bitmap portraitBitmap = null;
	protected Bitmap landscapeBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap spareBitmap = null;
	protected Bitmap tempBitmap = null;
	protected Bitmap restartBitmap ;
	protected Bitmap springBitmap;	
	protected Bitmap[] cardBitmaps;
	/**
	 * Time of the last tap that closeCounter only warned about; a second tap within 2000 ms of it
	 * closes the counter.
	 */
	protected long lastBackPressTime;
	/**
	 * 牌总数
	 */
	public static int TOTAL_CARDS = 54;
	/**
	 * 循环临时变量
	 */
	public static int loopIndex;
	/**
	 * 当前指针
	 */
	public static int currentIndex;
	/**
	 * 各牌计数
	 */
	public static int[] cardCounts = new int[TOTAL_CARDS];
	protected boolean enabled;

	protected String hintText;
	protected String titleText;
	private boolean springMode;
	protected int bitmapWidth;
	private int seasonIndex;
	private String gameType;
	
	protected int offsetTop = 0;
	protected int offsetLeft = 0;
	protected int gravity = Gravity.TOP;
	protected int horizontalGravity = Gravity.RIGHT;
	/**
	 * Size of one grid cell, set in initBitmaps to a quarter of springBitmap's width and a
	 * fourteenth of its height.
	 */
	protected double cellHeight = 0;
	protected double cellWidth = 0;
	
	public SpringCardCounterView(Context context) {
		super(context);

		layoutMode = 0;

		portraitBitmap = null;
		landscapeBitmap = null;
		currentBitmap = null;
		spareBitmap = null;
		tempBitmap = null;
		restartBitmap = null;
		springBitmap = null;
		cardBitmaps = null;
		enabled = true;
		lastBackPressTime = 0;
		hintText = "";
		titleText = "";
		springMode = false;
		seasonIndex = 0;
		
		gameType = "";
		
		// initBitmaps must run first, because reset reads landscapeBitmap and setLayout reads
		// currentBitmap, and both are set there.
		initBitmaps(context);

		reset(false,0);
		
		// The window starts at the landscape background's size, since initBitmaps always starts in
		// landscape.
		setLayout(offsetLeft, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

		// init cardCounts
		for (loopIndex = 0; loopIndex < 54; loopIndex++)
			cardCounts[loopIndex] = -1;
	}

	/**
	 * 读取牌简写的卡值
	 */
	private int cardValueOf(char letter) {
		// Turns one character into a grid row from 0 to 13 for addCard. 'E' keeps 0, '0' reaches
		// the default case and parses to 0, and any other unlisted character makes parseInt throw,
		// which is printed and also yields 0. Example: 'D' gives 3 and '2' gives 1.
		int value = 0;

		switch (letter) {
		case '1':
			value = 2;
			break;
		case 'E':
			break;
		case 'D':
			value = 3;
			break;
		case 'C':
			value = 4;
			break;
		case 'B':
			value = 5;
			break;
		case 'A':
			value = 6;
			break;
		case '9':
			value = 7;
			break;
		case '8':
			value = 8;
			break;
		case '7':
			value = 9;
			break;
		case '6':
			value = 10;
			break;
		case '5':
			value = 11;
			break;
		case '4':
			value = 12;
			break;
		case '3':
			value = 13;
			break;
		case '2':
			value = 1;
			break;
		default:
			try {
				value = Integer.parseInt(letter + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return value;
	}

	/**
	 * A decoded resource is recycled only when scaleBitmap returned a different object; recycling
	 * the same object would destroy the scaled result.
	 */
	private void initBitmaps(Context context) {

		Resources res = context.getResources();
		Bitmap tmp;

		// bgHorizontal
		tmp = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
		// The background is scaled to 55% of screenHeight, and its width is kept in bitmapWidth.
		landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * 0.55f), modeLandscape);
		if (!tmp.equals(landscapeBitmap)) {
			tmp.recycle();
		}
		bitmapWidth = landscapeBitmap.getWidth();

		// The logo is scaled to a quarter of the landscape background's height.
		int logoHeight = landscapeBitmap.getHeight()/4;

		// bgVertical
		tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(tmp, (int)(logoHeight), modeLandscape);
		if (!tmp.equals(portraitBitmap)) {
			tmp.recycle();
		}

		float cardPicWidth = (float) (landscapeBitmap.getHeight() * 0.9);
		tmp = BitmapFactory.decodeResource(res, R.drawable.vcard_cdd);

		springBitmap = scaleBitmap(tmp, (int)cardPicWidth, modeLandscape);
		// Example: a 200x700 grid gives 50x50 cells.
		cellWidth = springBitmap.getWidth()/4.0;
		cellHeight = springBitmap.getHeight()/14.0;
		if (!tmp.equals(springBitmap)) {
			tmp.recycle();
		}

		// The view starts in landscape, whatever the real orientation, until
		// onConfigurationChanged runs.
		currentBitmap = landscapeBitmap;

		orientation = modeLandscape;
		
		// onTouchEvent compares gameType with service class names to choose which service type to
		// cast to.
		gameType =  ServiceStopper2.getContextSimpleName(context);

	}

	/**
	 * Ignores null and already recycled bitmaps, so toggle can pass every field without checks.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	private void drawBackground(Canvas canvas) {

		if (currentBitmap == null)
			return;

		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);

	}

	/**
	 * Draws the grid inset by a twelfth of the background's width and height. It reads
	 * landscapeBitmap, so onDraw calls it only in landscape.
	 */
	private void drawSpringOverlay(Canvas canvas) {
		Bitmap bitmap = springBitmap;
		Paint paint = new Paint();
		int x = landscapeBitmap.getWidth() / 12;
		int y = landscapeBitmap.getHeight() / 12;
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * Needs two taps within 2000 ms. A first tap, or any tap more than 2000 ms after the last
	 * recorded one, only shows a toast and records the time. The second tap opens HomeActivity and
	 * stops the hosting service.
	 */
	public void closeCounter() {

		long time = System.currentTimeMillis();

		if (time - lastBackPressTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackPressTime = time;
			return;
		}

		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		// Android requires this flag when an activity is started from a non-activity context such
		// as this service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 每次开启新的Activity都放入一个新的任务栈
		service.startActivity(intent);

		service.stopSelf();

	}

	/**
	 * 涂灰显示卡牌
	 */
	public void addCard(int cardValue) {

		// 53 and 54 clear fixed cells in row 0. 0 and 14 count in row 0. Any other value uses
		// value % 13 as its row, with 0 mapped to 13. Counts start at -1, so the first hit clears
		// column 0, the rightmost. Example: a first 5 makes the count 0 and calls
		// highlightSlot(5,0); a second 5 clears column 1. A negative value matches no row and
		// leaves currentIndex at 14, which highlightSlot turns into the top-right cell.
		try {

			if (cardValue == 54) {
				highlightSlot(0, 0);
			} else if (cardValue == 53) {
				highlightSlot(0, 1);
			} else if (cardValue == 14 || cardValue == 0) {
				currentIndex = 0;
				cardCounts[currentIndex]++;

				highlightSlot(currentIndex, cardCounts[currentIndex]);
			} else {

				for (currentIndex = 0; currentIndex < 14; currentIndex++) {

					if (cardValue % 13 == currentIndex) {

						if (currentIndex == 0)
							currentIndex = 13;

						cardCounts[currentIndex]++;
						break;
					}
				}

				highlightSlot(currentIndex, cardCounts[currentIndex]);
			}

		} catch (Exception e) {
			// Any exception is reported only by this toast, and counts already incremented stay
			// incremented.
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取消高亮入口
	 * 
	 * @param row 行
	 * @param column 列
	 */
	public void highlightSlot(int row, int column) {
		// Rows outside 0..13 leave x and y at 0, so the top-right cell is cleared; the column is
		// not checked here. Example: row 2, column 1 with 50x50 cells gives y=100, x=50.
		double offsetY = row * cellHeight;
		double offsetX = column * cellWidth;
		
		int x = 0;
		int y = 0;
		
		if(row>=0&&row<14){
			y = (int)offsetY;
			x = (int)offsetX;			
		}
		
		clearRegion(x,y);
	}

	/**
	 * 纯色显示卡牌
	 */
	public void addCards(String cardsStr) {

		// Each character becomes one addCard call in string order, so repeated characters clear
		// successive columns of the same row. An empty string changes nothing.
		char[] stringParts = cardsStr.toCharArray();
		ArrayList<Integer> cardValues = new ArrayList<Integer>();

		for (char letter : stringParts) {
			cardValues.add(cardValueOf(letter));
		}

		for (int value : cardValues)
			addCard(value);
	}

	/**
	 * 设置春天模式
	 */
	public void reset(boolean isOn,int season) {
		
		// Only isOn=true restores the grid. It decodes a fresh scaled copy, which drops all erased
		// cells, and sets every count back to -1. With false, only the season is stored and the
		// view redrawn.
		seasonIndex = season;
		
		Log.e("Tag","春天："+season);
		
		if (isOn) {			
			
			float cardPicWidth = (float) (landscapeBitmap.getHeight()*0.9);
			Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_cdd);
			int scaleHeight = (int) cardPicWidth;
			springBitmap = scaleBitmap(tmp, scaleHeight, modeLandscape);
			
			currentIndex = loopIndex = 0;			
			for (loopIndex = 0; loopIndex < 54; loopIndex++)
				cardCounts[loopIndex] = -1;
		}
		refresh();
	}

	@Override
	public void toggle() {
		super.toggle();

		// With orientation -1 and currentBitmap null, onDraw draws nothing of its own and
		// onTouchEvent defers to super.
		orientation = -1;
		currentBitmap = null;

		recycleBitmap(portraitBitmap);
		portraitBitmap = null;
		recycleBitmap(landscapeBitmap);
		landscapeBitmap = null;
		recycleBitmap(spareBitmap);
		spareBitmap = null;
		recycleBitmap(tempBitmap);
		tempBitmap = null;
		recycleBitmap(springBitmap);
		springBitmap = null;
		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; ++i)
				recycleBitmap(cardBitmaps[i]);
			cardBitmaps = null;
		}

	}

	/**
	 * 清除某 X,Y 单元
	 */
	public void clearRegion(int x,int y){
		try{
			int offsetY = y;
			
			// Columns count from the right edge, and only the given column is cleared. With width
			// 400 and cellWidth 100, x = 100 clears pixels 200..299.
			for (int i = springBitmap.getWidth()-x-1; i >= springBitmap.getWidth()-x-cellWidth; i--) {
				// Rows run from y to y + cellHeight, one cell high.
				for (int j = offsetY; j < offsetY+cellHeight; j++) {
					if (j < 0 || i >= springBitmap.getHeight() || i < 0 
							|| i >= springBitmap.getWidth())
						continue;

					springBitmap.setPixel(i, j, Color.TRANSPARENT);
				}
			}						
			refresh();
		}catch(Exception e){
			Log.e("超出边界",springBitmap.getHeight()+"，"+springBitmap.getHeight()/14+"，"+springBitmap.getWidth()/4);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Returns before layout once toggle has recycled the bitmaps.
		if (landscapeBitmap == null || portraitBitmap == null)
			return;

		// Landscape pins the grid panel top-right. Portrait pins the logo bottom-left and switches
		// to close-on-tap mode. Both reset offsetLeft, which undoes a side swap made in
		// onTouchEvent. Other orientation values keep the previous state but still lay the view
		// out again.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = modeLandscape;
			currentBitmap = landscapeBitmap;
			gravity = Gravity.TOP;
			horizontalGravity = Gravity.RIGHT;
			offsetLeft = 0;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = modeDefault;
			currentBitmap = portraitBitmap;
			gravity = Gravity.BOTTOM;
			horizontalGravity = Gravity.LEFT;
			offsetLeft = 0;
			break;
		}
		
		setLayout(offsetLeft, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

		windowManager.updateViewLayout(this, layoutParams);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);

		// The grid is drawn only in landscape; in portrait the logo shows alone.
		if (orientation == modeLandscape) {
			drawSpringOverlay(canvas);
		}

	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (currentBitmap == null)
			return super.onTouchEvent(event);

		// The thresholds come from the landscape background's height. Taps above 40% resume the
		// service's modules, taps below 60% swap the panel's side, and the band between does
		// neither. Example: a height of 500 gives 200 and 300, so a tap at y=350 swaps sides.
		int lHeight = landscapeBitmap.getHeight();
		int toggleLine = (int)(.6*lHeight);
		int hideButton = (int)(.4*lHeight);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			
			switch (orientation) {
			// A tap on the portrait logo goes to closeCounter and skips the relayout below.
			case modeDefault:
				closeCounter();
				return true;
			case modePortrait:
				currentBitmap = landscapeBitmap;
				orientation = modeLandscape;
				break;
			case modeLandscape:								
				if (event.getY() < hideButton) {
					Log.e(logTag, "玩家点击了切换到横屏"+hideButton+","+lHeight+"，"+gameType);
					// gameType selects which of three service types is cast and resumed; any other
					// name calls nothing.
					if (gameType.equals("Child_Wl_CddService")) {
						Child_Wl_CddService service2 = (Child_Wl_CddService) service;
						service2.resumeModules(); 
					}else if (gameType.equals("Child_Wl_AsService")) {
						Child_Wl_AsService service2 = (Child_Wl_AsService) service;
						service2.resumeModules();
					}else if (gameType.equals("Child_Wl_CddErService")) {
						Child_Wl_CddErService service2 = (Child_Wl_CddErService) service;
						service2.resumeModules();
					}
				}
				if (event.getY() > toggleLine) {
					// Flips between 0 and screenWidth, and setLayout below moves the panel to that
					// side.
					offsetLeft = offsetLeft==0?screenWidth:0;
					Log.e("原始值",offsetLeft+"");
				}
				break;
			default:
				return super.onTouchEvent(event);
			}
			break;

		default:
			return super.onTouchEvent(event);
		}
		
		Log.e("左右切换",":::"+offsetLeft);
		
		// Every handled tap lays the window out again at the current bitmap's size.
		setLayout(offsetLeft, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

		windowManager.updateViewLayout(this, layoutParams);

		refresh();

		return true;
	}
}
