/*
 * Draws a floating overlay that shows a board image and, in landscape, a card grid of 4 columns by
 * 14 rows whose cells are erased as cards are reported played. Card characters pass through
 * playCards and cardValue into playCard, which picks a row and bumps that row's counter in the
 * static tileValues array. updateCard then turns the row and count into pixel offsets for
 * eraseCellPixels. Orientation changes swap between logo and board, and taps either resume the
 * game service, move the overlay sideways or, on the logo, start a two-tap exit; toggle releases
 * the bitmaps.
 */
package com.ixtazo.mn.yhp.gz.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;

import java.util.ArrayList;

/**
 * 自定义悬浮窗的视图，横屏时显示牌图并擦除已打出的牌。
 * 
 */
public class GzBoardView extends GravityOverlayView {
	public final String className = getClassName();
	/** 状态一 */
	private final int stateFirst = 0;
	/** 状态二 */
	private final int stateSecond = 1;
	/** 状态三 */
	private final int stateThird = 2;

	/** 模式：竖屏，游戏。 */
	protected int mode = -1;
	
	/** 未使用的状态值 */
	protected int unusedState = 0;

	/** logo 图片、背景图片、当前显示的图片及备用图片 */
	protected Bitmap logoBitmap = null, boardBitmap = null, currentBitmap = null, spareLeftBitmap = null, spareMiddleBitmap = null, spareRightBitmap = null;

	/** 牌图与备用图片数组 */
	protected Bitmap cardBitmap = null, spareBitmaps[] = null;

	/** 可用标记 */
	protected boolean enabled = true;

	/** 上一次点击关闭的时刻 */
	protected long lastBackTime = 0;

	/** 每一行已打出的张数减一，初始为 -1 */
	public static int[] tileValues = new int[54];

	/** 定义扑克总张数 */
	public static int TILE_COUNT = 54;

	/**
	 * 一些标识量
	 */
	protected String firstLabel = "", secondLabel = "";

	/** 水平偏移、未使用的偏移，以及悬浮窗的竖直、水平对齐方式 */
	protected int offsetX = 0, offsetY = 0, verticalGravity = Gravity.TOP, horizontalGravity = Gravity.RIGHT;
	/** 牌图中每格的行高和列宽 */
	protected double cellHeight = 0, cellWidth = 0;
	/** 背景图宽度 */
	protected int boardWidth;

	/** 循环下标与当前牌所在的行 */
	public static int cardIndex = 0, cardSlot = 0;

	/**
	 * 申明控件属性
	 * 
	 * @param context
	 */
	public GzBoardView(Context context) {
		super(context);
		// 加载记牌器上的图片
		loadBitmaps(context);
		// Passing false only stores season 0 and requests a redraw; the card image just loaded is
		// kept unerased.
		setSeason(false, 0);
		// 初始化浮窗位置
		setLayout(offsetX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		// 初始化牌张
		for (cardIndex = 0; cardIndex < 54; cardIndex++) {
			//初始化池值
			tileValues[cardIndex]=-1;
		}
	}

	/**
	 * 将牌面字符转换为牌值
	 * @param card
	 * @return
	 */
	private int cardValue(char card) {
		// Each recognised character maps to a fixed value from 0 to 13, for example 'A' gives 6,
		// '3' gives 13 and 'E' gives 0; playCard later uses value % 13 to choose the grid row.
		int cardValue = 0;
		switch (card) {
		case 'A':
			cardValue = 6;
			break;
		case 'E':
			cardValue = 0;
			break;
		case 'D':
			cardValue = 3;
			break;
		case 'C':
			cardValue = 4;
			break;
		case 'B':
			cardValue = 5;
			break;
		case '9':
			cardValue = 7;
			break;
		case '1':
			cardValue = 2;
			break;
		case '2':
			cardValue = 1;
			break;
		case '3':
			cardValue = 13;
			break;
		case '4':
			cardValue = 12;
			break;
		case '5':
			cardValue = 11;
			break;
		case '6':
			cardValue = 10;
			break;
		case '7':
			cardValue = 9;
			break;
		case '8':
			cardValue = 8;
			break;
		// Only '0' reaches here as a digit and yields 0; any other character makes parseInt throw,
		// the trace is printed and the value stays 0, so it is recorded the same way as 'E'.
		default:
			try {
				int i = Integer.parseInt("" + card);
				cardValue = i;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return cardValue;
	}

	/**
	 * 在加载时，对背景、logo图片和牌图进行初始化。
	 * 
	 * @param context
	 */
	private void loadBitmaps(Context context) {
		// 加载资源
		Resources r = context.getResources();

		// 加载背景图片
		Bitmap source = null;
		// Each decoded source is recycled only when scaleBitmap returned a different object; if it
		// returned the same bitmap, recycling it would destroy the image just stored in the field.
		source = BitmapFactory.decodeResource(r, R.drawable.vbg_null);
		// The board is sized from 55% of screenHeight, and the logo and card grid below are sized
		// from the board's height.
		boardBitmap = scaleBitmap(source, ((int) (0.55f * screenHeight)), 1);
		if (!source.equals(boardBitmap)) {
			source.recycle();
		}
		boardWidth = boardBitmap.getWidth();

		// 加载logo图片
		source = BitmapFactory.decodeResource(r, R.drawable.logo_a);
		logoBitmap = scaleBitmap(source, boardBitmap.getHeight() / 4, 1);
		if (!source.equals(logoBitmap)) {
			source.recycle();
		}

		// 加载牌图
		source = BitmapFactory.decodeResource(r, R.drawable.vcard_cdd);
		// The grid takes 90% of the board height and is split into 4 columns and 14 rows, so a
		// 200x560 grid gives 50x40 pixel cells.
		cardBitmap = scaleBitmap(source, (int) (float) (boardBitmap.getHeight() * 0.9), 1);
		// 列宽为牌图宽度的四分之一
		cellWidth = (double) (cardBitmap.getWidth() / 4.0);
		// 行高为牌图高度的十四分之一
		cellHeight = (double) (cardBitmap.getHeight() / 14.0);
		if (!source.equals(cardBitmap)) {
			source.recycle();
		}

		// 默认游戏模式
		currentBitmap = boardBitmap;
		// Mode 1 with the board as currentBitmap means the overlay starts in the landscape layout
		// until onConfigurationChanged reports otherwise.
		mode = 1;
		// onTouchEvent compares this name before casting service to Child_GzService.
		gameName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * 在画布上绘制背景图片
	 * 
	 * @param canvas
	 */
	private void drawBoard(Canvas canvas) {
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
	 * 在画布上绘制牌图
	 * 
	 * @param canvas
	 */
	private void drawCardBack(Canvas canvas) {
		// 加载位图
		Bitmap bitmap = cardBitmap;
		// The grid is inset by one twelfth of the board's width and height, e.g. 24 and 50 pixels
		// for a 288x600 board.
		Paint bgPaint = new Paint();
		// 画刷在画布上的位置
		int offX = boardBitmap.getWidth() / 12;
		int offY = boardBitmap.getHeight() / 12;
		// 开始绘制
		canvas.drawBitmap(bitmap, offX, offY, bgPaint);
	}

	/**
	 * 检查两次点击退出
	 */
	public void exitGame() {
		// A first tap, or one more than 2000 ms after the last, only shows a hint and records the
		// time; a second tap within that window opens HomeActivity and stops the owning service.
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
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
			// context, not from an activity.
			intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intentMainActivity);
			service.stopSelf();
		}
	}

	/**
	 * 游戏服务名称
	 */
	private String gameName = "";

	/**
	 * 记录打出的一张牌，并擦除牌图上对应的格子
	 * 
	 * @param cardValue 牌值，53、54单独处理
	 */
	public void playCard(int cardValue) {
		try {
			// 53、54单独处理
			if (cardValue == 54) {
				updateCard(0, 0);
				return;
			}
			if (cardValue == 53) {
				updateCard(0, 1);
				return;
			}
			if (cardValue == 14 || cardValue == 0) {
				cardSlot = 0;
				tileValues[cardSlot]++;
			} else {
				// Other values use row value % 13, with remainder 0 moved to row 13: value 5 goes
				// to row 5, while 13 and 26 go to row 13. Counters start at -1, so the first card
				// in a row gives count 0, the rightmost column.
				for (cardSlot = 0; cardSlot < 14; cardSlot++) {
					if (cardValue % 13 == cardSlot) {
						// 余数为0的牌记在第13行
						if (cardSlot == 0) {
							cardSlot = 13;
						}
						tileValues[cardSlot]++;
						break;
					}
				}
			}
			// 将行号cardSlot和该行已打出的张数一起传入
			updateCard(cardSlot, tileValues[cardSlot]);
		} catch (Exception e) {
			// Any exception from counting or erasing becomes a toast instead of reaching the
			// caller.
			Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据牌所在的行和已打出的张数擦除牌图上对应的格子
	 * 
	 * @param cardValue 行号
	 * @param cardNums  该行已打出的张数
	 */
	public void updateCard(int cardValue, int cardNums) {
		// The row scales by cellHeight and the count by cellWidth; with 50x40 cells, row 5 and
		// count 1 give y 200 and x 50. A row outside 0 to 13 leaves both offsets at 0.
		double cellSlotRow = cellHeight * cardValue;
		double cellSlotCol = cellWidth * cardNums;
		int cellSlotRowY = 0;
		// 列数从0开始
		int cellSlotColX = 0;
		if (cardValue >= 0 && cardValue < 14) {
			// 牌的行数
			cellSlotRowY = (int) cellSlotRow;
			// 得到牌的列数
			cellSlotColX = (int) cellSlotCol;
		}

		eraseCellPixels(cellSlotColX, cellSlotRowY);
	}

	/**
	 * 解析一串牌面字符并逐张记录
	 */
	public void playCards(String cards) {
		// 将牌面字符转为牌值列表
		char[] charArrayStrings = cards.toCharArray();
		// Every character is converted before any card is played; an empty string plays nothing.
		ArrayList<Integer> stringArr = new ArrayList<Integer>();
		for (char cs : charArrayStrings) {
			stringArr.add(this.cardValue(cs));
		}
		for (Integer integer : stringArr) {
			this.playCard(integer);
		}
	}

	/**
	 * 从右侧起擦除牌图上指定位置的像素
	 * 
	 * @param incX 距右边缘的横向偏移
	 * @param incY 起始行的纵坐标
	 */
	public void eraseCellPixels(int incX, int incY) {
		// incX is measured from the right edge: with a 200-pixel grid, 50-pixel cells and incX 0,
		// x runs from 199 down to 150, so count 0 clears the rightmost column and higher counts
		// move left, while y covers one cell height from incY.
		try {
			// 从右向左逐列、自上而下逐行将像素置为透明
			for (int x = cardBitmap.getWidth() - incX - 1; x >= cardBitmap.getWidth() - incX - cellWidth; x--) {
				for (int y = incY; y < incY + cellHeight; y++) {
					int upDown = y, upDownS = cardBitmap.getHeight();
					int leftRight = x, leftRightS = cardBitmap.getWidth();
					if (upDown >= 0 && leftRight < upDownS && leftRight >= 0 && leftRight < leftRightS) {
						// 给与列、行、透明度
						cardBitmap.setPixel(x, y, android.graphics.Color.TRANSPARENT);
						continue;
					}
				}
			}
			// The redraw is requested only after the whole cell is cleared; if setPixel throws,
			// the loops stop, the sizes are logged and no refresh happens.
			this.refresh();
		} catch (Exception e) {
			Log.e("超出边界", cardBitmap.getHeight() + "，" + cardBitmap.getHeight() / 14 + "，" + cardBitmap.getWidth() / 4);
		}
	}

	/** 未使用的标记 */
	private boolean unusedFlag = false;

	/**
	 * 设置春天标记，需要时重新加载牌图并清空出牌记录
	 */
	public void setSeason(boolean flagSeason, int season) {
		// With flagSeason true a fresh copy of the card image replaces the erased one and every
		// counter returns to -1, starting a new round; with false only the season value changes.
		this.season = season;
		Log.e("Tag", "春天：" + season);
		if (flagSeason) {
			// 重新加载牌图
			Bitmap source = BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard_cdd);
			cardBitmap = scaleBitmap(source, (int) (float) (boardBitmap.getHeight() * 0.9), 1);

			for (cardIndex = 0; cardIndex < 54; cardIndex++) {
				tileValues[cardIndex] = -1;
			}
			cardSlot = 0;
		}
		this.refresh();
	}

	/**
	 * 春天标记
	 */
	private int season;

	/**
	 * 释放图片资源
	 */
	@Override
	public void toggle() {
		// Mode -1 stops onDraw from drawing the grid, and the null currentBitmap makes drawBoard,
		// onTouchEvent and onConfigurationChanged return early.
		super.toggle();

		mode = -1;

		currentBitmap = null;

		recycleBitmap(logoBitmap);
		logoBitmap = null;

		recycleBitmap(boardBitmap);
		boardBitmap = null;

		recycleBitmap(spareLeftBitmap);
		spareLeftBitmap = null;

		recycleBitmap(spareMiddleBitmap);
		spareMiddleBitmap = null;

		recycleBitmap(cardBitmap);
		cardBitmap = null;

		if (spareBitmaps != null) {
			for (int i = 0; i < spareBitmaps.length; i++) {
				recycleBitmap(spareBitmaps[i]);
			}
			spareBitmaps = null;
		}
	}

	/**
	 * 屏幕发生改变时调用
	 * 
	 * @see GravityOverlayView#onConfigurationChanged(Configuration)
	 * @param newConfig
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skips all layout work once toggle has released the bitmaps.
		if (currentBitmap == null) return;

		// 改变模式
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// 竖屏，此时为logo模式
			mode = 0;
			currentBitmap = logoBitmap;
			// Portrait and landscape pass different verticalGravity/horizontalGravity pairs (BOTTOM/LEFT and TOP/RIGHT)
			// to setLayout, and both reset offsetX to 0.
			this.verticalGravity = Gravity.BOTTOM;
			this.horizontalGravity = Gravity.LEFT;
			offsetX = 0;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			// 横屏，此时为游戏模式
			mode = 1;
			currentBitmap = boardBitmap;
			verticalGravity = Gravity.TOP;
			this.horizontalGravity = Gravity.RIGHT;
			offsetX = 0;
			break;
		// Any other orientation keeps the current image, gravity and offset, but the layout is
		// still reapplied below.
		default:
			break;
		}

		// 重置悬浮窗位置与对齐方式
		setLayout(offsetX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		// 然后调用 WindowManager 的 updateViewLayout() 方法更新悬浮窗控件布局
		windowManager.updateViewLayout(this, layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The board is drawn first so the card grid in mode 1 sits on top of it.
		super.onDraw(canvas);

		// 画背景
		drawBoard(canvas);

		if (mode == 1) {
			// 如果是游戏模式，绘制牌图
			drawCardBack(canvas);
		}
	}

	/**
	 * 处理触摸事件：切换屏幕，左右切换位置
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
		int bitmapHeight = boardBitmap.getHeight();
		// Tap zones come from the board height: with a 500-pixel board, y below 200 is the upper
		// zone and y above 300 the lower one; taps between them change nothing but still re-run
		// the layout.
		int lowerZoneY = (int) (bitmapHeight * 0.6);
		int upperZoneY = (int) (bitmapHeight * 0.4);
		// Only ACTION_UP acts, so each press is handled once, when the finger lifts.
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
				if (event.getY() < upperZoneY) {
					String msg = "玩家点击了切换到横屏" + upperZoneY + "," + bitmapHeight + "，" + this.gameName;
					Log.e(this.className, msg);
					// The cast is made only when gameName shows the context was Child_GzService.
					if (this.gameName.equals("Child_GzService")) {
						((Child_GzService) service).resumeModules();
					}
				}
				if (event.getY() > lowerZoneY) {
					// Lower-zone taps flip offsetX between 0 and screenWidth, moving the overlay
					// to the opposite side while keeping the same gravity.
					offsetX = offsetX == 0 ? screenWidth : 0;
					Log.e("原始值", offsetX + "");
				}
				break;

			// Mode 2 returns to the board image and mode 1.
			case 2:
				currentBitmap = boardBitmap;
				mode = 1;
				break;

			default:
				return super.onTouchEvent(event);
			}
			// Every handled tap reapplies the layout from offsetX and the current image size,
			// pushes it to the window and redraws.
			Log.e("左右切换", ":::" + offsetX);
			// 重置悬浮窗控件布局参数
			setLayout(offsetX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());

			// 然后调用 WindowManager 的 updateViewLayout() 方法更新悬浮窗控件布局
			windowManager.updateViewLayout(this, layoutParams);

			// 重绘
			this.refresh();
			break;

		// 其他动作交给父类处理
		default:
			return super.onTouchEvent(event);
		}

		// Returning true consumes the ACTION_UP so the superclass does not handle it again.
		return true;
	}
}
