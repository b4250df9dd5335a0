/*
 * Shows a floating counter: a small logo in portrait and, in landscape, a background with one
 * count icon per slot and a restart button. initBitmaps scales the background, the logo, an 8-cell
 * digit strip and the button. reset fills 14 slot counts, decrementCount lowers one slot for each
 * reported value, and onDraw picks the digit cell for each count. Logo taps close the counter,
 * while landscape taps resume or reset the hosting service, chosen by its class name in gameType.
 * After toggle recycles the bitmaps, the draw, layout and touch handlers skip their own work.
 */
package com.ixtazo.mn.yhp.table;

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
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda.Child_GgDdaWx_DdaService;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_LldqService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * 通用记牌器
 */
public class CardCounterView extends ToggleOverlay {

	public final String logTag = getClassName();

	private final int modeDefault = 0;
	private final int modeLandscape = 1;
	private final int modePortrait = 2;
	protected int orientation;
	
	/**
	 * Height of the scaled landscape background, reused as the target size for the logo and the
	 * restart button.
	 */
	protected int logoHeight;
	/**
	 * Side of one square digit cell: the smaller of the strip's height and an eighth of its width.
	 */
	protected int cardWidth;

	/**
	 * 纵向的背景图片
	 */
	protected Bitmap portraitBitmap = null;
	/**
	 * 横向（横屏时）背景图片
	 */
	protected Bitmap landscapeBitmap = null;
	/**
	 * 当前显示的背景图片
	 */
	protected Bitmap mBitmap = null;
	/**
	 * 单块记牌图像
	 */
	protected Bitmap[] cardBitmaps;
	protected Bitmap textBitmap;
	protected Bitmap spareBitmap = null;
	/**
	 * 手动恢复按钮
	 */
	protected Bitmap buttonRestart;
	
	private String gameType;

	/**
	 * 按下返回时间
	 */
	protected long lastBackPressTime;

	/**
	 * 14 remaining counts. A count from 1 to 8 selects cardBitmaps[count - 1], and zero or less
	 * draws nothing.
	 */
	protected int[] cardCounts;
	protected boolean enabled;

	protected String statusText;
	protected String hintText;

	public CardCounterView(Context context) {
		super(context);

		enabled = true;
		// Stays -1 only until initBitmaps sets modeDefault.
		orientation = -1;
		cardWidth = 0;
		portraitBitmap = null;
		landscapeBitmap = null;
		textBitmap = null;
		buttonRestart = null;
		cardBitmaps = null;

		lastBackPressTime = 0;

		statusText = "";
		hintText = "";
		
		gameType = "";

		// initBitmaps sets mBitmap, which initLayoutParams reads, so the window starts at the
		// logo's size.
		initBitmaps(context);

		reset(0);
		initLayoutParams(mBitmap.getWidth(), mBitmap.getHeight());

		show();
	}

	private void initBitmaps(Context context) {

		Resources res = context.getResources();

		Bitmap tmp;

		// bgHorizontal
		tmp = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
		// The background is scaled to 12.6% of screenHeight.
		landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * 0.126f), modeLandscape);
		if (!tmp.equals(landscapeBitmap)) {
			tmp.recycle();
			Log.e(logTag, "tmp land recycle!");
		}

		logoHeight = landscapeBitmap.getHeight();

		// bgVertical
		tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap= scaleBitmap(tmp, logoHeight, modeLandscape);
		if (!tmp.equals(portraitBitmap)) {
			tmp.recycle();
			Log.e(logTag, "tmp portrait recycle!");
		}

		// count digits, split into square cells
		tmp = BitmapFactory.decodeResource(res, R.drawable.num_sj);
		// The digit strip is scaled to 0.486 of the background's height.
		Bitmap text = scaleBitmap(tmp, (int) (landscapeBitmap.getHeight() * 0.486f), modeLandscape);
		if (!tmp.equals(text)) {
			tmp.recycle();
			Log.e(logTag, "text recycle!");
		}

		int width = text.getWidth() / 8;
		int height = text.getHeight();
		// Example: a 400x45 strip gives a width of 50 and a height of 45, so the cells are 45x45.
		cardWidth = width > height ? height : width;
		splitCards(text);
		if (!text.isRecycled())
			text.recycle();
		
		// buttonRestart
		tmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		buttonRestart = scaleBitmap(tmp, logoHeight, modeLandscape);
		if (!tmp.equals(buttonRestart)) {
			tmp.recycle();
			Log.e(logTag, "tmp buttonRestart recycle!");
		}
		
		// The view starts in logo mode, whatever the real orientation, until
		// onConfigurationChanged runs.
		mBitmap = portraitBitmap;

		orientation = modeDefault;
		
		gameType =  ServiceStopper2.getContextSimpleName(context);
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// After toggle the bitmaps are recycled, so there is nothing to lay out.
		if (mBitmap == null)
			return;

		switch (newConfig.orientation) {

		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = modeLandscape;
			mBitmap = landscapeBitmap;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = modeDefault;
			mBitmap = portraitBitmap;
			break;
		}

		initLayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);

	}

	/**
	 * Cuts 8 square cells from left to right at i * cardWidth, then recycles the source strip. The
	 * min taken in initBitmaps keeps 8 * cardWidth within the strip's width and cardWidth within
	 * its height.
	 */
	protected void splitCards(Bitmap cards) {

		cardBitmaps = new Bitmap[8];

		for (int i = 0; i < cardBitmaps.length; ++i)
			cardBitmaps[i] = Bitmap.createBitmap(cards, i * cardWidth, 0, cardWidth, cardWidth);
		cards.recycle();
	}

	private void drawBackground(Canvas canvas) {

		if (mBitmap == null)
			return;

		Paint paint = new Paint();
		canvas.drawBitmap(mBitmap, 0, 0, paint);
	}

	private void drawCards(Canvas canvas) {
		if (cardBitmaps == null)
			return;

		if (mBitmap == null)
			return;

		Paint paint = new Paint();

		// landscape mode
		int x = (int) (cardWidth * 2.6);
		int y = cardWidth;

		if (cardCounts == null)
			return;

		for (int i = 0; i < cardCounts.length; ++i) {
			if (cardCounts[i] > 0) {
				canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], x + i * cardWidth, y, paint);
			}
		}

	}
	
	private void drawRestartButton(Canvas canvas) {
		Bitmap bitmap = buttonRestart;
		Paint paint = new Paint();
		// The button sits at an eleventh of the background's width, inside the 6%–14% restart band
		// that onTouchEvent checks.
		int x = landscapeBitmap.getWidth() /11;
		int y = 0;
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * Same two-tap rule: the first tap within any 2000 ms window only warns. The second also calls
	 * ServiceStopper2.stopAllServices after stopping the hosting service.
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
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 每次开启新的Activity都放入一个新的任务栈
		service.startActivity(intent);

		service.stopSelf();

		ServiceStopper2.stopAllServices(getContext());

	}

	public void reset(int type) {

		// type is only logged; every reset fills the same counts.
		Log.e("牌类游戏", "类型:" + type);

		// A new array replaces the old one, giving 4 + 13 × 8 = 108 in total.
		cardCounts = new int[14];

		for (int i = 0; i < cardCounts.length; ++i) {
			if (i == 0) {
				cardCounts[i] = 4;
			} else {
				cardCounts[i] = 8;
			}
		}
		refresh();
	}

	@Override
	public void toggle() {
		super.toggle();

		// With orientation -1 and mBitmap null, onDraw, onConfigurationChanged and onTouchEvent
		// skip their own work.
		orientation = -1;
		mBitmap = null;

		recycleBitmap(portraitBitmap);
		portraitBitmap = null;
		recycleBitmap(landscapeBitmap);
		landscapeBitmap = null;
		recycleBitmap(textBitmap);
		textBitmap = null;
		recycleBitmap(spareBitmap);
		spareBitmap = null;
		recycleBitmap(buttonRestart);
		buttonRestart = null;
		
		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; ++i)
				recycleBitmap(cardBitmaps[i]);
			cardBitmaps = null;
		}

	}

	/**
	 * Maps values to slots in reverse: 1→2, 2→1, 14→0, and 3..13 → 16 - count, so 3→13 and 13→3.
	 * Values outside 1..14 are only logged. Counts have no lower bound, so extra decrements go
	 * negative and the slot stops drawing.
	 */
	public void decrementCount(int count) {
		if (count < 1 || count > 14) {
			Log.e(logTag, "illegal value:" + count);
			return;
		}

		int i = 0;
		switch (count) {
		case 1:
		case 2:
			i = 3 - count;
			break;
		case 14:
			i = 0;
			break;
		default:
			i = 16 - count;
			break;
		}

		--cardCounts[i];

		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		drawBackground(canvas);

		// Slot counts and the restart button are drawn only in landscape.
		if (orientation==modeLandscape) {
			drawCards(canvas);
			drawRestartButton(canvas);
		}
			
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mBitmap == null)
			return super.onTouchEvent(event);

		// The thresholds come from the landscape background's width: the restart band covers
		// 6%–14% and resume starts past 80%. Example: a width of 1000 gives 60..140 and 800.
		int lWidth = landscapeBitmap.getWidth();
		int lHeight = landscapeBitmap.getHeight();
		int restartLineLeft = (int)(.06*lWidth);
		int restartLineRight = (int)(.14*lWidth);
		int hideButton = (int)(.8*lWidth);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",hideButtonWidth="+hideButton);
			switch (orientation) {
			// A tap on the portrait logo goes to closeCounter and skips the relayout below.
			case modeDefault:
				closeCounter();
				return true;
			case modePortrait:
				mBitmap = landscapeBitmap;
				orientation = modeLandscape;
				break;
			case modeLandscape:
				Log.e(logTag, "玩家点击"+hideButton+","+lWidth+"，"+gameType);
				if (event.getX() > hideButton) {
					
					if (gameType.equals("Child_GgDdaWx_DdaService")) {
						Child_GgDdaWx_DdaService service2 = (Child_GgDdaWx_DdaService) service;
						service2.resumeModules();
					} else if (gameType.equals("Child_Sxlldq_LldqService")) {
						Child_Sxlldq_LldqService service2 = (Child_Sxlldq_LldqService) service;
						service2.resumeModules();				
					}
					
					Log.e(logTag, "玩家点击了切换到竖屏");
				}
				if (event.getX() > restartLineLeft && event.getX() < restartLineRight) {
					// ClickThrottle.canReset gates resetGame; a rejected tap is only logged.
					if(ClickThrottle.canReset()){
						if (gameType.equals("Child_GgDdaWx_DdaService")) {
							Child_GgDdaWx_DdaService service2 = (Child_GgDdaWx_DdaService) service;
							service2.resetGame();
						} else if (gameType.equals("Child_Sxlldq_LldqService")) {
							Child_Sxlldq_LldqService service2 = (Child_Sxlldq_LldqService) service;
							service2.resetGame();				
						}
						Log.e(logTag, "玩家点击了重置");
					}else{
						Log.e(logTag, "玩家点击过于频繁，无法重置");
					}
				}
				break;
			default:
				return super.onTouchEvent(event);
			}
			break;

		default:
			return super.onTouchEvent(event);
		}

		// Every handled tap lays the window out again at the current bitmap's size.
		initLayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);

		refresh();

		return true;
	}
}
