/*
 * Draws a floating side panel for a card-counting helper: a background image, plus, in shown mode,
 * an overlay chart whose cells are cleared to transparent as cards are recorded. recordCards maps
 * each character to a row through charToValue, recordCard picks the row and raises that row's
 * count in cardCounts, clearCell turns row and count into pixel offsets, and eraseCell clears that
 * block of overlayBitmap. Taps and orientation changes swap between the base and spare images and
 * move the window, while setSpringMode(true, …) reloads a fresh overlay and resets the counts.
 * cardCounts, currentIndex and loopIndex are static, so all instances share them.
 */
package com.ixtazo.mn.yhp.c.f.landscape;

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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CtService;

import java.util.ArrayList;

/**-------------------------横屏托管窗体--------------------
 * 颠地主记牌器
 * */
public class CardRecorderSideView  extends GravityOverlayView {
	public final String tag = getClassName();
	public static int TOTAL_CARDS = 54;

	/**
	 * Values for mode: 0 sends taps to closeRecorder, 1 draws the overlay chart and handles tap
	 * zones, and 2 returns to the base image on the next tap.
	 */
	private final int stateHidden = 0;
	private final int stateShown = 1;
	private final int stateLocked = 2;
	/**
	 * Set to -1 by toggle, which matches no case in onTouchEvent's switch and skips the overlay in
	 * onDraw.
	 */
	protected int mode = -1;
	protected int counter = 0;
	protected int cellWidthInt;

	protected Bitmap spareBitmap = null;
	protected Bitmap baseBitmap = null;
	protected Bitmap currentBitmap = null; //当前显示的图层
	protected Bitmap cachedBitmap = null;
	protected Bitmap overlayCache = null;
	protected Bitmap bufferBitmap = null;
	protected Bitmap overlayBitmap = null;
	protected Bitmap[] cardBitmaps = null;
	protected boolean visible = true;
	protected long lastClickTime = 0;
	
	protected String pendingText = "";
	protected String pendingName = "";
	protected int cellOffset = 0;
	protected int offsetX = 0;
	protected int gravity = Gravity.TOP;
	protected int horizontalGravity = Gravity.RIGHT;
	/**
	 * Set in loadBitmaps: cellHeight is a quarter of the overlay's width and cellWidth a
	 * fourteenth of its height. eraseCell steps x by cellHeight per recorded card and y by
	 * cellWidth per row.
	 */
	protected double cellWidth = 0;
	protected double cellHeight = 0;
	private boolean flag = false;
	private String serviceName = "";
	public static int currentIndex;
	public static int loopIndex;
	/**
	 * Recorded cards per row, where -1 means none yet. The first record of a row makes it 0, so
	 * the first cell cleared is the one at the overlay's right edge.
	 */
	public static int[] cardCounts = new int[TOTAL_CARDS];
	/*
	 * 春天折合后寄存
	 * */
	private int springValue = 0;
	
	public CardRecorderSideView(Context context) {
		super(context);
		// loadBitmaps must come first, because setSpringMode draws and setLayout reads the size of
		// currentBitmap.
		loadBitmaps(context);
		setSpringMode(false, 0);
		setLayout(offsetX, gravity, horizontalGravity, this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		loopIndex = 0;
		while( loopIndex < TOTAL_CARDS) {
			cardCounts[loopIndex] = -1;
			loopIndex++;
		}
	}
	
	// 将牌面字符换算成牌图的行号
	private int charToValue(char c) {
		// For example, '3' gives row 13, 'D' row 3, '2' row 1, '1' row 2 and 'E' row 0.
		switch(c) {
		case '1':
			return 2;
		case '2':
			return 1;
		case '3':
			return 13;
		case '4':
			return 12;
		case '5':
			return 11;
		case '6':
			return 10;
		case '7':
			return 9;
		case '8':
			return 8;
		case '9':
			return 7;
		case 'A':
			return 6;
		case 'B':
			return 5;
		case 'C':
			return 4;
		case 'D':
			return 3;
		case 'E':
			return 0;
		}
		
		// A character outside the switch is parsed as a digit, so '0' gives 0. A non-digit throws,
		// prints its stack trace and also gives row 0.
		try {
			return Integer.parseInt(""+c);
		}catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void loadBitmaps(Context context) {
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.vbg_null);

		// The decoded source is recycled only when scaleBitmap returned a different object, so a
		// bitmap returned unchanged stays usable. The same check follows each decode below.
		this.baseBitmap = scaleBitmap(bmp, (int)(0.55f * screenHeight), stateShown);
		if (!bmp.equals(this.baseBitmap)) {
			bmp.recycle();
		}
		
		this.cellWidthInt = this.baseBitmap.getWidth();
		// The spare logo shown in portrait is scaled to a quarter of the base image's height.
		int scaleH = this.baseBitmap.getHeight()/4;
		
		bmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		this.spareBitmap = scaleBitmap(bmp, scaleH, stateShown);
		if (!bmp.equals(this.spareBitmap)) {
			bmp.recycle();
		}
		
		// The overlay chart gets 90% of the base height and is drawn inset inside the base image
		// by drawOverlay.
		float overlayH = (float)(0.90 * this.baseBitmap.getHeight());
		bmp = BitmapFactory.decodeResource(res, R.drawable.vcard_o_ct);
		this.overlayBitmap = scaleBitmap(bmp, (int)overlayH, stateShown);
		cellHeight = (double)overlayBitmap.getWidth()/4;//卡牌格子高
		cellWidth = (double)overlayBitmap.getHeight()/14;//卡牌格子宽
		if (!bmp.equals(this.overlayBitmap)) {
			bmp.recycle();
		}
		
		// Starts in shown mode on the base image, which matches the landscape layout chosen in
		// onConfigurationChanged.
		this.currentBitmap = this.baseBitmap;
		this.mode = stateShown;
		serviceName = ServiceStopper2.getContextSimpleName(context);
	}
	
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (bitmap.isRecycled()) {
			return;
		}
		bitmap.recycle();
	}
	
	private void drawBackground(Canvas canvas) {
		if (this.currentBitmap == null) return;
		Paint paint = new Paint();
		canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
	}
	
	private void drawOverlay(Canvas canvas)
	{
		Bitmap bmp = this.overlayBitmap;
		Paint paint = new Paint();
		// Offset by a twelfth of the base image's width and height, so the chart sits inside the
		// background frame.
		canvas.drawBitmap(bmp, baseBitmap.getWidth()/12, baseBitmap.getHeight()/12, paint);
	}
	
	public void closeRecorder() {
		// Needs two taps within 2000 ms. The first only shows a toast and stores the time, and the
		// second opens HomeActivity in a new task and stops the service. The new-task flag is
		// required when starting an activity from a non-activity context.
		long currentTime = System.currentTimeMillis();     
			if((currentTime - lastClickTime) > 2000) {         
				Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();         
				lastClickTime = currentTime;
			}else{
			Intent intent = new Intent();
			intent.setClass(service.getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);//退出主程序  
			service.stopSelf();
	    }
	}
	
	// 记录一张牌，并擦除牌图上对应的格子
	public void recordCard(int bjShi) {
		try {
			int extraW = 0;
			int extraH = 0;
			// 54 and 53 clear row 0 at count positions 0 and 1 without touching cardCounts.
			if (bjShi == 54) {
				extraH = 0;
				this.clearCell(extraH, extraW);
			} else if (bjShi == 53){
				extraW = 1;
				this.clearCell(extraH, extraW);
			} else {
				// 14 and 0 both count toward row 0 and clear the cell at that row's new count.
				if (bjShi == 14 || bjShi == 0) {
					currentIndex = 0;
					cardCounts[currentIndex] += 1;
					extraH = currentIndex;
					extraW = cardCounts[currentIndex];
				} else {
					
					// The row is the remainder mod 13, with remainder 0 mapped to 13. For example,
					// 5 gives row 5 and 13 gives row 13, each raising its count before the clear.
					for (currentIndex=0; currentIndex<14; currentIndex+=1) {
						if (bjShi%13 == currentIndex){
							currentIndex = (currentIndex == 0) ? 13:currentIndex;
							cardCounts[currentIndex] += 1;
							break;
						}
					}
					extraH = currentIndex;
					extraW = cardCounts[currentIndex];
				}
				
				this.clearCell(extraH, extraW);
			}
		} catch (Exception e) {
			// Any failure is reported with a toast and not propagated, so one bad value does not
			// stop recordCards.
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 牌的擦除动作
	 * @param extraH 牌的行数，即第几行
	 * @param extraW 牌的数值，能擦多少就擦多少
	 */
	public void clearCell(int extraH, int extraW) {
		int fromLeft = 0;
		int toTop = 0;
		// Rows outside 0–13 leave both offsets at 0. For example, row 5 and count 2 with cellWidth
		// 10 and cellHeight 50 give fromLeft 50 and toTop 100.
		if(extraH >= 0 && extraH < 14) {
			fromLeft = (int)(cellWidth*extraH);
			toTop = (int)(cellHeight*extraW);
		}
		this.eraseCell(toTop, fromLeft);
	}
	
	/**
	 * @param s 为需要擦除的字符串，先看字符，再看流数
	 * */
	public void recordCards(String s) {
		// All characters are mapped first and then recorded in order. For example, "33" records
		// row 13 twice, clearing positions 0 and 1. An empty string records nothing.
		char[] chars = s.toCharArray();
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (char c: chars)
		{
			values.add(charToValue(c));
		}
		for (Integer bjShi: values)
		{
			recordCard(bjShi.intValue());
		}
	}

	public void setSpringMode(boolean hasSpring, int mode) {
		this.springValue = mode;
		Log.e("Tag", "春天：" + springValue);
		// Only true replaces the erased overlay with a freshly scaled one and resets every count
		// to -1. false just stores the value, and both cases redraw.
		if (hasSpring) {
			float overlayHeight = (float)(0.90 * baseBitmap.getHeight());
			this.overlayBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_o_ct), (int)overlayHeight, stateShown);
			loopIndex = 0;
			currentIndex = 0;
			while( loopIndex < TOTAL_CARDS) {
				cardCounts[loopIndex] = -1;
				loopIndex++;
			}
		}
		
		refresh();
	}

	@Override
	public void toggle() {
		// After the superclass toggle, mode becomes -1 and currentBitmap becomes null. Every
		// bitmap reference below is then recycled and dropped, so drawing, touch and configuration
		// handling no longer use them.
		super.toggle();
		
		this.mode = -1;
		this.currentBitmap = null;
		
		recycleBitmap(this.spareBitmap);
		this.spareBitmap = null;
		recycleBitmap(this.baseBitmap);
		this.baseBitmap = null;
		
		recycleBitmap(this.cachedBitmap);
		this.cachedBitmap = null;
		recycleBitmap(this.overlayCache);
		this.overlayCache = null;
		recycleBitmap(this.overlayBitmap);
		this.overlayBitmap = null;
		
		if (this.cardBitmaps != null)
		{
			for (int i=0; i<this.cardBitmaps.length; i++) {
				recycleBitmap(this.cardBitmaps[i]);
			}
			this.cardBitmaps = null;
		}
	}
	
	/**
	 * 去除牌
	 * */
	public void eraseCell(final int toTop,final int fromLeft) {
		try {
			int startX = this.overlayBitmap.getWidth()-toTop-1; //自动右对齐
			// Erasing runs from toTop in from the right edge over cellHeight, so only the cell of
			// the current count is cleared. With width 200, cellHeight 50 and count 1, x runs from
			// 149 down to 100.
			double stopX = this.overlayBitmap.getWidth()-toTop - cellHeight;
			// The row offset fromLeft becomes the starting y, and each row spans cellWidth pixels
			// down.
			int startY = fromLeft;
			double stopY = fromLeft + cellWidth;
			int x = 0;
			int y = 0;
			for (x=startX; x>=stopX; x--) {
				for (y=startY; y<stopY; y++) {
					if (y >= 0 && x < this.overlayBitmap.getHeight() && x >= 0 &&
							x < this.overlayBitmap.getWidth()) {
						this.overlayBitmap.setPixel(x, y, Color.TRANSPARENT);
					}
				}
			}
			refresh();
		} catch (Exception e) {
			Log.e("超出边界", this.overlayBitmap.getHeight()+"，"+this.overlayBitmap.getHeight()/14+ "，"+this.overlayBitmap.getWidth()/4);
		}

	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After toggle there is nothing to show, so nothing is changed.
		if (currentBitmap == null) return;
		// Landscape shows the base image at the top right. Portrait shows the logo
		// at the bottom left. Both reset offsetX.
		switch(newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:  
			mode = 1;
			this.currentBitmap = this.baseBitmap;
			gravity = Gravity.TOP;
			horizontalGravity = Gravity.RIGHT;
			offsetX = 0;
			break;
		case Configuration.ORIENTATION_PORTRAIT:  
			mode = 0;
			this.currentBitmap = this.spareBitmap;
			gravity = Gravity.BOTTOM;
			horizontalGravity = Gravity.LEFT;
			offsetX = 0;
			break;
		}
		// The window is laid out with the chosen image's size and position and then applied
		// through the window manager.
		setLayout(offsetX, gravity, horizontalGravity, this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		// The count chart appears only in shown mode. Other modes draw just the current image.
		if (this.mode == 1) {
			drawOverlay(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent evt) {
		if (this.currentBitmap == null) return super.onTouchEvent(evt);
		boolean handled = false;
		// Tap zones are measured in y from the base height. With a height of 500, a tap above 200
		// resumes the modules of a Child_Wl_CtService and a tap below 300 flips offsetX between 0
		// and screenWidth. A tap between them still re-lays out the window.
		int remove = baseBitmap.getHeight();
		int recordLeft = (int)(0.6 * remove);
		int leftRight = (int)(0.4 * remove);
		// Only the finger lift acts. Down and move events go to the superclass.
		if(evt.getAction() != MotionEvent.ACTION_UP) {
    		return super.onTouchEvent(evt);
    	}
		Log.e(this.tag, "onTouchEventX:" + evt.getX() 
				+",Y:" + evt.getY()
				+",RawX:" + evt.getRawX()
				+",RawY:" + evt.getRawY());
		switch (this.mode) {
		case stateHidden:
			this.closeRecorder();
			return true;
		case stateShown:
			if(evt.getY() < leftRight) {
				   Log.e(this.tag, "玩家点击了切换到横屏" + leftRight +"," + remove +"，"+serviceName);
					// The service is cast only after its simple class name has been checked.
					if(serviceName.equals("Child_Wl_CtService")){
						((Child_Wl_CtService) service).resumeModules();
					}
			}
			if(evt.getY() > recordLeft) {
				offsetX = offsetX == 0 ? screenWidth : 0;
				Log.e("原始值", "" + offsetX);
			}
			handled = true;
			break;
		case stateLocked:
			this.currentBitmap = this.baseBitmap;
			this.mode = stateShown;
			handled = true;
			break;
		}

		// Every handled tap re-lays out the window with the current offset and image, then
		// redraws.
		if (handled) {
			Log.e("左右切换", ":::" + offsetX);
			setLayout(offsetX, gravity, horizontalGravity, this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		}
    	return super.onTouchEvent(evt);
    }
}
