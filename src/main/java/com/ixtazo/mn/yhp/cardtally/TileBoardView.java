/*
 * Shows a floating strip of remaining-tile counts for a tile game, drawn with digits cut from a
 * number sprite sheet. loadBitmaps scales the backgrounds, cuts the sheet into twelve digit images
 * and starts in the idle state, which shows the logo. initTiles sets fourteen counters, and
 * removeTile maps a tile value to a slot and decrements that slot. In landscape, onDraw draws the
 * digit for each positive counter and the restart button over the background, and touch-ups in
 * fixed horizontal bands pause the host service's modules or request a game reset. toggle recycles
 * the bitmaps and nulls currentBitmap, after which configuration and touch handling skip their
 * work.
 */
package com.ixtazo.mn.yhp.cardtally;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.fzssd.Child_Fzssd_ThsService;
import com.ixtazo.mn.yhp.service.actself.lyfjqp.Child_Lyfjqp_GutianService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

public class TileBoardView extends ToggleOverlay {
	public final String logTag = getClassName();

	private final int stateIdle = 0;
	private final int stateVertical = 1;
	private final int stateHorizontal = 2;

	protected int orientation = -1;

	protected int tileHeight, tileSize = 0;

	protected Bitmap portraitBitmap = null;
	protected Bitmap landscapeBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap overlayBitmap = null;
	protected Bitmap panelBitmap = null;
	protected Bitmap restartButtonBitmap = null;

	// corresponds to 1 ~ 12
	protected Bitmap[] tileBitmaps = null;

	/**
	 * Fourteen slots; initTiles starts slot 0 at 8 and every other slot at 12.
	 */
	protected int[] tileCounts;

	protected boolean active = true;
	protected long lastClickTime = 0l;

	protected String label = "";
	protected String pendingText = "";

	private String serviceName = "";

	public TileBoardView(Context context) {
		super(context);

		loadBitmaps(context);
		initTiles(0);

		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	private void loadBitmaps(final Context context) {
		Resources res = context.getResources();

		Bitmap tmpBitmap;

		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);

		// The landscape strip is 13% of the screen height; its height becomes tileHeight, which
		// sizes the logo and the restart button.
		landscapeBitmap = scaleBitmap(tmpBitmap, (int) (screenHeight * 0.13f), 1);
		if (!tmpBitmap.equals(landscapeBitmap)) {
			tmpBitmap.recycle();
			Log.e(logTag, "tmp land recycle!");
		}

		tileHeight = landscapeBitmap.getHeight();
		
		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(tmpBitmap, tileHeight ,1);
		if (!tmpBitmap.equals(portraitBitmap)) {
			tmpBitmap.recycle();
			Log.e(logTag, "tmp portrait recycle!");
		}

		int tw, th;

		Bitmap textTmp = BitmapFactory.decodeResource(res, R.drawable.num_three);

		// The number sheet is scaled to 48.6% of the strip height and split into 12 equal cells.
		tmpBitmap = scaleBitmap(textTmp, (int) (landscapeBitmap.getHeight() * 0.486f), 1);

		if (!textTmp.equals(tmpBitmap)) {
			textTmp.recycle();
			Log.e(logTag, "text recycle!");
		}

		tw = tmpBitmap.getWidth() / 12;
		th = tmpBitmap.getHeight();

		// tileSize is the smaller of the cell width and height, so each square crop fits its cell.
		// Example: a 600×40 sheet gives tw 50 and th 40, so tileSize is 40.
		tileSize = tw > th ? th : tw;

		splitTiles(tmpBitmap);

		// splitTiles has already recycled tmpBitmap, so this check avoids recycling it a second
		// time.
		if(!tmpBitmap.isRecycled()){
			tmpBitmap.recycle();
		}
		Bitmap restartTmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartButtonBitmap = scaleBitmap(restartTmp, tileHeight, 1);

		if (!restartTmp.equals(restartButtonBitmap)) {
			restartTmp.recycle();
			Log.e(logTag, "tmp buttonRestart recycle!");
		}

		currentBitmap = portraitBitmap;
		orientation = 0;

		serviceName = ServiceStopper2.getContextSimpleName(context);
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

	private void drawRestartButton(Canvas canvas) {
		Bitmap buttonBitmap = restartButtonBitmap;
		Paint paint = new Paint();

		canvas.drawBitmap(buttonBitmap, landscapeBitmap.getWidth() / 11, 0, paint);
	}

	private void drawTiles(Canvas canvas) {
		if (tileBitmaps == null) {
			return;
		}

		if (currentBitmap == null) {
			return;
		}

		Paint paint = new Paint();
		// Digits start 2.6 tiles in and sit one tile down. Example: tileSize 40 gives offset 104,
		// so slot 3 is drawn at x 224, y 40.
		int offset = (int) (2.6 * tileSize);
		if (tileCounts == null) {
			return;
		}
		for (int i = 0; i < tileCounts.length; ++i) {
			// Counts of zero or below are skipped, so an exhausted slot disappears and no negative
			// index reaches tileBitmaps.
			if (tileCounts[i] <= 0) {
				continue;
			}

			// 在此减1，数组从0开始
			canvas.drawBitmap(tileBitmaps[tileCounts[i] - 1], tileSize * i + offset, tileSize, paint);
		}
	}

	/**
	 * Works the same double-tap way as CardValueView's exitGame, but it also calls
	 * ServiceStopper2.stopAllServices.
	 */
	public void exitGame() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime > 2000L) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = now;
		} else {
			Intent intent = new Intent();
			intent.setClass(service.getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
			service.stopSelf();
			ServiceStopper2.stopAllServices(getContext());
		}
	}

	/**
	 * type is only logged; every call builds the same fresh counters and redraws.
	 */
	public void initTiles(int type) {
		Log.e("牌类游戏", "类型:" + type);
		tileCounts = new int[14];
		for (int i = 0; i < 14; ++i) {
			if (i == 0) {
				tileCounts[i] = 8;
			} else {
				tileCounts[i] = 12;
			}
		}

		refresh();
	}

	/**
	 * Crops 12 tileSize squares from the top edge, stepping by width/12 (0, 50, …, 550 for a
	 * 600-wide sheet), then recycles the source, so callers must not use it afterwards.
	 */
	protected void splitTiles(Bitmap bitmap) {
		int x = 0, y = 0;

		tileBitmaps = new Bitmap[12];

		for (int i = 0; i < tileBitmaps.length; ++i) {
			tileBitmaps[i] = Bitmap.createBitmap(bitmap, x, y, tileSize, tileSize);

			x += bitmap.getWidth() / 12;
		}
		bitmap.recycle();
	}

	@Override
	public void toggle() {
		super.toggle();
		orientation = -1;
		currentBitmap = null;

		recycleBitmap(portraitBitmap);
		portraitBitmap = null;

		recycleBitmap(landscapeBitmap);
		landscapeBitmap = null;

		recycleBitmap(overlayBitmap);
		overlayBitmap = null;

		recycleBitmap(panelBitmap);
		panelBitmap = null;

		recycleBitmap(restartButtonBitmap);
		restartButtonBitmap = null;

		if (tileBitmaps != null) {
			for (int i = 0; i < tileBitmaps.length; ++i) {
				recycleBitmap(tileBitmaps[i]);
			}
			tileBitmaps = null;
		}
	}

	/**
	 * Values outside 1–14 are only logged. 14 maps to slot 0, 1 and 2 swap to slots 2 and 1, and
	 * 3–13 map to 16 - value (3 to slot 13, 13 to slot 3). A slot may go below zero, and drawTiles
	 * then skips it.
	 */
	public void removeTile(int value) {
		if (value < 1 || value > 14) {
			Log.e(logTag, "illegal value:" + value);
		} else {
			switch (value) {
			case 14:
				value = 0;
				break;
			case 1:
				value = 2;
				break;
			case 2:
				value = 1;
				break;
			default:
				value = 13 - value + 3;
				break;
			}
			--tileCounts[value];
			refresh();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentBitmap == null) {
			return;
		}
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Unlike CardValueView, no position is set; only the window size follows the new
			// bitmap.
			orientation = stateIdle;
			currentBitmap = portraitBitmap;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = stateVertical;
			currentBitmap = landscapeBitmap;
			break;
		default:
			break;
		}
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawBackground(canvas);
		if (orientation == stateVertical) {
			drawTiles(canvas);
			drawRestartButton(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}

		// 横屏背景图的像素尺寸
		int screenWidth = landscapeBitmap.getWidth();
		int screenHeight = landscapeBitmap.getHeight();

		// 相对于背景图宽度的比例像素
		int leftBoundary = (int) (0.06 * (double) screenWidth); // 估测的重启键左边界
		int rightBoundary = (int) (0.14 * (double) screenWidth); // 估测的重启键右边界
		int hideButtonWidth = (int) (screenWidth * 0.8); // 估测的手机点击切换到竖屏临界点

		if (event.getAction() == android.view.MotionEvent.ACTION_UP) {

			Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);

			switch (orientation) {

			case stateIdle:
				// 竖屏时候触摸事件
				exitGame();
				return true;

			case stateVertical:
				// 横屏时候触摸事件
				// 牌类游戏
				Log.e(logTag, "玩家点击" + hideButtonWidth + "," + screenWidth + "，" + serviceName);
				if (event.getX() > hideButtonWidth) {

					// The cast is made only for a matching simple class name; other services
					// ignore the tap.
					if (serviceName.equals("Child_Lyfjqp_GutianService"))
						((Child_Lyfjqp_GutianService) service).pauseModules();
					else if (serviceName.equals("Child_Fzssd_ThsService"))
						((Child_Fzssd_ThsService) service).pauseModules();
					Log.e(logTag, "玩家点击了切换到竖屏");

				}
				if ((event.getX() > leftBoundary) && (event.getX() < rightBoundary)) {

					// ClickThrottle decides whether a reset is allowed now; a refused tap is only
					// logged.
					if (ClickThrottle.canReset() == true) {
						if (serviceName.equals("Child_Lyfjqp_GutianService"))
							((Child_Lyfjqp_GutianService) service).resetGame();
						else if (serviceName.equals("Child_Fzssd_ThsService"))
							((Child_Fzssd_ThsService) service).resetGame();
						Log.e(logTag, "玩家点击了重置");
					} else
						Log.e(logTag, "玩家点击过于频繁，无法重置");
				}
				break;

			case stateHorizontal:
				currentBitmap = landscapeBitmap;
				orientation = stateVertical;
				break;

			default:
				return super.onTouchEvent(event);
			}

			// Every handled touch-up resizes the window to currentBitmap and redraws.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);

			refresh();
			return true;

		} else {
			return super.onTouchEvent(event);
		}

	}
}
