/*
 * Floating card-counter overlay for Doudizhu that keeps a grid bitmap of 14 rows by 4 columns and
 * makes one cell transparent each time a card of that row is reported. Label text goes through
 * dealCardsFromText, which maps each character with charToValue and hands the value to dealCard.
 * dealCard bumps a per-row count in the static cardSlots array and passes row and count to
 * highlightCell, which erases the cell through clearRegion and redraws. Orientation changes switch
 * between a small logo in portrait and the table with the grid in landscape. Taps on the table may
 * call a resume hook or move the overlay between sides, and in portrait a second tap closes it;
 * the count state is static, so every instance shares it.
 */
package com.ixtazo.mn.yhp.c.f.doudizhu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SdyService;

import java.util.ArrayList;

public class DoudizhuCardView extends GravityOverlayView {
	public final String logTag = getClassName();
	// 记牌器状态
	private final int stateZero = 0;
	/**
	 * orientationMode values: stateZero is portrait showing the logo, stateOne is landscape
	 * showing the table and grid; onDraw and onTouchEvent branch on them.
	 */
	private final int stateOne = 1;
	private final int stateTwo = 2;
	// 实例和静态属性
	public static int TOTAL_CARDS = 54;
	private boolean initialized = false;
	/**
	 * cardWidth is set to the scaled table width in loadBitmaps; orientationMode starts at -1,
	 * becomes stateOne once bitmaps are loaded, and goes back to -1 in toggle.
	 */
	protected int orientationMode = -1, layoutMode = 0, cardWidth;
	// 背景
	protected Bitmap logoBitmap = null, tableBitmap = null, currentBitmap = null, spareBitmap1 = null,
			spareBitmap2 = null, spareBitmap3 = null, cardBitmap = null;
	protected Bitmap[] cardBitmaps = null;
	// 相关属性
	protected boolean canClick = true;
	protected long lastClickTime = 0;
	protected String spareText1 = "", spareText2 = "";
	/**
	 * xOffset is only read as a left/right flag in onTouchEvent; the two gravities are what
	 * setLayout receives and change with orientation and side switching.
	 */
	protected int spareHeight = 0, xOffset = 0, verticalGravity = Gravity.TOP, horizontalGravity = Gravity.RIGHT, spareInt = 3;
	/**
	 * Size of one grid cell in the scaled card bitmap, a quarter of its width and a fourteenth of
	 * its height, set in loadBitmaps.
	 */
	protected double rowHeight = 0, columnWidth = 0;
	// 记牌数据
	public static int slotIndex = 0, loopIndex;
	/**
	 * Per-row count of cards seen, indexed 0..13 by dealCard; -1 means none yet, so the first card
	 * of a row erases column 0. Static, like the slotIndex and loopIndex loop variables.
	 */
	public static int[] cardSlots = new int[DoudizhuCardView.TOTAL_CARDS];
	private String gameName = "";

	/**
	 * Bitmaps are loaded first because setLayout needs currentBitmap's size; all 54 slots are then
	 * set to -1.
	 */
	public DoudizhuCardView(Context context) {
		super(context);
		loadBitmaps(context);
		resetCards(false);// 初始化记牌器
		this.setLayout(this.xOffset, this.verticalGravity, this.horizontalGravity, this.currentBitmap.getWidth(),
				this.currentBitmap.getHeight());
		for (DoudizhuCardView.loopIndex = 0; DoudizhuCardView.loopIndex < 54; DoudizhuCardView.loopIndex++) {
			DoudizhuCardView.cardSlots[DoudizhuCardView.loopIndex] = -1;
		}
	}

	/**
	 * Maps a card label to a grid row: 'E' gives 0, '2' gives 1, '1' gives 2, 'D' to 'A' give 3 to
	 * 6, '9' to '3' give 7 to 13.
	 */
	private int charToValue(char cardLabel) {
		int retval = 0;
		switch (cardLabel) {
		case 'E':
			retval = 0;
			break;
		case '1':
			retval = 2;
			break;
		case '2':
			retval = 1;
			break;
		case 'A':
			retval = 6;
			break;
		case 'B':
			retval = 5;
			break;
		case 'C':
			retval = 4;
			break;
		case 'D':
			retval = 3;
			break;
		case '3':
			retval = 13;
			break;
		case '4':
			retval = 12;
			break;
		case '5':
			retval = 11;
			break;
		case '6':
			retval = 10;
			break;
		case '7':
			retval = 9;
			break;
		case '8':
			retval = 8;
			break;
		case '9':
			retval = 7;
			break;
		// Among digits only '0' gets here, so parsing yields 0 or throws and is caught; either way
		// the result is 0, which keeps every return within 0..13.
		default:
			try {
				retval = Integer.parseInt(cardLabel + "");
			} catch (Exception exc) {
				exc.printStackTrace();
				retval = 0;
			}
			break;
		}
		return retval;
	}

	private void loadBitmaps(Context context) {
		Resources res = context.getResources();
		// 左侧背景
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
		// Table background is scaled to 55% of screen height, e.g. a 1080-pixel screen gives 594.
		this.tableBitmap = scaleBitmap(bitmap, (int) (this.screenHeight * 0.55f), 1);
		// scaleBitmap may return the same object, so the decoded source is recycled only when a
		// new bitmap came back and the kept one stays usable.
		if (!bitmap.equals(this.tableBitmap)) {
			bitmap.recycle();
		}
		this.cardWidth = this.tableBitmap.getWidth();
		// 右侧logo计算宽度
		int cardHeight = this.tableBitmap.getHeight() / 4;
		// 左侧默认logo背景
		bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		// Logo height is a quarter of the table height, e.g. 594 / 4 = 148.
		this.logoBitmap = scaleBitmap(bitmap, cardHeight, 1);
		if (!bitmap.equals(this.logoBitmap)) {
			bitmap.recycle();
		}
		// 卡牌背景
		cardHeight = (int) (float) (this.tableBitmap.getHeight() * 0.9);
		// Grid is 90% of the table height, e.g. 594 × 0.9 = 534 after truncation.
		bitmap = BitmapFactory.decodeResource(res, R.drawable.vcard);
		this.cardBitmap = scaleBitmap(bitmap, cardHeight, 1);
		// Cell sizes are doubles: with a height of 534 each row is about 38.14 pixels, so row 13
		// starts near 495.9.
		this.columnWidth = (double) this.cardBitmap.getWidth() / 4;
		this.rowHeight = (double) this.cardBitmap.getHeight() / 14;
		if (!bitmap.equals(this.cardBitmap)) {
			bitmap.recycle();
		}
		// 默认显示记牌器背景
		this.currentBitmap = this.tableBitmap;
		// 横屏状态
		this.orientationMode = this.stateOne;
		// 获取上下文的类名
		this.gameName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * Skips null and already-recycled bitmaps, so toggle can pass any field.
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

	// 画图
	private void drawBackground(Canvas canvas) {
		if (this.currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
	}

	private void drawCardImage(Canvas canvas) {
		Bitmap bitmap = this.cardBitmap;
		Paint paint = new Paint();
		// Grid is inset from the table's corner by a twelfth of its width and height.
		canvas.drawBitmap(bitmap, this.tableBitmap.getWidth() / 12, this.tableBitmap.getHeight() / 12, paint);
	}

	/**
	 * Needs two taps within 2000 ms: the first only shows a toast and stores its time, and since
	 * lastClickTime starts at 0 the first tap never closes. The second opens HomeActivity and
	 * stops the hosting service.
	 */
	public void returnToHome() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - this.lastClickTime <= 2000) {
			final Intent intent = new Intent();
			intent.setClass(this.service.getApplicationContext(), HomeActivity.class);
			// A new-task flag is required to start an activity from a service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.service.startActivity(intent);
			this.service.stopSelf();
		} else {
			Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			this.lastClickTime = currentTime;
		}
	}

	/**
	 * Records one card and erases its cell. 54 and 53 erase cells (0,0) and (0,1) without
	 * counting; 14 and 0 count on row 0; other values use row value % 13. Example: 27 gives row 1,
	 * cardSlots[1] goes from -1 to 0 and cell (1,0) is erased. The count doubles as column, so the
	 * fourth card of a row erases column 3.
	 */
	public void dealCard(int cardValue) {
		try {
			if (cardValue == 54) {
				this.highlightCell(0, 0);
			} else if (cardValue == 53) {
				this.highlightCell(0, 1);
			} else if (cardValue == 14 || cardValue == 0) {
				DoudizhuCardView.slotIndex = 0;
				DoudizhuCardView.cardSlots[DoudizhuCardView.slotIndex]++;
				this.highlightCell(DoudizhuCardView.slotIndex, DoudizhuCardView.cardSlots[DoudizhuCardView.slotIndex]);
			} else {
				for (DoudizhuCardView.slotIndex = 0; DoudizhuCardView.slotIndex < 14; DoudizhuCardView.slotIndex++) {
					if (cardValue % 13 == DoudizhuCardView.slotIndex) {
						// A remainder of 0 goes to the last row, so 13 and 26 land on row 13.
						if (DoudizhuCardView.slotIndex == 0) {
							DoudizhuCardView.slotIndex = 13;
						}
						DoudizhuCardView.cardSlots[DoudizhuCardView.slotIndex]++;
						break;
					}
				}
				this.highlightCell(DoudizhuCardView.slotIndex, DoudizhuCardView.cardSlots[DoudizhuCardView.slotIndex]);
			}
		} catch (Exception exc) {
			Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns row and column into pixel offsets, row × rowHeight and column × columnWidth;
	 * clearRegion gets the column offset as leftPadding and the row offset as topPadding. A row
	 * outside 0..13 leaves both at 0.
	 */
	public void highlightCell(int row, int column) {
		double currentX = this.rowHeight * row;
		double currentY = this.columnWidth * column;
		int x = 0;
		int y = 0;
		if (row >= 0 && row < 14) {
			x = (int) currentX;
			y = (int) currentY;
		}
		this.clearRegion(y, x);
	}

	/**
	 * All characters are converted first and then dealt in order; an empty string changes nothing.
	 */
	public void dealCardsFromText(String text) {
		char[] chars = text.toCharArray();
		ArrayList<Integer> cardValues = new ArrayList<Integer>();
		for (char currentChar : chars) {
			cardValues.add(this.charToValue(currentChar));
		}
		for (Integer currentInt : cardValues) {
			this.dealCard(currentInt);
		}
	}

	/**
	 * With false it only redraws. With true it decodes a fresh grid bitmap, bringing back every
	 * erased cell, and resets all slots to -1 and slotIndex to 0.
	 */
	public void resetCards(boolean callRefresh) {
		if (callRefresh == true) {
			// Uses the same 90% height as loadBitmaps, so the cell sizes computed there still fit.
			int cardHeight = (int) (float) (this.tableBitmap.getHeight() * 0.9);
			this.cardBitmap = scaleBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard),
					cardHeight, 1);
			for (DoudizhuCardView.loopIndex = 0, DoudizhuCardView.slotIndex = 0; DoudizhuCardView.loopIndex < 54; DoudizhuCardView.loopIndex++) {
				DoudizhuCardView.cardSlots[DoudizhuCardView.loopIndex] = -1;
			}
		}
		this.refresh();
	}

	/**
	 * After the base toggle, releases the bitmaps and nulls currentBitmap; onConfigurationChanged
	 * and onTouchEvent then fall back to their defaults.
	 */
	@Override
	public void toggle() {
		super.toggle();
		this.orientationMode = -1;
		this.currentBitmap = null;
		this.recycleBitmap(this.logoBitmap);
		this.logoBitmap = null;
		this.recycleBitmap(this.tableBitmap);
		this.tableBitmap = null;
		this.recycleBitmap(this.spareBitmap1);
		this.spareBitmap1 = null;
		this.recycleBitmap(this.spareBitmap2);
		this.spareBitmap2 = null;
		this.recycleBitmap(this.cardBitmap);
		this.cardBitmap = null;
		if (this.cardBitmaps != null) {
			for (int x = 0; x < this.cardBitmaps.length; x++) {
				this.recycleBitmap(this.cardBitmaps[x]);
			}
			this.cardBitmaps = null;
		}
	}

	/**
	 * Makes one cell transparent, counting columns from the right edge. Example: width 153 and
	 * columnWidth 38.25 clear x 152 down to 115 for leftPadding 0. Rows run down from topPadding
	 * for rowHeight pixels. Out-of-bounds pixels are skipped, and any exception is logged with the
	 * bitmap height and cell sizes instead of thrown.
	 */
	public void clearRegion(int leftPadding, int topPadding) {
		try {
			// 将对应区域的像素清为透明
			for (int x = this.cardBitmap.getWidth() - leftPadding - 1; x >= this.cardBitmap.getWidth() - leftPadding - this.columnWidth; x--) {
				for (int y = topPadding; y < topPadding + this.rowHeight; y++) {
					if (y >= 0 && x < this.cardBitmap.getHeight() && x >= 0 && x < this.cardBitmap.getWidth()) {
						this.cardBitmap.setPixel(x, y, Color.TRANSPARENT);
					}
				}
			}
			this.refresh();
		} catch (Exception exc) {
			android.util.Log.e("超出边界", this.cardBitmap.getHeight() + "，" + this.cardBitmap.getHeight() / 14 + "，"
					+ this.cardBitmap.getWidth() / 4);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skipped after toggle has released the bitmaps.
		if (currentBitmap == null) return;
		int orientation = newConfig.orientation;
		switch (orientation) {
		// Portrait shows the logo at the bottom left; landscape shows the table at the
		// top right.
		case Configuration.ORIENTATION_PORTRAIT:
			this.orientationMode = this.stateZero;
			this.currentBitmap = this.logoBitmap;
			this.verticalGravity = Gravity.BOTTOM;
			this.horizontalGravity = Gravity.LEFT;
			this.xOffset = 0;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.orientationMode = this.stateOne;
			this.currentBitmap = this.tableBitmap;
			this.verticalGravity = Gravity.TOP;
			this.horizontalGravity = Gravity.RIGHT;
			this.xOffset = 0;
			break;
		default:
			break;
		}
		// Window size follows the bitmap now shown and updateViewLayout applies it; other
		// orientation values keep the previous bitmap and gravities.
		this.setLayout(this.xOffset, this.verticalGravity, this.horizontalGravity, this.currentBitmap.getWidth(),
				this.currentBitmap.getHeight());
		this.windowManager.updateViewLayout(DoudizhuCardView.this, this.layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawBackground(canvas);
		// Only landscape draws the grid; portrait shows just the logo.
		if (this.orientationMode == this.stateOne) {
			// 画右侧记牌器
			this.drawCardImage(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.currentBitmap == null) {
			return super.onTouchEvent(event);
		}
		// Zones are fractions of table height: with 594 pixels the top zone ends at 237 and the
		// bottom zone starts at 356.
		int height = this.tableBitmap.getHeight();
		int lowerZoneY = (int) (height * 0.6);// 左右切换区域上边界
		int upperZoneY = (int) (height * 0.4);// 切换横屏区域下边界
		// Only the finger-up event acts; presses and moves go to the base class.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		android.util.Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
		switch (this.orientationMode) {
		case stateZero:// 竖屏
			this.returnToHome();
			return true;
		case stateOne:// 横屏
			// The resume hook runs only when the context name equals Child_Wl_SdyService, which
			// keeps the cast valid.
			if (event.getY() < upperZoneY) {
				android.util.Log.e(this.logTag, "玩家点击了切换到横屏" + upperZoneY + "," + height + "，" + this.gameName);
				if (this.gameName.equals("Child_Wl_SdyService")) {
					((Child_Wl_SdyService) this.service).resumeModules();
				}
			}
			// 左右切换记牌器位置
			if (event.getY() > lowerZoneY) {
				// xOffset works as a side flag: screenWidth means the left side and 0 means
				// the right side.
				if (this.xOffset == 0) {
					this.xOffset = this.screenWidth;
					this.horizontalGravity = Gravity.LEFT;
				} else {
					this.xOffset = 0;
					this.horizontalGravity = Gravity.RIGHT;
				}
				android.util.Log.e("原始值", "" + this.xOffset);
			}
			break;
		// Restores the table bitmap and landscape mode.
		case stateTwo:// 切换回横屏
			this.currentBitmap = this.tableBitmap;
			this.orientationMode = this.stateOne;
			break;
		default:
			return super.onTouchEvent(event);
		}
		android.util.Log.e("左右切换", ":::" + this.xOffset);
		// setLayout always gets x 0 here; the side comes from horizontalGravity. A tap in the
		// middle band only reaches this relayout and redraw.
		this.setLayout(0, this.verticalGravity, this.horizontalGravity, this.currentBitmap.getWidth(),
				this.currentBitmap.getHeight());
		this.windowManager.updateViewLayout(DoudizhuCardView.this, this.layoutParams);
		this.refresh();
		return true;
	}

}
