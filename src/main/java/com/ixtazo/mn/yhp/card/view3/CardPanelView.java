/*
 * A floating card tracker that shows only a logo button in portrait and, in landscape, a strip of
 * remaining counts per slot with a restart button. The constructor loads and scales every bitmap,
 * fills the counts with resetHands, then sizes and shows the window from currentBitmap. markPlayed
 * and appendHand change state and call refresh, which leads to onDraw. onConfigurationChanged and
 * onTouchEvent swap currentBitmap between logo and background and resize the window to match,
 * while landscape taps send pause and reset requests to the service chosen by playerType. After
 * toggle every bitmap is recycled and nulled, so drawing and touches stop acting.
 */
package com.ixtazo.mn.yhp.card.view3;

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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlSandaiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_SandaiService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_SandaiService;

/**
 * 记牌器
 */
public class CardPanelView extends ToggleOverlay {
	public final String tag = getClassName();
	/**
	 * Values for orientation: MODE_PORTRAIT shows the logo, MODE_LANDSCAPE shows the count strip,
	 * and MODE_SETUP switches to landscape on the next tap; toggle sets -1.
	 */
	private final int MODE_PORTRAIT = 0;
	private final int MODE_LANDSCAPE = 1;
	private final int MODE_SETUP = 2;
	protected int orientation = -1;
	protected int cellWidth = 0;
	protected Bitmap logoBitmap = null;
	protected Bitmap backgroundBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap startBitmap = null;
	protected Bitmap stopBitmap = null;
	protected Bitmap restartBitmap = null;
	/**
	 * Remaining count per slot, 14 entries filled by resetHands and lowered by markPlayed; a count
	 * from 1 to 4 selects sprite count-1 when drawn.
	 */
	protected int[] cardCounts = null;
	/**
	 * Four square digit images cut from the number strip, indexed by count minus one.
	 */
	protected Bitmap[] cardSprites = null;
	protected boolean visible = true;
	/**
	 * Time of the first tap of the exit double tap; it starts at 0, so the first tap always only
	 * shows the hint.
	 */
	protected long lastBackPress = 0;
	protected int buttonSize;
	protected String leftHand = "";
	protected String rightHand = "";
	/**
	 * Simple name taken from the context, compared with the three service class names to choose
	 * which service cast a tap uses.
	 */
	private String playerType = "";// 玩家所在房间

	/**
	 * Order matters: loadBitmaps sets currentBitmap, which initLayoutParams reads for the window
	 * size, and resetHands fills cardCounts before show.
	 */
	public CardPanelView(Context context) {
		super(context);
		loadBitmaps(context);
		resetHands(0);
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	/**
	 * Each decoded source is recycled only when scaleBitmap returned a different object, so a
	 * bitmap still in use is not freed; every size is derived from the background height.
	 */
	private void loadBitmaps(Context context) {
		Resources res = context.getResources();

		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
		backgroundBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.13f), 1);
		if (!bitmap.equals(backgroundBitmap)) {
			bitmap.recycle();
		}

		buttonSize = backgroundBitmap.getHeight();

		bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		logoBitmap = scaleBitmap(bitmap, buttonSize, 1);
		if (!bitmap.equals(logoBitmap)) {
			bitmap.recycle();
		}

		bitmap = BitmapFactory.decodeResource(res, R.drawable.num_red);
		Bitmap numBitmap = scaleBitmap(bitmap, (int) (backgroundBitmap.getHeight() * 0.486f), 1);
		if (!bitmap.equals(numBitmap)) {
			bitmap.recycle();
		}
		// The strip holds four digit cells side by side; cellWidth is the smaller of a quarter of
		// its width and its height, so each cell is square and fits, e.g. 240×63 gives min(60, 63)
		// = 60.
		int rowWidth = (int) (numBitmap.getWidth() / 4) ;
		int rowHeight = numBitmap.getHeight();
		cellWidth = rowWidth > rowHeight ? rowHeight : rowWidth;
		// splitCardSprites already recycles numBitmap, so the isRecycled check keeps it from being
		// recycled twice.
		splitCardSprites(numBitmap);
		if (!numBitmap.isRecycled()) {
			numBitmap.recycle();
		}

		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
		startBitmap = scaleBitmap(bitmap, buttonSize, 1);
		if (!bitmap.equals(startBitmap)) {
			bitmap.recycle();
		}

		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_stop_20170118);
		stopBitmap = scaleBitmap(bitmap, buttonSize, 1);
		if (!bitmap.equals(stopBitmap)) {
			bitmap.recycle();
		}

		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(bitmap, buttonSize, 1);
		if (!bitmap.equals(restartBitmap)) {
			bitmap.recycle();
		}

		// The view starts in portrait mode showing the logo until a configuration change or a tap
		// switches it.
		currentBitmap = logoBitmap;
		orientation = MODE_PORTRAIT;
		// 初始化playerType
		playerType = ServiceStopper2.getContextSimpleName(context);
	}

	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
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

	/**
	 * Draws one digit for each slot whose count is above zero, in one row at y = cellWidth
	 * starting 2.6 cells in; e.g. cellWidth 20 puts slot 3 at x = 20*3 + 52 = 112. Slots at zero
	 * or below leave a gap.
	 */
	private void drawCardImages(Canvas canvas) {

		if (cardSprites == null)
			return;
		if (currentBitmap == null) {
			return;
		}
		int rowY, rowX; 
		Paint paint = new Paint();
		int startX = (int) (cellWidth * 2.60);
		if (cardCounts == null)
			return;
		for (int loopIndex = 0; loopIndex < cardCounts.length; loopIndex++) {
			if (cardCounts[loopIndex] > 0) { 
				rowX=cellWidth * loopIndex+startX;
				rowY=cellWidth;
				// Counts from resetHands are at most 4 and markPlayed only lowers them, so the
				// sprite index stays within 0..3.
				canvas.drawBitmap(cardSprites[cardCounts[loopIndex] - 1], rowX, rowY, paint);
			}
		}
	}

	/**
	 * The restart image sits at the top, one eleventh of the background width in, which is inside
	 * the 6%–14% reset band that onTouchEvent checks (width 500: x 45, band 30–70).
	 */
	private void drawRestartButton(Canvas canvas) { 
		Bitmap tempRestartBitmap = restartBitmap;
		Paint paint = new Paint();
		int tempX = backgroundBitmap.getWidth() / 11;
		int rowY = 0;
		canvas.drawBitmap(tempRestartBitmap, tempX, rowY, paint);
	} 

	/**
	 * 两秒内再次点击时关闭记牌器并返回主页
	 */
	public void exitToHome() {
		// The first tap, or any tap more than 2000 ms after the recorded one, only shows a hint
		// and records the time. A tap within 2000 ms opens the home screen and stops this service
		// and the others through ServiceStopper2.
		long currentTimeMillis = System.currentTimeMillis();
		if ((currentTimeMillis - lastBackPress) > (2 * 1000)) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackPress = currentTimeMillis;
			return;
		}
		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		// NEW_TASK is needed because the activity is started from a service rather than an
		// activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		service.stopSelf();
		ServiceStopper2.stopAllServices(getContext());
	}

	/**
	 * Restores the full deck: slot 0 starts at 0, slot 13 at 3 and slots 1–12 at 4; type is only
	 * logged. Both hand strings are cleared by passing an empty hand, which takes the replace
	 * branch of appendHand.
	 */
	public void resetHands(int type) {
		Log.e("牌类游戏", "类型:" + type);
		cardCounts = new int[14];
		for (int loopIndex = 0; loopIndex < cardCounts.length; loopIndex++) {
			if (loopIndex == 0) {
				cardCounts[loopIndex] = 0;
			} else if (loopIndex == 13) {
				cardCounts[loopIndex] = 3;
			} else {
				cardCounts[loopIndex] = 4;
			}
		}
		appendHand("", "left");
		appendHand("", "right");
		refresh();
	}

	/**
	 * Cuts cellWidth-square tiles from the top of the strip at x = 0, cellWidth, 2·cellWidth and
	 * 3·cellWidth, then recycles the strip, so callers must not use it afterwards.
	 */
	protected void splitCardSprites(Bitmap bitmap) {
		cardSprites = new Bitmap[4];
		for (int loopIndex = 0; loopIndex < cardSprites.length; loopIndex++) {
			cardSprites[loopIndex] = Bitmap.createBitmap(bitmap, cellWidth * loopIndex, 0, cellWidth, cellWidth);
		}
		bitmap.recycle();
	}

	/**
	 * Appends a hand to the side's history with a "|" separator, e.g. "33" then "44" gives
	 * "33|44". When either string is the empty literal, the stored value is replaced instead,
	 * which is how "" clears it. Any other side only refreshes.
	 */
	public void appendHand(String hand, String side) {
		if (side.equals("left")) {
			if (hand != "" && leftHand != "") {
				leftHand = leftHand + "|" + hand;
			} else {
				leftHand = hand;
			}
		}
		if (side.equals("right")) {
			if (hand != "" && rightHand != "") {
				rightHand = rightHand + "|" + hand;
			} else {
				rightHand = hand;
			}
		}
		refresh();
	}

	/**
	 * 将已有资源清空
	 */
	@Override
	public void toggle() {
		// After the base toggle, currentBitmap is null, so onDraw draws nothing, onTouchEvent
		// defers to the base class and the handler in onConfigurationChanged catches the null
		// access.
		super.toggle();
		orientation = -1;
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
		if (cardSprites != null) {
			for (int loopIndex = 0; loopIndex < cardSprites.length; loopIndex++) {
				recycleBitmap(cardSprites[loopIndex]);
			}
			cardSprites = null;
		}
	}

	/**
	 * 减少对应牌的剩余张数
	 */
	public void markPlayed(int value) {
		// Values 1–14 map to slots: 14 goes to slot 0, 1 and 2 go to slots 2 and 1, and 3–13 go to
		// 16 minus the value, so 3 lands in slot 13 (the one starting at 3). Values outside 1–14
		// are logged and ignored, and a count at or below zero is simply not drawn.
		if (value < 1 || value > 14) {
			Log.e(tag, "illegal value:" + value);
			return;
		}
		int index = 0;
		switch (value) {
		case 14:
			index = 0;
			break;
		case 1:
		case 2:
			index = 3 - value;
			break;
		default:
			index = 16 - value;
			break;
		}
		cardCounts[index]--;
		refresh();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Portrait shows the logo and landscape the count strip; any other orientation value
			// keeps the current mode, and the window is then resized to the chosen bitmap.
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = MODE_PORTRAIT;
				currentBitmap = logoBitmap;
				
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = MODE_LANDSCAPE;
				currentBitmap = backgroundBitmap;
				
				break;
			}
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
		} catch (Exception e) {
			// Any failure, such as a null bitmap after toggle, is printed, and the layout stays
			// unchanged.
			System.out.println("view err:" + e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is always drawn; the digits and the restart button appear only in
		// landscape.
		super.onDraw(canvas);
		drawBackground(canvas);
		if (orientation == MODE_LANDSCAPE && currentBitmap != null) {
			drawCardImages(canvas);
			drawRestartButton(canvas);// 绘制重置按钮
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (null == currentBitmap) {
			return super.onTouchEvent(event);
		}
		// Only ACTION_UP acts. Tap zones are fractions of the background width, e.g. width 500:
		// reset between x 30 and 70, the portrait switch beyond x 400.
		int currentWidth = backgroundBitmap.getWidth();
		int currentHeight = backgroundBitmap.getHeight();
		// 重置区域与切换竖屏区域
		int gearboxLeftX = (int) (currentWidth * 0.06);
		int gearboxRightX = (int) (currentWidth * 0.14);
		int gestureRightX = (int) (currentWidth * 0.80);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// 点击坐标
			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			switch (orientation) {
			case MODE_PORTRAIT:
				// In portrait, every tap goes to the exit double tap.
				exitToHome();
				return true;
			case MODE_LANDSCAPE:
				// 切换到竖屏
				if (event.getX() > gestureRightX) {
					Log.e(tag, "玩家点击了切换到竖屏" + gestureRightX + "," + currentWidth + "，" + playerType);
					// This only asks the matching service to pause; orientation is not changed
					// here.
					if (playerType.equals("Child_WlSandaiService")) {
						((Child_WlSandaiService) service).pauseModules();
					} else if (playerType.equals("Child_Xlsxmj_SandaiService")) {
						((Child_Xlsxmj_SandaiService) service).pauseModules();
					} else if (playerType.equals("Child_Xymj_SandaiService")) {
						((Child_Xymj_SandaiService) service).pauseModules();
					}
				}
				// 重置
				if (event.getX() > gearboxLeftX && event.getX() < gearboxRightX) {// 点击了重置区域
					// The reset request goes to the service only when ClickThrottle.canReset
					// allows it; otherwise the tap is just logged.
					if (ClickThrottle.canReset()) {
						if (playerType.equals("Child_WlSandaiService")) {
							((Child_WlSandaiService) service).resetGame();
						} else if (playerType.equals("Child_Xlsxmj_SandaiService")) {
							((Child_Xlsxmj_SandaiService) service).resetGame();
						} else if (playerType.equals("Child_Xymj_SandaiService")) {
							((Child_Xymj_SandaiService) service).resetGame();
						}
						Log.e(tag, "玩家点击了重置");
					} else {
						Log.e(tag, "玩家点击过于频繁，无法重置");
					}
				}
				break;
			case MODE_SETUP:
				// Setup mode ends on the first tap by switching to the landscape strip.
				currentBitmap = backgroundBitmap;
				orientation = MODE_LANDSCAPE;
				break;
			default:
				return super.onTouchEvent(event);
			}
			// Each tap handled here, including one outside any zone, resizes the window to the
			// current bitmap and redraws.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

}
