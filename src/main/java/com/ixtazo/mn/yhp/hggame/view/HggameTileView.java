/*
 * Shows a floating overlay that starts as a logo and, in landscape, becomes a counter strip with
 * 14 tile slots plus a restart button; each slot shows one of four cut-out images chosen by its
 * remaining count. loadBitmaps prepares and slices the images, initTiles sets the starting counts,
 * consumeTile decrements one slot from an incoming index, and onDraw renders slots whose count is
 * above zero. Taps on the strip switch to the logo, pause the game service or request a reset,
 * while taps on the logo start a two-tap exit that also stops all services.
 */
package com.ixtazo.mn.yhp.hggame.view;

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
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameGpErService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameGpErA1Service;

/**
 * 自定义悬浮窗的视图
 * 
 */
public class HggameTileView extends ToggleOverlay {
	public final String className = getClassName();
	/** 状态一 */
	@SuppressWarnings("unused")
	private final int stateFirst = 0;
	/** 状态二 */
	@SuppressWarnings("unused")
	private final int stateSecond = 1;
	/** 状态三 */
	@SuppressWarnings("unused")
	private final int stateThird = 2;

	/** 计数器的高度 */
	protected int rowHeight;

	/** 模式：竖屏，游戏。 */
	protected int mode = -1;

	/** 用来改变单元格宽高的变量 */
	protected int cellSize = 0;
	/** 竖屏 logo 图片、横屏背景图片、当前显示的图片及备用图片 */
	protected Bitmap portraitBitmap = null, landscapeBitmap = null, currentBitmap = null, spareBitmap = null,
			extraBitmap = null;
	/** 重置按钮图片 */
	protected Bitmap restartBitmap = null;
	/** 图片数组 */
	protected Bitmap[] tileBitmaps = null;

	/** 瓷片的信息 */
	protected int[] tileCounts;
	/** 上一次点击关闭的时刻 */
	protected long lastBackTime = 0;

	/** 游戏的名称 */
	private String gameName = "";

	/**
	 * 申明控件属性
	 * 
	 * @param context
	 */
	public HggameTileView(Context context) {
		// The images must load first because the layout below reads currentBitmap's size; show()
		// runs last, once images, counts and layout are ready.
		super(context);
		// 加载记牌器上的图片
		loadBitmaps(context);
		// 构造函数中的初始化瓷片
		initTiles(0);
		// 初始化浮窗位置
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		// 进入显示记牌器
		show();
	}

	/**
	 * 在加载时，对背景、logo图片和瓷片进行初始化。
	 * 
	 * @param context
	 */
	private void loadBitmaps(Context context) {
		// 加载资源
		Resources res = context.getResources();

		// 加载背景图片
		Bitmap bitmapRaw = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
		// The strip is sized from 12.8% of screenHeight, and its height becomes rowHeight, which
		// the logo and restart button are scaled to.
		landscapeBitmap = scaleBitmap(bitmapRaw, (int) (0.128f * screenHeight), 1);
		if (!bitmapRaw.equals(landscapeBitmap)) {
			bitmapRaw.recycle();
		}

		// 确定计数器的高度
		rowHeight = landscapeBitmap.getHeight();
		// 加载logo图片
		bitmapRaw = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(bitmapRaw, rowHeight, 1);
		if (!bitmapRaw.equals(portraitBitmap)) {
			bitmapRaw.recycle();
		}

		// 加载瓷片小画布，拆分，然后释放小画布
		bitmapRaw = BitmapFactory.decodeResource(res, R.drawable.num_red);
		// The tile strip is scaled to 48.6% of the row height, and cellSize is the smaller of a
		// quarter of its width and its height, so four squares fit: a 160x36 strip gives min(40,
		// 36) = 36.
		Bitmap bitmapTiles = scaleBitmap(bitmapRaw, (int) (0.486f * landscapeBitmap.getHeight()), 1);
		if (!bitmapRaw.equals(bitmapTiles)) {
			bitmapRaw.recycle();
		}
		cellSize = bitmapTiles.getWidth() / 4 > bitmapTiles.getHeight() ? bitmapTiles.getHeight()
				: bitmapTiles.getWidth() / 4;
		// splitTiles recycles the strip itself, so the check below recycles it only if that has
		// not already happened.
		splitTiles(bitmapTiles);
		if (!bitmapTiles.isRecycled()) {
			bitmapTiles.recycle();
		}

		// 加载重置按钮图片
		bitmapRaw = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(bitmapRaw, rowHeight, 1);
		if (!bitmapRaw.equals(restartBitmap)) {
			bitmapRaw.recycle();
		}

		// 默认竖屏模式
		currentBitmap = portraitBitmap;
		// Mode 0 with the logo means the constructor's first layout uses the logo's size.
		mode = 0;
		gameName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * 在画布上绘制背景图片
	 * 
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		// 图片是否初始化
		if (currentBitmap == null) {
			return;
		}
		Paint bgPaint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, bgPaint);
	}

	/**
	 * 释放图片资源
	 * 
	 * @param bitmap
	 */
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
	 * 设置瓷片的信息
	 */
	public void initTiles(int gameOverStrategy) {
		// Fourteen slots: slot 0 starts empty, slots 1 to 3 at 1, slot 4 at 2 and slots 5 to 13 at
		// 4, regardless of the argument.
		tileCounts = new int[14];
		for (int i = 0; i < tileCounts.length; i++) {
			if (i == 0) {
				tileCounts[i] = 0;
			} else if (i == 1) {
				tileCounts[i] = 1;
			} else if (i == 2) {
				tileCounts[i] = 1;
			} else if (i == 3) {
				tileCounts[i] = 1;
			} else if (i == 4) {
				tileCounts[i] = 2;
			} else {
				tileCounts[i] = 4;
			}
		}
		this.refresh();
	}

	/**
	 * 拆分瓷片
	 * 
	 * @param bitmapTiles
	 */
	protected void splitTiles(Bitmap bitmapTiles) {
		// Tile i is the cellSize square at x = i * cellSize along the strip's top edge; index 0 to
		// 3 later stands for counts 1 to 4.
		tileBitmaps = new Bitmap[4];
		for (int i = 0; i < tileBitmaps.length; i++) {
			tileBitmaps[i] = Bitmap.createBitmap(bitmapTiles, cellSize * i, 0, cellSize, cellSize);
		}

		// 释放小纸片
		bitmapTiles.recycle();
	}

	/**
	 * 在画布上绘制牌
	 * 
	 * @param canvas
	 */
	private void drawTiles(Canvas canvas) {
		// 纸片是否初始化
		if (tileBitmaps == null) {
			return;
		}

		// 图片是否初始化
		if (currentBitmap == null) {
			return;
		}

		Paint bgPaint = new Paint();

		// Slots start 2.6 cells from the left and sit one cell down; with cellSize 36, offX is 93
		// and slot 5 is drawn at x 273, y 36.
		int offX = (int) (cellSize * 2.6);

		// 瓷片的数量是否初始化
		if (tileCounts == null) {
			return;
		}

		for (int i = 0; i < tileCounts.length; i++) {
			// Counts of zero or less draw nothing; a count from 1 to 4 selects tileBitmaps[count -
			// 1].
			if (tileCounts[i] > 0) {
				canvas.drawBitmap(tileBitmaps[tileCounts[i] - 1], offX + i * cellSize, cellSize, bgPaint);
			}
		}
	}

	/**
	 * 在画布上绘制重置按钮
	 * 
	 * @param canvas
	 */
	private void drawRestartButton(Canvas canvas) {
		// 加载位图
		Bitmap bitmap = restartBitmap;
		// The button sits at one eleventh of the strip width, e.g. x 90 on a 1000-pixel strip,
		// inside the 7% to 16% band that onTouchEvent treats as reset.
		Paint bgPaint = new Paint();
		// 画刷在画布上的位置
		int offX = landscapeBitmap.getWidth() / 11;
		// 开始绘制重置
		canvas.drawBitmap(bitmap, offX, 0, bgPaint);
	}

	/**
	 * 检查两次点击退出
	 */
	public void exitGame() {
		// A first tap, or one more than 2000 ms after the last, only shows a hint; a second tap
		// within that window opens HomeActivity, stops the owning service and then stops every
		// counting service through ServiceStopper2.
		long currentTime = System.currentTimeMillis();
		// 连续点击才进入退出方法
		if (currentTime - lastBackTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			// 记录本次点击时刻
			lastBackTime = currentTime;
		} else {
			// 启动主窗体
			Intent intentMainActivity = new Intent();
			intentMainActivity.setClass(service.getApplicationContext(), HomeActivity.class);
			intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intentMainActivity);
			service.stopSelf();

			// 停掉计数服务
			ServiceStopper2.stopAllServices(this.getContext());
		}
		
	}

	/**
	 * 消耗纸片
	 * 
	 * @param index
	 */
	public void consumeTile(int index) {
		// 索引取值范围为[1, 14]
		if (index < 1 || index > 14) {
			// 索引不合法
			Log.e(className, "illegal value:" + index);
			return;
		}
		// 1、2对应下标2、1，3到13对应下标13到3，14对应下标0
		int slot = index != 14 ? index > 2 ? 16 - index : 3 - index : 0;
		// Index 5 maps to slot 11 and index 1 to slot 2. Counts are not clamped, so repeated calls
		// can drive a slot below zero, which drawTiles then shows as empty.
		tileCounts[slot]--;
		this.refresh();
	}

	/**
	 * 释放图片资源
	 */
	@Override
	public void toggle() {
		// With the bitmaps recycled and currentBitmap null, onTouchEvent defers to the superclass
		// and onDraw draws nothing.
		super.toggle();

		mode = -1;

		currentBitmap = null;

		recycleBitmap(portraitBitmap);
		portraitBitmap = null;

		recycleBitmap(landscapeBitmap);
		landscapeBitmap = null;

		recycleBitmap(spareBitmap);
		spareBitmap = null;

		recycleBitmap(extraBitmap);
		extraBitmap = null;

		recycleBitmap(restartBitmap);
		restartBitmap = null;

		if (tileBitmaps != null) {
			for (int i = 0; i < tileBitmaps.length; i++) {
				recycleBitmap(tileBitmaps[i]);
			}
			tileBitmaps = null;
		}
	}

	/**
	 * 屏幕发生改变时调用
	 * 
	 * @param newConfig 此参数可以指示是竖屏还是横屏
	 * @see ToggleOverlay#onConfigurationChanged(Configuration)
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// After toggle currentBitmap is null, so getWidth throws; the exception is printed and the
		// window layout is left unchanged.
		try {
			super.onConfigurationChanged(newConfig);

			// 改变模式
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// 竖屏，此时为logo模式
				mode = 0;
				currentBitmap = portraitBitmap;
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				// 横屏，此时为游戏模式
				mode = 1;
				currentBitmap = landscapeBitmap;
				break;

			default:
				break;
			}

			// 重置悬浮窗控件布局参数
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			// 然后调用 WindowManager 的 updateViewLayout() 方法更新悬浮窗控件布局
			windowManager.updateViewLayout(this, layoutParams);
		} catch (Exception e) {
			System.out.println("sdview err:" + e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 画背景
		drawBackground(canvas);

		// Tiles and the restart button are drawn only in mode 1, over the strip.
		if (mode == 1 && currentBitmap != null) {
			// 如果是游戏模式，绘制纸片和重置按钮
			drawTiles(canvas);
			drawRestartButton(canvas);
		}
	}

	/**
	 * 处理触摸事件
	 * 
	 * @param event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 图片是否初始化
		if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}

		// 点击位置和图片的尺寸相关
		int bitmapWidth = landscapeBitmap.getWidth();
		// Tap zones are fractions of the strip width: on a 1000-pixel strip, x below 50 switches
		// to the logo, 70 to 160 is the reset button and above 800 pauses the game.
		int bitmapHeight = landscapeBitmap.getHeight();
		int offRtX = (int) (bitmapWidth * 0.07);
		int offLrX = (int) (bitmapWidth * 0.05);
		int offLfX = (int) (bitmapWidth * 0.16);
		int leftEdgeX = (int) (bitmapWidth * 0.80);

		switch (event.getAction()) {
		// 抬起 ACTION_UP
		case MotionEvent.ACTION_UP:
			Log.e(this.className, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX()
					+ ",RawY:" + event.getRawY());
			switch (mode) {
			case 0:
				this.exitGame();
				return true;

			case 1:
				if (event.getX() < offLrX) {
					currentBitmap = portraitBitmap;
					// Mode 2 shows the logo like mode 0, but the next tap returns to the strip
					// instead of starting an exit.
					mode = 2;
				}
				if (event.getX() > leftEdgeX) {
					String msg = "玩家点击了切换到竖屏" + leftEdgeX + "," + bitmapWidth + "，" + this.gameName;
					Log.e(this.className, msg);
					// The service is cast only to the type whose simple name gameName matches.
					if (this.gameName.equals("Child_HggameGpErService")) {
						((Child_HggameGpErService) service).pauseModules();
					} else if (this.gameName.equals("Child_HggameGpErA1Service")) {
						((Child_HggameGpErA1Service) service).pauseModules();
					}
				}
				// 判断点中了清零按钮
				if (event.getX() > offRtX && event.getX() < offLfX) {
					// 防止连续点击
					if (ClickThrottle.canReset()) {
						// 玩家是1状态时点清零
						if (this.gameName.equals("Child_HggameGpErService")) {
							((Child_HggameGpErService) service).resetGame();
						}
						// ClickThrottle.canReset gates repeated taps; only Child_HggameGpErService
						// has its game reset, yet this line is logged for every allowed tap.
						Log.e(this.className, "玩家点击了重置");
					} else {
						Log.e(this.className, "玩家点击过于频繁，无法重置");
					}
				}
				break;

			case 2:
				currentBitmap = landscapeBitmap;
				mode = 1;
				break;

			default:
				return super.onTouchEvent(event);
			}

			// 重置悬浮窗控件布局参数
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());

			// 然后调用 WindowManager 的 updateViewLayout() 方法更新悬浮窗控件布局
			windowManager.updateViewLayout(this, layoutParams);

			// 重绘
			this.refresh();
			break;

		// 其他动作交给父类处理
		default:
			return super.onTouchEvent(event);
		}

		// Each handled ACTION_UP reapplies the layout from the current image size, updates the
		// window, redraws and consumes the event.
		return true;
	}
}
